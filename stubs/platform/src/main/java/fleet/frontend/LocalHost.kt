// Stand-in for the host's view of this machine.
package fleet.frontend

import fleet.common.topology.Filesystem

class Host(val fs: Filesystem)

fun localHost(): Host? = Host(Filesystem())
