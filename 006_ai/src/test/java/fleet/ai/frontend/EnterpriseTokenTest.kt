/*
 * Checks getAuthToken, which runs a helper program and waits for the token to come back through a
 * callback. The helper is an executable resolved from a path relative to the working directory.
 */
package fleet.ai.frontend

import fleet.ai.frontend.auth.enterprise.TbaTokenResult
import fleet.ai.frontend.auth.enterprise.getAuthToken
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import java.nio.file.Paths
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class EnterpriseTokenTest {
  private val helper = Paths.get("../stubs/bin/toolbox-app").toAbsolutePath().normalize().toString()

  @Test
  fun `the helper hands the enterprise token to the callback server`() {
    // The helper stand-in hands back the token it is given, as the helper does once the account is signed in.
    assertEquals(TbaTokenResult.Success("<enterprise-auth-token>"), runBlocking { getAuthToken(helper) })
  }

  @Test
  fun `a callback with another callback token is refused, and a helper that never calls back times out`() {
    // Wraps the helper in a script that passes all arguments through and appends another callback
    // token, so the callback does not carry the expected token.
    val otherToken = Files.createTempFile("helper", "").toFile()
    otherToken.writeText("#!/usr/bin/env bash\nexec $helper \"$@\" --enterprise-auth-callback-token other\n")
    otherToken.setExecutable(true)
    assertTrue(runBlocking { runCatching { getAuthToken("$otherToken") } }.isFailure)
    // true exits at once and never calls back, so the wait ends in a Timeout.
    assertTrue(runBlocking { getAuthToken("true") } is TbaTokenResult.Failure.Timeout)
  }
}
