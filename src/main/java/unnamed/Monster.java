/*
 * Runs the behaviour of several kinds of map object, chosen by the numeric type. The constructor
 * picks sprite sheets, readState fills per-type fields from a stream, tick advances the logic once
 * per frame, onEvent draws, and setState runs entry actions when the state changes. Positions are
 * kept in 8.8 fixed point and converted to pixels with >> 8 when drawing. Much of the behaviour
 * reads or changes the static player, camera and HUD data in Player and Camera. Small per-type
 * counters and slot data live in the inherited params, values and ids arrays.
 */
package unnamed;

public class Monster extends ObjectState
{
	/**
	 * Main sprite. Its sheet is picked per type in the constructor, and type 27 later overwrites
	 * its sheet and frame from the stream.
	 */
	public Button body;
	/**
	 * Created only for types 11 and 27 and null otherwise, so it is drawn and updated only on
	 * those types' paths.
	 */
	private Button markerSprite;
	
	public Monster()
	{}
	
	public Monster(int type)
	{
		// super(type) must run before the switch because setState branches on type. setState(0)
		// runs its entry actions only if the inherited state is not already 0.
		super(type);
		body	= new Button();
		markerSprite	= null;
		
		switch (type) {
		case 11: {
			body.sheet	= 4;
			setState(0);
			markerSprite	= new Button();
			markerSprite.sheet	= 7;
			markerSprite.setAnimation(4);
			} break;
			
		case 13: {
			setState(0);
			} break;
			
		case 25: {
			body.sheet	= 4;
			} break;
			
		case 26: {
			body.sheet	= 7;
			body.setAnimation(1);
			setState(0);
			} break;
			
		case 27: {
			setState(0);
			markerSprite	= new Button();
			markerSprite.sheet	= 7;
			markerSprite.setAnimation(4);
			} break;
			
		case 103: {
			body.sheet	= 5;
			} break;
		}
	}
	
	public static boolean isTargetType(ObjectState s)
	{
		// Matches types 11, 13 and 15. Of these, the constructor builds only 11 and 13.
		if (s.type == 11 || s.type == 13 || s.type == 15)
			return true;
		else
			return false;
	}
	
	/**
	 * Reads a fixed, type-specific field order, so the order of reads here must match the stream
	 * layout. Types not listed read nothing.
	 */
	public void readState(DataReader in)
	{
		try {
			switch (type) {
			case 11: {
				// Coordinates arrive as whole pixels and are shifted into 8.8; for example, 100
				// becomes 25600.
				screenX	= in.readShort() << 8;
				screenY	= in.readShort() << 8;
				// Type 11 layout: params[0] is the pickup radius in pixels, then three (loot type,
				// count) pairs in params[1..6] for slots 1 to 3.
				params[0]	= (byte)in.read();
				params[1]	= (byte)in.read();
				params[2]	= (byte)in.read();
				params[3]	= (byte)in.read();
				params[4]	= (byte)in.read();
				params[5]	= (byte)in.read();
				params[6]	= (byte)in.read();
				// params[7] is the tick counter used in state 2 of tick.
				params[7]	= 0;
				} break;
				
			case 13: {
				// Masking keeps the byte unsigned, in the range 0..255.
				flag		= in.read() & 255;
				screenX	= in.readShort() << 8;
				screenY	= in.readShort() << 8;
				// Type 13: params[0] is the number of spawns left, params[1] the first delay and
				// params[2] the delay between spawns. values[2] is copied into each spawned
				// Entity.
				params[0]	= (byte)in.read();
				params[1]	= (byte)in.read();
				params[2]	= (byte)in.read();
				values[2]	= in.readShort();
				} break;
				
			case 15: {
				flag		= in.read() & 255;
				screenX	= in.readShort() << 8;
				screenY	= in.readShort() << 8;
				// Frame drawn from layer 2 in onEvent.
				values[0]	= in.readShort();
				} break;
				
			case 26: {
				screenX	= in.readShort() << 8;
				screenY	= in.readShort() << 8;
				// Two (layer, frame) pairs: params[0..1] are drawn in state 0 and params[2..3] in
				// state 1.
				params[0]	= (byte)in.read();
				params[1]	= (byte)in.read();
				params[2]	= (byte)in.read();
				params[3]	= (byte)in.read();
				params[4]	= (byte)in.read();
				params[5]	= (byte)in.read();
				} break;
				
			case 27: {
				// Unlike the other types, flag is read as a full short here. params[0] is the
				// frame shown after the blast, params[1] the trigger radius and params[2] the
				// countdown in seconds. Each values entry of -1 is skipped in setState.
				flag		= in.readShort();
				screenX	= in.readShort() << 8;
				screenY	= in.readShort() << 8;
				body.sheet	= in.read();
				body.frame	= in.read();
				params[0]	= (byte)in.read();
				params[1]	= (byte)in.read();
				params[2]	= (byte)in.read();
				values[0]	= in.readShort();
				values[1]	= in.readShort();
				values[2]	= in.readShort();
				values[3]	= in.readShort();
				} break;
			}
		} 
		catch (Exception ex) {
			// A failed read is only printed, so the object keeps whatever fields were read before
			// the failure.
			ex.printStackTrace();
		}
	}
	
