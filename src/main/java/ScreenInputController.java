/**
 * Turns touch input on a rotated 400 by 240 canvas into synthesized keypad key events for the
 * game. The pressAt, dragAt and hoverAt callbacks rotate and store the latest pointer position and
 * phase. update runs once per frame: it rebuilds the touch layout when the screen id changes, then
 * hit-tests that pointer against the static buttons table and the regions cache. A hit calls the
 * game's keyPressed, and holdButton queues the matching keyReleased for the next update, so a tap
 * becomes a one-frame key press. Region hits also write selection fields on GameState.
 */
public final class ScreenInputController implements Updatable {

   /**
    * Current engine state reference.
    */
   private static GameState game;

   /**
    * Screen id tracked from the active engine state.
    */
   private int lastScreen = -1;

   /**
    * Any value other than -1 makes the next update rebuild the layout as if the screen had
    * changed; update then puts it back to -1.
    */
   private int pendingKey = -1;
   /**
    * Works like pendingKey: a value other than -1 triggers one rebuild on the next update and is
    * then reset to -1.
    */
   private int pendingSelect = -1;

   /**
    * Each update overwrites this with its rebuild decision; true means the per-screen layout step
    * runs this frame, so the initial true has no lasting effect.
    */
   private boolean changed = true;
   /**
    * Pointer phase read by handlePointer and dispatchRegionClick: 2 after pressAt, 1 after dragAt,
    * 0 after hoverAt. A value of -1 means no pending event, and both hit tests then do nothing.
    * resetPointer sets -1 after a button or region fires, so one event fires once.
    */
   private int pointerState = -1;
   /**
    * One flag per buttons row. holdButton sets the flag for the row whose key code was just
    * pressed, and the next update sends keyReleased for that code and clears the flag. Each tap
    * therefore becomes a press followed by a release one frame later.
    */
   private boolean[] keyHeld = new boolean[14];

   /**
    * While true, update only counts repeatCountdown down and returns early. Key releases, layout
    * and hit testing all wait until the deferred press fires.
    */
   private boolean repeating = false;
   /**
    * Frames left before a deferred press; handlePointer seeds it from the button's repeatDelay
    * column. With a delay of 3, three updates take it to 2, 1 and 0 and return early. The fourth
    * update takes it to -1 and sends the key.
    */
   private int repeatCountdown = -1;
   /**
    * Chooses what update does when the countdown expires: 1 presses the key of activeButton, 2
    * presses key code 0. handlePointer only ever sets 1.
    */
   private int repeatMode = 0;
   /**
    * resetPointer sets this to -1, and update decrements it on frames without a rebuild. update
    * runs each screen's per-frame hit-test step only while it is negative. That includes the
    * rebuild frame itself, because resetPointer runs during the reset.
    */
   private int idleFrames = 0;

   /**
    * [0]=x, [1]=y, [2]=w, [3]=h, [4]=keyCode, [5]=state, [6]=mode, [7]=repeatDelay
    * State: 0=inactive, 1=idle, 2=pressed
    * Mode: 0=key held while touched, 1=fires on release, 2=fires on press
    */
   private static int[][] buttons = {
      {-1, -1, -1, -1, 48, 0, 0, 0},
      {-1, -1, -1, -1, 49, 0, 0, 0},
      {-1, -1, -1, -1, 50, 0, 0, 0},
      {-1, -1, -1, -1, 51, 0, 0, 0},
      {-1, -1, -1, -1, 52, 0, 0, 0},
      {-1, -1, -1, -1, 53, 0, 0, 0},
      {-1, -1, -1, -1, 54, 0, 0, 0},
      {-1, -1, -1, -1, 55, 0, 0, 0},
      {-1, -1, -1, -1, 56, 0, 0, 0},
      {-1, -1, -1, -1, 57, 0, 0, 0},
      {-1, -1, -1, -1, 35, 0, 0, 0},
      {-1, -1, -1, -1, 42, 0, 0, 0},
      {-1, -1, -1, -1, -6, 0, 0, 0},
      {-1, -1, -1, -1, -7, 0, 0, 0},
   };

   /**
    * Row of buttons whose press is deferred. update reads it when the countdown expires, to get
    * the key code and the row whose state it restores.
    */
   private int activeButton = -1;
   /**
    * State written back into the deferred button's state column when activeFlags bit 2 is set;
    * handlePointer sets 1, the idle state.
    */
   private int activeKeyMode = -1;
   /**
    * Bits for the deferred press: 1 resets the pointer, 2 restores the row state from
    * activeKeyMode, and 4 holds the key for release on the next update. handlePointer uses 7,
    * which sets all three.
    */
   private int activeFlags = 0;
   /**
    * Number of regions in use; addRegion stops adding once this reaches 20.
    */
   private int regionCount;
   /**
    * Flat region cache with five ints per region: x, y, width, height and the key code sent on
    * release. That gives room for 20 regions, and region i starts at index i*5.
    */
   private int[] regions = new int[100];
   /**
    * Region under the last press or hover, or -1 after resetRegions. dispatchRegionClick fires a
    * release only when it lands on this same region, so a press on one item and a release on
    * another sends no key.
    */
   private static int hoveredRegion;
   /**
    * Read by updateSoftkeys to decide whether buttons row 12 gets a rectangle; setSoftkeyFlags
    * writes this field and rightSoftkeyEnabled.
    */
   private boolean leftSoftkeyEnabled = false;
   /**
    * Same role as leftSoftkeyEnabled, for buttons row 13.
    */
   private boolean rightSoftkeyEnabled = false;

   /**
    * Set while a synthesized key event is being delivered to the game.
    */
   public static boolean dispatching = false;

   /**
    * Records a press (state 2). On screen 23 the raw point is first turned into (240-(y+1), x),
    * which transformPoint then maps to (x, y+1): a touch at (10, 20) becomes (219, 10) and then
    * (10, 21). On other screens (10, 20) maps straight to (20, 230). The mapped point is stored
    * for update and also passed to InputDispatcher.handlePress.
    */
   final void pressAt(int x, int y) {
      if (GameState.screen == 23) {
         int t = x;
         x = 240 - (y + 1);
         y = t;
      }

      int[] pt = transformPoint(x, y);
      int tx = pt[0];
      int ty = pt[1];
      pointerX = tx;
      pointerY = ty;
      pointerState = 2;

      InputDispatcher.handlePress(pointerX, pointerY);
   }

   /**
    * Same mapping as pressAt, but records state 1 and forwards the point to
    * InputDispatcher.handleRelease. handlePointer and dispatchRegionClick treat state 1 as the
    * release that fires mode 0 and mode 1 buttons and regions.
    */
   final void dragAt(int x, int y) {
      if (GameState.screen == 23) {
         int t = x;
         x = 240 - (y + 1);
         y = t;
      }

      int[] pt = transformPoint(x, y);
      int tx = pt[0];
      int ty = pt[1];
      pointerX = tx;
      pointerY = ty;
      pointerState = 1;

      InputDispatcher.handleRelease(pointerX, pointerY);
   }

   /**
    * Same mapping as pressAt, but records state 0 and forwards the point to
    * InputDispatcher.handleDrag. The hit tests treat state 0 like a press for highlighting.
    */
   final void hoverAt(int x, int y) {
      if (GameState.screen == 23) {
         int t = x;
         x = 240 - (y + 1);
         y = t;
      }

      int[] pt = transformPoint(x, y);
      int tx = pt[0];
      int ty = pt[1];
      pointerX = tx;
      pointerY = ty;
      pointerState = 0;

      InputDispatcher.handleDrag(pointerX, pointerY);
   }

