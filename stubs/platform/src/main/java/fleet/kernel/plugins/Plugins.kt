// Stand-in for the host's plug-in API: a plug-in loads into a contribution scope that records what it offers.
package fleet.kernel.plugins

import com.jetbrains.rhizomedb.ChangeScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

interface Plugin<API> {
  interface Key<API>

  val key: Key<API>

  fun ContributionScope.load(pluginScope: PluginScope): API
}

/** The coroutine scope a plug-in's workers and sagas run in; cancelled when the plug-in unloads. */
class PluginScope(parent: CoroutineContext = EmptyCoroutineContext) : CoroutineScope {
  override val coroutineContext: CoroutineContext = parent + SupervisorJob(parent[Job])

  /** Runs the change in the plug-in's scope, without waiting for it. */
  fun changeAsync(f: ChangeScope.() -> Unit): Job = launch { fleet.kernel.change(f) }
}

class Contribution(val kind: String, val name: String, val value: Any)

/** Receives what a plug-in registers; the host reads [contributions]. */
class ContributionScope(val contributorScope: PluginScope) : ChangeScope {
  val contributions = mutableListOf<Contribution>()

  fun <T : Any> register(kind: String, name: String, value: T): T {
    contributions += Contribution(kind, name, value)
    return value
  }

  @Suppress("UNCHECKED_CAST")
  fun <T : Any> contributed(kind: String): List<T> = contributions.filter { it.kind == kind }.map { it.value as T }
}

/** Starts a long-running job of the plug-in in its scope. */
/** Runs [body] as a worker of the plug-in. */
@JvmName("workerOf")
fun ContributionScope.worker(body: kotlin.reflect.KSuspendFunction0<Unit>) = worker(body.name) { body() }

fun ContributionScope.worker(name: String = "worker", body: suspend CoroutineScope.() -> Unit) {
  register("worker", name, contributorScope.launch(block = body))
}

/** Loads a plug-in: creates its scope, runs its load and keeps what it registered. */
class LoadedPlugin(val plugin: Plugin<*>, val scope: ContributionScope)

fun loadPlugin(plugin: Plugin<*>, parent: CoroutineContext = EmptyCoroutineContext): LoadedPlugin {
  val scope = ContributionScope(PluginScope(parent))
  with(plugin) { scope.load(scope.contributorScope) }
  return LoadedPlugin(plugin, scope)
}
