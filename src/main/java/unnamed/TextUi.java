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
	
	public static final String[] splitText(String paramString, int paramInt)
	{
		return wrapText(paramString, paramInt, defaultFont, '|');
	}

	public static final String[] wrapText(String paramString, int paramInt1, Font paramFont, char paramChar)
	{
		String[] arrayOfString = (String[]) null;
		Vector localVector = new Vector();
		int i = 0;
		int j = 0;
		String str = "";
		if (!paramString.endsWith("|"))
			paramString = new StringBuffer(String.valueOf(paramString)).append("|").toString();
		while (j < paramString.length())
		{
			char c;
			if (((c = paramString.charAt(j)) == '\n') || (c == '\r'))
				j++;
			else
			{
				if (((i += paramFont.charWidth(c)) >= paramInt1) || (c == paramChar))
				{
					if (c == paramChar)
						j++;
					localVector.addElement(str);
					i = 0;
					str = "";
				}
				else
				{
					str = new StringBuffer(String.valueOf(str)).append(c).toString();
					j++;
				}
			}
		}
		arrayOfString = new String[localVector.size()];
		for (int k = 0; k < arrayOfString.length; k++)
			arrayOfString[k] = ((String) localVector.elementAt(k));
		System.gc();
		return arrayOfString;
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
			appMIDlet.instance.exitApp();
		}
	}
}
