// Stand-in for the host's cells: a value computed for a context, and content drawn from it.
package fleet.compose.runtime

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import elnovia.ElnoviaContext

@Composable
fun <T> ElnoviaContext.rememberCell(calculation: (ElnoviaContext) -> T): State<T> = remember { derivedStateOf { calculation(this) } }

@Composable
fun <T> ElnoviaContext.CellConsumer(cell: State<T>, consumer: @Composable (ElnoviaContext, T) -> Unit) = consumer(this, cell.value)
