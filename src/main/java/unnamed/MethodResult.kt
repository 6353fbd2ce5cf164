package unnamed

interface MethodResult {
    fun success(result: Any?)

    fun error(code: String, message: String?, details: Any?)
}
