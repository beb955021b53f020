// Stand-in for Nokia's UI API (served by no registry): draws an image flipped and turned through
// MIDP 2.0 drawRegion. The manipulation sums 8192 (flip horizontal), 16384 (flip vertical) and a
// counter-clockwise turn of 90, 180 or 270 degrees; the turn comes first, then the flips, as the
// game's GolfMidlet.transformKey places the turned regions.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
    // MIDP transforms indexed by [mirrored][clockwise quarter turns].
    private static final int[][] TRANSFORMS = {
        { Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270 },
        { Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270 }
    };

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        boolean flipH = (manipulation & 8192) != 0;
        boolean flipV = (manipulation & 16384) != 0;
        // A turn that is not a multiple of 90 is still drawn here; Nokia's API throws
        // IllegalArgumentException for it.
        int ccw = (manipulation & 8191) % 360;
        boolean mirror = flipH != flipV;
        // A vertical flip is a horizontal one and half a turn. A turn followed by a mirror is the
        // mirror followed by the opposite turn, which is the order MIDP applies them in.
        int cw = ((mirror ? ccw : 360 - ccw) + (flipV ? 180 : 0)) % 360;
        int transform = TRANSFORMS[mirror ? 1 : 0][cw / 90];
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }
}
