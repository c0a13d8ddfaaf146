@file:JvmName("WorkspaceInfoEntityKt")

package fleet.ai.frontend.api.workspace

import com.jetbrains.rhizomedb.entity

import fleet.api.getName
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.workspaceDbStorageKey
import fleet.kernel.Durable
import fleet.kernel.SharedChangeScope
import fleet.kernel.withKey
import fleet.util.UID
import fleet.util.capitalizeLocaleAgnostic

/**
 * Upserts the single record for root. A null argument keeps the stored value, or falls back to a
 * default when there is no record yet.
 */
fun SharedChangeScope.WorkspaceInfoEntity(
  root: SharedWorkspaceRootEntity,
  info: WorkspaceInfo? = null,
  changedFilePaths: Set<String>? = null
): WorkspaceInfoEntity {
  // Values that are not passed in are taken over from the existing entity of this root.
  val prevEntity: WorkspaceInfoEntity? = entity(WorkspaceInfoEntity.RootAttr, root)
  // An empty set counts as an update: it replaces the stored files and refreshes their time, while
  // null keeps both.
  val updatedChangedFiles: Set<String> = changedFilePaths ?: prevEntity?.recentlyChangedFiles ?: emptySet()
  val updatedInfo: WorkspaceInfo = info ?: entity(WorkspaceInfoEntity.RootAttr, root)?.info ?: WorkspaceInfo.Empty
  // Each time is refreshed only when its own field is passed. 0 means that field was never set.
  val updatedInfoTime: Long = if (info != null) System.currentTimeMillis() else prevEntity?.updateTimeInfo ?: 0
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

/**
 * Renders the info as Markdown. A blank name falls back to the root directory name, and only
 * toolchain keys are listed.
 */
fun WorkspaceInfoEntity.description(): String = with(info) {
    val name = name.ifBlank { root.dirAddress.getName() }.capitalizeLocaleAgnostic()
    val mainLangs = mainLanguages.joinToString()
    val toolChain = toolchains.keys.joinToString()
    val envToInstall = environment.joinToString()
    val description = longDescription
    // Items are trimmed and numbered from 1, so [" a", "b "] gives "1. a" and "2. b".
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
