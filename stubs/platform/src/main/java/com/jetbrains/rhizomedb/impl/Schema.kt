// Stand-in for the host's generated entity schemas: a generated entity class reads and writes its attributes by name.
package com.jetbrains.rhizomedb.impl

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

/** Makes the entities of a generated schema. */
interface EntityFactory {
  fun create(eid: EID, initialized: Boolean): Entity
}

@Suppress("UNUSED_PARAMETER")
class RTSchemaConstructor(vararg flags: Boolean)

/** Collects the attributes of the properties of a generated entity class. */
class SchemaBuilder {
  internal val attributes = mutableMapOf<KProperty<*>, Attribute<*>>()
  internal var superclass: KClass<*>? = null
}

interface SchemaRegistrar {
  fun SchemaBuilder.registerSchema(): EntityFactory
}

fun SchemaBuilder.RTsuperclass(entityClass: KClass<*>) {
  superclass = entityClass
}

@Suppress("UNCHECKED_CAST")
fun <T> SchemaBuilder.RTfindAttribute(property: KProperty<T>): Attribute<T>? = attributes[property] as Attribute<T>?

fun SchemaBuilder.RTaddPropertyToAttribute(attribute: Attribute<*>, property: KProperty<*>) {
  attributes[property] = attribute
}

@Suppress("UNUSED_PARAMETER")
fun SchemaBuilder.RTdeclareAttribute(property: KProperty<*>, name: String, constructor: RTSchemaConstructor) {
  attributes.getOrPut(property) { Attribute<Any?>(name, false, emptySet(), null) }
}

/** A generated entity: its properties read and write the database through their attributes. */
abstract class BaseEntity(override val eid: EID, val entityClass: KClass<*>, val initialized: Boolean) : Entity

@Suppress("UNCHECKED_CAST")
fun <T> BaseEntity.RTget(attribute: Attribute<T>): T = Db.value(eid, attribute) as T

fun <T> BaseEntity.RTset(attribute: Attribute<T>, value: T) = Db.write(eid, attribute, value)
