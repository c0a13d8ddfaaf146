/*
 * Tests the project agents. The deploy agent writes an AiProject to disk and builds a container
 * for it. A project chat answers with file templates, which Create Workspace turns into a new
 * workspace root. The requirements agent starts from the Find Build Requirements button after a
 * deploy. The tests read results from the chat's messages: the agent messages, their meta, which
 * must be null, and the chunks they carry, such as the project's folder or the files written.
 */
package fleet.ai.frontend

import fleet.ai.frontend.AiTestHost.await
import elnovia.model.ActionContext
import elnovia.model.perform
import fleet.ai.frontend.AiTestHost.answers
import fleet.ai.frontend.AiTestHost.click
import fleet.ai.frontend.AiTestHost.command
import fleet.ai.frontend.AiTestHost.send
import fleet.ai.frontend.api.AiChatCommand
import fleet.ai.frontend.actions.aiProjectCreateAction
import fleet.ai.frontend.actions.aiProjectDeploy
import fleet.common.ai.AiFeatureCommon
import fleet.common.settings.Settings
import fleet.ai.frontend.api.internal.ChatChunkedEntity
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.navigation.frontend.api.AiChatType
import fleet.ai.frontend.actions.isDockerAvailable
import fleet.ai.frontend.api.internal.AiAgentData
import fleet.ai.frontend.api.internal.ChatAgentMessageEntity
import fleet.ai.frontend.api.internal.ChatMessageChunk
import fleet.ai.frontend.api.internal.messages
import fleet.api.localPath
import fleet.common.ai.AiProject
import fleet.common.ai.addFile
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ProjectAgentsTest {
  @Test
  fun `the deploy agent writes the project and builds its container`() {
    AiTestHost.licensed()
    // The deploy needs a container runtime on the machine, so the test fails here if none is
    // found.
    assertTrue(isDockerAvailable())
    val tab = AiTestHost.openChat()
    // The model stand-in makes the calls that the request's last user message names; the project's README is in it.
    val project = AiProject().addFile("README.md", "call DeployProject {}\n").addFile("hello.sh", "echo hello\n")
    // runBlocking waits for the suspending deploy to return before the messages are read.
    runBlocking { aiProjectDeploy(AiTestHost.pluginScope, tab.chat, AiAgentData.AiProjectData(project)) }
    val message = tab.chat.messages().filterIsInstance<ChatAgentMessageEntity>().last()
    // A null meta means the agent's message carries no error.
    assertNull(message.meta)
    // Exactly one chunk gives the project's folder on disk, which holds the written files and a
    // Dockerfile.
    val inDocker = message.chunkedContent!!.filterIsInstance<ChatMessageChunk.ProjectInDockerChunk>().single()
    val dir = inDocker.projectDir.localPath()
    assertEquals("echo hello\n", Files.readString(dir.resolve("hello.sh")))
    // The generated Dockerfile must start with a FROM line.
    assertTrue(Files.readString(dir.resolve("Dockerfile")).startsWith("FROM "))
  }

  @Test
  fun `a project chat generates the project's files, Create Workspace writes them into a new workspace root, and Regenerate generates them again`() {
    AiTestHost.licensed()
    val tab = AiTestHost.openChat(AiChatType.AiProject)
    // The first line is the project's description; the two call lines create hello.sh and write
    // echo hi into it, so the template should map that one path to that content.
    tab.send("A greeting script\ncall Create_file {\"path\":\"hello.sh\"}\ncall Write_file {\"path\":\"hello.sh\",\"content\":\"echo hi\"}")
    // The template chunk may sit in any chunked message, so the chunks of all messages are
    // searched and the last template is taken.
    val template = tab.chat.messages().flatMap { (it as? ChatChunkedEntity)?.chunkedContent.orEmpty() }
      .filterIsInstance<ChatMessageChunk.ProjectTemplateChunk>().last()
    assertEquals(mapOf("hello.sh" to "echo hi"), template.value.content)

    // Roots that exist before the action are recorded, so the new root can be found as the
    // difference.
    val roots = SharedWorkspaceRootEntity.all().toSet()
    assertTrue(ActionContext(emptyMap()).perform(aiProjectCreateAction(AiTestHost.pluginScope, template.value)))
    // Polls until exactly one new root exists.
    val root = await { (SharedWorkspaceRootEntity.all() - roots).singleOrNull() }
    assertEquals("echo hi", Files.readString(root.dirAddress.localPath().resolve("hello.sh")))
    val generated = tab.answers().single()
    // Regenerate must replace the only answer with a new entity whose template has the same file
    // contents.
    tab.command(AiChatCommand.Regenerate)
    assertNotEquals(generated, tab.answers().single())
    assertEquals(template.value.content, tab.answers().single().chunkedContent!!.filterIsInstance<ChatMessageChunk.ProjectTemplateChunk>().single().value.content)
  }

  @Test
  fun `Find Build Requirements after the deploy has the requirements agent write the project's requirements and build and run scripts into its folder`() {
    AiTestHost.licensed()
    // Turns project templates on for this test; the setting goes back to off at the end.
    Settings.set(AiFeatureCommon.Project.template.settingsKey, true)
    val tab = AiTestHost.openChat()
    val project = AiProject().addFile("README.md", "call DeployProject {}\n").addFile("Makefile", "all:\n\techo built\n")
    runBlocking { aiProjectDeploy(AiTestHost.pluginScope, tab.chat, AiAgentData.AiProjectData(project)) }
    tab.click("Find Build Requirements")
    // Polls until the last agent message carries dependencies data and reports finished; the
    // comparison with true also rules out null.
    val message = await { tab.chat.messages().filterIsInstance<ChatAgentMessageEntity>().last().takeIf { it.data is AiAgentData.DependenciesData && it.finished == true } }
    val dir = (message.data as AiAgentData.DependenciesData).projectDir.localPath()
    assertNull(message.meta)
    val written = message.chunkedContent!!.filterIsInstance<ChatMessageChunk.ProjectTemplateChunk>().single().value.content.keys
    // The keys are full paths: each expected name is prefixed with the project folder, so for a
    // folder /p the first is /p/.fleet/REQUIREMENTS.md.
    assertEquals(setOf(".fleet/REQUIREMENTS.md", ".fleet/requirements.json", "generated-build.sh", "generated-run.sh").map { "$dir/$it" }.toSet(), written)
    // The model stand-in answers with the agent's request, and that answer is the requirements text.
    assertTrue(Files.readString(dir.resolve(".fleet/REQUIREMENTS.md")).startsWith("Help me find all project BUILD requirements"))
    // The build and run scripts named in the template must also be on disk.
    assertTrue(Files.exists(dir.resolve("generated-build.sh")) && Files.exists(dir.resolve("generated-run.sh")))
    Settings.set(AiFeatureCommon.Project.template.settingsKey, false)
  }
}
