// Stand-in for the host's entity database: entities and their attribute values kept in memory.
package com.jetbrains.rhizomedb

import kotlinx.serialization.KSerializer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

typealias EID = Int

interface Entity {
  val eid: EID
}

enum class Indexing { INDEXED, UNIQUE }

enum class RefFlags { CASCADE_DELETE, CASCADE_DELETE_BY, UNIQUE }

/** An attribute of entities; attributes of one name are one attribute. */
open class Attribute<T>(val name: String, val isRef: Boolean, val flags: Set<RefFlags>, val indexing: Indexing?) {
  override fun toString(): String = name
  override fun equals(other: Any?): Boolean = other is Attribute<*> && other.name == name
  override fun hashCode(): Int = name.hashCode()
}

/** Declares the attributes of an entity type or mixin; values are read and written through the property delegates. */
abstract class Attributes<E : Entity>(val namespace: String, val mixins: List<Attributes<*>> = emptyList()) {
  inner class Required<T>(name: String, isRef: Boolean, flags: Set<RefFlags>, indexing: Indexing?) : Attribute<T>(name, isRef, flags, indexing) {
    @Suppress("UNCHECKED_CAST")
    operator fun getValue(thisRef: Entity, property: KProperty<*>): T = Db.value(thisRef.eid, this) as T
    operator fun setValue(thisRef: Entity, property: KProperty<*>, value: T) = Db.write(thisRef.eid, this, value)
  }

  inner class Optional<T>(name: String, isRef: Boolean, flags: Set<RefFlags>, indexing: Indexing?) : Attribute<T>(name, isRef, flags, indexing) {
    @Suppress("UNCHECKED_CAST")
    operator fun getValue(thisRef: Entity, property: KProperty<*>): T? = Db.value(thisRef.eid, this) as T?
    operator fun setValue(thisRef: Entity, property: KProperty<*>, value: T?) = Db.write(thisRef.eid, this, value)
  }

  private fun qualified(name: String) = "$namespace/$name"

  fun <T> requiredValue(name: String, serializer: KSerializer<T>, indexing: Indexing? = null) = Required<T>(qualified(name), false, emptySet(), indexing)
  fun <T> optionalValue(name: String, serializer: KSerializer<T>, indexing: Indexing? = null) = Optional<T>(qualified(name), false, emptySet(), indexing)
  fun <T> requiredTransient(name: String, indexing: Indexing? = null) = Required<T>(qualified(name), false, emptySet(), indexing)
  fun <T> optionalTransient(name: String, indexing: Indexing? = null) = Optional<T>(qualified(name), false, emptySet(), indexing)
  fun <T : Entity> requiredRef(name: String, vararg flags: RefFlags) = Required<T>(qualified(name), true, flags.toSet(), null)
  fun <T : Entity> optionalRef(name: String, vararg flags: RefFlags) = Optional<T>(qualified(name), true, flags.toSet(), null)

  /** This type and every mixin it includes, transitively. */
  fun closure(): Set<Attributes<*>> = setOf(this) + mixins.flatMap { it.closure() }

  /** The entities of this type, or that include this mixin. */
  @Suppress("UNCHECKED_CAST")
  fun all(): List<E> = Db.including(this) as List<E>
  fun singleOrNull(): E? = all().singleOrNull()
  fun single(): E = all().single()
}

/** Attributes shared by several entity types. */
open class Mixin<E : Entity>(entityClass: KClass<E>, version: Int?, vararg mixins: Mixin<*>) :
  Attributes<E>(entityClass.qualifiedName ?: entityClass.toString(), mixins.toList()) {
  constructor(entityClass: KClass<E>, vararg mixins: Mixin<*>) : this(entityClass, null, *mixins)
}

abstract class EntityType<E : Entity>(val entityClass: KClass<E>, version: Int?, private val factory: (EID) -> E, vararg mixins: Mixin<*>) :
  Attributes<E>(entityClass.qualifiedName ?: entityClass.toString(), mixins.toList()) {
  constructor(entityClass: KClass<E>, factory: (EID) -> E, vararg mixins: Mixin<*>) : this(entityClass, null, factory, *mixins)

  fun create(eid: EID): E = factory(eid)

  /** A new entity of this type, set up by [init] with the entity as its receiver and the builder as `it`. */
  context(scope: ChangeScope)
  fun new(init: E.(EntityBuilder.Target<E>) -> Unit = {}): E = scope.new(this) { create(eid).init(it) }
  override fun toString(): String = entityClass.simpleName ?: namespace
}