	public void onEvent(Painter g)
	{
		int prevX	= screenX;
		int prevY	= screenY;
		
		// positions are 8.8 fixed point; shift them into the offset view while drawing
		if (Player.scopeZoomed) {
			// The scope's 2x view doubles the on-screen offset from the centre (120, 161), as
			// Patroller.onEvent does. The original position is restored after the switch, so this
			// change lasts only for one draw.
			screenX	-= 30720 - prevX + (Camera.tileX << 8);
			screenY	-= 41216 - prevY + (Camera.tileY << 8);
		}
		
		switch (type) {
		case 11: {
			
			// Type 11 is drawn only while gameMode is 1.
			if (Player.gameMode == 1) {
				switch (state) {
				case 0: {
					body.drawStatic(g, screenX >> 8, screenY >> 8);
					// Shows the animated marker while the player is within the pickup radius, and
					// otherwise shows the static frame 60 from layer 7.
					if (isAdjacent()) {
						markerSprite.draw(g, screenX >> 8, screenY >> 8);
					} else {
						Player.layers[7].drawFrame(
							60, (screenX >> 8) - Camera.tileX, (screenY >> 8) - Camera.tileY, 0);
					}
					} break;
					
				case 1: {
					body.draw(g, screenX >> 8, screenY >> 8);
					// Icons appear once the open animation passes its midpoint. With 10 frames, 10
					// >> 1 is 5, so icons show from frame 6.
					if (body.frame > body.getFrameCount() >> 1) {
						drawStatusIcons(g);
					}
					} break;
					
				case 2: {
					body.drawStatic(g, screenX >> 8, screenY >> 8);
					drawStatusIcons(g);
					} break;
					
				case 3: {
					body.drawStatic(g, screenX >> 8, screenY >> 8);
					} break;
				}
			}
			} break;
			
		case 15: {
			// A values[1] of 1 hides the sprite.
			if (values[1] != 1) {
				Player.layers[2].drawFrame(values[0], (screenX >> 8) - Camera.tileX, (screenY >> 8) - Camera.tileY, 0);
			}
			} break;
			
		case 25: {
			if (Player.gameMode == 1) {
				// States 3 and 6 use the same icons that drawStatusIcons uses for loot types 3 and
				// 6.
				switch (state) {
				case 0: {
					drawHintIcon(g);
					} break;
					
				case 1: {
					drawHintIcon(g);
					} break;
					
				case 2: {
					drawHintIcon(g);
					} break;
					
				case 3: {
					drawMarkIcon(g);
					} break;
					
				case 6: {
					drawAlertIcon(g);
					} break;
				}
			}
			} break;
			
		case 26: {
			if (Player.gameMode == 1) {
				switch (state) {
				case 0: {
					Player.layers[params[0]].drawFrame(params[1], (screenX >> 8) - Camera.tileX, (screenY >> 8) - Camera.tileY, 0);
					} break;
					
				case 1: {
					Player.layers[params[2]].drawFrame(params[3], (screenX >> 8) - Camera.tileX, (screenY >> 8) - Camera.tileY, 0);
					} break;
				}
				
				// Measures the state-0 frame whatever the state is, so the effect stays centred on
				// that sprite.
				Player.layers[params[0]].measure(params[1], 0, 0, 0);
				// Centers the effect horizontally on the sprite bounds that measure leaves
				// in NavGrid.bounds. For example, bounds 4..20 give 4 + 8 = 12 pixels, which are
				// shifted back to 8.8.
				int effectx	= screenX + (NavGrid.bounds[0] + 
					(NavGrid.bounds[2] - NavGrid.bounds[0] >> 1) << 8);
				body.draw(g, effectx >> 8, screenY >> 8);
			}
			} break;
			
		case 27: {
			// A body frame of -1 means no base sprite is drawn.
			if (body.frame != -1) {
				body.drawFrame(g, body.frame, screenX >> 8, screenY >> 8);
			}
			switch (state) {
			case 0: {
				if (Player.gameMode == 1) {
					if (isNearPlayer()) {
						markerSprite.draw(g, screenX >> 8, screenY >> 8);
					} else {
						Player.layers[7].drawFrame(
							60, (screenX >> 8) - Camera.tileX, (screenY >> 8) - Camera.tileY, 0);
					}
				}
				} break;
				
			case 1: {
				// Shows the remaining seconds. The current font is saved and restored around the
				// text so later drawing keeps its own font.
				if (Player.gameMode != 3) {
					Player.layers[10].drawFrame(
						33, (screenX >> 8) - Camera.tileX, (screenY >> 8) - Camera.tileY, 0);
					
					Object prevFont	= Log.getFont();
					Log.setAsset(Player.assetTable[6]);
					Player.appendTime(params[2] & 255, Player.messageBuffer);
					Log.drawString(Player.messageBuffer, (screenX >> 8) - Camera.tileX, (screenY >> 8) - Camera.tileY, 0);
					Log.setAsset(prevFont);
				}
				} break;
			}
			} break;
			
		case 103: {
			// Drawn from arc step 3 onward.
			if (params[1] > 2) {
				body.drawStatic(g, screenX >> 8, screenY >> 8);
				// tick subtracts the height ids[4] from screenY. Adding it back puts frame 13 at
				// the ground point beneath the body.
				body.drawFrame(g, 13, screenX >> 8, (screenY + ids[4]) >> 8);
				
				if (params[4] == 1) {
					drawTelegraph(g, this);
				}
			}
		} break;
			
		case 104: {
			body.draw(g, screenX >> 8, screenY >> 8);
		} break;
		}
		
		screenX	= prevX;
		screenY	= prevY;
	}
	
