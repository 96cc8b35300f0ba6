// Stand-in for the app's platform server, which cannot be had: started alone.
// Arguments (all optional): api=48086 cert=48088 web=48080, and to publish a client:
// apk=FILE versionCode=N versionName=X [clientName=NAME] [forcibly=true].
package platform

import java.io.File

fun main(args: Array<String>) {
    val a = args.associate { it.substringBefore('=') to it.substringAfter('=', "") }
    val server = PlatformServer(
        a["api"]?.toInt() ?: 48086, a["cert"]?.toInt() ?: 48088, a["web"]?.toInt() ?: 48080,
    ).start()
    a["apk"]?.let {
        val f = File(it)
        server.publishClient(a["versionCode"]?.toLong() ?: 1, a["versionName"] ?: "1.0", a["changeList"] ?: "",
            a["clientName"] ?: f.name, a["forcibly"] == "true", f.readBytes())
    }
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    println("[platform] api https://127.0.0.1:${server.apiPort}  cert https://127.0.0.1:${server.certPort}  " +
        "web http://127.0.0.1:${server.webPort}  websocket ${server.wsUrl}")
}
