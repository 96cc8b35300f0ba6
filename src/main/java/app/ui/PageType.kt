/*
 * Lists each page with its title and top bar settings: whether a bar is shown, plus optional left
 * and right icon pairs, each made of a resource and an id. Fields that are not passed default to
 * 0. Pages read these values through getTopBarOptions() to decide whether to build a bar.
 */
package app.ui

import com.briralia.sclandroidclient.R

enum class PageType(
    val title: String,
    val showTopBar: Boolean = true,
    val leftIconRes: Int = 0,
    val leftIconId: Int = 0,
    val rightIconRes: Int = 0,
    val rightIconId: Int = 0
) {
    /**
     * Pages without a top bar pass only title and false, so leftIconRes and leftIconId stay 0.
     */
    FG_HOME("主页", false),
    FG_FIRST("首页", false),
    FG_MINE("我的", false),
    /**
     * Every entry that shows a top bar passes the same back icon and left id 104, so changing that
     * icon means editing each of those entries.
     */
    FG_WEB_EXPLORER_BASE("基础浏览器", true, R.mipmap.icon_back_per_sign_up, 104),
    FG_CERT_LIST("证书列表", true, R.mipmap.icon_back_per_sign_up, 104),
    FG_MINE_USERINFO("账号信息", true, R.mipmap.icon_back_per_sign_up, 104),
    FG_MINE_ABOUT("关于我们", true, R.mipmap.icon_back_per_sign_up, 104),
    FG_MINE_SETTING("设置", true, R.mipmap.icon_back_per_sign_up, 104),
    FG_MINE_SETTING_PASSWORD_MODIFY("修改密码", true, R.mipmap.icon_back_per_sign_up, 104),
    FG_MINE_SETTING_PASSWORD_RESET("重置密码", true, R.mipmap.icon_back_per_sign_up, 104),
    FG_MINE_ABOUT_SUMMARY("简介", true, R.mipmap.icon_back_per_sign_up, 104),
    FG_TEST("测试", true, R.mipmap.icon_back_per_sign_up, 104),
    /**
     * Like FG_HOME, FG_FIRST and FG_MINE, this entry shows no bar, so its page frame gets no top
     * offset.
     */
    FG_LOGIN("登录", false),
    FG_REGISTER_TYPE_SELECT("账号注册", true, R.mipmap.icon_back_per_sign_up, 104),
    FG_REGISTER_PERSON("个人注册", true, R.mipmap.icon_back_per_sign_up, 104),
    FG_REGISTER_COMPANY("企业注册", true, R.mipmap.icon_back_per_sign_up, 104),
    FG_REGISTER_COMPANY_UPLOAD_ID_CARD("上传身份证照片", true, R.mipmap.icon_back_per_sign_up, 104),
    FG_REGISTER_COMPANY_INPUT_INFO("企业信息填写", true, R.mipmap.icon_back_per_sign_up, 104),
    FG_SIGN_IN_REQUEST_LIST("登录请求列表", true, R.mipmap.icon_back_per_sign_up, 104),
    FG_REAL_INFO("实名信息", true, R.mipmap.icon_back_per_sign_up, 104),
    /**
     * Six arguments here: the fifth and sixth fill rightIconRes and rightIconId, the only entries
     * that set them.
     */
    FG_PHONE_AUTHOR("手机登录授权", true, R.mipmap.icon_back_per_sign_up, 104, R.drawable.ic_refresh_000000, 109),
    FG_CLIENT_SIGNIN_MANAGER("终端登录管理", true, R.mipmap.icon_back_per_sign_up, 104, R.drawable.ic_refresh_000000, 109),
    FG_MULTIPLE_CLIENT_SIGNIN_MANAGER("多端登录管理", true, R.mipmap.icon_back_per_sign_up, 104, R.drawable.ic_refresh_000000, 109),
    FG_CANCEL_ACCOUNT("注销账号", true, R.mipmap.icon_back_per_sign_up, 104),
    FG_CANCEL_ACCOUNT_RESULT("注销账号结果", true, R.mipmap.icon_back_per_sign_up, 104)
}
