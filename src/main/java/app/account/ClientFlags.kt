package app.account

/**
 * 客户端类型和状态标记
 */
object ClientFlags {

    /**
     * appSdk 则是 true，phone 则是 false，默认是 appSdk。
     */
    var isAppSdk = true;

    /**
     * Compared with "> 20", so isAttemptLimitReached turns true only at 21, not at 20.
     */
    var attemptCount: Int = 0
    var enabled: Boolean = true

    /** When true, SoftkeyServerService ignores the websocket's login confirmations. Nothing sets it. */
    var isCert: Boolean = false

    fun getClientType(): String {
        return if (!isAppSdk) "phone" else "appSdk";
    }

    /**
     * 计数是否超过 20
     */
    fun isAttemptLimitReached(): Boolean = attemptCount > 20;
}
