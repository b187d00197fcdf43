/*
 * Runs one combat unit of the world: its stats come from World.unitStats, and it handles the
 * per-tick update, drawing, damage, experience and orders. Each tick updateUnit refreshes
 * visibility, timers, auras and passive abilities. It then runs a switch on subState, which is
 * changed only through onEvent (idle, moving, firing, dying, waiting for a path, guard and cloak
 * animations), and a second switch on the order code action, which is changed through setAction
 * and picks targets and requests paths. Paths come from PathFinder2 through requestPath, are
 * copied into pathBytes as tile pairs, and are walked from the highest pair index down to 0 by
 * moveTowards. applyUnitTypeStats and onActivate read the unitType and team that readUnitState
 * stores, so those must be read first.
 */
package unnamed;

import java.io.IOException;

/**
 * Instances live in World slots (the constructor's slot goes to Unit) and are reused: resetState
 * clears almost every field, and onRelease clears only progression and ability state. Coordinates
 * are world pixels; screen positions subtract Camera2 scroll and add Config.viewTop to y.
 * Distances throughout are Manhattan sums of |dx| and |dy|.
 */
public final class GameUnit extends Unit {
	/** Damage scaling (out of 64), indexed by damage class and armour class. */
	public static final int[][] DAMAGE_TABLE = {{96, 51, 64, 96, 51}, {96, 96, 64, 51, 32}, {96, 64, 96, 64, 32},
			{96, 64, 64, 64, 96}};
	byte unitType;
	byte team;
	/**
	 * While above zero, updateUnit decrements it and returns early, so a stunned unit skips
	 * orders, timers and even its animation step for that tick; entering a dying sub-state (3 or
	 * 4) clears it.
	 */
	public int stunTicks = 0;
	/**
	 * Zero or less means dead; drawing, selection, healing, orders and targeting all test health >
	 * 0.
	 */
	short health;
	short maxHealth;
	private short moveSpeed;
	private int sightRange;
	private int chaseRange;
	/**
	 * Manhattan reach for firing; while statusFlags bit 1 is set and the target is of kind 5,
	 * updateUnit swaps it for ability 7's parameter 4, and baseFireRange restores it.
	 */
	public int fireRange;
	private int reloadTime;
	private int attackPower;
	/**
	 * Weapon code handed to dispatch; abilities and passives overwrite it (for example 2 for the
	 * charge, 7, 10, and 0, 1, 4 or 5 from applyPassive).
	 */
	int weapon;
	private boolean alerted;
	boolean passiveTriggered;
	private boolean showIcon = false;
	/**
	 * Raised by gainExperience from 0 up to at most 3; any non-zero level draws a rank icon in
	 * drawUnit.
	 */
	byte upgradeLevel;
	/**
	 * Healing happens once the regen counter passes 14 times this value.
	 */
	private byte regenDelay;
	private int upgradeThreshold;
	int experience;
	/**
	 * Handle of the unit this one marked through ability 7, cleared when this unit leaves the
	 * dying sub-state.
	 */
	private int linkedTargetId = 0;
	/**
	 * On a marked unit, the handle of the unit that marked it; that unit is released when
	 * linkTimer runs out.
	 */
	private int linkedSourceId = 0;
	/**
	 * Tick countdown on a marked unit, set to 150000 / maxHealth by beginAttack.
	 */
	private int linkTimer = 0;
	private boolean pulsing;
	private int baseFireRange;
	/**
	 * Bit 1 arms the marking shot (set by ability 7); bit 2 records that a mark is in place and
	 * makes the next shot use animation 48. Zero means idle.
	 */
	byte statusFlags;
	private boolean experienceAura;
	private boolean reloadAura;
	private boolean pendingCharge;
	boolean chainAlert;
	private boolean marked;
	private boolean linked = false;
	private short powerStep;
	private short reloadStep;
	private short healRate;
	private short healMinLevel;
	/**
	 * For types 11 and 13, isMounted is true only when this is 1.
	 */
	short mountMode;
	int hoverTicks = 0;
	byte ownerSlot;
	public boolean captive;
	public int captiveMarkerId;
	boolean longRange;
	private boolean aggressive;
	boolean selected;
	boolean hovered;
	boolean reserved = false;
	boolean hasTurret;
	byte turretFacing;
	private int turretFlags;
	int turretSprite;
	int turretAnimation;
	int turretFrame;
	private int turretFrameTicks;
	int turretX;
	int turretY;
	/**
	 * Screen rectangle refreshed from getScreenPos by refreshBounds; bounds[1] is used as the top
	 * edge for icons, bars and the shield effect.
	 */
	int[] bounds;
	private byte radius;
	/**
	 * Handle of the current target, -1 for none; updateUnit clears it at the end of each tick if
	 * the target vanished or died.
	 */
	int targetId;
	/**
	 * Path from PathFinder2 as byte pairs of tile x and y; pair pathIndex is the current waypoint,
	 * and a tile maps to its pixel centre as tile*8+4.
	 */
	public byte[] pathBytes;
	/**
	 * Open PathFinder2 request, or -1 when none is pending.
	 */
	private int pathHandle;
	public int pathIndex;
	/**
	 * Order code chosen through setAction; 5 means dying, and setAction then refuses any further
	 * change.
	 */
	int action;
	private short goalX;
	private short goalY;
	boolean damaged;
	/**
	 * Reset to 14 on each hit to a team 0 unit; damaged is cleared first if the timer was already
	 * negative.
	 */
	byte hitTimer;
	byte spareByte;
	private short scanTimer;
	private short trackSteps;
	private short shieldTick;
	private short pulseCount;
	private short regenTimer;
	/**
	 * Counts up to 16 for units that can cloak; 16 means fully cloaked, which hides the turret and
	 * changes the stand and move animations.
	 */
	public short cloakLevel;
	/**
	 * Reload progress, raised by one each tick and capped at twice reloadTime; beginAttack sets it
	 * to -1 when a shot starts.
	 */
	private short attackCharge;
	/**
	 * While above zero, movement uses half of moveSpeed.
	 */
	private short recoverTimer;
	/**
	 * Ticks spent in the idle sub-state, reset on entering idle; leader types 12 and 14 start
	 * guarding once it passes 14.
	 */
	private short idleTicks;
	private boolean moving;
	int queuedTarget;
	public short shieldHealth;
	public short shieldMaxHealth;
	int spawnBonus;
	Unit shieldEffect;
	private int followedPathId;
	private int pathWait;
	private boolean crushed = false;
	public boolean drawLinks = false;
	public boolean guarding = false;
	public boolean highlighted = false;
	/**
	 * Time of the last accepted highlight change in Keys.now() units; -1 lets the first change
	 * through at once.
	 */
	private long lastHighlightTime = -1L;
	public boolean seen;
	/**
	 * Passive ability number from stat 28; its tech bit must be set for the timer to run, and -1
	 * means none.
	 */
	private short abilityId;
	/**
	 * Ticks that abilityTimer must reach before the passive arms.
	 */
	private short abilityInterval;
	/**
	 * Ticks left before the active ability can be used again; set from each ability's parameter 2
	 * and counted down once per tick.
	 */
	public int cooldown;
	private int abilityTimer;
	private boolean abilityActive;
	/**
	 * Ticks left on a damage buff; -1 means no buff, and shots multiply attackPower by buffAmount
	 * while it is above -1.
	 */
	private int buffTimer = -1;
	private int buffAmount = -1;
	/**
	 * Drawing cursor for status icons, recomputed at the start of each drawUnit and moved along as
	 * icons are placed.
	 */
	private int iconX = 0;
	private int iconY = 0;
	public boolean coneShotReady;
	/**
	 * Ticks left before the next movement step; moveTowards stands still while it is above zero.
	 */
	private int stepDelay = 0;
	private int stepInterval;
	/**
	 * While above zero the unit moves with a scaled step and does not stop to shoot.
	 */
	private int rageTimer = 0;
	/**
	 * Countdown that limits how often the leader hint is shown after a hit to 1 in 130 ticks.
	 */
	private int alarmTimer;
	boolean canCloak = false;
	public Unit attachedUnit = null;
	/**
	 * A team 0 unit whose slot equals this value skips the tech test for its passive ability.
	 */
	static int noSlot = -1;
	/**
	 * Added to animation numbers for the alternate sprite variant (101 for types 12 and 14); 0
	 * otherwise.
	 */
	private int animOffset = 0;

	/**
	 * updateUnit uses the ability and calls this with false once it sees the flag.
	 */
	public final void setHighlighted(boolean highlighted) {
		// Turning it on is ignored within 500 ms of the last accepted change, so held or repeated
		// input does not fire it again; the reset after the ability is always taken.
		if (highlighted && Keys.now() - lastHighlightTime < 500L) {
			return;
		}
		this.highlighted = highlighted;
		lastHighlightTime = Keys.now();
	}

	/**
	 * The slot is passed to Unit; resetState leaves the unit blank until readUnitState and
	 * applyUnitTypeStats fill it.
	 */
	public GameUnit(int slot) {
		super(slot);
		this.resetState();
	}

	/**
	 * After this, unitType is -1 and health is 0, so the unit fails every health > 0 check and
	 * isSelectable until stats are applied.
	 */
	public final void resetState() {
		super.actionCode = 0;
		unitType = -1;
		team = 0;
		super.facing = 0;
		damaged = false;
		hitTimer = -1;
		health = 0;
		maxHealth = 0;
		moveSpeed = 0;
		alarmTimer = 0;
		hasTurret = false;
		aggressive = false;
		selected = false;
		ownerSlot = 0;
		turretSprite = -1;
		turretAnimation = -1;
		turretFrame = -1;
		turretFrameTicks = -1;
		super.kind = 5;
		bounds = null;
		params = null;
		pathBytes = null;
		// The old arrays are dropped before the collector is asked to run and new arrays are
		// built, so the old and new arrays need not be held together.
		System.gc();
		bounds = new int[4];
		params = new short[4];
		moving = false;
		targetId = -1;
		action = 0;
		pathBytes = new byte[64];
		pathHandle = -1;
		pathIndex = -1;
		goalX = -1;
		goalY = -1;
		upgradeLevel = 0;
		regenDelay = 1;
		upgradeThreshold = 1;
		experience = 0;
		experienceAura = false;
		pendingCharge = false;
		chainAlert = false;
		alerted = false;
		passiveTriggered = false;
		reloadAura = false;
		statusFlags = 0;
		marked = false;
		linked = false;
		powerStep = 0;
		reloadStep = 0;
		healRate = 0;
		healMinLevel = 0;
		regenTimer = 0;
		longRange = false;
		attackCharge = 0;
		abilityTimer = 0;
		abilityActive = false;
		buffTimer = -1;
		buffAmount = -1;
		queuedTarget = -1;
		shieldHealth = -1;
		shieldMaxHealth = -1;
		shieldTick = 0;
		pulseCount = 0;
		shieldEffect = null;
		spawnBonus = 0;
		stateFlags = 0;
		followedPathId = -1;
		pathWait = 0;
		guarding = false;
		canCloak = false;
		cloakLevel = 0;
		captive = false;
	}

	/**
	 * Clears only experience, marks, passive and ability state; position, stats, orders and target
	 * are left for the next use.
	 */
	public final void onRelease() {
		upgradeLevel = 0;
		experience = 0;
		experienceAura = false;
		pendingCharge = false;
		chainAlert = false;
		pulsing = false;
		statusFlags = 0;
		alerted = false;
		passiveTriggered = false;
		reloadAura = false;
		statusFlags = 0;
		marked = false;
		linked = false;
		attackCharge = 0;
		abilityTimer = 0;
		abilityActive = false;
		queuedTarget = -1;
		spawnBonus = 0;
		captive = false;
	}

	/**
	 * Reads six bytes in a fixed order: type, team, facing, owner slot, upgrade level, and a
	 * captive flag where any non-zero value counts.
	 */
	public final void readUnitState(DataReader in) throws IOException {
		selected = false;
		unitType = (byte) in.read();
		team = (byte) in.read();
		super.facing = (byte) in.read();
		ownerSlot = (byte) in.read();
		upgradeLevel = (byte) in.read();
		captive = (byte) in.read() != 0;
		animOffset = 0;
		// Types 11 to 14 become the team's entry in World.leaders and always use owner slot 4.
		if (unitType == 11 || unitType == 12 || unitType == 13 || unitType == 14) {
			World.leaders[team] = this;
			ownerSlot = 4;
			// For team 0 the skin choice swaps between the paired types 11/12 and 13/14. Example:
			// with Menu.primarySkin false, type 11 becomes 12 and animOffset becomes 101; with it
			// true, 12 goes back to 11 and animOffset stays 0.
			if (team == 0) {
				if (Menu.primarySkin) {
					if (unitType == 12) {
						unitType = 11;
						return;
					}
					if (unitType == 14) {
						unitType = 13;
						return;
					}
				} else {
					if (unitType == 11) {
						unitType = 12;
					} else if (unitType == 13) {
						unitType = 14;
					}
					animOffset = 101;
				}
			}
		}
	}

	/**
	 * Each type owns a row of 34 shorts in World.unitStats. Example: unitType 3 starts at 102, so
	 * health comes from entry 102, moveSpeed from 103, armour (read in takeDamage) from 109 and
	 * the passive ability from 130.
	 */
	public final void applyUnitTypeStats() {
		int base = unitType * 34;
		maxHealth = health = World.unitStats[base];
		moveSpeed = World.unitStats[base + 1];
		sightRange = World.unitStats[base + 2];
		chaseRange = World.unitStats[base + 3];
		fireRange = World.unitStats[base + 4];
		baseFireRange = fireRange;
		reloadTime = World.unitStats[base + 5];
		weapon = World.unitStats[base + 8];
		attackPower = World.unitStats[base + 6];
		experience = 0;
		experienceAura = false;
		pendingCharge = false;
		chainAlert = false;
		pulsing = false;
		statusFlags = 0;
		alerted = false;
		passiveTriggered = false;
		reloadAura = false;
		statusFlags = 0;
		marked = false;
		linked = false;
		// Upgrade threshold, per-level power and reload steps, heal rate and minimum heal level
		// come from entries 12 to 17 of the row.
		upgradeThreshold = World.unitStats[base + 12];
		powerStep = World.unitStats[base + 13];
		reloadStep = World.unitStats[base + 14];
		healRate = World.unitStats[base + 15];
		healMinLevel = World.unitStats[base + 16];
		regenDelay = (byte) World.unitStats[base + 17];
		spawnBonus = World.unitStats[base + 26];
		longRange = World.unitStats[base + 18] == 1;
		abilityId = World.unitStats[base + 28];
		abilityInterval = World.unitStats[base + 29];
		stepInterval = World.unitStats[base + 31];
		pulseCount = 0;
		cooldown = 0;
		super.counter = 0;
		idleTicks = 0;
		trackSteps = 0;
		scanTimer = 0;
		regenTimer = 0;
		cloakLevel = 0;
		recoverTimer = 0;
		stepDelay = 0;
		showIcon = false;
		hasTurret = false;
		aggressive = true;
		selected = false;
		radius = 5;
		drawLinks = false;
		attachedUnit = null;
		mountMode = 0;
		// The registration uses the ownerSlot that readUnitState stored.
		World.registerOwner(this, ownerSlot);
		animOffset = 0;
		canCloak = false;
		linkTimer = 0;

		// Turret types draw the turret from the same sprite set as the body and start it at the
		// body's facing; radius 8 instead of 5 widens the spacing used by clearOverlap.
		switch (unitType) {
			case 0:
				aggressive = false;
				super.spriteSet = 14;
				break;
			case 1:
				hasTurret = true;
				super.spriteSet = 8;
				turretSprite = 8;
				turretFacing = super.facing;
				radius = 8;
				break;
			case 2:
				aggressive = false;
				super.spriteSet = 7;
				break;
			case 3:
				hasTurret = true;
				super.spriteSet = 17;
				turretSprite = 17;
				turretFacing = super.facing;
				radius = 8;
				break;
			case 4:
				super.spriteSet = 15;
				aggressive = false;
				radius = 8;
				break;
			case 5:
				super.spriteSet = 22;
				aggressive = false;
				radius = 8;
				break;
			case 6:
				super.spriteSet = 23;
				aggressive = true;
				radius = 8;
				break;
			case 7:
				hasTurret = true;
				super.spriteSet = 16;
				turretSprite = 16;
				turretFacing = super.facing;
				aggressive = true;
				radius = 8;
				canCloak = true;
				break;
			case 8:
				aggressive = true;
				hasTurret = true;
				super.spriteSet = 13;
				turretSprite = 13;
				turretFacing = super.facing;
				radius = 8;
				break;
			case 9:
				hasTurret = true;
				super.spriteSet = 20;
				turretSprite = 20;
				turretFacing = super.facing;
				aggressive = true;
				radius = 8;
				break;
			case 10:
			case 13:
			case 14:
				// animOffset was reset to 0 above, so the variants 12 and 14 must set 101 again
				// here.
				if (unitType == 14) {
					animOffset = 101;
				}

				super.spriteSet = 46;
				aggressive = true;
				queuedTarget = -1;
				radius = 8;
				guarding = false;
				break;
			case 11:
			case 12:
				if (unitType == 12) {
					animOffset = 101;
				}

				super.spriteSet = 36;
				aggressive = true;
				queuedTarget = -1;
				radius = 8;
				guarding = false;
				break;
			case 15:
				aggressive = false;
				super.spriteSet = 7;
				showIcon = true;
				break;
			default:
				break;
		}

		hovered = false;
		pathHandle = -1;
		pathIndex = -1;
		damaged = false;
		hitTimer = -1;
		moving = false;
		// Starting above reloadTime lets the first shot fire as soon as the target is in reach,
		// because beginAttack needs the charge to exceed the scaled reload time.
		attackCharge = (short) (reloadTime + 1);
		// The passive ability also starts ready instead of waiting a full interval.
		abilityTimer = abilityInterval;
		abilityActive = false;
		buffTimer = -1;
		buffAmount = -1;
		queuedTarget = -1;
	}

