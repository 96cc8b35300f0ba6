/*
 * On a 200 reply, hands the QR content to QrCodeActionHandler to act on. Any other status only
 * shows a failure toast.
 */
package app.cert

import app.sign.QrCodeActionHandler
import app.sign.showFragmentToast

class QrCodeResultCallback(private val page: FgHome) : ((Pair<Int, String>) -> Unit) {
    override fun invoke(result: Pair<Int, String>) {
        val (code, data) = result
        if (code == 200) {
            QrCodeActionHandler(page, data).handleActionCode()
        } else {
            page.showFragmentToast("获取二维码内容失败")
        }
    }
}
