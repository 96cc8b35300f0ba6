/*
 * Wraps one send onto a SuspendSender: when invoked, the stored result is paired with the code and
 * success flag and sent.
 */
package app.sign

import channels.SuspendSender

class DownloadApkSuspendBlock(
    val resultFlow: SuspendSender<Pair<Pair<Int, String>, Pair<Int, Boolean>>>,
    val result: Pair<Int, String>,
    val code: Int,
    val success: Boolean
) {
    suspend operator fun invoke(
    ) {

        resultFlow.sendSuspend(
            Pair(
                result, Pair(
                    code,
                    success
                )
            )
        )
    }
}