   /**
    * Main controller update loop.
    */
   public final void update() {
      // A deferred press blocks the whole frame until it fires. On the frame it fires, the rest of
      // update still runs in the same call.
      if (repeating) {
         repeatCountdown--;
         if (repeatCountdown >= 0) {
            return;
         }
         repeating = false;
         // With flags 7 from handlePointer, the key is pressed and the pointer is cleared so the
         // event is not seen again. The row's state is then set back to activeKeyMode, and the key
         // is held so the following update releases it.
         if (repeatMode == 1) {
            ScreenInputController self = this;
            int btn = activeButton;
            pressKey(buttons[btn][4]);
            if ((self.activeFlags & 1) != 0) {
               self.resetPointer();
            }
            if ((self.activeFlags & 2) != 0) {
               buttons[btn][5] = self.activeKeyMode;
            }
            if ((self.activeFlags & 4) != 0) {
               self.holdButton(buttons[btn][4]);
            }

         } else if (repeatMode == 2) {
            pressKey(0);
            holdButton(0);
         }
      }

      // Releases keys pressed on the previous frame. This runs before any new hit test, so a key
      // that holdButton marks later in this update is released on the next update, not now.
      for (int i = 0; i < 14; i++) {
         if (keyHeld[i]) {
            releaseKey(buttons[i][4]);
            pointerState = -1;
            keyHeld[i] = false;
         }
      }

      // A rebuild is needed when GameState.screen differs from the screen seen last frame, or when
      // either pending field was set. Because lastScreen starts at -1, the first update rebuilds
      // unless the screen id is itself -1.
      boolean needsResync = false;
      int currentScreen = GameState.screen;
      if (currentScreen != lastScreen) {
         lastScreen = currentScreen;
         needsResync = true;
      }
      if (-1 != pendingKey) {
         pendingKey = -1;
         needsResync = true;
      }
      if (-1 != pendingSelect) {
         pendingSelect = -1;
         needsResync = true;
      }

      changed = needsResync;
      if (changed) {
         // Clears pointer and regions and zeroes every button column except the key code (column
         // 4), so old rectangles, modes and repeat delays do not carry into the new screen. It
         // also resets TouchLayer and disables both softkeys. Any exception here is dropped, and
         // the per-screen layout below still runs.
         try {
            resetPointer();
            resetRegions();
            for (int i = 0; i < buttons.length; i++) {
               for (int j = 0; j < buttons[i].length; j++) {
                  if (j != 4) {
                     buttons[i][j] = 0;
                  }
               }
            }
            TouchLayer.reset();
            setSoftkeyFlags(false, false);
            for (int i = 0; i < buttons.length; i++) {
               clearButtonState(i);
            }
         } catch (Exception e) {
         }

      } else {
         // No rebuild this frame, so the counter keeps going down. resetPointer puts it at -1
         // during a rebuild, so the per-frame step below also runs on the rebuild frame, right
         // after the layout.
         idleFrames--;
      }
      // Each case runs its layout method only on a rebuild frame. Then, while idleFrames is
      // negative, it runs a per-frame step that hit-tests buttons (handlePointer), regions
      // (dispatchRegionClick), or both. Screen ids with no case, such as 23, get no layout and no
      // hit testing.
      switch (lastScreen) {
         case 3:
            if (changed) {
               layoutScreen3();
               updateSoftkeys();
            }
            if (idleFrames < 0) {
               finishScreen3();
               return;
            }
            break;
         case 4:
            if (changed) {
               layoutScreen4();
               updateSoftkeys();
            }
            if (idleFrames < 0) {
               finishScreen4();
            }
            break;
         case 5:
            if (changed) {
               layoutScreen5();
               updateSoftkeys();
            }
            if (idleFrames < 0) {
               finishScreen5();
               return;
            }
            break;
         case 6:
            if (changed) {
               layoutScreen6();
               updateSoftkeys();
            }
            // Screens 6 and 7 run handlePointer and then dispatchRegionClick inline, the same
            // sequence finishScreen3 uses.
            if (idleFrames < 0) {
               ScreenInputController self = this;
               handlePointer();
               self.dispatchRegionClick();
               return;
            }
            break;
         case 7:
            if (changed) {
               layoutScreen7();
               updateSoftkeys();
            }
            if (idleFrames < 0) {
               ScreenInputController self = this;
               handlePointer();
               self.dispatchRegionClick();
               return;
            }
            break;
         case 8:
            if (changed) {
               layoutScreen8();
               updateSoftkeys();
            }
            if (idleFrames < 0) {
               finishScreen8();
               return;
            }
            break;
         // Screen 9 has no layout step. finishScreen9 adds its full-screen button each frame once
         // GameState.canContinue() returns true.
         case 9:
            if (changed) {
               updateSoftkeys();
            }
            if (idleFrames < 0) {
               finishScreen9();
               return;
            }
            break;
         case 12:
            if (changed) {
               layoutScreen12();
               updateSoftkeys();
            }
            if (idleFrames < 0) {
               finishScreen12();
               return;
            }
            break;
         case 13:
            if (changed) {
               layoutScreen13();
               updateSoftkeys();
            }
            if (idleFrames < 0) {
               handlePointer();
               return;
            }
            break;
         case 14:
            if (changed) {
               layoutScreen14();
               updateSoftkeys();
            }
            if (idleFrames < 0) {
               handlePointer();
               return;
            }
            break;
         case 15:
            if (changed) {
               layoutScreen15();
               updateSoftkeys();
            }
            if (idleFrames < 0) {
               finishScreen15();
               return;
            }
            break;
         case 16:
            if (changed) {
               layoutScreen16();
               updateSoftkeys();
            }
            if (idleFrames < 0) {
               finishScreen16();
               return;
            }
            break;
         case 17:
            if (changed) {
               layoutScreen17();
               updateSoftkeys();
            }
            if (idleFrames < 0) {
               finishScreen17();
               return;
            }
            break;
         case 18:
            if (changed) {
               layoutScreen18();
               updateSoftkeys();
            }
            if (idleFrames < 0) {
               finishScreen18();
               return;
            }
            break;
         case 19:
            if (changed) {
               layoutScreen19();
               updateSoftkeys();
            }
            if (idleFrames < 0) {
               finishScreen19();
               return;
            }
            break;
         case 20:
            if (changed) {
               layoutScreen20();
               updateSoftkeys();
            }
            if (idleFrames < 0) {
               finishScreen20();
               return;
            }
            break;
         case 21:
            if (changed) {
               layoutScreen21();
               updateSoftkeys();
            }
            if (idleFrames < 0) {
               ScreenInputController self = this;
               handlePointer();
               return;
            }
            break;
         case 22:
            if (changed) {
               layoutScreen22();
               updateSoftkeys();
            }
            if (idleFrames < 0) {
               finishScreen22();
               return;
            }
            break;
         case 24:
            if (changed) {
               layoutScreen24();
               updateSoftkeys();
            }
            if (idleFrames < 0) {
               finishScreen24();
               return;
            }
            break;
         case 25:
            if (changed) {
               layoutScreen25();
               updateSoftkeys();
            }
            if (idleFrames < 0) {
               finishScreen25();
               return;
            }
            break;
         case 26:
            if (changed) {
               layoutScreen26();
               updateSoftkeys();
            }
            if (idleFrames < 0) {
               ScreenInputController self = this;
               handlePointer();
               return;
            }
            break;
         case 27:
            if (changed) {
               layoutScreen27();
               updateSoftkeys();
            }
            if (idleFrames < 0) {
               finishScreen27();
               return;
            }
            break;
         case 28:
            if (changed) {
               layoutScreen28();
               updateSoftkeys();
            }
            if (idleFrames < 0) {
               finishScreen28();
               return;
            }
            break;
         case 29:
            if (changed) {
               layoutScreen29();
               updateSoftkeys();
            }
            if (idleFrames < 0) {
               finishScreen29();
               return;
            }
            break;
         // Screen 30 builds nothing on the rebuild frame beyond disabled softkeys. Each frame it
         // enables only the left softkey when GameState.subState is 13, otherwise only the right
         // one, and places them before hit testing.
         case 30:
            if (changed) {
               updateSoftkeys();
            }
            if (idleFrames < 0) {
               ScreenInputController self = this;
               if (GameState.subState == 13) {
                  self.setSoftkeyFlags(true, false);
               } else {
                  self.setSoftkeyFlags(false, true);
               }
               self.updateSoftkeys();
               self.handlePointer();
               return;
            }
            break;
         case 31:
            if (changed) {
               layoutScreen31();
               updateSoftkeys();
            }
            if (idleFrames < 0) {
               layoutScreen31Alt();
               return;
            }
            break;
         // Screen 32 starts with the left softkey and a full-screen mode 0 button on row 5. The
         // per-frame step on the same frame already turns row 5 into a mode 1 button, via
         // layoutScreen32.
         case 32:
            if (changed) {
               ScreenInputController self = this;
               setSoftkeyFlags(true, false);
               self.updateSoftkeys();
               setButton(5, 0, 0, 400, 240, 0);
               updateSoftkeys();
            }
            if (idleFrames < 0) {
               layoutScreen32();
               return;
            }
            break;
         case 33:
            if (changed) {
               layoutScreen33();
               updateSoftkeys();
            }
            if (idleFrames < 0) {
               layoutScreen33Alt();
               return;
            }
            break;
         case 34:
            if (changed) {
               layoutScreen34();
               updateSoftkeys();
            }
            if (idleFrames < 0) {
               layoutScreen34Alt();
               return;
            }
            break;
         case 35:
            if (changed) {
               layoutScreen35();
               updateSoftkeys();
            }
            if (idleFrames < 0) {
               handlePointer();
               return;
            }
            break;
         case 36:
            if (changed) {
               layoutScreen36();
               updateSoftkeys();
            }
            if (idleFrames < 0) {
               handlePointer();
               return;
            }
            break;
         case 37:
            if (changed) {
               layoutScreen37();
               updateSoftkeys();
            }
            if (idleFrames < 0) {
               finishScreen37();
               return;
            }
            break;
         case 38:
            if (changed) {
               layoutScreen38();
               updateSoftkeys();
            }
            if (idleFrames < 0) {
               finishScreen38();
               return;
            }
            break;
         case 39:
            if (changed) {
               layoutScreen39();
               updateSoftkeys();
            }
            if (idleFrames < 0) {
               layoutScreen39Alt();
               return;
            }
            break;
         case 40:
            if (changed) {
               layoutScreen40();
               updateSoftkeys();
            }
            if (idleFrames < 0) {
               layoutScreen40Alt();
               return;
            }
            break;
         case 41:
            if (changed) {
               layoutScreen41();
               updateSoftkeys();
            }
            if (idleFrames < 0) {
               layoutScreen41Alt();
               return;
            }
            break;
         // Screens 42 and 43 get only a full-screen mode 0 button on row 5 and no softkeys.
         case 42:
            if (changed) {
               setButton(5, 0, 0, 400, 240, 0);
               updateSoftkeys();
            }
            if (idleFrames < 0) {
               handlePointer();
               return;
            }
            break;
         case 43:
            if (changed) {
               setButton(5, 0, 0, 400, 240, 0);
               updateSoftkeys();
            }
            if (idleFrames < 0) {
               handlePointer();
               return;
            }
            break;
         case 44:
            if (changed) {
               layoutScreen44();
               updateSoftkeys();
            }
            if (idleFrames < 0) {
               finishScreen44();
               return;
            }
            break;
         case 45:
            if (changed) {
               layoutScreen45();
               updateSoftkeys();
            }
            if (idleFrames < 0) {
               finishScreen45();
               return;
            }
            break;
         case 46:
            if (changed) {
               layoutScreen46();
               updateSoftkeys();
            }
            if (idleFrames < 0) {
               finishScreen46();
               return;
            }
            break;
         case 47:
            if (changed) {
               layoutScreen47();
               updateSoftkeys();
            }
            if (idleFrames < 0) {
               handlePointer();
               return;
            }
            break;
         case 48:
            if (changed) {
               layoutScreen48();
               updateSoftkeys();
            }
            if (idleFrames < 0) {
               finishScreen48();
               return;
            }
            break;
         case 49:
            if (changed) {
               layoutScreen49();
               updateSoftkeys();
            }
            if (idleFrames < 0) {
               finishScreen49();
               return;
            }
            break;
         case 50:
            if (changed) {
               layoutScreen50();
               updateSoftkeys();
            }
            if (idleFrames < 0) {
               finishScreen50();
               return;
            }
            break;
         case 51:
            if (changed) {
               layoutScreen51();
               updateSoftkeys();
            }
            if (idleFrames < 0) {
               finishScreen51();
               return;
            }
            break;
         case 52:
            if (changed) {
               layoutScreen52();
               updateSoftkeys();
            }
            if (idleFrames < 0) {
               finishScreen52();
               return;
            }
            break;
         // Screen 53 only clears regions here; finishScreen53 adds them each frame according to
         // GameState.popupType.
         case 53:
            if (changed) {
               resetRegions();
               updateSoftkeys();
            }
            if (idleFrames < 0) {
               finishScreen53();
               return;
            }
            break;
         case 54:
            if (changed) {
               layoutScreen54();
               updateSoftkeys();
            }
            if (idleFrames < 0) {
               layoutScreen54Alt();
               return;
            }
            break;
         case 55:
            if (changed) {
               layoutScreen55();
               updateSoftkeys();
            }
            if (idleFrames < 0) {
               handlePointer();
               return;
            }
            break;
         default:
            break;
      }
   }

