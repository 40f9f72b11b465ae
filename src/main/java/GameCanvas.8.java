/*
 * Renders one frame of a pseudo-3D track view from static state. The view is built from up to
 * seven projected segment boundaries, starting at segmentIndex; each row's screen X, Y, width and
 * scale go into parallel per-row arrays. The road surface, walls and ground are drawn from near to
 * far. That pass narrows a shared clip window and lowers cellTimer, which is the topmost screen
 * line still free. The sky and horizon fill what is left above cellTimer, and the cars are drawn
 * next. Roadside objects and per-row car lists are then drawn from far to near, each row clipped
 * to the rectangle the surface pass saved for it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All renderer state is held in static fields, so each frame reads and writes one shared set of
 * arrays. graphics must be assigned before drawRoad runs, because it is used without a null check.
 */
public final class GameCanvas extends Canvas implements Runnable {
   private static int[] initialOrder = {78, 1, 4, 2, 3, 5, 6};
   /**
    * Target of every draw call in drawRoad; it stays null until assigned.
    */
   static Graphics graphics = null;
   private static Graphics backGraphics = null;
   static byte[] keyStates;
   private static byte[] tileBuffer;
   private static byte[] levelData;
   static boolean paused = false;
   private static byte[] saveBuffer;
   static int bonusCount;
   private static boolean altMode;
   static int cameraHeight;
   private static int bonusPoints;
   private static int playerIndex;
   private static int cameraAngle;
   private static int segmentIndex;
   private static int lateralDelta;
   private static int lastPos;
   private static int heightOffset;
   static int keyState;
   static int gameFlag;
   private static Image backgroundImage;
   private static Sprite gameMenu;
   private static int skyScrollX;
   private static int skyTop;
   private static int horizonScrollX;
   private static int horizonTop;
   private static int speedLineShift;
   private static int skyColor;
   private static int colorC;
   private static int colorD;
   private static int colorE;
   private static Image[][] stripImages;
   private static int colorF;
   private static int animStep;
   static int activeCount;
   private static int colorH;
   private static int colorI;
   private static int colorJ;
   /**
    * Number of lanes across the road: road widths are divided by it, and lane trims that sum to it
    * or more collapse the road. It must be nonzero whenever a segment has a trim.
    */
   static byte blockShift;
   private static short[] frameWidths;
   static int bitCount;
   /**
    * Segment count: every segment index wraps to 0 when it reaches this value.
    */
   static int trackLength;
   /**
    * Per-segment heading change, added to the running heading after each step into the next
    * segment.
    */
   static int[] angleTable;
   /**
    * Per-segment pitch angle; cameraAngle is subtracted from it to get the angle used for
    * projection.
    */
   static int[] mapMeta;
   static byte[] mapData;
   private static byte[] bossData;
   private static short[][][] animFrames;
   private static int[] rowOffsets;
   private static int[][] hitboxColors;
   private static byte[] hitboxTypes;
   /**
    * Per-segment object code. The top four bits pick the kind (8192 or 12288), bit 11 mirrors the
    * object to the other side, and the low 11 bits index the shape tables.
    */
   static short[] bulletPatterns;
   /**
    * Per-segment flags. The top two bits pick the wall class (64, 128 or 192). Bit 5 ends a wall
    * run, bit 4 adds pillars, and the low bits give edges or a wall type.
    */
   static byte[] compressedData;
   /**
    * Segment index of each projected row; rows 0 to 5 are filled by the projection loop.
    */
   private static int[] blockIndex;
   /**
    * Camera-relative X of each row's boundary; slot 6 is filled only when the far end is visible.
    */
   static int[] colorTable2;
   /**
    * Camera-relative depth of each row's boundary, used for the fog weight and for marker
    * projection.
    */
   static int[] indexTable;
   /**
    * Camera-relative height of each row's boundary.
    */
   static int[] countTable;
   static int[] carIndices;
   static int[] lengthTable;
   static int[] patternTimer;
   /**
    * Projection scale of each row in 12-bit fixed point. It is 0 for a row that was not projected,
    * and the command shapes test for that before using a row.
    */
   private static int[] hitboxW;
   /**
    * Per-row clip rectangle, saved by the surface pass and narrowed by its walls. The object pass
    * clips each row to it, so nearer walls hide farther objects.
    */
   private static int[] clipBottom;
   private static int[] clipLeft;
   private static int[] clipWidth;
   /**
    * Number of front cars queued for each row; reset to 0 for rows 0 to 5 at the start of
    * projection.
    */
   private static short[] cellStates;
   private static Car[][] cellGrid;
   /**
    * Number of back cars queued for each row; reset alongside cellStates.
    */
   private static short[] cellValues;
   private static Car[][] cellGrid2;
   /**
    * Topmost screen line already covered by ground. It starts at 160 and moves up as rows are
    * drawn; the sky and horizon stop at it.
    */
   private static int cellTimer;
   /**
    * Screen X of the left road edge for each projected row.
    */
   private static int[] colorTable;
   /**
    * Screen Y of each row's boundary, rounded up to an even line because strips are drawn two
    * lines at a time.
    */
   private static int[] brightness;
   /**
    * Screen width of the road per row. A value of 0 marks a row that is not visible, and the
    * surface pass needs both a row and the next one to be nonzero.
    */
   private static int[] pathDir;
   private static int hueShift;
   private static int fontSize;
   private static int lineHeight;
   private static int charSpacing;
   private static int[] palette;
   private static short[] paletteA;
   private static short[] itemFlags;
   private static int scoreCount;
   private static int comboTimer;
   private static int comboMax;
   private static int chainCount;
   private static int bridgeColor;
   private static int bridgeWidth;
   private static int bonusCount2;
   private static int bonusMax;
   private static int evenLaneColor;
   private static int extendLimit;
   static Car playerSprite;
   static Car aiCar;
   static Car bossSprite;
   /**
    * Ten speed lines: entry [0] is an angle on the 2048-step circle, and entry [1] lengthens the
    * line.
    */
   private static int[][] gridValues;
   private static int gridWidth;
   private static int menuSelection;
   private static int subSelection;
   static boolean gameOver;
   private static int colorHighlightA;
   private static int colorHighlightB;
   private static boolean bossActive;
   static boolean enemyActive;

