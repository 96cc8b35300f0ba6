/*
 * Dialog and toast helpers built on QMUI dialogs and Anko layouts. The message alerts all funnel
 * into showDialog, which adds a button per non-empty label and attaches the show and dismiss
 * callbacks before showing. The input dialogs build a padded vertical layout of edit fields as a
 * CustomViewBuilder's content and hand the list of those fields to the callback. Toasts are tip
 * dialogs from createTipDialog, whose integer type picks a loading spinner or an icon; they are
 * shown on the main dispatcher and dismissed after two seconds. The trailing overloads and the
 * MyUIsKt object only forward to these under other JVM names and call shapes.
 */
package app.sign

import android.app.Dialog
import android.content.Context
import android.text.InputType
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import com.briralia.sclandroidclient.R
import com.qmuiteam.qmui.skin.QMUISkinHelper
import com.qmuiteam.qmui.skin.QMUISkinValueBuilder
import com.qmuiteam.qmui.util.QMUIResHelper
import com.qmuiteam.qmui.widget.QMUILoadingView
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog
import com.qmuiteam.qmui.widget.dialog.QMUITipDialogView
import com.qmuiteam.qmui.widget.textview.QMUISpanTouchFixTextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.editText
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.view
import widget.NumericEditText
import widget.ShowKeyboardTask

/**
 * Adds to this ViewManager a FrameLayout holding a full-width view that draws the line; color is a
 * color resource id, not a color value. The inner view is dp dips tall, so dp = 1 on a density-2
 * screen gives a 2px line. The frame's own layout params are left to the caller, as the input
 * dialogs do.
 */
fun ViewManager.createSeparator(color: Int = R.color.color_eeeeee, dp: Int = 1): FrameLayout {
    return frameLayout {

        view {
            backgroundColorResource = color
        }.layoutParams =
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                dip(dp)
            )
    }
}

/**
 * Builds but does not show a dialog with one input field. content becomes the field's placeholder
 * rather than a message, and inputType applies to that field. Both buttons report to
 * onClickListener.
 */
fun buildConfirmDialog(
    context: Context,
    title: String = "提示",
    content: String = "",
    cancelBtn: String = "取消",
    confirmBtn: String = "确定",
    inputType: Int = InputType.TYPE_CLASS_TEXT,
    onClickListener: (editText: EditText, dialog: QMUIDialog, which: Int) -> Unit
): QMUIDialog {

    return QMUIDialog.EditTextDialogBuilder(context).apply {
        setInputType(inputType)
        setTitle(title)
        setPlaceholder(content)
        // Cancel is added before confirm, so QMUI orders it first among the actions.
        addAction(cancelBtn, EditTextClickListener(onClickListener, this, 0))
        addAction(confirmBtn, EditTextClickListener(onClickListener, this, 1))
    }.create()
}

/**
 * One borderless EditText per hint in hints, each followed by a 1dp separator. Cancel reports which =
 * 0 and confirm which = 1 (QMUI's action index; the 2/3 given to the listeners only choose whether
 * the dialog closes first). Empty hints give only the padding and the buttons.
 */
fun showInputDialog(
    context: Context,
    title: String = "",
    hints: Array<String>,
    cancelBtn: String = "取消",
    confirmBtn: String = "确定",
    callback: (editTexts: List<EditText>, dialog: QMUIDialog, which: Int) -> Unit
) {
    // contentView is assigned inside this apply block, ahead of create(), because
    // CustomViewBuilder hands that view back as the dialog body.
    val dialog = CustomViewBuilder(context).apply {

        // Filled in hints order, so inputs[i] is the field whose hint is hints[i]; both listeners
        // receive this same list.
        val inputs = ArrayList<EditText>()

        contentView = context.verticalLayout {

            val padding = dip(16)
            setPadding(padding, padding, padding, padding)

            // For two hints the layout reads field, line, field, line, all inside the 16dp
            // padding.
            hints.forEach {
                editText {
                    hint = it
                    textSize = 14f
                    // Clearing the background removes the field's default drawable, leaving the
                    // separator below as its only divider.
                    background = null
                    inputs.add(this)
                }

                // The frame's params are replaced with LinearLayout ones because its parent is the
                // vertical layout; this sets the frame to full width and 1dp tall.
                createSeparator(R.color.colorPrimaryDark).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        dip(1)
                    )
                }
            }
        }

        setTitle(title)

        addAction(cancelBtn, EditListClickListener(callback, inputs, 2))
        addAction(confirmBtn, EditListClickListener(callback, inputs, 3))
    }.create()

    // The dialog is shown immediately and nothing is returned, so callers reach the fields only
    // through the callback.
    dialog.show()
}

