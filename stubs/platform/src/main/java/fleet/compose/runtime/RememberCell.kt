// Stand-in for the host's derived state cell.
package fleet.compose.runtime

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember

@Composable
fun <T> rememberCell(calculation: () -> T): State<T> = remember { derivedStateOf(calculation) }
