import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

//主要画面
public final class GameCanvas extends Canvas
        implements Runnable {
    private static Font font;
    private Graphics graphics;
    private boolean running;
    private long frameCount2;
    private MainJlet app;
    private long frameStart;
    private long frameTime;
    private long frameDelay;
    public static final byte[][] levelData;
    private static int difficultyIndex;
    private int keyPressed;
    private int[] flags = new int[1];
    public static int animTick2;
    public static int coinCount;
    public static int frameCount;
    public static int elapsedTicks;
    public static Random random;
    private boolean gameOver = true;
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
    private boolean blinkFlag = true;
    private boolean falling;
    private int jumpHeight;
    private static int bonusTimer;
    private boolean crashed;
    private int crashFrame;
    private static boolean[] obstacleFlags;
    private static int obstacleCount;
    private int laneIndex;
    private int[] laneX = new int[6];
    private int[] laneY = {3, 3, 3, 3, 3, 3};
    private static int scoreBonus;
    private static final int[] levelWidths;
    private Image[] carImages = new Image[6];
    private int[][] positions = new int[6][2];
    private Image[] backgroundImages2 = new Image[2];
    private boolean inMenu = false;
    private byte[][] byteTable = new byte[16][4];
    int auxCount;
    public static int globalCounter;
    public static int globalIndex;
    public static boolean[] globalFlags;
    public static int statusValue;
    public static int statusCode;
    public static boolean statusFlag;
    public static int stageValue;
    public static int stageIndex;
    public static boolean stageFlag;
    public static boolean stageSwitch;
    public static int globalTimer;
    public static int animTick;
    public static int levelTime;
    public static int direction;
    public static boolean hasNitro;
    public static boolean finished;
    public static boolean newRun;
    public static int runProgress;
    public static Book book;
    public static int bonusPoints;
    public static int sharedCount;
    public static int sharedTimer;
    public boolean releaseMode = true;
    public static int bonusX;
    public static boolean gameStarted;
    public static int selectCursor;
    private boolean[] switchFlags = new boolean[4];
    private Player musicPlayer;
    private int musicTrack = 3;
    private short[] musicVolumes = {0, 20, 40, 60, 80, 100};
    private byte pendingMusic;
    private int fadeCounter;
    private boolean musicPending;
    private static String[] bootStrings;
    private int bootStringIndex = 0;
    private int dataOffset;
    private long dataTimer;
    private static long dataStamp;
    private Image bootImage;
    private byte bootMode = 2;
    private int bootCounter;
    private int bootIndex;
    private long bootTime;
    private static int dataKey;

    public final void keyPressed(int keyCode) {
        this.clearKeys();
        this.pressKey(this.mapKey(keyCode));
        if (animTick2 > 0) {
            return;
        }

        // coinCount takes the key only while animTick2 is 0 or less.
        coinCount = this.mapKey(keyCode);
    }

    public final void keyRepeated(int keyCode) {
        this.pressKey(this.mapKey(keyCode));
    }

    public final void keyReleased(int keyCode) {
        this.releaseKey(this.mapKey(keyCode));
        int mapped = this.mapKey(keyCode);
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
                ++frameCount2;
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
                bootStrings[bootStringIndex] = processBootString(bootStrings[bootStringIndex]);
                bootStringIndex++;
            }

            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0xFFFFFF);
            if (bootImage != null) {
                // Anchor 3 here is the MIDP value HCENTER|VCENTER. It is not the class-defined
                // anchor 3 of drawAligned, which places the image right-top.
                g.drawImage(bootImage, getWidth() / 2,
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
                this.graphics.drawString("按5键返回游戏", 120, 160, 17);
                return;
            } else {
                switch (phase) {
                    case 0:
                        updateIntro();
                        break;
                    case 1:
                        updateLogo2();
                        break;
                    case 2:
                        drawPlayField();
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
                        runWordRound();
                        break;
                    case 20:
                        updateStageClear();
                        break;
                    case 22:
                        updateIntro2();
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
                jumpHeight = 0;
                obstacleCount = 0;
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

        animTick = 0;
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

        ((VolumeControl) ((Controllable) musicPlayer)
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
        ++animTick3;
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
            jumpHeight = 0;
            obstacleCount = 0;
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0xFFFFFF);
        book.drawPage(graphics, bonusPoints, 5, 70);
        int titleIndex;
        // Phase 5 uses title image 3 and phase 6 uses image 4. 240 - w >> 1 parses as (240 - w) >>
        // 1 because shift binds looser than minus, and this centres the image.
        drawImageAligned(carImages[titleIndex = phase == 5 ? 3 : 4],
                240 - carImages[titleIndex].getWidth() >> 1,
                20, 5, graphics);
        drawIcon(0, 0, 4);
        // Arrows bob by one pixel, holding one offset for 4 of every 6 frames and the other for 2.
        // Each shows only when another page exists in that direction.
        if (bonusPoints > 1) {
            drawIcon(230, 55
                            + (((animTick3
                    % 6) < 4) ? 1 : -1),
                    2);
        }

        if (bonusPoints < book.pageCount) {
            drawIcon(230,
                    280
                            + (((animTick3
                            % 6) < 4) ? -1 : 1),
                    3);
        }

        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0xFFFFFF);
        String pageText;
        // "\\" in the source is a single backslash, so page 2 of 5 reads 2\5.
        graphics
                .drawString(
                        pageText = new StringBuffer().append(
                                String.valueOf(bonusPoints)).append("\\")
                                .append(String.valueOf(book.pageCount)).toString(),
                        (240 - font.stringWidth(pageText))
                                / 2 + 1, 300, 0);
    }

    /**
     * This is the same as drawWordList except that the page starts at y 85 and the label sits at y
     * 302.
     */
    private void drawWordListAlt() {
        clearScreen(0);
        ++animTick3;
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
            jumpHeight = 0;
            obstacleCount = 0;
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0xFFFFFF);
        book.drawPage(graphics, bonusPoints, 5, 85);
        int titleIndex;
        drawImageAligned(carImages[titleIndex = phase == 5 ? 3 : 4],
                240 - carImages[titleIndex].getWidth() >> 1,
                20, 5, graphics);
        drawIcon(0, 0, 4);
        if (bonusPoints > 1) {
            drawIcon(230, 55
                            + (((animTick3
                    % 6) < 4) ? 1 : -1),
                    2);
        }

        if (bonusPoints < book.pageCount) {
            drawIcon(230,
                    280
                            + (((animTick3
                            % 6) < 4) ? -1 : 1),
                    3);
        }

        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0xFFFFFF);
        String pageText;
        graphics
                .drawString(
                        pageText = new StringBuffer().append(
                                String.valueOf(bonusPoints)).append("\\")
                                .append(String.valueOf(book.pageCount)).toString(),
                        (240 - font.stringWidth(pageText))
                                / 2 + 1, 302, 0);
    }

    // ⬇ 菜单流程：速度与音乐设置
    private void drawSettings() {
        clearScreen(0);
        // scrollY counts frames on this screen, and callers set it to 0. The first frame copies
        // musicTrack and difficultyIndex into the editable levelTime and direction, and selects
        // the speed row.
        ++scrollY;
        if (scrollY == 1) {
            levelTime = musicTrack;
            direction = difficultyIndex;
            panelX = 90;
            panelY = 90;
            animTick = 0;
            finished = true;
            hasNitro = false;
        }

        graphics.setClip(0, 0, 240, 320);
        // finished marks the speed row as selected and hasNitro marks the music row. The selected
        // row is drawn in the brighter colour.
        graphics.setColor(finished ? 15858500 : 5279768);
        graphics.drawString("速度:", panelX - 35 - 13 + 14,
                panelY + 10 + 60, 0);
        graphics.setColor(hasNitro ? 15858500 : 5279768);
        graphics.drawString("音乐:", panelX - 35 - 13 + 14,
                panelY + 50 + 60, 0);
        // Bar i sits at x panelX + 24 + 14i, with height 6 + 2i and its top raised by 2i, so all
        // bottoms line up at panelY + 80. Bar 4 is 14 px tall. Filled bars show the value, and the
        // five outlines below show the range 0..5.
        for (int level = 0; level < direction; level++) {
            graphics
                    .setColor(finished ? 15858500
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

        for (int level = 0; level < levelTime; level++) {
            graphics
                    .setColor(hasNitro ? 15858500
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
                    .setColor(finished ? 15858500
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
                    .setColor(hasNitro ? 15858500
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

        if (hasNitro) {
            if (isKeyPressed(64)) {
                levelTime++;
                blinkFlag = !blinkFlag;
                if (levelTime > 5) {
                    levelTime = 5;
                }

                // The level is applied to the player at once and mirrored in gameOver, which is
                // false only at level 0.
                musicTrack = levelTime;
                if (musicTrack == 0) {
                    gameOver = false;
                } else {
                    gameOver = true;
                }

                if (musicPlayer != null) {
                    ((VolumeControl) ((Controllable) musicPlayer)
                            .getControl("VolumeControl"))
                            .setLevel((musicVolumes)[musicTrack]);
                }

            } else if (isKeyPressed(16)) {
                levelTime--;
                blinkFlag = !blinkFlag;
                if (levelTime <= 0) {
                    levelTime = 0;
                }

                musicTrack = levelTime;
                if (musicTrack == 0) {
                    gameOver = false;
                } else {
                    gameOver = true;
                }

                if (musicPlayer != null) {
                    ((VolumeControl) ((Controllable) musicPlayer)
                            .getControl("VolumeControl"))
                            .setLevel((musicVolumes)[musicTrack]);
                }
            }
        }

        if (finished) {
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
            animTick = (animTick + 1) % 2;
            hasNitro = (animTick == 1);
            finished = (animTick == 0);
            hasNitro = (animTick == 1);
        } else if (isKeyPressed(4)) {
            animTick = (animTick + 1) % 2;
            finished = (animTick == 0);
            hasNitro = (animTick == 1);
        } else if (isKeyPressed(4096)) {
            // Leaving resets jumpHeight and obstacleCount, so the menu rolls out again with row 0
            // selected.
            phase = 0;
            jumpHeight = 0;
            obstacleCount = 0;
            inMenu = false;
        }

        drawImageAligned(carImages[2],
                240 - carImages[2].getWidth() >> 1, 20, 5,
                graphics);
        drawIcon(0, 0, 4);
    }

    /**
     * This shows the title screen while falling is false, then the six-row main menu, where row i
     * is carImages[i].
     */
    private void updateIntro() {
        inMenu = true;
        gameStarted = false;
        selectCursor = 0;
        if (!falling) {
            clearScreen(0xffffff);
            jumpHeight++;

            if (jumpHeight >= 2) {
                graphics.drawImage(backgroundImages2[1], 120, 160,
                        Graphics.VCENTER | Graphics.HCENTER);
            }

            // The text shows on 4 of every 6 frames.
            if (jumpHeight % 6 <= 3) {
                // 任意键继续
                graphics.setColor(241, 251, 68);
                graphics.drawString("按任意键继续!",
                        (240 - font.stringWidth("按任意键继续!")) / 2 + 1,
                        270, 0);
            }

            // falling is set true here, and the first branch needs backgroundImages2, which is
            // dropped below.
            if (keyPressed != 0) {
                queueMusic((byte) 6);
                falling = true;
                jumpHeight = 0;
                backgroundImages2 = null;
                clearKeys();
                loadIcons();
                return;
            }

        } else {
            clearScreen(0x000000);
            jumpHeight++;
            if (jumpHeight == 1) {
                // The row spacing is the image height minus 8, so rows overlap by 8 px. The six
                // rows are centred vertically; for example, a spacing of 40 gives startY (320 -
                // 240) / 2 = 40.
                laneIndex = (carImages[0].getHeight()) - 8;
                int startX = 240 - carImages[0].getWidth() >> 1;
                int startY = 320 - laneIndex * 6 >> 1;
                for (int row = 0; row < positions.length; row++) {
                    positions[row][0] = startX;
                    positions[row][1] = startY;
                    // scoreBonus becomes the sum of levelWidths, which is the roll-out length in
                    // frames. laneX holds spacing / levelWidths[row] as a per-frame step.
                    scoreBonus += levelWidths[row];
                }
                for (int row = 0; row < laneX.length; row++) {
                    laneX[row] = laneIndex
                            / levelWidths[row];
                }

            }

            // 菜单各行依次展开
            if (jumpHeight <= scoreBonus) {
                // Stage k lasts levelWidths[k] frames and moves rows k+1..5 down together. On its
                // last frame they snap to exactly k+1 spacings below row 0, so truncated steps
                // leave no gap. For example, a spacing of 40 over 8 frames moves 5 px a frame.
                if (jumpHeight <= levelWidths[0]) {
                    for (int row = 1; row < positions.length; row++) {
                        if (jumpHeight >= levelWidths[0]) {
                            positions[row][1] = positions[0][1] + 1
                                    * laneIndex;
                        } else {
                            positions[row][1] += laneX[0];
                        }

                    }

                } else if (jumpHeight <= levelWidths[1]
                        + levelWidths[0]) {
                    for (int row = 2; row < positions.length; row++) {
                        if (jumpHeight >= levelWidths[1]
                                + levelWidths[0]) {
                            positions[row][1] = positions[0][1]
                                    + 2 * laneIndex;
                        } else {

                            positions[row][1] += laneX[0];
                        }

                    }

                } else if (jumpHeight <= levelWidths[1]
                        + levelWidths[0]
                        + levelWidths[2]) {
                    laneX[2]++;
                    for (int row = 3; row < positions.length; row++) {
                        if (jumpHeight >= levelWidths[1]
                                + levelWidths[0]
                                + levelWidths[2]) {
                            positions[row][1] = positions[0][1]
                                    + 3 * laneIndex;
                        } else {

                            positions[row][1] += laneX[0];
                        }

                    }

                } else if (jumpHeight <= levelWidths[1]
                        + levelWidths[0]
                        + levelWidths[2]
                        + levelWidths[3]) {
                    laneX[3] += 2;
                    for (int row = 4; row < positions.length; row++) {
                        if (jumpHeight >= levelWidths[1]
                                + levelWidths[0]
                                + levelWidths[2]
                                + levelWidths[3]) {
                            positions[row][1] = positions[0][1]
                                    + 4 * laneIndex;
                        } else {

                            positions[row][1] += laneX[0];
                        }

                    }

                } else if (jumpHeight <= levelWidths[4]
                        + levelWidths[1]
                        + levelWidths[0]
                        + levelWidths[2]
                        + levelWidths[3]) {
                    laneX[4] += 2;
                    for (int row = 5; row < positions.length; row++) {
                        if (jumpHeight >= levelWidths[4]
                                + levelWidths[1]
                                + levelWidths[0]
                                + levelWidths[2]
                                + levelWidths[3]) {
                            positions[row][1] = positions[0][1]
                                    + 5 * laneIndex;
                        } else {

                            positions[row][1] += laneX[0];
                        }
                    }
                }

                for (int row = 0; row < laneY.length; row++) {
                    laneY[row] = 8;
                }

            } else if (!crashed) {
                if (isKeyPressed(4)) {
                    // (n + 5) % 6 steps back one row with wrap-around, e.g. from 0 to 5. The key
                    // below steps forward.
                    obstacleCount = (obstacleCount + 5) % 6;
                    for (int row = 0; row < laneY.length; row++) {
                        laneY[row] = 8;
                    }

                    laneY[obstacleCount] = 0;
                    // randomRange(0, 10) > 4 is true for 5..9, which is half of the values.
                    obstacleFlags[obstacleCount] = randomRange(0, 10) > 4 ? true
                            : false;
                } else if (isKeyPressed(256)) {
                    obstacleCount = (obstacleCount + 1) % 6;
                    for (int row = 0; row < laneY.length; row++) {
                        laneY[row] = 8;
                    }

                    laneY[obstacleCount] = 0;
                    obstacleFlags[obstacleCount] = randomRange(0, 10) > 4 ? true
                            : false;
                } else if (isKeyPressed(32)) {
                    crashed = true;
                    // Row 5 goes to the confirm screen first and leaves crashed set. drawConfirm
                    // decides whether the fly-out goes on to the exit case below.
                    if (obstacleCount == 5) {
                        phase = 7;
                        menuChoice = 0;
                        return;
                    }

                }

            } else {
                // The fly-out runs for four frames after the confirming one. Then the menu state
                // is reset and the selected row decides the next phase.
                crashFrame++;
                if (crashFrame >= 4) {
                    crashFrame = 0;
                    clearKeys();
                    jumpHeight = 0;
                    laneY = new int[]{3, 3, 3, 3, 3, 3};
                    scoreBonus = 0;

                    // Reset to 1 so the next fly-out runs the same doubling sequence.
                    bonusTimer = 1;
                    crashed = false;
                    switch (obstacleCount) {
                        case 0:
                            phase = 16;
                            newRun = true;
                            runProgress = 0;
                            bonusX = 0;
                            gameStarted = false;
                            freeMenuImages();
                            break;
                        case 1:
                            selectCursor = 0;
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
                slideRow(obstacleFlags[0], 0, false,
                        laneY);
                slideRow(obstacleFlags[1], 1, false,
                        laneY);
                slideRow(obstacleFlags[2], 2, false,
                        laneY);
                slideRow(obstacleFlags[3], 3, false,
                        laneY);
                slideRow(obstacleFlags[4], 4, false,
                        laneY);
                slideRow(obstacleFlags[5], 5, false,
                        laneY);
            } else {
                // 选中后各行左右交替飞出
                bonusTimer += bonusTimer + 1;
                for (int row = 0; row < positions.length; row++) {
                    positions[row][0] = (row % 2) == 0 ? -bonusTimer
                            : bonusTimer;

                }

            }

            // Rows are drawn from the last one up, so each upper row is painted over the row below
            // where they overlap.
            for (int row = carImages.length - 1; row >= 0; row--) {
                drawImageAligned(carImages[row],
                        positions[row][0],
                        positions[row][1], 5, graphics);
            }

            if (!crashed) {
                // Two arrows flank the selected row and bob in opposite directions on the same
                // 4-of-6 frame rhythm.
                drawIcon(
                        positions[0][0] + 15
                                + ((jumpHeight % 6) < 4 ? -1 : 1),
                        positions[0][1] + 20 + obstacleCount
                                * laneIndex, 0);
                drawIcon(positions[0][0]
                                + carImages[0].getWidth() - 15
                                + ((jumpHeight % 6) < 4 ? 1 : -1),
                        positions[0][1] + 20 + obstacleCount
                                * laneIndex, 1);
            }

        }

    }

}
