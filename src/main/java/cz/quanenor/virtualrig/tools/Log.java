package cz.quanenor.virtualrig.tools;

import java.io.File;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.LogRecord;

/**
 * Stores program logs in a text file.
 * <p>
 * Log line format: time prefix, [thread name], message
 */
public final class Log
{
	/** Log file name. Valid if logging has been successfully set up. */
	private static File _logFile;
	/** Writer used for writing to the _logFile. */
	private static PrintWriter _writer;
	/** Newline string for the current platform. */
	private static String _newline;
	/** Formats time prefix of logs. */
	private static SimpleDateFormat _timePrefixFormat;

	/** True when write in progress. Used to prevent recursion. */
	private static boolean _alreadyLogging = false;

	/**
	 * If setup fails, the error is only printed and _writer stays null; later writes then throw
	 * inside write or exception and are caught there.
	 */
	static
	{
		try
		{
			_newline = Utils.getNewline();

			_timePrefixFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss.SSS");

			// Log file
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
			String date = dateFormat.format(new Date());
			// The timestamp prefix gives each run its own temp file name, for example
			// "VirtualRig_2020_01_31_12_00_00" plus random digits.
			File logFile = File.createTempFile("VirtualRig_" + date, ".log");
			_writer = new PrintWriter(logFile, "UTF-8");
			_logFile = logFile;

			System.out.println("Logging to file " + logFile.getAbsolutePath());
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
		}
	}

	private Log()
	{
	}

	public synchronized static File getFile()
	{
		// Only checked when assertions are enabled; otherwise null is returned if setup failed.
		assert _logFile != null;
		return _logFile;
	}

	public static String getTimePrefix()
	{
		Date dt = new Date();
		// SimpleDateFormat is not thread-safe, and this method is not synchronized, although write
		// and exception call it while holding the class lock.
		return _timePrefixFormat.format(dt);
	}

	public synchronized static void write(final String s)
	{
		if (s == null || s.length() == 0)
			return;

		// The flag stops re-entry on the same thread, for example when code reached from inside
		// write logs again; other threads are already held off by synchronized.
		if (_alreadyLogging)
			return;	// prevent recursion

		try
		{
			_alreadyLogging = true;

			System.out.println(s);

			_writer.write(getTimePrefix());
			_writer.write("[");
			Thread t = Thread.currentThread();
			String name = t.getName();
			if (name != null)
				_writer.write(name);
			else
				_writer.write(Long.toString(t.getId()));	// Print ID if thread name not set
			_writer.write("]: ");
			_writer.write(s);
			_writer.write(_newline);
			_writer.flush();
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			// The flag is cleared in finally so that a failed write does not disable logging for
			// good.
			_alreadyLogging = false;
		}
	}

	public static void exception(String s, Throwable ex)
	{
		// This overload is not synchronized, so a line from another thread may appear between the
		// message and its stack trace.
		write(s);
		exception(ex);
	}

	public synchronized static void exception(Throwable ex)
	{
		if (ex == null)
			return;

		if (_alreadyLogging)
			return;	// prevent recursion

		try
		{
			_alreadyLogging = true;

			ex.printStackTrace();

			_writer.write(getTimePrefix());
			_writer.write("[");
			Thread t = Thread.currentThread();
			String name = t.getName();
			if (name != null)
				_writer.write(name);
			else
				_writer.write(Long.toString(t.getId()));	// Print ID if thread name not set
			_writer.write("]: ");
			ex.printStackTrace(_writer);
			_writer.write(_newline);
			_writer.flush();
		}
		catch (Throwable ex2)
		{
			ex2.printStackTrace();
		}
		finally
		{
			_alreadyLogging = false;
		}
	}

	public static String logRecordToString(LogRecord rec)
	{
		if (rec == null)
			return "null";

		StringBuilder s = new StringBuilder(150);
		s.append("Level<"); s.append(rec.getLevel());
		s.append(">\nLoggerName<"); s.append(rec.getLoggerName());
		s.append(">\nMessage<"); s.append(rec.getMessage());
		s.append(">\nCurrentMillis<"); s.append(rec.getMillis());
		s.append(">\nParams");
		Object[] params = rec.getParameters();
		if (params == null)
			s.append("<null>\n");
		else for (int i = 0; i < params.length; i++)
		{
			s.append("  Param # <");
			s.append(i);
			s.append(" value ");
			s.append(params[i]);
			s.append(">\n");
		}
		s.append("ResourceBundle<"); s.append(rec.getResourceBundle());
		s.append(">\nResourceBundleName<"); s.append(rec.getResourceBundleName());
		s.append(">\nSequenceNumber<"); s.append(rec.getSequenceNumber());
		s.append(">\nSourceClassName<"); s.append(rec.getSourceClassName());
		s.append(">\nSourceMethodName<"); s.append(rec.getSourceMethodName());
		s.append(">\nThread Id<"); s.append(rec.getThreadID());
		s.append(">\nThrown<"); s.append(rec.getThrown()); s.append(">");
		return s.toString();
	}

	/** Newline used by the current platform. */
	public static String newLine() { return _newline; }
}