	/**
	 * For each of slots 1 to 3 whose loot type resolves, draws the icon for that type. Loot types
	 * other than 0, 1, 2, 3 and 6 draw nothing.
	 */
	private void drawStatusIcons(Painter g)
	{
		ObjectState e;
		
		for (int i = 1; i <= 3; i++) {
			if ((e = findLootInSlot(i)) != null) {
				switch (e.params[0]) {
				case 0: {
					drawExpeditionIcon(g);
					} break;
					
				case 1: {
					drawDefenseIcon(g);
					} break;
					
				case 2: {
					drawHospitalIcon(g);
					} break;
					
				case 3: {
					drawMarkIcon(g);
					} break;
					
				case 6: {
					drawAlertIcon(g);
					} break;
				}
			}
		}
	}
	
	private void drawAlertIcon(Painter g)
	{
		// The icon helpers draw fixed frames of body at fixed pixel offsets from the object's
		// position.
		body.drawFrame(g, 3, (screenX >> 8) - 5, (screenY >> 8) - 25);
	}
	
	private void drawHintIcon(Painter g)
	{
		body.drawFrame(g, 8, (screenX >> 8) - 5, (screenY >> 8) - 25);
	}
	
	private void drawMarkIcon(Painter g)
	{
		body.drawFrame(g, 6, (screenX >> 8) - 10, (screenY >> 8) + 10);
	}
	
	private void drawExpeditionIcon(Painter g)
	{
		body.drawFrame(g, 5, (screenX >> 8) - 15, (screenY >> 8) - 5);
	}
	
	private void drawDefenseIcon(Painter g)
	{
		body.drawFrame(g, 4, (screenX >> 8) + 8, (screenY >> 8) - 15);
	}
	
