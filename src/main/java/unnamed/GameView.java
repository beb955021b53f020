package unnamed;

import com.ixtatec.streetgolf.GolfMidlet;
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.midlet.MIDlet;



public final class GameView extends FullCanvas implements Runnable {
    public int width;
    public int height;
    public char[][] keyLetters;
    public char[] keyDigits;
    private int tapTimer;
    private int lastKey;
    private int letterIndex;
    private char[] playerName;
    private char[] enteredCode;
    private boolean inputPending;
    /**
     * Stack of up to four scroll states, eight shorts each:
     * position, step, max, step size, length, previous position, kind, jump enabled.
     */
    private short[] scrollStates;
    private int scrollIndex;
    private boolean layoutReady;
    private Sprite[] menuPages;
    private int currentMenu;
    private long menuTimer;
    private long pageTimer;
    private Vector eventQueue;
    private Object leftSoftKey;
    private Object rightSoftKey;
    private Sound[] sounds;
    private byte[] soundData;
    private boolean soundOn;
    private int currentSound;
    private int currentSoundPriority;
    private Object keyLock;
    private int[] keyState;
    private long keyPressTime;
    private int[] keySnapshot;
    public Thread gameThread;
    public boolean saveLoaded;
    private int frameTick;
    private int stateTicks;
    private char[][] fpsText;
    private Sprite fpsFont;
    private boolean running;
    private volatile int pauseState;
    Object lock;
    private String appVersion;
    private String appName;
    private long randomSeed;
    private int maxCheatCodeLength;
    private Vector cheatCodes;
    private StringBuffer typedCode;
    private int matchedCheatCode;
    private int[] stateTickStack;
    private int[] stateStack;
    private int stateDepth;
    private boolean eventsPaused;
    private int[] eventRing;
    private int eventQueueHead;
    private int eventQueueCount;
    private int eventsReceived;
    private int progressBase;
    private boolean progressFixed;
    private long frameStart;
    private String languagePath;
    private char[][] strings;
    private int stringsOffset;
    private int languageIndex;
    private int stringGroup;
    public static int[] clubPowerTable;
    public static int[] clubBackspinTable;
    public static int[] clubSideSpinTable;
    public static int[] clubLoftTable;
    private boolean replayLastHole;
    private int currentHole;
    private int currentCourse;
    private int maxStrokes;
    private int strokeCount;
    private int gameMode;
    private int[][] holeStrokes;
    private boolean tutorialDone;
    private int scoreSlot;
    private int[][] holeBonuses;
    private int[][] holeScores;
    private int tourTotal;
    public boolean[] courseLocked;
    private char[] displayName;
    private char[] defaultName;
    private char[][] courseNames;
    private int tourCourse;
    private int tourHole;
    private int[] courseFirstHole;
    public int[] levelIds;
    private byte[] holePars;
    public byte[] packData;
    private Animator[] staticEntities;
    private int staticEntityCount;
    private Animator[] sortedEntities;
    public int sortedEntityCount;
    private Animator[] overlayEntities;
    public int overlayEntityCount;
    public byte[] holeData;
   public byte[] tileKinds;
   public byte[] tileVariants;
   public byte[] tileSurfaces;
    public short[] tileRotations;
    public byte[] tileOverlays;
    public byte[] cellTiles;
   // cell heights, packed as two 4-bit values per byte
   public byte[] cellHeights;
    private int backgroundColor;
    private Sprite tileSheet;
    private int tilesPerRow;
    private int colorTileStart;
    public int[] tileColors;
    public Sprite overlaySheet;
    public int[] cupMin;
    public int[] cupMax;
    public int[] cupCenter;
    private Animator cupSprite;
    public int[] holeBounds;
   public Animator[] boundSprites;
    private int ballCol;
    private int ballRow;
   private Image mapImage;
    private boolean blinkOn;
   private int blinkTime;
   private int nextBlinkTime;
    private int mapState;
   private int mapX;
   private int mapY;
    private boolean canContinue;
   private boolean blinkStarted;
    private int lastHitTileKind;
    private int lastHitObjectType;
    private Animator ballA;
    private Animator ballB;
    private int[] ballSpin;
    private int[] ballState;
    private int[] ballContactMin;
    private int[] ballContactMax;
    private int[] aimDotColors;
    private int[] aimShadowColors;
    private int previewPhase;
    private int previewRestartTime;
    private boolean dotCycleWrapped;
    private int dotCycle;
    private Animator[] aimDots;
    private Animator[] aimDotShadows;
    private Animator previewBall;
    private int[] previewSpin;
    private int[] previewState;
    private int[] previewContactMin;
    private int[] previewContactMax;
    private Animator aimSprite;
    public int[] aimDirection;
    private int[] arrowVec;
    private int[] lastArrowVec;
    private int[] shotSpin;
    public boolean paused;
    private int previewHits;
    private int meterLevel;
    private int powerTaken;
    private int accuracyTaken;
    private int shotPower;
    private int accuracyOffset;
    private boolean accuracyPending;
    private int swingState;
    private int meterDirection;
    private int meterTime;
    private boolean useAccuracyBar;
    public boolean meterPaused;
    private Animator golfer;
    private boolean canSteer;
    private boolean canChangeClub;
    private int aimAngle;
    private int turnSpeed;
    private int turnAccel;
    private boolean[] directionClear;
    private int angleIndex;
    public boolean revealActive;
    public boolean revealArmed;
    public boolean revealCloseArmed;
    private int[] freeScrollPos;
    private int[] cameraPos;
    private int[] cameraTarget;
    private int viewX;
    private int viewY;
    private int[] glideGoal;
    private int[] glideStep;
    private boolean cameraGliding;
    private int viewWidth;
    private int viewHeight;
    public int[][] scorePopups;
    public int popupCount;
    public int lastHitTime;
    public Animator lastHitObject;
    public Sprite captionsSheet;
	public Sprite scoreFont;
    public int captionEndTime;
	public int lastPopupTime;
    public int captionSequence;
    public int captionX;
    public int captionY;
    public static char[] commandOk;
    public static char[] commandBack;
    public static char[] commandNext;
    public static char[] commandExit;
    private int selectedClub;
    private boolean hudVisible;
    private char[][] leftKeyLabels;
    private char[][] rightKeyLabels;
    private Sprite hudFont;
    private char[][] shownKeyLabels;
    private Animator cupMarker;
    private Sprite hudSprite;
    private boolean canLook;
    private boolean fullRedraw;
    public int cupLeft;
    public int cupTop;
    public int cupRight;
    public int cupBottom;
    private boolean cupInView;
    private int revealDirection;
    private int revealEdgeY;
    private int[] revealBounds;
    private int[] cellColors;
    private int[][] cellCounts;
    private Animator[][][] cellObjects;
    public Vector drawList;

    ///////////////////////////////////////////////////////////////////
    // Score board layout ......
    ///////////////////////////////////////////////////////////////////
    private int         boardTop;
    private char[][][] gridLabels;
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
    private char[][] highScoreNames;
    private int[] highScoreValues;
    private int currentCardIndex;
    private Sprite      popupFont;
    private char[][]    popupTitle;
    private char[][]    popupLines;
    private int         popupWidth;
    private int cardWaitTime;
    private boolean flashing;
    private short[]     triggerData;
    private short[] cardData;
    private boolean     speechEnabled;
    private int         popupHeight;
    private int elapsedTime;
    private Sprite menuFont;
    private Sprite bodyFont;
    private Image pictureImage;
    private Image titleImage;
    public Image iconImage;
    private int itemLineCount;
    private int itemsHeight;
    private int titleHeight;
    private int viewportHeight;
    private Sprite activeFont;
    private int fontLineHeight;
    private char[][] hintLines;
    private boolean hintVisible;
    public Object selectKeyLabel;
    public Object backKeyLabel;
    public Object okKeyLabel;
    public Object yesKeyLabel;
    public Object noKeyLabel;
    public Object exitKeyLabel;
    private char[] loadingText;
    private boolean openedFromSettings;
    public boolean keypadNavigation;
    private int gameState;
    private char[] displayText;
    private boolean communityLocked;
    private boolean communityMode;
    private CommunityClient communityClient;
    private int timeoutPage;
    private int cancelPage;
    private String communityUrl;
    private Sprite wrapFont;
    private char[][] wrappedLines;
    private char[] wrappedText;
    private int[] shotStartPosition;
    private boolean canSwing;
    private int nextCourse;
    private int roundDataTop;
    private boolean quitRequested;
    private boolean saveRead;
    private int returnState;
    private int menuAfterLoad;

    /**
     * Width and height stay 0 here. Only the single-argument constructor, which every other
     * private constructor reaches, reads them.
     */
    public GameView() {}

    private void refreshCanvas() {
        repaint();
        serviceRepaints();
    }

    private void updateSize() {
        this.width = getWidth();
        this.height = getHeight();
    }

    private GameView(Object marker) {
        this();
        updateSize();
    }

    // Texts of the soft keys and of the name pages, made once at start-up.
    private void initTexts() {
        initSoftKeyLabels();
        initKeyTable();
    }

