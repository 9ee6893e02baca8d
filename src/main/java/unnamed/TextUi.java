/*
 * Text and screen helpers: splitText and wrapText break a string into lines that fit a pixel
 * width, and drawFooterColor draws left and right labels along the bottom edge. loadImage returns
 * a resource image or null, and openMoreGames asks the platform to open a fixed address and then
 * exits. The layout values are shared statics, and lineHeight is fixed when the class loads, as
 * the font height plus 2.
 */
package unnamed;

import game.appMIDlet;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextUi
{
	public static Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
	public static int lineHeight = defaultFont.getHeight() + 2;
	
	public static int screenWidth = 240;
	public static int screenHeight = 320;
	
	public static final String[] splitText(String text, int maxWidth)
	{
		return wrapText(text, maxWidth, defaultFont, '|');
	}

	public static final String[] wrapText(String text, int maxWidth, Font font, char separator)
	{
		Vector lineList = new Vector();
		int lineWidth = 0;
		int pos = 0;
		String line = "";
		// A line is only emitted at a separator or at the width limit, so a '|' is appended; with
		// splitText's '|' this closes the final line, and empty text yields one empty line.
		if (!text.endsWith("|"))
			text = text + "|";
		while (pos < text.length())
		{
			char c;
			if (((c = text.charAt(pos)) == '\n') || (c == '\r'))
				pos++;
			else
			{
				// A character that reaches maxWidth is not consumed, so it starts the next line.
				// With widths of 6 and a limit of 20, "abcd|" gives "abc" and "d".
				if (((lineWidth += font.charWidth(c)) >= maxWidth) || (c == separator))
				{
					if (c == separator)
						pos++;
					lineList.addElement(line);
					lineWidth = 0;
					line = "";
				}
				else
				{
					line = line + c;
					pos++;
				}
			}
		}
		String[] lines = new String[lineList.size()];
		for (int k = 0; k < lines.length; k++)
			lines[k] = ((String) lineList.elementAt(k));
		System.gc();
		return lines;
	}

	public static final void drawFooter(Graphics g, String left, String right)
	{
		drawFooterColor(g, left, right, 16777215);
	}

	public static final void drawFooterColor(Graphics graphics, String leftText, String rightText, int color)
	{
		graphics.setColor(color);
		graphics.setFont(defaultFont);
		if (leftText != null && !leftText.equals(""))
			graphics.drawString(leftText, 2, screenHeight - 2 - lineHeight, 0);
		if (rightText != null && !rightText.equals(""))
			graphics.drawString(rightText, screenWidth - 2 - defaultFont.stringWidth(rightText), screenHeight - 2 - lineHeight, 0);
	}

	public static final Image loadImage(String fileName)
	{
		Image img = null;
		try
		{
			img = Image.createImage(fileName);
		}
		catch (IOException e)
		{
			System.out.println("Image load error:" + fileName);
			e.printStackTrace();
		}
		return img;
	}

	public static final void openMoreGames()
	{
		try {
			appMIDlet.instance.platformRequest("http://moregames.example/go");
		} catch (ConnectionNotFoundException e) {
			e.printStackTrace();
		}
		finally {
			// This exits whether or not the request succeeded.
			appMIDlet.instance.exitApp();
		}
	}
}