/**
 * Like showInputDialog, but each field is a NumericEditText with masked text-password input. With
 * exactly one hint, that field also asks for the keyboard and its separator has no bottom margin.
 * With more hints, each separator adds 10dp below it to space out the fields.
 */
fun showMultiInputDialog(
    context: Context,
    title: String = "",
    hints: Array<String>,
    cancelBtn: String = "取消",
    confirmBtn: String = "确定",
    callback: (editTexts: List<EditText>, dialog: QMUIDialog, which: Int) -> Unit
) {
    val dialog = CustomViewBuilder(context).apply {

        val inputs = ArrayList<EditText>()

        contentView = context.verticalLayout {

            val padding = dip(16)
            setPadding(padding, padding, padding, padding)

            hints.forEach {
                // The whole array's size is tested on every pass, so either every field takes the
                // single-field branch or none does.
                if (hints.size == 1) {
                    // Theme 0 leaves the field on the surrounding context's theme.
                    ankoView({ ctx -> NumericEditText(ctx) }, 0) {
                        hint = it
                        textSize = 14f
                        setKeyBoardType(InputType.TYPE_CLASS_NUMBER)
                        inputType = InputType.TYPE_CLASS_TEXT or
                            InputType.TYPE_TEXT_VARIATION_PASSWORD

                        // a single field gets the keyboard shortly after it is shown
                        postDelayed(ShowKeyboardTask(this), 300)

                        layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                        // Fields are added in hint order, so editTexts[i] in the callback belongs
                        // to hints[i].
                        inputs.add(this)
                    }

                    // A 5dp gap above the line and none below, since no field follows it.
                    createSeparator(R.color.colorPrimaryDark).apply {
                        layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            dip(1)
                        ).apply { setMargins(0, dip(5), 0, 0) }
                    }
                } else {
                    ankoView({ ctx -> NumericEditText(ctx) }, 0) {
                        hint = it
                        textSize = 14f
                        setKeyBoardType(InputType.TYPE_CLASS_NUMBER)
                        inputType = InputType.TYPE_CLASS_TEXT or
                            InputType.TYPE_TEXT_VARIATION_PASSWORD


                        layoutParams =
                            LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                            )
                        inputs.add(this)
                    }

                    createSeparator(R.color.colorPrimaryDark).apply {
                        layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            dip(1)
                        ).apply {
                            // 5dp above the line and 10dp below it. With two hints the stack reads
                            // field, 5dp, 1dp line, 10dp, field, 5dp, 1dp line, 10dp.
                            setMargins(
                                0,
                                dip(5),
                                0,
                                dip(10)
                            )
                        }
                    }
                }
            }
        }

        setTitle(title)

        // These listeners are built with 0 and 1, where showInputDialog passes 2 and 3.
        addAction(cancelBtn, EditListClickListener(callback, inputs, 0))
        addAction(confirmBtn, EditListClickListener(callback, inputs, 1))
    }.create()

    dialog.show()
}

/**
 * Forwards to showDialog with this context; msg is a String here, though showDialog accepts any
 * CharSequence.
 */
fun Context.showAlert(
    title: String = "提示",
    msg: String,
    btnLeft: String = "取消",
    btnRight: String = "确定",
    onDismiss: (() -> Unit)? = null,
    onShow: (() -> Unit)? = null,
    btnAction: (dialog: QMUIDialog, which: Int) -> Unit
) {
    showDialog(this, title, msg, btnLeft, btnRight, onDismiss, onShow, btnAction)
}

/**
 * requireContext() throws IllegalStateException when the fragment is not attached, so call this
 * only while it is attached.
 */
fun Fragment.showFragmentAlert(
    title: String = "提示",
    msg: String,
    btnLeft: String = "取消",
    btnRight: String = "确定",
    onDismiss: (() -> Unit)? = null,
    onShow: (() -> Unit)? = null,
    btnAction: (dialog: QMUIDialog, which: Int) -> Unit
) {
    showDialog(requireContext(), title, msg, btnLeft, btnRight, onDismiss, onShow, btnAction)
}

/**
 * An empty title leaves out the title, and an empty btnLeft or btnRight leaves out that button.
 * btnAction gets QMUI's action index: the buttons are numbered in the order added, left 0 and
 * right 1 (a lone right button is 0).
 */