	/**
	 * Called once a unit enters play; it adds to the per-team counts that onEvent(4) and
	 * changeTeam take back.
	 */
	public final void onActivate() {
		action = -1;
		World.addCount(5, unitType, team);
		if (team == 0) {
			World.playerUnits++;
		}

		if (team == 1) {
			World.enemyUnits++;
		}

		// With action set to -1 beforehand, action 0 falls through to the default branch, so a new
		// unit ends up holding position with its anchor at its spawn point.
		this.setAction(0, -1, -1, -1);
		this.revealFog();
		ObjectTable2.updateRuleCounters(this, super.x, y);
		shieldHealth = -1;
		shieldMaxHealth = -1;
		shieldTick = 0;
		pulseCount = 0;
		shieldEffect = null;
		// Team 0 units are always seen; others are seen only where World.visibilityAt gives 40 or
		// more.
		if (team == 0) {
			seen = true;
		} else if (World.visibilityAt(getScreenCenter()) >= 40) {
			seen = true;
		} else {
			seen = false;
		}

		if (unitType == 11 || unitType == 12 || unitType == 13 || unitType == 14) {
			World.leaders[team] = this;
			ownerSlot = 4;
		}

		// A captive unit gets a marker object placed at attach point 3, and its handle is kept in
		// captiveMarkerId.
		if (this.captive) {
			Unit marker = World.spawnUnit(121);
			int[] pos = this.attachPoint(3, 0);
			marker.initMarker(-1, pos[0], pos[1]);
			captiveMarkerId = marker.handle();
		}
	}

