package app.api

import com.koushikdutta.async.http.server.AsyncHttpServerRequest
import com.koushikdutta.async.http.server.AsyncHttpServerResponse
import com.koushikdutta.async.http.server.HttpServerRequestCallback

/** POST .../demo: answers 200 with the content type the request was sent with. */
class ContentTypeHandler : HttpServerRequestCallback {
    override fun onRequest(request: AsyncHttpServerRequest, response: AsyncHttpServerResponse) {
        response.send(request.headers.get("Content-Type").orEmpty())
    }
}
