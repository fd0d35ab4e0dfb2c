import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// GameCanvas：游戏界面初始化、画面切换和资源加载逻辑。
public final class GameCanvas extends Canvas implements Runnable {
    private static Font font;
    private Graphics graphics;
    public static final byte[][] levelData;
    private static int difficultyIndex;
    public static int animTick2;
    public static int coinCount;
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
    private static int menuChoice;
    private boolean blinkFlag;
    private Image[] carImages;
    private Image[] hudImages;
    int cursor;
    private int animFrame;
    public static int bossX;
    public static boolean paused2;
    public static boolean[] enemyKilled;
    public static int ammoCount;
    public static int lapCount;
    public static boolean cleared;
    public static int timer;
    public static int introX;
    public static int introY;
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
    public static int barHeight;
    public static int barX;
    public static int barY;
    public static int barFillColor;
    public static boolean loading;
    public static int stageIndex;
    public static int stageCount;
    private static int cursorStep;
    public static int bonusCounter;
    public static Book book;
    public boolean awaitingConfirm;
    public int touchX;
    public int ballY;
    public int ballVelX;
    public int ballVelY;
    public static int barStep;
    public static int pageIndex;
    public static boolean boosting;
    public static byte facing;
    public static boolean inputLocked;
    public static int counter;
    public static int animPhase;
    private static byte[] flags2;
    public static final boolean[] blockedFlags;
    public static int timeMinutes;
    public static int timeSeconds;
    public static int bossPhase;
    public static int hitCount;
    public static int comboCount;
    public static int defenseStat;
    public static int bannerY;
    public static int energy;
    private static boolean bannerVisible;
    private static int comboCount3;
    private static int bonusCount;
    private static int slideSpeed2;
    private static int comboBonus;
    public static boolean[] achievedFlags;
    public static boolean[] achieved;
    public static int bonusX;
    public static int bonusY;
    public static int bestLap;
    public static int lapTimeB;
    private int barSpeed2;
    private boolean[] keyStates;
    private static boolean hasDialog;
    private static boolean hasSpecialAction;
    private static int ammo2;
    private static int playerBaseX;
    private static int playerBaseY;
    private boolean heroHitFlag;
    private static int ammoX;
    private static int ammoY;
    private static int bannerTick;
    private static int fxVolume;
    public static boolean aimVisible;
    public static boolean exitReached;
    private static boolean fxReady;
    public static boolean bonusMode;
    public static int attackStage;
    public static int combo;
    public static boolean attacking;
    public static boolean aiming;
    public static boolean dialogClosed;
    public static int bossFallTicks;
    private static int bossIntroTick;
    private static int bossBarX;
    public static int viewWidth;
    public static int viewHeight;
    public static Image[] bandImagesA;
    public static Image[] tileImages;
    public static Image[] spriteImages;
    public static Image[] backgroundImages;
    public static Image[] bandImagesF;
    public static Image[] bandImagesG;
    public static Image[] uiImages;
    public static Image[] bandImagesI;
    public static boolean[] bandFlagsA;
    public static boolean[] bandFlagsB;
    public static boolean[] bandFlagsC;
    public static Image[] bossImages;
    public static Image[] debrisImages;
    public static Image[] buttonImages;
    public static Image[] shieldImages;
    public static Image[] bombImages;
    public static Image[] otherImages26;
    public static Image[] barrelFrames;
    public static Image[] smapImages;
    public static Image[] decorImages;
    public static Image[] fenceFrames;
    public static Image[] bridgeFrames;
    public static byte doorCounter;
    public static byte explosionCountB;
    public static Image[] pickupImages;
    public static Image[] coinFrames;
    public static Image[] gemFrames;
    public static Image[] cheImages;
    public static boolean cameraFollow;
    public static Image[] animFrames2;
    public static Image[] optionImages;
    public static Unit player;
    public Unit activeEnemy;
    private Player musicPlayer;
    private int musicTrack;
    private short[] musicVolumes;

