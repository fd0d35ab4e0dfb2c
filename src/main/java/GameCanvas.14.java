import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends Canvas implements Runnable {

    private Graphics graphics;
    public static final byte[][] levelData;
    public static int animTick2;
    public static int coinCount;
    public static int elapsedTicks;
    public static Random random;
    private static SpriteList enemyList;
    private static SpriteList blockList;
    private static SpriteList effectList;
    private static SpriteList barrelSprite;
    private static SpriteList burstList;
    private static SpriteList debrisPool;
    private static SpriteList activeSprites;
    private static SpriteList crateSprite;
    public static int cameraX2;
    public static int cameraY2;
    public static byte phase;
    public static int frameCount3;
    private boolean inMenu;
    public static int bossX;
    public static boolean paused2;
    public static boolean[] enemyKilled;
    public static int ammoCount;
    public static int lapCount;
    public static boolean cleared;
    public static int timer;
    public static boolean finished;
    public static int worldType;
    public static byte facing;
    public static int pathX;
    public static int animTick;
    public static int animPhase;
    public static int animFrames;
    public static boolean blinkPhase;
    public static boolean[] achieved;
    private static boolean blockUp;
    private static boolean blockRight;
    private static int[] angleIndex2;
    private static boolean frameFlag;
    private static int[] ammoLimits;
    private static int levelBarIndex;
    public static int aimX;
    public static int aimY;
    public static boolean dialogClosed;
    public static int mapWidth;
    public static int viewWidth;
    public static int viewHeight;
    public static byte[] bandDataD;
    public static Image[] spriteImages;
    public static Unit player;
    public Unit activeEnemy;
    static final short[] sinTable;
    static final short[] cosTable;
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
    private int musicTrack;
    private short[] musicVolumes;
    private byte pendingMusic;
    private int fadeCounter;
    private boolean musicPending;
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

    private static void canAddSprite(int kind, int x, int y, boolean isEnemy) {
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
        unit.idleCount = x;
        unit.lastTick = y;
        if (worldType == 3) {
            if (unit.state == 2) {
                unit.posX += 3;
            }
        }

        if (unit.inCombat) {
            unit.active = true;
            activeSprites.add(unit);
        }
        if (worldType == 2 && achieved[1] && !achieved[4]) {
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

    private static void initCursor(final int x, final int y) {
        player = new Unit();
        player.place(99, x, y);
        cameraX2 = remainingSpace(120, viewWidth, player.posX);
        cameraY2 = remainingSpace(160, viewHeight, player.posY);
        aimX = player.posX;
        aimY = player.posY + 24;
        player.range = ammoLimits[levelBarIndex];
    }

    private void initHover(final int x, final int y) {
        activeEnemy = new Unit();
        activeEnemy.place(120, x, y);
        activeEnemy.idleCount = activeEnemy.posX;
        activeEnemy.lastTick = activeEnemy.posY;
    }

    private static void spawnEffect(final int kind, final int x, final int y, final int extra) {
        final Unit unit = new Unit();
        unit.place(kind, x, y);
        unit.extra = extra;
        enemyList.add(unit);
    }

    private static void addCellSprite(final int kind, final int x, final int y, final SpriteList list) {
        final Unit unit = new Unit();
        unit.place(kind, x, y);
        if (bandDataD[y * mapWidth + x] == kind) {
            switch (worldType) {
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
        if (worldType == 0 && kind == 40) {
            unit.posX += 20;
            unit.posY += 5;
        }

        if (worldType == 4 && kind == 40) {
            unit.posX -= 5;
            unit.posY += 20;
        }
        if (worldType == 4 && kind == 43) {
            unit.posX -= 2;
            unit.posY -= 6;
        }

        if (worldType == 0 && kind == 42) {
            unit.posX += 37;
            unit.posY += 0;
        }
        if(worldType==6&&kind==43){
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
        int span;
        if ((stepX = (span = endX - startX) / points.length) == 0) {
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
                points[i][1] -= isqrt(intPow(stepLength * (i + 1), 2) - intPow(stepX * (i + 1), 2));
            }
            return;
        }
        for (int i = 0; i < points.length; ++i) {
            points[i][1] += isqrt(intPow(stepLength * (i + 1), 2) - intPow(stepX * (i + 1), 2));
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
        laneReady = flag;
        if (laneReady) {
            result[0] = centerX + (1 * scalePercent * sinTable[angleIndex % 37] / 1024);
            result[1] = centerY + (1 * verticalScalePercent * cosTable[angleIndex % 37] / 1024);
        } else {
            result[0] = centerX + (1 * scalePercent * cosTable[angleIndex % 37] / 1024);
            result[1] = centerY + (1 * verticalScalePercent * sinTable[angleIndex % 37] / 1024);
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
            if (blockUp || worldType != 0) {
                angleIndex += 36;
            }
        } else if (isKeyHeld(64)) {
            if (blockRight || worldType != 0) {
                ++angleIndex;
            }
        }
        if (worldType == 100 && worldType != 3 && screenMode == 6) {
            if (frameCount3 % 2 == 0) {
                angleIndex += (reverse ? 36 : 1);
            }
            if (!reverse) {
                if (angleIndex2[0] < 33) {
                    if (angleIndex % 37 >= angleIndex2[1]) {
                        frameFlag = true;
                    }
                } else if (angleIndex % 37 <= 29 && angleIndex % 37 >= angleIndex2[1]) {
                    frameFlag = true;
                }
            } else if (angleIndex2[1] >= 4) {
                if (angleIndex % 37 <= angleIndex2[0]) {
                    frameFlag = false;
                }
            } else if (angleIndex % 37 > 30 && angleIndex % 37 <= angleIndex2[0]) {
                frameFlag = false;
            }
        }
        array[0] = centerX + (1 * scale * sinTable[angleIndex % 37] / 1024);
        array[1] = centerY + (1 * scale2 * cosTable[angleIndex % 37] / 1024);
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
        if (curveWidth-- < 0) {
            reseed = 1;
            curveWidth = 0;
        }
        final short[] snowX1 = GameCanvas.snowX1;
        final short[] snowY1 = GameCanvas.snowY1;
        int j = 18;
        while (--j >= 0) {
            final short px = snowX1[j];
            final short py = snowY1[j];
            graphics.drawLine(x + px, y + py, x + px + (blinkPhase ? 30 : 1), y + py);
            if (reseed != 0) {
                snowX1[j] += (short) (random.nextInt() % width);
                snowY1[j] += (short) (random.nextInt() % height);
            }
            if (snowX1[j] >= width) {
                snowX1[j] -= (short) width;
            }
            if (snowX1[j] < 0) {
                snowX1[j] += (short) width;
            }
            if (snowY1[j] >= height) {
                snowY1[j] -= (short) height;
            }
            if (snowY1[j] < 0) {
                snowY1[j] += (short) height;
            }
        }
        final short[] snowX2 = GameCanvas.snowX2;
        final short[] snowY2 = GameCanvas.snowY2;
        int k = 18;
        while (--k >= 0) {
            final short px = snowX2[k];
            final short py = snowY2[k];
            graphics.drawLine(x + px, y + py, x + px + (blinkPhase ? 10 : 0), y + py);
            if (reseed != 0) {
                snowX2[k] += (short) (random.nextInt() % width);
                snowY2[k] += (short) (random.nextInt() % height);
            }
            if (snowX2[k] >= width) {
                snowX2[k] -= (short) width;
            }
            if (snowX2[k] < 0) {
                snowX2[k] += (short) width;
            }
            if (snowY2[k] >= height) {
                snowY2[k] -= (short) height;
            }
            if (snowY2[k] < 0) {
                snowY2[k] += (short) height;
            }
        }
        final short[] snowX3 = GameCanvas.snowX3;
        final short[] snowY3 = GameCanvas.snowY3;
        int l = 18;
        while (--l >= 0) {
            final short px = snowX3[l];
            final short py = snowY3[l];
            graphics.drawLine(x + px, y + py, x + px + (blinkPhase ? 2 : 0), y + py);
            if (reseed != 0) {
                snowX3[l] += (short) (random.nextInt() % width);
                snowY3[l] += (short) (random.nextInt() % height);
            }
            if (snowX3[l] >= width) {
                snowX3[l] -= (short) width;
            }
            if (snowX3[l] < 0) {
                snowX3[l] += (short) width;
            }
            if (snowY3[l] >= height) {
                snowY3[l] -= (short) height;
            }
            if (snowY3[l] < 0) {
                snowY3[l] += (short) height;
            }
        }
    }

    private static void initSnow() {
        GameCanvas.snowX1 = new short[18];
        GameCanvas.snowY1 = new short[18];
        int i = 18;
        while (--i >= 0) {
            GameCanvas.snowX1[i] = (short) (random.nextInt() % curveLength + curveLength);
            GameCanvas.snowY1[i] = (short) (random.nextInt() % curveHeight + curveHeight);
        }
        GameCanvas.snowX2 = new short[18];
        GameCanvas.snowY2 = new short[18];
        int j = 18;
        while (--j >= 0) {
            GameCanvas.snowX2[j] = (short) (random.nextInt() % curveLength + curveLength);
            GameCanvas.snowY2[j] = (short) (random.nextInt() % curveHeight + curveHeight);
        }
        GameCanvas.snowX3 = new short[18];
        GameCanvas.snowY3 = new short[18];
        int k = 18;
        while (--k >= 0) {
            GameCanvas.snowX3[k] = (short) (random.nextInt() % curveLength + curveLength);
            GameCanvas.snowY3[k] = (short) (random.nextInt() % curveHeight + curveHeight);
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
            if (this.musicTrack > 0) {
                this.stopMusic();
                final Class cls = "a".getClass();
                final String path = "/sound/1.mid";
                final Class resourceClass = cls;
                Object unusedStream = null;
                Object unusedType = null;
                this.musicPlayer = Manager.createPlayer(openResource(resourceClass, path), "audio/midi");
                this.musicPlayer.realize();
                this.musicPlayer.prefetch();
                if (this.musicPlayer != null) {
                    ((VolumeControl) ((Controllable) this.musicPlayer).getControl("VolumeControl"))
                        .setLevel((int) this.musicVolumes[this.musicTrack]);
                    this.musicPlayer.setLoopCount(-1);
                    this.musicPlayer.start();
                }
            }
            if (this.musicTrack == 0) {
                this.stopMusic();
                final Class cls2 = "a".getClass();
                final String path2 = "/sound/1.mid";
                final Class resourceClass2 = cls2;
                Object unusedStream2 = null;
                Object unusedType2 = null;
                this.musicPlayer = Manager.createPlayer(openResource(resourceClass2, path2), "audio/midi");
                this.musicPlayer.realize();
                this.musicPlayer.prefetch();
                if (this.musicPlayer != null) {
                    ((VolumeControl) ((Controllable) this.musicPlayer).getControl("VolumeControl"))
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

    private void drawSpinningLogo(final Image image, final int x, final int y, final int sliceWidth, final int amplitude, final int wavelength, int waveOffset) {
        final int left = image.getWidth() - sliceWidth >> 1;
        for (int i = 0; i < GameCanvas.cursorImage.getHeight(); ++i) {
            this.drawLogoFrame(image, left, i, sliceWidth, 1, x + left
                + (amplitude * sineLookup((i - waveOffset) * 360 / wavelength) >> 8), y + i);
        }
    }

    private static void initLogo() {
        GameCanvas.cursorImage = GameCanvas.spriteImages[0];
        GameCanvas.cursorX = 45;
        GameCanvas.cursorY = GameCanvas.cursorImage.getHeight() * 3 / 4;
        GameCanvas.cursorTimer = GameCanvas.cursorImage.getHeight();
        GameCanvas.cursorState = 2;
        GameCanvas.cursorVisible = true;
        GameCanvas.hudX = 0;
        GameCanvas.hudY = GameCanvas.player.posX - cameraX2 + 3;
        GameCanvas.hudWidth = GameCanvas.player.posY - cameraY2 - 30;
    }

    private void updateLogo() {
        if (GameCanvas.hudX >= 130) {
            return;
        }
        if (GameCanvas.cursorVisible && GameCanvas.hudX >= 30) {
            GameCanvas.hudVisible = false;
            return;
        }
        if (GameCanvas.cursorVisible) {
            this.drawSpinningLogo(GameCanvas.cursorImage, GameCanvas.hudY,
                GameCanvas.hudWidth, GameCanvas.cursorState, GameCanvas.cursorX, GameCanvas.cursorY, GameCanvas.cursorTimer);
            if (GameCanvas.cursorState < GameCanvas.cursorImage.getWidth()) {
                GameCanvas.cursorState += 6;
            } else if (GameCanvas.cursorX > 0) {
                GameCanvas.cursorX -= 4;
                if (GameCanvas.cursorX <= 0) {
                    GameCanvas.cursorVisible = false;
                }
            }
            ++GameCanvas.cursorTimer;
            GameCanvas.hudVisible = true;
            return;
        }
        GameCanvas.hudVisible = false;
    }

    private void drawLogoFrame(Image image, int srcX, int srcY, int width, int height, int x, int y) {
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
        this.dataIndexC = 1732584193;
        this.dataIndexD = -271733879;
        this.dataIndexE = -1732584194;
        this.dataIndexF = 271733878;
        this.dataIndexG = 0;
        this.byteCount = 0L;
        this.bufferLength = 0;
        this.dataIndexG = -1009589776;
        this.block = new byte[64];
        this.dataWords = new int[80];
    }

    private static void writeIntBigEndian(final byte[] buffer, final int offset, final int value) {
        buffer[offset] = (byte) (value >>> 24);
        buffer[offset + 1] = (byte) (value >>> 16);
        buffer[offset + 2] = (byte) (value >>> 8);
        buffer[offset + 3] = (byte) value;
    }
}
