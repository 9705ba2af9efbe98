/*
 * Holds an outcome as a success flag, a numeric code and a message.
 */
package id.sch.maitreyawira_tpi.sims

data class NativeResult(val success: Boolean, val code: Int, val message: String)
