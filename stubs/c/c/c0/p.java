// Stand-in for the Facebook SDK's LoginResult (obfuscated c.c.c0.p; SDK not available here):
// the token a login granted.
package c.c.c0;

import c.c.a_2;

public final class p {
	public final a_2 token;

	public p(a_2 token) {
		this.token = token;
	}
}
