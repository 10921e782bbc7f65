/*
 * Draws a game's pop-up UI onto a shared Graphics and keeps the player from walking into walls,
 * obstacles, the enemy and other actors. The game's current state lives in public fields such as
 * nextScene, eventFlags, objectStates, phase2 and focusIndex, and these pick which message or
 * barrier applies. checkCollisions clears the movingX flags before a move happens and switches the
 * player animation to match. The draw methods all render through drawBorderGrid and drawMessage,
 * so screenGraphics must be set before any of them runs. drawMessage centres its box using
 * screenWidth, screenHeight, charWidth and lineSpacing.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

 public final class GameCanvas extends Canvas implements Runnable
{
	public byte pendingAction=-1;  
	public int textOffsetY = 0;
	public byte phase = 0;  
	public byte subPhase = 0;    
	public boolean paused2=false;
	public boolean running = false;
	public boolean hasSecondHand=false;
	/**
	 * Used for text centring, so every centred string assumes glyphs this wide.
	 */
	public byte charWidth = 16;  //字符宽度
	public byte lineSpacing = 18; //行间距
	public static int screenWidth=176; //屏幕宽度
	public static int screenHeight=204; //屏幕高度
	/**
	 * Only index 5 (pickup shows "nothing happened") and index 9 (locked-door path in
	 * drawYesNoDialog) are read here.
	 */
	public boolean[] flags;
	public int mapSize;
	public int cursorIndex;
	public static boolean musicEnabled=false;
	/**
	 * Static and shared by every instance; indexes 3, 18, 20, 21, 22, 35, 48 and 50 gate barriers,
	 * pickups and menu options below.
	 */
	public static boolean[] eventFlags;
	public byte[] objectStates ;
	public short actionCode=-1;
	public byte phase2=1;
	public int focusIndex=-1;
	public byte alarm;
	public short animTimer;
	public short enemyX2;
	public short enemyY;
	public short[] actorY;
	public short[] actorX;
	public short  dialogOffsetX;
	/**
	 * Scene number that selects the hard-coded barriers in checkCollisions and the message
	 * branches in drawPickupMessage.
	 */
	public static int nextScene=0;
	/**
	 * Target of drawMessage and of the outlined strings, even when a caller passes its own
	 * Graphics.
	 */
	public static Graphics screenGraphics;
	/**
	 * Pixel width at [0] and height at [1], indexed by column 2 of an imageFlags group.
	 */
	public short [][]imageSizes;
	/**
	 * Obstacle rows: [0] and [1] are tile coordinates multiplied by 16 to get pixels. [2] (size
	 * index) and [3] (row count) are read only from a group's first row.
	 */
	public byte[][] imageFlags;
	
	public int pageCount;
	public int pageSize ;
	public int menuCursor;
	public Animation player;
	public boolean movingUp; 
	public boolean movingDown; 
	public boolean movingLeft;
	public boolean movingRight;
	/**
	 * The collision box spans playerX-32 to playerX-16 horizontally; the code mostly tests its
	 * lower 16 pixels for obstacles.
	 */
	public int playerX; //玩家位置X
	public int playerY; //玩家位置Y
	public boolean advanceDown;
	public boolean advanceRight;
	

	
	/**按当前移动方向检测与墙壁、障碍物、敌人和NPC的碰撞，碰撞时停止移动并切换动画*/
	public final void checkCollisions() 
	{
		if(nextScene==2)
		{
			if(playerX>316 && movingRight)
			{
				/**位置不能继续右移*/
				movingRight = false;
				player.setSequence(5);
				advanceRight=true;
			}
		}
		// level stays 0, so every "- level" term below leaves the value unchanged.
		int level =0;
		// Scene 12 has a right edge at x 1228 and a bottom limit left of x 1104, both of which
		// also set the advance flags.
		if (nextScene==12)
		{
			if (playerX >1228&& movingRight) 
			{
				movingRight = false;
				player.setSequence(5);
				advanceRight=true;
			}
			if(playerX < 1104 && playerY>268 && movingDown)
			{
				movingDown = false;
				player.setSequence(1);
				advanceDown=true;
			}
			
		}
		// A 16-pixel wall column at x 1056..1072 with a solid band at y 192..224; only one
		// direction is blocked per call because of the else-if chain.
		if (nextScene==12)
		{
			if (movingLeft && playerX - 32 - level <= 1072 && playerX - 32 + 16 > 1056
					&& ((playerY - 32 - level >= 192 && playerY - 32 - level < 224)
					|| (playerY - 32 - level + 16 >= 192 && playerY - 32 - level + 16 <= 224)
					|| (playerY - 32 - level + 32 > 192 && playerY - 32 - level + 32 <= 224)))
			{
				/**位置不能继续左移*/
				movingLeft = false;
				player.setSequence(5);
			}
			else if(movingRight && playerX - 32 < 1072 && playerX - 32 + 16 >= 1056
					&& ((playerY - 32 - level >= 192 && playerY - 32 - level < 224)
					|| (playerY - 32 - level + 16 >= 192 && playerY - 32 - level + 16 <= 224)
					|| (playerY - 32 - level + 32 > 192 && playerY - 32 - level + 32 <= 224)))
			{
				movingRight = false;
				player.setSequence(5);
			}
			else if(movingUp && (playerX - 32 - level >= 1056 && playerX - 32 - level < 1072
					|| (playerX - 32 - level + 16 > 1056 && playerX - 32 + 16 - level <= 1072))
					&& playerY - 32 - level <= 224
					&& playerY - 32 - level + 16 >= 192)
			{
				/**位置不能继续上移*/
				movingUp = false;
				player.setSequence(3);
			}
		}
		// Second solid band of the same column, y 272..336.
		if (nextScene==12)
		{
			if (movingDown && (playerX - 32 - level >= 1056 && playerX - 32 - level < 1072
					|| (playerX - 32 - level + 16 > 1056 && playerX - 32 + 16 - level <= 1072))
					&& playerY - 32 - level < 336 && playerY - 32 - level + 32 >= 272)
			{
				/**位置不能继续下移*/
				movingDown = false;
				player.setSequence(1);
			} 
			else if (movingLeft && playerX - 32 - level <= 1072 && playerX - 32 + 16 > 1056
					&& ((playerY - 32 - level >= 272 && playerY - 32 - level < 336)
					|| (playerY - 32 - level + 16 >= 272 && playerY - 32 - level + 16 <= 336)
					|| (playerY - 32 - level + 32 > 272 && playerY - 32 - level + 32 <= 336)))
			{
				movingLeft = false;
				player.setSequence(5);
			} 
			else if (movingRight && playerX - 32 < 1072 && playerX - 32 + 16 >= 1056
					&& ((playerY - 32 - level >= 272 && playerY - 32 - level < 336)
					|| (playerY - 32 - level + 16 >= 272 && playerY - 32 - level + 16 <= 336)
					|| (playerY - 32 - level + 32 > 272 && playerY - 32 - level + 32 <= 336)))
			{
				movingRight = false;
				player.setSequence(5);
			}

		}
		// The y 224..288 gap between the bands blocks only until eventFlags[3] is set, which opens
		// the passage.
		if (nextScene==12 && !eventFlags[3])
		{
			if (movingLeft && playerX - 32 - level <= 1072 && playerX - 32 + 16 > 1056
					&& ((playerY - 32 - level >= 224 && playerY - 32 - level < 288)
					|| (playerY - 32 - level + 16 >= 224 && playerY - 32 - level + 16 <= 288)
					|| (playerY - 32 - level + 32 > 224 && playerY - 32 - level + 32 <= 288)))
			{
				movingLeft = false;
				player.setSequence(5);
			} 
			else if (movingRight && playerX - 32 < 1072 && playerX - 32 + 16 >= 1056
					&& ((playerY - 32 - level >= 224 && playerY - 32 - level < 288)
					|| (playerY - 32 - level + 16 >= 224 && playerY - 32 - level + 16 <= 288)
					|| (playerY - 32 - level + 32 > 224 && playerY - 32 - level + 32 <= 288)))
			{
				movingRight = false;
				player.setSequence(5);
			}
		}
		
		/**如果向下移动*/
		if(movingDown)
		{
			// Groups are walked by skipping imageFlags[i][3] rows, so each group's first row must
			// hold a count of at least 1 or i never advances. Example: player (100,100) has box x
			// 68..84, y 68..100. An obstacle at tile (4,5) with size 32x16 covers x 64..96, y
			// 80..96. Then 68 lies in 64..96, 84 < 96 and 100 >= 80, so down is blocked.
			for(int i=0;i<imageFlags.length;i+=imageFlags[i][3])
			{
				/**循环障碍物列表*/
				for(int index=i;index<i+imageFlags[i][3];++index)
				{
					if(((playerX - 32 >= imageFlags[index][0] * 16
							&& playerX - 32 < imageFlags[index][0] * 16 + imageSizes[imageFlags[i][2]][0])
					|| playerX - 32 + 16 > imageFlags[index][0] * 16
							&& playerX + 16 - 32 <= imageFlags[index][0] * 16 + imageSizes[imageFlags[i][2]][0])
					&& playerY - 32 + 16 < imageFlags[index][1] * 16 + imageSizes[imageFlags[i][2]][1]
					&& playerY - 32 + 32 >= imageFlags[index][1] * 16)
					{
						/**则位置不能继续下移*/
						movingDown = false;
						player.setSequence(1);
					}
				}
			}
			// Enemy and actor checks run only while eventFlags[50] is set. Their 16-pixel boxes
			// start at enemyX2-40 and actorX[i]-40.
			if (eventFlags[50])
			{
				if ((playerX - 32 >= enemyX2 - 24 - 16 && playerX - 32 < enemyX2 - 24 - 16 + 16
						|| playerX - 32 + 16 > enemyX2 - 24 - 16 && playerX - 32 + 16 <= enemyX2 - 24 - 16 + 16)
						&& playerY - 32 + 32 >= enemyY - 32 - 32 && playerY - 32 < enemyY - 32 - 32)
				{
					movingDown = false;
					player.setSequence(1);
				}
				for (int i = 0; i < actorX.length; i++)
				{
					if ((playerX - 32 >= actorX[i] - 24 - 16 && playerX - 32 < actorX[i] - 24 - 16 + 16
							|| playerX - 32 + 16 > actorX[i] - 24 - 16 && playerX - 32 + 16 <= actorX[i] - 24 - 16 + 16)
							&& playerY - 32 + 32 >= actorY[i] - 16 - 32 && playerY - 32 < actorY[i] - 16 - 32)
					{
						movingDown = false;
						player.setSequence(1);
					}
				}
			}

		}
		else if (movingUp)
		{
			for (int i = 0; i < imageFlags.length; i+=imageFlags[i][3])
			{
				for (int index = i; index < i + imageFlags[i][3]; index++)
				{
					if (((playerX - 32 >= imageFlags[index][0] * 16
							&& playerX - 32 < imageFlags[index][0] * 16 + imageSizes[imageFlags[i][2]][0])
							|| playerX - 32 + 16 > imageFlags[index][0] * 16
									&& playerX + 16 - 32 <= imageFlags[index][0] * 16 + imageSizes[imageFlags[i][2]][0])
							&& playerY - 32 + 16 <= imageFlags[index][1] * 16 + imageSizes[imageFlags[i][2]][1]
							&& playerY - 32 + 32 > imageFlags[index][1] * 16)
					{
						/**则位置不能继续上移*/
						movingUp = false;
						player.setSequence(3);
					}
				}
			}

			if (eventFlags[50])
			{
				if ((playerX - 32 >= enemyX2 - 32 - 8 && playerX - 32 < enemyX2 - 32 - 8 + 16
						|| playerX - 32 + 16 > enemyX2 - 32 - 8 && playerX - 32 + 16 <= enemyX2 - 32 - 8 + 16)
						&& playerY - 32 <= enemyY - 32 - 32 + 16 && playerY - 32 + 32 > enemyY - 32 - 32)
				{
					movingUp = false;
					player.setSequence(3);
				}
				for (int i = 0; i < actorX.length; i++)
				{
					if ((playerX - 32 >= actorX[i] - 32 - 8 && playerX - 32 < actorX[i] - 32 - 8 + 16
							|| playerX - 32 + 16 > actorX[i] - 32 - 8 && playerX - 32 + 16 <= actorX[i] - 32 - 8 + 16)
							&& playerY - 32 + 16 <= actorY[i] - 32 - 16 + 16 && playerY + 32 - 32 > actorY[i] - 32 - 16)
					{
						movingUp = false;
						player.setSequence(3);
					}
				}
			}
		}
		else if (movingRight)
		{
			for (int i = 0; i < imageFlags.length; i+=imageFlags[i][3])
			{
				for (int index = i; index < i + imageFlags[i][3]; index++)
				{
					if (playerX - 32 + 16 >= imageFlags[index][0] * 16
							&& playerX - 32 < imageFlags[index][0] * 16 + imageSizes[imageFlags[i][2]][0]
							&& ((playerY - 32 + 16 >= imageFlags[index][1] * 16
									&& playerY - 32 + 16 < imageFlags[index][1] * 16 + imageSizes[imageFlags[i][2]][1])
							|| playerY - 32 + 32 > imageFlags[index][1] * 16
									&& playerY - 32 + 32 <= imageFlags[index][1] * 16 + imageSizes[imageFlags[i][2]][1]))
					{
						/**则位置不能继续右移*/
						movingRight = false;
						player.setSequence(5);
					}
				}
			}

			// Side checks compare the raw playerX and playerY (no -32) against boxes starting at
			// enemyX2-8 and enemyY-32.
			if (eventFlags[50])
			{
				if ((playerY >= enemyY - 32 && playerY < enemyY - 32 + 16
						|| playerY + 16 >= enemyY - 32 && playerY + 16 < enemyY - 32 + 16
						|| playerY + 32 > enemyY - 32 && playerY + 32 <= enemyY - 32 + 16)
						&& playerX + 16 >= enemyX2 - 8 && playerX < enemyX2 - 8 + 16)
				{
					movingRight = false;
					player.setSequence(5);
				}
				for (int i = 0; i < actorX.length; i++)
				{
					if ((playerY + 16 >= actorY[i] - 16 && playerY + 16 < actorY[i] - 16 + 16
							|| playerY + 32 > actorY[i] - 16 && playerY + 32 <= actorY[i] - 16 + 16)
							&& playerX + 16 >= actorX[i] - 8 && playerX < actorX[i] - 8 + 16)
					{
						movingRight = false;
						player.setSequence(5);
					}
				}
			}
		}
		else if (movingLeft)
		{
			for (int i = 0; i < imageFlags.length; i+=imageFlags[i][3])
			{
				for (int index = i; index < i + imageFlags[i][3]; index++)
				{
					if (playerX - 32 + 16 > imageFlags[index][0] * 16
							&& playerX - 32 <= imageFlags[index][0] * 16 + imageSizes[imageFlags[i][2]][0]
							&& ((playerY - 32 + 16 >= imageFlags[index][1] * 16
									&& playerY - 32 + 16 < imageFlags[index][1] * 16 + imageSizes[imageFlags[i][2]][1])
							|| playerY - 32 + 32 > imageFlags[index][1] * 16
									&& playerY - 32 + 32 <= imageFlags[index][1] * 16 + imageSizes[imageFlags[i][2]][1]))
					{
						/**则位置不能继续左移*/
						movingLeft = false;
						player.setSequence(5);
					}
				}
			}

			if (eventFlags[50])
			{
				if ((playerY >= enemyY - 32 && playerY < enemyY - 32 + 16
						|| playerY + 16 >= enemyY - 32 && playerY + 16 < enemyY - 32 + 16
						|| playerY + 32 > enemyY - 32 && playerY + 32 <= enemyY - 32 + 16)
						&& playerX <= enemyX2 - 8 + 16 && playerX + 16 > enemyX2 - 8)
				{
					movingLeft = false;
					player.setSequence(5);
				}

				for (int i = 0; i < actorX.length; i++)
				{
					// Actor 6's box starts 32 pixels above actorY instead of 16, so it blocks at a
					// different height from the others.
					if (i == 6
							&& (playerY + 16 >= actorY[i] - 32 && playerY + 16 < actorY[i] - 32 + 16
							|| playerY + 32 > actorY[i] - 32 && playerY + 32 <= actorY[i] - 32 + 16)
							&& playerX <= actorX[i] - 8 + 16 && playerX + 16 > actorX[i] - 8)
					{
						movingLeft = false;
						player.setSequence(5);
					}
					else if ((playerY + 16 >= actorY[i] - 16 && playerY + 16 < actorY[i] - 16 + 16
							|| playerY + 32 > actorY[i] - 16 && playerY + 32 <= actorY[i] - 16 + 16)
							&& playerX <= actorX[i] - 8 + 16 && playerX + 16 > actorX[i] - 8)
					{
						movingLeft = false;
						player.setSequence(5);
					}
				}
			}
		}
	}
	
	/**
	 * Sound settings panel. The centring expression gives x 64 for three glyphs when charWidth is
	 * 16.
	 */
	public final void drawSoundMenu()
	{
		drawBorderGrid(8, 5, 48, 40, screenGraphics);
		screenGraphics.setColor(0xffff00); 
		// menuCursor uses 0 or 32, the row spacing between the two selectable rows (y 54 and 86).
		if(menuCursor==0)
		{
			screenGraphics.drawRect(64,54,48,20); 
		}
		if(menuCursor==32)
		{
			screenGraphics.drawRect(64,86,48,20); 
		}
		screenGraphics.setColor(0xffff);  
		// The slider knob shifts right by pageCount pixels.
		screenGraphics.fillRect(64+pageCount,70,20,20);   
		drawOutlinedString(screenGraphics,"音　效",48+(80-charWidth*3)/2,56,0xff0000,0xffffff,20);
		drawOutlinedString(screenGraphics,"开　关",48+(80-charWidth*3)/2,72,0xff0000,0xffffff,20);
		// The volume label is drawn dimmed while music is off.
		if(musicEnabled)	
		{
			drawOutlinedString(screenGraphics,"音　量",48+(80-charWidth*3)/2,88,0xff0000,0xffffff,20);
		}
		else
		if(!musicEnabled)
		{
			drawOutlinedString(screenGraphics,"音　量",48+(80-charWidth*3)/2,88,0x000000,0x225522,20);	
		}
		screenGraphics.setColor(0xffff00);
		// Five bar outlines that shrink as i grows: i=1 is at y 115 with height 25, and i=5 is at
		// y 135 with height 5.
		for(int i=5;i>=1;i--)
		{    
			screenGraphics.drawRect(55+i*10, 110+i*5, 5, 30-i*5);
		}
		screenGraphics.setColor(0xffff);	
		// Bars are filled from 5 down to pageSize, so pageSize 1 fills all five bars and pageSize
		// 6 fills none.
		for(int i=5;i>=pageSize;i--)
		{    	
			screenGraphics.fillRect(55+i*10, 110+i*5, 5,30-i*5);  
		}
	}
	
	/**在屏幕中央的边框内显示提示文字，超过10个字时分两行显示*/
	public final void drawMessage(String msg)
	{		
			screenGraphics.setColor(0xffffff);
			// Up to 10 characters fit on one line, in a box (len+1) cells wide. Usage here treats
			// drawBorderGrid's first two arguments as rows and columns of 16-pixel cells. Example:
			// "房门紧锁" gets box x (176-80)/2=48, y 86 and text x 56, y 94.
			if(msg.length()<11)
			{
				drawBorderGrid(2,msg.length()+1, (screenWidth-(msg.length()+1)*16)/2, (screenHeight-32)/2, screenGraphics);
				screenGraphics.drawString(msg,(screenWidth-msg.length()*charWidth)/2,    
						(screenHeight-charWidth)/2, 20);  
				return;
			}
			// Longer text uses a full-width 4x11 box. The first line holds 10 characters at y
			// (204-50)/2=77, and the second holds everything after index 10 at y 77+34=111.
			drawBorderGrid(4, 11, (screenWidth-176)/2, (screenHeight-64)/2, screenGraphics); 
			screenGraphics.drawString(msg.substring(0, 10), (screenWidth-10*charWidth)/2,       
					(screenHeight-(charWidth*2+lineSpacing))/2, 20);   
			screenGraphics.drawString(msg.substring(10, msg.length()), (screenWidth-10*charWidth)/2,           
					(screenHeight-(charWidth*2+lineSpacing))/2+charWidth+lineSpacing, 20); 
	}
	
	public final void drawPickupMessage(Graphics g,int resolutionWidth, int resolutionHeight)
	{ 
		g.setColor(0xffffff);
		// The first matching branch wins, so order matters. Broad catch-alls like "nextScene==11"
		// and the final "nextScene==6" must stay after the narrower tests for the same scene.
		if(flags[5])
		{  
			drawMessage("什么都没发生");
			return;   
		}  
		else if(nextScene==4&&phase2==0&&focusIndex!=5&&isInRegion(64,80,48,52)&&isStage(3))
		{        
			drawMessage("获得热水壶");   
		}	
		else if(nextScene==8&&phase2==1&&actionCode==2&&player.flip&&isInRegion(16,32,64,80)&&isStage(5))
		{          
			drawMessage("获得电工手套");  
		}		
		else if(nextScene==4&&phase2==0&&focusIndex==5)
		{    
			drawMessage("获得喷香的熟牛肉"); 
		}  
		else if(nextScene==4&&phase2==0
				&&((!player.flip&&isInRegion(124,128,344,352)&&isStage(5))
				||isInRegion(136,144,320,320)&&isStage(1)))
		{        
			drawMessage("获得怀表");       
		}
		else if(nextScene==4&&phase2==1)
		{        
			drawMessage("获得打火机");  
		}
		else if(nextScene==11 && objectStates[20]!=1)  
		{         
			drawMessage("获得电箱小钥匙");       	 
		} 
		else if(nextScene==11)
		{         
			drawMessage("获得小铁锤");        
		} 
		else if(nextScene==6&&isInRegion(96,112,48,52)&&isStage(3))
		{        
			drawMessage("获得试剂瓶");       	 	 
		}
		else if(eventFlags[22]&&nextScene==6
				&&(isInRegion(16,24,48,48)||(isInRegion(32,36,32,40)&&player.flip&&isStage(5))))
		{ 
			drawMessage("获得浓缩特殊试剂XL号"); 
		}   
		else if(nextScene==6&&(isInRegion(16,64,112,112)||(isInRegion(16,64,144,164)&&isStage(3))))
		{				
			drawMessage("获得浓缩试剂1号"); 	
		}
		else if(nextScene==6&&(isInRegion(96,144,176,176)||(isInRegion(96,144,140,144)&&isStage(1))))
		{        
			drawMessage("获得浓缩试剂2号");         
		}
		else if(nextScene==6&&(isInRegion(132,144,320,320)
				||(isInRegion(124,128,344,352)&&!player.flip&&isStage(5))))    
		{      
			drawMessage("获得稀释试剂");       
		}
		else if(nextScene==6&&(isInRegion(96,144,192,192)||isInRegion(96,128,224,244)))
		{         
			drawMessage("获得稀释试剂2号");   
		}
		else if(nextScene==6&&(isInRegion(16,64,96,96)||(isInRegion(16,64,60,64)&&isStage(1))))
		{      
			drawMessage("获得融锈剂");      
		}
		else if(nextScene==6&&isInRegion(16,32,316,320)&&isStage(1))
		{   
			// The only branch with a side effect: it sets subPhase before showing the message.
			subPhase = 1;
			drawMessage("获得特殊清洗剂");
		}
		else if(nextScene==9&&isInRegion(32,40,124,128)&&isStage(1))
		{	
			drawMessage("获得丢失的财务文件");      
		}
		else if(nextScene==6)	
		{    
			drawMessage("获得小钥匙");         
		}
		else if(nextScene==8&&alarm==100)                                           
		{      
			drawMessage("获得收音机");      
		}
		else if(nextScene==1&& hasSecondHand && objectStates[34]==1)
		{
			drawMessage("获得秒针");
		}
		else if(nextScene==1 )
		{
			drawMessage("钟上的秒针掉落");
		}
		else if(nextScene==3&&eventFlags[20] && eventFlags[18] && eventFlags[21])
		{    
			drawMessage("获得灭火器");
		}
		else if(nextScene==3) 
		{
			drawMessage("还不是时候");
		}
		else if(nextScene==5)
		{
			drawMessage("获得皮包");
		}
		else if(nextScene==7)
		{ 	
			drawMessage("战斗胜利,攻击力提升");
		}
		else if(nextScene==10)
		{
			drawMessage("油灯被点亮");
		}			
	}

	/**
	 * The highlight sits at x+14+dialogOffsetX over "是" at +16 and "否" at +32, so 0 selects the
	 * first answer and 16 the second.
	 */
	public final void drawYesNoDialog(Graphics g,int resolutionWidth, int resolutionHeight)
	{
		// When the door is locked, the message replaces the dialog, and dialogOffsetX is reset to
		// 16 so the cursor rests on "否".
		if(flags[9])
		{  
			// The y range 780..820 together with objectStates[37]==1 picks the "not yet" wording
			// instead of "locked".
			if(playerY>=780&&playerY<=820&&objectStates[37]==1)
			{
				drawMessage("我还有事要办等等在进去吧");
			} 
			else  
			{
				drawMessage("房门紧锁");     
			}
			dialogOffsetX = 16;  
			return;    
		}
		else
		{
			drawBorderGrid(2,4, resolutionWidth,resolutionHeight, g);
			g.setColor(0, 182, 157);      
			g.fillRect(resolutionWidth+14+dialogOffsetX,resolutionHeight+6,19,20); 
			g.setColor(0xffffff);                                       
			drawOutlinedString(screenGraphics,"是",resolutionWidth+16,resolutionHeight+7,0xAB892E,0xffffff,20);      
			drawOutlinedString(screenGraphics,"否",resolutionWidth+32,resolutionHeight+7,0xAB892E,0xffffff,20);   
			// In scene 12 the centred prompt is drawn over the dialog. eventFlags[35] chooses
			// between the enter and take-down wording.
			if(nextScene==12 && eventFlags[35])
			{
				drawMessage("是否进入");
			}
			if(nextScene==12 && !eventFlags[35])   
			{   
				drawMessage("是否取下");
			}	
		}
	}
	
	public final void drawTalkMenu(Graphics graphics,int resolutionWidth, int resolutionHeight)
	{ 
		drawBorderGrid(5, 4, resolutionWidth, resolutionHeight, graphics);
		graphics.setColor(0, 182, 157); 
		// Options are 16 pixels apart, so animTimer values of 0, 16, 32 and 48 place the bar on
		// the four entries.
		graphics.fillRect(resolutionWidth+14, resolutionHeight+4+animTimer, 37, 18);  
		graphics.setColor(0xffffff);   
		graphics.drawString("对话", resolutionWidth+16+2, resolutionHeight+5, 20);   
		// The fight option is greyed until eventFlags[48] is set; the colour is reset to white
		// right after so later items stay white.
		if(!eventFlags[48])
		{ 
			graphics.setColor(0x225522);
		} 
		graphics.drawString("打架", resolutionWidth+16+2, resolutionHeight+5+16, 20);  
		graphics.setColor(0xffffff);
		graphics.drawString("物品", resolutionWidth+16+2, resolutionHeight+5+16+16, 20);
		graphics.drawString("取消", resolutionWidth+16+2, resolutionHeight+5+16+16+16, 20);  
	}
	
	
}
