// Stand-in for the host fork's interaction state: whether the pointer is over the component.
@file:JvmName("NoriaInteractionsKt")

package androidx.compose.foundation.interaction

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
fun InteractionSource.noriaCollectIsHoveredAsState(context: Any? = null): State<Boolean> = collectIsHoveredAsState()