    private void initKeyTable() {
        this.keyDigits = "0123456789".toCharArray();
        // Each row is indexed by its digit key. Key 0 gives '0' first, then '_'.
        this.keyLetters = new char[][] {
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


    private boolean isCursorHidden() {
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
            this.letterIndex = 0;
            // Forgetting the last key makes the next press append rather than cycle. Otherwise it
            // would overwrite the character before the deleted one, or index -1 when the name is
            // empty.
            this.lastKey = -1;
        }
        return removed;
    }

    private boolean deleteCodeChar() {
        boolean removed = false;
        if (this.enteredCode.length != 0) {
            char[] shorter = new char[this.enteredCode.length - 1];
            System.arraycopy(this.enteredCode, 0, shorter, 0, this.enteredCode.length - 1);
            this.enteredCode = shorter;
            refreshNameMenu();
            removed = true;
        }
        return removed;
    }

    private void handleMultiTap(int elapsed) {
        if (isKeyActive(15)) {
            focusNameField();
            return;
        }
        if (isKeyActive(16)) {
            focusCodeField();
            return;
        }
        if (isKeyActive(17)) {
            deleteNameChar();
            return;
        }
        int i = 0;
        while (i < this.keyLetters.length) {
            if (isKeyActive(i)) {
                // Pressing the same key again cycles through its letters instead of appending.
                // With "ABCabc2", three presses give 'C', and the eighth press wraps back to 'A'.
                if (this.lastKey == i) {
                    this.letterIndex = (this.letterIndex + 1) % this.keyLetters[this.lastKey].length;
                    replaceLastChar(this.keyLetters[this.lastKey][this.letterIndex]);
                } else if (this.playerName.length < 15) {
                    this.lastKey = i;
                    this.letterIndex = 0;
                    this.inputPending = true;
                    appendNameChar(this.keyLetters[i][0]);
                    refreshNameMenu();
                }
                // Any digit press restarts the 1000 ms window in which a repeat press cycles
                // rather than appends.
                this.tapTimer = 0;
            }
            i++;
        }
        this.tapTimer += elapsed;
        // Once more than 1000 ms pass without a digit, the pending character is committed. The
        // next press of the same key then starts a new character.
        if (this.tapTimer > 1000) {
            this.tapTimer = 0;
            this.lastKey = -1;
            this.letterIndex = 0;
            this.inputPending = false;
            refreshNameMenu();
        }
    }

    private void handleCodeKeys(int elapsed) {
        if (isKeyActive(15)) {
            focusNameField();
            return;
        }
        if (isKeyActive(16)) {
            focusCodeField();
            return;
        }
        if (isKeyActive(17)) {
            deleteCodeChar();
            return;
        }
        int i = 0;
        while (i < this.keyDigits.length) {
            if (isKeyActive(i)) {
                appendCodeChar(this.keyDigits[i]);
            }
            i++;
        }
        this.tapTimer += elapsed;
        if (this.tapTimer > 1000) {
            this.tapTimer = 0;
            this.lastKey = -1;
            this.letterIndex = 0;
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

    private void appendNameChar(char value) {
        if (this.playerName.length < 15) {
            char[] nextBuffer = new char[this.playerName.length + 1];
            System.arraycopy(this.playerName, 0, nextBuffer, 0, this.playerName.length);
            nextBuffer[this.playerName.length] = value;
            this.playerName = nextBuffer;
        }
    }

    private void appendCodeChar(char value) {
        // Digit entry is limited to 10 characters. Further digits are ignored.
        if (this.enteredCode.length < 10) {
            char[] nextLabel = new char[this.enteredCode.length + 1];
            System.arraycopy(this.enteredCode, 0, nextLabel, 0, this.enteredCode.length);
            nextLabel[this.enteredCode.length] = value;
            this.enteredCode = nextLabel;
        }
    }


    private void resetScroll() {
        this.scrollIndex = -1;
        this.scrollStates = new short[32];
    }

    private void pushScroll(int span, int total, int itemSize, int kind, boolean fireJumps) {
        this.scrollIndex++;
        // The stack holds at most four states. A fifth push reuses and overwrites slot 3.
        this.scrollIndex = Math.min(this.scrollIndex, 3);
        int base = this.scrollIndex * 8;
        if (itemSize != 0) {
            // Integer division. With span 100, itemSize 4 and total 100, step becomes 25 and max 75.
            // Steps 0 leaves both at 0.
            short valuesPerStep = (short)(span / itemSize);
            this.scrollStates[base + 1] = valuesPerStep;
            this.scrollStates[base + 2] = (short)(total - valuesPerStep);
        } else {
            this.scrollStates[base + 2] = 0;
            this.scrollStates[base + 1] = 0;
        }
        this.scrollStates[base + 3] = (short)itemSize;
        this.scrollStates[base + 4] = (short)total;
        this.scrollStates[base + 0] = 0;
        this.scrollStates[base + 5] = 0;
        this.scrollStates[base + 7] = (short)(fireJumps ? 1 : 0);
        this.scrollStates[base + 6] = (short)kind;
    }

    private void popScroll() {
        this.scrollIndex--;
        // Popping never goes below 0, so once a state is pushed, index -1 returns only through
        // resetScroll.
        this.scrollIndex = Math.max(this.scrollIndex, 0);
    }

    private void updateScroll() {
        if (this.scrollIndex != -1 && this.layoutReady) {
            int base = this.scrollIndex * 8;
            // Kind 1 moves with indices 18 and 17. Any other kind uses 16 and 15.
            boolean horizontal = this.scrollStates[base + 6] == 1;
            int position = this.scrollStates[base + 0];
            int max = this.scrollStates[base + 2];
            int previous = this.scrollStates[base + 5];
            int length = this.scrollStates[base + 4];
            int step = this.scrollStates[base + 1];
            boolean reverse = this.scrollStates[base + 7] == 1;
            if (isKeyActive(horizontal ? 18 : 16)) {
                // The position before the move is kept in slot 5 for wasScrollAtEnd.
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
            this.scrollStates[base + 5] = (short)previous;
            this.scrollStates[base + 0] = (short)position;
        }
    }

    private boolean wasScrollAtEnd() {
        boolean done = false;
        // There is no -1 check, so this may be called only after a push. It compares the previous
        // position, not the current one.
        int base = this.scrollIndex * 8;
        if (this.scrollStates[base + 5] >= this.scrollStates[base + 4] - this.scrollStates[base + 1]) {
            done = true;
        }
        return done;
    }

    private boolean isScrollAtEnd() {
        if (this.scrollIndex != -1) {
            boolean atEnd = false;
            int base = this.scrollIndex * 8;
            // True once the current position is within one step of the length.
            if (this.scrollStates[base + 0] >= this.scrollStates[base + 4] - this.scrollStates[base + 1]) {
                atEnd = true;
            }
            return atEnd;
        }
        return true;
    }

    private boolean isScrollAtStart() {
        if (this.scrollIndex != -1) {
            return this.scrollStates[this.scrollIndex * 8 + 0] == 0;
        }
        return true;
    }

    private int scrollOffset() {
        int base = this.scrollIndex * 8;
        // Position times slot 3. Position 3 with 4 in slot 3 gives 12.
        return this.scrollStates[base + 0] * this.scrollStates[base + 3];
    }

    private void setScrollPosition(int value) {
        // Caps only at max. Negative values pass through unchanged.
        this.scrollStates[this.scrollIndex * 8 + 0] = (short)Math.min(value, this.scrollStates[this.scrollIndex * 8 + 2]);
    }

    private GameView(Object marker, Object marker2) {
        this(null);
    }

    private void allocMenus(int count) {
        this.menuPages = new Sprite[count];
    }

    private void setMenuPage(int index, int pageType, char[] text, int sourceAIndex, int sourceBIndex, Object sourceA, Object sourceB) {
        char[][] wrapped = text == null ? null : wrapMenuText(text, null, pageType);
        Sprite page = new Sprite(pageType, wrapped);
        // -3 means no source for that side.
        if (sourceAIndex != -3) {
            page.setLeftSoftKey(sourceA, sourceAIndex);
        }
        if (sourceBIndex != -3) {
            page.setRightSoftKey(sourceB, sourceBIndex);
        }
        this.menuPages[index] = page;
    }

    private void selectMenu(int menu) {
        Sprite page = this.menuPages[this.currentMenu];
        if (page != null) {
            // The page being left is reset before switching. setupMenu still receives it as the
            // previous page.
            page.reset();
        }
        int prevMenu = this.currentMenu;
        this.currentMenu = menu;
        this.menuTimer = 0;
        this.leftSoftKey = this.menuPages[menu].getSlot(4);
        this.rightSoftKey = this.menuPages[menu].getSlot(5);
        setupMenu(this.menuPages[menu], menu, this.menuPages[prevMenu]);
    }

    private void paintMenu(Graphics g) {
        drawMenu(g, this.menuPages[this.currentMenu]);
    }

    private void updateMenu(int elapsed) {
        Sprite page = this.menuPages[this.currentMenu];
        // A frame width of -3 marks a multi-tap name page, and -4 marks a digit entry page.
        if (page.getPageType() == -3) {
            handleMultiTap(elapsed);
        }
        if (page.getPageType() == -4) {
            handleCodeKeys(elapsed);
        }
        if (isKeyActive(16)) {
            page.nextIndex();
        }
        if (isKeyActive(15)) {
            page.prevIndex();
        }
        if (isKeyActive(14)) {
            activateCurrentItem();
        } else if (isKeyActive(20)) {
            Object cacheValue = this.leftSoftKey;
            if (cacheValue != null) {
                // getSoftKeyAction results: -2 acts like a select, -1 goes to onSoftKey,
                // anything else is a menu to open.
                int action = page.getSoftKeyAction(cacheValue);
                if (action == -2 && cacheValue != null) {
                    activateCurrentItem();
                } else if (action == -1) {
                    onSoftKey(page, this.currentMenu, cacheValue);
                } else {
                    selectMenu(action);
                }
            }
        } else if (isKeyActive(21)) {
            Object downValue = this.rightSoftKey;
            if (downValue != null) {
                int action = page.getSoftKeyAction(downValue);
                if (action == -2 && downValue != null) {
                    activateCurrentItem();
                } else if (action == -1) {
                    onSoftKey(page, this.currentMenu, downValue);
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
            onMenuFinished(page, this.currentMenu);
            this.menuTimer = 0;
        }
        int limitB = ((int[])page.getSlot(0))[6];
        if (limitB != -1 && this.pageTimer >= limitB) {
            this.pageTimer = 0;
            toggleHint(this.currentMenu);
        }
    }

    private void activateCurrentItem() {
        Sprite page = this.menuPages[this.currentMenu];
        // Slot 3 maps the current item to a target menu. -1 means run onMenuItemSelected instead of
        // navigating.
        int next = ((int[])page.getSlot(3))[page.getCurrentIndex()];
        if (next == -1) {
            onMenuItemSelected(page, this.currentMenu);
        } else {
            selectMenu(next);
        }
    }

    private Sprite getMenuPage(int index) {
        return this.menuPages[index];
    }

    private void addMenuEntry(int index, int extra, char[] text, char[][] alt, int extra2) {
        char[][] wrapped = wrapMenuText(text, alt, getMenuPage(index).getPageType());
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
        page.allocateItems(this.eventQueue.size() / 2);
        int cur = 0;
        while (cur < this.eventQueue.size()) {
            int[] values = (int[])this.eventQueue.elementAt(cur + 1);
            page.setItem(cur / 2, (char[][])this.eventQueue.elementAt(cur + 0), values[0]);
            page.setItemTarget(cur / 2, values[1]);
            cur += 2;
        }
        this.eventQueue = null;
    }


    private void allocSounds(int count) {
        this.sounds = new Sound[count];
        this.soundData = new byte[count];
        this.soundOn = true;
        this.currentSound = -1;
        this.currentSoundPriority = 0;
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
        return loadSound(GolfMidlet.readResource(name), index);
    }

    private void stopAllSounds() {
        stopCurrentSound();
    }

    private void playSound(int index, int priority) {
        if (this.soundOn) {
            boolean allow = true;
            if (this.currentSound != -1) {
                Sound current = this.sounds[this.currentSound];
                // In the Nokia Sound API, state 0 means playing. A playing sound is only
                // interrupted by a higher priority. A different sound is stopped before the new
                // one starts.
                if (current.getState() == 0 && priority <= this.currentSoundPriority) {
                    allow = false;
                } else if (this.currentSound != index) {
                    current.stop();
                }
            }
            if (allow && this.sounds[index] != null) {
                // soundData holds the count passed to play, which loadSound sets to 1.
                this.sounds[index].play(this.soundData[index]);
                this.currentSound = index;
                this.currentSoundPriority = priority;
            }
        }
    }

    private void stopSound(int index) {
        if (this.sounds[index] != null) {
            this.sounds[index].stop();
        }
    }

    private void stopCurrentSound() {
        if (this.sounds != null && this.currentSound != -1) {
            stopSound(this.currentSound);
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
        this.resumeThread();
    }

    @Override
    public final void hideNotify() {
        // Losing visibility pauses the game, the same as an explicit pause().
        this.requestPause();
    }

    public final void start() {
        this.resumeGame();
    }

    public final void pause() {
        this.requestPause();
    }

    public final void stop() {
        this.shutdown();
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
        this.keySnapshot = new int[22];
        this.keyLock = new Object();
    }

    // Bit 0x8000000 selects the live key state instead of the per-frame snapshot.
    private boolean isKeyActive(int code) {
        // A code with bit 0x8000000 reads and consumes the live state; without it, the per-frame
        // snapshot is read. The mask clears only that bit.
        boolean fromState = (code & 0x8000000) != 0;
        int index = code & 0xF7FFFFFF;
        int[] states = fromState ? this.keyState : this.keySnapshot;
        // A live read first checks the snapshot for the same index, so a press already captured
        // this frame still counts.
        if (fromState && isKeyActive(index)) {
            return true;
        }
        // A key counts only on the frame its press is first seen. Once a snapshot has marked it
        // with bit 4 as held, it stops counting until it is pressed again.
        boolean active = (states[index] & 0x1) != 0 && (states[index] & 0x4) == 0;
        if (!active) {
            index = mapDirectionKey(index);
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
        boolean held = (this.keySnapshot[index] & 0x4) != 0 || (this.keySnapshot[index] & 0x1) != 0;
        if (!held) {
            int mapped = mapDirectionKey(index);
            if (mapped != -1) {
                held = isKeyHeld(mapped);
            }
        }
        return held;
    }

    private boolean isKeyReleased(int index) {
        boolean pressed = (this.keySnapshot[index] & 0x2) != 0;
        if (!pressed) {
            int mapped = mapDirectionKey(index);
            if (mapped != -1) {
                pressed = isKeyReleased(mapped);
            }
        }
        return pressed;
    }


    private static int keyCodeToIndex(int keyCode) {
        int index = -1;
        // Digits map to 0-9, '*' to 10 and '#' to 11. The Nokia codes -1 to -7 map to 15-18, 14,
        // 20 and 21. Indices 12, 13 and 19 are never produced.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            index = keyCode - KEY_NUM0;
        } else {
            switch (keyCode) {
                case KEY_STAR: {
                    index = 10;
                    break;
                }
                case KEY_POUND: {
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
        this.trackCheatCode(keyCode);
        // The '#'/'*' sequence matcher sees the key before the key state is recorded.
        this.keyPressTime = System.currentTimeMillis();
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
            System.arraycopy(this.keyState, 0, this.keySnapshot, 0, 22);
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
        this.randomSeed = this.randomSeed * 25214903917L + 11L & 0xFFFFFFFFFFFFL;
        // Returns state bits 16 to 47, the upper 32 bits of the 48-bit state.
        return (int)(this.randomSeed >>> 16);
    }

    private void addCheatCode(String s) {
        this.cheatCodes.addElement(s);
        // maxCheatCodeLength keeps the length of the longest entry, which caps how many digits
        // trackCheatCode accepts.
        this.maxCheatCodeLength = Math.max(s.length(), this.maxCheatCodeLength);
    }

    private void trackCheatCode(int keyCode) {
        if (keyCode == KEY_POUND) {
            // '#' always starts a fresh sequence, even in the middle of one.
            this.typedCode = new StringBuffer();
        }
        if (this.typedCode != null) {
            // Because && binds tighter than ||, the length limit applies only to digits. '*' and
            // '#' are always appended. Any other key drops the buffer.
            if (this.typedCode.length() < this.maxCheatCodeLength && keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 || keyCode == KEY_STAR || keyCode == KEY_POUND) {
                this.typedCode.append((char)keyCode);
                int indexOf = this.cheatCodes.indexOf(this.typedCode.toString());
                // On an exact match the entry's index is stored in matchedCheatCode and the buffer is
                // dropped, so a new '#' is needed to start again.
                if (indexOf != -1) {
                    this.typedCode = null;
                    this.matchedCheatCode = indexOf;
                }
            } else {
                this.typedCode = null;
            }
        }
    }

    @Override
    public final void paint(Graphics g) {
        // Drawing holds lock, so it cannot interleave with other code synchronized on the same
        // object.
        synchronized (this.lock) {
            this.paintCurrentScreen(g);
            if (this.fpsText[0] != null) {
                g.setClip(0, 0, this.width, this.height);
                // The backing box is one pixel taller than the font cell value. Anchor 20 is
                // TOP|LEFT.
                int lineHeight = this.fpsFont.getGlyphHeight() + 1;
                int i = 0;
                // Only the first message line is drawn.
                while (i < 1) {
                    char[] line = this.fpsText[0];
                    if (line != null) {
                        int textWidth = this.fpsFont.stringWidth(line, 0, line.length);
                        g.setColor(0xFFFFFF);
                        g.fillRect(0, 0, textWidth, lineHeight);
                        g.setColor(0);
                        this.fpsFont.drawString(g, line, 0, line.length, 0, 0, Graphics.TOP | Graphics.LEFT);
                    }
                    ++i;
                }
            }
        }
    }

    public final int getScaledFrameTick() {
        return this.frameTick * 100;
    }

    private int getStateTime() {
        return this.stateTicks * 100;
    }


    /**
     * Replaces the top state without changing depth. stateStack and stateTickStack hold 10
     * entries, so depth must stay below 10.
     */
    private void replaceState(int state) {
        stateStack[stateDepth] = state;
        stateTickStack[stateDepth] = stateTicks;
        enterState(state);
    }

    /**
     * enterState runs before the new state is recorded, so the tick value saved is the one left
     * after entering it.
     */
    private void pushState(int state) {
        enterState(state);
        stateDepth++;
        stateTickStack[stateDepth] = stateTicks;
        stateStack[stateDepth] = state;
    }

    /**
     * With restoreTicks, stateTicks goes back to the value recorded when the state being left was
     * entered, before the lower state is re-entered. Depth must be at least 1.
     */
    private int popState(boolean restoreTicks) {
        if (restoreTicks) {
            stateTicks = stateTickStack[stateDepth];
        }
        enterState(stateStack[--stateDepth]);
        return stateStack[stateDepth];
    }

    private int getState() {
        return stateStack[stateDepth];
    }

    /**
     * Valid only when at least two states are stacked.
     */
    private int getPreviousState() {
        return stateStack[stateDepth - 1];
    }

    // Appends an event to the circular event queue, growing it by 10 when full.
    private void queueEvent(int event) {
        progressFixed = false;
        if (eventQueueCount == 0) {
            eventRing = new int[10];
            eventQueueHead = 0;
            eventsReceived = 0;
        }
        int capacity = eventRing.length;
        if (eventQueueCount == capacity) {
            // Growing unrolls the ring so the oldest event lands at index 0. With capacity 10 and
            // head 7, slots 7..9 go to 0..2 and slots 0..6 go to 3..9.
            int tailLength = capacity - eventQueueHead;
            int[] grown = new int[capacity + 10];
            System.arraycopy(eventRing, eventQueueHead, grown, 0, tailLength);
            System.arraycopy(eventRing, 0, grown, tailLength, eventQueueHead);
            eventRing = grown;
            eventQueueHead = 0;
            capacity += 10;
        }
        int slot = (eventQueueHead + eventQueueCount) % capacity;
        eventRing[slot] = event;
        eventQueueCount++;
        eventsReceived++;
    }

    // Fraction of queued events already handled, in 20.12 fixed point; -4096 when nothing was queued.
    private int getProgress() {
        if (eventsReceived == 0) {
            return -4096;
        }
        // The shift binds looser than the minus, so this is (received - queued) << 12.
        int processed = GolfMidlet.fixedDiv(eventsReceived - eventQueueCount << 12, eventsReceived << 12);
        if (progressBase == 0) {
            return processed;
        }
        if (progressFixed) {
            return progressBase;
        }
        return progressBase + GolfMidlet.fixedMul(4096 - progressBase, processed);
    }

    public final void run() {
        MIDlet midlet = GolfMidlet.getInstance();
        appVersion = midlet.getAppProperty("MIDlet-Version");
        if (appVersion == null) {
            appVersion = "?.?.?";
        }
        appName = midlet.getAppProperty("MIDlet-Name");
        if (appName == null) {
            appName = "??";
        }
        resetScroll();
        beginStartup();
        frameStart = System.currentTimeMillis();
        long fpsTimer = System.currentTimeMillis();
        int framesCounted = 0;
        while (running) {
            if (matchedCheatCode != -1) {
                if (matchedCheatCode == 0) {
                    // Command 0 toggles the FPS readout. A null fpsText[0] means hidden, and any
                    // non-null value is replaced once a second below.
                    this.fpsText[0] = this.fpsText[0] == null ? "N/A".toCharArray() : null;
                } else {
                    runCheatCode((String) cheatCodes.elementAt(matchedCheatCode));
                }
                matchedCheatCode = -1;
            }
            snapshotKeys();
            if (!eventsPaused && eventQueueCount > 0) {
                long batchStart = System.currentTimeMillis();
                // handle queued events for at most 100 ms per frame
                do {
                    // A false result ends the game loop, but the rest of this batch is still
                    // handled.
                    if (!runLoadStep(eventRing[eventQueueHead])) {
                        running = false;
                    }
                    eventQueueHead = (eventQueueHead + 1) % eventRing.length;
                    // When the queue empties, the array is dropped, so the next queueEvent
                    // reallocates it and resets the counters.
                    if (--eventQueueCount <= 0) {
                        eventQueueCount = 0;
                        eventRing = null;
                        break;
                    }
                } while (System.currentTimeMillis() - batchStart < 100L);
            } else {
                // This also runs while events are paused with some still queued, so getProgress
                // reports -4096 in that case.
                eventsReceived = 0;
            }
            synchronized (lock) {
                update();
            }
            refreshCanvas();
            framesCounted++;
            stateTicks++;
            frameTick++;
            boolean firstWait;
            synchronized (this) {
                // pauseState: 0 runs, 1 asks for a pause, 2 is paused inside wait(), 3 means a
                // resume came before the loop reached the pause. A pending pause is honoured here,
                // after a full frame has been updated and painted.
                if (pauseState == 1) {
                    pauseRound();
                    pauseState = 2;
                    try {
                        wait();
                    } catch (Exception e) {}
                } else if (pauseState == 3) {
                    pauseRound();
                    pauseState = 0;
                }
                firstWait = true;
            }
            while (true) {
                long now;
                // Frames are paced to 100 ms. The first pass always sleeps at least 1 ms, so the
                // thread yields even when a frame ran late.
                int delay = (int) (100L - ((now = System.currentTimeMillis()) - frameStart));
                if (firstWait) {
                    delay = Math.max(1, delay);
                    firstWait = false;
                }
                if (delay <= 0) {
                    // The next frame is timed from when this wait ended, not from when the frame
                    // was due, so late frames are not caught up.
                    frameStart = now;
                    char[][] fpsText = this.fpsText;
                    if (now - fpsTimer > 1000L) {
                        fpsTimer = now;
                        if (fpsText[0] != null) {
                            fpsText[0] = Integer.toString(framesCounted).toCharArray();
                        }
                        framesCounted = 0;
                    }
                    break;
                }
                try {
                    Thread.sleep(delay);
                } catch (Exception e) {}
            }
        }
        // Reached only after running is cleared, either by a failed event or by shutdown.
        GolfMidlet.getInstance().notifyDestroyed();
    }

    private synchronized void resumeGame() {
        if (gameThread == null && running) {
            pauseState = 0;
            gameThread = new Thread(this);
            gameThread.start();
            return;
        }
        resumeThread();
    }

    /**
     * Only state 2 is blocked in wait(), so only then does notifyAll() matter. A pause that has
     * not been reached yet is turned into 3, so the loop skips the wait instead of sleeping
     * forever.
     */
    private synchronized void resumeThread() {
        if (pauseState == 1) {
            pauseState = 3;
            return;
        }
        if (pauseState != 3) {
            pauseState = 0;
            notifyAll();
        }
    }

    private synchronized void requestPause() {
        stopAllSounds();
        // A thread already parked in wait() stays at 2, so a second pause cannot reset it to 1.
        if (running && pauseState != 2) {
            pauseState = 1;
        }
    }

    /**
     * running is cleared before the wake-up, so a thread parked in wait() leaves the loop and
     * reaches notifyDestroyed(). The save happens after that.
     */
    private void shutdown() {
        running = false;
        resumeThread();
        saveGame();
    }

    private boolean saveGame() {
        // Nothing is written until loadGame has run, so defaults never replace the stored record
        // before it was read. loadGame sets the flag even when there is no record or reading
        // fails.
        if (!saveLoaded) {
            return false;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        boolean saved = false;
        try {
            try {
                writeState(out);
                out.flush();
                saved = trySaveRecord(bytes.toByteArray());
            } finally {
                out.close();
            }
        } catch (Exception e) {}
        return saved;
    }

    private void loadGame() {
        byte[] record;
        if ((record = loadSaveRecord()) != null) {
            ByteArrayInputStream bytes = new ByteArrayInputStream(record);
            DataInputStream in = new DataInputStream(bytes);
            try {
                try {
                    readState(in);
                } finally {
                    in.close();
                }
            } catch (Exception e) {}
        }
        saveLoaded = true;
    }

    /**
     * Checkpoints above 4 never save.
     */
    private boolean saveAtCheckpoint(int checkpoint) {
        if (checkpoint <= 4) {
            return saveGame();
        }
        return false;
    }

    // Replaces "$n" with params[n], then splits the text into lines no wider than maxWidth.
    private static char[][] wrapText(Sprite font, char[] text, int maxWidth, char[][] params) {
        if (params != null && params.length > 0) {
            int length = text.length;
            boolean afterDollar = false;
            StringBuffer buffer = new StringBuffer();
            int copiedUpTo = 0;
            for (int pos = 0; pos < length; pos++) {
                char ch = text[pos];
                if (ch == '$') {
                    afterDollar = true;
                } else if (afterDollar && ch >= '0' && ch <= '9' && ch - '0' < params.length) {
                    // pos - 1 leaves out the '$' itself.
                    buffer.append(text, copiedUpTo, pos - 1 - copiedUpTo);
                    char[] param = params[ch - '0'];
                    buffer.append(param, 0, param.length);
                    copiedUpTo = pos + 1;
                    afterDollar = false;
                }
            }
            buffer.append(text, copiedUpTo, length - copiedUpTo);
            char[] replaced = new char[buffer.length()];
            buffer.getChars(0, buffer.length(), replaced, 0);
            text = replaced;
        }
        int length = text.length;
        Vector lines = new Vector(10);
        // Empty text still yields one empty line, so callers always get at least one row.
        if (text.length == 0) {
            lines.addElement(text);
        } else {
            StringBuffer line = new StringBuffer();
            int lineStart = 0;
            int lastSpace = -1;
            for (int pos = 0; pos < length; pos++) {
                char ch = text[pos];
                // A '\n' ends the line and is not copied into it.
                boolean endLine = ch == '\n';
                if (!endLine) {
                    line.append(ch);
                }
                if (ch == ' ' || pos == length - 1 || ch == '\n') {
                    // The width is measured only at spaces, newlines and the last char, covering
                    // lineStart..pos. When it is too wide, the line is cut back to the previous
                    // space, and pos rewinds so the loop resumes just after that space.
                    if (font.stringWidth(text, lineStart, pos - lineStart) >= maxWidth) {
                        if (lastSpace != -1) {
                            line.delete(lastSpace - lineStart, pos - lineStart + 1);
                            pos = lastSpace;
                        } else {
                            // no space to break at: cut the word where it gets too wide
                            for (int cut = 0; cut < pos - lineStart; cut++) {
                                if (font.stringWidth(text, lineStart, cut) >= maxWidth) {
                                    line.delete(cut, pos - lineStart + 1);
                                    pos = lineStart + cut - 1;
                                }
                            }
                        }
                        endLine = true;
                    } else if (pos != length - 1 && ch != '\n') {
                        lastSpace = pos;
                    } else {
                        endLine = true;
                    }
                }
                if (endLine) {
                    int lineLength;
                    char[] chars = new char[lineLength = line.length()];
                    line.getChars(0, lineLength, chars, 0);
                    line = new StringBuffer();
                    lines.addElement(chars);
                    lastSpace = -1;
                    lineStart = pos + 1;
                }
            }
        }
        char[][] result = new char[lines.size()][];
        lines.copyInto(result);
        return result;
    }

    private void initialize() {
        pauseState = 0;
        lock = new Object();
        maxCheatCodeLength = 0;
        cheatCodes = new Vector();
        matchedCheatCode = -1;
        stateTickStack = new int[10];
        stateStack = new int[10];
        stateDepth = 0;
        eventsPaused = false;
        fpsText = new char[1][];
        allocKeyState();
        loadTables();
        fpsFont = new Sprite(72, (Object) null);
        addCheatCode("#2005");
        running = true;
    }

    private void loadStringGroup(int group, boolean force) {
        if (force || this.stringGroup != group) {
            // Strings are released before reading, so a failed read leaves strings null rather
            // than the old group.
            strings = null;
            int language = languageIndex == -1 ? 0 : languageIndex;
            // languagePath holds one 9-char path per language. Index -1 falls back to language 0.
            readStrings(languagePath.substring(language * 9, language * 9 + 9), group);
            this.stringGroup = group;
        }
    }

    private char[] getString(int id) {
        char[] text;
        // An empty entry is shown as the "!MTF!" marker instead of blank text.
        if ((text = strings[id - stringsOffset]).length == 0) {
            text = "!MTF!".toCharArray();
        }
        return text;
    }

    /**
     * Layout: a short group count, then a (first, end) int pair per group, then UTF strings
     * numbered across all groups. Strings before first are read and discarded. Read errors are
     * swallowed, and anything loaded before the error is still kept.
     */
    private void readStrings(String path, int group) {
        Vector loaded = new Vector();
        try {
            DataInputStream stream = GolfMidlet.openResource(path);
            try {
                int[] table = new int[stream.readShort() * 2];
                for (int index = 0; index < table.length; index++) {
                    table[index] = stream.readInt();
                }
                int first = table[group * 2];
                int end = table[group * 2 + 1];
                // getString subtracts this, so callers pass the global id of a string.
                stringsOffset = first;
                String line;
                for (int index = 0; index < end && (line = stream.readUTF()) != null; index++) {
                    if (index >= first) {
                        loaded.addElement(line.toCharArray());
                    }
                }
            } finally {
                stream.close();
            }
        } catch (Exception e) {}
        if (loaded.size() > 0) {
            strings = new char[loaded.size()][];
            loaded.copyInto(strings);
        }
    }

    private void setup(Object context) {
        initialize();
    }

    private GameView(Object first, Object second, Object third, Object fourth, Object fifth) {
        this(null, null, null, null, null, null);
    }

    private GameView(Object first, Object second, Object third, Object fourth, Object fifth, Object sixth, Object seventh) {
        this(null, null, null, null, null);
        setup(first);
    }

    private GameView(Object first, Object second, Object third, Object fourth, Object fifth, Object sixth, Object seventh, Object eighth, Object ninth) {
        this(null, null, null, null, null, null, null);
    }

    private void initCourseData() {
        // Fixed point with 4096 as 1.0: powers are 10, 15, 20 and 5, and offsets are -4, -2, -1
        // and 0. The first angle is 3216 * 1.5 = 4824, negated.
        clubPowerTable = new int[]{40960, 61440, 81920, 20480};
        clubBackspinTable = new int[]{-16384, -8192, -4096, 0};
        clubSideSpinTable = new int[]{12288, 12288, 12288, 24576};
        clubLoftTable = new int[]{-GolfMidlet.fixedMul(3216, 6144), -3216, -1608, 0};
        courseLocked = new boolean[5];
        // Courses 2..4 start unlocked. Courses 0 and 1 start locked.
        for (int course = 2; course < 5; course++) {
            courseLocked[course] = true;
        }
        resetScores(false);
        courseFirstHole = new int[5];
        courseFirstHole[0] = 19;
        courseFirstHole[1] = 1;
        courseFirstHole[2] = 10;
        courseFirstHole[3] = 23;
        courseFirstHole[4] = 32;
        levelIds = new int[5];
        levelIds[0] = 6;
        levelIds[1] = 0;
        levelIds[2] = 1;
        levelIds[3] = 2;
        levelIds[4] = 3;
        // par of each hole, nine per course
        holePars = new byte[36];
        holePars[0] = 3;
        holePars[1] = 3;
        holePars[2] = 3;
        holePars[3] = 4;
        holePars[4] = 4;
        holePars[5] = 4;
        holePars[6] = 5;
        holePars[7] = 4;
        holePars[8] = 3;
        holePars[9] = 3;
        holePars[10] = 4;
        holePars[11] = 4;
        holePars[12] = 3;
        holePars[13] = 5;
        holePars[14] = 3;
        holePars[15] = 4;
        holePars[16] = 4;
        holePars[17] = 5;
        holePars[18] = 3;
        holePars[19] = 4;
        holePars[20] = 4;
        holePars[21] = 4;
        holePars[22] = 3;
        holePars[23] = 3;
        holePars[24] = 5;
        holePars[25] = 4;
        holePars[26] = 3;
        holePars[27] = 4;
        holePars[28] = 3;
        holePars[29] = 3;
        holePars[30] = 2;
        holePars[31] = 3;
        holePars[32] = 3;
        holePars[33] = 4;
        holePars[34] = 4;
        holePars[35] = 3;
        tourCourse = -1;
        tourHole = -1;
    }

    /**
     * underPar = 12 + par - strokes. The multiplier is 1 below 0, 1+u for 0..9, 15 or 20 for
     * 10..11, 200 at 12, 500 at 13, 1000..6000 in steps of 500 for 14..24, and 6000 from 25 on.
     * Par 4 in 4 strokes gives u = 12 and 200.
     */
    private int getScoreMultiplier(int strokes) {
        int underPar;
        if ((underPar = 12 + getPar(currentHole - getCourseFirstHole()) - strokes) < 0) {
            return 1;
        }
        if (underPar < 10) {
            return 1 + underPar;
        }
        if (underPar < 12) {
            return 10 + (underPar - 10 + 1) * 5;
        }
        if (underPar < 13) {
            return 200;
        }
        if (underPar < 14) {
            return 500;
        }
        if (underPar < 25) {
            return 500 + (underPar - 14 + 1) * 500;
        }
        return 6000;
    }

    // Returns strokes, bonus and score of the current hole for the given player.
    private int[] getHoleResult(int player) {
        int[] result = new int[3];
        int hole = currentHole - getCourseFirstHole();
        int base = getPar(hole) + currentCourse;
        // Rows are player + 2 * scoreSlot in the 4-row tables. Slot 1 is used by mode 0 and slot
        // 0 by other modes, so the two kinds of scores never overwrite each other.
        result[0] = holeStrokes[player + 2 * scoreSlot][hole];
        result[1] = holeBonuses[player + 2 * scoreSlot][hole];
        // Example: par 4, course 2, bonus 1000, 4 strokes gives (6 + 2) * 200 = 1600, and then
        // 1600 * 6 / 4 = 2400. Integer division truncates after the multiply.
        result[2] = (base + result[1] / 500) * getScoreMultiplier(result[0]);
        result[2] = result[2] * 6 / 4;
        return result;
    }

    /**
     * Course 0 has par 1 on every hole. Courses 1..4 read nine entries each from holePars.
     */
    private int getPar(int hole) {
        if (currentCourse == 0) {
            return 1;
        }
        return holePars[(currentCourse - 1) * 9 + hole];
    }

    private int getCourseFirstHole() {
        return courseFirstHole[currentCourse];
    }

    private char[] getCourseLabel(int course) {
        switch (course) {
            case 0:
                return getString(-1);
            case 1:
            case 2:
            case 3:
            case 4:
                return getString(174);
            case 5:
            case 6:
                return getString(-1);
            default:
                return null;
        }
    }

    private int sumRow(int[][] table, int player) {
        int sum = 0;
        for (int hole = 0; hole < 9; hole++) {
            sum += table[player + 2 * scoreSlot][hole];
        }
        return sum;
    }

    private void addHoleBonus(int player, int amount) {
        int hole = currentHole - getCourseFirstHole();
        holeBonuses[player + 2 * scoreSlot][hole] += amount;
    }

    private static int getResultOffset(int course) {
        switch (course) {
            case 5:
            case 6:
                return -1;
            default:
                return 0;
        }
    }

    private void startRound(int mode, int course) {
        // Course numbers of 5 and above play course 4 with replayLastHole set, and that path leaves
        // the scores untouched.
        if (course >= 5) {
            course = 4;
            replayLastHole = true;
        } else {
            replayLastHole = false;
        }
        if (mode == 0) {
            scoreSlot = 1;
            if (!replayLastHole) {
                // Mode 0 starts a new tour, clearing the total, when none is active. An active
                // tour without a resume point clears the hole tables but keeps tourTotal.
                if (!isTourActive()) {
                    resetScores(true);
                    tourCourse = 1;
                } else if (tourHole == -1) {
                    resetScores(false);
                }
            }
        } else {
            scoreSlot = 0;
            resetScores(false);
        }
        layoutReady = true;
        resetScroll();
        // Mode and course are set before pushState, so enterState already sees them.
        this.gameMode = mode;
        this.currentCourse = course;
        pushState(2);
    }

    private boolean isTourActive() {
        if (tourCourse != -1) {
            return true;
        }
        return false;
    }

    /**
     * Only the two rows of the current scoreSlot are cleared, so scoreSlot must be set first.
     */
    private void resetScores(boolean resetTotal) {
        if (holeStrokes == null) {
            holeStrokes = new int[4][9];
            holeBonuses = new int[4][9];
            holeScores = new int[4][9];
        }
        for (int row = scoreSlot * 2; row < 2 * (scoreSlot + 1); row++) {
            holeStrokes[row] = new int[9];
            holeBonuses[row] = new int[9];
            holeScores[row] = new int[9];
        }
        if (resetTotal) {
            tourTotal = 0;
        }
    }

    private void loadPacks() {
        String[] packs = {"/a.ton", ""};
        if (packData == null) {
            allocSounds(packs.length / 2);
        }
        // packData is replaced by an empty array on every call. allocSounds runs only on the
        // first call, when packData is still null.
        packData = new byte[0];
        for (int index = 0; index < packs.length; index += 2) {
            if (!isSoundLoaded(index / 2)) {
                loadSoundByName(packs[index], packs[index + 1], index / 2);
            }
        }
    }

    private void startSound(int index) {
        playSound(index, 0);
    }

    private void allocateEntities(int staticCapacity, int sortedCapacity) {
        staticEntities = new Animator[staticCapacity];
        sortedEntities = new Animator[sortedCapacity];
        // The overlay layer holds at most 6 entities.
        overlayEntities = new Animator[6];
        overlayEntityCount = 0;
    }

    private void freeEntities() {
        staticEntities = null;
        staticEntityCount = 0;
        sortedEntities = null;
        sortedEntityCount = 0;
        overlayEntities = null;
        overlayEntityCount = 0;
    }

    private void addStaticEntity(Animator entity) {
        // There is no bounds check; capacity comes from allocateEntities.
        staticEntities[staticEntityCount++] = entity;
    }

    // Adds the visible entities of a layer that overlap the given rectangle;
    // layer 0 is sorted by baseX, so only a slice of it is scanned.
    private Vector collectEntities(Vector result, int left, int top, int width, int height, int layer) {
        Animator[] entities;
        int first;
        int end;
        switch (layer) {
            case 0:
                // Layer 0 is sorted by baseX, so binary search bounds the scan. The 80-unit
                // margin on each side keeps entities near the edge in the rectangle test.
                first = findFirstIndex(entities = this.sortedEntities, sortedEntityCount, left - 80);
                end = findLastIndex(entities, sortedEntityCount, left + width + 80) + 1;
                break;
            case 2:
                entities = overlayEntities;
                first = 0;
                end = overlayEntityCount;
                break;
            default:
                entities = staticEntities;
                first = 0;
                end = staticEntityCount;
                break;
        }
        for (int index = first; index < end; index++) {
            Animator entity;
            if ((entity = entities[index]).visible && GolfMidlet.rectsOverlap(left, top, left + width, top + height, entity.x, entity.y, entity.x + entity.width, entity.y + entity.height)) {
                result.addElement(entity);
            }
        }
        return result;
    }

    /**
     * Returns the first index whose baseX reaches key. When no match is found, the result is 0
     * if the search ended low and count - 1 otherwise.
     */
    private static int findFirstIndex(Animator[] entities, int count, int key) {
        int low = 0;
        int high = count - 1;
        while (low <= high) {
            int mid = (low + high) / 2;
            Animator current = entities[mid];
            Animator previous = null;
            if (mid - 1 >= 0) {
                previous = entities[mid - 1];
            }
            if (current.baseX >= key && previous != null && previous.baseX < key || previous == null && current.baseX > key) {
                return mid;
            }
            if (key <= current.baseX) {
                high = mid - 1;
                continue;
            }
            low = mid + 1;
        }
        if (low == 0) {
            return 0;
        }
        return count - 1;
    }

    /**
     * Mirror of findFirstIndex: the last index whose baseX does not pass key.
     */
    private static int findLastIndex(Animator[] entities, int count, int key) {
        int low = 0;
        int high = count - 1;
        while (low <= high) {
            int mid = (low + high) / 2;
            Animator current = entities[mid];
            Animator next = null;
            if (mid + 1 <= count - 1) {
                next = entities[mid + 1];
            }
            if (current.baseX <= key && next != null && next.baseX > key || next == null && current.baseX < key) {
                return mid;
            }
            if (key >= current.baseX) {
                low = mid + 1;
                continue;
            }
            high = mid - 1;
        }
        if (low == 0) {
            return 0;
        }
        return count - 1;
    }

    private Vector collectNearby(Vector result, int[] position) {
        // Position is fixed point in 24-pixel cells. Height is subtracted from y so raised objects
        // are looked up higher on screen. For example, x = 2.5 (10240) gives 60.
        int left = GolfMidlet.fixedMul(position[0], 24 << 12) >> 12;
        int top = GolfMidlet.fixedMul(position[1] - position[2], 24 << 12) >> 12;
        collectEntities(result, left, top, 24, 24, 0);
        collectEntities(result, left, top, 24, 24, 1);
        return result;
    }

    private Animator findEntity(int type, int value) {
        for (int index = 0; index < sortedEntityCount; index++) {
            Animator entity;
            int entityType = (entity = sortedEntities[index]).type;
            int entityValue = entity.spareC;
            if (entityType == type && value == entityValue) {
                return entity;
            }
        }
        return null;
    }

    private void activateEntity(Animator entity) {
        int type;
        // Type 2 switches to its target animation only when it is not already playing, so the
        // animation is not restarted.
        if ((type = entity.type) == 2) {
            entity.animated = true;
            if (entity.sequence != entity.spareC) {
                entity.play(entity.spareC, entity.spareD, 0, true);
            }
        } else if (type == 4 && entity.spareC == currentHole) {
            finishHole();
            if (entity.spareD != 255) {
                entity.animated = true;
                entity.play(entity.spareD, entity.spareB == 11 ? 1 : 0, 0, true);
            }
        }
        // Runs for every entity, whether or not it was activated.
        scoreHitObject(entity);
    }

    private GameView(Object first, Object second, Object third, Object fourth, Object fifth, Object sixth, Object seventh, Object eighth) {
        this(null, null, null, null, null, null, null, null, null);
    }

    /**
     * Drops every map reference so the arrays and images can be collected before the next map is
     * loaded.
     */
    private void freeMap() {
        holeData = null;
        tileKinds = null;
        tileVariants = null;
        tileSurfaces = null;
        tileRotations = null;
        tileOverlays = null;
        cellTiles = null;
        cellHeights = null;
        tileSheet = null;
        overlaySheet = null;
        cupMax = null;
        cupMin = null;
        cupCenter = null;
        cupSprite = null;
        tileColors = null;
        holeBounds = null;
        boundSprites = null;
    }

    private void loadTown() {
        String mapFile = "/town.ugm";
        String tilesImage = "/town.png";
        String overlayData = "/downtownOverlays.uspac";
        String overlayImage = "/downtownOverlays.png";
        String objectData = "/townObj.uspac";
        String objectImage = "/townObj.png";
        backgroundColor = 3031897;
        tilesPerRow = 16;
        colorTileStart = 16;
        tileSheet = new Sprite(GolfMidlet.loadImage(tilesImage));
        Sprite objects = Sprite.load(objectData, objectImage, null, null, false, false);
        overlaySheet = Sprite.load(overlayData, overlayImage, null, null, false, false);
        Sprite.load("/girderOverlay.uspac", "/girderOverlay.png", null, null, false, false);
        loadLevel(mapFile, objects);
        holeBounds = new int[108];
        boundSprites = new Animator[18];
        // -1 means no hole is selected yet.
        currentHole = -1;
    }

   public int aimCol;
   public int aimRow;

   private void loadLevel(String path, Sprite sprite) {
      try {
         DataInputStream stream = GolfMidlet.openResource(path);

         try {
            int count;
            byte[] ids = new byte[count = stream.readUnsignedByte()];
            byte[] kinds = new byte[count];
            byte[] variants = new byte[count];
            byte[] surfaces = new byte[count];
            short[] rotations = new short[count];
            byte[] links = new byte[count];

            for (int index = 0; index < count; ++index) {
               // A stored 0 becomes -1 here, which is how a missing id or link is encoded. The
               // same applies to links below.
               ids[index] = (byte) (stream.readUnsignedByte() - 1);
               kinds[index] = (byte) stream.readUnsignedByte();
               variants[index] = (byte) stream.readUnsignedByte();
               surfaces[index] = (byte) stream.readUnsignedByte();
               rotations[index] = (short) GolfMidlet.rotationCode(stream.readUnsignedByte());
               links[index] = (byte) (stream.readUnsignedByte() - 1);
            }

            int valueCount;
            // A count of 0 keeps the previous tileColors array.
            if ((valueCount = stream.readUnsignedByte()) != 0) {
               this.tileColors = new int[valueCount];
            }

            for (int index = 0; index < valueCount; ++index) {
               this.tileColors[index] = stream.readInt();
            }

            // ground layer entries come first, then upper layer entries
            byte[] tiles = new byte[3200];

            for (int index = 0; index < 3200; index += 2) {
               tiles[index] = (byte) stream.readUnsignedByte();
            }

            for (int index = 1; index < 3200; index += 2) {
               tiles[index] = (byte) stream.readUnsignedByte();
            }

            // each byte read fills one nibble, low nibble first
            byte[] heights = new byte[800];
            int index = 0;
            int half = 0;

            // Each height byte from the stream fills one nibble and is not masked, so it must be
            // 0..15. The index advances only after the high nibble is filled. For example, bytes 3
            // then 5 give heights[0] = 0x53, so cell 0 has height 3 and cell 1 has height 5.
            while (index < heights.length) {
               heights[index] |= stream.readUnsignedByte() << half * 4;
               index += half;
               half ^= 1;
            }

            int[][] paths = new int[stream.readUnsignedByte()][];

            for (int pathIndex = 0; pathIndex < paths.length; ++pathIndex) {
               paths[pathIndex] = new int[stream.readUnsignedByte()];

               for (int valueIndex = 0; valueIndex < paths[pathIndex].length; ++valueIndex) {
                  paths[pathIndex][valueIndex] = stream.readInt();
               }
            }

            int objectTotal = stream.readUnsignedByte();
            int spriteTotal = stream.readUnsignedByte();
            this.allocateEntities(spriteTotal + 1 + 2 + 2, objectTotal - spriteTotal);

            for (int objectIndex = 0; objectIndex < objectTotal; ++objectIndex) {
               int objectFlags = stream.readUnsignedByte();
               int frame = stream.readUnsignedByte();
               Animator animator = new Animator(sprite, frame, (objectFlags & 0x80) != 0, objectFlags & ~0x80, false);
               animator.worldPosition = new int[]{GolfMidlet.fixedDiv(stream.readShort() << 12, 24576), GolfMidlet.fixedDiv(stream.readShort() << 12, 24576) + 1, GolfMidlet.fixedDiv(stream.readShort() << 12, 24576)};
               animator.spareB = stream.readUnsignedByte();
               animator.spareC = stream.readUnsignedByte();
               animator.spareD = stream.readUnsignedByte();
               byte pathIndex;
               // -2 means the object has no path. Any other value must index one of the path
               // tables read above, which is why paths are read before objects.
               if ((pathIndex = stream.readByte()) != -2) {
                  animator.collisionShapes = paths[pathIndex];
               }

               animator.restitution = 2867;
               // Objects with spareB 6 or 7 go through addStaticEntity. All others are appended to
               // objects.
               if (animator.spareB != 6 && animator.spareB != 7) {
                  this.sortedEntities[this.sortedEntityCount++] = animator;
               } else {
                  this.addStaticEntity(animator);
               }
            }

            // The tile and height fields are replaced only after the whole stream has been read.
            // tileColors and the object list are changed earlier, so an exception part way
            // through leaves the old tiles with new objects.
            this.holeData = ids;
            this.tileKinds = kinds;
            this.tileVariants = variants;
            this.tileSurfaces = surfaces;
            this.tileRotations = rotations;
            this.tileOverlays = links;
            this.cellTiles = tiles;
            this.cellHeights = heights;
         } finally {
            stream.close();
         }
      } catch (Exception e) {
      }

   }

   /**
    * Row 0 always counts as an edge. Any other cell is an edge when it is lower than the cell
    * above it.
    */
   private boolean isStepEdge(int col, int row) {
      boolean edge = false;
      if (row != 0) {
         if (this.getTileHeight(col, row) < this.getTileHeight(col, row - 1)) {
            edge = true;
         }
      } else {
         edge = true;
      }

      return edge;
   }

   private void setupHole(int hole) {
      this.cupMin = new int[3];
      this.cupMax = new int[3];
      this.cupCenter = new int[3];
      this.cupSprite = this.findSpriteBounds(4, hole, this.cupMin, this.cupMax);
      this.findCenter(4, hole, this.cupCenter);
      this.aimCol = this.cupCenter[0] >> 12;
      this.aimRow = this.cupCenter[1] >> 12;
   }

   // flood fills the open area around the cell and returns its bounds in fixed point
   private int[] computeBounds(int col, int row) {
      // The search starts at the row shifted down by the cell's height, which is where the upper
      // layer of that cell is drawn.
      int startRow = row + this.getTileHeight(col, row);
      int stackSize = 0;
      byte[] stackCols = new byte[64];
      byte[] stackRows = new byte[64];
      boolean[] visited = new boolean[1600];
      int maxCol = col;
      int minCol = col;
      int maxRow = startRow;
      int minRow = startRow;
      stackCols[0] = (byte) col;
      stackRows[0] = (byte) startRow;
      stackSize++;

      while (stackSize > 0) {
         stackSize--;
         byte x = stackCols[stackSize];
         int y;

         for (y = stackRows[stackSize]; y >= 0 && this.isOpen(x, y) && !visited[x + y * 40]; y--) {
         }

         y++;
         minRow = Math.min(minRow, y);
         boolean leftQueued = false;
         boolean rightQueued = false;

         for (; y < 40 && this.isOpen(x, y) && !visited[x + y * 40]; y++) {
            visited[x + y * 40] = true;
            // Only one entry is queued per contiguous open run beside the column. The flag is
            // cleared when the neighbour becomes blocked, so the next run gets its own entry.
            if (!leftQueued && x > 0 && this.isOpen(x - 1, y) && !visited[x - 1 + y * 40]) {
               minCol = Math.min(minCol, x - 1);
               stackCols[stackSize] = (byte) (x - 1);
               stackRows[stackSize] = (byte) y;
               stackSize++;
               leftQueued = true;
            } else if (leftQueued && x > 0 && !this.isOpen(x - 1, y)) {
               leftQueued = false;
            }

            if (!rightQueued && x < 39 && this.isOpen(x + 1, y) && !visited[x + 1 + y * 40]) {
               maxCol = Math.max(maxCol, x + 1);
               stackCols[stackSize] = (byte) (x + 1);
               stackRows[stackSize] = (byte) y;
               stackSize++;
               rightQueued = true;
            } else if (rightQueued && x < 39 && !this.isOpen(x + 1, y)) {
               rightQueued = false;
            }
         }

         maxRow = Math.max(maxRow, y);
      }

      return new int[]{minCol << 12, minRow << 12, maxCol + 1 << 12, maxRow << 12};
   }

   private boolean isOpen(int col, int row) {
      if ((this.tileKinds[this.getTileIndex(col, row, 0)] & 0x80) != 0 && this.getTileIndex(col, row, 1) != 0) {
         return true;
      }

      return false;
   }

   /**
    * Returns 0 when the ground tile lacks the 0x80 flag and -1 when the upper layer is empty. It
    * returns 15 when the upward walk runs past row 0; getTileKind treats 15 as a sentinel.
    */
   private int findGroundLevel(int col, int row) {
      int level = 0;
      if ((this.tileKinds[this.getTileIndex(col, row, 0)] & 0x80) != 0) {
         int result;
         if (this.getTileIndex(col, row, 1) == 0) {
            result = -1;
         } else {
            int steps;
            for (steps = 0; this.isStepEdge(col, row + steps); ++steps) {
            }

            int base = 0;
            if ((this.tileKinds[this.getTileIndex(col, row + steps, 0)] & 0x80) != 0) {
               base = this.getTileHeight(col, row + steps);
            }

            int remaining = base + steps;

            while (remaining > 0 && --row >= 0) {
               if (!this.isStepEdge(col, row)) {
                  --remaining;
               }
            }

            result = row == -1 ? 15 : this.getTileHeight(col, row);
         }

         level = result;
      }

      return level;
   }

   /**
    * Even cells use the low nibble. For example, col 3 row 1 is cell 43, which reads the high
    * nibble of byte 21.
    */
   private int getTileHeight(int col, int row) {
      byte[] heights = this.cellHeights;
      int cell = row * 40 + col;
      int index = cell / 2;
      int shift = cell % 2 * 4;
      return heights[index] >>> shift & 0xf;
   }

   /**
    * Cells outside the 40x40 grid give -1. The upper-layer surface for depth d is stored d rows
    * above the cell.
    */
   private int getTileKind(int col, int row, int depth) {
      byte kind = 0;
      int result;
      if (col >= 0 && row >= 0 && col < 40 && row < 40) {
         if (depth < 0) {
            int ground;
            if ((ground = this.findGroundLevel(col, row)) != 15) {
               if (depth >= ground) {
                  return kind;
               }

               if (depth < -1) {
                  return 62;
               }

               if ((kind = this.tileSurfaces[this.getTileIndex(col, row, 0)]) == 87 || kind == 37 || kind == 16) {
                  return kind;
               }
            }

            return 1;
         }

         int ground;
         if ((ground = this.findGroundLevel(col, row)) == 15) {
            int upperRow;
            if ((upperRow = row - depth) >= 0 && (kind = this.tileSurfaces[this.getTileIndex(col, upperRow, 1)]) != 0) {
               return kind;
            }

            return 1;
         }

         if (ground > 0 && depth < ground) {
            for (int step = 1; this.isStepEdge(col, row - ground + step); step++) {
               if (ground - step == depth) {
                  kind = this.tileSurfaces[this.getTileIndex(col, row - depth, 1)];
                  break;
               }
            }

            if (kind == 0) {
               kind = this.tileSurfaces[this.getTileIndex(col, row - ground, 1)];
            }

            if (depth == 0 && (kind == 4 || kind == 6)) {
               kind = this.tileSurfaces[this.getTileIndex(col, row, 0)];
            }

            if (kind == 0 && depth < ground) {
               kind = 1;
            }

            return kind;
         }

         if (depth > 0 && depth == ground) {
            if ((kind = this.tileSurfaces[this.getTileIndex(col, row - depth, 1)]) != 3 && kind != 4 && kind != 5 && kind != 6 && kind != 87 && kind != 16
                  && kind != 37) {
               return kind;
            }

            result = 0;
         } else {
            if (depth != 0 || (kind = this.tileSurfaces[this.getTileIndex(col, row, 0)]) != 87 && kind != 16 && kind != 37) {
               return kind;
            }

            result = 0;
         }
      } else {
         result = -1;
      }

      // The result is narrowed to a byte like every other return value.
      kind = (byte) result;
      return kind;
   }

   private int getTileIndex(int col, int row, int layer) {
      // The mask makes tile indices 0..255 rather than signed.
      return this.cellTiles[(row * 40 + col) * 2 + layer] & 0xff;
   }

   /**
    * A non-negative cell[2] reads the upper layer, d rows up. Kind 1 swaps the tile for the index
    * in its variant field. Kind 4 counts only when its variant equals currentHole. Any other
    * tile is left unchanged and false is returned.
    */
   private boolean hitSpecialTile(int[] cell) {
      boolean handled = false;
      int layer;
      int col;
      int row;
      if (cell[2] >= 0) {
         layer = 1;
         col = cell[0];
         row = cell[1] - cell[2];
      } else {
         layer = 0;
         col = cell[0];
         row = cell[1];
      }

      int tile = this.getTileIndex(col, row, layer);
      int kind;
      if ((kind = this.tileKinds[tile] & ~0x80) == 1) {
         byte replacement = this.tileVariants[tile];
         this.cellTiles[(row * 40 + col) * 2 + layer] = replacement;
         // A cell is 24 pixels, so +12 places the popup at the cell centre.
         this.addScorePopup(col * 24 + 12, row * 24 + 12, 250);
      } else {
         if (kind != 4 || this.tileVariants[tile] != this.currentHole) {
            return handled;
         }

         int x = col * 24;
         int y = row * 24;
         if (this.getState() == 15) {
            this.addScorePopup(x + 12, y + 12, 250);
         }

         this.finishHole();
      }

      handled = true;
      return handled;
   }

   private Animator findCenter(int type, int id, int[] out) {
      int[] first = GolfMidlet.popVector();
      int[] second = GolfMidlet.popVector();
      Animator found;
      if (type != 3 && type != 4) {
         found = this.findSpriteBounds(type, id, first, second);
      } else if (type == 3) {
         // For types 3 and 4 the cached slot is id - getCourseFirstHole(), so id must be at least the
         // par value and within the cached slots.
         found = this.boundSprites[(id - this.getCourseFirstHole()) * 2];
         first[0] = this.holeBounds[(id - this.getCourseFirstHole()) * 12 + 0];
         first[1] = this.holeBounds[(id - this.getCourseFirstHole()) * 12 + 1];
         first[2] = this.holeBounds[(id - this.getCourseFirstHole()) * 12 + 2];
         second[0] = this.holeBounds[(id - this.getCourseFirstHole()) * 12 + 3 + 0];
         second[1] = this.holeBounds[(id - this.getCourseFirstHole()) * 12 + 3 + 1];
         second[2] = this.holeBounds[(id - this.getCourseFirstHole()) * 12 + 3 + 2];
      } else {
         found = this.boundSprites[(id - this.getCourseFirstHole()) * 2 + 1];
         first[0] = this.holeBounds[(id - this.getCourseFirstHole()) * 12 + 6 + 0];
         first[1] = this.holeBounds[(id - this.getCourseFirstHole()) * 12 + 6 + 1];
         first[2] = this.holeBounds[(id - this.getCourseFirstHole()) * 12 + 6 + 2];
         second[0] = this.holeBounds[(id - this.getCourseFirstHole()) * 12 + 6 + 3 + 0];
         second[1] = this.holeBounds[(id - this.getCourseFirstHole()) * 12 + 6 + 3 + 1];
         second[2] = this.holeBounds[(id - this.getCourseFirstHole()) * 12 + 6 + 3 + 2];
      }

      // Without a sprite the bounds come from tiles, so the padding from findSpriteBounds is
      // undone here. The midpoint is then taken and 2048 (half a cell) is added to reach the cell
      // centre.
      if (found == null) {
         second[0] -= 4096;
         first[1] -= 4096;
         GolfMidlet.addVectors(first, second, out);
         GolfMidlet.divideVector(out, 8192, out);
         out[0] += 2048;
         out[1] += 2048;
      } else {
         // Sprite-path bounds have no padding, so only the midpoint is taken, using the max z for
         // both ends.
         first[2] = second[2];
         GolfMidlet.addVectors(first, second, out);
         GolfMidlet.divideVector(out, 8192, out);
      }

      GolfMidlet.pushVector(first);
      GolfMidlet.pushVector(second);
      return found;
   }

   private void cacheHoleBounds(int index) {
      int[] min = GolfMidlet.popVector();
      int[] max = GolfMidlet.popVector();
      Animator start = this.findSpriteBounds(3, index + this.getCourseFirstHole(), min, max);
      // Each path slot caches 12 ints: start min, start max, end min and end max. boundSprites
      // holds two entries per slot, and findCenter reads this layout back for types 3 and 4.
      this.holeBounds[index * 12 + 0] = min[0];
      this.holeBounds[index * 12 + 1] = min[1];
      this.holeBounds[index * 12 + 2] = min[2];
      this.holeBounds[index * 12 + 3 + 0] = max[0];
      this.holeBounds[index * 12 + 3 + 1] = max[1];
      this.holeBounds[index * 12 + 3 + 2] = max[2];
      this.boundSprites[index * 2] = start;
      // The second search needs zeroed vectors again, because findSpriteBounds only replaces max
      // with a longer vector and treats min as unset only when its length is 0.
      GolfMidlet.zeroVector(min);
      GolfMidlet.zeroVector(max);
      Animator end = this.findSpriteBounds(4, index + this.getCourseFirstHole(), min, max);
      this.holeBounds[index * 12 + 6 + 0] = min[0];
      this.holeBounds[index * 12 + 6 + 1] = min[1];
      this.holeBounds[index * 12 + 6 + 2] = min[2];
      this.holeBounds[index * 12 + 6 + 3 + 0] = max[0];
      this.holeBounds[index * 12 + 6 + 3 + 1] = max[1];
      this.holeBounds[index * 12 + 6 + 3 + 2] = max[2];
      this.boundSprites[index * 2 + 1] = end;
      GolfMidlet.pushVector(min);
      GolfMidlet.pushVector(max);
   }

   private Animator findSpriteBounds(int type, int id, int[] min, int[] max) {
      boolean found = false;
      Animator sprite = null;
      int[] probe = GolfMidlet.popVector();

      for (int index = 0; index < this.cellTiles.length; index++) {
         int tile = this.cellTiles[index] & 0xff;
         int kind = this.tileKinds[tile] & ~0x80;
         byte variant = this.tileVariants[tile];
         if (kind == type && id == variant) {
            // cellTiles holds 80 entries per row (40 cells by 2 layers). Odd entries are the upper
            // layer, which is placed at the row shifted down by that cell's height, with z set to
            // that height.
            int column = index % 80;
            int row = index / 80;
            int height = 0;
            int col;
            if (index % 2 == 1) {
               col = (column - 1) / 2;
               height = this.getTileHeight(col, row);
               row += height;
            } else {
               col = column / 2;
            }

            probe[0] = col << 12;
            probe[1] = row << 12;
            probe[2] = height << 12;
            // Min and max are chosen by distance from the origin, not per axis. A min of length 0
            // counts as unset, so callers must pass zero-length vectors.
            if (GolfMidlet.vectorLength(probe) < GolfMidlet.vectorLength(min) || GolfMidlet.vectorLength(min) == 0) {
               System.arraycopy(probe, 0, min, 0, 3);
            }

            if (GolfMidlet.vectorLength(probe) > GolfMidlet.vectorLength(max)) {
               System.arraycopy(probe, 0, max, 0, 3);
            }

            found = true;
         }
      }

      // The one-cell padding on max x and min y is applied before the sprite fallback zeroes both
      // vectors. Tile results therefore carry it and sprite-path results never do, and
      // findCenter relies on that difference.
      max[0] += 4096;
      min[1] += 4096;
      if (!found && (sprite = this.findEntity(type, id)) != null) {
         GolfMidlet.zeroVector(min);
         GolfMidlet.zeroVector(max);

         // The object's collisionShapes are read in records of 7 ints, with two corners at offsets 1..3 and 4..6,
         // each moved by worldPosition. The table's length must be a multiple of 7.
         for (int index = 0; index < sprite.collisionShapes.length; index += 7) {
            System.arraycopy(sprite.collisionShapes, 1 + index, probe, 0, 3);
            int[] moved;
            if (GolfMidlet.vectorLength(moved = GolfMidlet.addVectors(probe, sprite.worldPosition, probe)) < GolfMidlet.vectorLength(min) || GolfMidlet.vectorLength(min) == 0) {
               System.arraycopy(moved, 0, min, 0, 3);
            }

            System.arraycopy(sprite.collisionShapes, 4 + index, moved, 0, 3);
            if (GolfMidlet.vectorLength(probe = GolfMidlet.addVectors(moved, sprite.worldPosition, moved)) > GolfMidlet.vectorLength(max)) {
               System.arraycopy(probe, 0, max, 0, 3);
            }
         }
      }

      GolfMidlet.pushVector(probe);
      return sprite;
   }

   private void createMapImage() {
      this.mapState = 1;
      // The zoom image is allocated right after a collection. It uses one pixel per cell.
      System.gc();
      this.mapImage = Image.createImage(40, 40);
      this.drawTiles(this.mapImage.getGraphics(), 0, 0, 0, 0, 40, 40);
      this.mapX = (this.width - 40) / 2;
      this.mapY = (this.height - 40) / 2;
      int frame = this.hudSprite.getInfo()[2];
      short frameHeight = Sprite.shortPool[frame + 0 + 3];
      // The map is raised by half the HUD frame height only when the screen has room for both.
      if (this.height - frameHeight > 40) {
         this.mapY -= (frameHeight + 1) / 2;
      }

   }

   private void clearMapImage() {
      this.mapImage = null;
   }

   /**
    * The first call only arms the blink timer and returns false. After that, blinkOn toggles once
    * 250 units of elapsed time have accumulated. True is returned only in map state 2.
    */
   private boolean updateMap(int elapsed) {
      if (!this.blinkStarted) {
         this.nextBlinkTime = this.blinkTime + 250;
         this.blinkOn = true;
         this.blinkStarted = true;
         return false;
      }

      this.blinkTime += elapsed;
      if (this.blinkTime >= this.nextBlinkTime) {
         this.blinkOn = !this.blinkOn;
         this.nextBlinkTime = this.blinkTime + 250;
      }

      switch (this.mapState) {
         case 2:
            return true;
         case 8:
            // State 8 moves to 2 on key 10, except while getState() is 17.
            if (this.getState() != 17 && this.isKeyActive(10)) {
               this.mapState = 2;
            }
            break;
         default:
            break;
      }

      return false;
   }

   private void setBallCell(int[] position) {
      this.ballCol = position[0] >> 12;
      this.ballRow = position[1] >> 12;
   }

   private void drawTiles(Graphics g, int x, int y, int fromCol, int fromRow, int toCol, int toRow) {
      g.setColor(16760880);
      g.setClip(0, 0, this.width, this.height);
      // The whole view is cleared before the map area is drawn, because the clip covers the full
      // screen.
      g.fillRect(0, 0, this.viewWidth, this.viewHeight);
      g.setColor(0);
      g.fillRect(x, y, toCol - fromCol, toRow - fromRow);

      for (int row = fromRow; row < toRow; row++) {
         int py = y + row - fromRow;
         for (int col = fromCol; col < toCol; col++) {
            if (this.isOpen(col, row)) {
               g.setColor(12632256);
               g.fillRect(x + col - fromCol, py, 1, 1);
            }
         }
      }

   }

   private void drawMap(Graphics g) {
      if (this.mapState != 8) {
         return;
      }

      int screenWidth = this.width;
      int screenHeight = this.height;
      int mapX = this.mapX;
      int mapY = this.mapY;
      g.setClip(mapX, mapY, 40, 40);
      g.drawImage(this.mapImage, mapX, mapY, Graphics.TOP | Graphics.LEFT);
      g.setColor(65280);
      g.fillRect(mapX + this.aimCol - 1, mapY + this.aimRow - 1, 2, 2);
      g.setColor(16711680);
      g.fillRect(mapX + this.ballCol - 1, mapY + this.ballRow - 1, 2, 2);
      // View pixels divided by 24 give cells, matching the one-pixel-per-cell map.
      int left = Math.max(mapX, mapX + this.viewX / 24);
      int top = Math.max(mapY, mapY + this.viewY / 24);
      int frameWidth = this.viewWidth / 24;
      int frameHeight = this.viewHeight / 24;
      g.setColor(14540253);
      g.drawRect(left, top, frameWidth, frameHeight);
      int[] aim = this.arrowVec;
      int startX = mapX + this.ballCol;
      int startY = mapY + this.ballRow;
      int endX = mapX + this.ballCol + (aim[0] >> 12);
      int endY = mapY + this.ballRow + (aim[1] + aim[2] >> 12);
      if (this.golfer.animated) {
         g.setColor(16711680);
         g.drawLine(startX, startY, endX, endY);
      }

      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(16777215);
      g.drawRect(mapX - 1, mapY - 1, 41, 41);
      g.setClip(0, 0, this.width, this.height);
   }

   /**
    * The arithmetic shift floors, so -1 maps to cell -1 rather than 0.
    */
   private static int[] toCells(int[] position, int[] out) {
      out[0] = position[0] >> 12;
      out[1] = position[1] >> 12;
      out[2] = position[2] >> 12;
      return out;
   }

   /**
    * Offset 0 gives the first fixed-point unit of the cell and offset 1 gives the last. For
    * example, cell 2 gives 8192 and 12287.
    */
   private static int[] toFixed(int[] cell, int[] out, int offset) {
      out[0] = (cell[0] + offset << 12) - offset;
      out[1] = (cell[1] + offset << 12) - offset;
      out[2] = (cell[2] + offset << 12) - offset;
      return out;
   }

   private void probeSurface(int[] position, int[] low, int[] high, int[] result) {
      int[] cell = toCells(position, GolfMidlet.popVector());
      int kind = this.getTileKind(cell[0], cell[1], cell[2]);
      toFixed(cell, low, 0);
      toFixed(cell, high, 1);
      // An empty cell means the probe is above the surface, so the cell one level down is used.
      if (kind == 0) {
         cell[2]--;
         kind = this.getTileKind(cell[0], cell[1], cell[2]);
         toFixed(cell, low, 0);
         toFixed(cell, high, 1);
      }

      if (kind == 88 || kind == 2 || kind == 11 || kind == 12 || kind == 13 || kind == 14 || kind == 10 || kind == 9 || kind == 8
            || kind == 7) {
         // For these kinds the top bound sits 204/4096 of a cell above the floor, and the position
         // is placed one unit above that.
         high[2] = low[2] + 204;
         position[2] = low[2] + 204 + 1;
      }

      result[1] = kind;
      GolfMidlet.pushVector(cell);
   }

   private boolean moveWithCollision(int[] position, int[] velocity, int[] spin, int[] low, int[] high, int[] state, int steps,
         boolean collideFlag, boolean stopOnBounce, boolean stopOnHit) {
      boolean collided = false;
      int[] nextPosition = GolfMidlet.cloneVector(position);
      int[] nextVelocity = GolfMidlet.cloneVector(velocity);
      int[] nextAcceleration = GolfMidlet.cloneVector(spin);
      // The budget is in the same 12-bit fixed point as positions. The next values are always
      // copied back, and the three temporaries go back to the vector pool.
      int remaining = steps << 12;

      while (remaining > 0) {
         this.stepMotion(position, nextPosition, velocity, nextVelocity, spin, low, high, state, remaining);
         int previousState = state[0];
         int used;
         if ((used = this.findFirstHit(position, nextPosition, velocity, nextVelocity, spin, nextAcceleration, low, high, state, remaining, collideFlag)) <= remaining && used > 0) {
            // A hit counts only when state 2 held neither before nor after the collision step.
            if (previousState != 2 && state[0] != 2) {
               collided = true;
               remaining = stopOnHit ? 0 : remaining - used;
            }
         } else if (state[0] == 2) {
            // State 2 is cleared here. It ends the move only when stopOnBounce is set.
            state[0] = 0;
            if (stopOnBounce) {
               collided = true;
               remaining = 0;
            }
         } else {
            remaining = 0;
         }

         System.arraycopy(nextPosition, 0, position, 0, 3);
         System.arraycopy(nextVelocity, 0, velocity, 0, 3);
         System.arraycopy(nextAcceleration, 0, spin, 0, 3);
      }

      GolfMidlet.pushVector(nextPosition);
      GolfMidlet.pushVector(nextVelocity);
      GolfMidlet.pushVector(nextAcceleration);
      return collided;
   }


    /**
     * Steps through the tiles crossed by the path from position to nextPosition. Returns the hit
     * time of the first collision, or 0 if the whole step is free.
     */
    private int findFirstHit(
        int[] position,
        int[] nextPosition,
        int[] velocity,
        int[] nextVelocity,
        int[] spin,
        int[] nextSpin,
        int[] contactMin,
        int[] contactMax,
        int[] state,
        int stepTime,
        boolean commit
    ) {
        int cost = 0;
        int[] bestBall = GolfMidlet.popVector();
        int[] ballOut = GolfMidlet.popVector();
        int[] testPos = GolfMidlet.popVector();
        int[] bestSwing = this.toCells(position, bestBall);
        boolean isFinished = false;

        // Walk tile by tile until a hit inside the step is found or the step is used up
        while(!isFinished) {
            int bestCost = tileExitTime(position, nextPosition, bestSwing, testPos, stepTime, ballOut);
            // bestCost is passed as the limit, so a hit in this tile counts only if it comes
            // before the path leaves the tile. Otherwise the search moves on to the tile in
            // testPos.
            if ((cost = this.collideInTile(position, nextPosition, velocity, nextVelocity, spin, nextSpin, contactMin, contactMax, state, bestSwing, stepTime, commit, bestCost)) <= 0 || cost > stepTime) {
                System.arraycopy(testPos, 0, bestSwing, 0, 3);
                // An exit time past stepTime means the step ends inside this tile with nothing
                // hit. That includes stepTime+1 for a path that does not move.
                if (bestCost <= stepTime) {
                    continue;
                }
                cost = 0;
            }
            isFinished = true;
        }

        GolfMidlet.pushVector(bestSwing);
        GolfMidlet.pushVector(ballOut);
        GolfMidlet.pushVector(testPos);
        return cost;
    }

    /**
     * Advances the ball by one step of dt. In state[0], 0 is flight (gravity, drag, spin), 1 is
     * rolling (slope gravity, drag, friction) and 2 is dropping off a contact box.
     */
    private static void stepMotion(
        int[] position,
        int[] newPosition,
        int[] velocity,
        int[] newVelocity,
        int[] spin,
        int[] contactMin,
        int[] contactMax,
        int[] state,
        int dt
    ) {
        // In state 2 the ball keeps its velocity and only sinks one unit per step until
        // collideInTile finds what it lands on.
        if (state[0] == 2) {
            newVelocity[0] = velocity[0];
            newVelocity[1] = velocity[1];
            newVelocity[2] = velocity[2];
            newPosition[0] = position[0];
            newPosition[1] = position[1];
            newPosition[2] = position[2] - 1;
            return;
        }
        int[] step = GolfMidlet.popVector();
        // The displacement is v·dt/1000. With 4096 as 1.0, dividing by 4096000 divides by 1000.
        step[0] = GolfMidlet.fixedDiv(GolfMidlet.fixedMul(velocity[0], dt), 4096000);
        step[1] = GolfMidlet.fixedDiv(GolfMidlet.fixedMul(velocity[1], dt), 4096000);
        step[2] = GolfMidlet.fixedDiv(GolfMidlet.fixedMul(velocity[2], dt), 4096000);
        // applyGravity must run first because it writes newVelocity (all of it when rolling, only
        // z in flight). Drag, spin and friction then add onto newVelocity.
        applyGravity(velocity, newVelocity, state, step, dt);
        applyDrag(velocity, newVelocity, step, dt);
        if (state[0] == 0) {
            applySpin(velocity, newVelocity, spin, step, dt);
        } else {
            applyFriction(velocity, newVelocity, step, dt);
        }

        GolfMidlet.addVectors(position, step, newPosition);
        GolfMidlet.pushVector(step);
    }

    private static int[] applyGravity(
        int[] velocity,
        int[] newVelocity,
        int[] state,
        int[] step,
        int dt
    ) {
        if (state[0] == 1) {
            // Rolling: only the part of gravity along the slope acts
            int[] pull = GolfMidlet.popVector();
            int[] side = GolfMidlet.popVector();
            int[] downhill = GolfMidlet.popVector();
            int[] surfaceNormal = GolfMidlet.popVector();
            pull[2] = -26753;
            int[] scaled = GolfMidlet.scaleVector(pull, dt, pull);
            int[] gravityStep = GolfMidlet.divideVector(scaled, 4096000, scaled);
            int[] across = GolfMidlet.crossProduct(gravityStep, surfaceNormal, side);
            int[] along = GolfMidlet.crossProduct(across, surfaceNormal, downhill);
            int[] reversed = GolfMidlet.scaleVector(along, -4096, along);
            int[] direction = GolfMidlet.normalizeVector(reversed, reversed);
            int dot = GolfMidlet.dotProduct(direction, gravityStep);
            int[] slopePull = GolfMidlet.scaleVector(direction, dot, direction);
            GolfMidlet.addVectors(velocity, slopePull, newVelocity);
            // Adds a·dt²/2 of the slope pull to the step. 8192 is 2.0, and the divisions by
            // 4096000 take out the thousandths of dt squared.
            step[0] += GolfMidlet.fixedDiv(GolfMidlet.fixedDiv(GolfMidlet.fixedDiv(GolfMidlet.fixedMul(slopePull[0], GolfMidlet.fixedMul(dt, dt)), 8192), 4096000), 4096000);
            step[1] += GolfMidlet.fixedDiv(GolfMidlet.fixedDiv(GolfMidlet.fixedDiv(GolfMidlet.fixedMul(slopePull[1], GolfMidlet.fixedMul(dt, dt)), 8192), 4096000), 4096000);
            step[2] += GolfMidlet.fixedDiv(GolfMidlet.fixedDiv(GolfMidlet.fixedDiv(GolfMidlet.fixedMul(slopePull[2], GolfMidlet.fixedMul(dt, dt)), 8192), 4096000), 4096000);
            GolfMidlet.pushVector(gravityStep);
            GolfMidlet.pushVector(across);
            GolfMidlet.pushVector(slopePull);
            GolfMidlet.pushVector(surfaceNormal);
        } else {
            newVelocity[2] = velocity[2] + GolfMidlet.fixedDiv(GolfMidlet.fixedMul(-26753, dt), 4096000);
            // The same a·dt²/2 term for free flight, vertical only.
            step[2] += GolfMidlet.fixedDiv(GolfMidlet.fixedDiv(GolfMidlet.fixedDiv(GolfMidlet.fixedMul(-26753, GolfMidlet.fixedMul(dt, dt)), 8192), 4096000), 4096000);
        }

        return step;
    }

    private static int[] applyDrag(
        int[] velocity,
        int[] newVelocity,
        int[] step,
        int dt
    ) {
        int[] direction = GolfMidlet.cloneVector(velocity);
        int speed = GolfMidlet.vectorLength(velocity);
        // Drag grows with the square of speed.
        int dragForce = GolfMidlet.fixedDiv(GolfMidlet.fixedMul(GolfMidlet.fixedMul(speed, speed), 119), 2662);
        int[] unit = GolfMidlet.normalizeVector(direction, direction);
        int[] drag = GolfMidlet.scaleVector(unit, -dragForce, unit);

        for(int axis = 0; axis <= 2; ++axis) {
            // The min caps the correction at the step's own size, so drag can shrink a component
            // to zero but never flip its sign.
            if (step[axis] > 0) {
                step[axis] -= Math.min(-GolfMidlet.fixedDiv(GolfMidlet.fixedDiv(GolfMidlet.fixedDiv(GolfMidlet.fixedMul(drag[axis], GolfMidlet.fixedMul(dt, dt)), 8192), 4096000), 4096000), step[axis]);
            } else if (step[axis] < 0) {
                step[axis] += Math.min(GolfMidlet.fixedDiv(GolfMidlet.fixedDiv(GolfMidlet.fixedDiv(GolfMidlet.fixedMul(drag[axis], GolfMidlet.fixedMul(dt, dt)), 8192), 4096000), 4096000), -step[axis]);
            }
        }

        int[] scaledDrag = GolfMidlet.scaleVector(drag, dt, drag);
        int[] dragStep = GolfMidlet.divideVector(scaledDrag, 4096000, scaledDrag);
        GolfMidlet.addVectors(newVelocity, dragStep, newVelocity);
        GolfMidlet.pushVector(dragStep);
        return step;
    }

    private static int[] applyFriction(
        int[] velocity,
        int[] newVelocity,
        int[] step,
        int dt
    ) {
        // A constant force that does not depend on speed.
        int friction = -GolfMidlet.fixedDiv(GolfMidlet.fixedMul(409, GolfMidlet.fixedMul(-26753, 2662)), 2662);
        int[] flat = GolfMidlet.cloneVector(velocity);
        // Friction acts only in the horizontal plane.
        flat[2] = 0;
        int[] unit = GolfMidlet.normalizeVector(flat, flat);
        int[] force = GolfMidlet.scaleVector(unit, friction, unit);
        int[] scaledForce = GolfMidlet.scaleVector(force, dt, force);
        int[] frictionStep = GolfMidlet.divideVector(scaledForce, 4096000, scaledForce);
        int travelLoss = GolfMidlet.fixedDiv(GolfMidlet.fixedDiv(GolfMidlet.fixedDiv(GolfMidlet.fixedMul(friction, GolfMidlet.fixedMul(dt, dt)), 8192), 4096000), 4096000);

        for(int axis = 0; axis <= 2; ++axis) {
            // Friction slows the ball down but never reverses it
            if (velocity[axis] > 0) {
                newVelocity[axis] -= Math.min(frictionStep[axis], velocity[axis]);
            } else if (velocity[axis] < 0) {
                newVelocity[axis] += Math.min(-frictionStep[axis], -velocity[axis]);
            }

            if (step[axis] > 0) {
                step[axis] -= Math.min(travelLoss, step[axis]);
            } else if (step[axis] < 0) {
                step[axis] += Math.min(travelLoss, -step[axis]);
            }
        }

        GolfMidlet.pushVector(frictionStep);
        return step;
    }

    private static int[] applySpin(
        int[] velocity,
        int[] newVelocity,
        int[] spin,
        int[] step,
        int dt
    ) {
        int[] sideBuffer = GolfMidlet.popVector();
        int[] flat = GolfMidlet.allocVector(velocity[0], velocity[1], 0);
        int[] up = GolfMidlet.allocVector(0, 0, 4096);
        int flatSpeed = GolfMidlet.vectorLength(flat);
        // The side force grows with horizontal speed and spin[2] and pushes across the horizontal
        // direction of travel. Lift below uses -spin[0] the same way.
        int sideForce = GolfMidlet.fixedDiv(GolfMidlet.fixedMul(GolfMidlet.fixedMul(GolfMidlet.fixedMul(3412, 347), flatSpeed), spin[2]), 2662);
        int[] flatUnit = GolfMidlet.normalizeVector(flat, flat);
        int[] side = GolfMidlet.crossProduct(flatUnit, up, sideBuffer);
        int[] sideUnit = GolfMidlet.normalizeVector(side, side);
        int[] sidePush = GolfMidlet.scaleVector(sideUnit, sideForce, sideUnit);
        int[] sideScaled = GolfMidlet.scaleVector(sidePush, dt, sidePush);
        int[] sideStep = GolfMidlet.divideVector(sideScaled, 4096000, sideScaled);
        GolfMidlet.addVectors(newVelocity, sideStep, newVelocity);
        // The side direction flatUnit x up is (flatUnit[1], -flatUnit[0], 0).
        step[0] += GolfMidlet.fixedDiv(GolfMidlet.fixedDiv(GolfMidlet.fixedDiv(GolfMidlet.fixedMul(GolfMidlet.fixedMul(sideForce, flatUnit[1]), GolfMidlet.fixedMul(dt, dt)), 8192), 4096000), 4096000);
        step[1] += GolfMidlet.fixedDiv(GolfMidlet.fixedDiv(GolfMidlet.fixedDiv(GolfMidlet.fixedMul(GolfMidlet.fixedMul(sideForce, -flatUnit[0]), GolfMidlet.fixedMul(dt, dt)), 8192), 4096000), 4096000);
        int liftForce = GolfMidlet.fixedDiv(GolfMidlet.fixedMul(GolfMidlet.fixedMul(GolfMidlet.fixedMul(3412, 347), flatSpeed), -spin[0]), 2662);
        int[] lift = GolfMidlet.scaleVector(up, liftForce, up);
        int[] liftScaled = GolfMidlet.scaleVector(lift, dt, lift);
        int[] liftStep = GolfMidlet.divideVector(liftScaled, 4096000, liftScaled);
        GolfMidlet.addVectors(newVelocity, liftStep, newVelocity);
        step[2] += GolfMidlet.fixedDiv(GolfMidlet.fixedDiv(GolfMidlet.fixedDiv(GolfMidlet.fixedMul(liftForce, GolfMidlet.fixedMul(dt, dt)), 8192), 4096000), 4096000);
        GolfMidlet.pushVector(sideStep);
        GolfMidlet.pushVector(flatUnit);
        GolfMidlet.pushVector(liftStep);
        return step;
    }

    private int collideInTile(
        int[] position,
        int[] nextPosition,
        int[] velocity,
        int[] nextVelocity,
        int[] spin,
        int[] nextSpin,
        int[] contactMin,
        int[] contactMax,
        int[] state,
        int[] tile,
        int stepTime,
        boolean commit,
        int limit
    ) {
        // -2 stays when no object is hit; otherwise it becomes that object's type.
        this.lastHitObjectType = -2;
        int[] hitPoint = GolfMidlet.popVector();
        int[] hitNormal = GolfMidlet.popVector();
        int[] lowerBuffer = GolfMidlet.popVector();
        int[] upperBuffer = GolfMidlet.popVector();
        // 2867/4096 keeps about 70% of the normal speed on a bounce. A hit object supplies its own
        // value.
        int restitution = 2867;
        int tileType = this.getTileKind(tile[0], tile[1], tile[2]);
        int[] boxMin = this.toFixed(tile, lowerBuffer, 0);
        int[] boxMax = this.toFixed(tile, upperBuffer, 1);
        int hitTime = boxHitTime(position, nextPosition, tileType, boxMin, boxMax, stepTime, hitPoint, hitNormal);
        // This is judged from the tile hit alone, before a contact-box exit or an object hit can
        // replace it. It is used below only when no object was hit.
        boolean slopeBlocked = isSpecialHit(velocity, tileType, boxMin, hitPoint, hitNormal);
        if (state[0] == 1) {
            int[] restHit = GolfMidlet.popVector();

            // The finally block returns restHit to the pool even if contactExitTime throws.
            try {
                int cost = contactExitTime(position, nextPosition, contactMin, contactMax, state, restHit, stepTime);
                // The exit from the contact box replaces the tile hit when it comes earlier, or
                // when there is no tile hit. It must also lie strictly before limit. Its normal is
                // zeroed so advanceShotState treats it as leaving the ground.
                if (hitTime <= 0 && cost > 0 && cost < limit || cost > 0 && cost < hitTime && cost < limit) {
                    hitTime = cost;
                    System.arraycopy(restHit, 0, hitPoint, 0, 3);
                    hitNormal[0] = 0;
                    hitNormal[1] = 0;
                    hitNormal[2] = 0;
                }
            } finally {
                GolfMidlet.pushVector(restHit);
            }
        }

        Animator hitObject = null;
        int[] rangeMin = GolfMidlet.popVector();
        int[] rangeMax = GolfMidlet.popVector();
        int[] shapeMin = GolfMidlet.popVector();
        int[] shapeMax = GolfMidlet.popVector();
        int[] shapeHitPoint = GolfMidlet.popVector();
        int[] shapeHitNormal = GolfMidlet.popVector();
        Vector groundVec = new Vector();
        int[] searchMin = this.toFixed(tile, rangeMin, 0);
        int[] searchMax = this.toFixed(tile, rangeMax, 1);
        this.collectNearby(groundVec, searchMin);
        int gS = groundVec.size();

        // Objects near the tile may be hit earlier than the tile itself
        for(int j = 0; j < gS; ++j) {
            Animator nextGame = (Animator)groundVec.elementAt(j);
            int[] shapes = nextGame.collisionShapes;
            // Shape records are 7 ints: type, min x/y/z, max x/y/z, relative to the object's
            // worldPosition. Shapes shared with golfer are skipped.
            if (shapes != null && shapes != this.golfer.collisionShapes) {
                for(int si = 0; si < shapes.length; si += 7) {
                    int shapeType = shapes[0 + si];
                    System.arraycopy(shapes, 1 + si, shapeMin, 0, 3);
                    System.arraycopy(shapes, 4 + si, shapeMax, 0, 3);
                    shapeMin = GolfMidlet.addVectors(shapeMin, nextGame.worldPosition, shapeMin);
                    shapeMax = GolfMidlet.addVectors(shapeMax, nextGame.worldPosition, shapeMax);
                    int costx = boxHitTime(position, nextPosition, shapeType, shapeMin, shapeMax, stepTime, shapeHitPoint, shapeHitNormal);
                    if (hitTime <= 0 && costx > 0 || costx > 0 && costx < hitTime) {
                        hitTime = costx;
                        System.arraycopy(shapeHitPoint, 0, hitPoint, 0, 3);
                        System.arraycopy(shapeHitNormal, 0, hitNormal, 0, 3);
                        System.arraycopy(shapeMin, 0, boxMin, 0, 3);
                        System.arraycopy(shapeMax, 0, boxMax, 0, 3);
                        hitObject = nextGame;
                        tileType = shapeType;
                        restitution = hitObject.restitution;
                    }
                }
            }
        }

        GolfMidlet.pushVector(searchMin);
        GolfMidlet.pushVector(searchMax);
        GolfMidlet.pushVector(shapeMin);
        GolfMidlet.pushVector(shapeMax);
        GolfMidlet.pushVector(shapeHitPoint);
        GolfMidlet.pushVector(shapeHitNormal);
        // A hit counts only inside both the step and the limit. Anything else returns 0 and
        // nothing is advanced.
        if (hitTime > 0 && hitTime <= stepTime && hitTime <= limit) {
            advanceShotState(nextPosition, velocity, nextVelocity, spin, nextSpin, contactMin, contactMax, state, hitTime, hitNormal, hitPoint, stepTime, restitution, boxMin, boxMax, tileType);
            if (hitObject != null) {
                // Without commit the ball state still advances, but no game events fire.
                if (commit) {
                    this.activateEntity(hitObject);
                }

                this.lastHitObjectType = hitObject.type;
            } else {
                if (commit && slopeBlocked && tileType == 62) {
                    this.loseBall();
                } else if (commit && slopeBlocked) {
                    this.hitSpecialTile(tile);
                }

                this.lastHitTileKind = tileType;
            }
        } else {
            hitTime = 0;
        }

        GolfMidlet.pushVector(hitPoint);
        GolfMidlet.pushVector(hitNormal);
        GolfMidlet.pushVector(boxMin);
        GolfMidlet.pushVector(boxMax);
        return hitTime;
    }

    private static int contactExitTime(
        int[] position,
        int[] nextPosition,
        int[] contactMin,
        int[] contactMax,
        int[] state,
        int[] hitPoint,
        int stepTime
    ) {
        int cost = 0;
        int topVal;
        // Only contact types in this list can be left by rolling off them. For any other type the
        // 0 cost keeps the ball in contact.
        if ((topVal = state[1]) == 15
            || topVal == 38
            || topVal == 39
            || topVal == 40
            || topVal == 37
            || topVal == 30
            || topVal == 31
            || topVal == 32
            || topVal == 33
            || topVal == 1
            || topVal == 16
            || topVal == 2
            || topVal == 88
            || topVal == 34
            || topVal == 87
            || topVal == 55) {
            cost = paddedBoxExitTime(position, nextPosition, contactMin, contactMax, stepTime, hitPoint);
        }

        return cost;
    }

    private static int boxHitTime(
        int[] start,
        int[] end,
        int type,
        int[] boxMin,
        int[] boxMax,
        int stepTime,
        int[] hitPoint,
        int[] hitNormal
    ) {
        int cost = 0;
        if (type == 88 || type == 2 || type == 14 || type == 13 || type == 12 || type == 11) {
            // This overwrites the top of the box the caller passed in, so for these types the
            // caller's boxMax also ends 204 units above its floor.
            boxMax[2] = boxMin[2] + 204;
        }

        // Only these types collide; any other type costs 0, which callers treat as no hit.
        if (type == 88
            || type == 2
            || type == 55
            || type == 34
            || type == 40
            || type == 39
            || type == 38
            || type == 15
            || type == 37
            || type == 87
            || type == 62
            || type == 16
            || type == -1
            || type == 1) {
            cost = segmentHitTime(start, end, stepTime, hitPoint, hitNormal, boxMin, boxMax);
        }

        return cost;
    }

    private static boolean isSpecialHit(
        int[] velocity,
        int type,
        int[] boxMin,
        int[] hitPoint,
        int[] hitNormal
    ) {
        boolean res = false;

        // For 15 and 38-40 the hit point (hitPoint) must fall inside a window on x and z measured
        // from pos. For example, type 15 needs x between pos[0]+1408 and pos[0]+2688. For 40, a bF
        // of -1 lets the window start at the floor height itself.
        switch(type) {
            case 15:
            case 38:
            case 39:
            case 40: {
                int tB = 0;
                int bF = 0;
                int rB = 0;
                int lF = 0;
                if (type == 15) {
                    tB = 1408;
                    bF = 1536;
                    rB = 2688;
                    lF = 3712;
                } else if (type == 38) {
                    tB = 1280;
                    bF = 512;
                    rB = 2688;
                    lF = 3200;
                } else if (type == 39) {
                    tB = 512;
                    bF = 1536;
                    rB = 3584;
                    lF = 3712;
                } else if (type == 40) {
                    tB = 1408;
                    bF = -1;
                    rB = 2688;
                    lF = 3840;
                }

                if (hitPoint[0] > boxMin[0] + tB && hitPoint[0] < boxMin[0] + rB && hitPoint[2] > boxMin[2] + bF && hitPoint[2] < boxMin[2] + lF) {
                    res = true;
                }
                return res;
            }
            case 16:
            case 62:
                res = true;
                break;
            case 37:
                // 1024 is a quarter of 1.0.
                if (GolfMidlet.vectorLength(velocity) > 1024) {
                    res = true;
                }
                break;
            case 55:
                // hitNormal holds the hit normal passed in by collideInTile, so only faces with a
                // positive y normal count.
                if (hitNormal[1] > 0) {
                    res = true;
                }
                break;
            default:
                break;
        }

        return res;
    }

    private static void advanceShotState(
        int[] position,
        int[] startVelocity,
        int[] velocity,
        int[] spin,
        int[] nextSpin,
        int[] contactMin,
        int[] contactMax,
        int[] state,
        int hitTime,
        int[] normal,
        int[] hitPoint,
        int stepTime,
        int restitution,
        int[] boxMin,
        int[] boxMax,
        int tileType
    ) {
        // State 2 means a rolling ball has left its contact box. The next hit puts it back to
        // rolling on whatever it landed on, nudged one unit off that surface.
        if (state[0] == 2) {
            position[2] += normal[2] / Math.abs(normal[2]);
            state[0] = 1;
            state[1] = tileType;
            System.arraycopy(boxMin, 0, contactMin, 0, 3);
            System.arraycopy(boxMax, 0, contactMax, 0, 3);
            return;
        }
        int[] velocityDelta = GolfMidlet.popVector();
        int[] tangent = GolfMidlet.popVector();
        int[] normalPart = GolfMidlet.popVector();
        int[] slip = GolfMidlet.popVector();
        int[] gravity = GolfMidlet.allocVector(0, 0, 4096);
        System.arraycopy(hitPoint, 0, position, 0, 3);
        // The step's velocity change is scaled by hitTime/stepTime to get the velocity at impact;
        // for example, 30 of 60 gives half the change. A stepTime of 0 skips this and avoids a
        // division by zero.
        if (stepTime != 0) {
            GolfMidlet.subtractVectors(velocity, startVelocity, velocityDelta);
            GolfMidlet.scaleVector(velocityDelta, GolfMidlet.fixedDiv(hitTime, stepTime), velocityDelta);
        }

        // Velocity at the moment of impact
        GolfMidlet.addVectors(startVelocity, velocityDelta, velocity);
        // A zero normal marks the exit from the rolling contact box reported through contactExitTime,
        // not a real face, so the ball switches to state 2.
        if (normal[0] == 0 && normal[1] == 0 && normal[2] == 0) {
            state[0] = 2;
        } else {
            // Moving one unit along the sign of each normal component leaves the ball just outside
            // the box, so the next sweep does not hit the same face at time zero.
            if (normal[0] != 0) {
                position[0] += normal[0] / Math.abs(normal[0]);
            }

            if (normal[1] != 0) {
                position[1] += normal[1] / Math.abs(normal[1]);
            }

            if (normal[2] != 0) {
                position[2] += normal[2] / Math.abs(normal[2]);
            }

            // Reflect the velocity on the normal and damp its normal part
            int[] reversed = GolfMidlet.scaleVector(velocity, -4096, tangent);
            int dot = GolfMidlet.dotProduct(reversed, normal);
            int[] normalVelocity = GolfMidlet.scaleVector(normal, dot, normalPart);
            // tangent ends as the velocity minus its normal part. normalVelocity points out of the
            // surface with the size of the incoming normal speed.
            tangent = GolfMidlet.subtractVectors(normalVelocity, reversed, reversed);
            GolfMidlet.addVectors(normalPart = GolfMidlet.scaleVector(normalVelocity, restitution, normalVelocity), tangent, velocity);
            // A nonzero spin[0] moves the sliding speed 1228/4096 (about 0.3) of the way
            // towards a speed set by spin[0].
            if (spin[0] != 0) {
                System.arraycopy(tangent, 0, slip, 0, 3);
                int slipSpeed = GolfMidlet.vectorLength(slip);
                int[] slipDirection = GolfMidlet.normalizeVector(slip, slip);
                slip = GolfMidlet.scaleVector(slipDirection, GolfMidlet.fixedMul(1228, GolfMidlet.fixedMul(GolfMidlet.fixedMul(900, 8192), spin[0]) - slipSpeed), slipDirection);
                GolfMidlet.addVectors(velocity, slip, velocity);
            }

            // Every bounce clears spin.
            nextSpin[0] = 0;
            nextSpin[1] = 0;
            nextSpin[2] = 0;
            int bounceSpeed = GolfMidlet.fixedMul(dot, restitution);
            // rise is how far the bounce carries the ball along the normal in the rest of the
            // step; fall is how far gravity pulls it back along the same normal.
            int rise = GolfMidlet.fixedDiv(GolfMidlet.fixedMul(bounceSpeed, stepTime - hitTime), 4096000);
            int fall = GolfMidlet.dotProduct(gravity = GolfMidlet.scaleVector(gravity, GolfMidlet.fixedDiv(GolfMidlet.fixedDiv(GolfMidlet.fixedDiv(GolfMidlet.fixedMul(-26753, GolfMidlet.fixedMul(stepTime - hitTime, stepTime - hitTime)), 8192), 4096000), 4096000), gravity), normal);
            // Only faces pointing up can start a roll or a flight; other faces leave state as it
            // was.
            if (normal[2] > 0 && rise + fall <= 0) {
                // The bounce is too weak to leave the ground: start rolling
                state[0] = 1;
                state[1] = tileType;
                System.arraycopy(boxMin, 0, contactMin, 0, 3);
                System.arraycopy(boxMax, 0, contactMax, 0, 3);
                // Rolling drops the normal part so the ball stays on the surface.
                System.arraycopy(tangent, 0, velocity, 0, 3);
            } else if (normal[2] > 0 && rise + fall > 0) {
                state[0] = 0;
            }
        }

        GolfMidlet.pushVector(velocityDelta);
        GolfMidlet.pushVector(tangent);
        GolfMidlet.pushVector(normalPart);
        GolfMidlet.pushVector(slip);
        GolfMidlet.pushVector(gravity);
    }

    private static int segmentHitTime(
        int[] start,
        int[] end,
        int stepTime,
        int[] hitPoint,
        int[] hitNormal,
        int[] boxMin,
        int[] boxMax
    ) {
        int[] diff = GolfMidlet.popVector();
        int[] direction = GolfMidlet.subtractVectors(end, start, diff);
        int fraction;
        // A -1 from clipSegment means no crossing and becomes cost 0. Otherwise the 4096-based
        // fraction scales stepTime; for example, 2048 with a stepTime of 60 gives 30.
        if ((fraction = GolfMidlet.clipSegment(start, direction, boxMin, boxMax, hitPoint, hitNormal)) == -1) {
            fraction = 0;
        }

        int scaled = GolfMidlet.fixedMul(stepTime, fraction);
        GolfMidlet.pushVector(direction);
        return scaled;
    }

    private static int paddedBoxExitTime(int[] position, int[] target, int[] boxMin, int[] boxMax, int stepTime, int[] hitPoint) {
        int cost = 0;
        // The box grows by one unit on each side so that a ball nudged one unit off its surface in
        // advanceShotState still counts as inside it.
        int[] expandedLower = GolfMidlet.cloneVector(boxMin);
        int[] expandedUpper = GolfMidlet.cloneVector(boxMax);
        expandedLower[0]--;
        expandedLower[1]--;
        expandedLower[2]--;
        expandedUpper[0]++;
        expandedUpper[1]++;
        expandedUpper[2]++;
        cost = boxExitTime(position, target, expandedLower, expandedUpper, stepTime, hitPoint);
        GolfMidlet.pushVector(expandedLower);
        GolfMidlet.pushVector(expandedUpper);
        return cost;
    }

    private static int boxExitTime(int[] position, int[] target, int[] boxMin, int[] boxMax, int stepTime, int[] hitPoint) {
        int cost = 0;
        int[] direction = GolfMidlet.subtractVectors(target, position, GolfMidlet.popVector());
        boolean isStill = direction[0] == 0 & direction[1] == 0 & direction[2] == 0;
        if (!isStill) {
            cost = GolfMidlet.fixedMul(stepTime, GolfMidlet.sweepSlide(position, direction, boxMin, boxMax, hitPoint));
        }
        GolfMidlet.pushVector(direction);
        return cost;
    }

    private int tileExitTime(
        int[] position,
        int[] target,
        int[] tile,
        int[] nextTile,
        int stepTime,
        int[] hitPoint
    ) {
        int cost = 0;
        int[] lowerBuffer = GolfMidlet.popVector();
        int[] upperBuffer = GolfMidlet.popVector();
        int[] diff = GolfMidlet.popVector();
        int[] bLower = this.toFixed(tile, lowerBuffer, 0);
        int[] bUpper = this.toFixed(tile, upperBuffer, 1);
        // Growing the tile by one unit puts the exit point just past the tile face, so
        // toCells of it gives the neighbouring tile the path enters.
        bLower[0]--;
        bLower[1]--;
        bLower[2]--;
        bUpper[0]++;
        bUpper[1]++;
        bUpper[2]++;
        int[] direction = GolfMidlet.subtractVectors(target, position, diff);
        boolean isStill = direction[0] == 0 & direction[1] == 0 & direction[2] == 0;
        if (!isStill) {
            cost = GolfMidlet.fixedMul(stepTime, GolfMidlet.sweepSlide(position, direction, bLower, bUpper, hitPoint));
            this.toCells(hitPoint, nextTile);
        } else {
            // Not moving: report a cost beyond the step
            cost = stepTime + 1;
        }

        GolfMidlet.pushVector(bLower);
        GolfMidlet.pushVector(bUpper);
        GolfMidlet.pushVector(direction);
        return cost;
    }

    private int viewWidthInCells() {
        // 98304 is 24×4096, so this divides by 24; for example, 48 maps to 2.0 (8192).
        return GolfMidlet.fixedDiv(this.viewWidth << 12, 98304);
    }

    private int viewHeightInCells() {
        return GolfMidlet.fixedDiv(this.viewHeight << 12, 98304);
    }

    private void initPhysics() {
        // This must run before initAimPreview, which reads ballA's sprite.
        this.ballSpin = new int[3];
        this.ballState = new int[2];
        this.ballContactMin = new int[3];
        this.ballContactMax = new int[3];
        this.ballA = new Animator(null, 0, false, 24, true);
        this.ballA.width = 3;
        this.ballA.height = 3;
        this.addStaticEntity(this.ballA);
        this.ballB = new Animator(null, 2, false, 21, true);
        this.ballB.width = 3;
        this.ballB.height = 3;
        // ballB starts at ballA's position.
        System.arraycopy(this.ballA.worldPosition, 0, this.ballB.worldPosition, 0, 3);
        this.addStaticEntity(this.ballB);
    }

    /**
     * After this the physics fields stay null until initPhysics runs again.
     */
    private void releasePhysics() {
        this.ballSpin = null;
        this.ballState = null;
        this.ballContactMin = null;
        this.ballContactMax = null;
        this.ballA = null;
        this.ballB = null;
    }

    private int lookupColor(Animator dot) {
        int type = dot.frame;
        int step = dot.spareC;
        int[] colors = type == 0 ? this.aimDotColors : this.aimShadowColors;
        int index;
        // While a reset is pending, or once step is reached, the colour cycles with dotCycle/2
        // − step wrapped into the array. For example, dotCycle 10 and step 2 give 3, which
        // wraps to 0 for 3 colours. Before that point the last colour is held.
        if (this.dotCycleWrapped || step <= this.dotCycle / 2) {
            index = this.dotCycle / 2 - step;
            index = (index + colors.length) % colors.length;
        } else {
            index = colors.length - 1;
        }

        return colors[index];
    }

    private void initAimPreview() {
        this.previewSpin = new int[3];
        this.previewState = new int[2];
        this.previewContactMin = new int[3];
        this.previewContactMax = new int[3];
        this.aimDirection = new int[3];
        this.arrowVec = new int[3];
        this.lastArrowVec = new int[3];
        this.shotSpin = new int[3];
        this.aimDotColors = new int[3];
        this.aimShadowColors = new int[3];
        this.aimDots = new Animator[3];
        this.aimDotShadows = new Animator[3];

        for(int index = 0; index < 3; ++index) {
            // blend is 0, 2048 and 4096 (0, 0.5 and 1.0) across the three entries. The divisor
            // needs at least two entries.
            int blend = GolfMidlet.fixedDiv(index << 12, (this.aimDotShadows.length - 1) << 12);
            this.aimDots[index] = new Animator(null, 0, false, 20, false);
            this.aimDots[index].spareC = index;
            this.aimDots[index].spareD = 0;
            this.aimDots[index].width = 2;
            this.aimDots[index].height = 2;
            // Red runs from 255 (1044480 is 255×4096) down to 128 (524288 is 128×4096), giving 191
            // at blend 2048. Green and blue run from 79 down to 0.
            int red = GolfMidlet.fixedMul(524288, blend) + GolfMidlet.fixedMul(1044480, 4096 - blend) >> 12;
            int green = GolfMidlet.fixedMul(0, blend) + GolfMidlet.fixedMul(323584, 4096 - blend) >> 12;
            int blue = GolfMidlet.fixedMul(0, blend) + GolfMidlet.fixedMul(323584, 4096 - blend) >> 12;
            this.aimDotColors[index] = red << 16 | green << 8 | blue;
            this.aimDotShadows[index] = new Animator(null, 1, false, 20, false);
            // Both ends are 0, so every aimDotShadows colour is black.
            red = GolfMidlet.fixedMul(0, blend) + GolfMidlet.fixedMul(0, 4096 - blend) >> 12;
            green = GolfMidlet.fixedMul(0, blend) + GolfMidlet.fixedMul(0, 4096 - blend) >> 12;
            blue = GolfMidlet.fixedMul(0, blend) + GolfMidlet.fixedMul(0, 4096 - blend) >> 12;
            this.aimShadowColors[index] = red << 16 | green << 8 | blue;
            this.aimDotShadows[index].spareC = index;
            this.aimDotShadows[index].width = 2;
            this.aimDotShadows[index].height = 2;
            // overlayEntityCount counts the used slots in overlayEntities, so overlayEntities needs six free slots from
            // overlayEntityCount here.
            this.overlayEntities[this.overlayEntityCount++] = this.aimDots[index];
            this.overlayEntities[this.overlayEntityCount++] = this.aimDotShadows[index];
        }

        int clubSlot = this.selectedClub;
        this.updateAimDirection(clubSlot);
        // previewBall and aimSprite reuse ballA's sprite; updateAimDirection runs before it is read.
        Sprite sharedSprite = this.ballA.sprite;
        this.previewBall = new Animator(sharedSprite, 4, false, 22, true);
        this.previewBall.width = 3;
        this.previewBall.height = 3;
        this.addStaticEntity(this.previewBall);
        this.restartPreview(clubSlot);
        this.aimSprite = new Animator(sharedSprite, 6, false, 23, true);
        this.aimSprite.width = 3;
        this.aimSprite.height = 3;
        this.addStaticEntity(this.aimSprite);
    }

	
	/**
	 * After this, the preview and aim methods throw until these arrays are rebuilt.
	 */
	private void releaseAimPreview(){
		this.aimDotColors =null;
		this.aimShadowColors=null;
		this.aimDots=null;
	    this.aimDotShadows=null;
		this.previewBall=null;
		this.previewSpin=null;
		this.previewState=null;
		this.previewContactMin=null;
		this.previewContactMax=null;		
		this.aimSprite=null;
	    this.aimDirection=null;
		this.arrowVec=null;
		this.lastArrowVec=null;
		this.shotSpin=null;
	}

	private void updateAimPreview(){
		// Cycles 0..5 and raises dotCycleWrapped once every 6 calls.
		this.dotCycle=(dotCycle+1)%6;
		if (dotCycle==0){
			this.dotCycleWrapped=true;
		}
		int clubIndex=this.selectedClub;
		
		this.updateAimDirection(clubIndex);
		this.shotSpin[0]=clubBackspinTable[clubIndex];
		this.shotSpin[2]=clubSideSpinTable[clubIndex];
		
		//the aim direction changed since the last frame
		if (!GolfMidlet.equalVectors(lastArrowVec,arrowVec)) this.previewPhase=2;
		
		// The clone detects a preview that did not move this frame; it is returned to the pool
		// right after.
		int[] tmpPos=GolfMidlet.cloneVector(previewBall.worldPosition);
		if ((this.previewPhase==0) && (moveWithCollision(previewBall.worldPosition,previewBall.velocity,previewSpin,previewContactMin,previewContactMax,previewState,50,false,false,false))){
			this.previewHits++;
		}
		if ((this.previewHits>=2) || (this.isOutOfView(previewBall.worldPosition,previewBall.velocity)) || 
				(GolfMidlet.equalVectors(tmpPos,previewBall.worldPosition))){
			this.previewPhase=1;
			this.previewBall.setVisible(false);
			this.aimSprite.setVisible(false);
		}
		GolfMidlet.pushVector(tmpPos);		
		// A hidden preview restarts once getScaledFrameTick passes the value set in restartPreview, or at once
		// when the direction changed.
		if (((this.previewPhase==1) && (this.getScaledFrameTick()>this.previewRestartTime)) || (this.previewPhase==2)){
			this.previewPhase=0;
			this.restartPreview(clubIndex);
			this.previewBall.setVisible(true);
			this.aimSprite.setVisible(true);
		}
		this.syncShadow();
	}
	
	private boolean isDirectionClear(int angle,int power){
		// Four vectors are taken from the pool here (one alloc, three pops) and four are pushed
		// back at the end. velocity is the tmp array after rotateXY and scaleVector write into it.
		int[] tmp=GolfMidlet.allocVector(4096,0,0);
		int[] push= GolfMidlet.popVector();
		int[] rot= GolfMidlet.popVector();
		int[] buff= GolfMidlet.popVector();
		this.previewBall.setVisible(false);
		System.arraycopy(ballA.worldPosition,0,previewBall.worldPosition,0,3);
		int[] dir=GolfMidlet.rotateXY(tmp,angle,tmp);
		// Speed is power / 100 * 1000 in fixed point; the probe's 2048 (0.5) gives 5.0 (20480)
		// along a unit heading.
		int[] velocity=GolfMidlet.scaleVector(dir,GolfMidlet.fixedMul(GolfMidlet.fixedDiv(power,409600),4096000),dir);
		System.arraycopy(velocity,0,previewBall.velocity,0,3);
		previewState[0]=1;
		int code=previewState[1]=ballState[1];
		System.arraycopy(this.ballContactMin,0,this.previewContactMin,0,3);
		System.arraycopy(this.ballContactMax,0,this.previewContactMax,0,3);
		boolean solid= code!=2 &&  code!=11 &&  code!=12 &&  code!=13 && code!=14;
		// The sweep uses 100 steps where the per-frame preview in updateAimPreview uses 50. solid is
		// false for codes 2 and 11 to 14.
		boolean blocked=this.moveWithCollision(previewBall.worldPosition,previewBall.velocity,previewSpin,previewContactMin,previewContactMax,previewState,100,false,solid,true);			
		// For these codes the probe result is ignored and the direction always counts as clear.
		if (lastHitTileKind==2 || lastHitTileKind==11 || lastHitTileKind==12 || lastHitTileKind==13 || lastHitTileKind==14 || lastHitTileKind==88 || lastHitObjectType==26 ){
			blocked=false;
		}
		GolfMidlet.pushVector(velocity);
		GolfMidlet.pushVector(push);
		GolfMidlet.pushVector(rot);		
		GolfMidlet.pushVector(buff);
		return !blocked;
	}

	
	private void restartPreview(int value){
		// Restart point for updateAimPreview: 1000 past the current getScaledFrameTick value.
		this.previewRestartTime=this.getScaledFrameTick()+1000;
		System.arraycopy(arrowVec,0,previewBall.velocity,0,3);
		System.arraycopy(this.ballA.worldPosition,0,previewBall.worldPosition,0,3);
		if (clubLoftTable[value]==0){
				this.previewState[0]=1;
				this.probeSurface(this.previewBall.worldPosition,this.previewContactMin,this.previewContactMax,this.previewState);
		} else {
			this.previewState[0]=0;
		}		
		this.previewHits=0;
	}
	
	private void syncShadow(){
		System.arraycopy(this.previewBall.worldPosition,0,this.aimSprite.worldPosition,0,3);
		aimSprite.worldPosition[0]=previewBall.worldPosition[0];aimSprite.worldPosition[1]=previewBall.worldPosition[1];
		int[] tmpVector=GolfMidlet.popVector();
		tmpVector=toCells(previewBall.worldPosition,tmpVector);
		// The shadow copies x and y but sits on the ground level of the tile below, converted to
		// fixed point.
		aimSprite.worldPosition[2]=findGroundLevel(tmpVector[0],tmpVector[1])<<12;
		GolfMidlet.pushVector(tmpVector);	
	}
	
	private void updateAimDirection(int value){
		//keep the previous direction to detect changes
		System.arraycopy(arrowVec,0,lastArrowVec,0,3);				
		arrowVec[0]=4096;arrowVec[1]=0;arrowVec[2]=0;
	
		arrowVec=GolfMidlet.rotateZX(arrowVec,clubLoftTable[value],arrowVec);
		arrowVec=GolfMidlet.rotateXY(arrowVec,this.aimAngle+6433,arrowVec);
		placeAimDots(arrowVec);
		// aimDirection and placeAimDots get the unit direction; only arrowVec is scaled by the club's
		// clubPowerTable value.
		System.arraycopy(arrowVec,0,aimDirection,0,3);		
		arrowVec=GolfMidlet.scaleVector(arrowVec,clubPowerTable[value],arrowVec);			
	}
	
	private void placeAimDots(int[] direction){
		int[] buff=GolfMidlet.popVector();		
		int[] offset;
		for(int i=0;i<this.aimDotShadows.length;i++){
				// Dot i sits (i+1) * 1820 along the heading, so 1820, 3640, 5460 for the first
				// three (about 0.44 units apart).
				offset=GolfMidlet.scaleVector(direction,GolfMidlet.fixedMul(((i+1)<<12),1820),buff);
			    buff=GolfMidlet.addVectors(this.ballA.worldPosition,offset,offset);
			    System.arraycopy(buff,0,this.aimDots[i].worldPosition,0,3);
				// The second set keeps the dot's x and y but takes the ball's height.
				buff[2]=this.ballA.worldPosition[2];
				System.arraycopy(buff,0,this.aimDotShadows[i].worldPosition,0,3);
		}
		GolfMidlet.pushVector(buff);				
	}
	
	private void setAimVisible(boolean value){
		this.paused=value;
		this.previewBall.setVisible(value);
		this.aimSprite.setVisible(value);		
		if (this.paused){
			this.dotCycleWrapped=false;
			this.dotCycle=0;
			
			this.updateAimDirection(selectedClub);
			
			System.arraycopy(arrowVec,0,this.previewBall.velocity,0,3);						
			System.arraycopy(this.ballA.worldPosition,0,this.previewBall.worldPosition,0,3);
		 	System.arraycopy(this.previewBall.worldPosition,0,this.aimSprite.worldPosition,0,3);
		}		
	}
	
	private void setSwingState(int mode){
		this.swingState=mode;
		if (mode==0){
			// -4096 marks power and accuracy as not yet taken.
			this.accuracyTaken=-4096;
			this.powerTaken=-4096;
			this.accuracyOffset=0;
			this.shotPower=0;
		} else if (mode==1){
			this.meterLevel=0;
			this.meterTime=0;					
		} else if (mode==3){
			// The power reached in state 1 is kept in powerTaken before meterLevel is reused as the
			// accuracy bar, which starts centred at 2048.
			this.powerTaken=this.meterLevel;
			this.meterLevel=2048;
			this.meterDirection=4096;
			this.meterTime=0;
		} else if (mode==4){
			this.accuracyTaken=this.meterLevel;
			this.accuracyPending=false;
		} else if (mode==5){
			this.powerTaken=this.meterLevel;
			// With the accuracy bar skipped, the accuracy is the centre value, so the offset is
			// zero.
			this.accuracyTaken=2048;
			this.accuracyPending=false;			
			this.meterTime=0;						
		}
	}
	
	private boolean checkSwingStart(){
		boolean ret=false;
		  if ((isKeyActive(14)) || (isKeyActive(0) && (clubLoftTable[selectedClub]!=0))){
			if (this.swingState==0){
				this.setSwingState(1);
				ret=true;
			}
		}
	    if ((swingState==5) || (swingState==4)){
		    	this.shotPower=this.powerTaken;
			//signed offset of the cursor from the centre, as a fraction
			this.accuracyOffset=(this.accuracyTaken>2048) ? 
					GolfMidlet.fixedDiv(this.accuracyTaken - 2048, 2048) : 
					-GolfMidlet.fixedDiv(2048 - this.accuracyTaken, 2048);
			ret=true;
		}
		if (this.swingState==2){
			this.setSwingState(3);
			ret=true;
		}
		return ret;
	  }
	
	private int getShotPower(){
		int ret=0;
		if (this.shotPower!=0){
			ret=this.shotPower;
		} else {
			// A power of zero becomes 205 (about 0.05), so the shot always has some strength.
			ret=205;
		}
		return ret;
	}
	
	private void advanceSwing(int delta){
		if (this.swingState==1){
			this.meterTime +=delta;
			this.meterTime %=2100;			
			// meterTime / 2100 scaled to half a turn (12867): the meter goes 0, up to 4096 at
			// meterTime 1050, and back to 0 at 2100.
			this.meterLevel=GolfMidlet.fixedSin(GolfMidlet.fixedMul(GolfMidlet.fixedDiv(this.meterTime<<12,8601600),12867));
		} else  if (this.swingState==3){
		   // The bar moves 1.2 (4915) per 1000 of delta, so a delta of 100 moves it about 491.
		   // meterDirection holds the direction as plus or minus 4096.
		   int steps=GolfMidlet.fixedMul(GolfMidlet.fixedDiv(delta<<12,4096000),4915);
		   this.meterLevel+=GolfMidlet.fixedMul(steps,this.meterDirection);
		   //bounce between both ends of the bar
		   if (this.meterLevel>4096){
			this.meterDirection=-4096;
			this.meterLevel=4096;
		   } else if (this.meterLevel<0){
			this.meterDirection=4096;
			this.meterLevel=0;
		   }
		}
	}
	
	private void paintPowerMeter(Graphics g,int percent){
		boolean burn=this.isPlayableCard();
		// The meter only advances while meterPaused and isPlayableCard are both false and getState() is
		// 12 or 13.
		if ((!this.meterPaused) && (this.meterPaused==burn) && 
				((getState()==12) || 
				(getState()==13))){
			boolean check=this.isKeyActive(134217742);
			boolean check2=this.isKeyActive(134217728);
			// With a key down, the time since deadline drives the step, clamped to at least 0;
			// otherwise it is a fixed 100.
			this.advanceSwing((check || check2) ? Math.max((int)(this.keyPressTime-this.frameStart),0) : 100);
			if ((check) || (check2)){
			    // From state 1, club 3 or the combined key mask skips the accuracy bar (state 5);
			    // any other press there goes to state 2. A press in any other state locks into
			    // state 4.
			    if (this.swingState==1){
			     if ((this.selectedClub!=3) && (!check)){
				this.useAccuracyBar=true;this.setSwingState(2);
			     } else {
				this.useAccuracyBar=false;
				this.setSwingState(5);
			     }							        
			    } else this.setSwingState(4);
			}				
		} 
		this.meterPaused=burn;
		Sprite spr=this.hudSprite;
		int width=this.viewWidth;
		int height=this.viewHeight;
	    int frameA;
		int frameB;
	    
		if ((this.swingState==3) || (this.swingState==4)){
			frameA=12;
			frameB=13;				        	
		} else {
			frameA=1;
			frameB=15;
		}

		short[] info=Sprite.shortPool;
		
		int base=spr.getInfo()[2];
		int off=base+(frameA*7);
		short barWidth=info[off+2];short barHeight=info[off+3];
		off=base+(frameB*7);
		// off still points at frameB's record here, so fillX and fillY below are frameB's offsets
		// (info[off+0] and info[off+1]), not frameA's.
		short fillWidth=info[off+2];short fillHeight=info[off+3];
		int x;int y;int h;int w;
		if ((this.swingState==3) || (this.swingState==4)){
				//vertical bar sliding in from the bottom
				 int margin=height/20;
				 x=(width-barWidth)/2;
				 // percent 4096 puts the bar in place, and 0 pushes it fully off screen by margin
				 // plus size.
				 y=height-barHeight-margin+(GolfMidlet.fixedMul(4096-percent,(margin+barHeight)<<12)>>12);
			   	 h=barHeight;
			   	 // Fill width is |meterLevel - 2048| / 4096 * fillWidth, so an end of the bar fills half
			   	 // of fillWidth on one side of the centre.
			   	 w=GolfMidlet.fixedMul((this.meterLevel>2048) ? GolfMidlet.fixedMul(this.meterLevel-2048,2048) : GolfMidlet.fixedMul(2048-this.meterLevel,2048),fillWidth<<13)>>12;
				
		} else {
				//horizontal bar sliding in from the right
				 int margin=width/20;
			   	 // Example: width 176, margin 8, barWidth 20 and percent 0 give x = 176 - 20 - 8 + 28 =
			   	 // 176, just past the right edge.
			   	 x=width-barWidth-margin+(GolfMidlet.fixedMul(4096-percent,(margin+barWidth)<<12)>>12);
				 y=(height-barHeight)/2;				
			   	 // The red fill grows upward from the bottom of frameB's area in proportion to
			   	 // meterLevel (0..4096).
			   	 h=GolfMidlet.fixedMul(this.meterLevel,fillHeight<<12)>>12;
			   	 w=barWidth;
		}		
		spr.drawSequence(g, frameA, frameA, x, y);	
		short fillX=info[off+0];
		short fillY=info[off+1];
		if ((this.swingState==3) || (this.swingState==4)){
			g.setColor(0x51AFFF);
			if (this.meterLevel>2048) 
				g.fillRect(x+(barWidth/2)-w, y+fillY,w,fillHeight);
			else
				g.fillRect(x+(barWidth/2), y+fillY,w,fillHeight);
		} else {
			g.setColor(0xFF0000);
			g.fillRect(x+fillX, y+fillY+fillHeight-h, fillWidth,  h);
		}
	}
	
	private GameView(Object inputSounds,Object inputReadyOut,Object state1,Object state2,Object state3,Object astNone,Object astBack,Object astNormal,Object astSelect,Object altSelect){
		this(null,null,null,null,null,null,null,null);
	}
	
	private void initGolfer(int[] vector){		
		golfer = new Animator(Sprite.load("/male.uspac","/male.png", null, null, false, false), 11, true, 25, false);
		golfer.play(11, -1, 0,true);				
		System.arraycopy(vector,0,golfer.worldPosition,0,3);setBallCell(golfer.worldPosition);
		addStaticEntity(golfer);
		golfer.setVisible(false);
		
		this.aimAngle=9649;
		this.turnSpeed = 0; 
		this.turnAccel = 0;
		
		short[] dataInfo=Sprite.shortPool;
		int count=dataInfo[golfer.sprite.getInfo()[4]+22+1];
		//one flag per half step of the direction frames
		this.directionClear = new boolean[count*2];
		
		golfer.play(11, -1, this.computeAimIndex(),true);		
		this.angleIndex=0;
	}
	
	private int stepAim(){
		boolean shot=false;
		int ret=0;
		golfer.advance();
		short[] dataInfo=Sprite.shortPool;
		int count=dataInfo[golfer.sprite.getInfo()[4]+22+1]<<1;			
		// Probes the start angle of slot angleIndex. Slots split the full turn 25735 evenly into
		// directionClear.length parts.
		boolean test=isDirectionClear(GolfMidlet.fixedMul(GolfMidlet.fixedDiv(25735,count<<12),(angleIndex)<<12),2048);
		directionClear[(angleIndex)]=test;
		
		//probe one direction per call
		if ((angleIndex) < (directionClear.length-1)) angleIndex++; else {
			angleIndex=0;shot=true;
		}
		// Only after a full sweep (one call per slot) is an angle chosen. Until then the method
		// returns 0.
		if (shot){
			int ang=aimAngle;
			if (currentCourse!=0){
				//aim towards the target point
				int[] tmp=GolfMidlet.popVector();
				int ang2=0;
				GolfMidlet.subtractVectors(cupCenter,golfer.worldPosition,tmp);
				int cx=tmp[0];
				int cy=tmp[1];				
				if (cx==0){					
					ang=cy>0 ? 0 : (12867);
				} else {
					int vec=GolfMidlet.fixedDiv(cy,cx);		
					// When the slope is steeper than 1, the angle is taken as a quarter turn minus
					// atan(1/slope), so fixedAtan only sees arguments within [-1, 1].
					if (vec>4096) { //cy is bigger
					   ang2=(6433 - GolfMidlet.fixedAtan(GolfMidlet.fixedDiv(4096, vec)));
					} else if (vec<-4096) { //cy is bigger negative
						ang2=(-6433 - GolfMidlet.fixedAtan(GolfMidlet.fixedDiv(4096, vec)));
					} else ang2=GolfMidlet.fixedAtan(vec);							
					// The quarter turn is removed and a half turn added for negative cx, which
					// maps the result into the same frame as aimAngle.
					ang2-=6433;if (cx<0) ang2+=12867;										
					ang=wrapAngle(ang2);	
				}
				int len=GolfMidlet.vectorLength(tmp);
				GolfMidlet.pushVector(tmp);

				// Distance bands: at least 20.0 gives 2, at least 12.0 gives 1, at least 2.0 gives
				// 0, below that 3.
				selectClub((len >=  0x14000)  ? 2 : (len >=  0xc000)  ? 1 : (len >=  0x2000)  ? 0 : 3);				
			}
			ang=findValidAngle(ang,true);
			if (ang==-1){
				ret=-1;aimAngle=0;
			} else {
				ret=1;aimAngle=ang;
			}
		}
		return ret;
	}
	
    /**
     * Works for any int, but takes one loop per full turn away from [0, 25735).
     */
    private static int wrapAngle(int angle){
	while (angle>=25735) angle -= 25735;
	while (angle<0) angle += 25735;
	return angle;
}
	
	private boolean handleSteering(){
        boolean changed = false;
        
        if((canChangeClub) && isKeyActive(16)){
            nextClub();
            turnAccel = 0;
        }else if((canChangeClub) && isKeyActive(15)){
            previousClub();
            turnAccel = 0;
        }else{
        
	        if((canSteer)){
	        	if(isKeyActive(17)){
	                turnAccel = -25735;
	            }else if(isKeyActive(18)){
	                turnAccel = 25735;
	            }
	        }
	        
	        if(isKeyReleased(17) || 
	        		isKeyReleased(18)){
	            turnAccel = 0;
	        }
	        
	        if(turnAccel != 0){
	            if(turnSpeed < (12867) && turnSpeed > -(12867)){
	                // Turning speed grows by a tenth of turnAccel per call, so 25735 adds 2573.
	                // The bound is checked before adding, so one step may overshoot half a turn.
	                turnSpeed += GolfMidlet.fixedDiv(GolfMidlet.fixedMul(turnAccel,409600),4096000);
	            }            
	        }else{
	            //slow the turn down to a stop
	            if(turnSpeed>0){
	                // Eases back by 2573 per call; Math.min stops it at zero instead of crossing
	                // over.
	                turnSpeed -= Math.min(turnSpeed, GolfMidlet.fixedDiv(GolfMidlet.fixedMul(0x6487,409600),4096000));
	            }else if(turnSpeed<0){
	                turnSpeed += Math.min(-turnSpeed, GolfMidlet.fixedDiv(GolfMidlet.fixedMul(0x6487,409600),4096000));
	            }
	        }
	        
	        if(turnSpeed != 0){
	            int newAngle = aimAngle + (GolfMidlet.fixedDiv(GolfMidlet.fixedMul(turnSpeed,409600),4096000));
	            newAngle = wrapAngle(newAngle);
	            int valideAngle = findValidAngle(newAngle, turnSpeed > 0);
	            short[] dataInfo=Sprite.shortPool;
	            int count=dataInfo[golfer.sprite.getInfo()[4]+22+1]<<1;
	            int angles=GolfMidlet.fixedDiv(25735,count<<12);
	            int difference = Math.abs(valideAngle - newAngle);
	
	            // Reports true when the aim jumped more than one slot past blocked directions.
	            if(difference > angles)changed = true;            
	            aimAngle = valideAngle;
	        }
	        int index = computeAimIndex();	        
	        golfer.play(11, -1,index,true);
        }
        return changed;
	    }
		
	private void resetSteering(){
		this.turnAccel = 0; 
		this.turnSpeed = 0;
	}

	private void prepareShot(){
		this.revealCloseArmed=true;this.revealArmed=false;
		System.arraycopy(arrowVec,0,ballA.velocity,0,3);
		System.arraycopy(shotSpin,0,this.ballSpin,0,3);			
		ballState[0]=0;
		
		int[] pos=ballSpin;
		int[] buff=ballA.velocity;
		pos[2]=GolfMidlet.fixedMul(accuracyOffset,clubSideSpinTable[selectedClub]);
		int sstep=getShotPower();
		GolfMidlet.scaleVector(buff,sstep,buff);
		pos[0]=GolfMidlet.fixedMul(clubBackspinTable[selectedClub],sstep);
		int index=this.computeAimIndex();
		golfer.play(index,0,0,true);
	}
	
	private boolean isAnimationDone(){
		boolean done=false;
		 int frame=golfer.frameIndex;
		 if(frame>=2){
			 done=true;
		 }else{
			 golfer.advance();
		 }
		 return done;
	}

	private void adjustSpin(){
		golfer.advance();
		int xAxisMove=(isKeyHeld(17) ? -1 : 0)+(isKeyHeld(18) ? 1 : 0);
		int zAxisMove=(isKeyHeld(15) ? -1 : 0)+(isKeyHeld(16) ? 1 : 0);
        int moveSpeed = GolfMidlet.fixedMul(GolfMidlet.fixedDiv(409600,4096000),12288);
        int[] copy=ballSpin;
        int velocity = GolfMidlet.vectorLength(ballA.velocity);
        int barWidth=GolfMidlet.fixedDiv(velocity,clubPowerTable[selectedClub]);
        if(xAxisMove != 0){
        	copy[2] += GolfMidlet.fixedMul(xAxisMove<<12,-moveSpeed);
            if(Math.abs(copy[2])>GolfMidlet.fixedMul(barWidth,20480))
            copy[2] = GolfMidlet.fixedMul(-GolfMidlet.fixedMul(barWidth,20480),xAxisMove<<12);
        }
        if(zAxisMove != 0){        	
            copy[0] += GolfMidlet.fixedMul(zAxisMove<<12,-moveSpeed);
            if(Math.abs(copy[0])>GolfMidlet.fixedMul(barWidth,20480))
            copy[0] = GolfMidlet.fixedMul(-GolfMidlet.fixedMul(barWidth,20480),zAxisMove<<12);
        }
        System.arraycopy(copy,0,ballSpin,0,3);        		
	}
	
	private boolean isAtFinalFrame(){
		boolean atEnd=false;
		short[] dataInfo=Sprite.shortPool;
		int finalFrameIdx=dataInfo[this.golfer.sprite.getInfo()[4]+18+1]-1;
		int frame=this.golfer.frameIndex;
		if(frame==finalFrameIdx){
			 atEnd=true;
		 }else{
			this.golfer.advance();
		 }
		return atEnd;
	}
	
	private int computeAimIndex(){
		int angle = this.aimAngle;
		short[] dataInfo=Sprite.shortPool;
		short frames=dataInfo[golfer.sprite.getInfo()[4]+22+1];
		//shift by half a frame step and a quarter turn before picking the frame
		int halfStep=GolfMidlet.fixedDiv(GolfMidlet.fixedDiv(25735,frames<<12),8192);
	    angle = wrapAngle(angle + (halfStep+6433));
	    return GolfMidlet.fixedMul(GolfMidlet.fixedDiv(angle,25735),frames<<12)>>12;
	}
		
	/**
	 * With up, the search starts at the slot after the angle's slot and walks forward; otherwise
	 * it starts at the angle's own slot and walks backward. Both wrap around the ring. A hit in
	 * another slot returns that slot's start angle, and -1 means no slot is flagged.
	 */
	private int findValidAngle(int angle,boolean up){
		short[] dataInfo=Sprite.shortPool;
		int count=((dataInfo[golfer.sprite.getInfo()[4]+22+1])<<1);	
		int angles=GolfMidlet.fixedDiv(25735,count<<12);
		int checkIndex=(GolfMidlet.fixedDiv(angle,angles)>>12);
		int holeIndex=(checkIndex+1);
		// An angle exactly at a full turn gives index count, so it wraps to slot 0.
		if (checkIndex>(directionClear.length-1)) checkIndex=0;
		if (holeIndex>(directionClear.length-1)) holeIndex=0;
		if(up){
			if(directionClear[holeIndex]) return angle;
			int nextCheck = holeIndex;
			for(int k = 0; k<directionClear.length;k++){
				if(directionClear[nextCheck]){
					return GolfMidlet.fixedMul(angles,nextCheck<<12);
				}
				if(++nextCheck>(directionClear.length-1))nextCheck = 0;
			}
		}
		else{			    
			if(directionClear[checkIndex]) return angle;
			int nextCheck = checkIndex;
			for(int k = 0; k<directionClear.length;k++){
				if(directionClear[nextCheck]){
					return GolfMidlet.fixedMul(angles,nextCheck<<12);
				}
				if(--nextCheck<0)nextCheck=directionClear.length-1;
			}
		}
		//no free direction at all
		return -1;
	}
	
	private void clearSprites(){
		this.golfer=null;
		this.directionClear=null;
	}
	
	private void initCamera(){
		this.glideStep=new int[3];
		this.glideGoal=new int[3];
		this.cameraPos=new int[3];
		
		short[] dataInfo=Sprite.shortPool;
		short h=dataInfo[this.hudSprite.getInfo()[2]+0+3];
		this.viewWidth=(this.width);
		// The view leaves room for the meter sprite's frame 0 height at the bottom.
		this.viewHeight=(this.height-h);				
		setCameraPosition(-this.viewWidth,-this.viewHeight);
		syncCameraPosition();	
	}
	
	private void clearCamera(){
		this.glideGoal=null;
		this.glideStep=null;
		this.cameraPos=null;
		this.freeScrollPos=null;
		this.cameraTarget=null;
		this.cameraGliding=false;
	}

	private void setCameraPosition(int x,int y){		
		// Pixels to world units of 24 pixels (98304 is 24.0); x = 240 gives 40960 (10.0).
		this.cameraPos[0]=GolfMidlet.fixedDiv(x<<12,98304);
		this.cameraPos[1]=GolfMidlet.fixedDiv(y<<12,98304);
	}
	
    /**
	 * Sets the point the camera follows; a null target switches to free
	 * scrolling with the keys.
	 */
	private void updateCameraTarget(int[] target,boolean follow,boolean glide){		
		this.freeScrollPos=null;
		if ((target!=null) && (glide)){
			this.cameraGliding = true;
			// Camera corner that centres the target; height (target[2]) is drawn as screen up, so
			// it is subtracted from y.
			this.glideGoal[0]=target[0]-GolfMidlet.fixedDiv((viewWidth/2)<<12,98304);
			this.glideGoal[1]=target[1]-target[2]-GolfMidlet.fixedDiv((viewHeight/2)<<12,98304);
			// The camera is kept within 0..163840 (40.0) minus viewWidthInCells and viewHeightInCells.
			int maxX = 163840-viewWidthInCells();
			int maxY = 163840-viewHeightInCells();
			this.glideGoal[0]=Math.max(0,this.glideGoal[0]);
			this.glideGoal[1]=Math.max(0,this.glideGoal[1]);
			this.glideGoal[0]=Math.min(maxX,this.glideGoal[0]);
			this.glideGoal[1]=Math.min(maxY,this.glideGoal[1]);
			this.glideStep=GolfMidlet.subtractVectors(glideGoal,cameraPos,glideStep);
			int mag =  GolfMidlet.vectorLength(glideStep);
			// Within 1.0 of the goal there is no glide; otherwise the camera moves 1.0 per update
			// toward it.
			if (mag <= (1<<12)) this.cameraGliding = false;
			else {
				this.glideStep=GolfMidlet.normalizeVector(glideStep,glideStep);
				this.glideStep=GolfMidlet.scaleVector(glideStep,(1<<12),glideStep);
			}
		}
		if  (target==null){
			this.freeScrollPos=GolfMidlet.copyVector(this.cameraPos);
			this.cameraTarget=GolfMidlet.copyVector(this.freeScrollPos);
		}
		// With follow the target array is shared, so later changes to it are followed;
		// otherwise it is a snapshot.
		if (follow){
			this.cameraTarget=target;
		} else {
			this.cameraTarget=GolfMidlet.copyVector(target);
		}
	}
	
	private void updateCamera(){
		int xx=GolfMidlet.fixedDiv((viewWidth/2)<<12,98304);
		int yy=GolfMidlet.fixedDiv((viewHeight/2)<<12,98304);
		if (this.cameraTarget!=null){
			if (this.cameraGliding) {
				int[] tmp=GolfMidlet.popVector();
				int[] result;
				(result=GolfMidlet.subtractVectors(glideGoal,cameraPos,tmp))[2]=0;
				int mag=GolfMidlet.vectorLength(result);
				GolfMidlet.pushVector(result);
				if (mag <= 4096) {
					this.clampCamera(this.cameraTarget[0]-xx,this.cameraTarget[1]-this.cameraTarget[2]-yy);
					this.cameraGliding=false;					
				}
				else{
					this.cameraPos=GolfMidlet.addVectors(glideStep, cameraPos, cameraPos);	
				}
			} else { 
				this.clampCamera(this.cameraTarget[0]-xx,this.cameraTarget[1]-this.cameraTarget[2]-yy);
			}
		}
		if (this.freeScrollPos!=null){
				//free scrolling with the keys
				int xAxisMove=(isKeyHeld(17) ? -1 : 0)+(isKeyHeld(18) ? 1 : 0);
				int zAxisMove=(isKeyHeld(15) ? -1 : 0)+(isKeyHeld(16) ? 1 : 0);
				// Free scroll is 0.1 * 8 = about 0.8 units per call, about 19 pixels.
				int moveSpeed=GolfMidlet.fixedMul(GolfMidlet.fixedDiv(100,1000),32768);
        			this.freeScrollPos[0] += GolfMidlet.fixedMul((xAxisMove<<12),moveSpeed);
        			this.freeScrollPos[1] += GolfMidlet.fixedMul((zAxisMove<<12),moveSpeed);				
        			
        			int maxX = 163840-viewWidthInCells();
            			int maxY = 163840-viewHeightInCells();
        			this.freeScrollPos[0]=Math.max(0,this.freeScrollPos[0]);
        			this.freeScrollPos[1]=Math.max(0,this.freeScrollPos[1]);
        			this.freeScrollPos[0]=Math.min(maxX,this.freeScrollPos[0]);
        			this.freeScrollPos[1]=Math.min(maxY,this.freeScrollPos[1]);
        			this.cameraPos[0]=this.freeScrollPos[0];
        			this.cameraPos[1]=this.freeScrollPos[1];
		}
		this.syncCameraPosition();
	}

	private void syncCameraPosition(){			
		viewX=(GolfMidlet.fixedMul(this.cameraPos[0],98304)>>12);
		viewY=(GolfMidlet.fixedMul(this.cameraPos[1],98304)>>12);
	}
	
	private void clampCamera(int x,int y){
		int maxX = 163840-viewWidthInCells();
		int maxY = 163840-viewHeightInCells();
		x=Math.max(0,x);
		y=Math.max(0,y);
		x=Math.min(maxX,x);
		y=Math.min(maxY,y);
        this.cameraPos[0]=x;
        this.cameraPos[1]=y;
	}
		
	private boolean isOutOfView(int[] pos,int[] velocity){
		boolean fix=false;
		final int x=GolfMidlet.fixedMul(pos[0],98304)>>12;
		final int y=GolfMidlet.fixedMul(pos[1]-pos[2],98304)>>12;
		//leaving the screen in the direction of movement
		if (((velocity[0]>0) && (x>(viewX+viewWidth))) ||  ((velocity[0]<0) && ((x<viewX))) ||  
			  ((velocity[1]>0) && (y>(viewY+viewHeight))) || ((velocity[1]<0) && (y<viewY))){
			fix=true;
		}
		return fix;
	}
	
	private void loadCaptions(){				
		this.scorePopups=new int[5][4];
		this.popupCount=0;
		// No real caption index can equal this, so the first caption never matches it.
		this.lastPopupTime=Integer.MIN_VALUE;
		this.captionsSheet=Sprite.load("/captions.uspac","/captions_es.png,/captions_en.png,/captions_de.png,/captions_fr.png,/captions_it.png", null,null,true,false);
		// Three sequences per caption set.
		int idx=languageIndex*3;		
		this.captionsSheet.drawSequence(null,0+idx,-1,0,0);
		this.captionsSheet.drawSequence(null,1+idx,-1,0,0);
		this.captionsSheet.drawSequence(null,2+idx,-1,0,0);
		this.scoreFont=new Sprite(73, (Object) null);
	}
	
	
	private void releaseCaptions(){
		this.scorePopups=null;
		this.lastHitObject=null;
		this.captionsSheet=null;
		this.scoreFont=null;
	}

    private int captionMoveTime;

    private void addScorePopup(int x, int y, int points)
    {
        char text[] = (new StringBuffer()).append("+").append(points).toString().toCharArray();
        int halfWidth = scoreFont.stringWidth(text, 0, text.length) / 2;
        // Clamps the centre so the text stays within 0..960. With a half width of 20, x ends up
        // between 20 and 940.
        x = Math.min(Math.max(x, halfWidth), 960 - halfWidth);
        int now = getStateTime();
        // A popup within 3000 ms of the last recorded one starts the caption effect and leaves the
        // timer unchanged.
        if(lastPopupTime + 3000 > now)
        {
            showCaption(2, 2000);
        } else
        {
            lastPopupTime = now;
        }

        // Only five popup slots exist, and a popup is added only when one is free.
        if(popupCount < 5)
        {
            int popup[] = scorePopups[popupCount++];
            addHoleBonus(1, points);
            // The position is stored relative to the view at creation time, so the popup does not
            // follow later camera movement.
            popup[0] = x - viewX;
            popup[1] = y - viewY;
            popup[2] = points;
            // Slot layout: x, y, points, and an expiry time 1000 ms ahead.
            popup[3] = now + 1000;
        }
    }
    private void showCaption(int caption, int duration)
    {
        // captionEndTime holds the end time of the caption effect, which is drawn while that time is
        // still ahead.
        captionEndTime = getStateTime() + duration;
        // Each languageIndex owns three consecutive sequences, and caption picks one of them.
        captionSequence = caption + languageIndex * 3;
    }
    private void scoreHitObject(Animator obj)
    {
        int now = getStateTime();
        // The same object scores at most once per 2000 ms. lastHitTime holds the time of the last
        // accepted hit.
        if(obj == lastHitObject && now <= lastHitTime + 2000)
        {
            return;
        }
        lastHitTime = now;
        lastHitObject = obj;
        int points;
        switch(obj.type)
        {
        case 19:
            points = 200;
            break;

        case 16:
            points = 500;
            break;

        case 18:
            points = 500;
            break;

        case 12:
            points = 150;
            break;

        case 26:
            points = 400;
            break;

        case 11:
            points = 400;
            break;

        case 10:
            points = 450;
            break;

        case 13:
            points = 450;
            break;

        case 8:
            points = 300;
            break;

        case 9:
            points = 300;
            break;

        case 15:
            points = 250;
            break;

        case 3:
            points = 200;
            break;

        case 4:
            points = 200;
            break;

        case 5:
            points = 200;
            break;

        case 6:
            points = 200;
            break;

        case 7:
            points = 200;
            break;

        // Types not listed give no points and no popup, but they still reset the repeat timer.
        default:
            points = 0;
            break;
        }
        if(points > 0)
        {
            addScorePopup(obj.x + obj.width / 2, obj.y + obj.height / 2, points);
        }
    }

    private void removeScorePopup(int slot)
    {
        int removed[] = scorePopups[slot];
        // Swap-remove: the last slot moves into slot, so order is not kept and the caller must look
        // at slot again.
        int last = --popupCount;
        scorePopups[slot] = scorePopups[last];
        scorePopups[last] = removed;
    }

    private void updateEffects()
    {
        for(int i = 0; i < popupCount; i++)
        {
            int time = getStateTime();
            if(time > scorePopups[i][3])
            {
                // i-- revisits the slot that now holds the former last popup.
                removeScorePopup(i--);
            }
        }

        int now = getStateTime();
        // While the caption effect runs, its position is re-rolled at most every 100 ms. It stays
        // inside the view less the width and height at offsets 2 and 3 of the sequence's
        // seven-short entry.
        if(captionEndTime > now && now - captionMoveTime > 100)
        {
            captionMoveTime = now;
            int record = captionsSheet.getInfo()[2] + captionSequence * 7;
            captionX = Math.abs(nextRandom()) % (viewWidth - Sprite.shortPool[record + 2]);
            captionY = Math.abs(nextRandom()) % (viewHeight - Sprite.shortPool[record + 3]);
        }
    }

    private void drawEffects(Graphics g)
    {
        g.setColor(0xffffff);
        int now = getStateTime();
        for(int slot = 0; slot < popupCount; slot++)
        {
            int popup[] = scorePopups[slot];
            int x = popup[0];
            // The text starts at the stored y and rises 30 pixels over its 1000 ms life. With 500
            // ms left it is 15 pixels up.
            int topY = popup[1] - 30;
            int timeLeft = popup[3] - now;
            char text[] = (new StringBuffer()).append("+").append(popup[2]).toString().toCharArray();
            scoreFont.drawString(g, text, 0, text.length, x, topY + (30 * timeLeft) / 1000, 0x141);
        }

        if(captionEndTime > now)
        {
            captionsSheet.drawSequence(g, captionSequence, captionSequence, captionX, captionY);
        }
    }

    private void loadSprites()
    {
        hudFont = new Sprite(64, (Object)null);
        hudSprite = Sprite.load("/hud.uspac", "/hud.png", null, null, false, false);
        Sprite sprite1 = Sprite.load("/obj.uspac", "/obj.png", null, null, false, false);
        cupMarker = new Animator(sprite1, 0, false, 0, false);
        clearShownKeyLabels();
        selectClub(0);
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
        leftKeyLabels = ac;
        rightKeyLabels = ac1;
    }

    private void clearShownKeyLabels()
    {
        shownKeyLabels = new char[2][];
    }

    private void releaseResources()
    {
        // Clears the shared label arrays. getLabel compares against them by reference, so
        // initLabels must run again before they are used.
        commandBack = commandNext = commandExit = commandOk = null;
        leftKeyLabels = rightKeyLabels = null;
        hudFont = null;
        shownKeyLabels = null;
        cupMarker = null;
        hudSprite = null;
    }

    private boolean isCupInView()
    {
        // True when the cupCenter point lies inside the view rectangle.
        return GolfMidlet.pointInRect(viewX, viewY, viewX + viewWidth, viewY + viewHeight, projectX(cupCenter), projectY(cupCenter));
    }

    private void updateHud(int i)
    {
        updateEffects();
        if(currentHole != -1)
        {
            int j = viewWidth;
            int k = viewHeight;
            int l = viewX;
            int i1 = viewY;
            if(cupInView = isCupInView())
            {
                // Corners come either from the cupMin and cupMax points or from the bounds of
                // cupSprite. cupLeft and cupRight are the left and right x; cupTop and cupBottom are the
                // top and bottom y used by paintHud.
                if(cupSprite == null)
                {
                    cupLeft = projectX(cupMin) - l;
                    cupBottom = projectY(cupMin) - i1;
                    cupRight = projectX(cupMax) - l;
                    cupTop = projectY(cupMax) - i1;
                } else
                {
                    int j2 = cupSprite.width;
                    int k2 = cupSprite.height;
                    cupLeft = cupSprite.x - viewX;
                    cupTop = cupSprite.y - viewY;
                    cupRight = cupLeft + j2;
                    cupBottom = cupTop + k2;
                }
            } else
            {
                // Target is off screen: place the edge marker where the aim line leaves the view
                int ai[] = GolfMidlet.allocVector(viewWidthInCells(), viewHeightInCells(), 0);
                int ai1[] = GolfMidlet.popVector();
                int ai2[] = GolfMidlet.popVector();
                int ai3[] = GolfMidlet.newVector(cupCenter[0], cupCenter[1] - cupCenter[2], 0);
                int ai4[] = GolfMidlet.addVectors(cameraPos, ai, ai1);
                GolfMidlet.scaleVector(ai, 2048, ai);
                int ai5[] = GolfMidlet.addVectors(cameraPos, ai, ai);
                GolfMidlet.sweepSlide(ai5, GolfMidlet.subtractVectors(ai3, ai5, ai3), cameraPos, ai4, ai2);
                int ai6[] = GolfMidlet.subtractVectors(ai2, cameraPos, ai2);
                int l2 = cupMarker.sprite.getInfo()[2];
                short word0 = Sprite.shortPool[l2 + 2];
                short word1 = Sprite.shortPool[l2 + 3];
                int j1 = projectX(ai6) - word0 / 2;
                int k1 = projectY(ai6) - word1 / 2;
                // The clamp keeps the whole marker inside the view. With a 176-pixel view and a
                // 16-pixel marker, x stays in 0..160.
                j1 = Math.min(Math.max(j1, 0), j - word0);
                k1 = Math.min(Math.max(k1, 0), k - word1);
                cupMarker.setPosition(j1, k1);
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
            if((ac = getLabel(i, k)) != shownKeyLabels[k])
            {
                shownKeyLabels[k] = ac;
                fullRedraw = true;
            }
        }

        if(isKeyActive(20))
        {
            handleCommand(getLabel(i, 0));
        } else
        if(isKeyActive(21))
        {
            handleCommand(getLabel(i, 1));
        }
    }

    private char[] getLabel(int i, int j)
    {
        // i must be from 5 to 33 to fit the 29-entry tables.
        i -= 5;
        char ac[] = (j == 0 ? leftKeyLabels : rightKeyLabels)[i];
        // In mode 2, OK and Exit are hidden under these conditions, and an empty slot becomes Next
        // when wrappedText matches.
        if(gameMode == 2)
        {
            boolean flag = ac == commandOk && (!canLook || isPlayableCard());
            boolean flag1 = ac == commandExit && isPlayableCard();
            if(flag || flag1)
            {
                ac = null;
            }
            char ac1[] = getString(177);
            if(ac == null && (wrappedText == ac1 || (isAnimatedCard() || getState() == 8) && wrappedText == null))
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
        if(currentHole != -1 && getState() != 18)
        {
            Sprite sprite = cupMarker.sprite;
            if(cupInView)
            {
                sprite.drawSequence(g, 1, -1, cupLeft, cupTop);
                sprite.drawSequence(g, 2, -1, cupRight, cupTop);
                sprite.drawSequence(g, 3, -1, cupLeft, cupBottom);
                sprite.drawSequence(g, 4, -1, cupRight, cupBottom);
            } else
            {
                sprite.drawSequence(g, 0, -1, cupMarker.baseX, cupMarker.baseY);
            }
        }
        // The number is capped at 12 and shown with two digits, e.g. 7 as "07".
        int strokes = Math.min(strokeCount, 12);
        // The bottom bar is repainted only when fullRedraw is set; otherwise the pixels from the
        // previous frame stay.
        if(fullRedraw)
        {
            fullRedraw = false;
            short barHeight = Sprite.shortPool[hudSprite.getInfo()[2] + 0 + 3];
            int boxRecord = hudSprite.getInfo()[2] + 35;
            short boxWidth = Sprite.shortPool[boxRecord + 2];
            short boxHeight = Sprite.shortPool[boxRecord + 3];
            short boxX = Sprite.shortPool[boxRecord + 0];
            int barTop = height - barHeight;
            int glyphHeight = hudFont.getGlyphHeight();
            g.setClip(0, 0, width, height);
            hudSprite.drawSequence(g, 0, 0, 0, barTop);
            int textX = boxX + boxWidth / 2;
            int textY = barTop + (boxHeight - glyphHeight) / 2 + 1;
            g.setColor(0xffffff);
            char digits[] = (new StringBuffer()).append(strokes < 10 ? "0" : "").append(Integer.toString(strokes)).toString().toCharArray();
            hudFont.drawString(g, digits, 0, digits.length, textX, textY, 17 | 0x100);
            paintKeyLabels(g, false);
            paintClubLabel(g, 0, barTop);
            g.setClip(0, 0, width, height);
        }
        int state = getState();
        if(state == 11 || state == 12 || state == 13)
        {
            paintPowerMeter(g, 4096);
        }
        if(state == 17 || state == 22)
        {
            paintTransition(g, 0x1000);
        }
    }

    private void paintKeyLabels(Graphics g, boolean drawBoxes)
    {
        g.setClip(0, 0, width, height);
        int boxRecord = hudSprite.getInfo()[2] + 21;
        short boxWidth = Sprite.shortPool[boxRecord + 2];
        short boxHeight = Sprite.shortPool[boxRecord + 3];
        int glyphHeight = hudFont.getGlyphHeight();
        for(int side = 0; side <= 1; side++)
        {
            char label[];
            if((label = shownKeyLabels[side]) != null)
            {
                int boxX = (width - boxWidth) * side;
                if(drawBoxes)
                {
                    hudSprite.drawSequence(g, 3, -1, boxX, height - boxHeight);
                }
                // Only the first character of each label is drawn. The left label sits at x 0 and
                // the right one against the right edge.
                hudFont.drawString(g, label, 0, 1, boxX + (boxWidth / 2), height - (boxHeight + glyphHeight) / 2, Graphics.TOP | Graphics.HCENTER);
            }
        }

    }

    private void paintTransition(Graphics g, int progress)
    {
        int viewW = viewWidth;
        int viewH = viewHeight;
        g.setClip(0, 0, viewW, viewH);
        int panelRecord = hudSprite.getInfo()[2] + 42;
        int panelWidth = Sprite.shortPool[panelRecord + 2];
        int panelHeight = Sprite.shortPool[panelRecord + 3];
        // Scales the panel height + 5 by progress, read as a 12-bit fraction where 4096 means fully in.
        // At 2048 the panels are halfway.
        int offset = GolfMidlet.fixedMul(progress, panelHeight + 5 << 12) >> 12;
        hudSprite.drawSequence(g, 7, 7, (viewW - panelWidth) / 2, viewH - offset);
        hudSprite.drawSequence(g, 6, 6, (viewW - panelWidth) / 2, offset - panelHeight);
        hudSprite.drawSequence(g, 8, 8, offset - panelHeight, (viewH - panelWidth) / 2);
        hudSprite.drawSequence(g, 9, 9, viewW - offset, (viewH - panelWidth) / 2);
    }

    private void paintClubLabel(Graphics g, int x, int y) {
        int idx = languageIndex + 1 + 15;
        int sequence = idx + 1;
        int spriteInfoBase = hudSprite.getInfo()[2];
        int dataOff = spriteInfoBase + sequence * 7;

        short labelY = Sprite.shortPool[dataOff + 1];
        short labelHeight = Sprite.shortPool[dataOff + 3];

        // The window is a quarter of the sequence height. Three stacked copies shifted by
        // selectedClub quarters keep the window covered for every step.
        g.setClip(x, y + labelY, width, labelHeight / 4);
        int offset = y - ((labelHeight / 4) * selectedClub);

        hudSprite.drawSequence(g, sequence, sequence,  x, offset - labelHeight);
        hudSprite.drawSequence(g, sequence, sequence,  x, offset);
        hudSprite.drawSequence(g, sequence, sequence,  x, offset + labelHeight);
    }
    private void selectClub(int i)
    {
        selectedClub = i;
        fullRedraw = true;
    }

    private void nextClub()
    {
        // selectedClub wraps within 0..3 in both directions.
        selectClub((selectedClub + 1) % 4);
    }

    private void previousClub()
    {
        selectClub(selectedClub - 1 < 0 ? 3 : selectedClub - 1);
    }

    private void setHudVisible(boolean vis)
    {
        hudVisible = vis;
        // Showing forces a full redraw of the bar; hiding clears the flag.
        fullRedraw = vis;
    }

    private void pauseRound()
    {
        int i = getState();
        // States 31 and 32 are left out: they do not open the pause menu.
        if(i >= 5 && i <= 33 && i != 32 && i != 31)
        {
            handleCommand(commandBack);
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
        int i = (viewWidth + 24) - 1;
        int j = (i + 24) / 24;
        i = (viewHeight + 24) - 1;
        int k = (i + 24) / 24;
        cellCounts = new int[j][k];
        cellObjects = new Animator[j][k][10];
        revealDirection = 0;
        revealEdgeY = 0;
        revealActive = false;
        revealArmed = false;
        revealCloseArmed = false;
        // Indexed by frame for object types 21 to 24, so those frames must stay below 8.
        cellColors = (new int[] {
            0xb6b91c, 0xcf2b00, 0x20b1c, 0xcf2b00, 0xe73108, 0x20b1c, 0xcf2b00, 0xcf2b00
        });
        updateObjects(sortedEntities);
    }

    private void releaseGrid()
    {
        drawList = null;
        cellColors = null;
        cellObjects = null;
        cellCounts = null;
        revealBounds = null;
    }

    /**
     * Only visible objects are moved to the screen position of their worldPosition point.
     */
    private void updateObjects(Animator aobj[])
    {
        for(int k = 0; k < aobj.length; k++)
        {
            Animator obj;
            if((obj = aobj[k]).visible)
            {
                obj.setPosition(projectX(obj.worldPosition), projectY(obj.worldPosition));
            }
        }

    }

    private void drawWorld(Graphics g)
    {
        updateObjects(staticEntities);
        int viewX = this.viewX;
        int viewY = this.viewY;
        int viewW = viewWidth;
        int viewH = viewHeight;
        g.setClip(0, 0, viewW, viewH);
        g.setColor(backgroundColor);
        g.fillRect(0, 0, viewW, viewH);
        // Rebuilt every frame; layer 2 joins only while paused.
        drawList.setSize(0);
        collectEntities(drawList, viewX, viewY, viewW, viewH, 0);
        collectEntities(drawList, viewX, viewY, viewW, viewH, 1);
        if(paused)
        {
            updateObjects(overlayEntities);
            collectEntities(drawList, viewX, viewY, viewW, viewH, 2);
        }
        Animator obj;
        // ballA takes precedence over golfer when both are in the trigger state.
        boolean flag = (ballA.coverFlags & 6) == 4 && ballA.visible;
        boolean flag1 = (golfer.coverFlags & 6) == 4 && golfer.visible;
        // Once the trigger state ends and finished is set, the reveal runs backwards. revealActive
        // clears only when revealEdgeY drops below zero.
        if(!flag && revealActive && revealCloseArmed)
        {
            revealCloseArmed = false;
            revealDirection = -1;
        }
        // A reveal starts only when ballA or golfer has (coverFlags & 6) == 4, no reveal is
        // running, and revealArmed is set. revealArmed is consumed when it starts.
        if(!flag && !flag1 || revealActive || !revealArmed)
        {
            if(revealActive && revealDirection != 0)
            {
                // revealEdgeY moves by a tenth of the view height per frame, down while revealDirection is 1
                // and back up while it is -1. With a 160-pixel view it moves 16 per frame and
                // passes the bottom after 11 frames.
                revealEdgeY += (revealDirection * viewH) / 10;
                if(revealDirection == 1 && revealEdgeY > viewH)
                {
                    revealDirection = 0;
                } else
                if(revealDirection == -1 && revealEdgeY < 0)
                {
                    revealActive = false;
                }
            }
        } else
        {
            revealArmed = false;
            revealDirection = 1;
            revealEdgeY = 0;
            revealBounds = computeBounds((obj = flag ? ballA : golfer).coverCellX, obj.coverCellY);
            revealActive = true;
        }
        int drawListSize = drawList.size();
        Sprite overlaySheet = this.overlaySheet;
        byte cellTiles[] = this.cellTiles;
        byte tileOverlays[] = this.tileOverlays;
        short tileRotations[] = this.tileRotations;
        Sprite tileSheet = this.tileSheet;
        byte holeData[] = this.holeData;
        int tileColors[] = this.tileColors;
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
                int tileHiByte = cellTiles[mapOff + 1] & 0xff;
                boolean drawn = false;
                boolean waterTile = false;
                upperLayer:
                {
                    if(tileHiByte != 0)
                    {
                        // holeData maps a tile byte to a tile index, where -1 means nothing to
                        // draw. Indices from colorTileStart on are solid colours taken from
                        // tileColors.
                        byte tileIndex = holeData[tileHiByte];
                        if(tileIndex != -1)
                        {
                            // During a reveal, upper tiles inside the revealBounds rectangle are
                            // skipped here so the lower layer is drawn first. The upper tile is
                            // painted over it further down.
                            if(revealActive)
                            {
                                int isoY = mapY + getTileHeight(mapX, mapY);
                                if(GolfMidlet.pointInRect(revealBounds[0], revealBounds[1], revealBounds[2], revealBounds[3], GolfMidlet.toFixed(mapX), GolfMidlet.toFixed(isoY)))
                                {
                                    // Drawn after the lower layer, clipped to the revealed part
                                    waterTile = true;
                                    break upperLayer;
                                }
                            }
                            if(tileIndex >= colorTileStart)
                            {
                                g.setColor(tileColors[tileIndex - colorTileStart]);
                                g.fillRect(drawScreenX, drawScreenY, 24, 24);
                            } else
                            {
                                // The tile sheet has tilesPerRow tiles per row. With tilesPerRow 8,
                                // tile 19 is read from (72, 48).
                                int srcX = (tileIndex % tilesPerRow) * 24;
                                int srcY = (tileIndex / tilesPerRow) * 24;
                                tileSheet.drawImageRegion(g, srcX, srcY, 24, 24, tileRotations[tileHiByte], drawScreenX, drawScreenY);
                            }
                            drawn = true;
                        }
                    }
                }
                if(!drawn)
                {
                    int tileLoByte = cellTiles[mapOff + 0] & 0xff;
                    byte tileIndex = holeData[tileLoByte];
                    if(tileIndex != -1)
                    {
                        if(tileIndex >= colorTileStart)
                        {
                            g.setColor(tileColors[tileIndex - colorTileStart]);
                            g.fillRect(drawScreenX, drawScreenY, 24, 24);
                        } else
                        {
                            int srcX = (tileIndex % tilesPerRow) * 24;
                            int srcY = (tileIndex / tilesPerRow) * 24;
                            tileSheet.drawImageRegion(g, srcX, srcY, 24, 24, tileRotations[tileLoByte], drawScreenX, drawScreenY);
                        }
                    }
                    byte gfxIndex = tileOverlays[tileLoByte];
                    if(gfxIndex != -1)
                    {
                        overlaySheet.drawSequence(g, gfxIndex, gfxIndex, drawScreenX, drawScreenY);
                    }
                    // Overlay graphics from tileOverlays are drawn for both bytes, the upper one last.
                    gfxIndex = tileOverlays[tileHiByte];
                    if(gfxIndex != -1)
                    {
                        overlaySheet.drawSequence(g, gfxIndex, gfxIndex, drawScreenX, drawScreenY);
                    }
                }
                if(waterTile)
                {
                    // Only the part of the tile from revealEdgeY down is painted. The full view clip
                    // is restored afterwards for the next cell.
                    g.setClip(0, revealEdgeY, viewW, viewH - revealEdgeY);
                    byte tileIndex = holeData[tileHiByte];
                    if(tileIndex >= colorTileStart)
                    {
                        g.setColor(tileColors[tileIndex - colorTileStart]);
                        g.fillRect(drawScreenX, drawScreenY, 24, 24);
                    } else
                    {
                        int srcX = (tileIndex % tilesPerRow) * 24;
                        int srcY = (tileIndex / tilesPerRow) * 24;
                        tileSheet.drawImageRegion(g, srcX, srcY, 24, 24, tileRotations[tileHiByte], drawScreenX, drawScreenY);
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
            int coords[] = obj1.worldPosition;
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
                    int objMapHi = this.cellTiles[(oy * 40 + ox) * 2 + 1] & 0xff;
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
                        if(revealActive && GolfMidlet.pointInRect(revealBounds[0], revealBounds[1], revealBounds[2], revealBounds[3], GolfMidlet.toFixed(ox), GolfMidlet.toFixed(oy + getTileHeight(ox, oy))))
                        {
                            mask |= 4;
                        } else
                        {
                            // The object is behind a raised tile. Its cell is remembered for
                            // updateCover, and the object is left out of this cell unless it is
                            // drawnWhenCovered.
                            mask |= 4;
                            collCellX = ox;
                            collCellY = oy;
                            if(!obj1.drawnWhenCovered)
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
                            // Insertion sort on worldPosition[1]: objects with smaller values are drawn
                            // first and overdrawn by later ones. A new object goes ahead of any
                            // with an equal value.
                            for(pos = 0; pos < count; pos++)
                            {
                                if(spanA[pos].worldPosition[1] >= coords[1])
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
            obj1.updateCover(mask, collCellX, collCellY);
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
                    // above revealEdgeY.
                    if(revealActive && (tileHiByte = cellTiles[((cellY1 + y) * 40 + (cellX1 + x)) * 2 + 1] & 0xff) != 0 && holeData[tileHiByte] != -1)
                    {
                        g.clipRect(0, 0, viewW, revealEdgeY);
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
        if(revealActive && revealDirection != 0)
        {
            g.setColor(0xffc030);
            g.fillRect(0, revealEdgeY, viewW, 2);
        }
    }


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
        boardFont = new Sprite(72, (Object) null);
        // This centres twelve font rows vertically, never nearer than 8 px to the top. Height 208
        // with cell height 10 gives (208 - 120) / 2 = 44.
        boardTop = Math.max(8, (height - boardFont.getGlyphHeight() * 12) / 2);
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

    private void buildScoreCard()
    {
        int[][] s = holeStrokes;

        playerNames = new char[2][];
        playerNames[0] = gameMode == 0 ? displayName : defaultName;
        playerNames[1] = courseNames[currentCourse];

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
        gridLabels[0][0] = getString(179);
        gridLabels[1][0] = getString(180);
        gridLabels[2][0] = playerNames[0];
        gridLabels[3][0] = playerNames[1];

        for (int i = 0; i < 9; i++)
        {
            // Each score set owns two rows of s. Row 2 * scoreSlot feeds grid row 3 and the next
            // row feeds grid row 2. A zero score shows as an empty cell.
            int s1 = s[0 + (2 * scoreSlot)][i];
            int s2 = s[1 + (2 * scoreSlot)][i];

            gridLabels[3][i + 1] = s1 == 0 ? new char[0] : Integer.toString(s1).toCharArray();
            gridLabels[2][i + 1] = s2 == 0 ? new char[0] : Integer.toString(s2).toCharArray();

            gridLabels[0][i + 1] = Integer.toString(i + 1).toCharArray();
            gridLabels[1][i + 1] = Integer.toString(getPar(i)).toCharArray();
        }

        // Final Scores
        rankLabels = new char[2][3][];
        int finalScores1 = sumRow(holeScores, 0);
        int finalScores2 = sumRow(holeScores, 1);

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

        totalChars = Integer.toString(tourTotal + finalScores2).toCharArray();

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

        pushScroll(gridAreaW, 9, cellW + 8, 1, false);

        // currentHole - getCourseFirstHole() is the 0-based hole column. The same expression indexes
        // points and getPar elsewhere.
        setScrollPosition(currentHole - getCourseFirstHole());
    }

    // =========================================
    // Renders the score board
    // =========================================
    private void renderBoard(Graphics g, boolean showTourTotal)
    {
        int cellH     = boardFont.getGlyphHeight();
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

        char[] txt = getString(181);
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

        if (showTourTotal)
        {
            int tmp = (width + 1) / 2;
            y += 8;

            g.setColor(0xFFFFFF);
            char[][] strings = wrapText(boardFont, getString(256), width, null);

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
        int cellH      = boardFont.getGlyphHeight();
        int rowH       = 4 + cellH + 4;
        int cellWidth  = 4 + cellW + 4;
        int labelW     = 4 + col1W + 4;
        int labelColW  = 4 + cellW + 4;

        int gridStartX = (width - (col1W + 8 + gridAreaW) + 1) / 2;
        int center     = (width + 1) / 2;

        // main title
        int y = boardTop;

        g.setColor(0xFFFFFF);
        char[] txt = getCourseLabel(currentCourse);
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

        if (!isScrollAtStart())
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

        if (!isScrollAtEnd())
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
        int mv     = scrollOffset();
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
        int cellH = boardFont.getGlyphHeight();

        g.setColor(border);
        // Borders start 1 px left of and above the cell, so a cell placed at x + w shares its left
        // border with the right border of the one before.
        g.drawRect(x - 1, y - 1, w, 4 + cellH + 4);

        if (!text.equals("00"))
        {
            g.setColor(textColor);
            boardFont.drawString(g, text, 0, text.length, x + w / 2, y + 4, Graphics.TOP | Graphics.HCENTER);
        }
    }

    // inserts a score into the sorted high score table, returns its place or -1
    private int insertHighScore(char[] name, int score)
    {
        int rc = -1;
        int i = 0;
        while (i < highScoreValues.length)
        {
            // The table is kept in descending order. A new score must be strictly greater to get
            // ahead of an entry, so ties land below the existing one.
            if (score <= highScoreValues[i])
            {
                i++;
                continue;
            }

            // move the rest of the entries down
            System.arraycopy(highScoreNames, i, highScoreNames, i + 1, highScoreNames.length - i - 1);
            System.arraycopy(highScoreValues, i, highScoreValues, i + 1, highScoreValues.length - i - 1);

            // and insert the new one at the position found
            highScoreNames[i] = name;
            highScoreValues[i] = score;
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
    private int getHighScoreCount()
    {
        int empty = 0;
        // highScoreNames needs at least 10 entries, since the scan stops at 10 without checking the
        // array length.
        while (empty < 10 && highScoreNames[empty] != null)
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
        // -1 means no card is running. Paint and updateCards both test for it.
        currentCardIndex = -1;

        loadCardData();

        popupFont = new Sprite(72, (Object) null);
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
            g.setClip(0, 0, width, height);
            g.setColor(0xFFC030);
            g.fillRect(0, 0, width, height);
        }
    }

    private void paintPopup(Graphics g)
    {
        int  vw     = viewWidth;
        int  vh     = viewHeight;
        int  h      = popupFont.getGlyphHeight();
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
        y = y - scrollOffset();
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

        if (!isScrollAtStart())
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

        if (!isScrollAtEnd())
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
    private boolean updateCards(int delta)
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
                if (getState() == data)
                {
                    advanceCard();
                }
            }
            else if ((currentCardType == 1 || currentCardType == 0 || currentCardType == 7) && !cameraGliding)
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
                if (isKeyActive(14) && wasScrollAtEnd())
                {
                    advanceCard();
                }
            }
            else if (currentCardType == 5)
            {
                // wait the given time before the next card
                cardWaitTime += delta;
                // The wait time in ms comes from cardData[2].
                if (cardWaitTime >= cardData[(currentCardIndex * 4) + 2])
                {
                    advanceCard();
                    cardWaitTime = 0;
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
                updateCameraTarget(cameraTarget, false, false);
                advanceCard();
            }
        } else
        {
            done = true;
        }

        return done;
    }

    private void startCards(int trigger, int course, int hole, boolean speech)
    {
        int cardIndex = findTrigger(trigger, levelIds[course], hole);
        // Trigger type 2 ends any flash before its card is shown.
        if (triggerData[cardIndex * 4 + 0] == 2)
        {
            flashing = false;
        }

        speechEnabled = speech;
        if (cardIndex != -1)
            showCard(triggerData[(cardIndex * 4) + 3]);
    }

    // shows the given card or attached sequence
    private void showCard(int cardIndex)
    {
        popScroll();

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
                    updateCameraTarget(ballA.worldPosition, true, true);
                    return;
                }
                case 1:
                {
                    int[] r = new int[3];
                    findCenter(4, data, r);
                    updateCameraTarget(r, true, true);
                    return;
                }
                case 3:
                {
                    int[] r = new int[3];
                    findCenter(3, data, r);
                    updateCameraTarget(r, true, true);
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
                        char[] msg = p != -1 ? getString(p) : new char[0];
                        char[] qdx = null;
                        if (speaker != -1)
                        {
                            char[] name = gameMode == 0 ? displayName : defaultName;
                            qdx = speaker == 0 ? name : getString(149 + speaker);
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
                    findCenter(3, data, r);
                    updateCameraTarget(r, true, false);
                    updateCamera();
                    advanceCard();
                    return;
                }
                case 8:
                {
                    return;
                }
                case 10:
                {
                    setWrappedText(getString(177), null);
                    elapsedTime = 0;
                    return;
                }
                case 11:
                {
                    replaceState(data);
                    break;
                }
                case 22:
                {
                    showNextOpponentMessage();
                    return;
                }
                case 23:
                {
                    showHoleIntroMessage();
                    return;
                }
                case 26:
                {
                    showHoleResultMessage();
                    return;
                }
                case 27:
                {
                    showChallengeMessage();
                    return;
                }
                // Types without a case here, such as 12, become current with no setup. Only the
                // branches in updateCards move them on.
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
        int h  = popupFont.getGlyphHeight();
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
        int h4 = viewHeight - 10 - 8 - h3 - h;

        popupHeight = (h + 1) * popupLines.length;
        if (popupHeight > h4)
        {
            // show only whole lines that fit
            popupHeight = h4 / lineH * lineH;
        }

        pushScroll(popupHeight, popupLines.length, popupFont.getGlyphHeight() + 1, 0, true);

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

    private void showNextOpponentMessage()
    {
        char[] body;
        char[] header;

        if (gameMode == 0)
        {
            int next = currentCourse + 1;

            char[] t1 = getCourseLabel(next);
            char[] t2 = courseNames[next];

            // The body is the next label, a newline, then courseNames[next], so currentCourse + 1 must
            // be a valid index. Lengths 3 and 4 give 8 chars with the newline at index 3.
            body = new char[t1.length + t2.length + 1];
            System.arraycopy(t1, 0, body, 0, t1.length);
            System.arraycopy(t2, 0, body, t1.length + 1, t2.length);
            body[t1.length] = '\n';
            header = getString(185);
        } else
        {
            body = getString(257);
            header = null;
        }

        showMessage(header, body, null);
    }

    private void showHoleIntroMessage()
    {
        char[][] table = new char[4][];
        table[0] = getCourseLabel(currentCourse);
        table[1] = courseNames[currentCourse];
        // The hole number is shown 1-based, with its par taken from the same 0-based column.
        table[2] = Integer.toString(currentHole - getCourseFirstHole() + 1).toCharArray();
        table[3] = Integer.toString(getPar(currentHole - getCourseFirstHole())).toCharArray();

        showMessage(null, getString(226), table);
    }

    private void showChallengeMessage()
    {
        char[][] table = new char[2][];
        char[] s0 = gameMode == 0 ? displayName : defaultName;

        table[0] = courseNames[currentCourse];
        table[1] = s0;

        showMessage(null, getString(227), table);
    }

    private void showHoleResultMessage()
    {
        int[] frac = getHoleResult(1);
        // The result is stored in the points row before the popup opens. sumRow in buildScoreCard reads
        // these rows for the totals.
        holeScores[1 + (2 * scoreSlot)][currentHole - getCourseFirstHole()] = frac[2];

        char[][] table = new char[3][];
        for (int i = 0; i < 3; i++)
        {
            table[i] = Integer.toString(frac[i]).toCharArray();
        }
        showMessage(null, getString(225), table);
    }

    // searches the trigger table for a matching entry
    private int findTrigger(int n, int h, int r)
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
        if (currentCardIndex != -1 &&
            (cardData[i + 0] == 4 || cardData[i + 0] == 23 || cardData[i + 0] == 26 ||
             cardData[i + 0] == 5 || cardData[i + 0] == 10))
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
        // that waits in updateCards.
        showCard(currentCardIndex == -1 ? -1 : cardData[(currentCardIndex * 4) + 3]);
    }

    // Removes current card data
    private void clearCardData()
    {
        // Afterwards currentCardIndex must be -1 before the next paint or updateCards, as both read
        // cardData whenever it is not.
        triggerData = null;
        cardData = null;
        popupFont = null;
        popupTitle = null;
        popupLines = null;
    }

    private void initMenuFonts()
    {
        menuFont      = new Sprite(64, (Object) null);
        bodyFont       = new Sprite(72, (Object) null);
        fontLineHeight = menuFont.getGlyphHeight();
    }

    private void releaseMenuFonts()
    {
        menuFont  = null;
        bodyFont   = null;
        activeFont = null;
    }


    /**
     * The font choice must stay in step with setupMenu: types -2, -3 and -4 use bodyFont, all
     * others menuFont. Otherwise the wrapped widths won't match the drawn text. The width leaves
     * 10 pixels on each side.
     */
    private char[][] wrapMenuText(char[] text, char[][] args, int type) {
        int maxWidth = width - 20;
        return wrapText(type != -2 && type != -3 && type != -4 ? menuFont : bodyFont, text, maxWidth, args);
    }

    /**
     * The full clip is reset first, because an earlier draw may have left a narrower clip. The
     * background depends on the panel type: title image, picture on white, or plain fill. Soft
     * keys and hints are drawn before the title and items.
     */
    private void drawMenu(Graphics graphics, Sprite panel) {
        int type = panel.getPageType();
        int lineHeight = activeFont.getGlyphHeight();
        char[][][] items = panel.getItemLines();
        char[][] title = panel.getTitleLines();
        Object left = this.leftSoftKey;
        Object right = this.rightSoftKey;
        graphics.setClip(0, 0, width, height);
        switch (type) {
            case 1:
                graphics.setColor(16760880);
                graphics.fillRect(0, 0, width, height);
                graphics.drawImage(titleImage, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 2:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, width, height);
                graphics.drawImage(pictureImage, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
                break;
            default:
                clearBackground(graphics);
                break;
        }
        drawSoftKeys(graphics, (char[]) left, (char[]) right);
        if (hintLines != null && hintVisible) {
            graphics.setColor(16777215);
            int count = hintLines.length;
            int hintHeight = bodyFont.getGlyphHeight();
            // The hint block ends one text line above the bottom edge, leaving that row for the
            // soft key labels. For example, 2 lines of height 12 start at screenHeight - 36.
            int y = height - hintHeight * (count + 1);
            for (int line = 0; line < count; line++) {
                bodyFont.drawString(graphics, hintLines[line], 0, hintLines[line].length, width / 2, y, 273);
                y += hintHeight;
            }
        }
        int titleBottom = 0;
        if (title != null) {
            int centerX = width / 2;
            int y = this.fontLineHeight;
            graphics.setColor(16777215);
            for (int line = 0; line < title.length; line++) {
                char[] chars = title[line];
                activeFont.drawString(graphics, chars, 0, chars.length, centerX, y, 401);
                y += lineHeight + 3;
            }
            titleBottom = y;
        }
        if (items != null) {
            // Items sit at least 2 pixels below the title, otherwise centred vertically. For
            // example, screenHeight 208 and 60 pixels of items give (208 - 60) / 2 = 74, which is
            // used unless the title ends lower.
            int top = Math.max(titleBottom + 2, (height - Math.min(itemsHeight, viewportHeight)) / 2);
            int bottom = top + viewportHeight;
            int centerX = width / 2;
            int y = top;
            // Only the list type (-1) scrolls by selection. Every other type uses the offset from
            // the scroller set up in setupMenu.
            if (type != -1) {
                y = y - scrollOffset();
            } else {
                // keep the selected entry inside the visible area
                int selectedBottom = (lineHeight + 3) * panel.getLinesThroughCurrent();
                // With rowHeight 15 and a selected line end of 12, selectedBottom is 180. A
                // 150-pixel viewport then shifts the list up by 30.
                if (selectedBottom > viewportHeight) {
                    y = y - (selectedBottom - viewportHeight);
                }
            }
            // Clips to the item band with 1 pixel of slack on each side, so the highlight bar (y -
            // 1 to y + lineHeight + 1) is not cut at the edges.
            graphics.setClip(0, top - 1, width, bottom - top + 2);
            // firstVisible starts at 1 rather than a large value because only "is it 0" is tested
            // later. It drops to 0 only when the first line is drawn, so any other first line
            // leaves it non-zero and shows the up arrow.
            int firstVisible = 1;
            int lastVisible = -1;
            int lineIndex = 0;
            for (int item = 0; item < items.length; item++) {
                boolean selected = panel.getCurrentIndex() == item;
                int line = 0;
                while (line < items[item].length) {
                    // Hidden lines are skipped, but y and lineIndex still advance for them, so
                    // lineIndex stays aligned with the panel's global line numbering and with
                    // itemLineCount.
                    if (y >= top && y < bottom) {
                        if (selected && type == -1) {
                            graphics.setColor(16764482);
                            graphics.fillRect(0, y - 1, width, lineHeight + 2);
                        }
                        int color;
                        if (type == -1) {
                            color = selected ? 0 : 16777215;
                        } else {
                            color = 16777215;
                        }
                        graphics.setColor(color);
                        char[] chars = items[item][line];
                        activeFont.drawString(graphics, chars, 0, chars.length, centerX, y, 273);
                        firstVisible = Math.min(firstVisible, lineIndex);
                        lastVisible = Math.max(lastVisible, lineIndex);
                    }
                    y += lineHeight + 3;
                    line++;
                    lineIndex++;
                }
            }
            graphics.setClip(0, 0, width, height);
            graphics.setColor(16777215);
            boolean arrowUp = false;
            boolean arrowDown = false;
            // The list type shows the up arrow when line 0 is off screen. Other types use the
            // scroller state. Type 1 never gets arrows.
            if (type == -1 && firstVisible != 0 || type != 1 && type != -1 && !isScrollAtStart()) {
                arrowUp = true;
            }
            // This compares against itemLineCount from setupMenu, so setupMenu must have run for
            // this same panel before it is drawn. Otherwise the down arrow uses another menu's
            // line count.
            if (type == -1 && lastVisible != itemLineCount - 1 || type != 1 && type != -1 && !isScrollAtEnd()) {
                arrowDown = true;
            }
            if (arrowUp) {
                int arrowX = width - 6;
                int arrowY = top + 3;
                // Draws a 3-row triangle 1, 3 and 5 pixels wide, pointing up at top + 3. The down
                // arrow below mirrors it from bottom - 3.
                for (int row = 0; row < 3; row++) {
                    graphics.drawLine(arrowX - row, arrowY, arrowX + row, arrowY);
                    arrowY++;
                }
            }
            if (arrowDown) {
                int arrowX = width - 6;
                int arrowY = bottom - 3;
                for (int row = 0; row < 3; row++) {
                    graphics.drawLine(arrowX - row, arrowY, arrowX + row, arrowY);
                    arrowY--;
                }
            }
        }
    }

    private void drawSoftKeys(Graphics graphics, char[] left, char[] right) {
        int lineHeight = menuFont.getGlyphHeight();
        int y = height - 2 - lineHeight;
        if (left != null) {
            menuFont.drawString(graphics, left, 0, left.length, 2, y, Graphics.TOP | Graphics.LEFT);
        }
        if (right != null) {
            menuFont.drawString(graphics, right, 0, right.length, width - 2, y, Graphics.TOP | Graphics.RIGHT);
        }
    }

    public static int invalidIndex() {
        return -1;
    }

    /**
     * The symbol characters U+2561 to U+2566 serve as soft key labels. index is the offset from
     * U+2560. The clip is restored to the full screen afterwards so later drawing is not cut off.
     */
    public final void drawSymbol(Graphics graphics, Sprite font, char symbol, int x, int y) {
        int top = y + (font.getGlyphHeight() - -1 + 1) / 2;
        int index = (symbol - 9568) / 1;
        graphics.setClip(x, top, -1, -1);
        graphics.drawImage(iconImage, x - index * -1, top, 20);
        graphics.setClip(0, 0, width, height);
    }

    private void clearBackground(Graphics graphics) {
        graphics.setClip(0, 0, width, height);
        graphics.setColor(16760880);
        graphics.fillRect(0, 0, width, height);
    }

    /**
     * Computes the layout fields that drawMenu reads (font, line count, heights, viewport), so it
     * must be called whenever the shown panel changes.
     */
    private void setupMenu(Sprite panel, int menuId, Sprite previous) {
        int type = panel.getPageType();
        char[][] title = panel.getTitleLines();
        // This is the same font rule as wrapMenuText.
        activeFont = type != -2 && type != -3 && type != -4 ? menuFont : bodyFont;
        int rowHeight = activeFont.getGlyphHeight() + 3;
        itemLineCount = panel.getItemLineCount();
        // This is the line heights plus a 3-pixel gap between lines. For example, 5 lines of
        // height 12 give 60 + 12 = 72. With zero lines it comes out as -3.
        itemsHeight = activeFont.getGlyphHeight() * itemLineCount + 3 * (itemLineCount - 1);
        // This counts a 3-pixel gap after every title line, matching the lineHeight + 3 step
        // drawMenu uses when drawing titles.
        titleHeight = title == null ? 0 : activeFont.getGlyphHeight() * title.length + 3 * title.length;
        // The viewport is rounded down to whole rows. For example, screenHeight 208, fontLineHeight 10,
        // titleHeight 15 and rowHeight 15 give 173 / 15 = 11 rows, or 165 pixels.
        viewportHeight = (height - fontLineHeight * 2 - titleHeight) / rowHeight * rowHeight;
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
        // popScroll runs whenever there was a previous panel that was not a list.
        if (previous != null && previous.getPageType() != -1) {
            popScroll();
        }
        // List panels (-1) skip the scroller because drawMenu scrolls them to the selection
        // instead.
        if (type != -1) {
            pushScroll(viewportHeight, itemLineCount, activeFont.getGlyphHeight() + 3, 0, true);
            layoutReady = true;
        } else {
            layoutReady = false;
        }
        // Only menu 5 carries a hint, and it is wrapped to screenWidth - 10. Every other menu
        // clears it, so a stale hint is never drawn.
        if (menuId == 5) {
            hintLines = wrapText(bodyFont, getString(42), width - 10, null);
            return;
        }
        hintLines = null;
    }

    // maps the navigation key codes to the matching number keys
    private int mapDirectionKey(int index) {
        // Returns -1 when keypadNavigation is off or the code is not 14 to 18. The results 5, 2,
        // 8, 4 and 6 are the centre, top, bottom, left and right keys of a phone keypad.
        int digit = -1;
        if (keypadNavigation) {
            int mapped;
            switch (index) {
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
        initMenuFonts();
        if (communityMode) {
            initCommunity();
        } else {
            allocMenus(36);
        }
        // The name buffers are created once and kept across rebuilds. Menu 18 below reads
        // playerName.length, so it must not be null here.
        if (playerName == null) {
            playerName = new char[0];
            enteredCode = new char[0];
        }
        setMenuPage(0, -1, getString(98), -2, 13, okKeyLabel, exitKeyLabel);
        setMenuPage(2, -1, getString(9), -2, 0, okKeyLabel, backKeyLabel);
        setMenuPage(1, -1, getString(6), -2, 0, okKeyLabel, backKeyLabel);
        setMenuPage(4, -2, null, -1, -1, yesKeyLabel, noKeyLabel);
        setMenuPage(5, 1, null, -3, -3, selectKeyLabel, backKeyLabel);
        setMenuPage(8, 2, null, -3, -3, selectKeyLabel, backKeyLabel);
        setMenuPage(9, -1, getString(7), -2, 1, okKeyLabel, backKeyLabel);
        setMenuPage(7, -1, getString(8), -2, 0, okKeyLabel, backKeyLabel);
        setMenuPage(11, -2, null, -1, 0, yesKeyLabel, noKeyLabel);
        setMenuPage(12, -2, null, -3, 0, selectKeyLabel, backKeyLabel);
        setMenuPage(13, -2, null, -1, 0, yesKeyLabel, noKeyLabel);
        setMenuPage(14, -1, getString(10), -2, 1, okKeyLabel, backKeyLabel);
        if (communityMode) {
            setMenuPage(15, -2, null, -1, 14, yesKeyLabel, noKeyLabel);
        } else {
            setMenuPage(15, -2, null, 18, 14, yesKeyLabel, noKeyLabel);
        }
        setMenuPage(16, -2, null, -3, 2, selectKeyLabel, backKeyLabel);
        setMenuPage(17, -2, null, -3, 2, selectKeyLabel, backKeyLabel);
        setMenuPage(30, -2, null, -3, 2, selectKeyLabel, backKeyLabel);
        setMenuPage(24, -2, null, -3, 2, selectKeyLabel, backKeyLabel);
        setMenuPage(25, -2, null, -3, 2, selectKeyLabel, backKeyLabel);
        setMenuPage(26, -2, null, -3, 2, selectKeyLabel, backKeyLabel);
        setMenuPage(27, -2, null, -3, 2, selectKeyLabel, backKeyLabel);
        setMenuPage(28, -2, null, -3, 2, selectKeyLabel, backKeyLabel);
        setMenuPage(31, -2, null, -3, 2, selectKeyLabel, backKeyLabel);
        setMenuPage(32, -2, null, -3, 2, selectKeyLabel, backKeyLabel);
        // While no name has been typed, the name menu shows no select label.
        setMenuPage(18, -3, null, playerName.length != 0 ? -2 : -3, -1, playerName.length != 0 ? selectKeyLabel : null, backKeyLabel);
        setMenuPage(19, -2, getString(25), -3, 0, selectKeyLabel, backKeyLabel);
        setMenuPage(20, -2, getString(25), -1, -3, selectKeyLabel, backKeyLabel);
        setMenuPage(22, -2, null, -2, -3, selectKeyLabel, backKeyLabel);
        addMenuEntry(4, 0, getString(18), null, -1);
        finishEntries(4);
        addMenuEntry(5, 0, new char[0], null, -1);
        finishEntries(5);
        addMenuEntry(8, 0, new char[0], null, -1);
        finishEntries(8);
        addMenuEntry(11, 0, getString(16), null, -1);
        finishEntries(11);
        addMenuEntry(13, 0, getString(28), null, -1);
        finishEntries(13);
        addMenuEntry(15, 0, getString(20), null, -1);
        finishEntries(15);
        addMenuEntry(2, 0, getString(123), null, 17);
        addMenuEntry(2, 1, getString(124), null, 16);
        addMenuEntry(2, 8, getString(131), null, 30);
        addMenuEntry(2, 2, getString(126), null, 24);
        addMenuEntry(2, 10, getString(125), null, 32);
        addMenuEntry(2, 3, getString(127), null, 25);
        addMenuEntry(2, 4, getString(128), null, 26);
        addMenuEntry(2, 5, getString(129), null, 27);
        addMenuEntry(2, 9, getString(132), null, 31);
        addMenuEntry(2, 6, getString(130), null, 28);
        addMenuEntry(2, 11, getString(4), null, 0);
        finishEntries(2);
        char[][] aboutLines = new char[3][];
        aboutLines[0] = appName.toCharArray();
        aboutLines[1] = appVersion.toCharArray();
        aboutLines[2] = new char[0];
        addMenuEntry(12, 0, getString(0), aboutLines, -1);
        finishEntries(12);
        addMenuEntry(22, 0, getString(99), null, -1);
        finishEntries(22);
        char[][] symbolLines = new char[3][];
        symbolLines[0] = new char[]{'\u2562'};
        symbolLines[1] = new char[]{'\u2566'};
        symbolLines[2] = new char[]{'\u2561'};
        char[][] numberLines = new char[1][];
        numberLines[0] = Integer.toString(4).toCharArray();
        addMenuEntry(16, 0, getString(114), symbolLines, -1);
        finishEntries(16);
        addMenuEntry(17, 0, getString(113), numberLines, -1);
        finishEntries(17);
        addMenuEntry(30, 0, getString(121), null, -1);
        finishEntries(30);
        addMenuEntry(24, 0, getString(116), null, -1);
        finishEntries(24);
        addMenuEntry(25, 0, getString(117), null, -1);
        finishEntries(25);
        addMenuEntry(26, 0, getString(118), null, -1);
        finishEntries(26);
        addMenuEntry(27, 0, getString(119), null, -1);
        finishEntries(27);
        addMenuEntry(28, 0, getString(120), null, -1);
        finishEntries(28);
        addMenuEntry(31, 0, getString(122), null, -1);
        finishEntries(31);
        addMenuEntry(32, 0, getString(115), null, -1);
        finishEntries(32);
        if (communityMode) {
            buildCommunityMenus();
        }
        // This relies on onMenuFinished: finishing 8 leads to 5, and finishing 5 leads to 0.
        getMenuPage(5).setRepeatInterval(600);
        getMenuPage(5).setPageTimeout(10000);
        getMenuPage(8).setPageTimeout(3000);
    }

    private void buildPauseMenus() {
        initMenuFonts();
        if (communityMode) {
            initCommunity();
        } else {
            allocMenus(36);
        }
        setMenuPage(3, -1, getString(228), -2, -3, okKeyLabel, backKeyLabel);
        setMenuPage(21, -2, null, -3, 3, selectKeyLabel, backKeyLabel);
        setMenuPage(23, -2, null, -1, 3, yesKeyLabel, noKeyLabel);
        setMenuPage(16, -2, null, -3, 3, selectKeyLabel, backKeyLabel);
        addMenuEntry(23, 0, getString(137), null, -1);
        finishEntries(23);
        char[][] symbolLines = new char[3][];
        symbolLines[0] = new char[]{'\u2562'};
        symbolLines[1] = new char[]{'\u2566'};
        symbolLines[2] = new char[]{'\u2561'};
        addMenuEntry(16, 0, getString(258), symbolLines, -1);
        finishEntries(16);
        if (communityMode) {
            buildCommunityPauseMenus();
        }
        // This comes last so the in-game menu reads a fresh game state.
        buildInGameMenu(true);
    }

    private void buildInGameMenu(boolean refreshState) {
        if (refreshState) {
            gameState = getState();
        }
        // Game states 6 to 18 inclusive count as playing. Only then is the status menu 21 built.
        boolean playing = gameState >= 6 && gameState <= 18;
        boolean versus = gameMode == 2;
        if (playing) {
            char[][] status = new char[5][];
            status[0] = gameMode == 0 ? displayName : defaultName;
            status[1] = courseNames[currentCourse];
            // The hole number is 1-based relative to the course's first hole. For example,
            // currentHole 7 with first hole 5 shows 3.
            status[2] = Integer.toString(currentHole - getCourseFirstHole() + 1).toCharArray();
            status[3] = Integer.toString(getPar(currentHole - getCourseFirstHole())).toCharArray();
            // The stroke count is shown minus one except in state 18. For example, strokeCount 4
            // shows 3.
            status[4] = Integer.toString(strokeCount - (gameState == 18 ? 0 : 1)).toCharArray();
            addMenuEntry(21, 0, getString(224), status, -1);
            finishEntries(21);
        }
        addMenuEntry(3, 0, getString(140), null, -1);
        if (playing && !versus) {
            addMenuEntry(3, 1, getString(147), null, 21);
            addMenuEntry(3, 2, getString(255), null, -1);
        }
        addMenuEntry(3, 1, getString(259), null, 16);
        addMenuEntry(3, 4, getString(141), null, 23);
        finishEntries(3);
    }

    private void onMenuItemSelected(Sprite panel, int menuId) {
        int selected = panel.getCurrentItemId();
        switch (menuId) {
            case 1:
                if (selected == 0) {
                    startRound(2, 0);
                    return;
                }
                break;
            case 3:
                if (selected == 0) {
                    stopCurrentSound();
                    layoutReady = true;
                    fullRedraw = true;
                    popState(true);
                    return;
                }
                if (selected == 2) {
                    layoutReady = true;
                    buildScoreCard();
                    pushState(31);
                    return;
                }
                if (selected == 3) {
                    setSoundEnabled(!soundOn);
                    saveAtCheckpoint(4);
                    // false keeps the cached gameState instead of querying it again.
                    buildInGameMenu(false);
                    if (soundOn) {
                        startSound(0);
                        return;
                    }
                    stopSound(0);
                    return;
                }
                break;
            case 5:
                selectMenu(0);
                return;
            case 7:
                if (selected == 0) {
                    openedFromSettings = true;
                    buildLanguageMenu();
                    selectMenu(10);
                    return;
                }
                if (selected == 1) {
                    setSoundEnabled(!soundOn);
                    buildSettingsMenu();
                    if (soundOn) {
                        startSound(0);
                    } else {
                        stopSound(0);
                    }
                    saveAtCheckpoint(4);
                    return;
                }
                break;
            case 9:
                // Course item ids are 0-based, while startRound takes the 1-based course. For
                // example, id 2 starts course 3.
                startRound(1, selected + 1);
                return;
            case 10:
                languageIndex = selected;
                replaceState(36);
                return;
            case 14:
                if (communityMode) {
                    onCommunityItemSelected(panel, menuId);
                    return;
                }
                if (selected == 1) {
                    // With a saved game, the confirmation menu 15 comes before name entry (18).
                    if (isTourActive()) {
                        selectMenu(15);
                        return;
                    }
                    selectMenu(18);
                    return;
                }
                if (selected == 0) {
                    startRound(0, tourCourse);
                    return;
                }
                break;
            case 18:
                if (playerName.length > 0) {
                    keypadNavigation = true;
                    displayName = playerName;
                    // A new player clears both remembered courses to -1.
                    tourCourse = -1;
                    tourHole = -1;
                    saveAtCheckpoint(0);
                    startRound(0, 1);
                    return;
                }
                break;
            case 22:
                if (communityMode) {
                    requestNameEntry();
                    return;
                }
                selectMenu(4);
                return;
            default:
                if (communityMode) {
                    onCommunityItemSelected(panel, menuId);
                }
                break;
        }
    }

    private void onSoftKey(Sprite panel, int menuId, Object key) {
        switch (menuId) {
            case 4:
                // Any key other than yes, including no, switches sound off.
                setSoundEnabled(key == yesKeyLabel);
                startSound(0);
                buildSettingsMenu();
                selectMenu(8);
                return;
            case 5:
                selectMenu(0);
                return;
            case 11:
                if (key == yesKeyLabel) {
                    openUrl(GolfMidlet.getInstance().getAppProperty("UNITYGAMECATALOGURL"));
                }
                selectMenu(0);
                return;
            case 13:
                if (key == yesKeyLabel) {
                    shutdown();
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
                    selectMenu(14);
                    return;
                }
                break;
            case 20:
                if (communityMode) {
                    onCommunitySoftKey(panel, menuId, key);
                    return;
                }
                selectMenu(0);
                return;
            case 23:
                if (key == yesKeyLabel) {
                    setWrappedText(null, null);
                    // This spins on the calling thread until popState returns 1. Nothing else runs
                    // in between, so the status text is cleared both before and after the loop.
                    while (popState(true) != 1) {}
                    setWrappedText(null, null);
                    quitRequested = true;
                    pushState(25);
                    return;
                }
                selectMenu(3);
                return;
            case 33:
                selectMenu(0);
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

    private void onMenuFinished(Sprite panel, int menuId) {
        switch (menuId) {
            case 4:
                // Menu 4 ending without an answer leaves sound off before the menus are rebuilt.
                setSoundEnabled(false);
                buildMenus();
                selectMenu(8);
                return;
            case 5:
                selectMenu(0);
                return;
            case 8:
                selectMenu(5);
                return;
            case 35:
                return;
            default:
                handleTimeout(menuId);
                return;
        }
    }

    private void toggleHint(int menuId) {
        if (menuId == 5) {
            hintVisible = !hintVisible;
        }
    }

    /**
     * Rebuild this after toggling sound, because the sound item's label is taken from soundOn
     * at build time.
     */
    private void buildSettingsMenu() {
        if (!communityMode) {
            buildLanguageMenu();
            addMenuEntry(7, 0, getString(97), null, -1);
        }
        addMenuEntry(7, 1, soundOn ? getString(11) : getString(12), null, -1);
        addMenuEntry(7, 2, getString(4), null, 0);
        finishEntries(7);
    }

    private void buildMenus() {
        buildSettingsMenu();
        if (communityMode) {
            buildCommunityMainMenu();
        } else {
            addMenuEntry(0, 0, getString(6), null, 1);
            addMenuEntry(0, 4, getString(9), null, 2);
            addMenuEntry(0, 1, getString(8), null, 7);
            if (hasGameCatalog()) {
                addMenuEntry(0, 2, getString(17), null, 11);
            }
            addMenuEntry(0, 5, getString(25), null, 19);
            addMenuEntry(0, 6, getString(1), null, 12);
            addMenuEntry(0, 7, getString(13), null, 13);
            finishEntries(0);
        }
        for (int course = 0; course < 4; course++) {
            // Courses are 1-based in courseLocked and courseNames, so both need at least 5
            // entries.
            if (!courseLocked[course + 1]) {
                addMenuEntry(9, course, courseNames[course + 1], null, -1);
            }
        }
        addMenuEntry(9, 5, getString(4), null, 1);
        finishEntries(9);
        // This is the same isTourActive test as case 14, so the continue item and the confirmation
        // step agree.
        if (isTourActive()) {
            addMenuEntry(14, 0, getString(5), null, -1);
        }
        addMenuEntry(14, 1, getString(23), null, -1);
        addMenuEntry(14, 2, getString(4), null, 1);
        finishEntries(14);
        // highScoreNames and highScoreValues must hold at least getHighScoreCount entries. Ranks
        // are 1-based in both the ids and the text.
        int scoreEntries = getHighScoreCount();
        for (int entry = 0; entry < scoreEntries; entry++) {
            addMenuEntry(19, entry + 1, formatEntry(entry + 1, highScoreNames[entry], highScoreValues[entry]), null, -1);
        }
        finishEntries(19);
        for (int entry = 0; entry < scoreEntries; entry++) {
            addMenuEntry(20, entry + 1, formatEntry(entry + 1, highScoreNames[entry], highScoreValues[entry]), null, -1);
        }
        finishEntries(20);
        buildNameMenu();
        addMenuEntry(1, 1, getString(7), null, 9);
        addMenuEntry(1, 2, getString(10), null, 14);
        addMenuEntry(1, 0, getString(2), null, -1);
        addMenuEntry(1, 3, getString(4), null, 0);
        finishEntries(1);
    }

    private void buildLanguageMenu() {
        // Opened from settings, the menu gets a title, a back item, and 7 as its back target.
        // Otherwise it has no title and the target is -3.
        int backTarget = openedFromSettings ? 7 : -3;
        setMenuPage(10, -1, openedFromSettings ? getString(97) : null, -2, backTarget, okKeyLabel, backKeyLabel);
        addMenuEntry(10, 0, getString(52), null, -1);
        addMenuEntry(10, 1, getString(53), null, -1);
        addMenuEntry(10, 2, getString(54), null, -1);
        addMenuEntry(10, 3, getString(55), null, -1);
        addMenuEntry(10, 4, getString(56), null, -1);
        if (openedFromSettings) {
            addMenuEntry(10, 5, getString(4), null, 7);
        }
        finishEntries(10);
    }

    private void buildNameMenu() {
        char[] shown = this.playerName;
        if (!isCursorHidden()) {
            // show an underscore as the input cursor while the name is being typed
            char[] withCursor = new char[shown.length + 1];
            // The cursor is added to a copy, so playerName itself never holds the underscore.
            System.arraycopy(shown, 0, withCursor, 0, shown.length);
            withCursor[withCursor.length - 1] = '_';
            shown = withCursor;
        }
        addMenuEntry(18, 0, getString(19), null, -1);
        addMenuEntry(18, 1, shown, null, -1);
        finishEntries(18);
        if (communityMode) {
            buildCommunityNameMenus();
        }
    }

    /**
     * This is true only when the application property is present. It also decides whether menu 11
     * is offered.
     */
    private static boolean hasGameCatalog() {
        if (GolfMidlet.getInstance().getAppProperty("UNITYGAMECATALOGURL") != null) {
            return true;
        }
        return false;
    }

    private void refreshNameMenu() {
        buildNameMenu();
        updateNameSoftKey();
    }

    private void initCommunity() {
        // The client is created once and reused by later rebuilds.
        if (communityClient == null) {
            communityClient = new CommunityClient(GolfMidlet.getInstance());
        }
        allocMenus(53);
        // getAppProperty returns null when the property is absent.
        communityUrl = GolfMidlet.getInstance().getAppProperty("OPERATORCOMMUNITY");
    }


  private void buildCommunityMenus() {
      setMenuPage(36, -2, null, -3, -3, selectKeyLabel, backKeyLabel);
      getMenuPage(36).setLeftSoftKey(null, -3);

      setMenuPage(37, -1, getString(84), -1, -3, okKeyLabel, backKeyLabel);

      setMenuPage(42, -2, null, -2, -1, selectKeyLabel, backKeyLabel);
      setMenuPage(38, -1, getString(83), -1, -3, okKeyLabel, backKeyLabel);

      setMenuPage(39, -3, null, -1, -1, playerName.length != 0 ? selectKeyLabel : null, backKeyLabel);
      setMenuPage(40, -4, null, -1, -1, enteredCode.length != 0 ? selectKeyLabel : null, backKeyLabel);

      setMenuPage(42, -2, null, -2, -3, selectKeyLabel, backKeyLabel);
      setMenuPage(41, -2, null, -2, -3, selectKeyLabel, backKeyLabel);
      setMenuPage(43, -2, null, -2, -3, selectKeyLabel, backKeyLabel);

      setMenuPage(49, -1, null, -2, 0, okKeyLabel, backKeyLabel);
      // IPC labels page 44 and page 48 with different words, and its page 44 entries use values 5
      // to 9 rather than 0 to 9.
      if (communityUrl.equals("IPC")) {
          setMenuPage(44, -1, getString(112), -2, 49, okKeyLabel, backKeyLabel);
      } else {
          setMenuPage(44, -1, getString(77), -2, 49, okKeyLabel, backKeyLabel);
      }
      setMenuPage(45, -2, null, 49, -3, selectKeyLabel, backKeyLabel);
      setMenuPage(46, -2, null, 49, -3, selectKeyLabel, backKeyLabel);
      setMenuPage(47, -2, null, 49, -3, selectKeyLabel, backKeyLabel);

      if (communityUrl.equals("IPC")) {
          setMenuPage(48, -2, getString(111), -3, 49, selectKeyLabel, backKeyLabel);
      } else {
          setMenuPage(48, -2, getString(75), -3, 49, selectKeyLabel, backKeyLabel);
      }

      addMenuEntry(36, 0, getString(57), null, -1);
      addMenuEntry(36, 1, getString(58), null, -1);
      finishEntries(36);

      if (communityUrl.equals("CNG")) {
          addMenuEntry(38, 0, getString(61), null, -1);
      } else {
          addMenuEntry(38, 0, getString(101), null, -1);
      }
      addMenuEntry(38, 1, getString(85), null, -1);
      finishEntries(38);

      if (communityUrl.equals("CNG")) {
          addMenuEntry(43, 0, getString(66), null, 4);
      } else {
          addMenuEntry(43, 0, getString(102), null, 4);
      }
      finishEntries(43);

      addMenuEntry(42, 0, getString(72), null, 4);
      finishEntries(42);

      if (communityUrl.equals("IPC")) {
          addMenuEntry(49, 0, getString(111), null, -1);
          addMenuEntry(49, 1, getString(112), null, -1);
      } else {
          addMenuEntry(49, 0, getString(75), null, -1);
          addMenuEntry(49, 1, getString(77), null, -1);
      }
      addMenuEntry(49, 4, getString(4), null, 0);
      finishEntries(49);

      if (communityUrl.equals("IPC")) {
          addMenuEntry(44, 5, getString(106), null, -1);
          addMenuEntry(44, 6, getString(107), null, -1);
          addMenuEntry(44, 7, getString(108), null, -1);
          addMenuEntry(44, 8, getString(109), null, -1);
          addMenuEntry(44, 9, getString(110), null, -1);
      } else {
          addMenuEntry(44, 0, getString(87), null, -1);
          addMenuEntry(44, 1, getString(88), null, -1);
          addMenuEntry(44, 2, getString(89), null, -1);
          addMenuEntry(44, 3, getString(90), null, -1);
          addMenuEntry(44, 4, getString(91), null, -1);
          addMenuEntry(44, 5, getString(92), null, -1);
          addMenuEntry(44, 6, getString(93), null, -1);
          addMenuEntry(44, 7, getString(94), null, -1);
          addMenuEntry(44, 8, getString(95), null, -1);
          addMenuEntry(44, 9, getString(96), null, -1);
      }
      finishEntries(44);

      if (communityUrl.equals("CNG")) {
          addMenuEntry(45, 0, getString(78), null, -1);
      } else {
          addMenuEntry(45, 0, getString(104), null, -1);
      }
      finishEntries(45);

      addMenuEntry(46, 0, getString(79), null, -1);
      finishEntries(46);

      addMenuEntry(47, 0, getString(76), null, -1);
      finishEntries(47);

      getMenuPage(36).setPageTimeout(60000);
  }

  private void buildCommunityPauseMenus() {
      setMenuPage(36, -2, null, -3, -3, selectKeyLabel, backKeyLabel);
      getMenuPage(36).setLeftSoftKey(null, -3);
      setMenuPage(52, -2, null, -1, -3, selectKeyLabel, backKeyLabel);
      setMenuPage(50, -2, null, -1, -1, yesKeyLabel, noKeyLabel);
      setMenuPage(51, -2, null, -1, -3, selectKeyLabel, backKeyLabel);
      addMenuEntry(36, 0, getString(265), null, -1);
      addMenuEntry(36, 1, getString(266), null, -1);
      finishEntries(36);

      if (communityUrl.equals("CNG")) {
          addMenuEntry(50, 0, getString(268), null, -1);
      } else {
          addMenuEntry(50, 0, getString(269), null, -1);
      }
      finishEntries(50);

      addMenuEntry(51, 0, getString(267), null, -1);
      finishEntries(51);
  }

  private void onCommunityItemSelected(Sprite sprite, int id) {
        int value = sprite.getCurrentItemId();
        switch (id) {
            case 14:
                // When another hole follows and value is 0, the inner test always holds, because 0
                // is never 1. This path therefore always ends in startRound(0, tourCourse) and
                // returns.
                if (isTourActive() && value == 0) {
                    if (!isTourActive() || value != 1) {
                        if (value == 0) {
                            startRound(0, tourCourse);
                        }
                        return;
                    }
                }
                // From here on, value is not 0 or no hole follows. Community play that is not
                // locked goes either to page 15 or straight to a new level; otherwise page 15 or
                // page 18 is chosen by whether a hole remains.
                if (communityMode && !communityLocked) {
                    if (isTourActive()) {
                        selectMenu(15);
                    } else {
                        displayName = getDisplayText(false);
                        tourCourse = -1;
                        tourHole = -1;
                        startRound(0, 1);
                    }
                } else if (isTourActive()) {
                    selectMenu(15);
                } else {
                    selectMenu(18);
                }
                break;
            case 37:
                if (value == 0) {
                    selectMenu(4);
                    communityLocked = false;
                    buildMenus();
                    displayName = getDisplayText(false);
                    return;
                } else if (value == 1) {
                    communityLocked = true;
                    buildMenus();
                    selectMenu(4);
                    return;
                }
                break;
            case 38:
                if (value == 0) {
                    selectMenu(39);
                    return;
                }
                selectMenu(4);
                communityLocked = true;
                buildMenus();
                break;
            case 39:
                if (playerName.length > 0) {
                    if (!communityUrl.equals("CNG")) {
                        communityClient.register(new String(playerName), null, this);
                        showWaitingPage(39, 39);
                        return;
                    }
                    selectMenu(40);
                    return;
                }
                return;
            case 40:
                if (enteredCode.length > 0) {
                    communityClient.register(new String(playerName), new String(enteredCode),
                            this);
                    showWaitingPage(40, 40);
                    return;
                }
                return;
            case 44:
                if (communityUrl.equals("IPC")) {
                    // Page 45 is rebuilt with the label of the chosen IPC entry. For a value
                    // outside 5 to 9, the label stays null.
                    char[][] labels = new char[1][];
                    switch (value) {
                        case 5:
                            labels[0] = getString(106);
                            break;
                        case 6:
                            labels[0] = getString(107);
                            break;
                        case 7:
                            labels[0] = getString(108);
                            break;
                        case 8:
                            labels[0] = getString(109);
                            break;
                        case 9:
                            labels[0] = getString(110);
                            break;
                    }
                    addMenuEntry(45, 0, getString(104), labels,
                            -1);
                    finishEntries(45);
                }
                // The organization number is reversed from the menu value. The IPC entries 5 to 9
                // send 5 down to 1, and the other entries 0 to 9 send 10 down to 1.
                communityClient.setOrganization(10 - value, this);
                showWaitingPage(44, 44);
                return;
            case 49:
                if (value == 1) {
                    selectMenu(44);
                    if (communityUrl.equals("CNG")) {
                        // CNG opens the organization list with the cursor on entry 5.
                        getMenuPage(44).setCurrentIndex(5);
                        return;
                    }
                    return;
                } else if (value == 0) {
                    communityClient.requestRanking(this);
                    showWaitingPage(0, 49);
                    return;
                }
                return;
        }
    }
  private void onCommunitySoftKey(Sprite sprite, int id, Object source) {
      int value;
      switch (id) {
          case 15:
              if (communityMode && communityLocked) {
                  selectMenu(18);
              } else {
                  displayName = getDisplayText(false);
                  tourCourse = -1;
                  tourHole = -1;
                  startRound(0, 1);
              }
              break;
          case 20:
              if (communityMode && !communityLocked) {
                  selectMenu(50);
              } else {
                  selectMenu(0);
              }
              break;
          case 50:
              if (source == yesKeyLabel) {
                  // The submitted score is tourTotal plus row 1 of holeScores. handleTimeout
                  // uses the same sum for page 56.
                  communityClient.submitScore(tourTotal + sumRow(holeScores, 1), this);
                  showWaitingPage(50, 51);
              } else {
                  continueRound();
              }
              break;
          case 51:
          case 52:
              continueRound();
              break;
          case 36:
              // Cancelling the waiting page drops the current client and returns to the page
              // stored as cancelPage by showWaitingPage.
              if (source == backKeyLabel) {
                  resetSession();
                  selectMenu(cancelPage);
              }
              break;
          case 37:
              value = sprite.getCurrentItemId();
              if (value == 0) {
                  selectMenu(4);
                  communityLocked = false;
                  buildMenus();
              } else if (value == 1) {
                  communityLocked = true;
                  buildMenus();
                  selectMenu(4);
              }
              break;
          case 38:
              if (source == okKeyLabel) {
                  value = sprite.getCurrentItemId();
                  if (value == 0) {
                      selectMenu(39);
                  } else {
                      selectMenu(4);
                      communityLocked = true;
                      buildMenus();
                  }
              }
              break;
          case 39:
              if (source == okKeyLabel) {
                  if (!communityUrl.equals("CNG")) {
                      communityClient.register(new String(playerName), null, this);
                      showWaitingPage(39, 39);
                  } else {
                      selectMenu(40);
                  }
              } else if (source == backKeyLabel && !deleteNameChar()) {
                  selectMenu(38);
              }
              break;
          case 40:
              if (source == okKeyLabel) {
                  communityClient.register(new String(playerName), new String(enteredCode),
                          this);
                  showWaitingPage(40, 40);
              } else if (source == backKeyLabel && !deleteCodeChar()) {
                  selectMenu(39);
              }
              break;
          case 44:
              if (source == okKeyLabel) {
                  value = sprite.getCurrentItemId();
                  communityClient.setOrganization(10 - value, this);
                  showWaitingPage(44, 44);
              } else {
                  selectMenu(49);
              }
              break;
          case 49:
              if (source == okKeyLabel) {
                  value = sprite.getCurrentItemId();
                  if (value == 1) {
                      selectMenu(44);
                      if (communityUrl.equals("CNG")) {
                          getMenuPage(44).setCurrentIndex(5);
                      }
                  } else if (value == 0) {
                      communityClient.requestRanking(this);
                      showWaitingPage(0, 49);
                  }
              } else {
                  selectMenu(0);
              }
              break;
      }
  }
  private void continueRound() {
      stopCurrentSound();
      layoutReady = true;
      fullRedraw = true;
      popScroll();
      // The turn ends when the next index would reach 9 plus the course's first hole; otherwise the ball
      // moves to the next index. Sound is stopped and a redraw is flagged first, whichever branch
      // runs.
      if (currentHole + 1 == 9 + getCourseFirstHole()) {
          finishRound(0);
      } else {
          startHole(currentHole + 1);
      }
  }

  private synchronized void buildCommunityMainMenu() {
      addMenuEntry(0, 0, getString(6), null, 1);
      addMenuEntry(0, 4, getString(9), null, 2);
      addMenuEntry(0, 1, getString(8), null, 7);
      if (hasGameCatalog()) {
          addMenuEntry(0, 2, getString(17), null, 11);
      }
      // The community entry appears only when the community features are on and not locked.
      if (communityMode && !communityLocked) {
          if (communityUrl.equals("CNG")) {
              addMenuEntry(0, 8, getString(73), null, 49);
          } else {
              addMenuEntry(0, 8, getString(100), null, 49);
          }
      }
      addMenuEntry(0, 6, getString(1), null, 12);
      addMenuEntry(0, 7, getString(13), null, 13);
      finishEntries(0);
  }

  private void buildCommunityNameMenus() {
      if (!communityUrl.equals("CNG")) {
          char[] name = this.playerName;
          // The underscore cursor is added to a copy, so the name field itself is never changed.
          // No cursor is added once the name is full.
          if (!isCursorHidden()) {
              char[] buf = new char[name.length + 1];
              System.arraycopy(name, 0, buf, 0, name.length);
              buf[buf.length - 1] = '_';
              name = buf;
          }
          addMenuEntry(39, 0, getString(62), null, -1);
          addMenuEntry(39, 1, getString(63), null, -1);
          addMenuEntry(39, 2, name, null, -1);
          finishEntries(39);
      } else {
          char[] name = this.playerName;
          if (!isCursorHidden()) {
              char[] buf = new char[name.length + 1];
              System.arraycopy(name, 0, buf, 0, name.length);
              buf[buf.length - 1] = '_';
              name = buf;
          }
          // In CNG, page 39 puts the cursor on the name and page 40 puts it on the confirmation
          // field. Both pages show the same two values.
          char[] labelBuf = this.enteredCode;
          addMenuEntry(39, 0, getString(62), null, -1);
          addMenuEntry(39, 1, getString(63), null, -1);
          if (name.length != 0) {
              addMenuEntry(39, 2, name, null, -1);
          } else {
              addMenuEntry(39, 2, new char[0], null, -1);
          }
          addMenuEntry(39, 3, getString(64), null, -1);
          if (labelBuf.length != 0) {
              addMenuEntry(39, 4, labelBuf, null, -1);
          } else {
              addMenuEntry(39, 4, new char[0], null, -1);
          }
          finishEntries(39);

          // The confirmation page shows the cursor on the second field.
          char[] labelBuf2 = new char[labelBuf.length + 1];
          System.arraycopy(labelBuf, 0, labelBuf2, 0, labelBuf.length);
          labelBuf2[labelBuf2.length - 1] = '_';
          labelBuf = labelBuf2;

          char[] nameBuf = this.playerName;
          addMenuEntry(40, 0, getString(62), null, -1);
          addMenuEntry(40, 1, getString(63), null, -1);
          if (nameBuf.length != 0) {
              addMenuEntry(40, 2, nameBuf, null, -1);
          } else {
              addMenuEntry(40, 2, new char[0], null, -1);
          }
          addMenuEntry(40, 3, getString(64), null, -1);
          if (labelBuf.length != 0) {
              addMenuEntry(40, 4, labelBuf, null, -1);
          } else {
              addMenuEntry(40, 4, new char[0], null, -1);
          }
          finishEntries(40);
      }
  }

  private void handleTimeout(int menuIndex) {
        switch (menuIndex) {
            case 36:
                System.out.println("TIMEOUT");
                // The session is reset before any page reopens. timeoutPage, stored by
                // showWaitingPage, picks the page to show; 0 and 20 both lead to the main menu,
                // and other values show nothing new.
                resetSession();
                switch (timeoutPage) {
                    case 0:
                    case 20:
                        showRankingFailed();
                        break;
                    case 3:
                        openAbout();
                        break;
                    case 37:
                        showUserNameError(-1);
                        break;
                    case 39:
                    case 40:
                        showRegisterError(-1);
                        break;
                    case 44:
                        showOrganizationFailed();
                        break;
                    case 50:
                        showSubmitFailed();
                        break;
                    default:
                        break;
                }
                break;
            case 56:
                communityClient.submitScore(tourTotal + sumRow(holeScores, 1), this);
                showWaitingPage(20, 51);
                break;
            default:
                break;
        }
        System.out.println("TIMEOUT END");
    }

  private void resetSession() {
      // The old client is closed before it is replaced, so every later request goes through a
      // fresh client.
      communityClient.close();
      communityClient = new CommunityClient(GolfMidlet.getInstance());
  }

  // Shows the waiting page and remembers where to go on timeout and on cancel.
  private void showWaitingPage(int timeoutPage, int cancelPage) {
      selectMenu(36);
      this.timeoutPage = timeoutPage;
      this.cancelPage = cancelPage;
      getMenuPage(36).setRightSoftKey(backKeyLabel, -1);
  }

  private void requestNameEntry() {
        showNameDialog();
  }

  private void showNameDialog() {
        // With no display text yet, the user name is requested from the client while the waiting
        // page shows. Otherwise the prompt shows the text cut to 12 characters.
        if (getDisplayText(false) == null || getDisplayText(false).length == 0) {
            showWaitingPage(37, 37);
            communityClient.requestUserName(this);
            return;
        }
      addMenuEntry(37, 0, (new StringBuffer())
              .append(new String(getString(59))).append(" ")
              .append(new String(getDisplayText(true))).toString()
              .toCharArray(), null, -1);
        addMenuEntry(37, 1, getString(85), null, -1);
        finishEntries(37);
        selectMenu(37);
    }
  public final void showRanking(Sprite sprite) {
      // A null sprite or a count of 0 shows the single empty-list entry at index 0. Ranked entries
      // start at index 1, and the labels and values arrays must hold at least getEntryCount() items.
      if (sprite == null || sprite.getEntryCount() == 0) {
          addMenuEntry(48, 0, getString(82), null, -1);
      } else {
          int count = sprite.getEntryCount();
          for (int i = 0; i < count; i++) {
              addMenuEntry(48, i + 1,
                      formatEntry(i + 1, sprite.getLabels()[i].toCharArray(),
                              sprite.getScores()[i]), null, -1);
          }
      }
      finishEntries(48);
      selectMenu(48);
  }
  public final void showRankingFailed() {
      selectMenu(47);
  }

  public final void showScoreSubmitted(String msg) {
      addMenuEntry(52, 0,
              msg != null ? msg.toCharArray() : getString(264),
              null, -1);
      finishEntries(52);
      selectMenu(52);
  }

  public final void showSubmitFailed() {
      selectMenu(51);
  }

  public final void showWelcome(String text) {
      // text must not be null, or toCharArray throws. The new text is saved with saveAtCheckpoint(3) before
      // the prompt is built.
      displayText = text.toCharArray();
      saveAtCheckpoint(3);
      addMenuEntry(37, 0, (new StringBuffer())
              .append(new String(getString(59))).append(" ")
              .append(new String(getDisplayText(true))).toString()
              .toCharArray(), null, -1);
      addMenuEntry(37, 1, getString(85), null, -1);
      finishEntries(37);
      selectMenu(37);
  }

  public final void showUserNameError(int status) {
        // Status -40 returns to page 38 without locking. Any other status shows page 42 and locks
        // community play.
        if (status == -40) {
            selectMenu(38);
            return;
        }
        if (communityUrl.equals("CNG")) {
            addMenuEntry(42, 0, getString(86),
                    null, 4);
        } else if (communityUrl.equals("IPC")) {
            addMenuEntry(42, 0, getString(105), null,
                    4);
        }
        finishEntries(42);
        selectMenu(42);
        communityLocked = true;
        buildMenus();
    }

  public final void showOrganizationSaved() {
      selectMenu(45);
  }

  public final void showOrganizationFailed() {
      selectMenu(46);
  }

  public final void openHelp() {
      selectMenu(2);
  }

  public final void openAbout() {
      selectMenu(12);
  }

  public final void showRegistered() {
      // displayText and displayName now refer to the same array as playerName; this line does not copy
      // it.
      displayText = playerName;
      displayName = getDisplayText(false);
      saveAtCheckpoint(3);
      selectMenu(43);
      communityLocked = false;
      buildMenus();
  }

  public final void showRegisterError(int errorCode) {
      // Codes -1000 to -1003 show messages 67 to 70 and lead back to page 39; for example, -1002
      // shows message 69. Any other code locks community play and leads to page 4.
      int destIndex = 39;
      int msgId;
      switch (errorCode) {
          case -1003:
              msgId = 70;
              break;
          case -1002:
              msgId = 69;
              break;
          case -1001:
              msgId = 68;
              break;
          case -1000:
              msgId = 67;
              break;
          default:
              msgId = communityUrl.equals("CNG")
                      ? 71
                      : 103;
              communityLocked = true;
              buildMenus();
              destIndex = 4;
              break;
      }
      addMenuEntry(41, 0, getString(msgId), null, destIndex);
      finishEntries(41);
      selectMenu(41);
  }
  private void updateNameSoftKey() {
        // Confirm is enabled only when the required fields are filled: the name alone outside CNG,
        // or both name and confirmation in CNG. Re-selecting the page applies the change.
        if (communityMode && !communityLocked) {
            Sprite sprite = getMenuPage(currentMenu);
            if (!communityUrl.equals("CNG")) {
                if (playerName.length > 0) {
                    sprite.setLeftSoftKey(okKeyLabel, -1);
                } else {
                    sprite.setLeftSoftKey(null, -3);
                }
            } else if (playerName.length > 0 && enteredCode.length > 0) {
                sprite.setLeftSoftKey(okKeyLabel, -1);
            } else {
                sprite.setLeftSoftKey(null, -3);
            }
            selectMenu(currentMenu);
        } else {
            Sprite sprite = getMenuPage(currentMenu);
            if (playerName.length > 0) {
                sprite.setLeftSoftKey(okKeyLabel, -2);
            } else {
                sprite.setLeftSoftKey(null, -3);
            }
            selectMenu(currentMenu);
        }
    }

  private void focusCodeField() {
        // Only CNG uses the two-page entry, and only from page 39.
        if (currentMenu != 39 || !communityUrl.equals("CNG")) {
            return;
        }
        selectMenu(40);
    }

  private void focusNameField() {
        if (currentMenu != 40 || !communityUrl.equals("CNG")) {
            return;
        }
        selectMenu(39);
    }

  /**
   * A null display text becomes an empty array, and that array is kept. Truncated text is at most
   * 12 characters: a 15-character text keeps its first 9 characters followed by "...".
   */
  private char[] getDisplayText(boolean truncated) {
        if (displayText == null) {
            displayText = "".toCharArray();
        }
        if (truncated && displayText.length > 12) {
            char[] destChars = new char[12];
            System.arraycopy(displayText, 0, destChars, 0, 12);
            System.arraycopy("...".toCharArray(), 0, destChars, 9, 3);
            return destChars;
        }
        return displayText;
    }
  private void createTextRenderer() {
      wrapFont = new Sprite(64, (Object) null);
  }

  private void clearWrappedText() {
      wrapFont = null;
      wrappedLines = null;
      wrappedText = null;
  }

  private void setWrappedText(char[] text, char[][] args) {
      if (text != null) {
          // Wraps to the canvas width less 8 pixels, using the renderer made in
          // createTextRenderer. That renderer must exist before this call, and clearWrappedText
          // drops it.
          wrappedLines = wrapText(wrapFont, text, width - 8, args);
      } else {
          wrappedLines = null;
      }
      wrappedText = text;
  }

  private int paintWrappedText(Graphics g, int x, int y, int anchor,
                               boolean drawBox) {
      if (wrappedLines != null) {
          int lineHeight = wrapFont.getGlyphHeight() + 1;
          // Mask 114 keeps the vertical anchor bits of Graphics (TOP 16, BOTTOM 32, BASELINE 64,
          // VCENTER 2). BOTTOM and BASELINE lift y by the whole block and VCENTER by half.
          // Example: 3 lines with lineHeight 10 and VCENTER move y up 15.
          int vAlign = anchor & 114;
          if (vAlign == 64 || vAlign == 32 || vAlign == 2) {
              y -= wrappedLines.length * lineHeight
                      / (vAlign == 2 ? 2 : 1);
          }
          if (drawBox) {
              g.setColor(16760880);
              // The box spans the full width and is 2 pixels taller than the text so it covers the
              // padding. It is filled in 0xFFC030 and outlined in black, and the text is drawn in
              // white.
              g.fillRect(0, 0, width, 2 + lineHeight * wrappedLines.length);
              g.setColor(0);
              g.drawRect(0, 0, width - 1, 2 + lineHeight * wrappedLines.length);
          }
          g.setColor(16777215);
          for (int i = 0; i < wrappedLines.length; i++) {
              char[] line = wrappedLines[i];
              // Mask 13 keeps the horizontal bits (HCENTER 1, LEFT 4, RIGHT 8), and TOP is forced
              // on because y has already been adjusted above. The extra 2 matches the padding at
              // the top of the box.
              wrapFont.drawString(g, line, 0, line.length, x, y + 2,
                      anchor & 13 | 16 | 256);
              y += lineHeight;
          }
      }
      // Returns the y just below the last drawn line. When no text is set, the y passed in comes
      // back unchanged.
      return y;
  }

  private boolean runLoadStep(int step) {
        try {
            switch (step) {
                case 0:
                    loadSprites();
                    break;
                case 1:
                    initPopup();
                    break;
                case 2:
                    loadTown();
                    break;
                case 5:
                    initCamera();
                    break;
                case 6:
                    initPhysics();
                    break;
                case 7:
                    initAimPreview();
                    break;
                case 8:
                    initGolfer(ballA.worldPosition);
                    break;
                case 10:
                    allocateGrid();
                    break;
                case 12:
                    loadStringGroup(1, false);
                    break;
                case 13:
                    initScoreBoard();
                    break;
                case 14:
                    loadStringGroup(0, true);
                    loadingText = getString(41);
                    defaultName = getString(43);
                    if (displayName == null) {
                        displayName = defaultName;
                    }
                    // Only indices 1 to 4 are filled; slots 0 and 5 stay null.
                    char[][] helpTexts = new char[6][];
                    helpTexts[1] = getString(30);
                    helpTexts[2] = getString(31);
                    helpTexts[3] = getString(34);
                    helpTexts[4] = getString(35);
                    courseNames = helpTexts;
                    break;
                case 15:
                    buildMainMenus();
                    buildSettingsMenu();
                    break;
                case 16:
                    loadPacks();
                    break;
                case 17:
                    addCheatCode("#7547");
                    addCheatCode("#76863946");
                    addCheatCode("#768635673");
                    addCheatCode("#768633729");
                    addCheatCode("#865625");
                    // The default table is seeded only when getHighScoreCount() returns 0. The
                    // entries are inserted from highest to lowest score, 250000 down to 10000.
                    if (getHighScoreCount() == 0) {
                        insertHighScore("KENT".toCharArray(), 250000);
                        insertHighScore("KENT".toCharArray(), 190000);
                        insertHighScore("SKY".toCharArray(), 140000);
                        insertHighScore("BIGDOG".toCharArray(), 100000);
                        insertHighScore("ERIK".toCharArray(), 80000);
                        insertHighScore("IRONS".toCharArray(), 60000);
                        insertHighScore("MONICA".toCharArray(), 50000);
                        insertHighScore("IRONS".toCharArray(), 35000);
                        insertHighScore("ERIK".toCharArray(), 20000);
                        insertHighScore("MONICA".toCharArray(), 10000);
                    }
                    break;
                case 18:
                    buildMenus();
                    break;
                case 19:
                    // Chooses the next step through menuAfterLoad. Captions unset go to 10; otherwise a
                    // successful saveAtCheckpoint(-1) or saveRead goes to 4, and any other case goes to 22.
                    if (languageIndex == -1) {
                        menuAfterLoad = 10;
                    } else {
                        if (saveRead || saveAtCheckpoint(-1)) {
                            menuAfterLoad = 4;
                        } else {
                            menuAfterLoad = 22;
                        }
                    }
                    break;
                case 20:
                    // openedFromSettings takes priority and is cleared once used, so the jump to step 7
                    // happens only once per setting.
                    if (saveAtCheckpoint(-1) || openedFromSettings) {
                        if (openedFromSettings) {
                            menuAfterLoad = 7;
                            openedFromSettings = false;
                        } else {
                            menuAfterLoad = 4;
                        }
                    } else {
                        menuAfterLoad = 22;
                    }
                    break;
                case 21:
                    loadGame();
                    break;
                case 22:
                    // Uses the non-short-circuit &, so both properties are always read. The
                    // community features turn on only when both application properties are
                    // present.
                    communityMode = GolfMidlet.getInstance()
                            .getAppProperty("UNITYDEPLOYED") != null
                            & GolfMidlet.getInstance()
                            .getAppProperty("OPERATORCOMMUNITY") != null;
                    if (communityMode) {
                        languageIndex = 0;
                    }
                    break;
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                case 31:
                case 32:
                    // Steps 24 to 32 load holes 0 to 8, so step 27 loads hole 3.
                    cacheHoleBounds(step - 24);
                    return true;
                case 33:
                    loadCaptions();
                    break;
                case 34:
                    initLabels();
                    break;
                case 35:
                    createMapImage();
                    break;
            }
            return true;
        } catch (Error e) {
            return false;
        }
    }


    private void updateRoundState() {
        int state;
        switch (state = this.getState()) {
            case 2: {
                this.createTextRenderer();
                this.setWrappedText(this.loadingText, null);
                this.resetScroll();
                this.menuPages = null;
                this.stopCurrentSound();
                // This marks Sprite's data top before the round's loads, and state 25 restores it,
                // discarding everything allocated for the round.
                this.roundDataTop = Sprite.getDataTop();
                // Each id queues one loading step. State 3 waits until getProgress() reports
                // -4096, which this class treats as the queue being drained.
                this.queueEvent(2);
                this.queueEvent(6);
                this.queueEvent(8);
                this.queueEvent(0);
                this.queueEvent(5);
                this.queueEvent(9);
                this.queueEvent(35);
                this.queueEvent(33);
                this.queueEvent(12);
                this.queueEvent(34);
                this.queueEvent(1);
                this.queueEvent(4);
                this.queueEvent(10);
                this.queueEvent(7);
                this.queueEvent(11);
                this.queueEvent(13);
                this.queueEvent(24);
                this.queueEvent(25);
                this.queueEvent(26);
                this.queueEvent(27);
                this.queueEvent(28);
                this.queueEvent(29);
                this.queueEvent(30);
                this.queueEvent(31);
                this.queueEvent(32);
                this.replaceState(3);
                break;
            }
            case 3: {
                if (this.getProgress() == -4096) {
                    this.replaceState(4);
                    break;
                }
                break;
            }
            case 4: {
                this.maxStrokes = 12;
                this.canSteer = true;
                this.canChangeClub = true;
                this.canSwing = true;
                this.canLook = true;
                this.canContinue = true;
                this.setWrappedText(null, null);
                this.startRoundIntro();
                break;
            }
            case 5: {
                this.startRoundIntro();
                break;
            }
            case 6: {
                this.golfer.advance();
                if (this.updateCards(100)) {
                    this.replaceState(7);
                }
                this.updateCamera();
                this.updateEffects();
                break;
            }
            case 7: {
                if (this.updateCards(100) && !this.cameraGliding) {
                    int aim;
                    if ((aim = this.stepAim()) == 1) {
                        this.replaceState(8);
                    }
                    else if (aim == -1) {
                        this.replaceState(9);
                    }
                }
                this.updateCamera();
                this.updateEffects();
                break;
            }
            case 8: {
                if (this.updateCards(100) && this.isKeyActive(14)) {
                    this.replaceState(10);
                }
                this.updateCamera();
                this.updateEffects();
                break;
            }
            case 9: {
                if (this.updateCards(100) && this.isKeyActive(14)) {
                    this.setWrappedText(null, null);
                    // This restores the position saved by copyLastPosition in states 12/13, i.e.
                    // where the ball lay before the shot. The ball is then re-grounded and the
                    // marker is copied onto it.
                    System.arraycopy(this.shotStartPosition, 0, this.ballA.worldPosition, 0, 3);
                    this.syncBallShadow();
                    System.arraycopy(this.ballA.worldPosition, 0, this.golfer.worldPosition, 0, 3);
                    this.advanceStroke();
                }
                this.updateCamera();
                this.updateEffects();
                break;
            }
            case 10: {
                this.updateCamera();
                if (this.updateCards(100)) {
                    if (this.isKeyActive(14) && this.canSwing && !this.cameraGliding) {
                        this.replaceState(11);
                    }
                    else if (this.canContinue && this.isKeyActive(10)) {
                        // returnState is where state 21 returns once updateMap(100) reports
                        // completion. mapState is set to 8 before the push.
                        this.returnState = 10;
                        this.replaceState(21);
                        this.mapState = 8;
                    }
                    else {
                        this.updateAimPreview();
                        this.updateCameraTarget(this.ballA.worldPosition, true, false);
                        this.handleSteering();
                        this.updateMap(100);
                    }
                }
                this.updateEffects();
                break;
            }
            case 11: {
                this.updateMap(100);
                this.updateCamera();
                if (this.updateCards(100) && (this.swingState == 1 || this.swingState == 3)) {
                    this.replaceState(12);
                }
                this.updateEffects();
                break;
            }
            case 12: {
                this.updateMap(100);
                this.updateCamera();
                if (this.updateCards(100) && this.checkSwingStart()) {
                    if (this.useAccuracyBar) {
                        this.replaceState(13);
                    }
                    else {
                        this.replaceState(14);
                        this.prepareShot();
                        // The lie before the shot is saved now so that state 9 can put the ball
                        // back there.
                        this.copyLastPosition(this.ballA.worldPosition);
                    }
                }
                this.updateEffects();
                break;
            }
            case 13: {
                this.updateMap(100);
                this.updateCamera();
                if (this.updateCards(100)) {
                    this.checkSwingStart();
                    // checkSwingStart is called for its side effects here. The shot is prepared
                    // only once accuracyPending has gone false.
                    if (!this.accuracyPending) {
                        this.replaceState(14);
                        this.prepareShot();
                        this.copyLastPosition(this.ballA.worldPosition);
                    }
                }
                this.updateEffects();
                break;
            }
            case 14: {
                this.updateMap(100);
                this.updateCamera();
                if (this.updateCards(100)) {
                    // updateEffects runs only on frames where the timer ticks in this state.
                    if (this.isAnimationDone()) {
                        this.replaceState(15);
                    }
                    this.updateEffects();
                    break;
                }
                break;
            }
            case 15: {
                this.updateMap(100);
                this.adjustSpin();
                this.updateCamera();
                final int[] path = this.advanceBall();
                // The ball has stopped. The pooled vector popped below must be pushed back on
                // every path, or the pool set up by initPool runs dry.
                if (GolfMidlet.equalVectors(this.ballA.worldPosition, path)) {
                    boolean handled = false;
                    if (this.ballState[1] == 87) {
                        final int[] tmp = GolfMidlet.popVector();
                        this.toCells(this.ballContactMin, tmp);
                        handled = this.hitSpecialTile(tmp);
                        GolfMidlet.pushVector(tmp);
                    }
                    if (!handled) {
                        this.advanceStroke();
                    }
                }
                this.updateEffects();
                break;
            }
            case 16: {
                this.updateMap(100);
                if (this.isAtFinalFrame() && this.isKeyActive(14)) {
                    this.setWrappedText(null, null);
                    this.advanceStroke();
                }
                this.updateCamera();
                this.updateEffects();
                this.updateCards(100);
                break;
            }
            case 17: {
                if (this.getPreviousState() != 8) {
                    this.handleSteering();
                }
                this.updateCamera();
                if (this.updateCards(100)) {
                    this.golfer.advance();
                    this.updateMap(100);
                    this.updateEffects();
                    break;
                }
                break;
            }
            case 18: {
                this.updateMap(100);
                this.advanceBall();
                this.updateCamera();
                this.updateEffects();
                if (this.updateCards(100)) {
                    // With currentCourse 0, play moves straight to the next hole. Any other value
                    // shows the layout screen (state 28) first.
                    if (this.currentCourse == 0) {
                        this.startHole(this.currentHole + 1);
                        break;
                    }
                    this.buildScoreCard();
                    this.replaceState(28);
                    break;
                }
                break;
            }
            case 19: {
                if (this.updateCards(100)) {
                    this.golfer.play(8, 1, 0, true);
                    this.setHudVisible(true);
                    switch (this.gameMode) {
                        case 0: {
                            final int lastCol = this.tourHole;
                            if (this.replayLastHole) {
                                // In gameMode 0 mode, replayLastHole shows the result of the level's
                                // last hole (first hole + 8). A tourHole of -1 starts the round at
                                // the first hole.
                                final int pos = this.getCourseFirstHole() + 9 - 1;
                                this.startHole(pos);
                                this.replaceState(18);
                                this.startCards(1, this.currentCourse, pos, true);
                                break;
                            }
                            if (lastCol == -1) {
                                this.startHole(this.getCourseFirstHole());
                                break;
                            }
                            this.startHole(lastCol);
                            break;
                        }
                        case 1:
                        case 2: {
                            this.startHole(this.getCourseFirstHole());
                            break;
                        }
                    }
                    break;
                }
                break;
            }
            case 20: {
                this.updateMap(100);
                this.advanceBall();
                this.golfer.advance();
                this.updateCamera();
                this.updateEffects();
                if (this.updateCards(100)) {
                    if (this.gameMode == 2) {
                        // Only gameMode 2 marks the round completed and saves before teardown.
                        this.tutorialDone = true;
                        this.saveAtCheckpoint(0);
                    }
                    this.replaceState(25);
                    break;
                }
                break;
            }
            case 21: {
                this.updateCamera();
                if (this.updateCards(100)) {
                    if (this.updateMap(100)) {
                        this.replaceState(this.returnState);
                        this.fullRedraw = true;
                    }
                    else if (this.returnState != 17) {
                        if (this.isPlayableCard() && this.isKeyActive(14)) {
                            this.mapState = 2;
                            this.replaceState(10);
                            this.fullRedraw = true;
                        }
                        else {
                            this.updateAimPreview();
                            this.handleSteering();
                        }
                    }
                    this.updateEffects();
                    break;
                }
                break;
            }
            case 22: {
                if (this.updateMap(100)) {
                    this.replaceState(17);
                }
                this.updateCamera();
                this.updateEffects();
                break;
            }
            case 24: {
                if (this.isKeyActive(14)) {
                    this.finishHole();
                    break;
                }
                break;
            }
            case 25: {
                // Teardown runs before the next state is chosen. The data top goes back to the
                // mark from state 2 and System.gc() follows the releases, so the next load starts
                // from freed memory.
                Sprite.setDataTop(this.roundDataTop);
                this.releaseGrid();
                this.freeMap();
                this.freeEntities();
                this.clearCardData();
                this.releaseResources();
                this.clearMapImage();
                this.releaseCaptions();
                this.releasePhysics();
                this.clearCamera();
                this.clearSprites();
                this.releaseAimPreview();
                this.releaseScoreBoard();
                this.stopCurrentSound();
                System.gc();
                if (this.quitRequested) {
                    this.quitRequested = false;
                    this.menuAfterLoad = 0;
                    this.popState(true);
                    this.replaceState(38);
                    break;
                }
                // A won level with a following level goes straight back to loading state 2 instead
                // of through the menu load in state 38. nextCourse is reset so this happens only
                // once.
                if (this.gameMode == 0 && this.nextCourse != -1) {
                    this.currentCourse = this.nextCourse;
                    this.gameMode = 0;
                    this.replaceState(2);
                    this.nextCourse = -1;
                    this.resetScores(false);
                    break;
                }
                if (this.nextCourse == -1) {
                    if (this.gameMode != 2) {
                        if (this.communityMode) {
                            this.menuAfterLoad = 0;
                        }
                        else {
                            int target;
                            if (this.gameMode == 0) {
                                target = this.insertHighScore(this.displayName, this.tourTotal);
                            }
                            else {
                                target = this.insertHighScore(this.displayName, this.sumRow(this.holeScores, 1));
                            }
                            if (target != -1) {
                                this.saveAtCheckpoint(0);
                            }
                            // menuAfterLoad is the menu shown after loading state 39. It is 20 whenever
                            // the round was not dirty and gameMode is not 2, whether or not
                            // insertHighScore placed an entry.
                            this.menuAfterLoad = 20;
                        }
                    }
                    else {
                        this.menuAfterLoad = 0;
                    }
                    // The tables are cleared only after the round's score went into the high scores.
                    this.resetScores(this.gameMode == 0);
                    this.popState(true);
                    this.replaceState(38);
                    break;
                }
                this.menuAfterLoad = 0;
                this.popState(true);
                this.replaceState(38);
                break;
            }
            case 26: {
                this.updateMap(100);
                this.golfer.advance();
                if (this.updateCards(100)) {
                    this.golfer.play(8, 1, 0, true);
                    this.startHole(this.currentHole);
                }
                this.updateCamera();
                this.updateEffects();
                break;
            }
            case 27: {
                this.replaceState(28);
                break;
            }
            case 28: {
                if (this.isKeyActive(14)) {
                    this.replaceState(29);
                    break;
                }
                break;
            }
            case 29: {
                if (this.isKeyActive(14)) {
                    this.fullRedraw = true;
                    // currentHole + 1 == 9 + getCourseFirstHole() means the hole just shown was the ninth
                    // of the round. Only then does the round end instead of placing the next ball.
                    if (this.communityMode && !this.communityLocked && this.currentHole + 1 == 9 + this.getCourseFirstHole()) {
                        this.clearShownKeyLabels();
                        this.resetSteering();
                        // The menu pages were freed when the round started.
                        this.buildPauseMenus();
                        this.replaceState(1);
                        this.selectMenu(50);
                        break;
                    }
                    if (this.currentHole + 1 == 9 + this.getCourseFirstHole()) {
                        this.finishRound(0);
                        break;
                    }
                    this.startHole(this.currentHole + 1);
                    break;
                }
                break;
            }
            case 30: {
                this.fullRedraw = true;
                if (this.currentHole + 1 == 9 + this.getCourseFirstHole()) {
                    this.finishRound(0);
                    break;
                }
                this.startHole(this.currentHole + 1);
                break;
            }
            case 31: {
                if (this.isKeyActive(14)) {
                    this.replaceState(32);
                    break;
                }
                break;
            }
            case 32: {
                if (this.isKeyActive(14)) {
                    this.popState(true);
                    this.selectMenu(3);
                    this.popScroll();
                    break;
                }
                this.updateHud(state);
                break;
            }
            case 33: {
                this.replaceState(19);
                break;
            }
        }
        // Loading and teardown states skip updateHud. They are painted by the progress-bar branch
        // of paintScene instead.
        if (state != 25 && state != 33 && state != 5 && state != 2 && state != 4 && state != 3 && state != 32 && state != 34 && state != 35) {
            this.updateHud(state);
        }
    }
    
    private void paintScene(final Graphics graphics) {
        final int state;
        if ((state = this.getState()) == 33) {
            this.clearBackground(graphics);
            this.paintOverlay(graphics);
            return;
        }
        if (state == 19) {
            this.clearBackground(graphics);
            this.drawSoftKeys(graphics, commandNext, commandBack);
            this.paintOverlay(graphics);
            return;
        }
        if (state == 27) {
            this.clearBackground(graphics);
            if (state == 31) {
                this.drawSoftKeys(graphics, commandNext, null);
            }
            else {
                this.drawSoftKeys(graphics, commandNext, commandBack);
            }
            this.renderGrid(graphics);
            return;
        }
        if (state == 28 || state == 31) {
            this.clearBackground(graphics);
            if (state == 31) {
                this.drawSoftKeys(graphics, commandNext, null);
            }
            else {
                this.drawSoftKeys(graphics, commandNext, commandBack);
            }
            this.renderGrid(graphics);
            return;
        }
        if (state == 29 || state == 32) {
            this.clearBackground(graphics);
            if (state == 32) {
                this.drawSoftKeys(graphics, commandNext, null);
            }
            else {
                this.drawSoftKeys(graphics, commandNext, commandBack);
            }
            this.renderBoard(graphics, this.gameMode == 0);
            return;
        }
        if (state == 30) {
            this.clearBackground(graphics);
            if (state == 32) {
                this.drawSoftKeys(graphics, commandNext, null);
            }
            else {
                this.drawSoftKeys(graphics, commandNext, commandBack);
            }
            this.renderBoard(graphics, this.gameMode == 0);
            return;
        }
        if (state == 21) {
            this.drawWorld(graphics);
            this.paintHud(graphics);
            this.drawMap(graphics);
            this.paintOverlay(graphics);
            return;
        }
        // Loading screen states. The progress bar is drawn only while getProgress() is not -4096.
        // At width 176, the bar starts at x 44 and is 88 wide, and its fill is scaled from 85
        // (barWidth - 3).
        if (state == 3 || state == 25 || state == 2 || state == 4 || state == 5 || state == 35 || state == 34 || state == 36 || state == 37 || state == 38 || state == 39) {
            // Loading screen with a progress bar below the text
            final int w = this.width;
            graphics.setClip(0, 0, w, this.height);
            graphics.setColor(16760880);
            graphics.fillRect(0, 0, w, this.height);
            final int textBottom = this.paintWrappedText(graphics, w / 2, this.height / 2, Graphics.HCENTER | Graphics.VCENTER, false);
            final int progress;
            if ((progress = this.getProgress()) != -4096) {
                final int barY = textBottom;
                final int barX = w / 4;
                final int barWidth = w / 2;
                graphics.setColor(16777215);
                graphics.drawRect(barX, barY, barWidth, 10);
                graphics.setColor(0);
                graphics.fillRect(barX + 2, barY + 2, GolfMidlet.fixedMul(barWidth - 3 << 12, progress) >> 12, 7);
            }
            return;
        }
        this.drawWorld(graphics);
        this.paintHud(graphics);
        this.drawMap(graphics);
        this.paintOverlay(graphics);
        if (state == 9 || state == 16) {
            this.paintWrappedText(graphics, this.viewWidth / 2, 0, Graphics.TOP | Graphics.HCENTER, true);
            return;
        }
        if (state == 7) {
            this.paintWrappedText(graphics, this.viewWidth / 2, 0, Graphics.TOP | Graphics.HCENTER, true);
            return;
        }
        if (state == 24) {
            this.paintWrappedText(graphics, this.viewWidth / 2, 0, Graphics.TOP | Graphics.HCENTER, true);
            return;
        }
        if (state == 8) {
            this.paintWrappedText(graphics, this.viewWidth / 2, 0, Graphics.TOP | Graphics.HCENTER, true);
        }
    }
    
    private void handleCommand(final Object o) {
        final int state = this.getState();
        if (o == GameView.commandBack) {
            this.clearShownKeyLabels();
            this.resetSteering();
            this.buildPauseMenus();
            this.selectMenu(3);
            this.pushState(1);
            return;
        }
        if (o == GameView.commandExit) {
            if (state == 11 || state == 8) {
                this.replaceState(10);
                this.mapState = 2;
                return;
            }
            if (state == 17) {
                this.updateCameraTarget(this.ballA.worldPosition, true, true);
                this.popState(false);
                return;
            }
            if (state == 22) {
                this.updateCameraTarget(this.ballA.worldPosition, true, true);
                this.mapState = 2;
                this.replaceState(10);
                return;
            }
            if (state == 12 || state == 13) {
                this.cancelShot();
                return;
            }
            if (state == 21) {
                this.mapState = 8;
                this.replaceState(22);
            }
        }
        else if (o == GameView.commandOk) {
            if (this.canLook) {
                this.pushState(17);
            }
        }
        else if (o == GameView.commandNext) {
            // commandNext is handled as a press and release of KEY_NUM5, so it
            // follows the same path as the keypad key.
            this.keyPressed(KEY_NUM5);
            this.keyReleased(KEY_NUM5);
        }
    }
    
    private int[] advanceBall() {
        // Copying the position before sliding lets callers compare old and new position. In state
        // 15, equal vectors mean the ball did not move this frame.
        final int[] copyVector = GolfMidlet.copyVector(this.ballA.worldPosition);
        this.lastHitTileKind = 0;
        this.moveWithCollision(this.ballA.worldPosition, this.ballA.velocity, this.ballSpin, this.ballContactMin, this.ballContactMax, this.ballState, 100, true, false, false);
        this.syncBallShadow();
        return copyVector;
    }
    
    private void syncBallShadow() {
        this.ballB.worldPosition[0] = this.ballA.worldPosition[0];
        this.ballB.worldPosition[1] = this.ballA.worldPosition[1];
        final int[] tmp = GolfMidlet.popVector();
        final int[] toTileCoords = this.toCells(this.ballA.worldPosition, tmp);
        // The ball's ground-level z is looked up on tile coordinates and shifted left by 12,
        // matching the << 12 fixed-point scale used with worldPosition elsewhere in this class.
        this.ballB.worldPosition[2] = this.findGroundLevel(toTileCoords[0], toTileCoords[1]) << 12;
        GolfMidlet.pushVector(toTileCoords);
    }
    
    private void startHole(final int n) {
        this.fullRedraw = true;
        // This starts a hole: the stroke count resets to 1, the ball is placed at sprite n, and
        // both marker and ground shadow are synced.
        final boolean b = this.gameMode != 1;
        this.currentHole = n;
        this.replaceState(6);
        this.startCards(0, this.currentCourse, n, b);
        this.strokeCount = 1;
        this.findCenter(3, n, this.ballA.worldPosition);
        this.probeSurface(this.ballA.worldPosition, this.ballContactMin, this.ballContactMax, this.ballState);
        System.arraycopy(this.ballA.worldPosition, 0, this.golfer.worldPosition, 0, 3);
        this.syncBallShadow();
        this.setBallCell(this.ballA.worldPosition);
        this.setupHole(this.currentHole);
        this.mapState = 2;
    }
    
    private void finishHole() {
        if (this.getState() == 18) {
            return;
        }
        final int currentHole = this.currentHole;
        final int hole = currentHole - this.getCourseFirstHole();
        final int strokes = this.strokeCount;
        // holeStrokes and holeScores keep two rows per turn: row 2*turn holds the opponent and
        // row 2*turn+1 the player. The column is the hole index 0..8 (currentHole minus
        // getCourseFirstHole()). Stored strokes are capped at maxStrokes.
        this.holeStrokes[1 + 2 * this.scoreSlot][hole] = Math.min(strokes, this.maxStrokes);
        // A one-stroke hole and an under-limit hole trigger different showCaption effects. Hitting
        // the limit triggers none.
        if (strokes == 1) {
            this.showCaption(0, 2000);
        }
        else if (strokes < this.maxStrokes) {
            this.showCaption(1, 2000);
        }
        // Opponent result for the hole: par plus a random offset that narrows with the level
        final int level = this.currentCourse - 1;
        // level is currentCourse - 1, so the offset range shrinks as currentCourse rises. The divisor
        // maxOffset - minOffset stays positive for levels 0 to 4 (200 at level 0, 349 at level 3).
        final int minOffset = -199 + 249 * (3 - level) / 3;
        final int maxOffset = 150 + 100 * (3 - level) / 3;
        int otherStrokes;
        // Opponent strokes for the hole are par plus an offset in hundredths, truncated toward
        // zero and clamped to at least 1. Level 0 (currentCourse 1) gives minOffset 50 and maxOffset
        // 250, so par+0 to par+2. Level 3 gives -199 and 150, so par-1 to par+1, because -199/100
        // and -150/100 both truncate to -1.
        if ((otherStrokes = this.getPar(hole) + (minOffset + Math.abs(this.nextRandom()) % (maxOffset - minOffset)) / 100) <= 0) {
            otherStrokes = 1;
        }
        this.holeStrokes[0 + 2 * this.scoreSlot][hole] = otherStrokes;
        // The opponent score bonus is 200 plus a random part below 300 + 700*level/3. Level 0
        // gives 200..499 and level 3 gives 200..1199.
        this.addHoleBonus(0, 200 + 0 * level / 3 + Math.abs(this.nextRandom()) % (300 + 700 * level / 3));
        final int[] result = this.getHoleResult(0);
        this.holeScores[0 + 2 * this.scoreSlot][hole] = result[2];
        final int[] result2 = this.getHoleResult(1);
        this.holeScores[1 + 2 * this.scoreSlot][hole] = result2[2];
        final boolean b = this.gameMode != 1;
        this.replaceState(18);
        this.startCards(1, this.currentCourse, currentHole, b);
        this.golfer.play(8, 1, 0, true);
        if (this.gameMode == 0) {
            // In gameMode 0 mode, holes 0..7 record the next hole as the resume point. The last
            // hole clears it to -1 and clears the next currentCourse's flag. The guard keeps currentCourse
            // + 1 inside flags, which holds 5 entries.
            if (this.currentHole - this.getCourseFirstHole() < 8) {
                this.tourHole = this.currentHole + 1;
            }
            else {
                if (this.currentCourse < 4) {
                    this.courseLocked[this.currentCourse + 1] = false;
                }
                this.tourCourse = this.currentCourse + 1;
                this.tourHole = -1;
            }
            this.saveAtCheckpoint(1);
        }
    }
    
    private void startRoundIntro() {
        final int currentCourse = this.currentCourse;
        final int n = this.gameMode;
        this.updateMap(0);
        this.strokeCount = 1;
        this.nextCourse = -1;
        this.setHudVisible(false);
        // The startCards flag is false for gameMode 1. For gameMode 0 it is true only on a fresh
        // start, meaning no resume hole and no replayLastHole.
        final boolean b = n != 1 && (n != 0 || this.tourHole == -1 && !this.replayLastHole);
        this.replaceState(33);
        this.startCards(2, currentCourse, 0, b);
    }
    
    private void finishRound(final int outcome) {
        final int firstTotal = this.sumRow(this.holeScores, 0);
        final int secondTotal = this.sumRow(this.holeScores, 1);
        if (this.gameMode == 0) {
            this.tourTotal += secondTotal;
        }
        final boolean b = this.gameMode != 1;
        final int currentCourse = this.currentCourse;
        // Outcome 1 forces a win and outcomes 2 and 3 force a loss. Otherwise a lower first-row
        // total wins.
        final boolean won = (firstTotal < secondTotal || outcome == 1) && outcome != 2 && outcome != 3;
        int step;
        if (won) {
            if (this.gameMode == 0) {
                if (currentCourse + 1 < 5) {
                    // nextCourse is picked up by state 25, which restarts at state 2 with currentCourse
                    // set to this value. At currentCourse 4 there is no next level, so nextCourse stays
                    // -1.
                    this.nextCourse = currentCourse + 1;
                    this.tourCourse = currentCourse + 1;
                    this.tourHole = -1;
                }
                else {
                    this.tourCourse = -1;
                    this.tourHole = -1;
                }
            }
            step = 3;
        }
        else {
            if (this.gameMode == 0) {
                this.tourCourse = this.currentCourse;
                this.tourHole = -1;
            }
            this.resetScores(false);
            // On a loss, step 4 means an equal total or outcome 2, unless outcome 3 overrides it;
            // anything else is step 5. A win always uses step 3.
            step = ((firstTotal == secondTotal || outcome == 2) && outcome != 3) ? 4 : 5;
        }
        this.saveAtCheckpoint(0);
        this.replaceState(20);
        this.startCards(step, currentCourse, 0, b);
    }
    
    private void loseBall() {
        this.ballA.setVisible(false);
        this.ballB.setVisible(false);
        if (this.getState() == 15) {
            // strokeCount counts strokes starting at 1. While strokes remain below maxStrokes (12,
            // set in state 4), the ball goes back to its last lie via state 9. Otherwise the hole
            // ends through startCards(6, ...).
            if (this.strokeCount < this.maxStrokes) {
                this.replaceState(9);
                if (this.getResultOffset(this.currentCourse) == 1) {
                    if (this.nextRandom() > 0) {
                        this.setWrappedText(getString(170), null);
                    }
                    else {
                        this.setWrappedText(getString(171), null);
                    }
                }
                else {
                    this.setWrappedText(getString(169), null);
                }
            }
            else {
                this.startCards(6, this.currentCourse, 0, this.gameMode != 1);
            }
        }
    }
    
    private void cancelShot() {
        final int state;
        if ((state = this.getState()) == 12 || state == 11 || state == 13) {
            this.replaceState(10);
        }
    }
    
    private void enterState(final int n) {
        switch (n) {
            case 17: {
                this.updateCameraTarget(null, true, false);
                break;
            }
            case 20: {
                // Case 20 falls through into case 23, which only breaks.
                this.fullRedraw = true;
                this.setWrappedText(null, null);
            }
            case 23: {
                break;
            }
            case 24: {
                this.setAimVisible(false);
                this.updateCameraTarget(this.ballA.worldPosition, true, true);
                this.golfer.setVisible(false);
                this.setWrappedText(getString(189), null);
                break;
            }
            case 6: {
                this.golfer.setVisible(false);
                break;
            }
            case 7: {
                System.arraycopy(this.ballA.worldPosition, 0, this.golfer.worldPosition, 0, 3);
                this.setBallCell(this.ballA.worldPosition);
                this.setWrappedText(getString(146), null);
                this.setAimVisible(false);
                this.ballA.setVisible(true);
                this.ballB.setVisible(true);
                this.updateCameraTarget(this.ballA.worldPosition, true, true);
                this.golfer.setVisible(false);
                break;
            }
            case 10: {
                this.resetSteering();
                this.golfer.setVisible(true);
                this.golfer.play(11, -1, this.computeAimIndex(), true);
                this.accuracyPending = false;
                this.setSwingState(0);
                this.setAimVisible(true);
                this.updateCameraTarget(this.ballA.worldPosition, true, false);
                break;
            }
            case 11: {
                this.useAccuracyBar = (this.selectedClub != 3);
                this.accuracyPending = true;
                this.setSwingState(1);
                this.setAimVisible(false);
                this.updateCameraTarget(this.ballA.worldPosition, true, true);
                break;
            }
            case 12:
            case 13: {
                this.meterPaused = true;
                break;
            }
            case 8: {
                this.setAimVisible(false);
                this.updateCameraTarget(this.ballA.worldPosition, true, true);
                this.golfer.setVisible(false);
                this.revealCloseArmed = false;
                this.revealArmed = true;
                this.setWrappedText(getString(177), null);
                break;
            }
        }
    }
    
    private void advanceStroke() {
        final boolean b = this.gameMode != 1;
        // Taking one stroke beyond maxStrokes ends the hole. Otherwise play returns to the aiming
        // state 7.
        if (++this.strokeCount > this.maxStrokes) {
            this.startCards(6, this.currentCourse, 0, b);
        }
        else {
            this.replaceState(7);
        }
    }
    
    private void copyLastPosition(final int[] src) {
        // The saved lie buffer is created on first use and always holds x, y and z.
        if (this.shotStartPosition == null) {
            this.shotStartPosition = new int[3];
        }
        System.arraycopy(src, 0, this.shotStartPosition, 0, 3);
    }
    
    private static void loadTables() {
        // The shared short pool is allocated before fonts load.
        Sprite.shortPool = new short[2176];
        GolfMidlet.loadFonts();
    }
    
    /**
     * The read order must mirror writeState field for field. Adding, removing or reordering a
     * field on only one side shifts every later value in the stream.
     */
    private void readState(final DataInputStream dataInputStream) {
        try {
            this.displayText = dataInputStream.readUTF().toCharArray();
            for (int i = 0; i < 5; ++i) {
                this.courseLocked[i] = dataInputStream.readBoolean();
            }
            this.tourCourse = dataInputStream.readByte();
            this.tourHole = dataInputStream.readByte();
            this.tourTotal = dataInputStream.readInt();
            final int[][] holeStrokes = new int[4][9];
            final int[][] holeBonuses = new int[4][9];
            final int[][] holeScores = new int[4][9];
            for (int j = 0; j < 4; ++j) {
                for (int k = 0; k < 9; ++k) {
                    holeStrokes[j][k] = dataInputStream.readInt();
                    holeBonuses[j][k] = dataInputStream.readInt();
                    holeScores[j][k] = dataInputStream.readInt();
                }
            }
            // The three tables are swapped in only after all 4x9 triples have been read, so a
            // truncated stream leaves the previous tables intact.
            this.holeStrokes = holeStrokes;
            this.holeBonuses = holeBonuses;
            this.holeScores = holeScores;
            final char[] charArray;
            // writeState stores a null header as 15 NUL chars, and this test turns that back into
            // "no header" rather than a blank name; an empty name is no header either.
            if ((charArray = dataInputStream.readUTF().toCharArray()).length > 0 && charArray[0] != '\0') {
                this.displayName = charArray;
            }
            for (int count = dataInputStream.readInt(), n = 0; n < count; ++n) {
                this.insertHighScore(dataInputStream.readUTF().toCharArray(), dataInputStream.readInt());
            }
            this.languageIndex = dataInputStream.readByte();
            this.tutorialDone = dataInputStream.readBoolean();
            this.saveRead = true;
        }
        catch (Exception ex) {}
    }
    
    private void writeState(final DataOutputStream dataOutputStream) {
        try {
            dataOutputStream.writeUTF(new String(this.getDisplayText(false)));
            for (int i = 0; i < 5; ++i) {
                dataOutputStream.writeBoolean(this.courseLocked[i]);
            }
            // tourCourse and tourHole are written as single bytes. They must stay within
            // -128..127; the -1 sentinel round-trips through readByte.
            dataOutputStream.writeByte(this.tourCourse);
            dataOutputStream.writeByte(this.tourHole);
            dataOutputStream.writeInt(this.tourTotal);
            final int[][] holeStrokes = this.holeStrokes;
            final int[][] holeBonuses = this.holeBonuses;
            final int[][] holeScores = this.holeScores;
            for (int i = 0; i < 4; ++i) {
                for (int j = 0; j < 9; ++j) {
                    dataOutputStream.writeInt(holeStrokes[i][j]);
                    dataOutputStream.writeInt(holeBonuses[i][j]);
                    dataOutputStream.writeInt(holeScores[i][j]);
                }
            }
            dataOutputStream.writeUTF(new String((this.displayName == null) ? new char[15] : this.displayName));
            int findFreeMessageSlot;
            // The number of high-score entries written comes from getHighScoreCount. readState
            // replays each entry through insertHighScore rather than into highScoreNames directly.
            dataOutputStream.writeInt(findFreeMessageSlot = this.getHighScoreCount());
            for (int k = 0; k < findFreeMessageSlot; ++k) {
                dataOutputStream.writeUTF(new String(this.highScoreNames[k]));
                dataOutputStream.writeInt(this.highScoreValues[k]);
            }
            dataOutputStream.writeByte(this.languageIndex);
            dataOutputStream.writeBoolean(this.tutorialDone);
        }
        catch (Exception ex) {}
    }
    
    private void update() {
        this.updateScroll();
        final int state;
        if ((state = this.getState()) == 1 || state == 40) {
            this.updateMenu(100);
            return;
        }
        // States 2..33 belong to the round and go through updateRoundState. States 34..39 are the loading
        // chain: 34->35, 36->37, 38->39, each waiting on the queue and then going to menu state 1.
        if (state >= 2 && state <= 33) {
            this.updateRoundState();
            return;
        }
        switch (state) {
            case 34: {
                this.languageIndex = -1;
                this.highScoreNames = new char[10][];
                this.highScoreValues = new int[10];
                GolfMidlet.initPool(30);
                this.initTexts();
                // All language file paths are packed into one string.
                this.languagePath = "/EN.jutf8/FR.jutf8/IT.jutf8/DE.jutf8/ES.jutf8";
                this.stringGroup = -1;
                this.queueEvent(21);
                this.queueEvent(22);
                this.queueEvent(14);
                this.queueEvent(15);
                this.queueEvent(16);
                this.queueEvent(17);
                this.queueEvent(18);
                this.queueEvent(19);
                this.replaceState(35);
                return;
            }
            case 36: {
                this.createTextRenderer();
                this.queueEvent(14);
                this.queueEvent(15);
                this.queueEvent(18);
                this.queueEvent(20);
                this.replaceState(37);
                return;
            }
            case 38: {
                this.createTextRenderer();
                this.setWrappedText(this.loadingText, null);
                this.queueEvent(14);
                this.queueEvent(15);
                this.queueEvent(18);
                this.replaceState(39);
                return;
            }
            case 35:
            case 37:
            case 39: {
                if (this.getProgress() == -4096) {
                    // Only the first startup load (state 35) asks for a name when communityMode is set.
                    // The other loads open the menu chosen in menuAfterLoad.
                    if (this.communityMode && state == 35) {
                        this.requestNameEntry();
                    }
                    else {
                        this.selectMenu(this.menuAfterLoad);
                    }
                    this.replaceState(1);
                    this.clearWrappedText();
                    return;
                }
                return;
            }
        }
    }


    private void paintCurrentScreen(Graphics g) {
        int i2;
        // The states 1 and 40 draw the menu, 0 fills the whole canvas with one color, and every
        // other state draws the scene.
        if ((i2 = getState()) != 1 && i2 != 40) {
            if (getState() != 0) {
                paintScene(g);
                return;
            }

            g.setColor(16760880);
            g.fillRect(0, 0, width, height);
            return;
        }
        paintMenu(g);
    }

    private void runCheatCode(String string) {
        int i2;
        // these codes only apply while the state value is in 6..18, except 17
        if ((i2 = getState()) >= 6 && i2 <= 18 && i2 != 17) {
            if (string == "#7547") {
                finishHole();
            }

            if (string == "#76863946") {
                finishRound(1);
            }
            if (string == "#768635673") {
                finishRound(3);
            }
            if (string == "#768633729") {
                finishRound(2);
            }
        }

        // This code is checked in every state. It sets tutorialDone and clears the first five flags, so
        // flags must hold at least 5 entries.
        if (string == "#865625") {
            tutorialDone = true;
            for (int i3 = 0; i3 < 5; i3++) {
                courseLocked[i3] = false;
            }

            // i2 is the state read on entry, before finishHole or finishRound ran. The main menu
            // is rebuilt only from state 1 with stateDepth zero.
            if (i2 == 1 && this.stateDepth == 0) {
                buildMenus();
            }
        }

    }

    private void beginStartup() {
        initCourseData();

        replaceState(34);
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

}
