/*
 * Carries an extraction request's name, motivation, formats and numeric limits.
 */
package fleet.ai.frontend.api.workspace

/**
 * fullFormat defaults to name='shortFormat', so name a with shortFormat b gives a='b'.
 */
data class LlmExtractionRequest(
  val name: String,
  val motivation: String,
  val shortFormat: String,
  val fullFormat: String = "$name='$shortFormat'",
  val readmeLimitForAnalyses: Int = 15,
  val minLength: Int = 1,
)
