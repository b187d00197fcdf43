/*
 * Runs up to eight tutorial hint slots, each an int row whose column 1 picks the hint type, column
 * 0 marks it active and column 2 holds an owner id. A start method claims the lowest free row
 * through findFreeSlot and writes that type's parameters, and most of them return at once when
 * tutorials are disabled. Each frame, update advances the per-type counters, queues message pages
 * through TextPager while no dialog is open, and clears column 0 once the type's end condition
 * holds. draw reads the same rows, including the blink counter in column 5, to paint boxes and
 * animation frames, and cancelSlot ends slots by owner. initSlots must run first, since every
 * other method indexes slots without a null check.
 */
package unnamed;

/**
 * Queues, updates and draws tutorial hints.
 */
public final class TutorialManager implements Layout {
	/**
	 * Scratch line-break table filled by Log.wrapText for the type 11 overlay; its element 0 is
	 * then handed to Log.drawSpan with start 1.
	 */
	private static short[] buffer = new short[128];

	/** slots[i][0] = active, [1] = type, [2] = owner, [3..] = params, [i][5] = timer/counter. */
	static int[][] slots;

	/**
	 * Reloaded with string 142 on every type 11 draw, so it holds no state between frames.
	 */
	private static ByteText text = new ByteText("");

	// Rectangle highlighted for a unit-watch slot
	public static int cursorX = 0;
	public static int cursorY = 0;
	public static int cursorW = 0;
	public static int cursorH = 0;

	/**
	 * Set during a type 7 draw and read right away; it is recomputed each time, so no value
	 * carries across frames.
	 */
	private static int panelY;

	/**
	 * Builds eight rows of 25 ints, enough for column 22, the highest column any start method
	 * writes, and leaves every slot free with owner 0.
	 */
	static void initSlots() {
		slots = new int[8][];

		for (int i = 0; i < 8; i++) {
			slots[i] = new int[25];
			slots[i][0] = 0;
			slots[i][2] = 0;
		}
	}

	/**
	 * Frees every slot by clearing only the active flag and owner. Other columns keep their old
	 * values until a start method overwrites them. Unlike cancelSlot, it removes no marker units.
	 */
	static void clearSlots() {
		for (int i = 0; i < 8; i++) {
			slots[i][0] = 0;
			slots[i][2] = 0;
		}
	}

