// Stand-in for the host's channel helpers.
package fleet.util.channels

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

/** The two ends of a channel that buffers [capacity] elements. */
fun <T> channels(capacity: Int): Pair<SendChannel<T>, ReceiveChannel<T>> = Channel<T>(capacity).let { it to it }
