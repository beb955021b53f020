package unnamed;

import com.ixtatec.streetgolf.GolfMidlet;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameView extends FullCanvas implements Runnable {
    public int screenWidth;
    public int screenHeight;
    public char[][] textTable;
    public char[] textChars;
    private char[] enteredName;
    private char[] nameBuffer;
    private boolean scrollActive;
    private Object leftSoftLabel;
    private Object rightSoftLabel;
    private boolean soundEnabled;
    public Thread thread;
    public boolean active;
    private int stateValue;
    private String aboutSecondLine;
    private String aboutFirstLine;
    private StringBuffer textBuffer;
    private int[] intBuffer;
    private int[] indexBuffer;
    private int bufferLength;
    private boolean bufferDirty;
    private int[] savedData;
    private int savedIndex;
    private int tickCount;
    private int delayTicks;
    private int waitTicks;
    private boolean waiting;
    private long lastTick;
    private String statusMessage;
    private int statusCode;
    private int difficulty;
    public static int[] lookupValues;
    public static int[] offsetValues;
    public static int[] stepValues;
    private boolean initialized;
    private int holeIndex;
    private int courseIndex;
    private int strokeCount;
    private int playMode;
    public boolean[] courseLocked;
    private char[] playerName;
    private char[] opponentName;
    private char[][] courseNames;
    private int lastCourse;
    private int lastCourseAlt;
    public byte[] mapBytes;
    public byte[] layerBytes;
    public byte[] shapeBytes;
    public byte[] colorBytes;
    public short[] coordinates;
    public byte[] flagBytes;
    public byte[] typeBytes;
    public int[] values;
    public TextPanel mainPanel;
    public int[] scoreTable;
    public int scoreCount;
    private Record[] records;
    public boolean paused;
    public int frameCount;
    public TextPanel overlayPanel;
    public TextPanel popupPanel;
    public int holeOffset;
    public int roundCount;
    private boolean newGameStarted;
    private char[][] highScoreNames;
    private int[] highScoreValues;
    private TextPanel menuFont;
    private TextPanel textFont;
    private Image pictureImage;
    private Image titleImage;
    public Image iconImage;
    private int itemLineCount;
    private int itemsHeight;
    private int titleHeight;
    private int viewportHeight;
    private TextPanel currentFont;
    private int topMargin;
    private char[][] hintLines;
    private boolean hintVisible;
    public Object selectKeyLabel;
    public Object backKeyLabel;
    public Object okKeyLabel;
    public Object yesKeyLabel;
    public Object noKeyLabel;
    public Object exitKeyLabel;
    private boolean openedFromSettings;
    public boolean keypadNavigation;
    private int gameState;
    private boolean communityMode;
    private CommunityClient communityClient;
    private String communityUrl;
    private boolean resumeRequested;

    /**
     * The font choice must stay in step with setupMenu: types -2, -3 and -4 use textFont, all
     * others menuFont. Otherwise the wrapped widths won't match the drawn text. The width leaves
     * 10 pixels on each side.
     */
    private char[][] wrapMenuText(char[] text, char[][] lines, int type) {
        int maxWidth = screenWidth - 20;
        return wrapText(type != -2 && type != -3 && type != -4 ? menuFont : textFont, text, maxWidth, lines);
    }

    /**
     * The full clip is reset first, because an earlier draw may have left a narrower clip. The
     * background depends on the panel type: title image, picture on white, or plain fill. Soft
     * keys and hints are drawn before the title and items.
     */
    private void drawMenu(Graphics graphics, TextPanel panel) {
        int type = panel.getType();
        int lineHeight = currentFont.getLineHeight();
        char[][][] items = panel.getItemLines();
        char[][] title = panel.getTitleLines();
        Object left = this.leftSoftLabel;
        Object right = this.rightSoftLabel;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        switch (type) {
            case 1:
                graphics.setColor(16760880);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(titleImage, screenWidth / 2, screenHeight / 2, 3);
                break;
            case 2:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(pictureImage, screenWidth / 2, screenHeight / 2, 3);
                break;
            default:
                clearBackground(graphics);
                break;
        }
        drawSoftKeys(graphics, (char[]) left, (char[]) right);
        if (hintLines != null && hintVisible) {
            graphics.setColor(16777215);
            int count = hintLines.length;
            int hintHeight = textFont.getLineHeight();
            // The hint block ends one text line above the bottom edge, leaving that row for the
            // soft key labels. For example, 2 lines of height 12 start at screenHeight - 36.
            int y = screenHeight - hintHeight * (count + 1) - 0;
            for (int line = 0; line < count; line++) {
                textFont.drawChars(graphics, hintLines[line], 0, hintLines[line].length, screenWidth / 2, y, 273);
                y += hintHeight;
            }
        }
        int titleBottom = 0;
        if (title != null) {
            int centerX = screenWidth / 2;
            int y = this.topMargin;
            graphics.setColor(16777215);
            for (int line = 0; line < title.length; line++) {
                char[] chars = title[line];
                currentFont.drawChars(graphics, chars, 0, chars.length, centerX, y, 401);
                y += lineHeight + 3;
            }
            titleBottom = y;
        }
        if (items != null) {
            // Items sit at least 2 pixels below the title, otherwise centred vertically. For
            // example, screenHeight 208 and 60 pixels of items give (208 - 60) / 2 = 74, which is
            // used unless the title ends lower.
            int top = Math.max(titleBottom + 1 + 1, (screenHeight - Math.min(itemsHeight, viewportHeight)) / 2);
            int bottom = top + viewportHeight;
            int centerX = screenWidth / 2;
            int y = top;
            // Only the list type (-1) scrolls by selection. Every other type uses the offset from
            // the scroller set up in setupMenu.
            if (type != -1) {
                y = y - getScrollOffset();
            } else {
                // keep the selected entry inside the visible area
                int selectedBottom = (lineHeight + 3) * panel.getSelectedLineEnd();
                // With rowHeight 15 and a selected line end of 12, selectedBottom is 180. A
                // 150-pixel viewport then shifts the list up by 30.
                if (selectedBottom > viewportHeight) {
                    y = y - (selectedBottom - viewportHeight);
                }
            }
            // Clips to the item band with 1 pixel of slack on each side, so the highlight bar (y -
            // 1 to y + lineHeight + 1) is not cut at the edges.
            graphics.setClip(0, top - 1, screenWidth, bottom - top + 2);
            // firstVisible starts at 1 rather than a large value because only "is it 0" is tested
            // later. It drops to 0 only when the first line is drawn, so any other first line
            // leaves it non-zero and shows the up arrow.
            int firstVisible = 1;
            int lastVisible = -1;
            int lineIndex = 0;
            for (int item = 0; item < items.length; item++) {
                boolean selected = panel.getSelectedIndex() == item;
                int line = 0;
                while (line < items[item].length) {
                    // Hidden lines are skipped, but y and lineIndex still advance for them, so
                    // lineIndex stays aligned with the panel's global line numbering and with
                    // itemLineCount.
                    if (y >= top && y < bottom) {
                        if (selected && type == -1) {
                            graphics.setColor(16764482);
                            graphics.fillRect(0, y - 1, screenWidth, lineHeight + 2);
                        }
                        int color;
                        if (type == -1) {
                            color = selected ? 0 : 16777215;
                        } else {
                            color = 16777215;
                        }
                        graphics.setColor(color);
                        char[] chars = items[item][line];
                        currentFont.drawChars(graphics, chars, 0, chars.length, centerX, y + 0, 273);
                        firstVisible = Math.min(firstVisible, lineIndex);
                        lastVisible = Math.max(lastVisible, lineIndex);
                    }
                    y += lineHeight + 3;
                    line++;
                    lineIndex++;
                }
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(16777215);
            boolean arrowUp = false;
            boolean arrowDown = false;
            // The list type shows the up arrow when line 0 is off screen. Other types use the
            // scroller state. Type 1 never gets arrows.
            if (type == -1 && firstVisible != 0 || type != 1 && type != -1 && !isScrolledToTop()) {
                arrowUp = true;
            }
            // This compares against itemLineCount from setupMenu, so setupMenu must have run for
            // this same panel before it is drawn. Otherwise the down arrow uses another menu's
            // line count.
            if (type == -1 && lastVisible != itemLineCount - 1 || type != 1 && type != -1 && !isScrolledToBottom()) {
                arrowDown = true;
            }
            if (arrowUp) {
                int arrowX = screenWidth - 6;
                int arrowY = top + 3 + 0;
                // Draws a 3-row triangle 1, 3 and 5 pixels wide, pointing up at top + 3. The down
                // arrow below mirrors it from bottom - 3.
                for (int row = 0; row < 3; row++) {
                    graphics.drawLine(arrowX - row, arrowY, arrowX + row, arrowY);
                    arrowY++;
                }
            }
            if (arrowDown) {
                int arrowX = screenWidth - 6;
                int arrowY = bottom - 3 + 0;
                for (int row = 0; row < 3; row++) {
                    graphics.drawLine(arrowX - row, arrowY, arrowX + row, arrowY);
                    arrowY--;
                }
            }
        }
    }

    private void drawSoftKeys(Graphics graphics, char[] left, char[] right) {
        int lineHeight = menuFont.getLineHeight();
        int y = screenHeight - 2 - lineHeight;
        if (left != null) {
            menuFont.drawChars(graphics, left, 0, left.length, 2, y, 20);
        }
        if (right != null) {
            menuFont.drawChars(graphics, right, 0, right.length, screenWidth - 2, y, 24);
        }
    }

    public static int invalidIndex() {
        return -1;
    }

    /**
     * The symbol characters U+2561 to U+2566 serve as soft key labels. index is the offset from
     * U+2560. The clip is restored to the full screen afterwards so later drawing is not cut off.
     */
    public final void drawSymbol(Graphics graphics, TextPanel font, char symbol, int x, int y) {
        int top = y + (font.getLineHeight() - -1 + 1) / 2;
        int index = (symbol - 9568) / 1;
        graphics.setClip(x, top, -1, -1);
        graphics.drawImage(iconImage, x - index * -1, top, 20);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private void clearBackground(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(16760880);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Computes the layout fields that drawMenu reads (font, line count, heights, viewport), so it
     * must be called whenever the shown panel changes.
     */
    private void setupMenu(TextPanel panel, int menuId, TextPanel previous) {
        int type = panel.getType();
        char[][] title = panel.getTitleLines();
        // This is the same font rule as wrapMenuText.
        currentFont = type != -2 && type != -3 && type != -4 ? menuFont : textFont;
        int rowHeight = currentFont.getLineHeight() + 3;
        itemLineCount = panel.getLineCount();
        // This is the line heights plus a 3-pixel gap between lines. For example, 5 lines of
        // height 12 give 60 + 12 = 72. With zero lines it comes out as -3.
        itemsHeight = currentFont.getLineHeight() * itemLineCount + 3 * (itemLineCount - 1);
        // This counts a 3-pixel gap after every title line, matching the lineHeight + 3 step
        // drawMenu uses when drawing titles.
        titleHeight = title == null ? 0 : currentFont.getLineHeight() * title.length + 3 * title.length;
        // The viewport is rounded down to whole rows. For example, screenHeight 208, topMargin 10,
        // titleHeight 15 and rowHeight 15 give 173 / 15 = 11 rows, or 165 pixels.
        viewportHeight = (screenHeight - topMargin * 2 - titleHeight) / rowHeight * rowHeight;
        int visibleRows = viewportHeight / rowHeight;
        // For menus 19 and 20, a viewport of 5 to 9 rows is cut to exactly 5 rows. For example, a
        // rowHeight of 15 gives 75 pixels.
        if ((menuId == 19 || menuId == 20) && visibleRows < 10) {
            if (visibleRows < 5) {
                for (int rows = visibleRows; rows > 0; rows--) {
                    int rest;
                    if ((rest = rows % 10) == 0 || rest >= visibleRows / 2) {
                        viewportHeight = rowHeight * rows;
                        break;
                    }
                }
            } else {
                viewportHeight = rowHeight * 10 / 2;
            }
        }
        // Each image is loaded only for the panel type that shows it and dropped otherwise, so at
        // most the current one is held.
        if (type == 2) {
            pictureImage = GolfMidlet.loadImage("/p.png");
        } else {
            // Type 2 leaves keypadNavigation as it was. Types -3 and -4 switch it off.
            keypadNavigation = type != -3 && type != -4;
            pictureImage = null;
        }
        if (type == 1) {
            titleImage = GolfMidlet.loadImage("/t.png");
        } else {
            titleImage = null;
        }
        int previousType;
        // leaveGame runs whenever there was a previous panel that was not a list.
        if (previous != null && (previousType = previous.getType()) != -1) {
            leaveGame();
        }
        // List panels (-1) skip the scroller because drawMenu scrolls them to the selection
        // instead.
        if (type != -1) {
            initScroll(viewportHeight, itemLineCount, currentFont.getLineHeight() + 3, 0, true);
            scrollActive = true;
        } else {
            scrollActive = false;
        }
        // Only menu 5 carries a hint, and it is wrapped to screenWidth - 10. Every other menu
        // clears it, so a stale hint is never drawn.
        if (menuId == 5) {
            hintLines = wrapText(textFont, getText(42), screenWidth - 10, (char[][]) null);
            return;
        }
        hintLines = (char[][]) null;
    }

    // maps the navigation key codes to the matching number keys
    private int mapDirectionKey(int keyCode) {
        // Returns -1 when keypadNavigation is off or the code is not 14 to 18. The results 5, 2,
        // 8, 4 and 6 are the centre, top, bottom, left and right keys of a phone keypad.
        int digit = -1;
        if (keypadNavigation) {
            int mapped;
            switch (keyCode) {
                case 14:
                    mapped = 5;
                    break;
                case 15:
                    mapped = 2;
                    break;
                case 16:
                    mapped = 8;
                    break;
                case 17:
                    mapped = 4;
                    break;
                case 18:
                    mapped = 6;
                    break;
                default:
                    return digit;
            }
            digit = mapped;
        }
        return digit;
    }

    /**
     * Each label is its own array even where the characters match (select, ok and yes; no and
     * exit), because onSoftKey tells keys apart with ==, not by content. Sharing one array would
     * make a yes indistinguishable from a select.
     */
    private void initSoftKeyLabels() {
        if (selectKeyLabel == null) {
            selectKeyLabel = new char[]{'\u2564'};
            backKeyLabel = new char[]{'\u2563'};
            okKeyLabel = new char[]{'\u2564'};
            yesKeyLabel = new char[]{'\u2564'};
            noKeyLabel = new char[]{'\u2565'};
            exitKeyLabel = new char[]{'\u2565'};
        }
    }

    private void buildMainMenus() {
        resetMenus();
        if (communityMode) {
            initCommunity();
        } else {
            loadStrings(36);
        }
        // The name buffers are created once and kept across rebuilds. Menu 18 below reads
        // enteredName.length, so it must not be null here.
        if (enteredName == null) {
            enteredName = new char[0];
            nameBuffer = new char[0];
        }
        defineMenu(0, -1, getText(98), -2, 13, okKeyLabel, exitKeyLabel);
        defineMenu(2, -1, getText(9), -2, 0, okKeyLabel, backKeyLabel);
        defineMenu(1, -1, getText(6), -2, 0, okKeyLabel, backKeyLabel);
        defineMenu(4, -2, null, -1, -1, yesKeyLabel, noKeyLabel);
        defineMenu(5, 1, null, -3, -3, selectKeyLabel, backKeyLabel);
        defineMenu(8, 2, null, -3, -3, selectKeyLabel, backKeyLabel);
        defineMenu(9, -1, getText(7), -2, 1, okKeyLabel, backKeyLabel);
        defineMenu(7, -1, getText(8), -2, 0, okKeyLabel, backKeyLabel);
        defineMenu(11, -2, null, -1, 0, yesKeyLabel, noKeyLabel);
        defineMenu(12, -2, null, -3, 0, selectKeyLabel, backKeyLabel);
        defineMenu(13, -2, null, -1, 0, yesKeyLabel, noKeyLabel);
        defineMenu(14, -1, getText(10), -2, 1, okKeyLabel, backKeyLabel);
        if (communityMode) {
            defineMenu(15, -2, null, -1, 14, yesKeyLabel, noKeyLabel);
        } else {
            defineMenu(15, -2, null, 18, 14, yesKeyLabel, noKeyLabel);
        }
        defineMenu(16, -2, null, -3, 2, selectKeyLabel, backKeyLabel);
        defineMenu(17, -2, null, -3, 2, selectKeyLabel, backKeyLabel);
        defineMenu(30, -2, null, -3, 2, selectKeyLabel, backKeyLabel);
        defineMenu(24, -2, null, -3, 2, selectKeyLabel, backKeyLabel);
        defineMenu(25, -2, null, -3, 2, selectKeyLabel, backKeyLabel);
        defineMenu(26, -2, null, -3, 2, selectKeyLabel, backKeyLabel);
        defineMenu(27, -2, null, -3, 2, selectKeyLabel, backKeyLabel);
        defineMenu(28, -2, null, -3, 2, selectKeyLabel, backKeyLabel);
        defineMenu(31, -2, null, -3, 2, selectKeyLabel, backKeyLabel);
        defineMenu(32, -2, null, -3, 2, selectKeyLabel, backKeyLabel);
        // While no name has been typed, the name menu shows no select label.
        defineMenu(18, -3, null, enteredName.length != 0 ? -2 : -3, -1, enteredName.length != 0 ? selectKeyLabel : null, backKeyLabel);
        defineMenu(19, -2, getText(25), -3, 0, selectKeyLabel, backKeyLabel);
        defineMenu(20, -2, getText(25), -1, -3, selectKeyLabel, backKeyLabel);
        defineMenu(22, -2, null, -2, -3, selectKeyLabel, backKeyLabel);
        addMenuItem(4, 0, getText(18), (char[][]) null, -1);
        finishMenu(4);
        addMenuItem(5, 0, new char[0], (char[][]) null, -1);
        finishMenu(5);
        addMenuItem(8, 0, new char[0], (char[][]) null, -1);
        finishMenu(8);
        addMenuItem(11, 0, getText(16), (char[][]) null, -1);
        finishMenu(11);
        addMenuItem(13, 0, getText(28), (char[][]) null, -1);
        finishMenu(13);
        addMenuItem(15, 0, getText(20), (char[][]) null, -1);
        finishMenu(15);
        addMenuItem(2, 0, getText(123), (char[][]) null, 17);
        addMenuItem(2, 1, getText(124), (char[][]) null, 16);
        addMenuItem(2, 8, getText(131), (char[][]) null, 30);
        addMenuItem(2, 2, getText(126), (char[][]) null, 24);
        addMenuItem(2, 10, getText(125), (char[][]) null, 32);
        addMenuItem(2, 3, getText(127), (char[][]) null, 25);
        addMenuItem(2, 4, getText(128), (char[][]) null, 26);
        addMenuItem(2, 5, getText(129), (char[][]) null, 27);
        addMenuItem(2, 9, getText(132), (char[][]) null, 31);
        addMenuItem(2, 6, getText(130), (char[][]) null, 28);
        addMenuItem(2, 11, getText(4), (char[][]) null, 0);
        finishMenu(2);
        char[][] aboutLines = new char[3][];
        aboutLines[0] = aboutFirstLine.toCharArray();
        aboutLines[1] = aboutSecondLine.toCharArray();
        aboutLines[2] = new char[0];
        addMenuItem(12, 0, getText(0), aboutLines, -1);
        finishMenu(12);
        addMenuItem(22, 0, getText(99), (char[][]) null, -1);
        finishMenu(22);
        char[][] symbolLines = new char[3][];
        symbolLines[0] = new char[]{'\u2562'};
        symbolLines[1] = new char[]{'\u2566'};
        symbolLines[2] = new char[]{'\u2561'};
        char[][] numberLines = new char[1][];
        numberLines[0] = Integer.toString(4).toCharArray();
        addMenuItem(16, 0, getText(114), symbolLines, -1);
        finishMenu(16);
        addMenuItem(17, 0, getText(113), numberLines, -1);
        finishMenu(17);
        addMenuItem(30, 0, getText(121), (char[][]) null, -1);
        finishMenu(30);
        addMenuItem(24, 0, getText(116), (char[][]) null, -1);
        finishMenu(24);
        addMenuItem(25, 0, getText(117), (char[][]) null, -1);
        finishMenu(25);
        addMenuItem(26, 0, getText(118), (char[][]) null, -1);
        finishMenu(26);
        addMenuItem(27, 0, getText(119), (char[][]) null, -1);
        finishMenu(27);
        addMenuItem(28, 0, getText(120), (char[][]) null, -1);
        finishMenu(28);
        addMenuItem(31, 0, getText(122), (char[][]) null, -1);
        finishMenu(31);
        addMenuItem(32, 0, getText(115), (char[][]) null, -1);
        finishMenu(32);
        if (communityMode) {
            buildCommunityMainMenus();
        }
        // This relies on onMenuFinished: finishing 8 leads to 5, and finishing 5 leads to 0.
        getMenu(5).setMinTime(600);
        getMenu(5).setTimeout(10000);
        getMenu(8).setTimeout(3000);
    }

    private void buildPauseMenus() {
        resetMenus();
        if (communityMode) {
            initCommunity();
        } else {
            loadStrings(36);
        }
        defineMenu(3, -1, getText(228), -2, -3, okKeyLabel, backKeyLabel);
        defineMenu(21, -2, null, -3, 3, selectKeyLabel, backKeyLabel);
        defineMenu(23, -2, null, -1, 3, yesKeyLabel, noKeyLabel);
        defineMenu(16, -2, null, -3, 3, selectKeyLabel, backKeyLabel);
        addMenuItem(23, 0, getText(137), (char[][]) null, -1);
        finishMenu(23);
        char[][] symbolLines = new char[3][];
        symbolLines[0] = new char[]{'\u2562'};
        symbolLines[1] = new char[]{'\u2566'};
        symbolLines[2] = new char[]{'\u2561'};
        addMenuItem(16, 0, getText(258), symbolLines, -1);
        finishMenu(16);
        if (communityMode) {
            buildCommunityPauseMenus();
        }
        // This comes last so the in-game menu reads a fresh game state.
        buildInGameMenu(true);
    }

    private void buildInGameMenu(boolean refreshState) {
        if (refreshState) {
            gameState = getGameState();
        }
        // Game states 6 to 18 inclusive count as playing. Only then is the status menu 21 built.
        boolean playing = gameState >= 6 && gameState <= 18;
        boolean versus = playMode == 2;
        if (playing) {
            char[][] status = new char[5][];
            status[0] = playMode == 0 ? playerName : opponentName;
            status[1] = courseNames[courseIndex];
            // The hole number is 1-based relative to the course's first hole. For example,
            // holeIndex 7 with first hole 5 shows 3.
            status[2] = Integer.toString(holeIndex - getFirstHole() + 1).toCharArray();
            status[3] = Integer.toString(getPar(holeIndex - getFirstHole())).toCharArray();
            // The stroke count is shown minus one except in state 18. For example, strokeCount 4
            // shows 3.
            status[4] = Integer.toString(strokeCount - (gameState == 18 ? 0 : 1)).toCharArray();
            addMenuItem(21, 0, getText(224), status, -1);
            finishMenu(21);
        }
        addMenuItem(3, 0, getText(140), (char[][]) null, -1);
        if (playing && !versus) {
            addMenuItem(3, 1, getText(147), (char[][]) null, 21);
            addMenuItem(3, 2, getText(255), (char[][]) null, -1);
        }
        addMenuItem(3, 1, getText(259), (char[][]) null, 16);
        addMenuItem(3, 4, getText(141), (char[][]) null, 23);
        finishMenu(3);
    }

    private void onMenuItemSelected(TextPanel panel, int menuId) {
        int selected = panel.getSelectedId();
        switch (menuId) {
            case 1:
                if (selected == 0) {
                    startGame(2, 0);
                    return;
                }
                break;
            case 3:
                if (selected == 0) {
                    prepareResume();
                    scrollActive = true;
                    newGameStarted = true;
                    loadStep(true);
                    return;
                }
                if (selected == 2) {
                    scrollActive = true;
                    prepareRestart();
                    changeState(31);
                    return;
                }
                if (selected == 3) {
                    setSoundEnabled(!soundEnabled);
                    playEffect(4);
                    // false keeps the cached gameState instead of querying it again.
                    buildInGameMenu(false);
                    if (soundEnabled) {
                        startMusic(0);
                        return;
                    }
                    stopMusic(0);
                    return;
                }
                break;
            case 5:
                showMenu(0);
                return;
            case 7:
                if (selected == 0) {
                    openedFromSettings = true;
                    buildDifficultyMenu();
                    showMenu(10);
                    return;
                }
                if (selected == 1) {
                    setSoundEnabled(!soundEnabled);
                    buildSettingsMenu();
                    if (soundEnabled) {
                        startMusic(0);
                    } else {
                        stopMusic(0);
                    }
                    playEffect(4);
                    return;
                }
                break;
            case 9:
                // Course item ids are 0-based, while startGame takes the 1-based course. For
                // example, id 2 starts course 3.
                startGame(1, selected + 1);
                return;
            case 10:
                difficulty = selected;
                saveRecord(36);
                return;
            case 14:
                if (communityMode) {
                    onCommunityItemSelected(panel, menuId);
                    return;
                }
                if (selected == 1) {
                    // With a saved game, the confirmation menu 15 comes before name entry (18).
                    if (hasSavedGame()) {
                        showMenu(15);
                        return;
                    }
                    showMenu(18);
                    return;
                }
                if (selected == 0) {
                    startGame(0, lastCourse);
                    return;
                }
                break;
            case 18:
                if (enteredName.length > 0) {
                    keypadNavigation = true;
                    playerName = enteredName;
                    // A new player clears both remembered courses to -1.
                    lastCourse = -1;
                    lastCourseAlt = -1;
                    playEffect(0);
                    startGame(0, 1);
                    return;
                }
                break;
            case 22:
                if (communityMode) {
                    closeCommunity();
                    return;
                }
                showMenu(4);
                return;
            default:
                if (communityMode) {
                    onCommunityItemSelected(panel, menuId);
                }
                break;
        }
    }

    private void onSoftKey(TextPanel panel, int menuId, Object key) {
        switch (menuId) {
            case 4:
                // Any key other than yes, including no, switches sound off.
                setSoundEnabled(key == yesKeyLabel);
                startMusic(0);
                buildSettingsMenu();
                showMenu(8);
                return;
            case 5:
                showMenu(0);
                return;
            case 11:
                if (key == yesKeyLabel) {
                    openUrl(((MIDlet) GolfMidlet.getInstance()).getAppProperty("UNITYGAMECATALOGURL"));
                }
                showMenu(0);
                return;
            case 13:
                if (key == yesKeyLabel) {
                    exitApp();
                    return;
                }
                break;
            case 15:
                onCommunitySoftKey(panel, menuId, key);
                return;
            case 18:
                if (key == selectKeyLabel) {
                    onMenuItemSelected(panel, menuId);
                    return;
                }
                // Back removes one character. Only when deleteNameChar returns false does it leave
                // for menu 14.
                if (key == backKeyLabel && !deleteNameChar()) {
                    showMenu(14);
                    return;
                }
                break;
            case 20:
                if (communityMode) {
                    onCommunitySoftKey(panel, menuId, key);
                    return;
                }
                showMenu(0);
                return;
            case 23:
                if (key == yesKeyLabel) {
                    setStatusText(null, (char[][]) null);
                    // This spins on the calling thread until loadStep returns 1. Nothing else runs
                    // in between, so the status text is cleared both before and after the loop.
                    while (loadStep(true) != 1) {}
                    setStatusText(null, (char[][]) null);
                    resumeRequested = true;
                    changeState(25);
                    return;
                }
                showMenu(3);
                return;
            case 33:
                showMenu(0);
                return;
            case 34:
                return;
            default:
                if (communityMode) {
                    onCommunitySoftKey(panel, menuId, key);
                }
                break;
        }
    }

    private void onMenuFinished(TextPanel panel, int menuId) {
        switch (menuId) {
            case 4:
                // Menu 4 ending without an answer leaves sound off before the menus are rebuilt.
                setSoundEnabled(false);
                buildMenus();
                showMenu(8);
                return;
            case 5:
                showMenu(0);
                return;
            case 8:
                showMenu(5);
                return;
            case 35:
                return;
            default:
                onCommunityMenuFinished(menuId);
                return;
        }
    }

    private void toggleHint(int menuId) {
        if (menuId == 5) {
            hintVisible = !hintVisible;
        }
    }

    /**
     * Rebuild this after toggling sound, because the sound item's label is taken from soundEnabled
     * at build time.
     */
    private void buildSettingsMenu() {
        if (!communityMode) {
            buildDifficultyMenu();
            addMenuItem(7, 0, getText(97), (char[][]) null, -1);
        }
        addMenuItem(7, 1, soundEnabled ? getText(11) : getText(12), (char[][]) null, -1);
        addMenuItem(7, 2, getText(4), (char[][]) null, 0);
        finishMenu(7);
    }

    private void buildMenus() {
        buildSettingsMenu();
        if (communityMode) {
            buildCommunityMenu();
        } else {
            addMenuItem(0, 0, getText(6), (char[][]) null, 1);
            addMenuItem(0, 4, getText(9), (char[][]) null, 2);
            addMenuItem(0, 1, getText(8), (char[][]) null, 7);
            if (hasGameCatalog()) {
                addMenuItem(0, 2, getText(17), (char[][]) null, 11);
            }
            addMenuItem(0, 5, getText(25), (char[][]) null, 19);
            addMenuItem(0, 6, getText(1), (char[][]) null, 12);
            addMenuItem(0, 7, getText(13), (char[][]) null, 13);
            finishMenu(0);
        }
        for (int course = 0; course < 4; course++) {
            // Courses are 1-based in courseLocked and courseNames, so both need at least 5
            // entries.
            if (!courseLocked[course + 1]) {
                addMenuItem(9, course, courseNames[course + 1], (char[][]) null, -1);
            }
        }
        addMenuItem(9, 5, getText(4), (char[][]) null, 1);
        finishMenu(9);
        // This is the same hasSavedGame test as case 14, so the continue item and the confirmation
        // step agree.
        if (hasSavedGame()) {
            addMenuItem(14, 0, getText(5), (char[][]) null, -1);
        }
        addMenuItem(14, 1, getText(23), (char[][]) null, -1);
        addMenuItem(14, 2, getText(4), (char[][]) null, 1);
        finishMenu(14);
        // highScoreNames and highScoreValues must hold at least getHighScoreCount entries. Ranks
        // are 1-based in both the ids and the text.
        int scoreEntries = getHighScoreCount();
        for (int entry = 0; entry < scoreEntries; entry++) {
            addMenuItem(19, entry + 1, formatScoreLine(entry + 1, highScoreNames[entry], highScoreValues[entry]), (char[][]) null, -1);
        }
        finishMenu(19);
        for (int entry = 0; entry < scoreEntries; entry++) {
            addMenuItem(20, entry + 1, formatScoreLine(entry + 1, highScoreNames[entry], highScoreValues[entry]), (char[][]) null, -1);
        }
        finishMenu(20);
        buildNameMenu();
        addMenuItem(1, 1, getText(7), (char[][]) null, 9);
        addMenuItem(1, 2, getText(10), (char[][]) null, 14);
        addMenuItem(1, 3, getText(4), (char[][]) null, 0);
        finishMenu(1);
    }

    private void buildDifficultyMenu() {
        // Opened from settings, the menu gets a title, a back item, and 7 as its back target.
        // Otherwise it has no title and the target is -3.
        int backTarget = openedFromSettings ? 7 : -3;
        defineMenu(10, -1, openedFromSettings ? getText(97) : null, -2, backTarget, okKeyLabel, backKeyLabel);
        addMenuItem(10, 0, getText(52), (char[][]) null, -1);
        addMenuItem(10, 1, getText(53), (char[][]) null, -1);
        addMenuItem(10, 2, getText(54), (char[][]) null, -1);
        addMenuItem(10, 3, getText(55), (char[][]) null, -1);
        addMenuItem(10, 4, getText(56), (char[][]) null, -1);
        if (openedFromSettings) {
            addMenuItem(10, 5, getText(4), (char[][]) null, 7);
        }
        finishMenu(10);
    }

    private void buildNameMenu() {
        char[] shown = this.enteredName;
        if (!isNameConfirmed()) {
            // show an underscore as the input cursor while the name is being typed
            char[] withCursor = new char[shown.length + 1];
            // The cursor is added to a copy, so enteredName itself never holds the underscore.
            System.arraycopy(shown, 0, withCursor, 0, shown.length);
            withCursor[withCursor.length - 1] = '_';
            shown = withCursor;
        }
        addMenuItem(18, 0, getText(19), (char[][]) null, -1);
        addMenuItem(18, 1, shown, (char[][]) null, -1);
        finishMenu(18);
        if (communityMode) {
            buildCommunityNameMenu();
        }
    }

    /**
     * This is true only when the application property is present. It also decides whether menu 11
     * is offered.
     */
    private static boolean hasGameCatalog() {
        if (((MIDlet) GolfMidlet.getInstance()).getAppProperty("UNITYGAMECATALOGURL") != null) {
            return true;
        }
        return false;
    }

    private void refreshNameMenu() {
        buildNameMenu();
        refreshCommunityName();
    }

    private void initCommunity() {
        // The client is created once and reused by later rebuilds.
        if (communityClient == null) {
            communityClient = new CommunityClient(GolfMidlet.getInstance());
        }
        loadStrings(53);
        // getAppProperty returns null when the property is absent.
        communityUrl = ((MIDlet) GolfMidlet.getInstance()).getAppProperty("OPERATORCOMMUNITY");
    }
}
