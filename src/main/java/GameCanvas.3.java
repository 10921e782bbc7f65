/*
 * Turns key presses on a MIDP Canvas into game-state changes. The fields hold the state for menus,
 * puzzles, inventory, dialogue and scenes. keyPressed is one long chain of checks: the first state
 * that claims the key changes a few fields and returns, so the order of the checks is the priority
 * of the screens. That order is acknowledgement prompts, the isFlying save prompt, sound and help
 * screens, modal flags, puzzles, the pause menu, then inventory, battle commands, hotspots and
 * walking. Most cursors step by a fixed amount and wrap when they pass the last slot. Keys 53 or
 * 20 act as confirm and 11 or 21 as cancel almost everywhere.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends Canvas implements Runnable {
	public byte selection = -1;
	public byte subState = 0;
	public int tick = 0;
	public byte phase = 0;
	public byte subPhase = 0;
	public boolean paused = false;
	public boolean confirmPending = false;
	public boolean paused2 = false;
	public boolean started = false;
	public int cursorX = 0;
	public int comboCount = 0;
	public int idleTicks = 0;
	public boolean ready = false;
	public byte charWidth = 16;
	/**
	 * Row height of the pause menu. menuIndex moves in steps of this value, and the menu's switch
	 * cases 0, 18, 36, 54, 72 and 90 match only while it is 18.
	 */
	public int itemHeight = 18;
	/**
	 * Screen flags, indexed up to 10 here. Index 4 is the pause menu; 3, 5 and 7 are messages that
	 * swallow keys until dismissed; 8 records that a save was written; 10 is a modal state that
	 * only key 21 clears.
	 */
	public boolean[] flags;
	public int level;
	public int lives;
	public boolean needsInit = true;
	public boolean hasSave = false;
	public boolean introDone = false;
	public boolean gameOver2 = false;
	public boolean helpConfirmed = false;
	public byte cheatIndex = 0;
	public boolean ending = false;
	public static boolean musicEnabled = false;
	public static VolumeControl volumeControl;
	public static int lastMenuId = -1;
	public boolean introDone2 = false;
	public boolean hasSecondHand = false;
	public int cameraX = -16;
	public int cameraY = -16;
	public int tileX = -1;
	public int tileY = -1;
	public byte counter = 0;
	public boolean introShown = false;
	public boolean loaded2 = false;
	public static boolean[] achievements;
	/**
	 * Story and screen flags, indexed 0 to 82 in this method. A new game clears all 83 of them, so
	 * the array must hold at least that many entries.
	 */
	public static boolean[] eventFlags;
	public static boolean[] bonusFlags;
	public byte[] collected;
	public byte[] objectStates;
	public byte[] counts;
	public short health = -1;
	public short energy = -1;
	public short cooldown = -1;
	public short agility = -1;
	public short choiceA = -1;
	public short selectedItem = -1;
	public short actionCode = -1;
	public byte morale = -1;
	public boolean showHint2 = false;
	/**
	 * Row of the battle command cursor, either 9 or 25. A row move steps it by 16 and wraps: 25 +
	 * 16 = 41 goes back to 9, and 9 − 16 = −7 goes to 25.
	 */
	public byte attackButtonY = 9;
	/**
	 * Column of the battle cursor within row 25. It cycles 10, 43, 76 in steps of 33, and any row
	 * change puts it back to 10.
	 */
	public byte dialY = 25;
	public boolean actionPending = false;
	public boolean bettingLocked = false;
	public boolean blinkFlag = false;
	public boolean isFlying = false;
	public boolean confirmSave = false;
	public static StringBuffer dialogText;
	public static StringBuffer messageText;
	public boolean dialogActive = false;
	public byte dialogStep = 0;
	public boolean choiceMade = false;
	public byte phase2 = 1;
	public boolean hovering = false;
	public short sceneTimer = 0;
	public short subStep = 0;
	public boolean inventoryRequested = false;
	/**
	 * In interactMode 1 this flips between 0 and 3 * charWidth, which is 48 with the default
	 * charWidth of 16. Confirm at 48 opens interactMode 3; confirm at 0 opens interactMode 2.
	 */
	public int activeIndex;
	public boolean hasItem = false;
	/**
	 * Inventory command cursor, one of 8, 49, 90 or 131 in steps of 41. At 8 confirm toggles
	 * eventFlags[54], at 49 it starts dragging, at 90 it picks the first item to combine, and at
	 * 131 it closes the command row.
	 */
	public short cursorPos = 8;
	public boolean firstFrame = true;
	public int focusIndex = -1;
	public boolean dragging = false;
	public byte[] counterBytes;
	public byte interactMode;
	public StringBuffer passwordInput;
	/**
	 * Dial position for the scene-1 three-step puzzle, cycling 0, 22, 44.
	 */
	public byte codeX;
	/**
	 * Step counter of the same puzzle: 0, then 30, then 60. The final check is made at 60.
	 */
	public byte attack;
	public byte walkStep;
	public short bonusTimer;
	public byte mapX;
	public byte mapY;
	public short barrierY;
	public short barrierX;
	/**
	 * Column of the combination-lock cursor: 61, 77 or 93.
	 */
	public byte barX;
	public byte barY;
	public byte facing;
	public byte[] codeDigits;
	/**
	 * Cursor of a two-entry list, 0 or 32. Confirm turns 0 into subStep 7 and 32 into subStep 8.
	 */
	public byte gridOffset;
	public byte altMode;
	/**
	 * Cursor over four options (0, 16, 32, 48), used while eventFlags[49] is set.
	 */
	public short animTimer;
	public byte combineA;
	public byte combineB;
	public byte eventState;
	public boolean showHint;
	/**
	 * Yes/no cursor: 0 picks the first answer and 16 the second.
	 */
	public short dialogOffsetX;
	public boolean loaded;
	public boolean finished;
	public byte animStep;
	public byte lastChoice;
	public byte enemyGauge;
	public static int nextScene = 0;
	/**
	 * Set to 50 when a game is started or loaded.
	 */
	private long frameDelay;
	public boolean actionDone;
	/**
	 * Pause menu cursor, a multiple of itemHeight from 0 to 5 * itemHeight.
	 */
	public int menuIndex;
	/**
	 * Music toggle cursor: 0 when music is on and 28 when it is off, as set by the sound prompt
	 * and the settings screen.
	 */
	public int pageCount;
	/**
	 * Volume step from 1 to 6. The level sent to volumeControl is (6 − pageSize) * 20, so a step
	 * of 1 gives 100 and a step of 6 gives 0.
	 */
	public int pageSize;
	/**
	 * Settings row: 0 for the music toggle and 32 for the volume.
	 */
	public int menuCursor;
	public Animation player;
	public Animation effectF;
	public Animation doorSprite;
	public Animation dialogSprite;
	public Animation[] bullets;
	public Animation[] effectPool;
	public Animation[] effectQueue;
	public boolean movingUp;
	public boolean movingDown;
	public boolean movingLeft;
	public boolean movingRight;
	public static Image endImage;
	public int playerX;
	public int playerY;
	public static Image bannerImage;
	public boolean inputLocked;
	public static int controlMode;
	public boolean exitRequested;
	public boolean initialized;

	/**
	 * Math.abs makes a negative key code and a positive code of the same size behave alike. The
	 * method then walks the state checks in priority order. Any exception is caught at the end and
	 * printed, and fields changed before the throw keep their new values.
	 */
	public final void keyPressed(int keyCode) {
		int key = Math.abs(keyCode);
		// While dialogue is showing and none of the listed overlays is active, only 53 and 20 get
		// through. This stops direction keys from moving the player during a conversation.
		if (!eventFlags[38] && !hasItem && !isFlying && !showHint && dialogActive && !flags[10] && key != 53
				&& key != 20) {
			return;
		}
		if (key == 53 || key == -6) {
			System.out.println(playerX + " " + playerY + " " + cameraX + " " + cameraY + " " + tileX + " " + tileY);
		}
		// phase is a two-press acknowledgement. The drag-use further down sets it to 1, the first
		// confirm moves it to 2, and the second returns it to 0. Every key is swallowed until
		// then.
		if (phase > 0) {
			if (phase == 1 && (key == 53 || key == 20)) {
				phase++;
				return;
			}
			if (phase == 2 && (key == 53 || key == 20)) {
				phase = 0;
			}
			return;
		}
		// subPhase 1 likewise blocks all keys until a confirm, unless eventFlags[46] is set.
		if (!eventFlags[46] && subPhase == 1) {
			if (key == 53 || key == 20) {
				subPhase = 0;
			}
			return;
		}
		// A key arriving while loaded2 is set, in phase2 9, with sceneTimer past 20, moves
		// sceneTimer straight to 61. loaded2 is cleared right after, so this happens at most once
		// per setting.
		if (loaded2 && phase2 == 9 && sceneTimer > 20) {
			sceneTimer = 61;
		}
		loaded2 = false;
		try {
			// isFlying prompt. Key 22 saves and sets confirmSave. The next 11, 21 or 22 clears
			// both flags, and 22 also saves again before returning. Key 11 or 21 with no pending
			// confirmation simply closes the prompt.
			if (isFlying) {
				if (confirmSave && (key == 11 || key == 21 || key == 22)) {
					confirmSave = false;
					isFlying = false;
				}
				if (key != 11 && key != 21) {
					if (key == 22) {
						saveProgress();
						flags[8] = true;
						flags[4] = false;
						confirmSave = true;
					}
					return;
				}
				isFlying = false;
				return;
			}
			// In phase2 2, cancel keys are rewritten to 20, so they act as confirm for the rest of
			// the method.
			if (phase2 == 2 && (key == 11 || key == 21) && !flags[10]) {
				key = 20;
			}
			if (!flags[10]) {
				// The first key with subStep −300 sets flags[6] and closes dialogue. Later checks
				// then take their flags[6] branches.
				if (subStep == -300 && !flags[6]) {
					flags[6] = true;
					dialogActive = false;
					return;
				}
				if (nextScene == 12 && subStep == -300 && key == 53) {
					dialogActive = false;
				}
				if (inputLocked || nextScene == 7 && sceneTimer > 0 && !dialogActive && !flags[6]) {
					return;
				}
				// sound on/off prompt
				if (introDone2) {
					// Key 21 turns music off and puts the toggle cursor at 28; key 22 turns it on
					// at 0. Every other key is ignored until one of these two is pressed.
					if (key == 21) {
						musicEnabled = false;
						introDone2 = false;
						pageCount = 28;
						return;
					}
					if (key == 22) {
						musicEnabled = true;
						introDone2 = false;
						pageCount = 0;
					}
					return;
				}
				// sound settings screen
				if (hasSave) {
					// Left and right (keys 2 and 5) on row 0 set the music toggle and move
					// pageCount between 0 and 28. On row 32 they change pageSize within 1 to 6,
					// but only while music is on.
					if (key == 2 && menuCursor == 0) {
						if (pageCount > 0) {
							pageCount -= 28;
						}
						musicEnabled = true;
					}
					if (key == 5 && menuCursor == 0) {
						if (pageCount < 28) {
							pageCount += 28;
						}
						musicEnabled = false;
					}
					if (key == 2 && menuCursor == 32 && musicEnabled && pageSize > 1) {
						pageSize--;
					}
					if (key == 5 && menuCursor == 32 && musicEnabled && pageSize < 6) {
						pageSize++;
					}
					if (key == 1) {
						menuCursor = 0;
					}
					if (key == 6) {
						menuCursor = 32;
					}
					if (key == 22 || key == 11 || key == 21) {
						hasSave = false;
					}
					// The volume is reapplied after every key on this screen, including the key
					// that closes it.
					if (volumeControl != null) {
						volumeControl.setLevel((6 - pageSize) * 20);
					}
					return;
				}
				// The introDone and gameOver2 screens both close on 11 or 21, which also resets
				// their cursors. On introDone, keys 22/6 and 1 move cheatIndex within 0 to 2; on
				// gameOver2, the same keys set and clear helpConfirmed.
				if (introDone || gameOver2) {
					if (key == 11 || key == 21) {
						introDone = false;
						gameOver2 = false;
						helpConfirmed = false;
						cheatIndex = 0;
					}
					if (gameOver2 && (key == 22 || key == 6)) {
						helpConfirmed = true;
					}
					if (introDone && (key == 22 || key == 6) && cheatIndex < 2) {
						cheatIndex++;
					}
					if (gameOver2 && key == 1) {
						helpConfirmed = false;
					}
					if (introDone && key == 1 && cheatIndex > 0) {
						cheatIndex--;
					}
					return;
				}
			}
			// While flags[10] is on, only key 21 does anything, and all it does is clear the flag.
			if (flags[10] && key != 21) {
				return;
			}
			if (flags[10]) {
				flags[10] = false;
				return;
			}
			// Cancel closes an open pause menu and puts its cursor back on the first entry.
			if ((key == 11 || key == 21) && flags[4]) {
				flags[4] = false;
				menuIndex = 0;
				return;
			}
			// Outside the puzzle states of scenes 5 and 1, key 22 enters the flags[10] state in
			// two cases. The first is when showHint2 is set with no menu or message open. The
			// second is when the player is in an odd animation sequence, in one of the listed
			// scene and phase2 pairs, with no other overlay active.
			if ((nextScene != 5 || phase2 != 9) && (nextScene != 1 || phase2 != 9)
					&& (!flags[4] && !flags[6] && showHint2 && key == 22 || player.sequence % 2 != 0
							&& interactMode == 0
							&& (phase2 == 0 || phase2 == 9 || nextScene == 2 && phase2 == 4
									|| nextScene == 7 && phase2 == 4 || nextScene == 9 && phase2 == 4)
							&& nextScene > 0 && key == 22 && !flags[4] && !flags[3] && !flags[7]
							&& !eventFlags[46])) {
				if (!flags[10]) {
					flags[10] = true;
				}
				return;
			}
			// Scenes 9 and 12 ignore keys while their timer runs, unless dialogue or flags[6] is
			// active, or showHint2 is set in scene 12.
			if (nextScene == 9 && !dialogActive && sceneTimer > 0 && !flags[6]
					|| !flags[6] && !dialogActive && !showHint2 && nextScene == 12 && sceneTimer > 0) {
				return;
			}
			// flags[3] and flags[5] swallow every key until a confirm. flags[7] also closes on
			// cancel or 22.
			if (flags[3] && (key == 53 || key == 20)) {
				flags[3] = false;
				return;
			}
			if (flags[3]) {
				return;
			}
			if (flags[5] && (key == 53 || key == 20)) {
				flags[5] = false;
				return;
			}
			if (flags[5]) {
				return;
			}
			if (flags[7]) {
				if (key != 53 && key != 20 && key != 11 && key != 21 && key != 22) {
					return;
				}
				flags[7] = false;
				return;
			}
			if (nextScene == 7 && eventFlags[46] && (key == 53 || key == 20)) {
				eventFlags[49] = false;
				eventFlags[50] = false;
				eventFlags[46] = false;
				showHint2 = false;
				phase2 = 0;
				player.setSequence(1);
				return;
			}
			// The walking code below sets sequences 0, 2 and 4. So in phase2 0 of a play scene, a
			// key that arrives while an even sequence is active is ignored.
			if (phase2 == 0 && player.sequence % 2 == 0 && nextScene != 0) {
				return;
			}
			if ((cooldown == 0 || cooldown == -1) && nextScene == 12) {
				return;
			}
			if (phase2 == 2 && key != 53 && key != 22 && key != 20) {
				return;
			}
			// achievements[1] and achievements[2] record that the scene-10 and scene-8 dialogues
			// were started, so each fires only once. The scene-4 trigger uses paused2 instead and
			// does not return, so the same key is also handled further down.
			if (morale == 0 && !achievements[1] && nextScene == 10) {
				achievements[1] = true;
				dialogActive = true;
				phase2 = 3;
				subStep = -6;
				return;
			}
			if (nextScene == 4 && !paused2) {
				paused2 = true;
				dialogActive = true;
				phase2 = 1;
				subStep = 900;
			}
			if (actionCode == 1 && !achievements[2] && nextScene == 8) {
				achievements[2] = true;
				dialogActive = true;
				phase2 = 1;
				subStep = -6;
				return;
			}
			// pause menu navigation
			if (flags[4] && key != 53 && key != 22 && key != 20) {
				// Up from 0 gives −itemHeight and wraps to 5 * itemHeight. Down from 5 *
				// itemHeight gives 6 * itemHeight and wraps to 0. The cursor therefore cycles over
				// six rows.
				if (key != 56 && key != 6) {
					if (key != 50 && key != 1) {
						return;
					}
					movingUp = false;
					menuIndex -= itemHeight;
					if (menuIndex == -itemHeight) {
						menuIndex = 5 * itemHeight;
					}
					return;
				}
				movingDown = false;
				menuIndex += itemHeight;
				if (menuIndex == 6 * itemHeight) {
					menuIndex = 0;
					return;
				}
				return;
			}
			if (nextScene == 12 && sceneTimer > 0 && sceneTimer != 22 && !flags[6]) {
				return;
			}
			// Key 48 (Canvas.KEY_NUM0) opens interactMode 3 from free play. The same key closes it
			// again in the reset branch near the end.
			if (!hasItem && interactMode == 0 && nextScene != 12 && nextScene != 2 && phase2 == 0 && key == 48
					&& !eventFlags[46]) {
				eventFlags[70] = false;
				interactMode = 3;
				hasItem = false;
				firstFrame = true;
				return;
			}
			// digit entry for the door code
			if (phase2 == 9 && nextScene == 5 && objectStates[38] == 0) {
				// Keys 48 to 57 are Canvas.KEY_NUM0 to KEY_NUM9, so each appends its own digit,
				// and at most eight digits are kept. Because this block comes before the general
				// confirm handling, key 53 types a 5 here instead of confirming.
				if (passwordInput.length() < 8) {
					switch (key) {
					case 48:
						passwordInput.append('0');
						break;
					case 49:
						passwordInput.append('1');
						break;
					case 50:
						passwordInput.append('2');
						break;
					case 51:
						passwordInput.append('3');
						break;
					case 52:
						passwordInput.append('4');
						break;
					case 53:
						passwordInput.append('5');
						break;
					case 54:
						passwordInput.append('6');
						break;
					case 55:
						passwordInput.append('7');
						break;
					case 56:
						passwordInput.append('8');
						break;
					case 57:
						passwordInput.append('9');
						break;
					default:
						break;
					}
				}
				// Key 22 submits only when exactly eight digits are present. Shorter input is kept
				// and the press is ignored.
				if (key == 22) {
					if (passwordInput.length() == 8) {
						// A match unlocks object 38 and drops the buffer. This block runs only
						// while objectStates[38] is 0, so the null buffer is not used here again
						// until a new game allocates a fresh one. A mismatch raises the flags[5]
						// message and empties the buffer.
						if (passwordInput.toString().equals("07211123")) {
							eventFlags[46] = true;
							passwordInput = null;
							objectStates[38] = 1;
							counts[38] = 1;
							eventFlags[18] = true;
						} else {
							flags[5] = true;
							passwordInput.delete(0, passwordInput.length());
						}
						phase2 = 0;
						return;
					}
					return;
				}
				// Cancel leaves code entry and clears the typed digits.
				if (key != 11 && key != 21) {
					return;
				}
				phase2 = 0;
				passwordInput.delete(0, passwordInput.length());
				return;
			}
			// In scene 5 at sceneTimer 16, confirming while isInRegion(92, 100, 0, 52) and
			// isStage(3) hold opens code entry until object 38 is unlocked. After that, the same
			// spot toggles the subStep −111 dialogue on and off.
			if (!flags[4] && sceneTimer == 16 && nextScene == 5 && (key == 53 || key == 20) && interactMode == 0
					&& isInRegion(92, 100, 0, 52) && isStage(3)) {
				if (objectStates[38] == 0) {
					phase2 = 9;
					hasItem = false;
					interactMode = 0;
				}
				if (subStep == -111 && (key == 53 || key == 20)) {
					subStep = 0;
					dialogActive = false;
					phase2 = 0;
				} else if (objectStates[38] == 1 && !eventFlags[46] && subStep != -111) {
					dialogActive = true;
					subStep = -111;
					phase2 = 1;
				}
			}
			// three-step dial puzzle
			if (nextScene == 1 && phase2 == 9) {
				showHint = false;
				// Right (5, 54) adds 22 to codeX and left (2, 52) subtracts 22, wrapping over 0,
				// 22, 44. Example: at codeX 0, key 22 sets eventFlags[5] and attack becomes 30.
				// Two rights reach 44, where 22 sets eventFlags[6] and attack becomes 60. One left
				// reaches 22, where a final 22 solves the puzzle.
				if (key != 54 && key != 5) {
					if (key != 52 && key != 2) {
						if (key == 22) {
							if (attack == 0 && codeX == 0) {
								eventFlags[5] = true;
							} else if (attack == 30 && codeX == 44) {
								eventFlags[6] = true;
							} else if (attack == 60 && eventFlags[5] && eventFlags[6] && codeX == 22) {
								eventFlags[46] = true;
								phase2 = 0;
								hasItem = false;
								interactMode = 0;
								hasSecondHand = true;
							}
							// At attack 60, any wrong state resets the whole puzzle and shows
							// flags[5]. A wrong dial at attack 0 or 30 sets no flag but still
							// advances attack, so a failure only shows on the third press.
							if (attack == 60 && (!eventFlags[5] || !eventFlags[6] || codeX != 22)) {
								eventFlags[5] = false;
								eventFlags[6] = false;
								codeX = 0;
								attack = 0;
								phase2 = 0;
								hasItem = false;
								interactMode = 0;
								flags[5] = true;
								return;
							}
							if (attack < 50) {
								attack += 30;
								return;
							}
							return;
						}
						if (key != 11 && key != 21) {
							return;
						}
						eventFlags[5] = false;
						eventFlags[6] = false;
						codeX = 0;
						attack = 0;
						phase2 = 0;
						hasItem = false;
						interactMode = 0;
						return;
					}
					codeX -= 22;
					if (codeX == -22) {
						codeX = 44;
						return;
					}
					return;
				}
				codeX += 22;
				if (codeX == 66) {
					codeX = 0;
					return;
				}
				return;
			}
			if (!showHint && nextScene == 12 && eventFlags[35] && (key == 53 || key == 20)) {
				showHint = true;
				dialogOffsetX = 0;
				return;
			}
			if (nextScene == 12 && cooldown == 0) {
				return;
			}
			// combination lock
			if (eventFlags[36] && nextScene == 9 && phase2 == 9) {
				// Left and right move barX over 61, 77 and 93 with wrap. Down (6, 56) calls
				// adjustButton with true and up (1, 50) with false, on whichever row facing
				// selects. The first 22 moves to the second row (barY + 112, facing 1). The second
				// 22 compares all six digits with 4, 4, 1, 3, 1, 3: a match opens dialogue, and a
				// mismatch resets the lock and shows flags[5].
				if (key != 6 && key != 56) {
					if (key != 1 && key != 50) {
						if (key != 2 && key != 52) {
							if (key != 5 && key != 54) {
								if (key == 22) {
									if (facing == 0) {
										barX = 61;
										barY += 112;
										facing = 1;
										return;
									}
									if (facing == 1) {
										if (codeDigits[0] == 4 && codeDigits[1] == 4 && codeDigits[2] == 1
												&& codeDigits[3] == 3 && codeDigits[4] == 1 && codeDigits[5] == 3) {
											eventFlags[36] = false;
											phase2 = 1;
											dialogActive = true;
											subStep = 0;
										} else {
											barX = 61;
											barY = 4;
											facing = 0;
											eventFlags[36] = false;
											phase2 = 0;
											flags[5] = true;
										}
										hasItem = false;
										interactMode = 0;
										return;
									}
									return;
								}
								if (key != 11 && key != 21) {
									return;
								}
								barX = 61;
								barY = 4;
								facing = 0;
								eventFlags[36] = false;
								phase2 = 0;
								hasItem = false;
								interactMode = 0;
								return;
							}
							barX += 16;
							if (barX == 109) {
								barX = 61;
								return;
							}
							return;
						}
						barX -= 16;
						if (barX == 45) {
							barX = 93;
							return;
						}
						return;
					}
					if (facing == 0) {
						adjustButton(codeDigits, false);
						return;
					}
					if (facing == 1) {
						adjustButton(codeDigits, false);
						return;
					}
					return;
				}
				if (facing == 0) {
					adjustButton(codeDigits, true);
					return;
				}
				if (facing == 1) {
					adjustButton(codeDigits, true);
					return;
				}
				return;
			}
			if (nextScene == 9 && eventFlags[37] && agility == 0 && (key == 53 || key == 20)) {
				eventFlags[37] = false;
				hasItem = false;
				interactMode = 0;
				return;
			}
			// A two-row list, with gridOffset 0 or 32 and wrapping, that passes its choice on as
			// subStep 7 or 8.
			if (eventFlags[38]) {
				if (key != 6 && key != 56) {
					if (key != 1 && key != 50) {
						if (key != 53 && key != 20) {
							return;
						}
						switch (gridOffset) {
						case 0:
							eventFlags[38] = false;
							subStep = 7;
							return;
						case 32:
							eventFlags[38] = false;
							subStep = 8;
							return;
						default:
							return;
						}
					}
					gridOffset -= 32;
					if (gridOffset == -32) {
						gridOffset = 32;
						return;
					}
					return;
				}
				gridOffset += 32;
				if (gridOffset == 64) {
					gridOffset = 0;
					return;
				}
				return;
			}
			if (eventFlags[40] && nextScene == 4 && selectedItem == 0 && (key == 53 || key == 20)) {
				eventFlags[40] = false;
				return;
			}
			if (!flags[4] && !eventFlags[39] && nextScene == 4 && subStep < 12 && selectedItem == 0
					&& (key == 53 || key == 20) && eventFlags[56] && objectStates[18] == 1 && player.flip
					&& isInRegion(16, 20, 292, 320) && isStage(5)) {
				dialogActive = true;
				phase2 = 1;
				subStep = 12;
				return;
			}
			// Using the dragged item (cursorPos 49) on focusIndex 9 in scene 4 consumes the
			// one-time eventFlags[42]. It marks object 10 as held and starts the phase
			// acknowledgement checked at the top of this method.
			if (!eventFlags[42] && nextScene == 4 && dialogStep >= 0 && focusIndex == 9 && interactMode == 3
					&& cursorPos == 49 && (key == 53 || key == 20) && dragging) {
				eventFlags[42] = true;
				objectStates[10] = 1;
				counts[10]++;
				dragging = false;
				dialogStep = 0;
				messageText = null;
				dialogText = null;
				phase = 1;
				return;
			}
			if (interactMode == 0) {
				eventFlags[43] = false;
			}
			// In scene 4 with selectedItem 0, confirm clears eventFlags[46] by one of three routes
			// chosen by phase2 and focusIndex. Only the route for a focusIndex other than 5 also
			// sets eventFlags[44].
			if (eventFlags[46]) {
				if (phase2 == 1 && nextScene == 4 && (key == 53 || key == 20) && selectedItem == 0) {
					subStep = 0;
					dialogActive = false;
					phase2 = 0;
					eventFlags[46] = false;
					return;
				}
				if (focusIndex != 5 && phase2 == 0 && nextScene == 4 && (key == 53 || key == 20)
						&& selectedItem == 0) {
					dialogActive = false;
					phase2 = 0;
					eventFlags[46] = false;
					eventFlags[44] = true;
					return;
				}
				if (focusIndex == 5 && phase2 == 0 && nextScene == 4 && (key == 53 || key == 20)
						&& selectedItem == 0) {
					subStep = 0;
					dialogActive = false;
					phase2 = 0;
					eventFlags[46] = false;
					return;
				}
				// In other scenes, confirm also clears eventFlags[46] and may grant a one-time
				// object: object 41 in scene 11, or object 40 in scene 6 when bonusTimer is 96.
				// The exception is scene 8 with eventFlags[20] set and not all of eventFlags[18],
				// [19] and [21] set. There, confirm starts dialogue at subStep 1 instead.
				if (key != 53 && key != 20 || !eventFlags[20] || nextScene != 8
						|| eventFlags[19] && eventFlags[18] && eventFlags[21]) {
					if (key != 53 && key != 20) {
						return;
					}
					subStep = 0;
					dialogActive = false;
					phase2 = 0;
					eventFlags[46] = false;
					if (nextScene == 11 && !eventFlags[31]) {
						eventFlags[31] = true;
						objectStates[41] = 1;
						counts[41]++;
						return;
					}
					if (nextScene == 6 && !eventFlags[27] && bonusTimer == 96) {
						eventFlags[27] = true;
						objectStates[40] = 1;
						counts[40]++;
						eventFlags[25] = true;
						return;
					}
					if (objectStates[12] == 0 && nextScene == 6 && eventFlags[19]
							&& (!eventFlags[18] || !eventFlags[20] || !eventFlags[21])) {
						phase2 = 3;
						dialogActive = true;
					}
					return;
				}
				subStep = 1;
				dialogActive = true;
				phase2 = 1;
				eventFlags[46] = false;
				return;
			}
			if (phase2 == 1 && subStep >= 7 && actionCode == 1 && nextScene == 8 && (key == 53 || key == 20)
					&& player.flip && isInRegion(16, 32, 64, 80) && isStage(5)) {
				dialogStep++;
				return;
			}
			// Outside controlMode 6, once needsInit is false and sceneTimer passes 45, any key
			// opens the pause menu.
			if (!needsInit && !flags[4] && controlMode != 6 && sceneTimer > 45) {
				flags[4] = true;
				return;
			}
			// pause / main menu selection
			if (flags[4] && (key == 53 || key == 22 || key == 20) && (!initialized || nextScene > 0)) {
				// The cases match menuIndex values 0 to 90 in steps of 18. Entry 0 resumes play
				// when a scene is running; from the title (nextScene 0) it starts a new game.
				switch (menuIndex) {
				case 0:
					introShown = false;
					flags[4] = false;
					if (nextScene > 0) {
						return;
					}
					// A new game reallocates every progress array: 57 collected entries, 48 object
					// states and counts, and 20 counterBytes. counterBytes start at 1 except
					// indices 9 and 17, and the puzzle digits start at 2. Stats go back to −1, and
					// eventFlags 0 to 82, achievements 0 to 4 and bonusFlags 0 to 1 are cleared.
					// Play then begins in scene 8 with dialogue open.
					counter = 0;
					blinkFlag = false;
					for (int i = 0; i < codeDigits.length; i++) {
						codeDigits[i] = 2;
					}
					initialized = true;
					loaded = true;
					frameDelay = 50L;
					collected = new byte[57];
					objectStates = new byte[48];
					counts = new byte[48];
					counterBytes = new byte[20];
					for (int i = 0; i < collected.length; i++) {
						collected[i] = 0;
					}
					for (int i = 0; i < objectStates.length; i++) {
						objectStates[i] = 0;
						counts[i] = 0;
					}
					for (int i = 0; i < counterBytes.length; i++) {
						counterBytes[i] = 1;
					}
					passwordInput = new StringBuffer();
					counterBytes[9] = 0;
					counterBytes[17] = 0;
					health = -1;
					energy = -1;
					cooldown = -1;
					agility = -1;
					choiceA = -1;
					selectedItem = -1;
					actionCode = -1;
					morale = -1;
					bonusTimer = 112;
					barrierY = 96;
					barrierX = 96;
					for (int i = 0; i < 83; i++) {
						eventFlags[i] = false;
					}
					for (int i = 0; i < 5; i++) {
						achievements[i] = false;
					}
					for (int i = 0; i < 2; i++) {
						bonusFlags[i] = false;
					}
					sceneTimer = 0;
					walkStep = 0;
					nextScene = 8;
					dialogActive = true;
					phase2 = 1;
					player = null;
					player = new Animation(2, 0);
					actionDone = true;
					player.setSequence(1);
					loaded = true;
					finished = true;
					flags[6] = false;
					endImage = null;
					resetLevel();
					controlMode = 6;
					break;
				// Entry 18 loads only when flags[8] is set, which the save paths in this method do
				// after calling saveProgress. Fresh arrays are allocated just before loadProgress
				// is called. After loading, scene 12 has object 39 and eventFlags[8] reset.
				case 18:
					if (flags[8]) {
						passwordInput = new StringBuffer();
						flags[0] = true;
						flags[6] = false;
						endImage = null;
						frameDelay = 50L;
						initialized = true;
						collected = new byte[57];
						objectStates = new byte[48];
						counts = new byte[48];
						counterBytes = new byte[20];
						loadProgress();
						flags[4] = false;
						mapX = 0;
						mapY = 0;
						phase2 = 0;
						if (nextScene > 0) {
							resetLevel();
						}
						loaded = true;
						finished = true;
						for (int i = 0; i < codeDigits.length; i++) {
							codeDigits[i] = 2;
						}
						player = null;
						player = new Animation(2, 0);
						player.setSequence(1);
						actionDone = true;
						releaseImages();
						controlMode = 6;
						menuIndex = 0;
						if (nextScene == 12) {
							objectStates[39] = 0;
							counts[39] = 0;
							eventFlags[8] = false;
						}
						return;
					}
					break;
				// Entry 36 opens the sound settings screen handled near the top of the method.
				case 36:
					hasSave = true;
					return;
				// Entry 54 saves during play and shows the flags[7] message. It does nothing in a
				// phase2 4 state of scenes 2, 9 or 7, or while phase2 is 9 or flags[6] is set. On
				// the title it opens the introDone screen.
				case 54:
					if (nextScene == 2 && phase2 == 4 || nextScene == 9 && phase2 == 4
							|| nextScene == 7 && phase2 == 4) {
						return;
					}
					if (nextScene > 0 && !flags[6] && phase2 != 9) {
						saveProgress();
						flags[8] = true;
						flags[4] = false;
						flags[7] = true;
						break;
					}
					if (nextScene == 0) {
						introDone = true;
					}
					break;
				// During play, entry 72 calls loadAssets and keeps the menu open; on the title it
				// opens the gameOver2 screen. Entry 90 does the reverse: it requests exit on the
				// title and opens introDone during play.
				case 72:
					if (nextScene != 0) {
						flags[4] = true;
						loadAssets();
						break;
					}
					gameOver2 = true;
					break;
				case 90:
					if (nextScene == 0) {
						flags[4] = true;
						exitRequested = true;
						break;
					}
					introDone = true;
					break;
				default:
					break;
				}
				menuIndex = 0;
				return;
			}
			// In the eventFlags[28] state, every key except 21 and 22 is consumed. A confirm after
			// sceneTimer 20 starts effectF sequence 4 (sequence 3 in scene 3) only once, because
			// actionDone blocks repeats. Key 21 opens the menu.
			if (eventFlags[28] && key != 22 && key != 21) {
				if (sceneTimer > 20 && (key == 53 || key == 20) && !actionDone && !flags[1]) {
					if (!flags[2]) {
						lastMenuId = 4;
					}
					effectF.setSequence(4);
					if (nextScene == 3) {
						effectF.setSequence(3);
					}
					actionDone = true;
				}
				return;
			}
			if (eventFlags[28] && key == 21) {
				flags[4] = true;
				return;
			}
			// The title scene takes no input beyond the menu handled above.
			if (nextScene == 0) {
				return;
			}
			if (key == 53 || key == 20) {
				eventFlags[70] = false;
			}
			if (eventFlags[49]) {
				// Up and down step animTimer by 16 over 0 to 48 with wrap, and confirm resets it
				// to 0. Option 0 opens dialogue. Option 16 sets showHint2 with phase2 4 when
				// eventFlags[48] is set. Option 32 opens the inventory (interactMode 3, phase2 5).
				// Option 48 just closes the list.
				if (key != 6 && key != 56) {
					if (key != 1 && key != 50) {
						if (key == 53 || key == 20) {
							switch (animTimer) {
							case 0:
								dialogActive = true;
								eventFlags[49] = false;
								phase2 = 1;
								if (nextScene != 2) {
									subStep = 1;
								}
								if (nextScene == 8 && altMode != 2 && blinkFlag && actionCode == 1) {
									subStep = 6;
								}
								break;
							case 16:
								if (eventFlags[48]) {
									showHint2 = true;
									eventFlags[49] = false;
									phase2 = 4;
								}
								break;
							case 32:
								interactMode = 3;
								eventFlags[71] = false;
								eventFlags[69] = false;
								eventFlags[49] = false;
								phase2 = 5;
								break;
							case 48:
								eventFlags[49] = false;
								phase2 = 0;
								break;
							default:
								break;
							}
							animTimer = 0;
						}
					} else {
						animTimer -= 16;
						if (animTimer == -16) {
							animTimer = 48;
						}
					}
				} else {
					animTimer += 16;
					if (animTimer == 64) {
						animTimer = 0;
					}
				}
			} else {
				// talking to someone next to and facing the player
				if ((key == 53 || key == 20) && (selectedItem == 0 && player.flip && isFacingRegion(36, 44, 256, 280, 5, 4, 0)
						|| altMode == 2 && eventFlags[50] && isFacingRegion(44, 56, 88, 112, 3, 8, 0)
						|| altMode == 2 && eventFlags[50] && isFacingRegion(44, 56, 88, 112, 3, 8, 0)
						|| eventFlags[50] && isFacingRegion(64, 80, 60, 80, 1, 7, 0)
						|| altMode != 2 && eventFlags[50] && isFacingRegion(68, 88, 88, 112, 3, 8, 0)
						|| altMode == 2 && eventFlags[50] && isFacingRegion(68, 88, 88, 112, 3, 8, 0))) {
					dialog_(3, false, 0);
					return;
				}
				// With choiceA 1, six hotspots call dialog_(6, true, n) with n from 0 to 5. Each
				// is gated by region and stage checks, and some also by player.flip.
				if ((key == 53 || key == 20) && interactMode == 0 && nextScene == 2 && choiceA == 1 && phase2 == 0
						&& (player.flip && isInRegion(88, 112, 188, 224) && isStage(5)
								|| isInRegion(316, 352, 208, 228) && isStage(3)
								|| isInRegion(168, 216, 80, 100) && isStage(3))) {
					dialog_(6, true, 0);
					return;
				}
				if ((key == 53 || key == 20) && choiceA == 1 && player.flip
						&& isFacingRegion(144, 148, 100, 120, 5, 2, 0)) {
					dialog_(6, true, 1);
					return;
				}
				if ((key == 53 || key == 20) && choiceA == 1 && isFacingRegion(248, 264, 80, 100, 3, 2, 0)) {
					dialog_(6, true, 2);
					return;
				}
				if ((key == 53 || key == 20) && choiceA == 1 && !player.flip
						&& isFacingRegion(268, 272, 88, 100, 5, 2, 0)) {
					dialog_(6, true, 3);
					return;
				}
				if ((key == 53 || key == 20) && interactMode == 0 && (key == 53 || key == 20) && nextScene == 2
						&& choiceA == 1 && phase2 == 0
						&& (isInRegion(260, 276, 184, 204) && isStage(1)
								|| isInRegion(188, 200, 184, 204) && isStage(1))) {
					dialog_(6, true, 4);
					return;
				}
				if ((key == 53 || key == 20) && choiceA == 1 && isFacingRegion(224, 240, 136, 156, 1, 2, 0)) {
					dialog_(6, true, 5);
					return;
				}
				if (!eventFlags[49]) {
					// yes/no choice
					if (showHint && !eventFlags[49]) {
						// Left and right toggle dialogOffsetX between 0 and 16 with wrap. Confirm
						// dispatches on the checks below, in order: eventFlags[35] wins over any
						// scene, and scene 1 with health above 0 wins over plain scene 1.
						if (key != 2 && key != 52) {
							if (key != 5 && key != 54) {
								if (key == 53 || key == 20) {
									if (eventFlags[35]) {
										switch (dialogOffsetX) {
										case 0:
											eventFlags[34] = true;
											break;
										case 16:
											eventFlags[35] = false;
											dialogActive = false;
											hasItem = false;
											dialogStep = 0;
											phase2 = 0;
											break;
										default:
											break;
										}
										System.gc();
										interactMode = 0;
										showHint = false;
										return;
									}
									if (nextScene == 12) {
										switch (dialogOffsetX) {
										case 0:
											objectStates[39] = 1;
											counts[39]++;
											dialogStep = 0;
											collected[44] = 1;
											System.gc();
											break;
										default:
											break;
										}
										showHint = false;
										interactMode = 0;
										hasItem = false;
										return;
									}
									if (nextScene == 10) {
										switch (dialogOffsetX) {
										case 0:
											phase2 = 3;
											dialogActive = true;
											System.gc();
											break;
										default:
											break;
										}
										showHint = false;
										hasItem = false;
										interactMode = 0;
										dialogStep = 0;
										return;
									}
									if (nextScene == 1 && health > 0) {
										switch (dialogOffsetX) {
										case 0:
											phase2 = 9;
											break;
										default:
											break;
										}
										showHint = false;
										interactMode = 0;
										hasItem = false;
										dialogStep = 0;
										System.gc();
										return;
									}
									if (nextScene == 1) {
										switch (dialogOffsetX) {
										case 0:
											subStep = 3;
											break;
										case 16:
											subStep = 4;
											break;
										default:
											break;
										}
										choiceMade = false;
										dialogStep = 0;
										showHint = false;
										return;
									}
									if (nextScene == 8) {
										switch (dialogOffsetX) {
										case 0:
											phase2 = 1;
											dialogActive = true;
											dialogStep = 0;
											System.gc();
											break;
										case 16:
											showHint = false;
											System.gc();
											break;
										default:
											break;
										}
									} else {
										if (nextScene == 4) {
											switch (dialogOffsetX) {
											case 0:
												phase2 = 1;
												dialogActive = true;
												break;
											case 16:
												hasItem = false;
												eventFlags[70] = false;
												interactMode = 0;
												choiceMade = false;
												subStep = 0;
												phase2 = 0;
												break;
											default:
												break;
											}
											showHint = false;
											dialogStep = 0;
											System.gc();
											return;
										}
										if (nextScene == 9 && eventFlags[1]) {
											switch (dialogOffsetX) {
											case 0:
												eventFlags[0] = true;
												dialogStep = 0;
												phase2 = 0;
												hasItem = true;
												interactMode = 2;
												eventFlags[81] = true;
												break;
											case 16:
												phase2 = 0;
												hasItem = false;
												interactMode = 0;
												break;
											default:
												break;
											}
											System.gc();
											showHint = false;
											return;
										}
										// In scene 3 the first answer reloads assets, resets
										// doorSprite and dialogSprite, and sets ending.
										// bannerImage is loaded only once; if loading fails the
										// error is printed and the ending still proceeds.
										if (nextScene == 3) {
											showHint = false;
											dialogStep = 0;
											hasItem = false;
											interactMode = 0;
											switch (dialogOffsetX) {
											case 0:
												loadAssets();
												phase2 = 0;
												doorSprite.setSequence(0);
												dialogSprite.setSequence(0);
												try {
													if (bannerImage == null) {
														bannerImage = Image.createImage("/res/pic/11.png");
													}
												} catch (Exception e) {
													e.printStackTrace();
												}
												ending = true;
												eventFlags[81] = true;
												System.gc();
												return;
											case 16:
												phase2 = 0;
												System.gc();
												return;
											default:
												break;
											}
										} else if (nextScene == 9) {
											switch (dialogOffsetX) {
											case 0:
												phase2 = 9;
												eventFlags[36] = true;
												showHint = false;
												dialogStep = 0;
												System.gc();
												return;
											case 16:
												showHint = false;
												phase2 = 0;
												hasItem = false;
												interactMode = 0;
												System.gc();
												return;
											default:
												break;
											}
										}
									}
								}
							} else {
								dialogOffsetX += 16;
								if (dialogOffsetX == 32) {
									dialogOffsetX = 0;
								}
							}
						} else {
							dialogOffsetX -= 16;
							if (dialogOffsetX == -16) {
								dialogOffsetX = 16;
							}
						}
					}
					// battle command menu
					if (showHint2 && loaded && finished) {
						// Down and up switch rows and reset dialY; left and right move dialY only
						// on row 25. cursorX then becomes the gauge cost of the highlighted
						// command: 13 on row 9, 26 for dialY 10 and 43, and 52 for dialY 76.
						if (key != 6 && key != 56) {
							if (key != 1 && key != 50) {
								if (key != 2 && key != 52 || attackButtonY != 25) {
									if ((key == 5 || key == 54) && attackButtonY == 25) {
										dialY += 33;
										if (dialY == 109) {
											dialY = 10;
										}
									}
								} else {
									dialY -= 33;
									if (dialY == -23) {
										dialY = 76;
									}
								}
							} else {
								dialY = 10;
								attackButtonY -= 16;
								if (attackButtonY == -7) {
									attackButtonY = 25;
								}
							}
						} else {
							dialY = 10;
							attackButtonY += 16;
							if (attackButtonY == 41) {
								attackButtonY = 9;
							}
						}
						if (attackButtonY == 9) {
							cursorX = 13;
						} else if (attackButtonY == 25 && dialY == 10) {
							cursorX = 26;
						} else if (attackButtonY == 25 && dialY == 43) {
							cursorX = 26;
						} else if (attackButtonY == 25 && dialY == 76) {
							cursorX = 52;
						}
						// The dialY 43 command, with a comboCount from 1 to 9, spends 26 gauge. It
						// sets confirmPending, so it cannot fire again while that flag stays set.
						if (attackButtonY == 25 && dialY == 43 && comboCount > 0 && comboCount < 10
								&& enemyGauge >= 26 && !confirmPending && (key == 53 || key == 20)) {
							eventFlags[72] = true;
							actionPending = false;
							enemyGauge -= 26;
							eventFlags[74] = true;
							eventFlags[75] = false;
							confirmPending = true;
						}
						// A command needs enemyGauge of at least cursorX, lastChoice at most 1,
						// and effectF in sequence 2. Row 9 spends 13 and starts effectF sequence
						// 0; dialY 10 spends 26 and starts sequence 1. Example: a gauge of 20
						// allows the row-9 command (13) but not dialY 10 (26).
						if (lastChoice <= 1 && effectF.sequence == 2 && enemyGauge >= cursorX
								&& (key == 53 || key == 20) && !bettingLocked) {
							if (!bettingLocked) {
								actionPending = true;
							}
							if (attackButtonY == 25 && dialY == 10) {
								enemyGauge -= 26;
								actionDone = false;
								effectF.setSequence(1);
								animStep = 1;
							} else if (attackButtonY == 9) {
								enemyGauge -= 13;
								actionDone = false;
								effectF.setSequence(0);
								animStep = 0;
							} else {
								if (attackButtonY == 41) {
									return;
								}
								if (attackButtonY == 25 && dialY == 76) {
									animStep = 3;
								} else if (attackButtonY == 25 && dialY == 43) {
									animStep = 4;
								}
							}
						}
					} else if (eventFlags[52] && (key == 53 || key == 20)) {
						eventFlags[52] = false;
						eventFlags[51] = true;
					} else if (!showHint && !eventFlags[52]) {
						if (nextScene == 10 && phase2 == 2 && (key == 53 || key == 20)) {
							eventState++;
							nextScene = 8;
							phase2 = 0;
							eventFlags[50] = true;
							resetLevel();
							return;
						}
						// inventory cursor and item selection
						if (!eventFlags[54] && !eventFlags[55] && eventFlags[71] && interactMode == 3 && !dragging
								&& (key == 5 || key == 54)) {
							// With the command row open (eventFlags[71]), right and left move
							// cursorPos with wrap: 131 + 41 = 172 becomes 8, and 8 − 41 = −33
							// becomes 131. With the row closed, they move focusIndex to the next
							// or previous of the 48 objects whose state is 1. If there is none,
							// focusIndex stays where it is.
							cursorPos += 41;
							if (cursorPos == 172) {
								cursorPos = 8;
							}
						} else if (!eventFlags[54] && !eventFlags[55] && eventFlags[71] && interactMode == 3
								&& !dragging && (key == 2 || key == 52)) {
							cursorPos -= 41;
							if (cursorPos == -33) {
								cursorPos = 131;
							}
						} else {
							if (!eventFlags[55] && !eventFlags[71] && interactMode == 3 && !dragging
									&& (key == 5 || key == 54)) {
								eventFlags[81] = true;
								dialogText = null;
								for (int i = focusIndex + 1; i < 48; i++) {
									if (objectStates[i] == 1) {
										focusIndex = i;
										return;
									}
								}
								return;
							}
							if (!eventFlags[55] && !eventFlags[71] && interactMode == 3 && !dragging
									&& (key == 2 || key == 52)) {
								eventFlags[81] = true;
								dialogText = null;
								for (int i = focusIndex - 1; i >= 0; i--) {
									if (objectStates[i] == 1) {
										focusIndex = i;
										break;
									}
								}
							}
						}
						// Once dragging has started, each further confirm on 49 advances
						// dialogStep instead.
						if (interactMode == 3 && (key == 53 || key == 20) && cursorPos == 49 && dragging
								&& eventFlags[71]) {
							dialogStep++;
							return;
						}
						if (interactMode == 3 && (key == 53 || key == 20) && cursorPos == 49 && eventFlags[71]) {
							dragging = true;
						} else if (interactMode == 3 && (key == 53 || key == 20) && cursorPos == 8 && eventFlags[71]
								&& !eventFlags[54]) {
							eventFlags[54] = true;
						} else if (interactMode == 3 && (key == 53 || key == 20) && cursorPos == 90 && eventFlags[71]
								&& !eventFlags[55]) {
							combineA = (byte) focusIndex;
							eventFlags[55] = true;
						} else if (eventFlags[54] && (key == 53 || key == 20)) {
							eventFlags[54] = false;
						} else if (eventFlags[55]) {
							if (eventFlags[71] && interactMode == 3 && !dragging && (key == 5 || key == 54)) {
								eventFlags[81] = true;
								dialogText = null;
								int i = focusIndex + 1;
								while (true) {
									if (i >= 48) {
										break;
									}
									if (objectStates[i] == 1) {
										focusIndex = i;
										break;
									}
									i++;
								}
							} else if (eventFlags[71] && interactMode == 3 && !dragging && (key == 2 || key == 52)) {
								eventFlags[81] = true;
								dialogText = null;
								int i = focusIndex - 1;
								while (true) {
									if (i < 0) {
										break;
									}
									if (objectStates[i] == 1) {
										focusIndex = i;
										break;
									}
									i--;
								}
							} else if (key == 53 || key == 20) {
								eventFlags[55] = false;
								combineB = (byte) focusIndex;
								eventFlags[52] = true;
								eventFlags[51] = false;
							}
						} else if (interactMode == 3 && !eventFlags[71] && (key == 53 || key == 20)) {
							eventFlags[69] = true;
							eventFlags[71] = true;
						}
						// When dialogue or an item is showing outside interactMode 3, confirm
						// advances dialogStep and the method stops there.
						if (!dialogActive && !hasItem || interactMode == 3) {
							if (interactMode == 1) {
								if (key != 54 && key != 2 && key != 52 && key != 5) {
									if (key == 53 || key == 20) {
										inventoryRequested = false;
										hasItem = true;
										dialogText = null;
										messageText = null;
										if (activeIndex == 3 * charWidth) {
											interactMode = 3;
										} else {
											interactMode = 2;
											eventFlags[81] = true;
											messageText = null;
										}
									}
								} else if (activeIndex == 0) {
									activeIndex = 3 * charWidth;
								} else {
									activeIndex = 0;
								}
							}
						} else if (key == 53 || key == 20) {
							dialogStep++;
							return;
						}
						if (phase2 == 1 && nextScene == 8 && actionCode == 0) {
							dialogActive = true;
						}
						// Only controlMode 6 accepts free movement. In phase2 0, confirm opens
						// interactMode 1 if inventoryRequested was set. In phase2 2, confirm runs
						// the current scene's exit instead.
						if (!hovering && !dialogActive && interactMode == 0 && phase2 != 1) {
							switch (controlMode) {
							case 6:
								if (key == 53 || key == 20) {
									idleTicks = 0;
									if (nextScene > 0) {
										if (phase2 == 0) {
											if (inventoryRequested) {
												interactMode = 1;
												inventoryRequested = false;
											}
											return;
										}
										// Scene 2 goes to 10 or 9 depending on choiceA. Scene 4
										// goes to 2 with the isFlying prompt, but only when
										// selectedItem and eventState are 0. Scene 5 goes to 3.
										// Scene 8 goes to 2 for actionCode 0, or to 4 on the
										// second press for actionCode 1. Scene 9 restarts once
										// with agility 1 and cooldown 10. Scene 11 resets barrierY
										// and opens the isFlying prompt.
										switch (nextScene) {
										case 2:
											switch (phase2) {
											case 2:
												if (choiceA == 0) {
													nextScene = 10;
													phase2 = 0;
													player.setSequence(3);
													resetLevel();
													break;
												}
												if (choiceA == 1) {
													nextScene = 9;
													phase2 = 0;
													bullets = null;
													effectPool = null;
													effectQueue = null;
													resetLevel();
												}
												break;
											default:
												break;
											}
											break;
										case 4:
											switch (phase2) {
											case 2:
												if (selectedItem == 0 && eventState == 0) {
													nextScene = 2;
													resetLevel();
													dialogActive = true;
													subStep = -6;
													phase2 = 1;
													isFlying = true;
												}
												break;
											default:
												break;
											}
											break;
										case 5:
											switch (phase2) {
											case 2:
												nextScene = 3;
												phase2 = 0;
												resetLevel();
												break;
											default:
												break;
											}
											break;
										case 8:
											switch (phase2) {
											case 2:
												if (actionCode == 0) {
													nextScene = 2;
													phase2 = 3;
													resetLevel();
													break;
												}
												if (actionCode == 1 && eventState == 0) {
													eventState++;
													break;
												}
												if (actionCode == 1 && eventState == 1) {
													nextScene = 4;
													phase2 = 0;
													resetLevel();
												}
												break;
											default:
												break;
											}
											break;
										case 9:
											switch (phase2) {
											case 2:
												if (agility == 0) {
													nextScene = 9;
													phase2 = 0;
													player.setSequence(3);
													agility++;
													cooldown = 10;
												}
												break;
											default:
												break;
											}
											break;
										case 11:
											switch (phase2) {
											case 2:
												phase2 = 0;
												barrierY = 96;
												dialogActive = false;
												hovering = false;
												isFlying = true;
												confirmSave = false;
												break;
											default:
												break;
											}
											break;
										default:
											break;
										}
									}
								}
								// walking
								if (key != 6 && key != 56) {
									// Down, up and sideways select sequences 0, 2 and 4, with flip
									// marking left. Confirm keys also fall through to here but
									// match no direction, so they leave the switch.
									if (key != 1 && key != 50) {
										if (key != 2 && key != 52) {
											if (key != 5 && key != 54) {
												break;
											}
											player.flip = false;
											player.setSequence(4);
											movingRight = true;
											break;
										}
										player.flip = true;
										player.setSequence(4);
										movingLeft = true;
										break;
									}
									player.setSequence(2);
									movingUp = true;
									break;
								}
								player.setSequence(0);
								movingDown = true;
								break;
							default:
								break;
							}
						} else if (interactMode == 3 && (key == 53 || key == 20) && cursorPos == 131
								&& eventFlags[71]) {
							cursorPos = 8;
							eventFlags[71] = false;
							eventFlags[69] = false;
						} else {
							// Key 48, or a cancel while eventFlags[69] is clear, closes any
							// interaction mode and resets every inventory flag and the cursor. A
							// cancel with eventFlags[69] set in interactMode 3 only closes the
							// command row and leaves the mode open.
							if (key == 48 && interactMode > 0
									|| (key == 11 || key == 21) && !eventFlags[69] && interactMode > 0) {
								dragging = false;
								dialogStep = 0;
								eventFlags[54] = false;
								eventFlags[55] = false;
								eventFlags[71] = false;
								eventFlags[69] = false;
								eventFlags[52] = false;
								showHint = false;
								interactMode = 0;
								hasItem = false;
								firstFrame = true;
								inventoryRequested = false;
								cursorPos = 8;
								phase2 = 0;
								eventFlags[43] = false;
								return;
							}
							if (interactMode == 3 && (key == 11 || key == 21)) {
								dragging = false;
								dialogStep = 0;
								eventFlags[54] = false;
								eventFlags[55] = false;
								eventFlags[71] = false;
								eventFlags[69] = false;
								eventFlags[52] = false;
								cursorPos = 8;
							}
						}
					}
				}
			}
			// Key 21 opens the pause menu in the listed phase2 4 states, or in free play
			// (interactMode 0, phase2 0 or 9, a play scene). While flags[6] is set, any key that
			// gets this far opens it.
			if ((nextScene != 2 || phase2 != 4 || key != 21) && (nextScene != 7 || phase2 != 4 || key != 21)
					&& (nextScene != 9 || phase2 != 4 || key != 21)
					&& (interactMode != 0 || key != 21 || phase2 != 0 && phase2 != 9 || nextScene <= 0)
					&& !flags[6]) {
				return;
			}
			flags[4] = true;
			return;
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("12");
			return;
		}
	}
}
