/*
 * Keeps a 33-slot table of resource image paths and loads each slot on demand with a per-slot
 * reference count, so callers pair loadImage with freeImage. It also holds the shared random
 * source, a centre-distance overlap test, routines that draw numbers from a strip of digit glyphs,
 * and record-store persistence for the ranking kept in GameConfig. Saving rewrites the whole store
 * so record ids start at 1, which is the layout readStore reads back.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class ImageBank
{
	public static RecordStore recordStore = null;
	public static final Random g_rnd            = new Random();
	
	/**
	 * Slots with no path assigned stay null.
	 */
	public static final String[] FILENAME = new String[33];
	public static final Image[]  g_image     = new Image[33];
		
	public static final byte[]  ref_count  = new byte[33];
	
	static
	{
		FILENAME[29] = "/glogo/words_moregame.png";
		FILENAME[30] = "/glogo/words_about.png";
		
		
		FILENAME[0] = "/back.png";
		FILENAME[1] = "/menuback.png";
		FILENAME[2] = "/menubar.png";
		FILENAME[3] = "/menubox.png";
		FILENAME[4] = "/menufont.png";
		FILENAME[5] = "/menuselect.png";
		FILENAME[6] = "/updownbar.png";
		FILENAME[7] = "/girlhead.png";
		FILENAME[8] = "/command.png";
		FILENAME[9] = "/0.png";
		FILENAME[10] = "/hero.png";
		FILENAME[11] = "/tip.png";
		FILENAME[12] = "/xman.png";
		FILENAME[13] = "/dog.png";
		FILENAME[14] = "/herohead.png";
		FILENAME[15] = "/numbercount.png";
		FILENAME[16] = "/g0.png";
		FILENAME[17] = "/g1.png";
		FILENAME[18] = "/g2.png";
		FILENAME[19] = "/g3.png";
		FILENAME[20] = "/g4.png";
		FILENAME[21] = "/g5.png";
		FILENAME[22] = "/g6.png";
		FILENAME[23] = "/over.png";
		FILENAME[24] = "/level.png";
		FILENAME[25] = "/levelfont.png";
		FILENAME[28] = "/msg.png";
	}

	/**
	 * Returns true only when this call did the loading. An already loaded slot is left as is, and
	 * its count is not raised.
	 */
	public static final boolean ensureLoaded(byte index)
	{
		if (g_image[index] == null)
		{
			loadImage(index);
			return true;
		}
		return false;
	}

	public static final Image getImage(byte index)
	{
		return g_image[index];
	}

	public static final void loadImageByte(byte index, byte ignored)
	{
		loadImage(index);
	}

	public static final void loadImage(int index)
	{
		try
		{
			if (g_image[index] == null)
			{
				g_image[index] = Image.createImage(FILENAME[index]);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		// The count rises on every call, even when the image was already present or failed to
		// load, so each call needs a matching freeImage.
		ref_count[index]++;
	}

	public static final void freeImage(int index)
	{
		ref_count[index]--;
		// When the count reaches zero, the image reference is dropped and a collection is
		// requested, so the next loadImage reads the file again.
		if (ref_count[index] <= 0)
		{
			g_image[index] = null;
			System.gc();
		}
	}

	public static final int nextRandom()
	{
		return g_rnd.nextInt();
	}

	public static final int randomRange(int min, int max)
	{
		// Equal bounds return min directly, because max - min would be zero in the modulo.
		if (min == max)
			return min;

		// For min < max the result lies in [min, max); min 3 and max 7 give abs(r) % 4 + 3, one of
		// 3 to 6.
		return Math.abs(nextRandom()) % (max - min) + min;
	}

	public static final boolean overlaps(int x1, int y1, int width1, int height1, int x2, int y2,
			int width2, int height2)
	{
		int halfWidth1 = width1 / 2;
		int halfHeight1 = height1 / 2;
		int halfWidth2 = width2 / 2;
		int halfHeight2 = height2 / 2;
		// Two boxes overlap unless, on either axis, their centres are farther apart than the sum
		// of their half sizes, so touching edges count. (0,0,10,10) and (10,0,10,10) have centres
		// 10 apart, which is not more than 5 + 5.
		if ((Math.abs(x1 + halfWidth1 - x2 - halfWidth2) > halfWidth1 + halfWidth2)
				|| (Math.abs(y1 + halfHeight1 - y2 - halfHeight2) > halfHeight1 + halfHeight2))
			return false;

		return true;
	}

	public static final byte[] toGlyphIndices(String text)
	{
		byte[] indices = new byte[text.length()];
		for (int i = 0; i < indices.length; i++)
		{
			// Maps characters to strip positions: '1' to '9' take 0 to 8, '-' takes 10, and every
			// other character, '0' included, takes 9.
			switch (text.charAt(i))
			{
			case '1':
				indices[i] = 0;
				break;
			case '2':
				indices[i] = 1;
				break;
			case '3':
				indices[i] = 2;
				break;
			case '4':
				indices[i] = 3;
				break;
			case '5':
				indices[i] = 4;
				break;
			case '6':
				indices[i] = 5;
				break;
			case '7':
				indices[i] = 6;
				break;
			case '8':
				indices[i] = 7;
				break;
			case '9':
				indices[i] = 8;
				break;
			case '-':
				indices[i] = 10;
				break;
			default:
				indices[i] = 9;
				break;
			}
		}
		return indices;
	}

	public static final void drawNumber(Image src, Graphics g, String text, int x, int y, int w, int h)
	{
		byte[] indices = toGlyphIndices(text);
		for (int i = 0; i < indices.length; i++)
		{
			g.setClip(x, y, w, h);
			// Shifting the strip left by index * w puts that glyph inside the clip. For "25" with
			// w = 8, the '2' strip is drawn at x - 8 and the next cell starts at x + 8.
			g.drawImage(src, x - indices[i] * w, y, 0);
			x += w;
		}
	}

	public static final void drawNumberAligned(Image src, Graphics g, String text, int x, int y, int w, int h, int totalLen, boolean fillBlank)
	{
		byte[] indices = toGlyphIndices(text);
		// Pads on the left to totalLen cells, so "42" with totalLen 4 starts two cells in. With
		// fillBlank the padding shows glyph 9; otherwise it stays empty. Text longer than totalLen
		// gets no padding.
		for (int i = 0; i < totalLen - indices.length; i++)
		{
			if (fillBlank)
			{
				g.setClip(x, y, w, h);
				g.drawImage(src, x - 9 * w, y, 0);
			}
			x += w;
		}
		for (int i = 0; i < indices.length; i++)
		{
			g.setClip(x, y, w, h);
			g.drawImage(src, x - indices[i] * w, y, 0);
			x += w;
		}
	}

	public static final void openAndLoad()
	{
		openStore();
		readStore();
		closeStore();
	}

	public static final void save()
	{
		writeStore();
	}

	public static final void openStore()
	{
		try
		{
			// The second argument creates the store if it does not exist.
			recordStore = RecordStore.openRecordStore("rwuCamping", true);
		}
		catch (Exception ex)
		{
			System.out.println("openRMS: " + ex);
		}
	}

	public static final void closeStore()
	{
		try
		{
			recordStore.closeRecordStore();
		}
		catch (Exception ex)
		{
			System.out.println("closeRMS: " + ex);
		}
	}

	public static final void deleteStore()
	{
		if (RecordStore.listRecordStores() != null)
		{
			try
			{
				RecordStore.deleteRecordStore("rwuCamping");
			}
			catch (Exception ex)
			{
				System.out.println("deleteRMS: " + ex);
			}
		}
	}

	public static final void writeStore()
	{
		// Deleting and re-creating the store makes the new records take ids from 1 in this order:
		// g_language, each score, each name, then newRecordRank.
		deleteStore();
		openStore();
		try
		{
			int i;
			byte[] arr;
			recordStore.addRecord(GameConfig.g_language, 0, GameConfig.g_language.length);
			for (i = 0; i < GameConfig.rankScores.length; i++)
			{
				arr = String.valueOf(GameConfig.rankScores[i]).getBytes();
				recordStore.addRecord(arr, 0, arr.length);
			}
			for (i = 0; i < GameConfig.rankScores.length; i++)
			{
				// A missing name is stored as the default name, so every slot has a record.
				if (GameConfig.rankNames[i] == null)
				{
					arr = GameConfig.defaultPlayerName.getBytes();
					recordStore.addRecord(arr, 0, arr.length);
				}
				else
				{
					arr = GameConfig.rankNames[i].getBytes();
					recordStore.addRecord(arr, 0, arr.length);
				}
			}
			arr = String.valueOf(GameConfig.newRecordRank).getBytes();
			recordStore.addRecord(arr, 0, arr.length);
			System.gc();
		}
		catch (Exception ex)
		{
			System.out.println("writeRMS is err");
		}
		closeStore();
	}

	public static final void readStore()
	{
		int i = 0;
		// record 1 holds g_language, the scores start at record 2
		int k = 2;
		// Each record is read into this 7-byte buffer, so stored values must fit in 7 bytes. Any
		// exception ends reading silently and leaves the fields not yet read unchanged.
		byte[] local = new byte[7];
		try
		{
			for (i = 0; i < local.length; i++)
				local[i] = 0;
			i = 0;
			// An empty store fills in default names and leaves the scores as they are.
			if (recordStore.getNumRecords() <= 0)
			{
				for (int m = 0; m < GameConfig.rankScores.length; m++)
					GameConfig.rankNames[m] = GameConfig.defaultPlayerName;

				return;
			}
			for (i = 0; i < GameConfig.rankScores.length; i++)
			{
				for (int n = 0; n < local.length; n++)
					local[n] = 0;
				int length = recordStore.getRecord(k++, local, 0);
				GameConfig.rankScores[i] = Integer.parseInt(new String(local, 0, length));
			}
			for (i = 0; i < GameConfig.rankScores.length; i++)
			{
				for (int n = 0; n < local.length; n++)
					local[n] = 0;
				int length = recordStore.getRecord(k++, local, 0);
				GameConfig.rankNames[i] = new String(local, 0, length);
			}
			for (int n = 0; n < local.length; n++)
				local[n] = 0;
			int length = recordStore.getRecord(k, local, 0);
			GameConfig.newRecordRank = Integer.parseInt(new String(local, 0, length));

			System.gc();
		}
		catch (Exception ex)
		{
		}
	}

	public static final void drawImageAt(int index, Graphics g, int x, int y)
	{
		// An unloaded slot is skipped instead of drawn.
		if (g_image[index] != null)
		{
			g.drawImage(g_image[index], x, y, 0);
		}
	}
}