   /**
    * Inject a key press event through the LCDUI dispatch chain.
    */
   private static void pressKey(int keyCode) {
      // dispatching stays true only for the duration of the game's keyPressed call. Code reached
      // from that call can use it to tell a synthesized press from a real one.
      dispatching = true;
      game.keyPressed(keyCode);
      dispatching = false;
   }

   /**
    * Inject a key release event through the LCDUI dispatch chain.
    */
   private static void releaseKey(int keyCode) {
      dispatching = true;
      game.keyReleased(keyCode);
      dispatching = false;
   }

   /**
    * Mark a button as held for automatic release on the next update.
    */
   private void holdButton(int keyCode) {
      // Marks the first row whose key code matches; a code not in the table marks nothing. Regions
      // send 53, the code in row 5, so a region key is released through row 5's flag.
      for (int i = 0; i < 14; i++) {
         if (buttons[i][4] == keyCode) {
            keyHeld[i] = true;
            return;
         }
      }
   }

   /**
    * Resets the pointer tracking values.
    */
   private void resetPointer() {
      // The value -9999 puts the stored point outside every rectangle, and state -1 makes both hit
      // tests skip, so an event that has fired is not acted on again. It also sets idleFrames to
      // -1, which enables the per-frame step in update.
      pointerX = -9999;
      pointerY = -9999;
      pointerState = -1;
      idleFrames = -1;
   }

   /**
    * Clears the touch button state.
    *
    * @param index button index
    */
   private static void clearButtonState(int index) {
      // State 0 means inactive: handlePointer skips the row and isKeyHeld reports false. The
      // rectangle is kept, but a later setButton call overwrites it anyway.
      buttons[index][5] = 0;
   }

   /**
    * Stores a generic touch button rectangle.
    */
   private static void setButton(int index, int x, int y, int width, int height, int mode) {
      // Overwrites the rectangle, sets state 1 (active and idle) and sets the mode. The key code
      // and repeat delay columns are left as they are. Calling this every frame, as several
      // per-frame steps do, puts a pressed row back to 1 before handlePointer runs.
      buttons[index][0] = x;
      buttons[index][1] = y;
      buttons[index][2] = width;
      buttons[index][3] = height;
      buttons[index][5] = 1;
      buttons[index][6] = mode;
   }

   /**
    * Stores a default sized control rectangle.
    */
   private static void setButtonDefaultSize(int index, int x, int y, int width, int height) {
      // The size is fixed at 100 by 50 and the mode at 1 (fires on release); only index, x and y
      // shape the result.
      setButton(index, x, y, 100, 50, 1);
   }

   /**
    * Stores a touch button rectangle from sprite data.
    */
   private static void setSpriteButton(int index, SpriteLayout sprite, int spriteId, int x, int y, int mode) {
      // When the sprite frame defines at least one rectangle, getRect's x and y offsets are added
      // to the draw position and its width and height are used as they are. Otherwise getBounds
      // yields two corners, and width and height are their differences. For example, corners (10,
      // 20) and (60, 45) give a 50 by 25 button at (10, 20).
      int[] bounds = new int[4];
      sprite.getBounds(bounds, spriteId, x, y);
      if (sprite.getRectCount(spriteId) > 0) {
         int[] boundsX = new int[4];
         sprite.getRect(spriteId, boundsX);
         bounds[0] = x + boundsX[0];
         bounds[1] = y + boundsX[1];
         bounds[2] = boundsX[2];
         bounds[3] = boundsX[3];
      } else {
         int[] boundsX = new int[4];
         sprite.getBounds(boundsX, spriteId, x, y);
         bounds[0] = boundsX[0];
         bounds[1] = boundsX[1];
         bounds[2] = boundsX[2] - boundsX[0];
         bounds[3] = boundsX[3] - boundsX[1];
      }
      setButton(index, bounds[0], bounds[1], bounds[2], bounds[3], mode);
   }

   /**
    * Updates the touch button states from the last pointer event.
    */
   private void handlePointer() {
      // Makes one pass over all rows in table order, acting only on active rows (state above 0)
      // and only when a pointer event is pending. The point is read into locals first. When a row
      // fires, resetPointer sets pointerState to -1, so later rows in the same pass stop reacting.
      // Edges count as inside: with x 0 and width 400, both 0 and 400 hit.
      int pX = pointerX;
      int pY = pointerY;
      ScreenInputController self = this;
      if (pointerState != -1) {
         for (int i = 0; i < buttons.length; i++) {
            int mode = buttons[i][6];
            boolean active = buttons[i][5] > 0;
            if (!active) {
               continue;
            }

            // Mode 0 acts like a physical key. It sends keyPressed once when a press or hover is
            // inside (state becomes 2), and keyReleased when state 1 arrives inside. It also sends
            // keyReleased when the point is outside while the row is pressed. holdButton is not
            // used for this mode.
            switch (mode) {
               case 0:
                  if (pX >= buttons[i][0] && pX <= buttons[i][0] + buttons[i][2]
                          && pY >= buttons[i][1] && pY <= buttons[i][1] + buttons[i][3]) {
                     if (self.pointerState == 1) {
                        releaseKey(buttons[i][4]);
                        self.pointerState = -1;
                        buttons[i][5] = 1;
                        self.resetPointer();
                     } else if (self.pointerState == 2 || self.pointerState == 0) {
                        if (buttons[i][5] != 2) {
                           pressKey(buttons[i][4]);
                        }
                        buttons[i][5] = 2;
                     }
                  } else {
                     if (buttons[i][5] == 2) {
                        releaseKey(buttons[i][4]);
                     }
                     buttons[i][5] = 1;
                  }
                  break;
               // Mode 1 only shows the pressed state on press or hover and fires on state 1 inside
               // the rectangle. With a repeat delay above 0 the press is handed to update's
               // countdown. Otherwise the key is pressed now and released on the next update
               // through holdButton.
               case 1:
                  if (pX >= buttons[i][0] && pX <= buttons[i][0] + buttons[i][2]
                          && pY >= buttons[i][1] && pY <= buttons[i][1] + buttons[i][3]) {
                     if (self.pointerState == 1) {
                        if (buttons[i][7] > 0) {
                           self.repeating = true;
                           self.repeatMode = 1;
                           self.repeatCountdown = buttons[i][7];
                           self.activeButton = i;
                           self.activeKeyMode = 1;
                           self.activeFlags = 7;
                        } else {
                           pressKey(buttons[i][4]);
                           self.resetPointer();
                           buttons[i][5] = 1;
                           self.holdButton(buttons[i][4]);
                        }
                     } else if (self.pointerState == 2 || self.pointerState == 0) {
                        buttons[i][5] = 2;
                     }
                  } else {
                     buttons[i][5] = 1;
                  }
                  break;
               // Mode 2 fires on state 2 inside the rectangle. After an immediate fire,
               // resetPointer has already set pointerState to -1, so the check below leaves the
               // row idle. With a deferred fire the pointer is untouched, and the row shows
               // pressed until the countdown ends.
               case 2:
                  if (pX >= buttons[i][0] && pX <= buttons[i][0] + buttons[i][2]
                          && pY >= buttons[i][1] && pY <= buttons[i][1] + buttons[i][3]) {
                     if (self.pointerState == 2) {
                        if (buttons[i][7] > 0) {
                           self.repeating = true;
                           self.repeatMode = 1;
                           self.repeatCountdown = buttons[i][7];
                           self.activeButton = i;
                           self.activeKeyMode = 1;
                           self.activeFlags = 7;
                        } else {
                           pressKey(buttons[i][4]);
                           self.resetPointer();
                           self.holdButton(buttons[i][4]);
                           buttons[i][5] = 1;
                        }
                     }
                     if (self.pointerState == 2 || self.pointerState == 0) {
                        buttons[i][5] = 2;
                     }
                  } else {
                     buttons[i][5] = 1;
                  }
                  break;
            }
         }
      }
   }

