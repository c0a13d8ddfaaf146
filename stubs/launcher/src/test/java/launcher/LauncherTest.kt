/*
 * Each test builds a Launcher over a fresh temporary workspace and captures its output in a byte
 * buffer through an auto-flushing PrintStream. It feeds the launcher text commands with run, then
 * looks for expected fragments in that text or checks that a screenshot file is non-empty. run
 * answers true for plugins and false for quit. The licensed chat test signs in and grants a
 * licence and consent first, then signs out in finally so that state ends with the test.
 */
package launcher

import fleet.ai.frontend.auth.acceptConsent
import fleet.ai.frontend.auth.login
import fleet.ai.frontend.auth.logout
import fleet.authentication.JbaAuthenticationStatus
import fleet.authentication.jbaAuthenticationStatus
import fleet.common.license.FleetLicense
import fleet.common.license.FleetLicenseKind
import fleet.common.license.setLicensesForTest
import kotlinx.coroutines.runBlocking
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class LauncherTest {
  @Test
  fun `the launcher loads every plug-in and lists what each registered`() {
    val out = ByteArrayOutputStream()
    val launcher = Launcher(Files.createTempDirectory("ws"), PrintStream(out, true))
    assertTrue(launcher.run("plugins"))
    assertFalse(launcher.run("quit"))
    val text = out.toString()
    for (expected in listOf("DapCommonPlugin", "settings key: enableDapSupport", "WorkspaceNotificationsPlugin",
                            "notification creator: FSD error", "TerraformCommonPlugin", "entity type: TerraformNotificationRequest",
                            "LangPlugin", "action: SelectWord (Select Word) on SelectWord", "IntellijLangPlugin",
                            "RustWorkspacePlugin", "lsp server: rust-analyzer: init options")) {
      assertTrue(expected in text, "missing '$expected' in:\n$text")
    }
  }

  @Test
  fun `the AI chat opens, and without a licence it shows the sign-in screen and sends nothing`() {
    val workspace = Files.createTempDirectory("ws")
    val out = ByteArrayOutputStream()
    val launcher = Launcher(workspace, PrintStream(out, true))
    for (command in listOf("chat", "say Hello", "screenshot chat.png 600 400")) launcher.run(command)
    val text = out.toString()
    assertTrue("view aiChat: Empty Chat" in text && "nothing sent: NoAuthentication" in text, text)
    assertTrue(Files.size(workspace.resolve("chat.png")) > 0)
  }

  @Test
  fun `with a licence, chat commands print the answer and follow the chat they open, and actions run in the current view`() {
    val workspace = Files.createTempDirectory("ws")
    Files.writeString(workspace.resolve("A.kt"), "fun f() = 1\n")
    val out = ByteArrayOutputStream()
    val launcher = Launcher(workspace, PrintStream(out, true))
    runBlocking {
      login()
      setLicensesForTest((jbaAuthenticationStatus() as JbaAuthenticationStatus.Authenticated).user, listOf(FleetLicense(FleetLicenseKind.JetBrainsAiPro)))
      acceptConsent()
    }
    try {
      for (command in listOf("set ai.project.template.enabled true", "chat", "say Hello", "command /chat_new", "say Second", "action ai/recent-chats",
                             "open A.kt", "action ai/generate-documentation", "set ai.chat.terminal.enabled true",
                             """say call run-terminal-command {"command": "ls", "motivation": "m"}""")) launcher.run(command)
    } finally {
      runBlocking { logout() }
    }
    val text = out.toString()
    for (expected in listOf("ai.project.template.enabled = true", "you: Hello\nassistant: Hello\n", "view aiChat: Empty Chat\nyou: Second\nassistant: Second\n",
                            "view aiChat: Hello\n", "/**\n * fun f() = 1\n */\nfun f() = 1", "The result of execution is:")) {
      assertTrue(expected in text, "missing '$expected' in:\n$text")
    }
  }

  @Test
  fun `editor commands open a file, type with assists and run actions`() {
    val workspace = Files.createTempDirectory("ws")
    Files.writeString(workspace.resolve("A.kt"), "fun f() {\n  g\n}\n")
    val out = ByteArrayOutputStream()
    val launcher = Launcher(workspace, PrintStream(out, true))
    for (command in listOf("open A.kt", "caret 2:4", "type (", "select 0 3", "action SelectWord")) launcher.run(command)
    val shown = out.toString()
    assertTrue("fun f() {\n  g(|)\n}" in shown, shown)
    assertTrue(shown.trimEnd().endsWith("[fun|] f() {\n  g()\n}"), shown)
  }

  @Test
  fun `an svg file opens in its view and a screenshot is saved`() {
    val workspace = Files.createTempDirectory("ws")
    Files.writeString(workspace.resolve("a.svg"), """<svg xmlns="http://www.w3.org/2000/svg" width="10" height="10"/>""")
    val out = ByteArrayOutputStream()
    val launcher = Launcher(workspace, PrintStream(out, true))
    for (command in listOf("open a.svg", "view svgImage", "screenshot shot.png 200 100")) launcher.run(command)
    assertTrue("view svgImage: a.svg" in out.toString(), out.toString())
    assertTrue(Files.size(workspace.resolve("shot.png")) > 0)
  }
}
