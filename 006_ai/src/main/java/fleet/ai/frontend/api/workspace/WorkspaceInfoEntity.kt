/*
 * Keeps one durable record per shared workspace root, holding the extracted workspace info and a
 * set of recently changed file paths, each with its own last-update timestamp, and renders that
 * info as Markdown. The SharedChangeScope factory looks up the existing record by root and upserts
 * a new state, so callers can update the info or the file set independently while the other part
 * is carried over. The description extension reads only the info fields and the root's directory
 * address.
 */
package fleet.ai.frontend.api.workspace

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.RefFlags

import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.kernel.DurableEntityType

import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.builtins.serializer
import com.jetbrains.rhizomedb.entity
import fleet.api.getName
import fleet.common.workspaceDbStorageKey
import fleet.kernel.Durable
import fleet.kernel.SharedChangeScope
import fleet.kernel.withKey
import fleet.util.UID
import fleet.util.capitalizeLocaleAgnostic

data class WorkspaceInfoEntity(override val eid: EID) : Entity {

  /**
   * The UNIQUE flag on this reference is what lets the factory find and upsert the record using
   * the root as its key.
   */
  val root: SharedWorkspaceRootEntity by RootAttr

  val info: WorkspaceInfo by WorkspaceInfoAttr

  /**
   * Set from System.currentTimeMillis only when the factory receives new info, otherwise carried
   * over; it is 0 if info was never passed.
   */
  val updateTimeInfo: Long by UpdateTimeWorkspaceInfoAttr

  /**
   * Nullable because the attribute is optional, but the factory below always writes a set, which
   * may be empty.
   */
  val recentlyChangedFiles: Set<String>? by UserChangedFilesAttr

  val updateTimeFiles: Long by UpdateTimeUserChangedFilesAttr

  companion object : DurableEntityType<WorkspaceInfoEntity>(WorkspaceInfoEntity::class, 2, ::WorkspaceInfoEntity) {

    val RootAttr: Required<SharedWorkspaceRootEntity> = requiredRef<SharedWorkspaceRootEntity>("root", RefFlags.CASCADE_DELETE_BY, RefFlags.UNIQUE)

    val WorkspaceInfoAttr: Required<WorkspaceInfo> = requiredValue("workspaceInfo", WorkspaceInfo.serializer())

    val UpdateTimeWorkspaceInfoAttr: Required<Long> = requiredValue("updateTimeWorkspaceInfo", Long.serializer())

    val UserChangedFilesAttr: Optional<Set<String>> = optionalValue("changedFilesAttr", SetSerializer(String.serializer()))

    val UpdateTimeUserChangedFilesAttr: Required<Long> = requiredValue("updateTimeUserChangedFiles", Long.serializer())
  }
}

fun SharedChangeScope.WorkspaceInfoEntity(
  root: SharedWorkspaceRootEntity,
  info: WorkspaceInfo? = null,
  changedFilePaths: Set<String>? = null
): WorkspaceInfoEntity {
  // Values that are not passed in are taken over from the existing entity of this root.
  val prevEntity: WorkspaceInfoEntity? = entity(WorkspaceInfoEntity.RootAttr, root)
  // A null argument keeps the previous set, or gives an empty set when no record exists yet, while
  // an explicit empty set clears the files and refreshes their timestamp.
  val updatedChangedFiles: Set<String> = changedFilePaths ?: prevEntity?.recentlyChangedFiles ?: emptySet()
  // Info follows the same rule: the passed value wins, then the stored value, then
  // WorkspaceInfo.Empty.
  val updatedInfo: WorkspaceInfo = info ?: entity(WorkspaceInfoEntity.RootAttr, root)?.info ?: WorkspaceInfo.Empty
  val updatedInfoTime: Long = if (info != null) System.currentTimeMillis() else prevEntity?.updateTimeInfo ?: 0
  // The timestamps refresh only for the part that was passed, so for example passing only
  // changedFilePaths leaves updateTimeInfo at its stored value, or at 0 on the first write.
  val updatedFilesTime: Long = if (changedFilePaths != null) System.currentTimeMillis() else prevEntity?.updateTimeFiles ?: 0
  return withKey(UID.random()) {
    upsert(WorkspaceInfoEntity, WorkspaceInfoEntity.RootAttr, root) {
      it[WorkspaceInfoEntity.RootAttr] = root
      it[WorkspaceInfoEntity.WorkspaceInfoAttr] = updatedInfo
      it[WorkspaceInfoEntity.UpdateTimeWorkspaceInfoAttr] = updatedInfoTime
      it[WorkspaceInfoEntity.UserChangedFilesAttr] = updatedChangedFiles
      it[WorkspaceInfoEntity.UpdateTimeUserChangedFilesAttr] = updatedFilesTime
      it[Durable.storageKeyAttr] = workspaceDbStorageKey
    }
  }

}

fun WorkspaceInfoEntity.description(): String = with(info) {
    // A blank extracted name falls back to the name taken from the root's directory address, and
    // then it is capitalized.
    val name = name.ifBlank { root.dirAddress.getName() }.capitalizeLocaleAgnostic()
    val mainLangs = mainLanguages.joinToString()
    val toolChain = toolchains.keys.joinToString()
    val envToInstall = environment.joinToString()
    val description = longDescription
    // Items are trimmed and numbered from 1, so [" Core ", "UI"] becomes "1. Core" and "2. UI",
    // one per line.
    val archAsEnumeration = architectureDescription.mapIndexed { index, s -> "${index + 1}. ${s.trim()}" }
    """
  |## $name
  |
  |**Languages:**
  |$mainLangs
  |
  |**Toolchains:**
  |$toolChain
  |
  |**Development environment:**
  |$envToInstall
  |
  |**Description:**
  |$description
  |
  |**Architecture:**
  |${archAsEnumeration.joinToString("\n")}
  """.trimMargin()
  }
