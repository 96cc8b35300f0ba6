/*
 * Builds the account-cancellation form, a vertical column with 24dp side padding and 31dp top and
 * bottom padding that holds a reason input and a submit button. Both widgets are stored on the
 * owning CancelAccountFragment as inputCancelReason and submitButton. The button's click handler
 * reads the reason back through that field. Only when the reason passes its check does it open a
 * warning alert whose action is a CancelAccountDialogAction for the same fragment.
 */
package account

import android.text.InputType
import android.view.View
import android.widget.LinearLayout
import app.account.setCursorDrawableRes
import app.sign.showFragmentAlert
import app.ui.CoordinatorBasePage
import views.QmuiLoadingButton
import com.briralia.sclandroidclient.R
import org.jetbrains.anko.design._CoordinatorLayout
import org.jetbrains.anko.AnkoContext

class CancelAccountView : CoordinatorBasePage<CancelAccountFragment>() {
    override fun createContent(ui: AnkoContext<CancelAccountFragment>, viewManager: _CoordinatorLayout): View = UiElements.linear(contextFromParent(parent(viewManager))) {
        vertical()
        paddingStart(24)
        paddingEnd(24)
        paddingTop(31)
        paddingBottom(31)
        // A reason passes only with 1 to 60 characters, so an empty entry fails, 60 characters
        // pass and 61 fail.
        UiElements.reasonLayout(contextFromParent(parent()), init = {
            isValid = { it.length in 1..60 }
            editText.hint = "请输入注销原因"
            mAutoCompleteEdit.hint = "请输入注销原因"
            errorText.text = "必填，最长60字"
            editText.setCursorDrawableRes(R.drawable.edit_cursor_color)
            mAutoCompleteEdit.setCursorDrawableRes(R.drawable.edit_cursor_color)
            mode = 1
            setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS or InputType.TYPE_TEXT_FLAG_MULTI_LINE)
        }, layoutParams = {
            width = UiElements.MATCH_PARENT
            height = UiElements.WRAP_CONTENT
            topMargin = 7.dpInt
        }) {
            // The click handler below reads the input through this field, so it must be set before
            // the button can be pressed.
            ui.owner.inputCancelReason = this
        }
        QmuiLoadingButton(contextFromParent(parent())).apply {
            updateLabel("提交")
            updateLoadingBar()
            setOnBtnClickListener {
                val owner = ui.owner
                val reasonLayout = owner.inputCancelReason
                reasonLayout.updateMode(false)
                // When the text fails isValid, nothing further happens here and no alert is shown.
                if (reasonLayout.isValid(reasonLayout.text)) {
                    owner.showFragmentAlert("特别提示", "您的账号一旦被注销成功将不可恢复，您将无法再使用本账号或找回您绑定的任何本账号内容或信息，请您慎重决定是否确认继续注销本账号", btnAction = CancelAccountDialogAction(owner))
                }
            }
            // The button is added to the column before its params are set, and LinearLayout params
            // are used because that column is its parent.
            this@linear.addView(this)
            layoutParams = LinearLayout.LayoutParams(UiElements.MATCH_PARENT, 33.dpInt).apply {
                topMargin = 94.dpInt
            }
            ui.owner.submitButton = this
        }
    }
}
