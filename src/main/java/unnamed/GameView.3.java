package unnamed;

import com.ixtatec.streetgolf.GolfMidlet;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameView extends FullCanvas implements Runnable {

   public int width;
   public int height;
   public char[][] levels;
   public char[] text;
   public Thread gameThread;
   public boolean running;
   public static int[] colorPalette;
   public static int[] offsetTable;
   public static int[] indexTable;
   public static int[] valueTable;
   private int targetVariant;
   private int[][] pathTables;
   public boolean[] flags;
   private Animator[] objects;
   public int objectCount;
   public byte[] tileIds;
   public byte[] tileKinds;
   public byte[] tileVariants;
   public byte[] tileSurfaces;
   public short[] tileRotations;
   public byte[] tileLinks;
   // two tile indices per cell: ground layer and upper layer
   public byte[] cellTiles;
   // cell heights, packed as two 4-bit values per byte
   public byte[] cellHeights;
   public int[] club_values;
   public int[] club_modifiers;
   public int[] holeMax;
   public int[] holeTarget;
   public int aimCol;
   public int aimRow;
   private Animator holeSprite;
   public int[] cellFlags;
   public Animator[] boundSprites;
   private int ballCol;
   private int ballRow;
   private Image mapImage;
   private boolean blinkOn;
   private int blinkTime;
   private int nextBlinkTime;
   private int mapState;
   private int mapX;
   private int mapY;
   private boolean blinkStarted;
   private int[] aimVector;
   public boolean paused;
   private Animator ballSprite;
   private int viewX;
   private int viewY;
   private int viewWidth;
   private int viewHeight;
   public int stageIndex;
   public static char[] charTable;
   public static char[] altCharTable;
   private Sprite hudSprite;

   private void loadLevel(String path, Sprite sprite) {
      try {
         DataInputStream stream = GolfMidlet.openResource(path);

         try {
            int count;
            byte[] ids = new byte[count = stream.readUnsignedByte()];
            byte[] kinds = new byte[count];
            byte[] variants = new byte[count];
            byte[] surfaces = new byte[count];
            short[] rotations = new short[count];
            byte[] links = new byte[count];

            for (int index = 0; index < count; ++index) {
               // A stored 0 becomes -1 here, which is how a missing id or link is encoded. The
               // same applies to links below.
               ids[index] = (byte) (stream.readUnsignedByte() - 1);
               kinds[index] = (byte) stream.readUnsignedByte();
               variants[index] = (byte) stream.readUnsignedByte();
               surfaces[index] = (byte) stream.readUnsignedByte();
               rotations[index] = (short) GolfMidlet.rotationCode(stream.readUnsignedByte());
               links[index] = (byte) (stream.readUnsignedByte() - 1);
            }

            int valueCount;
            // A count of 0 keeps the previous club_values array.
            if ((valueCount = stream.readUnsignedByte()) != 0) {
               this.club_values = new int[valueCount];
            }

            for (int index = 0; index < valueCount; ++index) {
               this.club_values[index] = stream.readInt();
            }

            // ground layer entries come first, then upper layer entries
            byte[] tiles = new byte[3200];

            for (int index = 0; index < 3200; index += 2) {
               tiles[index] = (byte) stream.readUnsignedByte();
            }

            for (int index = 1; index < 3200; index += 2) {
               tiles[index] = (byte) stream.readUnsignedByte();
            }

            // each byte read fills one nibble, low nibble first
            byte[] heights = new byte[800];
            int index = 0;
            int half = 0;

            // Each height byte from the stream fills one nibble and is not masked, so it must be
            // 0..15. The index advances only after the high nibble is filled. For example, bytes 3
            // then 5 give heights[0] = 0x53, so cell 0 has height 3 and cell 1 has height 5.
            while (index < heights.length) {
               heights[index] |= stream.readUnsignedByte() << half * 4;
               index += half;
               half ^= 1;
            }

            int[][] paths = new int[stream.readUnsignedByte()][];

            for (int pathIndex = 0; pathIndex < paths.length; ++pathIndex) {
               paths[pathIndex] = new int[stream.readUnsignedByte()];

               for (int valueIndex = 0; valueIndex < paths[pathIndex].length; ++valueIndex) {
                  paths[pathIndex][valueIndex] = stream.readInt();
               }
            }

            int objectTotal = stream.readUnsignedByte();
            int spriteTotal = stream.readUnsignedByte();
            this.allocSprites(spriteTotal + 1 + 2 + 2, objectTotal - spriteTotal);

            for (int objectIndex = 0; objectIndex < objectTotal; ++objectIndex) {
               int objectFlags = stream.readUnsignedByte();
               int frame = stream.readUnsignedByte();
               Animator animator = new Animator(sprite, frame, (objectFlags & 0x80) != 0, objectFlags & ~0x80, false);
               animator.buffer1 = new int[]{GolfMidlet.fixedDiv(stream.readShort() << 12, 24576), GolfMidlet.fixedDiv(stream.readShort() << 12, 24576) + 1, GolfMidlet.fixedDiv(stream.readShort() << 12, 24576)};
               animator.spareB = stream.readUnsignedByte();
               animator.spareC = stream.readUnsignedByte();
               animator.spareD = stream.readUnsignedByte();
               byte pathIndex;
               // -2 means the object has no path. Any other value must index one of the path
               // tables read above, which is why paths are read before objects.
               if ((pathIndex = stream.readByte()) != -2) {
                  animator.history = paths[pathIndex];
               }

               animator.tick = 2867;
               // Objects with spareB 6 or 7 go through addSprite. All others are appended to
               // objects.
               if (animator.spareB != 6 && animator.spareB != 7) {
                  this.objects[this.objectCount++] = animator;
               } else {
                  this.addSprite(animator);
               }
            }

            // The tile and height fields are replaced only after the whole stream has been read.
            // club_values and the object list are changed earlier, so an exception part way
            // through leaves the old tiles with new objects.
            this.tileIds = ids;
            this.tileKinds = kinds;
            this.tileVariants = variants;
            this.tileSurfaces = surfaces;
            this.tileRotations = rotations;
            this.tileLinks = links;
            this.cellTiles = tiles;
            this.cellHeights = heights;
         } finally {
            stream.close();
         }
      } catch (Exception e) {
      }

   }

   /**
    * Row 0 always counts as an edge. Any other cell is an edge when it is lower than the cell
    * above it.
    */
   private boolean isStepEdge(int col, int row) {
      boolean edge = false;
      if (row != 0) {
         if (this.getTileHeight(col, row) < this.getTileHeight(col, row - 1)) {
            edge = true;
         }
      } else {
         edge = true;
      }

      return edge;
   }

   private void setupHole(int hole) {
      this.club_modifiers = new int[3];
      this.holeMax = new int[3];
      this.holeTarget = new int[3];
      this.holeSprite = this.findSpriteBounds(4, hole, this.club_modifiers, this.holeMax);
      this.findSpriteAt(4, hole, this.holeTarget);
      this.aimCol = this.holeTarget[0] >> 12;
      this.aimRow = this.holeTarget[1] >> 12;
   }

   // flood fills the open area around the cell and returns its bounds in fixed point
   private int[] computeBounds(int col, int row) {
      // The search starts at the row shifted down by the cell's height, which is where the upper
      // layer of that cell is drawn.
      int startRow = row + this.getTileHeight(col, row);
      int stackSize = 0;
      byte[] stackCols = new byte[64];
      byte[] stackRows = new byte[64];
      boolean[] visited = new boolean[1600];
      int maxCol = col;
      int minCol = col;
      int maxRow = startRow;
      int minRow = startRow;
      stackCols[0] = (byte) col;
      stackRows[0] = (byte) startRow;
      stackSize++;

      while (stackSize > 0) {
         stackSize--;
         byte x = stackCols[stackSize];
         int y;

         for (y = stackRows[stackSize]; y >= 0 && this.isOpen(x, y) && !visited[x + y * 40]; y--) {
         }

         y++;
         minRow = Math.min(minRow, y);
         boolean leftQueued = false;
         boolean rightQueued = false;

         for (; y < 40 && this.isOpen(x, y) && !visited[x + y * 40]; y++) {
            visited[x + y * 40] = true;
            // Only one entry is queued per contiguous open run beside the column. The flag is
            // cleared when the neighbour becomes blocked, so the next run gets its own entry.
            if (!leftQueued && x > 0 && this.isOpen(x - 1, y) && !visited[x - 1 + y * 40]) {
               minCol = Math.min(minCol, x - 1);
               stackCols[stackSize] = (byte) (x - 1);
               stackRows[stackSize] = (byte) y;
               stackSize++;
               leftQueued = true;
            } else if (leftQueued && x > 0 && !this.isOpen(x - 1, y)) {
               leftQueued = false;
            }

            if (!rightQueued && x < 39 && this.isOpen(x + 1, y) && !visited[x + 1 + y * 40]) {
               maxCol = Math.max(maxCol, x + 1);
               stackCols[stackSize] = (byte) (x + 1);
               stackRows[stackSize] = (byte) y;
               stackSize++;
               rightQueued = true;
            } else if (rightQueued && x < 39 && !this.isOpen(x + 1, y)) {
               rightQueued = false;
            }
         }

         maxRow = Math.max(maxRow, y);
      }

      return new int[]{minCol << 12, minRow << 12, maxCol + 1 << 12, maxRow << 12};
   }

   private boolean isOpen(int col, int row) {
      if ((this.tileKinds[this.getTileIndex(col, row, 0)] & 0x80) != 0 && this.getTileIndex(col, row, 1) != 0) {
         return true;
      }

      return false;
   }

   /**
    * Returns 0 when the ground tile lacks the 0x80 flag and -1 when the upper layer is empty. It
    * returns 15 when the upward walk runs past row 0; getTileKind treats 15 as a sentinel.
    */
   private int findGroundLevel(int col, int row) {
      int level = 0;
      if ((this.tileKinds[this.getTileIndex(col, row, 0)] & 0x80) != 0) {
         int result;
         if (this.getTileIndex(col, row, 1) == 0) {
            result = -1;
         } else {
            int steps;
            for (steps = 0; this.isStepEdge(col, row + steps); ++steps) {
            }

            int base = 0;
            if ((this.tileKinds[this.getTileIndex(col, row + steps, 0)] & 0x80) != 0) {
               base = this.getTileHeight(col, row + steps);
            }

            int remaining = base + steps;

            while (remaining > 0 && --row >= 0) {
               if (!this.isStepEdge(col, row)) {
                  --remaining;
               }
            }

            result = row == -1 ? 15 : this.getTileHeight(col, row);
         }

         level = result;
      }

      return level;
   }

   /**
    * Even cells use the low nibble. For example, col 3 row 1 is cell 43, which reads the high
    * nibble of byte 21.
    */
   private int getTileHeight(int col, int row) {
      byte[] heights = this.cellHeights;
      int cell = row * 40 + col;
      int index = cell / 2;
      int shift = cell % 2 * 4;
      return heights[index] >>> shift & 0xf;
   }

   /**
    * Cells outside the 40x40 grid give -1. The upper-layer surface for depth d is stored d rows
    * above the cell.
    */
   private int getTileKind(int col, int row, int depth) {
      byte kind = 0;
      int result;
      if (col >= 0 && row >= 0 && col < 40 && row < 40) {
         if (depth < 0) {
            int ground;
            if ((ground = this.findGroundLevel(col, row)) != 15) {
               if (depth >= ground) {
                  return kind;
               }

               if (depth < -1) {
                  return 62;
               }

               if ((kind = this.tileSurfaces[this.getTileIndex(col, row, 0)]) == 87 || kind == 37 || kind == 16) {
                  return kind;
               }
            }

            return 1;
         }

         int ground;
         if ((ground = this.findGroundLevel(col, row)) == 15) {
            int upperRow;
            if ((upperRow = row - depth) >= 0 && (kind = this.tileSurfaces[this.getTileIndex(col, upperRow, 1)]) != 0) {
               return kind;
            }

            return 1;
         }

         if (ground > 0 && depth < ground) {
            for (int step = 1; this.isStepEdge(col, row - ground + step); step++) {
               if (ground - step == depth) {
                  kind = this.tileSurfaces[this.getTileIndex(col, row - depth, 1)];
                  break;
               }
            }

            if (kind == 0) {
               kind = this.tileSurfaces[this.getTileIndex(col, row - ground, 1)];
            }

            if (depth == 0 && (kind == 4 || kind == 6)) {
               kind = this.tileSurfaces[this.getTileIndex(col, row, 0)];
            }

            if (kind == 0 && depth < ground) {
               kind = 1;
            }

            return kind;
         }

         if (depth > 0 && depth == ground) {
            if ((kind = this.tileSurfaces[this.getTileIndex(col, row - depth, 1)]) != 3 && kind != 4 && kind != 5 && kind != 6 && kind != 87 && kind != 16
                  && kind != 37) {
               return kind;
            }

            result = 0;
         } else {
            if (depth != 0 || (kind = this.tileSurfaces[this.getTileIndex(col, row, 0)]) != 87 && kind != 16 && kind != 37) {
               return kind;
            }

            result = 0;
         }
      } else {
         result = -1;
      }

      // The result is narrowed to a byte like every other return value.
      kind = (byte) result;
      return kind;
   }

   private int getTileIndex(int col, int row, int layer) {
      // The mask makes tile indices 0..255 rather than signed.
      return this.cellTiles[(row * 40 + col) * 2 + layer] & 0xff;
   }

   /**
    * A non-negative cell[2] reads the upper layer, d rows up. Kind 1 swaps the tile for the index
    * in its variant field. Kind 4 counts only when its variant equals targetVariant. Any other
    * tile is left unchanged and false is returned.
    */
   private boolean moveBall(int[] cell) {
      boolean handled = false;
      int layer;
      int col;
      int row;
      if (cell[2] >= 0) {
         layer = 1;
         col = cell[0];
         row = cell[1] - cell[2];
      } else {
         layer = 0;
         col = cell[0];
         row = cell[1];
      }

      int tile = this.getTileIndex(col, row, layer);
      int kind;
      if ((kind = this.tileKinds[tile] & ~0x80) == 1) {
         byte replacement = this.tileVariants[tile];
         this.cellTiles[(row * 40 + col) * 2 + layer] = replacement;
         // A cell is 24 pixels, so +12 places the popup at the cell centre.
         this.addScorePopup(col * 24 + 12, row * 24 + 12, 250);
      } else {
         if (kind != 4 || this.tileVariants[tile] != this.targetVariant) {
            return handled;
         }

         int x = col * 24;
         int y = row * 24;
         if (this.peekValue() == 15) {
            this.addScorePopup(x + 12, y + 12, 250);
         }

         this.recordStroke();
      }

      handled = true;
      return handled;
   }

   private Animator findSpriteAt(int type, int id, int[] out) {
      int[] first = GolfMidlet.popVector();
      int[] second = GolfMidlet.popVector();
      Animator found;
      if (type != 3 && type != 4) {
         found = this.findSpriteBounds(type, id, first, second);
      } else if (type == 3) {
         // For types 3 and 4 the cached slot is id - currentLevelPar(), so id must be at least the
         // par value and within the cached slots.
         found = this.boundSprites[(id - this.currentLevelPar()) * 2];
         first[0] = this.cellFlags[(id - this.currentLevelPar()) * 12 + 0];
         first[1] = this.cellFlags[(id - this.currentLevelPar()) * 12 + 1];
         first[2] = this.cellFlags[(id - this.currentLevelPar()) * 12 + 2];
         second[0] = this.cellFlags[(id - this.currentLevelPar()) * 12 + 3 + 0];
         second[1] = this.cellFlags[(id - this.currentLevelPar()) * 12 + 3 + 1];
         second[2] = this.cellFlags[(id - this.currentLevelPar()) * 12 + 3 + 2];
      } else {
         found = this.boundSprites[(id - this.currentLevelPar()) * 2 + 1];
         first[0] = this.cellFlags[(id - this.currentLevelPar()) * 12 + 6 + 0];
         first[1] = this.cellFlags[(id - this.currentLevelPar()) * 12 + 6 + 1];
         first[2] = this.cellFlags[(id - this.currentLevelPar()) * 12 + 6 + 2];
         second[0] = this.cellFlags[(id - this.currentLevelPar()) * 12 + 6 + 3 + 0];
         second[1] = this.cellFlags[(id - this.currentLevelPar()) * 12 + 6 + 3 + 1];
         second[2] = this.cellFlags[(id - this.currentLevelPar()) * 12 + 6 + 3 + 2];
      }

      // Without a sprite the bounds come from tiles, so the padding from findSpriteBounds is
      // undone here. The midpoint is then taken and 2048 (half a cell) is added to reach the cell
      // centre.
      if (found == null) {
         second[0] -= 4096;
         first[1] -= 4096;
         GolfMidlet.addVectors(first, second, out);
         GolfMidlet.divideVector(out, 8192, out);
         out[0] += 2048;
         out[1] += 2048;
      } else {
         // Sprite-path bounds have no padding, so only the midpoint is taken, using the max z for
         // both ends.
         first[2] = second[2];
         GolfMidlet.addVectors(first, second, out);
         GolfMidlet.divideVector(out, 8192, out);
      }

      GolfMidlet.pushVector(first);
      GolfMidlet.pushVector(second);
      return found;
   }

   private void updatePath(int index) {
      int[] min = GolfMidlet.popVector();
      int[] max = GolfMidlet.popVector();
      Animator start = this.findSpriteBounds(3, index + this.currentLevelPar(), min, max);
      // Each path slot caches 12 ints: start min, start max, end min and end max. boundSprites
      // holds two entries per slot, and findSpriteAt reads this layout back for types 3 and 4.
      this.cellFlags[index * 12 + 0] = min[0];
      this.cellFlags[index * 12 + 1] = min[1];
      this.cellFlags[index * 12 + 2] = min[2];
      this.cellFlags[index * 12 + 3 + 0] = max[0];
      this.cellFlags[index * 12 + 3 + 1] = max[1];
      this.cellFlags[index * 12 + 3 + 2] = max[2];
      this.boundSprites[index * 2] = start;
      // The second search needs zeroed vectors again, because findSpriteBounds only replaces max
      // with a longer vector and treats min as unset only when its length is 0.
      GolfMidlet.zeroVector(min);
      GolfMidlet.zeroVector(max);
      Animator end = this.findSpriteBounds(4, index + this.currentLevelPar(), min, max);
      this.cellFlags[index * 12 + 6 + 0] = min[0];
      this.cellFlags[index * 12 + 6 + 1] = min[1];
      this.cellFlags[index * 12 + 6 + 2] = min[2];
      this.cellFlags[index * 12 + 6 + 3 + 0] = max[0];
      this.cellFlags[index * 12 + 6 + 3 + 1] = max[1];
      this.cellFlags[index * 12 + 6 + 3 + 2] = max[2];
      this.boundSprites[index * 2 + 1] = end;
      GolfMidlet.pushVector(min);
      GolfMidlet.pushVector(max);
   }

   private Animator findSpriteBounds(int type, int id, int[] min, int[] max) {
      boolean found = false;
      Animator sprite = null;
      int[] probe = GolfMidlet.popVector();

      for (int index = 0; index < this.cellTiles.length; index++) {
         int tile = this.cellTiles[index] & 0xff;
         int kind = this.tileKinds[tile] & ~0x80;
         byte variant = this.tileVariants[tile];
         if (kind == type && id == variant) {
            // cellTiles holds 80 entries per row (40 cells by 2 layers). Odd entries are the upper
            // layer, which is placed at the row shifted down by that cell's height, with z set to
            // that height.
            int column = index % 80;
            int row = index / 80;
            int height = 0;
            int col;
            if (index % 2 == 1) {
               col = (column - 1) / 2;
               height = this.getTileHeight(col, row);
               row += height;
            } else {
               col = column / 2;
            }

            probe[0] = col << 12;
            probe[1] = row << 12;
            probe[2] = height << 12;
            // Min and max are chosen by distance from the origin, not per axis. A min of length 0
            // counts as unset, so callers must pass zero-length vectors.
            if (GolfMidlet.vectorLength(probe) < GolfMidlet.vectorLength(min) || GolfMidlet.vectorLength(min) == 0) {
               System.arraycopy(probe, 0, min, 0, 3);
            }

            if (GolfMidlet.vectorLength(probe) > GolfMidlet.vectorLength(max)) {
               System.arraycopy(probe, 0, max, 0, 3);
            }

            found = true;
         }
      }

      // The one-cell padding on max x and min y is applied before the sprite fallback zeroes both
      // vectors. Tile results therefore carry it and sprite-path results never do, and
      // findSpriteAt relies on that difference.
      max[0] += 4096;
      min[1] += 4096;
      if (!found && (sprite = this.findSprite(type, id)) != null) {
         GolfMidlet.zeroVector(min);
         GolfMidlet.zeroVector(max);

         // Sprite history is read in records of 7 ints, with two corners at offsets 1..3 and 4..6,
         // each moved by buffer1. The history length must be a multiple of 7.
         for (int index = 0; index < sprite.history.length; index += 7) {
            System.arraycopy(sprite.history, 1 + index, probe, 0, 3);
            int[] moved;
            if (GolfMidlet.vectorLength(moved = GolfMidlet.addVectors(probe, sprite.buffer1, probe)) < GolfMidlet.vectorLength(min) || GolfMidlet.vectorLength(min) == 0) {
               System.arraycopy(moved, 0, min, 0, 3);
            }

            System.arraycopy(sprite.history, 4 + index, moved, 0, 3);
            if (GolfMidlet.vectorLength(probe = GolfMidlet.addVectors(moved, sprite.buffer1, moved)) > GolfMidlet.vectorLength(max)) {
               System.arraycopy(probe, 0, max, 0, 3);
            }
         }
      }

      GolfMidlet.pushVector(probe);
      return sprite;
   }

   private void createZoomImage() {
      this.mapState = 1;
      // The zoom image is allocated right after a collection. It uses one pixel per cell.
      System.gc();
      this.mapImage = Image.createImage(40, 40);
      this.drawTiles(this.mapImage.getGraphics(), 0, 0, 0, 0, 40, 40);
      this.mapX = (this.width - 40) / 2;
      this.mapY = (this.height - 40) / 2;
      int frame = this.hudSprite.getInfo()[2];
      short frameHeight = Sprite.frameData[frame + 0 + 3];
      // The map is raised by half the HUD frame height only when the screen has room for both.
      if (this.height - frameHeight > 40) {
         this.mapY -= (frameHeight + 1) / 2;
      }

   }

   private void clearZoomImage() {
      this.mapImage = null;
   }

   /**
    * The first call only arms the blink timer and returns false. After that, blinkOn toggles once
    * 250 units of elapsed time have accumulated. True is returned only in map state 2.
    */
   private boolean tickPhase(int elapsed) {
      if (!this.blinkStarted) {
         this.nextBlinkTime = this.blinkTime + 250;
         this.blinkOn = true;
         this.blinkStarted = true;
         return false;
      }

      this.blinkTime += elapsed;
      if (this.blinkTime >= this.nextBlinkTime) {
         this.blinkOn = !this.blinkOn;
         this.nextBlinkTime = this.blinkTime + 250;
      }

      switch (this.mapState) {
         case 2:
            return true;
         case 8:
            // State 8 moves to 2 on key 10, except while peekValue() is 17.
            if (this.peekValue() != 17 && this.isKeyPressed(10)) {
               this.mapState = 2;
            }
            break;
         default:
            break;
      }

      return false;
   }

   private void setBallCell(int[] position) {
      this.ballCol = position[0] >> 12;
      this.ballRow = position[1] >> 12;
   }

   private void drawTiles(Graphics g, int x, int y, int fromCol, int fromRow, int toCol, int toRow) {
      g.setColor(16760880);
      g.setClip(0, 0, this.width, this.height);
      // The whole view is cleared before the map area is drawn, because the clip covers the full
      // screen.
      g.fillRect(0, 0, this.viewWidth, this.viewHeight);
      g.setColor(0);
      g.fillRect(x, y, (toCol - fromCol) * 1, (toRow - fromRow) * 1);

      for (int row = fromRow; row < toRow; row++) {
         int py = y + (row - fromRow) * 1;
         for (int col = fromCol; col < toCol; col++) {
            if (this.isOpen(col, row)) {
               g.setColor(12632256);
               g.fillRect(x + (col - fromCol) * 1, py, 1, 1);
            }
         }
      }

   }

   private void drawMap(Graphics g) {
      if (this.mapState != 8) {
         return;
      }

      int screenWidth = this.width;
      int screenHeight = this.height;
      int mapX = this.mapX;
      int mapY = this.mapY;
      g.setClip(mapX, mapY, 40, 40);
      // 20 is Graphics.TOP | Graphics.LEFT.
      g.drawImage(this.mapImage, mapX, mapY, 20);
      g.setColor(65280);
      g.fillRect(mapX + (this.aimCol - 0) * 1 - 1, mapY + (this.aimRow - 0) * 1 - 1, 2, 2);
      g.setColor(16711680);
      g.fillRect(mapX + (this.ballCol - 0) * 1 - 1, mapY + (this.ballRow - 0) * 1 - 1, 2, 2);
      // View pixels divided by 24 give cells, matching the one-pixel-per-cell map.
      int left = Math.max(mapX, mapX + this.viewX / 24 * 1);
      int top = Math.max(mapY, mapY + this.viewY / 24 * 1 + 0);
      int frameWidth = this.viewWidth * 1 / 24;
      int frameHeight = this.viewHeight * 1 / 24;
      g.setColor(14540253);
      g.drawRect(left, top, frameWidth, frameHeight);
      int[] aim = this.aimVector;
      int startX = mapX + this.ballCol * 1 + 0;
      int startY = mapY + this.ballRow * 1 + 0;
      int endX = mapX + (this.ballCol + (aim[0] >> 12)) * 1 + 0;
      int endY = mapY + (this.ballRow + (aim[1] + (aim[2] >> 12) >> 12)) * 1 + 0;
      if (this.ballSprite.active) {
         g.setColor(16711680);
         g.drawLine(startX, startY, endX, endY);
      }

      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(16777215);
      g.drawRect(mapX - 1, mapY - 1, 41, 41);
      g.setClip(0, 0, this.width, this.height);
   }

   /**
    * The arithmetic shift floors, so -1 maps to cell -1 rather than 0.
    */
   private static int[] toCells(int[] position, int[] out) {
      out[0] = position[0] >> 12;
      out[1] = position[1] >> 12;
      out[2] = position[2] >> 12;
      return out;
   }

   /**
    * Offset 0 gives the first fixed-point unit of the cell and offset 1 gives the last. For
    * example, cell 2 gives 8192 and 12287.
    */
   private static int[] toFixed(int[] cell, int[] out, int offset) {
      out[0] = (cell[0] + offset << 12) - offset;
      out[1] = (cell[1] + offset << 12) - offset;
      out[2] = (cell[2] + offset << 12) - offset;
      return out;
   }

   private void probeSurface(int[] position, int[] low, int[] high, int[] result) {
      int[] cell = toCells(position, GolfMidlet.popVector());
      int kind = this.getTileKind(cell[0], cell[1], cell[2]);
      toFixed(cell, low, 0);
      toFixed(cell, high, 1);
      // An empty cell means the probe is above the surface, so the cell one level down is used.
      if (kind == 0) {
         cell[2]--;
         kind = this.getTileKind(cell[0], cell[1], cell[2]);
         toFixed(cell, low, 0);
         toFixed(cell, high, 1);
      }

      if (kind == 88 || kind == 2 || kind == 11 || kind == 12 || kind == 13 || kind == 14 || kind == 10 || kind == 9 || kind == 8
            || kind == 7) {
         // For these kinds the top bound sits 204/4096 of a cell above the floor, and the position
         // is placed one unit above that.
         high[2] = low[2] + 204;
         position[2] = low[2] + 204 + 1;
      }

      result[1] = kind;
      GolfMidlet.pushVector(cell);
   }

   private boolean moveWithCollision(int[] position, int[] velocity, int[] acceleration, int[] low, int[] high, int[] state, int steps,
         boolean collideFlag, boolean stopOnBounce, boolean stopOnHit) {
      boolean collided = false;
      int[] nextPosition = GolfMidlet.copyVector(position);
      int[] nextVelocity = GolfMidlet.copyVector(velocity);
      int[] nextAcceleration = GolfMidlet.copyVector(acceleration);
      // The budget is in the same 12-bit fixed point as positions. The next values are always
      // copied back, and the three temporaries go back to the vector pool.
      int remaining = steps << 12;

      while (remaining > 0) {
         this.stepMotion(position, nextPosition, velocity, nextVelocity, acceleration, low, high, state, remaining);
         int previousState = state[0];
         int used;
         if ((used = this.resolveCollision(position, nextPosition, velocity, nextVelocity, acceleration, nextAcceleration, low, high, state, remaining, collideFlag)) <= remaining && used > 0) {
            // A hit counts only when state 2 held neither before nor after the collision step.
            if (previousState != 2 && state[0] != 2) {
               collided = true;
               remaining = stopOnHit ? 0 : remaining - used;
            }
         } else if (state[0] == 2) {
            // State 2 is cleared here. It ends the move only when stopOnBounce is set.
            state[0] = 0;
            if (stopOnBounce) {
               collided = true;
               remaining = 0;
            }
         } else {
            remaining = 0;
         }

         System.arraycopy(nextPosition, 0, position, 0, 3);
         System.arraycopy(nextVelocity, 0, velocity, 0, 3);
         System.arraycopy(nextAcceleration, 0, acceleration, 0, 3);
      }

      GolfMidlet.pushVector(nextPosition);
      GolfMidlet.pushVector(nextVelocity);
      GolfMidlet.pushVector(nextAcceleration);
      return collided;
   }
}
