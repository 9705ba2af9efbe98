package unnamed

data class NativeResult(val success: Boolean, val code: Int, val message: String)
