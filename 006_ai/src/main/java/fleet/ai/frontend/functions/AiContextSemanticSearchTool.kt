package fleet.ai.frontend.functions

private const val QUERY_LIMIT = 50
private const val RESULT_LIMIT = 20
