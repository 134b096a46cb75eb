// Stand-in for the LINE SDK's response codes (LineApiResponseCode; not available here).
package c.e.b;

public enum f_2 {
    SUCCESS, CANCEL, AUTHENTICATION_AGENT_ERROR, SERVER_ERROR, NETWORK_ERROR, INTERNAL_ERROR
}
