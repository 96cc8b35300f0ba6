package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.qmuiteam.qmui.util.QMUIStatusBarHelper
import com.qmuiteam.qmui.util.QMUIViewHelper
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.sdk27.coroutines.onClick
import app.sign.PermissionCallback
import ui.LogUtils

abstract class BaseFragment :
    Fragment(),
    AnkoLogger {
    abstract fun getTopBarOptions(): PageType?
    lateinit var rootView: View
    lateinit var topBar: QMUITopBarLayout

    override val loggerTag: String
        get() = LogUtils.loggerTagOf(javaClass)

    /** The page's view; pages override one of the three builders (QMUIFragment's onCreateView()). */
    open fun onCreateView(): View = createContentView()!!
    open fun createContentView(): View? = createView()
    open fun createView(): View = throw UnsupportedOperationException("no page view")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = onCreateView()
        return rootView
    }

    /** Opens [fragment] over this page in the activity's page container, on the back stack. */
    fun startFragment(fragment: Fragment) {
        val activity = requireActivity()
        activity.supportFragmentManager.beginTransaction()
            .replace((activity as BaseActivity).fragmentContainerId(), fragment, fragment.javaClass.simpleName)
            .addToBackStack(fragment.javaClass.simpleName)
            .commit()
    }

    /** Opens [fragment] in place of this page. */
    fun startFragmentAndDestroyCurrent(fragment: Fragment, useNewTransition: Boolean) {
        requireActivity().supportFragmentManager.popBackStack()
        startFragment(fragment)
    }

    /** Goes back one page; on the last page the activity finishes. */
    fun popBackStack() {
        val manager = requireActivity().supportFragmentManager
        if (manager.backStackEntryCount <= 1) requireActivity().finish() else manager.popBackStackImmediate()
    }

    /** Goes back [n] pages; when that would leave none, the activity finishes. */
    fun popBackStack(n: Int) {
        val manager = requireActivity().supportFragmentManager
        if (manager.backStackEntryCount <= n) requireActivity().finish() else repeat(n) { manager.popBackStackImmediate() }
    }

    /**
     * topBar must be assigned before this call or it throws UninitializedPropertyAccessException.
     * Nothing is added unless showTopBar is true.
     */
    fun initTopbar(leftViewOnclick:()->Unit = {popBackStack()},
                   rightViewOnclick : (()->Unit)? = null
                   ){
        getTopBarOptions()?.apply {
            if(showTopBar){
                QMUIStatusBarHelper.setStatusBarLightMode(requireActivity())
                topBar.setTitle(title)
                // The left icon needs both leftIconRes and leftIconId to be non-zero.
                if(leftIconRes != 0 && leftIconId != 0){
                    val view = ImageView(requireContext())
                    view.setImageResource(leftIconRes)
                    val params = RelativeLayout.LayoutParams(
                        QMUIDisplayHelper.dp2px(requireActivity(), 16),
                        QMUIDisplayHelper.dp2px(requireActivity(), 16)
                    )
                    params.marginStart = QMUIDisplayHelper.dp2px(requireActivity(), 16)
                    params.addRule(RelativeLayout.ALIGN_PARENT_START)
                    params.addRule(RelativeLayout.CENTER_VERTICAL)
                    view.onClick { leftViewOnclick.invoke() }
                    // placed right of the last left-side view, or at the left edge if there is none
                    topBar.addLeftView(view, leftIconId, params)
                    val parent = view.parent as View
                    // Posted so the touch area grows on the UI queue after addView has attached the icon.
                    parent.post { QMUIViewHelper.expendTouchArea(view, 20) }
                }
                // The right icon needs both rightIconRes and rightIconId to be non-zero.
                if(rightIconRes !=0 && rightIconId != 0){
                    val view = ImageView(requireContext())
                    view.setImageResource(rightIconRes)
                    val params = RelativeLayout.LayoutParams(
                        QMUIDisplayHelper.dp2px(requireActivity(), 16),
                        QMUIDisplayHelper.dp2px(requireActivity(), 16)
                    )
                    params.marginEnd = QMUIDisplayHelper.dp2px(requireActivity(), 16)
                    params.addRule(RelativeLayout.ALIGN_PARENT_END)
                    params.addRule(RelativeLayout.CENTER_VERTICAL)
                    // Clicks do nothing when no right-side callback was given.
                    view.onClick { rightViewOnclick?.apply { invoke() } }
                    // placed left of the last right-side view, or at the right edge if there is none
                    topBar.addRightView(view, rightIconId, params)
                    val parent = view.parent as View
                    parent.post { QMUIViewHelper.expendTouchArea(view, 20) }
                }
            }
        }
    }

    var permissionHelper : PermissionCallback? = null
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The helper is called after super. With no helper set, results reach only super.
        permissionHelper?.onPermissionsResult(requestCode, permissions, grantResults)
    }
}
