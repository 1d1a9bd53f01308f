/*
 * Builds a short report of the product version, the Java runtime and the operating system from the
 * JVM's system properties. It is formatted either as plain text lines or as an HTML fragment with
 * bold labels.
 */
package cz.quanenor.virtualrig.core;

import java.util.Properties;

import javax.swing.JDialog;

public final class SystemInfo
{
	private SystemInfo()
	{
	}

	public static String getSystemInfoText(boolean asHtml, JDialog dialogToDetectFontFrom)
	{
		Properties p = System.getProperties();
		StringBuilder sb = new StringBuilder(256);
		if (asHtml)
		{
			sb.append("<html>");
			sb.append("<div style='font-family: ");
			// The dialog's font family comes first in the CSS list so that it is preferred, and
			// the fixed families act as fallbacks.
			if (dialogToDetectFontFrom != null)
			{
				sb.append("\"");
				sb.append(dialogToDetectFontFrom.getFont().getFamily());
				sb.append("\" ");
			}
			sb.append("tahoma lucida arial; font-size: 11pt; color:#a5a7aa '>");
		}

		if (asHtml)
			sb.append("<b>Product Version:</b> ").append("VirtualRig\u2122 Studio 3.2.744 Pro").append("<br/>\n");
		else
			sb.append("Product Version: ").append("VirtualRig\u2122 Studio 3.2.744 Pro").append("\n");
		if (asHtml)
			sb.append("<b>Java:</b> ").append(getJavaInfo(p)).append("<br/>\n");
		else
			sb.append("Java: ").append(getJavaInfo(p)).append("\n");
		if (asHtml)
			sb.append("<b>System:</b> ").append(getOperatingSystemInfo(p)).append("<br/>\n");
		else
			sb.append("System: ").append(getOperatingSystemInfo(p)).append("\n");

		if (asHtml)
			sb.append("</div>\n");

		return sb.toString();
	}

	/**
	 * A missing OS name, version or architecture shows as N/A, while a missing language or
	 * encoding is left blank.
	 */
	static String getOperatingSystemInfo(Properties prop)
	{
		return prop.getProperty("os.name", "N/A") + " " + prop.getProperty("os.version", "N/A") + " running on " + prop.getProperty("os.arch", "N/A") + "; "
				+ prop.getProperty("user.language", "") + "; " + prop.getProperty("sun.jnu.encoding", "");
	}

	static String getJavaInfo(Properties prop)
	{
		return prop.getProperty("java.version", "N/A") + " " + prop.getProperty("java.vm.name", "N/A") + " " + prop.getProperty("java.vm.version", "N/A");
	}
}
