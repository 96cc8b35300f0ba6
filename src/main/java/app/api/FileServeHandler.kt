package app.api

import android.content.Context
import android.os.Environment
import com.koushikdutta.async.http.server.AsyncHttpServerRequest
import com.koushikdutta.async.http.server.AsyncHttpServerResponse
import com.koushikdutta.async.http.server.HttpServerRequestCallback
import java.io.File

/**
 * GET <prefix><name>: sends the file <name> from the folder of [mode] (0 the app's files, 1 the log folder, 2 external
 * storage); 404 when it is absent, 403 for a name that climbs out of the folder with "..".
 */
class FileServeHandler(private val context: Context, private val prefix: String, private val mode: Int) : HttpServerRequestCallback {
    override fun onRequest(request: AsyncHttpServerRequest, response: AsyncHttpServerResponse) {
        val name = request.path.removePrefix(prefix)
        val root = when (mode) {
            0 -> context.filesDir
            1 -> context.getExternalFilesDir(null)
            else -> Environment.getExternalStorageDirectory()
        }
        if (name.contains("..")) response.code(403).end() else response.sendFile(File(root, name))
    }
}
