package fleet.ai.frontend.editor

import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/** Whether the error, or one of its causes, is a failure to reach the server. */
fun isNetworkConnectionError(error: Throwable): Boolean =
  generateSequence(error) { it.cause }.take(16).any {
    it is ConnectException || it is UnknownHostException || it is NoRouteToHostException || it is SocketTimeoutException ||
    it is IOException && it.message?.contains("Connection reset") == true
  }
