package ui

interface Loggable {
    val loggerTag: String
}
