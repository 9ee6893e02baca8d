/*
 * Runs the whole game on a fixed-rate loop: run calls updateState with the state on top of the
 * GameCanvas stack, and updateState either draws and updates that screen or, for state 4, loads
 * the resources of the screen beneath it. All screens share the static fields below, so a screen's
 * load method must run before its update method, and each free method releases the ImageBank
 * entries its load method took. In play, drawFrame moves the hero from keys and moves the xman and
 * the dog along fixed patrols, or along grid paths found by two identical best-first searches over
 * mapTiles. It hands tent visits to selectMonsterAt, which matches tent pairs. Messages go through
 * showMessage and the message state 21, whose handler updateScoreMode decides what each confirmed
 * message leads to.
 */
package unnamed;

import game.appMIDlet;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Implements Runnable only for run. The constructor stores the canvas that every update repaints,
 * so an instance must be built before the loop thread starts.
 */
public final class GameConfig implements Runnable {

    /**
     * Plays the looping background music.
     */
    public static Player musicPlayer = null;
    /**
     * Music setting that is currently applied.
     */
    public static boolean musicPlaying = false;
    /**
     * Music setting shown on the settings screen.
     */
    public static boolean musicEnabled = true;
    public static boolean isCopyRightLicense = false;
    public static byte[] g_language = new byte[1];

    public static byte[] pathStepDirs = new byte[]{
        1, 1, 1, 1
    };

    /* Layout of the main menu. */
    public static int menuX = 0;
    /**
     * The menu frame image 3 is centred on screen at menuX, menuY. The level select, ranking and
     * help screens reuse these two fields with their own values.
     */
    public static int menuY = 0;
    /**
     * Number of main menu entries. Selection wraps modulo this value, and loadMenuImages divides
     * image 4 into menuCount - 1 = 6 equal frames.
     */
    public static int menuCount = 7;
    public static int menuItemW = 0;
    public static int menuItemH = 0;
    public static int buttonW = 0;
    public static int buttonH = 0;
    /**
     * Vertical space between two buttons. Rows repeat every buttonH + rowGap pixels, starting at
     * buttonY.
     */
    public static int rowGap = 0;
    public static int buttonX = 0;
    public static int buttonY = 0;
    public static int itemOffsetX = 0;
    public static int itemOffsetY = 0;
    public static int iconOffsetX = 0;
    public static int iconOffsetY = 0;
    /**
     * Index of the highlighted main menu entry, from 0 to menuCount - 1. changeState receives it,
     * and updateScoreMode ignores confirm keys while it is 6.
     */
    public static int menuSelection = 0;

    /* Area of the in-game screen. */
    public static int clipX = 0;
    public static int clipY = 0;
    public static int clipW = 0;
    public static int clipH = 0;
    /**
     * Height of image 6, the bar drawn at the top and at the bottom of the game screen. The map
     * view fills the space between the two bars.
     */
    public static int footerH = 0;

    /* Hints that have already been shown. */
    public static boolean[] hintShown = new boolean[8];
    /**
     * One byte per map cell, indexed [row][col]. startGame fills it from GameMap and unloadLevel
     * drops it. The searches treat the value 1 as a wall and add each cell's value as the cost of
     * entering it.
     */
    public static byte[][] mapTiles = null; // map tile array

    /* Camera scrolling. */
    public static boolean cameraMoving = false;
    /**
     * Pixels the camera moves per frame while scrolling. centerCameraOn divides the distance by it
     * to get the step counts.
     */
    public static int cameraSpeed = 5;
    /**
     * Signed number of camera steps still to go on each axis. The sign gives the direction, and
     * updateCamera moves each count one closer to zero per frame.
     */
    public static int cameraStepX = 0;
    public static int cameraStepY = 0;
    public static int mapX = 0; // map rendering position
    public static int mapY = 0;
    public static int mapW = 0; // map view dimensions
    public static int mapH = 0;
    public static int centreX = 0; // centre of map view
    public static int centreY = 0;
    /**
     * World pixel of the view's top left corner. Hero coordinates are kept relative to it, while
     * the xman and the dog keep world coordinates, so every comparison between them adds cameraX
     * and cameraY to the hero.
     */
    public static int cameraX = 0; // top left corner of camera
    public static int cameraY = 0;
    /**
     * Set by canMoveHero before each step. True means the step scrolls the camera and the hero
     * keeps his screen position; false means the hero moves on screen.
     */
    public static boolean facingLeft = false;

    /* This sprite is the player-controlled character. */
    public static Sprite heroSprite = null;
    /* Indices into the state arrays of the hero, the xman and the dog. */
    public static int paramCount = 16;
    /**
     * Slot constants index heroState, xmanState and dogState, each paramCount long. X is the left
     * edge and Y the bottom edge, so a rectangle spans Y - H to Y. Hero values are relative to the
     * camera; enemy values are world pixels.
     */
    public static byte slotX = 0;
    public static byte slotY = 1;
    public static byte slotSpeed = 2;
    public static byte slotState = 3; // direction / animation state
    public static byte slotW = 4;
    public static byte slotH = 5;
    public static byte slotExtraSpeed = 6;
    public static byte slotSight = 7; // sight range of the xman and the dog, above 0 while the hero is blinded
    public static byte slotInTent = 8;
    public static byte slotTargetX = 9; // tile of the entered tent
    public static byte slotTargetY = 10;
    public static byte slotChaseTimer = 11; // of the xman and the dog
    public static byte slotDirIndex = 12; // index into the patrol points
    public static byte slotSaveX = 13;
    public static byte slotSaveY = 14;
    public static byte slotStatus = 15; // frame of the status icon
    /**
     * Hero values indexed by the slot constants. slotStatus holds 0 normally, 1 inside a tent and
     * 2 after an enemy has seen him, which is also the frame of the status icon.
     */
    public static int[] heroState = new int[paramCount];
    public static Sprite xmanSprite = null;
    public static Sprite dogSprite = null;
    public static boolean hasXman = false;
    public static boolean hasDog = false;
    /**
     * True while the camera makes its first scroll to the hero's start tile. When that scroll
     * ends, updateCamera places the hero and clears this flag instead of showing a message.
     */
    public static boolean heroAtStart = true;
    /**
     * Start tile X, start tile Y and start facing, read from the level file. The facing plus 4
     * gives the hero's idle animation.
     */
    public static byte[] heroStartData = new byte[3];
    public static byte[] xmanStartData = new byte[10]; // flag, direction, patrol points
    public static int[] xmanState = new int[paramCount];
    public static byte[] dogStartData = new byte[10]; // flag, direction, patrol points
    public static int[] dogState = new int[paramCount];

    /* Soft key icons. */
    public static int leftIconX = 0;
    public static int leftIconY = 0;
    public static int rightIconX = 0;
    public static int rightIconY = 0;
    public static int iconHalfW = 0;
    public static int iconH = 0;

    /* The colour used to render text in the foreground. */
    public static int textColor = 65280;

    /* Heads-up display. */
    public static int hudIconX = 0;
    public static int hudIconY = 0;
    public static int hudIconW = 0;
    public static int hudIconH = 0;
    /**
     * Set to 3 for each new game. updateScoreMode takes one life for each catch, time-out or dead
     * end. At 0 the game-over screen follows instead of a restart.
     */
    public static int livesLeft = 0;
    public static int lifeLabelX = 0;
    public static int lifeLabelY = 0;
    public static String lifeLabel = "生命X";
    public static int lifeValueX = 0;
    public static int lifeValueY = 0;
    /**
     * Label widths and heights are measured once, when the class is initialised, so
     * GameCanvas.font must exist before this class is first used.
     */
    public static int lifeLabelW = GameCanvas.font.stringWidth(lifeLabel);
    public static int lifeLabelH = GameCanvas.font.getHeight();

    /* The dimensions of numerical glyphs in the font image. */
    public static int digitW = 0;
    public static int digitH = 0;

    public static int score = 0;
    public static int scoreLabelX = 0;
    public static int scoreLabelY = 0;
    public static String scoreLabel = "分数：";
    public static int scoreLabelW = GameCanvas.font.stringWidth(scoreLabel);
    public static int scoreLabelH = GameCanvas.font.getHeight();
    public static int scoreValueX = 0;
    public static int scoreValueY = 0;
    public static int timeLeft = 30; // current time left
    public static boolean gameOverFlag = false; // hero caught or time up
    /**
     * Grows by frameDelayMs each game frame. At 1000 or more it resets to 0 and timeLeft loses one
     * second.
     */
    public static int frameTimer = 0; // milliseconds of the current second
    /**
     * Time bonus, set to timeLeft * 100 when the last pair is matched. updateScoreMode pays it
     * into score 10 points per frame, and pays any rest at once when the win message is confirmed.
     */
    public static int bonusScore = 0;
    public static int timeLabelX = 0;
    public static int timeLabelY = 0;
    public static String timeLabel = "时间：";
    public static int timeLabelW = GameCanvas.font.stringWidth(timeLabel);
    public static int timeLabelH = GameCanvas.font.getHeight();
    public static int timeValueX = 0;
    public static int timeValueY = 0;
    public static int targetX = 0; // where the portrait markers glide to
    public static int targetY = 0;
    public static int markerAX = 0;
    public static int markerAY = 0;
    public static int markerBX = 0;
    public static int markerBY = 0;
    public static int moveStepX = 0; // deltas for gliding effect
    public static int moveStepY = 0;
    /**
     * Pair index whose portrait frame marker A draws; markerIndexB does the same for marker B.
     */
    public static int markerIndexA = 0;
    public static int markerIndexB = 0;
    /**
     * Marker A shows the first tent opened of a pair and marker B the second one. While active,
     * each is drawn every frame and glides from the message box toward targetX, targetY.
     */
    public static boolean markerActiveA = false;
    public static boolean markerActiveB = false;

    /* The dimensions of the message box image and its screen position. */
    public static int msgBoxW = 0;
    public static int msgBoxH = 0;
    public static int msgBoxX = 0;
    public static int msgBoxY = 0;

    /**
     * Number of portrait frames in image 7 and the number of rows in monsterTable, so a level
     * holds at most 7 tent pairs.
     */
    public static int frameCount = 7;

    /* Position of the portrait inside the message box. */
    public static int cursorX = 0;
    public static int cursorY = 0;

    /* The dimensions of one frame in the portrait image. */
    public static int cellW = 0;
    public static int cellH = 0;

    /**
     * Index into messageTexts of the current message. updateScoreMode branches on it when the
     * message is confirmed.
     */
    public static int messageIndex = 0;
    public static boolean messageShowing = false;
    public static boolean messageDone = false; // whole text has been drawn
    public static int messageOffset = 0; // character to continue drawing from
    public static int messageLimit = 8; // portrait messages start at this index

    /* Tent pairs read from the level file. */
    public static int selectedMonster = -1;
    /**
     * Number of tent pairs in the level, read as the first byte of the level file.
     */
    public static int monsterCount = 0;
    /**
     * Pairs matched so far. The level counts as cleared when this reaches monsterCount.
     */
    public static int capturedCount = 0;
    public static boolean levelCleared = false;
    public static int levelIndex = 0;
    /**
     * Number of levels offered on the level select screen. It rises when a level is passed and is
     * capped at levelSlots when that screen is drawn.
     */
    public static int unlockedLevels = 1;
    public static int levelMenuIndex = 0;
    public static int cursorTarget = 0; // message shown after the camera stops
    /**
     * Pair of the last tent entered. drawMessageBox uses it to pick the portrait frame for tent
     * messages.
     */
    public static int lastMonsterIndex = 0;
    /**
     * One row per pair, holding nine bytes from the level file. Columns 1 and 2 are the first
     * tent's tile and 3 its open flag. Column 4 is the message offset for opening a tent. Columns
     * 5 and 6 are the second tent's tile and 7 its open flag. Column 8 is the message offset for a
     * match.
     */
    public static int[][] monsterTable = new int[frameCount][9];
    /**
     * Indexes 0 to 7 are the exit question and one-time hints, and 8 to 21 are portrait lines
     * picked as messageLimit plus a monsterTable offset. Then come fixed messages: 22 caught, 23
     * time up, 24 level won, 25 return to the menu, 26 and 27 the final win and loss, 28 the help
     * text, 29 no way out.
     */
    public static String[] messageTexts = new String[]{
        "是否退出游戏？",
        "进入帐篷可邂逅美女，找到2张相同的美女头像可将其消除。",
        "黑色帐篷不可进入。",
        "经过水面会使你行动速度变慢。",
        "穿上旱冰鞋会加快你的行动速度。",
        "戴上头罩会看不清周围的环境。",
        "点上蜡烛可以恢复视力。",
        "小心管理员，进入帐篷可使她失去目标。",
        "你好！帅哥！", "还是被你找到了！",
        "讨厌！正在换衣服呢！",
        "。。。。你是故意的吧！",
        "出去！！十字追魂棒！！",
        "没想到我风华绝代的石榴姐竟落入你的手里，真是。。。太刺激了！",
        "拜托！想追我去高丽整个容先！",
        "还有完没完了！排~山~倒~海！",
        "这小伙子长得，把脸挡上跟个演员似的。。。",
        "你叫什么来着，你别说啊，你说算骂街 ！",
        "看什么看！没见过这么帅的老大啊？",
        "你勒索我！",
        "长夜漫漫无心睡眠，我以为只有我睡不着觉，原来你也睡不着啊！",
        "以前陪我看月亮的时候叫人家小甜甜，现在新人胜旧人了，叫人家牛夫人！",
        "你被捉到了！", "真可惜，时间到了。",
        "恭喜！恭喜！你赢了！",
        "确定返回主菜单吗？", "恭喜你胜利了！",
        "真可惜，你失败了。",
        "需要在规定时间内找出所有相同的美女头像消除，导航键上、下、左、右和数字键盘2、8、4、6控制光标的上、下、左、右移动，右软键为暂停游戏或者游戏菜单。",
        "你已经无路可走了！"
    };

    /* Path following of the xman. */
    private static int pathStartX = 0;
    private static int pathStartY = 9;
    /**
     * Start and goal are both tiles. The xman search runs from the start tile, normally the
     * hero's, to the goal tile, the xman's own. Following parent directions from the goal
     * therefore leads back toward the start. curCellX and curCellY hold the cell the xman walks
     * through.
     */
    private static int pathGoalX = 0;
    private static int pathGoalY = 0;
    private static int curCellX = 0;
    private static int curCellY = 0;
    /* Path following of the dog. */
    private static int dogPathStartX = 0;
    /**
     * Dog counterparts of the xman's path fields, kept apart so that both enemies can follow their
     * own paths.
     */
    private static int dogPathStartY = 9;
    private static int dogPathGoalX = 0;
    private static int dogPathGoalY = 0;
    private static int dogCurCellX = 0;
    private static int dogCurCellY = 0;
    /**
     * Grid size used by both searches. It defaults to 20 by 20, and startGame replaces it with the
     * loaded map's size.
     */
    public static int mapCols = 20;
    public static int mapRows = 20;
    /**
     * Open nodes of the xman search. searchStepA stops once it reaches zero, as no route is left
     * to try.
     */
    private static int openCountA = 0;
    private static int visitedCountA = 0;
    private static int openCountB = 0;
    private static int visitedCountB = 0;
    /**
     * Closed tiles of the xman search, indexed [row][col]. A closed tile counts as blocked, so it
     * is never opened again.
     */
    private static boolean[][] visitedA;
    private static boolean[][] visitedB;
    /* Each node holds: open flag, cost so far, estimate, total, parent direction. */
    private static int[][][] nodesA;
    /**
     * The dog has its own node arrays, so a dog search never overwrites the xman's path.
     */
    private static int[][][] nodesB;

    public static int animFrame = 0; // animation frame tracker
    public static int animDelay = 3; // how many frames to pause for

    public static int hintX = 0;
    public static int hintY = 0;
    public static int menuItemX = 0;
    public static int menuItemY = 0;

    public static int levelItemW = 0;
    public static int levelItemH = 0;
    /**
     * Most levels the level select screen shows. Image 3 is divided into levelSlots - 1 rows.
     */
    public static int levelSlots = 7;
    public static int levelDigitW = 0;
    public static int levelDigitH = 0;
    public static int levelRowStep = 0;

    public static int rankCount = 5;
    /**
     * Kept highest first by insertRank, with names in rankNames at the same index.
     */
    public static int[] rankScores = new int[rankCount];
    public static String[] rankNames = new String[rankCount];

    public static String defaultPlayerName = "user";

    public static int textX = 0; // area of the help text
    public static int textY = 0;
    public static int textW = 0;
    public static int textH = 0;
    /**
     * 1 when the help text did not fit on the first page. Only then do the up and down keys page.
     */
    public static int hasMorePages = 0;

    /**
     * Set by insertRank when the score entered the table. endLevel picks message 26 or 27 from it.
     */
    public static boolean newRecord = false;
    public static int newRecordRank = 0;

    /**
     * Set by the constructor. Every update branch repaints through it.
     */
    public static GameCanvas canvas = null;
    /* The length of the delay between two mainloop action updates. */
    public static long frameDelayMs = 170L; // milliseconds

