/*
 * Finds a route on a grid of mapW by mapH cells using A*, where a cell is passable when its code
 * from Effects.getNibble matches an entry of walkableTiles. Nodes are kept in a static Hashtable
 * keyed by y << 16 plus x, and a binary min-heap of those keys, ordered by node estimate, picks
 * the next node to expand. All state is static, so only one search may run at a time, and
 * setMapSize must be called first. The route is written start-first into the caller's arrays and
 * its length is returned, with 0 meaning no route.
 */
package unnamed;

import java.util.Hashtable;

// A* pathfinding class
public final class PathFinder
{
   /**
    * Limits both the number of expansions and the length of the returned route, so the caller's
    * arrays need 96 slots.
    */
   private static final short MAX_PATH_LENGTH=96;
   private static short [] pathX=new short[MAX_PATH_LENGTH],pathY=new short[MAX_PATH_LENGTH];
   private static short pathLength;
   public static Hashtable nodes=new Hashtable(MAX_PATH_LENGTH);
   private static boolean cancelSearch=false;
   /**
    * Both markers advance by 2 per search, so PathNode states from earlier searches match neither.
    * The byte wraps after 128 searches; closeMarker then skips 0, the state of a new PathNode.
    */
   private static byte openMarker=1,closeMarker=2;
   private static short estimatedMid=0;
   private static int currentHash=0,goalHash=0;
   private static short currentX=0,currentY=0;
   private static int nodeHash=0;
   private static short nodeX=0,nodeY=0;

   private static short searchCount=0;
   private static boolean goalReached=false;

   private static byte cardinalDirections [][] = {{0,-1},{1,0},{0,1},{-1,0},
						  {1,-1},{1,1},{-1,1},{-1,-1}};

   private static int mapW=0;
   private static int mapH=0;

   public static void setMapSize(int w,int h)
   {
      mapW=w;
      mapH=h;
   }

   public static int findPath(int startX,int startY,int endX,int endY,
			      short [] xToStore,short [] yToStore,int [] walkableTiles)
   {
      // The single-cell route needs no search and has length 1.
      if(startX == endX && startY == endY)
      {
	 // Start equals goal: a path of the one cell.
	 xToStore[0] = (short)startX;
	 yToStore[0] = (short)startY;

	 return 0x01;
      }

      int tentativeCost=0,stepCost=0;
      goalReached=false;
      cancelSearch=false;
      searchCount=0;
      openMarker+=0x02;
      closeMarker+=0x02;
      if(closeMarker==0x00)
      {
	 closeMarker=0x02;
      }

      // Heap related stuff
      heapCount=0;

      // Packs a cell into one int; for example, (3, 5) becomes 5 * 65536 + 3 = 327683. The low 16
      // bits give x back and the bits from 16 up give y.
      currentHash = (startY << 16)+startX;
      goalHash = (endY << 16)+endX;

      nodes.clear();

      PathNode currentNode=new PathNode();
      /*initialize*/ currentNode.cost = 0x00; currentNode.estimate = 0x02;
      /*initialize*/ currentNode.parentX = (short)startX; currentNode.parentY = (short)startY;
      currentNode.state = openMarker;
      nodes.put(new Integer(currentHash),currentNode);

      pushNodeToHeap(currentHash);

      PathNode neighbour=null;
      while(heapCount>0x00 && cancelSearch==false)
      {
	 currentHash = popNodeFromHeap(); currentX=(short)(currentHash); currentY=(short)(currentHash>>16);
	 currentNode=(PathNode)nodes.get(new Integer(currentHash));
	 if(currentNode.state==closeMarker)
	    continue;
	 if(currentHash == goalHash)
	 {
	    currentNode.state=closeMarker;
	    goalReached=true;
	    break;
	 }

	 // After more than 96 expansions the search stops, and the best node still open becomes the
	 // end of a partial route.
	 if(searchCount > MAX_PATH_LENGTH)
	 {
	    cancelSearch=true;
	    break;

	 }

	 // Get our neighbours:
	 for(int idx=0x00;idx<0x08;idx++)
	 {
   	    nodeX=(short)(currentX+cardinalDirections[idx][0x00]);
   	    nodeY=(short)(currentY+cardinalDirections[idx][0x01]);

   	    // Cells outside the map are skipped before a node is created for them.
   	    if(nodeX >= mapW || nodeY >= mapH
   	       || nodeX < 0 || nodeY < 0)
   	    {
   	       continue;
   	    }

   	    nodeHash=(nodeY << 0x10) + nodeX;

   	    if(nodes.containsKey(new Integer(nodeHash)) == false)
   	    {
   	       neighbour=new PathNode();
   	       nodes.put(new Integer(nodeHash),neighbour);
   	    }
   	    else
   	    {
   	       neighbour=(PathNode)nodes.get(new Integer(nodeHash));
   	    }

   	    // A node is created even for a cell that cannot be walked, but it is skipped here, as are
   	    // closed nodes.
   	    if(neighbour.state==closeMarker
   	       || (stepCost=isValidPointForNavigation(nodeX, nodeY,walkableTiles))==-0x01)
   	    {
   	       continue;
   	    }

   	    // Each walkable step costs 1, diagonal steps included.
   	    tentativeCost = (short)(currentNode.cost+stepCost);
   	    // A node that is already open keeps its cost unless the new route to it is strictly
   	    // cheaper.
   	    if(neighbour.state == openMarker || neighbour.state==closeMarker)
   	    {
   	       if(neighbour.cost<=tentativeCost)
   	       {continue;}
   	    }

   	    neighbour.parentX=currentX;
   	    neighbour.parentY=currentY;
   	    neighbour.cost=(short)tentativeCost;

   	    // The heuristic is Manhattan distance times 2; from (2, 3) to a goal at (5, 7) it is (3 +
   	    // 4) << 1 = 14.
   	    estimatedMid = (short)((Math.abs(nodeX - endX) + Math.abs(nodeY - endY))<<0x01);                                                              

   	    neighbour.estimate=(short)(tentativeCost+estimatedMid);

   	    // A key can be pushed more than once; older copies pop later and are skipped once the node
   	    // is closed.
   	    pushNodeToHeap(nodeHash);
   	    neighbour.state=openMarker;
	 }
	 searchCount++;
	 currentNode.state=closeMarker;
      }

      pathLength=0;

      // The condition holds only when the goal was not reached and the heap is empty, so no
      // partial route exists.
      if(goalReached==false && !(goalReached==true || heapCount>0x00))
      {
	 return 0x00;
      }

      short traceX=(short)endX;

      int traceY=(short)endY;
      if(goalReached==false)
      {
	 // goal not reached: trace back from the best open node instead
	 currentHash=popNodeFromHeap();
	 traceX=(short)currentHash;
	 traceY=currentHash >> 0x10;
      }

      PathNode traceNode = (PathNode)nodes.get(new Integer((traceY << 16)+traceX));

      // Follows parent links back to the start, which is its own parent, and stops early near the
      // length limit.
      while((traceX != traceNode.parentX || traceY != traceNode.parentY) && pathLength < MAX_PATH_LENGTH-1)
      {
	 pathX[pathLength]=traceX;
	 pathY[pathLength]=(short)traceY;

	 pathLength++;
	 traceX = traceNode.parentX; traceY = traceNode.parentY;

	 traceNode = (PathNode)nodes.get(new Integer((traceY << 0x10) + traceX));
      }

      pathX[pathLength]=traceX;
      pathY[pathLength]=(short)traceY;
      pathLength++;
      // The route was traced end-first, so it is reversed into the caller's arrays.
      for(int i=0x00;i<pathLength;i++)
      {
	 xToStore[i]=pathX[pathLength-i-0x01];
	 yToStore[i]=pathY[pathLength-i-0x01];
      }

      return pathLength;
   }

