/*
 * A button that runs one countdown shared by every instance. A click, or setup while a countdown
 * is under way, calls startCountdown. That disables the button and launches a main-thread
 * coroutine. A child coroutine on Dispatchers.Default sends SecurityConfig.defaultTimeout into
 * CountdownState's channel once per second and decrements it. The main coroutine shows each value
 * as "N s". On a negative value it resets the timeout to 120 and restores the text, background and
 * clickability. Call setup before the first fresh start, because a fresh start invokes the click
 * callback that setup stores.
 */
package app.ui2

import android.content.Context
import androidx.appcompat.widget.AppCompatButton
import app.account.SecurityConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info
import org.jetbrains.anko.sdk27.coroutines.onClick

/**
 * 倒计时按钮，倒计时用的 Channel 和协程任务保存在 CountdownState 中。
 */
class CountdownButton @JvmOverloads constructor(
    context: Context
) : AppCompatButton(context, null), AnkoLogger {

    // 点击回调由外部注入
    private lateinit var onAkaiClick: () -> Unit
    /**
     * With this default, a click while idle only fires onCountdownEnd and starts nothing, so
     * callers must supply a real check through setCallbacks.
     */
    var canStart: () -> Boolean = { false }
    var onCountdownEnd: (() -> Unit)? = null
    /**
     * Both backgrounds name the same drawable, so switching between them leaves the image
     * unchanged.
     */
    private var normalBackground: Int = com.briralia.sclandroidclient.R.mipmap.icon_yzm_sign_up
    private var disabledBackground: Int = com.briralia.sclandroidclient.R.mipmap.icon_yzm_sign_up
    /**
     * This text is restored on the button when the countdown reaches a negative value.
     */
    var btnText: String = "获取验证码"

    init {
        onClick {
            startCountdown()
        }
    }


    /**
     * 设置按钮文字和点击回调；倒计时未结束时（剩余时间不是 120）继续倒计时
     */
    fun setup(text: String, onClick: () -> Unit) {
        btnText = text
        onAkaiClick = onClick
        setText(text)
        setBackgroundResource(normalBackground)
        // 120 is the idle value that the end of a countdown writes back; any other value, such as
        // 87, means a countdown is under way, so this button resumes showing it.
        if (SecurityConfig.defaultTimeout != 120) {
            startCountdown()
        }
    }

    fun setCallbacks(
        canStart: () -> Boolean,
        onCountdownEnd: () -> Unit
    ) {
        this.canStart = canStart
        this.onCountdownEnd = onCountdownEnd
    }




    private fun startCountdown() {
        // The canStart guard applies only when idle; a resumed countdown skips it.
        if (!canStart() && SecurityConfig.defaultTimeout == 120) {
            onCountdownEnd?.invoke()
            return
        }
        // Cancelling the old job also cancels its child sender, so two loops never decrement the
        // timeout at once.
        CountdownState.countdownJob?.cancel()
        CountdownState.countdownJob = null
        this.isClickable = false
        setBackgroundResource(disabledBackground)
        
        // Only a fresh start fires the click callback; a resumed countdown does not fire it again.
        if (SecurityConfig.defaultTimeout == 120) {
            onAkaiClick()
        }
        // GlobalScope ties the job to no view, so it runs until a negative tick or a cancel.
        CountdownState.countdownJob = GlobalScope.launch(Dispatchers.Main) {
            // 后台每秒发送一次剩余时间
            launch(Dispatchers.Default) {
                while (true) {
                    if (CountdownState.countdownJob?.isActive == true) {
                        // The channel has no buffer, so each send waits for the main loop to
                        // receive it. From 120, the loop sends 120 down to 0 and then -1, which is
                        // 122 sends.
                        CountdownState.countdownChannel.send(SecurityConfig.defaultTimeout)
                        SecurityConfig.defaultTimeout--
                        delay(1000)
                        if (SecurityConfig.defaultTimeout < 0) {
                            CountdownState.countdownChannel.send(SecurityConfig.defaultTimeout)
                            // Clearing the job makes the next loop check and the next start see no
                            // running countdown.
                            CountdownState.countdownJob = null
                            break
                        }
                    } else {
                        break
                    }
                }
            }
            // 主线程接收剩余时间并刷新按钮，小于 0 时恢复初始状态
            for (seconds in CountdownState.countdownChannel) {
                if (seconds < 0) {
                    // Writing 120 back marks the countdown idle for setup and for the canStart
                    // guard.
                    SecurityConfig.defaultTimeout = 120
                    isClickable = true
                    setBackgroundResource(normalBackground)
                    setText(btnText)
                    // The sender has ended: this receiver ends too, so no stale receiver takes
                    // the next countdown's ticks.
                    break
                } else {
                    info { "${CountdownState.countdownJob.toString()}:倒计时 $seconds s" }
                    text = ("$seconds s")
                }
            }
        }
    }
}
