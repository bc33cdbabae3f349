/*
 * Runs one side-scrolling stage. It reads fixed tables and each level's spawn script from the
 * resource "/m", keeps every object in parallel per-slot arrays, steps them once per frame and
 * draws them with the HUD. Slots 0–14 hold types 9–34, which include the bosses 31–34, and slots
 * 15–74 hold all other types. Each pool is packed from its start, with entityCount and enemyCount
 * marking its end. update moves the player, advances game.scene, feeds the spawn script, runs each
 * slot's behaviour and collisions and fires player shots; only then does restoreEntities compact
 * the slots that removeEntity marked during the pass. loadLevel must run before update or render,
 * and the public static fields hold player and score state outside any instance.
 */
import java.io.DataInputStream;

public class LevelEngine
{
	private GameCanvas game;
	public static boolean bossActive;

	/**
	 * bossHealth and bossFullHealth hold the current boss's hit points, since bosses carry no
	 * entryCharge; enemyTotal counts spawned types 13 and up except 21 and 30, and kills counts
	 * destroyed ones.
	 */
	public static int playerX, playerY, bossFullHealth, bossHealth, enemyTotal;
	public static int kills, lives, shields, itemsCollected, scoreGain;
	public int playerFrame = 0;
	public int selectedRow, lastFireTick = 0, stateStartTick;
	/**
	 * bossSlot is 15 while no boss exists, a value no low-pool slot can take; stageIndex counts
	 * the level-4 boss stages 0–3; bossTimer is 0 until a boss dies and then counts explosion
	 * frames; delayFrames and dataPos walk levelData; stepSize is the player's move per frame.
	 */
	private int bossSlot, stageIndex, bossTimer, dataSize, delayFrames, dataPos, stepSize;
	/**
	 * shotCount counts live types 35–44; floorY and sideOffset place bosses 31–33 vertically;
	 * slopeOffset and slopeExtra are set per object during update and read by checkCollision to
	 * stretch the last hitbox region.
	 */
	private int shotCount, floorY, sideOffset, slopeOffset, slopeExtra;
	/**
	 * spawnChance is the level's percent chance of an item drop per kill; remainingSpawns is how
	 * many items are still to be collected.
	 */
	private int spawnChance, remainingSpawns;
	/**
	 * undoCount is the number of queued removals; entityCount is the used length of slots 0–14 and
	 * enemyCount that of slots 15–74; spawnBudget is how many drops are still allowed.
	 */
	private int undoCount, entityCount, enemyCount, spawnBudget;
	/**
	 * Gates row-1 fire so that only attempts 0–2 of each six shoot.
	 */
	private int spinCounter = 0;
	private int collideType, collideIndex, collideX, collideY, collideId, collideFlag;
	private int hitOffsetX, hitOffsetY;
	public static TileMap sprites = new TileMap();
	private byte[] levelData;
	/**
	 * Per-type spawn data: bytes 0 and 1 are the starting x and y speed; for types 13–34 bytes 2
	 * and 3 are the kill score, low byte first; for types 13–30 byte 4 is the starting charge.
	 */
	private byte[][] entityTemplates = new byte[59][];
	/**
	 * Per-slot state for 75 slots; an entryType of 59 marks an empty slot.
	 */
	private short[] entryX = new short[75];
	private short[] entryY = new short[75];
	private byte[][] fireDelays = new byte[3][3];
	/**
	 * Slots removed during the current pass, waiting for restoreEntities; at most ten can be
	 * queued.
	 */
	private byte[] undoStack = new byte[10];
	private byte[] entryType = new byte[75];
	private byte[] entryVx = new byte[75];
	private byte[] entryVy = new byte[75];
	private byte[] entryState = new byte[75];
	private byte[] entryFrame = new byte[75];
	/**
	 * Remaining hit points, kept only for slots 0–14.
	 */
	private byte[] entryCharge = new byte[15];
	private byte[] pathBuffer = new byte[30];
	/**
	 * Per item kind 0–4: droppedCounts is how many are on screen, collectedCounts how many the
	 * player holds and spawnLimits how many the level needs; a kind may drop only while the first
	 * two together are below its limit.
	 */
	private byte[] droppedCounts = new byte[5];
	private byte[] spawnSlots = new byte[5];
	private byte[] spawnLimits = new byte[5];
	private byte[] rowMax = new byte[4];
	/**
	 * Damage of each weapon row, read from powerTable by the row's level, or 0 for a row not
	 * owned.
	 */
	private byte[] weaponPower = new byte[3];
	/**
	 * State-to-frame tables for bosses 31, 32, 33 and 34, one entry per state.
	 */
	private byte[] jumpTable = new byte[36];
	private byte[] fireTable = new byte[36];
	private byte[] ufoTable = new byte[44];
	private byte[] dirTable = new byte[8];
	/**
	 * Pairs of HUD x and y offsets: entries 0–5 for the three weapon icons, 6–15 for the five item
	 * icons.
	 */
	private byte[] spriteOffsets = new byte[16];
	private byte[] collectedCounts = new byte[5];
	private byte[] entryWidth = new byte[59];
	private byte[] entryHeight = new byte[59];
	/**
	 * Hitbox data for types 0–52: per-frame start offsets, each leading to a region count and then
	 * x, y, width and height bytes per region.
	 */
	private byte[][] animFrames = new byte[53][];
	/**
	 * spawnTable holds five per-kind item limits for each of levels 1–4; powerTable holds, for
	 * each weapon row, its damage at levels 1–3.
	 */
	private byte[][] spawnTable = new byte[4][5];
	private byte[][] powerTable = new byte[3][3];
	/**
	 * Each threshold passed adds one life; game.passedCount indexes the next one.
	 */
	public static int[] scoreThresholds = { 20000, 50000, 100000 };
	/**
	 * Level 0–3 of each weapon row; 0 means the row is not owned and is skipped when switching.
	 */
	public static byte[] playerSlots = new byte[3];

	/**
	 * Reads the static tables in one pass; the order of reads must match the resource layout byte
	 * for byte.
	 */
	public LevelEngine(GameCanvas game) {
		this.game = game;
		byte[] buf;
		DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/m"));
		try {
			// A 16-bit little-endian length, then that many bytes this reader skips.
			int size = stream.read();
			size += stream.read() << 8;
			stream.skip(size); // skip the leading block
			// Template length depends on the type: for example type 20 reads 5 bytes, type 33
			// reads 4 and type 40 reads 2.
			for (int i = 0; i < 59; i++) {
				size = 2;
				if (i >= 13 && i < 35) {
					size = 4;
					if (i < 31)
						size = 5;
				}
				buf = new byte[size];
				stream.readFully(buf);
				entityTemplates[i] = buf;
				buf = null;
				System.gc();
			}
			stream.readFully(rowMax);
			for (int i = 0; i < 4; i++) {
				stream.readFully(spawnTable[i]);
			}
			for (int i = 0; i < 3; i++) {
				stream.readFully(powerTable[i]);
			}
			for (int i = 0; i < 3; i++) {
				for (int f = 0; f < 3; f++) {
					fireDelays[i][f] = (byte) stream.read();
				}
			}
			// Types 0–52 have a record whose fourth byte gives the length of their hitbox data;
			// types 53–58 have only width and height.
			int i = 0;
			for (; i < 53; i++) {
				stream.read(); // unused byte
				entryWidth[i] = (byte) stream.read();
				entryHeight[i] = (byte) stream.read();
				size = stream.read(); // hitbox data size
				stream.skip(3);
				buf = new byte[size];
				stream.readFully(buf);
				animFrames[i] = buf;
			}
			for (; i < 59; i++) {
				entryWidth[i] = (byte) stream.read();
				entryHeight[i] = (byte) stream.read();
			}
			stream.readFully(jumpTable);
			stream.readFully(fireTable);
			stream.readFully(ufoTable);
			stream.readFully(dirTable);
			stream.readFully(spriteOffsets);
			stream.close();
		} catch (Exception e) {
		}
		buf = null;
		System.gc();
	}

	/**
	 * Starting weapons are only row 0 at level 1, or all three rows at level 3 in hard mode, with
	 * two spare lives.
	 */
	public void initState() {
		playerSlots[0] = 1;
		playerSlots[1] = 0;
		playerSlots[2] = 0;
		if (GameCanvas.hardMode) {
			playerSlots[0] = 3;
			playerSlots[1] = 3;
			playerSlots[2] = 3;
		}
		lives = 2;
		GameCanvas.passedCount = 0;
	}

