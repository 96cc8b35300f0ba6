/*
 * Reacts to a choice in a QMUI list dialog, closing the dialog first. Choice 0 queries user ids at
 * once. Choice 1 first runs authorization for the others ids, and the query runs afterwards
 * through QueryUserIdAction.
 */
package app.sign

import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import java.util.ArrayList
import java.util.HashMap

internal class ConfirmDialogHandler(
    private val others: ArrayList<Long>, private val owner: QrCodeActionHandler,
    private val cacheMap: HashMap<String, String>,
    private val idList: ArrayList<Long>
) :
    (QMUIDialog, Int) -> Unit {
    override fun invoke(dialog: QMUIDialog, index: Int) {
        dialog.dismiss()
        // Any index other than 0 or 1 only closes the dialog.
        when (index) {
            0 -> {
                // Both branches give queryUserId idList before others. QueryUserIdAction receives
                // them in that order and forwards them unchanged.
                CertListHandler.queryUserId(
                    this.owner,
                    this.cacheMap,
                    this.idList,
                    this.others
                )
            }

            1 -> {
                AuthorizationUtils.authorizeOneToOneIds(
					this.others,
					this.owner.fragment,
					this.cacheMap,
					false,
					QueryUserIdAction(this.owner, this.cacheMap, this.idList, this.others)
                )
            }
        }
    }
}
