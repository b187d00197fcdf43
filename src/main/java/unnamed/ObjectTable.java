/*
 * Manages 57 Anim slots and decides which ones are kept loaded. In an Anim's flags, 0x400 marks
 * the slot wanted for the current scene, 0x800 marks it loaded, and bits 0 to 5 choose which of
 * its model chunks to load. updateFlags recomputes the wanted set from the tileset, units, decals,
 * the two sides and fixed slots, then releases loaded slots that are no longer wanted. loadSlots
 * then reads wanted slots that are not yet loaded from numbered data chunks, one stage per
 * Config.loadStep. The remaining methods handle fixed slots 9, 32 and 37 and set a default wanted
 * set.
 */
package unnamed;

import java.io.IOException;

public final class ObjectTable implements Layout {
   /**
    * Per-slot static flags, indexed like slots; 0x2000 and 0x4000 pick the slots loaded in mode 0
    * and mode 1, 0x100, 0x80, 0x40 and 0x1000 steer loadSlots.
    */
   private static short[] flagBits = new short[]{8192, 0, 0, 256, 448, 0, 0, 8192, 8192, 0, 0, 0, 0, 16384, 8192, 8192, 8192, 8192, 8192, 0, 16384, 0, 16384, 16384, 0, 8192, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8192, 0, 0, 16384, 8192, 24576, 8192, 8192, 16384, 16384, 0, 16384, 0};
   /**
    * Number of model chunks per slot, 57 entries; a zero entry (slots 5 and 26) makes loadSlots
    * skip that slot without advancing the chunk offset.
    */
   public static byte[] slotCounts = new byte[]{1, 1, 1, 1, 1, 0,
           1, 1, 1, 2, 1, 1,
           1, 1, 1, 1, 1, 1,
           1, 1, 1, 3, 1, 1,
           1, 1, 0, 3, 1, 1,
           1, 1, 1, 1, 1, 1,
           1, 1, 3, 1, 2, 1,
           2, 2, 1, 1, 1, 1,
           1, 1, 1, 1, 1, 1,
           1, 1, 1
   };
   /**
    * Set only by initAlternate, from chunk 92.
    */
   static ImageHolder cachedModel;
   public static final byte[] rangeBounds = new byte[]{30, 35};
   /**
    * Filled by initEntries. Most methods index it without null checks, so initEntries must run
    * before them.
    */
   static Anim[] slots = new Anim[57];

   /**
    * Builds one Anim per slot from that slot's static flagBits and its index.
    */
   public static void initEntries() {
      for (int i = 0; i < 57; i++) {
         ObjectTable.slots[i] = new Anim(ObjectTable.flagBits[i], i);
      }
   }


