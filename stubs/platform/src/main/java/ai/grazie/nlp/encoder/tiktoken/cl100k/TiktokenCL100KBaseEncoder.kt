// Stand-in for the LLM library's tiktoken cl100k_base encoder; hands on to jtokkit.
package ai.grazie.nlp.encoder.tiktoken.cl100k

import ai.grazie.model.nlp.encoder.TokenCounter
import ai.grazie.utils.mpp.RootDataLoader
import com.knuddels.jtokkit.Encodings
import com.knuddels.jtokkit.api.EncodingType

object TiktokenCL100KBaseEncoder {
  private val encoding by lazy { Encodings.newLazyEncodingRegistry().getEncoding(EncodingType.CL100K_BASE) }

  fun load(loader: RootDataLoader): TokenCounter = object : TokenCounter {
    override fun count(text: String): Int = encoding.countTokensOrdinary(text)
  }
}
