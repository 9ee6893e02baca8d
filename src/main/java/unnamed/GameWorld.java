/*
 * Runs the pause menu, exit question, promotion page and splash screen as a small state machine
 * keyed by the static state field. enterState sets up the current state, renderState draws it, and
 * updateState applies one frame's keys and then clears them. The in-game menu has its own subState
 * for the main list, sound settings, help and return confirmation. Choosing exit moves from the
 * menu to state 51, confirming moves to state 52, and the 64 key there ends the application. All
 * fields are static, so every caller shares one menu position and one set of dialogs.
 */
package unnamed;

import game.appMIDlet;

import javax.microedition.lcdui.Graphics;

public final class GameWorld {
    public static int screenWidth;
    public static int screenHeight;
    public static GameCanvas canvas;
    /**
     * Set from GameCanvas.peekState(false) when a dialog opens. handleExitConfirmInput compares it
     * with 5 to decide where cancelling leads.
     */
    public static byte returnState = -1;
    public static int state = 0;
    private static final int MENU_SOUND = 1;
    private static final int MENU_HELP = 2;
    private static final int MENU_CONFIRM = 3;

    public static final String[] menuItems = { "继续游戏", "设置", "帮助",
            "返回主菜单", "退出游戏" };
    public static int menuCursor = 0;
    public static int subState = 0;
    public static int soundChoice = 0;

    public static MessageBox confirmBox;
    public static MessageBox helpBox;
    public static MessageBox popupBox;
    public static MessageBox promoBox;
    public static SplashScreen splashScreen;

    /**
     * Stores the screen size both here and in TextUi, so both lay out against the same dimensions.
     */
    public GameWorld(int screenW, int screenH,
            GameCanvas canvasRef) {
        GameWorld.screenWidth = screenW;
        GameWorld.screenHeight = screenH;
        GameWorld.canvas = canvasRef;
        TextUi.screenWidth = screenW;
        TextUi.screenHeight = screenH;
    }

    public final void enterState() {
        switch (state) {
            case 50:
                showMenu();
                break;
            case 52:
                showMoreGames();
                break;
            case 51:
                showExitConfirm();
                break;
            case 53:
            default:
                break;
            case 55:
                showSplash();
        }
    }

    /**
     * State 53 has no setup or input handling but still draws the splash, just as 55 does.
     */
    public static final void renderState(Graphics g) {
        switch (state) {
            case 50:
                renderMenu(g);
                break;
            case 52:
                renderMoreGames(g);
                break;
            case 51:
                renderPopup(g);
                break;
            default:
                break;
            case 53:
            case 55:
                renderSplash(g);
        }
    }

    public final void updateState() {
        switch (state) {
            case 50:
                handleMenuInput();
                break;
            case 52:
                handleMoreGamesInput();
                break;
            case 51:
                handleExitConfirmInput();
                break;
            case 53:
            default:
                break;
            case 55:
                handleSplashInput();
        }
        // Clearing keys after the handler keeps a press from being acted on again in the next
        // frame.
        GameCanvas.clearKeys();
    }

    /**
     * Each opening of the menu starts on the first item of the main list.
     */
    public static final void showMenu() {
        menuCursor = 0;
        subState = 0;
        state = 50;
    }

