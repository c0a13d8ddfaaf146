/*
 * Maps AI service error kinds to thrown exceptions, HTTP status codes and user-facing messages.
 * The two settings keys hold a local-only error place and error kind. throwException turns an
 * ErrorKind into a thrown exception, and code runs it to read the status back out.
 * toUserVisibleMessage picks the message shown for a caught HTTPStatusException.
 */
package fleet.ai.frontend

import ai.grazie.model.cloud.exceptions.*
import fleet.common.settings.SettingsKey
import fleet.common.settings.SettingsLocation
import fleet.util.enumSetOf
import com.jetbrains.rhizomedb.ChangeScope
import fleet.frontend.notifications.createOrReshowErrorNotification

@Suppress("SpellCheckingInspection")
private const val JBPolicyString = "[JetBrains AI Acceptable Use Policy](https://www.jetbrains.com/legal/docs/terms/jetbrains-ai/acceptable-use/)"

/**
 * Both keys are stored only in the LOCAL settings location. Their defaults are ErrorPlace.NONE and
 * ErrorKind.internalServerError.
 */
val TestErrorPlace = SettingsKey("grazie.test.error.place",
                                 ErrorPlace.NONE,
                                 ErrorPlace.serializer(),
                                 true,
                                 locations = enumSetOf(SettingsLocation.LOCAL))

val TestErrorKind = SettingsKey("grazie.test.error.kind",
                                ErrorKind.internalServerError,
                                ErrorKind.serializer(),
                                true,
                                locations = enumSetOf(SettingsLocation.LOCAL))

/**
 * Every branch must evaluate to Nothing, so none of these calls returns normally. Because the when
 * is an expression, it must cover every ErrorKind, so a new kind needs a new branch here.
 */
fun ErrorKind.throwException(): Nothing = when (this) {
  ErrorKind.internalServerError -> internalServerError()
  ErrorKind.badRequest -> badRequest()
  ErrorKind.forbidden -> forbidden()
  ErrorKind.notFound -> notFound()
  ErrorKind.requestTimeout -> requestTimeout()
  ErrorKind.closedRequest -> closedRequest()
  ErrorKind.lengthRequired -> lengthRequired()
  ErrorKind.preconditionFailed -> preconditionFailed()
  ErrorKind.contentTooLarge -> contentTooLarge()
  ErrorKind.unprocessableContent -> unprocessableContent()
  ErrorKind.unauthorized -> unauthorized()
  ErrorKind.tooManyRequests -> tooManyRequests()
  ErrorKind.unavailableForLegalReasons -> unavailableForLegalReasons()
}

/**
 * runCatching captures what throwException throws. If that exception is not an
 * HTTPStatusException, the safe cast yields null and error() throws IllegalStateException instead.
 */
val ErrorKind.code: Int
  get() = (runCatching { throwException() }.exceptionOrNull() as? HTTPStatusException)?.status
          ?: error("no exception was thrown???")

/**
 * Four subtypes get fixed messages. Any other becomes InternalError, with a null description
 * replaced by an empty string: status 500 with description "x" gives "x (500). Please report an
 * issue".
 */
fun HTTPStatusException.toUserVisibleMessage() : HTTPExceptionMessages {
  return when (this) {
    is HTTPStatusException.AccessProhibited -> HTTPExceptionMessages.AccessProhibited
    is HTTPStatusException.TooManyRequests -> HTTPExceptionMessages.TooManyRequests
    is HTTPStatusException.UnavailableForLegalReasons -> HTTPExceptionMessages.UnavailableForLegalReasons
    is HTTPStatusException.UnprocessableContent -> HTTPExceptionMessages.UnprocessableContent
    else -> HTTPExceptionMessages.InternalError(status, description ?: "")
  }
}

/** Tells the user that the AI service could not be reached. */
fun ChangeScope.showConnectionErrorBanner() {
  createOrReshowErrorNotification("Check your internet connection and try again.", "ai/network/connection", "No Connection to AI Service")
}
