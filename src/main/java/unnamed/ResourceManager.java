package unnamed;

/**
 * What the scripts tell the enemy AI: its groups (GameUnit.ownerSlot) and their unit counts, its
 * power timers, its flags and the values of script ops 106, 136 and 139. The AI's decision logic
 * is not in this half; moveUnitTo orders a group as the player orders units.
 */
public final class ResourceManager {
	private static final int GROUPS = 32;

	// [group][0]: units of team 1 in the group, kept in step with GameUnit.ownerSlot.
	public static int[][] groupCounts = new int[GROUPS][1];
	// Power recharge timers in ticks (script op 180, read by op 184 source 1), counted down by
	// tick like AiState.powerTimers.
	public static int[] resourceSlots = new int[32];
	public static boolean flagA;
	public static boolean flagB;
	// Last arguments of script ops 106 and 139, and the items of op 136 in order.
	static int[] resource = new int[5];
	static int[] value = new int[3];
	static int[] queue = new int[16];
	static int queued;

	static void clear() {
		for (int i = 0; i < GROUPS; i++) {
			groupCounts[i][0] = 0;
		}
		for (int i = 0; i < 32; i++) {
			resourceSlots[i] = 0;
		}
		flagA = false;
		flagB = false;
		// The arguments of ops 106, 136 and 139 are left as they are; queued 0 sends the next item
		// to queue[0].
		queued = 0;
	}

	static void tick() {
		for (int i = 0; i < 32; i++) {
			if (resourceSlots[i] > 0) {
				// Stops at 0.
				resourceSlots[i]--;
			}
		}
	}

	/**
	 * Orders every live unit of the group: an attack on target (a handle), or with target -1 an
	 * attack-move to (x, y); action >= 0 gives that order instead.
	 */
	public static void moveUnitTo(int group, int target, int x, int y, int action) {
		if (action < 0) {
			// The default is 3 with a target and 9 without.
			action = target != -1 ? 3 : 9;
		}
		for (int i = 0; i < 64; i++) {
			GameUnit unit;
			// Units of any team in the group are ordered; units at 0 health are skipped.
			if (World.slotUsed[i] == 1 && (unit = (GameUnit) World.units[i]).ownerSlot == group && unit.health > 0) {
				AiState.order(unit, action, target, x, y);
			}
		}
	}

	public static void queueItem(int item) {
		// A ring of 16: the seventeenth item overwrites the first, and queued keeps counting.
		queue[queued % 16] = item;
		queued++;
	}

	public static void setResource(int a, int b, int c, int d, int e) {
		resource[0] = a;
		resource[1] = b;
		resource[2] = c;
		resource[3] = d;
		resource[4] = e;
	}

	public static void setValue(int a, int b, int c) {
		value[0] = a;
		value[1] = b;
		value[2] = c;
	}
}
