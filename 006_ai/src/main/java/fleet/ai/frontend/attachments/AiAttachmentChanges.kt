/*
 * Provides three attachments that the chat input can offer, each adding one kind of context to the
 * prompt. Local changes add the git diff of uncommitted work. Last changes add the full text of
 * files the user changed in recent commits of every workspace root. Output adds a terminal run's
 * text once its deferred value completes. The two git attachments are singletons whose key is the
 * object itself, and their links point at the first repository only.
 */
package fleet.ai.frontend.attachments

import fleet.ai.common.PromptContextBuilder
import fleet.ai.frontend.api.FileContentType
import fleet.ai.frontend.api.getTextOfFile
import fleet.ai.frontend.markdown.InlineLinkInfo
import fleet.ai.frontend.vcs.providers.FleetGitDiffProvider
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.frontend.icons.IconKeys
import fleet.git.frontend.RepositoryEntity
import fleet.git.frontend.worktree
import elnovia.model.ThemeKey
import kotlinx.coroutines.Deferred

/** The changes not yet committed, in every repository. */
data object AiAttachmentLocalChanges : AiAttachment {
  override val popupText: String = "Local Changes"
  override val popupIconKey: ThemeKey<String> = IconKeys.Vcs.diff
  override val inlayText: String = popupText
  override val tooltipText: String = "Uncommitted changes of the workspace"
  override val markdownLink: String?
    get() = RepositoryEntity.all().firstOrNull()?.let { InlineLinkInfo.encodeLocalChanges(it.worktree, inlayText) }
  override val grayText: String? = null
  override val key: Any get() = this

  override fun name(): String = inlayText

  override suspend fun appendContext(contextBuilder: PromptContextBuilder) {
    contextBuilder.context("Git diff of the local changes", FleetGitDiffProvider.uncommitedChanges())
  }
}

/** The files the user changed in the last commits, with their texts. */
data object AiAttachmentLastChanges : AiAttachment {
  /**
   * Used both in the tooltip and as the number of commits whose files are read.
   */
  private const val COMMITS = 5

  override val popupText: String = "Last Changes"
  override val popupIconKey: ThemeKey<String> = IconKeys.Vcs.commit
  override val inlayText: String = popupText
  override val tooltipText: String = "Files changed in the last $COMMITS commits"
  override val markdownLink: String?
    get() = RepositoryEntity.all().firstOrNull()?.let { InlineLinkInfo.encodeWorkingScope(it.worktree, inlayText) }
  override val grayText: String? = null
  override val key: Any get() = this

  override fun name(): String = inlayText

  override suspend fun appendContext(contextBuilder: PromptContextBuilder) {
    // Each file found in any root is added with its full text, read when this runs.
    SharedWorkspaceRootEntity.all().flatMap { FleetGitDiffProvider.getUserLastChangedFiles(it, COMMITS) }.forEach { file ->
      contextBuilder.file(file, FileContentType.Full, getTextOfFile(file))
    }
  }
}

/** The output of a terminal run, once it is there. */
class AiAttachmentOutput(private val output: Deferred<String>) : AiAttachment {
  override val popupText: String = "Terminal Output"
  override val popupIconKey: ThemeKey<String>? = null
  override val inlayText: String = popupText
  override val tooltipText: String? = null
  override val markdownLink: String? = null
  override val grayText: String? = null
  /**
   * Keyed by identity, so two outputs are separate attachments even if their texts are the same.
   */
  override val key: Any get() = this

  override fun name(): String = inlayText

  override suspend fun appendContext(contextBuilder: PromptContextBuilder) {
    // Suspends until the terminal output is there; a deferred that failed or was cancelled makes
    // this throw.
    contextBuilder.context("Terminal output", output.await())
  }
}
