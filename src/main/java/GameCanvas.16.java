/*
 * Draws one frame of a cell room and runs its story logic, all from renderFrame2. While needsInit
 * is set, the first call paints the room from a tile map and a door sheet through bufferGraphics
 * and places the player and other characters from altMode, actionCode, alarm and eventFlags. That
 * call may also start the wall-digging minigame. Every call then clears the screen, blits
 * backgroundImage2 at the camera offset, layers characters by depth and dispatches on phase2.
 * Dialog chains step through subStep: each step shows its line while dialogActive holds and moves
 * on once it turns false.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state sits in public fields that renderFrame2 reads and writes directly. Many fields are
 * static, so they are shared by every instance and keep their values across scenes.
 */
public final class GameCanvas extends Canvas implements Runnable {

    public byte pendingAction = -1;
    /**
     * Added to 140 to give the y of the interaction message drawn under an inspected spot.
     */
    public int textOffsetY = 0;
    public byte phase = 0;
    public byte subPhase = 0;
    public boolean armed = false;
    public boolean finished2 = false;
    public boolean paused2 = false;
    public boolean busy = false;
    public boolean running = false;
    /**
     * With charCount this sets the left edge of centred captions: (176 - 9 * 16) / 2 = 16, the x
     * used for the door caption and the message lines.
     */
    public byte charWidth = 16;
    public byte charCount = 9;
    /**
     * Used as the clip size before labels are drawn, so a label is not cut to whatever smaller
     * clip an earlier draw left behind.
     */
    public static int screenWidth = 176;
    public static int screenHeight = 204;
    /**
     * Indices read here: 2 stops the alarm bar from rising, 4 freezes both the countdown and the
     * alarm drain, 10 freezes only the drain, and 3 is set on a first pickup and hides the select
     * icon and pickup hints while it holds.
     */
    public boolean[] flags;
    /**
     * Scales the alarm gain per finished dig: 5 + 50 / 10 = 10 points, so six digs fill the
     * 60-point red bar if nothing drains it in between.
     */
    public int bonus2 = 50;
    /**
     * Latest pickup text; cleared and refilled on each pickup and passed to showMessage on every
     * free-roam frame.
     */
    public StringBuffer message = new StringBuffer();
    public static int currentTrack = -1;
    public int mapCol;
    public boolean foundKey = false;
    public boolean loaded2 = false;
    /**
     * Entry 4 switches the first-visit dialog straight to the intro scroll phase.
     */
    public static boolean[] achievements;
    /**
     * Story flags shared across scenes. Here 8 with 21 unset starts the minigame, 21 marks the
     * wall as broken through, 50 says the other character is present, 70 marks a confirmed
     * interaction, 46 shows the pickup message, and 35 together with 34 leaves the scene.
     */
    public static boolean[] eventFlags;
    /**
     * Per-item pickup marks, 0 meaning not yet taken; blinking markers stay over the spots of
     * items 7, 11 and 12 until their mark turns nonzero.
     */
    public byte[] collected;

    /**
     * Per-object states: entries 0 and 3 at 1 show the inventory hint, 33 and 36 decide whether
     * the exit door opens, 30 adds the escape note to the radio line, and 39 is zeroed when the
     * minigame starts.
     */
    public byte[] objectStates;
    public byte[] counts;
    /**
     * Pickup hints fire only while this is -1.
     */
    public short health = -1;
    public short cooldown = -1;
    /**
     * Value 0, with the player flipped, enables one of the target-icon triggers.
     */
    public short selectedItem = -1;
    /**
     * Visit counter: starts at -1 and rises by one on each room build, so the first build sees -1
     * and leaves 0. Character placement, markers, dialog chains and the door rule all branch on
     * it.
     */
    public short actionCode = -1;
    public boolean blinkOn = false;
    public static StringBuffer dialogText;
    public static StringBuffer messageText;
    /**
     * True while the current dialog line is on screen; the phase-1 chains redraw their line while
     * it holds and advance subStep once it is false.
     */
    public boolean dialogActive = false;
    public byte dialogStep = 0;
    public boolean choiceMade = false;
    /**
     * Scene mode dispatched each frame: 0 free roam, 1 dialog chains, 2 intro scroll, 3 talk menu,
     * 5 drawScreen, 6 the animation after losing the minigame, 9 the minigame. Player drawing also
     * skips 4 and 5.
     */
    public byte phase2 = 1;
    public short waitTimer = 123;
    public boolean gameOver = false;
    /**
     * Frame count inside phases 6 and 9, reset to 0 when either phase is entered or left; it times
     * keyframes and the 20-frame rules card.
     */
    public short sceneTimer = 0;
    /**
     * Step inside the active dialog chain, usually 0 to 13. Special values mark one-off lines: -6
     * the inventory hint, -300 the speech after losing, 100 the line after winning, 900 the wall
     * hint.
     */
    public short subStep = 0;
    public boolean hovering = false;
    public int activeIndex;
    public boolean hasItem = false;
    public byte[] counterBytes;
    /**
     * 0 is idle, 1 and 3 show the plain state panel, and 2 with hasItem runs the inspection branch
     * for the zone the player stands in.
     */
    public byte interactMode;
    /**
     * Set to 100 when the wall is dug through; from then on the other character is always placed
     * and drawn and the post-dig dialog chain can run.
     */
    public byte alarm;
    /**
     * With minutesLeft, the minigame countdown, started at 1:30.
     */
    public byte secondsLeft;
    public byte minutesLeft;
    /**
     * Height in pixels of the yellow progress bar, 0 to 60; reaching exactly 60 wins the minigame.
     */
    public byte charmLevel;
    /**
     * Width in pixels of the red alarm bar, capped at 60; reaching 60 loses the minigame.
     */
    public byte alarmLevel;
    /**
     * Value 2 selects the layout with two other characters labelled 005 and 006 and its own zones;
     * starting the minigame sets it back to 0.
     */
    public byte altMode;
    /**
     * Foot point of the first other character. Its label is drawn at (x - 10, y - 48), so (88,
     * 104) puts the label at (78, 56).
     */
    public short enemyX2;
    public short enemyY;
    public short enemy2X;
    public short enemy2Y;
    public byte eventState;
    public boolean showHint;
    public static int areaWidth;
    public static int areaHeight;
    public static int nextScene = 0;
    public static Graphics screenGraphics;
    /**
     * True while a dig animation is running; whenever it is false the minigame restarts the dig
     * sequence on effectF.
     */
    public boolean digging;
    public Animation player;
    public Animation effectB;
    public Animation coinSprite;
    public Animation effectF;
    public static Image tileImage;
    public static Image overlayImage;
    public int playerX;
    public int playerY;
    public static Image doorImage;
    public int cameraX2;
    public int cameraY2;
    /**
     * Requests the one-time room build; only a build that reaches its last line clears it.
     */
    public boolean needsInit;
    /**
     * Tile ids indexed [row][column], 13 rows of 11; released once the room is painted.
     */
    public byte[][] tileMap;
    public static Graphics bufferGraphics;
    public static Image backgroundImage2;
    /**
     * Read modulo 8 to tick the countdown and modulo 4 to drain the alarm.
     */
    public static long frameCounter3;

