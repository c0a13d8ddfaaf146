// Stand-in for the host's code symbols: a declaration's name, kind (its icon's name) and where it is.
package fleet.protocol.code.symbols

import fleet.api.Location

data class WorkspaceSymbol(val name: String, val presentableText: String?, val icon: String?, val location: Location)
