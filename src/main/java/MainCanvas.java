/*
 * Runs a game canvas as a frame loop: run() picks a music track and volume, then calls redraw(),
 * which paints synchronously, then calls update() and waits out frameDelay. paint() is a state
 * machine that draws one frame per call. It first applies timed room changes once idleTicks passes
 * a threshold. It then plays the intro while firstRun2 is set, then a circle-wipe loading screen
 * while openingTimer or fadeTimer is below 30. Only after that does it dispatch on gameState and
 * currentRoom to a per-room renderer, then draw at most one overlay screen. State is shared
 * through fields, many of them static: currentRoom, eventFlags, lastMenuId and gameState steer
 * both the painter and the music loop. loadState() must set started before run() does any work.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Static fields such as currentRoom, gameState, eventFlags and screenGraphics belong to the class
 * rather than to one canvas, so every method here reads the same copy.
 */
public final class MainCanvas extends Canvas implements Runnable
{
	/**
	 * Each call draws exactly one frame and advances whichever timer drives the current phase.
	 * Early returns make sure that only one of the pause, intro, wipe or overlay screens is
	 * produced per call.
	 */
	public final void paint(Graphics graphics)
    {
        checkMemory();
	    try
	    {
	        // timed scene transitions
	        if(this.idleTicks > 0 && currentRoom > 0)
	        {
	            // The switch below has no case for room 10, so this branch handles it. It returns
	            // straight away, so nothing else is drawn on the frame in which room 8 is entered.
	            if(currentRoom == 10 && this.interactMode == 2 && this.idleTicks > 50)
	            {
	                this.idleTicks = 0;
	                this.eventState ++;
	                currentRoom = 8;
	                this.interactMode = 0;
	                eventFlags[50] = true;
	                releaseImages();
	                return;                
	            }
	            switch(currentRoom)
	            {
		            case 2: // '\002'
		                switch(this.interactMode)
		                {
			                case 2: // '\002'
			                    // choiceA picks the exit from room 2. With 0, the game goes to
			                    // room 10 after more than 50 ticks. With 1, it goes to room 9
			                    // after more than 300 ticks.
			                    if(this.choiceA == 0 && this.idleTicks > 50)
			                    {
			                        currentRoom = 10;
			                        this.interactMode = 0;
			                        this.player.setSequence(3);
			                        this.idleTicks = 0;
			                        releaseImages();
			                        // This break leaves the inner switch, so the choiceA == 1 test
			                        // is not reached after moving to room 10.
			                        break;
			                    }
			                    if(this.choiceA == 1 && this.idleTicks > 300)
			                    {
			                        this.idleTicks = 0;
			                        currentRoom = 9;
			                        this.interactMode = 0;
			                        // Dropping the bullet and effect arrays lets them be garbage
			                        // collected before room 9's images are loaded.
			                        this.bullets = null;
			                        this.effectPool = null;
			                        this.effectQueue = null;
			                        releaseImages();
			                    }
			                    break;

			                default:
			                    break;
		                }
		                break;
		
		            case 4: // '\004'
		                switch(this.interactMode)
		                {
			                case 2: // '\002'
			                    // This fires only while eventState is still 0, so the return to
			                    // room 2 with the dialog open happens on the first pass only.
			                    if(this.selectedItem == 0 && this.eventState == 0 && this.idleTicks > 50)
			                    {
			                        this.idleTicks = 0;						
			                        currentRoom = 2;					
			                        releaseImages();
			                        this.dialogActive = true;
			                        this.subStep = -6;
			                        this.interactMode = 1;	
			                        this.isFlying = true;
			                    }
			                    break;

			                default:
			                    break;
		                }
		                break;
		
		            case 5: // '\005'
		                switch(this.interactMode)
		                {
			                case 2: // '\002'
			                    if(this.idleTicks > 175)
			                    {
			                        currentRoom = 3;
			                        this.interactMode = 0;
			                        releaseImages();
			                        this.idleTicks = 0;
			                    }
			                    break;

			                default:
			                    break;
		                }
		                break;
		
		            case 8: // '\b'
		                switch(this.interactMode)
		                {
			                case 2: // '\002'
			                    // actionCode 1 needs two 50-tick waits. Example: with eventState
			                    // 0, after 51 ticks eventState becomes 1 and idleTicks is reset.
			                    // After another 51 ticks, the next branch moves to room 4.
			                    if(this.actionCode == 0 && this.idleTicks > 175)
			                    {
			                        this.idleTicks = 0;
			                        currentRoom = 2;
			                        this.interactMode = 3;
			                        releaseImages();
			                        break;
			                    }
			                    if(this.actionCode == 1 && this.eventState == 0 && this.idleTicks > 50)
			                    {
			                        this.idleTicks = 0;
			                        this.eventState ++;
			                        break;
			                    }
			                    if(this.actionCode == 1 && this.eventState == 1 && this.idleTicks > 50)
			                    {
			                        this.idleTicks = 0;
			                        currentRoom = 4;
			                        this.interactMode = 0;
			                        releaseImages();
			                    }
			                    break;

			                default:
			                    break;
		                }
		                break;
		
		            case 9: // '\t'
		                switch(this.interactMode)
		                {
			                case 2: // '\002'
			                    // The room stays 9, but agility rises from 0 to 1, so this branch
			                    // can fire only once until agility is set back to 0.
			                    if(this.agility == 0 && this.idleTicks > 220)
			                    {
			                        this.idleTicks = 0;
			                        currentRoom = 9;
			                        this.interactMode = 0;
			                        this.player.setSequence(3);
			                        agility ++;
			                        cooldown = 10;
			                    }
			                    break;

			                default:
			                    break;
		                }
		                break;
		
		            case 11: // '\013'
		                switch(this.interactMode)
		                {
			                case 2: // '\002'
			                    // Room 11 does not change room here. After 130 ticks it only
			                    // resets the dialog and save flags, and sets ceilY to 96.
			                    if(this.idleTicks > 130)
			                    {
			                        this.idleTicks = 0;
			                        this.interactMode = 0;
			                        this.ceilY = 96;
			                        this.dialogActive = false;
			                        this.noSaved = false;
			                        this.isFlying = true;
			                        this.confirmSave = false;
			                    }
			                    break;

			                default:
			                    break;
		                }
		                break;

		            default:
		                break;
	            }
	        }
	        // The horizontal dialog offset is cleared on every frame in which no hint is shown.
	        if(!this.showHint)
	            this.dialogOffsetX = 0;
	
	        // While flags[10] is set, the pause screen replaces the whole frame.
	        if(flags[10])
	        {
	            drawPauseScreen(graphics);
	            return;
	        }
	
	        // createSave is called on every frame while firstRun2 is true, not just once.
	        if(this.firstRun2)
	            createSave();
	        // eventFlags[48] is recomputed on every frame, so it is true only while currentRoom is
	        // 7.
	        if(currentRoom == 7)
	            eventFlags[48] = true;
	        else
	            eventFlags[48] = false;
	        if(this.firstRun2)
	        {
	            // intro screens
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.setColor(0x00);
				graphics.fillRect(0, 0, screenWidth, screenHeight);				
	            // frameCounter2 steps the intro through stages 0 to 5. Stage 5 ends it by clearing
	            // firstRun2.
	            switch(this.frameCounter2)
	            {
		            case 0: // '\0'
		                graphics.setColor(0xffffff);
		                graphics.fillRect(0, 0, screenWidth, screenHeight);
		                // Anchor 3 is HCENTER|VCENTER, so image 0 is centred on the screen.
		                graphics.drawImage(this.introImages[0], screenWidth / 2, screenHeight / 2, 3);
			            // Math.max holds introTimer at 0. When it reaches 0, the sprite images for
			            // stage 1 are loaded and stage 1 gets 9 frames.
			            this.introTimer = Math.max(0, this.introTimer - 1);
				            if(this.introTimer == 0)
				            {
						        clearSpriteImages();	
				                loadSpriteImage(1);
				                loadSpriteImage(2);
				                this.introTimer = 9;
				                this.frameCounter2 = 1;
				                return;
				            }	            
			            return;
	
		            case 1: // '\001'
		                graphics.setColor(0xffffff);
		                graphics.fillRect(0, 0, screenWidth, screenHeight);		                
		                // Anchor 20 is TOP|LEFT, so the x value is centred by hand from the image
		                // width.
		                graphics.drawImage(introImages[1], (screenWidth - introImages[1].getWidth()) / 2, screenHeight / 2 - 60, 20);            	
			            graphics.drawImage(this.introImages[2], (screenWidth - this.introImages[2].getWidth()) / 2, screenHeight / 2 + 20, 20);
			            this.introTimer = Math.max(0, this.introTimer - 1);
				            if(this.introTimer == 0)
				            {
						        clearSpriteImages();
				                this.frameCounter2 = 2;
				                return;
				            }
			            return;
			
		            case 2: // '\002'
						// Stage 2 lasts one frame. It loads image 3 and derives its geometry.
						// Example: a 160-pixel-wide image with screenWidth2 176 gives bgX 8 and
						// bgTarget 156.
						loadSpriteImage(3);			            
	                    bgWidth = this.introImages[3].getWidth();
	                    this.bgHeight = this.introImages[3].getHeight() / 2;	                    
	                    this.bgX = (this.screenWidth2 - this.bgWidth) / 2;
	                    this.bgTarget = this.bgWidth - 4;
		                this.introTimer = 9;
		                this.frameCounter2++;		            
			            return;
			            
		            case 3: // '\003'
		            	// This branch does not change frameCounter2 itself. Stage 3 repeats until
		            	// advanceRound or other code moves it on.
		            	drawBackground(graphics);
		                advanceRound();	
			            return;
	
		            case 4: // '\004'
		                graphics.setColor(0x00);
		                graphics.fillRect(0, 0, 176, 208);
		                // The loading bar grows by one segment per frame. Segment j is drawn at x
		                // = 39 + 3j, so the last one (j = 31) sits at x 132, inside the outline
		                // that runs from 37 to 138. Its colour shifts from (250,150,0) at j = 0 to
		                // (33,243,93) at j = 31. Music is loaded midway, on frame 15.
		                if(this.sceneTimer < 32)
		                {
		                    if(this.sceneTimer == 15)
                            	loadMusic(); 
	                        graphics.setColor(0, 0, 0);
	                        graphics.fillRect(0, 0, screenWidth2, height);
	                        graphics.setColor(0xffff00);
	                        graphics.setFont(this.defaultFont);
	                        graphics.drawString("数据载入中..........", screenWidth2 / 2, height - 60, 17);
	                        // loading bar
	                        graphics.setColor(0xe4dc04);
	                        graphics.drawRoundRect(37, 188, 101, 6, 2, 2);
	                        for(int j = 0; j < this.sceneTimer; j ++)
	                        {
	                            graphics.setColor(250 - j * 7, 150 + j * 3, j * 3);
	                            graphics.fillRect(37 + 3 * j + 2, 190, 2, 3);
	                        }
		                }
		                this.sceneTimer++;
		                // sceneTimer is left at 32 rather than reset, and later checks such as
		                // sceneTimer > 45 on the title screen continue from that value.
		                if(this.sceneTimer == 32)
		                {
		                    this.frameCounter2++;
		                    return;
		                }
			            return;
	
		            // Stage 5 releases every intro resource and ends the intro. lastMenuId 0 tells
		            // run() to play track 0.
		            case 5: // '\005'
		                this.frameCounter2++;			            
		                clearSpriteImages();
		                this.introImages = null;
		                this.starX = null;
		                this.starY = null;
		                this.random = null;
		                this.defaultFont = null;
		                System.gc();
		                graphics.setClip(0, 0, screenWidth, screenHeight);
						graphics.setColor(0x00);
						graphics.fillRect(0, 0, screenWidth, screenHeight);
		                lastMenuId = 0;
		                this.firstRun2 = false;
		                this.introDone2 = true;
			            return;

		            default:
		                return;
	            }
	        }
	        graphics.setFont(GameAssets.font);
	        // When a room needs initialising and running is set, openingTimer is reset so the wipe
	        // replays. Clearing running makes this happen once per request.
	        if(this.needsInit && currentRoom > 0)
	        {
	        	if(this.running)
	        	{
		            this.openingTimer = 0;
		            this.running = false;	        		
	        	}	            
	        }
	        // The wipe fills a 10 by 10 grid of black circles, 25 pixels apart, whose diameter is
	        // twice openingTimer. It reaches 58 pixels on the last frame (29), after which normal
	        // drawing resumes.
	        if(this.openingTimer < 30)
	        {
	            graphics.setClip(0, 0, screenWidth, screenHeight);
	        	graphics.setColor(0x00);
				for(int i = 0; i < 10; i++)
				{
                    for(int j = 0; j < 10; j++)
                    {	  	                					
					    graphics.fillArc(i*25, j*25, this.openingTimer*2, this.openingTimer*2, 0, 360);
					}
				}

	            // room names, indexed by currentRoom - 1
	            final String loading[] = { "监狱长办公室", "操场","厕所","厨房" ,"档案室","工作间","长老派牢房" ,
										"真理派牢房" ,"审讯室" ,"小黑屋" ,"杂物间" ,"走廊" };                	
	            graphics.setColor(0xffffff);
				// The room name and the loading text appear after frame 15. A longer dotted string
				// is drawn over the shorter one at frames 18 and 21. Centring example: a
				// 6-character name with charWidth 16 starts at (176 - 96) / 2 = 40.
				if((this.openingTimer > 15))
				{
					if(currentRoom > 0)
	                	graphics.drawString(loading[currentRoom-1], (176-loading[currentRoom-1].length()*this.charWidth)/2, 74, 0x14);					
				}
				if((this.openingTimer > 15))
	            	graphics.drawString("读取中.", (176-4*this.charWidth)/2, (screenHeight-this.charWidth)/2, 0x14);
				if((this.openingTimer > 18))
		            graphics.drawString("读取中..", (176-4*this.charWidth)/2, (screenHeight-this.charWidth)/2, 0x14);	            	
				if((this.openingTimer > 21))
		            graphics.drawString("读取中...", (176-4*this.charWidth)/2, (screenHeight-this.charWidth)/2, 0x14);	
	            this.openingTimer++;	            		        	
	        	// Returning here keeps the game scene hidden until openingTimer reaches 30.
	        	return;
	        }  
            // Helper draw methods use this static Graphics. It is set to null again at the end of
            // the frame, so it is valid only during paint.
            screenGraphics = graphics;
            screenGraphics.setFont(GameAssets.font);
	        // Only the first time stage 3 is reached, focusIndex becomes the first of the 48
	        // objects whose state is 1. If no object has state 1, focusIndex keeps its old value.
	        if((this.stage == 3) && !eventFlags[43])
	        {
	            for(int j = 0; j < 48; j++)
	            {
	                if(this.objectStates[j] == 1)
	                {
	                    this.focusIndex = j;
	                    break;
	                }
	            }
	            eventFlags[43] = true;
	        }	        	             		        
	        // The title scene runs at a 100 ms frame delay. Once sceneTimer passes 45, flags[4]
	        // latches and the main menu is drawn over the scene.
	        if((gameState != 25) && (currentRoom == 0))
	        {	           
	            this.frameDelay = 100L;
	            drawScene();	            
	            if(this.sceneTimer > 45)
	                this.flags[4] = true;
	            if(this.flags[4])
	                drawMainMenu();	   
	        }
	        
	        // This second wipe runs on fadeTimer and uses a fixed character width of 11 and fixed
	        // text positions. Example: a 6-character name starts at (176 - 66) / 2 = 55.
	        if(fadeReset && fadeTimer < 30)
	        {
	            graphics.setClip(0, 0, screenWidth, screenHeight);
	        	graphics.setColor(0x00);
				for(int i = 0; i < 10; i++)
				{
                    for(int j = 0; j < 10; j++)
                    {	  	                					
					    graphics.fillArc(i*25, j*25, this.fadeTimer*2, this.fadeTimer*2, 0, 360);
					}
				}

	            final String loading[] = { "监狱长办公室", "操场","厕所","厨房" ,"档案室","工作间","长老派牢房" ,
										"真理派牢房" ,"审讯室" ,"小黑屋" ,"杂物间" ,"走廊" };                	
	            graphics.setColor(0xffffff);
				if((this.fadeTimer > 15))
				{
					if(currentRoom > 0)
	                	graphics.drawString(loading[currentRoom-1], (176-loading[currentRoom-1].length()*11)/2, 79, 0x14);					
				}
				if((this.fadeTimer > 15))
	            	graphics.drawString("读取中.", 71, 98, 0x14);
				if((this.fadeTimer > 18))
		            graphics.drawString("读取中..", 71, 98, 0x14);	            	
				if((this.fadeTimer > 21))
		            graphics.drawString("读取中...", 71, 98, 0x14);	
	            this.fadeTimer++;	            		        	
	        	return;
	        } 	        
	        
	        // flags[6] skips normal scene drawing in favour of the ending picture below.
	        if(!flags[6])
	        {
				switch(gameState)
				{
					// In play state 6, the facing of four sprites is forced on every frame before
					// the renderer for the room is called.
					case 6:			
						this.player.facing = 2;
						this.aimNpc.facing = 3;
						this.effectF.facing = 2;
						this.boxSprite.facing = 3;
						switch(currentRoom)
						{
							case 1:
								drawFrame();
								break;
				
							case 2:
								updateScene();
								break;
				
							case 3:
								renderFrame4();
								break;
				
							case 4:
								updateFrame();
								break;
				
							case 5:
								renderFrame();
								break;
				
							case 6:
								loadStage();
								break;
				
							case 7:
								updateFrame2();
								break;
				
							case 8:
								renderFrame2();
								break;
				
							case 9:
								loadScene();
								break;
				
							case 10:
								renderFrame3();
								break;
				
							case 11:
								paintScene();
								break;
				
							case 12:
								renderScene();
								break;

							default:
								break;
						}
						break;
						
                   	case 25: // main menu
                        drawScene();
            			if(this.introDone2)
            				drawMusicPrompt();
						if(this.flags[4])
						{
							drawMainMenu();
						}
						break;

					default:
						break;
				}
			}
							  	 					
			// The overlays are checked in priority order, and each one returns, so only the first
			// flag that is set gets drawn.
			if(this.hasSave)
			{
				drawSoundMenu();
				return;
			}
			if(this.gameOver2)
			{
				drawServiceScreen();
				return;
			}
			if(this.infoShown)
			{
				drawInfoScreen();
				return;
			}
			if(this.flags[7])
			{
				showSaveNotice();			
				return;
			}
			if((this.flags[4] && currentRoom > 0))
			{
				this.drawMainMenu();
				return;
			}							
			try
			{       	 					
				// The ending frees the scene images, loads the end picture once into the static
				// endImage, and draws it at y 0 and y 208 to cover a taller display.
				if(this.flags[6] && !this.flags[4])
				{
					backgroundImage2 = null;
					releaseSprites();
					clearImageCache();						
					if(endImage == null)
					{
						endImage = Image.createImage("/res/pic/17.png");
					}	
					screenGraphics.drawImage(endImage,0,0, 0x14);
					screenGraphics.drawImage(endImage,0,208, 0x14);
					screenGraphics.setColor(0xffffff);
					screenGraphics.setClip(0, 0, screenWidth, screenHeight);
					screenGraphics.drawString("请按任意键", (screenWidth-5*this.charWidth)/2, 115, 20);		
				}
			}
			catch(Exception exception11)
			{
				exception11.printStackTrace();
				// The printed number identifies which catch block produced the console output.
				System.out.println("28");
			}

			screenGraphics.setClip(0, 0, screenWidth, screenHeight);
			screenGraphics.setColor(0xff0000);
			// screenGraphics is cleared so that no helper keeps using this Graphics after paint
			// returns.
			screenGraphics = null;		
			return;
	    }
	    catch(Exception exception)
	    {
	        exception.printStackTrace();
	        System.out.println("29");
	        return;
	    }
	}

