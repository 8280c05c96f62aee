/*
 * Loads one isometric map level from a record stream into bit-packed per-tile arrays and a table
 * of room nodes with roof outlines. The arrays hold floor and wall sprites, room membership, wall
 * storeys, object chains, triggers and timed effects. After reading, post-passes group rooms, cut
 * doors, replay deferred records and restyle floors. Each paint centres on the focus object, blits
 * a floor cache scrolled as a ring buffer, walks the visible tile rows in painter's order drawing
 * walls, object chains and effects, then draws roofs and overlays. advanceTime hides the roof
 * group under object 1, and helper methods rebuild PNG bytes, recolour palettes and mirror pixel
 * rows, rewriting their checksums.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IsometricEngine {
   /**
    * Per-frame list of tile indices whose object chains drawTerrain draws, in walk order and ended
    * by -1; it is sized in load to the object count.
    */
   private short[] drawQueue;
   /**
    * Sprites standing on roofs, packed as frame << 24 | node << 16 | tileX << 8 | tileY;
    * roofItemCount counts the used entries.
    */
   private int[] roofItems;
   private int roofItemCount;
   /**
    * Window wall sprites in pairs per wall kind: index kind * 2 is the normal window piece and
    * kind * 2 + 1 an alternative, -1 where there is none.
    */
   private static final byte[] windowWalls = new byte[]{4, 4, 5, 5, 23, 23, 24, 23, 23, 23, 25, 25, 26, 26, -1, -1};
   private static final byte[] outerWalls;
   private static final byte[] floorSprites;
   private static final byte[] innerWalls;
   /**
    * Room rectangles queued for floor restyling, five ints each (x, y, w, h, height);
    * processRegions consumes them and drops the array.
    */
   private int[] pendingRects;
   private int pendingCount;
   /**
    * Pairs of (floor sprite, replacement) applied below each queued room; no replacement value
    * appears as a source, so applying the pairs in order never chains one change into another.
    */
   private static byte[][] floorReplacements;
   /**
    * Object the camera centres on; load sets it to 1.
    */
   public int focusIndex;
   /**
    * Object pointed at by the off-screen arrow, 0 for none; a type 21 record sets it during load.
    */
   public int selectedObject;
   public boolean dimmed;
   /**
    * Game time until which centerView adds random jitter to the scroll.
    */
   private int shakeUntil;
   /**
    * When set, the next paint fills the map area white instead of drawing, then clears the flag.
    */
   private boolean whiteFlash;
   public Random random;
   /**
    * Scratch corner coordinates of the roof polygon being filled; static, so every instance shares
    * them.
    */
   private static int[] screenX;
   private static int[] screenY;
   /**
    * Raw records of types 9, 27 and 29 kept during load, each with its type in byte 0, replayed
    * once all rooms exist.
    */
   private byte[][] deferredRecords;
   private int deferredCount;
   private int shiftedCount;
   /**
    * Entries diff << 16 | obj for mirrored objects whose footprint must move diff tiles along x
    * after load.
    */
   private int[] shiftedObjects;
   /**
    * Door openings read from type 52 records, six ints each: x, y, w, h, height and a locked flag.
    */
   private int[][] doorRequests;
   /**
    * Floor cache size in 14-pixel cells; initBuffer makes it at least one cell larger than the
    * view per axis so a tile-aligned origin still covers the view.
    */
   private int viewCols;
   private int viewRows;
   /**
    * Floor cache image. bufferOrigin is the map pixel its unshifted top-left stands for,
    * bufferShift counts the cells it has been rolled as a ring, and bufferSpan is the width or
    * height up to which the newer, wrapped cells reach.
    */
   private Image buffer;
   private Graphics bufferGraphics;
   private int bufferOriginX;
   private int bufferOriginY;
   private int bufferShiftX;
   private int bufferShiftY;
   private int bufferSpanX;
   private int bufferSpanY;
   /**
    * Map coordinates shown at cache column 0 (dirtyLeft) and at column bufferSpanX (dirtyRight),
    * and likewise for rows, so a strip scrolled in can be redrawn in two pieces on either side of
    * the seam.
    */
   private int dirtyLeft;
   private int dirtyRight;
   private int dirtyTop;
   private int dirtyBottom;
   /**
    * Forces the next drawScrolled to redraw the whole cache; load, initBuffer and openLockedDoor
    * set it.
    */
   public boolean needsRedraw;
   /**
    * Clock in the same units as effect expiries, delays and animation phases; load starts it at
    * 128.
    */
   private int gameTime;
   /**
    * Lookup table for computeCrc.
    */
   private int[] crcTable;
   /**
    * Entries floorSprite << 16 | tile for locked doors; maps of at most 255 x 255 tiles keep every
    * tile index within the low 16 bits.
    */
   private int[] lockedDoors;
   private int lockedDoorCount;
   public int viewWidth;
   public int viewHeight;
   /**
    * Left edge of the map view and height of the strip above it that the map never draws into;
    * load sets 0 and 36.
    */
   private int viewLeft;
   private int topMargin;
   /**
    * Room node table, 16 ints per node with node 0 left empty: [0] roof group, [1..8] four corners
    * as screen coordinates in the high halves, where the low halves of corners 0 and 1 hold x, y,
    * width and depth, [9] roof colour, [10] storey count, [11] lit flag, [12] floor sprite.
    */
   private int[] nodes;
   /**
    * Per roof group, nonzero when that group's roof is drawn; group 0, where tiles with no node
    * lead, is only ever set to 0.
    */
   private int[] roofShown;
   private int groupCount;
   private int nodeCount;
   private int[] roofColors;
   /**
    * Tiles just beyond single-tile openings, packed x << 16 | y.
    */
   private int[] edgeQueue;
   private int edgeCount;
   private Image[] sprites;
   /**
    * Per frame slot: the low nibble is a load request (3, or 4 when dimmed), bits 4..11 and 12..19
    * hold the x and y draw offsets stored plus 127.
    */
   private int[] frameFlags;
   /**
    * First frame slot and frame count of each sprite set.
    */
   private short[] spriteBase;
   private short[] spriteCounts;
   /**
    * Object records shared with ally: [0] type in bits 0..7, state byte in bits 16..23, footprint
    * size minus one in bits 24..27 (x) and 28..31 (y); [1] and [2] position with 13 fractional
    * bits; [3] facing in bits 0..3, next object on the same tile in bits 4..15, frame 16..22,
    * sprite 23..29, mirror bit 30 and queued bit 31.
    */
   private int[][] objects;
   /**
    * Per tile: three bits per storey from bit 0 (4 wall present, 2 +x face shown, 1 +y face
    * shown), a 7-bit sprite per storey from bit 9 where the storey-0 field doubles as the floor
    * sprite, an overlay from bit 23 and the blocked bit 30.
    */
   private int[] tileFlags;
   /**
    * Per tile: two node bytes (bits 0..7 and 8..15, each a 6-bit node id plus flag 64 for roofed
    * interior or 128 for edge), storey count in bits 16..17, locked-door bit 18, obstacle bit 19,
    * and from bit 20 the first object of the tile's chain.
    */
   public int[] tileOwners;
   /**
    * Per tile: trigger id in bits 0..6, two 3-bit bullet hit counters at bits 7 and 10, and for
    * timed effects an expiry time in bits 0..27 with its kind in bits 28..31.
    */
   private int[] tileEffects;
   /**
    * Map size in pixels and the x of tile column 0 on row 0, all derived in load from the map
    * dimensions.
    */
   private int mapPixelWidth;
   private int originX;
   private int mapPixelHeight;
   /**
    * Smallest scrollY allowed; buildWall lowers it below 0 so walls near the top of the map stay
    * reachable.
    */
   private int minScrollY;
   private int scrollX;
   private int scrollY;
   /**
    * Row range filled by computeRowRange; copyRegion advances firstRow as it draws, so the pair is
    * valid only until the next range is computed.
    */
   private int firstRow;
   private int lastRow;
   private Ally ally;
   private int occludedCount;
   /**
    * Per-frame entries frame | obj << 16 for units that get a marker drawn over them.
    */
   private int[] occludedUnits;
   private int targetScreenX;
   private int targetScreenY;
   private int targetFrame;
   private boolean targetShown;
   private short[] sineTable;
   public int mapWidth;
   public int mapHeight;
   /**
    * Two ints per map row: first and last visible column, rewritten by every computeRowRange.
    */
   private int[] rowSpans;

   /**
    * Shares frame tables and screen size from ally; the object, sprite and tile arrays arrive
    * later in load.
    */
   public IsometricEngine(Ally ally) {
      this.ally = ally;
      this.frameFlags = ally.frameFlags;
      this.spriteBase = ally.frameBase;
      this.spriteCounts = ally.frameCount;
      this.viewWidth = Ally.screenWidth;
      this.viewHeight = Ally.screenHeight;
      this.crcTable = buildCrcTable();
      int sin = 0;
      int cos = 16384;
      this.sineTable = new short[256];

      // incremental rotation builds a 256 step sine table scaled by 16384
      for(int step = 0; step < 256; ++step) {
         this.sineTable[step] = (short)sin;
         // Each step turns the vector by about 2π / 256 radians, since 402 / 16384 ≈ 0.0245;
         // updating cos before using it for sin keeps the amplitude from drifting.
         cos -= sin * 402 >> 14;
         sin += cos * 402 >> 14;
      }

      this.roofColors = new int[2];
      screenX = new int[4];
      screenY = new int[4];
   }

   /**
    * Links obj into the chain of the tile under its position and returns that tile index, or 0
    * when an exception such as a position off the map occurs. obj's next field must be zero on
    * entry because links are ORed in, which releaseTile ensures; moving an object therefore means
    * release, change the position, then claim.
    */
   public final int claimTile(int obj) {
      try {
         // Shifting by 13 drops the fraction: x 20480 lies on tile 2.
         int tileX = this.objects[obj][1] >> 13;
         int tileY = this.objects[obj][2] >> 13;
         int tile = tileY * this.mapWidth + tileX;
         int head;
         if((head = this.tileOwners[tile] >> 20) != 0) {
            // Types 42 and above always go to the end of the chain.
            if((this.objects[obj][0] & 0xff) >= 42) {
               int last = this.findPredecessor(head, 0);
               this.objects[last][3] |= obj << 4;
               return tile;
            }

            // Ordering compares obj's x fraction with the y fraction of chained objects; types
            // below 39 use their state byte, other types count as having a nonzero state.
            int fracX = this.objects[obj][1] & 0x1fff;
            int headFracY = this.objects[head][2] & 0x1fff;
            int state = 65536;
            if((this.objects[obj][0] & 0xff) < 39) {
               state = this.objects[obj][0] & 0xff0000;
            }

            int headState = 65536;
            if((this.objects[head][0] & 0xff) < 39) {
               headState = this.objects[head][0] & 0xff0000;
            }

            // obj goes after the head when its state is nonzero and its x fraction is at least the
            // head's y fraction, or when the head's state is zero; otherwise it becomes the new
            // head below.
            if(state != 0 && (fracX >= headFracY || headState == 0)) {
               int prev = head;

               for(int next = this.getNextObject(prev); next != 0; next = this.getNextObject(prev)) {
                  int nextFracY = this.objects[next][2] & 0x1fff;
                  int nextState = 65536;
                  if((this.objects[next][0] & 0xff) < 39) {
                     nextState = this.objects[next][0] & 0xff0000;
                  }

                  // Insert before the first follower whose y fraction exceeds obj's x fraction and
                  // whose state is nonzero.
                  if(state == 0 || fracX < nextFracY && nextState != 0) {
                     this.objects[prev][3] &= ~0xfff0;
                     this.objects[prev][3] |= obj << 4;
                     this.objects[obj][3] |= next << 4;
                     return tile;
                  }

                  prev = next;
               }

               // No such follower, so obj goes at the end.
               this.objects[prev][3] |= obj << 4;
               return tile;
            }

            // New head: keep bits 0..19 and store obj in the head field, the old head following
            // it.
            this.tileOwners[tile] &= 0xfffff;
            this.tileOwners[tile] |= obj << 20;
            this.objects[obj][3] |= head << 4;
            return tile;
         }

         this.tileOwners[tile] |= obj << 20;
         return tile;
      } catch (Exception e) {
         return 0;
      }
   }

   /**
    * Unlinks obj from its tile chain and clears its next field so claimTile can relink it. For
    * types whose unitDefs[type][1] is 0 it also clears the blocked and obstacle bits over the
    * footprint through markBlocked mode 10, which applies even on wall tiles.
    */
   public final void releaseTile(int obj) {
      try {
         int[] data;
         int tileX = (data = this.objects[obj])[1] >> 13;
         int tileY = data[2] >> 13;
         int tile = tileY * this.mapWidth + tileX;
         int head = this.tileOwners[tile] >> 20;
         int next = this.getNextObject(obj);
         if(obj == head) {
            this.tileOwners[tile] &= 0xfffff;
            this.tileOwners[tile] |= next << 20;
         } else {
            int prev = this.findPredecessor(head, obj);
            this.objects[prev][3] &= ~0xfff0;
            this.objects[prev][3] |= next << 4;
         }

         data[3] &= ~0xfff0;
         int type = this.objects[obj][0] & 0xff;
         if(this.ally.unitDefs[type][1] == 0) {
            // The footprint spans sizeX + 1 by sizeY + 1 tiles ending at the object's own tile, so
            // its top-left is the tile minus the stored sizes.
            int sizeX = (this.objects[obj][0] & 0xf000000) >> 24;
            int sizeY = (this.objects[obj][0] & 0xf0000000) >> 28;
            this.markBlocked(tileX - sizeX, tileY - sizeY, sizeX + 1, sizeY + 1, 10);
         }
      } catch (Exception e) {
      }
   }

   // returns the object in the chain whose successor is target
   private final int findPredecessor(int obj, int target) {
      int next;
      if((next = this.getNextObject(obj)) == target) {
         return obj;
      }
      // Recursion depth equals target's position in the chain; target 0 yields the chain's last
      // element, as claimTile uses it.
      return this.findPredecessor(next, target);
   }

   /**
    * Sizes the floor cache in whole 14-pixel cells plus a spare per axis: width 176 gives 176 / 14
    * = 12, plus one, plus one more for the 8-pixel remainder, 14 columns or 196 pixels. The image
    * is created only once and kept, so later view sizes must not exceed the first.
    */
   public final void initBuffer() {
      int height = this.viewHeight;
      int width = this.viewWidth;
      int areaHeight = height - this.topMargin;
      this.viewCols = width / 14 + 1;
      this.viewRows = areaHeight / 14 + 1;
      if(width % 14 != 0) {
         ++this.viewCols;
      }

      if(areaHeight % 14 != 0) {
         ++this.viewRows;
      }

      if(this.buffer == null && this.bufferGraphics == null) {
         this.buffer = Image.createImage(this.viewCols * 14, this.viewRows * 14);
         this.bufferGraphics = this.buffer.getGraphics();
      }

      this.needsRedraw = true;
   }

   /**
    * Redraws the whole cache from a fresh tile-aligned origin and resets the ring so cache cell 0
    * again shows bufferOrigin with nothing wrapped.
    */
   private void refreshBuffer() {
      this.recenterBuffer();
      this.copyRegion(this.bufferOriginX, this.bufferOriginY, this.buffer.getWidth(), this.buffer.getHeight(), this.bufferGraphics, 0, 0);
      this.bufferShiftX = 0;
      this.bufferShiftY = 0;
      this.bufferSpanX = this.buffer.getWidth();
      this.bufferSpanY = this.buffer.getHeight();
      this.dirtyLeft = this.bufferOriginX;
      this.dirtyTop = this.bufferOriginY;
      this.dirtyRight = this.bufferOriginX + this.buffer.getWidth();
      this.dirtyBottom = this.bufferOriginY + this.buffer.getHeight();
      this.needsRedraw = false;
   }

   /**
    * Rounds the scroll position to a multiple of 14, e.g. scrollX 45 gives origin 42, leaving 3
    * pixels for the blit offset.
    */
   private void recenterBuffer() {
      this.centerView(false);
      this.bufferOriginX = this.scrollX / 14 * 14;
      this.bufferOriginY = this.scrollY / 14 * 14;
   }

   /**
    * Blits the floor cache for the current scroll. Without a pending full redraw it first rolls
    * the cache one 14-pixel cell at a time toward the scroll position, redrawing only the strip
    * that enters into the slot of the strip that leaves, so the image becomes a ring with a seam
    * bufferShift cells in; it then draws the image up to four times so the pieces on both sides of
    * each seam line up on screen.
    */
   private void drawScrolled(Graphics g) {
      int width = this.buffer.getWidth();
      int height = this.buffer.getHeight();
      int offsetX;
      int offsetY;
      if(this.needsRedraw) {
         this.refreshBuffer();
         // After a full refresh the cache is unshifted, so only the sub-cell offset remains.
         offsetX = this.scrollX - this.bufferOriginX;
         offsetY = this.scrollY - this.bufferOriginY;
      } else {
         int dx = this.scrollX - this.bufferOriginX;
         int dy = this.scrollY - this.bufferOriginY;
         // One step per whole cell of offset, plus one when the scroll is left of or above the
         // origin, since the origin must not pass the scroll: dx -3 gives one step left, dx 30 two
         // steps right.
         int stepsX = Math.abs(dx) / 14;
         int stepsY = Math.abs(dy) / 14;
         if(dx < 0) {
            ++stepsX;
         }

         if(dy < 0) {
            ++stepsY;
         }

         for(; stepsX > 0; --stepsX) {
            int srcX;
            int destX;
            // Moving right, the column just past the cache's right edge (srcX) is drawn into the
            // slot at cell bufferShift, which holds the column that scrolls out.
            if(dx >= 14) {
               srcX = this.bufferOriginX + width;
               destX = this.bufferShiftX * 14;
               this.dirtyRight += 14;
               this.bufferSpanX = destX + 14;
               this.bufferOriginX += 14;
               if(this.bufferShiftX == 0) {
                  this.dirtyLeft = srcX;
                  this.dirtyRight = this.bufferOriginX;
               } else if(this.bufferShiftX < 0) {
                  destX += width;
                  this.bufferSpanX += width;
               }

               ++this.bufferShiftX;
            } else {
               // Moving left, the new column at the new origin goes into the slot just before the
               // seam, wrapping to the far end of the cache when the seam is at or left of 0.
               destX = this.bufferShiftX * 14 - 14;
               this.dirtyRight -= 14;
               this.bufferOriginX -= 14;
               if(this.bufferShiftX <= 0) {
                  destX += width;
                  if(this.bufferShiftX == 0) {
                     this.dirtyRight = this.bufferOriginX;
                  }
               }

               this.bufferSpanX = destX;
               --this.bufferShiftX;
               srcX = this.bufferOriginX;
            }

            // A seam that has travelled a whole cache width, or a span of 0, means the ring is
            // back in step with its origin, so it is reset to unshifted.
            if(this.bufferShiftX <= -this.viewCols || this.bufferShiftX >= this.viewCols || this.bufferSpanX == 0) {
               this.bufferShiftX = 0;
               this.bufferSpanX = width;
               this.dirtyLeft = this.bufferOriginX;
               this.dirtyRight = this.bufferOriginX + width;
            }

            // The strip is drawn in up to two pieces, above and below the horizontal seam, each
            // from the map rows that part of the cache currently shows.
            this.copyRegion(srcX, this.dirtyTop, 14, this.bufferSpanY, this.bufferGraphics, destX, 0);
            if(this.bufferSpanY < height) {
               this.copyRegion(srcX, this.dirtyBottom, 14, height - this.bufferSpanY, this.bufferGraphics, destX, this.bufferSpanY);
            }
         }

         // Same ring stepping for rows, with each new row split at the vertical seam.
         for(; stepsY > 0; --stepsY) {
            int srcY;
            int destY;
            if(dy >= 14) {
               srcY = this.bufferOriginY + height;
               this.dirtyBottom += 14;
               destY = this.bufferShiftY * 14;
               this.bufferSpanY = destY + 14;
               this.bufferOriginY += 14;
               if(this.bufferShiftY == 0) {
                  this.dirtyTop = srcY;
                  this.dirtyBottom = this.bufferOriginY;
               } else if(this.bufferShiftY < 0) {
                  destY += height;
                  this.bufferSpanY += height;
               }

               ++this.bufferShiftY;
            } else {
               this.dirtyBottom -= 14;
               destY = this.bufferShiftY * 14 - 14;
               this.bufferOriginY -= 14;
               if(this.bufferShiftY <= 0) {
                  destY += height;
                  if(this.bufferShiftY == 0) {
                     this.dirtyBottom = this.bufferOriginY;
                  }
               }

               this.bufferSpanY = destY;
               --this.bufferShiftY;
               srcY = this.bufferOriginY;
            }

            if(this.bufferShiftY <= -this.viewRows || this.bufferShiftY >= this.viewRows || this.bufferSpanY == 0) {
               this.bufferShiftY = 0;
               this.bufferSpanY = height;
               this.dirtyTop = this.bufferOriginY;
               this.dirtyBottom = this.bufferOriginY + height;
            }

            this.copyRegion(this.dirtyLeft, srcY, this.bufferSpanX, 14, this.bufferGraphics, 0, destY);
            if(this.bufferSpanX < width) {
               this.copyRegion(this.dirtyRight, srcY, width - this.bufferSpanX, 14, this.bufferGraphics, this.bufferSpanX, destY);
            }
         }

         offsetY = this.scrollY - this.bufferOriginY;
         offsetX = this.scrollX - this.bufferOriginX;
      }

      // Shifting the image by bufferShift cells puts the seam at the screen edge; wrapX and wrapY
      // are where the other side of each seam must be drawn.
      int drawX = -this.bufferShiftX * 14 - offsetX;
      int drawY = -this.bufferShiftY * 14 - offsetY + this.topMargin;
      int wrapY;
      if(this.bufferShiftY >= 0) {
         wrapY = drawY + height;
      } else {
         wrapY = drawY - height;
      }

      g.drawImage(this.buffer, drawX, drawY, Graphics.TOP | Graphics.LEFT);
      if(wrapY < this.viewHeight) {
         g.drawImage(this.buffer, drawX, wrapY, Graphics.TOP | Graphics.LEFT);
      }

      int wrapX;
      if(this.bufferShiftX >= 0) {
         wrapX = drawX + width;
      } else {
         wrapX = drawX - width;
      }

      if(wrapX < this.viewWidth) {
         g.drawImage(this.buffer, wrapX, drawY, Graphics.TOP | Graphics.LEFT);
         if(wrapY < this.viewHeight) {
            g.drawImage(this.buffer, wrapX, wrapY, Graphics.TOP | Graphics.LEFT);
         }
      }
   }

   /**
    * Redraws the floor of map-pixel rectangle (x, y, w, h) into g at (destX, destY):
    * computeRowRange picks the covered tiles, the area is cleared to a fixed colour, and every
    * tile with no storey-0 wall gets its floor sprite and any overlay.
    */
   private void copyRegion(int x, int y, int w, int h, Graphics g, int destX, int destY) {
      this.computeRowRange(x, y, w, h);
      g.setClip(destX, destY, w, h);
      g.setColor(-15198444);
      g.fillRect(destX, destY, w, h);
      int shiftX = x - destX;
      int shiftY = y - destY;
      // rowSpans holds a start and an end column per row, two ints each.
      int rowBase = this.firstRow * this.mapWidth;
      int spanIndex = this.firstRow << 1;

      while(this.firstRow <= this.lastRow) {
         int col = this.rowSpans[spanIndex++];
         // Subtracting the shift turns map pixels into destination pixels.
         int px = this.mapOriginX(col, this.firstRow) - shiftX;
         int py = tilePixelY(col, this.firstRow) - shiftY;
         int tile = rowBase + col;
         // end is the tile index of the row's last visible column.
         int end = this.rowSpans[spanIndex++] - col + tile;

         for(; tile <= end; ++tile) {
            int flags;
            // Only tiles with no storey-0 wall bits show floor; the frame slot is the 7-bit sprite
            // from bit 9 plus 42, and an overlay from bit 23 plus 42 is placed by its stored
            // offsets minus 127.
            if(((flags = this.tileFlags[tile]) & 7) == 0) {
               g.drawImage(this.sprites[(flags >> 9 & 0x7f) + 42], px, py, Graphics.TOP | Graphics.LEFT);
               int overlay;
               if((overlay = flags >> 23 & 0x7f) != 0) {
                  overlay += 42;
                  int offsets;
                  int offsetY = (((offsets = this.frameFlags[overlay]) & 0xff000) >> 12) - 127;
                  g.drawImage(this.sprites[overlay], px + (((offsets & 0xff0) >> 4) - 127), py + offsetY, Graphics.TOP | Graphics.LEFT);
               }
            }

            // The next column of a row lies 14 pixels right and 7 down.
            px += 14;
            py += 7;
         }

         rowBase += this.mapWidth;
         ++this.firstRow;
      }
   }

   /**
    * Drops the per-level arrays; load must run again before any drawing or tile query.
    */
   public final void releaseData() {
      this.tileFlags = null;
      this.tileOwners = null;
      this.tileEffects = null;
      this.lockedDoors = null;
      this.nodes = null;
      this.roofShown = null;
      this.rowSpans = null;
      this.occludedUnits = null;
      this.objects = null;
      this.drawQueue = null;
      this.roofItems = null;
   }

   /**
    * Requests the floor frame and writes sprite into bits 9..15 of every tile in the rectangle
    * that has no storey-0 wall, so floors never replace a wall's sprite; there are no bounds
    * checks, so the rectangle must lie inside the map.
    */
   private void setFloor(int x, int y, int w, int h, int sprite) {
      int bottom = h + y;
      this.requestSpriteFrame(0, sprite);
      int bits = sprite << 9;

      for(; y < bottom; ++y) {
         int tile = y * this.mapWidth + x;

         for(int n = w; n > 0; --n) {
            if(!this.isBlockedAt(tile, 0)) {
               this.tileFlags[tile] &= ~0xfe00;
               this.tileFlags[tile] |= bits;
            }

            ++tile;
         }
      }
   }

   /**
    * Like setFloor for the overlay field: the mask 0x7fffff keeps only bits 0..22, so every bit
    * from 23 up, bit 30 included, is replaced by sprite << 23.
    */
   private void setOverlay(int x, int y, int w, int h, int sprite) {
      int bottom = h + y;
      this.requestSpriteFrame(0, sprite);
      int bits = sprite << 23;

      for(; y < bottom; ++y) {
         int tile = y * this.mapWidth + x;

         for(int n = w; n > 0; --n) {
            if(!this.isBlockedAt(tile, 0)) {
               this.tileFlags[tile] &= 0x7fffff;
               this.tileFlags[tile] |= bits;
            }

            ++tile;
         }
      }
   }

   /**
    * Marks a frame slot as wanted unless it already carries a request value: 4 while dimmed,
    * otherwise 3.
    */
   private void requestFrame(int frame) {
      if((this.frameFlags[frame] & 0xf) == 0) {
         this.frameFlags[frame] &= ~0xf;
         if(this.dimmed) {
            this.frameFlags[frame] |= 4;
            return;
         }

         this.frameFlags[frame] |= 3;
      }
   }

   /**
    * Stores node | flag into the node bytes of tiles in a rectangle. Mode 1 writes both bytes;
    * mode 2 writes only free (zero) bytes, into both when both are free and otherwise into the
    * free one, and adding 4 or 8 limits it to the upper (bits 8..15) or lower (bits 0..7) byte.
    * Single-row spans are dropped above the map and clipped in x, single-column spans dropped left
    * of it and clipped in y; larger rectangles are not clipped.
    */
   private void assignNode(int x, int y, int w, int h, int node, int flag, int mode) {
      int value = node | flag;
      if(h == 1) {
         if(y < 0) {
            return;
         }

         if(x < 0) {
            w += x;
            x = 0;
         }

         if(x + w > this.mapWidth) {
            w = this.mapWidth - x;
         }
      } else if(w == 1) {
         if(x < 0) {
            return;
         }

         if(y < 0) {
            h += y;
            y = 0;
         }

         if(y + h > this.mapHeight) {
            h = this.mapHeight - y;
         }
      }

      int row;
      int end = (row = y * this.mapWidth + x) + h * this.mapWidth;

      for(; row < end; row += this.mapWidth) {
         int tile = row;

         for(int n = w; n > 0; --n) {
            boolean apply = false;
            boolean upperFree = false;
            boolean lowerFree = false;
            int slot = mode;
            if((mode & 1) == 1) {
               apply = true;
            } else if((slot & 2) == 2) {
               if((this.tileOwners[tile] & 0xff00) == 0) {
                  upperFree = true;
               }

               if((this.tileOwners[tile] & 0xff) == 0) {
                  lowerFree = true;
               }

               if((slot & 4) == 4) {
                  if(upperFree) {
                     apply = true;
                  }
               } else if((slot & 8) == 8) {
                  if(lowerFree) {
                     apply = true;
                  }
               } else if(upperFree) {
                  apply = true;
                  if(!lowerFree) {
                     slot = 4;
                  }
               } else if(lowerFree) {
                  apply = true;
                  slot = 8;
               }
            }

            if(apply) {
               // The upper byte is written unless slot has 8 without 4; the lower byte is written
               // unless slot has 4.
               if((slot & 4) == 4 || (slot & 8) == 0) {
                  this.tileOwners[tile] &= ~0xff00;
                  this.tileOwners[tile] |= value << 8;
               }

               if((slot & 4) == 0) {
                  this.tileOwners[tile] &= ~0xff;
                  this.tileOwners[tile] |= value;
               }
            }

            ++tile;
         }
      }
   }

   // merges overlapping room nodes into shared groups
   private void computeGroups() {
      // Each node starts in its own group, its index. Rectangles that overlap or touch, bounds
      // counted inclusively so x 0 width 5 touches x 5, take the smaller group id, and passes
      // repeat until one changes nothing, so a run of touching rooms ends with the smallest id
      // among them; groupCount becomes the largest id plus one.
      int end = this.nodeCount << 4;
      boolean stable;

      do {
         stable = true;
         this.groupCount = 0;

         for(int nodeA = 16; nodeA < end; nodeA += 16) {
            int groupA = this.nodes[nodeA | 0];
            int ax = this.nodes[nodeA | 1] & 0xffff;
            int ay = this.nodes[nodeA | 2] & 0xffff;
            int aw = this.nodes[nodeA | 3] & 0xffff;
            int ah = this.nodes[nodeA | 4] & 0xffff;

            for(int nodeB = 16; nodeB < end; nodeB += 16) {
               int groupB = this.nodes[nodeB | 0];
               if(groupA != groupB) {
                  int bx = this.nodes[nodeB | 1] & 0xffff;
                  int bw = this.nodes[nodeB | 3] & 0xffff;
                  if(ax + aw >= bx && ax <= bx + bw) {
                     int by = this.nodes[nodeB | 2] & 0xffff;
                     int bh = this.nodes[nodeB | 4] & 0xffff;
                     if(ay + ah >= by && ay <= by + bh) {
                        if(groupA < groupB) {
                           this.nodes[nodeB | 0] = groupA;
                        } else {
                           this.nodes[nodeA | 0] = groupB;
                           groupA = groupB;
                        }

                        stable = false;
                     }
                  }
               }
            }

            if(groupA > this.groupCount) {
               this.groupCount = groupA;
            }
         }
      } while(!stable);

      ++this.groupCount;
      this.roofShown = new int[this.groupCount];
   }

   /**
    * Returns the table offset (node * 16) of the first node whose rectangle contains the given
    * one, right and bottom edges strictly inside, or 0. With w = h = 0 it is a point test: tile
    * (3, 4) lies in a node at (2, 2) sized 5 x 5 because 3 < 7 and 4 < 7.
    */
   private int findNodeAt(int x, int y, int w, int h) {
      int end = this.nodeCount << 4;
      int right = w + x;
      int bottom = h + y;

      for(int node = 16; node < end; node += 16) {
         int nodeX = this.nodes[node | 1] & 0xffff;
         if(x >= nodeX) {
            int nodeY = this.nodes[node | 2] & 0xffff;
            if(y >= nodeY && right < nodeX + (this.nodes[node | 3] & 0xffff) && bottom < nodeY + (this.nodes[node | 4] & 0xffff)) {
               return node;
            }
         }
      }

      return 0;
   }

   /**
    * Marks the tiles the raised roof reaches over with flag 128 in free node bytes. One tile
    * up-left is 14 pixels higher on screen, so 30 * height / 14 steps cover a roof 30 pixels per
    * storey high, e.g. 4 steps for height 2; each step marks the strips above and left of the
    * shifted rectangle, the two far corner tiles limited to the upper or lower byte.
    */
   private void assignRoofOverhang(int x, int y, int w, int h, int height, int node) {
      for(int n = 30 * height / 14; n > 0; --n) {
         this.assignNode(x, y - 1, w - 1, 1, node, 128, 2);
         this.assignNode(x + w - 1, y - 1, 1, 1, node, 128, 6);
         this.assignNode(x - 1, y, 1, h - 1, node, 128, 2);
         this.assignNode(x - 1, y + h - 1, 1, 1, node, 128, 10);
         this.assignNode(x, y, 1, 1, node, 128, 2);
         --x;
         --y;
      }

      this.assignNode(x, y, 1, 1, node, 128, 2);
   }

   /**
    * Three passes, each shifted one tile up-left, replace the roofed-interior flag 64 with the
    * edge flag 128 in both node bytes, so walls and objects there stop being hidden under a shown
    * roof; tiles off the map are skipped.
    */
   private void uncoverArea(int x, int y, int w, int h) {
      for(int n = 3; n > 0; --n) {
         int row = y * this.mapWidth + x;
         int right = x + w;

         for(int ty = y; ty < y + h; ++ty) {
            int tile = row;

            for(int tx = x; tx < right; ++tx) {
               if(this.isInBounds(tx, ty)) {
                  this.tileOwners[tile] &= ~0xc0c0;
                  this.tileOwners[tile] |= 0x8080;
               }

               ++tile;
            }

            row += this.mapWidth;
         }

         --y;
         --x;
      }
   }

   /**
    * Builds a room rectangle, or a single wall line when w or h is 1. A room queues its floor
    * restyle, floors its interior, creates a node holding its floor sprite, flags its interior 64
    * and its bottom row and right column 128, marks the roof overhang, and raises inner walls on
    * its top and left and outer walls on its bottom and right. A line inside an existing node
    * becomes an inner wall sharing that node; elsewhere it is an outer wall with node 0.
    */
   private void buildRoomSegment(int x, int y, int w, int h, int height, int style, int northDoors, int eastDoors, int southDoors, int westDoors, int wallInfo) {
      byte floor = floorSprites[style & 0xf];
      if(w != 1 && h != 1) {
         this.queueRegion(x, y, w, h, height);
         this.setFloor(x + 1, y + 1, w - 2, h - 2, floor);
         int node = this.createNode(x, y, w, h, height, (wallInfo >> 25 & 1) == 1);
         this.nodes[node << 4 | 0xc] = floor;
         this.assignNode(x, y, w - 1, h - 1, node, 64, 1);
         this.assignNode(x, y + h - 1, w, 1, node, 128, 1);
         this.assignNode(x + w - 1, y, 1, h - 1, node, 128, 1);
         this.assignRoofOverhang(x, y, w, h, height, node);
         this.buildWall(x, y, w - 1, 1, height, style, false, wallInfo);
         this.buildWall(x, y + 1, 1, h - 2, height, style, false, wallInfo);
         this.buildWall(x, y + h - 1, w, 1, height, style, true, wallInfo);
         this.buildWall(x + w - 1, y, 1, h, height, style, true, wallInfo);
      } else {
         boolean outer = true;
         int node;
         if((node = this.findNodeAt(x, y, w, h)) != 0) {
            outer = false;
            this.assignNode(x, y, w, h, node, 64, 2);
         } else {
            this.assignNode(x, y, w, h, 0, 128, 1);
            this.queueRegion(x, y, w, h, height);
         }

         this.buildWall(x, y, w, h, height, style, outer, wallInfo);
      }

      this.buildDoorways(northDoors, wallInfo, 1, floor, 1, style, x, y);
      this.buildDoorways(eastDoors, wallInfo, 2, floor, 1, style, x + w - 1, y);
      this.buildDoorways(southDoors, wallInfo, 4, floor, 1, style, x, y + h - 1);
      this.buildDoorways(westDoors, wallInfo, 8, floor, 1, style, x, y);
   }

   // doors holds the opening count in bits 8+ and its offset along the wall in the low byte
   private void buildDoorways(int doors, int flags, int side, int floor, int levels, int style, int x, int y) {
      int count;
      // side is 1, 2, 4 or 8 for the top, right, bottom and left walls; top and bottom openings
      // run along x, the others along y, starting offset tiles in.
      if((count = doors >> 8) > 0) {
         int offset = doors & 0xff;
         boolean vertical = side == 2 || side == 4;
         int stepX = 0;
         int stepY = 0;
         if(side != 1 && side != 4) {
            if(side == 2 || side == 8) {
               stepY = 1;
               y += offset;
            }
         } else {
            stepX = 1;
            x += offset;
         }

         // Sides 2 and 4 uncover the opening and refresh the wall just before it; sides 1 and 8
         // refresh the wall diagonally above-left when it is on the map.
         int wall = this.wallFor(style, vertical, 0);
         if(vertical) {
            int spanX = 1;
            int spanY = 1;
            if(side == 2) {
               if(offset > 0) {
                  this.refreshWall(x, y - 1, 0, wall);
               }

               spanY = count;
            } else {
               if(offset > 0) {
                  this.refreshWall(x - 1, y, 0, wall);
               }

               spanX = count;
            }

            this.uncoverArea(x, y, spanX, spanY);
         } else if(x > 0 && y > 0) {
            this.refreshWall(x - 1, y - 1, 0, wall);
         }

         // A single-tile opening records the tile beyond it in edgeQueue when that tile is on the
         // map.
         if(count == 1) {
            if(side == 1) {
               if(y > 0) {
                  this.edgeQueue[this.edgeCount++] = x << 16 | y - 1;
               }
            } else if(side == 2) {
               if(x < this.mapWidth - 1) {
                  this.edgeQueue[this.edgeCount++] = x + 1 << 16 | y;
               }
            } else if(side == 4) {
               if(y < this.mapHeight - 1) {
                  this.edgeQueue[this.edgeCount++] = x << 16 | y + 1;
               }
            } else if(x > 0) {
               this.edgeQueue[this.edgeCount++] = x - 1 << 16 | y;
            }
         }

         // A single opening whose side bit is set in flags becomes a locked door instead of a gap,
         // its floor sprite kept in lockedDoors for openLockedDoor.
         if(count == 1 && (flags & side) == side) {
            this.placeWall(x, y, 0, this.lockedDoorWall(wall));
            int tile = y * this.mapWidth + x;
            this.tileOwners[tile] |= 0x40000;
            this.lockedDoors[this.lockedDoorCount++] = floor << 16 | tile;
            return;
         }

         // Otherwise each tile of the opening loses its walls up to levels storeys and takes the
         // room's floor.
         for(; count > 0; --count) {
            this.removeWall(x, y, levels);
            this.setFloorSprite(y * this.mapWidth + x, floor);
            x += stepX;
            y += stepY;
         }
      }
   }

   /**
    * Draws a filled triangle of length rows, each 2 pixels wider than the last with its two end
    * pixels in a separate outline colour, then one full row in that outline colour. Direction 0
    * widens downward from its tip (pointing up), 1 upward (pointing down), 2 rightward (pointing
    * left) and 3 leftward (pointing right); the fill colour alternates every 1024 time units.
    */
   private void drawArrow(int x, int y, int length, int direction, Graphics g) {
      int stepX = -1;
      int stepY = -1;
      int width = 1;
      int height = 1;
      int growX = 2;
      int growY = 0;
      int blink;
      int color;
      if((blink = this.gameTime >> 10 & 1) == 0) {
         color = -5632;
      } else {
         color = -258035;
      }

      if(direction == 0) {
         stepY = 1;
      } else if(direction != 1) {
         growY = 2;
         growX = 0;
         if(direction == 2) {
            stepX = 1;
         }
      }

      for(; length > 0; --length) {
         g.setColor(color);
         g.fillRect(x, y, width, height);
         g.setColor(-8847360);
         g.fillRect(x, y, 1, 1);
         g.fillRect(x + (width - 1), y + (height - 1), 1, 1);
         x += stepX;
         y += stepY;
         width += growX;
         height += growY;
      }

      g.fillRect(x, y, width, height);
   }

   /**
    * Maps a wall sprite to its locked-door sprite through a fixed table, or 0 when the wall is not
    * listed.
    */
   private int lockedDoorWall(int wall) {
      int result = 0;
      int[][] table = new int[][]{{15, 6}, {24, 6}, {17, 7}, {21, 8}, {26, 8}};

      for(int n = 0; n < table.length; ++n) {
         if(wall == table[n][0]) {
            result = table[n][1];
         }
      }

      return result;
   }

   /**
    * Opens the locked door recorded on tile (x, y), if any: removes its storey-0 wall, uncovers
    * the area above it, restores the floor sprite kept in the entry's high half and forces a full
    * cache redraw. The entry stays in the list.
    */
   public final void openLockedDoor(int x, int y) {
      int tile = y * this.mapWidth + x;

      for(int n = 0; n < this.lockedDoorCount; ++n) {
         if(tile == (this.lockedDoors[n] & 0xffff)) {
            this.removeWall(x, y, 1);
            this.uncoverArea(x, y, 1, 1);
            this.needsRedraw = true;
            this.setSpriteBits(this.lockedDoors[n] >> 16, tile, 9);
            return;
         }
      }
   }

   // each node uses 16 ints: group, four packed corners, roof color, height and lit flag
   private int createNode(int x, int y, int w, int h, int height, boolean lit) {
      int[] cornerX = new int[4];
      int[] cornerY = new int[4];
      // Returns the node number; callers index the table with node << 4.
      int node = this.nodeCount;
      int width = w;
      int depth = h;
      --w;
      --h;
      int right = x + w;
      int bottom = y + h;
      --height;
      // Corners are screen points of the roof outline raised by height - 1 storeys: 0 at the top
      // of tile (x, y), 1 and 2 at the side corners, 3 at the bottom.
      cornerX[0] = this.tileScreenX(x, y, 0);
      cornerY[0] = wallTopY(x, y, height) - 7;
      cornerX[0] += 12;
      cornerX[1] = this.tileScreenX(x, bottom, 0);
      cornerY[1] = wallTopY(x, bottom, height) - 1;
      cornerX[3] = this.tileScreenX(right, bottom, 14);
      cornerY[3] = wallTopY(right, bottom, height) + 7;
      cornerX[2] = this.tileScreenX(right, y, 14) + 14;
      cornerY[2] = wallTopY(right, y, height) - 1;
      // Swaps so corner 1 is the higher of the two side corners, since fillRoof walks the edges 0,
      // 1, 2, 3 in order of y.
      if(cornerY[1] > cornerY[2]) {
         cornerY[1] ^= cornerY[2];
         cornerY[2] ^= cornerY[1];
         cornerY[1] ^= cornerY[2];
         cornerX[1] ^= cornerX[2];
         cornerX[2] ^= cornerX[1];
         cornerX[1] ^= cornerX[2];
      }

      // Screen values move to the high halves, which must hold them as signed 16-bit numbers; the
      // low halves of corners 0 and 1 then take x, y, width and depth for the rectangle tests.
      for(int n = 0; n < 4; ++n) {
         cornerX[n] <<= 16;
         cornerY[n] <<= 16;
      }

      cornerX[0] |= x;
      cornerY[0] |= y;
      cornerX[1] |= width;
      cornerY[1] |= depth;
      int index = node << 4;
      this.nodes[index++] = this.nodeCount;

      for(int n = 0; n < 4; ++n) {
         this.nodes[index++] = cornerX[n];
         this.nodes[index++] = cornerY[n];
      }

      // roofColors is indexed by height - 1, so height must be 1 or 2.
      this.nodes[index++] = this.roofColors[height];
      this.nodes[index] = height + 1;
      ++index;
      if(lit) {
         this.nodes[index] = 1;
      }

      ++this.nodeCount;
      return node;
   }

   /**
    * Fills the roof of each node whose group is shown, then draws roof items on shown roofs,
    * raised 30 pixels per storey above their tile centre; paint calls it after drawTerrain so
    * roofs cover what lies beneath.
    */
   private void drawRoofs(Graphics g) {
      int end = this.nodeCount << 4;

      for(int node = 16; node < end; node += 16) {
         if(this.roofShown[this.nodes[node]] != 0) {
            int index = node | 1;

            for(int n = 0; n < 4; ++n) {
               screenX[n] = (this.nodes[index++] >> 16) - this.scrollX;
               screenY[n] = (this.nodes[index++] >> 16) - this.scrollY;
            }

            this.fillRoof(this.nodes[node | 9], this.nodes[node | 0xb] == 1, g);
         }
      }

      for(int n = 0; n < this.roofItemCount; ++n) {
         // Items outside every node carry node 0, whose group 0 is never shown, so they are
         // skipped.
         int node = (this.roofItems[n] >> 16 & 0xff) << 4;
         if(this.roofShown[this.nodes[node]] != 0) {
            int level = this.nodes[node | 0xa];
            int tileX = this.roofItems[n] >> 8 & 0xff;
            int tileY = this.roofItems[n] & 0xff;
            int frame = this.roofItems[n] >> 24 & 0xff;
            int fx = tileX << 13 | 0x1000;
            int fy = tileY << 13 | 0x1000;
            int py = toScreenY(fx, fy) - this.scrollY;
            this.drawSprite(frame, this.toScreenX(fx, fy) - this.scrollX, py - 30 * level, 41, g);
         }
      }
   }

   /**
    * Fills a rectangle with a base floor chosen by flag 16, flag 32 or neither, then lays sprite
    * 10 along each edge whose bit (1 top, 2 right, 4 bottom, 8 left) is set.
    */
   private void layFloor(int x, int y, int w, int h, int flags) {
      if((flags & 0x10) == 16) {
         this.setFloor(x, y, w, h, 1);
      } else if((flags & 0x20) == 32) {
         this.setFloor(x, y, w, h, 13);
      } else {
         this.setFloor(x, y, w, h, 3);
      }

      if((flags & 1) == 1) {
         this.setFloor(x, y, w, 1, 10);
      }

      if((flags & 2) == 2) {
         this.setFloor(x + w - 1, y, 1, h, 10);
      }

      if((flags & 4) == 4) {
         this.setFloor(x, y + h - 1, w, 1, 10);
      }

      if((flags & 8) == 8) {
         this.setFloor(x, y, 1, h, 10);
      }
   }

   public final boolean isInBounds(int x, int y) {
      return x >= 0 && y >= 0 && x < this.mapWidth && y < this.mapHeight;
   }

   /**
    * Appends a rectangle for processRegions; capacity is fixed in load from the room, area and
    * extra counts in the level header.
    */
   private void queueRegion(int x, int y, int w, int h, int height) {
      int index = this.pendingCount * 5;
      this.pendingRects[index++] = x;
      this.pendingRects[index++] = y;
      this.pendingRects[index++] = w;
      this.pendingRects[index++] = h;
      this.pendingRects[index] = height;
      ++this.pendingCount;
   }

   /**
    * For each queued rectangle, restyles floors in a band starting on the row just below it, as
    * wide as the rectangle and 2 * height rows deep, applying every floorReplacements pair; a room
    * at y 4 with h 6 and height 2 affects rows 10..13. Walled tiles keep their sprite because
    * replaceFloor only changes tiles with no storey-0 wall.
    */
   private void processRegions() {
      int index = 0;

      while(this.pendingCount > 0) {
         int x = this.pendingRects[index++];
         int y = this.pendingRects[index++];
         int w = this.pendingRects[index++];
         int h = this.pendingRects[index++];
         int height = this.pendingRects[index++] << 1;
         int bottom = y + h;
         int count = floorReplacements.length;

         for(int n = 0; n < count; ++n) {
            byte[] pattern = floorReplacements[n];
            this.replaceTiles(x, bottom, w, height, pattern[0], pattern[1]);
         }

         --this.pendingCount;
      }

      this.pendingRects = null;
   }

   /**
    * Walks a line from (fromX, fromY) toward (x, y), one tile per step along the longer axis in
    * 16.16 fixed point, and stops at the first storey-0 wall; the end tile is tested afterwards. A
    * wall hit adds one bullet mark, up to 5, to the face picked by the shooter's side; reaching
    * open ground creates an entity of type 42 there.
    */
   public final void traceShot(int x, int y, int fromX, int fromY) {
      if(!this.isInBounds(x, y)) {
         return;
      }

      int curX = fromX;
      int curY = fromY;
      int dx = x - curX;
      int dy = y - curY;
      if(dx != 0 || dy != 0) {
         if(Math.abs(dx) > Math.abs(dy)) {
            // From (0, 0) to (4, 2): slope is 0x8000, half a row per column, so tiles (0, 0), (1,
            // 0), (2, 1) and (3, 1) are tested before (4, 2).
            int slope = (dy << 16) / Math.abs(dx);
            int step = 1;
            if(x < curX) {
               step = -1;
            }

            int fy = curY << 16;

            while(curX != x) {
               if(this.isInBounds(curX, fy >> 16) && this.isBlockedAt((fy >> 16) * this.mapWidth + curX, 0)) {
                  x = curX;
                  y = fy >> 16;
                  break;
               }

               fy += slope;
               curX += step;
            }
         } else {
            int slope = (dx << 16) / Math.abs(dy);
            int step = 1;
            if(y < curY) {
               step = -1;
            }

            int fx = curX << 16;

            for(; curY != y; curY += step) {
               if(this.isInBounds(fx >> 16, curY) && this.isBlockedAt(curY * this.mapWidth + (fx >> 16), 0)) {
                  x = fx >> 16;
                  y = curY;
                  break;
               }

               fx += slope;
            }
         }
      }

      if(this.isInBounds(x, y)) {
         int tile = y * this.mapWidth + x;
         if(this.isBlockedAt(tile, 0)) {
            int side = -1;
            int walls;
            // Bit 2 marks a shown +x face, hit only when the target x is at most fromX, with side
            // 1 (the +y face) taking over when that face also exists and y < fromY; a wall with
            // only the +y face is hit when y is at most fromY.
            if(((walls = this.tileFlags[tile] & 7) & 2) == 2) {
               if(x > fromX) {
                  return;
               }

               side = 0;
               if((walls & 1) == 1 && y < fromY) {
                  side = 1;
               }
            } else if((walls & 1) == 1) {
               if(y > fromY) {
                  return;
               }

               side = 1;
            }

            if(side != -1) {
               // Side 0 counts in bits 7..9 and side 1 in bits 10..12; once a counter reaches 5,
               // further hits change nothing.
               int shift = 7 + 3 * side;
               int mask = 7 << shift;
               int hits;
               if((hits = this.tileEffects[tile] >> shift & 7) < 5) {
                  ++hits;
                  this.tileEffects[tile] &= ~mask;
                  this.tileEffects[tile] |= hits << shift;
                  return;
               }
            }
         } else {
            this.ally.createEntity(42, 0, x, y);
         }
      }
   }

   /**
    * Changes a tile's floor sprite only when it has no storey-0 wall and currently shows sprite;
    * returns whether it did.
    */
   private boolean replaceFloor(int tile, int sprite, int replacement) {
      int flags;
      if(((flags = this.tileFlags[tile]) & 7) == 0 && (flags >> 9 & 0x7f) == sprite) {
         this.setFloorSprite(tile, replacement);
         return true;
      }

      return false;
   }

   /**
    * Applies replaceFloor over a rectangle, rows clamped to the map and columns outside it
    * skipped.
    */
   private void replaceTiles(int x, int y, int w, int h, int sprite, int replacement) {
      int bottom = h + y;
      int right = w + x;
      if(y < 0) {
         y = 0;
      }

      if(bottom > this.mapHeight) {
         bottom = this.mapHeight;
      }

      for(; y < bottom; ++y) {
         int tile = y * this.mapWidth + x;

         for(int tx = x; tx < right; ++tx) {
            if(tx >= 0 && tx < this.mapWidth) {
               this.replaceFloor(tile, sprite, replacement);
            }

            ++tile;
         }
      }
   }

   /**
    * Stores type in byte 0 and reads length - 1 more bytes, so the record's fields sit at data[1]
    * onward.
    */
   private void deferRecord(int type, int length, DataInputStream stream) throws IOException {
      this.deferredRecords[this.deferredCount] = new byte[length];
      this.deferredRecords[this.deferredCount][0] = (byte)type;

      for(int n = 1; n < length; ++n) {
         this.deferredRecords[this.deferredCount][n] = stream.readByte();
      }

      ++this.deferredCount;
   }

   /**
    * Replays the deferred records in reverse order of reading, then drops them. Roof items (type
    * 9) look up their node now that all rooms exist; types 27 and 29 place features, type 29
    * choosing kind 51 when its fifth field is 1 and kind 50 otherwise.
    */
   private void applyDeferredRecords() {
      --this.deferredCount;

      while(this.deferredCount >= 0) {
         byte[] data;
         switch((data = this.deferredRecords[this.deferredCount])[0]) {
         case 9: {
            int tileX = data[1] & 0xff;
            int tileY = data[2] & 0xff;
            byte frame = data[3];
            this.requestSprite(41);
            // frame << 24 keeps only the byte's low 8 bits even when it is negative, since the
            // sign extension is shifted out.
            this.roofItems[this.roofItemCount] = frame << 24 | tileX << 8 | tileY << 0;
            int node = this.findNodeAt(tileX, tileY, 0, 0) >> 4;
            this.roofItems[this.roofItemCount++] |= node << 16;
            break;
         }
         case 27:
            this.placeFeature(data[1] & 0xff, data[2] & 0xff, data[3] & 0xff, data[4] & 0xff, data[5]);
            break;
         case 29: {
            int x = data[1] & 0xff;
            int y = data[2] & 0xff;
            int w = data[3] & 0xff;
            int h = data[4] & 0xff;
            if((data[5] & 0xff) == 1) {
               this.placeFeature(x, y, w, h, 51);
               break;
            }

            this.placeFeature(x, y, w, h, 50);
            break;
         }
         default:
            break;
         }

         --this.deferredCount;
      }

      this.deferredRecords = null;
   }

   /**
    * ORs bits into the low field of tileEffects over a rectangle without bounds checks, so ids of
    * overlapping areas combine bitwise.
    */
   private void setTriggerArea(int x, int y, int w, int h, int bits) {
      int bottom = h + y;

      for(; y < bottom; ++y) {
         int tile = y * this.mapWidth + x;

         for(int n = 0; n < w; ++n) {
            this.tileEffects[tile++] |= bits;
         }
      }
   }

   /**
    * Clears a rectangular trigger area from one tile in it: it scans left, right, up and down from
    * the tile while the value matches, then clears the low 7 bits over that box. With an area over
    * columns 3..6 and the tile at column 4, the left scan stops at 2 and steps back to 3, the
    * right scan stops at 7, exclusive. Every tile in the box is cleared whatever its value, so the
    * area must be a rectangle.
    */
   public final void clearTrigger(int tile) {
      int value = this.getTrigger(tile);
      int tileY = tile / this.mapWidth;
      int tileX = tile % this.mapWidth;
      int right = tileX;
      int left = tileX;
      int bottom = tileY;
      int top = tileY;

      for(int n = tile; left >= 0 && this.getTrigger(n) == value; --n, --left) {
         ;
      }

      ++left;

      for(int n = tile; right < this.mapWidth && this.getTrigger(n) == value; ++n, ++right) {
         ;
      }

      for(int n = tile; top >= 0 && this.getTrigger(n) == value; n -= this.mapWidth, --top) {
         ;
      }

      ++top;

      for(int n = tile; bottom < this.mapHeight && this.getTrigger(n) == value; n += this.mapWidth, ++bottom) {
         ;
      }

      int row = top * this.mapWidth + left;

      for(int ty = top; ty < bottom; ++ty) {
         int index = row;

         for(int tx = left; tx < right; ++tx) {
            this.tileEffects[index++] &= ~0x7f;
         }

         row += this.mapWidth;
      }
   }

   public final int getTrigger(int tile) {
      return this.tileEffects[tile] & 0x7f;
   }

   /**
    * Requests a fixed set of sprite sets and single floor frames; the type 0 record calls it.
    */
   private void requestCommonSprites() {
      this.requestSpriteFrame(0, 2);
      this.requestSprite(45);
      this.requestSprite(36);
      this.requestSprite(18);
      this.requestSprite(23);
      this.requestSprite(3);
      this.requestSprite(47);
      this.requestSprite(28);
      this.requestSprite(19);
      this.requestSprite(12);
      this.requestSprite(35);
      this.requestSprite(49);
      this.requestSprite(16);
      this.requestSprite(17);
      this.requestSprite(9);
      this.requestSprite(13);
      this.requestSprite(46);
      this.requestSprite(7);
      this.requestSpriteFrame(0, 5);
      this.requestSpriteFrame(0, 9);
      this.requestSpriteFrame(0, 36);
      this.requestSpriteFrame(0, 33);
      this.requestSpriteFrame(0, 35);
      this.requestSpriteFrame(0, 34);
   }

   /**
    * Stores sprite in bits 23..29 and frame in bits 16..22 of objects[obj][3], moving the frame's
    * mirror flag 0x40000000 to bit 30. Fields are ORed in, so they must be zero beforehand;
    * drawObject turns sprite 25 frame 0 into frame 1 this way. preload also requests the frame.
    */
   public final void configureObject(int obj, int sprite, int frame, boolean preload) {
      if(preload) {
         this.requestSpriteFrame(sprite, frame);
      }

      if((frame & 0x40000000) != 0) {
         this.objects[obj][3] |= 0x40000000;
         frame &= 0xbfffffff;
      }

      this.objects[obj][3] |= sprite << 23 | frame << 16;
   }

   /**
    * Stores a footprint of sizeX by sizeY tiles (1..16 each, kept minus one) and marks it blocked.
    * With swap the sizes are exchanged, and when the original depth exceeded the width the marking
    * waits and the object is queued to move right by the difference: sizes 2 by 3 mirrored store 3
    * by 2 and queue a shift of 1 tile.
    */
   private void setFootprint(int obj, int sizeX, int sizeY, boolean swap) {
      boolean update = true;
      if(swap) {
         if(sizeY > sizeX) {
            this.shiftedObjects[this.shiftedCount] = sizeY - sizeX << 16 | obj;
            update = false;
            ++this.shiftedCount;
         }

         // XOR swap of sizeX and sizeY.
         int temp = sizeX ^ sizeY;
         sizeY ^= temp;
         sizeX = temp ^ sizeY;
      }

      --sizeX;
      --sizeY;
      this.objects[obj][0] |= sizeX << 24 | sizeY << 28;
      if(update) {
         this.updateFootprint(obj);
      }
   }

   /**
    * Marks the footprint blocked on non-wall tiles (mode 1), adding the obstacle bit when
    * unitDefs[type][4] is 1, which makes the mode 1 | 4.
    */
   private void updateFootprint(int obj) {
      int[] data;
      int tileX = (data = this.objects[obj])[1] >> 13;
      int tileY = data[2] >> 13;
      int sizeX = (data[0] & 0xf000000) >> 24;
      int sizeY = (data[0] & 0xf0000000) >> 28;
      int type = data[0] & 0xff;
      this.markBlocked(tileX - sizeX, tileY - sizeY, sizeX + 1, sizeY + 1, 1 | 4 * this.ally.unitDefs[type][4]);
   }

   /**
    * Moves each queued object diff tiles along x, releasing before the position changes and
    * claiming after so the tile chains stay consistent, then marks the new footprint.
    */
   private void applyFootprintShifts() {
      for(int n = 0; n < this.shiftedCount; ++n) {
         int obj = this.shiftedObjects[n] & 0xffff;
         this.releaseTile(obj);
         this.objects[obj][1] += this.shiftedObjects[n] >> 16 << 13;
         this.claimTile(obj);
         this.updateFootprint(obj);
      }

      this.shiftedObjects = null;
   }

   /**
    * Stores a door in the first free slot; load sizes doorRequests from the header count, and
    * buildDoors expects every slot filled.
    */
   private void addDoorRequest(int x, int y, int w, int h, int height, int locked) {
      int slot;
      for(slot = 0; this.doorRequests[slot] != null; ++slot) {
         ;
      }

      this.doorRequests[slot] = new int[6];
      int[] request;
      (request = this.doorRequests[slot])[0] = x;
      request[1] = y;
      request[2] = w;
      request[3] = h;
      request[4] = height;
      request[5] = locked;
   }

   /**
    * For each request, uncovers the area above it, then either turns its first tile into a locked
    * door (request[5] is 1) remembering the surrounding room's floor sprite, or removes walls up
    * to height storeys along the longer side and floors each tile inside a node with that node's
    * floor.
    */
   private void buildDoors() {
      for(int n = 0; n < this.doorRequests.length; ++n) {
         int[] request;
         int x = (request = this.doorRequests[n])[0];
         int y = request[1];
         int w = request[2];
         int h = request[3];
         int height = request[4];
         this.uncoverDoorway(x, y, w, h, height);
         int length = w;
         int stepX = 1;
         int stepY = 0;
         if(h > length) {
            length = h;
            stepX = 0;
            stepY = 1;
         }

         if(request[5] == 1) {
            // findNodeAt returns the table offset here, so node | 0xc reads the node's floor
            // sprite directly.
            int node = this.findNodeAt(x, y, 0, 0);
            int tile = y * this.mapWidth + x;
            this.placeWall(x, y, 0, this.lockedDoorWall(this.spriteBits(this.tileFlags[tile], 9)));
            this.tileOwners[tile] |= 0x40000;
            this.lockedDoors[this.lockedDoorCount++] = this.nodes[node | 0xc] << 16 | tile;
         } else {
            for(; length > 0; --length) {
               this.removeWall(x, y, height);
               int node;
               if((node = this.findNodeAt(x, y, 0, 0)) != 0) {
                  this.setFloorSprite(y * this.mapWidth + x, this.nodes[node | 0xc]);
               }

               x += stepX;
               y += stepY;
            }
         }
      }

      this.doorRequests = null;
   }

   /**
    * Like uncoverArea with ceil(30 * height / 14) passes: for height 2, 60 is not a multiple of
    * 14, so (60 + 14) / 14 = 5 passes.
    */
   private void uncoverDoorway(int x, int y, int w, int h, int height) {
      int steps;
      if((steps = 30 * height) % 14 != 0) {
         steps += 14;
      }

      for(int n = steps / 14; n > 0; --n) {
         int row = y * this.mapWidth + x;
         int right = x + w;

         for(int ty = y; ty < y + h; ++ty) {
            int tile = row;

            for(int tx = x; tx < right; ++tx) {
               if(this.isInBounds(tx, ty)) {
                  this.tileOwners[tile] &= ~0xc0c0;
                  this.tileOwners[tile] |= 0x8080;
               }

               ++tile;
            }

            row += this.mapWidth;
         }

         --y;
         --x;
      }
   }

   /**
    * Reads level number level from a multi-level stream and rebuilds all map state. Records are
    * read in stream order, each starting with a type byte, and an unknown type throws. Post-passes
    * then run in a fixed order: groups exist before doors and deferred roof items look up nodes,
    * and floor restyling runs last, after walls and features are in place.
    */
   public final void load(DataInputStream stream, int level) throws IOException {
      // Skips one byte and level four-byte entries, reads the chosen int and skips that many more
      // bytes to reach the level's data.
      stream.skip((level << 2) + 1);
      stream.skip(stream.readInt());
      this.mapWidth = stream.read();
      this.mapHeight = stream.read();
      // A W x H map is (W + H) * 14 pixels wide and originX puts tile (0, H - 1) at x 0: for 12 x
      // 8, width 280 and originX 140 - 14 - 28 = 98, and 98 - 14 * 7 = 0.
      this.mapPixelHeight = -1 + (this.mapHeight + this.mapWidth) * 7;
      this.mapPixelWidth = (this.mapHeight + this.mapWidth) * 14;
      this.originX = (this.mapPixelWidth >> 1) - 14;
      this.originX += (this.mapHeight - this.mapWidth) * 28 >> 2;
      this.minScrollY = 0;
      this.topMargin = 36;
      this.viewLeft = 0;
      this.ally.initEntities();
      // Object records are shared with ally; the type 0 record configures and writes object 1
      // directly after createEntity.
      this.objects = this.ally.entities;
      int[][] routes = this.ally.routeAreas;
      int[][] scripts = this.ally.scripts;
      this.sprites = this.ally.images;
      int size = this.mapWidth * this.mapHeight;
      this.tileFlags = new int[size];
      this.tileOwners = new int[size];
      this.tileEffects = new int[size];
      this.setFloor(0, 0, this.mapWidth, this.mapHeight, 2);
      this.roofItems = new int[stream.read()];
      this.roofItemCount = 0;
      this.occludedUnits = new int[stream.read() + 1];
      int areaCount = stream.read();
      int roomCount = stream.read();
      // Room for every room node plus the unused node 0.
      this.lockedDoors = new int[roomCount << 2];
      this.lockedDoorCount = 0;
      this.edgeQueue = new int[roomCount << 2];
      this.edgeCount = 0;
      this.roofColors[0] = -12570845;
      this.roofColors[1] = -12570845;
      this.nodes = new int[roomCount + 1 << 4];
      this.nodeCount = 1;
      this.pendingRects = new int[(roomCount + stream.read() + areaCount) * 5];
      this.pendingCount = 0;
      this.doorRequests = new int[stream.read()][];
      int recordCount = stream.readShort();
      this.deferredCount = 0;
      this.deferredRecords = new byte[recordCount][];
      this.shiftedCount = 0;
      // Enough shift entries for every object.
      this.shiftedObjects = new int[this.objects.length];
      this.selectedObject = 0;

      while(recordCount > 0) {
         --recordCount;
         int type;
         switch(type = stream.read()) {
         // Type 0 sets five stats, creates and configures object 1, stores the weapon byte plus
         // one in both halves of objects[1][4] (bits 16 up and 4..15), sets its state byte to 0x0c
         // and maps the kind byte to levelKind (4 gives 2, 2 gives 1, others 0).
         case 0: {
            this.ally.stats[0] = stream.read();
            this.ally.stats[1] = stream.read();
            this.ally.stats[2] = stream.read();
            this.ally.stats[3] = stream.read();
            this.ally.stats[4] = stream.read();
            this.ally.createEntity(0, 1, stream.read(), stream.read());
            this.configureObject(1, 3, 0, true);
            int flags = stream.read();
            this.objects[1][3] |= flags;
            int weapon = stream.read() + 1;
            this.objects[1][4] |= weapon << 16;
            this.objects[1][4] |= weapon << 4;
            if(weapon == 2) {
               this.requestSprite(48);
            } else {
               this.requestSprite(26);
            }

            this.objects[1][0] &= ~0xff0000;
            this.objects[1][0] |= 0xc0000;
            int kind;
            if((kind = stream.read()) == 4) {
               this.ally.levelKind = 2;
            } else if(kind == 2) {
               this.ally.levelKind = 1;
            } else {
               this.ally.levelKind = 0;
            }

            this.ally.stats[10] = kind;
            stream.read();
            this.ally.stats[8] = stream.read();
            this.requestCommonSprites();
            continue;
         }
         // Types 1 to 8 store scripts by id as int arrays whose element 0 is a script kind and
         // whose other elements are the record's bytes.
         case 1: {
            int id = stream.read();
            int value = stream.read();
            scripts[id] = new int[2];
            scripts[id][0] = 6;
            scripts[id][1] = value;
            continue;
         }
         case 2: {
            int id = stream.read();
            int count = stream.read();
            scripts[id] = new int[1 + count];
            scripts[id][0] = 2;
            int index = 1;

            for(; count > 0; --count) {
               scripts[id][index++] = stream.read();
            }

            continue;
         }
         case 3: {
            int id = stream.read();
            int value = stream.read();
            scripts[id] = new int[2];
            scripts[id][0] = 3;
            scripts[id][1] = value;
            continue;
         }
         case 4: {
            int id = stream.read();
            int value = stream.read();
            int count = stream.read();
            scripts[id] = new int[2 + count];
            scripts[id][0] = 1;
            scripts[id][1] = value;
            int index = 2;

            for(; count > 0; --count) {
               scripts[id][index++] = stream.read();
            }

            continue;
         }
         case 5: {
            int first = stream.read();
            int second = stream.read();
            int id = stream.read();
            scripts[id] = new int[3];
            scripts[id][0] = 5;
            scripts[id][1] = first;
            scripts[id][2] = second;
            continue;
         }
         case 6: {
            int id = stream.read();
            int pairs = stream.read() << 1;
            scripts[id] = new int[1 + pairs];
            scripts[id][0] = 0;
            int index = 1;

            for(int n = 0; n < pairs; ++n) {
               scripts[id][index++] = stream.read();
            }

            continue;
         }
         case 7: {
            int id = stream.read();
            int value = stream.read();
            scripts[id] = new int[2];
            scripts[id][0] = 7;
            scripts[id][1] = value;
            continue;
         }
         case 8: {
            int first = stream.read();
            int second = stream.read();
            int id = stream.read();
            int third = stream.read();
            scripts[id] = new int[5];
            scripts[id][0] = 8;
            scripts[id][1] = first;
            scripts[id][2] = second;
            scripts[id][3] = third;
            continue;
         }
         // Roof items wait until nodes and groups exist.
         case 9:
            this.deferRecord(type, 4, stream);
            continue;
         // When stats[7] is 0 the object is type 15 with frame 2; otherwise it is type 14, keeps
         // the record's frame and stores extra in objects[obj][4] from bit 4.
         case 11: {
            int tileX = stream.read();
            int tileY = stream.read();
            int frame = stream.read();
            int mirrored = stream.read();
            int extra = stream.read();
            this.requestSprite(40);
            if(this.ally.stats[7] == 0) {
               frame = 2;
            }

            int obj = this.ally.createEntity(this.ally.stats[7] == 0 ? 15 : 14, 0, tileX, tileY);
            if(mirrored == 1) {
               frame |= 0x40000000;
            }

            this.configureObject(obj, 40, frame, true);
            if(this.ally.stats[7] != 0) {
               this.objects[obj][4] |= extra << 4;
            }

            continue;
         }
         // Units: the kind byte is stored plus one, its sprite sets are requested and kind 6 gets
         // a 2 x 2 footprint; three more bytes go to objects[5] bit 16, [4] bit 4 and [4] bit 16,
         // and the facing to the low bits of [3] and [4].
         case 14: {
            int tileX = stream.read();
            int tileY = stream.read();
            int kind = stream.read();
            int team = stream.read();
            ++kind;
            int sprite = this.requestUnitSprites(kind);
            int obj = this.ally.createEntity(kind, team, tileX, tileY);
            if(kind == 6) {
               this.setFootprint(obj, 2, 2, false);
            }

            this.objects[obj][5] |= stream.read() << 16;
            this.objects[obj][4] |= stream.read() << 4;
            this.objects[obj][4] |= stream.read() << 16;
            int facing = stream.read();
            this.configureObject(obj, sprite, 0, true);
            this.objects[obj][3] |= facing << 0;
            this.objects[obj][4] |= facing << 0;
            continue;
         }
         // Route areas keep four tile coordinates in fixed point (shifted by 13) and one plain
         // byte.
         case 16: {
            int id = stream.read();
            routes[id] = new int[5];
            routes[id][0] = stream.read() << 13;
            routes[id][1] = stream.read() << 13;
            routes[id][2] = stream.read() << 13;
            routes[id][3] = stream.read() << 13;
            routes[id][4] = stream.read();
            continue;
         }
         case 17:
            this.setTriggerArea(stream.read(), stream.read(), stream.read(), stream.read(), stream.read());
            continue;
         case 18: {
            int obj = this.ally.createEntity(11, 0, stream.read(), stream.read());
            this.objects[obj][4] |= stream.read() << 4;
            this.configureObject(obj, 10, 0, true);
            continue;
         }
         case 19:
            this.configureObject(this.ally.createEntity(28, 0, stream.read(), stream.read()), 24, 0, true);
            continue;
         case 20:
            this.ally.createEntity(37, 0, stream.read(), stream.read());
            continue;
         case 21:
            this.selectedObject = this.ally.createEntity(19, 0, stream.read(), stream.read());
            continue;
         case 22:
            this.configureObject(this.ally.createEntity(26, 0, stream.read(), stream.read()), 10, 1, true);
            this.requestSpriteFrame(10, 4);
            continue;
         case 23: {
            int tileX = stream.read();
            int tileY = stream.read();
            this.configureObject(this.ally.createEntity(38, 0, tileX, tileY), 10, 2, true);
            this.requestSpriteFrame(10, 5);
            continue;
         }
         // Kinds 0..5 select a floor overlay sprite; other kinds are ignored.
         case 25: {
            int tileX = stream.read();
            int tileY = stream.read();
            int kind = stream.read();
            int sprite = -1;
            switch(kind) {
            case 0:
               sprite = 14;
               break;
            case 1:
               sprite = 17;
               break;
            case 2:
               sprite = 15;
               break;
            case 3:
               sprite = 16;
               break;
            case 4:
               sprite = 29;
               break;
            case 5:
               sprite = 30;
               break;
            default:
               break;
            }

            if(sprite != -1) {
               this.setOverlay(tileX, tileY, 1, 1, sprite);
            }

            continue;
         }
         // Kinds 0..7 select a wall sprite, applied only where a wall already stands at that
         // storey.
         case 26: {
            int tileX = stream.read();
            int tileY = stream.read();
            int wallLevel = stream.read();
            int kind = stream.read();
            int wall = -1;
            switch(kind) {
            case 0:
               wall = 10;
               break;
            case 1:
               wall = 11;
               break;
            case 2:
               wall = 12;
               break;
            case 3:
               wall = 13;
               break;
            case 4:
               wall = 14;
               break;
            case 5:
               wall = 16;
               break;
            case 6:
               wall = 18;
               break;
            case 7:
               wall = 20;
               break;
            default:
               break;
            }

            if(wall != -1) {
               this.refreshWall(tileX, tileY, wallLevel, wall);
            }

            continue;
         }
         case 27:
            this.deferRecord(type, 6, stream);
            continue;
         case 28:
            this.layFloor(stream.read(), stream.read(), stream.read(), stream.read(), stream.read());
            continue;
         case 29:
            this.deferRecord(type, 6, stream);
            continue;
         // Footprint by kind: 2 x 4, 3 x 4, 2 x 3, 2 x 2, 2 x 4, 3 x 3, otherwise 2 x 3; mirroring
         // swaps it and may queue a shift in setFootprint.
         case 30: {
            int tileX = stream.read();
            int tileY = stream.read();
            int kind = stream.read();
            int content = stream.read() << 4;
            int mirrored = stream.read();
            int obj = this.ally.createEntity(12, 0, tileX, tileY);
            int sizeX = 2;
            int sizeY = 3;
            switch(kind) {
            case 0:
               sizeY = 4;
               sizeX = 2;
               break;
            case 1:
               sizeY = 4;
               sizeX = 3;
               break;
            case 2:
               sizeY = 3;
               sizeX = 2;
               break;
            case 3:
               sizeY = 2;
               sizeX = 2;
               break;
            case 4:
               sizeY = 4;
               sizeX = 2;
               break;
            case 5:
               sizeY = 3;
               sizeX = 3;
               break;
            default:
               break;
            }

            this.setFootprint(obj, sizeX, sizeY, mirrored == 1);
            if(mirrored == 1) {
               kind |= 0x40000000;
            }

            this.configureObject(obj, 14, kind, true);
            this.objects[obj][4] |= content;
            continue;
         }
         case 31:
            this.configureObject(this.ally.createEntity(9, 0, stream.read(), stream.read()), 15, stream.read(), true);
            continue;
         // Three bytes read and ignored.
         case 32:
            stream.read();
            stream.read();
            stream.read();
            continue;
         case 33: {
            int tileX = stream.read();
            int tileY = stream.read();
            this.requestSprite(42);
            int obj = this.ally.createEntity(13, 0, tileX, tileY);
            this.setFootprint(obj, 5, 4, false);
            this.configureObject(obj, 42, 0, true);
            continue;
         }
         case 34: {
            int tileX = stream.read();
            int tileY = stream.read();
            this.configureObject(this.ally.createEntity(18, 0, tileX, tileY), 50, 0, true);
            continue;
         }
         case 35: {
            int tileX = stream.read();
            int tileY = stream.read();
            int frame = stream.read();
            this.configureObject(this.ally.createEntity(16, 0, tileX, tileY), 51, frame, true);
            continue;
         }
         // Places posts every two tiles, starting two tiles in, along the left and right columns
         // (1 x 2 footprints, frame 2 * byte) and along the top and bottom rows (2 x 1, frame 2 *
         // byte + 1); a run only 1 wide or 1 high also blocks its start tile.
         case 36: {
            int x = stream.read();
            int y = stream.read();
            int w = stream.read();
            int h = stream.read();
            int frame = stream.read() << 1;

            for(int ty = y + 2; ty < y + h; ty += 2) {
               int obj = this.ally.createEntity(17, 0, x, ty);
               this.configureObject(obj, 39, frame, true);
               this.setFootprint(obj, 1, 2, false);
               if(w > 1) {
                  int other = this.ally.createEntity(17, 0, x + w - 1, ty);
                  this.configureObject(other, 39, frame, true);
                  this.setFootprint(other, 1, 2, false);
               }
            }

            for(int tx = x + 2; tx < x + w; tx += 2) {
               int obj = this.ally.createEntity(17, 0, tx, y);
               this.configureObject(obj, 39, frame + 1, true);
               this.setFootprint(obj, 2, 1, false);
               if(h > 1) {
                  int other = this.ally.createEntity(17, 0, tx, y + h - 1);
                  this.configureObject(other, 39, frame + 1, true);
                  this.setFootprint(other, 2, 1, false);
               }
            }

            if(w != 1 && h != 1) {
               continue;
            }

            this.markBlocked(x, y, 1, 1, 1);
            continue;
         }
         case 37: {
            int obj = this.ally.createEntity(10, 0, stream.read(), stream.read());
            int frame = stream.read();
            if(stream.read() == 1) {
               frame |= 0x40000000;
            }

            this.configureObject(obj, 11, frame + 1, true);
            continue;
         }
         case 38:
            this.configureObject(this.ally.createEntity(22, 0, stream.read(), stream.read()), 11, stream.read() * 3, true);
            continue;
         // Frame 0 gives type 33; any other frame becomes frame + 2 with type 22. Frame 0 also
         // blocks one more tile, above when mirrored and to the left otherwise, with mode 4
         // setting both the blocked and obstacle bits.
         case 39: {
            int tileX = stream.read();
            int tileY = stream.read();
            int frame = stream.read();
            int mirrored = stream.read();
            if(frame > 0) {
               frame += 2;
            }

            int obj = this.ally.createEntity(frame == 0 ? 33 : 22, 0, tileX, tileY);
            if(mirrored == 1) {
               frame |= 0x40000000;
            }

            this.configureObject(obj, 33, frame, true);
            this.setFootprint(obj, 2, 1, mirrored == 1);
            if(frame == 0) {
               if(mirrored == 1) {
                  this.markBlocked(tileX, tileY - 1, 1, 1, 4);
                  continue;
               }

               this.markBlocked(tileX - 1, tileY, 1, 1, 4);
            }

            continue;
         }
         case 40: {
            int tileX = stream.read();
            int tileY = stream.read();
            int mirrored = stream.read();
            this.requestSprite(53);
            int frame = 0;
            if(mirrored == 1) {
               frame = 0x40000000;
            }

            int obj = this.ally.createEntity(23, 0, tileX, tileY);
            this.configureObject(obj, 53, frame, true);
            this.setFootprint(obj, 2, 1, mirrored == 1);
            continue;
         }
         case 41: {
            int tileX = stream.read();
            int tileY = stream.read();
            int frame = stream.read();
            if(stream.read() == 1) {
               frame |= 0x40000000;
            }

            this.configureObject(this.ally.createEntity(24, 0, tileX, tileY), 54, frame, true);
            continue;
         }
         case 42: {
            int tileX = stream.read();
            int tileY = stream.read();
            this.configureObject(this.ally.createEntity(25, 0, tileX, tileY), 43, 0, true);
            continue;
         }
         case 43: {
            int tileX = stream.read();
            int tileY = stream.read();
            this.requestSprite(55);
            this.configureObject(this.ally.createEntity(29, 0, tileX, tileY), 55, 0, true);
            continue;
         }
         // Spawn points exist only when levelKind is not 0: type 39 with kind + 2 in bits 8..15,
         // the size byte from bit 24 and the delay byte times 1000 in both halves of
         // objects[obj][4]; the unit sprites are requested either way.
         case 44: {
            int tileX = stream.read();
            int tileY = stream.read();
            int kind = stream.read();
            int objSize = stream.read();
            int team = stream.read();
            int delay = stream.read() * 1000;
            kind += 2;
            this.requestUnitSprites(kind);
            if(this.ally.levelKind != 0) {
               int obj = this.ally.createEntity(39, team, tileX, tileY);
               this.objects[obj][0] |= kind << 8;
               this.objects[obj][0] |= objSize << 24;
               this.objects[obj][4] |= delay << 0;
               this.objects[obj][4] |= delay << 16;
            }

            continue;
         }
         case 45: {
            int tileX = stream.read();
            int tileY = stream.read();
            int team = stream.read();
            int delay = stream.read() * 1000;
            if(this.ally.levelKind != 0) {
               int obj = this.ally.createEntity(40, team, tileX, tileY);
               this.requestSpriteFrame(10, 1);
               this.requestSpriteFrame(10, 4);
               this.objects[obj][4] |= delay << 0;
               this.objects[obj][4] |= delay << 16;
            }

            continue;
         }
         case 46: {
            int tileX = stream.read();
            int tileY = stream.read();
            if(this.ally.levelKind != 0) {
               this.ally.createEntity(41, 0, tileX, tileY);
            }

            continue;
         }
         // Room: style packs the inner wall index in bits 16..19, the storey-0 and storey-1 outer
         // wall kinds in bits 12..15 and 8..11, bit 7 and a last byte; wall type 8 gives a
         // one-storey room. wallInfo packs window counts and gaps per storey at bits 7, 10, 13 and
         // 16 and the lit flag at bit 25.
         case 47: {
            int height = 2;
            int x = stream.read();
            int y = stream.read();
            int w = stream.read();
            int h = stream.read();
            int style = stream.read() << 16 | stream.read() << 12;
            int wallType = stream.read();
            style |= wallType << 8;
            if(wallType == 8) {
               height = 1;
            }

            style |= 0x80;
            if(height == 3) {
               height = 2;
            }

            style |= stream.read();
            int wallInfo = stream.read() << 7;
            wallInfo |= stream.read() << 10;
            wallInfo |= stream.read() << 13;
            wallInfo |= stream.read() << 16;
            wallInfo |= stream.read() << 25;
            this.buildRoomSegment(x, y, w, h, height, style, 0, 0, 0, 0, wallInfo);
            continue;
         }
         // One-storey room using the same byte as inner and storey-0 wall kind, without windows.
         case 48: {
            int x = stream.read();
            int y = stream.read();
            int w = stream.read();
            int h = stream.read();
            int value = stream.read();
            this.buildRoomSegment(x, y, w, h, 1, value << 12 | value << 16, 0, 0, 0, 0, 0);
            continue;
         }
         case 49: {
            int tileX = stream.read();
            int tileY = stream.read();
            this.configureObject(this.ally.createEntity(20, 0, tileX, tileY), 10, 3, true);
            continue;
         }
         // Doors are built after all rooms exist.
         case 52:
            this.addDoorRequest(stream.read(), stream.read(), stream.read(), stream.read(), stream.read(), stream.read());
            continue;
         default:
            throw new IllegalArgumentException(new StringBuffer().append("objectType == ").append(type).append(" not supported").toString());
         }
      }

      // Groups come before doors and deferred records, which read nodes; footprint shifts come
      // after every object exists; floor restyling is last. Then the row span table, clock and
      // draw queue are set up and lockedDoors is trimmed to its used length.
      this.computeGroups();
      this.buildDoors();
      this.applyDeferredRecords();
      this.applyFootprintShifts();
      this.processRegions();
      this.rowSpans = new int[this.mapHeight << 1];
      this.gameTime = 128;
      this.whiteFlash = false;
      this.shakeUntil = this.gameTime;
      this.focusIndex = 1;
      this.drawQueue = new short[this.objects.length];
      int[] picks = new int[this.lockedDoorCount];
      System.arraycopy(this.lockedDoors, 0, picks, 0, this.lockedDoorCount);
      this.lockedDoors = picks;
      // Sets roof visibility for the starting position.
      this.advanceTime(0);
      this.needsRedraw = true;
   }

   /**
    * Places a floor feature from a deferred record: most kinds set one floor sprite over the
    * rectangle or only over its first row (h = 1), some add rows, overlays or blocking first, and
    * kind 2 creates posts along the sides as record 36 does; unknown kinds do nothing.
    */
   private void placeFeature(int x, int y, int w, int h, int kind) {
      int sprite = -1;
      switch(kind) {
      case 0:
         sprite = 1;
         break;
      case 1:
         this.setFloor(x, y + 1, w, 1, 26);
         this.markBlocked(x, y, w, h, 1);
         h = 1;
         sprite = 7;
         break;
      case 2: {
         for(int ty = y + 2; ty < y + h; ty += 2) {
            int obj = this.ally.createEntity(17, 0, x, ty);
            this.configureObject(obj, 44, 0, true);
            this.setFootprint(obj, 1, 2, false);
            if(w > 1) {
               int other = this.ally.createEntity(17, 0, x + w - 1, ty);
               this.configureObject(other, 44, 0, true);
               this.setOverlay(x + w, ty, 1, 1, 28);
               this.setFootprint(other, 1, 2, false);
            }
         }

         for(int ty = y; ty < y + h; ++ty) {
            this.setOverlay(x + w, ty, 1, 1, 28);
         }

         break;
      }
      case 3:
         sprite = 4;
         break;
      case 4:
         this.setOverlay(x, y, w, h, 32);
         break;
      case 5:
         this.setFloor(x, y, 1, h, 22);
         this.setFloor(x + 1, y, 1, h, 23);
         break;
      case 6:
         sprite = 12;
         break;
      case 7:
         sprite = 6;
         break;
      case 8:
         sprite = 11;
         break;
      case 9:
         h = 1;
         sprite = 19;
         break;
      case 10:
         h = 1;
         sprite = 18;
         break;
      case 11:
         h = 1;
         sprite = 21;
         break;
      case 12:
         h = 1;
         sprite = 20;
         break;
      case 13:
         this.setOverlay(x, y, w, h, 31);
         break;
      case 14:
         this.setOverlay(x, y, w, h, 27);
         --y;
         h = 1;
         sprite = 25;
         break;
      case 50:
         this.setFloor(x, y, w, h, 0);
         this.markBlocked(x, y, w, h, 1);
         h = 1;
         sprite = 24;
         break;
      case 51:
         this.setFloor(x, y, w, h, 0);
         this.markBlocked(x, y, w, h, 1);
         this.setFloor(x, y + 1, w, 1, 26);
         this.setFloor(x, y + 2, w, 1, 24);
         h = 1;
         sprite = 7;
         break;
      default:
         break;
      }

      if(sprite != -1) {
         this.setFloor(x, y, w, h, sprite);
      }
   }

   /**
    * Masks to 28 bits, so results are nonnegative and % n gives 0..n-1. random is not assigned in
    * this class, so it must be set before a shaking paint or a jittered scorch.
    */
   public final int nextRandom() {
      return this.random.nextInt() & 0xfffffff;
   }

   // fills the roof polygon spanned by screenX/screenY
   private void fillRoof(int color, boolean lit, Graphics g) {
      // Culls the polygon when it lies wholly above or below the map area or off either side; side
      // records whether corner 1 lies right of corner 0.
      if(screenY[3] > this.topMargin && screenY[0] < this.viewHeight) {
         int side;
         if(screenX[1] > screenX[0]) {
            if(screenX[2] >= this.viewWidth || screenX[1] <= this.viewLeft) {
               return;
            }

            side = 1;
         } else {
            if(screenX[1] >= this.viewWidth || screenX[2] <= this.viewLeft) {
               return;
            }

            side = 0;
         }

         int left = screenX[0];
         int row = screenY[0];
         int litColor = -9148330;
         if(color == -12570845) {
            litColor = -9148330;
         } else if(color == -12570845) {
            litColor = -9148330;
         }

         g.setColor(color);
         // Scanline fill: from corner 0 each row starts 2 pixels further left and grows 4 wider,
         // the 2:1 isometric slope; after corner 1 one edge turns so the span keeps its width and
         // slides, and after corner 2 it narrows by 4 per row toward corner 3.
         int stepLeft = -2;
         int width = 4;
         int stepWidth = 4;
         int edge = 0;

         while(edge < 3) {
            if(edge == 1) {
               if(side == 0) {
                  stepLeft = 2;
               }

               stepWidth = 0;
            } else if(edge == 2) {
               if(side == 1) {
                  stepLeft = 2;
               }

               stepWidth = -4;
            }

            ++edge;
            int end;
            // An edge ending above the map area is skipped arithmetically, advancing the left edge
            // and width by the rows skipped.
            if((end = screenY[edge]) < this.topMargin) {
               int skip = end - row;
               row += skip;
               left += stepLeft * skip;
               width += stepWidth * skip;
               continue;
            }

            if(end > this.viewHeight) {
               end = this.viewHeight;
            }

            for(; row < end; ++row) {
               int right = left + width;
               // On lit roofs each row is split at corner 3's x, and the part on the far side from
               // corner 0 uses the lit colour.
               if(lit && right >= screenX[3] && left < screenX[3]) {
                  g.setColor(litColor);
                  if(screenX[3] >= screenX[0]) {
                     g.fillRect(screenX[3], row, right - screenX[3], 1);
                     g.setColor(color);
                     g.fillRect(left, row, screenX[3] - left, 1);
                  } else {
                     g.fillRect(left, row, screenX[3] - left, 1);
                     g.setColor(color);
                     g.fillRect(screenX[3], row, right - screenX[3], 1);
                  }
               } else {
                  g.fillRect(left, row, width, 1);
               }

               width += stepWidth;
               left += stepLeft;
            }

            // Reaching the bottom of the view ends the fill.
            if(end == this.viewHeight) {
               return;
            }
         }
      }
   }

   /**
    * Places wall sprites along a line for each storey, along x unless h > w. The kind for a storey
    * comes from style's nibble at 12 - 4 * level, and outer walls may take windows: leaving out
    * the first and last piece, each period of windows + gap pieces starts with windows window
    * pieces, so length 7 with 2 windows and gap 1 gives plain, window, window, plain, window,
    * window, plain. Inner walls get no windows.
    */
   private void buildWall(int x, int y, int w, int h, int height, int style, boolean outer, int wallInfo) {
      int top;
      // Tracks the highest wall top so centerView can scroll above row 0; tile (0, 0) lowers
      // minScrollY to -30.
      if((top = wallTopY(x, y, 0) - 7) < this.minScrollY) {
         this.minScrollY = top;
      }

      int length = w;
      int stepX = 1;
      int stepY = 0;
      if(h > w) {
         length = h;
         stepX = 0;
         stepY = 1;
      }

      for(int level = 0; level < height; ++level) {
         int tx = x;
         int ty = y;
         int kind = style >> 12 - level * 4 & 0xf;
         int windowBits = wallInfo >> 7 + level * 6;
         int gapBits = wallInfo >> 10 + level * 6;
         int windows = windowBits & 7;
         int gap = gapBits & 7;
         if(!outer) {
            windows = 0;
         }

         int period = gap + windows;
         int wall = this.wallFor(style, outer, level);
         byte windowWall = windowWalls[kind << 1];
         byte altWall = windowWalls[kind << 1 | 1];
         int phase = 0;
         int altMask = 1 << 4 + level;
         // Bit 4 + level of wallInfo selects the alternative window sprite when the kind has one.
         if(altWall != -1 && (wallInfo & altMask) == altMask) {
            windowWall = altWall;
         }

         if(kind == 12 && level > 0) {
            windowWall = 36;
         }

         for(int n = length; n > 0; --n) {
            int piece = wall;
            if(windows != 0 && n != length && n != 1) {
               if(phase < windows) {
                  piece = windowWall;
               }

               if(++phase == period) {
                  phase = 0;
               }
            }

            this.placeWall(tx, ty, level, piece);
            tx += stepX;
            ty += stepY;
         }

         // Outer walls of sprite 30 or 25 get cap pieces at both ends.
         if(outer) {
            int cap = -1;
            int last = length - 1;
            if(wall == 30) {
               cap = 29;
            } else if(wall == 25) {
               cap = 26;
            }

            if(cap != -1) {
               this.placeWall(x, y, level, cap);
               this.placeWall(x + stepX * last, y + stepY * last, level, cap);
            }
         }
      }
   }

   private int innerWall(int style) {
      return innerWalls[style >> 16 & 0xf];
   }

   /**
    * Outer walls take the kind nibble for the storey (bits 12..15 at storey 0, 8..11 at storey 1)
    * through outerWalls; inner walls use bits 16..19 through innerWalls at every storey.
    */
   private int wallFor(int style, boolean outer, int level) {
      if(outer) {
         return outerWalls[style >> 12 - level * 4 & 0xf];
      }

      return this.innerWall(style);
   }

   /**
    * Advances the clock and shows every roof group except the one under object 1, found from the
    * node byte of its tile half (bits 8..15 when its x fraction is at most its y fraction, else
    * bits 0..7). Outside every node the lookup yields group 0, so every roof is shown.
    */
   public final void advanceTime(int delta) {
      int[] player = this.objects[1];
      this.gameTime += delta;
      // The low half of objects[1][5] holds its tile index.
      int tile = player[5] & 0xffff;
      int owners = this.tileOwners[tile];
      if((player[1] & 0x1fff) <= (player[2] & 0x1fff)) {
         owners >>= 8;
      }

      int group = this.nodes[(owners & 0x3f) << 4];

      for(int n = 1; n < this.groupCount; ++n) {
         this.roofShown[n] = 1;
      }

      this.roofShown[group] = 0;
   }

   private final int spriteBits(int value, int shift) {
      return value >> shift & 0x7f;
   }

   /**
    * Scrolls so the focus object's screen point sits at the centre of the map area, jittered by
    * -6..6 pixels per axis when shake is set, then clamps scrollY to [minScrollY, mapPixelHeight -
    * areaHeight] and scrollX to [0, mapPixelWidth - width]. The lower bound is checked first and,
    * when it applies, the upper one is skipped.
    */
   private void centerView(boolean shake) {
      int height = this.viewHeight;
      int width = this.viewWidth;
      int areaHeight = height - this.topMargin;
      int fx = this.objects[this.focusIndex][1];
      int fy = this.objects[this.focusIndex][2];
      this.scrollX = this.toScreenX(fx, fy) - (width >> 1);
      this.scrollY = toScreenY(fx, fy) - (areaHeight >> 1);
      if(shake) {
         this.scrollX += this.nextRandom() % 13 - 6;
         this.scrollY += this.nextRandom() % 13 - 6;
      }

      if(this.scrollY < this.minScrollY) {
         this.scrollY = this.minScrollY;
      } else if(this.scrollY + areaHeight > this.mapPixelHeight) {
         this.scrollY = this.mapPixelHeight - areaHeight;
      }

      if(this.scrollX < 0) {
         this.scrollX = 0;
         return;
      }

      if(this.scrollX + width > this.mapPixelWidth) {
         this.scrollX = this.mapPixelWidth - width;
      }
   }

   /**
    * Draws one frame into the map area, or, when a white flash is pending, fills the area white
    * once instead. drawScrolled and computeRowRange work in map pixels, then scrollY is lowered by
    * topMargin so every later conversion lands in screen space; centerView recomputes the scroll
    * on the next frame.
    */
   public final void paint(Graphics g) {
      int height = this.viewHeight;
      int width = this.viewWidth;
      int areaHeight = height - this.topMargin;
      g.setClip(this.viewLeft, this.topMargin, width, areaHeight);
      if(!this.whiteFlash) {
         this.targetShown = false;
         this.centerView(this.shakeUntil > this.gameTime);
         this.drawScrolled(g);
         // The span set is widened beyond the view, 28 pixels each side and 87 below, so tiles
         // whose walls or sprites rise into the view are walked too.
         this.computeRowRange(this.scrollX - 28, this.scrollY, width + 56, areaHeight + 87);
         this.scrollY -= this.topMargin;
         this.occludedCount = 0;
         this.drawTerrain(g);
         this.drawRoofs(g);
         // Markers, the selection arrow and the crosshair are skipped while dimmed.
         if(!this.dimmed) {
            if(this.occludedCount > 0) {
               this.drawOccludedUnits(g);
            }

            if(this.selectedObject != 0) {
               this.drawSelectionArrow(g);
            }

            if(this.targetShown) {
               this.drawCrosshair(this.targetScreenX, this.targetScreenY, this.targetFrame, g);
               return;
            }
         }
      } else {
         g.setColor(-1);
         g.fillRect(this.viewLeft, this.topMargin, width, areaHeight);
         this.whiteFlash = false;
      }
   }

   /**
    * Walks the visible rows twice. The first pass queues the tile of every object chain head in
    * walk order; the second draws each tile's walls and, on tiles without a storey-0 wall, the
    * queued chains and fire or blast effects, while wall tiles draw their bullet marks instead.
    */
   private void drawTerrain(Graphics g) {
      int queued = 0;
      int row = this.firstRow * this.mapWidth;
      int spanIndex = this.firstRow << 1;

      // collect tiles that own objects, in painter's order
      for(int ty = this.firstRow; ty <= this.lastRow; ++ty) {
         int tx = this.rowSpans[spanIndex++];
         int end = this.rowSpans[spanIndex++];
         int tile = row + tx;

         for(; tx <= end; ++tx) {
            int obj;
            if((obj = this.tileOwners[tile] >> 20) != 0) {
               int sizeX = (this.objects[obj][0] & 0xf000000) >> 24;
               // A head whose footprint reaches past column 0 pulls in chains one and two rows
               // down, sizeX + 1 columns to its left, whose depth reaches back to this row; they
               // are flagged with bit 31 and queued ahead of this tile so they are not queued
               // again at their own tile.
               if(tx > sizeX) {
                  ++sizeX;
                  int below = tile - sizeX + this.mapWidth;
                  int belowX = tx - sizeX;
                  int nextRow = ty + 1;
                  int nextSpan = spanIndex;

                  for(int n = 1; n <= 2; ++n) {
                     if(nextRow <= this.lastRow) {
                        int start = this.rowSpans[nextSpan++];
                        int stop = this.rowSpans[nextSpan++];
                        int other;
                        if(belowX >= start && belowX <= stop && (other = this.tileOwners[below] >> 20) != 0 && (this.objects[other][0] & 0xf0000000) >> 28 >= n) {
                           this.objects[other][3] |= 0x80000000;
                           this.drawQueue[queued++] = (short)below;
                        }

                        ++nextRow;
                        below += this.mapWidth;
                     }
                  }
               }

               if((this.objects[obj][3] & 0x80000000) == 0) {
                  this.drawQueue[queued++] = (short)tile;
               }
            }

            ++tile;
         }

         row += this.mapWidth;
      }

      // -1 reads as 0xffff, past any tile index, and ends the queue.
      this.drawQueue[queued] = -1;
      int next = 0;
      row = this.firstRow * this.mapWidth;
      spanIndex = this.firstRow << 1;

      for(int ty = this.firstRow; ty <= this.lastRow; ++ty) {
         int tx = this.rowSpans[spanIndex++];
         int end = this.rowSpans[spanIndex++];
         int tile = row + tx;

         for(; tx <= end; ++tx) {
            if(!this.drawWalls(tx, ty, tile, g)) {
               // When the walk reaches the next queued tile it draws that entry and each following
               // one with a smaller index, so entries queued behind a pulled-in tile wait until
               // the walk reaches that tile.
               if(tile == (this.drawQueue[next] & 0xffff)) {
                  do {
                     int queuedTile = this.drawQueue[next] & 0xffff;
                     int obj = this.tileOwners[queuedTile] >> 20;
                     int visible = 1;
                     // Visibility counts footprint cells: a cell flagged 64 under a shown roof in
                     // either node byte is hidden, and only a chain with every cell hidden is
                     // skipped; the selected object skips the count when its type is 9 or above.
                     if(this.selectedObject != obj || (this.objects[obj][0] & 0xff) < 9) {
                        int sizeY = (this.objects[obj][0] & 0xf0000000) >> 28;
                        int sizeX = (this.objects[obj][0] & 0xf000000) >> 24;
                        visible = (sizeY + 1) * (sizeX + 1);
                        int left = (this.objects[obj][1] >> 13) - sizeX;
                        int top = (this.objects[obj][2] >> 13) - sizeY;
                        int rowTile = top * this.mapWidth + left;

                        for(; sizeY >= 0; --sizeY) {
                           int cell = rowTile;

                           for(int n = sizeX; n >= 0; --n) {
                              int owners;
                              if(((owners = this.tileOwners[cell]) & 0x40) != 0) {
                                 if(this.isRoofShown(this.nodes[(owners & 0x3f) << 4])) {
                                    --visible;
                                 } else if(this.isRoofShown(this.nodes[(owners >> 8 & 0x3f) << 4])) {
                                    --visible;
                                 }
                              }

                              ++cell;
                           }

                           rowTile += this.mapWidth;
                        }
                     }

                     if(visible != 0) {
                        this.drawObject(this.tileOwners[queuedTile] >> 20, g);
                     } else {
                        // A skipped chain still has bit 31 cleared on its head, as drawObject
                        // would have done.
                        this.objects[this.tileOwners[queuedTile] >> 20][3] &= 0x7fffffff;
                     }

                     ++next;
                  } while((this.drawQueue[next] & 0xffff) < tile);
               }

               int expiry;
               // Kind nibble 2 or 3 plays a blast animation; other effects show a cycling fire
               // frame during their last 6000 units, frame (remaining >> 8) & 3 changing every
               // 256.
               if((expiry = this.tileEffects[tile] & 0xfffffff) > this.gameTime) {
                  int fx = tx << 13 | 0x1000;
                  int fy = ty << 13 | 0x1000;
                  int px = this.toScreenX(fx, fy) - this.scrollX;
                  int py = toScreenY(fx, fy) - this.scrollY;
                  int remaining = expiry - this.gameTime;
                  if((this.tileEffects[tile] & 0xf0000000) == 0x20000000) {
                     this.drawBlast(tile, remaining, px, py, 35, g);
                  } else if((this.tileEffects[tile] & 0xf0000000) == 0x30000000) {
                     this.drawBlast(tile, remaining, px, py, 49, g);
                  } else if(remaining < 6000) {
                     this.drawSprite((remaining >> 8) & 3, px, py, 9, g);
                  }
               }
            } else {
               this.drawBulletMarks(tile, tx, ty, g);
            }

            ++tile;
         }

         row += this.mapWidth;
      }
   }

   /**
    * Animates during the first 1400 units of a 6000-unit effect (remaining 6000 down to 4600):
    * elapsed * frames / 1401 spans frames 0..5, or 0..6 for sprite 49, e.g. elapsed 1400 with 6
    * frames gives 8400 / 1401 = 5. Afterwards it clears every bit below the kind nibble, trigger
    * id and bullet marks included, which ends the effect.
    */
   private void drawBlast(int tile, int remaining, int x, int y, int sprite, Graphics g) {
      if(remaining >= 4600) {
         int elapsed = 1400 - (remaining - 4600);
         int frames = 6;
         if(sprite == 49) {
            frames = 7;
         }

         this.drawSprite(elapsed * frames / 1401, x, y, sprite, g);
         return;
      }

      this.tileEffects[tile] &= 0xf0000000;
   }

   // draws the bullet marks stored in bits 7..12 of tileEffects
   private void drawBulletMarks(int tile, int tx, int ty, Graphics g) {
      if((this.tileEffects[tile] & 0x1f80) != 0) {
         int px = this.tileScreenX(tx, ty, 14) - this.scrollX;
         int py = wallTopY(tx, ty, 0) - this.scrollY;
         int shift = 7;
         g.setColor(-14079454);

         for(int side = 0; side < 2; ++side) {
            int count = this.tileEffects[tile] >> shift & 7;
            // Positions come from a hash of tile, side and mark number, so each mark stays on the
            // same pixel every frame; side 0 marks slope along the +x face and side 1 marks, 14
            // pixels further left, along the +y face.
            int seed = (tile << 16) + (side << 8) + 19088743;
            if(side == 0) {
               for(; count > 0; --count) {
                  int hash;
                  int offset = (hash = (seed ^ count << tile) & 0xfffffff) % 14;
                  g.fillRect(offset + px, (hash >> 8) % 30 + py + 6 - (offset >> 1), 1, 1);
               }
            } else {
               for(; count > 0; --count) {
                  int hash;
                  int offset = (hash = (seed ^ count << tile) & 0xfffffff) % 14;
                  g.fillRect(offset + px, (hash >> 8) % 30 + py + (offset >> 1), 1, 1);
               }
            }

            px -= 14;
            shift += 3;
         }
      }
   }

   /**
    * Writes the start (side 0) or end (side 1) column of a row, clamped to the map, and ignores
    * rows off the map. Writing a start also sets the end to the same column, so each row's end
    * must be written after its start.
    */
   private void setRowSpan(int col, int row, int side) {
      if(row >= 0 && row < this.mapHeight) {
         if(side == 0) {
            if(col < 0) {
               col = 0;
            }
         } else if(col >= this.mapWidth) {
            col = this.mapWidth - 1;
         }

         int index = row << 1;
         this.rowSpans[index | side] = col;
         if(side == 0) {
            this.rowSpans[index | 1] = col;
         }
      }
   }

   // computes the visible tile span of each map row for a screen rectangle
   private void computeRowRange(int x, int y, int w, int h) {
      // Each screen corner is converted with screenToTile, then the rectangle's edges are walked
      // along the diagonals: the top-right and left edges write row starts, the bottom and right
      // edges write row ends, in that order so each row's real end replaces the one set with its
      // start. firstRow comes from the top-right corner and lastRow from the bottom-left one, both
      // clamped to the map.
      int right = x + w - 1;
      int bottom = y + h - 1;
      int packed;
      // screenToTile biases both halves by 16384 so negative tiles survive packing; the bias is
      // subtracted back here.
      int col = ((packed = this.screenToTile(right, y)) >> 16) - 16384;
      this.firstRow = (packed & 0xffff) - 16384;
      int px = this.mapOriginX(col, this.firstRow);
      if(y - tilePixelY(col, this.firstRow) < 6) {
         this.setRowSpan(col, this.firstRow, 0);
         --col;
         px -= 14;
      }

      int rowIndex = this.firstRow;
      int limit = x - 28;

      while(px > limit) {
         this.setRowSpan(col, rowIndex, 0);
         px -= 28;
         --col;
         ++rowIndex;
      }

      int packedLeft;
      int leftCol = ((packedLeft = this.screenToTile(x, y)) >> 16) - 16384;
      int leftRow = (packedLeft & 0xffff) - 16384;
      int py = tilePixelY(leftCol, leftRow);
      if(x - this.mapOriginX(leftCol, leftRow) < 14) {
         this.setRowSpan(leftCol, leftRow, 0);
         py += 7;
         ++leftRow;
      }

      while(py <= bottom) {
         this.setRowSpan(leftCol, leftRow, 0);
         py += 15;
         ++leftCol;
         ++leftRow;
      }

      int packedBottom;
      int bottomCol = ((packedBottom = this.screenToTile(x, bottom)) >> 16) - 16384;
      this.lastRow = (packedBottom & 0xffff) - 16384;
      int bottomX = this.mapOriginX(bottomCol, this.lastRow);
      this.setRowSpan(bottomCol, this.lastRow, 0);
      if(x - bottomX < 14) {
         this.setRowSpan(bottomCol - 1, this.lastRow, 0);
      }

      if(bottom - tilePixelY(bottomCol, this.lastRow) > 6) {
         this.setRowSpan(bottomCol, this.lastRow, 1);
         bottomX += 14;
         ++bottomCol;
      }

      int bottomRow = this.lastRow;

      while(bottomX <= right) {
         this.setRowSpan(bottomCol, bottomRow, 1);
         bottomX += 28;
         ++bottomCol;
         --bottomRow;
      }

      int packedCorner;
      int cornerCol = ((packedCorner = this.screenToTile(right, bottom)) >> 16) - 16384;
      int cornerRow = (packedCorner & 0xffff) - 16384;
      int cornerY = tilePixelY(cornerCol, cornerRow);
      if(right - this.mapOriginX(cornerCol, cornerRow) >= 14) {
         this.setRowSpan(cornerCol, cornerRow, 1);
         --cornerRow;
         cornerY -= 7;
      }

      y -= 13;

      while(cornerY > y) {
         this.setRowSpan(cornerCol, cornerRow, 1);
         cornerY -= 14;
         --cornerCol;
         --cornerRow;
      }

      if(this.firstRow < 0) {
         this.firstRow = 0;
      }

      if(this.lastRow >= this.mapHeight) {
         this.lastRow = this.mapHeight - 1;
      }
   }

   /**
    * Draws obj and every object chained after it on the same tile, later ones over earlier ones.
    * The sprite and frame depend on the type: some animate from gameTime, units go through
    * drawTypeSpriteAt, type 28 shows either a countdown or a blinking tile outline, and the
    * default uses what configureObject stored. Whatever is drawn for ally.targetId becomes the
    * crosshair target.
    */
   public final void drawObject(int obj, Graphics g) {
      // Clears the queued bit that drawTerrain may have set.
      this.objects[obj][3] &= 0x7fffffff;
      int[] data;

      do {
         int fx = (data = this.objects[obj])[1];
         int fy = data[2];
         int px = this.toScreenX(fx, fy) - this.scrollX;
         int py = toScreenY(fx, fy) - this.scrollY;
         int frame = -1;
         int sprite = -1;
         int drawn = -1;
         int facing = data[3] & 0xf;
         int type;
         switch(type = data[0] & 0xff) {
         case 0:
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
         case 6: {
            if(type == 1) {
               this.drawSprite(0, px, py, 16, g);
               if((data[0] & 0xff0000) == 0) {
                  sprite = 25;
                  frame = 2;
                  break;
               }

               sprite = 25;
               frame = (data[3] & 0x7f0000) >> 16;
               if(this.ally.targetId == obj && frame == 0) {
                  this.configureObject(obj, 25, 1, false);
               }

               break;
            }

            drawn = this.drawTypeSpriteAt(data, px, py, (data[3] & 0x3f800000) >> 23, g);
            break;
         }
         case 7: {
            sprite = 8;
            frame = 0;
            // Math.abs keeps the phase nonnegative; frame 1 shows during the last 500 of every
            // 2000 units.
            if(Math.abs(this.gameTime) % 2000 > 1500) {
               ++frame;
            }

            this.drawSprite(0, px, py, 16, g);
            break;
         }
         case 8:
            sprite = 8;
            frame = 2;
            this.drawSprite(0, px, py, 16, g);
            break;
         case 14:
            sprite = 40;
            this.drawBobbingArrow(data, this.spriteBase[40], g);
            frame = 0;
            break;
         case 19:
         case 37:
         case 39:
         case 40:
         case 41:
            break;
         case 23: {
            sprite = 53;
            int time = Math.abs(this.gameTime);
            if(((data[3] & ~0xffff) & 0x40000000) == 0x40000000) {
               frame = 2;
            } else {
               frame = 0;
            }

            if(time % 5000 > 2500) {
               ++frame;
            }

            break;
         }
         case 26:
            sprite = 10;
            frame = 1;
            if(Math.abs(this.gameTime) % 1000 > 500) {
               frame = 4;
            }

            break;
         case 28: {
            int tileX = fx >> 13;
            int tileY = fy >> 13;
            if(this.ally.timerMs > 0 && tileX == this.ally.bombX && tileY == this.ally.bombY) {
               sprite = 24;
               frame = 0;
               int sx = this.mapOriginX(tileX, tileY) - this.scrollX;
               int sy = tilePixelY(tileX, tileY) - this.scrollY;
               this.ally.drawNumber(this.ally.timerMs / 1000, 0, sx + 14, sy - 7, g);
               break;
            }

            int color = -65536;
            if((this.gameTime >> 7 & 1) == 0) {
               color = -256;
            }

            g.setColor(color);
            this.drawCross(fx >> 13, fy >> 13, g);
            break;
         }
         case 29: {
            sprite = 55;
            int time = Math.abs(this.gameTime);
            frame = 0;
            int phase;
            if((phase = time % 4000) > 3000) {
               ++frame;
               break;
            }

            if(phase > 2000) {
               frame += 2;
               break;
            }

            if(phase > 1000) {
               ++frame;
            }

            break;
         }
         case 38:
            sprite = 10;
            frame = 2;
            if(Math.abs(this.gameTime) % 1000 > 500) {
               frame = 5;
            }

            break;
         case 42:
            sprite = 17;
            // The frame follows the progress value in bits 8 up: progress 150 gives 300 / 221 = 1.
            frame = ((data[0] & ~0xff) >> 8) * 2 / 221;
            break;
         case 43:
         case 44: {
            this.drawSprite(0, px, py, 16, g);
            if(type == 43) {
               sprite = 7;
            } else {
               sprite = 32;
            }

            frame = 0;
            if(facing >= 4) {
               frame = 0x40000000;
            }

            // Thrown objects are raised along their flight by throwLift.
            py -= this.throwLift(data);
            break;
         }
         default: {
            sprite = (data[3] & 0x3f800000) >> 23;
            frame = (data[3] & 0x7f0000) >> 16;
            if((data[3] & 0x40000000) != 0) {
               frame |= 0x40000000;
            }

            break;
         }
         }

         // Types with a fixed frame draw it here; units already drawn report their slot, which is
         // tested for an occlusion marker and may get a hit flash.
         if(frame != -1) {
            frame = this.drawSprite(frame, px, py, sprite, g);
         } else if(drawn != -1) {
            frame = drawn;
            this.queueIfOccluded(obj, frame);
            int flash;
            if(type < 9 && (flash = data[9] & 0xffff) > 0) {
               this.drawHitFlash(px, py, flash, g);
            }
         }

         if(frame != -1 && this.ally.targetId == obj) {
            this.targetScreenX = px;
            this.targetScreenY = py;
            this.targetFrame = frame;
            this.targetShown = true;
         }
      } while((obj = (data[3] & 0xfff0) >> 4) != 0);
   }

   // vertical bob of a thrown object along its flight
   private int throwLift(int[] data) {
      // progress counts down from total (objects[4]): the lift is a linear part of up to 14 pixels
      // plus a sine arch over half a period, angle 0 to 128, peaking near (36 + total * 36 / 8192)
      // / 2; total 8192 at progress 4096 gives 7 + 36 = 43 pixels.
      int progress = (data[0] & ~0xff) >> 8;
      int total = data[4];
      int base = 14 * progress / data[4];
      int angle = (total - progress) * 128 / data[4];
      int amplitude = total * 36 >> 13;
      return base + (this.sineTable[angle] * (36 + amplitude) >> 15);
   }

   /**
    * Head of the tile's object chain, 0 if empty.
    */
   public final int getOccupant(int tile) {
      return this.tileOwners[tile] >> 20;
   }

   /**
    * Next object on the same tile, 0 at the end of the chain.
    */
   public final int getNextObject(int obj) {
      return (this.objects[obj][3] & 0xfff0) >> 4;
   }

   /**
    * Stamps a timed effect over a disc clipped to the map: each tile's low 28 bits become gameTime
    * + duration, the kind in the top bits, nudged randomly more toward the rim, and the trigger id
    * is put back, while the bullet mark bits are overwritten by the time. jitter = distSq * spread
    * / radiusSq and the nudge lies in [-jitter / 4, jitter / 4): radius 3, spread 4000 at distance
    * squared 9 gives jitter 4000 and a nudge of -1000..999.
    */
   public final void scorchArea(int centerX, int centerY, int radius, int kind, int duration, int spread) {
      int bottom = centerY + radius;
      int right = centerX + radius;
      int top = centerY - radius;
      int left = centerX - radius;
      if(top < 0) {
         top = 0;
      }

      if(left < 0) {
         left = 0;
      }

      if(bottom >= this.mapHeight) {
         bottom = this.mapHeight - 1;
      }

      if(right >= this.mapWidth) {
         right = this.mapWidth - 1;
      }

      int radiusSq = radius * radius;
      int value = (duration | kind) + this.gameTime;

      for(; top <= bottom; ++top) {
         int tile = top * this.mapWidth + left;
         int dy = top - centerY;
         int dySq = dy * dy;

         for(int tx = left; tx <= right; ++tx) {
            int dx = tx - centerX;
            int distSq;
            if((distSq = dx * dx + dySq) <= radiusSq) {
               int trigger = this.tileEffects[tile] & 0x7f;
               this.tileEffects[tile] = value;
               int jitter;
               if(radiusSq != 0 && (jitter = distSq * spread / radiusSq) != 0) {
                  this.tileEffects[tile] += (this.nextRandom() % jitter >> 1) - (jitter >> 2);
               }

               this.tileEffects[tile] &= ~0x7f;
               this.tileEffects[tile] |= trigger;
            }

            ++tile;
         }
      }
   }

   /**
    * Applies blast damage and wall removal, scorches the disc when radius is above 2, starts a
    * 1000-unit shake for any nonnegative radius and puts a blast animation on the centre tile,
    * kind 3 from radius 2 and kind 2 below. Its duration is shortened by delay, so the animation
    * starts delay units in. From radius 3 it also adds a white flash and 1000 more units of shake.
    */
   public final void explode(int x, int y, int radius, int delay, int damage) {
      this.blastArea(x, y, radius, damage);
      if(radius <= 2) {
         if(radius >= 3) {
            this.scorchArea(x, y, radius, 0x10000000, 6000, 4000);
         }
      } else {
         this.scorchArea(x, y, radius, 0x10000000, 6000, 0);
      }

      if(radius >= 0) {
         this.shakeUntil = this.gameTime + 1000;
         if(radius >= 0) {
            if(radius >= 2) {
               this.scorchArea(x, y, 0, 0x30000000, 6000 - delay, delay);
            } else {
               this.scorchArea(x, y, 0, 0x20000000, 6000 - delay, delay);
            }
         }

         if(radius >= 3) {
            this.whiteFlash = true;
            this.shakeUntil += 1000;
         }
      }
   }

   /**
    * Outlines a tile's diamond with 2-pixel dots: starting at px + 12 the two dots move 2 pixels
    * apart per row for 6 rows, reaching px and px + 26, then a 1-pixel-high row, then they close
    * again over 6 rows.
    */
   public final void drawCross(int tileX, int tileY, Graphics g) {
      int px = this.mapOriginX(tileX, tileY) - this.scrollX;
      int py = tilePixelY(tileX, tileY) - this.scrollY;
      int center = px + 12;
      int left = center;
      int right = center + 2;

      for(int n = 0; n < 6; ++n) {
         g.fillRect(left, py, 2, 2);
         g.fillRect(right, py, 2, 2);
         ++py;
         left -= 2;
         right += 2;
      }

      g.fillRect(left, py, 2, 1);
      g.fillRect(right, py, 2, 1);
      --py;

      for(int n = 0; n < 6; ++n) {
         ++py;
         left += 2;
         right -= 2;
         g.fillRect(left, py, 2, 2);
         g.fillRect(right, py, 2, 2);
      }
   }

   /**
    * Queues a marker for a drawn unit that is hidden: its tile half lies in a node whose roof is
    * shown, or a storey-0 wall stands diagonally below-right, to its right when its x fraction
    * exceeds its y fraction, or below it otherwise. The entry packs frame | obj << 16, so obj must
    * fit in 12 bits and the frame slot in 16 for drawOccludedUnits to unpack it.
    */
   private void queueIfOccluded(int obj, int frame) {
      int[] data;
      int fx = (data = this.objects[obj])[1];
      int fy = data[2];
      boolean occluded = false;
      int tile = data[5] & 0xffff;
      int fracX = fx & 0x1fff;
      int fracY = fy & 0x1fff;
      int owners = this.tileOwners[tile];
      if(fracX <= fracY) {
         owners >>= 8;
      }

      int node;
      if((node = owners & 0x3f) != 0 && this.isRoofShown(node)) {
         occluded = true;
      } else {
         int tileX = fx >> 13;
         int tileY = fy >> 13;
         int maxX = this.mapWidth - 1;
         int maxY = this.mapHeight - 1;
         if(tileX < maxX && tileY < maxY && this.isBlockedAt(tile + this.mapWidth + 1, 0)) {
            occluded = true;
         } else if(tileX < maxX && fracX > fracY && this.isBlockedAt(tile + 1, 0)) {
            occluded = true;
         } else if(tileY < maxY && fracX <= fracY && this.isBlockedAt(tile + this.mapWidth, 0)) {
            occluded = true;
         }
      }

      if(occluded) {
         this.occludedUnits[this.occludedCount++] = frame | obj << 16;
      }
   }

   /**
    * Draws a square at the centre of each queued unit's sprite bounds in a colour chosen by type.
    * During a hit flash the colour blends toward red and the square grows: blend = flash * 33554
    * >> 16, so flash 250 gives blend 127, about half, and size 6 + 762 / 256 = 8.
    */
   private void drawOccludedUnits(Graphics g) {
      for(int n = 0; n < this.occludedCount; ++n) {
         int mark;
         int obj = ((mark = this.occludedUnits[n]) & 0xfff0000) >> 16;
         int frame = mark & 0xf000ffff;
         int[] data;
         int fx = (data = this.objects[obj])[1];
         int fy = data[2];
         int px = this.toScreenX(fx, fy) - this.scrollX;
         int py = toScreenY(fx, fy) - this.scrollY;
         int offsets = this.frameFlags[frame];
         Image image = this.sprites[frame];
         int top = py + (((offsets & 0xff000) >> 12) - 127);
         int left = px + (((offsets & 0xff0) >> 4) - 127);
         int type = data[0] & 0xff;
         int color = this.occludedColor(type);
         int size = 6;
         int flash;
         if(type < 9 && (flash = data[9] & 0xffff) > 0) {
            int blend = flash * 33554 >> 16;
            int keep = 256 - blend;
            color = 0xff000000 | (16711680 * blend >> 8) + ((color & 0xff0000) * keep >> 8) & 0xff0000
                  | (65280 * blend >> 8) + ((color & 0xff00) * keep >> 8) & 0xff00
                  | (255 * blend >> 8) + ((color & 0xff) * keep >> 8);
            size = 6 + (6 * blend >> 8);
         }

         g.setColor(color);
         g.fillRect(left + (image.getWidth() - size >> 1), top + (image.getHeight() - size >> 1), size, size);
      }
   }

   /**
    * Draws frame of sprite at its stored offsets when any part overlaps the map view and returns
    * the slot drawn, or -1. A mirrored frame (bit 30) counts from the end of the set, so frame 2
    * of 8 uses slot base + 5.
    */
   public final int drawSprite(int frame, int x, int y, int sprite, Graphics g) {
      int index = frame & 0xbfffffff;
      if((frame & 0x40000000) != 0) {
         index = this.spriteCounts[sprite] - index - 1;
      }

      int slot = index + this.spriteBase[sprite];
      int offsets = this.frameFlags[slot];
      Image image = this.sprites[slot];
      int top;
      int left;
      if((top = y + (((offsets & 0xff000) >> 12) - 127)) < this.viewHeight && top + image.getHeight() > this.topMargin
            && (left = x + (((offsets & 0xff0) >> 4) - 127)) < this.viewWidth && left + image.getWidth() > this.viewLeft) {
         g.drawImage(image, left, top, Graphics.TOP | Graphics.LEFT);
         return slot;
      }

      return -1;
   }

   /**
    * Picks one of four frames from progress against unitDefs[5][4], counting 3 down to 0, then
    * moves to the block of four for the facing pair: limit 999 and progress 500 give 3 - 2000 /
    * 1000 = 1, and facing 3 adds 4 for frame 5.
    */
   private int progressFrame(int[] data) {
      int state = data[8];
      int facing = data[3] & 0xf;
      int progress = state >> 16;
      int max = this.ally.unitDefs[5][4];
      int frame = 3 - progress * 4 / (max + 1);
      switch(facing) {
      case 2:
      case 3:
         frame += 4;
         break;
      case 4:
      case 5:
         frame += 8;
         break;
      case 6:
      case 7:
         frame += 12;
         break;
      default:
         break;
      }

      return frame;
   }

   /**
    * Draws a unit when the top nibble of objects[5] is nonzero. With a nonzero state it draws
    * sprite 16 frame 0 beneath it, swaps in a state-specific sprite for some bodies and returns
    * drawUnitSprite's slot, or a progress frame for two states. With state 0 it draws the corpse
    * sprite picked from the body sprite, turned four facings round, and returns -1 so nothing is
    * queued or targeted.
    */
   private int drawTypeSpriteAt(int[] data, int x, int y, int sprite, Graphics g) {
      if((data[5] & 0xf0000000) != 0) {
         int state = data[0] & 0xff0000;
         int facing = data[3] & 0xf;
         if(state != 0) {
            this.drawSprite(0, x, y, 16, g);
            if(sprite == 31 && state == 0xc0000) {
               return this.drawSprite(this.progressFrame(data), x, y, 27, g);
            }

            if(sprite == 3) {
               int weapon = (this.objects[1][4] & 0xfff0) >> 4;
               if(state == 0x50000 || state == 0x20000) {
                  if(weapon == 2) {
                     sprite = 48;
                  } else {
                     sprite = 26;
                  }
               }

               if(state == 0xf0000) {
                  return this.drawSprite(this.progressFrame(data), x, y, 28, g);
               }

               if(state == 0xc0000) {
                  sprite = 47;
               }
            } else if(state == 0x50000 || state == 0x80000) {
               if(sprite == 6) {
                  sprite = 34;
               } else if(sprite == 5) {
                  sprite = 30;
               } else if(sprite == 4) {
                  sprite = 29;
               }
            }

            return this.drawUnitSprite(data, x, y, sprite, g);
         }

         int frame = 0;
         int corpse;
         if(sprite != 29 && sprite != 4) {
            if(sprite != 6 && sprite != 4) {
               if(sprite != 5 && sprite != 30) {
                  if(sprite == 37) {
                     corpse = 38;
                  } else if(sprite != 3 && sprite != 26 && sprite != 48 && sprite != 47 && sprite != 28) {
                     corpse = 20;
                  } else {
                     corpse = 19;
                  }
               } else {
                  corpse = 20;
               }
            } else {
               corpse = 21;
            }
         } else {
            corpse = 22;
         }

         if(corpse == 19) {
            if(corpse == 38) {
               return -1;
            }

            // Set 19 has four directions, so the turned facing is halved; the other sets use all
            // eight, and set 38 uses frame 0.
            frame = (facing + 4 & 7) >> 1;
         } else if(corpse != 38) {
            frame = facing + 4 & 7;
         }

         this.drawSprite(frame, x, y, corpse, g);
      }

      return -1;
   }

   /**
    * Draws an aiming reticle centred on the target sprite when ally.aimMode is nonzero. Its gap is
    * 2 * reload / reloadTime plus 8 in mode 2, raised by a quarter of the sprite height, or plus
    * 11 otherwise, growing during burst cooldown; weapon 0 draws four ticks, weapon 1 corner
    * brackets, others four chevrons. It is drawn twice, first in one fixed colour, then one pixel
    * higher in white, or red in mode 2.
    */
   private void drawCrosshair(int x, int y, int frame, Graphics g) {
      int mode;
      if((mode = this.ally.aimMode) != 0) {
         int offsets = this.frameFlags[frame];
         Image image = this.sprites[frame];
         int top = y + (((offsets & 0xff000) >> 12) - 127);
         int left = x + (((offsets & 0xff0) >> 4) - 127);
         int cx = left + (image.getWidth() >> 1);
         int weaponBits;
         if((weaponBits = this.objects[1][4] & 0xfff0) != 10) {
            int cy = top + (image.getHeight() >> 1);
            int weapon = weaponBits >> 4;
            int reloadTime = this.ally.weaponStats[weapon][1];
            int reload = 0;
            if((this.objects[1][0] & 0xff0000) == 0x50000) {
               reload = this.objects[1][8] >> 16;
            }

            boolean locked = false;
            // reload is the progress half of objects[1][8] only while the state byte is 0x05.
            int spread = 2 * reload / reloadTime;
            ++cy;
            g.setColor(-12429213);
            if(mode == 2) {
               locked = true;
               cy -= image.getHeight() >> 2;
               spread += 8;
            } else {
               spread += 11;
               if(this.ally.burstTime > this.ally.weaponStats[weapon][3]) {
                  spread += this.ally.burstCooldown * 11 / (this.ally.weaponStats[weapon][1] + 500);
               }
            }

            for(int pass = 0; pass < 2; ++pass) {
               if(weapon == 0) {
                  g.fillRect(cx - spread, cy, 5, 1);
                  g.fillRect(cx + (spread - 5), cy, 5, 1);
                  g.fillRect(cx, cy - spread, 1, 5);
                  g.fillRect(cx, cy + (spread - 5), 1, 5);
               } else if(weapon == 1) {
                  int boxLeft = cx - spread;
                  int boxRight = cx + spread;
                  int boxTop = cy - spread;
                  int boxBottom = cy + spread;
                  g.fillRect(boxLeft, boxTop + 2, 1, 3);
                  g.fillRect(boxLeft + 1, boxTop + 1, 1, 1);
                  g.fillRect(boxLeft + 2, boxTop, 3, 1);
                  g.fillRect(boxRight, boxTop + 2, 1, 3);
                  g.fillRect(boxRight - 1, boxTop + 1, 1, 1);
                  g.fillRect(boxRight - 4, boxTop, 3, 1);
                  g.fillRect(boxLeft, boxBottom - 4, 1, 3);
                  g.fillRect(boxLeft + 1, boxBottom - 1, 1, 1);
                  g.fillRect(boxLeft + 2, boxBottom, 3, 1);
                  g.fillRect(boxRight, boxBottom - 4, 1, 3);
                  g.fillRect(boxRight - 1, boxBottom - 1, 1, 1);
                  g.fillRect(boxRight - 4, boxBottom, 3, 1);
               } else {
                  for(int n = 0; n < 5; ++n) {
                     int plusX = cx + n;
                     int minusX = cx - n;
                     int minusY = cy - n;
                     int plusY = cy + n;
                     g.fillRect(minusX, plusY - spread, 1, 1);
                     g.fillRect(plusX, plusY - spread, 1, 1);
                     g.fillRect(minusX, minusY + spread, 1, 1);
                     g.fillRect(plusX, minusY + spread, 1, 1);
                     int leftX = plusX - spread;
                     g.fillRect(leftX, minusY, 1, 1);
                     g.fillRect(leftX, plusY, 1, 1);
                     int rightX = minusX + spread;
                     g.fillRect(rightX, minusY, 1, 1);
                     g.fillRect(rightX, plusY, 1, 1);
                  }
               }

               if(locked) {
                  g.setColor(-65536);
               } else {
                  g.setColor(-1);
               }

               --cy;
            }
         }
      }
   }

   /**
    * A bob of up to 3 pixels (16384 * 3 >> 14); the index advances every 12 units, so a full cycle
    * takes 3072.
    */
   private int bobOffset() {
      return this.sineTable[this.gameTime / 12 & 0xff] * 3 >> 14;
   }

   /**
    * Draws a unit's body frame, an optional overlay from sprite 13, 46 or 52, an extra effect in
    * state 0x0b and a bobbing marker, and returns the body's slot. States 0x05, 0x11 and 0x08 and
    * sprites 26 and 48 use eight direction blocks; the rest use four, so the facing is halved for
    * the body and forced odd for the overlay.
    */
   private int drawUnitSprite(int[] data, int x, int y, int sprite, Graphics g) {
      int facing = data[3] & 0xf;
      int state = data[0] & 0xff0000;
      int type = data[0] & 0xff;
      short frameCount = this.spriteCounts[sprite];
      int framesPerDir;
      if(state != 0x50000 && state != 0x110000 && state != 0x80000 && sprite != 26 && sprite != 48) {
         framesPerDir = frameCount / 4;
      } else {
         framesPerDir = frameCount / 8;
      }

      int direction = facing;
      int overlay = -1;
      int overlayFrame = -1;
      int overlaySprite = 13;
      int fullFacing = direction;
      if(state != 0x50000 && state != 0x110000 && state != 0x80000 && sprite != 26 && sprite != 48 && sprite != 37) {
         direction = fullFacing >> 1;
         fullFacing |= 1;
      }

      int reloadTime = 0;
      // The overlay shows during the last span units of the reload: overlay = progress -
      // (reloadTime - span). Type 0 takes reloadTime from its weapon, raised to at least span.
      if(state == 0x50000 || state == 0x80000 && type != 5 || type == 6 && (state == 0x50000 || state == 0x80000)) {
         int span = 250;
         int progress = data[8] >> 16;
         if(type == 4) {
            overlaySprite = 46;
         } else if(type == 6) {
            overlaySprite = 52;
            span = 750;
         }

         if(type == 0) {
            int weapon = (this.objects[1][4] & ~0xffff) >> 16;
            reloadTime = this.ally.weaponStats[weapon][1];
            if(weapon == 1) {
               span = 225;
            } else if(weapon == 2) {
               span = 99;
               overlaySprite = 46;
            }

            if(reloadTime < span) {
               reloadTime = span;
            }
         } else {
            reloadTime = this.ally.unitDefs[type][4];
         }

         if((overlay = progress - (reloadTime - span)) > 0) {
            int perDir = this.spriteCounts[overlaySprite] >> 3;
            if(overlaySprite == 52) {
               overlayFrame = fullFacing * perDir;
               if((overlay & 1) == 1) {
                  ++overlayFrame;
               }
            } else {
               // Overlay frames count down from perDir - 1 as overlay grows: span 250, perDir 4
               // and overlay 100 give 3 - 400 / 251 = 2. Sprite 52 alternates two frames by parity
               // instead.
               overlayFrame = fullFacing * perDir + (perDir - 1 - overlay * perDir / (span + 1));
            }

            // For facings 3..5 the overlay is drawn before the body so the body covers it;
            // otherwise it is drawn after.
            if(facing >= 3 && facing <= 5) {
               this.drawSprite(overlayFrame, x, y, overlaySprite, g);
               overlay = -1;
            }
         } else {
            overlay = -1;
         }
      }

      int frame = direction;
      if(framesPerDir > 1) {
         frame *= framesPerDir;
         if(state != 0x50000 && state != 0x80000 && state != 0x20000 && state != 0xc0000) {
            // Moving states step frames every 200 counter units and state 0x0c of type 0 every
            // 500; states 0x05 and 0x08 show their second frame once progress passes half the
            // reload time.
            frame += (data[8] & 0xffff) / 200 % framesPerDir;
         } else if(state == 0xc0000 && type == 0) {
            frame += (data[8] & 0xffff) / 500 % framesPerDir;
         } else if(state != 0x20000 && (data[8] & ~0xffff) >> 16 > reloadTime >> 1) {
            ++frame;
         }
      }

      int drawn;
      if(type == 6) {
         int pose;
         // Type 6 uses fixed poses when the low nibble of objects[4] is 1 or 7, states 0x05 and
         // 0x08 picking the other frame of each pair.
         if((pose = data[4] & 0xf) == 1) {
            if(state != 0x50000 && state != 0x80000) {
               frame = 0;
            } else {
               frame = 1;
            }
         } else if(pose == 7) {
            if(state != 0x50000 && state != 0x80000) {
               frame = 3;
            } else {
               frame = 2;
            }
         }

         drawn = this.drawSprite(frame, x, y, sprite, g);
      } else {
         drawn = this.drawSprite(frame, x, y, sprite, g);
      }

      if(state == 0xb0000) {
         this.drawSprite(((data[8] & 0xffff) >> 8) % 4, x, y, 9, g);
      }

      if(overlay != -1) {
         this.drawSprite(overlayFrame, x, y, overlaySprite, g);
      }

      // Nonzero types with a value in bits 4..15 of objects[4] get the bobbing marker above their
      // sprite.
      if(drawn != -1 && type != 0 && (data[4] & 0xfff0) >> 4 > 0) {
         this.drawBobbingArrow(data, drawn, g);
      }

      return drawn;
   }

   /**
    * Frame 1 for values up to 250 and frame 0 from 251 to 500.
    */
   public final void drawHitFlash(int x, int y, int value, Graphics g) {
      this.drawSprite(1 - 2 * value / 501, x, y, 12, g);
   }

   /**
    * Screen x of a fixed-point position, 14 pixels per tile step: the centre of tile (2, 1), fx
    * 20480 and fy 12288, maps to originX + 14 - (-114688 >> 13) = originX + 28, the middle of that
    * tile's 28-pixel diamond.
    */
   private int toScreenX(int fx, int fy) {
      return this.originX + 14 - ((fy - fx) * 14 >> 13);
   }

   /**
    * For the same point (32768 * 7) >> 13 = 28, tilePixelY 21 plus half the 14-pixel diamond
    * height.
    */
   private static final int toScreenY(int fx, int fy) {
      return (fy + fx) * 7 >> 13;
   }

   /**
    * True when the tile has any storey and a wall bit at the given storey; tiles out of range give
    * false.
    */
   public final boolean isBlockedAt(int tile, int level) {
      try {
         if((this.tileOwners[tile] & 0x30000) == 0) {
            return false;
         }

         if((this.tileFlags[tile] & 7 << level * 3) != 0) {
            return true;
         }

         return false;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Sets the blocked bit 30 on tiles in a rectangle, or with mode 2 clears it and the obstacle
    * bit 19 instead. Tiles with a storey-0 wall are left alone unless mode has 8; mode 4 also sets
    * the obstacle bit on every tile in range, walls included, and tiles off the map are skipped.
    */
   private void markBlocked(int x, int y, int w, int h, int mode) {
      int keepMask = -1;
      int setBits = 0x40000000;
      int ownerMask = -1;
      if((mode & 2) == 2) {
         keepMask = 0xbfffffff;
         ownerMask = 0xfff7ffff;
         setBits = 0;
      }

      int bottom = h + y;
      int right = w + x;

      for(; y < bottom; ++y) {
         for(int tx = x; tx < right; ++tx) {
            if(this.isInBounds(tx, y)) {
               int tile = y * this.mapWidth + tx;
               if((mode & 8) == 8 || !this.isBlockedAt(tile, 0)) {
                  this.tileFlags[tile] = this.tileFlags[tile] & keepMask | setBits;
                  this.tileOwners[tile] &= ownerMask;
               }

               if((mode & 4) == 4) {
                  this.tileOwners[tile] |= 0x80000;
               }
            }
         }
      }
   }

   /**
    * Returns 5 while a timed effect on the tile is within its last 6000 units, otherwise 0.
    */
   public final int fireDamage(int tile) {
      int expiry;
      if((expiry = this.tileEffects[tile] & 0xfffffff) > this.gameTime && expiry - this.gameTime < 6000) {
         return 5;
      }

      return 0;
   }

   /**
    * True when the blocked bit is set or any object on the tile has unitDefs[type][1] equal to 0;
    * errors give false.
    */
   public final boolean isBlocked(int tile) {
      try {
         if((this.tileFlags[tile] & 0x40000000) != 0) {
            return true;
         }

         for(int obj = this.tileOwners[tile] >> 20; obj != 0; obj = (this.objects[obj][3] & 0xfff0) >> 4) {
            int type = this.objects[obj][0] & 0xff;
            if(this.ally.unitDefs[type][1] == 0) {
               return true;
            }
         }

         return false;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * True when the obstacle bit is set or any object on the tile has unitDefs[type][4] equal to 1;
    * errors give false.
    */
   public final boolean hasObstacle(int tile) {
      try {
         if((this.tileOwners[tile] & 0x80000) != 0) {
            return true;
         }

         for(int obj = this.tileOwners[tile] >> 20; obj != 0; obj = (this.objects[obj][3] & 0xfff0) >> 4) {
            int type = this.objects[obj][0] & 0xff;
            if(this.ally.unitDefs[type][4] == 1) {
               return true;
            }
         }

         return false;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Takes a node number and reports whether its group's roof is drawn.
    */
   private final boolean isRoofShown(int node) {
      if(this.roofShown[this.nodes[node << 4]] != 0) {
         return true;
      }

      return false;
   }

   // draws the walls of a tile; returns whether the tile holds a wall at floor level
   private final boolean drawWalls(int tx, int ty, int tile, Graphics g) {
      int owners;
      int levels = (owners = this.tileOwners[tile]) & 0x30000;
      boolean solid = false;
      if(levels != 0) {
         int flags;
         solid = ((flags = this.tileFlags[tile]) & 7) != 0;
         int count;
         // With the roof hidden only the ground storey is drawn; under a shown roof, interior
         // tiles (flag 64) draw nothing and the others draw every storey.
         if(!this.isRoofShown(owners & 0x3f)) {
            count = 1;
         } else {
            if((owners & 0x40) != 0) {
               return solid;
            }

            count = levels >> 16;
         }

         int py;
         int px;
         // Culls by the wall sprites' extent: 28 pixels across, rising from py, with each storey
         // 30 pixels higher.
         if((py = 7 * (ty + tx) - 23 - this.scrollY) + 36 > this.topMargin && (px = this.originX - 14 * (ty - tx) - this.scrollX) < this.viewWidth && px + 28 > this.viewLeft) {
            int walls = 0;
            int wallShift = 0;
            int spriteShift = 9;

            for(; count > 0; --count) {
               walls = flags >> wallShift & 7;
               int wall = flags >> spriteShift & 0x7f;
               if(py < this.viewHeight) {
                  if((walls & 2) != 0) {
                     // The +x face is drawn on the right half and the +y face on the left half,
                     // both with their bottoms 36 pixels below py.
                     Image image = this.sprites[wall + 82];
                     g.drawImage(image, px + 14, py + (36 - image.getHeight()), Graphics.TOP | Graphics.LEFT);
                  }

                  if((walls & 1) != 0) {
                     Image image = this.sprites[wall + 109];
                     g.drawImage(image, px, py + (36 - image.getHeight()), Graphics.TOP | Graphics.LEFT);
                  }
               }

               py -= 30;
               // Stops once higher storeys would lie above the map area.
               if(count != 1 && py <= this.topMargin - 36) {
                  return solid;
               }

               wallShift += 3;
               spriteShift += 7;
            }

            // With the roof hidden, sprite 51 is drawn at py + 23 after the loop, 7 pixels above
            // the ground storey's wall top.
            if(walls != 0 && !this.isRoofShown(owners & 0x3f)) {
               py += 23;
               g.drawImage(this.sprites[51], px, py, Graphics.TOP | Graphics.LEFT);
            }
         }
      }

      return solid;
   }

   /**
    * Puts wall sprite on tile (x, y) at storey level, raising the storey count if needed and
    * requesting both face frames; a ground storey also sets the blocked and obstacle bits. This
    * tile shows its +x or +y face at the map edge or where that neighbour has no wall at this
    * storey or holds sprite 15. The left neighbour loses its +x face and the upper one its +y
    * face, except when this wall is 15 and that neighbour's is not.
    */
   private void placeWall(int x, int y, int level, int wall) {
      int maxX = this.mapWidth - 1;
      int maxY = this.mapHeight - 1;
      int shift = level * 3;
      int tile = y * this.mapWidth + x;
      int height = (this.tileOwners[tile] & 0x30000) >> 16;
      this.requestSpriteFrame(1, wall);
      this.requestSpriteFrame(2, wall);
      this.setSpriteBits(wall, tile, 9 + 7 * level);
      if(level >= height) {
         this.tileOwners[tile] &= ~0x30000;
         this.tileOwners[tile] |= level + 1 << 16;
      }

      this.tileFlags[tile] |= 4 << shift;
      if(level == 0) {
         this.tileFlags[tile] |= 0x40000000;
         this.tileOwners[tile] |= 0x80000;
      }

      int spriteShift = 9 + 7 * level;
      int below = -1;
      int above = -1;
      int leftWall = -1;
      int rightWall = -1;
      if(y < maxY) {
         below = this.spriteBits(this.tileFlags[tile + this.mapWidth], spriteShift);
      }

      if(y > 0) {
         above = this.spriteBits(this.tileFlags[tile - this.mapWidth], spriteShift);
      }

      if(x > 0) {
         leftWall = this.spriteBits(this.tileFlags[tile - 1], spriteShift);
      }

      if(x < maxX) {
         rightWall = this.spriteBits(this.tileFlags[tile + 1], spriteShift);
      }

      if(x == maxX || x < maxX && (!this.isBlockedAt(tile + 1, level) || rightWall == 15)) {
         this.tileFlags[tile] |= 2 << shift;
      }

      if(y == maxY || y < maxY && (!this.isBlockedAt(tile + this.mapWidth, level) || below == 15)) {
         this.tileFlags[tile] |= 1 << shift;
      }

      if(x > 0 && this.isBlockedAt(tile - 1, level) && (wall != 15 || leftWall == 15)) {
         this.tileFlags[tile - 1] &= ~(2 << shift);
      }

      int up = tile - this.mapWidth;
      if(y > 0 && this.isBlockedAt(up, level)) {
         if(wall == 15 && above != 15) {
            return;
         }

         this.tileFlags[up] &= ~(1 << shift);
      }
   }

   /**
    * Uncovers the bounding box, then for each tile in the disc removes the ground storey's wall
    * bits, sets the storey-0 sprite field to 9 and damages the tile through ally. From radius 2
    * the four tiles around the centre get decal sprites 33..36, otherwise an unblocked centre gets
    * sprite 5. Ends with a full cache redraw; any exception stops the blast silently.
    */
   private void blastArea(int centerX, int centerY, int radius, int damage) {
      try {
         int right = centerX + radius;
         int bottom = centerY + radius;
         int left = centerX - radius;
         int top;
         if((top = centerY - radius) < 0) {
            top = 0;
         }

         if(left < 0) {
            left = 0;
         }

         if(bottom >= this.mapHeight) {
            bottom = this.mapHeight - 1;
         }

         if(right >= this.mapWidth) {
            right = this.mapWidth - 1;
         }

         this.uncoverArea(left, top, right - left + 1, bottom - top + 1);
         int row = top * this.mapWidth + left;
         int radiusSq = radius * radius;

         for(; top <= bottom; ++top) {
            int tile = row;
            int dy = top - centerY;
            int dySq = dy * dy;

            for(int tx = left; tx <= right; ++tx) {
               int dx = tx - centerX;
               if(dx * dx + dySq <= radiusSq) {
                  if(this.isBlockedAt(tile, 0)) {
                     this.removeWall(tx, top, 1);
                     this.setSpriteBits(9, tile, 9);
                  }

                  this.ally.damageTile(tx, top, 10, damage);
               }

               ++tile;
            }

            row += this.mapWidth;
         }

         if(radiusSq >= 2) {
            this.setOverlay(centerX - 1, centerY, 1, 1, 33);
            this.setOverlay(centerX, centerY - 1, 1, 1, 34);
            this.setOverlay(centerX - 1, centerY - 1, 1, 1, 35);
            this.setOverlay(centerX, centerY, 1, 1, 36);
         } else if(!this.isBlocked(centerY * this.mapWidth + centerX)) {
            this.setOverlay(centerX, centerY, 1, 1, 5);
         }

         this.refreshBuffer();
      } catch (Exception e) {
      }
   }

   private void removeWall(int x, int y, int levels) {
      int tile = y * this.mapWidth + x;
      int height = (this.tileOwners[tile] & 0x30000) >> 16;
      int spriteShift = 9;
      this.tileFlags[tile] &= 0xbfffffff;
      this.tileOwners[tile] &= ~0x80000;
      int shift = 0;

      for(int level = 0; level < levels; ++level) {
         this.tileFlags[tile] &= ~(7 << shift);
         if(y > 0) {
            this.refreshWall(x, y - 1, level, this.spriteBits(this.tileFlags[tile - this.mapWidth], spriteShift));
         }

         if(x > 0) {
            this.refreshWall(x - 1, y, level, this.spriteBits(this.tileFlags[tile - 1], spriteShift));
         }

         shift += 3;
         spriteShift += 7;
      }

      if(height == levels) {
         this.tileOwners[tile] &= ~0x30000;
      }

      this.tileEffects[tile] &= 0x7f;
   }

   private void refreshWall(int x, int y, int level, int wall) {
      if(this.isBlockedAt(y * this.mapWidth + x, level)) {
         this.placeWall(x, y, level, wall);
      }
   }

   private int mapOriginX(int x, int y) {
      return this.originX - 14 * (y - x);
   }

   private static final int tilePixelY(int x, int y) {
      return 7 * (y + x);
   }

   private static final int wallTopY(int x, int y, int level) {
      return 7 * (y + x) - 23 - 30 * level;
   }

   private int tileScreenX(int x, int y, int offset) {
      return this.originX - 14 * (y - x) + offset;
   }

   private void setSpriteBits(int value, int tile, int shift) {
      this.tileFlags[tile] &= ~(127 << shift);
      this.tileFlags[tile] |= value << shift;
   }

   private void setFloorSprite(int tile, int sprite) {
      this.requestSpriteFrame(0, sprite);
      this.setSpriteBits(sprite, tile, 9);
   }

   // builds PLTE (and optional tRNS) chunks from a packed RGB565 palette resource
   public final byte[] loadPalette(int resource, int index) {
      try {
         byte[] transparency = null;
         DataInputStream stream = ResourceLoader.open(resource);
         int alphaLength = 0;

         for(int n = 0; n < index; ++n) {
            byte skipAlpha = stream.readByte();
            int skipColors = stream.read();
            stream.skip(((skipColors == 0 ? 256 : skipColors) << 1) + 4);
            if(skipAlpha == 1) {
               stream.skip(stream.read() + 4);
            }
         }

         byte hasAlpha = stream.readByte();
         int length;
         if((length = stream.read() * 3) == 0) {
            length = 768;
         }

         byte[] palette;
         (palette = new byte[length + 12])[2] = (byte)(length >> 8 & 0xff);
         palette[3] = (byte)(length & 0xff);
         palette[4] = 80;
         palette[5] = 76;
         palette[6] = 84;
         palette[7] = 69;
         int pos = 8;

         for(int n = 0; n < length; n += 3) {
            short color = stream.readShort();
            palette[pos++] = (byte)((color & 0xf800) >> 8);
            palette[pos++] = (byte)((color & 0x7e0) >> 3);
            palette[pos++] = (byte)((color & 0x1f) << 3);
         }

         int crc = stream.readInt();
         palette[pos++] = (byte)(crc >> 24);
         palette[pos++] = (byte)(crc >> 16 & 0xff);
         palette[pos++] = (byte)(crc >> 8 & 0xff);
         palette[pos] = (byte)(crc & 0xff);
         if(hasAlpha == 1) {
            (transparency = new byte[(alphaLength = stream.read()) + 12])[3] = (byte)alphaLength;
            transparency[4] = 116;
            transparency[5] = 82;
            transparency[6] = 78;
            transparency[7] = 83;

            for(int n = 0; n < alphaLength + 4; ++n) {
               transparency[8 + n] = stream.readByte();
            }
         }

         stream.close();
         length += 12;
         byte[] result;
         if(hasAlpha == 1) {
            alphaLength += 12;
            result = new byte[length + alphaLength];
            System.arraycopy(transparency, 0, result, length, alphaLength);
         } else {
            result = new byte[length];
         }

         System.arraycopy(palette, 0, result, 0, length);
         return result;
      } catch (Exception e) {
         return null;
      }
   }

   // converts a screen position to a tile, packed as (x + 16384) << 16 | (y + 16384)
   private int screenToTile(int px, int py) {
      int col = px / 14;
      int row = py / 7;
      if(py < 0 && py - row * 7 != 0) {
         --row;
      }

      if(px < 0 && px - col * 14 != 0) {
         --col;
      }

      int baseRow = row;
      int tileX;
      int tileY;
      if(row < this.mapHeight) {
         int sum;
         if((sum = col - this.originX / 14 + row) < 0) {
            sum &= ~1;
         }

         tileX = sum >> 1;
         tileY = row - tileX;
      } else {
         int over = row - this.mapHeight;
         ++over;
         int diff;
         if((diff = col - over) < 0) {
            diff &= ~1;
         }

         int half = diff >> 1;
         tileX = over + half;
         tileY = this.mapHeight - 1 - half;
      }

      int subY = py - baseRow * 7;
      int subX;
      if((subX = px - this.mapOriginX(tileX, tileY)) < 14) {
         if(subY <= 6) {
            if(subX < 14 - (subY + 1 << 1)) {
               --tileX;
            }
         } else if(subX < subY - 6 << 1) {
            ++tileY;
         }
      } else if(subY <= 6) {
         if(subX >= 14 + (subY + 1 << 1)) {
            --tileY;
         }
      } else if(subX >= 28 - (subY - 6 << 1)) {
         ++tileX;
      }

      return tileX + 16384 << 16 | tileY + 16384;
   }

   // rebuilds a complete PNG file from the compact sprite record
   public final byte[] assemblePng(DataInputStream stream, byte[] palette, int frame, boolean skip, boolean alpha) {
      try {
         if(skip) {
            stream.skip(13L);
            stream.skip(stream.readShort() + 4);
            return null;
         }

         int offsetX = stream.readShort();
         int offsetY = stream.readShort();
         if(frame >= this.spriteBase[0] && frame < this.spriteBase[0] + this.spriteCounts[0]) {
            offsetX += 14;
            offsetY += 7;
         }

         offsetX += 127;
         offsetY += 127;
         this.frameFlags[frame] |= offsetX << 4 | offsetY << 12;
         int headerLength = stream.read();
         short width = stream.readShort();
         short height = stream.readShort();
         int headerCrc = stream.readInt();
         byte[] header;
         (header = new byte[headerLength + 8])[0] = 73;
         header[1] = 72;
         header[2] = 68;
         header[3] = 82;
         header[6] = (byte)(width >> 8);
         header[7] = (byte)(width & 0xff);
         header[10] = (byte)(height >> 8);
         header[11] = (byte)(height & 0xff);
         header[12] = 8;
         if(!alpha) {
            header[13] = 3;
         } else {
            header[13] = 6;
         }

         header[headerLength + 4] = (byte)(headerCrc >> 24);
         header[headerLength + 5] = (byte)(headerCrc >> 16 & 0xff);
         header[headerLength + 6] = (byte)(headerCrc >> 8 & 0xff);
         header[headerLength + 7] = (byte)(headerCrc & 0xff);
         int dataLength = stream.readShort() & 0xffff;
         int paletteLength = 0;
         if(!alpha) {
            paletteLength = palette.length;
         }

         byte[] png;
         (png = new byte[headerLength + paletteLength + dataLength + 44])[0] = -119;
         png[1] = 80;
         png[2] = 78;
         png[3] = 71;
         png[4] = 13;
         png[5] = 10;
         png[6] = 26;
         png[7] = 10;
         png[8] = (byte)(headerLength >> 24);
         png[9] = (byte)(headerLength >> 16 & 0xff);
         png[10] = (byte)(headerLength >> 8 & 0xff);
         png[11] = (byte)(headerLength & 0xff);
         headerLength += 8;
         System.arraycopy(header, 0, png, 12, headerLength);
         int pos = 12 + headerLength;
         if(!alpha) {
            System.arraycopy(palette, 0, png, pos, palette.length);
            pos += palette.length;
         }

         png[pos++] = (byte)(dataLength >> 24);
         png[pos++] = (byte)(dataLength >> 16 & 0xff);
         png[pos++] = (byte)(dataLength >> 8 & 0xff);
         png[pos++] = (byte)(dataLength & 0xff);
         dataLength += 4;
         png[pos++] = 73;
         png[pos++] = 68;
         png[pos++] = 65;
         png[pos++] = 84;

         for(int n = 0; n < dataLength; ++n) {
            png[pos++] = stream.readByte();
         }

         pos += 4;
         png[pos++] = 73;
         png[pos++] = 69;
         png[pos++] = 78;
         png[pos++] = 68;
         png[pos++] = -82;
         png[pos++] = 66;
         png[pos++] = 96;
         png[pos] = -126;
         return png;
      } catch (Exception e) {
         return null;
      }
   }

   private void drawBobbingArrow(int[] data, int slot, Graphics g) {
      int px = this.toScreenX(data[1], data[2]) - this.scrollX;
      int py = toScreenY(data[1], data[2]) - this.scrollY;
      int offsets = this.frameFlags[slot];
      Image image = this.sprites[slot];
      int top = py + (((offsets & 0xff000) >> 12) - 127);
      int left = px + (((offsets & 0xff0) >> 4) - 127);
      int centerX = left + (image.getWidth() >> 1);
      int arrowY = top + this.bobOffset();
      arrowY -= 6;
      this.drawArrow(centerX, arrowY, 7, 1, g);
   }

   private void drawSelectionArrow(Graphics g) {
      boolean outX = false;
      boolean outY = false;
      int left = this.viewLeft;
      int right = this.viewWidth;
      int top = this.topMargin;
      int bottom = this.viewHeight;
      left += 2;
      top += 2;
      right -= 2;
      bottom -= 10;
      int fx = this.objects[this.selectedObject][1];
      int fy = this.objects[this.selectedObject][2];
      int px = this.toScreenX(fx, fy) - this.scrollX;
      int py = toScreenY(fx, fy) - this.scrollY;
      int width = this.viewWidth;
      int areaHeight = this.viewHeight - this.topMargin;
      int halfWidth = width >> 1;
      int centerY = (areaHeight >> 1) + this.topMargin;
      int dx = px - halfWidth;
      int dy = py - centerY;
      int arrowX = halfWidth + dx;
      int arrowY = centerY + dy;
      if(px < left || px > right) {
         outX = true;
      }

      if(py < top || py > bottom) {
         outY = true;
      }

      if(outY && Math.abs(dy) > Math.abs(dx)) {
         outX = false;
      }

      if(outX) {
         if(arrowX < left) {
            arrowX = left;
         } else if(arrowX >= right) {
            arrowX = right - 1;
         }

         if(arrowY < top + 6) {
            arrowY = top + 6;
         } else if(arrowY >= bottom - 6) {
            arrowY = bottom - 7;
         }

         if(px > right) {
            this.drawArrow(arrowX, arrowY, 7, 3, g);
            return;
         }

         this.drawArrow(arrowX, arrowY, 7, 2, g);
         return;
      }

      if(outY) {
         if(arrowY < top) {
            arrowY = top;
         } else if(arrowY >= bottom - 1) {
            arrowY = bottom - 1;
         }

         if(arrowX < left + 6) {
            arrowX = left + 6;
         } else if(arrowX >= right - 6) {
            arrowX = right - 7;
         }

         if(py > bottom) {
            this.drawArrow(arrowX, arrowY, 7, 1, g);
            return;
         }

         this.drawArrow(arrowX, arrowY, 7, 0, g);
      }
   }

   private int occludedColor(int type) {
      switch(type) {
      case 0:
         return -2093575;
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
         return -2408938;
      case 7:
      case 8:
         return -16074108;
      case 12:
         return -3291999;
      case 26:
         return -65536;
      default:
         return -1;
      }
   }

   private void requestSprite(int sprite) {
      for(int frame = 0; frame < this.spriteCounts[sprite]; ++frame) {
         this.requestSpriteFrame(sprite, frame);
      }
   }

   private void requestSpriteFrame(int sprite, int frame) {
      if((frame & 0x40000000) == 0) {
         this.requestFrame(this.spriteBase[sprite] + (frame & 0xbfffffff));
         return;
      }

      this.requestFrame(this.spriteBase[sprite] + this.spriteCounts[sprite] - 1 - (frame & 0xbfffffff));
   }

   private static int[] buildCrcTable() {
      int[] table = new int[256];

      for(int n = 0; n < 256; ++n) {
         int value = n;

         for(int bit = 0; bit < 8; ++bit) {
            if((value & 1) == 0) {
               value >>>= 1;
            } else {
               value = 0xedb88320 ^ value >>> 1;
            }
         }

         table[n] = value;
      }

      return table;
   }

   private int computeCrc(byte[] data, int offset, int length) {
      int crc = -1;

      while(true) {
         int remaining = length;
         length = remaining - 1;
         if(remaining <= 0) {
            return ~crc;
         }

         int value = data[offset++] & 0xff;
         crc = this.crcTable[(crc ^ value) & 0xff] ^ crc >>> 8;
      }
   }

   // recolors the PLTE chunk of a PNG to sepia and fixes its checksum
   public final Image createSepiaImage(byte[] png) {
      int pos = 41;
      int length = (png[35] & 0xff) << 8 | png[36] & 0xff;

      for(int n = 0; n < length; n += 3) {
         int color = this.toSepia(this.toGray((0xff & png[pos]) << 16 | (0xff & png[pos + 1]) << 8 | 0xff & png[pos + 2]));
         png[pos++] = (byte)(color >> 16);
         png[pos++] = (byte)(color >> 8);
         png[pos++] = (byte)color;
      }

      length += 4;
      int crc = this.computeCrc(png, pos - length, length);
      png[pos + 3] = (byte)(crc & 0xff);
      png[pos + 2] = (byte)(crc >>> 8 & 0xff);
      png[pos + 1] = (byte)(crc >>> 16 & 0xff);
      png[pos] = (byte)(crc >>> 24);
      return Image.createImage(png, 0, png.length);
   }

   private int toGray(int rgb) {
      return (rgb & 0xff0000) * 30 / 6553600 + (rgb & 0xff00) * 59 / 25600 + (rgb & 0xff) * 11 / 100;
   }

   private int toSepia(int gray) {
      int red;
      int green;
      int blue;
      if(gray < 128) {
         red = 138 * gray + 3 * (127 - gray) >> 7;
         green = 102 * gray + 2 * (127 - gray) >> 7;
         blue = 65 * gray + 1 * (127 - gray) >> 7;
      } else {
         int upper = gray - 128;
         red = 138 * (127 - upper) + 254 * upper >> 7;
         green = 102 * (127 - upper) + 218 * upper >> 7;
         blue = 65 * (127 - upper) + 181 * upper >> 7;
      }

      return red << 16 | green << 8 | blue;
   }

   // mirrors the uncompressed IDAT rows of a PNG horizontally and fixes its checksums
   public final void flipImageData(byte[] png, int frame) {
      int width = (png[18] & 0xff) << 8 | png[19] & 0xff;
      int height = (png[22] & 0xff) << 8 | png[23] & 0xff;
      byte depth = png[24];
      byte colorType = png[25];
      int channels = 1;
      if(colorType == 6) {
         channels = 4;
      }

      int stride = (width * depth * channels >> 3) + 1;
      if(depth == 4 && (width & 1) == 1) {
         ++stride;
      }

      int dataLength = stride * height;
      int pos;
      for(pos = 33; png[pos] != 73 || png[pos + 1] != 68 || png[pos + 2] != 65 || png[pos + 3] != 84; ++pos) {
         ;
      }

      pos += 11;
      int dataStart = pos;
      switch(colorType) {
      case 3:
         switch(depth) {
         case 4: {
            int half = stride - (width & 1) >> 1;
            int last = stride;
            if((width & 1) == 1) {
               --last;
            }

            for(int row = 0; row < height; ++row) {
               for(int n = 1; n <= half; ++n) {
                  int pair = (png[pos + n] & 0xff) << 16 | png[pos + last - n] & 0xff;
                  int swapped = pair << 4 | pair >> 4;
                  png[pos + n] = (byte)swapped;
                  png[pos + last - n] = (byte)(swapped >> 16);
               }

               pos += stride;
            }

            break;
         }
         case 8: {
            int half = stride >> 1;

            for(int row = 0; row < height; ++row) {
               for(int n = 1; n <= half; ++n) {
                  byte temp = png[pos + n];
                  png[pos + n] = png[pos + stride - n];
                  png[pos + stride - n] = temp;
               }

               pos += stride;
            }

            break;
         }
         default:
            break;
         }

         break;
      case 6: {
         int half = stride >> 1;

         for(int row = 0; row < height; ++row) {
            for(int n = 1; n <= half; n += 4) {
               byte red = png[pos + n];
               png[pos + n] = png[pos + stride - n - 3];
               png[pos + stride - n - 3] = red;
               byte green = png[pos + n + 1];
               png[pos + n + 1] = png[pos + stride - n - 2];
               png[pos + stride - n - 2] = green;
               byte blue = png[pos + n + 2];
               png[pos + n + 2] = png[pos + stride - n - 1];
               png[pos + stride - n - 1] = blue;
               byte opacity = png[pos + n + 3];
               png[pos + n + 3] = png[pos + stride - n];
               png[pos + stride - n] = opacity;
            }

            pos += stride;
         }

         break;
      }
      default:
         break;
      }

      int end = dataStart + dataLength;
      int adler = adler32(png, dataStart, dataLength);
      png[end++] = (byte)(adler >> 24);
      png[end++] = (byte)(adler >> 16);
      png[end++] = (byte)(adler >> 8);
      png[end++] = (byte)adler;
      int crc = this.computeCrc(png, dataStart - 11, dataLength + 15);
      png[end++] = (byte)(crc >> 24);
      png[end++] = (byte)(crc >> 16);
      png[end++] = (byte)(crc >> 8);
      png[end] = (byte)crc;
   }

   private static int adler32(byte[] data, int offset, int length) {
      int low = 1;
      int high = 0;
      int end = length + offset;

      for(int n = offset; n < end; ++n) {
         low = (low + (data[n] & 0xff)) % 65521;
         high = (high + low) % 65521;
      }

      return (high << 16) + low;
   }

   private int requestUnitSprites(int kind) {
      int sprite = 3;
      if(kind == 2) {
         sprite = 5;
         this.requestSprite(30);
         this.requestSprite(20);
      } else if(kind == 5) {
         sprite = 31;
         this.requestSprite(27);
         this.requestSprite(32);
         this.requestSprite(20);
      } else if(kind == 3) {
         sprite = 6;
         this.requestSprite(34);
         this.requestSprite(21);
      } else if(kind == 4) {
         sprite = 4;
         this.requestSprite(29);
         this.requestSprite(22);
      } else if(kind == 6) {
         sprite = 37;
         this.requestSprite(52);
         this.requestSprite(38);
      } else if(kind != 7 && kind != 8) {
         if(kind == 1) {
            sprite = 25;
         }
      } else {
         sprite = 8;
      }

      this.requestSprite(sprite);
      return sprite;
   }

   static {
      outerWalls = new byte[]{1, 2, 3, 15, 17, 19, 21, 22};
      floorSprites = new byte[]{3, 3, 3};
      innerWalls = new byte[]{1, 2, 3};
      floorReplacements = new byte[][]{{2, 8}, {6, 8}, {11, 8}, {3, 9}, {1, 9}, {10, 37}, {13, 38}};
   }
}
