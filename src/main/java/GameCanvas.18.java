/*
 * A Canvas-based game screen whose state is all held in static fields. The shown code runs two
 * screens: a three-entry selection page (handleInput) and a result page with a small phase machine
 * (updateResultScreen). Progress is kept as bit sets in int fields. mapY, cameraX2, blockedMask
 * and playerX are indexed by row * colCount + column. answeredMask and comboCount4 are indexed by
 * page * 3 + slot, and availableMask and openSlots by a plain index. Each handler runs one-time
 * setup when firstEntry is set and then reads keyStates. If nextScreen is no longer -1 it calls
 * setScreen and returns before drawing; otherwise it repaints only while needsRedraw or
 * forceRedraw is set.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
   private static int[]    frameSizes  = { 7, 8 };
   private static int[]    pairIndices = { 3, 4 };
   private static int[]    bitScratch  = new int[ 16 ];
   private static int[]    angleSteps=new int[]{ 30, 29, 31, 33, Integer.MIN_VALUE};
  private static int[]    angleStepsExt=new int[]{ 30, 29, 31, 33, Integer.MIN_VALUE, Integer.MIN_VALUE};
   static Graphics graphics  = null;
   private static Image    backImage = null;
   /**
    * Per-key state read with > 0 tests: entries 5/13 and 7/14 move the focus, 18, 15 and 6
    * confirm, and 19 leaves for screen 61.
    */
   static byte[]           keyStates;
   private static int      lastKey;
   private static boolean  forceRedraw;
   private static boolean  firstEntry;
   private static byte[]   saveBuffer;
   static byte[]           controlValues;
   private static int      currentPage;
   private static int      baseSpeed;
   private static int      curSpeed;
   private static int      maxSpeed;
   static SpriteSheet[]    sprites;
   private static Image    bgImage;
   private static SpriteSheet[] fonts;
   private static String   statusText2;
   static int              activeCount;
   static int              cursorY4;
   static int[]            itemIds;
   static byte[]           compressedData;
   static int[]            colorTable2;
   static int[]            indexTable;
   static int[]            carIndices;
   private static short[]  cellStates;
   private static short[]  cellValues;
   private static short[]  paletteA;
   private static short[]  itemFlags;
   private static int      cellIndex;
   private static int      currentCar;
   private static boolean  hasBonus;
   private static int      nextScreen;
   private static boolean  needsRedraw;
   private static String   titleText;
   private static int      bonusTotal;
   private static int[]    answerTextIds;
   private static int[][]  choiceTables;
   private static StringBuffer textBuffer;
   private static int[]    limitTable;
   private static int[]    accumulators;
   private static int      rowCount;
   private static int      categoryIndex;
   private static int      cursorY3;
   private static int      colCount;
   private static int[][]  itemInfo;
   private static int[][]  optionTextIds;
   private static int      focusIndex;
   /**
    * Bit n is set once revealSlot has first run for row n; bits are only ever added, never
    * cleared, in the shown code.
    */
   private static int      mapY;
   private static int      cameraX2;
   private static int      blockedMask;
   private static int      playerX;
   /**
    * Bit page * 3 + slot is set by markAnswered, and a clear bit means isUnanswered returns true.
    */
   private static int      answeredMask;
   /**
    * Bit page * 3 + slot is set when that entry is confirmed in handleInput, so a clear bit is
    * what isSlotUnused reports.
    */
   private static int      comboCount4;
   private static int      openSlots;
   private static int      availableMask;
   private static boolean  dirtyFlag;
   private static boolean  answerWasWrong;
   private static boolean  answerWasRight;
   private static boolean  hasRetry;
   private static boolean  fillPending;
   private static int      lastColumn;
   private static int      menuPhase;
   private static boolean  hasVisited6;
   private static String   currentMessage;
   /**
    * Handles the selection page, where focusIndex picks one of three entries on currentPage,
    * clamped to 0..2.
    */
   private static void handleInput() {
      needsRedraw = true;
      if ( firstEntry ) {
         titleText = Utils.getText( 58 );
         currentCar = 0;
         setScreenMode( 2, 0, false );
         nextScreen = -1;
         needsRedraw = true;
      }
      // Moving the focus redraws even at the clamp limit, and the sound plays only while
      // Utils.isEnabled(0) is false.
      if ( keyStates[ 5 ] > 0 || keyStates[ 13 ] > 0 ) {
         --focusIndex;
         if ( focusIndex < 0 ) {
            focusIndex = 0;
         }
         needsRedraw = true;
         if ( !Utils.isEnabled( 0 ) ) {
            Utils.playSound( 11, 0, 1 );
         }
      }
      else if ( keyStates[ 7 ] > 0 || keyStates[ 14 ] > 0 ) {
         ++focusIndex;
         if ( focusIndex > 2 ) {
            focusIndex = 2;
         }
         needsRedraw = true;
         if ( !Utils.isEnabled( 0 ) ) {
            Utils.playSound( 11, 0, 1 );
         }
      }
      else if ( keyStates[ 18 ] > 0 || keyStates[ 15 ] > 0 || keyStates[ 6 ] > 0 ) {
         // Each row of LevelData.cells[page] holds three ints per entry: the item index at focus *
         // 3 and the value copied to cellIndex at focus * 3 + 2; for focus 1 these are positions 3
         // and 5.
         cellIndex = LevelData.cells[ currentPage ][ focusIndex * 3 + 2 ];
         // For example, page 1 with focus 2 gives n = 5, so confirming sets bit 5 of comboCount4.
         final int n = currentPage * 3 + focusIndex;
         if ( isSlotUnused( n ) ) {
            comboCount4 |= 1 << n;
         }
         dirtyFlag = true;
         // saveGame runs after the used bit and dirtyFlag are set, so it sees the updated mask.
         saveGame();
         // Only answered entries lead on to screen 68; confirming an unanswered one just plays a
         // sound and returns, leaving needsRedraw true so the next call repaints.
         if ( !isUnanswered( currentPage, focusIndex ) ) {
            nextScreen = 68;
         if ( !Utils.isEnabled( 0 ) ) {
               Utils.stopSound();
               Utils.playSound( 8, 0, 1 );
            }
         }
         else {
            if ( !Utils.isEnabled( 0 ) ) {
               Utils.stopSound();
               Utils.playSound( 15, 0, 1 );
            }
            return;
         }
      }
      else if ( keyStates[ 19 ] > 0 ) {
         if ( !Utils.isEnabled( 0 ) ) {
            Utils.stopSound();
            Utils.playSound( 14, 0, 1 );
         }
         focusIndex = 0;
         nextScreen = 61;
      }
      // Any screen switch returns before drawing, so the old page is not painted over the new one.
      if ( nextScreen != -1 ) {
         setScreen( nextScreen );
         return;
      }
      final int n2 = LevelData.cells[ currentPage ][ focusIndex * 3 ];
      // Half the item frame's width and height, used to centre the sprite on x 64 and to place the
      // markers below it.
      final int n3 = sprites[ 37 ].getWidth( itemInfo[ n2 ][ 1 ] ) >> 1;
      final int n4 = sprites[ 37 ].getHeight( itemInfo[ n2 ][ 1 ] ) >> 1;
      if ( needsRedraw || forceRedraw ) {
         drawMenuBackground( false );
         drawGradient( graphics, 0, 15, 128, 60, 16711680, 0, 3 );
         graphics.setColor( 16777215 );
         drawLine( 0, 15, 128, 15 );
         drawLine( 0, 75, 128, 75 );
         fonts[ 0 ].setFontStyle( 1 );
         switch ( currentPage ) {
            case 0: {
               for ( int i = 0; i < 3; ++i ) {
                  // limitTable holds three values per entry and nine per page at page * 9 + focus
                  // * 3 + i, e.g. page 0, focus 2, i 1 reads index 7; a value equal to the entry's
                  // accumulator is drawn in style 2.
                  if ( limitTable[ currentPage * 3 * 3 + focusIndex * 3 + i ] == accumulators[ currentPage * 3 + focusIndex ] ) {
                     fonts[ 0 ].setFontStyle( 2 );
                  }
                  else {
                     fonts[ 0 ].setFontStyle( 1 );
                  }
                  // Page 0 shows its values as times formatted into textBuffer, page 1 shows them
                  // as plain integers, and other pages show no values.
                  formatTime( limitTable[ currentPage * 3 * 3 + focusIndex * 3 + i ], true, true, false );
                  fonts[ 0 ].drawText( graphics, i + 1 + ".", 10, 40 + i * 10, 6 );
                  fonts[ 0 ].drawText( graphics, textBuffer.toString(), 25, 40 + i * 10, 6 );
               }
               formatTime( accumulators[ currentPage * 3 + focusIndex ], true, true, false );
               fonts[ 0 ].setFontStyle( 2 );
               // An accumulator of zero or less is shown as "-".
               if ( accumulators[ currentPage * 3 + focusIndex ] > 0 ) {
                  fonts[ 0 ].drawText( graphics, "" + textBuffer.toString(), 95, 50, 3 );
               }
               else {
                  fonts[ 0 ].drawText( graphics, "-", 95, 50, 3 );
               }
               fonts[ 0 ].setFontStyle( 1 );
               break;
            }
            case 1: {
               for ( int i = 0; i < 3; ++i ) {
                  final int n5;
                  if ( ( n5 = limitTable[ currentPage * 3 * 3 + focusIndex * 3 + i ] ) == accumulators[ currentPage * 3 + focusIndex ] ) {
                     fonts[ 0 ].setFontStyle( 2 );
                  }
                  else {
                     fonts[ 0 ].setFontStyle( 1 );
                  }
                  fonts[ 0 ].drawText( graphics, i + 1 + ".", 25, 40 + i * 10, 6 );
                  fonts[ 0 ].drawText( graphics, "" + n5, 40, 40 + i * 10, 6 );
               }
               fonts[ 0 ].setFontStyle( 2 );
               if ( accumulators[ currentPage * 3 + focusIndex ] > 0 ) {
                  fonts[ 0 ].drawText( graphics, "" + accumulators[ currentPage * 3 + focusIndex ], 95, 50, 3 );
               }
               else {
                  fonts[ 0 ].drawText( graphics, "-", 95, 50, 3 );
               }
               fonts[ 0 ].setFontStyle( 1 );
               break;
            }
         }
         fonts[ 0 ].drawText( graphics, Utils.getText( 70 ), 95, 40, 3 );
         sprites[ 37 ].drawFrame( graphics, itemInfo[ n2 ][ 1 ], 64 - n3, 80, 0 );
         fonts[ 0 ].setFontStyle( 2 );
         fonts[ 0 ].drawText( graphics, Utils.getText( itemInfo[ n2 ][ 0 ] ), 64, 25, 17 );
         // For a locked entry after the first, text 69 is shown with the previous entry's item
         // name (cells[page][(focus - 1) * 3]) substituted in, and the screen mode is switched to
         // (2, -1) instead of (2, 0).
         if ( isUnanswered( currentPage, focusIndex ) && focusIndex > 0 ) {
            final int n6 = LevelData.cells[ currentPage ][ ( focusIndex - 1 ) * 3 ];
            sprites[ 27 ].drawFrame( graphics, 18, 64, n4 + 80, 0 );
            graphics.setColor( 5135715 );
            graphics.fillRect( 0, 105, 128, 42 );
            final String wrapText = wrapText( substituteArgs( Utils.getText( 69 ), Utils.getText( itemInfo[ n6 ][ 0 ] ) ), 0, 108 );
            fonts[ 0 ].setFontStyle( 1 );
            measureText( wrapText, 0, 64, 126, 3 );
            setScreenMode( 2, -1, false );
         }
         else {
            setScreenMode( 2, 0, false );
         }
         drawTitle( 64, 150 );
         needsRedraw = false;
      }
      // Runs on every call outside the redraw block, so an entry that is answered but not yet
      // confirmed gets its sprite repainted and the blink marker animated.
      if ( isSlotUnused( currentPage * 3 + focusIndex ) && !isUnanswered( currentPage, focusIndex ) ) {
         sprites[ 37 ].drawFrame( graphics, itemInfo[ n2 ][ 1 ], 64 - n3, 80, 0 );
         drawBlink( 88, n4 + 80 );
      }
      // Arrows are drawn only where the focus can still move, and the alternate frame (18 or 20)
      // shows while that direction's key is held.
      if ( focusIndex > 0 ) {
         if ( keyStates[ 5 ] > 0 || keyStates[ 13 ] > 0 ) {
            sprites[ 28 ].drawFrame( graphics, 18, 19, 90, 0 );
         }
         else {
            sprites[ 28 ].drawFrame( graphics, 17, 19, 90, 0 );
         }
      }
      if ( focusIndex < 2 ) {
         if ( keyStates[ 7 ] > 0 || keyStates[ 14 ] > 0 ) {
            sprites[ 28 ].drawFrame( graphics, 20, 109, 90, 0 );
         }
         else {
            sprites[ 28 ].drawFrame( graphics, 19, 109, 90, 0 );
         }
      }
   }
   /**
    * Centres bonusTotal near x 64 at y 150, assuming 7 pixels per character; "120" gives n3 = 10,
    * so the text starts at 54 + width and the icon at 54 - width / 2.
    */
   private static void drawTitle( final int n, final int n2 ) {
      formatNumber( bonusTotal, -1 );
      final int n3 = textBuffer.toString().length() * 7 / 2;
      final int width = sprites[ 33 ].getWidth( 17 );
      fonts[ 0 ].drawText( graphics, "\\2" + textBuffer.toString(), 64 - n3 + width, 150, 20 );
      sprites[ 33 ].drawFrame( graphics, 17, 64 - n3 - width / 2, 150, 0 );
   }
   private static boolean isRevealed( final int n ) {
      if ( ( mapY & 1 << n ) != 0x0 ) {
         return true;
      }
      return false;
   }
   /**
    * The first reveal of row n sets its bit and marks columns 0 and 1, while the last column is
    * marked on every call unless skipLast is set, even for a row that is already revealed.
    */
   private static void revealSlot( final int n, final boolean skipLast ) {
      if ( !isRevealed( n ) ) {
         mapY |= 1 << n;
         markCell( n, 0 );
         markCell( n, 1 );
      }
      if ( !skipLast ) {
         markCell( n, colCount - 1 );
      }
   }
   private static boolean isOpen( final int n, final int n2 ) {
      // The shift distance n * colCount + n2 is taken modulo 32 by Java, so rowCount * colCount
      // must stay within 32 bits for these masks to stay distinct.
      if ( ( blockedMask & 1 << n * colCount + n2 ) == 0x0 ) {
         return true;
      }
      return false;
   }
   private static boolean isSolved( final int n, final int n2 ) {
      if ( ( playerX & 1 << n * colCount + n2 ) != 0x0 ) {
         return true;
      }
      return false;
   }
   private static boolean isMarked( final int n, final int n2 ) {
      if ( ( cameraX2 & 1 << n * colCount + n2 ) != 0x0 ) {
         return true;
      }
      return false;
   }
   private static void markCell( final int n, final int n2 ) {
      if ( !isMarked( n, n2 ) ) {
         cameraX2 |= 1 << n * colCount + n2;
      }
   }
   private static void solveCell( final int n, final int n2 ) {
      if ( !isSolved( n, n2 ) ) {
         playerX |= 1 << n * colCount + n2;
      }
   }
   /**
    * True only when every cell bit from 0 to rowCount * colCount - 1 is set in playerX; with zero
    * cells it returns true.
    */
   private static boolean allSolved() {
      for ( int i = 0; i < rowCount * colCount; ++i ) {
         if ( ( playerX & 1 << i ) == 0x0 ) {
            return false;
         }
      }
      return true;
   }
   private static void markAnswered( final int n, final int n2 ) {
      if ( isUnanswered( n, n2 ) ) {
         answeredMask |= 1 << n * 3 + n2;
      }
   }
   private static boolean isUnanswered( final int n, final int n2 ) {
      if ( ( answeredMask & 1 << n * 3 + n2 ) == 0x0 ) {
         return true;
      }
      return false;
   }
   /**
    * Sets hasVisited6 when index n is set in either openSlots or availableMask; the result is
    * always true.
    */
   private static boolean updateAvailability( final int n ) {
      hasVisited6 = ( ( openSlots & 1 << n ) != 0x0 || isAvailable( n ) );
      return true;
   }
   private static boolean isAvailable( final int n ) {
      if ( ( availableMask & 1 << n ) != 0x0 ) {
         return true;
      }
      return false;
   }
   private static int pickAvailableIndex() {
      int randomInt;
      // Draws Utils.randomInt(0, 9) repeatedly until the index is available, so if no bit in that
      // range of availableMask is set the loop does not end.
      for ( randomInt = Utils.randomInt( 0, 9 ); !isAvailable( randomInt ); randomInt = Utils.randomInt( 0, 9 ) ) {}
      return randomInt;
   }
   private static int pickRandomChoice( final int n ) {
      final int randomInt;
      // The value is used as an index into choiceTables[n], drawn between 0 and that table's
      // length.
      return randomInt = Utils.randomInt( 0, choiceTables[ n ].length );
   }
   /**
    * True when any of page n's three slots is answered but not yet confirmed, i.e. its
    * answeredMask bit is set and its comboCount4 bit is clear.
    */
   private static boolean hasOpenSlot( final int n ) {
      for ( int i = n * 3; i < ( n + 1 ) * 3; ++i ) {
         if ( isSlotUnused( i ) && ( answeredMask & 1 << i ) != 0x0 ) {
            return true;
         }
      }
      return false;
   }
   private static boolean isSlotUnused( final int n ) {
      if ( ( comboCount4 & 1 << n ) == 0x0 ) {
         return true;
      }
      return false;
   }
   /**
    * Shows the outcome of an answer as a sequence of phases, each advanced by a confirm key.
    */
   private static void updateResultScreen() {
      if ( firstEntry ) {
         setScreenMode( -1, 1, false );
         needsRedraw = true;
         // The starting phase is 1 after a right answer, 3 when the answer was neither wrong nor
         // has a fill pending, and 0 otherwise.
         if ( answerWasRight ) {
            menuPhase = 1;
         }
         else if ( !answerWasWrong && !fillPending ) {
            menuPhase = 3;
         }
         else {
            menuPhase = 0;
         }
         nextScreen = -1;
      }
      handleKeys( false, 7 );
      if ( keyStates[ 18 ] > 0 || keyStates[ 15 ] > 0 || keyStates[ 6 ] > 0 ) {
         switch ( menuPhase ) {
            case 0: {
               if ( hasBonus ) {
                  nextScreen = 62;
               }
               else {
                  nextScreen = 66;
               }
               break;
            }
            case 1: {
               // In phase 1, with hasRetry set the page moves on to phase 2 and repaints; without
               // it the page leaves for screen 66.
               if ( hasRetry ) {
                  menuPhase = 2;
               }
               else {
                  nextScreen = 66;
               }
               needsRedraw = true;
               break;
            }
            case 2: {
               // Phase 2 has no break, so after setting phase 3 it falls into case 3 and leaves on
               // the same confirm, going to 62 with a bonus or 66 without.
               menuPhase = 3;
            }
            case 3: {
               if ( hasBonus ) {
                  nextScreen = 62;
                  break;
               }
               nextScreen = 66;
               break;
            }
         }
      }
      if ( nextScreen != -1 ) {
         // A right answer on page -1 moves on to the next category and resets cursorY3 before the
         // switch.
         if ( currentPage == -1 && answerWasRight ) {
            cursorY3 = 0;
            ++categoryIndex;
         }
         setScreen( nextScreen );
         // The flags are cleared after the switch so the next entry to this screen chooses its
         // phase afresh.
         resetResultState();
         return;
      }
      // The non-short-circuit | gives the same result here because both operands are plain
      // booleans.
      if ( needsRedraw | forceRedraw ) {
         Utils.fillColorBox( graphics, 0, 0, 128, 90, 16127253, 65793 );
         graphics.setColor( 0 );
         graphics.fillRect( 0, 90, 128, 70 );
         fonts[ 0 ].setFontStyle( 2 );
         fonts[ 0 ].drawText( graphics, Utils.getText( 77 ), 64, 40, 1 );
         fonts[ 0 ].setFontStyle( 1 );
         switch ( menuPhase ) {
            case 0: {
               if ( hasBonus ) {
                  // Phase 0 names the focused entry's item when hasBonus is set; otherwise it uses
                  // the last column of the current category's choices, row categoryIndex *
                  // colCount + colCount - 1, e.g. row 11 for category 2 with four columns, whose
                  // [0] is an item and whose [1] is an option.
                  final int n = LevelData.cells[ currentPage ][ focusIndex * 3 ];
                  currentMessage = wrapText( Utils.getText( itemInfo[ n ][ 0 ] ), 0, 123 );
               }
               else {
                  final int n2 = LevelData.choices[ categoryIndex * colCount + colCount - 1 ][ 0 ];
                  final int n3 = LevelData.choices[ categoryIndex * colCount + colCount - 1 ][ 1 ];
                  currentMessage = wrapText( "" + Utils.getText( itemInfo[ n2 ][ 0 ] ) + " : " + Utils.getText( optionTextIds[ n3 ][ 0 ] ), 0, 123 );
               }
               fonts[ 0 ].drawText( graphics, wrapText( Utils.getText( 66 ), 0, 123 ), 64, 80, 17 );
               fonts[ 0 ].drawText( graphics, currentMessage, 64, 94, 17 );
               break;
            }
            case 1: {
               // The message text id is offset from 451 by lastColumn.
               currentMessage = Utils.getText( 451 + lastColumn );
               fonts[ 0 ].drawText( graphics, wrapText( Utils.getText( 67 ), 0, 123 ), 64, 80, 17 );
               fonts[ 0 ].drawText( graphics, currentMessage, 64, 95, 17 );
               break;
            }
            case 2: {
               fonts[ 0 ].drawText( graphics, Utils.getText( 68 ), 64, 80, 17 );
               // Phase 2 lists one line per entry of the current category, 14 pixels apart
               // starting at y 94, reading every fifth slot of answerTextIds (entry * 5).
               for ( int i = 0; i < LevelData.categories[ categoryIndex ].length; ++i ) {
                  final int n4 = LevelData.categories[ categoryIndex ][ i ];
                  currentMessage = wrapText( Utils.getText( answerTextIds[ n4 * 5 ] ), 0, 123 );
                  fonts[ 0 ].drawText( graphics, currentMessage, 64, 80 + 14 * ( i + 1 ), 17 );
               }
               break;
            }
         }
          needsRedraw = false;
      }
   }
   /**
    * Clears the per-answer outcome flags and message that updateResultScreen reads on its next
    * first entry.
    */
   private static void resetResultState() {
      currentMessage = null;
      answerWasWrong = false;
      answerWasRight = false;
      hasRetry = false;
      fillPending = false;
   }
}
