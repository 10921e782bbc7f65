/*
 * Draws the pause map, the music prompt and paged dialogue text for a 176 by 204 screen, loads
 * images and a line-based UTF-16 text resource, and copies the game state to and from one 300-byte
 * RecordStore record. loadProgress fills the saved* fields and the live counters from that record.
 * enterScene later copies the saved positions into playerX, playerY and the A/B positions, once
 * each time sceneflags[0] is set. saveProgress writes the live values back in the same byte
 * layout, so the two methods must change together. The flag and value arrays are shared by the
 * drawing, trigger and save code and must be allocated before any of them run.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/*
 * Game canvas. Among other things it is responsible for:
 *   - drawing the pause map, the music prompt and dialogue text
 *   - loading text and image resources
 *   - loading / saving player progress via RecordStore
 */
public final class GameCanvas extends Canvas implements Runnable {

	public byte pendingAction = -1;
	public int frameCounter = 0;
	public byte menuIndex = 0;
	public boolean sceneActive = false;

	/** True while a dialogue line is on screen */
	public boolean dialogActive = false;
	public boolean animRunning = false;
	public boolean isFirstScene = false;

	// -------------------------------------------------------------------------
	// Text layout
	// -------------------------------------------------------------------------

	public byte charWidth = 16;
	/**
	 * Dialogue pages hold two lines of charCount characters. With 9 characters of charWidth 16 the
	 * text block is 144 wide and starts at x = (176 - 144) / 2 = 16.
	 */
	public byte charCount = 9;
	/**
	 * Line pitch of the dialogue text: the first line sits at h - 52 = 152 and the second at h -
	 * 34 = 170, before the caller's offset is added.
	 */
	public byte lineSpacing = 18;

	// -------------------------------------------------------------------------
	// Screen dimensions
	// -------------------------------------------------------------------------

	public static int w = 176;
	/**
	 * Static screen size used for every clip and centring computation here, except in showPopup,
	 * which uses a fixed 176 by 208 area.
	 */
	public static int h = 204;

	/** All text content */
	public StringBuffer[] sceneData = new StringBuffer[117];

	/** State flags of the running game */
	public boolean[] sceneflags;

	// -------------------------------------------------------------------------
	// Positions restored from the save
	// -------------------------------------------------------------------------

	public int savedPlayerX;
	public int savedPlayerY;
	public int savedPosAX;
	public int savedPosAY;
	public int savedPosBX;
	public int savedPosBY;
	public int savedSequence;

	public static int activeIndex = -1;

	/**
	 * The A/B positions are saved as value / 100 and value % 100. The start value -16 becomes 0
	 * and -16 and is rebuilt as 0 * 100 - 16 = -16.
	 */
	public int posAX = -16;
	public int posAY = -16;
	public int posBX = -1;
	public int posBY = -1;
	public int offsetA = 0;
	public int offsetB = 0;

	// -------------------------------------------------------------------------
	// RecordStore
	// -------------------------------------------------------------------------

	public static RecordStore recordStore;

	public byte mask_targetX;
	public boolean sideFlag = false;

	// -------------------------------------------------------------------------
	// Player state
	// -------------------------------------------------------------------------

	/** Player flags (5 saved entries). */
	public static boolean[] playerflags;

	/** Event / object flags (83 saved entries). */
	public static boolean[] objectflags;

	/** Further flags (2 saved entries). */
	public static boolean[] eventflags;

	/** Saved values (57 slots). */
	public byte[] achievements;
	/** Saved values (48 slots). */
	public byte[] items;
	/** Saved values (48 slots). */
	public byte[] events;

	public short emotion = -1;
	public short memory = -1;
	public short health = -1;
	public short energy = -1;
	public short critMoment = -1;
	public short memory2 = -1;
	public short comment = -1;
	public byte speakerId = -1;

	public boolean storyFlag = false;

	/** Text of the current speech line */
	public static StringBuffer dialogText;

	public boolean speechActive = false;

