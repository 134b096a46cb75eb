package jp.valdefen.sakura;

public class ProxyGetter {
  /**
   * Returns "host", "host:port", optionally followed by a newline and the non-proxy host list, or
   * null when no proxy host is set. The non-proxy list always comes from the http key, even for
   * https.
   */
  public static String getNetworkProxySettings(boolean isHttps) {
    String proxyHostName = isHttps ? "https.proxyHost" : "http.proxyHost";
    String proxyPortName = isHttps ? "https.proxyPort" : "http.proxyPort";
    String proxyDoNotName = "http.nonProxyHosts";

    String httpProxyHost = System.getProperties().getProperty(proxyHostName);

    if (httpProxyHost == null || "".equals(httpProxyHost)) {
      return null;
    }

    StringBuilder builder = new StringBuilder(httpProxyHost);

    String httpProxyPort = System.getProperties().getProperty(proxyPortName);
    if (httpProxyPort != null && !"".equals(httpProxyPort)) {
      builder.append(":").append(httpProxyPort);
    }

    String httpProxyDoNotHosts = System.getProperties().getProperty(proxyDoNotName);
    if (httpProxyDoNotHosts != null && !"".equals(httpProxyDoNotHosts)) {
      builder.append('\n');
      builder.append(httpProxyDoNotHosts);
    }

    return builder.toString();
  }
}
