package fleet.ai.frontend.api.internal

import fleet.common.ai.AiFeatureToggle

/**
 * The CharSequence result fits the transform parameter of joinToString.
 */
internal typealias DisabledFeatureLabel = (AiFeatureToggle) -> CharSequence

// Labels a disabled feature toggle with the given formatter when joining the list of disabled features.
internal fun disabledFeatureLabel(string: (AiFeatureToggle) -> String): DisabledFeatureLabel = { it ->
  string(it)
}