	/** Page of the current dialogue text (two lines per page) */
	public byte index = 0;
	public byte mode_Stroke = 1;
	public short group = 1;
	public short contrastDelta = 0;
	public short lastLoadTime = 0;

	public boolean showText = false;

	public boolean sceneCompleted = false;

	/** Saved values (20 slots). */
	public byte[] waypoints;

	public byte stageIndex;
	public byte mask_targetY;
	public short ANIM_DECLINE;
	public short LOOP_DECLINE;
	public short LOOP_LIFT;
	public byte playTime;
	public byte dialRow;
	public byte statusPos;
	public byte sequenceStep;
	public short waitTimer;

	/** Current stage number */
	public static int level = 0;

	/**
	 * Target of showPopup and showSpeech; it must be set before either of them is called.
	 */
	public static Graphics graphics2;

	public Animation hero;

	public boolean moveUp;
	public boolean moveDown;
	public boolean moveLeft;
	public boolean moveRight;

	public static Image tileTexture1;
	public static Image layerTexture2;
	public static Image cliffTexture;
	public static Image cliffTexture2;

	public short heroBaseTop1;

	public int playerX;
	public int playerY;

	public static Image audioSourceTexture;

	public int offsetX;
	public int offsetY;

	public boolean elementActive;

	public static Image groundMaterialTexture;

	/**
	 * Frame count read by onPauseShow to make the position dot blink.
	 */
	public static long frameCountB;

	public boolean assetsLoaded;

