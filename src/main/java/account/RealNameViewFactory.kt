/*
 * Builds the two-row real-name layout and gives its value views to the owning
 * RealNameInfoFragment. The row titles depend on AccountSession.accountType when the layout is
 * built: "1" gives the person labels, and any other value gives the company labels. These match
 * the fields the fragment later reads. Both value views are created, styled with styleHintView and
 * assigned to the fragment inside setHead callbacks, so the fragment can write to them only after
 * createContent has run.
 */
package account

import org.jetbrains.anko.textColorResource
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.account.AccountSession
import app.authdialog.ChildViewFactory
import app.cert.LayoutContextHelper
import app.sign.createSeparator
import app.ui.CoordinatorBasePage
import app.ui2.ItemWithInfoLayout
import com.briralia.sclandroidclient.R
import org.jetbrains.anko.dip
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.design._CoordinatorLayout

class RealNameViewFactory : CoordinatorBasePage<RealNameInfoFragment>() {
    override fun createContent(ui: AnkoContext<RealNameInfoFragment>, viewManager: _CoordinatorLayout): View {
        val layoutContext = AnkoInternals.getContext(viewManager)
        val column = LinearLayout(AnkoInternals.wrapContextIfNeeded(layoutContext, 0)).apply {
            orientation = LinearLayout.VERTICAL

            val nameRow = ItemWithInfoLayout(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0))
            // The title is fixed at build time, so a later change to accountType does not relabel
            // this row unless the layout is rebuilt.
            nameRow.setHead(
                R.drawable.bg_white,
                if (AccountSession.accountType == "1") "姓名" else "企业名称",
                false,
                false
            ) {
                val owner = ui.owner
                owner.realName = TextView(LayoutContextHelper.getLayoutContext(it, 0))
                styleHintView(owner.realName)
                AnkoInternals.addView(it, owner.realName)

                owner.realName.layoutParams =
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply {
                        gravity = Gravity.CENTER_VERTICAL
                        // Only the name value gets a 100 dp start margin, and the ID value below
                        // has none.
                        marginStart = it.context.dip(100)
                    }
            }
            AnkoInternals.addView(this, nameRow)
            nameRow.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )

            // This row is created through ChildViewFactory rather than AnkoInternals.wrapContextIfNeeded,
            // the same way the allow/forbid row is in MultiClientSigninViewFactory.
            val idRow = ItemWithInfoLayout(ChildViewFactory.createChildContext(this, 0, 0, 3, this, 0))
            // "1" shows the ID card title, and any other type shows the social credit code title.
            idRow.setHead(
                R.drawable.bg_white,
                if (AccountSession.accountType == "1") "身份证号码" else "社会信用代码",
                false,
                false
            ) {
                val owner = ui.owner
                owner.realIdNum = TextView(LayoutContextHelper.getLayoutContext(it, 0))
                styleHintView(owner.realIdNum)
                AnkoInternals.addView(it, owner.realIdNum)

                owner.realIdNum.layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = Gravity.CENTER_VERTICAL
                }
            }
            AnkoInternals.addView(this, idRow)
            idRow.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )

            // A separator is added after the two rows.
            createSeparator()
        }
        // The column is attached to the coordinator layout and also returned as the page content.
        AnkoInternals.addView(viewManager, column)
        return column
    }

    companion object {
        /**
         * Gives both value views the same small, grey, right-aligned text. Multi-line is allowed,
         * so long names or codes wrap instead of being cut to one line.
         */
        fun styleHintView(view: TextView) {
            view.textSize = 12f
            view.textColorResource = R.color.color_a5a7a8
            view.gravity = Gravity.RIGHT
            view.isSingleLine = false
        }
    }
}
