/*
 * Draws a full-screen black panel that word-wraps text, can show a centred icon, and draws a
 * footer with two soft-key labels. setText lays out the lines and their starting offset, and
 * render, called each frame, scrolls text taller than the area above the footer.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageBox {
    /**
     * Counts frames since the last scroll step; setText and each step reset it.
     */
    public int scrollTicks;
    public int scrollY;
    public String[] lines;
    public Image icon;
    public String leftLabel;
    public String rightLabel;

    public final void loadIcon(String path) {
        icon = TextUi.loadImage(path);
    }

    public MessageBox(String text) {
        this.scrollY = 0;
        this.leftLabel = "";
        this.rightLabel = "";
        setText(text);
    }

    public MessageBox() {
        this.scrollY = 0;
        this.leftLabel = "";
        this.rightLabel = "";
    }

    public final void setText(String text) {
        scrollTicks = 0;

        // With screen height 208 and line height 16, the text area is 208-20-16 = 172 pixels. Five
        // lines (80) centre at (172-80)>>1 = 46, while twelve lines (192) start at 156 and scroll.
        scrollY = TextUi.screenHeight - 20 -
        TextUi.lineHeight - TextUi.lineHeight;
        lines = TextUi.splitText(text, TextUi.screenWidth - 2
        * 10);
        // Text that fits is centred vertically; longer text starts near the bottom and scrolls.
        if (lines.length * TextUi.lineHeight <= TextUi.screenHeight
        - 20 - TextUi.lineHeight) {
            scrollY = (TextUi.screenHeight
                    - 20 - TextUi.lineHeight
                    - lines.length * TextUi.lineHeight) >> 1;
        }
    }

    public final void setButtons(String left, String right) {
        leftLabel = left;
        rightLabel = right;
    }

    public final void render(Graphics g) {
        scrollTicks++;

        g.setClip(0, 0, TextUi.screenWidth, TextUi.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, TextUi.screenWidth,
                TextUi.screenHeight);

        g.setColor(0xFFFFFF);
        g.drawRect(1, 1, TextUi.screenWidth - 3,
                TextUi.screenHeight - 3);

        // Every few frames scroll overflowing text up by 20 pixels, wrapping once it has left the screen.
        if (lines != null && scrollTicks > 5 &&
        this.lines.length * TextUi.lineHeight > TextUi.screenHeight - 20 - TextUi.lineHeight) {
            scrollTicks = 0;
            scrollY -= 20;
            // Twelve 16-pixel lines starting at 156 move up 20 every sixth frame and reset at
            // -184, the first offset where 192 more is below 20.
            if (this.scrollY + (lines.length * TextUi.lineHeight) < 20) {
                scrollY = TextUi.screenHeight - 20 - TextUi.lineHeight - TextUi.lineHeight;
            }
        }

        if (icon != null) {
            // Minus binds tighter than shift, so x centres the icon, and y puts it a third of the
            // way down.
            g.drawImage(icon, TextUi.screenWidth - icon.getWidth()>> 1, (TextUi.screenHeight - icon.getHeight()) / 3, 0);
        }

        g.setColor(0xFFFFFF);
        if (lines != null) {
            int y = 0;
            for (int i = 0; i < lines.length; i++) {
                y = scrollY + TextUi.lineHeight * i;
                // Lines entirely above the top are skipped, and drawing stops at the first line
                // below the text area, leaving the footer clear.
                if (y + TextUi.lineHeight >= 0) {
                    if (y > TextUi.screenHeight - 20 - TextUi.lineHeight) {
                        break;
                    }
                    g.drawString(lines[i], (TextUi.screenWidth
                            - g.getFont().stringWidth(lines[i])) >> 1, y, 0);
                }
            }
        }
        TextUi.drawFooter(g, leftLabel, rightLabel);
    }
}
