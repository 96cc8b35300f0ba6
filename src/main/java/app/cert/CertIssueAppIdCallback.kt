/*
 * Passes the chosen appid to checkRealNameThen, wrapped in a CertIssueCallback.
 */
package app.cert

class CertIssueAppIdCallback(private val fragment: CertFragment) : (String) -> Unit {
    override fun invoke(appid: String) {
        fragment.checkRealNameThen(CertIssueCallback(fragment, appid))
    }
}
