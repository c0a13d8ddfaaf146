// Stand-in for the host's progress: work shown as running until it ends; cancelling its progress cancels the work.
package fleet.common

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive

/** The progresses that run, each cancellable. */
class SimpleProgressProvider(private val job: Job, title: String) {
  data class Progress(val id: String, val title: String)

  private val running = MutableStateFlow(listOf(Progress(title, title)))

  val progresses: List<Progress>? get() = running.value.takeIf { it.isNotEmpty() }

  fun cancelProgress(id: String) {
    running.value = running.value.filter { it.id != id }
    if (running.value.isEmpty()) job.cancel()
  }
}

/** Runs [block] as a progress titled [title]; cancelling the progress ends [block] there. */
suspend fun withProgress(title: String, block: suspend (SimpleProgressProvider) -> Unit) = coroutineScope {
  val job = Job(coroutineContext[Job])
  try {
    kotlinx.coroutines.withContext(job) { block(SimpleProgressProvider(job, title)) }
  }
  catch (e: kotlinx.coroutines.CancellationException) {
    // Only the progress's own end is taken; a cancelled caller still ends with the exception.
    if (!job.isCancelled || !isActive) throw e
  }
  finally {
    job.complete()
  }
}
