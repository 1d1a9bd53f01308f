package cz.quanenor.virtualrig.core;

/**
 * Checked exception for application errors, with an optional underlying cause.
 */
public class VirtualRigException extends Exception
{
	public VirtualRigException(String message)
	{
		super(message);
	}

	public VirtualRigException(String message, Throwable cause)
	{
		super(message, cause);
	}

}
