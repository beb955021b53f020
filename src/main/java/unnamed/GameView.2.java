package unnamed;

import com.ixtatec.streetgolf.GolfMidlet;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.midlet.MIDlet;

// Main game view. Implements Runnable to have its own thread,
//   and FullCanvas for a full-screen canvas.
public final class GameView extends FullCanvas implements Runnable {
    public int mode;
    public char[][] textLines;
    public char[] textBuffer;
    private boolean roundStarted;
    private int idleTicks;
    public Thread gameThread;
    public boolean saveLoaded;
    private int frameCount;
    private int stateTicks;
    private char[][] fpsText;
    private Sprite systemFont;
    private boolean running;
    private volatile int pauseState;
    private Object updateLock;
    private String appVersion;
    private String appName;
    private int debugCursor;
    private Vector debugCommands;
    private int pendingDebugCommand;
    private int[] stateTickStack;
    private int[] stateStack;
    private int stateDepth;
    private boolean eventsPaused;
    private int[] eventQueue;
    private int eventQueueHead;
    private int eventQueueCount;
    private int eventsReceived;
    private int progressBase;
    private boolean progressFixed;
    private long lastFrameTime;
    private String languageFiles;
    private char[][] strings;
    private int stringsOffset;
    private int languageIndex;
    private int stringGroup;
    public static int[] clubPowers;
    public static int[] clubOffsets;
    public static int[] clubSpins;
    public static int[] clubAngles;
    private boolean extraCourse;
    private int currentHole;
    private int currentCourse;
    private int gameMode;
    private int[][] holeStrokes;
    private int playerSlot;
    private int[][] holeBonus;
    private int[][] holeStats;
    private int roundScore;
    public boolean[] courseUnlocked;
    private int tourStage;
    private int tourResume;
    private int[] courseFirstHole;
    public int[] courseThemes;
    private byte[] holePars;
    public byte[] packData;
    private Entity[] staticEntities;
    private int staticEntityCount;
    private Entity[] sortedEntities;
    public int sortedEntityCount;
    private Entity[] overlayEntities;
    public int overlayEntityCount;
    public byte[] tileMap;
    public byte[] tileFlags;
    public byte[] heightMap;
    public byte[] surfaceMap;
    public short[] tileIndices;
    public byte[] collisionMap;
    public byte[] objectMap;
    public byte[] overlayMap;
    private int backgroundColor;
    private Sprite tileSprite;
    private int tileWidth;
    private int tileHeight;
    public int[] mapInfo;
    public Sprite overlaySprite;
    public int[] markerX;
    public int[] markerY;
    public int[] markerZ;
    public int mapWidth;
    public int mapHeight;
    private Entity focusEntity;
    public int[] holeData;
    public Entity[] holeEntities;
    private Entity[] extraEntities;
    public boolean showHints;
    public boolean musicEnabled;
    public boolean soundEnabled;
    public boolean vibrationEnabled;
    public boolean autoSave;
    private int viewX;
    private int viewY;
    private int viewWidth;
    private int viewHeight;
    public int cameraX;
    public int cameraY;
    public Entity playerEntity;
    public Sprite hudSprite;
    public Sprite iconSprite;
    public int ballX;
    public int ballY;
    public int ballHeight;
    public int ballVelocity;
    public int ballSpin;
    public static char[] scoreText;
    public static char[] timeText;
    private int dialogStep;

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
            eventQueue = new int[10];
            eventQueueHead = 0;
            eventsReceived = 0;
        }
        int capacity = eventQueue.length;
        if (eventQueueCount == capacity) {
            // Growing unrolls the ring so the oldest event lands at index 0. With capacity 10 and
            // head 7, slots 7..9 go to 0..2 and slots 0..6 go to 3..9.
            int tailLength = capacity - eventQueueHead;
            int[] grown = new int[capacity + 10];
            System.arraycopy(eventQueue, eventQueueHead, grown, 0, tailLength);
            System.arraycopy(eventQueue, 0, grown, tailLength, eventQueueHead);
            eventQueue = grown;
            eventQueueHead = 0;
            capacity += 10;
        }
        int slot = (eventQueueHead + eventQueueCount) % capacity;
        eventQueue[slot] = event;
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
        MIDlet midlet = GolfMidlet.getMidlet();
        appVersion = midlet.getAppProperty("MIDlet-Version");
        if (appVersion == null) {
            appVersion = "?.?.?";
        }
        appName = midlet.getAppProperty("MIDlet-Name");
        if (appName == null) {
            appName = "??";
        }
        initDisplay();
        initGame();
        lastFrameTime = System.currentTimeMillis();
        long fpsTimer = System.currentTimeMillis();
        int framesCounted = 0;
        while (running) {
            if (pendingDebugCommand != -1) {
                if (pendingDebugCommand == 0) {
                    // Command 0 toggles the FPS readout. A null fpsText[0] means hidden, and any
                    // non-null value is replaced once a second below.
                    this.fpsText[0] = this.fpsText[0] == null ? "N/A".toCharArray() : null;
                } else {
                    runDebugCommand((String) debugCommands.elementAt(pendingDebugCommand));
                }
                pendingDebugCommand = -1;
            }
            pollInput();
            if (!eventsPaused && eventQueueCount > 0) {
                long batchStart = System.currentTimeMillis();
                // handle queued events for at most 100 ms per frame
                do {
                    // A false result ends the game loop, but the rest of this batch is still
                    // handled.
                    if (!handleEvent(eventQueue[eventQueueHead])) {
                        running = false;
                    }
                    eventQueueHead = (eventQueueHead + 1) % eventQueue.length;
                    // When the queue empties, the array is dropped, so the next queueEvent
                    // reallocates it and resets the counters.
                    if (--eventQueueCount <= 0) {
                        eventQueueCount = 0;
                        eventQueue = null;
                        break;
                    }
                } while (System.currentTimeMillis() - batchStart < 100L);
            } else {
                // This also runs while events are paused with some still queued, so getProgress
                // reports -4096 in that case.
                eventsReceived = 0;
            }
            synchronized (updateLock) {
                updateGame();
            }
            repaintScreen();
            framesCounted++;
            stateTicks++;
            frameCount++;
            boolean firstWait;
            synchronized (this) {
                // pauseState: 0 runs, 1 asks for a pause, 2 is paused inside wait(), 3 means a
                // resume came before the loop reached the pause. A pending pause is honoured here,
                // after a full frame has been updated and painted.
                if (pauseState == 1) {
                    onPaused();
                    pauseState = 2;
                    try {
                        wait();
                    } catch (Exception e) {}
                } else if (pauseState == 3) {
                    onPaused();
                    pauseState = 0;
                }
                firstWait = true;
            }
            while (true) {
                long now;
                // Frames are paced to 100 ms. The first pass always sleeps at least 1 ms, so the
                // thread yields even when a frame ran late.
                int delay = (int) (100L - ((now = System.currentTimeMillis()) - lastFrameTime));
                if (firstWait) {
                    delay = Math.max(1, delay);
                    firstWait = false;
                }
                if (delay <= 0) {
                    // The next frame is timed from when this wait ended, not from when the frame
                    // was due, so late frames are not caught up.
                    lastFrameTime = now;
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
        GolfMidlet.getMidlet().notifyDestroyed();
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
        stopSounds();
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
                writeSave(out);
                out.flush();
                saved = writeRecord(bytes.toByteArray());
            } finally {
                out.close();
            }
        } catch (Exception e) {}
        return saved;
    }

    private void loadGame() {
        byte[] record;
        if ((record = readRecord()) != null) {
            ByteArrayInputStream bytes = new ByteArrayInputStream(record);
            DataInputStream in = new DataInputStream(bytes);
            try {
                try {
                    readSave(in);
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
                } else if (afterDollar && ch >= '0' && ch <= '9' && ch - 48 < params.length) {
                    // pos - 1 leaves out the '$' itself.
                    buffer.append(text, copiedUpTo, pos - 1 - copiedUpTo);
                    char[] param = params[ch - 48];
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
        updateLock = new Object();
        debugCursor = 0;
        debugCommands = new Vector();
        pendingDebugCommand = -1;
        stateTickStack = new int[10];
        stateStack = new int[10];
        stateDepth = 0;
        eventsPaused = false;
        fpsText = new char[1][];
        initLanguage();
        initStaticData();
        systemFont = new Sprite(72, (Object) null);
        setCopyright("#2005");
        running = true;
    }

    private void loadStringGroup(int group, boolean force) {
        if (force || this.stringGroup != group) {
            // Strings are released before reading, so a failed read leaves strings null rather
            // than the old group.
            strings = (char[][]) null;
            int language = languageIndex == -1 ? 0 : languageIndex;
            // languageFiles holds one 9-char path per language. Index -1 falls back to language 0.
            readStrings(languageFiles.substring(language * 9, language * 9 + 9), group);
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
            DataInputStream stream = GolfMidlet.openStream(path);
            try {
                short groupCount;
                int[] table = new int[(groupCount = stream.readShort()) * 2];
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
        clubPowers = new int[]{40960, 61440, 81920, 20480};
        clubOffsets = new int[]{-16384, -8192, -4096, 0};
        clubSpins = new int[]{12288, 12288, 12288, 24576};
        clubAngles = new int[]{-GolfMidlet.fixedMul(3216, 6144), -3216, -1608, 0};
        courseUnlocked = new boolean[5];
        // Courses 2..4 start unlocked. Courses 0 and 1 start locked.
        for (int course = 2; course < 5; course++) {
            courseUnlocked[course] = true;
        }
        resetScores(false);
        courseFirstHole = new int[5];
        courseFirstHole[0] = 19;
        courseFirstHole[1] = 1;
        courseFirstHole[2] = 10;
        courseFirstHole[3] = 23;
        courseFirstHole[4] = 32;
        courseThemes = new int[5];
        courseThemes[0] = 6;
        courseThemes[1] = 0;
        courseThemes[2] = 1;
        courseThemes[3] = 2;
        courseThemes[4] = 3;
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
        tourStage = -1;
        tourResume = -1;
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
        // Rows are player + 2 * playerSlot in the 4-row tables. Slot 1 is used by mode 0 and slot
        // 0 by other modes, so the two kinds of scores never overwrite each other.
        result[0] = holeStrokes[player + 2 * playerSlot][hole];
        result[1] = holeBonus[player + 2 * playerSlot][hole];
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

    private char[] getResultLabel(int result) {
        switch (result) {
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
            sum += table[player + 2 * playerSlot][hole];
        }
        return sum;
    }

    private void addHoleBonus(int player, int amount) {
        int hole = currentHole - getCourseFirstHole();
        holeBonus[player + 2 * playerSlot][hole] += amount;
    }

    private static int getResultOffset(int result) {
        switch (result) {
            case 5:
            case 6:
                return -1;
            default:
                return 0;
        }
    }

    private void startRound(int mode, int course) {
        // Course numbers of 5 and above play course 4 with extraCourse set, and that path leaves
        // the scores untouched.
        if (course >= 5) {
            course = 4;
            extraCourse = true;
        } else {
            extraCourse = false;
        }
        if (mode == 0) {
            playerSlot = 1;
            if (!extraCourse) {
                // Mode 0 starts a new tour, clearing the total, when none is active. An active
                // tour without a resume point clears the hole tables but keeps roundScore.
                if (!isTourActive()) {
                    resetScores(true);
                    tourStage = 1;
                } else if (tourResume == -1) {
                    resetScores(false);
                }
            }
        } else {
            playerSlot = 0;
            resetScores(false);
        }
        roundStarted = true;
        resetRound();
        // Mode and course are set before pushState, so enterState already sees them.
        this.gameMode = mode;
        this.currentCourse = course;
        pushState(2);
    }

    private boolean isTourActive() {
        if (tourStage != -1) {
            return true;
        }
        return false;
    }

    /**
     * Only the two rows of the current playerSlot are cleared, so playerSlot must be set first.
     */
    private void resetScores(boolean resetTotal) {
        if (holeStrokes == null) {
            holeStrokes = new int[4][9];
            holeBonus = new int[4][9];
            holeStats = new int[4][9];
        }
        for (int row = playerSlot * 2; row < 2 * (playerSlot + 1); row++) {
            holeStrokes[row] = new int[9];
            holeBonus[row] = new int[9];
            holeStats[row] = new int[9];
        }
        if (resetTotal) {
            roundScore = 0;
        }
    }

    private void loadPacks() {
        String[] packs = {"/a.ton", ""};
        if (packData == null) {
            allocatePacks(packs.length / 2);
        }
        // packData is replaced by an empty array on every call. allocatePacks runs only on the
        // first call, when packData is still null.
        packData = new byte[0];
        for (int index = 0; index < packs.length; index += 2) {
            if (!isPackLoaded(index / 2)) {
                loadPack(packs[index], packs[index + 1], index / 2);
            }
        }
    }

    private void loadDefaultLevel(int level) {
        loadLevel(level, 0);
    }

    private void allocateEntities(int staticCapacity, int sortedCapacity) {
        staticEntities = new Entity[staticCapacity];
        sortedEntities = new Entity[sortedCapacity];
        // The overlay layer holds at most 6 entities.
        overlayEntities = new Entity[6];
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

    private void addStaticEntity(Entity entity) {
        // There is no bounds check; capacity comes from allocateEntities.
        staticEntities[staticEntityCount++] = entity;
    }

    private void drawVisibleEntities() {
        int viewX = this.viewX;
        int viewY = this.viewY;
        int viewWidth = this.viewWidth;
        int viewHeight = this.viewHeight;
        Vector visible = new Vector();
        collectEntities(visible, viewX, viewY, viewWidth, viewHeight, 0);
        int size = visible.size();
        for (int index = 0; index < size; index++) {
            Entity entity;
            (entity = (Entity) visible.elementAt(index)).draw();
        }
    }

    // Adds the visible entities of a layer that overlap the given rectangle;
    // layer 0 is sorted by sortKey, so only a slice of it is scanned.
    private Vector collectEntities(Vector result, int left, int top, int width, int height, int layer) {
        Entity[] entities;
        int first;
        int end;
        switch (layer) {
            case 0:
                // Layer 0 is sorted by sortKey, so binary search bounds the scan. The 80-unit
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
        int last = end;
        for (int index = first; index < last; index++) {
            Entity entity;
            if ((entity = entities[index]).visible && GolfMidlet.rectsIntersect(left, top, left + width, top + height, entity.x, entity.y, entity.x + entity.width, entity.y + entity.height)) {
                result.addElement(entity);
            }
        }
        return result;
    }

    /**
     * Returns the first index whose sortKey reaches key. When no match is found, the result is 0
     * if the search ended low and count - 1 otherwise.
     */
    private static int findFirstIndex(Entity[] entities, int count, int key) {
        int low = 0;
        int high = count - 1;
        while (low <= high) {
            int mid = (low + high) / 2;
            Entity current = entities[mid];
            Entity previous = null;
            if (mid - 1 >= 0) {
                previous = entities[mid - 1];
            }
            if (current.sortKey >= key && previous != null && previous.sortKey < key || previous == null && current.sortKey > key) {
                return mid;
            }
            if (key <= current.sortKey) {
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
     * Mirror of findFirstIndex: the last index whose sortKey does not pass key.
     */
    private static int findLastIndex(Entity[] entities, int count, int key) {
        int low = 0;
        int high = count - 1;
        while (low <= high) {
            int mid = (low + high) / 2;
            Entity current = entities[mid];
            Entity next = null;
            if (mid + 1 <= count - 1) {
                next = entities[mid + 1];
            }
            if (current.sortKey <= key && next != null && next.sortKey > key || next == null && current.sortKey < key) {
                return mid;
            }
            if (key >= current.sortKey) {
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

    private Entity findEntity(int type, int value) {
        for (int index = 0; index < sortedEntityCount; index++) {
            Entity entity;
            int entityType = (entity = sortedEntities[index]).type;
            int entityValue = entity.targetValue;
            if (entityType == type && value == entityValue) {
                return entity;
            }
        }
        return null;
    }

    private void activateEntity(Entity entity) {
        int type;
        // Type 2 switches to its target animation only when it is not already playing, so the
        // animation is not restarted.
        if ((type = entity.type) == 2) {
            entity.active = true;
            if (entity.animation != entity.targetValue) {
                entity.setAnimation(entity.targetValue, entity.extraValue, 0, true);
            }
        } else if (type == 4 && entity.targetValue == currentHole) {
            onHoleTrigger();
            if (entity.extraValue != 255) {
                entity.active = true;
                entity.setAnimation(entity.extraValue, entity.variant == 11 ? 1 : 0, 0, true);
            }
        }
        // Runs for every entity, whether or not it was activated.
        updateEntity(entity);
    }

    private GameView(Object first, Object second, Object third, Object fourth, Object fifth, Object sixth, Object seventh, Object eighth) {
        this(null, null, null, null, null, null, null, null, null);
    }

    /**
     * Drops every map reference so the arrays and images can be collected before the next map is
     * loaded.
     */
    private void freeMap() {
        tileMap = null;
        tileFlags = null;
        heightMap = null;
        surfaceMap = null;
        tileIndices = null;
        collisionMap = null;
        objectMap = null;
        overlayMap = null;
        tileSprite = null;
        overlaySprite = null;
        markerY = null;
        markerX = null;
        markerZ = null;
        focusEntity = null;
        mapInfo = null;
        holeData = null;
        holeEntities = null;
    }

    private void loadTown() {
        String mapFile = "/town.ugm";
        String tilesImage = "/town.png";
        String overlayData = "/downtownOverlays.uspac";
        String overlayImage = "/downtownOverlays.png";
        String objectData = "/townObj.uspac";
        String objectImage = "/townObj.png";
        backgroundColor = 3031897;
        tileWidth = 16;
        tileHeight = 16;
        tileSprite = new Sprite(GolfMidlet.loadImage(tilesImage));
        Sprite objects = Sprite.load(objectData, objectImage, null, null, false, false);
        overlaySprite = Sprite.load(overlayData, overlayImage, null, null, false, false);
        Sprite.load("/girderOverlay.uspac", "/girderOverlay.png", null, null, false, false);
        loadMap(mapFile, objects);
        holeData = new int[108];
        holeEntities = new Entity[18];
        // -1 means no hole is selected yet.
        currentHole = -1;
    }
}