	/**
	 * Puts a new object at the end of its pool and sets it up from its template, returning its
	 * slot, or 75 when that pool is full. Types 9–34 go to slots 0–14, all others to 15–74. At
	 * difficulty 0 a type 15 is not created and 0 is returned.
	 */
	public int addEntity(int type, int posX, int posY) {
		int slot;
		if (game.difficulty == 0 && type == 15)
			return 0;
		if (type < 9 || type >= 35) {
			if (type >= 35 && type < 45) {
				shotCount++;
			}
			if (enemyCount == 60)
				return 75;
			slot = 15 + enemyCount;
			enemyCount++;
		} else {
			if (type >= 13 && type != 21 && type != 30) {
				enemyTotal++;
			}
			if (entityCount == 15)
				return 75;
			slot = entityCount;
			entityCount++;
		}
		entryType[slot] = (byte) type;
		entryX[slot] = (short) posX;
		entryY[slot] = (short) posY;
		byte[] tmpl = entityTemplates[type];
		entryVx[slot] = tmpl[0];
		entryVy[slot] = tmpl[1];
		entryState[slot] = 0;
		entryFrame[slot] = 0;
		// Types 9–12 get 1 charge; types 13–30 take template byte 4, doubled at difficulty 2, so 3
		// becomes 6. Bosses get none, their life being bossHealth.
		if (type >= 9 && type < 31) {
			int charge = 1;
			if (type >= 13) {
				charge = tmpl[4];
				if (game.difficulty == 2) {
					charge <<= 1;
				}
			}
			entryCharge[slot] = (byte) charge;
		}
		return slot;
	}

	/**
	 * Marks the slot empty at once, so later checks in the same pass skip it, and queues it for
	 * compaction; when ten removals are already queued the call returns and the slot keeps its
	 * object.
	 */
	public void removeEntity(int index) {
		if (undoCount == 10)
			return;
		byte type = entryType[index];
		entryType[index] = 59;
		if (type >= 35 && type < 45) {
			shotCount--;
		} else if (type >= 1 && type < 6) {
			// Lets that item kind drop again.
			droppedCounts[type - 1]--;
		}
		undoStack[undoCount] = (byte) index;
		undoCount++;
	}

	/**
	 * Fills each queued hole with the last used slot of the same pool, shrinking that pool by one
	 * per hole. Example: a low pool of five with holes 1 and 4; hole 4 is the last slot, so it is
	 * copied onto itself and entityCount falls to 4, then slot 3 moves into hole 1 and entityCount
	 * falls to 3.
	 */
	public void restoreEntities() {
		int index = 0;
		// fill the highest holes first, so that no hole is filled from a slot that is itself removed
		for (int i = 1; i < undoCount; i++) {
			for (int j = i; j > 0 && undoStack[j - 1] > undoStack[j]; j--) {
				byte held = undoStack[j];
				undoStack[j] = undoStack[j - 1];
				undoStack[j - 1] = held;
			}
		}
		while (--undoCount >= 0) {
			int mover = undoStack[undoCount];
			// The hole's index decides the pool; below 15 it is the low pool, whose charge must
			// move too.
			if ((byte) mover < 15) {
				entityCount--;
				index = entityCount;
				entryCharge[mover] = entryCharge[index];
			} else {
				enemyCount--;
				index = 15 + enemyCount;
			}
			// In boss scenes the stored slots of the boss and of boss 31's two tracked objects
			// follow their object when it moves.
			if (game.scene >= 9) {
				if (index == bossSlot) {
					bossSlot = (byte) mover;
				} else if (index == targetEntry) {
					targetEntry = (byte) mover;
				} else if (index == altEntry) {
					altEntry = (byte) mover;
				}
			}
			entryType[mover] = entryType[index];
			entryState[mover] = entryState[index];
			entryFrame[mover] = entryFrame[index];
			entryX[mover] = entryX[index];
			entryY[mover] = entryY[index];
			entryVx[mover] = entryVx[index];
			entryVy[mover] = entryVy[index];
		}
		// The loop leaves undoCount at -1; this returns it to 0 for the next frame.
		undoCount++;
	}

	/**
	 * Loads level 1–4: its graphics blocks, its spawn script and fresh per-level counters, keeping
	 * the player's weapons and lives.
	 */
	public void loadLevel(int levelIndex) {
		int index;
		sprites.loadBlock(levelIndex);
		if (levelIndex < 3) {
			sprites.loadBlock(-levelIndex);
		}
		levelData = null;
		System.gc();
		DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/m"));
		try {
			// The resource begins with two bytes per level giving the distance from the end of
			// that entry to the level block, which starts with its own 16-bit length.
			stream.skip(levelIndex << 1); // skip to level offset entry
			index = stream.read();
			index += stream.read() << 8;
			stream.skip(index); // jump to the level block
			System.gc();
			index = stream.read();
			index |= stream.read() << 8;
			dataSize = index;
			levelData = new byte[dataSize];
			stream.readFully(levelData);
			stream.close();
			stream = null;
			System.gc();
		} catch (Exception e) {
		}
		// The first script byte sets the wait before the first spawn group, four frames per unit
		// less 136: a byte of 40 gives 24 frames.
		delayFrames = ((levelData[0] & 0xFF) << 2) - 136;
		dataPos = 1;
		for (int i = 0; i < 75; i++) {
			entryType[i] = 59;
		}
		entityCount = 0;
		enemyCount = 0;
		shotCount = 0;
		undoCount = 0;
		// Level tables are indexed from 0, so levelIndex runs 1–4.
		index = levelIndex - 1;
		spawnChance = rowMax[index];
		spawnLimits = spawnTable[index];
		itemsCollected = 0;
		remainingSpawns = 0;
		// levelIndex is reused as a counter; remainingSpawns starts as the sum of the five kind
		// limits.
		for (levelIndex = 4; levelIndex >= 0; levelIndex--) {
			collectedCounts[levelIndex] = 0;
			remainingSpawns += spawnLimits[levelIndex];
		}
		spawnBudget = remainingSpawns;
		selectedRow = 0;
		// Row 0 is selected; initState gives it at least level 1.
		weaponLevel = playerSlots[0] - 1;
		fireDelay = fireDelays[0][weaponLevel];
		for (levelIndex = 0; levelIndex < 3; levelIndex++) {
			index = playerSlots[levelIndex] - 1;
			byte cost = 0;
			if (index >= 0) {
				cost = powerTable[levelIndex][index];
			}
			weaponPower[levelIndex] = (byte) cost;
		}
		shields = 3;
		playerX = 0;
		playerY = 35;
		// 15 and 75 mean no boss and no tracked object; scene 9 spawns a boss only while bossSlot
		// is 15.
		bossSlot = 15;
		targetEntry = 75;
		altEntry = 75;
		bossTimer = 0;
		stageIndex = 0;
		enemyTotal = 0;
		kills = 0;
		stepSize = 4;
		game.firstRun = false;
	}

