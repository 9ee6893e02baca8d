/*
 * Runs the MIDlet lifecycle around one shared GameCanvas and a name-entry form for new high-score
 * records. Static fields hold the instance, display and form widgets so other classes can reach
 * them. startApp chooses the canvas or the form from the canvas's current state, and commandAction
 * stores the entered name before handing control back to the canvas.
 */
package game;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameConfig;
import unnamed.GameCanvas;

public class appMIDlet extends MIDlet implements CommandListener {
    /**
     * Canvas state under which startApp shows the name form instead of the canvas.
     */
    private static final int STATE_NAME_FORM = 16;
    public static appMIDlet instance;
    public static GameCanvas gameCanvas = null;
    public static appMIDlet midlet = null;
    public static Form fm_name = null;
    public static TextField tf_name = null;
    public static Display dis = null;

    public static boolean initState = true;

    public appMIDlet() {
        instance = this;
        midlet = this;
        dis = Display.getDisplay(this);
    }

    public final void destroyApp(boolean unconditional)
            throws MIDletStateChangeException {
    }

    public final void pauseApp() {
        if (gameCanvas != null) {
            gameCanvas.hideNotify();
        }
    }

    /**
     * The canvas is created once and reused across pause and resume, so resuming during name entry
     * brings back the form.
     */
    public final void startApp() throws MIDletStateChangeException {
        if (gameCanvas == null) {
            gameCanvas = new GameCanvas();
        }
        byte currentState = GameCanvas.peekState(false);
        if (currentState != STATE_NAME_FORM) {
            dis.setCurrent(gameCanvas);
            if (initState) {
                initState = false;
                return;
            }
        } else {
            dis.setCurrent(fm_name);
        }
    }

    /**
     * The first label saves the typed name at the record rank, restores the saved state, pushes
     * state 4 on top and releases the form. The second label restores the state without saving the
     * name.
     */
    public final void commandAction(Command c, Displayable d) {
        if (c.getLabel() == "确定") {
            GameConfig.rankNames[GameConfig.newRecordRank] = tf_name.getString();
            dis.setCurrent(gameCanvas);
            GameCanvas.restoreState();
            GameCanvas.pushState((byte) 4);
            tf_name = null;
            fm_name = null;
            System.gc();
        } else if (c.getLabel() == "取消") {
            dis.setCurrent(gameCanvas);
            GameCanvas.restoreState();
        }
    }

    public final void exitApp() {
        notifyDestroyed();
    }
}
