package app.result

open class HttpException : RuntimeException {
    constructor(detailMessage: String?, cause: Throwable?) : super(detailMessage, cause)
    // every variant uses the no-argument super constructor
    constructor(variant: Int) : super()
}
