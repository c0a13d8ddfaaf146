package fleet.ai.frontend.api.workspace

/**
 * Prompts for pulling project facts from a model. Most ask for a |-separated list so that one
 * answer can hold several values.
 */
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

  /**
   * Entries are requested in Ubuntu package form rather than as free text.
   */
  val environment: LlmExtractionRequest = LlmExtractionRequest("environment",
                                                               "Understand Dev Environment setup",
                                                               "dev environment requirements (like jdk, python, maven, docker, rust etc) separated by | in format of ubuntu packages")

  val frameworks: LlmExtractionRequest = LlmExtractionRequest("frameworks",
                                                              "Understand project frameworks",
                                                              "frameworks used in project separated by |")

  val targetOs: LlmExtractionRequest = LlmExtractionRequest("targetOs",
                                                            "Understand project target operation systems",
                                                            "target OS for project (like android, ios, windows, linux, mac, web) separated by |")

  /**
   * Unlike the others, this asks for a single value rather than a list, and minLength is 2.
   */
  val name: LlmExtractionRequest = LlmExtractionRequest(
    type = "name",
    description = "Understand project name",
    fields = "project name",
    minLength = 2,
  )

  /**
   * fields is empty. The two expected keys, shortDescription and longDescription, are given
   * through alternativeDefinition instead, and the type is "meaning".
   */
  val description: LlmExtractionRequest = LlmExtractionRequest(
    type = "meaning",
    description = "Understand project meaning",
    fields = "",
    alternativeDefinition = """
        shortDescription='project description in one sentence'
        longDescription='project description with highlights'
    """.trimIndent()
  )

  val architecture: LlmExtractionRequest = LlmExtractionRequest("architectureDescription",
                                                                "Understand project architecture",
                                                                "main highlights in project architecture separated by |")
}
