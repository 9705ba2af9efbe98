/*
 * A single-method callback for the same three values; as a fun interface it can be given as a
 * Kotlin lambda.
 */
package id.sch.maitreyawira_tpi.sims

fun interface ResultCallback {
    fun onResult(success: Boolean, code: Int, message: String)
}