	/**
	 * Always clears the screen to black and draws the title and the close label. The map and the
	 * dot appear only when sceneflags[4] and sceneflags[6] are false, elementActive is false and
	 * level is above 0.
	 */
	public final void onPauseShow(Graphics g) {
		// Solid black background
		g.setClip(0, 0, w, h);
		g.setColor(0x000000);
		g.fillRect(0, 0, w, h);

		// Map points; empty rows are never used
		g.setColor(0x00ff00);
		// Each row is the x and y of a dot, and y is drawn 53 lower (plus 3 plus 50). Rows 10 and
		// 16 are empty and reading them would throw, so neither the stage table nor sequenceStep
		// may select them.
		final int[][] popFrame = {
			{14, 8}, {30, 8}, {78, 8}, {94, 8}, {110, 8},
			{126, 8}, {142, 8}, {155, 26}, {155, 60}, {155, 85},
			{}, {111, 85}, {111, 69}, {111, 53}, {111, 37},
			{95, 37}, {}, {47, 37}, {31, 37}, {15, 37}
		};

		// Maps a stage number (minus one) to its row in popFrame
		int[] layerTOframe = {11, 0, 9, 7, 12, 8, 0, 4, 13, 6, 5, 0};

		if (!sceneflags[4] && level > 0 && !sceneflags[6] && !elementActive) {
			// Green outlines of the map cells
			for (int i = 0; i < 10; i++) {
				// Columns 2, 3 and 9 of the upper row and columns 3 and 4 of the lower row have no
				// cell. The door marks below skip the same columns, so cells and doors stay
				// aligned.
				if (i == 2 || i == 3 || i == 9) continue;
				g.drawRect(10 + i * 16, 60, 12, 12);
			}
			for (int i = 0; i < 7; i++) {
				if (i == 3 || i == 4) continue;
				g.drawRect(10 + i * 16, 88, 12, 12);
			}
			for (int i = 0; i < 3; i++)
				g.drawRect(106, 55 + i * 16 + 50, 12, 12);

			g.drawRect(10, 72, 108, 16);
			g.drawRect(38, 42, 36, 30);
			// Opens the edge between the two upper areas
			g.setColor(0x000000);
			g.drawLine(38, 72, 74, 72);
			g.setColor(0x00ff00);
			g.drawRect(118, 72, 32, 77);
			g.drawRect(10, 88, 108, 61);
			g.drawRect(150, 70, 12, 24);
			g.drawRect(150, 105, 12, 24);
			g.drawRect(150, 137, 12, 12);

			// Yellow door marks
			g.setColor(0xffff00);

			for (int i = 0; i < 10; i++) {
				if (i == 2 || i == 3 || i == 9) continue;
				g.drawLine(10 + i * 16 + 4, 72, 10 + i * 16 + 8, 72);
			}
			for (int i = 0; i < 7; i++) {
				if (i == 3 || i == 4) continue;
				g.drawLine(10 + i * 16 + 4, 88, 10 + i * 16 + 8, 88);
			}
			for (int i = 0; i < 3; i++)
				g.drawLine(118, 55 + i * 16 + 4 + 50, 118, 55 + i * 16 + 8 + 50);
			g.drawLine(118, 78, 118, 82);
			g.drawLine(150, 82, 150, 86);
			g.drawLine(150, 120, 150, 124);
			g.drawLine(150, 141, 150, 145);

			// Blinking red dot showing the player's current position
			g.setColor(0xff0000);
			// The dot shows while frameCountB % 20 is 11 to 19, so it is visible in 9 frames of
			// every 20.
			if (frameCountB % 20L > 10L) {
				if (level == 2) {
					g.fillArc(64, 118, 5, 5, 0, 360);
				} else if (level == 7) {
					// Stage 7 picks the row by sequenceStep, not by the stage table.
					g.fillArc(popFrame[sequenceStep][0], popFrame[sequenceStep][1] + 3 + 50, 5, 5, 0, 360);
				} else if (level == 8 && sequenceStep == 2) {
					// Stage 8 uses row sequenceStep only at step 2. Other steps fall through to
					// the stage table, which gives row layerTOframe[7] = 4.
					g.fillArc(popFrame[sequenceStep][0], popFrame[sequenceStep][1] + 3 + 50, 5, 5, 0, 360);
				} else if (level == 12) {
					// Position the dot from the raw pixel coordinates
					if (playerX >= 48 && playerX <= 1100) {
						// Ten pixels of playerX map to one map pixel: playerX 548 puts the dot at
						// x = 10 + 500 / 10 = 60. When the player is outside both ranges, no dot
						// is drawn.
						g.fillArc(10 + (playerX - 48) / 10, 80, 5, 5, 0, 360);
					} else if (playerY >= 224 && playerY <= 928) {
						g.fillArc(134, 72 + (playerY - 224) / 10, 5, 5, 0, 360);
					}
				} else if (level > 0) {
					// Levels 1 to 11 reach this branch, and layerTOframe has 12 entries. For
					// example, level 3 reads row 9 and draws at (155, 85 + 53 = 138).
					g.fillArc(popFrame[layerTOframe[level - 1]][0],
							popFrame[layerTOframe[level - 1]][1] + 3 + 50, 5, 5, 0, 360);
				}
			}
		}

		// White title text and close button
		g.setColor(0xffffff);
		// Anchor 20 is TOP | LEFT. The title starts at x = (176 - 45) / 2 = 65 and y = 189 / 2 -
		// 80 = 14.
		g.drawString("暂停中", (w - 45) / 2,
				(h - 15) / 2 - 50 - 30, 20);
		g.drawString("取消", 0, h - 22, 20);
	}

	/**
	 * Draws the music prompt onto graphics2 without clearing it first. The question is centred as
	 * five characters at x = (176 - 80) / 2 = 48, y = 96. The no label sits at the bottom left and
	 * the yes label one character width from the right edge.
	 */
	public final void showPopup() {
		graphics2.setClip(0, 0, 176, 208);
		graphics2.setColor(0xffffff);
		graphics2.drawString("打开音乐？", (176 - 5 * charWidth) / 2, (208 - charWidth) / 2, 20);
		graphics2.drawString("否", 0, h - 22, 20);
		graphics2.drawString("是", w - charWidth, h - 22, 20);
	}

	// -------------------------------------------------------------------------
	// Save loading
	// -------------------------------------------------------------------------

