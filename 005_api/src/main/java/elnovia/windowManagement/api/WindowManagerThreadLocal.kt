/*
 * Per-thread WindowManager slot; each thread reads only what it set, or null.
 */
package elnovia.windowManagement.api

val WindowManagerThreadLocal = ThreadLocal<WindowManager>()
