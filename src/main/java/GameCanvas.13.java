/*
 * Draws one room of the game on an MIDP Canvas. When needsInit is set, the first frame builds the
 * scene into bufferGraphics from tileMap and two image sheets. Every frame then draws
 * backgroundImage2 at the camera offset, a sliding panel, the player sprite and blinking markers.
 * phase2 picks the overlay: in state 0 the player position is matched against a table of
 * interaction areas to drive a select icon, item text, pickups and a door prompt; state 9 draws
 * the passwordInput entry screen; states 1 and 2 show intro text. Progress is kept in public flag
 * and byte arrays at fixed indices, which renderFrame both reads and writes, so screenGraphics,
 * bufferGraphics and those arrays must be assigned before the first call.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All fields are public, and each fixed index in the flag and byte arrays works as a state slot;
 * its meaning comes only from where it is read and written.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public byte pendingAction = -1;
    public int textOffsetY = 0;
    public byte phase = 0;
    public byte subPhase = 0;
    public boolean paused2 = false;
    public boolean busy = false;
    public boolean running = false;
    /**
     * charWidth and charCount centre the dialog lines: (screenWidth - charCount * charWidth) / 2 =
     * (176 - 144) / 2 = 16.
     */
    public byte charWidth = 16;
    public byte charCount = 9;
    public static int screenWidth = 176;
    /**
     * screenHeight is 204 while the fills and clips in renderFrame use 208; the soft-key labels
     * are placed 22 px above screenHeight.
     */
    public static int screenHeight = 204;
    public boolean[] flags;
    public StringBuffer message = new StringBuffer();
    public int cameraY = -16;
    public static boolean[] achievements;
    public static boolean[] eventFlags;
    public static boolean[] bonusFlags;
    public byte[] collected;
    public byte[] objectStates;
    public byte[] counts;
    public static StringBuffer dialogText;
    public static StringBuffer messageText;
    public boolean dialogActive = false;
    public byte dialogStep = 0;
    public boolean choiceMade = false;
    public byte phase2 = 1;
    /**
     * sceneTimer is the horizontal offset of the sliding panel, from 0 to 16; at 16 the slide ends
     * and imageFlags[10][0] is set.
     */
    public short sceneTimer = 0;
    public short subStep = 0;
    /**
     * Recomputed every frame in phase2 0 from the interaction table; it decides whether the select
     * icon is drawn.
     */
    public boolean hovering = false;
    public int activeIndex;
    public boolean hasItem = false;
    public byte[] counterBytes;
    public byte interactMode;
    public StringBuffer passwordInput;
    public boolean showHint;
    public static int areaWidth;
    public static int areaHeight;
    public static int nextScene = 0;
    public static Graphics screenGraphics;
    public byte[][] imageFlags;
    public Sprite player;
    public static Image tileImage;
    public int playerX;
    public int playerY;
    public static Image doorImage;
    public int cameraX2;
    public int cameraY2;
    public boolean needsInit;
    public byte[][] tileMap;
    public static Graphics bufferGraphics;
    public static Image backgroundImage2;
    /**
     * The panel slide advances only on frames where this counter is a multiple of 5.
     */
    public static long frameCounter3;

    public final void renderFrame() {
        try {
            if (needsInit) {
                releaseImages();
                this.player.setSequence(1);
                createBuffer();
                // The room is 176 by 208, and the player starts at (144,112) with the camera at
                // the origin; the loops below read tileMap as 13 rows of 11 one-based tile numbers
                // after loadMap.
                areaWidth = 176;
                areaHeight = 208;
                this.playerX = 144;
                this.playerY = 112;
                this.cameraX2 = 0;
                this.cameraY2 = 0;
                loadMap(0, 1216, 13, 11, 512, 8, 2, 11, 4);
                // tileImage is loaded only when absent and is dropped at the end of setup, so it
                // is held only while the scene is built.
                if (tileImage == null) {
                    tileImage = Image.createImage("/res/pic/7.png");
                }
                // Draw 13x11 tiles at stride 16.
                for (int objectY = 0; objectY < 13; objectY++) {
                    for (int pictureId = 0; pictureId < 11; pictureId++) {
                        bufferGraphics.setClip(pictureId * 16, objectY * 16, 16, 16);
                        // Tile t sits in a sheet seven tiles wide: the sheet is shifted left by
                        // ((t-1)%7)*16 and up by ((t-1)/7)*16, so the 16x16 clip shows that tile.
                        // For t = 9 the shift is (16,16). Anchor 20 is TOP|LEFT.
                        bufferGraphics.drawImage(tileImage, (pictureId * 16) - ((tileMap[objectY][pictureId] - 1) % 7 * 16), (objectY * 16) - ((tileMap[objectY][pictureId] - 1) / 7 * 16), 20);
                    }
                }
                for (int pictureId = 0; pictureId < 11; pictureId++) {
                    bufferGraphics.setClip(pictureId * 16, 208, 16, 16);
                    // The last map row is drawn again at y 208 with the sheet placed at 192, so
                    // each clip shows the sheet tile one row below the one that tileMap[12] names.
                    bufferGraphics.drawImage(tileImage, (pictureId * 16) - ((tileMap[12][pictureId] - 1) % 7 * 16), 192 - ((tileMap[12][pictureId] - 1) / 7 * 16), 20);
                }
                // Overwrites the tile at (96,32) with the sheet tile at (80,0).
                bufferGraphics.setClip(96, 32, 16, 16);
                bufferGraphics.drawImage(tileImage, 16, 32, 20);
                tileImage = null;
                if (doorImage == null) {
                    doorImage = Image.createImage("/res/pic/9.png");
                }
                // Copies the 48x64 region at (0,64) of doorImage to (32,16), then the 16x16 region
                // at (32,128) to (80,0).
                bufferGraphics.setClip(32, 16, 48, 64);
                bufferGraphics.drawImage(doorImage, 32, -48, 20);
                bufferGraphics.setClip(80, 0, 16, 16);
                bufferGraphics.drawImage(doorImage, 48, -128, 20);
                // Nothing after setup reads tileMap.
                this.tileMap = (byte[][]) null;
                GameAssets.sprites[10] = Image.createImage("/res/pic/10.png");
                enterScene(1);
                this.needsInit = false;
            }
        } catch (Exception ex) {
            // A failure anywhere in setup is printed with a marker and drawing goes on. needsInit
            // is cleared only after every step has succeeded, so setup runs again on the next
            // frame.
            Exception e = ex;
            e.printStackTrace();
            System.out.println("19");
        }
        // The white fill shows wherever the camera-shifted background doesn't cover the 176x208
        // area.
        screenGraphics.setColor(0xFFFFFF);
        screenGraphics.fillRect(0, 0, 176, 208);
        screenGraphics.drawImage(backgroundImage2, 0 - this.cameraX2, 0 - this.cameraY2, 20);
        // While eventFlags[4] is set, the panel moves one pixel every fifth frame unless flags[4]
        // holds it, and after 16 steps (80 frames) the flag is cleared. bonusFlags[1] records that
        // the slide began, so later frames put the panel straight at 16.
        if (eventFlags[4]) {
            bonusFlags[1] = true;
            if (frameCounter3 % 5L == 0 && !flags[4]) {
                sceneTimer++;
            }
            if (sceneTimer == 16) {
                eventFlags[4] = false;
            }
        } else if (bonusFlags[1]) {
            sceneTimer = 16;
        }
        // The panel is the 48x64 region at (0,64) of doorImage, drawn at x 96 + sceneTimer. The
        // clip is then reset so later drawing isn't cut to it.
        screenGraphics.setClip(0 + 96 + sceneTimer - 0, 0 + 16 - 0, 48, 64);
        screenGraphics.drawImage(doorImage, 0 + 96 + sceneTimer - 0, -48, 20);
        screenGraphics.setClip(0, 0, 176, 208);
        if (sceneTimer >= 16) {
            imageFlags[10][0] = 7;
        }
        // With the camera at the origin, the start position (144,112) puts the sprite at
        // (152,144).
        this.player.setPosition((this.playerX - this.cameraX2) + 8, 32 + (this.playerY - this.cameraY2));
        this.player.draw();
        if (eventFlags[46]) {
            drawPickupMessage(screenGraphics, 18, 50);
        }
        // Each marker stays until its pickup below sets objectStates[22] or objectStates[10]; the
        // third marker shows only while the panel hasn't moved.
        if (objectStates[22] == 0) {
            drawBlinkCursor(screenGraphics, 54, 64, 48);
        }
        if (objectStates[10] == 0 && objectStates[12] == 0) {
            drawBlinkCursor(screenGraphics, 120, 64, 58);
        }
        if (sceneTimer == 0) {
            drawBlinkCursor(screenGraphics, 88, 16, 68);
        }
        switch (phase2) {
            case 0:
                // interaction areas: x min, x max, y min, y max, check type, then dialog data
                short[][] collision = {{0x20, 0x34, 0x30, 0x34, 0x00, 'k', '1', 0x01, 0x82},
                        {0x68, 0x80, 0x30, 0x34, 0x00, 'l', '2', 0x01, 0x82},
                        {0x48, 0x54, 0x00, 0x24, 0x00, 'm', '3', 0x01, 0x82},
                        {0x90, 0x90, 0x4C, 0x64, 0x03}, // 门
                };
                // Scans the areas in order and stops at the first one that holds the player and
                // passes its check, leaving i at that index. An area whose check fails clears
                // hovering but the scan goes on, and when nothing matches i ends equal to
                // collision.length. For example, the player at (36,50) lies inside area 0.
                int i = 0;
                while (i < collision.length) {
                    if (playerX >= collision[i][0] && playerX <= collision[i][1]) {
                        if (playerY >= collision[i][2] && playerY <= collision[i][3]) {
                            // Check types 0 and 1 need isStage(3) or isStage(1); types 2 and 3
                            // need isStage(5) with player.flip true or false respectively.
                            if (collision[i][4] == 0) {
                                if (isStage(3)) {
                                    hovering = true;
                                    break;
                                } else {
                                    hovering = false;
                                }
                            } else if (collision[i][4] == 1) {
                                if (isStage(1)) {
                                    hovering = true;
                                    break;
                                } else {
                                    hovering = false;
                                }
                            } else if (collision[i][4] == 2) {
                                if (isStage(5) && player.flip) {
                                    hovering = true;
                                    break;
                                } else {
                                    hovering = false;
                                }
                            } else if (collision[i][4] == 3) {
                                if (isStage(5) && !player.flip) {
                                    hovering = true;
                                    break;
                                } else {
                                    hovering = false;
                                }
                            }
                        }
                    }
                    i++;
                }
                // Once the panel has fully slid, the strip x 92..100, y 0..52 also sets hovering.
                // i still equals collision.length here, so the icon is drawn for this strip and
                // the check below then clears hovering.
                if (sceneTimer == 16 && playerX >= 92 && playerX <= 100 && playerY >= 0 && playerY <= 52 && isStage(3)) {
                    hovering = true;
                }
                // The icon is hidden during an interaction, after a first pickup has set flags[3],
                // and while the pickup message shows.
                if (hovering && interactMode == 0 && !flags[3] && !eventFlags[46]) {
                    drawSelectIcon(screenGraphics);
                }
                if (i == collision.length) {
                    hovering = false;
                }
                if (interactMode == 0) {
                    activeIndex = 0;
                } else if (interactMode != 0) {
                    if (interactMode == 1) {
                        drawState(screenGraphics, 0);
                    } else if (interactMode == 2 && hasItem || eventFlags[70]) {
                        // Area 3 has two outcomes. With objectStates[38] nonzero and
                        // achievements[3] unset, fixed text is shown through drawPictureScene.
                        // Otherwise eventFlags[35] is raised, dialog 299 is loaded and a yes/no
                        // box is drawn at (50,60).
                        if (i == 3) {
                            if (objectStates[38] != 0 && !achievements[3]) {
                                dialogActive = true;
                                if (dialogActive) {
                                    dialogText = null;
                                    dialogText = new StringBuffer();
                                    if (dialogText.length() < 5) {
                                        dialogText.append("\u8fd9\u4e2a\u76ae\u5305\u5f88\u91cd\u8981\uff0c\u6709\u5fc5\u8981\u8c03\u67e5\u4e00\u4e0b");
                                    }
                                    drawPictureScene(2, 100, 60, screenGraphics);
                                }
                                if (!dialogActive) {
                                    hasItem = false;
                                    eventFlags[70] = false;
                                    interactMode = 0;
                                    dialogStep = 0;
                                    choiceMade = false;
                                    subStep = 0;
                                    phase2 = 0;
                                    dialogText = null;
                                }
                            } else {
                                eventFlags[35] = true;
                                loadDialog(299, 1);
                                drawState(screenGraphics, 0);
                                if (dialogStep >= 0) {
                                    showHint = true;
                                    drawYesNoDialog(screenGraphics, 50, 60);
                                }
                            }
                            if (objectStates[38] == 0 || achievements[3]) {
                                // Drawn at the centred x of 16 and y 140 plus textOffsetY, in
                                // exactly the cases that took the yes/no path.
                                screenGraphics.drawString("\u95e8", (screenWidth - (charCount * charWidth)) / 2, (140 + 0) + textOffsetY, 20);
                            }
                        } else {
                            // For areas 0 to 2, column 5 ('k', 'l', 'm') is the first dialog id
                            // and column 6 ('1', '2', '3') is the state and second dialog id, both
                            // used as char codes. Area 2 swaps in fixed text once the panel has
                            // moved.
                            loadDialog(collision[i][5], 1);
                            if (i == 2 && sceneTimer > 0) {
                                dialogText.delete(0, dialogText.length());
                                if (dialogText.length() < 3) {
                                    dialogText.append("\u4e00\u4e2a\u6f02\u4eae\u7684\u949f\u8868");
                                }
                            }
                            drawState(screenGraphics, collision[i][6]);
                            // eventFlags[81] records that messageText was null before the second
                            // load. The line is drawn at x 16, y 10 + 0x82 = 140.
                            if (messageText == null) {
                                eventFlags[81] = true;
                            }
                            loadDialog(collision[i][6], 2);
                            int objectX = 0;
                            screenGraphics.drawString(messageText.toString(), (screenWidth - (charCount * charWidth)) / 2, 10 + collision[i][8] + objectX, 20);
                        }
                        // Areas 0 and 1 record the pickup in collected at the column 6 char code
                        // (49 or 50), set flags[3] on the first pickup, and consume
                        // eventFlags[70].
                        if (i == 0 || i == 1) {
                            if (eventFlags[70]) {
                                if (collected[collision[i][6]] == 0) {
                                    flags[3] = true;
                                }
                                collected[collision[i][6]] = 1;
                                eventFlags[70] = false;
                            }
                            // eventFlags[16] and eventFlags[17] make each award happen once.
                            // counts goes up, message gets fixed text, and the objectStates entry
                            // stops that area's marker.
                            if (i == 0 && !eventFlags[16]) {
                                counts[22]++;
                                message.delete(0, message.length());
                                message.append("\u83b7\u5f97\u8c61\u5f62\u6587\u5b57\u8f9e\u5178");
                                objectStates[22] = 1;
                                eventFlags[16] = true;
                            } else if (i == 1 && !eventFlags[17]) {
                                counts[10]++;
                                message.delete(0, message.length());
                                message.append("\u83b7\u5f97\u5c0f\u94a5\u5319");
                                objectStates[10] = 1;
                                eventFlags[17] = true;
                            }
                        }
                    } else if (interactMode == 3) {
                        drawState(screenGraphics, 0);
                    }
                }
                // Shown every frame in this state, so the text stays until it is replaced.
                showMessage(message);
                break;
            case 9:
                drawBorderGrid(5, 10, 8, 10, screenGraphics);
                screenGraphics.setClip(0, 0, 176, 208);
                screenGraphics.setColor(0xFFFFFF);
                // The heading is centred for 7 characters at (176 - 112) / 2 = 32. The typed text
                // sits at (61,60) just above the eight-underscore line at (60,66), and the green
                // soft-key labels go at x 128 and x 0 on y 182.
                screenGraphics.drawString("\u8bf7\u8f93\u5165\u516b\u4f4d\u5bc6\u7801", (176 - (7 * charWidth)) / 2, 20, 20);
                screenGraphics.drawString("________", 60, 66, 20);
                screenGraphics.drawString(passwordInput.toString(), 61, 60, 20);
                screenGraphics.setClip(0, 0, 172, 208);
                screenGraphics.setColor(0xFF00);
                screenGraphics.drawString("\u786e\u5b9a", screenWidth - (3 * charWidth), screenHeight - 22, 20);
                screenGraphics.drawString("\u53d6\u6d88", 0, screenHeight - 22, 20);
                break;
            case 1:
                // subStep picks the text. At 200, intro text 107 shows until dialogActive goes
                // false, then phase2 moves to state 2. At -111, fixed text built here is shown.
                if (subStep == 200) {
                    if (dialogActive) {
                        loadIntroText(107);
                        drawPictureScene(2, 100, 60, screenGraphics);
                    } else {
                        phase2 = 2;
                    }
                } else if (subStep == -111) {
                    dialogText = new StringBuffer();
                    dialogText.append("\u4fdd\u9669\u7bb1\u5df2\u7ecf\u6253\u5f00");
                    drawPictureScene(2, 100, 60, screenGraphics);
                }
                break;
            case 2:
                drawIntroScroll(108, screenGraphics);
                break;
        }
        // eventFlags[35] comes from the door prompt above. Together with eventFlags[34] it
        // schedules scene 12, clears itself, sets counterBytes[12] to 2 and calls resetLevel,
        // returning before the message below is drawn.
        if (eventFlags[35] && eventFlags[34]) {
            nextScene = 12;
            eventFlags[35] = false;
            counterBytes[12] = 2;
            resetLevel();
            return;
        }
        // Shows the same message at (18,50) as eventFlags[46] does, drawn last so it sits over
        // every overlay.
        if (flags[5]) {
            drawPickupMessage(screenGraphics, 18, 50);
        }
    }

}