	/**
	 * Draws the slots in pool order, then the player, then the HUD below the play area.
	 */
	public void render() {
		int slot = 0;
		boolean first = true;
		// Walks slots 0 to entityCount-1, then jumps to 15 for the high pool; with both pools
		// empty it stops at once.
		int limit = 15 + enemyCount;
		// From scene 17 on only effect types 53 and up are drawn, matching update.
		boolean phase = (game.scene >= 17);
		do {
			if (first && slot == entityCount) {
				first = false;
				slot = 15;
				if (enemyCount == 0)
					break;
			}
			byte flag = entryState[slot];
			int t = entryType[slot];
			boolean draw = true;
			if (phase && t < 53) {
				draw = false;
			}
			if (t < 59 && draw) {
				int baseFrame = 40 + t;
				int x = entryX[slot];
				int y = entryY[slot];
				// Column of the terrain height table under the object's left edge in world space,
				// clamped to its 192 columns of 8 px.
				int cx = ((x + game.background.scrollOffset) >> 3);
				if (cx < 0) {
					cx = 0;
				} else if (cx > 191) {
					cx = 191;
				}
				int groundY = 112 - game.buffer[cx];
				byte frame = entryFrame[slot];
				// Type 9 stays hidden until a shot raises its state.
				if (t == 9 && flag == 0)
					continue;
				// Types 45 and 46 are drawn as a column from their y down to floorY, clipped
				// there.
				if (t == 45 || t == 46) {
					TileMap.clipBottom = floorY;
					sprites.drawSpriteRow(baseFrame, x, y, floorY - y, 16, true);
					TileMap.clipBottom = 0;
				} else {
					// Type 13 is not drawn at or below the ground line; in states 11–22 a row
					// widens 4 px per step to 24 and narrows again, the same reach slopeOffset
					// adds to its hitbox. State 14 gives r = 4 and a 16 px row.
					if (t == 13) {
						if (y >= groundY)
							continue;
						flag = (byte) (flag & 0x7F);
						if (flag > 10) {
							int r = flag - 10;
							if (r > 6)
								r = 12 - r;
							if (r > 0) {
								r <<= 2;
								sprites.drawSpriteRow(8, x + 1 - r, y + 1, r, 4, false);
							}
						}
					} else if (t == 47) {
						// Type 47 draws a stem from its y down to 15 px above the ground and then
						// its sprite at that lower point.
						groundY -= 15;
						sprites.drawSpriteRow(22, x, y, groundY - y, 7, true);
						y = groundY;
					}
					boolean clipBottom = false;
					// Boss 32 is clipped at its start height while it rises in state 1.
					if (t == 32 && flag == 1)
						clipBottom = true;
					if (clipBottom) {
						TileMap.clipBottom = 88 + sideOffset;
					}
					// Boss 34 waiting in state 6 or 7 is not drawn; a marker blinks five ticks in
					// ten at the left edge or at x 114, 18 px below its y.
					if (t == 34 && flag > 5) {
						int flashFrame = 1;
						int flashX = 114;
						if (flag == 6) {
							flashX = 0;
							flashFrame = 0;
						}
						y += 18;
						if ((game.tick % 10) < 5) {
							sprites.drawSprite(38, flashFrame, flashX, y);
						}
					} else {
						// Type 30 hangs on a line from the play area's top; the +48 turns
						// play-area y into screen y, after the clip is widened to the whole 132 by
						// 176 screen.
						if (t == 30 && y > -12) {
							int lineX = x + 10;
							int lineY = y + 12;
							game.screenGraphics.setClip(0, 0, 132, 176);
							game.screenGraphics.setColor(0xFFFFFF);
							game.screenGraphics.drawLine(lineX, 48, lineX, lineY + 48);
						}
						sprites.drawSprite(baseFrame, frame, x, y);
						if (clipBottom) {
							TileMap.clipBottom = 0;
						}
					}
				}
			}
		} while (++slot < limit);
		// the player blinks while respawning
		if (game.scene != 1 && game.scene != 11 && game.scene != 5 && game.scene != 13 && game.scene != 6
				&& game.scene != 14 || (game.tick & 3) >= 2) {
			// The test above keeps the sprite on two frames of every four in scenes 1, 5, 6, 11,
			// 13 and 14.
			sprites.drawSprite(40, playerFrame, playerX, playerY);
			// Scene 2 adds a blinking overlay above the player.
			if (game.scene == 2 && (game.tick & 3) >= 2) {
				sprites.drawSprite(9, 0, playerX + 12, playerY - 2);
			}
		}
		if (game.scene >= 18) {
			if (game.scene < 35)
				sprites.drawSprite(39, 0, playerX + 18, playerY + 18);
		}
		// The HUD is left out from scene 17 on.
		if (game.scene >= 17)
			return;
		sprites.drawSprite(12, 0, 0, 107);
		int index = 0;
		int drawX = 92;
		// Icons for owned weapon rows, with a level digit from level 2 up at x 92, 104 and 116.
		do {
			byte playerSlot = playerSlots[index];
			if (playerSlot > 0) {
				sprites.drawSprite(13 + index, 0, spriteOffsets[index << 1],
						107 + spriteOffsets[(index << 1) + 1]);
				if (playerSlot > 1) {
					sprites.drawSprite(10, playerSlot, drawX, 107);
				}
			}
			drawX += 12;
		} while (++index < 3);
		index = 0;
		drawX = 43;
		// One icon per shield, 11 px apart from x 43.
		if (shields > 0) {
			do {
				sprites.drawSprite(49, 0, drawX, 111);
				drawX += 11;
				index++;
			} while (index < shields);
		}
		index = 0;
		drawX = 34;
		// Held item kinds, with a count digit from 2 up, 11 px apart from x 34.
		do {
			byte killCount = collectedCounts[index];
			if (killCount > 0) {
				sprites.drawSprite(41 + index, 0, spriteOffsets[(index << 1) + 6],
						107 + spriteOffsets[(index << 1) + 7]);
				if (killCount > 1) {
					sprites.drawSprite(10, killCount, drawX, 115);
				}
			}
			drawX += 11;
		} while (++index < 5);
		// lives falls to -1 on the last death, which hides the digit.
		if (lives >= 0) {
			sprites.drawSprite(11, lives, 18, 116);
		}
		// Extra marker during boss scenes 9–15.
		if (game.scene >= 9 && game.scene < 16) {
			sprites.drawSprite(16, 0, 36, 103);
		}
	}

	// Collision detection: checks if two entities' hitbox regions overlap.
	// Each entity has a list of sub-regions (groups of [x, y, width, height] bytes).
	// collideType/Index/X/Y = first entity; collideId/collideFlag/hitOffsetX/hitOffsetY = second.
	private boolean checkCollision() {
		byte[] firstBoxes = animFrames[collideType];  // first entity's hitbox data
		byte[] secondBoxes = animFrames[collideId];   // second entity's hitbox data
		// The frame index picks a start offset in the data; there sits the region count, then four
		// bytes per region relative to the object's position.
		int ptr = firstBoxes[collideIndex] & 0xFF;
		int regionCount = firstBoxes[ptr++];          // number of regions in first entity
		int start = secondBoxes[collideFlag] & 0xFF;
		byte secondCount = secondBoxes[start++];      // number of regions in second entity
		do {
			int left1 = collideX + firstBoxes[ptr++]; // first entity: region left
			int top1 = collideY + firstBoxes[ptr++];  // first entity: region top
			int right1 = left1 + firstBoxes[ptr++];   // first entity: region right
			int bottom1 = top1 + firstBoxes[ptr++];   // first entity: region bottom
			int j = secondCount;
			int r = start;
			do {
				int boxLeft = secondBoxes[r++];
				byte boxTop = secondBoxes[r++];
				int boxRight = boxLeft + secondBoxes[r++];
				int boxBottom = boxTop + secondBoxes[r++];
				// j is 1 on the second object's last region, which slopeOffset widens left by 4 px
				// per step for an airborne type 13 and slopeExtra lengthens down to the ground for
				// type 47, matching how they are drawn.
				if (j == 1) {
					if (slopeOffset > 0)
						boxLeft -= slopeOffset << 2;
					if (slopeExtra > 0)
						boxBottom += slopeExtra;
				}
				int left2 = boxLeft + hitOffsetX;
				int right2 = boxRight + hitOffsetX;
				int top2 = boxTop + hitOffsetY;
				int bottom2 = boxBottom + hitOffsetY;
				// Edges are inclusive: regions spanning 0–10 and 10–20 touch and count as a hit.
				if (left1 <= right2 && left2 <= right1 && top1 <= bottom2 && top2 <= bottom1)
					return true;
			} while (--j > 0);
		} while (--regionCount > 0);
		return false;
	}