   public static void updateFlags() {
      Anim anim;
      for (int i = 0; i < 57; i++) {
         if ((anim = ObjectTable.slots[i]) != null) {
            // Clears bit 0x400 and model bits 0 to 5; 0x800 survives, so a slot still resident
            // keeps that bit until release() runs.
            anim.flags &= ~0x43f;
         }
      }

      // A negative tileset means none, so no slot is marked for it.
      if (TileMap.tileset >= 0) {
         ObjectTable.slots[TileMap.tileset].flags |= 0x401;
      }

      // Only the 454 unit entries whose slotUsed is 1 add their sprite flags.
      if (World.units != null) {
         for (int i = 0; i < 454; i++) {
            if (World.slotUsed[i] == 1) {
               World.units[i].updateSpriteFlags();
            }
         }
      }

      // Decal records are 5 bytes each: bit 0x80 of byte 0 skips a record, and byte 3 is its slot
      // index. For example, 15 bytes hold records at 0, 5 and 10.
      for (int i = 0; i < World.decalRecordBytes; i += 5) {
         if ((World.decalRecords[i] & 0x80) == 0) {
            byte slot = World.decalRecords[i + 3];
            ObjectTable.slots[slot].flags |= 0x401;
         }
      }

      // If nothing above re-marked slot 9 but it is loaded, it is released, so the next loadSlots
      // reloads it with models 0 and 1.
      if ((ObjectTable.slots[9].flags & 0x400) == 0 && (ObjectTable.slots[9].flags & 0x800) != 0) {
         ObjectTable.slots[9].release();
      }

      ObjectTable.slots[9].flags |= 0x403;

      // Side value 0 keeps slot 38 with models 0 to 2 and zeroes slot 21; any other value does the
      // reverse. Zeroing clears 0x800 too, so the final release pass does not touch that slot.
      if (World.sideA == 0) {
         ObjectTable.slots[38].flags |= 0x407;
         ObjectTable.slots[21].flags = 0;
      } else {
         ObjectTable.slots[21].flags |= 0x407;
         ObjectTable.slots[38].flags = 0;
      }

      // These slots are always wanted. 0x401 asks for model 0, while 0x403 and 0x407 also ask for
      // model 1, or models 1 and 2.
      ObjectTable.slots[11].flags |= 0x401;
      ObjectTable.slots[41].flags |= 0x401;
      ObjectTable.slots[12].flags |= 0x401;
      ObjectTable.slots[2].flags |= 0x401;
      ObjectTable.slots[19].flags |= 0x401;
      ObjectTable.slots[10].flags |= 0x401;
      ObjectTable.slots[24].flags |= 0x401;
      ObjectTable.slots[4].flags |= 0x401;
      ObjectTable.slots[27].flags |= 0x407;
      ObjectTable.slots[28].flags |= 0x401;
      ObjectTable.slots[29].flags |= 0x401;
      ObjectTable.slots[18].flags |= 0x401;
      ObjectTable.slots[31].flags |= 0x401;
      ObjectTable.slots[37].flags |= 0x401;
      ObjectTable.slots[40].flags |= 0x403;
      ObjectTable.slots[39].flags |= 0x401;
      ObjectTable.slots[42].flags |= 0x403;
      ObjectTable.slots[43].flags |= 0x403;
      ObjectTable.slots[45].flags |= 0x401;
      ObjectTable.slots[56].flags |= 0x403;
      // Handles slots flagged 0x2000 when either side is 0. Model bits are counted among the first
      // min(3, count) models. A loaded slot with a count other than 1 is released, so it is read
      // again. For example, flags 0x803 give a count of 2 and a release.
      if (World.sideA == 0 || World.sideB == 0) {
         for (int i = 0; i < 57; i++) {
            if (ObjectTable.slots[i] != null && (ObjectTable.slots[i].flags & 0x2000) != 0) {
               int n = 0;
               byte modelCount = ObjectTable.slotCounts[i];

               for (int j = 0; j < 3 && j < modelCount; j++) {
                  if ((ObjectTable.slots[i].flags & 1 << j) != 0) {
                     n++;
                  }
               }

               if (n != 1 && (ObjectTable.slots[i].flags & 0x800) != 0) {
                  ObjectTable.slots[i].release();
               }

               ObjectTable.slots[i].flags |= 0x401;
            }
         }
      }

      // The same pass for slots flagged 0x4000 and side value 1. Slot 49 carries both bits, so
      // both passes can touch it.
      if (World.sideA == 1 || World.sideB == 1) {
         for (int i = 0; i < 57; i++) {
            if (ObjectTable.slots[i] != null && (ObjectTable.slots[i].flags & 0x4000) != 0) {
               int n = 0;
               byte modelCount = ObjectTable.slotCounts[i];

               for (int j = 0; j < 3 && j < modelCount; j++) {
                  if ((ObjectTable.slots[i].flags & 1 << j) != 0) {
                     n++;
                  }
               }

               if (n != 1 && (ObjectTable.slots[i].flags & 0x800) != 0) {
                  ObjectTable.slots[i].release();
               }

               ObjectTable.slots[i].flags |= 0x401;
            }
         }
      }

      // Final pass: anything still resident (0x800) but not marked wanted (0x400) gets release()
      // called.
      for (int i = 0; i < 57; i++) {
         if ((anim = ObjectTable.slots[i]) != null && (anim.flags & 0x400) == 0 && (anim.flags & 0x800) != 0) {
            anim.release();
         }
      }

      // Asks for a collection now that released slots have dropped their data.
      System.gc();
   }

