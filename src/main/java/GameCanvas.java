/*
 * Holds nearly all game state as fields and loads the game's data in its constructor. The
 * constructor reads the item, object and talk tables and the text files, seeds the intro star
 * field and loads the title images. It then makes this canvas current on the display and starts a
 * thread running it. The intro drawing paints a gradient sky, a clipped background with a
 * highlight band that moves 7 pixels per frame, and 16 stars, one of which twinkles at random.
 * releaseImages and resetLevel drop static image references and per-level state so memory can be
 * reclaimed between scenes.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;





/**
 * The images, flags, music players and graphics handles declared static are shared by every
 * instance, so an image loaded by one canvas is reused by the next until releaseImages nulls it.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public byte menuState = -1;
    public long lowestFreeMemory = 0L;
    public byte subState = 0;
    public int tick = 0;
    public byte selectIndex = 0;
    public byte selectOffset = 0;
    public boolean cellmateBribed = false;
    public boolean savePromptOpen = false;
    public boolean paused = false;
    public boolean worshipReturnPlaced = false;
    public boolean worshipSceneDone = false;
    public int guardPatrolX = 988;
    public int secondGuardPatrolY = 268;
    public int endTimer = 0;
    public boolean dragging = false;
    public int commandCost = 0;
    public int opponentWindup = 0;
    public int animOffset = 0;
    public boolean dodgeUsed = false;
    public boolean needsReload = false;
    public boolean fadeReset = false;
    /**
     * Fixed size of the offscreen buffer made in createBuffer; it does not follow the real canvas
     * size held in canvasWidth and canvasHeight.
     */
    public static int screenWidth = 176;
    public static int screenHeight = 204;
    public int lineHeight = 18;
    /**
     * Has 117 slots, but the constructor fills only the first 115 from the dialogue text file.
     */
    public StringBuffer[] texts = new StringBuffer[117];
    /**
     * Filled with all 306 entries of the object text file.
     */
    public StringBuffer[] objectTexts = new StringBuffer[306];
    public boolean[] flags;
    public int level;
    public int lives;
    public int coins;
    public int mapRow;
    public int mapSize;
    public int cursorIndex;
    public int time = 50;
    public StringBuffer message = new StringBuffer();
    private int introStage;
    private Image[] introImages = new Image[4];
    private int bgWidth;
    private int bgHeight;
    private int bgX;
    private int bgTarget;
    /**
     * Stars 0 to 11 lie in the top third of the screen; stars 12 to 15 lie between half and two
     * thirds of the height.
     */
    private int[] starX = new int[16];
    private int[] starY = new int[16];
    /**
     * Horizontal position of the highlight band inside the background clip; drawBackground raises
     * it by 7 per call up to bgTarget, and advanceIntroStage waits for it to reach bgTarget.
     */
    private int highlightX = 0;
    private int introTimer = 0;
    public Font defaultFont;
    public int canvasWidth;
    public int canvasHeight;
    public Random random;
    public boolean introPlaying = true;
    public boolean saving = false;
    public boolean loading = false;
    public boolean gameOver = false;
    public boolean victory = false;
    public byte menuPage = 0;
    public boolean waiting = false;
    public static Player[] musicPlayers = new Player[7];
    public static boolean musicEnabled = false;
    public static int currentTrack = -1;
    public static VolumeControl volumeControl;
    public static int startVolume = 50;
    public static int requestedTrack = -1;
    public boolean watchMonologueShown = false;
    public boolean kitchenMonologueShown = false;
    public static int tileBufferWidth = 208;
    public static int tileBufferHeight = 240;
    public int playerX;
    public int playerY;
    public int scrollX = 0;
    public int scrollY = 0;
    public static RecordStore recordStore;
    public byte saveSlot;
    public byte loadStep = 0;
    public boolean eventRunning = false;
    public boolean sceneLocked = false;
    public boolean showItem = false;
    public boolean showMap = false;
    public boolean showStatus = false;
    /**
     * These static flag arrays are created in the constructor with 83, 5 and 2 entries and cleared
     * there.
     */
    public static boolean[] achievements;
    public static boolean[] eventFlags;
    public static boolean[] bonusFlags;
    public ResourceLoader itemLoader;
    public ResourceLoader objectLoader;
    public ResourceLoader talkLoader;
    public ResourceLoader mapLoader;
    public ResourceLoader obstacleLoader;
    public byte[] collected;
    public byte[] objectStates;
    public byte[] ingredients;
    public short officeVisits = -1;
    public short workshopVisits = -1;
    public short corridorVisits = -1;
    public short interrogationVisits = -1;
    public short yardVisits = -1;
    public short kitchenVisits = -1;
    public short truthCellVisits = -1;
    public byte darkRoomVisits = -1;
    public boolean fightActive = false;
    public boolean hover = false;
    public boolean actionPending = false;
    public boolean opponentAttacking = false;
    public boolean combo2 = false;
    public boolean firstEntry = true;
    public boolean dialogActive = false;
    public static StringBuffer dialogText;
    /**
     * 1-based table of 305 values, each built from two bytes of object.bin as first byte times 100
     * plus second byte.
     */
    public int[] objectValues;
    public int[] talkValues;
    /**
     * Rows 1 to 40 are read from item.bin, four bytes each; rows 0 and 41 to 43 stay zero.
     */
    public byte[][] itemInfo;
    public boolean stepLineLoaded = false;
    public boolean hasBet = false;
    public byte dialogPage = 1;
    public short waitTimer = 123;
    public boolean yardCutscenePlaying = false;
    public short talkTextIndex = 1;
    public short sceneTimer = 0;
    public short subStep = 0;
    public short talkPictureX;
    public short animFrame;
    public byte talkPicture;
    public int status;
    public boolean dodgeFailed = false;
    public short barWidth = 8;
    public boolean showChallengeHint = true;
    public int pendingTarget = -1;
    public boolean opponentDodged = false;
    public byte[] counts;
    public StringBuffer passwordInput;
    public byte cursor;
    public byte dialCursorY;
    public byte wallBreach;
    public byte secondsLeft;
    public byte minutesLeft;
    public short dialogOffsetX;
    public byte digProgress;
    public byte alarmLevel;
    public byte lockCursorX;
    public byte[] codeDigits;
    public byte lockCursorY;
    public byte lockRow;
    public byte leverIndex;
    public byte dialCursorX;
    public short talkMenuCursor;
    public short npcY;
    public short guideX;
    public short secondNpcX;
    public short secondNpcY;
    public short[] actorX;
    public short[] actorY;
    public byte combineA;
    public byte combineB;
    public byte eventState;
    public boolean inDialog;
    public short scrollOffset;
    public byte lastChoice;
    public byte counterFrame;
    public byte attackBonus;
    public byte opponentHp;
    public byte opponentGauge;
    public byte hitFrame;
    public long now;
    public long playerGaugeTime;
    public long opponentGaugeTime;
    public byte playerHp;
    public byte playerGauge;
    public static int areaWidth;
    public static int areaHeight;
    public static int nextScene = 0;
    /**
     * Set to 30 in the constructor.
     */
    private long frameDelay;
    public static Graphics screenGraphics;
    public boolean loopAnimations;
    public short[][] obstacleSizes;
    public byte[][] obstacleCells;
    public String[] menuItems;
    public int pageIndex;
    public int musicSwitchX;
    public int volumeSetting;
    public int menuCursor;
    public byte[][] challengeData;
    public Animation player;
    public Animation guardSprite;
    public Animation secondGuardSprite;
    public Animation prisonerSprite;
    public Animation companion;
    public Animation playerActionSprite;
    public Animation opponentSprite;
    public Animation qianSprite;
    public Animation taoSprite;
    public Animation[] yardGuards;
    public Animation[] yardPrisoners;
    public Animation[] yardCellmates;
    public boolean movingUp;
    public boolean movingDown;
    public boolean movingLeft;
    public boolean movingRight;
    public static Image imgBg1;
    public static Image footerImage;
    public static Image cloudImage;
    public static Image groundImage;
    public static Image inventoryFrameImage;
    public static Image selectIconImage;
    public static Image yardTileImage;
    public static Image tileImage;
    public static Image itemIconImage;
    public static Image endImage;
    public static Image targetIconImage;
    public static Image fightImage;
    public int viewWidth;
    public int viewHeight;
    public static Image doorImage;
    public static Image flameImage;
    public static Image bannerImage;
    public static Image imgExtra4;
    public static Image imgExtra5;
    public static Image figureImage;
    public static Image imgExtra7;
    public static Image effectImage;
    public int roomViewX;
    public int roomViewY;
    public boolean needsInit;
    public byte[][] tileMap;
    /**
     * Stays null until createBuffer runs while gameState is 6.
     */
    public static Graphics bufferGraphics;
    public static Image bufferImage;
    public int titleSpriteOffsetY;
    public boolean canGoUp;
    public boolean canGoDown;
    public boolean canGoLeft;
    public boolean canGoRight;
    public static long frameTicks;
    public static int gameState;
    public boolean initialized;
    public boolean started;
    public boolean resumed;
    public Image[] imageCache;
    public int openingTimer;
    public int fadeTimer;

    private static final String TALK_TEXT_FILE = "/res/duiHua.txt";

    private static final String OBJECT_TEXT_FILE = "/res/object.txt";
	
	public byte pendingAction = -1;
	public byte subPhase = 0;
	public boolean squashed = false;
	public int idleTicks = 0;
	public boolean jumping = false;
	public boolean replayOpeningWipe = false;
	public byte charWidth = 16;
	public int score;
	/**
	 * The music level, kept between 50 and 100 while the volume cycle runs.
	 */
	public int volume = 50;
	public boolean aboutScreenOpen = false;
	public boolean soundMenuOpen = false;
	public boolean helpScreenOpen = false;
	public boolean menuMusicForced = false;
	public boolean musicPromptOpen = false;
	public int invX = 7; 
	public int cameraX = -16, cameraY = -16;
	public int tileX = -1, tileY = -1;
	public int frameCounter;
	public int mapHeightTiles = 65;
	public int scrollStepY = 0;    	
	public boolean confirmSave = false;	
	public byte roomMode = 1;
	public int targetIndex;
	public int focusIndex = -1;
	public byte interactMode;
	public short barrierY;
	public boolean yesNoOpen;
	public boolean hintReady;
	public boolean hintSeen;
	public boolean exitRequested;
	public boolean animRunning = false;
	public boolean isFirstScene = false;
	/**
	 * Dialogue pages hold two lines of charCount characters. With 9 characters of charWidth 16 the
	 * text block is 144 wide and starts at x = (176 - 144) / 2 = 16.
	 */
	public byte charCount = 9;
	/**
	 * Line pitch of the dialogue text: the first line sits at h - 52 = 152 and the second at h -
	 * 34 = 170, before the caller's offset is added.
	 */
	public byte lineSpacing = 18;

	// -------------------------------------------------------------------------
	// Screen dimensions
	// -------------------------------------------------------------------------

	public static int w = 176;
	/**
	 * Static screen size used for every clip and centring computation here, except in showPopup,
	 * which uses a fixed 176 by 208 area.
	 */
	public static int h = 204;

	// -------------------------------------------------------------------------
	// Positions restored from the save
	// -------------------------------------------------------------------------

	public int savedPlayerX;
	public int savedPlayerY;
	public int savedCameraX;
	public int savedCameraY;
	public int savedTileX;
	public int savedTileY;
	public int savedSequence;

	public byte spareSaveByte;
	public boolean sideFlag = false;

	public boolean speechActive = false;

	/** Page of the current dialogue text (two lines per page) */
	public byte dialogStep = 0;
	public short dialogTextId = 1;

	/** Corridor entrance marks, one per door; 2 marks the door the player reappears at. */
	public byte[] entranceMarks;
	public byte walkStep;
	public short pushBlockY;
	public short barrierX;
	public byte arrivalWalkFrame;
	public byte entranceIndex;
	public byte selection = -1;
	public byte pickupNoticeStep = 0;
	public boolean ready = false;
	/**
	 * Row height of the pause menu. menuIndex moves in steps of this value, and the menu's switch
	 * cases 0, 18, 36, 54, 72 and 90 match only while it is 18.
	 */
	public int itemHeight = 18;
	public boolean aboutSecondPage = false;
	public byte helpPage = 0;
	public boolean ending = false;
	public boolean hasSecondHand = false;
	public byte attackBoost = 0;
	public boolean introShown = false;
	public boolean digGameShown = false;
	/**
	 * Row of the battle command cursor, either 9 or 25. A row move steps it by 16 and wraps: 25 +
	 * 16 = 41 goes back to 9, and 9 − 16 = −7 goes to 25.
	 */
	public byte commandCursorY = 9;
	/**
	 * Column of the battle cursor within row 25. It cycles 10, 43, 76 in steps of 33, and any row
	 * change puts it back to 10.
	 */
	public byte commandCursorX = 25;
	public static StringBuffer messageText;
	public boolean hovering = false;
	/**
	 * In interactMode 1 this flips between 0 and 3 * charWidth, which is 48 with the default
	 * charWidth of 16. Confirm at 48 opens interactMode 3; confirm at 0 opens interactMode 2.
	 */
	public int popupCursorX;
	public boolean interactionOpen = false;
	/**
	 * Inventory command cursor, one of 8, 49, 90 or 131 in steps of 41. At 8 confirm toggles
	 * eventFlags[54], at 49 it starts dragging, at 90 it picks the first item to combine, and at
	 * 131 it closes the command row.
	 */
	public short cursorPos = 8;
	public boolean firstFrame = true;
	public byte mapX;
	public byte mapY;
	/**
	 * Cursor of a two-entry list, 0 or 32. Confirm turns 0 into subStep 7 and 32 into subStep 8.
	 */
	public byte gridOffset;
	public boolean playerStanding;
	public boolean opponentStanding;
	public byte battleCommand;
	/**
	 * Pause menu cursor, a multiple of itemHeight from 0 to 5 * itemHeight.
	 */
	public int menuIndex;
	public boolean inputLocked;
    public int marker;
    public boolean stoppedUp;
    /**
     * stoppedDown, stoppedUp, stoppedLeft and stoppedRight record which held direction was
     * stopped, by a key release, a room edge or a push stop; nothing in this class clears them.
     */
    public boolean stoppedDown;
    public boolean stoppedLeft;
    public boolean stoppedRight;  
	public int textOffsetY = 0;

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
    public int digAlarmFactor = 50;


    public byte opponentStrength;
    /**
     * With characterIndex 2, either flag draws red text above the sprite; both are cleared once
     * hitFrame reaches 4 or 5.
     */
    public boolean attackFailed = false;

  public boolean kitchenCigaretteGiven = false;

  public static int pendingSlot = -1;

  /**
   * Holds the itemTypes position found for the focused item, so the description lookup can reuse
   * it as focusTextPos + 199.
   */
  public short focusTextPos = 0;
    public boolean       updatingState = false;

    // Scrolling tile map
    public int           tileSheetColumns = 7;           // tiles per row of the tile sheet
    public int           mapWidthTiles = 85;         // map width in tiles
    /**
     * For example, with dx 100, tileX -1 and cameraX -16, this gives 100 - 0 - 16 = 84, which is
     * under the 88 px horizontal threshold.
     */
    public int           screenX;               // on-screen x of the followed target
    public int           screenY;
    public int mapCol;
    public boolean cigaretteButtFound = false;
    public int scrollStepX = 0;
	public boolean openingActive = false;
	public boolean openingDone = false;
    public byte npcPortrait;
    public short npcX;
    public boolean startPositionSet = false;
    public boolean openingDialogStarted = false;
    public short dialogX;
    public short dialogY;
    public byte dialogPicture;

    /**
     * Loads all tables and texts, then the visuals, and starts the game thread only at the very
     * end, so run never sees half-built fields.
     */
    public GameCanvas() {
        pickupNoticeStep = 0;
        passwordInput = new StringBuffer();
        subPhase = 0;
        cursor = 0;
        attackBoost = 0;
        pushBlockY = 112;
        dialCursorY = 0;
        wallBreach = 0;
        secondsLeft = 0;
        minutesLeft = 0;
        barrierY = 96;
        barrierX = 96;
        lockCursorX = 61;
        lockCursorY = 4;
        digProgress = 0;
        codeDigits = new byte[]{2, 2, 2, 2, 2, 2};
        alarmLevel = 0;
        lockRow = 0;
        leverIndex = 11;
        dialCursorX = 0;
        npcY = 0;
        guideX = 0;
        secondNpcX = 0;
        secondNpcY = 0;
        eventState = 0;
        inDialog = false;
        scrollOffset = 0;
        playerStanding = true;
        opponentStanding = true;
        lastChoice = -1;
        counterFrame = 0;
        opponentHp = 75;
        opponentGauge = 0;
        hitFrame = 0;
        playerGaugeTime = 0L;
        opponentGaugeTime = 0L;
        playerHp = 75;
        playerGauge = 0;
        frameDelay = 30L;
        loopAnimations = true;
        menuItems = new String[]{"开　始", "读　取", "设　置", "音　效", "关　于", "退　出"};
        pageIndex = 0;
        musicSwitchX = 0;
        volumeSetting = 5;
        menuCursor = 0;
        animFrame = 0;
        viewWidth = 64;
        viewHeight = 64;
        roomViewX = 0;
        roomViewY = 0;
        needsInit = false;
        titleSpriteOffsetY = 0;
        canGoUp = true;
        canGoDown = true;
        canGoLeft = true;
        canGoRight = true;
        resumed = false;
        imageCache = new Image[12];
        openingTimer = 100;
        fadeTimer = 100;
        try {
            // Baseline for checkMemory, which reports only when free memory falls below the lowest
            // value seen so far.
            lowestFreeMemory = Runtime.getRuntime().freeMemory();
            System.out.println(lowestFreeMemory);
            // 设置全屏
            setFullScreenMode(true);

            // 读取道具数据
            itemLoader = new ResourceLoader();
            itemLoader.openStream("res/item.bin");
            // The extra rows let code index items 1 to 40 directly, with row 0 unused.
            itemInfo = new byte[44][4];
            for (int i = 1; i < 41; i++) {
                for (int j = 0; j < 4; j++) {
                    itemInfo[i][j] = (byte) itemLoader.stream.read();
                }
            }
            itemLoader.stream.close();
            // Dropping the stream and loader references lets the garbage collector reclaim them;
            // each table is read once and the file is never reopened here.
            itemLoader.stream = null;
            itemLoader = null;

            // 读取物品索引
            objectLoader = new ResourceLoader();
            objectLoader.openStream("res/object.bin");
            objectValues = new int[306];
            // Entry 0 is never read from the file, so the table is 1-based like itemInfo.
            objectValues[0] = 0;
            for (int i = 1; i < 306; i++) {
                // Two bytes form one decimal-style value; for example, bytes 3 and 45 give 3 * 100
                // + 45 = 345.
                objectValues[i] = objectLoader.stream.read() * 100 + objectLoader.stream.read();
            }
            objectLoader.stream.close();
            objectLoader.stream = null;
            objectLoader = null;

            // 读取对话索引，跳过前两个字节
            talkLoader = new ResourceLoader();
            talkLoader.openStream("res/talk.bin");
            talkValues = new int[116];
            talkValues[0] = -2;
            // The two header bytes are skipped so the 115 following pairs line up with entries 1
            // to 115.
            talkLoader.stream.read();
            talkLoader.stream.read();

            for (int i = 1; i < 116; i++) {
                talkValues[i] = talkLoader.stream.read() * 100 + talkLoader.stream.read();
            }

            talkLoader.stream.close();
            talkLoader.stream = null;
            talkLoader = null;

            loadTextFile(TALK_TEXT_FILE, texts, 115);
            loadTextFile(OBJECT_TEXT_FILE, objectTexts, 306);

        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("1");
        }
        defaultFont = Font.getDefaultFont();
        // Must come before the star loops, which use canvasWidth and canvasHeight read here.
        updateScreenSize();
        introTimer = 9;
        // Loads sp0 into slot 0; drawBackground draws slot 3, which must be loaded before it is
        // called.
        loadSpriteImage(0);
        introStage = 0;
        random = new Random(System.currentTimeMillis());
        for (int i = 0; i < 12; i++) {
            // Top stars get y in [0, canvasHeight/3); with a canvasHeight of 208 that is 0 to 68.
            starX[i] = randomInt(canvasWidth);
            starY[i] = randomInt(canvasHeight / 3);
        }
        // 下方的星星须落在屏幕下半部分，否则重新生成
        for (int i = 12; i < 16; i++) {
            starX[i] = randomInt(canvasWidth);
            starY[i] = randomInt(canvasHeight * 2 / 3);
            if (starY[i] < canvasHeight / 2) {
                // Stepping i back repeats this star with new random values; a y from [0, 2h/3) is
                // kept only from h/2 upward, so for h = 208 the result lies in 104 to 137.
                i--;
            }
        }
        eventFlags = new boolean[83];
        achievements = new boolean[5];
        bonusFlags = new boolean[2];
        flags = new boolean[11];
        clearFlags(eventFlags);
        clearFlags(achievements);
        clearFlags(bonusFlags);
        clearFlags(flags);
        initFonts();
        // Does nothing here unless gameState is already 6, because gameState is set to 1 only
        // after this call.
        createBuffer();
        try {
            // The null checks keep images that a previous instance left in the static fields, so
            // they are not loaded twice.
            if (imgBg1 == null) {
                imgBg1 = Image.createImage("/res/pic/1.png");
            }
            if (footerImage == null) {
                footerImage = Image.createImage("/res/pic/2.png");
            }
            if (cloudImage == null) {
                cloudImage = Image.createImage("/res/pic/3.png");
            }
            if (groundImage == null) {
                groundImage = Image.createImage("/res/pic/4.png");
            }
            if (figureImage == null) {
                figureImage = Image.createImage("/res/pic/15.png");
            }
        } catch (Exception e) {
            // A failed image load is only printed; any image not loaded stays null.
            System.out.println("v600---1");
        }

        gameState = 1;
        frameTicks = 0L;
        // The canvas becomes visible before the thread starts, so the first frames draw onto the
        // shown screen.
        Display.getDisplay(GMIDlet.instance).setCurrent(this);
        new Thread(this).start();
    }

    /**
     * Prints a usage figure only when free memory has hit a new low. For example, free memory of
     * 3,000,000 prints use 1,171,808 against the fixed total.
     */
    public final void checkMemory() {
        if (Runtime.getRuntime().freeMemory() < lowestFreeMemory) {
            lowestFreeMemory = Runtime.getRuntime().freeMemory();
            System.out.println(lowestFreeMemory);
            long use = 4171808L - lowestFreeMemory;
            System.out.println("use" + use);
        }
    }

    /**
     * Builds the path from the index, so index 2 loads /res/sp2.png; valid slots are 0 to 3, and
     * on failure the slot keeps its old value.
     */
    public final void loadSpriteImage(int index) {
        try {
            introImages[index] = Image.createImage("/res/sp" + index + ".png");
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("3");
        }
    }

    /**
     * Nulls all four intro images so they can be collected; drawBackground must not run afterwards
     * until slot 3 is loaded again.
     */
    public final void clearSpriteImages() {
        for (int i = 0; i < 4; i++) {
            if (introImages[i] != null) {
                introImages[i] = null;
            }
        }
    }

    /**
     * Once the highlight band has reached bgTarget, moves the intro to its next stage (introStage)
     * and restarts introTimer from 0.
     */
    private void advanceIntroStage() {
        if (highlightX == bgTarget) {
            introStage++;
            introTimer = 0;
        }
    }

    // 绘制开场背景与星空
    private void drawBackground(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, canvasWidth, canvasHeight);

        // Each step paints two rows from half the height downward in colour (i, i, min(255, 5i)),
        // so blue saturates at i = 51 while red and green keep rising.
        for (int i = 0; i < canvasHeight / 2; i++) {
            g.setColor(i, i, Math.min(255, i * 5));
            g.drawLine(0, i * 2 + canvasHeight / 2, canvasWidth, i * 2 + canvasHeight / 2);
            g.drawLine(0, i * 2 + canvasHeight / 2 + 1, canvasWidth, i * 2 + canvasHeight / 2 + 1);
        }

        // Clipping to the background rectangle at one third of the height keeps the image and the
        // highlight lines inside that box.
        g.setClip(bgX, canvasHeight / 3, bgWidth, bgHeight);
        g.drawImage(introImages[3], bgX, canvasHeight / 3, 0);

        // Lines at highlightX plus and minus i form a band up to five pixels wide, fading from
        // pale yellow outward, and stop 5 pixels above the box's bottom.
        for (int i = 0; i < 3; i++) {
            g.setColor(255 - i * 20, 255 - i * 20, 140 - i * 30);

            g.drawLine(highlightX + i + bgX, canvasHeight / 3, highlightX + i + bgX, canvasHeight / 3 + bgHeight - 5);
            g.drawLine(highlightX - i + bgX, canvasHeight / 3, highlightX - i + bgX, canvasHeight / 3 + bgHeight - 5);
        }

        g.drawImage(introImages[3], bgX, canvasHeight / 3 - bgHeight, 0);
        // The full-screen clip is restored before the stars, which lie outside the background box.
        g.setClip(0, 0, canvasWidth, canvasHeight);

        // With bgTarget 100, the band reads 98 after 14 calls and is capped at 100 on the 15th.
        highlightX = Math.min(highlightX + 7, bgTarget);

        g.setColor(0xFFFFFF);
        for (int i = 0; i < 16; i++) {
            drawMarker(g, starX[i], starY[i], 1);
        }

        // Each frame one randomly chosen star is drawn again as a larger cross, which makes the
        // field twinkle.
        int starIndex = randomInt(16);
        drawMarker(g, starX[starIndex], starY[starIndex], 2);

        g.setColor(14998532);
        g.setClip(0, 0, canvasWidth, canvasHeight);
    }

    /**
     * Type 1 plots one pixel. Type 2 draws a cross from x-2 to x+2 and y-2 to y+2 with a 2 by 2
     * box at (x-1, y-1). Any other type draws nothing.
     */
    private void drawMarker(Graphics g, int x, int y, int type) {
        if (type == 1) {
            g.drawLine(x, y, x, y);
        }

        if (type == 2) {
            g.drawLine(x - type, y, x + type, y);
            g.drawLine(x, y - type, x, y + type);
            g.drawRect(x - 1, y - 1, type, type);
        }
    }

    /**
     * Reseeds the random generator as well, so calling it resets the random sequence; called after
     * full-screen mode is set, it reads the full-screen size.
     */
    public final void updateScreenSize() {
        random = new Random(System.currentTimeMillis());
        canvasWidth = getWidth();
        canvasHeight = getHeight();
    }

    // 非负随机数，范围 [0, n)
    public final int randomInt(int n) {
        // Shifting left then unsigned right clears the sign bit, so the result is never negative.
        // For example, -5 becomes 2147483643, and mod 16 that gives 11. An n of 0 throws
        // ArithmeticException.
        return (random.nextInt() << 1 >>> 1) % n;
    }

    // 创建离屏缓冲
    public static final void createBuffer() {
        // The buffer exists only in state 6; other states draw without it.
        if (gameState != 6) {
            return;
        }
        // An existing buffer is reused, and its graphics handle is fetched again on each call.
        if (bufferImage == null) {
            bufferImage = Image.createImage(screenWidth, screenHeight);
        }
        bufferGraphics = bufferImage.getGraphics();
    }

    /**
     * Because these fields are static, every holder sees them become null; they must be reloaded
     * before the next draw. The null checks do not change the result.
     */
    public final void releaseImages() {
        if (fightImage != null) {
            fightImage = null;
        }
        if (selectIconImage != null) {
            selectIconImage = null;
        }
        if (inventoryFrameImage != null) {
            inventoryFrameImage = null;
        }
        if (imgBg1 != null) {
            imgBg1 = null;
        }
        if (footerImage != null) {
            footerImage = null;
        }
        if (cloudImage != null) {
            cloudImage = null;
        }
        if (groundImage != null) {
            groundImage = null;
        }
        if (yardTileImage != null) {
            yardTileImage = null;
        }
        if (tileImage != null) {
            tileImage = null;
        }
        if (itemIconImage != null) {
            itemIconImage = null;
        }
        if (doorImage != null) {
            doorImage = null;
        }
        if (flameImage != null) {
            flameImage = null;
        }
        if (bannerImage != null) {
            bannerImage = null;
        }
        if (imgExtra4 != null) {
            imgExtra4 = null;
        }
        if (imgExtra5 != null) {
            imgExtra5 = null;
        }
        if (figureImage != null) {
            figureImage = null;
        }
        if (imgExtra7 != null) {
            imgExtra7 = null;
        }
        if (effectImage != null) {
            effectImage = null;
        }
        if (endImage != null) {
            endImage = null;
        }
        if (targetIconImage != null) {
            targetIconImage = null;
        }
        if (GameAssets.sprites[0] != null) {
            GameAssets.sprites[0] = null;
        }
        if (GameAssets.sprites[12] != null) {
            GameAssets.sprites[12] = null;
        }
        if (GameAssets.sprites[13] != null) {
            GameAssets.sprites[13] = null;
        }
        if (GameAssets.sprites[10] != null) {
            GameAssets.sprites[10] = null;
        }
        if (GameAssets.sprites[16] != null) {
            GameAssets.sprites[16] = null;
        }
        if (GameAssets.sprites[18] != null) {
            GameAssets.sprites[18] = null;
        }
        if (GameAssets.sprites[19] != null) {
            GameAssets.sprites[19] = null;
        }
        if (GameAssets.sprites[20] != null) {
            GameAssets.sprites[20] = null;
        }
        if (GameAssets.sprites[21] != null) {
            GameAssets.sprites[21] = null;
        }

        // Collection is requested only after the image cache is also cleared, so it can reclaim
        // the most memory.
        clearImageCache();
        System.gc();
    }

    public final void initFonts() {
        // The MIDP constants 32, 0 and 8 select a monospace, plain, small font; the other calls
        // here discard their results.
        GameAssets.font = Font.getFont(32, 0, 8);
        Font.getFont(32, 0, 16);
        getWidth();
        getHeight();
        GameAssets.font.getHeight();
    }

    /**
     * Called by MIDP when the canvas leaves the screen. Clearing the move flags stops the player
     * from moving on by itself when the canvas returns.
     */
    public final void hideNotify() {
        flags[10] = true;
        movingLeft = false;
        movingUp = false;
        movingDown = false;
        movingRight = false;
        // Inside a scene, an even player sequence moves to the next odd one; for example, 4
        // becomes 5.
        if (nextScene > 0 && player != null && player.sequence % 2 == 0) {
            player.setSequence(player.sequence + 1);
        }
    }

    public final void showNotify() {
        started = true;
    }

    /**
     * Collects garbage before and after releasing images. Nulling the map, the image tables and
     * the offscreen buffer makes createBuffer build a new buffer, and needsInit asks for scene
     * setup again.
     */
    public final void resetLevel() {
        System.gc();
        releaseImages();
        fadeReset = true;
        sceneLocked = false;
        eventRunning = false;
        // Negative coordinates place the second enemy off screen.
        secondNpcX = -100;
        secondNpcY = -100;
        fightActive = false;
        eventFlags[34] = false;
        tileMap = null;
        obstacleCells = null;
        obstacleSizes = null;
        playerHp = 75;
        // Unlike the other event flags reset here, entry 81 is set to true.
        eventFlags[81] = true;
        hasBet = false;
        subStep = 0;
        needsInit = true;
        interactionOpen = false;
        sceneTimer = 0;
        dialogStep = 0;
        eventFlags[46] = false;
        hovering = false;
        interactMode = 0;
        eventState = 0;
        yardCutscenePlaying = false;
        eventFlags[70] = false;
        eventFlags[49] = false;
        eventFlags[76] = false;
        bufferImage = null;
        dialogText = null;
        eventFlags[35] = false;
        inDialog = false;
        waitTimer = 100;
        System.gc();
    }

    // 显示"保存成功"提示
    public final void showSaveNotice() {
        drawMessage("保存成功");
    }

    /*
     * Runs a game canvas as a frame loop: run() picks a music track and volume, then calls
     * redraw(), which paints synchronously, then calls update() and waits out frameDelay. paint()
     * is a state machine that draws one frame per call. It first applies timed room changes once
     * idleTicks passes a threshold. It then plays the intro while introPlaying is set, then a
     * circle-wipe loading screen while openingTimer or fadeTimer is below 30. Only after that does
     * it dispatch on gameState and nextScene to a per-room renderer, then draw at most one overlay
     * screen. State is shared through fields, many of them static: nextScene, eventFlags,
     * requestedTrack and gameState steer both the painter and the music loop. showNotify sets
     * started once the canvas is shown, and run() does no work before that.
     *
     * Static fields such as nextScene, gameState, eventFlags and screenGraphics belong to the class
     * rather than to one canvas, so every method here reads the same copy.
     */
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
	        if(this.idleTicks > 0 && nextScene > 0)
	        {
	            // The switch below has no case for room 10, so this branch handles it. It returns
	            // straight away, so nothing else is drawn on the frame in which room 8 is entered.
	            if(nextScene == 10 && this.roomMode == 2 && this.idleTicks > 50)
	            {
	                this.idleTicks = 0;
	                this.eventState ++;
	                nextScene = 8;
	                this.roomMode = 0;
	                eventFlags[50] = true;
	                releaseImages();
	                return;                
	            }
	            switch(nextScene)
	            {
		            case 2:
		                switch(this.roomMode)
		                {
			                case 2:
			                    // yardVisits picks the exit from room 2. With 0, the game goes to
			                    // room 10 after more than 50 ticks. With 1, it goes to room 9
			                    // after more than 300 ticks.
			                    if(this.yardVisits == 0 && this.idleTicks > 50)
			                    {
			                        nextScene = 10;
			                        this.roomMode = 0;
			                        this.player.setSequence(3);
			                        this.idleTicks = 0;
			                        releaseImages();
			                        // This break leaves the inner switch, so the yardVisits == 1
			                        // test is not reached after moving to room 10.
			                        break;
			                    }
			                    if(this.yardVisits == 1 && this.idleTicks > 300)
			                    {
			                        this.idleTicks = 0;
			                        nextScene = 9;
			                        this.roomMode = 0;
			                        // Dropping the bullet and effect arrays lets them be garbage
			                        // collected before room 9's images are loaded.
			                        this.yardGuards = null;
			                        this.yardPrisoners = null;
			                        this.yardCellmates = null;
			                        releaseImages();
			                    }
			                    break;

			                default:
			                    break;
		                }
		                break;
		
		            case 4:
		                switch(this.roomMode)
		                {
			                case 2:
			                    // This fires only while eventState is still 0, so the return to
			                    // room 2 with the dialog open happens on the first pass only.
			                    if(this.kitchenVisits == 0 && this.eventState == 0 && this.idleTicks > 50)
			                    {
			                        this.idleTicks = 0;						
			                        nextScene = 2;					
			                        releaseImages();
			                        this.dialogActive = true;
			                        this.subStep = -6;
			                        this.roomMode = 1;	
			                        this.savePromptOpen = true;
			                    }
			                    break;

			                default:
			                    break;
		                }
		                break;
		
		            case 5:
		                switch(this.roomMode)
		                {
			                case 2:
			                    if(this.idleTicks > 175)
			                    {
			                        nextScene = 3;
			                        this.roomMode = 0;
			                        releaseImages();
			                        this.idleTicks = 0;
			                    }
			                    break;

			                default:
			                    break;
		                }
		                break;
		
		            case 8:
		                switch(this.roomMode)
		                {
			                case 2:
			                    // truthCellVisits 1 needs two 50-tick waits. Example: with
			                    // eventState 0, after 51 ticks eventState becomes 1 and idleTicks
			                    // is reset. After another 51 ticks, the next branch moves to room
			                    // 4.
			                    if(this.truthCellVisits == 0 && this.idleTicks > 175)
			                    {
			                        this.idleTicks = 0;
			                        nextScene = 2;
			                        this.roomMode = 3;
			                        releaseImages();
			                        break;
			                    }
			                    if(this.truthCellVisits == 1 && this.eventState == 0 && this.idleTicks > 50)
			                    {
			                        this.idleTicks = 0;
			                        this.eventState ++;
			                        break;
			                    }
			                    if(this.truthCellVisits == 1 && this.eventState == 1 && this.idleTicks > 50)
			                    {
			                        this.idleTicks = 0;
			                        nextScene = 4;
			                        this.roomMode = 0;
			                        releaseImages();
			                    }
			                    break;

			                default:
			                    break;
		                }
		                break;
		
		            case 9:
		                switch(this.roomMode)
		                {
			                case 2:
			                    // The room stays 9, but interrogationVisits rises from 0 to 1, so
			                    // this branch can fire only once until interrogationVisits is set
			                    // back to 0.
			                    if(this.interrogationVisits == 0 && this.idleTicks > 220)
			                    {
			                        this.idleTicks = 0;
			                        nextScene = 9;
			                        this.roomMode = 0;
			                        this.player.setSequence(3);
			                        interrogationVisits ++;
			                        corridorVisits = 10;
			                    }
			                    break;

			                default:
			                    break;
		                }
		                break;
		
		            case 11:
		                switch(this.roomMode)
		                {
			                case 2:
			                    // Room 11 does not change room here. After 130 ticks it only
			                    // resets the dialog and save flags, and sets barrierY to 96.
			                    if(this.idleTicks > 130)
			                    {
			                        this.idleTicks = 0;
			                        this.roomMode = 0;
			                        this.barrierY = 96;
			                        this.dialogActive = false;
			                        this.gameOver = false;
			                        this.savePromptOpen = true;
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
	        if(!this.yesNoOpen)
	            this.dialogOffsetX = 0;
	
	        // While flags[10] is set, the pause screen replaces the whole frame.
	        if(flags[10])
	        {
	            drawPauseScreen(graphics);
	            return;
	        }
	
	        // checkForSave is called on every frame while introPlaying is true, not just once.
	        if(this.introPlaying)
	            checkForSave();
	        // eventFlags[48] is recomputed on every frame, so it is true only while nextScene is
	        // 7.
	        if(nextScene == 7)
	            eventFlags[48] = true;
	        else
	            eventFlags[48] = false;
	        if(this.introPlaying)
	        {
	            // intro screens
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.setColor(0x00);
				graphics.fillRect(0, 0, screenWidth, screenHeight);				
	            // introStage steps the intro through stages 0 to 5. Stage 5 ends it by clearing
	            // introPlaying.
	            switch(this.introStage)
	            {
		            case 0:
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
				                this.introStage = 1;
				                return;
				            }	            
			            return;
	
		            case 1:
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
				                this.introStage = 2;
				                return;
				            }
			            return;
			
		            case 2:
						// Stage 2 lasts one frame. It loads image 3 and derives its geometry.
						// Example: a 160-pixel-wide image with canvasWidth 176 gives bgX 8 and
						// bgTarget 156.
						loadSpriteImage(3);			            
	                    bgWidth = this.introImages[3].getWidth();
	                    this.bgHeight = this.introImages[3].getHeight() / 2;	                    
	                    this.bgX = (this.canvasWidth - this.bgWidth) / 2;
	                    this.bgTarget = this.bgWidth - 4;
		                this.introTimer = 9;
		                this.introStage++;		            
			            return;
			            
		            case 3:
		            	// This branch does not change introStage itself. Stage 3 repeats until
		            	// advanceIntroStage or other code moves it on.
		            	drawBackground(graphics);
		                advanceIntroStage();	
			            return;
	
		            case 4:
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
	                        graphics.fillRect(0, 0, canvasWidth, canvasHeight);
	                        graphics.setColor(0xffff00);
	                        graphics.setFont(this.defaultFont);
	                        graphics.drawString("数据载入中..........", canvasWidth / 2, canvasHeight - 60, 17);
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
		                    this.introStage++;
		                    return;
		                }
			            return;
	
		            // Stage 5 releases every intro resource and ends the intro. requestedTrack 0
		            // tells run() to play track 0.
		            case 5:
		                this.introStage++;			            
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
		                requestedTrack = 0;
		                this.introPlaying = false;
		                this.musicPromptOpen = true;
			            return;

		            default:
		                return;
	            }
	        }
	        graphics.setFont(GameAssets.font);
	        // When a room needs initialising and replayOpeningWipe is set, openingTimer is reset so
	        // the wipe replays. Clearing replayOpeningWipe makes this happen once per request.
	        if(this.needsInit && nextScene > 0)
	        {
	        	if(this.replayOpeningWipe)
	        	{
		            this.openingTimer = 0;
		            this.replayOpeningWipe = false;	        		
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

	            // room names, indexed by nextScene - 1
	            final String roomNames[] = { "监狱长办公室", "操场","厕所","厨房" ,"档案室","工作间","长老派牢房" ,
										"真理派牢房" ,"审讯室" ,"小黑屋" ,"杂物间" ,"走廊" };                	
	            graphics.setColor(0xffffff);
				// The room name and the loading text appear after frame 15. A longer dotted string
				// is drawn over the shorter one at frames 18 and 21. Centring example: a
				// 6-character name with charWidth 16 starts at (176 - 96) / 2 = 40.
				if((this.openingTimer > 15))
				{
					if(nextScene > 0)
	                	graphics.drawString(roomNames[nextScene-1], (176-roomNames[nextScene-1].length()*this.charWidth)/2, 74, 0x14);					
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
	        // Only the first time interactMode 3 is reached, focusIndex becomes the first of the 48
	        // objects whose state is 1. If no object has state 1, focusIndex keeps its old value.
	        if((this.interactMode == 3) && !eventFlags[43])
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
	        if((gameState != 25) && (nextScene == 0))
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

	            final String roomNames[] = { "监狱长办公室", "操场","厕所","厨房" ,"档案室","工作间","长老派牢房" ,
										"真理派牢房" ,"审讯室" ,"小黑屋" ,"杂物间" ,"走廊" };                	
	            graphics.setColor(0xffffff);
				if((this.fadeTimer > 15))
				{
					if(nextScene > 0)
	                	graphics.drawString(roomNames[nextScene-1], (176-roomNames[nextScene-1].length()*11)/2, 79, 0x14);					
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
					// In play state 6, the speed of four sprites is forced on every frame before
					// the renderer for the room is called.
					case 6:			
						this.player.speed = 2;
						this.companion.speed = 3;
						this.playerActionSprite.speed = 2;
						this.opponentSprite.speed = 3;
						switch(nextScene)
						{
							case 1:
								playOffice();
								break;
				
							case 2:
								playYard();
								break;
				
							case 3:
								playToilet();
								break;
				
							case 4:
								playKitchen();
								break;
				
							case 5:
								playArchive();
								break;
				
							case 6:
								playWorkshop();
								break;
				
							case 7:
								playElderCell();
								break;
				
							case 8:
								playTruthCell();
								break;
				
							case 9:
								playInterrogationRoom();
								break;
				
							case 10:
								playDarkRoom();
								break;
				
							case 11:
								playStorageRoom();
								break;
				
							case 12:
								playCorridor();
								break;

							default:
								break;
						}
						break;
						
                   	case 25: // main menu
                        drawScene();
            			if(this.musicPromptOpen)
            				showPopup();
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
			if(this.soundMenuOpen)
			{
				drawSoundMenu();
				return;
			}
			if(this.aboutScreenOpen)
			{
				drawServiceScreen();
				return;
			}
			if(this.helpScreenOpen)
			{
				drawContactScreen();
				return;
			}
			if(this.flags[7])
			{
				showSaveNotice();			
				return;
			}
			if((this.flags[4] && nextScene > 0))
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
					bufferImage = null;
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
			catch(Exception exception)
			{
				exception.printStackTrace();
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
	private void loadState(int state)
	{
	    try
	    {
	        this.started = true;
	        gameState = 3;
	        switch(state)
	        {
		        case 6:
		            // Case 6 rebuilds the player sprite at the stored playerX and playerY.
		            this.player = new Animation(2, 0);
		            this.player.setSequence(0);
		            this.player.x = this.playerX;
		            this.player.y = this.playerY;
		            break;

		        case 25:
		            // Case 25 allocates 22 image slots and loads image 16 directly and the others
		            // through GameAssets.loadData. It then creates every sprite, with the player
		            // at (88, 88), the horizontal centre of the 176-pixel screen.
		            GameAssets.spriteCount = 22;
		            GameAssets.sprites = new Image[GameAssets.spriteCount];
		            GameAssets.sprites[16] = Image.createImage("/res/pic/16.png");
		            GameAssets.loadData(1);
		            GameAssets.loadData(2);
		            GameAssets.loadData(3);
		            GameAssets.loadData(4);
		            GameAssets.loadData(5);
		            GameAssets.loadData(7);
		            GameAssets.loadData(8);
		            GameAssets.loadData(6);
		            GameAssets.loadData(9);
		            this.player = new Animation(1, 0);
		            this.guardSprite = new Animation(4, 0);
		            this.prisonerSprite = new Animation(3, 0);
		            this.companion = new Animation(5, 0);
		            this.opponentSprite = new Animation(7, 0);
		            this.playerActionSprite = new Animation(6, 0);
		            this.qianSprite = new Animation(8, 0);
		            this.taoSprite = new Animation(9, 0);
		            this.player.setSequence(0);
		            this.player.x = 88;
		            this.player.y = 88;
		            break;

		        default:
		            break;
	        }
	        gameState = state;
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
	 * The loop runs until exitRequested is set, then stops the music and quits the application. An
	 * exception in a frame ends it the same way.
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
	                // A volumeSetting of 6 silences music. The same value also blocks playTrack
	                // further down.
	                if(this.volumeSetting == 6)
	                    stopTrack();
	                if(this.fightActive)
	                {
	                    this.hintReady = false;
	                    this.hintSeen = true;
	                }
	                // With eventFlags[28] set during the first 5 scene ticks, a track id of -1
	                // makes the loop stop music instead of playing it.
	                if(eventFlags[28] && this.sceneTimer < 5)
	                    requestedTrack = -1;
	                // pick the background track for the current room
	                if(!this.introPlaying && !eventFlags[28])
	                {
	                    this.volume = 50;
	                    if(nextScene != 0 && !this.flags[6])
	                    {
	                        requestedTrack = 1;
	                        if(nextScene == 10 && this.roomMode == 3 || this.roomMode == 1 || this.yardVisits == 0 && this.sceneTimer >= 30 && this.roomMode == 3)
	                            requestedTrack = 2;
	                        else if(this.fightActive || this.fightActive && nextScene == 2 && this.yardVisits > 0 && this.roomMode == 3)
	                            requestedTrack = 3;
	                    }
	                    else
	                    {
	                        requestedTrack = 0;
	                    }
	                }
	                // Music volume is driven by the 200-frame cycle of frameTicks. It rises by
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
	                    if(frameTicks % 200L == 0L && nextScene == 3)
	                        requestedTrack = 6;
	                    // volume swells up and down over a 200-frame cycle
	                    if(frameTicks % 200L < 100L)
	                    {
	                        this.volume++;
	                        this.volume = Math.min(100, this.volume);
	                    }
	                    else if(frameTicks % 200L >= 100L)
	                    {
	                        this.volume--;
	                        this.volume = Math.max(50, this.volume);
	                    }
	                }
	                // menuMusicForced overrides everything with track 0. Otherwise the chosen
	                // track plays only when sound is enabled, no pause is active and neither of
	                // the special players is flagged.
	                if(!this.flags[10] && this.volumeSetting != 6)
	                {
	                    if(this.menuMusicForced)
	                        playTrack(0);
	                    else if(requestedTrack >= 0 && !this.flags[10] && !this.flags[1] && !this.flags[2] && musicEnabled)
	                        playTrack(requestedTrack);
	                    else if(requestedTrack < 0 || this.flags[10] || !musicEnabled)
	                        stopTrack();
	                }
	                else
	                {
	                    stopTrack();
	                }
	                if(!eventFlags[28])
	                {
	                    this.flags[1] = false;
	                    this.flags[2] = false;
	                }
	                if(this.aboutScreenOpen && volumeControl != null)
	                    volumeControl.setLevel((6 - this.volumeSetting) * 20);
	                if(!this.introPlaying)
	                {
	                    // 400 is Player.STARTED. flags[1] latches while player 4 is playing. When
	                    // it stops, track 5 is queued and the flag is cleared. Player 6 is handled
	                    // the same way, but only in room 3.
	                    if(musicPlayers[4].getState() == 400)
	                        this.flags[1] = true;
	                    if(this.flags[1] && musicPlayers[4].getState() != 400)
	                    {
	                        this.flags[1] = false;
	                        requestedTrack = 5;
	                    }
	                }
	                if(!this.introPlaying && nextScene == 3)
	                {
	                    if(musicPlayers[6].getState() == 400)
	                        this.flags[2] = true;
	                    if(this.flags[2] && musicPlayers[6].getState() != 400)
	                    {
	                        this.flags[2] = false;
	                        requestedTrack = 5;
	                    }
	                }
	                if(eventFlags[28] && this.sceneTimer > 60 && !this.flags[1] && !this.flags[2])
	                    requestedTrack = 5;
	                redraw();
	                // startTime is taken after redraw, so frameDelay covers update and the wait
	                // but not the paint time.
	                long startTime = System.currentTimeMillis();
	                update();
	                // Garbage collection is requested on every frame, and again on every 50th
	                // frame.
	                System.gc();
	                frameTicks += 1L;
	                if(frameTicks % 50L == 0L)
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
	        stopTrack();
	        GMIDlet.quit();
	        return;
	    }
	    catch(Exception exception)
	    {
	        exception.printStackTrace();
	        System.out.println("32");
	        stopTrack();
	        GMIDlet.quit();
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

    /*
     * Draws the pause map, the music prompt and paged dialogue text for a 176 by 204 screen, loads
     * images and a line-based UTF-16 text resource, and copies the game state to and from one 300-byte
     * RecordStore record. loadProgress fills the saved* fields and the live counters from that record.
     * restoreSavedPosition later copies the saved positions into playerX, playerY and the A/B
     * positions, once
     * each time flags[0] is set. saveProgress writes the live values back in the same byte
     * layout, so the two methods must change together. The flag and value arrays are shared by the
     * drawing, trigger and save code and must be allocated before any of them run.
     */

	/**
	 * Always clears the screen to black and draws the title and the close label. The map and the
	 * dot appear only when flags[4] and flags[6] are false, needsInit is false and
	 * nextScene is above 0.
	 */
	public final void drawPauseScreen(Graphics g) {
		// Solid black background
		g.setClip(0, 0, w, h);
		g.setColor(0x000000);
		g.fillRect(0, 0, w, h);

		// Map points; empty rows are never used
		g.setColor(0x00ff00);
		// Each row is the x and y of a dot, and y is drawn 53 lower (plus 3 plus 50). Rows 10 and
		// 16 are empty and reading them would throw, so neither the stage table nor entranceIndex
		// may select them.
		final int[][] mapDots = {
			{14, 8}, {30, 8}, {78, 8}, {94, 8}, {110, 8},
			{126, 8}, {142, 8}, {155, 26}, {155, 60}, {155, 85},
			{}, {111, 85}, {111, 69}, {111, 53}, {111, 37},
			{95, 37}, {}, {47, 37}, {31, 37}, {15, 37}
		};

		// Maps a stage number (minus one) to its row in mapDots
		int[] sceneToDotRow = {11, 0, 9, 7, 12, 8, 0, 4, 13, 6, 5, 0};

		if (!flags[4] && nextScene > 0 && !flags[6] && !needsInit) {
			// Green outlines of the map cells
			for (int i = 0; i < 10; i++) {
				// Columns 2, 3 and 9 of the upper row and columns 3 and 4 of the lower row have no
				// cell. The door marks below skip the same columns, so cells and doors stay
				// aligned.
				if (i == 2 || i == 3 || i == 9) continue;
				g.drawRect(10 + i * 16, 60, 12, 12);
			}
			for (int i = 0; i < 7; i++) {
				if (i == 3 || i == 4) continue;
				g.drawRect(10 + i * 16, 88, 12, 12);
			}
			for (int i = 0; i < 3; i++)
				g.drawRect(106, 55 + i * 16 + 50, 12, 12);

			g.drawRect(10, 72, 108, 16);
			g.drawRect(38, 42, 36, 30);
			// Opens the edge between the two upper areas
			g.setColor(0x000000);
			g.drawLine(38, 72, 74, 72);
			g.setColor(0x00ff00);
			g.drawRect(118, 72, 32, 77);
			g.drawRect(10, 88, 108, 61);
			g.drawRect(150, 70, 12, 24);
			g.drawRect(150, 105, 12, 24);
			g.drawRect(150, 137, 12, 12);

			// Yellow door marks
			g.setColor(0xffff00);

			for (int i = 0; i < 10; i++) {
				if (i == 2 || i == 3 || i == 9) continue;
				g.drawLine(10 + i * 16 + 4, 72, 10 + i * 16 + 8, 72);
			}
			for (int i = 0; i < 7; i++) {
				if (i == 3 || i == 4) continue;
				g.drawLine(10 + i * 16 + 4, 88, 10 + i * 16 + 8, 88);
			}
			for (int i = 0; i < 3; i++)
				g.drawLine(118, 55 + i * 16 + 4 + 50, 118, 55 + i * 16 + 8 + 50);
			g.drawLine(118, 78, 118, 82);
			g.drawLine(150, 82, 150, 86);
			g.drawLine(150, 120, 150, 124);
			g.drawLine(150, 141, 150, 145);

			// Blinking red dot showing the player's current position
			g.setColor(0xff0000);
			// The dot shows while frameTicks % 20 is 11 to 19, so it is visible in 9 frames of
			// every 20.
			if (frameTicks % 20L > 10L) {
				if (nextScene == 2) {
					g.fillArc(64, 118, 5, 5, 0, 360);
				} else if (nextScene == 7) {
					// Stage 7 picks the row by entranceIndex, not by the stage table.
					g.fillArc(mapDots[entranceIndex][0], mapDots[entranceIndex][1] + 3 + 50, 5, 5, 0, 360);
				} else if (nextScene == 8 && entranceIndex == 2) {
					// Stage 8 uses row entranceIndex only at step 2. Other steps fall through to
					// the stage table, which gives row sceneToDotRow[7] = 4.
					g.fillArc(mapDots[entranceIndex][0], mapDots[entranceIndex][1] + 3 + 50, 5, 5, 0, 360);
				} else if (nextScene == 12) {
					// Position the dot from the raw pixel coordinates
					if (playerX >= 48 && playerX <= 1100) {
						// Ten pixels of playerX map to one map pixel: playerX 548 puts the dot at
						// x = 10 + 500 / 10 = 60. When the player is outside both ranges, no dot
						// is drawn.
						g.fillArc(10 + (playerX - 48) / 10, 80, 5, 5, 0, 360);
					} else if (playerY >= 224 && playerY <= 928) {
						g.fillArc(134, 72 + (playerY - 224) / 10, 5, 5, 0, 360);
					}
				} else if (nextScene > 0) {
					// Levels 1 to 11 reach this branch, and sceneToDotRow has 12 entries. For
					// example, nextScene 3 reads row 9 and draws at (155, 85 + 53 = 138).
					g.fillArc(mapDots[sceneToDotRow[nextScene - 1]][0],
							mapDots[sceneToDotRow[nextScene - 1]][1] + 3 + 50, 5, 5, 0, 360);
				}
			}
		}

		// White title text and close button
		g.setColor(0xffffff);
		// Anchor 20 is TOP | LEFT. The title starts at x = (176 - 45) / 2 = 65 and y = 189 / 2 -
		// 80 = 14.
		g.drawString("暂停中", (w - 45) / 2,
				(h - 15) / 2 - 50 - 30, 20);
		g.drawString(STR_CANCEL, 0, h - 22, 20);
	}

	/**
	 * Draws the music prompt onto screenGraphics without clearing it first. The question is centred as
	 * five characters at x = (176 - 80) / 2 = 48, y = 96. The no label sits at the bottom left and
	 * the yes label one character width from the right edge.
	 */
	public final void showPopup() {
		screenGraphics.setClip(0, 0, 176, 208);
		screenGraphics.setColor(0xffffff);
		screenGraphics.drawString("打开音乐？", (176 - 5 * charWidth) / 2, (208 - charWidth) / 2, 20);
		screenGraphics.drawString("否", 0, h - 22, 20);
		screenGraphics.drawString("是", w - charWidth, h - 22, 20);
	}

	/**
	 * The save prompt shown while savePromptOpen: the question in a box, 否 (left soft key) bottom
	 * left and 是 (right soft key) bottom right, as showPopup lays out its question; once a save
	 * was made, the notice instead.
	 */
	public final void drawSaveDialog() {
		if (confirmSave) {
			showSaveNotice();
			return;
		}
		drawMessage("是否保存进度？");
		screenGraphics.drawString("否", 0, h - 22, 20);
		screenGraphics.drawString("是", w - charWidth, h - 22, 20);
	}

	// -------------------------------------------------------------------------
	// Save loading
	// -------------------------------------------------------------------------

	/**
	 * Reads the 300-byte save record back into the player state. If the record
	 * cannot be read, the state is filled from an empty record.
	 */
	public final void loadProgress() {
		// This buffer stays all zero when the record cannot be read, and the finally block still
		// parses it. That sets every stored flag to true and every value to 0.
		byte[] data = new byte[300];

		// Held movement keys are cleared so that a restored game does not start out moving.
		movingUp = false;
		movingDown = false;
		movingLeft = false;
		movingRight = false;

		try {
			// The store is opened without creating it, so a missing store raises an exception and
			// the defaults are used.
			recordStore = RecordStore.openRecordStore("shenfa_sdm2", false);
			// Record ID 1 is the first record ever added to a store, and that is where
			// saveProgress puts the save.
			data = recordStore.getRecord(1);
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("7");
			// The return still runs the finally block, so the state is overwritten with the
			// defaults before the method leaves.
			return;
		} finally {
			recordStore = null;

			// Flags are stored inverted: byte 0 means true and any other value means false,
			// matching saveProgress.
			for (int i = 0; i < 5; i++)
				achievements[i] = data[i] == 0;
			for (int i = 0; i < 83; i++)
				eventFlags[i] = data[i + 5] == 0;
			for (int i = 0; i < 57; i++)
				collected[i] = data[i + 88];
			for (int i = 0; i < 48; i++)
				objectStates[i] = data[i + 145];
			for (int i = 0; i < 48; i++)
				counts[i] = data[i + 193];
			for (int i = 0; i < 20; i++)
				entranceMarks[i] = data[i + 241];

			officeVisits = (short) data[261];
			workshopVisits = (short) data[262];
			corridorVisits = (short) data[263];
			interrogationVisits = (short) data[264];
			yardVisits = (short) data[265];
			kitchenVisits = (short) data[266];
			truthCellVisits = (short) data[267];
			darkRoomVisits = data[268];
			nextScene = data[269];
			entranceIndex = data[272];
			// Coordinates are split into hundreds and remainder: bytes 12 and 34 give 12 * 100 +
			// 34 = 1234.
			savedPlayerX = data[273] * 100 + data[274];
			savedPlayerY = data[275] * 100 + data[276];
			savedSequence = data[277];
			savedCameraX = data[282] * 100 + data[283];
			savedCameraY = data[284] * 100 + data[285];
			savedTileX = data[286] * 100 + data[287];
			savedTileY = data[288] * 100 + data[289];
			pushBlockY = (short) data[290];
			barrierY = (short) data[291];
			barrierX = (short) data[292];
			spareSaveByte = data[293];
			walkStep = data[294];
			cellmateBribed = data[295] == 0;
			sideFlag = data[296] == 0;

			// Bytes 270 and 271 hold bonusFlags, placed between nextScene and entranceIndex in the
			// layout.
			for (int i = 0; i < 2; i++)
				bonusFlags[i] = data[i + 270] == 0;
		}
	}

	/**
	 * Opens (and creates if missing) the save store and flags whether a save
	 * already exists.
	 */
	public final void checkForSave() {
		try {
			recordStore = RecordStore.openRecordStore("shenfa_sdm2", true);

			// flags[8] is only ever set here, never cleared, so an earlier true value stays
			// even when the store is empty. Any error is printed and otherwise ignored.
			if (recordStore.getNumRecords() > 0)
				flags[8] = true;

			recordStore = null;
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("8");
		}
	}

	// -------------------------------------------------------------------------
	// Save saving
	// -------------------------------------------------------------------------

	/**
	 * Writes the complete player state to the RecordStore as a 300-byte record.
	 */
	public final void saveProgress() {
		try {
			byte[] data = new byte[300];

			// Booleans are written inverted, true as 0 and false as 1, which loadProgress turns
			// back with == 0.
			for (int i = 0; i < 5; i++)
				data[i] = achievements[i] ? (byte) 0 : (byte) 1;
			for (int i = 0; i < 83; i++)
				data[i + 5] = eventFlags[i] ? (byte) 0 : (byte) 1;
			for (int i = 0; i < 57; i++)
				data[i + 88] = collected[i];
			for (int i = 0; i < 48; i++)
				data[i + 145] = objectStates[i];
			for (int i = 0; i < 48; i++)
				data[i + 193] = counts[i];
			for (int i = 0; i < 20; i++)
				data[i + 241] = entranceMarks[i];

			// Each counter is narrowed to one byte, so values outside -128..127 wrap.
			data[261] = (byte) officeVisits;
			data[262] = (byte) workshopVisits;
			data[263] = (byte) corridorVisits;
			data[264] = (byte) interrogationVisits;
			data[265] = (byte) yardVisits;
			data[266] = (byte) kitchenVisits;
			data[267] = (byte) truthCellVisits;
			data[268] = darkRoomVisits;
			data[269] = (byte) nextScene;
			data[272] = entranceIndex;
			// Coordinates are stored as quotient and remainder by 100. Each byte holds only
			// -128..127, so positive values up to 12799 survive; for example, 1234 becomes 12 and
			// 34.
			data[273] = (byte) (playerX / 100);
			data[274] = (byte) (playerX % 100);

			data[275] = (byte) (playerY / 100);
			data[276] = (byte) (playerY % 100);
			// A null player throws a NullPointerException here, and the RecordStoreException handler
			// does not catch it.
			data[277] = (byte) player.sequence;
			data[278] = (byte) (roomViewX / 100);
			data[279] = (byte) (roomViewX % 100);
			data[280] = (byte) (roomViewY / 100);
			data[281] = (byte) (roomViewY % 100);
			data[282] = (byte) (cameraX / 100);
			data[283] = (byte) (cameraX % 100);
			data[284] = (byte) (cameraY / 100);
			data[285] = (byte) (cameraY % 100);
			data[286] = (byte) (tileX / 100);
			data[287] = (byte) (tileX % 100);
			data[288] = (byte) (tileY / 100);
			data[289] = (byte) (tileY % 100);
			data[290] = (byte) pushBlockY;
			data[291] = (byte) barrierY;
			data[292] = (byte) barrierX;
			data[293] = spareSaveByte;
			data[294] = walkStep;
			data[295] = cellmateBribed ? (byte) 0 : (byte) 1;
			data[296] = sideFlag ? (byte) 0 : (byte) 1;

			for (int i = 0; i < 2; i++)
				data[i + 270] = bonusFlags[i] ? (byte) 0 : (byte) 1;

			// For the stages below, one counter is saved one lower than its live value. For
			// example, at nextScene 6 a workshopVisits of 3 is stored as 2, and loadProgress reads
			// it back unchanged, so the lower value becomes live.
			if (nextScene == 1)
				data[261]--;

			if (nextScene == 6)
				data[262]--;

			if (nextScene == 9)
				data[264]--;

			if (nextScene == 2)
				data[265]--;

			if (nextScene == 4)
				data[266]--;

			// At nextScene 8 the truthCellVisits counter is lowered only while entranceIndex is not
			// 2.
			if (nextScene == 8 && entranceIndex != 2)
				data[267]--;

			if (nextScene == 10)
				data[268]--;

			recordStore = RecordStore.openRecordStore("shenfa_sdm2", true);

			// The first save adds the record, which gets ID 1; later saves overwrite that ID.
			if (recordStore.getNumRecords() <= 0)
				recordStore.addRecord(data, 0, 300);
			else
				recordStore.setRecord(1, data, 0, 300);

			recordStore.closeRecordStore();
		} catch (RecordStoreException e) {
			e.printStackTrace();
			System.out.println("9");
		} finally {
			recordStore = null;
		}
	}

	// -------------------------------------------------------------------------
	// Asset loading
	// -------------------------------------------------------------------------

	/**
	 * Loads the shared textures and resets the stage state.
	 */
	public final void returnToTitle() {
		bufferImage = null;
		releaseImages();
		resetLevel();

		// A failed image load prints and continues. Textures after the failing one keep their
		// previous values, and the reset below still runs.
		try {
			imgBg1 = Image.createImage("/res/pic/1.png");
			footerImage = Image.createImage("/res/pic/2.png");
			cloudImage = Image.createImage("/res/pic/3.png");
			groundImage = Image.createImage("/res/pic/4.png");

			figureImage = Image.createImage("/res/pic/15.png");
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("10");
		}

		nextScene = 0;
		sceneTimer = 0;
		flags[6] = false;
		animFrame = 0;
		initialized = false;

		// player is replaced rather than reused, so a sequence set on the old one is lost;
		// restoreSavedPosition sets the saved sequence again.
		player = new Animation(1, 0);
		player.setSequence(0);
	}

	/** Shows a line of text when message display is enabled */
	public final void showMessage(StringBuffer text) {
		// flags[3] switches message display on and off; while it is false, the text is
		// ignored.
		if (flags[3])
			drawMessage(text.toString());
	}

	/**
	 * Reads {@code count} lines of a UTF-16 text resource into {@code lines},
	 * skipping two bytes before each line. Two fixed lines are filled in if
	 * they are still missing.
	 */
	public final void loadTextFile(String path, StringBuffer[] lines, int count) {
		try {
			// The stream comes from String's Class, so the path must be absolute from the resource
			// root, starting with '/'.
			Class cls = path.getClass();

			InputStream stream = cls.getResourceAsStream(path);
			DataInputStream reader = new DataInputStream(stream);

			for (int i = 0; i < count; i++) {
				// readChar reads big-endian two-byte characters. The skip passes the two leading
				// bytes of the file before the first line. Before every later line, it passes the
				// second character of a two-character break such as \r\n.
				reader.skip(2L);

				char c = reader.readChar();
				StringBuffer s = new StringBuffer();

				// A line ends at the first \n or \r, which is consumed but not kept. Reaching the
				// end of the stream throws, which ends the loop and leaves the later entries of
				// lines unchanged.
				while (c != '\n' && c != '\r') {
					s.append(c);
					c = reader.readChar();
				}

				lines[i] = s;
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("11");
		}

		// These checks use texts, not the lines array passed in, and they run whether or not
		// the read succeeded.
		if (texts[115] == null) {
			texts[115] = new StringBuffer(0);
			texts[115].append("在后来的近30年中，沙漠王国逐步进入一个由法赫德统治的时代，直到今天");
		}
		if (texts[116] == null) {
			texts[116] = new StringBuffer(0);
			texts[116].append("除了挖通墙壁，我必须找到另一条从工作区逃出监狱的通路，虽然这条道路让我想起来都会要呕吐，但是这是我唯一的机会，我必须做充分的准备。");
		}
	}

	// -------------------------------------------------------------------------
	// Scene entry: restores the saved positions
	// -------------------------------------------------------------------------

	public final void restoreSavedPosition(int targetLevel) {
		// The method acts once each time flags[0] is set. The flag is cleared here, so a
		// second call does nothing until something sets it again.
		if (!flags[0]) {
			return;
		}

		flags[0] = false;

		// Stages 2, 4, 6 and 12 restore the saved A/B positions and zero their offsets. Every
		// other stage only zeroes the view offset.
		if (targetLevel != 12 && targetLevel != 4 && targetLevel != 2 && targetLevel != 6) {
			roomViewX = 0;
			roomViewY = 0;
		} else {
			cameraX = savedCameraX;
			cameraY = savedCameraY;
			tileX = savedTileX;
			scrollX = 0;
			tileY = savedTileY;
			scrollY = 0;
		}

		// The sequence and player position come from the fields loadProgress filled, so
		// loadProgress must run before this method.
		player.setSequence(savedSequence);
		playerX = savedPlayerX;
		playerY = savedPlayerY;
		System.out.println("SDFaadfasdf");
	}

	public final boolean isInRegion(int startX, int endX, int startY, int endY) {
		// All four bounds are inclusive, so a player whose x equals endX counts as inside.
		return playerX >= startX && playerX <= endX && playerY >= startY && playerY <= endY;
	}

	/**
	 * Returns {@code true} when the player's animation is on {@code sequence}.
	 */
	public final boolean isFacing(int sequence) {
		// Returns false while no player exists.
		if (player != null && player.sequence == sequence)
			return true;
		return false;
	}

	/**
	 * Steps one of three values in {@code col} up or down, wrapping within 1..4.
	 */
	public final void stepLockDigit(byte[] col, boolean increment) {
		int delta;
		int bound;
		int wrapTo;

		// Stepping past either end wraps: up from 4 gives 5, which becomes 1, and down from 1
		// gives 0, which becomes 4. A value outside 1..4 is wrapped only when it lands exactly on
		// 5 or 0.
		if (increment) {
			delta = 1;
			bound = 5;
			wrapTo = 1;
		} else {
			delta = -1;
			bound = 0;
			wrapTo = 4;
		}

		int offset;
		if (lockRow == 0)
			offset = 0;
		else
			offset = 3;

		// Each call changes at most one entry. lockCursorX 61, 77 or 93 picks entry 0, 1 or 2.
		// lockRow 0 uses entries 0 to 2 and any other lockRow uses entries 3 to 5, so col needs
		// six entries. Other lockCursorX values change nothing.
		switch (lockCursorX) {
			case 61:
				col[0 + offset] += delta;
				if (col[0 + offset] == bound)
					col[0 + offset] = (byte) wrapTo;
				break;
			case 77:
				col[1 + offset] += delta;
				if (col[1 + offset] == bound)
					col[1 + offset] = (byte) wrapTo;
				break;
			case 93:
				col[2 + offset] += delta;
				if (col[2 + offset] == bound) {
					col[2 + offset] = (byte) wrapTo;
				}
				break;
		}
	}

	public final boolean checkTrigger(int xMin, int xMax,
																	int yMin, int yMax,
																	int targetSequence, int targetScene,
																	int targetPhase) {
		// The field tests run first, and the region and animation checks run only when those pass.
		// No trigger fires unless interactMode is 0 and eventFlags[50] is set.
		return interactMode == 0
				&& eventFlags[50]
				&& nextScene == targetScene
				&& roomMode == targetPhase
				&& isInRegion(xMin, xMax, yMin, yMax)
				&& isFacing(targetSequence);
	}

	/** Opens the talk menu (eventFlags[49]) */
	public final void openTalkMenu(int newPhase, boolean setSubStep,
																int subStep) {
		// Opens the talk menu and restarts waitTimer. newPhase is cut to a byte and
		// becomes roomMode, which checkTrigger compares against.
		eventFlags[49] = true;
		roomMode = (byte) newPhase;
		waitTimer = 0;

		// Only when setSubStep is true are eventFlags[48] cleared and subStep set;
		// drawDialogText checks subStep for several of its yellow-text cases.
		if (setSubStep) {
			eventFlags[48] = false;
			this.subStep = (short) subStep;
		}
	}

	/**
	 * Renders the dialogue text onto {@code graphics}, two lines per page, and
	 * ends the dialogue once all pages were shown.
	 */
	public final void drawDialogText(
																Graphics graphics,
																int phase,
																int keyState,
																int spriteAnchorY,
																int textYOffset) {
		String text = dialogText.toString();

		graphics.setClip(0, 0, w, h);
		graphics.setColor(0xffffff);

		// Phase 2 draws green text and switches to yellow when any listed condition holds; other
		// phases draw white.
		if (phase == 2) {
			graphics.setColor(0x00ff00);

			if (dialogActive
					|| subStep == -6
					|| subStep >= 900
					|| (nextScene == 6 && roomMode == 3)
					|| (nextScene == 11 && roomMode == 6 && subStep != -300)
					|| (nextScene == 1 && sceneTimer >= 12)
					|| (truthCellVisits == 0 && nextScene == 8)
					|| (subStep == 7 && speechActive && arrivalWalkFrame >= 16 && !eventFlags[46] && nextScene == 4)
					|| (dialogTextId == 93 && roomMode == 3 && nextScene == 10)
					|| (truthCellVisits == 1 && roomMode == 2 && nextScene == 8)
					|| (subStep == 18 && nextScene == 4))
				graphics.setColor(0xffff00);
		}

		// Text of at most charCount characters fits on one line. It ends the dialogue on the first
		// call made with dialogStep above 0.
		if (text.length() < charCount + 1) {
			graphics.drawString(
					text,
					(w - charCount * charWidth) / 2,
					h - (16 + 2 * lineSpacing) + textYOffset,
					20);

			// The phases end differently. Phase 0 clears interactionOpen and interactMode and sets
			// eventFlags[70]. Phase 1 clears dragging. Phase 2 clears speechActive and sets
			// achievements[4]. Any other phase only resets dialogStep.
			if (dialogStep > 0) {
				if (phase == 0) {
					interactionOpen = false;
					dialogActive = false;
					interactMode = 0;
					eventFlags[70] = true;
				} else if (phase == 1) {
					dragging = false;
					dialogActive = false;
				} else if (phase == 2) {
					speechActive = false;
					dialogActive = false;
					achievements[4] = true;
				}

				// This method only ever sets dialogStep back to zero; it must be advanced outside this
				// method to move through the pages.
				dialogStep = 0;
				System.gc();
			}

		} else if (dialogStep * 2 * charCount >= text.length()) {
			if (phase == 0) {
				interactionOpen = false;
				dialogActive = false;
				interactMode = 0;
				eventFlags[70] = true;
			} else if (phase == 1) {
				dragging = false;
				dialogActive = false;
			} else if (phase == 2) {
				speechActive = false;
				dialogActive = false;
				achievements[4] = true;
			}

			dialogStep = 0;
			System.gc();

		} else if ((dialogStep * 2 + 1) * charCount + charCount >= text.length()) {
			// With 25 characters and dialogStep 1, this draws substring(18, 25) on the upper line. At
			// dialogStep 0 the last branch drew 0..9 and 9..18, and at dialogStep 2 the test 36 >= 25 ends
			// the dialogue.
			if (dialogStep * 2 * charCount + charCount >= text.length()) {
				graphics.drawString(
						text.substring(dialogStep * 2 * charCount, text.length()),
						(w - charCount * charWidth) / 2,
						h - (16 + 2 * lineSpacing) + textYOffset,
						20);
			} else {
				graphics.drawString(
						text.substring(dialogStep * 2 * charCount,
								dialogStep * 2 * charCount + charCount),
						(w - charCount * charWidth) / 2,
						h - (16 + 2 * lineSpacing) + textYOffset,
						20);
				graphics.drawString(
						text.substring((dialogStep * 2 + 1) * charCount, text.length()),
						(w - charCount * charWidth) / 2,
						h - (16 + lineSpacing) + textYOffset,
						20);
			}

		} else {
			// A full page draws characters dialogStep*18 to dialogStep*18+9 on the upper line and the next
			// nine on the lower line.
			graphics.drawString(
					text.substring(dialogStep * 2 * charCount,
							dialogStep * 2 * charCount + charCount),
					(w - charCount * charWidth) / 2,
					h - (16 + 2 * lineSpacing) + textYOffset,
					20);

			graphics.drawString(
					text.substring((dialogStep * 2 + 1) * charCount,
							(dialogStep * 2 + 1) * charCount + charCount),
					(w - charCount * charWidth) / 2,
					h - (16 + lineSpacing) + textYOffset,
					20);
		}

		// Leaves the colour white and the clip at full screen for the drawing that follows.
		graphics.setClip(0, 0, w, h);
		graphics.setColor(0xffffff);
	}

    public final void showSpeech(int line, int picture) {
        // line 1, 2 or 3 picks one of three fixed lines, and any other value leaves dialogText
        // empty.
        dialogText = new StringBuffer();
        if (dialogText.length() < 3) {
            if (line == 1) {
                dialogText.append("滚出我们的地盘");
            } else if (line == 2) {
                dialogText.append("你在做什么！？ 想逃跑，没门！");
            }else if (line == 3) {
                dialogText.append("来人啊！抓住这个窃贼！");
            }
        }
		drawPictureScene(picture, 100, 60, screenGraphics);
    }

	public final void clearFlags(boolean[] flags) {
		// Sets every entry to false; a null array throws.
		for (int i = 0; i < flags.length; i++) {
			flags[i] = false;
		}
	}

    /*
     * Turns key presses on a MIDP Canvas into game-state changes. The fields hold the state for
     * menus, puzzles, inventory, dialogue and scenes. keyPressed is one long chain of checks: the
     * first state that claims the key changes a few fields and returns, so the order of the checks
     * is the priority of the screens. That order is acknowledgement prompts, the savePromptOpen
     * save prompt, sound and help screens, modal flags, puzzles, the pause menu, then inventory,
     * battle commands, hotspots and walking. Most cursors step by a fixed amount and wrap when they
     * pass the last slot. Keys 53 or 20 act as confirm and 11 or 21 as cancel almost everywhere.
     */

	/**
	 * Math.abs makes a negative key code and a positive code of the same size behave alike. The
	 * method then walks the state checks in priority order. Any exception is caught at the end and
	 * printed, and fields changed before the throw keep their new values.
	 */
	public final void keyPressed(int keyCode) {
		int key = Math.abs(keyCode);
		// While dialogue is showing and none of the listed overlays is active, only 53 and 20 get
		// through. This stops direction keys from moving the player during a conversation.
		if (!eventFlags[38] && !interactionOpen && !savePromptOpen && !yesNoOpen && dialogActive && !flags[10] && key != 53
				&& key != 20) {
			return;
		}
		if (key == 53 || key == -6) {
			System.out.println(playerX + " " + playerY + " " + cameraX + " " + cameraY + " " + tileX + " " + tileY);
		}
		// phase is a two-press acknowledgement. The drag-use further down sets it to 1, the first
		// confirm moves it to 2, and the second returns it to 0. Every key is swallowed until
		// then.
		if (pickupNoticeStep > 0) {
			if (pickupNoticeStep == 1 && (key == 53 || key == 20)) {
				pickupNoticeStep++;
				return;
			}
			if (pickupNoticeStep == 2 && (key == 53 || key == 20)) {
				pickupNoticeStep = 0;
			}
			return;
		}
		// subPhase 1 likewise blocks all keys until a confirm, unless eventFlags[46] is set.
		if (!eventFlags[46] && subPhase == 1) {
			if (key == 53 || key == 20) {
				subPhase = 0;
			}
			return;
		}
		// A key arriving while digGameShown is set, in roomMode 9, with sceneTimer past 20, moves
		// sceneTimer straight to 61. digGameShown is cleared right after, so this happens at most
		// once per setting.
		if (digGameShown && roomMode == 9 && sceneTimer > 20) {
			sceneTimer = 61;
		}
		digGameShown = false;
		try {
			// savePromptOpen prompt. Key 22 saves and sets confirmSave. The next 11, 21 or 22
			// clears both flags, which closes the prompt. Key 11 or 21 with no pending confirmation
			// simply closes the prompt.
			if (savePromptOpen) {
				if (confirmSave && (key == 11 || key == 21 || key == 22)) {
					confirmSave = false;
					savePromptOpen = false;
					return;
				}
				if (key != 11 && key != 21) {
					if (key == 22) {
						saveProgress();
						flags[8] = true;
						flags[4] = false;
						confirmSave = true;
					}
					return;
				}
				savePromptOpen = false;
				return;
			}
			// In roomMode 2, cancel keys are rewritten to 20, so they act as confirm for the rest
			// of the method.
			if (roomMode == 2 && (key == 11 || key == 21) && !flags[10]) {
				key = 20;
			}
			if (!flags[10]) {
				// The first key with subStep −300 sets flags[6] and closes dialogue. Later checks
				// then take their flags[6] branches.
				if (subStep == -300 && !flags[6]) {
					flags[6] = true;
					dialogActive = false;
					return;
				}
				if (nextScene == 12 && subStep == -300 && key == 53) {
					dialogActive = false;
				}
				if (inputLocked || nextScene == 7 && sceneTimer > 0 && !dialogActive && !flags[6]) {
					return;
				}
				// sound on/off prompt
				if (musicPromptOpen) {
					// Key 21 turns music off and puts the toggle cursor at 28; key 22 turns it on
					// at 0. Every other key is ignored until one of these two is pressed.
					if (key == 21) {
						musicEnabled = false;
						musicPromptOpen = false;
						musicSwitchX = 28;
						return;
					}
					if (key == 22) {
						musicEnabled = true;
						musicPromptOpen = false;
						musicSwitchX = 0;
					}
					return;
				}
				// sound settings screen
				if (soundMenuOpen) {
					// Left and right (keys 2 and 5) on row 0 set the music toggle and move
					// musicSwitchX between 0 and 28. On row 32 they change volumeSetting within 1
					// to 6, but only while music is on.
					if (key == 2 && menuCursor == 0) {
						if (musicSwitchX > 0) {
							musicSwitchX -= 28;
						}
						musicEnabled = true;
					}
					if (key == 5 && menuCursor == 0) {
						if (musicSwitchX < 28) {
							musicSwitchX += 28;
						}
						musicEnabled = false;
					}
					if (key == 2 && menuCursor == 32 && musicEnabled && volumeSetting > 1) {
						volumeSetting--;
					}
					if (key == 5 && menuCursor == 32 && musicEnabled && volumeSetting < 6) {
						volumeSetting++;
					}
					if (key == 1) {
						menuCursor = 0;
					}
					if (key == 6) {
						menuCursor = 32;
					}
					if (key == 22 || key == 11 || key == 21) {
						soundMenuOpen = false;
					}
					// The volume is reapplied after every key on this screen, including the key
					// that closes it.
					if (volumeControl != null) {
						volumeControl.setLevel((6 - volumeSetting) * 20);
					}
					return;
				}
				// The helpScreenOpen and aboutScreenOpen screens both close on 11 or 21, which also
				// resets their cursors. On helpScreenOpen, keys 22/6 and 1 move helpPage within 0
				// to 2; on aboutScreenOpen, the same keys set and clear aboutSecondPage.
				if (helpScreenOpen || aboutScreenOpen) {
					if (key == 11 || key == 21) {
						helpScreenOpen = false;
						aboutScreenOpen = false;
						aboutSecondPage = false;
						helpPage = 0;
					}
					if (aboutScreenOpen && (key == 22 || key == 6)) {
						aboutSecondPage = true;
					}
					if (helpScreenOpen && (key == 22 || key == 6) && helpPage < 2) {
						helpPage++;
					}
					if (aboutScreenOpen && key == 1) {
						aboutSecondPage = false;
					}
					if (helpScreenOpen && key == 1 && helpPage > 0) {
						helpPage--;
					}
					return;
				}
			}
			// While flags[10] is on, only key 21 does anything, and all it does is clear the flag.
			if (flags[10] && key != 21) {
				return;
			}
			if (flags[10]) {
				flags[10] = false;
				return;
			}
			// Cancel closes an open pause menu and puts its cursor back on the first entry.
			if ((key == 11 || key == 21) && flags[4]) {
				flags[4] = false;
				menuIndex = 0;
				return;
			}
			// Outside the puzzle states of scenes 5 and 1, key 22 enters the flags[10] state in
			// two cases. The first is when fightActive is set with no menu or message open. The
			// second is when the player is in an odd animation sequence, in one of the listed
			// scene and roomMode pairs, with no other overlay active.
			if ((nextScene != 5 || roomMode != 9) && (nextScene != 1 || roomMode != 9)
					&& (!flags[4] && !flags[6] && fightActive && key == 22 || player.sequence % 2 != 0
							&& interactMode == 0
							&& (roomMode == 0 || roomMode == 9 || nextScene == 2 && roomMode == 4
									|| nextScene == 7 && roomMode == 4 || nextScene == 9 && roomMode == 4)
							&& nextScene > 0 && key == 22 && !flags[4] && !flags[3] && !flags[7]
							&& !eventFlags[46])) {
				if (!flags[10]) {
					flags[10] = true;
				}
				return;
			}
			// Scenes 9 and 12 ignore keys while their timer runs, unless dialogue or flags[6] is
			// active, or fightActive is set in scene 12.
			if (nextScene == 9 && !dialogActive && sceneTimer > 0 && !flags[6]
					|| !flags[6] && !dialogActive && !fightActive && nextScene == 12 && sceneTimer > 0) {
				return;
			}
			// flags[3] and flags[5] swallow every key until a confirm. flags[7] also closes on
			// cancel or 22.
			if (flags[3] && (key == 53 || key == 20)) {
				flags[3] = false;
				return;
			}
			if (flags[3]) {
				return;
			}
			if (flags[5] && (key == 53 || key == 20)) {
				flags[5] = false;
				return;
			}
			if (flags[5]) {
				return;
			}
			if (flags[7]) {
				if (key != 53 && key != 20 && key != 11 && key != 21 && key != 22) {
					return;
				}
				flags[7] = false;
				return;
			}
			if (nextScene == 7 && eventFlags[46] && (key == 53 || key == 20)) {
				eventFlags[49] = false;
				eventFlags[50] = false;
				eventFlags[46] = false;
				fightActive = false;
				roomMode = 0;
				player.setSequence(1);
				return;
			}
			// The walking code below sets sequences 0, 2 and 4. So in roomMode 0 of a play scene, a
			// key that arrives while an even sequence is active is ignored.
			if (roomMode == 0 && player.sequence % 2 == 0 && nextScene != 0) {
				return;
			}
			if ((corridorVisits == 0 || corridorVisits == -1) && nextScene == 12) {
				return;
			}
			if (roomMode == 2 && key != 53 && key != 22 && key != 20) {
				return;
			}
			// achievements[1] and achievements[2] record that the scene-10 and scene-8 dialogues
			// were started, so each fires only once. The scene-4 trigger uses kitchenMonologueShown
			// instead and does not return, so the same key is also handled further down.
			if (darkRoomVisits == 0 && !achievements[1] && nextScene == 10) {
				achievements[1] = true;
				dialogActive = true;
				roomMode = 3;
				subStep = -6;
				return;
			}
			if (nextScene == 4 && !kitchenMonologueShown) {
				kitchenMonologueShown = true;
				dialogActive = true;
				roomMode = 1;
				subStep = 900;
			}
			if (truthCellVisits == 1 && !achievements[2] && nextScene == 8) {
				achievements[2] = true;
				dialogActive = true;
				roomMode = 1;
				subStep = -6;
				return;
			}
			// pause menu navigation
			if (flags[4] && key != 53 && key != 22 && key != 20) {
				// Up from 0 gives −itemHeight and wraps to 5 * itemHeight. Down from 5 *
				// itemHeight gives 6 * itemHeight and wraps to 0. The cursor therefore cycles over
				// six rows.
				if (key != 56 && key != 6) {
					if (key != 50 && key != 1) {
						return;
					}
					movingUp = false;
					menuIndex -= itemHeight;
					if (menuIndex == -itemHeight) {
						menuIndex = 5 * itemHeight;
					}
					return;
				}
				movingDown = false;
				menuIndex += itemHeight;
				if (menuIndex == 6 * itemHeight) {
					menuIndex = 0;
					return;
				}
				return;
			}
			if (nextScene == 12 && sceneTimer > 0 && sceneTimer != 22 && !flags[6]) {
				return;
			}
			// Key 48 (Canvas.KEY_NUM0) opens interactMode 3 from free play. The same key closes it
			// again in the reset branch near the end.
			if (!interactionOpen && interactMode == 0 && nextScene != 12 && nextScene != 2 && roomMode == 0 && key == 48
					&& !eventFlags[46]) {
				eventFlags[70] = false;
				interactMode = 3;
				interactionOpen = false;
				firstFrame = true;
				return;
			}
			// digit entry for the door code
			if (roomMode == 9 && nextScene == 5 && objectStates[38] == 0) {
				// Keys 48 to 57 are Canvas.KEY_NUM0 to KEY_NUM9, so each appends its own digit,
				// and at most eight digits are kept. Because this block comes before the general
				// confirm handling, key 53 types a 5 here instead of confirming.
				if (passwordInput.length() < 8) {
					switch (key) {
					case 48:
						passwordInput.append('0');
						break;
					case 49:
						passwordInput.append('1');
						break;
					case 50:
						passwordInput.append('2');
						break;
					case 51:
						passwordInput.append('3');
						break;
					case 52:
						passwordInput.append('4');
						break;
					case 53:
						passwordInput.append('5');
						break;
					case 54:
						passwordInput.append('6');
						break;
					case 55:
						passwordInput.append('7');
						break;
					case 56:
						passwordInput.append('8');
						break;
					case 57:
						passwordInput.append('9');
						break;
					default:
						break;
					}
				}
				// Key 22 submits only when exactly eight digits are present. Shorter input is kept
				// and the press is ignored.
				if (key == 22) {
					if (passwordInput.length() == 8) {
						// A match unlocks object 38 and drops the buffer. This block runs only
						// while objectStates[38] is 0, so the null buffer is not used here again
						// until a new game allocates a fresh one. A mismatch raises the flags[5]
						// message and empties the buffer.
						if (passwordInput.toString().equals("07211123")) {
							eventFlags[46] = true;
							passwordInput = null;
							objectStates[38] = 1;
							counts[38] = 1;
							eventFlags[18] = true;
						} else {
							flags[5] = true;
							passwordInput.delete(0, passwordInput.length());
						}
						roomMode = 0;
						return;
					}
					return;
				}
				// Cancel leaves code entry and clears the typed digits.
				if (key != 11 && key != 21) {
					return;
				}
				roomMode = 0;
				passwordInput.delete(0, passwordInput.length());
				return;
			}
			// In scene 5 at sceneTimer 16, confirming while isInRegion(92, 100, 0, 52) and
			// isFacing(3) hold opens code entry until object 38 is unlocked. After that, the same
			// spot toggles the subStep −111 dialogue on and off.
			if (!flags[4] && sceneTimer == 16 && nextScene == 5 && (key == 53 || key == 20) && interactMode == 0
					&& isInRegion(92, 100, 0, 52) && isFacing(3)) {
				if (objectStates[38] == 0) {
					roomMode = 9;
					interactionOpen = false;
					interactMode = 0;
				}
				if (subStep == -111 && (key == 53 || key == 20)) {
					subStep = 0;
					dialogActive = false;
					roomMode = 0;
				} else if (objectStates[38] == 1 && !eventFlags[46] && subStep != -111) {
					dialogActive = true;
					subStep = -111;
					roomMode = 1;
				}
			}
			// three-step dial puzzle
			if (nextScene == 1 && roomMode == 9) {
				yesNoOpen = false;
				// Right (5, 54) adds 22 to dialCursorX and left (2, 52) subtracts 22, wrapping over
				// 0, 22, 44. Example: at dialCursorX 0, key 22 sets eventFlags[5] and dialCursorY
				// becomes 30. Two rights reach 44, where 22 sets eventFlags[6] and dialCursorY
				// becomes 60. One left reaches 22, where a final 22 solves the puzzle.
				if (key != 54 && key != 5) {
					if (key != 52 && key != 2) {
						if (key == 22) {
							if (dialCursorY == 0 && dialCursorX == 0) {
								eventFlags[5] = true;
							} else if (dialCursorY == 30 && dialCursorX == 44) {
								eventFlags[6] = true;
							} else if (dialCursorY == 60 && eventFlags[5] && eventFlags[6] && dialCursorX == 22) {
								eventFlags[46] = true;
								roomMode = 0;
								interactionOpen = false;
								interactMode = 0;
								hasSecondHand = true;
							}
							// At dialCursorY 60, any wrong state resets the whole puzzle and shows
							// flags[5]. A wrong dial at dialCursorY 0 or 30 sets no flag but still
							// advances dialCursorY, so a failure only shows on the third press.
							if (dialCursorY == 60 && (!eventFlags[5] || !eventFlags[6] || dialCursorX != 22)) {
								eventFlags[5] = false;
								eventFlags[6] = false;
								dialCursorX = 0;
								dialCursorY = 0;
								roomMode = 0;
								interactionOpen = false;
								interactMode = 0;
								flags[5] = true;
								return;
							}
							if (dialCursorY < 50) {
								dialCursorY += 30;
								return;
							}
							return;
						}
						if (key != 11 && key != 21) {
							return;
						}
						eventFlags[5] = false;
						eventFlags[6] = false;
						dialCursorX = 0;
						dialCursorY = 0;
						roomMode = 0;
						interactionOpen = false;
						interactMode = 0;
						return;
					}
					dialCursorX -= 22;
					if (dialCursorX == -22) {
						dialCursorX = 44;
						return;
					}
					return;
				}
				dialCursorX += 22;
				if (dialCursorX == 66) {
					dialCursorX = 0;
					return;
				}
				return;
			}
			if (!yesNoOpen && nextScene == 12 && eventFlags[35] && (key == 53 || key == 20)) {
				yesNoOpen = true;
				dialogOffsetX = 0;
				return;
			}
			if (nextScene == 12 && corridorVisits == 0) {
				return;
			}
			// combination lock
			if (eventFlags[36] && nextScene == 9 && roomMode == 9) {
				// Left and right move lockCursorX over 61, 77 and 93 with wrap. Down (6, 56) calls
				// stepLockDigit with true and up (1, 50) with false, on whichever row lockRow
				// selects. The first 22 moves to the second row (lockCursorY + 112, lockRow 1). The
				// second 22 compares all six digits with 4, 4, 1, 3, 1, 3: a match opens dialogue,
				// and a mismatch resets the lock and shows flags[5].
				if (key != 6 && key != 56) {
					if (key != 1 && key != 50) {
						if (key != 2 && key != 52) {
							if (key != 5 && key != 54) {
								if (key == 22) {
									if (lockRow == 0) {
										lockCursorX = 61;
										lockCursorY += 112;
										lockRow = 1;
										return;
									}
									if (lockRow == 1) {
										if (codeDigits[0] == 4 && codeDigits[1] == 4 && codeDigits[2] == 1
												&& codeDigits[3] == 3 && codeDigits[4] == 1 && codeDigits[5] == 3) {
											eventFlags[36] = false;
											roomMode = 1;
											dialogActive = true;
											subStep = 0;
										} else {
											lockCursorX = 61;
											lockCursorY = 4;
											lockRow = 0;
											eventFlags[36] = false;
											roomMode = 0;
											flags[5] = true;
										}
										interactionOpen = false;
										interactMode = 0;
										return;
									}
									return;
								}
								if (key != 11 && key != 21) {
									return;
								}
								lockCursorX = 61;
								lockCursorY = 4;
								lockRow = 0;
								eventFlags[36] = false;
								roomMode = 0;
								interactionOpen = false;
								interactMode = 0;
								return;
							}
							lockCursorX += 16;
							if (lockCursorX == 109) {
								lockCursorX = 61;
								return;
							}
							return;
						}
						lockCursorX -= 16;
						if (lockCursorX == 45) {
							lockCursorX = 93;
							return;
						}
						return;
					}
					if (lockRow == 0) {
						stepLockDigit(codeDigits, false);
						return;
					}
					if (lockRow == 1) {
						stepLockDigit(codeDigits, false);
						return;
					}
					return;
				}
				if (lockRow == 0) {
					stepLockDigit(codeDigits, true);
					return;
				}
				if (lockRow == 1) {
					stepLockDigit(codeDigits, true);
					return;
				}
				return;
			}
			if (nextScene == 9 && eventFlags[37] && interrogationVisits == 0 && (key == 53 || key == 20)) {
				eventFlags[37] = false;
				interactionOpen = false;
				interactMode = 0;
				return;
			}
			// A two-row list, with gridOffset 0 or 32 and wrapping, that passes its choice on as
			// subStep 7 or 8.
			if (eventFlags[38]) {
				if (key != 6 && key != 56) {
					if (key != 1 && key != 50) {
						if (key != 53 && key != 20) {
							return;
						}
						switch (gridOffset) {
						case 0:
							eventFlags[38] = false;
							subStep = 7;
							return;
						case 32:
							eventFlags[38] = false;
							subStep = 8;
							return;
						default:
							return;
						}
					}
					gridOffset -= 32;
					if (gridOffset == -32) {
						gridOffset = 32;
						return;
					}
					return;
				}
				gridOffset += 32;
				if (gridOffset == 64) {
					gridOffset = 0;
					return;
				}
				return;
			}
			if (eventFlags[40] && nextScene == 4 && kitchenVisits == 0 && (key == 53 || key == 20)) {
				eventFlags[40] = false;
				return;
			}
			if (!flags[4] && !eventFlags[39] && nextScene == 4 && subStep < 12 && kitchenVisits == 0
					&& (key == 53 || key == 20) && eventFlags[56] && objectStates[18] == 1 && player.flip
					&& isInRegion(16, 20, 292, 320) && isFacing(5)) {
				dialogActive = true;
				roomMode = 1;
				subStep = 12;
				return;
			}
			// Using the dragged item (cursorPos 49) on focusIndex 9 in scene 4 consumes the
			// one-time eventFlags[42]. It marks object 10 as held and starts the phase
			// acknowledgement checked at the top of this method.
			if (!eventFlags[42] && nextScene == 4 && dialogStep >= 0 && focusIndex == 9 && interactMode == 3
					&& cursorPos == 49 && (key == 53 || key == 20) && dragging) {
				eventFlags[42] = true;
				objectStates[10] = 1;
				counts[10]++;
				dragging = false;
				dialogStep = 0;
				messageText = null;
				dialogText = null;
				pickupNoticeStep = 1;
				return;
			}
			if (interactMode == 0) {
				eventFlags[43] = false;
			}
			// In scene 4 with kitchenVisits 0, confirm clears eventFlags[46] by one of three routes
			// chosen by roomMode and focusIndex. Only the route for a focusIndex other than 5 also
			// sets eventFlags[44].
			if (eventFlags[46]) {
				if (roomMode == 1 && nextScene == 4 && (key == 53 || key == 20) && kitchenVisits == 0) {
					subStep = 0;
					dialogActive = false;
					roomMode = 0;
					eventFlags[46] = false;
					return;
				}
				if (focusIndex != 5 && roomMode == 0 && nextScene == 4 && (key == 53 || key == 20)
						&& kitchenVisits == 0) {
					dialogActive = false;
					roomMode = 0;
					eventFlags[46] = false;
					eventFlags[44] = true;
					return;
				}
				if (focusIndex == 5 && roomMode == 0 && nextScene == 4 && (key == 53 || key == 20)
						&& kitchenVisits == 0) {
					subStep = 0;
					dialogActive = false;
					roomMode = 0;
					eventFlags[46] = false;
					return;
				}
				// In other scenes, confirm also clears eventFlags[46] and may grant a one-time
				// object: object 41 in scene 11, or object 40 in scene 6 when pushBlockY is 96.
				// The exception is scene 8 with eventFlags[20] set and not all of eventFlags[18],
				// [19] and [21] set. There, confirm starts dialogue at subStep 1 instead.
				if (key != 53 && key != 20 || !eventFlags[20] || nextScene != 8
						|| eventFlags[19] && eventFlags[18] && eventFlags[21]) {
					if (key != 53 && key != 20) {
						return;
					}
					subStep = 0;
					dialogActive = false;
					roomMode = 0;
					eventFlags[46] = false;
					if (nextScene == 11 && !eventFlags[31]) {
						eventFlags[31] = true;
						objectStates[41] = 1;
						counts[41]++;
						return;
					}
					if (nextScene == 6 && !eventFlags[27] && pushBlockY == 96) {
						eventFlags[27] = true;
						objectStates[40] = 1;
						counts[40]++;
						eventFlags[25] = true;
						return;
					}
					if (objectStates[12] == 0 && nextScene == 6 && eventFlags[19]
							&& (!eventFlags[18] || !eventFlags[20] || !eventFlags[21])) {
						roomMode = 3;
						dialogActive = true;
					}
					return;
				}
				subStep = 1;
				dialogActive = true;
				roomMode = 1;
				eventFlags[46] = false;
				return;
			}
			if (roomMode == 1 && subStep >= 7 && truthCellVisits == 1 && nextScene == 8 && (key == 53 || key == 20)
					&& player.flip && isInRegion(16, 32, 64, 80) && isFacing(5)) {
				dialogStep++;
				return;
			}
			// Outside gameState 6, once introPlaying is false and sceneTimer passes 45, any key
			// opens the pause menu.
			if (!introPlaying && !flags[4] && gameState != 6 && sceneTimer > 45) {
				flags[4] = true;
				return;
			}
			// pause / main menu selection
			if (flags[4] && (key == 53 || key == 22 || key == 20) && (!initialized || nextScene > 0)) {
				// The cases match menuIndex values 0 to 90 in steps of 18. Entry 0 resumes play
				// when a scene is running; from the title (nextScene 0) it starts a new game.
				switch (menuIndex) {
				case 0:
					introShown = false;
					flags[4] = false;
					if (nextScene > 0) {
						return;
					}
					// A new game reallocates every progress array: 57 collected entries, 48 object
					// states and counts, and 20 entranceMarks. entranceMarks start at 1 except
					// indices 9 and 17, and the puzzle digits start at 2. Stats go back to −1, and
					// eventFlags 0 to 82, achievements 0 to 4 and bonusFlags 0 to 1 are cleared.
					// Play then begins in scene 8 with dialogue open.
					attackBoost = 0;
					cellmateBribed = false;
					for (int i = 0; i < codeDigits.length; i++) {
						codeDigits[i] = 2;
					}
					initialized = true;
					playerStanding = true;
					frameDelay = 50L;
					collected = new byte[57];
					objectStates = new byte[48];
					counts = new byte[48];
					entranceMarks = new byte[20];
					for (int i = 0; i < collected.length; i++) {
						collected[i] = 0;
					}
					for (int i = 0; i < objectStates.length; i++) {
						objectStates[i] = 0;
						counts[i] = 0;
					}
					for (int i = 0; i < entranceMarks.length; i++) {
						entranceMarks[i] = 1;
					}
					passwordInput = new StringBuffer();
					entranceMarks[9] = 0;
					entranceMarks[17] = 0;
					officeVisits = -1;
					workshopVisits = -1;
					corridorVisits = -1;
					interrogationVisits = -1;
					yardVisits = -1;
					kitchenVisits = -1;
					truthCellVisits = -1;
					darkRoomVisits = -1;
					pushBlockY = 112;
					barrierY = 96;
					barrierX = 96;
					for (int i = 0; i < 83; i++) {
						eventFlags[i] = false;
					}
					for (int i = 0; i < 5; i++) {
						achievements[i] = false;
					}
					for (int i = 0; i < 2; i++) {
						bonusFlags[i] = false;
					}
					sceneTimer = 0;
					walkStep = 0;
					nextScene = 8;
					dialogActive = true;
					roomMode = 1;
					player = new Animation(2, 0);
					loopAnimations = true;
					player.setSequence(1);
					playerStanding = true;
					opponentStanding = true;
					flags[6] = false;
					endImage = null;
					gameOver = false;
					resetLevel();
					gameState = 6;
					break;
				// Entry 18 loads only when flags[8] is set, which the save paths in this method do
				// after calling saveProgress. Fresh arrays are allocated just before loadProgress
				// is called. After loading, scene 12 has object 39 and eventFlags[8] reset.
				case 18:
					if (flags[8]) {
						passwordInput = new StringBuffer();
						flags[0] = true;
						flags[6] = false;
						endImage = null;
						gameOver = false;
						frameDelay = 50L;
						initialized = true;
						collected = new byte[57];
						objectStates = new byte[48];
						counts = new byte[48];
						entranceMarks = new byte[20];
						loadProgress();
						flags[4] = false;
						mapX = 0;
						mapY = 0;
						roomMode = 0;
						if (nextScene > 0) {
							resetLevel();
						}
						playerStanding = true;
						opponentStanding = true;
						for (int i = 0; i < codeDigits.length; i++) {
							codeDigits[i] = 2;
						}
						player = new Animation(2, 0);
						player.setSequence(1);
						loopAnimations = true;
						releaseImages();
						gameState = 6;
						menuIndex = 0;
						if (nextScene == 12) {
							objectStates[39] = 0;
							counts[39] = 0;
							eventFlags[8] = false;
						}
						return;
					}
					break;
				// Entry 36 opens the sound settings screen handled near the top of the method.
				case 36:
					soundMenuOpen = true;
					return;
				// Entry 54 saves during play and shows the flags[7] message. It does nothing in a
				// roomMode 4 state of scenes 2, 9 or 7, or while roomMode is 9 or flags[6] is set.
				// On the title it opens the helpScreenOpen screen.
				case 54:
					if (nextScene == 2 && roomMode == 4 || nextScene == 9 && roomMode == 4
							|| nextScene == 7 && roomMode == 4) {
						return;
					}
					if (nextScene > 0 && !flags[6] && roomMode != 9) {
						saveProgress();
						flags[8] = true;
						flags[4] = false;
						flags[7] = true;
						break;
					}
					if (nextScene == 0) {
						helpScreenOpen = true;
					}
					break;
				// During play, entry 72 calls returnToTitle and keeps the menu open; on the title
				// it opens the aboutScreenOpen screen. Entry 90 does the reverse: it requests exit
				// on the title and opens helpScreenOpen during play.
				case 72:
					if (nextScene != 0) {
						flags[4] = true;
						returnToTitle();
						break;
					}
					aboutScreenOpen = true;
					break;
				case 90:
					if (nextScene == 0) {
						flags[4] = true;
						exitRequested = true;
						break;
					}
					helpScreenOpen = true;
					break;
				default:
					break;
				}
				menuIndex = 0;
				return;
			}
			// In the eventFlags[28] state, every key except 21 and 22 is consumed. A confirm after
			// sceneTimer 20 starts playerActionSprite sequence 4 (sequence 3 in scene 3) unless a
			// dig is already running. Key 21 opens the menu.
			if (eventFlags[28] && key != 22 && key != 21) {
				if (sceneTimer > 20 && (key == 53 || key == 20) && !loopAnimations && !flags[1]) {
					if (!flags[2]) {
						requestedTrack = 4;
					}
					playerActionSprite.setSequence(4);
					if (nextScene == 3) {
						playerActionSprite.setSequence(3);
					}
					loopAnimations = true;
				}
				return;
			}
			if (eventFlags[28] && key == 21) {
				flags[4] = true;
				return;
			}
			// The title scene takes no input beyond the menu handled above.
			if (nextScene == 0) {
				return;
			}
			if (key == 53 || key == 20) {
				eventFlags[70] = false;
			}
			if (eventFlags[49]) {
				// Up and down step talkMenuCursor by 16 over 0 to 48 with wrap, and confirm resets
				// it to 0. Option 0 opens dialogue. Option 16 sets fightActive with roomMode 4 when
				// eventFlags[48] is set. Option 32 opens the inventory (interactMode 3, roomMode
				// 5). Option 48 just closes the list.
				if (key != 6 && key != 56) {
					if (key != 1 && key != 50) {
						if (key == 53 || key == 20) {
							switch (talkMenuCursor) {
							case 0:
								dialogActive = true;
								eventFlags[49] = false;
								roomMode = 1;
								if (nextScene != 2) {
									subStep = 1;
								}
								if (nextScene == 8 && entranceIndex != 2 && cellmateBribed && truthCellVisits == 1) {
									subStep = 6;
								}
								break;
							case 16:
								if (eventFlags[48]) {
									fightActive = true;
									eventFlags[49] = false;
									roomMode = 4;
								}
								break;
							case 32:
								interactMode = 3;
								eventFlags[71] = false;
								eventFlags[69] = false;
								eventFlags[49] = false;
								roomMode = 5;
								break;
							case 48:
								eventFlags[49] = false;
								roomMode = 0;
								break;
							default:
								break;
							}
							talkMenuCursor = 0;
						}
					} else {
						talkMenuCursor -= 16;
						if (talkMenuCursor == -16) {
							talkMenuCursor = 48;
						}
					}
				} else {
					talkMenuCursor += 16;
					if (talkMenuCursor == 64) {
						talkMenuCursor = 0;
					}
				}
			} else {
				// talking to someone next to and facing the player
				if ((key == 53 || key == 20) && (kitchenVisits == 0 && player.flip && checkTrigger(36, 44, 256, 280, 5, 4, 0)
						|| entranceIndex == 2 && eventFlags[50] && checkTrigger(44, 56, 88, 112, 3, 8, 0)
						|| entranceIndex == 2 && eventFlags[50] && checkTrigger(44, 56, 88, 112, 3, 8, 0)
						|| eventFlags[50] && checkTrigger(64, 80, 60, 80, 1, 7, 0)
						|| entranceIndex != 2 && eventFlags[50] && checkTrigger(68, 88, 88, 112, 3, 8, 0)
						|| entranceIndex == 2 && eventFlags[50] && checkTrigger(68, 88, 88, 112, 3, 8, 0))) {
					openTalkMenu(3, false, 0);
					return;
				}
				// With yardVisits 1, six hotspots call openTalkMenu(6, true, n) with n from 0 to 5.
				// Each is gated by region and stage checks, and some also by player.flip.
				if ((key == 53 || key == 20) && interactMode == 0 && nextScene == 2 && yardVisits == 1 && roomMode == 0
						&& (player.flip && isInRegion(88, 112, 188, 224) && isFacing(5)
								|| isInRegion(316, 352, 208, 228) && isFacing(3)
								|| isInRegion(168, 216, 80, 100) && isFacing(3))) {
					openTalkMenu(6, true, 0);
					return;
				}
				if ((key == 53 || key == 20) && yardVisits == 1 && player.flip
						&& checkTrigger(144, 148, 100, 120, 5, 2, 0)) {
					openTalkMenu(6, true, 1);
					return;
				}
				if ((key == 53 || key == 20) && yardVisits == 1 && checkTrigger(248, 264, 80, 100, 3, 2, 0)) {
					openTalkMenu(6, true, 2);
					return;
				}
				if ((key == 53 || key == 20) && yardVisits == 1 && !player.flip
						&& checkTrigger(268, 272, 88, 100, 5, 2, 0)) {
					openTalkMenu(6, true, 3);
					return;
				}
				if ((key == 53 || key == 20) && interactMode == 0 && (key == 53 || key == 20) && nextScene == 2
						&& yardVisits == 1 && roomMode == 0
						&& (isInRegion(260, 276, 184, 204) && isFacing(1)
								|| isInRegion(188, 200, 184, 204) && isFacing(1))) {
					openTalkMenu(6, true, 4);
					return;
				}
				if ((key == 53 || key == 20) && yardVisits == 1 && checkTrigger(224, 240, 136, 156, 1, 2, 0)) {
					openTalkMenu(6, true, 5);
					return;
				}
				if (!eventFlags[49]) {
					// yes/no choice
					if (yesNoOpen && !eventFlags[49]) {
						// Left and right toggle dialogOffsetX between 0 and 16 with wrap. Confirm
						// dispatches on the checks below, in order: eventFlags[35] wins over any
						// scene, and scene 1 with officeVisits above 0 wins over plain scene 1.
						if (key != 2 && key != 52) {
							if (key != 5 && key != 54) {
								if (key == 53 || key == 20) {
									if (eventFlags[35]) {
										switch (dialogOffsetX) {
										case 0:
											eventFlags[34] = true;
											break;
										case 16:
											eventFlags[35] = false;
											dialogActive = false;
											interactionOpen = false;
											dialogStep = 0;
											roomMode = 0;
											break;
										default:
											break;
										}
										System.gc();
										interactMode = 0;
										yesNoOpen = false;
										return;
									}
									if (nextScene == 12) {
										switch (dialogOffsetX) {
										case 0:
											objectStates[39] = 1;
											counts[39]++;
											dialogStep = 0;
											collected[44] = 1;
											System.gc();
											break;
										default:
											break;
										}
										yesNoOpen = false;
										interactMode = 0;
										interactionOpen = false;
										return;
									}
									if (nextScene == 10) {
										switch (dialogOffsetX) {
										case 0:
											roomMode = 3;
											dialogActive = true;
											System.gc();
											break;
										default:
											break;
										}
										yesNoOpen = false;
										interactionOpen = false;
										interactMode = 0;
										dialogStep = 0;
										return;
									}
									if (nextScene == 1 && officeVisits > 0) {
										switch (dialogOffsetX) {
										case 0:
											roomMode = 9;
											break;
										default:
											break;
										}
										yesNoOpen = false;
										interactMode = 0;
										interactionOpen = false;
										dialogStep = 0;
										System.gc();
										return;
									}
									if (nextScene == 1) {
										switch (dialogOffsetX) {
										case 0:
											subStep = 3;
											break;
										case 16:
											subStep = 4;
											break;
										default:
											break;
										}
										stepLineLoaded = false;
										dialogStep = 0;
										yesNoOpen = false;
										return;
									}
									if (nextScene == 8) {
										switch (dialogOffsetX) {
										case 0:
											roomMode = 1;
											dialogActive = true;
											dialogStep = 0;
											System.gc();
											break;
										case 16:
											yesNoOpen = false;
											System.gc();
											break;
										default:
											break;
										}
									} else {
										if (nextScene == 4) {
											switch (dialogOffsetX) {
											case 0:
												roomMode = 1;
												dialogActive = true;
												break;
											case 16:
												interactionOpen = false;
												eventFlags[70] = false;
												interactMode = 0;
												stepLineLoaded = false;
												subStep = 0;
												roomMode = 0;
												break;
											default:
												break;
											}
											yesNoOpen = false;
											dialogStep = 0;
											System.gc();
											return;
										}
										if (nextScene == 9 && eventFlags[1]) {
											switch (dialogOffsetX) {
											case 0:
												eventFlags[0] = true;
												dialogStep = 0;
												roomMode = 0;
												interactionOpen = true;
												interactMode = 2;
												eventFlags[81] = true;
												break;
											case 16:
												roomMode = 0;
												interactionOpen = false;
												interactMode = 0;
												break;
											default:
												break;
											}
											System.gc();
											yesNoOpen = false;
											return;
										}
										// In scene 3 the first answer reloads assets, resets
										// qianSprite and taoSprite, and sets ending.
										// bannerImage is loaded only once; if loading fails the
										// error is printed and the ending still proceeds.
										if (nextScene == 3) {
											yesNoOpen = false;
											dialogStep = 0;
											interactionOpen = false;
											interactMode = 0;
											switch (dialogOffsetX) {
											case 0:
												returnToTitle();
												roomMode = 0;
												qianSprite.setSequence(0);
												taoSprite.setSequence(0);
												try {
													if (bannerImage == null) {
														bannerImage = Image.createImage("/res/pic/11.png");
													}
												} catch (Exception e) {
													e.printStackTrace();
												}
												ending = true;
												eventFlags[81] = true;
												System.gc();
												return;
											case 16:
												roomMode = 0;
												System.gc();
												return;
											default:
												break;
											}
										} else if (nextScene == 9) {
											switch (dialogOffsetX) {
											case 0:
												roomMode = 9;
												eventFlags[36] = true;
												yesNoOpen = false;
												dialogStep = 0;
												System.gc();
												return;
											case 16:
												yesNoOpen = false;
												roomMode = 0;
												interactionOpen = false;
												interactMode = 0;
												System.gc();
												return;
											default:
												break;
											}
										}
									}
								}
							} else {
								dialogOffsetX += 16;
								if (dialogOffsetX == 32) {
									dialogOffsetX = 0;
								}
							}
						} else {
							dialogOffsetX -= 16;
							if (dialogOffsetX == -16) {
								dialogOffsetX = 16;
							}
						}
					}
					// battle command menu
					if (fightActive && playerStanding && opponentStanding) {
						// Down and up switch rows and reset commandCursorX; left and right move
						// commandCursorX only on row 25. commandCost then becomes the gauge cost of
						// the highlighted command: 13 on row 9, 26 for commandCursorX 10 and 43,
						// and 52 for commandCursorX 76.
						if (key != 6 && key != 56) {
							if (key != 1 && key != 50) {
								if (key != 2 && key != 52 || commandCursorY != 25) {
									if ((key == 5 || key == 54) && commandCursorY == 25) {
										commandCursorX += 33;
										if (commandCursorX == 109) {
											commandCursorX = 10;
										}
									}
								} else {
									commandCursorX -= 33;
									if (commandCursorX == -23) {
										commandCursorX = 76;
									}
								}
							} else {
								commandCursorX = 10;
								commandCursorY -= 16;
								if (commandCursorY == -7) {
									commandCursorY = 25;
								}
							}
						} else {
							commandCursorX = 10;
							commandCursorY += 16;
							if (commandCursorY == 41) {
								commandCursorY = 9;
							}
						}
						if (commandCursorY == 9) {
							commandCost = 13;
						} else if (commandCursorY == 25 && commandCursorX == 10) {
							commandCost = 26;
						} else if (commandCursorY == 25 && commandCursorX == 43) {
							commandCost = 26;
						} else if (commandCursorY == 25 && commandCursorX == 76) {
							commandCost = 52;
						}
						// The commandCursorX 43 command, with a opponentWindup from 1 to 9, spends
						// 26 gauge. It sets dodgeUsed, so it cannot fire again while that flag
						// stays set.
						if (commandCursorY == 25 && commandCursorX == 43 && opponentWindup > 0 && opponentWindup < 10
								&& playerGauge >= 26 && !dodgeUsed && (key == 53 || key == 20)) {
							eventFlags[72] = true;
							actionPending = false;
							playerGauge -= 26;
							eventFlags[74] = true;
							eventFlags[75] = false;
							dodgeUsed = true;
						}
						// A command needs playerGauge of at least commandCost, lastChoice at most
						// 1, and playerActionSprite in sequence 2. Row 9 spends 13 and starts
						// playerActionSprite sequence 0; commandCursorX 10 spends 26 and starts
						// sequence 1. Example: a gauge of 20 allows the row-9 command (13) but not
						// commandCursorX 10 (26).
						if (lastChoice <= 1 && playerActionSprite.sequence == 2 && playerGauge >= commandCost
								&& (key == 53 || key == 20) && !opponentAttacking) {
							if (!opponentAttacking) {
								actionPending = true;
							}
							if (commandCursorY == 25 && commandCursorX == 10) {
								playerGauge -= 26;
								loopAnimations = false;
								playerActionSprite.setSequence(1);
								battleCommand = 1;
							} else if (commandCursorY == 9) {
								playerGauge -= 13;
								loopAnimations = false;
								playerActionSprite.setSequence(0);
								battleCommand = 0;
							} else {
								if (commandCursorY == 41) {
									return;
								}
								if (commandCursorY == 25 && commandCursorX == 76) {
									battleCommand = 3;
								} else if (commandCursorY == 25 && commandCursorX == 43) {
									battleCommand = 4;
								}
							}
						}
					} else if (eventFlags[52] && (key == 53 || key == 20)) {
						eventFlags[52] = false;
						eventFlags[51] = true;
					} else if (!yesNoOpen && !eventFlags[52]) {
						if (nextScene == 10 && roomMode == 2 && (key == 53 || key == 20)) {
							eventState++;
							nextScene = 8;
							roomMode = 0;
							eventFlags[50] = true;
							resetLevel();
							return;
						}
						// inventory cursor and item selection
						if (!eventFlags[54] && !eventFlags[55] && eventFlags[71] && interactMode == 3 && !dragging
								&& (key == 5 || key == 54)) {
							// With the command row open (eventFlags[71]), right and left move
							// cursorPos with wrap: 131 + 41 = 172 becomes 8, and 8 − 41 = −33
							// becomes 131. With the row closed, they move focusIndex to the next
							// or previous of the 48 objects whose state is 1. If there is none,
							// focusIndex stays where it is.
							cursorPos += 41;
							if (cursorPos == 172) {
								cursorPos = 8;
							}
						} else if (!eventFlags[54] && !eventFlags[55] && eventFlags[71] && interactMode == 3
								&& !dragging && (key == 2 || key == 52)) {
							cursorPos -= 41;
							if (cursorPos == -33) {
								cursorPos = 131;
							}
						} else {
							if (!eventFlags[55] && !eventFlags[71] && interactMode == 3 && !dragging
									&& (key == 5 || key == 54)) {
								eventFlags[81] = true;
								dialogText = null;
								for (int i = focusIndex + 1; i < 48; i++) {
									if (objectStates[i] == 1) {
										focusIndex = i;
										return;
									}
								}
								return;
							}
							if (!eventFlags[55] && !eventFlags[71] && interactMode == 3 && !dragging
									&& (key == 2 || key == 52)) {
								eventFlags[81] = true;
								dialogText = null;
								for (int i = focusIndex - 1; i >= 0; i--) {
									if (objectStates[i] == 1) {
										focusIndex = i;
										break;
									}
								}
							}
						}
						// Once dragging has started, each further confirm on 49 advances
						// dialogStep instead.
						if (interactMode == 3 && (key == 53 || key == 20) && cursorPos == 49 && dragging
								&& eventFlags[71]) {
							dialogStep++;
							return;
						}
						if (interactMode == 3 && (key == 53 || key == 20) && cursorPos == 49 && eventFlags[71]) {
							dragging = true;
						} else if (interactMode == 3 && (key == 53 || key == 20) && cursorPos == 8 && eventFlags[71]
								&& !eventFlags[54]) {
							eventFlags[54] = true;
						} else if (interactMode == 3 && (key == 53 || key == 20) && cursorPos == 90 && eventFlags[71]
								&& !eventFlags[55]) {
							combineA = (byte) focusIndex;
							eventFlags[55] = true;
						} else if (eventFlags[54] && (key == 53 || key == 20)) {
							eventFlags[54] = false;
						} else if (eventFlags[55]) {
							if (eventFlags[71] && interactMode == 3 && !dragging && (key == 5 || key == 54)) {
								eventFlags[81] = true;
								dialogText = null;
								int i = focusIndex + 1;
								while (true) {
									if (i >= 48) {
										break;
									}
									if (objectStates[i] == 1) {
										focusIndex = i;
										break;
									}
									i++;
								}
							} else if (eventFlags[71] && interactMode == 3 && !dragging && (key == 2 || key == 52)) {
								eventFlags[81] = true;
								dialogText = null;
								int i = focusIndex - 1;
								while (true) {
									if (i < 0) {
										break;
									}
									if (objectStates[i] == 1) {
										focusIndex = i;
										break;
									}
									i--;
								}
							} else if (key == 53 || key == 20) {
								eventFlags[55] = false;
								combineB = (byte) focusIndex;
								eventFlags[52] = true;
								eventFlags[51] = false;
							}
						} else if (interactMode == 3 && !eventFlags[71] && (key == 53 || key == 20)) {
							eventFlags[69] = true;
							eventFlags[71] = true;
						}
						// When dialogue or an item is showing outside interactMode 3, confirm
						// advances dialogStep and the method stops there.
						if (!dialogActive && !interactionOpen || interactMode == 3) {
							if (interactMode == 1) {
								if (key != 54 && key != 2 && key != 52 && key != 5) {
									if (key == 53 || key == 20) {
										hovering = false;
										interactionOpen = true;
										dialogText = null;
										messageText = null;
										if (popupCursorX == 3 * charWidth) {
											interactMode = 3;
										} else {
											interactMode = 2;
											eventFlags[81] = true;
											messageText = null;
										}
									}
								} else if (popupCursorX == 0) {
									popupCursorX = 3 * charWidth;
								} else {
									popupCursorX = 0;
								}
							}
						} else if (key == 53 || key == 20) {
							dialogStep++;
							return;
						}
						if (roomMode == 1 && nextScene == 8 && truthCellVisits == 0) {
							dialogActive = true;
						}
						// Only gameState 6 accepts free movement. In roomMode 0, confirm opens
						// interactMode 1 if hovering was set. In roomMode 2, confirm runs
						// the current scene's exit instead.
						if (!gameOver && !dialogActive && interactMode == 0 && roomMode != 1) {
							switch (gameState) {
							case 6:
								if (key == 53 || key == 20) {
									idleTicks = 0;
									if (nextScene > 0) {
										if (roomMode == 0) {
											if (hovering) {
												interactMode = 1;
												hovering = false;
											}
											return;
										}
										// Scene 2 goes to 10 or 9 depending on yardVisits. Scene 4
										// goes to 2 with the savePromptOpen prompt, but only when
										// kitchenVisits and eventState are 0. Scene 5 goes to 3.
										// Scene 8 goes to 2 for truthCellVisits 0, or to 4 on the
										// second press for truthCellVisits 1. Scene 9 restarts once
										// with interrogationVisits 1 and corridorVisits 10. Scene
										// 11 resets barrierY and opens the savePromptOpen prompt.
										switch (nextScene) {
										case 2:
											switch (roomMode) {
											case 2:
												if (yardVisits == 0) {
													nextScene = 10;
													roomMode = 0;
													player.setSequence(3);
													resetLevel();
													break;
												}
												if (yardVisits == 1) {
													nextScene = 9;
													roomMode = 0;
													yardGuards = null;
													yardPrisoners = null;
													yardCellmates = null;
													resetLevel();
												}
												break;
											default:
												break;
											}
											break;
										case 4:
											switch (roomMode) {
											case 2:
												if (kitchenVisits == 0 && eventState == 0) {
													nextScene = 2;
													resetLevel();
													dialogActive = true;
													subStep = -6;
													roomMode = 1;
													savePromptOpen = true;
												}
												break;
											default:
												break;
											}
											break;
										case 5:
											switch (roomMode) {
											case 2:
												nextScene = 3;
												roomMode = 0;
												resetLevel();
												break;
											default:
												break;
											}
											break;
										case 8:
											switch (roomMode) {
											case 2:
												if (truthCellVisits == 0) {
													nextScene = 2;
													roomMode = 3;
													resetLevel();
													break;
												}
												if (truthCellVisits == 1 && eventState == 0) {
													eventState++;
													break;
												}
												if (truthCellVisits == 1 && eventState == 1) {
													nextScene = 4;
													roomMode = 0;
													resetLevel();
												}
												break;
											default:
												break;
											}
											break;
										case 9:
											switch (roomMode) {
											case 2:
												if (interrogationVisits == 0) {
													nextScene = 9;
													roomMode = 0;
													player.setSequence(3);
													interrogationVisits++;
													corridorVisits = 10;
												}
												break;
											default:
												break;
											}
											break;
										case 11:
											switch (roomMode) {
											case 2:
												roomMode = 0;
												barrierY = 96;
												dialogActive = false;
												gameOver = false;
												savePromptOpen = true;
												confirmSave = false;
												break;
											default:
												break;
											}
											break;
										default:
											break;
										}
									}
								}
								// walking
								if (key != 6 && key != 56) {
									// Down, up and sideways select sequences 0, 2 and 4, with flip
									// marking left. Confirm keys also fall through to here but
									// match no direction, so they leave the switch.
									if (key != 1 && key != 50) {
										if (key != 2 && key != 52) {
											if (key != 5 && key != 54) {
												break;
											}
											player.flip = false;
											player.setSequence(4);
											movingRight = true;
											break;
										}
										player.flip = true;
										player.setSequence(4);
										movingLeft = true;
										break;
									}
									player.setSequence(2);
									movingUp = true;
									break;
								}
								player.setSequence(0);
								movingDown = true;
								break;
							default:
								break;
							}
						} else if (interactMode == 3 && (key == 53 || key == 20) && cursorPos == 131
								&& eventFlags[71]) {
							cursorPos = 8;
							eventFlags[71] = false;
							eventFlags[69] = false;
						} else {
							// Key 48, or a cancel while eventFlags[69] is clear, closes any
							// interaction mode and resets every inventory flag and the cursor. A
							// cancel with eventFlags[69] set in interactMode 3 only closes the
							// command row and leaves the mode open.
							if (key == 48 && interactMode > 0
									|| (key == 11 || key == 21) && !eventFlags[69] && interactMode > 0) {
								dragging = false;
								dialogStep = 0;
								eventFlags[54] = false;
								eventFlags[55] = false;
								eventFlags[71] = false;
								eventFlags[69] = false;
								eventFlags[52] = false;
								yesNoOpen = false;
								interactMode = 0;
								interactionOpen = false;
								firstFrame = true;
								hovering = false;
								cursorPos = 8;
								roomMode = 0;
								eventFlags[43] = false;
								return;
							}
							if (interactMode == 3 && (key == 11 || key == 21)) {
								dragging = false;
								dialogStep = 0;
								eventFlags[54] = false;
								eventFlags[55] = false;
								eventFlags[71] = false;
								eventFlags[69] = false;
								eventFlags[52] = false;
								cursorPos = 8;
							}
						}
					}
				}
			}
			// Key 21 opens the pause menu in the listed roomMode 4 states, or in free play
			// (interactMode 0, roomMode 0 or 9, a play scene). While flags[6] is set, any key that
			// gets this far opens it.
			if ((nextScene != 2 || roomMode != 4 || key != 21) && (nextScene != 7 || roomMode != 4 || key != 21)
					&& (nextScene != 9 || roomMode != 4 || key != 21)
					&& (interactMode != 0 || key != 21 || roomMode != 0 && roomMode != 9 || nextScene <= 0)
					&& !flags[6]) {
				return;
			}
			flags[4] = true;
			return;
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("12");
			return;
		}
	}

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

    /**
     * Ends the held movement only when the released key matches that direction, so releasing an
     * unrelated key keeps the player walking.
     */
    public final void keyReleased(int keyCode) {
        // Math.abs lets a negative key code match the same positive values tested below.
        int key = Math.abs(keyCode);
        // While any of these flags is set, releases are ignored entirely, so a direction held
        // through them stays set until a later matching release.
        if (eventFlags[46] || this.fightActive || this.yesNoOpen || eventFlags[28] || this.flags[3] || this.flags[10])
            return;
        // Scene 0, and scene 1 while roomMode is 9, also ignore releases.
        if (nextScene == 0 || this.flags[7] || this.flags[4] || this.needsInit || (nextScene == 1 && this.roomMode == 9))
            return;
        if (eventFlags[49] || this.gameOver || this.dialogActive || this.interactMode != 0)
            return;
        switch (gameState) {
            case 6:
                // Each direction accepts either the game-action constant value (Canvas.DOWN 6, UP
                // 1, LEFT 2, RIGHT 5) or the number-pad code for '8', '2', '4' or '6' (56, 50, 52,
                // 54). The raw key code is compared, not the result of getGameAction.
                if (this.movingDown && (key == 6 || key == 56)) {
                    this.movingDown = false;
                    // The same sequence numbers as the collision code: 1 when downward movement
                    // stops, 3 for up, and 5 for both sideways directions.
                    this.player.setSequence(1);
                    this.stoppedDown = true;
                } else if (this.movingUp && (key == 1 || key == 50)) {
                    this.movingUp = false;
                    this.player.setSequence(3);
                    this.stoppedUp = true;
                } else if (this.movingLeft && (key == 2 || key == 52)) {
                    this.movingLeft = false;
                    this.player.setSequence(5);
                    this.stoppedLeft = true;
                } else if (this.movingRight && (key == 5 || key == 54)) {
                    this.movingRight = false;
                    this.player.setSequence(5);
                    this.stoppedRight = true;
                }
                break;
        }
    }

    // Per-frame logic: animation restarts, enemy patrols and player movement with camera scrolling.
    public final void update() {
        switch (gameState) {
            case 6:
                // While loopAnimations is set, each sprite that has finished its sequence is
                // restarted so it keeps looping; each one is null-checked separately.
                if (this.loopAnimations) {
                    if (this.player != null)
                        this.player.restartIfFinished();
                    if (this.prisonerSprite != null)
                        this.prisonerSprite.restartIfFinished();
                    if (this.companion != null)
                        this.companion.restartIfFinished();
                    if (this.guardSprite != null)
                        this.guardSprite.restartIfFinished();
                    if (this.secondGuardSprite != null)
                        this.secondGuardSprite.restartIfFinished();
                    if (this.opponentSprite != null)
                        this.opponentSprite.restartIfFinished();
                    if (this.qianSprite != null)
                        this.qianSprite.restartIfFinished();
                    if (this.taoSprite != null)
                        this.taoSprite.restartIfFinished();
                    // Here the effect and bullet arrays are used without null checks, so
                    // yardPrisoners[1] and [2], yardCellmates[0] to [2] and every bullets slot must
                    // be allocated by then.
                    if (nextScene == 2 && this.yardVisits == 1) {
                        this.yardPrisoners[1].restartIfFinished();
                        this.yardPrisoners[2].restartIfFinished();
                        this.yardCellmates[0].restartIfFinished();
                        this.yardCellmates[1].restartIfFinished();
                        this.yardCellmates[2].restartIfFinished();
                        for (int i = 0; i < this.yardGuards.length; i++)
                            this.yardGuards[i].restartIfFinished();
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
                            // and stops at areaHeight - 204; because of the != test, roomViewY must
                            // reach that value exactly in steps of 4. Example: areaHeight 400
                            // gives a limit of 196.
                            if (this.playerY + 16 >= 140 && roomViewY != areaHeight - 192 - 12)
                                roomViewY += 4;
                        }
                    } else if (this.movingUp) {
                        resolveCollisions();
                        if (this.movingUp) {
                            this.playerY -= 4;
                            // Scrolls back up while the player is at or above areaHeight - 140 and
                            // the camera is above 0; with areaHeight 400 that means playerY <=
                            // 260.
                            if (this.playerY <= areaHeight - 192 - 12 + 64 && roomViewY > 0)
                                roomViewY -= 4;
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
                        if (this.secondGuardSprite != null) {
                            // secondGuardSprite stays on sequence 1 while the player touches its
                            // button or flags[4] is set; otherwise it patrols between 268 and 900
                            // at 4 pixels per frame.
                            checkGuardBump(1284, this.secondGuardPatrolY);
                            if (isTouchingGuard(1284, this.secondGuardPatrolY) || this.flags[4]) {
                                this.secondGuardSprite.changeSequence(1, 1);
                            } else {
                                this.secondGuardSprite.speed = 3;
                                // frameTicks % 400 splits the cycle: 0 to 200 raises
                                // secondGuardPatrolY (sequence 0), 201 to 399 lowers it (sequence
                                // 2), and at a bound it waits with sequence 1. From 268, the
                                // 632-pixel run takes 158 frames, so it waits at 900 for the rest
                                // of that half cycle.
                                if (frameTicks % 400L > 200L && this.secondGuardPatrolY > 268) {
                                    this.secondGuardPatrolY -= 4;
                                    this.secondGuardSprite.changeSequence(2, 1);
                                } else if (frameTicks % 400L <= 200L && this.secondGuardPatrolY < 900) {
                                    this.secondGuardPatrolY += 4;
                                    this.secondGuardSprite.changeSequence(0, 1);
                                } else {
                                    this.secondGuardSprite.changeSequence(1, 1);
                                }
                            }
                        }
                        // guardSprite is tested at guardPatrolX with a fixed 272 and is held on
                        // sequence 1 under the same touch or flags[4] rule as secondGuardSprite.
                        checkGuardBump(this.guardPatrolX, 272);
                        if (isTouchingGuard(this.guardPatrolX, 272) || this.flags[4]) {
                            this.guardSprite.changeSequence(1, 1);
                        } else {
                            this.guardSprite.speed = 3;
                            if (!eventFlags[3]) {
                                this.guardPatrolX = 1110;
                                this.guardSprite.changeSequence(1, 1);
                            } else if (frameTicks % 400L > 200L && this.guardPatrolX > 60) {
                                this.guardPatrolX -= 4;
                                this.guardSprite.flip = true;
                                this.guardSprite.changeSequence(4, 1);
                            } else if (frameTicks % 400L <= 200L && this.guardPatrolX < 984) {
                                this.guardPatrolX += 4;
                                this.guardSprite.flip = false;
                                this.guardSprite.changeSequence(4, 1);
                            } else {
                                this.guardSprite.changeSequence(1, 1);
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
                    // areaWidth 320 lets roomViewX run from 32 to 176.
                    if (this.movingDown) {
                        checkCollisions();
                        if (this.movingDown) {
                            this.playerY += 4;
                            // Scrolling starts when the player's bottom reaches 172; roomViewY must
                            // hit areaHeight - 172 exactly in 4-pixel steps to stop.
                            if (this.playerY + 32 >= 172 && roomViewY != 32 + areaHeight - 204)
                                roomViewY += 4;
                        }
                    } else if (this.movingUp) {
                        checkCollisions();
                        if (this.movingUp) {
                            this.playerY -= 4;
                            if (this.playerY - 32 <= areaHeight - 204 + 64 && roomViewY > 32)
                                roomViewY -= 4;
                        }
                    } else if (this.movingLeft) {
                        checkCollisions();
                        if (this.movingLeft) {
                            this.playerX -= 4;
                            // Scrolls left while playerX - 32 is at or below areaWidth - 112 and
                            // roomViewX is still above 32.
                            if (this.playerX - 32 <= areaWidth - 176 + 64 && roomViewX > 32)
                                roomViewX -= 4;
                        }
                    } else if (this.movingRight) {
                        checkCollisions();
                        if (this.movingRight) {
                            this.playerX += 4;
                            // Scrolls right once the player's right edge reaches 144.
                            if (this.playerX + 16 >= 144 && roomViewX != 32 + areaWidth - 176)
                                roomViewX += 4;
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
                loadState(25);
                break;
            case 25:
                // State 25 checks initialized every frame and only then calls loadState(6).
                if (this.initialized)
                    loadState(6);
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
        boolean overlapsX = (this.playerX >= colX * 16 && this.playerX < colX * 16 + widthPx) || (this.playerX + 16 > colX * 16 && this.playerX + 16 <= colX * 16 + widthPx);
        // The test runs before the 4-pixel step and counts touching as inside. So with positions
        // on multiples of 4, a bottom at 76 moves to 80, and the next frame stops it exactly on a
        // box top at 80.
        boolean playerBottomInBox = overlapsX && this.playerY + 32 <= boxTop + heightPx && this.playerY + 32 >= boxTop;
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
            boolean leftBlocked = this.playerX <= colX * 16 + widthPx && this.playerX + 16 > colX * 16 && ((this.playerY + 16 >= boxTop && this.playerY + 16 < boxTop + heightPx) || (this.playerY + 32 > boxTop && this.playerY + 32 <= boxTop + heightPx));
            if (leftBlocked) {
                if (this.movingLeft) {
                    this.movingLeft = false;
                    this.player.setSequence(5);
                }
                result = true;
            } else {
                // This side test uses only the midline point, not the bottom edge, and stops only
                // rightward movement.
                boolean rightBlocked = this.playerX < colX * 16 + widthPx && this.playerX + 16 >= colX * 16 && this.playerY + 16 >= boxTop && this.playerY + 16 < boxTop + heightPx;
                if (rightBlocked) {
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
            if (this.movingDown && ((this.playerX >= 128 && this.playerX < 144) || (this.playerX + 16 > 128 && this.playerX + 16 <= 144)) && this.playerY + 32 <= this.pushBlockY + 16 && this.playerY + 32 >= this.pushBlockY) {
                this.movingDown = false;
                this.player.setSequence(1);
            } else if (this.movingLeft && this.playerX <= 144 && this.playerX + 16 > 128 && ((this.playerY + 16 >= this.pushBlockY && this.playerY + 16 < this.pushBlockY + 16) || (this.playerY + 32 > this.pushBlockY && this.playerY + 32 <= this.pushBlockY + 16))) {
                this.movingLeft = false;
                this.player.setSequence(5);
            } else if (this.movingRight && this.playerX < 144 && this.playerX + 16 >= 128 && ((this.playerY + 16 >= this.pushBlockY && this.playerY + 16 < this.pushBlockY + 16) || (this.playerY + 32 > this.pushBlockY && this.playerY + 32 <= this.pushBlockY + 16))) {
                this.movingRight = false;
                this.player.setSequence(5);
            } else if (this.movingUp && ((this.playerX >= 128 && this.playerX < 144) || (this.playerX + 16 > 128 && this.playerX + 16 <= 144)) && this.playerY + 16 <= this.pushBlockY + 16 && this.playerY + 16 >= this.pushBlockY) {
                this.movingUp = false;
                this.player.setSequence(3);
            }
        }

        if (nextScene == 11) {
            // Scene 11 wall strip at x 16 to 48: it blocks downward entry over barrierY+16 to
            // barrierY+80, and leftward entry when the midline or bottom lies strictly between
            // barrierY+16 and barrierY+64.
            if (this.movingDown && ((this.playerX >= 16 && this.playerX < 48) || (this.playerX + 16 > 16 && this.playerX + 16 <= 48)) && this.playerY < this.barrierY + 16 + 64 && this.playerY + 32 >= this.barrierY + 16) {
                this.movingDown = false;
                this.player.setSequence(1);
            } else if (this.movingLeft && this.playerX + 16 > 16 && this.playerX <= 48 && ((this.playerY + 16 > this.barrierY + 16 && this.playerY + 16 < this.barrierY + 64) || (this.playerY + 32 > this.barrierY + 16 && this.playerY + 32 < this.barrierY + 64))) {
                this.movingLeft = false;
                this.player.setSequence(5);
            } else if (this.movingUp && this.playerX < 48 && this.playerY > this.barrierY) {
                this.movingUp = false;
                this.player.setSequence(3);
            } else if (this.movingLeft && this.playerX + 16 > this.barrierX && this.playerX <= this.barrierX + 16 && ((this.playerY + 16 > 48 && this.playerY + 16 < 80) || (this.playerY + 32 > 48 && this.playerY + 32 < 80))) {
                this.movingLeft = false;
                this.player.setSequence(5);
            } else if (this.movingUp && ((this.playerX >= this.barrierX && this.playerX < this.barrierX + 16) || (this.playerX + 16 > this.barrierX && this.playerX + 16 <= this.barrierX + 16)) && this.playerY + 16 <= 80 && this.playerY + 32 > 48) {
                this.movingUp = false;
                this.player.setSequence(3);
            }
        }

        // The outer loop jumps from one group head to the next by the head's length at [3], and the
        // inner loop checks every tile in the group using the head's image size. Example: head {2,
        // 3, 7, 2} followed by {4, 3, ...} places two images of size obstacleSizes[7] at x 32 and x
        // 64, both at y 48.
        if (this.movingDown) {
            for (int b = 0; b < this.obstacleCells.length; b += this.obstacleCells[b][3])
                for (int t = b; t < b + this.obstacleCells[b][3]; t++) {
                    // The downward image test counts the whole lower half: the midline must be
                    // above the image bottom and the bottom at or below its top.
                    if (((this.playerX >= this.obstacleCells[t][0] * 16 && this.playerX < this.obstacleCells[t][0] * 16 + this.obstacleSizes[this.obstacleCells[b][2]][0]) || (this.playerX + 16 > this.obstacleCells[t][0] * 16 && this.playerX + 16 <= this.obstacleCells[t][0] * 16 + this.obstacleSizes[this.obstacleCells[b][2]][0])) && this.playerY + 16 < this.obstacleCells[t][1] * 16 + this.obstacleSizes[this.obstacleCells[b][2]][1] && this.playerY + 32 >= this.obstacleCells[t][1] * 16) {
                        this.movingDown = false;
                        this.player.setSequence(1);
                    }
                }

            // The guard box spans npcX - 8 to npcX + 8 and npcY - 16 to npcY. Example:
            // npcX 100 and npcY 80 give x 92 to 108 and y 64 to 80, so playerX 90 and playerY
            // 32 (right edge 106, bottom 64) are stopped.
            if (eventFlags[50] && ((this.playerX >= this.npcX - 8 && this.playerX < this.npcX - 8 + 16) || (this.playerX + 16 > this.npcX - 8 && this.playerX + 16 <= this.npcX - 8 + 16)) && this.playerY + 32 >= this.npcY - 16 && this.playerY < this.npcY - 16) {
                this.movingDown = false;
                this.player.setSequence(1);
            }

            if (eventFlags[50] && ((this.playerX >= this.secondNpcX - 8 && this.playerX < this.secondNpcX - 8 + 16) || (this.playerX + 16 > this.secondNpcX - 8 && this.playerX + 16 <= this.secondNpcX - 8 + 16)) && this.playerY + 32 >= this.secondNpcY - 16 && this.playerY < this.secondNpcY - 16) {
                this.movingDown = false;
                this.player.setSequence(1);
            }
        } else if (this.movingUp) {
            for (int b = 0; b < this.obstacleCells.length; b += this.obstacleCells[b][3])
                for (int t = b; t < b + this.obstacleCells[b][3]; t++) {
                    if (((this.playerX >= this.obstacleCells[t][0] * 16 && this.playerX < this.obstacleCells[t][0] * 16 + this.obstacleSizes[this.obstacleCells[b][2]][0]) || (this.playerX + 16 > this.obstacleCells[t][0] * 16 && this.playerX + 16 <= this.obstacleCells[t][0] * 16 + this.obstacleSizes[this.obstacleCells[b][2]][0])) && this.playerY + 16 <= this.obstacleCells[t][1] * 16 + this.obstacleSizes[this.obstacleCells[b][2]][1] && this.playerY + 32 > this.obstacleCells[t][1] * 16) {
                        this.movingUp = false;
                        this.player.setSequence(3);
                    }
                }

            // Upward movement stops while the player's lower half overlaps the guard's rows.
            if (eventFlags[50] && ((this.playerX >= this.npcX - 8 && this.playerX < this.npcX - 8 + 16) || (this.playerX + 16 > this.npcX - 8 && this.playerX + 16 <= this.npcX - 8 + 16)) && this.playerY + 16 <= this.npcY - 16 + 16 && this.playerY + 32 > this.npcY - 16) {
                this.movingUp = false;
                this.player.setSequence(3);
            }

            if (eventFlags[50] && ((this.playerX >= this.secondNpcX - 8 && this.playerX < this.secondNpcX - 8 + 16) || (this.playerX + 16 > this.secondNpcX - 8 && this.playerX + 16 <= this.secondNpcX - 8 + 16)) && this.playerY + 16 <= this.secondNpcY - 16 + 16 && this.playerY + 32 > this.secondNpcY - 16) {
                this.movingUp = false;
                this.player.setSequence(3);
            }
        } else if (this.movingRight) {
            for (int b = 0; b < this.obstacleCells.length; b += this.obstacleCells[b][3])
                for (int t = b; t < b + this.obstacleCells[b][3]; t++)
                    if (this.playerX + 16 >= this.obstacleCells[t][0] * 16 && this.playerX < this.obstacleCells[t][0] * 16 + this.obstacleSizes[this.obstacleCells[b][2]][0] && ((this.playerY + 16 >= this.obstacleCells[t][1] * 16 && this.playerY + 16 < this.obstacleCells[t][1] * 16 + this.obstacleSizes[this.obstacleCells[b][2]][1]) || (this.playerY + 32 > this.obstacleCells[t][1] * 16 && this.playerY + 32 <= this.obstacleCells[t][1] * 16 + this.obstacleSizes[this.obstacleCells[b][2]][1]))) {
                        this.movingRight = false;
                        this.player.setSequence(5);
                    }

            // Rightward movement stops when the midline or bottom falls within the guard rows and
            // the right edge reaches the guard's left side.
            if (eventFlags[50] && ((this.playerY + 16 >= this.npcY - 16 && this.playerY + 16 < this.npcY - 16 + 16) || (this.playerY + 32 > this.npcY - 16 && this.playerY + 32 <= this.npcY - 16 + 16)) && this.playerX + 16 >= this.npcX - 8 && this.playerX < this.npcX - 8 + 16) {
                this.movingRight = false;
                this.player.setSequence(5);
            }

            if (eventFlags[50] && ((this.playerY + 16 >= this.secondNpcY - 16 && this.playerY + 16 < this.secondNpcY - 16 + 16) || (this.playerY + 32 > this.secondNpcY - 16 && this.playerY + 32 <= this.secondNpcY - 16 + 16)) && this.playerX + 16 >= this.secondNpcX - 8 && this.playerX < this.secondNpcX - 8 + 16) {
                this.movingRight = false;
                this.player.setSequence(5);
            }
        } else if (this.movingLeft) {
            for (int b = 0; b < this.obstacleCells.length; b += this.obstacleCells[b][3])
                for (int t = b; t < b + this.obstacleCells[b][3]; t++) {
                    // The leftward image test uses the same rows as the rightward one; touching
                    // the image's right edge counts, touching its left edge does not.
                    if (this.playerX + 16 > this.obstacleCells[t][0] * 16 && this.playerX <= this.obstacleCells[t][0] * 16 + this.obstacleSizes[this.obstacleCells[b][2]][0] && ((this.playerY + 16 >= this.obstacleCells[t][1] * 16 && this.playerY + 16 < this.obstacleCells[t][1] * 16 + this.obstacleSizes[this.obstacleCells[b][2]][1]) || (this.playerY + 32 > this.obstacleCells[t][1] * 16 && this.playerY + 32 <= this.obstacleCells[t][1] * 16 + this.obstacleSizes[this.obstacleCells[b][2]][1]))) {
                        this.movingLeft = false;
                        this.player.setSequence(5);
                    }
                }
        }

        // The guard tests for leftward movement sit after the direction chain and check whatever
        // is still held at that point.
        if (eventFlags[50] && ((this.playerY + 16 >= this.npcY - 16 && this.playerY + 16 < this.npcY - 16 + 16) || (this.playerY + 32 > this.npcY - 16 && this.playerY + 32 <= this.npcY - 16 + 16)) && this.playerX <= this.npcX - 8 + 16 && this.playerX + 16 > this.npcX - 8 && this.movingLeft) {
            this.movingLeft = false;
            this.player.setSequence(5);
        }

        // movingLeft is cleared on any overlap with the second guard, even if it was not held; the
        // sequence is reset only when it was held.
        if (eventFlags[50] && ((this.playerY + 16 >= this.secondNpcY - 16 && this.playerY + 16 < this.secondNpcY - 16 + 16) || (this.playerY + 32 > this.secondNpcY - 16 && this.playerY + 32 <= this.secondNpcY - 16 + 16)) && this.playerX <= this.secondNpcX - 8 + 16 && this.playerX + 16 > this.secondNpcX - 8) {
            if (this.movingLeft)
                this.player.setSequence(5);
            this.movingLeft = false;
        }
    }

    /*
     * Draws a game's pop-up UI onto a shared Graphics and keeps the player from walking into walls,
     * obstacles, the enemy and other actors. The game's current state lives in public fields such
     * as nextScene, eventFlags, objectStates, roomMode and focusIndex, and these pick which message
     * or barrier applies. checkCollisions clears the movingX flags before a move happens and
     * switches the player animation to match. The draw methods all render through drawBorderGrid
     * and drawMessage, so screenGraphics must be set before any of them runs. drawMessage centres
     * its box using screenWidth, screenHeight, charWidth and lineSpacing.
     */
	

	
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
				stoppedRight=true;
			}
		}
		// Scene 12 has a right edge at x 1228 and a bottom limit left of x 1104, both of which
		// also set the advance flags.
		if (nextScene==12)
		{
			if (playerX >1228&& movingRight) 
			{
				movingRight = false;
				player.setSequence(5);
				stoppedRight=true;
			}
			if(playerX < 1104 && playerY>268 && movingDown)
			{
				movingDown = false;
				player.setSequence(1);
				stoppedDown=true;
			}
			
		}
		// A 16-pixel wall column at x 1056..1072 with a solid band at y 192..224; only one
		// direction is blocked per call because of the else-if chain.
		if (nextScene==12)
		{
			if (movingLeft && playerX - 32 <= 1072 && playerX - 32 + 16 > 1056
					&& ((playerY - 32 >= 192 && playerY - 32 < 224)
					|| (playerY - 32 + 16 >= 192 && playerY - 32 + 16 <= 224)
					|| (playerY - 32 + 32 > 192 && playerY - 32 + 32 <= 224)))
			{
				/**位置不能继续左移*/
				movingLeft = false;
				player.setSequence(5);
			}
			else if(movingRight && playerX - 32 < 1072 && playerX - 32 + 16 >= 1056
					&& ((playerY - 32 >= 192 && playerY - 32 < 224)
					|| (playerY - 32 + 16 >= 192 && playerY - 32 + 16 <= 224)
					|| (playerY - 32 + 32 > 192 && playerY - 32 + 32 <= 224)))
			{
				movingRight = false;
				player.setSequence(5);
			}
			else if(movingUp && (playerX - 32 >= 1056 && playerX - 32 < 1072
					|| (playerX - 32 + 16 > 1056 && playerX - 32 + 16 <= 1072))
					&& playerY - 32 <= 224
					&& playerY - 32 + 16 >= 192)
			{
				/**位置不能继续上移*/
				movingUp = false;
				player.setSequence(3);
			}
		}
		// Second solid band of the same column, y 272..336.
		if (nextScene==12)
		{
			if (movingDown && (playerX - 32 >= 1056 && playerX - 32 < 1072
					|| (playerX - 32 + 16 > 1056 && playerX - 32 + 16 <= 1072))
					&& playerY - 32 < 336 && playerY - 32 + 32 >= 272)
			{
				/**位置不能继续下移*/
				movingDown = false;
				player.setSequence(1);
			} 
			else if (movingLeft && playerX - 32 <= 1072 && playerX - 32 + 16 > 1056
					&& ((playerY - 32 >= 272 && playerY - 32 < 336)
					|| (playerY - 32 + 16 >= 272 && playerY - 32 + 16 <= 336)
					|| (playerY - 32 + 32 > 272 && playerY - 32 + 32 <= 336)))
			{
				movingLeft = false;
				player.setSequence(5);
			} 
			else if (movingRight && playerX - 32 < 1072 && playerX - 32 + 16 >= 1056
					&& ((playerY - 32 >= 272 && playerY - 32 < 336)
					|| (playerY - 32 + 16 >= 272 && playerY - 32 + 16 <= 336)
					|| (playerY - 32 + 32 > 272 && playerY - 32 + 32 <= 336)))
			{
				movingRight = false;
				player.setSequence(5);
			}

		}
		// The y 224..288 gap between the bands blocks only until eventFlags[3] is set, which opens
		// the passage.
		if (nextScene==12 && !eventFlags[3])
		{
			if (movingLeft && playerX - 32 <= 1072 && playerX - 32 + 16 > 1056
					&& ((playerY - 32 >= 224 && playerY - 32 < 288)
					|| (playerY - 32 + 16 >= 224 && playerY - 32 + 16 <= 288)
					|| (playerY - 32 + 32 > 224 && playerY - 32 + 32 <= 288)))
			{
				movingLeft = false;
				player.setSequence(5);
			} 
			else if (movingRight && playerX - 32 < 1072 && playerX - 32 + 16 >= 1056
					&& ((playerY - 32 >= 224 && playerY - 32 < 288)
					|| (playerY - 32 + 16 >= 224 && playerY - 32 + 16 <= 288)
					|| (playerY - 32 + 32 > 224 && playerY - 32 + 32 <= 288)))
			{
				movingRight = false;
				player.setSequence(5);
			}
		}
		
		/**如果向下移动*/
		if(movingDown)
		{
			// Groups are walked by skipping obstacleCells[i][3] rows, so each group's first row
			// must hold a count of at least 1 or i never advances. Example: player (100,100) has
			// box x 68..84, y 68..100. An obstacle at tile (4,5) with size 32x16 covers x 64..96, y
			// 80..96. Then 68 lies in 64..96, 84 < 96 and 100 >= 80, so down is blocked.
			for(int i=0;i<obstacleCells.length;i+=obstacleCells[i][3])
			{
				/**循环障碍物列表*/
				for(int index=i;index<i+obstacleCells[i][3];++index)
				{
					if(((playerX - 32 >= obstacleCells[index][0] * 16
							&& playerX - 32 < obstacleCells[index][0] * 16 + obstacleSizes[obstacleCells[i][2]][0])
					|| playerX - 32 + 16 > obstacleCells[index][0] * 16
							&& playerX + 16 - 32 <= obstacleCells[index][0] * 16 + obstacleSizes[obstacleCells[i][2]][0])
					&& playerY - 32 + 16 < obstacleCells[index][1] * 16 + obstacleSizes[obstacleCells[i][2]][1]
					&& playerY - 32 + 32 >= obstacleCells[index][1] * 16)
					{
						/**则位置不能继续下移*/
						movingDown = false;
						player.setSequence(1);
					}
				}
			}
			// Enemy and actor checks run only while eventFlags[50] is set. Their 16-pixel boxes
			// start at npcX-40 and actorX[i]-40.
			if (eventFlags[50])
			{
				if ((playerX - 32 >= npcX - 24 - 16 && playerX - 32 < npcX - 24 - 16 + 16
						|| playerX - 32 + 16 > npcX - 24 - 16 && playerX - 32 + 16 <= npcX - 24 - 16 + 16)
						&& playerY - 32 + 32 >= npcY - 32 - 32 && playerY - 32 < npcY - 32 - 32)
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
			for (int i = 0; i < obstacleCells.length; i+=obstacleCells[i][3])
			{
				for (int index = i; index < i + obstacleCells[i][3]; index++)
				{
					if (((playerX - 32 >= obstacleCells[index][0] * 16
							&& playerX - 32 < obstacleCells[index][0] * 16 + obstacleSizes[obstacleCells[i][2]][0])
							|| playerX - 32 + 16 > obstacleCells[index][0] * 16
									&& playerX + 16 - 32 <= obstacleCells[index][0] * 16 + obstacleSizes[obstacleCells[i][2]][0])
							&& playerY - 32 + 16 <= obstacleCells[index][1] * 16 + obstacleSizes[obstacleCells[i][2]][1]
							&& playerY - 32 + 32 > obstacleCells[index][1] * 16)
					{
						/**则位置不能继续上移*/
						movingUp = false;
						player.setSequence(3);
					}
				}
			}

			if (eventFlags[50])
			{
				if ((playerX - 32 >= npcX - 32 - 8 && playerX - 32 < npcX - 32 - 8 + 16
						|| playerX - 32 + 16 > npcX - 32 - 8 && playerX - 32 + 16 <= npcX - 32 - 8 + 16)
						&& playerY - 32 <= npcY - 32 - 32 + 16 && playerY - 32 + 32 > npcY - 32 - 32)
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
			for (int i = 0; i < obstacleCells.length; i+=obstacleCells[i][3])
			{
				for (int index = i; index < i + obstacleCells[i][3]; index++)
				{
					if (playerX - 32 + 16 >= obstacleCells[index][0] * 16
							&& playerX - 32 < obstacleCells[index][0] * 16 + obstacleSizes[obstacleCells[i][2]][0]
							&& ((playerY - 32 + 16 >= obstacleCells[index][1] * 16
									&& playerY - 32 + 16 < obstacleCells[index][1] * 16 + obstacleSizes[obstacleCells[i][2]][1])
							|| playerY - 32 + 32 > obstacleCells[index][1] * 16
									&& playerY - 32 + 32 <= obstacleCells[index][1] * 16 + obstacleSizes[obstacleCells[i][2]][1]))
					{
						/**则位置不能继续右移*/
						movingRight = false;
						player.setSequence(5);
					}
				}
			}

			// Side checks compare the raw playerX and playerY (no -32) against boxes starting at
			// npcX-8 and npcY-32.
			if (eventFlags[50])
			{
				if ((playerY >= npcY - 32 && playerY < npcY - 32 + 16
						|| playerY + 16 >= npcY - 32 && playerY + 16 < npcY - 32 + 16
						|| playerY + 32 > npcY - 32 && playerY + 32 <= npcY - 32 + 16)
						&& playerX + 16 >= npcX - 8 && playerX < npcX - 8 + 16)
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
			for (int i = 0; i < obstacleCells.length; i+=obstacleCells[i][3])
			{
				for (int index = i; index < i + obstacleCells[i][3]; index++)
				{
					if (playerX - 32 + 16 > obstacleCells[index][0] * 16
							&& playerX - 32 <= obstacleCells[index][0] * 16 + obstacleSizes[obstacleCells[i][2]][0]
							&& ((playerY - 32 + 16 >= obstacleCells[index][1] * 16
									&& playerY - 32 + 16 < obstacleCells[index][1] * 16 + obstacleSizes[obstacleCells[i][2]][1])
							|| playerY - 32 + 32 > obstacleCells[index][1] * 16
									&& playerY - 32 + 32 <= obstacleCells[index][1] * 16 + obstacleSizes[obstacleCells[i][2]][1]))
					{
						/**则位置不能继续左移*/
						movingLeft = false;
						player.setSequence(5);
					}
				}
			}

			if (eventFlags[50])
			{
				if ((playerY >= npcY - 32 && playerY < npcY - 32 + 16
						|| playerY + 16 >= npcY - 32 && playerY + 16 < npcY - 32 + 16
						|| playerY + 32 > npcY - 32 && playerY + 32 <= npcY - 32 + 16)
						&& playerX <= npcX - 8 + 16 && playerX + 16 > npcX - 8)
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
		// The slider knob shifts right by musicSwitchX pixels.
		screenGraphics.fillRect(64+musicSwitchX,70,20,20);   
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
		// Bars are filled from 5 down to volumeSetting, so volumeSetting 1 fills all five bars and
		// volumeSetting 6 fills none.
		for(int i=5;i>=volumeSetting;i--)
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
	
	public final void drawPickupMessage(Graphics g,int x, int y)
	{ 
		g.setColor(0xffffff);
		// The first matching branch wins, so order matters. Broad catch-alls like "nextScene==11"
		// and the final "nextScene==6" must stay after the narrower tests for the same scene.
		if(flags[5])
		{  
			drawMessage("什么都没发生");
			return;   
		}  
		else if(nextScene==4&&roomMode==0&&focusIndex!=5&&isInRegion(64,80,48,52)&&isFacing(3))
		{        
			drawMessage("获得热水壶");   
		}	
		else if(nextScene==8&&roomMode==1&&truthCellVisits==2&&player.flip&&isInRegion(16,32,64,80)&&isFacing(5))
		{          
			drawMessage("获得电工手套");  
		}		
		else if(nextScene==4&&roomMode==0&&focusIndex==5)
		{    
			drawMessage("获得喷香的熟牛肉"); 
		}  
		else if(nextScene==4&&roomMode==0
				&&((!player.flip&&isInRegion(124,128,344,352)&&isFacing(5))
				||isInRegion(136,144,320,320)&&isFacing(1)))
		{        
			drawMessage("获得怀表");       
		}
		else if(nextScene==4&&roomMode==1)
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
		else if(nextScene==6&&isInRegion(96,112,48,52)&&isFacing(3))
		{        
			drawMessage("获得试剂瓶");       	 	 
		}
		else if(eventFlags[22]&&nextScene==6
				&&(isInRegion(16,24,48,48)||(isInRegion(32,36,32,40)&&player.flip&&isFacing(5))))
		{ 
			drawMessage("获得浓缩特殊试剂XL号"); 
		}   
		else if(nextScene==6&&(isInRegion(16,64,112,112)||(isInRegion(16,64,144,164)&&isFacing(3))))
		{				
			drawMessage("获得浓缩试剂1号"); 	
		}
		else if(nextScene==6&&(isInRegion(96,144,176,176)||(isInRegion(96,144,140,144)&&isFacing(1))))
		{        
			drawMessage("获得浓缩试剂2号");         
		}
		else if(nextScene==6&&(isInRegion(132,144,320,320)
				||(isInRegion(124,128,344,352)&&!player.flip&&isFacing(5))))    
		{      
			drawMessage("获得稀释试剂");       
		}
		else if(nextScene==6&&(isInRegion(96,144,192,192)||isInRegion(96,128,224,244)))
		{         
			drawMessage("获得稀释试剂2号");   
		}
		else if(nextScene==6&&(isInRegion(16,64,96,96)||(isInRegion(16,64,60,64)&&isFacing(1))))
		{      
			drawMessage("获得融锈剂");      
		}
		else if(nextScene==6&&isInRegion(16,32,316,320)&&isFacing(1))
		{   
			// The only branch with a side effect: it sets subPhase before showing the message.
			subPhase = 1;
			drawMessage("获得特殊清洗剂");
		}
		else if(nextScene==9&&isInRegion(32,40,124,128)&&isFacing(1))
		{	
			drawMessage("获得丢失的财务文件");      
		}
		else if(nextScene==6)	
		{    
			drawMessage("获得小钥匙");         
		}
		else if(nextScene==8&&wallBreach==100)                                           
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
	public final void drawYesNoDialog(Graphics g,int x, int y)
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
			drawBorderGrid(2,4, x,y, g);
			g.setColor(0, 182, 157);      
			g.fillRect(x+14+dialogOffsetX,y+6,19,20); 
			g.setColor(0xffffff);                                       
			drawOutlinedString(screenGraphics,"是",x+16,y+7,0xAB892E,0xffffff,20);      
			drawOutlinedString(screenGraphics,"否",x+32,y+7,0xAB892E,0xffffff,20);   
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
	
	public final void drawTalkMenu(Graphics graphics,int x, int y)
	{ 
		drawBorderGrid(5, 4, x, y, graphics);
		graphics.setColor(0, 182, 157); 
		// Options are 16 pixels apart, so talkMenuCursor values of 0, 16, 32 and 48 place the bar
		// on the four entries.
		graphics.fillRect(x+14, y+4+talkMenuCursor, 37, 18);  
		graphics.setColor(0xffffff);   
		graphics.drawString("对话", x+16+2, y+5, 20);   
		// The fight option is greyed until eventFlags[48] is set; the colour is reset to white
		// right after so later items stay white.
		if(!eventFlags[48])
		{ 
			graphics.setColor(0x225522);
		} 
		graphics.drawString("打架", x+16+2, y+5+16, 20);  
		graphics.setColor(0xffffff);
		graphics.drawString("物品", x+16+2, y+5+16+16, 20);
		graphics.drawString(STR_CANCEL, x+16+2, y+5+16+16+16, 20);  
	}

    /*
     * Draws the game's screens onto a shared static Graphics: two paged help screens, the main
     * menu, the two cursor icons, an interaction popup or dialog box chosen by interactMode, battle
     * sprite frames, gradient strips and centred message boxes. Every method draws through
     * screenGraphics or a passed Graphics and reads shared fields such as nextScene, roomMode,
     * flags, eventFlags, the camera, tile, player and scroll coordinates, and hitFrame.
     * screenGraphics, menuItems, flags, eventFlags, dialogText and fightImage must be assigned
     * before the drawing methods that use them run. Icon images load lazily on first draw, and
     * clearImageCache drops the cached images.
     */

    /**
     * Sets waitTimer to 20, draws the frame and scrolling background, then the labels for the
     * page chosen by helpPage.
     */
    public final void drawContactScreen() {
        waitTimer = 20;
        drawBorderGrid(14, 11, 0, 0, screenGraphics);
        drawIntroScroll(0, screenGraphics);
        screenGraphics.setClip(0, 0, SCREEN_W, SCREEN_H);
        screenGraphics.drawString(STR_CANCEL, 10, SCREEN_H - 22, 20);
        if (helpPage == 2) {
            screenGraphics.drawString("", SCREEN_W - FONT_CW * 3, SCREEN_H - 22, 20);
        }
        if (helpPage != 2) {
            screenGraphics.drawString("", SCREEN_W - FONT_CW * 3, SCREEN_H - 22, 20);

        } else {
            // x = (176 - 16*9) / 2 = 16, which centres a line nine characters wide.
            screenGraphics.drawString("555-0100", (176 - FONT_CW * 9) / 2, 78, 20);
            screenGraphics.drawString("\u5ba2\u670demail\uff1a", (176 - FONT_CW * 9) / 2, 100, 20);
            screenGraphics.drawString("support@service.example", (176 - FONT_CW * 9) / 2, 125, 20);
        }

        // 翻页提示箭头
        if (helpPage == 0) {
            // MIDP setColor(int) ignores the top byte, so the arrow colour is 0xED9808; this
            // triangle points down with its tip at y=200, and colour goes back to white
            // afterwards.
            screenGraphics.setColor(0x88ED9808);
            screenGraphics.fillTriangle(84, 194, 84 + 8, 194, 84 + 4, 200);
            screenGraphics.setColor(0xffffff);
        } else if (helpPage == 1) {
            screenGraphics.setColor(0x88ED9808);
            // Up-pointing arrow, with its base at y=190 and its tip at y=184.
            screenGraphics.fillTriangle(84, 194 - 4, 84 + 8, 194 - 4, 84 + 4, 190 - 6);
            screenGraphics.setColor(0xffffff);

            screenGraphics.setColor(0x88ED9808);
            screenGraphics.fillTriangle(84, 194, 84 + 8, 194, 84 + 4, 200);
            screenGraphics.setColor(0xffffff);
        } else if (helpPage == 2) {
            screenGraphics.setColor(0x88ED9808);
            screenGraphics.fillTriangle(84, 194 - 4, 84 + 8, 194 - 4, 84 + 4, 190 - 6);
            screenGraphics.setColor(0xffffff);
        }
    }

    /**
     * Same frame as drawContactScreen, but waitTimer is 10 and there are two pages chosen by
     * aboutSecondPage.
     */
    public final void drawServiceScreen() {
        waitTimer = 10;
        drawBorderGrid(14, 11, 0, 0, screenGraphics);
        drawIntroScroll(0, screenGraphics);
        screenGraphics.setClip(0, 0, SCREEN_W, SCREEN_H);

        screenGraphics.drawString(STR_CANCEL, 10, SCREEN_H - 22, 20);
        if (aboutSecondPage) {
            screenGraphics.drawString("", SCREEN_W - FONT_CW * 3, SCREEN_H - 22, 20);
        }

        if (!aboutSecondPage) {
            screenGraphics.drawString("", SCREEN_W - FONT_CW * 3, SCREEN_H - 22, 20);
            screenGraphics.drawString("555-0100", (176 - FONT_CW * 9) / 2, 140, 20);
        } else {
            // The second page draws its line at y = 140 - 102 = 38.
            screenGraphics.drawString("support@service.example", (176 - FONT_CW * 9) / 2, 140 - 102, 20);
        }
        if (!aboutSecondPage) {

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
        screenGraphics.fillRect(64, 56 + menuIndex - 2, 48, 20);

        if (nextScene > 0) {
            menuItems[0] = "\u8fd4\u3000\u56de";
            menuItems[3] = "\u4fdd\u3000\u5b58";
            menuItems[4] = "\u4e3b\u83dc\u5355";
            menuItems[5] = "\u5e2e\u3000\u52a9";
        } else {
            menuItems[0] = "\u5f00\u3000\u59cb";
            menuItems[3] = "\u5e2e\u3000\u52a9";
            menuItems[4] = "\u5173\u3000\u4e8e";
            menuItems[5] = "\u9000\u3000\u51fa";
        }


        // Six rows at y = 54 + 18*i, each at x = 48 + (80 - 48) / 2 = 64.
        for (int i = 0; i < 6; i++) {
            // Row 1 is drawn in the dim colours until flags[8] is set.
            if (!flags[8] && i == 1) {
                drawOutlinedString(screenGraphics, menuItems[i], 48 + (80 - FONT_CW * 3) / 2,
                        54 + i * 18, 0, 0x225522, 20);
            } else if ((!flags[6] && roomMode != 9
                    && (nextScene != 2 || roomMode != 4) && (nextScene != 7 || roomMode != 4) && (nextScene != 9 || roomMode != 4))
                    || i != 3 || menuItems[3] == "\u5e2e\u3000\u52a9") {
                // Row 3 uses the normal colours unless it holds the in-game label; then it is
                // dimmed when flags[6] is set, when roomMode is 9, or when roomMode is 4 in scenes
                // 2, 7 or 9; the literal compared is the one assigned only in the title branch.
                drawOutlinedString(screenGraphics, menuItems[i], 48 + (80 - FONT_CW * 3) / 2,
                        54 + i * 18, 0xab892e, 0xffffff, 20);
            } else {
                drawOutlinedString(screenGraphics, menuItems[i], 48 + (80 - FONT_CW * 3) / 2,
                        54 + i * 18, 0, 0x225522, 20);
            }
        }
    }

    public final void drawSelectIcon(Graphics g) {
        // 只在首次使用时加载图标图片

        try {
            // A failed load is swallowed and leaves the field null, so the next call tries again.
            if (selectIconImage == null) {
                selectIconImage = Image.createImage("/res/pic/36.png");
            }
        } catch (Exception e) {

        }

        g.setClip(0, 0, 176, 208);
        g.setColor(0xffff00);
        if (nextScene == 12 || nextScene == 2 || nextScene == 4 || nextScene == 6) {
            // Tile-relative placement, for example tileX=2 and cameraX=0 give playerX - 48 + 4.
            g.drawImage(selectIconImage, playerX - (tileX + 1) * 16 + cameraX + 4, playerY - (tileY + 1) * 16 + cameraY - 16, 20);
        } else {
            // Otherwise the icon is drawn 4 px right of and 16 px above the player, minus the
            // scroll offset.
            g.drawImage(selectIconImage, playerX + 4 - scrollX, playerY - 16 - scrollY, 20);
        }

    }

    public final void drawTargetIcon(Graphics g) {
        // 只在首次使用时加载图标图片

        try {
            if (GameCanvas.targetIconImage == null) {
                GameCanvas.targetIconImage = Image.createImage("/res/pic/38.png");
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
            g.drawImage(targetIconImage, playerX - (tileX + 1) * 16 + cameraX + 4, playerY - (tileY + 1) * 16 + cameraY - 16, 20);
        } else if (nextScene == 2 || nextScene == 4 || nextScene == 6) {
            // Example: tileX=-1 and cameraX=-16 give curPosX=-16, so x = playerX + 4 + 16 - 32 =
            // playerX - 12.
            g.drawImage(targetIconImage, playerX + 4 - curPosX - 32, playerY - 16 - curPosY - 32, 20);
        } else {
            g.drawImage(targetIconImage, playerX + 4 - scrollX, playerY - 16 - scrollY, 20);
        }
    }

    public final void drawInteractPopup(Graphics g, int gZ) {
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
                g.fillRect(tx - 2 + popupCursorX, ty - 2, 2 * FONT_CW + 4, FONT_CW + 4);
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
                drawInventoryScreen(g);
                break;
            default:
                break;
        }
    }

    // ======== Draw battle sprites ========

    public final void drawHitEffect(Graphics g, int characterIndex, int actionIndex, boolean dodgeAllowed) {
        Random dodgeRandom = new Random();

        // Math.abs(nextInt()) % 10 gives 0 to 9, so opponentStrength=3 triggers about 30% of the
        // time; the roll happens only on frame 0, with a charged opponentGauge and dodging allowed.
        if (opponentGauge > 13 && Math.abs(dodgeRandom.nextInt()) % 10 < opponentStrength && hitFrame == 0 && !eventFlags[75]
                && dodgeAllowed && opponentGauge >= 13) {
            opponentDodged = true;
            if (hitFrame == 0) {
                opponentGauge -= 13;
            }
        }

        int offsetX;
        int offsetY;

        // Character 2 is offset by (40,40) and everyone else by (5,43), so its clip window starts
        // at (90,90).
        if (characterIndex == 2) {
            offsetX = 40;
            offsetY = 40;
        } else {
            offsetX = 5;
            offsetY = 43;
        }

        if (characterIndex == 2) {
            if (dodgeFailed) {
                screenGraphics.setClip(0, 0, SCREEN_W, SCREEN_H);
                screenGraphics.setColor(0xff0000);

                // Anchor 0x14 is TOP|LEFT.
                screenGraphics.drawString("闪避失败", 80, 70, 0x14);
            } else if (attackFailed) {
                screenGraphics.setClip(0, 0, SCREEN_W, SCREEN_H);
                screenGraphics.setColor(0xff0000);
                screenGraphics.drawString("反击失败", 80, 70, 0x14);
            }

            if (hitFrame < 2) {
                // The clip window stays fixed, and moving the sheet's draw position picks which
                // part of fightImage shows through it.
                g.setClip(50 + offsetX, 50 + offsetY, 28, 25);
                g.drawImage(fightImage, 60 + offsetX, 33 + offsetY, 20);

            } else if (hitFrame >= 2 && hitFrame < 4) {
                g.setClip(50 + offsetX, 50 + offsetY, 28, 25);
                g.drawImage(fightImage, 33 + offsetX, 32 + offsetY, 20);

            } else if (hitFrame >= 4 && hitFrame < 6) {

                g.setClip(50 + offsetX, 50 + offsetY, 29, 28);
                g.drawImage(fightImage, 5 + offsetX, 33 + offsetY, 20);
                // Clearing here keeps the failure text visible through frames 0 to 5.
                dodgeFailed = false;
                attackFailed = false;
            }

        } else if (!opponentDodged) {
            // Once opponentDodged is set, characters other than 2 draw no frame; actionIndex 1
            // reuses character 2's frames, and other actions use a second set.
            if (actionIndex == 1) {
                if (hitFrame < 2) {
                    g.setClip(50 + offsetX, 50 + offsetY, 28, 25);
                    g.drawImage(fightImage, 60 + offsetX, 33 + offsetY, 20);

                } else if (hitFrame >= 2 && hitFrame < 4) {
                    g.setClip(50 + offsetX, 50 + offsetY, 28, 25);
                    g.drawImage(fightImage, 33 + offsetX, 32 + offsetY, 20);
                } else if (hitFrame >= 4 && hitFrame < 6) {
                    g.setClip(50 + offsetX, 50 + offsetY, 29, 28);
                    g.drawImage(fightImage, 5 + offsetX, 33 + offsetY, 20);
                }
            } else {
                if (hitFrame < 2) {
                    g.setClip(50 + offsetX, 50 + offsetY, 24, 29);
                    g.drawImage(fightImage, 49 + offsetX, 52 + offsetY, 20);

                } else if (hitFrame >= 2 && hitFrame < 4) {

                    g.setClip(50 + offsetX, 50 + offsetY, 24, 21);
                    g.drawImage(fightImage, 28 + offsetX, 50 + offsetY, 20);
                } else if (hitFrame >= 4 && hitFrame < 6) {
                    g.setClip(50 + offsetX, 50 + offsetY, 23, 17);
                    g.drawImage(fightImage, 6 + offsetX, 50 + offsetY, 20);
                }
            }
        }


        // Restores the full-screen clip so later drawing is not cut to the sprite window.
        g.setClip(0, 0, 176, 208);

    }


    /**
     * Draws 2-px-wide vertical columns from y=top to top+stripHeight, starting at x=edgeX; each
     * colour component steps by colorStep per column from the start value and is capped at the
     * max value by Math.min, so values must stay within 0 to 255 for setColor.
     */
    public final void drawGradientStrip(int maxRed, int maxGreen, int maxBlue, int startRed, int startGreen, int startBlue, Graphics g, int colorStep, int stripLength, int stripHeight, int edgeX, int top, boolean fromLeft) {
        if (fromLeft) {
            // The left side draws stripLength/2+1 columns; for example, stripLength=10 and edgeX=0
            // fill x=0 through 11.
            for (int j = 0; j <= stripLength / 2; ++j) {
                g.setColor(Math.min(maxRed, startRed + j * colorStep), Math.min(maxGreen, startGreen + j * colorStep), Math.min(maxBlue, startBlue + j * colorStep));

                int sx = j * 2 + edgeX;
                int ey = top + stripHeight;
                g.drawLine(sx, top, sx, ey);

                sx++;
                g.drawLine(sx, top, sx, ey);
            }
        } else {
            for (int j = 0; j < stripLength / 2; ++j) {
                g.setColor(Math.min(maxRed, startRed + j * colorStep), Math.min(maxGreen, startGreen + j * colorStep), Math.min(maxBlue, startBlue + j * colorStep));

                // The right side mirrors from 176: j=0 fills x=176-edgeX and 175-edgeX, and it draws
                // stripLength/2 columns.
                int sx = 176 - (j * 2 + edgeX);
                int ey = top + stripHeight;
                g.drawLine(sx, top, sx, ey);

                sx--;
                g.drawLine(sx, top, sx, ey);
            }
        }
    }

    public final void drawMessageBox(String msg, int outlineColor, int fillColor) {
        screenGraphics.setColor(0xffffff);
        // Up to six characters fit on one line; a four-character message is centred at x =
        // (176-64)/2 = 56 and y = 94.
        if (msg.length() < 7) {
            drawBorderGrid(2, 7, (SCREEN_W - 112) / 2, (SCREEN_H - 32) / 2, screenGraphics);
            drawOutlinedString(screenGraphics, msg, (SCREEN_W - msg.length() * FONT_CW) / 2,
                    (SCREEN_H - FONT_CW) / 2, outlineColor, fillColor, 20);
        } else {
            // 超过六个字时分两行显示
            drawBorderGrid(4, 7, (SCREEN_W - 112) / 2, (SCREEN_H - 64) / 2, screenGraphics);
            // With the two-line layout, the first line is at y = (204-50)/2 = 77 and the second at
            // 77+34 = 111, holding everything after the sixth character.
            drawOutlinedString(screenGraphics, msg.substring(0, 6), (SCREEN_W - 6 * FONT_CW) / 2, (SCREEN_H - (FONT_CW * 2 + FONT_CH)) / 2, outlineColor, fillColor, 20);
            drawOutlinedString(screenGraphics, msg.substring(6, msg.length()), (SCREEN_W - 6 * FONT_CW) / 2, (SCREEN_H - (FONT_CW * 2 + FONT_CH)) / 2 + FONT_CW + FONT_CH, outlineColor, fillColor, 20);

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

    /*
     * Runs one frame of a two-sided fight screen. Each call frees unrelated images, loads the fight
     * art, draws the command menu, two HP bars and two gauges, then advances the gauge timers and
     * whichever attack, dodge or counter sequence is under way. All progress is kept in fields and in
     * eventFlags 72 to 80, so the method must be called once per frame and each call continues where
     * the last one stopped. Gauges refill on wall-clock intervals, while attack sequences advance one
     * step per call and apply damage on a chosen frame. Clearing eventFlags[76] makes the next call
     * restart the fight from full bars.
     */
    

    // Draws the fight screen and advances the fight by one frame.
    public final void paintBattle(Graphics g, int i, int i1, int i2, int i3, int i4, int i5) {
        // Outside scene 7, sprites 0 and 10 are dropped along with 12, 13 and the overlay, which
        // frees memory before the fight art loads.
        if(nextScene != 7) {
            if(GameAssets.sprites[0] != null) {
                GameAssets.sprites[0] = null;
            }

            if(GameAssets.sprites[10] != null) {
                GameAssets.sprites[10] = null;
            }
        }

        if(GameAssets.sprites[12] != null) {
            GameAssets.sprites[12] = null;
        }

        if(GameAssets.sprites[13] != null) {
            GameAssets.sprites[13] = null;
        }

        if(itemIconImage != null) {
            itemIconImage = null;
        }

        clearImageCache();
        System.gc();

        try {
            if(GameAssets.sprites[18] == null) {
                // The fight art is loaded only when missing, so after the first frame this block
                // costs nothing.
                GameAssets.sprites[18] = Image.createImage("/res/pic/18.png");
            }

            if(GameAssets.sprites[19] == null) {
                // Slot 19 shares the same image object as slot 18 rather than loading it again.
                GameAssets.sprites[19] = GameAssets.sprites[18];
            }

            if(fightImage == null) {
                fightImage = Image.createImage("/res/pic/35.png");
            }
        } catch (Exception e1) {
            // A load failure is only logged, and drawing continues with whatever images are
            // present.
            System.out.println("v600---1");
        }

        // These two flags skip the whole fight frame, but only after the image freeing and loading
        // above have already run.
        if(flags[4] || flags[7]) {
            return;
        }
         // Seeded from the clock on every call. It supplies the dodge and counter chances and the
         // damage spread.
         Random random = new Random(System.currentTimeMillis());
        hovering = false;
        // Runs on the first call, and again after command 2 clears flag 76. It sets both HP values
        // to 75, both gauges to 0, and clears every sequence flag.
        if(!eventFlags[76]){
        	playerActionSprite.setSequence(2);
            opponentSprite.setSequence(2);
            playerHp = 75;
            opponentHp = 75;
            playerGauge = 0;
            opponentGauge = 0;
            

            commandCursorY = 9;
            opponentAttacking = false;
            dodgeUsed = false;
            actionPending = false;
            opponentStanding = true;
            playerStanding = true;
            eventFlags[72] = false;
            eventFlags[73] = false;
            eventFlags[74] = false;
            eventFlags[75] = false;
            eventFlags[77] = false;
            eventFlags[78] = false;
            eventFlags[79] = false;
        }
        
             eventFlags[76] = true;
             //Reset the clip and draw the frame
            g.setClip(0, 0, 176, 208);
            this.drawBorderGrid(3, 4, 110, 2, g);
            
            g.setClip(0, 0, 176, 208);

            /**攻击/技能菜单**/
            g.setColor(0, 182, 157);
            // The highlight box sits behind whichever of the two rows commandCursorY points at.
            g.fillRect(120, commandCursorY, 45, 16);
            g.setColor(16777215);
            g.drawString("攻击", 127, 8, 20);
            g.drawString("技能", 127, 24, 20);
            g.setColor(16777215);
            if(commandCursorY == 25) {
                this.drawBorderGrid(2, 7, 0, 18, g);
                g.setClip(0, 0, 176, 208);
                g.setColor(0, 182, 157);
                // The highlight x comes from commandCursorX, so moving the submenu cursor only
                // changes commandCursorX.
                g.fillRect(commandCursorX, 27, 18 + charWidth, 18);
                g.setColor(16777215);
                g.drawString("重拳", 10, 27, 20);
                g.drawString("反击", 76, 27, 20);
                g.drawString("闪避", 43, 27, 20);
                
            }
            g.setColor(16777215);


            /**HP bars**/
           g.fillRect(0, 198, 75, 6);
           g.fillRect(101, 198, 75,6);
           // Both HP strips share identical geometry and differ only in the value and the side
           // flag passed.
           this.drawGradientStrip(255, 255, 0, 256, 0, 256, screenGraphics, 9, opponentHp, 6, 0, 198, true);
           this.drawGradientStrip(255, 255, 0, 256, 0, 256, screenGraphics, 9, playerHp, 6, 0, 198, false);
            g.setColor(16777215);
           /**gauge bars**/
            g.fillRect(0, 188, 52,6);
            g.fillRect(124, 188, 52,6);
            g.setColor(16776960);
            // Makes the left gauge border red on every third frame while opponentWindup is between
            // 1 and 9.
            if(frameTicks % 3L == 0L) {
                if(opponentWindup > 0 && opponentWindup < 10) {
                    g.setColor(16711680);
                }
              
            }
            g.drawRect(0, 187, 54, 8);
            g.setColor(16777215);
            this.drawGradientStrip(0, 255, 255, 256, 0, 256, screenGraphics, 15, opponentGauge, 6, 0, 188, true);
           this.drawGradientStrip(0, 255, 255, 256, 0, 256, screenGraphics, 15, playerGauge, 6, 0, 188, false);
            g.setColor(16776960);
            g.drawRect(0, 198, 75, 6);
            g.drawRect(101, 198, 75, 6);
            now = System.currentTimeMillis();
            // Once per second the right gauge gains 13, so from empty it is full after four ticks:
            // 13, 26, 39, 52. It is clamped to 52 and flag 77 marks it full. While a command
            // resolves or a sequence runs, the gauge neither grows nor is clamped.
            if(now - playerGaugeTime >= 1000L) {
                if(playerGauge < 52 && !opponentAttacking && !eventFlags[72] && !actionPending) {
                    playerGauge = (byte)(playerGauge + 13);
                    eventFlags[77] = false;
                } else if(playerGauge >= 52) {
                    eventFlags[77] = true;
                    playerGauge = 52;
                }

                playerGaugeTime =now;
            }


            // The full right gauge flashes red on 7 of every 16 frames, but not while a command is
            // resolving.
            if(frameTicks % 16L > 8L && eventFlags[77] && !eventFlags[72]) {
            	g.setColor(16711680);
            }

            g.drawRect(124, 188, 52, 6);
            g.setColor(16776960);

            // Every 900 ms the left gauge gains 10 while idle, so from empty it goes 10, 20, 30,
            // 40, 50, then 60 clamped to 52. The clamp and flag 78 are checked on every tick, even
            // when nothing was added.
            if(now - opponentGaugeTime >= 900L) {
                if(!actionPending && opponentStanding && playerStanding && !opponentAttacking) {
                    opponentGauge = (byte)(opponentGauge + 10);
                }

                if(opponentGauge < 52) {
                    eventFlags[78] = false;
                } else {
                    eventFlags[78] = true;
                    opponentGauge = 52;
                }

                opponentGaugeTime = now;
            }

            if(frameTicks % 16L > 8L && eventFlags[78]) {
            	g.setColor(16711680);
            }

            g.drawRect(0, 188, 52, 6);
          
           screenGraphics.setClip(0, 0, screenWidth, screenHeight);
           // playerActionSprite is mirrored and drawn at x 108, facing opponentSprite at x 68.
           playerActionSprite.flip = true;
           playerActionSprite.setPosition(108, 134);
           opponentSprite.setPosition(68, opponentHp > 0 ? 134 : 129);
           playerActionSprite.draw();
           opponentSprite.draw();
           // Command 4 costs 26 from the right gauge and adds 3 to attackBonus. It then has a
           // one-in-three chance of arming the dodge through flag 74, otherwise it sets
           // dodgeFailed. Setting dodgeUsed blocks both the cost and the roll until the
           // sequence ends.
           if(battleCommand == 4 && actionPending) {
                eventFlags[72] = true;
                attackBonus = 3;
                actionPending = false;
                if(!dodgeUsed) {
                    playerGauge = (byte)(playerGauge - 26);
                }

                if(Math.abs(random.nextInt()) % 3 == 0 && !dodgeUsed) {
                    eventFlags[74] = true;
                    eventFlags[75] = false;
                } else {
                    dodgeFailed = true;
                }

                dodgeUsed = true;
            } else if(battleCommand == 3 && actionPending) {
                eventFlags[72] = true;
                actionPending = false;
                playerGauge = (byte)(playerGauge - 52);
                if(Math.abs(random.nextInt()) % 2 == 0) {
                    eventFlags[75] = true;
                    eventFlags[74] = false;
                } else {
                    attackFailed = true;
                }
            }

            // Once the left gauge passes 26, its side locks in an attack. After more than 15 such
            // frames it pays 26, or 39 when frameTicks % 20 is above 7 and 13 are left after
            // the 26. For example 52 becomes 26 or 13, and 30 becomes 4, which drops below 27 and
            // ends this block while the lock stays on.
            if(opponentGauge > 26 && !actionPending) {
                opponentAttacking = true;
                if(opponentWindup > 15) {
                    opponentSprite.setSequence(0);
                    opponentGauge = (byte)(opponentGauge - 26);
                    if(frameTicks % 20L > 7L && opponentGauge >= 13) {
                        opponentGauge = (byte)(opponentGauge - 13);
                    }
                }

               ++opponentWindup;
            }
            
            if(actionPending && !opponentAttacking && !eventFlags[74] && !eventFlags[75]) {
                switch(battleCommand) {
                case 0:
                    // playerActionSprite is restarted when its animation ends, and its frame 2 is
                    // the impact frame. Until that frame, hitFrame stays at 0.
                    if(playerActionSprite.finished) {
                        playerActionSprite.setSequence(2);
                    }

                    if(playerActionSprite.frameIndex == 2) {
                        eventFlags[80] = true;
                    }

                    if(opponentHp > 0) {
                        if(!eventFlags[80]) {
                            hitFrame = 0;
                            break;
                        }

                        this.drawHitEffect( screenGraphics, 1, 1, true);
                        if(hitFrame == 0 && !opponentDodged) {
                            // Damage is applied on the first impact frame only: 5 to 7 plus
                            // attackBonus and attackBoost. For example 5 + 1 + 3 + 0 = 9 right
                            // after a dodge attempt. No damage is applied when opponentDodged is
                            // set; the dodge text shows instead.
                            opponentHp = (byte)(opponentHp - (5 + Math.abs(random.nextInt()) % 3 + attackBonus + attackBoost));
                        }

                        opponentSprite.setSequence(6);
                        ++hitFrame;
                        if(opponentDodged) {
                            opponentSprite.setSequence(4);
                            screenGraphics.setColor(16776960);
                            screenGraphics.drawString("闪避", 56, 70, 20);
                        }

                        // After six impact frames the strike ends, and the bonus from command 4 is
                        // used up.
                        if(hitFrame == 6) {
                            opponentDodged = false;
                            hitFrame = 0;
                            eventFlags[80] = false;
                            opponentSprite.setSequence(2);
                            actionPending = false;
                           attackBonus = 0;
                        }
                    } else {
                        // With opponentHp at zero, opponentSprite drops to y 129 in sequence 5.
                        // Clearing opponentStanding stops opponentSprite from returning to idle at
                        // the end of the frame.
                        opponentStanding = false;
                        hitFrame = 0;
                        eventFlags[80] = false;
                        actionPending = false;
                       attackBonus = 0;
                        playerActionSprite.setSequence(2);
                        opponentSprite.setPosition(68, 129);
                        opponentSprite.setSequence(5);
                    }
                    break;
                
               
                case 1:
                    if(playerActionSprite.finished) {
                        playerActionSprite.setSequence(2);
                    }

                    // Same flow as case 0, but impact comes on frame 6 and the damage is 10 to 16
                    // plus attackBonus and attackBoost.
                    if(playerActionSprite.frameIndex == 6) {
                        eventFlags[80] = true;
                    }

                    if(opponentHp > 0) {
                        if(!eventFlags[80]) {
                            hitFrame = 0;
                            break;
                        }

                        drawHitEffect( screenGraphics, 1, 2, true);
                        if(hitFrame == 0 && !opponentDodged) {
                            opponentHp = (byte)(opponentHp - (10 + Math.abs(random.nextInt()) % 7 + attackBonus + attackBoost));
                        }

                        opponentSprite.setSequence(6);
                        if(opponentDodged) {
                            opponentSprite.setSequence(4);
                            screenGraphics.setColor(16776960);
                            screenGraphics.drawString("闪避", 56, 70, 20);
                        }

                        ++hitFrame;
                        if(hitFrame == 6) {
                            opponentDodged = false;
                            hitFrame = 0;
                            eventFlags[80] = false;
                            opponentSprite.setSequence(2);
                            actionPending = false;
                            attackBonus = 0;
                        }
                    } else {
                        playerActionSprite.setSequence(2);
                        opponentStanding = false;
                        hitFrame = 0;
                        eventFlags[80] = false;
                        actionPending = false;
                       attackBonus = 0;
                        opponentSprite.setPosition(68, 129);
                        opponentSprite.setSequence(5);
                    }
                    break;
                case 2:
                    // Clearing flag 76 makes the next call reset the whole fight.
                    fightActive = false;
                    battleCommand = -1;
                    eventFlags[76] = false;
                }
                
            } else if(opponentAttacking && !actionPending && !eventFlags[74] && !eventFlags[75]) {
                // The locked-in attack from the left gauge: opponentSprite frame 2 is its impact
                // frame, and until then hitFrame stays at -1.
                if(opponentSprite.finished) {
                    opponentSprite.setSequence(2);
                }

                if(opponentSprite.frameIndex == 2) {
                    eventFlags[79] = true;
                }

                if(playerHp > 0) {
                    if(!eventFlags[79]) {
                        hitFrame = -1;
                    } else {
                        ++hitFrame;
                        if(hitFrame == 0) {
                            // Damage lands when hitFrame first reaches 0: 5 + 2 × opponentStrength
                            // + 0..6 − attackBonus. For example, with opponentStrength 1, a roll of
                            // 3 and attackBonus 3, that is 5 + 2 + 3 − 3 = 7.
                            playerHp = (byte)(playerHp - (5 + opponentStrength * 2 + Math.abs(random.nextInt()) % 7 - attackBonus));
                        }

                        playerActionSprite.setSequence(8);
                        drawHitEffect( screenGraphics, 2, 1, false);
                        // The sequence spans hitFrame 0 to 6, then unlocks both gauges and clears
                        // the combo state.
                        if(hitFrame >= 6) {
                            eventFlags[79] = false;
                            playerActionSprite.setSequence(2);
                            opponentAttacking = false;
                            dodgeUsed = false;
                            opponentWindup = 0;
                            hitFrame = -1;
                            eventFlags[72] = false;
                        }
                    }
                } else {
                    // When playerHp is exhausted, playerActionSprite switches to sequence 7 and the
                    // left gauge is set to 26. Clearing playerStanding keeps that gauge from
                    // charging and playerActionSprite from returning to idle.
                    playerStanding = false;
                    eventFlags[79] = false;
                    opponentAttacking = false;
                    dodgeUsed = false;
                    opponentWindup = 0;
                    hitFrame = -1;
                    playerActionSprite.setSequence(7);
                    opponentSprite.setSequence(2);
                    opponentGauge = 26;
                    eventFlags[72] = false;
                }

            } else if(eventFlags[74] && !eventFlags[75] && opponentAttacking) {
                // Dodge sequence: it waits for opponentSprite frame 2, then shows the dodge text
                // for seven frames. When it ends, the right gauge gets back the 26 that command 4
                // cost. If playerHp is already zero, this branch does nothing, and the lock stays
                // on.
                if(opponentSprite.finished) {
                    opponentSprite.setSequence(2);
                }

                if(opponentSprite.frameIndex == 2) {
                    eventFlags[79] = true;
                }

                if(playerHp > 0) {
                    if(!eventFlags[79]) {
                        hitFrame = -1;
                    } else {
                        ++hitFrame;
                        playerActionSprite.setSequence(6);
                        
                        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                        screenGraphics.setColor(16776960);
                        screenGraphics.drawString("闪避成功", 80, 70, 20);
                        if(hitFrame >= 6) {
                            eventFlags[72] = false;
                             playerGauge = (byte)(playerGauge + 26);
                            eventFlags[79] = false;
                            playerActionSprite.setSequence(2);
                            opponentAttacking = false;
                            dodgeUsed = false;
                            opponentWindup = 0;
                            hitFrame = -1;
                            eventFlags[74] = false;
                        }
                    }
                }

            } else if(eventFlags[75] && !eventFlags[74] && opponentAttacking) {
                if(opponentSprite.finished) {
                    opponentSprite.setSequence(2);
                }

                if(playerActionSprite.finished) {
                    playerActionSprite.setSequence(2);
                }

                // Counter sequence: reaching opponentSprite frame 2 arms flag 79 and resets
                // hitFrame, and counterFrame counts from there.
                if(opponentSprite.frameIndex == 2) {
                    eventFlags[79] = true;
                    hitFrame = 0;
                }

                if(opponentHp > 0) {
                    if(!eventFlags[79]) {
                        counterFrame = -1;
                    } else {
                        ++counterFrame;
                        // During the first four frames only the dodge text shows.
                        if(counterFrame >= 0 && counterFrame <= 3) {
                        	screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                            playerActionSprite.setSequence(6);
                            screenGraphics.setColor(16776960);
                            screenGraphics.drawString("闪避成功", 80, 70, 20);
                        } else if(counterFrame > 3 && counterFrame <= 23) {
                            // From frame 4 to 23, playerActionSprite plays sequence 1 and the right
                            // gauge is held at 52. Once playerActionSprite reaches frame 5, the
                            // counter blow lands. It costs opponentHp 5 + attackBoost, applied when
                            // hitFrame first reaches 1.
                            if(counterFrame == 4) {
                                playerActionSprite.setSequence(1);
                            }

                            playerGauge = 52;
                            screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                            screenGraphics.setColor(16711935);
                            screenGraphics.drawString("反击成功", 80, 70, 20);
                            if(playerActionSprite.frameIndex >= 5) {
                                eventFlags[73] = true;
                            }

                            if(eventFlags[73]) {
                                opponentSprite.setSequence(6);
                                this.drawHitEffect( screenGraphics, 1, 1, false);
                                ++hitFrame;
                                if(hitFrame == 1) {
                                    opponentHp = (byte)(opponentHp - (5 + attackBoost));
                                }
                            }

                            // Frame 23 ends the counter and unlocks both gauges.
                            if(counterFrame == 23) {
                                eventFlags[72] = false;
                                eventFlags[73] = false;
                                counterFrame = -1;
                                eventFlags[75] = false;
                                hitFrame = 0;
                                eventFlags[79] = false;
                                opponentAttacking = false;
                                dodgeUsed = false;
                                opponentWindup = 0;
                                opponentSprite.setSequence(2);
                            }
                        }
                    }
                } else {
                    // If opponentHp is already zero, the counter is cancelled, opponentSprite shows
                    // sequence 5 and the right gauge loses 26.
                    eventFlags[72] = false;
                    counterFrame = -1;
                    eventFlags[75] = false;
                    hitFrame = 0;
                    eventFlags[79] = false;
                    opponentAttacking = false;
                    dodgeUsed = false;
                    opponentWindup = 0;
                    opponentStanding = false;
                    playerActionSprite.setSequence(2);
                    opponentSprite.setSequence(5);
                     playerGauge = (byte)(playerGauge - 26);
                }

            }

            // Idle return: each finished animation goes back to sequence 2 unless its side's
            // playerStanding or opponentStanding flag has been cleared.
            if(playerActionSprite.finished && playerStanding) {
                playerActionSprite.setSequence(2);
            }

            if(opponentSprite.finished && opponentStanding) {
                opponentSprite.setSequence(2);
            }

            
            g.setClip(0, 0, 176, 208);
        
        return;
   
    }

    /*
     * Draws an inventory screen and settles pending combine and use requests in a single pass of
     * drawInventoryScreen. It builds a frame from tiles cut out of one background image, can show a
     * four-command bar, and shows up to three owned item icons taken from a sprite sheet. It also
     * shows the focused item's name and count, and its description when dragging is set. After that it
     * checks a combine pair and then a use request against the scene number, player position and
     * stage, and updates item states, counts and flags. The static flag arrays and text buffers are
     * shared state. Every array and screenGraphics must be set up before the first call, because
     * nothing here checks them for null.
     *
     * Instance fields hold inventory and interaction state that drawInventoryScreen reads and rewrites on each
     * frame. Static fields hold images, text buffers and flag arrays that are the same for every
     * instance.
     */

  /**
   * Paints everything in a fixed order: frame, command bar, arrows, icons, name, count and
   * description, then combine and use results, then phase messages. Later steps draw over earlier
   * ones, so a result box always sits above the inventory. Each call can also consume or grant
   * items, which makes the method mutate state as well as paint.
   */
  public final void drawInventoryScreen(Graphics g) {
    try {
      // A failed load is ignored. The field stays null, so the next call tries again.
      if (inventoryFrameImage == null) {
        inventoryFrameImage = Image.createImage("/res/pic/5.png");
      }
    } catch (Exception exception) {
    }
    clearImageCache();
    // Clears the whole screen to black before anything is drawn.
    g.setClip(0, 0, screenWidth, screenHeight);
    g.setColor(0);
    g.fillRect(0, 0, screenWidth, screenHeight);
    // Frames the top band. The same call with y set to screenHeight - 32 frames the bottom item
    // strip.
    drawBorderGrid(2, 0xb, 0, 0, g);
    // Draws the command bar, with labels meaning use, investigate, combine and cancel. They sit 41
    // pixels apart, and the highlight at cursorPos is drawn under them first.
    if (eventFlags[71]) {
      g.setColor(0xffff);
      g.fillRect(cursorPos, 8, 39, 20);
      g.setColor(16777215);
      g.drawString("使用", 13, 9, 20);
      g.drawString("调查", 54, 9, 20);
      g.drawString("组合", 95, 9, 20);
      g.drawString(STR_CANCEL, 136, 9, 20);
    }
    g.setColor(0xffffff);
    int i = 0;
    // Each tile is cut out by clipping a window and drawing the whole image offset, so the window
    // shows source pixel (clipX - drawX, clipY - drawY). Here, a clip at (0,32) with the image
    // drawn at (-48,32) shows source (48,0).
    screenGraphics.setClip(0, 32, 16, 16);
    screenGraphics.drawImage(inventoryFrameImage, -48, 32, 0x14);
    screenGraphics.setClip(16, 32, 16, 16);
    screenGraphics.drawImage(inventoryFrameImage, -48, 32, 0x14);
    // For column x = (2+i)*16 the image is drawn at x - 64, so every column repeats the same 16 by
    // 5 strip from source (64,6).
    for(i = 0; i < 7; ++i) {
      screenGraphics.setClip((2 + i) * 16, 38, 16, 5);
      screenGraphics.drawImage(inventoryFrameImage, -64 + (2 + i) * 16, 32, 0x14);
    }
    screenGraphics.setClip(144, 32, 16, 16);
    screenGraphics.drawImage(inventoryFrameImage, 80, 16, 0x14);
    screenGraphics.setClip(160, 32, 16, 16);
    screenGraphics.drawImage(inventoryFrameImage, 112, 0, 0x14);
    screenGraphics.setClip(159, 48, 16, 16);
    screenGraphics.drawImage(inventoryFrameImage, 95, 16, 0x14);
    // The right edge clip at x 164 uses a draw y that is always the clip y minus 32. Every segment
    // therefore repeats source (69,32), five pixels wide.
    for(i = 0; i < 8; ++i) {
      screenGraphics.setClip(164, (2 + i) * 16 + 32, 5, 16);
      screenGraphics.drawImage(inventoryFrameImage, 95, -32 + (2 + i) * 16 + 32, 0x14);
    }
    screenGraphics.setClip(0, 48, 16, 16);
    screenGraphics.drawImage(inventoryFrameImage, -48, 32, 0x14);
    // Left edge: a clip at x 7 with the image at -48 and a y offset of -16 repeats a 6-pixel strip
    // from source (55,16).
    for(i = 0; i < 8; ++i) {
      screenGraphics.setClip(7, (2 + i) * 16 + 32, 6, 16);
      screenGraphics.drawImage(inventoryFrameImage, -48, -16 + (2 + i) * 16 + 32, 0x14);
    }
    // The bottom edge repeats source (64,6) across eleven columns at y 178.
    for(i = 0; i < 11; ++i) {
      screenGraphics.setClip(i * 16, 178, 16, 5);
      screenGraphics.drawImage(inventoryFrameImage, -64 + i * 16, 172, 0x14);
    }
    screenGraphics.setClip(0, 0, screenWidth, screenHeight);
    screenGraphics.setColor(0);
    // These black fills mask the frame corners and the strip below the bottom edge.
    screenGraphics.fillRect(0, 170, 7, 20);
    screenGraphics.fillRect(169, 170, 8, 20);
    screenGraphics.fillRect(0, 182, 176, 6);
    drawBorderGrid(2, 0xb, 0, screenHeight - 32, g);
    // arrow hints when more items lie to the right or left
    for(i = focusIndex + 1; i < counts.length; ++i) {
      // A right arrow is drawn only if some later item has a positive count. The break stops the
      // scan at the first one. With focusIndex at -1, the scan covers the whole array.
      if (counts[i] > 0) {
        screenGraphics.setColor(-1997694968);
        screenGraphics.fillTriangle(151, screenHeight - 32 + 5 + 5, 151 + 10, screenHeight - 32 + 5 + 5 + 5, 151, screenHeight - 32 + 5 + 5 + 5 + 5);
        screenGraphics.setColor(16777215);
        break;
      }
    }
    // Mirror of the scan above: the first earlier item with a count draws a left-pointing arrow at
    // x 15 to 25. With focusIndex at 0 or -1, the loop body never runs.
    for(i = focusIndex - 1; i > -1; --i) {
      if (counts[i] > 0) {
        screenGraphics.setColor(-1997694968);
        screenGraphics.fillTriangle(25, screenHeight - 32 + 5 + 5, 25 - 10, screenHeight - 32 + 5 + 5 + 5, 25, screenHeight - 32 + 5 + 5 + 5 + 5);


        screenGraphics.setColor(16777215);
        break;
      }
    }
    // The first slot's border is yellow by default, red under eventFlags[69] and green under
    // eventFlags[55]. Green wins when both flags are set because it is applied last.
    screenGraphics.setColor(0xffff00);
    screenGraphics.setClip(0, 0, screenWidth, screenHeight);
    if (eventFlags[69]) {
      screenGraphics.setColor(0xff0000);
    }
    if (eventFlags[55]) {
      screenGraphics.setColor(65280);
    }
    // The 38 by 24 rectangle sits inside the first 42-pixel slot, which starts at x 25.
    screenGraphics.drawRect(27, screenHeight - 28, 38, 24);
    if (firstFrame) {
      firstFrame = false;
      messageText=null;
      dialogText=null;
      try {
        // Overwrites the icon rows for items 40, 41 and 42 and zeroes row 0. An index error is
        // logged and the rest of the first-frame setup still runs.
        itemInfo[0][0] = 0; itemInfo[0][1] = 0; itemInfo[0][2] = 0; itemInfo[0][3] = 0;
        itemInfo[41][0] = 94; itemInfo[41][1] = 15; itemInfo[41][2] = 9; itemInfo[41][3] = 14;
        itemInfo[42][0] = 43; itemInfo[42][1] = 17; itemInfo[42][2] = 18; itemInfo[42][3] = 21;
        itemInfo[43][0] = 89; itemInfo[43][1] = 74; itemInfo[43][2] = 16; itemInfo[43][3] = 23;
      } catch (Exception e) {
        e.printStackTrace();
        System.out.println("13");
      }




      // Focus goes to the lowest owned index. If nothing is owned, focusIndex keeps its previous
      // value.
      for (i = 0; i < 48;++i)
      {
        if (objectStates[i] == 1)
        {
          focusIndex = i;
          break;
        }
      }
    }
    int shownCount = 0;
    try {
      if (itemIconImage == null) {
        itemIconImage = Image.createImage("/res/pic/8.png");
      }
    } catch (Exception e) {
      System.out.println("v600---1");
    }

    // draw up to three owned items starting at the focused one
    int item;
    // Walks forward from focusIndex and draws owned items into slots 42 pixels apart, centred in a
    // 42 by 32 cell. For row 42 (18 by 21 at sheet 43,17) in slot 0 on this screen, the clip is x
    // = 12+25 = 37, y = 5+172 = 177. Drawing the sheet at (37-43, 177-17) puts the icon inside
    // that clip.
    for(item = focusIndex; item < 48 && focusIndex >= 0; ++item) {
      if (objectStates[item] == 1 && shownCount < 3) {
        screenGraphics.setClip((42 - itemInfo[item + 1][2]) / 2 + 25 + shownCount * 42, (32 - itemInfo[item + 1][3]) / 2 + (screenHeight - 32), itemInfo[item + 1][2], itemInfo[item + 1][3]);

        screenGraphics.drawImage(itemIconImage, (42 - itemInfo[item + 1][2]) / 2 + 25 + shownCount * 42 - itemInfo[item + 1][0], (32 - itemInfo[item + 1][3]) / 2 + (screenHeight - 32) - itemInfo[item + 1][1], 0x14);

        ++shownCount;
      } else if (shownCount == 3) {
        break;
      }
    }

    screenGraphics.setColor(0xffffff);
    screenGraphics.setClip(0, 0, 176, 208);
    // The labels mean quantity and name. Their y values, 93 and 52, are where the values are drawn
    // further down.
    screenGraphics.drawString("数量： ", 20, 93, 20);
    screenGraphics.drawString("名称： ", 20, 52, 20);
    if (messageText == null) {
      eventFlags[81] = true;
    }
    // Maps a list position to focusIndex + 1. The first matching position p selects name text 150
    // + p, and later description text 199 + p. For focusIndex 3, value 4 first appears at position
    // 3, giving 153 and 202; the later 4 at position 8 is never reached. The -1 entries can never
    // match, because focusIndex + 1 is at least 0.
    byte[] itemTypes = {0x1, 0x2, 0x3, 0x4, 0x5, 0x6, 0x7,
                        0x8, 0x4, 0x1, 0x9, 0xa, -1, 0xb, 0xc, 0x13,
                        0xd, 0x25, 0xe, 0x15, 0x11, 0x12, 0xf, 0x10,
                        0x14, 0x16, 0xb, 0x18, 0x1e, 0x19, 0x1a,
                        0x1b, 0x1c, 0x1d, 0x1f, 0x17, 0xb, 0x20, 13,
                        0x21, 14, 38, -1, 34, 40, 36, 38,
                        35, 39};

    boolean hasAnyItem = false;
    for (int objectIndex = 0; objectIndex < objectStates.length; objectIndex++) {
      if (objectStates[objectIndex] == 1) {
        hasAnyItem = true;

        break;
      }
    }
    int textPos;
    // Flag-dependent special cases come before the table lookup. Item 8 under eventFlags[22] gets
    // its name written directly, and eventFlags[81] is cleared, which matches the rule used
    // elsewhere that this flag goes true when a buffer is null.
    if (eventFlags[42] && focusIndex == 9)
    {

      loadDialog(162, 2);
    } else if (focusIndex == 40)
    {

      loadDialog(190, 2);
    } else if (focusIndex == 42)
    {

      loadDialog(196, 2);
    } else if (eventFlags[44] && focusIndex == 7)
    {

      loadDialog(158, 2);
    } else if (eventFlags[22] && focusIndex == 8)
    {
      messageText=new StringBuffer();
      messageText.append("试剂瓶");
      eventFlags[81] = false;
    } else
    if (eventFlags[17] && focusIndex == 10)
    {

      loadDialog(190, 2);
    } else if (eventFlags[17] && focusIndex == 12)
    {

      loadDialog(188, 2);
    } else
    if ((eventFlags[14] && focusIndex == 13))
    {

      loadDialog(190, 2);
    } else
    if (focusIndex != 41)
    {
      // Reached for every focus except 41, which is handled in the final else.
      for (textPos = 0; textPos < itemTypes.length; ++textPos) {
        if (focusIndex + 1 == itemTypes[textPos]) {
          focusTextPos = (short) textPos;

          loadDialog(textPos + 150, 2);
          break;
        }
      }
    } else {

      loadDialog(168, 2);
    }
    if (hasAnyItem) {
      // Names of up to six characters fit on one line. Longer ones are split after the sixth
      // character, with the rest drawn 20 pixels lower.
      if (messageText.length() < 7) {
        screenGraphics.drawString(messageText.toString(), 60, 52, 20);
      } else {

        screenGraphics.drawString(messageText.toString().substring(0, 6), 60, 52, 20);

        screenGraphics.drawString(messageText.toString().substring(6, messageText.length()), 60, 72, 20);
      }




      // The count comes from the same index as the name, so it follows focusIndex even when that
      // item's count has dropped to zero.
      screenGraphics.drawString(counts[focusIndex] + "", 60, 93, 20);
    } else {
      dragging = false;
    }
    if (dragging) {
      // This one combination of focus, dialog step and scene records achievement 3, closes the
      // description and item selection, and starts a dialog at subStep 200.
      if (focusIndex == 38 && dialogStep == 2 && nextScene == 5) {
        achievements[3] = true;



        dialogStep = 0;
        dragging = false;
        interactionOpen = false;
        interactMode = 0;
        roomMode = 1;
        subStep = 200;
        dialogActive = true;
      }
      if (dialogText == null) {
        eventFlags[81] = true;
      }

      // The description chain mirrors the name chain, but the conditions come in a different order,
      // and item 17 has its own text. The fallback reuses focusTextPos, so focusTextPos must have
      // been set by the name lookup on this frame.
      if (eventFlags[42] && focusIndex == 9)
      {
        loadDialog(211, 1);
      } else if (eventFlags[44] && focusIndex == 7)
      {

        loadDialog(252, 1);
      } else if (focusIndex == 40)
      {

        loadDialog(225, 1);
      } else if (eventFlags[22] && focusIndex == 8)
      {
        // Like the name override above, this fills the buffer directly and clears eventFlags[81].
        dialogText=new StringBuffer();
        dialogText.append("用于盛放溶液");
        eventFlags[81] = false;
      } else if (focusIndex == 42)
      {

        loadDialog(245, 1);
      } else if (eventFlags[17] && focusIndex == 10)
      {

        loadDialog(235, 1);
      } else if (eventFlags[17] && focusIndex == 12)
      {

        loadDialog(237, 1);
      } else if (eventFlags[14] && focusIndex == 13)
      {

        loadDialog(239, 1);
      } else if (focusIndex == 41)
      {

        loadDialog(217, 1);
      } else if (focusIndex == 17)
      {

        loadDialog(280, 1);
      } else
      {

        loadDialog(focusTextPos + 199, 1);
      }
      // Extra clauses are appended only when the loaded text is short. For this one, a
      // ten-character text grows to 21 characters, so on the next frame the length check fails and
      // the clause is not appended again.
      if (focusIndex == 0 && dialogText.length() <= 10) {
        dialogText.append("，正好可以用来包裹烟丝");
      }
      if ((focusIndex == 3 && dialogText.length() <= 19)) {
        dialogText.append("，这些烟丝要重新包裹才能派上用场");
      }

      // This clause depends on the scene as well as the item: it is added to item 8's description
      // only in scene 4.
      if ((focusIndex == 8 && nextScene == 4) &&
              dialogText.length() <= (10 + 8)) {
        dialogText.append("，要是有热水就好办了");
      }
      g.setClip(0, 0, 176, 208);

      g.setColor(16777215);

      drawDialogText(g, 1, 65 + 25, 4 + 1, ~0x24);
    }
    // combine the two chosen items
    if (eventFlags[52]) {
      // Recipe pattern: on the first frame with eventFlags[51] false, one of each input is consumed,
      // an input whose count hits 0 loses its owned state, the result is granted and focused, and
      // eventFlags[51] is set. Later redraws only repeat the message, so the items change once.
      // Example: 0 with 3 turns counts[0] and counts[3] down by one and counts[1] up by one, and
      // focuses item 1.
      if ((combineA == 0 && combineB == 3)
          || (combineA == 3 && combineB == 0)) {
        g.setClip(0, 0, 176, 208);


        drawMessage("获得自制香烟");

        if (!eventFlags[51]) {
          eventFlags[51] = true;
          messageText=null;
          focusIndex = 1;
          --counts[0];
          if (counts[0] == 0) {
            objectStates[0] = 0;
          }
          --counts[3];
          if (counts[3] == 0) {
            objectStates[3] = 0;
          }
          objectStates[1] = 1;
          ++counts[1];
        }
        if(messageText == null){
          eventFlags[81]=true;
        }
      }
      else if (eventFlags[44]&& ((combineA == 7
                                               && combineB == 8) ||
                                              (combineA == 8
                                               && combineB == 7))) {
        // Needs eventFlags[44]. Items 7 and 8 combine into item 9, which is focused afterwards.
        drawMessage("获得未经调查的香料罐");
        if (!eventFlags[51]) {
          eventFlags[51] = true;
          messageText=null;
          focusIndex = 9;
          --counts[7];
          if (counts[7] == 0) {
            objectStates[7] = 0;
          }
          --counts[8];
          if (counts[8] == 0) {
            objectStates[8] = 0;
          }
          objectStates[9] = 1;
          ++counts[9];
        }
        if(messageText == null){
          eventFlags[81]=true;

        }
      }
      else if (eventFlags[42]&& ((combineA == 4
                                               && combineB == 9) ||
                                              (combineA == 9
                                               && combineB == 4))) {
        // Needs eventFlags[42], which is also the flag that changes item 9's name and description
        // above. Items 4 and 9 produce item 5.
        drawMessage("获得拌香料的牛肉");
        if (!eventFlags[51]) {
          eventFlags[51] = true;
          messageText=null;
          focusIndex = 5;
          --counts[4];
          if (counts[4] == 0) {
            objectStates[4] = 0;
          }
          --counts[9];
          if (counts[9] == 0) {
            objectStates[9] = 0;
          }
          objectStates[5] = 1;
          ++counts[5];
        }
        if(messageText == null){
          eventFlags[81]=true;

        }
      }
      else if ((combineA == 14
                                               && combineB == 31) ||
                                              (combineA == 31
                                               && combineB == 14)) {
        // Items 14 and 31 produce item 15. No flag is required.
        drawMessage("获得干净的羊皮纸");
        if (!eventFlags[51]) {
          eventFlags[51] = true;
          messageText=null;
          focusIndex = 15;
          --counts[14];
          if (counts[14] == 0) {
            objectStates[14] = 0;
          }
          --counts[31];
          if (counts[31] == 0) {
            objectStates[31] = 0;
          }
          objectStates[15] = 1;
          ++counts[15];
        }
        if(messageText == null){
          eventFlags[81]=true;
        }
      }
      else if ((combineA == 15
                                               && combineB == 22) ||
                                              (combineA == 22
                                               && combineB == 15)) {
        // Only item 15 is consumed here. Item 22 keeps its count and state while item 19 is
        // granted.
        drawMessage("获得可以读懂的羊皮纸");

        if (!eventFlags[51]) {
          eventFlags[51] = true;
          messageText=null;
          focusIndex = 19;
          --counts[15];
          if (counts[15] == 0) {
            objectStates[15] = 0;
          }
          objectStates[19] = 1;
          ++counts[19];
        }
        if(messageText == null){
          eventFlags[81]=true;

        }
      }
      else {
        // For any pair without a recipe, eventFlags[51] is still set, and a framed box shows a
        // message meaning the items cannot be combined.
        eventFlags[51] = true;


        g.setClip(0, 0, 176, 208);

        drawBorderGrid(2, 6, 40, 88, g);

        g.drawString("无法组合", 64, 96, 20);
      }
    }
    // use the focused item at the player's current position
    if (eventFlags[54]) {
      // Each branch needs a scene number, a focused item, a player position window and a stage
      // check, and the first one that matches wins. Here the window is x 68 to 88 and y 88 to 112.
      // Every successful branch clears eventFlags[54], so the use is handled on one frame only. Most
      // branches also clear eventFlags[71] and eventFlags[69], which hides the command bar and drops
      // the red border.
      if (nextScene == 8 && truthCellVisits == 1 && focusIndex == 1 &&
          playerX >= 4 * 16 + 4 && playerX <= 88 &&
          playerY >= 5 * 17 + 3 && playerY <= 7 * 16 && isFacing(3)) {
        dialogStep = 0;
        eventFlags[54] = false;
        dialogActive = true;
        interactMode = 0;
        roomMode = 1;
        subStep = 2;
        --counts[1];
        focusIndex = 0;
        eventFlags[71] = false;
        eventFlags[69] = false;
        cellmateBribed = true;
        if (counts[1] == 0) {
          objectStates[1] = 0;
        }
      } else if ((nextScene == 4 && kitchenVisits == 0 && focusIndex == 1 &&
                  player.flip)
                 && (playerX >= 36 && playerX <= 44) &&
                 (playerY >= 256 && playerY <= 280) &&
                 (isFacing(5))) {
        // Same spot and facing as the next branch, but using item 1 sets kitchenCigaretteGiven,
        // whereas item 6 sets eventFlags[56] and subStep 9.
        kitchenCigaretteGiven = true;


        dialogStep = 0;
        eventFlags[54] = false;
        dialogActive = true;
        interactMode = 0;
        roomMode = 1;
        subStep = 2;
        --counts[1];
        focusIndex = 0;
        eventFlags[71] = false;
        eventFlags[69] = false;

        if (counts[1] == 0) {
          objectStates[1] = 0;
        }
      }




      else if ((nextScene == 4 && kitchenVisits == 0 && focusIndex == 6 &&
                player.flip)
               && (playerX >= 36 && playerX <= 44) &&
               (playerY >= 256 && playerY <= 280) &&
               (isFacing(5))) {
        // Consumes one of item 6. Its owned state is cleared only when the count reaches zero.
        eventFlags[56] = true;


        dialogStep = 0;
        eventFlags[54] = false;
        dialogActive = true;
        interactMode = 0;
        roomMode = 1;
        subStep = 9;
        --counts[6];
        focusIndex = 0;
        eventFlags[71] = false;
        eventFlags[69] = false;

        if (counts[6] == 0) {
          objectStates[6] = 0;
        }
      }




      else if ((nextScene == 4 && kitchenVisits == 0 && focusIndex == 12 &&
                      playerX >= 4 * 16 && playerX <= 5 * 16 &&
                      playerY >= 32 + 4 * 4 && playerY <= 52 && isFacing(3))) {
        // Consuming item 12 here sets eventFlags[45]. The next branch requires that flag before item
        // 7 can be used at the same window.
        dialogStep = 0;
        eventFlags[54] = false;
        interactMode = 2;
        roomMode = 0;
        eventFlags[71] = false;
        eventFlags[69] = false;
        interactionOpen = true;
        eventFlags[45] = true;
        eventFlags[81] = true;


        dialogText = null;
        messageText=null;
        --counts[12];
        focusIndex = 0;
        if (counts[12] == 0) {
          objectStates[12] = 0;
        }
      } else if ((!eventFlags[44]) && (eventFlags[45]) &&
                 (nextScene == 4 && kitchenVisits == 0 && focusIndex == 7 &&
                  playerX >= 4 * 16 && playerX <= 5 * 16 &&
                  playerY >= 32 + 4 * 4 && playerY <= 52) && isFacing(3)) {
        // Nothing is consumed here. The branch only sets eventFlags[46] and closes the selection.
        eventFlags[46] = true;
        interactMode = 0;
        interactionOpen = false;
        eventFlags[71] = false;
        eventFlags[69] = false;
        eventFlags[54] = false;
        focusIndex = 0;
      } else if ((nextScene == 4 && kitchenVisits == 0 && focusIndex == 5 &&
                      playerX >= 4 * 16 && playerX <= 5 * 16 &&
                      playerY >= 32 + 4 * 4 && playerY <= 52 && isFacing(3))) {
        // Replaces item 5 outright with one of item 6 by assigning both counts, so any extra
        // copies of item 5 are dropped.
        eventFlags[46] = true;
        eventFlags[54] = false;
        interactMode = 0;
        interactionOpen = false;
        eventFlags[71] = false;
        eventFlags[69] = false;
        objectStates[5] = 0;
        counts[5] = 0;
        objectStates[6] = 1;
        counts[6] = 1;
      } else if ((!eventFlags[57] &&
                  nextScene == 4 && kitchenVisits == 0 && focusIndex == 11 &&
                  (!player.flip
                   && (playerX >= 124 && playerX <= 8 * 16) &&
                   (playerY >= 344 && playerY <= 352) &&
                   (isFacing(5)) ||
                  ((playerX >= 8 * 16 + 8 && playerX <= 9 * 16) &&
                   (playerY >= 320 && playerY <= 320) &&
                   (isFacing(1)))))) {
        // Two alternative spots are accepted: x 124 to 128 and y 344 to 352 facing away at stage
        // 5, or x 136 to 144 at y exactly 320 at stage 1. eventFlags[57] makes the grant of item 18
        // happen once, and item 11 is not consumed.
        eventFlags[46] = true;
        eventFlags[54] = false;
        interactMode = 0;
        interactionOpen = false;
        eventFlags[71] = false;
        eventFlags[69] = false;
        eventFlags[57] = true;

        objectStates[18] = 1;
        counts[18] = 1;
        subStep = 901;
      } else if (focusIndex == 10 &&
                 (nextScene == 4 && kitchenVisits == 0 &&
                  playerX >= 1 * 16 && playerX <= 3 * 16 &&
                  playerY >= 176 && playerY <= 180) && isFacing(3)) {
        // Uses item 10 in scene 4 and sets eventFlags[41]. The same item is handled differently in
        // scene 6 under eventFlags[17].
        dialogStep = 0;
        eventFlags[54] = false;
        interactMode = 2;
        roomMode = 0;
        eventFlags[71] = false;
        eventFlags[69] = false;
        interactionOpen = true;
        eventFlags[41] = true;
        eventFlags[81] = true;
        dialogText = null;
          messageText=null;
        --counts[10];
        focusIndex = 0;
        if (counts[10] == 0) {
          objectStates[10] = 0;
        }
      } else if (!eventFlags[29] &&
                 focusIndex == 41 &&
                 (nextScene == 11
                  && (playerX >= 124 && playerX <= 8 * 16 + 8) &&
                  (playerY >= 28 && playerY <= 3 * 16) && isFacing(3))) {
        // This can succeed only once, because eventFlags[29] is set here and tested as false. That
        // same flag later lets item 36 be used at this spot to get item 20.
        dialogStep = 0;
        eventFlags[29] = true;

        eventFlags[54] = false;
        roomMode = 0;
        eventFlags[71] = false;
        interactMode = 2;
        eventFlags[69] = false;
        interactionOpen = true;
        eventFlags[81] = true;
        dialogText = null;
          messageText=null;
        --counts[41];

        focusIndex = 0;
        if (counts[41] == 0) {
          objectStates[41] = 0;
        }
      }

      else if ((!eventFlags[9]) &&
               (focusIndex == 20 && nextScene == 11
                && (player.flip)
                && (playerX >= 1 * 16 && playerX <= 20) &&
                (playerY >= 5 * 16 + 4 * 4 - 7 && playerY <= 96) &&
                (isFacing(5)))) {
        // Item 20 is not consumed. The branch switches playerActionSprite to sequence 4 facing
        // flipped and sets eventFlags[28].
        playerActionSprite.setSequence(4);
        loopAnimations = false;
        playerActionSprite.flip = true;
        dialogStep = 0;
        eventFlags[54] = false;
        roomMode = 9;
        eventFlags[71] = false;
        interactMode = 0;
        eventFlags[69] = false;


        eventFlags[81] = true;
        dialogText = null;
          messageText=null;
        eventFlags[28] = true;
      }

      else if ((digProgress < 60 && nextScene == 3 &&
          objectStates[17] == 1 && focusIndex == 17 &&
           (isInRegion(8*16, 9*16, 3*16, 3*16)
          || isInRegion(6*16+12, 7*16, 2*16, 3*16)))) {
        // Here item 17 is accepted only while digProgress is below 60 and the player is inside one
        // of two regions. It starts effect sequence 3 and sets the same eventFlags[28] flag as the
        // branch above.
        dialogStep = 0;
        eventFlags[54] = false;
        roomMode = 9;
        playerActionSprite.setSequence(3);
        loopAnimations = false;

        eventFlags[71] = false;
        interactMode = 0;
        eventFlags[69] = false;

        eventFlags[81] = true;
        dialogText = null;
          messageText=null;
        eventFlags[28] = true;
      }




      else if ((eventFlags[29] &&
                focusIndex == 36 &&
                (nextScene == 11
                 && (playerX >= 124 && playerX <= 8 * 16 + 8) &&
                 (playerY >= 28 && playerY <= 3 * 16) && isFacing(3)))) {
        eventFlags[46] = true;


        interactMode = 0;
        interactionOpen = false;
        dialogStep = 0;
        eventFlags[54] = false;
        roomMode = 0;
        eventFlags[71] = false;
        eventFlags[69] = false;
        eventFlags[81] = true;
        dialogText = null;
          messageText=null;
        --counts[36];

        focusIndex = 0;
        if (counts[36] == 0) {
          objectStates[36] = 0;
        }
        objectStates[20] = 1;
        counts[20] = 1;
      } else if ((focusIndex == 40 &&
                 (nextScene == 6
                 && (playerX >= 6 * 16 && playerX <= 7 * 16) &&
                 (playerY >= 3 * 16 && playerY <= 52) && isFacing(3)))) {
               // Using item 40 here grants seven of item 8 and sets eventFlags[22]. The four
               // branches below use up exactly those seven: 1 + 3 + 2 + 1.
               eventFlags[46] = true;


        interactMode = 0;
        interactionOpen = false;
        dialogStep = 0;
        eventFlags[54] = false;
        roomMode = 0;
        eventFlags[71] = false;
        eventFlags[69] = false;
        eventFlags[81] = true;
        dialogText = null;
          messageText=null;
        --counts[40];

        focusIndex = 0;
        if (counts[40] == 0) {
          objectStates[40] = 0;
        }
        objectStates[8] = 1;
        counts[8] += 7;
        eventFlags[22] = true;
      }
      else if ((objectStates[24] == 0 && eventFlags[22] && focusIndex == 23 &&
          nextScene == 6)
         && ((playerX >= 16 && playerX <= 24) &&
             (playerY >= 3 * 16 && playerY <= 3 * 16) ||
             ((playerX >= 2 * 16 && playerX <= 2 * 16 + 4) &&
           (playerY >= 2 * 16 && playerY <= 2 * 16 + 4 + 4) &&
             player.flip && isFacing(5)))) {
        // The first spot has no stage or facing test, and y must be exactly 48. The second needs
        // stage 5 while facing flipped. This branch takes one item 8 and grants item 24, which the
        // next two branches require.
        eventFlags[46] = true;


        interactMode = 0;
        interactionOpen = false;
        dialogStep = 0;
        eventFlags[54] = false;
        roomMode = 0;
        eventFlags[71] = false;
        eventFlags[69] = false;
        eventFlags[81] = true;
        dialogText = null;
        messageText=null;

        focusIndex = 0;
        objectStates[24] = 1;
        ++counts[24];
        --counts[8];
      } else if ((objectStates[25] == 0 && focusIndex == 24 &&
           nextScene == 6)
         && ((playerX >= 1 * 16 && playerX <= 4 * 16) &&
             (playerY >= 7 * 16 && playerY <= 7 * 16) ||
             ((playerX >= 1 * 16 && playerX <= 4 * 16) &&
          (playerY >= 144 && playerY <= 164)
             && isFacing(3)))) {
        // Using item 24 here turns three of item 8 into three of item 25. When item 8 runs out,
        // item 24 is removed as well.
        eventFlags[46] = true;


        interactMode = 0;
        interactionOpen = false;
        dialogStep = 0;
        eventFlags[54] = false;
        roomMode = 0;
        eventFlags[71] = false;
        eventFlags[69] = false;
        eventFlags[81] = true;
        dialogText = null;
          messageText=null;


        focusIndex = 0;
        objectStates[25] = 1;
        counts[25] += 3;
        counts[8] -= 3;
        if (counts[8] == 0) {
          objectStates[8] = 0;
          objectStates[24] = 0;
          counts[24] = 0;
        }
      } else if ((objectStates[26] == 0 && focusIndex == 24 &&
           nextScene == 6)
         && ((playerX >= 6 * 16 && playerX <= 9 * 16) &&
             (playerY >= 11 * 16 && playerY <= 11 * 16) ||
             ((playerX >= 6 * 16 && playerX <= 9 * 16) &&
                 (playerY >= 8*16+12 && playerY <= 8*16+12+4)
             && isFacing(1)))) {
        // Turns two of item 8 into two of item 26, with the same cleanup as the branch above when
        // item 8 runs out.
        eventFlags[46] = true;


        interactMode = 0;
        interactionOpen = false;
        dialogStep = 0;
        eventFlags[54] = false;
        roomMode = 0;
        eventFlags[71] = false;
        eventFlags[69] = false;
        eventFlags[81] = true;
        dialogText = null;
          messageText=null;


        focusIndex = 0;
        objectStates[26] = 1;
        counts[26] += 2;
        counts[8] -= 2;
        if (counts[8] == 0) {
          objectStates[8] = 0;
          objectStates[24] = 0;
          counts[24] = 0;
        }
      } else if ((objectStates[27] == 0 && eventFlags[22] && focusIndex == 23 &&
           nextScene == 6)
         && ((playerX >= 8 * 16 + 4 && playerX <= 9 * 16) &&
             (playerY >= 320 && playerY <= 320) ||
          ((playerX >= 124 && playerX <= 8 * 16) &&
             (playerY >= 344 && playerY <= 352)
             && !player.flip && isFacing(5))
             )) {
        // Turns the last item 8 into item 27. With items 26 and 27 both held, the next branch can
        // produce item 28.
        eventFlags[46] = true;


        interactMode = 0;
        interactionOpen = false;
        dialogStep = 0;
        eventFlags[54] = false;
        roomMode = 0;
        eventFlags[71] = false;
        eventFlags[69] = false;
        eventFlags[81] = true;
        dialogText = null;
          messageText=null;


        focusIndex = 0;
        objectStates[27] = 1;
        ++counts[27];
        --counts[8];
        if (counts[8] == 0) {
          objectStates[8] = 0;
          objectStates[24] = 0;
          counts[24] = 0;
        }
      } else if ((objectStates[27] == 1 && objectStates[26] == 1 &&
          (focusIndex == 26 || focusIndex == 27) &&
           nextScene == 6)
         && ((playerX >= 6 * 16 && playerX <= 9 * 16) &&
             (playerY >= 12 * 16 && playerY <= 12 * 16) ||
             ((playerX >= 6 * 16 && playerX <= 8 * 16) &&
              (playerY >= 224 && playerY <= 244)
             && isFacing(3)))) {
        // Either of items 26 and 27 may be focused. Both lose their owned state, but their counts
        // are left unchanged.
        eventFlags[46] = true;


        interactMode = 0;
        interactionOpen = false;
        dialogStep = 0;
        eventFlags[54] = false;
        roomMode = 0;
        eventFlags[71] = false;
        eventFlags[69] = false;
        eventFlags[81] = true;
        dialogText = null;
          messageText=null;


        focusIndex = 0;
        objectStates[28] = 1;
        counts[28] += 2;
        objectStates[27] = 0;
        objectStates[26] = 0;
      } else if ((objectStates[28] == 1 && objectStates[25] == 1 &&
          (focusIndex == 28 || focusIndex == 25) &&
           nextScene == 6)
         && ((playerX >= 1 * 16 && playerX <= 4 * 16) &&
             (playerY >= 6 * 16 && playerY <= 6 * 16) ||
             ((playerX >= 1 * 16 && playerX <= 4 * 16) &&
              (playerY >= 3*16+12 && playerY <= 3*16+12+4)
             && isFacing(1)))) {
        // Combines items 28 and 25 into item 30 and sets eventFlags[19].
        eventFlags[46] = true;


        interactMode = 0;
        interactionOpen = false;
        dialogStep = 0;
        eventFlags[54] = false;
        roomMode = 0;
        eventFlags[71] = false;
        eventFlags[69] = false;
        eventFlags[81] = true;
        dialogText = null;
          messageText=null;


        focusIndex = 0;
        objectStates[30] = 1;
        ++counts[30];
        objectStates[28] = 0;
        objectStates[25] = 0;
        eventFlags[19] = true;
      } else if (eventFlags[17] == true && focusIndex == 10 && nextScene == 6 &&
                 (playerX >= 1 * 16 && playerX <= 2 * 16) &&
                 (playerY >= 316 && playerY <= 320) && isFacing(1)) {
        // Item 10 is cleared outright and its count is decremented, and items 31 and 12 are each
        // granted once. Item 31 feeds the 14 + 31 recipe.
        eventFlags[46] = true;


        interactMode = 0;
        interactionOpen = false;
        dialogStep = 0;
        eventFlags[54] = false;
        roomMode = 0;
        eventFlags[71] = false;
        eventFlags[69] = false;
        eventFlags[81] = true;
        dialogText = null;
          messageText=null;


        focusIndex = 0;
        objectStates[31] = 1;
        ++counts[31];
        objectStates[12] = 1;
        ++counts[12];
        objectStates[10] = 0;
        --counts[10];
      }
      else if ((focusIndex == 29 &&
                (nextScene == 10 &&
                 (playerX >= 44 && playerX <= 3 * 16 + 8) &&
                 (playerY >= 2 * 16 && playerY <= 40) && isFacing(3)))) {
        // Sets eventFlags[15], which the next branch requires before item 12 can be used at the same
        // window in scene 10 (x 44 to 56, y 32 to 40).
        eventFlags[15] = true;
        dialogStep = 0;
        eventFlags[54] = false;
        roomMode = 0;
        eventFlags[71] = false;
        interactMode = 2;
        eventFlags[69] = false;
        interactionOpen = true;
        eventFlags[81] = true;
        dialogText = null;
          messageText=null;

        --counts[29];
        focusIndex = 0;
        if (counts[29] == 0) {
          objectStates[29] = 0;
        }
      }
      else if ((!eventFlags[14] &&
                eventFlags[15] &&
                (focusIndex == 12 && nextScene == 10)
                && ((playerX >= 44 && playerX <= 3 * 16 + 8) &&
                    (playerY >= 2 * 16 && playerY <= 40) && isFacing(3)))) {
        // Sets eventFlags[14], which lets item 22 be used further right in the next branch. Nothing
        // is consumed before resetLevel is called.
        eventFlags[14] = true;
        eventFlags[15] = true;
        dialogStep = 0;
        eventFlags[54] = false;
        roomMode = 0;
        eventFlags[71] = false;
        interactMode = 0;
        eventFlags[69] = false;
        interactionOpen = false;
        eventFlags[81] = true;
        dialogText = null;
          messageText=null;


        focusIndex = 0;
        resetLevel();
      } else if (eventFlags[14] && focusIndex == 22 && nextScene == 10 &&
                 (playerX >= 108 && playerX <= 9 * 16) &&
                 (playerY >= 2 * 16 && playerY <= 40) && isFacing(3)) {
        eventFlags[12] = true;
        dialogStep = 0;
        eventFlags[54] = false;
        roomMode = 0;
        eventFlags[71] = false;
        interactMode = 2;
        eventFlags[69] = false;
        interactionOpen = true;
        eventFlags[81] = true;
        dialogText = null;
          messageText=null;


        focusIndex = 0;
      }

      else if ((focusIndex == 16 &&
                nextScene == 9 && (player.flip)
                && (playerX >= 2 * 16 && playerX <= 2 * 16 + 4) &&
                  (playerY >= 6 * 16 + 8 && playerY <= 120) &&
                (isFacing(5)))) {
        // Removes item 16 completely, whatever its count, and sets eventFlags[1].
        eventFlags[1] = true;
        dialogStep = 0;
        eventFlags[54] = false;
        roomMode = 0;
        eventFlags[71] = false;
        interactMode = 2;
        eventFlags[69] = false;
        interactionOpen = true;
        eventFlags[81] = true;
        dialogText = null;
          messageText=null;


        focusIndex = 0;
        objectStates[16] = 0;
        counts[16] = 0;
      }
      else if (objectStates[37]==0
               && (focusIndex == 13 && nextScene == 9) &&
               (playerX >= 2 * 16 && playerX <= 40) &&
                 (playerY >= 124 && playerY <= 128) && isFacing(1)) {
        // This is allowed only while item 37 is not owned. Nothing is consumed; the branch sets
        // eventFlags[11].
        eventFlags[46] = true;
        interactMode = 0;
        interactionOpen = false;
        dialogStep = 0;
        eventFlags[54] = false;
        roomMode = 0;
        eventFlags[71] = false;
        eventFlags[69] = false;
        eventFlags[81] = true;
        dialogText = null;
          messageText=null;
        focusIndex = 0;
        eventFlags[11] = true;
      }
      else if ((focusIndex == 30 &&
                nextScene == 3 &&
                eventFlags[20] & eventFlags[18] &&
                eventFlags[21])) {
        // With eventFlags 18, 20 and 21 all set, item 30 is exchanged for item 17. The single
        // & evaluates both operands but gives the same result as &&.
        eventFlags[46] = true;
        interactMode = 0;
        interactionOpen = false;
        dialogStep = 0;
        eventFlags[54] = false;
        roomMode = 0;
        eventFlags[71] = false;
        eventFlags[69] = false;
        eventFlags[81] = true;
        dialogText = null;
          messageText=null;
        focusIndex = 0;
        objectStates[17] = 1;
        ++counts[17];
        objectStates[30] = 0;
        --counts[30];

      } else if ((focusIndex == 30 &&
                nextScene == 3)) {
        // When those flags are missing, item 30 only closes the selection and nothing changes
        // hands.
        eventFlags[46] = true;
        interactMode = 0;
        interactionOpen = false;
        dialogStep = 0;
        eventFlags[54] = false;
        roomMode = 0;
        eventFlags[71] = false;
        eventFlags[69] = false;
        eventFlags[81] = true;
        dialogText = null;
          messageText=null;
        focusIndex = 0;

      }
      else if ((objectStates[34] == 1 && (focusIndex == 34 || focusIndex == 35) &&
                 nextScene == 5)
                && ((playerX >= 4 *16+8 && playerX <= 5*16+4)
                  && (playerY >= 0 && playerY <= 3*16+4)
                  && isFacing(3))) {
        // Either item 34 or item 35 can be focused, but only item 34 is removed, with its count
        // zeroed.
        objectStates[34] = 0;
        counts[34] = 0;
        eventFlags[4] = true;
        dialogStep = 0;
        eventFlags[54] = false;
        roomMode = 0;
        interactMode = 0;
        interactionOpen = false;
        eventFlags[71] = false;
        eventFlags[69] = false;
        eventFlags[81] = true;
          dialogText = null;
            messageText=null;
          focusIndex = 0;
      } else {
        // A use with no match draws a message meaning it cannot be used. eventFlags[54] stays set,
        // so the message is redrawn on every frame.
        drawMessage("无法使用");
      }
    }

    g.setClip(0, 0, 176, 208);
    // Phase 1 and phase 2 draw messages meaning a spice jar and a key were obtained. They are
    // drawn last so they cover everything else.
    if (pickupNoticeStep == 1) {
      drawMessage("获得香料罐");
      return;
    }
    else if (pickupNoticeStep == 2) {
      drawMessage("获得钥匙");
    }
  }

    /*
     * Scrolls a tile-mapped background by keeping an off-screen image as a wrap-around ring of 13 by
     * 15 cells of 16 px, and tests the player against press points and button areas. scrollMap turns
     * the target position into screen space, adds the step to the sub-tile offsets cameraX/cameraY,
     * and once an offset passes 16 px it paints the one map column or row entering view into the ring
     * slot that has just left it. Only that strip is redrawn, so tileX/tileY, scrollX/scrollY and
     * the offsets must change together. The static bufferGraphics is switched for those draws and
     * always put back before return.
     */
    public final void scrollMap(Image tileSheet, int targetX, int targetY, int stepX, int stepY) {
        // A new tile column or row is drawn only while the camera is on the right side of the
        // tile area.
        screenX    = targetX - (tileX + 1) * 16 + cameraX;
        screenY    = targetY - (tileY + 1) * 16 + cameraY;
        // drawClippedImage is given no Graphics argument and fillRect goes through the shared
        // field, so the field is pointed at the ring image and this copy is restored at the end.
        Graphics saved = bufferGraphics;

        // Scrolling right starts only once the target is at or past 88 px, and stops once tileX
        // reaches mapWidthTiles - 12.
        if (stepX > 0 && screenX >= 88) {
            // Camera moving right with the target in the right half: fills the new rightmost
            // (offscreen) column.
            if (tileX <= mapWidthTiles - 12) {
                cameraX -= stepX;
                // Moving right makes cameraX more negative. Past -16, a full tile has scrolled and
                // column tileX + 13 must be painted.
                if (cameraX < -16) {
                    // Past one tile width: the right offscreen column is drawn straight into the
                    // back buffer, with the buffer graphics switched for it.
                    bufferGraphics = bufferImage.getGraphics();
                    for (int y = 0; y < 15; y++) {
                        // Rows outside the map are skipped, and tileX == mapWidthTiles - 13 would
                        // index column mapWidthTiles, so that column is not painted.
                        if (y + tileY >= 0 && y + tileY < mapHeightTiles && tileX != mapWidthTiles - 13) {
                            int tile = tileMap[y + tileY][tileX + 13];
                            // Tile 0 paints a black cell. Negative values leave the old contents
                            // of the ring cell in place.
                            if (tile == 0) {
                                bufferGraphics.setColor(0);
                                bufferGraphics.setClip(scrollX * 16, (y + scrollY) % 15 * 16, 16, 16);
                                bufferGraphics.fillRect(scrollX * 16, (y + scrollY) % 15 * 16, 16, 16);
                            } else if (tile > 0) {
                                // Tiles are numbered from 1 across a sheet tileSheetColumns wide.
                                // With tileSheetColumns 7, tile 9 gives (8 % 7) * 16 = 16 and (8 /
                                // 7) * 16 = 16.
                                drawClippedImage(tileSheet,
                                    scrollX * 16, (y + scrollY) % 15 * 16,
                                    (tile - 1) % this.tileSheetColumns * 16,
                                    (tile - 1) / this.tileSheetColumns * 16, 16, 16);
                            }
                        }
                    }
                    cameraX += 16;
                    tileX++;
                    // The slot just painted becomes the leftmost ring column, for example 12 wraps
                    // to 0.
                    scrollX = (scrollX + 1) % 13;
                }
                // At the right map edge, the leftover negative offset is zeroed so the view cannot
                // drift past the last column.
                if (tileX == mapWidthTiles - 12 && cameraX < 0)
                    cameraX = 0;
            }
        } else if (stepX < 0 && screenX < 88 && tileX >= -1) {
            // Camera moving left with the target in the left half: fills the new leftmost
            // (offscreen) column.
            cameraX -= stepX;
            if (cameraX > 16) {
                bufferGraphics = bufferImage.getGraphics();
                // The ring column is stepped back before painting so the new left column lands
                // there, for example 0 becomes (0 - 1 + 13) % 13 = 12.
                scrollX = (scrollX - 1 + 13) % 13;
                for (int y = 0; y < 15; y++) {
                    // When tileX is 0, column -1 does not exist, so nothing is painted.
                    if (y + tileY >= 0 && y + tileY < mapHeightTiles && tileX != 0) {
                        int tile = tileMap[y + tileY][tileX - 1];
                        if (tile == 0) {
                            bufferGraphics.setColor(0);
                            bufferGraphics.setClip(scrollX * 16, (y + scrollY) % 15 * 16, 16, 16);
                            bufferGraphics.fillRect(scrollX * 16, (y + scrollY) % 15 * 16, 16, 16);
                        } else if (tile > 0) {
                            drawClippedImage(tileSheet,
                                scrollX * 16, (y + scrollY) % 15 * 16,
                                (tile - 1) % this.tileSheetColumns * 16,
                                (tile - 1) / this.tileSheetColumns * 16, 16, 16);
                        }
                    }
                }
                cameraX -= 16;
                tileX--;
            }
            // Clamps the view at the left map edge the same way as the right edge.
            if (tileX == -1 && cameraX > 0)
                cameraX = 0;
        }

        // Vertical
        if (stepY > 0 && screenY >= 104) {
            // Moving down: fills the new row below.
            if (tileY <= mapHeightTiles - 14) {
                cameraY -= stepY;
                if (cameraY < -16) {
                    bufferGraphics = bufferImage.getGraphics();
                    for (int x = 0; x < 13; x++) {
                        // tileY == mapHeightTiles - 15 would read row mapHeightTiles.
                        if (x + tileX >= 0 && x + tileX < mapWidthTiles && tileY != mapHeightTiles - 15) {
                            int tile = tileMap[tileY + 15][x + tileX];
                            if (tile == 0) {
                                bufferGraphics.setColor(0);
                                bufferGraphics.setClip((x + scrollX) % 13 * 16, scrollY * 16, 16, 16);
                                bufferGraphics.fillRect((x + scrollX) % 13 * 16, scrollY * 16, 16, 16);
                            } else if (tile > 0) {
                                drawClippedImage(tileSheet,
                                    (x + scrollX) % 13 * 16, scrollY * 16,
                                    (tile - 1) % this.tileSheetColumns * 16,
                                    (tile - 1) / this.tileSheetColumns * 16, 16, 16);
                            }
                        }
                    }
                    cameraY += 16;
                    tileY++;
                    // For example, with scrollY at 14, the painted row wraps to 0 as the new top
                    // ring row.
                    scrollY = (scrollY + 1) % 15;
                }
                if (tileY == mapHeightTiles - 14 && cameraY < 0)
                    cameraY = 0;
            }
        } else if (stepY < 0 && screenY < 104 && tileY >= -1) {
            // Moving up: fills the new row above.
            cameraY -= stepY;
            if (cameraY > 16) {
                bufferGraphics = bufferImage.getGraphics();
                // For example, 0 becomes (0 - 1 + 15) % 15 = 14.
                scrollY = (scrollY - 1 + 15) % 15;
                for (int x = 0; x < 13; x++) {
                    if (x + tileX >= 0 && x + tileX < mapWidthTiles && tileY != 0) {
                        int tile = tileMap[tileY - 1][x + tileX];
                        if (tile == 0) {
                            bufferGraphics.setColor(0);
                            bufferGraphics.setClip((x + scrollX) % 13 * 16, scrollY * 16, 16, 16);
                            bufferGraphics.fillRect((x + scrollX) % 13 * 16, scrollY * 16, 16, 16);
                        } else if (tile > 0) {
                            drawClippedImage(tileSheet,
                                (x + scrollX) % 13 * 16, scrollY * 16,
                                (tile - 1) % this.tileSheetColumns * 16,
                                (tile - 1) / this.tileSheetColumns * 16, 16, 16);
                        }
                    }
                }
                cameraY -= 16;
                tileY--;
            }
            if (tileY == -1 && cameraY > 0)
                cameraY = 0;
        }

        // The restore runs on every path, including when nothing was drawn.
        bufferGraphics = saved;
    }

    public final boolean isTouchingGuard(int guardX, int guardY) {
        // The player box is 20 by 20, starting 4 px left and 12 px below playerX/playerY. It is
        // tested against a 20 by 36 box around (guardX, guardY).
        return rectsOverlap(playerX - 4, playerY - 4 + 16, 20, 20, guardX - 4, guardY - 4, 20, 36);
    }

    public final boolean checkGuardBump(int guardX, int guardY) {
        int bx = 0;  // direction offset x
        int by = 0;  // direction offset y
        // Only the first set flag, in the order down, up, left, right, chooses the 8 guardX shift of
        // the probe toward the facing side.
        if (movingDown)  by = 8;
        else if (movingUp)    by = -8;
        else if (movingLeft)  bx = -8;
        else if (movingRight) bx = 8;
        if (rectsOverlap(playerX + bx, playerY + 16 + by, 16, 16, guardX, guardY, 16, 32)) {
            dragging  = true;
            // A hit stops all movement, so the next update does not carry the player on.
            movingLeft = movingUp = movingDown = movingRight = false;
            // Even sequences up to 6 step to the following odd one, for example 2 becomes 3. Odd
            // or higher values are left alone.
            if (player != null && player.sequence <= 6 && (player.sequence % 2 == 0))
                player.setSequence(player.sequence + 1);
            return true;
        }
        return false;
    }

    /*
     * Draws a title and ending scene on a MIDP Canvas and manages a bank of MIDI players for
     * background music. drawScene paints one frame per call through the shared static Graphics, using
     * animFrame as a ten-step cycle for the figure and player sprite, and sceneTimer and endTimer to
     * pace the ending. Once the ending has run past its timer, endTimer walks a fixed script of dialog
     * steps and then releases the ending images. loadMusic fills the player array, which playTrack and
     * stopTrack then use, with currentTrack recording the one player that may be started.
     */

	/**
	 * Anchor 20 in the draw calls below is Graphics.TOP | Graphics.LEFT, so the coordinates give
	 * each image's top-left corner.
	 */
	public final void drawScene() {
		if (!musicPromptOpen && !ending) {
			sceneTimer++;
		}
		if (player.finished)
			player.resetFrame();
		screenGraphics.setColor(0xffffff);
		screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
		screenGraphics.drawImage(cloudImage, 8, 0, 20);
		screenGraphics.drawImage(cloudImage, -152, 0, 20);
		screenGraphics.drawImage(cloudImage, 152, 0, 20);
		// Once sceneTimer has been set to -1, this branch is skipped and the plain background is
		// drawn instead.
		if (ending && sceneTimer != -1) {
			try {
				if (GameAssets.sprites[21] == null) {
					GameAssets.sprites[21] = Image.createImage("/res/pic/21.png");
				}
			} catch (Exception e) {
				System.out.println("v600---1");
			}
			taoSprite.speed = 1;
			taoSprite.setPosition(80, 160);
			taoSprite.draw();
			sceneTimer++;
		} else {
			screenGraphics.drawImage(imgBg1, 25, 15, 20);
			screenGraphics.drawImage(footerImage, 26, 160, 20);
		}

		screenGraphics.setClip(0, 0, screenWidth, 220);
		screenGraphics.drawImage(groundImage, 40, 118, 20);
		screenGraphics.drawImage(groundImage, -56, 118, 20);
		screenGraphics.drawImage(groundImage, 136, 118, 20);
		screenGraphics.drawImage(groundImage, 40, 124, 20);
		screenGraphics.drawImage(groundImage, -56, 124, 20);
		screenGraphics.drawImage(groundImage, 136, 124, 20);

		if (animFrame >= 0 && animFrame < 2 && !ending) {
			screenGraphics.setClip(52, 70, 62, 100);
			screenGraphics.drawImage(figureImage, 52, 70, 20);
		} else if (animFrame >= 2 && !ending) {
			// alternate between the two halves of the figure strip
			if (animFrame % 2 == 0) {
				// Each half is drawn through an 86-pixel clip at x 40, so the -28 and -118 offsets
				// show different columns of the same strip.
				screenGraphics.setClip(40, 70, 86, 100);
				screenGraphics.drawImage(figureImage, -28, 76, 20);
			} else {
				screenGraphics.setClip(40, 70, 86, 100);
				screenGraphics.drawImage(figureImage, -118, 76, 20);
			}
		}
		screenGraphics.setClip(0, 0, 176, 208);
		screenGraphics.setColor(255, 255, 255);
		if (sceneTimer > 45) {
			// Centred for five glyphs: (176 - 5 * 16) / 2 = 48.
			screenGraphics.drawString("\u8bf7\u6309\u4efb\u610f\u952e", (screenWidth - 5 * charWidth) / 2, 145, 20);
		}

		// titleSpriteOffsetY places the sprite at y 40 on frame 0, y 110 on frame 1 and y 140 on
		// frames 2 to 5; on frames 6 to 9 it is not drawn.
		if (animFrame < 6) {
			if (animFrame == 0) {
				titleSpriteOffsetY = 0;
			} else if (animFrame == 1) {
				titleSpriteOffsetY = 70;
			} else {
				titleSpriteOffsetY = 100;
			}
			player.setPosition(88, titleSpriteOffsetY + 40);
			if (!ending)
				player.draw();
		}
		// animFrame runs 0 to 9 and wraps, so the figure and sprite cycle every ten calls.
		animFrame++;
		if (animFrame == 10) {
			animFrame = 0;
		}

		// Setting sceneTimer to -1 keeps this block running on later calls after the 30-frame
		// threshold.
		if (ending && (sceneTimer > 30 || sceneTimer == -1)) {
			sceneTimer = -1;
			GameAssets.sprites[21] = null;

			if (imgBg1 == null) {
				imgBg1 = null;
			}

			if (footerImage == null) {
				footerImage = null;
			}

			if (cloudImage == null) {
				cloudImage = null;
			}

			if (groundImage == null) {
				groundImage = null;
			}

			if (figureImage == null) {
				figureImage = null;
			}
			try {
				if (tileImage == null) {
					tileImage = Image.createImage("/res/pic/7.png");
				}
				// Empty images are created in any slot that is null, so the draw calls at the top
				// of this method still have an image to draw.
				if (imgBg1 == null)imgBg1 = Image.createImage(1, 1);
				if (footerImage == null)footerImage = Image.createImage(1, 1);
				if (cloudImage == null)cloudImage = Image.createImage(1, 1);
				if (groundImage == null)groundImage = Image.createImage(1, 1);
				if (figureImage == null)figureImage = Image.createImage(1, 1);
			} catch (Exception e) {
				System.out.println("v600---1");
			}
			// 13 rows by 11 columns of 16-pixel cells cover 176 by 208 pixels, and each cell is
			// clipped so only its own square of the tile image shows.
			for (int row = 0; row < 13; row++) {
				for (int col = 0; col < 11; col++) {
					screenGraphics.setClip(col * 16, row * 16, 16, 16);
					screenGraphics.drawImage(tileImage, col * 16, -80 + row * 16, 20);
				}
			}

			screenGraphics.setClip(72, 34, 22, 32);
			screenGraphics.drawImage(bannerImage, 34, 34, 20);

			screenGraphics.setClip(0, 0, 176, 208);
			for (int col = 0; col < 9; col++) {
				guardSprite.setSequence(3);
				for (int row = 0; row < 3; row++) {
					guardSprite.setPosition(col * 20 + 8, row * 20 + 98);
					guardSprite.draw();
				}
			}
			try {
				if (GameAssets.sprites[20] == null) {
					GameAssets.sprites[20] = Image.createImage("/res/pic/20.png");
				}
			} catch (Exception e) {
				System.out.println("v600---1");
			}
			qianSprite.speed = 3;
			qianSprite.setPosition(100, 100);
			qianSprite.draw();
			endTimer++;
			// Script keyed on endTimer: dialog 800 at 20, the next dialog step at 40, dialog 801
			// at 60, and at 80 the ending stops and its images are dropped.
			if (endTimer == 20) {
				dialogActive = true;
				subStep = 800;
			} else if (endTimer == 40) {
				dialogStep++;
			} else if (endTimer == 60) {
				dialogActive = true;
				subStep = 801;
				dialogStep = 0;
			} else if (endTimer == 80) {
				ending = false;
				dialogActive = false;
				bannerImage = null;
				endTimer = 0;
				tileImage = null;
				GameAssets.sprites[20] = null;
			}
			if (dialogActive && subStep == 800) {
				loadTalkText(115);
				drawPictureScene(20, 100, 60, screenGraphics);
			} else if (subStep == 800) {
				dialogActive = true;
				subStep = 801;
			}
			if (dialogActive && subStep == 801) {
				dialogText = new StringBuffer();
				dialogText.append("\u6c99\u6f20\u738b\u56fd\u4e07\u5c81\uff01\u4e3b \u6bd4\u5360\u9886\u8005\u66f4\u4f1f\u5927");
				drawPictureScene(2, 100, 60, screenGraphics);
			}
		}
	}
	/**
	 * Loading stops at the first slot that is already filled, so only the empty slots before it
	 * are loaded; a failed load is printed and that slot stays null.
	 */
	private static void loadMusic() {
		for (int i = 0; i < musicPlayers.length; i++) {
			if (musicPlayers[i] != null)
				break;
			try {
				InputStream is = ("a").getClass().getResourceAsStream(new StringBuffer().append("/res/date/").append(i).append(".mid").toString());
				musicPlayers[i] = Manager.createPlayer(is, "audio/midi");
				musicPlayers[i].realize();
			} catch (Exception ex) {
				ex.printStackTrace();
				System.out.println("33");
			}
		}
	} 
	/**
	 * Returns early if music is off or the requested track is already playing; otherwise it stops
	 * any other track first, then starts this one at the startVolume volume level.
	 */
	private void playTrack(int track) {
		if (!musicEnabled)
			return;
		if (currentTrack == track && musicPlayers[currentTrack].getState() == Player.STARTED)
			return;
		try {
			if (currentTrack != -1 && currentTrack != track) {
				stopTrack();
			}
			musicPlayers[track].realize();
			musicPlayers[track].prefetch();
			musicPlayers[track].start();

			try
			{
				volumeControl =
					(VolumeControl) musicPlayers[track].getControl("VolumeControl");
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (volumeControl != null)
				volumeControl.setLevel(startVolume);

			currentTrack = track;

		} catch (Exception e) {

		}
	}

	/**
	 * The player is stopped only when it has started, but it is always deallocated; if a
	 * MediaException is thrown, currentTrack keeps its old value.
	 */
	private void stopTrack() {
		try {
			if (currentTrack != -1) {
				if (musicPlayers[currentTrack].getState() == Player.STARTED) {
					musicPlayers[currentTrack].stop();
				}
				musicPlayers[currentTrack].deallocate();
			}
			currentTrack = -1;
		} catch (MediaException e) {
			e.printStackTrace();
			return;
		}
	}

    /**
     * Draws a filled, framed box of rows x cols cells of 16 pixels with its top-left corner at
     * (x, y). The colour and clip of g are left as they were.
     */
    public final void drawBorderGrid(int rows, int cols, int x, int y, Graphics g) {
        int color = g.getColor();
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setClip(x, y, cols * 16, rows * 16);
        g.setColor(0x10183a);
        g.fillRect(x, y, cols * 16, rows * 16);
        g.setColor(0xd8c078);
        g.drawRect(x, y, cols * 16 - 1, rows * 16 - 1);
        g.drawRect(x + 2, y + 2, cols * 16 - 5, rows * 16 - 5);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.setColor(color);
    }

    /**
     * Draws texts[index] in lines of charCount characters from y = waitTimer down, then moves
     * waitTimer up one pixel, so a caller that does not reset waitTimer scrolls the text.
     */
    public final void drawIntroScroll(int index, Graphics g) {
        String text = texts[index] == null ? "" : texts[index].toString();
        g.setClip(0, 16, screenWidth, screenHeight - 48);
        g.setColor(0xffffff);
        for (int i = 0; i * charCount < text.length(); i++) {
            g.drawString(text.substring(i * charCount, Math.min(text.length(), (i + 1) * charCount)),
                    (screenWidth - charCount * charWidth) / 2, waitTimer + i * lineSpacing, 20);
        }
        waitTimer--;
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Copies object text index into dialogText (mode 1) or messageText (mode 2).
     */
    public final void loadDialog(int index, int mode) {
        if (mode == 1) {
            dialogText = new StringBuffer(objectTexts[index].toString());
        } else if (mode == 2) {
            messageText = new StringBuffer(objectTexts[index].toString());
        }
    }

    /**
     * Copies dialogue text index into dialogText, so callers may append to it.
     */
    public final void loadTalkText(int index) {
        dialogText = new StringBuffer(texts[index].toString());
    }

    /**
     * Draws the speaker picture /res/pic/picture.png, kept in GameAssets.sprites, in a 76-pixel
     * wide box from (x, y) down to the text box, and in that box the current page of dialogText.
     * A picture left of the screen is not drawn. drawDialogText clears dialogActive after the
     * last page.
     */
    public final void drawPictureScene(int picture, int x, int y, Graphics g) {
        if (x > -100) {
            try {
                if (GameAssets.sprites[picture] == null) {
                    GameAssets.sprites[picture] = Image.createImage("/res/pic/" + picture + ".png");
                }
                g.setClip(x, y, 76, screenHeight - 48 - y);
                g.drawImage(GameAssets.sprites[picture], x, y, 20);
            } catch (Exception e) {
            }
        }
        g.setClip(0, 0, screenWidth, 208);
        drawBorderGrid(3, 11, 0, screenHeight - 48, g);
        drawDialogText(g, 2, 0, 0, 0);
    }

    /**
     * Loads one room's map. res/map.bin holds every room's tiles, rows x columns bytes from
     * tileOffset, into tileMap[row][column]. res/obstacle.bin holds from obstacleOffset the
     * sizeRows x sizeColumns 16-bit obstacle sizes (width, height) into obstacleSizes, then the
     * flagRows x flagColumns bytes of the obstacle placements (column, row, size index, group
     * length) into obstacleCells. The last runtimeRows rows of both are not in the file; the room
     * fills them itself, and each starts as a group of one.
     */
    public final void loadMap(int runtimeRows, int tileOffset, int rows, int columns, int obstacleOffset,
            int sizeRows, int sizeColumns, int flagRows, int flagColumns) {
        try {
            mapLoader = new ResourceLoader();
            mapLoader.openStream("res/map.bin");
            for (int i = 0; i < tileOffset; i++) {
                mapLoader.stream.read();
            }
            tileMap = new byte[rows][columns];
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < columns; j++) {
                    tileMap[i][j] = (byte) mapLoader.stream.read();
                }
            }
            mapLoader.stream.close();
            mapLoader.stream = null;
            mapLoader = null;

            obstacleLoader = new ResourceLoader();
            obstacleLoader.openStream("res/obstacle.bin");
            for (int i = 0; i < obstacleOffset; i++) {
                obstacleLoader.stream.read();
            }
            obstacleSizes = new short[sizeRows][sizeColumns];
            for (int i = 0; i < sizeRows - runtimeRows; i++) {
                for (int j = 0; j < sizeColumns; j++) {
                    obstacleSizes[i][j] = (short) (obstacleLoader.stream.read() << 8 | obstacleLoader.stream.read());
                }
            }
            obstacleCells = new byte[flagRows][flagColumns];
            for (int i = 0; i < flagRows; i++) {
                for (int j = 0; j < flagColumns; j++) {
                    obstacleCells[i][j] = i < flagRows - runtimeRows ? (byte) obstacleLoader.stream.read() : (byte) (j == 3 ? 1 : 0);
                }
            }
            obstacleLoader.stream.close();
            obstacleLoader.stream = null;
            obstacleLoader = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Twinkles a marker over a spot of the room at (x, y); phase staggers neighbouring markers.
     * The tile-map rooms place it by their view origin, as drawSelectIcon does.
     */
    public final void drawBlinkCursor(Graphics g, int x, int y, int blinkOffset) {
        g.setClip(0, 0, screenWidth, 208);
        g.setColor(0xffff00);
        if (nextScene == 12 || nextScene == 2 || nextScene == 4 || nextScene == 6) {
            drawMarker(g, x - (tileX + 1) * 16 + cameraX, y - (tileY + 1) * 16 + cameraY,
                    (frameTicks + blinkOffset) % 20 < 10 ? 2 : 1);
        } else {
            drawMarker(g, x - roomViewX, y - roomViewY, (frameTicks + blinkOffset) % 20 < 10 ? 2 : 1);
        }
    }

    /**
     * Called by the corridor between its map and its gates, poster and actors. Everything the
     * corridor shows is drawn by playCorridor itself, so nothing is left to draw here.
     */
    public final void drawOverlay() {
    }

    /**
     * Draws door pieces of /res/pic/9.png (doorImage) into g. Each row is {tile column, tile row,
     * width, height, source x, source y}, placed on the map like drawTileMap places tiles.
     */
    public final void drawDoorPieces(int[][] pieces, Graphics g) {
        int originX = (tileX + 1) * 16 - cameraX;
        int originY = (tileY + 1) * 16 - cameraY;
        for (int i = 0; i < pieces.length; i++) {
            int x = pieces[i][0] * 16 - originX;
            int y = pieces[i][1] * 16 - originY;
            g.setClip(x, y, pieces[i][2], pieces[i][3]);
            g.drawImage(doorImage, x - pieces[i][4], y - pieces[i][5], 20);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Creates one actor of an animation type at map (x, y) in slot of actorX and actorY, as
     * array[index], mirrored or not, playing sequence.
     */
    public final void placeActor(int slot, int x, int y, Animation[] array, int index, boolean mirrored,
            int sequence, int type) {
        actorX[slot] = (short) x;
        actorY[slot] = (short) y;
        array[index] = new Animation(type, 0);
        array[index].flip = mirrored;
        array[index].setSequence(sequence);
    }

    /**
     * Plays talk line text with picture at (x, y) while the talk at subStep index is open; when
     * it is closed, moves on to talk next (0 ends the talks) in roomMode nextPhase. Talk 6 is the
     * two-answer list.
     */
    public final void runTalk(int index, int next, int text, int picture, int x, int y, int nextPhase) {
        if (subStep != index) {
            return;
        }
        if (dialogActive) {
            loadTalkText(text);
            drawPictureScene(picture, x, y, screenGraphics);
            return;
        }
        interactionOpen = false;
        eventFlags[70] = false;
        interactMode = 0;
        dialogStep = 0;
        stepLineLoaded = false;
        subStep = (short) next;
        roomMode = (byte) nextPhase;
        if (next != 0) {
            dialogActive = true;
        }
        if (next == 6) {
            eventFlags[38] = true;
        }
    }

    /**
     * The office's first-visit opening: the room's name on a black screen while waitTimer runs
     * down 30 frames, then the office itself.
     */
    public final void drawOpening() {
        screenGraphics.setClip(0, 0, screenWidth, 208);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, screenWidth, 208);
        screenGraphics.setColor(0xffffff);
        screenGraphics.drawString("监狱长办公室", (screenWidth - 6 * charWidth) / 2, (screenHeight - charWidth) / 2, 20);
        waitTimer--;
        if (waitTimer < 70) {
            openingActive = false;
            openingDone = true;
        }
    }

    /**
     * Draws three lock symbols, values 1 to 4, in 16-pixel columns 64 pixels tall at x + 5,
     * x + 21 and x + 37: the value's cell of each column is filled and its number written.
     */
    public final void drawWallBlock(Graphics g, int x, int y, int first, int second, int third) {
        int[] values = {first, second, third};
        for (int i = 0; i < 3; i++) {
            int columnX = x + 5 + i * 16;
            g.setClip(columnX, y, 16, 64);
            g.setColor(0x604020);
            g.fillRect(columnX, y, 16, 64);
            g.setColor(0xd8c078);
            g.fillRect(columnX, y + (values[i] - 1) * 16, 16, 16);
            g.drawRect(columnX, y, 15, 63);
            g.setColor(0);
            g.drawString(String.valueOf(values[i]), columnX + 4, y + (values[i] - 1) * 16, 20);
        }
        g.setClip(0, 0, screenWidth, 208);
        g.setColor(0xffffff);
    }

    /**
     * Whether the rectangles (x1, y1, w1, h1) and (x2, y2, w2, h2) overlap.
     */
    public final boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /**
     * Frees the sprite sheets; the slots stay and are loaded again when needed.
     */
    public final void releaseSprites() {
        for (int i = 0; i < GameAssets.sprites.length; i++) {
            GameAssets.sprites[i] = null;
        }
    }

    /**
     * Copies a w x h window that starts at (offsetX, offsetY) in image to (x, y) in
     * bufferGraphics, by clipping to the target and shifting the image back by the offset; anchor
     * 0 behaves as TOP|LEFT.
     */
    private void drawClippedImage(final Image image, final int x, final int y, final int offsetX, final int offsetY, final int w, final int h) {
        bufferGraphics.setClip(x, y, w, h);
        bufferGraphics.drawImage(image, x - offsetX, y - offsetY, 0);
    }

    /**
     * Draws s four times in outlineColor, shifted one pixel left, right, up and down, then once in fillColor
     * at (x, y), which gives a one pixel outline. The anchor is passed unchanged to every call.
     */
    public final void drawOutlinedString(Graphics g, String s, int x, int y, int outlineColor, int fillColor, int anchor) {
        g.setColor(outlineColor);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(fillColor);
        g.drawString(s, x, y, anchor);
    }

    /*
     * Draws one frame of a cell room and runs its story logic, all from playTruthCell. While
     * needsInit is set, the first call paints the room from a tile map and a door sheet through
     * bufferGraphics and places the player and other characters from entranceIndex,
     * truthCellVisits, wallBreach and eventFlags. That call may also start the wall-digging
     * minigame. Every call then clears the screen, blits bufferImage at the camera offset, layers
     * characters by depth and dispatches on roomMode. Dialog chains step through subStep: each step
     * shows its line while dialogActive holds and moves on once it turns false.
     *
     * All state sits in public fields that playTruthCell reads and writes directly. Many fields are
     * static, so they are shared by every instance and keep their values across scenes.
     */

    /**
     * Runs once per frame. The build block runs only while needsInit is set; the drawing part
     * always follows it. Several dialog branches return early, which also skips the exit check at
     * the end.
     */
    public final void playTruthCell() {
        try {
            if (needsInit) {
                // Frees image memory before this room's images are loaded.
                releaseImages();

                player.setSequence(3);

                // Default spawn point; the minigame start or the worshipReturnPlaced branch below
                // may move the player again.
                playerX = 64;
                playerY = 144;
                createBuffer();
                // Alternate layout: both characters stand at y 104, 32 pixels apart, and
                // prisonerSprite advances every fourth frame instead of every second.
                if (entranceIndex == 2) {
                    npcX = 88;
                    npcY = 104;
                    secondNpcX = 56;
                    secondNpcY = 104;
                    eventFlags[50] = true;
                    prisonerSprite.speed = 4;
                } else {
                    // Branches on the visit count before it is incremented. On the first build
                    // (-1) the other character is absent; on the next two (0 and 1) it stands at
                    // (88, 104).
                    switch (truthCellVisits) {
                        case -1:
                            eventFlags[50] = false;
                            break;
                        case 0:
                            npcX = 88;
                            npcY = 104;
                            eventFlags[50] = true;
                            prisonerSprite.speed = 2;
                            break;
                        case 1:
                            npcX = 88;
                            npcY = 104;
                            eventFlags[50] = true;
                            prisonerSprite.speed = 2;
                            break;
                    }
                    prisonerSprite.setSequence(1);
                    // Once the counter passes 2, flag 50 is cleared, so the character no longer
                    // appears unless wallBreach is 100.
                    truthCellVisits++;
                    if (truthCellVisits > 2)
                        eventFlags[50] = false;
                    // After the wall is dug through, the character is always placed and shown,
                    // which overrides the counter rule above.
                    if (wallBreach == 100) {
                        npcX = 88;
                        npcY = 104;
                        eventFlags[50] = true;
                        prisonerSprite.speed = 2;
                        prisonerSprite.setSequence(1);
                    }
                }
                // Minigame start: flag 8 is set and the wall is not yet broken. This sets phase 9,
                // a 1:30 countdown and empty bars, and puts the player unflipped at (144, 96).
                // Flag 28 stays set until the game is won or lost.
                if (eventFlags[8] && !eventFlags[21]) {
                    objectStates[39] = 0;
                    counts[39] = 0;

                    entranceIndex = 0;
                    eventFlags[50] = true;
                    roomMode = 9;

                    playerActionSprite.setSequence(4);
                    loopAnimations = false;
                    playerActionSprite.flip = false;
                    minutesLeft = 1;
                    secondsLeft = 30;
                    eventFlags[28] = true;

                    loopAnimations = false;
                    player.setSequence(5);
                    player.flip = false;
                    playerX = 144;
                    playerY = 96;
                    digProgress = 0;
                    alarmLevel = 0;
                }
                // 176 by 208 matches the 11 by 13 grid of 16-pixel tiles painted below, and the
                // camera starts at the origin.
                areaWidth = 176;
                areaHeight = 208;
                roomViewX = 0;
                roomViewY = 0;

                // Must run before the loops below, which read tileMap.
                loadMap(0, 1788, 13, 11, 796, 8, 2, 8, 4);

                // Loaded only when not already held; it is released again once the room is
                // painted.
                if (tileImage == null) {
                    tileImage = Image.createImage("/res/pic/7.png");
                }

                // tile sheet is 7 tiles wide, 16x16 each; tile ids start at 1
                for (int row = 0; row < 13; ++row) {
                    for (int col = 0; col < 11; ++col) {
                        // The clip limits drawing to one cell, and the sheet is shifted so the
                        // wanted tile lands in it. For id 9 the column is (9 - 1) % 7 = 1 and the
                        // row is 8 / 7 = 1. For cell row 2, column 3 the clip is at (48, 32) and
                        // the sheet is drawn at (32, 16).
                        bufferGraphics.setClip(col * 16, row * 16, 16, 16);
                        bufferGraphics.drawImage(tileImage,
                                col * 16 + (tileMap[row][col] - 1) % 7 * -16,
                                row * 16 + (tileMap[row][col] - 1) / 7 * -16, Graphics.TOP | Graphics.LEFT);
                    }
                }
                // Paints the ids of map row 12 again into a strip starting at y 208, below the
                // 208-pixel grid. Here the sheet is placed from y 192, 16 pixels higher than the
                // grid loop would place it for that strip.
                for (int col = 0; col < 11; ++col) {
                    bufferGraphics.setClip(col * 16, 208, 16, 16);
                    bufferGraphics.drawImage(tileImage,
                            col * 16 + (tileMap[12][col] - 1) % 7 * -16, 192 + (tileMap[12][col] - 1) / 7 * -16,
                            Graphics.TOP | Graphics.LEFT);
                }
                // Drops the sheet and the map so their memory can be reclaimed; later frames only
                // blit the finished background.
                tileImage = null;
                tileMap = null;
                // A failed load of the door sheet is only logged, and painting goes on.
                try {
                    if (doorImage == null)
                        doorImage = Image.createImage("/res/pic/9.png");
                } catch (Exception ex) {
                    System.out.println("v600---789");
                }

                // Copies two regions of the door sheet into the room: a 19 by 30 piece at (16,
                // 114) and a 16 by 22 piece at (64, 42). Each region is chosen by shifting the
                // sheet against the clip.
                bufferGraphics.setClip(16, 114, 19, 30);
                bufferGraphics.drawImage(doorImage, -33, 49, Graphics.TOP | Graphics.LEFT);

                bufferGraphics.setClip(64, 42, 16, 22);
                bufferGraphics.drawImage(doorImage, -6, -55, Graphics.TOP | Graphics.LEFT);
                doorImage = null;

                try {
                    // Runs only from the second build on, because truthCellVisits has already been
                    // incremented at this point. Sprite slots 10 and 12 then share one image.
                    if (truthCellVisits > 0) {
                        GameAssets.sprites[10] = Image.createImage("/res/pic/10.png");
                        GameAssets.sprites[12] = GameAssets.sprites[10];
                    }
                } catch (Exception ex) {
                    System.out.println("v600---789456");
                }

                // Resets the clip to the whole buffer so later drawing is not confined to the last
                // door region.
                bufferGraphics.setClip(0, 0, 176, 208);
                bufferGraphics.setColor(16711680);
                // One-shot placement: worshipReturnPlaced makes it happen at most once after
                // worshipSceneDone turns true.
                if (!worshipReturnPlaced && worshipSceneDone) {
                    playerX = 80;
                    playerY = 88;
                    worshipReturnPlaced = true;
                }
                restoreSavedPosition(1);

                // Cleared last, so an exception anywhere above leaves needsInit set and the build
                // is retried on the next frame.
                needsInit = false;
            }
        } catch (Exception ex) {
            // Build exceptions are printed, and the frame still draws with whatever was prepared.
            ex.printStackTrace();
            System.out.println("22");
        }

        // White fill first, then the prebuilt room shifted by the camera offset.
        screenGraphics.setColor(16777215);
        screenGraphics.fillRect(0, 0, 176, 208);

        screenGraphics.drawImage(bufferImage, -roomViewX, -roomViewY, Graphics.TOP | Graphics.LEFT);

        // characters standing behind the player are drawn before the player sprite
        if ((!eventFlags[8] || eventFlags[21])) {
            // Depth test: the player sprite is drawn 32 pixels below playerY. With the character
            // at y 104, a playerY of 72 or more puts the player in front, so the character is
            // drawn first.
            if (playerY + 32 >= npcY) {
                // Drawn when the wall is dug through, or in the normal layout on the second and
                // third visit while roomMode is neither 4 nor 5.
                if (wallBreach == 100 || ((entranceIndex != 2 && eventFlags[50])
                        && (truthCellVisits == 1 || truthCellVisits == 2) && (roomMode != 4) && (roomMode != 5))) {
                    screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                    screenGraphics.setColor(65280);
                    // The label sits 10 pixels left of and 48 above the character's foot point.
                    screenGraphics.drawString("003", npcX - 8 - 2, npcY - 32 - 16,
                            Graphics.TOP | Graphics.LEFT);
                    prisonerSprite.setPosition(npcX, npcY);
                    prisonerSprite.draw();
                    screenGraphics.setColor(16777215);
                }
            }

        }

        // Alternate layout: both characters use the first one's y for the depth test, so they
        // switch sides of the player together.
        if (entranceIndex == 2 && playerY + 32 >= npcY) {
            prisonerSprite.setSequence(1);

            screenGraphics.setColor(65280);
            screenGraphics.drawString("005", npcX - 8 - 2, npcY - 32 - 16,
                    Graphics.TOP | Graphics.LEFT);
            prisonerSprite.setPosition(npcX, npcY);
            prisonerSprite.draw();

            screenGraphics.setColor(16711680);

            prisonerSprite.setSequence(1);
            screenGraphics.setColor(65280);
            screenGraphics.setClip(0, 0, screenWidth, screenHeight);

            screenGraphics.drawString("006", secondNpcX - 8 - 2, secondNpcY - 32 - 16,
                    Graphics.TOP | Graphics.LEFT);
            prisonerSprite.setPosition(secondNpcX, secondNpcY);
            prisonerSprite.draw();
            screenGraphics.setColor(16777215);
        }

        // After the wall is broken, the normal-layout character is pinned to (88, 104) on every
        // frame and its label drawn at the matching fixed point (78, 56).
        if (eventFlags[21] && playerY + 32 >= npcY && entranceIndex != 2 && prisonerSprite != null) {
            eventFlags[50] = true;
            npcX = 88;
            npcY = 104;
            screenGraphics.setClip(0, 0, screenWidth, screenHeight);
            screenGraphics.setColor(65280);

            screenGraphics.drawString("003", 78, 56, Graphics.TOP | Graphics.LEFT);

            prisonerSprite.setPosition(88, 104);
            prisonerSprite.draw();
            screenGraphics.setColor(16777215);
        }


        // Outside the alternate layout, the player is skipped on the first visit (truthCellVisits
        // 0) and in phases 4 and 5. In phase 9 the player is positioned but not drawn, and
        // playerActionSprite is shown instead.
        if (entranceIndex == 2 || (truthCellVisits == 1 || truthCellVisits >= 2) && roomMode != 4 && roomMode != 5) {
            player.setPosition(playerX - roomViewX + 8, 32 + playerY - roomViewY);
            if (roomMode != 9)
                player.draw();
        }

        // characters standing in front of the player are drawn after the player sprite
        if (eventFlags[21] && playerY + 32 < npcY && entranceIndex != 2 && prisonerSprite != null) {
            eventFlags[50] = true;
            npcX = 88;
            npcY = 104;
            screenGraphics.setClip(0, 0, screenWidth, screenHeight);
            screenGraphics.setColor(65280);
            screenGraphics.drawString("003", 78, 56, Graphics.TOP | Graphics.LEFT);
            prisonerSprite.setPosition(88, 104);
            prisonerSprite.draw();
            screenGraphics.setColor(16777215);
        }

        // Mirror of the earlier alternate-layout block, for when both characters are lower on
        // screen than the player's feet.
        if (entranceIndex == 2 && playerY + 32 < npcY) {
            prisonerSprite.setSequence(1);
            screenGraphics.setColor(65280);
            screenGraphics.setClip(0, 0, screenWidth, screenHeight);
            screenGraphics.drawString("005", npcX - 8 - 2, npcY - 32 - 16,
                    Graphics.TOP | Graphics.LEFT);
            prisonerSprite.setPosition(npcX, npcY);
            prisonerSprite.draw();

            prisonerSprite.setSequence(1);
            screenGraphics.setClip(0, 0, screenWidth, screenHeight);
            screenGraphics.drawString("006", secondNpcX - 8 - 2, secondNpcY - 32 - 16,
                    Graphics.TOP | Graphics.LEFT);
            prisonerSprite.setPosition(secondNpcX, secondNpcY);
            prisonerSprite.draw();
            screenGraphics.setColor(16777215);
        }


        // Mirror of the first depth block with the same conditions, taken when the character
        // stands in front of the player.
        if (!eventFlags[8] || eventFlags[21]) {
            if (playerY + 32 < npcY)
                if (wallBreach == 100 || ((entranceIndex != 2 && eventFlags[50])
                        && (truthCellVisits == 1
                        || truthCellVisits == 2) && (roomMode != 4) && (roomMode != 5))) {
                    screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                    screenGraphics.setColor(65280);
                    screenGraphics.drawString("003", npcX - 8 - 2, npcY - 32 - 16,
                            Graphics.TOP | Graphics.LEFT);
                    prisonerSprite.draw();
                }
        }

        // The pickup message overlays any phase while flag 46 is set.
        if (eventFlags[46]) {
            drawPickupMessage(screenGraphics, 18, 50);
        }


        // Blinking markers over items not yet taken. The markers at x 8 and x 24 also disappear
        // once truthCellVisits reaches 3.
        if (entranceIndex != 2) {
            if (collected[7] == 0) {
                drawBlinkCursor(screenGraphics, 145, 85, 58);
            }
            if (truthCellVisits < 3) {
                drawBlinkCursor(screenGraphics, 8, 105, 68);
            }
            if (collected[11] == 0) {
                drawBlinkCursor(screenGraphics, 168, 105, 78);
            }

            if (collected[12] == 0 && truthCellVisits < 3) {
                drawBlinkCursor(screenGraphics, 24, 130, 88);
            }
        }
        // Inventory hint after the first pickup: the pickup path sets objectStates[0] and subStep
        // -6. With flag 65 and cigaretteButtFound both set, the line suggests combining items; otherwise it
        // says to press 0 and inspect each item in the inventory. When the dialog closes, subStep
        // returns to 0.
        if (objectStates[0] == 1 && subStep == -6 && interactMode == 0) {

            hovering = false;
            if (dialogActive) {
                dialogText = new StringBuffer();
                if (eventFlags[65] && cigaretteButtFound) {
                    dialogText.append("看样子也许我能通过组合，做出某些新的东西");
                } else {
                    dialogText.append("有必要按0键进入物品栏去详细调查每一个道具");
                }
                drawPictureScene(2, -3, 60, screenGraphics);
            } else {
                subStep = 0;
            }
        }

        // Same hint keyed on objectStates[3], which is set the first time a cigarette-butt spot is
        // inspected.
        if (objectStates[3] == 1 && subStep == -6 && interactMode == 0) {
            hovering = false;
            if (dialogActive) {
                dialogText = new StringBuffer();
                if (eventFlags[65] && cigaretteButtFound) {
                    dialogText.append("看样子也许我能通过组合，做出某些新的东西");
                } else {
                    dialogText.append("有必要按0键进入物品栏去详细调查每一个道具");
                }
                drawPictureScene(2, -3, 60, screenGraphics);
            } else {
                subStep = 0;
            }
        }

        switch (roomMode) {
            default:
                break;
            case 6:
                // Animation after losing the minigame: bars and clock are zeroed, and guardSprite
                // follows a fixed path.
                loopAnimations = true;
                secondsLeft = 0;
                minutesLeft = 0;
                digProgress = 0;
                alarmLevel = 0;
                // Keyframes: frame 0 sets the start pose at (88, 176). Frames 10 to 23 move it up
                // 4 pixels per frame, from y 172 to 120. Frames 24 to 33 move it right from x 84
                // to 120 at y 120. Frame 33 switches to sequence 5.
                if (sceneTimer == 0) {
                    player.setSequence(5);

                    guardSprite.setSequence(3);
                    guardSprite.setPosition(88, 176);
                } else if (sceneTimer >= 10 && sceneTimer < 24) {
                    if (sceneTimer == 10) {
                        guardSprite.setSequence(2);
                    }
                    guardSprite.setPosition(88, 176 - (sceneTimer - 9) * 4);
                } else if (sceneTimer >= 24 && sceneTimer <= 33) {
                    if (sceneTimer == 24) {
                        guardSprite.setSequence(4);
                    }
                    guardSprite.flip = false;
                    guardSprite.setPosition(88 + (sceneTimer - 25) * 4, 120);
                    if (sceneTimer == 33) {
                        guardSprite.setSequence(5);
                    }
                }

                sceneTimer++;
                guardSprite.draw();

                // Once subStep is -300, the speech takes over and the method returns, so nothing
                // after it runs in that frame, including the exit check.
                if (subStep == -300) {
                    showSpeech(2, 11);
                    return;
                }

                // After 50 frames of the animation, the speech is queued for the following frames.
                if (sceneTimer > 50) {
                    subStep = -300;
                    dialogActive = true;

                    System.out.println("123123123123");
                }
                break;

            case 5:
                drawInventoryScreen(screenGraphics);
                break;
            case 9:
                // wall digging minigame: yellow bar is progress, red bar is the alarm
                if (itemIconImage != null) {
                    itemIconImage = null;
                }
                // Frees the overlay and cached images and forces a collection before the minigame
                // sheet is loaded, to make room in memory.
                clearImageCache();
                System.gc();
                try {

                    if (GameAssets.sprites[18] == null)
                        GameAssets.sprites[18] = Image.createImage("/res/pic/18.png");
                } catch (Exception ex) {
                    System.out.println("v600---1");
                }
                digGameShown = true;
                playerActionSprite.draw();
                sceneTimer++;
                // sceneTimer is incremented first, so the rules card is drawn on frames 1 to 19.
                // Digging, the clock and scoring all wait until it reaches 20.
                if (sceneTimer < 20) {
                    screenGraphics.setClip(0, 0, 176, 208);
                    drawBorderGrid(10, 10, 10, 10, screenGraphics);
                    screenGraphics.setClip(0, 0, 176, 208);
                    drawOutlinedString(screenGraphics, "挖墙游戏", 53, 21, 11241774, 16777215,
                            Graphics.TOP | Graphics.LEFT);
                    drawOutlinedString(screenGraphics, "红色警戒条充满", 32, 42, 2327523, 16777215,
                            Graphics.TOP | Graphics.LEFT);
                    drawOutlinedString(screenGraphics, "则游戏失败。脚", 32, 58, 2327523, 16777215,
                            Graphics.TOP | Graphics.LEFT);
                    drawOutlinedString(screenGraphics, "步声大增长越快", 32, 74, 2327523, 16777215, Graphics.TOP | Graphics.LEFT);

                    drawOutlinedString(screenGraphics, "黄色进度条，充", 32, 90, 2327523, 16777215,
                            Graphics.TOP | Graphics.LEFT);
                    drawOutlinedString(screenGraphics, "满则游戏胜利。", 32, 106, 2327523, 16777215, Graphics.TOP | Graphics.LEFT);

                    drawOutlinedString(screenGraphics, "游戏限时九十秒", 32, 122, 2327523, 16777215, Graphics.TOP | Graphics.LEFT);

                    drawOutlinedString(screenGraphics, "按5键开始游戏", 32, 138, 2327523, 16777215, Graphics.TOP | Graphics.LEFT);
                }
                // The yellow bar at (165, 100) fills downward by digProgress pixels, and the red
                // bar at (50, 170) fills rightward by alarmLevel pixels, both out of 60.
                screenGraphics.setClip(0, 0, 176, 208);
                screenGraphics.setColor(16776960);
                screenGraphics.drawRect(165, 100, 4, 60);
                screenGraphics.fillRect(165, 100, 4, digProgress);

                screenGraphics.setColor(16711680);
                screenGraphics.drawRect(50, 170, 60, 4);
                screenGraphics.fillRect(50, 170, alarmLevel, 4);
                if (sceneTimer >= 20) {
                    screenGraphics.setColor(16777215);
                    screenGraphics.drawString("倒计时", 0, 0, Graphics.TOP | Graphics.LEFT);

                    // Seconds under 10 get a leading zero, so 1 minute 5 seconds shows as 1:05.
                    if (secondsLeft < 10) {
                        screenGraphics.drawString(new StringBuffer().append(minutesLeft)
                                .append(":")
                                .append("0")
                                .append(secondsLeft).toString(), 50, 0, Graphics.TOP | Graphics.LEFT);
                    } else {
                        screenGraphics.drawString(new StringBuffer().append(minutesLeft)
                                .append(":")
                                .append(secondsLeft).toString(), 50, 0, Graphics.TOP | Graphics.LEFT);
                    }

                    // One second passes every 8 frames unless flags[4] is set. When seconds reach
                    // 0 with minutes left, they wrap to 59 in the same tick, so from 1:01 the next
                    // shown value is 0:59. At 0:00 both values are held at zero.
                    if (frameTicks % 8L == 0L) {

                        if (!flags[4]) {
                            secondsLeft--;
                        }
                        if (secondsLeft == 0 && minutesLeft > 0) {
                            minutesLeft--;
                            secondsLeft = 59;
                        }

                        if (minutesLeft == 0 && secondsLeft <= 0)
                            secondsLeft = 0;
                        if (minutesLeft <= 0)
                            minutesLeft = 0;
                    }
                }

                // The alarm drains by one point every 4 frames unless flags[10] or flags[4] holds.
                if (alarmLevel > 0) {
                    if (frameTicks % 4L == 0L) {
                        if (!flags[10] && !flags[4])
                            alarmLevel--;
                    }
                }
                // Scoring happens only when a dig animation finishes. Progress gains 4, so 15 digs
                // reach 60. Unless flags[2] is set, the alarm gains 5 + digAlarmFactor / 10 and is
                // capped at 60.
                if ((playerActionSprite.finished) && sceneTimer >= 20) {
                    loopAnimations = false;

                    if (playerActionSprite.sequence == 4)
                        digProgress += 4;
                    if (!flags[2])

                        if (playerActionSprite.sequence == 4)
                            alarmLevel += 5 + digAlarmFactor / 10;
                    if (alarmLevel >= 60)
                        alarmLevel = 60;
                }
                // Restarts the dig sequence whenever no dig is in progress.
                if (!loopAnimations) {
                    playerActionSprite.setSequence(4);
                }
                // Win is tested before loss and needs progress of exactly 60 with the alarm below
                // 60. Winning marks the wall broken (flag 21, wallBreach 100), clears flag 28 and
                // opens the post-dig line in phase 1, step 100.
                if (digProgress == 60 && alarmLevel < 60) {
                    System.out.println("123123123");
                    eventFlags[28] = false;
                    dialogActive = true;
                    roomMode = 1;
                    subStep = 100;

                    eventFlags[21] = true;
                    wallBreach = 100;
                    loopAnimations = true;
                    playerActionSprite.setSequence(4);
                    eventFlags[50] = true;
                    sceneTimer = 0;
                } else if (alarmLevel >= 60 || (secondsLeft == 0 && minutesLeft == 0)) {
                    // A full alarm or an expired clock loses: gameOver is set and the losing
                    // animation in phase 6 starts with its timer reset.
                    eventFlags[28] = false;
                    roomMode = 6;
                    gameOver = true;
                    sceneTimer = 0;
                }
                // playerActionSprite stands in for the player during the minigame, drawn 24 pixels
                // left of where the player sprite would go.
                playerActionSprite.setPosition(playerX - roomViewX - 16, 32 + playerY - roomViewY);

                break;

            case 2:
                // Intro scroll. The first visit shows scroll 109. On the second visit text 94 is
                // shown first while the dialog is open; then eventState 1 switches to scroll 112,
                // with waitTimer held at 50.
                if (truthCellVisits == 0 && eventState == 0) {
                    drawIntroScroll(109, screenGraphics);
                    break;
                }
                if (truthCellVisits == 1 && eventState == 0) {
                    if (dialogActive) {
                        loadTalkText(94);
                        drawPictureScene(2, -3, 60, screenGraphics);
                        break;
                    }
                    eventState = 1;
                    break;
                }
                if (truthCellVisits == 1 && eventState == 1) {
                    waitTimer = 50;
                    drawIntroScroll(112, screenGraphics);
                }
                break;
            case 3:
                if (eventFlags[50]) {
                    drawTalkMenu(screenGraphics, 112, 0);
                }
                break;
            case 1:
                // Wall hint, queued by confirming the wall on the second visit. Closing it returns
                // to free roam and clears the pending confirmation flag 70.
                if (subStep == 900) {
                    if (dialogActive) {
                        dialogText = new StringBuffer();
                        dialogText.append("如果找到合适的工具？也许．．．．．．似乎我有点异想天开了");
                        drawPictureScene(2, -3, 60, screenGraphics);
                    } else {
                        eventFlags[70] = false;
                        stepLineLoaded = false;
                        subStep = 0;
                        roomMode = 0;
                    }
                }
                // Advice line for subStep -6 in phase 1; closing it resets the dialog state and
                // returns to free roam.
                if (subStep == -6) {
                    if (dialogActive) {
                        dialogText = new StringBuffer();
                        dialogText.append("在监狱这个弱肉强食的环境中，能迅速的拉帮结派也许是最快最有效的生存法则，我首先要和周围这些人混熟才能有机会");
                        drawPictureScene(2, 100, 60, screenGraphics);
                    } else {
                        dialogStep = 0;
                        stepLineLoaded = false;
                        dialogText = null;
                        roomMode = 0;
                        subStep = 0;
                    }
                }
                // Line shown after winning the minigame. Both paths return, so none of the later
                // dialog blocks run on these frames.
                if (subStep == 100) {
                    if (dialogActive) {
                        loadTalkText(106);
                        drawPictureScene(2, 100, 60, screenGraphics);
                        return;
                    }
                    dialogStep = 0;
                    stepLineLoaded = false;
                    dialogActive = false;
                    dialogText = null;
                    roomMode = 0;
                    subStep = 0;
                    return;
                }
                // Alternate layout: two characters, each with its own zone and chain. The zone at
                // x 68 to 88 plays texts 74 to 77 once and then sets flag 10; after that, step 1
                // in that zone shows text 78 instead.
                if (entranceIndex == 2) {
                    if (eventFlags[10] && playerX >= 68 && playerX <= 88 && playerY >= 88 && playerY <= 112 && isFacing(3) && subStep == 1) {
                        if (dialogActive) {
                            loadTalkText(78);
                            drawPictureScene(10, -3, 60, screenGraphics);
                        } else {
                            dialogStep = 0;
                            stepLineLoaded = false;
                            dialogActive = false;
                            dialogText = null;
                            roomMode = 0;
                            subStep = 0;
                        }
                    }
                    if (!eventFlags[10] && playerX >= 68 && playerX <= 88 && playerY >= 88 && playerY <= 112 && isFacing(3)) {
                        if (subStep == 1) {
                            if (dialogActive) {

                                // Appends only while the buffer is nearly empty, so the line is
                                // added once even though this runs every frame.
                                if (dialogText == null)
                                    dialogText = new StringBuffer();
                                if (dialogText.length() < 2) {
                                    dialogText.append(
                                            "去打那些狗娘养的长老派异教徒，战斗胜利会提升你的攻击力，这样你才可能打败更强大的敌人");
                                }
                                drawPictureScene(10, -3, 60, screenGraphics);
                            } else {
                                dialogStep = 0;
                                stepLineLoaded = false;
                                dialogActive = false;
                                subStep = 0;
                                roomMode = 0;
                                dialogText = null;
                            }
                        } else if (subStep == 2) {
                            if (dialogActive) {
                                loadTalkText(74);
                                drawPictureScene(2, 100, 60, screenGraphics);
                            } else {
                                dialogStep = 0;
                                stepLineLoaded = false;
                                dialogActive = true;
                                dialogText = null;
                                subStep = 3;
                            }
                        } else if (subStep == 3) {
                            if (dialogActive) {
                                loadTalkText(75);
                                drawPictureScene(10, -3, 60, screenGraphics);
                            } else {
                                dialogStep = 0;
                                stepLineLoaded = false;
                                dialogActive = true;
                                dialogText = null;
                                subStep = 4;
                            }
                        } else if (subStep == 4) {
                            if (dialogActive) {
                                loadTalkText(76);
                                drawPictureScene(2, 100, 60, screenGraphics);
                            } else {
                                dialogStep = 0;
                                stepLineLoaded = false;
                                dialogActive = true;
                                dialogText = null;
                                subStep = 5;
                            }
                        } else if (subStep == 5) {
                            if (dialogActive) {
                                loadTalkText(77);
                                drawPictureScene(10, -3, 60, screenGraphics);
                            } else {
                                dialogStep = 0;
                                stepLineLoaded = false;
                                dialogActive = false;
                                roomMode = 0;
                                dialogText = null;
                                subStep = 0;

                                eventFlags[10] = true;
                            }
                        }
                        break;
                    }

                    // Zone at x 44 to 56: plays texts 80 and 81 after the same fixed line at step
                    // 1.
                    if (playerX >= 44 && playerX <= 56 && playerY >= 88 && playerY <= 112 && isFacing(3)) {
                        if (subStep == 1) {
                            if (dialogActive) {

                                if (dialogText == null)
                                    dialogText = new StringBuffer();
                                if (dialogText.length() < 2) {
                                    dialogText.append(
                                            "去打那些狗娘养的长老派异教徒，战斗胜利会提升你的攻击力，这样你才可能打败更强大的敌人");
                                }
                                drawPictureScene(10, -3, 60, screenGraphics);
                            } else {
                                dialogStep = 0;
                                stepLineLoaded = false;
                                dialogActive = false;
                                subStep = 0;
                                roomMode = 0;
                                dialogText = null;
                            }
                        } else if (subStep == 2) {
                            if (dialogActive) {
                                loadTalkText(80);
                                drawPictureScene(2, 100, 60, screenGraphics);
                            } else {
                                dialogStep = 0;
                                stepLineLoaded = false;
                                dialogActive = true;
                                dialogText = null;
                                subStep = 3;
                            }
                        } else if (subStep == 3) {
                            if (dialogActive) {
                                loadTalkText(81);
                                drawPictureScene(10, -3, 60, screenGraphics);
                            } else {
                                dialogStep = 0;
                                stepLineLoaded = false;
                                dialogActive = false;
                                roomMode = 0;
                                dialogText = null;
                                subStep = 0;
                            }
                        }
                    }
                    break;
                }
                // Radio line: text 104, plus an escape note appended while objectStates[30] is 0.
                // The under-30-characters check stops the note from being appended again on every
                // frame.
                if (eventFlags[20] && subStep == 1) {
                    if (dialogActive) {
                        loadTalkText(104);
                        if (objectStates[30] == 0 && dialogText.length() < 30) {
                            dialogText.append(
                                    "。从收音机的广播中我得知明天晚上将有雷暴雨，那将是我逃跑的大好机会，但在此之前，我得想办法把监狱长贪污的钱找出来。而且逃生的管道还需要打通");
                        }
                        drawPictureScene(2, 100, 60, screenGraphics);
                    } else {
                        dialogStep = 0;
                        stepLineLoaded = false;
                        subStep = 0;
                        dialogActive = false;
                        roomMode = 0;
                        dialogText = null;
                    }
                }
                // Post-dig chain, texts 82 to 90, one step per closed dialog. The last step raises
                // the pickup message, grants object 33 and sets flag 20, which keeps the chain
                // from starting again.
                if (wallBreach == 100 && !eventFlags[20]) {
                    if (subStep == 1) {
                        if (dialogActive) {
                            loadTalkText(82);
                            drawPictureScene(10, -3, 60, screenGraphics);
                        } else {
                            dialogStep = 0;
                            stepLineLoaded = false;
                            subStep = 2;
                            dialogActive = true;
                            dialogText = null;
                        }
                    } else if (subStep == 2) {
                        if (dialogActive) {
                            loadTalkText(83);
                            drawPictureScene(2, 100, 60, screenGraphics);
                        } else {
                            dialogStep = 0;
                            stepLineLoaded = false;
                            subStep = 3;
                            dialogActive = true;
                            dialogText = null;
                        }
                    } else if (subStep == 3) {
                        if (dialogActive) {
                            loadTalkText(84);
                            drawPictureScene(10, -3, 60, screenGraphics);
                        } else {
                            dialogStep = 0;
                            stepLineLoaded = false;
                            subStep = 4;
                            dialogActive = true;
                            dialogText = null;
                        }
                    } else if (subStep == 4) {
                        if (dialogActive) {
                            loadTalkText(85);
                            drawPictureScene(2, 100, 60, screenGraphics);
                        } else {
                            dialogStep = 0;
                            stepLineLoaded = false;
                            subStep = 5;
                            dialogActive = true;
                            dialogText = null;
                        }
                    } else if (subStep == 5) {
                        if (dialogActive) {
                            loadTalkText(86);
                            drawPictureScene(10, -3, 60, screenGraphics);
                        } else {
                            dialogStep = 0;
                            stepLineLoaded = false;
                            subStep = 6;
                            dialogActive = true;
                            dialogText = null;
                        }
                    } else if (subStep == 6) {
                        if (dialogActive) {
                            loadTalkText(87);
                            drawPictureScene(2, 100, 60, screenGraphics);
                        } else {
                            dialogStep = 0;
                            stepLineLoaded = false;
                            subStep = 7;
                            dialogActive = true;
                            dialogText = null;
                        }
                    } else if (subStep == 7) {

                        if (dialogActive) {
                            loadTalkText(88);
                            drawPictureScene(10, -3, 60, screenGraphics);
                        } else {
                            dialogStep = 0;
                            stepLineLoaded = false;
                            subStep = 8;
                            dialogActive = true;
                            dialogText = null;
                        }
                    } else if (subStep == 8) {
                        if (dialogActive) {
                            loadTalkText(89);
                            drawPictureScene(2, 100, 60, screenGraphics);
                        } else {
                            dialogStep = 0;
                            stepLineLoaded = false;
                            subStep = 9;
                            dialogActive = true;
                            dialogText = null;
                        }
                    } else if (subStep == 9) {
                        if (dialogActive) {
                            loadTalkText(90);
                            drawPictureScene(10, -3, 60, screenGraphics);
                        } else {
                            dialogStep = 0;
                            stepLineLoaded = false;
                            subStep = 0;
                            dialogActive = false;
                            roomMode = 0;
                            dialogText = null;
                            eventFlags[46] = true;
                            objectStates[33] = 1;
                            counts[33] = 1;
                            eventFlags[20] = true;
                        }
                    }
                }
                // These blocks are separate ifs rather than an else chain, so a step changed by
                // one block can be handled by a later block in the same frame.
                if (subStep == 0) {
                    // First visit: text 91 while the dialog is open, then the player is drawn at
                    // (50, 50) in sequence 1. achievements[4] switches to the intro scroll phase.
                    if (truthCellVisits == 0) {
                        if (dialogActive) {
                            loadTalkText(91);
                            drawPictureScene(3, -3, 60, screenGraphics);
                        } else {

                            player.setSequence(1);

                            player.setPosition(50, 50);
                            player.draw();
                        }
                        if (achievements[4]) {
                            roomMode = 2;
                            dialogActive = false;
                        }
                    } else if (truthCellVisits == 1) {
                        // Second visit with no step set: a fixed line saying both characters
                        // ignore the player. Closing it resets all interaction state and returns
                        // to free roam.
                        if (dialogActive) {
                            replayOpeningWipe = true;
                            yesNoOpen = false;
                            if (dialogText == null)
                                dialogText = new StringBuffer();
                            dialogText.delete(0, dialogText.length());
                            dialogText.append("001和002都对我很冷淡，不理睬我");
                            drawPictureScene(2, -300, 60, screenGraphics);
                        } else {
                            interactionOpen = false;
                            eventFlags[70] = false;
                            interactMode = 0;
                            dialogStep = 0;
                            yesNoOpen = false;
                            stepLineLoaded = false;
                            subStep = 0;
                            dialogActive = false;
                            roomMode = 0;
                            dialogText = null;
                        }
                    }
                }
                // Third-visit chain. While flag 46 is set, only the pickup message is drawn and no
                // step advances.
                if (truthCellVisits == 2) {
                    if (eventFlags[46]) {
                        drawPickupMessage(screenGraphics, 18, 50);
                    } else if (subStep == 0) {
                        if (dialogActive) {
                            yesNoOpen = false;
                            loadTalkText(52);
                            drawPictureScene(5, -300, 60, screenGraphics);
                        } else {
                            interactionOpen = false;
                            eventFlags[70] = false;
                            interactMode = 0;
                            dialogStep = 0;
                            yesNoOpen = false;
                            stepLineLoaded = false;
                            subStep = 2;
                            dialogActive = true;
                            // If object 36 is already granted, the chain ends after text 52
                            // instead of going on to step 2.
                            if (objectStates[36] == 1) {
                                subStep = 0;
                                dialogActive = false;
                                roomMode = 0;
                            }
                            dialogText = null;
                        }

                    } else if (subStep == 2 && objectStates[36] != 1) {
                        if (dialogActive) {
                            yesNoOpen = false;
                            loadTalkText(53);
                            drawPictureScene(2, 100, 60, screenGraphics);
                        } else {
                            interactionOpen = false;
                            eventFlags[70] = false;
                            interactMode = 0;
                            dialogStep = 0;
                            yesNoOpen = false;
                            stepLineLoaded = false;
                            subStep = 3;
                            dialogActive = true;
                            dialogText = null;
                        }
                    } else if (subStep == 3) {
                        if (dialogActive) {
                            yesNoOpen = false;
                            loadTalkText(54);
                            drawPictureScene(5, -300, 60, screenGraphics);
                        } else {
                            interactionOpen = false;
                            eventFlags[70] = false;
                            interactMode = 0;
                            dialogStep = 0;
                            yesNoOpen = false;
                            stepLineLoaded = false;
                            // Step 3 ends the first part: it grants object 36, bumps its count and
                            // raises the pickup message, and stays in phase 1.
                            subStep = 0;
                            dialogActive = false;
                            roomMode = 1;
                            dialogText = null;
                            eventFlags[46] = true;
                            objectStates[36] = 1;
                            counts[36]++;
                        }
                    } else if (subStep == 1) {
                        if (dialogActive) {
                            yesNoOpen = false;
                            loadTalkText(55);
                            drawPictureScene(10, -3, 60, screenGraphics);
                        } else {
                            interactionOpen = false;
                            eventFlags[70] = false;
                            interactMode = 0;
                            dialogStep = 0;
                            yesNoOpen = false;
                            stepLineLoaded = false;
                            subStep = 4;
                            dialogActive = true;
                            dialogText = null;
                        }
                    } else if (subStep == 4) {
                        if (dialogActive) {
                            yesNoOpen = false;
                            loadTalkText(56);
                            drawPictureScene(2, 100, 60, screenGraphics);
                        } else {
                            interactionOpen = false;
                            eventFlags[70] = false;
                            interactMode = 0;
                            dialogStep = 0;
                            yesNoOpen = false;
                            stepLineLoaded = false;
                            subStep = 5;
                            dialogActive = true;
                            dialogText = null;
                        }
                    } else if (subStep == 5) {
                        if (dialogActive) {
                            yesNoOpen = false;
                            loadTalkText(57);
                            drawPictureScene(10, -3, 60, screenGraphics);
                        } else {
                            interactionOpen = false;
                            eventFlags[70] = false;
                            interactMode = 0;
                            dialogStep = 0;
                            yesNoOpen = false;
                            stepLineLoaded = false;
                            subStep = 6;
                            dialogActive = true;
                            dialogText = null;
                        }
                    } else if (subStep == 6) {
                        if (dialogActive) {
                            yesNoOpen = false;
                            loadTalkText(58);
                            drawPictureScene(2, 100, 60, screenGraphics);
                        } else {
                            interactionOpen = false;
                            eventFlags[70] = false;
                            interactMode = 0;
                            dialogStep = 0;
                            yesNoOpen = false;
                            stepLineLoaded = false;
                            subStep = 7;
                            dialogActive = true;
                            dialogText = null;
                        }
                    } else if (subStep == 7) {
                        if (dialogActive) {
                            yesNoOpen = false;
                            loadTalkText(59);
                            drawPictureScene(10, -3, 60, screenGraphics);
                        } else {
                            interactionOpen = false;
                            eventFlags[70] = false;
                            interactMode = 0;
                            dialogStep = 0;
                            yesNoOpen = false;
                            stepLineLoaded = false;
                            // Step 7 leaves the scene: it resets corridorVisits, picks scene 12,
                            // calls resetLevel and returns at once.
                            subStep = 0;
                            dialogActive = false;
                            nextScene = 12;

                            corridorVisits = -1;
                            dialogText = null;

                            resetLevel();
                            return;
                        }
                    } else if (subStep == 8) {
                        if (dialogActive) {
                            loadTalkText(60);
                            drawPictureScene(2, 100, 60, screenGraphics);
                        } else {
                            interactionOpen = false;
                            eventFlags[70] = false;
                            interactMode = 0;
                            dialogStep = 0;
                            yesNoOpen = false;
                            stepLineLoaded = false;
                            subStep = 9;
                            dialogActive = true;
                            dialogText = null;
                        }
                    } else if (!eventFlags[21]) {
                        // Steps 9 to 11 show texts 61 to 63 and advance by one on each close;
                        // these run only while the wall is unbroken. Reaching 12 ends the chain
                        // and clears flag 50, removing the character.
                        if (dialogActive) {
                            switch (subStep) {
                                case 9:
                                    loadTalkText(61);
                                    drawPictureScene(10, -3, 60, screenGraphics);
                                    break;
                                case 10:
                                    loadTalkText(62);
                                    drawPictureScene(2, 100, 60, screenGraphics);
                                    break;
                                case 11:
                                    loadTalkText(63);
                                    drawPictureScene(10, -3, 60, screenGraphics);
                                    break;
                            }
                        } else {
                            interactionOpen = false;
                            eventFlags[70] = false;
                            interactMode = 0;
                            dialogStep = 0;
                            yesNoOpen = false;
                            stepLineLoaded = false;
                            subStep++;
                            dialogActive = true;
                            if (subStep == 12) {
                                dialogActive = false;
                                subStep = 0;
                                roomMode = 0;
                                eventFlags[50] = false;
                            }
                            dialogText = null;
                        }
                    }
                }
                // Second-visit chain, texts 10 to 21.
                if (truthCellVisits == 1) {
                    if (subStep == 1) {
                        // Step 1 shows the bribe hint. On close, or at once if flag 47 is set, the
                        // phase ends; with flag 47 the step is left at 7, so the chain resumes
                        // from there next time.
                        if (!dialogActive || eventFlags[47]) {
                            if (eventFlags[47]) {

                                interactionOpen = false;
                                eventFlags[70] = false;
                                interactMode = 0;
                                dialogStep = 0;
                                yesNoOpen = false;
                                stepLineLoaded = false;
                                subStep = 7;
                                dialogActive = false;
                                roomMode = 0;
                                dialogText = null;
                            } else {
                                interactionOpen = false;
                                eventFlags[70] = false;
                                interactMode = 0;
                                dialogStep = 0;
                                yesNoOpen = false;
                                stepLineLoaded = false;
                                subStep = 0;
                                dialogActive = false;
                                roomMode = 0;
                                dialogText = null;
                            }
                        } else {
                            replayOpeningWipe = true;
                            dialogText = new StringBuffer();
                            dialogText.append(
                                    "００３似乎对我非常冷漠,但我看的出来他是个烟鬼，也许设法贿赂下他，会有好的结果");
                            drawPictureScene(2, -300, 60, screenGraphics);
                        }
                    } else if (subStep == 2) {
                        if (dialogActive) {
                            if (dialogText == null)
                                dialogText = new StringBuffer();
                            loadTalkText(10);
                            drawPictureScene(10, -3, 60, screenGraphics);
                        } else {
                            interactionOpen = false;
                            eventFlags[70] = false;
                            interactMode = 0;
                            dialogStep = 0;
                            yesNoOpen = false;
                            stepLineLoaded = false;
                            subStep = 3;
                            dialogActive = true;
                            dialogText = null;
                        }
                    } else if (subStep == 3) {
                        if (dialogActive) {
                            if (dialogText == null)
                                dialogText = new StringBuffer();
                            loadTalkText(11);
                            drawPictureScene(2, 100, 60, screenGraphics);
                        } else {
                            interactionOpen = false;
                            eventFlags[70] = false;
                            interactMode = 0;
                            dialogStep = 0;
                            yesNoOpen = false;
                            stepLineLoaded = false;
                            subStep = 4;
                            dialogActive = true;
                            dialogText = null;
                        }
                    } else if (subStep == 4) {
                        if (dialogActive) {
                            if (dialogText == null)
                                dialogText = new StringBuffer();
                            loadTalkText(12);
                            drawPictureScene(10, -3, 60, screenGraphics);
                        } else {
                            interactionOpen = false;
                            eventFlags[70] = false;
                            interactMode = 0;
                            dialogStep = 0;
                            yesNoOpen = false;
                            stepLineLoaded = false;
                            subStep = 5;
                            dialogActive = true;
                            dialogText = null;
                        }
                    } else if (subStep == 5) {
                        if (dialogActive) {
                            if (dialogText == null)
                                dialogText = new StringBuffer();
                            loadTalkText(13);
                            drawPictureScene(2, 100, 60, screenGraphics);
                        } else {
                            interactionOpen = false;
                            eventFlags[70] = false;
                            interactMode = 0;
                            dialogStep = 0;
                            yesNoOpen = false;
                            stepLineLoaded = false;
                            subStep = 6;
                            dialogActive = true;
                            dialogText = null;
                        }
                    } else if (subStep == 6) {
                        if (dialogActive) {
                            loadTalkText(14);
                            drawPictureScene(10, -3, 60, screenGraphics);
                        } else {
                            interactionOpen = false;
                            eventFlags[70] = false;
                            interactMode = 0;
                            dialogStep = 0;
                            yesNoOpen = false;
                            stepLineLoaded = false;
                            subStep = 7;
                            // Flag 47 records that texts 10 to 14 were seen. Step 7 is kept but
                            // the phase ends, so the rest waits for the next talk.
                            eventFlags[47] = true;
                            dialogActive = false;
                            roomMode = 0;
                            dialogText = null;
                        }
                    } else if (subStep == 7) {
                        if (dialogActive) {
                            if (dialogText == null)
                                dialogText = new StringBuffer();
                            loadTalkText(15);
                            drawPictureScene(4, -3, 60, screenGraphics);
                        } else {
                            interactionOpen = false;
                            eventFlags[70] = false;
                            interactMode = 0;
                            dialogStep = 0;
                            yesNoOpen = false;
                            stepLineLoaded = false;
                            subStep = 8;
                            dialogActive = true;
                            dialogText = null;
                        }
                    } else if (subStep == 8) {
                        if (dialogActive) {
                            if (dialogText == null)
                                dialogText = new StringBuffer();
                            loadTalkText(16);
                            drawPictureScene(2, 100, 60, screenGraphics);
                        } else {
                            interactionOpen = false;
                            eventFlags[70] = false;
                            interactMode = 0;
                            dialogStep = 0;
                            yesNoOpen = false;
                            stepLineLoaded = false;
                            subStep = 9;
                            dialogActive = true;
                            dialogText = null;
                        }
                    } else if (subStep == 9) {
                        if (dialogActive) {
                            if (dialogText == null)
                                dialogText = new StringBuffer();
                            loadTalkText(17);
                            drawPictureScene(5, -3, 60, screenGraphics);
                        } else {
                            interactionOpen = false;
                            eventFlags[70] = false;
                            interactMode = 0;
                            dialogStep = 0;
                            yesNoOpen = false;
                            stepLineLoaded = false;
                            subStep = 10;
                            dialogActive = true;
                            dialogText = null;
                        }
                    } else if (subStep == 10) {
                        if (dialogActive) {
                            if (dialogText == null)
                                dialogText = new StringBuffer();
                            loadTalkText(18);
                            drawPictureScene(2, 100, 60, screenGraphics);
                        } else {
                            interactionOpen = false;
                            eventFlags[70] = false;
                            interactMode = 0;
                            dialogStep = 0;
                            yesNoOpen = false;
                            stepLineLoaded = false;
                            subStep = 11;
                            dialogActive = true;
                            dialogText = null;
                        }
                    } else if (subStep == 11) {
                        if (dialogActive) {
                            if (dialogText == null)
                                dialogText = new StringBuffer();
                            loadTalkText(19);
                            drawPictureScene(4, -3, 60, screenGraphics);
                        } else {
                            interactionOpen = false;
                            eventFlags[70] = false;
                            interactMode = 0;
                            dialogStep = 0;
                            yesNoOpen = false;
                            stepLineLoaded = false;
                            subStep = 12;
                            dialogActive = true;
                            dialogText = null;
                        }
                    } else if (subStep == 12) {
                        if (dialogActive) {
                            if (dialogText == null)
                                dialogText = new StringBuffer();
                            loadTalkText(20);
                            drawPictureScene(2, 100, 60, screenGraphics);
                        } else {
                            interactionOpen = false;
                            eventFlags[70] = false;
                            interactMode = 0;
                            dialogStep = 0;
                            yesNoOpen = false;
                            stepLineLoaded = false;
                            subStep = 13;
                            dialogActive = true;
                            dialogText = null;
                        }
                    } else if (subStep == 13) {
                        if (dialogActive) {
                            if (dialogText == null)
                                dialogText = new StringBuffer();
                            loadTalkText(21);
                            drawPictureScene(5, -3, 60, screenGraphics);
                        } else {
                            interactionOpen = false;
                            eventFlags[70] = false;
                            interactMode = 0;
                            dialogStep = 0;
                            yesNoOpen = false;
                            stepLineLoaded = false;

                            // The last step hands over to phase 2 with dialogActive still true,
                            // which on this visit shows text 94 and then scroll 112.
                            subStep = 0;
                            dialogActive = true;
                            roomMode = 2;
                            dialogText = null;
                        }
                    }
                }
                break;
            case 0:
                // Free roam in the alternate layout: target icon, door hover and the door's yes/no
                // prompt.
                if (entranceIndex == 2) {
                    if ((kitchenVisits == 0 && player.flip
                            && checkTrigger(36, 44, 256, 280, 5, 4, 0)) || (entranceIndex == 2 && eventFlags[50]
                            && checkTrigger(44, 56, 88, 112, 3, 8, 0)) || (entranceIndex == 2 && eventFlags[50]
                            && checkTrigger(44, 56, 88, 112, 3, 8, 0)) || ((eventFlags[50]
                            && checkTrigger(64, 80, 60, 80, 1, 7, 0)) || (entranceIndex != 2
                            && eventFlags[50] && checkTrigger(68, 88, 88, 112, 3, 8, 0)) || (entranceIndex == 2
                            && eventFlags[50] && checkTrigger(68, 88, 88, 112, 3, 8, 0)))) {
                        drawTargetIcon(screenGraphics);
                    }
                    // The select icon appears only from the second frame in a row inside a zone,
                    // because hovering is set true after the test. It is also suppressed by
                    // flags[3] or a pending pickup message.
                    if (playerX >= 64 && playerX <= 88 && playerY >= 132 && playerY <= 144 && isFacing(1)) {
                        if (hovering && interactMode == 0 && !flags[3] && !eventFlags[46]) {
                            drawSelectIcon(screenGraphics);
                        }
                        hovering = true;
                    } else {
                        hovering = false;
                    }

                    if (interactMode == 0) {
                        popupCursorX = 0;

                    } else if (interactMode != 0) {
                        if (interactMode == 1) {
                            drawInteractPopup(screenGraphics, 0);

                        } else if (interactMode == 2 && interactionOpen || eventFlags[70]) {
                            // Operator precedence makes the enclosing test (mode 2 with an item)
                            // or flag 70 on its own.
                            if (playerX >= 64 && playerX <= 88 && playerY >= 132 && playerY <= 144 && isFacing(1)) {

                                // Flag 35 arms the exit check at the end of the method, which
                                // fires once flag 34 is also set.
                                eventFlags[35] = true;
                                loadDialog(299, 1);
                                drawInteractPopup(screenGraphics, 0);
                                if (dialogStep >= 0) {
                                    yesNoOpen = true;

                                    drawYesNoDialog(screenGraphics, 50, 60);
                                }
                                // Caption reading door, at x (176 - 9 * 16) / 2 = 16.
                                screenGraphics.drawString("门", (screenWidth - charCount * charWidth) / 2, 10,
                                        Graphics.TOP | Graphics.LEFT);
                            }
                        } else if (interactMode == 3) {
                            drawInteractPopup(screenGraphics, 0);
                        }
                    }
                }
                if (entranceIndex != 2) {
                    // On the second visit with cellmateBribed set, moving left of x 40 presets step
                    // 7 of the bribe chain.
                    if (cellmateBribed && truthCellVisits == 1
                            && playerX < 40) {
                        subStep = 7;
                    }

                    // The first time item 7 is held, a one-off inventory hint is queued through
                    // objectStates[0] and subStep -6; flag 65 stops it from repeating.
                    if (!eventFlags[65] && collected[7] == 1 && !flags[3] && officeVisits == -1) {
                        objectStates[0] = 1;
                        counts[0]++;

                        eventFlags[65] = true;
                        subStep = -6;
                        dialogActive = true;
                    }

                    // The first time item 12 is held, cigaretteButtFound is set and the same hint
                    // is queued, which can now show the combine line.
                    if (!cigaretteButtFound && collected[12] == 1 && !flags[3] && officeVisits == -1) {

                        cigaretteButtFound = true;
                        subStep = -6;
                        dialogActive = true;
                    }

                    // Union of every inspectable zone handled below, so hovering matches them.
                    // Several zones also depend on the facing direction held in player.flip.
                    if ((!player.flip && playerX >= 92 && playerX <= 132 && playerY >= 48 && playerY <= 70 && isFacing(5))
                            || (playerX >= 128 && playerX <= 144 && playerY >= 4 && playerY <= 67) || (player.flip
                            && playerX >= 48 && playerX <= 64 && playerY >= 48 && playerY <= 70 && isFacing(5)) || (truthCellVisits <= 2 && player.flip
                            && playerX >= 16 && playerX <= 32 && playerY >= 64 && playerY <= 80 && isFacing(5)) || (!player.flip
                            && playerX >= 136 && playerX <= 144 && playerY >= 68
                            && playerY <= 87 && isFacing(5)) || (player.flip
                            && playerX >= 32 && playerX <= 48 && playerY >= 100 && playerY <= 132 && isFacing(5)) || (playerX >= 16 && playerX <= 24 && playerY == 128 && isFacing(3)) || (playerX >= 16 && playerX <= 24 && playerY == 80 && isFacing(1))
                            || (playerX >= 64 && playerX <= 88 && playerY >= 132 && playerY <= 144 && isFacing(1))) {

                        if (hovering && interactMode == 0 && !flags[3] && !eventFlags[46]) {
                            drawSelectIcon(screenGraphics);
                        }
                        hovering = true;
                    } else {
                        hovering = false;
                    }
                    // Same trigger test as in the alternate layout.
                    if ((kitchenVisits == 0 && player.flip
                            && checkTrigger(36, 44, 256, 280, 5, 4, 0)) || (entranceIndex == 2 && eventFlags[50]
                            && checkTrigger(44, 56, 88, 112, 3, 8, 0)) || (entranceIndex == 2 && eventFlags[50]
                            && checkTrigger(44, 56, 88, 112, 3, 8, 0)) || ((eventFlags[50]
                            && checkTrigger(64, 80, 60, 80, 1, 7, 0)) || (entranceIndex != 2
                            && eventFlags[50] && checkTrigger(68, 88, 88, 112, 3, 8, 0)) || (entranceIndex == 2
                            && eventFlags[50] && checkTrigger(68, 88, 88, 112, 3, 8, 0)))) {
                        drawTargetIcon(screenGraphics);
                    }
                    if (interactMode == 0) {
                        popupCursorX = 0;

                    } else if (interactMode != 0) {
                        if (interactMode == 1) {
                            drawInteractPopup(screenGraphics, 0);

                        } else if (interactMode == 2 && interactionOpen || eventFlags[70]) {
                            // Item 7 zone, texts 65 and 7. A confirmed interaction (flag 70) takes
                            // the paper scrap, sets flags[3] only on the first take and consumes
                            // flag 70.
                            if ((!player.flip && playerX >= 92
                                    && playerX <= 132 && playerY >= 48 && playerY <= 70 && isFacing(5))
                                    || (playerX >= 128 && playerX <= 144 && playerY >= 4 && playerY <= 67)) {
                                loadDialog(65, 1);
                                drawInteractPopup(screenGraphics, 7);
                                if (messageText == null)
                                    eventFlags[81] = true;
                                loadDialog(7, 2);
                                screenGraphics.drawString(messageText.toString(),
                                        (screenWidth - charCount * charWidth) / 2, 140 + textOffsetY,
                                        Graphics.TOP | Graphics.LEFT);

                                if (eventFlags[70]) {

                                    if (collected[7] == 0) {
                                        flags[3] = true;
                                    }

                                    collected[7] = 1;

                                    message.delete(0, message.length());
                                    message.append("获得小纸片");

                                    eventFlags[70] = false;
                                }

                            } else if (player.flip && playerX >= 48 && playerX <= 64
                                    && playerY >= 48 && playerY <= 70 && isFacing(5)) {
                                // Zone with texts 66 and 8, inspection only.
                                loadDialog(66, 1);
                                drawInteractPopup(screenGraphics, 8);
                                if (messageText == null)
                                    eventFlags[81] = true;
                                loadDialog(8, 2);
                                screenGraphics.drawString(messageText.toString(),
                                        (screenWidth - charCount * charWidth) / 2, 140 + textOffsetY,
                                        Graphics.TOP | Graphics.LEFT);

                            } else if (truthCellVisits <= 2 && player.flip && playerX >= 16
                                    && playerX <= 32 && playerY >= 64 && playerY <= 80 && isFacing(5)) {
                                // Zone with texts 68 and 10, active until the fourth visit; a
                                // yes/no prompt appears once dialogStep exceeds 1.
                                loadDialog(68, 1);
                                drawInteractPopup(screenGraphics, 10);
                                if (messageText == null)
                                    eventFlags[81] = true;
                                loadDialog(10, 2);
                                screenGraphics.drawString(messageText.toString(),
                                        (screenWidth - charCount * charWidth) / 2, 140 + textOffsetY,
                                        Graphics.TOP | Graphics.LEFT);
                                if (dialogStep > 1) {

                                    yesNoOpen = true;
                                    drawYesNoDialog(screenGraphics, 50, 60);
                                }

                            } else if (!player.flip && playerX >= 136 && playerX <= 144
                                    && playerY >= 68 && playerY <= 87 && isFacing(5)) {
                                // Wall zone, texts 69 and 11. After the wall is broken, the first
                                // line is replaced by the broken-wall text. Confirming on the
                                // second visit opens the wall hint in phase 1, step 900.
                                loadDialog(69, 1);
                                if (eventFlags[21]) {
                                    dialogText.delete(0, dialogText.length());
                                    if (dialogText.length() < 3) {
                                        dialogText.append("打通了的墙壁");
                                    }
                                }
                                drawInteractPopup(screenGraphics, 11);
                                loadDialog(11, 2);
                                screenGraphics.drawString(messageText.toString(),
                                        (screenWidth - charCount * charWidth) / 2, 140 + textOffsetY,
                                        Graphics.TOP | Graphics.LEFT);

                                if (eventFlags[70] && truthCellVisits == 1) {
                                    dialogActive = true;
                                    roomMode = 1;
                                    subStep = 900;
                                }

                            } else if ((player.flip && playerX >= 32
                                    && playerX <= 48 && playerY >= 100 && playerY <= 132 && isFacing(5))
                                    || (playerX >= 16 && playerX <= 24 && playerY == 128
                                    && isFacing(3))
                                    || (playerX >= 16 && playerX <= 24
                                    && playerY == 80 && isFacing(1))) {
                                // Three spots share item 12, with texts 70 and 12. The message
                                // line is drawn low at 140 for the stage-1 spot and at the top of
                                // the screen otherwise.
                                loadDialog(70, 1);
                                drawInteractPopup(screenGraphics, 12);
                                if (messageText == null)
                                    eventFlags[81] = true;
                                loadDialog(12, 2);
                                if ((playerX >= 16 && playerX <= 24 && playerY == 80 && isFacing(1))) {
                                    screenGraphics.drawString(messageText.toString(),
                                            (screenWidth - charCount * charWidth) / 2,
                                            140 + textOffsetY, Graphics.TOP | Graphics.LEFT);
                                } else {
                                    screenGraphics.drawString(messageText.toString(),
                                            (screenWidth - charCount * charWidth) / 2, 10,
                                            Graphics.TOP | Graphics.LEFT);
                                }

                                // Confirming takes the cigarette butt, on the same rules as the
                                // paper scrap above.
                                if (eventFlags[70]) {
                                    if (collected[12] == 0) {
                                        flags[3] = true;
                                    }

                                    collected[12] = 1;

                                    message.delete(0, message.length());
                                    message.append("获得香烟头");

                                    eventFlags[70] = false;
                                }
                                // On the first inspection, object 3 is marked once, guarded by
                                // flag 68; that state feeds the inventory hint check near the top.
                                if (!eventFlags[68]) {
                                    counts[3]++;
                                    objectStates[3] = 1;

                                    eventFlags[68] = true;
                                }
                            } else if (playerX >= 64 && playerX <= 88
                                    && playerY >= 132 && playerY <= 144 && isFacing(1)) {
                                // The door shows locked text 263 while the visit rule or missing
                                // objects 33 and 36 block it, unless flag 9 or object 20 opens it.
                                // For example, corridorVisits -1 with truthCellVisits 2 stays
                                // locked. After the wall is broken but before object 33, a fixed
                                // line says there is still talking to do. Otherwise the yes/no exit
                                // prompt shows.
                                if (((corridorVisits != 0 && truthCellVisits <= 2)
                                        || (objectStates[36] == 0 && objectStates[33] == 0))
                                        && !eventFlags[9] && objectStates[20] == 0) {
                                    loadDialog(263, 1);
                                    drawInteractPopup(screenGraphics, 0);

                                } else if (eventFlags[21] && objectStates[33] == 0) {
                                    dialogText = new StringBuffer();
                                    dialogText.append("我还要和兄弟们谈谈");
                                    drawInteractPopup(screenGraphics, 0);

                                } else {
                                    eventFlags[35] = true;
                                    loadDialog(299, 1);
                                    drawInteractPopup(screenGraphics, 0);
                                    if (dialogStep >= 0) {
                                        yesNoOpen = true;

                                        drawYesNoDialog(screenGraphics, 50, 60);
                                    }
                                }
                                screenGraphics.drawString("门", (screenWidth - charCount * charWidth) / 2, 10,
                                        Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        if (interactMode == 3) {
                            drawInteractPopup(screenGraphics, 0);
                        }
                    }
                }
                // Drawn on every free-roam frame with the current pickup text.
                showMessage(message);
                break;
        }
        // Exit: flag 35 comes from a door prompt, and flag 34 is set elsewhere. Together they pick
        // scene 12, write 2 into entranceMarks at index 2 for the alternate layout or index 4
        // otherwise, and reset the level.
        if (eventFlags[35]) {
            if (eventFlags[34]) {
                nextScene = 12;

                eventFlags[35] = false;
                if (entranceIndex == 2) {
                    entranceMarks[2] = 2;
                } else {
                    entranceMarks[4] = 2;
                }
                resetLevel();
            }
        }
    }

    /**
     * Draws the part of tileMap around the view, using image as the tile sheet. The incoming
     * offsets are replaced by (tileX+1)*16 - cameraX and (tileY+1)*16 - cameraY; with the defaults
     * both are 16, so rows and columns 0..15 are visited.
     */
    public final void drawTileMap(int offsetX, int offsetY, final int width, final int height, final Image image, final Graphics graphics) {
        offsetX = (this.tileX + 1) * 16 - this.cameraX;
        offsetY = (this.tileY + 1) * 16 - this.cameraY;
        for (int row = offsetY / 16 - 1; row < offsetY / 16 + 15; ++row) {
            for (int col = offsetX / 16 - 1; col < offsetX / 16 + 15; ++col) {
                // Cells outside the map are skipped, so the 16-cell window may hang over any edge;
                // a tile of 0 leaves its cell undrawn.
                if (row >= 0 && col >= 0 && row < tileMap.length && col < tileMap[row].length) {
                    graphics.setClip(col * 16 - offsetX, row * 16 - offsetY, 16, 16);
                    if (this.tileMap[row][col] > 0) {
                        graphics.drawImage(image, (this.tileMap[row][col] - 1) % 7 * -16 + col * 16 - offsetX, (this.tileMap[row][col] - 1) / 7 * -16 + row * 16 - offsetY, 20);
                    }
                }
            }
        }
        // The clip is reset so later drawing is not limited to the last cell.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Adopts g as the shared static buffer target and redraws the background into it straight
     * away.
     */
    public final void setGraphics(final Graphics g) {
        bufferGraphics = g;
        this.drawBackground();
    }

    public final void drawBackground() {
        // The clip spans tileBufferWidth+200 by tileBufferHeight+200 (408x440), so the oversized
        // fill covers only that area.
        bufferGraphics.setClip(0, 0, tileBufferWidth + 200, tileBufferHeight + 200);
        bufferGraphics.setColor(16777215);
        bufferGraphics.fillRect(0, 0, 1000, 1000);
        // bufferImage is drawn as a ring buffer of 13x15 tiles split at (scrollX, scrollY).
        // With scrollX 3 and scrollY 5, the first piece copies the 160x160 source from (48,80) to
        // the corner, the second copies source rows 0..80 below it, the third copies the 48x80
        // source corner diagonally, and the fourth copies columns 0..48 to its right. With both
        // scrolls at 0, only the first piece has area, and it copies the whole 208x240 image.
        this.drawClippedImage(bufferImage, this.cameraX - 16, this.cameraY - 16, this.scrollX * 16, this.scrollY * 16, (13 - this.scrollX) * 16, (15 - this.scrollY) * 16);
        this.drawClippedImage(bufferImage, this.cameraX - 16, this.cameraY - 16 + (15 - this.scrollY) * 16, this.scrollX * 16, 0, (13 - this.scrollX) * 16, this.scrollY * 16);
        this.drawClippedImage(bufferImage, this.cameraX - 16 + (13 - this.scrollX) * 16, this.cameraY - 16 + (15 - this.scrollY) * 16, 0, 0, this.scrollX * 16, this.scrollY * 16);
        this.drawClippedImage(bufferImage, this.cameraX - 16 + (13 - this.scrollX) * 16, this.cameraY - 16, 0, this.scrollY * 16, this.scrollX * 16, (15 - this.scrollY) * 16);
    }

    /*
     * Runs one scene of a large tile map on a J2ME canvas. Each call to playCorridor does a
     * one-time setup when needsInit is set, then draws the map, props and actors and steps a small
     * script driven by roomMode, subStep and sceneTimer. Setup picks the player's spawn from the
     * first entranceMarks slot marked 2, pre-renders the visible tile window into an offscreen
     * buffer and loads images into GameAssets.sprites. During free walking, door rectangles are
     * tested against playerX/playerY and the facing sequence, and a match chooses the next scene
     * through nextScene and resetLevel. At the end of each call, updateScrollOffset turns the four
     * movement flags into offsets that are passed to scrollMap.
     *
     * Most state is held in public or static fields, so other parts of the program read and write it
     * directly between calls to playCorridor.
     */

    /**
     * Does the one-time setup if needsInit is set, then draws and updates one frame. Several
     * branches call resetLevel and return at once, which skips the rest of the frame.
     */
    public final void playCorridor() {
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
            mapWidthTiles = 79;
            mapHeightTiles = 61;
            // The whole setup block runs once and is gated by needsInit, which is cleared at the
            // end of the block.
            if (needsInit) {
                secondGuardSprite = new Animation(4, 0);
                secondGuardSprite.speed = 4;
                player.setSequence(1);

                opponentStanding = true;
                opponentHp = 75;

                // Old images are released before new ones are allocated.
                releaseImages();
                clearImageCache();

                sceneTimer = 0;
                eventFlags[50] = false;

                // Negative corridorVisits values select a fixed camera window. The value is tested
                // before the increment at the end of setup, so -2 here becomes -1 afterwards.
                switch (corridorVisits) {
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
                        cameraX = -8;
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
                if (corridorVisits >= 0) {
                    int i;
                    // The break leaves i at the found slot. If no slot holds 2, i ends equal to
                    // the length and the position is left unchanged.
                    for (i = 0; i < entranceMarks.length; i++) {
                        if (entranceMarks[i] == 2) {
                            entranceMarks[i] = 1;
                            break;
                        }
                    }
                    if (i < entranceMarks.length) {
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
                // selects the smaller buffer and clears GameAssets.sprites[10].
                corridorVisits++;
                restoreSavedPosition(12);
                // 1472 x 1040 pixels is the 92 x 65 tiles passed to loadMap, at 16 pixels per
                // tile.
                areaWidth = 1472;
                areaHeight = 1040;
                loadMap(0, 2360, 65, 92, 288, 12, 2, 12, 4);
                // The old buffer is dropped and collected before the new one is allocated, so both
                // are not held at the same time.
                bufferImage = null;
                System.gc();
                if (corridorVisits == -1) {
                    bufferImage = Image.createImage(tileBufferWidth - 8, tileBufferHeight - 8);
                } else {
                    bufferImage = Image.createImage(tileBufferWidth, tileBufferHeight);
                }
                bufferGraphics = bufferImage.getGraphics();
                // The new buffer is cleared to black before tiles are drawn into it.
                bufferGraphics.setClip(0, 0, tileBufferWidth, tileBufferHeight);
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(0, 0, tileBufferWidth, tileBufferHeight);
                try {
                    // releaseImages has already cleared tileImage, so the sheet is reloaded on every setup.
                    if (tileImage == null) {
                        tileImage = Image.createImage("/res/pic/7.png");
                    }
                } catch (Exception ex) {
                    System.out.println("v600---1");
                }
                // pre-render the visible part of the tile map into the buffer
                for (int row = 0; row < 16; row++) {
                    for (int col = 0; col < 13; col++) {
                        if (row + tileY >= 0 && col + tileX >= 0 && row + tileY <= 64 && col + tileX <= 85) {
                            // Example: with tileSheetColumns 7, tile id 9 gives (9-1)%7 = 1 and
                            // (9-1)/7 = 1, so the source is at (16, 16) in the sheet.
                            drawClippedImage(tileImage, col * 16, row * 16, (tileMap[row + tileY][col + tileX] - 1) % tileSheetColumns * 16,
                                    (tileMap[row + tileY][col + tileX] - 1) / tileSheetColumns * 16, 16, 16);
                        }
                    }
                }
                needsInit = false;
                // Image 10 is cleared when the adjusted index is -1 and reloaded for every other
                // index just below.
                if (corridorVisits == -1) {
                    GameAssets.sprites[10] = null;
                }
                System.gc();
                try {
                    if (corridorVisits != -1) {
                        GameAssets.sprites[10] = Image.createImage("/res/pic/10.png");
                    }
                    // If eventFlags[3] is set, image 13 is not loaded. Instead GameAssets.sprites[0]
                    // shares image 10 and the guard switches to sequence 2.
                    if (!eventFlags[3]) {
                        GameAssets.sprites[13] = Image.createImage("/res/pic/13.png");
                    } else {
                        GameAssets.sprites[0] = GameAssets.sprites[10];
                        companion.setSequence(2);
                    }
                } catch (Exception ex) {
                    System.out.println("v600---1");
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("26");
        }

        // Drawing runs on every call, whether or not setup happened.
        screenGraphics.setClip(0, 0, screenWidth, screenHeight + 16);
        setGraphics(screenGraphics);
        drawOverlay();

        screenGraphics.setClip(0, 0, screenWidth, screenHeight + 16);
        // originX and originY turn map pixels into screen pixels by subtraction. Example: tileX 62 and
        // cameraX -8 give originX = 63*16 + 8 = 1016, so map x 1088 appears at screen x 72.
        int originX = (tileX + 1) * 16 - cameraX;
        int originY = (tileY + 1) * 16 - cameraY;
        // Three stacked tiles at map (1088, 256..288) are each clipped to 16x16 and taken from
        // sheet position (32, 272).
        if (!eventFlags[3]) {
            for (int i = 0; i < 3; i++) {
                screenGraphics.setClip(1088 - originX, 256 - originY + i * 16, 16, 16);
                screenGraphics.drawImage(tileImage,  1088 - originX - 32, 256 - originY + i * 16 - 272, Graphics.LEFT | Graphics.TOP);
            }
            screenGraphics.setClip(0, 0, screenWidth, screenHeight + 16);
            // On every tenth tick, four white vertical lines at x offsets 5..8 cover the 48 pixel
            // column.
            if (frameTicks % 10L == 0L) {
                for (int i = 5; i < 9; i++) {
                    screenGraphics.setColor(0xffffff);
                    screenGraphics.drawLine(1088-originX + i, 256 - originY, 1088 - originX + i, 304 - originY);
                }
            }


        } else {
            // The same three tiles are drawn first, then overdrawn with sources (0,16), (48,16)
            // and (48,192) in order from top to bottom.
            for (int i = 0; i < 3; i++) {
                screenGraphics.setClip(1088 - originX, 256 - originY + i * 16, 16, 16);
                screenGraphics.drawImage(tileImage, 1088 - originX - 32, 256 - originY + i * 16 - 272, Graphics.LEFT | Graphics.TOP);

            }
            screenGraphics.setClip(0, 0, screenWidth, screenHeight + 16);
            screenGraphics.setClip(1088 - originX, 256 - originY + 0 * 16, 16, 16);
            screenGraphics.drawImage(tileImage, 1088 - originX, 256 - originY + 0 * 16 - 1 * 16, Graphics.LEFT | Graphics.TOP);
            screenGraphics.setClip(1088 - originX, 256 - originY + 1 * 16, 16, 16);
            screenGraphics.drawImage(tileImage, 1088 - originX - 1 * 48, 256 - originY + 1 * 16 - 1 * 16, Graphics.LEFT | Graphics.TOP);
            screenGraphics.setClip(1088 - originX, 256 - originY + 2 * 16, 16, 16);
            screenGraphics.drawImage(tileImage, 1088 - originX - 1 * 48, 256 - originY + 2 * 16 - (1 * 128 + 64), Graphics.LEFT | Graphics.TOP);

        }
        // Image 8 is loaded lazily once and shown through a 53x49 clip at map (488, 48). The
        // offsets make the source position (53, 95).
        if (!eventFlags[21] && (eventFlags[9] || corridorVisits == 0)) {
            if (objectStates[39] == 0) {
                try {
                    if(itemIconImage == null)
                    itemIconImage = Image.createImage("/res/pic/8.png");
                } catch (Exception ex) {
                    System.out.println("v600---1");
                }
                screenGraphics.setClip(488 - (tileX + 1) * 16 + cameraX, 48 - (tileY + 1) * 16 + cameraY , 53,49);
                screenGraphics.drawImage(itemIconImage, 435 - (tileX + 1) * 16 + cameraX, -47 - (tileY + 1) * 16 + cameraY , Graphics.LEFT | Graphics.TOP);
                screenGraphics.setClip(0, 0, screenWidth, screenHeight + 16);

            }
        }
        screenGraphics.setClip(0, 0, screenWidth, screenHeight + 16);

        // The guard walks up 4 pixels per frame from map y 220 for 20 frames, changes sequence at
        // 20 and starts the -10 dialogue at 30. Setting eventFlags[8] keeps the sequence from
        // running again.
        if (objectStates[39] == 1 && !eventFlags[8]) {
            if (sceneTimer < 20) {
                companion.setPosition(484 - (tileX + 1) * 16 + cameraX , 220 - (tileY + 1) * 16 + cameraY - sceneTimer*4);
            } else if (sceneTimer == 20) {
                companion.setSequence(3);
            } else if (sceneTimer == 30) {
                dialogActive = true;
                sceneTimer = -1;
                eventFlags[8] = true;
                roomMode = 1;
                subStep = -10;
            }
            sceneTimer++;
            if (opponentStanding) {
                companion.draw();
            }
        }

        screenGraphics.setClip(0, 0, screenWidth, screenHeight + 16);
        // Actor positions add 8 in x and 32 in y to the map-to-screen conversion.
        if (corridorVisits != 0 && !fightActive && playerStanding) {
            if (!eventFlags[3]) {
                guardSprite.setPosition(guardPatrolX - (tileX + 1) * 16 + cameraX + 16 / 2, 272 - (tileY + 1) * 16 + cameraY + 16 * 2);
                guardSprite.draw();
                secondGuardSprite.setPosition(1284 - (tileX + 1) * 16 + cameraX + 16 / 2, secondGuardPatrolY - (tileY + 1) * 16 + cameraY + 16 * 2);
                secondGuardSprite.draw();
            }
            player.setPosition(playerX - (tileX + 1) * 16 + cameraX + 16 / 2, playerY - (tileY + 1) * 16 + cameraY + 16 * 2);
            player.draw();

        } else if (corridorVisits == 0) {
            // A 4x4 grid of guards, 20 pixels apart across and 40 pixels apart down, is drawn with
            // one Animation that is moved before each draw.
            for (int col = 0; col < 4; col++) {
                for (int row = 0; row < 4; row++) {
                    companion.setSequence(3);
                    companion.setPosition(446 + col * 20 - (tileX + 1) * 16 + cameraX + 16 / 2, 24 * 4 + row * 40 - (tileY + 1) * 16 + cameraY + 16);
                    companion.draw();
                }
            }
        }
        // Scene 0 timeline: dialogue opens at frame 10, subStep is 1 for frames 21..30 and 2 for
        // 31..40, and after 50 the game moves to scene 8 at entry 1.
        if (corridorVisits == 0) {
            sceneTimer++;
            if (sceneTimer == 10) {
                roomMode = 1;
                dialogActive = true;
                subStep = 0;
            } else if (sceneTimer > 20 && sceneTimer <= 30) {
                subStep = 1;
            } else if (sceneTimer > 30 && sceneTimer <= 40) {
                subStep = 2;
            } else if (sceneTimer > 50) {
                nextScene = 8;
                truthCellVisits = 1;
                worshipSceneDone = true;
                resetLevel();
                subStep = 8;
                return;
            }

        }

        screenGraphics.setClip(0, 0, screenWidth, screenHeight + 16);
        screenGraphics.setColor(0xfa);
        screenGraphics.setColor(0);
        // Fills a 12 pixel black strip under the play area and outlines the play area.
        screenGraphics.fillRect(0, screenHeight + 16, screenWidth, 12);
        screenGraphics.drawRect(0, 0, screenWidth, screenHeight + 16);

        // dragging acts once: it turns into the 888 warning dialogue and clears itself.
        if (dragging) {
            dialogActive = true;
            subStep = 888;
            dragging = false;
            roomMode = 1;
        }

        switch (roomMode) {
            case 0:
                {
                    // interactMode 0 clears popupCursorX and interactMode 1 opens the yes/no prompt
                    // drawn further below.
                    if (interactMode == 0) {
                        popupCursorX = 0;
                    } else if (interactMode != 0 && interactMode == 1) {
                        yesNoOpen = true;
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
                    // A special spot at map x 492..524, y 52..94, facing sequence 3, sets
                    // hovering without testing any door.
                    if (!eventFlags[21] && eventFlags[9] && objectStates[39] == 0 && playerX >= 492 && playerX <= 524
                            && playerY >= 52 && playerY <= 94 && player.sequence == 3) {
                        hovering = true;
                    } else if (player.sequence % 2 == 1) {
                        // only the doors on the side the player is facing are checked
                        if (player.sequence == 3) {
                            // Direction 3 tests rows 0..6, sequence 1 rows 13..19, and sequence
                            // 5 rows 7..9 or 10..12 depending on flip.
                            firstDoor = 0;
                            lastDoor = 7;
                        } else if (player.sequence == 1) {
                            firstDoor = 13;
                            lastDoor = 20;
                        } else if (player.sequence == 5 && !player.flip) {
                            firstDoor = 7;
                            lastDoor = 10;
                        } else if (player.sequence == 5 && player.flip) {
                            firstDoor = 10;
                            lastDoor = 13;
                        }
                        byte door = (byte) firstDoor;
                        // The loop stops on the first rectangle that holds the player. If none
                        // matches, door ends at lastDoor with eventFlags[35] cleared.
                        while (door < lastDoor) {
                            flags[9] = false;
                            // Bounds are inclusive. For example row 0 matches x 104..136 and y
                            // 224..240.
                            if (playerX < posDoor[door][0] || playerX > posDoor[door][1] || playerY < posDoor[door][2]
                                    || playerY > posDoor[door][3]) {
                                eventFlags[35] = false;
                                hovering = false;
                                if (flags[9]) {
                                    dialogOffsetX = 16;
                                    eventFlags[34] = false;
                                }
                                door++;
                                continue;
                            }
                            hovering = true;
                            // Because && binds tighter than ||, doors 18, 7, 0, 1, 3, 15 and 2 are
                            // always flagged in flags[9], while door 10 is flagged here only
                            // when eventFlags[3] is unset.
                            if (!eventFlags[3] && door == 10 || door == 18 || door == 7 || door == 0 || door == 1
                                    || door == 3 || door == 15 || door == 2) {
                                flags[9] = true;
                                eventFlags[35] = true;
                            } else if (door == 10 && (!eventFlags[20] || objectStates[30] == 0)) {
                                flags[9] = true;
                                eventFlags[35] = true;
                            } else {
                                eventFlags[35] = true;
                            }
                            break;
                        }
                        // A transition needs eventFlags[34], no flags[9] flag and a matched
                        // door. The door's row then gives the entrance in column 5 and the target
                        // scene in column 4.
                        if (eventFlags[34] && !flags[9] && eventFlags[35]) {
                            entranceIndex = (byte) posDoor[door][5];
                            if (door == 2) {
                                entranceIndex = 2;
                            } else {
                                entranceIndex = (byte) posDoor[door][5];
                            }
                            nextScene = posDoor[door][4];
                            resetLevel();
                            return;
                        }
                        // This region, map x 1104..1108 and y 256..272, is flagged after the door
                        // test while eventFlags[3] is unset.
                        if (playerX >= 1104 && playerX <= 1108 && playerY >= 256 && playerY <= 272 && !eventFlags[3]) {
                            flags[9] = true;
                            eventFlags[35] = true;
                        }
                    } else {
                        // Even directions clear door proximity.
                        eventFlags[35] = false;
                        hovering = false;
                    }

                    // The select icon is hidden while flags[3] or eventFlags[46] is set.
                    if (hovering && interactMode == 0 && !flags[3] && !eventFlags[46]) {
                        drawSelectIcon(screenGraphics);
                    }

                    if (yesNoOpen) {
                        drawYesNoDialog(screenGraphics, 50, 60);
                    }

                    break;
                }
            case 1:
                // Index -1 waits 30 frames and then moves to scene 4 with corridorVisits set to -3.
                if (corridorVisits == -1) {
                    sceneTimer++;
                    if (sceneTimer == 30) {
                        nextScene = 4;
                        corridorVisits = -3;
                        resetLevel();
                    }

                } else if (corridorVisits == -5) {
                    sceneTimer++;
                    if (sceneTimer == 30) {
                        dialogActive = true;
                        nextScene = 1;
                        corridorVisits = 0;
                        officeVisits = 0;
                        resetLevel();
                        return;
                    }

                }

                // The -10 line shows while dialogActive is set. Once it is cleared, the game
                // switches to the battle view with the choice reset.
                if (corridorVisits != 0 && subStep == -10) {
                    if (dialogActive) {
                        dialogText = new StringBuffer();
                        dialogText.append("老子叫桑斯，你破坏我们的朝拜，我要给你点颜色");
                        drawPictureScene(8, 100, 60, screenGraphics);
                    } else {
                        dialogStep = 0;
                        stepLineLoaded = false;
                        roomMode = 9;
                        fightActive = true;
                    }

                }
                // The 888 warning returns to free walking once the dialogue closes.
                if (subStep == 888) {
                    if (dialogActive) {
                        dialogText = new StringBuffer();
                        dialogText.append("别到处乱走!");
                        drawPictureScene(11, 100, 60, screenGraphics);
                    } else {
                        dialogStep = 0;
                        stepLineLoaded = false;
                        roomMode = 0;
                        subStep = 0;
                    }
                }

                // When this dialogue is closed, its state is reset and the game moves to scene 8.
                // While it is open, it is redrawn each frame.
                if (objectStates[39] == 1 && subStep == 1) {
                    if (!dialogActive) {
                        dialogStep = 0;
                        stepLineLoaded = false;
                        subStep = 0;
                        roomMode = 0;
                        fightActive = false;
                        dialogText = null;
                        nextScene = 8;
                        resetLevel();
                        return;
                    }
                    if (dialogText == null) {
                        dialogText = new StringBuffer();
                    }

                    loadTalkText(105);
                    drawPictureScene(2, 100, 60, screenGraphics);
                }

                if (corridorVisits == 0 && dialogActive) {

                    switch (subStep) {
                        case 0:
                            dialogText = new StringBuffer();
                            dialogText.append("感谢主 、感谢主 、感谢......");
                            drawPictureScene(9, -3, 60, screenGraphics);
                            break;
                        // Case 1 appends to the buffer left by case 0 without creating a new one.
                        case 1:
                            dialogText.append("感谢主 、感谢主 、感谢......");
                            drawPictureScene(1, 100, 60, screenGraphics);
                            break;
                        default:
                            break;
                    }
                }

                break;

            case 9:
                // The -300 step only shows speech, and the return skips scrolling and scrollMap
                // for that frame.
                if (subStep == -300) {
                    showSpeech(1,  1);
                    return;
                }

                opponentStrength = 4;

                paintBattle(screenGraphics, 8, -3, 120, opponentHp, 10, opponentGauge);

                // Without actors shown, speech -300 starts after 15 frames.
                if (!playerStanding) {
                    sceneTimer++;
                    if (sceneTimer > 15) {
                        dialogActive = true;
                        subStep = -300;
                        fightActive = false;
                    }
                }

                // sceneTimer is also incremented here, so it can rise by two per frame. After 20,
                // the game returns to dialogue subStep 1 and sets loopAnimations.
                if (!opponentStanding) {
                    if (sceneTimer > 20) {
                        roomMode = 1;
                        eventFlags[48] = false;
                        loopAnimations = true;
                        dialogActive = true;
                        subStep = 1;
                    }
                    sceneTimer++;
                }

                break;

            default:
                break;
        }

        screenGraphics.setColor(0xff0000);

        // Offsets are computed after all drawing and passed to scrollMap along with the player's
        // map position.
        updateScrollOffset();
        scrollMap(tileImage, playerX, playerY, scrollStepX, scrollStepY);
    }

    /**
     * Each axis gets -4, 0 or +4. If both directions are set, right wins over left and down wins
     * over up.
     */
    public final void updateScrollOffset() {
        scrollStepX = 0;
        scrollStepY = 0;
        if (movingLeft) {
            scrollStepX = -4;
        }
        if (movingRight) {
            scrollStepX = 4;
        }
        if (movingUp) {
            scrollStepY = -4;
        }
        if (movingDown) {
            scrollStepY = 4;
        }
    }

    /*
     * Runs one frame of a level set in a yard with guards, prisoners and yardCellmates. When
     * flagged, it loads the level or a room: it sets the camera and player position and pre-renders
     * tiles and door sprites into the off-screen buffer. It then checks whether the player has
     * walked off a room edge, and finally draws the scene and whatever the current plot state calls
     * for. Rooms 3, 4, 5 and 6 are fixed camera windows over one map, and crossing an edge only
     * sets needsReload, so the next call does the loading. The flags needsInit and needsReload, and
     * the values yardVisits, roomMode, sceneTimer and subStep, carry the sequence from one frame to
     * the next.
     *
     * Keeps all level, camera, actor and dialogue state in fields so that successive playYard calls
     * can resume timed sequences; the images, eventFlags and dialogText are static and so shared by
     * every instance.
     */

	/**
	 * Called once per frame; it returns early after a room exit and while savePromptOpen, so those
	 * frames draw no scene.
	 */
	public final void playYard() {
		try {
			// Cleared first, so a failure further down still does not repeat the load next frame.
			if (needsReload) {
				needsReload = false;
				try {
					// A failed load is only logged and execution continues with whatever
					// yardTileImage holds.
					if (yardTileImage == null) {
						yardTileImage = Image.createImage("/res/pic/6.png");
					}
				} catch (Exception e) {
					System.out.println("v600---1");
				}
				// With these values the camera offset comes to (0,0) for room 3, (0,96) for room
				// 4, (128,0) for room 5 and (128,96) for room 6, so the four rooms tile a
				// two-by-two grid over the map.
				if (subState == 4) {
					cameraX = 0;
					cameraY = 0;
					tileX = 1;
					tileY = 7;
					scrollX = 0;
					scrollY = 0;
					playerX = 116;
					playerY = 232;
				} else if (subState == 3) {
					cameraX = 0;
					cameraY = -16;
					tileX = 1;
					tileY = 0;
					scrollX = 0;
					scrollY = 0;
					playerX = 148;
					playerY = 136;
				} else if (subState == 5) {
					cameraX = 0;
					cameraY = 0;
					tileX = 9;
					tileY = 1;
					scrollX = 0;
					scrollY = 0;
					playerX = 248;
					playerY = 132;
				} else if (subState == 6) {
					cameraX = 16;
					cameraY = 0;
					tileX = 10;
					tileY = 7;
					scrollX = 0;
					scrollY = 0;
					playerX = 244;
					playerY = 260;
				}
				// Pre-renders the tile layer into the off-screen buffer; the sheet is then dropped
				// and a collection hinted to keep peak memory low.
				drawTileMap(0, 0, 0, 0, yardTileImage, bufferGraphics);
				yardTileImage = null;
				System.gc();
				try {
					// Door sprites are loaded and drawn only when yardVisits is not 0.
					if (doorImage == null && yardVisits != 0) {
						doorImage = Image.createImage("/res/pic/9.png");
					}
				} catch (Exception e) {
					System.out.println("v600---1");
				}
				// Each row is six ints passed unchanged to drawDoorPieces; the same table is repeated
				// in the level-init path, so an edit here must be made there too.
				int[][] doorPieces = {{1, 4, 16, 32, 96, 64}, {2, 4, 16, 32, 96, 64}, {1, 5, 16, 32, 96, 64},
						{2, 5, 16, 32, 96, 64}, {3, 5, 16, 32, 96, 64}, {1, 11, 16, 32, 96, 64},
						{5, 5, 15, 25, 49, 119}, {4, 6, 15, 25, 49, 119}, {5, 7, 15, 25, 49, 119},
						{6, 7, 15, 25, 49, 119}, {1, 6, 16, 26, 112, 129}, {2, 7, 16, 26, 112, 129},
						{1, 8, 16, 26, 112, 129}, {17, 3, 16, 26, 112, 129}, {17, 4, 16, 26, 112, 129},
						{21, 11, 16, 26, 112, 129}, {21, 12, 16, 26, 112, 129}, {4, 9, 21, 16, 1, 160},
						{3, 9, 16, 16, 32, 114}, {22, 8, 16, 23, 32, 160}, {22, 7, 16, 23, 32, 160},
						{22, 10, 16, 23, 32, 160}, {22, 16, 16, 23, 32, 160}, {22, 15, 16, 23, 32, 160},
						{21, 16, 16, 23, 32, 160}, {21, 15, 16, 23, 32, 160}, {21, 14, 16, 23, 32, 160},
						{3, 7, 22, 20, 88, 96}, {2, 9, 16, 23, 48, 144}};
				if (yardVisits != 0) {
					drawDoorPieces(doorPieces, bufferGraphics);
				}
				doorImage = null;
			}

			// Level initialisation; it ends by clearing needsInit and setting room 3, so it runs
			// once per request.
			if (needsInit) {
				mapWidthTiles = 26;
				mapHeightTiles = 21;
				objectStates[18] = 0;
				counts[18] = 0;
				// Images are released before the tile sheet is reloaded, lowering peak memory.
				releaseImages();
				try {
					if (yardTileImage == null) {
						yardTileImage = Image.createImage("/res/pic/6.png");
					}
				} catch (Exception e) {
					System.out.println("v600---00000");
				}
				// Only yardVisits 0 has setup here: player sequence, actor arrays and the eleven
				// actors; for yardVisits -1 the default branch does nothing.
				switch (yardVisits) {
					case 0:
						playerX = 196;
						playerY = 96;
						player.setSequence(1);
						eventFlags[50] = true;
						eventFlags[48] = true;
						// Twelve slots because slots 1 to 11 are used.
						yardPrisoners = new Animation[3];
						actorX = new short[12];
						actorY = new short[12];
						yardCellmates = new Animation[3];
						yardGuards = new Animation[6];
						secondNpcX = 264;
						secondNpcY = 96;
						prisonerSprite.setSequence(1);
						prisonerSprite.speed = 3;
						// The first argument is the actor's slot in actorX and actorY; the fourth and
						// fifth pick the array and index the sprite goes to.
						placeActor(1, 136, 144, yardPrisoners, 1, false, 5, 3);
						placeActor(2, 296, 124, yardPrisoners, 2, true, 5, 3);
						placeActor(3, 204, 252, yardCellmates, 0, false, 3, 5);
						placeActor(4, 276, 252, yardCellmates, 1, false, 3, 5);
						placeActor(5, 240, 204, yardCellmates, 2, false, 3, 5);
						placeActor(6, 104, 224, yardGuards, 0, false, 5, 4);
						placeActor(7, 80, 240, yardGuards, 1, false, 5, 4);
						placeActor(8, 212, 96, yardGuards, 2, false, 1, 4);
						placeActor(9, 188, 96, yardGuards, 3, false, 1, 4);
						placeActor(10, 328, 224, yardGuards, 4, false, 1, 4);
						placeActor(11, 360, 224, yardGuards, 5, false, 1, 4);
						break;
					default:
						break;
				}
				// The camera and player are then set to room 3's entry values for every yardVisits,
				// replacing the player position chosen in case 0.
				cameraX = 0;
				cameraY = -16;
				tileX = 1;
				tileY = 0;
				scrollX = 0;
				scrollY = 0;
				playerX = 148;
				playerY = 136;
				// Stage -1 shifts only the camera: tileX 9 with cameraX -4 gives offsetX 128 + 4
				// = 132, and tileY 2 gives offsetY 16.
				if (yardVisits == -1) {
					cameraX = -4;
					cameraY = 0;
					tileX = 9;
					tileY = 2;
				}
				// The buffer is created before the tile drawing below, which targets
				// bufferGraphics.
				createBuffer();
				checkMemory();
				// Incremented here, so the yardVisits != 0 tests below see the new value: the first
				// initialisation (from -1) skips door sprites, and later ones draw them.
				yardVisits++;
				areaWidth = 384;
				areaHeight = 304;
				loadMap(0, 143, 23, 28, 0, 15, 2, 23, 4);
				flags[0] = false;
				drawTileMap(0, 0, 0, 0, yardTileImage, bufferGraphics);
				yardTileImage = null;
				if (yardVisits != 0) {
					try {
						if (doorImage == null) {
							doorImage = Image.createImage("/res/pic/9.png");
						}
					} catch (Exception e) {
						System.out.println("v600---00000");
					}
				}
				int[][] doorPieces = {{1, 4, 16, 32, 96, 64}, {2, 4, 16, 32, 96, 64}, {1, 5, 16, 32, 96, 64},
						{2, 5, 16, 32, 96, 64}, {3, 5, 16, 32, 96, 64}, {1, 11, 16, 32, 96, 64},
						{5, 5, 15, 25, 49, 119}, {4, 6, 15, 25, 49, 119}, {5, 7, 15, 25, 49, 119},
						{6, 7, 15, 25, 49, 119}, {1, 6, 16, 26, 112, 129}, {2, 7, 16, 26, 112, 129},
						{1, 8, 16, 26, 112, 129}, {17, 3, 16, 26, 112, 129}, {17, 4, 16, 26, 112, 129},
						{21, 11, 16, 26, 112, 129}, {21, 12, 16, 26, 112, 129}, {4, 9, 21, 16, 1, 160},
						{3, 9, 16, 16, 32, 114}, {22, 8, 16, 23, 32, 160}, {22, 7, 16, 23, 32, 160},
						{22, 10, 16, 23, 32, 160}, {22, 16, 16, 23, 32, 160}, {22, 15, 16, 23, 32, 160},
						{21, 16, 16, 23, 32, 160}, {21, 15, 16, 23, 32, 160}, {21, 14, 16, 23, 32, 160},
						{3, 7, 22, 20, 88, 96}, {2, 9, 16, 23, 48, 144}};
				if (yardVisits != 0) {
					drawDoorPieces(doorPieces, bufferGraphics);
				}
				doorImage = null;
				System.gc();
				try {
					// Slot 0 refers to the same Image as slot 10, so both slots must be cleared
					// before that image can be collected.
					GameAssets.sprites[13] = Image.createImage("/res/pic/13.png");
					GameAssets.sprites[10] = Image.createImage("/res/pic/10.png");
					GameAssets.sprites[0] = GameAssets.sprites[10];
				} catch (Exception e) {
					System.out.println("v600---00000");
				}
				needsInit = false;
				subState = 3;
			}
		} catch (Exception e) {
			// Any exception during loading is printed and the frame carries on to the edge checks
			// and drawing.
			e.printStackTrace();
			System.out.println("15");
		}

		// leaving a room through one of its edges switches to the neighbouring room
		if (playerY > 204 && movingDown && subState == 3) {
			// Every exit follows the same steps: clear the move flag, set the player sequence for
			// that edge, record the edge, mark needsReload for the next call, drop cached images
			// and return before drawing. Down is playerY above 204, right is playerX above 196, up
			// is below 128, left is below 156.
			movingDown = false;
			player.setSequence(1);
			stoppedDown = true;
			needsReload = true;
			clearImageCache();
			itemIconImage = null;
			fadeTimer = 0;
			subState = 4;
			System.gc();
			return;
		}
		// Room 5's bottom edge leads to room 6, below it in the grid.
		if (playerY > 204 && movingDown && subState == 5) {
			movingDown = false;
			player.setSequence(1);
			stoppedDown = true;
			needsReload = true;
			clearImageCache();
			itemIconImage = null;
			fadeTimer = 0;
			subState = 6;
			System.gc();
			return;
		}
		if (playerX > 196 && movingRight && subState == 3) {
			movingRight = false;
			player.setSequence(5);
			stoppedRight = true;
			needsReload = true;
			clearImageCache();
			itemIconImage = null;
			fadeTimer = 0;
			subState = 5;
			System.gc();
			return;
		}
		// Room 4's right edge leads to room 6, beside it in the grid.
		if (playerX > 196 && movingRight && subState == 4) {
			movingRight = false;
			player.setSequence(5);
			stoppedRight = true;
			needsReload = true;
			clearImageCache();
			itemIconImage = null;
			fadeTimer = 0;
			subState = 6;
			System.gc();
			return;
		}
		if (playerY < 128 && movingUp && subState == 4) {
			movingUp = false;
			player.setSequence(3);
			stoppedUp = true;
			needsReload = true;
			clearImageCache();
			itemIconImage = null;
			fadeTimer = 0;
			subState = 3;
			System.gc();
			return;
		}
		if (playerY < 128 && movingUp && subState == 6) {
			movingUp = false;
			player.setSequence(3);
			stoppedUp = true;
			needsReload = true;
			clearImageCache();
			itemIconImage = null;
			fadeTimer = 0;
			subState = 5;
			System.gc();
			return;
		}
		// Left edges lead back from the right column: 5 to 3 and 6 to 4.
		if (playerX < 156 && movingLeft && subState == 5) {
			movingLeft = false;
			player.setSequence(5);
			stoppedLeft = true;
			needsReload = true;
			clearImageCache();
			itemIconImage = null;
			fadeTimer = 0;
			subState = 3;
			System.gc();
			return;
		}
		if (playerX < 156 && movingLeft && subState == 6) {
			movingLeft = false;
			player.setSequence(5);
			stoppedLeft = true;
			needsReload = true;
			clearImageCache();
			itemIconImage = null;
			fadeTimer = 0;
			subState = 4;
			System.gc();
			return;
		}
		// camera offset in pixels
		int offsetX = (tileX - 1) * 16 - cameraX;
		// In room 3 (tileY 0, cameraY -16) this is 0; actors are drawn at world position minus
		// offset minus 32, so secondNpcX 264 lands at screen x 232.
		int offsetY = (tileY - 1) * 16 - cameraY;
		// While the save prompt is open, only drawSaveDialog runs and nothing else.
		if (savePromptOpen) {
			drawSaveDialog();
			return;
		}
		// The black fill covers 448 by 368, but the clip limits it to the visible area, clearing
		// the frame before the pre-rendered background is drawn.
		screenGraphics.setClip(0, 0, screenWidth, screenHeight);
		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, 0, 448, 368);
		screenGraphics.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		if (yardVisits == 1 && (roomMode == 0 || roomMode == 6 || roomMode == 1 || roomMode == 4 || roomMode == 3)) {
			// From sceneTimer 125 to 150 the camera slides right 4 pixels a frame, 104 pixels in
			// all; offsetX was computed before this increment, so actors drawn this frame still
			// use the old offset. The build released the tile sheet, so the pan loads it again.
			try {
				if (sceneTimer > 124 && yardTileImage == null) {
					yardTileImage = Image.createImage("/res/pic/6.png");
				}
			} catch (Exception e) {
				System.out.println("v600---00000");
			}
			if (sceneTimer > 124 && sceneTimer <= 140) {
				cameraX += 4;
				drawTileMap(0, 0, 0, 0, yardTileImage, screenGraphics);
			} else if (sceneTimer > 140 && sceneTimer <= 150) {
				cameraX += 4;
				drawTileMap(0, 0, 0, 0, yardTileImage, screenGraphics);
			} else if (sceneTimer > 150) {
				drawTileMap(0, 0, 0, 0, yardTileImage, screenGraphics);
			}
			screenGraphics.setClip(0, 0, screenWidth, screenHeight);
			screenGraphics.setColor(0x00ff00);
			// Labels appear only at sceneTimer 0 outside a fight and sit 10 pixels left of and 48
			// pixels above their sprite.
			if (!fightActive && sceneTimer == 0) {
				screenGraphics.drawString("001", secondNpcX - 8 - 2 - offsetX - 32, secondNpcY - 32 - 16 - offsetY - 32, Graphics.TOP | Graphics.LEFT);
			}
			prisonerSprite.setPosition(secondNpcX - offsetX - 32, secondNpcY - offsetY - 32);
			prisonerSprite.draw();
			screenGraphics.setClip(0, 0, screenWidth, screenHeight);
			if (!fightActive && sceneTimer == 0) {
				screenGraphics.drawString("002", actorX[1] - 8 - 2 - offsetX - 32, actorY[1] - 32 - 16 - offsetY - 32, Graphics.TOP | Graphics.LEFT);
			}
			yardPrisoners[1].setPosition(actorX[1] - offsetX - 32, actorY[1] - offsetY - 32);
			yardPrisoners[1].draw();
			screenGraphics.setClip(0, 0, screenWidth, screenHeight);
			if (!fightActive && sceneTimer == 0) {
				screenGraphics.drawString("003", actorX[2] - 8 - 2 - offsetX - 32, actorY[2] - 32 - 16 - offsetY - 32, Graphics.TOP | Graphics.LEFT);
			}
			yardPrisoners[2].setPosition(actorX[2] - offsetX - 32, actorY[2] - offsetY - 32);
			yardPrisoners[2].draw();
			yardCellmates[0].setPosition(actorX[3] - offsetX - 32, actorY[3] - offsetY - 32);
			yardCellmates[0].draw();
			yardCellmates[1].setPosition(actorX[4] - offsetX - 32, actorY[4] - offsetY - 32);
			yardCellmates[1].draw();
			// Cellmate 2 and its label are not drawn in plot states 4 and 3.
			if (roomMode != 4 && roomMode != 3) {
				screenGraphics.setClip(0, 0, screenWidth, screenHeight);
				screenGraphics.drawString("012", actorX[5] - 8 - 2 - offsetX - 32, actorY[5] - 32 - 16 - offsetY - 32, Graphics.TOP | Graphics.LEFT);
				yardCellmates[2].setPosition(actorX[5] - offsetX - 32, actorY[5] - offsetY - 32);
				yardCellmates[2].draw();
			}
			yardGuards[0].setPosition(actorX[6] - offsetX - 32, actorY[6] - offsetY - 32);
			yardGuards[0].draw();
			yardGuards[1].setPosition(actorX[7] - offsetX - 32, actorY[7] - offsetY - 32);
			yardGuards[1].draw();
			yardGuards[2].setPosition(actorX[8] - offsetX - 32, actorY[8] - offsetY - 32);
			yardGuards[2].draw();
			yardGuards[3].setPosition(actorX[9] - offsetX - 32, actorY[9] - offsetY - 32);
			yardGuards[3].draw();
			yardGuards[4].setPosition(actorX[10] - offsetX - 32, actorY[10] - offsetY - 32);
			yardGuards[4].draw();
			yardGuards[5].setPosition(actorX[11] - offsetX - 32, actorY[11] - offsetY - 32);
			yardGuards[5].draw();
			if (sceneTimer < 180 && yardVisits == 1) {
				drawBlinkCursor(screenGraphics, 104, 224, 16);
			}
			// The hero is drawn only while both fighters stand and not in plot state 4; its screen y
			// is playerY - offsetY and its x is shifted 8 right.
			if (roomMode != 4 && playerStanding && opponentStanding) {
				player.setPosition(playerX - offsetX + 8 - 32, 32 + playerY - offsetY - 32);
				player.draw();
			}
			// actors below the player are drawn again on top of it
			if (playerY + 32 < actorY[3] && roomMode != 4 && roomMode != 3) {
				yardCellmates[0].draw();
			}
			if (playerY + 32 < actorY[4] && roomMode != 4 && roomMode != 3) {
				yardCellmates[1].draw();
			}
			if (playerY + 32 < actorY[5] && roomMode != 4 && roomMode != 3) {
				yardCellmates[2].draw();
			}
			if (playerY + 32 < actorY[1] && roomMode != 4 && roomMode != 3) {
				yardPrisoners[1].draw();
			}
		}
		// Runs on every frame of yardVisits 1 before sceneTimer 150 once the fight has knocked one
		// down, forcing plot state 3 with the yardCutscenePlaying flag set.
		if (yardVisits == 1 && sceneTimer < 150) {
			if (!playerStanding || !opponentStanding) {
				playerActionSprite.setPosition(236 - offsetX - 32, 172 - offsetY - 32);
				roomMode = 3;
				yardCutscenePlaying = true;
				fightActive = false;
				eventFlags[48] = false;
				loopAnimations = true;
				if (!playerStanding && sceneTimer > 0) {
					playerActionSprite.setSequence(7);
					opponentSprite.draw();
				} else if (!opponentStanding) {
					opponentSprite.setSequence(5);
					opponentSprite.setPosition(196 - offsetX - 32, 172 - offsetY - 32);
					if (sceneTimer < 100) {
						opponentSprite.draw();
					}
				}
				if (sceneTimer > 15 && sceneTimer < 100) {
					playerActionSprite.speed = 4;
					playerActionSprite.restartIfFinished();
					if (sceneTimer == 15) {
						playerActionSprite.setSequence(5);
					}
					playerActionSprite.setPosition(220 - offsetX - 32, 172 - offsetY - 32);
				}
				if (sceneTimer < 100) {
					playerActionSprite.draw();
				}
				// From sceneTimer 100 the player and inmate sprite are drawn at the fixed world
				// points (236, 172) and (196, 172) in place of the sentry and watch.
				if (sceneTimer >= 100) {
					player.flip = false;
					player.setPosition(236 - offsetX - 32, 172 - offsetY - 32);
					companion.setPosition(196 - offsetX - 32, 172 - offsetY - 32);
					companion.setSequence(5);
					player.setSequence(7);
					companion.draw();
					player.draw();
				}
			}
		}
		// At most one prompt is drawn per frame: the first matching area and facing test in this
		// chain wins.
		if (interactMode == 0 && yardVisits == 1 && roomMode == 0 && (player.flip && isInRegion(88, 112, 188, 224) && isFacing(5)
				|| isInRegion(316, 352, 208, 228) && isFacing(3) || isInRegion(168, 216, 80, 100) && isFacing(3))) {
			drawTargetIcon(screenGraphics);
		} else if (yardVisits == 1 && player.flip && checkTrigger(144, 148, 100, 120, 5, 2, 0)) {
			drawTargetIcon(screenGraphics);
		} else if (yardVisits == 1 && checkTrigger(248, 264, 80, 100, 3, 2, 0)) {
			drawTargetIcon(screenGraphics);
		} else if (yardVisits == 1 && !player.flip && checkTrigger(268, 272, 88, 100, 5, 2, 0)) {
			drawTargetIcon(screenGraphics);
		} else if (interactMode == 0 && nextScene == 2 && yardVisits == 1 && roomMode == 0
				&& (isInRegion(260, 276, 184, 204) && isFacing(1) || isInRegion(188, 200, 184, 204) && isFacing(1))) {
			drawTargetIcon(screenGraphics);
		} else if (yardVisits == 1 && checkTrigger(224, 240, 136, 156, 1, 2, 0)) {
			drawTargetIcon(screenGraphics);
		}
		switch (roomMode) {
			case 0:
				// Free play: no overlay is drawn.
				return;
			case 1:
				if (yardVisits == 1) {
					// While the line is shown the text is rebuilt each frame; when the talk ends,
					// the dialogue state is cleared and plot state returns to 0.
					if (subStep == -6) {
						if (dialogActive) {
							dialogText = new StringBuffer();
							dialogText.append("\u957f\u8001\u6d3e\uff01\u6682\u65f6\u522b\u53bb\u62db\u60f9\u4ed6\u4eec\uff0c\u5148\u548c\u5144\u5f1f\u4eec\u8c08\u8c08");
							drawPictureScene(2, -3, 60, screenGraphics);
						} else {
							eventFlags[70] = false;
							dialogStep = 0;
							stepLineLoaded = false;
							subStep = 0;
							roomMode = 0;
							dialogText = null;
						}
					}
					runTalk(0, 0, 36, 11, -3, 60, 0);
					if (subStep == 1) {
						if (dialogActive) {
							loadTalkText(40);
							// The line is drawn every frame, so the length check stops the same
							// text being appended again; it relies on the buffer holding at most
							// 30 characters before the append.
							if (dialogText.length() <= 30) {
								dialogText.append("\u4f60\u8981\u5e2e\u6211\u5236\u9020\u6df7\u4e71\uff0c\u8bbe\u6cd5\u5f15\u5f00\u5b88\u536b\uff0c\u5176\u4ed6\u7684\u4e8b\u6211\u6765\u89e3\u51b3");
							}
							drawPictureScene(5, -3, 60, screenGraphics);
						} else {
							// Closing a talk resets the waiting flag, talk mode, page and index
							// together and returns to free play.
							interactionOpen = false;
							eventFlags[70] = false;
							interactMode = 0;
							dialogStep = 0;
							stepLineLoaded = false;
							subStep = 0;
							roomMode = 0;
						}
					}
					if (subStep == 3) {
						if (dialogActive) {
							// A new buffer each frame keeps the text from growing while the line
							// is shown.
							dialogText = new StringBuffer();
							dialogText.append("\u8ba9\u6211\u6765\u6559\u4f60\u5982\u4f55\u53bb\u6218\u6597\uff0c\u6240\u6709\u7684\u6280\u80fd\u90fd\u8981\u6d88\u8017\u80fd\u91cf\u503c\u3002\u8981\u6ce8\u610f\u89c2\u5bdf\u654c\u4eba\u5170\u8272\u7684\u90a3\u6761\u80fd\u91cf\u69fd\uff0c\u5f53\u4ed6\u7684\u80fd\u91cf\u69fd\u95ea\u70c1\u65f6\u8868\u793a\u4ed6\u5c06\u8981\u53d1\u52a8\u653b\u51fb\u4e86\u3002\u666e\u901a\u7684\u653b\u51fb\u6d88\u8017\u8f83\u5c11\u7684\u80fd\u91cf\u503c\u4f46\u653b\u51fb\u529b\u4e5f\u5c0f\u3002\u91cd\u62f3\u6280\u80fd\u53ef\u4ee5\u7ed9\u5bf9\u65b9\u9020\u6210\u8f83\u5927\u7684\u4f24\u5bb3\uff0c\u4f46\u9700\u8981\u6d88\u8017\u4e00\u534a\u7684\u80fd\u91cf\u503c\u3002\u800c\u95ea\u907f\u4e5f\u9700\u8981\u6d88\u8017\u4e00\u534a\u7684\u80fd\u91cf\u503c\uff0c\u95ea\u907f\u7684\u6210\u529f\u5224\u5b9a\u6761\u4ef6\u4e3a\uff1a\u5f53\u654c\u4eba\u7684\u80fd\u91cf\u69fd\u95ea\u70c1\u65f6\u4f7f\u7528\u95ea\u907f\u6280\u80fd\u5219100%\u53ef\u4ee5\u95ea\u907f\u654c\u4eba\u7684\u8fdb\u653b\uff0c\u4f46\u4e0d\u95ea\u70c1\u65f6\u9009\u62e9\u95ea\u907f\u6280\u80fd\u5219\u95ea\u907f\u6210\u529f\u7684\u51e0\u7387\u6bd4\u8f83\u5c0f\u3002\u5982\u679c\u95ea\u907f\u6210\u529f\u5219\u80fd\u91cf\u69fd\u589e\u52a0\u4e00\u534a\u3002\u53cd\u51fb\u6280\u80fd\u5168\u79f0\u95ea\u907f\u53cd\u51fb\uff0c\u548c\u95ea\u907f\u6280\u80fd\u4e0d\u540c\u7684\u5730\u65b9\u5728\u4e8e\u95ea\u907f\u540e\u4f1a\u5bf9\u654c\u4eba\u8fdb\u884c\u53cd\u51fb\u5e76\u4e14\u80fd\u91cf\u69fd\u5145\u6ee1\u3002\u95ea\u907f\u53cd\u51fb\u6280\u80fd\u7684\u7279\u70b9\u4e3a\uff1a\u6210\u529f\u51e0\u7387\u8f83\u5c0f\u3001\u6d88\u8017\u6574\u6761\u80fd\u91cf\u69fd\u3001\u53ea\u6709\u5728\u654c\u4eba\u80fd\u91cf\u69fd\u95ea\u70c1\u524d\u4f7f\u7528\u3002");
							drawPictureScene(10, -3, 60, screenGraphics);
						} else {
							interactionOpen = false;
							eventFlags[70] = false;
							interactMode = 0;
							dialogStep = 0;
							stepLineLoaded = false;
							subStep = 0;
							roomMode = 0;
						}
					}
					runTalk(2, 0, 39, 4, -3, 60, 0);
					runTalk(4, 0, 38, 9, -3, 60, 0);
					runTalk(5, 6, 41, 1, -3, 60, 1);
					if (subStep == 6) {
						if (eventFlags[38]) {
							// The fill rectangle moves down by gridOffset while the four text rows
							// stay fixed, 16 pixels apart from y 28.
							drawBorderGrid(5, 8, 20, 20, screenGraphics);
							screenGraphics.setColor(0, 182, 157);
							screenGraphics.fillRect(28, 28 + gridOffset, 112, 32);
							screenGraphics.setColor(0xffffff);
							screenGraphics.drawString("\u6211\u56a3\u5f20\u7ba1\u4f60\u9e1f\u4e8b\uff0c", 28, 28, Graphics.TOP | Graphics.LEFT);
							screenGraphics.drawString("\u4f60\u53eb\u4ec0\u4e48\u540d\u5b57\uff1f", 28, 44, Graphics.TOP | Graphics.LEFT);
							screenGraphics.drawString("\u6211\u4ece\u6765\u6ca1\u6709\u56a3\u5f20\uff0c", 28, 60, Graphics.TOP | Graphics.LEFT);
							screenGraphics.drawString("\u4f60\u4e00\u5b9a\u641e\u9519\u4e86", 28, 76, Graphics.TOP | Graphics.LEFT);
						}
					} else if (subStep == 7) {
						runTalk(7, 0, 44, 1, -3, 60, 4);
						// When talk 7 ends, the fight menu opens (which also hides the labels) and
						// a walk target of (128, 48) is set.
						if (!dialogActive) {
							fightActive = true;
							roomViewX = 128;
							roomViewY = 48;
							eventFlags[48] = true;
						}
					}
					runTalk(8, 0, 43, 1, -3, 60, 0);
					return;
				}
				break;
			case 2:
				if (yardVisits == 0) {
					// Reset on every frame while the yardVisits-0 intro scroll is drawn.
					waitTimer = 52;
					drawIntroScroll(92, screenGraphics);
					return;
				}
				if (yardVisits == 1) {
					drawIntroScroll(97, screenGraphics);
					return;
				}
				break;
			case 3:
				if (yardVisits == 0) {
					yardCutscenePlaying = true;
					try {
						if (bannerImage == null) {
							bannerImage = Image.createImage("/res/pic/11.png");
						}
					} catch (Exception e) {
						System.out.println("v600---00000");
					}
					// With the clip at x 72 and the image drawn at x 54, only image columns 18 to
					// 39 and rows 0 to 31 show.
					screenGraphics.setClip(72, 24, 22, 32);
					screenGraphics.drawImage(bannerImage, 54, 24, Graphics.TOP | Graphics.LEFT);
					// The first 30 frames only count; dialogue starts at sceneTimer 30, and the
					// timer does not advance while table lines are showing.
					if (sceneTimer >= 30) {
						if (!stepLineLoaded) {
							// subStep, text index, picture, x, y
							byte[][] talkTable = {{0, 0, 6, 100, 60}, {1, 1, 4, -3, 60}, {2, 2, 5, -3, 60}, {3, 3, 2, 100, 60},
									{4, 4, 6, 100, 60}, {5, 5, 2, 100, 60}, {6, 6, 6, 100, 60}};
							// When subStep has no row, as for 7, nothing is loaded and dialogActive
							// keeps its value.
							for (int i = 0; i < talkTable.length; i++) {
								if (subStep == talkTable[i][0]) {
									talkTextIndex = talkTable[i][1];
									talkPicture = talkTable[i][2];
									talkPictureX = talkTable[i][3];
									animFrame = talkTable[i][4];
									stepLineLoaded = true;
									dialogActive = true;
									break;
								}
							}
						}
						// When a line ends, the next index is loaded on the following frame; after
						// index 6 the index becomes 7 and sceneTimer drives the escort animation.
						if (!dialogActive) {
							guardSprite.speed = 12;
							stepLineLoaded = false;
							if (subStep != 7) {
								subStep++;
								guardSprite.setSequence(1);
							} else if (subStep == 7) {
								// Each 4-frame window places the escort sprite at two fixed screen
								// points and draws it twice, as two figures; the animation frame
								// advances on ticks divisible by 3.
								sceneTimer++;
								if (sceneTimer <= 50) {
									screenGraphics.setClip(0, 0, 176, 208);
									guardSprite.setPosition(114, 72);
									guardSprite.draw();
									screenGraphics.setClip(0, 0, 176, 208);
									guardSprite.setPosition(82, 72);
									guardSprite.draw();
									if (sceneTimer % 3 == 0) {
										guardSprite.nextFrame();
									}
									// At tick 50 the escort switches sequence for the walk-off
									// that follows.
									if (sceneTimer == 50) {
										guardSprite.setSequence(2);
									}
									player.setSequence(2);
								} else if (sceneTimer > 50 && sceneTimer <= 54) {
									screenGraphics.setClip(0, 0, 176, 208);
									guardSprite.setPosition(122, 72);
									guardSprite.draw();
									guardSprite.setPosition(74, 72);
									guardSprite.draw();
									if (sceneTimer % 3 == 0) {
										guardSprite.nextFrame();
									}
								} else if (sceneTimer > 54 && sceneTimer <= 58) {
									screenGraphics.setClip(0, 0, 176, 208);
									guardSprite.setPosition(106, 88);
									guardSprite.draw();
									guardSprite.setPosition(66, 72);
									guardSprite.draw();
									if (sceneTimer % 3 == 0) {
										guardSprite.nextFrame();
									}
								} else if (sceneTimer > 58 && sceneTimer <= 62) {
									screenGraphics.setClip(0, 0, 176, 208);
									guardSprite.setPosition(98, 84);
									guardSprite.draw();
									guardSprite.setPosition(58, 68);
									guardSprite.draw();
									if (sceneTimer % 3 == 0) {
										guardSprite.nextFrame();
									}
								} else if (sceneTimer > 62 && sceneTimer <= 66) {
									screenGraphics.setClip(0, 0, 176, 208);
									guardSprite.setPosition(90, 80);
									guardSprite.draw();
									guardSprite.setPosition(50, 60);
									guardSprite.draw();
									if (sceneTimer % 3 == 0) {
										guardSprite.nextFrame();
									}
								} else if (sceneTimer > 66 && sceneTimer <= 70) {
									screenGraphics.setClip(0, 0, 176, 208);
									guardSprite.setPosition(82, 76);
									guardSprite.draw();
									guardSprite.setPosition(42, 52);
									guardSprite.draw();
									if (sceneTimer % 3 == 0) {
										guardSprite.nextFrame();
									}
								} else if (sceneTimer > 70 && sceneTimer <= 74) {
									screenGraphics.setClip(0, 0, 176, 208);
									guardSprite.setPosition(82, 68);
									guardSprite.draw();
									guardSprite.setPosition(42, 44);
									guardSprite.draw();
									if (sceneTimer % 3 == 0) {
										guardSprite.nextFrame();
									}
								} else if (sceneTimer > 74 && sceneTimer <= 78) {
									screenGraphics.setClip(0, 0, 176, 208);
									guardSprite.setPosition(82, 60);
									guardSprite.draw();
									guardSprite.setPosition(42, 36);
									guardSprite.draw();
									if (sceneTimer % 3 == 0) {
										guardSprite.nextFrame();
									}
								} else if (sceneTimer > 78 && sceneTimer <= 82) {
									screenGraphics.setClip(0, 0, 176, 208);
									guardSprite.setPosition(82, 52);
									guardSprite.draw();
									guardSprite.setPosition(42, 28);
									guardSprite.draw();
									if (sceneTimer % 3 == 0) {
										guardSprite.nextFrame();
									}
								} else if (sceneTimer > 82 && sceneTimer <= 86) {
									screenGraphics.setClip(0, 0, 176, 208);
									guardSprite.setPosition(74, 44);
									guardSprite.draw();
								} else if (sceneTimer > 86 && sceneTimer <= 90) {
									screenGraphics.setClip(0, 0, 176, 208);
									guardSprite.setPosition(66, 44);
									guardSprite.draw();
								} else if (sceneTimer > 90 && sceneTimer <= 94) {
									screenGraphics.setClip(0, 0, 176, 208);
									guardSprite.setPosition(58, 44);
									guardSprite.draw();
								} else if (sceneTimer > 110) {
									roomMode = 2;
									yardCutscenePlaying = false;
								}
							}
						}
					} else {
						sceneTimer++;
					}
					screenGraphics.setClip(0, 0, screenWidth, screenHeight);
					// Fills a 4 by 5 grid at screen x 34, 66, 98 and 130, with rows 32 apart from
					// y 80; cell (2,0) holds the player.
					for (int col = 0; col < 4; col++) {
						for (int row = 0; row < 5; row++) {
							if (col == 2 && row == 0) {
								if (sceneTimer > 50) {
									// Past tick 50 the player steps 5 left and 4 up every 4 frames
									// through integer division, so tick 58 gives (84, 72); after
									// 90 it is not drawn.
									player.setPosition(94 - (sceneTimer - 50) / 4 * 5, 80 - (sceneTimer - 50) / 4 * 4);
								} else if (sceneTimer <= 50) {
									player.setPosition((col * 2 + 9) * 16 - 110, (row * 2 + 5) * 16);
								}
								if (sceneTimer <= 90) {
									player.draw();
								}
							} else if (col >= 2) {
								prisonerSprite.setPosition((col * 2 + 9) * 16 - 110, (row * 2 + 4) * 16 + 16);
								prisonerSprite.setSequence(3);
								prisonerSprite.draw();
							} else if (col < 2) {
								companion.setPosition((col * 2 + 9) * 16 - 110, (row * 2 + 4) * 16 + 16);
								companion.setSequence(3);
								companion.draw();
							}
						}
					}
					companion.setPosition(66, 80);
					companion.setSequence(3);
					companion.draw();
					// Dialogue is drawn over the scene, and the return skips the yardVisits-1 part.
					if (dialogActive) {
						loadTalkText(talkTextIndex);
						drawPictureScene(talkPicture, talkPictureX, animFrame, screenGraphics);
						return;
					}
					break;
				}
				if (yardVisits == 1 && yardCutscenePlaying) {
					yardGuards[0].draw();
					yardGuards[1].draw();
					// The same line is shown for two 25-frame halves, first at x -3 and then at x
					// 100; at tick 65 flags[6] is set. The return here means the won-fight part
					// never runs on the same frame.
					if (!playerStanding) {
						if (sceneTimer > 15 && sceneTimer <= 40) {
							dialogText = new StringBuffer();
							dialogText.append("\u54c8\u6851 \uff01\u54c8\u6851 \uff01");
							drawPictureScene(9, -3, 60, screenGraphics);
						} else if (sceneTimer > 40 && sceneTimer <= 65) {
							dialogText = new StringBuffer();
							dialogText.append("\u54c8\u6851 \uff01\u54c8\u6851 \uff01");
							drawPictureScene(9, 100, 60, screenGraphics);
						}
						if (sceneTimer == 65) {
							flags[6] = true;
							fightActive = false;
						}
						sceneTimer++;
						return;
					}
					if (!opponentStanding) {
						if (sceneTimer == 20) {
							playerX -= 16;
							playerActionSprite.setSequence(5);
						} else if (sceneTimer > 20 && sceneTimer <= 29) {
							// Ticks 21 to 29 jump the timer to 38; with the increment below it
							// resumes at 39, skipping that stretch.
							sceneTimer = 38;
						} else if (sceneTimer > 39 && sceneTimer <= 59) {
							dialogText = new StringBuffer();
							dialogText.append("\u6cd5\u8d6b\u5fb7\uff01\u6cd5\u8d6b\u5fb7\uff01");
							drawPictureScene(4, -3, 60, screenGraphics);
						} else if (sceneTimer > 59 && sceneTimer <= 79) {
							dialogText = new StringBuffer();
							dialogText.append("\u6cd5\u8d6b\u5fb7\uff01\u6cd5\u8d6b\u5fb7\uff01");
							drawPictureScene(5, 100, 60, screenGraphics);
						} else if (sceneTimer > 79) {
							// At tick 80, guard 1 is moved to 32 pixels left of guard 0 on the
							// same row; later ticks move guards and prisoner 1 by 4 pixels a
							// frame.
							if (sceneTimer == 80) {
								yardGuards[2].setSequence(0);
								yardGuards[3].setSequence(0);
								yardGuards[0].setSequence(4);
								yardGuards[1].setSequence(4);
								actorX[6] += 32;
								actorY[6] -= 16;
								actorX[7] = (short) (actorX[6] - 32);
								actorY[7] = actorY[6];
							} else if (sceneTimer <= 95) {
								if (sceneTimer == 95) {
									yardGuards[2].setSequence(1);
									yardGuards[3].setSequence(1);
								}
								actorY[8] += 4;
								actorY[9] += 4;
								actorX[6] += 4;
								actorX[7] += 4;
							} else if (sceneTimer > 95 && sceneTimer <= 100) {
								if (sceneTimer == 100) {
									yardGuards[0].setSequence(2);
									yardGuards[1].setSequence(2);
								}
								actorX[6] += 4;
								actorX[7] += 4;
							} else if (sceneTimer > 100 && sceneTimer <= 104) {
								actorY[6] -= 4;
								actorY[7] -= 4;
								if (sceneTimer == 104) {
									yardGuards[0].setSequence(3);
									yardGuards[1].setSequence(3);
								}
							} else if (sceneTimer > 104 && sceneTimer <= 108) {
								if (sceneTimer == 105) {
									yardPrisoners[1].setSequence(4);
								}
								actorX[1] += 4;
							} else if (sceneTimer > 108 && sceneTimer <= 128) {
								if (sceneTimer == 109) {
									yardPrisoners[1].setSequence(0);
								}
								actorY[1] += 4;
							} else if (sceneTimer > 128 && sceneTimer <= 140) {
								if (sceneTimer == 129) {
									yardPrisoners[1].flip = true;
									yardPrisoners[1].setSequence(4);
								}
								if (sceneTimer == 140) {
									yardPrisoners[1].setSequence(5);
								}
								actorX[1] -= 4;
							} else if ((sceneTimer <= 140 || sceneTimer > 150) && sceneTimer > 160 && sceneTimer < 180) {
								drawMessage("\u56da\u72af002\u83b7\u5f97\u6000\u8868");
							}
						}
						// Once sceneTimer reaches 180, after the message, the sequence ends: plot
						// state becomes 2, the yardCutscenePlaying flag clears and waitTimer is set
						// to 176.
						if (sceneTimer >= 180) {
							waitTimer = 176;
							roomMode = 2;
							yardCutscenePlaying = false;
						}
						sceneTimer++;
					}
				}
				break;
			case 4:
				// Leader, prisoner 2 and cellmates 0 and 1 are placed at fixed offsets from the
				// player, e.g. prisoner 2 at 24 right and 32 below.
				secondNpcX = (short) playerX;
				secondNpcY = (short) playerY;
				actorX[2] = (short) (playerX + 24);
				actorY[2] = (short) (playerY + 32);
				yardCellmates[0].setSequence(5);
				actorX[3] = (short) (playerX - 64);
				actorY[3] = (short) (playerY + 36);
				actorX[4] = (short) (playerX + 16);
				actorY[4] = (short) (playerY + 64);
				// Mode 2 is set before the choice menu is drawn with the current index and offset.
				opponentStrength = 2;
				paintBattle(screenGraphics, 1, -3, 120, opponentHp, 10, opponentGauge);
				return;
			case 5:
				// States 5 and 6 hand the whole overlay to drawInventoryScreen or drawTalkMenu and return.
				drawInventoryScreen(screenGraphics);
				return;
			case 6:
				drawTalkMenu(screenGraphics, 112, 0);
				return;
			default:
				break;
		}
	}

    /*
     * Draws the office scene each frame and runs its interactions. playOffice builds the room once,
     * while needsInit is set: it chooses the opening or a scripted sequence from officeVisits, then
     * paints the floor tiles and props into the shared off-screen buffer and frees the source
     * sprites. Every later frame copies that buffer to the screen and draws the player and the
     * conditional items on top. It then either tests hotspots (mode 0), steps a scripted dialogue
     * (roomMode 1) or draws a rotation-direction picker (roomMode 9). Scene changes go through
     * nextScene, corridorVisits and resetLevel.
     */

	/**
	 * Every frame goes through here; the setup block runs only while needsInit is true, and it
	 * clears that flag at its end so the room is built once.
	 */
	public final void playOffice() {
		try {
			if (needsInit) {
				releaseImages();
				player.setSequence(1);
				// The first setup sees officeVisits -1 and starts dialogue step 0, plus the opening
				// if this is the first visit. The second setup sees 0 and starts the walk-in at
				// step 5. The increment below makes later visits skip both.
				if (officeVisits == -1) {
					dialogActive = true;
					subStep = 0;
					roomMode = 1;
					player.setSequence(3);
					if (firstEntry) {
						firstEntry = false;
						openingActive = true;
						openingDone = false;
					}
				}
				if (officeVisits == 0) {
					dialogActive = true;
					subStep = 5;
					roomMode = 1;
					player.setSequence(3);
				}
				officeVisits++;
				createBuffer();
				areaWidth = 176;
				areaHeight = 208;
				playerX = 132;
				playerY = 100;
				roomViewX = 0;
				roomViewY = 0;
				loadMap(0, 0, 13, 11, 152, 7, 2, 7, 4);
				// render the tile map into the off-screen buffer once
				if (tileImage == null) {
					tileImage = Image.createImage("/res/pic/7.png");
				}
				// Tile ids are 1-based indexes into a sheet seven tiles wide. Each cell is clipped
				// to 16x16, and the sheet is shifted so the chosen tile lands in the clip. For id
				// 9: (9-1)%7 = 1 and (9-1)/7 = 1, so the sheet is moved 16 px left and 16 px up,
				// showing column 1, row 1.
				for (int row = 0; row < 13; row++) {
					for (int col = 0; col < 11; col++) {
						bufferGraphics.setClip(col * 16, row * 16, 16, 16);
						bufferGraphics.drawImage(tileImage, (tileMap[row][col] - 1) % 7 * -16 + col * 16, (tileMap[row][col] - 1) / 7 * -16 + row * 16,
								20);
					}
				}
				// Adds a strip at y 208 using map row 12's ids. The sheet is positioned for y 192,
				// so the clip shows the sheet area 16 px below each id's tile.
				for (int i = 0; i < 11; i++) {
					bufferGraphics.setClip(i * 16, 208, 16, 16);
					bufferGraphics.drawImage(tileImage, (tileMap[12][i] - 1) % 7 * -16 + i * 16, (tileMap[12][i] - 1) / 7 * -16 + 192, 20);
				}
				// The sheet is released once it is baked into the buffer, so the next setup has to
				// reload it from the resource.
				tileImage = null;
				if (doorImage == null) {
					doorImage = Image.createImage("/res/pic/9.png");
				}
				bufferGraphics.setClip(16, 16, 32, 64);
				bufferGraphics.drawImage(doorImage, -32, 16, 20);
				bufferGraphics.setClip(32, 96, 16, 31);
				bufferGraphics.drawImage(doorImage, -64, -33, 20);
				bufferGraphics.setClip(56, 8, 16, 16);
				bufferGraphics.drawImage(doorImage, 24, -120, 20);
				bufferGraphics.setClip(80, 16, 32, 64);
				bufferGraphics.drawImage(doorImage, 32, 16, 20);
				// The map and the props image are dropped after use. A repeated setup needs
				// loadMap to rebuild tileMap before the loops above index it.
				tileMap = null;
				doorImage = null;
				restoreSavedPosition(1);
				needsInit = false;
				if (GameAssets.sprites[10] == null) {
					GameAssets.sprites[10] = Image.createImage("/res/pic/10.png");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("16");
		}
		// While the opening runs, it replaces the room drawing for the whole frame.
		if (openingActive) {
			drawOpening();
			return;
		}
		screenGraphics.setClip(0, 0, screenWidth, screenHeight);
		screenGraphics.setColor(16777215);
		screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
		// Converts world coordinates to screen coordinates by subtracting the camera. The player
		// gets a fixed offset of +8 x and +32 y.
		screenGraphics.drawImage(bufferImage, -roomViewX, -roomViewY, 20);
		player.setPosition(playerX - roomViewX + 8, 32 + playerY - roomViewY);
		player.draw();
		if (eventFlags[46]) {
			drawPickupMessage(screenGraphics, 18, 50);
		}
		// officeVisits is already incremented here, so this overlay appears only after the first
		// and second setups.
		if (officeVisits == 0 || officeVisits == 1) {
			try {
				if (bannerImage == null) {
					bannerImage = Image.createImage("/res/pic/11.png");
				}
			} catch (Exception e) {
				System.out.println("v600---1");
			}
			screenGraphics.setClip(128, 72, 22, 32);
			screenGraphics.drawImage(bannerImage, 110, 72, 20);
			screenGraphics.setClip(0, 0, 176, 208);
		}
		if (collected[54] == 0) {
			drawBlinkCursor(screenGraphics, 96, 60, 58);
		}
		if (!hasSecondHand && objectStates[34] == 0) {
			drawBlinkCursor(screenGraphics, 64, 28, 48);
			drawBlinkCursor(screenGraphics, 44, 120, 68);
		}
		if (hasSecondHand && objectStates[34] == 0) {
			drawBlinkCursor(screenGraphics, 64, 78, 48);
		}
		// Stepping onto the small 5x5 area at (64,58) while the switch is on sets story flag 34 in
		// both the live and the saved arrays. It also raises notice event 46 and stops all
		// movement. The items drawn above depend on flag 34, so this runs at most once.
		if (hasSecondHand && rectsOverlap(playerX, playerY, 16, 16, 64, 58, 5, 5) && objectStates[34] == 0) {
			if (objectStates[34] == 0) {
				eventFlags[46] = true;
			}
			objectStates[34] = 1;
			counts[34] = 1;
			movingLeft = false;
			movingUp = false;
			movingDown = false;
			movingRight = false;
			// An even sequence value is moved to the next odd one, but only when a scene change is
			// pending.
			if (nextScene > 0 && player != null && player.sequence % 2 == 0) {
				player.setSequence(player.sequence + 1);
			}
		}
		switch (roomMode) {
			case 0:
				{
					// hotspots: x range, y range, required key, text id, picture id, unused, text y
					short[][] hotspots = {{48, 64, 48, 52, 0, 111, 51, 1, 130}, {80, 96, 48, 52, 0, 112, 54, 1, 130},
							{24, 32, 112, 132, 0, 114, 55, 0, 0}, {16, 16, 88, 100, 3, 114, 55, 0, 0},
							{28, 36, 64, 64, 1, 114, 55, 1, 130}, {132, 144, 80, 108, 3}};
					int i;
					// Scans for the first hotspot whose box holds the player's position, with
					// inclusive bounds. A match breaks out only when its key condition holds.
					// Otherwise hovering is cleared and the scan goes on, so i ends equal to
					// hotspots.length whenever nothing fires.
					for (i = 0; i < hotspots.length; i++) {
						if (playerX >= hotspots[i][0] && playerX <= hotspots[i][1] && playerY >= hotspots[i][2] && playerY <= hotspots[i][3]) {
							if (hotspots[i][4] == 0) {
								if (isFacing(3)) {
									hovering = true;
									break;
								}
								hovering = false;
							} else if (hotspots[i][4] == 1) {
								if (isFacing(1)) {
									hovering = true;
									break;
								}
								hovering = false;
							} else if (hotspots[i][4] == 2) {
								// Key conditions 2 and 3 use the same key and are told apart by
								// which way the player faces.
								if (isFacing(5) && player.flip) {
									hovering = true;
									break;
								}
								hovering = false;
							} else if (hotspots[i][4] == 3) {
								if (isFacing(5) && !player.flip) {
									hovering = true;
									break;
								}
								hovering = false;
							}
						}
					}
					// With the switch on, hotspots 2 to 4 never offer an interaction.
					if ((i == 2 || i == 3 || i == 4) && hasSecondHand) {
						hovering = false;
					}
					if (hovering && interactMode == 0 && !flags[3] && !eventFlags[46]) {
						drawSelectIcon(screenGraphics);
					}
					if (i == hotspots.length) {
						hovering = false;
					}
					if (interactMode == 0) {
						popupCursorX = 0;
					} else if (interactMode != 0) {
						if (interactMode == 1) {
							drawInteractPopup(screenGraphics, 0);
						} else if ((interactMode == 2 && interactionOpen || eventFlags[70]) && i != hotspots.length) {
							// The last hotspot has only five entries, and this branch reads none
							// past index 4. It raises event 35, which together with event 34
							// triggers the scene change at the end of the method.
							if (i == hotspots.length - 1) {
								eventFlags[35] = true;
								loadDialog(299, 1);
								drawInteractPopup(screenGraphics, 0);
								if (dialogStep >= 0) {
									yesNoOpen = true;
									drawYesNoDialog(screenGraphics, 50, 60);
								}
								// Centres a line of charCount characters: (176 - 9*16)/2 = 16 with
								// the default sizes.
								screenGraphics.drawString("\u95e8", (screenWidth - charCount * charWidth) / 2, 140 + textOffsetY, 20);
							} else {
								// Hotspot 0 uses its text id until story flag 34 or 38 is set.
								// After that it gets a fixed replacement line.
								if (i == 0 && objectStates[34] == 0 && objectStates[38] == 0 || i != 0) {
									loadDialog(hotspots[i][5], 1);
								} else if (i == 0) {
									dialogText = new StringBuffer();
									dialogText.append("\u4e00\u53ea\u6f02\u4eae\u7684\u949f");
								}
								drawInteractPopup(screenGraphics, hotspots[i][6]);
								if (messageText == null) {
									eventFlags[81] = true;
								}
								loadDialog(hotspots[i][6], 2);
								screenGraphics.drawString(messageText.toString(), (screenWidth - charCount * charWidth) / 2, 10 + hotspots[i][8], 20);
								if ((i == 2 || i == 3 || i == 4) && dialogStep >= 0 && objectStates[34] == 0 && objectStates[38] == 0) {
									yesNoOpen = true;
									drawYesNoDialog(screenGraphics, 50, 60);
								}
							}
							// Hotspot 1 grants the item indexed by its picture id once eventFlags[70]
							// is set, and it shows the popup only if the item was not already
							// held. Clearing eventFlags[70] keeps this from repeating. Story flag 42
							// is set on the first interaction, guarded by eventFlags[7].
							if (i == 1) {
								if (eventFlags[70]) {
									if (collected[hotspots[i][6]] == 0) {
										flags[3] = true;
									}
									message.delete(0, message.length());
									message.append("\u83b7\u5f97\u76d1\u72f1\u957f\u7684\u5907\u5fd8\u5f55");
									collected[hotspots[i][6]] = 1;
									eventFlags[70] = false;
								}
								if (i == 1 && !eventFlags[7]) {
									objectStates[42] = 1;
									counts[42] = 1;
									eventFlags[7] = true;
								}
							}
						} else if (interactMode == 3) {
							drawInteractPopup(screenGraphics, 0);
						}
					}
					showMessage(message);
					break;
				}
			case 1:
				// Each step shows its line while dialogActive holds. Once that flag is false, it
				// resets the choice and interaction state, moves to the next step and rearms
				// dialogActive. Step 2 has no advance here.
				if (subStep == 0) {
					if (dialogActive) {
						loadTalkText(67);
						drawPictureScene(6, -3, 60, screenGraphics);
						break;
					}
					interactionOpen = false;
					eventFlags[70] = false;
					interactMode = 0;
					dialogStep = 0;
					yesNoOpen = false;
					stepLineLoaded = false;
					subStep = 1;
					dialogActive = true;
					dialogText = null;
					break;
				}
				if (subStep == 1) {
					if (dialogActive) {
						loadTalkText(68);
						drawPictureScene(2, 100, 60, screenGraphics);
						break;
					}
					interactionOpen = false;
					eventFlags[70] = false;
					interactMode = 0;
					dialogStep = 0;
					yesNoOpen = false;
					stepLineLoaded = false;
					subStep = 2;
					dialogActive = true;
					dialogText = null;
					break;
				}
				if (subStep == 2) {
					if (dialogActive) {
						loadTalkText(69);
						drawPictureScene(6, -3, 60, screenGraphics);
						if (dialogStep >= 0) {
							yesNoOpen = true;
							drawYesNoDialog(screenGraphics, 50, 60);
						}
					}
					break;
				}
				if (subStep == 3) {
					if (dialogActive) {
						loadTalkText(71);
						drawPictureScene(6, -3, 60, screenGraphics);
						break;
					}
					flags[6] = true;
					break;
				}
				if (subStep == 4) {
					if (dialogActive) {
						loadTalkText(72);
						drawPictureScene(6, -3, 60, screenGraphics);
						break;
					}
					// Before leaving step 4, it sets subStep to 5 and rearms dialogActive.
					// This way the walk-in sequence is the state waiting when this scene is shown
					// again.
					eventFlags[3] = true;
					dialogStep = 0;
					stepLineLoaded = false;
					subStep = 5;
					dialogActive = true;
					nextScene = 12;
					corridorVisits = -6;
					resetLevel();
					break;
				}
				if (subStep == 5) {
					// the player walks down for a few frames before the closing line
					if (sceneTimer == 0) {
						player.setSequence(0);
					}
					if (sceneTimer >= 0 && sceneTimer < 6) {
						playerY += 4;
					}
					if (sceneTimer >= 6) {
						player.setSequence(1);
					}
					if (dialogActive && sceneTimer >= 12) {
						loadTalkText(103);
						// The extra sentence is appended only while the loaded text is shorter
						// than 85 characters.
						if (dialogText.length() < 85) {
							dialogText.append("\u3002\u65e2\u7136\u4ed6\u7ed9\u4e86\u6211\u5230\u76d1\u72f1\u533a\u8c03\u67e5\u7684\u6743\u5229\uff0c\u90a3\u6211\u5fc5\u987b\u53bb\u90a3\u91cc\u770b\u770b");
						}
						drawPictureScene(2, 100, 60, screenGraphics);
					} else if (sceneTimer >= 12 && !dialogActive) {
						dialogStep = 0;
						stepLineLoaded = false;
						subStep = 0;
						dialogActive = false;
						roomMode = 0;
						dialogText = null;
						nextScene = 12;
						eventFlags[35] = false;
						entranceMarks[11] = 2;
						resetLevel();
						return;
					}
					sceneTimer++;
				}
				break;
			case 9:
				drawBorderGrid(10, 10, 8, 10, screenGraphics);
				screenGraphics.setClip(0, 0, 176, 208);
				screenGraphics.setColor(16711935);
				// Highlights the cursor cell over the option grid. The grid starts at x (176 -
				// 144)/2 = 16, the digits begin four characters in (x 80), and dialCursorX,
				// dialCursorY and a -6/+2 nudge shift the cell.
				screenGraphics.fillRect((176 - 9 * charWidth) / 2 + 4 * charWidth + dialCursorX - 6, 50 + dialCursorY + 2, 16, 16);
				screenGraphics.setColor(16777215);
				screenGraphics.drawString("\u8bf7\u9009\u62e9\u8f6c\u52a8\u65b9\u5411", (screenWidth - 7 * charWidth) / 2, 20, 20);
				screenGraphics.drawString("\u987a\u65f6\u9488\u3000\uff11\u3000\uff12\u3000\uff13", (176 - 9 * charWidth) / 2, 50, 20);
				screenGraphics.drawString("\u9006\u65f6\u9488\u3000\uff11\u3000\uff12\u3000\uff13", (176 - 9 * charWidth) / 2, 80, 20);
				screenGraphics.drawString("\u987a\u65f6\u9488\u3000\uff11\u3000\uff12\u3000\uff13", (176 - 9 * charWidth) / 2, 110, 20);
				// The narrower clip keeps the right-hand soft-key label inside the screen.
				screenGraphics.setClip(0, 0, 172, 208);
				screenGraphics.setColor(65280);
				screenGraphics.drawString(STR_CANCEL, 0, screenHeight - 22, 20);
				screenGraphics.drawString("\u786e\u5b9a", 140, screenHeight - 22, 20);
				break;
			default:
				break;
		}
		if (flags[5]) {
			drawPickupMessage(screenGraphics, 18, 50);
		}
		// Checked after all drawing, so the frame is fully painted before the game moves to scene
		// 12. Clearing event 35 stops it from firing again.
		if (eventFlags[35] && eventFlags[34]) {
			nextScene = 12;
			eventFlags[35] = false;
			entranceMarks[11] = 2;
			resetLevel();
			return;
		}
	}

    /*
     * Draws one frame of a scene and advances its logic. The first call after needsInit bakes a
     * 16x16 tile map and a door piece into an off-screen buffer. Every frame then draws the
     * background at the camera offset, the player and the blinking markers, and branches on
     * roomMode. Phase 0 matches the player's position against trigger rectangles and runs the item
     * and door interactions. Phase 9 is a timed digging minigame with a progress bar and an alarm
     * bar. Phase 6 plays the failure animation and then opens a dialog, and a final flag check
     * switches to scene 12.
     */

	/**
	 * Expects screenGraphics, player, guardSprite, playerActionSprite and the flag and state arrays
	 * to be ready. If the init block throws before needsInit is cleared, the whole setup runs again
	 * on the next frame.
	 */
	public final void playToilet() {
		int textX;
		try {
			// ============ 初始化 ============
			if (this.needsInit) {
				this.releaseImages();
				this.player.setSequence(1);

				// Resets the minigame bars and sets the countdown to 1 minute 30 seconds.
				this.digProgress = 0;
				this.alarmLevel = 0;
				this.minutesLeft = 1;
				this.secondsLeft = 30;

				createBuffer();
				areaWidth = 176;
				areaHeight = 208;
				playerX = 68;
				playerY = 132;
				roomViewX = 0;
				roomViewY = 0;
				this.loadMap(0, 787, 13, 11, 208, 9, 2, 11, 4);

				if (tileImage == null) {
					tileImage = Image.createImage("/res/pic/7.png");
				}

				// 把地图图块绘制到缓冲区，每个图块 16x16，图集每行 7 块
				for (int i = 0; i < 13; ++i) {
					for (int j = 0; j < 11; ++j) {
						bufferGraphics.setClip(j * 16, i * 16, 16, 16);
						bufferGraphics.drawImage(tileImage, j * 16 + (this.tileMap[i][j] - 1) % 7 * -16, i * 16 + (this.tileMap[i][j] - 1) / 7 * -16, 20);
					}
				}


				// Draws row 12 of the map a second time, into a strip whose clip starts at y 208.
				for (int i = 0; i < 11; ++i) {
					bufferGraphics.setClip(i * 16, 208, 16, 16);
					bufferGraphics.drawImage(tileImage, i * 16 + (this.tileMap[12][i] - 1) % 7 * -16, (this.tileMap[12][i] - 1) / 7 * -16 + 192, 20);
				}


				// The map and atlas are no longer needed once baked in, so the references are
				// dropped; the null check above reloads the atlas on the next init.
				this.tileMap = null;
				tileImage = null;

				if (doorImage == null) {
					doorImage = Image.createImage("/res/pic/9.png");
				}

				// The 16x22 clip at (144,154) with the image placed at (74,57) shows the door
				// image's area starting at (70,97).
				bufferGraphics.setClip(144, 154, 16, 22);
				bufferGraphics.drawImage(doorImage, 74, 57, 20);
				// Restores the full clip so later drawing on the buffer is not confined to the
				// door area.
				bufferGraphics.setClip(0, 0, 176, 208);
				this.restoreSavedPosition(1);
				this.needsInit = false;
				// Loaded after needsInit is cleared, so a failure here is only printed and does
				// not repeat the setup.
				GameAssets.sprites[10] = Image.createImage("/res/pic/10.png");
			}

		} catch (Exception error) {
			error.printStackTrace();
			System.out.println("17");
		}

		screenGraphics.setColor(16777215);
		screenGraphics.fillRect(0, 0, 176, 208);
		screenGraphics.drawImage(bufferImage, -roomViewX, -roomViewY, 20);
		// Turns world coordinates into screen coordinates, with a fixed (8,32) offset for the
		// sprite anchor.
		this.player.setPosition(playerX - roomViewX + 8, 32 + playerY - roomViewY);
		// During the minigame playerActionSprite is drawn in place of the player.
		if (roomMode != 9) {
			this.player.draw();
		}


		// While objectStates[17] is 0, this part of the door image and its marker are drawn.
		if (this.objectStates[17] == 0) {
			screenGraphics.setClip(112, 8, 15, 24);
			screenGraphics.drawImage(doorImage, -1, -148, 20);
			this.drawBlinkCursor(screenGraphics, 120, 32, 48);
		}


		if (this.eventFlags[46]) {
			this.drawPickupMessage(screenGraphics, 18, 50);
		}


		this.drawBlinkCursor(screenGraphics, 136, 64, 58);
		// These markers stay until items 36 and 37 are collected, which are the item numbers in
		// trigger rows 2 and 3.
		if (this.collected[36] == 0) {
			this.drawBlinkCursor(screenGraphics, 24, 100, 68);
		}
		if (this.collected[37] == 0) {
			this.drawBlinkCursor(screenGraphics, 150, 170, 78);
		}

		switch (this.roomMode) {

			case 0: { // 普通场景
				// 触发器数据：X1, X2, Y1, Y2, 类型, 对话ID, 物品编号, 标记, 文字偏移
				// 类型决定触发时所需的阶段与朝向
				short[][] triggers = new short[][]{
					{108, 112, 32, 48, 3, 92, 34, 1, 130},
					{104, 112, 32, 36, 0, 93, 35, 1, 130},
					{32, 36, 76, 87, 2, 94, 36, 1, 130},
					{124, 128, 140, 144, 3, 95, 37, 0, 0},
					{16, 20, 128, 144, 2},
					{128, 144, 48, 48, 0, 92, 34, 1, 130}
				};

				// 检查成就
				if (this.digProgress >= 60) {
					this.achievements[0] = true;
				}
				// Once the dig has succeeded, now or earlier, door rows 0 and 5 show dialog 134
				// instead of 92.
				if (this.digProgress >= 60 || this.achievements[0]) {
					triggers[0][5] = 134;
					triggers[5][5] = 134;
				}
				// 遍历查找交互区域
				int index;
				// The scan stops at the first rectangle where the player stands and the row's type
				// condition holds, leaving index on that row. A rectangle whose condition fails
				// clears hovering but the scan goes on. Example: (34,80) is inside row 2, which
				// needs isFacing(5) with player.flip set.
				for (index = 0; index < triggers.length; ++index) {
					if (playerX >= triggers[index][0] && playerX <= triggers[index][1] && playerY >= triggers[index][2] && playerY <= triggers[index][3]) {
						// Type 0 rows work only while objectStates[17] is 0; once it is 1, only
						// row 5 can still match.
						if (triggers[index][4] == 0 && this.objectStates[17] == 0) {
							if (this.isFacing(3)) {
								this.hovering = true;
								break;
							}
							this.hovering = false;
						} else if (triggers[index][4] == 0 && this.objectStates[17] == 1) {
							if (index == 5 && this.isFacing(3)) {
								this.hovering = true;
								break;
							}
						} else if (triggers[index][4] == 1) {
							if (this.isFacing(1)) {
								this.hovering = true;
								break;
							}
							this.hovering = false;
						} else if (triggers[index][4] == 2) {
							if (this.isFacing(5) && this.player.flip) {
								this.hovering = true;
								break;
							}
							this.hovering = false;
						} else if (triggers[index][4] == 3) {
							if (this.isFacing(5) && !this.player.flip) {
								this.hovering = true;
								break;
							}
							this.hovering = false;
						}
					}
				}

				// 绘制选择图标
				if (this.hovering && this.interactMode == 0 && !this.flags[3] && !this.eventFlags[46]) {
					drawSelectIcon(screenGraphics);
				}

				// An index of 6 means no rectangle matched, because the loop ran off the end.
				if (index == 6) {
					this.hovering = false;
				}

				// 处理交互
				if (this.interactMode == 0) {
					this.popupCursorX = 0;
				} else if (this.interactMode != 0) {
					if (this.interactMode == 1) {
						this.drawInteractPopup(screenGraphics, 0);
					} else if ((this.interactMode == 2 && this.interactionOpen || this.eventFlags[70]) && index != 6) {
						// 挖掘完成后在门口弹出选择框
						if (this.digProgress >= 60 && (index == 0 || index == 5) && this.dialogStep >= 0) {
							this.yesNoOpen = true;
							this.drawYesNoDialog(screenGraphics, 50, 60);
						}

						// Row 4 has only five columns, so it must take the door branch, which
						// never reads columns 5 to 8.
						if (index != 4) {
							// loadDialog with mode 1 loads the body text, which drawInteractPopup shows
							// along with the item number. Mode 2 then reloads messageText with the
							// item name.
							this.loadDialog(triggers[index][5], 1);
							this.drawInteractPopup(screenGraphics, triggers[index][6]);
							if (this.messageText == null) {
								this.eventFlags[81] = true;
							}
							// 显示物品名称
							this.loadDialog(triggers[index][6], 2);
							// The text is centred on a 9-character line: (176 - 9*16)/2 = 16. The
							// name's y is 10 plus column 8, for example 140 for offset 130.
							textX = (this.screenWidth - this.charCount * this.charWidth) / 2;
							int textY = 10 + triggers[index][8];
							screenGraphics.drawString(this.messageText.toString(), textX, textY, 20);
						} else {
							// Door text 263 is used when objectStates[38] is set along with either
							// 30 or 17. Otherwise text 299 is shown, eventFlags[35] is raised and
							// a yes/no box opens.
							if (this.objectStates[38] == 1 && (this.objectStates[30] == 1 || this.objectStates[17] == 1)) {
								this.loadDialog(263, 1);
								this.drawInteractPopup(screenGraphics, 0);
							} else {
								this.eventFlags[35] = true;
								this.loadDialog(299, 1);
								this.drawInteractPopup(screenGraphics, 0);

								if (this.dialogStep >= 0) {
									this.yesNoOpen = true;
									this.drawYesNoDialog(screenGraphics, 50, 60);
								}
							}

							screenGraphics.drawString("\u95e8", (this.screenWidth - this.charCount * this.charWidth) / 2, 10, 20);
						}

						if (index == 2 || index == 3) {
							// 首次获得物品
							if (this.eventFlags[70]) {
								if (this.collected[triggers[index][6]] == 0) {
									this.flags[3] = true;
								}

								this.collected[triggers[index][6]] = 1;
								this.eventFlags[70] = false;
							}

							// 获得橡皮球
							if (index == 2 && !this.eventFlags[32]) {
								this.counts[16]++;
								this.message.delete(0, this.message.length());
								this.message.append("\u83b7\u5f97\u6a61\u76ae\u7403");
								this.objectStates[16] = 1;
								this.eventFlags[32] = true;
							} else if (index == 3 && !this.eventFlags[33]) {
								// 获得肮脏的羊皮纸
								this.counts[14]++;
								this.message.delete(0, this.message.length());
								this.message.append("\u83b7\u5f97\u80ae\u810f\u7684\u7f8a\u76ae\u7eb8");
								this.objectStates[14] = 1;
								this.eventFlags[33] = true;
							}
						}

					} else if (this.interactMode == 3) {
						this.drawInteractPopup(screenGraphics, 0);
					}
				}
				this.showMessage(this.message);
				break;
			}


			case 9: // 挖管道小游戏
				if (itemIconImage != null) {
					itemIconImage = null;
				}

				// Frees cached images and requests garbage collection before loading sprite 18. A
				// failed load is only printed.
				this.clearImageCache();
				System.gc();

				try {
					if (GameAssets.sprites[18] == null) {
						GameAssets.sprites[18] = Image.createImage("/res/pic/18.png");
					}
				} catch (Exception error) {
					System.out.println("v600---1");
				}

				this.digGameShown = true;
				this.playerActionSprite.draw();
				this.playerActionSprite.flip = false;
				// 介绍文字 20帧
				++this.sceneTimer;
				// The first 20 frames show the intro text; the timer and scoring wait until
				// sceneTimer reaches 20.
				if (this.sceneTimer < 20) {
					this.drawBorderGrid(10, 10, 10, 10, screenGraphics);
					this.drawOutlinedString(screenGraphics, "\u6316\u7ba1\u9053\u6e38\u620f", 53, 21, 11241774, 16777215, 20);
					this.drawOutlinedString(screenGraphics, "\u7ea2\u8272\u8b66\u6212\u6761\u5145\u6ee1", 32, 42, 2327523, 16777215, 20);
					this.drawOutlinedString(screenGraphics, "\u5219\u6e38\u620f\u5931\u8d25\u3002\u96f7", 32, 42 + 16, 2327523, 16777215, 20);
					this.drawOutlinedString(screenGraphics, "\u58f0\u4f1a\u63a9\u76d6\u6572\u51fb\u58f0", 32, 42 + 32, 2327523, 16777215, 20);
					this.drawOutlinedString(screenGraphics, "\u9ec4\u8272\u8fdb\u5ea6\u6761\uff0c\u5145", 32, 42 + 48, 2327523, 16777215, 20);
					this.drawOutlinedString(screenGraphics, "\u6ee1\u5219\u6e38\u620f\u80dc\u5229\u3002", 32, 42 + 64, 2327523, 16777215, 20);
					this.drawOutlinedString(screenGraphics, "\u6e38\u620f\u9650\u65f6\u4e5d\u5341\u79d2", 32, 42 + 80, 2327523, 16777215, 20);
					this.drawOutlinedString(screenGraphics, "\u63095\u952e\u5f00\u59cb\u6e38\u620f", 32, 42 + 96, 2327523, 16777215, 20);
				}

				screenGraphics.setClip(0, 0, 176, 208);
				screenGraphics.setColor(16776960);

				// 黄色进度条
				screenGraphics.drawRect(5, 100, 4, 60);
				// Bar lengths in pixels equal the levels, and both bars are 60 px to match the cap
				// of 60.
				screenGraphics.fillRect(5, 100, 4, this.digProgress);

				// 红色警戒条
				screenGraphics.setColor(16711680);
				screenGraphics.drawRect(50, 170, 60, 4);
				screenGraphics.fillRect(50, 170, this.alarmLevel, 4);

				// 计时器
				if (this.sceneTimer >= 20) {
					screenGraphics.setColor(16777215);
					screenGraphics.drawString("\u5012\u8ba1\u65f6", 0, 0, 20);

					if (this.secondsLeft < 10) {
						screenGraphics.drawString(this.minutesLeft + ":" + "0" + this.secondsLeft, 50, 0, 20);
					} else {
						screenGraphics.drawString(this.minutesLeft + ":" + this.secondsLeft, 50, 0, 20);
					}

					// 计时器
					if (this.frameTicks % 8L == 0L) {
						if (!this.flags[4]) {
							--this.secondsLeft;
						}

						if (this.secondsLeft == 0 && this.minutesLeft > 0) {
							--this.minutesLeft;
							this.secondsLeft = 59;
						}

						if (this.minutesLeft == 0 && this.secondsLeft <= 0) {
							this.secondsLeft = 0;
						}

						if (this.minutesLeft <= 0) {
							this.minutesLeft = 0;
						}
					}
				}

				// 警戒值随时间回落
				if (this.alarmLevel > 0) {
					// The alarm falls by 1 every 4th frame unless flags[10] or flags[4] is set.
					if (this.frameTicks % 4L == 0L && !this.flags[10] && !this.flags[4]) {
						--this.alarmLevel;
					}
				}

				// Each finished dig animation in sequence 3 adds 4 to progress, so 15 digs reach
				// 60. Unless flags[2] is set, it also adds 5 + digAlarmFactor/10 to the alarm,
				// which is 10 when digAlarmFactor is 50.
				if (this.playerActionSprite.finished && this.sceneTimer >= 20) {
					this.loopAnimations = false;
					if (this.playerActionSprite.sequence == 3) {
						this.digProgress += 4;
					}
					if (!this.flags[2] && this.playerActionSprite.sequence == 3) {
						this.alarmLevel += 5 + this.digAlarmFactor / 10;
					}

					if (this.alarmLevel >= 60) {
						this.alarmLevel = 60;
					}
				}

				// Restarts the dig animation whenever loopAnimations is false.
				if (!this.loopAnimations) {
					this.playerActionSprite.setSequence(3);
				}

				// 挖掘成功进入物品阶段
				if (this.digProgress >= 60 && this.alarmLevel < 60) {
					this.eventFlags[28] = false;
					this.roomMode = 0;
					this.interactionOpen = true;
					this.interactMode = 2;
					this.loopAnimations = true;
					this.playerActionSprite.setSequence(3);
					this.sceneTimer = 0;
				} else if (this.alarmLevel >= 60 || this.secondsLeft == 0 && this.minutesLeft == 0) {
					// 警戒条满或时间耗尽，挖掘失败
					this.eventFlags[28] = false;
					this.roomMode = 6;
					this.gameOver = true;
					this.sceneTimer = 0;
				}

				this.playerActionSprite.setPosition(playerX - roomViewX + 8, 32 + playerY - roomViewY);
				break;
				

			case 6: // 挖掘失败后的动画

				// Every frame of this phase keeps the timer and both bars at zero.
				this.loopAnimations = true;
				this.secondsLeft = 0;
				this.minutesLeft = 0;
				this.digProgress = 0;
				this.alarmLevel = 0;

				if (this.sceneTimer == 0) {
					this.player.setSequence(5);
					this.guardSprite.setSequence(3);
					this.guardSprite.setPosition(88, 176);
				} else if (this.sceneTimer >= 10 && this.sceneTimer < 34) {
					if (this.sceneTimer == 10) {
						this.guardSprite.setSequence(2);
					}
					this.guardSprite.setPosition(88, 176 - (this.sceneTimer - 9) * 4);
					if (this.sceneTimer == 33) {
						this.guardSprite.setSequence(5);
					}
				}

				this.sceneTimer++;
				this.guardSprite.draw();
				
				// After the 50th frame, every frame runs the speech and returns early, which also
				// skips the scene change below.
				if (this.subStep == -300) {
					this.showSpeech(2, 11); // 开始对话
					return;
				}

				// 弹出对话框
				if (this.sceneTimer > 50) {
					this.subStep = -300;
					this.dialogActive = true;
				}
				break;
		}



		// Runs once both flags are set. Clearing eventFlags[35] stops the switch to scene 12 from
		// repeating.
		if (this.eventFlags[35] && this.eventFlags[34]) {
			this.nextScene = 12;
			this.eventFlags[35] = false;
			this.entranceMarks[9] = 2;
			this.resetLevel();
			return;
		}
	}

    /*
     * Draws and runs one two-part scrolling map, once per frame. On room entry or when the player
     * crosses between the upper and lower part, it rebuilds the background from tile and decor
     * sprites and places the camera and actors. Each frame it draws that background, tests the
     * crossing, draws the NPC, player, flames and pickup markers, and then dispatches on roomMode.
     * That dispatch covers free movement with examine and talk zones, a chain of scripted dialog
     * steps driven by subStep and dialogActive, and menu, item and cutscene screens. All state
     * lives in fields shared with the rest of the canvas, and progress is carried between frames
     * and scenes by eventFlags and the three inventory arrays.
     *
     * Keeps the whole game state in fields that playKitchen reads and rewrites in place, so a change
     * made in one frame is what the next call starts from.
     */

    /**
     * Called once per frame. It runs the optional part-change and entry setup, paints the
     * background, tests the crossing, draws the actors and markers, and then dispatches on
     * roomMode. A crossing returns early, so that frame shows only the background.
     */
    public final void playKitchen() {
        try {
            // The part-change setup runs at most once per crossing because the flag is cleared
            // first.
            if (needsReload) {
                needsReload = false;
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
                // subState 2 is the upper part of the map, subState 1 the lower part
                if (subState == 2) {
                    // With tileX and tileY at −1 and no scroll, the camera origin is
                    // (0, 0), the top of the map; the player starts at 88, 80.
                    cameraX = 0;
                    cameraY = 0;
                    tileX = -1;
                    tileY = -1;
                    scrollX = 0;
                    scrollY = 0;
                    playerX = 88;
                    playerY = 80;
                } else {
                    // tileY 10 gives a camera origin y of 9 × 16 − 0 + 32 = 176, the lower
                    // part; the player starts at 108, 276, which is screen y 32 + 276 − 176 = 132.
                    cameraX = 0;
                    cameraY = 0;
                    tileX = -1;
                    tileY = 10;
                    scrollX = 0;
                    scrollY = 0;
                    playerX = 108;
                    playerY = 276;
                }
                // The map layer is drawn into bufferGraphics, which the decor pieces below
                // then paint over.
                drawTileMap(0, 0, 0, 0, tileImage, bufferGraphics);
                // Dropping the tile reference and collecting before the decor image loads keeps
                // only one of the two large images alive at a time.
                tileImage = null;
                System.gc();
                try {
                    if (doorImage == null) {
                        doorImage = Image.createImage("/res/pic/9.png");
                    }
                } catch (Exception e) {
                    System.out.println("v600---1");
                }
                // Each setClip and drawImage pair cuts one piece out of doorImage. The clip is
                // the target rectangle, and the image is shifted so that the wanted region falls
                // inside it. Every coordinate subtracts the camera origin: with viewY 176 this
                // first 48 × 64 piece lands at y 144 − 176 = −32.
                bufferGraphics.setClip(16 - ((tileX - 1) * 16 - cameraX + 32), 144 - ((tileY - 1) * 16 - cameraY + 32), 48, 64);
                // Anchor 20 is Graphics.TOP | LEFT (16 | 4), so the given point is the image's
                // top-left corner.
                bufferGraphics.drawImage(doorImage, 16 - ((tileX - 1) * 16 - cameraX + 32), 144 - ((tileY - 1) * 16 - cameraY + 32), 20);
                // Here the source region starts at (141 − 92, 354 − 289) = (49, 65) within
                // doorImage and is shown 19 × 30 pixels in size.
                bufferGraphics.setClip(141 - ((tileX - 1) * 16 - cameraX + 32), 354 - ((tileY - 1) * 16 - cameraY + 32), 19, 30);
                bufferGraphics.drawImage(doorImage, 92 - ((tileX - 1) * 16 - cameraX + 32), 289 - ((tileY - 1) * 16 - cameraY + 32), 20);
                bufferGraphics.setClip(104 - ((tileX - 1) * 16 - cameraX + 32), 49 - ((tileY - 1) * 16 - cameraY + 32), 24, 31);
                bufferGraphics.drawImage(doorImage, 36 - ((tileX - 1) * 16 - cameraX + 32), -16 - ((tileY - 1) * 16 - cameraY + 32), 20);
                bufferGraphics.setClip(141 - ((tileX - 1) * 16 - cameraX + 32), 192 - ((tileY - 1) * 16 - cameraY + 32), 19, 22);
                bufferGraphics.drawImage(doorImage, 92 - ((tileX - 1) * 16 - cameraX + 32), 95 - ((tileY - 1) * 16 - cameraY + 32), 20);
                bufferGraphics.setClip(128 - ((tileX - 1) * 16 - cameraX + 32), 0 - ((tileY - 1) * 16 - cameraY + 32), 16, 16);
                bufferGraphics.drawImage(doorImage, 96 - ((tileX - 1) * 16 - cameraX + 32), -128 - ((tileY - 1) * 16 - cameraY + 32), 20);
                // The decor image is released once all five pieces are drawn; the next rebuild
                // loads it again.
                doorImage = null;
            }
            // The panel position is fixed on every frame, whatever was stored before.
            mapWidthTiles = 11;
            mapHeightTiles = 26;
            companion.flip = false;
            // Full room entry: it resets the actors, forces the lower part, applies the
            // visit-dependent start and rebuilds the background.
            if (needsInit) {
                releaseImages();
                subState = 1;
                player.setSequence(1);
                // The scripted arrival forces kitchenVisits to −1, so the first-visit case below
                // runs and the increment makes it 0 again.
                if (corridorVisits == -3) {
                    subStep = 5;
                    roomMode = 1;
                    kitchenVisits = -1;
                }
                switch (kitchenVisits) {
                    // First visit: raises eventFlags[50], which the talk zones require, and places
                    // the NPC at world 28, 300.
                    case -1:
                        playerX = 88;
                        playerY = 176;
                        roomViewX = 0;
                        roomViewY = 76;
                        eventFlags[50] = true;
                        player.setSequence(1);
                        npcX = 28;
                        npcY = 300;
                        companion.sequence = 2;
                        companion.setSequence(5);
                        break;
                    default:
                        break;
                }
                // These values are set after the switch, so on every entry they replace the 88,
                // 176 chosen above; only the corridorVisits −3 block changes them again.
                cameraX = 0;
                cameraY = 0;
                tileX = -1;
                tileY = 10;
                scrollX = 0;
                scrollY = 0;
                playerX = 108;
                playerY = 276;
                // Camera origin y becomes (9 − 1) × 16 − (−4) + 32 = 164, and the player stands at
                // 36, 264. corridorVisits is reset so this path runs once.
                if (corridorVisits == -3) {
                    corridorVisits = 0;
                    playerX = 36;
                    playerY = 268;
                    roomViewY = 192;
                    cameraX = 0;
                    cameraY = -4;
                    tileX = -1;
                    tileY = 9;
                    scrollX = 0;
                    scrollY = 0;
                    playerX = 36;
                    playerY = 264;
                }
                // On the first entry −1 becomes 0, which enables the NPC, the player drawing and
                // the dialog chain.
                kitchenVisits++;
                createBuffer();
                areaWidth = 176;
                // The map size is 176 × 416 world pixels.
                areaHeight = 416;
                loadMap(0, 930, 26, 11, 384, 10, 2, 22, 4);
                // Clears notice 0 so it does not carry over into the new entry.
                flags[0] = false;
                try {
                    if (tileImage == null) {
                        tileImage = Image.createImage("/res/pic/7.png");
                    }
                } catch (Exception e) {
                    System.out.println("v600---1");
                }
                // Same background rebuild as the part-change path, using the camera just set for
                // the entry.
                drawTileMap(0, 0, 0, 0, tileImage, bufferGraphics);
                tileImage = null;
                System.gc();
                try {
                    if (doorImage == null) {
                        doorImage = Image.createImage("/res/pic/9.png");
                    }
                } catch (Exception e) {
                    System.out.println("v600---1");
                }
                // Same five decor pieces as above, placed against the entry camera.
                bufferGraphics.setClip(16 - ((tileX - 1) * 16 - cameraX + 32), 144 - ((tileY - 1) * 16 - cameraY + 32), 48, 64);
                bufferGraphics.drawImage(doorImage, 16 - ((tileX - 1) * 16 - cameraX + 32), 144 - ((tileY - 1) * 16 - cameraY + 32), 20);
                bufferGraphics.setClip(141 - ((tileX - 1) * 16 - cameraX + 32), 354 - ((tileY - 1) * 16 - cameraY + 32), 19, 30);
                bufferGraphics.drawImage(doorImage, 92 - ((tileX - 1) * 16 - cameraX + 32), 289 - ((tileY - 1) * 16 - cameraY + 32), 20);
                bufferGraphics.setClip(104 - ((tileX - 1) * 16 - cameraX + 32), 49 - ((tileY - 1) * 16 - cameraY + 32), 24, 31);
                bufferGraphics.drawImage(doorImage, 36 - ((tileX - 1) * 16 - cameraX + 32), -16 - ((tileY - 1) * 16 - cameraY + 32), 20);
                bufferGraphics.setClip(141 - ((tileX - 1) * 16 - cameraX + 32), 192 - ((tileY - 1) * 16 - cameraY + 32), 19, 22);
                bufferGraphics.drawImage(doorImage, 92 - ((tileX - 1) * 16 - cameraX + 32), 95 - ((tileY - 1) * 16 - cameraY + 32), 20);
                bufferGraphics.setClip(128 - ((tileX - 1) * 16 - cameraX + 32), 0 - ((tileY - 1) * 16 - cameraY + 32), 16, 16);
                bufferGraphics.drawImage(doorImage, 96 - ((tileX - 1) * 16 - cameraX + 32), -128 - ((tileY - 1) * 16 - cameraY + 32), 20);
                // Cleared only after the whole setup has succeeded.
                needsInit = false;
                doorImage = null;
            }
        } catch (Exception e) {
            // Any exception in either setup is printed and the frame continues, so the background
            // and actors are still drawn with the current state.
            e.printStackTrace();
            System.out.println("18");
        }
        // 16777215 is 0xFFFFFF, white, and it is also the colour restored after the NPC label.
        screenGraphics.setColor(16777215);
        screenGraphics.fillRect(0, 0, 176, 416);
        screenGraphics.drawImage(bufferImage, 0, 0, 20);
        // Walking past the middle of the map switches between the two rooms
        if (playerY < 176 && movingUp && subState == 1) {
            movingUp = false;
            player.setSequence(3);
            stoppedUp = true;
            needsReload = true;
            releaseImages();
            itemIconImage = null;
            fadeTimer = 0;
            subState = 2;
            System.gc();
            return;
        }
        // Mirror of the upward crossing; the player sequence is set back to 1 for the lower part.
        if (playerY > 176 && movingDown && subState == 2) {
            movingDown = false;
            player.setSequence(1);
            stoppedDown = true;
            needsReload = true;
            releaseImages();
            itemIconImage = null;
            fadeTimer = 0;
            subState = 1;
            System.gc();
            return;
        }
        // Camera origin in world pixels, subtracted from every world position drawn below; in the
        // lower part it is (0, 176).
        int baseX = (tileX - 1) * 16 - cameraX;
        int baseY = (tileY - 1) * 16 - cameraY;
        int viewX = baseX + 32;
        int viewY = baseY + 32;
        try {
            // The flame image and GameAssets.sprites[10] are loaded lazily and kept, unlike the
            // tile and decor sprites.
            if (flameImage == null) {
                flameImage = Image.createImage("/res/pic/37.png");
            }
            if (GameAssets.sprites[10] == null) {
                GameAssets.sprites[10] = Image.createImage("/res/pic/10.png");
            }
        } catch (Exception e) {
            System.out.println("v600---1");
        }
        // Arms the 901 monologue once, while eventFlags[46] is still clear.
        if (!eventFlags[46] && subStep == 901 && !watchMonologueShown) {
            watchMonologueShown = true;
            roomMode = 1;
            dialogActive = true;
        }
        // The NPC appears only on the first visit and outside modes 4 and 5.
        if (kitchenVisits == 0 && roomMode != 4 && roomMode != 5) {
            // 65280 is 0x00FF00, green, for the fixed label drawn 8 px left of and 48 px above the
            // NPC.
            screenGraphics.setColor(65280);
            screenGraphics.drawString("G1", npcX - 8 - viewX, npcY - 32 - 16 - viewY, 20);
            // World to screen: npcX 28 and npcY 300 with camera (0, 176) place the NPC at (28,
            // 124).
            companion.setPosition(npcX - viewX, npcY - viewY);
            try {
                // The image is loaded before companion.draw() is called.
                if (GameAssets.sprites[13] == null) {
                    GameAssets.sprites[13] = Image.createImage("/res/pic/13.png");
                }
            } catch (Exception e) {
                System.out.println("v600---1");
            }
            companion.draw();
            screenGraphics.setColor(16777215);
        }
        // Each flame shows an 8 px wide window of flameImage whose offset toggles with frameTicks.
        if (eventFlags[45]) {
            // The two flames flicker in opposite phases
            int offsetLeft;
            // When frameTicks % 16 is 9 to 15 the image is drawn at 67 and columns 0 to 7 show;
            // for 0 to 8 it is drawn at 59 and columns 8 to 15 show. The right flame uses the
            // opposite choice.
            if (frameTicks % 16L > 8L) {
                offsetLeft = 3;
            } else {
                offsetLeft = -5;
            }
            // The y position subtracts the camera, so in the lower part (viewY 176) the flames
            // sit off screen at −144.
            screenGraphics.setClip(67, 32 - viewY, 8, 16);
            screenGraphics.drawImage(flameImage, 64 + offsetLeft, 32 - viewY, 20);
            int offsetRight;
            if (frameTicks % 16L > 8L) {
                offsetRight = -5;
            } else {
                offsetRight = 3;
            }
            screenGraphics.setClip(83, 32 - viewY, 8, 16);
            screenGraphics.drawImage(flameImage, 80 + offsetRight, 32 - viewY, 20);
            // Resetting the clip stops later drawing from being cut to the flame strip.
            screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        }
        if (kitchenVisits == 0 && roomMode != 4 && roomMode != 5) {
            // The player is offset by +8 and +32: at 108, 276 with camera (0, 176) it is drawn at
            // (116, 132).
            player.setPosition(playerX - viewX + 8, 32 + playerY - viewY);
            player.draw();
        }
        // This marker stays until eventFlags[45] lights the flames.
        if (!eventFlags[45]) {
            drawBlinkCursor(screenGraphics, 78, 60, 48);
        }
        // Each pickup marker is drawn only while its spot in collected is still 0.
        if (collected[18] == 0) {
            drawBlinkCursor(screenGraphics, 52, 60, 58);
        }
        if (collected[15] == 0) {
            drawBlinkCursor(screenGraphics, 120, 80, 68);
        }
        if (collected[19] == 0) {
            drawBlinkCursor(screenGraphics, 52, 120, 78);
        }
        if (collected[21] == 0) {
            drawBlinkCursor(screenGraphics, 52, 352, 48);
        }
        // Keyed to inventory slot 11, which the eventFlags[41] examine branch grants.
        if (objectStates[11] == 0) {
            drawBlinkCursor(screenGraphics, 40, 205, 58);
        }
        if (collected[22] == 0) {
            drawBlinkCursor(screenGraphics, 150, 220, 68);
        }
        // Shown only on the first visit and until slot 18 is owned.
        if (objectStates[18] == 0 && kitchenVisits == 0) {
            drawBlinkCursor(screenGraphics, 150, 370, 88);
        }
        // Modes 0, 2 and 3 end the frame here; modes 1 and 5 break out of the switch with nothing
        // drawn after it.
        switch (roomMode) {
            case 0:
                if (eventFlags[46]) {
                    drawPickupMessage(screenGraphics, 18, 50);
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
                        || !player.flip && playerX >= 120 && playerX <= 128 && playerY >= 172 && playerY <= 204 && isFacing(5)
                        || playerX >= 140 && playerX <= 144 && playerY >= 160 && playerY <= 160 && isFacing(1)
                        || playerX >= 140 && playerX <= 144 && playerY >= 208 && playerY <= 208 && isFacing(3)
                        || !player.flip && playerX >= 124 && playerX <= 128 && playerY >= 344 && playerY <= 352 && isFacing(5)
                        || playerX >= 136 && playerX <= 144 && playerY >= 320 && playerY <= 320 && isFacing(1)
                        || player.flip && playerX >= 16 && playerX <= 20 && playerY >= 292 && playerY <= 320 && isFacing(5)) {
                    // The hint is suppressed while a pickup notice is pending or after
                    // eventFlags[46] is set.
                    if (hovering && interactMode == 0 && !flags[3] && !eventFlags[46]) {
                        drawSelectIcon(screenGraphics);
                    }
                    hovering = true;
                } else {
                    hovering = false;
                }
                // All clauses except the first require eventFlags[50], which the first entry sets,
                // and the first needs the first visit and a mirrored player.
                if (kitchenVisits == 0 && player.flip && checkTrigger(36, 44, 256, 280, 5, 4, 0)
                        || entranceIndex == 2 && eventFlags[50] && checkTrigger(44, 56, 88, 112, 3, 8, 0)
                        || entranceIndex == 2 && eventFlags[50] && checkTrigger(44, 56, 88, 112, 3, 8, 0) || eventFlags[50] && checkTrigger(64, 80, 60, 80, 1, 7, 0)
                        || entranceIndex != 2 && eventFlags[50] && checkTrigger(68, 88, 88, 112, 3, 8, 0)
                        || entranceIndex == 2 && eventFlags[50] && checkTrigger(68, 88, 88, 112, 3, 8, 0)) {
                    drawTargetIcon(screenGraphics);
                }
                // Idle clears popupCursorX; any other mode leaves it for whatever counts it.
                if (interactMode == 0) {
                    popupCursorX = 0;
                } else if (interactMode != 0) {
                    if (interactMode == 1) {
                        drawInteractPopup(screenGraphics, 0);
                    } else if (interactMode != 0) {
                        if (interactMode == 1) {
                            drawInteractPopup(screenGraphics, 0);
                        } else if (interactMode == 2 && interactionOpen || eventFlags[70]) {
                            // Reached when interactMode is 2 with interactionOpen, or whenever
                            // eventFlags[70] is set, because && binds tighter than ||. The first
                            // branch whose rectangle and facing match is examined. Each branch
                            // loads its title, draws the panel, raises eventFlags[81] if no
                            // description text is present, then loads and draws the description at
                            // x = 16.
                            if (!player.flip && playerX >= 88 && playerX <= 96 && playerY >= 48 && playerY <= 60 && isFacing(5)) {
                                // The upper-part branches place the description at y 140 +
                                // textOffsetY; the lower-part ones use y 10.
                                loadDialog(71, 1);
                                drawInteractPopup(screenGraphics, 13);
                                if (messageText == null) {
                                    eventFlags[81] = true;
                                }
                                loadDialog(13, 2);
                                screenGraphics.drawString(messageText.toString(), (screenWidth - charCount * charWidth) / 2, 140 + textOffsetY, 20);
                            } else if (playerX >= 144 && playerX <= 144 && playerY >= 48 && playerY <= 60 && isFacing(3)) {
                                // Examine-only zone: text but no item.
                                loadDialog(72, 1);
                                drawInteractPopup(screenGraphics, 14);
                                if (messageText == null) {
                                    eventFlags[81] = true;
                                }
                                loadDialog(14, 2);
                                screenGraphics.drawString(messageText.toString(), (screenWidth - charCount * charWidth) / 2, 140 + textOffsetY, 20);
                            } else if (playerX >= 100 && playerX <= 116 && playerY >= 60 && playerY <= 87 && isFacing(3)) {
                                // eventFlags[70] marks a pickup request. flags[3] rises only if
                                // the spot was untaken; the label is replaced, the spot is marked
                                // taken and the request is consumed, so repeating it shows no new
                                // notice.
                                loadDialog(73, 1);
                                drawInteractPopup(screenGraphics, 15);
                                if (messageText == null) {
                                    eventFlags[81] = true;
                                }
                                loadDialog(15, 2);
                                screenGraphics.drawString(messageText.toString(), (screenWidth - charCount * charWidth) / 2, 140 + textOffsetY, 20);
                                if (eventFlags[70]) {
                                    if (collected[15] == 0) {
                                        flags[3] = true;
                                    }
                                    message.delete(0, message.length());
                                    message.append("\u83b7\u5f97\u51b0\u51bb\u725b\u8089");
                                    collected[15] = 1;
                                    eventFlags[70] = false;
                                }
                                // The grant has its own guard flag instead of eventFlags[70], so
                                // the first examine of this zone adds slot 4 exactly once, with
                                // its count raised by 1.
                                if (!eventFlags[64]) {
                                    objectStates[4] = 1;
                                    counts[4]++;
                                    eventFlags[64] = true;
                                }
                            } else if (!eventFlags[45] && playerX >= 64 && playerX <= 80 && playerY >= 48 && playerY <= 52 && isFacing(3)) {
                                // eventFlags[45] splits this zone into two texts: this one while
                                // it is clear, the next branch once it is set.
                                loadDialog(74, 1);
                                drawInteractPopup(screenGraphics, 16);
                                if (messageText == null) {
                                    eventFlags[81] = true;
                                }
                                loadDialog(16, 2);
                                screenGraphics.drawString(messageText.toString(), (screenWidth - charCount * charWidth) / 2, 140 + textOffsetY, 20);
                            } else if (eventFlags[45] && playerX >= 64 && playerX <= 80 && playerY >= 48 && playerY <= 52 && isFacing(3)) {
                                loadDialog(75, 1);
                                drawInteractPopup(screenGraphics, 17);
                                if (messageText == null) {
                                    eventFlags[81] = true;
                                }
                                loadDialog(17, 2);
                                screenGraphics.drawString(messageText.toString(), (screenWidth - charCount * charWidth) / 2, 140 + textOffsetY, 20);
                            } else if (playerX >= 32 && playerX <= 48 && playerY >= 48 && playerY <= 56 && isFacing(3)) {
                                // Same pickup-then-grant pattern, here for spot 18 and slot 7
                                // under eventFlags[63].
                                loadDialog(76, 1);
                                drawInteractPopup(screenGraphics, 18);
                                if (messageText == null) {
                                    eventFlags[81] = true;
                                }
                                loadDialog(18, 2);
                                screenGraphics.drawString(messageText.toString(), (screenWidth - charCount * charWidth) / 2, 140 + textOffsetY, 20);
                                if (eventFlags[70]) {
                                    if (collected[18] == 0) {
                                        flags[3] = true;
                                    }
                                    message.delete(0, message.length());
                                    message.append("\u83b7\u5f97\u6c34\u58f6");
                                    collected[18] = 1;
                                    eventFlags[70] = false;
                                }
                                if (!eventFlags[63]) {
                                    objectStates[7] = 1;
                                    counts[7]++;
                                    eventFlags[63] = true;
                                }
                            } else if (playerX >= 36 && playerX <= 64 && playerY >= 60 && playerY <= 64 && isFacing(1)) {
                                // Spot 19 and slot 3, guarded by eventFlags[62].
                                loadDialog(77, 1);
                                drawInteractPopup(screenGraphics, 19);
                                if (messageText == null) {
                                    eventFlags[81] = true;
                                }
                                loadDialog(19, 2);
                                screenGraphics.drawString(messageText.toString(), (screenWidth - charCount * charWidth) / 2, 140 + textOffsetY, 20);
                                if (eventFlags[70]) {
                                    if (collected[19] == 0) {
                                        flags[3] = true;
                                    }
                                    message.delete(0, message.length());
                                    message.append("\u83b7\u5f97\u9999\u70df\u5934");
                                    collected[19] = 1;
                                    eventFlags[70] = false;
                                }
                                if (!eventFlags[62]) {
                                    counts[3]++;
                                    objectStates[3] = 1;
                                    eventFlags[62] = true;
                                }
                            } else if (playerX >= 36 && playerX <= 64 && playerY >= 300 && playerY <= 304 && isFacing(1)) {
                                // First lower-part branch: spot 21 and slot 0 under
                                // eventFlags[60], with the description drawn at y 10.
                                loadDialog(79, 1);
                                drawInteractPopup(screenGraphics, 21);
                                if (messageText == null) {
                                    eventFlags[81] = true;
                                }
                                loadDialog(21, 2);
                                screenGraphics.drawString(messageText.toString(), (screenWidth - charCount * charWidth) / 2, 10, 20);
                                if (eventFlags[70]) {
                                    if (collected[21] == 0) {
                                        flags[3] = true;
                                    }
                                    message.delete(0, message.length());
                                    message.append("\u83b7\u5f97\u5c0f\u7eb8\u7247");
                                    collected[21] = 1;
                                    eventFlags[70] = false;
                                }
                                if (!eventFlags[60]) {
                                    counts[0]++;
                                    objectStates[0] = 1;
                                    eventFlags[60] = true;
                                }
                            } else if (playerX >= 140 && playerX <= 144 && playerY >= 208 && playerY <= 208 && isFacing(3)
                                    || !player.flip && playerX >= 120 && playerX <= 128 && playerY >= 172 && playerY <= 204 && isFacing(5)
                                    || playerX >= 140 && playerX <= 144 && playerY >= 160 && playerY <= 160 && isFacing(1)) {
                                // Three zones around the same object share one text and grant:
                                // spot 22 and slot 8 under eventFlags[59].
                                loadDialog(80, 1);
                                drawInteractPopup(screenGraphics, 22);
                                if (messageText == null) {
                                    eventFlags[81] = true;
                                }
                                loadDialog(22, 2);
                                screenGraphics.drawString(messageText.toString(), (screenWidth - charCount * charWidth) / 2, 10, 20);
                                if (eventFlags[70]) {
                                    if (collected[22] == 0) {
                                        flags[3] = true;
                                    }
                                    message.delete(0, message.length());
                                    message.append("\u83b7\u5f97\u51bb\u4f4f\u7684\u9999\u6599\u7f50");
                                    collected[22] = 1;
                                    eventFlags[70] = false;
                                }
                                if (!eventFlags[59]) {
                                    counts[8]++;
                                    objectStates[8] = 1;
                                    eventFlags[59] = true;
                                }
                            } else if (!eventFlags[41] && playerX >= 16 && playerX <= 48 && playerY >= 176 && playerY <= 180 && isFacing(3)) {
                                // Before eventFlags[41] this zone only shows text; the next branch
                                // handles the later state.
                                loadDialog(81, 1);
                                drawInteractPopup(screenGraphics, 23);
                                if (messageText == null) {
                                    eventFlags[81] = true;
                                }
                                loadDialog(23, 2);
                                screenGraphics.drawString(messageText.toString(), (screenWidth - charCount * charWidth) / 2, 10, 20);
                            } else if (eventFlags[41] && playerX >= 16 && playerX <= 48 && playerY >= 176 && playerY <= 180 && isFacing(3)) {
                                // Uses its own title text but reuses panel and description 23.
                                loadDialog(125, 1);
                                drawInteractPopup(screenGraphics, 23);
                                if (messageText == null) {
                                    eventFlags[81] = true;
                                }
                                loadDialog(23, 2);
                                screenGraphics.drawString(messageText.toString(), (screenWidth - charCount * charWidth) / 2, 10, 20);
                                if (eventFlags[70]) {
                                    if (collected[23] == 0) {
                                        flags[3] = true;
                                    }
                                    message.delete(0, message.length());
                                    message.append("\u83b7\u5f97\u64c0\u9762\u6756");
                                    collected[23] = 1;
                                    eventFlags[70] = false;
                                }
                                if (!eventFlags[58]) {
                                    // Swaps inventory: slot 10 is emptied and zeroed and slot 11
                                    // is granted, once under eventFlags[58].
                                    objectStates[10] = 0;
                                    counts[10] = 0;
                                    counts[11]++;
                                    objectStates[11] = 1;
                                    eventFlags[58] = true;
                                }
                            } else if (playerX >= 136 && playerX <= 144 && playerY >= 320 && playerY <= 320 && isFacing(1)
                                    || !player.flip && playerX >= 124 && playerX <= 128 && playerY >= 344 && playerY <= 352 && isFacing(5)) {
                                // Once slot 18 is owned or on any later visit, the loaded dialog
                                // text is replaced by a fixed line.
                                loadDialog(82, 1);
                                if (objectStates[18] == 1 || kitchenVisits > 0) {
                                    dialogText.delete(0, dialogText.length());
                                    if (dialogText.length() < 3) {
                                        dialogText.append("\u91cc\u8fb9\u4f3c\u4e4e\u6ca1\u4ec0\u4e48\u6709\u4ef7\u503c\u7684\u4e1c\u897f");
                                    }
                                }
                                drawInteractPopup(screenGraphics, 24);
                                if (messageText == null) {
                                    eventFlags[81] = true;
                                }
                                loadDialog(24, 2);
                                screenGraphics.drawString(messageText.toString(), (screenWidth - charCount * charWidth) / 2, 10, 20);
                            } else if (player.flip && playerX >= 16 && playerX <= 20 && playerY >= 292 && playerY <= 320 && isFacing(5)) {
                                // Door zone: draws a fixed one-character title, then the door
                                // choice whenever dialogStep is not negative.
                                loadDialog(299, 1);
                                drawInteractPopup(screenGraphics, 0);
                                if (messageText == null) {
                                    eventFlags[81] = true;
                                }
                                screenGraphics.drawString("\u95e8", (screenWidth - charCount * charWidth) / 2, 10, 20);
                                if (dialogStep >= 0) {
                                    yesNoOpen = true;
                                    drawYesNoDialog(screenGraphics, 50, 60);
                                }
                            }
                        } else if (interactMode == 3) {
                            // Mode 3 only shows the empty panel.
                            drawInteractPopup(screenGraphics, 0);
                        }
                    }
                }
                // The notice is drawn last in mode 0, after any panel, on every frame.
                showMessage(message);
                return;
            case 1:
                // Step 901 shows a fixed monologue while dialogActive and returns to mode 0 once
                // it is cleared; there is no return, so the checks below still run that frame.
                if (subStep == 901) {
                    if (dialogActive) {
                        dialogText = new StringBuffer();
                        dialogText.append("\u7ec8\u4e8e\u627e\u5230\u4e86\u6000\u8868\uff0c\u4f46\u662f\u8981\u600e\u4e48\u62ff\u51fa\u53bb\u5462\uff0c\u6211\u5f97\u60f3\u51fa\u529e\u6cd5\u5148\u51fa\u53bb\u518d\u8bf4");
                        drawPictureScene(2, -3, 60, screenGraphics);
                    } else {
                        // The same reset as other monologue endings: the pickup request, page and
                        // step are cleared and free movement resumes.
                        eventFlags[70] = false;
                        dialogStep = 0;
                        stepLineLoaded = false;
                        subStep = 0;
                        roomMode = 0;
                    }
                }
                // Step 900 is the step set just before the scene switch at step 4, with the same
                // show-then-reset pattern.
                if (subStep == 900) {
                    if (dialogActive) {
                        dialogText = new StringBuffer();
                        dialogText.append("\u6211\u7684\u90a3\u4e9b\u5144\u5f1f\u59d4\u6258\u6211\u627e\u7684\u4e1c\u897f\u4e5f\u8bb8\u5c31\u5728\u53a8\u623f\u91cc\uff0c\u4f46\u662f\u8fd9\u91cc\u6709\u5b88\u536b\u641c\u8eab\uff0c\u6211\u5f97\u60f3\u529e\u6cd5\u641e\u5b9a\u4ed6\uff0c\u65e0\u8bba\u5982\u4f55\uff0c\u6211\u8981\u9996\u5148\u5b8c\u6210\u8fd9\u4e2a\u4efb\u52a1\uff0c\u8bbe\u6cd5\u53d6\u5f97\u90a3\u5757\u8868");
                        drawPictureScene(2, -3, 60, screenGraphics);
                    } else {
                        eventFlags[70] = false;
                        dialogStep = 0;
                        stepLineLoaded = false;
                        subStep = 0;
                        roomMode = 0;
                    }
                }
                // Standing at the door before both eventFlags[56] and slot 18 are satisfied shows
                // a refusal. The text and portrait (2 or 11) depend on eventFlags[56].
                if ((!eventFlags[56] || objectStates[18] != 1) && player.flip && playerX >= 16 && playerX <= 20 && playerY >= 292 && playerY <= 320 && isFacing(5)) {
                    if (dialogActive) {
                        dialogText = new StringBuffer();
                        dialogText.append("\u4f60\u5de5\u4f5c\u8fd8\u6ca1\u6709\u5b8c\u6210\uff0c\u4e0d\u53ef\u4ee5\u79bb\u5f00");
                        if (eventFlags[56]) {
                            dialogText.delete(0, dialogText.length());
                            dialogText.append("\u6211\u8fd8\u6ca1\u5f97\u5230\u6000\u8868\uff0c\u4e0d\u80fd\u79bb\u5f00\u8fd9\u91cc");
                            drawPictureScene(2, -3, 60, screenGraphics);
                        } else {
                            drawPictureScene(11, -3, 60, screenGraphics);
                        }
                    } else {
                        // Closing the refusal clears every interaction field and drops dialogText,
                        // so the next examine starts fresh.
                        dialogActive = false;
                        interactMode = 0;
                        roomMode = 0;
                        interactionOpen = false;
                        eventFlags[70] = false;
                        interactMode = 0;
                        dialogStep = 0;
                        yesNoOpen = false;
                        stepLineLoaded = false;
                        subStep = 0;
                        dialogText = null;
                    }
                }
                // The chain below runs only on the first visit; on later visits mode 1 shows just
                // the monologues and the door refusal.
                if (kitchenVisits == 0) {
                    if (subStep == 1) {
                        if (dialogActive) {
                            loadTalkText(22);
                            dialogText = new StringBuffer();
                            // The opening line depends on kitchenCigaretteGiven, and eventFlags[56]
                            // then overrides both variants.
                            if (!kitchenCigaretteGiven) {
                                dialogText.append("\u5144\u5f1f\uff0c\u6709\u70df\u5417\uff1f ");
                            } else if (kitchenCigaretteGiven) {
                                dialogText.delete(0, dialogText.length());
                                dialogText.append("\u5f04\u70b9\u5403\u7684\u7ed9\u6211\u5427");
                            }
                            if (eventFlags[56]) {
                                dialogText.delete(0, dialogText.length());
                                dialogText.append("\u4f60\u662f\u6211\u4eec\u7684\u5144\u5f1f\u4e86");
                            }
                            drawPictureScene(npcPortrait, -3, 60, screenGraphics);
                            return;
                        }
                        // Step 1 ends straight back in free movement instead of advancing.
                        interactionOpen = false;
                        eventFlags[70] = false;
                        interactMode = 0;
                        dialogStep = 0;
                        yesNoOpen = false;
                        stepLineLoaded = false;
                        subStep = 0;
                        dialogActive = false;
                        roomMode = 0;
                        dialogText = null;
                        return;
                    }
                    // Each step below works the same way. While dialogActive it loads its dialog,
                    // draws it and returns. Once dialogActive is cleared it resets the interaction
                    // fields, sets the next step and re-arms dialogActive, so the next frame opens
                    // the next line. Steps alternate between drawPictureScene with 2, 100 and with
                    // npcPortrait, −3.
                    if (subStep == 2) {
                        if (dialogActive) {
                            if (dialogText == null) {
                                dialogText = new StringBuffer();
                            }
                            loadTalkText(23);
                            drawPictureScene(npcPortrait, -3, 60, screenGraphics);
                            return;
                        }
                        interactionOpen = false;
                        eventFlags[70] = false;
                        interactMode = 0;
                        dialogStep = 0;
                        yesNoOpen = false;
                        stepLineLoaded = false;
                        subStep = 3;
                        dialogActive = true;
                        dialogText = null;
                        return;
                    }
                    if (subStep == 3) {
                        if (dialogActive) {
                            if (dialogText == null) {
                                dialogText = new StringBuffer();
                            }
                            loadTalkText(24);
                            drawPictureScene(2, 100, 60, screenGraphics);
                            return;
                        }
                        interactionOpen = false;
                        eventFlags[70] = false;
                        interactMode = 0;
                        dialogStep = 0;
                        yesNoOpen = false;
                        stepLineLoaded = false;
                        subStep = 4;
                        dialogActive = true;
                        dialogText = null;
                        return;
                    }
                    // The last line of the 2 to 4 sequence leads to a scene change, not to another
                    // step.
                    if (subStep == 4) {
                        if (dialogActive) {
                            loadTalkText(25);
                            drawPictureScene(npcPortrait, -3, 60, screenGraphics);
                            return;
                        }
                        // The target scene, entry point and step 900 are stored before
                        // resetLevel, so the monologue is armed when the switch happens.
                        nextScene = 12;
                        corridorVisits = -2;
                        roomMode = 1;
                        dialogActive = true;
                        subStep = 900;
                        resetLevel();
                        return;
                    }
                    // Step 5 starts the arrival sequence reached through corridorVisits −3.
                    if (subStep == 5) {
                        if (dialogActive) {
                            if (dialogText == null) {
                                dialogText = new StringBuffer();
                                // Because dialogText is left non-null, the grant of slot 12 and
                                // focusIndex 12 happen only on the first frame of this step.
                                objectStates[12] = 1;
                                counts[12]++;
                                focusIndex = 12;
                                messageText = null;
                            }
                            loadTalkText(26);
                            drawPictureScene(2, 100, 60, screenGraphics);
                            return;
                        }
                        interactionOpen = false;
                        eventFlags[70] = false;
                        interactMode = 0;
                        dialogStep = 0;
                        yesNoOpen = false;
                        stepLineLoaded = false;
                        subStep = 6;
                        dialogActive = true;
                        dialogText = null;
                        return;
                    }
                    if (subStep == 6) {
                        if (dialogActive) {
                            if (dialogText == null) {
                                dialogText = new StringBuffer();
                            }
                            loadTalkText(27);
                            drawPictureScene(npcPortrait, -3, 60, screenGraphics);
                            return;
                        }
                        interactionOpen = false;
                        eventFlags[70] = false;
                        interactMode = 0;
                        dialogStep = 0;
                        yesNoOpen = false;
                        stepLineLoaded = false;
                        subStep = 7;
                        dialogActive = true;
                        dialogText = null;
                        return;
                    }
                    // Step 7 moves the player before its dialog line.
                    if (subStep == 7) {
                        // The player walks a few steps to the right before the next line
                        if (arrivalWalkFrame == 0) {
                            player.flip = false;
                            player.setSequence(4);
                        }
                        // arrivalWalkFrame runs 1 to 16 and the player moves 4 px on each even
                        // value, so 8 × 4 = 32 px to the right; the sequence changes to 5 at frame
                        // 15.
                        if (arrivalWalkFrame < 16) {
                            arrivalWalkFrame++;
                            if (arrivalWalkFrame % 2 == 0) {
                                playerX += 4;
                            }
                            if (arrivalWalkFrame == 15) {
                                player.setSequence(5);
                            }
                        }
                        // The dialog appears in the same frame arrivalWalkFrame reaches 16.
                        if (dialogActive && arrivalWalkFrame >= 16 && !eventFlags[46]) {
                            if (dialogText == null) {
                                dialogText = new StringBuffer();
                            }
                            loadTalkText(95);
                            drawPictureScene(2, 100, 60, screenGraphics);
                            return;
                        }
                        // While the walk is still running, this leaves the switch without drawing
                        // a dialog.
                        if (dialogActive && !eventFlags[46]) {
                            break;
                        }
                        // The reset keeps subStep at 7, draws the marker and sets
                        // eventFlags[46], which turns off both dialog paths above.
                        interactionOpen = false;
                        eventFlags[70] = false;
                        interactMode = 0;
                        dialogStep = 0;
                        yesNoOpen = false;
                        stepLineLoaded = false;
                        subStep = 7;
                        dialogActive = true;
                        drawPickupMessage(screenGraphics, 50, 50);
                        eventFlags[46] = true;
                        dialogText = null;
                        return;
                    }
                    // Steps 9 to 11 form a separate three-line exchange that ends in free
                    // movement.
                    if (subStep == 9) {
                        if (dialogActive) {
                            if (dialogText == null) {
                                dialogText = new StringBuffer();
                            }
                            loadTalkText(28);
                            drawPictureScene(2, 100, 60, screenGraphics);
                            return;
                        }
                        interactionOpen = false;
                        eventFlags[70] = false;
                        interactMode = 0;
                        dialogStep = 0;
                        yesNoOpen = false;
                        stepLineLoaded = false;
                        subStep = 10;
                        dialogActive = true;
                        dialogText = null;
                        return;
                    }
                    if (subStep == 10) {
                        if (dialogActive) {
                            if (dialogText == null) {
                                dialogText = new StringBuffer();
                            }
                            loadTalkText(29);
                            drawPictureScene(npcPortrait, -3, 60, screenGraphics);
                            return;
                        }
                        interactionOpen = false;
                        eventFlags[70] = false;
                        interactMode = 0;
                        dialogStep = 0;
                        yesNoOpen = false;
                        stepLineLoaded = false;
                        subStep = 11;
                        dialogActive = true;
                        dialogText = null;
                        return;
                    }
                    if (subStep == 11) {
                        if (dialogActive) {
                            if (dialogText == null) {
                                dialogText = new StringBuffer();
                            }
                            loadTalkText(30);
                            drawPictureScene(2, 100, 60, screenGraphics);
                            return;
                        }
                        interactionOpen = false;
                        eventFlags[70] = false;
                        interactMode = 0;
                        dialogStep = 0;
                        yesNoOpen = false;
                        stepLineLoaded = false;
                        // Step 11 returns to mode 0 with dialogActive cleared, not re-armed.
                        subStep = 0;
                        roomMode = 0;
                        dialogActive = false;
                        dialogText = null;
                        return;
                    }
                    // Steps 12 to 16 alternate speakers and lead into the step 17 pause.
                    if (subStep == 12) {
                        if (dialogActive) {
                            if (dialogText == null) {
                                dialogText = new StringBuffer();
                            }
                            loadTalkText(31);
                            drawPictureScene(npcPortrait, -3, 60, screenGraphics);
                            return;
                        }
                        interactionOpen = false;
                        eventFlags[70] = false;
                        interactMode = 0;
                        dialogStep = 0;
                        yesNoOpen = false;
                        stepLineLoaded = false;
                        subStep = 13;
                        dialogActive = true;
                        dialogText = null;
                        return;
                    }
                    if (subStep == 13) {
                        if (dialogActive) {
                            if (dialogText == null) {
                                dialogText = new StringBuffer();
                            }
                            loadTalkText(32);
                            drawPictureScene(2, 100, 60, screenGraphics);
                            return;
                        }
                        interactionOpen = false;
                        eventFlags[70] = false;
                        interactMode = 0;
                        dialogStep = 0;
                        yesNoOpen = false;
                        stepLineLoaded = false;
                        subStep = 14;
                        dialogActive = true;
                        dialogText = null;
                        return;
                    }
                    if (subStep == 14) {
                        if (dialogActive) {
                            if (dialogText == null) {
                                dialogText = new StringBuffer();
                            }
                            loadTalkText(33);
                            drawPictureScene(npcPortrait, -3, 60, screenGraphics);
                            return;
                        }
                        interactionOpen = false;
                        eventFlags[70] = false;
                        interactMode = 0;
                        dialogStep = 0;
                        yesNoOpen = false;
                        stepLineLoaded = false;
                        subStep = 15;
                        dialogActive = true;
                        dialogText = null;
                        return;
                    }
                    if (subStep == 15) {
                        if (dialogActive) {
                            if (dialogText == null) {
                                dialogText = new StringBuffer();
                            }
                            loadTalkText(34);
                            drawPictureScene(2, 100, 60, screenGraphics);
                            return;
                        }
                        interactionOpen = false;
                        eventFlags[70] = false;
                        interactMode = 0;
                        dialogStep = 0;
                        yesNoOpen = false;
                        stepLineLoaded = false;
                        subStep = 16;
                        dialogActive = true;
                        dialogText = null;
                        return;
                    }
                    if (subStep == 16) {
                        if (dialogActive) {
                            if (dialogText == null) {
                                dialogText = new StringBuffer();
                            }
                            loadTalkText(35);
                            drawPictureScene(npcPortrait, -3, 60, screenGraphics);
                            return;
                        }
                        interactionOpen = false;
                        eventFlags[70] = false;
                        interactMode = 0;
                        dialogStep = 0;
                        yesNoOpen = false;
                        stepLineLoaded = false;
                        subStep = 17;
                        dialogActive = true;
                        // eventFlags[40] holds step 17 on its balloon until the flag is cleared.
                        eventFlags[40] = true;
                        dialogText = null;
                        return;
                    }
                    // While eventFlags[40] is set, only the balloon and its label are drawn each
                    // frame; after that the next frame moves to step 18.
                    if (subStep == 17) {
                        if (eventFlags[40]) {
                            // The balloon is drawn at the player's screen position shifted by +20
                            // and −20; the label sits 39 px right of and 13 px above the player's
                            // screen position.
                            drawBorderGrid(2, 6, playerX - viewX + 20, playerY - viewY - 20, screenGraphics);
                            // The clip is reset to the full 176 × 208 area so the label is not cut
                            // by an earlier clip.
                            screenGraphics.setClip(0, 0, 176, 208);
                            screenGraphics.drawString("\u5931\u53bb\u6000\u8868", playerX + 16 - viewX + 23, playerY - 20 - viewY + 7, 20);
                            return;
                        }
                        subStep = 18;
                        return;
                    }
                    // Step 18 closes the chain in menu mode (roomMode 2) and sets eventFlags[39].
                    if (subStep == 18) {
                        if (dialogActive) {
                            if (dialogText == null) {
                                dialogText = new StringBuffer();
                            }
                            loadTalkText(96);
                            drawPictureScene(2, -100, 60, screenGraphics);
                            return;
                        }
                        interactionOpen = false;
                        eventFlags[70] = false;
                        interactMode = 0;
                        dialogStep = 0;
                        yesNoOpen = false;
                        stepLineLoaded = false;
                        subStep = 0;
                        dialogActive = false;
                        roomMode = 2;
                        dialogText = null;
                        eventFlags[39] = true;
                        return;
                    }
                }
                // Mode 1 reaches here when no step returned, for example after the monologue
                // checks alone.
                break;
            case 2:
                // The menu is drawn with waitTimer forced to 50 on every frame in this mode.
                waitTimer = 50;
                drawIntroScroll(113, screenGraphics);
                return;
            case 3:
                // Item screen mode hands drawing to drawTalkMenu and returns.
                drawTalkMenu(screenGraphics, 112, 0);
                return;
            case 5:
                // Cutscene mode: the actors and markers were already skipped above, because
                // roomMode 5 hides them.
                drawInventoryScreen(screenGraphics);
                break;
            default:
                break;
        }
    }

    /*
     * Draws one room of the game on an MIDP Canvas. When needsInit is set, the first frame builds
     * the scene into bufferGraphics from tileMap and two image sheets. Every frame then draws
     * bufferImage at the camera offset, a sliding panel, the player sprite and blinking markers.
     * roomMode picks the overlay: in state 0 the player position is matched against a table of
     * interaction areas to drive a select icon, item text, pickups and a door prompt; state 9 draws
     * the passwordInput entry screen; states 1 and 2 show intro text. Progress is kept in public
     * flag and byte arrays at fixed indices, which playArchive both reads and writes, so
     * screenGraphics, bufferGraphics and those arrays must be assigned before the first call.
     *
     * All fields are public, and each fixed index in the flag and byte arrays works as a state slot;
     * its meaning comes only from where it is read and written.
     */

    public final void playArchive() {
        try {
            if (needsInit) {
                releaseImages();
                this.player.setSequence(1);
                createBuffer();
                // The room is 176 by 208, and the player starts at (144,112) with the camera at
                // the origin; the loops below read tileMap as 13 rows of 11 one-based tile numbers
                // after loadMap.
                areaWidth = 176;
                areaHeight = 208;
                this.playerX = 144;
                this.playerY = 112;
                this.roomViewX = 0;
                this.roomViewY = 0;
                loadMap(0, 1216, 13, 11, 512, 8, 2, 11, 4);
                // tileImage is loaded only when absent and is dropped at the end of setup, so it
                // is held only while the scene is built.
                if (tileImage == null) {
                    tileImage = Image.createImage("/res/pic/7.png");
                }
                // Draw 13x11 tiles at stride 16.
                for (int row = 0; row < 13; row++) {
                    for (int col = 0; col < 11; col++) {
                        bufferGraphics.setClip(col * 16, row * 16, 16, 16);
                        // Tile t sits in a sheet seven tiles wide: the sheet is shifted left by
                        // ((t-1)%7)*16 and up by ((t-1)/7)*16, so the 16x16 clip shows that tile.
                        // For t = 9 the shift is (16,16). Anchor 20 is TOP|LEFT.
                        bufferGraphics.drawImage(tileImage, (col * 16) - ((tileMap[row][col] - 1) % 7 * 16), (row * 16) - ((tileMap[row][col] - 1) / 7 * 16), 20);
                    }
                }
                for (int col = 0; col < 11; col++) {
                    bufferGraphics.setClip(col * 16, 208, 16, 16);
                    // The last map row is drawn again at y 208 with the sheet placed at 192, so
                    // each clip shows the sheet tile one row below the one that tileMap[12] names.
                    bufferGraphics.drawImage(tileImage, (col * 16) - ((tileMap[12][col] - 1) % 7 * 16), 192 - ((tileMap[12][col] - 1) / 7 * 16), 20);
                }
                // Overwrites the tile at (96,32) with the sheet tile at (80,0).
                bufferGraphics.setClip(96, 32, 16, 16);
                bufferGraphics.drawImage(tileImage, 16, 32, 20);
                tileImage = null;
                if (doorImage == null) {
                    doorImage = Image.createImage("/res/pic/9.png");
                }
                // Copies the 48x64 region at (0,64) of doorImage to (32,16), then the 16x16 region
                // at (32,128) to (80,0).
                bufferGraphics.setClip(32, 16, 48, 64);
                bufferGraphics.drawImage(doorImage, 32, -48, 20);
                bufferGraphics.setClip(80, 0, 16, 16);
                bufferGraphics.drawImage(doorImage, 48, -128, 20);
                // Nothing after setup reads tileMap.
                this.tileMap = null;
                GameAssets.sprites[10] = Image.createImage("/res/pic/10.png");
                restoreSavedPosition(1);
                this.needsInit = false;
            }
        } catch (Exception e) {
            // A failure anywhere in setup is printed with a marker and drawing goes on. needsInit
            // is cleared only after every step has succeeded, so setup runs again on the next
            // frame.
            e.printStackTrace();
            System.out.println("19");
        }
        // The white fill shows wherever the camera-shifted background doesn't cover the 176x208
        // area.
        screenGraphics.setColor(0xFFFFFF);
        screenGraphics.fillRect(0, 0, 176, 208);
        screenGraphics.drawImage(bufferImage, -this.roomViewX, -this.roomViewY, 20);
        // While eventFlags[4] is set, the panel moves one pixel every fifth frame unless flags[4]
        // holds it, and after 16 steps (80 frames) the flag is cleared. bonusFlags[1] records that
        // the slide began, so later frames put the panel straight at 16.
        if (eventFlags[4]) {
            bonusFlags[1] = true;
            if (frameTicks % 5L == 0 && !flags[4]) {
                sceneTimer++;
            }
            if (sceneTimer == 16) {
                eventFlags[4] = false;
            }
        } else if (bonusFlags[1]) {
            sceneTimer = 16;
        }
        // The panel is the 48x64 region at (0,64) of doorImage, drawn at x 96 + sceneTimer. The
        // clip is then reset so later drawing isn't cut to it.
        screenGraphics.setClip(96 + sceneTimer, 16, 48, 64);
        screenGraphics.drawImage(doorImage, 96 + sceneTimer, -48, 20);
        screenGraphics.setClip(0, 0, 176, 208);
        if (sceneTimer >= 16) {
            obstacleCells[10][0] = 7;
        }
        // With the camera at the origin, the start position (144,112) puts the sprite at
        // (152,144).
        this.player.setPosition((this.playerX - this.roomViewX) + 8, 32 + (this.playerY - this.roomViewY));
        this.player.draw();
        if (eventFlags[46]) {
            drawPickupMessage(screenGraphics, 18, 50);
        }
        // Each marker stays until its pickup below sets objectStates[22] or objectStates[10]; the
        // third marker shows only while the panel hasn't moved.
        if (objectStates[22] == 0) {
            drawBlinkCursor(screenGraphics, 54, 64, 48);
        }
        if (objectStates[10] == 0 && objectStates[12] == 0) {
            drawBlinkCursor(screenGraphics, 120, 64, 58);
        }
        if (sceneTimer == 0) {
            drawBlinkCursor(screenGraphics, 88, 16, 68);
        }
        switch (roomMode) {
            case 0:
                // interaction areas: x min, x max, y min, y max, check type, then dialog data
                short[][] hotspots = {{0x20, 0x34, 0x30, 0x34, 0x00, 'k', '1', 0x01, 0x82},
                        {0x68, 0x80, 0x30, 0x34, 0x00, 'l', '2', 0x01, 0x82},
                        {0x48, 0x54, 0x00, 0x24, 0x00, 'm', '3', 0x01, 0x82},
                        {0x90, 0x90, 0x4C, 0x64, 0x03}, // 门
                };
                // Scans the areas in order and stops at the first one that holds the player and
                // passes its check, leaving i at that index. An area whose check fails clears
                // hovering but the scan goes on, and when nothing matches i ends equal to
                // hotspots.length. For example, the player at (36,50) lies inside area 0.
                int i = 0;
                while (i < hotspots.length) {
                    if (playerX >= hotspots[i][0] && playerX <= hotspots[i][1]) {
                        if (playerY >= hotspots[i][2] && playerY <= hotspots[i][3]) {
                            // Check types 0 and 1 need isFacing(3) or isFacing(1); types 2 and 3
                            // need isFacing(5) with player.flip true or false respectively.
                            if (hotspots[i][4] == 0) {
                                if (isFacing(3)) {
                                    hovering = true;
                                    break;
                                } else {
                                    hovering = false;
                                }
                            } else if (hotspots[i][4] == 1) {
                                if (isFacing(1)) {
                                    hovering = true;
                                    break;
                                } else {
                                    hovering = false;
                                }
                            } else if (hotspots[i][4] == 2) {
                                if (isFacing(5) && player.flip) {
                                    hovering = true;
                                    break;
                                } else {
                                    hovering = false;
                                }
                            } else if (hotspots[i][4] == 3) {
                                if (isFacing(5) && !player.flip) {
                                    hovering = true;
                                    break;
                                } else {
                                    hovering = false;
                                }
                            }
                        }
                    }
                    i++;
                }
                // Once the panel has fully slid, the strip x 92..100, y 0..52 also sets hovering.
                // i still equals hotspots.length here, so the icon is drawn for this strip and
                // the check below then clears hovering.
                if (sceneTimer == 16 && playerX >= 92 && playerX <= 100 && playerY >= 0 && playerY <= 52 && isFacing(3)) {
                    hovering = true;
                }
                // The icon is hidden during an interaction, after a first pickup has set flags[3],
                // and while the pickup message shows.
                if (hovering && interactMode == 0 && !flags[3] && !eventFlags[46]) {
                    drawSelectIcon(screenGraphics);
                }
                if (i == hotspots.length) {
                    hovering = false;
                }
                if (interactMode == 0) {
                    popupCursorX = 0;
                } else if (interactMode != 0) {
                    if (interactMode == 1) {
                        drawInteractPopup(screenGraphics, 0);
                    } else if ((interactMode == 2 && interactionOpen || eventFlags[70]) && i != hotspots.length) {
                        // Area 3 has two outcomes. With objectStates[38] nonzero and
                        // achievements[3] unset, fixed text is shown through drawPictureScene.
                        // Otherwise eventFlags[35] is raised, dialog 299 is loaded and a yes/no
                        // box is drawn at (50,60).
                        if (i == 3) {
                            if (objectStates[38] != 0 && !achievements[3]) {
                                dialogActive = true;
                                if (dialogActive) {
                                    dialogText = new StringBuffer();
                                    if (dialogText.length() < 5) {
                                        dialogText.append("\u8fd9\u4e2a\u76ae\u5305\u5f88\u91cd\u8981\uff0c\u6709\u5fc5\u8981\u8c03\u67e5\u4e00\u4e0b");
                                    }
                                    drawPictureScene(2, 100, 60, screenGraphics);
                                }
                                if (!dialogActive) {
                                    interactionOpen = false;
                                    eventFlags[70] = false;
                                    interactMode = 0;
                                    dialogStep = 0;
                                    stepLineLoaded = false;
                                    subStep = 0;
                                    roomMode = 0;
                                    dialogText = null;
                                }
                            } else {
                                eventFlags[35] = true;
                                loadDialog(299, 1);
                                drawInteractPopup(screenGraphics, 0);
                                if (dialogStep >= 0) {
                                    yesNoOpen = true;
                                    drawYesNoDialog(screenGraphics, 50, 60);
                                }
                            }
                            if (objectStates[38] == 0 || achievements[3]) {
                                // Drawn at the centred x of 16 and y 140 plus textOffsetY, in
                                // exactly the cases that took the yes/no path.
                                screenGraphics.drawString("\u95e8", (screenWidth - (charCount * charWidth)) / 2, 140 + textOffsetY, 20);
                            }
                        } else {
                            // For areas 0 to 2, column 5 ('k', 'l', 'm') is the first dialog id
                            // and column 6 ('1', '2', '3') is the state and second dialog id, both
                            // used as char codes. Area 2 swaps in fixed text once the panel has
                            // moved.
                            loadDialog(hotspots[i][5], 1);
                            if (i == 2 && sceneTimer > 0) {
                                dialogText.delete(0, dialogText.length());
                                if (dialogText.length() < 3) {
                                    dialogText.append("\u4e00\u4e2a\u6f02\u4eae\u7684\u949f\u8868");
                                }
                            }
                            drawInteractPopup(screenGraphics, hotspots[i][6]);
                            // eventFlags[81] records that messageText was null before the second
                            // load. The line is drawn at x 16, y 10 + 0x82 = 140.
                            if (messageText == null) {
                                eventFlags[81] = true;
                            }
                            loadDialog(hotspots[i][6], 2);
                            screenGraphics.drawString(messageText.toString(), (screenWidth - (charCount * charWidth)) / 2, 10 + hotspots[i][8], 20);
                        }
                        // Areas 0 and 1 record the pickup in collected at the column 6 char code
                        // (49 or 50), set flags[3] on the first pickup, and consume
                        // eventFlags[70].
                        if (i == 0 || i == 1) {
                            if (eventFlags[70]) {
                                if (collected[hotspots[i][6]] == 0) {
                                    flags[3] = true;
                                }
                                collected[hotspots[i][6]] = 1;
                                eventFlags[70] = false;
                            }
                            // eventFlags[16] and eventFlags[17] make each award happen once.
                            // counts goes up, message gets fixed text, and the objectStates entry
                            // stops that area's marker.
                            if (i == 0 && !eventFlags[16]) {
                                counts[22]++;
                                message.delete(0, message.length());
                                message.append("\u83b7\u5f97\u8c61\u5f62\u6587\u5b57\u8f9e\u5178");
                                objectStates[22] = 1;
                                eventFlags[16] = true;
                            } else if (i == 1 && !eventFlags[17]) {
                                counts[10]++;
                                message.delete(0, message.length());
                                message.append("\u83b7\u5f97\u5c0f\u94a5\u5319");
                                objectStates[10] = 1;
                                eventFlags[17] = true;
                            }
                        }
                    } else if (interactMode == 3) {
                        drawInteractPopup(screenGraphics, 0);
                    }
                }
                // Shown every frame in this state, so the text stays until it is replaced.
                showMessage(message);
                break;
            case 9:
                drawBorderGrid(5, 10, 8, 10, screenGraphics);
                screenGraphics.setClip(0, 0, 176, 208);
                screenGraphics.setColor(0xFFFFFF);
                // The heading is centred for 7 characters at (176 - 112) / 2 = 32. The typed text
                // sits at (61,60) just above the eight-underscore line at (60,66), and the green
                // soft-key labels go at x 128 and x 0 on y 182.
                screenGraphics.drawString("\u8bf7\u8f93\u5165\u516b\u4f4d\u5bc6\u7801", (176 - (7 * charWidth)) / 2, 20, 20);
                screenGraphics.drawString("________", 60, 66, 20);
                screenGraphics.drawString(passwordInput.toString(), 61, 60, 20);
                screenGraphics.setClip(0, 0, 172, 208);
                screenGraphics.setColor(0xFF00);
                screenGraphics.drawString("\u786e\u5b9a", screenWidth - (3 * charWidth), screenHeight - 22, 20);
                screenGraphics.drawString(STR_CANCEL, 0, screenHeight - 22, 20);
                break;
            case 1:
                // subStep picks the text. At 200, intro text 107 shows until dialogActive goes
                // false, then roomMode moves to state 2. At -111, fixed text built here is shown.
                if (subStep == 200) {
                    if (dialogActive) {
                        loadTalkText(107);
                        drawPictureScene(2, 100, 60, screenGraphics);
                    } else {
                        roomMode = 2;
                    }
                } else if (subStep == -111) {
                    dialogText = new StringBuffer();
                    dialogText.append("\u4fdd\u9669\u7bb1\u5df2\u7ecf\u6253\u5f00");
                    drawPictureScene(2, 100, 60, screenGraphics);
                }
                break;
            case 2:
                drawIntroScroll(108, screenGraphics);
                break;
        }
        // eventFlags[35] comes from the door prompt above. Together with eventFlags[34] it
        // schedules scene 12, clears itself, sets entranceMarks[12] to 2 and calls resetLevel,
        // returning before the message below is drawn.
        if (eventFlags[35] && eventFlags[34]) {
            nextScene = 12;
            eventFlags[35] = false;
            entranceMarks[12] = 2;
            resetLevel();
            return;
        }
        // Shows the same message at (18,50) as eventFlags[46] does, drawn last so it sits over
        // every overlay.
        if (flags[5]) {
            drawPickupMessage(screenGraphics, 18, 50);
        }
    }

    /*
     * Runs one scene of a canvas game made of two linked areas, subState 7 and subState 8. Each
     * call to playWorkshop first does any pending setup: when needsInit or needsReload is set, it
     * renders the tile map and fixed overlay pieces into the off-screen buffer. It then either
     * switches area, when the player crosses a threshold while moving, or draws one frame. A frame
     * is the buffered view, a movable piece, the player, hint cursors and the hotspot interaction
     * chosen by roomMode. State is shared through public fields and the static eventFlags array, so
     * whatever sets needsInit, needsReload, movingUp or movingDown decides what the next call does.
     */

   /**
    * Called once per frame. Setup runs first, inside a catch-all handler that prints the stack
    * trace, so a failed image load or draw never stops the frame logic below. After setup, exactly
    * one of three paths runs: switch up to subState 8, switch down to subState 7, or draw and handle
    * input.
    */
   public final void playWorkshop() {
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

            // Stage 7 puts the player near the bottom of the tall map (300); any other subState
            // starts at 80, 80.
            if(this.subState == 7) {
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
            drawTileMap(0, 0, 0, 0, tileImage, bufferGraphics);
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
            this.mapWidthTiles = 11;
            this.mapHeightTiles = 26;
            this.player.setSequence(1);
            createBuffer();
            // The map is 176 × 416 pixels, taller than the screen, which is why the view is
            // clipped to 208 rows further down.
            areaWidth = 176;
            areaHeight = 416;
            // The intro (roomMode 1) starts only on the very first entry, while workshopVisits is
            // still −1, and only if flags[0] is clear.
            if(this.workshopVisits == -1 && !this.flags[0]) {
               this.dialogActive = true;
               this.roomMode = 1;
            }

            // The player fields are assigned twice in this block; the later values (20, 300)
            // together with the camera and tile values match the subState 7 branch above, so originX
            // and originY again come out as 0 and 196.
            ++this.workshopVisits;
            this.playerX = 20;
            this.playerY = 296;
            this.roomViewX = 0;
            this.roomViewY = 176;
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

            drawTileMap(0, 0, 0, 0, tileImage, bufferGraphics);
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

            // An init always ends in subState 7, whatever subState was set before.
            this.subState = 7;
         }
      } catch (Exception ex) {
         ex.printStackTrace();
         System.out.println("20");
      }

      // Walking up above y 196 in subState 7 switches to subState 8. needsReload makes the next call
      // rebuild the buffer, and clearing the image cache and overlay frees memory before that
      // load.
      if(this.playerY < 196 && this.movingUp && this.subState == 7) {
         this.movingUp = false;
         this.player.setSequence(3);
         this.stoppedUp = true;
         this.needsReload = true;
         this.clearImageCache();
         itemIconImage = null;
         this.fadeTimer = 0;
         this.subState = 8;
         System.gc();
      } else if(this.playerY > 176 && this.movingDown && this.subState == 8) {
         this.movingDown = false;
         this.player.setSequence(1);
         this.stoppedDown = true;
         this.needsReload = true;
         this.clearImageCache();
         itemIconImage = null;
         this.fadeTimer = 0;
         this.subState = 7;
         System.gc();
      } else {
         // Clears the full map area to white (0xFFFFFF) before copying the prepared background.
         screenGraphics.setColor(16777215);
         screenGraphics.fillRect(0, 0, 176, 416);
         screenGraphics.drawImage(bufferImage, 0, 0, 20);
         int baseX = (this.tileX - 1) * 16 - this.cameraX;
         int baseY = (this.tileY - 1) * 16 - this.cameraY;
         int originX = baseX + 32;
         int originY = baseY + 32;
         // The clip sits at map x 128 and y pushBlockY, while the image is offset by −32 and −144
         // from it. So the 16 × 16 source square at (32, 144) follows pushBlockY as it moves.
         screenGraphics.setClip(128 - originX, this.pushBlockY - originY, 16, 16);
         screenGraphics.drawImage(doorImage, 96 - originX, this.pushBlockY - 144 - originY, 20);
         // The piece is pushed only while event 27 is unset, the player is moving up, the player x
         // is in 128 to 142, and the player y is in (pushBlockY − 16, pushBlockY]. From its start
         // value 112 it takes four calls to reach 96.
         if(!eventFlags[27] && this.playerX < 143 && this.playerX >= 128 && this.playerX <= 144 && this.playerY + 16 <= this.pushBlockY + 16 && this.playerY + 32 >= this.pushBlockY && this.movingUp && this.playerY + 16 > this.pushBlockY) {
            if(this.pushBlockY > 96) {
               this.pushBlockY = (short)(this.pushBlockY - 4);
            } else {
               this.movingUp = false;
               this.player.setSequence(3);
               this.stoppedUp = true;
               this.player.setSequence(3);
               eventFlags[46] = true;
            }
         }

         // Everything after this point is limited to the upper 208 rows of the screen.
         screenGraphics.setClip(0, 0, 176, 208);
         this.obstacleCells[18][0] = 20;
         // Converts map coordinates to screen coordinates. In subState 7 with originY 196, a player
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

         switch(this.roomMode) {
         case 0:
            // hotspots: x range, y range, facing requirement, dialog id, item/text id, unused, text offset
            short[][] hotspots = new short[][]{{96, 112, 48, 52, 0, 96, 38, 1, 130}, {128, 144, 48, 52, 0, 97, 39, 1, 130}, {16, 32, 256, 260, 0, 98, 40, 0, 0}, {16, 64, 60, 64, 1, 99, 41, 0, 130}, {16, 64, 144, 164, 0, 100, 42, 0, 0}, {96, 144, 140, 144, 1, 101, 43, 0, 0}, {96, 128, 224, 244, 0, 102, 43, 0, 0}, {44, 52, 32, 36, 0, 106, 48, 1, 130}, {32, 36, 32, 40, 2, 103, 45, 1, 130}, {124, 128, 344, 352, 3, 104, 46, 0, 0}, {16, 32, 316, 320, 1, 105, 47, 0, 0}, {16, 64, 96, 96, 0, 99, 41, 0, 0}, {16, 64, 112, 112, 1, 100, 42, 0, 0}, {96, 144, 176, 176, 0, 101, 43, 0, 0}, {96, 144, 192, 192, 1, 102, 43, 0, 0}, {16, 24, 48, 48, 0, 103, 45, 1, 130}, {132, 144, 320, 320, 1, 104, 46, 0, 0}, {16, 20, 284, 304, 2}};
            // Marked on every phase 0 frame, not just once.
            this.collected[41] = 1;

            int spot;
            // The first row whose rectangle holds the player and whose facing test passes ends the
            // loop with spot pointing at it. Kinds: 0 needs isFacing(3), 1 needs isFacing(1), 2
            // needs isFacing(5) with flip, 3 needs isFacing(5) without flip. A match that fails its
            // test clears hovering and the scan goes on.
            for(spot = 0; spot < hotspots.length; ++spot) {
               if(this.playerX >= hotspots[spot][0] && this.playerX <= hotspots[spot][1] && this.playerY >= hotspots[spot][2] && this.playerY <= hotspots[spot][3]) {
                  if(hotspots[spot][4] == 0) {
                     if(isFacing(3)) {
                        this.hovering = true;
                        break;
                     }

                     this.hovering = false;
                  } else if(hotspots[spot][4] == 1) {
                     if(isFacing(1)) {
                        this.hovering = true;
                        break;
                     }

                     this.hovering = false;
                  } else if(hotspots[spot][4] == 2) {
                     if(isFacing(5) && this.player.flip) {
                        this.hovering = true;
                        break;
                     }

                     this.hovering = false;
                  } else if(hotspots[spot][4] == 3) {
                     if(isFacing(5) && !this.player.flip) {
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
               this.popupCursorX = 0;
            } else if(this.interactMode != 0) {
               if(this.interactMode == 1) {
                  drawInteractPopup(screenGraphics, 0);
               } else if((this.interactMode == 2 && this.interactionOpen || eventFlags[70]) && spot != hotspots.length) {
                  // The last row is the exit. Using it sets event 35, and when event 34 is also
                  // set the code after the switch moves to scene 12.
                  if(spot == hotspots.length - 1) {
                     eventFlags[35] = true;
                     loadDialog(299, 1);
                     drawInteractPopup(screenGraphics, 0);
                     if(this.dialogStep >= 0) {
                        this.yesNoOpen = true;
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

                     drawInteractPopup(screenGraphics, hotspots[spot][6]);
                     if(messageText == null) {
                        eventFlags[81] = true;
                     }

                     // Loads the item text into messageText and draws it at y 10 plus the row's
                     // last column, so 140 for rows with 130 and 10 for rows with 0.
                     loadDialog(hotspots[spot][6], 2);
                     screenGraphics.drawString(messageText.toString(), (screenWidth - this.charCount * this.charWidth) / 2, 10 + hotspots[spot][8], 20);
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
                  drawInteractPopup(screenGraphics, 0);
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
               this.loadTalkText(114);
               this.drawPictureScene(15, -300, 60, screenGraphics);
            } else {
               this.dialogStep = 0;
               this.stepLineLoaded = false;
               this.roomMode = 0;
               dialogText = null;
            }
            break;
         default:
            break;
         case 3:
            if(this.dialogActive) {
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
               this.interactionOpen = false;
               eventFlags[70] = false;
               this.interactMode = 0;
               this.dialogStep = 0;
               this.yesNoOpen = false;
               this.stepLineLoaded = false;
               this.subStep = 0;
               this.dialogActive = false;
               this.roomMode = 0;
               dialogText = null;
            }
         }

         // Both events are needed: 35 comes from using the exit hotspot, and 34 must already be
         // set. They are consumed here, so the jump to scene 12 and resetLevel happen once.
         if(eventFlags[35] && eventFlags[34]) {
            nextScene = 12;
            eventFlags[35] = false;
            this.entranceMarks[8] = 2;
            this.resetLevel();
         }

      }
   }

    /*
     * Renders one frame of a room scene on a 176x208 screen and advances a small per-room state
     * machine. The first call after needsInit is set does one-time setup: it releases old images,
     * places the player and companion, loads the map and paints the tile grid through
     * bufferGraphics. After that setup the tile data is dropped. Every frame then clears the
     * screen, draws bufferImage offset by the camera and the two characters, and then dispatches on
     * roomMode. Progress is carried between frames in eventFlags, flags and entranceMarks, and the
     * level resets once eventFlags 34 and 35 are both set.
     */

    /**
     * Called once per frame; everything after the setup block runs on every call, and roomMode
     * picks the sub-scene logic.
     */
    public final void playElderCell()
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
                opponentHp = 75;
                opponentStanding = true;
                eventFlags[48] = true;
                eventFlags[50] = true;
                npcX = 80;
                npcY = 128;
                createBuffer();
                areaWidth = 176;
                areaHeight = 208;
                playerX = 80;
                playerY = 48;
                roomViewX = 0;
                roomViewY = 0;
                loadMap(0, 1645, 13, 11, 748, 6, 2, 6, 4);
                // The sheet is loaded only when absent, and it is set back to null once the grid
                // has been painted.
                if(tileImage == null)
                    tileImage = Image.createImage("/res/pic/7.png");
                // Tile sheet is 7 tiles wide; each map cell picks its 16x16 tile by index
                for(int row = 0; row < 13; row++)
                {
                    for(int col = 0; col < 11; col++)
                    {
                        // Clipping to one 16x16 cell stops the shifted sheet from spilling into
                        // neighbouring cells.
                        bufferGraphics.setClip(col * 16, row * 16, 16, 16);
                        // Tile indices start at 1; for index 9, (9-1)%7 = 1 and (9-1)/7 = 1, so
                        // the sheet is shifted 16 left and 16 up and its second tile of the second
                        // row lands in the cell.
                        bufferGraphics.drawImage(tileImage, col * 16 + -16 * ((tileMap[row][col] - 1) % 7), row * 16 + -16 * ((tileMap[row][col] - 1) / 7), 0x14);
                    }

                }

                // Repaints row 12 of tileMap into the strip starting at y 208, using 192 as the
                // row's base for the source offset.
                for(int col = 0; col < 11; col++)
                {
                    bufferGraphics.setClip(col * 16, 208, 16, 16);
                    bufferGraphics.drawImage(tileImage, col * 16 + -16 * ((tileMap[12][col] - 1) % 7), 192 + -16 * ((tileMap[12][col] - 1) / 7), 0x14);
                }

                // After this only the painted pixels remain; both the tile array and the sheet are
                // released.
                tileMap = null;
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
        screenGraphics.setColor(0xffffff);
        screenGraphics.fillRect(0, 0, 176, 208);
        // Negative camera offsets scroll the background; anchor 0x14 is top-left in MIDP Graphics.
        screenGraphics.drawImage(bufferImage, -roomViewX, -roomViewY, 0x14);
        screenGraphics.setClip(0, 0, 176, 208);
        // The characters are not drawn here while roomMode is 4.
        if(roomMode != 4)
        {
            if(eventFlags[50])
            {
                companion.setSequence(3);
                companion.setPosition(npcX, npcY);
                companion.draw();
                screenGraphics.setColor(0xffffff);
            }
            // Converts the player from world to screen space by subtracting the camera, then
            // shifts it 8 right and 32 down.
            player.setPosition(playerX - roomViewX + 8, 32 + playerY - roomViewY);
            player.draw();
            // When the player's lower edge (playerY + 32) is above npcY, the companion is drawn
            // a second time so it overlaps the player.
            if(playerY + 32 < npcY && eventFlags[50])
            {
                companion.setSequence(3);
                companion.draw();
            }
        }
        if(eventFlags[46])
            drawPickupMessage(screenGraphics, 18, 50);
        switch(roomMode)
        {
        case 0:
            // The hotspot covers x 72..104 and y 32..36, and only at stage 3.
            if(playerX >= 72 && playerX <= 104 && playerY >= 32 && playerY <= 36 && isFacing(3))
            {
                if(hovering && interactMode == 0 && !flags[3] && !eventFlags[46])
                    drawSelectIcon(screenGraphics);
                // hovering is set after the icon check, so the icon first appears on the second
                // consecutive frame spent in the zone.
                hovering = true;
            } else
            {
                hovering = false;
            }
            if((kitchenVisits == 0 && player.flip && checkTrigger(36, 44, 256, 280, 5, 4, 0)) || (entranceIndex == 2 && eventFlags[50] && checkTrigger(44, 56, 88, 112, 3, 8, 0)) || (entranceIndex == 2 && eventFlags[50] && checkTrigger(44, 56, 88, 112, 3, 8, 0)) || (eventFlags[50] && checkTrigger(64, 80, 60, 80, 1, 7, 0)) || (entranceIndex != 2 && eventFlags[50] && checkTrigger(68, 88, 88, 112, 3, 8, 0)) || (entranceIndex == 2 && eventFlags[50] && checkTrigger(68, 88, 88, 112, 3, 8, 0)))
                drawTargetIcon(screenGraphics);
            if(interactMode == 0)
            {
                popupCursorX = 0;
                break;
            }
            if(interactMode != 0)
            {
                if(interactMode == 1)
                {
                    drawInteractPopup(screenGraphics, 0);
                    break;
                }
                // eventFlags[70] lets this branch run whatever interactMode and interactionOpen
                // are.
                if((interactMode == 2 && interactionOpen) || eventFlags[70])
                {
                    if(playerX >= 72 && playerX <= 104 && playerY >= 32 && playerY <= 36 && isFacing(3))
                    {
                        eventFlags[35] = true;
                        loadDialog(299, 1);
                        drawInteractPopup(screenGraphics, 0);
                        if(dialogStep >= 0)
                        {
                            yesNoOpen = true;
                            drawYesNoDialog(screenGraphics, 50, 60);
                        }
                        // Centred horizontally: with the defaults, (176 - 9*16) / 2 = 16.
                        screenGraphics.drawString("\u95E8", (screenWidth - charCount * charWidth) / 2, 140 + textOffsetY, 0x14);
                    }
                    break;
                }
                if(interactMode == 3)
                    drawInteractPopup(screenGraphics, 0);
            }
            break;

        case 1:
            // When dialogActive is false, the dialog fields are reset, dialogText is freed and
            // control returns to phase 0.
            if(dialogActive)
            {
                if(dialogText == null)
                    dialogText = new StringBuffer();
                loadTalkText(38);
                drawPictureScene(9, -3, 60, screenGraphics);
            } else
            {
                dialogStep = 0;
                stepLineLoaded = false;
                dialogActive = false;
                roomMode = 0;
                dialogText = null;
            }
            break;

        case 3:
            drawTalkMenu(screenGraphics, 112, 0);
            break;

        case 4:
            // -300 works as a marker: once it is set below, each later frame only calls showSpeech
            // and returns, which also skips the reset check at the end.
            if(subStep == -300)
            {
                showSpeech(1, 9);
                return;
            }
            opponentStrength = 2;
            paintBattle(screenGraphics, 9, -3, 120, opponentHp, 10, opponentGauge);
            // Nothing changes when both playerStanding and opponentStanding are true.
            if(!playerStanding || !opponentStanding)
            {
                fightActive = false;
                if(!playerStanding)
                {
                    // Counts frames while playerStanding is clear; on the 16th frame the failure
                    // path is entered.
                    sceneTimer++;
                    if(sceneTimer > 15)
                    {
                        fightActive = false;
                        subStep = -300;
                        dialogActive = true;
                    }
                    break;
                }
                // The player won (playerStanding set, opponentStanding clear): attackBoost goes up,
                // the companion is hidden and the pickup message is enabled.
                attackBoost++;
                loopAnimations = true;
                roomMode = 0;
                eventFlags[50] = false;
                eventFlags[46] = true;
            }
            break;

        case 5:
            drawInventoryScreen(screenGraphics);
            break;

        default:
            break;
        }
        // Runs after every phase except the early return in phase 4.
        if(eventFlags[35] && eventFlags[34])
        {
            nextScene = 12;
            eventFlags[35] = false;
            entranceMarks[entranceIndex] = 2;
            resetLevel();
            return;
        }
    }

    /*
     * Draws and steers one room of the game, one frame per call. playInterrogationRoom first bakes
     * the room's tiles, a door graphic and a wall block into an off-screen buffer once. It then
     * repaints the screen from the background image, the player, markers and whatever mode roomMode
     * selects: free walking with hotspots, a paged cutscene, a scrolling text, a timed bar scene or
     * a six-digit code lock. Almost all state is public and much of it is static and indexed
     * (eventFlags, objectStates, counts, collected), so other code moves the room on by changing
     * fields such as needsInit, dialogActive, interactMode or opponentStanding between frames. Both
     * exits set nextScene and then call resetLevel.
     *
     * Holds the room's state in public fields that playInterrogationRoom reads and changes every frame.
     */

    /**
     * Runs once per frame. It performs the deferred init if needed, then draws the frame and
     * advances the active mode. It may call resetLevel, and it returns early in two places.
     */
    public final void playInterrogationRoom()
    {
        try
        {
            if (needsInit)
            {
                // Any exception in this block skips needsInit = false, so the next call runs the
                // whole block again, including interrogationVisits++.
                player.setSequence(1);
                createBuffer();
                areaWidth = 176;
                areaHeight = 208;
                // With interrogationVisits at -1 (never entered) and with any later value, the same
                // spawn is used: player at (80, 104), camera at (0, 0), flags 50 and 48 cleared.
                switch (interrogationVisits)
                {
                    case -1:
                        playerX = 80;
                        playerY = 104;
                        roomViewX = 0;
                        roomViewY = 0;
                        player.setSequence(1);
                        eventFlags[50] = false;
                        eventFlags[48] = false;
                        break;

                    default:
                        break;
                }
                if (interrogationVisits > -1)
                {
                    playerX = 80;
                    playerY = 104;
                    roomViewX = 0;
                    roomViewY = 0;
                    player.setSequence(1);
                    eventFlags[50] = false;
                    eventFlags[48] = false;
                }
                // The first entry takes interrogationVisits from -1 to 0, which selects the long
                // first-visit cutscene; later entries make it positive.
                interrogationVisits++;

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
                tileMap = null;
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
                restoreSavedPosition(1);
                needsInit = false;
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
            System.out.println("23");
        }

        // Clears the whole 176 x 208 frame in white each call, so nothing from the last frame
        // carries over.
        screenGraphics.setColor(0xffffff);
        screenGraphics.fillRect(0, 0, 176, 208);

        if (interrogationVisits >= 0 && roomMode != 5)
        {
            screenGraphics.drawImage(bufferImage, -roomViewX, -roomViewY, 20);
            if (roomMode != 4)
            {
                // The player is offset to screen space plus (8, 32); the spawn at (80, 104) with
                // camera (0, 0) draws at (88, 136).
                player.setPosition((playerX - roomViewX) + 8, 32 + playerY - roomViewY);
                player.draw();
            }
        }

        // These markers show only on the first visit and only while no cutscene page is open.
        if (interrogationVisits == 0 && !dialogActive)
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
        if (!eventFlags[46] && roomMode == 0 && eventFlags[11])
        {
            eventFlags[11] = false;
            roomMode = 1;
            companion.setPosition(144, 136);
            companion.setSequence(5);
            companion.flip = true;
            dialogActive = true;
        }

        // On later visits, once opponentStanding is set, the companion is drawn and the bar is
        // reset to length 75, phase 0 on each such frame.
        if (roomMode == 1 && interrogationVisits > 0 && opponentStanding)
        {
            companion.draw();
            opponentHp = 75;
            opponentStanding = true;
            opponentGauge = 0;
        }
        if (flags[5])
            drawPickupMessage(screenGraphics, 18, 50);
        switch (roomMode)
        {
        case 0:
            // Five hotspots, each a box on playerX and playerY plus an isFacing check. Some also
            // need a facing (player.flip) or a visit count. Example: on the first visit, (20, 40)
            // falls in the top-left box if isFacing(3) holds.
            if ((interrogationVisits == 0 && playerX >= 16 && playerX <= 32 && playerY >= 32 && playerY <= 44 && isFacing(3))
                    || (interrogationVisits == 0 && playerX >= 112 && playerX <= 128 && playerY >= 32 && playerY <= 36 && isFacing(3))
                    || (player.flip && playerX >= 32 && playerX <= 36 && playerY >= 104 && playerY <= 120 && isFacing(5))
                    || (playerX >= 32 && playerX <= 40 && playerY >= 124 && playerY <= 128 && isFacing(1))
                    || (interrogationVisits > 0 && !player.flip && playerX >= 140 && playerX <= 144 && playerY >= 108 && playerY <= 136 && isFacing(5)))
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
                popupCursorX = 0;
            } else
            if (interactMode != 0)
            {
                if (interactMode == 1)
                {
                    drawInteractPopup(screenGraphics, 0);
                } else
                if ((interactMode == 2 && interactionOpen) || eventFlags[70])
                {
                    // First use of the top-left hotspot: marks collected[29], shows dialog 84 and
                    // sets eventFlags[37]. On the same frame the next check then draws the code
                    // view too.
                    if ((!eventFlags[37] && playerX >= 16 && playerX <= 32 && playerY >= 32 && playerY <= 44 && isFacing(3)))
                    {
                        collected[29] = 1;
                        loadDialog(84, 1);
                        drawInteractPopup(screenGraphics, 29);
                        // eventFlags[81] records that messageText was still null before the
                        // loadDialog call that follows.
                        if (messageText == null)
                            eventFlags[81] = true;
                        loadDialog(29, 2);
                        // Centred at x 16 with the default charCount and charWidth, at y 140 +
                        // textOffsetY.
                        screenGraphics.drawString(messageText.toString(), (screenWidth - charCount * charWidth) / 2, 140 + textOffsetY, 20);
                        // interactionOpen can only be false here when the branch was entered
                        // through eventFlags[70].
                        if (!interactionOpen)
                        {
                            eventFlags[37] = true;
                            interactionOpen = true;
                            interactMode = 2;
                        }
                    }
                    // Once eventFlags[37] is set, this hotspot shows two digit grids with fixed
                    // values (4, 4, 1 and 3, 1, 3) and a label in the bottom-left corner.
                    if ((eventFlags[37] && playerX >= 16 && playerX <= 32 && playerY >= 32 && playerY <= 44 && isFacing(3)))
                    {
                        drawBorderGrid(5, 9, 16, 16, screenGraphics);
                        drawWallBlock(screenGraphics, 56, 20, 4, 4, 1);
                        drawBorderGrid(5, 9, 16, 112, screenGraphics);
                        drawWallBlock(screenGraphics, 56, 116, 3, 1, 3);
                        screenGraphics.drawString(STR_CANCEL, 0, screenHeight - 22, 20);
                    } else
                    if (playerX >= 112 && playerX <= 128 && playerY >= 32 && playerY <= 36 && isFacing(3))
                    {
                        loadDialog(87, 1);
                        drawInteractPopup(screenGraphics, 29);
                        if (messageText == null)
                            eventFlags[81] = true;
                        loadDialog(29, 2);
                        screenGraphics.drawString(messageText.toString(), (screenWidth - charCount * charWidth) / 2, 140 + textOffsetY, 20);
                        // Shows the yes/no box whenever dialogStep is not negative; the cutscene
                        // resets it to 0 at every page change.
                        if (dialogStep >= 0)
                        {
                            yesNoOpen = true;
                            drawYesNoDialog(screenGraphics, 50, 60);
                        }
                    } else
                    if (eventFlags[1] && player.flip && playerX >= 32 && playerX <= 36 && playerY >= 104 && playerY <= 120 && isFacing(5))
                    {
                        // The dialog id depends on visit and eventFlags[0]. The drawing below runs
                        // for both branches, so after dialog 86 the text is drawn a second time at
                        // the same place.
                        if (interrogationVisits > 0 && eventFlags[0])
                        {
                            loadDialog(86, 1);
                            drawInteractPopup(screenGraphics, 27);
                            if (messageText == null)
                                eventFlags[81] = true;
                            loadDialog(27, 2);
                            screenGraphics.drawString(messageText.toString(), (screenWidth - charCount * charWidth) / 2, 10, 20);
                        } else
                        {
                            loadDialog(129, 1);
                        }
                        drawInteractPopup(screenGraphics, 27);
                        if (messageText == null)
                            eventFlags[81] = true;
                        loadDialog(27, 2);
                        screenGraphics.drawString(messageText.toString(), (screenWidth - charCount * charWidth) / 2, 10, 20);
                        // The yes/no box is offered only until eventFlags[0] is set.
                        if (dialogStep >= 0 && !eventFlags[0])
                        {
                            yesNoOpen = true;
                            drawYesNoDialog(screenGraphics, 50, 60);
                        }
                    } else
                    if (player.flip && playerX >= 32 && playerX <= 36 && playerY >= 104 && playerY <= 120 && isFacing(5))
                    {
                        loadDialog(85, 1);
                        drawInteractPopup(screenGraphics, 27);
                        if (messageText == null)
                            eventFlags[81] = true;
                        loadDialog(27, 2);
                        screenGraphics.drawString(messageText.toString(), (screenWidth - charCount * charWidth) / 2, 10, 20);
                    } else
                    if (playerX >= 32 && playerX <= 40 && playerY >= 124 && playerY <= 128 && isFacing(1))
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
                        drawInteractPopup(screenGraphics, 25);
                        if (messageText == null)
                            eventFlags[81] = true;
                        loadDialog(25, 2);
                        screenGraphics.drawString(messageText.toString(), (screenWidth - charCount * charWidth) / 2, 10, 20);
                    } else
                    if (interrogationVisits > 0 && !player.flip && playerX >= 140 && playerX <= 144 && playerY >= 108 && playerY <= 136 && isFacing(5))
                    {
                        // Marks that the door hotspot was used. Together with eventFlags[34], this
                        // sends the room to scene 12 at the end of this call.
                        eventFlags[35] = true;
                        loadDialog(299, 1);
                        drawInteractPopup(screenGraphics, 0);
                        if (dialogStep >= 0)
                        {
                            yesNoOpen = true;
                            drawYesNoDialog(screenGraphics, 50, 60);
                        }
                        screenGraphics.drawString("\u95E8", (screenWidth - charCount * charWidth) / 2, 10, 20);
                    }
                } else
                if (interactMode == 3)
                    drawInteractPopup(screenGraphics, 0);
            }
            // Draws the shared message buffer on every free-walking frame, whichever branch ran.
            showMessage(message);
            break;

        case 1:
            // On later visits: pages 0 → 1 → 2 (texts 64, 65, 66), then mode 4 with the bar reset.
            // Page 5 is entered from mode 4 and leaves the room.
            if (interrogationVisits > 0)
                if (subStep == 0)
                {
                    if (dialogActive)
                    {
                        if (dialogText == null)
                            dialogText = new StringBuffer();
                        loadTalkText(64);
                        drawPictureScene(7, -3, 60, screenGraphics);
                    } else
                    {
                        // Each page end resets the interaction fields, moves subStep on and
                        // reopens dialogActive for the next page. dialogText = null forces a fresh
                        // buffer.
                        interactionOpen = false;
                        eventFlags[70] = false;
                        interactMode = 0;
                        dialogStep = 0;
                        yesNoOpen = false;
                        stepLineLoaded = false;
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
                        loadTalkText(65);
                        drawPictureScene(2, 100, 60, screenGraphics);
                    } else
                    {
                        interactionOpen = false;
                        eventFlags[70] = false;
                        interactMode = 0;
                        dialogStep = 0;
                        yesNoOpen = false;
                        stepLineLoaded = false;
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
                        interactionOpen = false;
                        eventFlags[70] = false;
                        interactMode = 0;
                        dialogStep = 0;
                        yesNoOpen = false;
                        stepLineLoaded = false;
                        subStep = 0;
                        dialogActive = false;
                        roomMode = 1;
                        dialogText = null;
                        nextScene = 1;
                        resetLevel();
                        return;
                    }
                    if (dialogText == null)
                        dialogText = new StringBuffer();
                    loadTalkText(102);
                    drawPictureScene(2, 100, 60, screenGraphics);
                } else
                if (subStep == 2)
                {
                    if (dialogActive)
                    {
                        if (dialogText == null)
                            dialogText = new StringBuffer();
                        loadTalkText(66);
                        drawPictureScene(7, -3, 60, screenGraphics);
                    } else
                    {
                        interactionOpen = false;
                        eventFlags[70] = false;
                        interactMode = 0;
                        dialogStep = 0;
                        yesNoOpen = false;
                        stepLineLoaded = false;
                        subStep = 0;
                        dialogActive = false;
                        // Hands over to the bar scene: the companion faces the other way and the
                        // bar restarts at length 75, phase 0.
                        roomMode = 4;
                        companion.flip = false;
                        opponentGauge = 0;
                        opponentHp = 75;
                        dialogText = null;
                        fightActive = true;
                    }
                }
            // First visit: pages 0-6 show texts 45-51, alternating picture 6 at x -3 and picture 2
            // at x 100. Page 6 then switches to mode 2.
            if (interrogationVisits == 0)
                if (subStep == 0)
                {
                    if (dialogActive)
                    {
                        if (dialogText == null)
                            dialogText = new StringBuffer();
                        loadTalkText(45);
                        drawPictureScene(6, -3, 60, screenGraphics);
                    } else
                    {
                        interactionOpen = false;
                        eventFlags[70] = false;
                        interactMode = 0;
                        dialogStep = 0;
                        yesNoOpen = false;
                        stepLineLoaded = false;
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
                        loadTalkText(46);
                        drawPictureScene(2, 100, 60, screenGraphics);
                    } else
                    {
                        interactionOpen = false;
                        eventFlags[70] = false;
                        interactMode = 0;
                        dialogStep = 0;
                        yesNoOpen = false;
                        stepLineLoaded = false;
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
                        loadTalkText(47);
                        drawPictureScene(6, -3, 60, screenGraphics);
                    } else
                    {
                        interactionOpen = false;
                        eventFlags[70] = false;
                        interactMode = 0;
                        dialogStep = 0;
                        yesNoOpen = false;
                        stepLineLoaded = false;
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
                        loadTalkText(48);
                        drawPictureScene(2, 100, 60, screenGraphics);
                    } else
                    {
                        interactionOpen = false;
                        eventFlags[70] = false;
                        interactMode = 0;
                        dialogStep = 0;
                        yesNoOpen = false;
                        stepLineLoaded = false;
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
                        loadTalkText(49);
                        drawPictureScene(6, -3, 60, screenGraphics);
                    } else
                    {
                        interactionOpen = false;
                        eventFlags[70] = false;
                        interactMode = 0;
                        dialogStep = 0;
                        yesNoOpen = false;
                        stepLineLoaded = false;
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
                        loadTalkText(50);
                        drawPictureScene(2, 100, 60, screenGraphics);
                    } else
                    {
                        interactionOpen = false;
                        eventFlags[70] = false;
                        interactMode = 0;
                        dialogStep = 0;
                        yesNoOpen = false;
                        stepLineLoaded = false;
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
                        loadTalkText(51);
                        drawPictureScene(6, -3, 60, screenGraphics);
                    } else
                    {
                        interactionOpen = false;
                        eventFlags[70] = false;
                        interactMode = 0;
                        dialogStep = 0;
                        yesNoOpen = false;
                        stepLineLoaded = false;
                        subStep = 0;
                        dialogActive = false;
                        // Ends the first-visit cutscene and starts the scroll with waitTimer at
                        // 176.
                        roomMode = 2;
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
            opponentStrength = 3;
            paintBattle(screenGraphics, 7, -3, 120, opponentHp, 10, opponentGauge);
            // Starting from sceneTimer 0 with both flags false, the two increments reach 17 at the
            // first check of the ninth frame. subStep then becomes -300 before the >20 check below
            // can fire.
            if (!playerStanding)
            {
                sceneTimer++;
                if (sceneTimer > 15)
                {
                    subStep = -300;
                    dialogActive = true;
                    fightActive = false;
                }
            }
            // Resets the counts and states at index 13 and marks index 37 as done, which hides the
            // marker at (40, 175).
            if (!opponentStanding)
            {
                counts[13] = 0;
                objectStates[13] = 0;
                objectStates[37] = 1;
                counts[37] = 1;
                // Checked before the increment. With only this block counting from 0, the jump
                // back to page 5 of the cutscene happens on the 22nd frame.
                if (sceneTimer > 20)
                {
                    roomMode = 1;
                    fightActive = false;
                    eventFlags[48] = false;
                    loopAnimations = true;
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
            // The selected row gets a 16 x 64 highlight at (lockCursorX, lockCursorY) and four
            // arrows. The clip is reset to the full screen first so the arrows are not cut off.
            if (lockRow == 0)
            {
                screenGraphics.setClip(0, 0, 176, 208);
                screenGraphics.setColor(0xffff);
                screenGraphics.fillRect(lockCursorX, lockCursorY, 16, 64);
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
            if (lockRow == 1)
            {
                screenGraphics.setClip(0, 0, 176, 208);
                screenGraphics.setColor(0xffff);
                screenGraphics.fillRect(lockCursorX, lockCursorY, 16, 64);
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
        if (roomMode == 9)
        {
            screenGraphics.setClip(0, 0, 172, 208);
            screenGraphics.setColor(65280);
            screenGraphics.drawString("\u786E\u5B9A", screenWidth - 3 * charWidth, screenHeight - 22, 20);
            screenGraphics.drawString(STR_CANCEL, 0, screenHeight - 22, 20);
        }
        // Leaves red as the current colour for whatever draws after this call.
        screenGraphics.setColor(0xff0000);
        // Fires only once both flags are set. Clearing eventFlags[35] keeps it from firing again
        // before resetLevel changes scene.
        if (eventFlags[35] && eventFlags[34])
        {
            nextScene = 12;
            eventFlags[35] = false;
            entranceMarks[13] = 2;
            resetLevel();
        }
    }

    /*
     * Draws one game room every frame and runs the player's actions inside it. On the first frame,
     * `needsInit` makes `playDarkRoom` reset the scene, place the player, and build the room
     * background from a tile map and a door image. After that it loads a sprite and clears the
     * flag. Every frame then draws the background, the player, markers and hints. Next it runs the
     * part of the room logic picked by `roomMode`: free movement with examine zones, a cutscene
     * chain, or an opening dialog sequence. The shared `eventFlags`, `bonusFlags`, `objectStates`
     * and `collected` arrays both choose which texts appear and record what the player has done.
     *
     * Runs one room of the game on the device display: builds its background once, then draws and
     * updates it each frame.
     */

    /**
     * Renders one frame of the room. When `needsInit` is set, it first builds the room. It then
     * draws the room, its markers and hints, and runs the logic for the current `roomMode`. It
     * can end early through `resetLevel` when the room is left.
     */
    public final void playDarkRoom() {
        // Any exception in the load leaves `needsInit` true, so the whole load is retried on the
        // next frame, and the drawing below still runs.
        try {
            if (needsInit) {
                // First frame in this room: build the background and load its images
                createBuffer();
                // Gives the player a fixed frame each time the room is entered.
                player.setSequence(3);
                // The first load moves this from -1 to 0; every later load moves it above 0.
                darkRoomVisits++;
                System.out.println("123123123");
                // Images and caches are freed before the tile sheet and door image are loaded,
                // which limits peak memory on the device.
                releaseImages();
                clearImageCache();
                System.out.println("123123789123");
                areaWidth = 176;
                areaHeight = 208;
                playerX = 80;
                playerY = 144;
                // The alternate start at (52, 32) is used once: `startPositionSet` stops later
                // loads from taking it again, and they fall back to (80, 144).
                if (eventFlags[14] && !startPositionSet) {
                    startPositionSet = true;
                    playerX = 52;
                    playerY = 32;
                }
                roomViewX = 0;
                roomViewY = 0;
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
                        bufferGraphics.setClip(col * 16, row * 16, 16, 16);
                        // Shifting the sheet negatively shows one tile inside the 16x16 clip. For
                        // example, tile 9 gives (9 - 1) % 7 = 1 and (9 - 1) / 7 = 1, so the sheet
                        // is drawn 16 pixels left and up, and its column 1, row 1 tile appears at
                        // the cell.
                        bufferGraphics.drawImage(tileImage, (tileMap[row][col] - 1) % 7 * -16 + col * 16, (tileMap[row][col] - 1) / 7 * -16 + row * 16,
                                20);
                    }
                }
                // Draws one more 16-pixel strip at y 208, below the 13 map rows, using the tile
                // numbers of the last map row.
                for (int col = 0; col < 11; col++) {
                    bufferGraphics.setClip(col * 16, 208, 16, 16);
                    bufferGraphics.drawImage(tileImage, (tileMap[12][col] - 1) % 7 * -16 + col * 16, (tileMap[12][col] - 1) / 7 * -16 + 192, 20);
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
                bufferGraphics.setClip(144, 154, 16, 22);
                bufferGraphics.drawImage(doorImage, 74, 57, 20);
                // After this, the load branch must not run again without a fresh `loadMap`,
                // because the tile loops read `tileMap`.
                tileMap = null;
                doorImage = null;
                System.gc();
                // Loading sprite 10 has its own catch, so a missing image cannot stop `restoreSavedPosition`
                // and the clearing of `needsInit` below.
                try {
                    System.out.println("987123123123");
                    GameAssets.sprites[10] = Image.createImage("/res/pic/10.png");
                } catch (Exception e) {
                    System.out.println("v600---91");
                }
                System.out.println("123123123521");
                restoreSavedPosition(1);
                // Cleared last, so only a load that got this far is treated as done.
                needsInit = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("24");
        }
        // Clears the full 176x208 area to white (0xFFFFFF) before the background is drawn. The
        // background is offset by the camera position.
        screenGraphics.setColor(16777215);
        screenGraphics.fillRect(0, 0, 176, 208);
        screenGraphics.drawImage(bufferImage, -roomViewX, -roomViewY, 20);
        screenGraphics.setColor(16711680);
        // Resets the clip left by the background drawing so that later drawing reaches the whole
        // screen.
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        if (interactMode != 3) {
            // Converts room coordinates to screen coordinates. With the camera at (0, 0), the
            // start position (80, 144) draws the player at (88, 176).
            player.setPosition(playerX - roomViewX + 8, 32 + playerY - roomViewY);
            player.draw();
        }
        // Each marker below is drawn only while its flag or item state is still unset. Its last
        // argument is passed to `drawBlinkCursor` unchanged.
        if (!eventFlags[14]) {
            drawBlinkCursor(screenGraphics, 55, 40, 58);
        }
        if (darkRoomVisits == 0) {
            drawBlinkCursor(screenGraphics, 30, 165, 68);
        }
        if (objectStates[32] == 0) {
            drawBlinkCursor(screenGraphics, 140, 30, 78);
        }
        // This marker needs both item 13 and item 37 to be in state 0; collecting either one hides
        // it.
        if (objectStates[13] == 0 && objectStates[37] == 0) {
            drawBlinkCursor(screenGraphics, 150, 175, 88);
        }
        // Shows the hint for one stretch of 30 frames after flag 14 is set. When `sceneTimer`
        // reaches 30, flag 46 is cleared and `bonusFlags[0]` stops the timer for good.
        if (eventFlags[14] && !bonusFlags[0]) {
            if (sceneTimer < 30) {
                eventFlags[46] = true;
            } else {
                eventFlags[46] = false;
                bonusFlags[0] = true;
                sceneTimer = 0;
            }
            sceneTimer++;
        }
        // Flag 46 can also be set from outside this timer. The hint is drawn on every frame that
        // it is set.
        if (eventFlags[46]) {
            drawPickupMessage(screenGraphics, 18, 50);
        }
        switch (roomMode) {
            // In the zone test below, `corridorVisits < 0` guards only the first two zones, because
            // of `&&`/`||` precedence. The other four zones are checked whatever item is held.
            case 0:
                // Is the player standing at something that can be examined?
                if (corridorVisits < 0 && (playerX > 16 && playerX < 48 && playerY + 32 < 160 && playerY + 32 > 128 && isFacing(1)
                        || playerX >= 64 && playerX <= 72 && playerY <= 144 && playerY >= 132 && isFacing(5) && player.flip)
                        || !player.flip && playerX >= 120 && playerX <= 128 && playerY >= 128 && playerY <= 144 && isFacing(5)
                        || playerX >= 108 && playerX <= 144 && playerY >= 32 && playerY <= 40 && isFacing(3)
                        || !eventFlags[14] && playerX >= 44 && playerX <= 56 && playerY >= 32 && playerY <= 40 && isFacing(3)
                        || playerX >= 68 && playerX <= 84 && playerY >= 136 && playerY <= 144 && isFacing(1)) {
                    // `hovering` is tested before it is set, so the prompt appears only from the
                    // second frame in a row spent inside a zone. It is also withheld during an
                    // action, a pending notice, or the hint.
                    if (hovering && interactMode == 0 && !flags[3] && !eventFlags[46]) {
                        drawSelectIcon(screenGraphics);
                    }
                    hovering = true;
                } else {
                    hovering = false;
                }
                // `interactMode` 0 is idle and resets the action timer. States 1 and 3 show
                // portrait 0, and state 2 with `interactionOpen` shows the text for the current
                // zone.
                if (interactMode == 0) {
                    popupCursorX = 0;
                } else if (interactMode != 0) {
                    if (interactMode == 1) {
                        drawInteractPopup(screenGraphics, 0);
                    } else if (interactionOpen && interactMode == 2) {
                        // Two sets of texts exist: one before flag 14 is set and one after. Each
                        // branch repeats the position test of its zone, but without the facing
                        // check.
                        if (!eventFlags[14]) {
                            if (playerX > 16 && playerX < 48 && playerY + 32 < 160 && playerY + 32 > 128 && isFacing(1)
                                    || playerX >= 64 && playerX <= 72 && playerY <= 144 && playerY >= 132 && isFacing(5) && player.flip) {
                                loadDialog(62, 1);
                                drawInteractPopup(screenGraphics, 4);
                                // Flag 81 is raised whenever `messageText` is still null after a
                                // `loadDialog` call.
                                if (messageText == null) {
                                    eventFlags[81] = true;
                                }
                                loadDialog(4, 2);
                                // The name line is centred: (176 - 9 * 16) / 2 puts it at x = 16.
                                // Some zones draw it at y 10 and others at 140 plus `textOffsetY`.
                                screenGraphics.drawString(messageText.toString(), (screenWidth - charCount * charWidth) / 2, 10, 20);
                                if (dialogStep > 0) {
                                    yesNoOpen = true;
                                    drawYesNoDialog(screenGraphics, 50, 60);
                                }
                            } else if (playerX >= 120 && playerX <= 128 && playerY >= 128 && playerY <= 144) {
                                loadDialog(61, 1);
                                drawInteractPopup(screenGraphics, 3);
                                if (messageText == null) {
                                    eventFlags[81] = true;
                                }
                                loadDialog(3, 2);
                                screenGraphics.drawString(messageText.toString(), (screenWidth - charCount * charWidth) / 2, 10, 20);
                            } else if (playerX >= 108 && playerX <= 144 && playerY >= 32 && playerY <= 40) {
                                loadDialog(58, 1);
                                drawInteractPopup(screenGraphics, 1);
                                if (messageText == null) {
                                    eventFlags[81] = true;
                                }
                                loadDialog(0, 2);
                                screenGraphics.drawString(messageText.toString(), (screenWidth - charCount * charWidth) / 2, 140 + textOffsetY, 20);
                            } else if (!eventFlags[14] && playerX >= 44 && playerX <= 56 && playerY >= 32 && playerY <= 40) {
                                int textShift = 0;
                                int nameShift = 0;
                                // Flag 15 switches this zone to its later texts. With the flag,
                                // text 64 is loaded, and portrait and name 5 + 43 = 48 are used in
                                // place of 5.
                                if (eventFlags[15]) {
                                    textShift = 1;
                                    nameShift = 43;
                                }
                                loadDialog(63 + textShift, 1);
                                drawInteractPopup(screenGraphics, 5 + nameShift);
                                loadDialog(5 + nameShift, 2);
                                screenGraphics.drawString(messageText.toString(), (screenWidth - charCount * charWidth) / 2, 140 + textOffsetY, 20);
                            } else if (playerX >= 68 && playerX <= 84 && playerY >= 136 && playerY <= 144) {
                                loadDialog(263, 1);
                                drawInteractPopup(screenGraphics, 0);
                                if (messageText == null) {
                                    eventFlags[81] = true;
                                }
                                screenGraphics.drawString("\u95e8", (screenWidth - charCount * charWidth) / 2, 10, 20);
                            }
                        } else if (playerX >= 120 && playerX <= 128 && playerY >= 128 && playerY <= 144) {
                            // After flag 14, this zone gives item 13. The text and portrait are
                            // shown every frame, but flags 70 and 13 limit the rewards to one
                            // grant each.
                            loadDialog(118, 1);
                            // When item 13 or 37 is in state 1, the item name buffer is refilled
                            // with a fixed name.
                            if (objectStates[13] == 1 || objectStates[37] == 1) {
                                dialogText.delete(0, dialogText.length());
                                if (dialogText.length() < 3) {
                                    dialogText.append("\u4e00\u53ea\u75f0\u76c2");
                                }
                            }
                            drawInteractPopup(screenGraphics, 3);
                            if (messageText == null) {
                                eventFlags[81] = true;
                            }
                            loadDialog(3, 2);
                            screenGraphics.drawString(messageText.toString(), (screenWidth - charCount * charWidth) / 2, 10, 20);
                            // Flag 70 marks a pending pickup: the item is added to the collected
                            // and the message is set. A notice is raised only if the item was not
                            // held before.
                            if (eventFlags[70]) {
                                if (collected[13] == 0) {
                                    flags[3] = true;
                                }
                                collected[13] = 1;
                                message.delete(0, message.length());
                                message.append("\u83b7\u5f97\u5c0f\u94a5\u5319");
                                eventFlags[70] = false;
                            }
                            // Flag 13 makes the count and state change for item 13 happen once,
                            // however many frames the dialog stays open.
                            if (!eventFlags[13]) {
                                counts[13]++;
                                objectStates[13] = 1;
                                eventFlags[13] = true;
                            }
                        } else if (eventFlags[12] && playerX >= 108 && playerX <= 144 && playerY >= 32 && playerY <= 40) {
                            // This branch is taken only once flag 12 is set, and it takes priority
                            // over the plain text for the same zone below. It gives inventory slot
                            // 1 and marks item 32 once through flag 2.
                            loadDialog(117, 1);
                            drawInteractPopup(screenGraphics, 1);
                            if (messageText == null) {
                                eventFlags[81] = true;
                            }
                            loadDialog(0, 2);
                            screenGraphics.drawString(messageText.toString(), (screenWidth - charCount * charWidth) / 2, 140 + textOffsetY, 20);
                            if (eventFlags[70]) {
                                if (collected[1] == 0) {
                                    flags[3] = true;
                                }
                                collected[1] = 1;
                                message.delete(0, message.length());
                                message.append("\u83b7\u5f97\u503c\u73ed\u8868");
                                eventFlags[70] = false;
                            }
                            if (!eventFlags[2]) {
                                counts[32]++;
                                objectStates[32] = 1;
                                eventFlags[2] = true;
                            }
                        } else if (playerX >= 108 && playerX <= 144 && playerY >= 32 && playerY <= 40) {
                            loadDialog(116, 1);
                            drawInteractPopup(screenGraphics, 1);
                            if (messageText == null) {
                                eventFlags[81] = true;
                            }
                            loadDialog(0, 2);
                            screenGraphics.drawString(messageText.toString(), (screenWidth - charCount * charWidth) / 2, 140 + textOffsetY, 20);
                        } else if (eventFlags[15] && playerX >= 44 && playerX <= 56 && playerY >= 32 && playerY <= 40) {
                            loadDialog(64, 1);
                            drawInteractPopup(screenGraphics, 6);
                            if (messageText == null) {
                                eventFlags[81] = true;
                            }
                            loadDialog(6, 2);
                            screenGraphics.drawString(messageText.toString(), (screenWidth - charCount * charWidth) / 2, 140 + textOffsetY, 20);
                        }
                        // Holding an item at the door zone sets flag 35. Once flag 34 is also set,
                        // the check at the end of the frame leaves the room.
                        if (corridorVisits >= 0 && playerX >= 68 && playerX <= 84 && playerY >= 136 && playerY <= 144) {
                            eventFlags[35] = true;
                            loadDialog(299, 1);
                            drawInteractPopup(screenGraphics, 0);
                            // The door choice opens at any `dialogStep` of 0 or more, while the
                            // zone near (50, 60) needs more than 0.
                            if (dialogStep >= 0) {
                                yesNoOpen = true;
                                drawYesNoDialog(screenGraphics, 50, 60);
                            }
                            screenGraphics.drawString("\u95e8", (screenWidth - charCount * charWidth) / 2, 10, 20);
                        }
                    } else if (interactMode == 3) {
                        // In action state 3 the player sprite is skipped and only portrait 0 is
                        // drawn.
                        drawInteractPopup(screenGraphics, 0);
                    }
                }
                // Runs every frame in free mode, whatever the action state.
                showMessage(message);
                break;
            // Cutscene chain: step 0 plays cutscene 93 and step 1 plays cutscene 111, each with a
            // delay of 50. Nothing in this method moves `eventState` forward.
            case 2:
                switch (eventState) {
                    case 0:
                        waitTimer = 50;
                        drawIntroScroll(93, screenGraphics);
                        break;
                    case 1:
                        waitTimer = 50;
                        drawIntroScroll(111, screenGraphics);
                        break;
                    // Step 2 sets the target scene and flag 50, then returns right after
                    // `resetLevel`, so the final scene check does not run on this frame.
                    case 2:
                        nextScene = 8;
                        roomMode = 0;
                        eventFlags[50] = true;
                        resetLevel();
                        return;
                    default:
                        break;
                }
                break;
            case 3:
                // Step -6 is a one-off line built from fixed text. It stays up while
                // `dialogActive` is true, then hands control back to free movement.
                if (subStep == -6) {
                    if (dialogActive) {
                        dialogText = new StringBuffer();
                        dialogText.append("\u6216\u8bb8\u6211\u5e94\u8be5\u5728\u623f\u95f4\u91cc\u4ed4\u7ec6\u8f6c\u8f6c\uff0c\u8c03\u67e5\u8c03\u67e5");
                        drawPictureScene(2, -3, 60, screenGraphics);
                        break;
                    }
                    dialogStep = 0;
                    stepLineLoaded = false;
                    subStep = 0;
                    roomMode = 0;
                    break;
                }
                // Opening dialog sequence, one step per line
                if (!stepLineLoaded) {
                    // Each step's id, style and position are set once, guarded by `stepLineLoaded`.
                    // Each line then stays open until `dialogActive` is cleared.
                    switch (subStep) {
                        case 0:
                            // Only step 0 sets `openingDialogStarted`, marking the sequence as started.
                            this.openingDialogStarted = true;
                            dialogTextId = 110;
                            dialogPicture = 2;
                            dialogX = -100;
                            dialogY = -100;
                            break;
                        case 1:
                            dialogTextId = 7;
                            dialogPicture = 6;
                            dialogX = 100;
                            dialogY = 60;
                            break;
                        case 2:
                            dialogTextId = 8;
                            dialogPicture = 2;
                            dialogX = -3;
                            dialogY = 60;
                            break;
                        case 3:
                            dialogTextId = 9;
                            dialogPicture = 6;
                            dialogX = 100;
                            dialogY = 60;
                            break;
                        case 4:
                            dialogTextId = 93;
                            dialogPicture = 2;
                            dialogX = -3;
                            dialogY = 60;
                            break;
                        default:
                            break;
                    }
                    stepLineLoaded = true;
                    dialogActive = true;
                }
                // While a line is open, choices are hidden and the same dialog is opened and drawn
                // again on every frame.
                if (dialogActive) {
                    yesNoOpen = false;
                    loadTalkText(dialogTextId);
                    drawPictureScene(dialogPicture, dialogX, dialogY, screenGraphics);
                    break;
                }
                // Once the line is closed, the step state is reset so the next step loads its own
                // parameters on the next frame.
                dialogStep = 0;
                stepLineLoaded = false;
                if (subStep != 4) {
                    subStep++;
                    break;
                }
                // After step 4 the sequence moves to the cutscene chain. It starts at
                // `eventState` 1, so cutscene 93 is skipped and 111 plays next.
                subStep = 0;
                dialogActive = false;
                roomMode = 2;
                eventState = 1;
                break;
            default:
                break;
        }
        // Leaving the room needs flags 35 and 34 together. Flag 35 is cleared before the switch,
        // so the room is not left a second time on a later frame.
        if (eventFlags[35] && eventFlags[34]) {
            nextScene = 12;
            eventFlags[35] = false;
            entranceMarks[6] = 2;
            resetLevel();
            return;
        }
    }

    /*
     * Draws one scene and runs its per-frame logic. On the first paint after needsInit is set, it
     * bakes a tile map and door-sheet pieces into the off-screen bufferImage. Every later call
     * draws that image and then the moving props (a sliding barrier and a ceiling panel), the
     * player, markers and a state machine keyed on roomMode. Phase 0 handles hotspots and the
     * dialogs chosen by interactMode. Phase 9 is a timed digging minigame, and phase 6 plays the
     * cutscene for its outcome before handing off to phase 2. Static fields (eventFlags,
     * dialogText, messageText, images and Graphics targets) are shared, and screenGraphics must be
     * set before any paint.
     */

    /**
     * Paints one frame. It returns early only once the other-outcome cutscene reaches its speech
     * stage, and that return skips the scene-change check at the end.
     */
    public final void playStorageRoom() {
        try {
            // One-time build: reset the timer and player position, load the map, then bake
            // everything static into bufferImage so each later frame needs one drawImage.
            if (needsInit) {
                releaseImages();
                this.waitTimer = 52;
                createBuffer();
                this.minutesLeft = 1;
                this.secondsLeft = 30;
                this.digProgress = 0;
                this.alarmLevel = 0;
                areaWidth = 176;
                areaHeight = 208;
                this.playerX = 64;
                this.playerY = 144;
                this.roomViewX = 0;
                this.roomViewY = 0;
                loadMap(2, 2217, 13, 11, 980, 8, 2, 9, 4);
                // The whole buffer is cleared to black first, so any area the tiles do not cover
                // stays black.
                bufferGraphics.setClip(0, 0, bufferImage.getWidth(), bufferImage.getHeight());
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(0, 0, bufferImage.getWidth(), bufferImage.getHeight());
                // The sheet is loaded only if absent and released after baking, so it holds memory
                // only during the build.
                if (tileImage == null) {
                    tileImage = Image.createImage("/res/pic/7.png");
                }
                // render the tile map into the off-screen background
                for (int row = 0; row < 13; ++row) {
                    for (int col = 0; col < 11; ++col) {
                        // Each cell is clipped to 16x16 and the sheet is shifted so the wanted
                        // tile lands in it: tile v comes from sheet column (v-1)%7 and row
                        // (v-1)/7, so v = 9 gives column 1, row 1. Anchor 20 is TOP|LEFT.
                        bufferGraphics.setClip(col * 16, row * 16, 16, 16);
                        bufferGraphics.drawImage(tileImage, (tileMap[row][col] - 1) % 7 * -16 + col * 16, (tileMap[row][col] - 1) / 7 * -16 + row * 16, 20);
                    }
                }
                // the last map row is repeated one tile lower
                for (int col = 0; col < 11; ++col) {
                    // The clip is one row below row 12 while the sheet keeps row 12's origin at
                    // 192, so each cell shows the sheet tile directly beneath that row's tile; for
                    // v = 3 that is sheet row 1, column 2.
                    bufferGraphics.setClip(col * 16, 208, 16, 16);
                    bufferGraphics.drawImage(tileImage, (tileMap[12][col] - 1) % 7 * -16 + col * 16, (tileMap[12][col] - 1) / 7 * -16 + 192, 20);
                }
                // The next build calls loadMap again before the map is read.
                this.tileMap = null;
                tileImage = null;
                if (doorImage == null) {
                    doorImage = Image.createImage("/res/pic/9.png");
                }
                // Each clip chooses a target window and the negative image offset chooses the
                // source: clip (16,16) with the image at (-80,-48) copies the sheet area starting
                // at (96,64).
                bufferGraphics.setClip(16, 16, 16, 32);
                bufferGraphics.drawImage(doorImage, -80, -48, 20);
                bufferGraphics.setClip(16, 32, 16, 32);
                bufferGraphics.drawImage(doorImage, -80, -32, 20);
                bufferGraphics.setClip(32, 32, 16, 32);
                bufferGraphics.drawImage(doorImage, -64, -32, 20);
                bufferGraphics.setClip(64, 39, 15, 25);
                bufferGraphics.drawImage(doorImage, 15, -80, 20);
                bufferGraphics.setClip(80, 39, 15, 25);
                bufferGraphics.drawImage(doorImage, 31, -80, 20);
                bufferGraphics.setClip(64, 55, 15, 25);
                bufferGraphics.drawImage(doorImage, 15, -64, 20);
                bufferGraphics.setClip(64, 71, 15, 25);
                bufferGraphics.drawImage(doorImage, 15, -48, 20);
                bufferGraphics.setClip(112, 39, 15, 25);
                bufferGraphics.drawImage(doorImage, 63, -80, 20);
                bufferGraphics.setClip(96, 48, 16, 16);
                bufferGraphics.drawImage(doorImage, 64, -96, 20);
                bufferGraphics.setClip(96, 96, 16, 16);
                bufferGraphics.drawImage(doorImage, 64, -48, 20);
                GameAssets.sprites[10] = Image.createImage("/res/pic/10.png");
                this.player.setSequence(3);
                restoreSavedPosition(1);
                // Cleared last, so an exception during the build leaves needsInit set and the
                // build runs again on the next paint.
                this.needsInit = false;
            }
        } catch (Exception ex) {
            // Build failures are only logged; the frame is still painted with whatever was built.
            ex.printStackTrace();
            System.out.println("25");
        }

        this.screenGraphics.setColor(16777215);
        this.screenGraphics.fillRect(0, 0, 176, 208);
        if (this.savePromptOpen) {
            // While savePromptOpen is set, only drawSaveDialog runs and the scene logic is frozen.
            this.drawSaveDialog();
        } else {
            // Ceiling push: the player is in x 16..32, overlaps the panel vertically (playerY <
            // barrierY < playerY + 32) and is moving down; the panel drops 4 px per frame and stops
            // once barrierY is 112 or more.
            if (this.playerX >= 16 && this.playerX <= 32 && this.playerY + 32 > this.barrierY && this.playerY < this.barrierY && this.movingDown) {
                if (this.barrierY < 112) {
                    this.barrierY += 4;
                }
            } else if (!eventFlags[31] && this.playerY >= 48 && this.playerY <= 52 && this.playerX <= this.barrierX + 16 && this.playerX + 16 >= this.barrierX + 16 && this.movingLeft) {
                // Barrier push, while eventFlags[31] is clear: the player is in the 48..52 row
                // band, the barrier's right edge (barrierX + 16) lies within the player's 16 px
                // span, and the player is moving left. At 80 the push ends, the player switches to
                // sequence 5 and eventFlags[46] records the opening.
                if (this.barrierX > 80) {
                    this.barrierX -= 4;
                } else {
                    this.movingLeft = false;
                    this.player.setSequence(5);
                    this.stoppedLeft = true;
                    eventFlags[46] = true;
                }
            }
            // These table entries are rewritten on every frame, so other values set for them do
            // not last while this scene paints.
            this.obstacleSizes[6][0] = 16;
            this.obstacleSizes[6][1] = 48;
            this.obstacleCells[7][0] = 4;
            this.obstacleCells[7][1] = 2;
            this.obstacleCells[7][2] = 6;
            this.obstacleCells[7][3] = 1;
            this.obstacleSizes[7][0] = 16;
            this.obstacleSizes[7][1] = 16;
            this.obstacleCells[8][0] = 6;
            this.obstacleCells[8][1] = 6;
            this.obstacleCells[8][2] = 7;
            this.obstacleCells[8][3] = 1;
            this.screenGraphics.drawImage(bufferImage, -this.roomViewX, -this.roomViewY, 20);
            try {
                // Reloaded if null, because this frame draws the moving props from it.
                if (doorImage == null) {
                    doorImage = Image.createImage("/res/pic/9.png");
                }
            } catch (Exception ex) {
                System.out.println("v600---1");
            }

            // The image origin follows barrierX, so the 16x16 source window stays fixed at sheet
            // (32,144) while the piece slides; for example, barrierX 100 puts the image at x 68.
            this.screenGraphics.setClip(this.barrierX, 64, 16, 16);
            this.screenGraphics.drawImage(doorImage, this.barrierX - 32, -80, 20);
            this.screenGraphics.setClip(80, 71, 15, 25);
            this.screenGraphics.drawImage(doorImage, 31, -48, 20);
            // Clip and image both track barrierY, so the 31x65 source at sheet (65,119) moves as one
            // panel.
            this.screenGraphics.setClip(16, this.barrierY, 31, 65);
            this.screenGraphics.drawImage(doorImage, -49, this.barrierY - 119, 20);
            this.screenGraphics.setClip(0, 0, 176, 208);
            if (eventFlags[46] && !eventFlags[31]) {
                this.drawPickupMessage(this.screenGraphics, 18, 50);
            }

            // World to screen: subtract the scroll, then shift 8 px right and 32 px down.
            this.player.setPosition(this.playerX - this.roomViewX + 8, 32 + this.playerY - this.roomViewY);
            // The player is hidden during the minigame (roomMode 9), and from frame 32 of the
            // full-progress cutscene, which then positions and draws the sprite itself.
            if (this.roomMode != 9 && (this.roomMode != 6 || this.digProgress != 60 || this.alarmLevel >= 60 || this.sceneTimer < 32)) {
                player.draw();
            }

            // When the player is above the panel's top edge, the panel is drawn again over the
            // sprite so the player appears behind it.
            if (this.playerY < this.barrierY) {
                this.screenGraphics.setClip(16, this.barrierY, 31, 65);
                this.screenGraphics.drawImage(doorImage, -49, this.barrierY - 119, 20);
                this.screenGraphics.setClip(0, 0, 176, 208);
            }

            this.screenGraphics.setClip(0, 0, 176, 208);
            if (this.roomMode == 9) {
                this.playerActionSprite.draw();
            }

            if (this.roomMode != 9) {
                this.drawBlinkCursor(this.screenGraphics, 8, 120, 48);
            }

            // This marker shows only while objectStates[41] is 0 and eventFlags[29] is clear; the
            // next one uses objectStates[20] and eventFlags[9] in the same way.
            if (objectStates[41] == 0 && !eventFlags[29]) {
                this.drawBlinkCursor(this.screenGraphics, 104, 78, 58);
            }

            if (objectStates[20] == 0 && !eventFlags[9]) {
                this.drawBlinkCursor(this.screenGraphics, 136, 56, 68);
            }

            this.screenGraphics.setClip(0, 0, 176, 208);
            switch (this.roomMode) {
                case 0:
                    if (eventFlags[46]) {
                        this.drawPickupMessage(this.screenGraphics, 18, 50);
                    }

                    // Four hotspots, each an x/y box plus a stage test, with the first and third
                    // also needing player.flip: (48..52, 89..136) stage 5, (124..136, 28..48)
                    // stage 3, (16..20, 89..96) stage 5, and (64..88, 132..144) stage 1.
                    if (this.player.flip && this.playerX >= 48 && this.playerX <= 52 && this.playerY >= 89 && this.playerY <= 136 && this.isFacing(5) || this.playerX >= 124 && this.playerX <= 136 && this.playerY >= 28 && this.playerY <= 48 && this.isFacing(3) || this.player.flip && this.playerX >= 16 && this.playerX <= 20 && this.playerY >= 89 && this.playerY <= 96 && this.isFacing(5) || this.playerX >= 64 && this.playerX <= 88 && this.playerY >= 132 && this.playerY <= 144 && this.isFacing(1)) {
                        // hovering still holds the previous frame's value here and is set only
                        // afterwards, so the select icon first appears on the second frame spent
                        // inside a hotspot.
                        if (this.hovering && this.interactMode == 0 && !flags[3] && !eventFlags[46]) {
                            this.drawSelectIcon(this.screenGraphics);
                        }

                        this.hovering = true;
                    } else {
                        this.hovering = false;
                    }

                    // interactMode picks the mode: 0 resets popupCursorX, 1 and 3 draw state 0,
                    // and the remaining branch shows the dialog for the hotspot the player stands
                    // in.
                    if (this.interactMode == 0) {
                        this.popupCursorX = 0;
                    } else if (this.interactMode != 0) {
                        if (this.interactMode == 1) {
                            this.drawInteractPopup(this.screenGraphics, 0);
                        } else if (this.interactMode == 2 && this.interactionOpen || eventFlags[70]) {
                            // The boxes are tested in the same order as above, so the first match
                            // decides which dialog is built.
                            if (this.player.flip && this.playerX >= 48 && this.playerX <= 52 && this.playerY >= 89 && this.playerY <= 136 && this.isFacing(5)) {
                                this.loadDialog(88, 1);
                                this.drawInteractPopup(this.screenGraphics, 30);
                                // eventFlags[81] records that messageText was still null after the
                                // first loadDialog call.
                                if (messageText == null) {
                                    eventFlags[81] = true;
                                }

                                this.loadDialog(30, 2);
                                this.screenGraphics.drawString(messageText.toString(), (screenWidth - charCount * charWidth) / 2, 10, 20);
                            } else if (!eventFlags[29] && this.playerX >= 124 && this.playerX <= 136 && this.playerY >= 28 && this.playerY <= 48 && this.isFacing(3)) {
                                this.loadDialog(90, 1);
                                this.drawInteractPopup(this.screenGraphics, 32);
                                if (messageText == null) {
                                    eventFlags[81] = true;
                                }

                                this.loadDialog(32, 2);
                                // This caption is placed at y 140 plus textOffsetY rather than on
                                // the top line at y 10.
                                this.screenGraphics.drawString(messageText.toString(), (screenWidth - this.charCount * charWidth) / 2, 140 + this.textOffsetY, 20);
                            } else if (eventFlags[29] && this.playerX >= 124 && this.playerX <= 136 && this.playerY >= 28 && this.playerY <= 48 && this.isFacing(3)) {
                                this.loadDialog(91, 1);
                                // The length bound means the suffix is appended on one frame only:
                                // after that the buffer is past the bound and later frames skip
                                // it. It is appended only while objectStates[20] is 0.
                                if (dialogText.length() < 22 && objectStates[20] == 0) {
                                    dialogText.append("。如果有一双绝缘手套就好办了");
                                }

                                this.drawInteractPopup(this.screenGraphics, 32);
                                if (messageText == null) {
                                    eventFlags[81] = true;
                                }

                                this.loadDialog(32, 2);
                                this.screenGraphics.drawString(messageText.toString(), (screenWidth - this.charCount * charWidth) / 2, 140 + this.textOffsetY, 20);
                            } else if (this.player.flip && this.playerX >= 16 && this.playerX <= 20 && this.playerY >= 89 && this.playerY <= 96 && this.isFacing(5)) {
                                eventFlags[30] = true;
                                this.loadDialog(89, 1);
                                if (dialogText.length() <= 31) {
                                    dialogText.append("。如果能将这间屋子和我的房间打通的话，对我的逃跑将非常有利");
                                }

                                // Once eventFlags[9] is set, the buffer is emptied first, so the
                                // length test always passes and the text is replaced rather than
                                // extended.
                                if (eventFlags[9]) {
                                    dialogText.delete(0, dialogText.length());
                                    if (dialogText.length() < 3) {
                                        dialogText.append("我的私人密洞");
                                    }
                                }

                                this.drawInteractPopup(this.screenGraphics, 31);
                                if (messageText == null) {
                                    eventFlags[81] = true;
                                }

                                this.loadDialog(31, 2);
                                this.screenGraphics.drawString(messageText.toString(), (screenWidth - charCount * charWidth) / 2, 10, 20);
                            } else if (this.playerX >= 64 && this.playerX <= 88 && this.playerY >= 132 && this.playerY <= 144 && this.isFacing(1)) {
                                // This hotspot sets eventFlags[35]; if eventFlags[34] is also set,
                                // the end of this method queues scene 12.
                                eventFlags[35] = true;
                                this.loadDialog(299, 1);
                                this.drawInteractPopup(this.screenGraphics, 0);
                                if (dialogStep >= 0) {
                                    this.yesNoOpen = true;
                                    this.drawYesNoDialog(this.screenGraphics, 50, 60);
                                }

                                this.screenGraphics.drawString("门", (screenWidth - charCount * charWidth) / 2, 10, 20);
                            }
                        } else if (this.interactMode == 3) {
                            this.drawInteractPopup(this.screenGraphics, 0);
                        }
                    }
                    break;
                case 2:
                    this.drawIntroScroll(116, this.screenGraphics);
                    break;
                case 6:
                    // Set on every frame of this phase; phase 9 clears it when a dig animation
                    // finishes.
                    this.loopAnimations = true;
                    // Full progress with the alarm below 60. The states of object 20 and
                    // eventFlags[9] are written on every frame of this cutscene.
                    if (this.digProgress == 60 && this.alarmLevel < 60) {
                        this.objectStates[20] = 0;
                        this.counts[20] = 0;
                        eventFlags[9] = true;

                        // Scripted walk keyed on sceneTimer, 4 px per frame: frames 11-19 go right
                        // 36 px, 20-31 down 48, 32-37 left 24, 38-42 up 20 with the ceiling panel
                        // rising alongside, and 43-52 right 40. Frame 10 only turns the player.
                        if (this.sceneTimer == 0) {
                            this.player.setSequence(5);
                        } else if (this.sceneTimer == 10) {
                            this.player.setSequence(4);
                            this.player.flip = false;
                        } else if (this.sceneTimer > 10 && this.sceneTimer < 20) {
                            this.playerX += 4;
                        } else if (this.sceneTimer >= 20 && this.sceneTimer < 32) {
                            if (this.sceneTimer == 20) {
                                this.player.setSequence(0);
                            }

                            this.playerY += 4;
                        } else if (this.sceneTimer >= 32 && this.sceneTimer < 38) {
                            if (this.sceneTimer == 32) {
                                this.player.setSequence(4);
                            }

                            this.player.flip = true;
                            this.playerX -= 4;
                        } else if (this.sceneTimer >= 38 && this.sceneTimer < 43) {
                            if (this.sceneTimer == 38) {
                                this.player.setSequence(2);
                            }

                            this.playerY -= 4;
                            this.barrierY -= 4;
                        } else if (this.sceneTimer >= 43 && this.sceneTimer < 53) {
                            if (this.sceneTimer == 43) {
                                this.player.setSequence(4);
                                this.player.flip = false;
                            }

                            this.playerX += 4;
                            if (this.sceneTimer == 52) {
                                this.player.setSequence(5);
                            }
                        }

                        // From frame 32, the sprite is repositioned from the updated coordinates
                        // and drawn here.
                        if (this.sceneTimer >= 32) {
                            this.player.setPosition(this.playerX - this.roomViewX + 8, 32 + this.playerY - this.roomViewY);
                            if (this.interactMode == 0) {
                                this.player.draw();
                            }
                        }

                        // Frame 53 opens the text, and the cutscene stays there until dialogActive
                        // is cleared.
                        if (this.sceneTimer == 53) {
                            this.dialogActive = true;
                        }

                        if (this.dialogActive) {
                            this.loadTalkText(101);
                            // The same length-bound guard stops the suffix from being appended
                            // again on later frames.
                            if (dialogText.length() < 85) {
                                dialogText.append("，长老派朝拜的海报是个不错的选择");
                            }

                            this.drawPictureScene(2, 100, 60, this.screenGraphics);
                        } else if (!this.dialogActive && this.sceneTimer > 53) {
                            // After the text closes past frame 53, all dialog and item state is
                            // reset, dialogText is released and the scene moves to phase 2.
                            this.interactionOpen = false;
                            eventFlags[70] = false;
                            this.interactMode = 0;
                            this.dialogStep = 0;
                            this.stepLineLoaded = false;
                            this.dialogActive = false;
                            this.gameOver = false;
                            this.roomMode = 2;
                            dialogText = null;
                        }

                        ++this.sceneTimer;
                    } else {
                        // Other outcome (alarm full or time up): the countdown and both bars are
                        // zeroed, and guardSprite starts at (88,176).
                        this.secondsLeft = 0;
                        this.minutesLeft = 0;
                        this.digProgress = 0;
                        this.alarmLevel = 0;
                        if (this.sceneTimer == 0) {
                            this.player.setSequence(5);
                            this.guardSprite.setSequence(3);
                            this.guardSprite.setPosition(88, 176);
                        } else if (this.sceneTimer >= 10 && this.sceneTimer < 24) {
                            // Frames 10-23 move it up 4 px per frame, from y 172 on frame 10 to y
                            // 120 on frame 23.
                            if (this.sceneTimer == 10) {
                                this.guardSprite.setSequence(2);
                            }

                            this.guardSprite.setPosition(88, 176 - (this.sceneTimer - 9) * 4);
                        } else if (this.sceneTimer >= 24 && this.sceneTimer <= 33) {
                            // Frames 24-33 move it left along y 120, flipped, from x 92 on frame
                            // 24 to x 56 on frame 33, switching to sequence 5 on the last of these
                            // frames.
                            if (this.sceneTimer == 24) {
                                this.guardSprite.setSequence(4);
                            }

                            this.guardSprite.flip = true;
                            this.guardSprite.setPosition(88 - (this.sceneTimer - 25) * 4, 120);
                            if (this.sceneTimer == 33) {
                                this.guardSprite.setSequence(5);
                            }
                        }

                        ++this.sceneTimer;
                        this.guardSprite.draw();
                        // subStep -300 marks the speech stage; from then on every frame ends in
                        // showSpeech and returns.
                        if (this.subStep == -300) {
                            this.showSpeech(2, 11);
                            return;
                        }

                        // After frame 50 the speech stage is armed, and showSpeech starts on the
                        // following frame.
                        if (this.sceneTimer > 50) {
                            this.dialogActive = true;
                            this.subStep = -300;
                        }
                    }
                    break;
                case 9:
                    // The overlay and cached images are dropped, and collection is requested, on
                    // every minigame frame before sprite 18 is ensured.
                    if (itemIconImage != null) {
                        itemIconImage = null;
                    }

                    this.clearImageCache();
                    System.gc();

                    try {
                        if (GameAssets.sprites[18] == null) {
                            GameAssets.sprites[18] = Image.createImage("/res/pic/18.png");
                        }
                    } catch (Exception ex) {
                        System.out.println("v600---1");
                    }

                    ++this.sceneTimer;
                    // The rules card is shown while the incremented sceneTimer is below 20; the
                    // countdown and scoring only start at 20.
                    if (this.sceneTimer < 20) {
                        this.screenGraphics.setClip(0, 0, 176, 208);
                        this.drawBorderGrid(10, 10, 10, 10, this.screenGraphics);
                        this.screenGraphics.setClip(0, 0, 176, 208);
                        this.drawOutlinedString(this.screenGraphics, "挖墙壁游戏", 53, 21, 11241774, 16777215, 20);
                        this.drawOutlinedString(this.screenGraphics, "红色警戒条充满", 32, 42, 2327523, 16777215, 20);
                        this.drawOutlinedString(this.screenGraphics, "则游戏失败。脚", 32, 58, 2327523, 16777215, 20);
                        this.drawOutlinedString(this.screenGraphics, "步声大增长越快", 32, 74, 2327523, 16777215, 20);
                        this.drawOutlinedString(this.screenGraphics, "但会随时间减少", 32, 90, 2327523, 16777215, 20);
                        this.drawOutlinedString(this.screenGraphics, "黄色进度条，充", 32, 106, 2327523, 16777215, 20);
                        this.drawOutlinedString(this.screenGraphics, "满则游戏胜利。", 32, 122, 2327523, 16777215, 20);
                        this.drawOutlinedString(this.screenGraphics, "游戏限时九十秒", 32, 138, 2327523, 16777215, 20);
                    }

                    this.screenGraphics.setClip(0, 0, 176, 208);
                    this.screenGraphics.setColor(16776960);
                    // The yellow progress bar grows down from y 100 by digProgress px, and the red
                    // alarm bar grows right from x 50 by alarmLevel px; both outlines are 60 px,
                    // matching the caps.
                    this.screenGraphics.drawRect(5, 100, 4, 60);
                    this.screenGraphics.fillRect(5, 100, 4, this.digProgress);
                    this.screenGraphics.setColor(16711680);
                    this.screenGraphics.drawRect(50, 170, 60, 4);
                    this.screenGraphics.fillRect(50, 170, this.alarmLevel, 4);
                    if (this.sceneTimer >= 20) {
                        this.drawOutlinedString(this.screenGraphics, "倒计时", 0, 0, 16711680, 16777215, 20);

                        // Seconds under 10 get a leading zero, so 1 minute 5 seconds prints as
                        // 1:05.
                        if (this.secondsLeft < 10) {
                            this.drawOutlinedString(this.screenGraphics, (new StringBuffer()).append(this.minutesLeft).append(":").append(0).append(this.secondsLeft).toString(), 50, 0, 16711680, 16776960, 20);
                        } else {
                            this.drawOutlinedString(this.screenGraphics, (new StringBuffer()).append(this.minutesLeft).append(":").append(this.secondsLeft).toString(), 50, 0, 16711680, 16776960, 20);
                        }

                        // One second passes per 8 counter values, paused while flags[4] is set.
                        // Reaching 0 with minutes left rolls straight to 59 in the same step, so
                        // 1:01 is followed by 0:59; at 0:00 both values stay clamped at zero.
                        if (frameTicks % 8L == 0L) {
                            if (!flags[4]) {
                                --this.secondsLeft;
                            }

                            if (this.secondsLeft == 0 && this.minutesLeft > 0) {
                                --this.minutesLeft;
                                this.secondsLeft = 59;
                            }

                            if (this.minutesLeft == 0 && this.secondsLeft <= 0) {
                                this.secondsLeft = 0;
                            }

                            if (this.minutesLeft <= 0) {
                                this.minutesLeft = 0;
                            }
                        }
                    }

                    // The alarm drains by 1 per 4 counter values unless flags[10] or flags[4] is
                    // set.
                    if (this.alarmLevel > 0 && frameTicks % 4L == 0L && !flags[10] && !flags[4]) {
                        --this.alarmLevel;
                    }

                    // A finished animation scores only if it was sequence 4: progress goes up by 4
                    // and, unless flags[2] is set, the alarm goes up by 5 + digAlarmFactor/10, then
                    // is clamped to 60.
                    if (this.playerActionSprite.finished && this.sceneTimer >= 20) {
                        this.loopAnimations = false;
                        if (this.playerActionSprite.sequence == 4) {
                            this.digProgress += 4;
                        }

                        if (!flags[2] && this.playerActionSprite.sequence == 4) {
                            this.alarmLevel += 5 + this.digAlarmFactor / 10;
                        }

                        if (this.alarmLevel >= 60) {
                            this.alarmLevel = 60;
                        }
                    }

                    if (!this.loopAnimations) {
                        this.playerActionSprite.setSequence(4);
                    }

                    // Both outcomes move to phase 6 with sceneTimer reset; case 6 repeats the
                    // progress test to choose which cutscene plays.
                    if (this.digProgress == 60 && this.alarmLevel < 60) {
                        eventFlags[28] = false;
                        this.roomMode = 6;
                        this.gameOver = true;
                        this.sceneTimer = 0;
                    } else if (this.alarmLevel >= 60 || this.secondsLeft == 0 && this.minutesLeft == 0) {
                        eventFlags[28] = false;
                        this.roomMode = 6;
                        this.gameOver = true;
                        this.sceneTimer = 0;
                    }

                    // The dig effect sits 16 px to the right of where the player sprite would be
                    // drawn.
                    this.playerActionSprite.setPosition(this.playerX - this.roomViewX + 24, 32 + this.playerY - this.roomViewY);
                    break;
                default:
                    break;
            }

            // Once both flags are set, scene 12 is queued and eventFlags[35] is cleared, so this
            // runs only once per setting.
            if (eventFlags[35] && eventFlags[34]) {
                nextScene = 12;
                eventFlags[35] = false;
                entranceMarks[5] = 2;
                this.resetLevel();
            }
        }
    }
}
