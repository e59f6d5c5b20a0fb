/*
 * Loads the native "hack" library on class load and wraps one static native call.
 */
package com.braralin.hack;

public class StoryScreenController
{
	static
	{
		System.loadLibrary("hack");
	}

	public native static void RegisterAnimationValues();
	public static void registerAnimationValues()
	{
		RegisterAnimationValues();
	}
}
