/*
 * Suspends until findReadmesAndExtractAsync finishes for the root, then pairs its text with the
 * extraction request it answers.
 */
package fleet.ai.frontend.api.workspace

import fleet.common.fs.SharedWorkspaceRootEntity
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.findReadmesAndExtract(
  root: SharedWorkspaceRootEntity,
  extraction: LlmExtractionRequest
): Pair<LlmExtractionRequest, String> =
  extraction to findReadmesAndExtractAsync(root, extraction).await()