   /**
    * Loads every wanted slot of the current stage's slot range, start to end inclusive, from
    * consecutive chunk ids starting at offset; unknown stages do nothing.
    */
   public static void loadSlots() {
      int start;
      int offset;
      int end;

      // Each stage gives an inclusive slot range and its first chunk id. For example, stage 9
      // covers slots 33 to 56 starting at chunk 93. Slot 32 is in no stage and is loaded by
      // loadStartup or initAlternate.
      switch (Config.loadStep) {
         case 1:
            start = 0;
            offset = 24;
            end = 3;
            break;
         case 2:
            start = 4;
            offset = 32;
            end = 7;
            break;
         case 3:
            start = 8;
            offset = 39;
            end = 12;
            break;
         case 4:
            start = 13;
            offset = 50;
            end = 15;
            break;
         case 5:
            start = 16;
            offset = 56;
            end = 17;
            break;
         case 6:
            start = 18;
            offset = 60;
            end = 20;
            break;
         case 7:
            start = 21;
            offset = 66;
            end = 22;
            break;
         case 8:
            start = 23;
            offset = 72;
            end = 31;
            break;
         case 9:
            start = 33;
            offset = 93;
            end = 56;
            break;
         default:
            return;
      }

      while (true) {
         int isActive;
         if (start > end) {
            DataReader.releaseCache();
            System.gc();
            return;
         }

         Anim anim;
         // Active means wanted and not yet loaded.
         isActive = (((anim = ObjectTable.slots[start]).flags & 0x400) != 0 && (anim.flags & 0x800) == 0) ? 1 : 0;
         byte count;
         if ((count = ObjectTable.slotCounts[start]) == 0) {
            start++;
            continue;
         }

         // Skips one frames chunk, then count image chunks, then one alpha chunk when 0x80 is set.
         // For example, count 3 with 0x80 skips 5 ids.
         if (isActive == 0) {
            // skip over the chunks belonging to this inactive slot
            offset++;
            offset += count;
            if ((ObjectTable.flagBits[start] & 0x80) != 0) {
               offset++;
            }

            start++;
            continue;
         }

         try {
            // offset++ is evaluated before the constructor runs, so a failed read still advances
            // the id and keeps later slots aligned.
            DataReader in = new DataReader(offset++);
            anim.readFrames(in);
            in.close();
         } catch (IOException ignored) {
         }

         System.gc();
         // A 0x100 slot uses one palette chunk instead of count image chunks. Slots 3 and 4 are
         // the only 0x100 slots and both have count 1, which matches the skip arithmetic above.
         if ((ObjectTable.flagBits[start] & 0x100) != 0) {
            try {
               DataReader in = new DataReader(offset++);
               anim.readPalettes(in);
               in.close();
            } catch (IOException ignored) {
            }

            System.gc();
         } else {
            // Counts the requested models among the first min(6, count) models to size the id
            // array.
            int n = 0;

            int j;
            for (j = 0; j < 6 && j < count; j++) {
               if ((anim.flags & 1 << j) != 0) {
                  n++;
               }
            }

            int[] chunkIds = new int[n];
            j = 0;
            // Model 0 is passed as -1 with offset as the base, and the other models as offset+k.
            // For example, count 3 with bits 0 and 2 gives {-1, offset+2}.
            if ((anim.flags & 1) != 0) {
               j++;
               chunkIds[0] = -1;
            }

            for (int k = 1; k < 6 && k < count; k++) {
               if ((anim.flags & 1 << k) != 0) {
                  chunkIds[j++] = offset + k;
               }
            }

            anim.images = DataReader.loadImages(offset, chunkIds);
            // Moves past all count image chunks, whether or not they were requested.
            offset += count;
         }

         // The alpha chunk comes right after the image chunks.
         if ((ObjectTable.flagBits[start] & 0x80) != 0) {
            try {
               DataReader in = new DataReader(offset++);
               ObjectTable.slots[start].readAlpha(in);
               in.close();
            } catch (IOException ignored) {
            }

            System.gc();
         }

         // Flag 0x40 builds the slot's images right after loading; 0x1000 additionally drops its
         // pixel, palette and alpha arrays, nulling elements first.
         if ((ObjectTable.flagBits[start] & 0x40) != 0) {
            ObjectTable.slots[start].buildImages();
            if ((ObjectTable.flagBits[start] & 0x1000) != 0) {
               ObjectTable.slots[start].pixelData = null;
               if (ObjectTable.slots[start].palettes != null) {
                  for (int j = 0; j < ObjectTable.slots[start].palettes.length; j++) {
                     ObjectTable.slots[start].palettes[j] = null;
                  }
               }

               ObjectTable.slots[start].palettes = null;
               ObjectTable.slots[start].alphaData = null;
               if (ObjectTable.slots[start].alphaPalettes != null) {
                  for (int j = 0; j < ObjectTable.slots[start].alphaPalettes.length; j++) {
                     ObjectTable.slots[start].alphaPalettes[j] = null;
                  }
               }

               ObjectTable.slots[start].alphaPalettes = null;
            }

            System.gc();
         }

         // Moves on to the next slot in the stage's range.
         start++;
      }
   }

