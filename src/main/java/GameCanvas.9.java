import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game screen whose state lives almost entirely in static fields, so only one game runs at a time.
 * Drawing code assumes a fixed 240x320 screen.
 */
public final class GameCanvas extends Canvas implements Runnable {

    private static Font font;

    private Graphics graphics;

    public static final byte[][] levelData;

    public static int coinCount;

    public static int elapsedTicks;

    public static int fadeCounter;

    public static Random random;

    private static SpriteList blockList;

    private static SpriteList hazardList;

    private static SpriteList blockList2;

    private static SpriteList debrisPool;

    private static SpriteList bridgeSprite;

    private static SpriteList activeSprites;
    public static int cameraX2;
    public static byte phase;
    public static int frameCount3;
    int cursor;
    public static boolean paused2;
    public static boolean[] enemyKilled;

    public static int ammoCount;

    public static int radarRange;

    public static int extraLives;

    public static int maxDifficulty;

    public static int bonusLevel;

    public static boolean finished2;

    /**
     * 当前关卡
     */
    public static int levelIndex;

    public static int subStage;

    public static int stageTimer;

    public static boolean stageCleared;

    public static boolean actionPressed;

    public static int animTick2;

    public static Book book;

    public boolean awaitingConfirm;

    public int touchX;

    public int ballY;

    public int ballVelX;

    public int ballVelY;

    public static int bonusCounter;

    public static int bonusPoints;

    public static int barStep;

    public static int energy;

    public static boolean boosting;

    public static boolean blinkPhase;

    public static int shieldTimer;

    public static int ammoReserve;

    public static int fadeAlpha;

    public static int fadeSpeed;

    public static int rewardTotal;

    private static int totalScore;

    private static int slideSpeed2;

    private static int comboBonus;

    public static boolean[] achieved;

    private int barSpeed2;

    private static int bannerTick;

    private static int fxCountA;

    private static int fxCountB;

    private static int fxCountC;

    private static int fxCountD;

    private static int fxCountE;

    private static int fxCountF;

    private static boolean fxActive;

    private static byte[] fxBytes;

    /**
     * Hits scored in the current minigame run.
     */
    private static int fxIndex;

    private static boolean bossDefeated;

    /**
     * Frame counter of the nine-cell minigame; at 0 the next call rebuilds the grid and restarts
     * the dialogue.
     */
    private static int fxVolume;

    private static boolean fxLoop;

    private static int fxTimerA;

    private static int fxTimerB;

    private static int cellGap;

    /**
     * Center x and y of each of the nine cells, indexed 0 to 8 row by row.
     */
    private static int[][] cellPositions;

    private static int fxStepA;

    private static int fxStepB;

    private static int barHeightProgress;

    private static boolean effectActive;

    private static int effectFrame;

    private static int fxOffsetA;

    private static int fxOffsetB;

    private static Unit fxTrack;

    private static byte[] fxBuffer;

    public static boolean aimVisible;

    public static int attackStage;

    public static int attackTimer;

    public static boolean attacking;

    public static int deltaX;

    public static int aimTicks;

    public static int viewWidth;
    public static int viewHeight;
    public static Image[] spriteImages;
    public static Image[] uiImages;
    public static Image[] buttonImages;
    public static Image[] smapImages;
    public static Image[] crateFrames;
    public static Image[] animFrames2;
    public static Unit player;

