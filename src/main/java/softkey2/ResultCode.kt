/*
 * Pairs each outcome with a numeric code and message: 200 for success, otherwise 404 or negative.
 */
package softkey2

enum class ResultCode(val code: Int, val message: String) {
    SUCCESS(200, "操作成功"),
    ERROR_UNKNOW_ERROR(404, "错误的请求"),
    ERROR_DONOT_INISTALL_HOST_APP(-1, "没有安装晨星令牌app"),
    ERROR_REQUEST_TIMEOUT(-2, "请求超时"),
    ERROR_NEED_START_HOST(-3, "需要启动宿主app"),
    ERROR_PARAMS_ERROR(-4, "参数错误")
}