	private void drawHospitalIcon(Painter g)
	{
		body.drawFrame(g, 2, (screenX >> 8) + 10, (screenY >> 8) + 5);
	}
	
	/**
	 * Replays the arc that tick follows for type 103, from start ids[0..1] and delta ids[2..3]
	 * over params[2] steps. It takes height and rise from ids[7] and ids[8], which nothing here
	 * changes, instead of the ids[4] and ids[5] that tick advances. For example, with deltaX 2560
	 * and 10 steps, step 3 is 768, which is 3 pixels along.
	 */
	private void drawTelegraph(Painter g, ObjectState e)
	{
		int startX, startY, deltaX, deltaY, height, rise, gravity;
		startX	= e.ids[0];
		startY	= e.ids[1];
		deltaX	= e.ids[2];
		deltaY	= e.ids[3];
		height	= e.ids[7];
		rise	= e.ids[8];
		gravity	= e.ids[6];
		
		g.setColor(0xFF0000);
		// Covers steps 1 to params[1] - 1, and params[1] is the step counter that tick increments.
		for (int i = 1; i < e.params[1]; i++) {
			height	+= rise;
			rise	-= gravity;
			int px	= startX + ((deltaX * i) / e.params[2]);
			int py	= startY + ((deltaY * i) / e.params[2]) - height;
			
			// Drawing only odd steps gives a dotted line of 2x2 squares.
			if (i % 2 != 0) {
				g.fillRect((px >> 8) - Camera.tileX, (py >> 8) - Camera.tileY, 2, 2);
			}
		}
	}

