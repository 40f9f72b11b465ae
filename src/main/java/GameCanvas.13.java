/*
 * Runs several menu screens as per-frame update methods: a scrolling credits roll, a stage select,
 * and a map-based level select. Each update method does one-time setup while firstRun is set,
 * reads keyStates to move between pages or options, and redraws only when a flag such as bool2
 * asks for it. updatePages is the shared navigator: it wraps MenuPage, animates the two selection
 * arrows through ScreenModeSet, and records which arrow was just used in levelStates through
 * changePages. drawMenuBackground picks the backdrop from ScreenMode, so setScreenMode and
 * MenuString must be set before a redraw.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable
{
    // x/y pairs of the level markers on the stage map
    private static int[] MenuStuff = { 12, 61, 78, 57, 87, 59, 103, 65, 142, 59, 87, 103 };
    private static int[] pairValues = { 3, 4 };
    private static int GCPos;
    static Graphics graphics = null;
    private static Image backImage = null;
    /**
     * Indexed by key code; the screens treat a value above zero as pressed, so zero and negative
     * values both mean released.
     */
    static byte[] keyStates;
    private static byte[] spareBytes;
    private static byte[] extraBytes;
    private static int frameDelta = 0;
    private static int ScreenMode;
    private static boolean bool;
    private static boolean bool0;
    /**
     * When set, the update methods run their one-time screen setup before the normal per-frame
     * logic.
     */
    private static boolean firstRun;
    private static byte[] scratchBytes;
    private static int Page;
    private static String currentLine;
    private static String versionString;
    /**
     * Index into currentLine where the next credits row starts; set past the end to force the next
     * string to load.
     */
    private static int lineCharIndex;
    /**
     * Index of the string shown by the credits roll. It runs from 144 upward, jumps from 268 to
     * 277, and restarts after passing 388.
     */
    private static int creditStringId;
    /**
     * Scroll position inside the 154 pixel credits buffer (11 rows of 14); -1 before the first
     * frame.
     */
    private static int lastScroll;
    /**
     * Remaining pixels the credits logo still occupies. While above zero, no text rows are drawn,
     * and it shrinks by scrollSpeed each frame.
     */
    private static int pendingLogoHeight;
    private static int[] auxValues;
    private static long storedTime;
    private static boolean stateFlag;
    static Sprite[] textSprites;
    static int spriteIndex;
    static private Sprite textFont[];
    private static short[][] dataTable;
    private static int[] lookupValues;
    private static int[] offsetValues;
    static int sharedInt;
    static int sharedCount;
    static int sharedIndex;
    static int sharedOffset;
    static int sharedLimit;
    static boolean sharedFlag;
    private static int[] auxIndices;
    static int[] sharedValues;
    static int[] sharedOffsets;
    /**
     * Per-slot option index; the menu page keys wrap it between 0 and optionCount - 1.
     */
    private static int[] labelOffsets;
    private static int timeMillis;
    private static int selectedStageLevel;
    private static boolean bool3;
    /**
     * Screen to switch to at the end of the map-select frame; -1 means stay.
     */
    private static int bool1;
    private static Image[] cons2;
    /**
     * Set to request a full redraw of the current page on the next update.
     */
    private static boolean bool2;
    private static String MenuString;
    private static int[] indexedSprites;
    private static int pageMode;
    private static int previousPageMode;
    private static int maxLevels;
    /**
     * Built in pairs: a pattern row, then that row times 11 (0 when the row is outside 0..5).
     */
    private static int[] slotDeltas;
    private static int[] spriteRefs;
    private static final int[] pageOffsets;
    private static int maxDistance;
    private static Sprite pageSprite;
    private static int scrollSpeed;
    private static int[] Levels;
    /**
     * Rows of five ints: name string id, image index into cons2, an unused slot, footer string id,
     * and the level id used for unlock checks.
     */
    private static int[] MenuList;
    /**
     * Arrow states read by updatePages: 0 off, 1 just pressed, 2 idle. The arrows only animate
     * when slots 0 and 1 are both 2.
     */
    private static int[] levelStates;
    private static long elapsedTime3;
    /**
     * Slot in levelStates currently shown as pressed, or -1.
     */
    private static int activeLevel;
    private static int MenuPage;
    /**
     * Number of pages; updatePages wraps MenuPage within 0..Maxed-1.
     */
    private static int Maxed;
    /**
     * Signed step for the arrow animation: 1 while shrinking the offset, -1 after it bounces.
     */
    private static int arrowSpriteLength;
    /**
     * Fixed-point offset by which each selection arrow is moved outward. It bounces between
     * toFixed(2) and toFixed(12).
     */
    private static int ScreenModeSet;
    /**
     * Direction of the arrow animation; true while the offset is decreasing.
     */
    private static boolean arrowBool;
    private static Sprite selectedSpriteCursor;
    private static String footerText;
    private static int[] gearMapA;
    private static int[] gearMapB;
    private static int[] gearMapC;
    /**
     * Reused by formatTime for the "MM:SS" text so no new buffer is made per call.
     */
    private static StringBuffer timeBuffer;
    private static int optionCount;
    private static int[] unlockData;
    /**
     * When set, backing out of the credits goes to screen 18 once instead of 75.
     */
    private static boolean altReturn;
    /**
     * Page restored on entering the map select if it is still unlocked; -1 means none.
     */
    private static int savedPage;
    /**
     * Bit n set means page n lets the option keys cycle labelOffsets.
     */
    private static int availableMask;
    /**
     * Credits started automatically. Any selection key then leaves to screen 8, and the back key
     * only plays a sound.
     */
    private static boolean autoCredits;

    /**
     * Called once per frame. It draws newly reached rows into a circular buffer through
     * beginOffscreen/endOffscreen, then shows a 75 pixel window of backImage at screen y 60..135.
     */
    private static void updateCredits( )
    {
        if ( firstRun )
        {
            MenuString = GameUtils.getString( 32 );
            lastScroll = -1;
            creditStringId = 144;
            lineCharIndex = 0;
            currentLine = GameUtils.getString( creditStringId );
            pendingLogoHeight = 0;
            // Falls back to "0.0.0" when the JAD/manifest property is missing or empty; the value
            // is later appended to string 146.
            if ( ( versionString = ( ( MIDlet ) GloftFGT3.instance ).getAppProperty( "MIDlet-Version" ) ) == null || versionString.length( ) == 0 )
            {
                versionString = "0.0.0";
            }
            if ( autoCredits && Settings.isEnabled( ) )
            {
                setScreenMode( -1, 0, false );
            }
            else
            {
                setScreenMode( 2, -1, false );
            }
            // Clears the whole offscreen buffer so stale rows from an earlier run don't show
            // before new lines scroll in.
            beginOffscreen( );
            graphics.setColor( 0 );
            fillRect( 0, 0, 128, 160 );
            endOffscreen( );
        }
        if ( firstRun )
        {
            // Restarts channel 0 so the credits music always begins from the start.
            if ( GameUtils.isSoundPlaying( 0 ) )
            {
                GameUtils.stopSound( 0 );
            }
            GameUtils.playSound( 0, 0, 1 );
        }
        // The selection keys end the credits only in automatic mode; otherwise they are ignored
        // here.
        if ( ( keyStates[ 18 ] > 0 || keyStates[ 15 ] > 0 || keyStates[ 6 ] > 0 ) && autoCredits && Settings.isEnabled( ) )
        {
            autoCredits = false;
            resetState( );
            changeScreen( 8 );
        }
        // In automatic mode the back key plays its sound but does not leave the screen.
        if ( keyStates[ 19 ] > 0 )
        {
            GameUtils.playSound( 14, 0, 1 );
            if ( autoCredits && Settings.isEnabled( ) )
            {
                return;
            }
            if ( altReturn )
            {
                changeScreen( 18 );
                altReturn = false;
                return;
            }
            changeScreen( 75 );
            return;
        }
        // up/down keys change the scroll speed
        if ( keyStates[ 12 ] <= 0 && keyStates[ 9 ] <= 0 )
        {
            if ( ( keyStates[ 11 ] > 0 || keyStates[ 3 ] > 0 ) && scrollSpeed > 0 )
            {
                scrollSpeed--;
            }
        }
        else if ( scrollSpeed < 3 )
        {
            scrollSpeed++;
        }
        // At speed 0 the indicator is shown without its first flag set, marking the stopped state.
        if ( scrollSpeed == 0 )
        {
            updateScrollIndicator( 64, 53, 142, false, true );
        }
        else
        {
            updateScrollIndicator( 64, 53, 142, true, true );
        }
        // Wraps inside the 154 pixel buffer. For example, lastScroll 139 at speed 3 gives y 142
        // and row 10; the old row was 9, so row 10 at rowY 140 gets drawn.
        int y = ( lastScroll + scrollSpeed ) % 154;
        int row = y / 14;
        if ( pendingLogoHeight > 0 )
        {
            beginOffscreen( );
            // The logo is painted only on the first frame after string 159 loads, while the full
            // 51 is pending; later frames only count it down.
            if ( pendingLogoHeight == 51 )
            {
                clearRect( 0, y, 128, 55 );
                // Forces the next row change to load the following string once the logo has
                // passed.
                lineCharIndex = currentLine.length( ) + 1;
                graphics.setColor( 0 );
                Sprite.fillRect( graphics, 4, y, 120, 40 );
                textSprites[ 41 ].setPalette( 1 );
                textSprites[ 41 ].paintFrame( graphics, 0, 10, y + textFont[ 0 ].metrics[ 1 ] + 3, 0 );
                // the logo wraps around the bottom of the scroll buffer
                if ( y + pendingLogoHeight > 154 )
                {
                    int overflow = 154 - y - textFont[ 0 ].metrics[ 1 ];
                    graphics.setColor( 0 );
                    clearRect( 0, 0, 128, 55 - overflow );
                    graphics.setColor( 0 );
                    clearRect( 4, 0, 120, 40 - overflow );
                    textSprites[ 41 ].setPalette( 1 );
                    textSprites[ 41 ].paintFrame( graphics, 0, 10, 3 - overflow, 0 );
                }
                graphics.setColor( 0 );
            }
            endOffscreen( );
            // At speed 0 this never shrinks, so the text rows stay held back until scrolling
            // resumes.
            pendingLogoHeight -= scrollSpeed;
        }
        else if ( lastScroll / 14 != row )
        {
            if ( lineCharIndex >= currentLine.length( ) )
            {
                // Once the id reaches 378 nothing is loaded or drawn. Each later row change still
                // increments it, so ids 378 through 388 give eleven blank rows before 389 restarts
                // at 144.
                if ( ++creditStringId < 378 )
                {
                    currentLine = null;
                    String line = GameUtils.getString( creditStringId );
                    if ( creditStringId == 146 )
                    {
                        line = line + " " + versionString;
                    }
                    else if ( creditStringId == 159 )
                    {
                        pendingLogoHeight = 51;
                    }
                    currentLine = line;
                    lineCharIndex = 0;
                    // After string 268 is loaded, the next increment goes to 278, so strings 269
                    // to 277 never appear.
                    if ( creditStringId == 268 )
                    {
                        creditStringId = 277;
                    }
                }
                else if ( creditStringId > 388 )
                {
                    lastScroll = -1;
                    creditStringId = 144;
                    lineCharIndex = 0;
                    currentLine = GameUtils.getString( creditStringId );
                }
            }
            beginOffscreen( );
            int rowY = row * 14;
            graphics.setColor( 0 );
            clearRect( 0, rowY, 128, 14 );
            if ( currentLine.length( ) != 0 && creditStringId < 378 && pendingLogoHeight <= 0 )
            {
                int start;
                // Skips leading spaces left over from the previous wrap, so each row starts on a
                // visible character.
                for ( start = lineCharIndex; start < currentLine.length( ) && currentLine.charAt( start ) == ' '; start++ )
                {
                }
                // The slice start..lineCharIndex is handed to the text drawer through
                // Sprite.textStart/textEnd and reset to -1 after drawing, so other text calls draw
                // whole strings.
                lineCharIndex = findLineEnd( currentLine, 0, start, 118 );
                Sprite.textStart = start;
                Sprite.textEnd = lineCharIndex;
                // A leading marker character is skipped, but only on the first row of a string.
                if ( currentLine.charAt( 0 ) == '\u00a5' && Sprite.textStart == 0 )
                {
                    Sprite.textStart++;
                }
                if ( currentLine.charAt( 0 ) == '\\' )
                {
                    // A leading backslash plus digit picks the font palette; for example "\3"
                    // gives charAt(1) 51 minus 48, which is palette 3.
                    textFont[ 0 ].setPalette( currentLine.charAt( 1 ) - 48 );
                }
                drawTextAt( currentLine, 0, 64, rowY + textFont[ 0 ].metrics[ 1 ], 17 );
                Sprite.textStart = -1;
                Sprite.textEnd = -1;
                // Steps past the character at the break so the next row does not begin on it.
                lineCharIndex++;
            }
            endOffscreen( );
        }
        if ( bool )
        {
            drawMenuBackground( false );
            bool = false;
        }
        lastScroll = y;

        // Buffer rows 79 + y up to 154 fill the top of the window. For y = 30, screen 60..105
        // shows rows 109..154 and screen 105..135 shows rows 0..30.
        if ( y < 75 )
        {
            setClip( 0, 60, 128, 75 - y );
            Sprite.drawImage( graphics, backImage, 0, 60 - y - 79, 0 );
        }

        int clipH = Math.min( y, 75 );

        setClip( 0, 135 - clipH, 128, clipH );
        // Places buffer row y at screen y 135, so the newest row always sits at the bottom of the
        // window.
        Sprite.drawImage( graphics, backImage, 0, 135 - y, 0 );
        Sprite.setClip( graphics, 0, 0, 128, 160 );
    }

    /**
     * Pages through the entries of Levels one at a time, showing each as wrapped text with arrows
     * and an "n/total" counter, and redraws only when updatePages or setup sets bool2.
     */
    private static void updateStageSelect( )
    {
        if ( firstRun )
        {
            MenuString = GameUtils.getString( 18 );

            setScreenMode( 2, -1, false );

            // Maxed becomes Levels.length - 1, and updatePages cycles MenuPage over 0..Maxed-1.
            setMax( 0, Levels.length - 1 );
            setGroupOne( true );
            bool2 = true;
        }

        updatePages( );

        if ( keyStates[ 19 ] > 0 )
        {
            GameUtils.playSound( 14, 0, 1 );
            changeScreen( 75 );
        }
        if ( bool2 )
        {
            bool2 = false;
            drawMenuBackground( false );
            String str = GameUtils.getString( Levels[ MenuPage ] );
            // Wraps the level text to a 123 pixel width before measuring and drawing it centred at
            // y 97.
            str = wrapText( str, 0, 123 );
            measureText( str, 0, 64, 97, 3 );
            drawSelectionBar( 45, 146 );
            drawRect( 0, 0, 128, 160 );
            int currentPage = MenuPage + 1;
            drawTextAt( "" + currentPage + '/' + Maxed, 0, 64, 153, 3 );
        }
    }

    /**
     * Sets the current page and the page count
     */
    private static void setMax( int first, int last )
    {
        MenuPage = first;
        Maxed = last;
        // Also resets the arrow animation: sprite 28 for the cursor, a step of 1, and a decreasing
        // direction.
        selectedSpriteCursor = textSprites[ 28 ];
        arrowSpriteLength = 1;
        arrowBool = true;
    }

    /**
     * Puts arrow slots 0 and 1 into the idle state 2 (or 0 when false); updatePages animates the
     * arrows only while both are 2.
     */
    private static void setGroupOne( boolean set )
    {
        setStateAt( 0, set );
        setStateAt( 1, set );
    }

    private static void setGroupTwo( boolean set )
    {
        setStateAt( 2, set );
        setStateAt( 3, set );
    }

    /**
     * Draws the two arrows at the given inset and y value
     */
    private static void drawSelectionBar( int leftx, int y )
    {
        // Draws frame 2 at leftx and frame 6 at the mirrored x 128 - leftx; for leftx 45 these are
        // 45 and 83 before the animation offset.
        drawSelectionArrow( leftx, y, 2, true );
        drawSelectionArrow( 128 - leftx, y, 6, false );
    }

    /**
     * Returns true when a page changed, an option changed, or an arrow press was just released,
     * and false when there was nothing to do. Callers use true to refresh per-page text.
     */
    private static boolean updatePages( )
    {
        // animate the arrows back and forth
        if ( getStateAt( 1 ) == 2 && getStateAt( 0 ) == 2 )
        {
            if ( arrowBool )
            {
                int decneg = -1;
                decneg *= arrowSpriteLength;
                ScreenModeSet += decneg;
                if ( ScreenModeSet <= GameUtils.toFixed( 2 ) )
                {
                    ScreenModeSet = GameUtils.toFixed( 2 );
                    arrowSpriteLength = -1;
                    arrowBool = false;
                }
            }
            else
            {
                arrowSpriteLength = GameUtils.fromFixed( arrowSpriteLength );
                ScreenModeSet += arrowSpriteLength;
                if ( ScreenModeSet >= GameUtils.toFixed( 12 ) )
                {
                    ScreenModeSet = GameUtils.toFixed( 12 );
                    arrowSpriteLength = 1;
                    arrowBool = true;
                }
            }
        }
        if ( keyStates[ 13 ] <= 0 && keyStates[ 5 ] <= 0 )
        {
            if ( keyStates[ 14 ] > 0 || keyStates[ 7 ] > 0 )
            {
                // Moving forward from the last page wraps to page 0; moving back from page 0 wraps
                // to Maxed - 1.
                if ( MenuPage < Maxed - 1 )
                {
                    MenuPage++;
                }
                else
                {
                    MenuPage = 0;
                }

                // Only screens 93 and 68 have per-page option sprites; optionCount comes from the
                // page sprite's frame count, and pageSprite is left null when the page has no
                // offset.
                if ( ScreenMode == 93 || ScreenMode == 68 )
                {
                    optionCount = getPageCount( MenuPage );
                    pageSprite = null;
                    if ( pageOffsets[ MenuPage ] != 0 )
                    {
                        int index = indexedSprites[ MenuPage + pageOffsets[ MenuPage ] ];
                        pageSprite = textSprites[ spriteRefs[ index + 2 ] ];
                    }
                }
                // Slot 1 marks the forward arrow as pressed; the backward key uses slot 0.
                changePages( 1 );
                bool2 = true;
                // Sound failures are swallowed so navigation still completes, and the click only
                // plays while channel 0 is idle.
                try
                {
                    if ( GameUtils.isSoundPlaying( 0 ) == false )
                    {
                        GameUtils.playSound( 11, 0, 1 );
                    }
                }
                catch ( Exception e )
                {
                }
                return true;
            }
            if ( ScreenMode != 76 )
            {
                if ( indexedSprites != null )
                {
                    updateAvailability( currentSlot( ) );
                    // Option keys only act on pages whose bit is set in availableMask, refreshed
                    // just before the check.
                    if ( ( availableMask & ( 1 << MenuPage ) ) != 0 )
                    {
                        if ( keyStates[ 11 ] > 0 || keyStates[ 3 ] > 0 )
                        {
                            labelOffsets[ currentSlot( ) ]--;
                            if ( labelOffsets[ currentSlot( ) ] < 0 )
                            {
                                // Wraps below zero to the last option; with optionCount 4, going
                                // down from 0 gives 3.
                                labelOffsets[ currentSlot( ) ] = optionCount - 1;
                            }
                            bool2 = true;
                            try
                            {
                                if ( GameUtils.isSoundPlaying( 0 ) == false )
                                {
                                    GameUtils.playSound( 11, 0, 1 );
                                }
                            }
                            catch ( Exception exception )
                            {
                            }
                            return true;
                        }
                        if ( keyStates[ 12 ] > 0 || keyStates[ 9 ] > 0 )
                        {
                            ++labelOffsets[ currentSlot( ) ];
                            if ( labelOffsets[ currentSlot( ) ] > optionCount - 1 )
                            {
                                labelOffsets[ currentSlot( ) ] = 0;
                            }
                            bool2 = true;
                            try
                            {
                                if ( GameUtils.isSoundPlaying( 0 ) == false )
                                {
                                    GameUtils.playSound( 11, 0, 1 );
                                }
                            }
                            catch ( Exception exception )
                            {
                            }
                            return true;
                        }
                    }
                }
                else
                {
                    // Without indexed sprites the slot's option is kept at 0.
                    labelOffsets[ currentSlot( ) ] = 0;
                }
            }
            // On the first frame without a navigation key, the pressed arrow goes back to idle 2
            // and true is returned once so the page redraws.
            if ( activeLevel != -1 )
            {
                elapsedTime3 += ( long ) frameDelta;
                levelStates[ activeLevel ] = 2;
                activeLevel = -1;
                return true;
            }
            return false;
        }
        else
        {
            if ( MenuPage > 0 )
            {
                --MenuPage;
            }
            else
            {
                MenuPage = Maxed - 1;
            }
            if ( ScreenMode == 93 || ScreenMode == 68 )
            {
                optionCount = getPageCount( MenuPage );
                pageSprite = null;
                if ( pageOffsets[ MenuPage ] != 0 )
                {
                    int index = indexedSprites[ MenuPage + pageOffsets[ MenuPage ] ];
                    pageSprite = textSprites[ spriteRefs[ index + 2 ] ];
                }
            }
            changePages( 0 );
            bool2 = true;
            try
            {
                if ( GameUtils.isSoundPlaying( 0 ) == false )
                {
                    GameUtils.playSound( 11, 0, 1 );
                }
            }
            catch ( Exception exception )
            {
            }
        }
        return true;
    }

    private static int getPageCount( int baseIndex )
    {
        // Follows two lookups: the page index into indexedSprites, then that entry + 2 in
        // spriteRefs, to find the sprite whose frame count is the option count.
        int pages2d = indexedSprites[ baseIndex ];
        int spriteId = spriteRefs[ pages2d + 2 ];
        return textSprites[ spriteId ].frameCount;
    }

    private static void changePages( int index )
    {
        // Out-of-range slots are ignored, which also keeps activeLevel within levelStates.
        if ( index >= levelStates.length || index < 0 ) return;

        // Repeating the same slot does nothing; a new slot returns the old one to idle 2 and
        // restarts the press timer.
        if ( index != activeLevel )
        {
            if ( activeLevel != -1 )
            {
                levelStates[ activeLevel ] = 2;
            }
            activeLevel = index;
            levelStates[ activeLevel ] = 1;
            elapsedTime3 = 0L;
        }
    }

    private static int getStateAt( int index )
    {
        // Out-of-range slots read as 0, so the arrow animation stays off when levelStates has
        // fewer than two entries.
        if ( index >= levelStates.length || index < 0 ) return 0;

        return levelStates[ index ];
    }

    private static void setStateAt( int index, boolean set )
    {
        if ( index >= levelStates.length || index < 0 ) return;

        levelStates[ index ] = ( set ) ? 2 : 0;
    }

    private static void drawSelectionArrow( int x, int y, int s, boolean right )
    {
        // With the flag set the sprite moves left by the offset, otherwise right; drawSelectionBar
        // passes true for the left arrow, so both arrows move outward together.
        selectedSpriteCursor.paintFrame( graphics, s, x + ( right ? -GameUtils.fromFixed( ScreenModeSet ) : GameUtils.fromFixed( ScreenModeSet ) ), y, 0 );
    }

    /**
     * Chooses the backdrop by ScreenMode. Screens 68 and 93 keep what is already drawn, while
     * every other screen starts from black.
     */
    private static void drawMenuBackground( boolean hasTiledBg )
    {
        if ( ScreenMode != 68 && ScreenMode != 93 )
        {
            graphics.setColor( 0 );
            Sprite.fillRect( graphics, 0, 0, 128, 160 );
        }
        if ( hasTiledBg )
        {
            textSprites[ 29 ].paintFrame( graphics, 0, 64, 80, 0 );
            drawOverlay( );
        }
        else
        {
            // Screens 75, 76, 101 and 104 draw the title at y 35. 101 has no red gradient, 104 has
            // no title, and the palette is set back to 1 afterwards.
            if ( ScreenMode == 75 || ScreenMode == 76 || ScreenMode == 101 || ScreenMode == 104 )
            {
                if ( ScreenMode != 101 )
                {
                    drawGradient( graphics, 0, 0, 128, 60, 16711680, 0, 3 );
                }

                drawOverlay( );

                if ( ScreenMode != 104 )
                {
                    textFont[ 0 ].setPalette( 2 );
                    textFont[ 0 ].drawString( graphics, MenuString, 64, 35, 17 );

                    textFont[ 0 ].setPalette( 1 );
                }
            }
            else
            {
                // Screen 69 skips all middle decoration but still gets the top frame and title.
                if ( ScreenMode != 69 )
                {
                    if ( ScreenMode != 65 && ScreenMode != 66 )
                    {
                        if ( ScreenMode == 61 || ScreenMode == 37 )
                        {
                            drawGradient( graphics, 0, 0, 128, 90, 16711680, 0, 3 );
                        }
                        else if ( ScreenMode == 64 || ScreenMode == 90 || ScreenMode == 62 || bool3 )
                        {
                            textSprites[ 31 ].paintFrame( graphics, 0, 64, 80, 0 );
                            // Centres a gradient band near the sprite; for a frame height of 30
                            // and top of 20, h is 35 and y is 40 - 17 + 5 = 28.
                            int h = 5 + textSprites[ 31 ].getFrameHeight( 5 );
                            int y = ( textSprites[ 31 ].getFrameTop( 0 ) << 1 ) - ( h >> 1 ) + 5;
                            drawGradient( graphics, 0, y, 128, h, 10053956, -9619936, 2 );
                            // bool3 asks for this backdrop only once and is cleared after use.
                            bool3 = false;
                        }
                    }
                    else
                    {
                        graphics.setColor( 528432 );
                        fillRect( 0, 0, 128, 160 );
                        drawGradient( graphics, 0, 0, 128, 80, 528432, 1326975, 2 );
                        textSprites[ 39 ].paintFrame( graphics, 0, 64, 82, 0 );
                    }
                    // Every screen except 86 gets a black footer strip from y 147 with frame 20 of
                    // sprite 27; 86 instead gets a 90 pixel gradient over black.
                    if ( ScreenMode != 86 )
                    {
                        graphics.setColor( 0 );
                        fillRect( 0, 147, 128, 13 );
                        textSprites[ 27 ].paintFrame( graphics, 20, 64, 160, 0 );
                    }
                    else
                    {
                        GameUtils.fillGradient( graphics, 0, 0, 128, 90, 16127253, 65793 );
                        graphics.setColor( 0 );
                        Sprite.fillRect( graphics, 0, 90, 128, 70 );
                    }
                }
                textSprites[ 27 ].paintFrame( graphics, 1, 64, 0, 0 );
                textFont[ 0 ].setPalette( 2 );

                // Inside this branch hasTiledBg is always false, so the title is always drawn at y
                // 3.
                textFont[ 0 ].drawString( graphics, MenuString, 64, ( hasTiledBg ) ? 35 : 3, 17 );
            }
        }
    }

    /**
     * Runs the map level select. Each page is one five-int row of MenuList and one x/y pair of
     * MenuStuff, so both must have the same number of entries.
     */
    private static void updateMenuScreen( int p )
    {
        if ( firstRun )
        {
            Page = -1;
            // Makes sure the level in unlockData[1] is unlocked before choosing the start page.
            markUnlocked( unlockData[ 1 ] );
            if ( savedPage != -1 && isUnlocked( savedPage ) )
            {
                MenuPage = savedPage;
            }
            else
            {
                MenuPage = 0;
            }
            GCPos = MenuPage;
            setScreenMode( 2, 0, false );
            bool1 = -1;
            int i1x5 = 5 * MenuPage;
            MenuString = GameUtils.getString( 58 );
            setFooterText( MenuList[ i1x5 + 3 ] );
            // The page count is the number of five-int rows; for example, 30 entries give 6 pages.
            setMax( MenuPage, MenuList.length / 5 );
            setGroupOne( true );
            bool2 = true;
        }
        int paus = 0;
        handleKeys( false, paus );
        // A page change only swaps the footer text; the full redraw is driven by bool2, which
        // updatePages sets.
        if ( updatePages( ) )
        {
            int i1x5 = 5 * MenuPage;
            setFooterText( MenuList[ i1x5 + 3 ] );
        }
        else if ( keyStates[ 18 ] <= 0 && keyStates[ 15 ] <= 0 && keyStates[ 6 ] <= 0 )
        {
            if ( keyStates[ 19 ] > 0 )
            {
                bool1 = 65;
            }
        }
        else
        {
            int i1x5 = 5 * MenuPage;
            // Choosing a locked level returns at once, with no screen change and no redraw.
            if ( !isUnlocked( selectedStageLevel = MenuList[ i1x5 + 4 ] ) )
            {
                return;
            }

            bool1 = 66;
            // The confirm sound and stopAllSounds only happen while channel 0 is idle.
            if ( !GameUtils.isSoundPlaying( 0 ) )
            {
                GameUtils.stopAllSounds( );
                GameUtils.playSound( 8, 0, 1 );
            }
        }
        if ( bool1 != -1 )
        {
            changeScreen( bool1 );
            return;
        }
        // Uses the non-short-circuit OR; either flag triggers a redraw, but only bool2 is cleared
        // here.
        if ( bool2 | bool0 )
        {
            bool2 = false;
            int i1x5 = 5 * MenuPage;
            int i1x5p4 = MenuList[ i1x5 + 4 ];
            drawMenuBackground( false );
            GameUtils.fillGradient( graphics, 0, 33, 128, 127, 4329498, 0 );
            // mark every unlocked level on the map
            for ( int i = 0; i < MenuStuff.length >> 1; ++i )
            {
                int ii = i * 5;
                if ( isUnlocked( MenuList[ ii + 4 ] ) )
                {
                    graphics.setColor( 16711680 );
                    // Each marker is a 3 by 3 square centred on its map point.
                    fillRect( MenuStuff[ i << 1 ] - 1, MenuStuff[ ( i << 1 ) + 1 ] - 1, 3, 3 );
                }
            }

            graphics.setColor( 16711680 );
            drawLine( 0, MenuStuff[ ( MenuPage << 1 ) + 1 ], 128, MenuStuff[ ( MenuPage << 1 ) + 1 ] ); //draw red line at y value
            Image cool = cons2[ MenuList[ i1x5 + 1 ] ];
            // A failed image draw is ignored so the rest of the page still appears.
            try
            {
                Sprite.drawImage( graphics, cool, 20, 125, 20 );
            }
            catch ( Exception e )
            {
            }
            textFont[ 0 ].drawString( graphics, GameUtils.getString( MenuList[ i1x5 ] ), 64, 177, 17 );
            // Locked levels get a lock frame, and the screen mode is set with -1 in place of 0 as
            // its second argument.
            if ( !isUnlocked( i1x5p4 ) )
            {
                textSprites[ 27 ].paintFrame( graphics, 18, 64, 148, 0 );

                setScreenMode( 2, -1, false );
            }
            else
            {
                setScreenMode( 2, 0, false );
            }
            drawSelectionBar( 17, 175 );
        }
    }

    /**
     * Shifts n right by 12 bits, converts the result to seconds, and writes "MM:SS" into
     * timeBuffer. For 125 seconds it writes "02:05" and returns and stores 125000 ms; minutes are
     * not capped at two digits.
     */
    private static int formatTime( int n, boolean m, boolean s, boolean cs )
    {
        int o = n >> 12;
        int s2 = GameUtils.toSeconds( o );
        timeBuffer.delete( 0, timeBuffer.length( ) );
        int mins = s2 / 60;
        if ( mins < 10 )
        {
            timeBuffer.append( '0' );
        }
        timeBuffer.append( mins );
        timeBuffer.append( ':' );
        int secs = s2 % 60;
        if ( secs < 10 )
        {
            timeBuffer.append( '0' );
        }
        timeBuffer.append( secs );
        return timeMillis = mins * 60 * 1000 + secs * 1000;
    }

    private static void setFooterText( int id )
    {
        footerText = GameUtils.getString( id );
        // Measures the new footer so the font's size state matches the text before it is drawn.
        textFont[ 0 ].updateStringSize( footerText, 0, footerText.length( ) );
    }

    private static void setPageMode( int index )
    {
        switch ( index )
        {
        case 0:
            // Entering mode 0 saves maxDistance as previousPageMode.
            previousPageMode = maxDistance;
            break;
        }

        pageMode = index;
    }

    /**
     * Builds slotDeltas for the current maxLevels. The slot count is 28, 30 or 31 by level, and
     * the pattern is chosen by maxLevels % 3, so the pattern must have at least that many entries.
     */
    private static void buildStageLayout( )
    {
        int count;

        switch ( maxLevels )
        {
        case 1:
            count = 28;
            break;
        case 8:
        case 5:
        case 10:
        case 3:
            count = 30;
            break;
        default:
            count = 31;
            break;
        }

        slotDeltas = new int[ count * 2 ];

        int counta = 0;
        int[] pattern = null;
        switch ( maxLevels % 3 )
        {
        case 0:
            pattern = gearMapA;
            break;
        case 1:
            pattern = gearMapB;
            break;
        case 2:
            pattern = gearMapC;
            break;
        }

        for ( int i = 0; i < slotDeltas.length; i += 2 )
        {
            int row = pattern[ counta++ ];
            boolean valid = ( row >= 0 && row <= 5 );
            // For example, maxLevels 1 gives 28 slots from gearMapB; a row of 3 becomes (3, 33)
            // and a row of -1 becomes (-1, 0).
            int xDelta = valid ? row * 11 : 0;
            slotDeltas[ i ] = row;
            slotDeltas[ i + 1 ] = xDelta;
        }
    }
}
