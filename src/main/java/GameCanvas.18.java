/*
 * Draws one game room every frame and runs the player's actions inside it. On the first frame,
 * `needsLoad` makes `renderRoom` reset the scene, place the player, and build the room background
 * from a tile map and a door image. After that it loads a sprite and clears the flag. Every frame
 * then draws the background, the player, markers and hints. Next it runs the part of the room
 * logic picked by `sceneMode`: free movement with examine zones, a cutscene chain, or an opening
 * dialog sequence. The shared `eventFlags`, `onceFlags`, `itemStates` and `inventory` arrays both
 * choose which texts appear and record what the player has done.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs one room of the game on the device display: builds its background once, then draws and
 * updates it each frame.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public byte selectedItem = -1;
    public int textOffsetY = 0;
    public byte menuIndex = 0;
    public byte menuPage = 0;
    public boolean startPositionSet = false;
    public boolean paused = false;
    public boolean waiting = false;
    public boolean dialogActive = false;
    /**
     * Width in pixels of one text character; with `lineChars` it centres text lines, for example
     * (176 - 9 * 16) / 2 = 16.
     */
    public byte charWidth = 16;
    public byte lineChars = 9;
    public static int screenWidth = 176;
    public static int screenHeight = 204;
    public boolean[] notices;
    public StringBuffer message = new StringBuffer();
    public static int lastMenuId = -1;
    public int frameCounter = 0;
    public static boolean[] eventFlags;
    public static boolean[] onceFlags;
    public byte[] inventory;
    public byte[] itemStates;
    public byte[] itemCounts;
    public short heldItem = -1;
    /**
     * Starts at -1 and is raised on every room load, so it is 0 only after the first load; the
     * marker at (30, 165) keys off that.
     */
    public byte visitCount = -1;
    public static StringBuffer itemName;
    public static StringBuffer nameText;
    public boolean dialogRunning = false;
    public byte choiceIndex = 0;
    public boolean dialogLoaded = false;
    public byte sceneMode = 1;
    /**
     * Set to 50 before each cutscene in `sceneMode` 2.
     */
    public short cutsceneDelay = 123;
    public short dialogId = 1;
    /**
     * Counts frames while the one-time hint is shown; it is reset to 0 once that hint ends.
     */
    public short hintTimer = 0;
    public short dialogStep = 0;
    public short dialogX;
    public short dialogY;
    public byte dialogStyle;
    public boolean nearObject = false;
    public int actionTimer;
    public boolean interacting = false;
    public byte[] progress;
    public byte actionState;
    public byte cutsceneStep;
    public boolean choiceVisible;
    public static int viewWidth;
    public static int viewHeight;
    public static int nextScene = 0;
    public static Graphics screenGraphics;
    public Animation player;
    public static Image tileImage;
    public int playerX;
    public int playerY;
    public static Image doorImage;
    public int cameraX;
    public int cameraY;
    /**
     * While true, the next `renderRoom` call rebuilds the room before drawing; it is cleared only
     * after a complete load.
     */
    public boolean needsLoad;
    /**
     * Map of tile numbers, counted from 1; it is nulled after the background is drawn, so it is
     * only valid during a load.
     */
    public byte[][] tileMap;
    public static Graphics backgroundGraphics;
    public static Image backgroundImage;

    /**
     * Renders one frame of the room. When `needsLoad` is set, it first builds the room. It then
     * draws the room, its markers and hints, and runs the logic for the current `sceneMode`. It
     * can end early through `switchScene` when the room is left.
     */
    public final void renderRoom() {
        // Any exception in the load leaves `needsLoad` true, so the whole load is retried on the
        // next frame, and the drawing below still runs.
        try {
            if (needsLoad) {
                // First frame in this room: build the background and load its images
                resetScene();
                // Gives the player a fixed frame each time the room is entered.
                player.setFrame(3);
                // The first load moves this from -1 to 0; every later load moves it above 0.
                visitCount++;
                System.out.println("123123123");
                // Images and caches are freed before the tile sheet and door image are loaded,
                // which limits peak memory on the device.
                releaseImages();
                clearCaches();
                System.out.println("123123789123");
                viewWidth = 176;
                viewHeight = 208;
                playerX = 80;
                playerY = 144;
                // The alternate start at (52, 32) is used once: `startPositionSet` stops later
                // loads from taking it again, and they fall back to (80, 144).
                if (eventFlags[14] && !startPositionSet) {
                    startPositionSet = true;
                    playerX = 52;
                    playerY = 32;
                }
                cameraX = 0;
                cameraY = 0;
                // The loops below read `tileMap[0..12][0..10]`, so by this point the map must hold
                // at least 13 rows of 11 tiles.
                loadMap(0, 2074, 13, 11, 928, 6, 2, 7, 4);
                // Without flag 14, the sheet is decoded by `PngLoader` and tinted. With the flag,
                // the plain resource is loaded, and only when no sheet is already held.
                if (!eventFlags[14]) {
                    tileImage = null;
                    // A failed decode is ignored here; `tint` and `createImage` still run on
                    // whatever `PngLoader` holds.
                    try {
                        PngLoader.loadPng(7);
                    } catch (Exception e) {}
                    PngLoader.tint(1);
                    tileImage = PngLoader.createImage();
                    PngLoader.data = null;
                } else if (tileImage == null) {
                    tileImage = Image.createImage("/res/pic/7.png");
                }
                // Tile sheet is 7 tiles wide, each tile 16x16
                for (int row = 0; row < 13; row++) {
                    for (int col = 0; col < 11; col++) {
                        backgroundGraphics.setClip(col * 16, row * 16, 16, 16);
                        // Shifting the sheet negatively shows one tile inside the 16x16 clip. For
                        // example, tile 9 gives (9 - 1) % 7 = 1 and (9 - 1) / 7 = 1, so the sheet
                        // is drawn 16 pixels left and up, and its column 1, row 1 tile appears at
                        // the cell.
                        backgroundGraphics.drawImage(tileImage, (tileMap[row][col] - 1) % 7 * -16 + col * 16, (tileMap[row][col] - 1) / 7 * -16 + row * 16,
                                20);
                    }
                }
                // Draws one more 16-pixel strip at y 208, below the 13 map rows, using the tile
                // numbers of the last map row.
                for (int col = 0; col < 11; col++) {
                    backgroundGraphics.setClip(col * 16, 208, 16, 16);
                    backgroundGraphics.drawImage(tileImage, (tileMap[12][col] - 1) % 7 * -16 + col * 16, (tileMap[12][col] - 1) / 7 * -16 + 192, 20);
                }
                // The sheet is dropped and collected before the door image loads, so both are
                // never held together after this point.
                tileImage = null;
                System.gc();
                if (doorImage == null) {
                    doorImage = Image.createImage("/res/pic/9.png");
                }
                // The clip shows a 16x22 window of the door image. Drawing that image at (74, 57)
                // places its region from (70, 97) at (144, 154).
                backgroundGraphics.setClip(144, 154, 16, 22);
                backgroundGraphics.drawImage(doorImage, 74, 57, 20);
                // After this, the load branch must not run again without a fresh `loadMap`,
                // because the tile loops read `tileMap`.
                tileMap = (byte[][]) null;
                doorImage = null;
                System.gc();
                // Loading sprite 10 has its own catch, so a missing image cannot stop `setPhase`
                // and the clearing of `needsLoad` below.
                try {
                    System.out.println("987123123123");
                    GameAssets.sprites[10] = Image.createImage("/res/pic/10.png");
                } catch (Exception e) {
                    System.out.println("v600---91");
                }
                System.out.println("123123123521");
                setPhase(1);
                // Cleared last, so only a load that got this far is treated as done.
                needsLoad = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("24");
        }
        // Clears the full 176x208 area to white (0xFFFFFF) before the background is drawn. The
        // background is offset by the camera position.
        screenGraphics.setColor(16777215);
        screenGraphics.fillRect(0, 0, 176, 208);
        screenGraphics.drawImage(backgroundImage, -cameraX, -cameraY, 20);
        screenGraphics.setColor(16711680);
        // Resets the clip left by the background drawing so that later drawing reaches the whole
        // screen.
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        if (actionState != 3) {
            // Converts room coordinates to screen coordinates. With the camera at (0, 0), the
            // start position (80, 144) draws the player at (88, 176).
            player.setPosition(playerX - cameraX + 8, 32 + playerY - cameraY);
            player.draw();
        }
        // Each marker below is drawn only while its flag or item state is still unset. Its last
        // argument is passed to `drawMarker` unchanged.
        if (!eventFlags[14]) {
            drawMarker(screenGraphics, 55, 40, 58);
        }
        if (visitCount == 0) {
            drawMarker(screenGraphics, 30, 165, 68);
        }
        if (itemStates[32] == 0) {
            drawMarker(screenGraphics, 140, 30, 78);
        }
        // This marker needs both item 13 and item 37 to be in state 0; collecting either one hides
        // it.
        if (itemStates[13] == 0 && itemStates[37] == 0) {
            drawMarker(screenGraphics, 150, 175, 88);
        }
        // Shows the hint for one stretch of 30 frames after flag 14 is set. When `hintTimer`
        // reaches 30, flag 46 is cleared and `onceFlags[0]` stops the timer for good.
        if (eventFlags[14] && !onceFlags[0]) {
            if (hintTimer < 30) {
                eventFlags[46] = true;
            } else {
                eventFlags[46] = false;
                onceFlags[0] = true;
                hintTimer = 0;
            }
            hintTimer++;
        }
        // Flag 46 can also be set from outside this timer. The hint is drawn on every frame that
        // it is set.
        if (eventFlags[46]) {
            drawHint(screenGraphics, 18, 50);
        }
        switch (sceneMode) {
            // In the zone test below, `heldItem < 0` guards only the first two zones, because of
            // `&&`/`||` precedence. The other four zones are checked whatever item is held.
            case 0:
                // Is the player standing at something that can be examined?
                if (heldItem < 0 && (playerX > 16 && playerX < 48 && playerY + 32 < 160 && playerY + 32 > 128 && isFacing(1)
                        || playerX >= 64 && playerX <= 72 && playerY <= 144 && playerY >= 132 && isFacing(5) && player.flipped)
                        || !player.flipped && playerX >= 120 && playerX <= 128 && playerY >= 128 && playerY <= 144 && isFacing(5)
                        || playerX >= 108 && playerX <= 144 && playerY >= 32 && playerY <= 40 && isFacing(3)
                        || !eventFlags[14] && playerX >= 44 && playerX <= 56 && playerY >= 32 && playerY <= 40 && isFacing(3)
                        || playerX >= 68 && playerX <= 84 && playerY >= 136 && playerY <= 144 && isFacing(1)) {
                    // `nearObject` is tested before it is set, so the prompt appears only from the
                    // second frame in a row spent inside a zone. It is also withheld during an
                    // action, a pending notice, or the hint.
                    if (nearObject && actionState == 0 && !notices[3] && !eventFlags[46]) {
                        drawInteractPrompt(screenGraphics);
                    }
                    nearObject = true;
                } else {
                    nearObject = false;
                }
                // `actionState` 0 is idle and resets the action timer. States 1 and 3 show
                // portrait 0, and state 2 with `interacting` shows the text for the current zone.
                if (actionState == 0) {
                    actionTimer = 0;
                } else if (actionState != 0) {
                    if (actionState == 1) {
                        drawPortrait(screenGraphics, 0);
                    } else if (interacting && actionState == 2) {
                        // Two sets of texts exist: one before flag 14 is set and one after. Each
                        // branch repeats the position test of its zone, but without the facing
                        // check.
                        if (!eventFlags[14]) {
                            if (playerX > 16 && playerX < 48 && playerY + 32 < 160 && playerY + 32 > 128 && isFacing(1)
                                    || playerX >= 64 && playerX <= 72 && playerY <= 144 && playerY >= 132 && isFacing(5) && player.flipped) {
                                loadText(62, 1);
                                drawPortrait(screenGraphics, 4);
                                // Flag 81 is raised whenever `nameText` is still null after a
                                // `loadText` call.
                                if (nameText == null) {
                                    eventFlags[81] = true;
                                }
                                loadText(4, 2);
                                // The name line is centred: (176 - 9 * 16) / 2 puts it at x = 16.
                                // Some zones draw it at y 10 and others at 140 plus `textOffsetY`.
                                screenGraphics.drawString(nameText.toString(), (screenWidth - lineChars * charWidth) / 2, 10, 20);
                                if (choiceIndex > 0) {
                                    choiceVisible = true;
                                    drawChoice(screenGraphics, 50, 60);
                                }
                            } else if (playerX >= 120 && playerX <= 128 && playerY >= 128 && playerY <= 144) {
                                loadText(61, 1);
                                drawPortrait(screenGraphics, 3);
                                if (nameText == null) {
                                    eventFlags[81] = true;
                                }
                                loadText(3, 2);
                                screenGraphics.drawString(nameText.toString(), (screenWidth - lineChars * charWidth) / 2, 10, 20);
                            } else if (playerX >= 108 && playerX <= 144 && playerY >= 32 && playerY <= 40) {
                                loadText(58, 1);
                                drawPortrait(screenGraphics, 1);
                                if (nameText == null) {
                                    eventFlags[81] = true;
                                }
                                loadText(0, 2);
                                screenGraphics.drawString(nameText.toString(), (screenWidth - lineChars * charWidth) / 2, 140 + textOffsetY, 20);
                            } else if (!eventFlags[14] && playerX >= 44 && playerX <= 56 && playerY >= 32 && playerY <= 40) {
                                int textShift = 0;
                                int portraitShift = 0;
                                // Flag 15 switches this zone to its later texts. With the flag,
                                // text 64 is loaded, and portrait and name 5 + 43 = 48 are used in
                                // place of 5.
                                if (eventFlags[15]) {
                                    textShift = 1;
                                    portraitShift = 43;
                                }
                                loadText(63 + textShift, 1);
                                drawPortrait(screenGraphics, 5 + portraitShift);
                                loadText(5 + portraitShift, 2);
                                screenGraphics.drawString(nameText.toString(), (screenWidth - lineChars * charWidth) / 2, 140 + textOffsetY, 20);
                            } else if (playerX >= 68 && playerX <= 84 && playerY >= 136 && playerY <= 144) {
                                loadText(263, 1);
                                drawPortrait(screenGraphics, 0);
                                if (nameText == null) {
                                    eventFlags[81] = true;
                                }
                                screenGraphics.drawString("\u95e8", (screenWidth - lineChars * charWidth) / 2, 10, 20);
                            }
                        } else if (playerX >= 120 && playerX <= 128 && playerY >= 128 && playerY <= 144) {
                            // After flag 14, this zone gives item 13. The text and portrait are
                            // shown every frame, but flags 70 and 13 limit the rewards to one
                            // grant each.
                            loadText(118, 1);
                            // When item 13 or 37 is in state 1, the item name buffer is refilled
                            // with a fixed name.
                            if (itemStates[13] == 1 || itemStates[37] == 1) {
                                itemName.delete(0, itemName.length());
                                if (itemName.length() < 3) {
                                    itemName.append("\u4e00\u53ea\u75f0\u76c2");
                                }
                            }
                            drawPortrait(screenGraphics, 3);
                            if (nameText == null) {
                                eventFlags[81] = true;
                            }
                            loadText(3, 2);
                            screenGraphics.drawString(nameText.toString(), (screenWidth - lineChars * charWidth) / 2, 10, 20);
                            // Flag 70 marks a pending pickup: the item is added to the inventory
                            // and the message is set. A notice is raised only if the item was not
                            // held before.
                            if (eventFlags[70]) {
                                if (inventory[13] == 0) {
                                    notices[3] = true;
                                }
                                inventory[13] = 1;
                                message.delete(0, message.length());
                                message.append("\u83b7\u5f97\u5c0f\u94a5\u5319");
                                eventFlags[70] = false;
                            }
                            // Flag 13 makes the count and state change for item 13 happen once,
                            // however many frames the dialog stays open.
                            if (!eventFlags[13]) {
                                itemCounts[13]++;
                                itemStates[13] = 1;
                                eventFlags[13] = true;
                            }
                        } else if (eventFlags[12] && playerX >= 108 && playerX <= 144 && playerY >= 32 && playerY <= 40) {
                            // This branch is taken only once flag 12 is set, and it takes priority
                            // over the plain text for the same zone below. It gives inventory slot
                            // 1 and marks item 32 once through flag 2.
                            loadText(117, 1);
                            drawPortrait(screenGraphics, 1);
                            if (nameText == null) {
                                eventFlags[81] = true;
                            }
                            loadText(0, 2);
                            screenGraphics.drawString(nameText.toString(), (screenWidth - lineChars * charWidth) / 2, 140 + textOffsetY, 20);
                            if (eventFlags[70]) {
                                if (inventory[1] == 0) {
                                    notices[3] = true;
                                }
                                inventory[1] = 1;
                                message.delete(0, message.length());
                                message.append("\u83b7\u5f97\u503c\u73ed\u8868");
                                eventFlags[70] = false;
                            }
                            if (!eventFlags[2]) {
                                itemCounts[32]++;
                                itemStates[32] = 1;
                                eventFlags[2] = true;
                            }
                        } else if (playerX >= 108 && playerX <= 144 && playerY >= 32 && playerY <= 40) {
                            loadText(116, 1);
                            drawPortrait(screenGraphics, 1);
                            if (nameText == null) {
                                eventFlags[81] = true;
                            }
                            loadText(0, 2);
                            screenGraphics.drawString(nameText.toString(), (screenWidth - lineChars * charWidth) / 2, 140 + textOffsetY, 20);
                        } else if (eventFlags[15] && playerX >= 44 && playerX <= 56 && playerY >= 32 && playerY <= 40) {
                            loadText(64, 1);
                            drawPortrait(screenGraphics, 6);
                            if (nameText == null) {
                                eventFlags[81] = true;
                            }
                            loadText(6, 2);
                            screenGraphics.drawString(nameText.toString(), (screenWidth - lineChars * charWidth) / 2, 140 + textOffsetY, 20);
                        }
                        // Holding an item at the door zone sets flag 35. Once flag 34 is also set,
                        // the check at the end of the frame leaves the room.
                        if (heldItem >= 0 && playerX >= 68 && playerX <= 84 && playerY >= 136 && playerY <= 144) {
                            eventFlags[35] = true;
                            loadText(299, 1);
                            drawPortrait(screenGraphics, 0);
                            // The door choice opens at any `choiceIndex` of 0 or more, while the
                            // zone near (50, 60) needs more than 0.
                            if (choiceIndex >= 0) {
                                choiceVisible = true;
                                drawChoice(screenGraphics, 50, 60);
                            }
                            screenGraphics.drawString("\u95e8", (screenWidth - lineChars * charWidth) / 2, 10, 20);
                        }
                    } else if (actionState == 3) {
                        // In action state 3 the player sprite is skipped and only portrait 0 is
                        // drawn.
                        drawPortrait(screenGraphics, 0);
                    }
                }
                // Runs every frame in free mode, whatever the action state.
                showNotice(message);
                break;
            // Cutscene chain: step 0 plays cutscene 93 and step 1 plays cutscene 111, each with a
            // delay of 50. Nothing in this method moves `cutsceneStep` forward.
            case 2:
                switch (cutsceneStep) {
                    case 0:
                        cutsceneDelay = 50;
                        playCutscene(93, screenGraphics);
                        break;
                    case 1:
                        cutsceneDelay = 50;
                        playCutscene(111, screenGraphics);
                        break;
                    // Step 2 sets the target scene and flag 50, then returns right after
                    // `switchScene`, so the final scene check does not run on this frame.
                    case 2:
                        nextScene = 8;
                        sceneMode = 0;
                        eventFlags[50] = true;
                        switchScene();
                        return;
                    default:
                        break;
                }
                break;
            case 3:
                // Step -6 is a one-off line built from fixed text. It stays up while
                // `dialogRunning` is true, then hands control back to free movement.
                if (dialogStep == -6) {
                    if (dialogRunning) {
                        itemName = new StringBuffer();
                        itemName.append("\u6216\u8bb8\u6211\u5e94\u8be5\u5728\u623f\u95f4\u91cc\u4ed4\u7ec6\u8f6c\u8f6c\uff0c\u8c03\u67e5\u8c03\u67e5");
                        drawDialog(2, -3, 60, screenGraphics);
                        break;
                    }
                    choiceIndex = 0;
                    dialogLoaded = false;
                    dialogStep = 0;
                    sceneMode = 0;
                    break;
                }
                // Opening dialog sequence, one step per line
                if (!dialogLoaded) {
                    // Each step's id, style and position are set once, guarded by `dialogLoaded`.
                    // Each line then stays open until `dialogRunning` is cleared.
                    switch (dialogStep) {
                        case 0:
                            // Only step 0 sets `dialogActive`, marking the sequence as started.
                            this.dialogActive = true;
                            dialogId = 110;
                            dialogStyle = 2;
                            dialogX = -100;
                            dialogY = -100;
                            break;
                        case 1:
                            dialogId = 7;
                            dialogStyle = 6;
                            dialogX = 100;
                            dialogY = 60;
                            break;
                        case 2:
                            dialogId = 8;
                            dialogStyle = 2;
                            dialogX = -3;
                            dialogY = 60;
                            break;
                        case 3:
                            dialogId = 9;
                            dialogStyle = 6;
                            dialogX = 100;
                            dialogY = 60;
                            break;
                        case 4:
                            dialogId = 93;
                            dialogStyle = 2;
                            dialogX = -3;
                            dialogY = 60;
                            break;
                        default:
                            break;
                    }
                    dialogLoaded = true;
                    dialogRunning = true;
                }
                // While a line is open, choices are hidden and the same dialog is opened and drawn
                // again on every frame.
                if (dialogRunning) {
                    choiceVisible = false;
                    openDialog(dialogId);
                    drawDialog(dialogStyle, dialogX, dialogY, screenGraphics);
                    break;
                }
                // Once the line is closed, the step state is reset so the next step loads its own
                // parameters on the next frame.
                choiceIndex = 0;
                dialogLoaded = false;
                if (dialogStep != 4) {
                    dialogStep++;
                    break;
                }
                // After step 4 the sequence moves to the cutscene chain. It starts at
                // `cutsceneStep` 1, so cutscene 93 is skipped and 111 plays next.
                dialogStep = 0;
                dialogRunning = false;
                sceneMode = 2;
                cutsceneStep = 1;
                break;
            default:
                break;
        }
        // Leaving the room needs flags 35 and 34 together. Flag 35 is cleared before the switch,
        // so the room is not left a second time on a later frame.
        if (eventFlags[35] && eventFlags[34]) {
            nextScene = 12;
            eventFlags[35] = false;
            progress[6] = 2;
            switchScene();
            return;
        }
    }
}
