package fleet.ai.frontend.api.internal

import fleet.common.ai.AiFeatureToggle

/**
 * The CharSequence result fits the transform parameter of joinToString.
 */
internal typealias EnabledFeatureLabel = (AiFeatureToggle) -> CharSequence

// Labels an enabled feature toggle with the given formatter when joining the list of enabled features.
internal fun enabledFeatureLabel(string: (AiFeatureToggle) -> String): EnabledFeatureLabel = { it ->
  string(it)
}
