/*
 * Holds one app-wide mutable default timeout that starts at 120.
 */
package app.account

object SecurityConfig {
    var defaultTimeout = 120
}
