package cz.quanenor.virtualrig.tools;

/**
 * Same as Runnable, but can return result.
 */
public interface RunnableWithResult
{
	/**
	 * Unlike Runnable, any Throwable may escape, so callers must handle checked exceptions too.
	 */
	Object run() throws Throwable;
}