fun showDialog(context: Context,
               title: String = "提示",
               msg: CharSequence,
               btnLeft: String = "取消",
               btnRight: String = "确定",
               onDismiss: (() -> Unit)? = null,
               onShow: (() -> Unit)? = null,
               btnAction: (dialog: QMUIDialog, which: Int) -> Unit) {
    val builder = QMUIDialog.MessageDialogBuilder(context).apply {

        if (title.isNotEmpty()) {
            this.setTitle(title)
        }
        setMessage(msg)

        if (btnLeft.isNotEmpty()) {
            // The left listener is always built with 2 and the right with 3, whichever buttons are
            // present.
            addAction(btnLeft, ButtonActionListener(btnAction, 2))
        }

        if (btnRight.isNotEmpty()) {
            addAction(btnRight, ButtonActionListener(btnAction, 3))
        }
    }

    // Listeners are set on the created dialog before show(), so onShow fires for this first
    // showing. A null onShow or onDismiss is still passed into its wrapper.
    builder.create()
        .apply {
            setOnShowListener(ShowListener(onShow, 1))
            setOnDismissListener(DismissListener(onDismiss, 1))
        }.show()
}

/**
 * Returns immediately. A coroutine on the main dispatcher shows a tip dialog with msg and the
 * type's icon, waits about two seconds, then dismisses it, which reaches onDismiss through the
 * dismiss listener.
 */
fun Context.showSimpleToast(
    msg: String,
    type: Int = 4,
    onDismiss: (() -> Unit)? = null
) {
    GlobalScope.launch(Dispatchers.Main) {
        // The dialog is created cancelable, so the user can close it before the timer does.
        createTipDialog(
            this@showSimpleToast, msg, true, type
        )
            .apply { setOnDismissListener(DismissListener(onDismiss, 2)) }
            .apply { show() }
            .also {
                // The 2000 ms wait is a suspending delay on the IO dispatcher that is awaited, so
                // the main thread stays free. The coroutine then resumes on the main dispatcher to
                // call dismiss.
                async(Dispatchers.IO) {
                    delay(2000)
                }.await()

                it.dismiss()
            }
    }
}

/**
 * Forwards using the view's own context.
 */
fun View.showViewToast(
    msg: String,
    type: Int = 4,
    onDismiss: (() -> Unit)? = null
) {
    context.showSimpleToast(msg, type, onDismiss)
}

/**
 * Unlike the View and Context forms, onDismiss here is non-null and defaults to an empty lambda.
 */
fun Fragment.showFragmentToast(
    msg: String,
    type: Int = 4,
    onDismiss: () -> Unit = {}
) {
    requireContext().showSimpleToast(msg, type, onDismiss)
}

/**
 * Type 1 gives the spinning loading view. The dialog is returned unshown, and cancelable true lets
 * the back key close it.
 */
fun createLoadingDialog(
    ctx: Context,
    msg: String? = null,
    cancelable: Boolean = true
): Dialog {
    return createTipDialog(ctx, msg, cancelable, 1)
}

/**
 * type: 0:无图标，  1:带图标 loading 2: 成功，3: 失败，4:信息
 */

