package unnamed;

import java.io.IOException;

public final class PathFinder2 implements Layout {

    // ---------------------------------------------------------------
    //  Pathfinding queue
    //
    //  A small ring buffer of pending path requests
    //  (queueHead/queueTail step by 6 through a 720-short array;
    //  requestPath returns -1 when the queue is full).
    // ---------------------------------------------------------------
    private static short[] requests = new short[720];
    /**
     * Head and tail are offsets into requests, always multiples of 6; one entry stays unused so
     * head == tail means empty.
     */
    private static int queueHead = 0;
    private static int queueTail = 0;
    // pathBuffers holds one 256-byte path per queue entry (entry index / 6).
    private static byte[][] pathBuffers;
    private static boolean searching = false;
    private static boolean aborted = false;

    // nodeData[] holds the search nodes, 4 shorts each:
    // tile index, cost estimate, heuristic, parent node offset.
    private static short[] nodeData = new short[40000];
    private static int nodeCount = 0;
    // openList[] holds the nodeData offsets of the open nodes, unordered. Offsets run up to 39996,
    // past a short's range, so they and the parent offsets are read back with & 0xffff.
    private static short[] openList = new short[2000];
    private static int openCount = 0;

    // Current search's start/goal, in path-map cells (already adjusted by
    // TileMap.findFreeTile() if the raw request point was on a solid tile).
    private static int curX = 0;
    private static int curY = 0;
    private static int curIndex = 0;
    private static int goalX = 0;
    private static int goalY = 0;
    private static int goalIndex = 0;

    // Zones: 6 shorts each (id, x1, y1, x2, y2, type).
    private static short[] zoneData = new short[60];
    private static int zoneCount;

    public static void resetSearch() {
        queueHead = 0;
        queueTail = 0;
        searching = false;
        aborted = false;
        openCount = 0;
        nodeCount = 0;
        // Dropping the old arrays before gc lets their memory be reclaimed before the new ones are
        // allocated.
        requests = null;
        if (pathBuffers != null) {
            for (int i = 0; i < 120; i++) {
                pathBuffers[i] = null;
            }
            pathBuffers = null;
        }
        System.gc();
        requests = new short[720];
        // 120 buffers, one per queue entry (720 / 6), each of up to 128 waypoints as x, y byte
        // pairs.
        pathBuffers = new byte[120][256];
        zoneCount = 0;
    }