   /**
    * The whole frame is drawn in one call with no return value. Helpers called from here
    * (resetClip, blendColor, fillBox, fillBlock, fillNarrowBlock, drawTriangle, drawCar) all draw
    * through the shared graphics.
    */
   private static void drawRoad() {
      int endX = 0;
      int endZ = 0;
      int endY = 0;
      // Projection starts at the camera's segment, with the heading (playerIndex) and pitch for
      // that segment.
      int camX = segmentIndex;
      int camZ = playerIndex;
      int camY = mapMeta[camX] - cameraAngle;
      // The start point is the camera offset negated, so all row coordinates are relative to the
      // eye.
      int camPosX = -lastPos;
      int camPosZ = -lateralDelta;
      int camPosY = -bonusPoints;
      // Vertical offset of the player: playerSprite.scale times the table entry a quarter period
      // (512 of 2048) before the pitch at the player's segment, scaled down by 12 bits.
      int sY = playerSprite.scale * FixedMath.sinTable[512 - (mapMeta[playerSprite.segment] - cameraAngle) & 2047] >> 12;
      // When the player is already in the next segment, one whole segment's rise is added.
      // value<<10>>12 equals value>>2, the same rise each projection step adds to camPosY.
      if(playerSprite.segment != segmentIndex) {
         sY += FixedMath.sinTable[512 - (mapMeta[segmentIndex] - cameraAngle) & 2047] << 10 >> 12;
      }

      // The start height is pushed down by the player offset plus heightOffset, so the road sits
      // below the eye.
      camPosY += -(sY + heightOffset);
      // Full road width in world units; activeCount is used as the half-width throughout.
      int scale = activeCount << 1;
      int sintmp = 0;

      // project the next six road segments into screen space
      int s;
      // Each pass stores the start of segment s, builds a direction from heading camZ and pitch
      // camY, and steps a quarter of it into the next boundary. Six passes fill rows 0 to 5.
      for(s = 0; s < 6; ++s) {
         cellStates[s] = 0;
         cellValues[s] = 0;
         int dx = -FixedMath.sinTable[512 - camZ & 2047];
         sintmp = FixedMath.sinTable[camZ & 2047] * FixedMath.sinTable[camY & 2047] >> 12;
         short dy = FixedMath.sinTable[512 - camY & 2047];
         blockIndex[s] = camX;
         colorTable2[s] = camPosX;
         indexTable[s] = camPosZ;
         countTable[s] = camPosY;
         carIndices[s] = dx;
         lengthTable[s] = sintmp;
         patternTimer[s] = dy;
         // Left edge of the road: the center minus the half-width.
         int startX = camPosX - activeCount;
         int startZ = camPosZ;
         int startY = camPosY;
         camPosX += dx >> 2;
         camPosZ += sintmp >> 2;
         camPosY += dy >> 2;
         endX = camPosX - activeCount;
         endZ = camPosZ;
         endY = camPosY;
         pathDir[s] = 0;
         hitboxW[s] = 0;
         // Depth 500 is the near plane. A segment whose far end is nearer than that keeps pathDir
         // 0 and is never drawn.
         if(endZ >= 500) {
            // clip the segment against the near plane
            if(startZ < 500) {
               // Linear interpolation to depth 500. Example: startZ 300, endZ 1300, startX 0, endX
               // 1000 gives 1000*200/1000 = 200.
               startX = (endX - startX) * (500 - startZ) / (endZ - startZ) + startX;
               startY = (endY - startY) * (500 - startZ) / (endZ - startZ) + startY;
               startZ = 500;
            }

            // Perspective scale in 12-bit fixed point. Example: cameraHeight 100 at depth 1000
            // gives 409, so a world X of 1000 lands at 64 + 99 = 163.
            int projScale = (cameraHeight << 12) / startZ;
            int scrY = gameFlag - (startY * projScale >> 12);
            int scrX = 64 + (startX * projScale >> 12);
            int scrW = scale * projScale >> 12;
            // Rounds up to an even line: 37 becomes 38 and 38 stays 38.
            int evenY = scrY + 1 & ~1;
            // A minimum width of 22 keeps the strip index (width-22)>>3 non-negative. The left
            // edge moves by half the growth so the road stays centered: width 10 gives scrX -6 and
            // width 22.
            if(scrW < 22) {
               scrX += scrW - 22 >> 1;
               scrW = 22;
            } else if(scrW > 620) {
               int excess = scrW - 620;
               scrX += (excess >> 1) + excess * lastPos / (activeCount << 1);
               scrW = 620;
            }

            colorTable[s] = scrX;
            brightness[s] = evenY;
            pathDir[s] = scrW;
            hitboxW[s] = projScale;
         }

         // Moves on to the next segment, wrapping at trackLength.
         ++camX;
         if(camX >= trackLength) {
            camX = 0;
         }

         // Heading accumulates per segment, while pitch is read fresh from mapMeta each step.
         camZ += angleTable[camX];
         camY = mapMeta[camX] - cameraAngle;
      }

      // After the loop s is 6. The far end of the sixth segment is projected only if it is past
      // the near plane and its last depth step was positive. It gets the 22 minimum but no 620
      // cap.
      pathDir[s] = 0;
      hitboxW[s] = 0;
      if(endZ >= 500 && sintmp > 0) {
         int projScale = (cameraHeight << 12) / endZ;
         int scrY = gameFlag - (endY * projScale >> 12);
         int scrX = 64 + (endX * projScale >> 12);
         int scrW = scale * projScale >> 12;
         int evenY = scrY + 1 & ~1;
         colorTable2[s] = camPosX;
         indexTable[s] = camPosZ;
         countTable[s] = camPosY;
         if(scrW < 22) {
            scrX += scrW - 22 >> 1;
            scrW = 22;
         }

         colorTable[s] = scrX;
         brightness[s] = evenY;
         pathDir[s] = scrW;
         hitboxW[s] = projScale;
      }

      // Surface-pass state. prevLeftTrim and prevRightTrim detect trim changes, and leftWallX and
      // rightWallX carry wall positions between rows of one run. continuing marks an open run, and
      // leftEdge and rightEdge say which sides it has.
      int prevLeftTrim = 0;
      int prevRightTrim = 0;
      int leftWallX = 0;
      int rightWallX = 0;
      int continuing = 0;
      int leftEdge = 0;
      int rightEdge = 0;
      int segment = segmentIndex;
      // Nothing is drawn yet, so the ground top starts at the bottom line, 160.
      cellTimer = 160;
      int clipBottomY = 160;
      // Open horizontal window. It starts as the full 128-wide screen shifted by menuSelection and
      // shrinks as walls are filled.
      int clipX = 0 - menuSelection;
      int clipW = 128;
      int clipRight = clipX + 128;
      graphics.setColor(16711680);
      resetClip();

      // draw the road surface, walls and ground from near to far
      for(int row = 0; row < 6; ++row) {
         int leftDrawn = 0;
         int rightDrawn = 0;
         // A row needs both its near and far boundaries projected to be drawn. Otherwise only the
         // segment counter advances.
         if(pathDir[row] != 0 && pathDir[row + 1] != 0) {
            // Saves this row's starting clip; the wall code below may still narrow it for the
            // object pass.
            clipBottom[row] = clipBottomY;
            clipLeft[row] = clipX;
            clipWidth[row] = clipW;
            int nearX = colorTable[row];
            int nearY = brightness[row];
            int nearW = pathDir[row];
            int farX = colorTable[row + 1];
            int farY = brightness[row + 1];
            int farW = pathDir[row + 1];
            // Lanes removed from each side, two bits each.
            int leftTrim = mapData[segment] >> 2 & 3;
            int rightTrim = mapData[segment] >> 4 & 3;
            int nearLeft;
            int farLeft;
            int nearWidth;
            int farWidth;
            // Three cases. With no trim the full width is kept. When the trims cover every lane
            // the road collapses to zero width at its center. Otherwise whole lanes are cut:
            // blockShift 4, nearW 80, leftTrim 1 gives nearLeft nearX+20 and width 60.
            if(leftTrim <= 0 && rightTrim <= 0) {
               nearLeft = nearX;
               farLeft = farX;
               nearWidth = nearW;
               farWidth = farW;
            } else if(leftTrim + rightTrim >= blockShift) {
               nearLeft = nearX + (nearW >> 1);
               farLeft = farX + (farW >> 1);
               nearWidth = 0;
               farWidth = 0;
            } else {
               int nearLane = nearW / blockShift;
               int farLane = farW / blockShift;
               int nearCut = nearLane * leftTrim;
               int farCut = farLane * leftTrim;
               nearLeft = nearX + nearCut;
               nearWidth = nearW - (nearCut + nearLane * rightTrim);
               farLeft = farX + farCut;
               farWidth = farW - (farCut + farLane * rightTrim);
            }

            // A trim change ends the current wall run, so the walls restart with fresh edges.
            if(leftTrim != prevLeftTrim || rightTrim != prevRightTrim) {
               continuing = 0;
            }

            prevLeftTrim = leftTrim;
            prevRightTrim = rightTrim;
            byte flags = compressedData[segment];
            // The row is drawn only when its near edge is not above the screen and its far edge is
            // not below it.
            if(nearY >= 0 && farY <= 160) {
               int depth = indexTable[row];
               int fog;
               // Fog weight is 0 up to depth colorE and reaches 256 at depth 6144. Example: colorE
               // 2048 at depth 4096 gives (2048<<8)/4096 = 128.
               if(depth > colorE) {
                  fog = (depth - colorE << 8) / (6144 - colorE);
               } else {
                  fog = 0;
               }

               // Class 128 fills wall from the top of the screen down to cellTimer on the flagged
               // sides. The sides are read from bits 0 and 1 only at the start of a run.
               if((flags & 192) == 128) {
                  if(continuing == 0) {
                     leftEdge = (flags & 1) != 0 ? 1 : 0;
                     rightEdge = (flags & 2) != 0 ? 1 : 0;
                  }

                  // Segment parity alternates the wall color, which is then passed with colorD and
                  // the fog weight to blendColor.
                  int wallColor = (segment & 1) == 0 ? evenLaneColor : extendLimit;
                  int shade = blendColor(colorD, wallColor, fog);
                  graphics.setColor(shade);
                  int fillHeight = cellTimer;
                  if(leftEdge != 0) {
                     int leftX;
                     int rightX;
                     // The left wall covers up to whichever road edge is further right. When the
                     // near edge is further right, this row's saved clip starts at that edge, so
                     // objects in this row do not show over the wall.
                     if(nearLeft < farLeft) {
                        leftX = nearLeft;
                        rightX = farLeft;
                     } else {
                        leftX = farLeft;
                        rightX = nearLeft;
                        if(nearLeft > clipX) {
                           clipWidth[row] += clipLeft[row] - rightX;
                           clipLeft[row] = rightX;
                        }
                     }

                     if(rightX > clipRight) {
                        rightX = clipRight;
                     }

                     // The filled wall shrinks the window from the left. Example: clipX 0, clipW
                     // 128, rightX 30 gives clipX 30 and clipW 98.
                     if(rightX > clipX) {
                        // At a run's first row, or on the nearest row, the fill reaches the
                        // screen's left edge. Later rows continue from the current window.
                        if(continuing == 0 || row == 0) {
                           leftX = 0 - menuSelection;
                        }

                        if(leftX < clipX) {
                           leftX = clipX;
                        }

                        graphics.fillRect(leftX, 0, rightX - leftX, fillHeight);
                        clipW += clipX - rightX;
                        clipX = rightX;
                     }

                     leftDrawn = 1;
                  }

                  // Mirror of the left wall. The span runs from the road's right edges out to the
                  // right, and the window shrinks from the right.
                  if(rightEdge != 0) {
                     int rightX = nearLeft + nearWidth;
                     int leftX = farLeft + farWidth;
                     if(leftX > rightX) {
                        int swap = rightX;
                        rightX = leftX;
                        leftX = swap;
                        // When the near right edge lies left of the far one, this row's saved clip
                        // ends at the far right edge.
                        if(swap < clipRight) {
                           clipWidth[row] = leftX - clipLeft[row];
                        }
                     }

                     if(leftX < clipX) {
                        leftX = clipX;
                     }

                     if(leftX < clipRight) {
                        if(continuing == 0 || row == 0) {
                           rightX = 128 - menuSelection;
                        }

                        if(rightX > clipRight) {
                           rightX = clipRight;
                        }

                        graphics.fillRect(leftX, 0, rightX - leftX, fillHeight);
                        clipW = leftX - clipX;
                     }

                     rightDrawn = 1;
                  }

                  // Later rows of this run reuse the edges chosen above.
                  continuing = 1;
               }

               clipRight = clipX + clipW;
               // A near edge drawn higher than the far edge means the segment is seen from behind,
               // past a crest. Nothing is filled; the clip bottom is raised to that line so
               // farther objects are cut off there.
               if(nearY < farY) {
                  if(nearY < clipBottomY) {
                     clipBottomY = nearY + 1;
                  }

                  clipBottom[row] = clipBottomY;
               } else if(nearY >= farY) {
                  int y = nearY;
                  if(nearY >= cellTimer) {
                     y = cellTimer - 2;
                  } else if(y >= 160) {
                     y = 158;
                  }

                  if(farY < 0) {
                     farY = 0;
                  }

                  // Skipped when the row lies wholly inside drawn ground or its clip has closed.
                  if(y >= farY && clipWidth[row] > 0) {
                     int groundBase = (segment & 1) == 0 ? colorF : animStep;
                     int groundColor = blendColor(colorC, groundBase, fog);
                     // Class 64 builds sloped side walls of the type in the low four bits. At a
                     // run start each side is chosen from hitboxTypes and offset from the road
                     // edge by rowOffsets scaled to this row's depth.
                     if((flags & 192) == 64) {
                        int type = flags & 15;
                        int sideBase = hitboxColors[type][segment & 1];
                        int sideColor = blendColor(colorD, sideBase, fog);
                        int offset = rowOffsets[type];
                        int farScale = hitboxW[row + 1];
                        if(continuing == 0) {
                           leftEdge = 0;
                           rightEdge = 0;
                           byte sides = hitboxTypes[type];
                           int nearOffset = offset * hitboxW[row] >> 12;
                           if((sides & 1) != 0) {
                              leftWallX = nearLeft - nearOffset;
                              leftEdge = 1;
                           }

                           if((sides & 2) != 0) {
                              rightWallX = nearLeft + nearWidth + nearOffset;
                              rightEdge = 1;
                           }

                           continuing = 1;
                        }

                        // Wall offset at the far boundary. It is kept in leftWallX or rightWallX
                        // so the next row's wall starts where this one ends.
                        int farOffset = offset * farScale >> 12;
                        int innerLimit = 0;
                        if(leftEdge != 0) {
                           int bottomX = leftWallX;
                           int topX = farLeft - farOffset;
                           leftWallX = topX;
                           int cutY = nearY;
                           int cornerX;
                           int cornerY;
                           int innerX;
                           // A wall leaning inward going away is cut at the window edge. The
                           // height at the cut is found by interpolating along the wall. Example:
                           // farY 100, nearY 120, topX 40, bottomX -20, clipX 0 gives 100 +
                           // 20*-40/-60 + 1 = 114.
                           if(topX > bottomX) {
                              if(bottomX < clipX) {
                                 cutY = farY + (nearY - farY) * (clipX - topX) / (bottomX - topX) + 1;
                                 bottomX = clipX;
                              }

                              cornerX = bottomX;
                              cornerY = farY;
                              innerX = topX;
                           } else {
                              if(topX < clipX) {
                                 topX = clipX;
                              }

                              cornerX = topX;
                              cornerY = nearY;
                              innerX = bottomX;
                           }

                           // Ground fills from the wall corner to 4 pixels past the road edge, so
                           // it overlaps under the road strips.
                           int max = Math.max(nearLeft + 4, farLeft + 4);
                           if(max > clipX) {
                              if(max > innerX) {
                                 graphics.setColor(groundColor);
                                 graphics.fillRect(cornerX, farY, max - cornerX, nearY - farY);
                              }

                              graphics.setColor(sideColor);
                              if(innerX > clipX) {
                                 graphics.fillTriangle(bottomX, cutY, topX, farY, cornerX, cornerY);
                              }

                              if(cornerX > clipX) {
                                 graphics.fillRect(clipX, farY, cornerX - clipX, nearY - farY);
                              }
                           }

                           leftDrawn = 1;
                           // Stops the right side's ground fill from reaching back over the left
                           // side.
                           innerLimit = Math.max(nearLeft, farLeft);
                        }

                        if(rightEdge != 0) {
                           int bottomX = rightWallX;
                           int topX = farLeft + farWidth + farOffset;
                           rightWallX = topX;
                           int cutY = nearY;
                           int cornerX;
                           int innerX;
                           int cornerY;
                           if(topX < bottomX) {
                              if(bottomX > clipRight) {
                                 cutY = farY + (nearY - farY) * (clipRight - topX) / (bottomX - topX) + 1;
                                 bottomX = clipRight;
                              }

                              cornerX = bottomX;
                              innerX = topX;
                              cornerY = farY;
                           } else {
                              if(topX > clipRight) {
                                 topX = clipRight;
                              }

                              cornerX = topX;
                              innerX = bottomX;
                              cornerY = nearY;
                           }

                           // Mirror of the left wall: the ground ends 4 pixels inside the right
                           // road edge, and the triangle and rect fill toward the right of the
                           // window.
                           int min = Math.min(nearLeft + nearWidth - 4, farLeft + farWidth - 4);
                           if(min < clipRight) {
                              if(min < innerX) {
                                 graphics.setColor(groundColor);
                                 if(min < innerLimit) {
                                    min = innerLimit;
                                 }

                                 graphics.fillRect(min, farY, cornerX - min, nearY - farY);
                              }

                              graphics.setColor(sideColor);
                              if(innerX < clipRight) {
                                 graphics.fillTriangle(bottomX, cutY, topX, farY, cornerX, cornerY);
                              }

                              if(cornerX < clipRight) {
                                 graphics.fillRect(cornerX, farY, clipRight - cornerX, nearY - farY);
                              }
                           }

                           rightDrawn = 1;
                        }
                     }

                     // With no wall on a side, ground fills from the window edge to 4 pixels past
                     // the road edge.
                     if(leftDrawn == 0) {
                        int edgeX = Math.max(nearLeft, farLeft) + 4;
                        int min = Math.min(edgeX, clipRight);
                        if(clipX < min) {
                           graphics.setColor(groundColor);
                           graphics.fillRect(clipX, farY, min - clipX, nearY - farY);
                        }
                     }

                     if(rightDrawn == 0) {
                        int edgeX = Math.min(nearLeft + nearWidth, farLeft + farWidth) - 4;
                        int max = Math.max(edgeX, clipX);
                        if(clipRight > max) {
                           graphics.setColor(groundColor);
                           graphics.fillRect(max, farY, clipRight - max, nearY - farY);
                        }
                     }

                     // interpolate road position and width per two scanlines in 16.16 fixed point
                     int stepX = (farX - nearX << 16) / (farY - nearY - 1);
                     int stepW = (farW - nearW << 16) / (farY - nearY - 1);
                     int lineX = (nearX << 16) + (y - nearY) * stepX;
                     int lineW = (nearW << 16) + (y - nearY) * stepW;
                     int stepX2 = stepX << 1;
                     int stepW2 = stepW << 1;
                     // Strips are drawn only when the road has width. A collapsed road leaves just
                     // the ground, which was filled above.
                     if(leftTrim + rightTrim < blockShift) {
                        Image[] images = stripImages[0];
                        while(y >= farY) {
                           int fullWidth = lineW >> 16;
                           // One pre-sized strip image per 8-pixel width band: width 22 uses image
                           // 0 and width 101 uses image 9.
                           int index = fullWidth - 22 >> 3;
                           int width = images[index].getWidth();
                           // Centers the wider image on the interpolated road line.
                           int drawX = (lineX >> 16) - (width - fullWidth >> 1);
                           // Trimmed lanes remove frameWidths[index] pixels per lane from each
                           // side of the image.
                           int srcX = frameWidths[index] * leftTrim;
                           int destX = drawX + srcX;
                           int srcW = width - (srcX + frameWidths[index] * rightTrim);
                           // Shifts the source start and narrows the region so the slice stays
                           // inside this row's saved clip.
                           int leftOverflow = destX - clipLeft[row];
                           if(leftOverflow < 0) {
                              srcW += leftOverflow;
                              srcX -= leftOverflow;
                              destX = clipLeft[row];
                           }

                           int rightOverflow = clipLeft[row] + clipWidth[row] - (destX + srcW);
                           if(rightOverflow < 0) {
                              srcW += rightOverflow;
                           }

                           if(srcW > 0) {
                              // Draws one 2-line slice; anchor 20 is Graphics.TOP | Graphics.LEFT.
                              graphics.drawRegion(images[index], srcX, 0, srcW, 2, 0, destX, y, 20);
                           }

                           y -= 2;
                           lineX -= stepX2;
                           lineW -= stepW2;
                        }

                        // The loop leaves y one step above the last drawn slice, so y+2 is the new
                        // ground top.
                        cellTimer = y + 2;
                     } else {
                        cellTimer = farY;
                     }
                  }
               }
            }

            ++segment;
            if(segment >= trackLength) {
               segment = 0;
            }

            // Flag bit 5 ends the wall run after this segment.
            if((flags & 32) != 0) {
               continuing = 0;
            }
         } else {
            ++segment;
            if(segment >= trackLength) {
               segment = 0;
            }
         }
      }

      // Slot 6 keeps the window left after all rows; the sky and horizon are drawn inside it.
      clipLeft[6] = clipX;
      clipWidth[6] = clipW;
      // The horizon image is cropped at the ground top or moved down to meet it. Example: top 40,
      // height 20, cellTimer 70 moves the top to 50. The move is written back into horizonTop.
      int horizonHeight = gameMenu.getFrameHeight(0);
      int horizonBottom = horizonTop + horizonHeight;
      if(horizonBottom > cellTimer) {
         horizonHeight = cellTimer - horizonTop;
         horizonBottom = cellTimer;
      }

      if(horizonBottom < cellTimer) {
         horizonTop += cellTimer - horizonBottom;
         horizonBottom = cellTimer;
      }

      // sky, scrolling background and horizon above the road
      if(clipWidth[6] > 0) {
         resetClip();
         // A vertical offset exposes a band above or below the 160-line view, which is filled with
         // a flat color.
         if(subSelection > 0) {
            graphics.setColor(skyColor);
            graphics.fillRect(0 - menuSelection, 0 - subSelection, 128, subSelection);
         } else if(subSelection < 0) {
            graphics.setColor(colorJ);
            graphics.fillRect(0 - menuSelection, 160, 128, -subSelection);
         }

         graphics.clipRect(clipLeft[6], 0, clipWidth[6], 160);
         int height = backgroundImage.getHeight();
         int skyBottom = skyTop + height;
         // The sky image is cropped at the ground top and drawn only down to the horizon bottom.
         if(skyBottom > cellTimer) {
            height = cellTimer - skyTop;
            skyBottom = cellTimer;
         }

         if(skyTop > 0) {
            graphics.setColor(skyColor);
            graphics.fillRect(0 - menuSelection, 0, 128, Math.min(skyTop, cellTimer));
         }

         if(skyBottom >= horizonBottom) {
            height = horizonBottom - skyTop;
         }

         if(height > 0) {
            // The sky scrolls with wrap. With skyScrollX 30, columns 0 to 97 are drawn at x 30 and
            // columns 98 to 127 at x 0.
            graphics.drawRegion(backgroundImage, 0, 0, 128 - skyScrollX, height, 0, skyScrollX - menuSelection, skyTop, 0);
            graphics.drawRegion(backgroundImage, 128 - skyScrollX, 0, skyScrollX, height, 0, -menuSelection, skyTop, 0);
         }

         if(horizonHeight > 0) {
            int partX;
            int partW;
            // The horizon sprite is drawn at horizonScrollX and again 128 pixels to its left. Each
            // copy is clipped to its share of the remaining window.
            if(menuSelection + 128 < clipLeft[6]) {
               partX = clipLeft[6];
               partW = 0;
            } else {
               partX = Math.max(clipLeft[6], horizonScrollX - menuSelection);
               partW = Math.min(clipLeft[6] + clipWidth[6], menuSelection + 128) - partX;
            }

            resetClip();
            graphics.clipRect(partX, horizonTop, partW, horizonHeight);
            if(partW > 0) {
               gameMenu.paint(graphics, 0, horizonScrollX - menuSelection + 64, horizonTop, 0);
            }

            int wrapX;
            int wrapW;
            if(horizonScrollX - menuSelection < clipLeft[6]) {
               wrapX = clipLeft[6];
               wrapW = 0;
            } else {
               wrapX = Math.max(clipLeft[6], -menuSelection);
               wrapW = Math.min(clipLeft[6] + clipWidth[6], horizonScrollX - menuSelection) - wrapX;
            }

            resetClip();
            graphics.clipRect(wrapX, horizonTop, wrapW, horizonHeight);
            if(wrapW > 0) {
               gameMenu.paint(graphics, 0, -128 + horizonScrollX - menuSelection + 64, horizonTop, 0);
            }

            resetClip();
         }

         if(horizonBottom < cellTimer) {
            graphics.setColor(colorC);
            graphics.fillRect(0 - menuSelection, horizonBottom, 128, cellTimer - horizonBottom);
         }
      }

      // Other cars are drawn only while bonusCount is not 1; the player car is always drawn.
      if(enemyActive && bonusCount != 1) {
         drawCar(aiCar);
      }

      if(bossActive && bonusCount != 1) {
         drawCar(bossSprite);
      }

      drawCar(playerSprite);
      int wallLeft = 0;
      int wallRight = 0;
      int wallTop = 0;
      int hasPrevWall = 0;
      // A tenth of the X change over three rows; it shifts the far ends of the speed lines
      // sideways as the road curves.
      gridWidth = (colorTable2[3] - colorTable2[0]) / 10;

      // roadside objects and cars from far to near
      for(int row = 5; row >= 0; --row) {
         resetClip();
         graphics.clipRect(clipLeft[row], 0, clipWidth[row], clipBottom[row]);
         int seg = blockIndex[row];
         int worldX = colorTable2[row];
         int worldZ = indexTable[row];
         int worldY = countTable[row];
         int projScale = hitboxW[row];
         int fog;
         if(worldZ > colorE) {
            fog = (worldZ - colorE << 8) / (6144 - colorE);
         } else {
            fog = 0;
         }

         // Segment 0 and the two highlight segments get a flat quad on the road from two
         // triangles. Its far end is lengthTable[row]*30, passed through fromFixed, beyond the
         // row's depth.
         if((seg == 0 || seg == colorHighlightA || seg == colorHighlightB) && worldZ > 500) {
            int markColor;
            if(seg == colorHighlightA) {
               markColor = 65280;
            } else if(seg == colorHighlightB) {
               markColor = 16711680;
            } else {
               markColor = 12303813;
            }

            if(fog > 0) {
               markColor = blendColor(colorD, markColor, fog);
            }

            int leftTrim = mapData[row] & 3;
            int rightTrim = mapData[row] >> 2 & 3;
            int halfWidth = activeCount;
            int leftX = colorTable2[row] + (1 - leftTrim) * -halfWidth;
            int rightX = colorTable2[row] + (1 - rightTrim) * halfWidth;
            int depth = indexTable[row];
            // Depth 1 stands in for 0 so the division cannot fault.
            if(depth == 0) {
               depth = 1;
            }

            int nearScale = FixedMath.toFixed(cameraHeight) / depth;
            int nearLeftX = 64 + FixedMath.fromFixed(leftX * nearScale);
            int nearRightX = 64 + FixedMath.fromFixed(rightX * nearScale);
            int nearY = gameFlag - FixedMath.fromFixed(countTable[row] * nearScale);
            int farDepth = FixedMath.fromFixed(lengthTable[row] * 30) + indexTable[row];
            if(farDepth == 0) {
               farDepth = 1;
            }

            int farScale = FixedMath.toFixed(cameraHeight) / farDepth;
            int farLeftX = 64 + FixedMath.fromFixed(leftX * farScale);
            int farRightX = 64 + FixedMath.fromFixed(rightX * farScale);
            int farY = gameFlag - FixedMath.fromFixed(countTable[row] * farScale);
            graphics.setColor(markColor);
            graphics.fillTriangle(nearLeftX, nearY, farLeftX, farY, farRightX, farY);
            graphics.fillTriangle(nearLeftX, nearY, farRightX, farY, nearRightX, nearY);
         }

         // checkered banner over the start line
         if(seg == 0 && worldZ > 500) {
            int topWorldY = worldY + 800;
            int bottomWorldY = worldY + 500;
            int leftX = colorTable[row];
            int rightX = leftX + pathDir[row];
            int topY = gameFlag - (topWorldY * projScale >> 12);
            int bottomY = gameFlag - (bottomWorldY * projScale >> 12);
            for(int band = 0; band < 2 && playerSprite.lap > 0 && playerSprite.segment > 20; ++band) {
               int color = band & 1;
               for(int cell = 0; cell < 8; ++cell) {
                  if(color == 0) {
                     graphics.setColor(0);
                  } else {
                     graphics.setColor(16777215);
                  }

                  fillBox(((rightX - leftX) * cell >> 3) + leftX, ((bottomY - topY) * band >> 1) + topY, (rightX - leftX >> 3) + 1,
                        (bottomY - topY >> 1) + 1);
                  // Colors alternate along a band, and each band starts on its own parity, which
                  // gives the checkerboard.
                  color = color + 1 & 1;
               }
            }

            if(playerSprite.lap > 0 && playerSprite.segment > 20) {
               graphics.setColor(0);
               graphics.drawLine(leftX, topY, leftX, brightness[row]);
               graphics.drawLine(rightX, topY, rightX, brightness[row]);
            }
         }

         byte flags = compressedData[seg];
         if(flags != 0 && (flags & 192) == 192) {
            int leftX;
            int rightX;
            int topY;
            if(row == 0) {
               leftX = 0 - menuSelection;
               rightX = 128 - menuSelection;
               topY = 0;
            } else {
               leftX = colorTable[row];
               rightX = leftX + pathDir[row];
               topY = gameFlag - ((worldY + bonusMax) * projScale >> 12);
            }

            // Joins this row to the farther row drawn just before it. The top face runs between
            // their top lines, and side faces fill outside the farther span down to its road line.
            if(hasPrevWall != 0) {
               int sideColor;
               int topColor;
               if((seg & 1) == 0) {
                  sideColor = scoreCount;
                  topColor = comboTimer;
               } else {
                  sideColor = comboMax;
                  topColor = chainCount;
               }

               if(fog > 0) {
                  sideColor = blendColor(colorD, sideColor, fog);
                  topColor = blendColor(colorD, topColor, fog);
               }

               int nextY = brightness[row + 1];
               graphics.setColor(topColor);
               fillBlock(leftX, topY, rightX - leftX, wallTop - topY);
               graphics.setColor(sideColor);
               fillBlock(leftX, wallTop, wallLeft - leftX, nextY - wallTop);
               fillBlock(wallRight, wallTop, rightX - wallRight, nextY - wallTop);
            }

            wallLeft = leftX;
            wallRight = rightX;
            wallTop = topY;
            hasPrevWall = 1;
            // Flag bit 4 adds pillars bridgeWidth/1024 of the span wide on both sides, plus a beam
            // reaching bonusCount2/bonusMax of the span height above the top. The following row
            // then starts a new structure instead of joining this one.
            if((flags & 16) != 0) {
               int pillarW = (rightX - leftX) * bridgeWidth >> 10;
               int baseY = brightness[row];
               int pillarTop = topY - (baseY - topY) * bonusCount2 / bonusMax;
               int pillarColor = bridgeColor;
               if(fog > 0) {
                  pillarColor = blendColor(colorD, pillarColor, fog);
               }

               graphics.setColor(pillarColor);
               fillBlock(leftX - pillarW, pillarTop, pillarW, baseY - pillarTop);
               fillBlock(rightX, pillarTop, pillarW, baseY - pillarTop);
               fillBlock(leftX, pillarTop, rightX - leftX, topY - pillarTop);
               hasPrevWall = 0;
            }
         }

         short objectCode = bulletPatterns[seg];
         if(objectCode != 0 && worldZ > 500) {
            // shape made of color, box, triangle and line commands
            if((objectCode & 61440) == 12288 && row != 0 && row < 6) {
               int mirrored = (objectCode & 2048) != 0 ? 1 : 0;
               int shapeIndex = objectCode & 2047;
               for(int part = 0; part < bossData[shapeIndex]; ++part) {
                  short[] cmd = animFrames[shapeIndex][part];
                  if(cmd[0] == 0) {
                     // Example: bytes 255, 128, 0 give 16744448.
                     int color = cmd[3] + (cmd[2] << 8) + (cmd[1] << 16);
                     if(fog != 0) {
                        color = blendColor(colorD, color, fog);
                     }

                     graphics.setColor(color);
                  } else if(cmd[0] == 1) {
                     int rightWorldX;
                     int leftWorldX;
                     if(mirrored != 0) {
                        rightWorldX = -cmd[1] + worldX;
                        leftWorldX = rightWorldX - cmd[3];
                     } else {
                        leftWorldX = cmd[1] + worldX;
                        rightWorldX = leftWorldX + cmd[3];
                     }

                     int bottomWorldY = cmd[2] + worldY;
                     int topWorldY = bottomWorldY + cmd[4];
                     int x1 = 64 + (leftWorldX * projScale >> 12);
                     int x2 = 64 + (rightWorldX * projScale >> 12);
                     int y1 = gameFlag - (topWorldY * projScale >> 12);
                     int y2 = gameFlag - (bottomWorldY * projScale >> 12);
                     if(row == 1) {
                        fillBlock(x1, y1, x2 - x1, y2 - y1);
                     } else {
                        // The nearest object row uses fillBlock; farther rows use fillNarrowBlock
                        // with a width of at least 1.
                        fillNarrowBlock(x1, y1, x2 - x1 > 0 ? x2 - x1 : 1, y2 - y1);
                     }
                  } else if(cmd[0] == 2) {
                     // The top two bits of a 16-bit Y pick a row offset and the low 13 bits hold
                     // the height. Example: 16384+300 means one row farther at height 300.
                     int rowA = row + (cmd[2] >> 14);
                     int rowB = row + (cmd[4] >> 14);
                     int rowC = row + (cmd[6] >> 14);
                     // Every point's row must have been projected. The nonzero scale check below
                     // rejects rows beyond the near plane.
                     if(rowA < 6 && rowB < 6 && rowC < 6) {
                        int scaleA = hitboxW[rowA];
                        int scaleB = hitboxW[rowB];
                        int scaleC = hitboxW[rowC];
                        if(scaleA != 0 && scaleB != 0 && scaleC != 0) {
                           int yA = (cmd[2] & 8191) + countTable[rowA];
                           int yB = (cmd[4] & 8191) + countTable[rowB];
                           int yC = (cmd[6] & 8191) + countTable[rowC];
                           int xA;
                           int xB;
                           int xC;
                           if(mirrored != 0) {
                              xA = -cmd[1] + colorTable2[rowA];
                              xB = -cmd[3] + colorTable2[rowB];
                              xC = -cmd[5] + colorTable2[rowC];
                           } else {
                              xA = cmd[1] + colorTable2[rowA];
                              xB = cmd[3] + colorTable2[rowB];
                              xC = cmd[5] + colorTable2[rowC];
                           }

                           drawTriangle(64 + (xA * scaleA >> 12), gameFlag - (yA * scaleA >> 12), 64 + (xB * scaleB >> 12),
                                 gameFlag - (yB * scaleB >> 12), 64 + (xC * scaleC >> 12), gameFlag - (yC * scaleC >> 12));
                        }
                     }
                  } else if(cmd[0] == 3) {
                     int rowA = row + (cmd[2] >> 14);
                     int rowB = row + (cmd[4] >> 14);
                     if(rowA <= 6 && rowB <= 6) {
                        int scaleA = hitboxW[rowA];
                        int scaleB = hitboxW[rowB];
                        if(scaleA != 0 && scaleB != 0) {
                           int yA = (cmd[2] & 8191) + countTable[rowA];
                           int yB = (cmd[4] & 8191) + countTable[rowB];
                           int xA;
                           int xB;
                           if(mirrored != 0) {
                              xA = -cmd[1] + colorTable2[rowA];
                              xB = -cmd[3] + colorTable2[rowB];
                           } else {
                              xA = cmd[1] + colorTable2[rowA];
                              xB = cmd[3] + colorTable2[rowB];
                           }

                           int scrXA = 64 + (xA * scaleA >> 12);
                           int scrXB = 64 + (xB * scaleB >> 12);
                           int scrYA = gameFlag - (yA * scaleA >> 12);
                           int scrYB = gameFlag - (yB * scaleB >> 12);
                           graphics.drawLine(scrXA, scrYA, scrXB, scrYB);
                        }
                     }
                  }
               }
            }

            // box standing beside the road, drawn with its visible side face
            if((objectCode & 61440) == 8192) {
               if(row >= 5) {
                  continue;
               }

               int mirrored = (objectCode & 2048) != 0 ? 1 : 0;
               int shapeIndex = objectCode & 2047;
               int offsetX = activeCount + hueShift;
               short boxWidth = paletteA[shapeIndex];
               if(mirrored != 0) {
                  offsetX = -offsetX - boxWidth;
               }

               int farOffsetX = offsetX + boxWidth;
               int leftScrX = 64 + ((worldX + offsetX) * projScale >> 12);
               int rightScrX = 64 + ((worldX + farOffsetX) * projScale >> 12);
               int topScrY = gameFlag - ((worldY + itemFlags[shapeIndex]) * projScale >> 12);
               int bottomScrY = gameFlag - (worldY * projScale >> 12);
               int nextScale = hitboxW[row + 1];
               int nextWorldY = countTable[row + 1];
               int nextTopY = gameFlag - ((nextWorldY + itemFlags[shapeIndex]) * nextScale >> 12);
               int nextBottomY = gameFlag - (nextWorldY * nextScale >> 12);
               // The front face is passed to blendColor with black and weight fontSize, then
               // fogged.
               int faceColor = blendColor(palette[shapeIndex], 0, fontSize);
               if(fog != 0) {
                  faceColor = blendColor(colorD, faceColor, fog);
               }

               graphics.setColor(faceColor);
               fillBox(leftScrX, topScrY, rightScrX - leftScrX, bottomScrY - topScrY);
               int nextRightX = 64 + ((colorTable2[row + 1] + farOffsetX) * nextScale >> 12);
               int nextLeftX = 64 + ((colorTable2[row + 1] + offsetX) * nextScale >> 12);
               // Only the side facing the camera is drawn. If the far right edge sticks out, the
               // right side is drawn with a white blend; otherwise the left side is drawn with a
               // black blend.
               if(nextRightX > rightScrX) {
                  int sideColor = blendColor(palette[shapeIndex], 16777215, charSpacing);
                  if(fog != 0) {
                     sideColor = blendColor(colorD, sideColor, fog);
                  }

                  graphics.setColor(sideColor);
                  drawTriangle(rightScrX, topScrY, nextRightX, nextTopY, rightScrX, bottomScrY);
                  drawTriangle(nextRightX, nextTopY, rightScrX, bottomScrY, nextRightX, nextBottomY);
               } else {
                  int sideColor = blendColor(palette[shapeIndex], 0, lineHeight);
                  if(fog != 0) {
                     sideColor = blendColor(colorD, sideColor, fog);
                  }

                  graphics.setColor(sideColor);
                  drawTriangle(nextLeftX, nextTopY, leftScrX, topScrY, nextLeftX, nextBottomY);
                  drawTriangle(leftScrX, topScrY, nextLeftX, nextBottomY, leftScrX, bottomScrY);
               }
            }
         }

         // Back cars of a row are painted before its front cars.
         if(row <= 12) {
            Car[] backCars = cellGrid2[row];
            short backCount = cellValues[row];
            for(int k = 0; k < backCount; ++k) {
               backCars[k].paintBack();
            }

            Car[] frontCars = cellGrid[row];
            short frontCount = cellStates[row];
            for(int k = 0; k < frontCount; ++k) {
               frontCars[k].paint();
            }
         }
      }

      resetClip();
      int displaySpeed = toDisplaySpeed(playerSprite.speed);
      // speed lines around the screen at high speed
      if(displaySpeed >= (altMode ? 210 : 130) || gameOver) {
         resetClip();
         Sprite.drawFrame(graphics, 1 - menuSelection, 1 - subSelection, 126, 158);
         for(int line = 0; line < 10; ++line) {
            // Direction of line k from its angle; 512 steps earlier in the 2048-step table gives
            // the X component.
            int dirX = FixedMath.sinTable[512 - gridValues[line][0] & 2047] << 4;
            int dirY = FixedMath.sinTable[gridValues[line][0] & 2047] << 4;
            // Example: shift 0 and gridValues[k][1] 50 give length 6. The inner end is 16 times
            // farther out than a unit step, so lines run from off-screen in toward the center.
            int length = (40 - speedLineShift + gridValues[line][1]) / 15;
            if(gameOver) {
               graphics.setColor(16711680);
            } else if(gridValues[line][0] >= 624 && gridValues[line][0] <= 1416) {
               graphics.setColor(colorH);
            } else {
               graphics.setColor(colorI);
            }

            graphics.drawLine(64 + (dirX << 4 >> 12), 90 + speedLineShift + (dirY << 4 >> 12), 64 + gridWidth + (dirX * length >> 12),
                  90 + speedLineShift + (dirY * length >> 12));
         }
      }
   }
}
