package ai.grazie.llm.provider.openai.profile

import ai.grazie.llm.provider.openai.profile.definitions.OpenAIDefinitions
import ai.grazie.model.cloud.exceptions.HTTPStatusException
import ai.grazie.model.llm.parameters.LLMConfigurationOptions
import ai.grazie.model.llm.parameters.LLMParameters
import ai.grazie.model.llm.parameters.LLMResponseFormat
import ai.grazie.model.llm.parameters.putParameter
import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.model.llm.profile.OpenAIProfileIDs
import ai.grazie.utils.attributes.Attributes
import ai.grazie.utils.mpp.money.Dollar
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

class ProfileCatalogueTest {
  @Test
  fun `profiles are found by id, deprecated aliases resolve to their replacement's model`() {
    assertEquals(18, OpenAILLMProfile.all.size)
    assertSame(OpenAILLMProfile.Chat.GPT4, OpenAILLMProfile[OpenAIProfileIDs.Chat.GPT4])
    val alias = OpenAILLMProfile[LLMProfileID("gpt-4o")] as OpenAILLMProfile.DeprecatedOpenAILLMProfile
    assertSame(OpenAILLMProfile.Chat.GPT4o, alias.replaceModel)
    assertEquals("gpt-4o-2024-08-06", alias.sharedModel)
    assertTrue(alias.deprecated)
    assertSame(OpenAILLMProfile.Chat.GPT4o.metadata!!.tokenCounterProvider, alias.metadata!!.tokenCounterProvider)
    assertNull(OpenAILLMProfile[LLMProfileID("no-such-model")])
  }

  @Test
  fun `prices per token, and each profile carries its price`() {
    val gpt4 = OpenAIPricing.money(OpenAIProfileIDs.Chat.GPT4)!!
    assertEquals(Dollar("0.03"), Dollar(gpt4.input.amount.multiply(1000.toBigDecimal()).stripTrailingZeros()))
    assertEquals(Dollar.ZERO, OpenAIPricing.money(OpenAIProfileIDs.Embedding.small)!!.output)
    assertNull(OpenAIPricing.money(OpenAIProfileIDs.Chat.chatGPT_0125))
    assertEquals<Any?>(OpenAIPricing.money(OpenAIProfileIDs.Chat.GPT4o), OpenAILLMProfile.Chat.GPT4o.metadata!!.pricing)
    assertEquals(128000, OpenAILLMProfile.Chat.GPT4oMini.metadata!!.tokenLimit)
  }

  private fun validate(definitions: ai.grazie.model.llm.definitions.FeatureDefinitions, parameters: Attributes) =
    definitions.chatDefinition.parameterDefinition.validateParameters("chat", parameters, OpenAILLMProfile.Chat.GPT4)

  @Test
  fun `temperature and top-p bounds are inclusive`() {
    validate(OpenAIDefinitions, Attributes.empty.putParameter(LLMParameters.temperature, 2.0).putParameter(LLMParameters.topP, 0.0))
    assertFailsWith<HTTPStatusException.BadRequest> { validate(OpenAIDefinitions, Attributes.empty.putParameter(LLMParameters.temperature, 2.1)) }
    assertFailsWith<HTTPStatusException.BadRequest> { validate(OpenAIDefinitions, Attributes.empty.putParameter(LLMParameters.topP, -0.1)) }
  }

  @Test
  fun `each model accepts only its parameters and response formats`() {
    assertFailsWith<HTTPStatusException.BadRequest> { validate(OpenAIDefinitions.O1, Attributes.empty.putParameter(LLMParameters.temperature, 1.0)) }
    validate(OpenAIDefinitions.O1, Attributes.empty.putParameter(LLMParameters.seed, 7))
    assertFailsWith<HTTPStatusException.BadRequest> { validate(OpenAIDefinitions, Attributes.empty.putParameter(LLMParameters.responseFormat, LLMResponseFormat.JsonObject)) }
    val schema = LLMResponseFormat.JsonSchema(JsonObject(mapOf("type" to JsonPrimitive("object"))))
    validate(OpenAIDefinitions.GPT4o, Attributes.empty.putParameter(LLMParameters.responseFormat, schema))
    assertFailsWith<HTTPStatusException.BadRequest> { validate(OpenAIDefinitions.GPT4Turbo, Attributes.empty.putParameter(LLMParameters.responseFormat, schema)) }
    assertEquals(setOf(LLMParameters.dimension), OpenAIDefinitions.Text3Embedding.embeddingDefinition.parameterDefinition.supportedParameters)
    val reproduce = OpenAIDefinitions.GPT4o.chatDefinition.profileDefinition.getValue(LLMConfigurationOptions.reproduce)
    assertFailsWith<HTTPStatusException.BadRequest> {
      reproduce.parameterDefinition.validateParameters("chat", Attributes.empty.putParameter(LLMParameters.temperature, 1.0), OpenAILLMProfile.Chat.GPT4o)
    }
  }
}
