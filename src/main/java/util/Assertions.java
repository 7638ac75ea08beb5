/*
 * A failing check throws IllegalArgumentException with the message, or NullPointerException or
 * IllegalStateException without one; passing checks just return.
 */
package util;

public final class Assertions
{
	public static void checkArgument(String message, boolean condition)
	{
		if(!condition)
			throw new IllegalArgumentException(message);
	}

	public static void checkNotNull(Object value)
	{
		if(value == null)
			throw new NullPointerException();
	}

	public static void checkState(boolean condition)
	{
		if(!condition)
			throw new IllegalStateException();
	}
}
