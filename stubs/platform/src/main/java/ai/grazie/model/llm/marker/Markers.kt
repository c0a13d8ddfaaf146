// Stand-in for the LLM library's profile markers.
package ai.grazie.model.llm.marker

/** A profile for development use only. */
interface DevMarker

/** A profile that may change or go away. */
interface ExperimentalMarker