	/**
	 * Setting started lets run() begin its frame work. gameState is 3 while loading and becomes i
	 * only at the end, so if an exception is thrown it stays 3.
	 */
	private void loadState(int i)
	{
	    try
	    {
	        this.started = true;
	        gameState = 3;
	        switch(i)
	        {
		        case 6:
		            this.player = null;
		            // Case 6 rebuilds the player sprite at the stored playerX and playerY.
		            this.player = new Animation(2, 0);
		            this.player.setSequence(0);
		            this.player.x = this.playerX;
		            this.player.y = this.playerY;
		            break;

		        case 25:
		            // Case 25 allocates 22 image slots and loads image 16 directly and the others
		            // through GameAssets.loadImage. It then creates every sprite, with the player
		            // at (88, 88), the horizontal centre of the 176-pixel screen.
		            GameAssets.imageCount = 22;
		            GameAssets.images = new Image[GameAssets.imageCount];
		            GameAssets.images[16] = Image.createImage("/res/pic/16.png");
		            GameAssets.loadImage(1);
		            GameAssets.loadImage(2);
		            GameAssets.loadImage(3);
		            GameAssets.loadImage(4);
		            GameAssets.loadImage(5);
		            GameAssets.loadImage(7);
		            GameAssets.loadImage(8);
		            GameAssets.loadImage(6);
		            GameAssets.loadImage(9);
		            this.player = new Animation(1, 0);
		            this.effectB = new Animation(4, 0);
		            this.aimProp = new Animation(3, 0);
		            this.aimNpc = new Animation(5, 0);
		            this.boxSprite = new Animation(7, 0);
		            this.effectF = new Animation(6, 0);
		            this.extraSprite = new Animation(8, 0);
		            this.overlaySprite = new Animation(9, 0);
		            this.player.setSequence(0);
		            this.player.x = 88;
		            this.player.y = 88;
		            break;

		        default:
		            break;
	        }
	        gameState = (byte)i;
	        return;
	    }
	    catch(Exception exception)
	    {
	        exception.printStackTrace();
	        System.out.println("30");
	        return;
	    }
	}