    /**
     * 绘制小地图信息
     */
    private void drawMinimap() {
        // The minimap is a 46x46 window at (2, 272), one pixel per tile. fxCountA/B are the scroll
        // offset subtracted from every dot; enemies use the value from the previous call, since it
        // is recomputed further down.
        fxCountC = toTileX(viewWidth) * 1;
        fxCountD = toTileY(viewHeight) * 1;
        fxCountF = 272;
        fxCountE = 2;
        int tilePlayerX = toTileX(player.posX);
        int tilePlayerY = toTileY(player.posY);
        int drawX = tilePlayerX * 1;
        int drawY = tilePlayerY * 1;
        // 绘制敌人
        if (activeSprites.size() != 0) {
            for (int i = 0; i < activeSprites.size(); i++) {
                Unit unit;
                if ((unit = activeSprites.get(i)).visible) {
                    int tileX = toTileX(unit.posX);
                    int tileY = toTileY(unit.posY);
                    int dotX = tileX * 1;
                    int dotY = tileY * 1;
                    graphics.setClip(fxCountE, fxCountF, 46, 46);
                    graphics.setColor(0xff0000);
                    // On level 3, units of types 25 to 50 show only once achieved[1] is set.
                    if ((levelIndex == 3) && (unit.type >= 25) && (unit.type <= 50)) {
                        if (achieved[1]) {
                            graphics.fillRect(((dotX - fxCountA) - 1) + fxCountE, ((dotY - fxCountB) + fxCountF) - 1, 2, 2);
                        }
                    } else {
                        graphics.fillRect(((dotX - fxCountA) - 1) + fxCountE, ((dotY - fxCountB) + fxCountF) - 1, 2, 2);
                    }
                    if ((levelIndex == 5) && (unit.type == 120)) {
                        drawImageAligned(crateFrames[3], (((dotX - fxCountA) - 1) + fxCountE) - 4, (((dotY - fxCountB) + fxCountF) - 1) - 4, 5, graphics);
                    }
                    if ((levelIndex == 3) && (unit.type == 35)) {
                        drawImageAligned(crateFrames[8], (((dotX - fxCountA) - 1) + fxCountE) - 4, (((dotY - fxCountB) + fxCountF) - 1) - 4, 5, graphics);
                    }
                    // Removal comes after the dot is drawn, so a dead unit still shows for this
                    // frame.
                    if (((levelIndex == 3) && (unit.type == 62)) && ((unit.state == 10) || (unit.hp <= 0))) {
                        activeSprites.remove(i);
                    }
                    if (unit.hp <= 0) {
                        activeSprites.remove(i);
                    }
                    // Level 0 type 122 units leave the list in state 0 untoggled or state 1
                    // toggled.
                    if ((levelIndex == 0) && (unit.type == 122)) {
                        if (((unit.state == 0) && !unit.toggled) || ((unit.state == 1) && unit.toggled)) {
                            activeSprites.remove(i);
                        }
                    }
                } else if (unit.hp <= 0) {
                    activeSprites.remove(i);
                }
            }
        }
        // 绘制雷达范围
        if (fxActive) {
            // The clip is reset to the whole screen, so the range rectangle is not confined to the
            // minimap window.
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0xff);
            graphics.drawRect(((-fxCountA) - 2) + fxCountE, ((-fxCountB) + fxCountF) - 2, fxCountC, fxCountD);
        }

        // While aimVisible is set, the scroll offsets stay frozen.
        if (!aimVisible) {
            fxCountA = remainingSpace(46, fxCountC, drawX);
            fxCountB = remainingSpace(46, fxCountD, drawY);
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0xffff);
        graphics.fillRect((drawX - fxCountA) + fxCountE, (drawY - fxCountB) + fxCountF, 2, 2);

