package elnovia.windowManagement.api

import kotlinx.coroutines.Runnable
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import java.util.concurrent.Executors
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** A window manager whose UI thread is one executor thread, as a host would hand it in. */
private class ExecutorWindowManager(private val failing: Boolean = false) : WindowManager {
  var uiThread: Thread? = null
  val executor = Executors.newSingleThreadExecutor { Thread(it).also { t -> uiThread = t } }

  @Suppress("UNCHECKED_CAST")
  override fun <T> execute(command: WindowManager.Command<T>, argument: Any): Result<T> = when {
    failing -> throw IllegalStateException("window manager gone")
    command.name == "IsDispatchThread" -> Result.success((Thread.currentThread() == uiThread) as T)
    command.name == "Dispatch" -> Result.success(executor.execute(argument as Runnable) as T)
    else -> Result.failure(UnsupportedOperationException(command.name))
  }
}

class UiDispatcherTest {
  @Test
  fun `the immediate dispatcher runs in place on the UI thread and dispatches from elsewhere`(): Unit = runBlocking {
    val wm = ExecutorWindowManager()
    val immediate = ImmediateUiDispatcher(wm)
    assertTrue(immediate.isDispatchNeeded(EmptyCoroutineContext))
    val threads = withContext(UiDispatcher(wm)) {
      assertFalse(immediate.isDispatchNeeded(EmptyCoroutineContext))
      var inner: Thread? = null
      // On the UI thread the immediate dispatcher runs the new coroutine before launch returns.
      launch(immediate) { inner = Thread.currentThread() }
      Thread.currentThread() to inner
    }
    assertEquals(wm.uiThread to wm.uiThread, threads)
    wm.executor.shutdown()
  }

  @Test
  fun `a failing window manager makes isDispatchNeeded throw`() {
    assertFailsWith<IllegalStateException> { ImmediateUiDispatcher(ExecutorWindowManager(failing = true)).isDispatchNeeded(EmptyCoroutineContext) }
  }
}
