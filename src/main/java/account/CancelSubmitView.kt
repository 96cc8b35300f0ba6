/*
 * Builds the page shown after a cancellation request is sent: a padded vertical column with one
 * 14sp text saying the request was submitted and the result will arrive by SMS within 24 hours.
 */
package account

import org.jetbrains.anko.textColorResource
import android.os.Build
import android.view.View
import app.ui.CoordinatorBasePage
import com.briralia.sclandroidclient.R
import org.jetbrains.anko.design._CoordinatorLayout
import org.jetbrains.anko.AnkoContext

class CancelSubmitView : CoordinatorBasePage<CancelAccountResultFragment>() {
    override fun createContent(ui: AnkoContext<CancelAccountResultFragment>, viewManager: _CoordinatorLayout): View = UiElements.linear(contextFromParent(parent(viewManager))) {
        vertical()
        paddingStart(24)
        paddingEnd(24)
        paddingTop(31)
        paddingBottom(31)
        UiElements.textView(contextFromParent(parent()), init = {
            layoutParams = UiElements.wrap()
            text = "您的账号注销申请已提交，审核结果在24小时内通过短信告知，请注意查收短信"
            textSize = 14f
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                lineHeight = 80
            }
            textColorResource = R.color.colorBlack3c3d3d
        })
    }
}