    /**
     * Plays the story intro one frame per call. The first frame (timer 0) places the car at (0,
     * 80); when racing is set, the intro ends at once and control passes to phase 2.
     */
    private void updateStory() {
        if (timer == 0) {
            introX = 0;
            introY = 80;
            racing = false;
        }
        if (racing) {
            timer = 0;
            phase = (byte) 2;
            return;
        }
        timer++;
        fillBackground(0);
        this.graphics.setColor(16777215);
        book.drawPage(this.graphics, pageIndex, 5, 208);
        switch (stageIndex) {
            case 0:
                // Moves the car right by (240 - image width) / carWidth pixels, never less than 1,
                // so it reaches the right edge in about carWidth frames. carWidth must be nonzero.
                // Example: a 60 px image with carWidth 30 moves 6 px per frame.
                introX += ((240 - animFrames2[0].getWidth()) / carWidth) < 1 ? 1 : (240 - animFrames2[0].getWidth()) / carWidth;
                // Clamps the car so its image ends flush with the 240 px screen edge.
                if (introX >= 240 - animFrames2[0].getWidth()) {
                    introX = 240 - animFrames2[0].getWidth();
                }
                drawImageAligned(animFrames2[0], introX, introY, 5, this.graphics);
                drawImageAligned(animFrames2[2], introX - 20, introY - 5, 5, this.graphics);
                break;
        }
        // Paging forward past the last page clamps to the last page and leaves the intro for phase
        // 2. Paging back stops at page 1.
        if (isKeyPressed(256) || isKeyPressed(32)) {
            pageIndex++;
            if (pageIndex > book.pageCount) {
                pageIndex = book.pageCount;
                timer = 0;
                phase = (byte) 2;
            }
        } else if (isKeyPressed(4)) {
            pageIndex--;
            if (pageIndex <= 1) {
                pageIndex = 1;
            }
        }
        this.graphics.setClip(0, 0, 240, 320);
        this.graphics.setColor(16777215);
        String pageText = pageIndex + "\\" + book.pageCount;
        this.graphics.drawString(pageText, (240 - font.stringWidth(pageText)) / 2 + 1, 302, 0);
        // The page arrows bob by one pixel: timer % 6 gives 4 frames on one offset and 2 on the
        // other. Each arrow appears only when there is a page in that direction.
        if (pageIndex > 1) {
            drawIcon(233, (timer % 6 < 4 ? 1 : -1) + 305, 2);
        }
        if (pageIndex < book.pageCount) {
            drawIcon(233, (timer % 6 < 4 ? -1 : 1) + 315, 3);
        }
    }

