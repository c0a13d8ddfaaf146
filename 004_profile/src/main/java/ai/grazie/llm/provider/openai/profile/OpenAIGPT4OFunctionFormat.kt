/*
 * Renders a list of LLM function definitions as a TypeScript-like `namespace functions` text
 * block, turning each function's JSON Schema parameters into a typed argument object.
 * formatFunctionDefinitions walks the functions and passes each parameter schema to
 * formatObjectProperties. That recurses through formatTypeCompositionOrType, formatType and the
 * composition helpers, all appending to one shared StringBuilder. Nesting depth travels as an
 * indent count of spaces, and only depth 0 gets a description comment line above each property.
 * Schema keywords that do not become part of a type are printed as trailing comments by
 * formatTypeComment.
 */
package ai.grazie.llm.provider.openai.profile

import ai.grazie.model.llm.chat.function.LLMFunction
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

public object OpenAIGPT4OFunctionFormat {

    /**
     * Format function definitions in a way that emulates TypeScript.
     */
    public fun formatFunctionDefinitions(functions: List<LLMFunction>): String {
        val result = StringBuilder()
        result.appendLine("namespace functions {")
        result.appendLine()

        functions.forEach { function ->
            if (!function.description.isNullOrBlank()) {
                result.appendLine("// ${function.description}")
            }

            // The schema is parsed with its own Json instance; anything that does not parse to a
            // JSON object becomes null and yields the no-argument signature.
            val parameters = function.parameters?.schema?.let { it.json.parseJsonElement(it.content) }
                as? JsonObject

            val properties = parameters?.get("properties") as? JsonObject

            // A schema with no "properties" key, or an empty one, is rendered as `() => any`.
            if (properties != null && properties.isNotEmpty()) {
                result.appendLine("type ${function.name} = (_: {")
                // requireNotNull cannot fail here, because non-null properties imply non-null
                // parameters.
                formatObjectProperties(result, requireNotNull(parameters), 0)
                result.appendLine("}) => any;")
            } else {
                result.appendLine("type ${function.name} = () => any;")
            }

            result.appendLine()
        }

        result.append("} // namespace functions")

        return result.toString()
    }

    private val logger: MPPLogger = LoggerFactory.create("ai.grazie.llm.provider.openai.profile.OpenAIFunctionFormat")

    private fun formatObjectProperties(
        result: StringBuilder,
        parameters: JsonObject,
        indent: Int
    ) {
        val properties = parameters["properties"] as? JsonObject ?: return

        if (properties.isEmpty()) {
            return
        }

        val isTopLevel = indent == 0

        // Only string entries of "required" count, so a missing or non-array "required" makes
        // every property optional.
        val requiredParams = parameters["required"]
            .asListOrEmpty()
            .mapNotNull { it.primitiveContentOrNull() }

        // Properties are emitted in the JsonObject's key order, and entries whose schema is not an
        // object are skipped.
        properties.keys.forEach { key ->
            val props = properties[key] as? JsonObject ?: return@forEach

            // "description" is not among the keys formatTypeComment excludes, so when the property
            // has a "type", its description also appears again in the trailing comment.
            if (isTopLevel) {
                val description = props["description"]?.primitiveContentOrNull()
                if (!description.isNullOrEmpty()) {
                    result.appendLine("// $description")
                }
            }

            result.append(" ".repeat(indent))
            result.append(key)

            // For example, with required ["city"], key "unit" of type string prints `unit?:
            // string,`.
            if (key !in requiredParams) {
                result.append("?")
            }

            result.append(": ")
            formatTypeCompositionOrType(props, indent, result)
            result.append(",")
            formatTypeComment(props, result)
            result.appendLine()
        }
    }

    private fun formatTypeCompositionOrType(
        props: JsonObject,
        indent: Int,
        result: StringBuilder
    ) {
        // The order of checks matters: an explicit "type" wins over anyOf/oneOf/allOf/not, and a
        // schema with none of these falls back to formatType, which prints an enum union or `any`.
        when {
            props.containsKey("type") -> formatType(props, indent, result)
            props.containsKey("anyOf") -> formatTypeCompositionWithoutParentheses(props, result, indent, "anyOf", "|")
            props.containsKey("oneOf") -> formatTypeCompositionWithoutParentheses(props, result, indent, "oneOf", "|")
            props.containsKey("allOf") -> formatTypeComposition(props, result, indent, "allOf", "&")
            props.containsKey("not") ->
                formatTypeCompositionExclude(props, result, indent, "not", "&")

            else -> formatType(props, indent, result)
        }
    }

    private fun JsonElement.stringify(): String {
        return when (this) {
            is JsonPrimitive -> if (isString) "\"${content}\"" else {
                if (intOrNull != null) {
                    return "${content}.0"
                }
                content
            }

            is JsonArray -> this.toString()
            is JsonObject -> this.toString()
                .replace("\":", "\": ")
        }
    }

