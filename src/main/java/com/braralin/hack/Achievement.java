/*
 * Holds one achievement's identifier and completion value, which PlayerController copies into a
 * native array; only completion has a setter.
 */
package com.braralin.hack;

public class Achievement
{
	String identifier = null;
	float completion = 0.f;
	public Achievement(String identifier, float completion)
	{
		this.identifier = identifier;
		this.completion = completion;
	}

	public String getIdentifier() {
		return identifier;
	}

	public float getCompletion() {
		return completion;
	}

	public void setCompletion(float completion)
	{
		this.completion = completion;
	}
}
