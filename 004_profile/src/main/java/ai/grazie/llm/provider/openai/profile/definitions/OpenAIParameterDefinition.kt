/*
 * Base parameter validation for OpenAI families. validateParameters runs the inherited check
 * first, then range-checks temperature and top-p with requireOrBadRequest, and finally calls
 * validateResponseFormat, which subclasses may override.
 */
package ai.grazie.llm.provider.openai.profile.definitions

import ai.grazie.model.cloud.exceptions.requireOrBadRequest
import ai.grazie.model.llm.definitions.ParameterDefinition
import ai.grazie.model.llm.profile.LLMProfile
import ai.grazie.model.llm.utils.responseFormat
import ai.grazie.model.llm.utils.temperature
import ai.grazie.model.llm.utils.topP
import ai.grazie.utils.attributes.Attributes

abstract class OpenAIParameterDefinition(
    override val supportedParameters: Set<Attributes.Key>
) : ParameterDefinition {
    /**
     * The base version only reads the responseFormat attribute and performs no check of its own.
     */
    open fun validateResponseFormat(parameters: Attributes) {
        parameters.responseFormat
    }

    override fun validateParameters(name: String, parameters: Attributes, profile: LLMProfile) {
        super.validateParameters(name, parameters, profile)
        // A missing value skips the check. A temperature of 2.5 fails with a bad-request error,
        // while 2.0 passes because the range is inclusive.
        parameters.temperature?.let { requireOrBadRequest(it in 0.0..2.0) { "Acceptable values of temperature: [0.0: 2.0]" } }
        parameters.topP?.let { requireOrBadRequest(it in 0.0..1.0) { "Acceptable values of top-p: [0.0: 1.0]" } }
        validateResponseFormat(parameters)
    }
}
