// Stand-in for the host's terminal toolbar: buttons that plug-ins add to a run's terminal under a key.
package fleet.frontend.run.api.terminal.internal

import androidx.compose.runtime.Composable
import com.jetbrains.rhizomedb.ChangeScope
import elnovia.ElnoviaContext
import fleet.common.run.api.output.EntityWithOutput

object TerminalToolbar {
  /** The buttons of each run node, by key. */
  val actions = java.util.concurrent.ConcurrentHashMap<Pair<Int, String>, @Composable ElnoviaContext.() -> Unit>()
}

fun ChangeScope.addTerminalToolbarAction(key: String, holder: EntityWithOutput, content: @Composable ElnoviaContext.() -> Unit) {
  TerminalToolbar.actions[holder.eid to key] = content
}

fun ChangeScope.removeTerminalToolbarAction(key: String, holder: EntityWithOutput) {
  TerminalToolbar.actions.remove(holder.eid to key)
}