	/**
	 * Order within a tick: visibility, early exits (bit 8, stun, mark countdown), shield decay,
	 * passive and aura upkeep, reload and regen, the sub-state switch, animation steps, the order
	 * switch, then buff expiry and stale-target cleanup.
	 */
	public final void updateUnit() {
		if (team == 0) {
			seen = true;
		} else if (World.visibilityAt(getScreenCenter()) >= 40) {
			seen = true;
		} else {
			seen = false;
		}

		// With bit 8 set, everything after the visibility refresh is skipped.
		if ((stateFlags & 8) != 0) {
			return;
		}

		if (hovered) {
			++hoverTicks;
		} else {
			hoverTicks = 0;
		}

		// A stunned unit loses the whole tick; in sub-states 3 and 4 the stun is dropped so the
		// death sequence is not delayed.
		if (stunTicks > 0) {
			if (super.subState != 3 && super.subState != 4) {
				--stunTicks;
				return;
			}

			stunTicks = 0;
		}

		// a unit marked by a linker counts down and then frees its linker
		if (marked && health > 0) {
			// The marked unit does nothing else until its countdown ends. Example: maxHealth 300
			// gives 150000 / 300 = 500 ticks.
			--linkTimer;
			if (linkTimer != 0) {
				return;
			}

			// When the timer reaches zero the mark is cleared and the linker released.
			marked = false;
			if (World.unitById(linkedSourceId) != null) {
				((GameUnit) World.unitById(linkedSourceId)).linked = false;
				((GameUnit) World.unitById(linkedSourceId)).statusFlags = 0;
			}
		}

		// The shield effect follows the unit, and the shield loses 1 point every third tick.
		// Example: a 60-point shield with no hits lasts 180 ticks; it is removed once it or health
		// reaches zero.
		if (shieldHealth >= 0) {
			GameUnit self1 = this;
			self1.shieldEffect.x = self1.x;
			self1.shieldEffect.y = self1.bounds[1] + 6;
			++self1.shieldTick;
			if (self1.shieldTick % 3 == 0) {
				self1.shieldTick = 0;
				--self1.shieldHealth;
			}

			if (self1.health <= 0 || self1.shieldHealth <= 0) {
				self1.shieldHealth = -1;
				self1.shieldTick = 0;
				World.removeUnit(self1.shieldEffect);
			}
		}

		// The ability is used with its label shown and the highlight is reset in the same tick, so
		// one request uses the ability once.
		if (highlighted) {
			this.useAbility(true);
			this.setHighlighted(false);
		}

		if (cooldown > 0) {
			--cooldown;
		}

		if (buffTimer > -1) {
			--buffTimer;
		}

		// The aura flags are rebuilt from scratch every tick, and a label appears only on the tick
		// an aura turns on. A unit of type 2 gives the experience aura (tech bit 0x4000) and type
		// 4 the reload aura (tech bit 0x10000), both within 110 and never to a unit of its own
		// type.
		GameUnit self1 = this;
		int tech = self1.team == 0 ? World.playerTech : World.enemyTech;
		boolean experienceAuraFound = false;
		boolean reloadAuraFound = false;

		for (int idx = 0; idx < 64; ++idx) {
			GameUnit other = (GameUnit) World.units[idx];
			if ((tech & 0x4000) != 0 && self1.unitType != 2 && World.slotUsed[idx] == 1 && other.unitType == 2
					&& other.team == self1.team && self1.isInRange(other, 110)) {
				if (!self1.experienceAura) {
					World.showLabel(self1.x, self1.y, 40, 80);
				}

				self1.experienceAura = true;
				experienceAuraFound = true;
			}

			if ((tech & 0x10000) != 0 && self1.unitType != 4 && World.slotUsed[idx] == 1 && other.unitType == 4
					&& other.team == self1.team && self1.isInRange(other, 110)) {
				if (!self1.reloadAura) {
					World.showLabel(self1.x, self1.y, 40, 82);
				}

				self1.reloadAura = true;
				reloadAuraFound = true;
			}
		}

		if (!experienceAuraFound) {
			self1.experienceAura = false;
		}

		if (!reloadAuraFound) {
			self1.reloadAura = false;
		}

		// The labelled block lets a missing tech bit skip the passive logic. Team 0 needs the bit
		// unless its slot equals noSlot, team 1 always needs it, and other teams never run it.
		abilityCheck: {
			switch (self1.team) {
				case 0:
					if ((World.playerTech & 1 << self1.abilityId) == 0 && self1.slot != noSlot) {
						break abilityCheck;
					}
					break;
				case 1:
					if ((World.enemyTech & 1 << self1.abilityId) == 0) {
						break abilityCheck;
					}
					break;
				default:
					break abilityCheck;
			}

			// Until the interval is reached, the timer counts up. Most passives only set
			// abilityActive, which applyPassive or a death blast later uses and clears.
			if (self1.abilityId != -1 && !self1.abilityActive) {
				if (self1.abilityTimer >= self1.abilityInterval) {
					switch (self1.abilityId) {
						case 12:
							self1.abilityActive = true;
							break;
						// Ability 13 heals at once but only when the heal would not overshoot
						// maxHealth; otherwise the timer stays full and it tries again each tick.
						// Example: max 200, heal 30, health 160 heals to 190, while health 175
						// waits.
						case 13: {
							int heal = World.abilityParam(self1.abilityId, 5);
							if (self1.health < self1.maxHealth - heal) {
								self1.health += heal;
								World.spawnIconText(47, 0, self1.x, self1.y, 40, 78, 33, self1.handle());
								self1.abilityActive = false;
								self1.abilityTimer = 0;
							}
							break;
						}
						case 15:
							self1.abilityActive = true;
							break;
						case 18:
							self1.abilityActive = true;
							break;
						case 19:
							self1.abilityActive = true;
							break;
						case 20:
							self1.abilityActive = true;
							break;
						default:
							break;
					}
				} else {
					++self1.abilityTimer;
				}
			}
		}

		// The leader alarm timer runs down only for team 0 leaders; takeDamage shows the hint only
		// at zero.
		if ((unitType == 11 || unitType == 12 || unitType == 13 || unitType == 14) && team == 0 && alarmTimer > 0) {
			--alarmTimer;
		}

		// While the marking shot is armed, range switches to ability 7's parameter 4 for unit
		// targets and back to the base range otherwise.
		if ((statusFlags & 1) != 0) {
			Unit target;
			if ((target = World.unitById(targetId)) != null && target.kind == 5) {
				fireRange = World.abilityParam(7, 4);
			} else {
				fireRange = baseFireRange;
			}
		}

		// The charge ability ends once the remaining cooldown has dropped by the difference
		// between ability 6's parameters 2 and 5. Then the weapon returns to 1.
		if (unitType == 5 && pendingCharge && cooldown - (World.abilityParam(6, 2) - World.abilityParam(6, 5)) < 1) {
			this.weapon = 1;
			pendingCharge = false;
		}

		// A type 5 unit with tech bit 0x20000 counts other type 5 allies within 100, stopping at
		// two; with two or more it becomes alerted and an icon text is shown once.
		if (unitType == 5 && (World.playerTech & 0x20000) != 0) {
			int nearby = 0;

			for (int idx = 0; idx < 64; ++idx) {
				if (World.slotUsed[idx] == 1) {
					GameUnit ally = (GameUnit) World.units[idx];
					if (ally.unitType == 5 && ally.team == team && ally != this && isInRange(World.units[idx], 100)) {
						++nearby;
						if (nearby >= 2) {
							break;
						}
					}
				}
			}

			if (nearby >= 2) {
				if (!alerted) {
					alerted = true;
					World.spawnIconText(46, 0, super.x, this.y, 40, 88, 33, handle());
				}
			} else {
				alerted = false;
			}
		}

		GameUnit self2 = this;
		// Damage over time placed by ability 18. Example: length 30 and gap 10 deal pulseDmg of
		// class 1 on counts 0, 10 and 20, three hits in all, then pulsing ends.
		if (pulsing) {
			int pulseLen = World.abilityParam(18, 2);
			int pulseGap = World.abilityParam(18, 3);
			int pulseDmg = World.abilityParam(18, 4);
			if (self2.pulseCount < pulseLen) {
				if (self2.pulseCount % pulseGap == 0) {
					self2.takeDamage(pulseDmg, 1);
				}

				++self2.pulseCount;
			} else {
				self2.pulseCount = 0;
				self2.pulsing = false;
			}
		}

		// Reload and regen do not run while dying.
		if (super.subState != 3 && super.subState != 4) {
			++this.attackCharge;
			// Capping at twice reloadTime stops the counter climbing without limit and overflowing
			// its short during long idle spells.
			if (this.attackCharge > reloadTime << 1) {
				this.attackCharge = (short) (reloadTime << 1);
			}

			++regenTimer;
			// Example: regenDelay 2 heals on the 29th tick, when the counter first exceeds 28.
			// Healing needs upgradeLevel at or above healMinLevel (or the marker
			// AiState.grid[0][0] == -1) and a living, hurt unit, and is clamped to maxHealth.
			if (regenTimer > 14 * regenDelay) {
				GameUnit self3 = this;
				if ((upgradeLevel >= self3.healMinLevel || AiState.grid[0][0] == -1) && self3.health < self3.maxHealth
						&& self3.health > 0) {
					self3.health += self3.healRate;
					if (self3.health > self3.maxHealth) {
						self3.health = self3.maxHealth;
					}
				}

				regenTimer = 0;
			}

			--recoverTimer;
			if (recoverTimer < 0) {
				recoverTimer = 0;
			}
		}

		if (rageTimer > 0) {
			--rageTimer;
		}

		// Sub-states: 0 idle, 1 moving, 2 aiming, 3 dying, 4 removal wait, 5 waiting for a path, 7
		// firing, 8 leaving guard, 9 entering guard, 10 cloaking, 11 uncloaking.
		switch (super.subState) {
			// An idle unit that can cloak gains one cloak level per tick and starts the cloak
			// animation on reaching 16; the turret is turned back toward the body one step per
			// tick.
			case 0: {
				GameUnit self3 = this;
				if (canCloak && self3.cloakLevel < 16) {
					++self3.cloakLevel;
					if (self3.cloakLevel >= 16) {
						self3.onEvent(10);
					}
				}

				self3.alignFacing();
				++self3.counter;
				++self3.idleTicks;
				if (self3.idleTicks > 14 && (self3.unitType == 12 || self3.unitType == 14) && !self3.guarding) {
					self3.setGuard(true);
				}
				break;
			}
			// Movement turns first and steps only once facing the waypoint in params[0] and
			// params[1]; a linked unit stands still for as long as linked is set.
			case 1: {
				GameUnit self3 = this;
				boolean facingDone = true;
				if (!self3.linked) {
					if (self3.hasTurret) {
						int dx = self3.params[0] - self3.x;
						int dy = self3.params[1] - self3.y;
						byte dir;
						// Turret units turn one direction step per tick toward a waypoint more
						// than 4 pixels away; facingDone stays false until the turn is complete.
						if (Math.abs(dx) + Math.abs(dy) > 4 && (dir = Unit.directionOf(dx, dy)) != self3.facing) {
							self3.facing = Unit.turnToward(dir, self3.facing);
							self3.setIdleAnim();
							if (dir != self3.facing) {
								facingDone = false;
							}
						}
					}

					if (self3.unitType == 11 || self3.unitType == 12 || self3.unitType == 13 || self3.unitType == 10
							|| self3.unitType == 14) {
						int dx = self3.params[0] - self3.x;
						int dy = self3.params[1] - self3.y;
						byte dir;
						if (Math.abs(dx) + Math.abs(dy) > 4 && (dir = Unit.directionOf(dx, dy)) != self3.facing) {
							// While a move animation in the 88 to 95 range (after animOffset) is
							// still playing, the whole sub-state is skipped for this tick,
							// including target checks.
							if (self3.animation - self3.animOffset >= 88 && self3.animation - self3.animOffset <= 95
									&& !self3.isAnimationDone()) {
								break;
							}

							self3.facing = Unit.turnToward(dir, self3.facing);
							self3.setMoveAnim();
							if (dir != self3.facing) {
								facingDone = false;
							}
						}
					}

					if (facingDone) {
						self3.revealFog();
						int px = self3.x;
						int py = self3.y;
						// The step is multiplied by stepInterval+1 because moveTowards only moves on
						// one tick in stepInterval+1. Example: moveSpeed 2 and stepInterval 3 give
						// an 8-pixel step every fourth tick, the same average speed.
						int step = self3.moveSpeed * (self3.stepInterval + 1);
						// The recovery slowdown replaces the stepInterval scaling, so the step is
						// half of moveSpeed whether or not the unit moves on this tick.
						if (self3.recoverTimer > 0) {
							step = self3.moveSpeed * 50 / 100;
						}

						if (self3.rageTimer > 0) {
							step *= World.powerParam(13, 5);
						}

						// The delay is reloaded only on a tick when it is already zero, which is
						// the tick moveTowards actually moves.
						if (self3.stepDelay > 0) {
							--self3.stepDelay;
						} else {
							self3.stepDelay = self3.stepInterval;
						}

						// A non-zero result means the path ended (1) or the next waypoint is
						// blocked (2); either way the unit goes idle, and the order switch decides
						// what to do next.
						if (self3.moveTowards(step) != 0) {
							self3.onEvent(0);
							self3.crushNearby();
							ObjectTable2.updateRuleCounters(self3, px, py);
							break;
						}

						self3.setIdleAnim();
						++self3.trackSteps;
						int trailFrame;
						// Tileset 30 uses a different track frame.
						if (TileMap.tileset == 30) {
							trailFrame = 15;
						} else {
							trailFrame = 14;
						}

						// leave a track mark every few steps
						if (self3.trackSteps > 4 && self3.seen) {
							self3.trackSteps = 0;
							if ((self3.stateFlags & 0x10) == 0) {
								int[] pos;
								// attachPoint returns x, y and a flag at index 2; a track mark is
								// placed only where that flag is above zero.
								if ((pos = self3.attachPoint(1, 0))[2] > 0) {
									Unit trail;
									(trail = World.spawnUnit(2)).init(pos[0], pos[1], 28, trailFrame, 512, 2, 0);
									trail.frameTicks = 8;
								}

								int[] pos2;
								if ((pos2 = self3.attachPoint(1, 1))[2] > 0) {
									Unit trail;
									(trail = World.spawnUnit(2)).init(pos2[0], pos2[1], 28, trailFrame, 512, 2, 0);
									trail.frameTicks = 8;
								}
							}
						}

						self3.crushNearby();
						ObjectTable2.updateRuleCounters(self3, px, py);
					}

					// While rage lasts the unit keeps moving and never stops to shoot.
					if (self3.rageTimer <= 0) {
						if (self3.aggressive && self3.targetId != -1) {
							Unit target;
							if ((target = World.unitById(self3.targetId)) != null && target.getHealth() > 0) {
								int dx = target.x - self3.x;
								int dy = target.y - self3.y;
								int dist = Math.abs(dx) + Math.abs(dy);
								int sightHeight = 10;
								if (self3.longRange) {
									sightHeight = 16;
								}

								if (dist <= self3.fireRange && TileMap.hasLineOfSight(self3, target, sightHeight)) {
									byte dir;
									// Type 6 fires without turning. A mounted unit turns its
									// turret, while an unmounted one fires only when its facing
									// number is within 2 of the target direction, otherwise it
									// holds fire this tick.
									if (((dir = Unit.directionOf(dx, dy)) != self3.facing
											|| self3.isMounted() && dir != self3.turretFacing) && self3.unitType != 6) {
										if (self3.isMounted()) {
											self3.turretFacing = Unit.turnToward(dir, self3.turretFacing);
											self3.setIdleAnim();
										} else if (Math.abs(self3.facing - dir) > 2) {
											break;
										}
									}

									// beginAttack(true) keeps moving set, so the firing sub-state
									// goes on moving the unit.
									if (self3.isAnimationDone() && (!self3.isMounted() || self3.turretFacing == dir)) {
										self3.beginAttack(true);
									}
									break;
								}

								if (facingDone) {
									self3.alignFacing();
								}
							}
							break;
						}

						if (facingDone) {
							self3.alignFacing();
						}
					}
				}
				break;
			}
			// A fully cloaked unit first starts its uncloak animation instead of firing; the cloak
			// restarts from 0 after any attack attempt.
			case 2:
				if (canCloak) {
					if (cloakLevel >= 16) {
						onEvent(11);
					} else {
						this.attackTarget();
					}

					cloakLevel = 0;
					break;
				}
				this.attackTarget();
				break;
			// A crushed unit stamps its debris once, on frame 1, facing the opposite way.
			case 3: {
				GameUnit self3 = this;
				if (crushed && self3.frame == 1) {
					int deathDir;
					// Example: facing 6 gives 10, which wraps to 2 over eight directions, so the
					// debris frame is 14.
					if ((deathDir = self3.facing + 4) > 7) {
						deathDir = deathDir - 7 - 1;
					}

					int debrisFrame = deathDir + 12;
					World.placeDecal(self3.x, self3.y, 2, debrisFrame, 0, 1);
					ObjectTable.slots[2].measureFrame(debrisFrame, self3.x, self3.y, 0);
					TileMap.markDirty(Anim.bounds);
				}

				// Turret units wait until both body and turret animations have ended before going
				// to removal.
				if (self3.isAnimationDone() && (!self3.hasTurret || self3.hasTurret && self3.isTurretAnimationDone())) {
					self3.onEvent(4);
				}
				break;
			}
			// The counter was set from unitParam 9 on entry and counts down. Removal waits for
			// both the animation and the counter, and losing team 0's leader also updates AiState.
			case 4: {
				GameUnit self3 = this;
				--super.counter;
				if (self3.isAnimationDone() && self3.counter < 0) {
					if (self3.team == 0 && World.leaders[0] == self3) {
						AiState.flags &= ~2;
						AiState.markers[0] = 0;
						AiState.refresh();
						if (AiState.state == 2) {
							AiState.setState(1, true);
						}
					}

					World.removeUnit(self3);
				}
				break;
			}
			// Polls the pending path request. State 2 means ready: copyPath returns the index of
			// the first pair to walk, and a negative index means an empty path, so the unit goes
			// idle.
			case 5: {
				GameUnit self3 = this;
				int state;
				if ((state = PathFinder2.getRequestState(pathHandle)) == 2) {
					self3.pathIndex = PathFinder2.copyPath(self3.pathHandle, self3.pathBytes);
					self3.pathHandle = -1;
					if (self3.pathIndex >= 0) {
						self3.setPathPoint(self3.pathIndex);
						self3.onEvent(1);
						break;
					}

					self3.onEvent(0);
					break;
				}

				// State -1 is a failed request; the unit falls back to holding position.
				if (state == -1) {
					self3.setAction(1, -1, -1, -1);
				}
				break;
			}
			// While firing from a move, the unit keeps walking at moveSpeed (no stepInterval
			// scaling) until its path ends.
			case 7: {
				GameUnit self3 = this;
				if (moving) {
					self3.revealFog();
					int px = self3.x;
					int py = self3.y;
					int step = self3.moveSpeed;
					if (self3.recoverTimer > 0) {
						step = self3.moveSpeed * 50 / 100;
					}

					if (self3.moveTowards(step) != 0) {
						self3.moving = false;
					}

					self3.crushNearby();
					ObjectTable2.updateRuleCounters(self3, px, py);
				}

				boolean finished = false;
				if (self3.unitType == 3) {
					// Type 3 fires twice from alternating barrels. beginAttack sets the charge to
					// -1 and the tick increment makes it 0, so barrel 0 fires; two ticks later, at
					// 2, barrel 1 fires and the shot ends.
					if (self3.attackCharge == 2 || self3.attackCharge == 0) {
						if (self3.turretAnimation != 64 + self3.turretFacing && (self3.stateFlags & 0x100) == 0) {
							self3.setTurretAnimation(64 + self3.turretFacing);
						}

						self3.dispatch(self3.team, self3.boltColor(), self3.weapon,
								self3.attackPower * (self3.buffTimer > -1 ? self3.buffAmount : 1), self3.targetId,
								self3.attachPoint(4, self3.attackCharge == 2 ? 1 : 0));
						if (self3.attackCharge == 2) {
							finished = true;
						}
					}
				} else if (self3.unitType == 4) {
					// Type 4 fires at charge 0 and 5, each shot at half power from a random one of
					// two attach points.
					if (self3.attackCharge == 5 || self3.attackCharge == 0) {
						if (self3.animation != 16 + self3.facing && (self3.stateFlags & 0x100) == 0) {
							self3.setAnimation(16 + self3.facing);
						}

						self3.dispatch(self3.team, self3.boltColor(), self3.weapon,
								self3.attackPower * (self3.buffTimer > -1 ? self3.buffAmount : 1) >> 1, self3.targetId,
								self3.attachPoint(0, Geometry.random(2)));
						if (self3.attackCharge == 5) {
							finished = true;
						}
					}
				} else if (self3.unitType != 2 && self3.unitType != 15) {
					// Other armed types fire on the frame given by unitParam 21 (6 for weapon 10,
					// and 0 if negative), counted on the turret frame when mounted and on the body
					// frame otherwise.
					int fireFrame = World.unitParam(self3.unitType, 21);
					if (self3.weapon == 10) {
						fireFrame = 6;
					}

					if (self3.isMounted()) {
						if (fireFrame < 0) {
							fireFrame = 0;
						}

						if (self3.turretFrame == fireFrame) {
							self3.dispatch(self3.team, self3.boltColor(), self3.weapon,
									self3.attackPower * (self3.buffTimer > -1 ? self3.buffAmount : 1), self3.targetId,
									self3.attachPoint(4, 0));
						}
					} else {
						if (fireFrame < 0) {
							fireFrame = 0;
						}

						if (self3.frame == fireFrame) {
							self3.dispatch(self3.team, self3.boltColor(), self3.weapon,
									self3.attackPower * (self3.buffTimer > -1 ? self3.buffAmount : 1), self3.targetId,
									self3.attachPoint(0, 0));
						}
					}

					// The shot ends when the animation that carried it (body or turret) has ended.
					if (self3.isAnimationDone() && !self3.isMounted() || self3.isTurretAnimationDone() && self3.isMounted()) {
						finished = true;
					}
				} else {
					// Types 2 and 15 fire two bolts on the same frame from attach points 0 and 1.
					int fireFrame;
					if ((fireFrame = World.unitParam(self3.unitType, 21)) < 0) {
						fireFrame = 0;
					}

					if (self3.frame == fireFrame) {
						self3.dispatch(self3.team, self3.boltColor(), self3.weapon,
								self3.attackPower * (self3.buffTimer > -1 ? self3.buffAmount : 1), self3.targetId,
								self3.attachPoint(0, 0));
						self3.dispatch(self3.team, self3.boltColor(), self3.weapon,
								self3.attackPower * (self3.buffTimer > -1 ? self3.buffAmount : 1), self3.targetId,
								self3.attachPoint(0, 1));
					}

					if (self3.isAnimationDone()) {
						finished = true;
					}
				}

				if (finished) {
					// onEvent(1) resets stepDelay and onEvent(2) sets the stand animation. The
					// charge is saved and put back around that call so the reload progress built
					// during the shot survives.
					short savedCharge = self3.attackCharge;
					if (self3.moving) {
						self3.onEvent(1);
					} else {
						self3.onEvent(2);
					}

					self3.attackCharge = savedCharge;
				}
				break;
			}
			// After the unguard animation, the order that interrupted guarding resumes: a move
			// with a stored goal moves on, an attack re-engages its target or becomes an
			// attack-move, and any other order is issued again.
			case 8:
				if (isAnimationDone()) {
					if (action == 2 && goalX != -1 && goalY != -1) {
						moveTo(goalX, goalY);
						break;
					}

					if (action == 3) {
						if (targetId != -1) {
							engage(targetId, -1, -1);
							break;
						}

						setAction(9, targetId, -1, -1);
						break;
					}

					setAction(action, targetId, goalX, goalY);
				}
				break;
			// Entering guard first turns step by step to facing 5, waiting for any move animation
			// to end, and only then claims the surrounding tiles.
			case 9:
				if (super.facing != 5) {
					if (animation - animOffset >= 88 && animation - animOffset <= 95 && !isAnimationDone()) {
						break;
					}

					super.facing = Unit.turnToward((byte) 5, super.facing);
					setMoveAnim();
					break;
				}

				claimTerritory(true);
				World.refreshArea(super.x, this.y, 8);
				targetId = -1;
				scanTimer = 6;
				onEvent(0);
				// The flag is set after onEvent(0), because onEvent clears it whenever guarding is
				// false.
				stateFlags |= 0x800;
				setAnimation(96 + animOffset);
				break;
			case 10:
				if (isAnimationDone()) {
					// When its cloak animation ends, a team 1 unit gets bit 0x10, which hides it
					// from drawing, selection and crushing.
					if (team == 1) {
						stateFlags |= 0x10;
					}

					onEvent(0);
				}
				break;
			case 11:
				if (isAnimationDone()) {
					onEvent(0);
				}
				break;
			default:
				break;
		}

		// The body animation steps only for units with a sprite set.
		if (super.spriteSet >= 0) {
			advanceAnimation();
		}

		// turret animation runs on its own frame timer
		if (hasTurret && turretSprite >= 0) {
			GameUnit self3 = this;
			// The timer stops once a hold-last-frame animation (0x800) has finished (0x20), or
			// when the frame time is 0.
			if (turretFrameTicks != 0 && (self3.turretFlags & 0x820) != 2080) {
				self3.turretFlags &= ~0x20;
				--self3.turretFrameTicks;
				if (self3.turretFrameTicks <= 0) {
					Anim turret = ObjectTable.slots[self3.turretSprite];
					++self3.turretFrame;
					// At the end of the cells the frame wraps to 0, or with 0x800 stays on the
					// last cell; either way bit 0x20 marks the animation as done.
					if (self3.turretFrame >= turret.getCellCount(self3.turretAnimation)) {
						if ((self3.turretFlags & 0x800) != 0) {
							--self3.turretFrame;
						} else {
							self3.turretFrame = 0;
						}

						self3.turretFlags |= 0x20;
					}

					// Each cell's duration in ticks is read from the sprite's cell data.
					self3.turretFrameTicks = turret.getCellAlpha(self3.turretAnimation, self3.turretFrame);
				}
			}

			// The turret's world position is refreshed every tick from attach point 2.
			int[] pos = attachPoint(2, 0);
			turretX = pos[0];
			turretY = pos[1];
		}

		switch (action) {
			// Hold order: params[2] and params[3] hold the anchor, and chaseRange limits how far a
			// moving unit may be from it before the target is dropped.
			case 1: {
				GameUnit self3 = this;
				if (targetId != -1) {
					if (self3.subState == 1
							&& Math.abs(self3.params[2] - self3.x) + Math.abs(self3.params[3] - self3.y) > self3.chaseRange) {
						self3.targetId = -1;
						self3.scanTimer = 6;
						self3.onEvent(0);
						break;
					}

					Unit target;
					if ((target = World.unitById(self3.targetId)) == null || target.getHealth() <= 0) {
						self3.targetId = -1;
						self3.onEvent(0);
						self3.scanTimer = 6;
						break;
					}

					// In reach and in sight, a guarding leader first leaves guard and any other
					// unit starts aiming; in reach but out of sight, it paths toward the target
					// unless already moving or waiting.
					if (self3.subState != 2 && self3.subState != 7
							&& Math.abs(target.x - self3.x) + Math.abs(target.y - self3.y) <= self3.fireRange) {
						int sightHeight = 10;
						if (self3.longRange) {
							sightHeight = 16;
						}

						if (TileMap.hasLineOfSight(self3, target, sightHeight)) {
							if (self3.guarding) {
								self3.setGuard(false);
							} else if (self3.subState != 9 && self3.subState != 8) {
								self3.onEvent(2);
							}
						} else if (self3.subState != 5 && self3.subState != 1) {
							self3.requestPath(target.x, target.y);
						}
					} else if (self3.subState == 0) {
						self3.requestPath(target.x, target.y);
					}
				} else if (self3.subState == 0
						&& Math.abs(self3.x - self3.params[2]) + Math.abs(self3.y - self3.params[3]) > self3.chaseRange >> 1
						&& self3.scanTimer <= 4) {
					// Without a target, an idle unit more than half of chaseRange from its anchor
					// walks back, but only after the scan timer has dropped to 4 or less.
					self3.requestPath(self3.params[2], self3.params[3]);
				}

				// Scanning runs every second tick. The search range shrinks by the distance from
				// the anchor: sightRange 100 at 30 from the anchor searches 70.
				--self3.scanTimer;
				if (self3.scanTimer <= 0) {
					self3.scanTimer = 2;
					int sightHeight = 10;
					if (self3.longRange) {
						sightHeight = 16;
					}

					if ((self3.stateFlags & 0x4000) == 0) {
						int range = self3.sightRange
								- (Math.abs(self3.params[2] - self3.x) + Math.abs(self3.params[3] - self3.y));
						Unit found;
						if ((found = self3.findTarget(self3.team, range, self3.fireRange, sightHeight, false)) != null) {
							self3.targetId = found.handle();
						}
					}
				}
				break;
			}
			// Move order: nothing happens while a path request is pending.
			case 2: {
				GameUnit self3 = this;
				if (super.subState != 5) {
					if (self3.subState == 0) {
						// With the path used up, the unit first spreads away from overlapping idle
						// units and only then becomes a hold order; reaching the goal also ends
						// any rage.
						if (self3.pathIndex < 0) {
							if (self3.clearOverlap()) {
								self3.setAction(1, -1, -1, -1);
							}

							if (self3.rageTimer > 0) {
								self3.rageTimer = 0;
							}
							break;
						}

						// An idle unit with pairs left requests a new path to pair 0, which is the
						// last waypoint and so the move's destination.
						self3.requestPath(((self3.pathBytes[0] & 0xff) << 3) + 4, ((self3.pathBytes[1] & 0xff) << 3) + 4);
						break;
					}

					if (self3.aggressive) {
						--self3.scanTimer;
						if (self3.scanTimer <= 0) {
							self3.scanTimer = 2;
							int sightHeight = 10;
							if (self3.longRange) {
								sightHeight = 16;
							}

							// A moving aggressive unit looks for targets within the smaller of
							// fire and sight range, and the moving sub-state then shoots at them
							// without stopping.
							int range = self3.fireRange > self3.sightRange ? self3.sightRange : self3.fireRange;
							Unit found;
							if ((self3.stateFlags & 0x4000) == 0
									&& (found = self3.findTarget(self3.team, range, self3.fireRange, sightHeight, false)) != null
									&& self3.targetId != found.handle()) {
								self3.targetId = found.handle();
								self3.drawLinks = false;
							}
						}
					}
				}
				break;
			}
			// Attack order: with no target left, the unit spreads from overlaps and then holds;
			// while a target is gone or hidden by bit 0x4000 the order ends.
			case 3: {
				GameUnit self3 = this;
				if (targetId == -1) {
					if (self3.subState == 0 && self3.clearOverlap()) {
						self3.setAction(0, -1, -1, -1);
					}

					self3.drawLinks = false;
					break;
				}

				Unit target;
				if ((target = World.unitById(self3.targetId)) != null && target.getHealth() > 0
						&& (self3.stateFlags & 0x4000) == 0) {
					// A kind 6 target of the unit's own team is never attacked.
					if (target.kind == 6 && ((Creature) target).team == self3.team) {
						self3.targetId = -1;
						self3.onEvent(0);
						self3.drawLinks = false;
						break;
					}

					if (self3.subState != 2 && self3.subState != 7
							&& Math.abs(target.x - self3.x) + Math.abs(target.y - self3.y) <= self3.fireRange) {
						int sightHeight = 10;
						if (self3.longRange) {
							sightHeight = 16;
						}

						if (TileMap.hasLineOfSight(self3, target, sightHeight)) {
							self3.onEvent(2);
							break;
						}

						if (self3.subState != 5 && self3.subState != 1) {
							self3.requestPath(target.x, target.y);
						}
						break;
					}

					if (self3.subState == 0) {
						self3.requestPath(target.x, target.y);
						break;
					}

					// While moving toward a target within sightRange, the path is checked against
					// where the target now is.
					if (self3.subState == 1) {
						int dx = self3.x - target.x;
						int dy = self3.y - target.y;
						if (Math.abs(dx) + Math.abs(dy) < self3.sightRange) {
							int pathDx = self3.params[0] - target.x;
							int pathDy = self3.params[1] - target.y;
							// walk back to the first waypoint of the current path
							int idx = self3.pathIndex;
							while (idx >= 0) {
								idx -= 2;
								if (idx >= 0) {
									pathDx = ((self3.pathBytes[idx] & 0xff) << 3) + 4 - target.x;
									pathDy = ((self3.pathBytes[idx + 1] & 0xff) << 3) + 4 - target.y;
								}
							}

							// The loop ends on pair 0, the path's last point; with fewer than two
							// pairs left the current waypoint is used. If that point is more than
							// 24 plus up to 23 pixels from the target, the unit stops so the idle
							// branch will request a new path.
							if (Math.abs(pathDx) + Math.abs(pathDy) > 24 + Geometry.random(24)) {
								self3.onEvent(0);
							}
						}
					}
					break;
				}

				// A dead target of kind 13 turns the order into hold; any other loss just leaves
				// the unit idle.
				self3.targetId = -1;
				if (target != null && target.kind == 13 && target.getHealth() <= 0) {
					self3.setAction(1, -1, -1, -1);
				} else {
					self3.onEvent(0);
				}

				self3.drawLinks = false;
				break;
			}
			// Follow order: only the disappearance of the target ends it.
			case 6: {
				GameUnit self3 = this;
				if (World.unitById(targetId) == null) {
					self3.targetId = -1;
					if (self3.subState == 0 && self3.clearOverlap()) {
						self3.setAction(0, -1, -1, -1);
					}
				}
				break;
			}
			// Path-route order from ObjectTable2: the unit walks the route leg and, on arrival,
			// fights or scans for pathWait ticks before taking the next leg.
			case 8: {
				GameUnit self3 = this;
				if (super.subState != 5) {
					if (self3.subState == 0) {
						if (self3.pathIndex < 0) {
							if (self3.pathWait > 0) {
								--self3.pathWait;
								if (self3.targetId != -1) {
									Unit target;
									if ((target = World.unitById(self3.targetId)) != null && target.getHealth() > 0) {
										if (self3.subState != 2 && self3.subState != 7
												&& Math.abs(target.x - self3.x) + Math.abs(target.y - self3.y) <= self3.fireRange) {
											int sightHeight = 10;
											if (self3.longRange) {
												sightHeight = 16;
											}

											if (TileMap.hasLineOfSight(self3, target, sightHeight)) {
												self3.onEvent(2);
												break;
											}

											self3.targetId = -1;
											break;
										}

										self3.targetId = -1;
										break;
									}

									self3.targetId = -1;
									self3.scanTimer = 6;
									break;
								}

								--self3.scanTimer;
								if (self3.scanTimer <= 0) {
									self3.scanTimer = 2;
									int sightHeight = 10;
									if (self3.longRange) {
										sightHeight = 16;
									}

									Unit found;
									if ((self3.stateFlags & 0x4000) == 0 && (found = self3.findTarget(self3.team,
											self3.sightRange, self3.fireRange, sightHeight, false)) != null) {
										self3.targetId = found.handle();
									}
								}
								break;
							}

							int pathSlot;
							// After the wait, the next route id is read from pathData[slot+3] and
							// issued as a new order 8; a missing route ends in hold.
							if ((pathSlot = ObjectTable2.findPath(self3.followedPathId)) >= 0) {
								int followId;
								if ((followId = ObjectTable2.pathData[pathSlot + 3] & 0xffff) >= 0) {
									self3.setAction(8, followId, -1, -1);
									break;
								}

								self3.setAction(1, -1, -1, -1);
								break;
							}

							self3.setAction(1, -1, -1, -1);
							break;
						}

						self3.requestPath(((self3.pathBytes[0] & 0xff) << 3) + 4, ((self3.pathBytes[1] & 0xff) << 3) + 4);
						break;
					}

					if (self3.targetId != -1) {
						Unit target;
						if ((target = World.unitById(self3.targetId)) != null && target.getHealth() > 0) {
							if (self3.subState != 2 && self3.subState != 7
									&& Math.abs(target.x - self3.x) + Math.abs(target.y - self3.y) <= self3.fireRange) {
								int sightHeight = 10;
								if (self3.longRange) {
									sightHeight = 16;
								}

								if (TileMap.hasLineOfSight(self3, target, sightHeight)) {
									self3.onEvent(2);
									break;
								}

								self3.targetId = -1;
								break;
							}

							--self3.scanTimer;
							if (self3.scanTimer <= 0) {
								self3.scanTimer = 2;
								int sightHeight = 10;
								if (self3.longRange) {
									sightHeight = 16;
								}

								int range = self3.fireRange > self3.sightRange ? self3.sightRange : self3.fireRange;
								Unit found;
								if ((self3.stateFlags & 0x4000) == 0
										&& (found = self3.findTarget(self3.team, range, self3.fireRange, sightHeight, false)) != null
										&& self3.targetId != found.handle()) {
									self3.targetId = found.handle();
								}
							}
							break;
						}

						self3.targetId = -1;
						self3.scanTimer = 6;
						break;
					}

					--self3.scanTimer;
					if (self3.scanTimer <= 0) {
						self3.scanTimer = 2;
						int sightHeight = 10;
						if (self3.longRange) {
							sightHeight = 16;
						}

						Unit found;
						if ((self3.stateFlags & 0x4000) == 0 && (found = self3.findTarget(self3.team, self3.sightRange,
								self3.fireRange, sightHeight, false)) != null) {
							self3.targetId = found.handle();
						}
					}
				}
				break;
			}
			// Attack-move; order 10 also passes true to findTarget.
			case 9:
				this.updateAttackMove(false);
				break;
			case 10:
				this.updateAttackMove(true);
				break;
			// Hold-ground order: it fires only at targets already within reach and in sight, and
			// never requests paths.
			case 11: {
				GameUnit self3 = this;
				if (targetId != -1) {
					Unit target;
					if ((target = World.unitById(self3.targetId)) == null || target.getHealth() <= 0) {
						self3.targetId = -1;
						self3.onEvent(0);
						self3.scanTimer = 6;
						break;
					}

					if (self3.subState != 2 && self3.subState != 7
							&& Math.abs(target.x - self3.x) + Math.abs(target.y - self3.y) <= self3.fireRange) {
						int sightHeight = 10;
						if (self3.longRange) {
							sightHeight = 16;
						}

						if (TileMap.hasLineOfSight(self3, target, sightHeight)) {
							if (self3.guarding) {
								self3.setGuard(false);
								break;
							}

							if (self3.subState != 9 && self3.subState != 8) {
								self3.onEvent(2);
							}
							break;
						}
					}
				}

				--self3.scanTimer;
				if (self3.scanTimer <= 0) {
					self3.scanTimer = 2;
					int sightHeight = 10;
					if (self3.longRange) {
						sightHeight = 16;
					}

					Unit found;
					if ((self3.stateFlags & 0x4000) == 0 && (found = self3.findTarget(self3.team, self3.sightRange,
							self3.fireRange, sightHeight, false)) != null) {
						self3.targetId = found.handle();
					}
				}
				break;
			}
			default:
				break;
		}

		// buffTimer was counted down earlier this tick; reaching 0 ends the buff. Example:
		// duration 100 keeps the buff for 100 ticks.
		if (buffTimer == 0) {
			buffTimer = -1;
			buffAmount = -1;
		}

		// Final cleanup, so the next tick and the drawing code never see a dead or missing target.
		Unit target;
		if (targetId != -1 && ((target = World.unitById(targetId)) == null || target.getHealth() <= 0)) {
			targetId = -1;
		}
	}

