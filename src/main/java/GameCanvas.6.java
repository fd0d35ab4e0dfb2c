import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private Graphics g;
    public static final byte[][] tileTable;
    public static int animTick2;
    public static int coinCount;
    public static int elapsedTicks;
    public static Random random;
    private static SpriteList barrageList;
    private static SpriteList enemyPool;
    private static SpriteList enemyList;
    private static SpriteList effectList;
    private static SpriteList burstList;
    private static SpriteList debrisPool;
    private static SpriteList bridgeSprite;
    private static SpriteList blockList;
    private static SpriteList coinSprite;
    private static SpriteList gemSprite;
    private static SpriteList crateSprite;
    public static int cameraX;
    public static int cameraY;
    public static byte phase;
    public static int frameCount;
    public static boolean paused2;
    int cursor;
    public static int posX;
    public static int posY;
    public static boolean demoMode;
    public static int bossX;
    public static boolean inMenu;
    public static int lives;
    public static int progress;
    public static int targetRange;
    public static int bonus;
    public static boolean isBossFight;
    public static int enemyCount;
    public static int introState;
    public static int cameraZoom;
    public static int levelTime;
    public static int direction;
    public static boolean hasNitro;
    public static int ammo;
    public static int bonusTimer;
    public static int extraLives;
    public static int touchBase;
    public static int levelIndex;
    public static boolean finished2;
    public static boolean playing;
    public static int bonusCounter;
    public int menuIndex;
    public int menuScroll;
    public int menuTop;
    public static int charWidth;
    public static int topOffset;
    public static boolean boosting;
    public static String message;
    public static byte facing;
    public static int animPhase;
    public static int animFrames;
    /** Тайловые координаты точек маршрута врага. */
    public static final byte[][] levelData;
    private static byte[] flags2;
    /** Отмечает пройденные точки маршрута. */
    public static final boolean[] blockedFlags;
    public static boolean dirty;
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
    private static int comboCount3;
    private static boolean messageAlign;
    public static boolean[] achievedFlags;
    public static boolean[] achieved;
    public static boolean gameStarted;
    public static int bestLap;
    private static byte facing2;
    private static int fireCounter;
    private static int sightX1;
    private static int sightY1;
    private static int sightX2;
    private static int sightY2;
    private static boolean hasSpecialAction;
    private static int fxVolume;
    public static boolean aimVisible;
    public static boolean bonusMode;
    public static int imageCountC;
    public static int imageCountD;
    public static boolean aiming;
    public static boolean dialogClosed;
    private static boolean bossDefeated2;
    public static byte tileSize;
    public static int bandCount;
    public static int mapWidth;
    public static int mapHeight;
    public static byte[] bandDataA;
    public static byte[] bandDataB;
    public static int removalX;
    public static int removalY;
    public static Image[] tileImages;
    public static Image[] uiImages;
    public static Image[] bridgeFrames;
    public static Image[] crateFrames;
    public static boolean cameraFollow;
    public static Unit player;
    public Unit activeEnemy;
    public static boolean hudVisible;

    /**
     * Рисует видимые тайлы уровня и списки спрайтов.
     */
    private void drawWorld() {
        int frame;
        final int[] viewRange = getViewRange();
        for (frame = viewRange[0]; frame < viewRange[1]; frame++) {
            // This condition is the union of the three draw cases below, so cells with nothing to
            // draw skip the position math.
            if ((bandDataA[frame] <= 8 && bandDataA[frame] != 3 && bandDataA[frame] != 4 && bandDataA[frame] != 5
                    || bandDataA[frame] >= 111 && bandDataA[frame] <= 115 || (bandDataB[frame] > 8 && bandDataB[frame] <= 24
                    || bandDataA[frame] == 21 || bandDataA[frame] == 22 || bandDataA[frame] == 23))) {
                // The band is stored row by row: with bandCount 10, index 23 is column 3, row 2.
                final int clipRX = frame % bandCount;
                final int clipRY = frame / bandCount;
                final int clipLUX = Unit.pixelDeltaX(clipRX, clipRY) + removalX;
                final int clipLUY = Unit.pixelDeltaY(clipRX, clipRY) + removalY;
                // A margin of 15 beyond the tile size lets cells lying just past the screen edge
                // still be drawn.
                if (isOnScreen(clipLUX, clipLUY, tileSize + 15, tileSize + 15)) {
                    if (bandDataA[frame] <= 8 && bandDataA[frame] != 3 && bandDataA[frame] != 4 && bandDataA[frame] != 5
                            || bandDataA[frame] == 21 || bandDataA[frame] == 22 || bandDataA[frame] == 23) {
                        drawImageAligned(tileImages[bandDataA[frame]], clipLUX - cameraX, clipLUY - cameraY, 48, g);
                    }
                    if (bandDataA[frame] >= 111 && bandDataA[frame] <= 115) {
                        // Codes 111–115 select bridgeFrames 0–4.
                        drawImageAligned(bridgeFrames[bandDataA[frame] - 111], clipLUX - cameraX, clipLUY - cameraY, 48, g);
                    }
                    // Codes 9–24 of the second band are overlays drawn over the first band's
                    // image, shifted by up to 10 pixels.
                    if (bandDataB[frame] > 8 && bandDataB[frame] <= 24) {
                        byte frameSkin = bandDataB[frame];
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
                        drawImageAligned(tileImages[frameSkin], clipLUX - cameraX + shiftX, clipLUY - cameraY + shiftY, 48, g);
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
        updateEffects();
        drawSpritesOfType(0);
        drawSpriteList(bridgeSprite, 0);

        if (gemSprite.size() != 0) {
            for (int i = 0; i < gemSprite.size(); i++) {
                final Unit gem = gemSprite.get(i);
                if (gem.showShadow && isOnScreen(gem.posX, gem.posY, gem.height, gem.width)) {
                    gem.draw(g);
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
                targetPX = Unit.pixelDeltaX(levelData[i][0], levelData[i][1]) + removalX;
                targetPY = Unit.pixelDeltaY(levelData[i][0], levelData[i][1]) + removalY;
                index = i;
            }
        }
        chooseEnemyDirection(targetPX, targetPY, e);
        int stepX = computeStep(e.posX, targetPX, 0, flags2);
        int stepY = computeStep(e.posY, targetPY, 0, flags2);
        e.posX += stepX;
        e.posY += stepY;

        // A point counts as reached within 12 pixels on both axes. chooseEnemyDirection uses the
        // same tolerance for its straight moves.
        if (abs(e.posX - targetPX) <= 12 && abs(e.posY - targetPY) <= 12) {
            blockedFlags[index] = true;
        }

        // Sets achieved[1] when the enemy lies inside neither of the two triangles built from the
        // map's half width and half height.
        if (!pointInTriangle(0, mapWidth / 2, mapWidth, mapHeight / 2, mapWidth / 2, mapHeight, e.posX, e.posY)
                && !pointInTriangle(0, mapWidth / 2, mapWidth, mapHeight / 2, mapWidth / 2, 0, e.posX, e.posY)) {
            achieved[1] = true;
        }

        // If the hero is inside the enemy's sight triangle, the enemy switches to the watching
        // mode 1.
        if (pointInTriangleSprite(player.posX, player.posY, sightX1, sightY1, sightX2, sightY2, e)) {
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
                e.healthBarWidth = 0;
                dirty = false;
                break;
            case 1:
                e.healthBarWidth++;
                dirty = true;
                // The modulus is drawn anew every frame, so turns come at irregular intervals
                // instead of on a fixed period.
                if (frameCount % randomRange(20, 30) == 0) {
                    // Turns one step clockwise or counterclockwise. Adding 7 instead of
                    // subtracting 1 keeps the result in 0–7, so state 0 becomes 1 or 7.
                    e.state = (randomRange(1, 100) >= 50 ? e.state + 1 : e.state + 8 - 1) % 8;
                }
                moveSprite(e, e.state, 3);
                for (int i = 0; i < flags2.length; i++) {
                    flags2[i] = 3;
                }
                // healthBarWidth counts the frames spent in mode 1. After 30 of them the enemy
                // starts chasing the hero.
                if (e.healthBarWidth >= 30) {
                    for (int i = 0; i < flags2.length; i++) {
                        flags2[i] = 3;
                    }
                    e.mode = 2;
                    dirty = false;
                }
                // This check runs after the switch to mode 2. If the hero leaves sight on the 30th
                // frame, the enemy still drops back to route following.
                if (!pointInTriangleSprite(player.posX, player.posY, sightX1, sightY1, sightX2, sightY2, e)) {
                    e.healthBarWidth = 0;
                    e.mode = 0;
                    dirty = false;
                }
                if (!pointInTriangle(0, mapWidth / 2, mapWidth, mapHeight / 2, mapWidth / 2, mapHeight, e.posX, e.posY)
                        && !pointInTriangle(0, mapWidth / 2, mapWidth, mapHeight / 2, mapWidth / 2, 0, e.posX, e.posY)) {
                    achieved[1] = true;
                }
                break;
            case 2:
                final int targetPX = player.posX;
                final int targetPY = player.posY;
                // While chasing, the facing spins through all eight directions, one per frame,
                // regardless of where the enemy moves.
                e.state = ++e.state % 8;
                int stepX = computeStep(e.posX, targetPX, 0, flags2);
                int stepY = computeStep(e.posY, targetPY, 0, flags2);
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
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.setColor(0xFF0000);

        // The frame is counted first, so every frameCount % n timer below sees this frame's value.
        frameCount++;
        updateStage();

        if (playing) {
            handleInput();
        }
        drawWorld();
        if (playing && !bonusMode) {
            updateAll();
            drawSpritesOfType(9);
            drawHud();
        }
        if (activeEnemy != null) {
            activeEnemy.draw(g);
            if (playing) {
                updateEnemyState(activeEnemy);
            }
        }
        updateBonusSpawns();
        updateAlert();
        player.draw(g);
        if (hudVisible) {
            updateLogo();
        }
        if (playing) {
            drawAim();
            drawSpritesOfType(1);
            updateSlotMachine();
            updateSplash();
            moveHero(imageCountC, imageCountD);
            drawLevelBar(comboCount3);
            // The camera stays where it is while aiming or during a special action.
            if (!aimVisible && !hasSpecialAction) {
                // камера следует за героем
                cameraX = remainingSpace(240, mapWidth, player.posX);
                cameraY = remainingSpace(285, mapHeight, player.posY);
            }
        }
        updateLevelLogic();

        if (playing) {
            updateShake();
            updateZoom();
            // This key is ignored for 13 frames after bossDefeated2 is set; see the blink counter
            // at the end.
            if (isKeyPressed(4096) && !dialogClosed && !bossDefeated2) {
                phase = 4;
                cameraZoom = 0;
            }
        }
        drawTopBar();
        // Blanks the whole screen after the top bar is drawn, so only what is drawn later in this
        // frame stays visible.
        if (levelIndex == 6 && achieved[2]) {
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
        }
        updateBattle();
        updateScene();
        drawParticles();
        if (finished2) {
            player.range = 100;
            // The number shows on 4 of every 6 frames.
            if (frameCount % 6 < 4) {
                drawNumber(119, 205, 160, 1, 2);
            }
        }
        // Uses the hero position as it stands after this frame's movement.
        heroX = Unit.screenXFromTile(player.posX, player.posY);
        heroY = Unit.screenYFromTile(player.posX, player.posY);
        if (playing && bossDefeated2) {
            blinkFrames++;
            // bossDefeated2 clears once blinkFrames passes 12, that is, after 13 playing frames.
            if (blinkFrames > 12) {
                blinkFrames = 0;
                bossDefeated2 = false;
            }
        }
    }

    /**
     * Каждый третий кадр добавляет частицу в позиции героя, рисует частицы и удаляет отыгравшие.
     */
    private void drawParticles() {
        // Particles are spawned, drawn and removed only while the camera-follow flag is set.
        if (!cameraFollow) return;

        if (frameCount % 3 == 0) {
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
                    particle.draw(g);
                }
                // A particle is removed only after its state-10 frame has been drawn.
                if (particle.state == 10) {
                    coinSprite.remove(i);
                }
            }
        }
    }

    /**
     * Запоминает текущие значения счётчика.
     */
    private static void resetAmmoTracking() {
        // Takes a snapshot of both counter digits.
        fadeAlpha = shieldTimer;
        fadeSpeed = ammoReserve;
    }

    /**
     * Задаёт старший и младший разряды счётчика.
     *
     * @param ammo    старший разряд
     * @param reserve младший разряд
     */
    private static void setAmmo(int ammo, int reserve) {
        shieldTimer = ammo;
        ammoReserve = reserve;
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
    private void drawAmmoHud(int x, int y) {
        // bossPhase advances in only two cases: in phase 2 during play outside bonus mode, or in
        // phase 18 once fxVolume passes 45.
        if (phase == 2) {
            if (playing && !bonusMode) {
                bossPhase++;
            }
        } else if (phase == 18 && fxVolume > 45) {
            bossPhase++;
        }
        // Wrapping to 1 keeps bossPhase in 1–120. The check below then hits 3, 15, …, 111, which
        // gives ten decrements per cycle, one per 12 advances.
        if (bossPhase >= 121) {
            bossPhase = 1;
        }
        drawNumber(shieldTimer, x, y, 1, 0);
        // Pads the low digit with a leading zero: 7 is drawn as "0" at x+20 and "7" at x+29.
        if (ammoReserve < 10) {
            drawNumber(0, x + 20, y, 1, 0);
            drawNumber(ammoReserve, x + 9 + 20, y, 1, 0);
        } else {
            drawNumber(ammoReserve, x + 20, y, 1, 0);
        }
        drawImageRegion(uiImages[0], x + 10, y, 0, 0, 2, 8, 5, g);

        // The decrement comes after the drawing, so the new value appears on the next frame.
        if (bossPhase % 12 == 3) {
            fireCounter++;
            if (shieldTimer >= 0 && ammoReserve >= 0) {
                ammoReserve--;
                // Borrow example: with ammoMax 59, a counter of 1 and -1 becomes 0 and 59. If the
                // high digit is already 0, the low digit goes negative and the clamp below stops
                // the counter at 0 and 0.
                if (ammoReserve < 0 && shieldTimer > 0) {
                    ammoReserve = ammoMax;
                    if (shieldTimer >= 1) {
                        shieldTimer--;
                    }
                }
            }
        }
        if (shieldTimer <= 0 && ammoReserve <= 0) {
            shieldTimer = 0;
            ammoReserve = 0;
        }
    }

    /**
     * Уменьшает счётчик на заданную величину.
     *
     * @param amount вычитаемое количество
     */
    private static void consumeAmmo(int amount) {
        if (shieldTimer >= 0 && ammoReserve >= 0) {
            // Only one borrow is made and the overshoot is not carried. With ammoMax 59, a counter
            // of 2 and 3 minus 5 gives 1 and 59.
            ammoReserve -= amount;
            if (ammoReserve < 0 && shieldTimer > 0) {
                ammoReserve = ammoMax;
                if (shieldTimer >= 1) {
                    shieldTimer--;
                }
            }
        }
        if (shieldTimer <= 0 && ammoReserve <= 0) {
            shieldTimer = 0;
            ammoReserve = 0;
        }
    }

    /**
     * Рисует верхнюю панель с иконками и числами для текущего уровня.
     */
    private void drawTopBar() {
        g.setClip(0, 0, 240, 320);
        g.setColor(0xffffff);
        g.fillRect(0, 0, 240, 16);
        drawImageAligned(uiImages[13], 0, 0, 5, g);
        g.setClip(0, 0, 240, 320);
        g.setColor(0xffffff);
        if (levelIndex == 2 || levelIndex >= 4) {
            // Caps the stored bannerY at 100, not just the displayed value.
            if (bannerY >= 100) {
                bannerY = 100;
            }
            for (int i = 0; i < 2; i++) {
                drawImageAligned(crateFrames[7 + i], (i == 1 ? 4 : 8) + i * 62, 4, 5, g);
                if (i == 0) {
                    drawNumber(bannerY, 8 + i * 62 + 13, 4, 1, 0);
                } else {
                    drawNumber(energy, 18 + i * 62 + 13 - 12, 4, 1, 0);
                }
            }
            if (levelIndex >= 4) {
                drawEnergyBar(energy, bannerMax);
            }
        } else {
            for (int i = 0; i < 3; i++) {
                drawImageAligned(crateFrames[i], 8 + i * 62, 3 + (i == 1 ? 2 : 0), 5, g);
                if (i == 0) {
                    drawNumber(hitCount, 8 + i * 62 + 13, 4, 1, 0);
                } else {
                    drawNumber(i == 1 ? comboCount : defenseStat, 8 + i * 62 + 13, 4, 1, 0);
                }
            }
        }
        switch (levelIndex) {
            case 0:
                if (achievedFlags[23]) {
                    drawAmmoHud(202, 4);
                    drawNumber(facing2, 222, 16, 1, 2);
                }
                return;
            case 1:
                if (achievedFlags[39] && !gameStarted) {
                    // The bar reaches its full 240 pixels when bestLap reaches 3 × bannerMax. With
                    // bannerMax 10, pixelDiv is 800 and bestLap 15 fills 120 pixels. bannerMax
                    // must not be 0.
                    int pixelDiv = 24000 / (bannerMax * 3);
                    g.setClip(0, 0, 240, 320);
                    g.setColor(15790320);
                    g.fillRect(0, 15, 240, 11);
                    g.setColor(30, 176, 244);
                    g.fillRect(0, 15, bestLap * pixelDiv / 100, 11);
                    g.setColor(0x3d78ca);
                    g.drawRect(0, 15, 240, 11);
                }
                return;
            case 2:
            // Level 2 and every level from 4 up return here; only level 3 reaches the check below.
            default:
                return;
            case 3:
                break;
        }
        if (playing && achievedFlags[104]) {
            drawAmmoHud(202, 4);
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
                        unit.draw(g);
                    } else if (pass == 1 && unit.kind >= 40) {
                        unit.draw(g);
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
            g.setClip(0, 0, 240, 320);
            // With the hero in state 0, the line start wobbles through DIRECTIONS entries 0–7
            // frame by frame and holds at entry 8 while aiming. DIRECTIONS therefore needs at
            // least 9 entries.
            int x = player.posX - cameraX - 2 + (player.state == 0 ? Unit.DIRECTIONS[aiming || aimVisible ? 8 : frameCount % 8][0] : 0);
            int y = player.posY - cameraY - 2 + (player.state == 0 ? Unit.DIRECTIONS[aiming || aimVisible ? 8 : frameCount % 8][1] : 0);
            g.setStrokeStyle(Graphics.DOTTED);
            g.setColor(0xffffff);
            g.drawLine(x, y, sightX1 - cameraX, sightY1 - cameraY);
            g.drawLine(x, y, sightX2 - cameraX, sightY2 - cameraY);
            g.drawLine(sightX1 - cameraX - 2, sightY1 - cameraY, sightX2 - cameraX - 2, sightY2 - cameraY);
            g.setStrokeStyle(Graphics.SOLID);
        }
        // Runs whether or not the sight lines were drawn.
        updateHeroBounds();
    }

    /**
     * Показывает сообщение один раз для заданного флага и останавливает игру.
     *
     * @param messageIndex  номер сообщения
     * @param animIndex     значение для facing
     * @param flagIndex     индекс флага в achievedFlags
     * @param duration      значение для animFrames
     * @param phaseFilterID значение для animPhase
     */
    private static void showMessage(int messageIndex, byte animIndex, int flagIndex, int duration, int phaseFilterID) {
        // The flag is checked and set only while playing. A call made outside play leaves the
        // message pending for a later call.
        if (achievedFlags[flagIndex]) return;
        if (!playing) return;
        playing = false;
        bonusCounter = 0;
        // The message is stored as its index in text form.
        message = String.valueOf(messageIndex);
        facing = animIndex;
        achievedFlags[flagIndex] = true;
        animPhase = phaseFilterID;
        animFrames = duration;
        messageAlign = true;
    }

    /**
     * Показывает сообщение один раз для заданного флага и останавливает игру.
     *
     * @param messageIndex  номер сообщения
     * @param animIndex     значение для facing
     * @param flagIndex     индекс флага в achievedFlags
     */
    private static void showMessageOnce(int messageIndex, byte animIndex, int flagIndex) {
        // Follows the same once-only rule as showMessage, but leaves animPhase, animFrames and
        // messageAlign unchanged.
        if (achievedFlags[flagIndex]) return;
        if (!playing) return;
        playing = false;
        bonusCounter = 0;
        message = String.valueOf(messageIndex);
        facing = animIndex;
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
}
