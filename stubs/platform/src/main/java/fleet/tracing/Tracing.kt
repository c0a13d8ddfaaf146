// Stand-in for the host's tracing: a span only runs its body.
package fleet.tracing

inline fun <T> span(name: String, body: () -> T): T = body()