object EntityBuilder {
  /** The entity being made or changed; its attributes are set as `it[attr] = value`, `it.set(attr, value)` or `attr set value`. */
  class Target<E : Entity> internal constructor(val eid: EID) : ChangeScope {
    operator fun <T> set(attr: Attribute<T>, value: T?) = Db.write(eid, attr, value)
    @JvmName("setInfix")
    infix fun <T> Attribute<T>.set(value: T?) = Db.write(eid, this, value)
  }
}

/** The store itself. Writes go through [ChangeScope]; reads see the latest committed values. */
object Db {
  private class Record(val type: EntityType<*>, val values: MutableMap<Attribute<*>, Any?>)

  private val records = ConcurrentHashMap<EID, Record>()
  private val ids = AtomicInteger()
  internal val lock = Any()

  @Volatile
  var version: Long = 0L
    private set
  private val listeners = java.util.concurrent.CopyOnWriteArrayList<() -> Unit>()

  fun addListener(listener: () -> Unit): () -> Unit {
    listeners.add(listener)
    return { listeners.remove(listener) }
  }

  // The version as state that a composition observes: what a view reads from the store redraws it when a change commits.
  private val observedVersion = androidx.compose.runtime.mutableLongStateOf(0L)

  internal fun committed() {
    version++
    observedVersion.longValue = version
    listeners.forEach { it() }
  }

  private fun observed() = records.also { observedVersion.longValue }

  fun value(eid: EID, attr: Attribute<*>): Any? {
    val record = observed()[eid] ?: throw IllegalStateException("entity $eid does not exist (reading $attr)")
    return record.values[attr]
  }

  fun has(eid: EID, attr: Attribute<*>): Boolean = observed()[eid]?.values?.containsKey(attr) == true

  fun exists(eid: EID): Boolean = observed().containsKey(eid)

  fun typeOf(eid: EID): EntityType<*>? = observed()[eid]?.type

  private fun sorted() = observed().entries.sortedBy { it.key }

  @Suppress("UNCHECKED_CAST")
  fun <E : Entity> ofType(type: EntityType<E>): List<E> =
    sorted().filter { it.value.type == type }.map { type.create(it.key) }

  fun including(attributes: Attributes<*>): List<Entity> =
    sorted().filter { attributes in it.value.type.closure() }.map { it.value.type.create(it.key) }

  fun entityOf(eid: EID): Entity? = observed()[eid]?.let { it.type.create(eid) }

  fun <T> find(attr: Attribute<T>, value: T): List<Entity> =
    sorted().filter { (_, r) -> attr in r.values && r.values[attr] == value }.map { it.value.type.create(it.key) }

  fun findWith(attr: Attribute<*>): List<Entity> =
    sorted().filter { (_, r) -> attr in r.values }.map { it.value.type.create(it.key) }

  internal fun <E : Entity> add(type: EntityType<E>): E {
    val eid = ids.incrementAndGet()
    records[eid] = Record(type, mutableMapOf())
    return type.create(eid)
  }

  private fun checkUnique(eid: EID, attr: Attribute<*>, value: Any?) {
    if (attr.indexing == Indexing.UNIQUE || RefFlags.UNIQUE in attr.flags) {
      val other = records.entries.firstOrNull { (id, r) -> id != eid && attr in r.values && r.values[attr] == value }
      require(other == null) { "unique attribute $attr already has value $value" }
    }
  }

  /** Sets the value; null removes it. */
  fun write(eid: EID, attr: Attribute<*>, value: Any?) {
    val record = records[eid] ?: throw IllegalStateException("entity $eid does not exist (writing $attr)")
    if (value == null) record.values.remove(attr)
    else {
      checkUnique(eid, attr, value)
      record.values[attr] = value
    }
  }

  internal fun delete(eid: EID) {
    val deleted = records.remove(eid) ?: return
    // What the deleted entity refers to with CASCADE_DELETE goes with it.
    for ((attr, v) in deleted.values) if (attr.isRef && RefFlags.CASCADE_DELETE in attr.flags) (v as? Entity)?.let { delete(it.eid) }
    // Entities that refer to the deleted one with CASCADE_DELETE_BY or a required reference go with it; other references are dropped.
    for ((id, r) in records.entries.toList()) {
      for ((attr, v) in r.values.entries.toList()) {
        if (attr.isRef && (v as? Entity)?.eid == eid) {
          if (RefFlags.CASCADE_DELETE_BY in attr.flags || attr is Attributes<*>.Required<*>) delete(id) else r.values.remove(attr)
        }
      }
    }
  }
}

