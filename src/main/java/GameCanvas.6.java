/*
 * Draws the game's screens onto a shared static Graphics: two paged help screens, the main menu,
 * the two cursor icons, an interaction popup or dialog box chosen by interactMode, battle sprite
 * frames, gradient strips and centred message boxes. Every method draws through screenGraphics or
 * a passed Graphics and reads shared fields such as nextScene, phase, flags, eventFlags, the
 * camera, tile, player and scroll coordinates, and animStep. screenGraphics, mtext, flags,
 * eventFlags, dialogText and fightImage must be assigned before the drawing methods that use them
 * run. Icon images load lazily on first draw, and clearImageCache drops the cached images.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Drawn at the bottom-left of both help screens, at x=10 and y=SCREEN_H-22=182.
     */
    public static final String STR_CANCEL = "\u53d6\u6d88";

    public byte shopSel = -1;
    public byte barrackSel = 0;
    public byte barrackFilter = 0;
    public boolean extraRows = false;
    public boolean keyLeft = false;

    // Layout / configuration
    public byte FONT_CW = 16;   // Approximate CJK character width in pixels
    public byte FONT_CH = 18;   // Vertical spacing between lines of text
    /**
     * Logical screen size used to centre boxes and place bottom labels; the full-screen clips
     * reset to this or to a literal 176x208.
     */
    public static int SCREEN_W = 176;
    public static int SCREEN_H = 204;

    /**
     * In drawMainMenu, index 8 decides whether menu row 1 is drawn normally and index 6 can grey
     * out row 3.
     */
    public boolean[] flags;
    public int bonus2 = 50;

    public int sx;
    public int sy;

    /**
     * Picks which of drawServiceScreen's two pages is shown and which way its page arrow points.
     */
    public boolean helpConfirmed = false;
    /**
     * Page of drawContactScreen, 0 to 2: page 0 shows only a down arrow, page 1 both arrows, and
     * page 2 an up arrow plus the contact lines.
     */
    public byte cheatIndex = 0;

    // Persistent game state
    public static int currentTrack = -1;

    // Camera offset
    public int cameraX = -16;
    /**
     * The camera and tile values feed the tile-based cursor formulas; with the defaults
     * cameraX=-16 and tileX=-1, drawSelectIcon draws at playerX-12.
     */
    public int cameraY = -16;
    public int tileX = -1;
    public int tileY = -1;

    // Enemy counter-attack state
    public byte bonus;
    /**
     * With characterIndex 2, either flag draws red text above the sprite; both are cleared once
     * animStep reaches 4 or 5.
     */
    public boolean attackFailed = false;
    public boolean counterHit = false;
    public boolean counterFlag = false;

    /**
     * Index 46 hides the target icon and index 75 blocks the random counter roll in drawSprite.
     */
    public static boolean[] eventFlags;

    // Text rendering
    public static StringBuffer dialogText;

    /**
     * Reset to 0 each time the interaction popup (mode 1) is drawn.
     */
    public byte dialogStep = 0;
    public byte phase = 1;
    /**
     * The contact screen writes 20 here and the service screen writes 10.
     */
    public short waitActionID = 123;
    /**
     * Horizontal pixel offset of the popup highlight: 0 covers the first label and FONT_CW*3 (48)
     * covers the second.
     */
    public int activeIndex;
    /**
     * 1 draws the two-option popup, 2 the dialog box, 3 delegates to drawScreen, and any other
     * value draws nothing.
     */
    public byte interactMode;
    /**
     * drawSprite subtracts 13 when a counter triggers, for example 20 becomes 7.
     */
    public byte barPhase;
    /**
     * Battle frames are chosen in pairs: 0-1, 2-3 and 4-5; 6 or more draws no sprite frame.
     */
    public byte animStep;

    /**
     * 0 gives the title-menu labels and any positive value the in-game labels; scenes 12, 2, 4 and
     * 6 place cursors from tile and camera values instead of scroll offsets.
     */
    public static int nextScene = 0;

    public static Graphics screenGraphics;

    /**
     * Needs at least six entries; drawMainMenu overwrites 0, 3, 4 and 5 each call, and entries 1
     * and 2 must be filled by the caller.
     */
    public String[] mtext;
    /**
     * Pixel offset of the menu highlight; rows are 18 apart, so 18*n highlights row n.
     */
    public int menuCursorY;

    // Cached resources
    public static Image imgCursorA; // Cursor frame A
    public static Image fightImage; // Combat sprite sheet
    public static Image imgCursorB; // Cursor frame B

    public int playerX;
    public int playerY;
    public int scrollX;
    public int scrollY;

    public Image[] imageCache;

    /**
     * Sets waitActionID to 20, draws the frame and scrolling background, then the labels for the
     * page chosen by cheatIndex.
     */
    public final void drawContactScreen() {
        waitActionID = 20;
        drawBorderGrid(14, 11, 0, 0, screenGraphics);
        drawIntroScroll(0, screenGraphics);
        screenGraphics.setClip(0, 0, SCREEN_W, SCREEN_H);
        screenGraphics.drawString(STR_CANCEL, 10, SCREEN_H - 22, 20);
        if (cheatIndex == 2) {
            screenGraphics.drawString("", SCREEN_W - FONT_CW * 3, SCREEN_H - 22, 20);
        }
        if (cheatIndex != 2) {
            screenGraphics.drawString("", SCREEN_W - FONT_CW * 3, SCREEN_H - 22, 20);

        } else {
            // x = (176 - 16*9) / 2 = 16, which centres a line nine characters wide.
            screenGraphics.drawString("555-0100", (176 - FONT_CW * 9) / 2, 78, 20);
            screenGraphics.drawString("\u5ba2\u670demail\uff1a", (176 - FONT_CW * 9) / 2, 100, 20);
            screenGraphics.drawString("support@service.example", (176 - FONT_CW * 9) / 2, 125, 20);
        }

        // 翻页提示箭头
        if (cheatIndex == 0) {
            // MIDP setColor(int) ignores the top byte, so the arrow colour is 0xED9808; this
            // triangle points down with its tip at y=200, and colour goes back to white
            // afterwards.
            screenGraphics.setColor(0x88ED9808);
            screenGraphics.fillTriangle(84, 194, 84 + 8, 194, 84 + 4, 200);
            screenGraphics.setColor(0xffffff);
        } else if (cheatIndex == 1) {
            screenGraphics.setColor(0x88ED9808);
            // Up-pointing arrow, with its base at y=190 and its tip at y=184.
            screenGraphics.fillTriangle(84, 194 - 4, 84 + 8, 194 - 4, 84 + 4, 190 - 6);
            screenGraphics.setColor(0xffffff);

            screenGraphics.setColor(0x88ED9808);
            screenGraphics.fillTriangle(84, 194, 84 + 8, 194, 84 + 4, 200);
            screenGraphics.setColor(0xffffff);
        } else if (cheatIndex == 2) {
            screenGraphics.setColor(0x88ED9808);
            screenGraphics.fillTriangle(84, 194 - 4, 84 + 8, 194 - 4, 84 + 4, 190 - 6);
            screenGraphics.setColor(0xffffff);
        }
    }

    /**
     * Same frame as drawContactScreen, but waitActionID is 10 and there are two pages chosen by
     * helpConfirmed.
     */
    public final void drawServiceScreen() {
        waitActionID = 10;
        drawBorderGrid(14, 11, 0, 0, screenGraphics);
        drawIntroScroll(0, screenGraphics);
        screenGraphics.setClip(0, 0, SCREEN_W, SCREEN_H);

        screenGraphics.drawString(STR_CANCEL, 10, SCREEN_H - 22, 20);
        if (helpConfirmed) {
            screenGraphics.drawString("", SCREEN_W - FONT_CW * 3, SCREEN_H - 22, 20);
        }

        if (!helpConfirmed) {
            screenGraphics.drawString("", SCREEN_W - FONT_CW * 3, SCREEN_H - 22, 20);
            screenGraphics.drawString("555-0100", (176 - FONT_CW * 9) / 2, 140, 20);
        } else {
            // The second page draws its line at y = 140 - 102 = 38.
            screenGraphics.drawString("support@service.example", (176 - FONT_CW * 9) / 2, 140 - 102, 20);
        }
        if (!helpConfirmed) {

            screenGraphics.setColor(0x88ED9808);
            screenGraphics.fillTriangle(84, 194, 84 + 8, 194, 84 + 4, 194 + 6);
            screenGraphics.setColor(0xffffff);
        } else {
            screenGraphics.setColor(0x88ED9808);
            screenGraphics.fillTriangle(84, 194 - 4, 84 + 8, 194 - 4, 84 + 4, 190 - 6);
            screenGraphics.setColor(0xffffff);
        }
    }


    public final void drawMainMenu() {

        // The menu box sits at (48,40); the highlight bar below it is 48 px wide, starting at
        // x=64.
        drawBorderGrid(8, 5, 48, 40, screenGraphics);

        screenGraphics.setColor(0x00b69d);
        screenGraphics.fillRect(64, 56 + menuCursorY - 2, 48, 20);

        if (nextScene > 0) {
            mtext[0] = "\u8fd4\u3000\u56de";
            mtext[3] = "\u4fdd\u3000\u5b58";
            mtext[4] = "\u4e3b\u83dc\u5355";
            mtext[5] = "\u5e2e\u3000\u52a9";
        } else {
            mtext[0] = "\u5f00\u3000\u59cb";
            mtext[3] = "\u5e2e\u3000\u52a9";
            mtext[4] = "\u5173\u3000\u4e8e";
            mtext[5] = "\u9000\u3000\u51fa";
        }

        int nU = 0;

        // Six rows at y = 54 + 18*i, each at x = 48 + (80 - 48) / 2 = 64.
        for (int i = 0; i < 6; i++) {
            // Row 1 is drawn in the dim colours until flags[8] is set.
            if (!flags[8] && i == 1) {
                drawOutlinedString(screenGraphics, mtext[i], 48 + (80 - FONT_CW * 3) / 2,
                        54 + i * 18, 0, 0x225522, 20);
            } else if ((!flags[6] && phase != 9
                    && (nextScene != 2 || phase != 4) && (nextScene != 7 || phase != 4) && (nextScene != 9 || phase != 4))
                    || i != 3 || mtext[3] == "\u5e2e\u3000\u52a9") {
                // Row 3 uses the normal colours unless it holds the in-game label; then it is
                // dimmed when flags[6] is set, when phase is 9, or when phase is 4 in scenes 2, 7
                // or 9; the literal compared is the one assigned only in the title branch.
                drawOutlinedString(screenGraphics, mtext[i], 48 + (80 - FONT_CW * 3) / 2,
                        54 + i * 18, 0xab892e, 0xffffff, 20);
            } else {
                drawOutlinedString(screenGraphics, mtext[i], 48 + (80 - FONT_CW * 3) / 2,
                        54 + i * 18, 0, 0x225522, 20);
            }
        }
    }

    public final void drawSelectIcon(Graphics g) {
        // 只在首次使用时加载图标图片

        try {
            // A failed load is swallowed and leaves the field null, so the next call tries again.
            if (imgCursorA == null) {
                imgCursorA = Image.createImage("/res/pic/36.png");
            }
        } catch (Exception e) {

        }

        g.setClip(0, 0, 176, 208);
        g.setColor(0xffff00);
        if (nextScene == 12 || nextScene == 2 || nextScene == 4 || nextScene == 6) {
            // Tile-relative placement, for example tileX=2 and cameraX=0 give playerX - 48 + 4.
            g.drawImage(imgCursorA, playerX - (tileX + 1) * 16 + cameraX + 4, playerY - (tileY + 1) * 16 + cameraY - 16, 20);
        } else {
            // Otherwise the icon is drawn 4 px right of and 16 px above the player, minus the
            // scroll offset.
            g.drawImage(imgCursorA, playerX + 4 - scrollX, playerY - 16 - scrollY, 20);
        }

    }

    public final void drawTargetIcon(Graphics g) {
        // 只在首次使用时加载图标图片

        try {
            if (GameCanvas.imgCursorB == null) {
                GameCanvas.imgCursorB = Image.createImage("/res/pic/38.png");
            }
        } catch (Exception e) {
        }

        // Computed before the eventFlags[46] check, so the image is loaded and the clip is set
        // even when nothing is drawn.
        int curPosX = (tileX - 1) * 16 - cameraX;
        int curPosY = (tileY - 1) * 16 - cameraY;
        g.setClip(0, 0, 176, 208);
        g.setColor(0xffff00);
        if (eventFlags[46]) {
            return;
        }

        if (nextScene == 12) {
            g.drawImage(imgCursorB, playerX - (tileX + 1) * 16 + cameraX + 4, playerY - (tileY + 1) * 16 + cameraY - 16, 20);
        } else if (nextScene == 2 || nextScene == 4 || nextScene == 6) {
            // Example: tileX=-1 and cameraX=-16 give curPosX=-16, so x = playerX + 4 + 16 - 32 =
            // playerX - 12.
            g.drawImage(imgCursorB, playerX + 4 - curPosX - 32, playerY - 16 - curPosY - 32, 20);
        } else {
            g.drawImage(imgCursorB, playerX + 4 - scrollX, playerY - 16 - scrollY, 20);
        }
    }

    public final void drawState(Graphics g, int gZ) {
        switch (interactMode) {
            case 1: {
                g.setClip(0, 0, SCREEN_W, SCREEN_H);

                int boxW = 96;
                int boxH = 32;

                // tx = (176-96)/2 + (96-80)/2 = 48 and ty = (204-32)/2 + (32-16)/2 = 94.
                int tx = (SCREEN_W - boxW) / 2 + (boxW - 5 * FONT_CW) / 2;
                int ty = (SCREEN_H - boxH) / 2 + (boxH - FONT_CW) / 2;

                drawBorderGrid(2, 6, (SCREEN_W - boxW) / 2, (SCREEN_H - boxH) / 2, g);
                g.setColor(0x00b69d);
                // The highlight is 2*16+4 = 36 px wide, wide enough for a two-character label with
                // 2 px margins.
                g.fillRect(tx - 2 + activeIndex, ty - 2, 2 * FONT_CW + 4, FONT_CW + 4);
                g.setColor(0xffff00);
                drawOutlinedString(screenGraphics, "\u8c03\u67e5", tx, ty, 0xab892e, 0xffffff, 20);
                drawOutlinedString(screenGraphics, "\u7269\u54c1", tx + FONT_CW * 3, ty, 0xab892e, 0xffffff, 20);


                dialogStep = 0;

                return;
            }

            case 2: {
                g.setClip(0, 0, SCREEN_W, SCREEN_H);
                int top;

                // 截掉对话文本中全角括号及其后的内容
                int cPosX = -1;
                // When no full-width bracket is found, cPosX stays -1 and the text is left alone;
                // otherwise dialogText itself is cut, so the change persists.
                String sValue = dialogText.toString();
                for (int i = 0; i < sValue.length(); i++) {
                    if (sValue.substring(i, i + 1).equals("\uff08")) {
                        cPosX = i;
                        break;
                    }
                }
                if (cPosX >= 0) {
                    dialogText.delete(cPosX, dialogText.toString().length());
                }

                // When playerY is 88 or more, the grid goes at y=0 with top=130; at the listed
                // spots in scenes 1 and 5, or when the player is higher up, it goes at y=126 with
                // top=0.
                if (playerY >= 88) {
                    if (((playerX >= 140 && playerX <= 144 && playerX >= 80 && playerY <= 108) && nextScene == 1) || (nextScene == 5 && playerX == 144)) {
                        top = 0;
                        drawBorderGrid(5, 11, 0, 126, g);
                    } else {
                        top = 130;
                        drawBorderGrid(5, 11, 0, 0, g);
                    }
                } else {
                    top = 0;
                    drawBorderGrid(5, 11, 0, 126, g);
                }

                // For example, top=130 passes -122 as the last argument.
                drawDialogText(g, 0, top, 20, -top + 8);

                return;
            }

            case 3:
                drawScreen(g);
                break;
            default:
                break;
        }
    }

    // ======== Draw battle sprites ========

    public final void drawSprite(Graphics graphs, int characterIndex, int actionIndex, boolean isCounterAttack) {
        Random pickBoss = new Random();

        // Math.abs(nextInt()) % 10 gives 0 to 9, so bonus=3 triggers about 30% of the time; the
        // roll happens only on frame 0, with a charged barPhase and counter attacks allowed.
        if (barPhase > 13 && Math.abs(pickBoss.nextInt()) % 10 < bonus && animStep == 0 && !eventFlags[75]
                && isCounterAttack && barPhase >= 13) {
            counterFlag = true;
            if (animStep == 0) {
                barPhase -= 13;
            }
        }

        int endX;
        int endY;

        // Character 2 is offset by (40,40) and everyone else by (5,43), so its clip window starts
        // at (90,90).
        if (characterIndex == 2) {
            endX = 40;
            endY = 40;
        } else {
            endX = 5;
            endY = 43;
        }

        if (characterIndex == 2) {
            if (counterHit) {
                screenGraphics.setClip(0, 0, SCREEN_W, SCREEN_H);
                screenGraphics.setColor(0xff0000);

                // Anchor 0x14 is TOP|LEFT.
                screenGraphics.drawString("闪避失败", 80, 70, 0x14);
            } else if (attackFailed) {
                screenGraphics.setClip(0, 0, SCREEN_W, SCREEN_H);
                screenGraphics.setColor(0xff0000);
                screenGraphics.drawString("反击失败", 80, 70, 0x14);
            }

            if (animStep < 2) {
                // The clip window stays fixed, and moving the sheet's draw position picks which
                // part of fightImage shows through it.
                graphs.setClip(50 + endX, 50 + endY, 28, 25);
                graphs.drawImage(fightImage, 60 + endX, 33 + endY, 20);

            } else if (animStep >= 2 && animStep < 4) {
                graphs.setClip(50 + endX, 50 + endY, 28, 25);
                graphs.drawImage(fightImage, 33 + endX, 32 + endY, 20);

            } else if (animStep >= 4 && animStep < 6) {

                graphs.setClip(50 + endX, 50 + endY, 29, 28);
                graphs.drawImage(fightImage, 5 + endX, 33 + endY, 20);
                // Clearing here keeps the failure text visible through frames 0 to 5.
                counterHit = false;
                attackFailed = false;
            }

        } else if (!counterFlag) {
            // Once counterFlag is set, characters other than 2 draw no frame; actionIndex 1 reuses
            // character 2's frames, and other actions use a second set.
            if (actionIndex == 1) {
                if (animStep < 2) {
                    graphs.setClip(50 + endX, 50 + endY, 28, 25);
                    graphs.drawImage(fightImage, 60 + endX, 33 + endY, 20);

                } else if (animStep >= 2 && animStep < 4) {
                    graphs.setClip(50 + endX, 50 + endY, 28, 25);
                    graphs.drawImage(fightImage, 33 + endX, 32 + endY, 20);
                } else if (animStep >= 4 && animStep < 6) {
                    graphs.setClip(50 + endX, 50 + endY, 29, 28);
                    graphs.drawImage(fightImage, 5 + endX, 33 + endY, 20);
                }
            } else {
                if (animStep < 2) {
                    graphs.setClip(50 + endX, 50 + endY, 24, 29);
                    graphs.drawImage(fightImage, 49 + endX, 52 + endY, 20);

                } else if (animStep >= 2 && animStep < 4) {

                    graphs.setClip(50 + endX, 50 + endY, 24, 21);
                    graphs.drawImage(fightImage, 28 + endX, 50 + endY, 20);
                } else if (animStep >= 4 && animStep < 6) {
                    graphs.setClip(50 + endX, 50 + endY, 23, 17);
                    graphs.drawImage(fightImage, 6 + endX, 50 + endY, 20);
                }
            }
        }


        // Restores the full-screen clip so later drawing is not cut to the sprite window.
        graphs.setClip(0, 0, 176, 208);

    }


    /**
     * Draws 2-px-wide vertical columns from y=X to X+linH, starting at x=Y; each colour component
     * steps by direction per column from the hide value and is capped at the show value by
     * Math.min, so values must stay within 0 to 255 for setColor.
     */
    public final void drawGradientStrip(int nShowX, int nShowY, int nShowZ, int nHideX, int nHideY, int nHideZ, Graphics g, int direction, int cnt, int linH, int Y, int X, boolean bLeft) {
        if (bLeft) {
            // The left side draws cnt/2+1 columns; for example, cnt=10 and Y=0 fill x=0 through
            // 11.
            for (int j = 0; j <= cnt / 2; ++j) {
                g.setColor(Math.min(nShowX, nHideX + j * direction), Math.min(nShowY, nHideY + j * direction), Math.min(nShowZ, nHideZ + j * direction));

                int sx = j * 2 + Y;
                int sy = X;
                int ey = X + linH;
                g.drawLine(sx, sy, sx, ey);

                sx++;
                g.drawLine(sx, sy, sx, ey);
            }
        } else {
            for (int j = 0; j < cnt / 2; ++j) {
                g.setColor(Math.min(nShowX, nHideX + j * direction), Math.min(nShowY, nHideY + j * direction), Math.min(nShowZ, nHideZ + j * direction));

                // The right side mirrors from 176: j=0 fills x=176-Y and 175-Y, and it draws cnt/2
                // columns.
                int sx = 176 - (j * 2 + Y);
                int sy = X;
                int ey = X + linH;
                g.drawLine(sx, sy, sx, ey);

                sx--;
                g.drawLine(sx, sy, sx, ey);
            }
        }
    }

    public final void drawMessageBox(String msg, int textColor, int borderColor) {
        screenGraphics.setColor(0xffffff);
        // Up to six characters fit on one line; a four-character message is centred at x =
        // (176-64)/2 = 56 and y = 94.
        if (msg.length() < 7) {
            drawBorderGrid(2, 7, (SCREEN_W - 112) / 2, (SCREEN_H - 32) / 2, screenGraphics);
            drawOutlinedString(screenGraphics, msg, (SCREEN_W - msg.length() * FONT_CW) / 2,
                    (SCREEN_H - FONT_CW) / 2, textColor, borderColor, 20);
        } else {
            // 超过六个字时分两行显示
            drawBorderGrid(4, 7, (SCREEN_W - 112) / 2, (SCREEN_H - 64) / 2, screenGraphics);
            // With the two-line layout, the first line is at y = (204-50)/2 = 77 and the second at
            // 77+34 = 111, holding everything after the sixth character.
            drawOutlinedString(screenGraphics, msg.substring(0, 6), (SCREEN_W - 6 * FONT_CW) / 2, (SCREEN_H - (FONT_CW * 2 + FONT_CH)) / 2, textColor, borderColor, 20);
            drawOutlinedString(screenGraphics, msg.substring(6, msg.length()), (SCREEN_W - 6 * FONT_CW) / 2, (SCREEN_H - (FONT_CW * 2 + FONT_CH)) / 2 + FONT_CW + FONT_CH, textColor, borderColor, 20);

        }
    }

    /**
     * Sets every slot to null but keeps the array, so slots can be refilled; imageCache must not
     * be null.
     */
    public final void clearImageCache() {
        for (int i = 0; i < imageCache.length; i++) {
            if (imageCache[i] != null) {
                imageCache[i] = null;
            }
        }
    }
}
