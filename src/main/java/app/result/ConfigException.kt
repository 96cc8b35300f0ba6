/*
 * Open, unchecked exception whose constructors pass message and cause to RuntimeException.
 */
package app.result

open class ConfigException : RuntimeException {
    constructor(detailMessage: String) : super(detailMessage)
    constructor() : super()
    constructor(message: String?, cause: Throwable?) : super(message, cause)
}
