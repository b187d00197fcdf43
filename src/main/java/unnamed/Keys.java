package unnamed;

/**
 * Keys of the strategy half as bit masks: 1 up, 2 down, 4 left, 8 right, 16 fire (the game
 * actions), 32 left soft key, 64 right soft key, 0x80 key 0, 0x100 << (n - 1) key n (1 to 9),
 * 0x20000 *, 0x40000 #, 0x80000 clear. The masks the code tests pair a game action with its digit,
 * so 4112 is fire or 5, 513 up or 2, 32770 down or 8. The host reports every press and release;
 * a tick sees the keys that went down since the last tick (isPressed) and the presses a release
 * completed (wasPressed).
 */
public final class Keys {
	static final int UP = 513;
	static final int DOWN = 32770;
	static final int LEFT = 2052;
	static final int RIGHT = 8200;
	static final int FIRE = 4112;
	static final int SOFT_LEFT = 32;
	static final int SOFT_RIGHT = 64;
	static final int KEY0 = 0x80;
	static final int KEY1 = 0x100;
	static final int KEY5 = 0x1000;
	static final int STAR = 0x20000;
	static final int POUND = 0x40000;

	private static int held;
	private static int pressed;
	private static int released;
	// Keys held when consume(2) ran; they count for nothing until they are released.
	private static int ignored;

	// Ticks the direction keys have been held without a change; the cursor speeds up with it.
	static int heldTicks;

	static void keyDown(int mask) {
		held |= mask;
		pressed |= mask;
	}

	static void keyUp(int mask) {
		// A release counts as a completed press only when the key was held and not ignored. A key
		// held across consume(2) gives no wasPressed when it is let go.
		released |= mask & held & ~ignored;
		held &= ~mask;
		// Releasing a key ends its ignore, so its next press counts.
		ignored &= ~mask;
	}

	public static boolean isPressed(int mask) {
		return (pressed & mask) != 0;
	}

	public static boolean wasPressed(int mask) {
		return (released & mask) != 0;
	}

	public static boolean isHeld(int mask) {
		return (held & ~ignored & mask) != 0;
	}

	// 1 forgets the presses and releases this tick has not used; 2 also ignores the keys held now
	// until they are released.
	public static void consume(int level) {
		pressed = 0;
		released = 0;
		if (level == 2) {
			ignored = held;
		}
	}

	public static long now() {
		return System.currentTimeMillis();
	}

	public static void resetTimers() {
		heldTicks = 0;
	}

	// End of a tick: the presses and releases have been seen.
	static void endTick() {
		// The count grows only on ticks where a direction is still held and no direction was newly
		// pressed. A new press or letting go restarts it at 0.
		if ((held & ~ignored & (UP | DOWN | LEFT | RIGHT)) != 0 && (pressed & (UP | DOWN | LEFT | RIGHT)) == 0) {
			heldTicks++;
		} else {
			heldTicks = 0;
		}
		pressed = 0;
		released = 0;
	}
}
