/*
 * Loads and frees the game's static resources. stepPhase walks a static stage counter one step per
 * call, so loading can be spread across many calls. Its stages open packed files through
 * GameUtils, read level and cell tables, and fill the shared sprites array through ensureLayer and
 * loadLayer. readLevel fills one Car from a level record. initCharMap must run before initLayers,
 * which attaches its char map and bonus row to the font sprite. releaseLayers and unloadAll hand
 * the memory back.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable 
{
    private static int[][] mapOrderTable;
    private static int dataCount;
    /**
     * The nested assignment sets mapOrderTable, then dataCount to its row count, 6, and
     * lastCellIndex to 5; dataCount is declared first, so its own default initializer does not
     * overwrite this value afterwards.
     */
    private static int lastCellIndex = (dataCount = (mapOrderTable = (new int[][]{
        {
            4
        }, {
            0
        }, {
            3
        }, {
            1
        }, {
            2
        }, {
            5
        }
    })).length) - 1;
    private static int[][] levelTable;
    /**
     * Rows are {entry, 0, sprite}: stage 4 selects column 0 in "/6", stage 8 loads column 2 as a
     * sprite index; menuCount becomes 9.
     */
    private static int menuCount = (levelTable = (new int[][]{
        {
            0, 0, 15
        }, {
            1, 0, 16
        }, {
            2, 0, 17
        }, {
            3, 0, 18
        }, {
            4, 0, 19
        }, {
            5, 0, 15
        }, {
            6, 0, 21
        }, {
            7, 0, 22
        }, {
            8, 0, 23
        }
    })).length;
    private static int[] angleStepsExt = {
        30, 29, 31, 33, Integer.MIN_VALUE, Integer.MIN_VALUE
    };
    private static Image backImage;
    private static Graphics backGraphics;
    private static int lastKey;
    private static String helpText;
    private static byte[][][] glyphData;
    private static int[][][] carTable;
    private static int[] levelValues;
    static Sprite sprites[];
    private static Sprite[] fonts;
    private static short charMap[];
    private static short bonusTable[][];
    private static int stage;
    private static String statusText2;
    private static int index;
    static int activeCount;
    static short collisionGrid[][];
    static short hitGrid[][];
    private static int dataVersion;
    private static int[] charCodeTable;
    private static boolean enabledFlags[];
    private static final int lookupTable[];
    private static boolean hasTutorial;
    private static int[] levelStates;
    private static boolean initDone;

    /**
     * Returns the record's first unsigned value, or -1 if reading fails before it; later failures
     * are swallowed, leaving car partly filled.
     */
    private static int readLevel(int levelId, Car car) {
        int result = -1;
        try {
            GameUtils.openFile("/6");
            GameUtils.selectFile(levelId);
            int tmpV1;
            car.setup(0, 0, 0, 0);
            result = GameUtils.readUnsigned();
            dataVersion = GameUtils.readUnsigned();
            GameUtils.readUnsigned();
            // Shifts left by 12 to give a 12-bit fixed-point value with no other scaling.
            car.topSpeed = (int) ((long) GameUtils.readShort() << 12L);
            car.accel = GameUtils.scale(GameUtils.readShort() / 5, 8);
            for (int i = 0; i < 4; i++) {
                tmpV1 = GameUtils.readShort();
                // Converts to 12-bit fixed point and divides by 3.6: a stored 36 gives 147456 * 10
                // / 36 = 40960, which is 10 << 12.
                car.gearRatios[i] = ((int) ((long) tmpV1 << 12L) * 10) / 36;
            }

            // The starting ratio is always the second entry, not the first.
            car.gearRatio = car.gearRatios[1];

            int tmpV2A = GameUtils.readUnsigned();
            // Holds n read steps with 0 added in front and gearRatio at the end, so with n = 2 the
            // array is [0, a, b, gearRatio].
            car.speedSteps = new int[tmpV2A + 2];
            car.speedSteps[0] = 0;
            car.speedSteps[tmpV2A + 1] = car.gearRatio;

            for (int i = 0; i < tmpV2A; i++) {
                tmpV1 = GameUtils.readShort();
                car.speedSteps[i + 1] = ((int) ((long) tmpV1 << 12L) * 10) / 36;
            }

            car.params = new short[12];
            tmpV1 = GameUtils.readUnsigned();
            // The multiply happens before the shift, so a stored 100 gives (1000 << 12) / 1000 =
            // 4096, which is 1.0 in 12-bit fixed point.
            tmpV1 = (tmpV1 * 10 << 12) / 1000;

            car.params[0] = (short) tmpV1;
            tmpV1 = GameUtils.readUnsigned();
            tmpV1 = (tmpV1 * 10 << 12) / 1000;

            car.params[1] = (short) tmpV1;
            car.params[2] = (short) (GameUtils.readUnsigned() * 100);

            car.baseMass = car.params[2];
            car.params[4] = (short) GameUtils.readUnsigned();
            car.params[5] = (short) GameUtils.readUnsigned();
            car.params[6] = (short) GameUtils.readUnsigned();
            car.params[7] = (short) GameUtils.readUnsigned();
            car.params[8] = (short) GameUtils.readUnsigned();
            tmpV1 = GameUtils.readUnsigned();
            car.params[9] = (short) (tmpV1 * 10);
            car.params[10] = (short) GameUtils.readUnsigned();
            car.params[11] = (short) GameUtils.readUnsigned();

            // Only a kind-0 car keeps the six skin blocks, in the shared static Car.skins; other
            // cars skip the same byte counts so the read at the end still lands on the type byte.
            if (car.kind == 0) {
                Car.skins = new byte[6][];
                for (int i = 0; i < 6; i++) {
                    tmpV1 = GameUtils.readUnsigned();
                    Car.skins[i] = new byte[tmpV1 * 3];
                    if (tmpV1 > 0) {
                        GameUtils.readBytes(Car.skins[i], 0, tmpV1 * 3);
                    }
                }

            } else {
                for (int i = 0; i < 6; i++) {
                    tmpV1 = GameUtils.readUnsigned();
                    GameUtils.skip(tmpV1 * 3);
                }
            }
            car.type = (byte) GameUtils.readUnsigned();
        } catch (Exception exception) {
        }
        return result;
    }

    /**
     * Builds a table indexed by character code, up to code 8364, that gives the glyph index for
     * each character in charCodeTable; if charCodeTable is null, the caught exception leaves every
     * entry 0.
     */
    private static void initCharMap()
    {
        charMap = new short[8365];
        bonusTable = (new short[2][4]);

        try {
            int count = charCodeTable.length;

            for (int i = 0; i < charMap.length; i++) {
                charMap[i] = 0;
            }

            for (int i = 0; i < count; i++) {
                charMap[charCodeTable[i]] = (byte) i;
            }

            // Forces '»' (code 187) to glyph 25, whatever charCodeTable holds.
            charMap['»'] = 25;

            // No openFile happens here, so the caller must already have the file open; entries 1
            // and 2 each give one row of four shorts.
            for (int i = 0; i < 2; i++) {
                GameUtils.selectFile(i + 1);
                for (int j = 0; j < 4; j++) {
                    bonusTable[i][j] = (short) GameUtils.readShort();
                }
            }

        } catch (Exception exception) {
        }
    }

    /**
     * Builds font 0 from image 0 and shares charMap and bonusTable[0] with it rather than copying
     * them, so initCharMap must have run first and fonts must already be allocated.
     */
    private static void initLayers(int version, int f)
    {
        fonts[0] = new Sprite();
        fonts[0].load(GameUtils.loadImage(0), 0, 0, -1);
        fonts[0].charMap = charMap;
        fonts[0].setFrame(1, 0, -1, -1);
        fonts[0].setFrame(2, 0, -1, -1);
        fonts[0].bonusCounts = bonusTable[0];

    }

    /**
     * With cacheMode false it only marks in enabledFlags each sprite index named in column 0 of
     * collisionGrid and hitGrid rows. With cacheMode true it passes each collision sprite to
     * cacheScaledSprite in slot i + 20, with factor 4, or 1 for sprite 24. It then drops those
     * sprites and releases the hit sprites' images.
     */
    private static void releaseLayers(boolean cacheMode)
    {
        int i;
        for (i = 0; i < collisionGrid.length; i++) {
            if (collisionGrid[i] != null) {
                short tmpA = collisionGrid[i][0];
                short tmpB = collisionGrid[i][1];
                if (cacheMode) {
                    int lumaGFC = 4;
                    if (tmpA == 24) {
                        lumaGFC = 1;
                    }
                    cacheScaledSprite(i + 20, tmpA, tmpB, -1, -1, lumaGFC);
                } else {
                    enabledFlags[tmpA] = true;
                }
                if (hitGrid[i] != null && (tmpA = hitGrid[i][0]) >= 0 && !cacheMode) {
                    enabledFlags[tmpA] = true;
                }
            }
        }

        if (cacheMode) {
            for (i = 0; i < collisionGrid.length; i++) {
                if (collisionGrid[i] != null) {
                    short Ga = collisionGrid[i][0];
                    sprites[Ga] = null;
                }
                // This check does not depend on collisionGrid[i], so hitGrid must be at least as
                // long as collisionGrid.
                if (hitGrid[i] != null) {
                    Sprite tmpSprite = sprites[hitGrid[i][0]];
                    if (tmpSprite.image != null) {
                        tmpSprite.setFrame(0, 0, -1, -1);
                        tmpSprite.release();
                    }
                }

            }
        }
        System.gc();
    }

    /**
     * Returns weight/256 of c1 plus the rest of c2 for each channel, with alpha forced opaque; for
     * example, c1 = 0xFF0000, c2 = 0 and weight 128 give 0xFF7F0000.
     */
    private static int blendColor(int c1, int c2, int weight) {
        if (weight <= 0) {
            return c2;
        }
        if (weight >= 256) {
            return c1;
        }
        int c1r = (c1 & 0xFF0000);
        int c1g = (c1 & 0xFF00);
        int c1b = (c1 & 0xFF);
        int c2r = (c2 & 0xFF0000);
        int c2g = (c2 & 0xFF00);
        int c2b = (c2 & 0xFF);
        // A red product can pass the int range and turn negative, but the mask after the shift
        // strips the sign bits, so the channel still comes out right.
        c1r = ((c1r * weight) + (c2r * (256 - weight))) >> 8 & 0xFF0000;
        c1g = ((c1g * weight) + (c2g * (256 - weight))) >> 8 & 0xFF00;
        c1b = ((c1b * weight) + (c2b * (256 - weight))) >> 8 & 0xFF;
        return 0xFF000000 | c1r | c1g | c1b;
    }

    private static Sprite loadLayer(int idx, boolean postSetup, int f, int g) {
        Sprite s = new Sprite();
        Image i = GameUtils.loadImage(idx);
        s.load(i, 0, 0, -1);
        // Calls setFrame on every frame and then release, the same pairing stage 10 uses on sprite
        // 27 for frame 0 alone.
        if (postSetup) {
            for (int j = 0; j < s.frameCount; j++) {
                s.setFrame(j, 0, -1, -1);
            }
            s.release();
        }
        return s;
    }

    /**
     * Loads only into an empty slot, so a repeated index, such as sprite 15 twice in levelTable,
     * loads once, and the postSetup of a later call is ignored.
     */
    private static void ensureLayer(int idx, boolean postSetup) {
        if (sprites[idx] == null) {
            sprites[idx] = loadLayer(idx, postSetup, 0, -1);
        }
    }

    /**
     * Each call runs one stage and then increments stage; stages 4, 7 and 8 step stage back while
     * index < menuCount, so they repeat once per table row. It returns true only at stage 17;
     * after that, stage 18 and above match no case and just count up.
     */
    private static boolean stepPhase()
    {
        switch (stage) {
            case 1:
                GameUtils.openFile("/3");
                GameUtils.setMode(0);
                GameUtils.close();
                break;
            case 2:
                levelStates = new int[6];
                break;
            case 3:
                initGameData();
                levelValues = new int[menuCount];
                GameUtils.openFile("/6");
                index = 0;
                break;
            case 4:
                // File "/6" stays open from stage 3 through every repeat; only the first value of
                // each record is kept, and the rest is read past.
                if (index < menuCount) {
                    int tmpTab = index;
                    GameUtils.selectFile(levelTable[tmpTab][0]);
                    levelValues[tmpTab] = GameUtils.readUnsigned();
                    GameUtils.skip(13);
                    GameUtils.skip(GameUtils.readUnsigned() * 2 + 11);
                    for (int i = 0; i < 6; i++) {
                        int count = GameUtils.readUnsigned();
                        GameUtils.skip(count * 3);
                    }
                    GameUtils.readUnsigned();
                    int rlen = GameUtils.readUnsigned();
                    for (int i = 0; i < rlen; i++) {
                        GameUtils.readUnsigned();
                    }
                    stage--;
                    index++;
                } else {
                    // The extra pass with index equal to menuCount closes the file and lets stage
                    // move on.
                    GameUtils.close();
                }
                break;
            case 5:
                GameUtils.openFile("/5");
                ensureLayer(30, true);
                break;
            case 6:
                ensureLayer(33, true);
                break;
            case 7:
                // Stage 4 leaves index at menuCount, so this branch is not taken at first and
                // index is reset to 0 for stage 8.
                if (index < menuCount) {
                    stage--;
                    index++;
                } else {
                    index = 0;
                }
                break;
            case 8:
                if (index < menuCount) {
                    ensureLayer(levelTable[index][2], false);
                    index++;
                    stage--;
                } else {
                    index = 0;
                }
                break;
            case 9:
                ensureLayer(28, true);
                break;
            case 10:
                for (int i = 27; i < 42; i++) {
                    // Sprites 35, 37, 38 and 39 are loaded here without postSetup, so the
                    // ensureLayer(i, true) call below finds them present and skips them; sprites
                    // 28, 30 and 33 were loaded earlier and are skipped too.
                    if (i == 35 || i == 37 || i == 38 || i == 39)
                    {
                        ensureLayer(i, false);
                    }
                    if (i == 27) {
                        ensureLayer(i, false);
                        sprites[i].setFrame(0, 0, -1, -1);
                        sprites[i].release();
                    } else {
                        ensureLayer(i, true);
                    }
                }
                break;
            case 11:
                int v = 0;
                int max = Math.max(0, menuCount);
                if (max < lastCellIndex) {
                    max = lastCellIndex;
                }
                break;

            case 12:
                // Entries are read in mapOrderTable order (4, 0, 3, 1, 2, 5), but stored by
                // position i.
                glyphData = new byte[dataCount][][];
                carTable = new int[dataCount][][];
                GameUtils.openFile("/2");
                for (int i = 0; i < dataCount; i++) {
                    GameUtils.selectFile(mapOrderTable[i][0]);
                    int cellCount = GameUtils.readUnsigned();
                    glyphData[i] = new byte[cellCount][32];
                    carTable[i] = new int[cellCount][10];

                    for (int j = 0; j < cellCount; j++) {
                        // Each cell record fills its ten columns out of order (0, 6, 7, 8, 1, 9,
                        // 2, 3, 4, 5) and then 32 bytes.
                        carTable[i][j][0] = GameUtils.readUnsigned();
                        carTable[i][j][6] = GameUtils.readShort();
                        carTable[i][j][7] = GameUtils.readShort();
                        carTable[i][j][8] = GameUtils.readShort();
                        carTable[i][j][1] = GameUtils.readUnsigned();
                        carTable[i][j][9] = GameUtils.readUnsigned();
                        carTable[i][j][2] = GameUtils.readUnsigned();
                        carTable[i][j][3] = GameUtils.readShort();
                        carTable[i][j][4] = GameUtils.readUnsigned();
                        carTable[i][j][5] = GameUtils.readUnsigned();
                        GameUtils.readBytes(glyphData[i][j], 0, 32);

                        // Two variable blocks follow, one of count * 5 bytes and one of count * 2
                        // bytes; they are skipped so the next record stays aligned.
                        int width = GameUtils.readUnsigned();
                        GameUtils.skip(width * 5);
                        int height = GameUtils.readShort();
                        GameUtils.skip(height << 1);

                        // For type-3 cells, columns 6 to 8 are multiplied by 1000.
                        if (carTable[i][j][0] == 3) {
                            carTable[i][j][6] *= 1000;
                            carTable[i][j][7] *= 1000;
                            carTable[i][j][8] *= 1000;
                        }
                    }
                }

                GameUtils.close();
                break;
            case 13:
                GameUtils.openFile("/7");
                for (int i = 0; i < lookupTable.length; i++) {
                    try {
                        // A failing entry is printed and the loop goes on, so one bad entry does
                        // not stop the rest.
                        GameUtils.loadEntry(lookupTable[i]);
                    } catch (Exception exception2) {
                        exception2.printStackTrace();
                    }
                }
                GameUtils.close();
                break;
            case 14:
                if (lastKey != 0x25) {
                    GameUtils.setViewport(0, 0);
                }
                applyVolume();
                break;
            case 15:
                initDone = true;
                try {

                    // hasTutorial is false only when the property is "0" or is missing, since
                    // getAppProperty returns null then and equals throws.
                    String data = ((MIDlet) GloftFGT3.midlet).getAppProperty("URL-SUPPORT");
                    if (data.equals("0")) {
                        hasTutorial = false;
                    } else {
                        hasTutorial = true;
                    }


                } catch (Exception e) {
                    hasTutorial = false;
                }
                break;
            case 17:
                GameUtils.close();
                statusText2 = "";
                stage++;
                System.gc();
                // Returning true marks loading complete; stage has already moved past 17.
                return true;
        }
        stage++;
        return false;
    }

    /**
     * Frees every sprite slot below 44 except 27, which stays loaded, and releases the lookupTable
     * entries that stage 13 loaded; failures are printed and skipped.
     */
    private static void unloadAll() {
        backGraphics = null;
        backImage = null;
        for (int i = 0; i < 44; i++) {
            if (i != 27) {
                if (sprites[i] != null) {
                    sprites[i].dispose();
                }
                sprites[i] = null;
            }
        }
        GameUtils.clearSlots(0);
        for (int i = 0; i < lookupTable.length; i++) {
            try {
                GameUtils.releaseEntry(lookupTable[i]);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        glyphData = null;
        levelValues = null;
        GameUtils.resetTimer();
        helpText = null;
    }
}
