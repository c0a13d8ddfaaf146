/*
 * Declares a private top-level function with an empty body, so calling it has no effect.
 */
package fleet.plugins.webpack.protocol

private fun webpack() {}