	/**
	 * One game frame: player movement and scene steps, spawning, each slot's behaviour and
	 * collisions, firing, then compaction of removed slots.
	 */
	public void update() {
		int tmp;
		// Terrain height under a point 14 px into the player; fl becomes the lowest y the player
		// may take.
		int sy = game.background.scrollOffset + playerX + 14;
		if (sy >= 0) {
			sy = game.buffer[sy >> 3];
		}
		int fl = 88 - sy;
		int offset = playerY - fl;
		// Rising ground lifts the player by at most stepSize per frame: playerY 80 over fl 70 with
		// step 4 gives 76.
		if (offset > 0) {
			offset = offset > stepSize ? stepSize : offset;
			playerY -= offset;
		}
		// Scene 8 steers the player to x 48 and down to the ground; once no input is needed it
		// starts scene 17 and clears held items.
		if (game.scene == 8) {
			game.upHeld = false;
			game.leftHeld = playerX >= 48;
			game.rightHeld = playerX < 48 - stepSize;
			game.downHeld = playerY < fl - stepSize;
			if (!game.leftHeld && !game.rightHeld && !game.downHeld) {
				playerX = 48;
				MusicPlayer.stopMusic();
				game.sfx.playTrack(6);
				game.frame = 0;
				game.scene = 17;
				int k = 4;
				do {
					collectedCounts[k] = 0;
				} while (--k >= 0);
			}
		}
		// Scenes 1 and 11 have no break: after 40 ticks they return to scene 0 or 10, and in both
		// cases the default movement and weapon switching still run.
		switch (game.scene) {
		case 1:
		case 11:
			if (game.tick - game.sceneStartFrame >= 40) {
				tmp = 0;
				if (game.scene == 11)
					tmp = 10;
				game.scene = tmp;
			}
		default:
			if (game.leftHeld) {
				playerX -= stepSize;
				if (playerX < 0) {
					playerX += stepSize;
				}
			} else if (game.rightHeld) {
				playerX += stepSize;
				if (playerX > 108) {
					playerX -= stepSize;
				}
			}
			if (game.upHeld) {
				// Frames 3–4 are used while climbing, 5–6 while diving and 0, 1, 2, 1 while level.
				playerFrame = 3 + ((game.tick >> 1) & 1);
				playerY -= stepSize;
				if (playerY < -3) {
					playerY += stepSize;
				}
			} else if (game.downHeld) {
				playerFrame = 5 + ((game.tick >> 1) & 1);
				playerY += stepSize;
				if (playerY > fl) {
					playerY -= stepSize;
				}
			} else {
				playerFrame = (game.tick >> 1) & 3;
				if (playerFrame == 3) {
					playerFrame = 1;
				}
			}
			// Select steps the row down and back steps it up, wrapping and skipping unowned rows:
			// with rows at levels 1, 0, 2 and row 0 selected, select lands on row 2 with
			// weaponLevel 1.
			if (game.selectHeld) {
				for (;;) {
					selectedRow--;
					if (selectedRow < 0) {
						selectedRow = 2;
					}
					byte ps = playerSlots[selectedRow];
					if (ps != 0) {
						weaponLevel = ps - 1;
						fireDelay = fireDelays[selectedRow][weaponLevel];
						break;
					}
				}
				game.selectHeld = false;
			} else if (game.backHeld) {
				for (;;) {
					selectedRow++;
					if (selectedRow == 3) {
						selectedRow = 0;
					}
					byte ps = playerSlots[selectedRow];
					if (ps != 0) {
						weaponLevel = ps - 1;
						fireDelay = fireDelays[selectedRow][weaponLevel];
						break;
					}
				}
				game.backHeld = false;
			}
			break;
		// Scene 2 holds the player, whose inputs were cleared on contact, for 40 ticks.
		case 2:
			if (game.tick - game.sceneStartFrame >= 40)
				game.scene = 0;
			playerFrame = 7;
			break;
		// Scene 3 holds the player at the type 29 object until fire is pressed, which removes that
		// object.
		case 3:
			if (game.fireHeld) {
				removeEntity(lastIndex);
				game.scene = 0;
			}
			playerFrame = 12;
			break;
		// After the last shield is lost the player falls to the ground, then waits in scene 5, or
		// 13 when hit in scene 10.
		case 4:
		case 12:
			playerY += stepSize;
			if (playerY >= fl) {
				tmp = 5;
				if (game.scene == 12)
					tmp = 13;
				game.sceneStartFrame = game.tick;
				game.scene = tmp;
			}
			playerFrame = 13;
			break;
		// After 30 ticks the player restarts off screen with full shields, or scene 16 starts once
		// lives is negative.
		case 5:
		case 13:
			if (game.tick - game.sceneStartFrame >= 30) {
				playerX = -28;
				playerY = 35;
				shields = 3;
				if (lives >= 0) {
					tmp = 6;
					if (game.scene == 13) {
						tmp = 14;
					}
					game.scene = tmp;
				} else {
					game.sfx.playTrack(1);
					game.frame = 0;
					game.scene = 16;
					game.offsetFrame = game.tick;
				}
			}
			playerFrame = 13;
			break;
		case 6:
		case 14:
			// Walks in one pixel a frame from -28, so play resumes 28 frames later with a 40-tick
			// grace in scene 1 or 11.
			playerX++;
			if (playerX == 0) {
				tmp = 1;
				if (game.scene == 14)
					tmp = 11;
				game.scene = tmp;
				game.sceneStartFrame = game.tick;
			}
			playerFrame = (game.tick >> 1) & 3;
			if (playerFrame == 3) {
				playerFrame = 1;
			}
			break;
		case 17:
		case 35:
			playerFrame = 8;
			break;
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
		case 29:
		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
			playerFrame = 9 + ((game.tick >> 1) & 1);
			break;
		}
		// From scene 16 on only effect types 53 and up are stepped.
		boolean phase = false;
		if (game.scene >= 16)
			phase = true;
		switch (game.scene) {
		case 0:
		case 1:
		case 2:
			// Script entries: a group size, then per object its type and its y in 8 px rows, then
			// a byte for the next wait, shifted left by two and kept to 8 bits, so 10 gives 40
			// frames.
			if (delayFrames == 0) {
				tmp = levelData[dataPos];
				dataPos++;
				do {
					byte t = levelData[dataPos];
					dataPos++;
					int y = levelData[dataPos] << 3;
					boolean baseline = false;
					// Column under the object's centre as it appears at x 135; 17 columns cover
					// the 136 px from the scroll position to that edge.
					int x = (game.background.scrollOffset + (entryWidth[t] >> 1));
					x >>= 3;
					x += 17;
					if (x < 0)
						x = 0;
					// Ground-bound types are placed on the ground: resting on its surface when the
					// script y is above it, else at the ground line with state bit 128, which type
					// 13 reads as starting under the surface.
					if (t == 13 || t == 20 || t == 17 || t == 19 || t == 47 || t == 58 || t == 23 || t == 22) {
						byte h = entryHeight[t];
						if (t == 58)
							h = 20;
						int groundTop = 112 - game.buffer[x];
						if (y < groundTop) {
							y = groundTop - h;
						} else {
							y = groundTop;
							baseline = true;
						}
					}
					// Type 58 raises the terrain columns x-2 to x by 20 px.
					if (t == 58) {
						int k = x - 2;
						do {
							game.buffer[k] += 20;
						} while (++k <= x);
					}
					dataPos++;
					int eid = addEntity(t, 135, y);
					if (baseline)
						entryState[eid] = (byte) 128;
					// Type 14 starts with a countdown of 5 or more frames before its first shot.
					if (t == 14)
						entryState[eid] = (byte) (5 + game.randomInt(10));
				} while (--tmp > 0);
				delayFrames = 255 & levelData[dataPos] << 2;
				dataPos++;
			}
			delayFrames--;
			break;
		case 7: {
			// Empties both pools without clearing their arrays; scene 8 follows when no items
			// remain and either the level is below 4 or stageIndex is 3, otherwise boss setup in
			// scene 9.
			entityCount = 0;
			enemyCount = 0;
			undoCount = 0;
			int k = 0;
			do {
				droppedCounts[k] = 0;
			} while (++k < 5);
			game.memoryWon = false;
			game.scene = 9;
			if (remainingSpawns == 0 && (game.currentLevel < 4 || stageIndex == 3))
				game.scene = 8;
			break;
		}
		case 9:
			// Boss health is 350 on level 1, 700 on levels 2 and 3, 200 for level-4 stages 0–2,
			// which reuse bosses 31–33, and 700 for stage 3; memoryWon halves it.
			if (bossSlot == 15) {
				MusicPlayer.stopMusic();
				game.sfx.playTrack(7);
				int stage = game.currentLevel - 1;
				boolean isFast = false;
				if (stage == 3) {
					stage = stageIndex;
					isFast = stage < 3;
				}
				bossFullHealth = 700;
				if (isFast)
					bossFullHealth = 200;
				if (stage == 0) {
					if (isFast) {
						sprites.loadBlock(-1);
						floorY = 104;
					} else {
						bossFullHealth = 350;
						floorY = 96;
					}
					bossSlot = addEntity(31, 136, 37);
					// bossWidth and bossHeight bound the area where explosion effects appear after
					// the boss dies.
					bossWidth = 77;
					bossHeight = 55;
					entryState[bossSlot] = 1;
					bossHealth = bossFullHealth;
				} else if (stage == 1) {
					if (isFast) {
						sprites.unloadBlock(-1);
						sprites.loadBlock(-2);
						sideOffset = 8;
					} else {
						sideOffset = 0;
					}
					bossSlot = addEntity(32, 75, 88 + sideOffset);
					bossWidth = 36;
					bossHeight = 56;
					entryState[bossSlot] = 1;
					bossHealth = bossFullHealth;
				} else if (stage == 2) {
					if (isFast) {
						sprites.unloadBlock(-2);
						sideOffset = 8;
					} else {
						sprites.unloadBlock(3);
						sideOffset = 0;
					}
					sprites.loadBlock(-3);
					bossSlot = addEntity(33, 136, 16 + sideOffset);
					bossWidth = 72;
					bossHeight = 66;
					entryState[bossSlot] = 1;
					targetX = 70;
					bossHealth = bossFullHealth;
				} else {
					sprites.unloadBlock(-3);
					sprites.loadBlock(-4);
					bossSlot = addEntity(34, 136, 25);
					bossWidth = 73;
					bossHeight = 43;
					entryState[bossSlot] = 1;
					targetX = 75;
					bossHealth = bossFullHealth;
					bias = 2;
				}
				if (game.memoryWon)
					bossHealth = bossHealth >> 1;
			}
			break;
		}
		// Boss 34 in state 2 lowers this to 2 later in the pass, slowing the player on the next
		// frame.
		stepSize = 4;
		int slot = 0;
		boolean first = true;
		int limit = 15 + enemyCount;
		do {
			if (first && slot == entityCount) {
				first = false;
				slot = 15;
				if (enemyCount == 0)
					break;
			}
			byte ty = entryType[slot];
			if (ty < 59 && (!phase || ty >= 53)) {
				int x = entryX[slot];
				int y = entryY[slot];
				int dx = entryVx[slot];
				int dy = entryVy[slot];
				byte width = entryWidth[ty];
				byte height = entryHeight[ty];
				int state = entryState[slot];
				int frame = 0;
				slopeOffset = 0;
				slopeExtra = 0;
				// World x of the object's centre, clamped to the 1536 px terrain table.
				int worldX = game.background.scrollOffset + x + (width >> 1);
				if (worldX < 0) {
					worldX = 0;
				} else if (worldX >= 1536) {
					worldX = 1535;
				}
				int groundY = 112 - game.buffer[worldX >> 3];
				boolean splashing = false;
				boolean wasBelow = false;
				// A type 13 with bit 128 uses the ground line itself and notes which side it
				// starts on; other types subtract their height, so groundY is where their top
				// rests.
				if (ty == 13 && (state & 128) != 0) {
					state &= 127;
					splashing = true;
					wasBelow = y >= groundY;
				} else {
					groundY -= height;
				}
				// 1 = accelerating fall, 2 = slow bobbing, 3 = wide bobbing
				int motion = 0;
				// first is true for slots 0–14, so this switch runs the behaviours of types 9–34.
				if (first) {
					switch (ty) {
					case 10:
					case 11:
					case 12:
						// Types 10–12 turn back at x 80, leave past x 136, and once hit show
						// frames 1 and 2 before removal.
						if (dx < 0) {
							if (x <= 80)
								dx = -dx;
						} else if (x >= 136) {
							removeEntity(slot);
							continue;
						}
						if (state > 0 && ++state == 3) {
							removeEntity(slot);
							continue;
						}
						frame = state;
						break;
					case 13:
						// Type 13 idles in states 0–6 and from x 32, 64 or 96 starts a jump in
						// state 8; at 10 it launches upward, faster when under the surface, and
						// lands back to 0. slopeOffset rises to 6 and falls, so state 13 stretches
						// the hitbox 12 px left.
						if (state < 7) {
							if (x != 32 && x != 64 && x != 96) {
								if (++state == 7)
									state = 0;
							} else {
								state = 8;
							}
							frame = 0;
							if (state >= 5)
								frame = 1;
							break;
						}
						if (state < 10) {
							frame = 1;
							if (++state == 10) {
								motion = 1;
								dy = -8;
								if (splashing)
									dy = -12;
								frame = 2;
							}
							break;
						}
						if (state < 22)
							state++;
						slopeOffset = state - 10;
						if (slopeOffset > 6)
							slopeOffset = 12 - slopeOffset;
						if (y >= groundY) {
							y = groundY;
							dy = 0;
							state = 0;
							break;
						}
						motion = 1;
						frame = 2;
						break;
					case 14:
					case 18: {
						// A positive state is a countdown outside boss scenes, ending at
						// difficulty 1 or 2 in one aimed type 44 shot; in boss scenes it counts up
						// and at 15 sends the object straight left.
						if (state > 0) {
							if (game.scene >= 9) {
								if (++state == 15) {
									dx = -2;
									dy = 0;
								}
							} else if (game.difficulty > 0 && --state == 0) {
								int shot = addEntity(44, x - 8, y + 7);
								int distX = x - playerX + 14;
								int distY = playerY + 15 - y;
								// Vertical speed is 4 × dy / dx, clamped to ±4, when the player is
								// left of the shooter: dx 40 and dy 20 give 2.
								int aim = 0;
								if (distX > 0) {
									aim = (distY << 2) / distX;
									if (aim < -4) {
										aim = -4;
									} else if (aim > 4) {
										aim = 4;
									}
								}
								entryVy[shot] = (byte) aim;
							}
						}
						int tick = game.tick;
						if (ty == 18)
							tick >>= 1;
						frame = tick & 1;
						break;
					}
					case 15:
					case 26:
						motion = 2;
						break;
					case 16:
						motion = 3;
						// Fires a type 35 when game.randomInt(100) is below 3.
						if (game.randomInt(100) < 3)
							addEntity(35, x - 6, y + 10);
						frame = (game.tick >> 1) & 3;
						if (frame == 3)
							frame = 1;
						break;
					case 17:
						// Type 17 waits for the same random test, spends one more frame in state
						// 1, then fires a type 38, which falls under gravity.
						if (state == 0) {
							frame = 2;
							if (game.randomInt(100) < 3)
								state++;
							break;
						}
						if (state == 1) {
							state++;
							break;
						}
						frame = 1;
						addEntity(38, x - 11, y - 10);
						state = 0;
						break;
					case 19:
						if (state == 0) {
							if (game.randomInt(100) < 3)
								state++;
							break;
						}
						if (state < 3) {
							frame = 1;
							state++;
							break;
						}
						addEntity(37, x - 12, y - 12);
						state = 0;
						break;
					case 20:
						// Type 20 waits until x 90, shows frame 1 until x 80, then rises 2 px a
						// frame for 20 frames before slow bobbing at state 22.
						if (state == 0) {
							if (x < 90)
								state++;
							break;
						}
						if (state == 1) {
							frame = 1;
							if (x < 80) {
								state++;
								dy = -2;
							}
							break;
						}
						frame = ((game.tick >> 1) & 3) + 2;
						if (frame == 5)
							frame = 3;
						if (state == 22) {
							motion = 2;
							break;
						}
						state++;
						break;
					case 22:
					case 23: {
						// Some of its type 39 shots get state 1 and an upward speed of 6, which
						// makes them arc under gravity.
						if (state == 0) {
							if (game.randomInt(100) < 3)
								state++;
							break;
						}
						if (state == 1) {
							frame = 1;
							state++;
							break;
						}
						frame = 2;
						int shot = addEntity(39, x - 6, y - 6);
						if (game.randomInt(2) != 0) {
							entryVy[shot] = -6;
							entryState[shot] = 1;
						}
						state = 0;
						break;
					}
					case 24:
						motion = 3;
						frame = (game.tick >> 1) & 1;
						if (game.randomInt(100) < 3)
							addEntity(40, x - 13, y + 2);
						break;
					case 25:
						frame = (game.tick >> 1) & 1;
						if (game.randomInt(100) < 3)
							addEntity(42, x - 5, y + 9);
						break;
					case 27:
						frame = (game.tick >> 1) & 1;
						if (game.randomInt(100) < 3)
							addEntity(43, x - 12, y);
						break;
					case 28:
						motion = 3;
						// Frames 0, 2 and 4 each last two ticks; the next odd frame is shown on a
						// frame when it fires.
						frame = game.tick % 6 & 0xFE;
						if (game.randomInt(100) < 3) {
							frame++;
							addEntity(49, x - 13, y + 15);
						}
						break;
					case 30:
						// Type 30 descends until it reaches the y kept in its state, then climbs
						// and is removed above y -18.
						if (dy > 0) {
							if (y >= state) {
								state = 0;
								dy = -dy;
							}
							break;
						}
						if (y <= -18) {
							removeEntity(slot);
							continue;
						}
						break;
					// Boss 31 starts a move only while alone in the low pool, with no enemy shots
					// out, before scene 12 and while bossTimer is 0. States 1–4 walk left, 5–8
					// walk right, 9–22 fire three type 36 shots, 23–34 end in three type 14
					// objects, and 35 waits for its type 45 and 46 objects.
					case 31:
						if (state == 0) {
							if (entityCount == 1 && shotCount == 0 && game.scene < 12 && bossTimer == 0) {
								int pick = game.randomInt(30);
								if (pick == 0) {
									state = 1;
									if (x < 60)
										state = 5;
								} else if (pick == 1) {
									state = 9;
								} else if (pick == 2) {
									state = 23;
								} else if (pick == 3) {
									state = 35;
									// jumpY is the height where types 45 and 46 turn back down.
									jumpY = playerY + 15;
									if (bossTimer == 0) {
										targetEntry = addEntity(45, playerX + 7, floorY);
										altEntry = addEntity(46, playerX + 52, floorY);
									}
								}
							}
						} else if (state < 35) {
							if (++state == 5) {
								state = 1;
							} else if (state == 9) {
								state = 5;
							} else if (state != 23 && state != 35) {
								if (bossTimer == 0) {
									if (state == 14) {
										addEntity(36, x - 14, 10);
									} else if (state == 18) {
										addEntity(36, x - 14, 45);
									} else if (state == 22) {
										addEntity(36, x - 14, 80);
									} else if (state == 34) {
										int spawnX = x + 30;
										addEntity(14, spawnX, 32);
										int shot = addEntity(14, spawnX, 32);
										entryVx[shot] = 0;
										entryVy[shot] = -2;
										entryState[shot] = 1;
										shot = addEntity(14, spawnX, 32);
										entryVx[shot] = 0;
										entryVy[shot] = 2;
										entryState[shot] = 1;
									}
								}
							} else {
								state = 0;
							}
							// The first walk from x 136 ends below x 60 and moves scene 9 to 10.
							if (state > 0) {
								if (state < 5) {
									x -= 2;
									if (x < 60) {
										state = 0;
										if (game.scene == 9)
											game.scene = 10;
									}
								} else if (state < 9) {
									x += 2;
									if (x >= 80)
										state = 0;
								}
							}
						} else if (targetEntry == 75) {
							// State 35 ends when a type 45 or 46 reaches floorY and clears
							// targetEntry.
							state = 0;
						}
						frame = jumpTable[state];
						break;
					// Boss 32 rises in state 1 to 20 + sideOffset; states 2–12 fire one type 48
					// with a random leftward speed, and states 13–35 fire three type 38 shots at
					// falling strengths before returning to 0.
					case 32:
						if (state == 0) {
							if (entityCount == 1 && shotCount == 0 && game.scene < 12 && bossTimer == 0) {
								int pick = game.randomInt(20);
								if (pick == 0) {
									state = 2;
								} else if (pick == 1) {
									state = 13;
								}
							}
						} else if (state == 1) {
							if (y <= 20 + sideOffset) {
								y = 20 + sideOffset;
								dy = 0;
								state = 0;
								if (game.scene == 9)
									game.scene = 10;
							}
						} else if (++state != 13 && state != 36) {
							if (state == 11 && bossTimer == 0) {
								int shot = addEntity(48, 75, 18 + sideOffset);
								entryVx[shot] = (byte) (-2 - game.randomInt(7));
							} else if (bossTimer == 0) {
								if (state == 22) {
									int shot = addEntity(38, 75, 24 + sideOffset);
									entryVx[shot] = -5;
									entryVy[shot] = -6;
								} else if (state == 28) {
									int shot = addEntity(38, 75, 24 + sideOffset);
									entryVx[shot] = -3;
									entryVy[shot] = -4;
								} else if (state == 34) {
									int shot = addEntity(38, 75, 24 + sideOffset);
									entryVx[shot] = -1;
									entryVy[shot] = -2;
								}
							}
						} else {
							state = 0;
						}
						frame = fireTable[state];
						break;
					// Boss 33 moves toward targetX at dx and counts as arrived once it reaches or
					// passes it, tested by (dx >= 0) ^ (x < targetX): with dx 2 and target 136 the
					// test is false at x 134 and true at x 136. States 1–8 glide, 9 and 15 swoop
					// at the player, 21 dashes to playerX - 22 and 29–42 fire three type 41 shots.
					case 33:
						if (state == 0) {
							if (entityCount == 1 && shotCount == 0 && game.scene < 12 && bossTimer == 0) {
								int pick = game.randomInt(20);
								if (pick == 0) {
									// A low player sends it off the right edge first; from there
									// it swoops left at the player or, when playerX is 50 or more,
									// re-enters from x -69.
									if (playerY >= 37 + sideOffset) {
										state = 5;
										dx = 2;
										targetX = 136;
									} else {
										state = 21;
										targetX = playerX - 22;
										if (targetX >= x) {
											dx = 8;
										} else {
											dx = -8;
										}
									}
								} else if (pick == 1) {
									state = 29;
								}
							}
						} else {
							if (state != 9 && state != 14 && state != 15 && state != 20 && state != 21 && state != 28) {
								if (++state == 5) {
									state = 1;
								} else if (state == 9) {
									state = 5;
								} else if (state == 14) {
									dx = 8;
									targetX = 136;
								} else if (state == 20) {
									dx = -8;
									targetX = -69;
								} else if (state == 28) {
									targetX = 70;
									if (x < 70) {
										state = 5;
										dx = 2;
									} else {
										state = 1;
										dx = -2;
									}
								}
							}
							if (bossTimer == 0) {
								if (state == 31) {
									int shot = addEntity(41, 63, 66 + sideOffset);
									entryVy[shot] = 0;
								} else if (state == 36) {
									addEntity(41, 63, 66 + sideOffset);
								} else if (state == 41) {
									int shot = addEntity(41, 63, 66 + sideOffset);
									entryVx[shot] = 0;
								}
							}
							if (state == 43) {
								state = 0;
							} else if ((state > 0 && state < 10 || state == 14 || state == 15 || state == 20
									|| state == 21 || state == 28) && ((dx >= 0) ^ (x < targetX))) {
								// reached the target position
								x = targetX;
								// Arrival at x 70 in states 1–8 ends the move and moves scene 9 to
								// 10; arrival in states 14 and 20 returns it from the right edge
								// toward x 70.
								if (state < 9) {
									if (x == 136) {
										if (playerX < 50) {
											state = 9;
											dx = -8;
											targetX = playerX;
										} else {
											x = -69;
											state = 15;
											dx = 8;
											targetX = playerX - 58;
										}
									} else {
										state = 0;
										dx = 0;
										if (game.scene == 9)
											game.scene = 10;
									}
								} else if (state != 9 && state != 15) {
									if (state != 14 && state != 20) {
										if (state == 21) {
											if (dx != 0) {
												dx = 0;
											} else {
												state++;
											}
										}
									} else {
										x = 136;
										dx = -2;
										targetX = 70;
										state = 1;
									}
								} else {
									dx = 0;
									state++;
								}
							}
						}
						frame = ufoTable[state];
						break;
					// Boss 34 bobs at bias, flipping at y 0 and 73, and acts only while the player
					// is within 15 px vertically: it charges left, holds for 33 ticks and then
					// charges, fires a type 49, or charges right off screen. After leaving it
					// waits 30 ticks in state 6 or 7 and rushes across at 12 px a frame before
					// re-entering to x 75.
					case 34: {
						int aimY = playerY;
						int blink = (game.tick >> 1) % 4;
						if (blink == 3)
							blink = 1;
						if (state == 0) {
							int distY = y - aimY;
							if (bias < 0 && y < 0 || bias >= 0 && y >= 73)
								bias = -bias;
							if (game.scene < 12 && bossTimer == 0 && distY >= -15 && distY < 15) {
								int pick = game.randomInt(5);
								if (pick == 0) {
									if (playerX < 75) {
										state = 1;
										targetX = playerX;
										dx = -4;
										dy = 0;
									}
								} else if (pick == 1) {
									state = 2;
									stateStartTick = game.tick;
									dy = 0;
								} else if (pick != 2 && pick != 3) {
									if (pick == 4) {
										state = 1;
										targetX = 136;
										dx = 4;
										dy = 0;
									}
								} else {
									state = 3;
									if (bossTimer == 0) {
										int shot = addEntity(49, x - 13, y + 15);
										entryVx[shot] = -6;
									}
								}
							}
							// Charges keep dy at 0; only a bobbing boss takes the current bias.
							if (dy != 0)
								dy = bias;
						} else if (state == 1) {
							if ((dx >= 0) ^ (x < targetX)) {
								// A target left of 75 turns it back to 75, a target right of it
								// leads to the off-screen wait, and reaching 75 stops it and moves
								// scene 9 to 10.
								if (targetX < 75) {
									dx = -dx;
									targetX = 75;
								} else if (targetX > 75) {
									if (game.randomInt(2) == 0) {
										state = 6;
										x = -85;
									} else {
										state = 7;
										x = 136;
									}
									stateStartTick = game.tick;
									y = aimY;
									dx = 0;
								} else {
									dx = 0;
									dy = bias;
									state = 0;
									if (game.scene == 9)
										game.scene = 10;
								}
							}
						} else if (state == 2) {
							// Holding in state 2 slows the player to 2 px a frame.
							stepSize = 2;
							if (game.tick - stateStartTick >= 33) {
								state = 1;
								targetX = playerX;
								dx = -4;
							}
						} else if (state == 3) {
							state = 0;
						} else if (state == 4) {
							if (dx >= 0) {
								if (x >= 43)
									dx = -dx;
							} else if (x < -85) {
								state = 1;
								x = 136;
								dx = -4;
								targetX = 75;
							}
						} else if (state == 5) {
							if (dx < 0) {
								if (x < 0)
									dx = -dx;
							} else if (x >= 136) {
								state = 1;
								x = 136;
								dx = -4;
								targetX = 75;
							}
						} else if (state == 6) {
							if (game.tick - stateStartTick >= 30) {
								dx = 12;
								state = 4;
							}
						} else if (game.tick - stateStartTick >= 30) {
							dx = -12;
							state = 5;
						}
						// Frames 1–6 from dirTable get the 0, 1, 2, 1 blink added.
						frame = dirTable[state];
						if (frame > 0 && frame < 7)
							frame += blink;
						break;
					}
					default:
						break;
					}
				} else {
					// Behaviours of types below 9 and from 35 up, in slots 15–74.
					switch (ty) {
					case 21:
					case 41:
						if (y <= -height) {
							removeEntity(slot);
							continue;
						}
						break;
					case 38:
					case 48:
						motion = 1;
						break;
					case 39:
						if (state != 0)
							motion = 1;
						break;
					case 45:
					case 46:
						// Types 45 and 46 rise to jumpY, then fall and are removed at floorY,
						// which also clears targetEntry for boss 31.
						if (dy < 0) {
							if (y < jumpY)
								dy = -dy;
							break;
						}
						if (y >= floorY) {
							removeEntity(slot);
							targetEntry = 75;
							continue;
						}
						break;
					case 47:
						// slopeExtra lets the last hitbox region reach the ground below type 47,
						// matching its stem; the object bounces between y 0 and 15 px above the
						// ground.
						slopeExtra = groundY - y;
						if (dy < 0) {
							if (y < 0)
								dy = -dy;
							break;
						}
						if (y >= groundY - 15)
							dy = -dy;
						break;
					case 51:
						if (state < 5) {
							state++;
							break;
						}
						// Type 51 flies straight for five frames, then steers up or down by 4
						// toward the nearest target ahead in its direction.
						dy = findNearestTarget(slot, dx < 0);
						break;
					case 52:
						// Timed objects are removed when their state reaches a set value: 7 for
						// type 52, 2 for 53–55 and 3 for 56.
						if (++state == 7) {
							removeEntity(slot);
							continue;
						}
						break;
					case 53:
					case 54:
					case 55:
						if (++state == 2) {
							removeEntity(slot);
							continue;
						}
						frame = state;
						break;
					case 56:
						if (++state == 3) {
							removeEntity(slot);
							continue;
						}
						frame = state;
						break;
					case 57:
						state = 1 - state;
						frame = state;
						break;
					case 58:
						if (state == 0) {
							if (game.randomInt(100) < 3)
								state++;
							break;
						}
						if (state < 7) {
							frame = ((state - 1) & 1) + 1;
							state++;
							break;
						}
						// Type 58 releases a type 21 above itself, which is removed once fully
						// above the screen.
						addEntity(21, x + 12, y - 9);
						state = 0;
						break;
					default:
						break;
					}
					// player shots against the enemy slots
					if (ty >= 50 && ty < 53) {
						// Each live low-pool slot is tested in order and the loop stops at the
						// first hit.
						int target = 0;
						int hits = 0;
						if (entityCount > 0) {
							collideType = ty;
							collideIndex = frame;
							collideX = x;
							collideY = y;
							do {
								collideId = entryType[target];
								if (collideId != 59) {
									byte targetState = entryState[target];
									// Types 9–12 can be hit only while their state is 0, type 20
									// only once its state is nonzero and type 29 only while its
									// state is 0 or less.
									if (collideId >= 13 || targetState <= 0) {
										collideFlag = entryFrame[target];
										hitOffsetX = entryX[target];
										hitOffsetY = entryY[target];
										if (checkCollision() && (collideId != 20 || targetState != 0)
												&& (collideId != 29 || targetState <= 0)) {
											// Effect 53, 54 or 55 matches shot 50, 51 or 52.
											int effect = ty - 50 + 53;
											byte targetWidth = entryWidth[collideId];
											byte effectWidth = entryWidth[effect];
											byte targetHeight = entryHeight[collideId];
											byte effectHeight = entryHeight[effect];
											boolean isBoss = collideId >= 31;
											int dmg = entryCharge[target];
											if (isBoss) {
												dmg = bossHealth;
												bossActive = true;
											}
											removeEntity(slot);
											// The hit removes the row's weaponPower: a charge of 6
											// hit with power 2 keeps 4.
											dmg -= weaponPower[ty - 50];
											if (dmg <= 0) {
												int sound = 1;
												if (isBoss)
													sound = 5;
												if (isBoss) {
													game.sfx.playTrack(12);
													// A boss kill starts the bossTimer explosion count
													// and pays the template score, except at level-4
													// stage 3, which sets game.finished and goes to
													// scene 8. The extra hits++ makes hits 2, which ends
													// the pass after the loop.
													game.scene = 15;
													scoreGain = ((entityTemplates[collideId][2] & 255)
															| ((entityTemplates[collideId][3] & 255) << 8));
													bossTimer++;
													if (stageIndex == 3) {
														bossTimer = 0;
														game.finished = true;
														game.scene = 8;
													} else {
														game.score += scoreGain;
														kills++;
													}
													targetEntry = 75;
													altEntry = 75;
													hits++;
												} else if (collideId < 13) {
													// A first hit on types 9–12 advances their state;
													// types 10–12 also leave an effect 57 and an object
													// of type 6, 7 or 8, the pickup that raises weapon
													// row 0, 1 or 2.
													if (targetState == 0) {
														entryState[target]++;
														if (collideId >= 10) {
															addEntity(57, hitOffsetX + 4, hitOffsetY + 3);
															addEntity(-4 + collideId, hitOffsetX + 5,
																	hitOffsetY + 5);
														}
													}
												} else {
													scoreGain = ((entityTemplates[collideId][2] & 255)
															| ((entityTemplates[collideId][3] & 255) << 8));
													if (game.difficulty == 2) {
														scoreGain = scoreGain << 1;
													}
													game.score += scoreGain;
													if (collideId != 21)
														kills++;
													removeEntity(target);
													// The effect is centred on the target: a target at x
													// 100 with width 20 and an effect 10 wide gives x
													// 105.
													int centerX = hitOffsetX + (targetWidth >> 1);
													int centerY = hitOffsetY + (targetHeight >> 1);
													addEntity(effect, centerX - (effectWidth >> 1), centerY - (effectHeight >> 1));
													// While items remain and the kill is left of world x
													// 1400, a drop is certain from x 1264 while
													// spawnBudget lasts and otherwise depends on
													// spawnChance; the kind is picked among kinds still
													// under their limit.
													if (remainingSpawns > 0 && worldX < 1400
															&& (spawnBudget > 0 && worldX >= 1264
																	|| game.randomInt(100) < spawnChance)) {
														int kind = 0;
														int count = 0;
														do {
															if (collectedCounts[kind] + droppedCounts[kind] < spawnLimits[kind]) {
																spawnSlots[count] = (byte) kind;
																count++;
															}
														} while (++kind < 5);
														if (count > 0) {
															byte drop = spawnSlots[game.randomInt(count)];
															addEntity(1 + drop, centerX - 3, centerY - 3);
															spawnBudget--;
															droppedCounts[drop]++;
														}
													}
												}
											}
											if (isBoss)
												bossHealth = dmg;
											else
												entryCharge[target] = (byte) dmg;
											hits++;
											break;
										}
									}
								}
								target++;
							} while (target < entityCount);
						}
						// One hit only removed the shot, so the rest of this slot's step is
						// skipped; two mean a boss died, and the pass ends with the high pool
						// emptied and only slot 0 kept in the low pool.
						if (hits > 0) {
							if (--hits > 0) {
								entityCount = 1;
								enemyCount = 0;
								shotCount = 0;
								undoCount = 0;
								break;
							}
							continue;
						}
					}
				}
				// Contact test between the player, as hitbox type 0 at playerFrame, and any type
				// 1–49 in the scenes where the player can act.
				if ((game.scene == 0 || game.scene == 1 || game.scene == 2 || game.scene == 3 || game.scene == 10
						|| game.scene == 11) && ty >= 1 && ty < 50) {
					collideType = 0;
					collideIndex = playerFrame;
					collideX = playerX;
					collideY = playerY;
					collideId = ty;
					collideFlag = frame;
					hitOffsetX = x;
					hitOffsetY = y;
					if (checkCollision()) {
						// Items 1–5 are collected; taking the last one sets game.scrollX to 131.
						if (ty < 6) {
							collectedCounts[ty - 1]++;
							itemsCollected++;
							remainingSpawns--;
							if (remainingSpawns == 0)
								game.scrollX = 131;
							removeEntity(slot);
							continue;
						}
						if (ty < 9) {
							game.toast = game.texts[0];
							game.toast2 = game.texts[1];
							game.offsetFrame = game.tick;
							int row = ty - 6;
							// Pickups raise a row's level up to 3; cur is the old level, which is
							// the new level's index in powerTable.
							if (playerSlots[row] < 3) {
								byte cur = playerSlots[row]++;
								weaponPower[row] = powerTable[row][cur];
								if (row == selectedRow) {
									weaponLevel = cur;
									fireDelay = fireDelays[row][weaponLevel];
								}
							}
							removeEntity(slot);
							continue;
						}
						// Type 9 gives a shield only after being shot, or 500 points when shields
						// are full.
						if (ty == 9 && state > 0) {
							if (shields < 3)
								shields++;
							else
								game.score += 500;
							removeEntity(slot);
							continue;
						}
						// Harm applies to types 13 and up, but not during grace scenes 1 and 11.
						if (ty >= 13 && game.scene != 1 && game.scene != 11) {
							if (ty == 35) {
								if (game.scene != 2) {
									game.scene = 2;
									game.leftHeld = false;
									game.upHeld = false;
									game.rightHeld = false;
									game.downHeld = false;
									game.sceneStartFrame = game.tick;
								}
							} else if (ty == 15) {
								// Type 15 takes one random held item once, returning it to the
								// items still to collect.
								if (state == 0) {
									int kind = 0;
									int count = 0;
									do {
										if (collectedCounts[kind] > 0)
											spawnSlots[count++] = (byte) kind;
									} while (++kind < 5);
									if (count > 0) {
										byte lost = spawnSlots[game.randomInt(count)];
										collectedCounts[lost]--;
										itemsCollected--;
										remainingSpawns++;
										game.toast = game.texts[2 + lost];
										game.toast2 = game.texts[7];
										game.offsetFrame = game.tick;
									}
									state++;
								}
							} else if (ty == 29) {
								// Type 29 holds the player in scene 3 and lowers a type 30 from
								// above, whose state stores the y where it stops.
								game.scene = 3;
								playerX = x - 2;
								playerY = y;
								lastIndex = slot;
								if (state == 0) {
									int net = addEntity(30, x + 4, -18);
									entryState[net] = (byte) y;
									state++;
								}
							} else if (!game.challengeMode) {
								// Outside challengeMode a hit costs a shield; the last one costs a
								// life, resets the selected row to level 1 and starts the fall,
								// while other hits start a grace scene.
								shields--;
								if (game.scene == 3)
									removeEntity(lastIndex);
								if (shields == 0) {
									lives--;
									tmp = 4;
									if (game.scene == 10)
										tmp = 12;
									game.scene = tmp;
									playerSlots[selectedRow] = 1;
									weaponLevel = 0;
								} else {
									tmp = 1;
									if (game.scene == 10)
										tmp = 11;
									game.scene = tmp;
									game.sceneStartFrame = game.tick;
								}
							}
							// Enemy shots 35–44 vanish on contact.
							if (ty >= 35 && ty < 45) {
								removeEntity(slot);
								continue;
							}
						}
					}
				}
				// Objects without their own x speed drift left one pixel a frame while the stage
				// scrolls in scenes 0–2.
				if (dx == 0 && (game.scene == 0 || game.scene == 1 || game.scene == 2)) {
					x--;
				} else {
					x += dx;
				}
				// Removal when fully past the left edge, bosses 33 and 34 excepted since they
				// wrap; for player shots past the right edge or into the ground; and for enemy
				// shots into the ground.
				if (x <= -width && ty != 33 && ty != 34 || ty >= 50 && ty < 53 && (x >= 136 || y >= groundY)
						|| ty >= 35 && ty < 45 && y >= groundY) {
					removeEntity(slot);
				} else {
					int nextY;
					// Motion 0 and 1 move by dy, motion 1 adding one of gravity per frame;
					// crossing the ground line while splashing spawns a type 56 splash.
					if (motion != 2 && motion != 3) {
						nextY = y + dy;
						if (splashing && (wasBelow && nextY < groundY || !wasBelow && nextY >= groundY))
							addEntity(56, x - 1, groundY - 15);
						if (motion == 1)
							dy++;
					} else {
						// Bobbing uses dy as a counter: with motion 2, dy 10 moves down 1 px a
						// frame until it turns negative, becomes -10 and moves up until back at
						// zero, a swing of about 10 px; motion 3 swings about 30 px at 2 px a
						// frame.
						boolean slow = motion == 2;
						int range = 30;
						if (slow)
							range = 10;
						int speed = 2;
						if (slow)
							speed = 1;
						if (dy < 0) {
							nextY = y - speed;
							dy += speed;
							if (dy >= 0)
								dy = range;
						} else {
							nextY = y + speed;
							dy -= speed;
							if (dy < 0)
								dy = -range;
						}
					}
					// Bit 128 is put back so type 13 keeps its splash mode.
					if (splashing) {
						state |= 128;
					}
					entryX[slot] = (short) x;
					entryY[slot] = (short) nextY;
					entryVx[slot] = (byte) dx;
					entryVy[slot] = (byte) dy;
					entryState[slot] = (byte) state;
					entryFrame[slot] = (byte) frame;
				}
			}
		} while (++slot < limit);
		if (!phase) {
			// Each score threshold grants one life and a toast, at most three times.
			if (game.passedCount < 3 && game.score >= scoreThresholds[game.passedCount]) {
				game.passedCount++;
				lives++;
				game.toast = game.texts[21];
				game.offsetFrame = game.tick;
			}
			// After a boss kill: a sound every 20 frames and five effects inside the boss's box
			// every fourth frame; at 100 frames levels 1–3 go to scene 55, while level 4 removes
			// the boss and returns to scene 7 for the next stage.
			if (bossTimer > 0) {
				if ((bossTimer % 20) == 0)
					game.sfx.playTrack(12);
				int eType = 53 + (game.currentLevel % 3);
				short bx = entryX[bossSlot];
				short by = entryY[bossSlot];
				if ((bossTimer & 3) == 0) {
					int k = 4;
					do {
						addEntity(eType, bx + game.randomInt(bossWidth), by + game.randomInt(bossHeight));
					} while (--k >= 0);
				}
				bossTimer++;
				if (bossTimer == 100) {
					if (game.currentLevel < 4) {
						game.scene = 55;
					} else {
						removeEntity(bossSlot);
						bossSlot = 15;
						stageIndex++;
						game.scene = 7;
						bossTimer = 0;
					}
				}
			}
			// Fire, held or from the auto-fire option, needs fireDelay ticks since the last
			// attempt; row 1 shoots on three of each six attempts, and skipped attempts still
			// reset the delay.
			if ((game.scene == 0 || game.scene == 1 || game.scene == 10 || game.scene == 11)
					&& (game.fireHeld || game.options[2]) && game.tick - lastFireTick >= fireDelay) {
				boolean fire = true;
				if (selectedRow == 1) {
					fire = spinCounter < 3;
					spinCounter++;
					if (spinCounter == 6)
						spinCounter = 0;
				}
				if (fire) {
					int gunX = playerX + 28;
					int gunY = playerY + 10;
					// Row 0 fires one type 50; row 1 fires type 51 forward, from level 1 also one
					// backward, and at level 2 the forward shot angles up with a second angled
					// down; row 2 fires a fan of type 52: two at ±2, three with ±3, or four at ±1
					// and ±4.
					if (selectedRow == 0) {
						addEntity(50, gunX, gunY);
					} else if (selectedRow == 1) {
						int shot = addEntity(51, gunX, gunY);
						if (weaponLevel > 0) {
							int back = addEntity(51, playerX - 12, gunY);
							entryVx[back] = -6;
							if (weaponLevel == 2) {
								entryVy[shot] = -2;
								int extra = addEntity(50 + selectedRow, gunX, gunY);
								entryVy[extra] = 2;
							}
						}
					} else {
						int shot = addEntity(52, gunX, gunY);
						int shot2 = addEntity(52, gunX, gunY);
						if (weaponLevel == 0) {
							entryVy[shot] = -2;
							entryVy[shot2] = 2;
						} else if (weaponLevel == 1) {
							entryVy[shot] = -3;
							entryVy[shot2] = 3;
							addEntity(52, gunX, gunY);
						} else {
							entryVy[shot] = -1;
							entryVy[shot2] = 1;
							int shot3 = addEntity(52, gunX, gunY);
							int shot4 = addEntity(52, gunX, gunY);
							entryVy[shot3] = -4;
							entryVy[shot4] = 4;
						}
					}
				}
				lastFireTick = game.tick;
			}
		}
		// Compaction waits until the pass ends so slot numbers stay valid during it.
		restoreEntities();
	}

