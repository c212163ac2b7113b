/*
 * A checked exception carrying only a message, with no cause.
 */
package com.me.tools.zcutil;

public class MEtrackInitializeException extends Exception
{
	public MEtrackInitializeException(final String message)
	{
		super(message);
	}
}
