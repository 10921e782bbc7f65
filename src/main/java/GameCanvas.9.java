/*
 * Runs one frame of a level set in a yard with guards, prisoners and cellmates. When flagged, it
 * loads the level or a room: it sets the camera and player position and pre-renders tiles and door
 * sprites into the off-screen buffer. It then checks whether the player has walked off a room
 * edge, and finally draws the scene and whatever the current plot state calls for. Rooms 3, 4, 5
 * and 6 are fixed camera windows over one map, and crossing an edge only sets roomChanged, so the
 * next call does the loading. The flags levelInit and roomChanged, and the values stage,
 * plotState, plotTimer and talkIndex, carry the sequence from one frame to the next.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps all level, camera, actor and dialogue state in fields so that successive updateScene calls
 * can resume timed sequences; the images, eventFlags and talkText are static and so shared by
 * every instance.
 */
public final class GameCanvas extends Canvas implements Runnable {
	public byte currentMenu = -1;
	public byte roomIndex = 0;
	public int tick = 0;
	public byte cursor = 0;
	public byte subCursor = 0;
	public boolean paused = false;
	/**
	 * Set when the player crosses a room edge; the next updateScene call consumes it, loads the
	 * new room's camera window and clears it, so each crossing loads once.
	 */
	public boolean roomChanged = false;
	public boolean loaded = false;
	/**
	 * Width and height of the clip rectangle used for the frame, so drawing outside 176 by 204
	 * pixels is cut off.
	 */
	public static int screenWidth = 176;
	public static int screenHeight = 204;
	public boolean[] flags;
	public static int lastScene = -1;
	public static int volume = 50;
	public static int fullHeight = 208;
	/**
	 * Pixel scroll within the camera tile; with tileCol and tileRow it gives the camera offset
	 * computed in updateScene.
	 */
	public int scrollX = -16;
	public int scrollY = -16;
	/**
	 * Camera tile column and row; the offset is (tileCol - 1) * 16 - scrollX, so tileCol 9 with
	 * scrollX 0 gives 128 pixels.
	 */
	public int tileCol = -1;
	public int tileRow = -1;
	public int moveX = 0;
	public int moveY = 0;
	/**
	 * Reset to 26 and 21 whenever a level is initialised.
	 */
	public int anchorX = 85;
	public int anchorY = 65;
	public byte menuMode;
	/**
	 * Static, so values survive creating another canvas; entries 48, 50 and 70 are written by the
	 * plot code here, and entry 38 gates the boxed text of talk 6.
	 */
	public static boolean[] eventFlags;
	/**
	 * Slot 18 of both arrays is cleared on every level initialisation.
	 */
	public byte[] objectStates;
	public byte[] counts;
	/**
	 * Level counter starting at -1; each initialisation runs the setup for the current value and
	 * then increments it, so the first two initialisations leave it at 0 and then 1.
	 */
	public short stage = -1;
	public boolean labelsHidden = false;
	public boolean transitioning = false;
	/**
	 * Text handed to drawPictureScene; it is rebuilt or appended to on every frame a line is
	 * shown.
	 */
	public static StringBuffer talkText;
	public boolean talking = false;
	public byte talkPage = 0;
	public boolean talkLoaded = false;
	/**
	 * Chooses what the switch at the end of updateScene draws: 0 free play, 1 dialogue, 2 intro
	 * scroll, 3 cutscene, 4 choice menu, 5 drawScreen, 6 talk menu.
	 */
	public byte plotState = 1;
	public short scrollPos = 123;
	public boolean cutscene = false;
	public short portrait = 1;
	/**
	 * Frame counter for timed sequences; its ranges decide which step of a cutscene runs.
	 */
	public short plotTimer = 0;
	/**
	 * Current dialogue line; -6 selects a fixed line in plot state 1, and in the stage-0 cutscene
	 * the value 7 has no table row and starts the escort animation.
	 */
	public short talkIndex = 0;
	/**
	 * Position, picture and portrait of the current line, filled from the table in the stage-0
	 * cutscene.
	 */
	public short talkX;
	public short talkY;
	public byte talkPicture;
	public boolean talkWaiting = false;
	public byte talkMode;
	public byte boxOffset;
	/**
	 * Leader's world position; in plot state 4 it is copied from the player every frame.
	 */
	public short leaderX;
	public short leaderY;
	/**
	 * World coordinates by actor slot: 1 and 2 for prisoners, 3 to 5 for cellmates, 6 to 11 for
	 * guards, the same numbers passed first to placeActor.
	 */
	public short[] x1;
	public short[] y1;
	/**
	 * While either is false in stage 1, updateScene forces plot state 3 and plays that guard's
	 * sequence, and the hero is not drawn at playerX, playerY.
	 */
	public boolean guardOneStays;
	public boolean guardTwoStays;
	public byte choiceIndex;
	public byte choiceOffset;
	/**
	 * Set to 384 by 304 when a level is initialised.
	 */
	public static int mapWidth;
	public static int mapHeight;
	/**
	 * Value 2 enables one extra action prompt in stage 1.
	 */
	public static int questStep = 0;
	/**
	 * Used for the visible frame, while bufferGraphics receives the tile and door drawing done
	 * only when a level or room loads.
	 */
	public static Graphics screenGraphics;
	public boolean distracted;
	public AnimSprite hero;
	public AnimSprite escortSprite;
	public AnimSprite leaderSprite;
	public AnimSprite inmateSprite;
	public AnimSprite sentrySprite;
	public AnimSprite watchSprite;
	/**
	 * Sized 6, 3 and 3 at stage-0 setup; only prisoners 1 and 2 are placed and drawn here.
	 */
	public AnimSprite[] guards;
	public AnimSprite[] prisoners;
	public AnimSprite[] cellmates;
	/**
	 * Cleared when the player leaves a room through the matching edge.
	 */
	public boolean movingUp;
	public boolean movingDown;
	public boolean movingLeft;
	public boolean movingRight;
	/**
	 * Tile sheet loaded only for a pre-render and set to null right after, so it is not kept
	 * between loads.
	 */
	public static Image bgImageA;
	public static Image cachedImage;
	public int playerX;
	public int playerY;
	/**
	 * Door sprite sheet, likewise loaded just for drawSprites and dropped afterwards.
	 */
	public static Image doorImage;
	public static Image bannerImage;
	/**
	 * Set to (128, 48) when talk 7 ends.
	 */
	public int targetX;
	public int targetY;
	public boolean levelInit;
	public static Graphics bufferGraphics;
	public static Image backgroundImage2;
	/**
	 * Record which edge the last room exit used; enterTimer is reset to 0 at the same time.
	 */
	public boolean wentUp;
	public boolean wentDown;
	public boolean wentLeft;
	public boolean wentRight;
	public int enterTimer;