   /**
    * Releases slots 32, 37 and 9 and drops the wanted mark on 32 and 37. Slot 9 keeps its other
    * flags but, of model bits 0 and 1, keeps only the bit chosen by sideA.
    */
   public static void resetSpecial() {
      ObjectTable.slots[32].release();
      ObjectTable.slots[37].release();
      ObjectTable.slots[9].release();
      ObjectTable.slots[32].flags &= ~0x400;
      ObjectTable.slots[37].flags &= ~0x400;
      ObjectTable.slots[9].flags &= ~3;
      // World.sideA is expected to be 0 or 1 here, since only bits 0 and 1 were cleared.
      ObjectTable.slots[9].flags |= 1 << World.sideA;
      System.gc();
   }

   /**
    * Chunk ids 41 to 43, 90 to 91 and 101 to 102 are fixed; they must not overlap the ranges
    * loadSlots computes from its stage offsets.
    */
   public static void loadStartup() {
      ObjectTable.slots[0].release();
      ObjectTable.slots[9].release();
      // Marks slot 9 wanted with models 0 and 1. Its frames come from chunk 41, and its images
      // from base 42 with ids {-1, 43}, the same shape loadSlots builds.
      ObjectTable.slots[9].flags |= 0x403;

      try {
         DataReader in = new DataReader(41);
         ObjectTable.slots[9].readFrames(in);
         in.close();
      } catch (IOException ignored) {
      }

      ObjectTable.slots[36].release();
      ObjectTable.slots[46].release();
      ObjectTable.slots[15].release();
      System.gc();
      int[] chunkIds;
      (chunkIds = new int[2])[0] = -1;
      chunkIds[1] = 43;
      ObjectTable.slots[9].images = DataReader.loadImages(42, chunkIds);
      ObjectTable.slots[9].setPaletteIndex(0);
      // Loads slot 32 only if it is not already loaded. 0x400 is set after readFrames, so a failed
      // read leaves it unset.
      if ((ObjectTable.slots[32].flags & 0x800) == 0) {
         try {
            DataReader in = new DataReader(90);
            ObjectTable.slots[32].readFrames(in);
            ObjectTable.slots[32].flags |= 0x400;
            in.close();
         } catch (IOException ignored) {
         }

         System.gc();
         ObjectTable.slots[32].images = new ImageHolder[1];
         ObjectTable.slots[32].images[0] = DataReader.loadImage(91);
      }

      // Slot 37 follows the same rule with chunks 101 and 102.
      if ((ObjectTable.slots[37].flags & 0x800) == 0) {
         try {
            DataReader in = new DataReader(101);
            ObjectTable.slots[37].readFrames(in);
            ObjectTable.slots[37].flags |= 0x400;
            in.close();
         } catch (IOException ignored) {
         }

         System.gc();
         ObjectTable.slots[37].images = new ImageHolder[1];
         ObjectTable.slots[37].images[0] = DataReader.loadImage(102);
      }
   }

   /**
    * Loads slots 32 and 37 unconditionally without touching their flags, and fills cachedModel.
    */
   public static void initAlternate() {
      try {
         DataReader in = new DataReader(90);
         ObjectTable.slots[32].readFrames(in);
         in.close();
      } catch (IOException ignored) {
      }

      System.gc();
      ObjectTable.slots[32].images = new ImageHolder[1];
      ObjectTable.slots[32].images[0] = DataReader.loadImage(91);
      ObjectTable.cachedModel = DataReader.loadImage(92);

      try {
         DataReader in = new DataReader(101);
         ObjectTable.slots[37].readFrames(in);
         in.close();
      } catch (IOException ignored) {
      }

      System.gc();
      ObjectTable.slots[37].images = new ImageHolder[1];
      ObjectTable.slots[37].images[0] = DataReader.loadImage(102);
   }

   /**
    * Marks a fixed wanted set. Slot 38 gets models 0 to 2, as updateFlags gives it when sideA is
    * 0. Slot 56 gets only model 0 here, where updateFlags gives it models 0 and 1.
    */
   public static void setDefaultFlags() {
      ObjectTable.slots[32].flags |= 0x401;
      ObjectTable.slots[29].flags |= 0x401;
      ObjectTable.slots[9].flags |= 0x403;
      ObjectTable.slots[38].flags |= 0x407;
      ObjectTable.slots[37].flags |= 0x401;
      ObjectTable.slots[40].flags |= 0x403;
      ObjectTable.slots[27].flags |= 0x407;
      ObjectTable.slots[28].flags |= 0x401;
      ObjectTable.slots[39].flags |= 0x401;
      ObjectTable.slots[42].flags |= 0x403;
      ObjectTable.slots[43].flags |= 0x403;
      ObjectTable.slots[41].flags |= 0x401;
      ObjectTable.slots[56].flags |= 0x401;
   }
}
