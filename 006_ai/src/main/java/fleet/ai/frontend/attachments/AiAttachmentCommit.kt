/*
 * Wraps a git commit from a worktree as an attachment. Its labels come from the commit's short
 * hash, subject and author, and its markdown link encodes the worktree with the commit id.
 * appendContext adds the commit's diff under a header that names that link.
 */
package fleet.ai.frontend.attachments

import fleet.ai.common.PromptContextBuilder
import fleet.ai.common.ext.ellipsise
import fleet.ai.frontend.markdown.InlineLinkInfo
import fleet.ai.frontend.vcs.providers.FleetGitDiffProvider
import fleet.api.FileAddress
import fleet.frontend.icons.IconKeys
import fleet.git.protocol.Oid
import fleet.git.protocol.VcsCommit
import elnovia.model.ThemeKey

class AiAttachmentCommit(
  private val worktree: FileAddress,
  private val commit: VcsCommit,
) : AiAttachment {
  override fun name(): String {
    return inlayText
  }

  /**
   * Newlines become "; " so a multi-line subject reads as one line, and the result is then passed
   * to ellipsise with a limit of 40.
   */
  override val popupText: String = ellipsise(commit.meta.subject.replace("\n", "; "), 40)
  override val popupIconKey: ThemeKey<String> = IconKeys.Vcs.commit

  override val inlayText: String = commit.short.take(7)

  override val tooltipText: String?
    get() = commit.meta.author.name + ": " + commit.meta.subject

  override val key: Oid = commit.oid

  override val markdownLink: String = InlineLinkInfo.encodeToMarkdown(worktree, commit.oid)

  /**
   * Takes the part of the email before "@", so "dev@host" gives "dev". An email with no "@" yields
   * the short hash instead.
   */
  override val grayText: String = commit.meta.author.email.substringBefore("@", inlayText)

  override suspend fun appendContext(contextBuilder: PromptContextBuilder) {
    val header = "Git diff for $markdownLink"

    // Context is added only when commitDiff returns exactly one entry; an empty or multi-entry
    // result adds nothing.
    FleetGitDiffProvider.commitDiff(commit).singleOrNull()?.let { (_, gitDiff) ->
      contextBuilder.context(header, gitDiff)
    }
  }
}
