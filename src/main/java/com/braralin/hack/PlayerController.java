/*
 * Singleton bridge for player data: it builds a native achievement array from Java Achievement
 * objects and sets the Firebase token in native code.
 */
package com.braralin.hack;

import com.braralin.cdoengine.Base;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PlayerController
{
	static
	{
		System.loadLibrary("hack");
	}

	private static final PlayerController playerControllerInstance = new PlayerController();
	public static PlayerController getInstance() {
		return playerControllerInstance;
	}

	private PlayerController() {}
	public native void AddAchievement(
		long achievements, String identifier, float completionRate);
	public native void FreeAchievements(long achievements);
	/**
	 * Starts from an empty native array and appends each achievement's identifier and completion
	 * in list order; the caller owns the returned handle and must release it with
	 * freeAchievementsArray.
	 */
	public long getAchievementsArray(final List<Achievement> achievements)
	{
		long array = Base.toArray(new ArrayList<>());
		Iterator<Achievement> iterator = achievements.iterator();
		while (iterator.hasNext())
		{
			Achievement achievement = iterator.next();
			AddAchievement(array, achievement.getIdentifier(), achievement.getCompletion());
		}
		return array;
	}
	public void freeAchievementsArray(final long array)
	{
		// FreeAchievements runs before Base.freeArray releases the array handle itself.
		FreeAchievements(array);
		Base.freeArray(array);
	}
	public native void SetFCMToken(String value);
	public void setFCMToken(String value) {
		SetFCMToken(value);
	}
}
