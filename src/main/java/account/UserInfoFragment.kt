/*
 * Shows the signed-in user's details. Its lateinit text fields must be assigned while
 * UserInfoPageFactory builds the view, and each resume re-queries account info and copies the
 * AccountSession values into them.
 */
package account

import android.view.View
import android.widget.TextView
import app.account.AccountSession
import app.sign.queryAccountInfo
import app.ui.BaseFragment
import app.ui.PageType
import org.jetbrains.anko.AnkoContext

class UserInfoFragment : BaseFragment() {
    override fun getTopBarOptions(): PageType = PageType.FG_MINE_USERINFO
    lateinit var userName: TextView
    lateinit var userType: TextView
    lateinit var userPhone: TextView
    lateinit var userRegisterTime: TextView
    lateinit var userStatus: TextView

    override fun createView(): View {
        rootView = UserInfoPageFactory().createView(AnkoContext.create(requireContext(), this))

        initTopbar()
        return rootView
    }

    override fun onResume() {
        super.onResume()
        requireContext().queryAccountInfo {
            userName.text = AccountSession.userName
            userType.text = AccountSession.accountTypeName
            userPhone.text = AccountSession.phone
            // Turns yyyy-MM-ddTHH:mm:ss.SSS into yyyy-MM-dd HH:mm:ss; a value without a dot is
            // kept whole, with only the T replaced.
            userRegisterTime.text = AccountSession.insertTime.replace("T", " ").split(".")[0]
            userStatus.text = AccountSession.accountStatusLabel
        }
    }


}
