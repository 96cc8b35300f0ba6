// Stand-in for the native certificate library's configuration (app.cert2, not served by any registry here):
// the platform address the library's self-test is given.
package app.cert2;

public class AppConfig {
    private String serverIp = "";
    private String serverPort = "";
    private String serverPath = "";

    public void setServerIp(String serverIp) { this.serverIp = serverIp; }

    public String getServerIp() { return serverIp; }

    public void setServerPort(String serverPort) { this.serverPort = serverPort; }

    public String getServerPort() { return serverPort; }

    public void setServerPath(String serverPath) { this.serverPath = serverPath; }

    public String getServerPath() { return serverPath; }
}
