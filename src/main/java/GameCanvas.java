import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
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
    private long loopFrames;
    private MainJlet app;
    private long frameStart;
    private long frameTime;
    private long frameDelay;
    /**
     * final fixes only the array reference; any class can still change the six byte pairs in
     * place.
     */
    public static final byte[][] debrisOffsets;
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
    private int[] keyQueue = new int[1];
    private int queueHead;
    private int queueTail;
    public static int animTick2;
    public static int coinCount;
    public static int frameCount;
    public static int elapsedTicks;
    public static Random random;
    private boolean gameOver = true;
    private static SpriteList barrageList;
    private static SpriteList enemyPool;
    private static SpriteList enemyList;
    private static SpriteList blockList;
    private static SpriteList hazardList;
    private static SpriteList effectList;
    private static SpriteList barrelSprite;
    private static SpriteList spawnPoints;
    private static SpriteList burstList;
    private static SpriteList debrisPool;
    private static SpriteList bridgeSprite;
    private static SpriteList activeSprites;
    private static SpriteList dropList;
    private static SpriteList coinSprite;
    private static SpriteList gemSprite;
    private static SpriteList crateSprite;
    public static int cameraX;
    public static int cameraY;
    public static byte phase;
    private static boolean[] levelUnlocked;
    public static int stageFrames;
    public static boolean paused;
    private static int menuChoice;
    private int arrowTick;
    private int scrollY;
    private int panelX;
    private int panelY;
    private boolean blinkFlag = true;
    private boolean falling;
    private int menuFrames;
    private static int flyOutX;
    private boolean crashed;
    private int flyOutFrame;
    private static boolean[] rowSlideForward;
    private static int menuRow;
    private int rowSpacing;
    private int[] rollOutSteps = new int[6];
    private int[] rowSlideSteps = {3, 3, 3, 3, 3, 3};
    private static int rollOutFrames;
    private static final int[] rowRollOutFrames;
    private Image[] menuRowImages = new Image[6];
    private Image[] hudImages;
    private int[][] rowPositions = new int[6][2];
    private static int logoPhase;
    private Image[] logoImages = new Image[2];
    private Image logoBottom;
    private Image logoTop;
    private static int logoTimer;
    private boolean inMenu;
    private static final short[] sinTable32;
    private static final short[] cosTable32;
    private byte[][] particles = new byte[16][4];
    private static final int[][] particleFrames;
    int cursor;
    private static int bannerX;
    private static int bannerHoldTimer;
    private static int bannerSpeed;
    private static int burstCount;
    private int fadeLevel;
    public static int titleX;
    public static int titleY;
    public static boolean inFinale;
    public static boolean[] enemyKilled;
    private static short[][] markerPoints;
    private static short[][] hitboxOffsets;
    public static int sceneTimer;
    public static int sceneStep;
    public static boolean cleared;
    public static int storyTicks;
    public static int introX;
    public static int introY;
    public static int introFrames;
    public static boolean skipStory;
    public static boolean finalStage;
    public static int clearTicks;
    public static boolean resultTextDone;
    public static int clearBarW;
    public static int clearBarH;
    public static int bonus;
    public static int totalScore;
    public static boolean isBossFight;
    private static String[] bonusLabels;
    private static int[] targetScores;
    public static int optionsX;
    public static int optionsY;
    public static int optionsRow;
    public static int menuTick;
    public static int musicLevel;
    public static int direction;
    public static boolean musicRowSelected;
    public static boolean speedRowSelected;
    public static int loadStep;
    public static int backgroundColor;
    public static int barWidth;
    public static int barRows;
    public static int barX;
    public static int barY;
    public static int barColor;
    public static boolean loading;
    private static short[][] menuOffsets;
    private static short[][] menuTargets;
    private static short[][] endPositions;
    private static final byte[] menuIcons;
    public static int levelIndex;
    public static int menuItemCount;
    public static int selectedMission;
    private static int panelTopY;
    private static int panelBottomY;
    private static int animTicks;
    private static int slideSpeed;
    private static int bounceCount;
    private static boolean[] activeFlags;
    private static boolean panelsClosing;
    private static int cursorStep;
    private static int pointerX;
    private static int pointerY;
    private static int targetPointerX;
    private static int targetPointerY;
    private static int stepX;
    private static int stepY;
    private static int labelX;
    private static int labelY;
    private static int slideInTicks;
    private static int slideInX;
    private static int slideInStep;
    private static boolean introDone;
    private static int blinkTicks;
    private static boolean blinkOn;
    public static boolean invincible;
    public static boolean actionPressed;
    public static int dialogFrames;
    public static Book book;
    public boolean awaitingConfirm;
    public int maskX1;
    public int maskX2;
    public int maskW1;
    public int maskW2;
    public static int barStep;
    public static int bonusPoints;
    public static int panelDropY;
    public static int panelStep;
    public static boolean pagesDone;
    public static String messageId;
    public static byte speaker;
    public static boolean inputLocked;
    public static int savedCameraX;
    public static int savedCameraY;
    public static int panTargetX;
    public static int panTargetY;
    public static int focusTileX;
    public static int focusTileY;
    public static int panStepX;
    public static int panStepY;
    public static boolean returning;
    public static boolean pendingSlide;
    public static int holdTicks;
    public static boolean blinkPhase;
    public static final byte[][] waypoints;
    private static byte[] patrolSteps;
    public static final boolean[] blockedFlags;
    public static boolean alertBarShown;
    public boolean releaseMode = true;
    public static int blinkFrames;
    public static int heroX;
    public static int heroY;
    public static int timerMinutes;
    public static int timerSeconds;
    public static int maxSeconds;
    public static int fadeAlpha;
    public static int fadeSpeed;
    public static int bossPhase;
    public static int wood;
    public static int water;
    public static int metal;
    public static int stageProgress;
    public static int energy;
    public static int maxEnergy;
    private static boolean bannerVisible;
    private static int killScore;
    private static int bonusCount;
    private static int slideSpeed2;
    private static int resultHoldTicks;
    private static boolean actionLock;
    private static boolean introFinished;
    public static boolean[] achievedFlags;
    public static boolean[] achieved;
    public static int heldFrames;
    public static int exitFrames;
    private static boolean blockUp;
    private static boolean blockDown;
    private static boolean actionEnabled;
    private static boolean blockRight;
    private int failTicks;
    public static boolean gameStarted;
    public static int introTicks;
    public static int endTicks;
    public static int resultTextId;
    private static boolean alertVisible;
    private static int alertTimer;
    private static byte enemiesSpawned;
    private static boolean isBossFightOn;
    private int barSpeed2;
    private static int fireCounter;
    private boolean[] keyStates = new boolean[4];
    private static boolean hasDialog;
    private static int[] coneAngles;
    private static boolean sweepReversed;
    private static int coneX1;
    private static int coneY1;
    private static int coneX2;
    private static int coneY2;
    private static boolean hasSpecialAction;
    private static int shakeDir;
    private static int shakeStep;
    private static int playerBaseX;
    private static int playerBaseY;
    private boolean heroHitFlag;
    private static int recenterStepX;
    private static int recenterStepY;
    public static int[] attackDamage;
    private static int[] healthLimits;
    private static int levelBarIndex;
    private static int barOffset;
    private static int bannerTick;
    private static int barSpeed;
    private static final int[] digitsSmall;
    private static final int[] digitsMedium;
    private static final int[] digitsLarge;
    private static int minimapScrollX;
    private static int minimapScrollY;
    private static int mapTilesWide;
    private static int mapTilesHigh;
    private static int minimapX;
    private static int minimapY;
    private static boolean showMapOutline;
    private static byte[] chaserSteps;
    private static int keypadHits;
    private static boolean keypadActive;
    private static int keypadTicks;
    private static boolean cellLit;
    private static int litTicks;
    private static int litCell;
    private static int markerFrame;
    private static int cellPitch;
    private static int[][] cellPositions;
    private static int hitCellX;
    private static int hitCellY;
    private static int barHeightProgress;
    private static boolean effectActive;
    private static int effectFrame;
    private static byte[] attackSteps;
    private static int returnX;
    private static int returnY;
    private static Unit attackTarget;
    private static byte[] slideSteps;
    private static final short[][] orbitOffsets;
    private static byte[] orbitSteps;
    public static boolean aimVisible;
    private static int probeDistance;
    public static boolean exitReached;
    public static int camTargetX;
    public static int camTargetY;
    private static int targetX;
    private static int targetY;
    private static boolean splashActive;
    private static int splashBallX;
    private static int splashBallY;
    private static int launchX;
    private static int launchY;
    private static int splashY;
    private static int splashX;
    private static int splashSpeed;
    private static int splashFrame;
    private static boolean splashLanded;
    private static boolean splashHeals;
    private static boolean splashPeaked;
    private static byte[] bobOffsets;
    private static int leverFrame;
    private static int leftReelOffset;
    private static int midReelOffset;
    private static int rightReelOffset;
    private static byte[] reelSpeeds;
    private static boolean leftStopped;
    private static boolean midStopped;
    private static boolean rightStopped;
    private static byte leftSpeedIndex;
    private static byte midSpeedIndex;
    private static byte rightSpeedIndex;
    private static int dropStep;
    private static int trayX;
    private static int trayY;
    private static int leftReelX;
    private static int leftReelY;
    private static byte[] reelSymbols;
    private static int animCounter;
    private static boolean animating;
    private static int midReelX;
    private static int midReelY;
    private static int rightReelX;
    private static int rightReelY;
    private static boolean trayArrived;
    private static int slotFrame;
    public static int bonusType;
    private static String[] slotLabels;
    private static boolean slotSettled;
    private static boolean brakeOff;
    private static int slotResult;
    private static int resultTicks;
    private static boolean reelsSpinning;
    public static boolean bonusMode;
    public static int attackStage;
    public static int attackTimer;
    private boolean bossSpawned;
    private static int bossSpawnTicks;
    public static int escapeProgress;
    public static boolean facingLeft;
    public static boolean facingRight;
    public static int aimPower;
    public static boolean burstRequested;
    public static int ufoCount;
    public static boolean attacking;
    public static final byte[] heroSteps;
    public static final byte[] heroFollowSteps;
    public static int aimX;
    public static int aimY;
    public static int walkTargetX;
    public static int walkTargetY;
    public static boolean aiming;
    public static int deltaX;
    public static int aimTicks;
    public static boolean dialogClosed;
    public static int bossFallTicks;
    private static int bossBarY;
    private static int bossBarX;
    public static Unit boss;
    private static boolean sceneLock;
    private static boolean bossHitFlash;
    private static int bossFlashTick;
    private static int bossIntroTick;
    private static int bossBaseY;
    public static byte tileSize;
    public static byte tileStepY;
    public static int mapWidth;
    public static int mapHeight;
    public static int viewWidth;
    public static int viewHeight;
    public static byte[] groundLayer;
    public static byte[] overlayLayer;
    public static byte[] objectLayer;
    public static byte[] collisionLayer;
    public static int tileOffsetX;
    public static int tileOffsetY;
    public static Image[] bandImagesA;
    public static Image[] bandImagesB;
    public static Image[] tileImages;
    public static Image[] spriteImages;
    public static Image[] backgroundImages;
    public static Image[] roomAltImages;
    public static Image[] objectImages;
    public static Image[] uiImages;
    public static Image[] endingImages;
    public static byte tileTypeCount;
    public static boolean[] usedTiles;
    public static byte roomTypeCount;
    public static boolean[] usedRooms;
    public static byte objectTypeCount;
    public static boolean[] usedObjects;
    public static Image[] bossImages;
    public static Image[] debrisImages;
    public static Image[] buttonImages;
    public static Image[] shieldImages;
    public static Image[] bombImages;
    public static Image[] turretFrames;
    public static Image[] barrelFrames;
    public static Image blinkImage;
    public static Image[] smapImages;
    public static Image[] decorImages;
    public static Image[] fenceFrames;
    public static Image[] bridgeFrames;
    public static byte doorCounter;
    public static byte blockCounter;
    public static Image[] pickupImages;
    public static Image[] arrowImages;
    public static Image[] coinFrames;
    public static Image[] gemFrames;
    public static Image[] crateFrames;
    public static Image[] iconFrames;
    public static Image circleImage;
    public static Image[] cheImages;
    public static boolean cameraFollow;
    public static Image[] portraitFrames;
    public static Image[] optionImages;
    public static Unit player;
    public static Unit dialog;
    public Unit activeEnemy;
    static final short[] cosTable;
    static final short[] sinTable;
    public static int[] orbitAngles;
    public static int[][] orbitPoints;
    public static boolean orbitClockwise;
    public static int angleIndex;
    public static short[] snowX1;
    public static short[] snowY1;
    public static short[] snowX2;
    public static short[] snowY2;
    public static short[] snowX3;
    public static short[] snowY3;
    public static int snowDelay;
    public static int snowRangeX;
    public static int snowRangeY;
    private Player musicPlayer;
    private int musicTrack = 3;
    private short[] musicVolumes = {0, 20, 40, 60, 80, 100};
    private byte pendingMusic;
    private int fadeCounter;
    private boolean musicPending;
    static short[] curveTable;
    static int waveAmplitude;
    static int waveLength;
    static int waveSliceWidth;
    static int wavePhase;
    static Image waveImage;
    static boolean waveDrawn;
    public static int hudX;
    public static int waveX;
    public static int waveY;
    public static boolean waveActive;
    private static String[] labels;
    private static byte[] data;
    private int bootStringIndex = 0;
    private int dataOffset;
    private long dataTimer;
    private static long dataStamp;
    private static MIDlet midlet;
    private Image image;
    private byte dataMode = 2;
    private final byte[] dataBuffer = new byte[256];
    private int dataIndexA;
    private int cleanupStep;
    private int digestA;
    private int digestB;
    private int digestC;
    private int digestD;
    private int dataIndexG;
    private long byteCount;
    private int bufferLength;
    private byte[] buffer;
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
        if ((queueHead + 1) % keyQueue.length == queueTail)
        {
            return false;
        } else
        {
            keyQueue[queueHead] = key;
            queueHead = (queueHead + 1) % keyQueue.length;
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
            int key = keyQueue[queueTail];
            queueTail = (queueTail + 1) % keyQueue.length;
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
        for (i = 0; i < keyQueue.length; i++)
        {
            keyQueue[i] = 0;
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
                int i = getGameAction(keyCode);
                // Digit keys use the Canvas codes 48 to 57 for 0 to 9; 42 is star and 35 is pound.
                if (keyCode == KEY_NUM0)
                {
                    mask = 1;
                } else
                if (keyCode == KEY_NUM1)
                {
                    mask = 2;
                } else
                if (keyCode == KEY_NUM2)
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
                if (i == UP)
                {
                    mask = 4;
                } else
                if (keyCode == KEY_NUM3)
                {
                    mask = 8;
                } else
                if (keyCode == KEY_NUM4)
                {
                    if (phase == 2)
                        mask = 16;
                    else
                        mask = 32768;
                } else
                if (i == LEFT)
                {
                    mask = 16;
                } else
                if (keyCode == KEY_NUM5)
                {
                    if (phase == 2)
                        mask = 32;
                    else
                        mask = 0x40000;
                } else
                if (i == FIRE)
                {
                    mask = 32;
                } else
                if (keyCode == KEY_NUM6)
                {
                    if (phase == 2)
                        mask = 64;
                    else
                        mask = 0x10000;
                } else
                if (i == RIGHT)
                {
                    mask = 64;
                } else
                if (keyCode == KEY_NUM7)
                {
                    mask = 128;
                } else
                if (keyCode == KEY_NUM8)
                {
                    if (phase == 2)
                        mask = 256;
                    else
                        mask = 0x20000;
                } else
                if (i == DOWN)
                {
                    mask = 256;
                } else
                if (keyCode == KEY_NUM9)
                {
                    mask = 512;
                } else
                if (keyCode == KEY_STAR)
                {
                    mask = 1024;
                } else
                if (keyCode == KEY_POUND)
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
        debrisOffsets = (new byte[][]{
                new byte[]{-24, -24},
                new byte[]{-36, -32},
                new byte[]{46, -8},
                new byte[]{46, 8},
                new byte[]{-24, 16},
                new byte[]{-32, 16}
        });
        difficultyIndex = 3;
        speedDelays = (new short[]{
                150, 120, 100, 70, 30, 20
        });
        // Seeded from the clock, so each launch gets a different sequence.
        random = new Random(System.currentTimeMillis());
        // Seven entries, the same count as enemyKilled, targetScores, activeFlags, hitboxes and
        // menuItemCount.
        levelUnlocked = (new boolean[]{
                false, false, false, false, false, false, false
        });
        rowSlideForward = (new boolean[]{
                false, false, false, false, false, false
        });
        rowRollOutFrames = (new int[]{
                2, 2, 1, 1, 1, 1
        });
        // 32 steps per full turn, in units of 1/1024: zero at 0 and 16, +1024 at 8, -1024 at 24.
        // Index 4 gives 724, about 1024 times the square root of one half.
        sinTable32 = (new short[]{
                0, 212, 416, 616, 724, 817, 935, 1002, 1024, 1002, 935, 817, 724, 616, 416, 212,
                0, -212, -416, -616, -724, -817, -935, -1002, -1024, -1002, -935, -817, -724, -616, -416, -212
        });
        // The same curve as sinTable32 shifted by 8 entries, a quarter turn: 1024 at 0, 0 at 8,
        // -1024 at 16.
        cosTable32 = (new short[]{
                1024, 1001, 935, 817, 724, 616, 416, 212, 0, -212, -416, -616, -724, -817, -935, -1001,
                -1024, -1001, -935, -817, -724, -616, -416, Short.valueOf((short)-212), 0, 212, 416, 616, 724, 817, 935, 1001
        });
        particleFrames = (new int[][]{
                new int[]{4, 0, 7, 7}, new int[]{0, 0, 4, 7}
        });
        burstCount = 7;
        enemyKilled = (new boolean[]{
                false, false, false, false, false, false, false
        });
        // Seven pairs; hitboxOffsets below holds exactly twice as many.
        markerPoints = (new short[][]{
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
        introFrames = 35;
        bonusLabels = (new String[]{
                "记时 分数", "汽车 分数", "记时 分数", "记时 分数", "记时 分数", "记时 分数", "记时 分数", "记时 分数"
        });
        labels = new String[20];
        targetScores = (new int[]{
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
        panelStep = 7;
        // Consecutive points always share one coordinate, (19,13) to (15,13) to (15,11) and so on,
        // so each step between them is purely horizontal or vertical.
        waypoints = (new byte[][]{
                new byte[]{19, 13}, new byte[]{15, 13}, new byte[]{15, 11}, new byte[]{11, 11}, new byte[]{11, 6}, new byte[]{4, 6}, new byte[]{4, 2}, new byte[]{0, 2}
        });
        patrolSteps = (new byte[]{
                1, 1, 1, 1, 1, 1
        });
        // Sized from waypoints, one flag per point, so it follows any change to that table.
        blockedFlags = new boolean[waypoints.length];
        maxSeconds = 59;
        wood = 0;
        water = 0;
        metal = 0;
        maxEnergy = 300;
        achievedFlags = new boolean[200];
        achieved = (new boolean[]{
                false, false, false, false, false, false, false, false, false, false, 
                false, false, false, false, false, false
        });
        coneAngles = (new int[]{
                29, 35, 32
        });
        shakeStep = 20;
        playerBaseX = 240;
        playerBaseY = 320;
        recenterStepX = 20;
        recenterStepY = 20;
        attackDamage = (new int[]{
                10, 10, 10, 10, 10
        });
        healthLimits = (new int[]{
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
        chaserSteps = new byte[] {6, 6, 6, 6, 6, 6};
        markerFrame = 0;
        short offsets[][] = {
                {30, -80}, {30, 180}, {80, -80}, {80, 180}, {120, -80}, {120, 180}
        };
        attackSteps = new byte[] {8, 8, 8, 8, 8, 8};
        slideSteps = new byte[] {8, 8, 8, 8, 8, 8};
        orbitOffsets = (new short[][] {
                new short[] {-50, -52}, new short[] {-65, -46}, new short[] {-70, -40}, new short[] {50, -52}, new short[] {65, -46}, new short[] {70, -40}, new short[] {-65, 42}, new short[] {-65, 36}, new short[] {-70, 30}, new short[] {50, 40},
                new short[] {65, 40}, new short[] {70, 40}
        });
        orbitSteps = new byte[] {3, 2, 2, 2, 1, 0};
        probeDistance = 11;
        splashX = 93;
        splashSpeed = 8;
        bobOffsets = (new byte[] {
                0, 13, 24, 41
        });
        leverFrame = 10;
        reelSpeeds = (new byte[] {
                1, 2, 3, 4, 6, 8, 12
        });
        leftStopped = true;
        midStopped = true;
        rightStopped = true;
        // The three modes start at the last index, 6, which selects the largest rate, 12.
        leftSpeedIndex = (byte)(reelSpeeds.length - 1);
        midSpeedIndex = (byte)(reelSpeeds.length - 1);
        rightSpeedIndex = (byte)(reelSpeeds.length - 1);
        dropStep = 18;
        trayX = 39;
        trayY = 323;
        reelSymbols = (new byte[] {
                7, 8, 8, 9, 9, 7
        });
        bonusType = 0;
        slotLabels = (new String[] {
                "7     7     7", "苹果   苹果    苹果", "酒吧   酒吧   酒吧", "木头", "水", "金属"
        });
        attackTimer = 35;
        facingLeft = true;
        aimPower = 115;
        burstRequested = false;
        ufoCount = 4;
        heroSteps = new byte[] {5, 3, 2, 2, 1, 0};
        heroFollowSteps = new byte[] {6, 5, 4, 4, 3, 1};
        bossBarX = -177;
        tileSize = 22;
        tileStepY = 22;
        tileTypeCount = 24;
        // Each flag array is sized from its count. The counts are bytes, so none can exceed 127.
        usedTiles = new boolean[tileTypeCount];
        roomTypeCount = 23;
        usedRooms = new boolean[roomTypeCount];
        objectTypeCount = 21;
        usedObjects = new boolean[objectTypeCount];
        // Created at class load, so the field is non-null from the start.
        dialog = new Unit();
        // 37 entries at 10-degree steps, index n holding 1024·cos(10n degrees): 1024 at 0, 0 at 9,
        // -1024 at 18. The last entry repeats the first, so a lookup at 360 degrees needs no wrap.
        cosTable = new short[] {
                1024, 1008, 962, 886, 784, 658, 512, 350, 177, 0,
                -177, -350, -512, -658, -784, -886, -962, -1008, -1024, -1008,
                -962, -886, -784, -658, -512, -350, -177, 0, 177, 350,
                512, 658, 784, 886, 962, 1008, 1024
        };
        // Same layout holding 1024·sin(10n degrees): 1024 at 9, -1024 at 27, and 0 again at 36.
        sinTable = new short[] {
                0, 177, 350, 512, 658, 784, 886, 962, 1008, 1024,
                1008, 962, 886, 784, 658, 512, 350, 177, 0, -177,
                -350, -512, -658, -784, -886, -962, -1008, -1024, -1008, -962,
                -886, -784, -658, -512, -350, -177, 0
        };
        // Three offsets 12 apart, one for each row of orbitPoints.
        orbitAngles = new int[] {
                0, 12, 24
        };
        orbitPoints = new int[][] {
                {
                        0, 0
                }, {
                0, 0
        }, {
                0, 0
        }
        };
        orbitClockwise = true;
        snowRangeX = 30;
        snowRangeY = 100;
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

    public final void keyPressed(int keyCode) {
        this.clearKeys();
        this.pressKey(this.mapKeyCode(keyCode));
        if (animTick2 > 0) {
            return;
        }

        // coinCount takes the key only while animTick2 is 0 or less.
        coinCount = this.mapKeyCode(keyCode);
    }

    public final void keyRepeated(int keyCode) {
        this.pressKey(this.mapKeyCode(keyCode));
    }

    public final void keyReleased(int keyCode) {
        this.releaseKey(this.mapKeyCode(keyCode));
        int mapped = this.mapKeyCode(keyCode);
        if ((frameCount & mapped) != 0) {
            coinCount &= ~mapped;
        } else {
            elapsedTicks |= mapped;
        }
    }

    // 两点间距离：放大 100 倍开方后再除以 10
    private int distance(int x1, int y1, int x2, int y2) {
        int dx = abs(x2 - x1);
        int dy = abs(y2 - y1);
        return intSqrt((power(dx, 2) + power(dy, 2)) * 100) / 10;
    }

    // 整数平方根：先按 3 的倍数找上界，再二分
    private static int intSqrt(int value) {
        int high;
        for (high = 1; high * high < value; high *= 3) {
        }

        int low = high / 3;

        while (high - low > 1) {
            int mid;
            if ((mid = (high + low) / 2) * mid > value) {
                high = mid;
            } else {
                low = mid;
            }
        }

        return high - 1;
    }

    /**
     * Base 2 uses a shift, so exponent must stay below 31 for a positive result. Otherwise the
     * loop multiplies exponent - 1 more times, e.g. power(3, 3) = 3 * 3 * 3 = 27. Exponent 0
     * returns 1.
     */
    private static int power(int base, int exponent) {
        if (base == 2) {
            return 1 << exponent;
        }
        int result = base;
        if (exponent == 0) {
            return 1;
        }
        for (int step = 0; step < exponent - 1; ++step) {
            result *= base;
        }
        return result;
    }

    private void repaintFull() {
        // serviceRepaints blocks until paint has run, so the frame time measured in run() includes
        // drawing.
        repaint(0, 0, 240, 320);
        serviceRepaints();
    }

    private void clearScreen(int color) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(color);
        graphics.fillRect(0, 0, 240, 320);
    }

    /**
     * range must not be 0. The remainder keeps the sign of nextInt(), and abs folds it to
     * 0..range-1, so randomRange(0, 10) returns 0 to 9.
     */
    public static int randomRange(int base, int range) {
        return abs(random.nextInt() % range) + base;
    }

    /**
     * 按锚点绘制图片的一个区域
     *
     * @param image  图片
     * @param x      显示横坐标x
     * @param y      显示纵坐标y
     * @param srcX   裁剪X
     * @param srcY   裁剪Y
     * @param width  裁剪宽
     * @param height 裁剪高
     * @param anchor 锚点值（本类自定义的取值）
     * @param g      画笔
     */
    public static void drawAligned(Image image, int x, int y, int srcX, int srcY, int width, int height, int anchor, Graphics g) {

        // The anchors below use these bits: 1 top, 2 x is the right edge, 4 x is the left edge, 8
        // bottom, 16 vertical centre, 32 horizontal centre. For example, 48 centres the region on
        // (x, y). Any other value prints a warning and draws at 0,0.
        int drawX = 0, drawY = 0;
        switch (anchor) {
            case 3:
                drawX = x - width;
                drawY = y;
                break;
            case 5:
                drawX = x;
                drawY = y;
                break;
            case 10:
                drawX = x - width;
                drawY = y - height;
                break;
            case 12:
                drawX = x;
                drawY = y - height;
                break;
            case 18:
                drawX = x - width;
                drawY = y - (height >> 1);
                break;
            case 20:
                drawX = x;
                drawY = y - (height >> 1);
                break;
            case 33:
                drawX = x - (width >> 1);
                drawY = y;
                break;
            case 40:
                drawX = x - (width >> 1);
                drawY = y - height;
                break;
            case 48:
                drawX = x - (width >> 1);
                drawY = y - (height >> 1);
                break;
            default:
                System.out.println("!!! WRITER YOURSELF !!!");
                break;
        }
        // The clip is the destination rectangle and the whole image is shifted by -srcX, -srcY, so
        // only the source region shows. The clip stays set afterwards, so callers reset it before
        // drawing text.
        g.setClip(drawX, drawY, width, height);
        g.drawImage(image, drawX - srcX, drawY - srcY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * @param image  图片
     * @param x      显示横坐标x
     * @param y      显示纵坐标y
     * @param anchor 锚点值（本类自定义的取值）
     * @param g      画笔
     */
    public static void drawImageAligned(Image image, int x, int y, int anchor, Graphics g) {

        // This draws the whole image. image must not be null, which loadImage can return.
        drawAligned(image, x, y, 0, 0, image.getWidth(), image.getHeight(),

                anchor, g);
    }

    /**
     * This returns null instead of throwing, so callers must check the result.
     */
    private static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            System.out.println("!!!!!! READ PNG ERROR : "
                    + path);
            return null;
        }
    }

    // ⬇ 初始化与素材装载
    public GameCanvas(MainJlet app) {
        String[] soundFiles = {"/sound/1.mid", "/sound/3.mid", "/sound/intro.mid"};
        this.app = app;
        setFullScreenMode(true);
        running = true;

        // font must already be set, because Book is sized from its height.
        book = new Book(font.getHeight());
        new Thread(this).start();
        phase = 1;

        levelUnlocked[0] = true;
        this.loadUiImages();
    }

    // 线程运行入口；循环负责监听按键、推进游戏状态并请求重绘。
    public final void run() {
        // dataKey below 1 selects the boot sequence. In that case this thread ends after initGame
        // and never enters the main loop below.
        if (dataKey < ((byte) 1)) {
            // 启动阶段：按固定帧间隔推进，直到计时结束
            while (dataStamp < dataTimer) {
                if (isShown()) {
                    long startMillis = System.currentTimeMillis();
                    onIdle();
                    repaint();
                    serviceRepaints();
                    int elapsed = (int) (System.currentTimeMillis() - startMillis);
                    // This sleeps for the rest of the dataOffset budget. dataStamp advances by
                    // dataOffset either way, so the boot phase lasts a fixed number of shown
                    // frames, not a fixed wall time.
                    if (elapsed < dataOffset) {
                        try {
                            Thread.sleep((long) (dataOffset - elapsed));
                        } catch (Exception e) {
                        }

                        dataStamp += dataOffset;
                    } else {
                        dataStamp += dataOffset;
                    }
                }
            }

            markShown();
            try {
                initGame();
            } catch (Exception e) {
            }
            return;
        } else {
            while (running) {
                Thread.yield();
                frameStart = System.currentTimeMillis();
                ++loopFrames;
                pollKeys();
                resumeGame();
                repaintFull();
                frameTime = System.currentTimeMillis() - frameStart;
                // frameDelay is read every frame, so a speed change takes effect on the next
                // frame. A frame that already took longer than the delay is not slept.
                frameDelay = getSpeedDelay();
                if (frameTime < frameDelay) {
                    try {
                        Thread.sleep(frameDelay - frameTime);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (!paused) {
                    // The first unpaused pass with fadeCounter at 0 only sets it and skips the
                    // music check, so queued music starts one frame later.
                    if (fadeCounter == 0) {
                        fadeCounter = 1;
                        continue;
                    }

                    // gameOver is false only while the music level is 0 (see drawSettings). Queued
                    // music therefore waits and is never started with the volume off.
                    if (musicPending && gameOver) {
                        playMusic(pendingMusic);
                        musicPending = false;
                    }
                }
            }

            MainJlet.instance.destroyApp(true);
        }
    }

    // ⬇ 绘制入口
    public final void paint(Graphics g) {
        if (dataKey < ((byte) 1)) {
            // This processes one boot string per paint, at most 20 in total, so the work is spread
            // across boot frames.
            if (bootStringIndex < 20) {
                labels[bootStringIndex] = unscrambleString(labels[bootStringIndex]);
                bootStringIndex++;
            }

            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0xFFFFFF);
            if (image != null) {
                // Anchor 3 here is the MIDP value HCENTER|VCENTER. It is not the class-defined
                // anchor 3 of drawAligned, which places the image right-top.
                g.drawImage(image, getWidth() / 2,
                        getHeight() / 2, 3);
            }

            return;
        } else {
            this.graphics = g;
            this.clearScreen(0);
            // While paused, only this message is drawn and no phase runs. resumeGame ends the
            // pause.
            if (paused) {
                this.graphics.setClip(0, 0, 240, 320);
                this.graphics.setColor(0x0F0F0F);
                this.graphics.fillRect(0, 0, 240, 320);
                this.graphics.setColor(253, 229, 189);
                this.graphics.drawString("按5键返回游戏", 120, 160, Graphics.HCENTER | Graphics.TOP);
                return;
            } else {
                switch (phase) {
                    case 0:
                        updateIntro();
                        break;
                    case 1:
                        updateLogo();
                        break;
                    case 2:
                        renderFrame();
                        break;
                    case 3:
                        drawSettings();
                        break;
                    case 4:
                        updateOptions();
                        break;
                    case 5:
                        drawWordList();
                        break;
                    case 6:
                        drawWordListAlt();
                        break;
                    case 7:
                        drawConfirm();
                        break;
                    case 8:
                        updateLevelSelect();
                        break;
                    case 16:
                        updateLoading();
                        break;
                    case 18:
                        updateBonusGame();
                        break;
                    case 20:
                        updateStageClear();
                        break;
                    case 22:
                        updateStory();
                        break;
                    case 24:
                        paintScene();
                        break;
                    default:
                        break;
                }

                // This debug overlay shows heap totals in KB, only when releaseMode is false.
                if (!releaseMode) {
                    this.graphics.setClip(0, 0, 240, 320);
                    this.graphics.setColor(0xFF0000);
                    this.graphics.drawString("all=: " + Runtime.getRuntime().totalMemory() / 1024L, 2, 2, 0);
                    this.graphics.drawString("use=: " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024L, 2, 22, 0);
                }
            }
        }
    }

    // ⬇ 菜单流程
    private void drawConfirm() {
        graphics.setColor(0xFFFFFF);
        graphics
                .drawString(
                        "\u786e\u5b9a?",
                        (240 - font
                                .stringWidth("\u786e\u5b9a?")) >> 1,
                        (320 - font.getHeight()) >> 1, 0);
        graphics
                .drawString
                        ("\u662f", 2, (320 - font.getHeight()) - 2, 0);
        // 否
        graphics.drawString("\u5426", 240
                - font.stringWidth("\u662f") - 2, (320 - font
                .getHeight()) - 2, 0);
        // With menuChoice 0 this screen is reached from menu row 5 with crashed still set. The yes
        // key keeps crashed set, so back in phase 0 the fly-out finishes and the row 5 case exits
        // the app. The no key below clears crashed and returns to the menu.
        if (isKeyPressed(4096)) {
            if (menuChoice == 0) {
                phase = 0;
            } else {
                loadMenuImages();
                phase = 0;
                menuFrames = 0;
                menuRow = 0;
            }
            clearKeys();
            return;
        } else if (isKeyPressed(8192)) {
            if (menuChoice == 0) {
                phase = 0;
                crashed = false;
            } else {
                phase = 4;
            }
        }
        clearKeys();
    }

    // ⬇ 帧循环与调度
    public final void hideNotify() {
        // When dataKey is exactly 1, the first hide only raises it to 2 and does not pause. Later
        // hides pause, stop the music and mute.
        if (dataKey == ((byte) 1)) {
            dataKey++;
            return;
        }

        optionsRow = 0;
        paused = true;
        stopMusic();
        applyVolume(true);
    }

    public final void showNotify() {
        setRunning();
        clearKeys();
    }

    /**
     * musicTrack indexes musicVolumes, so levels 0 to 5 give 0, 20 and so on up to 100; level 3
     * gives 60. Muting always uses index 0.
     */
    private void applyVolume(boolean muted) {
        if (musicPlayer == null) {
            return;
        }

        ((VolumeControl) musicPlayer
                .getControl("VolumeControl"))
                .setLevel((musicVolumes)[muted ? 0
                        : musicTrack]);
    }

    private void resumeGame() {
        if (paused
                && (isKeyPressed(32) || isKeyPressed(262144))) {

            paused = false;
            applyVolume(false);
            // A paused play field does not resume directly but moves to phase 4. Only other phases
            // restart the player here.
            if (phase == 2) {
                phase = 4;
            } else {
                if (musicPlayer != null) {
                    try {
                        musicPlayer.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            clearKeys();
        }
    }

    // ⬇ 菜单流程
    private void drawWordList() {
        clearScreen(0);
        ++arrowTick;
        // bonusPoints is the page shown and is kept within 1..book.pageCount by the two clamps.
        if (isKeyPressed(256)) {
            bonusPoints++;
            if (bonusPoints > book.pageCount) {
                bonusPoints = book.pageCount;
            }
        } else if (isKeyPressed(4)) {
            bonusPoints--;
            if (bonusPoints <= 1) {
                bonusPoints = 1;
            }
        } else if (isKeyPressed(8192)) {
            phase = 0;
            menuFrames = 0;
            menuRow = 0;
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0xFFFFFF);
        book.drawPage(graphics, bonusPoints, 5, 70);
        int titleIndex;
        // Phase 5 uses title image 3 and phase 6 uses image 4. 240 - w >> 1 parses as (240 - w) >>
        // 1 because shift binds looser than minus, and this centres the image.
        drawImageAligned(menuRowImages[titleIndex = phase == 5 ? 3 : 4],
                240 - menuRowImages[titleIndex].getWidth() >> 1,
                20, 5, graphics);
        drawIcon(0, 0, 4);
        // Arrows bob by one pixel, holding one offset for 4 of every 6 frames and the other for 2.
        // Each shows only when another page exists in that direction.
        if (bonusPoints > 1) {
            drawIcon(230, 55
                            + (((arrowTick
                    % 6) < 4) ? 1 : -1),
                    2);
        }

        if (bonusPoints < book.pageCount) {
            drawIcon(230,
                    280
                            + (((arrowTick
                            % 6) < 4) ? -1 : 1),
                    3);
        }

        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0xFFFFFF);
        String pageText;
        // "\\" in the source is a single backslash, so page 2 of 5 reads 2\5.
        graphics
                .drawString(
                        pageText = bonusPoints + "\\" + book.pageCount,
                        (240 - font.stringWidth(pageText))
                                / 2 + 1, 300, 0);
    }

    /**
     * This is the same as drawWordList except that the page starts at y 85 and the label sits at y
     * 302.
     */
    private void drawWordListAlt() {
        clearScreen(0);
        ++arrowTick;
        if (isKeyPressed(256)) {
            bonusPoints++;
            if (bonusPoints > book.pageCount) {
                bonusPoints = book.pageCount;
            }
        } else if (isKeyPressed(4)) {
            bonusPoints--;
            if (bonusPoints <= 1) {
                bonusPoints = 1;
            }
        } else if (isKeyPressed(8192)) {
            phase = 0;
            menuFrames = 0;
            menuRow = 0;
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0xFFFFFF);
        book.drawPage(graphics, bonusPoints, 5, 85);
        int titleIndex;
        drawImageAligned(menuRowImages[titleIndex = phase == 5 ? 3 : 4],
                240 - menuRowImages[titleIndex].getWidth() >> 1,
                20, 5, graphics);
        drawIcon(0, 0, 4);
        if (bonusPoints > 1) {
            drawIcon(230, 55
                            + (((arrowTick
                    % 6) < 4) ? 1 : -1),
                    2);
        }

        if (bonusPoints < book.pageCount) {
            drawIcon(230,
                    280
                            + (((arrowTick
                            % 6) < 4) ? -1 : 1),
                    3);
        }

        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0xFFFFFF);
        String pageText;
        graphics
                .drawString(
                        pageText = bonusPoints + "\\" + book.pageCount,
                        (240 - font.stringWidth(pageText))
                                / 2 + 1, 302, 0);
    }

    // ⬇ 菜单流程：速度与音乐设置
    private void drawSettings() {
        clearScreen(0);
        // scrollY counts frames on this screen, and callers set it to 0. The first frame copies
        // musicTrack and difficultyIndex into the editable musicLevel and direction, and selects
        // the speed row.
        ++scrollY;
        if (scrollY == 1) {
            musicLevel = musicTrack;
            direction = difficultyIndex;
            panelX = 90;
            panelY = 90;
            optionsRow = 0;
            speedRowSelected = true;
            musicRowSelected = false;
        }

        graphics.setClip(0, 0, 240, 320);
        // speedRowSelected marks the speed row as selected and musicRowSelected marks the music row. The selected
        // row is drawn in the brighter colour.
        graphics.setColor(speedRowSelected ? 15858500 : 5279768);
        graphics.drawString("速度:", panelX - 35 - 13 + 14,
                panelY + 10 + 60, 0);
        graphics.setColor(musicRowSelected ? 15858500 : 5279768);
        graphics.drawString("音乐:", panelX - 35 - 13 + 14,
                panelY + 50 + 60, 0);
        // Bar i sits at x panelX + 24 + 14i, with height 6 + 2i and its top raised by 2i, so all
        // bottoms line up at panelY + 80. Bar 4 is 14 px tall. Filled bars show the value, and the
        // five outlines below show the range 0..5.
        for (int level = 0; level < direction; level++) {
            graphics
                    .setColor(speedRowSelected ? 15858500
                            : 5279768);

            graphics.
                    fillRect(panelX + 10 + 14
                                    + 14 * level,
                            panelY + 10 + 60
                                    + 4
                                    - (level * 2),
                            6,
                            6 + level * 2);
        }

        for (int level = 0; level < musicLevel; level++) {
            graphics
                    .setColor(musicRowSelected ? 15858500
                            : 5279768);
            graphics.
                    fillRect(panelX + 10 + 14
                                    + 14 * level,
                            panelY + 50 + 60
                                    + 4
                                    - (level * 2),
                            6,
                            6 + level * 2);
        }

        for (int level = 0; level < 5; level++) {
            graphics
                    .setColor(speedRowSelected ? 15858500
                            : 5279768);
            graphics.
                    drawRect(panelX + 10 + 14
                                    + level * 14,
                            panelY + 10 + 60
                                    + 4
                                    - (level * 2),
                            6,
                            6 + level * 2);
        }

        for (int level = 0; level < 5; level++) {
            graphics
                    .setColor(musicRowSelected ? 15858500
                            : 5279768);
            graphics.
                    drawRect(panelX + 10 + 14
                            + 14 * level, panelY + 50 + 60
                            + 4
                            - (level * 2), 6, 6 + level * 2);
        }

        if (musicTrack == 0) {
            gameOver = false;
        }

        if (musicRowSelected) {
            if (isKeyPressed(64)) {
                musicLevel++;
                blinkFlag = !blinkFlag;
                if (musicLevel > 5) {
                    musicLevel = 5;
                }

                // The level is applied to the player at once and mirrored in gameOver, which is
                // false only at level 0.
                musicTrack = musicLevel;
                if (musicTrack == 0) {
                    gameOver = false;
                } else {
                    gameOver = true;
                }

                if (musicPlayer != null) {
                    ((VolumeControl) musicPlayer
                            .getControl("VolumeControl"))
                            .setLevel((musicVolumes)[musicTrack]);
                }

            } else if (isKeyPressed(16)) {
                musicLevel--;
                blinkFlag = !blinkFlag;
                if (musicLevel <= 0) {
                    musicLevel = 0;
                }

                musicTrack = musicLevel;
                if (musicTrack == 0) {
                    gameOver = false;
                } else {
                    gameOver = true;
                }

                if (musicPlayer != null) {
                    ((VolumeControl) musicPlayer
                            .getControl("VolumeControl"))
                            .setLevel((musicVolumes)[musicTrack]);
                }
            }
        }

        if (speedRowSelected) {
            if (isKeyPressed(64)) {
                direction++;
                if (direction > 5) {
                    direction = 5;
                }

                difficultyIndex = direction;
            } else if (isKeyPressed(16)) {
                direction--;
                if (direction <= 0) {
                    direction = 0;
                }

                difficultyIndex = direction;
            }

        }

        // With only two rows, the 256 and 4 keys both toggle between them.
        if (isKeyPressed(256)) {
            optionsRow = (optionsRow + 1) % 2;
            musicRowSelected = (optionsRow == 1);
            speedRowSelected = (optionsRow == 0);
            musicRowSelected = (optionsRow == 1);
        } else if (isKeyPressed(4)) {
            optionsRow = (optionsRow + 1) % 2;
            speedRowSelected = (optionsRow == 0);
            musicRowSelected = (optionsRow == 1);
        } else if (isKeyPressed(4096)) {
            // Leaving resets menuFrames and menuRow, so the menu rolls out again with row 0
            // selected.
            phase = 0;
            menuFrames = 0;
            menuRow = 0;
            inMenu = false;
        }

        drawImageAligned(menuRowImages[2],
                240 - menuRowImages[2].getWidth() >> 1, 20, 5,
                graphics);
        drawIcon(0, 0, 4);
    }

    /**
     * This shows the title screen while falling is false, then the six-row main menu, where row i
     * is menuRowImages[i].
     */
    private void updateIntro() {
        inMenu = true;
        gameStarted = false;
        introTicks = 0;
        if (!falling) {
            clearScreen(0xffffff);
            menuFrames++;

            if (menuFrames >= 2) {
                graphics.drawImage(logoImages[1], 120, 160,
                        Graphics.VCENTER | Graphics.HCENTER);
            }

            // The text shows on 4 of every 6 frames.
            if (menuFrames % 6 <= 3) {
                // 任意键继续
                graphics.setColor(241, 251, 68);
                graphics.drawString("按任意键继续!",
                        (240 - font.stringWidth("按任意键继续!")) / 2 + 1,
                        270, 0);
            }

            // falling is set true here, and the first branch needs logoImages, which is
            // dropped below.
            if (keyPressed != 0) {
                queueMusic((byte) 6);
                falling = true;
                menuFrames = 0;
                logoImages = null;
                clearKeys();
                loadIcons();
                return;
            }

        } else {
            clearScreen(0x000000);
            menuFrames++;
            if (menuFrames == 1) {
                // The row spacing is the image height minus 8, so rows overlap by 8 px. The six
                // rows are centred vertically; for example, a spacing of 40 gives startY (320 -
                // 240) / 2 = 40.
                rowSpacing = (menuRowImages[0].getHeight()) - 8;
                int startX = 240 - menuRowImages[0].getWidth() >> 1;
                int startY = 320 - rowSpacing * 6 >> 1;
                for (int row = 0; row < rowPositions.length; row++) {
                    rowPositions[row][0] = startX;
                    rowPositions[row][1] = startY;
                    // rollOutFrames becomes the sum of rowRollOutFrames, which is the roll-out length in
                    // frames. rollOutSteps holds spacing / rowRollOutFrames[row] as a per-frame step.
                    rollOutFrames += rowRollOutFrames[row];
                }
                for (int row = 0; row < rollOutSteps.length; row++) {
                    rollOutSteps[row] = rowSpacing
                            / rowRollOutFrames[row];
                }

            }

            // 菜单各行依次展开
            if (menuFrames <= rollOutFrames) {
                // Stage k lasts rowRollOutFrames[k] frames and moves rows k+1..5 down together. On its
                // last frame they snap to exactly k+1 spacings below row 0, so truncated steps
                // leave no gap. For example, a spacing of 40 over 8 frames moves 5 px a frame.
                if (menuFrames <= rowRollOutFrames[0]) {
                    for (int row = 1; row < rowPositions.length; row++) {
                        if (menuFrames >= rowRollOutFrames[0]) {
                            rowPositions[row][1] = rowPositions[0][1] + 1
                                    * rowSpacing;
                        } else {
                            rowPositions[row][1] += rollOutSteps[0];
                        }

                    }

                } else if (menuFrames <= rowRollOutFrames[1]
                        + rowRollOutFrames[0]) {
                    for (int row = 2; row < rowPositions.length; row++) {
                        if (menuFrames >= rowRollOutFrames[1]
                                + rowRollOutFrames[0]) {
                            rowPositions[row][1] = rowPositions[0][1]
                                    + 2 * rowSpacing;
                        } else {

                            rowPositions[row][1] += rollOutSteps[0];
                        }

                    }

                } else if (menuFrames <= rowRollOutFrames[1]
                        + rowRollOutFrames[0]
                        + rowRollOutFrames[2]) {
                    rollOutSteps[2]++;
                    for (int row = 3; row < rowPositions.length; row++) {
                        if (menuFrames >= rowRollOutFrames[1]
                                + rowRollOutFrames[0]
                                + rowRollOutFrames[2]) {
                            rowPositions[row][1] = rowPositions[0][1]
                                    + 3 * rowSpacing;
                        } else {

                            rowPositions[row][1] += rollOutSteps[0];
                        }

                    }

                } else if (menuFrames <= rowRollOutFrames[1]
                        + rowRollOutFrames[0]
                        + rowRollOutFrames[2]
                        + rowRollOutFrames[3]) {
                    rollOutSteps[3] += 2;
                    for (int row = 4; row < rowPositions.length; row++) {
                        if (menuFrames >= rowRollOutFrames[1]
                                + rowRollOutFrames[0]
                                + rowRollOutFrames[2]
                                + rowRollOutFrames[3]) {
                            rowPositions[row][1] = rowPositions[0][1]
                                    + 4 * rowSpacing;
                        } else {

                            rowPositions[row][1] += rollOutSteps[0];
                        }

                    }

                } else if (menuFrames <= rowRollOutFrames[4]
                        + rowRollOutFrames[1]
                        + rowRollOutFrames[0]
                        + rowRollOutFrames[2]
                        + rowRollOutFrames[3]) {
                    rollOutSteps[4] += 2;
                    for (int row = 5; row < rowPositions.length; row++) {
                        if (menuFrames >= rowRollOutFrames[4]
                                + rowRollOutFrames[1]
                                + rowRollOutFrames[0]
                                + rowRollOutFrames[2]
                                + rowRollOutFrames[3]) {
                            rowPositions[row][1] = rowPositions[0][1]
                                    + 5 * rowSpacing;
                        } else {

                            rowPositions[row][1] += rollOutSteps[0];
                        }
                    }
                }

                for (int row = 0; row < rowSlideSteps.length; row++) {
                    rowSlideSteps[row] = 8;
                }

            } else if (!crashed) {
                if (isKeyPressed(4)) {
                    // (n + 5) % 6 steps back one row with wrap-around, e.g. from 0 to 5. The key
                    // below steps forward.
                    menuRow = (menuRow + 5) % 6;
                    for (int row = 0; row < rowSlideSteps.length; row++) {
                        rowSlideSteps[row] = 8;
                    }

                    rowSlideSteps[menuRow] = 0;
                    // randomRange(0, 10) > 4 is true for 5..9, which is half of the values.
                    rowSlideForward[menuRow] = randomRange(0, 10) > 4 ? true
                            : false;
                } else if (isKeyPressed(256)) {
                    menuRow = (menuRow + 1) % 6;
                    for (int row = 0; row < rowSlideSteps.length; row++) {
                        rowSlideSteps[row] = 8;
                    }

                    rowSlideSteps[menuRow] = 0;
                    rowSlideForward[menuRow] = randomRange(0, 10) > 4 ? true
                            : false;
                } else if (isKeyPressed(32)) {
                    crashed = true;
                    // Row 5 goes to the confirm screen first and leaves crashed set. drawConfirm
                    // decides whether the fly-out goes on to the exit case below.
                    if (menuRow == 5) {
                        phase = 7;
                        menuChoice = 0;
                        return;
                    }

                }

            } else {
                // The fly-out runs for four frames after the confirming one. Then the menu state
                // is reset and the selected row decides the next phase.
                flyOutFrame++;
                if (flyOutFrame >= 4) {
                    flyOutFrame = 0;
                    clearKeys();
                    menuFrames = 0;
                    rowSlideSteps = new int[]{3, 3, 3, 3, 3, 3};
                    rollOutFrames = 0;

                    // Reset to 1 so the next fly-out runs the same doubling sequence.
                    flyOutX = 1;
                    crashed = false;
                    switch (menuRow) {
                        case 0:
                            phase = 16;
                            loading = true;
                            levelIndex = 0;
                            heldFrames = 0;
                            gameStarted = false;
                            freeMenuImages();
                            break;
                        case 1:
                            introTicks = 0;
                            phase = 8;
                            break;
                        case 2:
                            // scrollY 0 makes drawSettings load its values again on entry.
                            scrollY = 0;
                            phase = 3;
                            break;
                        case 3:
                            phase = 5;
                            bonusPoints = 1;

                            book.load("/word/word_tornado.txt", 5, "4000", font,
                                    1, 230, 210);
                            break;
                        case 4:
                            phase = 6;
                            bonusPoints = 1;
                            try {
                                book.load("/word/word_tornado.txt", 5, "4001",
                                        font, 1, 230, 210);
                            } catch (Exception e) {
                                System.out.println(" dfsf");
                            }

                            System.out.println("OKOKOK");
                            break;
                        case 5:
                            phase = 7;
                            // running false also ends the loop in run().
                            running = false;
                            app.destroyApp(true);
                            break;
                        default:
                            break;
                    }

                    return;
                }

            }

            if (!crashed) {
                slideRow(rowSlideForward[0], 0, false,
                        rowSlideSteps);
                slideRow(rowSlideForward[1], 1, false,
                        rowSlideSteps);
                slideRow(rowSlideForward[2], 2, false,
                        rowSlideSteps);
                slideRow(rowSlideForward[3], 3, false,
                        rowSlideSteps);
                slideRow(rowSlideForward[4], 4, false,
                        rowSlideSteps);
                slideRow(rowSlideForward[5], 5, false,
                        rowSlideSteps);
            } else {
                // 选中后各行左右交替飞出
                flyOutX += flyOutX + 1;
                for (int row = 0; row < rowPositions.length; row++) {
                    rowPositions[row][0] = (row % 2) == 0 ? -flyOutX
                            : flyOutX;

                }

            }

            // Rows are drawn from the last one up, so each upper row is painted over the row below
            // where they overlap.
            for (int row = menuRowImages.length - 1; row >= 0; row--) {
                drawImageAligned(menuRowImages[row],
                        rowPositions[row][0],
                        rowPositions[row][1], 5, graphics);
            }

            if (!crashed) {
                // Two arrows flank the selected row and bob in opposite directions on the same
                // 4-of-6 frame rhythm.
                drawIcon(
                        rowPositions[0][0] + 15
                                + ((menuFrames % 6) < 4 ? -1 : 1),
                        rowPositions[0][1] + 20 + menuRow
                                * rowSpacing, 0);
                drawIcon(rowPositions[0][0]
                                + menuRowImages[0].getWidth() - 15
                                + ((menuFrames % 6) < 4 ? 1 : -1),
                        rowPositions[0][1] + 20 + menuRow
                                * rowSpacing, 1);
            }

        }

    }

    // Eases one row towards its final place over eight steps, then snaps it there.
    private void slideRow(boolean forward, int row, boolean vertical, int[] steps) {
        // The eight offsets for cases 0..7 sum to +3 forwards or -3 backwards, a small bounce. The
        // snap then sets the exact rest position whatever the start.
        if (steps[row] >= 8) {
            if (!vertical) {
                // Shift binds looser than minus, so this is (240 - width) >> 1, centred on the
                // 240-wide screen; a 100-pixel image lands at x 70.
                this.rowPositions[row][0] = 240 - this.menuRowImages[0].getWidth() >> 1;
            } else {
                // Rows stack below row 0, rowSpacing apart; row 0 keeps its own y.
                this.rowPositions[row][1] = this.rowPositions[0][1] + row * this.rowSpacing;
            }

        } else {
            switch(steps[row]) {
            case 0:
                this.rowPositions[row][vertical?1:0] += forward?4:-4;
                break;
            case 1:
                this.rowPositions[row][vertical?1:0] += forward?-8:8;
                break;
            case 2:
                this.rowPositions[row][vertical?1:0] += forward?4:-4;
                break;
            case 3:
                this.rowPositions[row][vertical?1:0] += forward?-2:2;
                break;
            case 4:
                this.rowPositions[row][vertical?1:0] += forward?4:-4;
                break;
            case 5:
                this.rowPositions[row][vertical?1:0] += forward?-2:2;
                break;
            case 6:
                this.rowPositions[row][vertical?1:0] += forward?1:-1;
                break;
            case 7:
                this.rowPositions[row][vertical?1:0] += forward?2:-2;
                break;
            case 8:
                this.rowPositions[row][vertical?1:0] += forward?1:-1;
            }

            // Counting after the move lets the eighth call snap in the same frame.
            ++steps[row];
            if (steps[row] >= 8) {
                if (!vertical) {
                    this.rowPositions[row][0] = 240 - this.menuRowImages[0].getWidth() >> 1;
                } else {
                    this.rowPositions[row][1] = this.rowPositions[0][1] + row * this.rowSpacing;
                }

            }
        }
    }

    /**
     * Loads six images from m0..m5 and four from j0..j3; drawIcon reads hudImages[0..3].
     */
    private void loadIcons() {
        this.menuRowImages = new Image[6];
        for(int index = 0; index < this.menuRowImages.length; ++index) {
            this.menuRowImages[index] = loadImage("/smap/m" + index + ".png");
        }
        this.hudImages = new Image[4];
        for(int index = 0; index < this.hudImages.length; ++index) {
            this.hudImages[index] = loadImage("/smap/j" + index + ".png");
        }
    }

    /**
     * Types 0..3 cut 8x8 cells from the first two HUD sheets; 4 and 5 pin a whole sheet to a
     * bottom corner.
     */
    private void drawIcon(int x, int y, int type) {
        switch(type) {
        case 0:
            drawAligned(this.hudImages[0], x, y, 0, 0, 8, 8, 48, this.graphics);
            break;
        case 1:
            drawAligned(this.hudImages[0], x, y, 9, 0, 8, 8, 48, this.graphics);
            break;
        case 2:
            drawAligned(this.hudImages[1], x, y, 8, 0, 8, 8, 48, this.graphics);
            break;
        case 3:
            drawAligned(this.hudImages[1], x, y, 0, 0, 8, 8, 48, this.graphics);
            break;
        case 4:
            if (phase == 3){
                // In phase 3 the bottom-left sheet is used; otherwise hudImages[2] goes
                // bottom-right.
                drawImageAligned(this.hudImages[3], 0, 320 - this.hudImages[3].getHeight(), 5, this.graphics);
            }else{
                drawImageAligned(this.hudImages[2], 240 - this.hudImages[2].getWidth(), 320 - this.hudImages[2].getHeight(), 5, this.graphics);
            }
            break;
        case 5:
        drawImageAligned(this.hudImages[3], 0, 320 - this.hudImages[3].getHeight(), 5, this.graphics);
        }

    }

    private void updateLogo() {
        this.clearScreen(16777215);
        // Images load only on the first frame, and logoTimer is back to 0 after 60 frames.
        if(logoTimer == 0) {
            this.logoTop = loadImage("/logo/logoa.png");
            this.logoBottom = loadImage("/logo/logob.png");

            for(int index = 0; index < 2; ++index) {
                this.logoImages[index] = loadImage("/logo/" + index + ".png");
            }
        }

        switch(logoPhase) {
        case 0:
            this.graphics.drawImage(this.logoTop, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
            break;
        case 1:
            this.graphics.drawImage(this.logoImages[0], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
            this.graphics.drawImage(this.logoBottom, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        // 30 frames of the first logo, then 30 of the second. After that the icons load, phase
        // becomes 3 and input unlocks.
        ++logoTimer;
        if(logoTimer == 30) {
            logoPhase = 1;
        } else if(logoTimer == 60) {
            this.logoImages[0] = null;
            logoTimer = 0;
            this.logoBottom = null;
            this.logoTop = null;
            this.loadIcons();
            phase = 3;
            this.inMenu = false;
        }
    }

    private static void initParticle(byte[] particle, int index) {
        int radius = randomRange(20, 30);

        // The >> 10 treats table entries as scaled by 1024. Only even indices are read, so each
        // table needs two entries per particle. Example: radius 25 and entry 512 give an offset of
        // 25 * 512 >> 10 = 12.
        particle[0] = (byte)(radius * sinTable32[index << 1] >> 10);
        particle[1] = (byte)(radius * cosTable32[index << 1] >> 10);
        particle[2] = (byte)randomRange(4, 10);
        // Life in frames; updateParticles counts it down once per draw.
        particle[3] = 15;
    }

    private void initParticles() {
        for(int index = 0; index < this.particles.length; ++index) {
            initParticle(this.particles[index], index);
        }

    }

    private void updateParticles(int x, int y) {
        this.graphics.setClip(0, 0, 240, 320);
        this.graphics.setColor(16777215);
        int frame = 0;

        for(int index = 0; index < this.particles.length; ++index) {
            this.particles[index][3]--;
            // frame is not reset inside the loop. From the first particle with life 8 or less
            // onward, every later particle in this pass also uses frame 1.
            if(this.particles[index][3] <= 8) {
                frame = 1;
            }

            drawAligned(circleImage, x + this.particles[index][0], y + this.particles[index][1], particleFrames[frame][0], particleFrames[frame][1], particleFrames[frame][2], particleFrames[frame][3], 48, this.graphics);
            // An arrived particle respawns at a fresh radius around the same point.
            if(moveParticle(this.particles[index])) {
                initParticle(this.particles[index], index);
            }
        }

    }

    // Share of the distance along y (mode 1) or x (mode 2), scaled by 1024; -1 when the points coincide.
    private int directionRatio(int x1, int y1, int x2, int y2, int mode) {
        int dist = distance(x1, y1, x2, y2);
        int dx = Math.abs(x2 - x1);
        int dy = Math.abs(y2 - y1);
        if(dist == 0) {
            return -1;
        } else {
            switch(mode) {
            case 1:
                // Example from (3, 4) with a distance of 5: mode 1 gives 4096 / 5 = 819 and mode 2
                // gives 3072 / 5 = 614. Axis-aligned cases return 0 or 1024 without dividing.
                return dx == 0? 1024:(dy == 0? 0:(dy << 10) / dist);
            case 2:
                return dx == 0? 0:(dy == 0? 1024:(dx << 10) / dist);
            default:
                return -1;
            }
        }
    }

    // Direction code (20..23) of the second point seen from the first.
    private static byte quadrant(int x1, int y1, int x2, int y2) {
        // Screen y grows downwards. 20 is right of or level with and above, 21 left and above or
        // level, 22 below and left or same column, 23 right and below or level. Only coinciding
        // points give -1.
        if(x2 >= x1 && y2 < y1) {
            return 20;
        }
        if(x2 < x1 && y2 <= y1) {
            return 21;
        }
        if(x2 <= x1 && y2 > y1) {
            return 22;
        }
        if(x2 > x1 && y2 >= y1) {
            return 23;
        }
        return -1;
    }

    // Moves a particle towards the origin; true once it has arrived.
    private boolean moveParticle(byte[] particle) {
        int ratioY = this.directionRatio(particle[0], particle[1], 0, 0, 1);
        int ratioX = this.directionRatio(particle[0], particle[1], 0, 0, 2);
        byte direction = quadrant(particle[0], particle[1], 0, 0);
        int moveX = particle[2] * ratioX;
        int moveY = particle[2] * ratioY;
        // Any non-zero share below one whole pixel becomes 1, so a slow particle still creeps
        // forward instead of stalling. Example: speed 5 at (12, -16), distance 20. The ratios 614
        // and 819 give moves of 2 and 3, and the particle goes to (10, -13).
        if(moveX != 0 && moveX < 1024) {
            moveX = 1;
        } else {
            moveX >>= 10;
        }

        if(moveY != 0 && moveY < 1024) {
            moveY = 1;
        } else {
            moveY >>= 10;
        }

        // A step past the origin on x is clamped to 0; y is only clamped when x was not.
        switch(direction) {
        case 20:
            particle[0] = (byte)(particle[0] + moveX);
            particle[1] = (byte)(particle[1] - moveY);
            if(particle[0] > 0) {
                particle[0] = 0;
            } else if(particle[1] < 0) {
                particle[1] = 0;
            }
            break;
        case 21:
            particle[0] = (byte)(particle[0] - moveX);
            particle[1] = (byte)(particle[1] - moveY);
            if(particle[0] < 0) {
                particle[0] = 0;
            } else if(particle[1] < 0) {
                particle[1] = 0;
            }
            break;
        case 22:
            particle[0] = (byte)(particle[0] - moveX);
            particle[1] = (byte)(particle[1] + moveY);
            if(particle[0] < 0) {
                particle[0] = 0;
            } else if(particle[1] > 0) {
                particle[1] = 0;
            }
            break;
        case 23:
            particle[0] = (byte)(particle[0] + moveX);
            particle[1] = (byte)(particle[1] + moveY);
            if(particle[0] > 0) {
                particle[0] = 0;
            } else if(particle[1] > 0) {
                particle[1] = 0;
            }
        }

        // A particle already at the origin gets direction -1, is not moved, and counts as arrived.
        return particle[0] == 0 && particle[1] == 0;
    }

    private void paintScene() {
        this.clearScreen(0);
        this.graphics.setColor(16777215);

        this.cursor++;
        showMessageOnce(3201, (byte)3, 181);
        showMessageOnce(3202, (byte)2, 182);
        showMessageOnce(3203, (byte)3, 183);
        if(!achievedFlags[183]) {
            drawImageAligned(endingImages[0], 240 - endingImages[0].getWidth() >> 1, (320 - endingImages[0].getHeight() >> 1) - 15, 5, this.graphics);
        } else {
            if(!cleared) {
                drawImageAligned(smapImages[4], (240 - smapImages[4].getWidth()) / 2, (320 - smapImages[4].getHeight()) / 2 - 26, 5, this.graphics);
            }

            if(actionPressed && !cleared) {
                ++animTicks;
                drawImageAligned(endingImages[2], 240 - endingImages[2].getWidth() >> 1, 320 - endingImages[2].getHeight() - 4, 5, this.graphics);

                this.graphics.setClip(0, 0, 240, 320);
                this.graphics.setColor(254, 10, 10);
                // The bar grows 3 pixels a frame and stops at 100, so it is full after 34 frames.
                // From then it blinks, and after 13 more frames key 32 confirms.
                sceneStep += 3;
                if(sceneStep >= 100) {
                    sceneStep = 100;
                }

                if(sceneStep < 100) {
                    this.graphics.fillRect((240 - endingImages[2].getWidth() >> 1) + 39, 320 - endingImages[2].getHeight() - 4 + 6, sceneStep, 23);
                } else {
                    if(animTicks % 2 == 0) {
                        this.graphics.setColor(254, 10, 10);
                    } else {
                        this.graphics.setColor(254, 254, 254);
                    }

                    this.graphics.fillRect((240 - endingImages[2].getWidth() >> 1) + 39, 320 - endingImages[2].getHeight() - 4 + 6, sceneStep, 23);
                    ++sceneTimer;
                    if(sceneTimer >= 13 && isKeyPressed(32)) {
                        cleared = true;
                        // The cleared sequence reuses both counters, so they restart at 0 here.
                        sceneTimer = 0;
                        sceneStep = 0;
                    }
                }

                // Exactly one entry, the one at selectedMission, is selected.
                for(int index = 0; index < activeFlags.length; ++index) {
                    if(index == selectedMission) {
                        activeFlags[index] = true;
                    } else {
                        activeFlags[index] = false;
                    }
                }

                // Seven map slots, so activeFlags, menuIcons, menuOffsets, menuTargets and
                // endPositions need at least seven entries. The selected icon shows in 4 frames
                // out of every 6.
                for(int index = 0; index < 7; ++index) {
                    if (activeFlags[index] && animTicks % 6 < 4) {
                        drawImageAligned(smapImages[menuIcons[index]],
                                (240 - smapImages[4].getWidth()) / 2 + menuOffsets[index][0],
                                (320 - smapImages[4].getHeight()) / 2 + menuOffsets[index][1] - 26, 5, this.graphics);
                    }
                }
                if(animTicks > 3) {
                    // Step 0 fixes the target and a quarter of the distance. Steps 1..4 add that
                    // quarter, and step 5 on snaps to the target, absorbing the division
                    // remainder. Example: 0 to 50 moves 12 a step, reaching 48, then snaps to 50.
                    if(cursorStep == 0) {
                        targetPointerX = (240 - smapImages[4].getWidth()) / 2 + menuTargets[selectedMission][0];
                        targetPointerY = (320 - smapImages[4].getHeight()) / 2 + menuTargets[selectedMission][1] - 26;
                        stepX = (targetPointerX - pointerX) / 4;
                        stepY = (targetPointerY - pointerY) / 4;
                        labelX = (240 - smapImages[4].getWidth()) / 2 + endPositions[selectedMission][0];
                        labelY = (320 - smapImages[4].getHeight()) / 2 + endPositions[selectedMission][1] - 26;
                    } else {
                        if(cursorStep < 5) {
                            pointerX += stepX;
                            pointerY += stepY;
                        } else {
                            pointerX = targetPointerX;
                            pointerY = targetPointerY;
                        }

                        if(cursorStep == 5) {
                            blinkOn = false;
                            blinkTicks = 0;
                        }
                    }
                    this.graphics.setClip(0, 0, 240, 320);
                    this.graphics.setColor(0, 243, 0);
                    this.graphics.drawLine((240 - smapImages[4].getWidth()) / 2, pointerY, (240 - smapImages[4].getWidth()) / 2 + smapImages[4].getWidth(), pointerY);
                    this.graphics.drawLine(pointerX, (320 - smapImages[4].getHeight()) / 2 - 26, pointerX, (320 - smapImages[4].getHeight()) / 2 + smapImages[4].getHeight() - 26);
                    if(cursorStep > 5) {
                        // cursorStep % 4 runs 0, 1, 2, 3 and folds to 0, 1, 0, -1, so the box
                        // cycles through sizes 6, 10, 6, 2.
                        int pulse = cursorStep % 4;
                        if(pulse > 1) {
                            pulse = 2 - pulse;
                        }

                        int size = 6 + pulse * 4;
                        this.graphics.drawRect(pointerX - size / 2, pointerY - size / 2, size, size);
                        // The leader line and label appear only after the box has shown for two
                        // frames.
                        if(cursorStep > 7) {
                            this.graphics.drawLine(pointerX, pointerY, labelX, labelY);
                            this.graphics.setColor(0, 79, 0);
                            this.graphics.fillRect(labelX, labelY, 10, 7);

                            for(int line = 0; line < 3; ++line) {
                                this.graphics.setColor(randomRange(0, 254), randomRange(0, 254), 254);
                                this.graphics.fillRect(labelX, labelY + line * 2 + 1, randomRange(5, 5), 1);
                            }
                        }
                    }

                    ++cursorStep;
                }

                // Each slot maps keys to a neighbour, and any move resets cursorStep so the cursor
                // glides again. Keys with empty branches leave the slot unchanged.
                switch(selectedMission) {
                case 0:
                    if(isKeyPressed(64)) {
                        selectedMission = 1;
                        cursorStep = 0;
                    } else if(isKeyPressed(16)) {
                        selectedMission = 5;
                        cursorStep = 0;
                    } else if(isKeyPressed(4)) {
                    } else if(isKeyPressed(256)) {
                        selectedMission = 2;
                        cursorStep = 0;
                    }
                    break;
                case 1:
                    if(isKeyPressed(64)) {
                        selectedMission = 3;
                        cursorStep = 0;
                    } else if(isKeyPressed(16)) {
                        selectedMission = 0;
                        cursorStep = 0;
                    } else if(isKeyPressed(4)) {
                    } else if(isKeyPressed(256)) {
                        selectedMission = 2;
                        cursorStep = 0;
                    }
                    break;
                case 2:
                    if(isKeyPressed(64)) {
                        selectedMission = 4;
                        cursorStep = 0;
                    } else if(isKeyPressed(16)) {
                        selectedMission = 0;
                        cursorStep = 0;
                    } else if(isKeyPressed(4)) {
                        selectedMission = 1;
                        cursorStep = 0;
                    } else if(isKeyPressed(256)) {
                    }
                    break;
                case 3:
                    if(isKeyPressed(64)) {
                        selectedMission = 5;
                        cursorStep = 0;
                    } else if(isKeyPressed(16)) {
                        selectedMission = 1;
                        cursorStep = 0;
                    } else if(isKeyPressed(4)) {
                    } else if(isKeyPressed(256)) {
                        selectedMission = 4;
                        cursorStep = 0;
                    }
                    break;
                case 4:
                    if(isKeyPressed(64)) {
                        selectedMission = 6;
                        cursorStep = 0;
                    } else if(isKeyPressed(16)) {
                        selectedMission = 2;
                        cursorStep = 0;
                    } else if(isKeyPressed(4)) {
                        selectedMission = 3;
                        cursorStep = 0;
                    } else if(isKeyPressed(256)) {
                    }
                    break;
                case 5:
                    if(isKeyPressed(64)) {
                        selectedMission = 6;
                        cursorStep = 0;
                    } else if(isKeyPressed(16)) {
                        selectedMission = 3;
                        cursorStep = 0;
                    } else if(isKeyPressed(4)) {
                    } else if(isKeyPressed(256)) {
                        selectedMission = 6;
                        cursorStep = 0;
                    }
                    break;
                case 6:
                    if(isKeyPressed(64)) {
                        selectedMission = 0;
                        cursorStep = 0;
                    } else if(isKeyPressed(16)) {
                        selectedMission = 4;
                        cursorStep = 0;
                    } else if(isKeyPressed(4)) {
                        selectedMission = 5;
                        cursorStep = 0;
                    }
                }
            }
        }
        // Runs each frame until inFinale is set; achievedFlags[184] is held false until then.
        if(cleared && !inFinale) {
            this.showMessageOnce(3201, (byte)4, 184);
            this.maskX1 = 65;
            this.maskX2 = 65;
            this.maskW1 = 0;
            this.maskW2 = 0;
            achievedFlags[184] = false;
            ++sceneTimer;
            // The first frame clears every mark and starts with marker 0 already marked.
            if(sceneTimer == 1) {
                pointerX = 0;
                pointerY = 0;

                for(int index = 0; index < enemyKilled.length; ++index) {
                    enemyKilled[index] = false;
                }

                enemyKilled[0] = true;
                targetPointerX = markerPoints[0][0];
                targetPointerY = markerPoints[0][1];
            }

            // Same glide as the map cursor, but in halves, snapping from step 3.
            if(sceneTimer > 3) {
                if(cursorStep == 0) {
                    targetPointerX = markerPoints[sceneStep][0];
                    targetPointerY = markerPoints[sceneStep][1];
                    stepX = (targetPointerX - pointerX) / 2;
                    stepY = (targetPointerY - pointerY) / 2;
                    labelX = targetPointerX;
                    labelY = targetPointerY;
                } else {
                    if(cursorStep < 3) {
                        pointerX += stepX;
                        pointerY += stepY;
                    } else {
                        pointerX = targetPointerX;
                        pointerY = targetPointerY;
                    }

                    if(cursorStep == 3) {
                        blinkOn = false;
                        blinkTicks = 0;
                    }
                }
                this.graphics.setClip(0, 0, 240, 320);
                this.graphics.setColor(0, 243, 0);
                this.graphics.drawLine((240 - smapImages[4].getWidth()) / 2, pointerY, (240 - smapImages[4].getWidth()) / 2 + smapImages[4].getWidth(), pointerY);
                this.graphics.drawLine(pointerX, 6, pointerX, (320 - smapImages[4].getHeight()) / 2 + smapImages[4].getHeight() - 26);
                if(cursorStep > 2) {
                    int pulse = cursorStep % 4 * 2;
                    if(pulse > 1) {
                        pulse = 2 - pulse;
                    }

                    this.graphics.setColor(254, 0, 0);
                    int size = 6 + pulse * 4;
                    this.graphics.drawRect(pointerX - size / 2, pointerY - size / 2, size, size);
                    if(cursorStep > 2) {
                        enemyKilled[sceneStep] = true;
                    }
                }

                ++cursorStep;

                for(int index = 0; index < enemyKilled.length; ++index) {
                    this.graphics.setColor(254, 0, 0);
                    this.graphics.fillRect(markerPoints[index][0], markerPoints[index][1], 2, 2);
                    if(enemyKilled[index]) {
                        int pulse = sceneTimer % 4;
                        if(pulse > 1) {
                            pulse = 2 - pulse;
                        }

                        this.graphics.setColor(254, 0, 0);
                        int size = 6 + pulse * 4;
                        this.graphics.drawRect(markerPoints[index][0] - size / 2, markerPoints[index][1] - size / 2, size, size);
                    }
                }
            }

            // Every fourth frame moves on to the next marker, capped at 6. markerPoints therefore
            // needs at least seven entries and at least as many as enemyKilled.
            if(sceneTimer % 4 == 3) {
                ++sceneStep;
                if(sceneStep >= 6) {
                    sceneStep = 6;
                }

                cursorStep = 0;
            }

            drawImageAligned(endingImages[1], 240 - endingImages[1].getWidth() >> 1, -14, 5, this.graphics);
            // After 42 frames inFinale is set while cleared stays true, so the next frame takes the
            // finale branch below.
            if(sceneTimer >= 42) {
                inFinale = true;
                sceneTimer = 0;
                sceneStep = 0;
                achievedFlags[184] = true;
                actionPressed = true;
            }
        } else {
            if(inFinale) {
                ++sceneTimer;
                // On the first finale frame the player is placed off-screen top-left, the camera
                // and banner are reset, and the particles are reseeded.
                if(sceneTimer == 1) {
                    player.posX = -24;
                    player.posY = -60;
                    cameraX = 0;
                    cameraY = 0;
                    titleX = 140;
                    titleY = 104;
                    player.bodyFrame = 0;
                    player.active = false;
                    this.initParticles();
                    sceneStep = 0;
                    bannerX = 240;
                    bannerSpeed = 28;
                }
                if(titleX > 108) {
                    --titleX;
                }
                // While x is 50 or less both blocks run, for a net (+2, +3) per frame. After that
                // only the second runs, (+1, -1), until x reaches 61.
                if(player.posX <= 50) {
                    ++player.posX;
                    player.posY += 4;
                }
                if(player.posX <= 60) {
                    ++player.posX;
                    --player.posY;
                }
                // sceneStep counts frames since the player stopped; particles run for the first
                // 30.
                if(player.posX >= 60) {
                    ++sceneStep;
                    if(sceneStep <= 30) {
                        this.updateParticles(player.posX, player.posY);
                    }
                }
                drawImageAligned(endingImages[0], titleX + cameraX, titleY + cameraY, 5, this.graphics);
                if(sceneStep >= 15) {
                    for(int index = 0; index < burstCount; ++index) {
                        this.drawFlash(player.posX, player.posY, titleX + (endingImages[0].getWidth() >> 1), titleY + (endingImages[0].getHeight() >> 1), index);
                    }
                }
                player.draw(this.graphics);
                drawHazards();
                this.drawSpritesOfType(1);
                if(sceneStep >= 20) {
                    // While fadeLevel is 255 or less, the whole screen is filled white after
                    // everything above has been drawn.
                    if(this.fadeLevel <= 255) {
                        if(this.fadeLevel == 250) {
                            spawnGlow(titleX + (endingImages[0].getWidth() >> 1), titleY + (endingImages[0].getHeight() >> 1), 1);
                        }
                        this.fadeLevel += 25;
                        clearScreen(16777215);
                    } else {
                        // Every sixth frame uses up one flash and adds a glow, and every third
                        // frame adds another. Once burstCount reaches 0 the player flies off and
                        // the camera pans.
                        if(sceneTimer % 6 == 0) {
                            --burstCount;
                            int burst = randomRange(0, 14);
                            spawnGlow(titleX + (endingImages[0].getWidth() >> 1) + hitboxOffsets[burst][0] + cameraX + cameraX, titleY + (endingImages[0].getHeight() >> 1) + hitboxOffsets[burst][1] + cameraY + cameraY - 20, 1);
                        }

                        if(sceneTimer % 3 == 0) {
                            // hitboxOffsets must cover every value randomRange(0, 14) can return.
                            int burst = randomRange(0, 14);
                            spawnGlow(titleX + (endingImages[0].getWidth() >> 1) + hitboxOffsets[burst][0] + cameraX + cameraX, titleY + (endingImages[0].getHeight() >> 1) + hitboxOffsets[burst][1] + cameraY + cameraY - 20, 1);
                        }

                        if(burstCount <= 0) {
                            player.posX += 3;
                            --player.posY;
                            --cameraX;
                            --cameraY;
                            // The pan stops at (-70, -20), and only then does the banner enter.
                            if(cameraX <= -70) {
                                cameraX = -70;
                            }

                            if(cameraY <= -20) {
                                cameraY = -20;
                            }
                        }

                        if(cameraX == -70 && cameraY == -20) {
                            // The banner decelerates: 27 pixels on its first frame, one less each
                            // frame down to 1. It is clamped at the centred x, (240 - width) >> 1.
                            --bannerSpeed;
                            if(bannerSpeed <= 1) {
                                bannerSpeed = 1;
                            }

                            bannerX -= bannerSpeed;
                            if(bannerX <= 240 - endingImages[3].getWidth() >> 1) {
                                bannerX = 240 - endingImages[3].getWidth() >> 1;
                            }
                            drawImageAligned(endingImages[3], bannerX, 320 - endingImages[3].getHeight() >> 1, 5, this.graphics);
                        }
                    }
                }
            }
            // The banner must sit exactly at its centred x for 25 frames before the finale ends.
            if(bannerX == 240 - endingImages[3].getWidth() >> 1) {
                ++bannerHoldTimer;
                if(bannerHoldTimer >= 25) {
                    bannerX = 0;
                    bannerHoldTimer = 0;
                    phase = 0;
                    this.menuFrames = 0;
                    animTicks = 0;
                    selectedMission = 0;
                    cursorStep = 0;
                    bannerHoldTimer = 0;
                    burstCount = 7;
                    selectedMission = 0;
                    pointerX = 0;
                    pointerY = 0;
                    // Returning here skips updateScene for this frame. State is reset for phase 0
                    // and burstCount is refilled to 7.
                    return;
                }
            }
        }

        this.updateScene();
    }

   private void drawFlash(int fromX, int fromY, int toX, int toY, int flashIndex) {
       // Shared counter that rises once per call. The finale calls this burstCount times a frame,
       // so it climbs that many steps per frame.
       attackStage++;
       attackTimer++;

       // && binds tighter than ||, so this fires for attackStage 1, 3, 4, 7 and every value above
       // 9; 2, 5, 6, 8 and 9 are skipped.
       if(attackStage > 9 || attackStage < 4
               && attackStage % 2 == 1 || attackStage >= 4
               && attackStage <= 9 && attackStage % 3 == 1) {
           int spriteIndex;
           if(attackStage < 4) {
               spriteIndex = 9;
           } else {
               spriteIndex = 10 + attackStage % 2;
           }

           this.drawPath(fromX, fromY, toX, toY, player.boltPoints,
                   0, 16777215, 16514047);
           // Only the first flash of a frame draws the sprite; pointInTriangle still runs for
           // every index.
           if(flashIndex == 0) {
               drawImageAligned(spriteImages[spriteIndex], toX, toY, 48,
                       this.graphics);
           }

       }
   }

    /**
     * Plays the story intro one frame per call. The first frame (storyTicks 0) places the car at (0,
     * 80); when skipStory is set, the intro ends at once and control passes to phase 2.
     */
    private void updateStory() {
        if (storyTicks == 0) {
            introX = 0;
            introY = 80;
            skipStory = false;
        }
        if (skipStory) {
            storyTicks = 0;
            phase = 2;
            return;
        }
        storyTicks++;
        clearScreen(0);
        this.graphics.setColor(16777215);
        book.drawPage(this.graphics, bonusPoints, 5, 208);
        switch (levelIndex) {
            case 0:
                // Moves the car right by (240 - image width) / introFrames pixels, never less than 1,
                // so it reaches the right edge in about introFrames frames. introFrames must be nonzero.
                // Example: a 60 px image with introFrames 30 moves 6 px per frame.
                introX += ((240 - portraitFrames[0].getWidth()) / introFrames) < 1 ? 1 : (240 - portraitFrames[0].getWidth()) / introFrames;
                // Clamps the car so its image ends flush with the 240 px screen edge.
                if (introX >= 240 - portraitFrames[0].getWidth()) {
                    introX = 240 - portraitFrames[0].getWidth();
                }
                drawImageAligned(portraitFrames[0], introX, introY, 5, this.graphics);
                drawImageAligned(portraitFrames[2], introX - 20, introY - 5, 5, this.graphics);
                break;
        }
        // Paging forward past the last page clamps to the last page and leaves the intro for phase
        // 2. Paging back stops at page 1.
        if (isKeyPressed(256) || isKeyPressed(32)) {
            bonusPoints++;
            if (bonusPoints > book.pageCount) {
                bonusPoints = book.pageCount;
                storyTicks = 0;
                phase = 2;
            }
        } else if (isKeyPressed(4)) {
            bonusPoints--;
            if (bonusPoints <= 1) {
                bonusPoints = 1;
            }
        }
        this.graphics.setClip(0, 0, 240, 320);
        this.graphics.setColor(16777215);
        String pageText = bonusPoints + "\\" + book.pageCount;
        this.graphics.drawString(pageText, (240 - font.stringWidth(pageText)) / 2 + 1, 302, 0);
        // The page arrows bob by one pixel: storyTicks % 6 gives 4 frames on one offset and 2 on the
        // other. Each arrow appears only when there is a page in that direction.
        if (bonusPoints > 1) {
            drawIcon(233, (storyTicks % 6 < 4 ? 1 : -1) + 305, 2);
        }
        if (bonusPoints < book.pageCount) {
            drawIcon(233, (storyTicks % 6 < 4 ? -1 : 1) + 315, 3);
        }
    }

    /**
     * Runs the stage-clear screen, one frame per call. clearTicks 0 marks the first frame, which
     * loads menu images and the result text and works out the score.
     */
    private void updateStageClear() {
        clearScreen(0);
        if (clearTicks == 0) {
            loadMenuImages();
            bonusPoints = 1;
            // The text box height is panel height minus 24, matching the 24 px top margin used
            // when the pages are drawn.
            book.load("/word/word_tornado.txt", 5, String.valueOf(resultTextId), font, 1, 175, 320 - (320 - uiImages[9].getHeight() + 24));
            maskX1 = 65;
            maskX2 = 65;
            maskW1 = 171;
            maskW2 = 171;
            barStep = 0;
            clearBarW = 0;
            clearBarH = 0;
            bonus = 0;
            this.barSpeed2 = 8;
            resultTextDone = false;
            this.awaitingConfirm = false;
            switch (levelIndex) {
                case 0:
                    // The per-stage bonus is a time in seconds for stages 0 and 2, and 10 minus
                    // bonusCount for stage 1. Stages 3 to 6, and any other index, keep bonus at 0.
                    bonus = (timerMinutes * 60) + timerSeconds;
                    break;
                case 1:
                    bonus = 10 - bonusCount;
                    break;
                case 2:
                    bonus = (timerMinutes * 60) + timerSeconds;
                    break;
                case 3:
                case 4:
                case 5:
                case 6:
                    bonus = 0;
                    break;
            }
            // Total score. Example: killScore 200, ufoCount 4, hp 3 and bonus 90 give 200 + 4000 +
            // 1500 + 90000 = 95700.
            totalScore = killScore + (ufoCount * 1000) + (player.health * 500) + (bonus * 1000);
            // On the last stage of a final run, this switches to phase 24 and clears the progress
            // flags. It returns before clearTicks is incremented, so none of the result screen
            // is drawn.
            if (levelIndex == menuItemCount - 1 && finalStage) {
                phase = 24;
                for (int i = 0; i < achievedFlags.length; i++) {
                    achievedFlags[i] = false;
                }
                for (int i = 0; i < achieved.length; i++) {
                    achieved[i] = false;
                }
                inFinale = false;
                cleared = false;
                sceneTimer = 0;
                for (int i = 0; i < enemyKilled.length; i++) {
                    enemyKilled[i] = false;
                }
                cursorStep = 0;
                sceneStep = 0;
                sceneTimer = 0;
                fadeLevel = 0;
                return;
            }
        }
        clearTicks++;
        // The text panel stays visible during the final-run tally only until barStep passes 54.
        if (barStep <= 54 && (!resultTextDone || finalStage)) {
            drawImageAligned(uiImages[9], 0, 320 - uiImages[9].getHeight(), 5, this.graphics);
            this.graphics.setClip(0, 0, 240, 320);
            this.graphics.setColor(16777215);
            book.drawPage(this.graphics, bonusPoints, 65, (320 - uiImages[9].getHeight()) + 24);
        }
        if (!resultTextDone) {
            if (!this.awaitingConfirm) {
                // maskX1/maskX2 and maskW1/maskW2 are the x and width of two masks over the
                // text lines. Each mask shrinks by 8 px from the left while its right edge stays
                // near 236 (65 + 171). The first line is uncovered before the second. 171 in steps
                // of 8 takes 22 frames per line.
                if (this.maskW1 > 0) {
                    this.maskX1 += 8;
                    this.maskW1 -= 8;
                } else if (this.maskW2 > 0) {
                    this.maskX2 += 8;
                    this.maskW2 -= 8;
                }
                // Once both masks are gone, the page holds for 5 frames and then turns. Turning
                // past the last page starts the closing sequence (resultTextDone).
                if (this.maskW2 <= 0) {
                    barStep++;
                    if (barStep >= 5) {
                        barStep = 0;
                        bonusPoints++;
                        if (bonusPoints > book.pageCount) {
                            bonusPoints = book.pageCount;
                            pagesDone = true;
                            resultTextDone = true;
                        }
                        this.maskX1 = 65;
                        this.maskX2 = 65;
                        this.maskW1 = 171;
                        this.maskW2 = 171;
                    }
                }
            } else {
                // While waiting for confirmation, both masks have zero width, so the whole page
                // shows.
                this.maskX1 = 65;
                this.maskX2 = 65;
                this.maskW1 = 0;
                this.maskW2 = 0;
            }
            this.graphics.setColor(32, 55, 9);
            this.graphics.fillRect(this.maskX1, (320 - uiImages[9].getHeight()) + 24, this.maskW1, font.getHeight());
            this.graphics.fillRect(this.maskX2, ((320 - uiImages[9].getHeight()) + 24) + font.getHeight() + 2, this.maskW2, font.getHeight());
            // The first confirm key reveals the page. A second press turns the page, or ends the
            // text if it is already the last page.
            if (isKeyPressed(32)) {
                if (this.awaitingConfirm && bonusPoints == book.pageCount) {
                    resultTextDone = true;
                    this.awaitingConfirm = true;
                } else if (!this.awaitingConfirm) {
                    this.awaitingConfirm = true;
                } else {
                    bonusPoints++;
                    if (bonusPoints > book.pageCount) {
                        bonusPoints = book.pageCount;
                    }
                    this.maskX1 = 65;
                    this.maskX2 = 65;
                    this.maskW1 = 171;
                    this.maskW2 = 171;
                    this.awaitingConfirm = false;
                }
            }
        }
        if (resultTextDone) {
            barStep++;
            // For a normal stage, the uiImages[15] banner shows for 16 frames before phase 8.
            if (!finalStage) {
                drawImageAligned(uiImages[15], (240 - uiImages[15].getWidth()) >> 1, (320 - uiImages[15].getHeight()) >> 1, 5, this.graphics);
                if (barStep >= 16) {
                    barStep = 0;
                    phase = 8;
                    return;
                }
            } else if (barStep <= 146) {
                this.graphics.setClip(0, 0, 240, 320);
                this.graphics.setColor(16777215);
                // The tally box grows by an accelerating step (12, 16, 20 ... px per frame) until
                // it reaches its full side of panel top minus 10. Both sides are then set to
                // exactly that size, which the equality test below relies on.
                this.barSpeed2 += 4;
                clearBarH += this.barSpeed2;
                clearBarW += this.barSpeed2;
                if (clearBarH >= (320 - uiImages[9].getHeight()) - 10) {
                    clearBarW = (320 - uiImages[9].getHeight()) - 10;
                    clearBarH = (320 - uiImages[9].getHeight()) - 10;
                }
                this.graphics.setColor(80, 184, 0);
                this.graphics.fillRect((240 - ((320 - uiImages[9].getHeight()) - 10)) >> 1, 2, clearBarW, clearBarH);
                this.graphics.setColor(16777215);
                this.graphics.drawRect((240 - ((320 - uiImages[9].getHeight()) - 10)) >> 1, 2, clearBarW, clearBarH);
                this.graphics.drawRect(((240 - ((320 - uiImages[9].getHeight()) - 10)) >> 1) + 1, 3, clearBarW - 1, clearBarH - 1);
                if (clearBarW == (320 - uiImages[9].getHeight()) - 10) {
                    // Once the box is full, the confirm key jumps the counter to 50. This happens
                    // only once, since the jump needs barStep at or below 50.
                    if (isKeyPressed(32) && barStep <= 50) {
                        barStep = 50;
                    }
                    this.graphics.drawString("清单", ((240 - font.stringWidth("Clearing")) / 2) + 5, 37, 0);
                    this.graphics.drawString(bonusLabels[levelIndex], (((240 - ((320 - uiImages[9].getHeight()) - 10)) >> 1) + 5) + 10, 12 + font.getHeight() + 50, 0);
                    this.graphics.drawString(String.valueOf(bonus * 1000), 145, 12 + font.getHeight() + 50, 0);
                    this.graphics.drawString("血 分数", (((240 - ((320 - uiImages[9].getHeight()) - 10)) >> 1) + 5) + 10, 2 + ((font.getHeight() + 10) * 2) + 50, 0);
                    this.graphics.drawString(String.valueOf(player.health * 500), 145, 2 + ((font.getHeight() + 10) * 2) + 50, 0);
                    this.graphics.drawString("UFO 分数", (((240 - ((320 - uiImages[9].getHeight()) - 10)) >> 1) + 5) + 10, 2 + ((font.getHeight() + 10) * 3) + 50, 0);
                    this.graphics.drawString(String.valueOf(ufoCount * 1000), 145, 2 + ((font.getHeight() + 10) * 3) + 50, 0);
                    this.graphics.drawString("杀伤 分数", (((240 - ((320 - uiImages[9].getHeight()) - 10)) >> 1) + 5) + 10, 2 + ((font.getHeight() + 10) * 4) + 50, 0);
                    this.graphics.drawString(String.valueOf(killScore), 145, 2 + ((font.getHeight() + 10) * 4) + 50, 0);
                    // A score at or above the stage's stored value sets isBossFight and unlocks
                    // the next stage. The levelIndex < 6 guard keeps levelIndex + 1 inside
                    // levelUnlocked.
                    if (totalScore - targetScores[levelIndex] >= 0) {
                        isBossFight = true;
                    } else {
                        isBossFight = false;
                    }
                    if (isBossFight && levelIndex < 6) {
                        levelUnlocked[levelIndex + 1] = true;
                        return;
                    }
                }
            } else {
                // After frame 146, uiImages[14] shows until frame 162. The move to phase 8 then
                // raises the banner if the target score was reached.
                drawImageAligned(uiImages[14], (240 - uiImages[14].getWidth()) >> 1, (320 - uiImages[14].getHeight()) >> 1, 5, this.graphics);
                if (barStep >= 162) {
                    barStep = 0;
                    phase = 8;
                    if (isBossFight) {
                        bannerVisible = true;
                    }
                    return;
                }
            }
        }
    }

    /**
     * Options menu with four rows. optionsRow is the selected row; musicRowSelected marks row 1 (music
     * level) and speedRowSelected marks row 2 (difficulty).
     */
    private void updateOptions() {
        int i;
        clearScreen(0);
        // The first frame centres the four rows, which are spaced by image height plus 10 px, and
        // copies the stored values into the edit fields.
        if (menuTick == 0) {
            optionsX = (240 - optionImages[0].getWidth()) >> 1;
            optionsY = (320 - ((optionImages[0].getHeight() + 10) * 4)) >> 1;
            musicLevel = musicTrack;
            direction = difficultyIndex;
        }
        menuTick++;
        for (i = 0; i < 4; i++) {
            // A selected row uses the image 4 slots later, so optionImages needs at least 8
            // entries.
            drawImageAligned(optionImages[i == optionsRow ? i + 4 : i], optionsX, optionsY + ((optionImages[0].getHeight() + 10) * i), 5, this.graphics);
        }
        if (musicRowSelected) {
            if (isKeyPressed(64)) {
                musicLevel++;
                this.blinkFlag = !this.blinkFlag;
                // Music level ranges from 0 to 5 and indexes musicVolumes, which therefore needs 6
                // entries. Level 0 clears gameOver; any other level sets it.
                if (musicLevel > 5) {
                    musicLevel = 5;
                }
                musicTrack = musicLevel;
                if (musicTrack == 0) {
                    this.gameOver = false;
                } else {
                    this.gameOver = true;
                }
                if (this.musicPlayer != null) {
                    ((VolumeControl) this.musicPlayer.getControl("VolumeControl")).setLevel(this.musicVolumes[musicTrack]);
                }
            } else if (isKeyPressed(16)) {
                musicLevel--;
                this.blinkFlag = !this.blinkFlag;
                if (musicLevel <= 0) {
                    musicLevel = 0;
                }
                musicTrack = musicLevel;
                if (musicTrack == 0) {
                    this.gameOver = false;
                } else {
                    this.gameOver = true;
                }
                if (this.musicPlayer != null) {
                    ((VolumeControl) this.musicPlayer.getControl("VolumeControl")).setLevel(this.musicVolumes[musicTrack]);
                }
            }
        }
        if (speedRowSelected) {
            if (isKeyPressed(64)) {
                direction++;
                // Difficulty is clamped to 0 to 5 and saved to difficultyIndex at once.
                if (direction > 5) {
                    direction = 5;
                }
                difficultyIndex = direction;
            } else if (isKeyPressed(16)) {
                direction--;
                if (direction <= 0) {
                    direction = 0;
                }
                difficultyIndex = direction;
            }
        }
        // One pip per level, spaced 10 px apart; the fifth pip (i == 4) is drawn 1 px left. Pips
        // are white on the selected row and dim otherwise.
        for (i = 0; i < musicLevel; i++) {
            this.graphics.setClip(0, 0, 240, 320);
            this.graphics.setColor(musicRowSelected ? 16777215 : 5279768);
            this.graphics.fillRect((optionsX + 53) + (i * 10) + (i == 4 ? -1 : 0), (optionsY + (optionImages[0].getHeight() + 10)) + 7, 5, 7);
        }
        for (i = 0; i < direction; i++) {
            this.graphics.setClip(0, 0, 240, 320);
            this.graphics.setColor(speedRowSelected ? 16777215 : 5279768);
            this.graphics.fillRect((optionsX + 53) + (i * 10) + 1 + (i == 4 ? -1 : 0), (optionsY + ((optionImages[0].getHeight() + 10) * 2)) + 7, 5, 6);
        }
        if (isKeyPressed(256)) {
            optionsRow = (optionsRow + 1) % 4;
            musicRowSelected = optionsRow == 1;
            speedRowSelected = optionsRow == 2;
        } else if (isKeyPressed(4)) {
            // Adding 4 before % 4 keeps the index non-negative, because Java's % keeps the sign of
            // a negative operand.
            optionsRow = ((optionsRow - 1) + 4) % 4;
            musicRowSelected = optionsRow == 1;
            speedRowSelected = optionsRow == 2;
        } else if (isKeyPressed(32)) {
            switch (optionsRow) {
                // Row 0 returns to phase 2 and restarts the music if a player exists. Rows 1 and 2
                // are edited with left/right only. Row 3 opens phase 7 with menuChoice 2.
                case 0:
                    phase = 2;
                    menuTick = 0;
                    if (this.musicPlayer != null) {
                        try {
                            this.musicPlayer.start();
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                    break;
                case 1:
                    return;
                case 2:
                    return;
                case 3:
                    phase = 7;
                    menuChoice = 2;
                    break;
                case 4:
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Loads a stage in steps, one per frame, so the loading bar can be redrawn between steps. loadStep
     * is the step counter. Steps without a case only advance the bar.
     */
    private void updateLoading() {
        clearScreen(0);
        if (loading) {
            drawLoadingBar(0, 0);
            switch (loadStep) {
                case 1:
                    // State is reset and the lists are rebuilt before the map is read. Tile types
                    // are marked before tile images load. The camera is set only after
                    // spawnMapObjects, so it sees the player's position.
                    resetState();
                    initStage();
                    break;
                case 2:
                    loadMapData("/dat/map" + levelIndex + ".dat");
                    break;
                case 5:
                    markTileTypes();
                    loadTileImages();
                    break;
                case 6:
                    spawnMapObjects();
                    break;
                case 10:
                    cameraX = remainingSpace(playerBaseX, viewWidth, player.posX);
                    cameraY = remainingSpace(playerBaseY, viewHeight, player.posY);
                    switch (levelIndex) {
                        case 0:
                            randomRange(0, 4);
                            spawnGem(9, 2, true, 0, 1);
                            randomRange(0, 4);
                            spawnGem(3, 2, false, 1, 1);
                            break;
                    }
                    initWave();
                    // Clearing loading here means the next call takes the exit path: reset the
                    // counter, go to phase 22, and load the page text for this stage.
                    loading = false;
                    break;
            }
            loadStep++;
            return;
        }
        loadStep = 0;
        phase = 22;
        bonusPoints = 1;
        book.load("/word/word_tornado.txt", 5, String.valueOf(levelIndex), font, 1, 230, 106);
    }

    private void resetState() {
        water = 0;
        wood = 0;
        metal = 0;
        stageProgress = 0;
        energy = 0;
        hasDialog = false;
        introTicks = 0;
        cursor = 0;
        stageFrames = 0;
        resultTextDone = false;
        keypadTicks = 0;
        killScore = 0;
        clearTicks = 0;
        bannerTick = 0;
        pagesDone = false;
        dialogFrames = 0;
        bonusMode = false;
        // Each stage starts with ufoCount 4, worth 4000 in the clear score.
        ufoCount = 4;
        aimVisible = false;
        splashActive = false;
        this.heroHitFlag = false;
        exitReached = false;
        aiming = false;
        attacking = false;
        attackStage = 0;
        resultHoldTicks = 0;
        this.barSpeed2 = 0;
        for (int i = blockedFlags.length - 1; i >= 0; i--) {
            blockedFlags[i] = false;
        }
        for (int i = 0; i < patrolSteps.length; i++) {
            patrolSteps[i] = 1;
        }
    }

    private void initStage() {
        cameraFollow = false;
        bossPhase = 0;
        this.activeEnemy = null;
        heldFrames = 0;
        exitFrames = 0;
        for (int i = 0; i < achievedFlags.length; i++) {
            achievedFlags[i] = false;
        }
        for (int i = 0; i < achieved.length; i++) {
            achieved[i] = false;
        }
        // Only the first key-state entry starts true.
        for (int i = 0; i < this.keyStates.length; i++) {
            if (i != 0) {
                this.keyStates[i] = false;
            } else {
                this.keyStates[i] = true;
            }
        }
        storyTicks = 0;
        bossIntroTick = 0;
        dialogClosed = false;
        bossFallTicks = 0;
        bossBarX = -177;
        this.heroHitFlag = false;
        hasSpecialAction = false;
        recenterStepX = 20;
        shakeStep = 20;
        recenterStepY = 20;
        doorCounter = 0;
        blockCounter = 0;
        bonusCount = 0;
        slideSpeed2 = 0;
        bannerVisible = false;
        // Dropping the previous stage's images before allocating new sprite lists lets their
        // memory be reclaimed by the System.gc() call at the end.
        tileImages = null;
        backgroundImages = null;
        roomAltImages = null;
        objectImages = null;
        shieldImages = null;
        bombImages = null;
        spriteImages = null;
        fenceFrames = null;
        bossImages = null;
        turretFrames = null;
        debrisImages = null;
        buttonImages = null;
        decorImages = null;
        for (int i = 0; i < usedTiles.length; i++) {
            usedTiles[i] = false;
        }
        for (int i = 0; i < usedRooms.length; i++) {
            usedRooms[i] = false;
        }
        for (int i = 0; i < usedObjects.length; i++) {
            usedObjects[i] = false;
        }
        barrageList = new SpriteList(200);
        barrageList.reset();
        enemyPool = new SpriteList(300);
        enemyPool.reset();
        enemyList = new SpriteList(300);
        enemyList.reset();
        blockList = new SpriteList(300);
        blockList.reset();
        hazardList = new SpriteList(50);
        hazardList.reset();
        effectList = new SpriteList(50);
        effectList.reset();
        barrelSprite = new SpriteList(50);
        barrelSprite.reset();
        spawnPoints = new SpriteList(20);
        spawnPoints.reset();
        burstList = new SpriteList(46);
        burstList.reset();
        debrisPool = new SpriteList(30);
        debrisPool.reset();
        bridgeSprite = new SpriteList(100);
        bridgeSprite.reset();
        crateSprite = new SpriteList(130);
        crateSprite.reset();
        activeSprites = new SpriteList(130);
        activeSprites.reset();
        dropList = new SpriteList(130);
        activeSprites.reset();
        coinSprite = new SpriteList(50);
        coinSprite.reset();
        gemSprite = new SpriteList(50);
        gemSprite.reset();
        // Only stages 0, 1, 2 and 5 call setTimer here.
        switch (levelIndex) {
            case 0:
                setTimer(1, 59);
                break;
            case 1:
                setTimer(0, 59);
                break;
            case 2:
                setTimer(2, 30);
                break;
            case 5:
                setTimer(1, 30);
                break;
        }
        System.gc();
    }

    /**
     * Draws the loading bar with its outline shifted left/up by the given offsets. The fill is
     * inset 1 px and its width is loadStep / 10 of barWidth. Example: barWidth 100 at step 5 fills 50
     * px less the inset.
     */
    private void drawLoadingBar(int loadingBarX, int loadingBarY) {
        if (loading) {
            this.graphics.setClip(0, 0, 240, 320);
            int loadingBarBarSize = (loadStep * barWidth) / 10;
            this.graphics.setColor(backgroundColor);
            this.graphics.drawRect(barX - loadingBarX, barY - loadingBarY, barWidth, barRows);
            this.graphics.setColor(barColor);
            this.graphics.fillRect(barX + 1 - loadingBarX, barY + 1 - loadingBarY, loadingBarBarSize - 1, barRows - 1);
        }
    }

    /**
     * Releases only the listed menu image slots; the other entries of these arrays stay loaded.
     */
    private void freeMenuImages() {
        menuRowImages = null;
        hudImages[2] = null;
        hudImages[3] = null;
        smapImages[4] = null;
        smapImages[5] = null;
        smapImages[14] = null;
        smapImages[15] = null;
        smapImages[16] = null;
        smapImages[17] = null;
        smapImages[18] = null;
        smapImages[19] = null;
        smapImages[20] = null;
        uiImages[14] = null;
        uiImages[15] = null;
        endingImages = null;
    }

    /**
     * Clears the stage image arrays before loading the 22 smap, 20 ui and 4 ui/e images, so both
     * sets are not held at once. Files are numbered from 0, for example /smap/0.png to
     * /smap/21.png.
     */
    private void loadMenuImages() {
        backgroundImages = null;
        roomAltImages = null;
        objectImages = null;
        shieldImages = null;
        bombImages = null;
        turretFrames = null;
        barrelFrames = null;
        cheImages = null;
        tileImages = null;
        bridgeFrames = null;
        fenceFrames = null;
        bandImagesA = null;
        pickupImages = null;
        coinFrames = null;
        gemFrames = null;
        loadIcons();
        smapImages = new Image[22];
        for (int i = 0; i < 22; i++) {
            smapImages[i] = loadImage("/smap/" + i + ".png");
        }
        uiImages = new Image[20];
        for (int i = 0; i < 20; i++) {
            uiImages[i] = loadImage("/ui/" + i + ".png");
        }
        endingImages = new Image[4];
        for (int i = 0; i < 4; i++) {
            endingImages[i] = loadImage("/ui/e" + i + ".png");
        }
    }

    /**
     * One frame of the mission map: the panels slide in, open, take the selection, then close
     * toward phase 16 or phase 0.
     */
    private void updateLevelSelect() {
        if (!introDone) {
            slideInTicks++;
            if (slideInTicks == 1) {
                // slideInX is the panel's x, starting at the right edge 240, and slideInStep is its
                // per-frame step.
                slideInX = 240;
                slideInStep = 58;
                panelTopY = (320 - smapImages[4].getHeight()) / 2 - 4;
                panelBottomY = (320 - smapImages[4].getHeight()) / 2 + (smapImages[4].getHeight() - smapImages[15].getHeight() + 6);
            }
            // Each frame the step shrinks by 8 before it is applied, so the panel moves 50, 42,
            // 34, 26, 18, 10 and 2 pixels. These sum to 182 and bring slideInX from 240 to exactly
            // 58 on the seventh frame.
            slideInStep -= 8;
            slideInX -= slideInStep;
            // 面板滑到居中位置后停住
            if (slideInX <= (240 - smapImages[4].getWidth()) >> 1) {
                slideInX = (240 - smapImages[4].getWidth()) >> 1;
            }
            drawImageAligned(smapImages[14], slideInX, panelTopY, 5, graphics);
            drawImageAligned(smapImages[15], slideInX, panelBottomY, 5, graphics);

            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(98, 97, 75);
            graphics.drawRect(slideInX - 2, panelTopY - 2, smapImages[4].getWidth() + 2,
                    smapImages[4].getHeight() + 5);
            // The slide-in ends only on the frame slideInX equals 58. One frame more would make
            // the step negative and push the panel back to the right.
            if (slideInX == 58) {
                introDone = true;
                slideInTicks = 0;
            }
            return;
        }
        if (animTicks == 0) {
            panelTopY = (320 - smapImages[4].getHeight()) / 2 - 4;
            panelBottomY = (320 - smapImages[4].getHeight()) / 2 + (smapImages[4].getHeight() - smapImages[15].getHeight() + 6);
        }
        animTicks++;
        // While closing, keys are cleared every frame so the selection cannot change
        // mid-animation.
        if (panelsClosing) {
            clearKeys();
        }
        if (!panelsClosing) {
            // For the first two ticks both panels move 1 pixel inward before they accelerate
            // apart.
            if (animTicks < 3) {
                panelTopY += 1;
                panelBottomY -= 1;
                slideSpeed = 2;
            } else {
                slideSpeed++;
                panelTopY -= slideSpeed;
                // Resetting slideSpeed here also slows the bottom panel. Once the top panel sits
                // at 70, every frame raises the speed from 2 to 3 and clamps again, so the bottom
                // panel moves 2 pixels per frame until it reaches its own limit.
                if (panelTopY <= 70) {
                    panelTopY = 70;
                    slideSpeed = 2;
                }
                panelBottomY += slideSpeed;
                if (panelBottomY >= 320 - smapImages[15].getHeight() - 13 - 60) {
                    panelBottomY = 320 - smapImages[15].getHeight() - 13 - 60;
                }
            }
        } else {
            slideSpeed++;
            panelTopY += slideSpeed;
            if (panelTopY >= (320 - smapImages[4].getHeight()) / 2 - 4) {
                panelTopY = (320 - smapImages[4].getHeight()) / 2 - 4;
            }
            panelBottomY -= slideSpeed;
            // The bottom panel reaching its closed position drives the exit. bounceCount counts 8
            // frames held there before the screen is left.
            if (panelBottomY <= (320 - smapImages[4].getHeight()) / 2 + (smapImages[4].getHeight() - smapImages[15].getHeight() + 6)) {
                panelBottomY = (320 - smapImages[4].getHeight()) / 2 + (smapImages[4].getHeight() - smapImages[15].getHeight() + 6);
                bounceCount++;
                if (bounceCount >= 8) {
                    bounceCount = 0;
                    animTicks = 0;
                    panelsClosing = false;
                    // Without pendingSlide, the chosen mission becomes levelIndex and phase 16
                    // starts; with it, phase 0 resumes.
                    if (!pendingSlide) {
                        phase = 16;
                        loading = true;
                        levelIndex = selectedMission;
                        freeMenuImages();
                    } else {
                        pendingSlide = false;
                        phase = 0;
                        menuFrames = 0;
                        menuRow = 0;
                    }
                    // Clearing these makes the next visit replay the slide-in and aim the cursor
                    // afresh.
                    introDone = false;
                    slideInTicks = 0;
                    cursorStep = 0;
                    pointerX = 0;
                    pointerY = 0;
                    returning = false;
                    pendingSlide = false;
                    return;
                }
            }
        }

        drawImageAligned(smapImages[4], (240 - smapImages[4].getWidth()) / 2, (320 - smapImages[4].getHeight()) / 2,
                5, graphics);
        // Icons, cursor and input wait until the panels are fully open, with the top at 70, and
        // more than 10 ticks have passed.
        if (panelTopY == 70 && animTicks > 10) {
            for (int idx = 0; idx < 7; idx++) {
                if (!activeFlags[idx]) {
                    continue;
                }
                // Only the selected mission's icon is drawn, and only on 4 of every 6 ticks, which
                // makes it blink.
                if ((animTicks % 6) >= 4) {
                    continue;
                }
                drawImageAligned(smapImages[menuIcons[idx]],
                        (240 - smapImages[4].getWidth()) / 2 + menuOffsets[idx][0],
                        (320 - smapImages[4].getHeight()) / 2 + menuOffsets[idx][1], 5, graphics);
            }
        }
        if (panelTopY == 70 && animTicks > 10) {
            // Step 0 only aims, and the crosshair is drawn at its old position. Any change of
            // selectedMission resets cursorStep to 0, so the cursor re-aims from wherever it stands.
            // After the screen is left, it starts again from 0, 0.
            if (cursorStep == 0) {
                targetPointerX = ((240 - smapImages[4].getWidth()) / 2 + menuTargets[selectedMission][0]);
                targetPointerY = ((320 - smapImages[4].getHeight()) / 2 + menuTargets[selectedMission][1]);
                // The move is split into four equal integer steps taken on cursorStep 1 to 4. Step
                // 5 snaps to the exact target and absorbs the remainder; from 0 to 103 each step
                // is 25, reaching 100, then 103.
                stepX = (targetPointerX - pointerX) / 4;
                stepY = (targetPointerY - pointerY) / 4;
                labelX = ((240 - smapImages[4].getWidth()) / 2 + endPositions[selectedMission][0]);
                labelY = ((320 - smapImages[4].getHeight()) / 2 + endPositions[selectedMission][1]);
            } else {
                if (cursorStep < 5) {
                    pointerX += stepX;
                    pointerY += stepY;
                } else {
                    pointerX = targetPointerX;
                    pointerY = targetPointerY;
                }
                // When the cursor arrives, the prompt's fast blink restarts.
                if (cursorStep == 5) {
                    blinkOn = false;
                    blinkTicks = 0;
                }
            }
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0, 243, 0);
            graphics.drawLine((240 - smapImages[4].getWidth()) / 2, pointerY,
                    ((240 - smapImages[4].getWidth()) / 2) + smapImages[4].getWidth(), pointerY);
            graphics.drawLine(pointerX, (320 - smapImages[4].getHeight()) / 2, pointerX,
                    ((320 - smapImages[4].getHeight()) / 2) + smapImages[4].getHeight());
            int pulseStep;
            if (cursorStep > 5) {
                // cursorStep % 4 gives 0, 1, 2, 3, which fold to 0, 1, 0, -1, so the square's side
                // cycles through 6, 10, 6 and 2 pixels.
                if ((pulseStep = cursorStep % 4) > 1) {
                    pulseStep = 2 - pulseStep;
                }
                graphics.drawRect(pointerX - ((6 + pulseStep * 4) / 2),
                        pointerY - ((6
                                + pulseStep * 4)
                                / 2),
                        6 + pulseStep * 4, 6 + pulseStep * 4);
                // From step 8 on, a line joins the cursor to the mission's end position from
                // endPositions.
                if (cursorStep > 7) {
                    graphics.drawLine(pointerX, pointerY, labelX, labelY);
                    graphics.setColor(0, 79, 0);
                    graphics.fillRect(labelX, labelY, 10, 7);
                    for (int stripe = 0; stripe < 3; stripe++) {
                        graphics.setColor(randomRange(0, 254), randomRange(0, 254), 254);
                        graphics.fillRect(labelX, labelY + stripe * 2 + 1, randomRange(5, 5), 1);
                    }
                }
            }
            cursorStep++;
        }
        // The panels and black bands are drawn after the map and cursor so they cover everything
        // outside the opening.
        drawImageAligned(smapImages[14], (240 - smapImages[4].getWidth()) / 2, panelTopY, 5, graphics);
        drawImageAligned(smapImages[15], (240 - smapImages[4].getWidth()) / 2, panelBottomY, 5, graphics);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, smapImages[15].getHeight() + 50);
        graphics.fillRect(0, 320 - smapImages[15].getHeight() - 50, 240, smapImages[15].getHeight() + 50);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(98, 97, 75);
        graphics.drawRect((240 - smapImages[4].getWidth()) / 2 - 2,
                (320 - smapImages[4].getHeight()) / 2 - 3, smapImages[4].getWidth() + 2,
                smapImages[4].getHeight() + 5);
        if (panelTopY == 70 && animTicks > 10) {
            if (!bannerVisible) {
                // Each case maps the direction masks 64, 16, 4 and 256 to a neighbouring mission,
                // and an empty branch leaves the selection where it is. Masks are tested in that
                // order, so only the first pressed one counts.
                switch (selectedMission) {
                    case 4:
                        if (isKeyPressed(64)) {
                            selectedMission = 6;
                            cursorStep = 0;
                        } else if (isKeyPressed(16)) {
                            selectedMission = 2;
                            cursorStep = 0;
                        } else if (isKeyPressed(4)) {
                            selectedMission = 3;
                            cursorStep = 0;
                        } else if (isKeyPressed(256)) {
                        }
                        break;
                    case 3:
                        if (isKeyPressed(64)) {
                            selectedMission = 5;
                            cursorStep = 0;
                        } else if (isKeyPressed(16)) {
                            selectedMission = 1;
                            cursorStep = 0;
                        } else if (isKeyPressed(4)) {
                        } else if (isKeyPressed(256)) {
                            selectedMission = 4;
                            cursorStep = 0;
                        }
                        break;
                    case 2:
                        if (isKeyPressed(64)) {
                            selectedMission = 4;
                            cursorStep = 0;
                        } else if (isKeyPressed(16)) {
                            selectedMission = 0;
                            cursorStep = 0;
                        } else if (isKeyPressed(4)) {
                            selectedMission = 1;
                            cursorStep = 0;
                        } else if (isKeyPressed(256)) {
                        }
                        break;
                    case 1:
                        if (isKeyPressed(64)) {
                            selectedMission = 3;
                            cursorStep = 0;
                        } else if (isKeyPressed(16)) {
                            selectedMission = 0;
                            cursorStep = 0;
                        } else if (isKeyPressed(4)) {
                        } else if (isKeyPressed(256)) {
                            selectedMission = 2;
                            cursorStep = 0;
                        }
                        break;
                    case 0:
                        if (isKeyPressed(64)) {
                            selectedMission = 1;
                            cursorStep = 0;
                        } else if (isKeyPressed(16)) {
                            selectedMission = 5;
                            cursorStep = 0;
                        } else if (isKeyPressed(4)) {
                        } else if (isKeyPressed(256)) {
                            selectedMission = 2;
                            cursorStep = 0;
                        }
                        break;
                    case 5:
                        if (isKeyPressed(64)) {
                            selectedMission = 6;
                            cursorStep = 0;
                        } else if (isKeyPressed(16)) {
                            selectedMission = 3;
                            cursorStep = 0;
                        } else if (isKeyPressed(4)) {
                        } else if (isKeyPressed(256)) {
                            selectedMission = 6;
                            cursorStep = 0;
                        }
                        break;
                    case 6:
                        if (isKeyPressed(64)) {
                            selectedMission = 0;
                            cursorStep = 0;
                        } else if (isKeyPressed(16)) {
                            selectedMission = 4;
                            cursorStep = 0;
                        } else if (isKeyPressed(4)) {
                            selectedMission = 5;
                            cursorStep = 0;
                        }
                        break;
                }
                // This press starts the closing slide only for an unlocked mission. pendingSlide
                // false makes the close enter that mission.
                if (isKeyPressed(32) || isKeyPressed(262144) || isKeyPressed(4096)) {
                    blinkOn = false;
                    blinkTicks = 0;
                    if (!panelsClosing && levelUnlocked[selectedMission]) {
                        panelsClosing = true;
                    }
                    pendingSlide = false;
                } else if (isKeyPressed(8192)) {
                    selectedMission = levelIndex;
                    blinkOn = false;
                    blinkTicks = 0;
                    if (!panelsClosing && levelUnlocked[selectedMission]) {
                        panelsClosing = true;
                    }
                    pendingSlide = true;
                }
                graphics.setClip(0, 0, 240, 320);
                if (levelUnlocked[selectedMission]) {
                    graphics.setColor(255, 255, 255);
                    if (blinkOn || animTicks % 3 < 1) {
                        graphics.drawString("按5或左软键进入!", (240 - font.stringWidth("按5或左软键进入!")) / 2, 270, 0);
                    }
                } else {
                    graphics.setColor(255, 0, 0);
                    if (blinkOn || animTicks % 3 < 1) {
                        graphics.drawString("锁住!", (240 - font.stringWidth("锁住!")) / 2, 280, 0);
                    }
                }
                // Until blinkOn is set, the prompt shows on one frame in three; after 6 ticks it
                // stays lit.
                if (!blinkOn) {
                    blinkTicks++;
                    if (blinkTicks >= 6) {
                        blinkTicks = 0;
                        blinkOn = true;
                    }
                }
            } else if (animTicks == 18) {
                // While the banner shows, input is ignored. At tick 18 the selection steps one
                // mission forward; once selectedMission reaches menuItemCount - 1 it jumps to 6 and
                // the banner is hidden. From tick 34 the close starts on its own.
                if (selectedMission >= menuItemCount - 1) {
                    selectedMission = 6;
                    bannerVisible = false;
                } else {
                    System.out.println("1");
                    selectedMission++;
                    cursorStep = 0;
                }
            } else if (animTicks >= 34) {
                cursorStep = 0;
                if (!panelsClosing) {
                    panelsClosing = true;
                }
            }
        }

        // activeFlags is rebuilt after drawing, so the icons drawn above follow the previous
        // frame's selection.
        for (int idx = 0; idx < activeFlags.length; idx++) {
            if (idx == selectedMission) {
                activeFlags[idx] = true;
            } else {
                activeFlags[idx] = false;
            }
        }
        for (int idx = 0; idx < levelUnlocked.length; idx++) {
            levelUnlocked[idx] = true;
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(16777215);
        // Missions are shown 1-based, so selectedMission 0 reads as mission 1.
        String label = " 任务 " + (selectedMission + 1);
        graphics.drawString(label, (240 - font.stringWidth(label)) >> 1, 10, 0);
        if (!bannerVisible) {
            drawIcon(0, 0, 4);
            drawIcon(0, 0, 5);
        }
    }

    /**
     * Draws, in list order, only the units whose aiState equals type, with no screen test.
     */
    private void drawSpritesOfType(int type) {
        int i;
        if (barrelSprite.size() == 0) {
            return;
        }
        for (i = 0; i < barrelSprite.size(); i++) {
            Unit unit;
            if ((unit = barrelSprite.get(i)).aiState == type) {
                unit.draw(graphics);
            }
        }
    }

    /**
     * Mode 0 draws every unit; any other mode skips units that isOnScreen rejects.
     */
    private void drawSpriteList(SpriteList spriteList, int mode) {
        int i;
        if (spriteList.size() == 0) {
            return;
        }
        for (i = 0; i < spriteList.size(); i++) {
            Unit unit = spriteList.get(i);
            if (mode == 0) //全部绘制
            {
                unit.draw(graphics);
            } else if (isOnScreen(unit.posX, unit.posY, unit.height, unit.width)) {
                unit.draw(graphics);
            }
        }
    }

    /**
     * Returns a start and end index into groundLayer spanning 16 map rows, 8 either side of the
     * camera's index tileRow * mapWidth + tileCol. For mapWidth 20 at row 10, column 3 the index
     * is 203 and the range is 43 to 363.
     */
    private static int[] getViewRange() {
        int[] result = new int[2];
        int tileRow = Unit.screenXFromTile(cameraX, cameraY);
        int tileCol = Unit.screenYFromTile(cameraX, cameraY);

        // Near either end the window is shifted rather than cut, so it keeps 16 * mapWidth
        // entries; at row 2 the range becomes 0 to 320. This relies on groundLayer holding at least
        // 16 rows.
        if (tileRow * mapWidth + tileCol - 8 * mapWidth <= 0) {
            result[0] = 0;
            result[1] = 16 * mapWidth;
            return result;
        }
        if (tileRow * mapWidth + tileCol + 8 * mapWidth >= groundLayer.length) {
            result[0] = groundLayer.length - 16 * mapWidth;
            result[1] = groundLayer.length;
            return result;
        }
        result[0] = tileRow * mapWidth + tileCol - 8 * mapWidth;
        result[1] = tileRow * mapWidth + tileCol + 8 * mapWidth;
        return result;
    }

    /**
     * Runs one frame of a text scene. Setting actionPressed ends it, and each call returns at once
     * while the flag stays set.
     */
    private void updateScene() {
        if (actionPressed) {
            return;
        }
        sceneLock = true;
        // dialogFrames 0 marks the first frame: the text is loaded, page 1 is selected and the
        // reveal bars are reset.
        if (dialogFrames == 0) {
            System.out.println("1");
            // The last argument reduces to uiImages[9].getHeight() - 24, the height left below a
            // text top placed 24 pixels into the panel.
            book.load("/word/word_tornado.txt", 5, messageId, font, 1, 175, 320 - (320 - uiImages[9].getHeight() + 24));
            bonusPoints = 1;
            maskX1 = 65;
            maskX2 = 65;
            maskW1 = 171;
            maskW2 = 171;
            panelDropY = 0;
            panelStep = 0;
            if (speaker == 0) {
                initSnow();
            }
            bannerTick = 0;
            awaitingConfirm = false;
            panelStep = 7;
            pagesDone = false;
            // Facing 5 uses a centred box instead of the bottom panel. It reloads the text for a
            // 230-pixel width, saves the camera in savedCameraX and savedCameraY, and computes the pan target
            // in panTargetX and panTargetY.
            if (speaker == 5) {
                maskX1 = 0;
                maskX2 = 0;
                maskW1 = 240;
                maskW2 = 0;
                panelStep = 0;
                book.load("/word/word_tornado.txt", 5, messageId, font, 1, 230, font.getHeight() * 2 + 6);
                savedCameraX = cameraX;
                savedCameraY = cameraY;
                panTargetX = remainingSpace(120, viewWidth, Unit.pixelDeltaX(focusTileX, focusTileY) + tileOffsetX - 48);
                panTargetY = remainingSpace(160, viewHeight, Unit.pixelDeltaY(focusTileX, focusTileY) + tileOffsetY - 36);
                holdTicks = 0;
                panStepX = 0;
                panStepY = 0;
                returning = false;
                inputLocked = false;
            }
        }
        dialogFrames++;
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        if (pagesDone) {
            actionPressed = true;
        }
        if (speaker == 5) {
            if (isKeyPressed(4096)) {
                actionPressed = true;
                return;
            }
            if (!inputLocked) {
                graphics.setClip(0, 0, 240, 320);
                // The box height grows by 0, 2, 4, 6 and so on each frame until it reaches two
                // font lines plus 8.
                maskX2 += panelStep;
                panelStep += 2;
                if (maskX2 >= font.getHeight() * 2 + 8) {
                    maskX2 = font.getHeight() * 2 + 8;
                }
                graphics.setColor(32, 55, 9);
                // The shift binds after the subtraction, so the box top is (320 - maskX2) / 2 and
                // the box stays vertically centred.
                graphics.fillRect(maskX1, 320 - maskX2 >> 1, maskW1 - 2, maskX2);
                graphics.setColor(16777215);
                graphics.drawRect(maskX1, 320 - maskX2 >> 1, maskW1 - 1, maskX2);
                if (maskX2 >= font.getHeight() * 2 + 8) {
                    graphics.setColor(16777215);
                    if (messageId.equals("105")) {
                        book.drawPage(graphics, bonusPoints, 78, (320 - font.getHeight()) / 2);
                    } else {
                        book.drawPage(graphics, bonusPoints, 5, (320 - (font.getHeight() * 2 + 5) >> 1) + 2);
                    }
                    if (isKeyPressed(32)) {
                        bonusPoints++;
                        // Past the last page, input locks and the box collapses. Without
                        // introFinished the scene ends here, with no camera pan.
                        if (bonusPoints > book.pageCount) {
                            bonusPoints = book.pageCount;
                            inputLocked = true;
                            maskX2 = 0;

                            if (!introFinished) {
                                actionPressed = true;
                                return;
                            }
                        }
                    }
                }
            }
            if (inputLocked) {

                if (!returning) {
                    if (cameraX < panTargetX) {
                        // Pan speed grows by a quarter plus 1 each frame: 1, 2, 3, 4, 6, 8, 11,
                        // 14, covering 1, 3, 6, 10, 16, 24, 35 and 49 pixels. The clamp stops it
                        // on the target.
                        panStepX += panStepX / 4 + 1;
                        cameraX += panStepX;
                        if (cameraX >= panTargetX) {
                            cameraX = panTargetX;
                        }
                    }

                    if (cameraX > panTargetX) {
                        panStepX += panStepX / 4 + 1;
                        cameraX -= panStepX;
                        if (cameraX <= panTargetX) {
                            cameraX = panTargetX;
                        }
                    }
                    if (cameraY < panTargetY) {
                        panStepY += panStepY / 4 + 1;
                        cameraY += panStepY;
                        if (cameraY >= panTargetY) {
                            cameraY = panTargetY;
                        }
                    }
                    if (cameraY > panTargetY) {
                        panStepY += panStepY / 4 + 1;
                        cameraY -= panStepY;
                        if (cameraY <= panTargetY) {
                            cameraY = panTargetY;
                        }
                    }
                    // Speeds reset when both axes arrive. After 12 held frames, the camera pans
                    // back to the position saved in savedCameraX and savedCameraY.
                    if (cameraX == panTargetX && cameraY == panTargetY) {
                        panStepX = 0;
                        panStepY = 0;
                        holdTicks++;
                        if (holdTicks >= 12) {
                            returning = true;
                            holdTicks = 0;
                            // In mission 3, with flag 83 set and flag 84 not, the scene ends at
                            // the target and the camera is not panned back.
                            if (levelIndex == 3 && achievedFlags[83] && !achievedFlags[84]) {
                                returning = false;
                                actionPressed = true;
                                introFinished = false;
                                return;
                            }
                        }
                    }
                } else {
                    if (cameraX < savedCameraX) {
                        panStepX += panStepX / 4 + 1;
                        cameraX += panStepX;
                        if (cameraX >= savedCameraX) {
                            cameraX = savedCameraX;
                        }
                    }
                    if (cameraX > savedCameraX) {
                        panStepX += panStepX / 4 + 1;
                        cameraX -= panStepX;
                        if (cameraX <= savedCameraX) {
                            cameraX = savedCameraX;
                        }
                    }
                    if (cameraY < savedCameraY) {
                        panStepY += panStepY / 4 + 1;
                        cameraY += panStepY;
                        if (cameraY >= savedCameraY) {
                            cameraY = savedCameraY;
                        }
                    }
                    if (cameraY > savedCameraY) {
                        panStepY += panStepY / 4 + 1;
                        cameraY -= panStepY;
                        if (cameraY <= savedCameraY) {
                            cameraY = savedCameraY;
                        }
                    }
                    // The scene ends once the camera is back where it was on entry.
                    if (cameraX == savedCameraX && cameraY == savedCameraY) {
                        actionPressed = true;
                        introFinished = false;
                    }
                }
            }
            return;
        }
        // panelDropY shifts the panel, text and portrait down together.
        drawImageAligned(uiImages[9], 0, 320 - uiImages[9].getHeight() + panelDropY, 5, graphics);
        // Masks 4096 and 262144 skip the text and end the scene.
        if (!isKeyPressed(4096) && !isKeyPressed(262144)) {
            if (panelDropY == 0) {
                if (dialogFrames > 0) {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(16777215);

                    // An exception while drawing the page is dropped so the reveal timing and
                    // portrait still run this frame.
                    try {
                        book.drawPage(graphics, bonusPoints, 65, 320 - uiImages[9].getHeight() + 24 + panelDropY);
                    } catch (Exception ignored) {
                    }
                }
                // The reveal bar starts at x 65 and is 171 wide, losing 8 pixels a frame from the
                // left. After 21 frames 3 pixels remain, and the 22nd frame makes the width
                // negative. Then maskW2 counts down the same way.
                if (!awaitingConfirm) {
                    if (maskW1 > 0) {
                        maskX1 += 8;
                        maskW1 -= 8;
                    } else if (maskW2 > 0) {
                        maskX2 += 8;
                        maskW2 -= 8;
                    }

                    // Once both counts are spent, the page holds for 5 frames and then advances on
                    // its own. Past the last page pagesDone is set, which sets actionPressed on the
                    // following frame and so ends the scene.
                    if (maskW2 <= 0) {
                        ++barStep;
                        if (barStep >= 5) {
                            barStep = 0;
                            ++bonusPoints;
                            if (bonusPoints > book.pageCount) {
                                bonusPoints = book.pageCount;
                                pagesDone = true;
                            }

                            maskX1 = 65;
                            maskX2 = 65;
                            maskW1 = 171;
                            maskW2 = 171;
                        }
                    }
                } else {
                    // While awaitingConfirm is set, the bars stay at zero width so the page
                    // remains fully shown.
                    maskX1 = 65;
                    maskX2 = 65;
                    maskW1 = 0;
                    maskW2 = 0;
                }

                graphics.setColor(32, 55, 9);
                graphics.fillRect(maskX1, 320 - uiImages[9].getHeight() + 24 + panelDropY, maskW1, font.getHeight());
                graphics.fillRect(maskX2, 320 - uiImages[9].getHeight() + 24 + font.getHeight() + panelDropY, maskW2, font.getHeight());
                // The first press of mask 32 shows the whole page and stops the auto-advance; the
                // second press turns the page.
                if (isKeyPressed(32)) {
                    if (!awaitingConfirm) {
                        awaitingConfirm = true;
                    } else {
                        barStep = 0;
                        ++bonusPoints;
                        if (bonusPoints > book.pageCount) {
                            bonusPoints = book.pageCount;
                            pagesDone = true;
                        }

                        maskX1 = 65;
                        maskX2 = 65;
                        maskW1 = 171;
                        maskW2 = 171;
                        awaitingConfirm = false;
                    }
                }

                // Facing picks the portrait frames: 0 cycles 4 to 6 with snow, 1 uses 7 and 8, 2
                // uses 0 and 1, 3 uses 2 and 3, and any other value uses 9 to 11.
                if (speaker == 0) {
                    // For speaker 0, the portrait shows while blinkPhase is set or in the last 6
                    // frames of each 20. Snow fills the first 13 frames, and blinkPhase flips
                    // every 30 frames.
                    if (blinkPhase || dialogFrames % 20 > 13) {
                        drawImageAligned(portraitFrames[dialogFrames % 3 + 4], 2,
                                320 - portraitFrames[4].getHeight() - 2 + panelDropY, 5, graphics);
                    }
                    if (dialogFrames % 20 < 13) {
                        drawSnow(graphics, 0, 258, 60, 60);
                    }
                    if (dialogFrames % 30 == 0) {
                        blinkPhase = !blinkPhase;
                        return;
                    }
                } else {
                    if (speaker == 1) {
                        drawImageAligned(portraitFrames[dialogFrames % 2 + 7], 2,
                                320 - portraitFrames[7].getHeight() - 2 + panelDropY, 5, graphics);
                        return;
                    }

                    if (speaker == 2 || speaker == 3) {
                        drawImageAligned(portraitFrames[(dialogFrames % 2
                                        + (speaker == 2 ? 0 : 2))], 2,
                                320 - (portraitFrames[(dialogFrames % 2
                                        + (speaker == 2 ? 0 : 2))]).getHeight() - 4 + panelDropY, 5, graphics);
                        return;
                    }

                    drawImageAligned(portraitFrames[dialogFrames % 3 + 9], 2,
                            320 - portraitFrames[9].getHeight() - 4 + panelDropY, 5, graphics);
                }

            }
        } else {
            actionPressed = true;
        }
    }

    /**
     * Рисует видимые тайлы уровня и списки спрайтов.
     */
    private void drawWorld() {
        int frame;
        final int[] viewRange = getViewRange();
        for (frame = viewRange[0]; frame < viewRange[1]; frame++) {
            // This condition is the union of the three draw cases below, so cells with nothing to
            // draw skip the position math.
            if ((groundLayer[frame] <= 8 && groundLayer[frame] != 3 && groundLayer[frame] != 4 && groundLayer[frame] != 5
                    || groundLayer[frame] >= 111 && groundLayer[frame] <= 115 || (overlayLayer[frame] > 8 && overlayLayer[frame] <= 24
                    || groundLayer[frame] == 21 || groundLayer[frame] == 22 || groundLayer[frame] == 23))) {
                // The band is stored row by row: with mapWidth 10, index 23 is column 3, row 2.
                final int clipRX = frame % mapWidth;
                final int clipRY = frame / mapWidth;
                final int clipLUX = Unit.pixelDeltaX(clipRX, clipRY) + tileOffsetX;
                final int clipLUY = Unit.pixelDeltaY(clipRX, clipRY) + tileOffsetY;
                // A margin of 15 beyond the tile size lets cells lying just past the screen edge
                // still be drawn.
                if (isOnScreen(clipLUX, clipLUY, tileSize + 15, tileSize + 15)) {
                    if (groundLayer[frame] <= 8 && groundLayer[frame] != 3 && groundLayer[frame] != 4 && groundLayer[frame] != 5
                            || groundLayer[frame] == 21 || groundLayer[frame] == 22 || groundLayer[frame] == 23) {
                        drawImageAligned(tileImages[groundLayer[frame]], clipLUX - cameraX, clipLUY - cameraY, 48, graphics);
                    }
                    if (groundLayer[frame] >= 111 && groundLayer[frame] <= 115) {
                        // Codes 111–115 select bridgeFrames 0–4.
                        drawImageAligned(bridgeFrames[groundLayer[frame] - 111], clipLUX - cameraX, clipLUY - cameraY, 48, graphics);
                    }
                    // Codes 9–24 of the second band are overlays drawn over the first band's
                    // image, shifted by up to 10 pixels.
                    if (overlayLayer[frame] > 8 && overlayLayer[frame] <= 24) {
                        byte frameSkin = overlayLayer[frame];
                        int shiftX;
                        int shiftY;
                        // смещение картинки относительно центра тайла
                        switch (frameSkin) {
                            case 9:
                                shiftX = 0;
                                shiftY = 8;
                                break;
                            case 10:
                                shiftX = -8;
                                shiftY = 0;
                                break;
                            case 11:
                                shiftX = 0;
                                shiftY = -8;
                                break;
                            case 12:
                                shiftX = 10;
                                shiftY = 0;
                                break;
                            case 13:
                            case 14:
                            case 19:
                            case 20:
                            default:
                                shiftX = 0;
                                shiftY = 0;
                                break;
                            case 15:
                                shiftX = 0;
                                shiftY = 8;
                                break;
                            case 16:
                                shiftX = -7;
                                shiftY = 0;
                                break;
                            case 17:
                                shiftX = 0;
                                shiftY = -7;
                                break;
                            case 18:
                                shiftX = 8;
                                shiftY = 0;
                                break;
                        }
                        drawImageAligned(tileImages[frameSkin], clipLUX - cameraX + shiftX, clipLUY - cameraY + shiftY, 48, graphics);
                    }
                }
            }
        }

        // Draw order sets the layering: each later list appears over the earlier ones.
        drawSpriteList(barrageList, 1);
        drawSpriteList(enemyPool, 1);
        drawSpritesByKind(0);
        drawSpritesByKind(1);
        drawSpriteList(crateSprite, 1);
        drawSpriteList(effectList, 1);
        drawSpriteList(burstList, 1);
        drawSpriteList(blockList, 1);
        drawHazards();
        drawSpritesOfType(0);
        drawSpriteList(bridgeSprite, 0);

        if (gemSprite.size() != 0) {
            for (int i = 0; i < gemSprite.size(); i++) {
                final Unit gem = gemSprite.get(i);
                if (gem.showShadow && isOnScreen(gem.posX, gem.posY, gem.height, gem.width)) {
                    gem.draw(graphics);
                }
            }
        }
        drawSpriteList(debrisPool, 1);
    }

    /**
     * Ведёт противника к следующей непройденной точке маршрута.
     *
     * @param e враг
     */
    private void updateEnemyMovement(Unit e) {
        int targetPX = 0;
        int targetPY = 0;

        int index = 0;
        // Scanning from the last point down leaves the lowest-index unvisited point as the target.
        // If every point is already visited, the target stays at pixel 0,0 and the index stays 0.
        for (int i = blockedFlags.length - 1; i >= 0; i--) {
            if (!blockedFlags[i]) {
                targetPX = Unit.pixelDeltaX(waypoints[i][0], waypoints[i][1]) + tileOffsetX;
                targetPY = Unit.pixelDeltaY(waypoints[i][0], waypoints[i][1]) + tileOffsetY;
                index = i;
            }
        }
        chooseEnemyDirection(targetPX, targetPY, e);
        int stepX = computeStep(e.posX, targetPX, 0, patrolSteps);
        int stepY = computeStep(e.posY, targetPY, 0, patrolSteps);
        e.posX += stepX;
        e.posY += stepY;

        // A point counts as reached within 12 pixels on both axes. chooseEnemyDirection uses the
        // same tolerance for its straight moves.
        if (abs(e.posX - targetPX) <= 12 && abs(e.posY - targetPY) <= 12) {
            blockedFlags[index] = true;
        }

        // Sets achieved[1] when the enemy lies inside neither of the two triangles built from the
        // map's half width and half height.
        if (!pointInTriangle(0, viewWidth / 2, viewWidth, viewHeight / 2, viewWidth / 2, viewHeight, e.posX, e.posY)
                && !pointInTriangle(0, viewWidth / 2, viewWidth, viewHeight / 2, viewWidth / 2, 0, e.posX, e.posY)) {
            achieved[1] = true;
        }

        // If the hero is inside the enemy's sight triangle, the enemy switches to the watching
        // mode 1.
        if (pointInTriangleSprite(player.posX, player.posY, coneX1, coneY1, coneX2, coneY2, e)) {
            e.mode = 1;
        }
    }

    /**
     * Обновляет состояние противника в зависимости от режима (движение по маршруту, ожидание или преследование героя).
     *
     * @param e экземпляр врага
     */
    private void updateEnemyState(Unit e) {
        switch (e.mode) {
            case 0:
                updateEnemyMovement(e);
                e.alertTicks = 0;
                alertBarShown = false;
                break;
            case 1:
                e.alertTicks++;
                alertBarShown = true;
                // The modulus is drawn anew every frame, so turns come at irregular intervals
                // instead of on a fixed period.
                if (stageFrames % randomRange(20, 30) == 0) {
                    // Turns one step clockwise or counterclockwise. Adding 7 instead of
                    // subtracting 1 keeps the result in 0–7, so state 0 becomes 1 or 7.
                    e.state = (randomRange(1, 100) >= 50 ? e.state + 1 : e.state + 8 - 1) % 8;
                }
                moveSprite(e, e.state, 3);
                for (int i = 0; i < patrolSteps.length; i++) {
                    patrolSteps[i] = 3;
                }
                // alertTicks counts the frames spent in mode 1. After 30 of them the enemy
                // starts chasing the hero.
                if (e.alertTicks >= 30) {
                    for (int i = 0; i < patrolSteps.length; i++) {
                        patrolSteps[i] = 3;
                    }
                    e.mode = 2;
                    alertBarShown = false;
                }
                // This check runs after the switch to mode 2. If the hero leaves sight on the 30th
                // frame, the enemy still drops back to route following.
                if (!pointInTriangleSprite(player.posX, player.posY, coneX1, coneY1, coneX2, coneY2, e)) {
                    e.alertTicks = 0;
                    e.mode = 0;
                    alertBarShown = false;
                }
                if (!pointInTriangle(0, viewWidth / 2, viewWidth, viewHeight / 2, viewWidth / 2, viewHeight, e.posX, e.posY)
                        && !pointInTriangle(0, viewWidth / 2, viewWidth, viewHeight / 2, viewWidth / 2, 0, e.posX, e.posY)) {
                    achieved[1] = true;
                }
                break;
            case 2:
                final int targetPX = player.posX;
                final int targetPY = player.posY;
                // While chasing, the facing spins through all eight directions, one per frame,
                // regardless of where the enemy moves.
                e.state = ++e.state % 8;
                int stepX = computeStep(e.posX, targetPX, 0, patrolSteps);
                int stepY = computeStep(e.posY, targetPY, 0, patrolSteps);
                e.posX += stepX;
                e.posY += stepY;
                // Within 12 pixels on both axes the enemy snaps onto the hero and achieved[2] is
                // set. This repeats every frame while the enemy stays in range.
                if (abs(e.posX - targetPX) <= 12 && abs(e.posY - targetPY) <= 12) {
                    e.posX = targetPX;
                    e.posY = targetPY;
                    achieved[2] = true;
                }
        }
    }

    /**
     * Выбирает одно из восьми направлений движения противника по текущим и целевым координатам.
     *
     * @param targetPX целевая X-координата
     * @param targetPY целевая Y-координата
     * @param e        экземпляр противника
     */
    private static void chooseEnemyDirection(int targetPX, int targetPY, Unit e) {
        // The horizontal test comes first, so when both axes are within 12 pixels the enemy faces
        // straight up or down.
        if (abs(e.posX - targetPX) <= 12) {
            if (e.posY < targetPY) {
                e.state = 4; // вниз
            } else {
                e.state = 0; // вверх
            }
            return;
        }
        if (abs(e.posY - targetPY) <= 12) {
            if (e.posX < targetPX) {
                e.state = 2; // вправо
            } else {
                e.state = 6; // влево
            }
            return;
        }
        if (e.posX < targetPX) {
            if (e.posY < targetPY) {
                e.state = 3; // вправо-вниз
            } else {
                e.state = 1; // вправо-вверх
            }
        } else if (e.posY < targetPY) {
            e.state = 5; // влево-вниз
        } else {
            e.state = 7; // влево-вверх
        }
    }

    /**
     * Перемещает спрайт в одном из восьми направлений.
     *
     * @param e       экземпляр врага
     * @param Ndir    номер направления (0–7)
     * @param nSpeed  скорость, в пикселях
     */
    private static void moveSprite(Unit e, int Ndir, int nSpeed) {
        // Diagonals move nSpeed on both axes and so cover about 1.41 times the distance; at speed
        // 3 that is about 4.2 pixels. Any Ndir outside 0–7 leaves the unit in place.
        switch (Ndir) {
            case 0: // вверх
                e.posY -= nSpeed;
                return;
            case 1: // вправо-вверх
                e.posX += nSpeed;
                e.posY -= nSpeed;
                return;
            case 2: // вправо
                e.posX += nSpeed;
                return;
            case 3: // вправо-вниз
                e.posX += nSpeed;
                e.posY += nSpeed;
                return;
            case 4: // вниз
                e.posY += nSpeed;
                return;
            case 5: // влево-вниз
                e.posX -= nSpeed;
                e.posY += nSpeed;
                return;
            case 6: // влево
                e.posX -= nSpeed;
                return;
            case 7: // влево-вверх
                e.posX -= nSpeed;
                e.posY -= nSpeed;
                return;
        }
    }

    /**
     * Обновляет и рисует один кадр игры.
     */
    private void renderFrame() {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.setColor(0xFF0000);

        // The frame is counted first, so every frameCount % n timer below sees this frame's value.
        stageFrames++;
        updateStage();

        if (actionPressed) {
            handleInput();
        }
        drawWorld();
        if (actionPressed && !bonusMode) {
            updateEntities();
            drawSpritesOfType(9);
            drawHud();
        }
        if (activeEnemy != null) {
            activeEnemy.draw(graphics);
            if (actionPressed) {
                updateEnemyState(activeEnemy);
            }
        }
        updateBonusSpawns();
        updateAlert();
        player.draw(graphics);
        if (waveActive) {
            updateWave();
        }
        if (actionPressed) {
            drawAim();
            drawSpritesOfType(1);
            updateSlotMachine();
            updateSplash();
            moveHero(walkTargetX, walkTargetY);
            drawLevelBar(killScore);
            // The camera stays where it is while aiming or during a special action.
            if (!aimVisible && !hasSpecialAction) {
                // камера следует за героем
                cameraX = remainingSpace(240, viewWidth, player.posX);
                cameraY = remainingSpace(285, viewHeight, player.posY);
            }
        }
        updateLevelLogic();

        if (actionPressed) {
            updateShake();
            updateZoom();
            // This key is ignored for 13 frames after sceneLock is set; see the blink counter
            // at the end.
            if (isKeyPressed(4096) && !dialogClosed && !sceneLock) {
                phase = 4;
                optionsRow = 0;
            }
        }
        drawTopBar();
        // Blanks the whole screen after the top bar is drawn, so only what is drawn later in this
        // frame stays visible.
        if (levelIndex == 6 && achieved[2]) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
        }
        updateBattle();
        updateScene();
        drawParticles();
        if (invincible) {
            player.health = 100;
            // The number shows on 4 of every 6 frames.
            if (stageFrames % 6 < 4) {
                drawNumber(119, 205, 160, 1, 2);
            }
        }
        // Uses the hero position as it stands after this frame's movement.
        heroX = Unit.screenXFromTile(player.posX, player.posY);
        heroY = Unit.screenYFromTile(player.posX, player.posY);
        if (actionPressed && sceneLock) {
            blinkFrames++;
            // sceneLock clears once blinkFrames passes 12, that is, after 13 playing frames.
            if (blinkFrames > 12) {
                blinkFrames = 0;
                sceneLock = false;
            }
        }
    }

    /**
     * Каждый третий кадр добавляет частицу в позиции героя, рисует частицы и удаляет отыгравшие.
     */
    private void drawParticles() {
        // Particles are spawned, drawn and removed only while the camera-follow flag is set.
        if (!cameraFollow) return;

        if (stageFrames % 3 == 0) {
            final Unit particle = new Unit();
            particle.place(121, 0, 0);
            particle.posX = player.posX;
            particle.posY = player.posY;
            coinSprite.add(particle);
        }
        if (coinSprite.size() != 0) {
            for (int i = 0; i < coinSprite.size(); i++) {
                final Unit particle = coinSprite.get(i);
                if (isOnScreen(particle.posX, particle.posY, particle.height, particle.width)) {
                    particle.draw(graphics);
                }
                // A particle is removed only after its state-10 frame has been drawn.
                if (particle.state == 10) {
                    coinSprite.remove(i);
                    i--;
                }
            }
        }
    }

    /**
     * Запоминает текущие значения счётчика.
     */
    private static void saveTimer() {
        // Takes a snapshot of both counter digits.
        fadeAlpha = timerMinutes;
        fadeSpeed = timerSeconds;
    }

    /**
     * Задаёт старший и младший разряды счётчика.
     *
     * @param minutes старший разряд
     * @param seconds младший разряд
     */
    private static void setTimer(int minutes, int seconds) {
        timerMinutes = minutes;
        timerSeconds = seconds;
        // Also restarts fireCounter, which counts the decrement ticks.
        fireCounter = 0;
    }

    /**
     * Рисует двухразрядный счётчик и уменьшает его каждые 12 тиков. Когда младший разряд уходит ниже нуля,
     * он восстанавливается до максимума, а старший уменьшается.
     *
     * @param x       координата вывода
     * @param y       координата вывода
     */
    private void drawTimer(int x, int y) {
        // bossPhase advances in only two cases: in phase 2 during play outside bonus mode, or in
        // phase 18 once keypadTicks passes 45.
        if (phase == 2) {
            if (actionPressed && !bonusMode) {
                bossPhase++;
            }
        } else if (phase == 18 && keypadTicks > 45) {
            bossPhase++;
        }
        // Wrapping to 1 keeps bossPhase in 1–120. The check below then hits 3, 15, …, 111, which
        // gives ten decrements per cycle, one per 12 advances.
        if (bossPhase >= 121) {
            bossPhase = 1;
        }
        drawNumber(timerMinutes, x, y, 1, 0);
        // Pads the low digit with a leading zero: 7 is drawn as "0" at x+20 and "7" at x+29.
        if (timerSeconds < 10) {
            drawNumber(0, x + 20, y, 1, 0);
            drawNumber(timerSeconds, x + 9 + 20, y, 1, 0);
        } else {
            drawNumber(timerSeconds, x + 20, y, 1, 0);
        }
        drawAligned(uiImages[0], x + 10, y, 0, 0, 2, 8, 5, graphics);

        // The decrement comes after the drawing, so the new value appears on the next frame.
        if (bossPhase % 12 == 3) {
            fireCounter++;
            if (timerMinutes >= 0 && timerSeconds >= 0) {
                timerSeconds--;
                // Borrow example: with maxSeconds 59, a counter of 1 and -1 becomes 0 and 59. If the
                // high digit is already 0, the low digit goes negative and the clamp below stops
                // the counter at 0 and 0.
                if (timerSeconds < 0 && timerMinutes > 0) {
                    timerSeconds = maxSeconds;
                    if (timerMinutes >= 1) {
                        timerMinutes--;
                    }
                }
            }
        }
        if (timerMinutes <= 0 && timerSeconds <= 0) {
            timerMinutes = 0;
            timerSeconds = 0;
        }
    }

    /**
     * Уменьшает счётчик на заданную величину.
     *
     * @param amount вычитаемое количество
     */
    private static void subtractTime(int amount) {
        if (timerMinutes >= 0 && timerSeconds >= 0) {
            // Only one borrow is made and the overshoot is not carried. With maxSeconds 59, a counter
            // of 2 and 3 minus 5 gives 1 and 59.
            timerSeconds -= amount;
            if (timerSeconds < 0 && timerMinutes > 0) {
                timerSeconds = maxSeconds;
                if (timerMinutes >= 1) {
                    timerMinutes--;
                }
            }
        }
        if (timerMinutes <= 0 && timerSeconds <= 0) {
            timerMinutes = 0;
            timerSeconds = 0;
        }
    }

    /**
     * Рисует верхнюю панель с иконками и числами для текущего уровня.
     */
    private void drawTopBar() {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, 240, 16);
        drawImageAligned(uiImages[13], 0, 0, 5, graphics);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0xffffff);
        if (levelIndex == 2 || levelIndex >= 4) {
            // Caps the stored stageProgress at 100, not just the displayed value.
            if (stageProgress >= 100) {
                stageProgress = 100;
            }
            for (int i = 0; i < 2; i++) {
                drawImageAligned(crateFrames[7 + i], (i == 1 ? 4 : 8) + i * 62, 4, 5, graphics);
                if (i == 0) {
                    drawNumber(stageProgress, 8 + i * 62 + 13, 4, 1, 0);
                } else {
                    drawNumber(energy, 18 + i * 62 + 13 - 12, 4, 1, 0);
                }
            }
            if (levelIndex >= 4) {
                drawProgressBar(energy, maxEnergy);
            }
        } else {
            for (int i = 0; i < 3; i++) {
                drawImageAligned(crateFrames[i], 8 + i * 62, 3 + (i == 1 ? 2 : 0), 5, graphics);
                if (i == 0) {
                    drawNumber(wood, 8 + i * 62 + 13, 4, 1, 0);
                } else {
                    drawNumber(i == 1 ? water : metal, 8 + i * 62 + 13, 4, 1, 0);
                }
            }
        }
        switch (levelIndex) {
            case 0:
                if (achievedFlags[23]) {
                    drawTimer(202, 4);
                    drawNumber(enemiesSpawned, 222, 16, 1, 2);
                }
                return;
            case 1:
                if (achievedFlags[39] && !gameStarted) {
                    // The bar reaches its full 240 pixels when introTicks reaches 3 × maxEnergy. With
                    // maxEnergy 10, pixelDiv is 800 and introTicks 15 fills 120 pixels. maxEnergy
                    // must not be 0.
                    int pixelDiv = 24000 / (maxEnergy * 3);
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(15790320);
                    graphics.fillRect(0, 15, 240, 11);
                    graphics.setColor(30, 176, 244);
                    graphics.fillRect(0, 15, introTicks * pixelDiv / 100, 11);
                    graphics.setColor(0x3d78ca);
                    graphics.drawRect(0, 15, 240, 11);
                }
                return;
            case 2:
            // Level 2 and every level from 4 up return here; only level 3 reaches the check below.
            default:
                return;
            case 3:
                break;
        }
        if (actionPressed && achievedFlags[104]) {
            drawTimer(202, 4);
        }
    }

    /**
     * Рисует видимые спрайты списка врагов: при pass 0 — с kind меньше 40, при pass 1 — остальные.
     */
    private void drawSpritesByKind(int pass) {
        if (enemyList.size() != 0) {
            for (int i = 0; i < enemyList.size(); i++) {
                final Unit unit = enemyList.get(i);
                if (isOnScreen(unit.posX, unit.posY, unit.height, unit.width)) {
                    // The kind threshold of 40 splits the list into two passes, so kinds from 40
                    // up can be layered separately.
                    if (pass == 0 && unit.kind < 40) {
                        unit.draw(graphics);
                    } else if (pass == 1 && unit.kind >= 40) {
                        unit.draw(graphics);
                    }
                }
            }
        }
    }

    /**
     * Рисует пунктирный треугольник обзора от героя к двум углам сектора.
     */
    private void drawAim() {
        if (!player.deploying && !dialogClosed && !cameraFollow && !dialogClosed && !bonusMode && player.state != 10) {
            if (levelIndex == 1) {
                if (!achievedFlags[44] && achieved[0]) {
                    return;
                }
                if (achievedFlags[47]) {
                    return;
                }
            }
            if (levelIndex == 2 && achieved[1] && !achieved[2]) {
                return;
            }
            graphics.setClip(0, 0, 240, 320);
            // With the hero in state 0, the line start wobbles through DIRECTIONS entries 0–7
            // frame by frame and holds at entry 8 while aiming. DIRECTIONS therefore needs at
            // least 9 entries.
            int x = player.posX - cameraX - 2 + (player.state == 0 ? Unit.DIRECTIONS[aiming || aimVisible ? 8 : stageFrames % 8][0] : 0);
            int y = player.posY - cameraY - 2 + (player.state == 0 ? Unit.DIRECTIONS[aiming || aimVisible ? 8 : stageFrames % 8][1] : 0);
            graphics.setStrokeStyle(Graphics.DOTTED);
            graphics.setColor(0xffffff);
            graphics.drawLine(x, y, coneX1 - cameraX, coneY1 - cameraY);
            graphics.drawLine(x, y, coneX2 - cameraX, coneY2 - cameraY);
            graphics.drawLine(coneX1 - cameraX - 2, coneY1 - cameraY, coneX2 - cameraX - 2, coneY2 - cameraY);
            graphics.setStrokeStyle(Graphics.SOLID);
        }
        // Runs whether or not the sight lines were drawn.
        updateHeroBounds();
    }

    /**
     * Показывает сообщение один раз для заданного флага и останавливает игру.
     *
     * @param messageIndex  номер сообщения
     * @param speakerId     значение для speaker
     * @param flagIndex     индекс флага в achievedFlags
     * @param focusY        значение для focusTileY
     * @param focusX        значение для focusTileX
     */
    private static void showMessage(int messageIndex, byte speakerId, int flagIndex, int focusY, int focusX) {
        // The flag is checked and set only while playing. A call made outside play leaves the
        // message pending for a later call.
        if (achievedFlags[flagIndex]) return;
        if (!actionPressed) return;
        actionPressed = false;
        dialogFrames = 0;
        // The message is stored as its index in text form.
        messageId = String.valueOf(messageIndex);
        speaker = speakerId;
        achievedFlags[flagIndex] = true;
        focusTileX = focusX;
        focusTileY = focusY;
        introFinished = true;
    }

    /**
     * Показывает сообщение один раз для заданного флага и останавливает игру.
     *
     * @param messageIndex  номер сообщения
     * @param speakerId     значение для speaker
     * @param flagIndex     индекс флага в achievedFlags
     */
    private static void showMessageOnce(int messageIndex, byte speakerId, int flagIndex) {
        // Follows the same once-only rule as showMessage, but leaves focusTileX, focusTileY and
        // introFinished unchanged.
        if (achievedFlags[flagIndex]) return;
        if (!actionPressed) return;
        actionPressed = false;
        dialogFrames = 0;
        messageId = String.valueOf(messageIndex);
        speaker = speakerId;
        achievedFlags[flagIndex] = true;
    }

    /**
     * Создаёт новый спрайт заданного типа на указанных координатах и добавляет его в заданный список.
     *
     * @param kind   тип спрайта
     * @param x      координата x
     * @param y      координата y
     * @param mode   начальный режим
     * @param list   целевой список
     * @param state  начальное состояние
     */
    private static void spawnSprite(int kind, int x, int y, int mode, SpriteList list, int state) {
        final Unit unit = new Unit();
        unit.place(kind, x, y);
        // These are assigned after place so the unit ends exactly at x, y.
        unit.posX = x;
        unit.posY = y;
        unit.pathStep = 0;
        unit.mode = mode;
        unit.state = state;
        // variant starts equal to the initial state.
        unit.variant = state;
        list.add(unit);
    }

    /**
     * Runs one frame of the current stage's script. While the player is out, only the fail
     * sequence runs. Otherwise the stage case runs, then stage 1 recomputes actionLock, and a held
     * actionLock cancels any attack. A case that returns skips both of those trailing steps for
     * that frame.
     */
    private void updateStage() {
        // player is out: run the fail sequence
        if (player.health <= 0) {
            // Clamps a negative health to 0 so any later reader sees exactly 0 rather than an
            // overshoot.
            player.health = 0;
            bossSpawned = true;
            aimVisible = false;
            escapeProgress = 0;
            actionLock = true;
            cameraFollow = true;
            // The glow spawns only while the action is held, and at most once every 18 frames (on
            // frames where stageFrames % 18 == 3).
            if (stageFrames % 18 == 3 && actionPressed) {
                spawnGlow(player.posX, player.posY, 1);
            }
            blockUp = false;
            blockDown = false;
            actionEnabled = false;
            blockRight = false;
            aiming = true;
            // While the player is out, the aim point follows the player at a fixed offset of +38
            // in x and +88 in y.
            walkTargetX = player.posX + 38;
            walkTargetY = player.posY + 88;
            // failTicks counts calls made while the player is out. From 35 on, the aim and
            // camera are released and the player deploys. At 40 the counter goes back to 0 and the
            // phase changes, so deploying runs for 5 frames before the switch.
            if (failTicks >= 35) {
                aiming = false;
                cameraFollow = false;
                player.deploying = true;
            }
            failTicks++;
            if (failTicks >= 40) {
                failTicks = 0;
                heldFrames = 0;
                exitFrames = 0;
                // Every exit from a stage sets these four together. finalStage is false on the
                // failure exits (out of range here, and the exits in stages 3 and 5) and true on
                // the completion exits. resultTextId differs per exit.
                phase = 20;
                finalStage = false;
                resultHoldTicks = 0;
                resultTextId = 10;
            }
            return;
        }
        // scripted events of the current stage
        switch (levelIndex) {
            case 0:
                showMessageOnce(200, (byte) 0, 0);
                showMessageOnce(201, (byte) 2, 1);
                showMessageOnce(202, (byte) 3, 2);
                showMessageOnce(203, (byte) 2, 3);
                showMessageOnce(204, (byte) 3, 4);
                showMessage(100, (byte) 5, 5, 9, 2);
                // blockDown holds from flag 0 until flag 6 is set.
                if (achievedFlags[0] && !achievedFlags[6]) {
                    blockDown = true;
                }
                // The hero is on tile (9,2) or (9,1).
                if (heroX == 9 && (heroY == 2 || heroY == 1)) {
                    showMessageOnce(300, (byte) 2, 6);
                    showMessageOnce(301, (byte) 3, 7);
                    showMessageOnce(302, (byte) 2, 8);
                    showMessageOnce(101, (byte) 5, 9);
                    aiming = true;
                    // The aim point is the pixel position of tile (2,3) plus the current tile
                    // scroll offset.
                    walkTargetX = Unit.pixelDeltaX(2, 3) + tileOffsetX;
                    walkTargetY = Unit.pixelDeltaY(2, 3) + tileOffsetY;
                }
                if (achievedFlags[6]) {
                    blockDown = false;
                    actionEnabled = true;
                    if (!aiming) {
                        showMessageOnce(400, (byte) 2, 10);
                        showMessageOnce(401, (byte) 3, 11);
                        showMessageOnce(402, (byte) 2, 12);
                        showMessageOnce(403, (byte) 3, 13);
                        showMessageOnce(404, (byte) 2, 14);
                        showMessage(102, (byte) 5, 15, 3, 2);
                    }
                }
                // All four are forced on after flag 15 until achieved[3].
                if (achievedFlags[15] && !achieved[3]) {
                    blockUp = true;
                    blockDown = true;
                    actionEnabled = true;
                    blockRight = true;
                }
                if (achievedFlags[15] && achieved[0] && !achieved[1]) {
                    showMessageOnce(500, (byte) 3, 16);
                    showMessageOnce(501, (byte) 2, 17);
                    showMessageOnce(502, (byte) 3, 18);
                    showMessageOnce(503, (byte) 2, 19);
                    showMessageOnce(504, (byte) 3, 20);
                    showMessageOnce(505, (byte) 2, 21);
                    showMessageOnce(103, (byte) 5, 22);
                    if (!achievedFlags[23]) {
                        showMessageOnce(105, (byte) 5, 23);
                        // The outer test guarantees flag 23 was clear before the call. So this
                        // branch can only be true in the frame where that call sets the flag, and
                        // startEvent runs exactly once.
                        if (achievedFlags[23]) {
                            startEvent(0);
                        }
                    }
                } else if (achieved[1]) {
                    showMessageOnce(600, (byte) 2, 24);
                    showMessageOnce(601, (byte) 3, 25);
                    showMessage(104, (byte) 5, 26, 7, 16);
                    if (!achievedFlags[27]) {
                        showMessageOnce(105, (byte) 5, 27);
                        if (achievedFlags[27]) {
                            setTimer(2, 0);
                            enemiesSpawned = 0;
                            achieved[2] = true;
                        }
                    }
                }
                if (achieved[3]) {
                    showMessageOnce(700, (byte) 3, 28);
                    showMessageOnce(701, (byte) 3, 29);
                    showMessageOnce(702, (byte) 2, 30);
                    // The stage completes once the player is within 35 pixels horizontally of the
                    // current aim point.
                    if (abs(walkTargetX - player.posX) < 35) {
                        achieved[4] = true;
                    }
                }
                // This is not a one-shot: while achieved[4] holds, the transition values are
                // rewritten on every call.
                if (achieved[4]) {
                    phase = 20;
                    finalStage = true;
                    resultHoldTicks = 0;
                    resultTextId = 1;
                }
                break;
            case 1:
                if (heroX == 18 && heroY == 4) {
                    showMessageOnce(800, (byte) 3, 28);
                    showMessageOnce(801, (byte) 2, 29);
                    showMessageOnce(802, (byte) 4, 30);
                    showMessageOnce(803, (byte) 2, 31);
                    showMessageOnce(803, (byte) 3, 32);
                    showMessageOnce(804, (byte) 4, 33);
                    showMessageOnce(805, (byte) 2, 34);
                    showMessageOnce(806, (byte) 4, 35);
                    showMessageOnce(106, (byte) 4, 36);
                    blockUp = true;
                    blockDown = true;
                    actionEnabled = true;
                    blockRight = true;
                }
                // The whole stage-1 sequence depends on all six conditions in every frame. If any
                // of them drops, for example water falls below 114, the messages and counters
                // inside stop advancing.
                if (!exitReached && bossIntroTick == 0 && !dialogClosed
                        && water >= 114 && metal >= 260 && wood >= 359) {
                    showMessageOnce(900, (byte) 2, 37);
                    if (actionPressed && !achieved[0]) {
                        achieved[0] = true;
                        blockUp = false;
                        blockDown = false;
                        actionEnabled = false;
                        blockRight = false;
                        aiming = true;
                        walkTargetX = Unit.pixelDeltaX(7, 7) + tileOffsetX - 24;
                        walkTargetY = Unit.pixelDeltaY(7, 7) + tileOffsetY + 12;
                    }
                    if (!aiming && achievedFlags[37]) {
                        showMessageOnce(901, (byte) 4, 38);
                        if (!achievedFlags[39]) {
                            showMessageOnce(902, (byte) 3, 39);
                            if (achievedFlags[39]) {
                                setTimer(2, 0);
                            }
                        }
                    }
                    // heldFrames counts held-action frames after flag 39. The next message pair is
                    // allowed at 20 frames, and the following three at 40.
                    if (actionPressed && achievedFlags[39]) {
                        heldFrames++;
                        if (heldFrames >= 20) {
                            showMessageOnce(903, (byte) 0, 40);
                            showMessageOnce(904, (byte) 0, 41);
                        }
                        if (heldFrames >= 40) {
                            showMessageOnce(905, (byte) 4, 42);
                            showMessageOnce(906, (byte) 2, 43);
                            showMessageOnce(907, (byte) 4, 44);
                        }
                        if (gameStarted) {
                            showMessageOnce(1001, (byte) 4, 45);
                            showMessageOnce(1002, (byte) 3, 46);
                            if (!achievedFlags[47]) {
                                showMessageOnce(1003, (byte) 2, 47);
                                if (achievedFlags[47]) {
                                    blockUp = false;
                                    blockDown = false;
                                    actionEnabled = false;
                                    blockRight = false;
                                    aiming = true;
                                    walkTargetX = Unit.pixelDeltaX(8, 19) + tileOffsetX;
                                    walkTargetY = Unit.pixelDeltaY(8, 19) + tileOffsetY;
                                }
                            }
                        }
                    }
                    if (!aiming && achievedFlags[47]) {
                        showMessageOnce(1100, (byte) 5, 48);
                        showMessageOnce(1101, (byte) 5, 49);
                        showMessageOnce(1102, (byte) 5, 50);
                        showMessageOnce(1103, (byte) 5, 51);
                        showMessageOnce(1104, (byte) 5, 52);
                        showMessageOnce(1105, (byte) 2, 53);
                    }
                }
                // Exit countdown shared by several stages. exitFrames counts held-action frames: at 4
                // the player deploys, and at 18 both counters reset and the phase changes. The
                // return skips the trailing actionLock logic for that frame.
                if (actionPressed && achievedFlags[53]) {
                    exitFrames++;
                    if (exitFrames == 4) {
                        player.deploying = true;
                    }
                    if (exitFrames == 18) {
                        heldFrames = 0;
                        exitFrames = 0;
                        phase = 20;
                        finalStage = true;
                        resultHoldTicks = 0;
                        resultTextId = 2;
                        return;
                    }
                }
                break;
            case 2:
                // Intro: while stageFrames is 17 or less, input stays off and the player deploys.
                // Progress checks only run after that.
                if (stageFrames <= 17) {
                    blockUp = false;
                    blockDown = false;
                    actionEnabled = false;
                    blockRight = false;
                    player.deploying = true;
                    waveActive = true;
                } else {
                    // achieved[0] is set once the hero reaches column 4 or row 4 or beyond.
                    if (!achieved[0] && (heroX >= 4 || heroY >= 4)) {
                        achieved[0] = true;
                    }
                    if (!achievedFlags[78]) {
                        player.deploying = false;
                    }
                    // The lock is held between the two achieved flags, milestone 1 and milestone
                    // 2. Outside that window, all four movement flags are re-enabled on every
                    // frame.
                    if (achieved[1] && !achieved[2]) {
                        actionLock = true;
                    } else {
                        blockUp = true;
                        blockDown = true;
                        actionEnabled = true;
                        blockRight = true;
                    }
                    showMessageOnce(1200, (byte) 2, 53);
                    showMessageOnce(1201, (byte) 4, 54);
                    showMessageOnce(1202, (byte) 3, 55);
                    showMessageOnce(1203, (byte) 4, 56);
                    showMessageOnce(1204, (byte) 3, 57);
                    showMessageOnce(1205, (byte) 2, 58);
                    showMessageOnce(1206, (byte) 3, 59);
                    showMessageOnce(1207, (byte) 2, 60);
                    showMessageOnce(1208, (byte) 3, 61);
                    showMessageOnce(107, (byte) 5, 62);
                    // The lock is released on a held press once flag 62 is set, then taken back at
                    // once if that window is still open.
                    if (actionPressed && achievedFlags[62]) {
                        actionLock = false;
                        if (achieved[1] && !achieved[2]) {
                            actionLock = true;
                        }
                    }
                    if (achieved[0]) {
                        showMessageOnce(1300, (byte) 0, 63);
                        showMessageOnce(1301, (byte) 4, 64);
                        showMessageOnce(1302, (byte) 3, 65);
                        showMessageOnce(1303, (byte) 2, 66);
                    }
                }
                // The second part of the stage starts once stageProgress reaches 100.
                if (stageProgress >= 100) {
                    showMessageOnce(1400, (byte) 4, 68);
                    showMessageOnce(1401, (byte) 3, 69);
                    showMessageOnce(1402, (byte) 2, 70);
                    showMessageOnce(1403, (byte) 3, 71);
                    showMessageOnce(108, (byte) 5, 72);
                    if (!achieved[1] && actionPressed && achievedFlags[72]) {
                        achieved[1] = true;
                        blockUp = false;
                        blockDown = false;
                        actionEnabled = false;
                        blockRight = false;
                        aiming = true;
                        walkTargetX = Unit.pixelDeltaX(9, 9) + tileOffsetX;
                        walkTargetY = Unit.pixelDeltaY(9, 9) + tileOffsetY;
                    }
                    if (actionPressed && achievedFlags[72] && !aiming && achieved[1]) {
                        actionLock = false;
                        if (!achieved[2]) {
                            achieved[2] = true;
                        }
                    }
                }
                // Energy is capped at 100 once flag 72 is set.
                if (energy >= 100 && achievedFlags[72]) {
                    energy = 100;
                    showMessageOnce(1500, (byte) 0, 73);
                    showMessageOnce(1501, (byte) 4, 74);
                    showMessageOnce(1502, (byte) 3, 75);
                    // One-shot guard via achieved[4]. It clears activeSprites before spawning, so
                    // only the new sprite and the four kind-66 blocks count afterwards.
                    if (achievedFlags[75] && !achievedFlags[76] && !achieved[4]) {
                        achieved[4] = true;
                        activeSprites.clear();
                        randomRange(0, 4);
                        spawnGem(2, 2, true, 0, 1);
                        spawnSprite(66, Unit.pixelDeltaX(2, 2) + tileOffsetX - 8, Unit.pixelDeltaY(2, 2) + tileOffsetY + 6, 3, blockList, 0);
                        spawnSprite(66, Unit.pixelDeltaX(2, 1) + tileOffsetX, Unit.pixelDeltaY(2, 1) + tileOffsetY, 3, blockList, 0);
                        spawnSprite(66, Unit.pixelDeltaX(1, 2) + tileOffsetX, Unit.pixelDeltaY(1, 2) + tileOffsetY, 3, blockList, 0);
                        spawnSprite(66, Unit.pixelDeltaX(1, 1) + tileOffsetX, Unit.pixelDeltaY(1, 1) + tileOffsetY, 3, blockList, 0);
                    }
                    showMessage(109, (byte) 5, 76, 2, 2);
                    // Gem pickup: the gem must be on screen, and the point 15 pixels below the
                    // gem's position must share a tile with the player.
                    if (gemSprite.size() != 0) {
                        for (int i = 0; i < gemSprite.size(); i++) {
                            Unit gem = gemSprite.get(i);
                            if (isOnScreen(gem.posX, gem.posY, gem.height, gem.width)
                                    && isSameTile(gem.posX, gem.posY + 15, player.posX, player.posY)) {
                                gem.showShadow = false;
                                achieved[3] = true;
                                bossSpawned = true;
                            }
                        }
                    }
                    if (achieved[3]) {
                        showMessageOnce(1600, (byte) 3, 77);
                        showMessageOnce(1601, (byte) 4, 78);
                        blockUp = false;
                        blockDown = false;
                        actionEnabled = false;
                        blockRight = false;
                        aiming = false;
                        if (actionPressed && achievedFlags[78]) {
                            exitFrames++;
                            if (exitFrames == 4) {
                                player.deploying = true;
                            }
                            if (exitFrames == 18) {
                                heldFrames = 0;
                                exitFrames = 0;
                                phase = 20;
                                finalStage = true;
                                resultHoldTicks = 0;
                                resultTextId = 3;
                                return;
                            }
                        }
                    }
                }
                break;
            case 3:
                if (stageFrames <= 17) {
                    blockUp = false;
                    blockDown = false;
                    actionEnabled = false;
                    blockRight = false;
                    player.deploying = true;
                    actionLock = true;
                    waveActive = true;
                    // During the intro, the break still lets the trailing actionLock check run, so
                    // any attack is cancelled.
                    break;
                }
                showMessageOnce(1700, (byte) 4, 79);
                showMessageOnce(1701, (byte) 3, 80);
                showMessageOnce(1702, (byte) 4, 81);
                showMessageOnce(1703, (byte) 3, 82);
                showMessage(1704, (byte) 5, 83, 14, 14);
                showMessageOnce(1705, (byte) 2, 83);
                showMessageOnce(1706, (byte) 0, 84);
                showMessageOnce(1707, (byte) 2, 85);
                showMessageOnce(1708, (byte) 0, 86);
                showMessageOnce(1709, (byte) 2, 87);
                showMessageOnce(1710, (byte) 0, 88);
                showMessageOnce(1711, (byte) 2, 89);
                showMessageOnce(1712, (byte) 0, 90);
                showMessageOnce(1713, (byte) 2, 91);
                showMessageOnce(1714, (byte) 0, 92);
                showMessageOnce(110, (byte) 5, 93);
                // Deploying stays off until flag 110, which is only set near the end of this
                // stage.
                if (!achievedFlags[110]) {
                    player.deploying = false;
                }
                if (actionPressed && achievedFlags[93]) {
                    blockUp = true;
                    blockDown = true;
                    actionEnabled = true;
                    blockRight = true;
                    actionLock = true;
                }
                // The trigger area is the 3×3 block of tiles with both coordinates from 13 to 15.
                if (heroX == 13 && (heroY == 13 || heroY == 14 || heroY == 15)
                        || heroX == 14 && (heroY == 13 || heroY == 14 || heroY == 15)
                        || heroX == 15 && (heroY == 13 || heroY == 14 || heroY == 15)) {
                    showMessageOnce(1800, (byte) 4, 94);
                    if (!achievedFlags[95]) {
                        showMessageOnce(1801, (byte) 3, 95);
                        // The wave spawns only in the frame where flag 95 becomes set, because the
                        // outer test requires it to be clear.
                        if (achievedFlags[95] && spawnPoints.size() != 0) {
                            for (int i = 0; i < spawnPoints.size(); i++) {
                                Unit block = spawnPoints.get(i);
                                spawnAtCell(62, block.homeX, block.homeY, true);
                            }
                        }
                    }
                }
                if (achievedFlags[95]) {
                    showMessage(1802, (byte) 5, 96, 3, 0);
                    showMessage(1803, (byte) 5, 97, 1, 15);
                    showMessageOnce(111, (byte) 5, 98);
                }
                if (actionPressed && achievedFlags[98]) {
                    actionLock = false;
                    achieved[0] = true;
                }
                if (actionPressed && achieved[0] && !achieved[1]) {
                    heldFrames++;
                    // heldFrames counts frames in which the action is held. A new wave from spawnPoints
                    // spawns each time heldFrames hits 77, 227 or 377, one every 150 held frames.
                    // exitFrames caps this at 3 waves.
                    if (exitFrames < 3 && heldFrames % 150 == 77) {
                        exitFrames++;
                        if (spawnPoints.size() != 0) {
                            for (int i = 0; i < spawnPoints.size(); i++) {
                                Unit block = spawnPoints.get(i);
                                spawnAtCell(62, block.homeX, block.homeY, true);
                            }
                        }
                    }
                }
                // The end-of-stage messages start once slideSpeed2 and bonusCount together reach
                // 8.
                if (slideSpeed2 + bonusCount >= 8) {
                    showMessageOnce(1900, (byte) 0, 99);
                    showMessageOnce(1901, (byte) 4, 100);
                    showMessageOnce(1902, (byte) 3, 101);
                    showMessageOnce(1903, (byte) 4, 102);
                    showMessageOnce(1904, (byte) 3, 103);
                    if (!achievedFlags[104]) {
                        showMessageOnce(112, (byte) 5, 104);
                        if (achievedFlags[104]) {
                            achieved[1] = true;
                            setTimer(2, 0);
                            heldFrames = 0;
                            exitFrames = 0;
                        }
                    }
                    // Failure exit: the timer has run out while sprites are still
                    // active. It is checked before the cleared-field branch below, so it wins when
                    // both could apply.
                    if (achieved[1] && timerMinutes <= 0 && timerSeconds <= 0 && activeSprites.size() != 0) {
                        phase = 20;
                        finalStage = false;
                        resultHoldTicks = 0;
                        resultTextId = 8;
                        return;
                    }
                    // Success path: achieved[1] is set and no active sprites remain.
                    if (achieved[1] && activeSprites.size() <= 0) {
                        showMessageOnce(2000, (byte) 0, 105);
                        showMessageOnce(2001, (byte) 3, 106);
                        showMessageOnce(2002, (byte) 4, 107);
                        showMessageOnce(2003, (byte) 3, 108);
                        showMessageOnce(1600, (byte) 3, 109);
                        showMessageOnce(1601, (byte) 4, 110);
                        if (actionPressed && achievedFlags[110]) {
                            blockUp = false;
                            blockDown = false;
                            actionEnabled = false;
                            blockRight = false;
                            player.deploying = true;
                            actionLock = true;
                            aiming = false;
                            exitFrames++;
                            if (exitFrames == 4) {
                                player.deploying = true;
                            }
                            // No return here, unlike stages 1 and 2. Control falls through to the
                            // break, so the trailing actionLock check still runs in the exit
                            // frame.
                            if (exitFrames == 18) {
                                heldFrames = 0;
                                exitFrames = 0;
                                phase = 20;
                                finalStage = true;
                                resultHoldTicks = 0;
                                resultTextId = 4;
                            }
                        }
                    }
                }
                break;
            case 4:
                if (stageFrames <= 17) {
                    blockUp = false;
                    blockDown = false;
                    actionEnabled = false;
                    blockRight = false;
                    player.deploying = true;
                    actionLock = true;
                    energy = 100;
                    waveActive = true;
                    // activeSprites is emptied during every intro frame, so the kind-43 enemies
                    // added at frame 18 start from an empty list.
                    activeSprites.clear();
                    break;
                }
                // Runs only in the single frame where stageFrames equals 18, the first frame after
                // the intro. It activates the kind-43 enemies that the intro cleared from
                // activeSprites.
                if (stageFrames == 18) {
                    for (int i = 0; i < enemyList.size(); i++) {
                        Unit enemy = enemyList.get(i);
                        if (enemy.kind == 43) {
                            enemy.active = true;
                            activeSprites.add(enemy);
                        }
                    }
                }
                showMessage(2100, (byte) 5, 111, 0, 8);
                showMessageOnce(2101, (byte) 3, 112);
                showMessageOnce(2102, (byte) 4, 113);
                showMessage(2103, (byte) 5, 114, 16, 16);
                showMessageOnce(2104, (byte) 3, 115);
                showMessageOnce(2105, (byte) 4, 116);
                showMessageOnce(2106, (byte) 3, 117);
                player.deploying = false;
                if (actionPressed && achievedFlags[117]) {
                    blockUp = true;
                    blockDown = true;
                    actionEnabled = true;
                    blockRight = true;
                    actionLock = false;
                }
                // The trigger area is the tiles (0,8), (0,9), (0,10), (1,9) and (1,10).
                if (heroX == 0 && (heroY == 8 || heroY == 9 || heroY == 10) || heroX == 1 && (heroY == 9 || heroY == 10)) {
                    // Input stays locked on these tiles until the third wave has been triggered.
                    if (!achieved[8]) {
                        blockUp = false;
                        blockDown = false;
                        actionEnabled = false;
                        blockRight = false;
                        actionLock = true;
                    }
                    showMessageOnce(2200, (byte) 3, 119);
                    showMessageOnce(2201, (byte) 4, 120);
                    showMessageOnce(2202, (byte) 3, 121);
                    showMessageOnce(2203, (byte) 4, 122);
                    showMessageOnce(2204, (byte) 3, 123);
                    showMessage(2205, (byte) 5, 124, 6, 9);
                    // Each wave is guarded by its own achieved index (0, 1, 8), so it spawns once.
                    // It spawns three pairs: a block of kind 66 when the roll is above 3, kind 68
                    // otherwise, plus a kind-70 hazard.
                    if (achievedFlags[124] && !achievedFlags[125] && !achieved[0]) {
                        achieved[0] = true;
                        for (int i = 0; i < 3; i++) {
                            int roll = randomRange(0, 10);
                            spawnSprite(roll > 3 ? 66 : 68, Unit.pixelDeltaX(8 + i, 6) + tileOffsetX, Unit.pixelDeltaY(8 + i, 6) + tileOffsetY, 3, blockList, 1);
                            spawnSprite(70, Unit.pixelDeltaX(8 + i, 8) + tileOffsetX, Unit.pixelDeltaY(8 + i, 8) + tileOffsetY, 0, hazardList, 1);
                        }
                    }
                    showMessage(2206, (byte) 5, 125, 4, 4);
                    if (achievedFlags[125] && !achievedFlags[126] && !achieved[1]) {
                        achieved[1] = true;
                        for (int i = 0; i < 3; i++) {
                            int roll = randomRange(0, 10);
                            spawnSprite(roll > 3 ? 66 : 68, Unit.pixelDeltaX(5, 4 + i) + tileOffsetX, Unit.pixelDeltaY(5, 4 + i) + tileOffsetY, 3, blockList, 0);
                            spawnSprite(70, Unit.pixelDeltaX(4, 4 + i) + tileOffsetX, Unit.pixelDeltaY(4, 4 + i) + tileOffsetY, 0, hazardList, 2);
                        }
                    }
                    showMessage(2207, (byte) 5, 126, 4, 13);
                    // The third wave also releases the player. It then puts every block of kind 66
                    // or 68 and every hazard of kind 68 or 70 into activeSprites, so the next
                    // check waits for them all to be cleared.
                    if (achievedFlags[126] && !achieved[8]) {
                        achieved[8] = true;
                        for (int i = 0; i < 3; i++) {
                            int roll = randomRange(0, 10);
                            spawnSprite(roll > 3 ? 66 : 68, Unit.pixelDeltaX(13, 4 + i) + tileOffsetX, Unit.pixelDeltaY(13, 4 + i) + tileOffsetY, 3, blockList, 2);
                            spawnSprite(70, Unit.pixelDeltaX(14, 4 + i) + tileOffsetX, Unit.pixelDeltaY(14, 4 + i) + tileOffsetY, 0, hazardList, 0);
                        }
                        blockUp = true;
                        blockDown = true;
                        actionEnabled = true;
                        blockRight = true;
                        actionLock = false;
                        for (int i = 0; i < blockList.size(); i++) {
                            Unit block = blockList.get(i);
                            if (block.kind == 68 || block.kind == 66) {
                                block.active = true;
                                activeSprites.add(block);
                            }
                        }
                        for (int i = 0; i < hazardList.size(); i++) {
                            Unit hazard = hazardList.get(i);
                            if (hazard.kind == 68 || hazard.kind == 70) {
                                hazard.active = true;
                                activeSprites.add(hazard);
                            }
                        }
                    }
                    showMessageOnce(111, (byte) 5, 127);
                }
                // The gem spawns once, after the third wave has started and every active sprite is
                // gone.
                if (achieved[8] && !achieved[3] && activeSprites.size() <= 0) {
                    randomRange(0, 4);
                    spawnGem(19, 0, true, 0, 1);
                    showMessage(2300, (byte) 5, 128, 19, 0);
                    achieved[3] = true;
                }
                if (achieved[3] && !achieved[4] && achievedFlags[128] && gemSprite.size() != 0) {
                    for (int i = 0; i < gemSprite.size(); i++) {
                        Unit gem = gemSprite.get(i);
                        if (isOnScreen(gem.posX, gem.posY, gem.height, gem.width)
                                && isSameTile(gem.posX, gem.posY + 15, player.posX, player.posY)) {
                            gem.showShadow = false;
                            achieved[4] = true;
                        }
                    }
                }
                if (achieved[4]) {
                    showMessageOnce(2301, (byte) 3, 129);
                }
                if (actionPressed && achievedFlags[129]) {
                    blockUp = false;
                    blockDown = false;
                    actionEnabled = false;
                    blockRight = false;
                    player.deploying = true;
                    actionLock = true;
                    aiming = false;
                    exitFrames++;
                    if (exitFrames == 4) {
                        player.deploying = true;
                    }
                    if (exitFrames == 18) {
                        heldFrames = 0;
                        exitFrames = 0;
                        phase = 20;
                        finalStage = true;
                        resultHoldTicks = 0;
                        resultTextId = 5;
                    }
                }
                // Runs only after the intro, because intro frames break out of the switch first.
                updateHeroShield();
                break;
            case 5:
                if (stageFrames <= 17) {
                    blockUp = false;
                    blockDown = false;
                    actionEnabled = false;
                    blockRight = false;
                    player.deploying = true;
                    actionLock = true;
                    waveActive = true;
                    break;
                }
                showMessageOnce(2400, (byte) 4, 130);
                showMessageOnce(2401, (byte) 3, 131);
                showMessageOnce(2402, (byte) 4, 132);
                showMessageOnce(2403, (byte) 3, 133);
                showMessageOnce(116, (byte) 5, 134);
                player.deploying = false;
                if (actionPressed && achievedFlags[134]) {
                    blockUp = true;
                    blockDown = true;
                    actionEnabled = true;
                    blockRight = true;
                    actionLock = false;
                }
                updateHeroShield();
                // burstRequested is one-way: once set, nothing in this method clears it.
                if (isKeyPressed(2048) && !burstRequested) {
                    burstRequested = true;
                }
                // achieved[0] latches as soon as no active sprite remains.
                if (activeSprites.size() == 0) {
                    achieved[0] = true;
                }
                if (achieved[0]) {
                    showMessageOnce(2500, (byte) 4, 135);
                    showMessageOnce(2501, (byte) 3, 136);
                    showMessageOnce(2502, (byte) 4, 137);
                    showMessageOnce(2503, (byte) 3, 138);
                    // Runs on every held frame while flag 138 is set and flag 139 is still clear.
                    if (actionPressed && achievedFlags[138] && !achievedFlags[139]) {
                        initActiveEnemy(waypoints[0][0], waypoints[0][1]);
                        activeEnemy.active = true;
                        activeSprites.add(activeEnemy);
                    }
                    showMessage(117, (byte) 5, 139, waypoints[0][1], waypoints[0][0]);
                }
                if (achieved[1]) {
                    phase = 20;
                    finalStage = false;
                    resultHoldTicks = 0;
                    resultTextId = 8;
                    return;
                }
                if (achieved[2]) {
                    showMessageOnce(118, (byte) 5, 140);
                    showMessageOnce(2600, (byte) 0, 141);
                    showMessageOnce(2601, (byte) 1, 142);
                    showMessageOnce(2602, (byte) 3, 143);
                    showMessageOnce(2603, (byte) 1, 144);
                    showMessageOnce(2604, (byte) 3, 145);
                    showMessageOnce(2605, (byte) 4, 146);
                    showMessageOnce(2606, (byte) 3, 147);
                    showMessageOnce(2607, (byte) 1, 148);
                    showMessageOnce(2608, (byte) 3, 149);
                    showMessageOnce(2609, (byte) 1, 150);
                    showMessageOnce(2610, (byte) 3, 151);
                    showMessageOnce(2611, (byte) 4, 152);
                    showMessageOnce(2612, (byte) 1, 153);
                    showMessageOnce(2613, (byte) 3, 154);
                    showMessageOnce(2614, (byte) 1, 155);
                    showMessageOnce(2615, (byte) 3, 156);
                    showMessageOnce(2616, (byte) 1, 157);
                    if (actionPressed && achievedFlags[157]) {
                        blockUp = false;
                        blockDown = false;
                        actionEnabled = false;
                        blockRight = false;
                        player.deploying = true;
                        actionLock = true;
                        aiming = false;
                        player.showIcon = false;
                        exitFrames++;
                        if (exitFrames == 4) {
                            player.deploying = true;
                        }
                        if (exitFrames == 18) {
                            heldFrames = 0;
                            exitFrames = 0;
                            phase = 20;
                            finalStage = true;
                            resultHoldTicks = 0;
                            resultTextId = 5;
                        }
                    }
                }
                break;
            case 6:
                if (stageFrames <= 17) {
                    blockUp = false;
                    blockDown = false;
                    actionEnabled = false;
                    blockRight = false;
                    player.deploying = true;
                    actionLock = true;
                    waveActive = true;
                    // During the intro, every active sprite except kind 43 is paused. They are
                    // switched back on once achieved[0] is set.
                    if (activeSprites.size() != 0) {
                        for (int i = 0; i < activeSprites.size(); i++) {
                            Unit sprite = activeSprites.get(i);
                            if (sprite.kind != 43) {
                                sprite.active = false;
                            }
                        }
                    }
                    break;
                }
                showMessageOnce(2700, (byte) 1, 158);
                showMessageOnce(2701, (byte) 3, 159);
                showMessageOnce(2702, (byte) 1, 160);
                showMessageOnce(2703, (byte) 3, 161);
                showMessageOnce(2704, (byte) 3, 162);
                showMessageOnce(2705, (byte) 4, 163);
                showMessageOnce(2706, (byte) 1, 164);
                showMessage(110, (byte) 5, 165, 1, 9);
                player.deploying = false;
                if (actionPressed && achievedFlags[165]) {
                    blockUp = true;
                    blockDown = true;
                    actionEnabled = true;
                    blockRight = true;
                    actionLock = false;
                }
                if (stageFrames <= 57) {
                    showMessageOnce(2800, (byte) 3, 166);
                    showMessageOnce(2801, (byte) 4, 167);
                }
                if (achieved[0] && !achieved[1]) {
                    showMessageOnce(2900, (byte) 4, 168);
                    showMessageOnce(2901, (byte) 3, 169);
                    showMessageOnce(2902, (byte) 4, 170);
                    showMessageOnce(2903, (byte) 3, 171);
                    showMessageOnce(3000, (byte) 2, 171);
                    showMessageOnce(3001, (byte) 3, 172);
                    showMessageOnce(3002, (byte) 2, 173);
                    showMessageOnce(3003, (byte) 3, 174);
                    showMessageOnce(111, (byte) 5, 175);
                    if (activeSprites.size() != 0) {
                        for (int i = 0; i < activeSprites.size(); i++) {
                            Unit sprite = activeSprites.get(i);
                            if (sprite.kind != 43) {
                                sprite.active = true;
                            }
                        }
                    }
                }
                // Finished when the only sprite left active is a kind-43 one.
                if (activeSprites.size() == 1 && achievedFlags[175]) {
                    for (int i = 0; i < activeSprites.size(); i++) {
                        Unit sprite = activeSprites.get(i);
                        if (sprite.kind == 43) {
                            sprite.showIcon = false;
                            achieved[1] = true;
                            showMessageOnce(3004, (byte) 3, 176);
                        }
                    }
                }
                if (achieved[1] && activeSprites.size() == 0) {
                    showMessageOnce(3100, (byte) 2, 177);
                    showMessageOnce(3101, (byte) 3, 178);
                    showMessageOnce(3102, (byte) 4, 179);
                }
                if (actionPressed && achievedFlags[179]) {
                    blockUp = false;
                    blockDown = false;
                    actionEnabled = false;
                    blockRight = false;
                    player.deploying = true;
                    actionLock = true;
                    aiming = false;
                    player.showIcon = false;
                    exitFrames++;
                    if (exitFrames == 4) {
                        player.deploying = true;
                    }
                    // Unlike the other stages, this uses >= so achieved[2] stays set on every
                    // later frame. The phase change also needs exitFrames >= 22 and flag 180, which
                    // takes at least 4 more held frames after the message starts.
                    if (exitFrames >= 18) {
                        achieved[2] = true;
                        showMessageOnce(3200, (byte) 0, 180);
                        if (exitFrames >= 22 && actionPressed && achievedFlags[180]) {
                            heldFrames = 0;
                            exitFrames = 0;
                            phase = 20;
                            finalStage = true;
                            resultHoldTicks = 0;
                            resultTextId = 5;
                        }
                    }
                }
                updateHeroShield();
                if (isKeyPressed(2048) && !burstRequested) {
                    burstRequested = true;
                }
                break;
            default:
                break;
        }
        // In stage 1, actionLock is recomputed every frame and overrides whatever the case set. It
        // is false only while the action is held after flag 44 and before flag 47. In every other
        // frame it is forced on and the attack is reset.
        if (levelIndex == 1) {
            if (achievedFlags[44] && actionPressed && !achievedFlags[47]) {
                actionLock = false;
            } else {
                actionLock = true;
                attacking = false;
                attackStage = 0;
            }
        }
        // Any stage that leaves actionLock set cancels an attack in progress on every frame. The
        // intro breaks out of the switch rather than returning, so this still runs during the
        // intro frames.
        if (actionLock) {
            attacking = false;
            attackStage = 0;
        }
    }

    private void updateHeroShield() {
        // Does nothing while actionPressed is false.
        if (!actionPressed) {
        } else {
            // Bit 1024 restarts the flash. With energy left, showIcon chooses a deferred flash
            // over an immediate one.
            if (this.isKeyHeld(1024)) {
                player.flashTicks = 0;
                if (energy > 0) {
                    if (player.showIcon) {
                        player.pendingFlash = true;
                    } else {
                        player.flashing = true;
                    }
                }
            }

            // While the icon is shown, each tick costs one energy and adds 5 health. Empty energy
            // falls back to the pending flash.
            if (player.showIcon) {
                if (energy <= 0) {
                    player.pendingFlash = true;
                } else {
                    --energy;
                    player.health += 5;
                }
            }

        }
    }

    private void updateLevelIntro() {
        if (gameStarted) {
        } else {
            ++introTicks;
            int i;
            // The intro phase lasts maxEnergy*3 ticks and spawns on every 46th. Example: maxEnergy
            // 100 gives 300 ticks and spawns at 46, 92, ..., 276, six in all.
            if (introTicks <= maxEnergy * 3) {
                if (introTicks % 46 == 0) {
                    if (player.health >= 0) {
                        player.health += 5;
                    }

                    i = randomRange(0, 4);
                    short width = 0;
                    short height = 0;
                    switch (i) {
                        case 0:
                            width = orbitOffsets[0][0];
                            height = orbitOffsets[0][1];
                            break;
                        case 1:
                            width = orbitOffsets[3][0];
                            height = orbitOffsets[3][1];
                            break;
                        case 2:
                            width = orbitOffsets[8][0];
                            height = orbitOffsets[8][1];
                            break;
                        case 3:
                            width = orbitOffsets[11][0];
                            height = orbitOffsets[11][1];
                            break;
                        default:
                            break;
                    }

                    // Choices 0 and 1 go to blockList, to the right of the player by the offset width.
                    // 2 and 3 go to hazardList, centred on the player.
                    if (i > 1) {
                        if (i == 3) {
                            spawnInto(64, player.posX - width / 2, player.posY + height / 2, 0, hazardList);
                        } else {
                            spawnInto(65, player.posX - width / 2, player.posY + height / 2, 0, hazardList);
                        }
                    } else {
                        spawnInto(i == 0 ? 68 : 66, player.posX + width, player.posY + height / 2, 0, blockList);
                    }
                }
            } else {
                // After the phase, every spawn is flagged draining, which checkCollisions skips
                // for hazards and blocks. Then 54 ticks pass before the lists are cleared and
                // gameStarted ends the intro.
                Unit unit;
                if (blockList.size() != 0) {
                    for(i = 0; i < blockList.size(); ++i) {
                        unit = blockList.get(i);
                        unit.draining = true;
                    }
                }

                if (hazardList.size() != 0) {
                    for(i = 0; i < hazardList.size(); ++i) {
                        unit = hazardList.get(i);
                        unit.draining = true;
                    }
                }

                ++endTicks;
                if (endTicks >= 54) {
                    endTicks = 0;
                    // introTicks and endTicks reset so the intro can run again if gameStarted is
                    // cleared.
                    introTicks = 0;
                    gameStarted = true;
                    hazardList.clear();
                    blockList.clear();
                    player.state = 0;
                    System.out.println("a14");
                    aiming = true;
                    aimVisible = false;
                }
            }

        }
    }

    private static void spawnGem(int x, int y, boolean shadow, int state, int laps) {
        Unit unit;
        (unit = new Unit()).place(122, y, x);
        unit.showShadow = shadow;
        unit.state = state;
        unit.lapsLeft = laps;
        // Levels 0, 2 and 4 also register the sprite as active; every spawn goes into gemSprite.
        if (levelIndex == 0 || levelIndex == 4 || levelIndex == 2) {
            unit.active = true;
            activeSprites.add(unit);
        }

        gemSprite.add(unit);
    }

    private void updateBonusSpawns() {
        if (player.health > 0) {
            switch (levelIndex) {
                case 0:
                    if (gemSprite.size() != 0) {
                        Unit unit;
                        for (int i = 0; i < gemSprite.size(); ++i) {
                            unit = gemSprite.get(i);
                            // Once achieved[3] is set, gems are no longer processed.
                            if (!achieved[3]) {
                                if (this.isOnScreen(unit.posX, unit.posY, unit.height, unit.width)) {
                                    // The tile 15 px lower than the sprite's position is compared
                                    // with the player's tile.
                                    if (this.isSameTile(unit.posX, unit.posY + 15, player.posX, player.posY)) {
                                        // Stepping on a shadowed gem after achieved[0] spawns one
                                        // enemy and counts it in enemiesSpawned, which updateLevelLogic
                                        // checks. Clearing the shadow stops a repeat.
                                        if (achieved[0] && unit.showShadow && !achieved[1]) {
                                            this.spawnRandomEnemy(0);
                                            ++enemiesSpawned;
                                        }

                                        unit.showShadow = false;
                                    }

                                    if (unit.state == 1) {
                                        if (unit.lapsLeft > 0) {
                                            this.updateCreature(unit);
                                            if (achievedFlags[27] && unit.lapsLeft <= 0 && unit.locked) {
                                                this.spawnRandomEnemy(1);
                                                ++enemiesSpawned;
                                            }
                                        }

                                        // The first finished creature sets achieved[0] and grants
                                        // setTimer(0, 30) once; every finished one is deactivated.
                                        if (unit.lapsLeft <= 0 && unit.locked) {
                                            if (!achieved[0]) {
                                                achieved[0] = true;
                                                setTimer(0, 30);
                                            }

                                            unit.active = false;
                                        }
                                    }
                                }
                            }
                        }
                    }
                // Case 0 falls through here; other levels do nothing.
                default:
                    break;
            }
        }
    }

    private void spawnRandomEnemy(int kind) {
        int rangeX = randomRange(2, 4);
        int rangeY = randomRange(2, 4);
        int flagX = randomRange(0, 10);
        int flagY = randomRange(0, 10);
        // A flag above 4 picks the positive side, so each axis gets its own sign.
        int x = heroX + (flagX > 4 ? rangeX : -rangeX);
        int y = heroY + (flagY > 4 ? rangeY : -rangeY);
        // Clamping keeps the spawn within 1..mapWidth-2 on both axes, off the outermost tiles; y
        // is bounded by mapWidth too.
        if (x <= 1) {
            x = 1;
        }

        if (x >= mapWidth - 2) {
            x = mapWidth - 2;
        }

        if (y <= 1) {
            y = 1;
        }

        if (y >= mapWidth - 2) {
            y = mapWidth - 2;
        }

        int variant = randomRange(1, 3);
        randomRange(0, 4);
        // Only kind 0 gets a shadow, and the variant becomes the sprite's lapsLeft.
        spawnGem(x, y, kind == 0, kind, variant);
    }

    /**
     * Starts the event that a stage script opens together with message 105. Event 0 is stage 0's
     * gem hunt: its first shadowed gem appears near the player, and each one stepped on brings the
     * next (updateBonusSpawns) until updateLevelLogic ends the hunt.
     */
    private void startEvent(int event) {
        spawnRandomEnemy(event);
    }

    private void updateAlert() {
        if (exitReached || dialogClosed) {
            alertVisible = false;
            alertTimer = 0;
        } else if (!alertVisible) {
            alertTimer = 0;
        } else {
            ++alertTimer;
            // Drawn on two of every three ticks (alertTimer 1 and 2 drawn, 3 not) and removed
            // after 20 ticks. Kind 47 is drawn 20 px lower.
            if (boss != null && alertTimer % 3 >= 1) {
                drawImageAligned(uiImages[6], boss.posX - cameraX - 4, boss.posY - boss.height / 2 - cameraY - 5 + (boss.kind == 47 ? 20 : 0), 5, graphics);
            }

            if (alertTimer >= 20) {
                alertVisible = false;
                alertTimer = 0;
            }

        }
    }

    private void updateLevelLogic() {
        if (player.health <= 0) {
            return;
        }

        switch (levelIndex) {
            case 0:
                // actionLock is set every tick before checkCollisions, so on level 0 no sprite can
                // be picked with key 32.
                actionLock = true;
                this.checkCollisions();
                // Same precedence here: either achieved[0] with no reserve left, or seven spawned
                // enemies, unlocks achieved[1]. The !achieved[1] guard makes this block run once.
                if ((achieved[0] && timerSeconds <= 0 || enemiesSpawned >= 7) && !achieved[1]) {
                    achieved[1] = true;
                    if (gemSprite.size() != 0) {
                        Unit unit;
                        for (int i = 0; i < gemSprite.size(); ++i) {
                            if ((unit = gemSprite.get(i)).state == 0) {
                                if (unit.showShadow) {
                                    unit.showShadow = false;
                                }
                            }
                        }
                    }

                    randomRange(0, 4);
                    spawnGem(7, 16, false, 1, 1);
                }

                if (achieved[2]) {
                    // && binds tighter than ||, so once achieved[2] holds, enemiesSpawned reaching 3 ends
                    // this stage by itself, whatever achieved[1], timerMinutes and timerSeconds say.
                    if (achieved[1] && timerMinutes <= 0 && timerSeconds <= 0 || enemiesSpawned >= 3) {
                        activeSprites.clear();
                        blockUp = false;
                        blockDown = false;
                        actionEnabled = false;
                        blockRight = false;
                        System.out.println("a1");
                        aiming = true;
                        walkTargetX = Unit.pixelDeltaX(19, 6) + tileOffsetX + 150;
                        walkTargetY = Unit.pixelDeltaY(19, 6) + tileOffsetY;
                        if (stageFrames % 18 == 3 && actionPressed) {
                            this.spawnGlow(player.posX, player.posY, 1);
                        }

                        cameraFollow = true;
                        achieved[3] = true;
                        return;
                    }
                }
                break;
            case 1:
                if (enemyList.size() != 0) {
                    for (int i = 0; i < enemyList.size(); ++i) {
                        Unit unit = enemyList.get(i);
                        if (!exitReached) {
                            // isBossFightOn stops later enemies from replacing the first boss
                            // found in range.
                            if (!isBossFightOn) {
                                if (unit.state != 1) {
                                    if (unit.health > 0) {
                                        if (this.isWithin(player.posX, player.posY, unit.posX, unit.posY, unit.width >> 1, unit.height >> 1)) {
                                            isBossFightOn = true;
                                            boss = unit;
                                            alertVisible = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                if (!exitReached && isBossFightOn && this.isKeyPressed(1024)) {
                    // Kind 46 sets bonusMode and leaves exitReached false, so this check fires
                    // again on every press.
                    if (boss.kind == 46) {
                        bonusMode = true;
                    } else {
                        exitReached = true;
                        System.out.println("a2");
                        aiming = true;
                        walkTargetX = boss.posX;
                        walkTargetY = boss.posY;
                    }
                }

                if (achievedFlags[39] && actionPressed) {
                    this.updateLevelIntro();
                }

                // Collisions wait until stageFrames reaches 6. On level 1, actionLock is reopened
                // only while flag 44 is set and 47 is not; otherwise any attack is cancelled.
                if (stageFrames >= 6) {
                    if (levelIndex == 1) {
                        if (achievedFlags[44] && actionPressed && !achievedFlags[47]) {
                            actionLock = false;
                        } else {
                            actionLock = true;
                            attacking = false;
                            attackStage = 0;
                        }
                    }

                    this.checkCollisions();
                }
                break;
            case 2:
                if (enemyList.size() != 0) {
                    for (int i = 0; i < enemyList.size(); ++i) {
                        Unit unit = enemyList.get(i);
                        // On level 2 only kind 47 can start the boss fight, and checkCollisions
                        // refuses to pick it.
                        if (unit.kind == 47 && !exitReached) {
                            if (!isBossFightOn) {
                                if (unit.state != 1) {
                                    if (unit.health > 0) {
                                        if (this.isWithin(player.posX, player.posY, unit.posX, unit.posY, unit.width >> 1, unit.height >> 1)) {
                                            bossSpawned = true;
                                            isBossFightOn = true;
                                            boss = unit;
                                            alertVisible = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                if (!exitReached && isBossFightOn && this.isKeyPressed(1024)) {
                    exitReached = true;
                    System.out.println("a3");
                    aiming = true;
                    walkTargetX = boss.posX;
                    walkTargetY = boss.posY;
                }

                this.checkCollisions();
                break;
            case 3:
            case 4:
            case 5:
            case 6:
                this.checkCollisions();
        }
    }

    private void checkCollisions() {
        Unit unit;
        // This local shadows the field of the same name. It limits the dialog to the first
        // touching sprite in this pass, while the field keeps the result for drawLevelBar. Lists
        // are checked hazards, enemies, blocks, then barrage, so an earlier list wins the dialog.
        boolean hasDialog = false;
        if (sceneLock) {
            return;
        }
        int i;
        if (hazardList.size() != 0) {
            for (i = 0; i < hazardList.size(); ++i) {
                unit = hazardList.get(i);
                if (!unit.draining)
                if (this.isOnScreen(unit.posX, unit.posY, unit.height, unit.width)) {
                    if (this.pointInTriangleSprite(player.posX, player.posY, coneX1, coneY1, coneX2, coneY2, unit)) {
                        unit.showBar = true;
                        unit.inSight = true;
                    } else {
                        unit.showBar = false;
                        unit.inSight = false;
                    }

                    if (unit.inSight) {
                        if (!actionLock) {
                            if (this.isKeyPressed(32)) {
                                actionLock = true;
                                unit.draining = true;
                                unit.alertTicks = 0;
                                this.setCameraTarget(unit.posX, unit.posY);
                            }
                        }

                        if (!hasDialog) {
                            this.hasDialog = true;
                            dialog.place(unit.kind, 0, 0);
                            dialog.pinned = true;
                            hasDialog = true;
                        }
                    }
                }
            }
        }

        if (enemyList.size() != 0) {
            for (i = 0; i < enemyList.size(); ++i) {
                unit = enemyList.get(i);
            if (unit.state != 1)
                if (this.isOnScreen(unit.posX, unit.posY, unit.height, unit.width)) {
                    if (this.pointInTriangleSprite(player.posX, player.posY, coneX1, coneY1, coneX2, coneY2, unit)) {
                        unit.showBar = true;
                        unit.inSight = true;
                    } else {
                        unit.showBar = false;
                        unit.inSight = false;
                    }

                    if (unit.inSight) {
                        if (!actionLock) {
                            if (!actionLock) {
                                if (this.isKeyPressed(32)) {
                                    if (levelIndex == 3 && unit.kind == 35) {
                                        if (!achievedFlags[104]) {
                                            // Returning here skips the remaining lists and the
                                            // reset at the end, so the hasDialog field keeps its
                                            // value from the previous frame.
                                            return;
                                        }
                                    }

                                    if (levelIndex == 2 && unit.kind == 47) {
                                        return;
                                    }

                                    // Kind 43 with its icon shown only sets achieved[0]. It takes
                                    // no health and leaves actionLock open, so it can be triggered
                                    // again.
                                    if (levelIndex == 6 && unit.showIcon && unit.kind == 43) {
                                        achieved[0] = true;
                                    } else {
                                        actionLock = true;
                                        unit.draining = true;
                                        unit.alertTicks = 0;
                                        unit.health -= 2;
                                        this.setCameraTarget(unit.posX, unit.posY);
                                    }
                                }
                            }
                        }

                        if (!hasDialog && unit.kind <= 40) {
                            this.hasDialog = true;
                            dialog.place(unit.kind, 0, 0);
                            dialog.pinned = true;
                            hasDialog = true;
                        }
                    }
                }
            }
        }

        if (blockList.size() != 0) {
            for (i = 0; i < blockList.size(); ++i) {
                unit = blockList.get(i);
                if (!unit.draining)
                if (this.isOnScreen(unit.posX, unit.posY, unit.height, unit.width)) {
                    if (this.pointInTriangleSprite(player.posX, player.posY, coneX1, coneY1, coneX2, coneY2, unit)) {
                        unit.showBar = true;
                        unit.inSight = true;
                    } else {
                        unit.showBar = false;
                        unit.inSight = false;
                    }

                    if (unit.inSight) {
                        if (!actionLock) {
                            if (this.isKeyPressed(32)) {
                                // On level 2 after achieved[2], kinds 61 and 62 are drained
                                // instead of picked: 5 health off and 2 energy gained, capped at
                                // maxEnergy. shaking stops a second hit, and actionLock stays
                                // open.
                                if (achieved[2] && levelIndex == 2 && (unit.kind == 61 || unit.kind == 62)) {
                                    if ((unit.kind == 61 || unit.kind == 62) && achieved[2] && !unit.shaking) {
                                        unit.shaking = true;
                                        energy += 2;
                                        unit.draining = true;
                                        unit.health -= 5;
                                        if (energy >= maxEnergy) {
                                            energy = maxEnergy;
                                        }

                                        this.setCameraTarget(unit.posX, unit.posY);
                                    }
                                } else if (levelIndex < 4) {
                                    actionLock = true;
                                    unit.draining = true;
                                    unit.alertTicks = 0;
                                    this.setCameraTarget(unit.posX, unit.posY);
                                } else if (unit.kind != 61 && unit.kind != 62) {
                                    actionLock = true;
                                    unit.draining = true;
                                    unit.alertTicks = 0;
                                    this.setCameraTarget(unit.posX, unit.posY);
                                } else if (!unit.shaking) {
                                    unit.shaking = true;
                                    unit.draining = true;
                                    unit.health -= 5;
                                    energy += 2;
                                    // From level 4 on, kinds 61 and 62 always take the energy
                                    // branch. Example: energy 9 with maxEnergy 10 becomes 11,
                                    // clamped to 10.
                                    if (energy >= maxEnergy) {
                                        energy = maxEnergy;
                                    }

                                    this.setCameraTarget(unit.posX, unit.posY);
                                }
                            }
                        }

                        if (!hasDialog) {
                            this.hasDialog = true;
                            dialog.place(unit.kind, 0, 0);
                            dialog.pinned = true;
                            hasDialog = true;
                        }
                    }
                }
            }
        }

        if (barrageList.size() != 0) {
            for (i = 0; i < barrageList.size(); ++i) {
                unit = barrageList.get(i);
                // Kinds 4 and 5 are always tested; kind 3 only while its state is not 1.
                if ((unit.kind == 3 && unit.state != 1 || unit.kind == 4 || unit.kind == 5)
                        && this.isOnScreen(unit.posX, unit.posY, unit.height, unit.width)) {
                    if (this.pointInTriangleSprite(player.posX, player.posY, coneX1, coneY1, coneX2, coneY2, unit)) {
                        unit.showBar = true;
                        unit.inSight = true;
                    } else {
                        unit.showBar = false;
                        unit.inSight = false;
                    }

                    if (unit.inSight) {
                        if (!actionLock) {
                            if (this.isKeyPressed(32)) {
                                actionLock = true;
                                unit.draining = true;
                                unit.alertTicks = 0;
                                this.setCameraTarget(unit.posX, unit.posY);
                            }
                        }

                        if (!hasDialog) {
                            this.hasDialog = true;
                            dialog.place(unit.kind, 0, 0);
                            dialog.pinned = true;
                            hasDialog = true;
                        }
                    }
                }
            }
        }

        if (!hasDialog) {
            // The field ends up true only on passes where some sprite was touched; otherwise it is
            // cleared here.
            this.hasDialog = false;
        }
    }

    private void drawProgressBar(int value, int total) {
        // The full bar is 131 px, split into total steps scaled by 100 to keep precision. Example:
        // total 50 gives length 262, and value 25 fills 25*262/100 = 65 px. total must not be 0,
        // and above 13100 the step is 0 and nothing fills.
        int length = 13100 / total;
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(15790320);
        graphics.fillRect(105, 2, 131, 11);
        graphics.setColor(30, 176, 244);
        graphics.fillRect(105, 2, value * length / 100, 11);
        graphics.setColor(4028618);
        graphics.drawRect(105, 2, 131, 11);
    }

    private static void setCameraTarget(int x, int y) {
        // The start point is the player's current position and the end is the picked sprite;
        // attackStage restarts at 0.
        attacking = true;
        camTargetX = player.posX;
        camTargetY = player.posY;
        targetX = x;
        targetY = y;
        attackStage = 0;
    }

    private void updateHeroBounds() {
        // Each spin point returns x, y and the next angle index. The angle is written back so the
        // sweep continues next frame, and the two points with the player form the triangle used by
        // checkCollisions.
        int[] firstPoint = computeSpinPoint(coneAngles[0], player.posX, player.posY, 105, 105, sweepReversed, levelIndex);
        int[] secondPoint = computeSpinPoint(coneAngles[1], player.posX, player.posY, 105, 105, sweepReversed, levelIndex);
        coneX1 = firstPoint[0];
        coneY1 = firstPoint[1];
        coneAngles[0] = firstPoint[2];
        coneX2 = secondPoint[0];
        coneY2 = secondPoint[1];
        coneAngles[1] = secondPoint[2];
        // The third point is computed with level 6 only to advance its angle; its coordinates are
        // not used.
        int[] thirdPoint = computeSpinPoint(coneAngles[2], player.posX, player.posY, 105, 105, sweepReversed, 6);
        coneAngles[2] = thirdPoint[2];
    }

    private static void updateShake() {
        if (!hasSpecialAction) {
        } else if (aiming) {
            hasSpecialAction = false;
        } else {
            // 0 and 2 move playerBaseX toward 360 or 120, 4 and 6 move playerBaseY toward 426 or
            // 106. The step shrinks by one per tick to a floor of 1. Other values only recompute
            // the camera.
            switch (shakeDir) {
                case 0:
                    --shakeStep;
                    if (shakeStep <= 1) {
                        shakeStep = 1;
                    }

                    playerBaseX += shakeStep;
                    if (playerBaseX >= 360) {
                        playerBaseX = 360;
                        recenterStepX = 20;
                        shakeStep = 20;
                    }
                    break;
                case 2:
                    --shakeStep;
                    if (shakeStep <= 1) {
                        shakeStep = 1;
                    }

                    playerBaseX -= shakeStep;
                    if (playerBaseX <= 120) {
                        playerBaseX = 120;
                        recenterStepX = 20;
                        shakeStep = 20;
                        recenterStepY = 20;
                    }
                    break;
                case 4:
                    --shakeStep;
                    if (shakeStep <= 1) {
                        shakeStep = 1;
                    }

                    playerBaseY += shakeStep;
                    if (playerBaseY >= 426) {
                        playerBaseY = 426;
                        recenterStepX = 20;
                        shakeStep = 20;
                        recenterStepY = 20;
                    }
                    break;
                case 6:
                    --shakeStep;
                    if (shakeStep <= 1) {
                        shakeStep = 1;
                    }

                    playerBaseY -= shakeStep;
                    if (playerBaseY <= 106) {
                        playerBaseY = 106;
                        recenterStepX = 20;
                        shakeStep = 20;
                        recenterStepY = 20;
                    }
            }

            cameraX = remainingSpace(playerBaseX, viewWidth, player.posX);
            cameraY = remainingSpace(playerBaseY, viewHeight, player.posY);
        }
    }

    private void updateZoom() {
        if (!heroHitFlag) {
        } else {
            // Steps shrink by one per tick down to 1 px. Example: from 360 with recenterStepX 20 it moves
            // 19, 18, ... 12 and reaches 240 on the 8th tick, where it snaps.
            if (playerBaseX != 240) {
                --recenterStepX;
                if (recenterStepX <= 1) {
                    recenterStepX = 1;
                }
            }

            if (playerBaseY != 320) {
                --recenterStepY;
                if (recenterStepY <= 1) {
                    recenterStepY = 1;
                }
            }

            if (playerBaseX > 240) {
                playerBaseX -= recenterStepX;
                if (playerBaseX <= 240) {
                    playerBaseX = 240;
                    recenterStepX = 20;
                    shakeStep = 20;
                    recenterStepY = 20;
                }
            } else if (playerBaseX < 240) {
                playerBaseX += recenterStepX;
                if (playerBaseX >= 240) {
                    playerBaseX = 240;
                    recenterStepX = 20;
                    shakeStep = 20;
                    recenterStepY = 20;
                }
            }

            if (playerBaseY > 320) {
                playerBaseY -= recenterStepY;
                if (playerBaseY <= 320) {
                    playerBaseY = 320;
                    recenterStepX = 20;
                    shakeStep = 20;
                    recenterStepY = 20;
                }
            } else if (playerBaseY < 320) {
                playerBaseY += recenterStepY;
                if (playerBaseY >= 320) {
                    playerBaseY = 320;
                    recenterStepX = 20;
                    shakeStep = 20;
                    recenterStepY = 20;
                }
            }

            // Both axes must be back at 240 and 320 before the effect ends and all three speeds
            // reset to 20.
            if (playerBaseY == 320) {
                if (playerBaseX == 240) {
                    heroHitFlag = false;
                    hasSpecialAction = false;
                    recenterStepX = 20;
                    shakeStep = 20;
                    recenterStepY = 20;
                }
            }

            cameraX = remainingSpace(playerBaseX, viewWidth, player.posX);
            cameraY = remainingSpace(playerBaseY, viewHeight, player.posY);
        }
    }

    private void drawLevelBar(int value) {
        // bannerTick 0 marks the first draw. The bar starts pushed down by the full image height,
        // with a speed of 20.
        if (bannerTick == 0) {
            barOffset = uiImages[11].getHeight();
            barSpeed = 20;
        }

        ++bannerTick;
        // the bar slides up into view with decreasing speed
        if (barOffset > 0) {
            // Speed steps 18, 16, ... down to 1 px. The floor makes sure the offset reaches zero,
            // and any overshoot below zero is clamped on the next tick.
            barSpeed -= 2;
            if (barSpeed <= 1) {
                barSpeed = 1;
            }

            barOffset -= barSpeed;
        } else {
            barOffset = 0;
        }

        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(159, 0, 0);
        graphics.fillRect(53, 298 + barOffset, 125, 10);
        graphics.setColor(16776960);
        // Fill width scales health to the 125 px track. Example: health 40 with a limit of 80 draws
        // 62 px. The limit entry must be nonzero.
        graphics.fillRect(53, 298 + barOffset, player.health * 125 / healthLimits[levelBarIndex], 10);
        drawImageAligned(uiImages[11], 0, 320 - uiImages[11].getHeight() + barOffset, 5, graphics);

        for (int i = 0; i < ufoCount; ++i) {
            drawImageAligned(uiImages[8], 56 + 13 * i, 285 + barOffset, 5, graphics);
        }

        // Word, score and dialog appear only after the bar has fully arrived.
        if (barOffset == 0) {
            this.drawMinimap();
            this.drawNumber(value, 175, 307, 2, 0);
            if (!hasDialog) {
            } else if (dialog == null) {
            } else if (dialogClosed) {
            } else {
                graphics.setClip(180, 260, 58, 58);
                dialog.draw(this.graphics);
            }
        }
    }

    private void drawNumber(int value, int x, int y, int align, int font) {
        // Negative values clamp to 0, since a minus sign has no glyph and would index the table
        // below zero.
        if (value < 0) {
            value = 0;
        }

        String text = Integer.toString(value);
        int length = text.length();
        int spacing = 0;
        int digitWidth;
        int[] digits;
        int imageIndex;
        if (font == 0) {
            digitWidth = 7;
            digits = digitsLarge;
            imageIndex = 12;
        } else if (font == 1) {
            digitWidth = 9;
            digits = digitsMedium;
            imageIndex = 18;
        } else {
            digitWidth = 10;
            digits = digitsSmall;
            imageIndex = 19;
        }

        // alignment above 2 shifts the start left and then draws left-aligned
        if (align > 2) {
            // Example: three digits shift x left by 9 px (length*6 halved), whatever the font
            // width.
            x -= (length * 6 >> 1) - spacing;
            align = 1;
        }

        int i;
        int digit;
        // After the remap only align 1 and 2 draw; 0 or a negative align draws nothing.
        if (align == 1) {
            for (i = 0; i < length; ++i) {
                // Each digit owns four consecutive table entries, passed to drawAligned as its
                // source rectangle. Digit 7 uses entries 28 to 31.
                digit = text.charAt(i) - 48;
                drawAligned(uiImages[imageIndex], x + i * (digitWidth + spacing), y, digits[digit << 2], digits[(digit << 2) + 1], digits[(digit << 2) + 2], digits[(digit << 2) + 3], 5, graphics);
            }
        } else if (align == 2) {
            // right-aligned: digits are drawn from the last one leftwards
            for (i = 0; i < length; ++i) {
                // Example: value 42 at x 175 with font 0 places '2' at 168 and '4' at 161.
                digit = text.charAt(length - 1 - i) - 48;
                drawAligned(uiImages[imageIndex], x - (i + 1) * (digitWidth + spacing), y, digits[digit << 2], digits[(digit << 2) + 1], digits[(digit << 2) + 2], digits[(digit << 2) + 3], 5, graphics);
            }
        }

    }

    private static int toTileX(int pixel) {
        // Tiles are 22 px square, so pixel 45 maps to tile 2. Integer division truncates toward
        // zero, so -5 maps to tile 0, the same as 5.
        return pixel / 22;
    }

    private static int toTileY(int pixel) {
        return pixel / 22;
    }

    /**
     * 绘制小地图信息
     */
    private void drawMinimap() {
        // The minimap is a 46x46 window at (2, 272), one pixel per tile. minimapScrollX/Y are the scroll
        // offset subtracted from every dot; enemies use the value from the previous call, since it
        // is recomputed further down.
        mapTilesWide = toTileX(viewWidth) * 1;
        mapTilesHigh = toTileY(viewHeight) * 1;
        minimapY = 272;
        minimapX = 2;
        int tilePlayerX = toTileX(player.posX);
        int tilePlayerY = toTileY(player.posY);
        int drawX = tilePlayerX * 1;
        int drawY = tilePlayerY * 1;
        // 绘制敌人
        if (activeSprites.size() != 0) {
            for (int i = 0; i < activeSprites.size(); i++) {
                Unit unit;
                if ((unit = activeSprites.get(i)).active) {
                    int tileX = toTileX(unit.posX);
                    int tileY = toTileY(unit.posY);
                    int dotX = tileX * 1;
                    int dotY = tileY * 1;
                    graphics.setClip(minimapX, minimapY, 46, 46);
                    graphics.setColor(0xff0000);
                    // On level 3, units of types 25 to 50 show only once achieved[1] is set.
                    if ((levelIndex == 3) && (unit.kind >= 25) && (unit.kind <= 50)) {
                        if (achieved[1]) {
                            graphics.fillRect(((dotX - minimapScrollX) - 1) + minimapX, ((dotY - minimapScrollY) + minimapY) - 1, 2, 2);
                        }
                    } else {
                        graphics.fillRect(((dotX - minimapScrollX) - 1) + minimapX, ((dotY - minimapScrollY) + minimapY) - 1, 2, 2);
                    }
                    if ((levelIndex == 5) && (unit.kind == 120)) {
                        drawImageAligned(crateFrames[3], (((dotX - minimapScrollX) - 1) + minimapX) - 4, (((dotY - minimapScrollY) + minimapY) - 1) - 4, 5, graphics);
                    }
                    if ((levelIndex == 3) && (unit.kind == 35)) {
                        drawImageAligned(crateFrames[8], (((dotX - minimapScrollX) - 1) + minimapX) - 4, (((dotY - minimapScrollY) + minimapY) - 1) - 4, 5, graphics);
                    }
                    // Removal comes after the dot is drawn, so a dead unit still shows for this
                    // frame.
                    if (((levelIndex == 3) && (unit.kind == 62)) && ((unit.state == 10) || (unit.health <= 0))) {
                        activeSprites.remove(i);
                        i--;
                    } else if (unit.health <= 0) {
                        activeSprites.remove(i);
                        i--;
                    } else if ((levelIndex == 0) && (unit.kind == 122)) {
                        // Level 0 type 122 units leave the list in state 0 untoggled or state 1
                        // toggled.
                        if (((unit.state == 0) && !unit.showShadow) || ((unit.state == 1) && unit.showShadow)) {
                            activeSprites.remove(i);
                            i--;
                        }
                    }
                } else if (unit.health <= 0) {
                    activeSprites.remove(i);
                    i--;
                }
            }
        }
        // 绘制雷达范围
        if (showMapOutline) {
            // The clip is reset to the whole screen, so the range rectangle is not confined to the
            // minimap window.
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0xff);
            graphics.drawRect(((-minimapScrollX) - 2) + minimapX, ((-minimapScrollY) + minimapY) - 2, mapTilesWide, mapTilesHigh);
        }

        // While aimVisible is set, the scroll offsets stay frozen.
        if (!aimVisible) {
            minimapScrollX = remainingSpace(46, mapTilesWide, drawX);
            minimapScrollY = remainingSpace(46, mapTilesHigh, drawY);
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0xffff);
        graphics.fillRect((drawX - minimapScrollX) + minimapX, (drawY - minimapScrollY) + minimapY, 2, 2);

        if (!aimVisible) {
            minimapScrollX = remainingSpace(46, mapTilesWide, drawX);
            minimapScrollY = remainingSpace(46, mapTilesHigh, drawY);
        }
    }

    /**
     * Per-frame update order. pruneEnemies runs last, so every earlier step still sees units that
     * became hidden this frame.
     */
    private void updateEntities() {
        sortByY(blockList);
        collideHazards();
        updateMonsters();
        updateItems();
        pruneGlows();
        updateRings();
        updateProjectiles();
        collectPickups();
        spawnItems();
        pruneDebris();
        updateChasers();
        pruneEnemies();
    }

    private static void pruneEnemies() {
        if (activeSprites.size() != 0) {
            for (int i = 0; i < activeSprites.size(); i++) {
                Unit unit = activeSprites.get(i);
                // Levels 4 and 6 keep hidden units in the list; on other levels they are dropped.
                if (levelIndex != 4 && !unit.active && levelIndex != 6) {
                    activeSprites.remove(i);
                    i--;
                }
            }
        }
    }

    // 敌人追踪玩家移动的速度修正
    private static int computeStep(int pos, int target, int origin, byte[] steps) {
        // Returns a step that moves pos toward target. With d = pos - target + origin, steps[0]
        // applies above 95, steps[1] above 45, steps[2] above 24 and steps[3] above 8; within 8
        // the result is 0, so the mover stops there. The sign is opposite to d: pos 200, target
        // 100, origin 0 give d = 100 and a result of -steps[0]. steps needs at least four entries.
        int step = 0;
        if (abs((pos - target) + origin) > 95) {
            step = (pos - target) + origin > 0 ? -steps[0] : steps[0];
        } else if (abs((pos - target) + origin) > 45) {
            step = (pos - target) + origin > 0 ? -steps[1] : steps[1];
        } else if (abs((pos - target) + origin) > 24) {
            step = (pos - target) + origin > 0 ? -steps[2] : steps[2];
        } else if (abs((pos - target) + origin) > 8) {
            step = (pos - target) + origin > 0 ? -steps[3] : steps[3];
        }
        return step;
    }

    /**
     * 追踪玩家的物体，接触后对玩家造成伤害
     */
    private void updateChasers() {
        // Chasers close in on the player in distance bands taken from chaserSteps.
        if (bridgeSprite.size() != 0) {
            for (int i = 0; i < bridgeSprite.size(); i++) {
                Unit unit = bridgeSprite.get(i);
                unit.tickCounter++;
                int stepX = computeStep(unit.posX, player.posX, 0, chaserSteps);
                int stepY = computeStep(unit.posY, player.posY, 0, chaserSteps);
                unit.posX += stepX;
                unit.posY += stepY;
                int prevX = player.posX;
                int prevY = player.posY;
                // A chaser within 12 px on both axes snaps onto the player and enters state 1.
                if ((abs(unit.posX - player.posX) <= 12) && (abs(unit.posY - player.posY) <= 12)) {
                    unit.posX = player.posX;
                    unit.posY = player.posY;
                    unit.state = 1;
                }
                // Facing follows the chaser's place relative to the player. Within 8 px on x it
                // gives 2 when above and 0 when below; within 8 px on y, 1 when left and 3 when
                // right; otherwise 4 to 7 for the diagonals.
                if (abs(unit.posX - prevX) <= 8) {
                    if (unit.posY < prevY) {
                        unit.iconIndex = 2;
                    } else {
                        unit.iconIndex = 0;
                    }
                } else if (abs(unit.posY - prevY) <= 8) {
                    if (unit.posX < prevX) {
                        unit.iconIndex = 1;
                    } else {
                        unit.iconIndex = 3;
                    }
                } else if (unit.posX < prevX) {
                    if (unit.posY < prevY) {
                        unit.iconIndex = 5;
                    } else {
                        unit.iconIndex = 4;
                    }
                } else if (unit.posY < prevY) {
                    unit.iconIndex = 6;
                } else {
                    unit.iconIndex = 7;
                }
                // 接触到了
                if (unit.state == 1) {
                    unit.tickCounter++;
                    if (unit.tickCounter >= 2) {
                        spawnGlow(unit.posX, unit.posY, 1);
                        unit.tickCounter = 0;
                        unit.state = 11;
                    }
                }
                // 对玩家造成伤害
                if (unit.state == 11) {
                    // Damage is 15 from level 4 on, 20 below that.
                    if (levelIndex >= 4) {
                        player.health -= 15;
                    } else {
                        player.health -= 20;
                    }
                    bridgeSprite.remove(i);
                    i--;
                }
            }
        }
    }

    /**
     * 九宫格按键小游戏
     */
    private void updateBonusGame() {
        // With keypadActive false the minigame is idle. Each call resets the hit count and frame
        // counter, so the next run starts from the layout setup at keypadTicks 0.
        if (!keypadActive) {
            awaitingConfirm = true;
            phase = 2;
            keypadHits = 0;
            keypadTicks = 0;
            setTimer(fadeAlpha, fadeSpeed);
            return;
        }
        if (keypadTicks == 0) {
            cellPositions = new int[9][2];
            // Cells form a 3x3 grid sized to the space above uiImages[11] and centered
            // horizontally. For a height of 80 the gap is 80, and the centers fall at 40, 120 and
            // 200 on both axes.
            cellPitch = (320 - uiImages[11].getHeight()) / 3;
            for (int i = 0; i < 9; i++) {
                if (i % 3 == 0) {
                    cellPositions[i][0] = (((240 - (3 * cellPitch)) / 2) + (cellPitch / 2));
                } else if (i % 3 == 1) {
                    cellPositions[i][0] = ((((240 - (3 * cellPitch)) / 2) + (cellPitch / 2)) + cellPitch);
                } else if (i % 3 == 2) {
                    cellPositions[i][0] = ((((240 - (3 * cellPitch)) / 2) + (cellPitch / 2)) + (cellPitch * 2));
                }

                if (i < 3) {
                    cellPositions[i][1] = (0 + (cellPitch / 2));
                } else if (i < 6) {
                    cellPositions[i][1] = ((0 + cellPitch) + (cellPitch / 2));
                } else {
                    cellPositions[i][1] = ((0 + (cellPitch * 2)) + (cellPitch / 2));
                }
            }

            bonusPoints = 1;
            book.load("/word/word_tornado.txt", 5, "9",
                    font, 1, 175, 320 - ((320 - uiImages[9].getHeight()) + 24));
            maskX1 = 65;
            maskX2 = 65;
            maskW1 = 171;
            maskW2 = 171;
            awaitingConfirm = false;
            slideSpeed2 = 4;
            panelDropY = 0;
            panelStep = 0;
            pagesDone = false;
            bannerTick = 0;
            resultHoldTicks = 0;
            barHeightProgress = 0;
            barSpeed2 = 0;
        }
        drawImageAligned(uiImages[10], 0, 0, 5, graphics);
        keypadTicks++;
        // Frames 3 to 24 show snow while the dialogue runs, and the cell numbers once pagesDone.
        if ((keypadTicks > 2) && (keypadTicks < 25)) {
            if (!pagesDone) {
                blinkPhase = false;
                drawSnow(graphics, 0, 0, 240, (320 - uiImages[11].getHeight()) + 7);
            } else {
                for (int i = 0; i < 9; i++) {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0, 255, 0);
                    graphics.drawString(String.valueOf(i + 1), cellPositions[i][0], cellPositions[i][1], 0);
                }
            }
        }
        // Countdown banners show on frames 26 to 34 and 36 to 44; frames 25 and 35 show neither.
        if ((keypadTicks > 25) && (keypadTicks < 35)) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0xff0000);
            graphics.drawString("准备", (240 - font.stringWidth("准备")) / 2, ((320 - font.getHeight())
                / 2) - 30, 0);
        }
        if ((keypadTicks > 35) && (keypadTicks < 45)) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0xff0000);
            graphics.drawString("开始!", (240 - font.stringWidth("开始!")) / 2, ((320 - font.getHeight()) / 2) - 30,
                0);
        }
        if (timerSeconds > 0) {
            if ((keypadTicks > 45) && (keypadTicks < 180)) {
                // A random cell lights every 23 frames up to frame 180, every 18 frames up to 360,
                // then every 14, so the pace rises. Nothing lights while timerSeconds is zero.
                if (keypadTicks % 23 == 1) {
                    litCell = randomRange(0, 9);
                    cellLit = true;
                }
            } else if ((keypadTicks > 45) && (keypadTicks < 360)) {
                if (keypadTicks % 18 == 1) {
                    litCell = randomRange(0, 9);
                    cellLit = true;
                }
            } else if ((keypadTicks > 45) && (keypadTicks % 14 == 1)) {
                litCell = randomRange(0, 9);
                cellLit = true;
            }
        } else {
            cellLit = false;
        }
        if (pagesDone) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0, 243, 0);
            for (int i = 0; i < cellPositions.length; i++) {
                drawImageAligned(smapImages[21], cellPositions[i][0], cellPositions[i][1] + 2, 48, graphics);
            }
        }
        // A lit cell stays up for at most 11 frames. Any of the nine mapped keys ends it early:
        // the matching cell adds a hit to keypadHits and starts the hit effect, any other costs 2
        // through subtractTime. Letting it time out costs nothing.
        if (cellLit) {
            litTicks++;
            if (litTicks >= 11) {
                litTicks = 0;
                cellLit = false;
            }
            drawImageAligned(smapImages[1], cellPositions[litCell][0], cellPositions[litCell][1], 48,
                graphics);
            // The cell number blinks, shown only when litTicks mod 6 is 3, 4 or 5.
            if (litTicks % 6 > 2) {
                drawNumber(litCell + 1, cellPositions[litCell][0] - 5, cellPositions[litCell][1], 1, 2);
            }
            // Each key mask below pairs with one cell index, 0 through 8 in order. The number
            // shown on a cell is its index plus one.
            if (isKeyPressed(2)) {
                if (litCell == 0) {
                    keypadHits++;
                    effectActive = true;
                    hitCellX = cellPositions[litCell][0];
                    hitCellY = cellPositions[litCell][1];
                } else {
                    subtractTime(2);
                }
                cellLit = false;
                litTicks = 0;
            } else if (isKeyPressed(16384)) {
                if (litCell == 1) {
                    keypadHits++;
                    effectActive = true;
                    hitCellX = cellPositions[litCell][0];
                    hitCellY = cellPositions[litCell][1];
                } else {
                    subtractTime(2);
                }
                cellLit = false;
                litTicks = 0;
            } else if (isKeyPressed(8)) {
                if (litCell == 2) {
                    keypadHits++;
                    effectActive = true;
                    hitCellX = cellPositions[litCell][0];
                    hitCellY = cellPositions[litCell][1];
                } else {
                    subtractTime(2);
                }
                cellLit = false;
                litTicks = 0;
            } else if (isKeyPressed(32768)) {
                if (litCell == 3) {
                    keypadHits++;
                    effectActive = true;
                    hitCellX = cellPositions[litCell][0];
                    hitCellY = cellPositions[litCell][1];
                } else {
                    subtractTime(2);
                }
                cellLit = false;
                litTicks = 0;
            } else if (isKeyPressed(262144)) {
                if (litCell == 4) {
                    keypadHits++;
                    effectActive = true;
                    hitCellX = cellPositions[litCell][0];
                    hitCellY = cellPositions[litCell][1];
                } else {
                    subtractTime(2);
                }
                cellLit = false;
                litTicks = 0;
            } else if (isKeyPressed(65536)) {
                if (litCell == 5) {
                    keypadHits++;
                    effectActive = true;
                    hitCellX = cellPositions[litCell][0];
                    hitCellY = cellPositions[litCell][1];
                } else {
                    subtractTime(2);
                }
                cellLit = false;
                litTicks = 0;
            } else if (isKeyPressed(128)) {
                if (litCell == 6) {
                    keypadHits++;
                    effectActive = true;
                    hitCellX = cellPositions[litCell][0];
                    hitCellY = cellPositions[litCell][1];
                } else {
                    subtractTime(2);
                }
                cellLit = false;
                litTicks = 0;
            } else if (isKeyPressed(131072)) {
                if (litCell == 7) {
                    keypadHits++;
                    effectActive = true;
                    hitCellX = cellPositions[litCell][0];
                    hitCellY = cellPositions[litCell][1];
                } else {
                    subtractTime(2);
                }
                cellLit = false;
                litTicks = 0;
            } else if (isKeyPressed(512)) {
                if (litCell == 8) {
                    keypadHits++;
                    effectActive = true;
                    hitCellX = cellPositions[litCell][0];
                    hitCellY = cellPositions[litCell][1];
                } else {
                    subtractTime(2);
                }
                cellLit = false;
                litTicks = 0;
            }
        }
        if (keypadTicks < 25) {
            dialogFrames++;
            drawImageAligned(uiImages[9], 0, (320 - uiImages[9].getHeight()) + panelDropY, 5, graphics);
            drawImageAligned(portraitFrames[dialogFrames % 2], 2, ((320 - portraitFrames[0].getHeight()) - 2) + panelDropY, 5,
                graphics);
            // Once pagesDone, the panel slides down faster each frame: energy goes 2, 4, 6..., so
            // barStep goes 2, 6, 12, 20.... It is clamped at the image height plus 2, the exact
            // value the later checks compare against.
            if (pagesDone) {
                if (panelDropY < uiImages[9].getHeight() + 2) {
                    panelStep += 2;
                    panelDropY += panelStep;
                } else {
                    panelDropY = uiImages[9].getHeight() + 2;
                    bonusPoints = 1;
                    actionPressed = true;
                }
            }

            // The rectangles mask the dialogue lines and shrink by 8 px per frame from x 65 and
            // width 171, uncovering the text left to right. The second starts only after the first
            // is used up, about 22 frames each, and 5 more frames pass before the page turns.
            if (!awaitingConfirm) {
                if (maskW1 > 0) {
                    maskX1 += 8;
                    maskW1 -= 8;
                } else if (maskW2 > 0) {
                    maskX2 += 8;
                    maskW2 -= 8;
                }
                if (maskW2 <= 0) {
                    barStep++;
                    if (barStep >= 5) {
                        barStep = 0;
                        bonusPoints++;
                        // Pages run from 1 to book.pageCount. Passing the last clamps there and
                        // sets pagesDone, which ends the dialogue.
                        if (bonusPoints > book.pageCount) {
                            bonusPoints = book.pageCount;
                            pagesDone = true;
                        }
                        maskX1 = 65;
                        maskX2 = 65;
                        maskW1 = 171;
                        maskW2 = 171;
                    }
                }
            } else {
                maskX1 = 65;
                maskX2 = 65;
                maskW1 = 0;
                maskW2 = 0;
            }
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0xffffff);
            // Page text is drawn only while the panel has not started to move.
            if (panelDropY == 0) {
                book.drawPage(graphics, bonusPoints, 65, (320 - uiImages[9].getHeight()) + 24 + panelDropY);
            }
            graphics.setColor(32, 55, 9);
            graphics.fillRect(maskX1, ((320 - uiImages[9].getHeight()) + 24) + panelDropY, maskW1,
                font.getHeight());
            graphics.fillRect(maskX2, (((320 - uiImages[9].getHeight()) + 24) + font.getHeight()) + 2 + panelDropY, maskW2,
                font.getHeight());
            // The first press stops the wipe with both widths at 0; the second press turns the
            // page at once.
            if (isKeyPressed(32)) {
                if (!awaitingConfirm) {
                    awaitingConfirm = true;
                } else {
                    barStep = 0;
                    bonusPoints++;
                    if (bonusPoints > book.pageCount) {
                        bonusPoints = book.pageCount;
                        pagesDone = true;
                    }
                    maskX1 = 65;
                    maskX2 = 65;
                    maskW1 = 171;
                    maskW2 = 171;
                    awaitingConfirm = false;
                }
            }
        }
        // Holding the counter at 5 keeps the minigame in its dialogue phase (counter below 25)
        // until every page has been shown and pagesDone is set. Only then does it count on to the
        // countdown and the lit cells.
        if ((keypadTicks == 5) && (!pagesDone)) {
            keypadTicks = 4;
        }
        if (panelDropY == uiImages[9].getHeight() + 2) {
            drawLevelBar(13 - keypadHits > 0 ? 13 - keypadHits : 0);
        }
        drawHighlight(hitCellX, hitCellY);
        if (panelDropY == uiImages[9].getHeight() + 2) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(80, 183, 0);
            graphics.fillRect(87, (320 - uiImages[11].getHeight()) + 3, 54, 16);
            graphics.setColor(0xffffff);
            graphics.drawRect(87, (320 - uiImages[11].getHeight()) + 3, 54, 16);
            drawTimer(98, (320 - uiImages[11].getHeight()) + 7);
        }
        // The result banner opens only once timerMinutes and timerSeconds are both zero. Its height
        // grows by 6, 8, 10... per frame and is clamped at the font height plus 6.
        if ((timerMinutes == 0) && (timerSeconds == 0)) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(80, 184, 0);
            slideSpeed2 += 2;
            barHeightProgress += slideSpeed2;
            if (barHeightProgress >= font.getHeight() + 6) {
                barHeightProgress = font.getHeight() + 6;
            }
            graphics.fillRect(0, ((320 - barHeightProgress) >> 1) - 30, 240, barHeightProgress);
            if (barHeightProgress == font.getHeight() + 6) {
                graphics.setColor(0xffffff);
                resultHoldTicks++;
                int reward;
                // 13 hits is the winning threshold, worth 30000 to killScore and 20 to
                // stageProgress; otherwise only 3 to stageProgress.
                if (keypadHits >= 13) {
                    graphics.drawString(barSpeed2 == 0 ? "恭喜!" : " 惊讶  +20",
                        (240 - font.stringWidth(barSpeed2 == 0 ? "恭喜!" : " 惊讶  +10")) / 2, ((320 - font.getHeight())
                            / 2) - 30,
                        0);
                    reward = 30000;
                } else {
                    graphics.drawString(barSpeed2 == 0 ? "超时!" : "失败!",
                        (240 - font.stringWidth(barSpeed2 == 0 ? "超时!" : "失败!")) / 2, ((320 - font.getHeight()) / 2) - 30,
                        0);
                    reward = 0;
                }
                // After 14 frames at full height the banner restarts for its second message
                // (barSpeed2 = 1). After the second 14 frames the run ends and the reward is added
                // exactly once. Clearing keypadActive sends the next call to the early reset.
                if (resultHoldTicks >= 14) {
                    resultHoldTicks = 0;
                    slideSpeed2 = 4;
                    barHeightProgress = 0;
                    if (barSpeed2 == 0) {
                        barSpeed2 = 1;
                    } else {
                        barSpeed2 = 0;
                        keypadActive = false;
                        killScore += reward;
                        stageProgress += keypadHits >= 13 ? 20 : 3;
                    }
                }
            }
        }
    }

    /**
     * 命中格子的特效与闪电
     */
    private void drawHighlight(int x, int y) {
        // Plays buttonImages 0 to 8 at the hit cell over nine calls, then clears the attack flags.
        // From attackStage 0, a bolt from (120, 270) is drawn on stages 1, 3, 4 and 7, and again
        // on the last call, where the reset brings the stage back to 1. The bolt uses spriteImages
        // 9 before stage 4, then 10 or 11 by parity.
        if (effectActive) {
            drawImageAligned(buttonImages[effectFrame], x, y, 48, graphics);
            effectFrame++;
            if (effectFrame >= 9) {
                effectFrame = 0;
                effectActive = false;
                attacking = false;
                attackStage = 0;
            }
            attackStage++;
            attackTimer++;
            if ((attackStage > 9) || ((attackStage < 4) && (attackStage % 2 == 1)) || ((attackStage >= 4) && (attackStage <= 9) && (attackStage % 3 == 1))) {
                int frame;
                if (attackStage < 4) {
                    frame = 9;
                } else {
                    frame = 10 + (attackStage % 2);
                }
                // The bolt is split at a point one third of the way from the cell toward (120,
                // 270). For a cell at (40, 40) the steps are 26 and 76 and the point is (66, 116).
                // boltPoints must hold at least four points, since the branch starts at boltPoints[3].
                int dxStep = (abs(120 - x)) / 3;
                int dyStep = (abs(270 - y)) / 3;
                drawPath(120, 270, x, y, player.boltPoints, 0, 9035775, 16514047);
                drawPath(player.boltPoints[3][0], player.boltPoints[3][1], x + (120 > x ? dxStep : -dxStep),
                    y + (270 > y ? dyStep : -dyStep), player.branchPoints, 0, 9035775, 16514047);
                drawPath(x + (120 > x ? dxStep : -dxStep), y + (270 > y ? dyStep : -dyStep),
                    x, y, player.tailPoints, 0, 9035775, 16514047);
                drawImageAligned(spriteImages[frame], x, y, 48, graphics);
            }
        }
    }

    /**
     * 移除状态已结束的对象
     */
    private static void pruneDebris() {
        if (debrisPool.size() != 0) {
            for (int i = 0; i < debrisPool.size(); i++) {
                Unit debris;
                // Debris in state 1 has finished and leaves the pool.
                if ((debris = debrisPool.get(i)).state == 1) {
                    debrisPool.remove(i);
                    i--;
                }
            }
        }
    }

    private void spawnItems() {
        if (spawnPoints.size() != 0) {
            for (int i = 0; i < spawnPoints.size(); i++) {
                Unit item = spawnPoints.get(i);
                switch (levelIndex) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        // The period 60 + 10 * randomRange(1, 4) is drawn anew for every item on
                        // every frame, so spawns come at irregular frames. Levels outside 0 to 6
                        // spawn nothing.
                        if (stageFrames % (60 + (randomRange(1, 4) * 10)) == 0) {
                            spawnAtCell(randomRange(61, 2), item.homeX, item.homeY, false);
                        }
                        break;
                }
            }
        }
    }

    private static void updateEnemyAi(Unit unit) {
        unit.age++;
        // Direction cycles 0, 2, 3, 1, then back to 0. Each case takes its position from
        // projectPoint on a 40x40 box offset 20 px from the player. On switching, the unit jumps
        // onto the player with a new pathStep.
        switch (unit.iconIndex) {
            case 0:
                unit.moveTicks++;
                int[] next = projectPoint(unit.pathStep, player.posX - 20, player.posY + 20, 40, 40, false);
                unit.posX = next[0];
                unit.posY = next[1];
                unit.pathStep = next[2];
                if ((unit.moveTicks > 14) && (unit.pathStep > 12)) {
                    unit.moveTicks = 0;
                    unit.pathStep = 14;
                    unit.iconIndex = 2;
                    unit.posX = player.posX;
                    unit.posY = player.posY;
                    unit.moveTicks = 0;
                }
                break;
            case 1:
                unit.moveTicks++;
                next = projectPoint(unit.pathStep, player.posX + 20, player.posY + 20, 40, 40, true);
                unit.posX = next[0];
                unit.posY = next[1];
                unit.pathStep = next[2];
                if ((unit.moveTicks > 14) && (unit.pathStep > 20)) {
                    unit.moveTicks = 0;
                    unit.pathStep = 12;
                    unit.iconIndex = 0;
                    unit.posX = player.posX;
                    unit.posY = player.posY;
                    unit.moveTicks = 0;
                }
                break;
            case 2:
                unit.moveTicks++;
                next = projectPoint(unit.pathStep, player.posX + 20, player.posY - 20, 40, 40, true);
                unit.posX = next[0];
                unit.posY = next[1];
                unit.pathStep = next[2];
                if ((unit.moveTicks > 14) && (unit.pathStep > 14)) {
                    unit.moveTicks = 0;
                    unit.pathStep = 4;
                    unit.iconIndex = 3;
                    unit.posX = player.posX;
                    unit.posY = player.posY;
                    unit.moveTicks = 0;
                }
                break;
            case 3:
                unit.moveTicks++;
                next = projectPoint(unit.pathStep, player.posX - 20, player.posY - 20, 40, 40, false);
                unit.posX = next[0];
                unit.posY = next[1];
                unit.pathStep = next[2];
                // This leg waits 18 ticks instead of 14.
                if ((unit.moveTicks > 18) && (unit.pathStep > 6)) {
                    unit.moveTicks = 0;
                    unit.pathStep = 20;
                    unit.iconIndex = 1;
                    unit.posX = player.posX;
                    unit.posY = player.posY;
                    unit.moveTicks = 0;
                }
                break;
        }
        // Unless passive, the unit switches to mode 2 on the first on-screen hazard that passes
        // the 40x40 isWithin test, or failing that, the first such block of the listed types. The
        // target goes into attackTarget and the unit's position into returnX/Y.
        if (!unit.passive) {
            if (hazardList.size() != 0) {
                for (int i = 0; i < hazardList.size(); i++) {
                    Unit target;
                    if (isOnScreen((target = hazardList.get(i)).posX, target.posY, target.height, target.width)) {
                        if (isWithin(unit.posX, unit.posY, target.posX, target.posY, 40, 40)) {
                            unit.mode = 2;
                            attackTarget = target;
                            returnX = unit.posX;
                            returnY = unit.posY;
                            return;
                        }
                    }
                }
            }
            if (blockList.size() != 0)  {
                for (int i = 0; i < blockList.size(); i++) {
                    Unit target;
                    if ((((((((((target = blockList.get(i)).kind == 61) || (target.kind == 62)) ||
                            (target.kind == 66)) || (target.kind == 67)) || (target.kind == 68)) ||
                            (target.kind == 50)) || (target.kind == 52)) || (target.kind == 54)) ||
                            (target.kind == 55)) {
                        if (!isOnScreen(target.posX, target.posY, target.height, target.width) ||
                                !isWithin(unit.posX, unit.posY, target.posX, target.posY, 40, 40)) {
                            continue;
                        }
                        unit.mode = 2;
                        attackTarget = target;
                        returnX = unit.posX;
                        returnY = unit.posY;
                        return;
                    }
                }
            }
        }
    }

    /**
     * The step is computed from the player toward the unit and then subtracted, which moves the
     * unit toward the player. Within 10 px on both axes the unit switches to mode 99. deltaX and
     * aimTicks keep the last step.
     */
    private static void updateSlide(Unit unit) {
        deltaX = computeStep(player.posX, unit.posX, 0, slideSteps);
        aimTicks = computeStep(player.posY, unit.posY, 0, slideSteps);
        unit.posX -= deltaX;
        unit.posY -= aimTicks;
        if ((abs(unit.posX - player.posX) <= 10) && (abs(unit.posY - player.posY) <= 10)) {
            unit.mode = 99;
        }
    }

    /**
     * Runs the per-frame step for a pickup in burstList, chosen by mode. Mode 3 steps toward
     * returnX/returnY and drops back to mode 0 on arrival.
     */
    private void moveSprite(Unit unit) {
        switch (unit.mode) {
            case 0:
                updateEnemyAi(unit);
                return;
            case 1:
                updateSlide(unit);
                return;
            case 2:
                attackPlayer(unit, attackTarget);
                return;
            case 3:
                stepTowards(unit, returnX, returnY, 0, slideSteps);
                break;
            default:
                break;
        }
    }

    /**
     * Units in state 11 are left untouched. The step deltas come from computeStep, using the given
     * wave table.
     */
    private static void stepTowards(Unit source, int targetX, int targetY, int afterMode, byte[] wave) {
        if (source.state == 11) {
            return;
        }
        int deltaX = computeStep(source.posX, targetX, 0, wave);
        int deltaY = computeStep(source.posY, targetY, 0, wave);
        source.posX += deltaX;
        source.posY += deltaY;

        // Kind 88 snaps exactly onto the target once it is within 8 px on both axes, so later
        // frames start from that exact point.
        if (source.kind == 88) {
            if (abs(source.posX - targetX) <= 8 && abs(source.posY - targetY) <= 8) {
                source.posX = targetX;
                source.posY = targetY;
                source.mode = afterMode;
            }
        } else {
            // Facing is chosen by tier band: 0-2 gives state 2, 3-5 state 3, 6-8 state 1, and
            // anything else state 0.
            if (source.tier >= 0 && source.tier <= 2) {
                source.state = 2;
            } else if (source.tier >= 3 && source.tier <= 5) {
                source.state = 3;
            } else if (source.tier >= 6 && source.tier <= 8) {
                source.state = 1;
            } else {
                source.state = 0;
            }
            // A per-frame wobble is added from the 8-entry DIRECTIONS table. Because of it, these
            // kinds use the looser 9 px arrival test and are not snapped.
            source.posX += Unit.DIRECTIONS[stageFrames % 8][0];
            source.posY += Unit.DIRECTIONS[stageFrames % 8][1];

            if (abs(source.posX - targetX) <= 9 && abs(source.posY - targetY) <= 9) {
                source.mode = afterMode;
            }
        }
    }

    /**
     * The extra 3 px per axis biases the approach toward +x/+y. On contact (a 12 px box), the unit
     * sits on the target and switches to mode 3. The target is marked draining, loses 12 health,
     * and spawnGlow is called with 9.
     */
    private void attackPlayer(Unit unit, Unit player) {
        int deltaX = computeStep(unit.posX, player.posX, 0, attackSteps);
        int deltaY = computeStep(unit.posY, player.posY, 0, attackSteps);
        unit.posX += deltaX + 3;
        unit.posY += deltaY + 3;
        if (abs(unit.posX - player.posX) <= 12 && abs(unit.posY - player.posY) <= 12) {
            unit.posX = player.posX;
            unit.posY = player.posY;
            unit.mode = 3;
            player.draining = true;
            player.health -= 12;
            spawnGlow(unit.posX, unit.posY, 9);
        }

    }

    private void collectPickups() {
        if (burstList.size() != 0) {
            for (int i = 0; i < burstList.size(); ++i) {
                Unit item = burstList.get(i);
                moveSprite(item);
                // Mode 99 means the item was collected. Variant 0 adds one to ufoCount, capped at 4. Any
                // other variant adds 80 to the player's health, up to healthLimits[levelBarIndex];
                // for example, 950 with a limit of 1000 ends at 1000.
                if (item.mode == 99) {
                    if (item.variant == 0) {
                        ++ufoCount;
                        if (ufoCount > 4) {
                            ufoCount = 4;
                        }
                    } else {
                        player.health += 80;
                        if (player.health >= healthLimits[levelBarIndex]) {
                            player.health = healthLimits[levelBarIndex];
                        }
                    }

                    burstList.remove(i);
                    --i;
                } else if (item.age == 113) {
                    // When age is 113, the item is dropped and the scan ends for this frame.
                    burstList.remove(i);
                    break;
                }
            }
        }

    }

    /**
     * AI runs only for kinds 64, 65 and 70. Every unit still goes through drawHealthBar with 11 as
     * the dead state.
     */
    private void updateProjectiles() {
        if (hazardList.size() != 0) {
            for (int i = 0; i < hazardList.size(); ++i) {
                Unit m = hazardList.get(i);
                if (m.kind == 64 || m.kind == 65 || m.kind == 70) {
                    updateEnemy(m);
                }


                // In state 11, active is cleared before the unit leaves hazardList.
                if (m.state == 11) {
                    if (m.active) {
                        m.active = false;
                    }
                    hazardList.remove(i);
                    --i;
                }
                drawHealthBar(m, 11);
            }
        }

    }

    /**
     * A bar is drawn above hit only when all of these hold: it is not the stage-5 case of an
     * inactive unit with drawOffsetY 5; kind is at least 25 and outside 50..60, except 53; state
     * is not deadState; and the unit is draining, has showBar set, or has the aim point within half its
     * width and height. Nothing is drawn while aimVisible is set.
     */
    private void drawHealthBar(Unit hit, int deadState) {
        if (levelIndex != 5 || hit.drawOffsetY != 5 || hit.active) {
            if (hit.kind >= 25) {
                if (hit.kind < 50 || hit.kind > 60 || hit.kind == 53) {
                    if (hit.state != deadState
                            && (hit.draining || hit.showBar || isWithin(hit.posX, hit.posY, aimX, aimY, hit.width >> 1, hit.height >> 1))) {
                        if (!aimVisible) {
                            // The clip is reset to the full 240x320 screen so an earlier clip
                            // cannot cut the bar.
                            graphics.setClip(0, 0, 240, 320);
                            graphics.setColor(4028618);
                            // The outline width is maxHealth[kind], centred on the unit. The fill
                            // width is health, so health is measured in pixels against that width.
                            // The bar sits height/3 above posY, in world coordinates minus the
                            // camera.
                            graphics.drawRect(hit.posX - cameraX - Unit.maxHealth[hit.kind] / 2, hit.posY - cameraY - hit.height / 3, Unit.maxHealth[hit.kind], 3);
                            graphics.setColor(30, 176, 244);
                            graphics.fillRect(hit.posX - cameraX - Unit.maxHealth[hit.kind] / 2, hit.posY - cameraY - hit.height / 3, hit.health, 3);
                            return;
                        }
                    } else {
                        // If the visibility test fails, showBar is cleared, so the bar stays off
                        // until something sets it again.
                        hit.showBar = false;
                    }
                }
            }
        }
    }

    private void updateEnemy(Unit unit) {
        switch (unit.mode) {
            case 0:
                // The unit's own position is passed as the centre, so each call is a relative
                // step. The sin/cos offset is added to where the unit already is, and it drifts
                // instead of circling a fixed point.
                updateFlyer(unit, unit.posX, unit.posY);
                return;
            case 1:
                orbitPlayer(unit);
                return;
            case 2:
                updateShooter(unit);
                return;
            case 3:
            case 4:
            case 5:
            case 6:
                alignWithPlayer(unit);
            default:
        }
    }

    /**
     * State 1 freezes the unit. Modes 3 and 5 sidestep vertically, and modes 4 and 6 horizontally,
     * moving 10 px per frame away from the player's line until 12 px clear, then return to mode 0.
     * Each mode sets its own facing (5, 6, 4, 7).
     */
    private static void alignWithPlayer(Unit unit) {
        if (unit.state == 1) {
            return;
        }
        if (unit.mode == 3) {
            unit.state = 5;
            if (abs(unit.posY - player.posY) < 12) {
                unit.posY += unit.posY > player.posY ? -10 : 10;
                return;
            }

            unit.mode = 0;
        } else if (unit.mode == 4) {
            unit.state = 6;
            if (abs(unit.posX - player.posX) < 12) {
                unit.posX += unit.posX > player.posX ? -10 : 10;
                return;
            }

            unit.mode = 0;
        } else if (unit.mode == 5) {
            unit.state = 4;
            if (abs(unit.posY - player.posY) < 12) {
                unit.posY += unit.posY > player.posY ? -10 : 10;
                return;
            }

            unit.mode = 0;
        } else if (unit.mode == 6) {
            unit.state = 7;
            if (abs(unit.posX - player.posX) < 12) {
                unit.posX += unit.posX > player.posX ? -10 : 10;
                return;
            }

            unit.mode = 0;
        }

    }

    /**
     * tier must be a valid index into orbitOffsets. The unit heads for the player's position plus that
     * offset and becomes a shooter (mode 2) when it arrives.
     */
    private void orbitPlayer(Unit unit) {
        int baseX = 0;
        int baseY = 0;
        short[] entry = orbitOffsets[unit.tier];
        short offsetX = entry[0];
        short offsetY = entry[1];
        int targetX = player.posX + offsetX;
        int targetY = player.posY + offsetY;
        stepTowards(unit, targetX, targetY, 2, orbitSteps);
    }

    /**
     * Kinds other than 64 trace an ellipse 20 px wide and 10 px tall around the player plus their
     * orbitOffsets offset. They advance one table step per call, so the path repeats every 37 calls.
     */
    private void updateShooter(Unit unit) {
        int centerY = 0;
        int centerX = 0;
        if (unit.kind != 64) {
            unit.radiusX = 20;
            unit.radiusY = 10;
            short[] entry = orbitOffsets[unit.tier];
            short offsetX = entry[0];
            short offsetY = entry[1];
            ++unit.orbitStep;
            // The anchor point must lie in one of the two triangles built from the view size.
            // Otherwise the unit returns to mode 1 with a random tier and does not move this
            // frame.
            if (pointInTriangle(0, viewWidth / 2, viewWidth, viewHeight / 2, viewWidth / 2, viewHeight, unit.posX + offsetX, unit.posY + offsetY)) {
                ;
            } else if (pointInTriangle(0, viewWidth / 2, viewWidth, viewHeight / 2, viewWidth / 2, 0, unit.posX + offsetX, unit.posY + offsetY)) {
                ;
            } else {
                unit.mode = 1;
                unit.tier = (byte) randomRange(0, 11);
                return;
            }


            unit.posX = player.posX + offsetX + 1 * unit.radiusX * sinTable[unit.orbitStep % 37] / 1024;
            unit.posY = player.posY + offsetY + 1 * unit.radiusY * cosTable[unit.orbitStep % 37] / 1024;
        } else {
            centerX = player.posX;
            centerY = player.posY;
            updateOrbiter(unit, centerX, centerY, true);
        }

        // unitWidth serves as a fire timer here. For kind 65 it fires on reaching 148 and is reset
        // to 0, so attacks come every 148 calls. Other kinds fire at 48.
        ++unit.unitWidth;
        if (unit.kind == 65) {
            if (unit.unitWidth % 150 == 148) {
                int attackType = randomRange(0, 3);
                // Stage 2 always uses attack type 2, which places a kind 68 block.
                if (levelIndex == 2) {
                    attackType = 2;
                }

                int animBase;
                // animBase comes from tier bands of three: below 3 gives 27, below 6 gives 0,
                // below 9 gives 9, and anything higher gives 18.
                if (unit.tier < 3) {
                    animBase = 27;
                } else if (unit.tier < 6) {
                    animBase = 0;
                } else if (unit.tier < 9) {
                    animBase = 9;
                } else {
                    animBase = 18;
                }

                unit.unitWidth = 0;
                if (attackType == 0) {
                    spawnInto(64, unit.posX, unit.posY, animBase, hazardList);
                } else {
                    int tileX = Unit.screenXFromTile(unit.posX, unit.posY);
                    int tileY = Unit.screenYFromTile(unit.posX, unit.posY);
                    // A block is placed only on an in-map tile whose collisionLayer entry is 0.
                    if (isTileFree(tileX, tileY)) {
                        int spawnKind;
                        if (attackType == 1) {
                            spawnKind = 66;
                        } else {
                            spawnKind = 68;
                        }

                        spawnInto(spawnKind, unit.posX, unit.posY, animBase, blockList);
                    }
                }
            }
        } else if (unit.unitWidth % 50 == 48) {
            unit.unitWidth = 0;
            spawnSprite(100, unit.posX, unit.posY, bridgeSprite);
        }

    }

    /**
     * Both axes are checked against mapWidth, so the map is treated as square. tileX is the major
     * index (tileX * mapWidth + tileY). Off-map tiles count as occupied.
     */
    private static boolean isTileFree(int tileX, int tileY) {
        if (tileX > -1 && tileX < mapWidth) {
            if (tileY > -1 && tileY < mapWidth) {
                return collisionLayer[tileX * mapWidth + tileY] == 0;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * The position is assigned after place so the unit ends exactly at (x, y).
     */
    private static void spawnSprite(int kind, int x, int y, SpriteList container) {
        Unit u = new Unit();
        u.place(kind, x, y);
        u.posX = x;
        u.posY = y;
        container.add(u);
    }

    /**
     * Moves the unit on a circle of radius 3 * 30 = 90 px around (rx, ry); a cos entry of 1024
     * puts it 90 px right of rx. Units in state 11 stay where they are.
     */
    private void updateOrbiter(Unit source, int rx, int ry, boolean mirrored) {
        if (source.state == 11) {
            return;
        }
        source.radiusX = 30;
        source.radiusY = 30;
        ++source.pathStep;
        source.posX = rx + 3 * source.radiusX * sinTable[(source.pathStep + 0) % 37] / 1024;
        source.posY = ry + 3 * source.radiusY * cosTable[(source.pathStep + 0) % 37] / 1024;

        if (source.kind == 64) {
            // Only kind 64 wraps pathStep. Index 36 is used once, then the count restarts at 0,
            // which keeps it inside the 37-entry tables.
            if (source.pathStep >= 36) {
                source.pathStep = 0;
            }

            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(16711680);
            // Facing follows the angle step, split into eight bands of four to five steps each.
            if (source.pathStep >= 0 && source.pathStep <= 2) {
                source.state = 4;
            } else if (source.pathStep >= 3 && source.pathStep <= 6) {
                source.state = 2;
            } else if (source.pathStep >= 7 && source.pathStep <= 11) {
                source.state = 6;
            } else if (source.pathStep >= 12 && source.pathStep <= 15) {
                source.state = 1;
            } else if (source.pathStep >= 16 && source.pathStep <= 20) {
                source.state = 5;
            } else if (source.pathStep >= 21 && source.pathStep <= 24) {
                source.state = 0;
            } else if (source.pathStep >= 25 && source.pathStep <= 28) {
                source.state = 7;
            } else if (source.pathStep >= 29 && source.pathStep <= 33) {
                source.state = 3;
            } else if (source.pathStep >= 34 && source.pathStep <= 36) {
                source.state = 4;
            }

            // Mirroring remaps the facings: 5→7, 4→6, 6→5, 7→4, 1→0, 2→1, 3→2, 0→3.
            if (mirrored) {
                if (source.state == 5) {
                    source.state = 7;
                } else if (source.state == 4) {
                    source.state = 6;
                } else if (source.state == 6) {
                    source.state = 5;
                } else if (source.state == 7) {
                    source.state = 4;
                } else if (source.state == 1) {
                    source.state = 0;
                } else if (source.state != 2) {
                    if (source.state == 3) {
                        source.state = 2;
                    } else if (source.state == 0) {
                        source.state = 3;
                    }
                } else {
                    source.state = 1;
                }
            }
        }

    }

    /**
     * Kind 64 moves 5 px per axis per table step; other kinds move 4 px horizontally and 2 px
     * vertically.
     */
    private void updateFlyer(Unit unit, int px, int py) {
        if (unit.kind != 64) {
            unit.radiusX = 4;
            unit.radiusY = 2;
        } else {
            unit.radiusX = 5;
            unit.radiusY = 5;
        }

        // The angle advances only every fourth frame.
        if (stageFrames % 4 == 0) {
            ++unit.pathStep;
        }

        unit.posX = px + 1 * unit.radiusX * sinTable[unit.pathStep % 37] / 1024;
        unit.posY = py + 1 * unit.radiusY * cosTable[unit.pathStep % 37] / 1024;
        if (unit.kind == 64) {
            if (unit.pathStep >= 36) {
                unit.pathStep = 0;
            }

            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(16711680);
            if (unit.pathStep >= 0 && unit.pathStep <= 2) {
                unit.state = 4;
            } else if (unit.pathStep >= 3 && unit.pathStep <= 6) {
                unit.state = 2;
            } else if (unit.pathStep >= 7 && unit.pathStep <= 11) {
                unit.state = 6;
            } else if (unit.pathStep >= 12 && unit.pathStep <= 15) {
                unit.state = 1;
            } else if (unit.pathStep >= 16 && unit.pathStep <= 20) {
                unit.state = 5;
            } else if (unit.pathStep >= 21 && unit.pathStep <= 24) {
                unit.state = 0;
            } else if (unit.pathStep >= 25 && unit.pathStep <= 28) {
                unit.state = 7;
            } else if (unit.pathStep >= 29 && unit.pathStep <= 33) {
                unit.state = 3;
            } else if (unit.pathStep >= 34 && unit.pathStep <= 36) {
                unit.state = 4;
            }
        }

        // Mode 2 units skip the view and proximity checks.
        if (unit.mode == 2) {
            return;
        }
        if (pointInTriangle(0, viewWidth / 2, viewWidth, viewHeight / 2, viewWidth / 2, viewHeight, unit.posX, unit.posY)) {
            ;
        } else if (pointInTriangle(0, viewWidth / 2, viewWidth, viewHeight / 2, viewWidth / 2, 0, unit.posX, unit.posY)) {
            ;
        } else {
            unit.mode = 1;
            unit.tier = (byte) randomRange(0, 11);
            return;
        }

        // Within 60 px of the player on both axes, the unit switches to orbiting (mode 1). Its
        // tier is chosen by quadrant: right-below 9, right-above 3, left-below 6, left-above 0,
        // each plus randomRange(0, 3).
        if (isWithin(unit.posX, unit.posY, player.posX, player.posY, 60, 60)) {
            unit.mode = 1;
            if (unit.posX > player.posX) {
                if (unit.posY > player.posY) {
                    unit.tier = (byte) (9 + randomRange(0, 3));
                } else {
                    unit.tier = (byte) (3 + randomRange(0, 3));
                }
            } else if (unit.posY > player.posY) {
                unit.tier = (byte) (6 + randomRange(0, 3));
            } else {
                unit.tier = (byte) (0 + randomRange(0, 3));
            }

            // pathStep is reseeded by tier band: 0-2 gives 24, 3-5 gives 14, 6-8 gives 32, and
            // anything else gives 5.
            if (unit.tier >= 0 && unit.tier <= 2) {
                unit.pathStep = 24;
            } else if (unit.tier >= 3 && unit.tier <= 5) {
                unit.pathStep = 14;
            } else if (unit.tier >= 6 && unit.tier <= 8) {
                unit.pathStep = 32;
            } else {
                unit.pathStep = 5;
            }
        }
    }

    /**
     * Mode 7 shows the icon for 12 ticks, counted in reserved. After that, states 2 and 3 become 0
     * and 1, shifted 18 px right, and the unit walks again in mode 0 at speed 3.
     */
    private void updateState(Unit unit) {
        switch (unit.mode) {
            case 0:
                updateWalker(unit);
                return;
            case 1:
            default:
                break;
            case 7:
                ++unit.reserved;
                if (unit.reserved <= 12) {
                    unit.showIcon = true;
                    return;
                }

                unit.showIcon = false;
                if (unit.state == 2) {
                    unit.state = 0;
                    unit.posX += 18;
                }

                if (unit.state == 3) {
                    unit.state = 1;
                    unit.posX += 18;
                }

                unit.mode = 0;
                unit.moveSpeed = 3;
        }

    }

    /**
     * The row comes from screenXFromTile and the column from screenYFromTile. pixelDeltaX takes
     * the column first.
     */
    private static int tileCenterX(int x, int y) {
        int tileRow = Unit.screenXFromTile(x, y);
        int tileColumn = Unit.screenYFromTile(x, y);
        return Unit.pixelDeltaX(tileColumn, tileRow) + tileOffsetX;
    }

    private static int tileCenterY(int x, int y) {
        int tileRow = Unit.screenXFromTile(x, y);
        int tileColumn = Unit.screenYFromTile(x, y);
        return Unit.pixelDeltaY(tileColumn, tileRow) + tileOffsetY;
    }

    /**
     * Returns the column of the next tile in the given direction. Direction 0 is one column left,
     * 2 is one column right, and 1 and 3 keep the same column. Any other value counts as one
     * column right.
     */
    private static int neighbourX(int direction, int x, int y) {
        int tileColumn = Unit.screenYFromTile(x, y);
        if (direction != 1 && direction != 3) {
            return direction == 0 ? tileColumn - 1 : tileColumn + 1;
        } else {
            return tileColumn;
        }
    }

    /**
     * Returns the row of the next tile. Direction 1 is one row up, 3 is one row down, and 0 and 2
     * keep the same row. Any other value counts as one row down.
     */
    private static int neighbourY(int direction, int x, int y) {
        int tileRow = Unit.screenXFromTile(x, y);
        if (direction != 0 && direction != 2) {
            return direction == 1 ? tileRow - 1 : tileRow + 1;
        } else {
            return tileRow;
        }
    }

    // Moves a walker across the tile map, following the slope tiles it stands on
    private void updateWalker(Unit unit) {
        int nextTileX = 0;
        int nextTileY = 0;
        int proj1 = 0;
        int proj2 = 0;
        // The look-ahead offset is 12 px along the diagonal of the walking direction, using the
        // same signs as moveInDirection. States above 3 look at the unit's own spot.
        switch (unit.state) {
            case 0:
                proj1 = -12;
                proj2 = -12;
                break;
            case 1:
                proj1 = 12;
                proj2 = -12;
                break;
            case 2:
                proj1 = 12;
                proj2 = 12;
                break;
            case 3:
                proj1 = -12;
                proj2 = 12;
        }

        nextTileX = neighbourX(unit.state, unit.posX, unit.posY);
        nextTileY = neighbourY(unit.state, unit.posX, unit.posY);
        // A neighbour tile outside the map puts the walker in state 10 instead of moving it.
        if (nextTileX > -1 && nextTileX < mapWidth) {
            if (nextTileY > -1 && nextTileY < mapWidth) {
                if (levelIndex == 3) {
                    // On stage 3, an in-combat walker enters mode 7 when its next tile is (15, 15)
                    // and it is heading in state 2 or 3.
                    if (unit.inCombat && nextTileX == 15 && nextTileY == 15) {
                        if (unit.state == 3) {
                            unit.mode = 7;
                        }

                        if (unit.state == 2) {
                            unit.mode = 7;
                        }
                    }
                }

                int aheadX = Unit.screenYFromTile(unit.posX + proj1, unit.posY + proj2);
                int aheadY = Unit.screenXFromTile(unit.posX + proj1, unit.posY + proj2);
                // The walker only advances when the next tile's code is 9 to 20 or 38, or when the
                // tile 12 px ahead is 38. On any other tile it stays in place.
                if (overlayLayer[nextTileY * mapWidth + nextTileX] > 8 && overlayLayer[nextTileY * mapWidth + nextTileX] < 21 || overlayLayer[nextTileY * mapWidth + nextTileX] == 38 || overlayLayer[aheadY * mapWidth + aheadX] == 38) {
                    moveInDirection(unit, unit.state, unit.moveSpeed);
                }

                // Each slope block reads the current tile again, because an earlier block may
                // already have moved the unit. Codes come in pairs (11/17, 9/15, 18/12, 16/10).
                // States 4 to 7 are turning states, and stateTicks counts their ticks.
                if (overlayLayer[Unit.screenXFromTile(unit.posX, unit.posY) * mapWidth + Unit.screenYFromTile(unit.posX, unit.posY)] == 11 || overlayLayer[Unit.screenXFromTile(unit.posX, unit.posY) * mapWidth + Unit.screenYFromTile(unit.posX, unit.posY)] == 17) {
                    switch (unit.state) {
                        case 2:
                        case 4:
                            // This turn takes 8 ticks: seven ticks in state 4 at +3 px, then a
                            // final +8 px. The unit ends 29 px further right, in state 1.
                            if (unit.posX < tileCenterX(unit.posX, unit.posY) - 15) {
                                moveInDirection(unit, unit.state, 2);
                            } else {
                                ++unit.stateTicks;
                                if (unit.stateTicks <= 7) {
                                    unit.state = 4;
                                    unit.posX += 3;
                                } else {
                                    unit.posX += 8;
                                    unit.state = 1;
                                    unit.stateTicks = 0;
                                }
                            }
                            break;
                        case 3:
                        case 5:
                            // Four ticks in state 5 at -2 px each, then state 0 on the fifth tick,
                            // 8 px left in total.
                            ++unit.stateTicks;
                            if (unit.stateTicks <= 4) {
                                unit.state = 5;
                                unit.posX -= 2;
                            } else {
                                unit.state = 0;
                                unit.stateTicks = 0;
                            }
                    }
                }

                if (overlayLayer[Unit.screenXFromTile(unit.posX, unit.posY) * mapWidth + Unit.screenYFromTile(unit.posX, unit.posY)] == 9 || overlayLayer[Unit.screenXFromTile(unit.posX, unit.posY) * mapWidth + Unit.screenYFromTile(unit.posX, unit.posY)] == 15) {
                    switch (unit.state) {
                        case 0:
                        case 5:
                            if (unit.posX > tileCenterX(unit.posX, unit.posY) - 10) {
                                unit.state = 5;
                                unit.posX -= 3;
                            } else {
                                unit.state = 3;
                            }
                            break;
                        case 1:
                        case 4:
                            if (unit.posY > tileCenterY(unit.posX, unit.posY) + 10) {
                                moveInDirection(unit, unit.state, 2);
                            } else {
                                ++unit.stateTicks;
                                if (unit.stateTicks <= 1) {
                                    unit.state = 4;
                                } else {
                                    unit.state = 2;
                                    unit.stateTicks = 0;
                                }
                            }
                    }
                }

                if (overlayLayer[Unit.screenXFromTile(unit.posX, unit.posY) * mapWidth + Unit.screenYFromTile(unit.posX, unit.posY)] == 18 || overlayLayer[Unit.screenXFromTile(unit.posX, unit.posY) * mapWidth + Unit.screenYFromTile(unit.posX, unit.posY)] == 12) {
                    switch (unit.state) {
                        case 0:
                        case 7:
                            if (unit.posY > tileCenterY(unit.posX, unit.posY) - 4) {
                                unit.state = 7;
                                unit.posY -= 2;
                            } else {
                                unit.state = 1;
                            }
                            break;
                        case 3:
                        case 6:
                            if (unit.posY < tileCenterY(unit.posX, unit.posY) + 4) {
                                unit.state = 6;
                                unit.posY += 3;
                            } else {
                                ++unit.stateTicks;
                                if (unit.stateTicks <= 4) {
                                    unit.posY += 2;
                                } else {
                                    unit.state = 2;
                                    unit.stateTicks = 0;
                                }
                            }
                    }
                }

                if (overlayLayer[Unit.screenXFromTile(unit.posX, unit.posY) * mapWidth + Unit.screenYFromTile(unit.posX, unit.posY)] == 16 || overlayLayer[Unit.screenXFromTile(unit.posX, unit.posY) * mapWidth + Unit.screenYFromTile(unit.posX, unit.posY)] == 10) {
                    switch (unit.state) {
                        case 1:
                        case 7:
                            if (unit.posY > tileCenterY(unit.posX, unit.posY) - 8) {
                                unit.state = 7;
                                unit.posY -= 2;
                            } else {
                                ++unit.stateTicks;
                                if (unit.stateTicks <= 3) {
                                    unit.posY -= 2;
                                } else {
                                    unit.state = 0;
                                    unit.stateTicks = 0;
                                }
                            }
                            break;
                        case 2:
                        case 6:
                            if (unit.posY < tileCenterY(unit.posX, unit.posY)) {
                                unit.state = 6;
                                unit.posY += 2;
                            } else {
                                unit.posX += 4;
                                unit.state = 3;
                            }
                    }
                }

            } else {
                unit.state = 10;
            }
        } else {
            unit.state = 10;
        }
    }

    /**
     * States 0 to 3 are the four diagonals, each moving speed px on both axes. Any other direction
     * leaves the unit in place.
     */
    private static void moveInDirection(Unit unit, int direction, int speed) {
        switch (direction) {
            case 0:
                unit.posX -= speed;
                unit.posY -= speed;
                break;
            case 1:
                unit.posX += speed;
                unit.posY -= speed;
                break;
            case 2:
                unit.posX += speed;
                unit.posY += speed;
                break;
            case 3:
                unit.posX -= speed;
                unit.posY += speed;
        }

    }

    /**
     * The unit must stay within 80 px horizontally and 70 px vertically of the player for 24
     * consecutive calls before switching to mode 1. Leaving that box resets the count, and a
     * spawned boss cancels it.
     */
    private void checkAggro(Unit unit) {
        if (bossSpawned) {
            unit.mode = 0;
            unit.spriteFrame = 0;
            unit.charging = false;
            return;
        }
        if (!bossSpawned && abs(unit.posX - player.posX) <= 80 && abs(unit.posY - player.posY) <= 70) {
            unit.charging = true;
            ++unit.spriteFrame;
            if (unit.spriteFrame >= 24) {
                unit.spriteFrame = 0;
                unit.charging = false;
                unit.mode = 1;
            }
        } else {
            unit.spriteFrame = 0;
            unit.charging = false;
        }

    }

    /**
     * The path's start is raised 28 px for every kind except 66. The path is drawn in three parts:
     * unit to player; boltPoints[3] to a point one third of the gap back from the player toward the
     * unit; and that point to the player. For example, a unit at world x 300 and a player at 120
     * put the bend at 180, before the camera offset. Setting aimVisible hides the health bars.
     */
    private void drawAimMarker(Unit unit) {
        if (bossSpawned) {
            unit.mode = 0;
            unit.charging = false;
            return;
        }
        int fromX = unit.posX;
        int fromY = unit.posY;
        if (unit.kind != 66) {
            fromY -= 28;
        }

        int toX = player.posX;
        int toY = player.posY;
        int thirdX = abs(fromX - toX) / 3;
        int thirdY = abs(fromY - toY) / 3;
        drawPath(fromX - cameraX, fromY - cameraY, toX - cameraX, toY - cameraY, unit.boltPoints, 0, 13160317, 16777215);
        drawPath(unit.boltPoints[3][0], unit.boltPoints[3][1], toX - cameraX + (fromX > toX ? thirdX : -thirdX), toY - cameraY + (fromY > toY ? thirdY : -thirdY), unit.branchPoints, 0, 13160317, 16777215);
        drawPath(toX - cameraX + (fromX > toX ? thirdX : -thirdX), toY - cameraY + (fromY > toY ? thirdY : -thirdY), toX - cameraX, toY - cameraY, unit.tailPoints, 0, 13160317, 16777215);
        drawImageAligned(spriteImages[markerFrame], toX - cameraX, toY - cameraY, 48, graphics);
        player.state = 0;
        aimVisible = true;
    }

    private void updateAlertState(Unit unit) {
        switch (unit.mode) {
            case 0:
                checkAggro(unit);
                return;
            case 1:
                drawAimMarker(unit);
            default:
        }
    }

    /**
     * Mode 3 waits until the player is inside the 80 by 70 box, then resumes in mode 1 with
     * iconIndex and aiState reset.
     */
    private void updateCaughtState(Unit unit) {
        switch (unit.mode) {
            case 0:
                wander(unit);
                return;
            case 1:
                chasePlayer(unit);
                return;
            case 2:
                drawAimMarker(unit);
                return;
            case 3:
                if (!bossSpawned && abs(unit.posX - player.posX) <= 80 && abs(unit.posY - player.posY) <= 70) {
                    unit.mode = 1;
                    unit.iconIndex = 0;
                    unit.aiState = 0;
                }
            default:
        }
    }

    private void chasePlayer(Unit aiNpcUnit) {
        if (!bossSpawned && abs(aiNpcUnit.posX - player.posX) <= 80 && (abs(aiNpcUnit.posY - player.posY) <= 70)) {
            aiNpcUnit.charging = true;
            aiNpcUnit.spriteFrame++;
            // Picks the diagonal that points at the player. Example: NPC right of and above the
            // player gives variant 3, which fires at (-13, +13).
            if (aiNpcUnit.kind == 68) {
                if (aiNpcUnit.posX > player.posX) {
                    if (aiNpcUnit.posY < player.posY) {
                        aiNpcUnit.variant = 3;
                    } else {
                        aiNpcUnit.variant = 0;
                    }
                } else {
                    if (aiNpcUnit.posY < player.posY) {
                        aiNpcUnit.variant = 2;
                    } else {
                        aiNpcUnit.variant = 1;
                    }
                }
            }
            // Attacks every 24 frames while the player stays within 80 by 70 pixels. Kind 68
            // shoots; other kinds switch to mode 2.
            if (aiNpcUnit.spriteFrame >= 24) {
                aiNpcUnit.spriteFrame = 0;
                aiNpcUnit.charging = false;
                if (aiNpcUnit.kind == 68) {
                    int l_dirX = 0;
                    int l_dirY = 0;
                    switch (aiNpcUnit.variant) {
                        case 0:
                            l_dirX = -13;
                            l_dirY = -13;
                            break;
                        case 1:
                            l_dirX = 13;
                            l_dirY = -13;
                            break;
                        case 2:
                            l_dirX = 13;
                            l_dirY = 13;
                            break;
                        case 3:
                            l_dirX = -13;
                            l_dirY = 13;
                            break;
                    }
                    spawnSprite(100, aiNpcUnit.posX + aiNpcUnit.offsetX + l_dirX, aiNpcUnit.posY + aiNpcUnit.offsetY + l_dirY, bridgeSprite);
                } else {
                    aiNpcUnit.mode = 2;
                }
            }
        } else {
            // Out of range or during bossSpawned, the charge is lost and the NPC goes back to
            // wandering.
            aiNpcUnit.spriteFrame = 0;
            aiNpcUnit.charging = false;
            aiNpcUnit.mode = 0;
        }
    }

    private void wander(Unit aiNpcUnit) {
        int tileRow = Unit.screenYFromTile(aiNpcUnit.posX, aiNpcUnit.posY);
        int tileCol = Unit.screenXFromTile(aiNpcUnit.posX, aiNpcUnit.posY);
        int deltaX = Unit.pixelDeltaX(tileRow, tileCol) + tileOffsetX;
        int deltaY = Unit.pixelDeltaY(tileRow, tileCol) + tileOffsetY;
        aiNpcUnit.aiState++;
        if (aiNpcUnit.aiState == 1) {
            // On the first tick, a random extra wait is added to the 80-tick minimum before a
            // turn.
            aiNpcUnit.iconIndex = randomRange(0, 72);
        }
        // Turns happen only within 2 pixels of the tile's anchor point, so the position snap on a
        // turn is small.
        if (abs(deltaX - aiNpcUnit.posX) <= 2 && abs(deltaY - aiNpcUnit.posY) <= 2 && aiNpcUnit.aiState >= 80 + aiNpcUnit.iconIndex) {
            aiNpcUnit.iconIndex = 0;
            aiNpcUnit.aiState = 0;
            int lastState = aiNpcUnit.state;
            // Up to 9 draws for a different direction. If every draw repeats the old one, the
            // direction is kept and no snap happens.
            for (int idx3 = 0; idx3 <= 8; idx3++) {
                aiNpcUnit.state = randomRange(0, 4);
                if (aiNpcUnit.state != lastState) {
                    aiNpcUnit.posX = Unit.pixelDeltaX(tileRow, tileCol) + tileOffsetX;
                    aiNpcUnit.posY = Unit.pixelDeltaY(tileRow, tileCol) + tileOffsetY;
                    break;
                }
            }
        }
        // When blocked ahead, the NPC picks a new direction the same way, and it does not step
        // this tick.
        if (!canMove(aiNpcUnit)) {
            int l_last = aiNpcUnit.state;
            for (int idx5 = 0; idx5 <= 8; idx5++) {
                aiNpcUnit.state = randomRange(0, 4);
                if (aiNpcUnit.state != l_last) {
                    aiNpcUnit.posX = Unit.pixelDeltaX(tileRow, tileCol) + tileOffsetX;
                    aiNpcUnit.posY = Unit.pixelDeltaY(tileRow, tileCol) + tileOffsetY;
                    break;
                }
            }
        } else {
            moveStep(aiNpcUnit);
        }
        if (!bossSpawned && abs(aiNpcUnit.posX - player.posX) <= 80 && (abs(aiNpcUnit.posY - player.posY) <= 70)) {
            aiNpcUnit.mode = 1;
            aiNpcUnit.iconIndex = 0;
            aiNpcUnit.aiState = 0;
        }
        // Kind 68 faces the way it walks, using the same 0 to 3 diagonals as the shot offsets.
        if (aiNpcUnit.kind == 68) {
            aiNpcUnit.variant = aiNpcUnit.state;
        }
    }

    /**
     * States 0 to 3 step one pixel diagonally: up-left, up-right, down-right, down-left. Any other
     * state stands still.
     */
    private static void moveStep(Unit aiNpcUnit) {
        if (aiNpcUnit.state == 0) {
            aiNpcUnit.posX--;
            aiNpcUnit.posY--;
            return;
        } else if (aiNpcUnit.state == 1) {
            aiNpcUnit.posX++;
            aiNpcUnit.posY--;
            return;
        } else if (aiNpcUnit.state == 2) {
            aiNpcUnit.posX++;
            aiNpcUnit.posY++;
            return;
        } else if (aiNpcUnit.state == 3) {
            aiNpcUnit.posX--;
            aiNpcUnit.posY++;
            return;
        }
    }

    /**
     * Probes probeDistance pixels ahead along the current diagonal. A state outside 0 to 3 probes the
     * unit's own position.
     */
    private static boolean canMove(Unit aiNpcUnit) {
        int dx = 0;
        int dy = 0;
        if (aiNpcUnit.state == 0) {
            dx = -probeDistance;
            dy = -probeDistance;
        } else if (aiNpcUnit.state == 1) {
            dx = probeDistance;
            dy = -probeDistance;
        } else if (aiNpcUnit.state == 2) {
            dx = probeDistance;
            dy = probeDistance;
        } else if (aiNpcUnit.state == 3) {
            dx = -probeDistance;
            dy = probeDistance;
        }
        int l_botX = neighbourX(aiNpcUnit.state, aiNpcUnit.posX + dx, aiNpcUnit.posY + dy);
        int l_botY = neighbourY(aiNpcUnit.state, aiNpcUnit.posX + dx, aiNpcUnit.posY + dy);
        // mapWidth bounds both axes, so the map is treated as square.
        if (l_botX <= -1 || l_botX >= mapWidth || l_botY <= -1 || l_botY >= mapWidth) {
            return false;
        }
        // The next tile is walkable only when the map holds 0 there
        return collisionLayer[Unit.screenXFromTile(aiNpcUnit.posX + dx, aiNpcUnit.posY + dy) * mapWidth + Unit.screenYFromTile(aiNpcUnit.posX + dx, aiNpcUnit.posY + dy)] == 0;
    }

    /**
     * Mode 2 is frozen. Mode 3 waits until the player comes in range, then chases.
     */
    private void updateAi(Unit aiNpcUnit) {
        switch (aiNpcUnit.mode) {
            case 0:
                wander(aiNpcUnit);
              break;
            case 1:
                chasePlayer(aiNpcUnit);
              break;
            case 2:
              return;
            case 3:
                if (!bossSpawned && abs(aiNpcUnit.posX - player.posX) <= 80 && (abs(aiNpcUnit.posY - player.posY) <= 70)) {
                    aiNpcUnit.mode = 1;
                    aiNpcUnit.iconIndex = 0;
                    aiNpcUnit.aiState = 0;
                }
              break;
        }
    }

    /**
     * In-place bubble sort by ascending posY. It swaps only on strictly greater, so units with
     * equal posY keep their order. Sizes 0 and 1 are left as they are.
     */
    private static void sortByY(SpriteList sprites) {
        int l_sz = sprites.size();
        for (int pass = l_sz - 1; pass > 0; pass--) {
            for (int item = 0; item < pass; item++) {
                Unit left = sprites.get(item);
                Unit right = sprites.get(item + 1);
                if (left.posY > right.posY) {
                    sprites.items[item] = sprites.items[item + 1];
                    sprites.items[item + 1] = left;
                }
            }
        }
    }

    private void updateItems() {
        if (blockList.size() == 0) 
            return;
        for (int idx = 0; idx < blockList.size(); idx++) {
            Unit ww;
            // Kind 63 emits a sprite every 24 frames while the player is in range.
            if((ww = blockList.get(idx)).kind == 63) {
                if (!bossSpawned && abs(ww.posX - player.posX) <= 80 && (abs(ww.posY - player.posY) <= 70)) {
                ww.spriteFrame++;
                if (ww.spriteFrame >= 24 ) {
                    ww.spriteFrame = 0;
                    spawnSprite(100, ww.posX, ww.posY, bridgeSprite);
                }
                    
                } else {
                    ww.spriteFrame = 0;
                }
            }
            if (ww.kind == 67) {
                updateAlertState(ww);
            } else if (ww.kind == 66) {
                updateCaughtState(ww);
            } else if (ww.kind == 68) {
                updateAi(ww);
            }
            if (ww.kind == 61 || ww.kind == 62) {
                updateState(ww);
                if (ww.state == 10) {
                    if (ww.draining) {
                        ww.health = 0;
                    }
                    ww.tickCounter++;
                    // Kinds 61 and 62 are removed on the sixth tick after reaching state 10. In
                    // mode 3, a removal while inCombat adds to bonusCount.
                    if (ww.tickCounter == 5) {
                    } else if (ww.tickCounter == 6) {
                        if (levelIndex == 3 && ww.inCombat) {
                            bonusCount++;
                        }
                       blockList.remove(idx);
                       idx--;
                    }
                }
            }
            if (ww.kind != 9 || ww.kind != 10 || ww.kind != 14 || ww.kind != 15 || ww.kind < 19) {
                drawHealthBar(ww, 11);
            }
            // While draining, kind 51 loses health every frame and jitters 2 pixels sideways.
            if (ww.kind == 51 && ww.draining) {
                ww.health--;
                ww.posX += randomRange(0, 3) % 2 == 0 ? -2 : 2;
            }
        }
    }

    private static void pruneGlows() {
        if (barrelSprite.size() == 0) 
            return;
        for (int idx = 0; idx < barrelSprite.size(); idx++) {
            Unit barrel;
            if ((barrel = barrelSprite.get(idx)).state == 1) {
                barrelSprite.remove(idx);
                idx--;
            }
        }
    }

    private static void updateRings() {
        if (effectList.size() == 0) 
            return;
        for (int idx = 0; idx < effectList.size(); idx++) {
            Unit effect;
            // Icon-1 effects expire after 8 ticks and are removed on that same tick.
            if ((effect = effectList.get(idx)).iconIndex == 1) { 
                effect.stateTicks++;
                if (effect.stateTicks >= 8) {
                    effect.state = 1;
                    effect.stateTicks = 0; // Reset it back to 0
                }
            }
            if(effect.state == 1) {
                effectList.remove(idx);
                idx--;
            }
        }
    }

    private void collideHazards() {
        if (barrageList.size() == 0) 
            return;
        for (int idx = 0; idx < barrageList.size(); idx++) {
            Unit hazard;
            // Only on-screen hazards of kinds 3 (unless state 1), 4 and 5 are passed on with code
            // 44.
            if (isOnScreen((hazard = barrageList.get(idx)).posX, hazard.posY, hazard.height, hazard.width) && ((hazard.kind == 3 && hazard.state != 1) || hazard.kind == 4 || hazard.kind == 5)) {
                drawHealthBar(hazard, 44);
            }
        }
    }

    private void drawHazards() {
        drawSpriteList(hazardList, 1);
    }

    /**
     * Returns 0 when from is right of and below to, 1 when left or level and below, 3 when right
     * and above or level, otherwise 2. Ties go to the higher-x or higher-y side.
     */
    private static int directionBetween(Unit from, Unit to) {
        int result;
        if (from.posY > to.posY) {
            if (from.posX > to.posX) {
                result = 0;
            } else {
                result = 1;
            }
        } else {
            if (from.posX > to.posX) {
                result = 3;
            } else {
                result = 2;
            }
        }
        return result;
    }

    private static int countDirectionHits(Unit gate) {
        int totalHits = 0;
        for (int idx = 0; idx < 4; idx++) {
            if (gate.slotUsed[idx]) {
                totalHits += 1;
            }
        }
        return totalHits;
    }

    // Marks the quarter the player stands in; the marks are cleared when the player
    // moves against the gate's turning order. True once all four quarters are marked.
    private static boolean trackDirection(Unit gate, int dir) {
        gate.dwellTicks += 1;
        if (countDirectionHits(gate) == 0) {
            if (gate.dwellTicks >= 6) {
                gate.dwellTicks = 0;
                gate.slotUsed[dir] = true;
                gate.reserved = dir;
            }
        } else {
            if (!gate.ascending) {
                // Turning one way: staying in the same quarter keeps the marks, and moving to a
                // lower quarter up to two away, or from 0 round to 3, adds one. Any other move
                // clears them all.
                if (abs(dir - gate.reserved) <= 2 && dir <= gate.reserved || (dir == 3 && gate.reserved == 0)) {
                    gate.slotUsed[dir] = true;
                    gate.reserved = dir;
                } else {
                    for (int idx = 0; idx < 4; idx++) {
                        gate.slotUsed[idx] = false;
                    }
                }
            } else {
                // Turning the other way: the same rule, but the player must move to a higher
                // quarter, or from 3 round to 0.
                if (abs(dir - gate.reserved) <= 2 && dir >= gate.reserved || (dir == 0 && gate.reserved == 3)) {
                    gate.slotUsed[dir] = true;
                    gate.reserved = dir;
                } else {
                    for (int idx = 0; idx < 4; idx++) {
                        gate.slotUsed[idx] = false;
                    }
                }
            }
        }
        if (countDirectionHits(gate) == 4) {
            return true;
        }
        return false;
    }

    private void drawIcon(Unit un, int pairIndex) {
        if (un.lapsLeft > 0) {
            drawImageAligned(gemFrames[pairIndex], un.posX - cameraX + (pairIndex == 2 ? -13 : -15), un.posY - cameraY - (un.height >> 1) - 4, 5, graphics);
        }
    }

    private void drawEntity(Unit creature) {
        // The icon shows the gate's turning order: frame 1 when ascending, frame 2 otherwise.
        if(creature.ascending) {
            drawIcon(creature, 1);
        } else {
            drawIcon(creature, 2);
        }
        if (creature.lapsLeft > 0) {
            // The bob is 1 pixel every 3 frames. drawNumber uses the same bob so the count stays
            // on the band.
            drawImageAligned(bandImagesB[stageFrames % 5], creature.posX - cameraX, creature.posY - cameraY - (creature.height >> 1) + (stageFrames % 6 > 2 ? 0 : -1) - 3, 48, graphics);
        }
    }

    private void updateCreature(Unit creature) {
        if (creature.lapsLeft > 0 && isWithin(creature.posX, creature.posY, player.posX, player.posY, 55, 55)) {
            // Quarters run clockwise around the creature: 0 player up-left, 1 up-right, 2
            // down-right, 3 down-left. So one lap around it marks all four.
            int dirReady = directionBetween(creature, player);
            creature.locked = true;
            // Each full lap inside the 55 by 55 box takes one off lapsLeft and starts the next lap
            // with no marks.
            if (trackDirection(creature, dirReady)) {
                creature.lapsLeft--;
                for (int idx = 0; idx < 4; idx++) {
                    creature.slotUsed[idx] = false;
                    creature.dwellTicks = 0;
                }
            }
        } else {
            for (int idx = 0; idx < 4; idx++) {
                creature.slotUsed[idx] = false;
                creature.dwellTicks = 0;
            }
            creature.locked = false;
        }
        drawEntity(creature);
        if (creature.lapsLeft > 0) {
            drawNumber(creature.lapsLeft, creature.posX - cameraX - 2, creature.posY - cameraY - (creature.height >> 1) + (stageFrames % 6 > 2 ? 0 : -1) - 8, 3, 1);
        }
    }

    private void updateMonsters() {
        if (enemyList.size() == 0) 
            return;
        for (int idx = 0; idx < enemyList.size(); idx++) {
            Unit monster;
            if (isOnScreen((monster = enemyList.get(idx)).posX, monster.posY, monster.height, monster.width)) {
                // A down monster (state 1) takes up effects of icon 2 that lie within half its
                // size.
                if (monster.state == 1 && effectList.size() != 0) {
                    for (int l_right = 0; l_right < effectList.size(); l_right++) {
                        Unit other;
                        if ((other = effectList.get(l_right)).iconIndex == 2 && isWithin(other.posX, other.posY, monster.posX, monster.posY, monster.width >> 1, monster.height >> 1)) {
                            other.state = 1;
                            effectList.remove(l_right);
                            l_right--;
                        }
                    }
                }
                if (monster.state != 1) {
                    if (monster.kind == 47 || monster.kind == 43) {
                        if (monster.health > 0 && monster.health >= 10 && monster.health <= 90) {
                            // unitWidth holds the health seen on the previous frame, so deployTick
                            // advances only on frames where health changed.
                            if (monster.unitWidth != monster.health) {
                                monster.deployTick++;
                                // Three triangles of rings appear in turn: left at tick 10, below
                                // at tick 18, right at tick 24. Each triangle has corners at
                                // (-12,-6), (+12,-6) and (0,0) from its centre.
                                if (monster.deployTick == 10) {
                                    spawnRing(monster.posX - 12 - 36, monster.posY - 6, 2);
                                    spawnRing(monster.posX + 12 - 36, monster.posY - 6, 2);
                                    spawnRing(monster.posX - 36, monster.posY, 2);
                                }
                                if (monster.deployTick == 18) {
                                    spawnRing(monster.posX - 12, monster.posY - 6 + 24, 2);
                                    spawnRing(monster.posX + 12, monster.posY - 6 + 24, 2);
                                    spawnRing(monster.posX, monster.posY + 24, 2);
                                }
                                if (monster.deployTick == 24) {
                                    spawnRing(monster.posX - 12 + 24, monster.posY - 6, 2);
                                    spawnRing(monster.posX + 12 + 24, monster.posY - 6, 2);
                                    spawnRing(monster.posX + 24, monster.posY, 2);
                                }
                            }
                            monster.unitWidth = monster.health;
                        }
                        // Emptied health lights glows on all nine ring spots at once.
                        if (monster.health <= 0) {
                            spawnGlow(monster.posX - 12 - 36, monster.posY - 6, 0);
                            spawnGlow(monster.posX + 12 - 36, monster.posY - 6, 0);
                            spawnGlow(monster.posX - 36, monster.posY, 0);
                            spawnGlow(monster.posX - 12, monster.posY - 6 + 24, 0);
                            spawnGlow(monster.posX + 12, monster.posY - 6 + 24, 0);
                            spawnGlow(monster.posX, monster.posY + 24, 0);
                            spawnGlow(monster.posX - 12 + 24, monster.posY - 6, 0);
                            spawnGlow(monster.posX + 12 + 24, monster.posY - 6, 0);
                            spawnGlow(monster.posX + 24, monster.posY, 0);
                        }
                    }
                }
                // In mode 1, kind 37 is drawn only while active.
                if (levelIndex == 1 && monster.kind == 37) {
                    if (monster.active) {
                        drawHealthBar(monster, 1);
                    }
                } else {
                    drawHealthBar(monster, 1);
                }
            }
        }
    }

    private void drawHud() {
        // bossSpawned stays on for 49 calls, and all range checks against the player are off
        // during that time.
        if (bossSpawned) {
            bossSpawnTicks++;
            if (bossSpawnTicks > 48) {
                bossSpawned = false;
                bossSpawnTicks = 0;
            }
        }
        if (aimVisible) {
            // The clip is reset to the whole 240 by 320 screen before drawing.
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(4028618);
            graphics.drawRect(player.posX - cameraX - 21, player.posY + 30 - cameraY - 1, 41, 7);
            graphics.setColor(176, 30, 244);
            // The fill is 2 pixels per escapeProgress point inside the 41-pixel frame. A value of 20 fills 40
            // pixels.
            graphics.fillRect(player.posX - cameraX - 20, player.posY + 30 - cameraY, escapeProgress * 2, 6);
        }
        updateFall();
        drawTargeting(camTargetX, camTargetY, targetX, targetY, player);
        updateShot();
        updateSprites();
    }

    private void updateSplash() {
        if (!splashActive) {
            return;
        }
        splashFrame++;
        // Frame 1 copies the launch point and picks at random whether this shot heals or hurts.
        if (splashFrame == 1) {
            launchX = splashBallX;
            launchY = splashBallY;
            splashLanded = false;
            splashPeaked = false;
            splashX = 93;
            splashY = 0;
            splashHeals = randomRange(0, 2) == 0;
        }
        if (splashPeaked) {
            // Sliding phase: speed starts at 8 and grows by 1 each frame. The image leaves the
            // 240-pixel screen right to 268 or left to -54, and that ends the effect.
            if (splashLanded) {
                if (splashHeals) {
                    splashX += splashSpeed++;
                    if (splashX >= 268) {
                        splashX = 268;
                        splashActive = false;
                    }
                } else {
                    splashX -= splashSpeed++;
                    if (splashX <= -54) {
                        splashX = -54;
                        splashActive = false;
                    }
                }
                // The hit lands on every frame of the slide, centred on the launch point captured
                // on frame 1.
                applyHit(launchX, launchY, splashHeals);
            } else {
                // Falling phase: speed goes 1, 2, 3, 4, 5, then stays at 6 until y reaches 133.
                if (splashSpeed >= 6) {
                    splashSpeed = 6;
                } else {
                    splashSpeed++;
                }
                splashY += splashSpeed;
                if (splashY >= 133) {
                    splashY = 133;
                    splashLanded = true;
                    splashSpeed = 8;
                }
            }
            drawImageAligned(smapImages[splashHeals ? 3 : 2], splashX, splashY, 5, graphics);
            return;
        }
        // Rising phase: splashSpeed grows by 2 each frame and the ball rises by the new value.
        // Starting from 0, it climbs 2, 6, then 12 pixels in total.
        splashBallY -= splashSpeed += 2;
        // Once the ball is 50 pixels above the top of the view, it is pinned there and the falling
        // phase starts from speed 0.
        if (splashBallY - cameraY <= -50) {
            splashBallY = -50 + cameraY;
            splashSpeed = 0;
            splashPeaked =true;
            return;
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(13160317);
        graphics.fillArc(splashBallX - cameraX - 5, splashBallY - cameraY - 5, 10, 10, 0, 360);
        graphics.setColor(79, 69, 0);
        graphics.drawArc(splashBallX - cameraX - 5, splashBallY - cameraY - 5, 10, 10, 0, 360);
    }

    private static void applyHit(int x, int y, boolean heal) {
        if (enemyList.size() == 0) {
            return;
        }
        for (int idx = 0; idx < enemyList.size(); idx++) {
            Unit unit = enemyList.get(idx);
            if (unit.kind < 40 && isOnScreen(unit.posX, unit.posY, unit.height, unit.width) && unit.kind != 30) {
                // Hurting: each call takes 3 health from every live unit near the point.
                if (!heal) {
                    if (unit.state != 1 && isNear(unit, x, y)) {
                        unit.draining = true;
                        unit.health -= 3;
                    }
                } else {
                    // Healing clears draining on every unit that passes the checks, even units far
                    // from the point.
                    unit.draining = false;
                    if (unit.state == 0 && isNear(unit, x, y)) {
                        unit.health = unit.kind != 99 ? Unit.maxHealth[unit.kind] : 100;
                    }
                    // A downed unit near the point revives with full health. In mode 3 it is also
                    // re-added as active.
                    if (unit.state == 1 && isNear(unit, x, y)) {
                        unit.state = 0;
                        unit.health = unit.kind != 99 ? Unit.maxHealth[unit.kind] : 100;
                        if (levelIndex == 3) {
                            unit.active = true;
                            activeSprites.add(unit);
                        }
                    }
                }
            }
        }
    }

    private static boolean isNear(Unit unit, int x, int y) {
        int unitCol = Unit.screenXFromTile(unit.posX, unit.posY);
        int unitRow = Unit.screenYFromTile(unit.posX, unit.posY);
        int targetCol = Unit.screenXFromTile(x, y);
        int targetRow = Unit.screenYFromTile(x, y);

        // True when the unit's tile lies within 2 rows and 2 columns of the target's tile.
        // Example: target (10,10) accepts (12,8) but not (13,10).
        if (unitRow == targetRow && unitCol >= targetCol - 2 && unitCol <= targetCol + 2) {
            return true;
        }
        if (unitRow == targetRow - 1 && unitCol >= targetCol - 2 && unitCol <= targetCol + 2) {
            return true;
        }
        if (unitRow == targetRow + 1 && unitCol >= targetCol - 2 && unitCol <= targetCol + 2) {
            return true;
        }
        if (unitRow == targetRow - 2 && unitCol >= targetCol - 2 && unitCol <= targetCol + 2) {
            return true;
        }
        if (unitRow == targetRow + 2 && unitCol >= targetCol - 2 && unitCol <= targetCol + 2) {
            return true;
        }
        return false;
    }

    private void updateSlotMachine() {
        if (!bonusMode) {
            return;
        }
        if (slotFrame == 0) {
            animCounter = 0;
            animating = false;
            trayX = 39;
            trayY = 323;
            slideSpeed2 = 4;
            barHeightProgress = 0;
            dropStep = 18;
            slotResult = 0;
            trayArrived = false;
            slotSettled = false;
        }
        slotFrame++;
        // The tray drops from y 323 by a shrinking step, 18, then 17, and so on. After twelve
        // frames it reaches 173, so on the thirteenth frame it is pinned at 174 and the reels
        // start.
        if (trayY <= 174) {
            trayY = 174;
            trayArrived = true;
        } else {
            int step = dropStep--;
            trayY -= step;
        }

        leftReelX = trayX + 23;
        leftReelY = trayY + 32;
        midReelX = trayX + 23 + 38;
        midReelY = trayY + 32;
        rightReelX = trayX + 23 + 38 + 38;
        rightReelY = trayY + 32;
        // Each reel shows two symbols 25 px apart, shifted up by its offset within one 24 px
        // pitch. Columns are 38 px apart.
        int offsetA = leftReelOffset % 24;
        int offsetB = midReelOffset % 24;
        int offsetC = rightReelOffset % 24;
        drawImageAligned(smapImages[reelSymbols[0]], leftReelX, leftReelY - offsetA, 5, graphics);
        drawImageAligned(smapImages[reelSymbols[1]], leftReelX, leftReelY + 25 - offsetA, 5, graphics);
        drawImageAligned(smapImages[reelSymbols[2]], midReelX, midReelY - offsetB, 5, graphics);
        drawImageAligned(smapImages[reelSymbols[3]], midReelX, midReelY + 25 - offsetB, 5, graphics);
        drawImageAligned(smapImages[reelSymbols[4]], rightReelX, rightReelY - offsetC, 5, graphics);
        drawImageAligned(smapImages[reelSymbols[5]], rightReelX, rightReelY + 25 - offsetC, 5, graphics);
        if (!slotSettled && trayArrived) {
            // Every 8 frames, unless braking is muted, the reels slow one step toward speed index
            // 1. The second reel only slows once the first is at 3 or below, and the third waits
            // on the second, so they stop from left to right.
            if (!brakeOff && stageFrames % 8 == 0) {
                --leftSpeedIndex;
                if (leftSpeedIndex <= 1) {
                    leftSpeedIndex = 1;
                }

                if (leftSpeedIndex <= 3) {
                    --midSpeedIndex;
                    if (midSpeedIndex <= 1) {
                        midSpeedIndex = 1;
                    }
                }

                if (midSpeedIndex <= 3) {
                    --rightSpeedIndex;
                    if (rightSpeedIndex <= 1) {
                        rightSpeedIndex = 1;
                    }
                }
            }

            if (!leftStopped) {
                // A reel moves by its current rate. Each time its offset reaches a multiple of 24
                // (one symbol pitch), the lower symbol moves up and a new one is drawn. The reel
                // only stops on such a boundary, and only at speed index 1, so it always halts
                // with its symbols aligned.
                leftReelOffset += reelSpeeds[leftSpeedIndex];
                if (leftReelOffset % 24 == 0) {
                    if (leftSpeedIndex == 1) {
                        leftStopped = true;
                    }

                    reelSymbols[0] = reelSymbols[1];
                    reelSymbols[1] = (byte)randomRange(7, 3);
                }
            }

            if (!midStopped) {
                midReelOffset += reelSpeeds[midSpeedIndex];
                if (midReelOffset % 24 == 0) {
                    if (midSpeedIndex == 1) {
                        midStopped = true;
                    }

                    reelSymbols[2] = reelSymbols[3];
                    reelSymbols[3] = (byte)randomRange(7, 3);
                }
            }

            if (!rightStopped) {
                rightReelOffset += reelSpeeds[rightSpeedIndex];
                // The third reel changes symbols and settles the outcome only on the frame it
                // stops. After that, slotSettled closes this whole block.
                if (rightReelOffset % 24 == 0 && rightSpeedIndex == 1) {
                    rightStopped = true;
                    reelSymbols[4] = reelSymbols[5];
                    reelSymbols[5] = (byte)randomRange(7, 3);
                    // Result: 0-2 for three equal symbols, 3-6 for partial or no match
                    if (reelSymbols[0] == reelSymbols[2] && reelSymbols[2] == reelSymbols[4]) {
                        // A triple of symbol 7 gives result 0, a triple of 8 gives 1, and any
                        // other triple gives 2. Pairs give 3 for left-middle, 4 for middle-right
                        // and 5 for the outer reels.
                        if (reelSymbols[4] == 7) {
                            slotResult = 0;
                        } else if (reelSymbols[4] == 8) {
                            slotResult = 1;
                        } else {
                            slotResult = 2;
                        }
                    } else if (reelSymbols[0] == reelSymbols[2] && reelSymbols[2] != reelSymbols[4]) {
                        slotResult = 3;
                    } else if (reelSymbols[0] != reelSymbols[2] && reelSymbols[2] == reelSymbols[4]) {
                        slotResult = 4;
                    } else if (reelSymbols[0] == reelSymbols[4] && reelSymbols[2] != reelSymbols[4]) {
                        slotResult = 5;
                    } else if (reelSymbols[0] != reelSymbols[2] && reelSymbols[2] != reelSymbols[4]) {
                        slotResult = 6;
                    }

                    slotSettled = true;
                    resultHoldTicks++;
                }
            }

            if (leftStopped && midStopped && rightStopped) {
                reelsSpinning = false;
            } else {
                reelsSpinning = true;
            }

            // If all three reels are stopped, a press restarts them at the fastest rate and turns
            // braking off. A press while they spin turns braking on so they begin to slow. Either press
            // plays the lever animation.
            if (this.isKeyPressed(32)) {
                if (!reelsSpinning) {
                    leftStopped = false;
                    midStopped = false;
                    rightStopped = false;
                    leftSpeedIndex = (byte)(reelSpeeds.length - 1);
                    midSpeedIndex = (byte)(reelSpeeds.length - 1);
                    rightSpeedIndex = (byte)(reelSpeeds.length - 1);
                    brakeOff = true;
                } else {
                    brakeOff = false;
                }

                animating = true;
                leverFrame = 10;
                animCounter = 0;
            }
        }

        drawImageAligned(smapImages[6], trayX, trayY, 5, graphics);
        // The lever runs frames 10, 11, 12, 13, 13, 12, 11, 10 over eight ticks. bobOffsets is
        // indexed from frame 10, so it needs at least four entries.
        if (trayArrived && animating) {
            ++animCounter;
            if (animCounter <= 0) {
                leverFrame = 10;
            } else if (animCounter <= 1) {
                leverFrame = 11;
            } else if (animCounter <= 2) {
                leverFrame = 12;
            } else if (animCounter <= 3) {
                leverFrame = 13;
            } else if (animCounter <= 4) {
                leverFrame = 13;
            } else if (animCounter <= 5) {
                leverFrame = 12;
            } else if (animCounter <= 6) {
                leverFrame = 11;
            } else if (animCounter <= 7) {
                leverFrame = 10;
            }

            if (animCounter >= 8) {
                animating = false;
                leverFrame = 10;
                animCounter = 0;
            }
        }

        drawImageAligned(smapImages[leverFrame], trayX + 147, trayY - 20 + bobOffsets[leverFrame - 10], 5, graphics);
        if (slotSettled) {
            // Clears any earlier clip so the overlay can cover the whole 240 by 320 screen.
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(80, 184, 0);
            // The banner grows by an accelerating step (6, 8, 10, and so on) up to the font height
            // plus 6. Its top is (320 - h) >> 1, which keeps it centred vertically.
            slideSpeed2 += 2;
            barHeightProgress += slideSpeed2;
            if (barHeightProgress >= font.getHeight() + 6) {
                barHeightProgress = font.getHeight() + 6;
            }

            graphics.fillRect(0, 320 - barHeightProgress >> 1, 240, barHeightProgress);
            // Once the banner is full, resultTicks counts frames. Phase 0 shows the result for 14
            // frames, then the banner shrinks to zero and grows again for phase 1. Phase 1 shows
            // the reward for 14 frames, then applies it and leaves bonus mode.
            if (barHeightProgress == font.getHeight() + 6) {
                ++resultTicks;
                graphics.setColor(16777215);
                resultHoldTicks++;
                // The consolation stat is picked once, on the first full frame of phase 1, so the
                // text and the award agree.
                if (barSpeed2 == 1 && resultTicks == 1) {
                    bonusType = randomRange(0, 3);
                }

                // Names 0 to 2 are result titles and names from 3 on are stat labels. slotLabels
                // therefore needs 3 + slotResult and 3 + bonusType to be valid.
                if (slotResult < 3) {
                    graphics.drawString(barSpeed2 == 0 ? slotLabels[slotResult] : slotLabels[3 + slotResult] + " + 100", (240 - font.stringWidth(barSpeed2 == 0 ? slotLabels[slotResult] : slotLabels[3 + slotResult] + " + 100")) / 2, (320 - font.getHeight()) / 2, 0);
                } else {
                    graphics.drawString(barSpeed2 == 0 ? "\u574F\u8FD0\u6C14!" : slotLabels[3 + bonusType] + " +  10", (240 - font.stringWidth(barSpeed2 == 0 ? "\u574F\u8FD0\u6C14!" : slotLabels[3 + bonusType] + " +  10")) / 2, (320 - font.getHeight()) / 2, 0);
                }

                if (barSpeed2 == 0 && resultTicks >= 14) {
                    resultTicks = 0;
                    slideSpeed2 = 4;
                    barHeightProgress = 0;
                    barSpeed2 = 1;
                }

                if (barSpeed2 == 1 && resultTicks >= 14) {
                    resultTicks = 0;
                    // A triple adds 100 to its stat. Any other result adds 10 to the randomly
                    // chosen stat. The caps are 359, 114 and 260.
                    if (slotResult == 0) {
                        wood += 100;
                        if (wood >= 359) {
                            wood = 359;
                        }
                    } else if (slotResult == 1) {
                        water += 100;
                        if (water >= 114) {
                            water = 114;
                        }
                    } else if (slotResult == 2) {
                        metal += 100;
                        if (metal >= 260) {
                            metal = 260;
                        }
                    } else if (bonusType == 0) {
                        wood += 10;
                        if (wood >= 359) {
                            wood = 359;
                        }
                    } else if (bonusType == 1) {
                        water += 10;
                        if (water >= 114) {
                            water = 114;
                        }
                    } else if (bonusType == 2) {
                        metal += 10;
                        if (metal >= 260) {
                            metal = 260;
                        }
                    }

                    bonusType = 0;
                    slotFrame = 0;
                    barSpeed2 = 0;
                    bonusMode = false;
                }
            }
        }

    }

    private void updateSprites() {
        int hitX = targetX;
        int hitY = targetY;
        int index;
        int inner;
        int tileRow;
        Unit unit;
        if (hazardList.size() != 0) {
            for (index = 0; index < hazardList.size(); ++index) {
                unit = hazardList.get(index);
                if (isOnScreen(unit.posX, unit.posY, unit.height, unit.width)) {
                    if (attacking && isWithin(unit.posX, unit.posY, hitX, hitY, unit.width >> 1, unit.height >> 1)) {
                        if (unit.state != 11 && attackStage == 1) {
                            // Damage is applied only at attack stage 1, so each attack hits once.
                            // Stages 1 to 8 start or keep the drain. From level 4 on, attackDamage entry 3
                            // is used instead of the bar index.
                            unit.health -= attackDamage[levelIndex >= 4 ? 3 : levelBarIndex];
                        }

                        if (attackStage >= 1 && attackStage <= 8) {
                            unit.draining = true;
                            unit.showBar = true;
                        }
                    }

                    if (unit.draining) {
                        // From level 4 on, a draining unit loses health only every fourth frame.
                        // Below that it loses health every frame.
                        if (levelIndex >= 4) {
                            if (stageFrames % 4 == 0) {
                                --unit.health;
                            }
                        } else {
                            --unit.health;
                        }

                        // State 11 marks a unit as destroyed. The state check stops the points and
                        // glow from being given twice.
                        if (unit.health <= 0 && unit.state != 11) {
                            unit.draining = false;
                            unit.state = 11;
                            spawnGlow(unit.posX, unit.posY - 6, 0);
                            killScore += 750;
                            stageProgress += 2;
                        }

                        if (unit.state == 11) {
                            unit.draining = false;
                            unit.showBar = false;
                        }
                    }
                }
            }
        }

        if (enemyList.size() != 0) {
            for (index = 0; index < enemyList.size(); ++index) {
                unit = enemyList.get(index);
                // Kind 46 cannot be hit on level 1. Kinds below 40 use a single-tile test, and
                // kinds from 40 up use their multi-tile footprint.
                if ((unit.kind != 46 || levelIndex != 1) && unit.state != 1 && isOnScreen(unit.posX, unit.posY, unit.height, unit.width) && attacking && (unit.kind < 40 && isSameTile(unit.posX, unit.posY, hitX, hitY) || unit.kind >= 40 && overlapsSprite(unit, hitX, hitY))) {
                    if (unit.state == 0 && attackStage == 1) {
                        // On level 1, kind 37 takes damage and starts draining only while active.
                        // It is switched on when a kind 40 dies.
                        if (levelIndex == 1 && unit.kind == 37) {
                            if (unit.active) {
                                unit.health -= attackDamage[levelIndex == 3 ? 1 : levelBarIndex] / 2;
                            }
                        } else {
                            unit.health -= attackDamage[levelIndex == 3 ? 1 : levelBarIndex] / 2;
                        }
                    }

                    if (attackStage == 3) {
                        if (levelIndex == 1 && unit.kind == 37) {
                            if (unit.active) {
                                unit.draining = true;
                            }
                        } else {
                            unit.draining = true;
                        }

                        // Hitting kind 29 also starts the drain on kind-51 blocks on the same
                        // tile.
                        if (unit.kind == 29 && blockList.size() != 0) {
                            for (inner = 0; inner < blockList.size(); ++inner) {
                                Unit block;
                                if ((block = blockList.get(inner)).kind == 51 && isSameTile(block.posX, block.posY, unit.posX, unit.posY)) {
                                    block.draining = true;
                                }
                            }
                        }
                    }
                }

                // In this method enemy health falls only from hits. Once it is at 8 or below, rings
                // are spawned on pathStep 1, 11, 21 and so on, one burst every 10 frames.
                if (unit.state != 1 && unit.draining) {
                    if (unit.health <= 8) {
                        ++unit.pathStep;
                        if (unit.pathStep % 10 == 1) {
                            if (unit.kind >= 40) {
                                if (unit.kind == 46) {
                                    spawnRing(unit.posX - 12 - 36, unit.posY - 6, 1);
                                    spawnRing(unit.posX + 12 - 36, unit.posY - 6, 1);
                                    spawnRing(unit.posX - 36, unit.posY, 1);
                                    spawnRing(unit.posX - 12, unit.posY - 6 + 24, 1);
                                    spawnRing(unit.posX + 12, unit.posY - 6 + 24, 1);
                                    spawnRing(unit.posX, unit.posY + 24, 1);
                                    spawnRing(unit.posX - 12 + 24, unit.posY - 6, 1);
                                    spawnRing(unit.posX + 12 + 24, unit.posY - 6, 1);
                                    spawnRing(unit.posX + 24, unit.posY, 1);
                                } else if (unit.kind == 40) {
                                    spawnRing(unit.posX - 12, unit.posY - 6, 1);
                                    spawnRing(unit.posX + 12, unit.posY - 6, 1);
                                    spawnRing(unit.posX, unit.posY, 1);
                                    spawnRing(unit.posX, unit.posY - 12, 1);
                                }
                            } else {
                                spawnRing(unit.posX - 12, unit.posY - 6, 1);
                                spawnRing(unit.posX + 12, unit.posY - 6, 1);
                                spawnRing(unit.posX, unit.posY, 1);
                                spawnRing(unit.posX, unit.posY - 12, 1);
                                if (unit.kind == 38) {
                                    int tileCol = Unit.screenYFromTile(unit.posX, unit.posY);
                                    tileRow = Unit.screenXFromTile(unit.posX, unit.posY);
                                    // This clears the map cell at row screenXFromTile times
                                    // mapWidth plus screenYFromTile.
                                    overlayLayer[tileRow * mapWidth + tileCol] = 0;
                                }
                            }
                        }
                    }

                    if (unit.health <= 0) {
                        if (unit.active) {
                            unit.active = false;
                        }

                        unit.draining = false;
                        unit.state = 1;
                        if (unit.kind >= 40) {
                            spawnGlow(unit.posX, unit.posY - 6, 0);
                            spawnGlow(unit.posX - 24, unit.posY, 0);
                            spawnGlow(unit.posX + 46, unit.posY + 8, 0);
                            // When a kind 40 dies on level 1, every kind-37 enemy with serial 0 is
                            // switched on and added to activeSprites.
                            if (unit.kind != 46 && unit.kind == 40 && levelIndex == 1 && enemyList.size() != 0) {
                                for (inner = 0; inner < enemyList.size(); ++inner) {
                                    Unit other;
                                    if ((other = enemyList.get(inner)).serial == 0 && other.kind == 37) {
                                        other.active = true;
                                        activeSprites.add(other);
                                    }
                                }
                            }
                        }

                        if (unit.kind == 29) {
                            keypadActive = true;
                            phase = 18;
                            saveTimer();
                            setTimer(0, 25);
                        }

                        if (unit.kind == 30) {
                            // splashActive ensures that only the first kind-30 death records its
                            // position.
                            if (!splashActive) {
                                splashActive = true;
                                splashBallX = unit.posX;
                                splashBallY = unit.posY;
                                splashFrame = 0;
                            }
                        }

                        spawnGlow(unit.posX, unit.posY - 6, 0);
                        killScore += 1000;
                        if (unit.kind == 36) {
                            spawnBurst(unit.posX, unit.posY, 4, 4, 1, 1);
                        }
                    }

                    if (unit.state == 1) {
                        unit.showBar = false;
                    }
                }
            }
        }

        if (blockList.size() != 0) {
            for (index = 0; index < blockList.size(); ++index) {
                unit = blockList.get(index);
                // On level 2, kinds 61 and 62 cannot be hit once achieved[2] is set.
                if (isOnScreen(unit.posX, unit.posY, unit.height, unit.width) && (levelIndex != 2 || unit.kind != 61 && unit.kind != 62 || !achieved[2]) && attacking && isWithin(unit.posX, unit.posY, hitX, hitY, unit.width >> 1, unit.height >> 1)) {
                    if (unit.state != 11 && attackStage == 1) {
                        unit.health -= attackDamage[levelIndex >= 3 ? 3 : levelBarIndex];
                    }

                    if (attackStage >= 1 && attackStage <= 8) {
                        unit.draining = true;
                        unit.showBar = true;
                    }
                }

                if (unit.draining) {
                    if (levelIndex >= 4) {
                        if (stageFrames % 4 == 0) {
                            --unit.health;
                        }
                    } else {
                        --unit.health;
                    }

                    // Kind 52 drains one extra point per frame, on top of the normal rate.
                    if (unit.kind == 52) {
                        --unit.health;
                    }

                    if (unit.health <= 0 && unit.state != 11) {
                        unit.draining = false;
                        unit.state = 11;
                        // The listed kinds get a glow on destruction, and all other kinds get a
                        // pulse.
                        if (unit.kind != 55 && unit.kind != 56 && unit.kind != 61 && unit.kind != 62 && unit.kind != 66 && unit.kind != 63 && unit.kind != 67 && unit.kind != 68) {
                            spawnPulse(unit.posX, unit.posY);
                        } else {
                            if (levelIndex == 3 && unit.kind == 62 && unit.inCombat) {
                                ++slideSpeed2;
                            }

                            spawnGlow(unit.posX, unit.posY - 6, 0);
                        }
                    }

                    if (unit.state == 11) {
                        unit.draining = false;
                        unit.showBar = false;
                        if (aimVisible && unit.kind == 66 || unit.kind == 67) {
                            aimVisible = false;
                            escapeProgress = 0;
                        }

                        // Kinds 63, 66, 67 and 68 also send out a wave when destroyed.
                        if (unit.kind == 67 || unit.kind == 63 || unit.kind == 66 || unit.kind == 68) {
                            spawnWave(unit.posX, unit.posY);
                        }

                        blockList.remove(index);
                        --index;
                        killScore += 500;
                    }
                }
            }
        }

        if (barrageList.size() != 0) {
            for (index = 0; index < barrageList.size(); ++index) {
                unit = barrageList.get(index);
                // Kind 3 can be hit until it dies (state 1). Kinds 4 and 5 can always be hit.
                if ((unit.kind == 3 && unit.state != 1 || unit.kind == 4 || unit.kind == 5) && isOnScreen(unit.posX, unit.posY, unit.height, unit.width) && attacking && isSameTile(unit.posX, unit.posY, hitX, hitY)) {
                    if (unit.state != 1 && attackStage == 1) {
                        unit.health -= attackDamage[levelIndex == 3 ? 1 : levelBarIndex];
                    }

                    unit.draining = true;
                }

                if (unit.draining) {
                    --unit.health;
                    if (unit.health <= 8) {
                        ++unit.pathStep;
                        if (unit.pathStep % 10 == 1) {
                            spawnRing(unit.posX - 12, unit.posY - 6, 1);
                            spawnRing(unit.posX + 12, unit.posY - 6, 1);
                            spawnRing(unit.posX, unit.posY, 1);
                            spawnRing(unit.posX, unit.posY - 12, 1);
                        }
                    }

                    if (unit.health <= 0) {
                        unit.draining = false;
                        if (unit.kind == 3) {
                            spawnGlow(unit.posX, unit.posY - 6, 0);
                            unit.state = 1;
                            spawnBurst(unit.posX, unit.posY, 4, 4, 1, 0);
                        } else {
                            // When drained, kind 4 becomes 1 and kind 5 becomes 2 instead of
                            // dying. The check below then stops their drain and resets pathStep.
                            unit.kind = unit.kind == 4 ? 1 : 2;
                        }

                        killScore += 300;
                    }

                    if (unit.kind == 1 || unit.kind == 2) {
                        unit.draining = false;
                        unit.showBar = false;
                        unit.pathStep = 0;
                    }
                }
            }
        }
    }

    /**
     * The result comes from tile coordinates. Kind 40 covers one tile. Kind 46 covers 8 tiles: a 3
     * by 3 block around its origin without the corner at column -1, row -1. Other kinds never
     * match.
     */
    private static boolean overlapsSprite(Unit unit, int x, int y) {
        int orgRow = Unit.screenXFromTile(unit.posX, unit.posY);
        int orgCol = Unit.screenYFromTile(unit.posX, unit.posY);
        int targRow = Unit.screenXFromTile(x, y);
        int targCol = Unit.screenYFromTile(x, y);
        switch (unit.kind) {
            case 40:
                if (targCol == orgCol && targRow == orgRow) {
                    return true;
                }
                break;
            case 46:
                if (targCol == orgCol && targRow >= orgRow - 1 && targRow <= orgRow + 1) {
                    return true;
                }

                if (targCol == orgCol - 1 && targRow >= orgRow && targRow <= orgRow + 1) {
                    return true;
                }

                if (targCol == orgCol + 1 && targRow >= orgRow - 1 && targRow <= orgRow + 1) {
                    return true;
                }
        }

        return false;
    }

    /**
     * An inclusive box test, so a target exactly halfW away still counts.
     */
    private static boolean isWithin(int x1, int y1, int x2, int y2, int halfW, int halfH) {
        return abs(x1 - x2) <= halfW && abs(y1 - y2) <= halfH;
    }

    private static boolean isSameTile(int x1, int y1, int x2, int y2) {
        return Unit.screenXFromTile(x1, y1) == Unit.screenXFromTile(x2, y2) && Unit.screenYFromTile(x1, y1) == Unit.screenYFromTile(x2, y2);
    }

    private void drawTargeting(int fromX, int fromY, int aimX, int aimY, Unit unit) {
        int originX = unit.posX;
        int originY = unit.posY;
        if (!attacking) {
            return;
        }

        // attackStage goes up before drawing, so it runs from 1 to 12. The call after stage 12
        // ends the attack.
        if (attackStage >= 12) {
            attacking = false;
            attackStage = 0;
            return;
        }

        ++attackStage;
        ++attackTimer;
        // Draws only on some of the 12 stages, giving a flicker: 1 and 3, then 4 and 7, then 10,
        // 11 and 12. Image 9 is used before stage 4; after that it alternates between 10 and 11 by
        // parity.
        if (attackStage > 9 || attackStage < 4 && attackStage % 2 == 1 || attackStage >= 4 && attackStage <= 9 && attackStage % 3 == 1) {
            int imageIndex;
            if (attackStage < 4) {
                imageIndex = 9;
            } else {
                imageIndex = 10 + attackStage % 2;
            }

            // The bolt has three parts. It runs from the origin to the aim point, then from the
            // fourth path point to a spot one third of the way back toward the origin, then from
            // that spot to the aim. For example, an origin x of 120 and an aim x of 60 give thirdX
            // = 20 and a spot at x 80.
            int thirdX = abs(originX - aimX) / 3;
            int thirdY = abs(originY - aimY) / 3;
            drawPath(originX - cameraX, originY - cameraY, aimX - cameraX, aimY - cameraY, unit.boltPoints, 0, 9035775, 16514047);
            drawPath(unit.boltPoints[3][0], unit.boltPoints[3][1], aimX - cameraX + (originX > aimX ? thirdX : -thirdX), aimY - cameraY + (originY > aimY ? thirdY : -thirdY), unit.branchPoints, 0, 9035775, 16514047);
            drawPath(aimX - cameraX + (originX > aimX ? thirdX : -thirdX), aimY - cameraY + (originY > aimY ? thirdY : -thirdY), aimX - cameraX, aimY - cameraY, unit.tailPoints, 0, 9035775, 16514047);
            drawImageAligned(spriteImages[imageIndex], aimX - cameraX, aimY - cameraY, 48, graphics);
        }
    }

    private void handleInput() {
        // While grabbed, the player loses 2 health each frame. Alternating the two keys adds 2 per
        // switch, so ten switches reach 20 and break free. Holding one key does nothing.
        if (aimVisible) {
            actionLock = true;
            player.health -= 2;
            if (facingLeft && isKeyHeld(16)) {
                facingLeft = false;
                facingRight = true;
                escapeProgress += 2;
                if (escapeProgress >= 20) {
                    aimVisible = false;
                    bossSpawned = true;
                    escapeProgress = 0;
                }
            } else if (facingRight && isKeyHeld(64)) {
                facingLeft = true;
                facingRight = false;
                escapeProgress += 2;
                if (escapeProgress >= 20) {
                    aimVisible = false;
                    bossSpawned = true;
                    escapeProgress = 0;
                }
            }
        } else if (!isKeyHeld(32)) {
            if (isKeyHeld(16)) {
                if (blockUp && !exitReached) {
                    aiming = true;
                    // cosTable and sinTable have 37 entries scaled by 1024. For example, an
                    // aimPower of 40 and a table value of 512 move the aim 20 px.
                    walkTargetX = player.posX + aimPower * cosTable[(coneAngles[0] + 2) % 37] / 1024 - 3;
                    walkTargetY = player.posY + aimPower * sinTable[(coneAngles[0] + 2) % 37] / 1024 + 24;
                }
            } else if (isKeyHeld(64)) {
                if (blockRight && !exitReached) {
                    aiming = true;
                    walkTargetX = player.posX + aimPower * cosTable[(coneAngles[0] + 2) % 37] / 1024 - 3;
                    walkTargetY = player.posY + aimPower * sinTable[(coneAngles[0] + 2) % 37] / 1024 + 24;
                }
            } else if (isKeyHeld(4)) {
                if (blockDown && !exitReached) {
                    aiming = true;
                    walkTargetX = player.posX + aimPower * cosTable[(coneAngles[0] + 2) % 37] / 1024 - 3;
                    // The downward aim sits 16 px lower than the other two directions.
                    walkTargetY = player.posY + aimPower * sinTable[(coneAngles[0] + 2) % 37] / 1024 + 40;
                }
            } else if (isKeyHeld(256) && actionEnabled && !exitReached) {
                aimTicks = 0;
                player.state = 0;
                aiming = false;
            }
        }

        // Bonus mode overrides any aim set above.
        if (bonusMode) {
            aiming = false;
        }

    }

    private static boolean canMove(int x, int y, int dx, int dy) {
        // With cameraFollow on, no bounds are checked.
        if (cameraFollow) {
            return true;
        } else {
            int edgeX = x + dx;
            int edgeY = y + dy;
            // The test uses the edge in the direction of travel, half the player's size ahead of
            // the centre.
            if (dx != 0) {
                if (dx > 0) {
                    edgeX += player.width / 2;
                } else {
                    edgeX -= player.width / 2;
                }
            }

            if (dy != 0) {
                if (dy > 0) {
                    edgeY += player.height / 2;
                } else {
                    edgeY -= player.height / 2;
                }
            }

            // The leading edge must stay inside the playfield, and the new position on screen
            if (!pointInTriangle(0, viewWidth / 2, viewWidth, viewHeight / 2, viewWidth / 2, viewHeight, edgeX, edgeY) && !pointInTriangle(0, viewWidth / 2, viewWidth, viewHeight / 2, viewWidth / 2, 0, edgeX, edgeY)) {
                return false;
            } else if (x + dx + 5 >= cameraX && x + dx <= cameraX + 240 + 5 && y + dy - 28 >= cameraY && y + dy <= 320 + cameraY - 45) {
                return true;
            } else {
                return false;
            }
        }
    }

	private void updateShot()
	{
		// Each unlock spends at most one ufoCount point on one burst. The flag is cleared whether or
		// not a burst happened.
		if(!burstRequested)
		{
			return;
		}
		if(ufoCount<=0)
		{
			ufoCount = 0;
			burstRequested=false;
			return;
		}
		spawnBurst(player.posX, player.posY, 12, 0, 0, 0);
		--ufoCount;
		burstRequested = false;
	}

	private void moveHero(int destX, int destY)
	{
		if(aimVisible)
		{
			// The 8-frame shake pattern is -1, -1, +1, +1, -2, -2, +2, +2, which adds up to zero,
			// so the player returns to the same x every 8 frames.
			switch(stageFrames % 8)
			{
			    case 0:
                    player.posX--;
                    break;
			    case 1:
                    player.posX--;
                    break;
			    case 2:
                    player.posX++;
                    break;
			    case 3:
                    player.posX++;
                    break;
			    case 4:
                    player.posX -= 2;
                    break;
			    case 5:
                    player.posX -= 2;
                    break;
			    case 6:
                    player.posX += 2;
                    break;
			    case 7:
                    player.posX += 2;
                    break;
			}
			
		}
		if(dialogClosed)
		{
			return;
		}
		if(aiming && player!=null)
		{
			if(hasSpecialAction)
			{
				heroHitFlag = true;
			}
			if(exitReached)
			{
				aimX = player.posX;
				aimY = player.posY + 24;
			}
			// The player counts as arrived when within 2 px of the target on both axes, or at any
			// time while aimVisible is set. Y is compared with a 24 px offset, matching the +24
			// used for aimY above. Arrival only takes effect when bodyFrame is 0.
			if((abs(player.posX - destX) <= 2 && abs(destY - player.posY - 24) <= 2 || aimVisible)
					&& player.bodyFrame == 0)
			{
				aimTicks = 0;
				if(player.state!=10)
				{
					player.state = 0;
				}
				aiming = false;
				if(exitReached)
				{
					dialogClosed = true;
				}
			}
			// X and Y are stepped and collision-checked separately, so a blocked axis still lets
			// the player slide along the other. aimTicks is reused here as the Y step.
			deltaX = getMoveStep(player.posX, destX, 0,cameraFollow? heroFollowSteps:heroSteps);
			aimTicks = getMoveStep(player.posY, destY, 24,cameraFollow? heroFollowSteps:heroSteps);
			if(canMove(player.posX, player.posY, deltaX, 0))
			{
				player.posX += deltaX;
			} else if(player.bodyFrame == 0)
			{
				aimTicks = 0;
				if(player.state!=10)
				{
					player.state = 0;
				}
				aiming = false;
				if(exitReached)
				{
					dialogClosed = true;
				}
			}
			if(canMove(player.posX, player.posY, 0, aimTicks))
			{
				player.posY += aimTicks;
			} else if(player.bodyFrame == 0)
			{
				aimTicks = 0;
				player.state = 0;
				aiming = false;
				if(exitReached)
				{
					dialogClosed = true;
				}
			}
			// While the walk goes on the state is 1; a stop keeps the state the branches above set.
			if(aiming)
			{
				player.state = 1;
			}
		} else
		{
			if(player.state!=10)
			{
				player.state = 0;
			}
			player.bodyTick = 0;
		}
	}

	// Picks a signed step from the speed table: the farther from the target, the larger the step.
	private static int getMoveStep(int current, int target,int offset, byte[] steps)
	{
		int result=0;
		if(abs(current - target+offset) > 95)
		{
			result= current - target+offset > 0 ? -steps[0] : steps[0];
		}else if(abs(current - target+offset) > 45)
		{
			result= current - target+offset > 0 ? -steps[1] : steps[1];
		}else if(abs(current - target+offset) > 24)
		{
			result= current - target+offset > 0 ? -steps[2] : steps[2];
		}else if(abs(current - target+offset) > 8)
		{
			result= current - target+offset > 0 ? -steps[3] : steps[3];
		}
		else if(abs(current - target+offset) == 0)
		{
			result= current - target+offset > 0 ? -steps[5] : steps[5];
		}
		else
		{
			result= current - target+offset > 0 ? -steps[4] : steps[4];
		}
		return result;
	}

	private boolean isItemKeyPressed(int item)
	{
		boolean pressed=false;
		// Item types 4 to 7 each map to one key bit mask. Any other type never counts as pressed.
		if(item==7&&isKeyPressed(32))
		{
			pressed=true;
		}else if(item==6&&isKeyPressed(1024))
		{
			pressed=true;
		}else if(item==5&&isKeyPressed(1))
		{
			pressed=true;
		}else if(item==4&&isKeyPressed(2048))
		{
			pressed=true;
		}
		
		return pressed;

	}

	/**
	 * The item starts at x 250, just off the right edge of the 240 px screen. Its state is both
	 * its type and its leftward speed in updateBattle.
	 */
	private static void spawnItem(int type)
	{
		Unit u=new Unit();
		u.place(105, 0, 0);
		u.posX=250;
		u.posY=21;
		u.state=type;
		dropList.add(u);
	}

	private void updateBattle()
	{
		if(!dialogClosed)
		{
			isBossFightOn = false;
			return;
		}
		bossSpawned = true;
		// The first tick of a fight resets the bar, the item queue and the player's fallOffset, so a new
		// fight never carries items over from an earlier one.
		if(bossIntroTick == 0)
		{
			bossBaseY = 280;
			bossBarY = 260;
			bossBarX = -177;
			dropList.clear();
			bossFallTicks = 0;
			player.fallOffset = 0;
		}
		++bossIntroTick;
		// Key 4096 ends the fight the same way a defeated boss does.
		if(isKeyPressed(4096))
        {
            sceneLock = true;
            dialogClosed = false;
            bossIntroTick = 0;
            exitReached = false;
            aiming = true;
            stageProgress += 5;
        }

		if(boss.health > 0)
		{
			if(bossIntroTick % 20 == 0)
			{
				spawnItem(randomRange(4, 3));
			}
		} else
		{
			sceneLock = true;
			dialogClosed = false;
			bossIntroTick = 0;
			exitReached = false;
			aiming = true;
			stageProgress += 5;
		}
		if(boss.state != -1 && boss.health > 0)
		{
			// The bar starts at -177 and slides in 29 px per frame. After 7 frames it reaches 26,
			// which is clamped to 0.
			bossBarX += 29;
			if(bossBarX >= 0)
			{
				bossBarX = 0;
			}
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(0);
			graphics.fillRect(bossBarX + 10, 16, uiImages[1].getWidth() - 10, uiImages[1].getHeight());
			if(bossBarX >= 0)
			{
				bossBarX = 0;
				if(dropList.size() != 0)
				{
					for(int k2 = 0; k2 < dropList.size(); ++k2)
					{
						Unit u = dropList.get(k2);
						if(u.posX > -10)
						{
							// Type 7 items move 8 px per frame. Other types move their type value
							// in px.
							u.posX -= u.state == 7 ? 8 : u.state;
						} else
						{
							dropList.remove(k2);
							--k2;
						}
						if(stageFrames % 6 > 2)
						{
							drawImageAligned(uiImages[u.state], u.posX, u.posY, 5, graphics);
						} else
						{
							drawImageAligned(crateFrames[levelIndex == 2 ? 7 : u.state - 4], u.posX, u.posY, 5, graphics);
						}
						// An item can only be collected while it lies in the 0 to 24 px window at
						// the left edge.
						if(u.posX >= 0 && u.posX <= 24 && isItemKeyPressed(u.state))
						{
							bossHitFlash = true;
							if(u.state == 4)
							{
								wood += 10;
								// Each collected item adds 10 to its stat, capped at 359, 114 or
								// 260 depending on type. Every hit also takes 10 from boss.health.
								if(wood >= 359)
								{
									wood = 359;
								}
								stageProgress += 2;
								boss.health -= 10;
							} else if(u.state == 5)
							{
								water += 10;
								if(water >= 114)
								{
									water = 114;
								}
								stageProgress += 2;
								boss.health -= 10;
							} else
							{
								metal += 10;
								if(metal >= 260)
								{
									metal = 260;
								}
								stageProgress += 2;
								boss.health -= 10;
							}
							if(boss.health <= 0)
							{
								boss.state = 1;
								boss.draining = false;
								spawnGlow(boss.posX, boss.posY - 6, 0);
							} else if(boss.health <= 20)
							{
								boss.draining = true;
							}
							// A type 7 item also starts an attack on a target within 90 px on both
							// axes. Every match overwrites the target, so the last match wins, and
							// blocks are checked after hazards.
							if(u.state == 7)
							{
								if(hazardList.size() != 0)
								{
									for(int i3 = 0; i3 < hazardList.size(); ++i3)
									{
										Unit a = hazardList.get(i3);
										if(!a.draining && abs(a.posX - player.posX) < 90
												&& abs(a.posY - player.posY) < 90)
										{
											attacking = true;
											camTargetX = player.posX;
											camTargetY = player.posY;
											targetX = a.posX;
											targetY = a.posY;
										}
									}
								}
								if(blockList.size() != 0)
								{
									for(int i3 = 0; i3 < blockList.size(); ++i3)
									{
										Unit a = blockList.get(i3);
										if(a.kind == 68 && !a.draining
												&& abs(a.posX - player.posX) < 90
												&& abs(a.posY - player.posY) < 90)
										{
											attacking = true;
											camTargetX = player.posX;
											camTargetY = player.posY;
											targetX = a.posX;
											targetY = a.posY;
										}
									}
								}
							}
							dropList.remove(k2);
							--k2;
						}
					}
				}
			}
			drawImageAligned(uiImages[1], bossBarX, 16, 5, graphics);
			if(bossHitFlash)
			{
				bossFlashTick++;
				if(bossFlashTick >= 17)
				{
					bossFlashTick = 0;
					bossHitFlash = false;
				}
			}
			// Three copies of uiImages[3] are drawn 17 px apart and shifted up by the flash tick,
			// which wraps at 17.
			int flash = bossFlashTick % 17;
			drawImageAligned(uiImages[3],240 - uiImages[3].getWidth() - 3, bossBaseY - flash, 5, graphics);
			

			drawImageAligned(uiImages[3], 240 - uiImages[3].getWidth() - 3, bossBaseY - flash+17, 5, graphics);
			drawImageAligned(uiImages[3], 240 - uiImages[3].getWidth() - 3, bossBaseY - flash+17+17, 5, graphics);

			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(32, 50, 9);
			graphics.fillRect(240 - uiImages[3].getWidth() - 3, bossBaseY - 17, uiImages[3].getWidth(), uiImages[3].getHeight());
			
		
			drawImageAligned(uiImages[2], 240 - uiImages[2].getWidth(), 320 - uiImages[2].getHeight(), 5, graphics);

			drawImageAligned(uiImages[bossIntroTick % 2 == 0 ? 16 : 17], 202,
					bossBarY, 5, graphics);
			return;
		}
		// Only reached when the boss is finished. While the fight continues, the method returns
		// above and leaves isBossFightOn unchanged.
		isBossFightOn = false;
	}

	private static void updateFall()
	{
		if(!dialogClosed)
		{
			return;
		}
		++bossFallTicks;
		if(player.state!=10)
		{
			player.state = 3;
		}
		// The player sinks 1 px per tick for the first 6 ticks. From tick 11 fallOffset grows by 2 per
		// tick and hits the cap of 18 at tick 19.
		if(bossFallTicks <= 6)
		{
			++player.posY;
		}
		if(bossFallTicks > 10)
		{
			player.fallOffset += 2;
		}
		if(player.fallOffset >= 18)
		{
			player.fallOffset = 18;
		}
	}

	private static boolean isOnScreen(int x, int y, int width, int height)
    {
        boolean visible = true;

        // The visible area is 240 by 300 px from the camera. An object still counts as visible
        // while any part of its size overlaps either edge.
        if(x + width < cameraX || x > cameraX + 240 + width || y + height < cameraY || y > 300 + cameraY + height)
        {
            visible = false;
        }

        return visible;
    }

	private void loadMapData(String name)
	{
		try
		{
			// The file layout is two header bytes (row length, then row count) followed by four
			// layers A, B, C and D. Each layer holds width times height bytes, one per cell.
			DataInputStream in = new DataInputStream(openResource(getClass(), name));
			mapWidth = in.readByte();
			mapHeight = in.readByte();
			groundLayer = new byte[mapWidth * mapHeight];
			overlayLayer = new byte[mapWidth * mapHeight];
			objectLayer = new byte[mapWidth * mapHeight];
			collisionLayer = new byte[mapWidth * mapHeight];
			for(int k = 0; k < groundLayer.length; ++k)
			{
				groundLayer[k] = in.readByte();
			}
			for(int j1 = 0; j1 < overlayLayer.length; ++j1)
			{
				overlayLayer[j1] = in.readByte();
			}
			for(int i1 = 0; i1 < objectLayer.length; ++i1)
			{
				objectLayer[i1] = in.readByte();
			}
			for(int j1 = 0; j1 < collisionLayer.length; ++j1)
			{
				collisionLayer[j1] = in.readByte();
			}
			in.close();
		} catch(Exception e)
		{
			e.printStackTrace();
		}
		// Example: with tileSize 16, mapWidth 10 and mapHeight 8, tileOffsetX is 128 and both view
		// sizes are 128 + 160 = 288.
		tileOffsetX = tileSize * mapHeight;
		tileOffsetY = tileSize;
		viewWidth = tileSize * mapHeight + tileSize * mapWidth;
		viewHeight = tileSize * mapHeight + tileSize * mapWidth;
	}

	private static void loadTileImages()
	{
		tileImages = new Image[tileTypeCount];
		for(int k = 0; k < tileTypeCount; ++k)
		{
			// Tile 6 is always loaded whether or not the map uses it, so usedTiles needs at least
			// 7 entries.
			usedTiles[6] = true;
			// Only tiles flagged by markTileTypes are loaded, so that method must run first.
			// Unflagged slots stay null.
			if(usedTiles[k])
			{
				tileImages[k] = loadImage("/map/tile/" + k + ".png");
			}
		}

		bridgeFrames = new Image[5];
		for(int l = 0; l < 5; ++l)
		{
			bridgeFrames[l] = loadImage("/map/tile/" + (111 + l) + ".png");
		}
		backgroundImages = new Image[roomTypeCount];
		for(int i1 = 0; i1 < roomTypeCount; ++i1)
		{
			if(usedRooms[i1])
			{
				backgroundImages[i1] = loadImage("/map/room/" + i1 + "_0.png");
			}
		}
		roomAltImages = new Image[roomTypeCount];
		for(int j1 = 0; j1 < roomTypeCount; ++j1)
		{
			if(usedRooms[j1])
			{
				roomAltImages[j1] = loadImage("/map/room/" + j1 + "_1.png");
			}
		}
		objectImages = new Image[objectTypeCount];
		for(int k1 = 0; k1 < objectTypeCount; ++k1)
		{
			objectImages[k1] = loadImage("/map/other/" + k1 + ".png");
		}
		shieldImages = new Image[4];
		for(int l1 = 0; l1 < 4; ++l1)
		{
			shieldImages[l1] = loadImage("/map/other/12_" + l1 + ".png");
		}
		bombImages = new Image[4];
		for(int i2 = 0; i2 < 4; ++i2)
		{
			bombImages[i2] = loadImage("/map/other/11_" + i2 + ".png");
		}
		spriteImages = new Image[16];
		for(int j2 = 0; j2 < 16; ++j2)
		{
			spriteImages[j2] = loadImage("/tornado/" + j2 + ".png");
		}
		fenceFrames = new Image[9];
		for(int i3 = 0; i3 < 9; ++i3)
		{
			fenceFrames[i3] = loadImage("/tornado/l_" + i3 + ".png");
		}
		bossImages = new Image[4];
		for(int j3 = 0; j3 < 4; ++j3)
		{
			bossImages[j3] = loadImage("/map/other/" + (j3 + 22) + ".png");
		}
		blinkImage = loadImage("/map/other/10.png");
		turretFrames = new Image[8];
		for(int k3 = 0; k3 < 8; ++k3)
		{
			turretFrames[k3] = loadImage("/map/other/" + (k3 + 26) + ".png");
		}
		debrisImages = new Image[5];
		for(int l3 = 0; l3 < 5; ++l3)
		{
			debrisImages[l3] = loadImage("/ui/f" + (l3 + 1) + ".png");
		}
		buttonImages = new Image[9];
		for(int i4 = 0; i4 < 9; ++i4)
		{
			buttonImages[i4] = loadImage("/ui/b" + (i4 + 1) + ".png");
		}
		decorImages = new Image[8];
		for(int j4 = 0; j4 < 8; ++j4)
		{
			decorImages[j4] = loadImage("/map/other/d_" + j4 + ".png");
		}
		coinFrames = new Image[4];
		for(int k4 = 0; k4 < 4; ++k4)
		{
			coinFrames[k4] = loadImage("/tornado/s" + k4 + ".png");
		}
		// Level-specific frame sets are set to null on other levels. Code drawing them has to
		// check the level or test for null.
		if(levelIndex == 5)
		{
			barrelFrames = new Image[8];
			for(int l4 = 0; l4 < 8; ++l4)
			{
				barrelFrames[l4] = loadImage("/map/other/p_" + (l4 + 26) + ".png");
			}
		} else
		{
			barrelFrames = null;
		}
		if(levelIndex == 3)
		{
			cheImages = new Image[8];
			for(int i5 = 0; i5 < 8; ++i5)
			{
				cheImages[i5] = loadImage("/map/other/che" + i5 + ".png");
			}
		} else
		{
			cheImages = null;
		}
		if(levelIndex >= 3)
		{
			bandImagesA = new Image[4];
			for(int j5 = 0; j5 < 4; ++j5)
			{
				bandImagesA[j5] = loadImage("/tornado/dz" + j5 + ".png");
			}
		} else
		{
			bandImagesA = null;
		}
		if(levelIndex == 6)
		{
			pickupImages = new Image[4];
			for(int k5 = 0; k5 < 4; ++k5)
			{
				pickupImages[k5] = loadImage("/tornado/xz" + k5 + ".png");
			}
		} else
		{
			pickupImages = null;
		}
		if(levelIndex == 0)
		{
			gemFrames = new Image[4];
			for(int l5 = 0; l5 < 4; ++l5)
			{
				gemFrames[l5] = loadImage("/tornado/j" + l5 + ".png");
			}
		} else
		{
			gemFrames = null;
		}
	}

	private static void markTileTypes()
	{
		// Layer A values up to 8, and 21 to 23, are tile indices. Layer B values 9 to 24 are also
		// tiles, and 25 to 48 map to rooms 0 to 23. Layer C values 50 to 71 map to other images 0
		// to 21. The flag arrays must be large enough for these indices.
		for(int k = 0; k < groundLayer.length; ++k)
		{
			if(groundLayer[k] <= 8)
			{
				usedTiles[groundLayer[k]] = true;
			}
			if(groundLayer[k] == 21 || groundLayer[k] == 22 || groundLayer[k] == 23)
			{
				usedTiles[groundLayer[k]] = true;
			}
		}
		for(int l = 0; l < overlayLayer.length; ++l)
		{
			if(overlayLayer[l] > 8 && overlayLayer[l] <= 24)
			{
				usedTiles[overlayLayer[l]] = true;
			}
			if(overlayLayer[l] >= 25 && overlayLayer[l] <= 48)
			{
				usedRooms[overlayLayer[l] - 25] = true;
			}
		}
		for(int i1 = 0; i1 < objectLayer.length; ++i1)
		{
			if(objectLayer[i1] >= 50 && objectLayer[i1] <= 71)
			{
				usedObjects[objectLayer[i1] - 50] = true;
			}
		}
	}

	private static void loadUiImages()
	{
		uiImages = new Image[20];
		for(int k = 0; k < 20; ++k)
		{
			uiImages[k] = loadImage("/ui/" + k + ".png");
		}
		circleImage = loadImage("/ui/cir.png");
		endingImages = new Image[4];
		for(int l = 0; l < 4; ++l)
		{
			endingImages[l] = loadImage("/ui/e" + l + ".png");
		}
		crateFrames = new Image[9];
		for(int i1 = 0; i1 < 9; ++i1)
		{
			crateFrames[i1] = loadImage("/ui/t" + i1 + ".png");
		}
		bandImagesB = new Image[7];
		for(int j1 = 0; j1 < 7; ++j1)
		{
			bandImagesB[j1] = loadImage("/ui/l" + j1 + ".png");
		}
		arrowImages = new Image[3];
		for(int k1 = 0; k1 < 3; ++k1)
		{
			arrowImages[k1] = loadImage("/ui/a" + k1 + ".png");
		}
		iconFrames = new Image[6];
		for(int l1 = 0; l1 < 6; ++l1)
		{
			iconFrames[l1] = loadImage("/ui/y" + l1 + ".png");
		}
		smapImages = new Image[22];
		for(int i2 = 0; i2 < 22; ++i2)
		{
			smapImages[i2] = loadImage("/smap/" + i2 + ".png");
		}
		portraitFrames = new Image[12];
		for(int j2 = 0; j2 < 12; ++j2)
		{
			portraitFrames[j2] = loadImage("/ui/r" + j2 + ".png");
		}
		optionImages = new Image[9];
		for(int k2 = 0; k2 < 9; ++k2)
		{
			optionImages[k2] = loadImage("/ui/ui" + k2 + ".png");
		}
	}

	private void spawnMapObjects()
	{
		for(int k = 0; k < groundLayer.length; ++k)
		{
			// Cells are stored row by row, so the column is k % mapWidth and the row is k /
			// mapWidth.
			int mx = k % mapWidth;
			int mz = k / mapWidth;
			if(groundLayer[k] <= 8
					&& (groundLayer[k] == 3 || groundLayer[k] == 4 || groundLayer[k] == 5))
			{
				addCellSprite(groundLayer[k], mx, mz, barrageList);
			}
		}
		for(int l = 0; l < overlayLayer.length; ++l)
		{
			int mx = l % mapWidth;
			int mz = l / mapWidth;
			if(overlayLayer[l] >= 25 && overlayLayer[l] <= 48)
			{
				if(overlayLayer[l] == 37)
				{
					// Doors take consecutive ids starting from whatever doorCounter holds on entry.
					spawnEffect(overlayLayer[l], mx, mz, doorCounter);
					++doorCounter;
				}
				else
				{
					addCellSprite(overlayLayer[l], mx, mz, enemyList);
				}
			}
		}
		for(int i1 = 0; i1 < objectLayer.length; ++i1)
		{
			int mx = i1 % mapWidth;
			int mz = i1 / mapWidth;
			if(objectLayer[i1] == 99)
			{
				initPlayer(mx, mz);
			}
			// Layer C values outside 50 to 71 spawn nothing, apart from 99, which only places the
			// cursor.
			if(objectLayer[i1] < 50 || objectLayer[i1] > 71)
			{
				continue;
			}
			if(objectLayer[i1] == 50)
			{
				spawnTripleAlt(mx, mz);
			}
			else if(objectLayer[i1] == 51)
			{
				spawnTriple(mx, mz);
			}
			else
			{
				// Values 53, 64, 65 and 70 go to the hazard list, and 61 and 62 become numbered
				// blocks. Every other value from 52 to 71 goes to the block list.
				if(objectLayer[i1] != 53 && objectLayer[i1] != 64 && objectLayer[i1] != 65
						&& objectLayer[i1] != 70)
				{
					if(objectLayer[i1] == 61 || objectLayer[i1] == 62)
					{
						addBlock(mx, mz, blockCounter);
						++blockCounter;
					}
					else
					{
						addCellSprite(objectLayer[i1], mx, mz, blockList);
					}
				}
				else
				{
					addCellSprite(objectLayer[i1], mx, mz, hazardList);
				}
			}
		}
	}

	// Blocks on the map border face inward and are shifted by 10 pixels.
	private static void addBlock(int col, int row, int id)
	{
		Unit u = new Unit();
		u.place(89, col, row);
		// The checks run in order, so a corner cell ends up with the state of the last matching
		// check.
		if(col == 0)
		{
			u.state = 2;
			u.posX -= 10;
		}
		if(col % mapWidth == mapWidth - 1)
		{
			u.state = 0;
			u.posX += 10;
		}
		if(row == 0)
		{
			u.state = 3;
			u.posY -= 10;
		}
		if(row % mapWidth == mapWidth - 1)
		{
			u.state = 1;
			u.posY += 10;
		}
		// The cell and the id are kept on the unit so the block can be matched back to its map
		// position.
		u.homeX = col;
		u.homeY = row;
		u.serial = id;
		spawnPoints.add(u);
		// On level 4, blocks are also added to the active sprite list.
		if(levelIndex == 4)
		{
			activeSprites.add(u);
		}
	}

    private static void spawnAtCell(int kind, int x, int y, boolean isEnemy) {
        Unit unit = new Unit();
        unit.place(kind, x, y);
        unit.inCombat = isEnemy;
        if (x == 0) {
            unit.state = 2;
            unit.posX -= 10;
        }
        if (x % mapWidth == mapWidth - 1) {
            unit.state = 0;
            unit.posX += 10;
        }
        if (y == 0) {
            unit.state = 3;
            unit.posX -= 10;
        }
        if (y % mapWidth == mapWidth - 1) {
            unit.state = 1;
            unit.posX += 10;
        }
        unit.homeX = x;
        unit.homeY = y;
        if (levelIndex == 3) {
            if (unit.state == 2) {
                unit.posX += 3;
            }
        }

        if (unit.inCombat) {
            unit.active = true;
            activeSprites.add(unit);
        }
        if (levelIndex == 2 && achieved[1] && !achieved[4]) {
            unit.active = true;
            activeSprites.add(unit);
        }

        blockList.add(unit);
    }

    private static int remainingSpace(int cellSize, int cellCount, int index) {
        if (cellSize < cellCount) {
            if ((cellCount - (cellSize >> 1)) <= index) {
                return cellCount - cellSize;
            }
            final int start = index - (cellSize >> 1);
            if (start < 0) {
                return 0;
            }
            return start;
        }
        return 0;
    }

    private static void spawnRing(final int x, final int y, final int icon) {
        final Unit unit = new Unit();
        unit.place(80, x, y);
        unit.posX = x;
        unit.posY = y;
        unit.iconIndex = icon;
        effectList.add(unit);
    }

    private static void spawnBurst(final int x, final int y, final int step, final int icon, int mode, int variant) {
        final Unit unit = new Unit();
        unit.place(88, x, y);
        unit.posX = x;
        unit.posY = y;
        unit.pathStep = step;
        unit.variant = variant;
        unit.iconIndex = icon;
        unit.mode = mode;
        burstList.add(unit);
    }

    private static void spawnPulse(final int x, final int y) {
        final Unit unit = new Unit();
        unit.place(90, x, y);
        unit.posX = x;
        unit.posY = y;
        debrisPool.add(unit);
    }

    private static void spawnGlow(final int x, final int y, final int state) {
        final Unit unit = new Unit();
        unit.place(81, x, y);
        unit.posX = x;
        unit.posY = y;
        unit.aiState = state;
        barrelSprite.add(unit);
    }

    private static void spawnWave(final int x, final int y) {
        final Unit unit = new Unit();
        unit.place(119, x, y);
        unit.posX = x;
        unit.posY = y;
        crateSprite.add(unit);
    }

    private static void initPlayer(final int x, final int y) {
        player = new Unit();
        player.place(99, x, y);
        cameraX = remainingSpace(120, viewWidth, player.posX);
        cameraY = remainingSpace(160, viewHeight, player.posY);
        aimX = player.posX;
        aimY = player.posY + 24;
        player.health = healthLimits[levelBarIndex];
    }

    private void initActiveEnemy(final int x, final int y) {
        activeEnemy = new Unit();
        activeEnemy.place(120, x, y);
        activeEnemy.homeX = activeEnemy.posX;
        activeEnemy.homeY = activeEnemy.posY;
    }

    private static void spawnEffect(final int kind, final int x, final int y, final int extra) {
        final Unit unit = new Unit();
        unit.place(kind, x, y);
        unit.serial = extra;
        enemyList.add(unit);
    }

    private static void addCellSprite(final int kind, final int x, final int y, final SpriteList list) {
        final Unit unit = new Unit();
        unit.place(kind, x, y);
        if (collisionLayer[y * mapWidth + x] == kind) {
            switch (levelIndex) {
                case 0:
                    if (kind != 0 && kind != 1) {
                        unit.active = true;
                    }
                    break;
                case 1:
                    if (kind != 0 && kind == 40 && kind != 1) {
                        unit.active = true;
                    }
                    break;
                case 2:
                    if (kind != 0 && kind != 1 && kind != 44) {
                        unit.active = true;
                    }
                    break;
                case 3:

                case 4:

                case 5:

                case 6:
                    if (kind != 0 && kind != 1) {
                        unit.active = true;
                    }
                    break;
            }

            activeSprites.add(unit);
        }
        if (levelIndex == 0 && kind == 40) {
            unit.posX += 20;
            unit.posY += 5;
        }

        if (levelIndex == 4 && kind == 40) {
            unit.posX -= 5;
            unit.posY += 20;
        }
        if (levelIndex == 4 && kind == 43) {
            unit.posX -= 2;
            unit.posY -= 6;
        }

        if (levelIndex == 0 && kind == 42) {
            unit.posX += 37;
            unit.posY += 0;
        }
        if(levelIndex==6&&kind==43){
            unit.showIcon=true;
        }

        if (kind == 67) {
            unit.posX += 12;
            unit.posY += 0;
        }

        list.add(unit);
    }

    private static void spawnInto(final int kind, final int x, final int y, final int step, final SpriteList list) {
        final Unit unit = new Unit();
        unit.place(kind, x, y);
        unit.posX = x;
        unit.posY = y;
        unit.pathStep = step;
        list.add(unit);
    }

    private static void spawnTriple(final int x, final int y) {
        final Unit unit = new Unit();
        final Unit unit2 = new Unit();
        final Unit unit3 = new Unit();
        unit.place(51, x, y);
        unit.posX -= 5;
        unit.posY -= 10;
        unit2.place(51, x, y);
        unit2.posX += 6;
        unit2.posY -= 8;
        unit3.place(51, x, y);
        blockList.add(unit);
        blockList.add(unit2);
        blockList.add(unit3);
    }

    private static void spawnTripleAlt(final int x, final int y) {
        final Unit unit = new Unit();
        final Unit unit2 = new Unit();
        final Unit unit3 = new Unit();
        unit.place(50, x, y);
        unit.posX -= 5;
        unit.posY -= 10;
        unit2.place(50, x, y);
        unit2.posX += 5;
        unit2.posY -= 10;
        unit3.place(50, x, y);
        blockList.add(unit);
        blockList.add(unit2);
        blockList.add(unit3);
    }

    private void layoutPath(int startX, int startY, int endX, int endY, final int[][] points) {
        if (points == null) {
            return;
        }
        int x = startX;
        int stepX;
        if ((stepX = (endX - startX) / points.length) == 0) {
            stepX = 1;
        }
        for (int i = 0; i < points.length; ++i) {
            points[i][0] = randomRange(x, stepX);
            points[i][1] = randomRange(-3, 6) + startY;
            x += stepX;
        }
        final int stepLength = distance(startX, startY, endX, endY) / points.length;
        if (endY < startY) {
            for (int i = 0; i < points.length; ++i) {
                points[i][1] -= intSqrt(power(stepLength * (i + 1), 2) - power(stepX * (i + 1), 2));
            }
            return;
        }
        for (int i = 0; i < points.length; ++i) {
            points[i][1] += intSqrt(power(stepLength * (i + 1), 2) - power(stepX * (i + 1), 2));
        }
    }

    private void drawPath(final int startX, final int startY, final int endX, final int endY, final int[][] points, final int style, final int edgeColor, final int centerColor) {
        this.layoutPath(startX, startY, endX, endY, points);
        this.graphics.setClip(0, 0, 240, 320);
        drawThickLine(this.graphics, startX, startY, points[0][0], points[0][1], style, edgeColor, centerColor);
        for (int i = 1; i < points.length; ++i) {
            drawThickLine(this.graphics, points[i - 1][0], points[i - 1][1], points[i][0], points[i][1],
                    style, edgeColor, centerColor);
        }
        final int last = points.length - 1;
        drawThickLine(this.graphics, points[last][0], points[last][1], endX, endY, style, edgeColor, centerColor);
    }

    private static void drawColoredLine(final Graphics graphics, final int x0, final int y0,
                                        final int x1, final int y1, final int color) {
        graphics.setColor(color);
        graphics.drawLine(x0, y0, x1, y1);
    }

    private static void drawThickLine(final Graphics graphics, int x0, int y0, int x1, int y1, final int style, final int edgeColor,
                                      final int centerColor) {
        if (style == 1) {
            drawColoredLine(graphics, x0, y0, x1, y1, 128);
            return;
        }
        drawColoredLine(graphics, x0, y0, x1, y1, centerColor);
        x0--;
        x1--;
        drawColoredLine(graphics, x0, y0, x1, y1, edgeColor);
        x0++;
        x1++;
        drawColoredLine(graphics, x0, y0, x1, y1, edgeColor);
    }

    public static int[] projectPoint(final int angle, final int centerX,
                                     final int centerY, final int scalePercent,
                                     final int verticalScalePercent, final boolean flag) {
        final int[] result = new int[3];
        angleIndex = angle;
        angleIndex += (dialogClosed ? 4 : 2);
        orbitClockwise = flag;
        if (orbitClockwise) {
            result[0] = centerX + (1 * scalePercent * cosTable[angleIndex % 37] / 1024);
            result[1] = centerY + (1 * verticalScalePercent * sinTable[angleIndex % 37] / 1024);
        } else {
            result[0] = centerX + (1 * scalePercent * sinTable[angleIndex % 37] / 1024);
            result[1] = centerY + (1 * verticalScalePercent * cosTable[angleIndex % 37] / 1024);
        }
        if (angleIndex >= 36) {
            angleIndex = 0;
        }
        result[2] = angleIndex;
        return result;
    }

    private int[] computeSpinPoint(final int startAngle, final int centerX, final int centerY,
                                   final int scale, final int scale2, final boolean reverse,
                                   final int screenMode) {
        final int[] array = new int[3];
        angleIndex = startAngle;
        if (isKeyHeld(16)) {
            if (blockUp || levelIndex != 0) {
                angleIndex += 36;
            }
        } else if (isKeyHeld(64)) {
            if (blockRight || levelIndex != 0) {
                ++angleIndex;
            }
        }
        if (levelIndex == 100 && levelIndex != 3 && screenMode == 6) {
            if (stageFrames % 2 == 0) {
                angleIndex += (reverse ? 36 : 1);
            }
            if (!reverse) {
                if (coneAngles[0] < 33) {
                    if (angleIndex % 37 >= coneAngles[1]) {
                        sweepReversed = true;
                    }
                } else if (angleIndex % 37 <= 29 && angleIndex % 37 >= coneAngles[1]) {
                    sweepReversed = true;
                }
            } else if (coneAngles[1] >= 4) {
                if (angleIndex % 37 <= coneAngles[0]) {
                    sweepReversed = false;
                }
            } else if (angleIndex % 37 > 30 && angleIndex % 37 <= coneAngles[0]) {
                sweepReversed = false;
            }
        }
        array[0] = centerX + (1 * scale * cosTable[angleIndex % 37] / 1024);
        array[1] = centerY + (1 * scale2 * sinTable[angleIndex % 37] / 1024);
        angleIndex %= 37;
        array[2] = angleIndex;
        return array;
    }

    public static boolean isInBounds(final int x, final int y) {
        final int screenXFromTile = Unit.screenXFromTile(x, y);
        final int screenYFromTile = Unit.screenYFromTile(x, y);
        return screenXFromTile >= 0 && screenXFromTile < mapWidth && screenYFromTile >= 0
            && screenYFromTile < mapWidth;
    }

    private static int signedArea(int x1, int y1, int x2, int y2, int x3, int y3) {
        return abs((x1 * y2 + x2 * y3 + x3 * y1 - x1 * y3 - x2 * y1 - x3 * y2) / 2);
    }

    private static boolean pointInTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int px, int py) {
        int d = signedArea(x1, y1, x2, y2, x3, y3);
        int d1 = signedArea(x1, y1, x2, y2, px, py) + signedArea(x3, y3, x2, y2, px, py) + signedArea(x1, y1, x3, y3, px, py)
                - d;
        if (abs(d1) <= 15) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean pointInTriangleSprite(int x1, int y1, int x2, int y2, int x3, int y3, final Unit unit) {
        return pointInTriangle(x1, y1, x2, y2, x3, y3, unit.posX, unit.posY);
    }

    private static void drawSnow(final Graphics graphics, final int x, final int y, final int width, final int height) {
        graphics.setClip(x, y, width, height);
        graphics.setColor(16777215);
        if (!blinkPhase) {
            for (int i = 1000; --i >= 0;) {
                final int dx = random.nextInt() % width;
                final int dy = random.nextInt() % height;
                if (phase == 18) {
                    graphics.drawLine(x + dx, y + dy, x + dx, y + dy);
                    graphics.drawLine(x + dx + 1, y + dy, x + dx + 1, y + dy);
                    graphics.drawLine(x + dx + 1, y + dy + 1, x + dx + 1, y + dy + 1);
                } else {
                    graphics.drawLine(x + dx, y + dy, x + dx, y + dy);
                }
            }
            return;
        }
        int reseed = 0;
        if (snowDelay-- < 0) {
            reseed = 1;
            snowDelay = 0;
        }
        int j = 18;
        while (--j >= 0) {
            final short px = snowX1[j];
            final short py = snowY1[j];
            graphics.drawLine(x + px, y + py, x + px + (blinkPhase ? 30 : 1), y + py);
            if (reseed != 0) {
                snowX1[j] += random.nextInt() % width;
                snowY1[j] += random.nextInt() % height;
            }
            if (snowX1[j] >= width) {
                snowX1[j] -= width;
            }
            if (snowX1[j] < 0) {
                snowX1[j] += width;
            }
            if (snowY1[j] >= height) {
                snowY1[j] -= height;
            }
            if (snowY1[j] < 0) {
                snowY1[j] += height;
            }
        }
        int k = 18;
        while (--k >= 0) {
            final short px = snowX2[k];
            final short py = snowY2[k];
            graphics.drawLine(x + px, y + py, x + px + (blinkPhase ? 10 : 0), y + py);
            if (reseed != 0) {
                snowX2[k] += random.nextInt() % width;
                snowY2[k] += random.nextInt() % height;
            }
            if (snowX2[k] >= width) {
                snowX2[k] -= width;
            }
            if (snowX2[k] < 0) {
                snowX2[k] += width;
            }
            if (snowY2[k] >= height) {
                snowY2[k] -= height;
            }
            if (snowY2[k] < 0) {
                snowY2[k] += height;
            }
        }
        int l = 18;
        while (--l >= 0) {
            final short px = snowX3[l];
            final short py = snowY3[l];
            graphics.drawLine(x + px, y + py, x + px + (blinkPhase ? 2 : 0), y + py);
            if (reseed != 0) {
                snowX3[l] += (random.nextInt() % width);
                snowY3[l] += (random.nextInt() % height);
            }
            if (snowX3[l] >= width) {
                snowX3[l] -= width;
            }
            if (snowX3[l] < 0) {
                snowX3[l] += width;
            }
            if (snowY3[l] >= height) {
                snowY3[l] -= height;
            }
            if (snowY3[l] < 0) {
                snowY3[l] += height;
            }
        }
    }

    private static void initSnow() {
        GameCanvas.snowX1 = new short[18];
        GameCanvas.snowY1 = new short[18];
        int i = 18;
        while (--i >= 0) {
            GameCanvas.snowX1[i] = (short) (random.nextInt() % snowRangeX + snowRangeX);
            GameCanvas.snowY1[i] = (short) (random.nextInt() % snowRangeY + snowRangeY);
        }
        GameCanvas.snowX2 = new short[18];
        GameCanvas.snowY2 = new short[18];
        int j = 18;
        while (--j >= 0) {
            GameCanvas.snowX2[j] = (short) (random.nextInt() % snowRangeX + snowRangeX);
            GameCanvas.snowY2[j] = (short) (random.nextInt() % snowRangeY + snowRangeY);
        }
        GameCanvas.snowX3 = new short[18];
        GameCanvas.snowY3 = new short[18];
        int k = 18;
        while (--k >= 0) {
            GameCanvas.snowX3[k] = (short) (random.nextInt() % snowRangeX + snowRangeX);
            GameCanvas.snowY3[k] = (short) (random.nextInt() % snowRangeY + snowRangeY);
        }
    }

    private void queueMusic(final byte track) {
        if (!inMenu) {
            return;
        }
        if (phase == 1) {
            return;
        }
        this.stopMusic();
        this.pendingMusic = track;
        this.fadeCounter = 0;
        this.musicPending = true;
    }

    private void stopMusic() {
        if (this.musicPlayer != null) {
            try {
                this.musicPlayer.stop();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void playMusic(final byte track) {
        try {
            // The player being replaced is released before the next one is made.
            if (this.musicPlayer != null) {
                this.musicPlayer.close();
                this.musicPlayer = null;
            }
            if (this.musicTrack > 0) {
                this.stopMusic();
                this.musicPlayer = Manager.createPlayer(openResource("a".getClass(), "/sound/1.mid"), "audio/midi");
                this.musicPlayer.realize();
                this.musicPlayer.prefetch();
                if (this.musicPlayer != null) {
                    ((VolumeControl) this.musicPlayer.getControl("VolumeControl"))
                        .setLevel(this.musicVolumes[this.musicTrack]);
                    this.musicPlayer.setLoopCount(-1);
                    this.musicPlayer.start();
                }
            }
            if (this.musicTrack == 0) {
                this.stopMusic();
                this.musicPlayer = Manager.createPlayer(openResource("a".getClass(), "/sound/1.mid"), "audio/midi");
                this.musicPlayer.realize();
                this.musicPlayer.prefetch();
                if (this.musicPlayer != null) {
                    ((VolumeControl) this.musicPlayer.getControl("VolumeControl"))
                        .setLevel(0);
                    this.musicPlayer.setLoopCount(-1);
                    this.musicPlayer.start();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static int sineLookup(final int angle) {
        if (angle < 0) {
            return sineLookup(-angle);
        }
        final int normalized = (angle + 360) % 360;
        if (normalized < 90) {
            return GameCanvas.curveTable[normalized];
        }
        if (normalized < 180) {
            return GameCanvas.curveTable[180 - normalized];
        }
        if (normalized < 270) {
            return -GameCanvas.curveTable[normalized - 180];
        }
        return -GameCanvas.curveTable[360 - normalized];
    }

    private void drawWavyImage(final Image image, final int x, final int y, final int sliceWidth, final int amplitude, final int wavelength, int waveOffset) {
        final int left = image.getWidth() - sliceWidth >> 1;
        for (int i = 0; i < GameCanvas.waveImage.getHeight(); ++i) {
            this.drawCenteredRegion(image, left, i, sliceWidth, 1, x + left
                + (amplitude * sineLookup((i - waveOffset) * 360 / wavelength) >> 8), y + i);
        }
    }

    private static void initWave() {
        GameCanvas.waveImage = GameCanvas.spriteImages[0];
        GameCanvas.waveAmplitude = 45;
        GameCanvas.waveLength = GameCanvas.waveImage.getHeight() * 3 / 4;
        GameCanvas.wavePhase = GameCanvas.waveImage.getHeight();
        GameCanvas.waveSliceWidth = 2;
        GameCanvas.waveDrawn = true;
        GameCanvas.hudX = 0;
        GameCanvas.waveX = GameCanvas.player.posX - cameraX + 3;
        GameCanvas.waveY = GameCanvas.player.posY - cameraY - 30;
    }

    private void updateWave() {
        if (GameCanvas.hudX >= 130) {
            return;
        }
        if (GameCanvas.waveDrawn && GameCanvas.hudX >= 30) {
            GameCanvas.waveActive = false;
            return;
        }
        if (GameCanvas.waveDrawn) {
            this.drawWavyImage(GameCanvas.waveImage, GameCanvas.waveX,
                GameCanvas.waveY, GameCanvas.waveSliceWidth, GameCanvas.waveAmplitude, GameCanvas.waveLength, GameCanvas.wavePhase);
            if (GameCanvas.waveSliceWidth < GameCanvas.waveImage.getWidth()) {
                GameCanvas.waveSliceWidth += 6;
            } else if (GameCanvas.waveAmplitude > 0) {
                GameCanvas.waveAmplitude -= 4;
                if (GameCanvas.waveAmplitude <= 0) {
                    GameCanvas.waveDrawn = false;
                }
            }
            ++GameCanvas.wavePhase;
            GameCanvas.waveActive = true;
            return;
        }
        GameCanvas.waveActive = false;
    }

    private void drawCenteredRegion(Image image, int srcX, int srcY, int width, int height, int x, int y) {
        drawAligned(image, x, y, srcX, srcY, width, height, 48, graphics);
    }

    // RC4 key schedule
    private void rc4Init(final byte[] key) {
        for (int i = 0; i < 256; ++i) {
            this.dataBuffer[i] = (byte) i;
        }
        int j = 0;
        for (int i = 0; i < 256; ++i) {
            j = (j + this.dataBuffer[i] + key[i % key.length] & 0xFF);
            final byte tmp = this.dataBuffer[i];
            this.dataBuffer[i] = this.dataBuffer[j];
            this.dataBuffer[j] = tmp;
        }
        this.dataIndexA = 0;
        this.cleanupStep = 0;
    }

    private static final int hashString(final String s) {
        final byte[] bytes = s.getBytes();
        int hash = 147;
        try {
            int length = bytes.length;
            while (length > 0) {
                length--;
                hash = hash * 147 ^ bytes[length];
            }
            return hash;
        } catch (Exception ex) {
            return hash;
        }
    }

    public static long timeMillis() {
        if (GameCanvas.dataKey >= 1) {
            return System.currentTimeMillis();
        }
        return 0L;
    }

    public static InputStream openResource(final Class clazz, final String str) {
        if (GameCanvas.dataKey >= 1) {
            if (clazz != null) {
                return clazz.getResourceAsStream(str);
            }
            String string = str;
            if (!str.startsWith("/")) {
                string = new StringBuffer().append("/").append(string).toString();
            }
            return "".getClass().getResourceAsStream(string);
        } else {
            return null;
        }
    }

    private String unscrambleString(final String s) {
        final char[] array = new char[s.length()];
        s.getChars(0, s.length(), array, 0);
        char key = '\u0000';
        for (int i = 0; i < array.length; ++i) {
            array[i] = (char) (array[i] - '\u0001' ^ key++);
        }
        return new String(array);
    }

    // RC4 keystream applied to input, written to output
    private void rc4Crypt(final byte[] input, final int inOffset, final byte[] output, final int outOffset,
                          final int length) {
        int dataIndexA = this.dataIndexA;
        int cleanupStep = this.cleanupStep;
        for (int i = 0; i < length; ++i) {
            dataIndexA = (dataIndexA + 1 & 0xFF);
            cleanupStep = (cleanupStep + this.dataBuffer[dataIndexA] & 0xFF);
            final byte tmp = this.dataBuffer[dataIndexA];
            this.dataBuffer[dataIndexA] = this.dataBuffer[cleanupStep];
            this.dataBuffer[cleanupStep] = tmp;
            output[outOffset + i] = (byte) (input[inOffset + i]
                ^ this.dataBuffer[this.dataBuffer[dataIndexA] + this.dataBuffer[cleanupStep] & 0xFF]);
        }
        this.dataIndexA = dataIndexA;
        this.cleanupStep = cleanupStep;
    }

    private final void sha1Init() {
        this.digestA = 1732584193;
        this.digestB = -271733879;
        this.digestC = -1732584194;
        this.digestD = 271733878;
        this.dataIndexG = 0;
        this.byteCount = 0L;
        this.bufferLength = 0;
        this.dataIndexG = -1009589776;
        this.buffer = new byte[64];
        this.dataWords = new int[80];
    }

    private static void writeIntBigEndian(final byte[] buffer, final int offset, final int value) {
        buffer[offset] = (byte) (value >>> 24);
        buffer[offset + 1] = (byte) (value >>> 16);
        buffer[offset + 2] = (byte) (value >>> 8);
        buffer[offset + 3] = (byte) value;
    }

    // SHA-1 compression of one 64-byte block
    private void unscramble(byte[] buffer, int offset) {
        int[] block = this.dataWords;
        for (int i = 0; i < 16; i++) {
            block[i] = (buffer[offset++] << 24) | ((buffer[offset++] & 0xff) << 16) |
                    ((buffer[offset++] & 0xff) << 8) | (buffer[offset++] & 0xff);
        }

        for (int i = 16; i < 80; i++) {
            int n = block[i - 3] ^ block[i - 8] ^ block[i - 14] ^ block[i - 16];
            block[i] = (n << 1) | (n >>> 31);
        }

        int m = digestA;
        int n = digestB;
        int i1 = digestC;
        int j = digestD;
        int k = dataIndexG;

        int i = 0;
        for (; i < 20; i++) {
            int temp = ((m << 5) | (m >>> 27)) + (n & i1 | ~n & j) + 0x5a827999 + block[i] + k;
            k = j;
            j = i1;
            i1 = (n << 30) | (n >>> 2);
            n = m;
            m = temp;
        }

        for (; i < 40; i++) {
            int temp = ((m << 5) | (m >>> 27)) + (n ^ i1 ^ j) + 0x6ed9eba1 + block[i] + k;
            k = j;
            j = i1;
            i1 = (n << 30) | (n >>> 2);
            n = m;
            m = temp;
        }

        for (; i < 60; i++) {
            int temp = ((m << 5) | (m >>> 27)) + (n & i1 | n & j | i1 & j) + 0x8f1bbcdc + block[i] + k;
            k = j;
            j = i1;
            i1 = (n << 30) | (n >>> 2);
            n = m;
            m = temp;
        }

        for (; i < 80; i++) {
            int temp = ((m << 5) | (m >>> 27)) + (n ^ i1 ^ j) + 0xca62c1d6 + block[i] + k;
            k = j;
            j = i1;
            i1 = (n << 30) | (n >>> 2);
            n = m;
            m = temp;
        }

        digestA += m;
        digestB += n;
        digestC += i1;
        digestD += j;
        dataIndexG += k;

        // This counts bits, not bytes: 64 bytes is 512 bits, which matches the bit length that
        // finish writes.
        byteCount += 512;
    }

    /**
     * Pads the message as SHA-1 requires and writes the five state words big-endian at
     * output[offset..offset+20). With 3 bytes buffered: 0x80 goes at index 3, zeros fill up to 56,
     * and the bit length 24 fills 56..63.
     */
    private final void finish(byte[] output, int offset) {
        if (this.buffer != null) {
            int length = this.bufferLength;
            long bitCount = this.byteCount + ((long)length << 3);
            this.buffer[length++] = -128;
            // The 0x80 byte leaves no room for the 8-byte length, so an extra block is compressed
            // first.
            if (length > 56) {
                while(length < 64) {
                    this.buffer[length++] = 0;
                }

                this.unscramble(this.buffer, 0);
                length = 0;
            }

            while(length < 56) {
                this.buffer[length++] = 0;
            }

            GameCanvas.writeIntBigEndian(this.buffer, 56, (int)(bitCount >> 32));
            GameCanvas.writeIntBigEndian(this.buffer, 60, (int)bitCount);
            this.unscramble(this.buffer, 0);
            this.buffer = null;
            this.dataWords = null;
        }

        GameCanvas.writeIntBigEndian(output, offset, this.digestA);
        GameCanvas.writeIntBigEndian(output, offset + 4, this.digestB);
        GameCanvas.writeIntBigEndian(output, offset + 8, this.digestC);
        GameCanvas.writeIntBigEndian(output, offset + 12, this.digestD);
        GameCanvas.writeIntBigEndian(output, offset + 16, this.dataIndexG);
    }

    /**
     * Returns a 20-byte SHA-1 digest. It can only be called once per hashing run, because finish
     * drops the buffers and a later update would fail.
     */
    private final byte[] digest() {
        byte[] result = new byte[20];
        this.finish(result, 0);
        return result;
    }

    /**
     * Stores partial input in buffer and compresses every full 64-byte block. The bytes left over
     * afterwards are always fewer than 64.
     */
    private final void update(byte[] input, int offset, int length) {
        if (this.bufferLength > 0) {
            int remaining = 64 - this.bufferLength;
            if (length >= remaining) {
                System.arraycopy(input, offset, this.buffer, this.bufferLength, remaining);
                this.unscramble(this.buffer, 0);
                this.bufferLength = 0;
                offset += remaining;
                length -= remaining;
            }
        }

        while(length >= 64) {
            this.unscramble(input, offset);
            offset += 64;
            length -= 64;
        }

        System.arraycopy(input, offset, this.buffer, this.bufferLength, length);
        this.bufferLength += length;
    }

    /**
     * Returns null until markShown has run at least once.
     */
    public static Displayable getCurrentDisplayable() {
        return Display.getDisplay(midlet).getCurrent() == null ? null : dataKey < 1 ? null : Display.getDisplay(midlet).getCurrent();
    }

    private void markShown() {
        ++dataKey;
    }

    private static int readInt(byte[] bytes, int offset) {
        return ((bytes[offset] & 255) << 24) | ((bytes[offset + 1] & 255) << 16) | ((bytes[offset + 2] & 255) << 8) | (bytes[offset + 3] & 255);
    }

    /**
     * Layout is: byte 0 is the version, bytes 1..7 are mixed into the RC4 key, then comes the
     * ciphertext. Plaintext is a 4-byte size, a -1 marker, the body, and a 20-byte SHA-1. Minimum
     * length is 36 = 8 + 8 + 20.
     */
    private byte[] unpackPayload(byte[] key, byte[] payload) {
        int length = payload.length;

        if (length < 36) {
            throw new IllegalArgumentException();
        }
        if (payload[0] != this.dataMode) {
            throw new IllegalArgumentException();
        }
        this.sha1Init();
        this.update(payload, 1, 7);
        this.update(key, 0, key.length);
        this.rc4Init(this.digest());

        byte[] decrypted = new byte[length - 8];
        this.rc4Crypt(payload, 8, decrypted, 0, length - 8);

        // The check hash covers the 8 header bytes plus the plaintext minus its final 20 bytes.
        // For a 100-byte payload it hashes 72 plaintext bytes and compares them with
        // plaintext[72..92).
        this.sha1Init();
        this.update(payload, 0, 8);
        this.update(decrypted, 0, length - 28);
        byte[] digest = this.digest();

        for (int i = 0; i < 20; i++) {
            if (digest[i] != decrypted[length - 28 + i]) {
                throw new IllegalArgumentException();
            }
        }

        int size = readInt(decrypted, 0);
        int marker = readInt(decrypted, 4);

        byte[] result = new byte[size];
        if (marker != -1) {
            throw new IllegalArgumentException();
        }
        // Copies length-36 body bytes. If the declared size is smaller than that, arraycopy
        // throws.
        System.arraycopy(decrypted, 8, result, 0, length - 36);
        return result;
    }

    private byte[] decodeData() {
        try {
            byte[] key = new byte[16];
            System.arraycopy(unscrambleString("d5b<2df7").getBytes(), 0, key, 0, 8);
            System.arraycopy(unscrambleString("g:72c85f").getBytes(), 0, key, 8, 8);
            return unpackPayload(key, GameCanvas.data);
        } catch (Exception e) {
            return null;
        }
    }

    private void loadResources() {
        try {
            data = this.decodeData();
            int offset = 0;

            // Each label is the decimal string of one big-endian int, taken from the first
            // labels.length*4 bytes. labels must already be allocated.
            for(int i = 0; i < GameCanvas.labels.length; labels[i++] = String.valueOf((data[offset++] & 255) << 24 | (data[offset++] & 255) << 16 | (data[offset++] & 255) << 8 | data[offset++] & 255)) {
            }

            // The image bytes start at a fixed offset of 80, no matter how many labels were read.
            this.image = Image.createImage(data, 80, data.length - 80);
            data = null;
            if (this.image == null) {
                midlet.notifyDestroyed();
            }
        } catch (Exception e) {
            data = null;
            midlet.notifyDestroyed();
        }

    }

    /**
     * Draws black at four one-pixel offsets, then white on top, giving an outlined string. Anchor
     * 20 is TOP|LEFT.
     */
    private static final void DrawEffect(Graphics g, String s, int x, int y) {
        g.setColor(0);
        g.drawString(s, x, y - 1, 20);
        g.drawString(s, x - 1, y, 20);
        g.drawString(s, x + 1, y, 20);
        g.drawString(s, x, y + 1, 20);
        g.setColor(0xFFFFFF);
        g.drawString(s, x, y, 20);
    }

    public void initGame() throws Exception {
        ((MainJlet)GameCanvas.midlet).prepareGame();
        ((MainJlet)GameCanvas.midlet).startGame();
    }

    private void onIdle() {}

    public GameCanvas(MIDlet game, int mode) {
        this.dataOffset = 64;
        this.dataTimer = 2048L;
        // midlet must be set before loadResources, which calls notifyDestroyed on failure.
        dataStamp = 0L;
        midlet = game;
        this.loadResources();
        this.setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
    }

    public void startThread() {
        new Thread(this).start();
    }

    /**
     * labels must hold at least 17 entries for indices 12, 14 and 16.
     */
    public static boolean isKey14Invalid() {
        return expectedHash14 != hashString(labels[14]) - dataStamp;
    }

    public static boolean isKey12Invalid() {
        return expectedHash12 != hashString(labels[12]) - dataStamp;
    }

    public static boolean isKey16Invalid() {
        return expectedHash16 != hashString(labels[16]) - dataStamp;
    }
}