    /**
     * Runs the current search for up to about 70 ms, or starts the next
     * queued request when no search is running. A request's state becomes
     * 2 once a path is found and -1 when the search fails or is cancelled.
     */
    public static void stepSearch() {
        if (searching) {
            try {
                long lastTickTime = -1;
                long timeBudget = 70;
                while (searching) {
                    if (aborted) {
                        searching = false;
                        aborted = false;
                        break;
                    }
                    long now = System.currentTimeMillis();

                    // Only elapsed time between iterations is charged, so the first iteration is
                    // always free.
                    if (lastTickTime != -1) {
                        timeBudget -= now - lastTickTime;
                    }
                    if (timeBudget < 0) {
                        break;
                    }
                    lastTickTime = now;

                    // Pop the open node with the lowest cost-then-heuristic (unordered
                    // scan of openList[]).
                    int bestIndex = -1;
                    short bestCost = 0;
                    short bestHeur = 0;
                    for (int i = 0; i < openCount; i++) {
                        int cand = openList[i] & 0xffff;
                        short heur = nodeData[cand + 2];
                        short cost = nodeData[cand + 1];
                        // Nodes are ranked by total cost first, then by heuristic, so among equal
                        // totals the one nearer the goal is taken.
                        if (bestIndex == -1 || cost < bestCost || cost == bestCost && heur < bestHeur) {
                            bestCost = cost;
                            bestHeur = heur;
                            bestIndex = i;
                        }
                    }
                    // An empty open list means no path exists; the request is marked -1 and
                    // aborted ends the loop on the next pass.
                    if (bestIndex == -1) {
                        aborted = true;
                        cancelRequest(queueHead);
                        continue;
                    }
                    int node = openList[bestIndex] & 0xffff;
                    if (openCount > 1) {
                        // Removal swaps the last entry into the hole, which is why openList is
                        // unordered.
                        openList[bestIndex] = openList[openCount - 1];
                    }
                    openCount--;
                    if ((nodeData[node] & 0xffff) >= TileMap.cellCount) {
                        aborted = true;
                        cancelRequest(queueHead);
                        continue;
                    }
                    // Bit 0x80 marks the tile closed; the low 7 bits hold the tile type and are
                    // kept.
                    TileMap.cells[nodeData[node] & 0xffff] |= 0x80;
                    int tileIdx;
                    if ((tileIdx = nodeData[node] & 0xffff) == goalIndex) {
                        // Goal reached - reconstruct the path by walking the parent
                        // chain (nodeData[n+3]) back to the start node (-1).
                        requests[queueHead] = 2;
                        // Setting aborted here ends the search cleanly on the next pass, like a
                        // cancel, but the state stays 2.
                        aborted = true;
                        byte[] dst = pathBuffers[queueHead / 6];
                        int pathIdx = 0;
                        int prevDirX = 0;
                        int prevDirY = 0;
                        // The parent chain runs from goal to start (parent -1, read as 0xffff), so
                        // the buffer holds the path reversed, goal first.
                        for (int pathWalker = node;
                             pathWalker != 0xffff;
                             pathWalker = nodeData[pathWalker + 3] & 0xffff) {
                            int cell;
                            int mx = (cell = nodeData[pathWalker] & 0xffff) % TileMap.cols;
                            int my = cell / TileMap.cols;
                            // Coordinates are stored as single bytes, so map cells past 255 wrap;
                            // copyPath readers mask with 0xff.
                            dst[pathIdx] = (byte) mx;
                            dst[pathIdx + 1] = (byte) my;
                            if (pathIdx == 2) {
                                prevDirX = mx - (dst[pathIdx - 2] & 0xff);
                                prevDirY = my - (dst[pathIdx - 1] & 0xff);
                            } else if (pathIdx > 2) {
                                // Collapse redundant waypoints along the same direction vector
                                // so a straight walk down a corridor stays one step long.
                                int dirX = mx - (dst[pathIdx - 2] & 0xff);
                                int dirY = my - (dst[pathIdx - 1] & 0xff);
                                if (dirX == prevDirX && dirY == prevDirY) {
                                    dst[pathIdx - 2] = (byte) mx;
                                    dst[pathIdx - 1] = (byte) my;
                                    pathIdx -= 2;
                                } else {
                                    dst[pathIdx] = (byte) mx;
                                    dst[pathIdx + 1] = (byte) my;
                                    prevDirX = dirX;
                                    prevDirY = dirY;
                                }
                            }
                            // The path is truncated at 128 waypoints; later ones are lost, the
                            // start point among them.
                            if ((pathIdx += 2) >= 256) {
                                break;
                            }
                        }
                        requests[queueHead + 5] = (short) pathIdx;
                        continue;
                    }
                    short heuristic = nodeData[node + 2];
                    // Removing the stored heuristic recovers the step cost from the start, g = f -
                    // h.
                    int pathCost = nodeData[node + 1] - heuristic;
                    int tileX = tileIdx % TileMap.cols;
                    int tileY = tileIdx / TileMap.cols;
                    // Starts at the top-left neighbour; the inner loop steps across and the step
                    // after it moves to the next row.
                    int nbrTileIdx = tileIdx - TileMap.cols - 1;
                    // Expand all 8 neighbors - orthogonal steps cost 5, diagonals 7;
                    // the estimate is 7 per Chebyshev step to the goal.
                    for (int dy = -1; dy < 2; dy++) {
                        {
                            for (int dx = -1; dx < 2; dx++, nbrTileIdx++) {
                                if (dx == 0 && dy == 0) {
                                    continue;
                                }
                                int nbrCost;
                                int nbrPX = tileX + dx;
                                int nbrPY = tileY + dy;
                                // Checking column bounds stops a neighbour left of column 0 from
                                // wrapping to the previous row's far end.
                                if (nbrPX < 0
                                        || nbrPY < 0
                                        || nbrPX >= TileMap.cols
                                        || nbrPY >= TileMap.rows) {
                                    continue;
                                }

                                if (nbrTileIdx < 0 || nbrTileIdx >= TileMap.cellCount) {
                                    continue;
                                }
                                if ((TileMap.cells[nbrTileIdx] & 0x80) != 0) {
                                    continue;
                                }
                                // Tile types above 4 are impassable, matching the footprint rule
                                // in ObjectTable2.
                                if ((TileMap.cells[nbrTileIdx] & 0x7f) > 4) {
                                    continue;
                                }

                                if (dx != 0 && dy != 0) {
                                    nbrCost = pathCost + 7;
                                } else {
                                    nbrCost = pathCost + 5;
                                }
                                // For example a neighbour 3 columns and 5 rows from the goal gets
                                // estimate 7 × 5 = 35.
                                int nbrHeuristic = 7 * Math.max(Math.abs(nbrPX - goalX), Math.abs(nbrPY - goalY));
                                int newCost = nbrCost + nbrHeuristic;
                                // Linear scan for an existing open node keyed by the neighbor's
                                // flat index; keep the cheaper of the two if one is already open.
                                int k = openCount;
                                int openIdx = -1;
                                while (--k >= 0) {
                                    if ((nodeData[openList[k] & 0xffff] & 0xffff) == nbrTileIdx) {
                                        openIdx = k;
                                        break;
                                    }
                                }
                                int newNode;
                                if (openIdx != -1) {
                                    int existing = openList[openIdx] & 0xffff;
                                    if (nodeData[existing + 1] > newCost) {
                                        nodeData[existing + 1] = (short) newCost;
                                        nodeData[existing + 2] = (short) nbrHeuristic;
                                        nodeData[existing + 3] = (short) node;
                                    }
                                } else if ((newNode = addNode(nbrTileIdx, newCost, nbrHeuristic, node))
                                        != -1) {
                                    pushOpen(newNode);
                                }
                            }
                        }
                        // After three columns the index is 3 past the row's start; adding width -
                        // 3 lands on the next row's first neighbour.
                        nbrTileIdx += TileMap.cols - 3;
                    }
                }
                // Search finished: clear the visited marks.
                if (!searching) {
                    openCount = 0;
                    // Turns node count into the nodeData offset bound, 4 shorts per node.
                    nodeCount <<= 2;
                    for (int m = 0; m < nodeCount; m += 4) {
                        if ((nodeData[m] & 0xffff) < TileMap.cellCount) {
                            // Clears only the closed bit, so the tile type survives.
                            TileMap.cells[nodeData[m] & 0xffff] &= 0x7f;
                        }
                    }

                    nodeCount = 0;
                }
            } catch (Exception e) {
                aborted = true;
                cancelRequest(queueHead);
            }
            return;
        }
        // Nothing active - try to pick up the next queued request, if any.
        if (queueHead == queueTail) {
            return;
        }
        {
            while (queueHead != queueTail) {
                // Cancelled entries (-1) are skipped; head advances before reading, as tail did
                // when queueing.
                queueHead = (queueHead + 6) % 720;
                if (requests[queueHead] != -1) {
                    break;
                }
            }
            if (requests[queueHead] == -1) {
                return;
            }
            int request = queueHead;
            requests[request] = 1;
            curX = requests[request + 1] / 8;
            curY = requests[request + 2] / 8;
            curIndex = (curY * TileMap.cols) + curX;
            goalX = requests[request + 3] / 8;
            goalY = requests[request + 4] / 8;
            // If no free tile is found near start or goal, the request fails (-1) with no search
            // running.
            if (TileMap.findFreeTile(curX, curY, 7)) {
                curX = TileMap.foundX;
                curY = TileMap.foundY;
                curIndex = (curY * TileMap.cols) + curX;
                if (TileMap.findFreeTile(goalX, goalY, 7)) {
                    goalX = TileMap.foundX;
                    goalY = TileMap.foundY;
                    goalIndex = (goalY * TileMap.cols) + goalX;

                    // Start and goal on the same free cell succeed at once with no path written.
                    if (curIndex == goalIndex) {
                        requests[request] = 2;
                        return;
                    }
                    searching = true;
                    aborted = false;
                    pushOpen(addNode(curIndex, 0, 0, -1));
                    return;
                }
            }
            requests[request] = -1;
        }
    }