	public void tick()
	{
		switch (type) {
		case 11: {
			if (Player.gameMode == 1) {
				switch (state) {
				case 0: {
					if (isAdjacent()) {
						markerSprite.update();
						// Triggers on key 4112, or on a click within params[0] + 50 pixels. Click
						// coordinates are made world positions by adding the camera tile, all in
						// 8.8. consumePointerRelease comes last in the chain, so it runs only when
						// every other check has passed.
						if (GameCanvas.isKeyHeld(4112)
								|| (!Player.player.busy && !Player.player.hidden
									&& type == 11 && state == 0
									&& Geometry.distance(
										screenX - ((Camera.tileX << 8) + (Player.clickX << 8)),
										screenY - ((Camera.tileY << 8) + (Player.clickY << 8))) <= (params[0] + 50) << 8
									&& Player.consumePointerRelease())) {
							Player.fireRequested	= false;
							setState(1);
							Player.player.beginInteraction();
						}
					}
					} break;
					
				case 1: {
					body.update();
					if (body.isFinished()) {
						setState(2);
					}
					} break;
					
				case 2: {
					// One slot is paid out every third tick.
					params[7]++;
					if (params[7] % 3 == 0) {
						// Handles the first slot whose loot type resolves. Types 0 to 3 add that
						// slot's count to the player, and type 6 heals. Any other resolved type is
						// cleared, and the scan moves on to the next slot in the same tick.
						find: for (int i = 1; i <= 3; i++) {
							ObjectState e;
							if ((e = findLootInSlot(i)) != null) {
								switch (e.params[0]) {
								case 0: {
									addDrop(0, getSlotValue(i));
									clearSlot(i);
									break find;
									}
									
								case 1: {
									addDrop(1, getSlotValue(i));
									clearSlot(i);
									break find;
									}
									
								case 2: {
									addDrop(2, getSlotValue(i));
									clearSlot(i);
									break find;
									}
									
								case 3: {
									addDrop(3, getSlotValue(i));
									clearSlot(i);
									break find;
									}
									
								case 6: {
									restoreHealth();
									clearSlot(i);
									break find;
									}
									
								default: {
									clearSlot(i);
									} break;
								}
							}
						}
						
						// A slot counts as empty when its type no longer resolves. That covers
						// cleared slots and types missing from lootTypes.
						boolean allEmpty	= true;
						for (int i = 1; i <= 3; i++) {
							if (findLootInSlot(i) == null)
								continue;
							allEmpty	= false;
							break;
						}
						
						if (allEmpty) {
							setState(3);
							Player.player.endInteraction();
							Player.checkAchievements	= true;
						}
					}
					} break;
				}
			}
			} break;
			
		case 13: {
			// params[3] counts down ticks. With params[1] = 5 and params[2] = 20, the first spawn
			// comes on the 6th tick and each later one 21 ticks apart.
			if (state == 1) {
				if (params[3] <= 0) {
					params[0]--;
					Entity e	= new Entity();
					e.values[0]	= values[2];
					e.screenX	= screenX;
					e.screenY	= screenY;
					e.kind	= 1;
					e.hp	= e.maxHp	= e.getTemplate().values[0];
					e.params[0]	= 50;
					e.facing	= Geometry.random(8);
					e.sprite.sheet	= e.getTemplate().params[6];
					e.shadow.sheet	= e.sprite.sheet;
					e.setState(Geometry.random(2) == 0 ? 10 : 11);
					e.flags	|= 1;
					e.setMode(0);
					e.roaming	= true;
					// homeX is in pixels, while targetX and targetY stay in 8.8.
					e.homeX		= screenX >> 8;
					// Both bounds are in 8.8 units.
					e.targetX	= screenX + Geometry.randomRange(-e.getTemplate().values[3] << 8, e.getTemplate().values[3] << 8);
					e.targetY	= screenY + Geometry.randomRange(-e.getTemplate().values[3] << 8, e.getTemplate().values[3] << 8);
					Player.addUnit(e);
					Player.computeVisibleObjects();
					// The entity is added first, then aimed at the coordinates that setTarget
					// stored in values[0] and values[1].
					e.assignTarget(values[0], values[1]);
					
					// Spawning stops in state 2 once params[0] reaches zero; otherwise the next
					// delay is loaded.
					if (params[0] <= 0) {
						setState(2);
					} else {
						params[3]	= params[2];
					}
				} else {
					params[3]--;
				}
			}
			} break;
			
		case 25: {
			if (Player.gameMode == 1) {
				// 6400 is 25 pixels in 8.8.
				if (Geometry.distance(Player.player.screenX - screenX, 
						Player.player.screenY - screenY) < 6400) {
					switch (state) {
					case 0: {
						// Refills the first slot that holds item type 0, unless it already has 99.
						// If no slot holds type 0, nothing is added and dirty stays unset.
						label: for (int i = 0; i < Player.player.slotCount; i++) {
							if (Player.player.slotItems[i].params[0] == 0) {
								if (Player.player.slotValues[i] >= 99)
									break label;
								addDrop(0, findByType(0).params[4]);
								dirty	= true;
								break;
							}
						}
						} break;
						
					case 6: {
						// Heals only when health is below maximum.
						if (Player.player.health != Player.player.maxHealth) {
							restoreHealth();
							dirty	= true;
						}
						} break;
					}
				}
			}
			} break;
			
		case 26: {
			if (Player.gameMode == 1) {
				body.update();
			}
			} break;
			
		case 27: {
			if (state == 0) {
				if (isNearPlayer()) {
					markerSprite.update();

					// Like the type-11 trigger, but it uses radius params[1] with no margin, and
					// fireRequested alone also triggers. The return skips the countdown block for
					// this tick, and this object's own state is not changed here.
					if ((!Player.player.busy && !Player.player.hidden
							&& type == 27 && state == 0
							&& Geometry.distance(
								screenX - ((Camera.tileX << 8) + (Player.clickX << 8)),
								screenY - ((Camera.tileY << 8) + (Player.clickY << 8))) <= (params[1]) << 8
							&& Player.consumePointerRelease())
							|| Player.fireRequested) {
						Player.clearInput();
						Player.player.setState(16);
						return;
					}
				}
			}
			
			if (state == 1) {
				long time	= System.currentTimeMillis();
				
				// Both sides are truncated to int, so the subtraction still gives the elapsed
				// milliseconds when the int value wraps.
				if ((int)time - ids[0] > 1000) {
					params[2]--;
					ids[0]	= (int)time;
				}
				
				// Treats the byte as unsigned. A count of 200 is stored as -56 and still counts
				// down to 0.
				if ((params[2] & 255) == 0) {
					setState(2);
				}
			}
			} break;
			
		case 103: {
			// The post-decrement delays movement. With params[3] = 2, three ticks pass before the
			// first step.
			if (params[3]-- < 0) {
				// Each step raises the height ids[4] by the rise ids[5], then lowers the rise by
				// ids[6]. For example, a rise of 512 with ids[6] = 64 gives heights 512 and then
				// 960. Position is interpolated linearly along ids[2..3].
				if (params[1] <= params[2]) {
					ids[4]	+= ids[5];
					ids[5]	-= ids[6];
					screenX	= ids[0] + ((ids[2] * params[1]) / params[2]);
					screenY	= ids[1] + ((ids[3] * params[1]) / params[2]) - ids[4];
					params[1]++;
				} else {
					// After the last step, the blast uses stats from item type 3, with mode 1 if
					// params[4] was 0 and 2 otherwise. Setting params[4] to 2 makes isActive
					// return false.
					Player.playSound(42);
					Player.applyBlast(screenX, screenY, 9, 0, 
							Player.findItemType(3).params[3], 
							Player.findItemType(3).params[1], (byte)(params[4] == 0 ? 1 : 2));
					params[4]	= 2;
					
					Player.attackInRange(screenX >> 8, screenY >> 8, 100);
					dirty	= true;
				}
			}
			} break;
			
		case 104: {
			if (body.isFinished()) {
				dirty = true;
				return;
			}
			body.update();
			} break;
		}
	}	
	
