package elnovia.windowManagement.api

import kotlin.coroutines.CoroutineContext

class ImmediateUiDispatcher(
    windowManager: WindowManager
) : UiDispatcherBase(windowManager) {
    private val isDispatchThreadCommand = WindowManager.Command<Boolean>("IsDispatchThread")

    // Dispatching is only needed when the caller is not already on the UI thread
    override fun isDispatchNeeded(context: CoroutineContext): Boolean  = try {
        // A result with no value counts as off the UI thread, so the work is dispatched instead of
        // run inline.
        !windowManager.execute(isDispatchThreadCommand, Unit).getOrDefault(false)
    } catch (x: Throwable) {
        Logger.log.error(x, "isDispatchNeeded thrown exception")
        // Rethrown after logging so the caller still sees the failure.
        throw x
    }

    override fun toString(): String = "Dispatchers.Main[${windowManager::class.java.simpleName}].immediate"
}