	/**
	 * Reads the 300-byte save record back into the player state. If the record
	 * cannot be read, the state is filled from an empty record.
	 */
	public final void loadProgress() {
		// This buffer stays all zero when the record cannot be read, and the finally block still
		// parses it. That sets every stored flag to true and every value to 0.
		byte[] data = new byte[300];

		// Held movement keys are cleared so that a restored game does not start out moving.
		moveUp = false;
		moveDown = false;
		moveLeft = false;
		moveRight = false;

		try {
			// The store is opened without creating it, so a missing store raises an exception and
			// the defaults are used.
			recordStore = RecordStore.openRecordStore("shenfa_sdm2", false);
			// Record ID 1 is the first record ever added to a store, and that is where
			// saveProgress puts the save.
			data = recordStore.getRecord(1);
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("7");
			// The return still runs the finally block, so the state is overwritten with the
			// defaults before the method leaves.
			return;
		} finally {
			recordStore = null;

			// Flags are stored inverted: byte 0 means true and any other value means false,
			// matching saveProgress.
			for (int i = 0; i < 5; i++)
				playerflags[i] = data[i] == 0;
			for (int i = 0; i < 83; i++)
				objectflags[i] = data[i + 5] == 0;
			for (int i = 0; i < 57; i++)
				achievements[i] = data[i + 88];
			for (int i = 0; i < 48; i++)
				items[i] = data[i + 145];
			for (int i = 0; i < 48; i++)
				events[i] = data[i + 193];
			for (int i = 0; i < 20; i++)
				waypoints[i] = data[i + 241];

			emotion = (short) data[261];
			memory = (short) data[262];
			health = (short) data[263];
			energy = (short) data[264];
			critMoment = (short) data[265];
			memory2 = (short) data[266];
			comment = (short) data[267];
			speakerId = data[268];
			level = data[269];
			sequenceStep = data[272];
			// Coordinates are split into hundreds and remainder: bytes 12 and 34 give 12 * 100 +
			// 34 = 1234.
			savedPlayerX = data[273] * 100 + data[274];
			savedPlayerY = data[275] * 100 + data[276];
			savedSequence = data[277];
			savedPosAX = data[282] * 100 + data[283];
			savedPosAY = data[284] * 100 + data[285];
			savedPosBX = data[286] * 100 + data[287];
			savedPosBY = data[288] * 100 + data[289];
			ANIM_DECLINE = (short) data[290];
			LOOP_DECLINE = (short) data[291];
			LOOP_LIFT = (short) data[292];
			mask_targetX = data[293];
			mask_targetY = data[294];
			storyFlag = data[295] == 0;
			sideFlag = data[296] == 0;

			// Bytes 270 and 271 hold eventflags, placed between level and sequenceStep in the
			// layout.
			for (int i = 0; i < 2; i++)
				eventflags[i] = data[i + 270] == 0;
		}
	}

	/**
	 * Opens (and creates if missing) the save store and flags whether a save
	 * already exists.
	 */
	public final void createSave() {
		try {
			recordStore = RecordStore.openRecordStore("shenfa_sdm2", true);

			// sceneflags[8] is only ever set here, never cleared, so an earlier true value stays
			// even when the store is empty. Any error is printed and otherwise ignored.
			if (recordStore.getNumRecords() > 0)
				sceneflags[8] = true;

			recordStore = null;
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("8");
		}
	}

	// -------------------------------------------------------------------------
	// Save saving
	// -------------------------------------------------------------------------

