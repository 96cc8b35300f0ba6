/*
 * First step of a two-dialog flow: it checks the PIN from the first field and, if one is present,
 * replaces this dialog with one asking for a period in hours. TimeLimitAuthAction receives the
 * fragment, accountId, PIN and onConfirm to handle that second dialog.
 */
package app.sign

import android.widget.EditText
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import app.ui.BaseFragment

/**
 * 第一次输入PIN码，点击下一步显示
 */
internal class ValidityPeriodAction(
    val fragment: BaseFragment,
    val accountId: Long,
    val onConfirm: (String, String) -> Unit
) : Function3<List<EditText>, QMUIDialog, Int, Unit> {

    override fun invoke(editTextList: List<EditText>, qmuiDialog: QMUIDialog, which: Int) {
        // Cancel returns before any field is read.
        if (which == 0) {
            qmuiDialog.dismiss()
            return
        }
        val pin = editTextList[0].text.toString()
        when (which) {
            1 -> {
                // 下一步按钮
                if (pin.isEmpty()) {
                    showFragmentToastWithDefaults(fragment, "证书PIN码不能为空")
                    // Returns without dismissing, so the PIN dialog stays open for another try.
                    return
                }

                qmuiDialog.dismiss()

                val context = fragment.requireContext()
                val builder = buildConfirmDialog(
                    context,
                    "请输入授权云签的期限",
                    "单位:小时,1～24",
                    "取消",
                    "确定",
                    3,
                    onClickListener = TimeLimitAuthAction(
                        fragment, this.accountId, pin, this.onConfirm
                    )
                )
                builder.show()
            }
        }
    }
}
