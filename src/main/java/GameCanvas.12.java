/*
 * Runs the game's start prompt, main menu grid and options list, each as a per-frame static
 * function that reads keyStates, updates selection state and then draws through graphics. All
 * state is static and shared. A screen sets itself up on firstEntry, moves its cursor through
 * helpers such as handleKeys, moveSelection or scrollSubmenu, and leaves by putting a screen id in
 * nextScreen and passing it to setScreen. needsRedraw and forceRedraw decide whether the menu grid
 * is repainted in full, and optionValues with its flags array holds the choices made with the
 * cycling helpers.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
  /**
   * setMenuItems restores the selection from bitScratch[index], so a slot here keeps a saved
   * cursor for each menu; runMenuFrame clears slot 8 before opening the career screen.
   */
  private static int[] bitScratch = new int[16];
  private static int selectedIndex;
  /**
   * Holds the text id of the first extra menu entry (34) once runMenuFrame has seen that
   * DeviceCheck reports it, and stays 0 until then; runMenuFrame and drawLabel compare against it.
   */
  private static int fadeTimer = 0;
  private static int blinkTimer = 0;
  /**
   * Menu entry lists: a MIN_VALUE entry is a hidden placeholder that runMenuFrame overwrites in
   * place with an extra entry id, and the arrays are static, so a written id stays there.
   */
  private static int[] angleSteps = new int[] { 30, 29, 31, 33, -2147483648 };
  private static int[] angleStepsExt = new int[] { 30, 29, 31, 33, -2147483648, -2147483648 };
  private static int[] angleStepsShort = new int[] { 30, 29, 31, 33 };
  static Graphics graphics = null;
  private static Graphics secondaryGraphics = null;
  /**
   * Indexed by key slot; the menu code treats a value above 0 as a press this frame, and the cheat
   * tracker treats a negative value in slots 1 to 19 as a key that breaks the sequence.
   */
  static byte[] keyStates;
  private static int frameCounter = 0;
  private static int frameDelta = 0;
  private static int currentKey;
  private static boolean forceRedraw;
  private static boolean dirtyOptions;
  private static boolean firstEntry;
  private static int[] optionValues;
  private static boolean isActive;
  private static boolean[] flags;
  static int[] statValues;
  private static String currentString;
  private static String statusText;
  private static boolean isBossPhase;
  private static byte[][][] glyphData;
  private static boolean altMode;
  static boolean musicEnabled;
  static boolean advanceStage;
  static int activeCount;
  static Sprite[] sprites;
  private static int[] rowOffsets;
  private static Sprite[] fonts;
  static Sprite currentItem;
  static int cursorX;
  static int cursorY;
  private static int[] hitBoxes;
  private static int cooldown;
  private static boolean cheatEnabled;
  private static boolean initialized;
  private static boolean hasTutorial;
  private static int dialogIndex;
  private static String platformName;
  public static boolean isSlotDebug;
  private static int[] animationFrames;
  private static int[] menuItems;
  private static int scrollStart;
  private static int cooldownTicks;
  private static int slotTimerD;
  private static String[] labelCache;
  public static boolean isCareer;
  private static boolean hasBonus;
  private static boolean finalStage;
  private static int nextScreen;
  private static int leftButtonHint;
  private static int activeIndex;
  private static boolean isSlotBlocked;
  private static int menuTop;
  private static int leftHintPosition;
  private static boolean needsRedraw;
  private static String titleText;
  static boolean optionTwoHidden;
  private static int[] itemThresholds;
  private static int bonusTotal;
  private static boolean isSlotArmed;
  private static int pauseTick;
  private static int[] rowFlags;
  private static final int[] fixedSteps;
  private static final int[] fixedOffsets;
  private static int menuCursor;
  private static int currentScreen2;
  private static int enterIndex;
  private static int cancelIndex;
  private static boolean autoPlay;
  private static int currentItem2;
  private static int focusY;
  private static int openSlots;
  private static boolean dirtyFlag;

  // Cycles an option value with the up/down keys; returns true when the choice is confirmed.
  private static boolean moveCursorVertical(int flagIndex, int maxValue, int skipTypeA, int fallDownType, boolean allowTabSkip) {
    // Confirm keys count only while isActive; the sound picked depends on the current option
    // values and currentKey, and keys 48 and 107 confirm without any sound.
    if (isActive && (keyStates[15] > 0 || keyStates[18] > 0 || keyStates[6] > 0)) {
      try {
        if (!GameUtils.isSoundPlaying(0)) {
          if (optionValues[0] == 0 || (optionValues[1] == 0 && (optionValues[0] == 2 || optionValues[0] == 5 || optionValues[0] == 6))) {
            GameUtils.playSound(14, 0, 1);
          } else if (currentKey == 93 || currentKey == 68) {
            GameUtils.playSound(13, 0, 1);
          } else if (currentKey == 48 || currentKey == 107) {
          } else {
            GameUtils.playSound(8, 0, 1);
          }
        }
      } catch (Exception e) {}
      return true;
    }

    if (keyStates[11] > 0 || keyStates[3] > 0) {
      needsRedraw = true;

      // Up wraps below zero: with maxValue 2 and a value of 0, the value becomes 1.
      if (optionValues[flagIndex] == 0) {
        optionValues[flagIndex] = maxValue - 1;
      } else {
        --optionValues[flagIndex];
      }

      try {
        if (!GameUtils.isSoundPlaying(0)) {
          GameUtils.playSound(11, 0, 1);
        }
      } catch (Exception e) {}
      // Marks which option index changed so other code can tell it needs applying.
      flags[flagIndex] = true;
    }

    if (keyStates[12] > 0 || keyStates[9] > 0) {
      needsRedraw = true;

      // Down wraps past the top: with maxValue 2 and a value of 1, the value returns to 0.
      if (optionValues[flagIndex] == maxValue - 1) {
        optionValues[flagIndex] = 0;
      } else {
        optionValues[flagIndex]++;
      }

      try {
        if (!GameUtils.isSoundPlaying(0)) {
          GameUtils.playSound(11, 0, 1);
        }
      } catch (Exception e) {}
      flags[flagIndex] = true;
    }

    return false;
  }

  // Cycles the first option value, skipping entries that are not available.
  private static boolean moveCursorHorizontal(int flagIndex, int maxValue, int skipTypeA, int fallDownType, boolean allowTabSkip) {
    if (isActive && (keyStates[15] > 0 || keyStates[18] > 0 || keyStates[6] > 0)) {
      try {
        if (!GameUtils.isSoundPlaying(0)) {
          if (optionValues[1] == 0 && optionValues[0] != 3) {
            GameUtils.playSound(14, 0, 1);
          } else if (currentKey == 48 || currentKey == 107 || optionValues[0] == 1) {
          } else {
            GameUtils.playSound(8, 0, 1);
          }
        }
      } catch (Exception e) {}
      return true;
    }

    if (keyStates[11] > 0 || keyStates[3] > 0) {
      needsRedraw = true;

      // Without the tutorial and with currentKey 46, stepping up from 1 first drops to 0, and the
      // wrap below then sends it to maxValue - 1 (6 when maxValue is 7), so entry 0 is never
      // reached this way.
      if (!hasTutorial && optionValues[0] == 1 && 46 == currentKey) {
        --optionValues[0];
      }

      if (optionValues[0] == 0) {
        optionValues[0] = maxValue - 1;
      } else {
        // When optionTwoHidden is set, stepping up from 3 takes two decrements and lands on 1,
        // skipping entry 2.
        if (optionTwoHidden && optionValues[0] == 3) {
          --optionValues[0];
        }

        --optionValues[0];
      }

      try {
        if (!GameUtils.isSoundPlaying(0)) {
          GameUtils.playSound(11, 0, 1);
        }
      } catch (Exception e) {}
      flags[0] = true;
    }

    if (keyStates[12] > 0 || keyStates[9] > 0) {
      needsRedraw = true;

      if (optionValues[0] == maxValue - 1) {
        // At the top entry with no tutorial, the wrap goes to 1 instead of 0, matching the skip of
        // entry 0 when moving up.
        if (!hasTutorial && optionValues[0] == 6) {
          optionValues[0] = 1;
        } else {
          optionValues[0] = 0;
        }
      } else {
        // With optionTwoHidden, stepping down from 1 adds two and lands on 3, the mirror of the
        // skip when moving up.
        if (optionTwoHidden && optionValues[0] == 1) {
          ++optionValues[0];
        }

        ++optionValues[0];
      }

      try {
        if (!GameUtils.isSoundPlaying(0)) {
          GameUtils.playSound(11, 0, 1);
        }
      } catch (Exception e) {}
      flags[0] = true;
    }

    return false;
  }

  /**
   * itemThresholds is stored in groups of three per item, and the first of each group is the
   * threshold; item 2 reads element 6.
   */
  private static int getItemThreshold(int itemIndex) {
    return itemThresholds[itemIndex * 3];
  }

  /**
   * An item counts as reached once bonusTotal is at least its threshold, so equal values qualify.
   */
  private static boolean isItemReached(int itemIndex) {
    return bonusTotal >= getItemThreshold(itemIndex);
  }

  // Start-up prompt whose answer sets both sound options.
  private static void showStartScreen() {
    // isSlotDebug starts true and is cleared only when the lower-cased platform string contains
    // "6300".
    isSlotDebug = true;
    platformName = System.getProperty("microedition.platform");
    platformName = platformName.toLowerCase();

    if (platformName.indexOf("6300") != -1) {
      isSlotDebug = false;
    }

    // The prompt starts with row 1 selected on first entry or when the options are dirty.
    if (firstEntry || dirtyOptions) {
      optionValues[0] = 1;
    }

    setScreenMode(-1, 0, false);
    graphics.setColor(0);
    fillClipped(0, 0, 128, 160);
    sprites[32].drawFrame(graphics, 6, 64, 80, 0);
    fonts[0].setPalette(4);
    drawString(wrapText(GameUtils.getMessage(7), 0, 108), 0, 64, 55, 3);
    // The cursor sprite follows the choice: row 0 sits at y 85 and row 1 at y 105.
    sprites[28].drawFrame(graphics, 25, 64, 85 + optionValues[0] * 20, 0);
    fonts[0].setPalette(1);

    for (int i = 0; i < 2; ++i) {
      // Row 0 shows text 4 and row 1 shows text 3, 20 pixels apart to match the cursor.
      drawStringById(i == 0 ? 4 : 3, 0, 64, 85 + i * 20, 3, false);
    }

    if (moveCursorVertical(0, 2, 11, 12, true)) {
      // Confirming row 1 turns both musicEnabled and advanceStage on, and row 0 turns both off;
      // applyVolume then applies them before the game moves to screen 17.
      advanceStage = musicEnabled = optionValues[0] == 1;
      applyVolume();
      setScreen(17);
      setScreenMode(-1, -1, false);
      initialized = false;
    }
  }

  // Main menu screen.
  private static void runMenuFrame(int delta) {
    if (firstEntry) {
      currentScreen2 = 18;
      int loadId = 28;
      titleText = GameUtils.getText(28);
      boolean hasSlot = DeviceCheck.hasSecondaryExtra();

      // The entry list depends on the extras: with none it has four entries, with both it has six
      // with slots 4 and 5 filled, and with only one it has five with slot 4 set to whichever
      // extra exists.
      if (!DeviceCheck.hasPrimaryExtra() && !hasSlot) {
        setMenuItems(0, angleStepsShort, 7);
      } else if (DeviceCheck.hasPrimaryExtra() && hasSlot) {
        fadeTimer = 34;
        angleStepsExt[4] = fadeTimer;
        blinkTimer = 465;
        angleStepsExt[5] = blinkTimer;
        setMenuItems(0, angleStepsExt, 7);
      } else {
        if (hasSlot) {
          blinkTimer = 465;
          angleSteps[4] = blinkTimer;
        }

        if (DeviceCheck.hasPrimaryExtra()) {
          fadeTimer = 34;
          angleSteps[4] = fadeTimer;
        }

        setMenuItems(0, angleSteps, 7);
      }

      setScreenMode(6, 0, false);
      nextScreen = -1;
      needsRedraw = true;
      isBossPhase = false;
      isCareer = false;
      hasBonus = false;
      finalStage = false;
      optionTwoHidden = false;
    }

    // Direction 6 has bit 4 set, so handleKeys also plays the confirm sound on a confirm key.
    handleKeys(true, 6);
    // Tracks the cheat key sequence.
    if (autoPlay) {
      // cooldown is the position in the animationFrames key sequence; pressing the expected key
      // advances it, while any other key reported negative resets it to 0.
      if (keyStates[animationFrames[cooldown]] <= 0) {
        boolean anyKeyPressed = false;

        for(int loop = 1; loop < 20; loop++) {
          if (keyStates[loop] < 0) {
            anyKeyPressed = true;
            break;
          }
        }

        if (anyKeyPressed) {
          cooldown = 0;
        }
      } else {
        cooldown++;
      }

      // A completed sequence toggles the cheat; turning it on also sets openSlots to -1 and
      // rebuilds the stage layout, and the frame returns early with a redraw pending.
      if (cooldown == animationFrames.length) {
        cooldown = 0;
        cheatEnabled = !cheatEnabled;
        if (cheatEnabled) {
          openSlots = -1;
          buildStageLayout();
        }

        needsRedraw = true;
        return;
      }

      // With the cheat on, key 16 opens screen 85 from the menu.
      if (cheatEnabled && keyStates[16] > 0) {
        setScreen(85);
      }
    }

    if (keyStates[18] > 0 || keyStates[15] > 0 || keyStates[6] > 0) {
      // The mask strips the high bits, including the sign bit used to mark hidden entries, leaving
      // the text id that picks the next screen; the two extras are matched through fadeTimer and
      // blinkTimer.
      if ((menuItems[selectedIndex] & 268435455) == 30) {
        isBossPhase = true;
        dialogIndex = -1;
        enterIndex = -1;
        cancelIndex = -1;
        nextScreen = 41;
      } else if ((menuItems[selectedIndex] & 268435455) == 29) {
        isCareer = true;
        bitScratch[8] = 0;
        nextScreen = 64;
      } else if ((menuItems[selectedIndex] & 268435455) == 31) {
        focusY = 0;
        currentItem2 = -1;
        nextScreen = 69;
      } else if ((menuItems[selectedIndex] & 268435455) == fadeTimer) {
        nextScreen = 4;
      } else if ((menuItems[selectedIndex] & 268435455) == blinkTimer) {
        nextScreen = 5;
      } else if ((menuItems[selectedIndex] & 268435455) == 33) {
        nextScreen = 75;
      }
    } else if (keyStates[19] > 0) {
      nextScreen = 56;
    }

    if (nextScreen != -1) {
      setScreen(nextScreen);
    } else {
      // Grid boxes and labels are repainted only on a pending or forced redraw, but the blinking
      // sprite below is drawn every frame.
      boolean x = needsRedraw | forceRedraw;
      int y;
      int i;
      if (x) {
        drawMenuBackground(true);
        if (autoPlay && cheatEnabled) {
          fonts[0].drawText(graphics, "CHEAT ENABLED", 100, 16, 20);
        }

        needsRedraw = false;
      }

      if (x) {
        // The modulo wraps the index from scrollStart back to the start of the list; hidden
        // entries and the selected one are skipped here, because the selection is drawn afterwards
        // in its own highlight.
        for(i = 0; i <= cooldownTicks; ++i) {
          y = (scrollStart + i) % cooldownTicks;
          if ((menuItems[y] & Integer.MIN_VALUE) != Integer.MIN_VALUE && y >= 0 && y != selectedIndex) {
            String selX = null;
            if (menuItems != null) {
              selX = loadText(menuItems[y] & 268435455);
            } else {
              selX = loadText(0) + " " + (y + 1);
            }

            if (currentKey == 69) {
              selX = formatCellLabel(menuCursor, y, false);
            }

            // Regular entries form a two-column grid: even indexes at x 32, odd at x 96, rows 37
            // pixels apart from y 42; index 3 lands at (96, 79).
            int x2 = y % 2 == 0 ? 32 : 96;
            int y2 = 42 + y / 2 * 37;

            if (menuItems[y] != 31) {
              graphics.setColor(10526880);
            } else {
              graphics.setColor(16711680);
            }

            // The extra entries 34 and 465 are drawn as full-width bars below the grid: index 4 at
            // y 116 and index 5 at y 132, and only the 34 bar gets an icon.
            if (menuItems[y] == 465 || menuItems[y] == 34) {
              y2 = 42 + (y % 2 << 4) + 74;
              fillBox(19, y2, 90, 14);
              if (menuItems[y] != 465) {
                sprites[27].drawFrame(graphics, y + 4, 20, y2 - -5 + 7, 0);
              }
            } else {
              fillBox(x2 - 29, y2, 58, 33);
              // Unselected entries use icon frame index + 4, and the selected pass below uses
              // index + 10.
              sprites[27].drawFrame(graphics, y + 4, x2, y2 - 2 + 11, 0);
            }

            // The label is centred 24 pixels below the top of its box or bar.
            drawLabel(selX, x2, y2 + 24, 3);
          }
        }
      }

      i = selectedIndex;
      if (i >= 0) {
        String selX = null;
        if (menuItems != null) {
          selX = loadText(menuItems[i] & 268435455);
        } else {
          selX = loadText(0) + " " + (i + 1);
        }

        y = i % 2 == 0 ? 32 : 96;
        int y2 = 42 + i / 2 * 37;
        if (selectedIndex - scrollStart > 2 && DeviceCheck.hasPrimaryExtra() != DeviceCheck.hasSecondaryExtra()) {
        }

        if (x) {
          // Entry 31 gets a different box colour; the selected box is filled and then a box one
          // pixel larger on every side is filled after it.
          graphics.setColor(16777215);
          if (menuItems[i] != 465 && menuItems[i] != 34) {
            if (menuItems[i] == 31) {
              graphics.setColor(16711680);
            }

            fillBox(y - 29, y2, 58, 33);
            graphics.setColor(16777215);
            fillBox(y - 29 - 1, y2 - 1, 60, 35);
            sprites[27].drawFrame(graphics, i + 10, y, y2 - 2 + 11, 0);
          } else {
            y2 = 42 + (i % 2 << 4) + 74;
            fillBox(19, y2, 90, 14);
            fillBox(18, y2 - 1, 92, 16);
            if (menuItems[i] != 465) {
              sprites[27].drawFrame(graphics, i + 10, 20, y2 - -5 + 7, 0);
            }
          }

          drawLabel(selX, y, y2 + 24, 3);
        }
      }

      // Unless entry 2 is selected, the sprite at (32, 88) switches frames every six frames:
      // counter values 0 to 5 show frame 12 and 6 to 11 show frame 6.
      if (selectedIndex != 2) {
        if (frameCounter % 12 > 5) {
          sprites[27].drawFrame(graphics, 6, 32, 88, 0);
        } else {
          sprites[27].drawFrame(graphics, 12, 32, 88, 0);
        }
      }
    }
  }

  // Sets the menu entries and restores the saved selection.
  private static void setMenuItems(int index, int[] items, int cursor) {
    // cooldownTicks becomes the entry count; slotTimerD starts from the given cursor row count and
    // gains one for each hidden entry.
    menuItems = items;
    cooldownTicks = items.length;
    int a = cursor;
    int b = index;
    slotTimerD = a;
    // A negative menu index means no saved selection, so the cursor starts at 0; otherwise it is
    // read back from bitScratch.
    selectedIndex = b < 0 ? 0 : bitScratch[b];
    if (selectedIndex > cooldownTicks || cooldownTicks == 1) {
      selectedIndex = 0;
    }

    scrollStart = 0;

    for (int r = 0; r < menuItems.length; ++r) {
      if ((menuItems[r] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
        ++slotTimerD;
      }
    }

    // The list scrolls so the selection fits in slotTimerD rows: with slotTimerD 7 and selection
    // 9, scrollStart becomes 3.
    if (selectedIndex > slotTimerD - 1) {
      scrollStart = selectedIndex - (slotTimerD - 1);
    }

    // Cached labels belong to the old list, so they are dropped here.
    labelCache = null;
  }

  private static void setScreenMode(int mode, int cursor, boolean resetLastGameInput) {
    leftButtonHint = cursor;
    activeIndex = mode;
    leftHintPosition = 10;
    menuTop = 12;
    // menuTop defaults to 12, with 21 for mode 5 and 23 for mode 6; leftButtonHint takes the
    // cursor argument.
    if (mode == 5) {
      menuTop = 21;
    } else if (mode == 6) {
      menuTop = 23;
    }

    isSlotBlocked = false;
  }

  private static void moveSelection(int delta) {
    // A delta of ±2 moves by a row and ±1 by a column. With both extras, moving down from index 3
    // goes to the first bar at 4 instead of skipping to 5.
    if (DeviceCheck.hasSecondaryExtra() && DeviceCheck.hasPrimaryExtra() && selectedIndex == 3 && delta == 2) {
      ++selectedIndex;
      delta = 0;
    }

    // The two bars are stacked, so down from 4 goes to 5 and up from 5 returns to 4.
    if (selectedIndex == 4 && delta == 2) {
      ++selectedIndex;
      delta = 0;
    }

    if (selectedIndex == 5 && delta == -2) {
      --selectedIndex;
      delta = 0;
    }

    // Bars span both columns, so left and right are ignored on them.
    if ((selectedIndex == 4 || selectedIndex == 5) && (delta == -1 || delta == 1)) {
      delta = 0;
    }

    // Up needs an index above 1, left only works from the right column (1 or 3 and beyond), right
    // only from the left column, and down always applies before the bounds check below.
    if (delta == -2 && selectedIndex > 1 || delta == 2 || delta == -1 && selectedIndex != 0 && selectedIndex != 2 || delta == 1 && selectedIndex != 1 && selectedIndex != 3) {
      selectedIndex += delta;
    }

    // An overshoot clamps to the last entry when the primary extra exists and is otherwise undone:
    // with four entries, down from 2 gives 4, which reverts to 2.
    if (selectedIndex > menuItems.length - 1) {
      if (DeviceCheck.hasPrimaryExtra()) {
        selectedIndex = menuItems.length - 1;
      } else {
        selectedIndex -= delta;
      }
    }

    if (selectedIndex < 0) {
      selectedIndex = 0;
    }
  }

  // Handle menu navigation and selection input.
  private static void handleKeys(boolean allowMove, int direction) {
    if (allowMove) {
      // Keys 11 or 3 move up a row, 12 or 9 down, 13 or 5 left, and 14 or 7 right, each with a
      // move sound and a redraw.
      if (keyStates[11] > 0 || keyStates[3] > 0) {
        moveSelection(-2);
        needsRedraw = true;

        try {
          if (!GameUtils.isSoundPlaying(0)) {
            GameUtils.playSound(11, 0, 1);
          }
        } catch (Exception e) {}
      }

      if (keyStates[12] > 0 || keyStates[9] > 0) {
        moveSelection(2);
        needsRedraw = true;

        try {
          if (!GameUtils.isSoundPlaying(0)) {
            GameUtils.playSound(11, 0, 1);
          }
        } catch (Exception e) {}
      }

      if (keyStates[13] > 0 || keyStates[5] > 0) {
        moveSelection(-1);
        needsRedraw = true;

        try {
          if (!GameUtils.isSoundPlaying(0)) {
            GameUtils.playSound(11, 0, 1);
          }
        } catch (Exception e) {}
      }

      if (keyStates[14] > 0 || keyStates[7] > 0) {
        moveSelection(1);
        needsRedraw = true;

        try {
          if (!GameUtils.isSoundPlaying(0)) {
            GameUtils.playSound(11, 0, 1);
          }
        } catch (Exception e) {}
      }
    }

    if (keyStates[15] > 0 || keyStates[6] > 0 || keyStates[18] > 0) {
      // Bit 4 of direction makes a confirm stop the current sound and play sound 8, but only when
      // channel 0 is not already playing.
      if ((direction & 4) != 0) {
        try {
          if (!GameUtils.isSoundPlaying(0)) {
            GameUtils.stopSound();
            GameUtils.playSound(8, 0, 1);
          }
        } catch (Exception e) {
        }
      }
    }

  }

  // Draw a text label with optional wrapping and highlight rules.
  private static void drawLabel(String text, int x, int y, int anchor) {
    boolean highlight = false;
    // A label matching an extra entry's text is drawn in palette 4, unwrapped and centred at x 72
    // on its bar; any other label is wrapped to 54 pixels at its box. With neither extra, the
    // palette is left as last set.
    if (DeviceCheck.hasPrimaryExtra() && DeviceCheck.hasSecondaryExtra()) {
      if (text.compareTo(GameUtils.getText(fadeTimer)) == 0) {
        highlight = true;
        fonts[0].setPalette(4);
      } else if (text.compareTo(GameUtils.getText(blinkTimer)) == 0) {
        highlight = true;
        fonts[0].setPalette(4);
      } else {
        fonts[0].setPalette(1);
      }
    } else {
      if (DeviceCheck.hasPrimaryExtra()) {
        if (text.compareTo(GameUtils.getText(fadeTimer)) == 0) {
          highlight = true;
          fonts[0].setPalette(4);
        } else {
          fonts[0].setPalette(1);
        }
      }

      if (DeviceCheck.hasSecondaryExtra()) {
        if (text.compareTo(GameUtils.getText(blinkTimer)) == 0) {
          highlight = true;
          fonts[0].setPalette(4);
        } else {
          fonts[0].setPalette(1);
        }
      }
    }

    graphics.setColor(16777215);
    if (!highlight) {
      fonts[0].drawText(graphics, wrapText(text, 0, 54), x, y, 3);
    } else {
      fonts[0].drawText(graphics, text, 72, y - 16, 3);
    }
  }

  // Options submenu screen.
  private static void runSubmenuFrame(int delta) {
    // Setup runs on entry and again the frame after altMode is toggled; dirtyFlag picks fixedSteps
    // over fixedOffsets, and a re-armed setup puts the cursor on row 2 instead of 0.
    if (firstEntry || isSlotArmed) {
      int loadId = 23;
      titleText = GameUtils.getText(23);
      if (dirtyFlag) {
        setSubmenuItems(fixedSteps);
      } else {
        setSubmenuItems(fixedOffsets);
      }

      nextScreen = -1;
      setScreenMode(2, 0, false);
      needsRedraw = true;
      if (isSlotArmed) {
        pauseTick = 2;
      }

      isSlotArmed = false;
    }

    scrollSubmenu(frameDelta, true);
    if (keyStates[18] > 0 || keyStates[15] > 0 || keyStates[6] > 0) {
      // The row's masked text id decides the action: 13 toggles music, 14 toggles advanceStage and
      // stops any sound when it turns on, and 18, 32 and 16 open other screens.
      if ((rowFlags[pauseTick] & 268435455) == 13) {
        musicEnabled = !musicEnabled;
        applyVolume();
        needsRedraw = true;
      } else if ((rowFlags[pauseTick] & 268435455) == 14) {
        advanceStage = !advanceStage;
        applyVolume();
        needsRedraw = true;
        if (advanceStage) {
          GameUtils.stopSound();
        }
      } else if ((rowFlags[pauseTick] & 268435455) == 380) {
        // Toggling altMode saves at once, sets dirtyFlag so the rebuild uses fixedSteps, and arms
        // that rebuild for the next frame.
        altMode = !altMode;
        dirtyFlag = true;
        saveGame();
        needsRedraw = true;
        isSlotArmed = true;
      } else if ((rowFlags[pauseTick] & 268435455) == 18) {
        nextScreen = 76;
      } else if ((rowFlags[pauseTick] & 268435455) == 32) {
        nextScreen = 101;
      } else if ((rowFlags[pauseTick] & 268435455) == 16) {
        nextScreen = 104;
      }

      // Rows other than music play the confirm sound; the music row instead stops sound when music
      // is now off and starts sound 0 when it is on.
      try {
        if ((rowFlags[pauseTick] & 268435455) != 13) {
          if (!GameUtils.isSoundPlaying(0)) {
            GameUtils.playSound(8, 0, 1);
          }
        } else if (!musicEnabled) {
          GameUtils.stopSound();
        } else {
          GameUtils.playSound(0, 0, 1);
        }
      } catch (Exception e) {}
    } else if (keyStates[19] > 0) {
      try {
        GameUtils.playSound(14, 0, 1);
      } catch (Exception e) {}

      // Key 19 backs out to the main menu, screen 18, with sound 14.
      nextScreen = 18;
    }

    if (nextScreen != -1) {
      setScreen(nextScreen);
    } else {
      drawMenuBackground(false);
      // Rows start at y 65 when currentKey is 45 and at y 70 otherwise; with currentKey 104 or 105
      // the rows are not drawn.
      if (currentKey != 105 && currentKey != 104) {
        if (currentKey == 45) {
          drawSubmenu(65);
        } else {
          drawSubmenu(70);
        }
      }

      needsRedraw = false;
      // The arrows sit below the last row: with four rows, y is 65 + 39 + 19 = 123.
      drawDirArrows(64, 58, 65 + (rowFlags.length - 1) * 13 + 13 + 6);
    }
  }

  private static void setSubmenuItems(int[] items) {
    // A new list always starts with the cursor on row 0.
    pauseTick = 0;
    rowFlags = items;
  }

  private static void scrollSubmenu(int delta, boolean allowWrap) {
    if (keyStates[11] > 0 || keyStates[3] > 0) {
      // The cursor wraps at both ends: up from row 0 of a four-row list goes to row 3, and down
      // from row 3 back to 0.
      --pauseTick;
      if (pauseTick < 0) {
        pauseTick = rowFlags.length - 1;
      }

      try {
        if (!GameUtils.isSoundPlaying(0)) {
          GameUtils.playSound(11, 0, 1);
        }
      } catch (Exception e) {}

      needsRedraw = true;
    } else if (keyStates[12] > 0 || keyStates[9] > 0) {
      ++pauseTick;
      if (pauseTick >= rowFlags.length) {
        pauseTick = 0;
      }

      try {
        if (!GameUtils.isSoundPlaying(0)) {
          GameUtils.playSound(11, 0, 1);
        }
      } catch (Exception e) {}

      needsRedraw = true;
    }

  }

  private static void drawSubmenu(int startY0) {
    int y = startY0;

    for(int i = 0; i < rowFlags.length; ++i) {
      if (i == pauseTick) {
        // Two-row lists use cursor frame 25 and longer lists frame 26; other rows reset the font
        // to palette 1.
        if (rowFlags.length == 2) {
          sprites[28].drawFrame(graphics, 25, 64, y, 0);
        } else {
          sprites[28].drawFrame(graphics, 26, 64, y, 0);
        }
      } else {
        fonts[0].setPalette(1);
      }

      int suffixId = -1;
      // Toggle rows get a suffix text showing their current state, and the music and advanceStage
      // rows pick it from those flags.
      if (rowFlags[i] == 7) {
        suffixId = musicEnabled ? 10 : 9;
      } else if (rowFlags[i] == 13) {
        suffixId = musicEnabled ? 11 : 10;
      } else if (rowFlags[i] == 14) {
        suffixId = advanceStage ? 11 : 10;
      } else if (rowFlags[i] == 380) {
        suffixId = altMode ? 21 : 22;
      }

      if (suffixId == -1) {
        fonts[0].drawText(graphics, GameUtils.getText(rowFlags[i]), 64, y, 3);
      } else {
        fonts[0].drawText(graphics, GameUtils.getText(rowFlags[i]) + GameUtils.getText(suffixId), 64, y, 3);
      }

      // Rows are 13 pixels apart, the same spacing runSubmenuFrame uses to place the arrows.
      y += 13;
    }

  }
}
