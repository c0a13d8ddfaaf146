// Stand-in for the host fork's state collection: the flow's values as composition state.
@file:JvmName("NoriaStateKt")

package androidx.compose.runtime

import kotlinx.coroutines.flow.StateFlow

@Composable
fun <T> StateFlow<T>.noriaCollectAsState(context: Any? = null): State<T> = collectAsState()
