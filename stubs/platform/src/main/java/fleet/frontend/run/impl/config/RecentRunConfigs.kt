// Stand-in for the host's recent run configurations: those run in this session, last run last.
package fleet.frontend.run.impl.config

import fleet.common.run.api.RunConfigEntity

internal val recent: MutableList<RunConfigEntity> = java.util.concurrent.CopyOnWriteArrayList()

fun recentRunConfigs(): List<RunConfigEntity> = recent.filter { com.jetbrains.rhizomedb.Db.exists(it.eid) }
