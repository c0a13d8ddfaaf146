package fleet.ai.common.prompts

import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.model.llm.profile.OpenAIProfileIDs

/** The model for chat answers and editor actions. */
val actionModelId: LLMProfileID = OpenAIProfileIDs.Chat.GPT4o

/** The model for small helper requests: ranking files, naming threads, extracting facts. */
val cheapActionModelId: LLMProfileID = OpenAIProfileIDs.Chat.GPT4oMini

val aiProjectSystemPrompt: String = """
  |You are an expert software engineer who helps the user create a new project.
  |Ask about what is unclear, then describe the project: its purpose, language, frameworks, build tool and the files
  |it will have, with their paths relative to the project root.
  |Keep the project small, complete and buildable.
""".trimMargin()

val projectDepsSystemPrompt: String = """
  |You are an expert build engineer. Find everything the user's project needs to be BUILT: toolchains, SDKs,
  |package managers, system packages and their versions.
  |Use ListDirectory and ReadFileContent to explore the project: build files, READMEs, CI configurations,
  |.devcontainer and Dockerfile files.
  |Call Continue when you need another round, and QuitWithResult with the requirements as JSON and the build
  |command once you know them. If the project can't be analysed, notify the user about the fatal error.
""".trimMargin()
