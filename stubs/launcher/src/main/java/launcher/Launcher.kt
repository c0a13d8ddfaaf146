// The example host: opens a workspace folder, loads every plug-in on the class path and runs a user's commands.
package launcher

import fleet.kernel.plugins.LoadedPlugin
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.loadPlugin
import java.io.BufferedReader
import java.io.PrintStream
import java.nio.file.Path
import java.nio.file.Paths
import java.util.ServiceLoader

class Launcher(val workspace: Path, private val out: PrintStream) {
  val plugins: List<LoadedPlugin> = ServiceLoader.load(Plugin::class.java).map { loadPlugin(it) }

  private val commands: Map<String, (List<String>) -> Boolean> = mapOf(
    "plugins" to { _ -> printPlugins(); true },
    "quit" to { _ -> false },
  )

  private fun printPlugins() {
    for (loaded in plugins.sortedBy { it.plugin::class.java.name }) {
      out.println(loaded.plugin::class.java.name)
      for (c in loaded.scope.contributions) out.println("  ${c.kind}: ${c.name}")
    }
  }

  /** Runs one command line; false when the user quits. */
  fun run(line: String): Boolean {
    val words = line.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    if (words.isEmpty()) return true
    val command = commands[words[0]] ?: run { out.println("unknown command: ${words[0]} (commands: ${commands.keys.joinToString()})"); return true }
    return try {
      command(words.drop(1))
    } catch (e: Exception) {
      out.println("error: ${e.message}")
      true
    }
  }

  fun runAll(input: BufferedReader) {
    while (true) {
      out.print("> ")
      out.flush()
      val line = input.readLine() ?: return
      if (!run(line)) return
    }
  }
}

fun main(args: Array<String>) {
  val workspace = Paths.get(args.firstOrNull() ?: ".").toAbsolutePath().normalize()
  val launcher = Launcher(workspace, System.out)
  println("workspace: $workspace, ${launcher.plugins.size} plug-ins loaded")
  launcher.runAll(System.`in`.bufferedReader())
}
