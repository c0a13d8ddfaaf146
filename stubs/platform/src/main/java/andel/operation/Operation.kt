// Stand-in for the host's text operations: edits of a text, applied in steps.
package andel.operation

import andel.text.Text

enum class Sticky { LEFT, RIGHT }

/** At [offset] of the base text, [deleted] is replaced by [inserted]. */
data class Edit(val offset: Long, val deleted: String, val inserted: String)

/**
 * A change of a text as steps applied in order. The edits of one step all refer to the text the step starts from,
 * whose length is [Step.baseLength]; `+` joins edits of the same text into one step, `compose` chains steps.
 */
class Operation internal constructor(val steps: List<Step>) {
  class Step(val baseLength: Long, val edits: List<Edit>)

  fun isEmpty(): Boolean = steps.all { it.edits.isEmpty() }

  fun compose(next: Operation): Operation = Operation(steps + next.steps)

  companion object {
    fun empty(): Operation = Operation(emptyList())

    fun insertAt(offset: Long, text: String, docLength: Long): Operation = replaceAt(offset, "", text, docLength)

    fun deleteAt(offset: Long, text: String, docLength: Long): Operation = replaceAt(offset, text, "", docLength)

    fun replaceAt(offset: Long, old: String, new: String, docLength: Long): Operation {
      require(offset in 0..docLength && offset + old.length <= docLength) { "edit at $offset outside the text of length $docLength" }
      return Operation(listOf(Step(docLength, listOf(Edit(offset, old, new)))))
    }
  }
}

fun compose(first: Operation, second: Operation): Operation = first.compose(second)

/** Joins two operations on the same text into one step. */
operator fun Operation.plus(other: Operation): Operation = when {
  steps.isEmpty() -> other
  other.steps.isEmpty() -> this
  else -> {
    val a = steps.single()
    val b = other.steps.single()
    require(a.baseLength == b.baseLength) { "operations on texts of different lengths: ${a.baseLength} and ${b.baseLength}" }
    Operation(listOf(Operation.Step(a.baseLength, a.edits + b.edits)))
  }
}

/** Applies one step; the edits are taken in offset order, edits at one offset in the order they were added. */
fun Operation.Step.apply(text: Text): Text {
  val s = text.toString()
  require(s.length.toLong() == baseLength) { "operation made for a text of length $baseLength applied to one of length ${s.length}" }
  val out = StringBuilder()
  var at = 0
  for (edit in edits.sortedBy { it.offset }) {
    val from = edit.offset.toInt()
    require(from >= at) { "overlapping edits at $from" }
    out.append(s, at, from)
    require(s.startsWith(edit.deleted, from)) { "text at $from is not '${edit.deleted}'" }
    out.append(edit.inserted)
    at = from + edit.deleted.length
  }
  out.append(s, at, s.length)
  return Text.fromString(out)
}

/** Where an offset goes when the step is applied. */
fun Operation.Step.transform(offset: Long, sticky: Sticky): Long {
  var shift = 0L
  for (edit in edits.sortedBy { it.offset }) {
    val end = edit.offset + edit.deleted.length
    when {
      end < offset || end == offset && edit.deleted.isNotEmpty() -> shift += edit.inserted.length - edit.deleted.length
      edit.offset > offset -> break
      edit.offset == offset && edit.deleted.isEmpty() -> { if (sticky == Sticky.RIGHT) shift += edit.inserted.length }
      // A replacement that starts here keeps the offset at its start.
      edit.offset == offset -> return offset + shift
      else -> return edit.offset + shift + if (sticky == Sticky.RIGHT) edit.inserted.length else 0
    }
  }
  return offset + shift
}
