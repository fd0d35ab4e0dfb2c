import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Nearly all game state lives in static fields, which every instance shares. The static
 * initializer runs once per class load, so a second canvas starts from whatever the first left
 * behind, not from these defaults.
 */
public final class GameCanvas
        extends Canvas
        implements Runnable {

    private static Font font;

    private Graphics graphics;
    private boolean running;
    private long frameCount2;
    private MainJlet app;
    private long frameStart;
    private long frameTime;
    private long frameDelay;
    /**
     * final fixes only the array reference; any class can still change the six byte pairs in
     * place.
     */
    public static final byte[][] levelData;
    private static int difficultyIndex;
    private static final short[] speedDelays;
    /**
     * Key bits as of the last pollKeys call.
     */
    private int keyState;
    /**
     * Bits that went from up to down in the last poll only; a key held down shows here once.
     */
    private int keyPressed;
    /**
     * Set for exactly one poll when the same bits are pressed twice in quick succession.
     */
    private int keyRepeat;
    /**
     * First press of a possible double press, waiting for its match.
     */
    private int keyPending;
    /**
     * Polls since the last new press that did not complete a double press.
     */
    private int keyHoldFrames;
    /**
     * Live key bits, changed directly by pressKey and releaseKey.
     */
    private int keyMask;
    /**
     * Ring buffer of keyMask snapshots; queueHead is the next slot to write, queueTail the next
     * slot to read.
     */
    private int[] flags;
    private int queueHead;
    private int queueTail;
    public static int animTick2;
    public static int coinCount;
    public static int frameCount;
    public static int elapsedTicks;
    public static Random random;
    private boolean gameOver;
    private static SpriteList barrageList;
    private static SpriteList enemyPool;
    private static SpriteList enemyList;
    private static SpriteList blockList;
    private static SpriteList hazardList;
    private static SpriteList effectList;
    private static SpriteList barrelSprite;
    private static SpriteList blockList2;
    private static SpriteList burstList;
    private static SpriteList debrisPool;
    private static SpriteList bridgeSprite;
    private static SpriteList activeSprites;
    private static SpriteList dropList;
    private static SpriteList coinSprite;
    private static SpriteList gemSprite;
    private static SpriteList crateSprite;
    public static int cameraX2;
    public static int cameraY2;
    public static byte phase;
    private static boolean[] levelUnlocked;
    public static int frameCount3;
    public static boolean paused;
    private static int menuChoice;
    private int animTick3;
    private int scrollY;
    private int panelX;
    private int panelY;
    private boolean blinkFlag;
    private boolean falling;
    private int jumpHeight;
    private static int bonusTimer;
    private boolean crashed;
    private int crashFrame;
    private static boolean[] obstacleFlags;
    private static int obstacleCount;
    private int laneIndex;
    private int[] laneX;
    private int[] laneY;
    private static int scoreBonus;
    private static final int[] levelWidths;
    private Image[] carImages;
    private Image[] hudImages;
    private int[][] positions;
    private static int logoPhase;
    private Image[] backgroundImages2;
    private Image logoBottom;
    private Image logoTop;
    private static int logoTimer;
    private boolean inMenu;
    private static final short[] cosTable2;
    private static final short[] cosTable3;
    private byte[][] levelData2;
    private static final int[][] particleFrames;
    int cursor;
    private static int bannerX;
    private static int bannerTimer;
    private static int bannerSpeed;
    private static int burstCount;
    private int animFrame;
    public static int bossX;
    public static int lives;
    public static boolean paused2;
    public static boolean[] enemyKilled;
    private static short[][] hitboxes;
    private static short[][] hitboxOffsets;
    public static int ammoCount;
    public static int lapCount;
    public static boolean cleared;
    public static int timer;
    public static int bonusCount2;
    public static int lifeCount;
    public static int carWidth;
    public static boolean racing;
    public static boolean finalStage;
    public static int getViewRange;
    public static boolean demoMode;
    public static int clearBarW;
    public static int clearBarH;
    public static int bonus;
    public static int enemyCount;
    public static boolean isBossFight;
    private static String[] stageNames;
    private static int[] bestTimes;
    public static int cameraX;
    public static int cameraY;
    public static int cameraZoom;
    public static int menuTick;
    public static int levelTime;
    public static int direction;
    public static boolean hasNitro;
    public static boolean finished;
    public static int ammo;
    public static int backgroundColor;
    public static int barWidth;
    public static int barRows;
    public static int barX;
    public static int barY;
    public static int barColor;
    public static boolean barActive;
    private static short[][] menuOffsets;
    private static short[][] menuTargets;
    private static short[][] endPositions;
    private static final byte[] menuIcons;
    public static int menuCursor;
    public static int menuItemCount;
    public static int bonusLevel;
    private static int panelTopY;
    private static int panelBottomY;
    private static int animTicks;
    private static int slideSpeed;
    private static int bounceCount;
    private static boolean[] activeFlags;
    private static boolean flagReady;
    private static int cursorStep;
    private static int cursorX2;
    private static int cursorY2;
    private static int targetPointerX;
    private static int targetPointerY;
    private static int stepDx;
    private static int counterA;
    private static int counterB;
    private static int counterC;
    private static int counterD;
    private static int counterE;
    private static int counterF;
    private static boolean introDone;
    private static int blinkTicks;
    private static boolean blinkOn;
    public static boolean finished2;
    public static boolean actionPressed;
    public static int bonusCounter;
    public static Book book;
    public boolean awaitingConfirm;
    public int touchX;
    public int ballY;
    public int ballVelX;
    public int ballVelY;
    public static int barStep;
    public static int bonusPoints;
    public static int extraLives;
    public static int maxDifficulty;
    public static boolean boosting;
    public static String message;
    public static byte facing;
    public static boolean inputLocked;
    public static int coins;
    public static int counter;
    public static int pathX;
    public static int animTick;
    public static int animPhase;
    public static int animFrames;
    public static int menuCount;
    public static int menuPage;
    public static boolean returning;
    public static boolean pendingSlide;
    public static int holdTicks;
    public static boolean blinkPhase;
    public static final byte[][] mapData;
    private static byte[] flags2;
    public static final boolean[] blockedFlags;
    public static boolean dirty;
    public boolean redrawNeeded;
    public static int blinkFrames;
    public static int heroX;
    public static int heroY;
    public static int shieldTimer;
    public static int ammoReserve;
    public static int ammoMax;
    public static int fadeAlpha;
    public static int fadeSpeed;
    public static int bossPhase;
    public static int hitCount;
    public static int comboCount;
    public static int defenseStat;
    public static int bannerY;
    public static int energy;
    public static int bannerMax;
    private static boolean bannerVisible;
    private static int comboCount3;
    private static int bonusCount;
    private static int slideSpeed2;
    private static int comboBonus;
    private static boolean actionLock;
    private static boolean introFinished;
    public static boolean[] achievedFlags;
    public static boolean[] achieved;
    public static int bonusX;
    public static int bonusY;
    private static boolean blockUp;
    private static boolean blockDown;
    private static boolean actionEnabled;
    private static boolean blockRight;
    private int menuLoopIndex;
    public static boolean gameStarted;
    public static int bestLap;
    public static int endTicks;
    public static int lapTimeB;
    private static boolean alertVisible;
    private static int alertTimer;
    private static byte facing2;
    private static boolean isBossFightOn;
    private int barSpeed2;
    private static int fireCounter;
    private boolean[] keyStates;
    private static boolean hasDialog;
    private static int[] angleIndex2;
    private static boolean frameFlag;
    private static int boundX1;
    private static int boundY1;
    private static int boundX2;
    private static int boundY2;
    private static boolean hasSpecialAction;
    private static int shakeDir;
    private static int ammo2;
    private static int playerBaseX;
    private static int playerBaseY;
    private boolean heroHitFlag;
    private static int ammoX;
    private static int ammoY;
    public static int[] ammoCounts;
    private static int[] ammoLimits;
    private static int levelBarIndex;
    private static int barOffset;
    private static int bannerTick;
    private static int barSpeed;
    private static final int[] digitsSmall;
    private static final int[] digitsMedium;
    private static final int[] digitsLarge;
    private static int fxCountA;
    private static int fxCountB;
    private static int fxCountC;
    private static int fxCountD;
    private static int fxCountE;
    private static int fxCountF;
    private static boolean fxActive;
    private static byte[] fxBytes;
    private static int fxIndex;
    private static boolean bossDefeated;
    private static int fxVolume;
    private static boolean fxLoop;
    private static int fxTimerA;
    private static int fxTimerB;
    private static int fxTimerC;
    private static int cellGap;
    private static int[][] cellPositions;
    private static int fxStepA;
    private static int fxStepB;
    private static int barHeightProgress;
    private static boolean effectActive;
    private static int effectFrame;
    private static byte[] fxData;
    private static int fxOffsetA;
    private static int fxOffsetB;
    private static Unit fxTrack;
    private static byte[] fxBuffer;
    private static final short[][] fxCoords;
    private static byte[] fxWeights;
    public static boolean aimVisible;
    private static int fxLimit;
    public static boolean exitReached;
    public static int camTargetX;
    public static int camTargetY;
    private static int targetX;
    private static int targetY;
    private static boolean fxReady;
    private static int fxScoreA;
    private static int fxScoreB;
    private static int fxScoreC;
    private static int fxScoreD;
    private static int fxLevelA;
    private static int fxLevelB;
    private static int fxLevelC;
    private static int fxLevelD;
    private static boolean fxEnd;
    private static boolean fxLoaded;
    private static boolean fxSkip;
    private static byte[] bobOffsets;
    private static int animFrame2;
    private static int fxRateB;
    private static int fxRateC;
    private static int fxRateD;
    private static byte[] fxRates;
    private static boolean fxOn;
    private static boolean fxRepeat;
    private static boolean fxChained;
    private static byte fxModeA;
    private static byte fxModeB;
    private static byte fxModeC;
    private static int dropStep;
    private static int fxLimitB;
    private static int fxLimitC;
    private static int fxPosA;
    private static int fxPosB;
    private static byte[] fxNotes;
    private static int animCounter;
    private static boolean animating;
    private static int fxVoiceA;
    private static int fxVoiceB;
    private static int fxVoiceC;
    private static int fxVoiceD;
    private static boolean fxVoiceOn;
    private static int fxVoiceIndex;
    public static int bonusType;
    private static String[] fxNames;
    private static boolean fxDirty;
    private static boolean fxMuted;
    private static int fxHoldA;
    private static int fxHoldB;
    private static boolean fxHeld;
    public static boolean bonusMode;
    public static int attackStage;
    public static int attackTimer;
    private boolean bossSpawned;
    private static int fxCueIndex;
    public static int comboCount2;
    public static boolean facingLeft;
    public static boolean facingRight;
    public static int aimPower;
    public static boolean bonusUnlocked;
    public static int combo;
    public static boolean attacking;
    public static final byte[] fxHeader;
    public static final byte[] fxTrailer;
    public static int aimX;
    public static int aimY;
    public static int imageCountC;
    public static int imageCountD;
    public static boolean aiming;
    public static int deltaX;
    public static int aimTicks;
    public static boolean dialogClosed;
    public static int bossFallTicks;
    private static int bossBarY;
    private static int bossBarX;
    public static Unit boss;
    private static boolean bossVisible;
    private static boolean bossFlashing;
    private static int bossFrame;
    private static int bossTicks;
    private static int bossState;
    public static byte tileSize;
    public static byte bandCodeB;
    public static int mapWidth;
    public static int bandPosB;
    public static int viewWidth;
    public static int viewHeight;
    public static byte[] bandDataA;
    public static byte[] bandDataB;
    public static byte[] bandDataC;
    public static byte[] bandDataD;
    public static int tileOffsetX;
    public static int tileOffsetY;
    public static Image[] bandImagesA;
    public static Image[] bandImagesB;
    public static Image[] tileImages;
    public static Image[] spriteImages;
    public static Image[] backgroundImages;
    public static Image[] bandImagesF;
    public static Image[] bandImagesG;
    public static Image[] uiImages;
    public static Image[] bandImagesI;
    public static byte bandCountA;
    public static boolean[] bandFlagsA;
    public static byte bandCountB;
    public static boolean[] bandFlagsB;
    public static byte bandCountC;
    public static boolean[] bandFlagsC;
    public static Image[] bossImages;
    public static Image[] debrisImages;
    public static Image[] buttonImages;
    public static Image[] shieldImages;
    public static Image[] bombImages;
    public static Image[] otherImages26;
    public static Image[] barrelFrames;
    public static Image image10;
    public static Image[] smapImages;
    public static Image[] decorImages;
    public static Image[] fenceFrames;
    public static Image[] bridgeFrames;
    public static byte doorCounter;
    public static byte explosionCountB;
    public static Image[] pickupImages;
    public static Image[] arrowImages;
    public static Image[] coinFrames;
    public static Image[] gemFrames;
    public static Image[] crateFrames;
    public static Image[] iconFrames;
    public static Image circleImage;
    public static Image[] cheImages;
    public static boolean cameraFollow;
    public static Image[] animFrames2;
    public static Image[] optionImages;
    public static Unit player;
    public static Unit dialog;
    public Unit activeEnemy;
    static final short[] sinTable;
    static final short[] cosTable;
    public static int[] laneOffsets;
    public static int[][] laneMatrix;
    public static boolean laneReady;
    public static int angleIndex;
    public static short[] snowX1;
    public static short[] snowY1;
    public static short[] snowX2;
    public static short[] snowY2;
    public static short[] snowX3;
    public static short[] snowY3;
    public static int curveWidth;
    public static int curveLength;
    public static int curveHeight;
    private Player musicPlayer;
    private int musicIndex;
    private short[] toneData;
    private byte soundMode;
    private int volume;
    private boolean soundEnabled;
    static short[] curveTable;
    static int cursorX;
    static int cursorY;
    static int cursorState;
    static int cursorTimer;
    static Image cursorImage;
    static boolean cursorVisible;
    public static int hudX;
    public static int hudY;
    public static int hudWidth;
    public static boolean hudVisible;
    private static String[] labels;
    private static byte[] data;
    private int dataCursor = 0;
    private int dataOffset;
    private long dataTimer;
    private static long dataStamp;
    private static MIDlet midlet;
    private Image image;
    private byte dataMode = 2;
    private final byte[] dataBuffer = new byte[256];
    private int dataIndexA;
    private int cleanupStep;
    private int dataIndexC;
    private int dataIndexD;
    private int dataIndexE;
    private int dataIndexF;
    private int dataIndexG;
    private long byteCount;
    private int bufferLength;
    private byte[] block;
    private int[] dataWords;
    private static int dataKey;
    private static int hashSeed0 = -779149751;
    private static long hashSeed1 = -1837694706;
    private static int hashSeed2 = 1854839807;
    private static long hashSeed3 = -852824600;
    private static int hashSeed4 = 466651932;
    private static long hashSeed5 = 1571702779;
    private static int hashSeed6 = -556274882;
    private static long hashSeed7 = 1221263407;
    private static int hashSeed8 = -1757983097;
    private static long hashSeed9 = -1464659359;
    private static int hashSeed10 = -894699679;
    private static long hashSeed11 = 464020019;
    private static int expectedHash12 = -426909822;
    private static long hashSeed13 = 1182017382;
    private static int expectedHash14 = 19526;
    private static long hashSeed15 = -1353543019;
    private static int expectedHash16 = 3172580;
    private static long hashSeed17 = 1801282363;
    private static int hashSeed18 = -1923377669;
    private static long hashSeed19 = 1333439271;

    private void setRunning() {
        running = true;
    }

    /**
     * Indexes speedDelays, so difficultyIndex must stay within 0..5 or this throws
     * ArrayIndexOutOfBoundsException. Higher indexes give smaller values: 150 at 0, 20 at 5, and
     * 70 at the default index 3.
     */
    private static int getSpeedDelay() {
        return speedDelays[difficultyIndex];
    }

    /**
     * For Integer.MIN_VALUE the negation overflows and the result is still negative.
     */
    private static final int abs(int i) {
        if (i < 0) return -i;
        return i;
    }

    /**
     * True if any bit of key is down, so a mask of several keys tests for any of them, not all.
     */
    private boolean isKeyHeld(int key) {
        if ((keyState & key) != 0)
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Same any-bit rule as isKeyHeld, but against the bits newly pressed in the last poll.
     */
    private boolean isKeyPressed(int key) {
        if ((keyPressed & key) != 0)
        {
            return true;
        } else
        {
            return false;
        }
    }

    // Detects newly pressed keys; a repeat of the same key within 4 polls counts as a double press
    private void pollKeys() {
        // With the queue empty this yields the live keyMask, so keyState holds steady between
        // events instead of dropping to zero.
        int current = dequeueKey();
        // Masking with the previous state drops bits that were already down, so holding a key
        // reports it only once.
        keyPressed = (~keyState) & current;
        keyState = current;
        // Counts polls since the first press. Together with the reset below, a matching press 1 to
        // 3 polls later passes the check for fewer than 4. For example: press at poll 0, release,
        // press again at poll 2; the counter then reads 2 and keyRepeat is set.
        keyHoldFrames++;
        if (keyPressed != 0)
        {
            if (keyPending != 0 && keyHoldFrames < 4 && keyPending == keyPressed)
            {
                keyRepeat = keyPressed;
                // Clearing the pending press means a third quick press starts a new pair instead
                // of firing keyRepeat again.
                keyPending = 0;
            } else
            {
                // A new press that is not a match restarts the window and becomes the new
                // candidate.
                keyHoldFrames = 0;
                keyRepeat = 0;
                keyPending = keyPressed;
            }
        } else
        if (keyRepeat != 0)
        {
            keyRepeat = 0;
            return;
        }
    }

    /**
     * Each change queues the whole mask rather than the single key. A press and a release that
     * arrive between two polls are then seen in successive polls instead of cancelling out.
     */
    private void pressKey(int key) {
        keyMask |= key;
        // The result is ignored. If the queue is full the snapshot is lost, but keyMask is already
        // updated and dequeueKey returns it once the queue drains, so the held state still catches
        // up.
        enqueueKey(keyMask);
    }

    private void releaseKey(int key) {
        keyMask &= ~key;
        enqueueKey(keyMask);
    }

    // Ring buffer of key states; returns false when full
    private final boolean enqueueKey(int key) {
        // One slot always stays empty so that head equal to tail can only mean empty. A buffer of
        // length n holds at most n - 1 snapshots, e.g. 7 for length 8.
        if ((queueHead + 1) % flags.length == queueTail)
        {
            return false;
        } else
        {
            flags[queueHead] = key;
            queueHead = (queueHead + 1) % flags.length;
            return true;
        }
    }

    /**
     * Returns the oldest queued snapshot, or the live keyMask when nothing is queued.
     */
    private int dequeueKey() {
        if (queueHead == queueTail)
        {
            return keyMask;
        } else
        {
            int key = flags[queueTail];
            queueTail = (queueTail + 1) % flags.length;
            return key;
        }
    }

    /**
     * Resets both the polled state and the queue. keyMask is zeroed too, so a key held down during
     * this call is ignored until it is released and pressed again.
     */
    private void clearKeys() {
        int i;
        keyState = 0;
        keyPressed = 0;
        keyRepeat = 0;
        keyPending = 0;
        keyHoldFrames = 0;
        keyMask = 0;
        for (i = 0; i < flags.length; i++)
        {
            flags[i] = 0;
        }

        queueTail = 0;
        queueHead = 0;
    }

    // Maps a device key code to the game's key bit; soft keys map to 4096 and 8192
    private int mapKeyCode(int keyCode) {
        int mask;
        // Soft key codes are accepted with either sign. They are tested before getGameAction, so
        // they never take a game-action bit.
        if (keyCode != -6 && keyCode != 6)
            if (keyCode != -7 && keyCode != 7)
            {
                // Looked up once, but consulted only after the matching digit test fails. A digit
                // that the device also maps to a game action therefore takes its digit mapping.
                int i = ((Canvas) this).getGameAction(keyCode);
                // Digit keys use the Canvas codes 48 to 57 for 0 to 9; 42 is star and 35 is pound.
                if (keyCode == 48)
                {
                    mask = 1;
                } else
                if (keyCode == 49)
                {
                    mask = 2;
                } else
                if (keyCode == 50)
                {
                    // Only in phase 2 does digit 2 share bit 4 with the UP action. In any other
                    // phase it gets its own bit, 16384, so it can be told apart from the direction
                    // key. Digits 4, 5, 6 and 8 follow the same rule with LEFT, FIRE, RIGHT and
                    // DOWN.
                    if (phase == 2)
                        mask = 4;
                    else
                        mask = 16384;
                } else
                if (i == 1)
                {
                    mask = 4;
                } else
                if (keyCode == 51)
                {
                    mask = 8;
                } else
                if (keyCode == 52)
                {
                    if (phase == 2)
                        mask = 16;
                    else
                        mask = 32768;
                } else
                if (i == 2)
                {
                    mask = 16;
                } else
                if (keyCode == 53)
                {
                    if (phase == 2)
                        mask = 32;
                    else
                        mask = 0x40000;
                } else
                if (i == 8)
                {
                    mask = 32;
                } else
                if (keyCode == 54)
                {
                    if (phase == 2)
                        mask = 64;
                    else
                        mask = 0x10000;
                } else
                if (i == 5)
                {
                    mask = 64;
                } else
                if (keyCode == 55)
                {
                    mask = 128;
                } else
                if (keyCode == 56)
                {
                    if (phase == 2)
                        mask = 256;
                    else
                        mask = 0x20000;
                } else
                if (i == 6)
                {
                    mask = 256;
                } else
                if (keyCode == 57)
                {
                    mask = 512;
                } else
                if (keyCode == 42)
                {
                    mask = 1024;
                } else
                if (keyCode == 35)
                {
                    mask = 2048;
                } else
                {
                    // Any other key, including game actions not listed above, yields 0, so no bit
                    // is set for it.
                    mask = 0;
                }
            } else
            {
                mask = 8192;
            }
        else
            mask = 4096;
        return mask;
    }

    static {
        // Read once at class load.
        font = Font.getDefaultFont();
        levelData = (new byte[][]{
                new byte[]{-24, -24},
                new byte[]{-36, -32},
                new byte[]{46, -8},
                new byte[]{46, 8},
                new byte[]{-24, 16},
                new byte[]{-32, 16}
        });
        difficultyIndex = 3;
        speedDelays = (new short[]{
                Short.valueOf((short) 150), Short.valueOf((short) 120), Short.valueOf((short) 100), Short.valueOf((short) 70), Short.valueOf((short) 30), Short.valueOf((short) 20)
        });
        // Seeded from the clock, so each launch gets a different sequence.
        random = new Random(System.currentTimeMillis());
        // Seven entries, the same count as enemyKilled, bestTimes, activeFlags, hitboxes and
        // menuItemCount.
        levelUnlocked = (new boolean[]{
                false, false, false, false, false, false, false
        });
        obstacleFlags = (new boolean[]{
                false, false, false, false, false, false
        });
        levelWidths = (new int[]{
                2, 2, 1, 1, 1, 1
        });
        // 32 steps per full turn, in units of 1/1024: zero at 0 and 16, +1024 at 8, -1024 at 24.
        // Index 4 gives 724, about 1024 times the square root of one half.
        cosTable2 = (new short[]{
                Short.valueOf((short) 0), Short.valueOf((short) 212), Short.valueOf((short) 416), Short.valueOf((short) 616), Short.valueOf((short) 724), Short.valueOf((short) 817), Short.valueOf((short) 935), Short.valueOf((short) 1002), Short.valueOf((short) 1024), Short.valueOf((short) 1002), Short.valueOf((short) 935), Short.valueOf((short) 817), Short.valueOf((short) 724), Short.valueOf((short) 616), Short.valueOf((short) 416), Short.valueOf((short) 212),
                Short.valueOf((short) 0), Short.valueOf((short) -212), Short.valueOf((short) -416), Short.valueOf((short) -616), Short.valueOf((short) -724), Short.valueOf((short) -817), Short.valueOf((short) -935), Short.valueOf((short) -1002), Short.valueOf((short) -1024), Short.valueOf((short) -1002), Short.valueOf((short) -935), Short.valueOf((short) -817), Short.valueOf((short) -724), Short.valueOf((short) -616), Short.valueOf((short) -416), Short.valueOf((short) -212)
        });
        // The same curve as cosTable2 shifted by 8 entries, a quarter turn: 1024 at 0, 0 at 8,
        // -1024 at 16.
        cosTable3 = (new short[]{
                Short.valueOf((short) 1024), Short.valueOf((short) 1001), Short.valueOf((short) 935), Short.valueOf((short) 817), Short.valueOf((short) 724), Short.valueOf((short) 616), Short.valueOf((short) 416), Short.valueOf((short) 212), Short.valueOf((short) 0), Short.valueOf((short) -212), Short.valueOf((short) -416), Short.valueOf((short) -616), Short.valueOf((short) -724), Short.valueOf((short) -817), Short.valueOf((short) -935), Short.valueOf((short) -1001),
                Short.valueOf((short) -1024), Short.valueOf((short) -1001), Short.valueOf((short) -935), Short.valueOf((short) -817), Short.valueOf((short) -724), Short.valueOf((short) -616), Short.valueOf((short) -416), Short.valueOf((short)-212), Short.valueOf((short) 0), Short.valueOf((short) 212), Short.valueOf((short) 416), Short.valueOf((short) 616), Short.valueOf((short) 724), Short.valueOf((short) 817), Short.valueOf((short) 935), Short.valueOf((short) 1001)
        });
        particleFrames = (new int[][]{
                new int[]{4, 0, 7, 7}, new int[]{0, 0, 4, 7}
        });
        burstCount = 7;
        enemyKilled = (new boolean[]{
                false, false, false, false, false, false, false
        });
        // Seven pairs; hitboxOffsets below holds exactly twice as many.
        hitboxes = (new short[][]{
                new short[]{64, 52},
                new short[]{45, 73},
                new short[]{55, 98},
                new short[]{88, 95},
                new short[]{99, 61},
                new short[]{119, 75},
                new short[]{121, 105}
        });
        hitboxOffsets = (new short[][]{
                new short[]{-35, 35},
                new short[]{-20, 10},
                new short[]{-10, 30},
                new short[]{25, 20},
                new short[]{5, 40},
                new short[]{35, 10},
                new short[]{-20, -25},
                new short[]{-40, -3},
                new short[]{-15, -5},
                new short[]{-35, -10},
                new short[]{36, -20},
                new short[]{6, 25},
                new short[]{10, 20},
                new short[]{-8, 30}
        });
        carWidth = 35;
        stageNames = (new String[]{
                "记时 分数", "汽车 分数", "记时 分数", "记时 分数", "记时 分数", "记时 分数", "记时 分数", "记时 分数"
        });
        labels = new String[20];
        bestTimes = (new int[]{
                20000, 20000, 20000, 20000, 20000, 20000, 20000
        });
        backgroundColor = 0xffffff;
        barWidth = 120;
        barRows = 5;
        // Subtraction binds tighter than the shift, so this is (240 - 120) >> 1 = 60, which
        // centres the 120-wide bar within 240.
        barX = 240 - barWidth >> 1;
        barY = 288;
        barColor = 0xff0000;
        // menuOffsets, menuTargets, endPositions and menuIcons each have seven entries, matching
        // menuItemCount. Adding a menu item means extending all of them.
        menuOffsets = (new short[][]{
                new short[]{5, 3}, new short[]{5, 3}, new short[]{34, 47}, new short[]{76, 10}, new short[]{69, 31}, new short[]{99, 4}, new short[]{144, 57}
        });
        menuTargets = (new short[][]{
                new short[]{29, 15}, new short[]{39, 25}, new short[]{42, 55}, new short[]{100, 14}, new short[]{89, 56}, new short[]{141, 27}, new short[]{158, 70}
        });
        endPositions = (new short[][]{
                new short[]{12, 19}, new short[]{47, 29}, new short[]{20, 60}, new short[]{80, 16}, new short[]{97, 59}, new short[]{123, 18}, new short[]{144, 54}
        });
        menuIcons = (new byte[]{
                16, 16, 17, 19, 18, 20, 5
        });
        menuItemCount = 7;
        slideSpeed = 2;
        activeFlags = (new boolean[]{
                false, false, false, false, false, false, false
        });
        actionPressed = true;
        bonusPoints = 1;
        maxDifficulty = 7;
        // Consecutive points always share one coordinate, (19,13) to (15,13) to (15,11) and so on,
        // so each step between them is purely horizontal or vertical.
        mapData = (new byte[][]{
                new byte[]{19, 13}, new byte[]{15, 13}, new byte[]{15, 11}, new byte[]{11, 11}, new byte[]{11, 6}, new byte[]{4, 6}, new byte[]{4, 2}, new byte[]{0, 2}
        });
        flags2 = (new byte[]{
                1, 1, 1, 1, 1, 1
        });
        // Sized from mapData, one flag per point, so it follows any change to that table.
        blockedFlags = new boolean[mapData.length];
        ammoMax = 59;
        hitCount = 0;
        comboCount = 0;
        defenseStat = 0;
        bannerMax = 300;
        achievedFlags = new boolean[200];
        achieved = (new boolean[]{
                false, false, false, false, false, false, false, false, false, false, 
                false, false, false, false, false, false
        });
        angleIndex2 = (new int[]{
                29, 35, 32
        });
        ammo2 = 20;
        playerBaseX = 240;
        playerBaseY = 320;
        ammoX = 20;
        ammoY = 20;
        ammoCounts = (new int[]{
                10, 10, 10, 10, 10
        });
        ammoLimits = (new int[]{
                10000, 10000, 10000, 10000, 10000
        });
        // Ten records of four ints, with digit d at index 4·d. In each record the first value
        // equals the previous record's first value plus its third, e.g. 17 + 9 = 26 for digit 3.
        digitsSmall = (new int[]{
                0, 0, 8, 13, 9, 0, 8, 13, 17, 0, 9, 13, 26, 0, 9, 13, 35, 0, 9, 13, 
                44, 0, 9, 13, 53, 0, 9, 13, 62, 0, 9, 13, 71, 0, 9, 13, 
                80, 0, 9, 13
        });
        digitsMedium = (new int[]{
                0, 0, 7, 11, 8, 0, 7, 11, 15, 0, 8, 11, 23, 0, 8, 11, 
                31, 0, 8, 11, 39, 0, 8, 11, 47, 0, 8, 11, 55, 0, 8, 11, 
                63, 0, 8, 11, 71, 0, 8, 11
        });
        // Here the record for digit 0 sits after the others in the strip: digit 9 starts at 46
        // with width 5, and digit 0 starts at 52.
        digitsLarge = (new int[]{
                52, 0, 5, 8, 0, 0, 3, 8, 4, 0, 5, 8, 10, 0, 5, 8, 
                16, 0, 5, 8, 22, 0, 5, 8, 28, 0, 5, 8, 34, 0, 5, 8, 
                40, 0, 5, 8, 46, 0, 5, 8
        });
        fxBytes = new byte[] {6, 6, 6, 6, 6, 6};
        fxTimerC = 0;
        short offsets[][] = {
                {30, -80}, {30, 180}, {80, -80}, {80, 180}, {120, -80}, {120, 180}
        };
        fxData = new byte[] {8, 8, 8, 8, 8, 8};
        fxBuffer = new byte[] {8, 8, 8, 8, 8, 8};
        fxCoords = (new short[][] {
                new short[] {-50, -52}, new short[] {-65, -46}, new short[] {-70, -40}, new short[] {50, -52}, new short[] {65, -46}, new short[] {70, -40}, new short[] {-65, 42}, new short[] {-65, 36}, new short[] {-70, 30}, new short[] {50, 40},
                new short[] {65, 40}, new short[] {70, 40}
        });
        fxWeights = new byte[] {3, 2, 2, 2, 1, 0};
        fxLimit = 11;
        fxLevelB = 93;
        fxLevelC = 8;
        bobOffsets = (new byte[] {
                0, 13, 24, 41
        });
        animFrame2 = 10;
        fxRates = (new byte[] {
                1, 2, 3, 4, 6, 8, 12
        });
        fxOn = true;
        fxRepeat = true;
        fxChained = true;
        // The three modes start at the last index, 6, which selects the largest rate, 12.
        fxModeA = (byte)(fxRates.length - 1);
        fxModeB = (byte)(fxRates.length - 1);
        fxModeC = (byte)(fxRates.length - 1);
        dropStep = 18;
        fxLimitB = 39;
        fxLimitC = 323;
        fxNotes = (new byte[] {
                7, 8, 8, 9, 9, 7
        });
        bonusType = 0;
        fxNames = (new String[] {
                "7     7     7", "苹果   苹果    苹果", "酒吧   酒吧   酒吧", "木头", "水", "金属"
        });
        attackTimer = 35;
        facingLeft = true;
        aimPower = 115;
        bonusUnlocked = false;
        combo = 4;
        fxHeader = new byte[] {5, 3, 2, 2, 1, 0};
        fxTrailer = new byte[] {6, 5, 4, 4, 3, 1};
        bossBarX = -177;
        tileSize = 22;
        bandCodeB = 22;
        bandCountA = 24;
        // Each flag array is sized from its count. The counts are bytes, so none can exceed 127.
        bandFlagsA = new boolean[bandCountA];
        bandCountB = 23;
        bandFlagsB = new boolean[bandCountB];
        bandCountC = 21;
        bandFlagsC = new boolean[bandCountC];
        // Created at class load, so the field is non-null from the start.
        dialog = new Unit();
        // 37 entries at 10-degree steps, index n holding 1024·cos(10n degrees): 1024 at 0, 0 at 9,
        // -1024 at 18. The last entry repeats the first, so a lookup at 360 degrees needs no wrap.
        sinTable = new short[] {
                1024, 1008, 962, 886, 784, 658, 512, 350, 177, 0,
                -177, -350, -512, -658, -784, -886, -962, -1008, -1024, -1008,
                -962, -886, -784, -658, -512, -350, -177, 0, 177, 350,
                512, 658, 784, 886, 962, 1008, 1024
        };
        // Same layout holding 1024·sin(10n degrees): 1024 at 9, -1024 at 27, and 0 again at 36.
        cosTable = new short[] {
                0, 177, 350, 512, 658, 784, 886, 962, 1008, 1024,
                1008, 962, 886, 784, 658, 512, 350, 177, 0, -177,
                -350, -512, -658, -784, -886, -962, -1008, -1024, -1008, -962,
                -886, -784, -658, -512, -350, -177, 0
        };
        // Three offsets 12 apart, one for each row of laneMatrix.
        laneOffsets = new int[] {
                0, 12, 24
        };
        laneMatrix = new int[][] {
                {
                        0, 0
                }, {
                0, 0
        }, {
                0, 0
        }
        };
        laneReady = true;
        curveLength = 30;
        curveHeight = 100;
        // 91 entries for 0 to 90 degrees, index n close to 255·sin(n degrees): 127 at 30, 255 at
        // 90. Only a quarter wave is stored.
        curveTable = new short[] {
                0, 4, 8, 13, 17, 22, 26, 31, 35, 39,
                44, 48, 53, 57, 61, 65, 70, 74, 78, 83,
                87, 91, 95, 99, 103, 107, 111, 115, 119, 123,
                127, 131, 135, 138, 142, 146, 149, 153, 156, 160,
                163, 167, 170, 173, 177, 180, 183, 186, 189, 192,
                195, 198, 200, 203, 206, 208, 211, 213, 216, 218,
                220, 223, 225, 227, 229, 231, 232, 234, 236, 238,
                239, 241, 242, 243, 245, 246, 247, 248, 249, 250,
                251, 251, 252, 253, 253, 254, 254, 254, 254, 254,
                255
        };
        // Any failure to open or read the resource is swallowed, leaving every byte zero.
        // getResourceAsStream returns null for a missing resource, and the exception that follows
        // lands in the same catch.
        data = new byte[652];
        try {
            // The leading slash makes the name absolute, so it resolves from the root of the
            // archive rather than relative to a package.
            InputStream inputStream = "".getClass().getResourceAsStream("/_bb");
            inputStream.read(data);
            inputStream.close();
        } catch(Exception exception) { }
        dataKey = 0;
    }
}
