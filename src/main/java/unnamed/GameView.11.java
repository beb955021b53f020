package unnamed;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public final class GameView extends FullCanvas
implements Runnable {

    private void paintCurrentScreen(Graphics g) {
        int i2;
        // The states 1 and 40 draw the menu, 0 fills the whole canvas with one color, and every
        // other state draws the scene.
        if ((i2 = peekValue()) != 1 && i2 != 40) {
            if (peekValue() != 0) {
                paintScene(g);
                return;
            }

            g.setColor(16760880);
            g.fillRect(0, 0, width, height);
            return;
        }
        paintMenu(g);
    }

    private void keyPressed(String string) {
        int i2;
        // these codes only apply while the state value is in 6..18, except 17
        if ((i2 = peekValue()) >= 6 && i2 <= 18 && i2 != 17) {
            if (string == "#7547") {
                recordStroke();
            }

            if (string == "#76863946") {
                finishTurn(1);
            }
            if (string == "#768635673") {
                finishTurn(3);
            }
            if (string == "#768633729") {
                finishTurn(2);
            }
        }

        // This code is checked in every state. It sets dirty3 and clears the first five flags, so
        // flags must hold at least 5 entries.
        if (string == "#865625") {
            dirty3 = true;
            for (int i3 = 0; i3 < 5; i3++) {
                flags[i3] = false;
            }

            // i2 is the state read on entry, before recordStroke or finishTurn ran. The main menu
            // is rebuilt only from state 1 with levelCount zero.
            if (i2 == 1 && this.levelCount == 0) {
                buildMainMenuItems();
            }
        }

    }

    private void end() {
        reset();

        pushValue(34);
    }

    private GameView(Object o, Object o1, Object o2, Object o3, Object o4, Object o5, Object o6, Object o7, Object o8,
            Object o9, Object o10) {
        this(null, null, null, null, null, null, null, null, null, null);
    }

    private GameView(Object o, Object o1, Object o2, Object o3, Object o4, Object o5, Object o6, Object o7, Object o8,
            Object o9, Object o10, Object o11, Object o12) {
        this(null, null, null, null, null, null, null, null, null, null, null);
    }

    public GameView(Object o, Object o1, Object o2, Object o3, Object o4, Object o5, Object o6, Object o7, Object o8,
            Object o9, Object o10, Object o11, Object o12, Object o13, Object o14) {
        this(null, null, null, null, null, null, null, null, null, null, null, null, null);
    }


    public int    width;
    public int    height;

    public char   labels[][];
    public Thread gameThread;

    private int  levelCount;

    private int  charWidths[];
    public  static int    angleTable[];
    private boolean        dirty3;

    private int   angleHistory[][];
    public boolean flags[];
    private int   messageX[];
    public int    cameraY;
    public byte   buffer[];
    public boolean paused;
    public int     focusX;
}
