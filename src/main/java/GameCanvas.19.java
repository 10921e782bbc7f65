/*
 * Draws one scene and runs its per-frame logic. On the first paint after needsInit is set, it
 * bakes a tile map and door-sheet pieces into the off-screen backgroundImage2. Every later call
 * draws that image and then the moving props (a sliding barrier and a ceiling panel), the player,
 * markers and a state machine keyed on phase2. Phase 0 handles hotspots and the dialogs chosen by
 * leaveSceneFlag. Phase 9 is a timed digging minigame, and phase 6 plays the cutscene for its
 * outcome before handing off to phase 2. Static fields (eventFlags, dialogText, messageText,
 * images and Graphics targets) are shared, and screenGraphics must be set before any paint.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public byte pendingAction = -1;
    public int textOffsetY = 0;
    public byte phase = 0;
    public byte subPhase = 0;
    public boolean busy = false;
    public boolean running = false;
    public boolean active = false;
    /**
     * Glyph width in pixels; together with charCount it centres captions: (176 - 9*16)/2 = 16 is
     * the caption x with the defaults.
     */
    public byte charWidth = 16;
    public byte charCount = 9;
    /**
     * Used for text centring and for the clip that drawTileMap restores; paintScene itself clips
     * to a fixed 176x208.
     */
    public static int screenWidth = 176;
    public static int screenHeight = 204;
    public boolean[] flags;
    public int bonus2 = 50;
    public static int currentTrack = -1;
    public static int fadeSpeed = 50;
    /**
     * 208 x 240 is 13 x 15 tiles of 16 px, the grid drawBackground wraps; drawBackground clears a
     * region 200 px larger on each axis.
     */
    public static int boundX = 208;
    public static int boundY = 240;

    /**
     * With tileX and tileY at -1, these defaults give drawTileMap an offset of 0*16 + 16 = 16 px
     * on each axis.
     */
    public int cameraX = -16;
    public int cameraY = -16;
    public int tileX = -1;
    public int tileY = -1;
    /**
     * Wrap point of the ring-buffered background, counted in whole tiles; drawBackground
     * multiplies it by 16.
     */
    public int scrollX = 0;
    public int scrollY = 0;
    public int baseValue = 85;

    public static boolean[] eventFlags;
    public byte[] objectStates;
    public byte[] counts;
    public boolean isFlying = false;
    public static StringBuffer dialogText;
    public static StringBuffer messageText;
    public boolean dialogOpen = false;
    public byte dialogStep = 0;
    public boolean choiceMade = false;
    public byte phase2 = 1;
    public short waitTimer = 123;
    public boolean gameOver = false;
    public short sceneTimer = 0;
    public short subStep = 0;
    public boolean hovering = false;
    public int activeIndex;
    public boolean hasItem = false;
    public byte[] counterBytes;
    public byte leaveSceneFlag;

    /**
     * Minigame countdown, set to 1:30 on the first paint and stepped once every 8 values of
     * frameCounter3.
     */
    public byte secondsLeft;
    public byte minutesLeft;
    /**
     * Dig progress drawn as a bar of up to 60 px; each scoring dig adds 4, so 15 digs reach the
     * required exact 60.
     */
    public byte charmLevel;
    /**
     * Alarm level capped at 60; each scoring dig adds 5 + bonus2/10 (10 with the default bonus2 of
     * 50), and it drains by 1 every 4 counter values.
     */
    public byte alarmLevel;
    /**
     * Top edge of the ceiling panel drawn from doorImage; pushing moves it down in steps of 4 and
     * the full-progress cutscene lifts it.
     */
    public short ceilY;
    /**
     * Left edge of the sliding barrier; pushing left moves it 4 px per frame until it reaches 80.
     */
    public short barrierX;
    public boolean showHint;
    public static int areaWidth;
    public static int areaHeight;
    public static int nextScene = 0;

    public static Graphics screenGraphics;
    public boolean digging;
    public short[][] imageSizes;
    public byte[][] imageFlags;
    public Actor player;
    public Actor effectB;
    public Actor effectF;
    public boolean movingDown;
    public boolean movingLeft;
    public static Image bgImageA;
    public static Image tileImage;
    public static Image overlayImage;
    public int playerX;
    public int playerY;
    public static Image doorImage;
    public int sx;
    public int sy;
    public boolean needsInit;
    /**
     * 1-based indices into a 7-column tile sheet; drawTileMap treats 0 as an empty cell, and
     * paintScene drops the array after baking.
     */
    public byte[][] tileMap;
    public static Graphics bufferGraphics;
    public static Image backgroundImage2;
    public boolean doorOpened;
    /**
     * Only read here, through modulo tests; paintScene never advances it.
     */
    public static long frameCounter3;

    /**
     * Paints one frame. It returns early only once the other-outcome cutscene reaches its speech
     * stage, and that return skips the scene-change check at the end.
     */
    public final void paintScene() {
        try {
            // One-time build: reset the timer and player position, load the map, then bake
            // everything static into backgroundImage2 so each later frame needs one drawImage.
            if (needsInit) {
                releaseImages();
                this.waitTimer = 52;
                createBuffer();
                this.minutesLeft = 1;
                this.secondsLeft = 30;
                areaWidth = 176;
                areaHeight = 208;
                this.playerX = 64;
                this.playerY = 144;
                this.sx = 0;
                this.sy = 0;
                loadMap(2, 2217, 13, 11, 980, 8, 2, 9, 4);
                // The whole buffer is cleared to black first, so any area the tiles do not cover
                // stays black.
                bufferGraphics.setClip(0, 0, backgroundImage2.getWidth(), backgroundImage2.getHeight());
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(0, 0, backgroundImage2.getWidth(), backgroundImage2.getHeight());
                // The sheet is loaded only if absent and released after baking, so it holds memory
                // only during the build.
                if (tileImage == null) {
                    tileImage = Image.createImage("/res/pic/7.png");
                }
                // render the tile map into the off-screen background
                for (int row = 0; row < 13; ++row) {
                    for (int col = 0; col < 11; ++col) {
                        // Each cell is clipped to 16x16 and the sheet is shifted so the wanted
                        // tile lands in it: tile v comes from sheet column (v-1)%7 and row
                        // (v-1)/7, so v = 9 gives column 1, row 1. Anchor 20 is TOP|LEFT.
                        bufferGraphics.setClip(col * 16, row * 16, 16, 16);
                        bufferGraphics.drawImage(tileImage, (tileMap[row][col] - 1) % 7 * -16 + col * 16, (tileMap[row][col] - 1) / 7 * -16 + row * 16, 20);
                    }
                }
                // the last map row is repeated one tile lower
                for (int col = 0; col < 11; ++col) {
                    // The clip is one row below row 12 while the sheet keeps row 12's origin at
                    // 192, so each cell shows the sheet tile directly beneath that row's tile; for
                    // v = 3 that is sheet row 1, column 2.
                    bufferGraphics.setClip(col * 16, 208, 16, 16);
                    bufferGraphics.drawImage(tileImage, (tileMap[12][col] - 1) % 7 * -16 + col * 16, (tileMap[12][col] - 1) / 7 * -16 + 192, 20);
                }
                // The next build calls loadMap again before the map is read.
                this.tileMap = (byte[][]) null;
                tileImage = null;
                if (doorImage == null) {
                    doorImage = Image.createImage("/res/pic/9.png");
                }
                // Each clip chooses a target window and the negative image offset chooses the
                // source: clip (16,16) with the image at (-80,-48) copies the sheet area starting
                // at (96,64).
                bufferGraphics.setClip(16, 16, 16, 32);
                bufferGraphics.drawImage(doorImage, -80, -48, 20);
                bufferGraphics.setClip(16, 32, 16, 32);
                bufferGraphics.drawImage(doorImage, -80, -32, 20);
                bufferGraphics.setClip(32, 32, 16, 32);
                bufferGraphics.drawImage(doorImage, -64, -32, 20);
                bufferGraphics.setClip(64, 39, 15, 25);
                bufferGraphics.drawImage(doorImage, 15, -80, 20);
                bufferGraphics.setClip(80, 39, 15, 25);
                bufferGraphics.drawImage(doorImage, 31, -80, 20);
                bufferGraphics.setClip(64, 55, 15, 25);
                bufferGraphics.drawImage(doorImage, 15, -64, 20);
                bufferGraphics.setClip(64, 71, 15, 25);
                bufferGraphics.drawImage(doorImage, 15, -48, 20);
                bufferGraphics.setClip(112, 39, 15, 25);
                bufferGraphics.drawImage(doorImage, 63, -80, 20);
                bufferGraphics.setClip(96, 48, 16, 16);
                bufferGraphics.drawImage(doorImage, 64, -96, 20);
                bufferGraphics.setClip(96, 96, 16, 16);
                bufferGraphics.drawImage(doorImage, 64, -48, 20);
                GameAssets.sprites[10] = Image.createImage("/res/pic/10.png");
                this.player.setSequence(3);
                enterScene(1);
                // Cleared last, so an exception during the build leaves needsInit set and the
                // build runs again on the next paint.
                this.needsInit = false;
            }
        } catch (Exception ex) {
            // Build failures are only logged; the frame is still painted with whatever was built.
            ex.printStackTrace();
            System.out.println("25");
        }

        this.screenGraphics.setColor(16777215);
        this.screenGraphics.fillRect(0, 0, 176, 208);
        if (this.isFlying) {
            // While isFlying is set, only drawSaveDialog runs and the scene logic is frozen.
            this.drawSaveDialog();
        } else {
            // Ceiling push: the player is in x 16..32, overlaps the panel vertically (playerY <
            // ceilY < playerY + 32) and is moving down; the panel drops 4 px per frame and stops
            // once ceilY is 112 or more.
            if (this.playerX >= 16 && this.playerX <= 32 && this.playerY + 32 > this.ceilY && this.playerY < this.ceilY && this.movingDown) {
                if (this.ceilY < 112) {
                    this.ceilY += 4;
                }
            } else if (!eventFlags[31] && this.playerY >= 48 && this.playerY <= 52 && this.playerX <= this.barrierX + 16 && this.playerX + 16 >= this.barrierX + 16 && this.movingLeft) {
                // Barrier push, while eventFlags[31] is clear: the player is in the 48..52 row
                // band, the barrier's right edge (barrierX + 16) lies within the player's 16 px
                // span, and the player is moving left. At 80 the push ends, the player switches to
                // sequence 5 and eventFlags[46] records the opening.
                if (this.barrierX > 80) {
                    this.barrierX -= 4;
                } else {
                    this.movingLeft = false;
                    this.player.setSequence(5);
                    this.doorOpened = true;
                    eventFlags[46] = true;
                }
            }
            // These table entries are rewritten on every frame, so other values set for them do
            // not last while this scene paints.
            this.imageSizes[6][0] = 16;
            this.imageSizes[6][1] = 48;
            this.imageFlags[7][0] = 4;
            this.imageFlags[7][1] = 2;
            this.imageFlags[7][2] = 6;
            this.imageFlags[7][3] = 1;
            this.imageSizes[7][0] = 16;
            this.imageSizes[7][1] = 16;
            this.imageFlags[8][0] = 6;
            this.imageFlags[8][1] = 6;
            this.imageFlags[8][2] = 7;
            this.imageFlags[8][3] = 1;
            this.screenGraphics.drawImage(backgroundImage2, -this.sx, -this.sy, 20);
            try {
                // Reloaded if null, because this frame draws the moving props from it.
                if (doorImage == null) {
                    doorImage = Image.createImage("/res/pic/9.png");
                }
            } catch (Exception ex) {
                System.out.println("v600---1");
            }

            // The image origin follows barrierX, so the 16x16 source window stays fixed at sheet
            // (32,144) while the piece slides; for example, barrierX 100 puts the image at x 68.
            this.screenGraphics.setClip(this.barrierX, 64, 16, 16);
            this.screenGraphics.drawImage(doorImage, this.barrierX - 32, -80, 20);
            this.screenGraphics.setClip(80, 71, 15, 25);
            this.screenGraphics.drawImage(doorImage, 31, -48, 20);
            // Clip and image both track ceilY, so the 31x65 source at sheet (65,119) moves as one
            // panel.
            this.screenGraphics.setClip(16, this.ceilY, 31, 65);
            this.screenGraphics.drawImage(doorImage, -49, this.ceilY - 119, 20);
            this.screenGraphics.setClip(0, 0, 176, 208);
            if (eventFlags[46] && !eventFlags[31]) {
                this.drawPickupMessage(this.screenGraphics, 18, 50);
            }

            // World to screen: subtract the scroll, then shift 8 px right and 32 px down.
            this.player.setPosition(this.playerX - this.sx + 8, 32 + this.playerY - this.sy);
            // The player is hidden during the minigame (phase2 9) and during the first 32 frames
            // of the full-progress cutscene, which positions and draws the sprite itself from
            // frame 32.
            if (this.phase2 != 9 && (this.phase2 != 6 || this.charmLevel != 60 || this.alarmLevel >= 60 || this.sceneTimer < 32)) {
                player.draw();
            }

            // When the player is above the panel's top edge, the panel is drawn again over the
            // sprite so the player appears behind it.
            if (this.playerY < this.ceilY) {
                this.screenGraphics.setClip(16, this.ceilY, 31, 65);
                this.screenGraphics.drawImage(doorImage, -49, this.ceilY - 119, 20);
                this.screenGraphics.setClip(0, 0, 176, 208);
            }

            this.screenGraphics.setClip(0, 0, 176, 208);
            if (this.phase2 == 9) {
                this.effectF.draw();
            }

            if (this.phase2 != 9) {
                this.drawBlinkCursor(this.screenGraphics, 8, 120, 48);
            }

            // This marker shows only while objectStates[41] is 0 and eventFlags[29] is clear; the
            // next one uses objectStates[20] and eventFlags[9] in the same way.
            if (objectStates[41] == 0 && !eventFlags[29]) {
                this.drawBlinkCursor(this.screenGraphics, 104, 78, 58);
            }

            if (objectStates[20] == 0 && !eventFlags[9]) {
                this.drawBlinkCursor(this.screenGraphics, 136, 56, 68);
            }

            this.screenGraphics.setClip(0, 0, 176, 208);
            switch (this.phase2) {
                case 0:
                    if (eventFlags[46]) {
                        this.drawPickupMessage(this.screenGraphics, 18, 50);
                    }

                    // Four hotspots, each an x/y box plus a stage test, with the first and third
                    // also needing player.flip: (48..52, 89..136) stage 5, (124..136, 28..48)
                    // stage 3, (16..20, 89..96) stage 5, and (64..88, 132..144) stage 1.
                    if (this.player.flip && this.playerX >= 48 && this.playerX <= 52 && this.playerY >= 89 && this.playerY <= 136 && this.isStage(5) || this.playerX >= 124 && this.playerX <= 136 && this.playerY >= 28 && this.playerY <= 48 && this.isStage(3) || this.player.flip && this.playerX >= 16 && this.playerX <= 20 && this.playerY >= 89 && this.playerY <= 96 && this.isStage(5) || this.playerX >= 64 && this.playerX <= 88 && this.playerY >= 132 && this.playerY <= 144 && this.isStage(1)) {
                        // hovering still holds the previous frame's value here and is set only
                        // afterwards, so the select icon first appears on the second frame spent
                        // inside a hotspot.
                        if (this.hovering && this.leaveSceneFlag == 0 && !flags[3] && !eventFlags[46]) {
                            this.drawSelectIcon(this.screenGraphics);
                        }

                        this.hovering = true;
                    } else {
                        this.hovering = false;
                    }

                    // leaveSceneFlag picks the mode: 0 resets activeIndex, 1 and 3 draw state 0,
                    // and the remaining branch shows the dialog for the hotspot the player stands
                    // in.
                    if (this.leaveSceneFlag == 0) {
                        this.activeIndex = 0;
                    } else if (this.leaveSceneFlag != 0) {
                        if (this.leaveSceneFlag == 1) {
                            this.drawState(this.screenGraphics, 0);
                        } else if (this.leaveSceneFlag == 2 && this.hasItem || eventFlags[70]) {
                            // The boxes are tested in the same order as above, so the first match
                            // decides which dialog is built.
                            if (this.player.flip && this.playerX >= 48 && this.playerX <= 52 && this.playerY >= 89 && this.playerY <= 136 && this.isStage(5)) {
                                this.loadDialog(88, 1);
                                this.drawState(this.screenGraphics, 30);
                                // eventFlags[81] records that messageText was still null after the
                                // first loadDialog call.
                                if (messageText == null) {
                                    eventFlags[81] = true;
                                }

                                this.loadDialog(30, 2);
                                this.screenGraphics.drawString(messageText.toString(), (screenWidth - charCount * charWidth) / 2, 10, 20);
                            } else if (!eventFlags[29] && this.playerX >= 124 && this.playerX <= 136 && this.playerY >= 28 && this.playerY <= 48 && this.isStage(3)) {
                                this.loadDialog(90, 1);
                                this.drawState(this.screenGraphics, 32);
                                if (messageText == null) {
                                    eventFlags[81] = true;
                                }

                                this.loadDialog(32, 2);
                                // This caption is placed at y 140 plus textOffsetY rather than on
                                // the top line at y 10.
                                this.screenGraphics.drawString(messageText.toString(), (screenWidth - this.charCount * charWidth) / 2, 140 + this.textOffsetY, 20);
                            } else if (eventFlags[29] && this.playerX >= 124 && this.playerX <= 136 && this.playerY >= 28 && this.playerY <= 48 && this.isStage(3)) {
                                this.loadDialog(91, 1);
                                // The length bound means the suffix is appended on one frame only:
                                // after that the buffer is past the bound and later frames skip
                                // it. It is appended only while objectStates[20] is 0.
                                if (dialogText.length() < 22 && objectStates[20] == 0) {
                                    dialogText.append("。如果有一双绝缘手套就好办了");
                                }

                                this.drawState(this.screenGraphics, 32);
                                if (messageText == null) {
                                    eventFlags[81] = true;
                                }

                                this.loadDialog(32, 2);
                                this.screenGraphics.drawString(messageText.toString(), (screenWidth - this.charCount * charWidth) / 2, 140 + this.textOffsetY, 20);
                            } else if (this.player.flip && this.playerX >= 16 && this.playerX <= 20 && this.playerY >= 89 && this.playerY <= 96 && this.isStage(5)) {
                                eventFlags[30] = true;
                                this.loadDialog(89, 1);
                                if (dialogText.length() <= 31) {
                                    dialogText.append("。如果能将这间屋子和我的房间打通的话，对我的逃跑将非常有利");
                                }

                                // Once eventFlags[9] is set, the buffer is emptied first, so the
                                // length test always passes and the text is replaced rather than
                                // extended.
                                if (eventFlags[9]) {
                                    dialogText.delete(0, dialogText.length());
                                    if (dialogText.length() < 3) {
                                        dialogText.append("我的私人密洞");
                                    }
                                }

                                this.drawState(this.screenGraphics, 31);
                                if (messageText == null) {
                                    eventFlags[81] = true;
                                }

                                this.loadDialog(31, 2);
                                this.screenGraphics.drawString(messageText.toString(), (screenWidth - charCount * charWidth) / 2, 10, 20);
                            } else if (this.playerX >= 64 && this.playerX <= 88 && this.playerY >= 132 && this.playerY <= 144 && this.isStage(1)) {
                                // This hotspot sets eventFlags[35]; if eventFlags[34] is also set,
                                // the end of this method queues scene 12.
                                eventFlags[35] = true;
                                this.loadDialog(299, 1);
                                this.drawState(this.screenGraphics, 0);
                                if (dialogStep >= 0) {
                                    this.showHint = true;
                                    this.drawYesNoDialog(this.screenGraphics, 50, 60);
                                }

                                this.screenGraphics.drawString("门", (screenWidth - charCount * charWidth) / 2, 10, 20);
                            }
                        } else if (this.leaveSceneFlag == 3) {
                            this.drawState(this.screenGraphics, 0);
                        }
                    }
                    break;
                case 2:
                    this.drawIntroScroll(116, this.screenGraphics);
                    break;
                case 6:
                    // Set on every frame of this phase; phase 9 clears it when a dig animation
                    // finishes.
                    this.digging = true;
                    // Full progress with the alarm below 60. The states of object 20 and
                    // eventFlags[9] are written on every frame of this cutscene.
                    if (this.charmLevel == 60 && this.alarmLevel < 60) {
                        this.objectStates[20] = 0;
                        this.counts[20] = 0;
                        eventFlags[9] = true;

                        // Scripted walk keyed on sceneTimer, 4 px per frame: frames 11-19 go right
                        // 36 px, 20-31 down 48, 32-37 left 24, 38-42 up 20 with the ceiling panel
                        // rising alongside, and 43-52 right 40. Frame 10 only turns the player.
                        if (this.sceneTimer == 0) {
                            this.player.setSequence(5);
                        } else if (this.sceneTimer == 10) {
                            this.player.setSequence(4);
                            this.player.flip = false;
                        } else if (this.sceneTimer > 10 && this.sceneTimer < 20) {
                            this.playerX += 4;
                        } else if (this.sceneTimer >= 20 && this.sceneTimer < 32) {
                            if (this.sceneTimer == 20) {
                                this.player.setSequence(0);
                            }

                            this.playerY += 4;
                        } else if (this.sceneTimer >= 32 && this.sceneTimer < 38) {
                            if (this.sceneTimer == 32) {
                                this.player.setSequence(4);
                            }

                            this.player.flip = true;
                            this.playerX -= 4;
                        } else if (this.sceneTimer >= 38 && this.sceneTimer < 43) {
                            if (this.sceneTimer == 38) {
                                this.player.setSequence(2);
                            }

                            this.playerY -= 4;
                            this.ceilY -= 4;
                        } else if (this.sceneTimer >= 43 && this.sceneTimer < 53) {
                            if (this.sceneTimer == 43) {
                                this.player.setSequence(4);
                                this.player.flip = false;
                            }

                            this.playerX += 4;
                            if (this.sceneTimer == 52) {
                                this.player.setSequence(5);
                            }
                        }

                        // From frame 32, the sprite is repositioned from the updated coordinates
                        // and drawn here.
                        if (this.sceneTimer >= 32) {
                            this.player.setPosition(this.playerX - this.sx + 8, 32 + this.playerY - this.sy);
                            if (this.leaveSceneFlag == 0) {
                                this.player.draw();
                            }
                        }

                        // Frame 53 opens the text, and the cutscene stays there until dialogOpen
                        // is cleared.
                        if (this.sceneTimer == 53) {
                            this.dialogOpen = true;
                        }

                        if (this.dialogOpen) {
                            this.loadIntroText(101);
                            // The same length-bound guard stops the suffix from being appended
                            // again on later frames.
                            if (dialogText.length() < 85) {
                                dialogText.append("，长老派朝拜的海报是个不错的选择");
                            }

                            this.drawPictureScene(2, 100, 60, this.screenGraphics);
                        } else if (!this.dialogOpen && this.sceneTimer > 53) {
                            // After the text closes past frame 53, all dialog and item state is
                            // reset, dialogText is released and the scene moves to phase 2.
                            this.hasItem = false;
                            eventFlags[70] = false;
                            this.leaveSceneFlag = 0;
                            this.dialogStep = 0;
                            this.choiceMade = false;
                            this.dialogOpen = false;
                            this.gameOver = false;
                            this.phase2 = 2;
                            dialogText = null;
                        }

                        ++this.sceneTimer;
                    } else {
                        // Other outcome (alarm full or time up): the countdown and both bars are
                        // zeroed, and effectB starts at (88,176).
                        this.secondsLeft = 0;
                        this.minutesLeft = 0;
                        this.charmLevel = 0;
                        this.alarmLevel = 0;
                        if (this.sceneTimer == 0) {
                            this.player.setSequence(5);
                            this.effectB.setSequence(3);
                            this.effectB.setPosition(88, 176);
                        } else if (this.sceneTimer >= 10 && this.sceneTimer < 24) {
                            // Frames 10-23 move it up 4 px per frame, from y 172 on frame 10 to y
                            // 120 on frame 23.
                            if (this.sceneTimer == 10) {
                                this.effectB.setSequence(2);
                            }

                            this.effectB.setPosition(88, 176 - (this.sceneTimer - 9) * 4);
                        } else if (this.sceneTimer >= 24 && this.sceneTimer <= 33) {
                            // Frames 24-33 move it left along y 120, flipped, from x 92 on frame
                            // 24 to x 56 on frame 33, switching to sequence 5 on the last of these
                            // frames.
                            if (this.sceneTimer == 24) {
                                this.effectB.setSequence(4);
                            }

                            this.effectB.flip = true;
                            this.effectB.setPosition(88 - (this.sceneTimer - 25) * 4, 120);
                            if (this.sceneTimer == 33) {
                                this.effectB.setSequence(5);
                            }
                        }

                        ++this.sceneTimer;
                        this.effectB.draw();
                        // subStep -300 marks the speech stage; from then on every frame ends in
                        // showSpeech and returns.
                        if (this.subStep == -300) {
                            this.showSpeech(2, 11);
                            return;
                        }

                        // After frame 50 the speech stage is armed, and showSpeech starts on the
                        // following frame.
                        if (this.sceneTimer > 50) {
                            this.dialogOpen = true;
                            this.subStep = -300;
                        }
                    }
                    break;
                case 9:
                    // The overlay and cached images are dropped, and collection is requested, on
                    // every minigame frame before sprite 18 is ensured.
                    if (overlayImage != null) {
                        overlayImage = null;
                    }

                    this.clearImageCache();
                    System.gc();

                    try {
                        if (GameAssets.sprites[18] == null) {
                            GameAssets.sprites[18] = Image.createImage("/res/pic/18.png");
                        }
                    } catch (Exception ex) {
                        System.out.println("v600---1");
                    }

                    ++this.sceneTimer;
                    // The rules card is shown while the incremented sceneTimer is below 20; the
                    // countdown and scoring only start at 20.
                    if (this.sceneTimer < 20) {
                        this.screenGraphics.setClip(0, 0, 176, 208);
                        this.drawBorderGrid(10, 10, 10, 10, this.screenGraphics);
                        this.screenGraphics.setClip(0, 0, 176, 208);
                        this.drawOutlinedString(this.screenGraphics, "挖墙壁游戏", 53, 21, 11241774, 16777215, 20);
                        this.drawOutlinedString(this.screenGraphics, "红色警戒条充满", 32, 42, 2327523, 16777215, 20);
                        this.drawOutlinedString(this.screenGraphics, "则游戏失败。脚", 32, 58, 2327523, 16777215, 20);
                        this.drawOutlinedString(this.screenGraphics, "步声大增长越快", 32, 74, 2327523, 16777215, 20);
                        this.drawOutlinedString(this.screenGraphics, "但会随时间减少", 32, 90, 2327523, 16777215, 20);
                        this.drawOutlinedString(this.screenGraphics, "黄色进度条，充", 32, 106, 2327523, 16777215, 20);
                        this.drawOutlinedString(this.screenGraphics, "满则游戏胜利。", 32, 122, 2327523, 16777215, 20);
                        this.drawOutlinedString(this.screenGraphics, "游戏限时九十秒", 32, 138, 2327523, 16777215, 20);
                    }

                    this.screenGraphics.setClip(0, 0, 176, 208);
                    this.screenGraphics.setColor(16776960);
                    // The yellow progress bar grows down from y 100 by charmLevel px, and the red
                    // alarm bar grows right from x 50 by alarmLevel px; both outlines are 60 px,
                    // matching the caps.
                    this.screenGraphics.drawRect(5, 100, 4, 60);
                    this.screenGraphics.fillRect(5, 100, 4, this.charmLevel);
                    this.screenGraphics.setColor(16711680);
                    this.screenGraphics.drawRect(50, 170, 60, 4);
                    this.screenGraphics.fillRect(50, 170, this.alarmLevel, 4);
                    if (this.sceneTimer >= 20) {
                        this.drawOutlinedString(this.screenGraphics, "倒计时", 0, 0, 16711680, 16777215, 20);

                        // Seconds under 10 get a leading zero, so 1 minute 5 seconds prints as
                        // 1:05.
                        if (this.secondsLeft < 10) {
                            this.drawOutlinedString(this.screenGraphics, (new StringBuffer()).append(this.minutesLeft).append(":").append(0).append(this.secondsLeft).toString(), 50, 0, 16711680, 16776960, 20);
                        } else {
                            this.drawOutlinedString(this.screenGraphics, (new StringBuffer()).append(this.minutesLeft).append(":").append(this.secondsLeft).toString(), 50, 0, 16711680, 16776960, 20);
                        }

                        // One second passes per 8 counter values, paused while flags[4] is set.
                        // Reaching 0 with minutes left rolls straight to 59 in the same step, so
                        // 1:01 is followed by 0:59; at 0:00 both values stay clamped at zero.
                        if (frameCounter3 % 8L == 0L) {
                            if (!flags[4]) {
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

                    // The alarm drains by 1 per 4 counter values unless flags[10] or flags[4] is
                    // set.
                    if (this.alarmLevel > 0 && frameCounter3 % 4L == 0L && !flags[10] && !flags[4]) {
                        --this.alarmLevel;
                    }

                    // A finished animation scores only if it was sequence 4: progress goes up by 4
                    // and, unless flags[2] is set, the alarm goes up by 5 + bonus2/10, then is
                    // clamped to 60.
                    if (this.effectF.finished && this.sceneTimer >= 20) {
                        this.digging = false;
                        if (this.effectF.sequence == 4) {
                            this.charmLevel += 4;
                        }

                        if (!flags[2] && this.effectF.sequence == 4) {
                            this.alarmLevel += 5 + this.bonus2 / 10;
                        }

                        if (this.alarmLevel >= 60) {
                            this.alarmLevel = 60;
                        }
                    }

                    if (!this.digging) {
                        this.effectF.setSequence(4);
                    }

                    // Both outcomes move to phase 6 with sceneTimer reset; case 6 repeats the
                    // progress test to choose which cutscene plays.
                    if (this.charmLevel == 60 && this.alarmLevel < 60) {
                        eventFlags[28] = false;
                        this.phase2 = 6;
                        this.gameOver = true;
                        this.sceneTimer = 0;
                    } else if (this.alarmLevel >= 60 || this.secondsLeft == 0 && this.minutesLeft == 0) {
                        eventFlags[28] = false;
                        this.phase2 = 6;
                        this.gameOver = true;
                        this.sceneTimer = 0;
                    }

                    // The dig effect sits 16 px to the right of where the player sprite would be
                    // drawn.
                    this.effectF.setPosition(this.playerX - this.sx + 24, 32 + this.playerY - this.sy);
                    break;
                default:
                    break;
            }

            // Once both flags are set, scene 12 is queued and eventFlags[35] is cleared, so this
            // runs only once per setting.
            if (eventFlags[35] && eventFlags[34]) {
                nextScene = 12;
                eventFlags[35] = false;
                counterBytes[5] = 2;
                this.resetLevel();
            }
        }
    }



}
