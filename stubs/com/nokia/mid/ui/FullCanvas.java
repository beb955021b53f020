// Stand-in for Nokia's UI API (served by no registry): a Canvas that fills the whole screen.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        // addCommand is left as Canvas has it, so commands are accepted; Nokia's FullCanvas throws
        // IllegalStateException for them.
        setFullScreenMode(true);
    }
}
