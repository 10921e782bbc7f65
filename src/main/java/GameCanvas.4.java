/*
 * Runs the walking part of a MIDP Canvas game: update() advances one frame and moves the player 4
 * pixels in a single held direction, after a collision pass has had the chance to clear that
 * direction. The direction flags movingUp, movingDown, movingLeft and movingRight are the shared
 * state. keyReleased clears them when a matching key is released, and checkCollision and
 * resolveCollisions clear them when the player's 16-by-32 box meets an obstacle, resetting the
 * player's sequence (1 down, 3 up, 5 sideways). nextScene and gameState choose which movement,
 * camera and obstacle rules apply. Collision must run before the position step in each frame,
 * because the step only happens if the flag is still set afterwards.
 */
import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
    public byte subPhase = (byte)0;
    public boolean armed = false;
    public boolean paused2 = false;
    /**
     * Coordinate of effectB in scene 12, passed with a fixed 272 to handlePress and
     * isTouchingButton.
     */
    public int bossX = 988;
    /**
     * Coordinate of effectC in scene 12; it starts at the low end of its 268 to 900 patrol range
     * and is passed as the second argument, after a fixed 1284.
     */
    public int enemyX = 268;
    public boolean running = false;
    public StringBuffer[] texts = new StringBuffer[117];
    /**
     * Indexed flags: indices 3, 4, 7 and 10 suppress key-release handling, and flags[4] also holds
     * both scene 12 sprites on sequence 1.
     */
    public boolean[] flags;
    public int cursor;
    public int counter;
    public int marker;
    /**
     * Static, so shared by all instances: index 3 gates the scene 12 patrols, 50 enables the guard
     * collision boxes, and 28, 46 and 49 suppress key releases.
     */
    public static boolean[] eventFlags;
    public short choiceA = -1;
    public boolean showHint2 = false;
    public boolean dialogActive = false;
    public byte phase2 = (byte)1;
    public boolean gameOver = false;
    public byte interactMode = (byte)0;
    /**
     * In scene 6, resolveCollisions uses this as the top y of a 16-by-16 block spanning x 128 to
     * 144.
     */
    public short bonusTimer = (short)0;
    /**
     * Reference y for the scene 11 blocked strip at x 16 to 48.
     */
    public short ceilY = (short)0;
    /**
     * Left x of a 16-pixel-wide barrier column spanning y 48 to 80 in scene 11.
     */
    public short barrierX = (short)0;
    /**
     * enemyX2/enemyY and enemy2X/enemy2Y place two guards; while eventFlags[50] is set, each
     * blocks a 16-by-16 box from (x-8, y-16) to (x+8, y).
     */
    public short enemyX2 = (short)0;
    public short enemyY = (short)0;
    public short enemy2X = (short)0;
    public short enemy2Y = (short)0;
    public boolean showHint = false;
    /**
     * Pixel size of the current area; update derives the camera's scroll limits from these, for
     * example areaHeight - 204 in scenes 4 and 6.
     */
    public static int areaWidth;
    public static int areaHeight;
    /**
     * Scene selector. Scene 0 disables key-release handling and collision; 2, 4, 6 and 12 get
     * their own movement rules; 6 and 11 add fixed obstacles.
     */
    public static int nextScene = 0;
    public boolean digging;
    /**
     * Width at [0] and height at [1] in pixels for each image index, looked up through a group
     * head's imageFlags[b][2].
     */
    public short[][] imageSizes;
    /**
     * Placed images stored in consecutive groups. A group head b holds the image index at [2] and
     * the group length at [3], and every entry of the group holds its tile column at [0] and row
     * at [1]. Each head's length must be at least 1, or the scan never advances.
     */
    public byte[][] imageFlags;
    public Animation player;
    public Animation effectB;
    public Animation effectC;
    public Animation coinSprite;
    public Animation companion;
    public Animation boxSprite;
    public Animation doorSprite;
    public Animation dialogSprite;
    public Animation[] bullets;
    public Animation[] effectPool;
    public Animation[] effectQueue;
    /**
     * Held-direction flags. update moves along the first set one in the order down, up, left,
     * right, and only if no collision check cleared it first.
     */
    public boolean movingUp;
    public boolean movingDown;
    public boolean movingLeft;
    public boolean movingRight;
    /**
     * Top-left of the player's box in pixels. Collision tests treat the box as 16 wide and 32 tall
     * and mostly test its lower half, playerY+16 to playerY+32.
     */
    public int playerX;
    public int playerY;
    /**
     * Camera offset, stepped by 4 alongside the player in scenes 2, 4 and 6.
     */
    public int cameraX2;
    public int cameraY2;
    public boolean needsInit;
    public boolean enteringIndoor;
    /**
     * advanceDown, enteringIndoor, doorOpened and advanceRight record which held direction
     * keyReleased ended (down, up, left and right in that order); nothing in this class clears
     * them.
     */
    public boolean advanceDown;
    public boolean doorOpened;
    public boolean advanceRight;
    /**
     * Frame count used modulo 400 to split the scene 12 patrols into two half cycles.
     */
    public static long frameCounter3 = 0L;
    /**
     * State 6 runs the walking scene, 1 and 25 lead into scene setup, and 100 requests exit.
     */
    public static int gameState;
    public boolean exitRequested;
    public boolean initialized;

    /**
     * Ends the held movement only when the released key matches that direction, so releasing an
     * unrelated key keeps the player walking.
     */
    public final void keyReleased(int keyCode) {
        // Math.abs lets a negative key code match the same positive values tested below.
        int k = Math.abs(keyCode);
        // While any of these flags is set, releases are ignored entirely, so a direction held
        // through them stays set until a later matching release.
        if (eventFlags[46] || this.showHint2 || this.showHint || eventFlags[28] || this.flags[3] || this.flags[10])
            return;
        // Scene 0, and scene 1 while phase2 is 9, also ignore releases.
        if (nextScene == 0 || this.flags[7] || this.flags[4] || this.needsInit || (nextScene == 1 && this.phase2 == 9))
            return;
        if (eventFlags[49] || this.gameOver || this.dialogActive || this.interactMode != 0)
            return;
        switch (gameState) {
            case 6:
                // Each direction accepts either the game-action constant value (Canvas.DOWN 6, UP
                // 1, LEFT 2, RIGHT 5) or the number-pad code for '8', '2', '4' or '6' (56, 50, 52,
                // 54). The raw key code is compared, not the result of getGameAction.
                if (this.movingDown && (k == 6 || k == 56)) {
                    this.movingDown = false;
                    // The same sequence numbers as the collision code: 1 when downward movement
                    // stops, 3 for up, and 5 for both sideways directions.
                    this.player.setSequence(1);
                    this.advanceDown = true;
                } else if (this.movingUp && (k == 1 || k == 50)) {
                    this.movingUp = false;
                    this.player.setSequence(3);
                    this.enteringIndoor = true;
                } else if (this.movingLeft && (k == 2 || k == 52)) {
                    this.movingLeft = false;
                    this.player.setSequence(5);
                    this.doorOpened = true;
                } else if (this.movingRight && (k == 5 || k == 54)) {
                    this.movingRight = false;
                    this.player.setSequence(5);
                    this.advanceRight = true;
                }
                break;
        }
    }

    // Per-frame logic: animation restarts, enemy patrols and player movement with camera scrolling.
    public final void update() {
        switch (gameState) {
            case 6:
                // While digging, each sprite that has finished its sequence is restarted so it
                // keeps looping; each one is null-checked separately.
                if (this.digging) {
                    if (this.player != null)
                        this.player.restartIfFinished();
                    if (this.coinSprite != null)
                        this.coinSprite.restartIfFinished();
                    if (this.companion != null)
                        this.companion.restartIfFinished();
                    if (this.effectB != null)
                        this.effectB.restartIfFinished();
                    if (this.effectC != null)
                        this.effectC.restartIfFinished();
                    if (this.boxSprite != null)
                        this.boxSprite.restartIfFinished();
                    if (this.doorSprite != null)
                        this.doorSprite.restartIfFinished();
                    if (this.dialogSprite != null)
                        this.dialogSprite.restartIfFinished();
                    // Here the effect and bullet arrays are used without null checks, so
                    // effectPool[1] and [2], effectQueue[0] to [2] and every bullets slot must be
                    // allocated by then.
                    if (nextScene == 2 && this.choiceA == 1) {
                        this.effectPool[1].restartIfFinished();
                        this.effectPool[2].restartIfFinished();
                        this.effectQueue[0].restartIfFinished();
                        this.effectQueue[1].restartIfFinished();
                        this.effectQueue[2].restartIfFinished();
                        for (int i = 0; i < this.bullets.length; i++)
                            this.bullets[i].restartIfFinished();
                    }
                }
                // Only one direction moves per frame, chosen in the order down, up, left, right.
                // The collision pass runs first, and the 4-pixel step only happens if it left the
                // flag set.
                if (nextScene == 4 || nextScene == 6) {
                    if (this.movingDown) {
                        resolveCollisions();
                        if (this.movingDown) {
                            this.playerY += 4;
                            // The camera follows downward once the player's midline reaches y 140
                            // and stops at areaHeight - 204; because of the != test, cameraY2 must
                            // reach that value exactly in steps of 4. Example: areaHeight 400
                            // gives a limit of 196.
                            if (this.playerY + 16 >= 140 && cameraY2 != areaHeight - 192 - 12)
                                cameraY2 += 4;
                        }
                    } else if (this.movingUp) {
                        resolveCollisions();
                        if (this.movingUp) {
                            this.playerY -= 4;
                            // Scrolls back up while the player is at or above areaHeight - 140 and
                            // the camera is above 0; with areaHeight 400 that means playerY <=
                            // 260.
                            if (this.playerY <= areaHeight - 192 - 12 + 64 && cameraY2 > 0)
                                cameraY2 -= 4;
                        }
                    } else if (this.movingLeft) {
                        resolveCollisions();
                        if (this.movingLeft)
                            this.playerX -= 4;
                    } else if (this.movingRight) {
                        resolveCollisions();
                        if (this.movingRight)
                            this.playerX += 4;
                    }
                } else if (nextScene == 12) {
                    // The two scene 12 sprites are updated only while eventFlags[3] is clear;
                    // player movement below runs either way.
                    if (!eventFlags[3]) {
                        if (this.effectC != null) {
                            // effectC stays on sequence 1 while the player touches its button or
                            // flags[4] is set; otherwise it patrols between 268 and 900 at 4
                            // pixels per frame.
                            handlePress(1284, this.enemyX);
                            if (isTouchingButton(1284, this.enemyX) || this.flags[4]) {
                                this.effectC.changeSequence(1, 1);
                            } else {
                                this.effectC.speed = 3;
                                // frameCounter3 % 400 splits the cycle: 0 to 200 raises enemyX
                                // (sequence 0), 201 to 399 lowers it (sequence 2), and at a bound
                                // it waits with sequence 1. From 268, the 632-pixel run takes 158
                                // frames, so it waits at 900 for the rest of that half cycle.
                                if (frameCounter3 % 400L > 200L && this.enemyX > 268) {
                                    this.enemyX -= 4;
                                    this.effectC.changeSequence(2, 1);
                                } else if (frameCounter3 % 400L <= 200L && this.enemyX < 900) {
                                    this.enemyX += 4;
                                    this.effectC.changeSequence(0, 1);
                                } else {
                                    this.effectC.changeSequence(1, 1);
                                }
                            }
                        }
                        // effectB is tested at bossX with a fixed 272 and is held on sequence 1
                        // under the same touch or flags[4] rule as effectC.
                        handlePress(this.bossX, 272);
                        if (isTouchingButton(this.bossX, 272) || this.flags[4]) {
                            this.effectB.changeSequence(1, 1);
                        } else {
                            this.effectB.speed = 3;
                            if (!eventFlags[3]) {
                                this.bossX = 1110;
                                this.effectB.changeSequence(1, 1);
                            } else if (frameCounter3 % 400L > 200L && this.bossX > 60) {
                                this.bossX -= 4;
                                this.effectB.flip = true;
                                this.effectB.changeSequence(4, 1);
                            } else if (frameCounter3 % 400L <= 200L && this.bossX < 984) {
                                this.bossX += 4;
                                this.effectB.flip = false;
                                this.effectB.changeSequence(4, 1);
                            } else {
                                this.effectB.changeSequence(1, 1);
                            }
                        }
                    }
                    // Scene 12 uses checkCollisions instead of resolveCollisions and has no camera
                    // scroll.
                    if (this.movingDown) {
                        checkCollisions();
                        if (this.movingDown)
                            this.playerY += 4;
                    } else if (this.movingUp) {
                        checkCollisions();
                        if (this.movingUp)
                            this.playerY -= 4;
                    } else if (this.movingLeft) {
                        checkCollisions();
                        if (this.movingLeft)
                            this.playerX -= 4;
                    } else if (this.movingRight) {
                        checkCollisions();
                        if (this.movingRight)
                            this.playerX += 4;
                    }
                } else if (nextScene == 2) {
                    // Scene 2 scrolls both axes and keeps the camera between 32 and areaHeight -
                    // 172 vertically and between 32 and areaWidth - 144 horizontally; for example,
                    // areaWidth 320 lets cameraX2 run from 32 to 176.
                    if (this.movingDown) {
                        checkCollisions();
                        if (this.movingDown) {
                            this.playerY += 4;
                            // Scrolling starts when the player's bottom reaches 172; cameraY2 must
                            // hit areaHeight - 172 exactly in 4-pixel steps to stop.
                            if (this.playerY + 32 >= 172 && cameraY2 != 32 + areaHeight - 204)
                                cameraY2 += 4;
                        }
                    } else if (this.movingUp) {
                        checkCollisions();
                        if (this.movingUp) {
                            this.playerY -= 4;
                            if (this.playerY - 32 <= areaHeight - 204 + 64 && cameraY2 > 32)
                                cameraY2 -= 4;
                        }
                    } else if (this.movingLeft) {
                        checkCollisions();
                        if (this.movingLeft) {
                            this.playerX -= 4;
                            // Scrolls left while playerX - 32 is at or below areaWidth - 112 and
                            // cameraX2 is still above 32.
                            if (this.playerX - 32 <= areaWidth - 176 + 64 && cameraX2 > 32)
                                cameraX2 -= 4;
                        }
                    } else if (this.movingRight) {
                        checkCollisions();
                        if (this.movingRight) {
                            this.playerX += 4;
                            // Scrolls right once the player's right edge reaches 144.
                            if (this.playerX + 16 >= 144 && cameraX2 != 32 + areaWidth - 176)
                                cameraX2 += 4;
                        }
                    }
                } else if (this.movingDown) {
                    // Every other scene uses resolveCollisions and moves without scrolling.
                    resolveCollisions();
                    if (this.movingDown)
                        this.playerY += 4;
                } else if (this.movingUp) {
                    resolveCollisions();
                    if (this.movingUp)
                        this.playerY -= 4;
                } else if (this.movingLeft) {
                    resolveCollisions();
                    if (this.movingLeft)
                        this.playerX -= 4;
                } else if (this.movingRight) {
                    resolveCollisions();
                    if (this.movingRight)
                        this.playerX += 4;
                }
                break;
            case 1:
                initScene(25);
                break;
            case 25:
                // State 25 checks initialized every frame and only then calls initScene(6).
                if (this.initialized)
                    initScene(6);
                break;
            case 100:
                // State 100 only sets exitRequested; this method takes no other step.
                this.exitRequested = true;
                break;
        }
    }

    // Stops the player's current movement when it runs into the box given in tiles (column, row) and pixels (width, height).
    public final boolean checkCollision(int colX, int rowY, int widthPx, int heightPx) {
        boolean result = false;
        // Tile coordinates are scaled by 16 to pixels, while width and height are already in
        // pixels; for example, (5, 5, 16, 16) covers x 80 to 96 and y 80 to 96.
        int boxTop = rowY * 16;
        // Horizontal overlap means the player's left edge lies in [left, left+width) or its right
        // edge lies in (left, left+width]. With a 16-pixel player, this catches every overlap with
        // a box at least 16 wide.
        boolean overlapsX = (this.playerX - 0 >= colX * 16 && this.playerX - 0 < colX * 16 + widthPx) || (this.playerX - 0 + 16 > colX * 16 && this.playerX + 16 - 0 <= colX * 16 + widthPx);
        // The test runs before the 4-pixel step and counts touching as inside. So with positions
        // on multiples of 4, a bottom at 76 moves to 80, and the next frame stops it exactly on a
        // box top at 80.
        boolean playerBottomInBox = overlapsX && this.playerY + 32 <= boxTop + heightPx && this.playerY - 0 + 32 >= boxTop;
        // The four tests form an else chain, so only the first matching side is considered. When
        // the bottom-edge test matches, a leftward move is not stopped by this call even if the
        // side also overlaps.
        if (playerBottomInBox) {
            if (this.movingDown) {
                this.movingDown = false;
                this.player.setSequence(1);
            }
            // Returns true on any overlap, whether or not that direction was held; the calls in
            // resolveCollisions ignore the result.
            result = true;
        } else {
            // Side test using the player's midline (playerY+16) or bottom against the box rows; it
            // stops only leftward movement.
            boolean playerRightInBox = this.playerX - 0 <= colX * 16 + widthPx && this.playerX + 16 > colX * 16 && ((this.playerY - 0 + 16 >= boxTop && this.playerY - 0 + 16 < boxTop + heightPx) || (this.playerY - 0 + 32 > boxTop && this.playerY - 0 + 32 <= boxTop + heightPx));
            if (playerRightInBox) {
                if (this.movingLeft) {
                    this.movingLeft = false;
                    this.player.setSequence(5);
                }
                result = true;
            } else {
                // This side test uses only the midline point, not the bottom edge, and stops only
                // rightward movement.
                boolean playerLeftInBox = this.playerX < colX * 16 + widthPx && this.playerX + 16 >= colX * 16 && this.playerY - 0 + 16 >= boxTop && this.playerY - 0 + 16 < boxTop + heightPx;
                if (playerLeftInBox) {
                    if (this.movingRight) {
                        this.movingRight = false;
                        this.player.setSequence(5);
                    }
                    result = true;
                } else {
                    // Stops upward movement when the player's lower half overlaps the box rows.
                    boolean playerTopInBox = ((this.playerX >= colX * 16 && this.playerX < colX * 16 + widthPx) || (this.playerX + 16 > colX * 16 && this.playerX + 16 <= colX * 16 + widthPx)) && this.playerY + 16 <= boxTop + heightPx && this.playerY + 32 >= boxTop;
                    if (playerTopInBox) {
                        if (this.movingUp) {
                            this.movingUp = false;
                            this.player.setSequence(3);
                        }
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    // Blocks player movement against scene obstacles, placed images and the two guards.
    public final void resolveCollisions() {
        // Scene 0 has no obstacles at all, including guards and images.
        if (nextScene == 0)
            return;

        // Two adjacent 16-pixel tiles at columns 4 and 5, row 5, covering x 64 to 96 and y 80 to
        // 96.
        if (nextScene == 11) {
            checkCollision(5, 5, 16, 16);
            checkCollision(4, 5, 16, 16);
        }

        // Scene 6 block: only the first held direction in the order down, left, right, up is
        // tested against it.
        if (nextScene == 6) {
            if (this.movingDown && ((this.playerX - 0 >= 128 && this.playerX - 0 < 144) || (this.playerX - 0 + 16 > 128 && this.playerX + 16 - 0 <= 144)) && this.playerY + 32 <= this.bonusTimer + 16 && this.playerY - 0 + 32 >= this.bonusTimer) {
                this.movingDown = false;
                this.player.setSequence(1);
            } else if (this.movingLeft && this.playerX - 0 <= 144 && this.playerX + 16 > 128 && ((this.playerY - 0 + 16 >= this.bonusTimer && this.playerY - 0 + 16 < this.bonusTimer + 16) || (this.playerY - 0 + 32 > this.bonusTimer && this.playerY - 0 + 32 <= this.bonusTimer + 16))) {
                this.movingLeft = false;
                this.player.setSequence(5);
            } else if (this.movingRight && this.playerX < 144 && this.playerX + 16 >= 128 && ((this.playerY - 0 + 16 >= this.bonusTimer && this.playerY - 0 + 16 < this.bonusTimer + 16) || (this.bonusTimer - 0 + 32 > this.bonusTimer && this.bonusTimer - 0 + 32 <= this.bonusTimer + 16))) {
                this.movingRight = false;
                this.player.setSequence(5);
            } else if (this.movingUp && ((this.playerX - 0 >= 128 && this.playerX - 0 < 144) || (this.playerX - 0 + 16 > 128 && this.playerX + 16 - 0 <= 144)) && this.playerY + 16 <= this.bonusTimer + 16 && this.playerY - 0 + 16 >= this.bonusTimer) {
                this.movingUp = false;
                this.player.setSequence(3);
            }
        }

        if (nextScene == 11) {
            // Scene 11 wall strip at x 16 to 48: it blocks downward entry over ceilY+16 to
            // ceilY+80, and leftward entry when the midline or bottom lies strictly between
            // ceilY+16 and ceilY+64.
            if (this.movingDown && ((this.playerX - 0 >= 16 && this.playerX - 0 < 48) || (this.playerX - 0 + 16 > 16 && this.playerX + 16 - 0 <= 48)) && this.playerY - 0 < this.ceilY + 16 + 64 && this.playerY - 0 + 32 >= this.ceilY + 16) {
                this.movingDown = false;
                this.player.setSequence(1);
            } else if (this.movingLeft && this.playerX - 0 + 16 > 16 && this.playerX - 0 <= 48 && ((this.playerY + 16 > this.ceilY + 16 && this.playerY + 16 < this.ceilY + 64) || (this.playerY + 32 > this.ceilY + 16 && this.playerY + 32 < this.ceilY + 64))) {
                this.movingLeft = false;
                this.player.setSequence(5);
            } else if (this.movingUp && this.playerX < 48 && this.playerY > this.ceilY) {
                this.movingUp = false;
                this.player.setSequence(3);
            } else if (this.movingLeft && this.playerX - 0 + 16 > this.barrierX && this.playerX - 0 <= this.barrierX + 16 && ((this.playerY - 0 + 16 > 48 && this.playerY - 0 + 16 < 80) || (this.playerY - 0 + 32 > 48 && this.playerY - 0 + 32 < 80))) {
                this.movingLeft = false;
                this.player.setSequence(5);
            } else if (this.movingUp && ((this.playerX - 0 >= this.barrierX && this.playerX - 0 < this.barrierX + 16) || (this.playerX - 0 + 16 > this.barrierX && this.playerX + 16 - 0 <= this.barrierX + 16)) && this.playerY + 16 <= 80 && this.playerY - 0 + 32 > 48) {
                this.movingUp = false;
                this.player.setSequence(3);
            }
        }

        // The outer loop jumps from one group head to the next by the head's length at [3], and
        // the inner loop checks every tile in the group using the head's image size. Example: head
        // {2, 3, 7, 2} followed by {4, 3, ...} places two images of size imageSizes[7] at x 32 and
        // x 64, both at y 48.
        if (this.movingDown) {
            for (int b = 0; b < this.imageFlags.length; b += this.imageFlags[b][3])
                for (int t = b; t < b + this.imageFlags[b][3]; t++) {
                    // The downward image test counts the whole lower half: the midline must be
                    // above the image bottom and the bottom at or below its top.
                    if (((this.playerX - 0 >= this.imageFlags[t][0] * 16 && this.playerX - 0 < this.imageFlags[t][0] * 16 + this.imageSizes[this.imageFlags[b][2]][0]) || (this.playerX - 0 + 16 > this.imageFlags[t][0] * 16 && this.playerX + 16 - 0 <= this.imageFlags[t][0] * 16 + this.imageSizes[this.imageFlags[b][2]][0])) && this.playerY - 0 + 16 < this.imageFlags[t][1] * 16 + this.imageSizes[this.imageFlags[b][2]][1] && this.playerY - 0 + 32 >= this.imageFlags[t][1] * 16) {
                        this.movingDown = false;
                        this.player.setSequence(1);
                    }
                }

            // The guard box spans enemyX2 - 8 to enemyX2 + 8 and enemyY - 16 to enemyY. Example:
            // enemyX2 100 and enemyY 80 give x 92 to 108 and y 64 to 80, so playerX 90 and playerY
            // 32 (right edge 106, bottom 64) are stopped.
            if (eventFlags[50] && ((this.playerX >= this.enemyX2 - 8 && this.playerX < this.enemyX2 - 8 + 16) || (this.playerX + 16 > this.enemyX2 - 8 && this.playerX + 16 <= this.enemyX2 - 8 + 16)) && this.playerY + 32 >= this.enemyY - 16 && this.playerY < this.enemyY - 16) {
                this.movingDown = false;
                this.player.setSequence(1);
            }

            if (eventFlags[50] && ((this.playerX >= this.enemy2X - 8 && this.playerX < this.enemy2X - 8 + 16) || (this.playerX + 16 > this.enemy2X - 8 && this.playerX + 16 <= this.enemy2X - 8 + 16)) && this.playerY + 32 >= this.enemy2Y - 16 && this.playerY < this.enemy2Y - 16) {
                this.movingDown = false;
                this.player.setSequence(1);
            }
        } else if (this.movingUp) {
            for (int b = 0; b < this.imageFlags.length; b += this.imageFlags[b][3])
                for (int t = b; t < b + this.imageFlags[b][3]; t++) {
                    if (((this.playerX - 0 >= this.imageFlags[t][0] * 16 && this.playerX - 0 < this.imageFlags[t][0] * 16 + this.imageSizes[this.imageFlags[b][2]][0]) || (this.playerX - 0 + 16 > this.imageFlags[t][0] * 16 && this.playerX + 16 - 0 <= this.imageFlags[t][0] * 16 + this.imageSizes[this.imageFlags[b][2]][0])) && this.playerY - 0 + 16 <= this.imageFlags[t][1] * 16 + this.imageSizes[this.imageFlags[b][2]][1] && this.playerY - 0 + 32 > this.imageFlags[t][1] * 16) {
                        this.movingUp = false;
                        this.player.setSequence(3);
                    }
                }

            // Upward movement stops while the player's lower half overlaps the guard's rows.
            if (eventFlags[50] && ((this.playerX >= this.enemyX2 - 8 && this.playerX < this.enemyX2 - 8 + 16) || (this.playerX + 16 > this.enemyX2 - 8 && this.playerX + 16 <= this.enemyX2 - 8 + 16)) && this.playerY + 16 <= this.enemyY - 16 + 16 && this.playerY + 32 > this.enemyY - 16) {
                this.movingUp = false;
                this.player.setSequence(3);
            }

            if (eventFlags[50] && ((this.playerX >= this.enemy2X - 8 && this.playerX < this.enemy2X - 8 + 16) || (this.playerX + 16 > this.enemy2X - 8 && this.playerX + 16 <= this.enemy2X - 8 + 16)) && this.playerY + 16 <= this.enemy2Y - 16 + 16 && this.playerY + 32 > this.enemy2Y - 16) {
                this.movingUp = false;
                this.player.setSequence(3);
            }
        } else if (this.movingRight) {
            for (int b = 0; b < this.imageFlags.length; b += this.imageFlags[b][3])
                for (int t = b; t < b + this.imageFlags[b][3]; t++)
                    if (this.playerX - 0 + 16 >= this.imageFlags[t][0] * 16 && this.playerX - 0 < this.imageFlags[t][0] * 16 + this.imageSizes[this.imageFlags[b][2]][0] && ((this.playerY - 0 + 16 >= this.imageFlags[t][1] * 16 && this.playerY - 0 + 16 < this.imageFlags[t][1] * 16 + this.imageSizes[this.imageFlags[b][2]][1]) || (this.playerY - 0 + 32 > this.imageFlags[t][1] * 16 && this.playerY - 0 + 32 <= this.imageFlags[t][1] * 16 + this.imageSizes[this.imageFlags[b][2]][1]))) {
                        this.movingRight = false;
                        this.player.setSequence(5);
                    }

            // Rightward movement stops when the midline or bottom falls within the guard rows and
            // the right edge reaches the guard's left side.
            if (eventFlags[50] && ((this.playerY + 16 >= this.enemyY - 16 && this.playerY + 16 < this.enemyY - 16 + 16) || (this.playerY + 32 > this.enemyY - 16 && this.playerY + 32 <= this.enemyY - 16 + 16)) && this.playerX + 16 >= this.enemyX2 - 8 && this.playerX < this.enemyX2 - 8 + 16) {
                this.movingRight = false;
                this.player.setSequence(5);
            }

            if (eventFlags[50] && ((this.playerY + 16 >= this.enemy2Y - 16 && this.playerY + 16 < this.enemy2Y - 16 + 16) || (this.playerY + 32 > this.enemy2Y - 16 && this.playerY + 32 <= this.enemy2Y - 16 + 16)) && this.playerX + 16 >= this.enemy2X - 8 && this.playerX < this.enemy2X - 8 + 16) {
                this.movingRight = false;
                this.player.setSequence(5);
            }
        } else if (this.movingLeft) {
            for (int b = 0; b < this.imageFlags.length; b += this.imageFlags[b][3])
                for (int t = b; t < b + this.imageFlags[b][3]; t++) {
                    // The leftward image test uses the same rows as the rightward one; touching
                    // the image's right edge counts, touching its left edge does not.
                    if (this.playerX - 0 + 16 > this.imageFlags[t][0] * 16 && this.playerX - 0 <= this.imageFlags[t][0] * 16 + this.imageSizes[this.imageFlags[b][2]][0] && ((this.playerY - 0 + 16 >= this.imageFlags[t][1] * 16 && this.playerY - 0 + 16 < this.imageFlags[t][1] * 16 + this.imageSizes[this.imageFlags[b][2]][1]) || (this.playerY - 0 + 32 > this.imageFlags[t][1] * 16 && this.playerY - 0 + 32 <= this.imageFlags[t][1] * 16 + this.imageSizes[this.imageFlags[b][2]][1]))) {
                        this.movingLeft = false;
                        this.player.setSequence(5);
                    }
                }
        }

        // The guard tests for leftward movement sit after the direction chain and check whatever
        // is still held at that point.
        if (eventFlags[50] && ((this.playerY + 16 >= this.enemyY - 16 && this.playerY + 16 < this.enemyY - 16 + 16) || (this.playerY + 32 > this.enemyY - 16 && this.playerY + 32 <= this.enemyY - 16 + 16)) && this.playerX <= this.enemyX2 - 8 + 16 && this.playerX + 16 > this.enemyX2 - 8 && this.movingLeft) {
            this.movingLeft = false;
            this.player.setSequence(5);
        }

        // movingLeft is cleared on any overlap with the second guard, even if it was not held; the
        // sequence is reset only when it was held.
        if (eventFlags[50] && ((this.playerY + 16 >= this.enemy2Y - 16 && this.playerY + 16 < this.enemy2Y - 16 + 16) || (this.playerY + 32 > this.enemy2Y - 16 && this.playerY + 32 <= this.enemy2Y - 16 + 16)) && this.playerX <= this.enemy2X - 8 + 16 && this.playerX + 16 > this.enemy2X - 8) {
            if (this.movingLeft)
                this.player.setSequence(5);
            this.movingLeft = false;
        }
    }
}