	/**
	 * The loop runs until exitRequested is set, then stops the music and quits the application.
	 * Nothing is done per pass until started is true.
	 */
	public final void run()
	{
	    try
	    {
	        while(!this.exitRequested)
	        {
	            if(this.started)
	            {
	                // A volumeStep of 6 silences music. The same value also blocks playMusic
	                // further down.
	                if(this.volumeStep == 6)
	                    stopMusic();
	                if(this.showHint2)
	                {
	                    this.hintReady = false;
	                    this.hintSeen = true;
	                }
	                // With eventFlags[28] set during the first 5 scene ticks, a track id of -1
	                // makes the loop stop music instead of playing it.
	                if(eventFlags[28] && this.sceneTimer < 5)
	                    lastMenuId = -1;
	                // pick the background track for the current room
	                if(!this.firstRun2 && !eventFlags[28])
	                {
	                    this.volume = 50;
	                    if(currentRoom != 0 && !this.flags[6])
	                    {
	                        lastMenuId = 1;
	                        if(currentRoom == 10 && this.interactMode == 3 || this.interactMode == 1 || this.choiceA == 0 && this.sceneTimer >= 30 && this.interactMode == 3)
	                            lastMenuId = 2;
	                        else if(this.showHint2 || this.showHint2 && currentRoom == 2 && this.choiceA > 0 && this.interactMode == 3)
	                            lastMenuId = 3;
	                    }
	                    else
	                    {
	                        lastMenuId = 0;
	                    }
	                }
	                // Music volume is driven by the 200-frame cycle of frameCounter3. It rises by
	                // 1 per frame in frames 0 to 99, capped at 100, and falls by 1 per frame in
	                // frames 100 to 199, floored at 50. Starting from 50, it reaches 100 after 50
	                // frames and holds there. While player 4 or 6 is flagged as playing, the level
	                // is fixed at 90.
	                if(eventFlags[28])
	                {
	                    if(volumeControl != null)
	                    {
	                        if(this.flags[2])
	                            volumeControl.setLevel(90);
	                        else if(this.flags[1])
	                            volumeControl.setLevel(90);
	                        else
	                            volumeControl.setLevel(this.volume);
	                    }
	                    if(frameCounter3 % 200L == 0L && currentRoom == 3)
	                        lastMenuId = 6;
	                    // volume swells up and down over a 200-frame cycle
	                    if(frameCounter3 % 200L < 100L)
	                    {
	                        this.volume++;
	                        this.volume = Math.min(100, this.volume);
	                    }
	                    else if(frameCounter3 % 200L >= 100L)
	                    {
	                        this.volume--;
	                        this.volume = Math.max(50, this.volume);
	                    }
	                }
	                // menuMusicForced overrides everything with track 0. Otherwise the chosen
	                // track plays only when sound is enabled, no pause is active and neither of
	                // the special players is flagged.
	                if(!this.flags[10] && this.volumeStep != 6)
	                {
	                    if(this.menuMusicForced)
	                        playMusic(0);
	                    else if(lastMenuId >= 0 && !this.flags[10] && !this.flags[1] && !this.flags[2] && soundEnabled)
	                        playMusic(lastMenuId);
	                    else if(lastMenuId < 0 || this.flags[10] || !soundEnabled)
	                        stopMusic();
	                }
	                else
	                {
	                    stopMusic();
	                }
	                if(!eventFlags[28])
	                {
	                    this.flags[1] = false;
	                    this.flags[2] = false;
	                }
	                if(this.gameOver2 && volumeControl != null)
	                    volumeControl.setLevel((6 - this.volumeStep) * 20);
	                if(!this.firstRun2)
	                {
	                    // 400 is Player.STARTED. flags[1] latches while player 4 is playing. When
	                    // it stops, track 5 is queued and the flag is cleared. Player 6 is handled
	                    // the same way, but only in room 3.
	                    if(players[4].getState() == 400)
	                        this.flags[1] = true;
	                    if(this.flags[1] && players[4].getState() != 400)
	                    {
	                        this.flags[1] = false;
	                        lastMenuId = 5;
	                    }
	                }
	                if(!this.firstRun2 && currentRoom == 3)
	                {
	                    if(players[6].getState() == 400)
	                        this.flags[2] = true;
	                    if(this.flags[2] && players[6].getState() != 400)
	                    {
	                        this.flags[2] = false;
	                        lastMenuId = 5;
	                    }
	                }
	                if(eventFlags[28] && this.sceneTimer > 60 && !this.flags[1] && !this.flags[2])
	                    lastMenuId = 5;
	                redraw();
	                // startTime is taken after redraw, so frameDelay covers update and the wait
	                // but not the paint time.
	                long startTime = System.currentTimeMillis();
	                update();
	                // Garbage collection is requested on every frame, and again on every 50th
	                // frame.
	                System.gc();
	                frameCounter3 += 1L;
	                if(frameCounter3 % 50L == 0L)
	                    System.gc();
	                long elapsed;
	                // The loop busy-yields until frameDelay milliseconds have passed. The elapsed
	                // >= 0 guard ends the wait if the clock goes backwards.
	                do
	                {
	                    Thread.yield();
	                } while((elapsed = System.currentTimeMillis() - startTime) < this.frameDelay && elapsed >= 0L);
	            }
	        }
	        stopMusic();
	        GMIDlet.quitApp();
	        return;
	    }
	    catch(Exception exception)
	    {
	        exception.printStackTrace();
	        System.out.println("32");
	        return;
	    }
	}

