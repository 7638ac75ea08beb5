/*
 * Keeps the first 127 characters, so a 200-character name loses its last 73; shorter names come
 * back unchanged.
 */
package common;

public final class TextUtil
{
	// android.os.Trace rejects section names longer than 127 characters.
	public static String toSectionName(String name)
	{
		return name.length() > 127 ? name.substring(0, 127) : name;
	}
}