	/**
	 * Lines are drawn only for living team 0 units with drawLinks set and AiState.state other than
	 * 5: one to a selected unit's move goal, one to the current target.
	 */
	public final void drawTargetLines(Painter gfx) {
		if (health <= 0) {
			return;
		}

		if (!drawLinks) {
			return;
		}

		if (selected && action == 2 && goalX != -1 && goalY != -1 && team == 0 && AiState.state != 5) {
			gfx.setColor(16777215);
			gfx.drawLine(0 + super.x - Camera2.scrollX, Config.viewTop + y - Camera2.scrollY, 0 + goalX - Camera2.scrollX,
					Config.viewTop + goalY - Camera2.scrollY);
		}

		Unit target;
		if ((target = World.unitById(targetId)) != null && team == 0 && AiState.state != 5) {
			gfx.setColor(16711680);
			gfx.drawLine(0 + super.x - Camera2.scrollX, Config.viewTop + y - Camera2.scrollY, 0 + target.x - Camera2.scrollX,
					Config.viewTop + target.y - Camera2.scrollY);
		}
	}

	/**
	 * Draw order: body, turret, name text, mark icons, aura and buff icons, rank, health and
	 * cooldown bars, shield bar, ability label and rage text.
	 */
	public final void drawUnit(Painter gfx) {
		if ((stateFlags & 0x10) != 0) {
			return;
		}

		// The icon cursor starts 10 pixels left of the unit and just above the top of its bounds.
		iconX = super.x - 10 - Camera2.scrollX;
		iconY = bounds[1] - 3 - 1 - Camera2.scrollY + Config.viewTop;
		Anim body = ObjectTable.slots[super.spriteSet];
		GameUnit self1 = this;
		int palette = 0;
		if (self1.team == 0) {
			palette = 0;
		} else if (self1.team == 1) {
			// Team 1 uses palette 1 only when World.sideA equals World.sideB; every other case
			// uses palette 0.
			if (World.sideA != World.sideB) {
				palette = 0;
			} else {
				palette = 1;
			}
		}

		body.setPaletteIndex(palette);
		drawSprite();
		if (hasTurret) {
			GameUnit self2 = this;
			// A fully cloaked unit's turret is not drawn; with bit 0x2000 the turret y is not
			// shifted by viewTop.
			if (cloakLevel < 16) {
				int sx = self2.turretX - Camera2.scrollX;
				int sy = self2.turretY - Camera2.scrollY;
				if ((self2.stateFlags & 0x2000) == 0) {
					sy += Config.viewTop;
				}

				ObjectTable.slots[self2.turretSprite].drawCell(self2.turretAnimation, self2.turretFrame, sx, sy, self2.turretFlags & 7);
			}
		}

		GameUnit self2 = this;
		// Only type 15 sets showIcon; the text id is 879 minus unitType.
		if (showIcon) {
			int sx = self2.x - Camera2.scrollX;
			int sy = self2.bounds[1] - Camera2.scrollY + Config.viewTop - 20;
			Log.setAsset(Config.fonts[0]);
			Log.drawString(Log.loadString(879 - self2.unitType, null), sx, sy, 1);
		}

		GameUnit self3 = this;
		// Each icon block moves iconY up 6 for turret units, and the shifts add up, so later icons
		// sit higher when several blocks run.
		if (World.sideA == 1 && self3.marked) {
			Anim markIcons = ObjectTable.slots[21];
			if (self3.hasTurret) {
				self3.iconY -= 6;
			}

			markIcons.drawFrame(47, self3.iconX + 35, self3.iconY - 5, 0);
		}

		GameUnit self4 = this;
		if (pulsing && World.sideA == 1) {
			Anim markIcons = ObjectTable.slots[21];
			if (self4.hasTurret) {
				self4.iconY -= 6;
			}

			markIcons.drawFrame(47, self4.iconX + 35, self4.iconY - 5, 0);
		}

		GameUnit self5 = this;
		Anim icons;
		if (World.sideA == 0) {
			icons = ObjectTable.slots[38];
		} else {
			icons = ObjectTable.slots[21];
		}

		icons.setPaletteIndex(0);
		// Status icons are laid out left to right, 20 pixels apart, and only for team 0.
		if (self5.hasTurret) {
			self5.iconY -= 6;
		}

		if (self5.experienceAura && self5.team == 0) {
			icons.drawFrame(57, self5.iconX, self5.iconY, 0);
			self5.iconX += 20;
		}

		if (self5.reloadAura && self5.team == 0) {
			icons.drawFrame(61, self5.iconX, self5.iconY, 0);
			self5.iconX += 20;
		}

		if (self5.buffTimer > -1 && self5.team == 0) {
			icons.drawFrame(68, self5.iconX, self5.iconY, 0);
			self5.iconX += 20;
		}

		// Level 1 and levels 2 or more draw different rank frames.
		if (upgradeLevel != 0) {
			GameUnit self6 = this;
			if (health > 0) {
				int sx = self6.x - 10 - Camera2.scrollX - 5;
				int sy = self6.bounds[1] - 3 - 1 - Camera2.scrollY + Config.viewTop;
				Anim rank = ObjectTable.slots[9];
				if (self6.upgradeLevel == 1) {
					rank.drawFrame(63, sx, sy, 0);
				} else if (self6.upgradeLevel >= 2) {
					rank.drawFrame(76, sx, sy, 0);
				}
			}
		}

		// Bars are 20 pixels wide and 3 high. The shield bar or a turret pushes them up, and an
		// active cooldown bar takes the row above the health bar.
		if (selected || hovered || highlighted) {
			Painter bars = gfx;
			GameUnit self6 = this;
			if (health > 0) {
				int sx = self6.x - 10 - Camera2.scrollX;
				int sy = self6.bounds[1] - 3 - 1 - Camera2.scrollY + Config.viewTop;
				if (self6.shieldHealth > 0) {
					sy -= 15;
				} else if (self6.hasTurret) {
					sy -= 6;
				}

				int ability;
				if ((ability = World.unitParam(self6.unitType, 30)) != -1 && (1 << ability & World.playerTech) != 0
						&& self6.team == 0) {
					bars.setColor(26763);
					int total;
					// The cooldown bar fills as the cooldown runs out. Example: total 200 and
					// cooldown 50 give 150*20/200 = 15 pixels; while highlighted it is shown only
					// 3 frames in every 6.
					int remaining = (total = World.abilityParam(ability, 2)) - self6.cooldown;
					if (total > 0) {
						bars.drawRect(sx, sy, 20, 3);
						if (remaining > 0 && (!self6.highlighted || Config.frame % 6 / 3 != 0)) {
							bars.fillRect(sx, sy, remaining * 20 / total, 3);
							bars.setColor(354565);
							bars.drawRect(sx, sy, remaining * 20 / total, 3);
						}
					}

					sy -= 3;
				}

				// The bar scale is raised to the current health if health exceeds maxHealth, so
				// the fill never passes 20 pixels.
				short barMax = self6.maxHealth;
				if (self6.health > barMax) {
					barMax = self6.health;
				}

				if (self6.team == 0) {
					bars.setColor(700682);
				} else if (self6.team != 2 && self6.team != 3) {
					bars.setColor(16711680);
				} else {
					bars.setColor(16776960);
				}

				// Example: health 150 of 300 fills 10 pixels; a zero scale draws no fill.
				if (barMax != 0) {
					bars.fillRect(sx, sy, self6.health * 20 / barMax, 3);
				}

				if (self6.team == 0) {
					bars.setColor(354565);
				} else if (self6.team != 2 && self6.team != 3) {
					bars.setColor(9830400);
				} else {
					bars.setColor(16566528);
				}

				bars.drawRect(sx, sy, 20, 3);
				if (barMax != 0) {
					bars.drawRect(sx, sy, self6.health * 20 / barMax, 3);
				}
			}
		}

		// The shield bar is shown only while the unit is selected or hovered, 6 pixels above the
		// normal bar position.
		if (shieldHealth >= 0) {
			Painter bars = gfx;
			GameUnit self6 = this;
			if (health > 0 && self6.shieldHealth >= 0 && (self6.selected || self6.hovered)) {
				int sx = self6.x - 10 - Camera2.scrollX;
				int sy = self6.bounds[1] - 6 - Camera2.scrollY + Config.viewTop - 3;
				sy -= 6;
				bars.setColor(96);
				bars.drawRect(sx, sy, 20, 3);
				// shieldMaxHealth is set together with shieldHealth, so it is positive whenever
				// shieldHealth is 0 or more here.
				bars.fillRect(sx, sy, self6.shieldHealth * 20 / self6.shieldMaxHealth, 3);
				bars.setColor(96);
				bars.drawRect(sx, sy, 20, 3);
				if (self6.shieldHealth != 0) {
					bars.drawRect(sx, sy, self6.shieldHealth * 20 / self6.shieldMaxHealth, 3);
				}
			}
		}

		// The highlighted ability's name is drawn in a translucent box 4 pixels wider and 2 taller
		// than the text.
		if (highlighted) {
			ByteText label;
			int boxW = Log.lineWidth(label = Log.loadString(abilityTextId(World.unitParam(unitType, 30)), new ByteText(""))) + 4;
			int boxH = Log.lineHeight() + 2;
			int tx = 0 + super.x - Camera2.scrollX;
			int ty = Config.viewTop + y - Camera2.scrollY;
			Geometry.fillTranslucent(gfx, -1610612736, tx, ty, boxW, boxH);
			Log.drawString(label, tx, ty, 0);
		}

		// While rage lasts, text 878 is wrapped to half the screen width and drawn above the unit.
		if (rageTimer > 0) {
			int tx = 0 + super.x - Camera2.scrollX;
			int ty = Config.viewTop + bounds[1] - Camera2.scrollY - 20;
			ByteText label = Log.loadString(878, null);
			Log.setAsset(Config.fonts[0]);
			short[] lines = Log.wrapText(label, null, Config.screenWidth >> 1, (short) 124);
			Log.drawSpan(label, lines, 1, lines[0], tx, ty, 1);
		}

		// Hover is cleared after every draw, so it stays on only while something sets it again
		// before each frame.
		hovered = false;
	}

