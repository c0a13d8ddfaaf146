// Stand-in for the host's process execution: programs run on this machine with ProcessBuilder.
package fleet.api.exec

/** Runs programs on a host. */
class ExecApi

/** The arguments of a program to run. */
class ExecBuilder {
  internal val arguments = mutableListOf<String>()

  fun args(args: List<String>) {
    arguments += args
  }
}

/** Runs [path] with the arguments [build] gives and waits for it; its output, or a failure when it exits with another code than 0. */
suspend fun processOutput(exec: ExecApi, path: String, build: ExecBuilder.() -> Unit): String =
  kotlinx.coroutines.runInterruptible(kotlinx.coroutines.Dispatchers.IO) {
    val process = ProcessBuilder(listOf(path) + ExecBuilder().apply(build).arguments).redirectErrorStream(true).start()
    val output = process.inputStream.bufferedReader().readText()
    check(process.waitFor() == 0) { "$path exited with code ${process.exitValue()}: $output" }
    output
  }