    /**
     * Runs one frame for the requested state. The value 4 is a loading step: it runs the loader of
     * the screen beneath it, found with peekState(true), then restoreState leaves that screen on
     * top, so the next frame takes the update branch. Every other state draws into
     * GameCanvas.backGraphics and repaints. Unknown states do nothing, and the result is always 0.
     */
    public static final int updateState(byte requestedState) {

        /* State 4 initialises the state below it and then returns to it. */
        if (requestedState == 4) {
            // pushStates(screen, 4) pairs each screen with this loading step. A screen reached
            // through pushStates therefore always has its images loaded before its first update.
            switch (GameCanvas.peekState(true)) {
                case 1:
                    startGame();
                    GameCanvas.restoreState();
                    break;
                case 5:
                    canvas.game.enterState();
                    GameCanvas.restoreState();
                    break;
                case 6:
                    // Music is restarted on the intro only when the setting is on.
                    if (musicPlaying) {
                        playMusic();
                    }
                    loadHintImage();
                    GameCanvas.restoreState();
                    break;
                case 7:
                    loadMenuImages();
                    GameCanvas.restoreState();
                    break;
                case 9:
                    drawGameOver();
                    GameCanvas.restoreState();
                    break;
                case 10:
                    loadLevelSelect();
                    GameCanvas.restoreState();
                    break;
                case 11:
                    drawHelpScreen();
                    GameCanvas.restoreState();
                    break;
                case 12:
                    loadSettingsImages();
                    GameCanvas.restoreState();
                    break;
                case 13:
                    drawRankScreen();
                    GameCanvas.restoreState();
                    break;
                case 18:
                    drawNextLevel(levelIndex);
                    GameCanvas.restoreState();
                    break;
                default:
                    break;
            }
        } else {
            // Update branch: each case draws into the back buffer and then asks for a repaint.
            switch (requestedState) {
                case 1:
                    drawFrame();
                    canvas.repaint();
                    break;
                case 2:
                    drawPauseMenu(GameCanvas.backGraphics);
                    canvas.repaint();
                    break;
                // State 5 is the GameWorld menu, reached from main menu entry 6 or from the right
                // soft key in play. GameWorld.state is set just before the push.
                case 5:
                    GameWorld.renderState(GameCanvas.backGraphics);
                    canvas.game.updateState();
                    canvas.repaint();
                    break;
                case 6:
                    drawIntroScreen();
                    canvas.repaint();
                    break;
                case 7:
                    runLevelMenu();
                    canvas.repaint();
                    break;
                case 9:
                    updateGameOver();
                    canvas.repaint();
                    break;
                case 10:
                    updateLevelSelect();
                    canvas.repaint();
                    break;
                case 11:
                    updateHelpScreen();
                    canvas.repaint();
                    break;
                case 12:
                    updateSettings();
                    canvas.repaint();
                    break;
                case 13:
                    updateRankScreen();
                    canvas.repaint();
                    break;
                case 18:
                    updateNextLevel();
                    canvas.repaint();
                    break;
                // State 21 is the message box. Its picture was drawn into the back buffer when it
                // was pushed, and updateScoreMode only adds to it.
                case 21:
                    updateScoreMode();
                    canvas.repaint();
                    break;
                default:
                    break;
            }
        }

        return 0;
    }

