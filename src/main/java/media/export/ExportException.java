/*
 * A checked exception with an int code; the private constructor leaves wrap, which takes only a
 * RuntimeException cause, as the way to build one.
 */
package media.export;

public final class ExportException extends Exception
{
	public final int code;


	private ExportException(Throwable cause, int code)
	{
		super(cause);
		this.code = code;
	}

	public static ExportException wrap(RuntimeException cause, int code)
	{
		return new ExportException(cause, code);
	}
}
