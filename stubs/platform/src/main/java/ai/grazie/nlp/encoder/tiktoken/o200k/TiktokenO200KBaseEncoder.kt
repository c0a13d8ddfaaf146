// Stand-in for the LLM library's tiktoken o200k_base encoder; hands on to jtokkit.
package ai.grazie.nlp.encoder.tiktoken.o200k

import ai.grazie.model.nlp.encoder.TokenCounter
import ai.grazie.utils.mpp.RootDataLoader
import com.knuddels.jtokkit.Encodings
import com.knuddels.jtokkit.api.EncodingType

object TiktokenO200KBaseEncoder {
  private val encoding by lazy { Encodings.newLazyEncodingRegistry().getEncoding(EncodingType.O200K_BASE) }

  fun load(loader: RootDataLoader): TokenCounter = object : TokenCounter {
    override fun count(text: String): Int = encoding.countTokensOrdinary(text)
  }
}
