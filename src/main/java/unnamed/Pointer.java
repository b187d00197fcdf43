package unnamed;

/**
 * The cursor on the map, in world pixels. The direction keys move it, faster the longer they are
 * held; a touch puts it where the screen was touched, and a touch released without a drag acts
 * as the fire key. Each tick it finds the unit under it (hoverId).
 */
public final class Pointer {
	public static int x;
	public static int y;
	// Handle of the unit under the cursor, -1 for none.
	public static int hoverId = -1;
	// Team-0 units are selected.
	public static boolean active;
	// Script ops 159 and 160; a disabled cursor stays where it is.
	public static boolean enabled = true;
	// Held still by a tutorial delay (TutorialManager.startDelay).
	public static boolean waiting;
	public static boolean dragging;

	/**
	 * 0 the cursor is held still, 1 nothing to act on, 2 fire moves the selected units here, 3
	 * fire makes them attack the enemy under the cursor, 4 fire selects or deselects the own unit
	 * under the cursor.
	 */
	static int getMode() {
		if (!enabled || waiting) {
			return 0;
		}
		Unit hovered = World.unitById(hoverId);
		// An own selectable unit wins even when nothing is selected.
		if (hovered != null && hovered.kind == 5 && ((GameUnit) hovered).isSelectable(true)) {
			return 4;
		}
		if (!active) {
			return 1;
		}
		if (hovered != null && (hovered.kind == 5 && ((GameUnit) hovered).team != 0 || hovered.kind == 6 && ((Creature) hovered).team != 0)) {
			return 3;
		}
		return 2;
	}

	static void update() {
		if (enabled && !waiting) {
			// 2 pixels a tick at first, 1 more every 2 ticks held, up to 10.
			int step = 2 + (Keys.heldTicks >> 1);
			if (step > 10) {
				step = 10;
			}
			if (Keys.isHeld(Keys.LEFT)) {
				x -= step;
			}
			if (Keys.isHeld(Keys.RIGHT)) {
				x += step;
			}
			if (Keys.isHeld(Keys.UP)) {
				y -= step;
			}
			if (Keys.isHeld(Keys.DOWN)) {
				y += step;
			}
			// Keeps the cursor in 0..pixelWidth - 1 and 0..pixelHeight - 1.
			clamp();
		}
		// Runs even while the cursor is held, so hoverId stays current.
		findHover();
	}

	private static void clamp() {
		if (x < 0) {
			x = 0;
		}
		if (x > TileMap.pixelWidth - 1) {
			x = TileMap.pixelWidth - 1;
		}
		if (y < 0) {
			y = 0;
		}
		if (y > TileMap.pixelHeight - 1) {
			y = TileMap.pixelHeight - 1;
		}
	}

	/**
	 * The nearest unit within 16 pixels (Manhattan) of the cursor: a selectable unit seen through
	 * the fog (slots 0-63), a building (64-159) or a structure (kind 13). The hovered unit counts
	 * idle hover ticks, a building shows its marker and a structure its hover bar.
	 */
	private static void findHover() {
		Unit best = null;
		// Only distances below 16 count, and a tie keeps the lower slot.
		int bestDistance = 16;
		for (int i = 0; i < 446; i++) {
			if (World.slotUsed[i] != 1) {
				continue;
			}
			Unit u = World.units[i];
			if (i < 64) {
				GameUnit unit = (GameUnit) u;
				// Every own unit's hover mark is cleared each tick before the new one is set.
				unit.hovered = false;
				if (!unit.isSelectable(false) || !unit.seen) {
					continue;
				}
			} else if (i < 160) {
				if (((Creature) u).health <= 0) {
					continue;
				}
			} else if (u.kind != 13) {
				continue;
			}
			int d = Math.abs(u.x - x) + Math.abs(u.y - y);
			if (d < bestDistance) {
				best = u;
				bestDistance = d;
			}
		}
		hoverId = -1;
		if (best != null) {
			hoverId = best.handle();
			if (best.kind == 5) {
				((GameUnit) best).hovered = true;
			} else if (best.kind == 6) {
				((Creature) best).hovered = true;
			} else {
				best.params[4] = 1;
			}
		}
	}

	// Screen point (sx, sy) to world pixels.
	static void press(int sx, int sy) {
		// A press starts a possible tap; a drag before release cancels it.
		dragging = false;
		moveTo(sx, sy);
	}

	static void drag(int sx, int sy) {
		dragging = true;
		moveTo(sx, sy);
	}

	static void release(int sx, int sy) {
		if (!dragging) {
			// A tap sends a down and an up of key code 16 in the same call.
			Keys.keyDown(16);
			Keys.keyUp(16);
		}
		dragging = false;
	}

	private static void moveTo(int sx, int sy) {
		if (enabled && !waiting) {
			x = Camera2.scrollX + sx;
			// Screen rows above Config.viewTop are not map, so they are taken off.
			y = Camera2.scrollY + sy - Config.viewTop;
			clamp();
		}
	}
}