   /**
    * Returns whether an input target is currently held.
    */
   public static boolean isKeyHeld(int index) {
      // True only while the row's state is 2. The per-frame steps of screens 31 to 34 and 39 to 41
      // check row 12, the left softkey. An index outside 0 to 13 throws.
      return buttons[index][5] == 2;
   }

   /**
    * Resets the sprite region cache.
    */
   private void resetRegions() {
      // Only the count is reset; old entries stay in the array and are overwritten as addRegion
      // appends. Clearing hoveredRegion stops a release from matching a region from the previous
      // layout.
      regionCount = 0;
      hoveredRegion = -1;
   }

   /**
    * Adds a sprite region to the tracking cache.
    */
   private void addRegion(int x, int y, int width, int height) {
      // Regions past the 20th are dropped without notice. Every region gets key code 53, row 5's
      // code, so any region release sends the same key. The game then reads which item was chosen
      // from the GameState fields that dispatchRegionClick sets.
      if (regionCount < 20) {
         int index = regionCount * 5;
         regions[index] = x;
         regions[index + 1] = y;
         regions[index + 2] = width;
         regions[index + 3] = height;
         regions[index + 4] = 53;
         regionCount++;
      }
   }

   /**
    * Adds a sprite tracking region using sprite bounds.
    */
   private void addSpriteRegion(SpriteLayout sprite, int spriteId, int x, int y) {
      // Uses the same rectangle rule as setSpriteButton, but feeds addRegion instead of a button
      // row.
      int[] bounds = new int[4];
      sprite.getBounds(bounds, spriteId, x, y);
      if (sprite.getRectCount(spriteId) > 0) {
         int[] boundsX = new int[4];
         sprite.getRect(spriteId, boundsX);
         bounds[0] = x + boundsX[0];
         bounds[1] = y + boundsX[1];
         bounds[2] = boundsX[2];
         bounds[3] = boundsX[3];
      } else {
         int[] boundsX = new int[4];
         sprite.getBounds(boundsX, spriteId, x, y);
         bounds[0] = boundsX[0];
         bounds[1] = boundsX[1];
         bounds[2] = boundsX[2] - boundsX[0];
         bounds[3] = boundsX[3] - boundsX[1];
      }
      addRegion(bounds[0], bounds[1], bounds[2], bounds[3]);
   }

   /**
    * Checks if the sprite button was clicked.
    */
   private int dispatchRegionClick() {
      // Finds the first region, in insertion order, that contains the point, using half-open
      // bounds: x runs from rx up to but not including rx+rw. Press and hover move the highlight
      // and the preview selection. State 1 commits the selection and sends key 53 when it lands on
      // the region that was pressed. A miss clears the screen's selection field. Returns the hit
      // index or -1, and returns -1 without any change when no event is pending.
      int pX = this.pointerX;
      int pY = this.pointerY;
      int px = pX;
      ScreenInputController self = this;
      if (pointerState == -1) {
         return -1;
      }
      int hit = -1;
      int i = 0;
      int offset = 0;
      while (i < self.regionCount) {
         int rx = self.regions[offset];
         int ry = self.regions[offset + 1];
         int rw = self.regions[offset + 2];
         int rh = self.regions[offset + 3];
         offset += 5;
         if (px >= rx && pY >= ry && px < rx + rw && pY < ry + rh) {
            hit = i;
            break;
         }
         i++;
      }
      if (hit >= 0) {
         switch (self.pointerState) {
            case 0:
            case 2:
               hoveredRegion = hit;
               int regionIdx = hit;
               GameState.highlightedIndex = hit;
               // Screens 3 and 4 treat regions 0 and 1 as a two-way choice: region 0 sets
               // confirmSelected true and region 1 sets it false.
               if (GameState.screen == 3 || GameState.screen == 4) {
                  if (regionIdx == 0) {
                     GameState.confirmSelected = true;
                  } else if (regionIdx == 1) {
                     GameState.confirmSelected = false;
                  }
               } else if (GameState.screen == 22 || GameState.screen == 15) {
                  GameState.listSelection = regionIdx;
               } else if (GameState.screen == 19) {
                  GameState.optionIndex = regionIdx;
               } else if (GameState.screen == 45) {
                  // On list screens, a press only flags selectionPending when the touched item
                  // differs from the current one; the value itself changes on release. For
                  // example, with levelIndex 2, pressing region 4 sets pending and leaves
                  // levelIndex at 2. Touching the current item clears the flag.
                  if (GameState.levelIndex != regionIdx) {
                     GameState.selectionPending = true;
                  } else {
                     GameState.selectionPending = false;
                     GameState.levelIndex = regionIdx;
                  }
               } else if (GameState.screen == 50) {
                  if (GameState.pageIndex != regionIdx) {
                     GameState.selectionPending = true;
                  } else {
                     GameState.selectionPending = false;
                     GameState.pageIndex = regionIdx;
                  }
               } else if (GameState.screen == 48|| GameState.screen == 16 || GameState.screen == 29) {
                  // Screen 29 lists are scrolled, so the slot is scrollOffset plus the region
                  // index: offset 6 and region 1 give slot 7.
                  int slot = GameState.screen == 29 ? GameState.scrollOffset + regionIdx : regionIdx;
                  if (GameState.selectedSlot != slot) {
                     GameState.selectionPending = true;
                  } else {
                     GameState.selectionPending = false;
                     GameState.selectedSlot = slot;
                  }
               } else if (GameState.screen == 49) {
                  if (GameState.rowIndex != regionIdx) {
                     GameState.selectionPending = true;
                  } else {
                     GameState.selectionPending = false;
                     GameState.rowIndex = regionIdx;
                     // Each row spans 6 entries, so row 3 gives rowOffset 18.
                     GameState.rowOffset = regionIdx * 6;
                  }
               } else if (GameState.screen == 52) {
                  // With the third tab shown, regions 0 to 2 are tabs and region 3 onward are
                  // entries. Region 5, for example, means entryIndex 2 and focusIndex 6, which is
                  // region + 1. Without the third tab, regions 0 and 1 are tabs and region 2 is
                  // entry 0 with focusIndex 4, region + 2. A press on a locked third tab returns
                  // after the highlight is set but before any selection field changes.
                  if (GameState.thirdTabShown) {
                     if (regionIdx == 2 && GameState.isTabLocked()) {
                        return hit;
                     }
                     if (regionIdx < 3) {
                        GameState.selectedTab = regionIdx;
                        GameState.focusIndex = 0;
                     } else if (GameState.focusIndex != regionIdx + 1) {
                        GameState.selectionPending = true;
                     } else {
                        GameState.selectionPending = false;
                        GameState.entryIndex = regionIdx - 3;
                        GameState.focusIndex = 4 + GameState.entryIndex;
                     }
                  } else if (regionIdx < 2) {
                     GameState.selectedTab = regionIdx;
                     GameState.focusIndex = 0;
                  } else if (GameState.focusIndex != regionIdx + 2) {
                     GameState.selectionPending = true;
                  } else {
                     GameState.selectionPending = false;
                     GameState.entryIndex = regionIdx - 2;
                     GameState.focusIndex = 4 + GameState.entryIndex;
                  }
               } else {
                  // Screens without a specific mapping move the generic menuCursor.
                  GameState.menuCursor = regionIdx;
               }
               break;
            case 1:
               // A release counts only if it ends on the region that was last pressed and lies
               // strictly inside it. Unlike the search above, this test also excludes the left and
               // top edges. A release that hit a different region clears the pointer and sends
               // nothing.
               if (hoveredRegion == hit) {
                  int rx = self.regions[hit * 5];
                  int ry = self.regions[hit * 5 + 1];
                  int rw = self.regions[hit * 5 + 2];
                  int rh = self.regions[hit * 5 + 3];
                  if (self.pointerX > rx && self.pointerY > ry
                          && self.pointerX < rx + rw && self.pointerY < ry + rh) {
                     int rgnIdx = hit;
                     // A locked tab skips the selection update but still sends the key.
                     select: {
                        if (GameState.screen == 3 || GameState.screen == 4) {
                           if (rgnIdx == 0) {
                              GameState.confirmSelected = true;
                           } else if (rgnIdx == 1) {
                              GameState.confirmSelected = false;
                           }
                        } else if (GameState.screen == 22 || GameState.screen == 15) {
                           GameState.listSelection = rgnIdx;
                        } else if (GameState.screen == 19) {
                           GameState.optionIndex = rgnIdx;
                        } else if (GameState.screen == 45) {
                           GameState.levelIndex = rgnIdx;
                        } else if (GameState.screen == 50) {
                           // Screen 50 calls GameState.onPageChanged before storing a new page
                           // index; releasing on the current page does not call it.
                           if (GameState.pageIndex != rgnIdx) {
                              GameState.onPageChanged();
                           }
                           GameState.pageIndex = rgnIdx;
                        } else if (GameState.screen == 48|| GameState.screen == 16) {
                           GameState.selectedSlot = rgnIdx;
                        } else if (GameState.screen == 29) {
                           GameState.selectedSlot = GameState.scrollOffset + rgnIdx;
                        } else if (GameState.screen == 49) {
                           GameState.rowIndex = rgnIdx;
                           GameState.rowOffset = rgnIdx * 6;
                        } else if (GameState.screen == 52) {
                           if (GameState.thirdTabShown) {
                              if (rgnIdx == 2 && GameState.isTabLocked()) {
                                 break select;
                              }
                              if (rgnIdx < 3) {
                                 GameState.selectedTab = rgnIdx;
                                 GameState.focusIndex = 0;
                              } else {
                                 GameState.entryIndex = rgnIdx - 3;
                                 GameState.focusIndex = 4 + GameState.entryIndex;
                              }
                           } else if (rgnIdx < 2) {
                              GameState.selectedTab = rgnIdx;
                              GameState.focusIndex = 0;
                           } else {
                              GameState.entryIndex = rgnIdx - 2;
                              GameState.focusIndex = 4 + GameState.entryIndex;
                           }
                        } else {
                           GameState.menuCursor = rgnIdx;
                        }
                        // The highlight is cleared once a selection is committed; the locked-tab
                        // exit skips this step as well.
                        GameState.highlightedIndex = -1;
                     }
                     // Sends the region's stored key code (53) now and marks row 5, so the next
                     // update releases it.
                     pressKey(self.regions[hit * 5 + 4]);
                     self.holdButton(self.regions[hit * 5 + 4]);
                  }
               } else {
                  self.resetPointer();
               }
         }
      } else {
         // A point outside every region clears the screen's selection: list and option screens go
         // to -1, screen 48 clears its slot, and every other screen except 24 clears the menu
         // cursor.
         if (GameState.screen == 22 || GameState.screen == 15) {
            GameState.listSelection = -1;
         } else if (GameState.screen == 19) {
            GameState.optionIndex = -1;
         } else if (GameState.screen == 48) {
            GameState.selectedSlot = -1;
         } else if (GameState.screen != 24) {
            GameState.menuCursor = -1;
         }
         GameState.highlightedIndex = -1;
      }
      return hit;
   }