	/**
	 * Same rule as the palette choice in drawUnit, but one higher: 1 by default and 2 for team 1
	 * when World.sideA equals World.sideB.
	 */
	public final int getPaletteIndex() {
		int palette = 1;
		if (team == 0) {
			palette = 1;
		} else if (team == 1) {
			if (World.sideA != World.sideB) {
				palette = 1;
			} else {
				palette = 2;
			}
		}

		return palette;
	}

	/**
	 * Dead units and units with bit 0x400 or 0x10 can never be picked. ownOnly accepts team 0
	 * alone; otherwise team 1 units with bit 0x8000 are refused.
	 */
	public final boolean isSelectable(boolean ownOnly) {
		if (health <= 0) {
			return false;
		}

		if ((stateFlags & 0x400) != 0) {
			return false;
		}

		if ((stateFlags & 0x10) != 0) {
			return false;
		}

		if (ownOnly) {
			if (team == 0) {
				return true;
			}
			return false;
		}

		if (team == 1 && (stateFlags & 0x8000) != 0) {
			return false;
		}

		return true;
	}

	/**
	 * Switches subState to state, first undoing the old one and then starting the new one's
	 * animation. A request for the current state does nothing.
	 */
	public final void onEvent(int state) {
		if (super.subState == state) {
			return;
		}

		// This switch looks at the state being left.
		switch (super.subState) {
			case 2:
				if (moving) {
				}
				break;
			case 3:
				// Leaving the dying state releases any mark this unit placed or carried, restores
				// fire range, and removes the shield unless the unit still has health and shield
				// points.
				if (World.unitById(linkedTargetId) != null) {
					((GameUnit) World.unitById(linkedTargetId)).marked = false;
				}

				if (World.unitById(linkedSourceId) != null) {
					((GameUnit) World.unitById(linkedSourceId)).linked = false;
					((GameUnit) World.unitById(linkedSourceId)).statusFlags = 0;
					fireRange = baseFireRange;
					new StringBuffer().append(" _fire_range = ").append(fireRange);
				}

				if (health > 0 && shieldHealth > 0) {
					break;
				}

				shieldHealth = -1;
				shieldTick = 0;
				World.removeUnit(shieldEffect);
				break;
			case 8:
			case 9:
				// Leaving a guard or cloak animation is refused until it has finished; the request
				// is dropped, not queued.
				if (!isAnimationDone()) {
					return;
				}
				break;
			case 10:
			case 11:
				if (!isAnimationDone()) {
					return;
				}
				break;
			default:
				break;
		}

		super.renderMode = 3;
		// While guarding, the hold flag is kept so the guard pose stays.
		if (!guarding) {
			stateFlags &= ~0x800;
		}

		turretFlags &= ~0x800;
		switch (state) {
			case 0:
			case 5:
				setStandAnim();
				// Entering idle or path-wait sets the counter to a random value between -100 and
				// -200.
				super.counter = -Geometry.randomRange(100, 200);
				idleTicks = 0;
				break;
			case 1:
				setIdleAnim();
				trackSteps = 0;
				// Entering movement reloads stepDelay, so the first step comes only after
				// stepInterval ticks.
				stepDelay = stepInterval;
				break;
			case 2:
				setStandAnim();
				break;
			case 3: {
				// Entering the dying state zeroes health. Bit 0x100 blocks the death animation as
				// it blocks every other animation change.
				health = 0;
				GameUnit self1 = this;
				if ((stateFlags & 0x100) == 0) {
					self1.stateFlags |= 0x800;
					self1.turretFlags |= 0x800;
					switch (self1.unitType) {
						case 0:
						case 2:
						case 4:
						case 5:
						case 6:
						case 10:
						case 11:
						case 12:
						case 13:
						case 14:
						case 15:
							World.spawnUnit(2).init(self1.x, self1.y + 10, 19, 1, 512, 4, 0);
							self1.setAnimation(24 + self1.animOffset + self1.facing);
							break;
						case 1:
						case 3:
						case 7:
						case 8:
						case 9:
							self1.setTurretAnimation(72 + self1.turretFacing);
							World.spawnUnit(2).init(self1.x, self1.y + 10, 19, 1, 512, 4, 0);
							self1.setAnimation(24 + self1.animOffset + self1.facing);
							break;
						default:
							break;
					}
				}

				cloakLevel = 0;
				recoverTimer = 0;
				// An armed ability 20 explodes on death, dealing abilityParam(20, 5) class 1
				// damage within abilityParam(20, 4).
				if (abilityId == 20 && abilityActive) {
					World.spawnIconText(49, 0, super.x, y, 40, 90, 33, handle());
					int blastRange = World.abilityParam(20, 4);
					int blastDamage = World.abilityParam(20, 5);
					World.splashDamage(super.x, y, blastRange, blastDamage, 1, handle());
				}

				int debris;
				// Types 1, 2, 8 and 15 leave debris frame 8; types 3, 4 and 9 leave frame 9; other
				// types leave none.
				switch (unitType) {
					case 1:
					case 2:
					case 8:
					case 15:
						debris = 8;
						break;
					case 3:
					case 4:
					case 9:
						debris = 9;
						break;
					default:
						debris = -1;
						break;
				}

				int debrisFrame = debris;
				if (debris != -1) {
					World.placeDecal(super.x, y, 2, debrisFrame, 0, 1);
					ObjectTable.slots[2].measureFrame(debrisFrame, super.x, y, 0);
					TileMap.markDirty(Anim.bounds);
				}
				break;
			}
			case 4: {
				ObjectTable2.updateRuleCounters(this, super.x, y);
				super.renderMode = 1;
				// The removal wait length comes from unitParam 9; sub-state 4 counts it down
				// before World.removeUnit.
				super.counter = World.unitParam(unitType, 9);
				GameUnit self1 = this;
				if ((stateFlags & 0x100) == 0) {
					self1.stateFlags |= 0x800;
					self1.turretFlags |= 0x800;
					switch (self1.unitType) {
						case 0:
						case 2:
						case 15:
							self1.setAnimation(32 + self1.facing);
							break;
						case 1:
						case 3:
						case 7:
						case 8:
						case 9:
							self1.setAnimation(32 + self1.facing);
							self1.setTurretAnimation(80 + self1.turretFacing);
							break;
						case 4:
						case 5:
						case 6:
						case 10:
						case 11:
						case 12:
						case 13:
						case 14:
							self1.setAnimation(32 + self1.animOffset + self1.facing);
							break;
						default:
							break;
					}

					if (self1.hasTurret) {
						switch (self1.unitType) {
							case 11:
							case 13:
								self1.setTurretAnimation(80 + self1.turretFacing);
								break;
							default:
								break;
						}
					}
				}

				// Unit counters are decremented only on entering state 4, which balances the
				// increment made in onActivate.
				World.removeCount(5, unitType, team);
				if (team == 0) {
					World.playerUnits--;
				}

				if (team == 1) {
					World.enemyUnits--;
				}
				break;
			}
			// Uncloaking clears the hidden bit for team 1 and then shares the animation code with
			// cloaking.
			case 11:
				if (team == 1) {
					stateFlags &= ~0x10;
				}
				// falls through
			case 10: {
				Unit self1 = this;
				if (canCloak && (self1.stateFlags & 0x100) == 0) {
					self1.stateFlags |= 0x800;
					if (state == 10) {
						self1.setAnimation(88 + self1.facing);
					} else if (state == 11) {
						self1.setAnimation(104 + self1.facing);
					}
				}
				break;
			}
			default:
				break;
		}

		// Bounds are refreshed for the new animation before subState changes, and the entry code
		// above still sees the old state.
		refreshBounds();
		super.subState = state;
	}

	/**
	 * Copies the current screen rectangle into bounds through Geometry.copy.
	 */
	private void refreshBounds() {
		bounds = Geometry.copy(bounds, getScreenPos());
	}

	/**
	 * Damage reaches health only while the unit lives; the killing hit shares experience and
	 * starts the dying order.
	 */
	public final void takeDamage(int amount, int damageClass) {
		regenTimer = 0;
		// A hit interrupts a cloak that has not yet reached 16; a full cloak is kept.
		if (canCloak && cloakLevel < 16) {
			cloakLevel = 0;
		}

		if (team == 0) {
			if (hitTimer < 0) {
				damaged = false;
			}

			hitTimer = 14;
			// With Config option 3, team 0 units take no damage, but their hit timer still runs.
			if (Config.hasOption(3)) {
				return;
			}
		} else {
			damaged = true;
		}

		int base = unitType * 34;
		short armor = World.unitStats[base + 7];
		// Example: amount 40, damage class 1 and armour 4 give 40 * 32 >> 6 = 20.
		int damage = amount * DAMAGE_TABLE[damageClass][armor] >> 6;
		// A hit to team 0's leader shows hint 860 at most once every 130 ticks.
		if ((unitType == 11 || unitType == 12 || unitType == 13 || unitType == 14) && team == 0 && alarmTimer == 0) {
			AiState.showHint(860, -1, 50, true);
			alarmTimer = 130;
		}

		if (health > 0) {
			// the shield absorbs damage first, the rest goes to health
			if (shieldHealth > 0) {
				if (damage <= shieldHealth) {
					shieldHealth -= damage;
				} else {
					health -= damage - shieldHealth;
					shieldHealth = 0;
				}
			} else {
				health -= damage;
			}

			// Experience is split among every living unit of another team in slots 0 to 63 within
			// 120. Example: two such units and a reward of 30 give each 15.
			if (health <= 0) {
				health = 0;
				int attackers = 0;
				byte[] nearby = new byte[64];
				for (int idx = 0; idx < 64; idx++) {
					GameUnit other;
					if ((other = (GameUnit) World.units[idx]).team != team && other.health > 0
							&& Math.abs(other.x - super.x) + Math.abs(other.y - y) < 120) {
						attackers++;
						nearby[idx] = 1;
					}
				}

				for (int idx = 0; idx < 64; idx++) {
					if (nearby[idx] == 1) {
						((GameUnit) World.units[idx]).gainExperience(5, unitType, attackers);
					}
				}

				// Order 5 enters the dying sub-state through onEvent(3), and setAction refuses any
				// later order.
				setAction(5, -1, -1, -1);
				World.unregister(this);
			}
		}
	}