	/**
	 * Called once per frame; it returns early after a room exit and while transitioning, so those
	 * frames draw no scene.
	 */
	public final void updateScene() {
		try {
			// Cleared first, so a failure further down still does not repeat the load next frame.
			if (roomChanged) {
				roomChanged = false;
				try {
					// A failed load is only logged and execution continues with whatever bgImageA
					// holds.
					if (bgImageA == null) {
						bgImageA = Image.createImage("/res/pic/6.png");
					}
				} catch (Exception e) {
					System.out.println("v600---1");
				}
				// With these values the camera offset comes to (0,0) for room 3, (0,96) for room
				// 4, (128,0) for room 5 and (128,96) for room 6, so the four rooms tile a
				// two-by-two grid over the map.
				if (roomIndex == 4) {
					scrollX = 0;
					scrollY = 0;
					tileCol = 1;
					tileRow = 7;
					moveX = 0;
					moveY = 0;
					playerX = 116;
					playerY = 232;
				} else if (roomIndex == 3) {
					scrollX = 0;
					scrollY = -16;
					tileCol = 1;
					tileRow = 0;
					moveX = 0;
					moveY = 0;
					playerX = 148;
					playerY = 136;
				} else if (roomIndex == 5) {
					scrollX = 0;
					scrollY = 0;
					tileCol = 9;
					tileRow = 1;
					moveX = 0;
					moveY = 0;
					playerX = 248;
					playerY = 132;
				} else if (roomIndex == 6) {
					scrollX = 16;
					scrollY = 0;
					tileCol = 10;
					tileRow = 7;
					moveX = 0;
					moveY = 0;
					playerX = 244;
					playerY = 260;
				}
				// Pre-renders the tile layer into the off-screen buffer; the sheet is then dropped
				// and a collection hinted to keep peak memory low.
				drawTileLayer(0, 0, 0, 0, bgImageA, bufferGraphics);
				bgImageA = null;
				System.gc();
				try {
					// Door sprites are loaded and drawn only when stage is not 0.
					if (doorImage == null && stage != 0) {
						doorImage = Image.createImage("/res/pic/9.png");
					}
				} catch (Exception e) {
					System.out.println("v600---1");
				}
				// Each row is six ints passed unchanged to drawSprites; the same table is repeated
				// in the level-init path, so an edit here must be made there too.
				int[][] tiles = {{1, 4, 16, 32, 96, 64}, {2, 4, 16, 32, 96, 64}, {1, 5, 16, 32, 96, 64},
						{2, 5, 16, 32, 96, 64}, {3, 5, 16, 32, 96, 64}, {1, 11, 16, 32, 96, 64},
						{5, 5, 15, 25, 49, 119}, {4, 6, 15, 25, 49, 119}, {5, 7, 15, 25, 49, 119},
						{6, 7, 15, 25, 49, 119}, {1, 6, 16, 26, 112, 129}, {2, 7, 16, 26, 112, 129},
						{1, 8, 16, 26, 112, 129}, {17, 3, 16, 26, 112, 129}, {17, 4, 16, 26, 112, 129},
						{21, 11, 16, 26, 112, 129}, {21, 12, 16, 26, 112, 129}, {4, 9, 21, 16, 1, 160},
						{3, 9, 16, 16, 32, 114}, {22, 8, 16, 23, 32, 160}, {22, 7, 16, 23, 32, 160},
						{22, 10, 16, 23, 32, 160}, {22, 16, 16, 23, 32, 160}, {22, 15, 16, 23, 32, 160},
						{21, 16, 16, 23, 32, 160}, {21, 15, 16, 23, 32, 160}, {21, 14, 16, 23, 32, 160},
						{3, 7, 22, 20, 88, 96}, {2, 9, 16, 23, 48, 144}};
				if (stage != 0) {
					drawSprites(tiles, bufferGraphics);
				}
				doorImage = null;
			}

			// Level initialisation; it ends by clearing levelInit and setting room 3, so it runs
			// once per request.
			if (levelInit) {
				anchorX = 26;
				anchorY = 21;
				objectStates[18] = 0;
				counts[18] = 0;
				// Images are released before the tile sheet is reloaded, lowering peak memory.
				releaseImages();
				try {
					if (bgImageA == null) {
						bgImageA = Image.createImage("/res/pic/6.png");
					}
				} catch (Exception e) {
					System.out.println("v600---00000");
				}
				// Only stage 0 has setup here: hero sequence, actor arrays and the eleven actors;
				// for stage -1 the default branch does nothing.
				switch (stage) {
					case 0:
						playerX = 196;
						playerY = 96;
						hero.setSequence(1);
						eventFlags[50] = true;
						eventFlags[48] = true;
						// Twelve slots because slots 1 to 11 are used.
						prisoners = new AnimSprite[3];
						x1 = new short[12];
						y1 = new short[12];
						cellmates = new AnimSprite[3];
						guards = new AnimSprite[6];
						leaderX = 264;
						leaderY = 96;
						leaderSprite.setSequence(1);
						leaderSprite.frameDelay = 3;
						// The first argument is the actor's slot in x1 and y1; the fourth and
						// fifth pick the array and index the sprite goes to.
						placeActor(1, 136, 144, prisoners, 1, false, 5, 3);
						placeActor(2, 296, 124, prisoners, 2, true, 5, 3);
						placeActor(3, 204, 252, cellmates, 0, false, 3, 5);
						placeActor(4, 276, 252, cellmates, 1, false, 3, 5);
						placeActor(5, 240, 204, cellmates, 2, false, 3, 5);
						placeActor(6, 104, 224, guards, 0, false, 5, 4);
						placeActor(7, 80, 240, guards, 1, false, 5, 4);
						placeActor(8, 212, 96, guards, 2, false, 1, 4);
						placeActor(9, 188, 96, guards, 3, false, 1, 4);
						placeActor(10, 328, 224, guards, 4, false, 1, 4);
						placeActor(11, 360, 224, guards, 5, false, 1, 4);
						break;
					default:
						break;
				}
				// The camera and player are then set to room 3's entry values for every stage,
				// replacing the player position chosen in case 0.
				scrollX = 0;
				scrollY = -16;
				tileCol = 1;
				tileRow = 0;
				moveX = 0;
				moveY = 0;
				playerX = 148;
				playerY = 136;
				// Stage -1 shifts only the camera: tileCol 9 with scrollX -4 gives offsetX 128 + 4
				// = 132, and tileRow 2 gives offsetY 16.
				if (stage == -1) {
					scrollX = -4;
					scrollY = 0;
					tileCol = 9;
					tileRow = 2;
				}
				// The buffer is created before the tile drawing below, which targets
				// bufferGraphics.
				createBuffer();
				checkMemory();
				// Incremented here, so the stage != 0 tests below see the new value: the first
				// initialisation (from -1) skips door sprites, and later ones draw them.
				stage++;
				mapWidth = 384;
				mapHeight = 304;
				loadMap(0, 143, 23, 28, 0, 15, 2, 23, 4);
				flags[0] = false;
				drawTileLayer(0, 0, 0, 0, bgImageA, bufferGraphics);
				bgImageA = null;
				if (stage != 0) {
					try {
						if (doorImage == null) {
							doorImage = Image.createImage("/res/pic/9.png");
						}
					} catch (Exception e) {
						System.out.println("v600---00000");
					}
				}
				int[][] tiles = {{1, 4, 16, 32, 96, 64}, {2, 4, 16, 32, 96, 64}, {1, 5, 16, 32, 96, 64},
						{2, 5, 16, 32, 96, 64}, {3, 5, 16, 32, 96, 64}, {1, 11, 16, 32, 96, 64},
						{5, 5, 15, 25, 49, 119}, {4, 6, 15, 25, 49, 119}, {5, 7, 15, 25, 49, 119},
						{6, 7, 15, 25, 49, 119}, {1, 6, 16, 26, 112, 129}, {2, 7, 16, 26, 112, 129},
						{1, 8, 16, 26, 112, 129}, {17, 3, 16, 26, 112, 129}, {17, 4, 16, 26, 112, 129},
						{21, 11, 16, 26, 112, 129}, {21, 12, 16, 26, 112, 129}, {4, 9, 21, 16, 1, 160},
						{3, 9, 16, 16, 32, 114}, {22, 8, 16, 23, 32, 160}, {22, 7, 16, 23, 32, 160},
						{22, 10, 16, 23, 32, 160}, {22, 16, 16, 23, 32, 160}, {22, 15, 16, 23, 32, 160},
						{21, 16, 16, 23, 32, 160}, {21, 15, 16, 23, 32, 160}, {21, 14, 16, 23, 32, 160},
						{3, 7, 22, 20, 88, 96}, {2, 9, 16, 23, 48, 144}};
				if (stage != 0) {
					drawSprites(tiles, bufferGraphics);
				}
				doorImage = null;
				System.gc();
				try {
					// Slot 0 refers to the same Image as slot 10, so both slots must be cleared
					// before that image can be collected.
					GameAssets.sprites[13] = Image.createImage("/res/pic/13.png");
					GameAssets.sprites[10] = Image.createImage("/res/pic/10.png");
					GameAssets.sprites[0] = GameAssets.sprites[10];
				} catch (Exception e) {
					System.out.println("v600---00000");
				}
				levelInit = false;
				roomIndex = 3;
			}
		} catch (Exception e) {
			// Any exception during loading is printed and the frame carries on to the edge checks
			// and drawing.
			e.printStackTrace();
			System.out.println("15");
		}

		// leaving a room through one of its edges switches to the neighbouring room
		if (playerY > 204 && movingDown && roomIndex == 3) {
			// Every exit follows the same steps: clear the move flag, set the hero sequence for
			// that edge, record the edge, mark roomChanged for the next call, drop cached images
			// and return before drawing. Down is playerY above 204, right is playerX above 196, up
			// is below 128, left is below 156.
			movingDown = false;
			hero.setSequence(1);
			wentDown = true;
			roomChanged = true;
			clearImageCache();
			cachedImage = null;
			enterTimer = 0;
			roomIndex = 4;
			System.gc();
			return;
		}
		// Room 5's bottom edge leads to room 6, below it in the grid.
		if (playerY > 204 && movingDown && roomIndex == 5) {
			movingDown = false;
			hero.setSequence(1);
			wentDown = true;
			roomChanged = true;
			clearImageCache();
			cachedImage = null;
			enterTimer = 0;
			roomIndex = 6;
			System.gc();
			return;
		}
		if (playerX > 196 && movingRight && roomIndex == 3) {
			movingRight = false;
			hero.setSequence(5);
			wentRight = true;
			roomChanged = true;
			clearImageCache();
			cachedImage = null;
			enterTimer = 0;
			roomIndex = 5;
			System.gc();
			return;
		}
		// Room 4's right edge leads to room 6, beside it in the grid.
		if (playerX > 196 && movingRight && roomIndex == 4) {
			movingRight = false;
			hero.setSequence(5);
			wentRight = true;
			roomChanged = true;
			clearImageCache();
			cachedImage = null;
			enterTimer = 0;
			roomIndex = 6;
			System.gc();
			return;
		}
		if (playerY < 128 && movingUp && roomIndex == 4) {
			movingUp = false;
			hero.setSequence(3);
			wentUp = true;
			roomChanged = true;
			clearImageCache();
			cachedImage = null;
			enterTimer = 0;
			roomIndex = 3;
			System.gc();
			return;
		}
		if (playerY < 128 && movingUp && roomIndex == 6) {
			movingUp = false;
			hero.setSequence(3);
			wentUp = true;
			roomChanged = true;
			clearImageCache();
			cachedImage = null;
			enterTimer = 0;
			roomIndex = 5;
			System.gc();
			return;
		}
		// Left edges lead back from the right column: 5 to 3 and 6 to 4.
		if (playerX < 156 && movingLeft && roomIndex == 5) {
			movingLeft = false;
			hero.setSequence(5);
			wentLeft = true;
			roomChanged = true;
			clearImageCache();
			cachedImage = null;
			enterTimer = 0;
			roomIndex = 3;
			System.gc();
			return;
		}
		if (playerX < 156 && movingLeft && roomIndex == 6) {
			movingLeft = false;
			hero.setSequence(5);
			wentLeft = true;
			roomChanged = true;
			clearImageCache();
			cachedImage = null;
			enterTimer = 0;
			roomIndex = 4;
			System.gc();
			return;
		}
		// camera offset in pixels
		int offsetX = (tileCol - 1) * 16 - scrollX;
		// In room 3 (tileRow 0, scrollY -16) this is 0; actors are drawn at world position minus
		// offset minus 32, so leaderX 264 lands at screen x 232.
		int offsetY = (tileRow - 1) * 16 - scrollY;
		// While transitioning, only the switch effect is drawn and nothing else runs.
		if (transitioning) {
			drawSceneSwitch();
			return;
		}
		// The black fill covers 448 by 368, but the clip limits it to the visible area, clearing
		// the frame before the pre-rendered background is drawn.
		screenGraphics.setClip(0, 0, screenWidth, screenHeight);
		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, 0, 448, 368);
		screenGraphics.drawImage(backgroundImage2, 0, 0, Graphics.TOP | Graphics.LEFT);
		if (stage == 1 && (plotState == 0 || plotState == 6 || plotState == 1 || plotState == 4 || plotState == 3)) {
			// From plotTimer 125 to 150 the camera slides right 4 pixels a frame, 104 pixels in
			// all; offsetX was computed before this increment, so actors drawn this frame still
			// use the old offset.
			if (plotTimer > 124 && plotTimer <= 140) {
				scrollX += 4;
				drawTileMap(0, 0, 0, 0, bgImageA, screenGraphics);
			} else if (plotTimer > 140 && plotTimer <= 150) {
				scrollX += 4;
				drawTileMap(0, 0, 0, 0, bgImageA, screenGraphics);
			} else if (plotTimer > 150) {
				drawTileMap(0, 0, 0, 0, bgImageA, screenGraphics);
			}
			screenGraphics.setClip(0, 0, screenWidth, screenHeight);
			screenGraphics.setColor(0x00ff00);
			// Labels appear only at plotTimer 0 and sit 10 pixels left of and 48 pixels above
			// their sprite.
			if (!labelsHidden && plotTimer == 0) {
				screenGraphics.drawString("001", leaderX - 8 - 2 - offsetX - 32, leaderY - 32 - 16 - offsetY - 32, Graphics.TOP | Graphics.LEFT);
			}
			leaderSprite.setPosition(leaderX - offsetX - 32, leaderY - offsetY - 32);
			leaderSprite.draw();
			screenGraphics.setClip(0, 0, screenWidth, screenHeight);
			if (!labelsHidden && plotTimer == 0) {
				screenGraphics.drawString("002", x1[1] - 8 - 2 - offsetX - 32, y1[1] - 32 - 16 - offsetY - 32, Graphics.TOP | Graphics.LEFT);
			}
			prisoners[1].setPosition(x1[1] - offsetX - 32, y1[1] - offsetY - 32);
			prisoners[1].draw();
			screenGraphics.setClip(0, 0, screenWidth, screenHeight);
			if (!labelsHidden && plotTimer == 0) {
				screenGraphics.drawString("003", x1[2] - 8 - 2 - offsetX - 32, y1[2] - 32 - 16 - offsetY - 32, Graphics.TOP | Graphics.LEFT);
			}
			prisoners[2].setPosition(x1[2] - offsetX - 32, y1[2] - offsetY - 32);
			prisoners[2].draw();
			cellmates[0].setPosition(x1[3] - offsetX - 32, y1[3] - offsetY - 32);
			cellmates[0].draw();
			cellmates[1].setPosition(x1[4] - offsetX - 32, y1[4] - offsetY - 32);
			cellmates[1].draw();
			// Cellmate 2 and its label are not drawn in plot states 4 and 3.
			if (plotState != 4 && plotState != 3) {
				screenGraphics.setClip(0, 0, screenWidth, screenHeight);
				screenGraphics.drawString("012", x1[5] - 8 - 2 - offsetX - 32, y1[5] - 32 - 16 - offsetY - 32, Graphics.TOP | Graphics.LEFT);
				cellmates[2].setPosition(x1[5] - offsetX - 32, y1[5] - offsetY - 32);
				cellmates[2].draw();
			}
			guards[0].setPosition(x1[6] - offsetX - 32, y1[6] - offsetY - 32);
			guards[0].draw();
			guards[1].setPosition(x1[7] - offsetX - 32, y1[7] - offsetY - 32);
			guards[1].draw();
			guards[2].setPosition(x1[8] - offsetX - 32, y1[8] - offsetY - 32);
			guards[2].draw();
			guards[3].setPosition(x1[9] - offsetX - 32, y1[9] - offsetY - 32);
			guards[3].draw();
			guards[4].setPosition(x1[10] - offsetX - 32, y1[10] - offsetY - 32);
			guards[4].draw();
			guards[5].setPosition(x1[11] - offsetX - 32, y1[11] - offsetY - 32);
			guards[5].draw();
			if (plotTimer < 180 && stage == 1) {
				drawPointer(screenGraphics, 104, 224, 16);
			}
			// The hero is drawn only while both guards stay and not in plot state 4; its screen y
			// is playerY - offsetY and its x is shifted 8 right.
			if (plotState != 4 && guardOneStays && guardTwoStays) {
				hero.setPosition(playerX - offsetX + 8 - 32, 32 + playerY - offsetY - 32);
				hero.draw();
			}
			// actors below the player are drawn again on top of it
			if (playerY + 32 < y1[3] && plotState != 4 && plotState != 3) {
				cellmates[0].draw();
			}
			if (playerY + 32 < y1[4] && plotState != 4 && plotState != 3) {
				cellmates[1].draw();
			}
			if (playerY + 32 < y1[5] && plotState != 4 && plotState != 3) {
				cellmates[2].draw();
			}
			if (playerY + 32 < y1[1] && plotState != 4 && plotState != 3) {
				prisoners[1].draw();
			}
		}
		// Runs on every frame of stage 1 before plotTimer 150 once a guard has been drawn off,
		// forcing plot state 3 with the cutscene flag set.
		if (stage == 1 && plotTimer < 150) {
			int offsetX2 = 0;
			int offsetY2 = 0;
			if (!guardOneStays || !guardTwoStays) {
				sentrySprite.setPosition(236 - offsetX - 32, 172 - offsetY - 32);
				plotState = 3;
				cutscene = true;
				labelsHidden = false;
				eventFlags[48] = false;
				distracted = true;
				if (!guardOneStays && plotTimer > 0) {
					sentrySprite.setSequence(7);
					watchSprite.draw();
				} else if (!guardTwoStays) {
					watchSprite.setSequence(5);
					watchSprite.setPosition(196 - offsetX - 32, 172 - offsetY - 32);
					if (plotTimer < 100) {
						watchSprite.draw();
					}
				}
				if (plotTimer > 15 && plotTimer < 100) {
					sentrySprite.frameDelay = 4;
					sentrySprite.update();
					if (plotTimer == 15) {
						sentrySprite.setSequence(5);
					}
					sentrySprite.setPosition(220 - offsetX - 32, 172 - offsetY - 32);
				}
				if (plotTimer < 100) {
					sentrySprite.draw();
				}
				// From plotTimer 100 the hero and inmate sprite are drawn at the fixed world
				// points (236, 172) and (196, 172) in place of the sentry and watch.
				if (plotTimer >= 100) {
					hero.mirrored = false;
					hero.setPosition(236 - offsetX - 32, 172 - offsetY - 32);
					inmateSprite.setPosition(196 - offsetX - 32, 172 - offsetY - 32);
					inmateSprite.setSequence(5);
					hero.setSequence(7);
					inmateSprite.draw();
					hero.draw();
				}
			}
		}
		// At most one prompt is drawn per frame: the first matching area and facing test in this
		// chain wins.
		if (talkMode == 0 && stage == 1 && plotState == 0 && (hero.mirrored && inArea(88, 112, 188, 224) && isFacing(5)
				|| inArea(316, 352, 208, 228) && isFacing(3) || inArea(168, 216, 80, 100) && isFacing(3))) {
			drawActionPrompt(screenGraphics);
		} else if (stage == 1 && hero.mirrored && checkTrigger(144, 148, 100, 120, 5, 2, 0)) {
			drawActionPrompt(screenGraphics);
		} else if (stage == 1 && checkTrigger(248, 264, 80, 100, 3, 2, 0)) {
			drawActionPrompt(screenGraphics);
		} else if (stage == 1 && !hero.mirrored && checkTrigger(268, 272, 88, 100, 5, 2, 0)) {
			drawActionPrompt(screenGraphics);
		} else if (talkMode == 0 && questStep == 2 && stage == 1 && plotState == 0
				&& (inArea(260, 276, 184, 204) && isFacing(1) || inArea(188, 200, 184, 204) && isFacing(1))) {
			drawActionPrompt(screenGraphics);
		} else if (stage == 1 && checkTrigger(224, 240, 136, 156, 1, 2, 0)) {
			drawActionPrompt(screenGraphics);
		}
		switch (plotState) {
			case 0:
				// Free play: no overlay is drawn.
				return;
			case 1:
				if (stage == 1) {
					// While the line is shown the text is rebuilt each frame; when the talk ends,
					// the dialogue state is cleared and plot state returns to 0.
					if (talkIndex == -6) {
						if (talking) {
							talkText = new StringBuffer();
							talkText.append("\u957f\u8001\u6d3e\uff01\u6682\u65f6\u522b\u53bb\u62db\u60f9\u4ed6\u4eec\uff0c\u5148\u548c\u5144\u5f1f\u4eec\u8c08\u8c08");
							drawPictureScene(2, -3, 60, screenGraphics);
						} else {
							eventFlags[70] = false;
							talkPage = 0;
							talkLoaded = false;
							talkIndex = 0;
							plotState = 0;
							talkText = null;
						}
					}
					runTalk(0, 0, 36, 11, -3, 60, 0);
					if (talkIndex == 1) {
						if (talking) {
							selectPortrait(40);
							// The line is drawn every frame, so the length check stops the same
							// text being appended again; it relies on the buffer holding at most
							// 30 characters before the append.
							if (talkText.length() <= 30) {
								talkText.append("\u4f60\u8981\u5e2e\u6211\u5236\u9020\u6df7\u4e71\uff0c\u8bbe\u6cd5\u5f15\u5f00\u5b88\u536b\uff0c\u5176\u4ed6\u7684\u4e8b\u6211\u6765\u89e3\u51b3");
							}
							drawPictureScene(5, -3, 60, screenGraphics);
						} else {
							// Closing a talk resets the waiting flag, talk mode, page and index
							// together and returns to free play.
							talkWaiting = false;
							eventFlags[70] = false;
							talkMode = 0;
							talkPage = 0;
							talkLoaded = false;
							talkIndex = 0;
							plotState = 0;
						}
					}
					if (talkIndex == 3) {
						if (talking) {
							// A new buffer each frame keeps the text from growing while the line
							// is shown.
							talkText = new StringBuffer();
							talkText.append("\u8ba9\u6211\u6765\u6559\u4f60\u5982\u4f55\u53bb\u6218\u6597\uff0c\u6240\u6709\u7684\u6280\u80fd\u90fd\u8981\u6d88\u8017\u80fd\u91cf\u503c\u3002\u8981\u6ce8\u610f\u89c2\u5bdf\u654c\u4eba\u5170\u8272\u7684\u90a3\u6761\u80fd\u91cf\u69fd\uff0c\u5f53\u4ed6\u7684\u80fd\u91cf\u69fd\u95ea\u70c1\u65f6\u8868\u793a\u4ed6\u5c06\u8981\u53d1\u52a8\u653b\u51fb\u4e86\u3002\u666e\u901a\u7684\u653b\u51fb\u6d88\u8017\u8f83\u5c11\u7684\u80fd\u91cf\u503c\u4f46\u653b\u51fb\u529b\u4e5f\u5c0f\u3002\u91cd\u62f3\u6280\u80fd\u53ef\u4ee5\u7ed9\u5bf9\u65b9\u9020\u6210\u8f83\u5927\u7684\u4f24\u5bb3\uff0c\u4f46\u9700\u8981\u6d88\u8017\u4e00\u534a\u7684\u80fd\u91cf\u503c\u3002\u800c\u95ea\u907f\u4e5f\u9700\u8981\u6d88\u8017\u4e00\u534a\u7684\u80fd\u91cf\u503c\uff0c\u95ea\u907f\u7684\u6210\u529f\u5224\u5b9a\u6761\u4ef6\u4e3a\uff1a\u5f53\u654c\u4eba\u7684\u80fd\u91cf\u69fd\u95ea\u70c1\u65f6\u4f7f\u7528\u95ea\u907f\u6280\u80fd\u5219100%\u53ef\u4ee5\u95ea\u907f\u654c\u4eba\u7684\u8fdb\u653b\uff0c\u4f46\u4e0d\u95ea\u70c1\u65f6\u9009\u62e9\u95ea\u907f\u6280\u80fd\u5219\u95ea\u907f\u6210\u529f\u7684\u51e0\u7387\u6bd4\u8f83\u5c0f\u3002\u5982\u679c\u95ea\u907f\u6210\u529f\u5219\u80fd\u91cf\u69fd\u589e\u52a0\u4e00\u534a\u3002\u53cd\u51fb\u6280\u80fd\u5168\u79f0\u95ea\u907f\u53cd\u51fb\uff0c\u548c\u95ea\u907f\u6280\u80fd\u4e0d\u540c\u7684\u5730\u65b9\u5728\u4e8e\u95ea\u907f\u540e\u4f1a\u5bf9\u654c\u4eba\u8fdb\u884c\u53cd\u51fb\u5e76\u4e14\u80fd\u91cf\u69fd\u5145\u6ee1\u3002\u95ea\u907f\u53cd\u51fb\u6280\u80fd\u7684\u7279\u70b9\u4e3a\uff1a\u6210\u529f\u51e0\u7387\u8f83\u5c0f\u3001\u6d88\u8017\u6574\u6761\u80fd\u91cf\u69fd\u3001\u53ea\u6709\u5728\u654c\u4eba\u80fd\u91cf\u69fd\u95ea\u70c1\u524d\u4f7f\u7528\u3002");
							drawPictureScene(10, -3, 60, screenGraphics);
						} else {
							talkWaiting = false;
							eventFlags[70] = false;
							talkMode = 0;
							talkPage = 0;
							talkLoaded = false;
							talkIndex = 0;
							plotState = 0;
						}
					}
					runTalk(2, 0, 39, 4, -3, 60, 0);
					runTalk(4, 0, 38, 9, -3, 60, 0);
					runTalk(5, 6, 41, 1, -3, 60, 1);
					if (talkIndex == 6) {
						if (eventFlags[38]) {
							// The fill rectangle moves down by boxOffset while the four text rows
							// stay fixed, 16 pixels apart from y 28.
							drawBorderGrid(5, 8, 20, 20, screenGraphics);
							screenGraphics.setColor(0, 182, 157);
							screenGraphics.fillRect(28, 28 + boxOffset, 112, 32);
							screenGraphics.setColor(0xffffff);
							screenGraphics.drawString("\u6211\u56a3\u5f20\u7ba1\u4f60\u9e1f\u4e8b\uff0c", 28, 28, Graphics.TOP | Graphics.LEFT);
							screenGraphics.drawString("\u4f60\u53eb\u4ec0\u4e48\u540d\u5b57\uff1f", 28, 44, Graphics.TOP | Graphics.LEFT);
							screenGraphics.drawString("\u6211\u4ece\u6765\u6ca1\u6709\u56a3\u5f20\uff0c", 28, 60, Graphics.TOP | Graphics.LEFT);
							screenGraphics.drawString("\u4f60\u4e00\u5b9a\u641e\u9519\u4e86", 28, 76, Graphics.TOP | Graphics.LEFT);
						}
					} else if (talkIndex == 7) {
						runTalk(7, 0, 44, 1, -3, 60, 4);
						// When talk 7 ends, the labels are hidden and a walk target of (128, 48)
						// is set.
						if (!talking) {
							labelsHidden = true;
							targetX = 128;
							targetY = 48;
							eventFlags[48] = true;
						}
					}
					runTalk(8, 0, 43, 1, -3, 60, 0);
					return;
				}
				break;
			case 2:
				if (stage == 0) {
					// Reset on every frame while the stage-0 intro scroll is drawn.
					scrollPos = 52;
					drawIntroScroll(92, screenGraphics);
					return;
				}
				if (stage == 1) {
					drawIntroScroll(97, screenGraphics);
					return;
				}
				break;
			case 3:
				if (stage == 0) {
					cutscene = true;
					try {
						if (bannerImage == null) {
							bannerImage = Image.createImage("/res/pic/11.png");
						}
					} catch (Exception e) {
						System.out.println("v600---00000");
					}
					// With the clip at x 72 and the image drawn at x 54, only image columns 18 to
					// 39 and rows 0 to 31 show.
					screenGraphics.setClip(72, 24, 22, 32);
					screenGraphics.drawImage(bannerImage, 54, 24, Graphics.TOP | Graphics.LEFT);
					// The first 30 frames only count; dialogue starts at plotTimer 30, and the
					// timer does not advance while table lines are showing.
					if (plotTimer >= 30) {
						if (!talkLoaded) {
							// talk index, portrait, picture, x, y
							byte[][] talkTable = {{0, 0, 6, 100, 60}, {1, 1, 4, -3, 60}, {2, 2, 5, -3, 60}, {3, 3, 2, 100, 60},
									{4, 4, 6, 100, 60}, {5, 5, 2, 100, 60}, {6, 6, 6, 100, 60}};
							// When talkIndex has no row, as for 7, nothing is loaded and talking
							// keeps its value.
							for (int i = 0; i < talkTable.length; i++) {
								if (talkIndex == talkTable[i][0]) {
									portrait = (short) talkTable[i][1];
									talkPicture = talkTable[i][2];
									talkX = (short) talkTable[i][3];
									talkY = (short) talkTable[i][4];
									talkLoaded = true;
									talking = true;
									break;
								}
							}
						}
						// When a line ends, the next index is loaded on the following frame; after
						// index 6 the index becomes 7 and plotTimer drives the escort animation.
						if (!talking) {
							escortSprite.frameDelay = 12;
							talkLoaded = false;
							if (talkIndex != 7) {
								talkIndex++;
								escortSprite.setSequence(1);
							} else if (talkIndex == 7) {
								// Each 4-frame window places the escort sprite at two fixed screen
								// points and draws it twice, as two figures; the animation frame
								// advances on ticks divisible by 3.
								plotTimer++;
								if (plotTimer <= 50) {
									screenGraphics.setClip(0, 0, 176, 208);
									escortSprite.setPosition(114, 72);
									escortSprite.draw();
									screenGraphics.setClip(0, 0, 176, 208);
									escortSprite.setPosition(82, 72);
									escortSprite.draw();
									if (plotTimer % 3 == 0) {
										escortSprite.nextFrame();
									}
									// At tick 50 the escort switches sequence for the walk-off
									// that follows.
									if (plotTimer == 50) {
										escortSprite.setSequence(2);
									}
									hero.setSequence(2);
								} else if (plotTimer > 50 && plotTimer <= 54) {
									screenGraphics.setClip(0, 0, 176, 208);
									escortSprite.setPosition(122, 72);
									escortSprite.draw();
									escortSprite.setPosition(74, 72);
									escortSprite.draw();
									if (plotTimer % 3 == 0) {
										escortSprite.nextFrame();
									}
								} else if (plotTimer > 54 && plotTimer <= 58) {
									screenGraphics.setClip(0, 0, 176, 208);
									escortSprite.setPosition(106, 88);
									escortSprite.draw();
									escortSprite.setPosition(66, 72);
									escortSprite.draw();
									if (plotTimer % 3 == 0) {
										escortSprite.nextFrame();
									}
								} else if (plotTimer > 58 && plotTimer <= 62) {
									screenGraphics.setClip(0, 0, 176, 208);
									escortSprite.setPosition(98, 84);
									escortSprite.draw();
									escortSprite.setPosition(58, 68);
									escortSprite.draw();
									if (plotTimer % 3 == 0) {
										escortSprite.nextFrame();
									}
								} else if (plotTimer > 62 && plotTimer <= 66) {
									screenGraphics.setClip(0, 0, 176, 208);
									escortSprite.setPosition(90, 80);
									escortSprite.draw();
									escortSprite.setPosition(50, 60);
									escortSprite.draw();
									if (plotTimer % 3 == 0) {
										escortSprite.nextFrame();
									}
								} else if (plotTimer > 66 && plotTimer <= 70) {
									screenGraphics.setClip(0, 0, 176, 208);
									escortSprite.setPosition(82, 76);
									escortSprite.draw();
									escortSprite.setPosition(42, 52);
									escortSprite.draw();
									if (plotTimer % 3 == 0) {
										escortSprite.nextFrame();
									}
								} else if (plotTimer > 70 && plotTimer <= 74) {
									screenGraphics.setClip(0, 0, 176, 208);
									escortSprite.setPosition(82, 68);
									escortSprite.draw();
									escortSprite.setPosition(42, 44);
									escortSprite.draw();
									if (plotTimer % 3 == 0) {
										escortSprite.nextFrame();
									}
								} else if (plotTimer > 74 && plotTimer <= 78) {
									screenGraphics.setClip(0, 0, 176, 208);
									escortSprite.setPosition(82, 60);
									escortSprite.draw();
									escortSprite.setPosition(42, 36);
									escortSprite.draw();
									if (plotTimer % 3 == 0) {
										escortSprite.nextFrame();
									}
								} else if (plotTimer > 78 && plotTimer <= 82) {
									screenGraphics.setClip(0, 0, 176, 208);
									escortSprite.setPosition(82, 52);
									escortSprite.draw();
									escortSprite.setPosition(42, 28);
									escortSprite.draw();
									if (plotTimer % 3 == 0) {
										escortSprite.nextFrame();
									}
								} else if (plotTimer > 82 && plotTimer <= 86) {
									screenGraphics.setClip(0, 0, 176, 208);
									escortSprite.setPosition(74, 44);
									escortSprite.draw();
								} else if (plotTimer > 86 && plotTimer <= 90) {
									screenGraphics.setClip(0, 0, 176, 208);
									escortSprite.setPosition(66, 44);
									escortSprite.draw();
								} else if (plotTimer > 90 && plotTimer <= 94) {
									screenGraphics.setClip(0, 0, 176, 208);
									escortSprite.setPosition(58, 44);
									escortSprite.draw();
								} else if (plotTimer > 110) {
									plotState = 2;
									cutscene = false;
								}
							}
						}
					} else {
						plotTimer++;
					}
					screenGraphics.setClip(0, 0, screenWidth, screenHeight);
					// Fills a 4 by 5 grid at screen x 34, 66, 98 and 130, with rows 32 apart from
					// y 80; cell (2,0) holds the hero.
					for (int col = 0; col < 4; col++) {
						for (int row = 0; row < 5; row++) {
							if (col == 2 && row == 0) {
								if (plotTimer > 50) {
									// Past tick 50 the hero steps 5 left and 4 up every 4 frames
									// through integer division, so tick 58 gives (84, 72); after
									// 90 it is not drawn.
									hero.setPosition(94 - (plotTimer - 50) / 4 * 5, 80 - (plotTimer - 50) / 4 * 4);
								} else if (plotTimer <= 50) {
									hero.setPosition((col * 2 + 9) * 16 - 110, (row * 2 + 5) * 16);
								}
								if (plotTimer <= 90) {
									hero.draw();
								}
							} else if (col >= 2) {
								leaderSprite.setPosition((col * 2 + 9) * 16 - 110, (row * 2 + 4) * 16 + 16);
								leaderSprite.setSequence(3);
								leaderSprite.draw();
							} else if (col < 2) {
								inmateSprite.setPosition((col * 2 + 9) * 16 - 110, (row * 2 + 4) * 16 + 16);
								inmateSprite.setSequence(3);
								inmateSprite.draw();
							}
						}
					}
					inmateSprite.setPosition(66, 80);
					inmateSprite.setSequence(3);
					inmateSprite.draw();
					// Dialogue is drawn over the scene, and the return skips the stage-1 part.
					if (talking) {
						selectPortrait(portrait);
						drawPictureScene(talkPicture, talkX, talkY, screenGraphics);
						return;
					}
					break;
				}
				if (stage == 1 && cutscene) {
					guards[0].draw();
					guards[1].draw();
					// The same line is shown for two 25-frame halves, first at x -3 and then at x
					// 100; at tick 65 flags[6] is set. The return here means the guard-two part
					// never runs on the same frame.
					if (!guardOneStays) {
						if (plotTimer > 15 && plotTimer <= 40) {
							talkText = null;
							talkText = new StringBuffer();
							talkText.append("\u54c8\u6851 \uff01\u54c8\u6851 \uff01");
							drawPictureScene(9, -3, 60, screenGraphics);
						} else if (plotTimer > 40 && plotTimer <= 65) {
							talkText = null;
							talkText = new StringBuffer();
							talkText.append("\u54c8\u6851 \uff01\u54c8\u6851 \uff01");
							drawPictureScene(9, 100, 60, screenGraphics);
						}
						if (plotTimer == 65) {
							flags[6] = true;
							labelsHidden = false;
						}
						plotTimer++;
						return;
					}
					if (!guardTwoStays) {
						if (plotTimer == 20) {
							playerX -= 16;
							sentrySprite.setSequence(5);
						} else if (plotTimer > 20 && plotTimer <= 29) {
							// Ticks 21 to 29 jump the timer to 38; with the increment below it
							// resumes at 39, skipping that stretch.
							plotTimer = 38;
						} else if (plotTimer > 39 && plotTimer <= 59) {
							talkText = null;
							talkText = new StringBuffer();
							talkText.append("\u6cd5\u8d6b\u5fb7\uff01\u6cd5\u8d6b\u5fb7\uff01");
							drawPictureScene(4, -3, 60, screenGraphics);
						} else if (plotTimer > 59 && plotTimer <= 79) {
							talkText = null;
							talkText = new StringBuffer();
							talkText.append("\u6cd5\u8d6b\u5fb7\uff01\u6cd5\u8d6b\u5fb7\uff01");
							drawPictureScene(5, 100, 60, screenGraphics);
						} else if (plotTimer > 79) {
							// At tick 80, guard 1 is moved to 32 pixels left of guard 0 on the
							// same row; later ticks move guards and prisoner 1 by 4 pixels a
							// frame.
							if (plotTimer == 80) {
								guards[2].setSequence(0);
								guards[3].setSequence(0);
								guards[0].setSequence(4);
								guards[1].setSequence(4);
								x1[6] += 32;
								y1[6] -= 16;
								x1[7] = (short) (x1[6] - 32);
								y1[7] = y1[6];
							} else if (plotTimer <= 95) {
								if (plotTimer == 95) {
									guards[2].setSequence(1);
									guards[3].setSequence(1);
								}
								y1[8] += 4;
								y1[9] += 4;
								x1[6] += 4;
								x1[7] += 4;
							} else if (plotTimer > 95 && plotTimer <= 100) {
								if (plotTimer == 100) {
									guards[0].setSequence(2);
									guards[1].setSequence(2);
								}
								x1[6] += 4;
								x1[7] += 4;
							} else if (plotTimer > 100 && plotTimer <= 104) {
								y1[6] -= 4;
								y1[7] -= 4;
								if (plotTimer == 104) {
									guards[0].setSequence(3);
									guards[1].setSequence(3);
								}
							} else if (plotTimer > 104 && plotTimer <= 108) {
								if (plotTimer == 105) {
									prisoners[1].setSequence(4);
								}
								x1[1] += 4;
							} else if (plotTimer > 108 && plotTimer <= 128) {
								if (plotTimer == 109) {
									prisoners[1].setSequence(0);
								}
								y1[1] += 4;
							} else if (plotTimer > 128 && plotTimer <= 140) {
								if (plotTimer == 129) {
									prisoners[1].mirrored = true;
									prisoners[1].setSequence(4);
								}
								if (plotTimer == 140) {
									prisoners[1].setSequence(5);
								}
								x1[1] -= 4;
							} else if ((plotTimer <= 140 || plotTimer > 150) && plotTimer > 160 && plotTimer < 180) {
								showMessage("\u56da\u72af002\u83b7\u5f97\u6000\u8868");
							}
						}
						// Once plotTimer reaches 60, the sequence ends: plot state becomes 2, the
						// cutscene flag clears and scrollPos is set to 176.
						if (plotTimer >= 60) {
							scrollPos = 176;
							plotState = 2;
							cutscene = false;
						}
						plotTimer++;
					}
				}
				break;
			case 4:
				// Leader, prisoner 2 and cellmates 0 and 1 are placed at fixed offsets from the
				// player, e.g. prisoner 2 at 24 right and 32 below.
				leaderX = (short) playerX;
				leaderY = (short) playerY;
				x1[2] = (short) (playerX + 24);
				y1[2] = (short) (playerY + 32);
				cellmates[0].setSequence(5);
				x1[3] = (short) (playerX - 64);
				y1[3] = (short) (playerY + 36);
				x1[4] = (short) (playerX + 16);
				y1[4] = (short) (playerY + 64);
				// Mode 2 is set before the choice menu is drawn with the current index and offset.
				menuMode = 2;
				drawChoiceMenu(screenGraphics, 1, -3, 120, choiceIndex, 10, choiceOffset);
				return;
			case 5:
				// States 5 and 6 hand the whole overlay to drawScreen or drawTalkMenu and return.
				drawScreen(screenGraphics);
				return;
			case 6:
				drawTalkMenu(screenGraphics, 112, 0);
				return;
			default:
				break;
		}
	}
}
