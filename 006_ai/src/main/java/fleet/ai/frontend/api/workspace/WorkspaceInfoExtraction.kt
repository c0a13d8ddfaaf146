/*
 * Declares the LLM extraction requests used to learn facts about a workspace, together with
 * helpers that read values out of their text replies. Most requests ask for values separated by |,
 * which is the separator parseProperty splits on. The replies are held in a map keyed by request.
 * getSingle and getMultiple look a reply up in that map, and parseProperty finds the line
 * "key=value" in it and turns the value into a set.
 */
package fleet.ai.frontend.api.workspace

object WorkspaceInfoExtraction {

  val buildTools: LlmExtractionRequest = LlmExtractionRequest("buildTools",
                                                              "Understand project build tools",
                                                              "build tools names used in project separated by |")

  val languages: LlmExtractionRequest = LlmExtractionRequest("languages",
                                                             "Understand project languages",
                                                             "coding languages used in project separated by |")

  val mainLanguages: LlmExtractionRequest = LlmExtractionRequest("mainLanguages",
                                                                 "Understand project main language",
                                                                 "main coding languages used in project separated by |")

  val environment: LlmExtractionRequest = LlmExtractionRequest("environment",
                                                               "Understand Dev Environment setup",
                                                               "dev environment requirements (like jdk, python, maven, docker, rust etc) separated by | in format of ubuntu packages")

  val frameworks: LlmExtractionRequest = LlmExtractionRequest("frameworks",
                                                              "Understand project frameworks",
                                                              "frameworks used in project separated by |")

  val targetOs: LlmExtractionRequest = LlmExtractionRequest("targetOs",
                                                            "Understand project target operation systems",
                                                            "target OS for project (like android, ios, windows, linux, mac, web) separated by |")

  val name: LlmExtractionRequest = LlmExtractionRequest(
    name = "name",
    motivation = "Understand project name",
    shortFormat = "project name",
    minLength = 2,
  )

  /**
   * The request name "meaning" does not appear as a key in the reply format. Its values are read
   * as shortDescription and longDescription, through the property argument of getSingle.
   */
  val description: LlmExtractionRequest = LlmExtractionRequest(
    name = "meaning",
    motivation = "Understand project meaning",
    shortFormat = "",
    fullFormat = """
        shortDescription='project description in one sentence'
        longDescription='project description with highlights'
    """.trimIndent()
  )

  val architecture: LlmExtractionRequest = LlmExtractionRequest("architectureDescription",
                                                                "Understand project architecture",
                                                                "main highlights in project architecture separated by |")
}

/**
 * The emptyValue is returned when the reply is missing, when no line matches the key, or when the
 * matched set is empty. Otherwise only the first item is returned, so for "name='Fleet|Other'" the
 * result is "Fleet".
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

/**
 * The emptyValue is returned only when there is no reply for the request. If a reply exists but
 * has no matching line, parseProperty's empty set is returned instead.
 */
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
  // Only the first line beginning with "key=" counts. Surrounding single quotes are stripped, but
  // the spaces around each item are kept, so "languages='Kotlin| Java'" gives {"Kotlin", " Java"},
  // and "languages=''" gives {""}.
  return lines().firstOrNull { it.startsWith("$key=") }?.substringAfter("$key=")?.trim('\'')?.split('|')?.toSet() ?: emptySet()
}
