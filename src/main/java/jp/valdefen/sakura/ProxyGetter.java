/*
 * Builds a proxy description from JVM system properties: the host, then ":port" if a port is set,
 * then a newline and the non-proxy host list if one is set. Returns null when no host property is
 * set.
 */
package jp.valdefen.sakura;

public class ProxyGetter {
  public static String getNetworkProxySettings(boolean isHttps) {
    String proxyHostName = isHttps ? "https.proxyHost" : "http.proxyHost";
    String proxyPortName = isHttps ? "https.proxyPort" : "http.proxyPort";
    // The non-proxy list is read from the http property for both schemes.
    String proxyDoNotName = "http.nonProxyHosts";

    String proxyHost = System.getProperties().getProperty(proxyHostName);

    if (proxyHost == null || "".equals(proxyHost)) {
      return null;
    }

    // For example, host h, port 8080 and no exclusions give "h:8080".
    StringBuilder builder = new StringBuilder(proxyHost);

    String proxyPort = System.getProperties().getProperty(proxyPortName);
    if (proxyPort != null && !"".equals(proxyPort)) {
      builder.append(":").append(proxyPort);
    }

    String httpProxyDoNotHosts = System.getProperties().getProperty(proxyDoNotName);
    if (httpProxyDoNotHosts != null && !"".equals(httpProxyDoNotHosts)) {
      builder.append('\n');
      builder.append(httpProxyDoNotHosts);
    }

    return builder.toString();
  }
}
