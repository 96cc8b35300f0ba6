package softkey

import com.briralia.sclandroidclient.softkeyServer.SoftkeyServerService
import com.koushikdutta.async.http.server.AsyncHttpServerRequest
import com.koushikdutta.async.http.server.AsyncHttpServerResponse
import com.koushikdutta.async.http.server.HttpServerRequestCallback

/** GET .../ping: answers 200 with the host app's package name while the softkey server runs. */
class PingHandler(private val service: SoftkeyServerService) : HttpServerRequestCallback {
    override fun onRequest(request: AsyncHttpServerRequest, response: AsyncHttpServerResponse) {
        response.send(service.packageName)
    }
}
