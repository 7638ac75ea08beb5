/*
 * Produces MediaStreams for ExportItems; isReady reports false unless an implementation overrides
 * it.
 */
package media.export;

import model.ExportItem;

public interface MediaSource
{
	default boolean isReady()
	{
		return false;
	}

	boolean hasMore();

	MediaStream prepare(ExportItem item) throws ExportException;

	MediaStream createSource(ExportItem item) throws ExportException;
}
