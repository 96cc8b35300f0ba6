package app.test

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import app.sign.CryptoUtils
import app.sign.MyUIsKt
import app.sign.WriteLogTask

/**
 * Simulates the performance test steps and shows a loading dialog for each step.
 */
internal suspend fun CoroutineScope.perfTest(names: Array<String>, fragment: ScanFragment) {
    // Steps run strictly one after another, each with its own loading dialog that stays up until
    // that step finishes.
    names.forEachIndexed { itemIndex, name ->
        val dialog = MyUIsKt.createLoadingDialog(
            fragment.requireContext(),
            "性能测试,$name,请稍候...",
        )
        dialog.show()

        val job = async {
            perfTestStep(itemIndex, fragment, name)
        }
        // Awaiting right after async makes each step finish before the next dialog opens; the
        // dialog closes also when the scope is cancelled.
        try {
            job.await()
        } finally {
            dialog.dismiss()
        }
    }
    MyUIsKt.showFragmentToastWithDefaults(
        fragment,
        "性能测试,完成",
    )
}

/**
 * One fake async step with variable sleep.
 */
private suspend fun perfTestStep(i: Int, fragment: ScanFragment, name: String) {
    // Only the steps 0 to 9 log their start
    if (i in 0..9) {
        if (Log.isLoggable(fragment.loggerTag, Log.INFO)) {
            Log.i(fragment.loggerTag, "${name}开始")
        }
        // Log writes go to GlobalScope, so they are neither awaited nor cancelled with this scope.
        GlobalScope.launch(Dispatchers.IO) {
            WriteLogTask("${name}开始")
        }
    }
    // 随机模拟耗时操作
    val randomTime = when (i) {
        0 -> CryptoUtils.randomLong(100, 130)
        1 -> CryptoUtils.randomLong(420, 500)
        // delay takes milliseconds, so step 2 waits about 80 seconds and step 5 anywhere from 3 to
        // 32 seconds.
        2 -> CryptoUtils.randomLong(80000, 80600)
        3 -> CryptoUtils.randomLong(5500, 6000)
        4 -> CryptoUtils.randomLong(14000, 15000)
        5 -> CryptoUtils.randomLong(3000, 32000)
        6 -> CryptoUtils.randomLong(2800, 3000)
        7 -> CryptoUtils.randomLong(4700, 5000)
        8 -> CryptoUtils.randomLong(2800, 2900)
        9 -> CryptoUtils.randomLong(4600, 4800)
        else -> CryptoUtils.randomLong(900, 1500)
    }
    delay(randomTime)

    if (Log.isLoggable(fragment.loggerTag, Log.INFO)) {
        Log.i(fragment.loggerTag, "${name}结束")
    }
    // The end is logged for every index, including those above 9 whose start was never logged.
    GlobalScope.launch(Dispatchers.IO) {
        WriteLogTask("${name}结束")
    }
}
