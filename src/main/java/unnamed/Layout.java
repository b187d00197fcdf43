/*
 * Shared constant tables for screen layout: a six-entry value list, a six-by-six transition table,
 * two palettes and lists of x, y points placed relative to half the screen width.
 */
package unnamed;

public interface Layout
{
   public static final int gridValues [] = { 69, 10, 242, 657, 240, 9 };
   /**
    * Splits the screen width minus 30 pixels into six; for example, a width of 240 gives (240 -
    * 30) / 6 = 35.
    */
   public static final int cellSize=(Config.screenWidth-30)/6;
   /**
    * Each row has six entries, and -1 marks an empty entry; the other entries are the values 0 to
    * 11, each used once.
    */
   public static final byte transitions [][] = {
      { 3, 2, -1, -1, -1, 9 },
      { -1, -1, -1, -1, 8, -1 },
      { 4, -1, 1, -1, -1, 10 },
      { -1, -1, 0, 7, -1, -1 },
      { -1, -1, -1, 6, -1, -1 },
      { -1, 5, -1, -1, -1, 11 }
   };
   /**
    * Only index 2 holds a colour, an opaque ARGB value; indices 0 and 1 are zero.
    */
   public static final int palette[]={0,0,0xFF02A6E6};
   public static final int paletteLight[]={0,0,0xFFF2A7A7};
   /**
    * Flat x, y pairs; most x values are offsets from half the screen width minus 50.
    */
   public static final int arrowPoints[]={-100,130,(Config.screenWidth>>1)-50-2,130,
					  (Config.screenWidth>>1)-50+2,130,Config.screenWidth,130,
					  (Config.screenWidth>>1)-50-25-4,55,(Config.screenWidth>>1)-50+25+3,55};
   public static final int pointsA[]={(Config.screenWidth>>1)-50+2,112,(Config.screenWidth>>1)-50+25+3,112,(Config.screenWidth>>1)-50-25-4,112,(Config.screenWidth>>1)-50-2,112};
   public static final int pointsB[]={(Config.screenWidth>>1)-50-25-4,112,(Config.screenWidth>>1)-50+2,55,(Config.screenWidth>>1)-50-2,130,(Config.screenWidth>>1)-50-2,112};
   public static final int pointsC[]={(Config.screenWidth>>1)-50+25+3,113,(Config.screenWidth>>1)-50+25+3,55,(Config.screenWidth>>1)-50+2,130,(Config.screenWidth>>1)-50+2,112};
   public static final int offsetY=Config.screenHeight-36;
   public static final int offsetZ=Config.screenWidth-36;
   public static final int halfWidth=Config.screenWidth>>1;
   public static final int halfHeight=Config.screenHeight>>1;
}
