/*
 * Process-wide single AppExecutors, created with the default pools when the object is first
 * accessed.
 */
package app.executor

object ExecutorsHolder {
    val appExecutors: AppExecutors = AppExecutors()
}
