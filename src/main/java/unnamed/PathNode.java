package unnamed;

final class PathNode
{
   /**
    * Entries compare against openMarker/closeMarker of the current search only.
    */
   public short estimate; // Estimated total cost (f-score), orders the heap.
   public short cost; // Cost from the start (g-score).
   public short parentX;
   public short parentY;
   public byte state;
}