        if (!aimVisible) {
            fxCountA = remainingSpace(46, fxCountC, drawX);
            fxCountB = remainingSpace(46, fxCountD, drawY);
        }
    }

    /**
     * Per-frame update order. pruneEnemies runs last, so every earlier step still sees units that
     * became hidden this frame.
     */
    private void updateEntities() {
        updateBlocks(blockList);
        collideHazards();
        updateMonsters();
        updateItems();
        removeDebris();
        updateParticles();
        updateProjectiles();
        collectPickups();
        spawnItems();
        pruneEffects();
        updateChasers();
        pruneEnemies();
    }

    private static void pruneEnemies() {
        if (activeSprites.size() != 0) {
            for (int i = 0; i < activeSprites.size(); i++) {
                Unit unit = activeSprites.get(i);
                // Levels 4 and 6 keep hidden units in the list; on other levels they are dropped.
                if (levelIndex != 4 && !unit.visible && levelIndex != 6) {
                    activeSprites.remove(i);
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
        // Chasers close in on the player in distance bands taken from fxBytes.
        if (bridgeSprite.size() != 0) {
            for (int i = 0; i < bridgeSprite.size(); i++) {
                Unit unit = bridgeSprite.get(i);
                Unit piece = unit;
                unit.tick++;
                int stepX = computeStep(piece.posX, player.posX, 0, fxBytes);
                int stepY = computeStep(piece.posY, player.posY, 0, fxBytes);
                piece.posX += stepX;
                piece.posY += stepY;
                int prevX = player.posX;
                int prevY = player.posY;
                // A chaser within 12 px on both axes snaps onto the player and enters state 1.
                if ((abs(piece.posX - player.posX) <= 12) && (abs(piece.posY - player.posY) <= 12)) {
                    piece.posX = player.posX;
                    piece.posY = player.posY;
                    piece.state = 1;
                }
                // Facing follows the chaser's place relative to the player. Within 8 px on x it
                // gives 2 when above and 0 when below; within 8 px on y, 1 when left and 3 when
                // right; otherwise 4 to 7 for the diagonals.
                if (abs(piece.posX - prevX) <= 8) {
                    if (piece.posY < prevY) {
                        piece.direction = 2;
                    } else {
                        piece.direction = 0;
                    }
                } else if (abs(piece.posY - prevY) <= 8) {
                    if (piece.posX < prevX) {
                        piece.direction = 1;
                    } else {
                        piece.direction = 3;
                    }
                } else if (piece.posX < prevX) {
                    if (piece.posY < prevY) {
                        piece.direction = 5;
                    } else {
                        piece.direction = 4;
                    }
                } else if (piece.posY < prevY) {
                    piece.direction = 6;
                } else {
                    piece.direction = 7;
                }
                // 接触到了
                if (piece.state == 1) {
                    piece.tick++;
                    if (piece.tick >= 2) {
                        spawnGlow(piece.posX, piece.posY, 1);
                        piece.tick = 0;
                        piece.state = 11;
                    }
                }
                // 对玩家造成伤害
                if (piece.state == 11) {
                    // Damage is 15 from level 4 on, 20 below that.
                    if (levelIndex >= 4) {
                        player.hp -= 15;
                    } else {
                        player.hp -= 20;
                    }
                    bridgeSprite.remove(i);
                }
            }
        }
    }

    /**
     * 九宫格按键小游戏
     */
    private void updateBonusGame() {
        // With bossDefeated false the minigame is idle. Each call resets the hit count and frame
        // counter, so the next run starts from the layout setup at fxVolume 0.
        if (!bossDefeated) {
            awaitingConfirm = true;
            phase = 2;
            fxIndex = 0;
            fxVolume = 0;
            setAmmo(fadeAlpha, fadeSpeed);
            return;
        }
        if (fxVolume == 0) {
            cellPositions = new int[9][2];
            // Cells form a 3x3 grid sized to the space above uiImages[11] and centered
            // horizontally. For a height of 80 the gap is 80, and the centers fall at 40, 120 and
            // 200 on both axes.
            cellGap = (320 - uiImages[11].getHeight()) / 3;
            for (int i = 0; i < 9; i++) {
                if (i % 3 == 0) {
                    cellPositions[i][0] = (((240 - (3 * cellGap)) / 2) + (cellGap / 2));
                } else if (i % 3 == 1) {
                    cellPositions[i][0] = ((((240 - (3 * cellGap)) / 2) + (cellGap / 2)) + cellGap);
                } else if (i % 3 == 2) {
                    cellPositions[i][0] = ((((240 - (3 * cellGap)) / 2) + (cellGap / 2)) + (cellGap * 2));
                }

                if (i < 3) {
                    cellPositions[i][1] = (0 + (cellGap / 2));
                } else if (i < 6) {
                    cellPositions[i][1] = ((0 + cellGap) + (cellGap / 2));
                } else {
                    cellPositions[i][1] = ((0 + (cellGap * 2)) + (cellGap / 2));
                }
            }

            bonusPoints = 1;
            book.load("/word/word_tornado.txt", 5, String.valueOf(9),
                    font, 1, 175, 320 - ((320 - uiImages[9].getHeight()) + 24));
            touchX = 65;
            ballY = 65;
            ballVelX = 171;
            ballVelY = 171;
            awaitingConfirm = false;
            slideSpeed2 = 4;
            barStep = 0;
            energy = 0;
            boosting = false;
            bannerTick = 0;
            comboBonus = 0;
            barHeightProgress = 0;
            barSpeed2 = 0;
        }
        drawImageAligned(uiImages[10], 0, 0, 5, graphics);
        fxVolume++;
        // Frames 3 to 24 show snow while the dialogue runs, and the cell numbers once boosting.
        if ((fxVolume > 2) && (fxVolume < 25)) {
            if (!boosting) {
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
        if ((fxVolume > 25) && (fxVolume < 35)) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0xff0000);
            graphics.drawString("准备", (240 - font.stringWidth("准备")) / 2, ((320 - font.getHeight())
                / 2) - 30, 0);
        }
        if ((fxVolume > 35) && (fxVolume < 45)) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0xff0000);
            graphics.drawString("开始!", (240 - font.stringWidth("开始!")) / 2, ((320 - font.getHeight()) / 2) - 30,
                0);
        }
        if (ammoReserve > 0) {
            if ((fxVolume > 45) && (fxVolume < 180)) {
                // A random cell lights every 23 frames up to frame 180, every 18 frames up to 360,
                // then every 14, so the pace rises. Nothing lights while ammoReserve is zero.
                if (fxVolume % 23 == 1) {
                    fxTimerB = randomRange(0, 9);
                    fxLoop = true;
                }
            } else if ((fxVolume > 45) && (fxVolume < 360)) {
                if (fxVolume % 18 == 1) {
                    fxTimerB = randomRange(0, 9);
                    fxLoop = true;
                }
            } else if ((fxVolume > 45) && (fxVolume % 14 == 1)) {
                fxTimerB = randomRange(0, 9);
                fxLoop = true;
            }
        } else {
            fxLoop = false;
        }
        if (boosting) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0, 243, 0);
            for (int i = 0; i < cellPositions.length; i++) {
                drawImageAligned(smapImages[21], cellPositions[i][0], cellPositions[i][1] + 2, 48, graphics);
            }
        }
        // A lit cell stays up for at most 11 frames. Any of the nine mapped keys ends it early:
        // the matching cell adds a hit to fxIndex and starts the hit effect, any other costs 2
        // through consumeAmmo. Letting it time out costs nothing.
        if (fxLoop) {
            fxTimerA++;
            if (fxTimerA >= 11) {
                fxTimerA = 0;
                fxLoop = false;
            }
            drawImageAligned(smapImages[1], cellPositions[fxTimerB][0], cellPositions[fxTimerB][1], 48,
                graphics);
            // The cell number blinks, shown only when fxTimerA mod 6 is 3, 4 or 5.
            if (fxTimerA % 6 > 2) {
                drawNumber(fxTimerB + 1, cellPositions[fxTimerB][0] - 5, cellPositions[fxTimerB][1], 1, 2);
            }
            // Each key mask below pairs with one cell index, 0 through 8 in order. The number
            // shown on a cell is its index plus one.
            if (isKeyPressed(2)) {
                if (fxTimerB == 0) {
                    fxIndex++;
                    effectActive = true;
                    fxStepA = cellPositions[fxTimerB][0];
                    fxStepB = cellPositions[fxTimerB][1];
                } else {
                    consumeAmmo(2);
                }
                fxLoop = false;
                fxTimerA = 0;
            } else if (isKeyPressed(16384)) {
                if (fxTimerB == 1) {
                    fxIndex++;
                    effectActive = true;
                    fxStepA = cellPositions[fxTimerB][0];
                    fxStepB = cellPositions[fxTimerB][1];
                } else {
                    consumeAmmo(2);
                }
                fxLoop = false;
                fxTimerA = 0;
            } else if (isKeyPressed(8)) {
                if (fxTimerB == 2) {
                    fxIndex++;
                    effectActive = true;
                    fxStepA = cellPositions[fxTimerB][0];
                    fxStepB = cellPositions[fxTimerB][1];
                } else {
                    consumeAmmo(2);
                }
                fxLoop = false;
                fxTimerA = 0;
            } else if (isKeyPressed(32768)) {
                if (fxTimerB == 3) {
                    fxIndex++;
                    effectActive = true;
                    fxStepA = cellPositions[fxTimerB][0];
                    fxStepB = cellPositions[fxTimerB][1];
                } else {
                    consumeAmmo(2);
                }
                fxLoop = false;
                fxTimerA = 0;
            } else if (isKeyPressed(262144)) {
                if (fxTimerB == 4) {
                    fxIndex++;
                    effectActive = true;
                    fxStepA = cellPositions[fxTimerB][0];
                    fxStepB = cellPositions[fxTimerB][1];
                } else {
                    consumeAmmo(2);
                }
                fxLoop = false;
                fxTimerA = 0;
            } else if (isKeyPressed(65536)) {
                if (fxTimerB == 5) {
                    fxIndex++;
                    effectActive = true;
                    fxStepA = cellPositions[fxTimerB][0];
                    fxStepB = cellPositions[fxTimerB][1];
                } else {
                    consumeAmmo(2);
                }
                fxLoop = false;
                fxTimerA = 0;
            } else if (isKeyPressed(128)) {
                if (fxTimerB == 6) {
                    fxIndex++;
                    effectActive = true;
                    fxStepA = cellPositions[fxTimerB][0];
                    fxStepB = cellPositions[fxTimerB][1];
                } else {
                    consumeAmmo(2);
                }
                fxLoop = false;
                fxTimerA = 0;
            } else if (isKeyPressed(131072)) {
                if (fxTimerB == 7) {
                    fxIndex++;
                    effectActive = true;
                    fxStepA = cellPositions[fxTimerB][0];
                    fxStepB = cellPositions[fxTimerB][1];
                } else {
                    consumeAmmo(2);
                }
                fxLoop = false;
                fxTimerA = 0;
            } else if (isKeyPressed(512)) {
                if (fxTimerB == 8) {
                    fxIndex++;
                    effectActive = true;
                    fxStepA = cellPositions[fxTimerB][0];
                    fxStepB = cellPositions[fxTimerB][1];
                } else {
                    consumeAmmo(2);
                }
                fxLoop = false;
                fxTimerA = 0;
            }
        }
        if (fxVolume < 25) {
            animTick2++;
            drawImageAligned(uiImages[9], 0, (320 - uiImages[9].getHeight()) + barStep, 5, graphics);
            drawImageAligned(animFrames2[animTick2 % 2], 2, ((320 - animFrames2[0].getHeight()) - 2) + barStep, 5,
                graphics);
            // Once boosting, the panel slides down faster each frame: energy goes 2, 4, 6..., so
            // barStep goes 2, 6, 12, 20.... It is clamped at the image height plus 2, the exact
            // value the later checks compare against.
            if (boosting) {
                if (barStep < uiImages[9].getHeight() + 2) {
                    energy += 2;
                    barStep += energy;
                } else {
                    barStep = uiImages[9].getHeight() + 2;
                    bonusPoints = 1;
                    actionPressed = true;
                }
            }

            // The rectangles mask the dialogue lines and shrink by 8 px per frame from x 65 and
            // width 171, uncovering the text left to right. The second starts only after the first
            // is used up, about 22 frames each, and 5 more frames pass before the page turns.
            if (!awaitingConfirm) {
                if (ballVelX > 0) {
                    touchX += 8;
                    ballVelX -= 8;
                } else if (ballVelY > 0) {
                    ballY += 8;
                    ballVelY -= 8;
                }
                if (ballVelY <= 0) {
                    bonusCounter++;
                    if (bonusCounter >= 5) {
                        bonusCounter = 0;
                        bonusPoints++;
                        // Pages run from 1 to book.pageCount. Passing the last clamps there and
                        // sets boosting, which ends the dialogue.
                        if (bonusPoints > book.pageCount) {
                            bonusPoints = book.pageCount;
                            boosting = true;
                        }
                        touchX = 65;
                        ballY = 65;
                        ballVelX = 171;
                        ballVelY = 171;
                    }
                }
            } else {
                touchX = 65;
                ballY = 65;
                ballVelX = 0;
                ballVelY = 0;
            }
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0xffffff);
            // Page text is drawn only while the panel has not started to move.
            if (barStep == 0) {
                book.drawPage(graphics, bonusPoints, 65, (320 - uiImages[9].getHeight()) + 24 + barStep);
            }
            int height = font.getHeight();
            graphics.setColor(32, 55, 9);
            graphics.fillRect(touchX, ((320 - uiImages[9].getHeight()) + 24) + barStep, ballVelX,
                font.getHeight() - 0);
            graphics.fillRect(ballY, (((320 - uiImages[9].getHeight()) + 24) + font.getHeight()) + 2 + barStep, ballVelY,
                font.getHeight() - height);
            // The first press stops the wipe with both widths at 0; the second press turns the
            // page at once.
            if (isKeyPressed(32)) {
                if (!awaitingConfirm) {
                    awaitingConfirm = true;
                } else {
                    bonusCounter = 0;
                    bonusPoints++;
                    if (bonusPoints > book.pageCount) {
                        bonusPoints = book.pageCount;
                        boosting = true;
                    }
                    touchX = 65;
                    ballY = 65;
                    ballVelX = 171;
                    ballVelY = 171;
                    awaitingConfirm = false;
                }
            }
        }
        // Holding the counter at 5 keeps the minigame in its dialogue phase (counter below 25)
        // until every page has been shown and boosting is set. Only then does it count on to the
        // countdown and the lit cells.
        if ((fxVolume == 5) && (!boosting)) {
            fxVolume = 4;
        }
        if (barStep == uiImages[9].getHeight() + 2) {
            drawLevelBar(13 - fxIndex > 0 ? 15 - fxIndex : 0);
        }
        drawHighlight(fxStepA, fxStepB);
        if (barStep == uiImages[9].getHeight() + 2) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(80, 183, 0);
            graphics.fillRect(87, (320 - uiImages[11].getHeight()) + 3, 54, 16);
            graphics.setColor(0xffffff);
            graphics.drawRect(87, (320 - uiImages[11].getHeight()) + 3, 54, 16);
            drawAmmoHud(98, (320 - uiImages[11].getHeight()) + 7);
        }
        // The result banner opens only once shieldTimer and ammoReserve are both zero. Its height
        // grows by 6, 8, 10... per frame and is clamped at the font height plus 6.
        if ((shieldTimer == 0) && (ammoReserve == 0)) {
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
                comboBonus++;
                int reward;
                // 13 hits is the winning threshold, worth 30000 to totalScore and 20 to
                // rewardTotal; otherwise only 3 to rewardTotal.
                if (fxIndex >= 13) {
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
                // exactly once. Clearing bossDefeated sends the next call to the early reset.
                if (comboBonus >= 14) {
                    comboBonus = 0;
                    slideSpeed2 = 4;
                    barHeightProgress = 0;
                    if (barSpeed2 == 0) {
                        barSpeed2 = 1;
                    } else {
                        barSpeed2 = 0;
                        bossDefeated = false;
                        totalScore += reward;
                        rewardTotal += fxIndex >= 13 ? 20 : 3;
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
            int startX = x;
            int startY = y;
            attackStage++;
            attackTimer++;
            int offset = 0;
            if ((attackStage > 9) || ((attackStage < 4) && (attackStage % 2 == 1)) || ((attackStage >= 4) && (attackStage <= 9) && (attackStage % 3 == 1))) {
                int frame;
                if (attackStage < 4) {
                    frame = 9;
                } else {
                    frame = 10 + (attackStage % 2);
                }
                // The bolt is split at a point one third of the way from the cell toward (120,
                // 270). For a cell at (40, 40) the steps are 26 and 76 and the point is (66, 116).
                // boltMain must hold at least four points, since the branch starts at boltMain[3].
                int dxStep = (abs(120 - startX)) / 3;
                int dyStep = (abs(270 - startY)) / 3;
                drawPath(120, 270, startX, startY, player.boltMain, 0, 9035775, 16514047);
                drawPath(player.boltMain[3][0], player.boltMain[3][1], startX + (120 > startX ? dxStep : -dxStep),
                    startY + (270 > startY ? dyStep : -dyStep), player.boltBranch, 0, 9035775, 16514047);
                drawPath(startX + (120 > startX ? dxStep : -dxStep), startY + (270 > startY ? dyStep : -dyStep),
                    startX, startY, player.boltTail, 0, 9035775, 16514047);
                drawImageAligned(spriteImages[frame], startX, startY, 48, graphics);
            }
        }
    }

    /**
     * 移除状态已结束的对象
     */
    private static void pruneEffects() {
        if (debrisPool.size() != 0) {
            for (int i = 0; i < debrisPool.size(); i++) {
                Unit debris;
                // Debris in state 1 has finished and leaves the pool.
                if ((debris = debrisPool.get(i)).state == 1) {
                    debrisPool.remove(i);
                }
            }
        }
    }

    private void spawnItems() {
        if (blockList2.size() != 0) {
            for (int i = 0; i < blockList2.size(); i++) {
                Unit item = blockList2.get(i);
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
                        if (frameCount3 % (60 + (randomRange(1, 4) * 10)) == 0) {
                            spawnSprite(randomRange(61, 2), item.spawnX, item.spawnY, false);
                        }
                        break;
                }
            }
        }
    }

    private static void updateEnemyAi(Unit unit) {
        Object none = null;
        unit.aiTicks++;
        // Direction cycles 0, 2, 3, 1, then back to 0. Each case takes its position from
        // projectPoint on a 40x40 box offset 20 px from the player. On switching, the unit jumps
        // onto the player with a new pathStep.
        switch (unit.direction) {
            case 0:
                unit.moveTicks++;
                int[] next = projectPoint(unit.pathStep, player.posX - 20, player.posY + 20, 40, 40, false);
                unit.posX = next[0];
                unit.posY = next[1];
                unit.pathStep = next[2];
                if ((unit.moveTicks > 14) && (unit.pathStep > 12)) {
                    unit.moveTicks = 0;
                    unit.pathStep = 14;
                    unit.direction = 2;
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
                    unit.direction = 0;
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
                    unit.direction = 3;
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
                    unit.direction = 1;
                    unit.posX = player.posX;
                    unit.posY = player.posY;
                    unit.moveTicks = 0;
                }
                break;
        }
        // Unless passive, the unit switches to mode 2 on the first on-screen hazard that passes
        // the 40x40 isWithin test, or failing that, the first such block of the listed types. The
        // target goes into fxTrack and the unit's position into fxOffsetA/B.
        if (!unit.passive) {
            if (hazardList.size() != 0) {
                for (int i = 0; i < hazardList.size(); i++) {
                    Unit target;
                    if (isOnScreen((target = hazardList.get(i)).posX, target.posY, target.height, target.width)) {
                        if (isWithin(unit.posX, unit.posY, target.posX, target.posY, 40, 40)) {
                            unit.mode = 2;
                            fxTrack = target;
                            fxOffsetA = unit.posX;
                            fxOffsetB = unit.posY;
                            return;
                        }
                    }
                }
            }
            if (blockList.size() != 0)  {
                for (int i = 0; i < blockList.size(); i++) {
                    Unit target;
                    if ((((((((((target = blockList.get(i)).type == 61) || (target.type == 62)) ||
                            (target.type == 66)) || (target.type == 67)) || (target.type == 68)) ||
                            (target.type == 50)) || (target.type == 52)) || (target.type == 54)) ||
                            (target.type == 55)) {
                        if (!isOnScreen(target.posX, target.posY, target.height, target.width) ||
                                !isWithin(unit.posX, unit.posY, target.posX, target.posY, 40, 40)) {
                            continue;
                        }
                        unit.mode = 2;
                        fxTrack = target;
                        fxOffsetA = unit.posX;
                        fxOffsetB = unit.posY;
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
        deltaX = computeStep(player.posX, unit.posX, 0, fxBuffer);
        aimTicks = computeStep(player.posY, unit.posY, 0, fxBuffer);
        unit.posX -= deltaX;
        unit.posY -= aimTicks;
        if ((abs(unit.posX - player.posX) <= 10) && (abs(unit.posY - player.posY) <= 10)) {
            unit.mode = 99;
        }
    }
}
