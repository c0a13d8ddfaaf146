/*
 * Main-dispatcher variant tied to a window manager, changing only its display name from the
 * inherited behaviour.
 */
package elnovia.windowManagement.api

class UiDispatcher(
    windowManager: WindowManager
) : UiDispatcherBase(windowManager) {
    override fun toString(): String = "Dispatchers.Main[${windowManager::class.java.simpleName}]"
}