    /**
     * Runs the stage-clear screen, one frame per call. getViewRange 0 marks the first frame, which
     * loads menu images and the result text and works out the score.
     */
    private void updateStageClear() {
        fillBackground(0);
        if (getViewRange == 0) {
            loadMenuImages();
            pageIndex = 1;
            // The text box height is panel height minus 24, matching the 24 px top margin used
            // when the pages are drawn.
            book.load("/word/word_tornado.txt", 5, String.valueOf(lapTimeB), font, 1, 175, 320 - (320 - uiImages[9].getHeight() + 24));
            touchX = 65;
            ballY = 65;
            ballVelX = 171;
            ballVelY = 171;
            barStep = 0;
            clearBarW = 0;
            clearBarH = 0;
            bonus = 0;
            this.barSpeed2 = 8;
            demoMode = false;
            this.awaitingConfirm = false;
            switch (stageIndex) {
                case 0:
                    // The per-stage bonus is a time in seconds for stages 0 and 2, and 10 minus
                    // bonusCount for stage 1. Stages 3 to 6, and any other index, keep bonus at 0.
                    bonus = (timeMinutes * 60) + timeSeconds;
                    break;
                case 1:
                    bonus = 10 - bonusCount;
                    break;
                case 2:
                    bonus = (timeMinutes * 60) + timeSeconds;
                    break;
                case 3:
                case 4:
                case 5:
                case 6:
                    bonus = 0;
                    break;
            }
            // Total score. Example: comboCount3 200, combo 4, hp 3 and bonus 90 give 200 + 4000 +
            // 1500 + 90000 = 95700.
            enemyCount = comboCount3 + (combo * 1000) + (player.hp * 500) + (bonus * 1000);
            // On the last stage of a final run, this switches to phase 24 and clears the progress
            // flags. It returns before getViewRange is incremented, so none of the result screen
            // is drawn.
            if (stageIndex == stageCount - 1 && finalStage) {
                phase = (byte) 24;
                for (int i = 0; i < achievedFlags.length; i++) {
                    achievedFlags[i] = false;
                }
                for (int i = 0; i < achieved.length; i++) {
                    achieved[i] = false;
                }
                paused2 = false;
                cleared = false;
                ammoCount = 0;
                for (int i = 0; i < enemyKilled.length; i++) {
                    enemyKilled[i] = false;
                }
                cursorStep = 0;
                lapCount = 0;
                ammoCount = 0;
                animFrame = 0;
                return;
            }
        }
        getViewRange++;
        // The text panel stays visible during the final-run tally only until barStep passes 54.
        if (barStep <= 54 && (!demoMode || finalStage)) {
            drawImageAligned(uiImages[9], 0, 320 - uiImages[9].getHeight(), 5, this.graphics);
            this.graphics.setClip(0, 0, 240, 320);
            this.graphics.setColor(16777215);
            book.drawPage(this.graphics, pageIndex, 65, (320 - uiImages[9].getHeight()) + 24);
        }
        if (!demoMode) {
            if (!this.awaitingConfirm) {
                // touchX/ballY and ballVelX/ballVelY are the x and width of two masks over the
                // text lines. Each mask shrinks by 8 px from the left while its right edge stays
                // near 236 (65 + 171). The first line is uncovered before the second. 171 in steps
                // of 8 takes 22 frames per line.
                if (this.ballVelX > 0) {
                    this.touchX += 8;
                    this.ballVelX -= 8;
                } else if (this.ballVelY > 0) {
                    this.ballY += 8;
                    this.ballVelY -= 8;
                }
                // Once both masks are gone, the page holds for 5 frames and then turns. Turning
                // past the last page starts the closing sequence (demoMode).
                if (this.ballVelY <= 0) {
                    barStep++;
                    if (barStep >= 5) {
                        barStep = 0;
                        pageIndex++;
                        if (pageIndex > book.pageCount) {
                            pageIndex = book.pageCount;
                            boosting = true;
                            demoMode = true;
                        }
                        this.touchX = 65;
                        this.ballY = 65;
                        this.ballVelX = 171;
                        this.ballVelY = 171;
                    }
                }
            } else {
                // While waiting for confirmation, both masks have zero width, so the whole page
                // shows.
                this.touchX = 65;
                this.ballY = 65;
                this.ballVelX = 0;
                this.ballVelY = 0;
            }
            int lineOffset = 0;
            int fontHeight2 = font.getHeight();
            this.graphics.setColor(32, 55, 9);
            this.graphics.fillRect(this.touchX, (320 - uiImages[9].getHeight()) + 24, this.ballVelX, font.getHeight() - lineOffset);
            this.graphics.fillRect(this.ballY, ((320 - uiImages[9].getHeight()) + 24) + font.getHeight() + 2, this.ballVelY, font.getHeight() - fontHeight2);
            // The first confirm key reveals the page. A second press turns the page, or ends the
            // text if it is already the last page.
            if (isKeyPressed(32)) {
                if (this.awaitingConfirm && pageIndex == book.pageCount) {
                    demoMode = true;
                    this.awaitingConfirm = true;
                } else if (!this.awaitingConfirm) {
                    this.awaitingConfirm = true;
                } else {
                    pageIndex++;
                    if (pageIndex > book.pageCount) {
                        pageIndex = book.pageCount;
                    }
                    this.touchX = 65;
                    this.ballY = 65;
                    this.ballVelX = 171;
                    this.ballVelY = 171;
                    this.awaitingConfirm = false;
                }
            }
        }
        if (demoMode) {
            barStep++;
            // For a normal stage, the uiImages[15] banner shows for 16 frames before phase 8.
            if (!finalStage) {
                drawImageAligned(uiImages[15], (240 - uiImages[15].getWidth()) >> 1, (320 - uiImages[15].getHeight()) >> 1, 5, this.graphics);
                if (barStep >= 16) {
                    barStep = 0;
                    phase = (byte) 8;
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
                    this.graphics.drawString(stageNames[stageIndex], (((240 - ((320 - uiImages[9].getHeight()) - 10)) >> 1) + 5) + 10, 12 + font.getHeight() + 50, 0);
                    this.graphics.drawString(String.valueOf(bonus * 1000), 145, 12 + font.getHeight() + 50, 0);
                    this.graphics.drawString("血 分数", (((240 - ((320 - uiImages[9].getHeight()) - 10)) >> 1) + 5) + 10, 2 + ((font.getHeight() + 10) * 2) + 50, 0);
                    this.graphics.drawString(String.valueOf(player.hp * 500), 145, 2 + ((font.getHeight() + 10) * 2) + 50, 0);
                    this.graphics.drawString("UFO 分数", (((240 - ((320 - uiImages[9].getHeight()) - 10)) >> 1) + 5) + 10, 2 + ((font.getHeight() + 10) * 3) + 50, 0);
                    this.graphics.drawString(String.valueOf(combo * 1000), 145, 2 + ((font.getHeight() + 10) * 3) + 50, 0);
                    this.graphics.drawString("杀伤 分数", (((240 - ((320 - uiImages[9].getHeight()) - 10)) >> 1) + 5) + 10, 2 + ((font.getHeight() + 10) * 4) + 50, 0);
                    this.graphics.drawString(String.valueOf(comboCount3), 145, 2 + ((font.getHeight() + 10) * 4) + 50, 0);
                    // A score at or above the stage's stored value sets isBossFight and unlocks
                    // the next stage. The stageIndex < 6 guard keeps stageIndex + 1 inside
                    // levelUnlocked.
                    if (enemyCount - bestTimes[stageIndex] >= 0) {
                        isBossFight = true;
                    } else {
                        isBossFight = false;
                    }
                    if (isBossFight && stageIndex < 6) {
                        levelUnlocked[stageIndex + 1] = true;
                        return;
                    }
                }
            } else {
                // After frame 146, uiImages[14] shows until frame 162. The move to phase 8 then
                // raises the banner if the target score was reached.
                drawImageAligned(uiImages[14], (240 - uiImages[14].getWidth()) >> 1, (320 - uiImages[14].getHeight()) >> 1, 5, this.graphics);
                if (barStep >= 162) {
                    barStep = 0;
                    phase = (byte) 8;
                    if (isBossFight) {
                        bannerVisible = true;
                    }
                    return;
                }
            }
        }
    }