   /**
    * Update the active softkeys based on the screen state.
    */
   private void updateSoftkeys() {
      // Enabled softkeys become mode 1 sprite buttons on rows 12 (left) and 13 (right), so they
      // fire on release. Disabled ones get state 0 and are ignored by handlePointer. Screens 31 to
      // 35 and 39 to 41 size the left softkey from frame 14 at layout [10][25]; all other screens
      // use frame 4 at layout [0][5].
      if (leftSoftkeyEnabled) {
         if (GameState.screen == 35 || GameState.screen == 31
                 || GameState.screen == 39 || GameState.screen == 34
                 || GameState.screen == 41 || GameState.screen == 40
                 || GameState.screen == 33 || GameState.screen == 32) {
            setSpriteButton(12, GameState.sprites[9], 14, GameState.layouts[10][25][2], GameState.layouts[10][25][3], 1);
         } else {
            setSpriteButton(12, GameState.sprites[9], 4, GameState.layouts[0][5][2], GameState.layouts[0][5][3], 1);
         }
      } else {
         clearButtonState(12);
      }
      if (rightSoftkeyEnabled) {
         setSpriteButton(13, GameState.sprites[9], 4, GameState.layouts[9][9][2], GameState.layouts[9][9][3], 1);
      } else {
         clearButtonState(13);
      }
   }

   /**
    * Rotates a touch point into canvas coordinates.
    */
   private static int[] transformPoint(int x, int y) {
      // Rotates by a quarter turn: raw y becomes x, and 240 minus raw x becomes y. Raw (0, 0)
      // lands at (0, 240) and raw (240, 400) at (400, 0), which spans the 400 by 240 rectangle the
      // full-screen buttons use.
      int[] result = new int[]{x, y};
      result[0] = y;
      result[1] = 240 - x;
      return result;
   }

   /**
    * Sets the softkey flags for left and right buttons.
    */
   private void setSoftkeyFlags(boolean left, boolean right) {
      // Only stores the flags. Nothing changes in the buttons table until updateSoftkeys runs, and
      // the callers here call it right after.
      leftSoftkeyEnabled = left;
      rightSoftkeyEnabled = right;
   }

   /**
    * Two regions sized by frame 2 of sprite set 9 at layout group 32, rows 4 and 5. Several other
    * screens use this exact pair, and on screens 3 and 4 the two regions drive confirmSelected.
    */
   private void layoutScreen3() {
      addSpriteRegion(GameState.sprites[9], 2, GameState.layouts[32][4][2], GameState.layouts[32][4][3]);
      addSpriteRegion(GameState.sprites[9], 2, GameState.layouts[32][5][2], GameState.layouts[32][5][3]);
   }

   /**
    * Runs handlePointer before dispatchRegionClick. The two regions are the only targets here,
    * since the rebuild leaves every button row inactive and this screen adds none.
    */
   private void finishScreen3() {
      handlePointer();
      dispatchRegionClick();
   }

   private void layoutScreen5() {
      addSpriteRegion(GameState.sprites[9], 2, GameState.layouts[32][4][2], GameState.layouts[32][4][3]);
      addSpriteRegion(GameState.sprites[9], 2, GameState.layouts[32][5][2], GameState.layouts[32][5][3]);
   }

   private void finishScreen5() {
      handlePointer();
      dispatchRegionClick();
   }

   private void layoutScreen6() {
      addSpriteRegion(GameState.sprites[9], 2, GameState.layouts[32][4][2], GameState.layouts[32][4][3]);
      addSpriteRegion(GameState.sprites[9], 2, GameState.layouts[32][5][2], GameState.layouts[32][5][3]);
   }

   private void layoutScreen7() {
      addSpriteRegion(GameState.sprites[9], 2, GameState.layouts[32][4][2], GameState.layouts[32][4][3]);
      addSpriteRegion(GameState.sprites[9], 2, GameState.layouts[32][5][2], GameState.layouts[32][5][3]);
   }

   private void layoutScreen8() {
      addSpriteRegion(GameState.sprites[9], 2, GameState.layouts[32][4][2], GameState.layouts[32][4][3]);
      addSpriteRegion(GameState.sprites[9], 2, GameState.layouts[32][5][2], GameState.layouts[32][5][3]);
   }

   private void finishScreen8() {
      handlePointer();
      dispatchRegionClick();
   }

   /**
    * Makes the whole canvas a mode 0 button on row 5 once GameState.canContinue() is true; before
    * that, row 5 stays inactive.
    */
   private void finishScreen9() {
      if (GameState.canContinue()) {
         setButton(5, 0, 0, 400, 240, 0);
      }
      handlePointer();
   }

   /**
    * A single full-screen mode 0 button on row 5: a touch anywhere sends row 5's key and holds it
    * until release.
    */
   private static void layoutScreen12() {
      setButton(5, 0, 0, 400, 240, 0);
   }

   private void finishScreen12() {
      handlePointer();
   }

   private static void layoutScreen13() {
      setButton(5, 0, 0, 400, 240, 0);
   }

   private static void layoutScreen14() {
      // A single sprite button on row 5 that fires on release.
      setSpriteButton(5, GameState.sprites[9], 2, GameState.layouts[28][7][2], GameState.layouts[28][7][3], 1);
   }

   /**
    * Adds one region per entry of GameState.itemTypes, at layout group 13 from row 4. The item
    * type picks the frame of sprite set 28 that sizes the region: 101 uses 14, 102 uses 16, 100
    * and 140 use 8, 103 uses 12, and other types use 0. addRegion cuts off anything past 20 items.
    */
   private void layoutScreen15() {
      int colorIndex;
      int type;
      ScreenInputController self = this;
      for (int i = 0; i < GameState.itemTypes.length; i++) {
         colorIndex = i + 4;
         type = GameState.itemTypes[i];
         if (type == 101) {
            self.addSpriteRegion(GameState.sprites[28], 14, GameState.layouts[13][colorIndex][2], GameState.layouts[13][colorIndex][3]);
         } else if (type == 102) {
            self.addSpriteRegion(GameState.sprites[28], 16, GameState.layouts[13][colorIndex][2], GameState.layouts[13][colorIndex][3]);
         } else if (type == 100 || type == 140) {
            self.addSpriteRegion(GameState.sprites[28], 8, GameState.layouts[13][colorIndex][2], GameState.layouts[13][colorIndex][3]);
         } else if (type == 103) {
            self.addSpriteRegion(GameState.sprites[28], 12, GameState.layouts[13][colorIndex][2], GameState.layouts[13][colorIndex][3]);
         } else {
            self.addSpriteRegion(GameState.sprites[28], 0, GameState.layouts[13][colorIndex][2], GameState.layouts[13][colorIndex][3]);
         }
      }

      setSoftkeyFlags(false, false);
      updateSoftkeys();

      // With keypad shortcuts on, rows 1 and 3 become 100 by 50 release buttons at (0, 0) and
      // (300, 0).
      if (GameState.keypadShortcuts) {
         setButtonDefaultSize(1, 0, 0, 100, 50);
         setButtonDefaultSize(3, 300, 0, 100, 50);
      }
   }

