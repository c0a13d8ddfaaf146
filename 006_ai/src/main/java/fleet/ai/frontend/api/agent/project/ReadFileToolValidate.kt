/*
 * Validates a read-file tool call before it runs. The path argument is parsed for the tool
 * filesystem's OS. `check()` then throws `IllegalStateException` if the path does not start with
 * the project directory's path, if the file is missing, or if the file is already in the analysed
 * set.
 */
package fleet.ai.frontend.api.agent.project

import fleet.ai.frontend.functions.required
import fleet.api.FileAddress
import fleet.api.exists
import fleet.api.ProtocolPath

import kotlinx.serialization.json.JsonObject

class ReadFileToolValidate(private val readFileTool: LocalProjectExtractDependenciesAgent.ReadFileTool,
                            private val values: JsonObject,
                            private val agent: LocalProjectExtractDependenciesAgent) {
  suspend operator fun invoke() {
    val path = ProtocolPath.of(values.required(readFileTool.PathArg), readFileTool.fs.os)
    val fileAddress = FileAddress(agent.projectDir.hostId, path)

    check(path.startsWith(agent.projectDir.path)) { "Error: file is not a child of ${agent.projectDir}" }
    check(readFileTool.fs.exists(path)) { "Error: file does not exist" }
    check(!agent.state.value.data.analysed.contains(fileAddress)) { "Error: you are reading this file second time. Check history before" }
  }
}
