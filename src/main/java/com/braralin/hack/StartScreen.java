/*
 * A singleton that loads the native "hack" library before creating its only instance, and forwards
 * two calls to native methods.
 */
package com.braralin.hack;

public class StartScreen
{
	private static final StartScreen startScreenInstance;
	static
	{
		System.loadLibrary("hack");
		startScreenInstance = new StartScreen();
	}

	public static StartScreen getInstance()
	{
		return startScreenInstance;
	}

	private StartScreen()
	{
	}

	public native void SetupGameRoot(long root);
	public void setupGameRoot(long root)
	{
		SetupGameRoot(root);
	}

	public native void Clean();
	public void clean()
	{
		Clean();
	}
}