	/**
	 * Writes the complete player state to the RecordStore as a 300-byte record.
	 */
	public final void saveProgress() {
		try {
			byte[] data = new byte[300];

			// Booleans are written inverted, true as 0 and false as 1, which loadProgress turns
			// back with == 0.
			for (int i = 0; i < 5; i++)
				data[i] = playerflags[i] ? (byte) 0 : (byte) 1;
			for (int i = 0; i < 83; i++)
				data[i + 5] = objectflags[i] ? (byte) 0 : (byte) 1;
			for (int i = 0; i < 57; i++)
				data[i + 88] = achievements[i];
			for (int i = 0; i < 48; i++)
				data[i + 145] = items[i];
			for (int i = 0; i < 48; i++)
				data[i + 193] = events[i];
			for (int i = 0; i < 20; i++)
				data[i + 241] = waypoints[i];

			// Each counter is narrowed to one byte, so values outside -128..127 wrap.
			data[261] = (byte) emotion;
			data[262] = (byte) memory;
			data[263] = (byte) health;
			data[264] = (byte) energy;
			data[265] = (byte) critMoment;
			data[266] = (byte) memory2;
			data[267] = (byte) comment;
			data[268] = speakerId;
			data[269] = (byte) level;
			data[272] = sequenceStep;
			// Coordinates are stored as quotient and remainder by 100. Each byte holds only
			// -128..127, so positive values up to 12799 survive; for example, 1234 becomes 12 and
			// 34.
			data[273] = (byte) (playerX / 100);
			data[274] = (byte) (playerX % 100);

			data[275] = (byte) (playerY / 100);
			data[276] = (byte) (playerY % 100);
			// A null hero throws a NullPointerException here, and the RecordStoreException handler
			// does not catch it.
			data[277] = (byte) hero.sequence;
			data[278] = (byte) (offsetX / 100);
			data[279] = (byte) (offsetX % 100);
			data[280] = (byte) (offsetY / 100);
			data[281] = (byte) (offsetY % 100);
			data[282] = (byte) (posAX / 100);
			data[283] = (byte) (posAX % 100);
			data[284] = (byte) (posAY / 100);
			data[285] = (byte) (posAY % 100);
			data[286] = (byte) (posBX / 100);
			data[287] = (byte) (posBX % 100);
			data[288] = (byte) (posBY / 100);
			data[289] = (byte) (posBY % 100);
			data[290] = (byte) ANIM_DECLINE;
			data[291] = (byte) LOOP_DECLINE;
			data[292] = (byte) LOOP_LIFT;
			data[293] = mask_targetX;
			data[294] = mask_targetY;
			data[295] = storyFlag ? (byte) 0 : (byte) 1;
			data[296] = sideFlag ? (byte) 0 : (byte) 1;

			for (int i = 0; i < 2; i++)
				data[i + 270] = eventflags[i] ? (byte) 0 : (byte) 1;

			// For the stages below, one counter is saved one lower than its live value. For
			// example, at level 6 a memory of 3 is stored as 2, and loadProgress reads it back
			// unchanged, so the lower value becomes live.
			if (level == 1)
				data[261]--;

			if (level == 6)
				data[262]--;

			if (level == 9)
				data[264]--;

			if (level == 2)
				data[265]--;

			if (level == 4)
				data[266]--;

			// At level 8 the comment counter is lowered only while sequenceStep is not 2.
			if (level == 8 && sequenceStep != 2)
				data[267]--;

			if (level == 10)
				data[268]--;

			recordStore = RecordStore.openRecordStore("shenfa_sdm2", true);

			// The first save adds the record, which gets ID 1; later saves overwrite that ID.
			if (recordStore.getNumRecords() <= 0)
				recordStore.addRecord(data, 0, 300);
			else
				recordStore.setRecord(1, data, 0, 300);

			recordStore.closeRecordStore();
		} catch (RecordStoreException e) {
			e.printStackTrace();
			System.out.println("9");
		} finally {
			recordStore = null;
		}
	}

	// -------------------------------------------------------------------------
	// Asset loading
	// -------------------------------------------------------------------------

	/**
	 * Loads the shared textures and resets the stage state.
	 */
	public final void loadAssets() {
		groundMaterialTexture = null;
		releaseResources();
		resetScene();

		// A failed image load prints and continues. Textures after the failing one keep their
		// previous values, and the reset below still runs.
		try {
			tileTexture1 = Image.createImage("/res/pic/1.png");
			layerTexture2 = Image.createImage("/res/pic/2.png");
			cliffTexture = Image.createImage("/res/pic/3.png");
			cliffTexture2 = Image.createImage("/res/pic/4.png");

			audioSourceTexture = Image.createImage("/res/pic/15.png");
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("10");
		}

		level = 0;
		contrastDelta = 0;
		sceneflags[6] = false;
		heroBaseTop1 = 0;
		assetsLoaded = false;

		// hero is replaced rather than reused, so a sequence set on the old one is lost;
		// enterScene sets the saved sequence again.
		hero = null;
		hero = new Animation(1, 0);
		hero.setSequence(0);
	}

