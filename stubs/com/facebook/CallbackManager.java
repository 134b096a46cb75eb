// Stand-in for the Facebook SDK's CallbackManager (SDK not available here):
// hands each activity result to the handler registered for its request code.
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

public final class CallbackManager {
	/** Factory. */
	public static final class Factory {
		public static CallbackManager create() {
			return new CallbackManager();
		}
	}

	private final Map<Integer, BiConsumer<Integer, Intent>> handlers = new HashMap<>();

	private CallbackManager() {}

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