   /**
    * GameState.updateItemList runs after the hit tests, so any selection they made this frame is
    * already stored when it runs.
    */
   private void finishScreen15() {
      handlePointer();
      dispatchRegionClick();
      GameState.updateItemList();
   }

   /**
    * Right softkey plus four regions sized by frame 3 of sprite set 30, at layout group 15 rows 7
    * to 10. In dispatchRegionClick the region index becomes selectedSlot.
    */
   private void layoutScreen16() {
      setSoftkeyFlags(false, true);
      updateSoftkeys();
      for (int i = 0; i < 4; i++) {
         addSpriteRegion(GameState.sprites[30], 3, GameState.layouts[15][i + 7][2], GameState.layouts[15][i + 7][3]);
      }
   }

   private void finishScreen16() {
      handlePointer();
      dispatchRegionClick();
   }

   private void layoutScreen17() {
      setSoftkeyFlags(false, true);
      updateSoftkeys();
   }

   /**
    * Rebuilt every frame. With fullScreenTap, the whole canvas is one mode 0 button. Otherwise
    * rows 5 and 0 get sprite buttons and rows 2 and 8 get arrow sprites. Rows 4 and 6 are 60 by 30
    * strips at y 153 on the normal layout and are disabled on the alternate one.
    */
   private void finishScreen17() {
      if (GameState.fullScreenTap) {
         setButton(5, 0, 0, 400, 240, 0);
      } else {
         setSpriteButton(5, GameState.sprites[114], 0, GameState.layouts[24][28][2], GameState.layouts[24][28][3], 1);
         setSpriteButton(0, GameState.sprites[9], 20, GameState.layouts[24][45][2], GameState.layouts[24][45][3], 1);
         if (!GameState.altLayout) {
            setSpriteButton(2, GameState.sprites[36], 72, GameState.layouts[24][52][2], GameState.layouts[24][52][3], 1);
            setSpriteButton(8, GameState.sprites[36], 70, GameState.layouts[24][53][2], GameState.layouts[24][53][3], 1);
            setButton(4, 0, 153, 60, 30, 1);
            setButton(6, 340, 153, 60, 30, 1);
         } else {
            clearButtonState(4);
            clearButtonState(6);
            setSpriteButton(2, GameState.sprites[36], 72, GameState.layouts[24][54][2], GameState.layouts[24][54][3], 1);
            // On the alternate layout, the row 8 button moves right by 10 pixels for each unit of
            // the current sprite set's count beyond 2: a count of 5 adds 30.
            setSpriteButton(8, GameState.sprites[36], 70, GameState.layouts[24][56][2] + (GameState.sprites[GameState.currentSpriteSet()].count - 1 - 1) * 10, GameState.layouts[24][56][3], 1);
         }
      }
      handlePointer();
   }

   private void layoutScreen18() {
      addSpriteRegion(GameState.sprites[9], 2, GameState.layouts[32][4][2], GameState.layouts[32][4][3]);
      addSpriteRegion(GameState.sprites[9], 2, GameState.layouts[32][5][2], GameState.layouts[32][5][3]);
   }

   private void finishScreen18() {
      handlePointer();
      dispatchRegionClick();
   }

   /**
    * Regions are left empty here; finishScreen19 adds the five option regions during the per-frame
    * step.
    */
   private void layoutScreen19() {
      setSoftkeyFlags(false, true);
      updateSoftkeys();
      resetRegions();
   }

   /**
    * Adds five regions from layout group 16, rows 5 to 9; dispatchRegionClick uses the region
    * index as optionIndex.
    */
   private void finishScreen19() {
      for (int i = 0; i < 5; i++) {
         addSpriteRegion(GameState.sprites[9], 0, GameState.layouts[16][i + 5][2], GameState.layouts[16][i + 5][3]);
      }
      handlePointer();
      dispatchRegionClick();
   }

   private void layoutScreen20() {
      addSpriteRegion(GameState.sprites[9], 2, GameState.layouts[32][4][2], GameState.layouts[32][4][3]);
      addSpriteRegion(GameState.sprites[9], 2, GameState.layouts[32][5][2], GameState.layouts[32][5][3]);
   }

   private void finishScreen20() {
      handlePointer();
      dispatchRegionClick();
   }

   /**
    * Right softkey and two arrow buttons on rows 4 and 6, both firing on release. The per-frame
    * step only runs handlePointer, so this screen has no regions.
    */
   private void layoutScreen21() {
      setSoftkeyFlags(false, true);
      updateSoftkeys();
      setSpriteButton(4, GameState.sprites[36], 72, GameState.layouts[9][7][2], GameState.layouts[9][7][3], 1);
      setSpriteButton(6, GameState.sprites[36], 70, GameState.layouts[9][8][2], GameState.layouts[9][8][3], 1);
   }

   private void layoutScreen22() {
      setSoftkeyFlags(false, true);
      // x is 200 minus half the frame width, which centres the region on the 400-wide canvas: a
      // 120-wide frame starts at 140. Regions 0 and 1 become listSelection 0 and 1.
      addSpriteRegion(GameState.sprites[9], 0, 200 - (GameState.sprites[9].getWidth(0) / 2), GameState.layouts[16][6][3]);
      addSpriteRegion(GameState.sprites[9], 0, 200 - (GameState.sprites[9].getWidth(0) / 2), GameState.layouts[16][7][3]);
      updateSoftkeys();
   }

   private void finishScreen22() {
      handlePointer();
      dispatchRegionClick();
   }

   private void layoutScreen24() {
      ScreenInputController self = this;
      String urlSupport;
      // When the URL-SUPPORT setting is present and not "0", entries use layout group 11 from row
      // 5; otherwise they start at row 6. Either way there is one region per menu entry.
      if ((urlSupport = GameState.getSetting("URL-SUPPORT")) != null && !urlSupport.equals("0")) {
         for (int i = 0; i < GameState.menuEntries.length; i++) {
            self.addSpriteRegion(GameState.sprites[9], 0, GameState.layouts[11][i + 5][2], GameState.layouts[11][i + 5][3]);
         }
      } else {
         for (int i = 0; i < GameState.menuEntries.length; i++) {
            self.addSpriteRegion(GameState.sprites[9], 0, GameState.layouts[11][i + 6][2], GameState.layouts[11][i + 6][3]);
         }
      }
   }

   private void finishScreen24() {
      handlePointer();
      dispatchRegionClick();
   }

   private void layoutScreen25() {
      setSoftkeyFlags(false, true);
      updateSoftkeys();
   }

   /**
    * Adds regions on every per-frame step: one per entry of firstList when listMode is 0,
    * otherwise one per entry of secondList, at layout group 37 from row 5.
    */
   private void finishScreen25() {
      if (GameState.listMode == 0) {
         for (int i = 0; i < GameState.firstList.length; i++) {
            addSpriteRegion(GameState.sprites[9], 0, GameState.layouts[37][i + 5][2], GameState.layouts[37][i + 5][3]);
         }
      } else {
         for (int i = 0; i < GameState.secondList.length; i++) {
            addSpriteRegion(GameState.sprites[9], 0, GameState.layouts[37][i + 5][2], GameState.layouts[37][i + 5][3]);
         }
      }
      handlePointer();
      dispatchRegionClick();
   }

   private void layoutScreen26() {
      setSoftkeyFlags(false, true);
      updateSoftkeys();
      setSpriteButton(4, GameState.sprites[36], 72, GameState.layouts[11][22][2], GameState.layouts[11][22][3], 1);
      setSpriteButton(6, GameState.sprites[36], 70, GameState.layouts[11][23][2], GameState.layouts[11][23][3], 1);
   }

   private static void layoutScreen44() {
      setButton(5, 0, 0, 400, 240, 0);
   }

   /**
    * Right softkey, arrow buttons on rows 4 and 6, and a row 5 sprite button from sprite set 42;
    * all three fire on release.
    */
   private void layoutScreen46() {
      setSoftkeyFlags(false, true);
      updateSoftkeys();
      setSpriteButton(4, GameState.sprites[36], 72, GameState.layouts[23][38][2], GameState.layouts[23][38][3], 1);
      setSpriteButton(6, GameState.sprites[36], 70, GameState.layouts[23][39][2], GameState.layouts[23][39][3], 1);
      setSpriteButton(5, GameState.sprites[42], 0, GameState.layouts[23][32][2], GameState.layouts[23][32][3], 1);
   }

   private void finishScreen46() {
      handlePointer();
   }

   private void finishScreen44() {
      handlePointer();
   }

   private static void layoutScreen27() {
      setButton(5, 0, 0, 400, 240, 0);
   }

   private void finishScreen27() {
      handlePointer();
   }

   private static void layoutScreen28() {
      setButton(5, 0, 0, 400, 240, 0);
   }

   private void finishScreen28() {
      handlePointer();
   }

   private void layoutScreen4() {
      addSpriteRegion(GameState.sprites[9], 2, GameState.layouts[32][4][2], GameState.layouts[32][4][3]);
      addSpriteRegion(GameState.sprites[9], 2, GameState.layouts[32][5][2], GameState.layouts[32][5][3]);
   }

   private void finishScreen4() {
      handlePointer();
      dispatchRegionClick();
   }

