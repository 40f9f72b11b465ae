/**
 * Simulates one kart on a segment-based race track, either the key-driven player (role 0) or a
 * computer rival (role 1), and draws it. Each frame the caller runs update, which counts down
 * crash and stun timers, resolves road-edge and roadside-object contacts in collideTrack, then
 * either reads input in updatePlayer or paces and steers a rival with avoidance and updateAi. Both
 * paths end in move, which turns targets and traction into a speed and calls advance to step along
 * 1024-unit segments through forks, merges and laps. project turns track position into screenX,
 * screenY and scale, which draw and its helpers read afterwards. Many fields are static and shared
 * by every instance, so lean, the score-based boost meter, dust, glint and camera swing belong to
 * the race rather than to one kart.
 */
final class Racer implements Constants {
	/**
	 * Scale below which drawSprite shows a rival in pose 3, unmirrored, without looking at its
	 * angle.
	 */
	private static int farScale = 2560;
	/**
	 * Half-width of the view-angle window inside which a near rival's pose is chosen from its
	 * lateral gap to the player instead of from its angle.
	 */
	private static int facingAngle = Engine.degToAngle(12);
	/**
	 * Divides the fixed-point segment curve when move computes the outward drift in bends.
	 */
	private static int curveDivisor = 386;
	/**
	 * Minimum drop in segment slope between the start and end of a step that makes move launch the
	 * kart into the air; its sine also sets the push used on gap segments.
	 */
	private static int slopeStep = Engine.degToAngle(4);
	boolean visible;
	/**
	 * Added to a rival's acceleration gain while it is on lap 1 and in the first third of the
	 * segments.
	 */
	public int sideBonus;
	/**
	 * Grows by 100 for each collectible bumped in collideTrack; placeOnGrid sets it back to zero
	 * for every racer.
	 */
	public int pickupScore;
	int place;
	int role;
	boolean active;
	/**
	 * Ranges from 0 to 100; damage lowers it, resetState and a crash refill it, and a hit that
	 * empties it becomes a crash in applyHit.
	 */
	private int fuel;
	/**
	 * Indexed as sizes[5 + lean] and sizes[5 - lean] for the left and right half-widths, so lean
	 * -3..3 reads entries 2..8, and sizes[11] for the half-length.
	 */
	int[] sizes;
	int traction;
	int steerRate;
	int spare;
	/**
	 * Minimum speed at which startSlide will begin a slide.
	 */
	int slideThreshold;
	int fullSteerRate;
	/**
	 * Zero while the full steering rate is in use; control mode 2 stores 85% of fullSteerRate here
	 * and control mode 0 clears it again.
	 */
	int reducedSteerRate = 0;
	int maxSpeed;
	int speedCap;
	/**
	 * Speed thresholds per tier: the tier loops keep boostTable[tier - 1] <= speed <
	 * boostTable[tier] where the table allows, and targetSpeedFor and speedGain read the same
	 * entries as tier speeds.
	 */
	int[] boostTable;
	int[] speedTable;
	/**
	 * Per-tier divisor in speedGain; a larger entry gives a smaller gain per millisecond.
	 */
	int[] dustLifeTable;
	int tier;
	/**
	 * Driving mode: 1 braking or crashed, 2 normal, 5 while a boost runs; 4 and 5 aim at speedCap,
	 * and any value of 0 or below makes targetSpeedFor return zero.
	 */
	int mode;
	int speed;
	int prevSpeed;
	private int targetSpeed;
	private int speedDelta;
	private int accel;
	/**
	 * Set by roadside part kind 11 and cleared by kind 12; while set move slows the kart by
	 * traction but never below targetSpeed.
	 */
	private boolean ramp;
	/**
	 * Set by setSteer during a slide: magnitude 1 steers with the slide, 2 against it, 3 hard into
	 * it; move picks the sideways pull from it.
	 */
	private int steerDir;
	/**
	 * Angle whose sine and cosine split each step of movement into sideways and forward parts.
	 */
	int turnAngle;
	/**
	 * Kart heading that the camera heading follows; their difference picks the lean.
	 */
	private int heading;
	private int steerInput;
	int slideDir;
	private boolean slideStarted;
	private boolean slideBlock;
	/**
	 * Positive and growing while sliding; after a slide ends it counts down to -SLIDE_RAMP_TIME,
	 * and drawEffects uses it to size the dust trail.
	 */
	int slideTime;
	private int steerHoldTime;
	int segment;
	int prevSegment;
	int lateralPos;
	private int prevLateral;
	/**
	 * Distance into the current segment; advance keeps it in 0..1023 by stepping segments.
	 */
	int segOffset;
	private int prevSegOffset;
	private int lateralSpeed;
	/**
	 * Height above the road; zero means on the ground, and move's landing code clamps it back to
	 * zero.
	 */
	int airHeight;
	private int prevAirHeight;
	int lap;
	int prevLap;
	int screenX;
	int screenY;
	int scale;
	/**
	 * Index into Game.pointAngles used by drawSprite; a negative value skips drawing the rival.
	 */
	int rivalIndex;
	private int steerSmooth;
	private int prevSlope;
	private int vertVel;
	private boolean airPushed;
	private int surface;
	private int prevSurface;
	private int surfaceSide;
	/**
	 * Surface kind seen on the previous checkSurfaceDrag call; a change restarts the drag timer.
	 */
	private int prevBoostKind;
	private int boostTimer;
	private int boostAmount;
	private boolean hit;
	boolean crashed;
	private int stunTime;
	private int lastAction;
	private boolean wheelie;
	private int wheelieTime;
	private int cooldown;
	private int noSteerTime;
	static int tickAcc;
	/**
	 * Shared lean step from -3 to 3 used as an offset into sizes and into the seven sprite rows
	 * (frame 3 + lean).
	 */
	static int lean;
	private static int prevLean;
	/**
	 * Upper bound of score; since score doubles as the boost meter, a full meter is needed for the
	 * triple charge in updatePlayer.
	 */
	static int maxScore = 409600;
	private static int boostFull = 120 * 1024;
	private static int boostGain = 12 * 1024;
	public static int score = 0;
	/**
	 * Remaining boost time; -1 means no boost, and braking or a crash sets it back to -1.
	 */
	public static int boostTime = -1;
	private static int boostLock = 0;
	private static int bobOffset;
	private static int ctrlChange;
	static int holdTimer;
	static int flashTimer;
	int index;
	int team;
	int colorSet;
	String name;
	private int speedPercent;
	private int tractionPercent;
	static SpriteLayout bodySprite;
	static SpriteLayout overlaySprite;
	static SpriteLayout kartSprite;
	static SpriteLayout wheelSprite;
	int frame;
	/**
	 * Three-slot ring of dust puffs shared by all karts: remaining life, starting life and screen
	 * position, with dustIndex naming the slot to refill next.
	 */
	private static int[] dustLife = new int[3];
	private static int[] dustStart = new int[3];
	private static int[] dustX = new int[3];
	private static int[] dustY = new int[3];
	private static int dustCooldown = 0;
	private static int dustIndex = 0;
	/**
	 * Rows of {rival action, own action} pairs passed to applyHit when a rival strikes the player
	 * from the side; rows 0 and 1 apply when pushed to the right, rows 2 and 3 when pushed to the
	 * left, and the odd rows after the random chance fires.
	 */
	private static int[][] kickTable = { { 4, 2 }, { 128, 2 }, { 2, 4 }, { 64, 4 } };
	/**
	 * Segment of the last kind-14 pickup, so one object fires only once while the kart spans it
	 * over several frames.
	 */
	public static int lastPickupSeg = -1;
	public static int lastCheckpointSeg = -1;
	/**
	 * The two most recent hit times in milliseconds, newest first.
	 */
	private long[] lapTimes = new long[2];
	/**
	 * Time of the last hit that cost fuel; applyHit and kind-19 contacts act at most once per 1000
	 * ms using it.
	 */
	private long lastTickMs;
	/**
	 * Which check is running: 0 racer contact, 2 road edges, 1 roadside objects; applyHit picks
	 * the hit sound from it.
	 */
	private int phase = -1;
	private int lastDir = -1;
	/**
	 * Time left during which the rival skips its avoidance scan and keeps its last direction.
	 */
	private int dirLockTime = 0;
	public int profile;
	public int lane;
	public int spriteMain;
	public int spriteExtra;
	public int spriteA;
	public int spriteB;
	public String label;
	public int kartType;
	/**
	 * Item id from a kind-15 roadside part; while it is not -1 draw adds item frames and skips the
	 * ray test and the glint.
	 */
	static int pendingItem = -1;
	/**
	 * Scratch points reused by draw for the line intersection test.
	 */
	private int[] rayFrom = new int[2];
	private int[] rayTo = new int[2];
	private int[] rayOrigin = new int[2];
	private int[] rayTarget = new int[2];
	private int[] rayHit = new int[2];
	private static int camAngle;
	/**
	 * Drift swing state in draw: 0 idle, 1 growing, 2 held, 3 shrinking.
	 */
	public static int camMode;
	private static int camTimer;
	/**
	 * Per sprite row, the x and y of each anchor point stored as pairs, filled by
	 * loadSpriteOffsets.
	 */
	private static int[][] spriteOffsets;
	private static int shadowX;
	private static int shadowY;
	private static int clipX;
	private static int clipY;
	private static int clipW;
	private static int clipH;
	/**
	 * Glint sweep band: 0 to 2 are visible bands, 3 or more hides it, and 4 is forced on screen
	 * 193.
	 */
	private static int shadowFrame;
	private static int shadowTimer;
	static int[] scratch = new int[4];
	/**
	 * Select which of the two dust trails drawEffects draws, so one pass can go behind the kart
	 * and one in front.
	 */
	private static boolean hidePlayerA = false;
	private static boolean hidePlayerB = false;
	private static int jitterA;
	private static int jitterB;
	int laneCount;
	/**
	 * Milliseconds spent airborne since the last launch; landing awards ten points per
	 * millisecond.
	 */
	private static int pathTime = 0;
	static final int tierSpeed1 = Units.kmh(160);
	static final int tierSpeed2 = Units.kmh(190);
	static final int tierSpeed3 = Units.kmh(190);
	static final int tierSpeed4 = Units.kmh(220);
	static final int tierSpeed5 = Units.kmh(220);
	static final int tierSpeed6 = Units.kmh(250);
	static int minSpeedA;
	static int minSpeedB;
	static int minSpeedC;
	private int aiTarget = -1;
	int aiMode = -1;
	private static int sameSegFrames;
	private int pitchSpeed;
	private int dashCooldown;
	private int tierChangeTime;
	int tierUpTime;
	int tierDownTime;
	/**
	 * Length of the current slide, added to Game.totalSlideTime when the slide ends.
	 */
	static int slideDuration;
	private static int steerPercent;
	/**
	 * Last five lateral positions, newest first, shifted on every player advance.
	 */
	private static int[] lateralHistory = new int[5];
	/**
	 * Last ten steering inputs (-1, 0 or 1), newest first; their sum picks the branch at a fork.
	 */
	private static int[] steerHistory = new int[10];
	static int speedBoostPct;
	private static int comboCount;
	private static int unitScale = 4096;
	/**
	 * Set by resetState to 4096 × segmentCount × 3 / 2; isProgressDone reports true once it is
	 * zero or below.
	 */
	static int progressLimit;

	/**
	 * Only positive amounts are tripled by changeScore, so adding 10 raises the score by 30.
	 */
	private void addScore(int amount) {
		changeScore(amount, false);
	}

	private void changeScore(int mult, boolean add) {
		// Score changes only for the player while moving, and stay within 0..maxScore; for example
		// 409590 plus 10 × 3 clamps to 409600.
		if (!Game.scoringEnabled)
			return;
		if (role == 0 && speed > 0) {
			if (mult > 0)
				score += mult * 3;
			else
				score += mult;
			if (score > maxScore) {
				score = maxScore;
			} else if (score < 0) {
				score = 0;
			}
		}
	}

	private void damage(int amount) {
		// Fuel is only spent in game modes 0 and 7, and only by the player; it never drops below
		// zero.
		if (Game.gameMode != 7 && Game.gameMode != 0)
			return;
		if (role == 0) {
			fuel = Engine.max(0, fuel - amount);
		}
	}

	public final void setSpeed(int newSpeed) {
		speed = newSpeed;
	}

	/**
	 * Reports side contact: equal lateral positions always overlap, and otherwise the racers
	 * overlap if they crossed sides since the last frame or their facing edges touch. Example: own
	 * 100, rival 0, own left extent 60, rival right extent 50 gives 40 < 50, an overlap.
	 */
	private boolean overlaps(Racer rival) {
		boolean overlap = false;
		int leftExtent = sizes[5 + lean];
		int rightExtent = sizes[5 - lean];
		int rivalLeft = rival.sizes[5 + lean];
		int rivalRight = rival.sizes[5 - lean];
		int ownLateral = lateralPos;
		int rivalLateral = rival.lateralPos;
		if (ownLateral == rivalLateral) {
			overlap = true;
		}

		if ((ownLateral > rivalLateral) && (prevLateral < rival.prevLateral || (ownLateral - leftExtent < rivalLateral + rivalRight))) {
			overlap = true;
		}

		if ((ownLateral < rivalLateral) && (prevLateral > rival.prevLateral || (ownLateral + rightExtent > rivalLateral - rivalLeft))) {
			overlap = true;
		}
		if (overlap)
			return overlap;
		else
			return false;
	}

