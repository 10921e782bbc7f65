/*
 * Runs one scene of a large tile map on a J2ME canvas. Each call to loadScene does a one-time
 * setup when needsInit is set, then draws the map, props and actors and steps a small script
 * driven by viewState, action and girlFlow. Setup picks the player's spawn from the first
 * sceneEntries slot marked 2, pre-renders the visible tile window into an offscreen buffer and
 * loads images into Resource.images. During free walking, door rectangles are tested against
 * playerX/playerY and the facing direction, and a match chooses the next scene through newScene
 * and resetLevel. At the end of each call, updateScrollOffset turns the four movement flags into
 * offsets that are passed to autoLocate.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most state is held in public or static fields, so other parts of the program read and write it
 * directly between calls to loadScene.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public byte pressedKey = -1;
    public byte mode = 0;
    public byte step = 0;
    public boolean finished2 = false;
    public boolean stateFlag = false;
    public boolean drawFlag = false;
    /**
     * Map x coordinate used to place effectB while storyFlags[3] is unset.
     */
    public int bossX = 988;
    /**
     * Used as the map y coordinate of effectC in loadScene, even though the name suggests x.
     */
    public int enemyX = 268;
    public boolean dragging2 = false;
    public boolean inputFlag = false;
    public static int screenWidth = 176;
    /**
     * The clip used for drawing is screenHeight + 16 tall, and a 12 pixel strip is filled just
     * below it.
     */
    public static int screenHeight = 208 - 4;
    public boolean[] stateFlags;
    public static int layer = -1;
    public static int subLayer = -1;
    /**
     * Size of the offscreen buffer created during setup, 8 pixels smaller on each axis when
     * sceneIndex is -1 after the increment.
     */
    public static int canvasWidth = 208;
    public static int canvasHeight = 240;
    /**
     * Number of 16 pixel tiles per row of the tile sheet, used to turn a tile id into a source x
     * and y.
     */
    public int frameIndex = 7;
    /**
     * Pixel offset added to every map-to-screen conversion, together with tileX: screen x = map x
     * - (tileX + 1) * 16 + cameraX.
     */
    public int cameraX = -16;
    public int cameraY = -16;
    /**
     * Index of the map tile at the top-left of the pre-rendered window.
     */
    public int tileX = -1;
    public int tileY = -1;
    public int scrollX = 0;
    public int scrollY = 0;
    public int anchorX = 85;
    public int anchorY = 65;
    public int panelOffset = 0;
    public int panelWidthOffset = 0;
    public byte bonus;
    public static boolean[] storyFlags;
    public byte[] sceneSW;
    public short chapter = -1;
    public short sceneIndex = -1;
    public short entryPoint = -1;
    public boolean showHelp2 = false;
    public static StringBuffer str1;
    public boolean dialogActive = false;
    public byte choiceIndex = 0;
    public boolean choiceMade = false;
    /**
     * Selects the per-frame branch of loadScene: 0 is free walking with door checks, 1 is dialogue
     * and cutscenes, 9 is the battle screen.
     */
    public byte viewState = 1;
    /**
     * Frame counter for scripted sequences. It is reset to 0 at setup and set to -1 when a
     * sequence ends, so the following increment leaves it at 0.
     */
    public short girlFlow = 0;
    /**
     * Current script step. The special values -10, 888, -300 and 1 each select a dialogue or a
     * transition.
     */
    public short action = 0;
    public boolean nearDoor = false;
    public int selectFlag;
    /**
     * Entrance slots. The value 2 marks the entrance to use on the next setup and is changed to 1
     * once it has been consumed.
     */
    public byte[] sceneEntries;
    public byte keySelect;
    public byte key_choose;
    public boolean showInput;
    public short promptOffset;
    public boolean actorsShown;
    public boolean finished;
    public byte barLength;
    public byte barPhase;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    /**
     * Scene id set before resetLevel, telling which scene to load next.
     */
    public static int newScene = 0;
    public static Graphics screenGraphics;
    public boolean paused;
    public Animation player;
    public Animation effectB;
    public Animation effectC;
    public Animation guard;
    public boolean movingUp;
    public boolean movingDown;
    public boolean movingLeft;
    public boolean movingRight;
    public static Image tileRes;
    public static Image tile_Shan;
    public int playerX;
    public int playerY;
    public boolean needsInit;
    /**
     * Tile ids are 1-based and indexed [row][col]. The render loop only reads rows 0..64 and
     * columns 0..85.
     */
    public byte[][] mapTiles;
    public static Graphics bufferGraphics;
    public static Image bufferImage;
    public static long frameTick;

    /**
     * Does the one-time setup if needsInit is set, then draws and updates one frame. Several
     * branches call resetLevel and return at once, which skips the rest of the frame.
     */
    public final void loadScene() {
        // per entrance: playerX, playerY, cameraX, cameraY, tileX, tileY, index
        short[][] entryPositions = {{128, 224, 8, 4, 2, 7, 0}, {300, 224, -4, 4, 12, 7, 1}, {648, 224, -16, 4, 33, 7, 2}, {3},
                {996, 224, -12, 8, 55, 7, 4}, {1120, 224, -8, 8, 63, 7, 5}, {1216, 224, 0, 8, 67, 7, 6},
                {1328, 312, 0, -16, 75, 11, 7}, {1232, 580, 8, 4, 70, 29, 8}, {1232, 808, 0, 12, 67, 44, 9},
                {1280, 928, 8, -8, 74, 50, 10}, {1104, 804, 8, 4, 63, 43, 11}, {1104, 608, 8, 8, 63, 31, 12},
                {1104, 484, 8, 4, 63, 23, 13}, {1000, 268, 12, -8, 57, 9, 14}, {820, 268, 16, -8, 46, 9, 15},
                {656, 268, 4, -8, 35, 9, 16}, {468, 268, 16, -8, 24, 9, 17}, {296, 268, 12, -4, 13, 9, 18},
                {120, 268, 12, -4, 2, 9, 19}};

        // Failures during setup are printed and swallowed, so drawing below still runs with
        // whatever state was reached.
        try {
            // These anchor values are written on every call, not only during setup.
            anchorX = 79;
            anchorY = 61;
            // The whole setup block runs once and is gated by needsInit, which is cleared at the
            // end of the block.
            if (needsInit) {
                effectC = new Animation(4, 0);
                effectC.speed = 4;
                player.setSequence(1);

                finished = true;
                barLength = 75;

                // Old images are released before new ones are allocated.
                releaseImages();
                clearImageCache();

                girlFlow = 0;
                storyFlags[50] = false;

                // Negative sceneIndex values select a fixed camera window. The value is tested
                // before the increment at the end of setup, so -2 here becomes -1 afterwards.
                switch (sceneIndex) {
                    case -6:
                        cameraX = -8;
                        cameraY = 0;
                        tileX = 62;
                        tileY = 10;
                        scrollX = 0;
                        scrollY = 0;
                        dialogActive = false;
                        break;
                    case -2:
                        cameraX = -8;
                        cameraY = 0;
                        tileX = 62;
                        tileY = 10;
                        scrollX = 0;
                        scrollY = 0;
                        break;
                    case -1:
                        cameraX = -2 * 4;
                        cameraY = 12;
                        tileX = 23;
                        tileY = 2;
                        scrollX = 0;
                        scrollY = 0;
                        break;
                    default:
                        break;
                }

                // For a non-negative index the spawn comes from entryPositions. Row i is the
                // entrance slot that was marked 2.
                if (sceneIndex >= 0) {
                    int i;
                    // The break leaves i at the found slot. If no slot holds 2, i ends equal to
                    // the length and the position is left unchanged.
                    for (i = 0; i < sceneEntries.length; i++) {
                        if (sceneEntries[i] == 2) {
                            sceneEntries[i] = 1;
                            break;
                        }
                    }
                    if (i < sceneEntries.length) {
                        // Entrances 14 and above start the player in animation sequence 3 instead
                        // of 1.
                        if (i > 13) {
                            player.setSequence(3);
                        }
                        playerX = entryPositions[i][0];
                        playerY = entryPositions[i][1];
                        cameraX = entryPositions[i][2];
                        cameraY = entryPositions[i][3];
                        tileX = entryPositions[i][4];
                        tileY = entryPositions[i][5];
                        scrollX = 0;
                        scrollY = 0;
                    }
                }

                // Every later check sees the incremented value. For example -2 becomes -1, which
                // selects the smaller buffer and clears Resource.images[10].
                sceneIndex++;
                prepareScene(12);
                // 1472 x 1040 pixels is the 92 x 65 tiles passed to loadMap, at 16 pixels per
                // tile.
                mapPixelWidth = 1472;
                mapPixelHeight = 1040;
                loadMap(0, 2360, 65, 92, 288, 12, 2, 12, 4);
                // The old buffer is dropped and collected before the new one is allocated, so both
                // are not held at the same time.
                bufferImage = null;
                System.gc();
                if (sceneIndex == -1) {
                    bufferImage = Image.createImage(canvasWidth - 8, canvasHeight - 8);
                } else {
                    bufferImage = Image.createImage(canvasWidth, canvasHeight);
                }
                bufferGraphics = bufferImage.getGraphics();
                // The new buffer is cleared to black before tiles are drawn into it.
                bufferGraphics.setClip(0, 0, canvasWidth, canvasHeight);
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(0, 0, canvasWidth, canvasHeight);
                try {
                    // tileRes is static and loaded only when null, so it is kept across scenes.
                    if (tileRes == null) {
                        tileRes = Image.createImage("/res/pic/7.png");
                    }
                } catch (Exception ex2) {
                    System.out.println("v600---1");
                }
                // pre-render the visible part of the tile map into the buffer
                for (int row = 0; row < 16; row++) {
                    for (int col = 0; col < 13; col++) {
                        if (row + tileY >= 0 && col + tileX >= 0 && row + tileY <= 64 && col + tileX <= 85) {
                            // Example: with frameIndex 7, tile id 9 gives (9-1)%7 = 1 and (9-1)/7
                            // = 1, so the source is at (16, 16) in the sheet.
                            drawTile(tileRes, col * 16, row * 16, (mapTiles[row + tileY][col + tileX] - 1) % frameIndex * 16,
                                    (mapTiles[row + tileY][col + tileX] - 1) / frameIndex * 16, 16, 16);
                        }
                    }
                }
                needsInit = false;
                // Image 10 is cleared when the adjusted index is -1 and reloaded for every other
                // index just below.
                if (sceneIndex == -1) {
                    Resource.images[10] = null;
                }
                System.gc();
                try {
                    if (sceneIndex != -1) {
                        Resource.images[10] = Image.createImage("/res/pic/10.png");
                    }
                    // If storyFlags[3] is set, image 13 is not loaded. Instead Resource.images[0]
                    // shares image 10 and the guard switches to sequence 2.
                    if (!storyFlags[3]) {
                        Resource.images[13] = Image.createImage("/res/pic/13.png");
                    } else {
                        Resource.images[0] = Resource.images[10];
                        guard.setSequence(2);
                    }
                } catch (Exception ex2) {
                    System.out.println("v600---1");
                }
            }

        } catch (Exception ex) {
            Exception e = ex;
            ex.printStackTrace();
            System.out.println("26");
        }

        // Drawing runs on every call, whether or not setup happened.
        screenGraphics.setClip(0, 0, screenWidth, screenHeight + 16);
        drawBackground(screenGraphics);
        drawOverlay();

        screenGraphics.setClip(0, 0, screenWidth, screenHeight + 16);
        // cc and cc2 turn map pixels into screen pixels by subtraction. Example: tileX 62 and
        // cameraX -8 give cc = 63*16 + 8 = 1016, so map x 1088 appears at screen x 72.
        int cc = (tileX + 1) * 16 - cameraX;
        int cc2 = (tileY + 1) * 16 - cameraY;
        // Three stacked tiles at map (1088, 256..288) are each clipped to 16x16 and taken from
        // sheet position (32, 272).
        if (!storyFlags[3]) {
            for (int i = 0; i < 3; i++) {
                screenGraphics.setClip(1088 - cc, 256 - cc2 + i * 16, 16, 16);
                screenGraphics.drawImage(tileRes,  1088 - cc - 32, 256 - cc2 + i * 16 - (272), Graphics.LEFT | Graphics.TOP);
            }
            screenGraphics.setClip(0, 0, screenWidth, screenHeight + 16);
            // On every tenth tick, four white vertical lines at x offsets 5..8 cover the 48 pixel
            // column.
            if (frameTick % 10L == 0L) {
                for (int i = 5; i < 9; i++) {
                    screenGraphics.setColor(0xffffff);
                    screenGraphics.drawLine(1088-cc + i, 256 - cc2, 1088 - cc + i, 304 - cc2);
                }
            }


        } else {
            // The same three tiles are drawn first, then overdrawn with sources (0,16), (48,16)
            // and (48,192) in order from top to bottom.
            for (int i = 0; i < 3; i++) {
                screenGraphics.setClip(1088 - cc, 256 - cc2 + i * 16, 16, 16);
                screenGraphics.drawImage(tileRes, 1088 - cc - 32, 256 - cc2 + i * 16 - (272), Graphics.LEFT | Graphics.TOP);

            }
            screenGraphics.setClip(0, 0, screenWidth, screenHeight + 16);
            screenGraphics.setClip(1088 - cc, 256 - cc2 + 0 * 16, 16, 16);
            screenGraphics.drawImage(tileRes, 1088 - cc, 256 - cc2 + 0 * 16 - 1 * 16, Graphics.LEFT | Graphics.TOP);
            screenGraphics.setClip(1088 - cc, 256 - cc2 + 1 * 16, 16, 16);
            screenGraphics.drawImage(tileRes, 1088 - cc - 1 * 48, 256 - cc2 + 1 * 16 - 1 * 16, Graphics.LEFT | Graphics.TOP);
            screenGraphics.setClip(1088 - cc, 256 - cc2 + 2 * 16, 16, 16);
            screenGraphics.drawImage(tileRes, 1088 - cc - 1 * 48, 256 - cc2 + 2 * 16 - (1 * 128 + 64), Graphics.LEFT | Graphics.TOP);

        }
        // Image 8 is loaded lazily once and shown through a 53x49 clip at map (488, 48). The
        // offsets make the source position (53, 95).
        if (!storyFlags[21] && (storyFlags[9] || sceneIndex == 0)) {
            if (sceneSW[39] == 0) {
                try {
                    if(tile_Shan == null)
                    tile_Shan = Image.createImage("/res/pic/8.png");
                } catch (Exception ex2) {
                    System.out.println("v600---1");
                }
                screenGraphics.setClip(488 - (tileX + 1) * 16 + cameraX, 48 - (tileY + 1) * 16 + cameraY , 53,49);
                screenGraphics.drawImage(tile_Shan, 435 - (tileX + 1) * 16 + cameraX, -47 - (tileY + 1) * 16 + cameraY , Graphics.LEFT | Graphics.TOP);
                screenGraphics.setClip(0, 0, screenWidth, screenHeight + 16);

            }
        }
        screenGraphics.setClip(0, 0, screenWidth, screenHeight + 16);

        // The guard walks up 4 pixels per frame from map y 220 for 20 frames, changes sequence at
        // 20 and starts the -10 dialogue at 30. Setting storyFlags[8] keeps the sequence from
        // running again.
        if (sceneSW[39] == 1 && !storyFlags[8]) {
            if (girlFlow < 20) {
                guard.setPosition(484 - (tileX + 1) * 16 + cameraX , 220 - (tileY + 1) * 16 + cameraY - girlFlow*4);
            } else if (girlFlow == 20) {
                guard.setSequence(3);
            } else if (girlFlow == 30) {
                dialogActive = true;
                girlFlow = -1;
                storyFlags[8] = true;
                viewState = 1;
                action = -10;
            }
            girlFlow++;
            if (finished) {
                guard.draw();
            }
        }

        screenGraphics.setClip(0, 0, screenWidth, screenHeight + 16);
        // Actor positions add 8 in x and 32 in y to the map-to-screen conversion.
        if (sceneIndex != 0 && !showHelp2 && actorsShown) {
            if (!storyFlags[3]) {
                effectB.setPosition(bossX - (tileX + 1) * 16 + cameraX + 16 / 2, 272 - (tileY + 1) * 16 + cameraY + 16 * 2);
                effectB.draw();
                effectC.setPosition(1284 - (tileX + 1) * 16 + cameraX + 16 / 2, enemyX - (tileY + 1) * 16 + cameraY + 16 * 2);
            }
            player.setPosition(playerX - (tileX + 1) * 16 + cameraX + 16 / 2, playerY - (tileY + 1) * 16 + cameraY + 16 * 2);
            player.draw();

        } else if (sceneIndex == 0) {
            // A 4x4 grid of guards, 20 pixels apart across and 40 pixels apart down, is drawn with
            // one Animation that is moved before each draw.
            for (int x = 0; x < 4; x++) {
                for (int y = 0; y < 4; y++) {
                    guard.setSequence(3);
                    guard.setPosition(446 + x * 20 - (tileX + 1) * 16 + cameraX + 16 / 2, 24 * 4 + y * 40 - (tileY + 1) * 16 + cameraY + 16);
                    guard.draw();
                }
            }
        }
        // Scene 0 timeline: dialogue opens at frame 10, action is 1 for frames 21..30 and 2 for
        // 31..40, and after 50 the game moves to scene 8 at entry 1.
        if (sceneIndex == 0) {
            girlFlow++;
            if (girlFlow == 10) {
                viewState = 1;
                dialogActive = true;
                action = 0;
            } else if (girlFlow > 20 && girlFlow <= 30) {
                action = 1;
            } else if (girlFlow > 30 && girlFlow <= 40) {
                action = 2;
            } else if (girlFlow > 50) {
                newScene = 8;
                entryPoint = 1;
                finished2 = true;
                resetLevel();
                action = 8;
                return;
            }

        }

        screenGraphics.setClip(0, 0, screenWidth, screenHeight + 16);
        screenGraphics.setColor(0xfa);
        screenGraphics.setColor(0);
        // Fills a 12 pixel black strip under the play area and outlines the play area.
        screenGraphics.fillRect(0, screenHeight + 16, screenWidth, 12);
        screenGraphics.drawRect(0, 0, screenWidth, screenHeight + 16);

        // dragging2 acts once: it turns into the 888 warning dialogue and clears itself.
        if (dragging2) {
            dialogActive = true;
            action = 888;
            dragging2 = false;
            viewState = 1;
        }

        switch (viewState) {
            case 0:
                {
                    // keySelect 0 clears selectFlag and keySelect 1 opens the yes/no prompt drawn
                    // further below.
                    if (keySelect == 0) {
                        selectFlag = 0;
                    } else if (keySelect != 0 && keySelect == 1) {
                        showInput = true;
                    }

                    // door areas: minX, maxX, minY, maxY, target scene, entrance
                    short[][] posDoor = {{104, 136, 224, 240, 8, 0}, {280, 312, 224, 240, 8, 1}, {632, 664, 224, 240, 8, 2},
                            {800, 840, 224, 240, 8, 3}, {984, 1016, 224, 240, 8, 4}, {1104, 1136, 224, 240, 11, 5},
                            {1196, 1232, 224, 240, 10, 6}, {1228, 1232, 304, 320, 4, 7}, {1228, 1232, 576, 592, 6, 8},
                            {1228, 1232, 800, 816, 3, 9}, {1104, 1108, 800, 816, 1, 11}, {1104, 1108, 608, 620, 5, 12},
                            {1104, 1108, 480, 496, 9, 13}, {988, 1008, 264, 272, 7, 14}, {806, 832, 264, 272, 7, 15},
                            {636, 668, 264, 272, 2, 16}, {456, 488, 264, 272, 7, 17}, {276, 308, 264, 272, 7, 18},
                            {1264, 1292, 920, 928, 2, 10}, {108, 128, 264, 272, 7, 19}};

                    // firstDoor and lastDoor form a half-open range of posDoor rows. Left at 0 and
                    // 0, no door is tested.
                    int firstDoor = 0;
                    int lastDoor = 0;
                    // A special spot at map x 492..524, y 52..94, facing direction 3, sets
                    // nearDoor without testing any door.
                    if (!storyFlags[21] && storyFlags[9] && sceneSW[39] == 0 && playerX >= 492 && playerX <= 524
                            && playerY >= 52 && playerY <= 94 && player.direction == 3) {
                        nearDoor = true;
                    } else if (player.direction % 2 == 1) {
                        // only the doors on the side the player is facing are checked
                        if (player.direction == 3) {
                            // Direction 3 tests rows 0..6, direction 1 rows 13..19, and direction
                            // 5 rows 7..9 or 10..12 depending on mirrored.
                            firstDoor = 0;
                            lastDoor = 7;
                        } else if (player.direction == 1) {
                            firstDoor = 13;
                            lastDoor = 20;
                        } else if (player.direction == 5 && !player.mirrored) {
                            firstDoor = 7;
                            lastDoor = 10;
                        } else if (player.direction == 5 && player.mirrored) {
                            firstDoor = 10;
                            lastDoor = 13;
                        }
                        byte door = (byte) firstDoor;
                        // The loop stops on the first rectangle that holds the player. If none
                        // matches, door ends at lastDoor with storyFlags[35] cleared.
                        while (door < lastDoor) {
                            stateFlags[9] = false;
                            // Bounds are inclusive. For example row 0 matches x 104..136 and y
                            // 224..240.
                            if (playerX < posDoor[door][0] || playerX > posDoor[door][1] || playerY < posDoor[door][2]
                                    || playerY > posDoor[door][3]) {
                                storyFlags[35] = false;
                                nearDoor = false;
                                if (stateFlags[9]) {
                                    promptOffset = 16;
                                    storyFlags[34] = false;
                                }
                                door++;
                                continue;
                            }
                            nearDoor = true;
                            // Because && binds tighter than ||, doors 18, 7, 0, 1, 3, 15 and 2 are
                            // always flagged in stateFlags[9], while door 10 is flagged here only
                            // when storyFlags[3] is unset.
                            if (!storyFlags[3] && door == 10 || door == 18 || door == 7 || door == 0 || door == 1
                                    || door == 3 || door == 15 || door == 2) {
                                stateFlags[9] = true;
                                storyFlags[35] = true;
                            } else if (door == 10 && (!storyFlags[20] || sceneSW[30] == 0)) {
                                stateFlags[9] = true;
                                storyFlags[35] = true;
                            } else {
                                storyFlags[35] = true;
                            }
                            break;
                        }
                        // A transition needs storyFlags[34], no stateFlags[9] flag and a matched
                        // door. The door's row then gives the entrance in column 5 and the target
                        // scene in column 4.
                        if (storyFlags[34] && !stateFlags[9] && storyFlags[35]) {
                            key_choose = (byte) posDoor[door][5];
                            if (door == 2) {
                                key_choose = 2;
                            } else {
                                key_choose = (byte) posDoor[door][5];
                            }
                            newScene = posDoor[door][4];
                            resetLevel();
                            return;
                        }
                        // This region, map x 1104..1108 and y 256..272, is flagged after the door
                        // test while storyFlags[3] is unset.
                        if (playerX >= 1104 && playerX <= 1108 && playerY >= 256 && playerY <= 272 && !storyFlags[3]) {
                            stateFlags[9] = true;
                            storyFlags[35] = true;
                        }
                    } else {
                        // Even directions clear door proximity.
                        storyFlags[35] = false;
                        nearDoor = false;
                    }

                    // The select icon is hidden while stateFlags[3] or storyFlags[46] is set.
                    if (nearDoor && keySelect == 0 && !stateFlags[3] && !storyFlags[46]) {
                        drawSelectIcon(screenGraphics);
                    }

                    if (showInput) {
                        drawYesNoDialog(screenGraphics, 50, 60);
                    }

                    break;
                }
            case 1:
                // Index -1 waits 30 frames and then moves to scene 4 with sceneIndex set to -3.
                if (sceneIndex == -1) {
                    girlFlow++;
                    if (girlFlow == 30) {
                        newScene = 4;
                        sceneIndex = -3;
                        resetLevel();
                    }

                } else if (sceneIndex == -5) {
                    girlFlow++;
                    if (girlFlow == 30) {
                        dialogActive = true;
                        newScene = 1;
                        sceneIndex = 0;
                        chapter = 0;
                        resetLevel();
                        return;
                    }

                }

                // The -10 line shows while dialogActive is set. Once it is cleared, the game
                // switches to the battle view with the choice reset.
                if (sceneIndex != 0 && action == -10) {
                    if (dialogActive) {
                        str1 = null;
                        str1 = new StringBuffer();
                        str1.append("老子叫桑斯，你破坏我们的朝拜，我要给你点颜色");
                        drawPictureScene(8, 100, 60, screenGraphics);
                    } else {
                        choiceIndex = 0;
                        choiceMade = false;
                        viewState = 9;
                        showHelp2 = true;
                    }

                }
                // The 888 warning returns to free walking once the dialogue closes.
                if (action == 888) {
                    if (dialogActive) {
                        str1 = new StringBuffer();
                        str1.append("别到处乱走!");
                        drawPictureScene(11, 100, 60, screenGraphics);
                    } else {
                        choiceIndex = 0;
                        choiceMade = false;
                        viewState = 0;
                        action = 0;
                    }
                }

                // When this dialogue is closed, its state is reset and the game moves to scene 8.
                // While it is open, it is redrawn each frame.
                if (sceneSW[39] == 1 && action == 1) {
                    if (!dialogActive) {
                        choiceIndex = 0;
                        choiceMade = false;
                        action = 0;
                        viewState = 0;
                        showHelp2 = false;
                        str1 = null;
                        newScene = 8;
                        resetLevel();
                        return;
                    }
                    if (str1 == null) {
                        str1 = new StringBuffer();
                    }

                    enterScene(105);
                    drawPictureScene(2, 100, 60, screenGraphics);
                }

                if (sceneIndex == 0 && dialogActive) {

                    switch (action) {
                        case 0:
                            str1 = null;
                            str1 = new StringBuffer();
                            str1.append("感谢主 、感谢主 、感谢......");
                            drawPictureScene(9, -3, 60, screenGraphics);
                            break;
                        // Case 1 appends to the buffer left by case 0 without creating a new one.
                        case 1:
                            str1.append("感谢主 、感谢主 、感谢......");
                            drawPictureScene(1, 100, 60, screenGraphics);
                            break;
                        default:
                            break;
                    }
                }

                break;

            case 9:
                // The -300 step only shows speech, and the return skips scrolling and autoLocate
                // for that frame.
                if (action == -300) {
                    showSpeech(1,  1);
                    return;
                }

                bonus = 4;

                paintBattle(screenGraphics, 8, -3, 120, barLength, 10, barPhase);

                // Without actors shown, speech -300 starts after 15 frames.
                if (!actorsShown) {
                    girlFlow++;
                    if (girlFlow > 15) {
                        dialogActive = true;
                        action = -300;
                        showHelp2 = false;
                    }
                }

                // girlFlow is also incremented here, so it can rise by two per frame. After 20,
                // the game returns to dialogue action 1 and sets paused.
                if (!finished) {
                    if (girlFlow > 20) {
                        viewState = 1;
                        storyFlags[48] = false;
                        paused = true;
                        dialogActive = true;
                        action = 1;
                    }
                    girlFlow++;
                }

                break;

            default:
                break;
        }

        screenGraphics.setColor(0xff0000);

        // Offsets are computed after all drawing and passed to autoLocate along with the player's
        // map position.
        updateScrollOffset();
        autoLocate(tileRes, playerX, playerY, panelOffset, panelWidthOffset);
    }

    /**
     * Each axis gets -4, 0 or +4. If both directions are set, right wins over left and down wins
     * over up.
     */
    public final void updateScrollOffset() {
        panelOffset = 0;
        panelWidthOffset = 0;
        if (movingLeft) {
            panelOffset = -4;
        }
        if (movingRight) {
            panelOffset = 4;
        }
        if (movingUp) {
            panelWidthOffset = -4;
        }
        if (movingDown) {
            panelWidthOffset = 4;
        }
    }

}
