package ai.grazie.llm.provider.openai.profile

import ai.grazie.nlp.encoder.tiktoken.o200k.TiktokenO200KBaseEncoder
import ai.grazie.utils.mpp.FromResourceProvider
import ai.grazie.utils.mpp.RootDataLoader

/** Counts GPT-4o and o1 tokens: the o200k_base encoding, functions in the GPT-4o format. */
object OpenAIGPT4OLLMTokenCounter : FromResourceProvider<OpenAILLMTokenCounter> {
  override suspend fun load(loader: RootDataLoader): OpenAILLMTokenCounter =
    OpenAILLMTokenCounter(TiktokenO200KBaseEncoder.load(loader), OpenAIGPT4OFunctionFormat::formatFunctionDefinitions)
}
