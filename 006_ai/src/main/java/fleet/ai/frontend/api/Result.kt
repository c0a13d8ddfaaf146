package fleet.ai.frontend.api

/** A value, or the error that kept it from being had. */
sealed class Result<out T, out E> {
  data class Ok<out T>(val value: T) : Result<T, Nothing>()
  data class Error<out E>(val error: E) : Result<Nothing, E>()
}

fun <T, E> Result<T, E>.valueOrNull(): T? = (this as? Result.Ok)?.value

/** The value; an error is thrown, as itself when it is a throwable. */
fun <T, E> Result<T, E>.unwrap(): T = when (this) {
  is Result.Ok -> value
  is Result.Error -> throw error as? Throwable ?: IllegalStateException(error.toString())
}
