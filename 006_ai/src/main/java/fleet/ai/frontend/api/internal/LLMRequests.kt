package fleet.ai.frontend.api.internal

/**
 * Stateless singleton; as a data object, its toString prints its name.
 */
internal data object LLMRequests
