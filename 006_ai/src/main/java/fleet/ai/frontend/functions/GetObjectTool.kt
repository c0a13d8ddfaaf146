/*
 * Resolves a symbol name from the chat model to its source code. Each language in the workspace
 * adds regex patterns, and the patterns feed a search flow. For each match, the tool opens the
 * document, finds the syntax node of the requested kind at the match's line, and formats its text.
 * If the typed search yields nothing, the search is rerun with ANY. Results are gathered until a
 * 6000-token budget is passed or the timeout ends, then joined and trimmed.
 */
package fleet.ai.frontend.functions

import ai.grazie.llm.tools.LLMToolArgument
import ai.grazie.model.task.library.v2.chat.TasksChatFunctionResponseMessage

import andel.editor.substring
import andel.text.TextRange

import fleet.ai.common.PromptContextBuilder
import fleet.ai.common.countAiTokens
import fleet.ai.common.takeAiTokens
import fleet.ai.frontend.api.SyntaxTreeNode
import fleet.ai.frontend.api.getSyntaxTreeContext
import fleet.ai.frontend.api.internal.ChatMessageChunk
import fleet.ai.frontend.api.obtainGrammaticRegExpProducer
import fleet.api.workspace.document.LanguageId
import fleet.common.document.DocumentCodeProfileEntity
import fleet.common.document.languageId
import fleet.common.document.openTextDocument
import fleet.common.util.getFileAddress
import fleet.common.waitForWorkspaceDocumentService
import fleet.frontend.lang.initSyntax
import fleet.kernel.change

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onEmpty
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.toCollection
import kotlinx.serialization.json.JsonObject

object GetObjectTool : AiFunctionTool(), AiToolWithUsagePrompt, AiToolChunkProducer {
    private const val SYMBOLS = "class/object/field/function"
    /**
     * Milliseconds, as taken by withTimeoutOrNull; matches already added to fileContexts before
     * the timeout are kept.
     */
    private const val TIMEOUT = 10_000L

    override val name = "get-symbol-by-name"
    override val description = "Returns code of certain $SYMBOLS by type and name of symbol."

    private val EntityNameArg = LLMToolArgument.string("name", "Name of $SYMBOLS of interest")
    private val HaveCodeArg = LLMToolArgument.boolean("haveCode", "true if you have code of the symbol")
    private val EntityTypeArg = LLMToolArgument.enum("type", """
        Type of $SYMBOLS that is inquiring about.
        FIELD: Represents a field or variable. 
        FUNCTION: Represents a function or method.
        CLASS: Represents a class, structure, or interface and so on. 
        ANY: Used as a wildcard or when the specific type is not known or relevant.
    """.trimIndent(), EntityType.serializer(), EntityType.entries)
    
    override fun usagePrompt(builder: PromptContextBuilder) = builder.apply {
        rule("NEVER call tool '${GetObjectTool.name}' for $SYMBOLS when you have their code")
    }

    override fun schema(): JsonObject = schema(HaveCodeArg, EntityNameArg, EntityTypeArg)

    /**
     * Shows a progress chunk naming the searched symbol, or nothing when the name argument is
     * absent.
     */
    override fun create(values: JsonObject): ChatMessageChunk? {
        val name = optional(EntityNameArg, values) ?: return null

        return ChatMessageChunk.Function.PersistentProgress("Searching symbol…\n$name")
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    override suspend fun doEvalSafe(values: JsonObject): TasksChatFunctionResponseMessage? {
        val entityName = required(EntityNameArg, values)
        val entityType = required(EntityTypeArg, values)
        
        val languages = DocumentCodeProfileEntity.all()
            .mapNotNull { it.languageId }
            .toSet()
        
        // Falls back to ANY when the typed search finds nothing
        var searchObjectType = entityType
        // Written inside mapNotNull and read by the downstream takeWhile, so the running total
        // includes the item that takeWhile is testing.
        var totalTokens = 0
        val fileContexts = mutableListOf<String>()
        val documentService = waitForWorkspaceDocumentService()
        withTimeoutOrNull(TIMEOUT) {
            regexSearchFlow(regExpression(languages, entityName, entityType))
                .onEmpty {
                    searchObjectType = EntityType.ANY
                    val regEx = regExpression(languages, entityName, EntityType.ANY)
                    emitAll(regexSearchFlow(regEx))
                }
                .mapNotNull { match ->
                    val fileAddress = match.match.fileDescriptor.getFileAddress() ?: return@mapNotNull null
                    documentService.openTextDocument(fileAddress) { document ->
                        if (document.languageId == null) {
                            change {
                                initSyntax(document)
                            }
                        }

                        // Matches in files with no syntax tree are skipped rather than reported.
                        val syntaxTree = getSyntaxTreeContext(document, fileAddress.name) ?: return@openTextDocument null
                        // Looks for the node at the match's line start that passes the kind
                        // filter; a null result drops the match.
                        findNode(syntaxTree, match.match.lineStartOffset, matchNode@{ node ->
                            matchNode(searchObjectType, node)
                        })?.let { objectNode ->
                            val objectContent = document.text.substring(TextRange(objectNode.startOffset, objectNode.endOffset))
                            val socketContent = buildString {
                                append("File: ${fileAddress.name}").append('\n')
                                append('\n')
                                append("Object content:").append('\n')
                                append(objectContent.trimIndent()).append('\n')
                                // The file outline is added only for objects under 1000 tokens,
                                // which keeps the space for large bodies.
                                if (countAiTokens(objectContent) < 1000) {
                                    append('\n')
                                    append("File structure:").append('\n')
                                    append(getFormattedContext(syntaxTree, false)).append('\n')
                                }
                            }.takeAiTokens(6000)
                            // Counted after the trim, so each entry adds at most 6000. With
                            // entries of 4000 and 2500 tokens the total reaches 6500, takeWhile
                            // fails on the second entry, and only the first is kept.
                            totalTokens += countAiTokens(socketContent)
                            socketContent
                        }
                    }
                }
                .takeWhile { totalTokens <= 6000 }
                .toCollection(fileContexts)
        }
        // Reached when nothing matched, every match was filtered out, or the timeout fired before
        // any result.
        if (fileContexts.isEmpty()) {
            return FunctionResponse(this, "Object is not found.")
        }

        // Trimmed again because the prefix and separators can push the joined text past the
        // budget.
        return FunctionResponse(
            function = this,
            payload = fileContexts.joinToString(prefix = "Matched objects:\n\n", separator = "\n")
                .takeAiTokens(6000),
        )
    }

    /**
     * Languages without a regex producer are skipped. Each expression is wrapped in a group and
     * the groups are ORed, so expressions a and b become "(a)|(b)".
     */
    private fun regExpression(languages: Set<LanguageId>, entityName: String, entityType: EntityType): String =
            languages.mapNotNull { languageId -> obtainGrammaticRegExpProducer(languageId) }
                .flatMap { regExpProducer -> getExpressions(entityType, entityName, regExpProducer) }
                .joinToString("|") { regexp -> "($regexp)" }

    /**
     * Checks whether a node is of the requested kind; ANY accepts any node, which the fallback
     * search relies on.
     */
    private fun matchNode(searchObjectType: EntityType, node: SyntaxTreeNode) = when (searchObjectType) {
        EntityType.FUNCTION -> node is SyntaxTreeNode.Function
        EntityType.FIELD -> node is SyntaxTreeNode.Field
        EntityType.CLASS -> node is SyntaxTreeNode.Class
        EntityType.ANY -> true
    }
}