	private static void restoreHealth()
	{
		Player.player.healTimer = 30;
		Player.player.health = Player.player.maxHealth;
	}
	
	/**
	 * If a slot already holds item id, pcs is added to it; otherwise a new slot is appended. Type
	 * 0 is capped at 99, so 95 plus 10 becomes 99, and type 3 also copies its count into
	 * slotFlags.
	 */
	private void addDrop(int id, int pcs)
	{
		Player.hudValues[4] = (short)(Player.hudValues[4] | 0x40);
		Player.hudValues[5] += 28;
		
		for (int i = 0; i < Player.player.slotCount; i++) {
			if (Player.player.slotItems[i].params[0] == id) {
				Player.player.slotValues[i] += pcs;
				if (id == 3) {
					Player.player.slotFlags[i]	= (byte)Player.player.slotValues[i];
				}
				if (id == 0) {
					if (Player.player.slotValues[i] > 99) {
						Player.player.slotValues[i]	= 99;
					}
				}
				return;
			}
		}
		
		// Sets HUD bit 1 when the appended item becomes the second slot.
		if (Player.player.slotCount == 1) {
			Player.hudValues[4] = (short)(Player.hudValues[4] | 1);
		}
		// The new item is appended at slotCount. The arrays must have room for one more entry.
		Player.player.slotItems[Player.player.slotCount] = findByType(id);
		Player.player.slotValues[Player.player.slotCount] = (short)pcs;
		// The new slot's flag is pcs capped at the item type's params[4].
		Player.player.slotFlags[Player.player.slotCount] = (byte)Math.min(pcs, findByType(id).params[4]);
		Player.player.slotCount++;
		Player.hudValues[4] = (short)
			(Player.hudValues[4] | Player.itemFlagBits[id]);
	}
	
	/**
	 * Falls back to itemTypes[0] when no type matches.
	 */
	private static ObjectState findByType(int type)
	{
		for (int j = 0; j < Player.itemTypeCount; j++) {
			if (Player.itemTypes[j].params[0] == type) {
				return Player.itemTypes[j];
			}
		}
		
		return Player.itemTypes[0];
	}
	
	/**
	 * Slot counts sit at params[2], params[4] and params[6]. Any other slot number gives 0.
	 */
	private int getSlotValue(int slot)
	{
		byte pcs	= 0;
		
		switch (slot) {
		case 1: {
			pcs	= params[2];
			} break;
			
		case 2: {
			pcs	= params[4];
			} break;
			
		case 3: {
			pcs	= params[6];
			} break;
		}
		
		return pcs;
	}
	
