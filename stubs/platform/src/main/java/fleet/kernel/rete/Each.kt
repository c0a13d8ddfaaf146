// Stand-in for the host's reactive queries: a job for each entity of a type while it exists.
package fleet.kernel.rete

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.kernel.versions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope

class Each<E : Entity>(val type: EntityType<E>, val predicate: (E) -> Boolean = { true })

fun <E : Entity> each(type: EntityType<E>): Each<E> = Each(type)

/** The entities of the query that also pass [predicate]. */
fun <E : Entity> Each<E>.filter(predicate: (E) -> Boolean): Each<E> = Each(type) { this.predicate(it) && predicate(it) }

/**
 * Runs [body] for each entity of the type, from when it appears; its job is cancelled when the entity goes.
 * A job that fails ends alone; the other entities' jobs go on.
 */
suspend fun <E : Entity> Each<E>.launchOnEach(body: suspend CoroutineScope.(E) -> Unit): Unit = supervisorScope {
  val jobs = mutableMapOf<E, Job>()
  versions.collect {
    val current = type.all().filter(predicate).toSet()
    for (entity in current - jobs.keys) jobs[entity] = launch { body(entity) }
    for (entity in jobs.keys - current) jobs.remove(entity)?.cancel()
  }
}

/** A value of the database that is computed again after each change. */
class Query<T>(internal val compute: () -> T, internal val predicate: (T) -> Boolean = { true })

fun <T> query(compute: () -> T): Query<T> = Query(compute)

@JvmName("filterQuery")
fun <T> Query<T>.filter(predicate: (T) -> Boolean): Query<T> = Query(compute) { this.predicate(it) && predicate(it) }

/** The query's values as they change, those that pass its filters. */
fun <T> Query<T>.asValuesFlow(): kotlinx.coroutines.flow.Flow<T> =
  fleet.kernel.queryAsFlow(compute).let { flow -> kotlinx.coroutines.flow.flow { flow.collect { if (predicate(it)) emit(it) } } }

/** Each entity that has the attribute, with its value. */
class EachValue<E : Entity, T>(val attr: com.jetbrains.rhizomedb.Attributes<E>.Required<T>)

fun <E : Entity, T> each(attr: com.jetbrains.rhizomedb.Attributes<E>.Required<T>): EachValue<E, T> = EachValue(attr)

/** Runs [body] for each entity that has the attribute, with its value, from when it has it until it goes. */
@Suppress("UNCHECKED_CAST")
suspend fun <E : Entity, T> EachValue<E, T>.launchOnEach(body: suspend CoroutineScope.(Pair<E, T>) -> Unit): Unit = supervisorScope {
  val jobs = mutableMapOf<E, Job>()
  versions.collect {
    val current = com.jetbrains.rhizomedb.Db.findWith(attr).map { it as E }.toSet()
    for (entity in current - jobs.keys) jobs[entity] = launch { body(entity to com.jetbrains.rhizomedb.Db.value(entity.eid, attr) as T) }
    for (entity in jobs.keys - current) jobs.remove(entity)?.cancel()
  }
}
