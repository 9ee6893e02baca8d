/*
 * Runs the startup sequence as a three-state machine: a centered game logo, a sound prompt, then a
 * 34-row logo animation drawn inside a centered 176 by 208 area. The owner calls update once per
 * tick, paint to draw and onKey for input. The splash moves to the prompt by timer, the prompt
 * moves to the logo only through handleAskKey, and the animation ends in finish, which drops the
 * images and tables and calls game.reset. Images and the MIDI player are loaded by the
 * constructor, before any painting.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen
{
	// state constants
	private static final byte STATE_SPLASH = 0;
	private static final byte STATE_SOUND_ASK = 1;
	private static final byte STATE_LOGO = 2;
	
	// core fields
	public GameCanvas game;
	public byte state = STATE_SPLASH;
	public int screenWidth, screenHeight;
	
	// splash timing
	private int splashTimer = 0;
	/**
	 * Only half of this is used: update leaves the splash once splashTimer exceeds 20 / 2 = 10, so
	 * on the eleventh update.
	 */
	private int splashDuration = 20;
	
	// images
	public Image imgLogo;
	public Image imgSoundAsk;
	public Image imgBg;
	public Image[] imgLogos;
	public Image imgLogo51;
	public Image imgLogo52;
	
	// frames shown of the current step
	public static byte animFrame = 0;
	
	// logo animation steps
	public static int slogoStep = 0;
	/**
	 * animFrame, slogoStep and stepTime are static, so they are shared by all instances and the
	 * constructor does not reset them.
	 */
	public static int stepTime = 10;
	
	// layout offsets
	public int[] slogoOffsetsX = {35, 88, 140};
	/**
	 * Vertical offsets added to y = 100 for ordinary images; entry 6 (value 2) is the resting
	 * position used by the first and last rows.
	 */
	public int[] slogoOffsets = {16, 14, 5, 1, -3, -2, 2};
	/**
	 * Selector values for image 5: drawLogoContent matches 18, 15 and -2 to pick logo51, logos[5]
	 * or logo52, and 0 matches none, so that column draws nothing.
	 */
	public int[] slogoOffsetsX1 = {18, 15, -2, 0};
	/**
	 * Indexed by slogoStep; each row starts with three (image index, value) pairs, one per column,
	 * followed by further entries that drawLogoContent does not read.
	 */
	public int[][] slogoSteps;
	
	// music
	public MidiPlayer midi;

	public SplashScreen(int w, int h, GameCanvas gg)
	{
		// Field initializers have already run here, so the offset arrays can be read; their values
		// are copied into the rows. The 34 rows are indexed 0 to 33, while the section comments
		// count from 1.
		slogoSteps = new int[][]{
			{2, slogoOffsets[6], 0, slogoOffsets[6], 1, slogoOffsets[6], 500},
			{2, slogoOffsets[2], 0, slogoOffsets[2], 1, slogoOffsets[2], stepTime},
			{2, slogoOffsets[1], 0, slogoOffsets[1], 1, slogoOffsets[1], stepTime},
			{2, slogoOffsets[0], 0, slogoOffsets[0], 1, slogoOffsets[0], stepTime, 2},
			
			// slogo step 5
			{-1, slogoOffsetsX1[0], -1, slogoOffsetsX1[0], -1, slogoOffsetsX1[0], stepTime},
			{-1, slogoOffsetsX1[0], 5, slogoOffsetsX1[0], -1, slogoOffsetsX1[0], stepTime},
			
			// slogo step 7
			{-1, slogoOffsetsX1[0], 5, slogoOffsetsX1[1], -1, slogoOffsetsX1[0], stepTime},
			{-1, slogoOffsetsX1[0], 5, slogoOffsetsX1[2], -1, slogoOffsetsX1[0], stepTime},
			{-1, slogoOffsetsX1[0], 5, slogoOffsetsX1[3], -1, slogoOffsetsX1[0], stepTime},
			{-1, slogoOffsetsX1[0], 5, slogoOffsetsX1[0], -1, slogoOffsetsX1[0], stepTime},
			{-1, slogoOffsetsX1[0], 5, slogoOffsetsX1[1], 5, slogoOffsetsX1[0], stepTime, 1},
			{-1, slogoOffsetsX1[0], 5, slogoOffsetsX1[2], 5, slogoOffsetsX1[1], stepTime},
			
			// slogo step 13
			{5, slogoOffsetsX1[0], 5, slogoOffsetsX1[3], 5, slogoOffsetsX1[2], stepTime},
			{5, slogoOffsetsX1[1], 5, slogoOffsetsX1[0], 5, slogoOffsetsX1[3], stepTime},
			{5, slogoOffsetsX1[2], 5, slogoOffsetsX1[1], 5, slogoOffsetsX1[0], stepTime},
			{5, slogoOffsetsX1[3], 5, slogoOffsetsX1[2], 5, slogoOffsetsX1[1], stepTime},
			{5, slogoOffsetsX1[0], 5, slogoOffsetsX1[3], 5, slogoOffsetsX1[2], stepTime},
			{5, slogoOffsetsX1[1], 5, slogoOffsetsX1[0], 5, slogoOffsetsX1[3], stepTime},
			
			// slogo step 19
			{5, slogoOffsetsX1[2], 2, slogoOffsets[0], 5, slogoOffsetsX1[0], stepTime},
			{5, slogoOffsetsX1[3], 2, slogoOffsets[1], 5, slogoOffsetsX1[1], stepTime},
			{5, slogoOffsetsX1[0], 2, slogoOffsets[2], 5, slogoOffsetsX1[2], stepTime},
			{5, slogoOffsetsX1[1], 2, slogoOffsets[3], 5, slogoOffsetsX1[3], stepTime},
			{5, slogoOffsetsX1[2], 2, slogoOffsets[4], 5, slogoOffsetsX1[0], stepTime},
			{5, slogoOffsetsX1[3], 2, slogoOffsets[5], 5, slogoOffsetsX1[1], stepTime},
			
			// slogo step 25
			{3, slogoOffsets[0], 2, slogoOffsets[6], 5, slogoOffsetsX1[2], stepTime},
			{3, slogoOffsets[1], 2, slogoOffsets[6], 5, slogoOffsetsX1[3], stepTime},
			{3, slogoOffsets[2], 2, slogoOffsets[6], 5, slogoOffsetsX1[0], stepTime},
			{3, slogoOffsets[3], 2, slogoOffsets[6], 5, slogoOffsetsX1[1], stepTime},
			{3, slogoOffsets[4], 2, slogoOffsets[6], 5, slogoOffsetsX1[2], stepTime},
			{3, slogoOffsets[5], 2, slogoOffsets[6], 5, slogoOffsetsX1[3], stepTime},
			
			// slogo step 31
			{4, slogoOffsets[0], 2, slogoOffsets[6], 3, slogoOffsets[6], stepTime},
			{4, slogoOffsets[1], 2, slogoOffsets[6], 3, slogoOffsets[6], stepTime},
			{4, slogoOffsets[2], 2, slogoOffsets[6], 3, slogoOffsets[6], stepTime},
			
			// slogo step 34
			{4, slogoOffsets[6], 2, slogoOffsets[6], 3, slogoOffsets[6], 1000}
		};
		
		this.screenWidth = w;
		this.screenHeight = h;
		this.game = gg;
		init();
	}

	private void init()
	{
		loadImages();
		state = STATE_SPLASH;
	}

	public final void paint(Graphics g)
	{
		// Takes the size from the GameCanvas statics on every paint, overwriting the values passed
		// to the constructor.
		screenWidth = GameCanvas.screenWidth;
		screenHeight = GameCanvas.screenHeight;
		
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		switch (state)
		{
		case STATE_SPLASH:
			drawSplash(g);
			break;
		case STATE_SOUND_ASK:
			drawSoundAsk(g);
			break;
		case STATE_LOGO:
			// Centers the 176 by 208 logo area; on a 240 by 320 screen offX is 32 and offY is 56.
			drawLogo(g, (screenWidth - 176) >> 1, (screenHeight - 208) >> 1);
			break;
		}
	}

	public final void update()
	{
		switch (state)
		{
		case STATE_SPLASH:
			splashTimer++;
			if (splashTimer > (splashDuration / 2))
				state = STATE_SOUND_ASK;
			break;
		case STATE_SOUND_ASK:
			break;
		case STATE_LOGO:
			// animFrame is not reset between steps, so row 0 is held for 8 updates and then each
			// further update advances one row.
			if (animFrame < 8)
				animFrame++;
			if (animFrame >= 8)
			{
				// After finish the table is null, so later updates in this state go straight to
				// finish again.
				if (slogoSteps == null || slogoStep >= (slogoSteps.length - 1))
					finish();
				else
				{
					slogoStep++;
					// Reaching row 33 resets animFrame, so the last row is held for another 8
					// updates before finish is called.
					if (slogoSteps == null || slogoStep >= (slogoSteps.length - 1))
						animFrame = 0;
				}
			}
			break;
		}
	}

	public final void finish()
	{
		// drawLogoContent checks imgBg and slogoSteps for null, so drawing after this shows only
		// the black fill.
		releaseImages();
		game.reset();
	}

	public final void onKey(int key)
	{
		switch (state)
		{
		case STATE_SPLASH:
			break;
		case STATE_SOUND_ASK:
			// Only the sound prompt reacts to keys.
			handleAskKey(key);
			break;
		case STATE_LOGO:
			break;
		}
	}

	public final void releaseImages()
	{
		imgLogo = null;
		imgSoundAsk = null;
		imgBg = null;
		imgLogos = null;
		imgLogo51 = null;
		imgLogo52 = null;
		
		slogoOffsetsX = null;
		slogoOffsets = null;
		slogoOffsetsX1 = null;
		slogoSteps = null;
		
		// Asks the VM to collect the objects released above.
		System.gc();
	}

	public final void loadImages()
	{
		try
		{
			// imgLogo serves as the loaded flag, so repeated calls skip the image loads; a failing
			// load is caught and leaves the images after it null.
			if (imgLogo == null)
			{
				imgLogo = Image.createImage("/glogo/gameLogo.png");
				imgSoundAsk = Image.createImage("/glogo/soundAsk.png");
				imgBg = Image.createImage("/glogo/bg.png");
				imgLogos = new Image[6];
				for (int i = 0; i < 6; i++)
					imgLogos[i] = Image.createImage("/glogo/logo" + i + ".png");
				imgLogo51 = Image.createImage("/glogo/logo51.png");
				imgLogo52 = Image.createImage("/glogo/logo52.png");
			}
		}
		catch (Exception ex)
		{
			System.out.println("there is a error when init");
		}
		// This is outside the guard, so each call creates a new MidiPlayer.
		loadMusic();
	}

	public final void drawSplash(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, this.screenWidth, this.screenHeight);
		g.drawImage(imgLogo, this.screenWidth >> 1, this.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
	}

	public final void drawSoundAsk(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, this.screenWidth, this.screenHeight);
		g.drawImage(imgLogo, this.screenWidth >> 1, this.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
		// The prompt's top sits 50 pixels above the bottom edge of the centered logo: y = h/2 +
		// logoHeight/2 - 50.
		g.drawImage(imgSoundAsk, this.screenWidth >> 1, (this.screenHeight >> 1) + (imgLogo.getHeight() >> 1) - 50, Graphics.HCENTER | Graphics.TOP);
	}

	public final void handleAskKey(int key)
	{
		// The choice comes from GameCanvas.consumeKey for codes 32 and 64; code 32 is tested
		// first, so it wins if both report true.
		if (GameCanvas.consumeKey(32, true))
		{
			// This branch starts the music and sets the license and music flags, and
			// GameConfig.loadMusic runs only after the switch to the logo state.
			playMusic();
			GameConfig.isCopyRightLicense = true;
			GameConfig.musicPlaying = true;
			state = STATE_LOGO;
			GameConfig.loadMusic();
		}
		else if (GameCanvas.consumeKey(64, true))
		{
			// This branch clears all three flags and plays nothing before moving to the logo.
			GameConfig.musicPlaying = false;
			GameConfig.musicEnabled = false;
			GameConfig.isCopyRightLicense = false;
			state = STATE_LOGO;
		}
	}

	public final void drawLogo(Graphics g, int offX, int offY)
	{
		drawLogoContent(g, offX, offY);
	}

	public final void drawLogoContent(Graphics g, int offX, int offY)
	{
		g.setColor(0);
		g.fillRect(0, 0, this.screenWidth, this.screenHeight);
		// Images reaching past the logo area are cut at its border; the clip is restored to the
		// full screen at the end.
		g.setClip(offX, offY, 176, 208);
		if (imgBg != null)
			g.drawImage(imgBg, offX, offY, 0);
		for (int i = 0; i < 3; i++)
		{
			// A -1 in a column's image slot hides that column for this row.
			if (slogoSteps != null && slogoSteps[slogoStep][i * 2] != -1)
			{
				// per-column x adjustment for the logo51/logo52 images
				int[] offsetsX = new int[]{0, -1, -1};
				// The x position comes from the column, but image 3 is always placed at column 0's
				// x (35) and image 4 at column 2's x (140).
				int slogoOffsetPosX = slogoOffsetsX[i];
				if (slogoSteps[slogoStep][i * 2] == 3)
					slogoOffsetPosX = slogoOffsetsX[0];
				else if (slogoSteps[slogoStep][i * 2] == 4)
					slogoOffsetPosX = slogoOffsetsX[2];
				// For example, row 24 column 0 holds (3, 16): image 3 is centered at x 35 + offX,
				// y 116 + offY.
				int slogoPosX = slogoOffsetPosX + offX;
				// Image 5 uses its second value as a selector, not an offset: row 24 column 2
				// holds (5, -2) and draws logo52 with its top at 72 + offY and x at 140 - 1 +
				// offX.
				if (slogoSteps[slogoStep][i * 2] == 5)
				{
					if (slogoSteps[slogoStep][i * 2 + 1] == slogoOffsetsX1[0])
						g.drawImage(imgLogo51, slogoPosX + offsetsX[i], 73 + offY, Graphics.HCENTER | Graphics.TOP);
					else if (slogoSteps[slogoStep][i * 2 + 1] == slogoOffsetsX1[1])
						g.drawImage(imgLogos[slogoSteps[slogoStep][i * 2]], slogoPosX, 100 + offY, Graphics.HCENTER | Graphics.VCENTER);
					else if (slogoSteps[slogoStep][i * 2 + 1] == slogoOffsetsX1[2])
						g.drawImage(imgLogo52, slogoPosX + offsetsX[i], 72 + offY, Graphics.HCENTER | Graphics.TOP);
				}
				else
					g.drawImage(imgLogos[slogoSteps[slogoStep][i * 2]], slogoPosX, slogoSteps[slogoStep][i * 2 + 1] + 100 + offY, Graphics.HCENTER | Graphics.VCENTER);
			}
		}
		g.setClip(0, 0, this.screenWidth, this.screenHeight);
	}

	public final void loadMusic()
	{
		midi = new MidiPlayer("/glogo/sound1.mid", 1);
	}

	public final void playMusic()
	{
		// Creates the player only if none exists yet.
		if (midi == null)
			loadMusic();
		midi.play();
	}
}
