/*
 * Renders one frame of a room scene on a 176x208 screen and advances a small per-room state
 * machine. The first call after needsInit is set does one-time setup: it releases old images,
 * places the player and companion, loads the map and paints the tile grid through seaGraphics.
 * After that setup the tile data is dropped. Every frame then clears the screen, draws
 * roomBackground offset by the camera and the two characters, and then dispatches on phase2.
 * Progress is carried between frames in eventFlags, flags and states, and the level resets once
 * eventFlags 34 and 35 are both set.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas
    implements Runnable
{

    /**
     * Called once per frame; everything after the setup block runs on every call, and phase2 picks
     * the sub-scene logic.
     */
    public final void updateFrame2()
    {
        // If setup fails, the exception is printed and the frame is still drawn.
        try
        {
            // needsInit is cleared only as the last step, so an exception partway through repeats
            // the whole setup on the next frame.
            if(needsInit)
            {
                releaseImages();
                player.setSequence(1);
                barLength = 75;
                finished = true;
                eventFlags[48] = true;
                eventFlags[50] = true;
                enemyX2 = 80;
                enemyY = 128;
                createBuffer();
                areaWidth = 176;
                areaHeight = 208;
                playerX = 80;
                playerY = 48;
                cameraX2 = 0;
                cameraY2 = 0;
                loadMap(0, 1645, 13, 11, 748, 6, 2, 6, 4);
                // The sheet is loaded only when absent, and it is set back to null once the grid
                // has been painted.
                if(tileImage == null)
                    tileImage = Image.createImage("/res/pic/7.png");
                // Tile sheet is 7 tiles wide; each map cell picks its 16x16 tile by index
                for(int k = 0; k < 13; k++)
                {
                    for(int l = 0; l < 11; l++)
                    {
                        // Clipping to one 16x16 cell stops the shifted sheet from spilling into
                        // neighbouring cells.
                        seaGraphics.setClip(l * 16, k * 16, 16, 16);
                        // Tile indices start at 1; for index 9, (9-1)%7 = 1 and (9-1)/7 = 1, so
                        // the sheet is shifted 16 left and 16 up and its second tile of the second
                        // row lands in the cell.
                        seaGraphics.drawImage(tileImage, l * 16 + -16 * ((seaTiles[k][l] - 1) % 7), k * 16 + -16 * ((seaTiles[k][l] - 1) / 7), 0x14);
                    }

                }

                // Repaints row 12 of seaTiles into the strip starting at y 208, using 192 as the
                // row's base for the source offset.
                for(int i1 = 0; i1 < 11; i1++)
                {
                    seaGraphics.setClip(i1 * 16, 208, 16, 16);
                    seaGraphics.drawImage(tileImage, i1 * 16 + -16 * ((seaTiles[12][i1] - 1) % 7), 192 + -16 * ((seaTiles[12][i1] - 1) / 7), 0x14);
                }

                // After this only the painted pixels remain; both the tile array and the sheet are
                // released.
                seaTiles = (byte[][])null;
                tileImage = null;
                GameAssets.sprites[10] = Image.createImage("/res/pic/10.png");
                // Slot 0 refers to the same image object as slot 10.
                GameAssets.sprites[0] = GameAssets.sprites[10];
                flags[0] = false;
                needsInit = false;
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            System.out.println("21");
        }
        // Clearing to white each frame keeps areas the background does not cover from showing the
        // previous frame.
        gc.setColor(0xffffff);
        gc.fillRect(0, 0, 176, 208);
        // Negative camera offsets scroll the background; anchor 0x14 is top-left in MIDP Graphics.
        gc.drawImage(roomBackground, -cameraX2, -cameraY2, 0x14);
        gc.setClip(0, 0, 176, 208);
        // The characters are not drawn here while phase2 is 4.
        if(phase2 != 4)
        {
            if(eventFlags[50])
            {
                companion.setSequence(3);
                companion.setPosition(enemyX2, enemyY);
                companion.draw();
                gc.setColor(0xffffff);
            }
            // Converts the player from world to screen space by subtracting the camera, then
            // shifts it 8 right and 32 down.
            player.setPosition(playerX - cameraX2 + 8, 32 + playerY - cameraY2);
            player.draw();
            // When the player's lower edge (playerY + 32) is above enemyY, the companion is drawn
            // a second time so it overlaps the player.
            if(playerY + 32 < enemyY && eventFlags[50])
            {
                companion.setSequence(3);
                companion.draw();
            }
        }
        if(eventFlags[46])
            drawPickupMessage(gc, 18, 50);
        switch(phase2)
        {
        case 0: // '\0'
            // The hotspot covers x 72..104 and y 32..36, and only at stage 3.
            if(playerX >= 72 && playerX <= 104 && playerY >= 32 && playerY <= 36 && isStage(3))
            {
                if(hovering && interactMode == 0 && !flags[3] && !eventFlags[46])
                    drawSelectIcon(gc);
                // hovering is set after the icon check, so the icon first appears on the second
                // consecutive frame spent in the zone.
                hovering = true;
            } else
            {
                hovering = false;
            }
            if((selectedItem == 0 && player.isFlip && checkTrigger(36, 44, 256, 280, 5, 4, 0)) || (altMode == 2 && eventFlags[50] && checkTrigger(44, 56, 88, 112, 3, 8, 0)) || (altMode == 2 && eventFlags[50] && checkTrigger(44, 56, 88, 112, 3, 8, 0)) || (eventFlags[50] && checkTrigger(64, 80, 60, 80, 1, 7, 0)) || (altMode != 2 && eventFlags[50] && checkTrigger(68, 88, 88, 112, 3, 8, 0)) || (altMode == 2 && eventFlags[50] && checkTrigger(68, 88, 88, 112, 3, 8, 0)))
                drawTargetIcon(gc);
            if(interactMode == 0)
            {
                activeIndex = 0;
                break;
            }
            if(interactMode != 0)
            {
                if(interactMode == 1)
                {
                    drawState(gc, 0);
                    break;
                }
                // eventFlags[70] lets this branch run whatever interactMode and hasItem are.
                if((interactMode == 2 && hasItem) || eventFlags[70])
                {
                    if(playerX >= 72 && playerX <= 104 && playerY >= 32 && playerY <= 36 && isStage(3))
                    {
                        eventFlags[35] = true;
                        loadDialog(299, 1);
                        drawState(gc, 0);
                        if(dialogStep >= 0)
                        {
                            showHint = true;
                            drawYesNoDialog(gc, 50, 60);
                        }
                        // Centred horizontally: with the defaults, (176 - 9*16) / 2 = 16.
                        gc.drawString("\u95E8", (screenWidth - charCount * charWidth) / 2, 140 + textOffsetY, 0x14);
                    }
                    break;
                }
                if(interactMode == 3)
                    drawState(gc, 0);
            }
            break;

        case 1: // '\001'
            // When dialogActive is false, the dialog fields are reset, textBuffer is freed and
            // control returns to phase 0.
            if(dialogActive)
            {
                if(textBuffer == null)
                    textBuffer = new StringBuffer();
                loadIntroText(38);
                drawPictureScene(9, -3, 60, gc);
            } else
            {
                dialogStep = 0;
                choiceMade = false;
                dialogActive = false;
                phase2 = 0;
                textBuffer = null;
            }
            break;

        case 3: // '\003'
            drawTalkMenu(gc, 112, 0);
            break;

        case 4: // '\004'
            // -300 works as a marker: once it is set below, each later frame only calls showSpeech
            // and returns, which also skips the reset check at the end.
            if(failTimer == -300)
            {
                showSpeech(1, 9);
                return;
            }
            bonus = 2;
            drawBattle(gc, 9, -3, 120, barLength, 10, barPhase);
            // Nothing changes when both loaded and finished are true.
            if(!loaded || !finished)
            {
                speechVisible = false;
                if(!loaded)
                {
                    // Counts frames while not loaded; on the 16th frame the failure path is
                    // entered.
                    sceneTimer++;
                    if(sceneTimer > 15)
                    {
                        speechVisible = false;
                        failTimer = -300;
                        dialogActive = true;
                    }
                    break;
                }
                // The result was loaded but not finished: lostCount goes up, the companion is
                // hidden and the pickup message is enabled.
                lostCount++;
                digging = true;
                phase2 = 0;
                eventFlags[50] = false;
                eventFlags[46] = true;
            }
            break;

        case 5: // '\005'
            drawScreen(gc);
            break;

        default:
            break;
        }
        // Runs after every phase except the early return in phase 4.
        if(eventFlags[35] && eventFlags[34])
        {
            lowerLimit = 12;
            eventFlags[35] = false;
            states[altMode] = 2;
            resetLevel();
            return;
        }
    }

    public byte pendingAction = -1;
    public int textOffsetY = 0;
    public byte subPhase = 0;
    public byte phase = 0;
    public boolean busy = false;
    public boolean paused = false;
    public boolean running = false;
    public byte charWidth = 16;
    public byte charCount = 9;
    /**
     * Used to centre text horizontally.
     */
    public static int screenWidth = 176;
    public boolean flags[];
    public int index = -1;
    public byte bonus;
    public byte lostCount = 0;
    /**
     * Static, so event progress is shared by all instances.
     */
    public static boolean eventFlags[];
    public short selectedItem = -1;
    public boolean speechVisible = false;
    public static StringBuffer textBuffer;
    public boolean dialogActive = false;
    public byte dialogStep = 0;
    public boolean choiceMade = false;
    /**
     * Starts at 1; phase 1 drops to 0 as soon as dialogActive is false.
     */
    public byte phase2 = 1;
    public short sceneTimer = 0;
    public short failTimer = 0;
    public boolean hovering = false;
    public int activeIndex;
    public boolean hasItem = false;
    public byte states[];
    public byte interactMode;
    public byte altMode;
    public short enemyX2;
    public short enemyY;
    public boolean showHint;
    public boolean loaded;
    public boolean finished;
    public byte barLength;
    public byte barPhase;
    public static int areaWidth;
    public static int areaHeight;
    public static int lowerLimit = 0;
    public static Graphics gc;
    public boolean digging;
    public Animation player;
    public Animation companion;
    public static Image tileImage;
    public int playerX;
    public int playerY;
    public int cameraX2;
    public int cameraY2;
    public boolean needsInit;
    public byte seaTiles[][];
    public static Graphics seaGraphics;
    public static Image roomBackground;

}
