/*
 * Defines two module-internal limits, one for queries and one for results.
 */
package fleet.ai.frontend.functions

internal const val QUERY_LIMIT = 50
internal const val RESULT_LIMIT = 20
