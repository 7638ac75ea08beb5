/*
 * Declares start, a Status query, a fill of a Progress that returns an int, and release.
 */
package media.export;

import common.Status;

public interface ExportStep
{
	void start();

	Status getStatus();

	int fillProgress(Progress target);

	void release();
}