    /**
     * Draws the pause screen every frame. The right soft key, key bit 64, pops the pause state and
     * starts the music again.
     */
    public static final void drawPauseMenu(Graphics g) {

        /* Fill the background and draw the text. */
        GameCanvas.fillScreen(GameCanvas.backGraphics, 0);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        g.drawString("暂停中", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
        g.drawString("返回", GameCanvas.screenWidth - 2, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);

        if (GameCanvas.consumeKey(64, true)) {
            GameCanvas.restoreState();
            playMusic();
        }
    }

    /**
     * Marks a tile closed for the xman search, after which isBlockedA treats it as blocked.
     */
    private static void closeNodeA(int x, int y) {
        visitedA[y][x] = true;
        visitedCountA++;
    }

    private static void closeNodeB(int x, int y) {
        visitedB[y][x] = true;
        visitedCountB++;
    }

    /**
     * Flags a node open and counts it, so searchStepA can tell when nothing is left to expand.
     */
    private static void openNodeA(int x, int y) {
        nodesA[y][x][0] = 1;
        openCountA++;
    }

    private static void openNodeB(int x, int y) {
        nodesB[y][x][0] = 1;
        openCountB++;
    }

    /**
     * Clears the open flag and lowers the count. It pairs with an earlier openNodeA so that
     * openCountA stays equal to the number of open flags.
     */
    private static void removeOpenA(int x, int y) {
        nodesA[y][x][0] = 0;
        openCountA--;
    }

    private static void removeOpenB(int x, int y) {
        nodesB[y][x][0] = 0;
        openCountB--;
    }

    /* Outside the map, already closed and wall tiles count as blocked. */
    private static boolean isBlockedA(int x, int y) {
        // Bounds are checked first, so the array reads below never go out of range. The neighbours
        // of edge tiles are then simply blocked.
        if (x >= 0 && x < mapCols && y >= 0 && y < mapRows) {
            if (visitedA[y][x]) {
                return true;
            }
            if (mapTiles[y][x] == 1) {
                return true;
            }
            return false;
        }
        return true;
    }

    private static boolean isBlockedB(int x, int y) {
        if (x >= 0 && x < mapCols && y >= 0 && y < mapRows) {
            if (visitedB[y][x]) {
                return true;
            }
            if (mapTiles[y][x] == 1) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Records which neighbour the tile was reached from: 1 above, 2 below, 3 left, 4 right, and 0
     * for none. pathCostA and followPathA read the same codes.
     */
    private static void setParentA(int x, int y, int direction) {
        nodesA[y][x][4] = direction;
    }

    private static void setParentB(int x, int y, int direction) {
        nodesB[y][x][4] = direction;
    }

    /**
     * Recomputes the cost so far through the parent just set, and the Manhattan estimate to the
     * goal. setParentA must run first, since pathCostA reads the parent code.
     */
    private static void updateCostA(int x, int y, int goalX, int goalY) {
        nodesA[y][x][1] = pathCostA(x, y);
        nodesA[y][x][2] = manhattan(x, y, goalX, goalY);
        nodesA[y][x][3] = nodesA[y][x][1] + nodesA[y][x][2];
    }

    private static void updateCostB(int x, int y, int goalX, int goalY) {
        nodesB[y][x][1] = pathCostB(x, y);
        nodesB[y][x][2] = manhattan(x, y, goalX, goalY);
        nodesB[y][x][3] = nodesB[y][x][1] + nodesB[y][x][2];
    }

    /* Cost of the parent node plus the cost of this tile. */
    private static int pathCostA(int x, int y) {
        // Example: a tile of value 2 whose parent code is 3, the tile on its left, with cost 5
        // gets cost 7. With no parent the cost is the tile's own value.
        switch (nodesA[y][x][4]) {
            case 1:
                return nodesA[y - 1][x][1] + mapTiles[y][x];
            case 2:
                return nodesA[y + 1][x][1] + mapTiles[y][x];
            case 3:
                return nodesA[y][x - 1][1] + mapTiles[y][x];
            case 4:
                return nodesA[y][x + 1][1] + mapTiles[y][x];
            default:
                return mapTiles[y][x];
        }
    }

    private static int pathCostB(int x, int y) {
        switch (nodesB[y][x][4]) {
            case 1:
                return nodesB[y - 1][x][1] + mapTiles[y][x];
            case 2:
                return nodesB[y + 1][x][1] + mapTiles[y][x];
            case 3:
                return nodesB[y][x - 1][1] + mapTiles[y][x];
            case 4:
                return nodesB[y][x + 1][1] + mapTiles[y][x];
            default:
                return mapTiles[y][x];
        }
    }

    /**
     * Grid distance without diagonal moves, matching the four-way steps of the search. For example
     * (1,2) to (4,6) gives 3 + 4 = 7.
     */
    private static int manhattan(int x1, int y1, int x2, int y2) {
        return Math.abs(x1 - x2) + Math.abs(y1 - y2);
    }

    /**
     * Expands one tile, then recurses on the cheapest open tile, so one call per expanded tile
     * stays on the stack until the goal is picked or nothing is open. Expanding closes the tile
     * and opens each free neighbour with this tile as its parent. An already open neighbour is
     * reparented when the route through here is cheaper.
     */
    private static void searchStepA(int x, int y, int goalX, int goalY) {
        // The goal is never expanded, so its parent chain stays as found for followPathA. An empty
        // open list means no route exists.
        if (x == goalX && y == goalY || openCountA == 0) {
            return;
        }
        removeOpenA(x, y);
        closeNodeA(x, y);
        // The right neighbour's parent is this tile, which lies to its left, hence code 3. The
        // other three neighbours follow the same rule with codes 4, 1 and 2.
        if (!isBlockedA(x + 1, y)) {
            if (nodesA[y][x + 1][0] == 0) {
                openNodeA(x + 1, y);
                setParentA(x + 1, y, 3);
                updateCostA(x + 1, y, goalX, goalY);
            } else if (nodesA[y][x + 1][0] == 1 && nodesA[y][x][1] + mapTiles[y][x + 1] < nodesA[y][x + 1][1]) {
                setParentA(x + 1, y, 3);
                updateCostA(x + 1, y, goalX, goalY);
            }
        }
        if (!isBlockedA(x - 1, y)) {
            if (nodesA[y][x - 1][0] == 0) {
                openNodeA(x - 1, y);
                setParentA(x - 1, y, 4);
                updateCostA(x - 1, y, goalX, goalY);
            } else if (nodesA[y][x - 1][0] == 1 && nodesA[y][x][1] + mapTiles[y][x - 1] < nodesA[y][x - 1][1]) {
                setParentA(x - 1, y, 4);
                updateCostA(x - 1, y, goalX, goalY);
            }
        }
        if (!isBlockedA(x, y + 1)) {
            if (nodesA[y + 1][x][0] == 0) {
                openNodeA(x, y + 1);
                setParentA(x, y + 1, 1);
                updateCostA(x, y + 1, goalX, goalY);
            } else if (nodesA[y + 1][x][0] == 1 && nodesA[y][x][1] + mapTiles[y + 1][x] < nodesA[y + 1][x][1]) {
                setParentA(x, y + 1, 1);
                updateCostA(x, y + 1, goalX, goalY);
            }
        }
        if (!isBlockedA(x, y - 1)) {
            if (nodesA[y - 1][x][0] == 0) {
                openNodeA(x, y - 1);
                setParentA(x, y - 1, 2);
                updateCostA(x, y - 1, goalX, goalY);
            } else if (nodesA[y - 1][x][0] == 1 && nodesA[y][x][1] + mapTiles[y - 1][x] < nodesA[y - 1][x][1]) {
                setParentA(x, y - 1, 2);
                updateCostA(x, y - 1, goalX, goalY);
            }
        }
        /* Continue with the open node of the lowest total cost. */
        int bestX = x;
        int bestY = y;
        // Only open tiles with a total below 255 can be picked. If none qualifies, the best tile
        // stays at the current one.
        int bestCost = 255;
        // The whole grid is scanned for every expanded tile, so one search costs about the
        // expanded tiles times mapRows * mapCols reads.
        for (int row = 0; row < mapRows; row++) {
            for (int col = 0; col < mapCols; col++) {
                if (nodesA[row][col][0] == 1 && bestCost > nodesA[row][col][3]) {
                    bestCost = nodesA[row][col][3];
                    bestX = col;
                    bestY = row;
                }
            }
        }
        searchStepA(bestX, bestY, goalX, goalY);
    }

    /**
     * The same procedure as searchStepA, on the dog's nodesB, visitedB and counters.
     */
    private static void searchStepB(int x, int y, int goalX, int goalY) {
        if (x == goalX && y == goalY || openCountB == 0) {
            return;
        }
        removeOpenB(x, y);
        closeNodeB(x, y);
        if (!isBlockedB(x + 1, y)) {
            if (nodesB[y][x + 1][0] == 0) {
                openNodeB(x + 1, y);
                setParentB(x + 1, y, 3);
                updateCostB(x + 1, y, goalX, goalY);
            } else if (nodesB[y][x + 1][0] == 1 && nodesB[y][x][1] + mapTiles[y][x + 1] < nodesB[y][x + 1][1]) {
                setParentB(x + 1, y, 3);
                updateCostB(x + 1, y, goalX, goalY);
            }
        }
        if (!isBlockedB(x - 1, y)) {
            if (nodesB[y][x - 1][0] == 0) {
                openNodeB(x - 1, y);
                setParentB(x - 1, y, 4);
                updateCostB(x - 1, y, goalX, goalY);
            } else if (nodesB[y][x - 1][0] == 1 && nodesB[y][x][1] + mapTiles[y][x - 1] < nodesB[y][x - 1][1]) {
                setParentB(x - 1, y, 4);
                updateCostB(x - 1, y, goalX, goalY);
            }
        }
        if (!isBlockedB(x, y + 1)) {
            if (nodesB[y + 1][x][0] == 0) {
                openNodeB(x, y + 1);
                setParentB(x, y + 1, 1);
                updateCostB(x, y + 1, goalX, goalY);
            } else if (nodesB[y + 1][x][0] == 1 && nodesB[y][x][1] + mapTiles[y + 1][x] < nodesB[y + 1][x][1]) {
                setParentB(x, y + 1, 1);
                updateCostB(x, y + 1, goalX, goalY);
            }
        }
        if (!isBlockedB(x, y - 1)) {
            if (nodesB[y - 1][x][0] == 0) {
                openNodeB(x, y - 1);
                setParentB(x, y - 1, 2);
                updateCostB(x, y - 1, goalX, goalY);
            } else if (nodesB[y - 1][x][0] == 1 && nodesB[y][x][1] + mapTiles[y - 1][x] < nodesB[y - 1][x][1]) {
                setParentB(x, y - 1, 2);
                updateCostB(x, y - 1, goalX, goalY);
            }
        }
        /* Continue with the open node of the lowest total cost. */
        int bestX = x;
        int bestY = y;
        int bestCost = 255;
        for (int row = 0; row < mapRows; row++) {
            for (int col = 0; col < mapCols; col++) {
                if (nodesB[row][col][0] == 1 && bestCost > nodesB[row][col][3]) {
                    bestCost = nodesB[row][col][3];
                    bestX = col;
                    bestY = row;
                }
            }
        }
        searchStepB(bestX, bestY, goalX, goalY);
    }

    /**
     * Dog counterpart of findPathA, building a fresh search over nodesB and visitedB.
     */
    private static void findPathB(int startX, int startY, int goalX, int goalY) {
        visitedB = null;
        nodesB = null;
        visitedB = new boolean[mapRows][mapCols];
        nodesB = new int[mapRows][mapCols][5];
        visitedCountB = 0;
        openCountB = 0;
        for (int row = 0; row < mapRows; row++) {
            for (int col = 0; col < mapCols; col++) {
                nodesB[row][col][0] = 0;
                nodesB[row][col][1] = mapTiles[row][col];
                nodesB[row][col][2] = Math.abs(row - goalY) + Math.abs(col - goalX);
                nodesB[row][col][3] = nodesB[row][col][1] + nodesB[row][col][2];
                nodesB[row][col][4] = 0;
            }
        }
        openNodeB(startX, startY);
        if (!isBlockedB(startX + 1, startY)) {
            openNodeB(startX + 1, startY);
            setParentB(startX + 1, startY, 3);
            updateCostB(startX + 1, startY, goalX, goalY);
        }
        if (!isBlockedB(startX - 1, startY)) {
            openNodeB(startX - 1, startY);
            setParentB(startX - 1, startY, 4);
            updateCostB(startX - 1, startY, goalX, goalY);
        }
        if (!isBlockedB(startX, startY + 1)) {
            openNodeB(startX, startY + 1);
            setParentB(startX, startY + 1, 1);
            updateCostB(startX, startY + 1, goalX, goalY);
        }
        if (!isBlockedB(startX, startY - 1)) {
            openNodeB(startX, startY - 1);
            setParentB(startX, startY - 1, 2);
            updateCostB(startX, startY - 1, goalX, goalY);
        }
        removeOpenB(startX, startY);
        closeNodeB(startX, startY);
        int bestX = startX;
        int bestY = startY;
        int bestCost = 255;
        for (int row = 0; row < mapRows; row++) {
            for (int col = 0; col < mapCols; col++) {
                if (nodesB[row][col][0] == 1 && bestCost > nodesB[row][col][3]) {
                    bestCost = nodesB[row][col][3];
                    bestX = col;
                    bestY = row;
                }
            }
        }
        searchStepB(bestX, bestY, goalX, goalY);
        System.gc();
    }

    /**
     * Sets up and runs a complete search for the xman from the start tile to the goal tile. New
     * arrays are made on every call, so nothing of an earlier path remains. Every node starts not
     * open, with cost equal to its tile value, the Manhattan estimate to the goal, and no parent.
     */
    private static void findPathA(int startX, int startY, int goalX, int goalY) {
        visitedA = null;
        nodesA = null;
        visitedA = new boolean[mapRows][mapCols];
        nodesA = new int[mapRows][mapCols][5];
        visitedCountA = 0;
        openCountA = 0;
        for (int row = 0; row < mapRows; row++) {
            for (int col = 0; col < mapCols; col++) {
                nodesA[row][col][0] = 0;
                nodesA[row][col][1] = mapTiles[row][col];
                nodesA[row][col][2] = Math.abs(row - goalY) + Math.abs(col - goalX);
                nodesA[row][col][3] = nodesA[row][col][1] + nodesA[row][col][2];
                nodesA[row][col][4] = 0;
            }
        }
        // The start is opened and its free neighbours are seeded with parent codes pointing back
        // at it, the same work searchStepA does for later tiles.
        openNodeA(startX, startY);
        if (!isBlockedA(startX + 1, startY)) {
            openNodeA(startX + 1, startY);
            setParentA(startX + 1, startY, 3);
            updateCostA(startX + 1, startY, goalX, goalY);
        }
        if (!isBlockedA(startX - 1, startY)) {
            openNodeA(startX - 1, startY);
            setParentA(startX - 1, startY, 4);
            updateCostA(startX - 1, startY, goalX, goalY);
        }
        if (!isBlockedA(startX, startY + 1)) {
            openNodeA(startX, startY + 1);
            setParentA(startX, startY + 1, 1);
            updateCostA(startX, startY + 1, goalX, goalY);
        }
        if (!isBlockedA(startX, startY - 1)) {
            openNodeA(startX, startY - 1);
            setParentA(startX, startY - 1, 2);
            updateCostA(startX, startY - 1, goalX, goalY);
        }
        // Closing the start after seeding makes it blocked, so no later step treats it as a
        // neighbour.
        removeOpenA(startX, startY);
        closeNodeA(startX, startY);
        int bestX = startX;
        int bestY = startY;
        int bestCost = 255;
        for (int row = 0; row < mapRows; row++) {
            for (int col = 0; col < mapCols; col++) {
                if (nodesA[row][col][0] == 1 && bestCost > nodesA[row][col][3]) {
                    bestCost = nodesA[row][col][3];
                    bestX = col;
                    bestY = row;
                }
            }
        }
        searchStepA(bestX, bestY, goalX, goalY);
        // Asks the VM to reclaim the arrays dropped at the top of this method.
        System.gc();
    }

    /* Steps the xman one tile back along the found path. */
    private static void followPathA(int cellX, int cellY) {
        // The start tile is where the path ends. A xman walking home, with a negative chase value,
        // resumes his patrol in his start direction. A chasing xman searches again from the hero's
        // current tile, unless the hero is inside a tent.
        if (cellX == pathStartX && cellY == pathStartY) {
            if (xmanState[slotChaseTimer] < 0) {
                xmanState[slotChaseTimer] = 0;
                xmanState[slotState] = xmanStartData[1];
                return;
            }
            if (xmanState[slotChaseTimer] > 0 && heroState[slotInTent] == 0) {
                // Tile of a point 2 pixels inside the sprite's bottom left corner, with the hero
                // turned into world pixels by adding the camera. Example with 16-pixel tiles:
                // world X 33 gives (33 + 2) / 16 = 2, and bottom Y 48 gives (48 - 2) / 16 = 2.
                pathStartX = (cameraX + heroState[slotX] + 2) / GameMap.tileW;
                pathStartY = (cameraY + heroState[slotY] - 2) / GameMap.tileH;
                pathGoalX = (xmanState[slotX] + 2) / GameMap.tileW;
                pathGoalY = (xmanState[slotY] - 2) / GameMap.tileH;
                curCellX = pathGoalX;
                curCellY = pathGoalY;
                findPathA(pathStartX, pathStartY, pathGoalX, pathGoalY);
            }
        }
        // Moves to the parent tile and faces it. A parent above gives state 1 (up), below gives 0
        // (down), left gives 3 and right gives 2. Code 0, no parent, leaves the cell and direction
        // as they are.
        switch (nodesA[cellY][cellX][4]) {
            case 1:
                curCellX = cellX;
                curCellY = cellY - 1;
                xmanState[slotState] = 1;
                return;
            case 2:
                curCellX = cellX;
                curCellY = cellY + 1;
                xmanState[slotState] = 0;
                return;
            case 3:
                curCellX = cellX - 1;
                curCellY = cellY;
                xmanState[slotState] = 3;
                return;
            case 4:
                curCellX = cellX + 1;
                curCellY = cellY;
                xmanState[slotState] = 2;
                break;
            default:
                break;
        }
    }

    /* Steps the dog one tile back along the found path. */
    private static void followPathB(int cellX, int cellY) {
        // Same as followPathA for the dog, using its own path fields and nodesB.
        if (cellX == dogPathStartX && cellY == dogPathStartY) {
            if (dogState[slotChaseTimer] < 0) {
                dogState[slotChaseTimer] = 0;
                dogState[slotState] = dogStartData[1];
                return;
            }
            if (dogState[slotChaseTimer] > 0 && heroState[slotInTent] == 0) {
                dogPathStartX = (cameraX + heroState[slotX] + 2) / GameMap.tileW;
                dogPathStartY = (cameraY + heroState[slotY] - 2) / GameMap.tileH;
                dogPathGoalX = (dogState[slotX] + 2) / GameMap.tileW;
                dogPathGoalY = (dogState[slotY] - 2) / GameMap.tileH;
                dogCurCellX = dogPathGoalX;
                dogCurCellY = dogPathGoalY;
                findPathB(dogPathStartX, dogPathStartY, dogPathGoalX, dogPathGoalY);
            }
        }
        switch (nodesB[cellY][cellX][4]) {
            case 1:
                dogCurCellX = cellX;
                dogCurCellY = cellY - 1;
                dogState[slotState] = 1;
                return;
            case 2:
                dogCurCellX = cellX;
                dogCurCellY = cellY + 1;
                dogState[slotState] = 0;
                return;
            case 3:
                dogCurCellX = cellX - 1;
                dogCurCellY = cellY;
                dogState[slotState] = 3;
                return;
            case 4:
                dogCurCellX = cellX + 1;
                dogCurCellY = cellY;
                dogState[slotState] = 2;
                break;
            default:
                break;
        }
    }

    /**
     * Initializes the intro screen graphics.
     */
    public static final void loadHintImage() {

        // Image 0 is the full-screen intro background and image 28 the blinking hint.
        ImageBank.loadImage(0);
        ImageBank.loadImage(28);

        /* Calculate the X and Y offset to draw the hint image. */
        hintX = GameCanvas.halfWidth - ImageBank.getImage((byte) 28).getWidth() / 2;
        // Centres the hint horizontally and lifts it 10 pixels above the screen's middle.
        hintY = GameCanvas.halfHeight - ImageBank.getImage((byte) 28).getHeight() / 2 - 10;
    }

    /**
     * Frees the images used for the intro screen.
     */
    public static final void freeHintImage() {

        ImageBank.freeImage(0);
        ImageBank.freeImage(28);
    }

    /**
     * Displays the intro screen with a blinking hint until a key is pressed.
     */
    public static final void drawIntroScreen() {

        GameCanvas.fillScreen(GameCanvas.backGraphics, 0);

        GameCanvas.backGraphics.drawImage(ImageBank.getImage((byte) 0), 0, 0, 0);

        // Blink cycle: animFrame counts 0 to 6 and then wraps, so the hint shows on frames 0 to 2
        // and hides on frames 3 to 6, three frames out of every seven.
        if (animFrame < animDelay) {
            GameCanvas.backGraphics.drawImage(ImageBank.getImage((byte) 28), hintX, hintY, 0);
        }

        if (animFrame >= animDelay * 2) {
            animFrame = 0;
        } else {
            ++animFrame;
        }

        // Any held key leaves the intro. The intro images are freed, and the main menu is pushed
        // with its loading step above it.
        if (GameCanvas.key_curHeld != 0) {
            GameCanvas.clearKeys();
            freeHintImage();
            GameCanvas.pushStates((byte) 7, (byte) 4);
            return;
        }
    }

    /**
     * Loads the main menu images and computes its layout.
     */
    public static final void loadMenuImages() {

        // Images 1 and 3 are the background and menu frame, 2 a button, 4 a strip of entry labels,
        // 5 the highlight, and 29 and 30 single labels for entries 2 and 5.
        ImageBank.loadImage(1);
        ImageBank.loadImage(2);
        ImageBank.loadImage(3);
        ImageBank.loadImage(4);
        ImageBank.loadImage(5);
        ImageBank.loadImage(29);
        ImageBank.loadImage(30);

        menuX = GameCanvas.halfWidth - ImageBank.getImage((byte) 3).getWidth() / 2;
        menuY = GameCanvas.halfHeight - ImageBank.getImage((byte) 3).getHeight() / 2;

        // Entry frames have equal width: the strip's width divided by menuCount - 1.
        menuItemW = ImageBank.getImage((byte) 4).getWidth() / (menuCount - 1);
        menuItemH = ImageBank.getImage((byte) 4).getHeight();
        ImageBank.getImage((byte) 30).getWidth();
        ImageBank.getImage((byte) 29).getWidth();

        // Image 3 is divided into nine rows. For example, a 270-pixel frame gives rowH 30.
        int rowH = ImageBank.getImage((byte) 3).getHeight() / (menuCount + 2);

        buttonW = ImageBank.getImage((byte) 2).getWidth();
        buttonH = ImageBank.getImage((byte) 2).getHeight();
        // The first button is centred in the first row and pushed 10 pixels further down.
        buttonY = menuY + rowH / 2 - buttonH / 2 + 10;
        buttonX = GameCanvas.halfWidth - buttonW / 2;

        // The gap equals the first button's distance from the frame top without the push. Rows
        // then repeat every buttonH + rowGap pixels.
        rowGap = buttonY - menuY - 10;

        // These offsets centre an entry label and the highlight image 5 inside a button.
        itemOffsetX = buttonW / 2 - menuItemW / 2;
        itemOffsetY = buttonH / 2 - menuItemH / 2;
        iconOffsetX = buttonW / 2 - ImageBank.getImage((byte) 5).getWidth() / 2;
        iconOffsetY = buttonH / 2 - ImageBank.getImage((byte) 5).getHeight() / 2;
    }

    public static final void freeMenuImages() {
        ImageBank.freeImage(1);
        ImageBank.freeImage(2);
        ImageBank.freeImage(3);
        ImageBank.freeImage(4);
        ImageBank.freeImage(5);
        ImageBank.freeImage(29);
        ImageBank.freeImage(30);
    }

    /**
     * Draws the main menu and handles its input.
     */
    public static final void runLevelMenu() {

        GameCanvas.fillScreen(null, 0);

        ImageBank.drawImageAt(1, GameCanvas.backGraphics, 0, 0);
        ImageBank.drawImageAt(3, GameCanvas.backGraphics, menuX, menuY);

        // Row i is drawn at buttonY + (buttonH + rowGap) * i, with the highlight under the
        // selected row.
        for (int i = 0; i < menuCount + 1 + 1; ++i) {

            if (i == menuSelection) {

                // The clip is reset before the highlight, because the previous entry left a clip
                // only one label frame in size.
                GameCanvas.backGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

                /* Highlight of the selected entry. */
                ImageBank.drawImageAt(5, GameCanvas.backGraphics, buttonX + iconOffsetX, buttonY + (buttonH + rowGap) * i + iconOffsetY);
            }

            /* Each entry is one frame of a strip image. */
            GameCanvas.backGraphics.setClip(buttonX + itemOffsetX, buttonY + (buttonH + rowGap) * i + itemOffsetY, menuItemW, menuItemH);
            // The clip window stays at the button while the strip is shifted left by frame number
            // times menuItemW. For example, entry 3 shifts the strip by 2 * menuItemW, so only its
            // third frame shows. Entries 2 and 5 draw images 29 and 30 unshifted.
            switch (i) {
                case 0:
                    ImageBank.drawImageAt(4, GameCanvas.backGraphics, buttonX + itemOffsetX - menuItemW * 0, buttonY + (buttonH + rowGap) * i + itemOffsetY);
                    break;
                case 1:
                    ImageBank.drawImageAt(4, GameCanvas.backGraphics, buttonX + itemOffsetX - menuItemW * 1, buttonY + (buttonH + rowGap) * i + itemOffsetY);
                    break;
                case 2:
                    ImageBank.drawImageAt(29, GameCanvas.backGraphics, buttonX + itemOffsetX - menuItemW * 0, buttonY + (buttonH + rowGap) * i + itemOffsetY);
                    break;
                case 3:
                    ImageBank.drawImageAt(4, GameCanvas.backGraphics, buttonX + itemOffsetX - menuItemW * 2, buttonY + (buttonH + rowGap) * i + itemOffsetY);
                    break;
                case 4:
                    ImageBank.drawImageAt(4, GameCanvas.backGraphics, buttonX + itemOffsetX - menuItemW * 4, buttonY + (buttonH + rowGap) * i + itemOffsetY);
                    break;
                case 5:
                    ImageBank.drawImageAt(30, GameCanvas.backGraphics, buttonX + itemOffsetX - menuItemW * 0, buttonY + (buttonH + rowGap) * i + itemOffsetY);
                    break;
                case 6:
                    ImageBank.drawImageAt(4, GameCanvas.backGraphics, buttonX + itemOffsetX - menuItemW * 5, buttonY + (buttonH + rowGap) * i + itemOffsetY);
                    break;
                default:
                    break;
            }
        }

        // Key bit 2 moves down with wrap, so 6 goes back to 0. Key bit 1 moves up, and -1 becomes
        // menuCount - 1.
        if (GameCanvas.consumeKey(2, true)) {
            ++menuSelection;
            menuSelection %= menuCount;
        }

        if (GameCanvas.consumeKey(1, true)) {
            --menuSelection;
            menuSelection = (menuSelection < 0) ? menuCount - 1 : menuSelection;
        }

        // Key bits 16 and 32 confirm. Keys are cleared so the next screen does not see the same
        // press.
        if (GameCanvas.consumeKey(16, true) || GameCanvas.consumeKey(32, true)) {
            GameCanvas.clearKeys();
            changeState(menuSelection);
        }
    }

    /**
     * Changes the state based on the option chosen in the main menu.
     *
     * @param selection the selected menu entry.
     */
    public static final void changeState(int selection) {

        // Entries 0, 1, 3 and 4 free the menu images before leaving, because their screens load
        // their own. Entries 2, 5 and 6 keep them loaded.
        switch (selection) {
            case 0:
                /* New game from the first level. */
                score = 0;
                levelIndex = 0;
                livesLeft = 3;
                // Clearing hintShown makes every one-time hint appear again in this game.
                for (int i = 0; i < hintShown.length; ++i) {
                    hintShown[i] = false;
                }
                freeMenuImages();
                // Screen 1 is the game, and the loading step 4 above it runs startGame first.
                GameCanvas.pushStates((byte) 1, (byte) 4);
                return;
            case 1:
                freeMenuImages();
                GameCanvas.pushStates((byte) 10, (byte) 4);
                return;
            case 2:
                // TextUi.openMoreGames asks the phone to open the more-games address, then exits.
                TextUi.openMoreGames();
                return;
            case 3:
                freeMenuImages();
                GameCanvas.pushStates((byte) 12, (byte) 4);
                return;
            case 4:
                freeMenuImages();
                GameCanvas.pushStates((byte) 11, (byte) 4);
                return;
            case 5:
                // The about box: updateScoreMode ignores confirm keys while this entry is selected.
                showExitPrompt();
                break;
            case 6:
                // Entry 6 opens the GameWorld screen in mode 51.
                GameCanvas.pushStates((byte) 5, (byte) 4);
                GameWorld.state = 51;
                return;
            default:
                break;
        }
    }

    /**
     * Draws GameWorld's about box and switches to the message state.
     */
    public static final void showExitPrompt() {
        // Paints GameWorld's about box into the back buffer and then switches to the message
        // state.
        GameCanvas.fillScreen(GameCanvas.backGraphics, 0);
        loadSoftKeyIcons();
        GameWorld.showAbout();
        GameWorld.renderPopup(GameCanvas.backGraphics);
        loadSoftKeyIcons();
        // The message state is pushed without a loading step and keeps what the back buffer holds.
        // For that reason the about box and the soft key image can be dropped right after drawing.
        // As message 0, the right soft key in the message state returns to the main menu.
        messageIndex = 0;
        GameCanvas.pushState((byte) 21);
        GameWorld.popupBox = null;
        freeSoftKeyIcons();
    }

    /**
     * Loads image 8 and places its left half at the bottom left corner and its right half flush
     * with the bottom right corner. Callers usually load, draw with drawSoftKeyIcons and free
     * again, because the drawn picture stays in the back buffer.
     */
    public static final void loadSoftKeyIcons() {
        ImageBank.loadImage(8);
        iconHalfW = ImageBank.getImage((byte) 8).getWidth() / 2;
        iconH = ImageBank.getImage((byte) 8).getHeight();
        leftIconX = 0;
        leftIconY = GameCanvas.screenHeight - iconH;
        rightIconX = GameCanvas.screenWidth - iconHalfW;
        rightIconY = leftIconY;
    }

    public static final void freeSoftKeyIcons() {
        ImageBank.freeImage(8);
    }

    /* Draws the left and/or right half of the soft key image. */
    public static final void drawSoftKeyIcons(boolean left, boolean right) {
        // The left icon is image 8 clipped to its left half at leftIconX. For the right icon the
        // image is moved left by half its width, so its right half falls into the clip at
        // rightIconX.
        if (left) {
            drawImage((byte) 8, leftIconX, leftIconY, leftIconX, leftIconY, iconHalfW, iconH);
        }
        if (right) {
            drawImage((byte) 8, rightIconX - iconHalfW, rightIconY, rightIconX, rightIconY, iconHalfW, iconH);
        }
    }

    /**
     * Loads the box image 11 and the portrait strip 7, centres the box and places the portrait 3
     * pixels inside its top left corner. Each portrait frame is image 7's width divided by
     * frameCount. It also resets messageIndex and messageShowing, so a message shown before this
     * call is dropped.
     */
    public static final void loadMessageBox() {
        ImageBank.loadImage(11);
        ImageBank.loadImage(7);
        msgBoxW = ImageBank.getImage((byte) 11).getWidth();
        msgBoxH = ImageBank.getImage((byte) 11).getHeight();
        msgBoxX = GameCanvas.halfWidth - msgBoxW / 2;
        msgBoxY = GameCanvas.halfHeight - msgBoxH / 2;
        cellW = ImageBank.getImage((byte) 7).getWidth() / frameCount;
        cellH = ImageBank.getImage((byte) 7).getHeight();
        cursorX = msgBoxX + 3;
        cursorY = msgBoxY + 3;
        messageIndex = 0;
        messageShowing = false;
    }

    public static final void freeMessageBox() {
        ImageBank.freeImage(11);
        ImageBank.freeImage(7);
    }

    /**
     * Draws the help text from the current offset, wrapping it inside the text area.
     */
    public static final void drawHelpText() {
        // Draws the help text character by character from messageOffset, wrapping when the next
        // glyph would reach the right edge. When a wrap would put the line at or past bottom, two
        // font lines above the area's end to leave room for the page number, it stops. It then
        // records the unplaced character's index and clears messageDone; otherwise it sets
        // messageDone.
        int lineStartX = textX;
        int top = textY;
        int x = lineStartX;
        int y = top;
        setClip(textX, textY, textW, textH);
        // Image 3 is repainted inside the text clip before the new text is drawn.
        drawImage((byte) 3, menuX, menuY - GameCanvas.font.getHeight());
        GameCanvas.backGraphics.setColor(0xFFFFFF);
        int length = messageTexts[28].length();
        int right = textX + textW;
        int bottom = textY + textH - GameCanvas.font.getHeight() * 2;
        for (int index = messageOffset; index < length; index++) {
            char ch = messageTexts[28].charAt(index);
            int charWidth = GameCanvas.font.charWidth(ch);
            // Example: with x at right - 5 and a 12-pixel glyph, the glyph starts the next line
            // instead.
            if (x + charWidth >= right) {
                x = lineStartX;
                if ((y += GameCanvas.font.getHeight()) >= bottom) {
                    /* Page is full; remember where to continue. */
                    messageDone = false;
                    messageOffset = index;
                    return;
                }
            }
            GameCanvas.drawChar(ch, x, y);
            x += charWidth;
        }
        messageDone = true;
    }

    /**
     * Writes "page/2" at the bottom right of the text area, so the help screen is laid out as at
     * most two pages.
     */
    public static final void drawPageNumber(int page) {
        String text = page + "/2页";
        int width = GameCanvas.font.stringWidth(text);
        int x = textX + textW - width;
        int y = textY + textH - GameCanvas.font.getHeight();
        GameCanvas.backGraphics.drawString(text, x, y, 0);
    }

    /**
     * Draws the message box with the portrait and the wrapped text of the current message.
     */
    public static final void drawMessageBox() {
        // Draws the box and the portrait, then the current message from messageOffset. It uses the
        // same wrap and page rule as drawHelpText, keeping 6 pixels inside the box's right and
        // bottom edges. The text starts right of the portrait cell. A full box records where to go
        // on, and the next confirm draws the rest.
        drawImage((byte) 11, msgBoxX, msgBoxY, msgBoxX, msgBoxY, msgBoxW, msgBoxH);
        // Hints and prompts below messageLimit show portrait frame 0. Tent lines show frame
        // lastMonsterIndex, by shifting the strip left that many cells under a one-cell clip.
        if (messageIndex < messageLimit) {
            drawImage((byte) 7, cursorX, cursorY, cursorX, cursorY, cellW, cellH);
        } else {
            drawImage((byte) 7, cursorX - lastMonsterIndex * cellW, cursorY, cursorX, cursorY, cellW, cellH);
        }
        int lineStartX = cursorX + cellW;
        int top = cursorY;
        int x = lineStartX;
        int y = top;
        // The clip is reset after the portrait, so the text is not cut to the portrait cell.
        setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameCanvas.backGraphics.setColor(0xFFFFFF);
        int length = messageTexts[messageIndex].length();
        int right = msgBoxX + msgBoxW - 6;
        int bottom = top + msgBoxH - 6 - GameCanvas.font.getHeight();
        for (int index = messageOffset; index < length; index++) {
            char ch = messageTexts[messageIndex].charAt(index);
            int charWidth = GameCanvas.font.charWidth(ch);
            if (x + charWidth >= right) {
                x = lineStartX;
                if ((y += GameCanvas.font.getHeight()) >= bottom) {
                    messageDone = false;
                    messageOffset = index;
                    return;
                }
            }
            GameCanvas.drawChar(ch, x, y);
            x += charWidth;
        }
        messageDone = true;
    }

    /**
     * Starts a message from its first character. The next game frame that sees messageShowing
     * draws the box and pushes the message state.
     */
    public static final void showMessage(int index) {
        messageIndex = index;
        messageShowing = true;
        messageDone = false;
        messageOffset = 0;
    }

    /**
     * Handles the hero entering the tent at the given tile.
     */
    public static final void selectMonsterAt(int tileX, int tileY) {
        // Matches the tent at the given tile against the pair table. The first tent entered is
        // marked open and kept in selectedMonster. Entering its partner next matches the pair:
        // both tiles are rewritten and capturedCount rises. Entering a tent of another pair closes
        // both flags of the remembered pair. Each case sets cursorTarget, the message for when the
        // camera stops, and starts the portrait markers.
        for (int i = 0; i < monsterCount; i++) {
            // First tent of pair i.
            if (tileX == monsterTable[i][1] && tileY == monsterTable[i][2]) {
                // No tent is open yet, so this one opens and marker A starts at the message box
                // with this pair's portrait.
                if (selectedMonster == -1) {
                    selectedMonster = i;
                    setRevealed(i, true, 1);
                    cursorTarget = monsterTable[i][4] + messageLimit;
                    markerIndexA = i;
                    markerActiveA = true;
                    markerActiveB = false;
                    markerAX = cursorX;
                    markerAY = cursorY;
                } else if (selectedMonster == i) {
                    if (isRevealed(i, false)) {
                        setRevealed(i, true, 1);
                        clearMonsterTiles(i);
                        selectedMonster = -1;
                        // A match shows the message at column 8's offset and starts marker B
                        // alongside marker A.
                        cursorTarget = monsterTable[i][8] + messageLimit;
                        capturedCount++;
                        markerActiveA = true;
                        markerIndexB = i;
                        markerActiveB = true;
                        markerBX = cursorX;
                        markerBY = cursorY;
                    }
                } else {
                    // A tent of another pair: the remembered pair is closed again and must be
                    // found anew. The tent just entered is not left open, and marker B shows its
                    // portrait.
                    setRevealed(selectedMonster, true, 0);
                    setRevealed(selectedMonster, false, 0);
                    selectedMonster = -1;
                    cursorTarget = monsterTable[i][4] + messageLimit;
                    markerIndexB = i;
                    markerActiveA = true;
                    markerActiveB = true;
                    markerBX = cursorX;
                    markerBY = cursorY;
                }
                lastMonsterIndex = i;
                return;
            }
            // Second tent of pair i, handled by the same three cases with the two flags swapped.
            if (tileX == monsterTable[i][5] && tileY == monsterTable[i][6]) {
                if (selectedMonster == -1) {
                    selectedMonster = i;
                    setRevealed(i, false, 1);
                    cursorTarget = monsterTable[i][4] + messageLimit;
                    markerIndexA = i;
                    markerActiveA = true;
                    markerActiveB = false;
                    markerAX = cursorX;
                    markerAY = cursorY;
                } else if (selectedMonster == i) {
                    if (isRevealed(i, true)) {
                        setRevealed(i, false, 1);
                        clearMonsterTiles(i);
                        selectedMonster = -1;
                        cursorTarget = monsterTable[i][8] + messageLimit;
                        capturedCount++;
                        markerIndexB = i;
                        markerActiveB = true;
                        markerBX = cursorX;
                        markerBY = cursorY;
                    }
                } else {
                    setRevealed(selectedMonster, true, 0);
                    setRevealed(selectedMonster, false, 0);
                    selectedMonster = -1;
                    cursorTarget = monsterTable[i][4] + messageLimit;
                    markerIndexB = i;
                    markerActiveB = true;
                    markerBX = cursorX;
                    markerBY = cursorY;
                }
                lastMonsterIndex = i;
                return;
            }
        }
    }

    /**
     * Writes the value 12 to both tent tiles of a matched pair through GameMap.setTile.
     */
    public static final void clearMonsterTiles(int monster) {
        GameMap.setTile(1, monsterTable[monster][1], monsterTable[monster][2], 12);
        GameMap.setTile(1, monsterTable[monster][5], monsterTable[monster][6], 12);
    }

    /**
     * first selects column 3 (first tent) or column 7 (second tent), and any value above 0 counts
     * as open.
     */
    public static final boolean isRevealed(int monster, boolean first) {
        if (first) {
            if (monsterTable[monster][3] > 0) {
                return true;
            }
        } else if (monsterTable[monster][7] > 0) {
            return true;
        }
        return false;
    }

    public static final void setRevealed(int monster, boolean first, int value) {
        if (first) {
            monsterTable[monster][3] = value;
            return;
        }
        monsterTable[monster][7] = value;
    }

    /**
     * Starts moving the camera so that the given tile comes to the centre of the view.
     *
     * @param tileX camera movement target tile.
     * @param tileY camera movement target tile.
     */
    public static final void centerCameraOn(int tileX, int tileY) {
        // The tile's pixel centre minus half the view gives the camera's target top left. Negative
        // targets are clamped to 0 here; targets past the far edge are clamped by updateCamera
        // while it moves.
        int xPos = tileX * GameMap.tileW + GameMap.tileW / 2;
        int yPos = tileY * GameMap.tileH + GameMap.tileH / 2;

        xPos -= centreX;
        yPos -= centreY;

        if (xPos < 0) {
            xPos = 0;
        }

        if (yPos < 0) {
            yPos = 0;
        }

        int deltaX = xPos - cameraX;
        int deltaY = yPos - cameraY;

        /* Number of steps of cameraSpeed pixels. */
        cameraStepX = deltaX / cameraSpeed;
        // Truncating division drops the remainder. A 48-pixel distance at speed 5 gives 9 steps,
        // so the camera stops 3 pixels short. The sign of each count holds the direction.
        cameraStepY = deltaY / cameraSpeed;

        // While this flag is set, moveHeroInput ignores keys and the clock in drawFrame stands
        // still.
        cameraMoving = true;
    }

    /**
     * Moves the camera one step towards its destination.
     */
    public static final void updateCamera() {

        // Both counts at zero means the scroll is over.
        if ((cameraStepX == 0) && (cameraStepY == 0)) {
            cameraMoving = false;

            // The opening scroll places the hero on his start tile in camera-relative coordinates,
            // one speed value in from the tile's left and with his bottom at the tile top plus his
            // height. It also makes him visible again, and no message follows.
            if (heroAtStart) {
                heroAtStart = false;
                heroState[slotX] = heroStartData[0] * GameMap.tileW + heroState[slotSpeed] - cameraX;
                heroState[slotY] = heroStartData[1] * GameMap.tileH + heroState[slotH] - cameraY;
                heroState[slotInTent] = 0;
                return;
            }

            // Every other scroll was started by enterTile, so the tent's message appears when the
            // scroll ends.
            showMessage(cursorTarget);
        } else {
            if (cameraStepX != 0) {
                if (cameraStepX < 0) {
                    cameraX -= cameraSpeed;
                    ++cameraStepX;
                } else {
                    cameraX += cameraSpeed;
                    --cameraStepX;
                }

                // Reaching a map edge stops that axis at once, and any steps left over are
                // dropped.
                if (cameraX < 0) {
                    cameraX = 0;
                    cameraStepX = 0;
                }
                if (cameraX > GameMap.pixelW - mapW) {
                    cameraX = GameMap.pixelW - mapW;
                    cameraStepX = 0;
                }
            }

            if (cameraStepY != 0) {
                if (cameraStepY < 0) {
                    cameraY -= cameraSpeed;
                    ++cameraStepY;
                } else {
                    cameraY += cameraSpeed;
                    --cameraStepY;
                }

                if (cameraY < 0) {
                    cameraY = 0;
                    cameraStepY = 0;
                }
                if (cameraY > GameMap.pixelH - mapH) {
                    cameraY = GameMap.pixelH - mapH;
                    cameraStepY = 0;
                    return;
                }
            }
        }
    }

    /**
     * Puts the hero into the tent at the given tile.
     */
    public static final void enterTile(int tileX, int tileY) {
        // Hides the hero inside the tent by setting slotInTent to 1, and remembers the tent tile
        // so moveHero knows where he comes out. It scrolls the camera to the tent and processes
        // the pair; the chosen message appears when the scroll ends. Status frame 1 marks him as
        // inside.
        heroState[slotInTent] = 1;
        heroState[slotTargetX] = tileX;
        heroState[slotTargetY] = tileY;
        centerCameraOn(heroState[slotTargetX], heroState[slotTargetY]);
        selectMonsterAt(tileX, tileY);
        heroState[slotStatus] = 1;
    }

    /**
     * Lets the hero leave the tent he is in, in the given direction.
     *
     * @param direction the direction of the hero.
     */
    public static final void moveHero(byte direction) {

        // Top left of the tent tile relative to the camera. The hero is placed just outside it on
        // the side of the pressed direction.
        int xStart = heroState[slotTargetX] * GameMap.tileW - cameraX;
        int yStart = heroState[slotTargetY] * GameMap.tileH - cameraY;

        switch (direction) {
            case 0:
                heroState[slotX] = xStart + GameMap.tileW / heroState[slotSpeed];
                heroState[slotY] = yStart + GameMap.tileH + heroState[slotH];
                break;
            case 1:
                heroState[slotX] = xStart + GameMap.tileW / heroState[slotSpeed];
                heroState[slotY] = yStart;
                break;
            case 2:
                heroState[slotX] = xStart + GameMap.tileW;
                heroState[slotY] = yStart + GameMap.tileH;
                break;
            case 3:
                heroState[slotX] = xStart - heroState[slotW] - 1;
                heroState[slotY] = yStart + GameMap.tileH;
                break;
            default:
                break;
        }

        /* The hero can not move there, staying in the tent. */
        if (GameMap.rectBlocked(cameraX, cameraY, heroState[slotX] + 1, heroState[slotY] - 1)) {
            return;
        }

        // Coming out makes the hero visible and catchable again, and resets the status icon to
        // frame 0.
        heroState[slotInTent] = 0;
        heroState[slotStatus] = 0;

        /* On the first level some exits are dead ends until the right tents are opened. */
        if (levelIndex == 0 && isRevealed(1, true) && isRevealed(1, false)
                && (heroState[slotTargetX] == 1 && heroState[slotTargetY] == 7
                        || heroState[slotTargetX] == 3 && heroState[slotTargetY] == 9)) {
            // Exit tile (1,7): every direction is a dead end until the first tents of pairs 2 to 5
            // are all open. Message 29 shown here costs a life when it is confirmed.
            if (heroState[slotTargetX] == 1 && heroState[slotTargetY] == 7
                    && (!isRevealed(2, true) || !isRevealed(3, true) || !isRevealed(4, true) || !isRevealed(5, true))) {
                showMessage(29);
                return;
            }
            // For tile (3,9), and for (1,7) once those tents are open: down, up and left need the
            // first tents of pairs 2 to 5, and right needs the first tent of pair 0.
            switch (direction) {
                case 0:
                case 1:
                case 3:
                    if (isRevealed(2, true) && isRevealed(3, true) && isRevealed(4, true) && isRevealed(5, true)) {
                        break;
                    }
                    showMessage(29);
                    break;
                case 2:
                    if (!isRevealed(0, true)) {
                        showMessage(29);
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Updates the ranking, then shows the final message.
     */
    public static final void endLevel() {
        // Ends a game: it ranks the score, clears the screen and draws the win or loss message at
        // once, with only the left soft key icon, then pushes the message state. The soft key
        // image is freed right away. The message box stays loaded until updateScoreMode frees it
        // when 26 or 27 is confirmed.
        loadSoftKeyIcons();
        loadMessageBox();
        insertRank(score);
        fillRect(0);
        if (newRecord) {
            showMessage(26);
        } else {
            showMessage(27);
        }
        drawMessageBox();
        GameCanvas.pushState((byte) 21);
        drawSoftKeyIcons(true, false);
        freeSoftKeyIcons();
    }

    /**
     * Handles input on the next level screen.
     */
    public static final void updateNextLevel() {
        // Confirm moves to the next level and unlocks it. For example, passing index 1 gives
        // levelIndex 2 and at least 3 unlocked levels. After index 6 the game ends through
        // endLevel instead of loading a map.
        if (GameCanvas.consumeKey(16, true) || GameCanvas.consumeKey(32, true)) {
            ++levelIndex;
            if (levelIndex + 1 > unlockedLevels) {
                unlockedLevels = levelIndex + 1;
            }
            if (levelIndex >= 7) {
                endLevel();
                return;
            }
            GameCanvas.pushStates((byte) 1, (byte) 4);
        }
    }

    /**
     * Confirm on the game-over picture leads to the ranking and the final message.
     */
    public static final void updateGameOver() {
        if (GameCanvas.consumeKey(16, true) || GameCanvas.consumeKey(32, true)) {
            endLevel();
        }
    }

    /**
     * The ranking was drawn once by drawRankScreen, so this only waits for the right soft key.
     */
    public static final void updateRankScreen() {
        if (GameCanvas.consumeKey(64, true)) {
            GameCanvas.pushStates((byte) 7, (byte) 4);
        }
    }

    /**
     * Handles the user input for when the help screen is showing.
     */
    public static final void updateHelpScreen() {

        // The right soft key releases image 3, which drawHelpScreen kept, and returns to the main
        // menu.
        if (GameCanvas.consumeKey(64, true)) {
            freeHelpScreen();
            GameCanvas.pushStates((byte) 7, (byte) 4);
        }

        /* Second page continues from the current offset. */
        if (GameCanvas.consumeKey(2, true) && hasMorePages > 0) {
            // Key bit 2 shows the second page, continuing from where the first page stopped.
            drawHelpText();
            drawPageNumber(2);
        }

        /* First page starts again from the beginning. */
        if (GameCanvas.consumeKey(1, true) && hasMorePages > 0) {
            // Key bit 1 lays the first page out again from the first character.
            messageOffset = 0;
            messageDone = false;
            drawHelpText();
            drawPageNumber(1);
        }
    }

    /**
     * Handles input while a message box is shown.
     */
    public static final void updateScoreMode() {

        // Confirm keys act only once the whole message is drawn; before that they draw the next
        // part of it. While menuSelection is 5, the about box, the confirm keys are ignored here.
        if ((GameCanvas.consumeKey(16, true) || GameCanvas.consumeKey(32, true)) && menuSelection != 5) {
            if (messageDone) {
                // No way out: this costs a life like being caught. With lives left, the level is
                // unloaded and started again from its file.
                if (messageIndex == 29) {
                    --livesLeft;
                    if (livesLeft <= 0) {
                        livesLeft = 0;
                        unloadLevel();
                        messageShowing = false;
                        GameCanvas.pushStates((byte) 9, (byte) 4);
                        return;
                    }
                    unloadLevel();
                    GameCanvas.pushStates((byte) 1, (byte) 4);
                    return;
                }
                // Message 0 is the exit question, and confirming it closes the MIDlet.
                if (messageIndex == 0) {
                    appMIDlet.instance.notifyDestroyed();
                    return;
                }
                // The final messages 26 and 27 both free the box and return to the main menu.
                if (messageIndex == 26) {
                    freeMessageBox();
                    GameCanvas.pushStates((byte) 7, (byte) 4);
                    return;
                }
                if (messageIndex == 27) {
                    freeMessageBox();
                    GameCanvas.pushStates((byte) 7, (byte) 4);
                    messageIndex = 0;
                    return;
                }
                // Caught (22) or time up (23) set gameOverFlag. The remaining lives decide between
                // a restart, where loadLevelData clears the flag, and the game-over screen.
                if (gameOverFlag) {
                    --livesLeft;
                    if (livesLeft <= 0) {
                        livesLeft = 0;
                        unloadLevel();
                        messageShowing = false;
                        GameCanvas.pushStates((byte) 9, (byte) 4);
                        return;
                    }
                    unloadLevel();
                    GameCanvas.pushStates((byte) 1, (byte) 4);
                    return;
                }
                // Message 25 asks whether to leave the game. Confirming ends it through endLevel,
                // which also ranks the score.
                if (messageIndex == 25) {
                    messageShowing = false;
                    unloadLevel();
                    endLevel();
                    return;
                }
                // Any other message pops the message state and returns to the screen below,
                // normally the game.
                messageShowing = false;
                GameCanvas.restoreState();

                /* Portraits start gliding from the message box. */
                if (GameCanvas.peekState(false) == 1 && messageIndex >= messageLimit && selectedMonster != -1) {
                    // While a pair still has one tent open, the portraits wait at the message box
                    // position and start gliding only from there.
                    if (markerActiveA && !markerActiveB) {
                        markerAX = cursorX;
                        markerAY = cursorY;
                    }
                    if (markerActiveB) {
                        markerBX = cursorX;
                        markerBY = cursorY;
                    }
                }

                // The first confirm after the last match shows the win message and fixes the
                // bonus: 12 seconds left gives 1200. Confirming that message adds whatever bonus
                // is still unpaid and moves to the next-level picture.
                if (!levelCleared && capturedCount >= monsterCount) {
                    levelCleared = true;
                    bonusScore = timeLeft * 100;
                    markerActiveA = false;
                    markerActiveB = false;
                    showMessage(24);
                } else if (levelCleared) {
                    levelCleared = false;
                    score += bonusScore;
                    bonusScore = 0;
                    unloadLevel();
                    GameCanvas.pushStates((byte) 18, (byte) 4);
                }
            } else {
                drawMessageBox();
            }
        }

        // The right soft key leaves the exit question for the main menu, or cancels the return
        // question and goes back into play.
        if (GameCanvas.consumeKey(64, true)) {
            if (messageIndex == 0) {
                freeMessageBox();
                GameCanvas.pushStates((byte) 7, (byte) 4);
            }
            if (messageIndex == 25) {
                messageShowing = false;
                GameCanvas.pushState((byte) 1);
                return;
            }
        }

        /* Count the time bonus into the score. */
        if (levelCleared && (bonusScore > 0)) {

            // Ten points move per frame, so a 1200 bonus takes 120 frames, about 20 seconds at 170
            // ms per frame.
            bonusScore -= 10;
            score += 10;

            // Only the score part of the top bar is repainted: the clip ends six digit widths past
            // the score's start.
            setClip(clipX, clipY, scoreValueX + digitW * 6, clipH);
            drawImage((byte) 6, clipX, clipY);

            setClip(clipX, clipY, clipW, clipH);
            GameCanvas.backGraphics.setColor(textColor);
            GameCanvas.backGraphics.drawString(scoreLabel, scoreLabelX, scoreLabelY, 0);

            ImageBank.drawNumber(ImageBank.getImage((byte) 15), GameCanvas.backGraphics, score + "", scoreValueX, scoreValueY, digitW, digitH);
        }
    }

    /**
     * Image 15 holds 11 glyphs of equal width, and the number drawing calls take that width and
     * height.
     */
    public static final void loadDigitFont() {
        ImageBank.loadImage(15);
        digitW = ImageBank.getImage((byte) 15).getWidth() / 11;
        digitH = ImageBank.getImage((byte) 15).getHeight();
    }

    public static final void freeDigitFont() {
        ImageBank.freeImage(15);
    }

    /**
     * Returns value percent of the hero's speed with integer division. For example, speed 5 and
     * value 40 give 2.
     */
    public static final int scorePercent(int value) {
        return heroState[slotSpeed] * value / 100;
    }

    /**
     * Draws the picture shown after a level.
     *
     * @param currentLevel the finished level.
     */
    public static final void drawNextLevel(int currentLevel) {

        // Image 16 + level is the picture for that level, so seven levels use images 16 to 22. It
        // is freed right after drawing because the back buffer keeps the picture.
        ImageBank.loadImage(16 + currentLevel);
        fillRect(0);
        drawImage((byte) (16 + currentLevel), 0, 0);
        ImageBank.freeImage(16 + currentLevel);

        GameCanvas.backGraphics.setColor(textColor);
        GameCanvas.backGraphics.drawString("下一关", 0, GameCanvas.screenHeight - GameCanvas.font.getHeight(), 0);
    }

    /**
     * Draws image 23 full screen with the left soft key icon, and updateGameOver then waits for
     * confirm.
     */
    public static final void drawGameOver() {
        ImageBank.loadImage(23);
        fillRect(0);
        drawImage((byte) 23, 0, 0);
        ImageBank.freeImage(23);
        loadSoftKeyIcons();
        drawSoftKeyIcons(true, false);
        freeSoftKeyIcons();
    }

    /**
     * Loads the current level and all its resources.
     */
    public static final void startGame() {

        // Order matters here. The map is built before loadLevelData because tile sizes place the
        // actors. heroSprite must exist before loadLevelData sets its animation. The enemy sprites
        // are made only after the level data tells whether the enemies exist.
        loadDigitFont();
        ImageBank.loadImage(6);

        clipX = 0;
        clipY = 0;
        clipW = GameCanvas.screenWidth;
        clipH = GameCanvas.screenHeight;

        cameraX = 0;
        cameraY = 0;
        ImageBank.getImage((byte) 6).getWidth();
        footerH = ImageBank.getImage((byte) 6).getHeight();

        loadSoftKeyIcons();
        loadMessageBox();

        // Level n reads its map from /mapn.map, while loadLevelData reads pairs and actors from
        // /n.
        new GameMap("/map" + levelIndex + ".map");

        mapX = 0;
        // The view lies between the two bars. A 320-pixel screen with 20-pixel bars gives mapY 20
        // and mapH 280.
        mapY = clipY + footerH;
        mapW = clipW;
        mapH = clipH - footerH * 2;
        centreX = mapW / 2;
        centreY = mapH / 2;

        heroSprite = new Sprite("/hero.dat");
        // Defaults: loadLevelData replaces the position and state. Speed 5 and the 14 by 18 size
        // remain and are copied to the xman and the dog.
        heroState[slotX] = 0;
        heroState[slotY] = 25;
        heroState[slotSpeed] = 5;
        heroState[slotExtraSpeed] = 0;
        heroState[slotState] = 6;
        heroState[slotW] = 14;
        heroState[slotH] = 18;
        heroState[slotSight] = 0;
        heroState[slotInTent] = 0;

        heroSprite.setSequence(6, false, true);

        ImageBank.loadImage(14);
        hudIconW = ImageBank.getImage((byte) 14).getWidth() / 3;
        hudIconH = ImageBank.getImage((byte) 14).getHeight();
        // The status icon sits right of the left soft key icon in the bottom bar, and image 14
        // holds its three frames.
        hudIconX = iconHalfW;
        hudIconY = mapY + mapH;

        lifeLabelX = hudIconX + hudIconW;
        lifeLabelY = hudIconY + footerH / 2 - lifeLabelH / 2;
        lifeValueX = lifeLabelX + lifeLabelW;
        lifeValueY = hudIconY + footerH / 2 - digitH / 2;

        // Score at the left of the top bar; time at its right, with room for two digits.
        scoreLabelX = 0;
        scoreLabelY = footerH / 2 - scoreLabelH / 2;
        scoreValueX = scoreLabelX + scoreLabelW;
        scoreValueY = footerH / 2 - digitH / 2;

        timeValueX = GameCanvas.screenWidth - digitW * 2;
        timeValueY = footerH / 2 - digitH / 2;
        timeLabelX = timeValueX - timeLabelW;
        timeLabelY = footerH / 2 - timeLabelH / 2;

        // The portraits glide to the centre of the top bar.
        targetX = GameCanvas.halfWidth - cellW / 2;
        targetY = clipY + footerH / 2 - cellH / 2;

        markerAX = markerBX = cursorX;
        markerAY = markerBY = cursorY;

        // The glide takes three steps from the box to the bar. From 40 to 100 the step is -20, and
        // the glide code subtracts the step each frame.
        moveStepX = (markerAX - targetX) / 3;
        moveStepY = (markerAY - targetY) / 3;

        selectedMonster = -1;

        loadLevelData(levelIndex);

        if (hasXman) {
            xmanSprite = new Sprite("/xman.dat");
            xmanSprite.setSequence(xmanState[slotState], true, true);
        }

        if (hasDog) {
            dogSprite = new Sprite("/dog.dat");
            dogSprite.setSequence(dogState[slotState], true, true);
        }

        /* The camera first scrolls to the hero's start tile. */
        heroAtStart = true;
        centerCameraOn(heroStartData[0], heroStartData[1]);
        // The hero stays hidden until updateCamera finishes this opening scroll.
        heroState[slotInTent] = 1;

        // Tile copy for the searches. The map's own grid size replaces the 20 by 20 default.
        mapTiles = new byte[GameMap.rows][GameMap.cols];
        GameMap.loadTiles(mapTiles);
        mapRows = GameMap.rows;
        mapCols = GameMap.cols;
    }

    /**
     * Frees everything that was loaded for the level.
     */
    public static final void unloadLevel() {

        // Frees the level's images and drops the sprites, the tile copy and both searches' arrays,
        // then asks the VM to collect them.
        freeDigitFont();
        ImageBank.freeImage(6);
        freeSoftKeyIcons();
        freeMessageBox();

        heroSprite = null;
        ImageBank.freeImage(10);
        ImageBank.freeImage(9);
        ImageBank.freeImage(14);

        if (hasXman) {
            xmanSprite = null;
            ImageBank.freeImage(12);
        }
        if (hasDog) {
            dogSprite = null;
            ImageBank.freeImage(13);
        }

        mapTiles = null;
        nodesA = null;
        visitedA = null;
        nodesB = null;
        visitedB = null;

        System.gc();
    }

    public static final void setClip(int x, int y, int w, int h) {
        GameCanvas.backGraphics.setClip(x, y, w, h);
    }

    /**
     * Fills the whole area given by clipX, clipY, clipW and clipH, leaving the clip set to it.
     */
    public static final void fillRect(int color) {
        setClip(clipX, clipY, clipW, clipH);
        GameCanvas.backGraphics.setColor(color);
        GameCanvas.backGraphics.fillRect(clipX, clipY, clipW, clipH);
    }

    /**
     * Fills only the map view between the bars, leaving the clip set to it.
     */
    public static final void fillMapRect(int color) {
        setClip(mapX, mapY, mapW, mapH);
        GameCanvas.backGraphics.setColor(color);
        GameCanvas.backGraphics.fillRect(mapX, mapY, mapW, mapH);
    }

    /**
     * Determines whether the hero touches an actor.
     *
     * @param actor the state of the actor.
     * @param hero  the state of the hero.
     * @return true if both rectangles overlap.
     */
    public static final boolean heroTouches(int[] actor, int[] hero) {
        // The hero's position is made world-relative by adding the camera before it is compared
        // with the actor's world rectangle.
        return ImageBank.overlaps(cameraX + hero[slotX],
                cameraY + hero[slotY],
                hero[slotW],
                hero[slotH],
                actor[slotX],
                actor[slotY],
                actor[slotW],
                actor[slotH]);
    }

    /**
     * Runs and draws one frame of the game.
     */
    public static final void drawFrame() {

        // Each frame fills the screen white and moves the actors. It then checks catches and
        // one-time hints, and moves the camera or the clock. Next it draws the map, actors and
        // bars. Last it handles the menu key, the message box and the portrait glide.
        fillRect(0xFFFFFF);

        moveHeroInput();
        moveXman();
        moveDog();

        // A touch counts only from an enemy this level has, while he is chasing, a value above 0.
        // Being caught also ends blindness.
        if (hasXman && xmanState[slotChaseTimer] > 0 && heroTouches(xmanState, heroState)) {
            showMessage(22);
            gameOverFlag = true;
            heroState[slotSight] = 0;
        }
        if (hasDog && dogState[slotChaseTimer] > 0 && heroTouches(dogState, heroState)) {
            showMessage(22);
            gameOverFlag = true;
            heroState[slotSight] = 0;
        }

        /* First hint as soon as the hero walks. */
        if (heroState[slotState] < 4 && !hintShown[0]) {
            // States below 4 are walking states, so this hint appears on the hero's first step.
            // hintShown keeps each hint to once per game.
            showMessage(1);
            hintShown[0] = true;
        }

        /* Warning when the xman first comes into view. */
        if (!hintShown[7] && hasXman
                && ImageBank.overlaps(xmanState[slotX], xmanState[slotY], xmanState[slotW], xmanState[slotH], cameraX, cameraY, mapW, mapH)) {
            // Slot 7 of hintShown marks this warning. The test compares the xman's world
            // rectangle with the view's.
            showMessage(7);
            hintShown[7] = true;
        }

        if (cameraMoving) {
            updateCamera();
        } else if (!messageShowing && !levelCleared) {
            // The clock runs only with no scroll, no message and the level not yet cleared. At 170
            // ms per frame a second passes every 6 frames (6 * 170 = 1020), and the extra 20 ms is
            // dropped by the reset.
            frameTimer = (int) (frameTimer + frameDelayMs);
            if (frameTimer >= 1000) {
                frameTimer = 0;
                --timeLeft;
                // Time-up fires when the count would drop below 0, one second after the display
                // shows 0.
                if (timeLeft < 0) {
                    timeLeft = 0;
                    showMessage(23);
                    gameOverFlag = true;
                }
            }
        }

        // The view is cleared to black first, so under blindness only the clipped area around the
        // hero is painted over it.
        fillMapRect(0);

        /* Only a small area around the hero is visible while blinded. */
        if (heroState[slotSight] > 0) {
            clipMapToHero();
        }

        // The map image is shifted by the camera, so only the visible part lands in the view.
        GameCanvas.backGraphics.drawImage(GameMap.mapImage, mapX - cameraX, mapY - cameraY, 0);

        // The hero is hidden while inside a tent.
        if (heroState[slotInTent] == 0) {
            heroSprite.paintAt(GameCanvas.backGraphics, mapX + heroState[slotX], mapY + heroState[slotY]);
        }

        if (hasXman) {
            if (heroState[slotSight] > 0) {
                // While blinded, an enemy is drawn only if its rectangle meets a 50 by 50 box
                // around the hero.
                if (ImageBank.overlaps(xmanState[slotX], xmanState[slotY] - xmanState[slotH], xmanState[slotW], xmanState[slotH],
                        cameraX + heroState[slotX] - 25, cameraY + heroState[slotY] - 25 + heroState[slotH], 50, 50)) {
                    xmanSprite.paintAt(GameCanvas.backGraphics, mapX + xmanState[slotX] - cameraX, mapY + xmanState[slotY] - cameraY);
                }
            } else {
                xmanSprite.paintAt(GameCanvas.backGraphics, mapX + xmanState[slotX] - cameraX, mapY + xmanState[slotY] - cameraY);
            }
        }

        if (hasDog) {
            if (heroState[slotSight] > 0) {
                if (ImageBank.overlaps(dogState[slotX], dogState[slotY] - dogState[slotH], dogState[slotW], dogState[slotH],
                        cameraX + heroState[slotX] - 25, cameraY + heroState[slotY] - 25 + heroState[slotH], 50, 50)) {
                    dogSprite.paintAt(GameCanvas.backGraphics, mapX + dogState[slotX] - cameraX, mapY + dogState[slotY] - cameraY);
                }
            } else {
                dogSprite.paintAt(GameCanvas.backGraphics, mapX + dogState[slotX] - cameraX, mapY + dogState[slotY] - cameraY);
            }
        }

        // The clip is restored to full screen so the bars are not cut to the blind area.
        setClip(clipX, clipY, clipW, clipH);

        /* Top and bottom bars of the HUD. */
        drawImage((byte) 6, clipX, clipY);
        // Bottom bar, drawn at the screen's bottom edge.
        drawImage((byte) 6, clipX, clipY + clipH - footerH);

        // Status frame 0, 1 or 2 is picked by shifting the strip left under a one-frame clip.
        drawImage((byte) 14, hudIconX - heroState[slotStatus] * hudIconW, hudIconY, hudIconX, hudIconY, hudIconW, hudIconH);

        setClip(clipX, clipY, clipW, clipH);
        GameCanvas.backGraphics.setColor(textColor);
        GameCanvas.backGraphics.drawString(lifeLabel, lifeLabelX, lifeLabelY, 0);
        ImageBank.drawNumber(ImageBank.getImage((byte) 15), GameCanvas.backGraphics, livesLeft + "", lifeValueX, lifeValueY, digitW, digitH);

        setClip(clipX, clipY, clipW, clipH);
        GameCanvas.backGraphics.setColor(textColor);
        GameCanvas.backGraphics.drawString(scoreLabel, scoreLabelX, scoreLabelY, 0);
        ImageBank.drawNumber(ImageBank.getImage((byte) 15), GameCanvas.backGraphics, score + "", scoreValueX, scoreValueY, digitW, digitH);

        setClip(clipX, clipY, clipW, clipH);
        GameCanvas.backGraphics.setColor(textColor);
        GameCanvas.backGraphics.drawString(timeLabel, timeLabelX, timeLabelY, 0);
        // Time is drawn right-aligned in two digits.
        ImageBank.drawNumberAligned(ImageBank.getImage((byte) 15), GameCanvas.backGraphics, timeLeft + "", timeValueX, timeValueY, digitW, digitH, 2, true);

        /* Right soft key opens the game menu. */
        if (GameCanvas.consumeKey(64, true)) {
            // Pushes the menu in mode 50 with its loading step, and this frame ends without
            // drawing messages or portraits.
            GameCanvas.pushState((byte) 5);
            GameWorld.state = 50;
            GameCanvas.pushState((byte) 4);
            return;
        }

        if (messageShowing) {
            // The box is drawn over the finished frame, and the message state pushed next keeps
            // this picture until confirm. Message 25 also shows the right icon, for its cancel
            // choice.
            drawMessageBox();
            GameCanvas.pushState((byte) 21);
            if (messageIndex == 25) {
                drawSoftKeyIcons(true, true);
            } else {
                drawSoftKeyIcons(true, false);
            }
        }

        /* Portrait of the first opened tent glides to the status bar. */
        if (!(cameraMoving && (markerAX == cursorX))) {
            // A marker is skipped only while the camera scrolls and the marker still sits at the
            // box.
            if (markerActiveA) {

                // Portrait frame markerIndexA drawn at the marker's position.
                drawImage((byte) 7, markerAX - markerIndexA * cellW, markerAY, markerAX, markerAY, cellW, cellH);

                // Portraits stand still while a message is up.
                if (!messageShowing) {

                    // A positive step means the target lies to the left, so the marker steps left
                    // until it gets there, clamping any overshoot. A negative step moves it right
                    // the same way.
                    if (moveStepX > 0) {
                        if (markerAX > targetX) {
                            markerAX -= moveStepX;
                            if (markerAX < targetX) {
                                markerAX = targetX;
                            }
                        }
                    } else if (markerAX < targetX) {
                        markerAX -= moveStepX;
                        if (markerAX > targetX) {
                            markerAX = targetX;
                        }
                    }

                    if (moveStepY > 0) {
                        if (markerAY > targetY) {
                            markerAY -= moveStepY;
                            if (markerAY < targetY) {
                                markerAY = targetY;
                            }
                        }
                    } else if (markerAY < targetY) {
                        markerAY -= moveStepY;
                        if (markerAY > targetY) {
                            markerAY = targetY;
                        }
                    }
                }
            }
        }

        /* Portrait of the second opened tent. */
        if (!(cameraMoving && (markerBX == cursorX))) {
            if (markerActiveB) {

                // Marker B draws and glides like marker A, with its own position.
                drawImage((byte) 7, markerBX - markerIndexB * cellW, markerBY, markerBX, markerBY, cellW, cellH);

                if (!messageShowing) {

                    if (moveStepX > 0) {
                        if (markerBX > targetX) {
                            markerBX -= moveStepX;
                            if (markerBX < targetX) {
                                markerBX = targetX;
                            }
                        }
                    } else if (markerBX < targetX) {
                        markerBX -= moveStepX;
                        if (markerBX > targetX) {
                            markerBX = targetX;
                            markerActiveA = false;
                            markerActiveB = false;
                        }
                    }

                    if (moveStepY > 0) {
                        if (markerBY > targetY) {
                            markerBY -= moveStepY;
                            if (markerBY < targetY) {
                                markerBY = targetY;
                                return;
                            }
                        }
                    } else if (markerBY < targetY) {
                        markerBY -= moveStepY;
                        if (markerBY > targetY) {
                            markerBY = targetY;
                        }
                    }
                }
            }
        }
    }

    /**
     * Moves the xman: patrols until he sees the hero, then chases him along a path.
     */
    public static final void moveXman() {
        // Each direction case has three modes chosen by the chase value in slotChaseTimer. At 0 he
        // patrols and looks ahead for the hero. While the hero is in a tent, a chase value counts
        // down. Otherwise he walks the searched path one cell at a time.
        if (hasXman) {
            // Speed plus the chase boost, which becomes 2 once the hero is seen while the xman
            // faces sideways.
            int step = xmanState[slotSpeed] + xmanState[slotExtraSpeed];
            int dirOffset;
            // Offset of the next patrol point in xmanStartData. The points sit at 2, 4, 6 and 8,
            // and after the fourth comes the first again.
            if (xmanState[slotDirIndex] == 3) {
                dirOffset = 2;
            } else {
                dirOffset = (xmanState[slotDirIndex] + 1) * 2 + 2;
            }

            switch (xmanState[slotState]) {
                /* Moving down. */
                case 0:
                    if (xmanState[slotChaseTimer] == 0) {
                        // Sight test: the hero's world rectangle against a strip of
                        // xmanState[slotSight] pixels, 50, on the xman's facing side. No test is
                        // made while the hero is in a tent.
                        if (heroState[slotInTent] == 0 && ImageBank.overlaps(cameraX + heroState[slotX], cameraY + heroState[slotY] - heroState[slotH], heroState[slotW], heroState[slotH],
                                xmanState[slotX], xmanState[slotY] - xmanState[slotH] + xmanState[slotSight], xmanState[slotW], xmanState[slotSight])) {
                            // The chase starts at 1500 and loses 100 per frame the hero spends in
                            // a tent, so 15 such frames end it.
                            xmanState[slotChaseTimer] = 1500;
                            xmanState[slotSaveX] = cameraX + heroState[slotX];
                            xmanState[slotSaveY] = cameraY + heroState[slotY];
                            pathStartX = (cameraX + heroState[slotX] + 2) / GameMap.tileW;
                            pathStartY = (cameraY + heroState[slotY] - 2) / GameMap.tileH;
                            pathGoalX = (xmanState[slotX] + 2) / GameMap.tileW;
                            pathGoalY = (xmanState[slotY] - 2) / GameMap.tileH;
                            curCellX = pathGoalX;
                            curCellY = pathGoalY;
                            // Searches from the hero's tile to the xman's tile, so the xman then
                            // follows the parents toward the hero.
                            findPathA(pathStartX, pathStartY, pathGoalX, pathGoalY);
                            // The status icon shows the hero has been spotted.
                            heroState[slotStatus] = 2;
                        }
                        // Next patrol point's Y in pixels. Moving down, he turns once his bottom
                        // would pass the bottom of that tile.
                        int edge = xmanStartData[dirOffset + 1] * GameMap.tileH;
                        /* Turn when the next patrol point is reached. */
                        if (xmanState[slotY] + step > edge + GameMap.tileH) {
                            turnXman();
                            xmanSprite.setSequence(xmanState[slotState], true);
                            return;
                        }
                        xmanState[slotY] += step;
                        return;
                    }
                    // -100 marks a xman already walking home, and the countdown skips him.
                    if (heroState[slotInTent] > 0 && xmanState[slotChaseTimer] != -100) {
                        xmanState[slotChaseTimer] -= 100;
                        if (xmanState[slotChaseTimer] <= 0) {
                            /* Lost the hero; walk back to the patrol start. */
                            xmanState[slotChaseTimer] = -100;
                            // Chase over: he snaps to the bottom left of his current tile. The
                            // search runs from his patrol start to here, so following the parents
                            // leads him home.
                            pathStartX = xmanStartData[2];
                            pathStartY = xmanStartData[3];
                            pathGoalX = (xmanState[slotX] + 2) / GameMap.tileW;
                            pathGoalY = (xmanState[slotY] - 2) / GameMap.tileH;
                            xmanState[slotX] = pathGoalX * GameMap.tileW;
                            xmanState[slotY] = pathGoalY * GameMap.tileH + GameMap.tileH;
                            curCellX = pathGoalX;
                            curCellY = pathGoalY;
                            findPathA(pathStartX, pathStartY, pathGoalX, pathGoalY);
                            return;
                        }
                        xmanSprite.setSequence(xmanState[slotState], true);
                        return;
                    }
                    // Within two steps of the current cell's bottom edge he takes one more step
                    // and reads his next move from the path. With 16-pixel tiles, cell 3 and step
                    // 5: 56 + 10 >= 64, so at Y 56 he moves to 61 and turns.
                    if (xmanState[slotY] + step * 2 >= (curCellY + 1) * GameMap.tileH) {
                        xmanState[slotY] += step;
                        followPathA(curCellX, curCellY);
                        xmanSprite.setSequence(xmanState[slotState], true);
                        return;
                    }
                    xmanState[slotY] += step;
                    return;

                /* Moving up. */
                case 1:
                    if (xmanState[slotChaseTimer] == 0) {
                        if (heroState[slotInTent] == 0 && ImageBank.overlaps(cameraX + heroState[slotX], cameraY + heroState[slotY] - heroState[slotH], heroState[slotW], heroState[slotH],
                                xmanState[slotX], xmanState[slotY] - xmanState[slotSight], xmanState[slotW], xmanState[slotSight])) {
                            xmanState[slotChaseTimer] = 1500;
                            xmanState[slotSaveX] = cameraX + heroState[slotX];
                            xmanState[slotSaveY] = cameraY + heroState[slotY];
                            pathStartX = (cameraX + heroState[slotX] + 2) / GameMap.tileW;
                            pathStartY = (cameraY + heroState[slotY] - 2) / GameMap.tileH;
                            pathGoalX = (xmanState[slotX] + 2) / GameMap.tileW;
                            pathGoalY = (xmanState[slotY] - 2) / GameMap.tileH;
                            curCellX = pathGoalX;
                            curCellY = pathGoalY;
                            findPathA(pathStartX, pathStartY, pathGoalX, pathGoalY);
                            heroState[slotStatus] = 2;
                        }
                        int edge = xmanStartData[dirOffset + 1] * GameMap.tileH;
                        // Moving up, the sprite's top is checked against the top of the next
                        // point's tile.
                        if (xmanState[slotY] - step - xmanState[slotH] < edge) {
                            turnXman();
                            xmanSprite.setSequence(xmanState[slotState], true);
                            return;
                        }
                        xmanState[slotY] -= step;
                        return;
                    }
                    if (heroState[slotInTent] > 0 && xmanState[slotChaseTimer] != -100) {
                        xmanState[slotChaseTimer] -= 100;
                        if (xmanState[slotChaseTimer] <= 0) {
                            xmanState[slotChaseTimer] = -100;
                            pathStartX = xmanStartData[2];
                            pathStartY = xmanStartData[3];
                            pathGoalX = (xmanState[slotX] + 2) / GameMap.tileW;
                            pathGoalY = (xmanState[slotY] - 2) / GameMap.tileH;
                            xmanState[slotX] = pathGoalX * GameMap.tileW;
                            xmanState[slotY] = pathGoalY * GameMap.tileH + GameMap.tileH;
                            curCellX = pathGoalX;
                            curCellY = pathGoalY;
                            findPathA(pathStartX, pathStartY, pathGoalX, pathGoalY);
                            return;
                        }
                        xmanSprite.setSequence(xmanState[slotState], true);
                        return;
                    }
                    if (xmanState[slotY] - step * 2 - xmanState[slotH] <= curCellY * GameMap.tileH) {
                        xmanState[slotY] -= step;
                        followPathA(curCellX, curCellY);
                        xmanSprite.setSequence(xmanState[slotState], true);
                        return;
                    }
                    xmanState[slotY] -= step;
                    return;

                /* Moving right. */
                case 2:
                    if (xmanState[slotChaseTimer] == 0) {
                        if (heroState[slotInTent] == 0 && ImageBank.overlaps(cameraX + heroState[slotX], cameraY + heroState[slotY] - heroState[slotH], heroState[slotW], heroState[slotH],
                                xmanState[slotX], xmanState[slotY] - xmanState[slotH], xmanState[slotSight], xmanState[slotH])) {
                            xmanState[slotChaseTimer] = 1500;
                            xmanState[slotExtraSpeed] = 2;
                            xmanState[slotSaveX] = cameraX + heroState[slotX];
                            xmanState[slotSaveY] = cameraY + heroState[slotY];
                            // Sideways sightings use 1-pixel insets instead of 2 to find the
                            // tiles.
                            pathStartX = (cameraX + heroState[slotX] + 1) / GameMap.tileW;
                            pathStartY = (cameraY + heroState[slotY] - 1) / GameMap.tileH;
                            pathGoalX = (xmanState[slotX] + 1) / GameMap.tileW;
                            pathGoalY = (xmanState[slotY] - 1) / GameMap.tileH;
                            curCellX = pathGoalX;
                            curCellY = pathGoalY;
                            findPathA(pathStartX, pathStartY, pathGoalX, pathGoalY);
                            heroState[slotStatus] = 2;
                        }
                        // Horizontal turns use the point's X tile. Moving right compares the
                        // sprite's right edge with that tile's right edge; moving left compares
                        // its left edge with the tile's left edge.
                        int edge = xmanStartData[dirOffset] * GameMap.tileW;
                        if (xmanState[slotX] + step + xmanState[slotW] > edge + GameMap.tileW) {
                            turnXman();
                            xmanSprite.setSequence(xmanState[slotState], true);
                            return;
                        }
                        xmanState[slotX] += step;
                        return;
                    }
                    if (heroState[slotInTent] > 0 && xmanState[slotChaseTimer] != -100) {
                        xmanState[slotChaseTimer] -= 100;
                        if (xmanState[slotChaseTimer] <= 0) {
                            xmanState[slotChaseTimer] = -100;
                            pathStartX = xmanStartData[2];
                            pathStartY = xmanStartData[3];
                            pathGoalX = (xmanState[slotX] + 2) / GameMap.tileW;
                            pathGoalY = (xmanState[slotY] - 2) / GameMap.tileH;
                            xmanState[slotX] = pathGoalX * GameMap.tileW;
                            xmanState[slotY] = pathGoalY * GameMap.tileH + GameMap.tileH;
                            curCellX = pathGoalX;
                            curCellY = pathGoalY;
                            findPathA(pathStartX, pathStartY, pathGoalX, pathGoalY);
                            return;
                        }
                        xmanSprite.setSequence(xmanState[slotState], true);
                        return;
                    }
                    // Moving right, the sprite's right edge within two steps of the cell's right
                    // edge triggers the next path move.
                    if (xmanState[slotX] + step * 2 + xmanState[slotW] >= (curCellX + 1) * GameMap.tileW) {
                        xmanState[slotX] += step;
                        followPathA(curCellX, curCellY);
                        xmanSprite.setSequence(xmanState[slotState]);
                        return;
                    }
                    xmanState[slotX] += step;
                    break;

                /* Moving left. */
                case 3:
                    if (xmanState[slotChaseTimer] == 0) {
                        if (heroState[slotInTent] == 0 && ImageBank.overlaps(cameraX + heroState[slotX], cameraY + heroState[slotY] - heroState[slotH], heroState[slotW], heroState[slotH],
                                xmanState[slotX] + xmanState[slotW] - xmanState[slotSight], xmanState[slotY] - xmanState[slotH], xmanState[slotSight], xmanState[slotH])) {
                            xmanState[slotChaseTimer] = 1500;
                            xmanState[slotExtraSpeed] = 2;
                            xmanState[slotSaveX] = cameraX + heroState[slotX];
                            xmanState[slotSaveY] = cameraY + heroState[slotY];
                            pathStartX = (cameraX + heroState[slotX] + 2) / GameMap.tileW;
                            pathStartY = (cameraY + heroState[slotY] - 2) / GameMap.tileH;
                            pathGoalX = (xmanState[slotX] + 2) / GameMap.tileW;
                            pathGoalY = (xmanState[slotY] - 2) / GameMap.tileH;
                            curCellX = pathGoalX;
                            curCellY = pathGoalY;
                            findPathA(pathStartX, pathStartY, pathGoalX, pathGoalY);
                            heroState[slotStatus] = 2;
                        }
                        int edge = xmanStartData[dirOffset] * GameMap.tileW;
                        if (xmanState[slotX] - step < edge) {
                            turnXman();
                            xmanSprite.setSequence(xmanState[slotState], true);
                            return;
                        }
                        xmanState[slotX] -= step;
                        return;
                    }
                    if (heroState[slotInTent] > 0 && xmanState[slotChaseTimer] != -100) {
                        xmanState[slotChaseTimer] -= 100;
                        if (xmanState[slotChaseTimer] <= 0) {
                            xmanState[slotChaseTimer] = -100;
                            pathStartX = xmanStartData[2];
                            pathStartY = xmanStartData[3];
                            pathGoalX = (xmanState[slotX] + 2) / GameMap.tileW;
                            pathGoalY = (xmanState[slotY] - 2) / GameMap.tileH;
                            xmanState[slotX] = pathGoalX * GameMap.tileW;
                            xmanState[slotY] = pathGoalY * GameMap.tileH + GameMap.tileH;
                            curCellX = pathGoalX;
                            curCellY = pathGoalY;
                            findPathA(pathStartX, pathStartY, pathGoalX, pathGoalY);
                            return;
                        }
                        xmanSprite.setSequence(xmanState[slotState], true);
                        return;
                    }
                    // Moving left, the sprite's left edge within two steps of the cell's left edge
                    // triggers the next path move.
                    if (xmanState[slotX] - step * 2 <= curCellX * GameMap.tileW) {
                        xmanState[slotX] -= step;
                        followPathA(curCellX, curCellY);
                        xmanSprite.setSequence(xmanState[slotState], true);
                        return;
                    }
                    xmanState[slotX] -= step;
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Advances the xman to the next patrol point.
     */
    public static final void turnXman() {
        // Moves on to the next of the four patrol points, wrapping 3 back to 0, and faces toward
        // it.
        ++xmanState[slotDirIndex];
        xmanState[slotDirIndex] %= 4;
        chooseXmanDirection();
    }

    /**
     * Sets the direction of the xman from the current and the next patrol point.
     */
    public static final void chooseXmanDirection() {

        // Compares the next point with the current one. For example, current (2,3) and next (2,8)
        // share X and the next lies lower, giving state 0 (down). A next point with larger X gives
        // 2 (right). When both coordinates differ, only X decides.
        int dirIndex = xmanState[slotDirIndex];
        int dirOffset1 = (dirIndex == 3) ? 2 : (dirIndex + 1) * 2 + 2;
        int dirOffset2 = dirIndex * 2 + 2;

        int x1 = xmanStartData[dirOffset1];
        int y1 = xmanStartData[dirOffset1 + 1];
        int x2 = xmanStartData[dirOffset2];
        int y2 = xmanStartData[dirOffset2 + 1];

        if (x1 == x2) {
            if (y1 > y2) {
                xmanState[slotState] = 0;
                return;
            }
            xmanState[slotState] = 1;
            return;
        }
        if (x1 > x2) {
            xmanState[slotState] = 2;
            return;
        }
        xmanState[slotState] = 3;
    }

    /**
     * Moves the dog: patrols until it sees the hero, then chases him along a path.
     */
    public static final void moveDog() {
        // Same behaviour as moveXman, using the dog's fields, dogStartData and findPathB. Its
        // sight strip is dogState[slotSight], 55 pixels long.
        if (hasDog) {
            int step = dogState[slotSpeed] + dogState[slotExtraSpeed];
            int dirOffset;
            if (dogState[slotDirIndex] == 3) {
                dirOffset = 2;
            } else {
                dirOffset = (dogState[slotDirIndex] + 1) * 2 + 2;
            }

            switch (dogState[slotState]) {
                /* Moving down. */
                case 0:
                    if (dogState[slotChaseTimer] == 0) {
                        if (heroState[slotInTent] == 0 && ImageBank.overlaps(cameraX + heroState[slotX], cameraY + heroState[slotY] - heroState[slotH], heroState[slotW], heroState[slotH],
                                dogState[slotX], dogState[slotY] - dogState[slotH] + dogState[slotSight], dogState[slotW], dogState[slotSight])) {
                            // A sighting starts the dog's chase at 1500, with the same
                            // 100-per-frame countdown while the hero is in a tent.
                            dogState[slotChaseTimer] = 1500;
                            dogState[slotSaveX] = cameraX + heroState[slotX];
                            dogState[slotSaveY] = cameraY + heroState[slotY];
                            dogPathStartX = (cameraX + heroState[slotX] + 2) / GameMap.tileW;
                            dogPathStartY = (cameraY + heroState[slotY] - 2) / GameMap.tileH;
                            dogPathGoalX = (dogState[slotX] + 2) / GameMap.tileW;
                            dogPathGoalY = (dogState[slotY] - 2) / GameMap.tileH;
                            dogCurCellX = dogPathGoalX;
                            dogCurCellY = dogPathGoalY;
                            findPathB(dogPathStartX, dogPathStartY, dogPathGoalX, dogPathGoalY);
                            heroState[slotStatus] = 2;
                        }
                        int edge = dogStartData[dirOffset + 1] * GameMap.tileH;
                        if (dogState[slotY] + step > edge + GameMap.tileH) {
                            turnDog();
                            dogSprite.setSequence(dogState[slotState], true);
                            return;
                        }
                        dogState[slotY] += step;
                        return;
                    }
                    if (heroState[slotInTent] > 0 && dogState[slotChaseTimer] != -100) {
                        dogState[slotChaseTimer] -= 100;
                        if (dogState[slotChaseTimer] <= 0) {
                            /* Lost the hero; walk back to the patrol start. */
                            dogState[slotChaseTimer] = -100;
                            // Chase over: the dog snaps to its tile and searches from its patrol
                            // start to here, so its path leads home.
                            dogPathStartX = dogStartData[2];
                            dogPathStartY = dogStartData[3];
                            dogPathGoalX = (dogState[slotX] + 2) / GameMap.tileW;
                            dogPathGoalY = (dogState[slotY] - 2) / GameMap.tileH;
                            dogState[slotX] = dogPathGoalX * GameMap.tileW;
                            dogState[slotY] = dogPathGoalY * GameMap.tileH + GameMap.tileH;
                            dogCurCellX = dogPathGoalX;
                            dogCurCellY = dogPathGoalY;
                            findPathB(dogPathStartX, dogPathStartY, dogPathGoalX, dogPathGoalY);
                            return;
                        }
                        dogSprite.setSequence(dogState[slotState], true);
                        return;
                    }
                    // Within two steps of its cell's bottom edge, the dog steps on and reads its
                    // next move from nodesB.
                    if (dogState[slotY] + step * 2 >= (dogCurCellY + 1) * GameMap.tileH) {
                        dogState[slotY] += step;
                        followPathB(dogCurCellX, dogCurCellY);
                        dogSprite.setSequence(dogState[slotState], true);
                        return;
                    }
                    dogState[slotY] += step;
                    return;

                /* Moving up. */
                case 1:
                    if (dogState[slotChaseTimer] == 0) {
                        if (heroState[slotInTent] == 0 && ImageBank.overlaps(cameraX + heroState[slotX], cameraY + heroState[slotY] - heroState[slotH], heroState[slotW], heroState[slotH],
                                dogState[slotX], dogState[slotY] - dogState[slotSight], dogState[slotW], dogState[slotSight])) {
                            dogState[slotChaseTimer] = 1500;
                            dogState[slotSaveX] = cameraX + heroState[slotX];
                            dogState[slotSaveY] = cameraY + heroState[slotY];
                            dogPathStartX = (cameraX + heroState[slotX] + 2) / GameMap.tileW;
                            dogPathStartY = (cameraY + heroState[slotY] - 2) / GameMap.tileH;
                            dogPathGoalX = (dogState[slotX] + 2) / GameMap.tileW;
                            dogPathGoalY = (dogState[slotY] - 2) / GameMap.tileH;
                            dogCurCellX = dogPathGoalX;
                            dogCurCellY = dogPathGoalY;
                            findPathB(dogPathStartX, dogPathStartY, dogPathGoalX, dogPathGoalY);
                            heroState[slotStatus] = 2;
                        }
                        int edge = dogStartData[dirOffset + 1] * GameMap.tileH;
                        if (dogState[slotY] - step - dogState[slotH] < edge) {
                            turnDog();
                            dogSprite.setSequence(dogState[slotState], true);
                            return;
                        }
                        dogState[slotY] -= step;
                        return;
                    }
                    if (heroState[slotInTent] > 0 && dogState[slotChaseTimer] != -100) {
                        dogState[slotChaseTimer] -= 100;
                        if (dogState[slotChaseTimer] <= 0) {
                            dogState[slotChaseTimer] = -100;
                            dogPathStartX = dogStartData[2];
                            dogPathStartY = dogStartData[3];
                            dogPathGoalX = (dogState[slotX] + 2) / GameMap.tileW;
                            dogPathGoalY = (dogState[slotY] - 2) / GameMap.tileH;
                            dogState[slotX] = dogPathGoalX * GameMap.tileW;
                            dogState[slotY] = dogPathGoalY * GameMap.tileH + GameMap.tileH;
                            dogCurCellX = dogPathGoalX;
                            dogCurCellY = dogPathGoalY;
                            findPathB(dogPathStartX, dogPathStartY, dogPathGoalX, dogPathGoalY);
                            return;
                        }
                        dogSprite.setSequence(dogState[slotState], true);
                        return;
                    }
                    if (dogState[slotY] - step * 2 - dogState[slotH] <= dogCurCellY * GameMap.tileH) {
                        dogState[slotY] -= step;
                        followPathB(dogCurCellX, dogCurCellY);
                        dogSprite.setSequence(dogState[slotState], true);
                        return;
                    }
                    dogState[slotY] -= step;
                    return;

                /* Moving right. */
                case 2:
                    if (dogState[slotChaseTimer] == 0) {
                        if (heroState[slotInTent] == 0 && ImageBank.overlaps(cameraX + heroState[slotX], cameraY + heroState[slotY] - heroState[slotH], heroState[slotW], heroState[slotH],
                                dogState[slotX], dogState[slotY] - dogState[slotH], dogState[slotSight], dogState[slotH])) {
                            dogState[slotChaseTimer] = 1500;
                            dogState[slotExtraSpeed] = 2;
                            dogState[slotSaveX] = cameraX + heroState[slotX];
                            dogState[slotSaveY] = cameraY + heroState[slotY];
                            dogPathStartX = (cameraX + heroState[slotX] + 1) / GameMap.tileW;
                            dogPathStartY = (cameraY + heroState[slotY] - 1) / GameMap.tileH;
                            dogPathGoalX = (dogState[slotX] + 1) / GameMap.tileW;
                            dogPathGoalY = (dogState[slotY] - 1) / GameMap.tileH;
                            dogCurCellX = dogPathGoalX;
                            dogCurCellY = dogPathGoalY;
                            findPathB(dogPathStartX, dogPathStartY, dogPathGoalX, dogPathGoalY);
                            heroState[slotStatus] = 2;
                        }
                        int edge = dogStartData[dirOffset] * GameMap.tileW;
                        if (dogState[slotX] + step + dogState[slotW] > edge + GameMap.tileW) {
                            turnDog();
                            dogSprite.setSequence(dogState[slotState], true);
                            return;
                        }
                        dogState[slotX] += step;
                        return;
                    }
                    if (heroState[slotInTent] > 0 && dogState[slotChaseTimer] != -100) {
                        dogState[slotChaseTimer] -= 100;
                        if (dogState[slotChaseTimer] <= 0) {
                            dogState[slotChaseTimer] = -100;
                            dogPathStartX = dogStartData[2];
                            dogPathStartY = dogStartData[3];
                            dogPathGoalX = (dogState[slotX] + 2) / GameMap.tileW;
                            dogPathGoalY = (dogState[slotY] - 2) / GameMap.tileH;
                            dogState[slotX] = dogPathGoalX * GameMap.tileW;
                            dogState[slotY] = dogPathGoalY * GameMap.tileH + GameMap.tileH;
                            dogCurCellX = dogPathGoalX;
                            dogCurCellY = dogPathGoalY;
                            findPathB(dogPathStartX, dogPathStartY, dogPathGoalX, dogPathGoalY);
                            return;
                        }
                        dogSprite.setSequence(dogState[slotState], true);
                        return;
                    }
                    if (dogState[slotX] + step * 2 + dogState[slotW] >= (dogCurCellX + 1) * GameMap.tileW) {
                        dogState[slotX] += step;
                        followPathB(dogCurCellX, dogCurCellY);
                        dogSprite.setSequence(dogState[slotState]);
                        return;
                    }
                    dogState[slotX] += step;
                    break;

                /* Moving left. */
                case 3:
                    if (dogState[slotChaseTimer] == 0) {
                        if (heroState[slotInTent] == 0 && ImageBank.overlaps(cameraX + heroState[slotX], cameraY + heroState[slotY] - heroState[slotH], heroState[slotW], heroState[slotH],
                                dogState[slotX] + dogState[slotW] - dogState[slotSight], dogState[slotY] - dogState[slotH], dogState[slotSight], dogState[slotH])) {
                            dogState[slotChaseTimer] = 1500;
                            dogState[slotExtraSpeed] = 2;
                            dogState[slotSaveX] = cameraX + heroState[slotX];
                            dogState[slotSaveY] = cameraY + heroState[slotY];
                            dogPathStartX = (cameraX + heroState[slotX] + 2) / GameMap.tileW;
                            dogPathStartY = (cameraY + heroState[slotY] - 2) / GameMap.tileH;
                            dogPathGoalX = (dogState[slotX] + 2) / GameMap.tileW;
                            dogPathGoalY = (dogState[slotY] - 2) / GameMap.tileH;
                            dogCurCellX = dogPathGoalX;
                            dogCurCellY = dogPathGoalY;
                            findPathB(dogPathStartX, dogPathStartY, dogPathGoalX, dogPathGoalY);
                            heroState[slotStatus] = 2;
                        }
                        int edge = dogStartData[dirOffset] * GameMap.tileW;
                        if (dogState[slotX] - step < edge) {
                            turnDog();
                            dogSprite.setSequence(dogState[slotState], true);
                            return;
                        }
                        dogState[slotX] -= step;
                        return;
                    }
                    if (heroState[slotInTent] > 0 && dogState[slotChaseTimer] != -100) {
                        dogState[slotChaseTimer] -= 100;
                        if (dogState[slotChaseTimer] <= 0) {
                            dogState[slotChaseTimer] = -100;
                            dogPathStartX = dogStartData[2];
                            dogPathStartY = dogStartData[3];
                            dogPathGoalX = (dogState[slotX] + 2) / GameMap.tileW;
                            dogPathGoalY = (dogState[slotY] - 2) / GameMap.tileH;
                            dogState[slotX] = dogPathGoalX * GameMap.tileW;
                            dogState[slotY] = dogPathGoalY * GameMap.tileH + GameMap.tileH;
                            dogCurCellX = dogPathGoalX;
                            dogCurCellY = dogPathGoalY;
                            findPathB(dogPathStartX, dogPathStartY, dogPathGoalX, dogPathGoalY);
                            return;
                        }
                        dogSprite.setSequence(dogState[slotState], true);
                        return;
                    }
                    if (dogState[slotX] - step * 2 <= dogCurCellX * GameMap.tileW) {
                        dogState[slotX] -= step;
                        followPathB(dogCurCellX, dogCurCellY);
                        dogSprite.setSequence(dogState[slotState], true);
                        return;
                    }
                    dogState[slotX] -= step;
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Advances the dog to the next patrol point.
     */
    public static final void turnDog() {
        // Moves the dog to the next of its four patrol points and faces toward it.
        ++dogState[slotDirIndex];
        dogState[slotDirIndex] %= 4;
        chooseDogDirection();
    }

    /**
     * Sets the direction of the dog from the current and the next patrol point.
     */
    public static final void chooseDogDirection() {

        // Same rule as chooseXmanDirection: same X means down or up by Y, otherwise larger X means
        // right.
        int dirIndex = dogState[slotDirIndex];
        int dirOffset1 = (dirIndex == 3) ? 2 : (dirIndex + 1) * 2 + 2;
        int dirOffset2 = dirIndex * 2 + 2;

        int x1 = dogStartData[dirOffset1];
        int y1 = dogStartData[dirOffset1 + 1];
        int x2 = dogStartData[dirOffset2];
        int y2 = dogStartData[dirOffset2 + 1];

        if (x1 == x2) {
            if (y1 > y2) {
                dogState[slotState] = 0;
                return;
            }
            dogState[slotState] = 1;
            return;
        }
        if (x1 > x2) {
            dogState[slotState] = 2;
            return;
        }
        dogState[slotState] = 3;
    }

    /**
     * Loads the images of the level selection screen.
     */
    public static final void loadLevelSelect() {

        // Uses the main menu's frame and button images plus the level label 24 and a digit strip
        // 25 of 10 glyphs. The frame is raised by the soft key icon's height, so loadSoftKeyIcons
        // must run before menuY is computed.
        ImageBank.loadImage(24);
        ImageBank.loadImage(25);
        ImageBank.loadImage(2);
        ImageBank.loadImage(3);

        loadSoftKeyIcons();

        menuX = GameCanvas.halfWidth - ImageBank.getImage((byte) 3).getWidth() / 2;
        menuY = GameCanvas.halfHeight - ImageBank.getImage((byte) 3).getHeight() / 2 - iconH;

        levelItemW = ImageBank.getImage((byte) 24).getWidth();
        levelItemH = ImageBank.getImage((byte) 24).getHeight();

        levelDigitW = ImageBank.getImage((byte) 25).getWidth() / 10;
        levelDigitH = ImageBank.getImage((byte) 25).getHeight();

        // Image 3 is divided into levelSlots - 1 = 6 rows.
        int rowH = ImageBank.getImage((byte) 3).getHeight() / (levelSlots - 1);

        menuItemY = menuY + rowH / 2 - levelItemH / 2;
        menuItemX = GameCanvas.halfWidth - (levelItemW + levelDigitW) / 2;

        buttonW = ImageBank.getImage((byte) 2).getWidth();
        buttonH = ImageBank.getImage((byte) 2).getHeight();
        buttonY = menuY + rowH / 2 - buttonH / 2;
        buttonX = GameCanvas.halfWidth - buttonW / 2;

        // Rows repeat every levelRowStep + buttonH pixels.
        levelRowStep = buttonY - menuY;
    }

    /**
     * Frees the images of the level selection screen.
     */
    public static final void freeLevelSelect() {

        ImageBank.freeImage(24);
        ImageBank.freeImage(25);
        ImageBank.freeImage(2);
        ImageBank.freeImage(3);
        freeSoftKeyIcons();

        System.gc();
    }

    /**
     * Draws the level selection screen and handles its input.
     */
    public static final void updateLevelSelect() {

        GameCanvas.fillScreen(GameCanvas.backGraphics, 0);

        int y = menuItemY;

        // Capped so that no more rows are drawn than levelSlots.
        if (unlockedLevels > levelSlots) {
            unlockedLevels = levelSlots;
        }

        drawImage((byte) 3, menuX, menuY);

        for (int i = 0; i < unlockedLevels; ++i) {

            setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

            if (i == levelMenuIndex) {
                drawImage((byte) 2, buttonX, buttonY + i * (levelRowStep + buttonH));
            }

            drawImage((byte) 24, menuItemX, y);
            // Levels are numbered from 1 on screen.
            ImageBank.drawNumber(ImageBank.getImage((byte) 25), GameCanvas.backGraphics, "" + (i + 1), menuItemX + levelItemW, y, levelDigitW, levelDigitH);

            y += levelRowStep + buttonH;
        }

        drawSoftKeyIcons(true, true);

        // Selection wraps among the unlocked levels only.
        if (GameCanvas.consumeKey(2, true)) {
            ++levelMenuIndex;
            levelMenuIndex %= unlockedLevels;
        }

        if (GameCanvas.consumeKey(1, true)) {
            --levelMenuIndex;
            levelMenuIndex = (levelMenuIndex < 0) ? unlockedLevels - 1 : levelMenuIndex;
        }

        if (GameCanvas.consumeKey(16, true) || GameCanvas.consumeKey(32, true)) {

            freeLevelSelect();

            // Starting from a chosen level marks every hint as seen, so none appear, unlike a new
            // game from the main menu.
            score = 0;
            levelIndex = levelMenuIndex;
            livesLeft = 3;
            for (int i = 0; i < hintShown.length; ++i) {
                hintShown[i] = true;
            }

            GameCanvas.pushStates((byte) 1, (byte) 4);
        }

        if (GameCanvas.consumeKey(64, true)) {

            freeLevelSelect();

            GameCanvas.pushStates((byte) 7, (byte) 4);
        }
    }

    /**
     * Reads the data of a level and shuffles the tent pairs on later levels.
     *
     * @param level the level number, which is also the resource name.
     */
    public static final void loadLevelData(int level) {

        // Level file layout, one signed byte each: the pair count, nine bytes per pair, three
        // bytes of hero start, ten bytes each for the xman and the dog, then the time limit.
        // GameMap and heroSprite must exist before this call. A failed read prints a message and
        // keeps whatever was read so far. The stream is closed either way.
        DataInputStream stream = new DataInputStream("a".getClass().getResourceAsStream("/" + level));
        try {
            // monsterTable has frameCount rows, so a file may hold at most 7 pairs.
            monsterCount = stream.readByte();
            capturedCount = 0;

            for (int i = 0; i < monsterCount; ++i) {
                for (int j = 0; j < 9; ++j) {
                    monsterTable[i][j] = stream.readByte();
                }
            }

            for (int i = 0; i < 3; ++i) {
                heroStartData[i] = stream.readByte();
            }

            // The hero is placed one speed value in from the tile's left, with his bottom at the
            // tile top plus his height. updateCamera sets the final camera-relative position after
            // the opening scroll.
            heroState[slotX] = heroStartData[0] * GameMap.tileW + heroState[slotSpeed];
            heroState[slotY] = heroStartData[1] * GameMap.tileH + heroState[slotH];
            // Idle state is the facing plus 4.
            heroState[slotState] = heroStartData[2] + 4;

            heroSprite.setSequence(heroState[slotState], false, true);
            heroState[slotStatus] = 0;

            for (int i = 0; i < xmanStartData.length; ++i) {
                xmanStartData[i] = stream.readByte();
            }
            // A non-zero first byte means the level has a xman. The next byte is his start
            // direction, and the rest are four patrol points as tile X and Y.
            hasXman = xmanStartData[0] > 0;
            if (hasXman) {
                xmanState[slotW] = heroState[slotW];
                xmanState[slotH] = heroState[slotH];
                // Enemy Y is the bottom of its start tile, matching the bottom-edge rule.
                xmanState[slotX] = xmanStartData[2] * GameMap.tileW;
                xmanState[slotY] = xmanStartData[3] * GameMap.tileH + GameMap.tileH;
                xmanState[slotSpeed] = heroState[slotSpeed];
                xmanState[slotExtraSpeed] = 0;
                xmanState[slotChaseTimer] = 0;
                xmanState[slotState] = xmanStartData[1];
                xmanState[slotSight] = 50;
            }

            for (int i = 0; i < dogStartData.length; ++i) {
                dogStartData[i] = stream.readByte();
            }
            hasDog = dogStartData[0] > 0;
            if (hasDog) {
                dogState[slotW] = heroState[slotW];
                dogState[slotH] = heroState[slotH];
                dogState[slotX] = dogStartData[2] * GameMap.tileW;
                dogState[slotY] = dogStartData[3] * GameMap.tileH + GameMap.tileH;
                dogState[slotSpeed] = heroState[slotSpeed];
                dogState[slotExtraSpeed] = 0;
                dogState[slotChaseTimer] = 0;
                dogState[slotState] = dogStartData[1];
                dogState[slotSight] = 55;
            }

            // The time limit is read as a signed byte, so at most 127 seconds.
            timeLeft = stream.readByte();
            frameTimer = 0;

            levelCleared = false;
            gameOverFlag = false;
            markerActiveA = false;
            markerActiveB = false;
            selectedMonster = -1;
        } catch (Exception ex) {
            System.out.println("read level is err");
        } finally {
            try {
                stream.close();
            } catch (Exception ex) {
            }
        }

        /* Swap tent positions between pairs so that later levels differ each time. */
        int[] partners = new int[monsterCount];
        // Level 0 keeps its fixed layout, on which moveHero's dead-end rule depends.
        if (level > 0) {
            int index;
            // Random start pair, clamped to monsterCount - 1.
            if ((index = ImageBank.randomRange(0, monsterCount)) >= monsterCount) {
                index = monsterCount - 1;
            }
            // partners is a rotation of the pair indexes, forward or backward from the start. With
            // 3 pairs and start 1, forward gives [1, 2, 0] and backward gives [1, 0, 2].
            if (ImageBank.randomRange(0, 100) > 50) {
                for (int i = 0; i < monsterCount; ++i) {
                    partners[i] = index++;
                    index %= monsterCount;
                }
            } else {
                for (int i = 0; i < monsterCount; ++i) {
                    partners[i] = index--;
                    if (index < 0) {
                        index = monsterCount - 1;
                    }
                }
            }

            // Each pair trades one of its tents, chosen at random, with the other tent of its
            // partner pair. When a pair is its own partner, its two tents swap places.
            for (int i = 0; i < monsterCount; ++i) {
                int chance = ImageBank.randomRange(0, 100);
                if (chance > 50) {
                    int tileX = monsterTable[i][1];
                    int tileY = monsterTable[i][2];
                    monsterTable[i][1] = monsterTable[partners[i]][5];
                    monsterTable[i][2] = monsterTable[partners[i]][6];
                    monsterTable[partners[i]][5] = tileX;
                    monsterTable[partners[i]][6] = tileY;
                } else {
                    int tileX = monsterTable[i][5];
                    int tileY = monsterTable[i][6];
                    monsterTable[i][5] = monsterTable[partners[i]][1];
                    monsterTable[i][6] = monsterTable[partners[i]][2];
                    monsterTable[partners[i]][1] = tileX;
                    monsterTable[partners[i]][2] = tileY;
                }
            }
            return;
        }
    }

    /**
     * Draws the ranking screen.
     */
    public static final void drawRankScreen() {

        // Draws the whole ranking once into the back buffer. updateRankScreen only waits for a
        // key, so every image is freed at the end.
        loadSoftKeyIcons();
        loadDigitFont();

        ImageBank.loadImage(1);
        ImageBank.loadImage(3);

        GameCanvas.fillScreen(GameCanvas.backGraphics, 0);

        GameCanvas.backGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        drawImage((byte) 1, 0, 0);
        drawImage((byte) 3, menuX, menuY - iconH);

        String showText = "排行榜";
        int width = GameCanvas.font.stringWidth(showText);
        int y = menuY - iconH;
        int x = GameCanvas.halfWidth - width / 2;

        GameCanvas.backGraphics.setColor(textColor);
        GameCanvas.backGraphics.drawString(showText, x, y, 0);

        int nameWidth = GameCanvas.font.stringWidth(defaultPlayerName);
        int rowY = y + GameCanvas.font.getHeight() * 2;
        // Room for six score digits; each name and score row is centred as one block.
        int scoreWidth = digitW * 6;
        int nameX = GameCanvas.halfWidth - nameWidth / 2 - scoreWidth / 2 - 10;

        for (int i = 0; i < rankScores.length; ++i) {

            GameCanvas.backGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

            // Empty entries take the default name.
            if (rankNames[i] == null) {
                rankNames[i] = defaultPlayerName;
            }
            GameCanvas.backGraphics.drawString(rankNames[i], nameX, rowY, 0);

            ImageBank.drawNumber(ImageBank.getImage((byte) 15), GameCanvas.backGraphics, rankScores[i] + "", nameX + nameWidth + 10, rowY, digitW, digitH);

            rowY += GameCanvas.font.getHeight();
        }

        drawSoftKeyIcons(false, true);

        ImageBank.freeImage(1);
        ImageBank.freeImage(3);

        freeSoftKeyIcons();
        freeDigitFont();
    }

    /**
     * Draws the first page of the help screen.
     */
    public static final void drawHelpScreen() {

        // Draws the title and the first page, with the text area 4 pixels inside image 3 on each
        // side.
        loadSoftKeyIcons();
        loadDigitFont();

        ImageBank.loadImage(1);
        ImageBank.loadImage(3);

        GameCanvas.fillScreen(GameCanvas.backGraphics, 0);
        GameCanvas.backGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        drawImage((byte) 1, 0, 0);
        drawImage((byte) 3, menuX, menuY - iconH);

        String showText = "帮助说明";
        int width = GameCanvas.font.stringWidth(showText);
        int y = menuY - iconH;
        int x = GameCanvas.halfWidth - width / 2;

        GameCanvas.backGraphics.setColor(textColor);
        GameCanvas.backGraphics.drawString(showText, x, y, 0);

        textY = y + GameCanvas.font.getHeight();
        textH = ImageBank.getImage((byte) 3).getHeight() - GameCanvas.font.getHeight() - 4;
        textW = ImageBank.getImage((byte) 3).getWidth() - 8;
        textX = menuX + 4;
        messageOffset = 0;
        drawHelpText();
        // messageDone after the first page means the whole text fit, so the paging keys stay off.
        if (messageDone) {
            hasMorePages = 0;
        } else {
            hasMorePages = 1;
            drawPageNumber(1);
        }
        drawSoftKeyIcons(false, true);

        /* Image 3 stays loaded for paging; freeHelpScreen releases it. */
        ImageBank.freeImage(1);
        // The soft key and digit images are only needed for this drawing.
        freeSoftKeyIcons();
        freeDigitFont();
    }

    public static final void freeHelpScreen() {
        ImageBank.freeImage(3);
    }

    /**
     * Inserts at the first entry with a lower score, shifting the rest down and dropping the last.
     * Ties keep the older entry above. For example, [500, 300, 0, 0, 0] with 300 inserts at index
     * 2.
     */
    public static final void insertRank(int score) {
        for (int i = 0; i < rankScores.length; ++i) {
            if (rankScores[i] < score) {
                for (int j = rankScores.length - 1; j > i; --j) {
                    rankNames[j] = rankNames[j - 1];
                    rankScores[j] = rankScores[j - 1];
                }

                rankNames[i] = defaultPlayerName;
                rankScores[i] = score;

                newRecord = true;
                newRecordRank = i;

                return;
            }
        }

        newRecord = false;
    }

    /**
     * Restricts drawing to a 50x50 area around the hero.
     */
    public static final void clipMapToHero() {
        // A 50 by 50 box taken from the hero's position. Its top is raised to mapY and its height
        // is cut at the view's bottom; its sides are not clamped.
        int top = heroState[slotY] - 25 + heroState[slotH];
        int left = heroState[slotX] + heroState[slotW] / 2 - 25;
        int height = 50;
        if (top < mapY) {
            top = mapY;
        }
        if (top + 50 > mapY + mapH) {
            height = mapY + mapH - top;
        }
        GameCanvas.backGraphics.setClip(left, top, 50, height);
    }

    /**
     * Moves the hero or the camera according to the held keys.
     */
    public static final void moveHeroInput() {

        // No input is taken while the camera scrolls. Only one direction is handled per frame,
        // checked in the order right, left, up, down.
        if (cameraMoving) {
            return;
        }

        int step = heroState[slotSpeed] + heroState[slotExtraSpeed];

        if (GameCanvas.isKeyHeld(8)) {
            // Inside a tent, a direction key tries to leave it on that side instead of walking.
            if (heroState[slotInTent] > 0) {
                moveHero((byte) 2);
                return;
            }
            // The animation restarts only when the direction changes, so holding a key keeps it
            // running.
            if (heroState[slotState] != 2) {
                heroState[slotState] = 2;
                heroSprite.setSequence(2, true);
            }
            if (canMoveHero((byte) 2)) {
                // canMoveHero decided whether the view or the hero moves. When the camera scrolls,
                // the hero keeps his screen position.
                if (facingLeft) {
                    cameraX += step;
                    return;
                }
                heroState[slotX] += step;
                return;
            }
        } else if (GameCanvas.isKeyHeld(4)) {
            if (heroState[slotInTent] > 0) {
                moveHero((byte) 3);
                return;
            }
            if (heroState[slotState] != 3) {
                heroState[slotState] = 3;
                heroSprite.setSequence(3, true);
            }
            if (canMoveHero((byte) 3)) {
                if (facingLeft) {
                    cameraX -= step;
                    return;
                }
                heroState[slotX] -= step;
                return;
            }
        } else if (GameCanvas.isKeyHeld(1)) {
            if (heroState[slotInTent] > 0) {
                moveHero((byte) 1);
                return;
            }
            if (heroState[slotState] != 1) {
                heroState[slotState] = 1;
                heroSprite.setSequence(1, true);
            }
            if (canMoveHero((byte) 1)) {
                if (facingLeft) {
                    cameraY -= step;
                    return;
                }
                heroState[slotY] -= step;
                return;
            }
        } else if (GameCanvas.isKeyHeld(2)) {
            if (heroState[slotInTent] > 0) {
                moveHero((byte) 0);
                return;
            }
            if (heroState[slotState] != 0) {
                heroState[slotState] = 0;
                heroSprite.setSequence(0, true);
            }
            if (canMoveHero((byte) 0)) {
                if (facingLeft) {
                    cameraY += step;
                    return;
                }
                heroState[slotY] += step;
                return;
            }
        } else {
            /* Standing still: switch to the idle animation of the current direction. */
            switch (heroState[slotState]) {
                // Walking states 0 to 3 map to idle states 4 to 7, and idle states map to
                // themselves.
                case 0:
                case 4:
                    heroState[slotState] = 4;
                    heroSprite.setSequence(4, false, true);
                    return;
                case 1:
                case 5:
                    heroState[slotState] = 5;
                    heroSprite.setSequence(5, false, true);
                    return;
                case 2:
                case 6:
                    heroState[slotState] = 6;
                    heroSprite.setSequence(6, false, true);
                    return;
                case 3:
                case 7:
                    heroState[slotState] = 7;
                    heroSprite.setSequence(7, false, true);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Checks whether the hero can walk one step in the given direction and
     * decides whether the camera or the hero moves.
     *
     * @param direction the direction of the hero.
     */
    public static final boolean canMoveHero(byte direction) {

        // Tests two corners of the hero's leading edge one step ahead against map walls, and the
        // edge of the view. Then it sets facingLeft: the camera scrolls when the hero is past the
        // view's middle in his direction of travel and the map still has room that way.
        int step = heroState[slotSpeed] + heroState[slotExtraSpeed];

        switch (direction) {
            case 0:
                if (GameMap.rectBlocked(cameraX, cameraY, heroState[slotX] + 1, heroState[slotY] + step - 1)) {
                    return false;
                }
                if (GameMap.rectBlocked(cameraX, cameraY, heroState[slotX] + heroState[slotW], heroState[slotY] + step - 1)) {
                    return false;
                }
                // The hero may never leave the view.
                if (heroState[slotY] + step > mapH) {
                    return false;
                }
                // Example for down, with mapH 280: a hero at Y 150 with map room left below
                // scrolls the camera. At the map's bottom edge the hero walks instead.
                if (cameraY + mapH + step > GameMap.pixelH) {
                    facingLeft = false;
                } else if (heroState[slotY] > mapH / 2) {
                    facingLeft = true;
                } else {
                    facingLeft = false;
                }
                return true;

            case 1:
                // Up checks the top corners one step ahead, since Y is the hero's bottom.
                if (GameMap.rectBlocked(cameraX, cameraY, heroState[slotX] + 1, heroState[slotY] - step - heroState[slotH])) {
                    return false;
                }
                if (GameMap.rectBlocked(cameraX, cameraY, heroState[slotX] + heroState[slotW], heroState[slotY] - step - heroState[slotH])) {
                    return false;
                }
                if (heroState[slotY] - step - heroState[slotH] < 0) {
                    return false;
                }
                if (cameraY <= 0) {
                    facingLeft = false;
                } else if (heroState[slotY] < mapH / 2) {
                    facingLeft = true;
                } else {
                    facingLeft = false;
                }
                return true;

            case 2:
                // Right checks the right edge just above the feet and at the top.
                if (GameMap.rectBlocked(cameraX, cameraY, heroState[slotX] + step + heroState[slotW], heroState[slotY] - 1)) {
                    return false;
                }
                if (GameMap.rectBlocked(cameraX, cameraY, heroState[slotX] + step + heroState[slotW], heroState[slotY] - heroState[slotH])) {
                    return false;
                }
                if (heroState[slotX] + step + heroState[slotW] > mapW) {
                    return false;
                }
                if (cameraX + mapW + step > GameMap.pixelW) {
                    facingLeft = false;
                } else if (heroState[slotX] > mapW / 2) {
                    facingLeft = true;
                } else {
                    facingLeft = false;
                }
                return true;

            case 3:
                // Left checks the left edge one step ahead, at the same two heights.
                if (GameMap.rectBlocked(cameraX, cameraY, heroState[slotX] - step, heroState[slotY] - 1)) {
                    return false;
                }
                if (GameMap.rectBlocked(cameraX, cameraY, heroState[slotX] - step, heroState[slotY] - heroState[slotH])) {
                    return false;
                }
                if (heroState[slotX] - step < 0) {
                    return false;
                }
                if (cameraX <= 0) {
                    facingLeft = false;
                } else if (heroState[slotX] < mapW / 2) {
                    facingLeft = true;
                } else {
                    facingLeft = false;
                }
                return true;

            default:
                return false;
        }
    }

    /**
     * Draws a whole ImageBank image without changing the clip, so any clip left by an earlier call
     * still applies.
     */
    public static final void drawImage(byte imageId, int x, int y) {
        drawImage(imageId, GameCanvas.backGraphics, x, y, false, 0, 0, 0, 0);
    }

    /**
     * Sets the given clip first. With the image placed left of the clip, this shows a single frame
     * of a strip.
     */
    public static final void drawImage(byte imageId, int x, int y, int clipX, int clipY, int clipW, int clipH) {
        drawImage(imageId, GameCanvas.backGraphics, x, y, true, clipX, clipY, clipW, clipH);
    }

    public static final void drawImage(byte imageId, Graphics g, int x, int y, boolean clip, int clipX, int clipY, int clipW, int clipH) {
        if (clip) {
            g.setClip(clipX, clipY, clipW, clipH);
        }
        ImageBank.drawImageAt(imageId, g, x, y);
    }

    public static final void loadSettingsImages() {
        loadSoftKeyIcons();
    }

    public static final void freeSettingsImages() {
        freeSoftKeyIcons();
        System.gc();
    }

    /**
     * Draws the settings screen and handles its input.
     */
    public static final void updateSettings() {

        // Draws the music option every frame. The setting only changes musicEnabled until the
        // confirm key applies it.
        GameCanvas.fillScreen(GameCanvas.backGraphics, 0);

        GameCanvas.backGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        GameCanvas.backGraphics.setColor(0xFFFFFF);
        GameCanvas.backGraphics.drawString("游戏设置", GameCanvas.halfWidth - 30, 10, 0);
        GameCanvas.backGraphics.drawString("音乐     " + (musicEnabled ? "开" : "关"), GameCanvas.halfWidth - 30,
                GameCanvas.halfHeight - GameCanvas.font.getHeight() / 2, 0);

        drawSoftKeyIcons(true, true);

        /* Cancel: discard the change. */
        if (GameCanvas.consumeKey(64, true)) {
            // Cancel restores the choice to the setting that is actually applied.
            musicEnabled = musicPlaying;
            freeSettingsImages();
            GameCanvas.pushStates((byte) 7, (byte) 4);
        }

        /* Confirm: apply the music setting. */
        if (GameCanvas.consumeKey(32, true)) {
            // Confirm applies the setting. On loads the player if none exists and starts it. Off
            // stops, closes and drops the player, so turning music on later creates a new one.
            musicPlaying = musicEnabled;
            if (musicPlaying) {
                loadMusic();
                playMusic();
            } else if (musicPlayer != null) {
                try {
                    musicPlayer.stop();
                    musicPlayer.close();
                } catch (Exception ex) {
                }
                musicPlayer = null;
                System.gc();
            }
            freeSettingsImages();
            GameCanvas.pushStates((byte) 7, (byte) 4);
        }

        /* Left or right toggles the option. */
        if (GameCanvas.isKeyHeld(4) || GameCanvas.isKeyHeld(8)) {
            // Keys are cleared so a held key toggles once instead of every frame.
            GameCanvas.clearKeys();
            musicEnabled = !musicEnabled;
        }

        canvas.repaint();
    }

    /**
     * Loads the MIDI music player into memory for repeated playback.
     */
    public static final void loadMusic() {

        // Does nothing if a player already exists. Errors only print a message.
        try {
            if (musicPlayer != null) {
                return;
            }

            InputStream is = "a".getClass().getResourceAsStream("/sound.mid");
            musicPlayer = Manager.createPlayer(is, "audio/midi");

            // Both loops spin until the player reports the state, blocking the calling thread
            // meanwhile.
            musicPlayer.realize();
            while (musicPlayer.getState() != Player.REALIZED);

            musicPlayer.prefetch();
            while (musicPlayer.getState() != Player.PREFETCHED);

            /* Loop forever. */
            musicPlayer.setLoopCount(-1);

            System.gc();
        } catch (Exception ex) {
            System.out.println("loadMusic::Exception Error");
        }
    }

    /**
     * Starts the background music from the beginning.
     */
    public static final void playMusic() {
        // A started player is stopped first, then started again. With no player loaded, the
        // failure is caught here and only printed.
        try {
            if (musicPlayer.getState() == Player.STARTED) {
                musicPlayer.stop();
            }
            musicPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("playMusic()::Failed to start player!");
        }
    }

    /**
     * Stores the canvas in a static field, so every static method repaints the canvas of the last
     * instance built.
     */
    public GameConfig(GameCanvas canvas) {
        GameConfig.canvas = canvas;
    }

    /**
     * Main loop: runs the current state at a fixed frame rate until the quit state is reached.
     */
    public final void run() {

        // Runs until state 3 is on top, then destroys the MIDlet.
        while (GameCanvas.peekState(false) != 3) {
            long timeStart = System.currentTimeMillis();

            updateState(GameCanvas.peekState(false));

            long timePassed;
            // Sleeps for the rest of the frame: a 50 ms update sleeps 120 ms. A frame over 170 ms
            // gets no sleep, so the game slows down rather than skipping frames.
            if ((timePassed = System.currentTimeMillis() - timeStart) < frameDelayMs) {
                try {
                    synchronized (this) {
                        Thread.sleep(frameDelayMs - timePassed);
                    }
                } catch (InterruptedException ex) {
                }
            }
        }

        appMIDlet.instance.notifyDestroyed();
    }
}