	private boolean collideWith(Racer rival, boolean detectOnly) {
		// Crashed rivals never collide, while a crashed player still can; with detectOnly set
		// nothing moves and only the result is returned.
		if (!active || (crashed && role != 0))
			return false;
		if (this == rival || !((rival.active && !rival.crashed) || rival.role == 0))
			return false;
		// A racer on a fork branch only meets racers on the same branch, and karts more than 100
		// apart in height pass over each other.
		int up = Game.forkSide(segment);
		int rivalFork = Game.forkSide(rival.segment);
		if (up != 0 && up != rivalFork) {
			return false;
		}
		if (Engine.abs(airHeight - rival.airHeight) > 100)
			return false;
		int halfWidth2 = sizes[5 + lean];
		int rightHalf = sizes[5 - lean];
		int halfLength = sizes[11];
		int rivalLeftHalf = rival.sizes[5 + lean];
		int rivalRightHalf = rival.sizes[5 - lean];
		int rivalHalfLength = rival.sizes[11];
		int rivalLat = rival.lateralPos;
		int distDiff = segmentDelta(segment, segOffset, rival.segment, rival.segOffset);
		int prevDistDiff = segmentDelta(prevSegment, prevSegOffset, rival.prevSegment, rival.prevSegOffset);
		// If the lengthwise gap jumps by more than half the track in one frame, one racer crossed
		// the lap seam, so the pair is skipped.
		if (Engine.abs(distDiff - prevDistDiff) >> 10 > Game.segmentCount >> 1) {
			return false;
		}
		// Detection only looks at rivals ahead of this racer by up to 5120 units, five segments.
		if (detectOnly && (distDiff > 0 || distDiff < -5120)) {
			return false;
		}
		// Shifts the range -5120..-1 up to 0..5119 before the contact ranges below are tested.
		if (detectOnly && distDiff < 0) {
			if (distDiff < 0) {
				distDiff += 5120;
			} else {
				distDiff -= 5120;
			}
		}
		// distDiff is own position minus the rival's, so positive means this racer is ahead.
		int speedDiff = Engine.abs(rival.speed - speed);
		phase = 0;
		// This racer was ahead and is still within the rival's half-length in both frames, so they
		// run side by side; it is pushed sideways until the facing edges just touch.
		if (prevDistDiff >= 0 && prevDistDiff - rivalHalfLength < 0 && distDiff - rivalHalfLength < 0) {
			if (overlaps(rival)) {
				if (!detectOnly) {
					int kick;
					// The side comes from the previous frame's lateral order, so a racer that
					// crossed over is put back on the side it came from.
					if (prevLateral < rival.prevLateral) {
						lateralPos = rivalLat - rivalLeftHalf - rightHalf;
						kick = 2;
						// Only a rival striking the player trades hits, with a one-in-three chance
						// of the stronger row and a steering lock on the player.
						if (rival.role == 0 && role == 1) {
							if (Engine.oneIn(3)) {
								kick++;
								Game.player.noSteerTime = Constants.NO_STEER_TIME;
							}
							rival.applyHit(kickTable[kick][0]);
							applyHit(kickTable[kick][1]);
						}
					} else {
						lateralPos = rivalLat + rivalRightHalf + halfWidth2;
						kick = 0;
						if (rival.role == 0 && role == 1) {
							if (Engine.oneIn(4)) {
								kick++;
								Game.player.noSteerTime = Constants.NO_STEER_TIME;
							}
							rival.applyHit(kickTable[kick][0]);
							applyHit(kickTable[kick][1]);
						}
					}
				}
				return true;
			}
		} else if (prevDistDiff >= 0 && distDiff - rivalHalfLength < 0) {
			if (overlaps(rival)) {
				if (!detectOnly) {
					advance(rivalHalfLength - distDiff);
					speed += speedDiff >> 1;
					if (speed > maxSpeed) {
						speed = maxSpeed;
					}
					rival.applyHit(1);
					applyHit(8);
				}
				return true;
			}
		}
		if (prevDistDiff <= 0 && prevDistDiff > -halfLength && distDiff > -halfLength) {
			if (overlaps(rival)) {
				if (!detectOnly) {
					int kick;
					if (prevLateral < rival.prevLateral) {
						lateralPos = rivalLat - rivalLeftHalf - rightHalf;
						kick = 2;
						if (rival.role == 0 && role == 1) {
							if (Engine.oneIn(3)) {
								kick++;
								Game.player.noSteerTime = Constants.NO_STEER_TIME;
							}
							rival.applyHit(kickTable[kick][0]);
							applyHit(kickTable[kick][1]);
						}
					} else {
						lateralPos = rivalLat + rivalRightHalf + halfWidth2;
						kick = 0;
						if (rival.role == 0 && role == 1) {
							if (Engine.oneIn(4)) {
								kick++;
								Game.player.noSteerTime = Constants.NO_STEER_TIME;
							}
							rival.applyHit(kickTable[kick][0]);
							applyHit(kickTable[kick][1]);
						}
					}
				}
				return true;
			}
		} else if (prevDistDiff <= 0 && distDiff > -halfLength) {
			if (overlaps(rival)) {
				if (!detectOnly) {
					advance(-distDiff - halfLength);
					rival.applyHit(8);
					applyHit(1);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Surface kinds 0 and 19 block movement; other part kinds are passed through.
	 */
	private static boolean isSolid(int surface) {
		switch (surface) {
		case 0:
		case 19:
			return true;
		default:
			return false;
		}
	}

	private void collideTrack() {
		// Flag bits per segment: bit 0 left shoulder, bit 1 right shoulder, bits 2-3 left
		// widening, bits 4-5 right widening, all in units of shoulderWidth or edgeWidth.
		if (Game.demoMode)
			return;
		int halfWidth = sizes[5 + lean];
		int halfWidth2 = sizes[5 - lean];
		int leftShoulder = Game.segmentFlags[segment] & 1;
		int leftPick = (Game.segmentFlags[segment] & 0xc) >> 2;
		int rightPick = Game.segmentFlags[segment] >> 1 & 1;
		int wallRight = (Game.segmentFlags[segment] & 0x30) >> 4;
		phase = 2;
		int leftEdge = -Game.roadHalfWidth + leftShoulder * Game.shoulderWidth - leftPick * Game.edgeWidth;
		int rightEdge = Game.roadHalfWidth - rightPick * Game.shoulderWidth + wallRight * Game.edgeWidth;
		// Clamps to the left edge; a wall hit is applied only where the road is not widened on
		// that side and the kart is on the ground, and any slide ends.
		if (lateralPos < (leftEdge + halfWidth)) {
			lateralPos = leftEdge + halfWidth;
			if (role == 0) {
				if (leftPick == 0 && airHeight == 0) {
					applyHit(64);
					if (!Game.demoMode)
						Game.playSound(1, 20);
					if (Game.statsEnabled)
						Game.wallHitCount++;
					cooldown = Constants.WALL_COOLDOWN;
				}
				if (slideDir != 0)
					stopSlide();
			}
		}
		if (lateralPos > (rightEdge - halfWidth2)) {
			lateralPos = rightEdge - halfWidth2;
			if (role == 0) {
				if (wallRight == 0 && airHeight == 0) {
					applyHit(128);
					Game.playSound(1, 20);
					if (Game.statsEnabled)
						Game.wallHitCount++;
					cooldown = Constants.WALL_COOLDOWN;
				}
				if (slideDir != 0)
					stopSlide();
			}
		}
		phase = 1;
		// The loop below checks the current segment and also the next one when segOffset plus the
		// half-length passes 1024, but never a segment past the last.
		int len = sizes[11];
		int seg;
		// also check the next segment when the kart reaches into it
		for (int step = 0; step <= ((segOffset + len) > 1024 ? 1 : 0) && (seg = segment + step) < Game.segmentCount; step++) {
			for (int slot = 0; slot < Game.objectSlots; slot++) {
				// Object cells pack a type in the top four bits (3 means a solid part), a mirror
				// flag in bits 16-19 and a shape index in the low 16 bits.
				int cell = Game.objectGrid[seg * Game.objectSlots + slot];
				boolean collectible = Game.isCollectible(cell, seg);
				if ((cell >> 28 & 0xf) == 3 || collectible) {
					int offset = Game.objectOffsets[seg * Game.objectSlots + slot];
					boolean mirrored = (cell >> 16 & 0xf) != 0;
					int shape = cell & 0xffff;
					if (Game.objectShapes[shape] != null) {
						// Each shape part is four shorts: left and right offsets, kind and a
						// parameter.
						int parts = Game.objectShapes[shape].length / 4;
						for (int part = 0; part < parts; part++) {
							int base = part << 2;
							int left;
							int right;
							// Mirrored parts are measured from the left bound with their offsets
							// negated and swapped; others from the right bound.
							if (mirrored) {
								int bound = leftBound();
								left = -Game.objectShapes[shape][base + 1] + bound - offset;
								right = -Game.objectShapes[shape][base] + bound - offset;
							} else {
								int bound = rightBound();
								left = Game.objectShapes[shape][base] + bound + offset;
								right = Game.objectShapes[shape][base + 1] + bound + offset;
							}
							short kind = Game.objectShapes[shape][base + 2];
							// Each value is how far the kart reaches past one side of the part;
							// both zero or more means contact. Example: part 100..200, kart 180
							// with half-widths 30 gives 50 and 110, so the kart is pushed right.
							int overlapRight = right - (lateralPos - halfWidth);
							int overlapLeft = (lateralPos + halfWidth2) - left;
							boolean bump = false;
							boolean pushRight = false;
							boolean pushLeft = false;
							if (overlapRight >= 0 && overlapLeft >= 0) {
								// The kart leaves by the shorter way; for solid parts the choice
								// flips when that way would put it past a road edge.
								pushRight = overlapRight < overlapLeft;
								if (isSolid(kind)) {
									if (pushRight) {
										if (right + halfWidth > rightEdge - halfWidth2)
											pushRight = false;
									} else if (left - halfWidth2 < leftEdge + halfWidth) {
										pushRight = true;
									}
								}
								pushLeft = !pushRight;
							}
							if (pushRight) {
								if (isSolid(kind)) {
									lateralPos = right + halfWidth;
									prevLateral = lateralPos;
									// Striking a kind-0 part above CRASH_SPEED with more than 100
									// of overlap crashes the kart, otherwise it is a sideways
									// knock.
									if (role == 0 && kind == 0) {
										if (speed > Constants.CRASH_SPEED && overlapRight > 100)
											applyHit(16);
										else
											applyHit(64);
										if (Game.statsEnabled)
											Game.wallHitCount++;
									} else if (role == 0 && kind == 19) {
										// Kind 19 acts at most once per second: above 10 km/h it
										// takes 10% off the speed and starts a stun.
										long ms = System.currentTimeMillis();
										if (ms - lastTickMs >= 1000L) {
											lastTickMs = ms;
											lapTimes[1] = lapTimes[0];
											lapTimes[0] = System.currentTimeMillis();
											if (speed > Units.kmh(10)) {
												speed = speed * 9 / 10;
											}
											hit = true;
											stunTime = Constants.STUN_TIME;
										}
									}
								} else if (kind == 1) {
									bump = true;
								}
							} else if (pushLeft) {
								if (isSolid(kind)) {
									lateralPos = left - halfWidth2;
									prevLateral = lateralPos;
									if (role == 0 && kind == 0) {
										if (speed > Constants.CRASH_SPEED && overlapLeft > 100) {
											applyHit(16);
										} else {
											applyHit(128);
										}
										if (Game.statsEnabled)
											Game.wallHitCount++;
									} else if (role == 0 && kind == 19) {
										long ms = System.currentTimeMillis();
										if (ms - lastTickMs >= 1000L) {
											lastTickMs = ms;
											lapTimes[1] = lapTimes[0];
											lapTimes[0] = System.currentTimeMillis();
											if (speed > Units.kmh(10))
												speed = speed * 9 / 10;
											hit = true;
											stunTime = Constants.STUN_TIME;
										}
									}
								} else if (kind == 1) {
									bump = true;
								}
							}
							// Trigger parts need strict overlap on both sides, so a kart merely
							// touching an edge does not fire them.
							if (overlapRight > 0 && overlapLeft > 0) {
								switch (kind) {
								case 11:
									ramp = true;
									break;
								case 12:
									ramp = false;
									break;
								case 13:
									if ((role == 0 || role == 1)
											&& segment != prevSegment) {
										Game.passMarker(index);
									}
									break;
								default:
									break;
								}
							}
							// The remaining trigger kinds act only for the player.
							if (overlapRight > 0 && overlapLeft > 0 && role == 0) {
								switch (kind) {
								case 14:
									// Kind 14 fires once per segment and costs 40 fuel; with fuel
									// left the speed falls to two thirds (300 becomes 200), and at
									// empty fuel it crashes.
									if (lastPickupSeg != seg) {
										Game.collectObject(seg * Game.objectSlots + slot);
										lastPickupSeg = seg;
										Game.counters[10]++;
										damage(40);
										if (fuel <= 0) {
											applyHit(16);
										} else {
											speed = (speed << 1) / 3;
											Game.shake(400, 1, 0, 4);
										}
										if (!Game.demoMode) {
											Game.playSound(1, 11);
										}
									}
									break;
								case 15:
									pendingItem = Game.objectShapes[shape][3];
									break;
								case 17:
									if (!Game.timingActive) {
										Game.timingActive = true;
										Game.timedDistance = 0;
									}
									break;
								case 16:
									if (segment != prevSegment)
										Game.gateCount++;
									break;
								case 8:
									Game.surfaceOverride = Game.objectShapes[shape][3];
									break;
								case 7:
									Game.showMessage(Game.objectShapes[shape][3]);
									break;
								case 9: {
									// A negative kind-9 parameter is replaced by 1 before it is
									// stored.
									short amount = Game.objectShapes[shape][3];
									if (amount < 0)
										amount = 1;
									Game.trackParam = amount;
									break;
								}
								case 18:
									Game.timingActive = false;
									Game.timingDone = true;
									break;
								case 10:
									Game.trackFlag = Game.objectShapes[shape][3] == 0;
									break;
								case 2:
									Game.spawnItem(
											Game.resolveItem(
													Game.objectShapes[shape][3],
													segment), seg);
									break;
								case 4:
									if (lastCheckpointSeg != seg) {
										lastCheckpointSeg = seg;
										Game.counters[13]++;
										if (!Game.demoMode) {
											Game.playSound(1, 17);
										}
									}
									break;
								default:
									break;
								}
							}
							// Bumping a kind-1 part of a collectible object scores 100 and swaps
							// the cell for its collected form.
							if (bump && collectible) {
								pickupScore += 100;
								Game.objectGrid[seg * Game.objectSlots + slot] = Game.collectedObject(cell);
							}
						}
					}
				}
			}
		}
	}

	private void applyHit(int action) {
		// For the player, hits at least 1000 ms apart cost 20 fuel; if that empties the fuel the
		// action becomes 16 and the loop ends on the next pass. Example: fuel 20 drops to 0, so a
		// side knock turns into a crash.
		while (true) {
			if (crashed)
				return;
			long now = System.currentTimeMillis();
			if (role != 0 || (action & 0x10) != 0 || now - lastTickMs < 1000L)
				break;
			lastTickMs = now;
			damage(20);
			if (fuel > 0)
				break;
			action = 16;
		}
		lapTimes[1] = lapTimes[0];
		lapTimes[0] = System.currentTimeMillis();
		lastAction = action;
		hit = true;
		// Only the first set bit in this order applies: 0x20 and 1 take an eighth off the speed
		// above 10 km/h, 2 and 4 knock sideways with lateralSpeed ±200, 8 adds 10 km/h, 0x40 and
		// 0x80 swing to the full knock angle.
		if ((action & 0x20) != 0) {
			if (role == 0) {
				Game.shake(1000, 1, 0, 4);
				Game.hitCount++;
			}
			if (speed > Units.kmh(10)) {
				speed -= speed >> 3;
			}
			stunTime = Constants.STUN_TIME;
		} else if ((action & 1) != 0) {
			if (role == 0) {
				Game.hitCount++;
				Game.shake(400, 1, 0, 2);
			}
			if (speed > Units.kmh(10)) {
				speed -= speed >> 3;
			}
			stunTime = Constants.STUN_TIME;
		} else if ((action & 2) != 0) {
			if (role == 0) {
				Game.shake(400, 1, 0, 2);
				// pickAngle grows with speed, and the heading takes half of it so the camera lean
				// does not jump to the full angle.
				turnAngle = pickAngle();
				heading = turnAngle >> 1;
				Game.hitCount++;
			}
			lateralSpeed = 200;
			stunTime = Constants.STUN_TIME;
		} else if ((action & 4) != 0) {
			if (role == 0) {
				Game.shake(400, 1, 0, 2);
				turnAngle = -pickAngle();
				heading = turnAngle >> 1;
				Game.hitCount++;
			}
			lateralSpeed = -200;
			stunTime = Constants.STUN_TIME;
		} else if ((action & 8) != 0) {
			stunTime = Constants.STUN_TIME;
			if (role == 0) {
				Game.hitCount++;
			}
			speed += Units.kmh(10);
			if (speed > maxSpeed) {
				speed = maxSpeed;
			}
		} else if ((action & 0x40) != 0) {
			if (role == 0) {
				Game.shake(400, 1, 0, 2);
				turnAngle = Game.maxKnockAngle;
				heading = Game.maxKnockAngle;
				Game.hitCount++;
			}
			if (speed > Units.kmh(50)) {
				speed -= speed >> 5;
			}
			stunTime = Constants.STUN_TIME;
		} else if ((action & 0x80) != 0) {
			if (role == 0) {
				Game.shake(400, 1, 0, 2);
				turnAngle = -Game.maxKnockAngle;
				heading = -Game.maxKnockAngle;
				Game.hitCount++;
			}
			if (speed > Units.kmh(50)) {
				speed -= speed >> 5;
			}
			stunTime = Constants.STUN_TIME;
		}
		// Bit 0x10 is tested on its own, so it can add to any of the effects above: it refills
		// fuel, starts the crash timer, cancels the boost and forces mode 1.
		if ((action & 0x10) != 0) {
			fuel = 100;
			crashed = true;
			stunTime = Constants.CRASH_TIME;
			boostTime = -1;
			mode = 1;
			if (role == 0) {
				Game.slowMotion = true;
				Game.slowMotionTime = 3000;
				Game.shake(1000, 0, 2, 4);
				Game.crashCount++;
				Game.hitCount++;
			}
		}
		if (role == 0) {
			if (slideDir != 0)
				stopSlide();
			int sound = -1;
			// Sound follows phase: racer contact plays 12, roadside objects 11, and road-edge hits
			// pass -1.
			changeScore(0, false);
			if (phase == 0)
				sound = 12;
			else if (phase == 1)
				sound = 11;
			if (!Game.demoMode)
				Game.playSound(1, sound);
		}
	}

	final boolean project(int seg) {
		// The depth divisor grows along the segment; zero or below means the point is behind the
		// camera, so it returns false and leaves the old screen values untouched.
		int denom = Engine.fromFixed(Game.depthSlope[seg] * segOffset) + Game.depthBase[seg];
		if (denom <= 0)
			return false;
		int pitch = Game.xSlope[seg];
		// 200 is the centre of the 400-wide screen; the lateral position and the segment's x
		// offset are projected by focal length over depth.
		int destX = 200 + (Engine.fromFixed(pitch * segOffset) + lateralPos + Game.xBase[seg])
				* Game.focalLength / denom;
		int destY;
		// The player is drawn at the camera height, not at the road's height, so it stays at a
		// fixed screen row.
		if (role == 0) {
			destY = -Game.cameraHeight - Game.cameraLift;
		} else {
			destY = Engine.fromFixed(Game.ySlope[seg] * segOffset) + Game.yBase[seg];
		}
		if (airHeight == 0)
			destY = Game.horizonY - destY * Game.focalLength / denom;
		else {
			destY += airHeight;
			destY = Game.horizonY - destY * Game.focalLength / denom;
		}
		// Scale is inversely proportional to depth.
		int scaleF = Engine.toFixed(900 - Game.cameraDepth) / denom;
		screenX = destX;
		screenY = destY;
		scale = scaleF;
		visible = true;
		return true;
	}

	final void draw() {
		switch (role) {
		case 0: {
			int newX = screenX;
			int newY = screenY;
			// Flash frames advance as the timer runs out: half of FLASH_TIME gone gives half the
			// frame count, clamped to the last frame.
			if (flashTimer > 0) {
				SpriteLayout flash = Game.effectSprites[0];
				int frames = flash.frameCount(0);
				int flashFrame = (Constants.FLASH_TIME - flashTimer) * frames / Constants.FLASH_TIME;
				if (flashFrame > frames - 1)
					flashFrame = frames - 1;
				flash.drawAnimFrame(Engine.graphics, 0, flashFrame, newX, newY, 0);
			}
			int drawY = newY + bobOffset;
			if (airHeight == 0 && holdTimer > 0) {
				drawEffects(2, 0);
			}
			// Lean -3..3 maps to animation 1..4 (4 when level); on course 35 at full lean while
			// sliding, 5 or 6 shows whether steering follows or opposes the slide.
			int leanFrame = 4 - Engine.abs(lean);
			if (Game.courseId == 35 && slideDir != 0 && Engine.abs(lean) == 3) {
				if ((steerInput < 0 && slideDir == -1)
						|| (steerInput > 0 && slideDir == 1))
					leanFrame = 5;
				else if ((steerInput < 0 && slideDir == 1)
						|| (steerInput > 0 && slideDir == -1))
					leanFrame = 6;
			}
			Engine.setClip(0, 0, 400, 240);
			boolean drifting = false;
			if (slideDir != 0 || slideTime > -Constants.SLIDE_RAMP_TIME)
				drifting = true;
			// While a slide shows, trail A is drawn here behind the kart and trail B after it, in
			// front.
			if (drifting) {
				hidePlayerA = false;
				hidePlayerB = true;
				drawEffects(1, 0);
			}
			if (!Game.demoMode) {
				Engine.setClip(0, 0, 400, 240);
				if (crashed) {
					drawRival(newX, drawY + bobOffset);
				} else {
					int animState = Game.frameCounter & 1;
					if (speed == 0)
						animState = 0;
					int mirror = lean >= 0 ? 0 : 1;
					// Sprites are scaled through Models when scale is outside 3968..4224 or a
					// boost runs; otherwise 2D frames are drawn at their own size.
					boolean scaled = isNearCamera();
					if (boostTime > 0)
						scaled = true;
					int mainItemFrame = -1;
					int extraItemFrame = -1;
					if (frame == 3 && Game.courseId == 35 && pendingItem != -1) {
						if (Game.effectSprites[spriteMain].animationCount() > 2)
							mainItemFrame = Game.effectSprites[spriteMain].frameIndex(2, pendingItem);
						if (spriteExtra != -1
								&& Game.effectSprites[spriteExtra].animationCount() > 2)
							extraItemFrame = Game.effectSprites[spriteExtra].frameIndex(2, pendingItem);
					}
					if (scaled) {
						int kartFrame = kartSprite.frameIndex(leanFrame, animState);
						Models.setColor(Game.blendColor(colorSet, Game.ambientColor));
						Models.draw(spriteMain, frame, scale, newX, drawY, 0);
						if (mainItemFrame != -1) {
							Models.draw(spriteMain, mainItemFrame, scale, newX, drawY, 0);
						}
						Models.setColor(Game.ambientColor);
						if (spriteExtra != -1) {
							Models.setColor(Game.ambientColor);
							Models.draw(spriteExtra, frame, scale, newX, drawY, 0);
						}
						if (spriteExtra != -1) {
							Models.setColor(Game.ambientColor);
							Models.draw(spriteExtra, frame, scale, newX, drawY, 0);
							if (extraItemFrame != -1) {
								Models.draw(spriteExtra, extraItemFrame, scale, newX, drawY, 0);
							}
						}
						Models.draw(spriteA, kartFrame, scale, newX, drawY, mirror);
						Models.resetColor();
						if (mode == 1 || camMode != 0) {
							Models.setColor(0);
							Models.draw(spriteB, frame, scale, newX, drawY, 0);
						}
						Models.resetColor();
					} else {
						bodySprite.setPalette(Game.blendColor(colorSet, Game.ambientColor));
						bodySprite.drawFrame(Engine.graphics, frame, newX, drawY, 0);
						if (kartType == 3) {
							bodySprite.drawFrame(Engine.graphics, frame + 7, newX, drawY, 0);
						}
						if (mainItemFrame != -1) {
							bodySprite.drawFrame(Engine.graphics, mainItemFrame, newX, drawY, 0);
						}
						bodySprite.setPalette(Game.ambientColor);
						if (overlaySprite != null) {
							overlaySprite.setPalette(Game.ambientColor);
							overlaySprite.drawFrame(Engine.graphics, frame, newX, drawY, 0);
							if (extraItemFrame != -1) {
								overlaySprite.drawFrame(Engine.graphics, extraItemFrame, newX, drawY, 0);
							}
						}
						if (shadowFrame <= 3) {
							Engine.setClip(clipX, clipY, clipW, clipH);
							Engine.graphics.drawRegion(Game.glintImage, 0, 0,
									Game.glintImage.getWidth(), Game.glintImage.getHeight(), 0,
									shadowX, shadowY, 0);
							Engine.setClip(0, 0, 400, 240);
						}
						kartSprite.setPalette(Game.ambientColor);
						kartSprite.drawAnimFrame(Engine.graphics, leanFrame, animState, newX, drawY, mirror);
						if (mode == 1 || camMode != 0) {
							wheelSprite.drawFrame(Engine.graphics, frame, newX, drawY, 0);
						}
					}
				}
				int rayFrame = frame;
				int baseX = screenX;
				int baseY = screenY;
				// Walks the four edges between anchor points 10..13 of the current frame and tests
				// each against a 50-unit ray from point 14, whose angle comes from the track's
				// curve total, camera angle and sky offset; the first edge crossed ends the loop
				// with the point in rayHit.
				if (Game.effectsOn && pendingItem == -1 && !crashed) {
					int originX = baseX + offsetX(rayFrame, 14);
					int originY = baseY + offsetY(rayFrame, 14);
					rayOrigin[0] = originX;
					rayOrigin[1] = originY;
					for (int point = 10; point < 14; point++) {
						rayFrom[0] = baseX + offsetX(rayFrame, point);
						rayFrom[1] = baseY + offsetY(rayFrame, point);
						int next = point + 1;
						if (next == 14)
							next = 10;
						rayTo[0] = baseX + offsetX(rayFrame, next);
						rayTo[1] = baseY + offsetY(rayFrame, next);
						int ang = (Engine.toDegrees(Game.curveAccum
								+ (Game.segmentCurve[Game.player.segment] * Game.player.segOffset >> 10)
								- (Game.cameraAngle << 1))
								+ Engine.fromFixed(Game.skyOffset) + 180) % 360;
						// Java's % keeps the sign, so negative angles are lifted into 0..359 here.
						for (; ang < 0; ang += 360)
							;
						int rad = Engine.degToAngle(ang);
						int dist = Engine.toFixed(50);
						int dx = Engine.fromFixed(Engine.mulFixed(dist, Engine.cos(rad)));
						int dy = Engine.fromFixed(Engine.mulFixed(dist, Engine.sin(rad)));
						rayTarget[0] = originX + dx;
						rayTarget[1] = originY + dy;
						rayHit[0] = -1;
						rayHit[1] = -1;
						if (Game.intersects(rayFrom, rayTo, rayOrigin, rayTarget, rayHit))
							break;
					}
				}
				if (!Game.lowDetail) {
					// Drift swing
					int swingTarget = heading / 2 - 90;
					// Starting a slide jumps the swing to its target and begins growing; ending it
					// starts shrinking. The angle eases by 8 per frame toward half the heading
					// minus 90.
					if (camMode == 0 && slideDir != 0) {
						camMode = 1;
						camAngle = swingTarget;
						camTimer = 0;
					}
					if (camMode != 0 && slideDir == 0) {
						camMode = 3;
					}
					camAngle = Game.approach(camAngle, 8, swingTarget);
					if (camMode == 1) {
						// Growing steps 64 per frame, reaching 192 after three frames; shrinking
						// steps 32 back to 0, after which the swing is idle.
						camTimer = Game.approach(camTimer, 64, 192);
						if (camTimer == 192)
							camMode = 2;
					}
					if (camMode == 3) {
						camTimer = Game.approach(camTimer, 32, 0);
						if (camTimer == 0)
							camMode = 0;
					}
				}
				// Drift sparks
				if (camMode != 0 && boostTime <= 0) {
					// Two spark trails from anchor points 8 and 9 curve along the swing angle;
					// their total length is camTimer, drawn in pieces of at most 16.
					int sparkFrame = 3 + lean;
					int x1 = newX + offsetX(sparkFrame, 8);
					int y1 = drawY + offsetY(sparkFrame, 8);
					int x2 = newX + offsetX(sparkFrame, 9);
					int y2 = drawY + offsetY(sparkFrame, 9);
					int sparkAngle = camAngle;
					int remaining = camTimer;
					int jitterX = Engine.random(-2, 2);
					int jitterY = Engine.random(-2, 2);
					if (Game.lowDetail) {
						jitterX = 0;
						jitterY = 0;
					}
					for (int piece = 0; piece < 12; piece++) {
						int length = 16;
						if (16 > remaining)
							length = remaining;
						int rad = Engine.degToAngle(sparkAngle);
						int nextX1 = x1 + Engine.fromFixed(Engine.cos(rad) * length) + jitterX;
						int nextY1 = y1 - Engine.fromFixed(Engine.sin(rad) * length) + jitterY;
						// Alpha starts at 143 and drops 20 per piece: 143, 123, … 3, then 0 from
						// the ninth piece on.
						int alpha = 143 - piece * 20;
						if (alpha < 0)
							alpha = 0;
						int color = alpha << 24 | 0xdf2f00;
						drawSpark(color, x1, y1, nextX1, nextY1);
						x1 = nextX1;
						y1 = nextY1;
						int nextX2 = x2 + Engine.fromFixed(Engine.cos(rad) * length) + jitterX;
						int nextY2 = y2 - Engine.fromFixed(Engine.sin(rad) * length) + jitterY;
						drawSpark(color, x2, y2, nextX2, nextY2);
						x2 = nextX2;
						y2 = nextY2;
						if ((remaining -= length) <= 0)
							break;
					}
				}
			}
			if (drifting) {
				hidePlayerA = true;
				hidePlayerB = false;
				drawEffects(1, 0);
			}
			int effects = 0;
			if (airHeight == 0)
				effects = 16;
			drawEffects(effects, bobOffset);
			if (!crashed && boostTime > 0)
				drawMarkers(screenX, screenY);
			return;
		}
		case 1:
			drawSprite(screenX, screenY, scale);
			return;
		default:
			return;
		}
	}

	private void drawSprite(int newX, int newY, int scale) {
		// Crashed rivals use drawRival; the rest pick pose 3 (facing) or 1 (side view) and a
		// mirror flag.
		if (Game.demoMode)
			return;
		if (crashed) {
			drawRival(newX, newY);
			return;
		}
		int pose;
		boolean mirror;
		if (scale < farScale) {
			pose = 3;
			mirror = false;
		} else {
			int target = rivalIndex;
			if (target < 0)
				return;
			int angle = Game.pointAngles[target] - Game.viewAngle;
			int dx = lateralPos - Game.player.lateralPos;
			// Inside the facing window the side view is used only when the lateral gap reaches 50
			// + 10 × target, mirrored by which side of the player the rival is on; outside the
			// window the angle's sign mirrors.
			if (Engine.abs(angle) < facingAngle) {
				if (Engine.abs(dx) >= (50 + target * 10)) {
					pose = 1;
					mirror = dx < 0;
				} else {
					pose = 3;
					mirror = false;
				}
			} else {
				pose = 1;
				mirror = angle < 0;
			}
		}
		Models.setColor(Game.blendColor(colorSet, lane));
		Models.draw(spriteMain, pose, scale, newX, newY, mirror ? 1 : 0);
		Models.setColor(lane);
		if (spriteExtra != -1)
			Models.draw(spriteExtra, pose, scale, newX, newY, mirror ? 1 : 0);
		Models.setColor(0);
		if (!Game.demoMode) {
			// Icons show only for racers whose index is between player.index - 2 and player.index;
			// with the player at 4 that is racers 2, 3 and 4. In game mode 6 the icon cycles
			// frames 39..41 every two ticks.
			if (index > Game.player.index || index < Game.player.index - 2)
				return;
			int iconFrame = 3 + index;
			if (6 == Game.gameMode)
				iconFrame = 39 + (Game.tickCount / 2) % 3;
			int iconWidth = Game.iconSprites.frameWidth(iconFrame);
			int iconHeight = Game.iconSprites.frameHeight(3);
			int iconY = newY - Models.height(spriteMain, pose, scale) - iconHeight;
			int iconX = newX - iconWidth / 2;
			Game.drawIcon(Game.iconSprites, iconFrame, iconX, iconY);
		}
	}

	private void drawMarkers(int baseX, int baseY) {
		// Particles start at anchor points 8 and 9 of the current lean row, using odd and even
		// frames from the sprite frame number.
		int markFrame = 3 + lean;
		int x1 = baseX + offsetX(markFrame, 8);
		int y1 = baseY + offsetY(markFrame, 8);
		int x2 = baseX + offsetX(markFrame, 9);
		int y2 = baseY + offsetY(markFrame, 9);
		Game.spawnParticle(219, (frame << 1) + 1, (long) Game.tickCount,
				x1, y1, 0);
		Game.spawnParticle(219, frame << 1, (long) Game.tickCount, x2,
				y2, 0);
	}

	static void loadSpriteOffsets() {
		// Needs bodySprite loaded; overlay points replace all seven rows when the overlay's frame
		// 0 has any points.
		spriteOffsets = null;
		spriteOffsets = new int[7][];
		for (int j = 0; j < 7; j++) {
			spriteOffsets[j] = bodySprite.framePoints(j);
		}
		int[] points;
		if (overlaySprite != null && (points = overlaySprite.framePoints(0)) != null) {
			spriteOffsets[0] = points;
			for (int j = 1; j < 7; j++) {
				spriteOffsets[j] = overlaySprite.framePoints(j);
			}
		}
	}

	/**
	 * Points are stored as x,y pairs, so point p sits at 2p; near the camera the offset is
	 * multiplied by scale. Rows outside the table fall back to the last row.
	 */
	private int offsetX(int row, int point) {
		boolean scaled = isNearCamera();
		int j = row;
		if (j < 0 || j >= spriteOffsets.length)
			j = spriteOffsets.length - 1;
		int value = spriteOffsets[j][point << 1];
		if (scaled)
			value = Engine.fromFixed(value * scale);
		return value;
	}

	/**
	 * Unlike offsetX, row must already be a valid index here.
	 */
	private int offsetY(int row, int point) {
		boolean scaled = isNearCamera();
		int value = spriteOffsets[row][(point << 1) + 1];
		if (scaled)
			value = Engine.fromFixed(value * scale);
		return value;
	}

	/**
	 * Fills a band 8 wide at both ends as two triangles.
	 */
	private static void drawSpark(int col, int x1, int y1, int x2, int y2) {
		int x1a = x1 - 4;
		int x1b = x1 + 4;
		int x2a = x2 - 4;
		int x2b = x2 + 4;
		Engine.graphics.setColor(col);
		Game.fillTriangle(x1a, y1, x1b, y1, x2b, y2);
		Game.fillTriangle(x1a, y1, x2b, y2, x2a, y2);
	}

	/**
	 * Runs a glint sweep over the body sprite: after SHADOW_INTERVAL, on a new segment and above a
	 * quarter of maxSpeed, shadowFrame restarts at 0 and shows three bands, one per call.
	 */
	final void updateShadow() {
		int x = screenX;
		int y = screenY;
		if (Game.screenId == 193) {
			shadowFrame = 4;
			return;
		}
		if (Game.glintImage != null) {
			boolean show = true;
			// The glint shows only for the unscaled facing frame 3 with effects on and no pending
			// item; a pending item also restarts the wait.
			if (pendingItem == -1 && Game.effectsOn) {
				if (frame != 3 || isNearCamera())
					show = false;
			} else {
				show = false;
				shadowTimer = Constants.SHADOW_INTERVAL;
			}
			if (!show)
				shadowFrame = 3;
			if (shadowFrame >= 3) {
				if (shadowTimer >= 0)
					shadowTimer -= Game.frameTime;
				if (show && shadowTimer < 0 && speed > maxSpeed / 4 && segment != prevSegment) {
					shadowFrame = 0;
					shadowTimer = Constants.SHADOW_INTERVAL;
				}
			}
			if (shadowFrame < 3) {
				int[] bounds = new int[4];
				bodySprite.anchor(bounds, 3, x, y);
				shadowX = bounds[0];
				shadowY = bounds[1];
				clipX = bounds[0];
				// Each band clips to one third of the image height, offset by the band number.
				clipY = bounds[1] + Game.glintImage.getHeight() * shadowFrame / 3;
				clipW = Game.glintImage.getWidth() << 1;
				clipH = Game.glintImage.getHeight() / 3;
			}
			shadowFrame++;
		}
	}

	private void drawRival(int x, int y) {
		// Crashed poses follow the stun timer: above SPIN_TIME the first pose, down to FLY_TIME a
		// rival is lifted by 50 scaled units, and below that the sprite is drawn flipped (jumpFlag
		// 2) and raised by two thirds of its height.
		int sprite = 6;
		int jumpFlag = 0;
		int spriteToUse = spriteMain;
		int spriteIdx = lane;
		int mirror = lean < 0 ? 0 : 1;
		if (stunTime > Constants.SPIN_TIME) {
			if (role == 0) {
				sprite = 6;
			} else if (role == 1) {
				spriteToUse = spriteMain;
				sprite = 3;
				y -= Engine.fromFixed(50 * scale);
			}
		} else if (stunTime > Constants.FLY_TIME) {
			if (role != 0)
				y -= Engine.fromFixed(50 * scale);
		} else if (role == 0) {
			sprite = 6;
			jumpFlag = 2;
			y -= (bodySprite.frameHeight(6) << 1) / 3;
		} else if (role == 1) {
			sprite = 1;
			spriteToUse = spriteMain;
			jumpFlag = 2;
			y = y - (Models.height(spriteToUse, 1, scale) << 1) / 3
					- Engine.fromFixed(50 * scale);
		}
		if (role == 0) {
			bodySprite.setPalette(Game.blendColor(colorSet, Game.ambientColor));
			bodySprite.drawFrame(Engine.graphics, sprite, x, y, mirror | jumpFlag);
			bodySprite.setPalette(Game.ambientColor);
			if (overlaySprite != null) {
				overlaySprite.drawFrame(Engine.graphics, sprite, x, y, mirror
						| jumpFlag);
			}
			int animState = Game.frameCounter & 1;
			if (speed == 0)
				animState = 0;
			kartSprite.drawAnimFrame(Engine.graphics, 0, animState, x, y, mirror
					| jumpFlag);
			return;
		}
		if (role == 1) {
			if (role == 1) {
				Models.setColor(Game.blendColor(colorSet, spriteIdx));
			} else {
				Models.setColor(spriteIdx);
			}
			Models.drawLit(spriteToUse, sprite, scale, x, y, mirror | jumpFlag,
					false);
			Models.resetColor();
		}
	}

	static void resetDust() {
		// Clears every puff and restarts the ring at slot 0 with no cooldown.
		for (int i = 0; i < 3; i++) {
			dustLife[i] = 0;
		}
		dustCooldown = 0;
		dustIndex = 0;
	}

	final void updateDust(int ticks, int maxLife, boolean boosting) {
		// Puffs age by ticks; while boosting, one new puff fills the next ring slot each
		// DUST_INTERVAL, overwriting the oldest once all three are in use.
		for (int dust = 0; dust < 3; dust++) {
			if (dustLife[dust] > 0)
				dustLife[dust] -= ticks;
		}
		if (boosting) {
			if (dustCooldown > 0)
				dustCooldown -= ticks;
			if (dustCooldown <= 0) {
				dustLife[dustIndex] = maxLife;
				dustStart[dustIndex] = maxLife;
				dustCooldown = Constants.DUST_INTERVAL;
				dustX[dustIndex] = screenX + Engine.random(-1, 2);
				dustY[dustIndex] = screenY;
				dustIndex = (dustIndex + 1) % 3;
			}
		}
	}

	// flags: 1 drift dust, 2 tyre tracks, 0x20 markers; drawn once per wheel
	private void drawEffects(int flags, int yOffset) {
		// Runs twice, once per wheel: pass 1 uses anchor points 4 and 2, pass 2 uses points 5 and
		// 3; flags choose what is drawn on each pass.
		if (Game.demoMode)
			return;
		int pass = 0;
		while (pass < 2) {
			pass++;
			int baseY = yOffset;
			if ((flags & 0x20) != 0)
				drawMarkers(screenX, screenY);
			if ((flags & 1) != 0) {
				int point = 3 + lean;
				baseY = yOffset + offsetY(point, pass == 2 ? 5 : 4);
				int wheelX = offsetX(point, pass == 2 ? 5 : 4);
				int wheelY = baseY + offsetY(point, pass == 2 ? 5 : 4);
				int angle = -turnAngle;
				// Horizontal slant of the trail: 50 × tan(-turnAngle) plus half the wheel's x
				// offset, spread over 200 pixels of trail.
				int drift = 50 * Game.sine(angle) / Engine.cos(angle) + (wheelX >> 1);
				int slideX = wheelX;
				int slideY = wheelY;
				if (slideDir != 0) {
					slideX = offsetX(point, pass == 2 ? 3 : 2);
					slideY = offsetY(point, pass == 2 ? 3 : 2);
				}
				int trailX = screenX + wheelX;
				int trailY = screenY + wheelY;
				int slideTrailX = trailX;
				int slideTrailY = trailY;
				if (slideDir != 0) {
					slideTrailX = screenX + slideX;
					slideTrailY = screenY + slideY;
				}
				int start = 0;
				int end;
				// While sliding the trail grows from 0 toward 200 as slideTime rises; after the
				// slide its start moves up to 200 as slideTime falls to -SLIDE_RAMP_TIME, so the
				// trail drains away.
				if (slideTime > 0) {
					end = slideTime * 200 / Constants.SLIDE_RAMP_TIME;
				} else {
					start = -(slideTime * 200) / Constants.SLIDE_RAMP_TIME;
					end = 200;
				}
				int jitter1 = jitterA;
				int jitter2 = jitterB;
				int gapIndex = 0;
				int[] gaps = { 0, 1, 2, 1, 3, 3, 0, 2, 4 };
				// Puffs are spaced 5 to 9 pixels apart by cycling through gaps.
				for (; start < end; start += 7 + gaps[gapIndex] - 2) {
					gapIndex++;
					gapIndex %= gaps.length;
					int drop = start * 6 / 200;
					boolean hidden = false;
					// At a lean beyond 2 the wheel on the inside of the slide is hidden.
					if (((pass == 2 && slideDir == -1) || (pass != 2 && slideDir == 1))
							&& Engine.abs(lean) > 2)
						hidden = true;
					// Later puffs use later dust images, and the second trail runs two images
					// ahead, both clamped to the last image.
					int image1 = start / 7;
					if (image1 >= Game.dustImages.length)
						image1 = Game.dustImages.length - 1;
					int image2 = image1 + 2;
					if (image2 >= Game.dustImages.length)
						image2 = Game.dustImages.length - 1;
					if (!hidden && !hidePlayerA) {
						int px = slideTrailX + drift * start / 200 + jitter1 % 3 - 1
								- Game.dustImages[image1].getWidth() / 2;
						int py = slideTrailY + start + drop
								- Game.dustImages[image1].getHeight() / 2;
						if (px > 0 && px < 400 && py > 0 && py < 240) {
							Engine.drawImage(Game.dustImages[image1], px, py);
						}
					}
					if (!hidePlayerB) {
						int px = trailX + drift * start / 200 + jitter2 % 3 - 1
								- Game.dustImages[image2].getWidth() / 2;
						int py = trailY + start + drop
								- Game.dustImages[image2].getHeight() / 2;
						if (px > 0 && px < 400 && py > 0 && py < 240) {
							Engine.drawImage(Game.dustImages[image2], px, py);
						}
					}
					jitter1++;
					jitter2++;
				}
			}
			if ((flags & 2) != 0) {
				// Track colours come from the segment's surface kind, or from the roadside surface
				// when the kart is off the road.
				int surfaceKind = Game.segmentSurface[(segment << 1) + 1];
				if (surface != 0) {
					surfaceKind = Game.surfaceParam(surfaceSide, segment, 12);
				}
				int point = 3 + lean;
				int wheelX = offsetX(point, pass == 2 ? 5 : 4);
				int wheelY = baseY + offsetY(point, pass == 2 ? 5 : 4);
				int angle = -turnAngle;
				int drift = 50 * Game.sine(angle) / Engine.cos(angle) + (wheelX >> 1);
				int slideX = wheelX;
				int slideY = wheelY;
				if (slideDir != 0) {
					slideX = offsetX(point, pass == 2 ? 3 : 2);
					slideY = offsetY(point, pass == 2 ? 3 : 2);
				}
				Engine.setColor(Game.surfaceColors[surfaceKind][0]);
				int trailX = screenX + wheelX;
				int trailY = screenY + wheelY;
				int slideTrailX = trailX;
				int slideTrailY = trailY;
				// Sixteen parallel lines fill a 16-wide band 180 pixels long, slanted by drift,
				// with the edge colour drawn after.
				for (int w = -8; w < 8; w++)
					Engine.drawLine(trailX + w, trailY, trailX + w + drift, trailY + 180);
				if (slideDir != 0) {
					slideTrailX = screenX + slideX;
					slideTrailY = screenY + slideY;
				}
				if (slideDir != 0) {
					for (int w = -8; w < 8; w++)
						Engine.drawLine(slideTrailX + w, slideTrailY, slideTrailX + w + drift,
								slideTrailY + 180);
				}
				Engine.setColor(Game.surfaceColors[surfaceKind][1]);
				Engine.drawLine(trailX - 8, trailY, trailX - 8 + drift, trailY + 180);
				Engine.drawLine(trailX + 8, trailY, trailX + 8 + drift, trailY + 180);
				if (slideDir != 0) {
					Engine.drawLine(slideTrailX - 8, slideTrailY, slideTrailX - 8 + drift, slideTrailY + 180);
					Engine.drawLine(slideTrailX + 8, slideTrailY, slideTrailX + 8 + drift, slideTrailY + 180);
				}
			}
		}
	}

	private static void shuffleJitter() {
		// Changes the dust jitter each player frame so the trails shimmer.
		jitterA = Engine.random(0, 3) - 1;
		jitterB = Engine.random(0, 3) - 1;
	}

	// True when the scale is far enough from 4096 that sprites must be scaled
	private boolean isNearCamera() {
		// 4224 and 3968 are 4096 plus and minus 128.
		if (scale > 4224 || scale < 3968)
			return true;
		else
			return false;
	}

	private int surfaceType() {
		// The off-road surface comes first, then any override from a kind-8 part, then 5 for
		// unpaved segments, then the segment's own surface.
		if (surface != 0)
			return Game.surfaceParam(surfaceSide, segment, 12);
		else if (Game.surfaceOverride >= 0)
			return Game.surfaceOverride;
		else if (Game.segmentPaved[segment] == 0)
			return 5;
		else
			return Game.segmentSurface[(segment << 1) + 1];
	}

	/**
	 * The byte argument only selects this constructor, which makes the player.
	 */
	Racer(byte marker) {
		role = 0;
	}

	Racer() {
		// Role -1 matches neither the player nor the rival branches of update and draw.
		role = -1;
	}

	public final void placeAt(int slot) {
		// Profiles are rows of seven ints; the slot wraps over profileCount - 1 rows and columns 1
		// and 2 give speed and traction percentages.
		int[] profiles = Game.aiProfiles;
		role = 1;
		Game.assignProfile(Game.player.profile, this);
		active = true;
		int row = slot % (Game.profileCount - 1);
		speedPercent = profiles[row * 7 + 1];
		tractionPercent = profiles[row * 7 + 2];
	}

	static void placeOnGrid() {
		Racer[] racers = Game.racers;
		Racer last = Game.racers[racers.length - 1];
		int startSeg = Game.segmentCount - 1;
		int startOffset = 0;
		int halfGrid = Game.gridWidth >> 1;
		// Centres the grid between the start segment's shoulders and sets two lanes 15% of the
		// road half-width either side (none with a single racer).
		int center = -(halfGrid - (Game.segmentFlags[0] & 1)) + (halfGrid - (Game.segmentFlags[0] >> 1 & 1));
		center = Engine.fromFixed((Engine.toFixed(center) >> 1) * Game.roadHalfWidth);
		int spread = Game.roadHalfWidth * 15 / 100;
		if (racers.length == 1) {
			spread = 0;
		}
		int laneA = center + spread;
		int laneB = center - spread;
		// Racers start in the last segment at offset 512, each 512 units behind the one before and
		// alternating lanes; with four racers the first three are at 0, -512 and -1024 and the
		// last at -1536, or -3072 in game mode 6.
		for (int i = 0; i < racers.length - 1; i++) {
			racers[i].reset(0, startSeg, 512, (i % 2 == 0) ? laneA : laneB, startOffset);
			racers[i].index = i;
			startOffset -= 512;
		}
		if (6 == Game.gameMode) {
			startOffset <<= 1;
		}
		last.index = racers.length - 1;
		last.index = racers.length - 1;
		last.reset(0, startSeg, 512,
				(last.index % 2 == 0) ? laneA : laneB, startOffset);
		last.place = racers.length - 1;
		last.mode = 0;
		last.speed = 0;
		for (int i = 0; i < Game.racers.length; i++) {
			if (Game.racers[i] != null)
				Game.racers[i].pickupScore = 0;
		}
		// In game mode 6 only the last racer stays active; the others wait to be respawned by
		// update.
		if (6 == Game.gameMode) {
			for (int i = 0; i < Game.racers.length - 1; i++) {
				if (Game.racers[i] != null) {
					Game.racers[i].active = false;
				}
			}
		}
	}

	final void reset(int startLap, int startSegment, int startOffset, int startLateral, int distance) {
		resetState(startLap, startSegment, startOffset, startLateral, distance);
	}

	final void resetState(int startLap, int startSegment, int startOffset, int startLateral, int distance) {
		lean = 0;
		steerDir = 0;
		turnAngle = 0;
		heading = 0;
		shadowFrame = 4;
		shadowTimer = Constants.SHADOW_INTERVAL;
		lateralPos = startLateral;
		prevLateral = lateralPos;
		lateralSpeed = 0;
		lap = startLap;
		segment = startSegment;
		segOffset = startOffset;
		// advance can add curve push to turnAngle and heading, so both are zeroed again after it.
		advance(distance);
		turnAngle = 0;
		heading = 0;
		prevLap = lap;
		prevSegOffset = segOffset;
		prevSegment = segment;
		airHeight = 0;
		prevAirHeight = 0;
		vertVel = 0;
		prevSlope = 0;
		speed = 0;
		prevSpeed = 0;
		speedDelta = 0;
		accel = 0;
		mode = 2;
		targetSpeed = maxSpeed;
		ramp = false;
		tier = 1;
		tierChangeTime = 0;
		tierUpTime = 0;
		tierDownTime = 0;
		hit = false;
		crashed = false;
		stunTime = 0;
		slideDir = 0;
		slideStarted = false;
		slideBlock = false;
		if (role == 0) {
			bobOffset = 0;
			ctrlChange = Constants.BOB_DELAY;
			holdTimer = 0;
		}
		surface = 0;
		active = true;
		fuel = 100;
		Engine.random(0, 2);
		airPushed = false;
		// With a 100-segment track this is 4096 × 100 × 3 / 2 = 614400.
		progressLimit = unitScale * Game.segmentCount * 3 >> 1;
	}

	private int leftBound() {
		// The road edge moves in by one shoulderWidth where the shoulder flag is set.
		int left = Game.segmentFlags[segment] & 1;
		return -Game.roadHalfWidth + left * Game.shoulderWidth;
	}

	private int rightBound() {
		int right = Game.segmentFlags[segment] >> 1 & 1;
		return Game.roadHalfWidth - right * Game.shoulderWidth;
	}

	private void updateSurface() {
		// surface becomes 1 when one edge of the kart is off the road and 2 when both are;
		// surfaceSide is 1 for left, 2 for right.
		prevSurface = surface;
		surface = 0;
		int edge1 = lateralPos - sizes[5 + lean];
		int edge2 = lateralPos + sizes[5 - lean];
		int leftLimit = leftBound();
		if (edge1 < leftLimit) {
			surfaceSide = 1;
			surface = edge2 < leftLimit ? 2 : 1;
		}
		int rightLimit = rightBound();
		if (edge2 > rightLimit) {
			surfaceSide = 2;
			surface = edge1 > rightLimit ? 2 : 1;
		}
		// Near the start or end of a fork branch (within 8 segments) the outside edge is ignored,
		// so the kart is not treated as off-road where branches meet.
		boolean nearFork = false;
		int side = Game.forkSide(segment);
		if (side < 0 && edge2 > rightBound()) {
			int start = Game.forkLeftStart(Game.activeFork);
			int end = Game.forkLeftEnd(Game.activeFork);
			nearFork = segment <= start + 8 || segment >= end - 8;
		} else if (side > 0 && edge1 < leftBound()) {
			int start = Game.forkRightStart(Game.activeFork);
			int end = Game.forkRightEnd(Game.activeFork);
			nearFork = segment <= start + 8 || segment >= end - 8;
		}
		if (nearFork)
			surface = 0;
	}

	/**
	 * Gain per millisecond is the tier's speed span spread over its divisor and surface factor,
	 * and zero while a tier change settles. Example: bounds 50 to 100, factor 100, divisor 5 gives
	 * 50 × 100 / 500 = 10; a result of 0 becomes 1.
	 */
	private int speedGain() {
		if (tierChangeTime > 0)
			return 0;
		int sf = 100;
		if (surface != 0)
			sf = Game.surfaceParam(surfaceSide, segment, 9);
		int maxBoost = dustLifeTable[tier];
		int lowerBound = tier <= 1 ? 0 : boostTable[tier - 1];
		int upperBound = boostTable[tier];
		// Rivals in AI mode 1 rescale the divisor and upper bound by rank, so the front of the
		// field and the back accelerate differently.
		if (role == 1 && aiMode == 1) {
			int rank = 6 - Game.racers.length + index;
			int weight = 4096 * (Game.racers.length - rank)
					/ Game.racers.length;
			maxBoost = Game.lerp(maxBoost * 12 / 10,
					maxBoost * 3 / 4, weight);
			upperBound = Game.lerp((upperBound << 3) / 10,
					(upperBound * 11) / 10, weight);
		}
		int gain = (upperBound - lowerBound) * 100 / (sf * maxBoost);
		if (gain == 0)
			gain = 1;
		return gain;
	}

	private int tractionFor() {
		// Surface grip loss and 4% per degree of slope scale the base traction. Example: traction
		// 100, surface 20, slope 5 degrees gives 100 × 80 / 100 × 120 / 100 = 96.
		int sf = 0;
		if (surface != 0)
			sf = Game.surfaceParam(surfaceSide, segment, 10);
		int slope = Engine.toDegrees(Game.segmentSlope[segment]);
		slope = slope << 2;
		return traction * (100 - sf) / 100 * (100 + slope) / 100;
	}

	private int targetSpeedFor() {
		// The tier speed is capped at maxSpeed and reduced by the surface's percentage; modes of 0
		// or below return 0.
		int sf = 0;
		if (surface != 0)
			sf = Game.surfaceParam(surfaceSide, segment, 8);
		int tierSpeed = boostTable[tier];
		if (tierSpeed > maxSpeed)
			tierSpeed = maxSpeed;
		return Engine.min((mode > 0 ? tierSpeed : 0) * (100 - sf) / 100, tierSpeed);
	}

	final void pickLane() {
		// Starts from a random lane and walks forward to the first allowed one, so at least one
		// lane must be allowed.
		int mask = Game.laneMask(profile);
		lane = Engine.random(0, laneCount);
		while (!Game.laneAllowed(mask, lane)) {
			lane = (lane + 1) % laneCount;
		}
	}

	final void update(int time) {
		if (crashed) {
			// Crash recovery: the player's speed and pitch decay toward zero by time × 1.5 / 4096
			// per call, and it gets up at the centre once it is slow, level, on the ground and the
			// timer is done.
			if (stunTime > time) {
				stunTime -= time;
			} else {
				stunTime = 0;
			}
			if (role == 0) {
				speed += Engine.min(Engine.max(time * 3 >> 1, 0), 4096) * (0 - speed) >> 12;
				pitchSpeed += Engine.min(Engine.max(time * 3 >> 1, 0), 4096) * (0 - pitchSpeed) >> 12;
				if (speed < Units.kmh(10) && Engine.abs(pitchSpeed) < 50 && airHeight == 0 && stunTime == 0 && !Game.demoMode) {
					hit = false;
					crashed = false;
					stunTime = 0;
					lateralPos = 0;
				}
			} else if (!Game.demoMode) {
				int limit;
				// A crashed rival is held to 28/32 of the player's speed minus 5 km/h and respawns
				// in place when its timer runs out.
				if ((limit = (Game.player.speed * 28 >> 5) - Units.kmh(5)) < speed) {
					speed = limit;
				}
				if (speed <= 0) {
					speed = 0;
					pitchSpeed = 0;
				}
				if (stunTime == 0) {
					hit = false;
					crashed = false;
					if (role == 1) {
						reset(lap, segment, segOffset, 0, 0);
					}
				}
			}
		} else if (stunTime > 0) {
			stunTime -= time;
			if (stunTime <= 0) {
				hit = false;
			}
			if (Game.statsEnabled && role == 0) {
				if (lastAction == 2 || lastAction == 4 || lastAction == 8 || lastAction == 1) {
					wheelie = true;
				}
				wheelieTime = 0;
			}
		} else if (Game.statsEnabled && role == 0 && wheelie) {
			if (wheelieTime > 320) {
				Game.recoveries++;
				wheelie = false;
			} else {
				wheelieTime += time;
			}
		}
		// A sideways knock moves 40 per call while shrinking by 40, so lateralSpeed 200 shifts the
		// kart 200 over five calls.
		if (lateralSpeed != 0) {
			lateralPos += lateralSpeed > 0 ? 40 : -40;
			lateralSpeed += lateralSpeed > 0 ? -40 : 40;
		}
		collideTrack();
		if (role == 0) {
			updatePlayer(time);
			return;
		}
		if (role == 1) {
			// An inactive rival in game mode 6 respawns at spawnSegments[5] on the player's lap,
			// one lap later if that spot is behind the player, and takes another lane when its own
			// is in use.
			if (6 == Game.gameMode && !active) {
				segment = Game.spawnSegments[5];
				lap = Game.player.lap;
				if (distanceTo(Game.player) < 0) {
					lap++;
				}
				reset(lap, segment, 0, Engine.random(-512, 512), 0);
				if (Game.rivalBoost > 0) {
					speed = maxSpeed / 4;
				}
				Game.resetRival();
				int mask;
				if (!Game.laneFree(mask = Game.laneMask(profile))) {
					int oldLane = lane;
					do {
						lane = Engine.random(0, laneCount);
					} while (lane == oldLane || !Game.laneAllowed(mask, lane));
				}
				return;
			}
			if (active) {
				if (Game.demoMode) {
					speed = targetSpeed = Game.player.speed;
					pitchSpeed = 0;
					move(time, false);
				} else if (crashed) {
					move(time, false);
					int pull;
					if ((pull = Game.lerp(0, Game.player.lateralPos - lateralPos, 10)) > 5) {
						pull = 5;
					}
					lateralPos += Game.lerp(0, pull, 10);
				} else {
					// Rivals recompute their tier from speed the same way as the player before
					// choosing a target.
					while (tier < boostTable.length - 1 && speed >= boostTable[tier]) {
						tier++;
					}
					while (tier > 1 && speed < boostTable[tier - 1]) {
						tier--;
					}
					int cap = targetSpeedFor();
					targetSpeed = speedPercent * cap / 100;
					if (Game.frameCounter >= 300) {
						// Avoidance: first undoes any sideways move, then finds the nearest racer
						// ahead that it would reach and whether to pass left (0) or right (1) from
						// that racer's sideways motion.
						if (Engine.abs(Engine.nextRandom() % 100) <= 100) {
							// steer around the closest racer ahead
							int avoid = -1;
							int nearest = 1024;
							if (dirLockTime <= 0) {
								lateralPos = prevLateral;
								for (int i = 0; i < Game.racers.length; i++) {
									if (Game.racers[i] != this) {
										Racer other = Game.racers[i];
										int side = -1;
										if (collideWith(other, true)) {
											if (other.prevLateral >= other.lateralPos) {
												if (other.prevLateral > other.lateralPos) {
													side = 1;
												} else if (lateralPos > other.lateralPos) {
													side = 1;
												} else {
													side = 0;
												}
											} else {
												side = 0;
											}
										}
										if (side != -1) {
											int gap;
											// Gaps longer than the track are folded back across
											// the lap seam.
											if (Engine.abs(gap = distance(0, segment, segOffset, 0, other.segment, other.segOffset)) > Game.trackLength) {
												gap = Game.trackLength - gap;
											}
											int absGap;
											if ((absGap = Engine.abs(gap)) < nearest && absGap > 0) {
												avoid = side;
												nearest = absGap;
											}
										}
									}
								}
							} else {
								dirLockTime -= Game.frameTime;
							}
							// Swapping directions in consecutive frames gives mode 3: slow to
							// three quarters and skip scanning for 8192 units of frame time.
							if (lastDir == 1 && avoid == 0 || lastDir == 0 && avoid == 1) {
								avoid = 3;
								dirLockTime = 8192;
							}
							// A racer closer than 100 units makes the rival aim to stop; otherwise
							// it moves 20 sideways within the road edges.
							if (nearest < 100) {
								avoid = 2;
							}
							lastDir = avoid;
							int edge = sizes[5];
							if (avoid == 3) {
								targetSpeed = speed * 3 / 4;
							} else if (avoid == 2) {
								targetSpeed = 0;
							} else if (avoid == 0) {
								lateralPos -= 20;
								if (lateralPos < leftBound() + edge) {
									lateralPos = leftBound() + edge;
								} else if (lateralPos > rightBound() - edge) {
									lateralPos = rightBound() - edge;
								}
							} else if (avoid == 1) {
								lateralPos += 20;
								if (lateralPos < leftBound() + edge) {
									lateralPos = leftBound() + edge;
								} else if (lateralPos > rightBound() - edge) {
									lateralPos = rightBound() - edge;
								}
							}
						}
					}
					updateAi();
					int halfWidth = sizes[5 + lean];
					int minLateral = leftBound() + halfWidth;
					int maxLateral = rightBound() - halfWidth;
					if (lateralPos < minLateral) {
						lateralPos = minLateral;
					}
					if (lateralPos > maxLateral) {
						lateralPos = maxLateral;
					}
					int divider;
					// Segments with bit 6 set have a central strip shoulderWidth wide that the
					// rival must stay clear of, on whichever side it is.
					if ((divider = (Game.segmentFlags[segment] >> 6 & 1) == 0 ? 0 : Game.shoulderWidth) > 0) {
						if (lateralPos > 0) {
							if (lateralPos < divider + halfWidth) {
								lateralPos = divider + halfWidth;
							}
						} else if (lateralPos > -divider - halfWidth) {
							lateralPos = -divider - halfWidth;
						}
					}
					// On a ramp the rival aims for 80% of the player's target, raised to half its
					// own maxSpeed when that is below half the player's maxSpeed.
					if (ramp) {
						targetSpeed = Game.player.targetSpeed * 80 / 100;
						if (targetSpeed < Game.player.maxSpeed / 2) {
							targetSpeed = maxSpeed / 2;
						}
					}
					move(time, true);
				}
			}
			if (!crashed) {
				collideWith(Game.player, false);
			}
		}
	}

	private boolean checkSurfaceDrag() {
		// Returns true while a surface drag runs; on-road counts as kind 2, and leaving the road
		// onto kind 2 also starts a drag.
		if (Game.toKmh(speed) < 10)
			return false;
		if (stunTime > 0)
			return false;
		int kind = 2;
		if (surface != 0)
			kind = Game.surfaceParam(surfaceSide, segment, 12);
		boolean entered = surface != prevSurface && prevSurface == 0 && kind == 2;
		if (kind == prevBoostKind && !entered) {
			boostTimer -= Game.frameTime;
			if (boostTimer > 0)
				return true;
			boostTimer = 0;
			return false;
		}
		prevBoostKind = kind;
		if (kind == 2 && !entered)
			return false;
		boostTimer = Game.surfaceParam(surfaceSide, segment, 7);
		int kindSpeed = Game.surfaceParam(surfaceSide, segment, 6);
		// The drag removes kindSpeed percent of the speed spread over the drag time. Example: 20%,
		// speed 1000, frame 40, timer 400 gives 20 per call.
		boostAmount = kindSpeed * speed / 100 * Game.frameTime / boostTimer;
		if (kindSpeed > 0 && (Game.trackId == 8 || Game.trackId == 18))
			Game.hitCount++;
		return true;
	}

	private void move(int deltaMs, boolean interpolate) {
		int tickMs = deltaMs;
		// Previous values are saved first so collision code can compare frames.
		prevLateral = lateralPos;
		prevSegOffset = segOffset;
		prevSegment = segment;
		prevLap = lap;
		prevSpeed = speed;
		if (tickMs <= 0)
			tickMs = 1;
		if (speed > speedCap)
			setSpeed(speedCap);
		int tractionPct = tractionFor();
		int gain = speedGain();
		boolean dragging = checkSurfaceDrag();
		// While boosting the kart gains three times the normal gain, or twice while boostLock
		// equals boostFull, never above speedCap.
		if (mode == 5) {
			if (boostLock == boostFull)
				setSpeed(speed + (tickMs * gain << 1));
			else
				setSpeed(speed + tickMs * gain * 3);
			if (speed > speedCap)
				setSpeed(speedCap);
		}
		if (role == 1) {
			Racer leader = Game.player;
			int playerSpeed = leader.speed;
			int ownSpeed = speed;
			if (crashed && stunTime < Constants.RECOVER_TIME) {
				targetSpeed = 0;
				setSpeed(0);
				turnAngle = 0;
				heading = 0;
			}
			tractionPct = tractionPct * tractionPercent / 100;
			int gap;
			// A rival up to 3072 units ahead of the player and within 256 sideways, both above
			// draftSpeed, loses speed / 400 per call; at 4000 that is 10.
			if (playerSpeed >= Game.draftSpeed && ownSpeed >= Game.draftSpeed
					&& (gap = distanceTo(leader)) >= 0 && gap <= 3072
					&& Engine.abs(lateralPos - leader.lateralPos) < 256)
				setSpeed(speed - (speed / 100 >> 2));
		}
		int curve = Game.segmentCurve[segment];
		// In bends (for the player only while steering) the target is held just below the current
		// speed but not under two thirds of maxSpeed.
		if (curve != 0
				&& ((role == 0 && ((curve > 0 && steerInput != 0) || (curve < 0 && steerInput != 0))) || role == 1)) {
			int capLine = (maxSpeed << 1) / 3;
			if (speed >= capLine) {
				targetSpeed = speed - (speed / 100 >> 3);
				if (targetSpeed < capLine)
					targetSpeed = capLine;
			}
		}
		// Speed then follows one of five cases: coasting to a stop, ramp braking, surface drag,
		// slowing down toward target, or speeding up toward it.
		if (targetSpeed == 0) {
			speedDelta = -Engine.fromFixed(tractionPct * tickMs);
			speedDelta = (speedDelta << 3) / 10;
			setSpeed(speed + speedDelta);
			if (speed > maxSpeed)
				setSpeed(maxSpeed);
			if (speed < 0)
				setSpeed(0);
		} else if (ramp) {
			speedDelta = -Engine.fromFixed(tractionPct * tickMs);
			if (speedDelta > 0)
				speedDelta = -speedDelta;
			setSpeed(speed + speedDelta);
			if (speed > maxSpeed)
				setSpeed(maxSpeed);
			if (speed < targetSpeed)
				setSpeed(targetSpeed);
		} else if (dragging) {
			setSpeed(speed - boostAmount);
		} else if (targetSpeed < speed) {
			speedDelta = tickMs * gain;
			// Slowing is 1.75 times the gain, except in a bend when not sliding or fully off road,
			// where only a steering player slows that fast.
			if (curve != 0 && (slideDir == 0 || surface == 2)) {
				if (role == 0 && ((curve > 0 && steerInput != 0) || (curve < 0 && steerInput != 0))) {
					setSpeed(speed - (speedDelta + (speedDelta >> 1) + (speedDelta >> 2)));
				} else {
					setSpeed(speed - speedDelta);
				}
			} else {
				setSpeed(speed - (speedDelta + (speedDelta >> 1) + (speedDelta >> 2)));
			}
			if (speed < targetSpeed)
				setSpeed(targetSpeed);
		} else {
			if (role == 1 && lap == 1 && segment < Game.segmentCount / 3)
				gain += sideBonus;
			setSpeed(speed + tickMs * gain);
			if (speed > targetSpeed)
				setSpeed(targetSpeed);
		}
		int effectiveSpeed = speed;
		// Above 250 km/h only a third of the excess counts toward distance, so 280 km/h moves like
		// 260.
		if (speed > Units.kmh(250))
			effectiveSpeed = Units.kmh(250) + (speed - Units.kmh(250)) / 3;

		// The player is pushed outward in bends in proportion to speed and curve, at most 40 per
		// call or 30 off road.
		if (role == 0 && interpolate) {
			// Outward drift in curves
			int curveWeight = Engine.toFixed(Game.segmentCurve[segment]) / curveDivisor;
			int turnWeight = Engine.mulFixed(3300,
					Engine.toFixed(effectiveSpeed) / Constants.SPEED_UNIT);
			turnWeight = Engine.mulFixed(turnWeight, curveWeight);
			turnWeight = turnWeight * tickMs * 90 / 100;
			turnWeight = Engine.fromFixed(turnWeight);
			if (this == Game.player) {
				if (turnWeight > 40) {
					turnWeight = 40;
				}
				if (surface != 0 && turnWeight > 30)
					turnWeight = 30;
			}
			lateralPos += turnWeight;
		}
		int slope;
		if (role == 0) {
			int angle = turnAngle;
			// Distance this step is speed × time / 40, then split by the turn angle into sideways
			// and forward parts.
			accel = Engine.mulFixed(effectiveSpeed, tickMs) / 40;
			int slipTurn = Engine.mulFixed(Engine.sin(angle), accel);
			// While sliding the sideways motion comes from steerDir instead: 52 km/h worth with
			// the slide, 10 against it, 55 hard, eased halfway each call; a blocked slide eases to
			// zero.
			if (slideDir != 0) {
				int slipPull = 0;
				if (!slideBlock) {
					if (Engine.abs(steerDir) == 1) {
						slipPull = Engine.mulFixed(Units.kmh(52), tickMs) / 40;
					} else if (Engine.abs(steerDir) == 2) {
						slipPull = Engine.mulFixed(Units.kmh(10), tickMs) / 40;
					} else if (Engine.abs(steerDir) == 3) {
						slipPull = Engine.mulFixed(Units.kmh(55), tickMs) / 40;
					}
				}
				steerSmooth = Game.lerp(steerSmooth, slipPull, 2048);
				slipTurn = steerDir > 0 ? steerSmooth : -steerSmooth;
			}
			if (noSteerTime <= 0 && (this != Game.player || !crashed))
				lateralPos += slipTurn;
			int forward = Engine.fromFixed(Engine.cos(angle < 0 ? angle + 2048 : angle) * accel);
			if (slideDir != 0) {
				forward = accel;
			}
			accel = forward;
			slope = Game.segmentSlope[segment];
			advance(accel);
			prevSlope = Game.segmentSlope[segment];
			if (slideDir != 0) {
				// Drift distance converts to meters at 5 per 1024 units; each new meter scores
				// 120, and 10000 meters in total unlocks reward 9.
				Game.driftMeters = (Game.driftDistance += accel) * 5 / 1024;
				Game.driftDistanceRace += accel;
				Game.driftDistanceStage += accel;
				if ((Game.driftDistanceTotal += accel) * 5 / 1024 >= 10000) {
					Game.unlock(9);
				}
				if (Game.driftMeters > Game.driftScored) {
					Game.addScore(120
							* (Game.driftMeters - Game.driftScored));
				}
				Game.driftScored = Game.driftMeters;
				checkSlideEvent();
			}
			if (airHeight > 0 && !crashed)
				Game.airDistance += accel;
		} else {
			int angle = turnAngle;
			accel = Engine.mulFixed(effectiveSpeed, tickMs) / 40;
			int sideStep = Engine.mulFixed(Engine.sin(angle), accel);
			int forward = Engine.fromFixed(Engine.cos(angle < 0 ? angle + 2048 : angle) * accel);
			lateralPos += sideStep;
			slope = Game.segmentSlope[segment];
			advance(forward);
			prevSlope = Game.segmentSlope[segment];
		}

		if (!airPushed) {
			// Slope is read before and after the step; a drop of more than slopeStep at a step
			// over 85 units launches the kart, with the step tripled during the launch.
			if (slope - prevSlope > slopeStep && accel > 85) {
				accel *= 3;
				launch(20 * Game.sine(slope), tickMs * 3, false);
				accel /= 3;
				// A fast player launch with a gap in the next five segments turns on slow motion
				// for the jump.
				if (role == 0 && speed > Units.kmh(200) && role == 0) {
					boolean gapAhead = false;
					for (int i = 0; i < 5; i++) {
						if (Game.segmentGap[(segment + i) % Game.segmentCount]) {
							gapAhead = true;
							break;
						}
					}
					if (gapAhead) {
						Game.slowMotion = true;
						Game.slowMotionTime = 3000;
						Game.jumpState = 1;
					}
				}
			} else if (Game.segmentGap[segment]) {
				launch(Game.sine(slopeStep), tickMs, true);
			}
		} else {
			if (role == 0) {
				pathTime += tickMs;
			}
			// Gravity removes 9 per millisecond from vertical speed; the player's height moves
			// more slowly while slow motion is on.
			vertVel -= tickMs * 9;
			if (Game.slowMotion && role == 0)
				airHeight += vertVel / Game.frameTime / 5;
			else
				airHeight += vertVel / (Game.frameTime * 3);

			if (role == 0) {
				// Once the player sinks below screen row 185, slow motion ends and jump state 2
				// advances to 3.
				if (screenY > 185 && vertVel < 0 && Game.slowMotion)
					Game.slowMotion = false;
				if (screenY > 185 && vertVel < 0 && Game.jumpState == 2)
					Game.jumpState = 3;
			}

			// Landed past the gap
			if (!Game.segmentGap[segment]
					&& Game.segmentGap[prevSegment]
					&& airHeight < 0) {
				// Crossing from a gap onto solid road below ground level places the kart on that
				// segment and scores the airtime.
				reset(lap, segment, 200, 0, 0);
				Game.slowMotion = false;
				addScore(pathTime * 10);
			}

			// Falling below ground over solid road lands the kart; over a gap it keeps falling to
			// -512.
			if (airHeight < 0) {
				if (!Game.segmentGap[segment]) {
					addScore(pathTime * 10);
					airPushed = false;
					vertVel = 0;
					airHeight = 0;
				} else if (airHeight < -512) {
					// Fell into the gap: respawn on the first solid segment
					addScore(0);
					// If no solid segment follows, the respawn uses segment 0.
					int landSeg = 0;
					for (int s = segment; s < Game.segmentCount; s++) {
						if (!Game.segmentGap[s]) {
							landSeg = s;
							break;
						}
					}
					reset(lap, landSeg, 200, 0, 0);
				}
			}
		}
		updateSurface();
	}

	private void launch(int slopeAngle, int deltaMs, boolean downward) {
		// Vertical speed is the slope value times the step length per millisecond, cut in
		// proportion when the step is below 500. Example: 100 × 300 / 48 = 625, then 625 × 300 /
		// 500 = 375.
		int sign = 1;
		if (downward)
			sign = -1;
		int slopeSpeed = slopeAngle * accel / deltaMs;
		if (accel >= 500)
			vertVel = sign * slopeSpeed;
		else
			vertVel = sign * slopeSpeed * accel / 500;
		airPushed = true;
		if (role == 0) {
			pathTime = 0;
			// An upward player launch counts a jump and turns on slow motion with a long timer
			// that the landing code ends.
			if (vertVel >= 0) {
				Game.jumpCount++;
				Game.slowMotion = true;
				Game.slowMotionTime = 99999;
			}
		}
	}

	static Racer findByIndex(int key) {
		// Keys outside 0..racers.length-1 return null; otherwise the first racer whose index field
		// matches is returned.
		if (key < 0 || key > Game.racers.length - 1) {
			return null;
		}
		for (int i = 0; i < Game.racers.length; i++) {
			if (Game.racers[i].index == key) {
				return Game.racers[i];
			}
		}
		return null;
	}

	final int prevIndex() {
		if (index <= 0) {
			return -1;
		} else {
			return index - 1;
		}
	}

	final int nextIndex() {
		if (index >= Game.racers.length + 1) {
			return -1;
		} else {
			return index + 1;
		}
	}

	final void setAiMode(int newMode) {
		aiMode = newMode;
	}

	private void updateAi() {
		// An assigned aiTarget freezes the target at the current speed.
		if (!active || crashed)
			return;
		if (aiTarget != -1) {
			targetSpeed = speed;
			return;
		}
		Racer lead = Game.player;
		Racer[] group = Game.racers;
		int max = lead.maxSpeed;
		int spd;
		if ((spd = lead.speed) > max)
			spd = max;
		int lat = distanceTo(lead);
		// The weight runs from 4096 for index 0 down toward zero at the back; with six racers
		// index 3 gives 2048. base blends two thirds of the player's speed with its full speed by
		// that weight.
		int neutral = 4096 * (group.length - index) / group.length;
		int base = Game.lerp((spd << 1) / 3, spd, neutral);
		// Difficulty 0..100 maps to a skill bonus from -2 to 8 percent; a player in mode 4 takes
		// 10 off.
		int skill = Game.lerp(-2, 8, 4096 * Game.difficulty / 100);
		int reactBonus = 0;
		if (Game.player.mode == 4)
			reactBonus = 10;
		int ownFork = Game.forkSide(segment);
		int leadFork = Game.forkSide(lead.segment);
		// A rival on a different fork branch from the player switches to mode 4 unless it is in
		// mode 1 or above 4.
		if (aiMode != 1 && aiMode != 4 && aiMode < 5 && ownFork != 0 && ownFork != leadFork) {
			aiMode = 4;
		}
		switch (aiMode) {
		case 1:
			// Mode 1 keeps 90-100% of base, never under 30% of maxSpeed.
			targetSpeed = base * Game.lerp(90, 100, neutral) / 100;
			if (targetSpeed <= (maxSpeed * 30 / 100))
				targetSpeed = maxSpeed * 30 / 100;
			mode = 2;
			return;
		case 2:
			targetSpeed = base * (Game.lerp(80, 85, neutral) + skill - reactBonus) / 100;
			if (targetSpeed < minSpeedA)
				targetSpeed = minSpeedA;
			mode = 2;
			return;
		case 3:
			// Mode 3 chases: 100-105% of base while more than 1024 ahead, 103-109% when closer,
			// full speed if the player crashed, and the speed is set at once.
			if (!lead.crashed) {
				if (lat > 1024)
					targetSpeed = base * (Game.lerp(100, 105, neutral) + skill
							- reactBonus) / 100;
				else
					targetSpeed = base * (Game.lerp(103, 109, neutral) + skill
							- reactBonus) / 100;
			} else {
				targetSpeed = maxSpeed;
			}
			if (targetSpeed < minSpeedC)
				targetSpeed = minSpeedC;
			speed = targetSpeed;
			mode = 2;
			return;
		case 4:
			mode = 2;
			targetSpeed = base * (Game.lerp(85, 99, neutral) + skill - reactBonus) / 100;
			if (targetSpeed < minSpeedB)
				targetSpeed = minSpeedB;
			if (targetSpeed > maxSpeed)
				targetSpeed = maxSpeed;
			return;
		case 5:
			mode = 2;
			// Mode 5: a rival half a segment or more behind the player leaves the race; slightly
			// behind it slows to at most its current speed.
			if (lat <= -512) {
				active = false;
				Game.releaseRival();
				return;
			}
			if (lat <= 0) {
				targetSpeed = Engine.max(base * 3 / 4, maxSpeed / 4);
				targetSpeed = Engine.min(speed, targetSpeed);
				speed = targetSpeed;
				return;
			}
			if (lat >= 10240) {
				// The division runs before the multiply, so the weight is 4096 at exactly 10240
				// ahead and 0 further out.
				targetSpeed = Game.lerp(base / 2, base,
						4096 * ((20480 - lat) / 10240));
			} else {
				if (Game.rivalBoost > 0) {
					targetSpeed = maxSpeed;
				}
				// Within 10240 ahead the rival drifts toward the player's lateral position, faster
				// at higher speed.
				lateralPos = Game.lerp(lateralPos,
						Game.player.lateralPos,
						128 * speed / maxSpeed);
			}
			targetSpeed = Game.clamp(targetSpeed, maxSpeed / 4, maxSpeed);
			if (lat > 20480)
				speed = targetSpeed;
			break;
		default:
			break;
		}
	}

	private boolean onGround() {
		if (airHeight == 0)
			return true;
		return false;
	}

	public final void stopSlide() {
		// Ending a slide also straightens turnAngle and heading and clears steerHoldTime.
		slideDir = 0;
		slideStarted = false;
		slideBlock = false;
		turnAngle = heading = 0;
		steerHoldTime = 0;
	}

	private void startSlide(int dir) {
		// Does nothing if already sliding or below slideThreshold; steering state is cleared so
		// setSteer starts fresh.
		if (slideDir != 0 || speed < slideThreshold)
			return;
		slideDir = dir;
		slideStarted = true;
		slideBlock = false;
		steerDir = 0;
		turnAngle = 0;
		steerSmooth = 0;
		if (!Game.demoMode)
			Game.playSound(1, 15);
	}

	private void checkSlideEvent() {
		// On course 35 while sliding, plays the slide sound unless event 15 is queued.
		if (Game.courseId != 35 || slideDir == 0)
			return;
		if (slideDir != 0) {
			for (int i = 1; i < 2; i++) {
				int event = Game.peekEvent();
				try {
					if (event != 15 || !Game.hasEvent())
						continue;
					return;
				} catch (Exception ignored) {
				}
			}
			if (!Game.demoMode)
				Game.playSound(1, 15);
		}
	}

	private void updatePlayer(int delta) {
		updateDustState(delta);
		// Demo mode drives itself at half maxSpeed in the centre, growing lean every 200 ms after
		// the first 300 ms at speed.
		if (Game.demoMode) {
			pitchSpeed = 0;
			dashCooldown = 0;
			Game.player.setSpeed(Game.player.maxSpeed / 2);
			targetSpeed = speed;
			move(delta, false);
			tickAcc += delta;
			lateralPos = 0;
			if (!crashed) {
				mode = 1;
				if (speed > Units.kmh(60)) {
					if (lean == 0) {
						if (tickAcc > Units.millis(300)) {
							if (lateralPos > 0)
								lean = -2;
							else
								lean = 2;
							tickAcc = 0;
						}
					} else if (tickAcc > Units.millis(200)) {
						tickAcc = 0;
						if (lean < 0) {
							if (lean > -3)
								lean--;
						} else if (lean > 0 && lean < 3) {
							lean++;
						}
					}
				}
				boolean dusty = false;
				if (lean != 0 || holdTimer > Constants.HOLD_TIME - Constants.HOLD_GRACE)
					dusty = true;
				updateDust(delta, Constants.DUST_LIFE, dusty);
			}
			if (speed == 0) {
				tier = 1;
				return;
			}
			if (tier <= 0)
				tier = 1;
			while (tier < boostTable.length - 1
					&& speed >= boostTable[tier])
				tier++;
			while (tier > 1 && speed < boostTable[tier - 1])
				tier--;
			return;
		}
		if (speed >= maxSpeed) {
			Game.topSpeedTime += delta;
		}
		if (Game.statsEnabled) {
			if (speed >= maxSpeed) {
				Game.topSpeedStat += delta;
				Game.topSpeedStatTotal += delta;
			}
			if (surface == 2)
				Game.offroadTime += delta;
		}
		if (flashTimer > 0)
			flashTimer -= delta;
		if (tierChangeTime > 0)
			tierChangeTime -= delta;
		if (tierUpTime > 0)
			tierUpTime -= delta;
		if (tierDownTime > 0)
			tierDownTime -= delta;
		boolean grounded = airHeight == 0;
		// Keys 2, 3 and 4 are brake, left and right; keys 11 or 5 boost. All are ignored while
		// airborne or crashed.
		byte brakeKey = Engine.keys[2];
		byte leftKey = Engine.keys[3];
		byte rightKey = Engine.keys[4];
		boolean boostPressed = Engine.keyPressed(11) || Engine.keyPressed(5);
		steerPercent = 100;
		if (!onGround() || crashed) {
			brakeKey = 0;
			leftKey = 0;
			rightKey = 0;
			boostPressed = false;
		}
		// Kart types 2 and 4 ignore brake and steering; key 15 switches type 3 to 4 and 1 to 2.
		if (kartType == 4 || kartType == 2) {
			brakeKey = 0;
			leftKey = 0;
			rightKey = 0;
		}
		// one boost charge costs a third of the meter
		if (boostPressed && Game.inputLock == 0 && score >= 136533) {
			// A full meter spends everything for three charges, doubled when maxScore has been
			// raised; otherwise one charge is taken.
			if (boostTime > 0 && ++comboCount >= 3) {
				comboCount = 2;
			}
			if (score == maxScore) {
				score = 0;
				if (boostTime < 0) {
					boostTime = 0;
				}
				boostTime += boostGain * 3;
				if (maxScore > 409600) {
					boostTime <<= 1;
				}
				boostLock = boostFull;
				Game.boostElapsed = 0;
			} else {
				score -= 136533;
				if (boostTime < 0) {
					boostTime = 0;
				}
				boostTime += boostGain;
				boostLock = boostFull;
				Game.boostElapsed = 0;
			}
			if (!Game.demoMode)
				Game.playSound(1, 19);
		}
		// A running boost earns an award for each 3000 ms and scores 60 points per 100 ms once at
		// least 200 ms has built up.
		if (boostTime > 0 && score > 0) {
			boostTime -= delta;
			int awards;
			if ((awards = (Game.boostElapsed += delta) / 3000) > 0)
				Game.award(2095, awards);
			if (((Game.boostTotal += delta) - Game.boostScored) / 100 > 1) {
				Game.addScore((Game.boostTotal - Game.boostScored) * 60 / 100);
				Game.boostScored = Game.boostTotal;
			}
			int soundDelay = Units.millis(100);
			int soundLength = Units.millis(200);
			// The shake runs between 100 and 300 ms after one charge starts.
			if (boostTime > boostGain - (soundLength + soundDelay)
					&& boostTime < boostGain - soundDelay) {
				Game.shake(400, 0, 2, 4);
			}
		}
		if (Engine.keyPressed(15)) {
			if (kartType == 3)
				kartType = 4;
			else if (kartType == 1)
				kartType = 2;
		}
		// Steering during the wall cooldown cancels it, so advance's curve push resumes.
		if (cooldown <= Constants.WALL_COOLDOWN && cooldown > 0 && (leftKey > 0 || rightKey > 0)) {
			cooldown = 0;
		}
		cooldown = countDown(cooldown, delta);
		noSteerTime = countDown(noSteerTime, delta);
		if (noSteerTime > 0 || Game.demoMode) {
			rightKey = 0;
			leftKey = 0;
			if (Game.demoMode) {
				brakeKey = 0;
			}
		}
		if (crashed) {
			if (stunTime < Constants.RECOVER_TIME)
				brakeKey = 1;
			leftKey = 0;
			rightKey = 0;
		}
		if (Engine.keyPressed(3) || Engine.keyPressed(4)) {
			steerHoldTime = 0;
		}
		if (leftKey > 0 || rightKey > 0)
			steerHoldTime += delta;
		if (slideDir != 0) {
			addScore(delta);
			slideDuration += delta;
		}
		if (slideDir == 0 && slideDuration != 0) {
			Game.totalSlideTime += slideDuration;
			slideDuration = 0;
		}
		// When not stunned the score rises by delta / 10, tripled by changeScore.
		if (stunTime <= 0) {
			changeScore(delta / 10, true);
		}

		if (slideDir == 0) {
			// A slide starts after more than 2000 ms of steering into a bend at drift speed on the
			// ground: left in a positive curve, right in a negative one.
			if (Game.driftEnabled && speed >= Game.driftMinSpeed
					&& airHeight == 0
					&& steerHoldTime > 2000 && Game.segmentCurve[segment] != 0) {
				if (leftKey > 0 && Game.segmentCurve[segment] > 0)
					startSlide(-1);
				else if (rightKey > 0
						&& Game.segmentCurve[segment] < 0)
					startSlide(1);
			}
		} else {
			// The slide ends below driftKeepSpeed, on a crash, when the segment two ahead is
			// straight, or when the curve turns against it.
			int nextTurn = Game.segmentCurve[(segment + 2) % Game.segmentCurve.length];
			if (speed < Game.driftKeepSpeed || crashed
					|| (slideDir != 0 && nextTurn == 0)
					|| (slideDir == -1 && Game.segmentCurve[segment] < 0)
					|| (slideDir == 1 && Game.segmentCurve[segment] > 0))
				stopSlide();
		}
		if (leftKey > 0)
			steerInput = -1;
		else if (rightKey > 0)
			steerInput = 1;
		else
			steerInput = 0;
		steer(delta);
		// Control mode 2 steers at 85% of the full rate, and mode 0 restores it.
		if (Game.controlMode == 2 && reducedSteerRate == 0) {
			reducedSteerRate = fullSteerRate * 85 / 100;
			steerRate = reducedSteerRate;
		}
		if (Game.controlMode == 0 && reducedSteerRate != 0) {
			steerRate = fullSteerRate;
			reducedSteerRate = 0;
		}
		if (dashCooldown > 0)
			dashCooldown -= delta;
		int prevMode = mode;
		if (!crashed) {
			if (boostTime > 0)
				mode = 5;
			else
				mode = 2;
		}
		if (brakeKey > 0) {
			// Braking enters mode 1 only once, cancels any boost and starts the hold timer.
			if (mode > 2)
				dashCooldown = 0;
			if (mode != 1) {
				holdTimer = Constants.HOLD_TIME;
				mode = 1;
				boostTime = -1;
				if (brakeKey == 1 && !Game.demoMode)
					Game.playSound(1, 15);
			}
		}
		if (slideDir != 0) {
			if (slideTime < 0)
				slideTime = 0;
			if (slideTime > Constants.SLIDE_RAMP_TIME) {
				slideTime += delta;
			}
		} else {
			if (slideTime > 0) {
				slideTime = 0;
			}
			if (slideTime > -Constants.SLIDE_RAMP_TIME)
				slideTime -= delta;
		}
		// A tier change starts a 2000 ms settle period in which speedGain returns zero, plus an up
		// or down timer.
		int prevTier = tier;
		if (speed == 0) {
			tier = 1;
			for (int i = 1; i < 2; i++) {
				if (Game.hasEvent() && 24 == Game.peekEvent()) {
					Game.consumeEvent();
					break;
				}
			}
		} else {
			if (tier <= 0)
				tier = 1;
			while (tier < boostTable.length - 1
					&& speed >= boostTable[tier])
				tier++;
			while (tier > 1 && speed < boostTable[tier - 1])
				tier--;
			if (tier != prevTier) {
				tierChangeTime = 2000;
				if (tier > prevTier)
					tierUpTime = 2000;
				if (tier < prevTier)
					tierDownTime = 2000;
			}
		}
		if (tier == 3) {
			Game.tierTime3 += delta;
		} else if (tier == 4) {
			Game.tierTime4 += delta;
		} else if (tier == 5) {
			Game.tierTime5 += delta;
		}
		// While airborne or hit the target holds the current speed, never under 45 km/h.
		if (!grounded && !crashed || hit && mode >= 2) {
			targetSpeed = speed;
			targetSpeed = Engine.max(targetSpeed, Units.kmh(45));
		} else if (mode >= 2) {
			targetSpeed = targetSpeedFor();
			if (mode == 4)
				targetSpeed = speedCap;
			else if (mode == 5)
				targetSpeed = speedCap;
		} else {
			targetSpeed = 0;
		}
		// Partly off road caps the target at 90%, fully off road at 80%; ramps do the same but
		// never under half maxSpeed.
		if (surface != 0 && mode != 1 && grounded) {
			if (surface == 1)
				targetSpeed = targetSpeed * 90 / 100;
			else
				targetSpeed = targetSpeed * 80 / 100;
			updateBob(delta);
		} else if (ramp) {
			if (surface == 1)
				targetSpeed = targetSpeed * 90 / 100;
			else
				targetSpeed = targetSpeed * 80 / 100;
			if (targetSpeed < maxSpeed / 2) {
				targetSpeed = maxSpeed / 2;
			}
			updateBob(delta);
		}
		if (mode != 1) {
			// slow down ahead of sharp bends
			int curveSum = 0;
			// The curves of the next six segments are summed; above 180 the target scales by (390
			// - sum) / 210, so a sum of 200 gives 190/210, never under 150 km/h.
			for (int i = 0; i < 6; i++) {
				if (segment + i < Game.segmentCurve.length && Game.segmentCurve[segment + i] != 0) {
					curveSum += Game.segmentCurve[segment + i];
				}
			}
			if (surface == 0 && Engine.abs(curveSum) > 180) {
				int factor = 180 + (210 - Engine.abs(curveSum));
				targetSpeed = targetSpeed * factor / 210;
				if (targetSpeed < Units.kmh(150)) {
					targetSpeed = Units.kmh(150);
				}
			}
		}
		if (holdTimer > 0) {
			if (slideDir == 0)
				holdTimer -= delta;
			if (mode < 2 && speed < Units.kmh(50))
				holdTimer = 0;
		}
		// Entering mode 4 adds an eighth of the speed, up to speedCap.
		if (prevMode != mode && mode == 4) {
			setSpeed(speed + (speed >> 3));
			if (speed >= speedCap)
				setSpeed(speedCap);
		}
		move(delta, true);
		boolean landed = airHeight == 0;
		// The kart can go past the road only as far as one edgeWidth beyond its half-width.
		if (lateralPos >= Game.roadHalfWidth + Game.edgeWidth) {
			lateralPos = Game.roadHalfWidth + Game.edgeWidth;
		} else if (lateralPos <= -(Game.roadHalfWidth + Game.edgeWidth)) {
			lateralPos = -(Game.roadHalfWidth + Game.edgeWidth);
		}
		// The camera leans against the player's segment curve, easing a sixteenth of the way each
		// call.
		int curveLeanTarget = -Game.segmentCurve[Game.player.segment] << 1;
		Game.curveLean = Game.lerp(Game.curveLean, curveLeanTarget, 256);
		Game.cameraAngle = Game.cameraHeading + Game.curveLean;
		// The lag between heading and camera heading picks a lean step, which then moves at most
		// one step per frame and is held to ±2, or ±3 while sliding.
		int lag = heading - Game.cameraHeading;
		prevLean = lean;
		lean = 0;
		if (lag <= -Game.leanStep3)
			lean = -3;
		else if (lag <= -Game.leanStep2)
			lean = -2;
		else if (lag <= -Game.leanStep1)
			lean = -1;
		else if (lag <= -Game.leanStep0)
			lean = 0;
		else if (lag >= Game.leanStep3)
			lean = 3;
		else if (lag >= Game.leanStep2)
			lean = 2;
		else if (lag >= Game.leanStep1)
			lean = 1;
		else if (lag >= Game.leanStep0)
			lean = 0;
		if (lean < prevLean)
			lean = prevLean - 1;
		else if (lean > prevLean)
			lean = prevLean + 1;
		int leanLimit = 2;
		if (slideDir == -1 || slideDir == 1)
			leanLimit = 3;
		if (lean > leanLimit)
			lean = leanLimit;
		if (lean < -leanLimit)
			lean = -leanLimit;
		if (prevAirHeight != airHeight && airHeight == 0) {
			Game.shake(400, 0, 2, 4);
			if (!Game.demoMode)
				Game.playSound(1, 16);
		}
		if (landed && !crashed) {
			int kind = surfaceType();
			if (surface != 0 && prevSurface == 0 && !Game.demoMode) {
				Game.playSound(1, 20);
			}
			if (kind == 2)
				updateDust(delta, Constants.DUST_LIFE, speed > 0
						&& (holdTimer > Constants.HOLD_TIME - Constants.HOLD_GRACE
								|| (lean == 0 && targetSpeed < (speed >> 1))));
			else
				updateDust(delta, Constants.DUST_LIFE, speed > 0);
		} else {
			resetDust();
		}
		if (!crashed)
			updateCamera();
		if (speed > 0 && airHeight != 0)
			updateBob(delta);
		// Counts segment changes while the player is in index 0, else clears the count.
		if (Game.player.index == 0) {
			if (segment != prevSegment)
				sameSegFrames++;
		} else {
			sameSegFrames = 0;
		}
		prevAirHeight = airHeight;
		// Picks sprite row 0..6 from the lean.
		frame = 3 + lean;
		shuffleJitter();
	}

	private static int countDown(int timeLeft, int delta) {
		// Counts down without going below zero; zero or negative stays as it is.
		if (timeLeft > 0) {
			timeLeft -= delta;
			if (timeLeft <= 0) {
				timeLeft = 0;
			}
		}
		return timeLeft;
	}

	private void setSteer(int dir) {
		// During a slide, steering with it gives steerDir ±1, pressing the same key ±3, and the
		// opposite key ±2 with a small reverse angle; the smoothed pull resets when the direction
		// changes.
		if (dir == 1) {
			int oldDir = steerDir;
			steerDir = 1;
			turnAngle = 2;
			if (Engine.keys[4] > 0)
				steerDir = 3;
			else if (Engine.keys[3] > 0) {
				steerDir = -2;
				turnAngle = -1;
			}
			if (oldDir != steerDir)
				steerSmooth = 0;
		} else if (dir == -1) {
			int oldDir = steerDir;
			steerDir = -1;
			turnAngle = -2;
			if (Engine.keys[3] > 0)
				steerDir = -3;
			else if (Engine.keys[4] > 0) {
				steerDir = 2;
				turnAngle = 1;
			}
			if (oldDir != steerDir) {
				steerSmooth = 0;
			}
		}
	}

	private void steer(int delta) {
		// Steering rate scales with delta and doubles while sliding.
		int rate = Engine.mulFixed(steerRate * 100 / 100 << 1, delta) >> 1;
		if (slideDir != 0)
			rate <<= 1;
		int input = steerInput * rate * steerPercent / 100;
		// With no input or no speed, heading and camera move halfway toward turnAngle each call.
		if (slideDir == 0 && (input == 0 || speed == 0)) {
			int diff = turnAngle - heading;
			heading += diff >> 1;
			Game.cameraHeading += diff >> 1;
			steerHoldTime = 0;
		} else {
			if (slideDir != 0 && input != 0)
				holdTimer = Constants.HOLD_TIME;
			if (slideDir != 0) {
				int angle;
				// During a slide the heading eases toward the drift angle at an eighth of
				// driftTurnRate until it hits the cap, then follows the next segment's angle at
				// half the rate, blocking the sideways pull while it catches up.
				if ((angle = Game.driftAngle(segment)) < 0) {
					if (slideStarted) {
						int limit = -angle < Game.maxDriftAngle ? -angle : Game.maxDriftAngle;
						if (heading > limit) {
							heading = limit;
							slideStarted = false;
						} else {
							heading += Game.driftTurnRate >> 3;
						}
					} else {
						int next = -Game.driftAngle((segment + 1) % Game.segmentCount);
						if (heading > next) {
							slideBlock = true;
							heading -= Game.driftTurnRate >> 1;
							if (heading < next)
								heading = next;
						} else {
							setSteer(slideDir);
						}
					}
				} else if (angle > 0) {
					if (slideStarted) {
						int limit = angle < Game.maxDriftAngle ? angle : Game.maxDriftAngle;
						if (heading < -limit) {
							heading = -limit;
							slideStarted = false;
						} else {
							heading -= Game.driftTurnRate >> 3;
						}
					} else {
						int next = -Game.driftAngle((segment + 1) % Game.segmentCount);
						if (heading < next) {
							slideBlock = true;
							heading += Game.driftTurnRate >> 1;
							if (heading > next) {
								heading = next;
							}
						} else {
							setSteer(slideDir);
						}
					}
				}
				return;
			}
			int turnFactor;
			int slowSpeed = Game.steerSpeedLow;
			int fastSpeed = Game.steerSpeedHigh;
			// Turning is three times stronger below steerSpeedLow and falls linearly to 1×; midway
			// between the two speeds the factor is 8192.
			if (speed < slowSpeed)
				turnFactor = 12288;
			else if (speed > fastSpeed)
				turnFactor = 4096;
			else
				turnFactor = 12288 - 8192
						* Game.toKmh(speed - slowSpeed)
						/ Game.toKmh(fastSpeed - slowSpeed);
			int turn = Engine.fromFixed(input * turnFactor);
			heading += turn;
			turnAngle += turn;
			int limitLow = Game.steerLimitSpeedLow;
			int limitHigh = Game.steerLimitSpeedHigh;
			int limit;
			// Steering is limited to steerLimitMax at low speed, falling to steerLimitMin at high
			// speed.
			if (speed < limitLow)
				limit = Game.steerLimitMax;
			else if (speed > limitHigh)
				limit = Game.steerLimitMin;
			else
				limit = Game.steerLimitMax - Game.steerLimitRange
						* (speed - limitLow) / (limitHigh - limitLow);
			if (turnAngle < -limit)
				turnAngle = -limit;
			if (heading < -limit)
				heading = -limit;
			if (turnAngle > limit)
				turnAngle = limit;
			if (heading > limit)
				heading = limit;
		}
	}

	private void updateCamera() {
		// While a slide starts the camera only follows when the lag exceeds driftCameraLag;
		// afterwards it eases toward the slide side and is never allowed past the centre.
		int lag = heading - Game.cameraHeading;
		if (slideDir != 0) {
			if (slideStarted) {
				if (lag > Game.driftCameraLag) {
					Game.cameraHeading = Game.lerp(Game.cameraHeading, heading - Game.driftCameraLag, 1024);
				} else if (lag < -Game.driftCameraLag) {
					Game.cameraHeading = Game.lerp(Game.cameraHeading, heading + Game.driftCameraLag, 1024);
				}
				return;
			}
			if (slideDir == -1) {
				Game.cameraHeading = Game.lerp(Game.cameraHeading, heading + Game.driftCameraLag, 1024);
				if (Game.cameraHeading > 0)
					Game.cameraHeading = 0;
			} else {
				Game.cameraHeading = Game.lerp(Game.cameraHeading, heading - Game.driftCameraLag, 1024);
				if (Game.cameraHeading < 0)
					Game.cameraHeading = 0;
			}
			return;
		}
		// With no steering the heading drifts back to the camera heading by 5 per call.
		if (steerInput == 0) {
			if (lag > 0) {
				heading -= 5;
				if (heading < Game.cameraHeading) {
					heading = Game.cameraHeading;
				}
			} else if (lag < 0) {
				heading += 5;
				if (heading > Game.cameraHeading) {
					heading = Game.cameraHeading;
				}
			}
			return;
		}
		// The camera keeps the lag within cameraLagMax and otherwise closes a sixteenth of it
		// outside the dead zone.
		if (lag > Game.cameraLagMax) {
			Game.cameraHeading = heading - Game.cameraLagMax;
		} else if (lag < -Game.cameraLagMax) {
			Game.cameraHeading = heading + Game.cameraLagMax;
		} else if (Engine.abs(lag) > Game.cameraDeadZone) {
			Game.cameraHeading += lag / 16;
		}
	}

	private void updateBob(int deltaTime) {
		// Every interval picks a new random bob: on road, braking or airborne at more than 10%
		// speed the interval depends on speed band (40% and 70% splits), off road it is 80 ms.
		if ((ctrlChange -= deltaTime) <= 0) {
			int speedPct = speed * 100 / maxSpeed;
			if (surface == 0 || mode == 1 || airHeight != 0 || speed <= 0) {
				if (speedPct > 10) {
					int speedTier = 2;
					if (speedPct <= 40)
						speedTier = 0;
					else if (speedPct <= 70)
						speedTier = 1;
					ctrlChange += Game.bobIntervals[speedTier];
					bobOffset = Engine.random(-1, 2);
				} else {
					bobOffset = 0;
				}
				return;
			}
			ctrlChange += Units.millis(80);
			bobOffset = Engine.random(0, 2);
			Engine.random(0, 2);
		}
	}

	private void updateDustState(int delta) {
		// Dust is cleared while airborne, crashed or sliding; otherwise puffs spawn on kind-2
		// surfaces when braking, slowing hard or off road, and anywhere else while moving.
		if (!onGround() || crashed || slideDir != 0) {
			resetDust();
			return;
		}
		if (surfaceType() == 2) {
			updateDust(delta, Constants.DUST_LIFE, (speed > 0)
					&& (holdTimer > Constants.HOLD_TIME - Constants.HOLD_GRACE || (lean == 0 && targetSpeed < (speed >> 1))) || (surface != 0 || slideDir != 0));
		} else {
			updateDust(delta, Constants.DUST_LIFE, (speed > 0) || (slideDir != 0));
		}
	}

	public static int scaledUnits(int i, int j) {
		return Engine.fromFixed(Engine.mulFixed(i, j) / 10 << 10);
	}

	private int pickAngle() {
		// Knock angle is knockAngleSlow below knockSpeedLow, maxKnockAngle above knockSpeedHigh,
		// linear between; halfway between the speeds gives the midpoint angle.
		int maxAngle = Game.maxKnockAngle;
		int minAngle = Game.knockAngleSlow;
		int highSpeed = Game.knockSpeedHigh;
		int lowSpeed = Game.knockSpeedLow;
		if (speed < lowSpeed)
			maxAngle = minAngle;
		else if (speed <= highSpeed)
			maxAngle = minAngle + ((speed - lowSpeed) * (maxAngle - minAngle))
					/ (highSpeed - lowSpeed);
		return maxAngle;
	}

	private void advance(int amount) {
		// A speed bonus adds its percentage to the player's distance when mode is above 1.
		if (Game.speedBonusOn && speedBoostPct > 0 && role == 0 && mode > 1) {
			amount = amount + (amount * speedBoostPct / 100);
		}
		if (Game.segmentCurve[segment] != 0) {
			// convert the distance along the curve for the current lateral position
			int radius = Engine.abs(Game.segmentCurve[segment]);
			// In a bend the step is rescaled by the lateral offset, so the side of the bend the
			// kart runs on changes how far it advances.
			int inner = Engine.fromFixed(Engine.toFixed((1024 - amount) * radius) / 1024);
			if (inner != radius) {
				radius -= inner;
			}
			int baseLateral = Engine.fromFixed(Engine.toFixed(Game.curveRadius * amount) / radius);
			int lateralArc = baseLateral + (Game.segmentCurve[segment] > 0 ? lateralPos : -lateralPos);
			int adjusted = amount;
			if (lateralArc != 0) {
				adjusted = Engine.fromFixed(baseLateral * (Engine.toFixed(Game.curveRadius * amount) / lateralArc)
						/ Game.curveRadius);
			}
			amount = Engine.abs(adjusted);
		}

		if (role == 0 && surface != 2 && cooldown <= 0) {
			// Each segment pushes heading, turnAngle and the camera by its curve times the
			// fraction of the segment covered; a step crossing segments is split so each part uses
			// its own curve.
			int push = Engine.fromFixed(Game.segmentCurve[segment] * amount / 1024 * 3686);
			if (Game.demoMode || slideDir != 0) {
				push = 0;
			}
			if (segOffset + amount < 1024) {
				if (slideDir == 0) {
					turnAngle += push;
					heading += push;
					Game.cameraHeading += push;
				}
			} else {
				int total = amount;
				int firstPart = 1024 - segOffset;
				int firstPush = Engine.fromFixed(Game.segmentCurve[segment] * firstPart / 1024 * 3686);
				if (slideDir == 0) {
					turnAngle += firstPush;
					heading += firstPush;
					Game.cameraHeading += firstPush;
				}
				int rest = total - firstPart;
				int currentSeg = segment;
				for (; rest > 1024; rest -= 1024) {
					currentSeg++;
					if (currentSeg == Game.segmentCount)
						currentSeg = 0;
					int segPush = Engine.fromFixed(Game.segmentCurve[currentSeg] * 3686);
					if (slideDir == 0) {
						turnAngle += segPush;
						heading += segPush;
						Game.cameraHeading += segPush;
					}
				}
				if (rest > 0) {
					currentSeg++;
					if (currentSeg == Game.segmentCount)
						currentSeg = 0;
					int segPush = Engine.fromFixed(Game.segmentCurve[currentSeg] * rest / 1024 * 3686);
					if (slideDir == 0) {
						turnAngle += segPush;
						heading += segPush;
						Game.cameraHeading += segPush;
					}
				}
			}
		}
		segOffset += amount;

		if (role == 0 && Game.timingActive) {
			Game.timedDistance += amount;
		}

		if (role == 0) {
			// Both histories shift one place per advance, newest value first.
			for (int i = lateralHistory.length - 1; i > 0; i--) {
				lateralHistory[i] = lateralHistory[i - 1];
			}
			lateralHistory[0] = lateralPos;
		}

		if (role == 0) {
			for (int i = steerHistory.length - 1; i > 0; i--) {
				steerHistory[i] = steerHistory[i - 1];
			}
			steerHistory[0] = 0;
			if (Engine.keys[3] > 0) {
				steerHistory[0] = -1;
			}
			if (Engine.keys[4] > 0) {
				steerHistory[0] = 1;
			}
		}
		while (segOffset >= 1024) {
			if (role == 0) {
				Game.curveAccum += Game.segmentCurve[segment];
				Game.slopeAccum += Game.segmentSlope[segment];
			}
			int fork;
			if ((fork = Game.forkAt(segment)) != -1) {
				int leftLength = Game.forkLeftEnd(fork) - Game.forkLeftStart(fork);
				int rightLength = Game.forkRightEnd(fork) - Game.forkRightStart(fork);
				if (role == 0) {
					// the recent steering decides the branch
					int totalSteering = 0;
					// A steering sum above 3 goes right, below -3 left; otherwise a kart on or
					// left of centre goes left. Taking the shorter branch marks the fork's
					// shortcut.
					for (int i = 0; i < steerHistory.length; i++) {
						totalSteering += steerHistory[i];
					}
					boolean goLeft = false;
					boolean goRight = false;
					if (totalSteering > 3)
						goRight = true;
					else if (totalSteering < -3)
						goLeft = true;
					if (!goLeft && !goRight && lateralPos <= 0)
						goLeft = true;
					if (goLeft) {
						if (leftLength < rightLength)
							Game.shortcutTaken[fork] = true;
						// The branch start minus one is stored because segment++ below moves onto
						// the branch.
						segment = Game.forkLeftStart(fork) - 1;
					} else {
						if (rightLength < leftLength)
							Game.shortcutTaken[fork] = true;
						segment = Game.forkRightStart(fork) - 1;
					}
				} else if (Engine.random(0, 2) == 0) {
					// Rivals pick a branch at random.
					segment = Game.forkLeftStart(fork) - 1;
				} else {
					segment = Game.forkRightStart(fork) - 1;
				}
			} else {
				int merge;
				if ((merge = Game.mergeAt(segment)) != -1) {
					segment = Game.forkExit(merge);
					segment--;
				}
			}
			segOffset -= 1024;
			segment++;
			if (segment >= Game.segmentCount) {
				// Passing the last segment starts a new lap, capped at 99; stepping back before
				// segment 0 takes a lap away.
				lap = Engine.min(lap + 1, 99);
				segment = 0;
			}
		}
		while (segOffset < 0) {
			if (role == 0) {
				Game.curveAccum -= Game.segmentCurve[segment];
				Game.slopeAccum -= Game.segmentSlope[segment];
			}
			segOffset += 1024;
			segment--;
			if (segment < 0) {
				segment = Game.segmentCount - 1;
				lap--;
			}
		}

		if (prevLap != lap) {
			// Rivals past the last lap leave the race, and the player hears a sound on each new
			// lap.
			if (lap > Game.lapCount && role == 1)
				active = false;
			if (role == 0 && lap > 1 && lap <= Game.lapCount && !Game.demoMode)
				Game.playSound(1, 17);
		}
	}

	final int distanceTo(Racer other) {
		return distance(lap, segment, segOffset, other.lap, other.segment, other.segOffset);
	}

	static int distance(int lap1, int seg1, int offset1, int lap2, int seg2, int offset2) {
		// Positive when the first racer is ahead; laps weigh lapSegments each and segments 1024
		// units. Example: same lap, 3 segments left vs 5 left, offsets 100 and 50 gives (2 << 10)
		// + 50 = 2098.
		return ((lap1 - lap2) * Game.lapSegments + (segmentsToGo(seg2) - segmentsToGo(seg1)) << 10) + offset1 - offset2;
	}

	static int segmentsToGo(int segment) {
		// On a fork branch the remaining branch segments are counted and the count continues from
		// the fork exit; each shortcut not yet passed takes its capped length off.
		int segType = Game.forkSide(segment);
		int fork = Game.activeFork;
		int onFork = 0;
		if (fork >= 0 && segType != 0) {
			if (segType < 0)
				onFork = Game.forkLeftEnd(fork) - segment + 1;
			else if (segType > 0)
				onFork = Game.forkRightEnd(fork) - segment + 1;
			segment = Game.forkExit(fork);
		}
		int remaining = onFork + (Game.segmentCount - segment);
		for (int j = 0; j < Game.shortcutData.length; j += 4) {
			if (segment <= Game.shortcutEnd(j)) {
				remaining -= Engine.min(Game.shortcutLength(j), Game.shortcutLimit(j));
			}
		}
		return remaining;
	}

	private static int segmentDelta(int seg1, int offset1, int seg2, int offset2) {
		// Differences over half the track are wrapped the short way. Example: 100 segments, 2
		// against 98 gives -96, wrapped to 4, so 4096 plus the offset difference.
		int diff = seg1 - seg2;
		if (Engine.abs(diff) > Game.segmentCount >> 1) {
			if (diff > 0)
				diff -= Game.segmentCount;
			else
				diff += Game.segmentCount;
		}
		return (diff << 10) + offset1 - offset2;
	}

	final int currentForkSide() {
		return Game.forkSide(segment);
	}

	static boolean isProgressDone() {
		// True once progressLimit is zero or below.
		if (progressLimit <= 0) {
			return true;
		}
		return false;
	}
}
