// Stand-in for the host's entity database: entities and their attribute values kept in memory.
package com.jetbrains.rhizomedb

import kotlinx.serialization.KSerializer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

data class EID(val value: Long)

interface Entity {
  val eid: EID
}

enum class Indexing { INDEXED, UNIQUE }

enum class RefFlags { CASCADE_DELETE, CASCADE_DELETE_BY, UNIQUE }

open class Attribute<T>(val name: String, val isRef: Boolean, val flags: Set<RefFlags>, val indexing: Indexing?) {
  override fun toString(): String = name
}

/** Declares the attributes of an entity type; values are read through the property delegates. */
abstract class Attributes<E : Entity>(val namespace: String) {
  class Required<T>(name: String, isRef: Boolean, flags: Set<RefFlags>, indexing: Indexing?) : Attribute<T>(name, isRef, flags, indexing) {
    @Suppress("UNCHECKED_CAST")
    operator fun getValue(thisRef: Entity, property: KProperty<*>): T = Db.value(thisRef.eid, this) as T
  }

  class Optional<T>(name: String, isRef: Boolean, flags: Set<RefFlags>, indexing: Indexing?) : Attribute<T>(name, isRef, flags, indexing) {
    @Suppress("UNCHECKED_CAST")
    operator fun getValue(thisRef: Entity, property: KProperty<*>): T? = Db.value(thisRef.eid, this) as T?
  }

  private fun qualified(name: String) = "$namespace/$name"

  fun <T> requiredValue(name: String, serializer: KSerializer<T>, indexing: Indexing? = null) = Required<T>(qualified(name), false, emptySet(), indexing)
  fun <T> optionalValue(name: String, serializer: KSerializer<T>, indexing: Indexing? = null) = Optional<T>(qualified(name), false, emptySet(), indexing)
  fun <T> requiredTransient(name: String, indexing: Indexing? = null) = Required<T>(qualified(name), false, emptySet(), indexing)
  fun <T> optionalTransient(name: String, indexing: Indexing? = null) = Optional<T>(qualified(name), false, emptySet(), indexing)
  fun <T : Entity> requiredRef(name: String, vararg flags: RefFlags) = Required<T>(qualified(name), true, flags.toSet(), null)
  fun <T : Entity> optionalRef(name: String, vararg flags: RefFlags) = Optional<T>(qualified(name), true, flags.toSet(), null)
}

abstract class EntityType<E : Entity>(val entityClass: KClass<E>, private val factory: (EID) -> E) :
  Attributes<E>(entityClass.qualifiedName ?: entityClass.toString()) {
  fun create(eid: EID): E = factory(eid)
  fun all(): List<E> = Db.ofType(this)
  fun singleOrNull(): E? = all().singleOrNull()
  fun single(): E = all().single()
  override fun toString(): String = entityClass.simpleName ?: namespace
}

class EntityBuilder<E : Entity> internal constructor(internal val values: MutableMap<Attribute<*>, Any?>) {
  operator fun <T> set(attr: Attribute<T>, value: T) {
    values[attr] = value
  }
}

/** The store itself. Writes go through [ChangeScope]; reads see the latest committed values. */
object Db {
  private class Record(val type: EntityType<*>, val values: MutableMap<Attribute<*>, Any?>)

  private val records = ConcurrentHashMap<EID, Record>()
  private val ids = AtomicLong()
  internal val lock = Any()

  @Volatile
  var version: Long = 0L
    private set
  private val listeners = java.util.concurrent.CopyOnWriteArrayList<() -> Unit>()

  fun addListener(listener: () -> Unit): () -> Unit {
    listeners.add(listener)
    return { listeners.remove(listener) }
  }

  internal fun committed() {
    version++
    listeners.forEach { it() }
  }

  fun value(eid: EID, attr: Attribute<*>): Any? {
    val record = records[eid] ?: throw IllegalStateException("entity $eid does not exist (reading $attr)")
    return record.values[attr]
  }

  fun exists(eid: EID): Boolean = records.containsKey(eid)

