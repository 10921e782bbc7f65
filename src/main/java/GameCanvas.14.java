/*
 * Runs one scene of a canvas game made of two linked areas, stage 7 and stage 8. Each call to
 * loadStage first does any pending setup: when needsInit or needsReload is set, it renders the
 * tile map and fixed overlay pieces into the off-screen buffer. It then either switches area, when
 * the player crosses a threshold while moving, or draws one frame. A frame is the buffered view, a
 * movable piece, the player, hint cursors and the hotspot interaction chosen by phase2. State is
 * shared through public fields and the static eventFlags array, so whatever sets needsInit,
 * needsReload, movingUp or movingDown decides what the next call does.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
   public byte pendingAction = -1;
   /**
    * Area selector: loadStage treats 7 and 8 as the two connected areas and flips between them
    * when the player walks past the vertical thresholds.
    */
   public byte stage = 0;
   public int textOffsetY = 0;
   public byte phase = 0;
   public byte subPhase = 0;
   public boolean needsReload = false;
   public boolean paused2 = false;
   public boolean busy = false;
   public boolean running = false;
   /**
    * Together with charCount this sets the width of a centred text block: 9 × 16 = 144 pixels, so
    * on the 176-pixel screen the text starts at (176 − 144) / 2 = 16.
    */
   public byte charWidth = 16;
   public byte charCount = 9;
   public static int screenWidth = 176;
   public boolean[] flags;
   public StringBuffer message = new StringBuffer();
   public static int currentSelection = -1;
   public int cameraX = -16;
   public int cameraY = -16;
   public int tileX = -1;
   public int tileY = -1;
   public int scrollX = 0;
   public int scrollY = 0;
   public int anchorX = 85;
   public int anchorY = 65;
   /**
    * Story flags shared across scenes, indexed by fixed event numbers; this scene reads or sets
    * entries such as 15, 23, 24, 26, 27, 34, 35, 46, 70 and 81.
    */
   public static boolean[] eventFlags;
   public byte[] collected;
   /**
    * Per-object state where 0 means untouched; once an entry becomes 1, the matching blink cursor
    * in this scene stops drawing, and for some hotspots the description text is swapped.
    */
   public byte[] objectStates;
   public byte[] counts;
   /**
    * Starts at -1 so the intro dialog is offered only on the first init; every init increments it,
    * so later inits see 0 or more and skip the intro.
    */
   public short energy = -1;
   public static StringBuffer dialogText;
   public static StringBuffer messageText;
   public boolean dialogActive = false;
   public byte dialogStep = 0;
   public boolean choiceMade = false;
   public byte phase2 = 1;
   public short subStep = 0;
   public boolean hovering = false;
   public int activeIndex;
   public boolean hasItem = false;
   public byte[] counterBytes;
   /**
    * Interaction mode read in phase 0: 0 clears activeIndex, 1 and 3 only draw state 0, and 2
    * (with hasItem) shows the hotspot texts and awards items.
    */
   public byte interactMode;
   /**
    * Map y of a 16 × 16 piece drawn every frame; it rises by 4 per call while the player pushes up
    * against it, until it reaches 96.
    */
   public short bonusTimer;
   public boolean showHint;
   public static int areaWidth;
   public static int areaHeight;
   public static int nextScene = 0;
   public static Graphics screenGraphics;
   public byte[][] imageFlags;
   public Animation player;
   public boolean movingUp;
   public boolean movingDown;
   public static Image tileImage;
   public static Image overlayImage;
   public int playerX;
   public int playerY;
   public static Image doorImage;
   public int cameraX2;
   public int cameraY2;
   /**
    * When set, the next loadStage call rebuilds the buffer from scratch and places the player at
    * the stage 7 entry point; it is cleared partway through that setup.
    */
   public boolean needsInit;
   public static Graphics bufferGraphics;
   public static Image backgroundImage2;
   public boolean enteringIndoor;
   public boolean advanceDown;
   /**
    * Reset to 0 on every area switch.
    */
   public int fadeTimer;

   /**
    * Called once per frame. Setup runs first, inside a catch-all handler that prints the stack
    * trace, so a failed image load or draw never stops the frame logic below. After setup, exactly
    * one of three paths runs: switch up to stage 8, switch down to stage 7, or draw and handle
    * input.
    */
   public final void loadStage() {
      try {
         // Cleared at once so the heavy buffer rebuild happens only on the first call after an
         // area switch.
         if(this.needsReload) {
            this.needsReload = false;

            try {
               if(tileImage == null) {
                  tileImage = Image.createImage("/res/pic/7.png");
               }
            } catch (Exception ex) {
               System.out.println("v600---1");
            }

            // Stage 7 puts the player near the bottom of the tall map (300); any other stage
            // starts at 80, 80.
            if(this.stage == 7) {
               this.cameraX = 0;
               this.cameraY = -4;
               this.tileX = -1;
               this.tileY = 11;
               this.scrollX = 0;
               this.scrollY = 0;
               this.playerX = 20;
               this.playerY = 300;
            } else {
               this.cameraX = 0;
               this.cameraY = 0;
               this.tileX = -1;
               this.tileY = -1;
               this.scrollX = 0;
               this.scrollY = 0;
               this.playerX = 80;
               this.playerY = 80;
            }

            // The tile image is used only to fill the buffer, so it is dropped and a collection is
            // requested straight after, keeping just one large image alive at a time.
            drawTileLayer(0, 0, 0, 0, tileImage, bufferGraphics);
            tileImage = null;
            System.gc();

            try {
               // doorImage is loaded only if absent and is not released afterwards, because the
               // per-frame drawing below keeps using it for the moving piece.
               if(doorImage == null) {
                  doorImage = Image.createImage("/res/pic/9.png");
               }
            } catch (Exception ex) {
               System.out.println("v600---1");
            }

            // map origin in screen coordinates, used to place the overlay pieces
            int baseX = (this.tileX - 1) * 16 - this.cameraX;
            int baseY = (this.tileY - 1) * 16 - this.cameraY;
            int originX = baseX + 32;
            int originY = baseY + 32;
            // Each clip-and-draw pair copies one rectangle of doorImage into the buffer. The clip
            // sets where it lands and the image offset selects the source area: here the image is
            // drawn at x 16 under a clip at x 96, so source x 80 to 111 lands at map x 96. The
            // anchor 20 is TOP|LEFT.
            bufferGraphics.setClip(96 - originX, 16 - originY, 32, 64);
            bufferGraphics.drawImage(doorImage, 16 - originX, 16 - originY, 20);
            bufferGraphics.setClip(128 - originX, 16 - originY, 32, 64);
            bufferGraphics.drawImage(doorImage, 48 - originX, 16 - originY, 20);
            bufferGraphics.setClip(16 - originX, 224 - originY, 32, 64);
            bufferGraphics.drawImage(doorImage, -64 - originX, 224 - originY, 20);
            bufferGraphics.setClip(141 - originX, 290 - originY, 19, 30);
            bufferGraphics.drawImage(doorImage, 92 - originX, 225 - originY, 20);
            bufferGraphics.setClip(80 - originX, 39 - originY, 15, 25);
            bufferGraphics.drawImage(doorImage, 31 - originX, -80 - originY, 20);
            bufferGraphics.setClip(96 - originX, 87 - originY, 15, 25);
            bufferGraphics.drawImage(doorImage, 47 - originX, -32 - originY, 20);
            bufferGraphics.setClip(112 - originX, 87 - originY, 15, 25);
            bufferGraphics.drawImage(doorImage, 63 - originX, -32 - originY, 20);
            bufferGraphics.setClip(80 - originX, 336 - originY, 16, 32);
            bufferGraphics.drawImage(doorImage, -16 - originX, 272 - originY, 20);
            bufferGraphics.setClip(48 - originX, 352 - originY, 16, 32);
            bufferGraphics.drawImage(doorImage, -48 - originX, 288 - originY, 20);
            bufferGraphics.setClip(64 - originX, 352 - originY, 16, 32);
            bufferGraphics.drawImage(doorImage, -32 - originX, 288 - originY, 20);
            bufferGraphics.setClip(80 - originX, 352 - originY, 16, 32);
            bufferGraphics.drawImage(doorImage, -16 - originX, 288 - originY, 20);
            bufferGraphics.setClip(96 - originX, 352 - originY, 16, 32);
            bufferGraphics.drawImage(doorImage, 0 - originX, 288 - originY, 20);
            bufferGraphics.setClip(16 - originX, 41 - originY, 23, 39);
            bufferGraphics.drawImage(doorImage, -96 - originX, 40 - originY, 20);
            bufferGraphics.setClip(137 - originX, 354 - originY, 23, 30);
            bufferGraphics.drawImage(doorImage, 25 - originX, 353 - originY, 20);
            bufferGraphics.setClip(16 - originX, 352 - originY, 32, 32);
            bufferGraphics.drawImage(doorImage, 16 - originX, 224 - originY, 20);
         }

         if(this.needsInit) {
            // Old images are released before createBuffer, so the old and new buffers need not be
            // held together.
            releaseImages();
            this.anchorX = 11;
            this.anchorY = 26;
            this.player.setSequence(1);
            createBuffer();
            // The map is 176 × 416 pixels, taller than the screen, which is why the view is
            // clipped to 208 rows further down.
            areaWidth = 176;
            areaHeight = 416;
            // The intro (phase2 1) starts only on the very first entry, while energy is still −1,
            // and only if flags[0] is clear.
            if(this.energy == -1 && !this.flags[0]) {
               this.dialogActive = true;
               this.phase2 = 1;
            }

            // The player fields are assigned twice in this block; the later values (20, 300)
            // together with the camera and tile values match the stage 7 branch above, so originX
            // and originY again come out as 0 and 196.
            ++this.energy;
            this.playerX = 20;
            this.playerY = 296;
            this.cameraX2 = 0;
            this.cameraY2 = 176;
            this.player.setSequence(5);
            this.cameraX = 0;
            this.cameraY = -4;
            this.tileX = -1;
            this.tileY = 11;
            this.scrollX = 0;
            this.scrollY = 0;
            this.playerX = 20;
            this.playerY = 300;
            loadMap(0, 1359, 26, 11, 588, 13, 2, 27, 4);
            // Cleared after loadMap, so the flags[0] test above sees the value from before this
            // init.
            this.flags[0] = false;

            try {
               if(tileImage == null) {
                  tileImage = Image.createImage("/res/pic/7.png");
               }
            } catch (Exception ex) {
               System.out.println("v600---1");
            }

            drawTileLayer(0, 0, 0, 0, tileImage, bufferGraphics);
            tileImage = null;

            try {
               if(doorImage == null) {
                  doorImage = Image.createImage("/res/pic/9.png");
               }
            } catch (Exception ex) {
               System.out.println("v600---1");
            }

            // Cleared before the overlay drawing, so even if a draw below throws, init is not
            // repeated on the next call.
            this.needsInit = false;
            int baseX = (this.tileX - 1) * 16 - this.cameraX;
            int baseY = (this.tileY - 1) * 16 - this.cameraY;
            int originX = baseX + 32;
            int originY = baseY + 32;
            bufferGraphics.setClip(96 - originX, 16 - originY, 32, 64);
            bufferGraphics.drawImage(doorImage, 16 - originX, 16 - originY, 20);
            bufferGraphics.setClip(128 - originX, 16 - originY, 32, 64);
            bufferGraphics.drawImage(doorImage, 48 - originX, 16 - originY, 20);
            bufferGraphics.setClip(16 - originX, 224 - originY, 32, 64);
            bufferGraphics.drawImage(doorImage, -64 - originX, 224 - originY, 20);
            bufferGraphics.setClip(141 - originX, 290 - originY, 19, 30);
            bufferGraphics.drawImage(doorImage, 92 - originX, 225 - originY, 20);
            bufferGraphics.setClip(80 - originX, 39 - originY, 15, 25);
            bufferGraphics.drawImage(doorImage, 31 - originX, -80 - originY, 20);
            bufferGraphics.setClip(96 - originX, 87 - originY, 15, 25);
            bufferGraphics.drawImage(doorImage, 47 - originX, -32 - originY, 20);
            bufferGraphics.setClip(112 - originX, 87 - originY, 15, 25);
            bufferGraphics.drawImage(doorImage, 63 - originX, -32 - originY, 20);
            bufferGraphics.setClip(80 - originX, 336 - originY, 16, 32);
            bufferGraphics.drawImage(doorImage, -16 - originX, 272 - originY, 20);
            bufferGraphics.setClip(48 - originX, 352 - originY, 16, 32);
            bufferGraphics.drawImage(doorImage, -48 - originX, 288 - originY, 20);
            bufferGraphics.setClip(64 - originX, 352 - originY, 16, 32);
            bufferGraphics.drawImage(doorImage, -32 - originX, 288 - originY, 20);
            bufferGraphics.setClip(80 - originX, 352 - originY, 16, 32);
            bufferGraphics.drawImage(doorImage, -16 - originX, 288 - originY, 20);
            bufferGraphics.setClip(96 - originX, 352 - originY, 16, 32);
            bufferGraphics.drawImage(doorImage, 0 - originX, 288 - originY, 20);
            bufferGraphics.setClip(16 - originX, 41 - originY, 23, 39);
            bufferGraphics.drawImage(doorImage, -96 - originX, 40 - originY, 20);
            bufferGraphics.setClip(137 - originX, 354 - originY, 23, 30);
            bufferGraphics.drawImage(doorImage, 25 - originX, 353 - originY, 20);
            bufferGraphics.setClip(16 - originX, 352 - originY, 32, 32);
            bufferGraphics.drawImage(doorImage, 16 - originX, 224 - originY, 20);

            try {
               // Loaded into the shared sprite table for use by other code; a load failure is only
               // logged.
               GameAssets.sprites[10] = Image.createImage("/res/pic/10.png");
            } catch (Exception ex) {
               System.out.println("v600---1");
            }

            // An init always ends in stage 7, whatever stage was set before.
            this.stage = 7;
         }
      } catch (Exception ex) {
         ex.printStackTrace();
         System.out.println("20");
      }

      // Walking up above y 196 in stage 7 switches to stage 8. needsReload makes the next call
      // rebuild the buffer, and clearing the image cache and overlay frees memory before that
      // load.
      if(this.playerY < 196 && this.movingUp && this.stage == 7) {
         this.movingUp = false;
         this.player.setSequence(3);
         this.enteringIndoor = true;
         this.needsReload = true;
         this.clearImageCache();
         overlayImage = null;
         this.fadeTimer = 0;
         this.stage = 8;
         System.gc();
      } else if(this.playerY > 176 && this.movingDown && this.stage == 8) {
         this.movingDown = false;
         this.player.setSequence(1);
         this.advanceDown = true;
         this.needsReload = true;
         this.clearImageCache();
         overlayImage = null;
         this.fadeTimer = 0;
         this.stage = 7;
         System.gc();
      } else {
         // Clears the full map area to white (0xFFFFFF) before copying the prepared background.
         screenGraphics.setColor(16777215);
         screenGraphics.fillRect(0, 0, 176, 416);
         screenGraphics.drawImage(backgroundImage2, 0, 0, 20);
         int baseX = (this.tileX - 1) * 16 - this.cameraX;
         int baseY = (this.tileY - 1) * 16 - this.cameraY;
         int originX = baseX + 32;
         int originY = baseY + 32;
         // The clip sits at map x 128 and y bonusTimer, while the image is offset by −32 and −144
         // from it. So the 16 × 16 source square at (32, 144) follows bonusTimer as it moves.
         screenGraphics.setClip(128 - originX, this.bonusTimer - originY, 16, 16);
         screenGraphics.drawImage(doorImage, 96 - originX, this.bonusTimer - 144 - originY, 20);
         // The piece is pushed only while event 27 is unset, the player is moving up, the player x
         // is in 128 to 142, and the player y is in (bonusTimer − 16, bonusTimer]. From bonusTimer
         // 120 it takes six calls to reach 96.
         if(!eventFlags[27] && this.playerX < 143 && this.playerX >= 128 && this.playerX <= 144 && this.playerY + 16 <= this.bonusTimer + 16 && this.playerY + 32 >= this.bonusTimer && this.movingUp && this.playerY + 16 > this.bonusTimer) {
            if(this.bonusTimer > 96) {
               this.bonusTimer = (short)(this.bonusTimer - 4);
            } else {
               this.movingUp = false;
               this.player.setSequence(3);
               this.enteringIndoor = true;
               this.player.setSequence(3);
               eventFlags[46] = true;
            }
         }

         // Everything after this point is limited to the upper 208 rows of the screen.
         screenGraphics.setClip(0, 0, 176, 208);
         this.imageFlags[18][0] = 20;
         // Converts map coordinates to screen coordinates. In stage 7 with originY 196, a player
         // at y 300 is drawn at 32 + 300 − 196 = 136, and at x 20 the screen x is 28.
         this.player.setPosition(this.playerX - originX + 8, 32 + this.playerY - originY);
         this.player.draw();
         if(eventFlags[46]) {
            drawPickupMessage(screenGraphics, 18, 50);
         }

         // The fixed text is shown only while subPhase is 1 and the piece has not yet been pushed
         // home.
         if(!eventFlags[46] && this.subPhase == 1) {
            drawMessage("获得打火机");
         }

         // Each blink cursor marks an object still to be examined; it disappears once any of the
         // listed objectStates entries becomes 1.
         if(this.objectStates[24] == 0 && this.objectStates[25] == 0 && this.objectStates[30] == 0) {
            drawBlinkCursor(screenGraphics, 24, 64, 48);
         }

         if(this.objectStates[23] == 0) {
            drawBlinkCursor(screenGraphics, 28, 268, 58);
         }

         if(this.objectStates[27] == 0 && this.objectStates[28] == 0 && this.objectStates[30] == 0) {
            drawBlinkCursor(screenGraphics, 150, 368, 48);
         }

         if(this.objectStates[29] == 0 && !eventFlags[15]) {
            drawBlinkCursor(screenGraphics, 52, 32, 58);
         }

         if(this.objectStates[8] == 0 && this.objectStates[24] == 0 && this.objectStates[25] == 0 && this.objectStates[30] == 0) {
            drawBlinkCursor(screenGraphics, 116, 62, 68);
         }

         if(this.objectStates[21] == 0) {
            drawBlinkCursor(screenGraphics, 148, 62, 78);
         }

         if(this.objectStates[8] == 0 && this.objectStates[24] == 0 && this.objectStates[40] == 0 && this.objectStates[25] == 0 && this.objectStates[30] == 0) {
            drawBlinkCursor(screenGraphics, 136, 125, 68);
         }

         if(this.objectStates[12] == 0) {
            drawBlinkCursor(screenGraphics, 32, 368, 88);
         }

         switch(this.phase2) {
         case 0:
            // hotspots: x range, y range, facing requirement, dialog id, item/text id, unused, text offset
            short[][] hotspots = new short[][]{{96, 112, 48, 52, 0, 96, 38, 1, 130}, {128, 144, 48, 52, 0, 97, 39, 1, 130}, {16, 32, 256, 260, 0, 98, 40, 0, 0}, {16, 64, 60, 64, 1, 99, 41, 0, 130}, {16, 64, 144, 164, 0, 100, 42, 0, 0}, {96, 144, 140, 144, 1, 101, 43, 0, 0}, {96, 128, 224, 244, 0, 102, 43, 0, 0}, {44, 52, 32, 36, 0, 106, 48, 1, 130}, {32, 36, 32, 40, 2, 103, 45, 1, 130}, {124, 128, 344, 352, 3, 104, 46, 0, 0}, {16, 32, 316, 320, 1, 105, 47, 0, 0}, {16, 64, 96, 96, 0, 99, 41, 0, 0}, {16, 64, 112, 112, 1, 100, 42, 0, 0}, {96, 144, 176, 176, 0, 101, 43, 0, 0}, {96, 144, 192, 192, 1, 102, 43, 0, 0}, {16, 24, 48, 48, 0, 103, 45, 1, 130}, {132, 144, 320, 320, 1, 104, 46, 0, 0}, {16, 20, 284, 304, 2}};
            // Marked on every phase 0 frame, not just once.
            this.collected[41] = 1;

            int spot;
            // The first row whose rectangle holds the player and whose facing test passes ends the
            // loop with spot pointing at it. Kinds: 0 needs isStage(3), 1 needs isStage(1), 2
            // needs isStage(5) with flip, 3 needs isStage(5) without flip. A match that fails its
            // test clears hovering and the scan goes on.
            for(spot = 0; spot < hotspots.length; ++spot) {
               if(this.playerX >= hotspots[spot][0] && this.playerX <= hotspots[spot][1] && this.playerY >= hotspots[spot][2] && this.playerY <= hotspots[spot][3]) {
                  if(hotspots[spot][4] == 0) {
                     if(isStage(3)) {
                        this.hovering = true;
                        break;
                     }

                     this.hovering = false;
                  } else if(hotspots[spot][4] == 1) {
                     if(isStage(1)) {
                        this.hovering = true;
                        break;
                     }

                     this.hovering = false;
                  } else if(hotspots[spot][4] == 2) {
                     if(isStage(5) && this.player.flip) {
                        this.hovering = true;
                        break;
                     }

                     this.hovering = false;
                  } else if(hotspots[spot][4] == 3) {
                     if(isStage(5) && !this.player.flip) {
                        this.hovering = true;
                        break;
                     }

                     this.hovering = false;
                  }
               }
            }

            // The select icon is hidden after flags[3] is set by a first collection, and once
            // event 46 is set.
            if(this.hovering && this.interactMode == 0 && !this.flags[3] && !eventFlags[46]) {
               drawSelectIcon(screenGraphics);
            }

            // No row accepted the player, so spot equals the row count and nothing is hovered.
            if(spot == hotspots.length) {
               this.hovering = false;
            }

            if(this.interactMode == 0) {
               this.activeIndex = 0;
            } else if(this.interactMode != 0) {
               if(this.interactMode == 1) {
                  drawState(screenGraphics, 0);
               } else if(this.interactMode == 2 && this.hasItem || eventFlags[70]) {
                  // The last row is the exit. Using it sets event 35, and when event 34 is also
                  // set the code after the switch moves to scene 12.
                  if(spot == hotspots.length - 1) {
                     eventFlags[35] = true;
                     loadDialog(299, 1);
                     drawState(screenGraphics, 0);
                     if(this.dialogStep >= 0) {
                        this.showHint = true;
                        drawYesNoDialog(screenGraphics, 50, 60);
                     }

                     // Centred with the charCount/charWidth block width: (176 − 144) / 2 = 16.
                     screenGraphics.drawString("门", (screenWidth - this.charCount * this.charWidth) / 2, 10, 20);
                  } else {
                     loadDialog(hotspots[spot][5], 1);
                     // Once the cabinet-related objects are opened (8, 25 or 30) or the box object
                     // 12 is opened, the description for spots 0 and 10 is replaced by a fixed
                     // text.
                     if(spot == 0 && (this.objectStates[8] == 1 || this.objectStates[25] == 1 || this.objectStates[30] == 1)) {
                        dialogText.delete(0, dialogText.length());
                        if(dialogText.length() < 3) {
                           dialogText.append("打开的柜子");
                        }
                     } else if(spot == 10 && this.objectStates[12] == 1) {
                        dialogText.delete(0, dialogText.length());
                        if(dialogText.length() < 3) {
                           dialogText.append("打开的箱子");
                        }
                     }

                     drawState(screenGraphics, hotspots[spot][6]);
                     if(messageText == null) {
                        eventFlags[81] = true;
                     }

                     // Loads the item text into messageText and draws it at y 10 plus the row's
                     // last column, so 140 for rows with 130 and 10 for rows with 0.
                     loadDialog(hotspots[spot][6], 2);
                     int lineOffset = 0;
                     screenGraphics.drawString(messageText.toString(), (screenWidth - this.charCount * this.charWidth) / 2, 10 + hotspots[spot][8] + lineOffset, 20);
                  }

                  // Spots 7, 1 and 2 hold items. With event 70 set, the entry at the row's text id
                  // is marked collected, and flags[3] is raised only the first time.
                  if(spot == 7 || spot == 1 || spot == 2) {
                     if(eventFlags[70]) {
                        if(this.collected[hotspots[spot][6]] == 0) {
                           this.flags[3] = true;
                        }

                        this.collected[hotspots[spot][6]] = 1;
                        eventFlags[70] = false;
                     }

                     // Each item is awarded once: its own event flag (26, 23 or 24) guards the
                     // count increment. Setting the objectStates entry to 1 also hides that spot's
                     // blink cursor.
                     if(spot == 7 && !eventFlags[26]) {
                        ++this.counts[29];
                        this.message.delete(0, this.message.length());
                        this.message.append("获得灯油");
                        this.objectStates[29] = 1;
                        eventFlags[26] = true;
                     } else if(spot == 1 && !eventFlags[23]) {
                        ++this.counts[21];
                        this.message.delete(0, this.message.length());
                        this.message.append("获得化工操作手册");
                        this.objectStates[21] = 1;
                        eventFlags[23] = true;
                     } else if(spot == 2 && !eventFlags[24]) {
                        ++this.counts[23];
                        this.message.delete(0, this.message.length());
                        this.message.append("获得试剂管");
                        this.objectStates[23] = 1;
                        eventFlags[24] = true;
                     }
                  }
               } else if(this.interactMode == 3) {
                  drawState(screenGraphics, 0);
               }
            }

            // Shows whatever message was last built here, so a pickup text stays visible on later
            // phase 0 frames.
            this.showMessage(this.message);
            break;
         case 1:
            // The intro scene is drawn while dialogActive stays set; once it is cleared, the
            // dialog state resets and play continues in phase 0.
            if(this.dialogActive) {
               this.loadIntroText(114);
               this.drawPictureScene(15, -300, 60, screenGraphics);
            } else {
               this.dialogStep = 0;
               this.choiceMade = false;
               this.phase2 = 0;
               dialogText = null;
            }
            break;
         default:
            break;
         case 3:
            if(this.dialogActive) {
               dialogText = null;
               dialogText = new StringBuffer();
               dialogText.append("要准备逃跑的一个重要东西到手了，但是我现在似乎仍然不是机会");
               // The extra sentence is added only when object 33 has been handled and the first
               // sentence is under 30 characters.
               if(this.objectStates[33] == 1 && dialogText.length() < 30) {
                  dialogText.append("，是时候到监狱长办公室查个究竟了");
               }

               this.drawPictureScene(2, 100, 60, screenGraphics);
            } else {
               // Leaving this scene clears every interaction field, so the next phase 0 frame
               // starts with no mode, item or hint.
               this.hasItem = false;
               eventFlags[70] = false;
               this.interactMode = 0;
               this.dialogStep = 0;
               this.showHint = false;
               this.choiceMade = false;
               this.subStep = 0;
               this.dialogActive = false;
               this.phase2 = 0;
               dialogText = null;
            }
         }

         // Both events are needed: 35 comes from using the exit hotspot, and 34 must already be
         // set. They are consumed here, so the jump to scene 12 and resetLevel happen once.
         if(eventFlags[35] && eventFlags[34]) {
            nextScene = 12;
            eventFlags[35] = false;
            this.counterBytes[8] = 2;
            this.resetLevel();
         }

      }
   }
}
