package elnovia.windowManagement.api

import fleet.util.logging.KLoggers
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Runnable
import kotlin.coroutines.CoroutineContext

/** The host's window manager, which owns the UI thread; the project talks to it by named commands. */
interface WindowManager {
  class Command<T>(val name: String)

  fun <T> execute(command: Command<T>, argument: Any): Result<T>
}

/** Runs coroutines on the window manager's UI thread. */
abstract class UiDispatcherBase(val windowManager: WindowManager) : CoroutineDispatcher() {
  private val dispatchCommand = WindowManager.Command<Unit>("Dispatch")

  override fun dispatch(context: CoroutineContext, block: Runnable) {
    windowManager.execute(dispatchCommand, block).getOrThrow()
  }
}

internal object Logger {
  val log = KLoggers.logger(WindowManager::class)
}