   private static int isValidPointForNavigation(int x, int y, int [] walkableTiles)
   {
      // Cells are indexed row by row, x + y * Effects.cellCols.
      int code=Effects.getNibble(x+y*Effects.cellCols);

      for(int i = 0; i < walkableTiles.length; i++)
      {
	 if(code == walkableTiles[i])
	 {
	    return 0x01;
	 }
      }

      return -0x01;
   }

   /**
    * The heap is 1-based, with the root in slot 1 and the children of slot p in slots 2p and 2p +
    * 1, so it holds up to 1023 keys.
    */
   private static int nodeHeap[]=new int[1024];
   private static int heapCount=0;

   private static void pushNodeToHeap(int newLoc)
   {
      // Sift-up: the parent of slot p is p >> 1, so slot 5 is compared with slot 2, and parents
      // with larger estimates move down.
      int p=++heapCount;

      Integer key=new Integer(newLoc);

      PathNode n=(PathNode)nodes.get(key);

      while(p!=0x01 && n.estimate<((PathNode)nodes.get(new Integer(nodeHeap[p>>0x01]))).estimate)
      {
	 nodeHeap[p]=nodeHeap[p>>0x01];
	 p=p>>0x01;
      }
      nodeHeap[p]=newLoc;
   }
   
   private static int popNodeFromHeap()
   {
      // Takes the root, then sinks the last key from the top, moving the smaller child up until
      // the last key fits.
      int ret=nodeHeap[0x01];
      int slot,child;

      Integer key=new Integer(nodeHeap[heapCount]);
      PathNode last=(PathNode)nodes.get(key);
      heapCount--;
      for(slot=0x01;slot<<0x01<=heapCount;)
      {
	 child=slot<<0x01;
	 key=new Integer(nodeHeap[child]);
	 PathNode left=(PathNode)nodes.get(key);
	 key=new Integer(nodeHeap[child+0x01]);
	 PathNode right=(PathNode)nodes.get(key);
	 PathNode smaller=left;
	 // A right child exists only when child is less than heapCount; otherwise the left child is
	 // the only candidate.
	 if(child<heapCount)
	 {
	    if(left.estimate > right.estimate)
	    {
	       smaller=right;
	       child++;
	    }
	 }
	 if(last.estimate<=smaller.estimate)
	 {
	    break;
	 }

	 nodeHeap[slot]=nodeHeap[child];
	 slot=child;
      }
      // The last key, now just past the shrunken heap, is placed in the slot where sinking
      // stopped.
      nodeHeap[slot]=nodeHeap[heapCount+0x01];
      return ret;
   }
}
