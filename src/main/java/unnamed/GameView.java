package unnamed;

import com.ixtatec.streetgolf.GolfMidlet;
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameView extends FullCanvas implements Runnable {

    public int width;
    public int height;
    public char[][] labels;
    public char[] textBuffer;
    private int keyRepeat;
    private int lastKey;
    private int holdFrames;
    private char[] playerName;
    private char[] labelChars;
    private boolean inputPending;
    /**
     * Stack of up to four scroll states, eight shorts each:
     * position, step, max, step size, length, previous position, kind, jump enabled.
     */
    private short[] animStates;
    private int animIndex;
    private boolean layoutReady;
    private Sprite[] menuPages;
    private int currentMenu;
    private long menuTimer;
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
    private long startTime;
    private int[] cellIndexes;
    public Thread gameThread;
    public boolean running;
    private int frameTick;
    private int panelRows;
    private char[][] messageLines;
    private Sprite font;
    private boolean messageShown;
    private volatile int gameState;
    private Object lock;
    private String titleText;
    private String subtitleText;
    private long lastTickTime;
    private int idleCounter;
    private Vector entryList;
    private StringBuffer scratchBuffer;
    private int matchedEntry;
    private int[] cellX;
    private int[] cellY;
    private int levelCount;
    private boolean dirty2;
    private int[] charWidths;
    private int focusIndex;
    private int menuDepth;
    private int menuCount;
    private int frameCount;
    private boolean musicOn;
    private long deadline;
    private String languagePath;
    private char[][] messages;
    private int errorCode;
    private int captionSet;
    private int currentPage;
    public static int[] cardRanks;
    public static int[] cardSuits;
    public static int[] accelTable;
    public static int[] angleTable;
    private boolean gameOver2;
    private int ballX2;
    private int aimActive;
    private int ballSpeed;
    private int ballAngle;
    private int ballHeight;
    private int[][] courseGrid;
    private boolean dirty3;
    private int currentTurn;
    private int[][] powerHistory;
    private int[][] angleHistory;
    private int baseScore;
    public boolean[] flags;
    private char[] headerText;
    private char[] defaultText;
    private char[][] helpLines;
    private int cursorPos;
    private int lastColIndex;
    private int[] messageX;
    public int[] levelIds;
    private byte[] holeScores;
    public byte[] frameBytes;
    private Animator[] objectsA;
    private int objectCount;
    private Animator[] dynamicObjects;
    public int cameraX;
    private Animator[] objectsC;
    public int cameraY;
    public byte[] holeData;
    public byte[] fileBytes;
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
    public int aimX;
    public int aimOffset;
    private Animator ballSprite;
    public int[] cellFlags;
    public Animator[] balls;
    private int ballCol;
    private int ballRow;
    private Image cacheImage;
    private boolean blinkOn;
    private int blinkClock;
    private int blinkNext;
    private int nextState;
    private int scrollY;
    private int scrollSpeed;
    private boolean canContinue;
    private boolean blinkInit;
    private int lastClub;
    private int bestScore;
    private Animator ballA;
    private Animator ballB;
    private int[] ballPos;
    private int[] animCodes;
    private int[] ballAcc;
    private int[] ballTmp;
    private int[] floorColors;
    private int[] tmpB;
    private int phase;
    private int deadlineTime;
    private boolean resetPending;
    private int effectTimer;
    private Animator[] ballList;
    private Animator[] effectsB;
    private Animator effectTarget;
    private int[] holeX;
    private int[] holeY;
    private int[] hazardX;
    private int[] hazardY;
    private Animator aimSprite;
    public int[] anchorPos;
    private int[] arrowVec;
    private int[] bunkerY;
    private int[] bunkerZ;
    public boolean paused;
    private int helpPage;
    private int helpPages;
    private int helpTimer;
    private int menuCursor;
    private int menuScroll;
    private int menuCount2;
    private boolean clubReady;
    private int cursorDir;
    private int optionCount;
    private int optionMax;
    private boolean bunkerFlag;
    public boolean aimMode;
    private Animator bounceSprite;
    private boolean canSteer;
    private boolean canMove;
    private int aimAngle2;
    private int confirmIndex;
    private int confirmTimer;
    private boolean[] flagsArray;
    private int angleIndex;
    public boolean gameOver;
    public boolean needsRefresh;
    public boolean finished;
    private int[] bestTimes;
    private int[] bestStrokes;
    private int[] bestHoles;
    private int viewX;
    private int viewY;
    private int[] dragOffset;
    private int[] dragVector;
    private boolean dragging;
    private int ballXFixed;
    private int ballYFixed;
    public int[][] courseScores;
    public int cursorCol;
    public int cursorRow;
    public Animator activePlayer;
    public Sprite captionsSheet;
    private int captionState;
    public Sprite lastCaption;
    public int currentRow;
    public int lastCaptionIndex;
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
    private int hudCount;
    private char[][][] gridLabels;
    private char[][][] hudNamesB;
    private char[] hudChars;
    private char[][] hudTexts;
    private int gridAreaWidth;
    private Sprite font2;
    private int cellWidth;
    private int hudStep3;
    private int hudStep4;
    private int countWidth;
    private int hudStep6;
    private char[][] hudTexts2;
    private int[] hudValues3;
    private int currentCardIndex;
    private Sprite hudMenu3;
    private char[][] hudTexts3;
    private char[][] hudTexts4;
    private int hudStep7;
    private int animationCounter;
    private boolean flashing;
    private short[] hudShortsA;
    private short[] cardData;
    private boolean hudFlag3;
    private int hudStep9;
    private int elapsedTime;
    private Sprite hudMenu4;
    private Sprite bodyFont;
    private Image helpIcon;
    private Image hudImageB;
    public Image backBuffer;
    private int hudStep11;
    private int contentHeight;
    private int footerHeight;
    private int hudStep14;
    private Sprite activeFont;
    private int fontLineHeight;
    private char[][] hintLines;
    private boolean hudFlag4;
    public Object iconNone;
    public Object iconBack;
    public Object iconNormal;
    public Object iconSelect;
    public Object effectHandle;
    public Object iconAltSelect;
    private char[] endChars;
    private boolean endFlag;
    public boolean dirty;
    private int endIndex;
    private char[] displayText;
    private boolean endLocked;
    private boolean endDirty;
    private CommunityClient communityClient;
    private int endX;
    private int endY;
    private String endTitle;
    private Sprite endMenu;
    private char[][] endTexts;
    private char[] endChars2;
    private int[] endValues;
    private boolean endFlag2;
    private int endStep;
    private int endStep2;
    private boolean endFlag3;
    private boolean endFlag4;
    private int endStep3;
    private int endStep4;

    /**
     * Width and height stay 0 here. Only the single-argument constructor, which every other
     * private constructor reaches, reads them.
     */
    public GameView() {}

    private void refreshCanvas() {
        GameView.this.repaint();
        GameView.this.serviceRepaints();
    }

    private void updateSize() {
        this.width = getWidth();
        this.height = getHeight();
    }

    private GameView(Object marker) {
        this();
        updateSize();
    }

    private void initKeyTable() {
        this.textBuffer = "0123456789".toCharArray();
        // Each row is indexed by its digit key. Key 0 gives '0' first, then '_'.
        this.labels = new char[][] {
            "0_".toCharArray(),
            "1".toCharArray(),
            "ABCabc2".toCharArray(),
            "DEFdef3".toCharArray(),
            "GHIghi4".toCharArray(),
            "JKLjkl5".toCharArray(),
            "MNOmno6".toCharArray(),
            "PQRSpqrs7".toCharArray(),
            "TUVtuv8".toCharArray(),
            "WXYZwxyz9".toCharArray()
        };
    }


    private boolean isNameReady() {
        // True while a multi-tap character is still open or the name has reached 15 characters.
        return this.inputPending || this.playerName.length >= 15;
    }

    private boolean deleteNameChar() {
        boolean removed = false;
        if (this.playerName.length != 0) {
            char[] shorter = new char[this.playerName.length - 1];
            System.arraycopy(this.playerName, 0, shorter, 0, this.playerName.length - 1);
            this.playerName = shorter;
            refreshNameMenu();
            removed = true;
            this.holdFrames = 0;
            // Forgetting the last key makes the next press append rather than cycle. Otherwise it
            // would overwrite the character before the deleted one, or index -1 when the name is
            // empty.
            this.lastKey = -1;
        }
        return removed;
    }

    private boolean deleteLabelChar() {
        boolean removed = false;
        if (this.labelChars.length != 0) {
            char[] shorter = new char[this.labelChars.length - 1];
            System.arraycopy(this.labelChars, 0, shorter, 0, this.labelChars.length - 1);
            this.labelChars = shorter;
            refreshNameMenu();
            removed = true;
        }
        return removed;
    }

    private void handleMultiTap(int elapsed) {
        if (isKeyActive(15)) {
            resumeNameEntryAlt();
            return;
        }
        if (isKeyActive(16)) {
            resumeNameEntry();
            return;
        }
        if (isKeyActive(17)) {
            deleteNameChar();
            return;
        }
        int i = 0;
        while (i < this.labels.length) {
            if (isKeyActive(0 + i)) {
                // Pressing the same key again cycles through its letters instead of appending.
                // With "ABCabc2", three presses give 'C', and the eighth press wraps back to 'A'.
                if (this.lastKey == i) {
                    this.holdFrames = (this.holdFrames + 1) % this.labels[this.lastKey].length;
                    replaceLastChar(this.labels[this.lastKey][this.holdFrames]);
                } else if (this.playerName.length < 15) {
                    this.lastKey = i;
                    this.holdFrames = 0;
                    this.inputPending = true;
                    appendInputChar(this.labels[i][0]);
                    refreshNameMenu();
                }
                // Any digit press restarts the 1000 ms window in which a repeat press cycles
                // rather than appends.
                this.keyRepeat = 0;
            }
            i++;
        }
        this.keyRepeat += elapsed;
        // Once more than 1000 ms pass without a digit, the pending character is committed. The
        // next press of the same key then starts a new character.
        if (this.keyRepeat > 1000) {
            this.keyRepeat = 0;
            this.lastKey = -1;
            this.holdFrames = 0;
            this.inputPending = false;
            refreshNameMenu();
        }
    }

    private void handleTextKeys(int elapsed) {
        if (isKeyActive(15)) {
            resumeNameEntryAlt();
            return;
        }
        if (isKeyActive(16)) {
            resumeNameEntry();
            return;
        }
        if (isKeyActive(17)) {
            deleteLabelChar();
            return;
        }
        int i = 0;
        while (i < this.textBuffer.length) {
            if (isKeyActive(0 + i)) {
                appendSearchChar(this.textBuffer[i]);
            }
            i++;
        }
        this.keyRepeat += elapsed;
        if (this.keyRepeat > 1000) {
            this.keyRepeat = 0;
            this.lastKey = -1;
            this.holdFrames = 0;
            this.inputPending = false;
            refreshNameMenu();
        }
    }


    private void replaceLastChar(char replacement) {
        // The name must not be empty here. handleMultiTap only calls this while lastKey is set
        // after an append.
        this.playerName[this.playerName.length - 1] = replacement;
        refreshNameMenu();
    }

    private void appendInputChar(char value) {
        if (this.playerName.length < 15) {
            char[] nextBuffer = new char[this.playerName.length + 1];
            System.arraycopy(this.playerName, 0, nextBuffer, 0, this.playerName.length);
            nextBuffer[this.playerName.length] = value;
            this.playerName = nextBuffer;
        }
    }

    private void appendSearchChar(char value) {
        // Digit entry is limited to 10 characters. Further digits are ignored.
        if (this.labelChars.length < 10) {
            char[] nextLabel = new char[this.labelChars.length + 1];
            System.arraycopy(this.labelChars, 0, nextLabel, 0, this.labelChars.length);
            nextLabel[this.labelChars.length] = value;
            this.labelChars = nextLabel;
        }
    }


    private void resetAnimation() {
        this.animIndex = -1;
        this.animStates = new short[32];
    }

    private void pushAnimState(int span, int total, int steps, int kind, boolean reverse) {
        this.animIndex++;
        // The stack holds at most four states. A fifth push reuses and overwrites slot 3.
        this.animIndex = Math.min(this.animIndex, 3);
        int base = this.animIndex * 8;
        if (steps != 0) {
            // Integer division. With span 100, steps 4 and total 100, step becomes 25 and max 75.
            // Steps 0 leaves both at 0.
            short valuesPerStep = (short)(span / steps);
            this.animStates[base + 1] = valuesPerStep;
            this.animStates[base + 2] = (short)(total - valuesPerStep);
        } else {
            this.animStates[base + 2] = 0;
            this.animStates[base + 1] = 0;
        }
        this.animStates[base + 3] = (short)steps;
        this.animStates[base + 4] = (short)total;
        this.animStates[base + 0] = 0;
        this.animStates[base + 5] = 0;
        this.animStates[base + 7] = (short)(reverse ? 1 : 0);
        this.animStates[base + 6] = (short)kind;
    }

    private void popAnimState() {
        this.animIndex--;
        // Popping never goes below 0, so once a state is pushed, index -1 returns only through
        // resetAnimation.
        this.animIndex = Math.max(this.animIndex, 0);
    }

    private void updateAnimation() {
        if (this.animIndex != -1 && this.layoutReady) {
            int base = this.animIndex * 8;
            // Kind 1 moves with indices 18 and 17. Any other kind uses 16 and 15.
            boolean horizontal = this.animStates[base + 6] == 1;
            int position = this.animStates[base + 0];
            int max = this.animStates[base + 2];
            int previous = this.animStates[base + 5];
            int length = this.animStates[base + 4];
            int step = this.animStates[base + 1];
            boolean reverse = this.animStates[base + 7] == 1;
            if (isKeyActive(horizontal ? 18 : 16)) {
                // The position before the move is kept in slot 5 for isAnimDone.
                previous = position;
                if (position < max) {
                    position = Math.min(position + 1, max);
                }
            } else if (isKeyActive(horizontal ? 17 : 15)) {
                previous = position;
                position = Math.max(position - 1, 0);
            } else if (reverse && isKeyActive(14)) {
                previous = position;
                // Index 14 jumps by a whole step, but only when jumping is enabled and a full step
                // still fits. The result is capped at length - 1.
                if (position < length - step) {
                    position = Math.min(position + step, length - 1);
                }
            }
            this.animStates[base + 5] = (short)previous;
            this.animStates[base + 0] = (short)position;
        }
    }

    private boolean isAnimDone() {
        boolean done = false;
        // There is no -1 check, so this may be called only after a push. It compares the previous
        // position, not the current one.
        int base = this.animIndex * 8;
        if (this.animStates[base + 5] >= this.animStates[base + 4] - this.animStates[base + 1]) {
            done = true;
        }
        return done;
    }

    private boolean isAnimAtStart() {
        if (this.animIndex != -1) {
            boolean atStart = false;
            int base = this.animIndex * 8;
            // True once the current position is within one step of the length.
            if (this.animStates[base + 0] >= this.animStates[base + 4] - this.animStates[base + 1]) {
                atStart = true;
            }
            return atStart;
        }
        return true;
    }

    private boolean isAnimAtZero() {
        if (this.animIndex != -1) {
            return this.animStates[this.animIndex * 8 + 0] == 0;
        }
        return true;
    }

    private int animValue() {
        int base = this.animIndex * 8;
        // Position times slot 3. Position 3 with 4 in slot 3 gives 12.
        return this.animStates[base + 0] * this.animStates[base + 3];
    }

    private void clampAnimValue(int value) {
        // Caps only at max. Negative values pass through unchanged.
        this.animStates[this.animIndex * 8 + 0] = (short)Math.min(value, this.animStates[this.animIndex * 8 + 2]);
    }

    private GameView(Object marker, Object marker2) {
        this(null);
    }

    private void allocMenus(int count) {
        this.menuPages = new Sprite[count];
    }

    private void setMenuPage(int index, int frameWidth, char[] text, int sourceAIndex, int sourceBIndex, Object sourceA, Object sourceB) {
        char[][] wrapped = text == null ? (char[][]) null : wrapText(text, (char[][])null, frameWidth);
        Sprite page = new Sprite(frameWidth, wrapped);
        // -3 means no source for that side.
        if (sourceAIndex != -3) {
            page.setSourceA(sourceA, sourceAIndex);
        }
        if (sourceBIndex != -3) {
            page.setSourceB(sourceB, sourceBIndex);
        }
        this.menuPages[index] = page;
    }

    private void selectMenu(int menu) {
        Sprite page = this.menuPages[this.currentMenu];
        if (page != null) {
            // The page being left is reset before switching. layoutScreen still receives it as the
            // previous page.
            page.reset();
        }
        int prevMenu = this.currentMenu;
        this.currentMenu = menu;
        this.menuTimer = 0;
        this.cache = this.menuPages[menu].getSlot(4);
        this.downKeyObject = this.menuPages[menu].getSlot(5);
        layoutScreen(this.menuPages[menu], menu, this.menuPages[prevMenu]);
    }

    private void paintMenu(Graphics g) {
        paintScreen(g, this.menuPages[this.currentMenu]);
    }

    private void updateMenu(int elapsed) {
        Sprite page = this.menuPages[this.currentMenu];
        // A frame width of -3 marks a multi-tap name page, and -4 marks a digit entry page.
        if (page.getFrameWidth() == -3) {
            handleMultiTap(elapsed);
        }
        if (page.getFrameWidth() == -4) {
            handleTextKeys(elapsed);
        }
        if (isKeyActive(16)) {
            page.nextIndex();
        }
        if (isKeyActive(15)) {
            page.prevIndex();
        }
        if (isKeyActive(14)) {
            resetMenuTimer();
        } else if (isKeyActive(20)) {
            Object cacheValue = this.cache;
            if (cacheValue != null) {
                // indexOfSource results: -2 acts like a select, -1 goes to handleObjectAction,
                // anything else is a menu to open.
                int action = page.indexOfSource(cacheValue);
                if (action == -2 && cacheValue != null) {
                    resetMenuTimer();
                } else if (action == -1) {
                    handleObjectAction(page, this.currentMenu, cacheValue);
                } else {
                    selectMenu(action);
                }
            }
        } else if (isKeyActive(21)) {
            Object downValue = this.downKeyObject;
            if (downValue != null) {
                int action = page.indexOfSource(downValue);
                if (action == -2 && downValue != null) {
                    resetMenuTimer();
                } else if (action == -1) {
                    handleObjectAction(page, this.currentMenu, downValue);
                } else {
                    selectMenu(action);
                }
            }
        }
        this.menuTimer += elapsed;
        this.pageTimer += elapsed;
        // Slot 0 entries 5 and 6 are timeouts in ms, and -1 disables them. menuTimer restarts on
        // every page change. pageTimer is never reset by selectMenu, so it keeps counting across
        // pages.
        int limitA = ((int[])page.getSlot(0))[5];
        if (limitA != -1 && this.menuTimer >= limitA) {
            handleDefaultAction(page, this.currentMenu);
            this.menuTimer = 0;
        }
        int limitB = ((int[])page.getSlot(0))[6];
        if (limitB != -1 && this.pageTimer >= limitB) {
            this.pageTimer = 0;
            onPageTimeout(this.currentMenu);
        }
    }

    private void resetMenuTimer() {
        Sprite page = this.menuPages[this.currentMenu];
        // Slot 3 maps the current item to a target menu. -1 means run handleAction instead of
        // navigating.
        int next = ((int[])page.getSlot(3))[page.getCurrentIndex()];
        if (next == -1) {
            handleAction(page, this.currentMenu);
        } else {
            selectMenu(next);
        }
    }

    private Sprite getMenuPage(int index) {
        return this.menuPages[index];
    }

    private void addMenuEntry(int index, int extra, char[] text, char[][] alt, int extra2) {
        char[][] wrapped = wrapText(text, alt == null ? (char[][])null : alt, getMenuPage(index).getFrameWidth());
        if (this.eventQueue == null) {
            this.eventQueue = new Vector(2);
        }
        // Entries are queued in pairs: wrapped text, then {extra, extra2}. finishEntries relies on
        // that order.
        this.eventQueue.addElement(wrapped);
        this.eventQueue.addElement(new int[] {
            extra,
            extra2
        });
    }

    private void finishEntries(int index) {
        if (this.eventQueue == null) {
            return;
        }
        Sprite page = getMenuPage(index);
        // Frame count is half the queue size. The queue is dropped afterwards, so each batch is
        // used once.
        page.allocateFrames(this.eventQueue.size() / 2);
        int cur = 0;
        while (cur < this.eventQueue.size()) {
            int[] values = (int[])this.eventQueue.elementAt(cur + 1);
            page.setFrame(cur / 2, (char[][])this.eventQueue.elementAt(cur + 0), values[0]);
            page.setIndexValue(cur / 2, values[1]);
            cur += 2;
        }
        this.eventQueue = null;
    }


    private void allocSounds(int count) {
        this.sounds = new Sound[count];
        this.soundData = new byte[count];
        this.soundOn = true;
        this.lastInputFrame = -1;
        this.messageCount = 0;
    }


    private boolean isSoundLoaded(int index) {
        return this.sounds[index] != null;
    }

    private boolean loadSound(byte[] data, int index) {
        if (data != null) {
            this.sounds[index] = new Sound(data, 1);
            this.soundData[index] = 1;
        }
        // A null buffer leaves the slot as it was. The result then reflects any sound already
        // loaded there.
        return this.sounds[index] != null;
    }

    private boolean loadSoundByName(String name, String extra, int index) {
        byte[] data = GolfMidlet.readResource(name);
        return loadSound(data, index);
    }

    private void stopAllSounds() {
        stopCurrentSound();
    }

    private void playSound(int index, int priority) {
        if (this.soundOn) {
            boolean allow = true;
            if (this.lastInputFrame != -1) {
                Sound current = this.sounds[this.lastInputFrame];
                // In the Nokia Sound API, state 0 means playing. A playing sound is only
                // interrupted by a higher priority. A different sound is stopped before the new
                // one starts.
                if (current.getState() == 0 && priority <= this.messageCount) {
                    allow = false;
                } else if (this.lastInputFrame != index) {
                    current.stop();
                }
            }
            if (allow && this.sounds[index] != null) {
                // soundData holds the count passed to play, which loadSound sets to 1.
                this.sounds[index].play(this.soundData[index]);
                this.lastInputFrame = index;
                this.messageCount = priority;
            }
        }
    }

    private void stopSound(int index) {
        if (this.sounds[index] != null) {
            this.sounds[index].stop();
        }
    }

    private void stopCurrentSound() {
        if (this.sounds != null && this.lastInputFrame != -1) {
            stopSound(this.lastInputFrame);
        }
    }

    private void setSoundEnabled(boolean on) {
        this.soundOn = on;
        if (!on) {
            stopCurrentSound();
        }
    }

    private GameView(Object marker, Object marker2, Object marker3) {
        this(null, null);
    }

    private static void saveRecord(byte[] data) throws Exception {
        RecordStore store = null;
        try {
            // The store is deleted first, so the reopened store is empty and the add branch stores
            // the data as record 1.
            RecordStore.deleteRecordStore("a");
        } catch (Exception e) {
        }
        store = RecordStore.openRecordStore("a", true);
        try {
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                // loadSaveRecord reads record 1, so the data must stay in that record.
                store.setRecord(1, data, 0, data.length);
            }
        } finally {
            store.closeRecordStore();
        }
    }

    private boolean trySaveRecord(byte[] data) {
        boolean ok = true;
        try {
            GameView.saveRecord(data);
        } catch (Exception e) {
            // Any exception from opening, writing or closing is reported only as false.
            ok = false;
        }
        return ok;
    }

    private static byte[] loadSaveRecord() {
        byte[] record = null;
        try {
            RecordStore store = RecordStore.openRecordStore("a", false);
            try {
                record = store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            // Any failure, including a missing store, yields null.
            record = null;
        }
        return record;
    }

    @Override
    public final void showNotify() {
        this.signalWaiters();
    }

    @Override
    public final void hideNotify() {
        // Losing visibility pauses the game, the same as an explicit pause().
        this.requestPause();
    }

    public final void start() {
        this.startThread();
    }

    public final void pause() {
        this.requestPause();
    }

    public final void stop() {
        this.stopGame();
    }

    private static void openUrl(String s) {
        try {
            GolfMidlet.getInstance().platformRequest(s);
            // The app is destroyed only if platformRequest did not throw. Exceptions are swallowed
            // either way.
            GolfMidlet.getInstance().destroyApp(true);
        } catch (Exception e) {
        }
    }

    private GameView(Object marker, Object marker2, Object marker3, Object marker4) {
        this(null, null, null);
    }

    private GameView(Object marker, Object marker2, Object marker3, Object marker4, Object marker5, Object marker6) {
        this(null, null, null, null);
    }

    private void allocKeyState() {
        // 22 slots cover every index keyCodeToIndex can return, which is at most 21.
        this.keyState = new int[22];
        this.cellIndexes = new int[22];
        this.keyLock = new Object();
    }

    // Bit 0x8000000 selects the live key state instead of the per-frame snapshot.
    private boolean isKeyActive(int code) {
        // A code with bit 0x8000000 reads and consumes the live state; without it, the per-frame
        // snapshot is read. The mask clears only that bit.
        boolean fromState = (code & 0x8000000) != 0;
        int index = code & 0xF7FFFFFF;
        int[] states = fromState ? this.keyState : this.cellIndexes;
        // A live read first checks the snapshot for the same index, so a press already captured
        // this frame still counts.
        if (fromState && isKeyActive(index)) {
            return true;
        }
        // A key counts only on the frame its press is first seen. Once a snapshot has marked it
        // with bit 4 as held, it stops counting until it is pressed again.
        boolean active = (states[index] & 0x1) != 0 && (states[index] & 0x4) == 0;
        if (!active) {
            index = mapKeyCode(index);
            if (index != -1) {
                active = isKeyActive(index | code & 0x8000000);
            }
        }
        if (fromState && active) {
            // Setting bit 2 on a live hit makes the next snapshot clear the slot, so the same
            // press is not reported twice.
            this.keyState[index] |= 0x2;
        }
        return active;
    }

    private boolean isKeyHeld(int index) {
        boolean held = (this.cellIndexes[index] & 0x4) != 0 || (this.cellIndexes[index] & 0x1) != 0;
        if (!held) {
            int mapped = mapKeyCode(index);
            if (mapped != -1) {
                held = isKeyHeld(mapped);
            }
        }
        return held;
    }

    private boolean isKeyPressedNow(int index) {
        boolean pressed = (this.cellIndexes[index] & 0x2) != 0;
        if (!pressed) {
            int mapped = mapKeyCode(index);
            if (mapped != -1) {
                pressed = isKeyPressedNow(mapped);
            }
        }
        return pressed;
    }


    private static int keyCodeToIndex(int keyCode) {
        int index = -1;
        // Digits map to 0-9, '*' to 10 and '#' to 11. The Nokia codes -1 to -7 map to 15-18, 14,
        // 20 and 21. Indices 12, 13 and 19 are never produced.
        if (keyCode >= 48 && keyCode <= 57) {
            index = keyCode - 48;
        } else {
            switch (keyCode) {
                case 42: {
                    index = 10;
                    break;
                }
                case 35: {
                    index = 11;
                    break;
                }
                case -1: {
                    index = 15;
                    break;
                }
                case -2: {
                    index = 16;
                    break;
                }
                case -3: {
                    index = 17;
                    break;
                }
                case -4: {
                    index = 18;
                    break;
                }
                case -5: {
                    index = 14;
                    break;
                }
                case -6: {
                    index = 20;
                    break;
                }
                case -7: {
                    index = 21;
                }
            }
        }
        return index;
    }

    @Override
    public final void keyPressed(int keyCode) {
        this.handleKeyInput(keyCode);
        // The '#'/'*' sequence matcher sees the key before the key state is recorded.
        this.startTime = System.currentTimeMillis();
        this.setKeyState(keyCode, 1);
    }

    // Key state bits: 1 pressed, 2 released, 4 already seen in a snapshot.
    private void setKeyState(int keyCode, int state) {
        int index = GameView.keyCodeToIndex(keyCode);
        synchronized (this.keyLock) {
            if (index != -1) {
                if (state == 1) {
                    // A new press overwrites the slot, clearing stale release and held bits. A
                    // release is ORed in, so a press not yet snapshotted is not lost.
                    this.keyState[index] = state;
                } else {
                    this.keyState[index] |= state;
                }
            }
        }
    }

    @Override
    public final void keyReleased(int keyCode) {
        this.setKeyState(keyCode, 2);
    }

    private void snapshotKeys() {
        synchronized (this.keyLock) {
            System.arraycopy(this.keyState, 0, this.cellIndexes, 0, 22);
            int i = 0;
            while (i < 22) {
                // A slot whose bits 1 and 2 are anything but exactly "pressed, not released" is
                // cleared after copying. A press and release inside one frame therefore still
                // shows once in the snapshot.
                if ((this.keyState[i] & 3) != 1) {
                    this.keyState[i] = 0;
                } else {
                    // A key still down is marked with bit 4, so later snapshots treat it as held
                    // rather than newly pressed.
                    this.keyState[i] |= 4;
                }
                ++i;
            }
        }
    }

    private int nextRandom() {
        // 48-bit linear congruential step with the same multiplier and increment as
        // java.util.Random. The state stays masked to 48 bits.
        this.lastTickTime = this.lastTickTime * 25214903917L + 11L & 0xFFFFFFFFFFFFL;
        // Returns state bits 16 to 47, the upper 32 bits of the 48-bit state.
        return (int)(this.lastTickTime >>> 16);
    }

    private void addEntry(String s) {
        this.entryList.addElement(s);
        // idleCounter keeps the length of the longest entry, which caps how many digits
        // handleKeyInput accepts.
        this.idleCounter = Math.max(s.length(), this.idleCounter);
    }

    private void handleKeyInput(int keyCode) {
        if (keyCode == 35) {
            // '#' always starts a fresh sequence, even in the middle of one.
            this.scratchBuffer = new StringBuffer();
        }
        if (this.scratchBuffer != null) {
            // Because && binds tighter than ||, the length limit applies only to digits. '*' and
            // '#' are always appended. Any other key drops the buffer.
            if (this.scratchBuffer.length() < this.idleCounter && keyCode >= 48 && keyCode <= 57 || keyCode == 42 || keyCode == 35) {
                this.scratchBuffer.append((char)keyCode);
                int indexOf = this.entryList.indexOf(this.scratchBuffer.toString());
                // On an exact match the entry's index is stored in matchedEntry and the buffer is
                // dropped, so a new '#' is needed to start again.
                if (indexOf != -1) {
                    this.scratchBuffer = null;
                    this.matchedEntry = indexOf;
                }
            } else {
                this.scratchBuffer = null;
            }
        }
    }

    @Override
    public final void paint(Graphics g) {
        // Drawing holds lock, so it cannot interleave with other code synchronized on the same
        // object.
        synchronized (this.lock) {
            this.paintFrame(g);
            if (this.messageLines[0] != null) {
                g.setClip(0, 0, this.width, this.height);
                // The backing box is one pixel taller than the font cell value. Anchor 20 is
                // TOP|LEFT.
                int lineHeight = this.font.getCellWidth() + 1;
                int i = 0;
                // Only the first message line is drawn.
                while (i < 1) {
                    char[] line = this.messageLines[0];
                    if (line != null) {
                        int textWidth = this.font.stringWidth(line, 0, line.length);
                        g.setColor(0xFFFFFF);
                        g.fillRect(0, 0, textWidth, lineHeight);
                        g.setColor(0);
                        this.font.drawString(g, line, 0, line.length, 0, 0, 20);
                    }
                    ++i;
                }
            }
        }
    }

    public final int getScaledFrameTick() {
        return this.frameTick * 100;
    }

    private int getScoreY() {
        return this.panelRows * 100;
    }

}
