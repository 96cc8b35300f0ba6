/*
 * Shows the account's real-name details and fetches them again on every resume. createView builds
 * the layout through RealNameViewFactory, which assigns realName and realIdNum. onResume then
 * reads the "accountSafeData" object from the response. An accountType of "1" fills person name
 * and ID card number, and any other type fills company name and credit code. A malformed response
 * or a missing key is logged at info level and shown as a toast containing the raw response
 * followed by the exception text.
 */
package account

import android.util.Log
import android.view.View
import android.widget.TextView
import app.account.AccountSession
import app.sign.queryRealNameInfo
import app.sign.showFragmentToast
import app.ui.BaseFragment
import app.ui.PageType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.jetbrains.anko.AnkoContextImpl

class RealNameInfoFragment : BaseFragment() {
    lateinit var realName: TextView
    lateinit var realIdNum: TextView

    override fun createView(): View {
        rootView = RealNameViewFactory().createView(
            AnkoContextImpl(requireContext(), this, false)
        )
        initTopbar()
        return rootView
    }

    override fun onResume() {
        super.onResume()
        // This runs in onResume rather than createView, so the details are fetched again each time
        // the page returns to the foreground.
        queryRealNameInfo(requireContext(), null) { c ->
            try {
                val safeDataJsonObj = JSONObject(c).getJSONObject("accountSafeData")
                // The check must match the labels RealNameViewFactory chose, which use the same
                // accountType test, so each value lands under a matching title.
                if (AccountSession.accountType == "1") {
                    realName.text = safeDataJsonObj.getString("person_real_name")
                    realIdNum.text = safeDataJsonObj.getString("person_id_card_num")
                } else {
                    realName.text = safeDataJsonObj.getString("company_name")
                    realIdNum.text = safeDataJsonObj.getString("socia_unified_credit_code")
                }
            } catch (e: Exception) {
                val tag = loggerTag
                if (Log.isLoggable(tag, Log.INFO)) {
                    // The message is the response text with the exception's string form appended.
                    Log.i(tag, (c + e).toString())
                }
                val message = (c + e).toString()
                GlobalScope.launch(Dispatchers.IO) {
                    showFragmentToast(message)
                }
            }
        }

    }

    override fun getTopBarOptions(): PageType? {
        return PageType.FG_REAL_INFO
    }
}