    /**
     * Options menu with four rows. cameraZoom is the selected row; hasNitro marks row 1 (music
     * level) and finished marks row 2 (difficulty).
     */
    private void updateOptions() {
        int i;
        fillBackground(0);
        // The first frame centres the four rows, which are spaced by image height plus 10 px, and
        // copies the stored values into the edit fields.
        if (menuTick == 0) {
            cameraX = (240 - optionImages[0].getWidth()) >> 1;
            cameraY = (320 - ((optionImages[0].getHeight() + 10) * 4)) >> 1;
            levelTime = musicTrack;
            direction = difficultyIndex;
        }
        menuTick++;
        for (i = 0; i < 4; i++) {
            // A selected row uses the image 4 slots later, so optionImages needs at least 8
            // entries.
            drawImageAligned(optionImages[i == cameraZoom ? i + 4 : i], cameraX, cameraY + ((optionImages[0].getHeight() + 10) * i), 5, this.graphics);
        }
        if (hasNitro) {
            if (isKeyPressed(64)) {
                levelTime++;
                this.blinkFlag = !this.blinkFlag;
                // Music level ranges from 0 to 5 and indexes musicVolumes, which therefore needs 6
                // entries. Level 0 clears gameOver; any other level sets it.
                if (levelTime > 5) {
                    levelTime = 5;
                }
                musicTrack = levelTime;
                if (musicTrack == 0) {
                    this.gameOver = false;
                } else {
                    this.gameOver = true;
                }
                if (this.musicPlayer != null) {
                    ((VolumeControl) ((Controllable) this.musicPlayer).getControl("VolumeControl")).setLevel(this.musicVolumes[musicTrack]);
                }
            } else if (isKeyPressed(16)) {
                levelTime--;
                this.blinkFlag = !this.blinkFlag;
                if (levelTime <= 0) {
                    levelTime = 0;
                }
                musicTrack = levelTime;
                if (musicTrack == 0) {
                    this.gameOver = false;
                } else {
                    this.gameOver = true;
                }
                if (this.musicPlayer != null) {
                    ((VolumeControl) ((Controllable) this.musicPlayer).getControl("VolumeControl")).setLevel(this.musicVolumes[musicTrack]);
                }
            }
        }
        if (finished) {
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
        for (i = 0; i < levelTime; i++) {
            this.graphics.setClip(0, 0, 240, 320);
            this.graphics.setColor(hasNitro ? 16777215 : 5279768);
            this.graphics.fillRect((cameraX + 53) + (i * 10) + (i == 4 ? -1 : 0), (cameraY + (optionImages[0].getHeight() + 10)) + 7, 5, 7);
        }
        for (i = 0; i < direction; i++) {
            this.graphics.setClip(0, 0, 240, 320);
            this.graphics.setColor(finished ? 16777215 : 5279768);
            this.graphics.fillRect((cameraX + 53) + (i * 10) + 1 + (i == 4 ? -1 : 0), (cameraY + ((optionImages[0].getHeight() + 10) * 2)) + 7, 5, 6);
        }
        if (isKeyPressed(256)) {
            cameraZoom = (cameraZoom + 1) % 4;
            hasNitro = cameraZoom == 1;
            finished = cameraZoom == 2;
        } else if (isKeyPressed(4)) {
            // Adding 4 before % 4 keeps the index non-negative, because Java's % keeps the sign of
            // a negative operand.
            cameraZoom = ((cameraZoom - 1) + 4) % 4;
            hasNitro = cameraZoom == 1;
            finished = cameraZoom == 2;
        } else if (isKeyPressed(32)) {
            switch (cameraZoom) {
                // Row 0 returns to phase 2 and restarts the music if a player exists. Rows 1 and 2
                // are edited with left/right only. Row 3 opens phase 7 with menuChoice 2.
                case 0:
                    phase = (byte) 2;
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
                    phase = (byte) 7;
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
     * Loads a stage in steps, one per frame, so the loading bar can be redrawn between steps. ammo
     * is the step counter. Steps without a case only advance the bar.
     */
    private void updateLoading() {
        fillBackground(0);
        if (loading) {
            drawLoadingBar(0, 0);
            switch (ammo) {
                case 1:
                    // State is reset and the lists are rebuilt before the map is read. Tile types
                    // are marked before tile images load. The camera is set only after
                    // spawnMapObjects, so it sees the player's position.
                    resetState();
                    initStage();
                    break;
                case 2:
                    loadMapData("/dat/map" + stageIndex + ".dat");
                    break;
                case 5:
                    markTileTypes();
                    loadTileImages();
                    break;
                case 6:
                    spawnMapObjects();
                    break;
                case 10:
                    cameraX2 = remainingSpace(playerBaseX, viewWidth, player.x);
                    cameraY2 = remainingSpace(playerBaseY, viewHeight, player.y);
                    switch (stageIndex) {
                        case 0:
                            randomRange(0, 4);
                            spawnSprite(9, 2, true, 0, 1);
                            randomRange(0, 4);
                            spawnSprite(3, 2, false, 1, 1);
                            break;
                    }
                    initLogo();
                    // Clearing loading here means the next call takes the exit path: reset the
                    // counter, go to phase 22, and load the page text for this stage.
                    loading = false;
                    break;
            }
            ammo++;
            return;
        }
        ammo = 0;
        phase = (byte) 22;
        pageIndex = 1;
        book.load("/word/word_tornado.txt", 5, String.valueOf(stageIndex), font, 1, 230, 106);
    }

    private void resetState() {
        comboCount = 0;
        hitCount = 0;
        defenseStat = 0;
        bannerY = 0;
        energy = 0;
        hasDialog = false;
        bestLap = 0;
        cursor = 0;
        frameCount3 = 0;
        demoMode = false;
        fxVolume = 0;
        comboCount3 = 0;
        getViewRange = 0;
        bannerTick = 0;
        boosting = false;
        bonusCounter = 0;
        bonusMode = false;
        // Each stage starts with combo 4, worth 4000 in the clear score.
        combo = 4;
        aimVisible = false;
        fxReady = false;
        this.heroHitFlag = false;
        exitReached = false;
        aiming = false;
        attacking = false;
        attackStage = 0;
        comboBonus = 0;
        this.barSpeed2 = 0;
        for (int i = blockedFlags.length - 1; i >= 0; i--) {
            blockedFlags[i] = false;
        }
        for (int i = 0; i < flags2.length; i++) {
            flags2[i] = (byte) 1;
        }
    }

    private void initStage() {
        cameraFollow = false;
        bossPhase = 0;
        this.activeEnemy = null;
        bonusX = 0;
        bonusY = 0;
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
        timer = 0;
        bossIntroTick = 0;
        dialogClosed = false;
        bossFallTicks = 0;
        bossBarX = -177;
        this.heroHitFlag = false;
        hasSpecialAction = false;
        ammoX = 20;
        ammo2 = 20;
        ammoY = 20;
        doorCounter = (byte) 0;
        explosionCountB = (byte) 0;
        bonusCount = 0;
        slideSpeed2 = 0;
        bannerVisible = false;
        // Dropping the previous stage's images before allocating new sprite lists lets their
        // memory be reclaimed by the System.gc() call at the end.
        tileImages = null;
        backgroundImages = null;
        bandImagesF = null;
        bandImagesG = null;
        shieldImages = null;
        bombImages = null;
        spriteImages = null;
        fenceFrames = null;
        bossImages = null;
        otherImages26 = null;
        debrisImages = null;
        buttonImages = null;
        decorImages = null;
        for (int i = 0; i < bandFlagsA.length; i++) {
            bandFlagsA[i] = false;
        }
        for (int i = 0; i < bandFlagsB.length; i++) {
            bandFlagsB[i] = false;
        }
        for (int i = 0; i < bandFlagsC.length; i++) {
            bandFlagsC[i] = false;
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
        blockList2 = new SpriteList(20);
        blockList2.reset();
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
        // Only stages 0, 1, 2 and 5 call setAmmo here.
        switch (stageIndex) {
            case 0:
                setAmmo(1, 59);
                break;
            case 1:
                setAmmo(0, 59);
                break;
            case 2:
                setAmmo(2, 30);
                break;
            case 5:
                setAmmo(1, 30);
                break;
        }
        System.gc();
    }

    /**
     * Draws the loading bar with its outline shifted left/up by the given offsets. The fill is
     * inset 1 px and its width is ammo / 10 of barWidth. Example: barWidth 100 at step 5 fills 50
     * px less the inset.
     */
    private void drawLoadingBar(int loadingBarX, int loadingBarY) {
        if (loading) {
            this.graphics.setClip(0, 0, 240, 320);
            int loadingBarBarSize = (ammo * barWidth) / 10;
            this.graphics.setColor(backgroundColor);
            this.graphics.drawRect(barX - loadingBarX, barY - loadingBarY, barWidth, barHeight);
            this.graphics.setColor(barFillColor);
            this.graphics.fillRect(barX + 1 - loadingBarX, barY + 1 - loadingBarY, loadingBarBarSize - 1, barHeight - 1);
        }
    }

    /**
     * Releases only the listed menu image slots; the other entries of these arrays stay loaded.
     */
    private void freeMenuImages() {
        carImages = null;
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
        bandImagesI = null;
    }

    /**
     * Clears the stage image arrays before loading the 22 smap, 20 ui and 4 ui/e images, so both
     * sets are not held at once. Files are numbered from 0, for example /smap/0.png to
     * /smap/21.png.
     */
    private void loadMenuImages() {
        backgroundImages = null;
        bandImagesF = null;
        bandImagesG = null;
        shieldImages = null;
        bombImages = null;
        otherImages26 = null;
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
            smapImages[i] = loadImage(new StringBuffer().append("/smap/").append(Integer.toString(i)).append(".png").toString());
        }
        uiImages = new Image[20];
        for (int i = 0; i < 20; i++) {
            uiImages[i] = loadImage(new StringBuffer().append("/ui/").append(Integer.toString(i)).append(".png").toString());
        }
        bandImagesI = new Image[4];
        for (int i = 0; i < 4; i++) {
            bandImagesI[i] = loadImage(new StringBuffer().append("/ui/e").append(Integer.toString(i)).append(".png").toString());
        }
    }
}
