// Stand-in for the host fork's layout calls on a given scope: the same layouts, called on a receiver.
@file:JvmName("ReceiverLayoutsKt")

package androidx.compose.foundation.layout

import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
fun Any.Spacer(modifier: Modifier) = androidx.compose.foundation.layout.Spacer(modifier)

@Composable
fun Any.Column(
  modifier: Modifier = Modifier,
  verticalArrangement: Arrangement.Vertical = Arrangement.Top,
  horizontalAlignment: Alignment.Horizontal = Alignment.Start,
  content: @Composable ColumnScope.() -> Unit,
) = androidx.compose.foundation.layout.Column(modifier, verticalArrangement, horizontalAlignment, content)

@Composable
fun Any.Box(modifier: Modifier = Modifier, contentAlignment: Alignment = Alignment.TopStart, content: @Composable BoxScope.() -> Unit) =
  androidx.compose.foundation.layout.Box(modifier, contentAlignment, content = content)
