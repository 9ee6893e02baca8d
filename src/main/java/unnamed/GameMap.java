/*
 * Loads a tile map from a resource stream into two byte layers, paints every non-empty tile of
 * both layers into one cached off-screen image, and answers collision queries against the grid.
 * The static fields hold a single current map, so constructing a new instance replaces the data
 * that the static helpers read. loadMap must fill tiles, rows, cols and the tileset before
 * buildMapImage runs. After that, setTile and the pickup cases of rectBlocked write to tiles and
 * repaint only the touched cell on mapGraphics.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMap {
    public static byte tilesetId = 0;
    public static byte tilesetVariant = 0;
    public static int pixelW = 0;
    public static int pixelH = 0;
    /**
     * Indexed [layer][row][col], where layer 0 is the base and layer 1 the top. A value of 0 means
     * empty, and a positive value n selects frame n - 1 of the tileset strip.
     */
    public static byte[][][] tiles;
    public static int cols = 0;
    public static int rows = 0;
    public static boolean hasTopLayer = false;
    public static int tileW = 25;
    public static int tileH = 25;
    public static Image mapImage = null;
    public static Graphics mapGraphics = null;

    public GameMap(String mapFile) {
        InputStream in = getClass().getResourceAsStream(mapFile);
        loadMap(in);

        buildMapImage();
    }

    /**
     * Visits every cell column by column and paints the base tile and then the top tile at the
     * same spot, so the top layer draws over the base. The image is cols * tileW by rows * tileH,
     * so 20 columns by 12 rows gives 500 by 300 pixels.
     */
    public final void buildMapImage() {
        int row = 0;
        int col = 0;
        this.mapImage = Image.createImage(cols * tileW, rows * tileH);
        this.mapGraphics = this.mapImage.getGraphics();
        while (col < cols) {
            row = 0;
            while (row < rows) {
                // A stored 3 becomes index 2, so the strip is read from x = 50 with 25-pixel
                // tiles. A stored 0 gives -1, and the cell is skipped.
                int tileIndex = this.tiles[0][row][col] - 1;
                if (tileIndex >= 0) {
                    drawTile(this.mapGraphics, col * tileW, row * tileH,
                            tileIndex * tileW, 0);
                }
                tileIndex = this.tiles[1][row][col] - 1;
                if (tileIndex >= 0) {
                    drawTile(this.mapGraphics, col * tileW, row * tileH,
                            tileIndex * tileW, 0);
                }
                row++;
            }
            col++;
        }
    }

    /**
     * Writes a 0/1 passability grid, indexed [row][col] and at least rows by cols, with 1 where
     * the base tile is 0x0a or the top tile is 0x0b or 0x0c. The top check runs after the base
     * check and can only set 1, so either layer can block a cell.
     */
    public static final void loadTiles(byte[][] grid) {
        int col = 0;
        int row = 0;
        while (col < cols) {
            row = 0;
            while (row < rows) {
                byte tile = tiles[0][row][col];
                if (tile == 0x0a) {
                    grid[row][col] = 0x01;
                } else {
                    grid[row][col] = 0x00;
                }
                tile = tiles[1][row][col];
                if (tile == 0x0b || tile == 0x0c) {
                    grid[row][col] = 0x01;
                }
                row++;
            }
            col++;
        }
    }

    /**
     * Clips to one tile-sized box at (x, y) and draws the whole tileset shifted left by u and up
     * by v, so only the frame starting at (u, v) shows through the clip. The clip stays set on g
     * afterwards.
     */
    public static final void drawTile(Graphics g, int x, int y,
            int u, int v) {
        g.setClip(x, y, tileW, tileH);
        g.drawImage(ImageBank.g_image[tilesetId], x - u, y - v,
                0);
    }

    /**
     * Stores the value, truncated to a byte, and repaints that one cell on the cached image, so
     * the change shows without a full rebuild.
     */
    public static final void setTile(int layer, int col, int row,
            int tileIdx) {
        tiles[layer][row][col] = (byte) tileIdx;
        redrawCell(col, row);
    }

    public static final void redrawCell(int col, int row) {
        byte tileIdx = tiles[0][row][col];
        // Tiles are signed bytes, so a value above 127 reads as negative and is skipped here, just
        // as in buildMapImage.
        if (tileIdx > 0) {
            drawTile(mapGraphics, col * tileW, row * tileH, (tileIdx -1) * tileW, 0);
        }
        tileIdx = tiles[1][row][col];
        if (tileIdx > 0) {
            drawTile(mapGraphics, col * tileW, row * tileH, (tileIdx -1) * tileW, 0);
        }
    }

    // Returns true when the cell at (x + w, y + h) blocks movement; pickups on that cell are consumed.
    public static final boolean rectBlocked(int x, int y,
            int w, int h) {
        if (tiles == null) {
            return false;
        }
        // Probes a single point, the corner (x + w, y + h). For example, x = 40, w = 12 and
        // 25-pixel tiles give column 52 / 25 = 2.
        int col = (x + w) / tileW;
        int row = (y + h) / tileH;
        // Points outside the grid never block.
        if (col >= cols) {
            return false;
        }
        if (row >= rows) {
            return false;
        }
        if (col < 0) {
            return false;
        }
        if (row < 0) {
            return false;
        }
        byte tile = tiles[0][row][col];
        if (tile == 0x0a) {
            return true;
        }
        tile = tiles[1][row][col];
        // Top-layer codes: 0x0b blocks only while the hero's tent slot is positive and otherwise
        // calls enterTile. 0x0c always blocks. 0x0d to 0x10 are pickups that are used up and let
        // the move through.
        switch (tile) {
            case 0x0b:
                if (GameConfig.heroState[GameConfig.slotInTent] > 0) {
                    return true;
                }
                GameConfig.enterTile(col, row);
                break;
            case 0x0c:
                if (!GameConfig.hintShown[2]) {
                    GameConfig.showMessage(2);
                    GameConfig.hintShown[2] = true;
                }
                return true;
            case 0x0d:
            case 0x0e:
                // Clearing the cell first means the pickup applies only once, because a later
                // probe of this cell finds 0.
                tiles[1][row][col] = 0x00;
                redrawCell(col, row);
                // 0x0d lowers the extra-speed slot by scorePercent(20), and 0x0e raises it by the
                // same amount.
                GameConfig.heroState[GameConfig.slotExtraSpeed] += (tile == 0x0d) ? -GameConfig.scorePercent(20)
                        : GameConfig.scorePercent(20);
                if (tile == 0x0d) {
                    if (!GameConfig.hintShown[3]) {
                        GameConfig.showMessage(3);
                        GameConfig.hintShown[3] = true;
                    }
                } else if (!GameConfig.hintShown[4]) {
                    GameConfig.showMessage(4);
                    GameConfig.hintShown[4] = true;
                }
                break;
            case 0x0f:
            case 0x10:
                tiles[1][row][col] = 0x00;
                redrawCell(col, row);
                // 0x0f sets the sight slot to 0 and 0x10 sets it to 1. Each hint is shown only the
                // first time.
                GameConfig.heroState[GameConfig.slotSight] = (tile == 0x0f) ? 0 : 1;
                if (tile == 0x0f) {
                    if (!GameConfig.hintShown[6]) {
                        GameConfig.showMessage(6);
                        GameConfig.hintShown[6] = true;
                    }
                } else if (!GameConfig.hintShown[5]) {
                    GameConfig.showMessage(5);
                    GameConfig.hintShown[5] = true;
                }
                break;
        }
        return false;
    }

    /**
     * Reads the format in this order: tileset id and variant bytes, four skipped bytes, a
     * top-layer flag byte, rows then cols as shorts, rows * cols base bytes row by row, and then
     * the same count of top bytes if the flag is positive. A null stream returns with the static
     * fields unchanged. Any read error is printed and stops parsing at the point where it
     * happened.
     */
    public final void loadMap(InputStream in) {
        if (in == null) {
            return;
        }
        DataInputStream dis;
        try {
            dis = new DataInputStream(in);
            tilesetId = dis.readByte();
            tilesetVariant = dis.readByte();
            // The tileset goes into the ImageBank slot named by the id, which is the slot drawTile
            // draws from.
            ImageBank.loadImageByte(tilesetId, tilesetVariant);
            ImageBank.g_image[tilesetId].getWidth();
            ImageBank.g_image[tilesetId].getHeight();
            // four header bytes that are not used
            dis.readByte();
            dis.readByte();
            dis.readByte();
            dis.readByte();
            // Any value above zero turns the flag on; zero or a negative byte leaves it off.
            hasTopLayer = (dis.readByte() > 0);
            rows = dis.readShort();
            cols = dis.readShort();
            pixelW = cols * tileW;
            pixelH = rows * tileH;
            // Without a top layer it stays empty, as the readers of tiles read both layers.
            tiles = new byte[2][rows][cols];
            int r = 0;
            while (r < rows) {
                int c = 0;
                while (c < cols) {
                    tiles[0][r][c] = dis.readByte();
                    c++;
                }
                r++;
            }
            if (hasTopLayer) {
                r = 0;
                while (r < rows) {
                    int c = 0;
                    while (c < cols) {
                        tiles[1][r][c] = dis.readByte();
                        c++;
                    }
                    r++;
                }
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
