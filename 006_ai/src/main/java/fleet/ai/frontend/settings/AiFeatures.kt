/*
 * Top-level shortcuts, each reporting whether one nested AiFeature toggle is enabled, so callers
 * skip the object path.
 */
package fleet.ai.frontend.settings

fun aiThreadsEnabled() = AiFeature.Chat.threads.isEnabled()

fun aiApplierEnabled() = AiFeature.Chat.applier.isEnabled()

fun aiShellScriptRunnerEnabled() = AiFeature.Terminal.shellScriptRunner.isEnabled()

fun aiActionButtonsInChat() = AiFeature.Chat.actionButtonsInChat.isEnabled()
