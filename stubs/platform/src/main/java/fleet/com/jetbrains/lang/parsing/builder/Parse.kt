// Stand-in for the host's parser entry points.
package fleet.com.jetbrains.lang.parsing.builder

import fleet.com.intellij.psi.FleetPsiParser
import fleet.com.jetbrains.lang.syntax.SyntaxNode

fun parse2(parser: FleetPsiParser, text: CharSequence): SyntaxNode = parser.parse(text)

fun parse(parser: FleetPsiParser, text: CharSequence): SyntaxNode = parser.parse(text)