	/**
	 * Starting a turret animation resets it to cell 0 with that cell's duration and clears the
	 * done bit.
	 */
	final void setTurretAnimation(int anim) {
		this.turretAnimation = anim;
		turretFrame = 0;
		turretFrameTicks = ObjectTable.slots[turretSprite].getCellAlpha(this.turretAnimation, turretFrame);
		turretFlags &= ~0x20;
	}

	/**
	 * Done when the frame time is zero or the timer has set bit 0x20 at the end of the cells.
	 */
	private boolean isTurretAnimationDone() {
		if (turretFrameTicks != 0 && (turretFlags & 0x20) == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Draws three nested outlines around a selected, living, visible unit: 50x20, 52x22 and 54x24,
	 * starting 25 left of the unit.
	 */
	public final void drawSelection(Painter gfx) {
		if (selected) {
			if (health <= 0) {
				return;
			}

			if ((stateFlags & 0x10) != 0) {
				return;
			}

			if (!seen) {
				return;
			}

			int sx = super.x - Camera2.scrollX;
			int sy = y - Camera2.scrollY + Config.viewTop - 5;
			int left = sx - 25;
			int dark = 184645;
			int light = 10222532;
			gfx.setColor(dark);
			gfx.drawRect(left, sy, 50, 20);
			gfx.setColor(light);
			gfx.drawRect(left - 1, sy - 1, 52, 22);
			gfx.setColor(dark);
			gfx.drawRect(left - 2, sy - 2, 54, 24);
		}
	}

	/**
	 * params[0] and params[1] hold the current movement target; (-1, -1) marks that the path has
	 * ended.
	 */
	private void setMovePoint(int px, int py) {
		params[0] = (short) px;
		params[1] = (short) py;
	}

	/**
	 * Example: pair (10, 3) becomes pixel (84, 28), the centre of that 8-pixel tile.
	 */
	private void setPathPoint(int index) {
		params[0] = (short) (((pathBytes[index] & 0xff) << 3) + 4);
		params[1] = (short) (((pathBytes[index + 1] & 0xff) << 3) + 4);
	}

	/**
	 * params[2] and params[3] hold the anchor used by hold and attack-move orders.
	 */
	private void setAnchor(int px, int py) {
		params[2] = (short) px;
		params[3] = (short) py;
	}

	/**
	 * The goal is kept only for resuming a move after guard ends, and setAction clears it for
	 * every new order.
	 */
	public final void setGoal(int px, int py) {
		goalX = (short) px;
		goalY = (short) py;
	}

	/**
	 * Targets are clamped into the map, from 1 to one less than the pixel size. A pending request
	 * is reused through setRequestData instead of opening a second one.
	 */
	private void requestPath(int tx, int ty) {
		if (tx >= TileMap.pixelWidth) {
			tx = TileMap.pixelWidth - 1;
		}

		if (tx <= 0) {
			tx = 1;
		}

		if (ty >= TileMap.pixelHeight) {
			ty = TileMap.pixelHeight - 1;
		}

		if (ty <= 0) {
			ty = 1;
		}

		if (pathHandle != -1) {
			pathHandle = PathFinder2.setRequestData(pathHandle, super.x, y, tx, ty);
		} else {
			pathHandle = PathFinder2.requestPath(super.x, y, tx, ty);
		}

		// If no request can be made, the unit holds position; otherwise it waits in sub-state 5
		// for the result.
		if (pathHandle == -1) {
			setAction(0, -1, -1, -1);
			return;
		}

		onEvent(5);
	}

	/**
	 * Turns the turret one step per call toward the body's facing and sets its matching animation.
	 */
	private void alignFacing() {
		if (hasTurret && super.facing != turretFacing) {
			turretFacing = Unit.turnToward(super.facing, turretFacing);
			if (turretAnimation != 56 + turretFacing) {
				setTurretAnimation(56 + turretFacing);
			}
		}
	}

	/**
	 * Starts a shot only when the reload charge exceeds the reload time, scaled down by the reload
	 * aura and team haste.
	 */
	private void beginAttack(boolean keepMoving) {
		short charge = this.attackCharge;
		GameUnit self1 = this;
		int auraRate = 100;
		int hasteRate = 100;
		if (self1.reloadAura) {
			auraRate = 70;
		}

		if (World.hasteLevel[self1.team] > 0) {
			hasteRate = 100 - World.powerParam(8, 5);
		}

		// Both rates are percentages applied in turn. Example: reloadTime 40, reloadAura (70) and
		// haste 20 (hasteRate 80) give 40*70/100*80/100 = 22, so the charge must exceed 22 before
		// the unit fires.
		if (charge > self1.reloadTime * auraRate / 100 * hasteRate / 100) {
			// A charge of -1 means a shot has started. The per-tick increment in updateUnit brings it
			// back up to 0 and beyond, and the case 7 branches fire on particular charge values.
			this.attackCharge = -1;
			int anim = 64;
			switch (unitType) {
				case 0:
				case 2:
				case 4:
				case 5:
				case 10:
				case 12:
				case 14:
				case 15:
					anim = 16;
					break;
				case 6: {
					Unit target;
					// Type 6 against a unit that is not a leader (11 to 14) or of type 9 or 4 uses
					// its marking: an existing mark fires animation 48, an armed one places a new
					// mark, and anything else drops the marking state.
					if ((target = World.unitById(targetId)).kind == 5 && ((GameUnit) target).unitType != 11
							&& ((GameUnit) target).unitType != 12 && ((GameUnit) target).unitType != 13
							&& ((GameUnit) target).unitType != 14 && ((GameUnit) target).unitType != 9
							&& ((GameUnit) target).unitType != 4) {
						if ((statusFlags & 2) != 0) {
							anim = 48;
							break;
						}

						if ((statusFlags & 1) != 0 && !((GameUnit) target).marked) {
							anim = 40;
							((GameUnit) target).marked = true;
							((GameUnit) target).linkTimer = 150000 / ((GameUnit) target).maxHealth;
							// The two units record each other's handles, so updateUnit and onEvent
							// can release the pair from either side.
							linkedTargetId = target.handle();
							((GameUnit) target).linkedSourceId = handle();
							linked = true;
							statusFlags |= 2;
							cooldown = World.abilityParam(7, 2);
							break;
						}
					}

					statusFlags = 0;
					anim = 16;
					break;
				}
				case 9:
					if (weapon == 10) {
						anim = 97;
					}
					break;
				case 11:
				case 13:
					if (!isMounted()) {
						anim = 16;
					}
					break;
				default:
					break;
			}

			// keepMoving decides whether the firing sub-state keeps walking the path.
			this.moving = keepMoving;
			regenTimer = 0;
			// Mounted units play the attack on the turret and unmounted ones on the body, unless
			// bit 0x100 blocks animation changes.
			if (isMounted()) {
				if ((stateFlags & 0x100) == 0) {
					setTurretAnimation(anim + turretFacing);
				}
			} else if ((stateFlags & 0x100) == 0) {
				setAnimation(anim + animOffset + super.facing);
			}

			onEvent(7);
			return;
		}

		// No shot is started and any queued target is dropped.
		queuedTarget = -1;
	}

	/**
	 * Returns 0 while still travelling or after advancing to the next waypoint, 1 when the last
	 * waypoint is reached, and 2 when the waypoint lies on a blocked cell.
	 */
	private int moveTowards(int speed) {
		int step = speed;
		GameUnit self1 = this;
		short goalPx = params[0];
		short goalPy = self1.params[1];
		int dx = goalPx - self1.x;
		int dy = goalPy - self1.y;
		int absDx = Math.abs(dx);
		int absDy = Math.abs(dy);
		int dist = absDx + absDy;
		boolean blockedHere = false;
		int result;
		// While stepDelay is above zero the unit does not advance. Case 1 of updateUnit counts the
		// delay down every tick, so the unit moves only on one tick out of every stepInterval+1,
		// with a step scaled up to match.
		if (self1.stepDelay > 0) {
			result = 0;
		} else {
			// Cells above 4 count as blocked. A unit already on a blocked cell may still move onto
			// a blocked goal, so it can leave such an area.
			if (TileMap.cellAtPixel(self1.x, self1.y) > 4) {
				blockedHere = true;
			}

			// Within 4 pixels, or within one step, the unit snaps exactly onto the waypoint.
			if (dist <= 4) {
				if (!blockedHere && TileMap.cellAtPixel(goalPx, goalPy) > 4) {
					result = 2;
				} else {
					self1.x = goalPx;
					self1.y = goalPy;
					result = 1;
				}
			} else {
				self1.facing = Unit.directionOf(dx, dy);
				if (dist <= step) {
					if (!blockedHere && TileMap.cellAtPixel(goalPx, goalPy) > 4) {
						result = 2;
					} else {
						self1.x = goalPx;
						self1.y = goalPy;
						result = 1;
					}
				} else {
					// The step is spread along the larger axis. Example: dx 30, dy 10 and step 6
					// move by (6, 2).
					int major = absDx > absDy ? absDx : absDy;
					int stepX = dx * step / major;
					int stepY = dy * step / major;
					self1.x += stepX;
					self1.y += stepY;
					result = 0;
				}
			}
		}

		int outcome = result;
		if (result == 2) {
			return 2;
		}

		// Arrival moves pathIndex down one pair; below zero the path is finished.
		if (outcome == 1) {
			pathIndex -= 2;
			if (pathIndex >= 0) {
				setPathPoint(pathIndex);
				return 0;
			}

			setMovePoint(-1, -1);
			return 1;
		}

		return 0;
	}

	/**
	 * Returns true when no idle unit overlaps this one. Otherwise it orders a short move away and
	 * returns false, so callers try again on a later tick.
	 */
	private boolean clearOverlap() {
		for (int idx = 0; idx < 64; idx++) {
			Unit other;
			if (World.slotUsed[idx] == 1 && (other = World.units[idx]) != this && other.kind == 5 && other.subState == 0) {
				// Shift binds looser than plus, so this is twice the summed radii. Example: radii
				// 8 and 5 give 26.
				int minDist = radius + ((GameUnit) other).radius << 1;
				if (Math.abs(super.x - other.x) + Math.abs(y - other.y) < minDist) {
					int tries = 30;
					int nx;
					int ny;
					do {
						// One of eight directions is picked at random, at distance minDist minus
						// radius; after 30 blocked tries the last point is used as it is.
						int dir = Geometry.random(64) & 7;
						nx = super.x + Geometry.dirX[dir] * (minDist - radius);
						ny = y + Geometry.dirY[dir] * (minDist - radius);
						tries--;
					} while (TileMap.cellAtPixel(nx, ny) > 4 && tries > 0);
					setMovePoint(nx, ny);
					onEvent(1);
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Fog is lifted only for teams 0 and 3, and only when fog is enabled.
	 */
	private void revealFog() {
		if (Config.fogEnabled && (team == 0 || team == 3)) {
			World.uncoverFog(super.x, y, sightRange);
		}
	}

	/**
	 * Aims at the target: in reach and in sight it turns one step per tick and fires once facing
	 * it; out of reach or sight it goes idle, and the order switch then takes over.
	 */
	private void attackTarget() {
		Unit target;
		if ((target = World.unitById(targetId)) != null && target.getHealth() > 0) {
			int dx = target.x - super.x;
			int dy = target.y - y;
			int sightHeight = 10;
			if (longRange) {
				sightHeight = 16;
			}

			if (Math.abs(dx) + Math.abs(dy) <= fireRange && TileMap.hasLineOfSight(this, target, sightHeight)) {
				byte dir;
				if ((dir = Unit.directionOf(dx, dy)) != super.facing || isMounted() && dir != turretFacing) {
					if (isMounted()) {
						turretFacing = Unit.turnToward(dir, turretFacing);
					} else {
						super.facing = Unit.turnToward(dir, super.facing);
					}

					GameUnit self1 = this;
					if ((stateFlags & 0x100) == 0) {
						// Turret types aim with animation base 40, and types 11 and 13 do so only
						// when mounted; all others use base 0.
						int animBase = 0;
						switch (self1.unitType) {
							case 0:
							case 2:
							case 15:
								animBase = 0;
								break;
							case 1:
							case 3:
							case 7:
							case 8:
							case 9:
								animBase = 40;
								break;
							case 4:
							case 5:
							case 6:
								animBase = 0;
								break;
							case 10:
							case 12:
							case 14:
								animBase = 0;
								break;
							case 11:
							case 13:
								if (self1.isMounted()) {
									animBase = 40;
								}
								break;
							default:
								break;
						}

						if (self1.isMounted()) {
							if (self1.turretAnimation != animBase + self1.turretFacing) {
								self1.setTurretAnimation(animBase + self1.turretFacing);
							}
						} else {
							if (self1.animation != animBase + self1.animOffset + self1.facing) {
								self1.setAnimation(animBase + self1.animOffset + self1.facing);
							}

							self1.refreshBounds();
						}
					}
				}

				if (isMounted()) {
					if (turretFacing == dir) {
						beginAttack(false);
						return;
					}
				} else if (super.facing == dir) {
					beginAttack(false);
				}
				return;
			}

			onEvent(0);
			return;
		}

		// A dead target of kind 13 turns the order into hold; otherwise the unit goes idle.
		targetId = -1;
		if (target != null && target.kind == 13 && target.getHealth() <= 0) {
			setAction(1, -1, -1, -1);
			return;
		}

		onEvent(0);
	}

	/**
	 * Applies the passive armed in updateUnit when a shot is made, switching weapon codes or
	 * putting effects on the target.
	 */
	public final void applyPassive(Unit target) {
		if (abilityId != -1) {
			switch (abilityId) {
				// Ability 12 changes one shot to weapon 5, and later shots use weapon 0 until it
				// is armed again.
				case 12: {
					GameUnit self1 = this;
					if (abilityActive) {
						self1.abilityActive = false;
						self1.abilityTimer = 0;
						self1.weapon = 5;
						return;
					}

					self1.weapon = 0;
					return;
				}
				// Ability 15 uses weapon 1 once against victims whose unitParam 7 is 1, and weapon
				// 4 otherwise.
				case 15: {
					new StringBuffer().append("Mammoth passive ability _bIsPassiveAbilityActivated = ").append(abilityActive);
					if (World.unitById(targetId).kind == 5) {
						GameUnit victim = (GameUnit) World.unitById(targetId);
						if (abilityActive && World.unitParam(victim.unitType, 7) == 1) {
							World.spawnIconText(49, 0, super.x, y, 40, 81, 33, handle());
							abilityActive = false;
							abilityTimer = 0;
							weapon = 1;
							return;
						}

						weapon = 4;
					}
					return;
				}
				// Ability 18 starts the pulsing damage on a unit target and restarts its count.
				case 18: {
					GameUnit self1 = this;
					if (abilityActive && target.kind == 5) {
						World.spawnIconText(47, 0, self1.x, self1.y, 40, 92, 33, self1.handle());
						self1.abilityActive = false;
						self1.abilityTimer = 0;
						((GameUnit) target).pulsing = true;
						((GameUnit) target).pulseCount = 0;
						new StringBuffer().append("Passive ability for scorpion interval: ").append(self1.abilityInterval);
					}
					return;
				}
				// Ability 19 triggers only while fully cloaked; otherwise passiveTriggered is
				// cleared.
				case 19: {
					GameUnit self1 = this;
					if (abilityActive && self1.cloakLevel >= 16) {
						World.spawnIconText(48, 0, self1.x, self1.y, 40, 89, 33, self1.handle());
						self1.passiveTriggered = true;
						self1.abilityActive = false;
						self1.abilityTimer = 0;
						return;
					}

					self1.passiveTriggered = false;
					break;
				}
				default:
					break;
			}
		}
	}

	/**
	 * Drives attack-move orders: chase and fight any target found, otherwise keep walking toward
	 * the destination; true also lets findTarget take the extra targets it allows.
	 */
	private void updateAttackMove(boolean includeNeutral) {
		if (super.subState == 5) {
			return;
		}

		// The anchor here is the position where the target was first seen, and chasing beyond
		// chaseRange from it drops the target.
		if (targetId != -1) {
			if (super.subState == 1 && Math.abs(params[2] - super.x) + Math.abs(params[3] - y) > chaseRange) {
				targetId = -1;
				scanTimer = 6;
				onEvent(0);
				return;
			}

			Unit target;
			if ((target = World.unitById(targetId)) != null && target.getHealth() > 0) {
				if (super.subState != 2 && super.subState != 7
						&& Math.abs(target.x - super.x) + Math.abs(target.y - y) <= fireRange) {
					int sightHeight = 10;
					if (longRange) {
						sightHeight = 16;
					}

					if (TileMap.hasLineOfSight(this, target, sightHeight)) {
						onEvent(2);
						return;
					}

					if (super.subState != 5 && super.subState != 1) {
						requestPath(target.x, target.y);
					}
					return;
				}

				if (super.subState == 0) {
					requestPath(target.x, target.y);
				}
				return;
			}

			targetId = -1;
			onEvent(0);
			scanTimer = 6;
			return;
		}

		// An idle unit with pairs left asks for a path to pair 0 again; with none left it spreads
		// out and then holds.
		if (super.subState == 0) {
			if (pathIndex >= 0) {
				requestPath(((pathBytes[0] & 0xff) << 3) + 4, ((pathBytes[1] & 0xff) << 3) + 4);
				return;
			}

			if (clearOverlap()) {
				setAction(1, -1, -1, -1);
				return;
			}
		} else {
			scanTimer--;
			if (scanTimer <= 0) {
				scanTimer = 2;
				int sightHeight = 10;
				if (longRange) {
					sightHeight = 16;
				}

				int range = fireRange > sightRange ? sightRange : fireRange;
				Unit found;
				if ((stateFlags & 0x4000) == 0 && (found = findTarget(team, range, fireRange, sightHeight, includeNeutral)) != null
						&& targetId != found.handle()) {
					targetId = found.handle();
					drawLinks = false;
					// The anchor is set where the new target stands, which is what the chase limit
					// above measures from.
					setAnchor(found.x, found.y);
				}
			}
		}
	}

	/**
	 * Changes the order. The loop re-enters the switch when an order falls back to another one (3
	 * without a target becomes 9, and failed 6, 8, 9 or 10 become 0).
	 */
	public final void setAction(int newAction, int targetHandle, int px, int py) {
		while (true) {
			// Leaving a hold order clears its anchor. A dying unit (action 5) keeps its order, so
			// orders given to it are ignored.
			switch (action) {
				case 1:
					setAnchor(-1, -1);
					break;
				case 5:
					return;
				default:
					break;
			}

			goalX = -1;
			goalY = -1;
			action = newAction;
			switch (newAction) {
				// A move order that interrupts guarding stores its target as the goal, which
				// sub-state 8 uses to move on once the unguard animation ends.
				case 2:
					if (guarding) {
						setGuard(false);
						setGoal(px, py);
					}

					moveTo(px, py);
					return;
				case 3:
					if (guarding) {
						setGuard(false);
					}

					if (targetHandle != -1) {
						engage(targetHandle, px, py);
						return;
					}

					// An attack without a target becomes an attack-move to (px, py); without
					// coordinates that then falls back to hold.
					newAction = 9;
					continue;
				case 5:
					targetId = -1;
					onEvent(3);
					return;
				case 6: {
					int handle = targetHandle;
					if (health > 0) {
						if (World.unitById(handle) == null) {
							py = -1;
							px = -1;
							targetHandle = -1;
							newAction = 0;
							continue;
						}

						targetId = handle;
					}
					return;
				}
				// For order 8, targetHandle is a route id and px, py are ignored; a guarding unit
				// keeps the order but does not move.
				case 8: {
					int ruleId = targetHandle;
					if (health > 0 && !guarding) {
						targetId = -1;
						scanTimer = 0;
						int pathSlot = ObjectTable2.findPath(ruleId);
						followedPathId = ruleId;
						if (pathSlot < 0) {
							py = -1;
							px = -1;
							targetHandle = -1;
							newAction = 0;
							continue;
						}

						// Route entries hold the destination at offsets 1 and 2 and the wait at
						// offset 4, read as unsigned 16-bit values.
						pathWait = ObjectTable2.pathData[pathSlot + 4] & 0xffff;
						requestPath(ObjectTable2.pathData[pathSlot + 1] & 0xffff, ObjectTable2.pathData[pathSlot + 2] & 0xffff);
					}
					return;
				}
				case 9:
				case 10: {
					int ty = py;
					int tx = px;
					if (health > 0 && !guarding) {
						if (tx < 0 && ty < 0) {
							py = -1;
							px = -1;
							targetHandle = -1;
							newAction = 0;
							continue;
						}

						requestPath(tx, ty);
					}
					return;
				}
				case 11:
					holdPosition();
					return;
				// Any other code, including 0 and 1, becomes a hold order at the current position.
				default:
					action = 1;
					holdPosition();
					return;
			}
		}
	}

	/**
	 * Stops in place and anchors here; dead units are left untouched.
	 */
	private void holdPosition() {
		if (health <= 0) {
			return;
		}

		targetId = -1;
		scanTimer = 0;
		pathIndex = -1;
		onEvent(0);
		setAnchor(super.x, y);
	}

	private void moveTo(int px, int py) {
		if (health <= 0) {
			return;
		}

		targetId = -1;
		scanTimer = 0;
		requestPath(px, py);
	}

	/**
	 * Attacks a handle at once if it is in reach and in sight, otherwise paths to (px, py) or,
	 * when both are -1, to the target.
	 */
	private void engage(int handle, int px, int py) {
		if (health <= 0) {
			return;
		}

		int sightHeight = 10;
		if (longRange) {
			sightHeight = 16;
		}

		Unit target;
		if ((target = World.unitById(handle)) == null) {
			setAction(0, -1, -1, -1);
			return;
		}

		// A target this unit may not attack turns the order into a move to (px, py), except for a
		// kind 13 target whose params[3] is 0 or less.
		if (!Unit.canTarget(target, this)) {
			if (target.kind != 13 || target.params[3] > 0) {
				setAction(2, -1, px, py);
			}
			return;
		}

		targetId = handle;
		if (Math.abs(target.x - super.x) + Math.abs(target.y - y) <= fireRange && TileMap.hasLineOfSight(this, target, sightHeight)) {
			onEvent(2);
			return;
		}

		if (px == -1 && py == -1) {
			px = target.x;
			py = target.y;
		}

		requestPath(px, py);
	}

	/**
	 * Standing pose. Animations are numbered base + animOffset + facing, and bit 0x100 or guarding
	 * leave the current animation in place.
	 */
	private void setStandAnim() {
		if ((stateFlags & 0x100) != 0) {
			return;
		}

		if (guarding) {
			return;
		}

		stateFlags &= ~0x800;
		turretFlags &= ~0x800;
		switch (unitType) {
			case 0:
			case 2:
			case 4:
			case 5:
			case 15:
				setAnimation(0 + super.facing);
				break;
			case 1:
			case 3:
			case 8:
			case 9:
				setAnimation(0 + super.facing);
				setTurretAnimation(40 + turretFacing);
				break;
			case 6: {
				Unit target;
				if ((target = World.unitById(targetId)) != null && (statusFlags & 1) != 0 && target.kind == 5) {
					setAnimation(56 + super.facing);
					break;
				}

				setAnimation(0 + super.facing);
				break;
			}
			case 7:
				if (cloakLevel >= 16) {
					setAnimation(96 + super.facing);
				} else {
					setAnimation(0 + super.facing);
				}

				setTurretAnimation(40 + turretFacing);
				break;
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
				setAnimation(0 + animOffset + super.facing);
				break;
			default:
				break;
		}

		if (hasTurret) {
			switch (unitType) {
				case 11:
				case 13:
					setTurretAnimation(40 + turretFacing);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Sets the body to base 8 (96 for a cloaked type 7) and turret types to turret base 56,
	 * changing only when the number differs so a running animation is not restarted.
	 */
	private void setIdleAnim() {
		if ((stateFlags & 0x100) != 0) {
			return;
		}

		stateFlags &= ~0x800;
		turretFlags &= ~0x800;
		int facingBase = 0;
		int animNo;
		switch (unitType) {
			case 0:
			case 2:
			case 15:
				animNo = 8;
				break;
			case 7:
				if (cloakLevel >= 16) {
					animNo = 96;
				} else {
					animNo = 8;
				}
				facingBase = 56;
				break;
			default:
				animNo = 8;
				facingBase = 56;
				break;
		}

		if (animation != animNo + animOffset + super.facing) {
			setAnimation(animNo + animOffset + super.facing);
		}

		if (hasTurret && turretAnimation != facingBase + turretFacing) {
			setTurretAnimation(facingBase + turretFacing);
		}

		refreshBounds();
	}

	/**
	 * Sets animation 88 plus offset and facing, which the turn checks in updateUnit treat as a
	 * move animation to be finished first.
	 */
	private void setMoveAnim() {
		if ((stateFlags & 0x100) != 0) {
			return;
		}

		stateFlags &= ~0x800;
		turretFlags &= ~0x800;
		if (animation != 88 + animOffset + super.facing) {
			setAnimation(88 + animOffset + super.facing);
		}

		if (hasTurret && turretAnimation != 56 + turretFacing) {
			setTurretAnimation(56 + turretFacing);
		}

		refreshBounds();
	}

	// heavy units crush small enemies they drive over and flatten nearby scenery
	private void crushNearby() {
		// Only types whose unitParam 19 is above zero crush. Victims need unitParam 20 above zero
		// and a living unit that is not team 2 or hidden; team 0 is spared under Config option 3.
		if (World.unitParam(unitType, 19) > 0) {
			for (int idx = 0; idx < 64; idx++) {
				Unit obj;
				GameUnit other;
				if (World.slotUsed[idx] == 1 && (obj = World.units[idx]).kind == 5 && (other = (GameUnit) obj).team != team
						&& other.team != 2 && other.health > 0) {
					int crushable = World.unitParam(other.unitType, 20);
					if (Config.hasOption(3) && other.team == 0) {
						crushable = 0;
					}

					if ((other.stateFlags & 0x10) != 0) {
						crushable = 0;
					}

					// The crusher gains the full experience and the victim dies at once, without
					// the damage path.
					if (crushable > 0 && Math.abs(super.x - other.x) + Math.abs(y - other.y) <= 16) {
						gainExperience(5, other.unitType, 1);
						other.health = 0;
						// The crushed unit is sent to dying through the action, and crushed
						// makes its death phase stamp debris.
						other.setAction(5, -1, 0, 0);
						other.crushed = true;
					}
				}
			}

			// Objects in slots 160 to 189 within 32 advance one animation number once; bit 8 marks
			// them so they are not advanced again.
			for (int idx = 160; idx < 190; idx++) {
				Unit obj;
				if (World.slotUsed[idx] == 1 && ((obj = World.units[idx]).stateFlags & 8) == 0
						&& Math.abs(super.x - obj.x) + Math.abs(y - obj.y) <= 32) {
					obj.setAnimation(obj.animation + 1);
					obj.stateFlags |= 8;
				}
			}
		}
	}

	/**
	 * sourceKind 5 takes the reward from unitParam 10 and kind 6 from buildingParam 15; the aura
	 * adds 50 percent before the split. Example: reward 20, aura and two sharers give 20*150/100/2
	 * = 15.
	 */
	final void gainExperience(int sourceKind, int sourceType, int shareCount) {
		if (sourceKind == 5) {
			if (experienceAura) {
				experience += World.unitParam(sourceType, 10) * 150 / 100 / shareCount;
			} else {
				experience += World.unitParam(sourceType, 10) / shareCount;
			}
		} else if (sourceKind == 6) {
			if (experienceAura) {
				experience += World.buildingParam(sourceType, 15) * 150 / 100 / shareCount;
			} else {
				experience += World.buildingParam(sourceType, 15) / shareCount;
			}
		}

		// Each level-up empties experience, so any surplus is lost; the test allows levels up to
		// 3.
		if (experience >= upgradeThreshold && upgradeLevel <= 2) {
			++upgradeLevel;
			experience = 0;
			GameUnit self1 = this;
			// A negative attack power is first replaced by the weapon's base value.
			if (attackPower < 0) {
				self1.attackPower = World.weaponParam(self1.weapon, 0);
			}

			// Power grows by upgradeLevel*powerStep percent over its current value, so it
			// compounds across levels. Reload is recomputed from the base stat each time, so that
			// reduction does not compound. Example: level 2, step 10 gives reload *80/100.
			self1.attackPower = self1.attackPower * (100 + self1.upgradeLevel * self1.powerStep) / 100;
			self1.reloadTime = World.unitParam(self1.unitType, 5);
			self1.reloadTime = self1.reloadTime * (100 - self1.upgradeLevel * self1.reloadStep) / 100;
		}
	}

	/**
	 * Searches up to 16 tiles around the unit for a free tile and moves it to that tile's centre.
	 */
	public final void snapToFreeTile() {
		if (TileMap.findFreeTile(super.x / 8, y / 8, 16)) {
			setPosition((TileMap.foundX << 3) + 4, (TileMap.foundY << 3) + 4);
			refreshBounds();
		}
	}

	public final GameUnit spawnUnit(int type, int spawnSlot) {
		GameUnit spawned;
		// Teams 0 and 3 spawn team 0 units, other teams spawn their own; successful spawns add to
		// stats[2] for team 0 and stats[3] for team 1.
		if (team != 0 && team != 3) {
			spawned = World.createUnit(type, super.x, y, team, super.facing, (byte) spawnSlot);
		} else {
			spawned = World.createUnit(type, super.x, y, 0, super.facing, (byte) spawnSlot);
		}

		if (spawned != null) {
			if (team == 0) {
				World.stats[2]++;
			} else if (team == 1) {
				World.stats[3]++;
			}
		}

		return spawned;
	}

	/**
	 * Marks a 34 by 34 tile square around the unit (from -17 to +16) with owner team+1, with team
	 * 3 counted as team 0; false writes 0. Only cells of 4 or less are changed.
	 */
	public final void claimTerritory(boolean claim) {
		int tileX = super.x / 8;
		int tileY = y / 8;
		int owner;
		if ((owner = this.team) == 3) {
			owner = 0;
		}

		owner++;
		if (!claim) {
			owner = 0;
		}

		for (int ty = tileY - 17; ty < tileY + 17; ty++) {
			for (int tx = tileX - 17; tx < tileX + 17; tx++) {
				if (TileMap.cellAt(tx, ty) <= 4) {
					TileMap.setCell(tx, ty, owner);
				}
			}
		}
	}

	/**
	 * Only leader types 11 to 14 guard, and never while already turning into guard. Teams 0 and 3
	 * need tech bit 1.
	 */
	public final void setGuard(boolean enable) {
		if (unitType != 11 && unitType != 12 && unitType != 13 && unitType != 14 || super.subState == 9) {
			return;
		}

		if (team != 0 && team != 3 || (World.playerTech & 1) != 0) {
			if (enable && !guarding) {
				stateFlags |= 0x800;
				guarding = true;
				onEvent(9);
				return;
			}

			// Leaving guard frees the claimed tiles and plays animation 97 plus offset through
			// sub-state 8.
			if (!enable && guarding) {
				guarding = false;
				claimTerritory(false);
				World.refreshArea(super.x, y, 8, 0);
				onEvent(8);
				stateFlags |= 0x800;
				setAnimation(97 + animOffset);
			}
			return;
		}
	}

	/**
	 * Heals living units of the own team and same-team kind 6 objects in slots 0 to 159 within the
	 * ability range, up to their max, with an effect over each one healed.
	 */
	private void healNearby() {
		int healX = super.x;
		int healY = this.y;
		int healRange = World.abilityParam(2, 4);
		int healAmount = World.abilityParam(2, 5);
		for (int idx = 0; idx < 160; idx++) {
			if (World.slotUsed[idx] == 1 && World.units[idx].kind == 5 && ((GameUnit) World.units[idx]).team == team
					&& ((GameUnit) World.units[idx]).health > 0) {
				if (Math.abs(World.units[idx].x - healX) + Math.abs(World.units[idx].y - healY) < healRange
						&& ((GameUnit) World.units[idx]).health < ((GameUnit) World.units[idx]).maxHealth) {
					GameUnit ally = (GameUnit) World.units[idx];
					ally.health = (short) (ally.health + healAmount > ally.maxHealth ? ally.maxHealth : ally.health + healAmount);
					int fxX = World.units[idx].x - 10 - 5;
					int fxY = ((GameUnit) World.units[idx]).bounds[1] - 3 - 1;
					World.spawnUnit(2).init(fxX, fxY, 28, 11, 512, 4, 2);
				}
			} else if (World.slotUsed[idx] == 1 && World.units[idx].kind == 6 && ((Creature) World.units[idx]).team == team
					&& Math.abs(World.units[idx].x - healX) + Math.abs(World.units[idx].y - healY) < healRange
					&& ((Creature) World.units[idx]).health < ((Creature) World.units[idx]).maxHealth) {
				Creature building = (Creature) World.units[idx];
				building.health = (short) (building.health + healAmount > building.maxHealth ? building.maxHealth
						: building.health + healAmount);
				int fxX = World.units[idx].x - 10 - 5;
				int fxY = ((Creature) World.units[idx]).bounds[1] - 3 - 1;
				World.spawnUnit(2).init(fxX, fxY, 28, 11, 512, 4, 2);
			}
		}

		World.spawnUnit(2).init(healX, healY, 28, 10, 512, 6, 0);
		cooldown = World.abilityParam(2, 2);
	}

	/**
	 * Gives every living team 0 unit in slots 0 to 63 within reach (inclusive) the multiplier and
	 * duration of ability 4.
	 */
	private void buffNearby() {
		int buffX = super.x;
		int buffY = this.y;
		int buffRange = World.abilityParam(4, 4);
		int damageMultiplier = World.abilityParam(4, 5);
		int duration = World.abilityParam(4, 7);
		for (int idx = 0; idx < 64; idx++) {
			if (World.slotUsed[idx] == 1 && World.units[idx].kind == 5 && ((GameUnit) World.units[idx]).team == 0
					&& ((GameUnit) World.units[idx]).health > 0
					&& Math.abs(World.units[idx].x - buffX) + Math.abs(World.units[idx].y - buffY) <= buffRange) {
				new StringBuffer().append(" Damage increased unit! amount ").append(damageMultiplier);
				((GameUnit) World.units[idx]).buffTimer = duration;
				((GameUnit) World.units[idx]).buffAmount = damageMultiplier;
			}
		}

		World.spawnUnit(2).init(buffX, buffY, 28, 10, 512, 6, 0);
		cooldown = World.abilityParam(4, 2);
	}

	/**
	 * Becomes fully cloaked, stops, and clears this unit as the target of every enemy unit and
	 * kind 6 object that was aiming at it.
	 */
	private void disruptNearby() {
		cloakLevel = 16;
		targetId = -1;
		onEvent(0);
		setAction(0, -1, -1, -1);
		int selfHandle = handle();
		for (int idx = 0; idx < 160; idx++) {
			if (World.slotUsed[idx] == 1) {
				Unit obj;
				if ((obj = World.units[idx]).kind == 5) {
					GameUnit other;
					if ((other = (GameUnit) obj).team != team && other.team != 2 && other.targetId == selfHandle) {
						other.targetId = -1;
					}
				} else {
					Creature building;
					if (obj.kind == 6 && (building = (Creature) obj).team != team && building.team != 2 && building.targetId == selfHandle) {
						building.targetId = -1;
					}
				}
			}
		}

		cooldown = World.abilityParam(8, 2);
	}

	/**
	 * Uses the unit's active ability from unitParam 30. Ability parameters follow one layout here:
	 * 2 is the cooldown, 4 the range, and 5 to 7 the amounts or durations.
	 */
	final void useAbility(boolean announce) {
		switch (World.unitParam(unitType, 30)) {
			case 0:
				return;
			case 1: {
				if (announce) {
					World.showLabel(super.x, this.y, 40, 84);
				}

				GameUnit self1 = this;
				int stunX = super.x;
				int stunY = self1.y;
				int stunRange = World.abilityParam(1, 4);
				int stunDuration = World.abilityParam(1, 7);
				// Stuns living, unhidden enemy units that are not leaders (11 to 14) within range,
				// and places a marker that lasts as long as the stun.
				for (int idx = 0; idx < 454; idx++) {
					if (World.slotUsed[idx] == 1 && World.units[idx].kind == 5 && ((GameUnit) World.units[idx]).team != self1.team
							&& ((GameUnit) World.units[idx]).health > 0 && (World.units[idx].stateFlags & 0x10) == 0
							&& (((GameUnit) World.units[idx]).unitType < 11 || ((GameUnit) World.units[idx]).unitType > 14)
							&& Math.abs(World.units[idx].x - stunX) + Math.abs(World.units[idx].y - stunY) < stunRange) {
						GameUnit victim = (GameUnit) World.units[idx];
						Unit victimUnit = victim;
						victim.stunTicks = stunDuration;
						Unit stunFx = World.spawnUnit(121);
						int[] pos = victimUnit.attachPoint(3, 0);
						stunFx.initMarker(stunDuration, pos[0], pos[1]);
					}
				}

				World.spawnUnit(2).init(stunX, stunY, 28, 8, 512, 6, 0);
				self1.cooldown = World.abilityParam(1, 2);
				return;
			}
			case 2:
				if (announce) {
					World.showLabel(super.x, this.y, 40, 83);
				}

				healNearby();
				return;
			case 3:
				if (announce) {
					World.showLabel(super.x, this.y, 40, 85);
				}

				weapon = 7;
				cooldown = World.abilityParam(3, 2);
				return;
			case 4:
				if (announce) {
					World.showLabel(super.x, this.y, 40, 86);
				}

				buffNearby();
				return;
			case 5: {
				if (announce) {
					World.showLabel(super.x, this.y, 40, 87);
				}

				GameUnit self1 = this;
				int centerX = super.x;
				int centerY = self1.y;
				int shieldRange = World.abilityParam(5, 4);
				int shieldAmount = World.abilityParam(5, 6);
				// Gives a shield to allies in range that have none left, except type 4; the effect
				// object is spawned here and updateUnit keeps it in place.
				for (int idx = 0; idx < 454; idx++) {
					if (World.slotUsed[idx] == 1 && World.units[idx].kind == 5 && ((GameUnit) World.units[idx]).team == self1.team
							&& ((GameUnit) World.units[idx]).health > 0 && ((GameUnit) World.units[idx]).unitType != 4
							&& Math.abs(World.units[idx].x - centerX) + Math.abs(World.units[idx].y - centerY) < shieldRange
							&& ((GameUnit) World.units[idx]).shieldHealth <= 0) {
						GameUnit ally = (GameUnit) World.units[idx];
						new StringBuffer().append("unit type = ").append(ally.unitType);
						ally.shieldHealth = (short) shieldAmount;
						ally.shieldMaxHealth = ally.shieldHealth;
						ally.shieldTick = 0;
						int fxX = ally.x;
						int fxY = ally.bounds[1] + 6;
						ally.shieldEffect = World.spawnUnit(123);
						ally.shieldEffect.initShieldEffect(fxX, fxY);
					}
				}

				self1.cooldown = World.abilityParam(5, 2);
				return;
			}
			case 6: {
				if (announce) {
					World.showLabel(super.x, this.y, 40, 93);
				}

				GameUnit self1 = this;
				// pendingCharge makes updateUnit return the weapon to 1 once the cooldown has
				// dropped far enough.
				pendingCharge = true;
				self1.weapon = 2;
				self1.cooldown = World.abilityParam(6, 2);
				return;
			}
			case 7:
				// Ability 7 only arms when no mark is in progress; beginAttack then places the
				// mark.
				if (statusFlags == 0) {
					if (announce) {
						World.showLabel(super.x, this.y, 40, 96);
					}

					GameUnit self1 = this;
					if (statusFlags == 0) {
						self1.statusFlags |= 1;
					}
					return;
				}
				break;
			case 8:
				if (canCloak && cloakLevel < 16) {
					if (announce) {
						World.showLabel(super.x, this.y, 40, 94);
					}

					disruptNearby();
					return;
				}
				break;
			case 9:
				if (announce) {
					World.showLabel(super.x, this.y, 40, 95);
				}

				// Ability 9 sets the cone-shot flag for the code that fires it and starts the
				// cooldown.
				coneShotReady = true;
				cooldown = World.abilityParam(9, 2);
				break;
			case 10:
				if (announce) {
					World.showLabel(super.x, this.y, 40, 97);
				}

				chainAlert = true;
				weapon = 10;
				cooldown = World.abilityParam(10, 2);
				return;
			default:
				break;
		}
	}

	/**
	 * Sends the unit to its team's leader with rage from power 13, so it keeps moving without
	 * stopping to fight.
	 */
	public final void orderMoveToLeader() {
		int leaderX = World.leaders[team].x;
		int leaderY = World.leaders[team].y;
		rageTimer = World.powerParam(13, 6);
		setAction(2, -1, leaderX, leaderY);
	}

	final void enableTurret() {
		if (unitType != 11 && unitType != 13) {
			return;
		}

		hasTurret = true;
		turretSprite = super.spriteSet;
		// Starting the turret at -1 means alignFacing always takes its turning step and sets the
		// turret animation.
		turretFacing = -1;
		alignFacing();
	}

	/**
	 * Turret types other than 11 and 13 always aim with the turret; types 11 and 13 do so only in
	 * mount mode 1.
	 */
	private boolean isMounted() {
		if (!hasTurret) {
			return false;
		}

		if (unitType != 11 && unitType != 13) {
			return true;
		}

		if (mountMode == 1) {
			return true;
		}

		return false;
	}

	/**
	 * Lets a unit use its ability when off cooldown and when the ability's bit is in
	 * World.enemyTech. Returns true once used.
	 */
	final boolean tryAutoAbility() {
		int ability = World.unitParam(unitType, 30);
		if (cooldown == 0 && ability != -1 && ability != 0 && (1 << ability & World.enemyTech) != 0) {
			int targetTeam = 0;
			int range = 0;
			int healthLimit = 10000;
			switch (ability) {
				case 1:
					targetTeam = 0;
					range = World.abilityParam(ability, 4);
					break;
				case 2:
					targetTeam = 1;
					range = World.abilityParam(ability, 4);
					healthLimit = 300;
					break;
				case 3:
				case 6:
				case 8:
				case 9:
				case 10:
					targetTeam = 0;
					range = fireRange;
					break;
				case 4:
				case 5:
					targetTeam = 1;
					range = World.abilityParam(ability, 4);
					break;
				case 7:
					// Ability 7 is limited across all units to one use per 56 frames through
					// Config.lastAbilityTick.
					if (Config.frame - Config.lastAbilityTick < 56) {
						return false;
					}

					targetTeam = 0;
					range = fireRange;
					break;
				default:
					break;
			}

			// Marked units are skipped. Offensive abilities fire on the first team 0 unit in
			// range, with the label shown only if this unit is seen.
			for (int idx = 0; idx < 64; idx++) {
				if (World.slotUsed[idx] == 1 && ((GameUnit) World.units[idx]).team == targetTeam
						&& ((GameUnit) World.units[idx]).health > 0 && ((GameUnit) World.units[idx]).health < healthLimit
						&& !((GameUnit) World.units[idx]).marked
						&& Math.abs(World.units[idx].x - super.x) + Math.abs(World.units[idx].y - y) < range) {
					// Support abilities (2, 4 and 5) first look for a team 1 unit in their range
					// (under 300 health for the heal).
					if (targetTeam == 0) {
						if (ability == 7) {
							Config.lastAbilityTick = Config.frame;
						}

						if (seen) {
							useAbility(true);
						} else {
							useAbility(false);
						}
						return true;
					}

					// a friendly unit needs support: look for enemies near it instead
					targetTeam = 0;
					// Support abilities retarget: after finding a hurt ally, the scan restarts at
					// slot 0 looking for team 0 units within three times fire range. idx is set to
					// -1 and then incremented.
					range = 3 * fireRange;
					healthLimit = 10000;
					idx = -1;
				}
			}
		}

		return false;
	}

	/**
	 * Chooses between the two bolt styles passed to dispatch.
	 */
	private int boltColor() {
		switch (unitType) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 11:
			case 12:
			case 15:
				return 0;
			default:
				return 1;
		}
	}

	/**
	 * Maps an active ability to its label text id, the same ids useAbility shows; unknown
	 * abilities give 0.
	 */
	static int abilityTextId(int ability) {
		int textId = 0;
		switch (ability) {
			case 1:
				textId = 84;
				break;
			case 2:
				textId = 83;
				break;
			case 3:
				textId = 85;
				break;
			case 4:
				textId = 86;
				break;
			case 5:
				textId = 87;
				break;
			case 6:
				textId = 93;
				break;
			case 7:
				textId = 96;
				break;
			case 8:
				textId = 94;
				break;
			case 9:
				textId = 95;
				break;
			case 10:
				textId = 97;
				break;
			default:
				break;
		}

		return textId;
	}

	/**
	 * Moves the unit to another team, shifting the per-team counts, registration and leader entry
	 * to match.
	 */
	public final void changeTeam(int newTeam) {
		if (team == newTeam) {
			return;
		}

		World.removeCount(5, unitType, team);
		World.addCount(5, unitType, newTeam);
		byte savedSlot = this.ownerSlot;
		selected = false;
		if (team == 0) {
			World.playerUnits--;
			World.unregister(this);
		}

		if (team == 1) {
			World.enemyUnits--;
		}

		// A team 1 unit with an owner slot gives up its place in the ResourceManager group count,
		// which is never taken below zero.
		if (this.ownerSlot > 0 && team == 1) {
			byte slotIndex = this.ownerSlot;
			if (ResourceManager.groupCounts[slotIndex][0] > 0) {
				ResourceManager.groupCounts[slotIndex][0]--;
			}
		}

		// ObjectTable2.updateRuleCounters runs once with health zeroed under the old team and once
		// with health restored under the new team.
		short savedHealth = this.health;
		this.health = 0;
		ObjectTable2.updateRuleCounters(this, super.x, y);
		team = (byte) newTeam;
		if (team == 0) {
			World.playerUnits++;
			World.registerOwner(this, savedSlot);
		}

		if (team == 1) {
			World.enemyUnits++;
		}

		this.health = savedHealth;
		ObjectTable2.updateRuleCounters(this, super.x, y);
		// A leader becomes the new team's entry in World.leaders, and a guarding leader claims its
		// tiles again for the new owner.
		if (unitType == 11 || unitType == 12 || unitType == 13 || unitType == 14) {
			World.leaders[team] = this;
			if (guarding) {
				claimTerritory(true);
				World.refreshArea(super.x, y, 8);
			}
		}
	}
}
