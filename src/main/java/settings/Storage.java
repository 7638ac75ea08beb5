/*
 * True only when the state is MEDIA_MOUNTED, so a read-only mount gives false.
 */
package settings;

import android.os.Environment;

public final class Storage
{
	public static boolean isWritable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
