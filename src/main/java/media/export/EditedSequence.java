/*
 * Declares one query, isEnabled, for the sequences that implement it.
 */
package media.export;

public interface EditedSequence
{
	boolean isEnabled();
}
