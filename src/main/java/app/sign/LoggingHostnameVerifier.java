/*
 * Checks TLS hostnames with the platform's default HttpsURLConnection verifier after logging which
 * endpoint triggered the check. Each constructor fixes the type of the owner, and kind records
 * which one it was, so that verify can cast owner back and read its url or address for the log
 * line.
 */
package app.sign;

import android.util.Log;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import app.http.HttpClient;

public final class LoggingHostnameVerifier implements HostnameVerifier {
    public final int kind;
    public final Object owner;

    public LoggingHostnameVerifier(SslHost sslHost) {
        this.kind = 0;
        this.owner = sslHost;
    }

    public LoggingHostnameVerifier(HttpClient httpClient) {
        this.kind = 1;
        this.owner = httpClient;
    }

    @Override // javax.net.ssl.HostnameVerifier
    public final boolean verify(String hostname, SSLSession session) {
        // Kind 0 comes only from the SslHost constructor, and any other value is treated as an
        // HttpClient.
        switch (this.kind) {
            case 0:
                SslHost sslHost = (SslHost) this.owner;
                Log.i("https---", "----htts-----HostnameVerifier verify()----htts-----" + sslHost.url);
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            default:
                HttpClient httpClient = (HttpClient) this.owner;
                Log.i("https---", "----htts-----HostnameVerifier verify()----htts-----" + httpClient.address);
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    }
}
