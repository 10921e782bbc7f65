/*
 * Draws the office scene each frame and runs its interactions. drawOfficeScene builds the room
 * once, while needsSetup is set: it chooses the opening or a scripted sequence from visitCount,
 * then paints the floor tiles and props into the shared off-screen buffer and frees the source
 * images. Every later frame copies that buffer to the screen and draws the player and the
 * conditional items on top. It then either tests hotspots (mode 0), steps a scripted dialogue
 * (mode 1) or draws a rotation-direction picker (mode 9). Scene changes go through nextScene,
 * entryPoint and switchScene.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	public byte command = -1;
	public int textOffsetY = 0;
	public byte phase = 0;
	public byte subPhase = 0;
	public boolean busy = false;
	public boolean waiting = false;
	public boolean ready = false;
	public byte charWidth = 16;
	public byte lineChars = 9;
	public static int screenWidth = 176;
	public static int screenHeight = 204;
	public boolean[] popupFlags;
	public StringBuffer message = new StringBuffer();
	public static int frameDelay = 50;
	public boolean switchOn = false;
	public static int maxHeight = 240;
	public static boolean[] events;
	public byte[] items;
	public byte[] storyFlags;
	public byte[] savedFlags;
	public short visitCount = -1;
	public short entryPoint = -1;
	public boolean openingActive = false;
	public boolean firstVisit = true;
	public boolean openingDone = false;
	public static StringBuffer dialogueText;
	public static StringBuffer descriptionText;
	public boolean dialogueActive = false;
	public byte choiceIndex = 0;
	public boolean choiceMade = false;
	public byte mode = 1;
	public short moveTimer = 0;
	public short dialogueStep = 0;
	public boolean canInteract = false;
	public int menuIndex;
	public boolean confirmed = false;
	public byte[] sceneData;
	public byte interactState;
	public byte cursorX;
	public byte cursorY;
	public boolean promptVisible;
	public static int viewWidth;
	public static int viewHeight;
	public static int nextScene = 0;
	public static Graphics screenGraphics;
	public Actor player;
	public boolean movingUp;
	public boolean movingDown;
	public boolean movingLeft;
	public boolean movingRight;
	public static Image tilesImage;
	public int playerX;
	public int playerY;
	public static Image propsImage;
	public static Image overlayImage;
	public int cameraX;
	public int cameraY;
	public boolean needsSetup;
	public byte[][] tileMap;
	public static Graphics bufferGraphics;
	public static Image bufferImage;

	/**
	 * Every frame goes through here; the setup block runs only while needsSetup is true, and it
	 * clears that flag at its end so the room is built once.
	 */
	public final void drawOfficeScene() {
		try {
			if (needsSetup) {
				clearScene();
				player.setAction(1);
				// The first setup sees visitCount -1 and starts dialogue step 0, plus the opening
				// if this is the first visit. The second setup sees 0 and starts the walk-in at
				// step 5. The increment below makes later visits skip both.
				if (visitCount == -1) {
					dialogueActive = true;
					dialogueStep = 0;
					mode = 1;
					player.setAction(3);
					if (firstVisit) {
						firstVisit = false;
						openingActive = true;
						openingDone = false;
					}
				}
				if (visitCount == 0) {
					dialogueActive = true;
					dialogueStep = 5;
					mode = 1;
					player.setAction(3);
				}
				visitCount++;
				resetView();
				viewWidth = 176;
				viewHeight = 208;
				playerX = 132;
				playerY = 100;
				cameraX = 0;
				cameraY = 0;
				loadMap(0, 0, 13, 11, 152, 7, 2, 7, 4);
				// render the tile map into the off-screen buffer once
				if (tilesImage == null) {
					tilesImage = Image.createImage("/res/pic/7.png");
				}
				// Tile ids are 1-based indexes into a sheet seven tiles wide. Each cell is clipped
				// to 16x16, and the sheet is shifted so the chosen tile lands in the clip. For id
				// 9: (9-1)%7 = 1 and (9-1)/7 = 1, so the sheet is moved 16 px left and 16 px up,
				// showing column 1, row 1.
				for (int i = 0; i < 13; i++) {
					for (int i1 = 0; i1 < 11; i1++) {
						bufferGraphics.setClip(i1 * 16, i * 16, 16, 16);
						bufferGraphics.drawImage(tilesImage, (tileMap[i][i1] - 1) % 7 * -16 + i1 * 16, (tileMap[i][i1] - 1) / 7 * -16 + i * 16,
								20);
					}
				}
				// Adds a strip at y 208 using map row 12's ids. The sheet is positioned for y 192,
				// so the clip shows the sheet area 16 px below each id's tile.
				for (int i = 0; i < 11; i++) {
					bufferGraphics.setClip(i * 16, 208, 16, 16);
					bufferGraphics.drawImage(tilesImage, (tileMap[12][i] - 1) % 7 * -16 + i * 16, (tileMap[12][i] - 1) / 7 * -16 + 192, 20);
				}
				// The sheet is released once it is baked into the buffer, so the next setup has to
				// reload it from the resource.
				tilesImage = null;
				if (propsImage == null) {
					propsImage = Image.createImage("/res/pic/9.png");
				}
				bufferGraphics.setClip(16, 16, 32, 64);
				bufferGraphics.drawImage(propsImage, -32, 16, 20);
				bufferGraphics.setClip(32, 96, 16, 31);
				bufferGraphics.drawImage(propsImage, -64, -33, 20);
				bufferGraphics.setClip(56, 8, 16, 16);
				bufferGraphics.drawImage(propsImage, 24, -120, 20);
				bufferGraphics.setClip(80, 16, 32, 64);
				bufferGraphics.drawImage(propsImage, 32, 16, 20);
				// The map and the props image are dropped after use. A repeated setup needs
				// loadMap to rebuild tileMap before the loops above index it.
				tileMap = null;
				propsImage = null;
				prepareScene(1);
				needsSetup = false;
				if (Assets.images[10] == null) {
					Assets.images[10] = Image.createImage("/res/pic/10.png");
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			System.out.println("16");
		}
		// While the opening runs, it replaces the room drawing for the whole frame.
		if (openingActive) {
			drawOpening();
			return;
		}
		screenGraphics.setClip(0, 0, screenWidth, screenHeight);
		screenGraphics.setColor(16777215);
		screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
		// Converts world coordinates to screen coordinates by subtracting the camera. The player
		// gets a fixed offset of +8 x and +32 y.
		screenGraphics.drawImage(bufferImage, -cameraX, -cameraY, 20);
		player.setPosition(playerX - cameraX + 8, 32 + playerY - cameraY);
		player.draw();
		if (events[46]) {
			drawNotice(screenGraphics, 18, 50);
		}
		// visitCount is already incremented here, so this overlay appears only after the first and
		// second setups.
		if (visitCount == 0 || visitCount == 1) {
			try {
				if (overlayImage == null) {
					overlayImage = Image.createImage("/res/pic/11.png");
				}
			} catch (Exception e1) {
				System.out.println("v600---1");
			}
			screenGraphics.setClip(128, 72, 22, 32);
			screenGraphics.drawImage(overlayImage, 110, 72, 20);
			screenGraphics.setClip(0, 0, 176, 208);
		}
		if (items[54] == 0) {
			drawItem(screenGraphics, 96, 60, 58);
		}
		if (!switchOn && storyFlags[34] == 0) {
			drawItem(screenGraphics, 64, 28, 48);
			drawItem(screenGraphics, 44, 120, 68);
		}
		if (switchOn && storyFlags[34] == 0) {
			drawItem(screenGraphics, 64, 78, 48);
		}
		// Stepping onto the small 5x5 area at (64,58) while the switch is on sets story flag 34 in
		// both the live and the saved arrays. It also raises notice event 46 and stops all
		// movement. The items drawn above depend on flag 34, so this runs at most once.
		if (switchOn && rectsOverlap(playerX, playerY, 16, 16, 64, 58, 5, 5) && storyFlags[34] == 0) {
			if (storyFlags[34] == 0) {
				events[46] = true;
			}
			storyFlags[34] = 1;
			savedFlags[34] = 1;
			movingLeft = false;
			movingUp = false;
			movingDown = false;
			movingRight = false;
			// An even action value is moved to the next odd one, but only when a scene change is
			// pending.
			if (nextScene > 0 && player != null && player.action % 2 == 0) {
				player.setAction(player.action + 1);
			}
		}
		switch (mode) {
			case 0:
				{
					// hotspots: x range, y range, required key, text id, picture id, unused, text y
					short[][] hotspots = {{48, 64, 48, 52, 0, 111, 51, 1, 130}, {80, 96, 48, 52, 0, 112, 54, 1, 130},
							{24, 32, 112, 132, 0, 114, 55, 0, 0}, {16, 16, 88, 100, 3, 114, 55, 0, 0},
							{28, 36, 64, 64, 1, 114, 55, 1, 130}, {132, 144, 80, 108, 3}};
					int i;
					// Scans for the first hotspot whose box holds the player's position, with
					// inclusive bounds. A match breaks out only when its key condition holds.
					// Otherwise canInteract is cleared and the scan goes on, so i ends equal to
					// hotspots.length whenever nothing fires.
					for (i = 0; i < hotspots.length; i++) {
						if (playerX >= hotspots[i][0] && playerX <= hotspots[i][1] && playerY >= hotspots[i][2] && playerY <= hotspots[i][3]) {
							if (hotspots[i][4] == 0) {
								if (isKeyDown(3)) {
									canInteract = true;
									break;
								}
								canInteract = false;
							} else if (hotspots[i][4] == 1) {
								if (isKeyDown(1)) {
									canInteract = true;
									break;
								}
								canInteract = false;
							} else if (hotspots[i][4] == 2) {
								// Key conditions 2 and 3 use the same key and are told apart by
								// which way the player faces.
								if (isKeyDown(5) && player.flipped) {
									canInteract = true;
									break;
								}
								canInteract = false;
							} else if (hotspots[i][4] == 3) {
								if (isKeyDown(5) && !player.flipped) {
									canInteract = true;
									break;
								}
								canInteract = false;
							}
						}
					}
					// With the switch on, hotspots 2 to 4 never offer an interaction.
					if ((i == 2 || i == 3 || i == 4) && switchOn) {
						canInteract = false;
					}
					if (canInteract && interactState == 0 && !popupFlags[3] && !events[46]) {
						drawActionHint(screenGraphics);
					}
					if (i == hotspots.length) {
						canInteract = false;
					}
					if (interactState == 0) {
						menuIndex = 0;
					} else if (interactState != 0) {
						if (interactState == 1) {
							drawPortrait(screenGraphics, 0);
						} else if (interactState == 2 && confirmed || events[70]) {
							// The last hotspot has only five entries, and this branch reads none
							// past index 4. It raises event 35, which together with event 34
							// triggers the scene change at the end of the method.
							if (i == hotspots.length - 1) {
								events[35] = true;
								loadText(299, 1);
								drawPortrait(screenGraphics, 0);
								if (choiceIndex >= 0) {
									promptVisible = true;
									drawPrompt(screenGraphics, 50, 60);
								}
								// Centres a line of lineChars characters: (176 - 9*16)/2 = 16 with
								// the default sizes.
								screenGraphics.drawString("\u95e8", (screenWidth - lineChars * charWidth) / 2, 140 + textOffsetY, 20);
							} else {
								// Hotspot 0 uses its text id until story flag 34 or 38 is set.
								// After that it gets a fixed replacement line.
								if (i == 0 && storyFlags[34] == 0 && storyFlags[38] == 0 || i != 0) {
									loadText(hotspots[i][5], 1);
								} else if (i == 0) {
									dialogueText = null;
									dialogueText = new StringBuffer();
									dialogueText.append("\u4e00\u53ea\u6f02\u4eae\u7684\u949f");
								}
								drawPortrait(screenGraphics, hotspots[i][6]);
								if (descriptionText == null) {
									events[81] = true;
								}
								loadText(hotspots[i][6], 2);
								screenGraphics.drawString(descriptionText.toString(), (screenWidth - lineChars * charWidth) / 2, 10 + hotspots[i][8] + 0, 20);
								if ((i == 2 || i == 3 || i == 4) && choiceIndex >= 0 && storyFlags[34] == 0 && storyFlags[38] == 0) {
									promptVisible = true;
									drawPrompt(screenGraphics, 50, 60);
								}
							}
							// Hotspot 1 grants the item indexed by its picture id once events[70]
							// is set, and it shows the popup only if the item was not already
							// held. Clearing events[70] keeps this from repeating. Story flag 42
							// is set on the first interaction, guarded by events[7].
							if (i == 1) {
								if (events[70]) {
									if (items[hotspots[i][6]] == 0) {
										popupFlags[3] = true;
									}
									message.delete(0, message.length());
									message.append("\u83b7\u5f97\u76d1\u72f1\u957f\u7684\u5907\u5fd8\u5f55");
									items[hotspots[i][6]] = 1;
									events[70] = false;
								}
								if (i == 1 && !events[7]) {
									storyFlags[42] = 1;
									savedFlags[42] = 1;
									events[7] = true;
								}
							}
						} else if (interactState == 3) {
							drawPortrait(screenGraphics, 0);
						}
					}
					showMessage(message);
					break;
				}
			case 1:
				// Each step shows its line while dialogueActive holds. Once that flag is false, it
				// resets the choice and interaction state, moves to the next step and rearms
				// dialogueActive. Step 2 has no advance here.
				if (dialogueStep == 0) {
					if (dialogueActive) {
						loadDialogue(67);
						drawDialogue(6, -3, 60, screenGraphics);
						break;
					}
					confirmed = false;
					events[70] = false;
					interactState = 0;
					choiceIndex = 0;
					promptVisible = false;
					choiceMade = false;
					dialogueStep = 1;
					dialogueActive = true;
					dialogueText = null;
					break;
				}
				if (dialogueStep == 1) {
					if (dialogueActive) {
						loadDialogue(68);
						drawDialogue(2, 100, 60, screenGraphics);
						break;
					}
					confirmed = false;
					events[70] = false;
					interactState = 0;
					choiceIndex = 0;
					promptVisible = false;
					choiceMade = false;
					dialogueStep = 2;
					dialogueActive = true;
					dialogueText = null;
					break;
				}
				if (dialogueStep == 2) {
					if (dialogueActive) {
						loadDialogue(69);
						drawDialogue(6, -3, 60, screenGraphics);
						if (choiceIndex >= 0) {
							promptVisible = true;
							drawPrompt(screenGraphics, 50, 60);
						}
					}
					break;
				}
				if (dialogueStep == 3) {
					if (dialogueActive) {
						loadDialogue(71);
						drawDialogue(6, -3, 60, screenGraphics);
						break;
					}
					popupFlags[6] = true;
					break;
				}
				if (dialogueStep == 4) {
					if (dialogueActive) {
						loadDialogue(72);
						drawDialogue(6, -3, 60, screenGraphics);
						break;
					}
					// Before leaving step 4, it sets dialogueStep to 5 and rearms dialogueActive.
					// This way the walk-in sequence is the state waiting when this scene is shown
					// again.
					events[3] = true;
					choiceIndex = 0;
					choiceMade = false;
					dialogueStep = 5;
					dialogueActive = true;
					nextScene = 12;
					entryPoint = -6;
					switchScene();
					break;
				}
				if (dialogueStep == 5) {
					// the player walks down for a few frames before the closing line
					if (moveTimer == 0) {
						player.setAction(0);
					}
					if (moveTimer >= 0 && moveTimer < 6) {
						playerY += 4;
					}
					if (moveTimer >= 6) {
						player.setAction(1);
					}
					if (dialogueActive && moveTimer >= 12) {
						loadDialogue(103);
						// The extra sentence is appended only while the loaded text is shorter
						// than 85 characters.
						if (dialogueText.length() < 85) {
							dialogueText.append("\u3002\u65e2\u7136\u4ed6\u7ed9\u4e86\u6211\u5230\u76d1\u72f1\u533a\u8c03\u67e5\u7684\u6743\u5229\uff0c\u90a3\u6211\u5fc5\u987b\u53bb\u90a3\u91cc\u770b\u770b");
						}
						drawDialogue(2, 100, 60, screenGraphics);
					} else if (moveTimer >= 12 && !dialogueActive) {
						choiceIndex = 0;
						choiceMade = false;
						dialogueStep = 0;
						dialogueActive = false;
						mode = 0;
						dialogueText = null;
						nextScene = 12;
						events[35] = false;
						sceneData[11] = 2;
						switchScene();
						return;
					}
					moveTimer++;
				}
				break;
			case 9:
				drawPanel(10, 10, 8, 10, screenGraphics);
				screenGraphics.setClip(0, 0, 176, 208);
				screenGraphics.setColor(16711935);
				// Highlights the cursor cell over the option grid. The grid starts at x (176 -
				// 144)/2 = 16, the digits begin four characters in (x 80), and cursorX, cursorY
				// and a -6/+2 nudge shift the cell.
				screenGraphics.fillRect((176 - 9 * charWidth) / 2 + 4 * charWidth + cursorX - 6, 50 + cursorY + 2, 16, 16);
				screenGraphics.setColor(16777215);
				screenGraphics.drawString("\u8bf7\u9009\u62e9\u8f6c\u52a8\u65b9\u5411", (screenWidth - 7 * charWidth) / 2, 20, 20);
				screenGraphics.drawString("\u987a\u65f6\u9488\u3000\uff11\u3000\uff12\u3000\uff13", (176 - 9 * charWidth) / 2, 50, 20);
				screenGraphics.drawString("\u9006\u65f6\u9488\u3000\uff11\u3000\uff12\u3000\uff13", (176 - 9 * charWidth) / 2, 80, 20);
				screenGraphics.drawString("\u987a\u65f6\u9488\u3000\uff11\u3000\uff12\u3000\uff13", (176 - 9 * charWidth) / 2, 110, 20);
				// The narrower clip keeps the right-hand soft-key label inside the screen.
				screenGraphics.setClip(0, 0, 172, 208);
				screenGraphics.setColor(65280);
				screenGraphics.drawString("\u53d6\u6d88", 0, screenHeight - 22, 20);
				screenGraphics.drawString("\u786e\u5b9a", 140, screenHeight - 22, 20);
				break;
			default:
				break;
		}
		if (popupFlags[5]) {
			drawNotice(screenGraphics, 18, 50);
		}
		// Checked after all drawing, so the frame is fully painted before the game moves to scene
		// 12. Clearing event 35 stops it from firing again.
		if (events[35] && events[34]) {
			nextScene = 12;
			events[35] = false;
			sceneData[11] = 2;
			switchScene();
			return;
		}
	}
}