   /**
    * Adds one region per 10 values in GameState.pageData, using integer division: 35 values give 3
    * regions, placed at layout group 22 from row 11.
    */
   private void layoutScreen45() {
      setSoftkeyFlags(false, true);
      updateSoftkeys();
      ScreenInputController self = this;
      for (int i = 0; i < GameState.pageData.length / 10; i++) {
         self.addSpriteRegion(GameState.sprites[30], 3, GameState.layouts[22][i + 11][2], GameState.layouts[22][i + 11][3]);
      }
   }

   private void finishScreen45() {
      handlePointer();
      dispatchRegionClick();
   }

   /**
    * Two slot regions from frame 0 of sprite set 28, at layout group 8 rows 5 and 6.
    */
   private void layoutScreen48() {
      setSoftkeyFlags(false, true);
      updateSoftkeys();
      for (int i = 0; i < 2; i++) {
         addSpriteRegion(GameState.sprites[28], 0, GameState.layouts[8][i + 5][2], GameState.layouts[8][i + 5][3]);
      }
   }

   private void finishScreen48() {
      handlePointer();
      dispatchRegionClick();
   }

   private void layoutScreen29() {
      resetRegions();
   }

   /**
    * resultMode 1 turns the screen into one full-screen mode 0 button, with no softkeys, arrows or
    * regions. Any other mode shows the right softkey, disables row 5, places arrow sprite buttons
    * on rows 2 and 8, and adds three regions.
    */
   private void finishScreen29() {
      if (GameState.resultMode == 1) {
         setSoftkeyFlags(false, false);
         updateSoftkeys();
         resetRegions();
         clearButtonState(2);
         clearButtonState(8);
         setButton(5, 0, 0, 400, 240, 0);
      } else {
         setSoftkeyFlags(false, true);
         updateSoftkeys();
         clearButtonState(5);
         setSpriteButton(2, GameState.sprites[36], 76, GameState.layouts[18][24][2], GameState.layouts[18][24][3], 1);
         setSpriteButton(8, GameState.sprites[36], 74, GameState.layouts[18][25][2], GameState.layouts[18][25][3], 1);
         for (int i = 0; i < 3; i++) {
            // All three regions share x from layout [18][11]. y comes from rows 15 to 17 raised by
            // 20, width is entry 5 of row 11 minus 30, and height is entry 6. Region i selects
            // slot scrollOffset + i.
            addRegion(GameState.layouts[18][11][2], GameState.layouts[18][i + 15][3] - 20, GameState.layouts[18][11][5] - 30, GameState.layouts[18][11][6]);
         }
      }
      handlePointer();
      dispatchRegionClick();
   }

   private void layoutScreen31() {
      setSoftkeyFlags(true, false);
      updateSoftkeys();
      clearButtonState(5);
   }

   /**
    * While the left softkey (row 12) is held, the full-screen row 5 button is turned off, so that
    * touch reaches only the softkey. Otherwise row 5 is placed again as a release button over the
    * whole canvas. handlePointer visits row 5 before row 12, so this check uses row 12's state
    * from the previous frame.
    */
   private void layoutScreen31Alt() {
      if (isKeyHeld(12)) {
         clearButtonState(5);
      } else {
         setButton(5, 0, 0, 400, 240, 1);
      }
      handlePointer();
   }

   /**
    * Same per-frame rule as layoutScreen31Alt, for screen 32.
    */
   private void layoutScreen32() {
      if (isKeyHeld(12)) {
         clearButtonState(5);
      } else {
         setButton(5, 0, 0, 400, 240, 1);
      }
      handlePointer();
   }

   /**
    * Starts with a mode 0 full-screen button. The per-frame step on the same frame replaces it
    * with mode 1 unless row 12 is held.
    */
   private void layoutScreen33() {
      setSoftkeyFlags(true, false);
      updateSoftkeys();
      setButton(5, 0, 0, 400, 240, 0);
   }

   private void layoutScreen33Alt() {
      if (isKeyHeld(12)) {
         clearButtonState(5);
      } else {
         setButton(5, 0, 0, 400, 240, 1);
      }
      handlePointer();
   }

   private void layoutScreen34() {
      setSoftkeyFlags(true, false);
      updateSoftkeys();
      setButton(5, 0, 0, 400, 240, 1);
   }

   /**
    * Same per-frame rule as layoutScreen31Alt, for screen 34.
    */
   private void layoutScreen34Alt() {
      if (isKeyHeld(12)) {
         clearButtonState(5);
      } else {
         setButton(5, 0, 0, 400, 240, 1);
      }
      handlePointer();
   }

   /**
    * Four mode 0 sprite buttons on rows 4, 6, 5 and 8, so these keys stay pressed while the finger
    * stays on them. Keypad shortcuts add 100 by 50 release buttons: row 1 at the top-left, and
    * rows 3, 7 and 9 at x 150 with y 0, 95 and 190.
    */
   private void layoutScreen35() {
      setSoftkeyFlags(true, false);
      updateSoftkeys();
      setSpriteButton(4, GameState.sprites[9], 6, GameState.layouts[10][26][2], GameState.layouts[10][26][3], 0);
      setSpriteButton(6, GameState.sprites[9], 8, GameState.layouts[10][27][2], GameState.layouts[10][27][3], 0);
      setSpriteButton(5, GameState.sprites[9], 10, GameState.layouts[10][29][2], GameState.layouts[10][29][3], 0);
      setSpriteButton(8, GameState.sprites[9], 12, GameState.layouts[10][28][2], GameState.layouts[10][28][3], 0);
      if (GameState.keypadShortcuts) {
         setButtonDefaultSize(1, 0, 0, 100, 50);
         setButtonDefaultSize(3, 150, 0, 100, 50);
         setButtonDefaultSize(7, 150, 95, 100, 50);
         setButtonDefaultSize(9, 150, 190, 100, 50);
      }
   }

   private static void layoutScreen36() {
      setButton(5, 0, 0, 400, 240, 0);
   }

   private void layoutScreen38() {
      addSpriteRegion(GameState.sprites[9], 2, GameState.layouts[32][4][2], GameState.layouts[32][4][3]);
      addSpriteRegion(GameState.sprites[9], 2, GameState.layouts[32][5][2], GameState.layouts[32][5][3]);
   }

   private void finishScreen38() {
      handlePointer();
      dispatchRegionClick();
   }

   private void layoutScreen37() {
      addSpriteRegion(GameState.sprites[9], 2, GameState.layouts[32][4][2], GameState.layouts[32][4][3]);
      addSpriteRegion(GameState.sprites[9], 2, GameState.layouts[32][5][2], GameState.layouts[32][5][3]);
   }

   private void finishScreen37() {
      handlePointer();
      dispatchRegionClick();
   }

   private void layoutScreen39() {
      setSoftkeyFlags(true, false);
      updateSoftkeys();
      setButton(5, 0, 0, 400, 240, 1);
   }

   /**
    * Same per-frame rule as layoutScreen31Alt, for screen 39.
    */
   private void layoutScreen39Alt() {
      if (isKeyHeld(12)) {
         clearButtonState(5);
      } else {
         setButton(5, 0, 0, 400, 240, 1);
      }
      handlePointer();
   }

   private void layoutScreen41() {
      setSoftkeyFlags(true, false);
      updateSoftkeys();
      setButton(5, 0, 0, 400, 240, 0);
   }

   /**
    * Same per-frame rule as layoutScreen31Alt, for screen 41.
    */
   private void layoutScreen41Alt() {
      if (isKeyHeld(12)) {
         clearButtonState(5);
      } else {
         setButton(5, 0, 0, 400, 240, 1);
      }
      handlePointer();
   }

   private void layoutScreen40() {
      setSoftkeyFlags(true, false);
      updateSoftkeys();
      setButton(5, 0, 0, 400, 240, 0);
   }

   /**
    * Same per-frame rule as layoutScreen31Alt, for screen 40.
    */
   private void layoutScreen40Alt() {
      if (isKeyHeld(12)) {
         clearButtonState(5);
      } else {
         setButton(5, 0, 0, 400, 240, 1);
      }
      handlePointer();
   }

   private static void layoutScreen47() {
      setButton(5, 0, 0, 400, 240, 0);
   }

   /**
    * Regions are built only while GameState.regionsBuilt is false. The build turns off the arrows
    * and row 5 and adds nine regions from frame 65 of sprite set 36 at layout group 21, rows 21 to
    * 29; later frames reuse them. Region i selects row i, with rowOffset i*6.
    */
   private void finishScreen49() {
      if (!GameState.regionsBuilt) {
         clearButtonState(2);
         clearButtonState(8);
         clearButtonState(5);
         clearButtonState(5);
         resetRegions();
         for (int i = 0; i < 9; i++) {
            addSpriteRegion(GameState.sprites[36], 65, GameState.layouts[21][i + 21][2], GameState.layouts[21][i + 21][3]);
         }
         GameState.regionsBuilt = true;
      }
      handlePointer();
      dispatchRegionClick();
   }

   /**
    * Resets regions on the rebuild frame; finishScreen49 fills them only while
    * GameState.regionsBuilt is false.
    */
   private void layoutScreen49() {
      setSoftkeyFlags(false, true);
      updateSoftkeys();
      resetRegions();
   }

