/*
 * Draws one frame of a scene and advances its logic. The first call after needsInit bakes a 16x16
 * tile map and a door piece into an off-screen buffer. Every frame then draws the background at
 * the camera offset, the player and the blinking markers, and branches on phase2. Phase 0 matches
 * the player's position against trigger rectangles and runs the item and door interactions. Phase
 * 9 is a timed digging minigame with a progress bar and an alarm bar. Phase 6 plays the failure
 * animation and then opens a dialog, and a final flag check switches to scene 12.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	public byte pendingAction = -1;
	public int textOffsetY = 0;
	public byte subPhase = 0;
	public boolean busy = false;
	public boolean running = false;
	public boolean paused2 = false;
	public byte charWidth = 16;		// 单个字宽
	public byte charCount = 9;		// 每行字数
	public static int screenWidth = 176; // 屏幕宽度
	public boolean[] flags;
	public int bonus2 = 50;
	public StringBuffer message = new StringBuffer(); // 获得物品时显示的消息
	public static int currentTrack = -1;
	public int frameIndex = 7;
	public boolean loaded2 = false;
	public static boolean[] achievements;
	public static boolean[] eventFlags;							// 剧情标志
	public byte[] collected; // 收集品列表
	public byte[] objectStates;										// 物品状态
	public byte[] counts;
	public static StringBuffer messageText; // 描述文本
	public boolean dialogActive = false;
	public byte dialogStep = 0;
	public byte phase2 = 1;
	public boolean gameOver = false;
	public short sceneTimer = 0; // 场景动画计数器
	public short subStep = 0;
	public boolean hovering = false;
	public int activeIndex;							// 当前选中物品索引
	public boolean hasItem = false;
	public byte[] counterBytes;
	public byte interactMode;		// 当前交互模式
	public byte secondsLeft;
	public byte minutesLeft;
	public byte charmLevel;			// 挖掘进度
	public byte alarmLevel;			// 警戒值
	public boolean showHint;
	public static int areaWidth, areaHeight;
	public static int nextScene = 0;
	public static Graphics screenGraphics;
	public boolean digging;
	public Animation player;
	public Animation effectB;
	public Animation effectF;
	public static Image tileImage;
	public static Image overlayImage;
	// 角色坐标
	public int playerX;
	public int playerY;
	public static Image doorImage;
	// 摄像机坐标
	public int cameraX2;
	public int cameraY2;
	public boolean needsInit;							// 场景开始时执行一次初始化
	public byte[][] tileMap;
	public static Graphics bufferGraphics;
	public static Image backgroundImage2;
	/** 标记总帧数 */
	public static long frameCounter3;

	/**
	 * Expects screenGraphics, player, effectB, effectF and the flag and state arrays to be ready.
	 * If the init block throws before needsInit is cleared, the whole setup runs again on the next
	 * frame.
	 */
	public final void renderFrame4() {
		int dialogPageType;
		try {
			// ============ 初始化 ============
			if (this.needsInit) {
				this.releaseImages();
				this.player.setSequence(1);

				// Resets the minigame bars and sets the countdown to 1 minute 30 seconds.
				this.charmLevel = 0;
				this.alarmLevel = 0;
				this.minutesLeft = 1;
				this.secondsLeft = 30;

				createBuffer();
				areaWidth = 176;
				areaHeight = 208;
				playerX = 68;
				playerY = 132;
				cameraX2 = 0;
				cameraY2 = 0;
				this.loadMap(0, 787, 13, 11, 208, 9, 2, 11, 4);

				if (tileImage == null) {
					tileImage = Image.createImage("/res/pic/7.png");
				}

				// 把地图图块绘制到缓冲区，每个图块 16x16，图集每行 7 块
				for (int i = 0; i < 13; ++i) {
					for (int j = 0; j < 11; ++j) {
						bufferGraphics.setClip(j * 16, i * 16, 16, 16);
						bufferGraphics.drawImage(tileImage, j * 16 + (this.tileMap[i][j] - 1) % 7 * -16, i * 16 + (this.tileMap[i][j] - 1) / 7 * -16, 20);
					}
				}


				// Draws row 12 of the map a second time, into a strip whose clip starts at y 208.
				for (int i = 0; i < 11; ++i) {
					bufferGraphics.setClip(i * 16, 208, 16, 16);
					bufferGraphics.drawImage(tileImage, i * 16 + (this.tileMap[12][i] - 1) % 7 * -16, (this.tileMap[12][i] - 1) / 7 * -16 + 192, 20);
				}


				// The map and atlas are no longer needed once baked in, so the references are
				// dropped; the null check above reloads the atlas on the next init.
				this.tileMap = null;
				tileImage = null;

				if (doorImage == null) {
					doorImage = Image.createImage("/res/pic/9.png");
				}

				// The 16x22 clip at (144,154) with the image placed at (74,57) shows the door
				// image's area starting at (70,97).
				bufferGraphics.setClip(144, 154, 16, 22);
				bufferGraphics.drawImage(doorImage, 74, 57, 20);
				// Restores the full clip so later drawing on the buffer is not confined to the
				// door area.
				bufferGraphics.setClip(0, 0, 176, 208);
				this.enterScene(1);
				this.needsInit = false;
				// Loaded after needsInit is cleared, so a failure here is only printed and does
				// not repeat the setup.
				GameAssets.sprites[10] = Image.createImage("/res/pic/10.png");
			}

		} catch (Exception error) {
			error.printStackTrace();
			System.out.println("17");
		}

		screenGraphics.setColor(16777215);
		screenGraphics.fillRect(0, 0, 176, 208);
		screenGraphics.drawImage(backgroundImage2, -cameraX2, -cameraY2, 20);
		// Turns world coordinates into screen coordinates, with a fixed (8,32) offset for the
		// sprite anchor.
		this.player.setPosition(playerX - cameraX2 + 8, 32 + playerY - cameraY2);
		// During the minigame effectF is drawn in place of the player.
		if (phase2 != 9) {
			this.player.draw();
		}


		// While objectStates[17] is 0, this part of the door image and its marker are drawn.
		if (this.objectStates[17] == 0) {
			screenGraphics.setClip(112, 8, 15, 24);
			screenGraphics.drawImage(doorImage, -1, -148, 20);
			this.drawBlinkCursor(screenGraphics, 120, 32, 48);
		}


		if (this.eventFlags[46]) {
			this.drawPickupMessage(screenGraphics, 18, 50);
		}


		this.drawBlinkCursor(screenGraphics, 136, 64, 58);
		// These markers stay until items 36 and 37 are collected, which are the item numbers in
		// trigger rows 2 and 3.
		if (this.collected[36] == 0) {
			this.drawBlinkCursor(screenGraphics, 24, 100, 68);
		}
		if (this.collected[37] == 0) {
			this.drawBlinkCursor(screenGraphics, 150, 170, 78);
		}

		switch (this.phase2) {

			case 0: { // 普通场景
				// 触发器数据：X1, X2, Y1, Y2, 类型, 对话ID, 物品编号, 标记, 文字偏移
				// 类型决定触发时所需的阶段与朝向
				short[][] triggers = new short[][]{
					{108, 112, 32, 48, 3, 92, 34, 1, 130},
					{104, 112, 32, 36, 0, 93, 35, 1, 130},
					{32, 36, 76, 87, 2, 94, 36, 1, 130},
					{124, 128, 140, 144, 3, 95, 37, 0, 0},
					{16, 20, 128, 144, 2},
					{128, 144, 48, 48, 0, 92, 34, 1, 130}
				};

				// 检查成就
				if (this.charmLevel >= 60) {
					this.achievements[0] = true;
				}
				// Once the dig has succeeded, now or earlier, door rows 0 and 5 show dialog 134
				// instead of 92.
				if (this.charmLevel >= 60 || this.achievements[0]) {
					triggers[0][5] = 134;
					triggers[5][5] = 134;
				}
				// 遍历查找交互区域
				int index;
				// The scan stops at the first rectangle where the player stands and the row's type
				// condition holds, leaving index on that row. A rectangle whose condition fails
				// clears hovering but the scan goes on. Example: (34,80) is inside row 2, which
				// needs isStage(5) with player.flip set.
				for (index = 0; index < triggers.length; ++index) {
					if (playerX >= triggers[index][0] && playerX <= triggers[index][1] && playerY >= triggers[index][2] && playerY <= triggers[index][3]) {
						// Type 0 rows work only while objectStates[17] is 0; once it is 1, only
						// row 5 can still match.
						if (triggers[index][4] == 0 && this.objectStates[17] == 0) {
							if (this.isStage(3)) {
								this.hovering = true;
								break;
							}
							this.hovering = false;
						} else if (triggers[index][4] == 0 && this.objectStates[17] == 1) {
							if (index == 5 && this.isStage(3)) {
								this.hovering = true;
								break;
							}
						} else if (triggers[index][4] == 1) {
							if (this.isStage(1)) {
								this.hovering = true;
								break;
							}
							this.hovering = false;
						} else if (triggers[index][4] == 2) {
							if (this.isStage(5) && this.player.flip) {
								this.hovering = true;
								break;
							}
							this.hovering = false;
						} else if (triggers[index][4] == 3) {
							if (this.isStage(5) && !this.player.flip) {
								this.hovering = true;
								break;
							}
							this.hovering = false;
						}
					}
				}

				// 绘制选择图标
				if (this.hovering && this.interactMode == 0 && !this.flags[3] && !this.eventFlags[46]) {
					drawSelectIcon(screenGraphics);
				}

				// An index of 6 means no rectangle matched, because the loop ran off the end.
				if (index == 6) {
					this.hovering = false;
				}

				// 处理交互
				if (this.interactMode == 0) {
					this.activeIndex = 0;
				} else if (this.interactMode != 0) {
					if (this.interactMode == 1) {
						this.drawState(screenGraphics, 0);
					} else if (this.interactMode == 2 && this.hasItem || this.eventFlags[70]) {
						// 挖掘完成后在门口弹出选择框
						if (this.charmLevel >= 60 && (index == 0 || index == 5) && this.dialogStep >= 0) {
							this.showHint = true;
							this.drawYesNoDialog(screenGraphics, 50, 60);
						}

						// Row 4 has only five columns, so it must take the door branch, which
						// never reads columns 5 to 8.
						if (index != 4) {
							// loadDialog with mode 1 loads the body text, which drawState shows
							// along with the item number. Mode 2 then reloads messageText with the
							// item name.
							this.loadDialog(triggers[index][5], 1);
							this.drawState(screenGraphics, triggers[index][6]);
							if (this.messageText == null) {
								this.eventFlags[81] = true;
							}
							// 显示物品名称
							this.loadDialog(triggers[index][6], 2);
							// The text is centred on a 9-character line: (176 - 9*16)/2 = 16. The
							// name's y is 10 plus column 8, for example 140 for offset 130.
							dialogPageType = (this.screenWidth - this.charCount * this.charWidth) / 2;
							int textY = 10 + triggers[index][8] + 0;
							screenGraphics.drawString(this.messageText.toString(), dialogPageType, textY, 20);
						} else {
							// Door text 263 is used when objectStates[38] is set along with either
							// 30 or 17. Otherwise text 299 is shown, eventFlags[35] is raised and
							// a yes/no box opens.
							if (this.objectStates[38] == 1 && (this.objectStates[30] == 1 || this.objectStates[17] == 1)) {
								this.loadDialog(263, 1);
								this.drawState(screenGraphics, 0);
							} else {
								this.eventFlags[35] = true;
								this.loadDialog(299, 1);
								this.drawState(screenGraphics, 0);

								if (this.dialogStep >= 0) {
									this.showHint = true;
									this.drawYesNoDialog(screenGraphics, 50, 60);
								}
							}

							screenGraphics.drawString("\u95e8", (this.screenWidth - this.charCount * this.charWidth) / 2, 10, 20);
						}

						if (index == 2 || index == 3) {
							// 首次获得物品
							if (this.eventFlags[70]) {
								if (this.collected[triggers[index][6]] == 0) {
									this.flags[3] = true;
								}

								this.collected[triggers[index][6]] = 1;
								this.eventFlags[70] = false;
							}

							// 获得橡皮球
							if (index == 2 && !this.eventFlags[32]) {
								this.counts[16]++;
								this.message.delete(0, this.message.length());
								this.message.append("\u83b7\u5f97\u6a61\u76ae\u7403");
								this.objectStates[16] = 1;
								this.eventFlags[32] = true;
							} else if (index == 3 && !this.eventFlags[33]) {
								// 获得肮脏的羊皮纸
								this.counts[14]++;
								this.message.delete(0, this.message.length());
								this.message.append("\u83b7\u5f97\u80ae\u810f\u7684\u7f8a\u76ae\u7eb8");
								this.objectStates[14] = 1;
								this.eventFlags[33] = true;
							}
						}

					} else if (this.interactMode == 3) {
						this.drawState(screenGraphics, 0);
					}
				}
				this.showMessage(this.message);
				break;
			}


			case 9: // 挖管道小游戏
				if (overlayImage != null) {
					overlayImage = null;
				}

				// Frees cached images and requests garbage collection before loading sprite 18. A
				// failed load is only printed.
				this.clearImageCache();
				System.gc();

				try {
					if (GameAssets.sprites[18] == null) {
						GameAssets.sprites[18] = Image.createImage("/res/pic/18.png");
					}
				} catch (Exception error) {
					System.out.println("v600---1");
				}

				this.loaded2 = true;
				this.effectF.draw();
				this.effectF.flip = false;
				// 介绍文字 20帧
				++this.sceneTimer;
				// The first 20 frames show the intro text; the timer and scoring wait until
				// sceneTimer reaches 20.
				if (this.sceneTimer < 20) {
					this.drawBorderGrid(10, 10, 10, 10, screenGraphics);
					this.drawOutlinedString(screenGraphics, "\u6316\u7ba1\u9053\u6e38\u620f", 53, 21, 11241774, 16777215, 20);
					this.drawOutlinedString(screenGraphics, "\u7ea2\u8272\u8b66\u6212\u6761\u5145\u6ee1", 32, 42, 2327523, 16777215, 20);
					this.drawOutlinedString(screenGraphics, "\u5219\u6e38\u620f\u5931\u8d25\u3002\u96f7", 32, 42 + 16, 2327523, 16777215, 20);
					this.drawOutlinedString(screenGraphics, "\u58f0\u4f1a\u63a9\u76d6\u6572\u51fb\u58f0", 32, 42 + 32, 2327523, 16777215, 20);
					this.drawOutlinedString(screenGraphics, "\u9ec4\u8272\u8fdb\u5ea6\u6761\uff0c\u5145", 32, 42 + 48, 2327523, 16777215, 20);
					this.drawOutlinedString(screenGraphics, "\u6ee1\u5219\u6e38\u620f\u80dc\u5229\u3002", 32, 42 + 64, 2327523, 16777215, 20);
					this.drawOutlinedString(screenGraphics, "\u6e38\u620f\u9650\u65f6\u4e5d\u5341\u79d2", 32, 42 + 80, 2327523, 16777215, 20);
					this.drawOutlinedString(screenGraphics, "\u63095\u952e\u5f00\u59cb\u6e38\u620f", 32, 42 + 96, 2327523, 16777215, 20);
				}

				screenGraphics.setClip(0, 0, 176, 208);
				screenGraphics.setColor(16776960);

				// 黄色进度条
				screenGraphics.drawRect(5, 100, 4, 60);
				// Bar lengths in pixels equal the levels, and both bars are 60 px to match the cap
				// of 60.
				screenGraphics.fillRect(5, 100, 4, this.charmLevel);

				// 红色警戒条
				screenGraphics.setColor(16711680);
				screenGraphics.drawRect(50, 170, 60, 4);
				screenGraphics.fillRect(50, 170, this.alarmLevel, 4);

				// 计时器
				if (this.sceneTimer >= 20) {
					screenGraphics.setColor(16777215);
					screenGraphics.drawString("\u5012\u8ba1\u65f6", 0, 0, 20);

					if (this.secondsLeft < 10) {
						screenGraphics.drawString(this.minutesLeft + ":" + "0" + this.secondsLeft, 50, 0, 20);
					} else {
						screenGraphics.drawString(this.minutesLeft + ":" + this.secondsLeft, 50, 0, 20);
					}

					// 计时器
					if (this.frameCounter3 % 8L == 0L) {
						if (!this.flags[4]) {
							--this.secondsLeft;
						}

						if (this.secondsLeft == 0 && this.minutesLeft > 0) {
							--this.minutesLeft;
							this.secondsLeft = 59;
						}

						if (this.minutesLeft == 0 && this.secondsLeft <= 0) {
							this.secondsLeft = 0;
						}

						if (this.minutesLeft <= 0) {
							this.minutesLeft = 0;
						}
					}
				}

				// 警戒值随时间回落
				if (this.alarmLevel > 0) {
					// The alarm falls by 1 every 4th frame unless flags[10] or flags[4] is set.
					if (this.frameCounter3 % 4L == 0L && !this.flags[10] && !this.flags[4]) {
						--this.alarmLevel;
					}
				}

				// Each finished dig animation in sequence 3 adds 4 to progress, so 15 digs reach
				// 60. Unless flags[2] is set, it also adds 5 + bonus2/10 to the alarm, which is 10
				// when bonus2 is 50.
				if (this.effectF.finished && this.sceneTimer >= 20) {
					this.digging = false;
					if (this.effectF.sequence == 3) {
						this.charmLevel += 4;
					}
					if (!this.flags[2] && this.effectF.sequence == 3) {
						this.alarmLevel += 5 + this.bonus2 / 10;
					}

					if (this.alarmLevel >= 60) {
						this.alarmLevel = 60;
					}
				}

				// Restarts the dig animation whenever digging is false.
				if (!this.digging) {
					this.effectF.setSequence(3);
				}

				// 挖掘成功进入物品阶段
				if (this.charmLevel >= 60 && this.alarmLevel < 60) {
					this.eventFlags[28] = false;
					this.phase2 = 0;
					this.hasItem = true;
					this.interactMode = 2;
					this.digging = true;
					this.effectF.setSequence(3);
					this.sceneTimer = 0;
				} else if (this.alarmLevel >= 60 || this.secondsLeft == 0 && this.minutesLeft == 0) {
					// 警戒条满或时间耗尽，挖掘失败
					this.eventFlags[28] = false;
					this.phase2 = 6;
					this.gameOver = true;
					this.sceneTimer = 0;
				}

				this.effectF.setPosition(playerX - cameraX2 + 8, 32 + playerY - cameraY2);
				break;
				

			case 6: // 挖掘失败后的动画

				// Every frame of this phase keeps the timer and both bars at zero.
				this.digging = true;
				this.secondsLeft = 0;
				this.minutesLeft = 0;
				this.charmLevel = 0;
				this.alarmLevel = 0;

				if (this.sceneTimer == 0) {
					this.player.setSequence(5);
					this.effectB.setSequence(3);
					this.effectB.setPosition(88, 176);
				} else if (this.sceneTimer >= 10 && this.sceneTimer < 34) {
					if (this.sceneTimer == 10) {
						this.effectB.setSequence(2);
					}
					this.effectB.setPosition(88, 176 - (this.sceneTimer - 9) * 4);
					if (this.sceneTimer == 33) {
						this.effectB.setSequence(5);
					}
				}

				this.sceneTimer++;
				this.effectB.draw();
				
				// After the 50th frame, every frame runs the speech and returns early, which also
				// skips the scene change below.
				if (this.subStep == -300) {
					this.showSpeech(2, 11); // 开始对话
					return;
				}

				// 弹出对话框
				if (this.sceneTimer > 50) {
					this.subStep = -300;
					this.dialogActive = true;
				}
				break;
		}



		// Runs once both flags are set. Clearing eventFlags[35] stops the switch to scene 12 from
		// repeating.
		if (this.eventFlags[35] && this.eventFlags[34]) {
			this.nextScene = 12;
			this.eventFlags[35] = false;
			this.counterBytes[9] = 2;
			this.resetLevel();
			return;
		}
	}

}
