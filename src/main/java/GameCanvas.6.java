/*
 * Holds the game's shared state in static fields and draws the in-game heads-up panel on the
 * Canvas. clearLevelData drops every per-level table, image and car so the garbage collector can
 * reclaim them, and advanceStage runs a numbered loading sequence one step per call. initScreen
 * sets the bar widths, the score and the cursor marker, and drawScreen then paints the panel each
 * frame, picking widgets from the displayFlags bits and the bonusCount mode. gameState sets how
 * the panel behaves: 0 and 1 load a countdown and force redraws, while 2 lets drawn widgets clear
 * their flags so they are not drawn again.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas
  implements Runnable
{
  private static int[] angleStepsShort = { 30, 29, 31, 33 };
  /**
   * Every draw call here targets this Graphics. moveOrigin translates it, so originX and originY
   * must always match the translation currently applied.
   */
  static Graphics graphics = null;
  static byte[] keyStates;
  private static byte[] tileData;
  static boolean isPaused = false;
  private static int frameCounter;
  private static boolean needsRedraw2;
  private static boolean isGameOver2;
  static int frameDelta2;
  private static Sprite currentScreen;
  private static byte[] saveBuffer;
  private static boolean[] flags;
  static int bonusCount;
  static boolean roundOver;
  static int[] statValues;
  private static boolean altMode;
  static boolean startedMainTimer;
  private static int cameraX;
  private static int cameraBaseX;
  static Sprite[] sprites;
  private static byte[][] enemyData;
  private static Image[][] tileImages;
  private static Image bgImage;
  private static Graphics bufferB;
  private static int[] scratchInts;
  private static Sprite[] fonts;
  static Sprite currentItem;
  private static int stage;
  static int keyState;
  private static int[] tempValues;
  private static Image backgroundImage;
  private static Sprite gameMenu;
  private static int cameraY2;
  private static Image[][] animFrames2;
  static int activeCount;
  private static short[] frameWidths;
  static int nGears;
  static int cursorX;
  static int mapX;
  static int mapY2;
  static int bitShift;
  static int[] angleTable;
  static int[] mapMeta;
  static byte[] mapData;
  static int initialTime;
  private static byte[] bossData;
  private static short[][][] animFrames;
  static short[][] layerGrid;
  private static int[] lineOffsets;
  private static int[][] hitboxColors;
  private static byte[] hitboxTypes;
  static short[][] collisionGrid;
  static short[][] hitGrid;
  static int[] anchorX;
  static int[] anchorY;
  static byte[] bulletData;
  static short[] bulletShorts;
  static short[] bulletPatterns;
  static byte[] compressedData;
  private static int[] rankTable;
  static int[] colorTable2;
  static int[] indexTable;
  static int[] countTable;
  static int[] carIndices;
  static int[] lengthTable;
  static int[] patternTimer;
  private static int[] hitboxW;
  private static int[] clipBottom;
  private static int[] clipLeft;
  private static int[] clipWidth;
  private static short[] cellStates;
  private static Car[][] cellGrid;
  private static short[] cellValues;
  private static Car[][] cellGrid2;
  private static int[] colorTable;
  private static int[] brightness;
  private static int[] pathDir;
  private static int[] palette;
  private static short[] paletteA;
  private static short[] itemFlags;
  private static int[] gearRatios;
  private static int[] gearSpeeds;
  private static int[] gearTorques;
  static Car playerSprite;
  static Car aiCar;
  static Car bossSprite;
  static Car[] cellList;
  static int carClass;
  private static int carRank;
  static int bestTime;
  private static int explosionDuration;
  private static int explosionTimer;
  private static int debrisX;
  private static int debrisY;
  private static int debrisSign;
  private static int debrisScale;
  /**
   * Absolute translation now applied to graphics. moveOrigin subtracts it to turn a relative
   * translate into an absolute move.
   */
  private static int originX;
  private static int originY;
  private static int effectId;
  private static int effectTimer;
  private static int effectFrame;
  private static int hpBarValue;
  private static boolean canDraw;
  /**
   * Bit set that selects widgets in drawScreen: 0x1 class and time, 0x8 gauge, 0x10 score, 0x100
   * distance, 0x200 lap counter, 0x1000 speed readout, 0x2000 effect, 0x4000 an alternate score
   * and speed layout. Bit 2048 is set by initScreen and by every full redraw.
   */
  public static int displayFlags;
  private static int countdown;
  private static int countdownBarWidth;
  /**
   * 0 and 1 draw only the panel and force full redraws, 2 draws normally; changed through
   * setGameState so the countdown fields are reset with it.
   */
  private static int gameState;
  private static int lastTick;
  private static int angleX;
  private static int angleY;
  private static int keyCodeFire;
  private static int keyCodeBack;
  private static int playerScreenX;
  private static int shakeTimer;
  private static int maxHealth;
  private static int healthBarWidth;
  private static int manaBarWidth;
  static boolean gameOver;
  private static String bannerText;
  private static int bannerPhase;
  private static int bannerOffset;
  private static int currentScore;
  private static int displayedScore;
  private static int lastScore;
  private static int[] digitFrames;
  private static Marker cursorMarker;
  private static int slotLimitA;
  private static int[] counterArray;
  private static boolean bossActive;
  static boolean enemyActive;
  private static int cellIndex;
  private static int distance;
  private static int currentCar;
  private static boolean hasBonus;
  private static boolean finalStage;
  static int defaultFlags;
  private static StringBuffer textBuffer;
  
  /**
   * Drops every reference to level-specific data so the System.gc call at the end can reclaim it.
   * Nested arrays are emptied row by row before the outer reference is cleared. Cars are released
   * before being nulled. aiCar and bossSprite are freed only when enemyActive or bossActive is
   * set; otherwise they keep their references.
   */
  private static void clearLevelData()
  {
    tempValues = null;
    
    gameState = 0;
    GameUtils.resetLayers(0);
    GameUtils.clearBuffers(0);
    // Calls GameUtils.loadStage for indices 1 through 21. An exception from one index is printed,
    // and the loop goes on with the next index.
    for (int i = 1; i < 22; i++) {
      try
      {
        GameUtils.loadStage(i);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    rankTable = null;
    colorTable2 = null;
    indexTable = null;
    countTable = null;
    carIndices = null;
    lengthTable = null;
    patternTimer = null;
    hitboxW = null;
    clipBottom = null;
    clipLeft = null;
    clipWidth = null;
    cellStates = null;
    cellValues = null;
    if (cellGrid != null)
    {
      for (int i = 0; i < cellGrid.length; i++) {
        cellGrid[i] = null;
      }
      cellGrid = null;
    }
    if (cellGrid2 != null)
    {
      for (int i = 0; i < cellGrid2.length; i++) {
        cellGrid2[i] = null;
      }
      cellGrid2 = null;
    }
    colorTable = null;
    brightness = null;
    pathDir = null;
    
    backgroundImage = null;
    
    gameMenu = null;
    
    angleTable = null;
    mapMeta = null;
    mapData = null;
    palette = null;
    paletteA = null;
    itemFlags = null;
    anchorX = null;
    anchorY = null;
    frameWidths = null;
    if (collisionGrid != null)
    {
      for (int i = 0; i < collisionGrid.length; i++) {
        collisionGrid[i] = null;
      }
      collisionGrid = null;
    }
    if (hitGrid != null)
    {
      for (int i = 0; i < hitGrid.length; i++) {
        hitGrid[i] = null;
      }
      hitGrid = null;
    }
    bulletData = null;
    bulletShorts = null;
    bulletPatterns = null;
    compressedData = null;
    if (animFrames2 != null)
    {
      for (int i = 0; i < animFrames2.length; i++)
      {
        if (animFrames2[i] != null) {
          for (int j = 0; j < animFrames2[i].length; j++) {
            animFrames2[i][j] = null;
          }
        }
        animFrames2[i] = null;
      }
      animFrames2 = null;
    }
    bossData = null;
    layerGrid = null;
    if (animFrames != null)
    {
      for (int i = 0; i < animFrames.length; i++)
      {
        if (animFrames[i] != null)
        {
          for (int j = 0; j < animFrames[i].length; j++) {
            animFrames[i][j] = null;
          }
          animFrames[i] = null;
        }
      }
      animFrames = null;
    }
    gearRatios = null;
    gearSpeeds = null;
    gearTorques = null;
    Car.lanes = null;
    Car.lastImage = null;
    Car.lastImage2 = null;
    currentItem = null;
    if (playerSprite != null)
    {
      playerSprite.release();
      playerSprite = null;
    }
    if ((enemyActive) && (aiCar != null))
    {
      aiCar.release();
      aiCar = null;
    }
    if ((bossActive) && (bossSprite != null))
    {
      bossSprite.release();
      bossSprite = null;
    }
    if (cellList != null)
    {
      for (int i = 0; i < cellList.length; i++) {
        if (cellList[i] != null)
        {
          cellList[i].release();
          cellList[i] = null;
        }
      }
      cellList = null;
    }
    if (Car.cars != null)
    {
      for (int i = 0; i < Car.cars.length; i++) {
        Car.cars[i] = null;
      }
      Car.cars = null;
    }
    scratchInts = null;
    if (enemyData != null)
    {
      for (int i = 0; i < enemyData.length; i++) {
        enemyData[i] = null;
      }
      enemyData = null;
    }
    if (tileImages != null)
    {
      for (int i = 0; i < tileImages.length; i++) {
        tileImages[i] = null;
      }
      tileImages = null;
    }
    bgImage = null;
    bufferB = null;
    
    GameUtils.resetSprites();
    // Sprite slot 27 is kept across levels, while the other 43 of the 44 slots are unloaded and
    // cleared.
    for (int i = 0; i < 44; i++) {
      if (i != 27)
      {
        if (sprites[i] != null) {
          sprites[i].unload();
        }
        sprites[i] = null;
      }
    }
    lineOffsets = null;
    hitboxTypes = null;
    hitboxColors = null;
    Car.keys = null;
    System.gc();
  }
  
  /**
   * Performs one loading step chosen by stage, then advances stage and returns false. Stages with
   * no case, such as 2, just advance. Stage 7 ensures layer 32 and returns true without
   * incrementing, so stage stays at 7 and every later call repeats that step and returns true.
   */
  private static boolean advanceStage()
  {
    // Collects garbage before each step so memory freed earlier is available to the load that
    // follows.
    System.gc();
    switch (stage)
    {
    case 1: 
      saveGame();
      break;
    case 4: 
      currentScreen = new Sprite();
      currentScreen = loadLayer(1, false, 0, -1);
      break;
    case 6: 
      ensureLayer(28, true);
      break;
    case 7: 
      ensureLayer(32, true);
      return true;
    case 3: 
      GameUtils.loadResource("/4");
      break;
    case 5: 
      GameUtils.loadResource("/5");
    }
    stage += 1;
    return false;
  }
  
  private static int randomValue()
  {
    return GameUtils.randomInRange(1, 5);
  }
  
  /**
   * Replaces the current explosion only when none is running (explosionTimer <= 0) or the new sign
   * is at least the stored debrisScale. A weaker request therefore cannot cut a stronger one
   * short. Example: while scale 3 runs, a call with sign 2 is ignored, but sign 3 or 5 restarts
   * it. debrisSign is always reset to 1, and the timer restarts at the full duration.
   */
  static void startExplosion(int duration, int x, int y, int sign)
  {
    if ((explosionTimer <= 0) || (debrisScale <= sign))
    {
      explosionDuration = duration;
      debrisX = x;
      debrisY = y;
      debrisScale = sign;
      debrisSign = 1;
      explosionTimer = duration;
    }
  }
  
  /**
   * Stops the explosion and returns graphics to an untranslated origin, so no offset is left over
   * for later drawing.
   */
  private static void resetExplosion()
  {
    explosionTimer = 0;
    moveOrigin(0, 0);
  }
  
  /**
   * Graphics.translate is relative, so the call moves by the difference between the target and the
   * stored origin. Example: going from (3,-2) to (0,0) translates by (-3, 2). Updating originX and
   * originY afterwards keeps later calls absolute.
   */
  private static void moveOrigin(int x, int y)
  {
    graphics.translate(x - originX, y - originY);
    originX = x;
    originY = y;
  }
  
  private static void initOrigin()
  {
    drawPanel(0, 0, 128, 160);
  }
  
  /**
   * Subtracts the current origin, so the panel lands at the same screen position whatever
   * translation is active. The width is fixed at 128, and the x position comes from originX alone.
   */
  private static void drawPanel(int x, int y, int w, int h)
  {
    Sprite.drawClipped(graphics, 0 - originX, y - originY, 128, h);
  }
  
  /**
   * Prepares the panel before play. It stores the given flags plus bit 2048, enters gameState 0
   * (countdown 800), takes the bar length from frame 0 of sprite 42, and builds the cursor marker
   * from sprite 43.
   */
  private static void initScreen(int menuLevel, int flags)
  {
    displayFlags = flags;
    setGameState(0);
    displayFlags |= 2048;
    
    maxHealth = sprites[42].getFrameWidth(0);
    sprites[42].resetFrame(0);
    
    // Both values act as percentages of maxHealth. The multiply comes before the divide to keep
    // precision: with maxHealth 40 and baseG 25, manaBarWidth = 25 * 40 / 100 = 10.
    int baseR = interpolateAngle(angleX, angleY, 2048) * 3;
    int baseG = interpolateAngle(keyCodeFire, keyCodeBack, 2048);
    healthBarWidth = (baseR * maxHealth / 100);
    manaBarWidth = (baseG * maxHealth / 100);
    
    playerScreenX = 0;
    
    shakeTimer = 0;
    
    // Both scores start equal, so the score widget sees no change until currentScore moves.
    displayedScore = (currentScore = GameUtils.timeOf(0));
    
    cursorMarker = new Marker(sprites[43], 0, 0, null);
    Marker marker = cursorMarker;
    marker.frame = 0;
    marker.seq = 0;
    // state caches the frame index for this frame and seq. Drawing later checks state >= 0 to
    // choose the two-index drawFrame.
    marker.state = marker.sprite.getFrameIndex(marker.frame, marker.seq);
    marker.looping = false;
  }
  
  /**
   * Paints one frame of the panel. The origin is reset and the background panel is drawn first, so
   * widgets land at screen coordinates. Each widget checks its displayFlags bit. Several redraw
   * only on a full redraw (needsRedraw2 set or canDraw false) or when their value changed.
   */
  private static void drawScreen()
  {
    // State 1 always forces a full redraw. canDraw is set true again only at the end of a frame
    // drawn in state 2.
    if (gameState == 1) {
      canDraw = false;
    }
    moveOrigin(0, 0);
    drawPanel(0, 0, 128, 160);
    // A full redraw resets the score and restores defaultFlags plus 2048, so every widget is drawn
    // again. It also sets needsRedraw2 so the checks below take their redraw branches.
    if ((needsRedraw2) || (!canDraw))
    {
      resetScore();
      displayFlags = defaultFlags;
      displayFlags |= 2048;
      isGameOver2 = false;
      canDraw = false;
      needsRedraw2 = true;
    }
    drawLapBar();
    // In state 0 only the panel and the lap bar are drawn.
    if (gameState == 0) {
      return;
    }
    if (((displayFlags & 0x1) != 0) && (bonusCount != 1))
    {
      graphics.setColor(cameraY2);
      if (bonusCount != 4)
      {
        int x2 = carClass + 1;
        sprites[43].drawFrame(graphics, x2 + 0, 96, 14, 0);
        if ((needsRedraw2) || (!canDraw))
        {
          fonts[0].setStyle(1);
          sprites[43].drawFrame(graphics, 34, 105, 14, 0);
        }
        int time;
        // In mode 3, once a lap is recorded, the shown value counts down. Example: initialTime 5
        // and lap 2 give 5 - 2 + 1 = 4. Otherwise initialTime is shown unchanged.
        if ((bonusCount == 3) && (playerSprite.lap != 0)) {
          time = initialTime - playerSprite.lap + 1;
        } else {
          time = initialTime;
        }
        if ((needsRedraw2) || (!canDraw) || (bonusCount == 3)) {
          sprites[43].drawFrame(graphics, time + 11, 113, 16, 0);
        }
      }
      clearFlags(1);
    }
    if ((displayFlags & 0x8) != 0)
    {
      // Sequence 25 is the default. Mode 1 with a bonus uses 13, and mode 4 uses 14.
      int animSequence = 25;
      if ((bonusCount == 1) && (hasBonus)) {
        animSequence = 13;
      } else if (bonusCount == 4) {
        animSequence = 14;
      }
      int count = playerScreenX;
      sprites[42].setStyle(0);
      sprites[42].drawFrame(graphics, 0, 0, animSequence, 0);
      sprites[42].drawFrame(graphics, 1, 0, animSequence, 0);
      // Gauge colour depends on how far the value is from its maximum
      if (Car.value < Car.maxValue / 2) {
        sprites[42].setStyle(1);
      } else if ((Car.maxValue / 2 <= Car.value) && (Car.value < Car.maxValue)) {
        sprites[42].setStyle(3);
      } else {
        sprites[42].setStyle(2);
      }
      // The top layer is offset by maxHealth - playerScreenX. With maxHealth 40 and playerScreenX
      // 10, the offset is -30.
      sprites[42].drawFrame(graphics, 1, 0 - (maxHealth - count), animSequence, 0);
    }
    if ((displayFlags & 0x10) != 0)
    {
      if ((displayFlags & 0x4000) != 0)
      {
        // lastScore records the value last drawn, so the score is redrawn only when it changes or
        // on a full redraw. Bit 0x4000 moves it from row 4 to row 1.
        if ((currentScore != lastScore) || (!canDraw))
        {
          drawScore(127 + countdownBarWidth, 1);
          lastScore = currentScore;
        }
      }
      else if ((currentScore != lastScore) || (!canDraw))
      {
        drawScore(127 + countdownBarWidth, 4);
        lastScore = currentScore;
      }
    }
    if (((displayFlags & 0x4000) != 0) && ((displayFlags & 0x1000) != 0))
    {
      // When the score is also shown, the speed display moves down to row 14 to sit below it.
      if ((displayFlags & 0x10) != 0) {
        drawSpeedDisplay(0 + countdownBarWidth, 14);
      } else {
        drawSpeedDisplay(0 + countdownBarWidth, 1);
      }
    }
    if ((displayFlags & 0x100) != 0)
    {
      int x2 = 0 + countdownBarWidth;
      if ((!hasBonus) && (bonusCount != 4))
      {
        sprites[43].drawFrame(graphics, 24, x2, 13, 0);
        formatTime(distance, true, true, false);
        // textBuffer holds the text built by the formatTime call just before it.
        fonts[0].drawString(graphics, new StringBuffer().append("").append(textBuffer).toString(), x2 + 3, 15, 0);
      }
    }
    int timer;
    if (bonusCount == 1)
    {
      if (hasBonus)
      {
        drawCarList(71, 13);
      }
      else
      {
        // Ranks 0, 1 and 2 or more pick frames 35, 36 and 37 and the matching counterArray entry.
        if (carRank == 0)
        {
          sprites[43].drawFrame(graphics, 35, 89, 22, 0);
          timer = counterArray[0];
        }
        else if (carRank == 1)
        {
          sprites[43].drawFrame(graphics, 36, 89, 22, 0);
          timer = counterArray[1];
        }
        else
        {
          sprites[43].drawFrame(graphics, 37, 89, 22, 0);
          timer = counterArray[2];
        }
        fonts[0].setStyle(4);
        formatTime(timer, true, false, false);
        graphics.setColor(cameraY2);
        Sprite.fillBox(graphics, 99, 18, 29, 10);
        fonts[0].drawString(graphics, new StringBuffer().append("").append(textBuffer).toString(), 102, 22, 6);
        fonts[0].setStyle(1);
      }
      if (finalStage)
      {
        // remaining is shifted right 12 bits and compared with three thresholds. Example: with
        // levelRows[cellIndex][2] = 30, the thresholds are 10, 20 and 30. The banner is requested
        // on every frame the shifted value matches.
        int remaining = GameUtils.timeOf(LevelData.levelRows[cellIndex][2]) - distance;
        fonts[0].setStyle(1);
        for (int i = 0; i < 3; i++) {
          if (remaining >> 12 == LevelData.levelRows[cellIndex][2] / 3 * i + 10) {
            drawBanner(GameUtils.getString(51), 8192, 0);
          }
        }
      }
    }
    if (bonusCount == 4)
    {
      if (hasBonus)
      {
        drawCarChoices(100, 14);
      }
      else
      {
        // Here rank above 2 gives frame 37, rank 2 gives 36, and ranks 0 and 1 both give frame 35.
        if (carRank > 2)
        {
          sprites[43].drawFrame(graphics, 37, 65, 20, 0);
          timer = counterArray[2];
        }
        else if (carRank > 1)
        {
          sprites[43].drawFrame(graphics, 36, 65, 20, 0);
          timer = counterArray[1];
        }
        else
        {
          sprites[43].drawFrame(graphics, 35, 65, 20, 0);
          timer = counterArray[0];
        }
        // Splits currentCar into two digits, e.g. 17 into 1 and 7. The tens digit is drawn only
        // when nonzero, but x still advances by 3 plus twice the width of that digit frame.
        int left = currentCar / 10;
        int right = currentCar % 10;
        int xx = 78;
        int yy = 15;
        if (left > 0) {
          sprites[43].drawFrame(graphics, 0 + left, xx, yy, 0);
        }
        xx += 3 + 2 * sprites[43].getFrameWidth(0 + left);
        
        sprites[43].drawFrame(graphics, 0 + right, xx, yy, 0);
        
        xx = 95;
        sprites[43].drawFrame(graphics, 34, xx, yy, 0);
        xx = 102;
        sprites[43].drawFrame(graphics, 10 + timer, xx, yy + 2, 0);
      }
      // Time left until slotLimitA, clamped so it never shows below zero.
      timer = slotLimitA - distance;
      if (timer <= 0) {
        timer = 0;
      }
      formatTime(timer, true, true, false);
      sprites[43].drawFrame(graphics, 24, 0, 1, 0);
      
      fonts[0].setStyle(2);
      fonts[0].drawString(graphics, new StringBuffer().append("").append(textBuffer).toString(), 2, 2, 0);
    }
    if (bonusCount == 6)
    {
      // Shows the negated distance, clamped at zero. Example: distance -300 shows 300, and any
      // positive distance shows 0.
      int remaining = -distance;
      if (remaining <= 0) {
        remaining = 0;
      }
      formatTime(remaining, true, true, false);
      fonts[0].setStyle(4);
      
      fonts[0].drawString(graphics, new StringBuffer().append("").append(textBuffer).toString(), 64, 2, 17);
      
      fonts[0].setStyle(1);
    }
    if (((displayFlags & 0x200) != 0) && (bonusCount != 4))
    {
      int x2 = 0 + countdownBarWidth;
      int time;
      // Shows lap 1 before the first lap is recorded and caps the lap at bestTime. Example: lap 4
      // with bestTime 3 shows "3 / 3".
      if ((time = playerSprite.lap) == 0) {
        time = 1;
      } else if (playerSprite.lap > bestTime) {
        time = bestTime;
      }
      sprites[43].drawFrame(graphics, 25, x2, 1, 0);
      
      String s = new StringBuffer().append(GameUtils.getString(20)).append(" ").append(time).append(" / ").append(bestTime).toString();
      
      fonts[0].drawString(graphics, s, x2 + 3, 3, 0);
      clearFlags(512);
    }
    if ((displayFlags & 0x1000) != 0)
    {
      int y = 1 + countdownBarWidth;
      int speedPercent = scaleValue(playerSprite.speed);
      int targetPercent = scaleValue(playerSprite.maxSpeed);
      // Holds the readout at the target while it exceeds the target by less than 10 and the game
      // is running. Example: 105 against 100 shows 100, but 112 shows 112.
      if ((speedPercent > targetPercent) && (speedPercent - targetPercent < 10) && (!gameOver)) {
        speedPercent = targetPercent;
      }
      if (speedPercent < 0) {
        speedPercent = 0;
      }
      hpBarValue = speedPercent;
      
      sprites[43].drawFrame(graphics, 20, 130, y, 0);
      sprites[43].drawFrame(graphics, altMode ? 21 : 22, 104, y, 0);
      
      // Example: 105 gives hundreds 1, tens 0 and ones 5. Tens is drawn whenever hundreds is, so
      // the middle zero still appears.
      int hundreds = speedPercent / 100;
      int tens = (speedPercent - hundreds * 100) / 10;
      int ones = speedPercent % 10;
      if (hundreds > 0)
      {
        // The cursor marker is drawn only for three-digit values, and only when isSegmentReady
        // allows it.
        if (isSegmentReady())
        {
          Marker marker = cursorMarker;
          marker.x = 162;
          marker.y = y + 36;
          if (marker.frame >= 0)
          {
            Graphics aG = graphics;
            if (marker.sprite != null)
            {
              int xxx = marker.x;
              int yyy = marker.y;
              // Offset by the position of every linked marker
              for (Marker linked = marker.child; linked != null; linked = linked.child)
              {
                xxx += linked.x;
                yyy += linked.y;
              }
              // A cached state picks the frame-and-seq draw. Otherwise the marker falls back to
              // drawAt with frame, then to drawFrame with seq alone.
              if (marker.state >= 0) {
                marker.sprite.drawFrame(aG, marker.frame, marker.seq, xxx, yyy, 0);
              } else if (marker.frame >= 0) {
                marker.sprite.drawAt(aG, marker.frame, xxx, yyy, 0);
              } else if (marker.seq >= 0) {
                marker.sprite.drawFrame(aG, marker.seq, xxx, yyy, 0);
              }
            }
          }
        }
        sprites[43].drawFrame(graphics, digitFrames[hundreds], 83, y + 1, 0);
      }
      if ((tens > 0) || (hundreds > 0)) {
        sprites[43].drawFrame(graphics, digitFrames[tens], 89, y + 1, 0);
      }
      sprites[43].drawFrame(graphics, digitFrames[ones], 95, y + 1, 0);
      
      // cameraBaseX records cameraX as it was at the last speed draw.
      cameraBaseX = cameraX;
      clearFlags(4096);
    }
    if ((displayFlags & 0x2000) != 0)
    {
      int y = 64 - countdownBarWidth;
      // While effectTimer is positive, the effect text is shown and the timer drops by frameDelta2
      // each frame. After that, the sprite 26 frames play one per frame, and effectId becomes -1
      // after the last frame, which ends the effect.
      if (effectId > 0) {
        if (effectTimer > 0)
        {
          sprites[26].drawFrame(graphics, 4, y, 10, 0);
          
          fonts[0].setStyle(0);
          fonts[0].drawString(graphics, loadText(effectId), y, 14, 17);
          effectTimer -= frameDelta2;
        }
        else
        {
          int numFrames = sprites[26].getFrameCount(0);
          sprites[26].drawFrame(graphics, 0, effectFrame++, y, 10, 0);
          if (effectFrame >= numFrames) {
            effectId = -1;
          }
        }
      }
    }
    if ((bannerText != null) && (!roundOver))
    {
      int timerIncrement = frameDelta2;
      // A banner with a positive phase expires once the summed frameDelta2 reaches bannerPhase.
      // Example: phase 1000 at 50 per frame lasts 20 frames. Phase 0 never expires here.
      if (bannerPhase > 0)
      {
        bannerOffset += timerIncrement;
        if (bannerOffset >= bannerPhase)
        {
          bannerText = null;
          bannerPhase = 0;
          bannerOffset = 0;
        }
      }
      if (bannerText != null)
      {
        drawRect(0, 0, 128, 160);
        Sprite.drawImage(graphics, bgImage, 64, 42, 17);
      }
    }
    // lastTick follows carClass downward, so the banner is requested once for each drop below the
    // previous lowest value.
    if (carClass < lastTick)
    {
      lastTick = carClass;
      
      drawBanner(GameUtils.getString(32), 8192, 0);
    }
    if (gameState == 2) {
      canDraw = true;
    }
    // From frameCounter 108 onward, the lap bar is drawn again on top of everything else.
    if (frameCounter >= 108) {
      drawLapBar();
    }
  }
  
  /**
   * Clears bits only in state 2, so widgets drawn in states 0 and 1 keep their flags and draw
   * again next frame. Example: displayFlags 0x1201 with flags 512 becomes 0x1001.
   */
  private static void clearFlags(int flags)
  {
    if (gameState == 2) {
      displayFlags &= (flags ^ 0xFFFFFFFF);
    }
  }
  
  /**
   * True only in state 2. The mode argument plays no part in the result.
   */
  private static boolean isRunning(int mode)
  {
    return 2 == gameState;
  }
  
  /**
   * States 0 and 1 load countdown 800, and state 2 sets it to 0; all three reset
   * countdownBarWidth. Any other value only sets gameState.
   */
  private static void setGameState(int newgameState)
  {
    switch (newgameState)
    {
    case 0: 
    case 1: 
      countdownBarWidth = 0;
      countdown = 800;
      break;
    case 2: 
      countdownBarWidth = 0;
      countdown = 0;
    }
    gameState = newgameState;
  }
}
