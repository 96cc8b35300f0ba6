package app.signin

import android.view.View
import android.widget.FrameLayout
import android.widget.ListView
import app.authdialog.SignInRequestListAdapter
import app.sign.QrCodeActionHandler
import app.ui.BaseFragment
import app.ui.FramePage
import app.ui.PageType
import org.jetbrains.anko.AnkoContext
import org.json.JSONArray

/**
 * The sign-in requests the websocket brought (argument "KeySignInRequestList": their JSON array), one row
 * each to allow or refuse; the page closes once every request is answered.
 */
class SignInRequestFragment : BaseFragment() {
    private val requests = ArrayList<QrCodeActionHandler>()
    private var answered = 0

    override fun getTopBarOptions(): PageType = PageType.FG_SIGN_IN_REQUEST_LIST

    override fun createView(): View {
        val list = JSONArray(arguments?.getString("KeySignInRequestList") ?: "[]")
        for (i in 0 until list.length()) requests.add(QrCodeActionHandler(this, list.getJSONObject(i).toString()))
        val view = object : FramePage<SignInRequestFragment>() {
            override fun createContent(scope: AnkoContext<out SignInRequestFragment>, frame: FrameLayout): View =
                ListView(frame.context).also {
                    it.adapter = SignInRequestListAdapter(this@SignInRequestFragment, requests)
                    frame.addView(it)
                }
        }.createView(AnkoContext.create(requireContext(), this))
        initTopbar()
        return view
    }

    /** One more request answered (SignInRequestListAdapter). */
    fun refresh() {
        if (++answered >= requests.size) popBackStack()
    }
}
