/*
 * Declares a single top-level function that takes no arguments and does nothing.
 */
package fleet.plugins.voiceControl.common

fun voiceControl() {}
