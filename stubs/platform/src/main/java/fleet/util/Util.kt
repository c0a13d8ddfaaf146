// Stand-in for the host's utilities.
package fleet.util

import kotlinx.serialization.Serializable
import java.util.EnumSet

inline fun <reified E : Enum<E>> enumSetOf(vararg values: E): EnumSet<E> =
  EnumSet.noneOf(E::class.java).apply { addAll(values) }

@Serializable
@JvmInline
value class UID(val id: String) {
  companion object {
    fun random(): UID = UID(java.util.UUID.randomUUID().toString())
    fun fromString(s: String): UID = UID(s)
  }

  override fun toString(): String = id
}

/** The string with its first letter upper case, the same in every locale. */
fun String.capitalizeLocaleAgnostic(): String = replaceFirstChar { it.titlecase(java.util.Locale.ROOT) }

fun java.util.concurrent.atomic.AtomicLong.incrementAndGet(): Long = addAndGet(1)

private val longValues = java.util.concurrent.atomic.AtomicLong()

/** A new value each call, for ids. */
fun nextLongValue(): Long = longValues.incrementAndGet()

inline fun <reified E : Enum<E>> enumSetOfNone(): java.util.EnumSet<E> = java.util.EnumSet.noneOf(E::class.java)

/** The one element that passes; null for none; fails for more. */
fun <T> Iterable<T>.singleOrNullOrThrow(predicate: (T) -> Boolean): T? = filter(predicate).also { check(it.size <= 1) { "more than one element" } }.singleOrNull()