	/**
	 * Steering for type 51: from 6 px right and 2 px below the shot, finds the low-pool object
	 * whose centre is nearest ahead in x, to the left when negate is set, skipping type 13 in
	 * states 128–134 and type 20 at state 0 or less. Returns -4 or 4 when that centre is 4 px or
	 * more above or below, else 0, and 0 when nothing lies within 256 px.
	 */
	public int findNearestTarget(int index, boolean negate) {
		int nearestX = 0;
		int x = entryX[index];
		x += 6;
		int y = entryY[index] + 2;
		nearestX = 256;
		if (negate)
			nearestX = -256;
		int dy = 0;
		index = 0;
		if (entityCount > 0) {
			do {
				byte targetT = entryType[index];
				int targetS = entryState[index] & 0xFF;
				if (targetT != 59 && targetT >= 10 && targetT != 9 && (targetT != 13 || targetS < 128 || targetS >= 135)
						&& (targetT != 20 || targetS > 0)) {
					int offsetX = entryX[index] + (entryWidth[targetT] >> 1) - x;
					int offsetY = entryY[index] + (entryHeight[targetT] >> 1) - y;
					if ((negate && offsetX < 0 && offsetX > nearestX) || (!negate && offsetX >= 0 && offsetX < nearestX)) {
						nearestX = offsetX;
						dy = offsetY;
					}
				}

				index++;
			} while (index < entityCount);
		}
		int result = 0;
		if (dy <= -4) {
			result = -4;
		} else if (dy >= 4) {
			result = 4;
		}
		return result;
	}

	/**
	 * targetEntry and altEntry are the slots of boss 31's types 45 and 46, 75 when none; jumpY is
	 * their turning height; bossWidth and bossHeight bound the death explosions; targetX is the x
	 * bosses 33 and 34 move toward; bias is boss 34's vertical speed.
	 */
	private int targetEntry, altEntry, jumpY, bossWidth, bossHeight, targetX, bias;
	/**
	 * Slot of the type 29 object holding the player in scene 3.
	 */
	private int lastIndex = 15;
	/**
	 * Level index 0–2 of the selected row and its minimum ticks between shots.
	 */
	private int weaponLevel, fireDelay;
}
