/*
 * Keeps references to one row's child views, so a recycled row can be rebound without looking them
 * up again; SignInRequestListAdapter stores it in each row's tag.
 */
package app.authdialog

import android.widget.ImageView
import android.widget.TextView

class ViewHolder {
    /**
     * SignInRequestListAdapter assigns only iconView, typeText, requestText, detailText,
     * allowButton and rejectButton; reading any other field here throws
     * UninitializedPropertyAccessException.
     */
    lateinit var iconView: ImageView
    lateinit var typeText: TextView
    lateinit var requestText: TextView
    lateinit var detailText: TextView
    lateinit var tertiaryText: TextView
    lateinit var quaternaryText: TextView
    lateinit var allowButton: TextView
    lateinit var rejectButton: TextView
    lateinit var extraText7: TextView
    lateinit var extraText8: TextView
    lateinit var extraText9: TextView
    lateinit var extraText10: TextView
    lateinit var extraText11: TextView
    lateinit var extraText12: TextView
    lateinit var extraText13: TextView
    lateinit var extraText14: TextView
    lateinit var extraText15: TextView
    lateinit var extraText16: TextView
    lateinit var extraText17: TextView
    lateinit var extraText18: TextView
    lateinit var extraText19: TextView
    lateinit var extraText20: TextView
}
