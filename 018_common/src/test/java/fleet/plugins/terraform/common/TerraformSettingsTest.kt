/*
 * Checks how terraform-ls settings become the map sent for a file, how the TerraformLsSettings
 * accessor limits its keys, and that a notification request entity keeps its type. Settings are
 * global, so every terraform-ls key is reset after each test.
 */
package fleet.plugins.terraform.common

import fleet.api.FileAddress
import fleet.api.HostId
import fleet.api.ProtocolPath
import fleet.common.settings.Settings
import fleet.kernel.changeBlocking
import fleet.schema.protocol.RelativeFilePath
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class TerraformSettingsTest {
  private val file = FileAddress(HostId.LOCAL, ProtocolPath.of("/ws/main.tf"))

  @AfterTest
  fun reset() = terraformLsSettings.values.forEach(Settings::reset)

  @Test
  fun `only non-default settings are sent, nested by key segments`() {
    // With every key at its default, the map is empty.
    assertEquals(emptyMap(), queryTerraformLsSettings(file))
    Settings.set(terraformLsSettings.getValue("terraform-ls.terraform.timeout"), "30s")
    Settings.set(terraformLsSettings.getValue("terraform-ls.indexing.ignorePaths"), listOf(RelativeFilePath("build")))
    Settings.set(terraformLsSettings.getValue("terraform-ls.ignoreSingleFileWarning"), true)
    // Set explicitly but equal to the default: left out.
    Settings.set(terraformLsSettings.getValue("terraform-ls.experimentalFeatures.validateOnSave"), false)
    // Keys lose the terraform-ls prefix and nest by their dots: terraform-ls.terraform.timeout
    // becomes terraform, then timeout, while ignoreSingleFileWarning stays at the top.
    assertEquals(
      mapOf(
        "terraform" to mapOf("timeout" to "30s"),
        "indexing" to mapOf("ignorePaths" to listOf(RelativeFilePath("build"))),
        "ignoreSingleFileWarning" to true,
      ),
      queryTerraformLsSettings(file),
    )
  }

  @Test
  fun `settings paths outside the terraform keys are refused`() {
    val settings = TerraformLsSettings()
    settings["terraform-ls.terraform.path"] = "/usr/bin/terraform"
    assertEquals("/usr/bin/terraform", settings["terraform-ls.terraform.path"])
    // A key outside the terraform-ls ones is refused with IllegalArgumentException.
    assertFailsWith<IllegalArgumentException> { settings["terraform-ls.unknown"] = 1 }
  }

  @Test
  fun `the not-available notification request keeps its type`() {
    val request = changeBlocking {
      TerraformNotificationRequest.new { it[TerraformNotificationRequest.TypeAttr] = TerraformNotificationRequestType.TerraformLsNotAvailable }
    }
    assertEquals(TerraformNotificationRequestType.TerraformLsNotAvailable, request.type)
    // The provider lists this one type only.
    assertEquals(listOf(TerraformNotificationRequest), NotificationRequestsEntityTypeProvider.getEntityTypes())
  }
}
