/*
 * Holds nearly all game state as fields and loads the game's data in its constructor. The
 * constructor reads the item, object and talk tables and the text files, seeds the intro star
 * field and loads the title images. It then makes this canvas current on the display and starts a
 * thread running it. The intro drawing paints a gradient sky, a clipped background with a
 * highlight band that moves 7 pixels per frame, and 16 stars, one of which twinkles at random.
 * releaseImages and resetLevel drop static image references and per-level state so memory can be
 * reclaimed between scenes.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The images, flags, music players and graphics handles declared static are shared by every
 * instance, so an image loaded by one canvas is reused by the next until releaseImages nulls it.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public byte menuState = -1;
    public long lastFreeMemory = 0L;
    public byte subState = 0;
    public int tick = 0;
    public byte selectIndex = 0;
    public byte selectOffset = 0;
    public boolean blinkOn = false;
    public boolean isFlying = false;
    public boolean loaded = false;
    public boolean finished = false;
    public boolean paused = false;
    public boolean armed = false;
    public boolean finished2 = false;
    public int bossX = 988;
    public int enemyX = 268;
    public int endTimer = 0;
    public boolean dragging = false;
    public int cursorX = 0;
    public int comboCount = 0;
    public int animOffset = 0;
    public boolean confirmPending = false;
    public boolean needsReload = false;
    public boolean fadeReset = false;
    public byte attackButtonY = 16;
    public byte dialY = 9;
    public byte fontHeight = 18;
    /**
     * Fixed size of the offscreen buffer made in createBuffer; it does not follow the real canvas
     * size held in screenWidth2 and height.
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
    public StringBuffer[] dialogTexts = new StringBuffer[306];
    public boolean[] flags;
    public int menuIndex;
    public int level;
    public int lives;
    public int coins;
    public int mapRow;
    public int mapSize;
    public int cursorIndex;
    public int time = 50;
    public StringBuffer message = new StringBuffer();
    private int frameCounter2;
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
     * it by 7 per call up to bgTarget, and advanceRound waits for it to reach bgTarget.
     */
    private int starProgress = 0;
    private int introTimer = 0;
    public Font defaultFont;
    public int screenWidth2;
    public int height;
    public Random random;
    public boolean showTitle = true;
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
    public static int fadeSpeed = 50;
    public static int lastMenuId = -1;
    public boolean busy = false;
    public boolean paused2 = false;
    public static int defaultHeight = 208;
    public static int tallHeight = 240;
    public int moveSpeed = 7;
    public int offsetX = -16;
    public int offsetY = -16;
    public int targetX = -1;
    public int targetY = -1;
    public int playerX;
    public int playerY;
    public int cameraX = 0;
    public int cameraY = 0;
    public int boxWidth = 85;
    public int boxHeight = 65;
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
    public ResourceLoader extraLoader;
    public ResourceLoader fxLoader;
    public byte[] collected;
    public byte[] objectStates;
    public byte[] ingredients;
    public short health = -1;
    public short energy = -1;
    public short cooldown = -1;
    public short agility = -1;
    public short choiceA = -1;
    public short selectedItem = -1;
    public short actionCode = -1;
    public byte morale = -1;
    public boolean showHint2 = false;
    public byte gridColumns = 9;
    public byte gridSize = 25;
    public boolean hover = false;
    public boolean actionPending = false;
    public boolean bettingLocked = false;
    public boolean combo2 = false;
    public boolean firstEntry = true;
    public boolean dialogActive = false;
    public short typewriterIndex = 0;
    public static StringBuffer dialogText;
    public static StringBuffer promptText;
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
    public boolean choiceMade = false;
    public byte index = 0;
    public boolean hasBet = false;
    public byte dialogPage = 1;
    public short waitTimer = 123;
    public boolean nearExit = false;
    public short globalTimer = 1;
    public short sceneTimer = 0;
    public short subStep = 0;
    public short effectId;
    public short animFrame;
    public byte effectType;
    public boolean jumpControl = false;
    public int status;
    public boolean counterHit = false;
    public short barWidth = 8;
    public boolean showChallengeHint = true;
    public int pendingTarget = -1;
    public boolean counterFlag = false;
    public byte[] counts;
    public byte phase;
    public StringBuffer passwordInput;
    public byte subPhase;
    public byte cursor;
    public byte counter;
    public short gaugeX;
    public byte attack;
    public byte alarm;
    public byte secondsLeft;
    public byte minutesLeft;
    public short dialogOffsetX;
    public short dialogOffsetY;
    public byte charmLevel;
    public byte alarmLevel;
    public byte barX;
    public byte[] remainingIngredients;
    public byte barY;
    public byte facing;
    public byte leverIndex;
    public byte codeX;
    public short animTimer;
    public short enemyY;
    public short guideX;
    public short enemy2X;
    public short enemy2Y;
    public short[] actorX;
    public short[] actorY;
    public byte combineA;
    public byte combineB;
    public byte eventState;
    public boolean inDialog;
    public short scrollOffset;
    public boolean canMove;
    public boolean allowMove;
    public byte lastChoice;
    public byte counterTimer;
    public byte attackBonus;
    public byte barLength;
    public byte barPhase;
    public byte animStep;
    public long startTime;
    public long elapsedTime;
    public long lastPlayerTick;
    public byte enemyHp;
    public byte enemyGauge;
    public static int areaWidth;
    public static int areaHeight;
    public static int nextScene = 0;
    /**
     * Set to 30 in the constructor.
     */
    private long frameDelay;
    public static Graphics screenGraphics;
    public boolean digging;
    public short[][] imageSizes;
    public byte[][] imageFlags;
    public String[] menuItems;
    public int pageIndex;
    public int pageCount;
    public int pageSize;
    public int menuCursor;
    public byte[][] challengeData;
    public Animation player;
    public Animation effectB;
    public Animation effectC;
    public Animation coinSprite;
    public Animation companion;
    public Animation effectF;
    public Animation boxSprite;
    public Animation doorSprite;
    public Animation dialogSprite;
    public Animation[] bullets;
    public Animation[] effectPool;
    public Animation[] effectQueue;
    public boolean movingUp;
    public boolean movingDown;
    public boolean movingLeft;
    public boolean movingRight;
    public static Image imgBg1;
    public static Image footerImage;
    public static Image cloudImage;
    public static Image groundImage;
    public static Image backgroundImage;
    public static Image imgCursorA;
    public static Image bgImageA;
    public static Image tileImage;
    public static Image overlayImage;
    public static Image endImage;
    public static Image imgCursorB;
    public static Image fightImage;
    public short animCounter;
    public int viewWidth;
    public int viewHeight;
    public static Image doorImage;
    public static Image imgExtra2;
    public static Image bannerImage;
    public static Image imgExtra4;
    public static Image imgExtra5;
    public static Image figureImage;
    public static Image imgExtra7;
    public static Image effectImage;
    public int cameraX2;
    public int cameraY2;
    public boolean needsInit;
    public byte[][] tileMap;
    /**
     * Stays null until createBuffer runs while gameState is 6.
     */
    public static Graphics bufferGraphics;
    public static Image backgroundImage2;
    public int hudOffset;
    public boolean canGoUp;
    public boolean canGoDown;
    public boolean canGoLeft;
    public boolean canGoRight;
    public static long frameCounter3;
    public static int gameState;
    public boolean initialized;
    public boolean hasFocus;
    public boolean resumed;
    public Image[] imageCache;
    public int openingTimer;
    public int fadeTimer;

    private static final String TEXT_FILE_1 = "/res/duiHua.txt";

    private static final String TEXT_FILE_4 = "/res/object.txt";

    /**
     * Loads all tables and texts, then the visuals, and starts the game thread only at the very
     * end, so run never sees half-built fields.
     */
    public GameCanvas() {
        int[] cornerX = {0, 176, 176, 0};
        int[] cornerY = {0, 0, 208, 208};
        phase = 0;
        passwordInput = new StringBuffer();
        subPhase = 0;
        cursor = 0;
        counter = 0;
        gaugeX = 112;
        attack = 0;
        alarm = 0;
        secondsLeft = 0;
        minutesLeft = 0;
        dialogOffsetX = 96;
        dialogOffsetY = 96;
        charmLevel = 61;
        alarmLevel = 4;
        barX = 0;
        remainingIngredients = new byte[]{2, 2, 2, 2, 2, 2};
        barY = 0;
        facing = 0;
        leverIndex = 11;
        codeX = 0;
        enemyY = 0;
        guideX = 0;
        enemy2X = 0;
        enemy2Y = 0;
        eventState = 0;
        inDialog = false;
        scrollOffset = 0;
        canMove = true;
        allowMove = true;
        lastChoice = -1;
        counterTimer = 0;
        barLength = 75;
        barPhase = 0;
        animStep = 0;
        elapsedTime = 0L;
        lastPlayerTick = 0L;
        enemyHp = 75;
        enemyGauge = 0;
        frameDelay = 30L;
        digging = true;
        menuItems = new String[]{"开　始", "读　取", "设　置", "音　效", "关　于", "退　出"};
        pageIndex = 0;
        pageCount = 0;
        pageSize = 5;
        menuCursor = 0;
        animCounter = 0;
        viewWidth = 64;
        viewHeight = 64;
        cameraX2 = 0;
        cameraY2 = 0;
        needsInit = false;
        hudOffset = 0;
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
            lastFreeMemory = Runtime.getRuntime().freeMemory();
            System.out.println(lastFreeMemory);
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

            loadTextFile(TEXT_FILE_1, texts, 115);
            loadTextFile(TEXT_FILE_4, dialogTexts, 306);

        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("1");
        }
        defaultFont = Font.getDefaultFont();
        // Must come before the star loops, which use screenWidth2 and height read here.
        updateScreenSize();
        introTimer = 9;
        // Loads sp0 into slot 0; drawBackground draws slot 3, which must be loaded before it is
        // called.
        loadSpriteImage(0);
        frameCounter2 = 0;
        random = new Random(System.currentTimeMillis());
        for (int i = 0; i < 12; i++) {
            // Top stars get y in [0, height/3); with a height of 208 that is 0 to 68.
            starX[i] = (short) randomInt(screenWidth2);
            starY[i] = (short) randomInt(height / 3);
        }
        // 下方的星星须落在屏幕下半部分，否则重新生成
        for (int i = 12; i < 16; i++) {
            starX[i] = (short) randomInt(screenWidth2);
            starY[i] = (short) randomInt(height * 2 / 3);
            if (starY[i] < height / 2) {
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
        frameCounter3 = 0L;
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
        if (Runtime.getRuntime().freeMemory() < lastFreeMemory) {
            lastFreeMemory = Runtime.getRuntime().freeMemory();
            System.out.println(lastFreeMemory);
            long use = 4171808L - lastFreeMemory;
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
     * Once the highlight band has reached bgTarget, counts one finished round in frameCounter2 and
     * restarts introTimer from 0.
     */
    private void advanceRound() {
        if (starProgress == bgTarget) {
            frameCounter2++;
            introTimer = 0;
        }
    }

    // 绘制开场背景与星空
    private void drawBackground(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth2, height);

        // Each step paints two rows from half the height downward in colour (i, i, min(255, 5i)),
        // so blue saturates at i = 51 while red and green keep rising.
        for (int i = 0; i < height / 2; i++) {
            g.setColor(i, i, Math.min(255, i * 5));
            g.drawLine(0, i * 2 + height / 2, screenWidth2, i * 2 + height / 2);
            g.drawLine(0, i * 2 + height / 2 + 1, screenWidth2, i * 2 + height / 2 + 1);
        }

        // Clipping to the background rectangle at one third of the height keeps the image and the
        // highlight lines inside that box.
        g.setClip(bgX, height / 3, bgWidth, bgHeight);
        g.drawImage(introImages[3], bgX, height / 3, 0);

        // Lines at starProgress plus and minus i form a band up to five pixels wide, fading from
        // pale yellow outward, and stop 5 pixels above the box's bottom.
        for (int i = 0; i < 3; i++) {
            g.setColor(255 - i * 20, 255 - i * 20, 140 - i * 30);

            g.drawLine(starProgress + i + bgX, height / 3, starProgress + i + bgX, height / 3 + bgHeight - 5);
            g.drawLine(starProgress - i + bgX, height / 3, starProgress - i + bgX, height / 3 + bgHeight - 5);
        }

        g.drawImage(introImages[3], bgX, height / 3 - bgHeight, 0);
        // The full-screen clip is restored before the stars, which lie outside the background box.
        g.setClip(0, 0, screenWidth2, height);

        // With bgTarget 100, the band reads 98 after 14 calls and is capped at 100 on the 15th.
        starProgress = Math.min(starProgress + 7, bgTarget);

        g.setColor(0xFFFFFF);
        for (int i = 0; i < 16; i++) {
            drawMarker(g, starX[i], starY[i], 1);
        }

        // Each frame one randomly chosen star is drawn again as a larger cross, which makes the
        // field twinkle.
        int starIndex = randomInt(16);
        drawMarker(g, starX[starIndex], starY[starIndex], 2);

        g.setColor(14998532);
        g.setClip(0, 0, screenWidth2, height);
    }

    /**
     * Type 1 plots one pixel. Type 2 draws a cross from x-2 to x+2 and y-2 to y+2 with a 2 by 2
     * box at (x-1, y-1). Any other type draws nothing.
     */
    private void drawMarker(Graphics g, int x, int y, int t) {
        if (t == 1) {
            g.drawLine(x, y, x, y);
        }

        if (t == 2) {
            g.drawLine(x - t, y, x + t, y);
            g.drawLine(x, y - t, x, y + t);
            g.drawRect(x - 1, y - 1, t, t);
        }
    }

    /**
     * Reseeds the random generator as well, so calling it resets the random sequence; called after
     * full-screen mode is set, it reads the full-screen size.
     */
    public final void updateScreenSize() {
        random = new Random(System.currentTimeMillis());
        screenWidth2 = getWidth();
        height = getHeight();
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
        if (backgroundImage2 == null) {
            backgroundImage2 = Image.createImage(screenWidth, screenHeight);
        }
        bufferGraphics = backgroundImage2.getGraphics();
    }

    /**
     * Because these fields are static, every holder sees them become null; they must be reloaded
     * before the next draw. The null checks do not change the result.
     */
    public final void releaseImages() {
        if (fightImage != null) {
            fightImage = null;
        }
        if (imgCursorA != null) {
            imgCursorA = null;
        }
        if (backgroundImage != null) {
            backgroundImage = null;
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
        if (bgImageA != null) {
            bgImageA = null;
        }
        if (tileImage != null) {
            tileImage = null;
        }
        if (overlayImage != null) {
            overlayImage = null;
        }
        if (doorImage != null) {
            doorImage = null;
        }
        if (imgExtra2 != null) {
            imgExtra2 = null;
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
        if (imgCursorB != null) {
            imgCursorB = null;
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
        hasFocus = true;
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
        enemy2X = -100;
        enemy2Y = -100;
        showHint2 = false;
        eventFlags[34] = false;
        tileMap = null;
        imageFlags = null;
        imageSizes = null;
        enemyHp = 75;
        // Unlike the other event flags reset here, entry 81 is set to true.
        eventFlags[81] = true;
        hasBet = false;
        subStep = 0;
        needsInit = true;
        counterHit = false;
        sceneTimer = 0;
        index = 0;
        eventFlags[46] = false;
        jumpControl = false;
        phase = 0;
        eventState = 0;
        nearExit = false;
        eventFlags[70] = false;
        eventFlags[49] = false;
        eventFlags[76] = false;
        backgroundImage2 = null;
        dialogText = null;
        eventFlags[35] = false;
        inDialog = false;
        waitTimer = 100;
        System.gc();
    }

    // 进入存档提示
    public final void showSaveNotice() {
        drawMessage("保存成功");
    }
}