  fun typeOf(eid: EID): EntityType<*>? = records[eid]?.type

  @Suppress("UNCHECKED_CAST")
  fun <E : Entity> ofType(type: EntityType<E>): List<E> =
    records.entries.sortedBy { it.key.value }.filter { it.value.type == type }.map { type.create(it.key) }

  fun entityOf(eid: EID): Entity? = records[eid]?.let { it.type.create(eid) }

  fun <T> find(attr: Attribute<T>, value: T): List<Entity> =
    records.entries.sortedBy { it.key.value }.filter { (_, r) -> attr in r.values && r.values[attr] == value }.map { it.value.type.create(it.key) }

  internal fun <E : Entity> add(type: EntityType<E>, values: Map<Attribute<*>, Any?>): E {
    val eid = EID(ids.incrementAndGet())
    values.forEach { (attr, v) -> checkUnique(eid, attr, v) }
    records[eid] = Record(type, values.toMutableMap())
    return type.create(eid)
  }

  private fun checkUnique(eid: EID, attr: Attribute<*>, value: Any?) {
    if (attr.indexing == Indexing.UNIQUE || RefFlags.UNIQUE in attr.flags) {
      val other = records.entries.firstOrNull { (id, r) -> id != eid && attr in r.values && r.values[attr] == value }
      require(other == null) { "unique attribute $attr already has value $value" }
    }
  }

  internal fun set(eid: EID, attr: Attribute<*>, value: Any?) {
    val record = records[eid] ?: throw IllegalStateException("entity $eid does not exist (writing $attr)")
    checkUnique(eid, attr, value)
    record.values[attr] = value
  }

  internal fun remove(eid: EID, attr: Attribute<*>) {
    records[eid]?.values?.remove(attr)
  }

  internal fun delete(eid: EID) {
    if (records.remove(eid) == null) return
    // Entities that refer to the deleted one with CASCADE_DELETE_BY go with it; other references are dropped.
    for ((id, r) in records.entries.toList()) {
      for ((attr, v) in r.values.entries.toList()) {
        if (attr.isRef && (v as? Entity)?.eid == eid) {
          if (RefFlags.CASCADE_DELETE_BY in attr.flags || attr is Attributes.Required<*>) delete(id) else r.values.remove(attr)
        }
      }
    }
  }
}

/** Writes to the store; given by `change {}`. */
interface ChangeScope {
  fun <E : Entity> new(type: EntityType<E>, init: ChangeScope.(EntityBuilder<E>) -> Unit = {}): E {
    val builder = EntityBuilder<E>(mutableMapOf())
    init(builder)
    return Db.add(type, builder.values)
  }

  fun <E : Entity> EntityType<E>.new(init: (EntityBuilder<E>) -> Unit = {}): E = new(this) { init(it) }

  operator fun <T> Entity.set(attr: Attribute<T>, value: T) {
    if (value == null) Db.remove(eid, attr) else Db.set(eid, attr, value)
  }

  fun Entity.delete() = Db.delete(eid)

  /** The entity whose [attr] is [value], changed by [init]; a new one when there is none. */
  fun <E : Entity, T> upsert(type: EntityType<E>, attr: Attribute<T>, value: T, init: ChangeScope.(EntityBuilder<E>) -> Unit): E {
    @Suppress("UNCHECKED_CAST")
    val existing = Db.find(attr, value).firstOrNull { Db.typeOf(it.eid) == type } as E?
    if (existing == null) return new(type) { it[attr] = value; init(it) }
    val builder = EntityBuilder<E>(mutableMapOf())
    init(builder)
    builder.values.forEach { (a, v) -> Db.set(existing.eid, a, v) }
    return existing
  }
}

fun <T> entity(attr: Attribute<T>, value: T): Entity? = Db.find(attr, value).firstOrNull()

fun <T> entities(attr: Attribute<T>, value: T): Set<Entity> = Db.find(attr, value).toSet()

fun Entity.exists(): Boolean = Db.exists(eid)

fun <E : Entity> E.takeIfExists(): E? = takeIf { it.exists() }
