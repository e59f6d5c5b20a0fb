/*
 * Singleton for native back navigation: isEmpty asks whether the stack is empty, and onBackPressed
 * returns the native result of a back press.
 */
package com.braralin.hack;

public class NavigationStack
{
	private static final NavigationStack navigationStackInstance = new NavigationStack();
	public static NavigationStack getInstance() {
		return navigationStackInstance;
	}

	private NavigationStack() {}
	public native boolean IsEmpty();
	public boolean isEmpty() {
		return IsEmpty();
	}
	public native boolean OnBackPressed();
	public boolean onBackPressed() {
		return OnBackPressed();
	}
}
