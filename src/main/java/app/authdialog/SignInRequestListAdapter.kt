/*
 * Binds a list of pending sign-in requests to rows built in code with Anko. Each row shows the
 * client type, an icon, the request's random value as a verification code, and allow and reject
 * buttons. getView builds a row once and keeps its child views in a ViewHolder stored in the row's
 * tag. On every call it rebinds texts, styles and click listeners from requests[index]. A button
 * click sends the answer through a fresh QrCodeActionHandler, marks the row as answered, greys
 * both buttons and asks the fragment to refresh.
 */
package app.authdialog

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.RelativeLayout
import android.widget.TextView
import app.sign.QrCodeActionHandler
import app.ui.BaseFragment
import app.signin.SignInRequestFragment
import com.briralia.sclandroidclient.R
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

/**
 * Holds the caller's list by reference, so getCount, getItem and the click handlers all see later
 * changes to it; fragment supplies the context for building rows and is handed to each
 * QrCodeActionHandler.
 */
class SignInRequestListAdapter(
    private val fragment: SignInRequestFragment,
    private val requests: ArrayList<QrCodeActionHandler>
) : BaseAdapter() {

    override fun getCount(): Int = requests.size

    override fun getItem(position: Int): Any = requests[position]

    /**
     * Returns 0 for every position, so item ids cannot tell rows apart.
     */
    override fun getItemId(position: Int): Long = 0

    override fun getView(
        index: Int,
        convertView: View?,
        container: ViewGroup?
    ): View {
        val holder: ViewHolder
        // A row is built only when the ListView has no view to recycle; the holder captures the
        // views that the binding below rewrites.
        val view  = if (convertView == null) {
            holder = ViewHolder()

            // Rows are built with the fragment's context, so getView needs the fragment to be
            // attached; requireContext throws IllegalStateException otherwise.
            val rowLayout = AnkoContext.create(fragment.requireContext()).verticalLayout {
                backgroundColorResource = R.color.colorWhite
                leftPadding = dip(20)
                rightPadding = dip(20)

                // Header: client type on the left, request state on the right
                verticalLayout {
                    relativeLayout {
                        holder.typeText = textView {
                            textSize = 14.0f
                            textColorResource = R.color.color_333333
                        }.lparams(wrapContent, wrapContent) {
                            addRule(RelativeLayout.CENTER_VERTICAL)
                            addRule(RelativeLayout.ALIGN_PARENT_START)
                        }
                    }.lparams(matchParent, wrapContent)

                    relativeLayout {
                        holder.requestText = textView {
                            textSize = 14.0f
                            textColorResource = R.color.colorPrimary
                            text = "请求登录"
                        }.lparams(wrapContent, wrapContent) {
                            addRule(RelativeLayout.CENTER_VERTICAL)
                            addRule(RelativeLayout.ALIGN_PARENT_END)
                        }
                    }.lparams(matchParent, wrapContent) {
                        topMargin = dip(3)
                    }
                }.lparams(matchParent, dip(40))

                // Icon and verification code
                relativeLayout {
                    topPadding = dip(10)
                    bottomPadding = dip(10)

                    // The icon, a fixed label and the code value sit in one horizontal line, 10dp
                    // in from the start edge.
                    linearLayout {
                        holder.iconView = imageView {
                        }.lparams(dip(22), dip(22)) {
                            gravity = Gravity.CENTER_VERTICAL
                        }

                        textView {
                            textSize = 20.0f
                            textColorResource = R.color.color_333333
                            paint.isFakeBoldText = true
                            text = "登录校验码:"
                        }.lparams(wrapContent, wrapContent) {
                            gravity = Gravity.CENTER_VERTICAL
                            leftMargin = dip(5)
                        }

                        holder.detailText = textView {
                            textSize = 20.0f
                            textColorResource = R.color.color_333333
                        }.lparams(wrapContent, wrapContent) {
                            gravity = Gravity.CENTER_VERTICAL
                            leftMargin = dip(5)
                        }
                    }.lparams(wrapContent, wrapContent) {
                        leftMargin = dip(10)

                        addRule(RelativeLayout.CENTER_VERTICAL)
                        addRule(RelativeLayout.ALIGN_PARENT_START)
                    }
                }.lparams(matchParent, wrapContent)

                // Allow / reject buttons
                relativeLayout {
                    topPadding = dip(10)
                    bottomPadding = dip(10)

                    // Allow sits at the right edge and reject at the left edge of the same row.
                    holder.allowButton = textView {
                        configureActionButton(R.color.color_333333)
                        text = "允许登录"
                    }.lparams(wrapContent, wrapContent) {
                        addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                        addRule(RelativeLayout.CENTER_VERTICAL)
                    }

                    holder.rejectButton = textView {
                        configureActionButton(R.color.color_ff6462)
                        text = "拒绝"
                    }.lparams(wrapContent, wrapContent) {
                        addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                        addRule(RelativeLayout.CENTER_VERTICAL)
                    }
                }.lparams(matchParent, wrapContent)
            }
            // Storing the holder in the tag lets a recycled row skip view lookups; the else branch
            // below depends on it.
            rowLayout.tag = holder
            rowLayout
        } else {
            // Assumes convertView was built by this adapter, so its tag is a ViewHolder; any other
            // tag fails the cast.
            holder = convertView.tag as ViewHolder
            convertView
        }

        // The PC icon is the default, so the pc branch and the fallback branch both keep it.
        var iconRes = R.drawable.ic_pc_f7bf5d
        // Branches are tested in order with case-sensitive contains, and the first match wins: a
        // deviceName of "webpc" takes the pc branch, while "Web1" matches none and gets the
        // generic label.
        when {
            requests[index].deviceName.contains("pc") -> {
                holder.typeText.text = "电脑客户端${requests[index].deviceName}"
            }
            requests[index].deviceName.contains("web") -> {
                iconRes = R.drawable.ic_web_1eb4ef
                holder.typeText.text = "网页${requests[index].deviceName}"
            }
            requests[index].deviceName.contains("appSdk") -> {
                iconRes = R.drawable.ic_pad_a5dc86
                holder.typeText.text = "公共客户端${requests[index].deviceName}"
            }
            else -> {
                holder.typeText.text = "客户端${requests[index].deviceName}"
            }
        }
        // Icon, texts, state, button styles and listeners are set on every call because a recycled
        // row still holds the previous item's values.
        holder.iconView.setImageResource(iconRes)
        // The shown code is the request's random value, the same value sent back on a click.
        holder.detailText.text = requests[index].random
        holder.requestText.text = "请求登录"
        holder.requestText.textColorResource = R.color.colorPrimary
        holder.allowButton.configureActionButton(R.color.color_333333)
        holder.rejectButton.configureActionButton(R.color.color_ff6462)
        // The listener reads requests[index] when clicked, not when bound, so the list must still
        // hold this request at that index; allow sends canSignIn "101", reject sends "102", both
        // with actionCode "5".
        holder.allowButton.onClick {
            // A new handler is made per click and filled with the request's guid, random and
            // userAccountId before cancelLogin is called.
            val handler = QrCodeActionHandler(fragment)
            handler.actionCode = "5"
            handler.canSignIn = "101"
            handler.guid = requests[index].guid
            handler.random = requests[index].random
            handler.userAccountId = requests[index].userAccountId
            handler.cancelLogin()
            // The row changes in place at once; these changes last only until getView rebinds this
            // view, which resets the label to the pending text.
            holder.requestText.text = "已同意"
            holder.requestText.textColorResource = R.color.success_stroke_color
            disableActionButtons(holder)
            fragment.refresh()
        }
        // Same steps as allow, differing only in canSignIn and the red rejected label.
        holder.rejectButton.onClick {
            val handler = QrCodeActionHandler(fragment)
            handler.actionCode = "5"
            handler.canSignIn = "102"
            handler.guid = requests[index].guid
            handler.random = requests[index].random
            handler.userAccountId = requests[index].userAccountId
            handler.cancelLogin()
            holder.requestText.text = "已拒绝"
            holder.requestText.textColorResource = R.color.color_ff6462
            disableActionButtons(holder)
            fragment.refresh()
        }

        // Both branches make view the row to return, so this yields the same object either way.
        return convertView ?: view
    }

    /**
     * Changes only clickability and colors. The next getView for this row restores both: setting a
     * click listener makes a view clickable again, and the buttons get their styles again.
     */
    private fun disableActionButtons(holder: ViewHolder) {
        holder.allowButton.apply {
            isClickable = false
            textColorResource = R.color.color_ededed
            setBackgroundResource(R.drawable.bg_circle_btn_gray_side)
        }
        holder.rejectButton.apply {
            isClickable = false
            textColorResource = R.color.color_ededed
            setBackgroundResource(R.drawable.bg_circle_btn_gray_side)
        }
    }

    // Styles a round action button; the red outline is used only for the red text color
    private fun TextView.configureActionButton(colorRes: Int) {
        topPadding = dip(5)
        bottomPadding = dip(5)
        leftPadding = dip(13)
        rightPadding = dip(13)
        textSize = 20.0f
        textColorResource = colorRes
        paint.isFakeBoldText = true
        // Any color other than the two handled gets the gray outline; for example, passing
        // colorPrimary gives bg_circle_btn_gray_side.
        backgroundResource = when (colorRes) {
            R.color.color_333333 -> R.drawable.bg_circle_btn_gray_side
            R.color.color_ff6462 -> R.drawable.bg_circle_btn_red_side
            else -> R.drawable.bg_circle_btn_gray_side
        }
    }
}