    /**
     * Runs once per frame. The build block runs only while needsInit is set; the drawing part
     * always follows it. Several dialog branches return early, which also skips the exit check at
     * the end.
     */
    public final void renderFrame2() {
        try {
            if (needsInit) {
                // Frees image memory before this room's images are loaded.
                releaseImages();

                player.setSequence(3);

                // Default spawn point; the minigame start or the armed branch below may move the
                // player again.
                playerX = 64;
                playerY = 144;
                createBuffer();
                // Alternate layout: both characters stand at y 104, 32 pixels apart, and the coin
                // sprite animates twice as fast as in the normal layout.
                if (altMode == 2) {
                    enemyX2 = 88;
                    enemyY = 104;
                    enemy2X = 56;
                    enemy2Y = 104;
                    eventFlags[50] = true;
                    coinSprite.speed = 4;
                } else {
                    // Branches on the visit count before it is incremented. On the first build
                    // (-1) the other character is absent; on the next two (0 and 1) it stands at
                    // (88, 104).
                    switch (actionCode) {
                        case -1:
                            eventFlags[50] = false;
                            break;
                        case 0:
                            enemyX2 = 88;
                            enemyY = 104;
                            eventFlags[50] = true;
                            coinSprite.speed = 2;
                            break;
                        case 1:
                            enemyX2 = 88;
                            enemyY = 104;
                            eventFlags[50] = true;
                            coinSprite.speed = 2;
                            break;
                    }
                    coinSprite.setSequence(1);
                    // Once the counter passes 2, flag 50 is cleared, so the character no longer
                    // appears unless alarm is 100.
                    actionCode++;
                    if (actionCode > 2)
                        eventFlags[50] = false;
                    // After the wall is dug through, the character is always placed and shown,
                    // which overrides the counter rule above.
                    if (alarm == 100) {
                        enemyX2 = 88;
                        enemyY = 104;
                        eventFlags[50] = true;
                        coinSprite.speed = 2;
                        coinSprite.setSequence(1);
                    }
                }
                // Minigame start: flag 8 is set and the wall is not yet broken. This sets phase 9,
                // a 1:30 countdown and empty bars, and puts the player unflipped at (144, 96).
                // Flag 28 stays set until the game is won or lost.
                if (eventFlags[8] && !eventFlags[21]) {
                    objectStates[39] = 0;
                    counts[39] = 0;

                    altMode = 0;
                    eventFlags[50] = true;
                    phase2 = 9;

                    effectF.setSequence(4);
                    digging = false;
                    effectF.flip = false;
                    minutesLeft = 1;
                    secondsLeft = 30;
                    eventFlags[28] = true;

                    digging = false;
                    player.setSequence(5);
                    player.flip = false;
                    playerX = 144;
                    playerY = 96;
                    charmLevel = 0;
                    alarmLevel = 0;
                }
                // 176 by 208 matches the 11 by 13 grid of 16-pixel tiles painted below, and the
                // camera starts at the origin.
                areaWidth = 176;
                areaHeight = 208;
                cameraX2 = 0;
                cameraY2 = 0;

                // Must run before the loops below, which read tileMap.
                loadMap(0, 1788, 13, 11, 796, 8, 2, 8, 4);

                // Loaded only when not already held; it is released again once the room is
                // painted.
                if (tileImage == null) {
                    tileImage = Image.createImage("/res/pic/7.png");
                }

                // tile sheet is 7 tiles wide, 16x16 each; tile ids start at 1
                for (int i = 0; i < 13; ++i) {
                    for (int i1 = 0; i1 < 11; ++i1) {
                        // The clip limits drawing to one cell, and the sheet is shifted so the
                        // wanted tile lands in it. For id 9 the column is (9 - 1) % 7 = 1 and the
                        // row is 8 / 7 = 1. For cell row 2, column 3 the clip is at (48, 32) and
                        // the sheet is drawn at (32, 16).
                        bufferGraphics.setClip(i1 * 16, i * 16, 16, 16);
                        bufferGraphics.drawImage(tileImage,
                                i1 * 16 + (tileMap[i][i1] - 1) % 7 * -16,
                                i * 16 + (tileMap[i][i1] - 1) / 7 * -16, Graphics.TOP | Graphics.LEFT);
                    }
                }
                // Paints the ids of map row 12 again into a strip starting at y 208, below the
                // 208-pixel grid. Here the sheet is placed from y 192, 16 pixels higher than the
                // grid loop would place it for that strip.
                for (int i = 0; i < 11; ++i) {
                    bufferGraphics.setClip(i * 16, 208, 16, 16);
                    bufferGraphics.drawImage(tileImage,
                            i * 16 + (tileMap[12][i] - 1) % 7 * -16, 192 + (tileMap[12][i] - 1) / 7 * -16,
                            Graphics.TOP | Graphics.LEFT);
                }
                // Drops the sheet and the map so their memory can be reclaimed; later frames only
                // blit the finished background.
                tileImage = null;
                tileMap = null;
                // A failed load of the door sheet is only logged, and painting goes on.
                try {
                    if (doorImage == null)
                        doorImage = Image.createImage("/res/pic/9.png");
                } catch (Exception ex) {
                    System.out.println("v600---789");
                }

                // Copies two regions of the door sheet into the room: a 19 by 30 piece at (16,
                // 114) and a 16 by 22 piece at (64, 42). Each region is chosen by shifting the
                // sheet against the clip.
                bufferGraphics.setClip(16, 114, 19, 30);
                bufferGraphics.drawImage(doorImage, -33, 49, Graphics.TOP | Graphics.LEFT);

                bufferGraphics.setClip(64, 42, 16, 22);
                bufferGraphics.drawImage(doorImage, -6, -55, Graphics.TOP | Graphics.LEFT);
                doorImage = null;

                try {
                    // Runs only from the second build on, because actionCode has already been
                    // incremented at this point. Sprite slots 10 and 12 then share one image.
                    if (actionCode > 0) {
                        GameAssets.sprites[10] = Image.createImage("/res/pic/10.png");
                        GameAssets.sprites[12] = GameAssets.sprites[10];
                    }
                } catch (Exception ex) {
                    System.out.println("v600---789456");
                }

                // Resets the clip to the whole buffer so later drawing is not confined to the last
                // door region.
                bufferGraphics.setClip(0, 0, 176, 208);
                bufferGraphics.setColor(16711680);
                // One-shot placement: armed makes it happen at most once after finished2 turns
                // true.
                if (!armed && finished2) {
                    playerX = 80;
                    playerY = 88;
                    armed = true;
                }
                enterScene(1);

                // Cleared last, so an exception anywhere above leaves needsInit set and the build
                // is retried on the next frame.
                needsInit = false;
            }
        } catch (Exception ex) {
            Exception ex2 = ex;
            // Build exceptions are printed, and the frame still draws with whatever was prepared.
            ex.printStackTrace();
            System.out.println("22");
        }

        // White fill first, then the prebuilt room shifted by the camera offset.
        screenGraphics.setColor(16777215);
        screenGraphics.fillRect(0, 0, 176, 208);

        screenGraphics.drawImage(backgroundImage2, -cameraX2, -cameraY2, Graphics.TOP | Graphics.LEFT);

        // characters standing behind the player are drawn before the player sprite
        if ((!eventFlags[8] || eventFlags[21])) {
            // Depth test: the player sprite is drawn 32 pixels below playerY. With the character
            // at y 104, a playerY of 72 or more puts the player in front, so the character is
            // drawn first.
            if (playerY + 32 >= enemyY) {
                // Drawn when the wall is dug through, or in the normal layout on the second and
                // third visit while phase2 is neither 4 nor 5.
                if (alarm == 100 || ((altMode != 2 && eventFlags[50])
                        && (actionCode == 1 || actionCode == 2) && (phase2 != 4) && (phase2 != 5))) {
                    screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                    screenGraphics.setColor(65280);
                    // The label sits 10 pixels left of and 48 above the character's foot point.
                    screenGraphics.drawString("003", enemyX2 - 8 - 2, enemyY - 32 - 16,
                            Graphics.TOP | Graphics.LEFT);
                    coinSprite.setPosition(enemyX2, enemyY);
                    coinSprite.draw();
                    screenGraphics.setColor(16777215);
                }
            }

        }

        // Alternate layout: both characters use the first one's y for the depth test, so they
        // switch sides of the player together.
        if (altMode == 2 && playerY + 32 >= enemyY) {
            coinSprite.setSequence(1);

            screenGraphics.setColor(65280);
            screenGraphics.drawString("005", enemyX2 - 8 - 2, enemyY - 32 - 16,
                    Graphics.TOP | Graphics.LEFT);
            coinSprite.setPosition(enemyX2, enemyY);
            coinSprite.draw();

            screenGraphics.setColor(16711680);

            coinSprite.setSequence(1);
            screenGraphics.setColor(65280);
            screenGraphics.setClip(0, 0, screenWidth, screenHeight);

            screenGraphics.drawString("006", enemy2X - 8 - 2, enemy2Y - 32 - 16,
                    Graphics.TOP | Graphics.LEFT);
            coinSprite.setPosition(enemy2X, enemy2Y);
            coinSprite.draw();
            screenGraphics.setColor(16777215);
        }

        // After the wall is broken, the normal-layout character is pinned to (88, 104) on every
        // frame and its label drawn at the matching fixed point (78, 56).
        if (eventFlags[21] && playerY + 32 >= enemyY && altMode != 2 && coinSprite != null) {
            eventFlags[50] = true;
            enemyX2 = 88;
            enemyY = 104;
            screenGraphics.setClip(0, 0, screenWidth, screenHeight);
            screenGraphics.setColor(65280);

            screenGraphics.drawString("003", 78, 56, Graphics.TOP | Graphics.LEFT);

            coinSprite.setPosition(88, 104);
            coinSprite.draw();
            screenGraphics.setColor(16777215);
        }


        // Outside the alternate layout, the player is skipped on the first visit (actionCode 0)
        // and in phases 4 and 5. In phase 9 the player is positioned but not drawn, and effectF is
        // shown instead.
        if (altMode == 2 || (actionCode == 1 || actionCode >= 2) && phase2 != 4 && phase2 != 5) {
            player.setPosition(playerX - cameraX2 + 8, 32 + playerY - cameraY2);
            if (phase2 != 9)
                player.draw();
        }

        // characters standing in front of the player are drawn after the player sprite
        if (eventFlags[21] && playerY + 32 < enemyY && altMode != 2 && coinSprite != null) {
            eventFlags[50] = true;
            enemyX2 = 88;
            enemyY = 104;
            screenGraphics.setClip(0, 0, screenWidth, screenHeight);
            screenGraphics.setColor(65280);
            screenGraphics.drawString("003", 78, 56, Graphics.TOP | Graphics.LEFT);
            coinSprite.setPosition(88, 104);
            coinSprite.draw();
            screenGraphics.setColor(16777215);
        }

        // Mirror of the earlier alternate-layout block, for when both characters are lower on
        // screen than the player's feet.
        if (altMode == 2 && playerY + 32 < enemyY) {
            coinSprite.setSequence(1);
            screenGraphics.setColor(65280);
            screenGraphics.setClip(0, 0, screenWidth, screenHeight);
            screenGraphics.drawString("005", enemyX2 - 8 - 2, enemyY - 32 - 16,
                    Graphics.TOP | Graphics.LEFT);
            coinSprite.setPosition(enemyX2, enemyY);
            coinSprite.draw();

            coinSprite.setSequence(1);
            screenGraphics.setClip(0, 0, screenWidth, screenHeight);
            screenGraphics.drawString("006", enemy2X - 8 - 2, enemy2Y - 32 - 16,
                    Graphics.TOP | Graphics.LEFT);
            coinSprite.setPosition(enemy2X, enemy2Y);
            coinSprite.draw();
            screenGraphics.setColor(16777215);
        }


        // Mirror of the first depth block with the same conditions, taken when the character
        // stands in front of the player.
        if (!eventFlags[8] || eventFlags[21]) {
            if (playerY + 32 < enemyY)
                if (alarm == 100 || ((altMode != 2 && eventFlags[50])
                        && (actionCode == 1
                        || actionCode == 2) && (phase2 != 4) && (phase2 != 5))) {
                    screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                    screenGraphics.setColor(65280);
                    screenGraphics.drawString("003", enemyX2 - 8 - 2, enemyY - 32 - 16,
                            Graphics.TOP | Graphics.LEFT);
                    coinSprite.draw();
                }
        }

        // The pickup message overlays any phase while flag 46 is set.
        if (eventFlags[46]) {
            drawPickupMessage(screenGraphics, 18, 50);
        }


        // Blinking markers over items not yet taken. The markers at x 8 and x 24 also disappear
        // once actionCode reaches 3.
        if (altMode != 2) {
            if (collected[7] == 0) {
                drawBlinkCursor(screenGraphics, 145, 85, 58);
            }
            if (actionCode < 3) {
                drawBlinkCursor(screenGraphics, 8, 105, 68);
            }
            if (collected[11] == 0) {
                drawBlinkCursor(screenGraphics, 168, 105, 78);
            }

            if (collected[12] == 0 && actionCode < 3) {
                drawBlinkCursor(screenGraphics, 24, 130, 88);
            }
        }
        // Inventory hint after the first pickup: the pickup path sets objectStates[0] and subStep
        // -6. With flag 65 and foundKey both set, the line suggests combining items; otherwise it
        // says to press 0 and inspect each item in the inventory. When the dialog closes, subStep
        // returns to 0.
        if (objectStates[0] == 1 && subStep == -6 && interactMode == 0) {

            hovering = false;
            if (dialogActive) {
                dialogText = new StringBuffer();
                if (eventFlags[65] && foundKey) {
                    dialogText.append("看样子也许我能通过组合，做出某些新的东西");
                } else {
                    dialogText.append("有必要按0键进入物品栏去详细调查每一个道具");
                }
                drawPictureScene(2, -3, 60, screenGraphics);
            } else {
                subStep = 0;
            }
        }

        // Same hint keyed on objectStates[3], which is set the first time a cigarette-butt spot is
        // inspected.
        if (objectStates[3] == 1 && subStep == -6 && interactMode == 0) {
            hovering = false;
            if (dialogActive) {
                dialogText = new StringBuffer();
                if (eventFlags[65] && foundKey) {
                    dialogText.append("看样子也许我能通过组合，做出某些新的东西");
                } else {
                    dialogText.append("有必要按0键进入物品栏去详细调查每一个道具");
                }
                drawPictureScene(2, -3, 60, screenGraphics);
            } else {
                subStep = 0;
            }
        }

        switch (phase2) {
            default:
                break;
            case 6:
                // Animation after losing the minigame: bars and clock are zeroed, and effectB
                // follows a fixed path.
                digging = true;
                secondsLeft = 0;
                minutesLeft = 0;
                charmLevel = 0;
                alarmLevel = 0;
                // Keyframes: frame 0 sets the start pose at (88, 176). Frames 10 to 23 move it up
                // 4 pixels per frame, from y 172 to 120. Frames 24 to 33 move it right from x 84
                // to 120 at y 120. Frame 33 switches to sequence 5.
                if (sceneTimer == 0L) {
                    player.setSequence(5);

                    effectB.setSequence(3);
                    effectB.setPosition(88, 176);
                } else if (sceneTimer >= 10L && sceneTimer < 24L) {
                    if (sceneTimer == 10L) {
                        effectB.setSequence(2);
                    }
                    effectB.setPosition(88, 176 - (sceneTimer - 9) * 4);
                } else if (sceneTimer >= 24L && sceneTimer <= 33L) {
                    if (sceneTimer == 24L) {
                        effectB.setSequence(4);
                    }
                    effectB.flip = false;
                    effectB.setPosition(88 + (sceneTimer - 25) * 4, 120);
                    if (sceneTimer == 33L) {
                        effectB.setSequence(5);
                    }
                }

                sceneTimer++;
                effectB.draw();

                // Once subStep is -300, the speech takes over and the method returns, so nothing
                // after it runs in that frame, including the exit check.
                if (subStep == -300) {
                    showSpeech(2, 11);
                    return;
                }

                // After 50 frames of the animation, the speech is queued for the following frames.
                if (sceneTimer > 50L) {
                    subStep = -300;
                    dialogActive = true;

                    System.out.println("123123123123");
                }
                break;

            case 5:
                drawScreen(screenGraphics);
                break;
            case 9:
                // wall digging minigame: yellow bar is progress, red bar is the alarm
                if (overlayImage != null) {
                    overlayImage = null;
                }
                // Frees the overlay and cached images and forces a collection before the minigame
                // sheet is loaded, to make room in memory.
                clearImageCache();
                System.gc();
                try {

                    if (GameAssets.sprites[18] == null)
                        GameAssets.sprites[18] = Image.createImage("/res/pic/18.png");
                } catch (Exception ex) {
                    System.out.println("v600---1");
                }
                loaded2 = true;
                effectF.draw();
                sceneTimer++;
                // sceneTimer is incremented first, so the rules card is drawn on frames 1 to 19.
                // Digging, the clock and scoring all wait until it reaches 20.
                if (sceneTimer < 20) {
                    screenGraphics.setClip(0, 0, 176, 208);
                    drawBorderGrid(10, 10, 10, 10, screenGraphics);
                    screenGraphics.setClip(0, 0, 176, 208);
                    drawOutlinedString(screenGraphics, "挖墙游戏", 53, 21, 11241774, 16777215,
                            Graphics.TOP | Graphics.LEFT);
                    drawOutlinedString(screenGraphics, "红色警戒条充满", 32, 42, 2327523, 16777215,
                            Graphics.TOP | Graphics.LEFT);
                    drawOutlinedString(screenGraphics, "则游戏失败。脚", 32, 58, 2327523, 16777215,
                            Graphics.TOP | Graphics.LEFT);
                    drawOutlinedString(screenGraphics, "步声大增长越快", 32, 74, 2327523, 16777215, Graphics.TOP | Graphics.LEFT);

                    drawOutlinedString(screenGraphics, "黄色进度条，充", 32, 90, 2327523, 16777215,
                            Graphics.TOP | Graphics.LEFT);
                    drawOutlinedString(screenGraphics, "满则游戏胜利。", 32, 106, 2327523, 16777215, Graphics.TOP | Graphics.LEFT);

                    drawOutlinedString(screenGraphics, "游戏限时九十秒", 32, 122, 2327523, 16777215, Graphics.TOP | Graphics.LEFT);

                    drawOutlinedString(screenGraphics, "按5键开始游戏", 32, 138, 2327523, 16777215, Graphics.TOP | Graphics.LEFT);
                }
                // The yellow bar at (165, 100) fills downward by charmLevel pixels, and the red
                // bar at (50, 170) fills rightward by alarmLevel pixels, both out of 60.
                screenGraphics.setClip(0, 0, 176, 208);
                screenGraphics.setColor(16776960);
                screenGraphics.drawRect(165, 100, 4, 60);
                screenGraphics.fillRect(165, 100, 4, charmLevel);

                screenGraphics.setColor(16711680);
                screenGraphics.drawRect(50, 170, 60, 4);
                screenGraphics.fillRect(50, 170, alarmLevel, 4);
                if (sceneTimer >= 20) {
                    screenGraphics.setColor(16777215);
                    screenGraphics.drawString("倒计时", 0, 0, Graphics.TOP | Graphics.LEFT);

                    // Seconds under 10 get a leading zero, so 1 minute 5 seconds shows as 1:05.
                    if (secondsLeft < 10) {
                        screenGraphics.drawString(new StringBuffer().append(minutesLeft)
                                .append(":")
                                .append("0")
                                .append(secondsLeft).toString(), 50, 0, Graphics.TOP | Graphics.LEFT);
                    } else {
                        screenGraphics.drawString(new StringBuffer().append(minutesLeft)
                                .append(":")
                                .append(secondsLeft).toString(), 50, 0, Graphics.TOP | Graphics.LEFT);
                    }

                    // One second passes every 8 frames unless flags[4] is set. When seconds reach
                    // 0 with minutes left, they wrap to 59 in the same tick, so from 1:01 the next
                    // shown value is 0:59. At 0:00 both values are held at zero.
                    if (frameCounter3 % 8L == 0L) {

                        if (!flags[4]) {
                            secondsLeft--;
                        }
                        if (secondsLeft == 0 && minutesLeft > 0) {
                            minutesLeft--;
                            secondsLeft = 59;
                        }

                        if (minutesLeft == 0 && secondsLeft <= 0)
                            secondsLeft = 0;
                        if (minutesLeft <= 0)
                            minutesLeft = 0;
                    }
                }

                // The alarm drains by one point every 4 frames unless flags[10] or flags[4] holds.
                if (alarmLevel > 0) {
                    if (frameCounter3 % 4L == 0L) {
                        if (!flags[10] && !flags[4])
                            alarmLevel--;
                    }
                }
                // Scoring happens only when a dig animation finishes. Progress gains 4, so 15 digs
                // reach 60. Unless flags[2] is set, the alarm gains 5 + bonus2 / 10 and is capped
                // at 60.
                if ((effectF.finished) && sceneTimer >= 20) {
                    digging = false;

                    if (effectF.sequence == 4)
                        charmLevel += 4;
                    if (!flags[2])

                        if (effectF.sequence == 4)
                            alarmLevel += 5 + bonus2 / 10;
                    if (alarmLevel >= 60)
                        alarmLevel = 60;
                }
                // Restarts the dig sequence whenever no dig is in progress.
                if (!digging) {
                    effectF.setSequence(4);
                }
                // Win is tested before loss and needs progress of exactly 60 with the alarm below
                // 60. Winning marks the wall broken (flag 21, alarm 100), clears flag 28 and opens
                // the post-dig line in phase 1, step 100.
                if (charmLevel == 60 && alarmLevel < 60) {
                    System.out.println("123123123");
                    eventFlags[28] = false;
                    dialogActive = true;
                    phase2 = 1;
                    subStep = 100;

                    eventFlags[21] = true;
                    alarm = 100;
                    digging = true;
                    effectF.setSequence(4);
                    eventFlags[50] = true;
                    sceneTimer = 0;
                } else if (alarmLevel >= 60 || (secondsLeft == 0 && minutesLeft == 0)) {
                    // A full alarm or an expired clock loses: gameOver is set and the losing
                    // animation in phase 6 starts with its timer reset.
                    eventFlags[28] = false;
                    phase2 = 6;
                    gameOver = true;
                    sceneTimer = 0;
                }
                // effectF stands in for the player during the minigame, drawn 24 pixels left of
                // where the player sprite would go.
                effectF.setPosition(playerX - cameraX2 - 16, 32 + playerY - cameraY2);

                break;

            case 2:
                // Intro scroll. The first visit shows scroll 109. On the second visit text 94 is
                // shown first while the dialog is open; then eventState 1 switches to scroll 112,
                // with waitTimer held at 50.
                if (actionCode == 0 && eventState == 0) {
                    drawIntroScroll(109, screenGraphics);
                    break;
                }
                if (actionCode == 1 && eventState == 0) {
                    if (dialogActive) {
                        loadIntroText(94);
                        drawPictureScene(2, -3, 60, screenGraphics);
                        break;
                    }
                    eventState = 1;
                    break;
                }
                if (actionCode == 1 && eventState == 1) {
                    waitTimer = 50;
                    drawIntroScroll(112, screenGraphics);
                }
                break;
            case 3:
                if (eventFlags[50]) {
                    drawTalkMenu(screenGraphics, 112, 0);
                }
                break;
            case 1:
                // Wall hint, queued by confirming the wall on the second visit. Closing it returns
                // to free roam and clears the pending confirmation flag 70.
                if (subStep == 900) {
                    if (dialogActive) {
                        dialogText = new StringBuffer();
                        dialogText.append("如果找到合适的工具？也许．．．．．．似乎我有点异想天开了");
                        drawPictureScene(2, -3, 60, screenGraphics);
                    } else {
                        eventFlags[70] = false;
                        choiceMade = false;
                        subStep = 0;
                        phase2 = 0;
                    }
                }
                // Advice line for subStep -6 in phase 1; closing it resets the dialog state and
                // returns to free roam.
                if (subStep == -6) {
                    if (dialogActive) {
                        dialogText = new StringBuffer();
                        dialogText.append("在监狱这个弱肉强食的环境中，能迅速的拉帮结派也许是最快最有效的生存法则，我首先要和周围这些人混熟才能有机会");
                        drawPictureScene(2, 100, 60, screenGraphics);
                    } else {
                        dialogStep = 0;
                        choiceMade = false;
                        dialogText = null;
                        phase2 = 0;
                        subStep = 0;
                    }
                }
                // Line shown after winning the minigame. Both paths return, so none of the later
                // dialog blocks run on these frames.
                if (subStep == 100) {
                    if (dialogActive) {
                        loadIntroText(106);
                        drawPictureScene(2, 100, 60, screenGraphics);
                        return;
                    }
                    dialogStep = 0;
                    choiceMade = false;
                    dialogActive = false;
                    dialogText = null;
                    phase2 = 0;
                    subStep = 0;
                    return;
                }
                // Alternate layout: two characters, each with its own zone and chain. The zone at
                // x 68 to 88 plays texts 74 to 77 once and then sets flag 10; after that, step 1
                // in that zone shows text 78 instead.
                if (altMode == 2) {
                    if (eventFlags[10] && playerX >= 68 && playerX <= 88 && playerY >= 104 && playerY <= 112 && isStage(3) && subStep == 1) {
                        if (dialogActive) {
                            loadIntroText(78);
                            drawPictureScene(10, -3, 60, screenGraphics);
                        } else {
                            dialogStep = 0;
                            choiceMade = false;
                            dialogActive = false;
                            dialogText = null;
                            phase2 = 0;
                            subStep = 0;
                        }
                    }
                    if (!eventFlags[10] && playerX >= 68 && playerX <= 88 && playerY >= 88 && playerY <= 112 && isStage(3)) {
                        if (subStep == 1) {
                            if (dialogActive) {

                                // Appends only while the buffer is nearly empty, so the line is
                                // added once even though this runs every frame.
                                if (dialogText == null)
                                    dialogText = new StringBuffer();
                                if (dialogText.length() < 2) {
                                    dialogText.append(
                                            "去打那些狗娘养的长老派异教徒，战斗胜利会提升你的攻击力，这样你才可能打败更强大的敌人");
                                }
                                drawPictureScene(10, -3, 60, screenGraphics);
                            } else {
                                dialogStep = 0;
                                choiceMade = false;
                                dialogActive = false;
                                subStep = 0;
                                phase2 = 0;
                                dialogText = null;
                            }
                        } else if (subStep == 2) {
                            if (dialogActive) {
                                loadIntroText(74);
                                drawPictureScene(2, 100, 60, screenGraphics);
                            } else {
                                dialogStep = 0;
                                choiceMade = false;
                                dialogActive = true;
                                dialogText = null;
                                subStep = 3;
                            }
                        } else if (subStep == 3) {
                            if (dialogActive) {
                                loadIntroText(75);
                                drawPictureScene(10, -3, 60, screenGraphics);
                            } else {
                                dialogStep = 0;
                                choiceMade = false;
                                dialogActive = true;
                                dialogText = null;
                                subStep = 4;
                            }
                        } else if (subStep == 4) {
                            if (dialogActive) {
                                loadIntroText(76);
                                drawPictureScene(2, 100, 60, screenGraphics);
                            } else {
                                dialogStep = 0;
                                choiceMade = false;
                                dialogActive = true;
                                dialogText = null;
                                subStep = 5;
                            }
                        } else if (subStep == 5) {
                            if (dialogActive) {
                                loadIntroText(77);
                                drawPictureScene(10, -3, 60, screenGraphics);
                            } else {
                                dialogStep = 0;
                                choiceMade = false;
                                dialogActive = false;
                                phase2 = 0;
                                dialogText = null;
                                subStep = 0;

                                eventFlags[10] = true;
                            }
                        }
                        break;
                    }

                    // Zone at x 44 to 56: plays texts 80 and 81 after the same fixed line at step
                    // 1.
                    if (playerX >= 44 && playerX <= 56 && playerY >= 88 && playerY <= 112 && isStage(3)) {
                        if (subStep == 1) {
                            if (dialogActive) {

                                if (dialogText == null)
                                    dialogText = new StringBuffer();
                                if (dialogText.length() < 2) {
                                    dialogText.append(
                                            "去打那些狗娘养的长老派异教徒，战斗胜利会提升你的攻击力，这样你才可能打败更强大的敌人");
                                }
                                drawPictureScene(10, -3, 60, screenGraphics);
                            } else {
                                dialogStep = 0;
                                choiceMade = false;
                                dialogActive = false;
                                subStep = 0;
                                phase2 = 0;
                                dialogText = null;
                            }
                        } else if (subStep == 2) {
                            if (dialogActive) {
                                loadIntroText(80);
                                drawPictureScene(2, 100, 60, screenGraphics);
                            } else {
                                dialogStep = 0;
                                choiceMade = false;
                                dialogActive = true;
                                dialogText = null;
                                subStep = 3;
                            }
                        } else if (subStep == 3) {
                            if (dialogActive) {
                                loadIntroText(81);
                                drawPictureScene(10, -3, 60, screenGraphics);
                            } else {
                                dialogStep = 0;
                                choiceMade = false;
                                dialogActive = false;
                                phase2 = 0;
                                dialogText = null;
                                subStep = 0;
                            }
                        }
                    }
                    break;
                }
                // Radio line: text 104, plus an escape note appended while objectStates[30] is 0.
                // The under-30-characters check stops the note from being appended again on every
                // frame.
                if (eventFlags[20] && subStep == 1) {
                    if (dialogActive) {
                        loadIntroText(104);
                        if (objectStates[30] == 0 && dialogText.length() < 30) {
                            dialogText.append(
                                    "。从收音机的广播中我得知明天晚上将有雷暴雨，那将是我逃跑的大好机会，但在此之前，我得想办法把监狱长贪污的钱找出来。而且逃生的管道还需要打通");
                        }
                        drawPictureScene(2, 100, 60, screenGraphics);
                    } else {
                        dialogStep = 0;
                        choiceMade = false;
                        subStep = 0;
                        dialogActive = false;
                        phase2 = 0;
                        dialogText = null;
                    }
                }
                // Post-dig chain, texts 82 to 90, one step per closed dialog. The last step raises
                // the pickup message, grants object 33 and sets flag 20, which keeps the chain
                // from starting again.
                if (alarm == 100 && !eventFlags[20]) {
                    if (subStep == 1) {
                        if (dialogActive) {
                            loadIntroText(82);
                            drawPictureScene(10, -3, 60, screenGraphics);
                        } else {
                            dialogStep = 0;
                            choiceMade = false;
                            subStep = 2;
                            dialogActive = true;
                            dialogText = null;
                        }
                    } else if (subStep == 2) {
                        if (dialogActive) {
                            loadIntroText(83);
                            drawPictureScene(2, 100, 60, screenGraphics);
                        } else {
                            dialogStep = 0;
                            choiceMade = false;
                            subStep = 3;
                            dialogActive = true;
                            dialogText = null;
                        }
                    } else if (subStep == 3) {
                        if (dialogActive) {
                            loadIntroText(84);
                            drawPictureScene(10, -3, 60, screenGraphics);
                        } else {
                            dialogStep = 0;
                            choiceMade = false;
                            subStep = 4;
                            dialogActive = true;
                            dialogText = null;
                        }
                    } else if (subStep == 4) {
                        if (dialogActive) {
                            loadIntroText(85);
                            drawPictureScene(2, 100, 60, screenGraphics);
                        } else {
                            dialogStep = 0;
                            choiceMade = false;
                            subStep = 5;
                            dialogActive = true;
                            dialogText = null;
                        }
                    } else if (subStep == 5) {
                        if (dialogActive) {
                            loadIntroText(86);
                            drawPictureScene(10, -3, 60, screenGraphics);
                        } else {
                            dialogStep = 0;
                            choiceMade = false;
                            subStep = 6;
                            dialogActive = true;
                            dialogText = null;
                        }
                    } else if (subStep == 6) {
                        if (dialogActive) {
                            loadIntroText(87);
                            drawPictureScene(2, 100, 60, screenGraphics);
                        } else {
                            dialogStep = 0;
                            choiceMade = false;
                            subStep = 7;
                            dialogActive = true;
                            dialogText = null;
                        }
                    } else if (subStep == 7) {

                        if (dialogActive) {
                            loadIntroText(88);
                            drawPictureScene(10, -3, 60, screenGraphics);
                        } else {
                            dialogStep = 0;
                            choiceMade = false;
                            subStep = 8;
                            dialogActive = true;
                            dialogText = null;
                        }
                    } else if (subStep == 8) {
                        if (dialogActive) {
                            loadIntroText(89);
                            drawPictureScene(2, 100, 60, screenGraphics);
                        } else {
                            dialogStep = 0;
                            choiceMade = false;
                            subStep = 9;
                            dialogActive = true;
                            dialogText = null;
                        }
                    } else if (subStep == 9) {
                        if (dialogActive) {
                            loadIntroText(90);
                            drawPictureScene(10, -3, 60, screenGraphics);
                        } else {
                            dialogStep = 0;
                            choiceMade = false;
                            subStep = 0;
                            dialogActive = false;
                            phase2 = 0;
                            dialogText = null;
                            eventFlags[46] = true;
                            objectStates[33] = 1;
                            counts[33] = 1;
                            eventFlags[20] = true;
                        }
                    }
                }
                // These blocks are separate ifs rather than an else chain, so a step changed by
                // one block can be handled by a later block in the same frame.
                if (subStep == 0) {
                    // First visit: text 91 while the dialog is open, then the player is drawn at
                    // (50, 50) in sequence 1. achievements[4] switches to the intro scroll phase.
                    if (actionCode == 0) {
                        if (dialogActive) {
                            loadIntroText(91);
                            drawPictureScene(3, -3, 60, screenGraphics);
                        } else {

                            player.setSequence(1);

                            player.setPosition(50, 50);
                            player.draw();
                        }
                        if (achievements[4]) {
                            phase2 = 2;
                            dialogActive = false;
                        }
                    } else if (actionCode == 1) {
                        // Second visit with no step set: a fixed line saying both characters
                        // ignore the player. Closing it resets all interaction state and returns
                        // to free roam.
                        if (dialogActive) {
                            running = true;
                            showHint = false;
                            dialogText.delete(0, dialogText.length());
                            dialogText.append("001和002都对我很冷淡，不理睬我");
                            drawPictureScene(2, -300, 60, screenGraphics);
                        } else {
                            hasItem = false;
                            eventFlags[70] = false;
                            interactMode = 0;
                            dialogStep = 0;
                            showHint = false;
                            choiceMade = false;
                            subStep = 0;
                            dialogActive = false;
                            phase2 = 0;
                            dialogText = null;
                        }
                    }
                }
                // Third-visit chain. While flag 46 is set, only the pickup message is drawn and no
                // step advances.
                if (actionCode == 2) {
                    if (eventFlags[46]) {
                        drawPickupMessage(screenGraphics, 18, 50);
                    } else if (subStep == 0) {
                        if (dialogActive) {
                            showHint = false;
                            loadIntroText(52);
                            drawPictureScene(5, -300, 60, screenGraphics);
                        } else {
                            hasItem = false;
                            eventFlags[70] = false;
                            interactMode = 0;
                            dialogStep = 0;
                            showHint = false;
                            choiceMade = false;
                            subStep = 2;
                            dialogActive = true;
                            // If object 36 is already granted, the chain ends after text 52
                            // instead of going on to step 2.
                            if (objectStates[36] == 1) {
                                subStep = 0;
                                dialogActive = false;
                                phase2 = 0;
                            }
                            dialogText = null;
                        }

                    } else if (subStep == 2 && objectStates[36] != 1) {
                        if (dialogActive) {
                            showHint = false;
                            loadIntroText(53);
                            drawPictureScene(2, 100, 60, screenGraphics);
                        } else {
                            hasItem = false;
                            eventFlags[70] = false;
                            interactMode = 0;
                            dialogStep = 0;
                            showHint = false;
                            choiceMade = false;
                            subStep = 3;
                            dialogActive = true;
                            dialogText = null;
                        }
                    } else if (subStep == 3) {
                        if (dialogActive) {
                            showHint = false;
                            loadIntroText(54);
                            drawPictureScene(5, -300, 60, screenGraphics);
                        } else {
                            hasItem = false;
                            eventFlags[70] = false;
                            interactMode = 0;
                            dialogStep = 0;
                            showHint = false;
                            choiceMade = false;
                            // Step 3 ends the first part: it grants object 36, bumps its count and
                            // raises the pickup message, and stays in phase 1.
                            subStep = 0;
                            dialogActive = false;
                            phase2 = 1;
                            dialogText = null;
                            eventFlags[46] = true;
                            objectStates[36] = 1;
                            counts[36]++;
                        }
                    } else if (subStep == 1) {
                        if (dialogActive) {
                            showHint = false;
                            loadIntroText(55);
                            drawPictureScene(10, -3, 60, screenGraphics);
                        } else {
                            hasItem = false;
                            eventFlags[70] = false;
                            interactMode = 0;
                            dialogStep = 0;
                            showHint = false;
                            choiceMade = false;
                            subStep = 4;
                            dialogActive = true;
                            dialogText = null;
                        }
                    } else if (subStep == 4) {
                        if (dialogActive) {
                            showHint = false;
                            loadIntroText(56);
                            drawPictureScene(2, 100, 60, screenGraphics);
                        } else {
                            hasItem = false;
                            eventFlags[70] = false;
                            interactMode = 0;
                            dialogStep = 0;
                            showHint = false;
                            choiceMade = false;
                            subStep = 5;
                            dialogActive = true;
                            dialogText = null;
                        }
                    } else if (subStep == 5) {
                        if (dialogActive) {
                            showHint = false;
                            loadIntroText(57);
                            drawPictureScene(10, -3, 60, screenGraphics);
                        } else {
                            hasItem = false;
                            eventFlags[70] = false;
                            interactMode = 0;
                            dialogStep = 0;
                            showHint = false;
                            choiceMade = false;
                            subStep = 6;
                            dialogActive = true;
                            dialogText = null;
                        }
                    } else if (subStep == 6) {
                        if (dialogActive) {
                            showHint = false;
                            loadIntroText(58);
                            drawPictureScene(2, 100, 60, screenGraphics);
                        } else {
                            hasItem = false;
                            eventFlags[70] = false;
                            interactMode = 0;
                            dialogStep = 0;
                            showHint = false;
                            choiceMade = false;
                            subStep = 7;
                            dialogActive = true;
                            dialogText = null;
                        }
                    } else if (subStep == 7) {
                        if (dialogActive) {
                            showHint = false;
                            loadIntroText(59);
                            drawPictureScene(10, -3, 60, screenGraphics);
                        } else {
                            hasItem = false;
                            eventFlags[70] = false;
                            interactMode = 0;
                            dialogStep = 0;
                            showHint = false;
                            choiceMade = false;
                            // Step 7 leaves the scene: it resets cooldown, picks scene 12, calls
                            // resetLevel and returns at once.
                            subStep = 0;
                            dialogActive = false;
                            nextScene = 12;

                            cooldown = -1;
                            dialogText = null;

                            resetLevel();
                            return;
                        }
                    } else if (subStep == 8) {
                        if (dialogActive) {
                            loadIntroText(60);
                            drawPictureScene(2, 100, 60, screenGraphics);
                        } else {
                            hasItem = false;
                            eventFlags[70] = false;
                            interactMode = 0;
                            dialogStep = 0;
                            showHint = false;
                            choiceMade = false;
                            subStep = 9;
                            dialogActive = true;
                            dialogText = null;
                        }
                    } else if (!eventFlags[21]) {
                        // Steps 9 to 11 show texts 61 to 63 and advance by one on each close;
                        // these run only while the wall is unbroken. Reaching 12 ends the chain
                        // and clears flag 50, removing the character.
                        if (dialogActive) {
                            switch (subStep) {
                                case 9:
                                    loadIntroText(61);
                                    drawPictureScene(10, -3, 60, screenGraphics);
                                    break;
                                case 10:
                                    loadIntroText(62);
                                    drawPictureScene(2, 100, 60, screenGraphics);
                                    break;
                                case 11:
                                    loadIntroText(63);
                                    drawPictureScene(10, -3, 60, screenGraphics);
                                    break;
                            }
                        } else {
                            hasItem = false;
                            eventFlags[70] = false;
                            interactMode = 0;
                            dialogStep = 0;
                            showHint = false;
                            choiceMade = false;
                            subStep++;
                            dialogActive = true;
                            if (subStep == 12) {
                                dialogActive = false;
                                subStep = 0;
                                phase2 = 0;
                                eventFlags[50] = false;
                            }
                            dialogText = null;
                        }
                    }
                }
                // Second-visit chain, texts 10 to 21.
                if (actionCode == 1) {
                    if (subStep == 1) {
                        // Step 1 shows the bribe hint. On close, or at once if flag 47 is set, the
                        // phase ends; with flag 47 the step is left at 7, so the chain resumes
                        // from there next time.
                        if (!dialogActive || eventFlags[47]) {
                            if (eventFlags[47]) {

                                hasItem = false;
                                eventFlags[70] = false;
                                interactMode = 0;
                                dialogStep = 0;
                                showHint = false;
                                choiceMade = false;
                                subStep = 7;
                                dialogActive = false;
                                phase2 = 0;
                                dialogText = null;
                            } else {
                                hasItem = false;
                                eventFlags[70] = false;
                                interactMode = 0;
                                dialogStep = 0;
                                showHint = false;
                                choiceMade = false;
                                subStep = 0;
                                dialogActive = false;
                                phase2 = 0;
                                dialogText = null;
                            }
                        } else {
                            running = true;
                            dialogText = new StringBuffer();
                            dialogText.append(
                                    "００３似乎对我非常冷漠,但我看的出来他是个烟鬼，也许设法贿赂下他，会有好的结果");
                            drawPictureScene(2, -300, 60, screenGraphics);
                        }
                    } else if (subStep == 2) {
                        if (dialogActive) {
                            if (dialogText == null)
                                dialogText = new StringBuffer();
                            loadIntroText(10);
                            drawPictureScene(10, -3, 60, screenGraphics);
                        } else {
                            hasItem = false;
                            eventFlags[70] = false;
                            interactMode = 0;
                            dialogStep = 0;
                            showHint = false;
                            choiceMade = false;
                            subStep = 3;
                            dialogActive = true;
                            dialogText = null;
                        }
                    } else if (subStep == 3) {
                        if (dialogActive) {
                            if (dialogText == null)
                                dialogText = new StringBuffer();
                            loadIntroText(11);
                            drawPictureScene(2, 100, 60, screenGraphics);
                        } else {
                            hasItem = false;
                            eventFlags[70] = false;
                            interactMode = 0;
                            dialogStep = 0;
                            showHint = false;
                            choiceMade = false;
                            subStep = 4;
                            dialogActive = true;
                            dialogText = null;
                        }
                    } else if (subStep == 4) {
                        if (dialogActive) {
                            if (dialogText == null)
                                dialogText = new StringBuffer();
                            loadIntroText(12);
                            drawPictureScene(10, -3, 60, screenGraphics);
                        } else {
                            hasItem = false;
                            eventFlags[70] = false;
                            interactMode = 0;
                            dialogStep = 0;
                            showHint = false;
                            choiceMade = false;
                            subStep = 5;
                            dialogActive = true;
                            dialogText = null;
                        }
                    } else if (subStep == 5) {
                        if (dialogActive) {
                            if (dialogText == null)
                                dialogText = new StringBuffer();
                            loadIntroText(13);
                            drawPictureScene(2, 100, 60, screenGraphics);
                        } else {
                            hasItem = false;
                            eventFlags[70] = false;
                            interactMode = 0;
                            dialogStep = 0;
                            showHint = false;
                            choiceMade = false;
                            subStep = 6;
                            dialogActive = true;
                            dialogText = null;
                        }
                    } else if (subStep == 6) {
                        if (dialogActive) {
                            loadIntroText(14);
                            drawPictureScene(10, -3, 60, screenGraphics);
                        } else {
                            hasItem = false;
                            eventFlags[70] = false;
                            interactMode = 0;
                            dialogStep = 0;
                            showHint = false;
                            choiceMade = false;
                            subStep = 7;
                            // Flag 47 records that texts 10 to 14 were seen. Step 7 is kept but
                            // the phase ends, so the rest waits for the next talk.
                            eventFlags[47] = true;
                            dialogActive = false;
                            phase2 = 0;
                            dialogText = null;
                        }
                    } else if (subStep == 7) {
                        if (dialogActive) {
                            if (dialogText == null)
                                dialogText = new StringBuffer();
                            loadIntroText(15);
                            drawPictureScene(4, -3, 60, screenGraphics);
                        } else {
                            hasItem = false;
                            eventFlags[70] = false;
                            interactMode = 0;
                            dialogStep = 0;
                            showHint = false;
                            choiceMade = false;
                            subStep = 8;
                            dialogActive = true;
                            dialogText = null;
                        }
                    } else if (subStep == 8) {
                        if (dialogActive) {
                            if (dialogText == null)
                                dialogText = new StringBuffer();
                            loadIntroText(16);
                            drawPictureScene(2, 100, 60, screenGraphics);
                        } else {
                            hasItem = false;
                            eventFlags[70] = false;
                            interactMode = 0;
                            dialogStep = 0;
                            showHint = false;
                            choiceMade = false;
                            subStep = 9;
                            dialogActive = true;
                            dialogText = null;
                        }
                    } else if (subStep == 9) {
                        if (dialogActive) {
                            if (dialogText == null)
                                dialogText = new StringBuffer();
                            loadIntroText(17);
                            drawPictureScene(5, -3, 60, screenGraphics);
                        } else {
                            hasItem = false;
                            eventFlags[70] = false;
                            interactMode = 0;
                            dialogStep = 0;
                            showHint = false;
                            choiceMade = false;
                            subStep = 10;
                            dialogActive = true;
                            dialogText = null;
                        }
                    } else if (subStep == 10) {
                        if (dialogActive) {
                            if (dialogText == null)
                                dialogText = new StringBuffer();
                            loadIntroText(18);
                            drawPictureScene(2, 100, 60, screenGraphics);
                        } else {
                            hasItem = false;
                            eventFlags[70] = false;
                            interactMode = 0;
                            dialogStep = 0;
                            showHint = false;
                            choiceMade = false;
                            subStep = 11;
                            dialogActive = true;
                            dialogText = null;
                        }
                    } else if (subStep == 11) {
                        if (dialogActive) {
                            if (dialogText == null)
                                dialogText = new StringBuffer();
                            loadIntroText(19);
                            drawPictureScene(4, -3, 60, screenGraphics);
                        } else {
                            hasItem = false;
                            eventFlags[70] = false;
                            interactMode = 0;
                            dialogStep = 0;
                            showHint = false;
                            choiceMade = false;
                            subStep = 12;
                            dialogActive = true;
                            dialogText = null;
                        }
                    } else if (subStep == 12) {
                        if (dialogActive) {
                            if (dialogText == null)
                                dialogText = new StringBuffer();
                            loadIntroText(20);
                            drawPictureScene(2, 100, 60, screenGraphics);
                        } else {
                            hasItem = false;
                            eventFlags[70] = false;
                            interactMode = 0;
                            dialogStep = 0;
                            showHint = false;
                            choiceMade = false;
                            subStep = 13;
                            dialogActive = true;
                            dialogText = null;
                        }
                    } else if (subStep == 13) {
                        if (dialogActive) {
                            if (dialogText == null)
                                dialogText = new StringBuffer();
                            loadIntroText(21);
                            drawPictureScene(5, -3, 60, screenGraphics);
                        } else {
                            hasItem = false;
                            eventFlags[70] = false;
                            interactMode = 0;
                            dialogStep = 0;
                            showHint = false;
                            choiceMade = false;

                            // The last step hands over to phase 2 with dialogActive still true,
                            // which on this visit shows text 94 and then scroll 112.
                            subStep = 0;
                            dialogActive = true;
                            phase2 = 2;
                            dialogText = null;
                        }
                    }
                }
                break;
            case 0:
                // Free roam in the alternate layout: target icon, door hover and the door's yes/no
                // prompt.
                if (altMode == 2) {
                    if ((selectedItem == 0 && player.flip
                            && checkTrigger(36, 44, 256, 280, 5, 4, 0)) || (altMode == 2 && eventFlags[50]
                            && checkTrigger(44, 56, 88, 112, 3, 8, 0)) || (altMode == 2 && eventFlags[50]
                            && checkTrigger(44, 56, 88, 112, 3, 8, 0)) || ((eventFlags[50]
                            && checkTrigger(64, 80, 60, 80, 1, 7, 0)) || (altMode != 2
                            && eventFlags[50] && checkTrigger(68, 88, 88, 112, 3, 8, 0)) || (altMode == 2
                            && eventFlags[50] && checkTrigger(68, 88, 88, 112, 3, 8, 0)))) {
                        drawTargetIcon(screenGraphics);
                    }
                    // The select icon appears only from the second frame in a row inside a zone,
                    // because hovering is set true after the test. It is also suppressed by
                    // flags[3] or a pending pickup message.
                    if (playerX >= 64 && playerX <= 88 && playerY >= 132 && playerY <= 144 && isStage(1)) {
                        if (hovering && interactMode == 0 && !flags[3] && !eventFlags[46]) {
                            drawSelectIcon(screenGraphics);
                        }
                        hovering = true;
                    } else {
                        hovering = false;
                    }

                    if (interactMode == 0) {
                        activeIndex = 0;

                    } else if (interactMode != 0) {
                        if (interactMode == 1) {
                            drawState(screenGraphics, 0);

                        } else if (interactMode == 2 && hasItem || eventFlags[70]) {
                            // Operator precedence makes the enclosing test (mode 2 with an item)
                            // or flag 70 on its own.
                            if (playerX >= 64 && playerX <= 88 && playerY >= 132 && playerY <= 144 && isStage(1)) {

                                // Flag 35 arms the exit check at the end of the method, which
                                // fires once flag 34 is also set.
                                eventFlags[35] = true;
                                loadDialog(299, 1);
                                drawState(screenGraphics, 0);
                                if (dialogStep >= 0) {
                                    showHint = true;

                                    drawYesNoDialog(screenGraphics, 50, 60);
                                }
                                // Caption reading door, at x (176 - 9 * 16) / 2 = 16.
                                screenGraphics.drawString("门", (screenWidth - charCount * charWidth) / 2, 10,
                                        Graphics.TOP | Graphics.LEFT);
                            }
                        } else if (interactMode == 3) {
                            drawState(screenGraphics, 0);
                        }
                    }
                }
                if (altMode != 2) {
                    // On the second visit with blinkOn set, moving left of x 40 presets step 7 of
                    // the bribe chain.
                    if (blinkOn && actionCode == 1
                            && playerX < 40) {
                        subStep = 7;
                    }

                    // The first time item 7 is held, a one-off inventory hint is queued through
                    // objectStates[0] and subStep -6; flag 65 stops it from repeating.
                    if (!eventFlags[65] && collected[7] == 1 && !flags[3] && health == -1) {
                        objectStates[0] = 1;
                        counts[0]++;

                        eventFlags[65] = true;
                        subStep = -6;
                        dialogActive = true;
                    }

                    // The first time item 12 is held, foundKey is set and the same hint is queued,
                    // which can now show the combine line.
                    if (!foundKey && collected[12] == 1 && !flags[3] && health == -1) {

                        foundKey = true;
                        subStep = -6;
                        dialogActive = true;
                    }

                    // Union of every inspectable zone handled below, so hovering matches them.
                    // Several zones also depend on the facing direction held in player.flip.
                    if ((!player.flip && playerX >= 92 && playerX <= 132 && playerY >= 48 && playerY <= 70 && isStage(5))
                            || (playerX >= 128 && playerX <= 144 && playerY >= 4 && playerY <= 67) || (player.flip
                            && playerX >= 48 && playerX <= 64 && playerY >= 48 && playerY <= 70 && isStage(5)) || (actionCode <= 2 && player.flip
                            && playerX >= 16 && playerX <= 32 && playerY >= 64 && playerY <= 80 && isStage(5)) || (!player.flip
                            && playerX >= 136 && playerX <= 144 && playerY >= 68
                            && playerY <= 87 && isStage(5)) || (player.flip
                            && playerX >= 32 && playerX <= 48 && playerY >= 100 && playerY <= 132 && isStage(5)) || (playerX >= 16 && playerX <= 24 && playerY == 128 && isStage(3)) || (playerX >= 16 && playerX <= 24 && playerY == 80 && isStage(1))
                            || (playerX >= 64 && playerX <= 88 && playerY >= 132 && playerY <= 144 && isStage(1))) {

                        if (hovering && interactMode == 0 && !flags[3] && !eventFlags[46]) {
                            drawSelectIcon(screenGraphics);
                        }
                        hovering = true;
                    } else {
                        hovering = false;
                    }
                    // Same trigger test as in the alternate layout.
                    if ((selectedItem == 0 && player.flip
                            && checkTrigger(36, 44, 256, 280, 5, 4, 0)) || (altMode == 2 && eventFlags[50]
                            && checkTrigger(44, 56, 88, 112, 3, 8, 0)) || (altMode == 2 && eventFlags[50]
                            && checkTrigger(44, 56, 88, 112, 3, 8, 0)) || ((eventFlags[50]
                            && checkTrigger(64, 80, 60, 80, 1, 7, 0)) || (altMode != 2
                            && eventFlags[50] && checkTrigger(68, 88, 88, 112, 3, 8, 0)) || (altMode == 2
                            && eventFlags[50] && checkTrigger(68, 88, 88, 112, 3, 8, 0)))) {
                        drawTargetIcon(screenGraphics);
                    }
                    if (interactMode == 0) {
                        activeIndex = 0;

                    } else if (interactMode != 0) {
                        if (interactMode == 1) {
                            drawState(screenGraphics, 0);

                        } else if (interactMode == 2 && hasItem || eventFlags[70]) {
                            // Item 7 zone, texts 65 and 7. A confirmed interaction (flag 70) takes
                            // the paper scrap, sets flags[3] only on the first take and consumes
                            // flag 70.
                            if ((!player.flip && playerX >= 92
                                    && playerX <= 132 && playerY >= 48 && playerY <= 70 && isStage(5))
                                    || (playerX >= 128 && playerX <= 144 && playerY >= 4 && playerY <= 67)) {
                                loadDialog(65, 1);
                                drawState(screenGraphics, 7);
                                if (messageText == null)
                                    eventFlags[81] = true;
                                loadDialog(7, 2);
                                screenGraphics.drawString(messageText.toString(),
                                        (screenWidth - charCount * charWidth) / 2, 140 + textOffsetY,
                                        Graphics.TOP | Graphics.LEFT);

                                if (eventFlags[70]) {

                                    if (collected[7] == 0) {
                                        flags[3] = true;
                                    }

                                    collected[7] = 1;

                                    message.delete(0, message.length());
                                    message.append("获得小纸片");

                                    eventFlags[70] = false;
                                }

                            } else if (player.flip && playerX >= 48 && playerX <= 64
                                    && playerY >= 48 && playerY <= 70 && isStage(5)) {
                                // Zone with texts 66 and 8, inspection only.
                                loadDialog(66, 1);
                                drawState(screenGraphics, 8);
                                if (messageText == null)
                                    eventFlags[81] = true;
                                loadDialog(8, 2);
                                screenGraphics.drawString(messageText.toString(),
                                        (screenWidth - charCount * charWidth) / 2, 140 + textOffsetY,
                                        Graphics.TOP | Graphics.LEFT);

                            } else if (actionCode <= 2 && player.flip && playerX >= 16
                                    && playerX <= 32 && playerY >= 64 && playerY <= 80 && isStage(5)) {
                                // Zone with texts 68 and 10, active until the fourth visit; a
                                // yes/no prompt appears once dialogStep exceeds 1.
                                loadDialog(68, 1);
                                drawState(screenGraphics, 10);
                                if (messageText == null)
                                    eventFlags[81] = true;
                                loadDialog(10, 2);
                                screenGraphics.drawString(messageText.toString(),
                                        (screenWidth - charCount * charWidth) / 2, 140 + textOffsetY,
                                        Graphics.TOP | Graphics.LEFT);
                                if (dialogStep > 1) {

                                    showHint = true;
                                    drawYesNoDialog(screenGraphics, 50, 60);
                                }

                            } else if (!player.flip && playerX >= 136 && playerX <= 144
                                    && playerY >= 68 && playerY <= 87 && isStage(5)) {
                                // Wall zone, texts 69 and 11. After the wall is broken, the first
                                // line is replaced by the broken-wall text. Confirming on the
                                // second visit opens the wall hint in phase 1, step 900.
                                loadDialog(69, 1);
                                if (eventFlags[21]) {
                                    dialogText.delete(0, dialogText.length());
                                    if (dialogText.length() < 3) {
                                        dialogText.append("打通了的墙壁");
                                    }
                                }
                                drawState(screenGraphics, 11);
                                loadDialog(11, 2);
                                screenGraphics.drawString(messageText.toString(),
                                        (screenWidth - charCount * charWidth) / 2, 140 + textOffsetY,
                                        Graphics.TOP | Graphics.LEFT);

                                if (eventFlags[70] && actionCode == 1) {
                                    dialogActive = true;
                                    phase2 = 1;
                                    subStep = 900;
                                }

                            } else if ((player.flip && playerX >= 32
                                    && playerX <= 48 && playerY >= 100 && playerY <= 132 && isStage(5))
                                    || (playerX >= 16 && playerX <= 24 && playerY == 128
                                    && isStage(3))
                                    || (playerX >= 16 && playerX <= 24
                                    && playerY == 80 && isStage(1))) {
                                // Three spots share item 12, with texts 70 and 12. The message
                                // line is drawn low at 140 for the stage-1 spot and at the top of
                                // the screen otherwise.
                                loadDialog(70, 1);
                                drawState(screenGraphics, 12);
                                if (messageText == null)
                                    eventFlags[81] = true;
                                loadDialog(12, 2);
                                if ((playerX >= 16 && playerX <= 24 && playerY == 80 && isStage(1))) {
                                    screenGraphics.drawString(messageText.toString(),
                                            (screenWidth - charCount * charWidth) / 2,
                                            140 + textOffsetY, Graphics.TOP | Graphics.LEFT);
                                } else {
                                    screenGraphics.drawString(messageText.toString(),
                                            (screenWidth - charCount * charWidth) / 2, 10,
                                            Graphics.TOP | Graphics.LEFT);
                                }

                                // Confirming takes the cigarette butt, on the same rules as the
                                // paper scrap above.
                                if (eventFlags[70]) {
                                    if (collected[12] == 0) {
                                        flags[3] = true;
                                    }

                                    collected[12] = 1;

                                    message.delete(0, message.length());
                                    message.append("获得香烟头");

                                    eventFlags[70] = false;
                                }
                                // On the first inspection, object 3 is marked once, guarded by
                                // flag 68; that state feeds the inventory hint check near the top.
                                if (!eventFlags[68]) {
                                    counts[3]++;
                                    objectStates[3] = 1;

                                    eventFlags[68] = true;
                                }
                            } else if (playerX >= 64 && playerX <= 88
                                    && playerY >= 132 && playerY <= 144 && isStage(1)) {
                                // The door shows locked text 263 while the visit rule or missing
                                // objects 33 and 36 block it, unless flag 9 or object 20 opens it.
                                // For example, cooldown -1 with actionCode 2 stays locked. After
                                // the wall is broken but before object 33, a fixed line says there
                                // is still talking to do. Otherwise the yes/no exit prompt shows.
                                if (((cooldown != 0 && actionCode <= 2)
                                        || (objectStates[36] == 0 && objectStates[33] == 0))
                                        && !eventFlags[9] && objectStates[20] == 0) {
                                    loadDialog(263, 1);
                                    drawState(screenGraphics, 0);

                                } else if (eventFlags[21] && objectStates[33] == 0) {
                                    dialogText = new StringBuffer();
                                    dialogText.append("我还要和兄弟们谈谈");
                                    drawState(screenGraphics, 0);

                                } else {
                                    eventFlags[35] = true;
                                    loadDialog(299, 1);
                                    drawState(screenGraphics, 0);
                                    if (dialogStep >= 0) {
                                        showHint = true;

                                        drawYesNoDialog(screenGraphics, 50, 60);
                                    }
                                }
                                screenGraphics.drawString("门", (screenWidth - charCount * charWidth) / 2, 10,
                                        Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        if (interactMode == 3) {
                            drawState(screenGraphics, 0);
                        }
                    }
                }
                // Drawn on every free-roam frame with the current pickup text.
                showMessage(message);
                break;
        }
        // Exit: flag 35 comes from a door prompt, and flag 34 is set elsewhere. Together they pick
        // scene 12, write 2 into counterBytes at index 2 for the alternate layout or index 4
        // otherwise, and reset the level.
        if (eventFlags[35]) {
            if (eventFlags[34]) {
                nextScene = 12;

                eventFlags[35] = false;
                if (altMode == 2) {
                    counterBytes[2] = 2;
                } else {
                    counterBytes[4] = 2;
                }
                resetLevel();
            }
        }
    }


}
