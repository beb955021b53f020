package unnamed;

import com.ixtatec.streetgolf.GolfMidlet;
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public final class GameView extends FullCanvas implements Runnable {
    public int width;
    public int height;
    public char[][] labels;
    public char[] textBuffer;
    private long pageTimer;
    private Vector eventQueue;
    private Object cache;
    private Object downKeyObject;
    private Sound[] sounds;
    private byte[] soundData;
    private boolean soundOn;
    private int lastInputFrame;
    private int messageCount;
    private Object keyLock;
    private int[] keyState;
    public Thread gameThread;
    public boolean running;
    private String subtitleText;
    private long lastTickTime;
    private int captionSet;
    public static int[] cardRanks;
    public static int[] cardSuits;
    public static int[] accelTable;
    private int ballX2;
    private int ballAngle;
    private int ballHeight;
    public boolean[] flags;
    private Animator[] objectsA;
    private Animator[] dynamicObjects;
    public int cameraX;
    private Animator[] objectsC;
    public int cameraY;
    public byte[] holeData;
    public byte[] ballData;
    public byte[] buffer;
    public short[] flagLayer;
    public byte[] paletteA;
    public byte[] bunkerBytes;
    public byte[] mapData;
    private int backgroundColor;
    private Sprite ballMenu;
    private int clubIndex;
    private int colorTileStart;
    public int[] clubDistances;
    public Sprite clubMenu;
    public int[] clubPowers;
    public int[] ballX;
    public int[] ballY;
    private Animator ballSprite;
    public Animator[] balls;
    private Animator ballA;
    private Animator[] ballList;
    public int[] anchorPos;
    public boolean paused;
    private Animator bounceSprite;
    public boolean gameOver;
    public boolean needsRefresh;
    public boolean finished;
    private int[] bestStrokes;
    private int viewX;
    private int viewY;
    private int ballXFixed;
    private int ballYFixed;
    public int[][] courseScores;
    public int cursorCol;
    public int cursorRow;
    public Animator activePlayer;
    public Sprite captionsSheet;
    private int lastIndex;
    public Sprite font;
    public int lastCaption;
    public int currentRow;
    public int menuIndex;
    public int focusX;
    public int focusY;
    public static char[] commandOk;
    public static char[] commandBack;
    public static char[] commandNext;
    public static char[] commandExit;
    private int clubIndex2;
    private boolean hudVisible;
    private char[][] hudTextA;
    private char[][] bottomLabels;
    private Sprite hudFont;
    private char[][] hudTextC;
    private Animator hudObject;
    private Sprite courseSprite;
    private boolean hudLocked;
    private boolean fullRedraw;
    public int hitX;
    public int aimX2;
    public int aimY;
    public int hitBottom;
    private boolean hudFlag;
    private int hudTimer;
    private int hudStep;
    private int[] hudValuesA;
    private int[] cellColors;
    private int[][] cellCounts;
    private Animator[][][] cellObjects;
    public Vector drawList;
    private char[] endChars2;

    private void addScorePopup(int i, int j, int k)
    {
        char ac[] = (new StringBuffer()).append("+").append(k).toString().toCharArray();
        int l = font.stringWidth(ac, 0, ac.length) / 2;
        // Clamps the centre so the text stays within 0..960. With a half width of 20, x ends up
        // between 20 and 940.
        i = Math.min(Math.max(i, l), 960 - l);
        int i1 = getScoreY();
        // A popup within 3000 ms of the last recorded one starts the caption effect and leaves the
        // timer unchanged.
        if(lastCaption + 3000 > i1)
        {
            startShake(2, 2000);
        } else
        {
            lastCaption = i1;
        }

        // Only five popup slots exist, and addScore runs only when one is free.
        if(cursorCol < 5)
        {
            int ai[] = courseScores[cursorCol++];
            addScore(1, k);
            // The position is stored relative to the view at creation time, so the popup does not
            // follow later camera movement.
            ai[0] = i - viewX;
            ai[1] = j - viewY;
            ai[2] = k;
            // Slot layout: x, y, points, and an expiry time 1000 ms ahead.
            ai[3] = i1 + 1000;
        }
    }
    private void startShake(int i, int j)
    {
        // currentRow holds the end time of the caption effect, which is drawn while that time is
        // still ahead.
        currentRow = getScoreY() + j;
        // Each captionSet owns three consecutive sequences, and i picks one of them.
        menuIndex = i + captionSet * 3;
    }
    private void spawnEffectFor(Animator obj)
    {
        int k = getScoreY();
        // The same object scores at most once per 2000 ms. cursorRow holds the time of the last
        // accepted hit.
        if(obj == activePlayer && k <= cursorRow + 2000)
        {
            return;
        }
        cursorRow = k;
        activePlayer = obj;
        int n;
        switch(obj.type)
        {
        case 19: // '\023'
            n = 200;
            break;

        case 16: // '\020'
            n = 500;
            break;

        case 18: // '\022'
            n = 500;
            break;

        case 12: // '\f'
            n = 150;
            break;

        case 26: // '\032'
            n = 400;
            break;

        case 11: // '\013'
            n = 400;
            break;

        case 10: // '\n'
            n = 450;
            break;

        case 13: // '\r'
            n = 450;
            break;

        case 8: // '\b'
            n = 300;
            break;

        case 9: // '\t'
            n = 300;
            break;

        case 15: // '\017'
            n = 250;
            break;

        case 3: // '\003'
            n = 200;
            break;

        case 4: // '\004'
            n = 200;
            break;

        case 5: // '\005'
            n = 200;
            break;

        case 6: // '\006'
            n = 200;
            break;

        case 7: // '\007'
            n = 200;
            break;

        // Types not listed give no points and no popup, but they still reset the repeat timer.
        default:
            n = 0;
            break;
        }
        if(n > 0)
        {
            addScorePopup(obj.x + obj.width / 2, obj.y + obj.height / 2, n);
        }
    }

    private void removeEffect(int i)
    {
        int ai[] = courseScores[i];
        // Swap-remove: the last slot moves into i, so order is not kept and the caller must look
        // at i again.
        int j = --cursorCol;
        courseScores[i] = courseScores[j];
        courseScores[j] = ai;
    }

    private void updateEffects()
    {
        for(int i = 0; i < cursorCol; i++)
        {
            int n = getScoreY();
            if(n > courseScores[i][3])
            {
                // i-- revisits the slot that now holds the former last popup.
                removeEffect(i--);
            }
        }

        int i1 = getScoreY();
        // While the caption effect runs, its position is re-rolled at most every 100 ms. It stays
        // inside the view less the width at offset 2 of the sequence's seven-short entry.
        if(currentRow > i1 && i1 - lastIndex > 100)
        {
            lastIndex = i1;
            int j = captionsSheet.getInfo()[2] + menuIndex * 7;
            focusX = Math.abs(nextRandom()) % (ballXFixed - Sprite.shortPool[j + 2]);
            focusY = Math.abs(nextRandom()) % (ballYFixed - Sprite.shortPool[j + 2]);
        }
    }

    private void drawEffects(Graphics g)
    {
        g.setColor(0xffffff);
        int i = getScoreY();
        for(int j = 0; j < cursorCol; j++)
        {
            int ai[] = courseScores[j];
            int k = ai[0];
            // The text starts at the stored y and rises 30 pixels over its 1000 ms life. With 500
            // ms left it is 15 pixels up.
            int l = ai[1] - 30;
            int i1 = ai[3] - i;
            char ac[] = (new StringBuffer()).append("+").append(ai[2]).toString().toCharArray();
            font.drawString(g, ac, 0, ac.length, k, l + (30 * i1) / 1000, 0x141);
        }

        if(currentRow > i)
        {
            captionsSheet.drawSequence(g, menuIndex, menuIndex, focusX, focusY);
        }
    }

    private void loadSprites()
    {
        hudFont = new Sprite(64, (Object)null);
        courseSprite = Sprite.load("/hud.uspac", "/hud.png", null, null, false, false);
        Sprite sprite1 = Sprite.load("/obj.uspac", "/obj.png", null, null, false, false);
        hudObject = new Animator(sprite1, 0, false, 0, false);
        initMessages();
        setFrame(0);
    }

    private void initLabels()
    {
        (new char[1])[0] = '\u2563';
        commandOk = new char[] {
            '\u2562'
        };
        commandBack = new char[] {
            '\u2561'
        };
        commandNext = new char[] {
            '\u2564'
        };
        commandExit = new char[] {
            '\u2566'
        };
        // Both tables are indexed by state minus 5 (see getLabel). A null entry means no label on
        // that side.
        char ac[][] = new char[29][];
        char ac1[][] = new char[29][];
        ac[1] = commandNext;
        ac[3] = commandOk;
        ac[5] = commandOk;
        ac[6] = commandExit;
        ac[7] = commandExit;
        ac[10] = ac[11] = null;
        ac[12] = commandExit;
        ac[13] = commandNext;
        ac[17] = commandExit;
        ac[14] = commandNext;
        ac[15] = commandNext;
        ac[23] = commandNext;
        ac[24] = commandNext;
        ac[22] = commandNext;
        ac[25] = commandNext;
        ac[16] = null;
        ac[27] = commandNext;
        ac[26] = commandNext;
        // Entries 0 to 27 get the back label, then 26 and 27 are cleared; entry 28 stays null.
        for(int i = 0; i < 28; i++)
        {
            ac1[i] = commandBack;
        }

        ac1[26] = ac1[27] = null;
        hudTextA = ac;
        bottomLabels = ac1;
    }

    private void initMessages()
    {
        char ac[][] = new char[2][];
        hudTextC = ac;
    }

    private void releaseResources()
    {
        // Clears the shared label arrays. getLabel compares against them by reference, so
        // initLabels must run again before they are used.
        commandBack = commandNext = commandExit = commandOk = null;
        hudTextA = bottomLabels = null;
        hudFont = null;
        hudTextC = (char[][])null;
        hudObject = null;
        courseSprite = null;
    }

    private boolean showHud()
    {
        // True when the ballY point lies inside the view rectangle.
        return GolfMidlet.pointInRect(viewX, viewY, viewX + ballXFixed, viewY + ballYFixed, xPosition(ballY), yPosition(ballY));
    }

    private void updateView(int i)
    {
        updateEffects();
        if(ballX2 != -1)
        {
            int j = ballXFixed;
            int k = ballYFixed;
            int l = viewX;
            int i1 = viewY;
            if(hudFlag = showHud())
            {
                // Corners come either from the clubPowers and ballX points or from the bounds of
                // ballSprite. hitX and aimY are the left and right x; aimX2 and hitBottom are the
                // top and bottom y used by paintHud.
                if(ballSprite == null)
                {
                    hitX = xPosition(clubPowers) - l;
                    hitBottom = yPosition(clubPowers) - i1;
                    aimY = xPosition(ballX) - l;
                    aimX2 = yPosition(ballX) - i1;
                } else
                {
                    int j2 = ballSprite.width;
                    int k2 = ballSprite.height;
                    hitX = ballSprite.x - viewX;
                    aimX2 = ballSprite.y - viewY;
                    aimY = hitX + j2;
                    hitBottom = aimX2 + k2;
                }
            } else
            {
                // Target is off screen: place the edge marker where the aim line leaves the view
                int ai[] = GolfMidlet.allocVector(getBallX(), getBallY(), 0);
                int ai1[] = GolfMidlet.popVector();
                int ai2[] = GolfMidlet.popVector();
                int ai3[] = GolfMidlet.newVector(ballY[0], ballY[1] - ballY[2], 0);
                int ai4[] = GolfMidlet.addVectors(bestStrokes, ai, ai1);
                GolfMidlet.scaleVector(ai, 2048, ai);
                int ai5[] = GolfMidlet.addVectors(bestStrokes, ai, ai);
                GolfMidlet.sweepSlide(ai5, GolfMidlet.subtractVectors(ai3, ai5, ai3), bestStrokes, ai4, ai2);
                int ai6[] = GolfMidlet.subtractVectors(ai2, bestStrokes, ai2);
                int l2 = hudObject.sprite.getInfo()[2] + 0;
                short word0 = Sprite.shortPool[l2 + 2];
                short word1 = Sprite.shortPool[l2 + 3];
                int j1 = xPosition(ai6) - word0 / 2;
                int k1 = yPosition(ai6) - word1 / 2;
                // The clamp keeps the whole marker inside the view. With a 176-pixel view and a
                // 16-pixel marker, x stays in 0..160.
                j1 = Math.min(Math.max(j1, 0), j - word0);
                k1 = Math.min(Math.max(k1, 0), k - word1);
                hudObject.setPosition(j1, k1);
                // ai, ai4 and ai2 are handed back with pushVector once the marker is placed.
                GolfMidlet.pushVector(ai);
                GolfMidlet.pushVector(ai4);
                GolfMidlet.pushVector(ai2);
            }
        }
        for(int k = 0; k <= 1; k++)
        {
            char ac[];
            // Labels are compared by reference, and a change forces the bottom bar to be redrawn.
            if((ac = getLabel(i, k)) != hudTextC[k])
            {
                hudTextC[k] = ac;
                fullRedraw = true;
            }
        }

        if(isKeyActive(20))
        {
            showText(getLabel(i, 0));
        } else
        if(isKeyActive(21))
        {
            showText(getLabel(i, 1));
        }
    }

    private char[] getLabel(int i, int j)
    {
        // i must be from 5 to 33 to fit the 29-entry tables.
        i -= 5;
        char ac[] = (j == 0 ? hudTextA : bottomLabels)[i];
        // In mode 2, OK and Exit are hidden under these conditions, and an empty slot becomes Next
        // when endChars2 matches.
        if(ballHeight == 2)
        {
            boolean flag = ac == commandOk && (!hudLocked || isPlayableCard());
            boolean flag1 = ac == commandExit && isPlayableCard();
            if(flag || flag1)
            {
                ac = null;
            }
            char ac1[] = getWord(177);
            if(ac == null && (endChars2 == ac1 || (isAnimatedCard() || peekValue() == 8) && endChars2 == null))
            {
                ac = commandNext;
            }
        }
        return ac;
    }
    private void paintHud(Graphics g)
    {
        if(!hudVisible)
        {
            return;
        }
        drawEffects(g);
        if(ballX2 != -1 && peekValue() != 18)
        {
            Sprite sprite = hudObject.sprite;
            if(hudFlag)
            {
                sprite.drawSequence(g, 1, -1, hitX, aimX2);
                sprite.drawSequence(g, 2, -1, aimY, aimX2);
                sprite.drawSequence(g, 3, -1, hitX, hitBottom);
                sprite.drawSequence(g, 4, -1, aimY, hitBottom);
            } else
            {
                sprite.drawSequence(g, 0, -1, hudObject.baseX, hudObject.baseY);
            }
        }
        // The number is capped at 12 and shown with two digits, e.g. 7 as "07".
        int i = Math.min(ballAngle, 12);
        boolean flag;
        // The bottom bar is repainted only when fullRedraw is set; otherwise the pixels from the
        // previous frame stay.
        if(flag = fullRedraw)
        {
            fullRedraw = false;
            short word0 = Sprite.shortPool[courseSprite.getInfo()[2] + 0 + 3];
            int j = courseSprite.getInfo()[2] + 35;
            short word1 = Sprite.shortPool[j + 2];
            short word2 = Sprite.shortPool[j + 3];
            short word3 = Sprite.shortPool[j + 0];
            int j1 = height - word0;
            int j2 = hudFont.getCellHeight();
            g.setClip(0, 0, width, height);
            courseSprite.drawSequence(g, 0, 0, 0, j1);
            int l2 = 0 + word3 + word1 / 2;
            int i1 = j1 + (word2 - j2) / 2 + 1;
            g.setColor(0xffffff);
            char ac[] = (new StringBuffer()).append(i < 10 ? "0" : "").append(Integer.toString(i)).toString().toCharArray();
            hudFont.drawString(g, ac, 0, ac.length, l2, i1, 17 | 0x100);
            paintMessages(g, false);
            paintIndicator(g, 0, j1);
            g.setClip(0, 0, width, height);
        }
        int l = peekValue();
        if(l == 11 || l == 12 || l == 13)
        {
            paintPowerMeter(g, 4096);
        }
        if(l == 17 || l == 22)
        {
            paintTransition(g, 0x1000);
        }
    }

    private void paintMessages(Graphics g, boolean flag)
    {
        g.setClip(0, 0, width, height);
        int i = courseSprite.getInfo()[2] + 21;
        short word0 = Sprite.shortPool[i + 2];
        short word1 = Sprite.shortPool[i + 3];
        int j = hudFont.getCellHeight();
        for(int k = 0; k <= 1; k++)
        {
            char ac[];
            if((ac = hudTextC[k]) != null)
            {
                int l = (width - word0) * k;
                if(flag)
                {
                    courseSprite.drawSequence(g, 3, -1, l + 0, height - word1);
                }
                // Only the first character of each label is drawn. The left label sits at x 0 and
                // the right one against the right edge.
                hudFont.drawString(g, ac, 0, 1, l + (word0 / 2) + 0, height - (word1 + j) / 2, 0x11);
            }
        }

    }

    private void paintTransition(Graphics g, int i)
    {
        int j = ballXFixed;
        int k = ballYFixed;
        g.setClip(0, 0, j, k);
        int l = courseSprite.getInfo()[2] + 42;
        int i1 = Sprite.shortPool[l + 2];
        int j1 = Sprite.shortPool[l + 3];
        int k1 = 0;
        // Scales the panel height + 5 by i, read as a 12-bit fraction where 4096 means fully in.
        // At 2048 the panels are halfway.
        int l1 = GolfMidlet.fixedMul(i, k1 + j1 + 5 << 12) >> 12;
        courseSprite.drawSequence(g, 7, 7, (j - i1) / 2, k - l1);
        courseSprite.drawSequence(g, 6, 6, (j - i1) / 2, l1 - j1);
        int i2 = 0;
        i2 += l1;
        courseSprite.drawSequence(g, 8, 8, i2 - j1, (k - i1) / 2);
        courseSprite.drawSequence(g, 9, 9, j - i2, (k - i1) / 2);
    }

    private void paintIndicator(Graphics g, int i, int j) {
        int idx = captionSet + 1 + 15;
        int k = idx + 1;
        int spriteInfoBase = courseSprite.getInfo()[2];
        int dataOff = spriteInfoBase + k * 7;

        short s2 = Sprite.shortPool[dataOff + 1];
        short s3 = Sprite.shortPool[dataOff + 3];

        // The window is a quarter of the sequence height. Three stacked copies shifted by
        // clubIndex2 quarters keep the window covered for every step.
        g.setClip(i, j + s2, width, s3 / 4);
        int offset = j - ((s3 / 4) * clubIndex2);

        courseSprite.drawSequence(g, k, k,  i, offset - s3);
        courseSprite.drawSequence(g, k, k,  i, offset);
        courseSprite.drawSequence(g, k, k,  i, offset + s3);
    }
    private void setFrame(int i)
    {
        clubIndex2 = i;
        fullRedraw = true;
    }

    private void nextFrame()
    {
        // clubIndex2 wraps within 0..3 in both directions.
        setFrame((clubIndex2 + 1) % 4);
    }

    private void previousFrame()
    {
        setFrame(clubIndex2 - 1 < 0 ? 3 : clubIndex2 - 1);
    }

    private void setVisible(boolean vis)
    {
        hudVisible = vis;
        // Showing forces a full redraw of the bar; hiding clears the flag.
        fullRedraw = vis;
    }

    private void showHint()
    {
        int i = peekValue();
        // States 31 and 32 are excluded from the back hint.
        if(i >= 5 && i <= 33 && i != 32 && i != 31)
        {
            showText(commandBack);
            return;
        } else
        {
            return;
        }
    }

    private void allocateGrid()
    {
        System.gc();
        drawList = new Vector();
        // Columns = ceil(w / 24) + 1, because an unaligned view can straddle one extra cell. A
        // 176-pixel view gives (199 + 24) / 24 = 9 columns.
        int i = (ballXFixed + 24) - 1;
        int j = (i + 24) / 24;
        i = (ballYFixed + 24) - 1;
        int k = (i + 24) / 24;
        cellCounts = new int[j][k];
        cellObjects = new Animator[j][k][10];
        hudTimer = 0;
        hudStep = 0;
        gameOver = false;
        needsRefresh = false;
        finished = false;
        // Indexed by frame for object types 21 to 24, so those frames must stay below 8.
        cellColors = (new int[] {
            0xb6b91c, 0xcf2b00, 0x20b1c, 0xcf2b00, 0xe73108, 0x20b1c, 0xcf2b00, 0xcf2b00
        });
        updateObjects(dynamicObjects);
    }

    private void releaseGrid()
    {
        drawList = null;
        cellColors = null;
        cellObjects = (Animator[][][])null;
        cellCounts = (int[][])null;
        hudValuesA = null;
    }

    /**
     * Only visible objects are moved to the screen position of their buffer1 point.
     */
    private void updateObjects(Animator aobj[])
    {
        for(int k = 0; k < aobj.length; k++)
        {
            Animator obj;
            if((obj = aobj[k]).visible)
            {
                obj.setPosition(xPosition(obj.buffer1), yPosition(obj.buffer1));
            }
        }

    }

    private void drawWorld(Graphics g)
    {
        updateObjects(objectsA);
        int viewX = this.viewX;
        int viewY = this.viewY;
        int viewW = ballXFixed;
        int viewH = ballYFixed;
        g.setClip(0, 0, viewW, viewH);
        g.setColor(backgroundColor);
        g.fillRect(0, 0, viewW, viewH);
        // Rebuilt every frame; layer 2 joins only while paused.
        drawList.setSize(0);
        collectSprites(drawList, viewX, viewY, viewW, viewH, 0);
        collectSprites(drawList, viewX, viewY, viewW, viewH, 1);
        if(paused)
        {
            updateObjects(objectsC);
            collectSprites(drawList, viewX, viewY, viewW, viewH, 2);
        }
        Animator obj;
        // ballA takes precedence over bounceSprite when both are in the trigger state.
        boolean flag = (ballA.lastState & 6) == 4 && ballA.visible;
        boolean flag1 = (bounceSprite.lastState & 6) == 4 && bounceSprite.visible;
        // Once the trigger state ends and finished is set, the reveal runs backwards. gameOver
        // clears only when hudStep drops below zero.
        if(!flag && gameOver && finished)
        {
            finished = false;
            hudTimer = -1;
        }
        // A reveal starts only when ballA or bounceSprite has (lastState & 6) == 4, no reveal is
        // running, and needsRefresh is set. needsRefresh is consumed when it starts.
        if(!flag && !flag1 || gameOver || !needsRefresh)
        {
            if(gameOver && hudTimer != 0)
            {
                // hudStep moves by a tenth of the view height per frame, down while hudTimer is 1
                // and back up while it is -1. With a 160-pixel view it moves 16 per frame and
                // passes the bottom after 11 frames.
                hudStep += (hudTimer * viewH) / 10;
                if(hudTimer == 1 && hudStep > viewH)
                {
                    hudTimer = 0;
                } else
                if(hudTimer == -1 && hudStep < 0)
                {
                    gameOver = false;
                }
            }
        } else
        {
            needsRefresh = false;
            hudTimer = 1;
            hudStep = 0;
            hudValuesA = computeHudValues((obj = flag ? ballA : bounceSprite).lastX, obj.lastY);
            gameOver = true;
        }
        int drawListSize = drawList.size();
        Sprite clubMenu = this.clubMenu;
        byte bunkerBytes[] = this.bunkerBytes;
        byte paletteA[] = this.paletteA;
        short flagLayer[] = this.flagLayer;
        Sprite ballMenu = this.ballMenu;
        byte holeData[] = this.holeData;
        int clubDistances[] = this.clubDistances;
        int cellX1 = Math.max(viewX / 24, 0);
        int cellY1 = Math.max(viewY / 24, 0);
        // Clamped to 39 because the map is 40 by 40 cells.
        int cellX3 = Math.min((viewX + viewW) / 24, 39);
        int cellY2 = Math.min((viewY + viewH) / 24, 39);
        int drawScreenY = cellY1 * 24 - viewY;
        int mapRowOff = cellY1 * 40;
        for(int mapY = cellY1; mapY <= cellY2; mapY++)
        {
            int drawScreenX = cellX1 * 24 - viewX;
            for(int mapX = cellX1; mapX <= cellX3; mapX++)
            {
                // The map is 40 cells wide with two bytes per cell. Byte 0 selects the lower tile
                // and byte 1 the upper one; 0 in byte 1 means there is no upper tile.
                int mapOff = (mapRowOff + mapX) * 2;
                int tileHiByte = bunkerBytes[mapOff + 1] & 0xff;
                boolean drawn = false;
                boolean waterTile = false;
                upperLayer:
                {
                    if(tileHiByte != 0)
                    {
                        // holeData maps a tile byte to a tile index, where -1 means nothing to
                        // draw. Indices from colorTileStart on are solid colours taken from
                        // clubDistances.
                        byte tileIndex = holeData[tileHiByte];
                        if(tileIndex != -1)
                        {
                            // During a reveal, upper tiles inside the hudValuesA rectangle are
                            // skipped here so the lower layer is drawn first. The upper tile is
                            // painted over it further down.
                            if(gameOver)
                            {
                                int isoY = mapY + getTileHeight(mapX, mapY);
                                if(GolfMidlet.pointInRect(hudValuesA[0], hudValuesA[1], hudValuesA[2], hudValuesA[3], GolfMidlet.toFixed(mapX), GolfMidlet.toFixed(isoY)))
                                {
                                    // Drawn after the lower layer, clipped to the revealed part
                                    waterTile = true;
                                    break upperLayer;
                                }
                            }
                            if(tileIndex >= colorTileStart)
                            {
                                g.setColor(clubDistances[tileIndex - colorTileStart]);
                                g.fillRect(drawScreenX, drawScreenY, 24, 24);
                            } else
                            {
                                // The tile sheet has clubIndex tiles per row. With clubIndex 8,
                                // tile 19 is read from (72, 48).
                                int srcX = (tileIndex % clubIndex) * 24;
                                int srcY = (tileIndex / clubIndex) * 24;
                                ballMenu.drawImageRegion(g, srcX, srcY, 24, 24, flagLayer[tileHiByte], drawScreenX, drawScreenY);
                            }
                            drawn = true;
                        }
                    }
                }
                if(!drawn)
                {
                    int tileLoByte = bunkerBytes[mapOff + 0] & 0xff;
                    byte tileIndex = holeData[tileLoByte];
                    if(tileIndex != -1)
                    {
                        if(tileIndex >= colorTileStart)
                        {
                            g.setColor(clubDistances[tileIndex - colorTileStart]);
                            g.fillRect(drawScreenX, drawScreenY, 24, 24);
                        } else
                        {
                            int srcX = (tileIndex % clubIndex) * 24;
                            int srcY = (tileIndex / clubIndex) * 24;
                            ballMenu.drawImageRegion(g, srcX, srcY, 24, 24, flagLayer[tileLoByte], drawScreenX, drawScreenY);
                        }
                    }
                    byte gfxIndex = paletteA[tileLoByte];
                    if(gfxIndex != -1)
                    {
                        clubMenu.drawSequence(g, gfxIndex, gfxIndex, drawScreenX, drawScreenY);
                    }
                    // Overlay graphics from paletteA are drawn for both bytes, the upper one last.
                    gfxIndex = paletteA[tileHiByte];
                    if(gfxIndex != -1)
                    {
                        clubMenu.drawSequence(g, gfxIndex, gfxIndex, drawScreenX, drawScreenY);
                    }
                }
                if(waterTile)
                {
                    // Only the part of the tile from hudStep down is painted. The full view clip
                    // is restored afterwards for the next cell.
                    g.setClip(0, hudStep, viewW, viewH - hudStep);
                    byte tileIndex = holeData[tileHiByte];
                    if(tileIndex >= colorTileStart)
                    {
                        g.setColor(clubDistances[tileIndex - colorTileStart]);
                        g.fillRect(drawScreenX, drawScreenY, 24, 24);
                    } else
                    {
                        int srcX = (tileIndex % clubIndex) * 24;
                        int srcY = (tileIndex / clubIndex) * 24;
                        ballMenu.drawImageRegion(g, srcX, srcY, 24, 24, flagLayer[tileHiByte], drawScreenX, drawScreenY);
                    }
                    g.setClip(0, 0, viewW, viewH);
                }
                drawScreenX += 24;
            }

            mapRowOff += 40;
            drawScreenY += 24;
        }

        // Sort each visible object into the cells it covers, ordered by depth
        for(int n = 0; n < drawListSize; n++)
        {
            Animator obj1 = (Animator)drawList.elementAt(n);
            int coords[] = obj1.buffer1;
            int objX = obj1.x;
            int objY = obj1.y;
            int objW = obj1.width;
            int objH = obj1.height;
            // The cell range is limited to the visible cells, so partly off-screen objects only go
            // into cells that exist in the grid.
            int localX1 = Math.max(cellX1, objX / 24);
            int localY1 = Math.max(cellY1, objY / 24);
            int localX2 = Math.min(cellX3, (objX + objW) / 24);
            int localY2 = Math.min(cellY2, (objY + objH) / 24);
            int mask = 0;
            int collCellX = -1;
            int collCellY = -1;
            for(int ox = localX1; ox <= localX2; ox++)
            {
                for(int oy = localY1; oy <= localY2; oy++)
                {
                    int objMapHi = this.bunkerBytes[(oy * 40 + ox) * 2 + 1] & 0xff;
                    boolean obstacleTile = isOpen(ox, oy);
                    boolean insert = true;
                    if(objMapHi != 0 && holeData[objMapHi] != -1 && !obstacleTile)
                    {
                        // The tile height is shifted by 12 bits to match coords[2]. Mask 3 is set
                        // when the object is at or above the tile.
                        if(getTileHeight(ox, oy) << 12 <= coords[2])
                        {
                            mask |= 3;
                        } else
                        if(gameOver && GolfMidlet.pointInRect(hudValuesA[0], hudValuesA[1], hudValuesA[2], hudValuesA[3], GolfMidlet.toFixed(ox), GolfMidlet.toFixed(oy + getTileHeight(ox, oy))))
                        {
                            mask |= 4;
                        } else
                        {
                            // The object is behind a raised tile. Its cell is remembered for
                            // updateState, and the object is left out of this cell unless it is
                            // tracking.
                            mask |= 4;
                            collCellX = ox;
                            collCellY = oy;
                            if(!obj1.tracking)
                            {
                                insert = false;
                            }
                        }
                    } else
                    {
                        mask |= 1;
                    }
                    if(insert)
                    {
                        int cellX = ox - cellX1;
                        int cellY = oy - cellY1;
                        Animator spanA[] = cellObjects[cellX][cellY];
                        int count;
                        // Each cell keeps at most 10 objects. Once a cell is full, further objects
                        // are not drawn in that cell for this frame.
                        if((count = cellCounts[cellX][cellY]) < 10)
                        {
                            int pos;
                            // Insertion sort on buffer1[1]: objects with smaller values are drawn
                            // first and overdrawn by later ones. A new object goes ahead of any
                            // with an equal value.
                            for(pos = 0; pos < count; pos++)
                            {
                                if(spanA[pos].buffer1[1] >= coords[1])
                                {
                                    System.arraycopy(spanA, pos, spanA, pos + 1, count - pos);
                                    break;
                                }
                            }
                            spanA[pos] = obj1;
                            cellCounts[cellX][cellY]++;
                        }
                    }
                }

            }

            // mask is the OR of the bits from every covered cell, so one object can report both 1
            // and 4.
            obj1.updateState(mask, collCellX, collCellY);
        }

        int numCols = cellX3 - cellX1;
        int numRows = cellY2 - cellY1;
        drawScreenY = cellY1 * 24 - viewY;
        for(int y = 0; y <= numRows; y++)
        {
            int drawScreenX = cellX1 * 24 - viewX;
            for(int x = 0; x <= numCols; x++)
            {
                int cellCount;
                if((cellCount = cellCounts[x][y]) > 0)
                {
                    Animator spanA[] = cellObjects[x][y];
                    g.setClip(drawScreenX, drawScreenY, 24, 24);
                    g.clipRect(0, 0, viewW, viewH);
                    int tileHiByte;
                    // During a reveal, objects in cells with an upper tile are clipped to the area
                    // above hudStep.
                    if(gameOver && (tileHiByte = bunkerBytes[((cellY1 + y) * 40 + (cellX1 + x)) * 2 + 1] & 0xff) != 0 && holeData[tileHiByte] != -1)
                    {
                        g.clipRect(0, 0, viewW, hudStep);
                    }
                    for(int k = 0; k < cellCount; k++)
                    {
                        Animator obj1 = spanA[k];
                        int instCode = obj1.type;
                        int dx1 = obj1.x - viewX;
                        int dy1 = obj1.y - viewY;
                        int dvX = obj1.width;
                        int vY = obj1.height;
                        // Types 21 to 24 are plain rectangles coloured by frame from cellColors:
                        // filled on even frames, outlined on odd ones.
                        if(instCode != 24 && instCode != 21 && instCode != 22 && instCode != 23)
                        {
                            if(instCode == 20)
                            {
                                g.setColor(lookupColor(obj1));
                                g.fillRect(dx1, dy1, dvX, vY);
                            } else
                            {
                                // An object spanning several cells is drawn once per cell, each
                                // time clipped to that cell.
                                obj1.sprite.drawSequence(g, obj1.frame, -1, obj1.baseX - viewX, obj1.baseY - viewY);
                            }
                        } else
                        {
                            int frm = obj1.frame;
                            g.setColor(cellColors[frm]);
                            if(frm % 2 == 0)
                            {
                                g.fillRect(dx1, dy1, dvX, vY);
                            } else
                            {
                                g.drawRect(dx1, dy1, dvX, vY);
                            }
                        }
                    }

                }
                // Every visited cell is reset after drawing, so the grid starts empty on the next
                // frame. The insertion pass relies on this.
                cellCounts[x][y] = 0;
                drawScreenX += 24;
            }

            drawScreenY += 24;
        }

        g.setClip(0, 0, viewW, viewH);
        // A 2-pixel line marks the current reveal edge.
        if(gameOver && hudTimer != 0)
        {
            g.setColor(0xffc030);
            g.fillRect(0, hudStep, viewW, 2);
        }
    }
}
