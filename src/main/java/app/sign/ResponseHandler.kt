/*
 * Turns a response body into a toast on the host's fragment. A JSON body with code "0" shows msg
 * with the success icon; any other code shows code and msg with the error icon. A parse error, or
 * a body missing either word, shows the whole pair.
 */
package app.sign

import org.json.JSONObject

class ResponseHandler(host: QrCodeActionHandler) : Function1<Pair<*, String>, Unit> {
    val host: QrCodeActionHandler = host
    override operator fun invoke(result: Pair<*, String>) {
        // This is only a substring test, so a body that merely contains both words still reaches
        // the parse, and any failure lands in the catch.
        if (result.second.contains("msg") && result.second.contains("code")) {
            try {
                val code: String = JSONObject(result.second).getString("code")

                if (code == "0") {
                    val msg: String = JSONObject(result.second).getString("msg")

                    host.fragment.showFragmentToast(
                        msg, 2
                    )
                } else {
                    val msg: String = JSONObject(result.second).getString("msg")

                    // Code and msg are joined with no separator: code "5" and msg "fail" show
                    // "5fail".
                    host.fragment.showFragmentToast(
                        code + msg, 3
                    )
                }
            } catch (ex: java.lang.Exception) {
                host.fragment.showFragmentToast(
                    "错误:$result ${ex.message}", 3
                )
            }
        } else {
            // Uses the default type 4 info icon. Pair(200, "ok") shows "(200, ok)".
            host.fragment.showFragmentToast(
                result.toString()
            )
        }
    }
}