fun createTipDialog(
    ctx: Context,
    msg: String?,
    cancelable: Boolean,
    type: Int
): Dialog {

    // Builds the dialog without showing it. type picks the icon: 1 a spinner, 2 success, 3 error,
    // 4 info, and any other value, such as 0, no icon. A null or empty msg adds no text, so type 0
    // with no msg gives an empty box.
    return QMUITipDialog(ctx, R.style.QMUI_TipDialog)
        .apply { setCancelable(cancelable) }
        .apply { setSkinManager(null) }
        .apply {
            // run makes the dialog's own context the receiver, which the nested builders reach as
            // this@run.
            context.run {
                val tipContentView = QMUITipDialogView(this).apply {
                    // 设置图标部分
                    val skinValues = QMUISkinValueBuilder.acquire()
                    if (type == 1) {
                        // 如果是loading模式，则将原本的图标换成旋转的loading
                        QMUILoadingView(this@run, null).apply {
                            // Color and size are read from the theme's QMUI tip-dialog attributes
                            // at build time.
                            setColor(
                                QMUIResHelper.getAttrColor(
                                    this@run.theme,
                                    R.attr.qmui_skin_support_tip_dialog_loading_color
                                )
                            )
                            setSize(
                                QMUIResHelper.getAttrDimen(
                                    this@run,
                                    R.attr.qmui_tip_dialog_loading_size
                                )
                            )
                            skinValues.tintColor(R.attr.qmui_skin_support_tip_dialog_loading_color)
                            QMUISkinHelper.setSkinValue(this, skinValues)
                        }.apply {
                            addView(
                                this,
                                LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT
                                )
                            )
                        }
                    } else if (type == 2 || type == 3
                        || type == 4
                    ) {
                        // 如果是成功或者失败模式，使用ImageView来代替Loading；支持换肤；
                        AppCompatImageView(this@run, null).apply {
                            // Cleared so no value from an earlier use carries into this view's
                            // skin values.
                            skinValues.clear()
                            // Each branch records an attribute as the skin src and also resolves
                            // it now into the drawable shown at once. Type 4 takes the last
                            // branch.
                            val drawable = if (type == 2) {
                                skinValues.src(R.attr.qmui_skin_support_tip_dialog_icon_success_src)
                                QMUIResHelper.getAttrDrawable(
                                    this@run,
                                    this@run.theme,
                                    R.attr.qmui_skin_support_tip_dialog_icon_success_src
                                )
                            } else if (type == 3) {
                                skinValues.src(R.attr.qmui_skin_support_tip_dialog_icon_error_src)
                                QMUIResHelper.getAttrDrawable(
                                    this@run,
                                    this@run.theme,
                                    R.attr.qmui_skin_support_tip_dialog_icon_error_src
                                )
                            } else {
                                skinValues.src(R.attr.qmui_skin_support_tip_dialog_icon_info_src)
                                QMUIResHelper.getAttrDrawable(
                                    this@run,
                                    this@run.theme,
                                    R.attr.qmui_skin_support_tip_dialog_icon_info_src
                                )
                            }
                            setImageDrawable(drawable)
                            QMUISkinHelper.setSkinValue(this, skinValues)
                        }.apply { addView(this, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)) }
                    }


                    // takeIf makes an empty string act like null, so no text view is added.
                    msg?.takeIf { it.isNotEmpty() }?.let {
                        QMUISpanTouchFixTextView(this@run, null).apply {

                            ellipsize = TextUtils.TruncateAt.END
                            id = R.id.qmui_tip_content_id
                            gravity = Gravity.CENTER

                            // getAttrDimen yields pixels, so the size is given in COMPLEX_UNIT_PX
                            // to avoid scaling it a second time.
                            setTextSize(
                                TypedValue.COMPLEX_UNIT_PX,
                                QMUIResHelper.getAttrDimen(this@run, R.attr.qmui_tip_dialog_text_size).toFloat()
                            )
                            setTextColor(
                                QMUIResHelper.getAttrColor(
                                    this@run.theme,
                                    R.attr.qmui_skin_support_tip_dialog_text_color
                                )
                            )
                            // Clears the icon's src or tint values before recording the text
                            // color.
                            skinValues.clear()
                            skinValues.textColor(R.attr.qmui_skin_support_tip_dialog_text_color)
                            QMUISkinHelper.setSkinValue(this, skinValues)
                            text = msg
                        }.apply {
                            val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                            // The top margin is added whenever type is not 0. Types outside 1 to
                            // 4, such as 5, add no icon yet still get the margin.
                            if (type != 0) {
                                params.topMargin = QMUIResHelper.getAttrDimen(
                                    this@run,
                                    R.attr.qmui_tip_dialog_text_margin_top
                                )
                            }
                            addView(this, params)
                        }
                    }

                    // The builder goes back to the pool only after its last setSkinValue call, so
                    // it is not reused while still being filled.
                    QMUISkinValueBuilder.release(skinValues)
                }

                // 设置弹出内容部分
                setContentView(tipContentView)
            }
        }
}

// The same helpers under the other names and call shapes the callers use.

@JvmName("showFragmentToastOf")
fun showFragmentToast(fragment: Fragment, msg: String, type: Int = 4, onDismiss: () -> Unit = {}) =
    fragment.showFragmentToast(msg, type, onDismiss)

/**
 * Same behaviour as showFragmentToast under a second name.
 */
fun Fragment.showFragmentToastWithDefaults(msg: String, type: Int = 4, onDismiss: () -> Unit = {}) =
    showFragmentToast(msg, type, onDismiss)

@JvmName("showFragmentToastWithDefaultsOf")
fun showFragmentToastWithDefaults(fragment: Fragment, msg: String, type: Int = 4, onDismiss: () -> Unit = {}) =
    fragment.showFragmentToast(msg, type, onDismiss)

