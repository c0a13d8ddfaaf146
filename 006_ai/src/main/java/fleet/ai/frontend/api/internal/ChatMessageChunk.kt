package fleet.ai.frontend.api.internal

/**
 * A null receiver becomes a new empty CodeSnippetLinePatches, so callers never get null.
 */
fun CodeSnippetLinePatches?.orEmpty(): CodeSnippetLinePatches = this ?: CodeSnippetLinePatches()
