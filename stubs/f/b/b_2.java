// Stand-in for f.b.b_2 (obfuscated library helper, not available here): the permissions a login
// asks for, which are none.
package f.b;

import java.util.Collections;
import java.util.List;

public final class b_2 {
	private b_2() {}

	public static List<String> a() {
		return Collections.emptyList();
	}
}