	/** Advances tutorial slot timers and checks trigger conditions. */
	static void update() {
		// Only rows with column 0 equal to 1 run. Type 8, and any type above 13, match no case and
		// stay active without changing.
		for (int i = 0; i < 8; i++) {
			if (slots[i][0] == 1) {
				switch (slots[i][1]) {
				case 0: { // delay trigger
					int s = i;
					// startDelay sets [7] to 0, and the counter advances while it is 0. With [6] = 30
					// the slot ends on the update where [5] reaches 31.
					if (slots[s][7] == 0) {
						++slots[s][5];
					}

					if (slots[s][5] > slots[s][6]) {
						slots[s][0] = 0;
						slots[s][2] = 0;
						// Releases the wait flag that startDelay set on Pointer.
						Pointer.waiting = false;
					}
					break;
				}
				case 1: { // marker until a unit reaches the position
					int s = i;
					// Column 5 cycles 0, 1, 2, 3 and back as a blink phase, one step per update.
					++slots[s][5];
					if (slots[s][5] >= 4) {
						slots[s][5] = 0;
					}

					// Column 9 holds a pending page id. It is set to -1 after this first visit
					// whether or not the page was queued, so the page is skipped if a dialog is
					// already open (dialogState not 0).
					if (slots[s][9] >= 0) {
						if (World.dialogState == 0) {
							TextPager.queuePage(slots[s][9], 28, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
						}

						slots[s][9] = -1;
					}

					// Scans unit slots 0 to 63 as GameUnits. The slot ends when any idle unit
					// (subState 0) is within a Manhattan distance under 60 of the target. For
					// example, dx 30 and dy -25 give 55 and end it, while dx 40 and dy 20 give 60
					// and do not.
					for (int j = 0; j < 64; ++j) {
						if (World.slotUsed[j] == 1) {
							GameUnit unit = (GameUnit) World.units[j];
							if (unit.subState == 0) {
								int dx = slots[s][3] - unit.x;
								int dy = slots[s][4] - unit.y;
								if (Math.abs(dx) + Math.abs(dy) < 60) {
									slots[s][0] = 0;
									slots[s][2] = 0;
									if (slots[s][7] != -1) {
										// Removes the spawned marker. -1 means spawnUnit failed,
										// so there is nothing to remove.
										World.removeUnit(World.unitById(slots[s][7]));
									}
									// Leaves only the unit scan; the outer switch case still
									// reaches its own break.
									break;
								}
							}
						}
					}
					break;
				}
				case 2: { // follow message
					int s = i;
					if (slots[s][9] >= 0) {
						if (World.dialogState == 0) {
							TextPager.queuePage(slots[s][9], 28, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
						}

						slots[s][9] = -1;
					}

					++slots[s][5];
					if (slots[s][5] >= 4) {
						slots[s][5] = 0;
					}

					boolean done = false;
					// Pressing fire while Pointer mode is 4 and no drag is in progress dismisses
					// the hint.
					if (Pointer.getMode() == 4) {
						if (Keys.isPressed(Keys.FIRE) && !Pointer.dragging) {
							done = true;
						}
					}

					// Column 18 holds a handle only when startFollow got a positive unitId. If
					// World.unitById no longer resolves it, the slot ends.
					if (slots[s][18] > 0) {
						Unit followed;
						if ((followed = World.unitById(slots[s][18])) == null) {
							done = true;
						} else {
							// If spawning failed, [7] is -1 and there is no marker to move.
							Unit marker = World.unitById(slots[s][7]);
							if (marker != null) {
								marker.x = followed.x;
								// Keeps the marker 16 pixels above the followed unit, the same
								// offset startFollow spawned it with.
								marker.y = followed.y - 16;
							}
							// A kind 5 unit ends the hint at health 0 or below, and a kind 6
							// creature only below 0. Any other kind never ends the hint from this
							// switch.
							switch (followed.kind) {
							case 5:
								if (((GameUnit) followed).health <= 0) {
									done = true;
								}
								break;
							case 6:
								if (((Creature) followed).health < 0) {
									done = true;
								}
								break;
							}
						}
					}

					if (done) {
						slots[s][0] = 0;
						slots[s][2] = 0;
						if (slots[s][7] != -1) {
							World.removeUnit(World.unitById(slots[s][7]));
						}
					}
					break;
				}
				case 3: { // creature count message
					int s = i;
					++slots[s][5];
					if (slots[s][5] >= 4) {
						slots[s][5] = 0;
					}

					if (slots[s][9] >= 0) {
						if (World.dialogState == 0) {
							TextPager.queuePage(slots[s][9], 28, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
						}
						slots[s][9] = -1;
					}

					// Queues the second page once, when the AI panel is in state 2, subState 2,
					// with the watched type selected. It does not end the slot.
					if (slots[s][10] >= 0 && AiState.state == 2) {
						if (AiState.subState == 2 && AiState.selectedType == slots[s][6]) {
							if (World.dialogState == 0) {
								TextPager.queuePage(slots[s][10], 28, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
							}
							slots[s][10] = -1;
						}
					}

					// Counts idle creatures in unit slots 64 to 159 whose buildingType matches
					// column 6. The slot ends once that count exceeds the baseline startCount
					// stored in column 7: a baseline of 2 ends when a third idle creature exists.
					int count = 0;
					for (int j = 64; j < 160; ++j) {
						if (World.slotUsed[j] == 1) {
							Creature creature;
							if ((creature = (Creature) World.units[j]).buildingType == slots[s][6] && creature.subState == 0) {
								++count;
							}
						}
					}

					if (count > slots[s][7]) {
						slots[s][0] = 0;
						slots[s][2] = 0;
					}
					break;
				}
				case 4: { // highlight message
					int s = i;
					// Here column 5 wraps at 2, so AiState.blinkOn flips every second update. The
					// end of the slot sets blinkOn back to true so the blink is not left off.
					++slots[s][5];
					if (slots[s][5] >= 2) {
						slots[s][5] = 0;
						AiState.blinkOn = !AiState.blinkOn;
					}

					if (slots[s][9] >= 0) {
						if (World.dialogState == 0) {
							TextPager.queuePage(slots[s][9], 28, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
						}
						slots[s][9] = -1;
					}

					// Ends as soon as World.lastEvent equals the event id startHighlight stored in
					// column 8.
					if (World.lastEvent == slots[s][8]) {
						slots[s][0] = 0;
						slots[s][2] = 0;
						AiState.blinkOn = true;
					}
					break;
				}
				case 5: { // unit watch message
					int s = i;
					++slots[s][5];
					if (slots[s][5] >= 4) {
						slots[s][5] = 0;
					}

					if (slots[s][9] >= 0) {
						if (World.dialogState == 0) {
							TextPager.queuePage(slots[s][9], 28, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
						}
						slots[s][9] = -1;
					}

					// The completion page is queued once, when list 0's active entry code equals
					// the watched type while the panel is in state 2, subState 1.
					if (slots[s][10] >= 0 && AiState.state == 2 && AiState.subState == 1
							&& AiState.slotCodes[0][AiState.activeSlot[0]] == slots[s][6]) {
						if (World.dialogState == 0) {
							TextPager.queuePage(slots[s][10], 28, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
						}
						slots[s][10] = -1;
					}

					// The slot ends when row 0 of World.placements at the watched index holds
					// anything other than -1.
					if (World.placements[0][slots[s][6]] != -1) {
						slots[s][0] = 0;
						slots[s][2] = 0;
					}
					break;
				}
				case 6: { // unit selection message
					int s = i;
					if (slots[s][9] >= 0) {
						if (World.dialogState == 0) {
							TextPager.queuePage(slots[s][9], 28, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
						}
						slots[s][9] = -1;
					}

					++slots[s][5];
					if (slots[s][5] >= 4) {
						slots[s][5] = 0;
					}

					// Counts selected idle units of the watched unitType in slots 0 to 63; a
					// single one ends the slot.
					int count = 0;
					for (int j = 0; j < 64; ++j) {
						if (World.slotUsed[j] == 1) {
							GameUnit unit;
							if ((unit = (GameUnit) World.units[j]).unitType == slots[s][6] && unit.subState == 0) {
								if (unit.selected) {
									++count;
								}
							}
						}
					}

					if (count > 0) {
						slots[s][0] = 0;
						slots[s][2] = 0;
					}
					break;
				}
				case 7: { // attack message
					int s = i;
					++slots[s][5];
					if (slots[s][5] >= 4) {
						slots[s][5] = 0;
					}

					if (slots[s][9] >= 0) {
						if (World.dialogState == 0) {
							TextPager.queuePage(slots[s][9], 28, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
						}
						slots[s][9] = -1;
					}

					// Panel subState 3 or 4 with targetType equal to column 6 ends the slot,
					// queuing column 10 or column 8 as the page. Each branch first needs its
					// column to be nonnegative.
					if (slots[s][10] >= 0 && AiState.state == 2 && AiState.subState == 3
							&& AiState.targetType == slots[s][6]) {
						if (World.dialogState == 0) {
							TextPager.queuePage(slots[s][10], 28, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
						}
						slots[s][10] = -1;
						slots[s][0] = 0;
						slots[s][2] = 0;
					}

					if (slots[s][8] >= 0 && AiState.state == 2 && AiState.subState == 4
							&& AiState.targetType == slots[s][6]) {
						if (World.dialogState == 0) {
							TextPager.queuePage(slots[s][8], 28, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
						}
						slots[s][8] = -1;
						slots[s][0] = 0;
						slots[s][2] = 0;
					}
					break;
				}
				case 9: { // grid cell hint
					int s = i;
					++slots[s][5];
					if (slots[s][5] >= 4) {
						slots[s][5] = 0;
					}

					// Column 8 is a page queued on the first visit. Columns 9 and 10 are pages
					// queued once, when panel state 7 or state 8 has the cursor on the target
					// cell. The row match adds scrollRow to cursorRow, while the column is
					// compared directly.
					if (slots[s][8] >= 0) {
						if (World.dialogState == 0) {
							TextPager.queuePage(slots[s][8], 28, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
						}
						slots[s][8] = -1;
					}

					if (slots[s][9] >= 0 && AiState.state == 7
							&& AiState.scrollRow + AiState.cursorRow == slots[s][4]
							&& AiState.cursorCol == slots[s][3]) {
						if (World.dialogState == 0) {
							TextPager.queuePage(slots[s][9], 28, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
						}
						slots[s][9] = -1;
					}

					if (slots[s][10] >= 0 && AiState.state == 8
							&& AiState.scrollRow + AiState.cursorRow == slots[s][4]
							&& AiState.cursorCol == slots[s][3]) {
						if (World.dialogState == 0) {
							TextPager.queuePage(slots[s][10], 28, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
						}
						slots[s][10] = -1;
					}

					// Ends once the grid value at row column 4, column column 3 rises above -2,
					// whatever panel state is shown.
					if (AiState.grid[slots[s][4]][slots[s][3]] > -2) {
						slots[s][0] = 0;
						slots[s][2] = 0;
					}
					break;
				}
				case 10: { // arrow hint
					int s = i;
					++slots[s][5];
					if (slots[s][5] >= 4) {
						slots[s][5] = 0;
					}

					if (slots[s][9] >= 0) {
						if (World.dialogState == 0) {
							TextPager.queuePage(slots[s][9], 28, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
						}
						slots[s][9] = -1;
					}

					// Ends when the selected minimap region equals the region stored in column 3.
					if (AiState.selectedRegion == slots[s][3]) {
						slots[s][0] = 0;
						slots[s][2] = 0;
					}
					break;
				}
				case 11: { // message box sequence
					int s = i;
					// [17] is the step: 0 queues the first message once unpaused, 1 and 2 queue
					// fixed pages 143 and 144 while paused, and 12 waits for the pager to finish.
					int step = slots[s][17];
					// Advances the unit whose handle is in column 7 each frame, when
					// World.unitById resolves it.
					Unit marker;
					if ((marker = World.unitById(slots[s][7])) != null) {
						marker.update();
					}

					switch (step) {
					case 0:
						if (!World.paused && slots[s][9] >= 0 && World.dialogState == 0) {
							TextPager.queuePage(slots[s][9], 28, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
							slots[s][9] = -1;
							slots[s][17] = 1;
						}
						break;
					case 1:
						if (World.paused) {
							if (World.dialogState == 0) {
								TextPager.queuePage(143, 28, -1, -1, -1, -1,
										-1, 6, 32, 8, 0, false);
								// Resetting column 5 restarts the counter with each fixed page.
								slots[s][5] = 0;
								slots[s][17] = 2;
							}
							break;
						}
						break;
					case 2:
						if (World.paused) {
							if (World.dialogState == 0) {
								TextPager.queuePage(144, 28, -1, -1, -1, -1,
										-1, 6, 32, 8, 0, false);
								slots[s][5] = 0;
								slots[s][17] = 12;
							}
							break;
						}
						break;
					// Ends once TextPager.needsRedraw is true. Only menuLocked and hudLocked are
					// released here; the other flags startMessageBox set are left as they are. The
					// debug buffer built just below is never output.
					case 12:
						StringBuffer debug;
						(debug = new StringBuffer())
								.append("MsgBox._finishedCurrentMessage = ");
						debug.append(TextPager.needsRedraw);
						if (TextPager.needsRedraw) {
							slots[s][0] = 0;
							World.menuLocked = false;
							World.hudLocked = false;
						}
						break;
					}
					break;
				}
				case 12: { // wait for key 5 script step
					int s = i;
					// Step 0 shows the first message, step 1 waits for key 5, and step 2 shows the
					// second message, then frees the slot and signals scriptDone.
					switch (slots[s][17]) {
					case 0:
						if (World.dialogState == 0) {
							TextPager.queuePage(slots[s][9], 28, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
							slots[s][17] = 1;
						}
						break;
					case 1:
						new StringBuffer().append(" Level._b5IsPressed = ").append(World.key5Pressed);
						if (World.key5Pressed) {
							slots[s][17] = 2;
						}
						break;
					case 2:
						if (World.dialogState == 0) {
							TextPager.queuePage(slots[s][10], 28, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
							slots[s][17] = 1;
							slots[s][0] = 0;
							World.scriptDone = true;
						}
					}
					break;
				}
				case 13: // unit order hint
					// Type 13 runs its own step machine, kept in column 17.
					updateOrderHint(i);
					break;
				}
			}
		}
	}

	/** Draws the active tutorial slot overlays. */
	static void draw(Painter canvas) {
		// Reads slot columns and panel state only; besides painting, it changes nothing but
		// panelY.
		for (int i = 0; i < 8; i++) {
			if (slots[i][0] == 1) {
				switch (slots[i][1]) {
				case 3: {
					Painter cv = canvas;
					int s = i;
					// The type 3 pointer shows only on panel state 2 with list 0 active, and not
					// in subState 2 or 5.
					if (AiState.state != 2 || AiState.subState == 2 || AiState.activeList != 0
							|| AiState.subState == 5) break;
					byte activePos = AiState.activeSlot[0];
					byte firstSlot = AiState.firstVisible[0];
					byte[] codes = AiState.slotCodes[0];
					int iconY = 99;
					byte lastUsable = AiState.slotCount[0];
					boolean found = false;

					// Entry codes match either the type itself or the type plus 50. The active
					// entry's y is 99 plus 39 per row below the first visible one: activePos 4
					// with firstSlot 2 gives 177.
					if (activePos != -1 && (codes[activePos] == slots[s][6] || codes[activePos] - 50 == slots[s][6])) {
						int activeY = 99 + (activePos - firstSlot) * 39;
						found = true;
						if (slots[s][5] <= 0 || AiState.subState == 2 || AiState.subState == 5) break;
						drawPointerAt(s, activeY, cv);
						break;
					}

					// Walks the visible window from y 99 in 39-pixel steps. Only the first
					// matching entry gets the pointer.
					for (int sc = firstSlot; sc < firstSlot + Config.visibleSlots; sc++) {
						if ((codes[sc] == slots[s][6] || codes[sc] - 50 == slots[s][6]) && !found) {
							found = true;
							if (slots[s][5] > 0 && AiState.subState != 2 && AiState.subState != 5) {
								drawPointerBelow(s, iconY, cv);
							}
						}
						iconY += 39;
					}

					// When no entry matched, the watched type is compared with code values. A type
					// below the first visible code draws the top marker. A type at or beyond the
					// code just past the window draws the bottom marker, but only if more usable
					// entries exist past the window.
					if (!found && slots[s][6] < codes[firstSlot] && slots[s][5] > 0) {
						drawMarkerTop(s, cv);
					}
					if (!found && firstSlot + Config.visibleSlots < lastUsable
							&& slots[s][6] >= codes[firstSlot + Config.visibleSlots] && slots[s][5] > 0) {
						drawMarkerBottom(s, cv);
					}
					break;
				}
				case 5: {
					Painter cv = canvas;
					int s = i;
					if (AiState.state != 2) {
						if (AiState.state != 1) break;
						// Column 5 cycles 0 to 3, so the box is lit only on the update where it
						// reaches 3. The box sits 59 pixels above the bottom of the view at its
						// right edge.
						boolean lit = slots[s][5] > 2;
						cv.setColor(lit ? 0x00FFFFFF : 0x00FF0000);
						cv.drawRect(Config.viewWidth - 22, Config.viewTop + Config.viewHeight - 20 - 16 - 22 - 1, 22, 22);
						break;
					}

					if (AiState.subState != 1 && AiState.subState != 2 && AiState.activeList == 0) {
						byte activePos = AiState.activeSlot[0];
						byte firstSlot = AiState.firstVisible[0];
						byte[] codes = AiState.slotCodes[0];
						int iconY = 99;
						boolean found = false;

						if (activePos != -1 && (codes[activePos] == slots[s][6] || codes[activePos] - 50 == slots[s][6])) {
							found = true;
							drawPointerAt(s, 99 + (activePos - firstSlot) * 39, cv);
						} else {
							for (int sc = firstSlot; sc < firstSlot + Config.visibleSlots; sc++) {
								if ((codes[sc] == slots[s][6] || codes[sc] - 50 == slots[s][6]) && !found) {
									found = true;
									drawPointerBelow(s, iconY, cv);
								}
								iconY += 39;
							}
						}

						// Unlike type 3, the watched type is compared with the window's index
						// range, firstSlot up to firstSlot plus visibleSlots, rather than with
						// code values.
						if (!found && slots[s][6] < firstSlot && slots[s][5] > 0) {
							drawMarkerTop(s, cv);
						}
						if (!found && slots[s][6] >= firstSlot + Config.visibleSlots && slots[s][5] > 0) {
							drawMarkerBottom(s, cv);
						}
					}

					// In subState 1 the cursor rectangle is drawn only when column 8 is 1 to 6 and
					// the active entry of the active list is the watched type. The loop serves
					// only as that range check.
					if (AiState.subState == 1) {
						int order = slots[s][8];
						int type = slots[s][6];
						if (order > 0 && type == AiState.slotCodes[AiState.activeList][AiState.activeSlot[AiState.activeList]]) {
							for (int k = 1; k < 7; ++k) {
								if (k == order) {
									if (slots[s][5] > 0) {
										cv.setColor(16776960);
										cv.drawRect(cursorX, cursorY, cursorW, cursorH);
									}
									break;
								}
							}
						}
					}
					break;
				}
				case 6: {
					int s = i;
					// Marks every idle, unselected unit of the watched type 24 pixels above its
					// screen position, found by subtracting the camera scroll and adding viewTop.
					// Frames 2 and 3 of animation 11 alternate as column 5 passes 2. Nothing is
					// drawn unless the panel is in state 1.
					Anim anim = ObjectTable.slots[11];

					for (int j = 0; j < 64; ++j) {
						GameUnit unit;
						if (World.slotUsed[j] == 1 && (unit = (GameUnit) World.units[j]).unitType == slots[s][6]
								&& unit.subState == 0 && !unit.selected) {
							int sx = 0 + unit.x - Camera2.scrollX;
							int sy = Config.viewTop + unit.y - Camera2.scrollY;
							if (AiState.state == 1) {
								if (slots[s][5] > 2) {
									anim.drawFrame(2, sx, sy - 24, 0);
								} else {
									anim.drawFrame(3, sx, sy - 24, 0);
								}
							}
						}
					}
					break;
				}
				case 7: {
					Painter cv = canvas;
					int s = i;
					int target = slots[s][6];
					if (AiState.state != 2) {
						// In panel state 1 the box shows only while lockState for the target is 0.
						// It sits 135 pixels above the view bottom, or 97 when sideA is 0.
						if (AiState.state != 1 || AiState.lockState[target] != 0) break;
						boolean lit = slots[s][5] > 2;
						cv.setColor(lit ? 0x00FFFFFF : 0x00FF0000);
						panelY = Config.viewTop + Config.viewHeight - 20 - 16 - 22 - 1 - 76;
						if (World.sideA == 0) {
							panelY = Config.viewTop + Config.viewHeight - 20 - 16 - 22 - 1 - 38;
						}
						cv.drawRect(Config.viewWidth - 22, panelY, 22, 22);
						break;
					}

					// Type 7 works on list 1 and hides its pointer in subStates 3 and 4, the
					// subStates that end the slot in update.
					if (AiState.subState == 3 || AiState.subState == 4 || AiState.activeList != 1) break;
					byte activePos = AiState.activeSlot[1];
					byte firstSlot = AiState.firstVisible[1];
					byte[] codes = AiState.slotCodes[1];
					int iconY = 99;
					boolean found = false;

					if (activePos != -1 && (codes[activePos] == slots[s][6] || codes[activePos] - 50 == slots[s][6])) {
						int activeY = 99 + (activePos - firstSlot) * 39;
						found = true;
						drawPointerAt(s, activeY, cv);
					} else {
						for (int sc = firstSlot; sc < firstSlot + Config.visibleSlots; sc++) {
							if ((codes[sc] == target || codes[sc] - 50 == target) && !found) {
								found = true;
								drawPointerBelow(s, iconY, cv);
							}
							iconY += 39;
						}
					}

					// As in type 5, the fallback markers compare the target with the window's
					// index range.
					if (!found && target < firstSlot && slots[s][5] > 0) {
						drawMarkerTop(s, cv);
					}
					if (!found && target >= firstSlot + Config.visibleSlots && slots[s][5] > 0) {
						drawMarkerBottom(s, cv);
					}
					break;
				}
				case 9: {
					Painter cv = canvas;
					int s = i;
					if (AiState.state == 7 || AiState.state == 8) {
						// Panel state 8 draws nothing for a grid hint; only state 7 does.
						if (AiState.state != 7) break;
						// count starts at 1 and adds each row from cursorRow up to the target
						// whose tile, read at index y - 1, is in tileMask. For example, cursorRow
						// 0, target row 3, and three masked tiles give 4, which draws the down
						// arrow at 638.
						int count = 1;
						if (slots[s][4] > AiState.cursorRow) {
							for (int y = AiState.cursorRow + 1; y < slots[s][4] + 1; y++) {
								byte tile = AiState.tileRows[0][World.stage][y - 1];
								if ((AiState.tileMask[0] & 1 << tile) != 0) count++;
							}
						}
						// A target row above the cursor draws only the up arrow (frame 3 of
						// animation 41).
						if (slots[s][4] < AiState.cursorRow) {
							ObjectTable.slots[41].drawFrame(3, 220, 57, 0);
							break;
						}
						if (count > 3) {
							ObjectTable.slots[41].drawFrame(2, 220, 234, 0);
							break;
						}
						if (slots[s][5] > 2) {
							// activeRow counts masked rows to place the box. From cursorRow 0 it
							// starts at 0 and reads from index 0; otherwise it starts at -1 and
							// reads from cursorRow - 1. With cursorRow 0, target row 2 and both
							// rows masked, activeRow is 2, so the box top is 75 + 124 - 1 = 198.
							// Column 0 puts its left edge at 50 + 65 - 19 = 96.
							int activeRow = -1;
							int y;
							if (AiState.cursorRow == 0) {
								activeRow = 0;
								y = 1;
							} else {
								y = AiState.cursorRow;
							}
							for (; y < slots[s][4] + 1; y++) {
								byte tile = AiState.tileRows[0][World.stage][y - 1];
								if ((AiState.tileMask[0] & 1 << tile) != 0) activeRow++;
							}
							cv.setColor(16776960);
							cv.drawRect(50 + (slots[s][3] + 1) * 65 - 19, 75 + activeRow * 62 - 1, 37, 37);
						}
						break;
					}

					if (AiState.state != 1) break;
					boolean lit = slots[s][5] > 2;
					cv.setColor(lit ? 0x00FFFFFF : 0x00FF0000);
					// Outside the grid screens, the box blinks 211 pixels above the view bottom at
					// its right edge.
					cv.drawRect(Config.viewWidth - 22, Config.viewTop + Config.viewHeight - 20 - 16 - 22 - 1 - 152, 22, 22);
					break;
				}
				case 10: {
					Painter cv = canvas;
					int s = i;
					if (AiState.state == 6) {
						int boardW = Config.screenWidth - 20;
						int boardH = Config.screenHeight - 100 - 20;
						int mapW = TileMap.cols;
						int mapH = TileMap.rows;
						// Scale is in thousandths and takes the smaller of the width and height
						// ratios so the whole map fits. For example, a 220 by 200 board with a 64
						// by 64 map gives ratios 3437 and 3125, so scale is 3125 and the map shows
						// at 200 by 200.
						int scale = (boardW * 1000 / mapW <= boardH * 1000 / mapH) ? boardW * 1000 / mapW : boardH * 1000 / mapH;
						int displayW = mapW * scale / 1000;
						int displayH = mapH * scale / 1000;
						int boardX = (Config.screenWidth - displayW) / 2;
						int boardY = 20 + (boardH - displayH) / 2;
						int dx = 0;
						int dy = 0;
						// Regions 1–9 select one of a 3×3 grid of thirds in reading order.
						// The box is grown by 5 pixels on each side.
						switch (slots[s][3]) {
						case 1: dx = 0; dy = 0; break;
						case 2: dx = displayW / 3; dy = 0; break;
						case 3: dx = (displayW << 1) / 3; dy = 0; break;
						case 4: dx = 0; dy = displayH / 3; break;
						case 5: dx = displayW / 3; dy = displayH / 3; break;
						case 6: dx = (displayW << 1) / 3; dy = displayH / 3; break;
						case 7: dx = 0; dy = (displayH << 1) / 3; break;
						case 8: dx = displayW / 3; dy = (displayH << 1) / 3; break;
						case 9: dx = (displayW << 1) / 3; dy = (displayH << 1) / 3; break;
						}
						// Any region outside 1 to 9 keeps offsets 0, the same box as region 1.
						dx -= 5;
						dy -= 5;
						cv.setColor(16776960);
						// Drawn only on even frames, so the box blinks at half the frame rate.
						if (Config.frame % 2 == 0) {
							cv.drawRect(dx + boardX, dy + boardY, displayW / 3 + 10, displayH / 3 + 10);
						}
						break;
					}

					if (AiState.state != 1) break;
					// In panel state 1 an arrow from animation 42 is drawn at the bottom centre,
					// switching between frames 20 and 21 as column 5 passes 2.
					Anim anim = ObjectTable.slots[42];
					if (slots[s][5] > 2) {
						anim.drawFrame(20, Config.screenWidth >> 1, Config.screenHeight, 0);
					} else {
						anim.drawFrame(21, Config.screenWidth >> 1, Config.screenHeight, 0);
					}
					break;
				}
				case 11: {
					Painter cv = canvas;
					int s = i;
					// Draws nothing while paused or off panel state 1. String 142 is wrapped to
					// half the screen width plus 50 and drawn centred, 23 pixels above the bottom.
					if (World.paused || AiState.state != 1) break;
					Log.setAsset(Config.fonts[0]);
					Log.loadString(142, text);
					Log.wrapText(text, buffer, (Config.screenWidth >> 1) + 50, (short) 124);
					Log.drawSpan(text, buffer, 1, buffer[0], Config.screenWidth >> 1, Config.screenHeight - 23, 33);
					// Lit on the first three of every ten frames, and only while the step in
					// column 17 is below 7: steps 0 to 2, not the final wait step 12.
					boolean lit = (Config.frame % 10) < 3 && slots[s][17] < 7;
					cv.setColor(lit ? 0x00FFFFFF : 0x00FF0000);
					cv.drawRect(Config.viewWidth - 22, Config.viewTop + Config.viewHeight - 20 - 16 - 22 - 1, 22, 22);
					break;
				}
				case 13: {
					Painter cv = canvas;
					int s = i;
					switch (slots[s][17]) {
					// Step 4 alternates frames 10 and 11 of animation 42 every two frames, just
					// left of the bottom centre.
					case 4: {
						Anim anim = ObjectTable.slots[42];
						if (Config.frame / 2 % 2 == 0) {
							anim.drawFrame(10, (Config.screenWidth >> 1) - 11, Config.screenHeight - 22, 0);
						} else {
							anim.drawFrame(11, (Config.screenWidth >> 1) - 11, Config.screenHeight - 22, 0);
						}
						break;
					}
					case 5: {
						// Converts the pointer to screen coordinates and clamps it to x 32 to
						// viewWidth - 96 and y 96 up to a bottom limit. That limit leaves room for
						// ORDER_ROWS rows of 19 pixels below it.
						int x0 = 0;
						int mx = x0 + Pointer.x - Camera2.scrollX;
						int my = Config.viewTop + Pointer.y - Camera2.scrollY;

						if (mx < 32) {
							mx = 32;
						}

						if (mx > Config.viewWidth - 96) {
							mx = Config.viewWidth - 96;
						}

						if (my < 96) {
							my = 96;
						}

						if (my > Config.viewHeight - (Log.lineHeight() >> 1) - 22 - 19 * AiState.ORDER_ROWS) {
							my = Config.viewHeight - (Log.lineHeight() >> 1) - 22 - 19 * AiState.ORDER_ROWS;
						}

						// The box width is the width of string 72 plus half a line height, centred
						// 36 pixels right of the pointer. It covers order row column 8 minus 1,
						// each row 19 pixels lower.
						int len = Log.lineWidth(Log.loadString(72, Config.scratchText));
						len += Log.lineHeight() >> 1;
						cv.setColor(52224);
						if (Config.frame / 2 % 2 == 0) {
							int row = slots[s][8] - 1;
							cv.drawRect(mx + 36 - (len >> 1), my + (Log.lineHeight() >> 1) + 0 + 22 + 19 * row, len, Log.lineHeight() - 3);
						}
						break;
					}
					default:
						break;
					}
					break;
				}
				}
			}
		}
	}

	/** Cancels all tutorial slots owned by the given owner ID. */
	static void cancelSlot(int owner) {
		for (int i = 0; i < 8; i++) {
			// Owner 0 also matches slots started by startKey5Wait, startMessageBox and
			// startOrderHint, so cancelSlot(0) ends those too.
			if (slots[i][2] == owner) {
				slots[i][0] = 0;
				slots[i][2] = 0;
				// Only types 1 and 2 spawn a marker unit, so only they call removeUnit, and only
				// when the stored handle is not -1. Every slot with a matching owner is ended, not
				// just the first.
				switch (slots[i][1]) {
				case 1:
				case 2:
					if (slots[i][7] != -1) {
						World.removeUnit(World.unitById(slots[i][7]));
					}
					continue;
				}
			}
		}
	}

	/** Returns the first inactive slot index, or -1 if none available. */
	private static int findFreeSlot() {
		// Lowest free index wins. A start call that gets -1 does nothing, so with all eight slots
		// busy a new hint is dropped.
		for (int i = 0; i < 8; i++) {
			if (slots[i][0] == 0) {
				return i;
			}
		}
		return -1;
	}

	/** Type 0: timer delay. */
	static void startDelay(int owner, int duration) {
		// When tutorials are disabled no slot is taken and Pointer.waiting is left unchanged.
		if (!Config.tutorialsEnabled) return;

		int idx;
		if ((idx = findFreeSlot()) >= 0) {
			slots[idx][0] = 1;
			slots[idx][2] = owner;
			slots[idx][1] = 0;
			slots[idx][5] = 0;
			slots[idx][6] = duration;
			// With [7] at 0 the type 0 timer advances; see update case 0.
			slots[idx][7] = 0;
			// Stays true until update case 0 ends this slot.
			Pointer.waiting = true;
		}
	}

	/** Type 1: marker at a map position. */
	static void startTargetSpawn(int owner, int tx, int ty, int messageId) {
		if (!Config.tutorialsEnabled) return;

		int idx;
		if ((idx = findFreeSlot()) >= 0) {
			slots[idx][0] = 1;
			slots[idx][2] = owner;
			slots[idx][1] = 1;
			slots[idx][5] = 0;
			slots[idx][3] = tx;
			slots[idx][4] = ty;
			slots[idx][9] = messageId;
			Unit marker;
			// Spawns a kind 2 marker at the target. Its handle goes in column 7, or -1 if spawning
			// failed, which update and cancelSlot check before removing it.
			if ((marker = World.spawnUnit(2)) != null) {
				marker.init(tx, ty, 11, 0, 0, 2, 0);
				slots[idx][7] = marker.handle();
			} else {
				slots[idx][7] = -1;
			}
		}
	}

	/** Type 2: follow unit or position. */
	static void startFollow(int owner, int tx, int ty, int messageId, int unitId) {
		if (!Config.tutorialsEnabled) return;

		int idx;
		if ((idx = findFreeSlot()) >= 0) {
			slots[idx][0] = 1;
			slots[idx][2] = owner;
			slots[idx][1] = 2;
			slots[idx][18] = unitId;
			slots[idx][3] = tx;
			slots[idx][4] = ty;
			Unit unit;
			// With a positive unitId, findUnit(-1, unitId) must succeed, or the slot is released
			// again and nothing spawns. The hint then starts at the unit's position, and column 18
			// holds its handle rather than the id.
			if (unitId > 0) {
				if ((unit = World.findUnit(-1, unitId)) == null) {
					slots[idx][0] = 0;
					slots[idx][2] = 0;
					return;
				}

				slots[idx][3] = unit.x;
				slots[idx][4] = unit.y;
				slots[idx][18] = unit.handle();
			}

			slots[idx][9] = messageId;
			slots[idx][5] = 0;
			if ((unit = World.spawnUnit(2)) != null) {
				// The marker starts 16 pixels above the start point, matching the offset update
				// keeps while following.
				unit.init(slots[idx][3], slots[idx][4] - 16, 12, 6, 0, 4, 0);
				slots[idx][7] = unit.handle();
			} else {
				slots[idx][7] = -1;
			}
		}
	}

	/** Type 4: blinks until the given event occurs. */
	static void startHighlight(int owner, int eventId, int messageId) {
		if (!Config.tutorialsEnabled) return;

		int idx;
		// Stores only the event id to wait for and the page to queue on the first update.
		if ((idx = findFreeSlot()) >= 0) {
			slots[idx][0] = 1;
			slots[idx][2] = owner;
			slots[idx][1] = 4;
			slots[idx][8] = eventId;
			slots[idx][9] = messageId;
		}
	}

	/** Type 3: count den creatures of a type. */
	static void startCount(int owner, int creatureType, int inactiveMessage, int completeMessage) {
		if (!Config.tutorialsEnabled) return;

		int idx;
		if ((idx = findFreeSlot()) >= 0) {
			slots[idx][0] = 1;
			slots[idx][2] = owner;
			slots[idx][1] = 3;
			slots[idx][5] = 0;
			slots[idx][6] = creatureType;
			slots[idx][9] = inactiveMessage;
			slots[idx][10] = completeMessage;
			// The baseline counts idle creatures of the type right now. Update case 3 ends the
			// slot only when the count rises above it.
			int count = 0;

			for (int j = 64; j < 160; ++j) {
				if (World.slotUsed[j] == 1) {
					Creature creature;
					if ((creature = (Creature) World.units[j]).buildingType == creatureType
							&& creature.subState == 0) {
						++count;
					}
				}
			}

			slots[idx][7] = count;
			// Switches the AI panel to list 0 and, in panel state 2, returns any nonzero subState
			// to 0.
			AiState.activeList = 0;
			if (AiState.state == 2 && AiState.subState != 0) {
				AiState.setSubState(0);
			}
		}
	}

	/** Type 9: highlights a grid cell. */
	static void startGridHint(int owner, int col, int row, int firstMessageId, int messageId, int completeMessageId) {
		if (!Config.tutorialsEnabled) return;

		int idx;
		if ((idx = findFreeSlot()) >= 0) {
			slots[idx][0] = 1;
			slots[idx][2] = owner;
			slots[idx][1] = 9;
			slots[idx][5] = 0;
			slots[idx][3] = col;
			slots[idx][4] = row;
			slots[idx][8] = firstMessageId;
			slots[idx][9] = messageId;
			slots[idx][10] = completeMessageId;
		}
	}

	/** Type 10: arrow hint at a minimap region. */
	static void startArrowHint(int owner, int region, int messageId) {
		if (!Config.tutorialsEnabled) return;

		int idx;
		if ((idx = findFreeSlot()) >= 0) {
			slots[idx][0] = 1;
			slots[idx][2] = owner;
			slots[idx][1] = 10;
			slots[idx][5] = 0;
			slots[idx][9] = messageId;
			slots[idx][3] = region;
		}
	}

	/** Type 5: watch a creature type in a den. */
	static void startUnitWatch(int owner, int creatureType, int unitCount, int inactiveMessage, int completeMessage) {
		if (!Config.tutorialsEnabled) return;

		int idx;
		if ((idx = findFreeSlot()) >= 0) {
			slots[idx][0] = 1;
			slots[idx][2] = owner;
			slots[idx][1] = 5;
			slots[idx][5] = 0;
			slots[idx][6] = creatureType;
			slots[idx][8] = unitCount;
			slots[idx][9] = inactiveMessage;
			slots[idx][10] = completeMessage;
			// Counts idle units of the type in slots 0 to 63 into column 7.
			int count = 0;

			for (int j = 0; j < 64; ++j) {
				if (World.slotUsed[j] == 1) {
					GameUnit unit;
					if ((unit = (GameUnit) World.units[j]).unitType == creatureType
							&& unit.subState == 0) {
						++count;
					}
				}
			}

			slots[idx][7] = count;
			AiState.activeList = 0;
			// AiState.requiredCount is set only for a positive unit count; otherwise its earlier
			// value stays.
			if (slots[idx][8] > 0) {
				AiState.requiredCount = slots[idx][8];
			}

			// SubStates 1 and 5 in panel state 2 are reset to 0; other subStates are left alone.
			if (AiState.state == 2 && AiState.subState == 1) {
				AiState.setSubState(0);
			}

			if (AiState.state == 2 && AiState.subState == 5) {
				AiState.setSubState(0);
			}
		}
	}

	/** Type 6: waits until a unit of the given type is selected. */
	static void startCheck(int owner, int creatureType, int messageId) {
		if (!Config.tutorialsEnabled) return;

		int idx;
		// Update case 6 ends this slot once any idle unit of the type is selected.
		if ((idx = findFreeSlot()) >= 0) {
			slots[idx][0] = 1;
			slots[idx][2] = owner;
			slots[idx][5] = 0;
			slots[idx][1] = 6;
			slots[idx][6] = creatureType;
			slots[idx][9] = messageId;
		}
	}

	/** Type 7: watch a den AI for attack by type. */
	static void startAttack(int owner, int denCol, int inactiveMessage, int completeMessage, int aggressorType) {
		if (!Config.tutorialsEnabled) return;

		int idx;
		if ((idx = findFreeSlot()) >= 0) {
			slots[idx][0] = 1;
			slots[idx][2] = owner;
			slots[idx][1] = 7;
			slots[idx][5] = 0;
			slots[idx][6] = denCol;
			slots[idx][9] = inactiveMessage;
			slots[idx][10] = completeMessage;
			slots[idx][8] = aggressorType;
			// Selects list 1. In panel state 2, subStates 3 and 4 (the ones update case 7 treats
			// as completion) are reset to 0.
			AiState.activeList = 1;
			if (AiState.state == 2 && (AiState.subState == 3 || AiState.subState == 4)) {
				AiState.setSubState(0);
			}
		}
	}

	/** Type 12: wait for key 5 and show two messages. */
	static void startKey5Wait(int firstMessage, int secondMessage) {
		// Runs even when tutorials are disabled and uses owner 0. Clearing scriptDone and
		// key5Pressed makes step 1 wait for a fresh press.
		int idx;
		if ((idx = findFreeSlot()) >= 0) {
			slots[idx][0] = 1;
			slots[idx][2] = 0;
			slots[idx][1] = 12;
			slots[idx][5] = 0;
			slots[idx][6] = 0;
			slots[idx][9] = firstMessage;
			slots[idx][10] = secondMessage;
			slots[idx][17] = 0;
			World.scriptDone = false;
			World.key5Pressed = false;
		}
	}

	/** Type 11: message box sequence with up to five messages and three units. */
	static void startMessageBox(int message0, int message1, int message2, int message3,
			int message4, int red, int blue, int green,
			int unit0, int unit1, int unit2) {
		// The slot index is looked up before the debug strings are built. Those buffers are never
		// output, so they have no effect on state.
		int slot = findFreeSlot();
		StringBuffer debug;
		(debug = new StringBuffer()).append(" Tutorial index = ");
		debug.append(slot);
		(debug = new StringBuffer()).append(" message0 = ");
		debug.append(message0);
		debug.append(" message1 = ");
		debug.append(message1);
		debug.append(" message2 = ");
		debug.append(message2);
		debug.append(" message3 = ");
		debug.append(message3);
		debug.append(" message4 = ");
		debug.append(message4);
		// Runs even when tutorials are disabled. It sets five World lock flags, and stores
		// messages in columns 9 to 12 and 19, colours in 20 to 22, units in 14 to 16, and step 0
		// in column 17.
		if (slot >= 0) {
			slots[slot][0] = 1;
			slots[slot][2] = 0;
			slots[slot][1] = 11;
			slots[slot][5] = 0;
			slots[slot][6] = 0;
			World.tutorialActive = true;
			World.inputLocked = true;
			World.scrollLocked = true;
			World.menuLocked = true;
			World.hudLocked = true;
			slots[slot][9] = message0;
			(debug = new StringBuffer()).append(" message0 = ");
			debug.append(slots[slot][9]);
			debug.append(" message1 = ");
			debug.append(slots[slot][10]);
			debug.append(" message2 = ");
			debug.append(slots[slot][11]);
			debug.append(" message3 = ");
			debug.append(slots[slot][12]);
			debug.append(" message4 = ");
			debug.append(slots[slot][19]);
			slots[slot][10] = message1;
			(debug = new StringBuffer()).append(" message0 = ");
			debug.append(slots[slot][9]);
			debug.append(" message1 = ");
			debug.append(slots[slot][10]);
			debug.append(" message2 = ");
			debug.append(slots[slot][11]);
			debug.append(" message3 = ");
			debug.append(slots[slot][12]);
			debug.append(" message4 = ");
			debug.append(slots[slot][19]);
			slots[slot][11] = message2;
			(debug = new StringBuffer()).append(" message0 = ");
			debug.append(slots[slot][9]);
			debug.append(" message1 = ");
			debug.append(slots[slot][10]);
			debug.append(" message2 = ");
			debug.append(slots[slot][11]);
			debug.append(" message3 = ");
			debug.append(slots[slot][12]);
			debug.append(" message4 = ");
			debug.append(slots[slot][19]);
			slots[slot][12] = message3;
			(debug = new StringBuffer()).append(" message0 = ");
			debug.append(slots[slot][9]);
			debug.append(" message1 = ");
			debug.append(slots[slot][10]);
			debug.append(" message2 = ");
			debug.append(slots[slot][11]);
			debug.append(" message3 = ");
			debug.append(slots[slot][12]);
			debug.append(" message4 = ");
			debug.append(slots[slot][19]);
			slots[slot][19] = message4;
			(debug = new StringBuffer()).append(" message0 = ");
			debug.append(slots[slot][9]);
			debug.append(" message1 = ");
			debug.append(slots[slot][10]);
			debug.append(" message2 = ");
			debug.append(slots[slot][11]);
			debug.append(" message3 = ");
			debug.append(slots[slot][12]);
			debug.append(" message4 = ");
			debug.append(slots[slot][19]);
			slots[slot][20] = red;
			slots[slot][21] = blue;
			slots[slot][22] = green;
			slots[slot][14] = unit0;
			slots[slot][15] = unit1;
			slots[slot][16] = unit2;
			slots[slot][17] = 0;
			(debug = new StringBuffer()).append(" unit0 = ");
			debug.append(slots[slot][14]);
			debug.append(" uni1=");
			debug.append(slots[slot][15]);
			debug.append(" unit2=");
			debug.append(slots[slot][16]);
		}
	}

	/** Draws a highlight box at the active entry of the slot bar. */
	private static void drawPointerAt(int s, int y, Painter cv) {
		// Each pointer helper draws only while column 5 is above 0, as a box relative to
		// Config.panelX. This one is offset 24 pixels left, the others 11, and the 32-pixel boxes
		// are centred vertically on y.
		if (slots[s][5] > 0) {
			cv.setColor(16776960);
			cv.drawRect(Config.panelX - 24, y - 16, 32, 32);
		}
	}

	/** Draws a highlight box at a visible entry of the slot bar. */
	private static void drawPointerBelow(int s, int y, Painter cv) {
		if (slots[s][5] > 0) {
			cv.setColor(16776960);
			cv.drawRect(Config.panelX - 11, y - 16, 32, 32);
		}
	}

	/** Draws a marker at the top of the slot bar. */
	private static void drawMarkerTop(int s, Painter cv) {
		if (slots[s][5] > 0) {
			cv.setColor(16776960);
			cv.drawRect(Config.panelX - 11, 75, 28, 8);
		}
	}

	/** Draws a marker at the bottom of the slot bar. */
	private static void drawMarkerBottom(int s, Painter cv) {
		if (slots[s][5] > 0) {
			cv.setColor(16776960);
			cv.drawRect(Config.panelX - 11, Config.panelBottom, 28, 8);
		}
	}

	/** Type 13: points the player at a unit and at the order to give it. */
	static void startOrderHint(int messageId1, int messageId2, int messageId3,
			int actionCode, int mode) {
		int idx;
		if ((idx = findFreeSlot()) >= 0) {
			// Runs even when tutorials are disabled, with owner 0. Column 14 is the action code
			// that finds the unit, column 8 the action it must be given, and column 17 the step.
			slots[idx][0] = 1;
			slots[idx][2] = 0;
			slots[idx][1] = 13;
			slots[idx][5] = 0;
			slots[idx][6] = 0;
			slots[idx][9] = messageId1;
			slots[idx][10] = messageId2;
			slots[idx][11] = messageId3;
			slots[idx][14] = actionCode;
			slots[idx][8] = mode;
			slots[idx][17] = 0;
		}
	}

	/** Runs the sub-states for the type-13 order-hint slot. */
	private static void updateOrderHint(int i) {
		// Steps run in order: 0 queues the first page, 1 aims the camera at the unit, 2 spawns a
		// marker once the scroll settles, 3 waits for selection, 4 waits for panel state 3, and 5
		// waits for the chosen action.
		switch (slots[i][17]) {
		case 0:
			// Step 0 advances only while column 9 is nonnegative. The page is skipped if a dialog
			// is open.
			if (slots[i][9] >= 0) {
				if (World.dialogState == 0) {
					TextPager.queuePage(slots[i][9], 28, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
				}
				slots[i][9] = -1;
				slots[i][17] = 1;
			}
			break;
		case 1: {
			int destX = -1;
			int destY = 0;

			// Takes the first used unit slot whose actionCode matches. If none matches, destX
			// stays -1 and the step retries on the next update.
			for (int j = 0; j < 64; ++j) {
				Unit unit;
				if (World.slotUsed[j] == 1
						&& (unit = (GameUnit) World.units[j]).actionCode == slots[i][14]) {
					destX = unit.x;
					destY = unit.y;
					break;
				}
			}

			if (destX == -1 || destY == -1) {
				break;
			}

			// Aims to centre the unit, clamped to the map. For example, a unit at x 100 with
			// viewWidth 240 gives -20, clamped to 0.
			int finalX = destX - (Config.viewWidth >> 1);
			int finalY = destY - (Config.viewHeight >> 1);

			if (finalX < 0) {
				finalX = 0;
			}

			if (finalX > TileMap.pixelWidth - Config.viewWidth) {
				finalX = TileMap.pixelWidth - Config.viewWidth;
			}

			if (finalY < 0) {
				finalY = 0;
			}

			if (finalY > TileMap.pixelHeight - Config.viewHeight) {
				finalY = TileMap.pixelHeight - Config.viewHeight;
			}

			Camera2.centerOn(finalX, finalY);
			slots[i][17] = 2;
			break;
		}
		case 2:
			// Waits until the camera scroll has reached its target. If spawning fails, the step
			// retries on the next update.
			if (Camera2.scrollX == Camera2.targetX && Camera2.scrollY == Camera2.targetY) {
				Unit marker;
				if ((marker = World.spawnUnit(2)) != null) {
					int finalX = -1;
					int finalY = -1;

					for (int k = 0; k < 64; ++k) {
						Unit unit;
						if (World.slotUsed[k] == 1
								&& (unit = (GameUnit) World.units[k]).actionCode == slots[i][14]) {
							finalX = unit.x;
							finalY = unit.y;
							break;
						}
					}

					// If no unit matches by now, the marker is placed at (-1, -1).
					marker.init(finalX, finalY, 11, 0, 0, 2, 0);
					slots[i][7] = marker.handle();
					slots[i][5] = 0;
					slots[i][17] = 3;
				}
			}
			break;
		case 3: {
			// The step waits while no kind-5 unit with this action code exists.
			GameUnit hinted = (GameUnit) World.findUnit(5, slots[i][14]);
			if (hinted != null && hinted.selected) {
				// Releases the marker through World.freeSlot using the handle stored in column 7.
				World.freeSlot(slots[i][7]);
				// The step advances to 4 only while column 10 is nonnegative.
				if (slots[i][10] >= 0) {
					if (World.dialogState == 0) {
						TextPager.queuePage(slots[i][10], 28, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
					}
					slots[i][10] = -1;
					slots[i][5] = 0;
					slots[i][17] = 4;
				}
			}
			break;
		}
		case 4:
			// Step 4 waits for panel state 3, then resets column 5 and moves to step 5.
			if (AiState.state != 3) {
				break;
			}

			slots[i][5] = 0;
			slots[i][17] = 5;
			break;
		case 5: {
			// As in step 3, the step waits while the unit is missing.
			GameUnit hinted = (GameUnit) World.findUnit(5, slots[i][14]);
			// Waits until the hinted unit's action equals the mode stored in column 8.
			if (hinted == null || hinted.action != slots[i][8]) {
				break;
			}

			if (slots[i][11] >= 0) {
				if (World.dialogState == 0) {
					TextPager.queuePage(slots[i][11], 28, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
				}

				slots[i][11] = -1;
				// The slot ends only when column 11 is nonnegative. Its owner column was set to 0
				// at start.
				slots[i][0] = 0;
			}
		}
		}
	}
}
