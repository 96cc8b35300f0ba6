package app.cert

class PinSubmitCallback(private val page: CertFragment) : ((String) -> Unit) {
    /**
     * Starts the chain: projects, appId, real-name check, certificate list, then applyForCert.
     */
    override fun invoke(commonPin: String) {
        // App查询登陆项目
        page.queryBoundProjects(AppIdCallback(page, commonPin))
    }

}