/**
 * Plain form of View.showViewToast, renamed to avoid that signature clash.
 */
@JvmName("showViewToastOf")
fun showViewToast(view: View, msg: String, type: Int = 4, onDismiss: (() -> Unit)? = null) =
    view.showViewToast(msg, type, onDismiss)

/**
 * Plain form of Context.showAlert, renamed for the same reason.
 */
@JvmName("showAlertOf")
fun showAlert(
    context: Context,
    title: String = "提示",
    msg: String,
    btnLeft: String = "取消",
    btnRight: String = "确定",
    onDismiss: (() -> Unit)? = null,
    onShow: (() -> Unit)? = null,
    btnAction: (dialog: QMUIDialog, which: Int) -> Unit
) = context.showAlert(title, msg, btnLeft, btnRight, onDismiss, onShow, btnAction)

/** A null title or button text means the default one. */
@JvmName("showFragmentAlertOf")
fun showFragmentAlert(
    fragment: Fragment,
    title: String? = "提示",
    msg: String,
    btnLeft: String? = "取消",
    btnRight: String? = "确定",
    onDismiss: (() -> Unit)? = null,
    onShow: (() -> Unit)? = null,
    btnAction: (dialog: QMUIDialog, which: Int) -> Unit
) = fragment.showFragmentAlert(title ?: "提示", msg, btnLeft ?: "取消", btnRight ?: "确定", onDismiss, onShow, btnAction)

/**
 * Renamed because it would share a JVM signature with the top-level showDialog. The inner call
 * passes this as the first argument, so it resolves to the top-level function, not to this one.
 */
@JvmName("showDialogOf")
fun Context.showDialog(
    title: String = "提示",
    msg: CharSequence,
    btnLeft: String = "取消",
    btnRight: String = "确定",
    onDismiss: (() -> Unit)? = null,
    onShow: (() -> Unit)? = null,
    btnAction: (dialog: QMUIDialog, which: Int) -> Unit
) = showDialog(this, title, msg, btnLeft, btnRight, onDismiss, onShow, btnAction)

/**
 * Plain form of ViewManager.createSeparator, renamed for the same clash.
 */
@JvmName("createSeparatorOf")
fun createSeparator(manager: ViewManager, color: Int = R.color.color_eeeeee, dp: Int = 1): FrameLayout =
    manager.createSeparator(color, dp)

/**
 * Shares its JVM parameters (Context, String, boolean) with the top-level createLoadingDialog,
 * hence the rename.
 */
@JvmName("createLoadingDialogOf")
fun Context.createLoadingDialog(msg: String? = null, cancelable: Boolean = true): Dialog =
    createLoadingDialog(this, msg, cancelable)

/**
 * Needs no rename: its first parameter is a Fragment, so its signature differs.
 */
fun createLoadingDialog(fragment: Fragment, msg: String? = null, cancelable: Boolean = true): Dialog =
    createLoadingDialog(fragment.requireContext(), msg, cancelable)

/**
 * The helpers as members of one object, for the callers that name them MyUIsKt.x.
 */
object MyUIsKt {
    // With @JvmStatic and @JvmOverloads, Java can call
    // MyUIsKt.showFragmentToastWithDefaults(fragment, msg) and get type 4 and an empty onDismiss.
    @JvmStatic
    @JvmOverloads
    fun showFragmentToastWithDefaults(fragment: Fragment, msg: String, type: Int = 4, onDismiss: () -> Unit = {}) =
        fragment.showFragmentToast(msg, type, onDismiss)

    // Calls createTipDialog directly with type 1, matching the top-level createLoadingDialog.
    @JvmStatic
    @JvmOverloads
    fun createLoadingDialog(ctx: Context, msg: String? = null, cancelable: Boolean = true): Dialog =
        createTipDialog(ctx, msg, cancelable, 1)

    // Has no @JvmOverloads, so Java callers pass all eight arguments; Kotlin callers still get the
    // defaults.
    @JvmStatic
    fun showFragmentAlert(
        fragment: Fragment,
        title: String = "提示",
        msg: String,
        btnLeft: String = "取消",
        btnRight: String = "确定",
        onDismiss: (() -> Unit)? = null,
        onShow: (() -> Unit)? = null,
        btnAction: (dialog: QMUIDialog, which: Int) -> Unit
    ) = fragment.showFragmentAlert(title, msg, btnLeft, btnRight, onDismiss, onShow, btnAction)
}
