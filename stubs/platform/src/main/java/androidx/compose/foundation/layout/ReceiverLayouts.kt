// Stand-in for the host fork's layout calls on a given scope: the same layouts, called on a receiver.
@file:JvmName("ReceiverLayoutsKt")

package androidx.compose.foundation.layout

import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds

@Composable
fun Any.Spacer(modifier: Modifier): Unit = androidx.compose.foundation.layout.Spacer(modifier)

@Composable
fun Any.Column(
  modifier: Modifier = Modifier,
  verticalArrangement: Arrangement.Vertical = Arrangement.Top,
  horizontalAlignment: Alignment.Horizontal = Alignment.Start,
  content: @Composable elnovia.ui.components.ColumnContext.() -> Unit,
): Unit = androidx.compose.foundation.layout.Column(modifier, verticalArrangement, horizontalAlignment) { elnovia.ui.components.ColumnContext(this).content() }

@Composable
fun Any.Box(modifier: Modifier = Modifier, contentAlignment: Alignment = Alignment.TopStart, content: @Composable BoxContext.() -> Unit): Unit =
  androidx.compose.foundation.layout.Box(modifier, contentAlignment, false) { BoxContext(this).content() }

/** A column as tall as it is allowed to be. */
@Composable
fun Column(modifier: Modifier = Modifier, fillHeight: Boolean, content: @Composable elnovia.ui.components.ColumnContext.() -> Unit): Unit =
  androidx.compose.foundation.layout.Column(if (fillHeight) modifier.fillMaxHeight() else modifier, Arrangement.Top, Alignment.Start) { elnovia.ui.components.ColumnContext(this).content() }

/** A column whose children get its minimum size. */
@Composable
fun Column(modifier: Modifier = Modifier, propagateMinConstraints: Boolean?, content: @Composable elnovia.ui.components.ColumnContext.() -> Unit): Unit =
  androidx.compose.foundation.layout.Column(modifier, Arrangement.Top, Alignment.Start) { elnovia.ui.components.ColumnContext(this).content() }

/** A box that places its children at [alignment]. */
@Composable
fun Box(modifier: Modifier = Modifier, alignment: Alignment, content: @Composable BoxContext.() -> Unit): Unit =
  androidx.compose.foundation.layout.Box(modifier, alignment, false) { BoxContext(this).content() }

@Composable
fun Box(modifier: Modifier = Modifier, fillHeight: Boolean, content: @Composable BoxContext.() -> Unit): Unit =
  androidx.compose.foundation.layout.Box(if (fillHeight) modifier.fillMaxHeight() else modifier, Alignment.TopStart, false) { BoxContext(this).content() }

/** The content of a box: a context of the toolkit that is also the box's scope. */
class BoxContext(box: BoxScope) : elnovia.ElnoviaContext(), BoxScope by box

/** A row that clips what overflows it when [clip]. */
@Composable
fun Row(
  modifier: Modifier = Modifier,
  horizontalArrangement: Arrangement.Horizontal = Arrangement.Start,
  verticalAlignment: Alignment.Vertical = Alignment.Top,
  clip: Boolean,
  content: @Composable elnovia.RowContext.() -> Unit,
): Unit = androidx.compose.foundation.layout.Row(if (clip) modifier.clipToBounds() else modifier, horizontalArrangement, verticalAlignment) { elnovia.RowContext(this).content() }
