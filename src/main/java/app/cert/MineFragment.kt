/*
 * Shows the "mine" page, whose view comes from MineViewFactory. On every resume it refills the
 * user name, head picture and account type from AccountSession. The three lateinit views must be
 * assigned before onResume runs, or the first read throws UninitializedPropertyAccessException.
 */
package app.cert

import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.account.AccountSession
import app.ui.BaseFragment
import app.ui.PageType
import com.briralia.sclandroidclient.R
import com.bumptech.glide.Glide
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.info
import com.qmuiteam.qmui.widget.QMUIRadiusImageView

class MineFragment : BaseFragment() {
    lateinit var userNameTv: TextView
    lateinit var userHeadPic: QMUIRadiusImageView
    lateinit var accountType: TextView

    override fun createView(): View {
        // The view is built without attaching it to a parent, and it is kept in rootView as well
        // as returned.
        rootView = MineViewFactory().createView(AnkoContext.create(this.requireContext(), this, false))
        return rootView
    }

    override fun getTopBarOptions(): PageType {
        return PageType.FG_MINE
    }

    /** Opens [fragment] as a page of the activity, over the home page. */
    fun navigateTo(fragment: Fragment) = startFragment(fragment)

    override fun onResume() {
        super.onResume()
        info("刷新 我的 页面")
        // The login label shows when accountId is 0 or the token is empty. Otherwise the nickname
        // is used, with userName as the fallback. For example, accountId 5, token "t" and nickname
        // "" show userName.
        userNameTv.text = if (AccountSession.accountId == 0L || AccountSession.token.isEmpty()) {
            "登 录"
        } else {
            if (AccountSession.nickname.isNotEmpty()) {
                AccountSession.nickname
            } else {
                AccountSession.userName
            }
        }
        // With an empty URL Glide is skipped, and the image shows the default head.
        if (AccountSession.headPicUrl.isNotEmpty()) {
            // Glide loads into userHeadPic with a center crop, and shows the default head both
            // while loading and if the load fails.
            Glide.with(requireContext())
                .load(AccountSession.headPicUrl)
                .centerCrop()
                .placeholder(R.drawable.ic_default_head_288fd2)
                .error(R.drawable.ic_default_head_288fd2)
                .into(userHeadPic)
        } else {
            userHeadPic.setImageResource(R.drawable.ic_default_head_288fd2)
        }
        accountType.text = AccountSession.accountTypeName
    }
}