	/**
	 * serviceRepaints blocks until paint has finished, so painting and update() never overlap
	 * within the run loop.
	 */
	public final void redraw()
	{
	    repaint();
	    serviceRepaints();
	}
	
	public byte pendingAction = -1;
	public byte subPhase = 0;
	public boolean fadeReset = false;
	public boolean paused2 = false;
	public boolean busy = false;
	public boolean squashed = false;
	public int idleTicks = 0;
	public boolean jumping = false;
	public boolean running = false;
	public byte charWidth = 16;
	/**
	 * The clip and fill size used for most screen drawing.
	 */
	public static int screenWidth = 176;
	public static int screenHeight = 204;
	public boolean[] flags;
	public int level;
	public int coins;
	public int score;
	/**
	 * The music level, kept between 50 and 100 while the volume cycle runs.
	 */
	public int volume = 50;
	/**
	 * The current intro stage, from 0 to 5. It becomes 6 when the intro ends.
	 */
	private int frameCounter2;
	private Image[] introImages = new Image[4];
	private int bgWidth;
	private int bgHeight;
	private int bgX;
	private int bgTarget;
	private int[] starX = new int[16];
	private int[] starY = new int[16];
	private int introTimer = 0;
    public Font defaultFont;
	public int screenWidth2,
	           height;
	public Random random;
	public boolean firstRun2 = true;
	public boolean gameOver2 = false;
	public boolean hasSave = false;
	public boolean infoShown = false;
	public boolean menuMusicForced = false;
	/**
	 * Seven music players indexed by track. run() polls the states of indices 4 and 6.
	 */
	public static Player[] players = new Player[7];
	public static boolean soundEnabled = false;
	public static int currentTrack = -1;
	public static VolumeControl volumeControl;
	/**
	 * The track for run() to play. Any value below 0 stops the music.
	 */
	public static int lastMenuId = -1;
	public boolean introDone2 = false;
	public static int fullScreenHeight = 208;
	public static int wideScreenWidth = 240;
	public int invX = 7; 
	public int cameraX = -16, cameraY = -16;
	public int tileX = -1, tileY = -1;	
	public int cursorIndex;
	public int frameCounter;
	public int scrollX = 0, scrollY = 0;
	public int anchorY = 65;
	public int panelWidthOffset = 0;
	public static boolean[] eventFlags;
	public byte[] objectStates;
	public short cooldown = -1;
	public short agility = -1;
	public short choiceA = -1;
	public short selectedItem = -1;
	public short actionCode = -1;
	public boolean showHint2 = false;
	public boolean isFlying = false;    	
	public boolean confirmSave = false;	
	public boolean dialogActive = false;	
	public byte interactMode = 1;
	public boolean noSaved = false;	
	public short sceneTimer = 0;
	public short subStep = 0;
	public int targetIndex;
	public int focusIndex = -1;
	public byte stage;
	public short ceilY;
	public byte eventState;
	public boolean showHint;
	public short dialogOffsetX;
	public boolean paused;
	public boolean waiting;
	/**
	 * 0 is the title screen, and 1 to 12 are rooms that index the room-name table.
	 */
	public static int currentRoom = 0;
	/**
	 * The minimum length of one frame in milliseconds, enforced by the wait in run().
	 */
	private long frameDelay;	
	public static Graphics screenGraphics;	
	public int volumeStep;
	public Animation player;
	public Animation effectB;
	public Animation aimProp;
	public Animation aimNpc;
	public Animation effectF;
	public Animation boxSprite;
	public Animation extraSprite;
	public Animation overlaySprite;
	public Animation[] bullets;
	public Animation[] effectPool;
	public Animation[] effectQueue;
	public boolean hintReady;
	public static Image endImage;
	public int playerX;
	public int playerY;
	public boolean needsInit;
	public static Image backgroundImage2;
	public boolean hintSeen;
	/**
	 * Counts frames for the volume cycle, the room-3 track change and the periodic garbage
	 * collection.
	 */
	public static long frameCounter3;	
	/**
	 * Set to 3 while loadState is working. After loading it holds 6 for play or 25 for the menu.
	 */
	public static int gameState;
	public boolean exitRequested;
	public boolean started;
	/**
	 * The frame count of the opening wipe. Values from 0 to 29 show the wipe, and 30 or more lets
	 * the scene draw.
	 */
	public int openingTimer;	
	public int fadeTimer;
}