    private fun formatTypeComment(
        props: JsonObject,
        result: StringBuilder
    ) {
        // Composition-only schemas such as anyOf get no trailing comment, because they lack
        // "type".
        if (!props.containsKey("type")) {
            return
        }

        val stringFormatKeys =
            listOf("enum", "items", "type", "properties", "deprecated", "readOnly", "writeOnly", "uniqueItems")

        // For example, {"type":"integer","minimum":1,"maximum":5} appends ` // minimum: 1.0,
        // maximum: 5.0`.
        val propsFiltered = props.filterKeys { key -> !(stringFormatKeys.contains(key)) }
        propsFiltered.toList().forEachIndexed { idx, (key, value) ->
            if (idx == 0) {
                result.append(" // ")
            }
            // A pattern is written as a regex literal between slashes instead of a quoted string.
            if (key == "pattern" && value is JsonPrimitive) {
                result.append("${key}: /${value.content}/")
            } else {
                result.append("${key}: ${value.stringify()}")
            }
            if (idx < propsFiltered.size - 1) {
                result.append(", ")
            }
        }
    }

    private fun formatTypeComposition(
        props: JsonObject,
        result: StringBuilder,
        indent: Int,
        key: String,
        operator: String
    ) {
        // Each allOf member is parenthesised and the members are joined by the operator, giving
        // `(A) & (B)`; non-object members are dropped.
        props[key].asListOrEmpty().filterIsInstance<JsonObject>().forEachIndexed { idx, value ->
            if (idx != 0) {
                result.append(" $operator ")
            }
            result.append("(")
            formatTypeCompositionOrType(value, indent, result)
            result.append(")")
        }
    }

    private fun formatTypeCompositionExclude(
        props: JsonObject,
        result: StringBuilder,
        indent: Int,
        key: String,
        @Suppress("UNUSED_PARAMETER") operator: String
    ) {
        // "not" accepts a single schema object and renders it as `Exclude<any, T>`, so the
        // operator argument is never used.
        val type = props[key] as? JsonObject ?: return
        result.append("Exclude<any, ")
        formatTypeCompositionOrType(type, indent, result)
        result.append(">")
    }

    private fun formatTypeCompositionWithoutParentheses(
        props: JsonObject,
        result: StringBuilder,
        indent: Int,
        key: String,
        operator: String
    ) {
        // anyOf/oneOf members are joined with " | " without parentheses, for example `string |
        // null`.
        props[key].asListOrEmpty().filterIsInstance<JsonObject>().forEachIndexed { idx, value ->
            if (idx != 0) {
                result.append(" $operator ")
            }
            formatTypeCompositionOrType(value, indent, result)
        }
    }

    private fun formatType(
        props: JsonObject,
        indent: Int,
        result: StringBuilder
    ) {
        // Only a string-valued "type" is read, so an array such as ["string","null"] drops to the
        // enum/any branch below.
        val type = props["type"]?.primitiveContentOrNull()

        if (type != null) {
            when (type) {
                "number", "integer" -> {
                    // An enum replaces the type name: enum [1, 2] becomes `1.0 | 2.0`.
                    if (props.containsKey("enum")) {
                        result.append(props.stringifyEnumValuesOrEmpty())
                    } else {
                        result.append(type)
                    }
                }

                "string" -> {
                    if (props.containsKey("enum")) {
                        result.append(props.stringifyEnumValuesOrEmpty())
                    } else {
                        result.append("string")
                    }
                }

                "null" -> {
                    result.append("null")
                }

                "boolean" -> {
                    result.append("boolean")
                }

                "object" -> {
                    // Nested members go on their own lines, two spaces deeper than this object.
                    result.appendLine("{")
                    // The closing brace is indented to this object's own level, so it aligns with
                    // the member line that opened it.
                    formatObjectProperties(result, props, indent + 2)
                    result.append(" ".repeat(indent))
                    result.append("}")
                }

                "array" -> {
                    // Items are passed straight to formatType, so {"items":{"type":"string"}}
                    // gives `string[]`, while items built only from anyOf render as `any[]`.
                    val items = props["items"] as? JsonObject

                    if (items != null) {
                        formatType(items, indent, result)
                        result.append("[]")
                    } else {
                        result.append("any[]")
                    }
                }

                else -> logger.warning { "FormatType type=$type is not supported" }
            }
        } else {
            // Without a usable "type", an enum still yields a literal union and anything else
            // becomes `any`.
            if (props.containsKey("enum")) {
                result.append(props.stringifyEnumValuesOrEmpty())
            } else {
                result.append("any")
            }
        }
    }

    private fun JsonObject.stringifyEnumValuesOrEmpty(): String =
        this["enum"]
            .asListOrEmpty()
            .joinToString(separator = " | ") { primitive ->
                primitive.stringify()
            }

    private fun JsonElement?.asListOrEmpty(): List<JsonElement> {
        // Null or any non-array element becomes an empty list, which lets callers iterate without
        // null checks.
        return (this as? JsonArray).orEmpty().toList()
    }

    private fun JsonElement.primitiveContentOrNull(): String? {
        // Numbers and booleans return null here, so they are ignored as "required" names and as
        // "type" values.
        return (this as? JsonPrimitive)?.takeIf { it.isString }?.content
    }
}