/** Writes to the store; given by `change {}`. */
interface ChangeScope {
  /** A new entity of the type; [init] sets its attributes, the entity as its receiver or `it`. */
  fun <E : Entity> new(type: EntityType<E>, init: EntityBuilder.Target<E>.(EntityBuilder.Target<E>) -> Unit = {}): E {
    val entity = Db.add(type)
    EntityBuilder.Target<E>(entity.eid).let { it.init(it) }
    return entity
  }


  operator fun <T> Entity.set(attr: Attribute<T>, value: T?) = Db.write(eid, attr, value)

  fun <E : Entity> new_(type: EntityType<E>, init: EntityBuilder.Target<E>.(EntityBuilder.Target<E>) -> Unit = {}): E = new(type, init)

  fun Entity.delete() = Db.delete(eid)

  fun delete(entity: Entity, cascade: Boolean = true) = Db.delete(entity.eid)

  /** Changes the entity's attributes through the builder. */
  fun <E : Entity> E.update(init: (EntityBuilder.Target<E>) -> Unit) = init(EntityBuilder.Target(eid))

  fun <E : Entity> update(entity: E, init: EntityBuilder.Target<E>.(EntityBuilder.Target<E>) -> Unit) =
    EntityBuilder.Target<E>(entity.eid).let { it.init(it) }

  /** Adds [value] to the set the attribute holds. */
  fun <T> Entity.add(attr: Attribute<Set<T>>, value: T) = Db.write(eid, attr, (Db.value(eid, attr) as Set<T>?).orEmpty() + value)

  fun exists(entity: Entity): Boolean = Db.exists(entity.eid)

  operator fun <T> set(entity: Entity, attr: Attributes<*>.Required<T>, value: T) = Db.write(entity.eid, attr, value)

  operator fun <T> set(entity: Entity, attr: Attributes<*>.Optional<T>, value: T?) = Db.write(entity.eid, attr, value)


  /** The entity whose [attr] is [value], changed by [init]; a new one when there is none. */
  fun <E : Entity, T> upsert(type: EntityType<E>, attr: Attribute<T>, value: T, init: EntityBuilder.Target<E>.(EntityBuilder.Target<E>) -> Unit): E {
    @Suppress("UNCHECKED_CAST")
    val existing = Db.find(attr, value).firstOrNull { Db.typeOf(it.eid) == type } as E?
    if (existing == null) return new(type) { it[attr] = value; init(it) }
    EntityBuilder.Target<E>(existing.eid).let { it.init(it) }
    return existing
  }
}

@Suppress("UNCHECKED_CAST")
fun <E : Entity, T> entity(attr: Attributes<E>.Required<T>, value: T): E? = Db.find(attr, value).firstOrNull() as E?

@Suppress("UNCHECKED_CAST")
fun <E : Entity, T> entity(attr: Attributes<E>.Optional<T>, value: T): E? = Db.find(attr, value).firstOrNull() as E?

/** The attribute's value on the first entity that has it. */
@Suppress("UNCHECKED_CAST")
fun <T> entity(attr: Attributes<*>.Required<T>): T? = Db.findWith(attr).firstOrNull()?.let { Db.value(it.eid, attr) as T }

@Suppress("UNCHECKED_CAST")
fun <E : Entity, T> entities(attr: Attributes<E>.Required<T>, value: T): Set<E> = Db.find(attr, value).toSet() as Set<E>

@Suppress("UNCHECKED_CAST")
fun <E : Entity, T> entities(attr: Attributes<E>.Optional<T>, value: T): Set<E> = Db.find(attr, value).toSet() as Set<E>

fun Entity.exists(): Boolean = Db.exists(eid)

@JvmName("existsOf")
fun exists(entity: Entity): Boolean = Db.exists(entity.eid)

/** The value of a required attribute. */
@Suppress("UNCHECKED_CAST")
fun <T> Entity.getRequired(attr: Attribute<T>): T = Db.value(eid, attr) as T? ?: error("$this has no $attr")

fun <E : Entity> E.takeIfExists(): E? = takeIf { it.exists() }

@JvmName("takeIfExistsOf")
fun <E : Entity> takeIfExists(entity: E): E? = entity.takeIfExists()
