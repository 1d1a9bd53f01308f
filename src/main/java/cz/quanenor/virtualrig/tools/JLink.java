/*
 * Label with a hand cursor that passes its URL to Utils.openFile on each click; the URL is read at
 * click time, so setUrl can be called whenever.
 */
package cz.quanenor.virtualrig.tools;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

public class JLink extends JLabel
{
	public JLink()
	{
		super();
		this.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {												
				// A null or empty URL makes a click do nothing.
				if (_url != null && _url.length() > 0)
				{
					Utils.openFile(_url);
				}
		   }
		});
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}

	String _url;			
	public String getUrl()
	{
		return _url;
	}
	public void setUrl(String url)
	{
		_url = url;
	}
}
