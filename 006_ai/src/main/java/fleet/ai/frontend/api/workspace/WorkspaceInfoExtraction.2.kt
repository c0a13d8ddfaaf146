package fleet.ai.frontend.api.workspace

/**
 * Looks up the value under `property` when given, else under the extraction's own name, and
 * returns the first parsed element or `emptyValue`.
 */
fun Map<LlmExtractionRequest, String>.getSingle(extraction: LlmExtractionRequest, property: String? = null, emptyValue: String = ""): String {
  val workspaceCustomizationsString = this[extraction]
  if (workspaceCustomizationsString != null) {
    val set = workspaceCustomizationsString.parseProperty(property ?: extraction.name)
    if (set != null) {
      return set.firstOrNull() ?: emptyValue
    }
  }
  return emptyValue
}

fun Map<LlmExtractionRequest, String>.getMultiple(extraction: LlmExtractionRequest, emptyValue: Set<String> = emptySet()): Set<String> {
  val workspaceCustomizationsString = this[extraction]
  if (workspaceCustomizationsString != null) {
    val set = workspaceCustomizationsString.parseProperty(extraction.name)
    if (set != null) {
      return set
    }
  }
  return emptyValue
}

fun String.parseProperty(key: String): Set<String> {
  // The first line starting with "key=" wins. Its value is stripped of single quotes and split on
  // '|', so "tags='a|b'" gives {"a", "b"}. No matching line gives an empty set.
  return lines().firstOrNull { it.startsWith("$key=") }?.substringAfter("$key=")?.trim('\'')?.split('|')?.toSet() ?: emptySet()
}
