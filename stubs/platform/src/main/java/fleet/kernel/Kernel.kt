// Stand-in for the host's kernel: changes to the entity database run one at a time under a lock.
package fleet.kernel

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Mixin
import kotlinx.coroutines.flow.first
import kotlin.reflect.KClass

/** Changes to entities shared with the workspace. */
interface SharedChangeScope : ChangeScope

/** A type whose entities outlive a session; in this stand-in they live in memory like the others. */
abstract class DurableEntityType<E : Entity>(entityClass: KClass<E>, version: Int?, factory: (com.jetbrains.rhizomedb.EID) -> E, vararg mixins: Mixin<*>) :
  EntityType<E>(entityClass, version, factory, *mixins) {
  constructor(entityClass: KClass<E>, factory: (com.jetbrains.rhizomedb.EID) -> E, vararg mixins: Mixin<*>) : this(entityClass, null, factory, *mixins)
}

private object Scope : SharedChangeScope

fun <T> changeBlocking(f: ChangeScope.() -> T): T {
  val result = synchronized(Db.lock) { Scope.f() }
  Db.committed()
  return result
}

suspend fun <T> change(f: ChangeScope.() -> T): T = changeBlocking(f)

fun <T> ChangeScope.shared(f: SharedChangeScope.() -> T): T = Scope.f()

/** Every entity's durable id, given when first asked for. */
val uidAttr = object : com.jetbrains.rhizomedb.Attributes<Entity>("fleet.kernel") {}.optionalTransient<fleet.util.UID>("uid")

fun Entity.deprecatedUid(): fleet.util.UID =
  (Db.value(eid, uidAttr) as fleet.util.UID?) ?: fleet.util.UID.random().also { uid -> changeBlocking { this@deprecatedUid[uidAttr] = uid } }

/** The database's version after each change. */
internal val versions = kotlinx.coroutines.flow.MutableStateFlow(0L).also { flow -> Db.addListener { flow.value = Db.version } }

/** Waits until [f] gives a value, trying again after each change. */
suspend fun <T : Any> waitForNotNull(f: () -> T?): T = versions.mapNotNullFirst(f)

private suspend fun <T : Any> kotlinx.coroutines.flow.StateFlow<Long>.mapNotNullFirst(f: () -> T?): T {
  var result: T? = null
  first { result = f(); result != null }
  return result!!
}
