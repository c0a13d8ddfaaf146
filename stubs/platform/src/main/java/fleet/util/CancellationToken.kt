// Stand-in for the host's cancellation token.
package fleet.util

fun interface CancellationToken {
  fun isCancelled(): Boolean

  companion object {
    val NonCancellable = CancellationToken { false }
  }
}
