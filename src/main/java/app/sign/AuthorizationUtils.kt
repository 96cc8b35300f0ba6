/*
 * Sends authorization requests through HttpClient.post, each with a loading dialog built from the
 * given fragment, and routes replies by status code to toasts or alerts on that fragment.
 * Cancelling a list of one-to-one ids runs as a chain in which each successful reply sends the
 * request for the next id, so requests go out one at a time in list order. The certificate list
 * hands the raw reply body to the caller. The cloud upload fills the caller's map before posting
 * it.
 */
package app.sign

import app.account.AccountSession
import app.account.ServerUrls
import app.account.clearLoginInfo
import app.account.saveLoginCache
import app.ui.BaseFragment

object AuthorizationUtils {
    fun authorizeOneToOneIds(
        newOneToOneIds: ArrayList<Long>,
        fg: BaseFragment,
        params: HashMap<String, String>,
        showRescanAlert: Boolean,
        onFinished: (() -> Unit)?
    ) {
        authorizeNext(params, newOneToOneIds, fg, showRescanAlert, onFinished, 0)
    }

    // Sends one request per id and continues with the next id after each success
    fun authorizeNext(
        params: HashMap<String, String>,
        ids: ArrayList<Long>,
        fg: BaseFragment,
        showRescanAlert: Boolean,
        onFinished: (() -> Unit)?,
        index: Int
    ) {
        // The same params map is passed through every step and only this key is rewritten per id.
        // An empty ids list throws here before any request, because index starts at 0.
        params["One2OneIdStrs"] = ids[index].toString()
        val dialog = createLoadingDialog(fg.requireContext())
        HttpClient.post(
            ServerUrls.cancelAuthorizedCertUrl,
            params,
            "取消授权",
            dialog,
            callback = { result ->
                if(result.first==200){
                    // On success next becomes index + 1. With three ids, index 2 gives next 3,
                    // which equals the size and ends the chain.
                    var next = index;
                    if(next<ids.size){
                        next +=1;
                    }
                    if(next==ids.size){
                        // When the rescan alert is shown, onFinished is not invoked, and the
                        // alert's button only dismisses it.
                        if(showRescanAlert){
                            showFragmentAlert(fragment = fg,"提示","原授权已经成功取消,请重新扫码", "", "知道了", null, null, { d, _ -> d.dismiss() });
                        }else{
                            onFinished?.invoke()
                        }
                    }else{
                        authorizeNext(params,ids,fg,showRescanAlert,onFinished,next);
                    }
                }else if(result.first==813){
                    clearLoginInfo();
                    saveLoginCache(fg.requireContext())
                    showFragmentToastWithDefaults(fg,"登录已经过期，请重新登录");
                }else if(result.first==815){
                    showFragmentToastWithDefaults(fg,"未找到对应的授权信息");
                }else{
                    showFragmentToastWithDefaults(fg,result.second,3)
                }
            }
        )
    }

    /**
     * fg is force-unwrapped below, so a null fragment throws before any request is made.
     */
    fun fetchCertList(fg: BaseFragment?, params: Map<String, String>, onResult: (String) -> Unit) {
        val authorizedCertListUrl = ServerUrls.authorizedCertListUrl
        var requestUrl = "$authorizedCertListUrl/1/10001"
        requestUrl = "$requestUrl?nodeId=${AccountSession.nodeId}"
        val dialog = createLoadingDialog(
            fg!!.requireContext(),
            "请稍后"
        )
        HttpClient.post(
            url = requestUrl,
            map = params,
            logTag = "授权出的证书列表",
            dialog = dialog,
            callback = {
                when (it.first) {
                    // Unlike the cancel and upload flows, 813 here does not clear login info.
                    // Dismissing the toast runs a ReloadAction built for this fragment.
                    813 -> {
                        showFragmentToastWithDefaults(
                            fg,
                            "登录已经过期，请重新登录",
                            onDismiss = ReloadAction(fg)
                        )
                    }

                    200 -> {
                        // On 200 the caller receives the reply body text unparsed.
                        onResult.invoke(it.second)
                    }

                    else -> {
                        showFragmentToastWithDefaults(fg, "错误:${it.second}")
                    }
                }
            }
        )
    }

    fun uploadCloudAuthorization(
        qrId: String,
        newOneToOneId: Long,
        newPin: String,
        notAfter: String,
        ipPort: String,
        fg: BaseFragment,
        params: HashMap<String, String>,
    ) {
        // These keys are written into the caller's own map, so the map stays changed after the
        // call, and any keys it already held are sent too.
        params["QrId"] = qrId
        params["NewOneToOneId"] = newOneToOneId.toString()
        params["NewPin"] = newPin
        params["AuthorAfter"] = notAfter
        val url = "$ipPort/extra/common/uploadNewOne2OneId"
        val dialog = createLoadingDialog(fg.requireContext())
        HttpClient.post(url, params,"取消授权",dialog, callback = {
            if(it.first==200){
                showFragmentToastWithDefaults(fg,"云签授权成功",2);
            }else if(it.first==813){
                clearLoginInfo();
                saveLoginCache(fg.requireContext())
                showFragmentToastWithDefaults(fg,"登录已经过期，请重新登录");
            }else if(it.first==815){
                showFragmentToastWithDefaults(fg,"未找到该二维码对应的信息");
            }else{
                showFragmentToastWithDefaults(fg,it.second,3)
            }
        })
    }
}