	/**
	 * A loot type of -1 marks an empty slot. Slot numbers outside 1 to 3, and types not found in
	 * lootTypes, give null.
	 */
	private ObjectState findLootInSlot(int slot)
	{
		byte lootType	= -1;
		
		switch (slot) {
		case 1: {
			lootType	= params[1];
			} break;
			
		case 2: {
			lootType	= params[3];
			} break;
			
		case 3: {
			lootType	= params[5];
			} break;
		}
		
		if (lootType == -1)
			return null;
		
		for (int j = 0; j < Player.lootTypeCount; j++) {
			if (Player.lootTypes[j].params[0] == lootType) {
				return Player.lootTypes[j];
			}
		}
		
		return null;
	}
	
	/**
	 * Only the type byte is reset to -1; the count is left as it was.
	 */
	private void clearSlot(int slot)
	{
		switch (slot) {
		case 1: {
			params[1]	= -1;
			} break;
			
		case 2: {
			params[3]	= -1;
			} break;
			
		case 3: {
			params[5]	= -1;
			} break;
		}
	}
	
	/**
	 * Entry actions run before this.state is assigned, so any code they reach still sees the old
	 * state.
	 */
	public void setState(int state)
	{
		if (!(this.state != state))
			return;
			
		switch (type) {
		case 11: {
			switch (state) {
			case 0: {
				body.frame	= 0;
				} break;
				
			case 1: {
				body.setAnimation(0);
				} break;
				
			case 2:
			case 3: {
				// Resets the counter so the three-tick payout cadence starts fresh.
				params[7]	= 0;
				body.frame 	= 1;
				} break;
			}
			} break;
			
		case 13: {
			switch (state) {
			case 1: {
				// Loads the first spawn delay.
				params[3]	= params[1];
				} break;
			}
			} break;
			
		case 26: {
			switch (state) {
			case 0: {
				body.setAnimation(1);
				} break;
				
			case 1: {
				body.setAnimation(2);
				} break;
			}
			} break;
			
		case 27: {
			if (state == 1) {
				long time	= System.currentTimeMillis();
				// Records the countdown start that tick compares against.
				ids[0]	= (int)time;
				
				if (values[2] != -1) {
					Player.scene.start(values[2], -1);
				}
				
				if (values[0] != -1) {
					Player.setObjectiveState(values[0], 2);
				}
				
				// The global timer starts only when it is enabled and not already running, which
				// is shown by -1.
				if (Player.timerEnabled && Player.timerSeconds == -1) {
					Player.timerSeconds	= params[2] & 255;
					Player.timerLastTick	= time;
					
					if (Player.timerTextId != -1) {
						Player.openDialog(
							-1, Player.timerTextId, 10);
					}
				}
			}
			
			if (state == 2) {
				// Shows the frame given by params[0] after the blast.
				body.frame	= params[0];
				Player.applyBlast(screenX, screenY, 9, 1, 106, 100, (byte)0);
				
				if (values[3] != -1) {
					Player.scene.start(values[3], -1);
				}
				
				if (values[1] != -1) {
					Player.setObjectiveState(values[1], 2);
				}
				
				Player.attackInRange(screenX >> 8, screenY >> 8, 100);
			}
			} break;
		}
		this.state	= state;
		if (type == 27) {
			// Type 27 refreshes objectives after every state change.
			Player.updateObjectives(3);
		}
	}
	
	/**
	 * Coordinates are narrowed to short. Entering state 1 starts spawning for type 13 and starts
	 * the countdown for type 27.
	 */
	public final void setTarget(int x, int y)
	{
		values[0]	= (short)x;
		values[1]	= (short)y;
		setState(1);
	}
	
	public final boolean isActive()
	{
		// True only for type 103 before its blast sets params[4] to 2.
		if (type == 103) {
			if (params[4] == 2) {
				return false;
			} else {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Compares the 8.8 distance to the player with the trigger radius params[1] shifted into 8.8.
	 */
	public final boolean isNearPlayer()
	{
		if (type == 27 && state == 0) {
			if (Geometry.distance(
				screenX - Player.player.screenX, 
				screenY - Player.player.screenY) <= (params[1]) << 8) {

				return true;
			}
		}
		return false;
	}
	
	private boolean isAdjacent()
	{
		// Same as isNearPlayer, but for type 11 with the pickup radius params[0].
		if (type == 11 && state == 0) {
			if (Geometry.distance(
				screenX - Player.player.screenX, 
				screenY - Player.player.screenY) <= (params[0]) << 8) {

				return true;
			}
		}
		return false;
	}
}