   /**
    * Five page regions are built once under regionsBuilt. After hit testing,
    * GameState.updateSelection and refreshEntry for entries 10 and 12 run every frame.
    */
   private void finishScreen50() {
      if (!GameState.regionsBuilt) {
         resetRegions();
         for (int i = 0; i < 5; i++) {
            addSpriteRegion(GameState.sprites[30], 3, GameState.layouts[20][i + 11][2], GameState.layouts[20][i + 11][3]);
         }
         GameState.regionsBuilt = true;
      }
      handlePointer();
      dispatchRegionClick();
      GameState.updateSelection();
      GameState.refreshEntry(10);
      GameState.refreshEntry(12);
   }

   private void layoutScreen50() {
      setSoftkeyFlags(false, true);
      updateSoftkeys();
      resetRegions();
   }

   private void finishScreen51() {
      handlePointer();
      dispatchRegionClick();
   }

   private void layoutScreen51() {
      addSpriteRegion(GameState.sprites[9], 2, GameState.layouts[32][4][2], GameState.layouts[32][4][3]);
      addSpriteRegion(GameState.sprites[9], 2, GameState.layouts[32][5][2], GameState.layouts[32][5][3]);
   }

   private void layoutScreen52() {
      setSoftkeyFlags(false, true);
      updateSoftkeys();
   }

   /**
    * The tab regions (three when thirdTabShown, else two) are added before the entry regions from
    * sprite set 27. dispatchRegionClick relies on that order, reading indices below 3 or 2 as
    * tabs. One entry goes at layout [31][26] shifted 76 right, two entries at rows 26 and 27, and
    * otherwise four at rows 26 to 29.
    */
   private void finishScreen52() {
      int items;
      if ((items = GameState.tabEntries[GameState.selectedTab].length) == 1) {
         // Shift binds looser than subtraction, so this is (67 - height) >> 1: a frame 27 high
         // gives 20.
         int yOffset = 67 - GameState.sprites[27].getHeight(0) >> 1;
         if (!GameState.tabRegionsBuilt) {
            resetRegions();
            GameState.tabRegionsBuilt = true;
         }
         if (GameState.thirdTabShown) {
            for (int j = 0; j < 3; j++) {
               addSpriteRegion(GameState.sprites[30], 3, GameState.layouts[31][j + 3][2], GameState.layouts[31][j + 3][3]);
            }
         } else {
            for (int j = 0; j < 2; j++) {
               addSpriteRegion(GameState.sprites[30], 3, GameState.layouts[31][j + 3][2], GameState.layouts[31][j + 3][3]);
            }
         }
         addSpriteRegion(GameState.sprites[27], 0, GameState.layouts[31][26][2] + 76, GameState.layouts[31][26][3] + yOffset);
      } else if (items == 2) {
         int yOffset = 67 - GameState.sprites[27].getHeight(0) >> 1;
         if (!GameState.tabRegionsBuilt) {
            resetRegions();
            GameState.tabRegionsBuilt = true;
         }
         if (GameState.thirdTabShown) {
            for (int j = 0; j < 3; j++) {
               addSpriteRegion(GameState.sprites[30], 3, GameState.layouts[31][j + 3][2], GameState.layouts[31][j + 3][3]);
            }
         } else {
            for (int j = 0; j < 2; j++) {
               addSpriteRegion(GameState.sprites[30], 3, GameState.layouts[31][j + 3][2], GameState.layouts[31][j + 3][3]);
            }
         }
         addSpriteRegion(GameState.sprites[27], 0, GameState.layouts[31][26][2], GameState.layouts[31][26][3] + yOffset);
         addSpriteRegion(GameState.sprites[27], 0, GameState.layouts[31][27][2], GameState.layouts[31][27][3] + yOffset);
      } else {
         if (!GameState.tabRegionsBuilt) {
            resetRegions();
            GameState.tabRegionsBuilt = true;
         }
         if (GameState.thirdTabShown) {
            for (int j = 0; j < 3; j++) {
               addSpriteRegion(GameState.sprites[30], 3, GameState.layouts[31][j + 3][2], GameState.layouts[31][j + 3][3]);
            }
         } else {
            for (int j = 0; j < 2; j++) {
               addSpriteRegion(GameState.sprites[30], 3, GameState.layouts[31][j + 3][2], GameState.layouts[31][j + 3][3]);
            }
         }
         for (int j = 0; j < 4; j++) {
            addSpriteRegion(GameState.sprites[27], 0, GameState.layouts[31][j + 26][2], GameState.layouts[31][j + 26][3]);
         }
      }
      // Row 11 becomes a release button only while focusIndex is 0 and tab 2 is selected;
      // otherwise this method leaves row 11 as it was.
      if (GameState.focusIndex == 0 && GameState.selectedTab == 2 && GameState.screen == 52) {
         setSpriteButton(11, GameState.sprites[9], 28, GameState.layouts[31][24][2], GameState.layouts[31][24][3], 1);
      }
      handlePointer();
      dispatchRegionClick();
      GameState.updateTabs();
   }

   /**
    * Popup types 4 and 9 get one region from layout group 36; other types get the two regions at
    * group 32, rows 4 and 5.
    */
   private void finishScreen53() {
      if (GameState.popupType == 4 || GameState.popupType == 9) {
         if (!GameState.tabRegionsBuilt) {
            resetRegions();
            GameState.tabRegionsBuilt = true;
         }
         addSpriteRegion(GameState.sprites[9], 2, GameState.layouts[36][4][2], GameState.layouts[36][4][3]);
      } else {
         addSpriteRegion(GameState.sprites[9], 2, GameState.layouts[32][4][2], GameState.layouts[32][4][3]);
         addSpriteRegion(GameState.sprites[9], 2, GameState.layouts[32][5][2], GameState.layouts[32][5][3]);
      }
      handlePointer();
      dispatchRegionClick();
   }

   /**
    * The left softkey is enabled only once inputText has exactly 5 characters; the right one is
    * always enabled. If reading inputText throws, the flags keep the values the rebuild gave them,
    * both off.
    */
   private void layoutScreen54() {
      try {
         if (GameState.inputText.length() == 5) {
            setSoftkeyFlags(true, true);
         } else {
            setSoftkeyFlags(false, true);
         }
      } catch (Exception e) {
      }
      updateSoftkeys();
      // Twelve release buttons: rows 1 to 5 at layout entries 25 to 29, row 6 at 35, rows 7 to 9
      // at 31 to 33, and row 0 at 34. Rows 11 and 10 sit at entries 30 and 36 and use frame 26
      // instead of 6.
      setSpriteButton(1, GameState.sprites[27], 6, GameState.layouts[33][25][2], GameState.layouts[33][25][3], 1);
      setSpriteButton(2, GameState.sprites[27], 6, GameState.layouts[33][26][2], GameState.layouts[33][26][3], 1);
      setSpriteButton(3, GameState.sprites[27], 6, GameState.layouts[33][27][2], GameState.layouts[33][27][3], 1);
      setSpriteButton(4, GameState.sprites[27], 6, GameState.layouts[33][28][2], GameState.layouts[33][28][3], 1);
      setSpriteButton(5, GameState.sprites[27], 6, GameState.layouts[33][29][2], GameState.layouts[33][29][3], 1);
      setSpriteButton(6, GameState.sprites[27], 6, GameState.layouts[33][35][2], GameState.layouts[33][35][3], 1);
      setSpriteButton(7, GameState.sprites[27], 6, GameState.layouts[33][31][2], GameState.layouts[33][31][3], 1);
      setSpriteButton(8, GameState.sprites[27], 6, GameState.layouts[33][32][2], GameState.layouts[33][32][3], 1);
      setSpriteButton(9, GameState.sprites[27], 6, GameState.layouts[33][33][2], GameState.layouts[33][33][3], 1);
      setSpriteButton(0, GameState.sprites[27], 6, GameState.layouts[33][34][2], GameState.layouts[33][34][3], 1);
      setSpriteButton(11, GameState.sprites[27], 26, GameState.layouts[33][30][2], GameState.layouts[33][30][3], 1);
      setSpriteButton(10, GameState.sprites[27], 26, GameState.layouts[33][36][2], GameState.layouts[33][36][3], 1);
   }

   /**
    * Re-evaluates the softkey flags each frame, so the left softkey appears on the frame inputText
    * reaches 5 characters. A throw skips updateSoftkeys, but handlePointer still runs.
    */
   private void layoutScreen54Alt() {
      try {
         if (GameState.inputText.length() == 5) {
            setSoftkeyFlags(true, true);
         } else {
            setSoftkeyFlags(false, true);
         }
         updateSoftkeys();
      } catch (Exception e) {
      }
      handlePointer();
   }

   private static void layoutScreen55() {
      setButton(5, 0, 0, 400, 240, 0);
   }

   /**
    * Gets the singleton ScreenInputController instance.
    *
    * @param gameState engine state reference
    * @return instance
    */
   public static ScreenInputController getInstance(GameState gameState) {
      // Creates the controller on the first call only. The GameState passed to later calls is not
      // stored, since game is set only by the constructor.
      if (instance == null) {
         instance = new ScreenInputController(gameState);
      }
      return instance;
   }

   /**
    * Stores the GameState in the static game field used by pressKey and releaseKey. It also starts
    * the pointer at -9999, so nothing is hit before the first touch.
    */
   private ScreenInputController(GameState gameState) {
      game = gameState;
      pointerX = -9999;
      pointerY = -9999;
   }

   /**
    * Last pointer x.
    */
   private int pointerX;

   /**
    * Last pointer y.
    */
   private int pointerY;

   private static ScreenInputController instance;
}
