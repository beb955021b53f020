package unnamed;

import com.ixtatec.streetgolf.GolfMidlet;
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameView extends FullCanvas implements Runnable
{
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
    private int animIndex;
    private boolean layoutReady;
    private Sprite[] menuPages;
    private long menuTimer;
    private Object downKeyObject;
    private Sound[] sounds;
    private int[] keyState;
    private int[] cellIndexes;
    public Thread gameThread;
    public boolean running;
    private int frameTick;
    private int panelRows;
    private String subtitleText;
    private Vector entryList;
    private int matchedEntry;
    private String languagePath;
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
    private boolean roundCompleted;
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
    public int cameraX;
    public int cameraY;
    public byte[] ballData;
    public byte[] buffer;
    public short[] flagLayer;
    public byte[] paletteA;
    public byte[] bunkerBytes;
    public byte[] mapData;
    public Sprite clubMenu;
    public int[] clubPowers;
    public int[] ballY;
    public int aimAngle;
    public GameObject[] balls;
    private int nextState;
    private boolean canContinue;
    private int lastClub;
    private GameObject ballA;
    private GameObject ballB;
    private int[] ballPos;
    private int[] animCodes;
    private int[] ballAcc;
    private int[] ballTmp;
    private GameObject[] ballList;
    public boolean paused;
    private boolean clubReady;
    private int cursorDir;
    private boolean bunkerFlag;
    public boolean aimMode;
    private GameObject bounceSprite;
    private boolean canSteer;
    private boolean canMove;
    public boolean gameOver;
    public boolean needsRefresh;
    public boolean finished;
    private boolean dragging;
    private int ballXFixed;
    public int cursorRow;
    public Sprite overlaySprite;
    public int currentRow;
    public int menuIndex;
    public int focusX;
    public int focusY;
    public static char[] labelActive;
    public static char[] labelBack;
    public static char[] labelNext;
    public static char[] labelSurrender;
    private int clubIndex2;
    private boolean hudLocked;
    private boolean fullRedraw;
    public int hitBottom;
    private char[][] hudTexts2;
    private int[] hudValues3;
    public Image backBuffer;
    public Object iconNone;
    public Object iconNormal;
    public Object effectHandle;
    public Object iconAltSelect;
    private char[] endChars;
    public boolean dirty;
    private char[] displayText;
    private boolean endLocked;
    private boolean endDirty;
    private int[] endValues;
    private boolean endFlag2;
    private int endStep;
    private int endStep2;
    private boolean endFlag3;
    private boolean endFlag4;
    private int endStep3;
    private int endStep4;

    private void runState() {
        int state;
        switch (state = this.peekValue()) {
            case 2: {
                this.createTextRenderer();
                this.showMessage(this.endChars, null);
                this.resetRound();
                this.menuPages = null;
                this.stopCurrentSound();
                // This marks Sprite's data top before the round's loads, and state 25 restores it,
                // discarding everything allocated for the round.
                this.endStep2 = Sprite.getDataTop();
                // Each id queues one loading step. State 3 waits until queuedDelay() reports
                // -4096, which this class treats as the queue being drained.
                this.enqueueInput(2);
                this.enqueueInput(6);
                this.enqueueInput(8);
                this.enqueueInput(0);
                this.enqueueInput(5);
                this.enqueueInput(9);
                this.enqueueInput(35);
                this.enqueueInput(33);
                this.enqueueInput(12);
                this.enqueueInput(34);
                this.enqueueInput(1);
                this.enqueueInput(4);
                this.enqueueInput(10);
                this.enqueueInput(7);
                this.enqueueInput(11);
                this.enqueueInput(13);
                this.enqueueInput(23);
                this.enqueueInput(24);
                this.enqueueInput(25);
                this.enqueueInput(26);
                this.enqueueInput(27);
                this.enqueueInput(28);
                this.enqueueInput(29);
                this.enqueueInput(30);
                this.enqueueInput(31);
                this.enqueueInput(32);
                this.pushValue(3);
                break;
            }
            case 3: {
                if (this.queuedDelay() == -4096) {
                    this.pushValue(4);
                    break;
                }
                break;
            }
            case 4: {
                this.ballSpeed = 12;
                this.canSteer = true;
                this.canMove = true;
                this.endFlag2 = true;
                this.hudLocked = true;
                this.canContinue = true;
                this.showMessage(null, null);
                this.enterResult();
                break;
            }
            case 5: {
                this.enterResult();
                break;
            }
            case 6: {
                this.bounceSprite.advance();
                if (this.advanceTimer(100)) {
                    this.pushValue(7);
                }
                this.updateWorld();
                this.updateEffects();
                break;
            }
            case 7: {
                if (this.advanceTimer(100) && !this.dragging) {
                    int aim;
                    if ((aim = this.stepAim()) == 1) {
                        this.pushValue(8);
                    }
                    else if (aim == -1) {
                        this.pushValue(9);
                    }
                }
                this.updateWorld();
                this.updateEffects();
                break;
            }
            case 8: {
                if (this.advanceTimer(100) && this.isKeyActive(14)) {
                    this.pushValue(10);
                }
                this.updateWorld();
                this.updateEffects();
                break;
            }
            case 9: {
                if (this.advanceTimer(100) && this.isKeyActive(14)) {
                    this.showMessage(null, null);
                    // This restores the position saved by copyLastPosition in states 12/13, i.e.
                    // where the ball lay before the shot. The ball is then re-grounded and the
                    // marker is copied onto it.
                    System.arraycopy(this.endValues, 0, this.ballA.buffer1, 0, 3);
                    this.syncAimAngle();
                    System.arraycopy(this.ballA.buffer1, 0, this.bounceSprite.buffer1, 0, 3);
                    this.advanceStroke();
                }
                this.updateWorld();
                this.updateEffects();
                break;
            }
            case 10: {
                this.updateWorld();
                if (this.advanceTimer(100)) {
                    if (this.isKeyActive(14) && this.endFlag2 && !this.dragging) {
                        this.pushValue(11);
                    }
                    else if (this.canContinue && this.isKeyActive(10)) {
                        // endStep3 is where state 21 returns once tickPhase(100) reports
                        // completion. nextState is set to 8 before the push.
                        this.endStep3 = 10;
                        this.pushValue(21);
                        this.nextState = 8;
                    }
                    else {
                        this.resetAim();
                        this.focusCamera(this.ballA.buffer1, true, false);
                        this.handleAimInput();
                        this.tickPhase(100);
                    }
                }
                this.updateEffects();
                break;
            }
            case 11: {
                this.tickPhase(100);
                this.updateWorld();
                if (this.advanceTimer(100) && (this.cursorDir == 1 || this.cursorDir == 3)) {
                    this.pushValue(12);
                }
                this.updateEffects();
                break;
            }
            case 12: {
                this.tickPhase(100);
                this.updateWorld();
                if (this.advanceTimer(100) && this.checkSwingStart()) {
                    if (this.bunkerFlag) {
                        this.pushValue(13);
                    }
                    else {
                        this.pushValue(14);
                        this.prepareShot();
                        // The lie before the shot is saved now so that state 9 can put the ball
                        // back there.
                        this.copyLastPosition(this.ballA.buffer1);
                    }
                }
                this.updateEffects();
                break;
            }
            case 13: {
                this.tickPhase(100);
                this.updateWorld();
                if (this.advanceTimer(100)) {
                    this.checkSwingStart();
                    // checkSwingStart is called for its side effects here. The shot is prepared
                    // only once clubReady has gone false.
                    if (!this.clubReady) {
                        this.pushValue(14);
                        this.prepareShot();
                        this.copyLastPosition(this.ballA.buffer1);
                    }
                }
                this.updateEffects();
                break;
            }
            case 14: {
                this.tickPhase(100);
                this.updateWorld();
                if (this.advanceTimer(100)) {
                    // updateEffects runs only on frames where the timer ticks in this state.
                    if (this.isAnimationDone()) {
                        this.pushValue(15);
                    }
                    this.updateEffects();
                    break;
                }
                break;
            }
            case 15: {
                this.tickPhase(100);
                this.adjustShotPosition();
                this.updateWorld();
                final int[] path = this.computeMoves();
                // The ball has stopped. The pooled vector popped below must be pushed back on
                // every path, or the pool set up by initPool runs dry.
                if (GolfMidlet.equalVectors(this.ballA.buffer1, path)) {
                    boolean handled = false;
                    if (this.animCodes[1] == 87) {
                        final int[] tmp = GolfMidlet.popVector();
                        this.toTileCoords(this.ballAcc, tmp);
                        handled = this.moveBall(tmp);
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
                this.tickPhase(100);
                if (this.isAtFinalFrame() && this.isKeyActive(14)) {
                    this.showMessage(null, null);
                    this.advanceStroke();
                }
                this.updateWorld();
                this.updateEffects();
                this.advanceTimer(100);
                break;
            }
            case 17: {
                if (this.getSwingState() != 8) {
                    this.handleAimInput();
                }
                this.updateWorld();
                if (this.advanceTimer(100)) {
                    this.bounceSprite.advance();
                    this.tickPhase(100);
                    this.updateEffects();
                    break;
                }
                break;
            }
            case 18: {
                this.tickPhase(100);
                this.computeMoves();
                this.updateWorld();
                this.updateEffects();
                if (this.advanceTimer(100)) {
                    // With aimActive 0, play moves straight to the next hole. Any other value
                    // shows the layout screen (state 28) first.
                    if (this.aimActive == 0) {
                        this.placeBall(this.ballX2 + 1);
                        break;
                    }
                    this.buildLayout();
                    this.pushValue(28);
                    break;
                }
                break;
            }
            case 19: {
                if (this.advanceTimer(100)) {
                    this.bounceSprite.play(8, 1, 0, true);
                    this.setVisible(true);
                    switch (this.ballHeight) {
                        case 0: {
                            final int lastCol = this.lastColIndex;
                            if (this.gameOver2) {
                                // In ballHeight 0 mode, gameOver2 shows the result of the level's
                                // last hole (par + 8). A lastColIndex of -1 starts the round at
                                // the first hole.
                                final int pos = this.currentLevelPar() + 9 - 1;
                                this.placeBall(pos);
                                this.pushValue(18);
                                this.openPair(1, this.aimActive, pos, true);
                                break;
                            }
                            if (lastCol == -1) {
                                this.placeBall(this.currentLevelPar());
                                break;
                            }
                            this.placeBall(lastCol);
                            break;
                        }
                        case 1:
                        case 2: {
                            this.placeBall(this.currentLevelPar());
                            break;
                        }
                    }
                    break;
                }
                break;
            }
            case 20: {
                this.tickPhase(100);
                this.computeMoves();
                this.bounceSprite.advance();
                this.updateWorld();
                this.updateEffects();
                if (this.advanceTimer(100)) {
                    if (this.ballHeight == 2) {
                        // Only ballHeight 2 marks the round completed and saves before teardown.
                        this.roundCompleted = true;
                        this.trySave(0);
                    }
                    this.pushValue(25);
                    break;
                }
                break;
            }
            case 21: {
                this.updateWorld();
                if (this.advanceTimer(100)) {
                    if (this.tickPhase(100)) {
                        this.pushValue(this.endStep3);
                        this.fullRedraw = true;
                    }
                    else if (this.endStep3 != 17) {
                        if (this.isPlayableCard() && this.isKeyActive(14)) {
                            this.nextState = 2;
                            this.pushValue(10);
                            this.fullRedraw = true;
                        }
                        else {
                            this.resetAim();
                            this.handleAimInput();
                        }
                    }
                    this.updateEffects();
                    break;
                }
                break;
            }
            case 22: {
                if (this.tickPhase(100)) {
                    this.pushValue(17);
                }
                this.updateWorld();
                this.updateEffects();
                break;
            }
            case 24: {
                if (this.isKeyActive(14)) {
                    this.recordStroke();
                    break;
                }
                break;
            }
            case 25: {
                // Teardown runs before the next state is chosen. The data top goes back to the
                // mark from state 2 and System.gc() follows the releases, so the next load starts
                // from freed memory.
                Sprite.setDataTop(this.endStep2);
                if (this.ballHeight != 0) {
                    this.updateCareer(false);
                }
                this.releaseGrid();
                this.clearRefs();
                this.releaseSprites();
                this.clearCardData();
                this.releaseResources();
                this.clearZoomImage();
                this.releaseCaptions();
                this.releaseEffects();
                this.clearCamera();
                this.clearSprites();
                this.releaseBuffers();
                this.releaseLayout();
                this.stopCurrentSound();
                System.gc();
                if (this.endFlag3) {
                    this.endFlag3 = false;
                    this.endStep4 = 0;
                    this.persistState(true);
                    this.pushValue(38);
                    break;
                }
                // A won level with a following level goes straight back to loading state 2 instead
                // of through the menu load in state 38. endStep is reset so this happens only
                // once.
                if (this.ballHeight == 0 && this.endStep != -1) {
                    this.aimActive = this.endStep;
                    this.ballHeight = 0;
                    this.pushValue(2);
                    this.endStep = -1;
                    this.updateCareer(false);
                    break;
                }
                if (this.endStep == -1) {
                    if (this.ballHeight != 2) {
                        if (this.endDirty) {
                            this.endStep4 = 0;
                        }
                        else {
                            int target;
                            if (this.ballHeight == 0) {
                                target = this.addHighScore(this.headerText, this.baseScore);
                            }
                            else {
                                target = this.addHighScore(this.headerText, this.sumRow(this.angleHistory, 1));
                            }
                            if (target != -1) {
                                this.trySave(0);
                            }
                            // endStep4 is the menu shown after loading state 39. It is 20 whenever
                            // the round was not dirty and ballHeight is not 2, whether or not
                            // addHighScore placed an entry.
                            this.endStep4 = 20;
                        }
                    }
                    else {
                        this.endStep4 = 0;
                    }
                    if (this.ballHeight == 0) {
                        this.updateCareer(true);
                    }
                    this.persistState(true);
                    this.pushValue(38);
                    break;
                }
                this.endStep4 = 0;
                this.persistState(true);
                this.pushValue(38);
                break;
            }
            case 26: {
                this.tickPhase(100);
                this.bounceSprite.advance();
                if (this.advanceTimer(100)) {
                    this.bounceSprite.play(8, 1, 0, true);
                    this.placeBall(this.ballX2);
                }
                this.updateWorld();
                this.updateEffects();
                break;
            }
            case 27: {
                this.pushValue(28);
                break;
            }
            case 28: {
                if (this.isKeyActive(14)) {
                    this.pushValue(29);
                    break;
                }
                break;
            }
            case 29: {
                if (this.isKeyActive(14)) {
                    this.fullRedraw = true;
                    // ballX2 + 1 == 9 + currentLevelPar() means the hole just shown was the ninth
                    // of the round. Only then does the round end instead of placing the next ball.
                    if (this.endDirty && !this.endLocked && this.ballX2 + 1 == 9 + this.currentLevelPar()) {
                        this.initMessages();
                        this.resetSteering();
                        this.pushValue(1);
                        this.selectMenu(50);
                        break;
                    }
                    if (this.ballX2 + 1 == 9 + this.currentLevelPar()) {
                        this.finishTurn(0);
                        break;
                    }
                    this.placeBall(this.ballX2 + 1);
                    break;
                }
                break;
            }
            case 30: {
                this.fullRedraw = true;
                if (this.ballX2 + 1 == 9 + this.currentLevelPar()) {
                    this.finishTurn(0);
                    break;
                }
                this.placeBall(this.ballX2 + 1);
                break;
            }
            case 31: {
                if (this.isKeyActive(14)) {
                    this.pushValue(32);
                    break;
                }
                break;
            }
            case 32: {
                if (this.isKeyActive(14)) {
                    this.persistState(true);
                    this.selectMenu(3);
                    this.popAnimState();
                    break;
                }
                this.updateView(state);
                break;
            }
            case 33: {
                this.pushValue(19);
                break;
            }
        }
        // Loading and teardown states skip updateView. They are painted by the progress-bar branch
        // of paintScene instead.
        if (state != 25 && state != 33 && state != 5 && state != 2 && state != 4 && state != 3 && state != 32 && state != 34 && state != 35) {
            this.updateView(state);
        }
    }
    
    private void paintScene(final Graphics graphics) {
        final int state;
        if ((state = this.peekValue()) == 33) {
            this.paintBackground(graphics);
            this.paintOverlay(graphics);
            return;
        }
        if (state == 19) {
            this.paintBackground(graphics);
            this.paintSoftKeys(graphics, labelNext, labelBack);
            this.paintOverlay(graphics);
            return;
        }
        if (state == 27) {
            this.paintBackground(graphics);
            if (state == 31) {
                this.paintSoftKeys(graphics, labelNext, null);
            }
            else {
                this.paintSoftKeys(graphics, labelNext, labelBack);
            }
            this.paintCardGrid(graphics);
            return;
        }
        if (state == 28 || state == 31) {
            this.paintBackground(graphics);
            if (state == 31) {
                this.paintSoftKeys(graphics, labelNext, null);
            }
            else {
                this.paintSoftKeys(graphics, labelNext, labelBack);
            }
            this.paintCardGrid(graphics);
            return;
        }
        if (state == 29 || state == 32) {
            this.paintBackground(graphics);
            if (state == 32) {
                this.paintSoftKeys(graphics, labelNext, null);
            }
            else {
                this.paintSoftKeys(graphics, labelNext, labelBack);
            }
            this.paintScoreBoard(graphics, this.ballHeight == 0);
            return;
        }
        if (state == 30) {
            this.paintBackground(graphics);
            if (state == 32) {
                this.paintSoftKeys(graphics, labelNext, null);
            }
            else {
                this.paintSoftKeys(graphics, labelNext, labelBack);
            }
            this.paintScoreBoard(graphics, this.ballHeight == 0);
            return;
        }
        if (state == 21) {
            this.drawWorld(graphics);
            this.paintHud(graphics);
            this.drawZoomView(graphics);
            this.paintOverlay(graphics);
            return;
        }
        // Loading screen states. The progress bar is drawn only while queuedDelay() is not -4096.
        // At width 176, the bar starts at x 44 and is 88 wide, and its fill is scaled from 85
        // (barWidth - 3).
        if (state == 3 || state == 25 || state == 2 || state == 4 || state == 5 || state == 35 || state == 34 || state == 36 || state == 37 || state == 38 || state == 39) {
            // Loading screen with a progress bar below the text
            final int w = this.width;
            graphics.setClip(0, 0, w, this.height);
            graphics.setColor(16760880);
            graphics.fillRect(0, 0, w, this.height);
            final int textBottom = this.paintWrappedText(graphics, w / 2, this.height / 2, 3, false);
            final int progress;
            if ((progress = this.queuedDelay()) != -4096) {
                final int barY = textBottom + 0;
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
        this.drawZoomView(graphics);
        this.paintOverlay(graphics);
        if (state == 9 || state == 16) {
            this.paintWrappedText(graphics, this.ballXFixed / 2, 0, 17, true);
            return;
        }
        if (state == 7) {
            this.paintWrappedText(graphics, this.ballXFixed / 2, 0, 17, true);
            return;
        }
        if (state == 24) {
            this.paintWrappedText(graphics, this.ballXFixed / 2, 0, 17, true);
            return;
        }
        if (state == 8) {
            this.paintWrappedText(graphics, this.ballXFixed / 2, 0, 17, true);
        }
    }
    
    private void handleCommand(final Object o) {
        final int state = this.peekValue();
        if (o == GameView.labelBack) {
            this.initMessages();
            this.resetSteering();
            this.buildTimeMenu(true);
            this.selectMenu(3);
            this.showScreen(1);
            return;
        }
        if (o == GameView.labelSurrender) {
            if (state == 11 || state == 8) {
                this.pushValue(10);
                this.nextState = 2;
                return;
            }
            if (state == 17) {
                this.focusCamera(this.ballA.buffer1, true, true);
                this.persistState(false);
                return;
            }
            if (state == 22) {
                this.focusCamera(this.ballA.buffer1, true, true);
                this.nextState = 2;
                this.pushValue(10);
                return;
            }
            if (state == 12 || state == 13) {
                this.skipPrompt();
                return;
            }
            if (state == 21) {
                this.nextState = 8;
                this.pushValue(22);
            }
        }
        else if (o == GameView.labelActive) {
            if (this.hudLocked) {
                this.showScreen(17);
            }
        }
        else if (o == GameView.labelNext) {
            // labelNext is handled as a press and release of key 53, Canvas.KEY_NUM5, so it
            // follows the same path as the keypad key.
            this.keyPressed(53);
            this.keyReleased(53);
        }
    }
    
    private int[] computeMoves() {
        // Copying the position before sliding lets callers compare old and new position. In state
        // 15, equal vectors mean the ball did not move this frame.
        final int[] copyVector = GolfMidlet.copyVector(this.ballA.buffer1);
        this.lastClub = 0;
        this.slideAlongPath(this.ballA.buffer1, this.ballA.buffer2, this.ballPos, this.ballAcc, this.ballTmp, this.animCodes, 100, true, false, false);
        this.syncAimAngle();
        return copyVector;
    }
    
    private void syncAimAngle() {
        this.ballB.buffer1[0] = this.ballA.buffer1[0];
        this.ballB.buffer1[1] = this.ballA.buffer1[1];
        final int[] tmp = GolfMidlet.popVector();
        final int[] toTileCoords = this.toTileCoords(this.ballA.buffer1, tmp);
        // The ball's ground-level z is looked up on tile coordinates and shifted left by 12,
        // matching the << 12 fixed-point scale used with buffer1 elsewhere in this class.
        this.ballB.buffer1[2] = this.findGroundLevel(toTileCoords[0], toTileCoords[1]) << 12;
        GolfMidlet.pushVector(toTileCoords);
    }
    
    private void placeBall(final int n) {
        this.fullRedraw = true;
        // This starts a hole: the stroke count resets to 1, the ball is placed at sprite n, and
        // both marker and ground shadow are synced.
        final boolean b = this.ballHeight != 1;
        this.ballX2 = n;
        this.pushValue(6);
        this.openPair(0, this.aimActive, n, b);
        this.ballAngle = 1;
        this.findSpriteAt(3, n, this.ballA.buffer1);
        this.resolveAim(this.ballA.buffer1, this.ballAcc, this.ballTmp, this.animCodes);
        System.arraycopy(this.ballA.buffer1, 0, this.bounceSprite.buffer1, 0, 3);
        this.syncAimAngle();
        this.setBallCell(this.ballA.buffer1);
        this.setupHole(this.ballX2);
        this.nextState = 2;
    }
    
    private void recordStroke() {
        if (this.peekValue() == 18) {
            return;
        }
        final int ballX2 = this.ballX2;
        final int hole = ballX2 - this.currentLevelPar();
        final int strokes = this.ballAngle;
        // courseGrid and angleHistory keep two rows per turn: row 2*turn holds the opponent and
        // row 2*turn+1 the player. The column is the hole index 0..8 (ballX2 minus
        // currentLevelPar()). Stored strokes are capped at ballSpeed.
        this.courseGrid[1 + 2 * this.currentTurn][hole] = Math.min(strokes, this.ballSpeed);
        // A one-stroke hole and an under-limit hole trigger different startShake effects. Hitting
        // the limit triggers none.
        if (strokes == 1) {
            this.startShake(0, 2000);
        }
        else if (strokes < this.ballSpeed) {
            this.startShake(1, 2000);
        }
        // Opponent result for the hole: par plus a random offset that narrows with the level
        final int level = this.aimActive - 1;
        // level is aimActive - 1, so the offset range shrinks as aimActive rises. The divisor
        // maxOffset - minOffset stays positive for levels 0 to 4 (200 at level 0, 349 at level 3).
        final int minOffset = -199 + 249 * (3 - level) / 3;
        final int maxOffset = 150 + 100 * (3 - level) / 3;
        int otherStrokes;
        // Opponent strokes for the hole are par plus an offset in hundredths, truncated toward
        // zero and clamped to at least 1. Level 0 (aimActive 1) gives minOffset 50 and maxOffset
        // 250, so par+0 to par+2. Level 3 gives -199 and 150, so par-1 to par+1, because -199/100
        // and -150/100 both truncate to -1.
        if ((otherStrokes = this.parForHole(hole) + (minOffset + Math.abs(this.nextRandom()) % (maxOffset - minOffset)) / 100) <= 0) {
            otherStrokes = 1;
        }
        this.courseGrid[0 + 2 * this.currentTurn][hole] = otherStrokes;
        // The opponent score bonus is 200 plus a random part below 300 + 700*level/3. Level 0
        // gives 200..499 and level 3 gives 200..1199.
        this.addScore(0, 200 + 0 * level / 3 + Math.abs(this.nextRandom()) % (300 + 700 * level / 3));
        final int[] result = this.holeResult(0);
        this.angleHistory[0 + 2 * this.currentTurn][hole] = result[2];
        final int[] result2 = this.holeResult(1);
        this.angleHistory[1 + 2 * this.currentTurn][hole] = result2[2];
        final boolean b = this.ballHeight != 1;
        this.pushValue(18);
        this.openPair(1, this.aimActive, ballX2, b);
        this.bounceSprite.play(8, 1, 0, true);
        if (this.ballHeight == 0) {
            // In ballHeight 0 mode, holes 0..7 record the next hole as the resume point. The last
            // hole clears it to -1 and clears the next aimActive's flag. The guard keeps aimActive
            // + 1 inside flags, which holds 5 entries.
            if (this.ballX2 - this.currentLevelPar() < 8) {
                this.lastColIndex = this.ballX2 + 1;
            }
            else {
                if (this.aimActive < 4) {
                    this.flags[this.aimActive + 1] = false;
                }
                this.cursorPos = this.aimActive + 1;
                this.lastColIndex = -1;
            }
            this.trySave(1);
        }
    }
    
    private void enterResult() {
        final int aimActive = this.aimActive;
        final int n = this.ballHeight;
        this.tickPhase(0);
        this.ballAngle = 1;
        this.endStep = -1;
        this.setVisible(false);
        // The openPair flag is false for ballHeight 1. For ballHeight 0 it is true only on a fresh
        // start, meaning no resume hole and no gameOver2.
        final boolean b = n != 1 && (n != 0 || this.lastColIndex == -1 && !this.gameOver2);
        this.pushValue(33);
        this.openPair(2, aimActive, 0, b);
    }
    
    private void finishTurn(final int outcome) {
        final int firstTotal = this.sumRow(this.angleHistory, 0);
        final int secondTotal = this.sumRow(this.angleHistory, 1);
        if (this.ballHeight == 0) {
            this.baseScore += secondTotal;
        }
        final boolean b = this.ballHeight != 1;
        final int aimActive = this.aimActive;
        // Outcome 1 forces a win and outcomes 2 and 3 force a loss. Otherwise a lower first-row
        // total wins.
        final boolean won = (firstTotal < secondTotal || outcome == 1) && outcome != 2 && outcome != 3;
        int step;
        if (won) {
            if (this.ballHeight == 0) {
                if (aimActive + 1 < 5) {
                    // endStep is picked up by state 25, which restarts at state 2 with aimActive
                    // set to this value. At aimActive 4 there is no next level, so endStep stays
                    // -1.
                    this.endStep = aimActive + 1;
                    this.cursorPos = aimActive + 1;
                    this.lastColIndex = -1;
                }
                else {
                    this.cursorPos = -1;
                    this.lastColIndex = -1;
                }
            }
            step = 3;
        }
        else {
            if (this.ballHeight == 0) {
                this.cursorPos = this.aimActive;
                this.lastColIndex = -1;
            }
            this.updateCareer(false);
            // On a loss, step 4 means an equal total or outcome 2, unless outcome 3 overrides it;
            // anything else is step 5. A win always uses step 3.
            step = ((firstTotal == secondTotal || outcome == 2) && outcome != 3) ? 4 : 5;
        }
        final int stepArg = step;
        this.trySave(0);
        this.pushValue(20);
        this.openPair(stepArg, aimActive, 0, b);
    }
    
    private void checkBallOut() {
        this.ballA.setVisible(false);
        this.ballB.setVisible(false);
        if (this.peekValue() == 15) {
            // ballAngle counts strokes starting at 1. While strokes remain below ballSpeed (12,
            // set in state 4), the ball goes back to its last lie via state 9. Otherwise the hole
            // ends through openPair(6, ...).
            if (this.ballAngle < this.ballSpeed) {
                this.pushValue(9);
                if (this.bonusFor(this.aimActive) == 1) {
                    if (this.nextRandom() > 0) {
                        this.showMessage(getWord(170), null);
                    }
                    else {
                        this.showMessage(getWord(171), null);
                    }
                }
                else {
                    this.showMessage(getWord(169), null);
                }
            }
            else {
                final boolean b = this.ballHeight != 1;
                this.openPair(6, this.aimActive, 0, b);
            }
        }
    }
    
    private void skipPrompt() {
        final int state;
        if ((state = this.peekValue()) == 12 || state == 11 || state == 13) {
            this.pushValue(10);
        }
    }
    
    private void runAction(final int n) {
        switch (n) {
            case 17: {
                this.focusCamera(null, true, false);
                break;
            }
            case 20: {
                // Case 20 falls through into case 23, which only breaks.
                this.fullRedraw = true;
                this.showMessage(null, null);
            }
            case 23: {
                break;
            }
            case 24: {
                this.setAimVisible(false);
                this.focusCamera(this.ballA.buffer1, true, true);
                this.bounceSprite.setVisible(false);
                this.showMessage(getWord(189), null);
                break;
            }
            case 6: {
                this.bounceSprite.setVisible(false);
                break;
            }
            case 7: {
                System.arraycopy(this.ballA.buffer1, 0, this.bounceSprite.buffer1, 0, 3);
                this.setBallCell(this.ballA.buffer1);
                this.showMessage(getWord(146), null);
                this.setAimVisible(false);
                this.ballA.setVisible(true);
                this.ballB.setVisible(true);
                this.focusCamera(this.ballA.buffer1, true, true);
                this.bounceSprite.setVisible(false);
                break;
            }
            case 10: {
                this.resetSteering();
                this.bounceSprite.setVisible(true);
                this.bounceSprite.play(11, -1, this.computeAimIndex(), true);
                this.clubReady = false;
                this.setSwingState(0);
                this.setAimVisible(true);
                this.focusCamera(this.ballA.buffer1, true, false);
                break;
            }
            case 11: {
                this.bunkerFlag = (this.clubIndex2 != 3);
                this.clubReady = true;
                this.setSwingState(1);
                this.setAimVisible(false);
                this.focusCamera(this.ballA.buffer1, true, true);
                break;
            }
            case 12:
            case 13: {
                this.aimMode = true;
                break;
            }
            case 8: {
                this.setAimVisible(false);
                this.focusCamera(this.ballA.buffer1, true, true);
                this.bounceSprite.setVisible(false);
                this.finished = false;
                this.needsRefresh = true;
                this.showMessage(getWord(177), null);
                break;
            }
        }
    }
    
    private void advanceStroke() {
        final boolean b = this.ballHeight != 1;
        // Taking one stroke beyond ballSpeed ends the hole. Otherwise play returns to the aiming
        // state 7.
        if (++this.ballAngle > this.ballSpeed) {
            this.openPair(6, this.aimActive, 0, b);
        }
        else {
            this.pushValue(7);
        }
    }
    
    private void copyLastPosition(final int[] src) {
        // The saved lie buffer is created on first use and always holds x, y and z.
        if (this.endValues == null) {
            this.endValues = new int[3];
        }
        System.arraycopy(src, 0, this.endValues, 0, 3);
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
                this.flags[i] = dataInputStream.readBoolean();
            }
            this.cursorPos = dataInputStream.readByte();
            this.lastColIndex = dataInputStream.readByte();
            this.baseScore = dataInputStream.readInt();
            final int[][] courseGrid = new int[4][9];
            final int[][] powerHistory = new int[4][9];
            final int[][] angleHistory = new int[4][9];
            for (int j = 0; j < 4; ++j) {
                for (int k = 0; k < 9; ++k) {
                    courseGrid[j][k] = dataInputStream.readInt();
                    powerHistory[j][k] = dataInputStream.readInt();
                    angleHistory[j][k] = dataInputStream.readInt();
                }
            }
            // The three tables are swapped in only after all 4x9 triples have been read, so a
            // truncated stream leaves the previous tables intact.
            this.courseGrid = courseGrid;
            this.powerHistory = powerHistory;
            this.angleHistory = angleHistory;
            final char[] charArray;
            // writeState stores a null header as 15 NUL chars, and this test turns that back into
            // "no header" rather than a blank name. An empty string makes index 0 throw, which the
            // catch below swallows, so nothing after this point is read.
            if ((charArray = dataInputStream.readUTF().toCharArray())[0] != '\0') {
                this.headerText = charArray;
            }
            for (int count = dataInputStream.readInt(), n = 0; n < count; ++n) {
                this.addHighScore(dataInputStream.readUTF().toCharArray(), dataInputStream.readInt());
            }
            this.captionSet = dataInputStream.readByte();
            this.roundCompleted = dataInputStream.readBoolean();
            this.endFlag4 = true;
        }
        catch (Exception ex) {}
    }
    
    private void writeState(final DataOutputStream dataOutputStream) {
        try {
            dataOutputStream.writeUTF(new String(this.getDisplayText(false)));
            for (int i = 0; i < 5; ++i) {
                dataOutputStream.writeBoolean(this.flags[i]);
            }
            // cursorPos and lastColIndex are written as single bytes. They must stay within
            // -128..127; the -1 sentinel round-trips through readByte.
            dataOutputStream.writeByte(this.cursorPos);
            dataOutputStream.writeByte(this.lastColIndex);
            dataOutputStream.writeInt(this.baseScore);
            final int[][] courseGrid = this.courseGrid;
            final int[][] powerHistory = this.powerHistory;
            final int[][] angleHistory = this.angleHistory;
            for (int i = 0; i < 4; ++i) {
                for (int j = 0; j < 9; ++j) {
                    dataOutputStream.writeInt(courseGrid[i][j]);
                    dataOutputStream.writeInt(powerHistory[i][j]);
                    dataOutputStream.writeInt(angleHistory[i][j]);
                }
            }
            dataOutputStream.writeUTF(new String((this.headerText == null) ? new char[15] : this.headerText));
            int findFreeMessageSlot;
            // The number of high-score entries written comes from findFreeMessageSlot. readState
            // replays each entry through addHighScore rather than into hudTexts2 directly.
            dataOutputStream.writeInt(findFreeMessageSlot = this.findFreeMessageSlot());
            for (int k = 0; k < findFreeMessageSlot; ++k) {
                dataOutputStream.writeUTF(new String(this.hudTexts2[k]));
                dataOutputStream.writeInt(this.hudValues3[k]);
            }
            dataOutputStream.writeByte(this.captionSet);
            dataOutputStream.writeBoolean(this.roundCompleted);
        }
        catch (Exception ex) {}
    }
    
    private void update() {
        this.processInput();
        final int state;
        if ((state = this.peekValue()) == 1 || state == 40) {
            this.runMenu(100);
            return;
        }
        // States 2..33 belong to the round and go through runState. States 34..39 are the loading
        // chain: 34->35, 36->37, 38->39, each waiting on the queue and then going to menu state 1.
        if (state >= 2 && state <= 33) {
            this.runState();
            return;
        }
        switch (state) {
            case 34: {
                this.captionSet = -1;
                this.hudTexts2 = new char[10][];
                this.hudValues3 = new int[10];
                GolfMidlet.initPool(30);
                this.initTexts();
                // All language file paths are packed into one string.
                this.languagePath = "/EN.jutf8/FR.jutf8/IT.jutf8/DE.jutf8/ES.jutf8";
                this.currentPage = -1;
                this.enqueueInput(21);
                this.enqueueInput(22);
                this.enqueueInput(14);
                this.enqueueInput(15);
                this.enqueueInput(16);
                this.enqueueInput(17);
                this.enqueueInput(18);
                this.enqueueInput(19);
                this.pushValue(35);
                return;
            }
            case 36: {
                this.createTextRenderer();
                this.enqueueInput(14);
                this.enqueueInput(15);
                this.enqueueInput(18);
                this.enqueueInput(20);
                this.pushValue(37);
                return;
            }
            case 38: {
                this.createTextRenderer();
                this.showMessage(this.endChars, null);
                this.enqueueInput(14);
                this.enqueueInput(15);
                this.enqueueInput(18);
                this.pushValue(39);
                return;
            }
            case 35:
            case 37:
            case 39: {
                if (this.queuedDelay() == -4096) {
                    // Only the first startup load (state 35) asks for a name when endDirty is set.
                    // The other loads open the menu chosen in endStep4.
                    if (this.endDirty && state == 35) {
                        this.requestNameEntry();
                    }
                    else {
                        this.selectMenu(this.endStep4);
                    }
                    this.pushValue(1);
                    this.finishLoading();
                    return;
                }
                return;
            }
        }
    }
}
