/*
 * A full-screen canvas that owns a 176x220 off-screen image: game code draws into it and paint
 * copies it to the display. Key presses and releases set and clear bits in a shared static mask,
 * which isKeyHeld and consumeKey read. A static state history keeps the current state at
 * stateIndex and the previous one in slot 1. The constructor pushes the starting states, builds
 * the GameWorld with the real canvas size, then starts a thread running GameConfig.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;

public final class GameCanvas extends Canvas {
	public GameWorld			game;

	public static int			screenWidth				= 176;
	public static int			screenHeight			= 220;
	public static int 			halfWidth 				= screenWidth / 2;
	public static int 			halfHeight 				= screenHeight / 2;
	public static int 			canvasWidth 			= 0;
	public static int 			canvasHeight 			= 0;
	public static Image 		backBuffer 				= Image.createImage(screenWidth, screenHeight);
	public static Graphics 		backGraphics 			= backBuffer.getGraphics();
	public static Font			font 					= Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);	
	
	// slot 1 of the history holds the previous state
	public static byte stateIndex = 0;
	/**
	 * Length is (0 + 1) + 1 = 2, so with stateIndex 0 the current state lives in slot 0.
	 */
	public static byte[] stateHistory = new byte[(stateIndex + 1) + 1];
	
	// bit flags of the keys currently held
	public static int key_curHeld = 0;

	public GameCanvas() {
		this.setFullScreenMode(true);
		
		pushState((byte) 5);
		
		GameWorld.state = 1000 / 18;
		
		// After pushing 5 then 4, the current state is 4 and the previous is 5.
		pushState((byte) 4);
		
		// show fullscreen
		this.setFullScreenMode(true);
		
		backGraphics.setFont(font);

		canvasWidth = this.getWidth();
		canvasHeight = this.getHeight();
		
		// GameWorld gets the device canvas size, which may differ from the fixed back-buffer size.
		game = new GameWorld(canvasWidth, canvasHeight, this);
		
		(new Thread(new GameConfig(this))).start();
	}	
		
	public final void reset() {
		pushState((byte) 6);	
		pushState((byte) 4);	
	}
	
	public static final void fillScreen(Graphics graphics, int colour) {
		// draw to the back buffer if no graphics object is given
		if (graphics == null) {
			graphics = backGraphics;
		}
		// Resetting the clip first makes the fill cover the whole buffer whatever clip was set
		// before.
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(colour);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
	}
	
	public final void paint(Graphics g) {
		g.drawImage(backBuffer, 0, 0, 0);
	}
	
	// maps raw key codes (or game actions for other keys) to held-key bits
	public final void keyPressed(int keyCode) {
		// Bits are 1 up, 2 down, 4 left, 8 right, 0x10 fire, plus 0x20 and 0x40. Pound writes
		// state 3 straight into the current slot without saving the previous one.
		switch (keyCode) {
			case -7:
			case '3':
				key_curHeld |= 0x40;
				break;
			case -6:
				key_curHeld |= 0x20;
				return;
			case -5:
			case '5':
				key_curHeld |= 0x10;
				return;
			case -4:
			case '6':
				key_curHeld |= 8;
				return;
			case -3:
			case '4':
				key_curHeld |= 4;
				return;
			case -2:
			case '8':
				key_curHeld |= 2;
				return;
			case -1:
			case '2':
				key_curHeld |= 1;
				return;
			case Canvas.KEY_POUND:
				stateHistory[stateIndex] = 3;
				return;
			case Canvas.KEY_STAR:
				break;
			case '0':
				return;
			case '1':
				return;
			default:
				// Codes without an explicit case fall back to the device's game-action mapping.
				switch (this.getGameAction(keyCode)) {
					case Canvas.UP:
						key_curHeld |= 1;
						return;

					case Canvas.LEFT:
						key_curHeld |= 4;
						return;

					case Canvas.RIGHT:
						key_curHeld |= 8;
						return;

					case Canvas.DOWN:
						key_curHeld |= 2;
						return;

					case Canvas.FIRE:
						key_curHeld |= 0x10;
						break;
					default:
						break;
				}
				return;
		}
	}

	public final void keyReleased(int keyCode) {
		// Clears the same bits that keyPressed sets for each code.
		switch (keyCode) {
			case -7:
			case '3':
				key_curHeld &= ~0x40;
				return;
			case -6:
				key_curHeld &= ~0x20;
				return;
			case -5:
			case '5':
				key_curHeld &= ~0x10;
				return;
			case -4:
			case '6':
				key_curHeld &= ~8;
				return;
			case -3:
			case '4':
				key_curHeld &= ~4;
				return;
			case -2:
			case '8':
				key_curHeld &= ~2;
				return;
			case -1:
			case '2':
				key_curHeld &= ~1;
				return;
			default:
				switch (this.getGameAction(keyCode)) {
					case Canvas.UP:
						key_curHeld &= ~1;
						return;

					case Canvas.LEFT:
						key_curHeld &= ~4;
						return;

					case Canvas.RIGHT:
						key_curHeld &= ~8;
						return;

					case Canvas.DOWN:
						key_curHeld &= ~2;
						return;

					case Canvas.FIRE:
						key_curHeld &= ~0x10;
						break;
					default:
						break;
				}
				return;
		}
	}

	public static final boolean isKeyHeld(int key) {
		// Every bit of key must be held, so 0x11 needs both up and fire, and 0 is always true.
		if ((key_curHeld & key) == key)
			return true;
		return false;
	}

	public static final boolean consumeKey(int key, boolean clearAll) {
		if (isKeyHeld(key)) {
			// clearAll drops every held bit, not just the tested ones.
			if (clearAll) {
				clearKeys();
			}
			return true;
		}
		return false;
	}

	public static final void clearKeys() {
		key_curHeld = 0;
	}
	
	public static final void pushState(byte state) {
		// Only one level of history is kept, so two pushes in a row lose the oldest state.
		stateHistory[1] = stateHistory[stateIndex];
		stateHistory[stateIndex] = state;
	}
	
	public static final void pushStates(byte state1, byte state2) {
		pushState(state1);
		pushState(state2);
	}
	
	public static final byte peekState(boolean prev) {
		if (prev) {
			return stateHistory[1];
		} else {
			return stateHistory[stateIndex];
		}
	}
	
	public static final void restoreState() {
		// Slot 1 is left unchanged, so a second restore gives the same state again.
		stateHistory[stateIndex] = stateHistory[1];
	}
	
	public static final void drawChar(char c, int x, int y) {
		backGraphics.drawChar(c, x, y, 0);
	}
	
	public final void hideNotify() {
		if (GameConfig.musicPlayer != null) {
			// The state is switched to 2 and the music stopped only if a player exists and the
			// state is not already 2.
			if (peekState(false) != 2) {
				pushState((byte) 2);
				if (GameConfig.musicPlayer != null) {
					try {
						GameConfig.musicPlayer.stop();
					} catch (MediaException ex) {
						ex.printStackTrace();
					}
				}
			}
		}
	}
	
	
	
}
