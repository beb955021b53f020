package unnamed;

import com.ixtatec.streetgolf.GolfMidlet;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public final class GameView extends FullCanvas implements Runnable
{
    ///////////////////////////////////////////////////////////////////
    // Screen variables ......
    ///////////////////////////////////////////////////////////////////
    public  int       width;
    public  int       height;
    public  char[][]  labels;
    public  char[]    textChars;

    ///////////////////////////////////////////////////////////////////
    // Thread control ......
    ///////////////////////////////////////////////////////////////////
    private boolean   paused;
    private long      lastTickTime;
    private int[]     stateValues;
    public  Thread    gameThread;
    public  boolean   byeMID;
    private int       idleCounter;
    private int       frameTick;
    private char[][]  menuLabels;
    private Sprite    menuFont;
    private boolean   layoutReady;
    private volatile int gameState;
    private Object    lock;
    private String    titleText, subtitleText;
    private long      startTime;
    private int       selectedIndex;
    private Vector    items;
    private StringBuffer textBuffer;
    private int       textLength;
    public static int[] valueTable;
    public static int[] offsetTable;

    ///////////////////////////////////////////////////////////////////
    // Course and score state ......
    ///////////////////////////////////////////////////////////////////
    private int       currentHole;
    private int       aimActive;
    private int       playerSlot;
    private int[][]   scores;
    private int       scoreSet;
    private int[][]   points;
    private int       pointOffset;
    private char[]    headerText;
    private char[]    defaultText;
    private char[][]  helpLines;

    // mapping info
    public int[]      levelIds;
    public int        frameCount;
    public byte[]     byteData;
    public short[]    shortData;
    public byte[]     layerData;
    public byte[]     tileData;
    public int[]      coords;
    public Sprite     font;
    public int[]      indexes;
    public int[]      offsets;

    private GameObject   ballA;
    private GameObject[] objects;
    public  boolean      visible;
    private int[]        bestHoles;
    private boolean      holdCameraCards;
    private int          viewWidth;
    private int          viewHeight;
    public  int          stepCount;
    public  GameObject   player;
    public  int          score;

    ///////////////////////////////////////////////////////////////////
    // Score board layout ......
    ///////////////////////////////////////////////////////////////////
    private int         boardTop;
    private char[][][]  gridLabels;
    private char[][][]  rankLabels;
    private char[]      totalChars;
    private char[][]    playerNames;
    private int         gridAreaW;
    private Sprite      boardFont;
    private int         cellW;
    private int         col1W;
    private int         col2W;
    private int         col3W;
    private int         colFW;

    // high score table
    private char[][]    leaderNames;
    private int[]       leaderScores;

    ///////////////////////////////////////////////////////////////////
    // Cards ......
    ///////////////////////////////////////////////////////////////////
    private int         currentCardIndex;
    private Sprite      popupFont;
    private char[][]    popupTitle;
    private char[][]    popupLines;
    private int         popupWidth;
    private int         animationCounter;
    private boolean     flashing;
    private short[]     triggerData;
    private short[]     cardData;
    private boolean     speechEnabled;
    private int         popupHeight;
    private int         elapsedTime;

    private Sprite      smallFont;
    private Sprite      bodyFont;
    private Sprite      activeFont;
    private int         fontLineHeight;

    // screen projection of a fixed point position (x)
    private static int projectX(int[] pos)
    {
        return GolfMidlet.fixedMul(pos[0], 24 << 12) >> 12;
    }

    // screen projection of a fixed point position (y minus height)
    private static int projectY(int[] pos)
    {
        // The height pos[2] is taken off y, so a raised position draws higher on screen.
        return GolfMidlet.fixedMul(pos[1] - pos[2], 24 << 12) >> 12;
    }

    private void initScoreBoard()
    {
        boardFont = new Sprite(72, null);
        // This centres twelve font rows vertically, never nearer than 8 px to the top. Height 208
        // with cell height 10 gives (208 - 120) / 2 = 44.
        boardTop = Math.max(8, (height - boardFont.getCellHeight() * 12) / 2);
    }

    private void releaseScoreBoard()
    {
        gridLabels = null;
        rankLabels = null;
        boardFont = null;
        totalChars = null;
    }

    ///////////////////////////////////////////////////////////////////
    // Layout construction ......
    ///////////////////////////////////////////////////////////////////

    private void setLayout()
    {
        int[][] s = scores;

        playerNames = new char[2][];
        playerNames[0] = playerSlot == 0 ? headerText : defaultText;
        playerNames[1] = helpLines[aimActive];

        // shorten long names to 6 chars ending with "..."
        for (int i = 0; i < playerNames.length; i++)
        {
            char[] x = playerNames[i];
            // Names over 6 chars keep their first 3 and end in "...", so "ABCDEFGH" becomes
            // "ABC...". formatEntry uses a different limit.
            if (x.length > 6)
            {
                char[] rtn = new char[6];
                System.arraycopy(x, 0, rtn, 0, 6);
                System.arraycopy("...".toCharArray(), 0, rtn, 3, 3);
                playerNames[i] = rtn;
            }
        }

        // cell width fits two digits
        char[] test = "00".toCharArray();
        cellW = boardFont.stringWidth(test, 0, test.length);

        // ---------------
        // Lets build the grid
        gridLabels = new char[4][10][];
        gridLabels[0][0] = getText(179);
        gridLabels[1][0] = getText(180);
        gridLabels[2][0] = playerNames[0];
        gridLabels[3][0] = playerNames[1];

        for (int i = 0; i < 9; i++)
        {
            // Each score set owns two rows of s. Row 2 * scoreSet feeds grid row 3 and the next
            // row feeds grid row 2. A zero score shows as an empty cell.
            int s1 = s[0 + (2 * scoreSet)][i];
            int s2 = s[1 + (2 * scoreSet)][i];

            gridLabels[3][i + 1] = s1 == 0 ? new char[0] : Integer.toString(s1).toCharArray();
            gridLabels[2][i + 1] = s2 == 0 ? new char[0] : Integer.toString(s2).toCharArray();

            gridLabels[0][i + 1] = Integer.toString(i + 1).toCharArray();
            gridLabels[1][i + 1] = Integer.toString(parFor(i)).toCharArray();
        }

        // Final Scores
        rankLabels = new char[2][3][];
        int finalScores1 = sumRow(points, 0);
        int finalScores2 = sumRow(points, 1);

        // The row index equals rank minus one. When finalScores1 >= finalScores2, including a tie,
        // playerNames[1] takes row 0 with rank 1.
        int first   = (finalScores1 >= finalScores2) ? 1 : 0;
        int second  = (first == 0) ? 1 : 0;

        rankLabels[first][0]  = Integer.toString(first + 1).toCharArray();
        rankLabels[first][1]  = playerNames[0];
        rankLabels[first][2]  = Integer.toString(finalScores2).toCharArray();

        rankLabels[second][0] = Integer.toString(second + 1).toCharArray();
        rankLabels[second][1] = playerNames[1];
        rankLabels[second][2] = Integer.toString(finalScores1).toCharArray();

        totalChars = Integer.toString(pointOffset + finalScores2).toCharArray();

        // Calculate grid widths
        int gridW = 0;
        for (int row = 0; row < s.length / 2; row++)
        {
            int w = 0;
            for (int col = 0; col < s[row].length; col++)
            {
                w += 8 + cellW;
            }
            gridW = Math.max(gridW, w);
        }

        // ---------------
        // Calc hud text widths
        col1W = 0;
        for (int row = 0; row < 4; row++)
        {
            char[] txt = gridLabels[row][0];
            col1W = Math.max(col1W, boardFont.stringWidth(txt, 0, txt.length));
        }

        col2W = 0;
        for (int row = 0; row < 2; row++)
        {
            char[] txt = rankLabels[row][1];
            col2W = Math.max(col2W, boardFont.stringWidth(txt, 0, txt.length));
        }

        col3W = 0;
        for (int row = 0; row < 2; row++)
        {
            char[] txt = rankLabels[row][2];
            col3W = Math.max(col3W, boardFont.stringWidth(txt, 0, txt.length));
        }

        colFW = boardFont.stringWidth(totalChars, 0, totalChars.length);

        // grid area width must be multiple of cell width
        int cellTotalW = cellW + 8;
        // Rounding down to whole columns keeps the scroll window from showing part of a column.
        // With width 176, col1W 40 and cellW 12: (176 - 40 - 8) / 20 = 6 columns, 120 px.
        gridAreaW = ((width - col1W - 8) / cellTotalW) * cellTotalW;

        setupScroll(gridAreaW, 9, cellW + 8, 1, false);

        // currentHole - currentLevelPar() is the 0-based hole column. The same expression indexes
        // points and parFor elsewhere.
        scrollMove(currentHole - currentLevelPar());
    }

    // =========================================
    // Renders the score board
    // =========================================
    private void renderBoard(Graphics g, boolean gameover)
    {
        int cellH     = boardFont.getCellHeight();
        int rowH      = 4 + cellH + 4;
        int cellWidth = 4 + cellW + 4;
        int col2Wi    = 4 + col2W + 4;
        int col3Wi    = 4 + col3W + 4;
        int col4Wi    = 4 + colFW + 4;

        int y = boardTop;

        // ---------------
        // Title
        int labelToCenter = (width + 1) / 2;
        g.setColor(0xFFFFFF);

        char[] txt = getText(181);
        boardFont.drawString(g, txt, 0, txt.length, labelToCenter, y, 273);

        y += cellH + 4;

        // ---------------
        // Final Scores
        for (int row = 0; row < 2; row++)
        {
            // This centres the three rank columns. Column 0 uses cellWidth, since a rank fits in
            // the two-digit cell.
            int x = (width + 1 - cellWidth - col3Wi - col2Wi) / 2;

            for (int col = 0; col < 3; col++)
            {
                int w = 0;
                int backgroundColor = 0;
                int textColor = 0;

                switch (col)
                {
                    case 0:
                    {
                        backgroundColor = 0xA3791F;
                        textColor = 0xFFFFFF;
                        w = cellWidth;
                        break;
                    }

                    case 1:
                    {
                        backgroundColor = 0x7E5D17;
                        textColor = 0xFFFFFF;
                        w = col2Wi;
                        break;
                    }

                    case 2:
                    {
                        backgroundColor = 0xFFFFFF;
                        textColor = 0x000000;
                        w = col3Wi;
                        break;
                    }

                    default:
                        break;
                }

                if (row == 0)
                {
                    // draw single tall background
                    g.setColor(backgroundColor);
                    // Row 0 fills the background for both rows at once, so row 1 draws only
                    // borders and text on top.
                    g.fillRect(x, y, w, rowH * 2);
                }

                drawCell(g, rankLabels[row][col], x, y, 0, textColor, w);
                x += w;
            }

            y += rowH;
        }

        if (gameover)
        {
            int tmp = (width + 1) / 2;
            y += 8;

            g.setColor(0xFFFFFF);
            char[][] strings = wrapText(boardFont, getText(256), width, null);

            for (int i = 0; i < strings.length; i++)
            {
                boardFont.drawString(g, strings[i], 0, strings[i].length, tmp, y, 273);
                y += cellH + 4;
            }

            // ---------------
            // player name and total
            int totalW = (width - col2Wi - col4Wi) / 2;

            g.setColor(0x7E5D17);
            g.fillRect(totalW, y, col2Wi, rowH);
            drawCell(g, playerNames[0], totalW, y, 0, 0xFFFFFF, col2Wi);

            totalW += col2Wi;

            g.setColor(0xFFFFFF);
            g.fillRect(totalW, y, col4Wi, rowH);
            drawCell(g, totalChars, totalW, y, 0, 0, col4Wi);
        }
    }

    // =========================================
    // Renders the main grid
    // =========================================
    private void renderGrid(Graphics g)
    {
        int cellH      = boardFont.getCellHeight();
        int rowH       = 4 + cellH + 4;
        int cellWidth  = 4 + cellW + 4;
        int labelW     = 4 + col1W + 4;
        int labelColW  = 4 + cellW + 4;

        int gridStartX = (width - (col1W + 8 + gridAreaW) + 1) / 2;
        int center     = (width + 1) / 2;

        // main title
        int y = boardTop;

        g.setColor(0xFFFFFF);
        char[] txt = labelFor(aimActive);
        boardFont.drawString(g, txt, 0, txt.length, center, y, 273);

        // draw the left column, fixed position
        int labelX = gridStartX;
        int labelY = boardTop + cellH + 4;

        g.setColor(0x7E5D17);
        g.fillRect(labelX, labelY, labelW, rowH * 4);

        for (int i = 0; i < 4; i++)
        {
            drawCell(g, gridLabels[i][0], labelX, labelY, 0, 0xFFFFFF, labelW);
            labelY += rowH;
        }

        int areaX = gridStartX + col1W + 8;
        int areaY = boardTop + cellH + 4;

        int oldClipX = areaX;
        int oldClipY = areaY;

        // clip the grid area for moving content
        g.setClip(areaX, areaY - 1, gridAreaW, height);

        // draw the scroll edge markers
        g.setColor(0xFFFFFF);

        if (!isAnimAtZero())
        {
            // Three vertical lines growing from 1 to 5 px make a tip pointing left. It shows
            // unless the scroll is at zero.
            int arrowY = areaY + 5 + (4 * rowH);
            int arrowX = width / 2 - 5;

            for (int i = 0; i < 3; i++)
            {
                g.drawLine(arrowX, arrowY - i, arrowX, arrowY + i);
                arrowX += 1;
            }
        }

        if (!isAnimAtStart())
        {
            int arrowY = areaY + 5 + (4 * rowH);
            // Mirror of the left marker, with the tip pointing right.
            int arrowX = width / 2 + 5;

            for (int i = 0; i < 3; i++)
            {
                g.drawLine(arrowX, arrowY - i, arrowX, arrowY + i);
                arrowX -= 1;
            }
        }

        g.setClip(oldClipX, oldClipY - 1, gridAreaW, height);

        // scroll the grid according to the current scroll value
        int mv     = animValue();
        int chsX   = labelColW * 9;
        int chsH   = rowH * 2;

        // The scroll value shifts the whole grid left, and the clip hides what passes under the
        // label column.
        int gridX  = areaX - mv;
        int gridY  = boardTop + cellH + 4;

        // first draw layer's background
        g.setColor(0xA3791F);
        // The top two rows (hole number, par) are brown under white text, and the two score rows
        // are white under black text, matching textColor below.
        g.fillRect(gridX, gridY, chsX, chsH);

        int lowerY = gridY + chsH;
        g.setColor(0xFFFFFF);
        g.fillRect(gridX, lowerY, chsX, chsH);

        // Render grid over the background drawn above
        for (int col = 1; col < 10; col++)
        {
            int y2 = boardTop + cellH + 4;

            // skip columns that are outside the visible area
            if (gridX + cellWidth <= width && gridX >= gridStartX + labelW)
            {
                for (int row = 0; row < 4; row++)
                {
                    int textColor = row < 2 ? 0xFFFFFF : 0x000000;

                    drawCell(g, gridLabels[row][col], gridX, y2, 0, textColor, labelColW);
                    y2 += rowH;
                }
            }

            gridX += cellWidth;
        }
    }

    // draw cell with borders
    private void drawCell(Graphics g, char[] text, int x, int y, int border, int textColor, int w)
    {
        int cellH = boardFont.getCellHeight();

        g.setColor(border);
        // Borders start 1 px left of and above the cell, so a cell placed at x + w shares its left
        // border with the right border of the one before.
        g.drawRect(x - 1, y - 1, w, 4 + cellH + 4);

        if (!text.equals("00"))
        {
            g.setColor(textColor);
            boardFont.drawString(g, text, 0, text.length, x + w / 2 + 0, y + 4 + 0, Graphics.TOP | Graphics.HCENTER);
        }
    }

    // inserts a score into the sorted high score table, returns its place or -1
    private int insertRecentMessage(char[] name, int score)
    {
        int rc = -1;
        int i = 0;
        while (i < leaderScores.length)
        {
            // The table is kept in descending order. A new score must be strictly greater to get
            // ahead of an entry, so ties land below the existing one.
            if (score <= leaderScores[i])
            {
                i++;
                continue;
            }

            // move the rest of the entries down
            System.arraycopy(leaderNames, i, leaderNames, i + 1, leaderNames.length - i - 1);
            System.arraycopy(leaderScores, i, leaderScores, i + 1, leaderScores.length - i - 1);

            // and insert the new one at the position found
            leaderNames[i] = name;
            leaderScores[i] = score;
            rc = i + 1;
            break;
        }

        return rc;
    }

    private static char[] formatEntry(int place, char[] name, int score)
    {
        StringBuffer sb = new StringBuffer();
        sb.append(place);
        sb.append(". ");

        // Names up to 9 chars are kept whole. Longer ones become 6 chars plus "...", so "3.
        // ABCDEFGHIJ - 120" turns into "3. ABCDEF... - 120".
        if (name.length > 9)
        {
            sb.append(name, 0, 6);
            sb.append("...");
        }
        else sb.append(name, 0, name.length);

        sb.append(" - ");
        sb.append(score);
        return sb.toString().toCharArray();
    }

    // index of the first empty high score entry (10 when full)
    private int findFreeMessageSlot()
    {
        int empty = 0;
        // leaderNames needs at least 10 entries, since the scan stops at 10 without checking the
        // array length.
        while (empty < 10 && leaderNames[empty] != null)
        {
            empty++;
        }

        return empty;
    }

    ///////////////////////////////////////////////////////////////////
    // Cards ......
    ///////////////////////////////////////////////////////////////////

    private void loadCardData()
    {
        try
        {
            DataInputStream s = GolfMidlet.openResource("/Cards.ugcd");
            try
            {
                // header
                short il = s.readShort();
                short rl = s.readShort();

                // Arrays are sized from the header before reading, so a short file leaves the rest
                // as zeros. Any error, including a negative count, is swallowed, and the data may
                // stay null or partial.
                cardData    = new short[il * 4];
                triggerData = new short[rl * 4];

                // read cards
                for (int i = 0; i < il; i++)
                {
                    cardData[(i * 4) + 0] = s.readShort();
                    cardData[(i * 4) + 1] = s.readShort();
                    cardData[(i * 4) + 2] = s.readShort();
                    cardData[(i * 4) + 3] = s.readShort();
                }

                // read triggers
                for (int i = 0; i < rl; i++)
                {
                    triggerData[(i * 4) + 0] = s.readShort();
                    triggerData[(i * 4) + 1] = s.readShort();
                    triggerData[(i * 4) + 2] = s.readShort();
                    triggerData[(i * 4) + 3] = s.readShort();
                }
            }
            finally
            {
                s.close();
            }
        }
        catch(Exception e) {}
    }

    private void initPopup()
    {
        // -1 means no card is running. Paint and tick both test for it.
        currentCardIndex = -1;

        loadCardData();

        popupFont = new Sprite(72, null);
    }

    private void paintOverlay(Graphics g)
    {
        if (currentCardIndex != -1)
        {
            short t = cardData[(currentCardIndex * 4) + 0];

            if (t == 4)
            {
                paintPopup(g);
            }
            else if (t == 22 || t == 23 || t == 26 || t == 27)
            {
                paintPopup(g);
            }
            else if (t == 8) {}
            else if (t == 12)
            {
                short camera = cardData[(currentCardIndex * 4) + 2];
                // A type 12 card shows its text only when cardData[2] is not -1, and only during
                // the first 2000 ms of each cycle.
                if (camera != -1 && elapsedTime < 2000) // 2 seconds
                {
                    paintWrappedText(g, viewWidth / 2, 0, Graphics.TOP | Graphics.HCENTER, true);
                }
            }
            else if (t == 10)
            {
                if (elapsedTime < 2000) // 2 seconds
                {
                    paintWrappedText(g, viewWidth / 2, 0, Graphics.TOP | Graphics.HCENTER, true);
                }
            }
        }

        if (flashing)
        {
            // The flash is drawn last so it covers everything, popups included. Type 8 cards set
            // it and trigger type 2 clears it.
            g.setColor(0xFFC030);
            g.fillRect(0, 0, width, height);
        }
    }

    private void paintPopup(Graphics g)
    {
        int  vw     = viewWidth;
        int  vh     = viewHeight;
        int  h      = popupFont.getCellHeight();
        int  th     = 8 + popupHeight;

        if (popupTitle != null)
        {
            th += (h + 1) * popupTitle.length;
        }

        final int y1 = th;
        // The width is the widest line plus 3 px each side. The height adds 8 px of padding and
        // the title lines.
        final int w  = Math.max(popupWidth, 0) + 6;

        final int x0 = (vw - w) / 2;
        final int y2 = (vh - y1) / 2;

        // clip menu area
        g.setClip(x0, y2, w + 1, y1 + 1);

        // draw black background
        g.setColor(0x000000);
        g.fillRect(x0, y2, w, y1);

        g.setColor(0x808080);
        g.drawRect(x0, y2, w, y1);

        int y = y2 + 4;

        if (popupTitle != null)
        {
            int cx = x0 + w / 2;

            // draw title
            g.setColor(0xFFFFFF);
            for (int i = 0; i < popupTitle.length; i++)
            {
                char[] txt = popupTitle[i];
                popupFont.drawString(g, txt, 0, txt.length, cx, y, Graphics.TOP | Graphics.HCENTER);
                y += h + 1;
            }
        }

        // content clip area
        int startY = y;
        g.setClip(x0, y, w, popupHeight);
        y = y - animValue();
        int cx = x0 + w / 2;

        for (int i = 0; i < popupLines.length; i++)
        {
            // draw only rows that are visible in the clip area
            if (y >= startY && y < startY + popupHeight - h)
            {
                g.setColor(0xFFFFFF);
                char[] txt = popupLines[i];
                popupFont.drawString(g, txt, 0, txt.length, cx, y, Graphics.TOP | Graphics.HCENTER);
            }

            y += h + 1;
        }

        if (!isAnimAtZero())
        {
            // draw upper arrow
            int arrowX = x0 + w - 4;
            int arrowY = startY;

            for (int i = 0; i < 3; i++)
            {
                // The lines widen from 1 to 5 px going down, so the tip points up.
                g.drawLine(arrowX - i, arrowY, arrowX + i, arrowY);
                arrowY += 1;
            }
        }

        if (!isAnimAtStart())
        {
            // draw lower arrow
            int arrowX = x0 + w - 4;
            int arrowY = startY + popupHeight - 1 + 2;

            for (int i = 0; i < 3; i++)
            {
                g.drawLine(arrowX - i, arrowY, arrowX + i, arrowY);
                arrowY -= 1;
            }
        }
    }

    // advances the current card, returns true when no card is running
    private boolean tick(int delta)
    {
        boolean done = false;
        if (currentCardIndex != -1)
        {
            short currentCardType = cardData[(currentCardIndex * 4) + 0];
            // Two shorts are joined into one int. The mask keeps a negative low half from
            // sign-extending over the high half: [1] = 1 and [2] = -1 give 0x0001FFFF.
            int data = (cardData[(currentCardIndex * 4) + 1] << 16)
                     | (cardData[(currentCardIndex * 4) + 2] & 0xFFFF);

            // elapsedTime restarts once it passes 4000 ms. The 2000 ms text in paintOverlay
            // therefore shows for about two seconds, hides for two, and repeats while the card
            // stays current.
            if (elapsedTime > 4000)
            {
                elapsedTime = 0;
            }
            else elapsedTime += delta;

            if (currentCardType == 11)
            {
                if (peekValue() == data)
                {
                    advanceCard();
                }
            }
            else if ((currentCardType == 1 || currentCardType == 0 || currentCardType == 7) && !holdCameraCards)
            {
                advanceCard();
            }
            else if (currentCardType == 10)
            {
                if (isKeyActive(14))
                {
                    setWrappedText(null, null);
                    advanceCard();
                }
            }
            else if (currentCardType == 4 ||
                currentCardType == 9 || currentCardType == 22 ||
                currentCardType == 23 || currentCardType == 26 ||
                currentCardType == 27)
            {
                if (isKeyActive(14) && isAnimDone())
                {
                    advanceCard();
                }
            }
            else if (currentCardType == 5)
            {
                // wait the given time before the next card
                animationCounter += delta;
                // The wait time in ms comes from cardData[2].
                if (animationCounter >= cardData[(currentCardIndex * 4) + 2])
                {
                    advanceCard();
                    animationCounter = 0;
                }
            }
            else if (currentCardType == 8)
            {
                advanceCard();
                // done is true only if the flash card ended the chain.
                if (currentCardIndex == -1)
                    done = true;

                flashing = true;
            }
            else if ((currentCardType == 1 || currentCardType == 0 || currentCardType == 3) && isKeyActive(14))
            {
                updateObject(bestHoles, false, false);
                advanceCard();
            }
        } else
        {
            done = true;
        }

        return done;
    }

    private void openPair(int n, int level, int layer, boolean arrival)
    {
        int cardIndex = findPair(n, levelIds[level], layer);
        // Trigger type 2 ends any flash before its card is shown.
        if (triggerData[cardIndex * 4 + 0] == 2)
        {
            flashing = false;
        }

        if (cardIndex != -1)
            showCard(triggerData[(cardIndex * 4) + 3]);

        // This is assigned after showCard, so a type 4 card shown by this call still sees the
        // value left by the previous call.
        speechEnabled = arrival;
    }

    // shows the given card or attached sequence
    private void showCard(int cardIndex)
    {
        popAnimState();

        currentCardIndex = cardIndex;
        if (cardIndex != -1)
        {
            short type = cardData[(cardIndex * 4) + 0];
            int data   = (cardData[(cardIndex * 4) + 1] << 16)
                       | (cardData[(cardIndex * 4) + 2] & 0xFFFF);

            switch (type)
            {
                case 0:
                {
                    updateObject(ballA.position, true, true);
                    return;
                }
                case 1:
                {
                    int[] r = new int[3];
                    findRow(4, data, r);
                    updateObject(r, true, true);
                    return;
                }
                case 3:
                {
                    int[] r = new int[3];
                    findRow(3, data, r);
                    updateObject(r, true, true);
                    return;
                }
                case 4:
                {
                    int p = data >> 16;
                    if (speechEnabled && p != -1)
                    {
                        // The speaker is the high byte of cardData[2]. 0 names the current player,
                        // -1 shows no title, and any other value takes text 149 + speaker.
                        byte speaker = (byte) (data >> 8);
                        char[] msg = p != -1 ? getText(p) : new char[0];
                        char[] qdx = null;
                        if (speaker != -1)
                        {
                            char[] name = playerSlot == 0 ? headerText : defaultText;
                            qdx = speaker == 0 ? name : getText(149 + speaker);
                        }

                        showMessage(qdx, msg, null);
                        break;
                    }
                    // With speech off or no text id, the card is passed over straight to the next
                    // one.
                    advanceCard();
                    return;
                }
                case 7:
                {
                    int[] r = new int[3];
                    findRow(3, data, r);
                    updateObject(r, true, false);
                    updateCamera();
                    advanceCard();
                    return;
                }
                case 8:
                {
                    advanceCard();
                    return;
                }
                case 10:
                {
                    setWrappedText(getText(177), null);
                    elapsedTime = 0;
                    return;
                }
                case 11:
                {
                    pushValue(data);
                    break;
                }
                case 22:
                {
                    showHelpMessage();
                    return;
                }
                case 23:
                {
                    showResultMessage();
                    return;
                }
                case 26:
                {
                    showStatsMessage();
                    return;
                }
                case 27:
                {
                    showHintMessage();
                    return;
                }
                // Types without a case here, such as 12, become current with no setup. Only the
                // branches in tick move them on.
                default:
                    break;
            }
        }
    }

    // ## ===========================
    // ## Shows formatted popup window
    // ## ===========================
    //
    // header - optional title
    // text   - body text, wrapped and scrolled if needed
    // args   - values inserted into the body text

    private void showMessage(char[] header, char[] text, char[][] args)
    {
        int h  = popupFont.getCellHeight();
        int h1 = viewWidth - 10;
        int h3 = 0;

        if (header != null)
        {
            popupTitle = wrapText(popupFont, header, h1, null);
            h3 = popupTitle.length * (h + 1);
        } else popupTitle = null;

        popupLines = wrapText(popupFont, text, h1, args);

        int lineH = h + 1;
        // This is the room for the body: view height less a 10 px margin, 8 px of padding, the
        // title and one more line. With viewHeight 208, h 10 and no title it gives 180, cut to 16
        // whole lines of 11 px = 176.
        int h4 = viewHeight - 10 - 8 - 0 - h3 - h;

        popupHeight = (h + 1) * popupLines.length;
        if (popupHeight > h4)
        {
            // show only whole lines that fit
            popupHeight = h4 / lineH * lineH;
        }

        setupScroll(popupHeight, popupLines.length, popupFont.getCellHeight() + 1, 0, true);

        popupWidth = 0;
        for (int i = 0; i < popupLines.length; i++)
        {
            char[] txt = popupLines[i];
            popupWidth = Math.max(popupWidth, popupFont.stringWidth(txt, 0, txt.length));
        }

        if (popupTitle != null)
        {
            for (int i = 0; i < popupTitle.length; i++)
            {
                char[] txt = popupTitle[i];
                popupWidth = Math.max(popupWidth, popupFont.stringWidth(txt, 0, txt.length));
            }
        }
    }

    private void showHelpMessage()
    {
        char[] body;
        char[] header;

        if (playerSlot == 0)
        {
            int next = aimActive + 1;

            char[] t1 = labelFor(next);
            char[] t2 = helpLines[next];

            // The body is the next label, a newline, then helpLines[next], so aimActive + 1 must
            // be a valid index. Lengths 3 and 4 give 8 chars with the newline at index 3.
            body = new char[t1.length + t2.length + 1];
            System.arraycopy(t1, 0, body, 0, t1.length);
            System.arraycopy(t2, 0, body, t1.length + 1, t2.length);
            body[t1.length] = '\n';
            header = getText(185);
        } else
        {
            body = getText(257);
            header = null;
        }

        showMessage(header, body, null);
    }

    private void showResultMessage()
    {
        char[][] table = new char[4][];
        table[0] = labelFor(aimActive);
        table[1] = helpLines[aimActive];
        // The hole number is shown 1-based, with its par taken from the same 0-based column.
        table[2] = Integer.toString(currentHole - currentLevelPar() + 1).toCharArray();
        table[3] = Integer.toString(parFor(currentHole - currentLevelPar())).toCharArray();

        showMessage(null, getText(226), table);
    }

    private void showHintMessage()
    {
        char[][] table = new char[2][];
        char[] s0 = playerSlot == 0 ? headerText : defaultText;

        table[0] = helpLines[aimActive];
        table[1] = s0;

        showMessage(null, getText(227), table);
    }

    private void showStatsMessage()
    {
        int[] frac = holeResult(1);
        // The result is stored in the points row before the popup opens. sumRow in setLayout reads
        // these rows for the totals.
        points[1 + (2 * scoreSet)][currentHole - currentLevelPar()] = frac[2];

        char[][] table = new char[3][];
        for (int i = 0; i < 3; i++)
        {
            table[i] = Integer.toString(frac[i]).toCharArray();
        }
        showMessage(null, getText(225), table);
    }

    // searches the trigger table for a matching entry
    private int findPair(int n, int h, int r)
    {
        int found = 0;

        while (true)
        {
            // Callers need a matching trigger to exist, as the loop stops only on a match and has
            // no bound of its own. Types 0 and 1 must also match r against the parameter, and
            // every other type matches on type and key alone.
            int p     = triggerData[(found * 4) + 1];
            int type  = triggerData[(found * 4) + 0];
            int param = triggerData[(found * 4) + 2];

            if (n == type && h == p)
            {
                // types 0 and 1 must also match the parameter
                if (type != 0 && type != 1)
                {
                    return found;
                }
                if (r == param)
                {
                    return found;
                }
            }
            found += 1;
        }
    }

    private boolean isPlayableCard()
    {
        if (currentCardIndex != -1 && cardData[(currentCardIndex * 4) + 0] != 12)
        {
            return true;
        }
        return false;
    }

    private boolean isAnimatedCard()
    {
        // i is -4 when no card runs, but the && stops before any array is read.
        int i = currentCardIndex * 4;
        short[] arrCardData = cardData;

        if (currentCardIndex != -1 &&
            (arrCardData[i + 0] == 4 || arrCardData[i + 0] == 23 || arrCardData[i + 0] == 26 ||
             arrCardData[i + 0] == 5 || arrCardData[i + 0] == 10))
        {
            return true;
        }
        return false;
    }

    // moves on to the card that follows the current one
    private void advanceCard()
    {
        // advanceCard and showCard call each other for cards that finish at once (7, 8 and skipped
        // 4), so a run of them recurses once per card. Every chain must end in -1 or in a card
        // that waits in tick.
        showCard(currentCardIndex == -1 ? -1 : (int) cardData[(currentCardIndex * 4) + 3]);
    }

    // Removes current card data
    private void clearCardData()
    {
        // Afterwards currentCardIndex must be -1 before the next paint or tick, as both read
        // cardData whenever it is not.
        triggerData = null;
        cardData = null;
        popupFont = null;
        popupTitle = null;
        popupLines = null;
    }

    private void initCardFonts()
    {
        smallFont      = new Sprite(64, null);
        bodyFont       = new Sprite(72, null);
        fontLineHeight = smallFont.getCellHeight();
    }

    private void releaseFonts()
    {
        smallFont  = null;
        bodyFont   = null;
        activeFont = null;
    }
}
