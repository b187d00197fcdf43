/*
 * Holds one scripted world object: its screen position, a numeric type, and byte params, short
 * values and int ids arrays whose sizes depend on the type. The type constructor allocates those
 * arrays, and readState then fills them from a DataReader in a per-type field order, so both must
 * use the same type. Each tick call acts only for types 6, 24 and 105. Types 6 and 24 test the
 * player against a trigger area and start a scene script. Type 105 fires a series of blasts and
 * then sets dirty. The no-argument constructor leaves type 0 and every array null.
 */
package unnamed;

import java.io.IOException;

public class ObjectState {
   public int screenX;
   public int screenY;
   public int type;
   public int flag;
   public int state;
   byte[] params;
   short[] values;
   int[] ids;
   public boolean dirty;

   public ObjectState() {
      this.dirty = false;
   }

   /**
    * Sizes the arrays for typeId so that readState and tick find the indices they use. Types
    * without a case keep all arrays null.
    */
   public ObjectState(int typeId) {
      this.type = typeId;
      switch (typeId) {
         case 2:
            this.params = new byte[6];
            break;
         case 3:
            this.params = new byte[12];
            this.values = new short[8];
            break;
         case 4:
            this.params = new byte[4];
            this.values = new short[2];
            break;
         case 6:
            this.params = new byte[6];
            this.state = 0;
            break;
         case 9:
            this.params = new byte[5];
            this.values = new short[1];
            break;
         case 10:
            this.params = new byte[2];
            break;
         case 11:
            this.params = new byte[8];
            break;
         case 13:
            this.params = new byte[4];
            this.values = new short[3];
            break;
         case 14:
            this.params = new byte[1];
            this.values = new short[2];
            break;
         case 15:
            // Falls through to default, which only breaks, so type 15 ends up with values only.
            this.values = new short[2];
         default:
            break;
         case 24:
            this.params = new byte[8];
            this.state = 0;
            break;
         case 26:
            this.params = new byte[6];
            break;
         case 27:
            this.params = new byte[3];
            this.values = new short[4];
            this.ids = new int[1];
            break;
         case 103:
            this.params = new byte[5];
            this.ids = new int[9];
            break;
         case 105:
            this.values = new short[9];
      }

   }

