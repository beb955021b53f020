package unnamed;

import com.ixtatec.streetgolf.GolfMidlet;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameView extends FullCanvas implements Runnable {
  public int width;
  public char[][] textLines;
  public char[] textBuffer;
  private char[] name;
  private char[] nameConfirm;
  private short[] animStates;
  private boolean refreshPending;
  private int currentMenu;
  private Vector eventQueue;
  private Object primaryResource;
  private Object secondaryResource;
  private long startTime;
  public boolean layoutReady;
  private int levelCount;
  private Sprite font;
  private int[] cellX;
  private int[] cellY;
  private int focusX;
  private int[] charWidths;
  private int focusY;
  private long deadline;
  private String statusText;
  private char[][] textRows;
  private int focusStart;
  private int captionSet;
  private int focusEnd;
  public static int[] cardRanks;
  public static int[] cardSuits;
  public static int[] accelTable;
  public static int[] angleTable;
  private int ballX2;
  private int ballSpeed;
  private int ballAngle;
  private int ballHeight;
  private int[][] valueTable;
  private int[][] angleHistory;
  private int baseScore;
  public boolean[] flags;
  private char[] headerText;
  private char[] defaultText;
  private char[][] helpLines;
  private int cursorPos;
  private int lastColIndex;
  public int[] levelIds;
  public byte[] mapBytes;
  public byte[] pathBytes;
  public byte[] typeBytes;
  public byte[] rowBytes;
  public short[] shortValues;
  public byte[] valueBytes;
  public byte[] widthBytes;
  public int[] ballY;
  public int[] ballX;
  private GameObject ballA;
  private GameObject[] objects;
  public GameObject activeObject;
  public int strokes;
  public int totalScore;
  public int holeScore;
  public int bonus;
  public static char[] letters;
  public static char[] digits;
  private boolean holeChanged;
  public int selection;
  public Vector drawList;
  public Object iconNone;
  public Object iconBack;
  public Object iconNormal;
  public Object iconSelect;
  public Object effectHandle;
  private char[] endChars;
  private boolean endFlag;
  private char[] displayText;
  private boolean endLocked;
  private boolean endDirty;
  private CommunityClient communityClient;
  private int endX;
  private int endY;
  private String languagePath;
  private boolean endFlag4;
  private int endStep4;

  private void buildMainMenu2() {
      setMenuPage(36, -2, null, -3, -3, iconNone, iconBack);
      getMenuPage(36).setSourceA(null, -3);

      setMenuPage(37, -1, getWord(84), -1, -3, iconNormal, iconBack);

      setMenuPage(42, -2, null, -2, -1, iconNone, iconBack);
      setMenuPage(38, -1, getWord(83), -1, -3, iconNormal, iconBack);

      setMenuPage(39, -3, null, -1, -1, name.length != 0 ? iconNone : null, iconBack);
      setMenuPage(40, -4, null, -1, -1, nameConfirm.length != 0 ? iconNone : null, iconBack);

      setMenuPage(42, -2, null, -2, -3, iconNone, iconBack);
      setMenuPage(41, -2, null, -2, -3, iconNone, iconBack);
      setMenuPage(43, -2, null, -2, -3, iconNone, iconBack);

      setMenuPage(49, -1, null, -2, 0, iconNormal, iconBack);
      // IPC labels page 44 and page 48 with different words, and its page 44 entries use values 5
      // to 9 rather than 0 to 9.
      if (languagePath.equals("IPC")) {
          setMenuPage(44, -1, getWord(112), -2, 49, iconNormal, iconBack);
      } else {
          setMenuPage(44, -1, getWord(77), -2, 49, iconNormal, iconBack);
      }
      setMenuPage(45, -2, null, 49, -3, iconNone, iconBack);
      setMenuPage(46, -2, null, 49, -3, iconNone, iconBack);
      setMenuPage(47, -2, null, 49, -3, iconNone, iconBack);

      if (languagePath.equals("IPC")) {
          setMenuPage(48, -2, getWord(111), -3, 49, iconNone, iconBack);
      } else {
          setMenuPage(48, -2, getWord(75), -3, 49, iconNone, iconBack);
      }

      addMenuEntry(36, 0, getWord(57), null, -1);
      addMenuEntry(36, 1, getWord(58), null, -1);
      finishEntries(36);

      if (languagePath.equals("CNG")) {
          addMenuEntry(38, 0, getWord(61), null, -1);
      } else {
          addMenuEntry(38, 0, getWord(101), null, -1);
      }
      addMenuEntry(38, 1, getWord(85), null, -1);
      finishEntries(38);

      if (languagePath.equals("CNG")) {
          addMenuEntry(43, 0, getWord(66), null, 4);
      } else {
          addMenuEntry(43, 0, getWord(102), null, 4);
      }
      finishEntries(43);

      addMenuEntry(42, 0, getWord(72), null, 4);
      finishEntries(42);

      if (languagePath.equals("IPC")) {
          addMenuEntry(49, 0, getWord(111), null, -1);
          addMenuEntry(49, 1, getWord(112), null, -1);
      } else {
          addMenuEntry(49, 0, getWord(75), null, -1);
          addMenuEntry(49, 1, getWord(77), null, -1);
      }
      addMenuEntry(49, 4, getWord(4), null, 0);
      finishEntries(49);

      if (languagePath.equals("IPC")) {
          addMenuEntry(44, 5, getWord(106), null, -1);
          addMenuEntry(44, 6, getWord(107), null, -1);
          addMenuEntry(44, 7, getWord(108), null, -1);
          addMenuEntry(44, 8, getWord(109), null, -1);
          addMenuEntry(44, 9, getWord(110), null, -1);
      } else {
          addMenuEntry(44, 0, getWord(87), null, -1);
          addMenuEntry(44, 1, getWord(88), null, -1);
          addMenuEntry(44, 2, getWord(89), null, -1);
          addMenuEntry(44, 3, getWord(90), null, -1);
          addMenuEntry(44, 4, getWord(91), null, -1);
          addMenuEntry(44, 5, getWord(92), null, -1);
          addMenuEntry(44, 6, getWord(93), null, -1);
          addMenuEntry(44, 7, getWord(94), null, -1);
          addMenuEntry(44, 8, getWord(95), null, -1);
          addMenuEntry(44, 9, getWord(96), null, -1);
      }
      finishEntries(44);

      if (languagePath.equals("CNG")) {
          addMenuEntry(45, 0, getWord(78), null, -1);
      } else {
          addMenuEntry(45, 0, getWord(104), null, -1);
      }
      finishEntries(45);

      addMenuEntry(46, 0, getWord(79), null, -1);
      finishEntries(46);

      addMenuEntry(47, 0, getWord(76), null, -1);
      finishEntries(47);

      getMenuPage(36).setExtra5(60000);
  }

  private void buildSecondaryMenu() {
      setMenuPage(36, -2, null, -3, -3, iconNone, iconBack);
      getMenuPage(36).setSourceA(null, -3);
      setMenuPage(52, -2, null, -1, -3, iconNone, iconBack);
      setMenuPage(50, -2, null, -1, -1, iconSelect, effectHandle);
      setMenuPage(51, -2, null, -1, -3, iconNone, iconBack);
      addMenuEntry(36, 0, getWord(265), null, -1);
      addMenuEntry(36, 1, getWord(266), null, -1);
      finishEntries(36);

      if (languagePath.equals("CNG")) {
          addMenuEntry(50, 0, getWord(268), null, -1);
      } else {
          addMenuEntry(50, 0, getWord(269), null, -1);
      }
      finishEntries(50);

      addMenuEntry(51, 0, getWord(267), null, -1);
      finishEntries(51);
  }

  private void processStateChange(Sprite sprite, int id) {
        int value = sprite.getCurrentValue();
        switch (id) {
            case 14:
                // When another hole follows and value is 0, the inner test always holds, because 0
                // is never 1. This path therefore always ends in setLevel(0, cursorPos) and
                // returns.
                if (hasNextHole() && value == 0) {
                    if (!hasNextHole() || value != 1) {
                        if (value == 0) {
                            setLevel(0, cursorPos);
                        }
                        return;
                    }
                }
                // From here on, value is not 0 or no hole follows. Community play that is not
                // locked goes either to page 15 or straight to a new level; otherwise page 15 or
                // page 18 is chosen by whether a hole remains.
                if (endDirty && !endLocked) {
                    if (hasNextHole()) {
                        selectMenu(15);
                    } else {
                        headerText = getDisplayText(false);
                        cursorPos = -1;
                        lastColIndex = -1;
                        setLevel(0, 1);
                    }
                } else if (hasNextHole()) {
                    selectMenu(15);
                } else {
                    selectMenu(18);
                }
                break;
            case 37:
                if (value == 0) {
                    selectMenu(4);
                    endLocked = false;
                    buildMainMenuItems();
                    headerText = getDisplayText(false);
                    return;
                } else if (value == 1) {
                    endLocked = true;
                    buildMainMenuItems();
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
                endLocked = true;
                buildMainMenuItems();
                break;
            case 39:
                if (name.length > 0) {
                    if (!languagePath.equals("CNG")) {
                        communityClient.register(new String(name), null, this);
                        scheduleTransition(39, 39);
                        return;
                    }
                    selectMenu(40);
                    return;
                }
                return;
            case 40:
                if (nameConfirm.length > 0) {
                    communityClient.register(new String(name), new String(nameConfirm),
                            this);
                    scheduleTransition(40, 40);
                    return;
                }
                return;
            case 44:
                if (languagePath.equals("IPC")) {
                    // Page 45 is rebuilt with the label of the chosen IPC entry. For a value
                    // outside 5 to 9, the label stays null.
                    char[][] labels = new char[1][];
                    switch (value) {
                        case 5:
                            labels[0] = getWord(106);
                            break;
                        case 6:
                            labels[0] = getWord(107);
                            break;
                        case 7:
                            labels[0] = getWord(108);
                            break;
                        case 8:
                            labels[0] = getWord(109);
                            break;
                        case 9:
                            labels[0] = getWord(110);
                            break;
                    }
                    addMenuEntry(45, 0, getWord(104), labels,
                            -1);
                    finishEntries(45);
                }
                // The organization number is reversed from the menu value. The IPC entries 5 to 9
                // send 5 down to 1, and the other entries 0 to 9 send 10 down to 1.
                communityClient.setOrganization(10 - value, this);
                scheduleTransition(44, 44);
                return;
            case 49:
                if (value == 1) {
                    selectMenu(44);
                    if (languagePath.equals("CNG")) {
                        // CNG opens the organization list with the cursor on entry 5.
                        getMenuPage(44).setCurrentIndex(5);
                        return;
                    }
                    return;
                } else if (value == 0) {
                    communityClient.requestRanking(this);
                    scheduleTransition(0, 49);
                    return;
                }
                return;
        }
    }
  private void dispatchEvent(Sprite sprite, int id, Object source) {
      int value;
      switch (id) {
          case 15:
              if (endDirty && endLocked) {
                  selectMenu(18);
              } else {
                  headerText = getDisplayText(false);
                  cursorPos = -1;
                  lastColIndex = -1;
                  setLevel(0, 1);
              }
              break;
          case 20:
              if (endDirty && !endLocked) {
                  selectMenu(50);
              } else {
                  selectMenu(0);
              }
              break;
          case 50:
              if (source == iconSelect) {
                  // The submitted score is baseScore plus row 1 of angleHistory. handleTimeout
                  // uses the same sum for page 56.
                  communityClient.submitScore(baseScore + sumRow(angleHistory, 1), this);
                  scheduleTransition(50, 51);
              } else {
                  advancePage();
              }
              break;
          case 51:
          case 52:
              advancePage();
              break;
          case 36:
              // Cancelling the waiting page drops the current client and returns to the page
              // stored as endY by scheduleTransition.
              if (source == iconBack) {
                  resetSession();
                  selectMenu(endY);
              }
              break;
          case 37:
              value = sprite.getCurrentValue();
              if (value == 0) {
                  selectMenu(4);
                  endLocked = false;
                  buildMainMenuItems();
              } else if (value == 1) {
                  endLocked = true;
                  buildMainMenuItems();
                  selectMenu(4);
              }
              break;
          case 38:
              if (source == iconNormal) {
                  value = sprite.getCurrentValue();
                  if (value == 0) {
                      selectMenu(39);
                  } else {
                      selectMenu(4);
                      endLocked = true;
                      buildMainMenuItems();
                  }
              }
              break;
          case 39:
              if (source == iconNormal) {
                  if (!languagePath.equals("CNG")) {
                      communityClient.register(new String(name), null, this);
                      scheduleTransition(39, 39);
                  } else {
                      selectMenu(40);
                  }
              } else if (source == iconBack && !isFirstStepDone()) {
                  selectMenu(38);
              }
              break;
          case 40:
              if (source == iconNormal) {
                  communityClient.register(new String(name), new String(nameConfirm),
                          this);
                  scheduleTransition(40, 40);
              } else if (source == iconBack && !isSecondStepDone()) {
                  selectMenu(39);
              }
              break;
          case 44:
              if (source == iconNormal) {
                  value = sprite.getCurrentValue();
                  communityClient.setOrganization(10 - value, this);
                  scheduleTransition(44, 44);
              } else {
                  selectMenu(49);
              }
              break;
          case 49:
              if (source == iconNormal) {
                  value = sprite.getCurrentValue();
                  if (value == 1) {
                      selectMenu(44);
                      if (languagePath.equals("CNG")) {
                          getMenuPage(44).setCurrentIndex(5);
                      }
                  } else if (value == 0) {
                      communityClient.requestRanking(this);
                      scheduleTransition(0, 49);
                  }
              } else {
                  selectMenu(0);
              }
              break;
      }
  }
  private void advancePage() {
      stopCurrentSound();
      refreshPending = true;
      holeChanged = true;
      popAnimState();
      // The turn ends when the next index would reach 9 plus the level par; otherwise the ball
      // moves to the next index. Sound is stopped and a redraw is flagged first, whichever branch
      // runs.
      if (ballX2 + 1 == 9 + currentLevelPar()) {
          finishTurn(0);
      } else {
          placeBall(ballX2 + 1);
      }
  }

  private synchronized void buildHelpMenu() {
      addMenuEntry(0, 0, getWord(6), null, 1);
      addMenuEntry(0, 4, getWord(9), null, 2);
      addMenuEntry(0, 1, getWord(8), null, 7);
      if (hasCatalogUrl()) {
          addMenuEntry(0, 2, getWord(17), null, 11);
      }
      // The community entry appears only when the community features are on and not locked.
      if (endDirty && !endLocked) {
          if (languagePath.equals("CNG")) {
              addMenuEntry(0, 8, getWord(73), null, 49);
          } else {
              addMenuEntry(0, 8, getWord(100), null, 49);
          }
      }
      addMenuEntry(0, 6, getWord(1), null, 12);
      addMenuEntry(0, 7, getWord(13), null, 13);
      finishEntries(0);
  }

  private void buildNameCommands() {
      if (!languagePath.equals("CNG")) {
          char[] name = this.name;
          // The underscore cursor is added to a copy, so the name field itself is never changed.
          // No cursor is added once the name is full.
          if (!isNameFull()) {
              char[] buf = new char[name.length + 1];
              System.arraycopy(name, 0, buf, 0, name.length);
              buf[buf.length - 1] = '_';
              name = buf;
          }
          addMenuEntry(39, 0, getWord(62), null, -1);
          addMenuEntry(39, 1, getWord(63), null, -1);
          addMenuEntry(39, 2, name, null, -1);
          finishEntries(39);
      } else {
          char[] name = this.name;
          if (!isNameFull()) {
              char[] buf = new char[name.length + 1];
              System.arraycopy(name, 0, buf, 0, name.length);
              buf[buf.length - 1] = '_';
              name = buf;
          }
          // In CNG, page 39 puts the cursor on the name and page 40 puts it on the confirmation
          // field. Both pages show the same two values.
          char[] labelBuf = this.nameConfirm;
          addMenuEntry(39, 0, getWord(62), null, -1);
          addMenuEntry(39, 1, getWord(63), null, -1);
          if (name.length != 0) {
              addMenuEntry(39, 2, name, null, -1);
          } else {
              addMenuEntry(39, 2, new char[0], null, -1);
          }
          addMenuEntry(39, 3, getWord(64), null, -1);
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

          char[] nameBuf = this.name;
          addMenuEntry(40, 0, getWord(62), null, -1);
          addMenuEntry(40, 1, getWord(63), null, -1);
          if (nameBuf.length != 0) {
              addMenuEntry(40, 2, nameBuf, null, -1);
          } else {
              addMenuEntry(40, 2, new char[0], null, -1);
          }
          addMenuEntry(40, 3, getWord(64), null, -1);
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
                // The session is reset before any page reopens. endX, stored by
                // scheduleTransition, picks the page to show; 0 and 20 both lead to the main menu,
                // and other values show nothing new.
                resetSession();
                switch (endX) {
                    case 0:
                    case 20:
                        openMainMenu();
                        break;
                    case 3:
                        openAbout();
                        break;
                    case 37:
                        showConnectionStatus(-1);
                        break;
                    case 39:
                    case 40:
                        showNetworkError(-1);
                        break;
                    case 44:
                        openOptions();
                        break;
                    case 50:
                        showCredits();
                        break;
                    default:
                        break;
                }
                break;
            case 56:
                communityClient.submitScore(baseScore + sumRow(angleHistory, 1), this);
                scheduleTransition(20, 51);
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
  private void scheduleTransition(int endX, int endY) {
      selectMenu(36);
      this.endX = endX;
      this.endY = endY;
      getMenuPage(36).setSourceB(iconBack, -1);
  }

  private void requestNameEntry() {
        showNameDialog();
  }

  private void showNameDialog() {
        // With no display text yet, the user name is requested from the client while the waiting
        // page shows. Otherwise the prompt shows the text cut to 12 characters.
        if (getDisplayText(false) == null || getDisplayText(false).length == 0) {
            scheduleTransition(37, 37);
            communityClient.requestUserName(this);
            return;
        }
      addMenuEntry(37, 0, (new StringBuffer())
              .append(new String(getWord(59))).append(" ")
              .append(new String(getDisplayText(true))).toString()
              .toCharArray(), null, -1);
        addMenuEntry(37, 1, getWord(85), null, -1);
        finishEntries(37);
        selectMenu(37);
    }
  public final void showRanking(Sprite sprite) {
      // A null sprite or a count of 0 shows the single empty-list entry at index 0. Ranked entries
      // start at index 1, and the labels and values arrays must hold at least getOffsetA() items.
      if (sprite == null || sprite.getOffsetA() == 0) {
          addMenuEntry(48, 0, getWord(82), null, -1);
      } else {
          int count = sprite.getOffsetA();
          for (int i = 0; i < count; i++) {
              addMenuEntry(48, i + 1,
                      formatEntry(i + 1, sprite.getLabels()[i].toCharArray(),
                              sprite.getIndexValues()[i]), null, -1);
          }
      }
      finishEntries(48);
      selectMenu(48);
  }
  public final void openMainMenu() {
      selectMenu(47);
  }

  public final void showMessage(String msg) {
      Object srcA = null;
      addMenuEntry(52, 0,
              msg != null ? msg.toCharArray() : getWord(264),
              null, -1);
      finishEntries(52);
      selectMenu(52);
  }

  public final void showCredits() {
      selectMenu(51);
  }

  public final void showInput(String text) {
      // text must not be null, or toCharArray throws. The new text is saved with trySave(3) before
      // the prompt is built.
      displayText = text.toCharArray();
      trySave(3);
      addMenuEntry(37, 0, (new StringBuffer())
              .append(new String(getWord(59))).append(" ")
              .append(new String(getDisplayText(true))).toString()
              .toCharArray(), null, -1);
      addMenuEntry(37, 1, getWord(85), null, -1);
      finishEntries(37);
      selectMenu(37);
  }

  public final void showConnectionStatus(int status) {
        // Status -40 returns to page 38 without locking. Any other status shows page 42 and locks
        // community play.
        if (status == -40) {
            selectMenu(38);
            return;
        }
        if (languagePath.equals("CNG")) {
            addMenuEntry(42, 0, getWord(86),
                    null, 4);
        } else if (languagePath.equals("IPC")) {
            addMenuEntry(42, 0, getWord(105), null,
                    4);
        }
        finishEntries(42);
        selectMenu(42);
        endLocked = true;
        buildMainMenuItems();
    }

  public final void openHighScores() {
      selectMenu(45);
  }

  public final void openOptions() {
      selectMenu(46);
  }

  public final void openHelp() {
      selectMenu(54);
  }

  public final void openAbout() {
      selectMenu(55);
  }

  public final void startEditing() {
      // displayText and headerText now refer to the same array as name; this line does not copy
      // it.
      displayText = name;
      headerText = getDisplayText(false);
      trySave(3);
      selectMenu(43);
      endLocked = false;
      buildMainMenuItems();
  }

  public final void showNetworkError(int errorCode) {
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
              msgId = languagePath.equals("CNG")
                      ? 71
                      : 103;
              endLocked = true;
              buildMainMenuItems();
              destIndex = 4;
              break;
      }
      addMenuEntry(41, 0, getWord(msgId), null, destIndex);
      finishEntries(41);
      selectMenu(41);
  }
  private void advanceFromState() {
        // Confirm is enabled only when the required fields are filled: the name alone outside CNG,
        // or both name and confirmation in CNG. Re-selecting the page applies the change.
        if (endDirty && !endLocked) {
            Sprite sprite = getMenuPage(currentMenu);
            if (!languagePath.equals("CNG")) {
                if (name.length > 0) {
                    sprite.setSourceA(iconNormal, -1);
                } else {
                    sprite.setSourceA(null, -3);
                }
            } else if (name.length > 0 && nameConfirm.length > 0) {
                sprite.setSourceA(iconNormal, -1);
            } else {
                sprite.setSourceA(null, -3);
            }
            selectMenu(currentMenu);
        } else {
            Sprite sprite = getMenuPage(currentMenu);
            if (name.length > 0) {
                sprite.setSourceA(iconNormal, -2);
            } else {
                sprite.setSourceA(null, -3);
            }
            selectMenu(currentMenu);
        }
    }

  private void resumeNameEntry() {
        // Only CNG uses the two-page entry, and only from page 39.
        if (currentMenu != 39 || !languagePath.equals("CNG")) {
            return;
        }
        selectMenu(40);
    }

  private void resumeNameEntryAlt() {
        if (currentMenu != 40 || !languagePath.equals("CNG")) {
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
  private Sprite endMenu;
  private char[][] endTexts;
  private char[] endChars2;
  private boolean endFlag2;
  private int endStep2;
  private void createTextRenderer() {
      Object srcA = null;
      endMenu = new Sprite(64, (Object) null);
  }

  private void clearWrappedText() {
      endMenu = null;
      endTexts = null;
      endChars2 = null;
  }

  private void setWrappedText(char[] text, char[][] rawLines) {
      if (text != null) {
          // Wraps to the canvas width less 8 pixels, using the renderer made in
          // createTextRenderer. That renderer must exist before this call, and clearWrappedText
          // drops it.
          endTexts = wrapText(endMenu, text, width - 8, rawLines);
      } else {
          endTexts = null;
      }
      endChars2 = text;
  }

  private int paintWrappedText(Graphics g, int x, int y, int anchor,
                               boolean drawBox) {
      if (endTexts != null) {
          int lineHeight = endMenu.getCellWidth() + 1;
          // Mask 114 keeps the vertical anchor bits of Graphics (TOP 16, BOTTOM 32, BASELINE 64,
          // VCENTER 2). BOTTOM and BASELINE lift y by the whole block and VCENTER by half.
          // Example: 3 lines with lineHeight 10 and VCENTER move y up 15.
          int vAlign = anchor & 114;
          if (vAlign == 64 || vAlign == 32 || vAlign == 2) {
              y -= endTexts.length * lineHeight
                      / (vAlign == 2 ? 2 : 1);
          }
          if (drawBox) {
              g.setColor(16760880);
              // The box spans the full width and is 2 pixels taller than the text so it covers the
              // padding. It is filled in 0xFFC030 and outlined in black, and the text is drawn in
              // white.
              g.fillRect(0, 0, width, 2 + lineHeight * endTexts.length);
              g.setColor(0);
              g.drawRect(0, 0, width - 1, 2 + lineHeight * endTexts.length);
          }
          g.setColor(16777215);
          for (int i = 0; i < endTexts.length; i++) {
              char[] line = endTexts[i];
              // Mask 13 keeps the horizontal bits (HCENTER 1, LEFT 4, RIGHT 8), and TOP is forced
              // on because y has already been adjusted above. The extra 2 matches the padding at
              // the top of the box.
              endMenu.drawString(g, line, 0, line.length, x, y + 2,
                      anchor & 13 | 16 | 256);
              y += lineHeight;
          }
      }
      // Returns the y just below the last drawn line. When no text is set, the y passed in comes
      // back unchanged.
      return y;
  }

  private boolean runStep(int step) {
        try {
            switch (step) {
                case 0:
                    loadSprites();
                    break;
                case 1:
                    initPopup();
                    break;
                case 2:
                    loadLevel();
                    break;
                case 5:
                    initCamera();
                    break;
                case 6:
                    initPhysics();
                    break;
                case 7:
                    initLevelData();
                    break;
                case 8:
                    initBall(ballA.buffer1);
                    break;
                case 10:
                    allocateGrid();
                    break;
                case 12:
                    setPage(1, false);
                    break;
                case 13:
                    initFontLayout();
                    break;
                case 14:
                    setPage(0, true);
                    endChars = getWord(41);
                    defaultText = getWord(43);
                    if (headerText == null) {
                        headerText = defaultText;
                    }
                    // Only indices 1 to 4 are filled; slots 0 and 5 stay null.
                    char[][] helpTexts = new char[6][];
                    helpTexts[1] = getWord(30);
                    helpTexts[2] = getWord(31);
                    helpTexts[3] = getWord(34);
                    helpTexts[4] = getWord(35);
                    helpLines = helpTexts;
                    break;
                case 15:
                    buildMainMenu();
                    buildSettingsMenu();
                    break;
                case 16:
                    loadAssets();
                    break;
                case 17:
                    addEntry("#7547");
                    addEntry("#76863946");
                    addEntry("#768635673");
                    addEntry("#768633729");
                    addEntry("#865625");
                    // The default table is seeded only when findFreeMessageSlot() returns 0. The
                    // entries are inserted from highest to lowest score, 250000 down to 10000.
                    if (findFreeMessageSlot() == 0) {
                        insertRecentMessage("KENT".toCharArray(), 250000);
                        insertRecentMessage("KENT".toCharArray(), 190000);
                        insertRecentMessage("SKY".toCharArray(), 140000);
                        insertRecentMessage("BIGDOG".toCharArray(), 100000);
                        insertRecentMessage("ERIK".toCharArray(), 80000);
                        insertRecentMessage("IRONS".toCharArray(), 60000);
                        insertRecentMessage("MONICA".toCharArray(), 50000);
                        insertRecentMessage("IRONS".toCharArray(), 35000);
                        insertRecentMessage("ERIK".toCharArray(), 20000);
                        insertRecentMessage("MONICA".toCharArray(), 10000);
                    }
                    break;
                case 18:
                    buildMainMenuItems();
                    break;
                case 19:
                    // Chooses the next step through endStep4. Captions unset go to 10; otherwise a
                    // successful trySave(-1) or endFlag4 goes to 4, and any other case goes to 22.
                    if (captionSet == -1) {
                        endStep4 = 10;
                    } else {
                        if (endFlag4 || trySave(-1)) {
                            endStep4 = 4;
                        } else {
                            endStep4 = 22;
                        }
                    }
                    break;
                case 20:
                    // endFlag takes priority and is cleared once used, so the jump to step 7
                    // happens only once per setting.
                    if (trySave(-1) || endFlag) {
                        if (endFlag) {
                            endStep4 = 7;
                            endFlag = false;
                        } else {
                            endStep4 = 4;
                        }
                    } else {
                        endStep4 = 22;
                    }
                    break;
                case 21:
                    loadState();
                    break;
                case 22:
                    // Uses the non-short-circuit &, so both properties are always read. The
                    // community features turn on only when both application properties are
                    // present.
                    endDirty = ((MIDlet) GolfMidlet.getInstance())
                            .getAppProperty("UNITYDEPLOYED") != null
                            & ((MIDlet) GolfMidlet.getInstance())
                            .getAppProperty("OPERATORCOMMUNITY") != null;
                    if (endDirty) {
                        captionSet = 0;
                    }
                    break;
                case 23:
                    updatePath();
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
                    loadHole(step - 24);
                    return true;
                case 33:
                    loadCaptions();
                    break;
                case 34:
                    initLabels();
                    break;
                case 35:
                    createZoomImage();
                    break;
            }
            return true;
        } catch (Error e) {
            return false;
        }
    }
}
