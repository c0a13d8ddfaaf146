// Stand-in for the host's run configurations: the command configurations of the workspace's run.json files.
package fleet.common.run.impl

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.api.FileAddress
import fleet.api.localPath
import fleet.common.run.api.RunConfigEntity
import fleet.kernel.changeBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.nio.file.Files

/** The run configurations one run.json document defines. */
data class DocumentBasedRunConfigGroupEntity(override val eid: EID) : Entity {
  companion object : EntityType<DocumentBasedRunConfigGroupEntity>(DocumentBasedRunConfigGroupEntity::class, ::DocumentBasedRunConfigGroupEntity) {
    val fileAttr = requiredTransient<FileAddress>("file")
  }

  val file: FileAddress by fileAttr

  /** Each "command" configuration of the file: {"name", "program", "args", "workingDir"}; the file is read each time. */
  fun configs(): List<RunConfigEntity> {
    val text = runCatching { Files.readString(file.localPath()) }.getOrNull() ?: return emptyList()
    val configurations = runCatching { Json.parseToJsonElement(text).jsonObject["configurations"]!!.jsonArray }.getOrNull() ?: return emptyList()
    return configurations.mapNotNull { element ->
      val config = element.jsonObject
      val name = config["name"]?.jsonPrimitive?.content ?: return@mapNotNull null
      val command = listOfNotNull(config["program"]?.jsonPrimitive?.content) + config["args"]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty()
      RunConfigEntity.all().firstOrNull { it.name == name && it.group == this } ?: changeBlocking {
        new(RunConfigEntity) {
          it[RunConfigEntity.nameAttr] = name
          it[RunConfigEntity.commandAttr] = command
          it[RunConfigEntity.groupAttr] = this@DocumentBasedRunConfigGroupEntity
          it[RunConfigEntity.workingDirAttr] = file.path.dropLast(2).let { parts -> FileAddress(file.hostId, file.path.copy(components = parts)) }
        }
      }
    }
  }
}
