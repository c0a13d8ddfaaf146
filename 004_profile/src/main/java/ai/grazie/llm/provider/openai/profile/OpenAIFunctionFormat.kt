/*
 * Renders a list of LLMFunction definitions as TypeScript-style type declarations inside a
 * "functions" namespace. formatFunctionDefinitions parses each function's JSON parameter schema
 * and, when it has non-empty properties, passes it to formatObjectProperties, which writes one
 * line per property and asks formatTypeCompositionOrType for that property's type. The dispatcher
 * picks formatType or formatTypeComposition, and formatType calls back into formatObjectProperties
 * for nested objects with indent raised by two. All output goes into one StringBuilder in call
 * order.
 */
package ai.grazie.llm.provider.openai.profile

import ai.grazie.model.llm.chat.function.LLMFunction
import ai.grazie.utils.mpp.LoggerFactory
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Format function definitions in the typescript namespace style expected by OpenAI models.
 */
internal object OpenAIFunctionFormat {
    fun formatFunctionDefinitions(functions: List<LLMFunction>): String {
        return buildString {
            append("namespace functions {").append('\n')
            append('\n')

            for (function in functions) {
                val description = function.description
                if (!description.isNullOrBlank()) {
                    append("// ${function.description}").append('\n')
                }
                // The schema text is parsed with the schema's own json instance; a result that is
                // not a JSON object becomes null and leads to the zero-argument form below.
                val parameters = function.parameters?.schema?.let { it.json.parseJsonElement(it.content) as? JsonObject }
                val properties = parameters?.get("properties")?.let { it as? JsonObject }
                if (parameters != null && properties != null && properties.isNotEmpty()) {
                    append("type ${function.name} = (_: {").append('\n')
                    // Indent 0 marks the top level, the only level where property descriptions and
                    // defaults are written as comments.
                    formatObjectProperties(this, parameters, 0)
                    append("}) => any;").append('\n')
                } else {
                    append("type ${function.name} = () => any;").append('\n')
                }
                append('\n')
            }

            append("} // namespace functions")
        }
    }

    private val logger = LoggerFactory.create("ai.grazie.llm.provider.openai.profile.OpenAIFunctionFormat")

    private fun formatObjectProperties(result: StringBuilder, parameters: JsonObject, indent: Int) {
        // Missing, non-object or empty properties write nothing, so a nested object renders as an
        // empty pair of braces.
        val properties = parameters["properties"]?.let{ it as? JsonObject } ?: return
        if (properties.isEmpty()) {
            return
        }
        val topLevel = indent == 0
        // Non-string entries in "required" are dropped; any property not listed gets a trailing
        // question mark.
        val required = parameters["required"].asListOrEmpty().mapNotNull { it.asStringOrNull() }
        for (name in properties.keys) {
            // A property whose schema is not an object is skipped without output.
            val props = properties[name]?.let{ it as? JsonObject } ?: continue

            if (topLevel) {
                props["description"]?.asStringOrNull()
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { description -> result.appendLine("// $description") }
            }

            result.append(" ".repeat(indent))
            result.append(name)
            if (name !in required) {
                result.append("?")
            }
            result.append(": ")

            formatTypeCompositionOrType(props, indent, result)

            result.append(",")

            if (topLevel) {
                // The default is written as its JSON text with a space inserted after each
                // quote-colon, so {"a":1} becomes {"a": 1}.
                props["default"]
                    ?.toString()
                    ?.takeIf { it.isNotEmpty() }
                    ?.replace("\":", "\": ")
                    ?.let { default -> result.append(" // default: $default") }
            }

            result.appendLine()
        }
    }

    private fun formatTypeCompositionOrType(props: JsonObject, indent: Int, result: StringBuilder) {
        when {
            // "type" takes priority over the composition keys, so a schema with both "type":
            // "string" and "anyOf" renders as string.
            props.containsKey("type") -> formatType(props, indent, result)
            props.containsKey("anyOf") -> formatTypeComposition(props, result, indent, "anyOf", "|")
            props.containsKey("oneOf") -> formatTypeComposition(props, result, indent, "oneOf", "|")
            props.containsKey("allOf") -> formatTypeComposition(props, result, indent, "allOf", "&")
            else -> formatType(props, indent, result)
        }
    }

    /**
     * Non-object members are ignored; anyOf [{"type":"string"},{"type":"null"}] renders as "string
     * | null".
     */
    private fun formatTypeComposition(props: JsonObject, result: StringBuilder, indent: Int, key: String, operator: String) {
        props[key].asListOrEmpty()
            .filterIsInstance<JsonObject>()
            .forEachIndexed { idx, it ->
                if (idx != 0) result.append(" $operator ")
                formatTypeCompositionOrType(it, indent, result)
            }
    }

    private fun formatType(props: JsonObject, indent: Int, result: StringBuilder) {
        val type = props["type"]?.asStringOrNull()
        when (type) {
            null ->
                if (props.containsKey("enum")) result.append(enumValuesToString(props))
                else result.append("any")
            "null" -> result.append("null")
            "string" ->
                // Handle enums for string types by rendering each value as a union member.
                if (props.containsKey("enum")) result.append(enumValuesToString(props))
                else result.append("string")
            "number", "integer" ->
                if (props.containsKey("enum")) result.append(enumValuesToString(props))
                else result.append("number")
            "boolean" ->result.append("boolean")
            "object" -> {
                result.appendLine("{")
                // Nested properties are indented two spaces more than the closing brace written
                // next, and never get description or default comments.
                formatObjectProperties(result, props, indent + 2)
                result.append(" ".repeat(indent))
                result.append("}")
            }
            "array" -> {
                // Handle arrays by grabbing the type of their items.
                // We don't currently support tuple-style arrays.
                val items = props["items"]?.let { it as? JsonObject }
                if (items != null) {
                    // Items go straight to formatType, not the composition dispatcher, so an items
                    // schema holding only anyOf renders as any[].
                    formatType(items, indent, result)
                    result.append("[]")
                } else {
                    result.append("any[]")
                }
            }
            else -> {
                // Used for any type string not matched above.
                logger.warning { "Unknown type encountered in function parameters: $type. Defaulting to 'any'." }
                result.append("any")
            }
        }
    }


    /**
     * Every value is quoted, so [1, "a"] renders as "1" | "a"; a non-primitive value shows as
     * "null", and an empty or missing enum gives "".
     */
    private fun enumValuesToString(props: JsonObject): String =
        props["enum"].asListOrEmpty()
            .map { it.asPrimitiveContentOrNull() }
            .joinToString("\" | \"", "\"", "\"")


    /**
     * Null and any non-array element both yield an empty list.
     */
    private fun JsonElement?.asListOrEmpty(): List<JsonElement> =
        ((this as? JsonArray) ?: emptyList<JsonElement>()).toList()
    /**
     * Only string primitives pass; numbers, booleans and JSON null return null.
     */
    private fun JsonElement.asStringOrNull(): String? = (this as? JsonPrimitive)?.takeIf { it.isString }?.content
    private fun JsonElement.asPrimitiveContentOrNull(): String? = (this as? JsonPrimitive)?.content
}
