// Stand-in for the Facebook SDK's CallbackManager (obfuscated c.c.e_2; SDK not available here):
// hands each activity result to the handler registered for its request code.
package c.c;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

public final class e_2 {
	/** Factory. */
	public static final class a_2 {
		public static e_2 a() {
			return new e_2();
		}
	}

	private final Map<Integer, BiConsumer<Integer, Intent>> handlers = new HashMap<>();

	private e_2() {}

	/** Registers handler(resultCode, data) for requestCode, replacing any earlier one. */
	public void register(int requestCode, BiConsumer<Integer, Intent> handler) {
		handlers.put(requestCode, handler);
	}

	/** Hands a result to its handler; false when none is registered for requestCode. */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		BiConsumer<Integer, Intent> handler = handlers.get(requestCode);
		if (handler == null) return false;
		handler.accept(resultCode, data);
		return true;
	}
}
