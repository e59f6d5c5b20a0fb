/*
 * Singleton that passes through to native code, which creates a screen as a long handle and later
 * releases that handle.
 */
package com.braralin.hack;

public class MainScreen
{
	static
	{
		System.loadLibrary("hack");
	}

	private static final MainScreen mainScreenInstance = new MainScreen();
	public static MainScreen getInstance() {
		return mainScreenInstance;
	}

	private MainScreen() {}
	public native long CreateScreen();
	public long createScreen() {
		return CreateScreen();
	}
	public native void ReleaseScreen(long screen);
	public void releaseScreen(long screen) {
		ReleaseScreen(screen);
	}
}
