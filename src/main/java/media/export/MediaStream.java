/*
 * An interface with no members.
 */
package media.export;

public interface MediaStream
{
}
