/*
 * Draws and runs one two-part scrolling map, once per frame. On room entry or when the player
 * crosses between the upper and lower part, it rebuilds the background from tile and decor images
 * and places the camera and actors. Each frame it draws that background, tests the crossing, draws
 * the NPC, player, flames and pickup markers, and then dispatches on sceneMode. That dispatch
 * covers free movement with examine and talk zones, a chain of scripted dialog steps driven by
 * scriptStep and dialogActive, and menu, item and cutscene screens. All state lives in fields
 * shared with the rest of the canvas, and progress is carried between frames and scenes by
 * eventFlags and the three inventory arrays.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps the whole game state in fields that paintKitchen reads and rewrites in place, so a change
 * made in one frame is what the next call starts from.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public byte mode = -1;
    /**
     * Selects the active part: entry always sets 1, and the crossing test at world y 176 switches
     * between 1 and 2.
     */
    public byte room = 0;
    public int textOffsetY = 0;
    public byte menuIndex = 0;
    public byte menuPage = 0;
    /**
     * Raised by a crossing; the next paintKitchen call consumes it, resets camera and player for
     * the new part and rebuilds the background once.
     */
    public boolean roomChanged = false;
    public boolean paused = false;
    /**
     * Latches the scriptStep 901 monologue so it is armed at most once, even though its trigger
     * condition can hold on many frames.
     */
    public boolean watchHintShown = false;
    public boolean cigaretteGiven = false;
    /**
     * charWidth × charCount = 16 × 9 = 144 is the width used to centre description text: (176 −
     * 144) / 2 = 16.
     */
    public byte charWidth = 16;
    public byte charCount = 9;
    /**
     * Used to reset the clip after the flames are drawn, so later drawing is not cut to the flame
     * strip.
     */
    public static int screenWidth = 176;
    public static int screenHeight = 204;
    /**
     * Index 3 is raised only when a pickup label is placed in noticeText for a spot not yet taken;
     * index 0 is cleared on every entry.
     */
    public boolean[] notices;
    public StringBuffer noticeText = new StringBuffer();
    public static int selectedIndex = -1;
    /**
     * The camera's pixel origin on each axis is (cameraTile − 1) × 16 − scroll + 32; with
     * cameraTileX −1 and scrollX 0 that gives 0.
     */
    public int scrollX = -16;
    public int scrollY = -16;
    public int cameraTileX = -1;
    public int cameraTileY = -1;
    public int scrollStepX = 0;
    public int scrollStepY = 0;
    /**
     * Overwritten with 11 and 26 on every frame before anything else reads them.
     */
    public int panelX = 85;
    public int panelY = 65;
    /**
     * Static progress flags shared across scenes; this method only reads and sets fixed indices.
     */
    public static boolean[] eventFlags;
    /**
     * itemsTaken holds one byte per pickup spot, 0 until collected, and gates the sparkle markers;
     * itemsOwned holds 0 or 1 per inventory slot, and itemCounts holds the matching counts.
     */
    public byte[] itemsTaken;
    public byte[] itemsOwned;
    public byte[] itemCounts;
    /**
     * −3 on entry selects the scripted arrival (scriptStep 5 at a different start position) and is
     * reset to 0 once used; step 4 sets −2 before switching scene.
     */
    public short entryPoint = -1;
    /**
     * −1 before the first entry and incremented on every entry, so 0 marks the first visit, the
     * only one on which the actors are drawn and the dialog chain runs.
     */
    public short visitCount = -1;
    public static StringBuffer dialogText;
    public static StringBuffer descriptionText;
    public boolean dialogActive = false;
    public byte dialogPage = 0;
    public boolean dialogFinished = false;
    /**
     * 0 is free movement, 1 scripted dialog, 2 menu, 3 item screen and 5 cutscene; modes 4 and 5
     * also hide both actors.
     */
    public byte sceneMode = 1;
    public short menuValue = 123;
    /**
     * The step of the sceneMode 1 script: 900 and 901 are standalone monologues and 1 to 18 form
     * the first-visit chain.
     */
    public short scriptStep = 0;
    /**
     * Holds whether the player was in an examine zone on the previous frame. The examine hint is
     * tested before this is updated, so it appears only from the second consecutive frame in a
     * zone.
     */
    public boolean nearObject = false;
    public int actionTimer;
    public boolean examineRequested = false;
    public int newItem = -1;
    /**
     * 0 is idle and clears actionTimer; 1 and 3 show text panel 0; 2 with examineRequested runs
     * the examine branches.
     */
    public byte actionMode;
    /**
     * Counts the step 7 walk from 0 to 16 and is never reset in this method, so the walk runs
     * once.
     */
    public byte walkFrame;
    public byte npcPortrait;
    public byte npcState;
    public short npcX;
    public short npcY;
    public boolean doorPrompt;
    /**
     * Set to 176 × 416 on every entry; the crossing line at y 176 lies inside this height.
     */
    public static int mapWidth;
    public static int mapHeight;
    public static int nextScene = 0;
    public static Graphics screen;
    public Animation player;
    public Animation npc;
    /**
     * Each gate is cleared when its crossing fires and is never set again in this method.
     */
    public boolean upperExitOpen;
    public boolean lowerExitOpen;
    /**
     * Loaded only when null and set back to null right after the background is built, so every
     * rebuild reloads them.
     */
    public static Image tileImage;
    public static Image roomImage;
    public int playerX;
    public int playerY;
    public static Image decorImage;
    public static Image flameImage;
    /**
     * Set on the first entry (0, 76), and savedY becomes 192 on the entryPoint −3 path.
     */
    public int savedX;
    public int savedY;
    /**
     * Requests the full entry setup. It is cleared only at the very end of that setup, so an
     * exception part way through makes the next frame run the setup again.
     */
    public boolean enteringRoom;
    public static Graphics backgroundGraphics;
    public static Image backgroundImage;
    /**
     * Record which crossing last fired; the flag for the other direction is left as it was.
     */
    public boolean enteredUpper;
    public boolean enteredLower;
    /**
     * Drives the flame flicker through frameCount % 16.
     */
    public static long frameCount;
    /**
     * Reset to 0 on every crossing together with the image release.
     */
    public int loadStep;

    /**
     * Called once per frame. It runs the optional part-change and entry setup, paints the
     * background, tests the crossing, draws the actors and markers, and then dispatches on
     * sceneMode. A crossing returns early, so that frame shows only the background.
     */
    public final void paintKitchen() {
        try {
            // The part-change setup runs at most once per crossing because the flag is cleared
            // first.
            if (roomChanged) {
                roomChanged = false;
                try {
                    // The tiles are loaded only for the rebuild and dropped right after it.
                    if (tileImage == null) {
                        tileImage = Image.createImage("/res/pic/7.png");
                    }
                } catch (Exception e) {
                    // A failed load only prints; a null image then makes the draw below throw, and
                    // the outer handler skips the rest of this setup.
                    System.out.println("v600---1");
                }
                // Room 2 is the upper part of the map, room 1 the lower part
                if (room == 2) {
                    // With cameraTileX and cameraTileY at −1 and no scroll, the camera origin is
                    // (0, 0), the top of the map; the player starts at 88, 80.
                    scrollX = 0;
                    scrollY = 0;
                    cameraTileX = -1;
                    cameraTileY = -1;
                    scrollStepX = 0;
                    scrollStepY = 0;
                    playerX = 88;
                    playerY = 80;
                } else {
                    // cameraTileY 10 gives a camera origin y of 9 × 16 − 0 + 32 = 176, the lower
                    // part; the player starts at 108, 276, which is screen y 32 + 276 − 176 = 132.
                    scrollX = 0;
                    scrollY = 0;
                    cameraTileX = -1;
                    cameraTileY = 10;
                    scrollStepX = 0;
                    scrollStepY = 0;
                    playerX = 108;
                    playerY = 276;
                }
                // The map layer is drawn into backgroundGraphics, which the decor pieces below
                // then paint over.
                drawMapLayer(0, 0, 0, 0, tileImage, backgroundGraphics);
                // Dropping the tile reference and collecting before the decor image loads keeps
                // only one of the two large images alive at a time.
                tileImage = null;
                System.gc();
                try {
                    if (decorImage == null) {
                        decorImage = Image.createImage("/res/pic/9.png");
                    }
                } catch (Exception e) {
                    System.out.println("v600---1");
                }
                // Each setClip and drawImage pair cuts one piece out of decorImage. The clip is
                // the target rectangle, and the image is shifted so that the wanted region falls
                // inside it. Every coordinate subtracts the camera origin: with cameraY 176 this
                // first 48 × 64 piece lands at y 144 − 176 = −32.
                backgroundGraphics.setClip(16 - ((cameraTileX - 1) * 16 - scrollX + 32), 144 - ((cameraTileY - 1) * 16 - scrollY + 32), 48, 64);
                // Anchor 20 is Graphics.TOP | LEFT (16 | 4), so the given point is the image's
                // top-left corner.
                backgroundGraphics.drawImage(decorImage, 16 - ((cameraTileX - 1) * 16 - scrollX + 32), 144 - ((cameraTileY - 1) * 16 - scrollY + 32), 20);
                // Here the source region starts at (141 − 92, 354 − 289) = (49, 65) within
                // decorImage and is shown 19 × 30 pixels in size.
                backgroundGraphics.setClip(141 - ((cameraTileX - 1) * 16 - scrollX + 32), 354 - ((cameraTileY - 1) * 16 - scrollY + 32), 19, 30);
                backgroundGraphics.drawImage(decorImage, 92 - ((cameraTileX - 1) * 16 - scrollX + 32), 289 - ((cameraTileY - 1) * 16 - scrollY + 32), 20);
                backgroundGraphics.setClip(104 - ((cameraTileX - 1) * 16 - scrollX + 32), 49 - ((cameraTileY - 1) * 16 - scrollY + 32), 24, 31);
                backgroundGraphics.drawImage(decorImage, 36 - ((cameraTileX - 1) * 16 - scrollX + 32), -16 - ((cameraTileY - 1) * 16 - scrollY + 32), 20);
                backgroundGraphics.setClip(141 - ((cameraTileX - 1) * 16 - scrollX + 32), 192 - ((cameraTileY - 1) * 16 - scrollY + 32), 19, 22);
                backgroundGraphics.drawImage(decorImage, 92 - ((cameraTileX - 1) * 16 - scrollX + 32), 95 - ((cameraTileY - 1) * 16 - scrollY + 32), 20);
                backgroundGraphics.setClip(128 - ((cameraTileX - 1) * 16 - scrollX + 32), 0 - ((cameraTileY - 1) * 16 - scrollY + 32), 16, 16);
                backgroundGraphics.drawImage(decorImage, 96 - ((cameraTileX - 1) * 16 - scrollX + 32), -128 - ((cameraTileY - 1) * 16 - scrollY + 32), 20);
                // The decor image is released once all five pieces are drawn; the next rebuild
                // loads it again.
                decorImage = null;
            }
            // The panel position is fixed on every frame, whatever was stored before.
            panelX = 11;
            panelY = 26;
            npc.mirrored = false;
            // Full room entry: it resets the actors, forces the lower part, applies the
            // visit-dependent start and rebuilds the background.
            if (enteringRoom) {
                resetActors();
                room = 1;
                player.setSequence(1);
                // The scripted arrival forces visitCount to −1, so the first-visit case below runs
                // and the increment makes it 0 again.
                if (entryPoint == -3) {
                    scriptStep = 5;
                    sceneMode = 1;
                    visitCount = -1;
                }
                switch (visitCount) {
                    // First visit: raises eventFlags[50], which the talk zones require, and places
                    // the NPC at world 28, 300.
                    case -1:
                        playerX = 88;
                        playerY = 176;
                        savedX = 0;
                        savedY = 76;
                        eventFlags[50] = true;
                        player.setSequence(1);
                        npcX = 28;
                        npcY = 300;
                        npc.direction = 2;
                        npc.setSequence(5);
                        break;
                    default:
                        break;
                }
                // These values are set after the switch, so on every entry they replace the 88,
                // 176 chosen above; only the entryPoint −3 block changes them again.
                scrollX = 0;
                scrollY = 0;
                cameraTileX = -1;
                cameraTileY = 10;
                scrollStepX = 0;
                scrollStepY = 0;
                playerX = 108;
                playerY = 276;
                // Camera origin y becomes (9 − 1) × 16 − (−4) + 32 = 164, and the player stands at
                // 36, 264. entryPoint is reset so this path runs once.
                if (entryPoint == -3) {
                    entryPoint = 0;
                    playerX = 36;
                    playerY = 268;
                    savedY = 192;
                    scrollX = 0;
                    scrollY = -4;
                    cameraTileX = -1;
                    cameraTileY = 9;
                    scrollStepX = 0;
                    scrollStepY = 0;
                    playerX = 36;
                    playerY = 264;
                }
                // On the first entry −1 becomes 0, which enables the NPC, the player drawing and
                // the dialog chain.
                visitCount++;
                loadRoomData();
                mapWidth = 176;
                // The map size is 176 × 416 world pixels.
                mapHeight = 416;
                setupRoom(0, 930, 36, 11, 384, 10, 2, 22, 4);
                // Clears notice 0 so it does not carry over into the new entry.
                notices[0] = false;
                try {
                    if (tileImage == null) {
                        tileImage = Image.createImage("/res/pic/7.png");
                    }
                } catch (Exception e) {
                    System.out.println("v600---1");
                }
                // Same background rebuild as the part-change path, using the camera just set for
                // the entry.
                drawMapLayer(0, 0, 0, 0, tileImage, backgroundGraphics);
                tileImage = null;
                System.gc();
                try {
                    if (decorImage == null) {
                        decorImage = Image.createImage("/res/pic/9.png");
                    }
                } catch (Exception e) {
                    System.out.println("v600---1");
                }
                // Same five decor pieces as above, placed against the entry camera.
                backgroundGraphics.setClip(16 - ((cameraTileX - 1) * 16 - scrollX + 32), 144 - ((cameraTileY - 1) * 16 - scrollY + 32), 48, 64);
                backgroundGraphics.drawImage(decorImage, 16 - ((cameraTileX - 1) * 16 - scrollX + 32), 144 - ((cameraTileY - 1) * 16 - scrollY + 32), 20);
                backgroundGraphics.setClip(141 - ((cameraTileX - 1) * 16 - scrollX + 32), 354 - ((cameraTileY - 1) * 16 - scrollY + 32), 19, 30);
                backgroundGraphics.drawImage(decorImage, 92 - ((cameraTileX - 1) * 16 - scrollX + 32), 289 - ((cameraTileY - 1) * 16 - scrollY + 32), 20);
                backgroundGraphics.setClip(104 - ((cameraTileX - 1) * 16 - scrollX + 32), 49 - ((cameraTileY - 1) * 16 - scrollY + 32), 24, 31);
                backgroundGraphics.drawImage(decorImage, 36 - ((cameraTileX - 1) * 16 - scrollX + 32), -16 - ((cameraTileY - 1) * 16 - scrollY + 32), 20);
                backgroundGraphics.setClip(141 - ((cameraTileX - 1) * 16 - scrollX + 32), 192 - ((cameraTileY - 1) * 16 - scrollY + 32), 19, 22);
                backgroundGraphics.drawImage(decorImage, 92 - ((cameraTileX - 1) * 16 - scrollX + 32), 95 - ((cameraTileY - 1) * 16 - scrollY + 32), 20);
                backgroundGraphics.setClip(128 - ((cameraTileX - 1) * 16 - scrollX + 32), 0 - ((cameraTileY - 1) * 16 - scrollY + 32), 16, 16);
                backgroundGraphics.drawImage(decorImage, 96 - ((cameraTileX - 1) * 16 - scrollX + 32), -128 - ((cameraTileY - 1) * 16 - scrollY + 32), 20);
                // Cleared only after the whole setup has succeeded.
                enteringRoom = false;
                decorImage = null;
            }
        } catch (Exception e) {
            // Any exception in either setup is printed and the frame continues, so the background
            // and actors are still drawn with the current state.
            e.printStackTrace();
            System.out.println("18");
        }
        // 16777215 is 0xFFFFFF, white, and it is also the colour restored after the NPC label.
        screen.setColor(16777215);
        screen.fillRect(0, 0, 176, 416);
        screen.drawImage(backgroundImage, 0, 0, 20);
        // Walking past the middle of the map switches between the two rooms
        if (playerY < 176 && upperExitOpen && room == 1) {
            upperExitOpen = false;
            player.setSequence(3);
            enteredUpper = true;
            roomChanged = true;
            releaseImages();
            roomImage = null;
            loadStep = 0;
            room = 2;
            System.gc();
            return;
        }
        // Mirror of the upward crossing; the player sequence is set back to 1 for the lower part.
        if (playerY > 176 && lowerExitOpen && room == 2) {
            lowerExitOpen = false;
            player.setSequence(1);
            enteredLower = true;
            roomChanged = true;
            releaseImages();
            roomImage = null;
            loadStep = 0;
            room = 1;
            System.gc();
            return;
        }
        // Camera origin in world pixels, subtracted from every world position drawn below; in the
        // lower part it is (0, 176).
        int baseX = (cameraTileX - 1) * 16 - scrollX;
        int baseY = (cameraTileY - 1) * 16 - scrollY;
        int cameraX = baseX + 32;
        int cameraY = baseY + 32;
        try {
            // The flame image and GameAssets.images[10] are loaded lazily and kept, unlike the
            // tile and decor images.
            if (flameImage == null) {
                flameImage = Image.createImage("/res/pic/37.png");
            }
            if (GameAssets.images[10] == null) {
                GameAssets.images[10] = Image.createImage("/res/pic/10.png");
            }
        } catch (Exception e) {
            System.out.println("v600---1");
        }
        // Arms the 901 monologue once, while eventFlags[46] is still clear.
        if (!eventFlags[46] && scriptStep == 901 && !watchHintShown) {
            watchHintShown = true;
            sceneMode = 1;
            dialogActive = true;
        }
        // The NPC appears only on the first visit and outside modes 4 and 5.
        if (visitCount == 0 && sceneMode != 4 && sceneMode != 5) {
            // 65280 is 0x00FF00, green, for the fixed label drawn 8 px left of and 48 px above the
            // NPC.
            screen.setColor(65280);
            screen.drawString("G1", npcX - 8 - cameraX, npcY - 32 - 16 - cameraY, 20);
            // World to screen: npcX 28 and npcY 300 with camera (0, 176) place the NPC at (28,
            // 124).
            npc.setPosition(npcX - cameraX, npcY - cameraY);
            try {
                // The image is loaded before npc.draw() is called.
                if (GameAssets.images[13] == null) {
                    GameAssets.images[13] = Image.createImage("/res/pic/13.png");
                }
            } catch (Exception e) {
                System.out.println("v600---1");
            }
            npc.draw();
            screen.setColor(16777215);
        }
        // Each flame shows an 8 px wide window of flameImage whose offset toggles with frameCount.
        if (eventFlags[45]) {
            // The two flames flicker in opposite phases
            int offsetLeft;
            // When frameCount % 16 is 9 to 15 the image is drawn at 67 and columns 0 to 7 show;
            // for 0 to 8 it is drawn at 59 and columns 8 to 15 show. The right flame uses the
            // opposite choice.
            if (frameCount % 16L > 8L) {
                offsetLeft = 3;
            } else {
                offsetLeft = -5;
            }
            // The y position subtracts the camera, so in the lower part (cameraY 176) the flames
            // sit off screen at −144.
            screen.setClip(67, 32 - cameraY, 8, 16);
            screen.drawImage(flameImage, 64 + offsetLeft, 32 - cameraY, 20);
            int offsetRight;
            if (frameCount % 16L > 8L) {
                offsetRight = -5;
            } else {
                offsetRight = 3;
            }
            screen.setClip(83, 32 - cameraY, 8, 16);
            screen.drawImage(flameImage, 80 + offsetRight, 32 - cameraY, 20);
            // Resetting the clip stops later drawing from being cut to the flame strip.
            screen.setClip(0, 0, screenWidth, screenHeight);
        }
        if (visitCount == 0 && sceneMode != 4 && sceneMode != 5) {
            // The player is offset by +8 and +32: at 108, 276 with camera (0, 176) it is drawn at
            // (116, 132).
            player.setPosition(playerX - cameraX + 8, 32 + playerY - cameraY);
            player.draw();
        }
        // This marker stays until eventFlags[45] lights the flames.
        if (!eventFlags[45]) {
            drawSparkle(screen, 78, 60, 48);
        }
        // Each pickup marker is drawn only while its spot in itemsTaken is still 0.
        if (itemsTaken[18] == 0) {
            drawSparkle(screen, 52, 60, 58);
        }
        if (itemsTaken[15] == 0) {
            drawSparkle(screen, 120, 80, 68);
        }
        if (itemsTaken[19] == 0) {
            drawSparkle(screen, 52, 120, 78);
        }
        if (itemsTaken[21] == 0) {
            drawSparkle(screen, 52, 352, 48);
        }
        // Keyed to inventory slot 11, which the eventFlags[41] examine branch grants.
        if (itemsOwned[11] == 0) {
            drawSparkle(screen, 40, 205, 58);
        }
        if (itemsTaken[22] == 0) {
            drawSparkle(screen, 150, 220, 68);
        }
        // Shown only on the first visit and until slot 18 is owned.
        if (itemsOwned[18] == 0 && visitCount == 0) {
            drawSparkle(screen, 150, 370, 88);
        }
        // Mode 0 and the modes 2, 3 and 5 end the frame here; modes 1 and 5 break out of the
        // switch with nothing drawn after it.
        switch (sceneMode) {
            case 0:
                if (eventFlags[46]) {
                    drawMarker(screen, 18, 50);
                }
                // Each clause pairs an inclusive world rectangle with a facing code and, for some,
                // the player's mirroring. They match the zones that the examine branches test
                // below.
                if (playerX >= 144 && playerX <= 144 && playerY >= 48 && playerY <= 60 && isFacing(3)
                        || playerX >= 100 && playerX <= 116 && playerY >= 60 && playerY <= 87 && isFacing(3)
                        || playerX >= 64 && playerX <= 80 && playerY >= 48 && playerY <= 52 && isFacing(3)
                        || playerX >= 32 && playerX <= 48 && playerY >= 48 && playerY <= 56 && isFacing(3)
                        || playerX >= 36 && playerX <= 64 && playerY >= 60 && playerY <= 64 && isFacing(1)
                        || playerX >= 36 && playerX <= 64 && playerY >= 300 && playerY <= 304 && isFacing(1)
                        || playerX >= 16 && playerX <= 48 && playerY >= 176 && playerY <= 180 && isFacing(3)
                        || !player.mirrored && playerX >= 120 && playerX <= 128 && playerY >= 172 && playerY <= 204 && isFacing(5)
                        || playerX >= 140 && playerX <= 144 && playerY >= 160 && playerY <= 160 && isFacing(1)
                        || playerX >= 140 && playerX <= 144 && playerY >= 208 && playerY <= 208 && isFacing(3)
                        || !player.mirrored && playerX >= 124 && playerX <= 128 && playerY >= 344 && playerY <= 352 && isFacing(5)
                        || playerX >= 136 && playerX <= 144 && playerY >= 320 && playerY <= 320 && isFacing(1)
                        || player.mirrored && playerX >= 16 && playerX <= 20 && playerY >= 292 && playerY <= 320 && isFacing(5)) {
                    // The hint is suppressed while a pickup notice is pending or after
                    // eventFlags[46] is set.
                    if (nearObject && actionMode == 0 && !notices[3] && !eventFlags[46]) {
                        drawExamineHint(screen);
                    }
                    nearObject = true;
                } else {
                    nearObject = false;
                }
                // All clauses except the first require eventFlags[50], which the first entry sets,
                // and the first needs the first visit and a mirrored player.
                if (visitCount == 0 && player.mirrored && isInTalkRange(36, 44, 256, 280, 5, 4, 0)
                        || npcState == 2 && eventFlags[50] && isInTalkRange(44, 56, 88, 112, 3, 8, 0)
                        || npcState == 2 && eventFlags[50] && isInTalkRange(44, 56, 88, 112, 3, 8, 0) || eventFlags[50] && isInTalkRange(64, 80, 60, 80, 1, 7, 0)
                        || npcState != 2 && eventFlags[50] && isInTalkRange(68, 88, 88, 112, 3, 8, 0)
                        || npcState == 2 && eventFlags[50] && isInTalkRange(68, 88, 88, 112, 3, 8, 0)) {
                    drawTalkHint(screen);
                }
                // Idle clears actionTimer; any other mode leaves it for whatever counts it.
                if (actionMode == 0) {
                    actionTimer = 0;
                } else if (actionMode != 0) {
                    if (actionMode == 1) {
                        drawTextPanel(screen, 0);
                    } else if (actionMode != 0) {
                        if (actionMode == 1) {
                            drawTextPanel(screen, 0);
                        } else if (actionMode == 2 && examineRequested || eventFlags[70]) {
                            // Reached when actionMode is 2 with examineRequested, or whenever
                            // eventFlags[70] is set, because && binds tighter than ||. The first
                            // branch whose rectangle and facing match is examined. Each branch
                            // loads its title, draws the panel, raises eventFlags[81] if no
                            // description text is present, then loads and draws the description at
                            // x = 16.
                            if (!player.mirrored && playerX >= 88 && playerX <= 96 && playerY >= 48 && playerY <= 60 && isFacing(5)) {
                                // The upper-part branches place the description at y 140 +
                                // textOffsetY; the lower-part ones use y 10.
                                loadText(71, 1);
                                drawTextPanel(screen, 13);
                                if (descriptionText == null) {
                                    eventFlags[81] = true;
                                }
                                loadText(13, 2);
                                screen.drawString(descriptionText.toString(), (screenWidth - charCount * charWidth) / 2, 140 + textOffsetY, 20);
                            } else if (playerX >= 144 && playerX <= 144 && playerY >= 48 && playerY <= 60 && isFacing(3)) {
                                // Examine-only zone: text but no item.
                                loadText(72, 1);
                                drawTextPanel(screen, 14);
                                if (descriptionText == null) {
                                    eventFlags[81] = true;
                                }
                                loadText(14, 2);
                                screen.drawString(descriptionText.toString(), (screenWidth - charCount * charWidth) / 2, 140 + textOffsetY, 20);
                            } else if (playerX >= 100 && playerX <= 116 && playerY >= 60 && playerY <= 87 && isFacing(3)) {
                                // eventFlags[70] marks a pickup request. notices[3] rises only if
                                // the spot was untaken; the label is replaced, the spot is marked
                                // taken and the request is consumed, so repeating it shows no new
                                // notice.
                                loadText(73, 1);
                                drawTextPanel(screen, 15);
                                if (descriptionText == null) {
                                    eventFlags[81] = true;
                                }
                                loadText(15, 2);
                                screen.drawString(descriptionText.toString(), (screenWidth - charCount * charWidth) / 2, 140 + textOffsetY, 20);
                                if (eventFlags[70]) {
                                    if (itemsTaken[15] == 0) {
                                        notices[3] = true;
                                    }
                                    noticeText.delete(0, noticeText.length());
                                    noticeText.append("\u83b7\u5f97\u51b0\u51bb\u725b\u8089");
                                    itemsTaken[15] = 1;
                                    eventFlags[70] = false;
                                }
                                // The grant has its own guard flag instead of eventFlags[70], so
                                // the first examine of this zone adds slot 4 exactly once, with
                                // its count raised by 1.
                                if (!eventFlags[64]) {
                                    itemsOwned[4] = 1;
                                    itemCounts[4]++;
                                    eventFlags[64] = true;
                                }
                            } else if (!eventFlags[45] && playerX >= 64 && playerX <= 80 && playerY >= 48 && playerY <= 52 && isFacing(3)) {
                                // eventFlags[45] splits this zone into two texts: this one while
                                // it is clear, the next branch once it is set.
                                loadText(74, 1);
                                drawTextPanel(screen, 16);
                                if (descriptionText == null) {
                                    eventFlags[81] = true;
                                }
                                loadText(16, 2);
                                screen.drawString(descriptionText.toString(), (screenWidth - charCount * charWidth) / 2, 140 + textOffsetY, 20);
                            } else if (eventFlags[45] && playerX >= 64 && playerX <= 80 && playerY >= 48 && playerY <= 52 && isFacing(3)) {
                                loadText(75, 1);
                                drawTextPanel(screen, 17);
                                if (descriptionText == null) {
                                    eventFlags[81] = true;
                                }
                                loadText(17, 2);
                                screen.drawString(descriptionText.toString(), (screenWidth - charCount * charWidth) / 2, 140 + textOffsetY, 20);
                            } else if (playerX >= 32 && playerX <= 48 && playerY >= 48 && playerY <= 56 && isFacing(3)) {
                                // Same pickup-then-grant pattern, here for spot 18 and slot 7
                                // under eventFlags[63].
                                loadText(76, 1);
                                drawTextPanel(screen, 18);
                                if (descriptionText == null) {
                                    eventFlags[81] = true;
                                }
                                loadText(18, 2);
                                screen.drawString(descriptionText.toString(), (screenWidth - charCount * charWidth) / 2, 140 + textOffsetY, 20);
                                if (eventFlags[70]) {
                                    if (itemsTaken[18] == 0) {
                                        notices[3] = true;
                                    }
                                    noticeText.delete(0, noticeText.length());
                                    noticeText.append("\u83b7\u5f97\u6c34\u58f6");
                                    itemsTaken[18] = 1;
                                    eventFlags[70] = false;
                                }
                                if (!eventFlags[63]) {
                                    itemsOwned[7] = 1;
                                    itemCounts[7]++;
                                    eventFlags[63] = true;
                                }
                            } else if (playerX >= 36 && playerX <= 64 && playerY >= 60 && playerY <= 64 && isFacing(1)) {
                                // Spot 19 and slot 3, guarded by eventFlags[62].
                                loadText(77, 1);
                                drawTextPanel(screen, 19);
                                if (descriptionText == null) {
                                    eventFlags[81] = true;
                                }
                                loadText(19, 2);
                                screen.drawString(descriptionText.toString(), (screenWidth - charCount * charWidth) / 2, 140 + textOffsetY, 20);
                                if (eventFlags[70]) {
                                    if (itemsTaken[19] == 0) {
                                        notices[3] = true;
                                    }
                                    noticeText.delete(0, noticeText.length());
                                    noticeText.append("\u83b7\u5f97\u9999\u70df\u5934");
                                    itemsTaken[19] = 1;
                                    eventFlags[70] = false;
                                }
                                if (!eventFlags[62]) {
                                    itemCounts[3]++;
                                    itemsOwned[3] = 1;
                                    eventFlags[62] = true;
                                }
                            } else if (playerX >= 36 && playerX <= 64 && playerY >= 300 && playerY <= 304 && isFacing(1)) {
                                // First lower-part branch: spot 21 and slot 0 under
                                // eventFlags[60], with the description drawn at y 10.
                                loadText(79, 1);
                                drawTextPanel(screen, 21);
                                if (descriptionText == null) {
                                    eventFlags[81] = true;
                                }
                                loadText(21, 2);
                                screen.drawString(descriptionText.toString(), (screenWidth - charCount * charWidth) / 2, 10, 20);
                                if (eventFlags[70]) {
                                    if (itemsTaken[21] == 0) {
                                        notices[3] = true;
                                    }
                                    noticeText.delete(0, noticeText.length());
                                    noticeText.append("\u83b7\u5f97\u5c0f\u7eb8\u7247");
                                    itemsTaken[21] = 1;
                                    eventFlags[70] = false;
                                }
                                if (!eventFlags[60]) {
                                    itemCounts[0]++;
                                    itemsOwned[0] = 1;
                                    eventFlags[60] = true;
                                }
                            } else if (playerX >= 140 && playerX <= 144 && playerY >= 208 && playerY <= 208 && isFacing(3)
                                    || !player.mirrored && playerX >= 120 && playerX <= 128 && playerY >= 172 && playerY <= 204 && isFacing(5)
                                    || playerX >= 140 && playerX <= 144 && playerY >= 160 && playerY <= 160 && isFacing(1)) {
                                // Three zones around the same object share one text and grant:
                                // spot 22 and slot 8 under eventFlags[59].
                                loadText(80, 1);
                                drawTextPanel(screen, 22);
                                if (descriptionText == null) {
                                    eventFlags[81] = true;
                                }
                                loadText(22, 2);
                                screen.drawString(descriptionText.toString(), (screenWidth - charCount * charWidth) / 2, 10, 20);
                                if (eventFlags[70]) {
                                    if (itemsTaken[22] == 0) {
                                        notices[3] = true;
                                    }
                                    noticeText.delete(0, noticeText.length());
                                    noticeText.append("\u83b7\u5f97\u51bb\u4f4f\u7684\u9999\u6599\u7f50");
                                    itemsTaken[22] = 1;
                                    eventFlags[70] = false;
                                }
                                if (!eventFlags[59]) {
                                    itemCounts[8]++;
                                    itemsOwned[8] = 1;
                                    eventFlags[59] = true;
                                }
                            } else if (!eventFlags[41] && playerX >= 16 && playerX <= 48 && playerY >= 176 && playerY <= 180 && isFacing(3)) {
                                // Before eventFlags[41] this zone only shows text; the next branch
                                // handles the later state.
                                loadText(81, 1);
                                drawTextPanel(screen, 23);
                                if (descriptionText == null) {
                                    eventFlags[81] = true;
                                }
                                loadText(23, 2);
                                screen.drawString(descriptionText.toString(), (screenWidth - charCount * charWidth) / 2, 10, 20);
                            } else if (eventFlags[41] && playerX >= 16 && playerX <= 48 && playerY >= 176 && playerY <= 180 && isFacing(3)) {
                                // Uses its own title text but reuses panel and description 23.
                                loadText(125, 1);
                                drawTextPanel(screen, 23);
                                if (descriptionText == null) {
                                    eventFlags[81] = true;
                                }
                                loadText(23, 2);
                                screen.drawString(descriptionText.toString(), (screenWidth - charCount * charWidth) / 2, 10, 20);
                                if (eventFlags[70]) {
                                    if (itemsTaken[23] == 0) {
                                        notices[3] = true;
                                    }
                                    noticeText.delete(0, noticeText.length());
                                    noticeText.append("\u83b7\u5f97\u64c0\u9762\u6756");
                                    itemsTaken[23] = 1;
                                    eventFlags[70] = false;
                                }
                                if (!eventFlags[58]) {
                                    // Swaps inventory: slot 10 is emptied and zeroed and slot 11
                                    // is granted, once under eventFlags[58].
                                    itemsOwned[10] = 0;
                                    itemCounts[10] = 0;
                                    itemCounts[11]++;
                                    itemsOwned[11] = 1;
                                    eventFlags[58] = true;
                                }
                            } else if (playerX >= 136 && playerX <= 144 && playerY >= 320 && playerY <= 320 && isFacing(1)
                                    || !player.mirrored && playerX >= 124 && playerX <= 128 && playerY >= 344 && playerY <= 352 && isFacing(5)) {
                                // Once slot 18 is owned or on any later visit, the loaded dialog
                                // text is replaced by a fixed line.
                                loadText(82, 1);
                                if (itemsOwned[18] == 1 || visitCount > 0) {
                                    dialogText.delete(0, dialogText.length());
                                    if (dialogText.length() < 3) {
                                        dialogText.append("\u91cc\u8fb9\u4f3c\u4e4e\u6ca1\u4ec0\u4e48\u6709\u4ef7\u503c\u7684\u4e1c\u897f");
                                    }
                                }
                                drawTextPanel(screen, 24);
                                if (descriptionText == null) {
                                    eventFlags[81] = true;
                                }
                                loadText(24, 2);
                                screen.drawString(descriptionText.toString(), (screenWidth - charCount * charWidth) / 2, 10, 20);
                            } else if (player.mirrored && playerX >= 16 && playerX <= 20 && playerY >= 292 && playerY <= 320 && isFacing(5)) {
                                // Door zone: draws a fixed one-character title, then the door
                                // choice whenever dialogPage is not negative.
                                loadText(299, 1);
                                drawTextPanel(screen, 0);
                                if (descriptionText == null) {
                                    eventFlags[81] = true;
                                }
                                screen.drawString("\u95e8", (screenWidth - charCount * charWidth) / 2, 10, 20);
                                if (dialogPage >= 0) {
                                    doorPrompt = true;
                                    drawDoorChoice(screen, 50, 60);
                                }
                            }
                        } else if (actionMode == 3) {
                            // Mode 3 only shows the empty panel.
                            drawTextPanel(screen, 0);
                        }
                    }
                }
                // The notice is drawn last in mode 0, after any panel, on every frame.
                drawNotice(noticeText);
                return;
            case 1:
                // Step 901 shows a fixed monologue while dialogActive and returns to mode 0 once
                // it is cleared; there is no return, so the checks below still run that frame.
                if (scriptStep == 901) {
                    if (dialogActive) {
                        dialogText = new StringBuffer();
                        dialogText.append("\u7ec8\u4e8e\u627e\u5230\u4e86\u6000\u8868\uff0c\u4f46\u662f\u8981\u600e\u4e48\u62ff\u51fa\u53bb\u5462\uff0c\u6211\u5f97\u60f3\u51fa\u529e\u6cd5\u5148\u51fa\u53bb\u518d\u8bf4");
                        drawDialog(2, -3, 60, screen);
                    } else {
                        // The same reset as other monologue endings: the pickup request, page and
                        // step are cleared and free movement resumes.
                        eventFlags[70] = false;
                        dialogPage = 0;
                        dialogFinished = false;
                        scriptStep = 0;
                        sceneMode = 0;
                    }
                }
                // Step 900 is the step set just before the scene switch at step 4, with the same
                // show-then-reset pattern.
                if (scriptStep == 900) {
                    if (dialogActive) {
                        dialogText = new StringBuffer();
                        dialogText.append("\u6211\u7684\u90a3\u4e9b\u5144\u5f1f\u59d4\u6258\u6211\u627e\u7684\u4e1c\u897f\u4e5f\u8bb8\u5c31\u5728\u53a8\u623f\u91cc\uff0c\u4f46\u662f\u8fd9\u91cc\u6709\u5b88\u536b\u641c\u8eab\uff0c\u6211\u5f97\u60f3\u529e\u6cd5\u641e\u5b9a\u4ed6\uff0c\u65e0\u8bba\u5982\u4f55\uff0c\u6211\u8981\u9996\u5148\u5b8c\u6210\u8fd9\u4e2a\u4efb\u52a1\uff0c\u8bbe\u6cd5\u53d6\u5f97\u90a3\u5757\u8868");
                        drawDialog(2, -3, 60, screen);
                    } else {
                        eventFlags[70] = false;
                        dialogPage = 0;
                        dialogFinished = false;
                        scriptStep = 0;
                        sceneMode = 0;
                    }
                }
                // Standing at the door before both eventFlags[56] and slot 18 are satisfied shows
                // a refusal. The text and portrait (2 or 11) depend on eventFlags[56].
                if ((!eventFlags[56] || itemsOwned[18] != 1) && player.mirrored && playerX >= 16 && playerX <= 20 && playerY >= 292 && playerY <= 320 && isFacing(5)) {
                    if (dialogActive) {
                        dialogText = new StringBuffer();
                        dialogText.append("\u4f60\u5de5\u4f5c\u8fd8\u6ca1\u6709\u5b8c\u6210\uff0c\u4e0d\u53ef\u4ee5\u79bb\u5f00");
                        if (eventFlags[56]) {
                            dialogText.delete(0, dialogText.length());
                            dialogText.append("\u6211\u8fd8\u6ca1\u5f97\u5230\u6000\u8868\uff0c\u4e0d\u80fd\u79bb\u5f00\u8fd9\u91cc");
                            drawDialog(2, -3, 60, screen);
                        } else {
                            drawDialog(11, -3, 60, screen);
                        }
                    } else {
                        // Closing the refusal clears every interaction field and drops dialogText,
                        // so the next examine starts fresh.
                        dialogActive = false;
                        actionMode = 0;
                        sceneMode = 0;
                        examineRequested = false;
                        eventFlags[70] = false;
                        actionMode = 0;
                        dialogPage = 0;
                        doorPrompt = false;
                        dialogFinished = false;
                        scriptStep = 0;
                        dialogText = null;
                    }
                }
                // The chain below runs only on the first visit; on later visits mode 1 shows just
                // the monologues and the door refusal.
                if (visitCount == 0) {
                    if (scriptStep == 1) {
                        if (dialogActive) {
                            loadDialog(22);
                            dialogText = new StringBuffer();
                            // The opening line depends on cigaretteGiven, and eventFlags[56] then
                            // overrides both variants.
                            if (!cigaretteGiven) {
                                dialogText.append("\u5144\u5f1f\uff0c\u6709\u70df\u5417\uff1f ");
                            } else if (cigaretteGiven) {
                                dialogText.delete(0, dialogText.length());
                                dialogText.append("\u5f04\u70b9\u5403\u7684\u7ed9\u6211\u5427");
                            }
                            if (eventFlags[56]) {
                                dialogText.delete(0, dialogText.length());
                                dialogText.append("\u4f60\u662f\u6211\u4eec\u7684\u5144\u5f1f\u4e86");
                            }
                            drawDialog(npcPortrait, -3, 60, screen);
                            return;
                        }
                        // Step 1 ends straight back in free movement instead of advancing.
                        examineRequested = false;
                        eventFlags[70] = false;
                        actionMode = 0;
                        dialogPage = 0;
                        doorPrompt = false;
                        dialogFinished = false;
                        scriptStep = 0;
                        dialogActive = false;
                        sceneMode = 0;
                        dialogText = null;
                        return;
                    }
                    // Each step below works the same way. While dialogActive it loads its dialog,
                    // draws it and returns. Once dialogActive is cleared it resets the interaction
                    // fields, sets the next step and re-arms dialogActive, so the next frame opens
                    // the next line. Steps alternate between drawDialog with 2, 100 and with
                    // npcPortrait, −3.
                    if (scriptStep == 2) {
                        if (dialogActive) {
                            if (dialogText == null) {
                                dialogText = new StringBuffer();
                            }
                            loadDialog(23);
                            drawDialog(npcPortrait, -3, 60, screen);
                            return;
                        }
                        examineRequested = false;
                        eventFlags[70] = false;
                        actionMode = 0;
                        dialogPage = 0;
                        doorPrompt = false;
                        dialogFinished = false;
                        scriptStep = 3;
                        dialogActive = true;
                        dialogText = null;
                        return;
                    }
                    if (scriptStep == 3) {
                        if (dialogActive) {
                            if (dialogText == null) {
                                dialogText = new StringBuffer();
                            }
                            loadDialog(24);
                            drawDialog(2, 100, 60, screen);
                            return;
                        }
                        examineRequested = false;
                        eventFlags[70] = false;
                        actionMode = 0;
                        dialogPage = 0;
                        doorPrompt = false;
                        dialogFinished = false;
                        scriptStep = 4;
                        dialogActive = true;
                        dialogText = null;
                        return;
                    }
                    // The last line of the 2 to 4 sequence leads to a scene change, not to another
                    // step.
                    if (scriptStep == 4) {
                        if (dialogActive) {
                            loadDialog(25);
                            drawDialog(npcPortrait, -3, 60, screen);
                            return;
                        }
                        // The target scene, entry point and step 900 are stored before
                        // switchScene, so the monologue is armed when the switch happens.
                        nextScene = 12;
                        entryPoint = -2;
                        sceneMode = 1;
                        dialogActive = true;
                        scriptStep = 900;
                        switchScene();
                        return;
                    }
                    // Step 5 starts the arrival sequence reached through entryPoint −3.
                    if (scriptStep == 5) {
                        if (dialogActive) {
                            if (dialogText == null) {
                                dialogText = new StringBuffer();
                                // Because dialogText is left non-null, the grant of slot 12 and
                                // newItem 12 happen only on the first frame of this step.
                                itemsOwned[12] = 1;
                                itemCounts[12]++;
                                newItem = 12;
                                descriptionText = null;
                            }
                            loadDialog(26);
                            drawDialog(2, 100, 60, screen);
                            return;
                        }
                        examineRequested = false;
                        eventFlags[70] = false;
                        actionMode = 0;
                        dialogPage = 0;
                        doorPrompt = false;
                        dialogFinished = false;
                        scriptStep = 6;
                        dialogActive = true;
                        dialogText = null;
                        return;
                    }
                    if (scriptStep == 6) {
                        if (dialogActive) {
                            if (dialogText == null) {
                                dialogText = new StringBuffer();
                            }
                            loadDialog(27);
                            drawDialog(npcPortrait, -3, 60, screen);
                            return;
                        }
                        examineRequested = false;
                        eventFlags[70] = false;
                        actionMode = 0;
                        dialogPage = 0;
                        doorPrompt = false;
                        dialogFinished = false;
                        scriptStep = 7;
                        dialogActive = true;
                        dialogText = null;
                        return;
                    }
                    // Step 7 moves the player before its dialog line.
                    if (scriptStep == 7) {
                        // The player walks a few steps to the right before the next line
                        if (walkFrame == 0) {
                            player.mirrored = false;
                            player.setSequence(4);
                        }
                        // walkFrame runs 1 to 16 and the player moves 4 px on each even value, so
                        // 8 × 4 = 32 px to the right; the sequence changes to 5 at frame 15.
                        if (walkFrame < 16) {
                            walkFrame++;
                            if (walkFrame % 2 == 0) {
                                playerX += 4;
                            }
                            if (walkFrame == 15) {
                                player.setSequence(5);
                            }
                        }
                        // The dialog appears in the same frame walkFrame reaches 16.
                        if (dialogActive && walkFrame >= 16 && !eventFlags[46]) {
                            if (dialogText == null) {
                                dialogText = new StringBuffer();
                            }
                            loadDialog(95);
                            drawDialog(2, 100, 60, screen);
                            return;
                        }
                        // While the walk is still running, this leaves the switch without drawing
                        // a dialog.
                        if (dialogActive && !eventFlags[46]) {
                            break;
                        }
                        // The reset keeps scriptStep at 7, draws the marker and sets
                        // eventFlags[46], which turns off both dialog paths above.
                        examineRequested = false;
                        eventFlags[70] = false;
                        actionMode = 0;
                        dialogPage = 0;
                        doorPrompt = false;
                        dialogFinished = false;
                        scriptStep = 7;
                        dialogActive = true;
                        drawMarker(screen, 50, 50);
                        eventFlags[46] = true;
                        dialogText = null;
                        return;
                    }
                    // Steps 9 to 11 form a separate three-line exchange that ends in free
                    // movement.
                    if (scriptStep == 9) {
                        if (dialogActive) {
                            if (dialogText == null) {
                                dialogText = new StringBuffer();
                            }
                            loadDialog(28);
                            drawDialog(2, 100, 60, screen);
                            return;
                        }
                        examineRequested = false;
                        eventFlags[70] = false;
                        actionMode = 0;
                        dialogPage = 0;
                        doorPrompt = false;
                        dialogFinished = false;
                        scriptStep = 10;
                        dialogActive = true;
                        dialogText = null;
                        return;
                    }
                    if (scriptStep == 10) {
                        if (dialogActive) {
                            if (dialogText == null) {
                                dialogText = new StringBuffer();
                            }
                            loadDialog(29);
                            drawDialog(npcPortrait, -3, 60, screen);
                            return;
                        }
                        examineRequested = false;
                        eventFlags[70] = false;
                        actionMode = 0;
                        dialogPage = 0;
                        doorPrompt = false;
                        dialogFinished = false;
                        scriptStep = 11;
                        dialogActive = true;
                        dialogText = null;
                        return;
                    }
                    if (scriptStep == 11) {
                        if (dialogActive) {
                            if (dialogText == null) {
                                dialogText = new StringBuffer();
                            }
                            loadDialog(30);
                            drawDialog(2, 100, 60, screen);
                            return;
                        }
                        examineRequested = false;
                        eventFlags[70] = false;
                        actionMode = 0;
                        dialogPage = 0;
                        doorPrompt = false;
                        dialogFinished = false;
                        // Step 11 returns to mode 0 with dialogActive cleared, not re-armed.
                        scriptStep = 0;
                        sceneMode = 0;
                        dialogActive = false;
                        dialogText = null;
                        return;
                    }
                    // Steps 12 to 16 alternate speakers and lead into the step 17 pause.
                    if (scriptStep == 12) {
                        if (dialogActive) {
                            if (dialogText == null) {
                                dialogText = new StringBuffer();
                            }
                            loadDialog(31);
                            drawDialog(npcPortrait, -3, 60, screen);
                            return;
                        }
                        examineRequested = false;
                        eventFlags[70] = false;
                        actionMode = 0;
                        dialogPage = 0;
                        doorPrompt = false;
                        dialogFinished = false;
                        scriptStep = 13;
                        dialogActive = true;
                        dialogText = null;
                        return;
                    }
                    if (scriptStep == 13) {
                        if (dialogActive) {
                            if (dialogText == null) {
                                dialogText = new StringBuffer();
                            }
                            loadDialog(32);
                            drawDialog(2, 100, 60, screen);
                            return;
                        }
                        examineRequested = false;
                        eventFlags[70] = false;
                        actionMode = 0;
                        dialogPage = 0;
                        doorPrompt = false;
                        dialogFinished = false;
                        scriptStep = 14;
                        dialogActive = true;
                        dialogText = null;
                        return;
                    }
                    if (scriptStep == 14) {
                        if (dialogActive) {
                            if (dialogText == null) {
                                dialogText = new StringBuffer();
                            }
                            loadDialog(33);
                            drawDialog(npcPortrait, -3, 60, screen);
                            return;
                        }
                        examineRequested = false;
                        eventFlags[70] = false;
                        actionMode = 0;
                        dialogPage = 0;
                        doorPrompt = false;
                        dialogFinished = false;
                        scriptStep = 15;
                        dialogActive = true;
                        dialogText = null;
                        return;
                    }
                    if (scriptStep == 15) {
                        if (dialogActive) {
                            if (dialogText == null) {
                                dialogText = new StringBuffer();
                            }
                            loadDialog(34);
                            drawDialog(2, 100, 60, screen);
                            return;
                        }
                        examineRequested = false;
                        eventFlags[70] = false;
                        actionMode = 0;
                        dialogPage = 0;
                        doorPrompt = false;
                        dialogFinished = false;
                        scriptStep = 16;
                        dialogActive = true;
                        dialogText = null;
                        return;
                    }
                    if (scriptStep == 16) {
                        if (dialogActive) {
                            if (dialogText == null) {
                                dialogText = new StringBuffer();
                            }
                            loadDialog(35);
                            drawDialog(npcPortrait, -3, 60, screen);
                            return;
                        }
                        examineRequested = false;
                        eventFlags[70] = false;
                        actionMode = 0;
                        dialogPage = 0;
                        doorPrompt = false;
                        dialogFinished = false;
                        scriptStep = 17;
                        dialogActive = true;
                        // eventFlags[40] holds step 17 on its balloon until the flag is cleared.
                        eventFlags[40] = true;
                        dialogText = null;
                        return;
                    }
                    // While eventFlags[40] is set, only the balloon and its label are drawn each
                    // frame; after that the next frame moves to step 18.
                    if (scriptStep == 17) {
                        if (eventFlags[40]) {
                            // The balloon is drawn at the player's screen position shifted by +20
                            // and −20; the label sits 39 px right and 13 px below that world
                            // point.
                            drawBalloon(2, 6, playerX - cameraX + 20, playerY - cameraY - 20, screen);
                            // The clip is reset to the full 176 × 208 area so the label is not cut
                            // by an earlier clip.
                            screen.setClip(0, 0, 176, 208);
                            screen.drawString("\u5931\u53bb\u6000\u8868", playerX + 16 - cameraX + 23, playerY - 20 - cameraY + 7, 20);
                            return;
                        }
                        scriptStep = 18;
                        return;
                    }
                    // Step 18 closes the chain in menu mode (sceneMode 2) and sets eventFlags[39].
                    if (scriptStep == 18) {
                        if (dialogActive) {
                            if (dialogText == null) {
                                dialogText = new StringBuffer();
                            }
                            loadDialog(96);
                            drawDialog(2, -100, 60, screen);
                            return;
                        }
                        examineRequested = false;
                        eventFlags[70] = false;
                        actionMode = 0;
                        dialogPage = 0;
                        doorPrompt = false;
                        dialogFinished = false;
                        scriptStep = 0;
                        dialogActive = false;
                        sceneMode = 2;
                        dialogText = null;
                        eventFlags[39] = true;
                        return;
                    }
                }
                // Mode 1 reaches here when no step returned, for example after the monologue
                // checks alone.
                break;
            case 2:
                // The menu is drawn with menuValue forced to 50 on every frame in this mode.
                menuValue = 50;
                paintMenu(113, screen);
                return;
            case 3:
                // Item screen mode hands drawing to paintItemScreen and returns.
                paintItemScreen(screen, 112, 0);
                return;
            case 5:
                // Cutscene mode: the actors and markers were already skipped above, because
                // sceneMode 5 hides them.
                paintCutscene(screen);
                break;
            default:
                break;
        }
    }
}
