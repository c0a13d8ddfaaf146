package fleet.ai.frontend

import fleet.ai.frontend.auth.enterprise.TbaTokenResult
import fleet.ai.frontend.auth.enterprise.getAuthToken
import kotlinx.coroutines.runBlocking
import java.nio.file.Paths
import kotlin.test.Test
import kotlin.test.assertEquals

class EnterpriseTokenTest {
  @Test
  fun `the helper hands the enterprise token to the callback server`() {
    val helper = Paths.get("../stubs/bin/toolbox-app").toAbsolutePath().normalize().toString()
    // The helper stand-in hands back the token it is given, as the helper does once the account is signed in.
    assertEquals(TbaTokenResult.Success("<enterprise-auth-token>"), runBlocking { getAuthToken(helper) })
  }
}