	/** Shows a line of text when message display is enabled */
	public final void showMessage(StringBuffer text) {
		// sceneflags[3] switches message display on and off; while it is false, the text is
		// ignored.
		if (sceneflags[3])
			drawMessage(text.toString());
	}

	/**
	 * Reads {@code count} lines of a UTF-16 text resource into {@code lines},
	 * skipping two bytes before each line. Two fixed lines are filled in if
	 * they are still missing.
	 */
	public final void loadTextFile(String path, StringBuffer[] lines, int count) {
		try {
			// The stream comes from String's Class, so the path must be absolute from the resource
			// root, starting with '/'.
			Class cls = path.getClass();

			InputStream fc = cls.getResourceAsStream(path);
			DataInputStream reader = new DataInputStream(fc);

			for (int i = 0; i < count; i++) {
				// readChar reads big-endian two-byte characters. The skip passes the two leading
				// bytes of the file before the first line. Before every later line, it passes the
				// second character of a two-character break such as \r\n.
				reader.skip(2L);

				char c = reader.readChar();
				StringBuffer s = new StringBuffer();

				// A line ends at the first \n or \r, which is consumed but not kept. Reaching the
				// end of the stream throws, which ends the loop and leaves the later entries of
				// lines unchanged.
				while (c != '\n' && c != '\r') {
					s.append(c);
					c = reader.readChar();
				}

				lines[i] = new StringBuffer(0);
				lines[i] = s;
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("11");
		}

		// These checks use sceneData, not the lines array passed in, and they run whether or not
		// the read succeeded.
		if (sceneData[115] == null) {
			sceneData[115] = new StringBuffer(0);
			sceneData[115].append("在后来的近30年中，沙漠王国逐步进入一个由法赫德统治的时代，直到今天");
		}
		if (sceneData[116] == null) {
			sceneData[116] = new StringBuffer(0);
			sceneData[116].append("除了挖通墙壁，我必须找到另一条从工作区逃出监狱的通路，虽然这条道路让我想起来都会要呕吐，但是这是我唯一的机会，我必须做充分的准备。");
		}
	}

	// -------------------------------------------------------------------------
	// Scene entry: restores the saved positions
	// -------------------------------------------------------------------------

	public final void enterScene(int targetLevel) {
		// The method acts once each time sceneflags[0] is set. The flag is cleared here, so a
		// second call does nothing until something sets it again.
		if (!sceneflags[0]) {
			return;
		}

		sceneflags[0] = false;

		// Stages 2, 4, 6 and 12 restore the saved A/B positions and zero their offsets. Every
		// other stage only zeroes the view offset.
		if (targetLevel != 12 && targetLevel != 4 && targetLevel != 2 && targetLevel != 6) {
			offsetX = 0;
			offsetY = 0;
		} else {
			posAX = savedPosAX;
			posAY = savedPosAY;
			posBX = savedPosBX;
			offsetA = 0;
			posBY = savedPosBY;
			offsetB = 0;
		}

		// The sequence and player position come from the fields loadProgress filled, so
		// loadProgress must run before this method.
		hero.setSequence(savedSequence);
		playerX = savedPlayerX;
		playerY = savedPlayerY;
		System.out.println("SDFaadfasdf");
	}

	public final boolean isInRegion(int startX, int endX, int startY, int endY) {
		// All four bounds are inclusive, so a player whose x equals endX counts as inside.
		return playerX >= startX && playerX <= endX && playerY >= startY && playerY <= endY;
	}

	/**
	 * Returns {@code true} when the player's animation is on {@code sequence}.
	 */
	public final boolean isStage(int sequence) {
		// Returns false while no hero exists.
		if (hero != null && hero.sequence == sequence)
			return true;
		return false;
	}

	/**
	 * Steps one of three values in {@code col} up or down, wrapping within 1..4.
	 */
	public final void refreshAutoPlayLipSync(byte[] col, boolean increment) {
		int delta;
		int bound;
		int wrapTo;

		// Stepping past either end wraps: up from 4 gives 5, which becomes 1, and down from 1
		// gives 0, which becomes 4. A value outside 1..4 is wrapped only when it lands exactly on
		// 5 or 0.
		if (increment) {
			delta = 1;
			bound = 5;
			wrapTo = 1;
		} else {
			delta = -1;
			bound = 0;
			wrapTo = 4;
		}

		int offset;
		if (dialRow == 0)
			offset = 0;
		else
			offset = 3;

		// Each call changes at most one entry. playTime 61, 77 or 93 picks entry 0, 1 or 2.
		// dialRow 0 uses entries 0 to 2 and any other dialRow uses entries 3 to 5, so col needs
		// six entries. Other playTime values change nothing.
		switch (playTime) {
			case 61:
				col[0 + offset] += delta;
				if (col[0 + offset] == bound)
					col[0 + offset] = (byte) wrapTo;
				break;
			case 77:
				col[1 + offset] += delta;
				if (col[1 + offset] == bound)
					col[1 + offset] = (byte) wrapTo;
				break;
			case 93:
				col[2 + offset] += delta;
				if (col[2 + offset] == bound) {
					col[2 + offset] = (byte) wrapTo;
				}
				break;
		}
	}

	public final boolean checkTrigger(int xMin, int xMax,
																	int yMin, int yMax,
																	int targetStage, int targetLevel,
																	int targetLifeTime) {
		// The field tests run first, and the region and animation checks run only when those pass.
		// No trigger fires unless stageIndex is 0 and objectflags[50] is set.
		return stageIndex == 0
				&& objectflags[50]
				&& level == targetLevel
				&& mode_Stroke == targetLifeTime
				&& isInRegion(xMin, xMax, yMin, yMax)
				&& isStage(targetStage);
	}

	/** Starts a cutscene */
	public final void startDialog(int lifetime, boolean setLifeTime,
																int subStep) {
		// Marks the cutscene as running and restarts waitTimer. lifetime is cut to a byte and
		// becomes mode_Stroke, which checkTrigger compares against.
		objectflags[49] = true;
		mode_Stroke = (byte) lifetime;
		waitTimer = 0;

		// Only when setLifeTime is true are objectflags[48] cleared and lastLoadTime set;
		// drawDialogText checks lastLoadTime for several of its yellow-text cases.
		if (setLifeTime) {
			objectflags[48] = false;
			lastLoadTime = (short) subStep;
		}
	}

	/**
	 * Renders the dialogue text onto {@code graphics}, two lines per page, and
	 * ends the dialogue once all pages were shown.
	 */
	public final void drawDialogText(
																Graphics graphics,
																int phase,
																int keyState,
																int spriteAnchorY,
																int spriteYOffset) {
		String text = dialogText.toString();

		graphics.setClip(0, 0, w, h);
		graphics.setColor(0xffffff);

		// Phase 2 draws green text and switches to yellow when any listed condition holds; other
		// phases draw white.
		if (phase == 2) {
			graphics.setColor(0x00ff00);

			if (dialogActive
					|| lastLoadTime == -6
					|| lastLoadTime >= 900
					|| (level == 6 && mode_Stroke == 3)
					|| (level == 11 && mode_Stroke == 6 && lastLoadTime != -300)
					|| (level == 1 && contrastDelta >= 12)
					|| (comment == 0 && level == 8)
					|| (lastLoadTime == 7 && speechActive && statusPos >= 16 && !objectflags[46] && level == 4)
					|| (group == 93 && mode_Stroke == 3 && level == 10)
					|| (comment == 1 && mode_Stroke == 2 && level == 8)
					|| (lastLoadTime == 18 && level == 4))
				graphics.setColor(0xffff00);
		}

		// Text of at most charCount characters fits on one line. It ends the dialogue on the first
		// call made with index above 0.
		if (text.length() < charCount + 1) {
			graphics.drawString(
					text,
					(w - charCount * charWidth) / 2,
					h - (16 + 2 * lineSpacing) + spriteYOffset,
					20);

			// The phases end differently. Phase 0 clears showText and stageIndex and sets
			// objectflags[70]. Phase 1 clears sceneCompleted. Phase 2 clears speechActive and sets
			// playerflags[4]. Any other phase only resets index.
			if (index > 0) {
				if (phase == 0) {
					showText = false;
					dialogActive = false;
					stageIndex = 0;
					objectflags[70] = true;
				} else if (phase == 1) {
					sceneCompleted = false;
					dialogActive = false;
				} else if (phase == 2) {
					speechActive = false;
					dialogActive = false;
					playerflags[4] = true;
				}

				// This method only ever sets index back to zero; it must be advanced outside this
				// method to move through the pages.
				index = 0;
				System.gc();
			}

		} else if (index * 2 * charCount >= text.length()) {
			if (phase == 0) {
				showText = false;
				dialogActive = false;
				stageIndex = 0;
				objectflags[70] = true;
			} else if (phase == 1) {
				sceneCompleted = false;
				dialogActive = false;
			} else if (phase == 2) {
				speechActive = false;
				dialogActive = false;
				playerflags[4] = true;
			}

			index = 0;
			System.gc();

		} else if ((index * 2 + 1) * charCount + charCount >= text.length()) {
			// With 25 characters and index 1, this draws substring(18, 25) on the upper line. At
			// index 0 the last branch drew 0..9 and 9..18, and at index 2 the test 36 >= 25 ends
			// the dialogue.
			if (index * 2 * charCount + charCount >= text.length()) {
				graphics.drawString(
						text.substring(index * 2 * charCount, text.length()),
						(w - charCount * charWidth) / 2,
						h - (16 + 2 * lineSpacing) + spriteYOffset,
						20);
			} else {
				graphics.drawString(
						text.substring(index * 2 * charCount,
								index * 2 * charCount + charCount),
						(w - charCount * charWidth) / 2,
						h - (16 + 2 * lineSpacing) + spriteYOffset,
						20);
				graphics.drawString(
						text.substring((index * 2 + 1) * charCount, text.length()),
						(w - charCount * charWidth) / 2,
						h - (16 + lineSpacing) + spriteYOffset,
						20);
			}

		} else {
			// A full page draws characters index*18 to index*18+9 on the upper line and the next
			// nine on the lower line.
			graphics.drawString(
					text.substring(index * 2 * charCount,
							index * 2 * charCount + charCount),
					(w - charCount * charWidth) / 2,
					h - (16 + 2 * lineSpacing) + spriteYOffset,
					20);

			graphics.drawString(
					text.substring((index * 2 + 1) * charCount,
							(index * 2 + 1) * charCount + charCount),
					(w - charCount * charWidth) / 2,
					h - (16 + lineSpacing) + spriteYOffset,
					20);
		}

		// Leaves the colour white and the clip at full screen for the drawing that follows.
		graphics.setClip(0, 0, w, h);
		graphics.setColor(0xffffff);
	}

    public final void showSpeech(int color, int sceneIndex) {
        // color 1, 2 or 3 picks one of three fixed lines, and any other value leaves dialogText
        // empty.
        dialogText = new StringBuffer();
        if (dialogText.length() < 3) {
            if (color == 1) {
                dialogText.append("滚出我们的地盘");
            } else if (color == 2) {
                dialogText.append("你在做什么！？ 想逃跑，没门！");
            }else if (color == 3) {
                dialogText.append("来人啊！抓住这个窃贼！");
            }
        }
		drawPictureScene(sceneIndex, 100, 60, graphics2);
    }

	public final void clearFlags(boolean[] flags) {
		// Sets every entry to false; a null array throws.
		for (int i = 0; i < flags.length; i++) {
			flags[i] = false;
		}
	}

}
