package fleet.frontend.lang.typingAssist

import andel.editor.TransientEditor
import fleet.frontend.editor.typing.defaultEnter

/** Enter as it was before typing assists: a line break and the new line's indent. */
fun TransientEditor.legacyEnterHandler() = defaultEnter()
