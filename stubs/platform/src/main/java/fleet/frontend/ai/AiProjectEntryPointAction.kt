// Stand-in for the host's AI project entry points, as usage statistics name them.
package fleet.frontend.ai

enum class AiProjectEntryPointAction { ChatFunction, ChatCommand, Action }
