package unnamed

fun interface ResultCallback {
    fun onResult(success: Boolean, code: Int, message: String)
}
