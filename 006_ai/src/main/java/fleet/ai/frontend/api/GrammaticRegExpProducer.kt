package fleet.ai.frontend.api

/**
 * Implement more accurate expressions for the respective grammar
 */
public interface GrammaticRegExpProducer {
    /**
     * Each method may give several pattern strings for one name.
     */
    public fun produceFunctionExpressions(nameOfObject: String): List<String>

    public fun produceClassExpressions(nameOfObject: String): List<String>

    public fun produceFieldExpressions(nameOfObject: String): List<String>
}
