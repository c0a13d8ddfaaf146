package fleet.ai.frontend.api.workspace

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.RefFlags

import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.kernel.DurableEntityType

import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.builtins.serializer

/**
 * One record per workspace root. The info and the changed files each keep their own update time.
 */
data class WorkspaceInfoEntity(override val eid: EID) : Entity {

  val root: SharedWorkspaceRootEntity by RootAttr

  val info: WorkspaceInfo by WorkspaceInfoAttr

  val updateTimeInfo: Long by UpdateTimeWorkspaceInfoAttr

  val recentlyChangedFiles: Set<String>? by UserChangedFilesAttr

  val updateTimeFiles: Long by UpdateTimeUserChangedFilesAttr

  companion object : DurableEntityType<WorkspaceInfoEntity>(WorkspaceInfoEntity::class, 2, ::WorkspaceInfoEntity) {

    /**
     * UNIQUE allows at most one record per root. CASCADE_DELETE_BY removes the record when its
     * root is deleted.
     */
    val RootAttr: Required<SharedWorkspaceRootEntity> = requiredRef<SharedWorkspaceRootEntity>("root", RefFlags.CASCADE_DELETE_BY, RefFlags.UNIQUE)

    val WorkspaceInfoAttr: Required<WorkspaceInfo> = requiredValue("workspaceInfo", WorkspaceInfo.serializer())

    val UpdateTimeWorkspaceInfoAttr: Required<Long> = requiredValue("updateTimeWorkspaceInfo", Long.serializer())

    /**
     * The stored attribute name is "changedFilesAttr", not the property name, and existing data is
     * keyed by it.
     */
    val UserChangedFilesAttr: Optional<Set<String>> = optionalValue("changedFilesAttr", SetSerializer(String.serializer()))

    val UpdateTimeUserChangedFilesAttr: Required<Long> = requiredValue("updateTimeUserChangedFiles", Long.serializer())
  }
}
