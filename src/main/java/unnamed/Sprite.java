/*
 * Loads a sprite's rectangles, timed sequences, frames of parts and optional loop lists from a
 * binary resource, then draws the current frame and steps the animation by wall-clock time. The
 * constructor reads the data once, setSequence picks a sequence, and each paintAt call first
 * advances the frame when its duration has passed, then draws every part of that frame. Each part
 * is clipped to its rectangle and taken from the ImageBank image chosen at load. The current
 * sequence, frame and timer are shared by these methods, so the data must be loaded before the
 * sprite is drawn.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class Sprite
{
	public byte   m_uNopic = -1;
	/**
	 * Per rectangle: [0] is the clip height, [1] the clip width, and [2] and [3] the image offset
	 * subtracted when drawing.
	 */
	public short[][]         m_rect;
	/**
	 * Per sequence, per step: [0] is the step's duration in multiples of time_frame and [1] is an
	 * index into m_frm.
	 */
	public byte[][][]         m_sqn;
	/**
	 * Per frame, per part, seven shorts, of which paintAt uses [2] as the x offset, [5] as the y
	 * offset and [6] as the rectangle index.
	 */
	public short[][][]        m_frm;
	public byte																														m_curSqn   = 0;
	public byte																														m_curFrm   = 0;
	/**
	 * Time in ms at which the current step began; paintAt compares it with the step's duration.
	 */
	public long     time_local = 0L;
	public static final long time_frame = GameConfig.frameDelayMs;
	public byte[]							imgindex;
	public byte												m_loopType = 0;
	public byte												m_isHaveloop = 0;
	public short[][]							loop_data;
	
	public Sprite(String s)
	{
		readDataFromFile(s);
	}

	/**
	 * Switches to sequence idx at step 0 and restarts its timer.
	 */
	private void setSqnCF(int idx, boolean resetfrm)
	{
		m_curSqn = (byte) idx;
		time_local = System.currentTimeMillis();
		m_curFrm = 0;
	}

	public final void setSequence(int idx)
	{
		if ((idx >= 0) && (idx < m_sqn.length))
		{
			// Choosing the running sequence again is ignored, so repeated calls do not keep
			// restarting its animation.
			if (idx == m_curSqn)
				return;

			setSqnCF(idx, false);
		}
	}

	public final void setSequence(int idx, boolean resetfrm)
	{
		if ((idx >= 0) && (idx < m_sqn.length))
		{
			if (idx == m_curSqn)
				return;

			setSqnCF(idx, resetfrm);
		}
	}

	/**
	 * Restarts idx even when it is already current, and without the range check of the other
	 * overloads.
	 */
	public final void setSequence(int idx, boolean resetfrm, boolean force)
	{
		setSqnCF(idx, resetfrm);
	}

	public final void nextFrame()
	{
		m_curFrm++;
		// Wraps to step 0 after the last step, so every sequence loops.
		if (m_curFrm >= m_sqn[m_curSqn].length)
			m_curFrm = 0;
	}

	public final void paintAt(Graphics g, int x, int y)
	{
		long time_now;
		// A step with duration 3 stays on screen until 3 * time_frame ms have passed since
		// time_local; only one step is advanced per call, however late the call is.
		if ((time_now = System.currentTimeMillis()) - time_local >= m_sqn[m_curSqn][m_curFrm][0]
				* time_frame)
		{
			nextFrame();
			time_local = time_now;
		}
		byte frm = m_sqn[m_curSqn][m_curFrm][1];

		for (int i = 0; i < m_frm[frm].length; i++)
		{
			short rect = m_frm[frm][i][6];
			short offX = m_frm[frm][i][2];
			short offY = m_frm[frm][i][5];
			// The clip is width [1] by height [0] at the part's offset; the image is shifted back
			// by [2] and [3], so only that region of the sheet shows through the clip.
			g.setClip(x + offX, y + offY, m_rect[rect][1], m_rect[rect][0]);
			g.drawImage(
					ImageBank.g_image[imgindex[rect]],
					x + offX - m_rect[rect][2],
					y + offY - m_rect[rect][3], 0);
		}
	}

	public final void readDataFromFile(String fileName)
	{
		// String.class.getResourceAsStream resolves the name on the class path; a missing resource
		// gives null, which readData ignores, leaving the arrays null.
		readData("a".getClass().getResourceAsStream(fileName));
	}

	public final void readData(InputStream inputStream)
	{
		if (inputStream == null)
			return;
		try
		{
			DataInputStream local_inputStream = new DataInputStream(inputStream);
			m_uNopic = (byte) local_inputStream.readByte();
			ImageBank.ensureLoaded(m_uNopic);
			m_isHaveloop = local_inputStream.readByte();
			int num;
			// The rectangle count is read as unsigned, so a byte of -56 becomes 200; the sequence
			// and frame counts are read as signed.
			if ((num = local_inputStream.readByte()) < 0)
				num += 256;
			m_rect = new short[num][4];
			imgindex = new byte[m_rect.length];
			for (int i = 0; i < m_rect.length; i++)
			{
				for (int j = 0; j < 4; j++)
					m_rect[i][j] = local_inputStream.readShort();
				imgindex[i] = m_uNopic;
			}
			int local_sqNum = local_inputStream.readByte();
			m_sqn = new byte[local_sqNum][][];
			for (int i = 0; i < m_sqn.length; i++)
			{
				m_sqn[i] = new byte[local_inputStream.readByte()][2];
				for (int j = 0; j < m_sqn[i].length; j++)
				{
					m_sqn[i][j][0] = local_inputStream.readByte();
					m_sqn[i][j][1] = local_inputStream.readByte();
				}
			}
			num = local_inputStream.readByte();
			m_frm = new short[num][][];
			for (int i = 0; i < m_frm.length; i++)
			{
				m_frm[i] = new short[local_inputStream.readByte()][];
				for (int j = 0; j < m_frm[i].length; j++)
				{
					m_frm[i][j] = new short[7];
					for (int k = 0; k < 7; k++)
						m_frm[i][j][k] = local_inputStream.readShort();
				}
			}
			if (m_isHaveloop > 0)
			{
				loop_data = new short[local_inputStream.readByte()][];
				m_loopType = local_inputStream.readByte();
				for (int i = 0; i < loop_data.length; i++)
				{
					// Type 1 lists hold fixed pairs, and type 0 lists carry their own length byte;
					// both store each value minus one, so a stored 1 becomes 0.
					if (m_loopType == 1)
					{
						loop_data[i] = new short[2];
						loop_data[i][0] = local_inputStream.readShort();
						loop_data[i][1] = local_inputStream.readShort();
						loop_data[i][0]--;
						loop_data[i][1]--;
					}
					if (m_loopType == 0)
					{
						loop_data[i] = new short[local_inputStream.readByte()];
						for (int j = 0; j < loop_data[i].length; j++)
						{
							loop_data[i][j] = local_inputStream.readShort();
							loop_data[i][j]--;
						}
					}
				}
			}
			inputStream.close();
		}
		catch (Exception ex)
		{
			// A read error is only printed, and fields already filled keep what was read.
			System.out.println("read err");
			ex.printStackTrace();
		}
	}
}
