/*
 * Draws and steers one room of the game, one frame per call. loadScene first bakes the room's
 * tiles, a door graphic and a wall block into an off-screen buffer once. It then repaints the
 * screen from the background image, the player, markers and whatever mode phase2 selects: free
 * walking with hotspots, a paged cutscene, a scrolling text, a timed bar scene or a six-digit code
 * lock. Almost all state is public and much of it is static and indexed (eventFlags, objectStates,
 * counts, collected), so other code moves the room on by changing fields such as needsInit,
 * dialogActive, interactMode or finished between frames. Both exits set nextScene and then call
 * resetLevel.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the room's state in public fields that loadScene reads and changes every frame.
 */
public final class GameCanvas extends Canvas implements Runnable
{

    public byte menuIndex = -1;
    /**
     * Added to the y of 140 where the hotspot message text is drawn in the first two hotspots.
     */
    public int textOffsetY = 0;
    public byte menuState = 0;
    public byte menuPage = 0;
    public boolean paused = false;
    public boolean running = false;
    public boolean busy = false;
    /**
     * charWidth and charCount centre text horizontally: (176 - 9 * 16) / 2 gives x = 16 with the
     * defaults. The right-hand label in the code lock uses screenWidth - 3 * charWidth = 128.
     */
    public byte charWidth = 16;
    public byte charCount = 9;
    /**
     * Used only for text placement here; the clear and clip calls use a hard-coded 176 x 208.
     */
    public static int screenWidth = 176;
    public static int screenHeight = 204;
    public boolean[] flags;
    public StringBuffer message = new StringBuffer();
    public int tick;
    public byte bonus;
    /**
     * Shared story flags addressed by fixed index. This room reads and writes many of them (0, 1,
     * 11, 34, 35, 37, 46, 48, 50, 70, 81).
     */
    public static boolean[] eventFlags;
    public byte[] collected;
    public byte[] objectStates;
    public byte[] counts;
    /**
     * Counts entries into this room: -1 before the first init, 0 on the first visit, above 0
     * afterwards. It picks which cutscene runs, which markers show and which hotspots exist.
     */
    public short agility = -1;
    public boolean showHint2 = false;
    /**
     * Static page text for loadIntroText and loadDialog. The cutscene sets it to null after each
     * page and recreates it lazily, so every page starts from an empty buffer.
     */
    public static StringBuffer dialogText;
    public static StringBuffer messageText;
    /**
     * While true the current cutscene page stays on screen. Once it is cleared between frames, the
     * next frame resets the interaction fields and moves subStep on.
     */
    public boolean dialogActive = false;
    public byte dialogStep = 0;
    public boolean choiceMade = false;
    /**
     * Room mode that the switch in loadScene dispatches on. 0 is free walking, 1 the paged
     * cutscene, 2 the scroll, 4 the bar scene and 9 the code lock. In mode 5 the background and
     * player are not drawn.
     */
    public byte phase2 = 1;
    /**
     * Set to 176 when the first-visit cutscene ends and hands over to mode 2.
     */
    public short waitTimer = 123;
    /**
     * Frame counter for mode 4. It can grow by two per frame when both barFinished and finished
     * are false.
     */
    public short sceneTimer = 0;
    /**
     * Page index inside mode 1. The value -300 makes mode 4 show a speech and return early.
     */
    public short subStep = 0;
    /**
     * Remembers whether the player stood in a hotspot on the previous frame, so the select icon
     * appears only from the second frame in a zone.
     */
    public boolean hovering = false;
    public int activeIndex;
    public boolean hasItem = false;
    public byte[] counterBytes;
    /**
     * 0 means no interaction, 1 and 3 draw state 0, and 2 (or eventFlags[70]) runs the per-hotspot
     * response.
     */
    public byte interactMode;
    /**
     * barX and barY give the top-left corner of the 16 x 64 highlight drawn in the code lock.
     */
    public byte barX;
    public byte barY;
    /**
     * Which code-lock row is selected: 0 for the top row at y 4, 1 for the bottom row at y 116.
     */
    public byte facing;
    /**
     * Six code values, three per row: indices 0-2 for the top row and 3-5 for the bottom row.
     */
    public byte[] codeDigits;
    public boolean showHint;
    public boolean barFinished;
    public boolean finished;
    public byte barLength;
    public byte barPhase;
    public static int areaWidth;
    public static int areaHeight;
    /**
     * Written (1 or 12) just before resetLevel so the next room is known.
     */
    public static int nextScene = 0;
    /**
     * screenGraphics draws to the visible frame; bufferGraphics below only receives the baked room
     * during init.
     */
    public static Graphics screenGraphics;
    public boolean digging;
    public Animation player;
    public Animation companion;
    public static Image tileImage;
    /**
     * playerX and playerY are room coordinates. Subtracting the camera fields gives screen
     * coordinates.
     */
    public int playerX;
    public int playerY;
    public static Image doorImage;
    public int cameraX2;
    public int cameraY2;
    /**
     * Guards the one-time room setup. It is cleared only after the whole setup succeeds.
     */
    public boolean needsInit;
    /**
     * Indexed [row][column]; each value is a 1-based tile number in a tile sheet seven tiles wide.
     * It is dropped after baking.
     */
    public byte[][] tileMap;
    public static Graphics bufferGraphics;
    public static Image backgroundImage2;

