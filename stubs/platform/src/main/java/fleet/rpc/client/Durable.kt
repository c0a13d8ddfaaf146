// Stand-in for the host's durable RPC calls: a block that the host runs again when the connection to the workspace
// breaks. This host runs in the same process, so the connection never breaks and the block runs once.
package fleet.rpc.client

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

suspend fun <T> durable(body: suspend CoroutineScope.() -> T): T = coroutineScope { body() }
