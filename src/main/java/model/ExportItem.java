/*
 * A mutable holder of one path, null until it is set.
 */
package model;

public final class ExportItem
{
	public String path;
}