    public static int requestPath(int startX, int startY, int endX, int endY) {
        // Skip queueing at all if start and end are in different map zones.
        int sZone = findZone(startX, startY);
        int eZone = findZone(endX, endY);
        // Different zone types mean no path is tried; a point outside every zone never blocks the
        // request.
        if (sZone != -1 && eZone != -1 && sZone != eZone) {
            return -1;
        }

        int tail;
        if ((tail = (queueTail + 6) % 720) == queueHead) {
            return -1;
        }
        // The queue-full check keeps one entry empty so head never catches tail.
        queueTail = (short) tail;
        PathFinder2.requests[tail] = 0;
        PathFinder2.requests[tail + 1] = (short) startX;
        PathFinder2.requests[tail + 2] = (short) startY;
        PathFinder2.requests[tail + 3] = (short) endX;
        PathFinder2.requests[tail + 4] = (short) endY;
        PathFinder2.requests[tail + 5] = -1;
        return tail;
    }

    public static int setRequestData(int id, int startX, int startY, int endX, int endY) {
        if (id < 0 || id >= 720) {
            return -1;
        }
        // Only a still-queued request (state 0) is edited in place; any other state is replaced by
        // a new request with a new id.
        if (requests[id] == 0) {
            requests[id + 1] = (short) startX;
            requests[id + 2] = (short) startY;
            requests[id + 3] = (short) endX;
            requests[id + 4] = (short) endY;
            return id;
        }
        cancelRequest(id);
        return requestPath(startX, startY, endX, endY);
    }

