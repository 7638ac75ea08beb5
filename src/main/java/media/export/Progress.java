/*
 * A mutable holder of one percent value, the target that ExportStep.fillProgress fills.
 */
package media.export;

public final class Progress
{
	public int percent;
}
