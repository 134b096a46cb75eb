// Stand-in for Play services' OnCompleteListener (not available here): told when a Task finishes.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
	void onComplete(Task<TResult> task);
}
