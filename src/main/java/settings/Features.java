/*
 * One process-wide flag, exportEnabled, which starts false and can be read and set atomically from
 * any thread.
 */
package settings;

import java.util.concurrent.atomic.AtomicBoolean;

public final class Features
{
	public static final AtomicBoolean exportEnabled = new AtomicBoolean();
}