    public static final void renderMenu(Graphics g) {
        switch (subState) {
            case 0:
                g.setColor(0x000000);
                g.setFont(TextUi.defaultFont);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.fillRect(0, 0, screenWidth,
                        screenHeight);

                // Each item takes lineHeight + 8 pixels and the block is centred vertically. With
                // 5 items, lineHeight 16 and a 320-pixel screen, the total is 120 and the first
                // item starts at y = 100.
                int itemTotalH = menuItems.length * (TextUi.lineHeight + 8);
                int startY = screenHeight / 2 - itemTotalH / 2;
                for (int i = 0; i < menuItems.length; i++) {
                    // The selected item gets a 100-pixel white bar and black text. Anchor 17 is
                    // Graphics.HCENTER | Graphics.TOP, so each string is centred on the screen's
                    // middle.
                    if (menuCursor == i) {
                        g.setColor(0xFFFFFF);
                        g.fillRect((screenWidth - 100) / 2, startY + 3, 100,
                                TextUi.lineHeight + 2);
                        g.setColor(0x000000);
                        g.drawString(menuItems[i], screenWidth / 2, startY + 4,
                                17);
                    } else {
                        g.setColor(0xFFFFFF);
                        g.drawString(menuItems[i], screenWidth / 2, startY + 4,
                                17);
                    }
                    startY += TextUi.lineHeight + 8;
                }
                break;
            case MENU_SOUND:
                g.setColor(0x000000);
                g.setFont(TextUi.defaultFont);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0xFF0000);
                g.drawString("音乐设置", screenWidth / 2, 30, 17);
                g.setColor(0xFFFFFF);
                // The active option is white and the other grey.
                g.setColor(soundChoice == 0 ? 0xFFFFFF : 0x888888);
                g.drawString("开", screenWidth / 2 - 40, 70, 17);
                g.setColor(soundChoice == 1 ? 0xFFFFFF : 0x888888);
                g.drawString("关", screenWidth / 2 + 40, 70, 17);
                TextUi.drawFooter(g, "确定", "返回");
                break;
            case MENU_HELP:
                if (helpBox != null) {
                    helpBox.render(g);
                }
                TextUi.drawFooter(g, "", "返回");
                break;
            case MENU_CONFIRM:
                // confirmBox is created in handleMenuInput before subState becomes MENU_CONFIRM,
                // and this case relies on that order.
                confirmBox.render(g);
        }
    }

    /**
     * Only one key is acted on per frame: each branch returns after acting, so a frame holding
     * both up and select only moves the cursor.
     */
    public final void handleMenuInput() {
        switch (subState) {
            case 0:
                if (GameCanvas.consumeKey(1, true)) {
                    // Adding the length before the modulo keeps the result non-negative, because
                    // Java's % keeps the dividend's sign. Moving up from item 0 gives (0 - 1 + 5)
                    // % 5 = 4.
                    menuCursor = (menuCursor - 1 + menuItems.length)
                            % menuItems.length;
                    return;
                }
                if (GameCanvas.consumeKey(2, true)) {
                    menuCursor = (menuCursor + 1 + menuItems.length)
                            % menuItems.length;
                    return;
                }
                if (GameCanvas.consumeKey(16, true) || GameCanvas.consumeKey(32, true)) {
                    switch (menuCursor) {
                        case 0:
                            GameCanvas.pushState((byte) 1);
                            break;
                        case 1:
                            // The sound page opens on the setting now in effect: option 0 when
                            // music is playing, option 1 when it is not.
                            if (GameConfig.musicPlaying) {
                                soundChoice = 0;
                            } else {
                                soundChoice = 1;
                            }
                            subState = MENU_SOUND;
                            break;
                        case 2:
                            subState = MENU_HELP;
                            helpBox = new MessageBox(
                                    "需要在规定时间内找出所有相同的美女头像消除," +
                                            "导航键上,下,左,右和数字键的2,8,4,6控制光标的上,下,左,右移动," +
                                            "右软键为暂停游戏或者游戏菜单.");
                            break;
                        case 3:
                            confirmBox = new MessageBox();
                            confirmBox.setText("返回主菜单？");
                            confirmBox.setButtons("是", "否");
                            subState = MENU_CONFIRM;
                            break;
                        case 4:
                            // This leaves the menu entirely, because showExitConfirm switches
                            // state to 51.
                            showExitConfirm();
                            break;
                    }
                    return;
                }
                // A held 64 key also resumes, and it is checked without being consumed.
                if (GameCanvas.isKeyHeld(64)) {
                    GameCanvas.pushState((byte) 1);
                    break;
                }
                break;
            case MENU_SOUND:
                if (GameCanvas.consumeKey(4, true)) {
                    // With two options, both formulas flip between 0 and 1; for example, (0 - 1 +
                    // 2) % 2 = 1.
                    soundChoice = (soundChoice - 1 + 2) % 2;
                    return;
                }
                if (GameCanvas.consumeKey(8, true)) {
                    soundChoice = (soundChoice + 1 + 2) % 2;
                    return;
                }
                if (GameCanvas.consumeKey(32, true)
                        || GameCanvas.consumeKey(16, true)) {

                    switch (soundChoice) {
                        case 0:
                            GameConfig.musicEnabled = true;
                            GameCanvas.clearKeys();
                            break;
                        case 1:
                            GameConfig.musicEnabled = false;
                            GameCanvas.clearKeys();
                            break;
                    }
                    // Music is started or stopped only when the chosen setting differs from what
                    // is playing, so confirming the current setting changes nothing. The page
                    // stays open until the 64 key returns to the list.
                    if (GameConfig.musicEnabled != GameConfig.musicPlaying) {
                        GameConfig.musicPlaying = GameConfig.musicEnabled;
                        if (GameConfig.musicPlaying) {
                            GameConfig.loadMusic();
                            GameConfig.playMusic();
                        } else if (GameConfig.musicPlayer != null) {
                            // Errors while stopping are ignored, so the player reference is still
                            // dropped and memory reclaimed.
                            try {
                                GameConfig.musicPlayer.stop();
                                GameConfig.musicPlayer.close();
                            } catch (Exception ex) {
                            }
                            GameConfig.musicPlayer = null;
                            System.gc();
                        }
                    }
                    return;
                }
                if (GameCanvas.consumeKey(64, true)) {
                    subState = 0;
                    return;
                }
                break;
            case MENU_HELP:
                if (GameCanvas.consumeKey(64, true)) {
                    subState = 0;
                    return;
                }
                break;
            case MENU_CONFIRM:
                // Only the 32 key confirms here, while the main list also accepts 16.
                if (GameCanvas.consumeKey(32, true)) {
                    GameConfig.unloadLevel();
                    GameCanvas.pushStates((byte) 7, (byte) 4);
                    return;
                }
                if (GameCanvas.consumeKey(64, true)) {
                    confirmBox = null;
                    subState = 0;
                    return;
                }
                break;
        }
    }

    /**
     * Builds the about dialog from '|'-separated lines and remembers the state to return to, but
     * leaves state unchanged.
     */
    public static final void showAbout() {
        popupBox = new MessageBox();
        popupBox.setText("|运营商：|示例运营方|开发商：|示例开发方|客服电话：| 4000000000"
                + " | 客服邮箱：|service@support.example |");
        popupBox.setButtons("", "返回");
        returnState = GameCanvas.peekState(false);
    }

    /**
     * Opens the exit question as state 51 and records the canvas state beneath it, so cancelling
     * can go back there.
     */
    public static final void showExitConfirm() {
        popupBox = new MessageBox();
        popupBox.setText("是否退出");
        popupBox.setButtons("是", "否");
        state = 51;
        returnState = GameCanvas.peekState(false);
    }

    public static final void renderPopup(Graphics g) {
        if (popupBox != null) {
            popupBox.render(g);
        }
    }

    public static final void handleExitConfirmInput() {
        if (GameCanvas.consumeKey(32, true)) {
            // Agreeing to exit shows the promotion page next instead of ending at once.
            showMoreGames();
            popupBox = null;
            return;
        }
        if (GameCanvas.consumeKey(64, true)) {
            // If the saved state is 5, the in-game menu reopens; for any other value, the canvas
            // is sent to state 7.
            if (returnState == 5) {
                showMenu();
            } else {
                GameCanvas.pushState((byte) 7);
            }
            popupBox = null;
        }
    }

    /**
     * Builds the promotion dialog with its icon and switches to state 52. In that state the keys
     * either open the link through TextUi or end the application.
     */
    public static final void showMoreGames() {
        promoBox = new MessageBox("更多精彩游戏|尽在游戏频道| portal.example|");
        promoBox.setButtons("确定", "退出");
        promoBox.loadIcon("/glogo/last.png");
        state = 52;
    }

    public static final void renderMoreGames(Graphics g) {
        if (promoBox != null) {
            promoBox.render(g);
        }
    }

    public final void handleMoreGamesInput() {
        if (GameCanvas.consumeKey(32, true)) {
            TextUi.openMoreGames();
        } else if (GameCanvas.consumeKey(64, true)) {
            appMIDlet.instance.exitApp();
        }
    }

    public final void showSplash() {
        // A new splash is created on each entry to state 55, replacing any earlier one.
        splashScreen = new SplashScreen(GameCanvas.screenHeight, GameCanvas.screenWidth, canvas);
    }

    public static final void renderSplash(Graphics g) {
        if (splashScreen != null) {
            // Each draw also advances the splash, so its animation moves at the render rate.
            splashScreen.paint(g);
            splashScreen.update();
        }
    }

    public final void handleSplashInput() {
        if (splashScreen != null) {
            // Every update passes key 0, whatever keys were pressed.
            splashScreen.onKey(0);
        }
    }
}
