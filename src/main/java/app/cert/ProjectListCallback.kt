/*
 * Turns the bound-projects reply into a bottom sheet for choosing a project. A 200 body is parsed
 * as a JSON array, and each entry that has both application_name and application_id becomes a
 * sheet item. Picking an item dismisses the sheet and passes its id to onProjectSelected. An empty
 * array shows an alert instead, and parse failures show a toast with the exception message.
 */
package app.cert

import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheetListItemModel
import org.json.JSONArray
import app.sign.showFragmentAlert
import app.sign.showFragmentToast

class ProjectListCallback(
    private val page: CertFragment,
    private val onProjectSelected: (String) -> Unit  // 按所属项目回调
) : ((Pair<Int, String>) -> Unit) {

    override fun invoke(result: Pair<Int, String>) {
        val (statusCode, body) = result

        // Any status other than 200 shows a toast and stops here. Only 813 also runs
        // CertRefreshAction from the toast callback.
        if (statusCode != 200) {
            when (statusCode) {
                813 -> {
                    page.showFragmentToast("登录已经过期，请重新登录") {
                        CertRefreshAction(page).invoke()
                    }
                }
                else -> {
                    page.showFragmentToast("错误:$body")
                }
            }
            return
        }

        try {
            val appArray = JSONArray(body)
            if (appArray.length() == 0) {
                page.showFragmentAlert(
                    "提示", "没有查询到该帐号绑定的项目信息，请联系系统管理员处理。", "", "知道了",
                    btnAction = DismissDialogAction.instance
                )
                return
            }

            val dialogBuilder = QMUIBottomSheet.BottomListSheetBuilder(page.requireContext()).apply {
                for (i in 0 until appArray.length()) {
                    val applicationObject = appArray.getJSONObject(i)
                    // Entries that lack either key are skipped without notice, so the sheet can
                    // open with no items if none qualify.
                    if (applicationObject.has("application_name")
                        && applicationObject.has("application_id")
                    ) {
                        val name = applicationObject.getString("application_name")
                        val id = applicationObject.getString("application_id")
                        addItem(QMUIBottomSheetListItemModel(name, id))
                    }
                }
                setTitle("选择证书所属项目")
                // The last argument is the item's tag, which here is the application_id. A null
                // tag shows an error toast instead of calling onProjectSelected.
                setOnSheetItemClickListener { sheet, _, _, id -> sheet.dismiss(); if (id == null) page.showFragmentToast("错误,选择的项目id为null") else onProjectSelected(id) }
            }
            dialogBuilder.build().show()
        } catch (e: Exception) {
            page.showFragmentToast("错误" + e.message)
        }
    }
}
