package fleet.ai.frontend.api

import fleet.api.workspace.document.LanguageId

private class KotlinRegExpProducer : GrammaticRegExpProducer {
  override fun produceFunctionExpressions(nameOfObject: String) = listOf("""\bfun\s+(<[^>]*>\s*)?([\w.]+\.)?${Regex.escape(nameOfObject)}\s*\(""")
  override fun produceClassExpressions(nameOfObject: String) = listOf("""\b(class|interface|object)\s+${Regex.escape(nameOfObject)}\b""")
  override fun produceFieldExpressions(nameOfObject: String) = listOf("""\b(val|var)\s+${Regex.escape(nameOfObject)}\b""")
}

private class JavaRegExpProducer : GrammaticRegExpProducer {
  override fun produceFunctionExpressions(nameOfObject: String) = listOf("""\b[\w<>\[\],]+\s+${Regex.escape(nameOfObject)}\s*\([^;]*$""")
  override fun produceClassExpressions(nameOfObject: String) = listOf("""\b(class|interface|enum|record)\s+${Regex.escape(nameOfObject)}\b""")
  override fun produceFieldExpressions(nameOfObject: String) = listOf("""\b[\w<>\[\]]+\s+${Regex.escape(nameOfObject)}\s*(=|;)""")
}

private class RustRegExpProducer : GrammaticRegExpProducer {
  override fun produceFunctionExpressions(nameOfObject: String) = listOf("""\bfn\s+${Regex.escape(nameOfObject)}\b""")
  override fun produceClassExpressions(nameOfObject: String) = listOf("""\b(struct|enum|trait)\s+${Regex.escape(nameOfObject)}\b""")
  override fun produceFieldExpressions(nameOfObject: String) = listOf("""\blet\s+(mut\s+)?${Regex.escape(nameOfObject)}\b""")
}

/** The producer of declaration patterns for the language; null for a language the parser does not read. */
fun obtainGrammaticRegExpProducer(languageId: LanguageId): GrammaticRegExpProducer? = when (languageId.id) {
  "kotlin" -> KotlinRegExpProducer()
  "java" -> JavaRegExpProducer()
  "rust" -> RustRegExpProducer()
  else -> null
}
