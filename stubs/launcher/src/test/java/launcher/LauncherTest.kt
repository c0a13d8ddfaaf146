package launcher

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
                            "notification creator: FSD error", "TerraformCommonPlugin", "entity type: TerraformNotificationRequest")) {
      assertTrue(expected in text, "missing '$expected' in:\n$text")
    }
  }
}
