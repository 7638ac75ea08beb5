/*
 * hasFlag needs every bit of flag set in flags, so a flag of 0 is always true; clear resets flags
 * but keeps timeUs.
 */
package decoder;

public class Buffer
{
	public int flags;
	public long timeUs;


	public boolean hasFlag(int flag)
	{
		return (flags & flag) == flag;
	}

	public void clear()
	{
		flags = 0;
	}
}
