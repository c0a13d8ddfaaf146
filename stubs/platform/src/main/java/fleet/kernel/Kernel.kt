// Stand-in for the host's kernel: changes to the entity database run one at a time under a lock.
package fleet.kernel

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Mixin
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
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
val uidAttr get() = Durable.id

/** Attributes of durable entities: their id and the storage they are kept in. */
object Durable : com.jetbrains.rhizomedb.Attributes<Entity>("fleet.kernel.Durable") {
  val id = optionalTransient<fleet.util.UID>("id", com.jetbrains.rhizomedb.Indexing.UNIQUE)
  val storageKeyAttr = optionalTransient<String>("storageKey")
  @get:JvmName("storageKeyAttrCapitalised")
  val StorageKeyAttr get() = storageKeyAttr
}

/** The entity [body] gives, with the durable id that [key] stands for. */
fun <E : Entity> SharedChangeScope.withKey(key: Any, body: SharedChangeScope.() -> E): E =
  body().also { entity -> if (Db.value(entity.eid, Durable.id) == null) entity[Durable.id] = key as? fleet.util.UID ?: fleet.util.UID(key.toString()) }

fun byUidOrNull(uid: fleet.util.UID): Entity? = com.jetbrains.rhizomedb.Db.find(Durable.id, uid).firstOrNull()

@JvmName("byUidOrNullOf")
fun fleet.util.UID.byUidOrNull(): Entity? = byUidOrNull(this)

/** Runs [body] while the entities exist; it is cancelled when one of them is deleted. */
suspend fun <T> withEntities(vararg entities: Entity, body: suspend kotlinx.coroutines.CoroutineScope.() -> T): T = kotlinx.coroutines.coroutineScope {
  val watcher = launch { versions.first { entities.any { !Db.exists(it.eid) } }; this@coroutineScope.cancel("an entity of withEntities was deleted") }
  try { body() } finally { watcher.cancel() }
}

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

/** Like [waitForNotNull], null when nothing comes within [timeoutMillis]. */
suspend fun <T : Any> waitForNotNullWithTimeoutOrNull(timeoutMillis: Long, f: () -> T?): T? =
  kotlinx.coroutines.withTimeoutOrNull(timeoutMillis) { waitForNotNull(f) }

/** Waits until [condition] holds, checking again after each change. */
suspend fun waitFor(condition: () -> Boolean) {
  waitForNotNull { if (condition()) Unit else null }
}

/** The query's value now and after each change, without repeats. */
fun <T> queryAsFlow(query: () -> T): Flow<T> = versions.map { query() }.distinctUntilChanged()