   /**
    * Reads fields in the record's byte order for this type, which interleaves params and values
    * rather than following array index order. Types without a case read nothing. Any exception,
    * whether an I/O failure or an index error, is printed, and the object stays partly filled.
    */
   public void readState(DataReader stream) {
      try {
         switch (type) {
            case 3:
               // Masking keeps the low 8 bits, so flag lies in 0 to 255.
               this.flag = stream.read() & 255;
               // For type 3 the header fills params 0 to 4 between the flag and values[0].
               // params[5] is not read here.
               this.readHeader(stream);
               this.values[0] = stream.readShort();
               this.params[6] = (byte) stream.read();
               this.params[7] = (byte) stream.read();
               this.params[8] = (byte) stream.read();
               this.values[1] = stream.readShort();
               this.params[9] = (byte) stream.read();
               this.values[2] = stream.readShort();
               this.values[3] = stream.readShort();
               this.values[4] = stream.readShort();
               this.values[5] = stream.readShort();
               this.values[6] = stream.readShort();
               this.params[10] = (byte) stream.read();
               this.params[11] = (byte) stream.read();
               this.values[7] = stream.readShort();
               break;
            case 6:
               this.flag = stream.read() & 255;
               this.params[5] = (byte) stream.read();
               // params[5] counts the trailing script arguments, and values is resized to hold
               // them after three fixed shorts. For example, a count of 2 gives length 5, with the
               // arguments at indices 3 and 4.
               this.values = new short[3 + this.params[5]];
               this.values[0] = stream.readShort();
               this.values[1] = stream.readShort();
               // The header is read after params[5] is set, but readHeader writes only indices 0
               // to 4, so the count survives.
               this.readHeader(stream);
               this.values[2] = stream.readShort();

               for (int i = 0; i < this.params[5]; i++) {
                  this.values[i + 3] = stream.readShort();
               }

               return;
            case 9:
               this.flag = stream.read() & 255;
               this.params[0] = (byte) stream.read();
               this.params[1] = (byte) stream.read();
               this.params[2] = (byte) stream.read();
               this.params[3] = (byte) stream.read();
               this.params[4] = (byte) stream.read();
               this.values[0] = stream.readShort();
               return;
            case 10:
               this.flag = stream.read() & 255;
               this.params[0] = (byte) stream.read();
               this.params[1] = (byte) stream.read();
               break;
            case 24:
               // params[5] is the total number of trailing arguments. params[6] and params[7],
               // read later, split them into enter and leave arguments for tick. For example, 3, 1
               // and 2 put the enter argument at values[4] and the leave arguments at values[5]
               // and values[6].
               this.params[5] = (byte) stream.read();
               this.values = new short[4 + this.params[5]];
               this.values[0] = stream.readShort();
               this.values[1] = stream.readShort();
               this.readHeader(stream);
               this.values[2] = stream.readShort();
               this.params[6] = (byte) stream.read();
               this.values[3] = stream.readShort();
               this.params[7] = (byte) stream.read();

               for (int i = 0; i < this.params[5]; i++) {
                  this.values[i + 4] = stream.readShort();
               }

               return;
         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Fills params 0 to 4, so params needs at least five entries. In tick, params[0] picks the
    * hit-test form, params[1] and params[2] offset the area from the object position, and
    * params[3] is read unsigned and halved.
    */
   public final void readHeader(DataReader stream) throws IOException {
      this.params[0] = (byte) stream.read();
      this.params[1] = (byte) stream.read();
      this.params[2] = (byte) stream.read();
      this.params[3] = (byte) stream.read();
      this.params[4] = (byte) stream.read();
   }

   public void onEvent(Painter painter) {
   }

   /**
    * Type 6 reacts once per object, type 24 on each entry and exit, and type 105 counts ticks in
    * values[8]. Every other type does nothing.
    */
   public void tick() {
      boolean hit;
      int[] extra;
      switch (this.type) {
         case 6:
            // state 1 marks a type-6 trigger that has already fired, and tick never resets it.
            if (this.state == 1) {
               break;
            }

            // Form 2 hands the object position and params, plus the player's point and params, to
            // the six-argument hit test.
            if (this.params[0] == 2) {
               hit = Geometry.hitTest(
                  this.values[0],
                  this.values[1],
                  this.params,
                  Player.player.screenX >> 8,
                  Player.player.screenY >> 8,
                  Player.player.params
               );
            } else {
               // Player coordinates carry 8 fraction bits, so 5120 >> 8 gives 20. The second pair
               // is offset plus position plus half of params[3]. For example, values[0]=100,
               // params[1]=4 and params[3]=20 give x 114 and a half-size of 10.
               hit = Geometry.hitTest(
                  Player.player.screenX >> 8,
                  Player.player.screenY >> 8,
                  this.params[1] + this.values[0] + ((this.params[3] & 255) >> 1),
                  this.params[2] + this.values[1] + ((this.params[3] & 255) >> 1),
                  (this.params[3] & 255) >> 1
               );
            }

            if (hit) {
               extra = null;
               // Copies the params[5] trailing values into the argument array; with a count of
               // zero, extra stays null.
               if (this.params[5] > 0) {
                  extra = new int[this.params[5]];

                  for (int i = 0; i < this.params[5]; i++) {
                     extra[i] = this.values[i + 3];
                  }
               }

               // The trigger is marked fired even when values[2] is -1, which means no script is
               // started.
               this.state = 1;
               if (this.values[2] != -1) {
                  Player.scene.start(this.values[2], -1, extra);
               }
            }
            break;
         case 24:
            // For type 24, state 0 means the player is outside and 1 means inside. tick never sets
            // 2, which disables the trigger when set elsewhere.
            if (this.state == 2) {
               break;
            }

            if (this.params[0] == 2) {
               hit = Geometry.hitTest(
                  this.values[0],
                  this.values[1],
                  this.params,
                  Player.player.screenX >> 8,
                  Player.player.screenY >> 8,
                  Player.player.params
               );
            } else {
               hit = Geometry.hitTest(
                  Player.player.screenX >> 8,
                  Player.player.screenY >> 8,
                  this.params[1] + this.values[0] + ((this.params[3] & 255) >> 1),
                  this.params[2] + this.values[1] + ((this.params[3] & 255) >> 1),
                  (this.params[3] & 255) >> 1
               );
            }

            // Entering runs script values[2] with the params[6] enter arguments starting at
            // values[4]. state changes even when no script is set.
            if (hit && this.state == 0) {
               if (this.values[2] != -1) {
                  extra = null;
                  if (this.params[6] > 0) {
                     extra = new int[this.params[6]];

                     for (int i = 0; i < this.params[6]; i++) {
                        extra[i] = this.values[i + 4];
                     }
                  }

                  Player.scene.start(this.values[2], -1, extra);
               }

               this.state = 1;
            } else if (!hit && this.state == 1) {
               // Leaving runs script values[3] with the params[7] leave arguments, which come
               // right after the enter arguments.
               if (this.values[3] != -1) {
                  extra = null;
                  if (this.params[7] > 0) {
                     extra = new int[this.params[7]];

                     for (int i = 0; i < this.params[7]; i++) {
                        extra[i] = this.values[4 + this.params[6] + i];
                     }
                  }

                  Player.scene.start(this.values[3], -1, extra);
               }

               this.state = 0;
            }
            break;
         case 105:
            // The counter is incremented before the test, so blasts fire on counts 8, 16, 24 and
            // 32.
            if (++this.values[8] % 8 == 0) {
               NavGrid grid = Player.layers[2];
               // values[7] selects a point group in layer 2. starts[g] to starts[g+1] bound its
               // entries in xs and ys, and the random index picks an offset within that span.
               int idx = Geometry.random(grid.starts[this.values[7] + 1] - grid.starts[this.values[7]]);
               int dx = grid.xs[grid.starts[this.values[7]] + idx];
               int dy = grid.ys[grid.starts[this.values[7]] + idx];
               if (NavGrid.halfRes) {
                  dx >>= 1;
                  dy >>= 1;
               }

               // Halves the strength with a floor of 2 on each blast. For example, 20 becomes 10,
               // then 5, then 2, then 2.
               this.values[5] = this.values[5] /= 2;
               this.values[5] = this.values[5] < 2 ? 2 : this.values[5];
               // The position is shifted left by 8 back into the same fixed-point form as the
               // player coordinates.
               Player.applyBlast(
                  (this.values[0] + dx) << 8,
                  (this.values[1] + dy) << 8,
                  this.values[2],
                  this.values[3],
                  this.values[5],
                  this.values[4],
                  (byte) 0
               );
            }

            // Count 24 is reached only once, so this sets the flag bits and requests a view reset
            // a single time.
            if (this.values[8] == 24) {
               Player.setFlagBits(this.values[6], 64);
               Effects.viewReset = true;
            }

            if (this.values[8] <= 32) {
               break;
            }

            // Reached from count 33 on, marking the object for removal by whatever checks dirty.
            this.dirty = true;
      }

   }
}
