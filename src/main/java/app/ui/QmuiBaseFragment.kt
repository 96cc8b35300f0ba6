package app.ui

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import m4.o_2
import n6.onClick
import app.sign.PermissionCallback

abstract class QmuiBaseFragment :
    com.qmuiteam.qmui.arch.a_2(),
    l6.g_2 {
    abstract val topBarOptions : PageType
    lateinit var fView: View
    lateinit var topBar: o_2
    override fun e(): Boolean = false

    override val loggerTag: String
        get() = l6.h_2.a(javaClass)

    /**
     * topBar must be assigned before this call or it throws UninitializedPropertyAccessException.
     * Nothing is added unless showTopBar is true.
     */
    fun initTopbar(leftViewOnclick:()->Unit = {p()},
                   rightViewOnclick : (()->Unit)? = null
                   ){
        topBarOptions.apply {
            if(showTopBar){
                l4.i_2.f(requireActivity())
                topBar.a(title)
                // The left icon needs both iconRes and topBarHeight to be non-zero. topBarHeight
                // becomes the icon's view id.
                if(iconRes != 0 && topBarHeight != 0){
                    val view = ImageView(requireContext())
                    view.setImageResource(iconRes)
                    val params = RelativeLayout.LayoutParams(
                        y4.c_2.d(requireActivity(), 16),
                        y4.c_2.d(requireActivity(), 16)
                    )
                    params.marginStart = y4.c_2.d(requireActivity(), 16)
                    params.addRule(RelativeLayout.ALIGN_PARENT_START)
                    params.addRule(RelativeLayout.CENTER_VERTICAL)
                    view.onClick { leftViewOnclick.invoke() }
                    // placed right of the last left-side view, or at the left edge if there is none
                    val titleBar = topBar.c
                    val lastLeftId = titleBar.c
                    if (lastLeftId == -1) {
                        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                    } else {
                        params.addRule(RelativeLayout.RIGHT_OF, lastLeftId)
                    }
                    params.alignWithParent = true
                    // The title bar's c must equal the new view id, so the next left view anchors
                    // to this one.
                    titleBar.c = topBarHeight
                    view.id = topBarHeight
                    titleBar.h.add(view)
                    titleBar.addView(view, params)
                    val parent = view.parent as View
                    // Posted so l4.j_2 runs on the UI queue after addView has attached the icon.
                    parent.post(l4.j_2(view, 20, parent))
                }
                // Here marginStart is used as the image resource and marginEnd as the view id.
                // Both must be non-zero.
                if(marginStart !=0 && marginEnd != 0){
                    val view = ImageView(requireContext())
                    view.setImageResource(marginStart)
                    val params = RelativeLayout.LayoutParams(
                        y4.c_2.d(requireActivity(), 16),
                        y4.c_2.d(requireActivity(), 16)
                    )
                    params.marginEnd = y4.c_2.d(requireActivity(), 16)
                    params.addRule(RelativeLayout.ALIGN_PARENT_END)
                    params.addRule(RelativeLayout.CENTER_VERTICAL)
                    // Clicks do nothing when no right-side callback was given.
                    view.onClick { rightViewOnclick?.apply { invoke() } }
                    // placed left of the last right-side view, or at the right edge if there is none
                    val titleBar = topBar.c
                    val lastRightId = titleBar.d
                    if (lastRightId == -1) {
                        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                    } else {
                        params.addRule(RelativeLayout.LEFT_OF, lastRightId)
                    }
                    params.alignWithParent = true
                    // The title bar's d must equal the new view id, so the next right view anchors
                    // to this one.
                    titleBar.d = marginEnd
                    view.id = marginEnd
                    titleBar.i.add(view)
                    titleBar.addView(view, params)
                    val parent = view.parent as View
                    parent.post(l4.j_2(view, 20, parent))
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
