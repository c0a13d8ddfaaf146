// Stand-in for the LLM library's token counter.
package ai.grazie.model.nlp.encoder

interface TokenCounter {
  fun count(text: String): Int
}