    /**
     * Runs once per frame. It performs the deferred init if needed, then draws the frame and
     * advances the active mode. It may call resetLevel, and it returns early in two places.
     */
    public final void loadScene()
    {
        try
        {
            if (needsInit)
            {
                // Any exception in this block skips needsInit = false, so the next call runs the
                // whole block again, including agility++.
                player.setSequence(1);
                createBuffer();
                areaWidth = 176;
                areaHeight = 208;
                // With agility at -1 (never entered) and with any later value, the same spawn is
                // used: player at (80, 104), camera at (0, 0), flags 50 and 48 cleared.
                switch (agility)
                {
                    case -1:
                        playerX = 5 << 4;
                        playerY = 104;
                        cameraX2 = 0;
                        cameraY2 = 0;
                        player.setSequence(1);
                        eventFlags[50] = false;
                        eventFlags[48] = false;
                        break;

                    default:
                        break;
                }
                if (agility > -1)
                {
                    playerX = 5 << 4;
                    playerY = 104;
                    cameraX2 = 0;
                    cameraY2 = 0;
                    player.setSequence(1);
                    eventFlags[50] = false;
                    eventFlags[48] = false;
                }
                // The first entry takes agility from -1 to 0, which selects the long first-visit
                // cutscene; later entries make it positive.
                agility++;

                // Expected to fill tileMap for the loop below, since tileMap is read straight
                // after this call.
                loadMap(0, 1931, 13, 11, 860, 7, 2, 10, 4);
                try
                {
                    // tileImage is static and nulled after baking, so it is loaded again on every
                    // init.
                    if (tileImage == null) {
                        tileImage = Image.createImage("/res/pic/7.png");
                    }
                }
                catch (Exception exception) {
                    System.out.println("v600---1");
                }
                // bake the room's tiles (7 per row in the tile sheet) into the background buffer
                for (int i = 0; i < 13; i++)
                    for (int j = 0; j < 11; j++)
                    {
                        // Each 16 x 16 cell is clipped and the sheet is shifted so that tile t
                        // lands there. For t = 9: (8 % 7, 8 / 7) = (1, 1), so the sheet is offset
                        // -16, -16 from the cell.
                        bufferGraphics.setClip(j << 4, i << 4, 16, 16);
                        bufferGraphics.drawImage(tileImage, (tileMap[i][j] - 1) % 7 * -16 + (j << 4), (tileMap[i][j] - 1) / 7 * -16 + (i << 4), 20);
                    }

                for (int i = 0; i < 11; i++)
                {
                    // Fills a strip at y 208, below the 13 rows drawn at 0-207, from tileMap row
                    // 12. The sheet is anchored at 192, 16 pixels above the clip, so each cell
                    // shows the sheet area one tile row below tile t's square.
                    bufferGraphics.setClip(i << 4, 208, 16, 16);
                    bufferGraphics.drawImage(tileImage, (tileMap[12][i] - 1) % 7 * -16 + (i << 4), (tileMap[12][i] - 1) / 7 * -16 + 192, 20);
                }

                // Releases the sheet and the map once they are baked into the buffer; only the
                // buffer is drawn from here on.
                tileImage = null;
                tileMap = (byte[][]) null;
                // Cleared on entry; the companion trigger further down needs it to be set again.
                eventFlags[11] = false;
                try
                {
                    // doorImage is static and never cleared here, so it is loaded once.
                    // sprites[10] is reloaded on every init.
                    if (doorImage == null) {
                        doorImage = Image.createImage("/res/pic/9.png");
                    }
                    GameAssets.sprites[10] = Image.createImage("/res/pic/10.png");
                }
                catch (Exception exception) {
                    System.out.println("v600---1");
                }

                // The clip at (16, 0, 22 x 59) with the image at (-97, -41) copies the sheet area
                // x 113-134, y 41-99 into the buffer.
                bufferGraphics.setClip(16, 0, 22, 59);
                bufferGraphics.drawImage(doorImage, -97, -41, 20);
                drawWallBlock(bufferGraphics, 100, 0, 2, 4, 3);
                enterScene(1);
                needsInit = false;
            }
        }
        catch (Exception exception1) {
            exception1.printStackTrace();
            System.out.println("23");
        }

        // Clears the whole 176 x 208 frame in white each call, so nothing from the last frame
        // carries over.
        screenGraphics.setColor(0xffffff);
        screenGraphics.fillRect(0, 0, 176, 208);

        if (agility >= 0 && phase2 != 5)
        {
            screenGraphics.drawImage(backgroundImage2, -cameraX2, -cameraY2, 20);
            if (phase2 != 4)
            {
                // The player is offset to screen space plus (8, 32); the spawn at (80, 104) with
                // camera (0, 0) draws at (88, 136).
                player.setPosition((playerX - cameraX2) + 8, 32 + playerY - cameraY2);
                player.draw();
            }
        }

        // These markers show only on the first visit and only while no cutscene page is open.
        if (agility == 0 && !dialogActive)
        {
            drawBlinkCursor(screenGraphics, 30, 30, 48);
            drawBlinkCursor(screenGraphics, 130, 30, 58);
        }
        if (!eventFlags[0])
            drawBlinkCursor(screenGraphics, 20, 140, 68);

        // This marker disappears once mode 4 sets objectStates[37] to 1.
        if (objectStates[37] == 0)
            drawBlinkCursor(screenGraphics, 40, 175, 78);

        if (eventFlags[46])
            drawPickupMessage(screenGraphics, 18, 50);
        // Starts the companion cutscene once when eventFlags[11] is raised during free walking.
        // Clearing the flag here stops it from firing again.
        if (!eventFlags[46] && phase2 == 0 && eventFlags[11])
        {
            eventFlags[11] = false;
            phase2 = 1;
            companion.setPosition(144, 136);
            companion.setSequence(5);
            companion.flip = true;
            dialogActive = true;
        }

        // On later visits, once finished is set, the companion is drawn and the bar is reset to
        // length 75, phase 0 on each such frame.
        if (phase2 == 1 && agility > 0 && finished)
        {
            companion.draw();
            barLength = 75;
            finished = true;
            barPhase = 0;
        }
        if (flags[5])
            drawPickupMessage(screenGraphics, 18, 50);
        switch (phase2)
        {
        case 0:
            // Five hotspots, each a box on playerX and playerY plus an isStage check. Some also
            // need a facing (player.flip) or a visit count. Example: on the first visit, (20, 40)
            // falls in the top-left box if isStage(3) holds.
            if ((agility == 0 && playerX >= 16 && playerX <= 32 && playerY >= 32 && playerY <= 44 && isStage(3))
                    || (agility == 0 && playerX >= 112 && playerX <= 128 && playerY >= 32 && playerY <= 36 && isStage(3))
                    || (player.flip && playerX >= 32 && playerX <= 36 && playerY >= 104 && playerY <= 120 && isStage(5))
                    || (playerX >= 32 && playerX <= 40 && playerY >= 124 && playerY <= 128 && isStage(1))
                    || (agility > 0 && !player.flip && playerX >= 140 && playerX <= 144 && playerY >= 108 && playerY <= 136 && isStage(5)))
            {
                // hovering is read before it is set, so the icon needs two consecutive frames
                // inside a zone.
                if (hovering && interactMode == 0 && !flags[3] && !eventFlags[46])
                    drawSelectIcon(screenGraphics);
                hovering = true;
            } else
            {
                hovering = false;
            }
            if (interactMode == 0)
            {
                activeIndex = 0;
            } else
            if (interactMode != 0)
            {
                if (interactMode == 1)
                {
                    drawState(screenGraphics, 0);
                } else
                if ((interactMode == 2 && hasItem) || eventFlags[70])
                {
                    // First use of the top-left hotspot: marks collected[29], shows dialog 84 and
                    // sets eventFlags[37]. On the same frame the next check then draws the code
                    // view too.
                    if ((!eventFlags[37] && playerX >= 16 && playerX <= 32 && playerY >= 32 && playerY <= 44 && isStage(3)))
                    {
                        collected[29] = 1;
                        loadDialog(84, 1);
                        drawState(screenGraphics, 29);
                        // eventFlags[81] records that messageText was still null before the
                        // loadDialog call that follows.
                        if (messageText == null)
                            eventFlags[81] = true;
                        loadDialog(29, 2);
                        // Centred at x 16 with the default charCount and charWidth, at y 140 +
                        // textOffsetY.
                        screenGraphics.drawString(messageText.toString(), (screenWidth - charCount * charWidth) / 2, 140 + textOffsetY, 20);
                        // hasItem can only be false here when the branch was entered through
                        // eventFlags[70].
                        if (!hasItem)
                        {
                            eventFlags[37] = true;
                            hasItem = true;
                            interactMode = 2;
                        }
                    }
                    // Once eventFlags[37] is set, this hotspot shows two digit grids with fixed
                    // values (4, 4, 1 and 3, 1, 3) and a label in the bottom-left corner.
                    if ((eventFlags[37] && playerX >= 16 && playerX <= 32 && playerY >= 32 && playerY <= 44 && isStage(3)))
                    {
                        drawBorderGrid(5, 9, 16, 16, screenGraphics);
                        drawWallBlock(screenGraphics, 56, 20, 4, 4, 1);
                        drawBorderGrid(5, 9, 16, 112, screenGraphics);
                        drawWallBlock(screenGraphics, 56, 116, 3, 1, 3);
                        screenGraphics.drawString("\u53D6\u6D88", 0, screenHeight - 22, 20);
                    } else
                    if (playerX >= 112 && playerX <= 128 && playerY >= 32 && playerY <= 36 && isStage(3))
                    {
                        loadDialog(87, 1);
                        drawState(screenGraphics, 29);
                        if (messageText == null)
                            eventFlags[81] = true;
                        loadDialog(29, 2);
                        screenGraphics.drawString(messageText.toString(), (screenWidth - charCount * charWidth) / 2, 140 + textOffsetY, 20);
                        // Shows the yes/no box whenever dialogStep is not negative; the cutscene
                        // resets it to 0 at every page change.
                        if (dialogStep >= 0)
                        {
                            showHint = true;
                            drawYesNoDialog(screenGraphics, 50, 60);
                        }
                    } else
                    if (eventFlags[1] && player.flip && playerX >= 32 && playerX <= 36 && playerY >= 104 && playerY <= 120 && isStage(5))
                    {
                        // The dialog id depends on visit and eventFlags[0]. The drawing below runs
                        // for both branches, so after dialog 86 the text is drawn a second time at
                        // the same place.
                        if (agility > 0 && eventFlags[0])
                        {
                            loadDialog(86, 1);
                            drawState(screenGraphics, 27);
                            if (messageText == null)
                                eventFlags[81] = true;
                            loadDialog(27, 2);
                            screenGraphics.drawString(messageText.toString(), (screenWidth - charCount * charWidth) / 2, 10, 20);
                        } else
                        {
                            loadDialog(129, 1);
                        }
                        drawState(screenGraphics, 27);
                        if (messageText == null)
                            eventFlags[81] = true;
                        loadDialog(27, 2);
                        screenGraphics.drawString(messageText.toString(), (screenWidth - charCount * charWidth) / 2, 10, 20);
                        // The yes/no box is offered only until eventFlags[0] is set.
                        if (dialogStep >= 0 && !eventFlags[0])
                        {
                            showHint = true;
                            drawYesNoDialog(screenGraphics, 50, 60);
                        }
                    } else
                    if (player.flip && playerX >= 32 && playerX <= 36 && playerY >= 104 && playerY <= 120 && isStage(5))
                    {
                        loadDialog(85, 1);
                        drawState(screenGraphics, 27);
                        if (messageText == null)
                            eventFlags[81] = true;
                        loadDialog(27, 2);
                        screenGraphics.drawString(messageText.toString(), (screenWidth - charCount * charWidth) / 2, 10, 20);
                    } else
                    if (playerX >= 32 && playerX <= 40 && playerY >= 124 && playerY <= 128 && isStage(1))
                    {
                        loadDialog(83, 1);
                        // Once the object at index 37 has state 1, the loaded dialog text is
                        // replaced with a fixed string. The length check after delete always
                        // passes because the buffer is then empty.
                        if (objectStates[37] == 1)
                        {
                            dialogText.delete(0, dialogText.length());
                            if (dialogText.length() < 3)
                                dialogText.append("\u6253\u5f00\u7684\u67dc\u5b50");
                        }
                        drawState(screenGraphics, 25);
                        if (messageText == null)
                            eventFlags[81] = true;
                        loadDialog(25, 2);
                        screenGraphics.drawString(messageText.toString(), (screenWidth - charCount * charWidth) / 2, 10, 20);
                    } else
                    if (agility > 0 && !player.flip && playerX >= 140 && playerX <= 144 && playerY >= 108 && playerY <= 136 && isStage(5))
                    {
                        // Marks that the door hotspot was used. Together with eventFlags[34], this
                        // sends the room to scene 12 at the end of this call.
                        eventFlags[35] = true;
                        loadDialog(299, 1);
                        drawState(screenGraphics, 0);
                        if (dialogStep >= 0)
                        {
                            showHint = true;
                            drawYesNoDialog(screenGraphics, 50, 60);
                        }
                        screenGraphics.drawString("\u95E8", (screenWidth - charCount * charWidth) / 2, 10, 20);
                    }
                } else
                if (interactMode == 3)
                    drawState(screenGraphics, 0);
            }
            // Draws the shared message buffer on every free-walking frame, whichever branch ran.
            showMessage(message);
            break;

        case 1:
            // On later visits: pages 0 → 1 → 2 (texts 64, 65, 66), then mode 4 with the bar reset.
            // Page 5 is entered from mode 4 and leaves the room.
            if (agility > 0)
                if (subStep == 0)
                {
                    if (dialogActive)
                    {
                        if (dialogText == null)
                            dialogText = new StringBuffer();
                        loadIntroText(64);
                        drawPictureScene(7, -3, 60, screenGraphics);
                    } else
                    {
                        // Each page end resets the interaction fields, moves subStep on and
                        // reopens dialogActive for the next page. dialogText = null forces a fresh
                        // buffer.
                        hasItem = false;
                        eventFlags[70] = false;
                        interactMode = 0;
                        dialogStep = 0;
                        showHint = false;
                        choiceMade = false;
                        subStep = 1;
                        dialogActive = true;
                        dialogText = null;
                    }
                } else
                if (subStep == 1)
                {
                    if (dialogActive)
                    {
                        if (dialogText == null)
                            dialogText = new StringBuffer();
                        loadIntroText(65);
                        drawPictureScene(2, 100, 60, screenGraphics);
                    } else
                    {
                        hasItem = false;
                        eventFlags[70] = false;
                        interactMode = 0;
                        dialogStep = 0;
                        showHint = false;
                        choiceMade = false;
                        subStep = 2;
                        dialogActive = true;
                        dialogText = null;
                    }
                } else
                if (subStep == 5)
                {
                    // The closed check comes first here. When the page ends the room exits to
                    // scene 1 at once and returns, so nothing below is drawn this frame.
                    if (!dialogActive)
                    {
                        hasItem = false;
                        eventFlags[70] = false;
                        interactMode = 0;
                        dialogStep = 0;
                        showHint = false;
                        choiceMade = false;
                        subStep = 0;
                        dialogActive = false;
                        phase2 = 1;
                        dialogText = null;
                        nextScene = 1;
                        resetLevel();
                        return;
                    }
                    if (dialogText == null)
                        dialogText = new StringBuffer();
                    loadIntroText(102);
                    drawPictureScene(2, 100, 60, screenGraphics);
                } else
                if (subStep == 2)
                {
                    if (dialogActive)
                    {
                        if (dialogText == null)
                            dialogText = new StringBuffer();
                        loadIntroText(66);
                        drawPictureScene(7, -3, 60, screenGraphics);
                    } else
                    {
                        hasItem = false;
                        eventFlags[70] = false;
                        interactMode = 0;
                        dialogStep = 0;
                        showHint = false;
                        choiceMade = false;
                        subStep = 0;
                        dialogActive = false;
                        // Hands over to the bar scene: the companion faces the other way and the
                        // bar restarts at length 75, phase 0.
                        phase2 = 4;
                        companion.flip = false;
                        barPhase = 0;
                        barLength = 75;
                        dialogText = null;
                        showHint2 = true;
                    }
                }
            // First visit: pages 0-6 show texts 45-51, alternating picture 6 at x -3 and picture 2
            // at x 100. Page 6 then switches to mode 2.
            if (agility == 0)
                if (subStep == 0)
                {
                    if (dialogActive)
                    {
                        if (dialogText == null)
                            dialogText = new StringBuffer();
                        loadIntroText(45);
                        drawPictureScene(6, -3, 60, screenGraphics);
                    } else
                    {
                        hasItem = false;
                        eventFlags[70] = false;
                        interactMode = 0;
                        dialogStep = 0;
                        showHint = false;
                        choiceMade = false;
                        subStep = 1;
                        dialogActive = true;
                        dialogText = null;
                    }
                } else
                if (subStep == 1)
                {
                    if (dialogActive)
                    {
                        if (dialogText == null)
                            dialogText = new StringBuffer();
                        loadIntroText(46);
                        drawPictureScene(2, 100, 60, screenGraphics);
                    } else
                    {
                        hasItem = false;
                        eventFlags[70] = false;
                        interactMode = 0;
                        dialogStep = 0;
                        showHint = false;
                        choiceMade = false;
                        subStep = 2;
                        dialogActive = true;
                        dialogText = null;
                    }
                } else
                if (subStep == 2)
                {
                    if (dialogActive)
                    {
                        if (dialogText == null)
                            dialogText = new StringBuffer();
                        loadIntroText(47);
                        drawPictureScene(6, -3, 60, screenGraphics);
                    } else
                    {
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
                } else
                if (subStep == 3)
                {
                    if (dialogActive)
                    {
                        if (dialogText == null)
                            dialogText = new StringBuffer();
                        loadIntroText(48);
                        drawPictureScene(2, 100, 60, screenGraphics);
                    } else
                    {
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
                } else
                if (subStep == 4)
                {
                    if (dialogActive)
                    {
                        if (dialogText == null)
                            dialogText = new StringBuffer();
                        loadIntroText(49);
                        drawPictureScene(6, -3, 60, screenGraphics);
                    } else
                    {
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
                } else
                if (subStep == 5)
                {
                    if (dialogActive)
                    {
                        if (dialogText == null)
                            dialogText = new StringBuffer();
                        loadIntroText(50);
                        drawPictureScene(2, 100, 60, screenGraphics);
                    } else
                    {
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
                } else
                if (subStep == 6)
                    if (dialogActive)
                    {
                        if (dialogText == null)
                            dialogText = new StringBuffer();
                        loadIntroText(51);
                        drawPictureScene(6, -3, 60, screenGraphics);
                    } else
                    {
                        hasItem = false;
                        eventFlags[70] = false;
                        interactMode = 0;
                        dialogStep = 0;
                        showHint = false;
                        choiceMade = false;
                        subStep = 0;
                        dialogActive = false;
                        // Ends the first-visit cutscene and starts the scroll with waitTimer at
                        // 176.
                        phase2 = 2;
                        waitTimer = 176;
                        dialogText = null;
                    }
            break;

        case 2:
            drawIntroScroll(98, screenGraphics);
            break;

        case 4:
            // While the speech is up, the rest of the frame is skipped, including the scene-12
            // check at the end.
            if (subStep == -300)
            {
                showSpeech(3, 7);
                return;
            }
            bonus = 3;
            drawBarScene(screenGraphics, 7, -3, 120, barLength, 10, barPhase);
            // Starting from sceneTimer 0 with both flags false, the two increments reach 17 at the
            // first check of the ninth frame. subStep then becomes -300 before the >20 check below
            // can fire.
            if (!barFinished)
            {
                sceneTimer++;
                if (sceneTimer > 15)
                {
                    subStep = -300;
                    dialogActive = true;
                    showHint2 = false;
                }
            }
            // Resets the counts and states at index 13 and marks index 37 as done, which hides the
            // marker at (40, 175).
            if (!finished)
            {
                counts[13] = 0;
                objectStates[13] = 0;
                objectStates[37] = 1;
                counts[37] = 1;
                // Checked before the increment. With only this block counting from 0, the jump
                // back to page 5 of the cutscene happens on the 22nd frame.
                if (sceneTimer > 20)
                {
                    phase2 = 1;
                    showHint2 = false;
                    eventFlags[48] = false;
                    digging = true;
                    dialogActive = true;
                    subStep = 5;
                    player.setPosition(103, 124);
                }
                sceneTimer++;
            }
            break;

        case 9:
            // code lock: two rows of digits, the selected row gets a highlight and arrows
            drawBorderGrid(6, 9, 16, 0, screenGraphics);
            // The selected row gets a 16 x 64 highlight at (barX, barY) and four arrows. The clip
            // is reset to the full screen first so the arrows are not cut off.
            if (facing == 0)
            {
                screenGraphics.setClip(0, 0, 176, 208);
                screenGraphics.setColor(0xffff);
                screenGraphics.fillRect(barX, barY, 16, 64);
                screenGraphics.setColor(0x88ed9808);
                screenGraphics.fillTriangle(85, 71, 80, 76, 90, 76);
                screenGraphics.fillTriangle(85, 84, 80, 79, 90, 79);
                screenGraphics.fillTriangle(48, 73, 48, 83, 43, 78);
                screenGraphics.fillTriangle(128, 73, 133, 78, 128, 83);
                screenGraphics.setColor(0xffffff);
            }
            drawWallBlock(screenGraphics, 56, 4, codeDigits[0], codeDigits[1], codeDigits[2]);
            drawBorderGrid(6, 9, 16, 112, screenGraphics);
            // Same layout as the top row, moved down 112 pixels (for example, triangle y 71
            // becomes 183).
            if (facing == 1)
            {
                screenGraphics.setClip(0, 0, 176, 208);
                screenGraphics.setColor(0xffff);
                screenGraphics.fillRect(barX, barY, 16, 64);
                screenGraphics.setColor(0x88ed9808);
                screenGraphics.fillTriangle(85, 183, 80, 188, 90, 188);
                screenGraphics.fillTriangle(85, 196, 80, 191, 90, 191);
                screenGraphics.fillTriangle(48, 185, 48, 195, 43, 190);
                screenGraphics.fillTriangle(128, 185, 133, 190, 128, 195);
                screenGraphics.setColor(0xffffff);
            }
            drawWallBlock(screenGraphics, 56, 116, codeDigits[3], codeDigits[4], codeDigits[5]);
            break;

        default:
            break;
        }
        // Code-lock soft labels in green (65280 is 0x00FF00): one at x 176 - 3 * 16 = 128 and one
        // at x 0, both at y 204 - 22 = 182.
        if (phase2 == 9)
        {
            screenGraphics.setClip(0, 0, 172, 208);
            screenGraphics.setColor(65280);
            screenGraphics.drawString("\u786E\u5B9A", screenWidth - 3 * charWidth, screenHeight - 22, 20);
            screenGraphics.drawString("\u53D6\u6D88", 0, screenHeight - 22, 20);
        }
        // Leaves red as the current colour for whatever draws after this call.
        screenGraphics.setColor(0xff0000);
        // Fires only once both flags are set. Clearing eventFlags[35] keeps it from firing again
        // before resetLevel changes scene.
        if (eventFlags[35] && eventFlags[34])
        {
            nextScene = 12;
            eventFlags[35] = false;
            counterBytes[13] = 2;
            resetLevel();
        }
    }

}
