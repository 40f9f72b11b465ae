/*
 * Builds everything a race needs in numbered stages, one stage per call of runStage, so the caller
 * can keep redrawing between calls. The stages must run in order because they share state: track
 * data read in stage 3 decides which images stages 4 to 7 load, and stages 7 and 23 free working
 * buffers once later stages no longer need them. The `step` counter is shared by several stages,
 * and the `stage--` trick keeps one stage running over many calls. Road lines are pre-rendered at
 * every drawable width, and car sprites are recoloured per opponent before the race starts.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
	private static int[] frame = {7, 8};
	/**
	 * Indexed as carTable[selection[0]][0] in stage 12 to choose what setupCar builds the player
	 * car from.
	 */
	private static int[][] carTable;
	static Graphics graphics = null;
	private static Image bufferImage = null;
	private static long startTime;
	static boolean paused = false;
	private static long lastTime;
	private static byte displayMode;
	static int frameCounter;
	private static Image loadingImage;
	static byte[] selection;
	private static String message;
	static SpriteSheet[] sprites;
	private static int[] rowPixels;
	private static byte[][] objectImageData;
	private static Image[][] objectImages;
	private static Image hudImage;
	private static Graphics hudGraphics;
	private static int[] hudValues;
	private static SpriteSheet[] activeSprites;
	static SpriteSheet roadSprite;
	/**
	 * Current loading stage; runStage advances it by one at the end of each call unless a stage
	 * undoes that with stage--.
	 */
	private static int stage;
	private static String statusText;
	/**
	 * Scratch counter shared by stages 4 to 6, 12 and 13, and 17 and 18; each group resets it
	 * before the next group uses it.
	 */
	private static int step;
	/**
	 * Seven values from the track header: two image ids, three road texture ids, a depth scale and
	 * the two fog-edge widths; set to null in stage 7, so later stages must not read it.
	 */
	private static int[] bossX;
	private static int[] pixelBuffer;
	private static Image[] roadTextures;
	private static Image backgroundImage;
	private static SpriteSheet backgroundSprite;
	private static int carBaseX;
	private static int scale;
	private static int cameraY2;
	private static int horizonY;
	private static int colorB;
	private static int colorC;
	private static int colorD;
	private static int colorG;
	private static int colorE;
	private static Image[][] roadLines;
	private static int colorF;
	private static int animStep;
	static int activeCount;
	static int keyHoldTime;
	private static int colorH;
	private static int colorI;
	private static int colorJ;
	private static int tintColor;
	static byte laneCount;
	/**
	 * Per road line width divided by laneCount, so entry i is the lane width for line i; entries
	 * for missing lines stay 0.
	 */
	private static short[] roadLineWidths;
	static int laneWidth;
	static int laneOffset;
	static int openLanes;
	/**
	 * Bit i set means lane i is open; openLanes counts the set bits below laneCount.
	 */
	static int laneMask;
	static int segmentCount;
	static int[] segmentCurves;
	static int[] segmentSlopes;
	static byte[] segmentFlags;
	/**
	 * Holds -1 when the track stores 255 for this field.
	 */
	private static int markerIndex;
	static int opponentCount;
	static boolean raceReady;
	static int bestTime;
	private static int shapeCount;
	private static byte[] shapePartCounts;
	private static short[][][] shapeParts;
	static short[][] shapeOutlines;
	private static int stripeCount;
	private static int[] stripePositions;
	private static int[][] stripeColors;
	private static byte[] stripeTypes;
	/**
	 * Per object: null when either stored byte was 255, else {set, index}; stage 3 reads index 1
	 * to find triggers.
	 */
	static short[][] objectFrames;
	/**
	 * Per object: null when either stored byte was 255, else {set, index, counter}; the counter
	 * starts at 0.
	 */
	static short[][] objectAnims;
	static int[] objectX;
	static int[] objectY;
	private static int checkpointCount;
	static int[] checkpointStates;
	private static int[] checkpointSegments;
	private static int[] checkpointIds;
	private static int triggerCount;
	static int[] triggerStates;
	private static int[] triggerSegments;
	private static int[] triggerIds;
	private static int decorCount;
	static byte[] decorObjects;
	static short[] decorValues;
	static short[] bulletPatterns;
	static byte[] segmentLanes;
	private static int[] carIndices;
	static int[] colorTable2;
	static int[] indexTable;
	static int[] countTable;
	static int[] carSlots;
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
	private static int lapTarget;
	private static int spawnX;
	private static int spawnY;
	private static int spawnZ;
	private static int lightCount;
	private static int[] lightColors;
	private static short[] lightX;
	private static short[] lightY;
	private static int colorK;
	private static int colorL;
	private static int colorM;
	private static int colorN;
	private static int colorO;
	private static int roadCurve;
	private static int roadOffset;
	private static int roadLength;
	private static int colorP;
	private static int colorQ;
	private static int[] speedLimits;
	private static int[] speedScales;
	private static int[] speedOffsets;
	private static int playerSpriteId;
	private static int overlaySpriteId;
	static Car playerCar;
	static Car extraCar;
	static Car ghostCar;
	static Car[] aiCars;
	/**
	 * Marks which of the 44 sprite slots stage 13 should load; filled by stages 10 to 12 and
	 * dropped in stage 23.
	 */
	private static boolean[] enabledFlags;
	static int lastOpponent;
	static int[] opponentColors;
	private static boolean ghostEnabled;
	static boolean extraEnabled;
	private static int trackIndex;
	private static int lvlId;
	private static int carFrame;

	/** Runs one loading stage per call; returns true once loading is complete. */
	private static boolean runStage() {
		// Stages 0 and above 23 fall into the default case and only advance, so a fresh load can
		// start at 0 or 1.
		switch (stage) {
			case 1:
				prepareLoading();
				enabledFlags = new boolean[44];
				Sprite.open("/3");
				Sprite.loadBlock(1);
				break;
			case 2:
				Sprite.open("/7");
				// A failing entry is printed and skipped, so the loop still tries the rest of the
				// 21 entries.
				for (int i = 1; i < 22; i++)
					try {
						Sprite.loadEntry(i);
					} catch (Exception e) {
						e.printStackTrace();
					}
				Sprite.select(lvlId = Sprite.random(1, 5), 0);
				// Per-car tables sized 6 or 7, and two Car grids of 6 rows by 10 cells.
				carIndices = new int[6];
				colorTable2 = new int[7];
				indexTable = new int[7];
				countTable = new int[7];
				carSlots = new int[6];
				lengthTable = new int[6];
				patternTimer = new int[6];
				hitboxW = new int[7];
				clipBottom = new int[6];
				clipLeft = new int[7];
				clipWidth = new int[7];
				cellStates = new short[6];
				cellGrid = new Car[6][10];
				cellValues = new short[6];
				cellGrid2 = new Car[6][10];
				colorTable = new int[7];
				brightness = new int[7];
				pathDir = new int[7];
				break;
			case 3:
				try {
					Sprite.open("/2");
					Sprite.seek(trackIndex);
					final int layerCount = Sprite.readByte();
					int skipCount = 0;
					// Each layer record holds 7 skipped bytes, a count byte kept only for layer 0,
					// 38 skipped bytes, n followed by n five-byte records, and a short tile count
					// followed by that many shorts. Only layer 0's tiles are kept.
					for (int i = 0; i < layerCount; i++) {
						Sprite.skip(7);
						if (i == 0)
							skipCount = Sprite.readByte();
						else
							Sprite.readByte();
						Sprite.skip(38);
						Sprite.skip(Sprite.readByte() * 5);
						int tileCount = Sprite.readShort();
						if (i == 0) {
							bulletPatterns = new short[tileCount];
							for (int t = 0; t < tileCount; t++)
								bulletPatterns[t] = (short) Sprite.readShort();
						} else
							Sprite.skip(tileCount << 1);
					}
					bossX = new int[7];
					bossX[0] = Sprite.readByte();
					bossX[1] = Sprite.readByte();
					carBaseX = Sprite.readByte() - 17;
					scale = Sprite.readByte() - 20;
					cameraY2 = Sprite.readByte();
					horizonY = Sprite.readByte();
					// The three bytes become an opaque RGB colour; for example 0x12, 0x34, 0x56
					// give 0xff123456.
					colorB = 0xff000000 | Sprite.readByte() << 16 | (Sprite.readByte() & 0xff) << 8 | Sprite.readByte() & 0xff;
					Sprite.readByte();
					Sprite.readByte();
					Sprite.readByte();
					colorC = 0xff000000 | Sprite.readByte() << 16 | (Sprite.readByte() & 0xff) << 8 | Sprite.readByte() & 0xff;
					colorD = 0xff000000 | Sprite.readByte() << 16 | (Sprite.readByte() & 0xff) << 8 | Sprite.readByte() & 0xff;
					colorG = 0xff000000 | Sprite.readByte() << 16 | (Sprite.readByte() & 0xff) << 8 | Sprite.readByte() & 0xff;
					colorE = Sprite.readShort();
					bossX[2] = Sprite.readByte();
					bossX[3] = Sprite.readByte();
					bossX[4] = Sprite.readShort();
					bossX[5] = Sprite.readShort();
					bossX[6] = Sprite.readShort();
					colorF = 0xff000000 | Sprite.readByte() << 16 | (Sprite.readByte() & 0xff) << 8 | Sprite.readByte() & 0xff;
					animStep = 0xff000000 | Sprite.readByte() << 16 | (Sprite.readByte() & 0xff) << 8 | Sprite.readByte() & 0xff;
					Sprite.readByte();
					Sprite.readByte();
					Sprite.readByte();
					activeCount = Sprite.readShort();
					keyHoldTime = Sprite.readShort();
					colorH = 0xff000000 | Sprite.readByte() << 16 | (Sprite.readByte() & 0xff) << 8 | Sprite.readByte() & 0xff;
					colorI = 0xff000000 | Sprite.readByte() << 16 | (Sprite.readByte() & 0xff) << 8 | Sprite.readByte() & 0xff;
					// high nibble: number of lanes, low nibble: bit mask of open lanes
					byte laneInfo = (byte) Sprite.readByte();
					// Example: 0x35 gives laneCount 3 and laneMask 5, so lanes 0 and 2 are open
					// and openLanes ends at 2.
					laneCount = (byte) ((laneInfo & 0x70) >> 4);
					laneMask = (byte) (laneInfo & 0xf);
					// With activeCount 300 and 3 lanes, laneWidth is 600 / 3 = 200 and laneOffset
					// is -300 + 100 = -200, so lane centres sit at -200, 0 and 200.
					laneWidth = (activeCount << 1) / laneCount;
					laneOffset = -(laneWidth * laneCount) / 2 + laneWidth / 2;
					openLanes = 0;
					for (int i = 0; i < laneCount; i++) {
						if ((laneMask >> i & 1) == 1)
							openLanes++;
					}
					colorJ = 0xff000000 | Sprite.readByte() << 16 | (Sprite.readByte() & 0xff) << 8 | Sprite.readByte() & 0xff;
					tintColor = 0xff000000 | Sprite.readByte() << 16 | (Sprite.readByte() & 0xff) << 8 | Sprite.readByte() & 0xff;
					if ((markerIndex = Sprite.readByte()) == 255)
						markerIndex = -1;
					colorK = 0xff000000 | Sprite.readByte() << 16 | (Sprite.readByte() & 0xff) << 8 | Sprite.readByte() & 0xff;
					colorL = 0xff000000 | Sprite.readByte() << 16 | (Sprite.readByte() & 0xff) << 8 | Sprite.readByte() & 0xff;
					colorM = 0xff000000 | Sprite.readByte() << 16 | (Sprite.readByte() & 0xff) << 8 | Sprite.readByte() & 0xff;
					colorN = 0xff000000 | Sprite.readByte() << 16 | (Sprite.readByte() & 0xff) << 8 | Sprite.readByte() & 0xff;
					colorO = 0xff000000 | Sprite.readByte() << 16 | (Sprite.readByte() & 0xff) << 8 | Sprite.readByte() & 0xff;
					roadLength = Sprite.readShort();
					roadOffset = Sprite.readShort();
					roadCurve = Sprite.readShort();
					colorP = 0xff000000 | Sprite.readByte() << 16 | (Sprite.readByte() & 0xff) << 8 | Sprite.readByte() & 0xff;
					colorQ = 0xff000000 | Sprite.readByte() << 16 | (Sprite.readByte() & 0xff) << 8 | Sprite.readByte() & 0xff;
					lapTarget = Sprite.readShort();
					spawnX = Sprite.readByte();
					spawnY = Sprite.readByte();
					spawnZ = Sprite.readByte();
					if ((lightCount = Sprite.readByte()) != 0) {
						lightColors = new int[lightCount];
						lightX = new short[lightCount];
						lightY = new short[lightCount];
						for (int i = 0; i < lightCount; i++) {
							lightColors[i] = 0xff000000 | Sprite.readByte() << 16 | (Sprite.readByte() & 0xff) << 8 | Sprite.readByte() & 0xff;
							lightX[i] = (short) Sprite.readShort();
							lightY[i] = (short) Sprite.readShort();
						}
					} else {
						lightColors = null;
						lightX = null;
						lightY = null;
					}
					// 255 in a byte field stands for "none" (-1)
					int objectCount = Sprite.readShort();
					// When there are no objects, objectX, objectY, objectFrames and objectAnims
					// keep whatever they held before.
					if (objectCount > 0) {
						objectX = new int[objectCount];
						objectY = new int[objectCount];
						objectFrames = new short[objectCount][];
						objectAnims = new short[objectCount][];
						for (int i = 0; i < objectCount; i++) {
							int frameSet = Sprite.readByte();
							if (frameSet == 255)
								frameSet = -1;
							int frameIndex = Sprite.readByte();
							if (frameIndex == 255)
								frameIndex = -1;
							int animSet = Sprite.readByte();
							if (animSet == 255)
								animSet = -1;
							int animIndex = Sprite.readByte();
							if (animIndex == 255)
								animIndex = -1;
							if (frameSet >= 0 && frameIndex >= 0) {
								objectFrames[i] = new short[2];
								objectFrames[i][0] = (short) frameSet;
								objectFrames[i][1] = (short) frameIndex;
							}
							if (animSet >= 0 && animIndex >= 0) {
								objectAnims[i] = new short[3];
								objectAnims[i][0] = (short) animSet;
								objectAnims[i][1] = (short) animIndex;
								objectAnims[i][2] = 0;
							}
							objectX[i] = Sprite.readShort();
							objectY[i] = Sprite.readShort();
						}
					}
					if ((shapeCount = Sprite.readShort()) > 0) {
						shapePartCounts = new byte[shapeCount];
						shapeParts = new short[shapeCount][][];
						shapeOutlines = new short[shapeCount][];
						for (int i = 0; i < shapeCount; i++) {
							int pointCount = Sprite.readByte();
							if (pointCount > 0) {
								shapeOutlines[i] = new short[pointCount << 1];
								for (int k = 0; k < shapeOutlines[i].length; k++)
									shapeOutlines[i][k] = (short) Sprite.readShort();
							}
							shapePartCounts[i] = (byte) Sprite.readByte();
							// Part types 0 to 3 take 3 bytes, or 4, 6 or 4 shorts, after the type
							// byte; any other type leaves that part null and reads nothing more.
							shapeParts[i] = new short[shapePartCounts[i]][];
							for (int k = 0; k < shapePartCounts[i]; k++) {
								byte partType = (byte) Sprite.readByte();
								if (partType == 0) {
									shapeParts[i][k] = new short[4];
									shapeParts[i][k][0] = (short) partType;
									shapeParts[i][k][1] = (short) Sprite.readByte();
									shapeParts[i][k][2] = (short) Sprite.readByte();
									shapeParts[i][k][3] = (short) Sprite.readByte();
								} else if (partType == 1) {
									shapeParts[i][k] = new short[5];
									shapeParts[i][k][0] = (short) partType;
									shapeParts[i][k][1] = (short) Sprite.readShort();
									shapeParts[i][k][2] = (short) Sprite.readShort();
									shapeParts[i][k][3] = (short) Sprite.readShort();
									shapeParts[i][k][4] = (short) Sprite.readShort();
								} else if (partType == 2) {
									shapeParts[i][k] = new short[7];
									shapeParts[i][k][0] = (short) partType;
									shapeParts[i][k][1] = (short) Sprite.readShort();
									shapeParts[i][k][2] = (short) Sprite.readShort();
									shapeParts[i][k][3] = (short) Sprite.readShort();
									shapeParts[i][k][4] = (short) Sprite.readShort();
									shapeParts[i][k][5] = (short) Sprite.readShort();
									shapeParts[i][k][6] = (short) Sprite.readShort();
								} else if (partType == 3) {
									shapeParts[i][k] = new short[5];
									shapeParts[i][k][0] = (short) partType;
									shapeParts[i][k][1] = (short) Sprite.readShort();
									shapeParts[i][k][2] = (short) Sprite.readShort();
									shapeParts[i][k][3] = (short) Sprite.readShort();
									shapeParts[i][k][4] = (short) Sprite.readShort();
								}
							}
						}
					}
					if ((stripeCount = Sprite.readShort()) > 0) {
						stripePositions = new int[stripeCount];
						stripeTypes = new byte[stripeCount];
						stripeColors = new int[stripeCount][2];
						for (int i = 0; i < stripeCount; i++) {
							stripePositions[i] = Sprite.readShort();
							stripeTypes[i] = (byte) Sprite.readByte();
							for (int k = 0; k < 2; k++)
								stripeColors[i][k] = 0xff000000 | Sprite.readByte() << 16 | (Sprite.readByte() & 0xff) << 8 | Sprite.readByte() & 0xff;
						}
					}
					if ((decorCount = Sprite.readShort()) > 0) {
						decorObjects = new byte[decorCount];
						decorValues = new short[decorCount];
						for (int i = 0; i < decorCount; i++) {
							decorObjects[i] = (byte) Sprite.readByte();
							decorValues[i] = (short) Sprite.readShort();
						}
					}
					// Position slots are the larger of 5 and opponentCount + 1, plus one more. For
					// example, 7 opponents give 9 pairs and 3 opponents give 6.
					int slotCount = 5;
					if (5 < opponentCount)
						slotCount = opponentCount + 1;
					Car.positions = new int[slotCount + 1][];
					for (int i = 0; i < slotCount + 1; i++)
						Car.positions[i] = new int[2];
					Sprite.readByte();
					for (int i = 0; i < skipCount; i++)
						Sprite.skip((segmentCount = Sprite.readShort()) * 5);
					segmentCurves = new int[segmentCount = Sprite.readShort()];
					segmentSlopes = new int[segmentCount];
					segmentFlags = new byte[segmentCount];
					// packed segment: 5-bit signed curve, 5-bit signed slope, 6-bit flags
					for (int i = 0; i < segmentCount; i++) {
						int packed = Sprite.readShort();
						// The curve sits in bits 11 to 15 and the slope in bits 6 to 10. Example:
						// a curve field of 18 becomes -14, and (-14 << 11) / 360 = -79 because the
						// division truncates toward zero. A slope of 5 gives 10240 / 360 = 28.
						int curve = packed >> 11 & 0x1f;
						if (curve > 15)
							curve -= 32;
						segmentCurves[i] = (curve << 11) / 360;
						int slope = packed >> 6 & 0x1f;
						if (slope > 15)
							slope -= 32;
						segmentSlopes[i] = (slope << 11) / 360;
						segmentFlags[i] = (byte) (packed & 0x3f);
					}
					checkpointCount = 0;
					triggerCount = 0;
					// Scratch lists sized for the worst case of one entry per segment; they are
					// copied into exact-length arrays below.
					int[] checkpointStateList = new int[segmentCount];
					int[] checkpointSegmentList = new int[segmentCount];
					int[] checkpointIdList = new int[segmentCount];
					int[] triggerStateList = new int[segmentCount];
					int[] triggerSegmentList = new int[segmentCount];
					int[] triggerIdList = new int[segmentCount];
					for (int i = 0; i < segmentCount; i++) {
						short tile = (short) Sprite.readShort();
						// bulletPatterns is indexed by segment, so layer 0 must hold at least
						// segmentCount tiles. A zero tile there is replaced by the tile from this
						// list.
						if (bulletPatterns[i] == 0)
							bulletPatterns[i] = tile;
						// A high nibble of 1 marks a checkpoint whose id is the low 11 bits. A
						// high nibble of 4 names a decor entry, which maps to an object, and only
						// objects whose frame index is 3 become triggers.
						if ((bulletPatterns[i] & 0xf000) == 4096) {
							checkpointStateList[checkpointCount] = 0;
							checkpointSegmentList[checkpointCount] = i;
							checkpointIdList[checkpointCount] = bulletPatterns[i] & 0x7ff;
							checkpointCount++;
						}
						if ((bulletPatterns[i] & 0xf000) == 16384) {
							int objectIndex = decorObjects[bulletPatterns[i] & 0x7ff] & 0xff;
							if (objectFrames[objectIndex][1] == 3) {
								triggerStateList[triggerCount] = 0;
								triggerSegmentList[triggerCount] = i;
								triggerIdList[triggerCount] = bulletPatterns[i] & 0x7ff;
								triggerCount++;
							}
						}
					}
					checkpointStates = new int[checkpointCount];
					checkpointSegments = new int[checkpointCount];
					checkpointIds = new int[checkpointCount];
					for (int i = 0; i < checkpointCount; i++) {
						checkpointStates[i] = checkpointStateList[i];
						checkpointSegments[i] = checkpointSegmentList[i];
						checkpointIds[i] = checkpointIdList[i];
					}
					triggerStates = new int[triggerCount];
					triggerSegments = new int[triggerCount];
					triggerIds = new int[triggerCount];
					for (int i = 0; i < triggerCount; i++) {
						triggerStates[i] = triggerStateList[i];
						triggerSegments[i] = triggerSegmentList[i];
						triggerIds[i] = triggerIdList[i];
					}
					segmentLanes = new byte[segmentCount];
					for (int i = 0; i < segmentCount; i++)
						segmentLanes[i] = (byte) Sprite.readByte();
					objectImages = new Image[objectCount + 20][];
					objectImageData = new byte[objectCount + 20][];
					raceReady = true;
					bestTime = 10000;
					speedLimits = new int[] {280, 280, 260, 250};
					speedScales = new int[] {128, 128, 120, 115};
					speedOffsets = new int[] {0, 0, 10, 20};
					Sprite.close();
				} catch (Exception e) {
					// broken track data is ignored; whatever was read so far stays
				}
				// This runs after the try block, so it still applies when reading stopped part way
				// through.
				if (bossX[0] == 3)
					cameraY2 = 1024;
				break;
			case 4:
				// The file opened here stays open until stage 8, because stage 5 still reads from
				// it.
				Sprite.open("/4");
				backgroundImage = Sprite.loadImage(bossX[0]);
				backgroundSprite = loadSprite(bossX[1], true, 0, -1);
				// 1024 ints hold the 64 by 16 texture grabbed in stage 6.
				pixelBuffer = new int[1024];
				roadTextures = new Image[1];
				roadLines = new Image[2][75];
				step = 0;
				break;
			case 5:
				// roadTextures has one slot, so this loads only the texture named by bossX[2];
				// resetting step lets stage 6 start from that slot.
				roadTextures[step] = Sprite.loadImage(bossX[2 + step]);
				step = 0;
				break;
			case 6: {
				// pre-render one scaled, fog-tinted road line per width from 22 to 620
				int textureIndex = step++;
				// The texture is copied into pixelBuffer and then released right away to lower
				// peak memory before 75 images are created.
				grabPixels(roadTextures[textureIndex], pixelBuffer, 0, 64, 0, 0, 64, 16);
				roadTextures[textureIndex] = null;
				System.gc();
				Image[] lines = roadLines[textureIndex];
				int wideColor = colorC;
				int narrowColor = colorD;
				int narrowEdge = bossX[5];
				int wideEdge = bossX[6];
				int depthScale = bossX[4];
				int lineIndex = 0;
				// Widths 22, 30, ... 620 make (620 - 22) / 8 + 1 = 75 lines, matching the 75 slots
				// in each roadLines row. Each width needs 2 * width entries in rowPixels, so
				// rowPixels must hold at least 1240.
				for (int width = 22; width <= 620; width += 8) {
					int fade = 0;
					int fadeColor = 0;
					if (width >= wideEdge) {
						// fade runs from 0 at the edge width to 256 at the extreme width and is
						// passed to blendColor with the fog colour. For example, with wideEdge
						// 500, width 564 gives 64 * 256 / 120 = 136. Widths between the two edges
						// keep fade 0.
						fade = (width - wideEdge << 8) / (620 - wideEdge);
						fadeColor = wideColor;
					} else if (width <= narrowEdge) {
						fade = (width - narrowEdge << 8) / (22 - narrowEdge);
						fadeColor = narrowColor;
					}
					// Picks the starting texture row from the width and the depth scale, wrapped
					// to the 16 rows.
					int textureOffset = 256000 / width * 15 / depthScale % 16;
					// Fixed-point step with 8 fraction bits. Half the width times the stride is
					// about 64 << 8, so each half of a line spans one full 64-pixel texture row.
					// For example, width 64 gives stride 512, or 2 texels per pixel across 32
					// pixels.
					int stride = 32768 / width;
					for (int row = 0; row < 2; row++) {
						int textureRow = textureOffset + row;
						while (textureRow >= 16)
							textureRow -= 16;
						int position = textureRow * 64 << 8;
						int rowStart = row * width;
						for (int x = 0; x < width >> 1; x++) {
							int color = pixelBuffer[position >> 8];
							// Blends in the right-hand neighbour by the fraction in position &
							// 0xff, except at the last column, where the next index would fall in
							// the following row.
							if (((position >> 8) + 1) % 64 != 0)
								color = blendColor(pixelBuffer[(position >> 8) + 1], color, position & 0xff);
							int shaded = blendColor(fadeColor, color, fade);
							rowPixels[rowStart + x] = shaded;
							// Each sample is written at x and mirrored at width - x - 1, so the
							// line is symmetric about its centre.
							rowPixels[rowStart + (width - x - 1)] = shaded;
							position += stride;
						}
					}
					lines[lineIndex++] = Image.createRGBImage(rowPixels, width, 2, false);
				}
				break;
			}
			case 7:
				roadLineWidths = new short[75];
				for (int i = 0; i < 75; i++) {
					// Uses row 0 widths only; lines with no image keep a width of 0.
					if (roadLines[0][i] != null)
						roadLineWidths[i] = (short) (roadLines[0][i].getWidth() / laneCount);
				}
				bossX = null;
				pixelBuffer = null;
				System.gc();
				break;
			case 8:
				Sprite.close();
				break;
			case 9:
				initRace(false);
				break;
			case 10:
				enabledFlags[3] = true;
				enabledFlags[4] = true;
				enabledFlags[42] = true;
				enabledFlags[43] = true;
				break;
			case 11:
				enabledFlags[26] = true;
				enabledFlags[28] = true;
				break;
			case 12: {
				playerCar = new Car(0);
				int spriteId = playerSpriteId = setupCar(carTable[selection[0]][0], playerCar);
				enabledFlags[spriteId] = true;
				if (overlaySpriteId > 0)
					enabledFlags[overlaySpriteId] = true;
				aiCars = new Car[2];
				for (int i = 0; i < 2; i++)
					aiCars[i] = new Car(4);
				if (extraEnabled) {
					enabledFlags[2] = true;
					(extraCar = new Car(2)).stats = new short[12];
					extraCar.stats[6] = 95;
					extraCar.stats[9] = 160;
				}
				if (ghostEnabled) {
					(ghostCar = new Car(1)).copyFrom(playerCar);
					ghostCar.stats[9] /= 2;
				}
				System.gc();
				enabledFlags[1] = true;
				step = 0;
				Sprite.open("/5");
				break;
			}
			case 13:
				// loads one enabled sprite per call and stays on this stage until all are done
				while (step < 44 && !enabledFlags[step])
					step++;
				if (step < 44) {
					// Slots 42, 43 and 28 are loaded with the flag set and built at once; all
					// others are loaded without building.
					if (step != 42 && step != 43 && step != 28) {
						loadSpriteSlot(step, false);
					} else {
						loadSpriteSlot(step, true);
						sprites[step].build();
					}
					step++;
					stage--;
					break;
				}
				step = 0;
				Sprite.close();
				break;
			case 14:
				sprites[4].load(0, 8, -1, -1);
				for (int i = 0; i < sprites[4].pixels[0].length; i++) {
					// Every pixel with any alpha bits set is replaced by tintColor, so fully
					// transparent pixels stay transparent.
					if ((sprites[4].pixels[0][i] & ~0xffffff) != 0)
						sprites[4].pixels[0][i] = tintColor;
				}
				sprites[3].load(0, 0, -1, -1);
				sprites[3].build();
				sprites[4].load(0, 0, 7, -1);
				sprites[4].build();
				break;
			case 15:
				sprites[26].load(0, 0, -1, -1);
				sprites[26].build();
				break;
			case 16:
				// Both entries then refer to the same sheet.
				activeSprites[1] = activeSprites[0];
				roadSprite = sprites[26];
				// Car's shared sprite fields are set here, after stages 13 to 15 have loaded and
				// built the sheets; playerOverlay is null when no overlay id was given.
				Car.playerSprite = sprites[playerSpriteId];
				if (overlaySpriteId > 0)
					Car.playerOverlay = sprites[overlaySpriteId];
				else
					Car.playerOverlay = null;
				Car.bodySprite = sprites[3];
				Car.paintSprite = sprites[4];
				break;
			case 17:
				if (ghostEnabled) {
					// The opponent count is capped at opponentColors.length. For example, 5
					// opponents with 4 colour slots give lastOpponent 3.
					lastOpponent = (opponentCount > opponentColors.length ? opponentColors.length : opponentCount) - 1;
					for (int i = 0; i < (opponentCount > opponentColors.length ? opponentColors.length : opponentCount); i++)
						opponentColors[i] = Sprite.random(0, sprites[playerSpriteId].paletteCount);
					for (int i = 0; i < (opponentCount > opponentColors.length ? opponentColors.length : opponentCount); i++) {
						// The player's sheet and overlay are switched to each opponent's palette
						// before its two colours are read and tinted into the ColorTable entries.
						sprites[playerSpriteId].setPalette(opponentColors[i]);
						sprites[overlaySpriteId].setPalette(opponentColors[i]);
						int primaryColor = sprites[playerSpriteId].getColor(2, 0);
						tintSprite(ColorTable.primary[i], playerSpriteId, primaryColor, -1, -1, 4);
						int secondaryColor = sprites[playerSpriteId].getColor(1, 0);
						tintSprite(ColorTable.secondary[i], playerSpriteId, secondaryColor, -1, -1, 1);
					}
				}
				step = 0;
				break;
			case 18:
				// Stage 17 resets step, so this stage takes two calls: step 1 repeats the stage
				// and step 2 lets it advance.
				if (++step < 2)
					stage--;
				break;
			case 19: {
				SpriteSheet player = sprites[playerSpriteId];
				int frameIndex = carFrame;
				player.frame = carFrame;
				// The same frame index is loaded for the player sheet and, when an overlay id is
				// nonzero, for the overlay too.
				player.load(frameIndex, 0, -1, -1);
				player.build();
				if (overlaySpriteId != 0) {
					sprites[overlaySpriteId].frame = carFrame;
					sprites[overlaySpriteId].load(frameIndex, 0, -1, -1);
					sprites[overlaySpriteId].build();
				}
				break;
			}
			case 20:
				if (extraEnabled) {
					tintSprite(3, 2, 2, -1, -1, 3);
					tintSprite(2, 2, 1, -1, -1, 3);
					// After the tinting, slot 2 is cleared so its memory can be collected by the
					// gc call below.
					sprites[2] = null;
				}
				System.gc();
				break;
			case 21:
				tintSprite(5, 4, 1, -1, -1, 1);
				initRace(true);
				break;
			case 22:
				// Creates a 128 by 50 off-screen HUD image with its own Graphics object, which
				// prepareHud draws into.
				hudGraphics = (hudImage = Image.createImage(128, 50)).getGraphics();
				hudValues = new int[1];
				prepareHud();
				break;
			case 23:
				// Only this stage returns true. It skips the increment, so later calls land in the
				// default case.
				enabledFlags = null;
				statusText = "";
				System.gc();
				return true;
			default:
				break;
		}

		stage++;
		// Runs a collection after every stage so that memory freed by one stage is reclaimed
		// before the next one allocates.
		System.gc();
		return false;
	}
}