    /** Marks a request cancelled; aborts the search if it is the running one. */
    private static void cancelRequest(int id) {
        if (requests[id] == 1) {
            aborted = true;
        }
        requests[id] = -1;
    }

    public static int getRequestState(int id) {
        return requests[id];
    }

    public static int copyPath(int id, byte[] dst) {
        // Request id / 6 selects the path buffer owned by this queue entry.
        byte[] src = pathBuffers[id / 6];
        int tmp;
        int srcIdx = 0;
        int dstIdx = 0;
        // When dst is shorter than the path, the start of the buffer, which is the goal end, is
        // skipped and the tail is copied.
        if ((tmp = requests[id + 5]) > (tmp = dst.length)) {
            srcIdx = requests[id + 5] - tmp;
        }
        for (int i = srcIdx; i < requests[id + 5]; i++) {
            dst[dstIdx++] = src[i];
        }
        // Returns the offset of the last copied pair; 0 length gives -2.
        return dstIdx - 2;
    }

    private static int addNode(int tile, int cost, int heuristic, int parent) {
        // Running out of nodes ends the search as failed, the request marked -1.
        if (nodeCount >= 10000) {
            cancelRequest(queueHead);
            return -1;
        }
        int offset;
        nodeData[offset = nodeCount << 2] = (short) tile;
        nodeData[offset + 1] = (short) cost;
        nodeData[offset + 2] = (short) heuristic;
        nodeData[offset + 3] = (short) parent;
        nodeCount++;
        return offset;
    }

    private static int pushOpen(int node) {
        // A full open list cancels the running request.
        if (openCount >= 2000) {
            cancelRequest(queueHead);
            return -1;
        }
        openList[openCount++] = (short) node;
        return openCount - 1;
    }

    static void addZone(DataReader reader) throws IOException {
        short id = reader.readShort();
        short x = reader.readShort();
        short y = reader.readShort();
        short w = reader.readShort();
        short h = reader.readShort();
        int type = reader.read() & 255;

        // No capacity check: more than 10 zones overflow zoneData.
        int off = zoneCount * 6;
        zoneData[off] = id;
        zoneData[off + 1] = x;
        zoneData[off + 2] = y;
        zoneData[off + 3] = (short) (x + w);
        zoneData[off + 4] = (short) (y + h);
        zoneData[off + 5] = (short) type;
        zoneCount++;
    }

    static void updateZone(int id, int x, int y, int w, int h, int type) {
        // Only the first zone with this id is updated; unknown ids are ignored.
        int off = zoneCount * 6;
        for (int i = 0; i < off; i += 6) {
            if (zoneData[i] == id) {
                zoneData[i + 1] = (short) x;
                zoneData[i + 2] = (short) y;
                zoneData[i + 3] = (short) (x + w);
                zoneData[i + 4] = (short) (y + h);
                zoneData[i + 5] = (short) type;
                return;
            }
        }
    }

    private static int findZone(int x, int y) {
        short zoneType = -1;
        int off = zoneCount * 6;
        for (int i = 0; i < off; i += 6) {
            if (x >= zoneData[i + 1]
                    && x <= zoneData[i + 3]
                    && y >= zoneData[i + 2]
                    && y <= zoneData[i + 4]) {
                zoneType = zoneData[i + 5];
                break;
            }
        }
        return zoneType;
    }
}
