import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    private Graphics graphics;
    public static final byte[][] mapTables;
    public static int animTick2;
    public static int coinCount;
    public static int elapsedTicks;
    public static Random random;
    private static SpriteList barrageList;
    private static SpriteList enemyList;
    private static SpriteList blockList;
    private static SpriteList hazardList;
    private static SpriteList activeSprites;
    private static SpriteList gemSprite;
    public static int cameraX2;
    public static int cameraY2;
    public static byte phase;
    public static int frameCount3;
    public static boolean paused;
    public static int lives;
    public static boolean paused2;
    public static boolean[] enemyKilled;
    public static int ammoCount;
    public static int carWidth;
    public static boolean finalStage;
    public static int clearBarW;
    public static boolean isBossFight;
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
    public static int levelCounter;
    public static int levelIndex;
    public static boolean actionPressed;
    public static byte facing;
    public static int heroX;
    public static int heroY;
    public static int shieldTimer;
    public static int ammoReserve;
    public static int energy;
    public static int bannerMax;
    private static boolean actionLock;
    public static boolean[] achievedFlags;
    public static boolean[] achieved;
    private static boolean blockUp;
    private static boolean blockDown;
    private static boolean actionEnabled;
    private static boolean blockRight;
    public static boolean gameStarted;
    public static int bestLap;
    public static int endTicks;
    private static boolean alertVisible;
    private static int alertTimer;
    private static byte facing2;
    private static boolean isBossFightOn;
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
    private static int[] ammoLimits;
    private static int levelBarIndex;
    private static int barOffset;
    private static int bannerTick;
    private static int barSpeed;
    private static final int[] digitsSmall;
    private static final int[] digitsMedium;
    private static final int[] digitsLarge;
    private static final short[][] fxCoords;
    public static boolean aimVisible;
    public static boolean exitReached;
    public static int camTargetX;
    public static int camTargetY;
    private static int targetX;
    private static int targetY;
    public static boolean bonusMode;
    public static int attackStage;
    private boolean bossSpawned;
    public static int combo;
    public static boolean attacking;
    public static int imageCountC;
    public static int imageCountD;
    public static boolean aiming;
    public static boolean dialogClosed;
    public static Sprite boss;
    private static boolean bossDefeated2;
    public static int mapWidth;
    public static int viewWidth;
    public static int viewHeight;
    public static int tileOffsetX;
    public static int tileOffsetY;
    public static Image[] uiImages;
    public static boolean cameraFollow;
    public static Sprite player;
    public static Sprite dialog;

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

            // While the icon is shown, each tick costs one energy and adds 5 range. Empty energy
            // falls back to the pending flash.
            if (player.showIcon) {
                if (energy <= 0) {
                    player.pendingFlash = true;
                } else {
                    --energy;
                    player.range += 5;
                }
            }

        }
    }

    private void updateLevelIntro() {
        if (gameStarted) {
        } else {
            ++bestLap;
            int i;
            // The intro phase lasts bannerMax*3 ticks and spawns on every 46th. Example: bannerMax
            // 100 gives 300 ticks and spawns at 46, 92, ..., 276, six in all.
            if (bestLap <= bannerMax * 3) {
                if (bestLap % 46 == 0) {
                    if (player.range >= 0) {
                        player.range += 5;
                    }

                    i = randomRange(0, 4);
                    short width = 0;
                    short height = 0;
                    switch (i) {
                        case 0:
                            width = fxCoords[0][0];
                            height = fxCoords[0][1];
                            break;
                        case 1:
                            width = fxCoords[3][0];
                            height = fxCoords[3][1];
                            break;
                        case 2:
                            width = fxCoords[8][0];
                            height = fxCoords[8][1];
                            break;
                        case 3:
                            width = fxCoords[11][0];
                            height = fxCoords[11][1];
                            break;
                        default:
                            break;
                    }

                    // Choices 0 and 1 go to blockList, to the right of the player by the fx width.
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
                // After the phase, every spawn is flagged spawning, which checkCollisions skips
                // for hazards and blocks. Then 54 ticks pass before the lists are cleared and
                // gameStarted ends the intro.
                Sprite unit;
                if (blockList.size() != 0) {
                    for(i = 0; i < blockList.size(); ++i) {
                        unit = blockList.get(i);
                        unit.spawning = true;
                    }
                }

                if (hazardList.size() != 0) {
                    for(i = 0; i < hazardList.size(); ++i) {
                        unit = hazardList.get(i);
                        unit.spawning = true;
                    }
                }

                ++endTicks;
                if (endTicks >= 54) {
                    endTicks = 0;
                    // bestLap and endTicks reset so the intro can run again if gameStarted is
                    // cleared.
                    bestLap = 0;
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

    private static void spawnSprite(int x, int y, boolean shadow, int state, int cooldown) {
        Sprite unit;
        (unit = new Sprite()).place(122, y, x);
        unit.showShadow = shadow;
        unit.state = state;
        unit.cooldown = cooldown;
        // Levels 0, 2 and 4 also register the sprite as active; every spawn goes into gemSprite.
        if (levelIndex == 0 || levelIndex == 4 || levelIndex == 2) {
            unit.active = true;
            activeSprites.add(unit);
        }

        gemSprite.add(unit);
    }

    private void updateBonusSpawns() {
        if (player.range > 0) {
            switch (levelIndex) {
                case 0:
                    if (gemSprite.size() != 0) {
                        Sprite unit;
                        for (int i = 0; i < gemSprite.size(); ++i) {
                            unit = gemSprite.get(i);
                            // Once achieved[3] is set, gems are no longer processed.
                            if (!achieved[3]) {
                                if (this.isOnScreen(unit.posX, unit.posY, unit.height, unit.width)) {
                                    // The tile 15 px lower than the sprite's position is compared
                                    // with the player's tile.
                                    if (this.isSameTile(unit.posX, unit.posY + 15, player.posX, player.posY)) {
                                        // Stepping on a shadowed gem after achieved[0] spawns one
                                        // enemy and counts it in facing2, which updateLevelLogic
                                        // checks. Clearing the shadow stops a repeat.
                                        if (achieved[0] && unit.showShadow && !achieved[1]) {
                                            this.spawnRandomEnemy(0);
                                            ++facing2;
                                        }

                                        unit.showShadow = false;
                                    }

                                    if (unit.state == 1) {
                                        if (unit.cooldown > 0) {
                                            this.updateCreature(unit);
                                            if (achievedFlags[27] && unit.cooldown <= 0 && unit.locked) {
                                                this.spawnRandomEnemy(1);
                                                ++facing2;
                                            }
                                        }

                                        // The first finished creature sets achieved[0] and grants
                                        // setAmmo(0, 30) once; every finished one is deactivated.
                                        if (unit.cooldown <= 0 && unit.locked) {
                                            if (!achieved[0]) {
                                                achieved[0] = true;
                                                setAmmo(0, 30);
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
        // Only kind 0 gets a shadow, and the variant becomes the sprite's cooldown.
        spawnSprite(x, y, kind == 0, kind, variant);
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
                drawImageAligned(uiImages[6], boss.posX - cameraX2 - 4, boss.posY - boss.height / 2 - cameraY2 - 5 + (boss.kind == 47 ? 20 : 0), 5, graphics);
            }

            if (alertTimer >= 20) {
                alertVisible = false;
                alertTimer = 0;
            }

        }
    }

    private void updateLevelLogic() {
        if (player.range <= 0) {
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
                if ((achieved[0] && ammoReserve <= 0 || facing2 >= 7) && !achieved[1]) {
                    achieved[1] = true;
                    if (gemSprite.size() != 0) {
                        Sprite unit;
                        for (int i = 0; i < gemSprite.size(); ++i) {
                            if ((unit = gemSprite.get(i)).state == 0) {
                                if (unit.showShadow) {
                                    unit.showShadow = false;
                                }
                            }
                        }
                    }

                    randomRange(0, 4);
                    spawnSprite(7, 16, false, 1, 1);
                }

                if (achieved[2]) {
                    // && binds tighter than ||, so once achieved[2] holds, facing2 reaching 3 ends
                    // this stage by itself, whatever achieved[1], shieldTimer and ammoReserve say.
                    if (achieved[1] && shieldTimer <= 0 && ammoReserve <= 0 || facing2 >= 3) {
                        activeSprites.clear();
                        blockUp = false;
                        blockDown = false;
                        actionEnabled = false;
                        blockRight = false;
                        System.out.println("a1");
                        aiming = true;
                        imageCountC = Sprite.pixelDeltaX(19, 6) + tileOffsetX + 150;
                        imageCountD = Sprite.pixelDeltaY(19, 6) + tileOffsetY;
                        if (frameCount3 % 18 == 3 && actionPressed) {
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
                        Sprite unit = enemyList.get(i);
                        if (!exitReached) {
                            // isBossFightOn stops later enemies from replacing the first boss
                            // found in range.
                            if (!isBossFightOn) {
                                if (unit.state != 1) {
                                    if (unit.range > 0) {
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
                        imageCountC = boss.posX;
                        imageCountD = boss.posY;
                    }
                }

                if (achievedFlags[39] && actionPressed) {
                    this.updateLevelIntro();
                }

                // Collisions wait until frameCount3 reaches 6. On level 1, actionLock is reopened
                // only while flag 44 is set and 47 is not; otherwise any attack is cancelled.
                if (frameCount3 >= 6) {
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
                        Sprite unit = enemyList.get(i);
                        // On level 2 only kind 47 can start the boss fight, and checkCollisions
                        // refuses to pick it.
                        if (unit.kind == 47 && !exitReached) {
                            if (!isBossFightOn) {
                                if (unit.state != 1) {
                                    if (unit.range > 0) {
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
                    imageCountC = boss.posX;
                    imageCountD = boss.posY;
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
        Sprite unit;
        // This local shadows the field of the same name. It limits the dialog to the first
        // touching sprite in this pass, while the field keeps the result for drawLevelBar. Lists
        // are checked hazards, enemies, blocks, then barrage, so an earlier list wins the dialog.
        boolean hasDialog = false;
        if (bossDefeated2) {
            return;
        }
        int i;
        if (hazardList.size() != 0) {
            for (i = 0; i < hazardList.size(); ++i) {
                unit = hazardList.get(i);
                if (!unit.spawning)
                if (this.isOnScreen(unit.posX, unit.posY, unit.height, unit.width)) {
                    if (this.pointInTriangleSprite(player.posX, player.posY, boundX1, boundY1, boundX2, boundY2, unit)) {
                        unit.hidden = true;
                        unit.flipped = true;
                    } else {
                        unit.hidden = false;
                        unit.flipped = false;
                    }

                    if (unit.flipped) {
                        if (!actionLock) {
                            if (this.isKeyPressed(32)) {
                                actionLock = true;
                                unit.spawning = true;
                                unit.healthBarWidth = 0;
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
                    if (this.pointInTriangleSprite(player.posX, player.posY, boundX1, boundY1, boundX2, boundY2, unit)) {
                        unit.hidden = true;
                        unit.flipped = true;
                    } else {
                        unit.hidden = false;
                        unit.flipped = false;
                    }

                    if (unit.flipped) {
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
                                    // no range and leaves actionLock open, so it can be triggered
                                    // again.
                                    if (levelIndex == 6 && unit.showIcon && unit.kind == 43) {
                                        achieved[0] = true;
                                    } else {
                                        actionLock = true;
                                        unit.spawning = true;
                                        unit.healthBarWidth = 0;
                                        unit.range -= 2;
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
                if (!unit.spawning)
                if (this.isOnScreen(unit.posX, unit.posY, unit.height, unit.width)) {
                    if (this.pointInTriangleSprite(player.posX, player.posY, boundX1, boundY1, boundX2, boundY2, unit)) {
                        unit.hidden = true;
                        unit.flipped = true;
                    } else {
                        unit.hidden = false;
                        unit.flipped = false;
                    }

                    if (unit.flipped) {
                        if (!actionLock) {
                            if (this.isKeyPressed(32)) {
                                // On level 2 after achieved[2], kinds 61 and 62 are drained
                                // instead of picked: 5 range off and 2 energy gained, capped at
                                // bannerMax. shaking stops a second hit, and actionLock stays
                                // open.
                                if (achieved[2] && levelIndex == 2 && (unit.kind == 61 || unit.kind == 62)) {
                                    if ((unit.kind == 61 || unit.kind == 62) && achieved[2] && !unit.shaking) {
                                        unit.shaking = true;
                                        energy += 2;
                                        unit.spawning = true;
                                        unit.range -= 5;
                                        if (energy >= bannerMax) {
                                            energy = bannerMax;
                                        }

                                        this.setCameraTarget(unit.posX, unit.posY);
                                    }
                                } else if (levelIndex < 4) {
                                    actionLock = true;
                                    unit.spawning = true;
                                    unit.healthBarWidth = 0;
                                    this.setCameraTarget(unit.posX, unit.posY);
                                } else if (unit.kind != 61 && unit.kind != 62) {
                                    actionLock = true;
                                    unit.spawning = true;
                                    unit.healthBarWidth = 0;
                                    this.setCameraTarget(unit.posX, unit.posY);
                                } else if (!unit.shaking) {
                                    unit.shaking = true;
                                    unit.spawning = true;
                                    unit.range -= 5;
                                    energy += 2;
                                    // From level 4 on, kinds 61 and 62 always take the energy
                                    // branch. Example: energy 9 with bannerMax 10 becomes 11,
                                    // clamped to 10.
                                    if (energy >= bannerMax) {
                                        energy = bannerMax;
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
                    if (this.pointInTriangleSprite(player.posX, player.posY, boundX1, boundY1, boundX2, boundY2, unit)) {
                        unit.hidden = true;
                        unit.flipped = true;
                    } else {
                        unit.hidden = false;
                        unit.flipped = false;
                    }

                    if (unit.flipped) {
                        if (!actionLock) {
                            if (this.isKeyPressed(32)) {
                                actionLock = true;
                                unit.spawning = true;
                                unit.healthBarWidth = 0;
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
        Object unusedFirst = null;
        Object unusedSecond = null;
        Object unusedThird = null;
        // Each spin point returns x, y and the next angle index. The angle is written back so the
        // sweep continues next frame, and the two points with the player form the triangle used by
        // checkCollisions.
        int[] firstPoint = computeSpinPoint(angleIndex2[0], player.posX, player.posY, 105, 105, frameFlag, levelIndex);
        int[] secondPoint = computeSpinPoint(angleIndex2[1], player.posX, player.posY, 105, 105, frameFlag, levelIndex);
        boundX1 = firstPoint[0];
        boundY1 = firstPoint[1];
        angleIndex2[0] = firstPoint[2];
        boundX2 = secondPoint[0];
        boundY2 = secondPoint[1];
        angleIndex2[1] = secondPoint[2];
        // The third point is computed with level 6 only to advance its angle; its coordinates are
        // not used.
        int[] thirdPoint = computeSpinPoint(angleIndex2[2], player.posX, player.posY, 105, 105, frameFlag, 6);
        angleIndex2[2] = thirdPoint[2];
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
                    --ammo2;
                    if (ammo2 <= 1) {
                        ammo2 = 1;
                    }

                    playerBaseX += ammo2;
                    if (playerBaseX >= 360) {
                        playerBaseX = 360;
                        ammoX = 20;
                        ammo2 = 20;
                    }
                    break;
                case 2:
                    --ammo2;
                    if (ammo2 <= 1) {
                        ammo2 = 1;
                    }

                    playerBaseX -= ammo2;
                    if (playerBaseX <= 120) {
                        playerBaseX = 120;
                        ammoX = 20;
                        ammo2 = 20;
                        ammoY = 20;
                    }
                    break;
                case 4:
                    --ammo2;
                    if (ammo2 <= 1) {
                        ammo2 = 1;
                    }

                    playerBaseY += ammo2;
                    if (playerBaseY >= 426) {
                        playerBaseY = 426;
                        ammoX = 20;
                        ammo2 = 20;
                        ammoY = 20;
                    }
                    break;
                case 6:
                    --ammo2;
                    if (ammo2 <= 1) {
                        ammo2 = 1;
                    }

                    playerBaseY -= ammo2;
                    if (playerBaseY <= 106) {
                        playerBaseY = 106;
                        ammoX = 20;
                        ammo2 = 20;
                        ammoY = 20;
                    }
            }

            cameraX2 = remainingSpace(playerBaseX, viewWidth, player.posX);
            cameraY2 = remainingSpace(playerBaseY, viewHeight, player.posY);
        }
    }

    private void updateZoom() {
        if (!heroHitFlag) {
        } else {
            // Steps shrink by one per tick down to 1 px. Example: from 360 with ammoX 20 it moves
            // 19, 18, ... 12 and reaches 240 on the 8th tick, where it snaps.
            if (playerBaseX != 240) {
                --ammoX;
                if (ammoX <= 1) {
                    ammoX = 1;
                }
            }

            if (playerBaseY != 320) {
                --ammoY;
                if (ammoY <= 1) {
                    ammoY = 1;
                }
            }

            if (playerBaseX > 240) {
                playerBaseX -= ammoX;
                if (playerBaseX <= 240) {
                    playerBaseX = 240;
                    ammoX = 20;
                    ammo2 = 20;
                    ammoY = 20;
                }
            } else if (playerBaseX < 240) {
                playerBaseX += ammoX;
                if (playerBaseX >= 240) {
                    playerBaseX = 240;
                    ammoX = 20;
                    ammo2 = 20;
                    ammoY = 20;
                }
            }

            if (playerBaseY > 320) {
                playerBaseY -= ammoY;
                if (playerBaseY <= 320) {
                    playerBaseY = 320;
                    ammoX = 20;
                    ammo2 = 20;
                    ammoY = 20;
                }
            } else if (playerBaseY < 320) {
                playerBaseY += ammoY;
                if (playerBaseY >= 320) {
                    playerBaseY = 320;
                    ammoX = 20;
                    ammo2 = 20;
                    ammoY = 20;
                }
            }

            // Both axes must be back at 240 and 320 before the effect ends and all three speeds
            // reset to 20.
            if (playerBaseY == 320) {
                if (playerBaseX == 240) {
                    heroHitFlag = false;
                    hasSpecialAction = false;
                    ammoX = 20;
                    ammo2 = 20;
                    ammoY = 20;
                }
            }

            cameraX2 = remainingSpace(playerBaseX, viewWidth, player.posX);
            cameraY2 = remainingSpace(playerBaseY, viewHeight, player.posY);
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
        // Fill width scales range to the 125 px track. Example: range 40 with a limit of 80 draws
        // 62 px. The limit entry must be nonzero.
        graphics.fillRect(53, 298 + barOffset, player.range * 125 / ammoLimits[levelBarIndex], 10);
        drawImageAligned(uiImages[11], 0, 320 - uiImages[11].getHeight() + barOffset, 5, graphics);

        for (int i = 0; i < combo; ++i) {
            drawImageAligned(uiImages[8], 56 + 13 * i, 285 + barOffset, 5, graphics);
        }

        // Word, score and dialog appear only after the bar has fully arrived.
        if (barOffset == 0) {
            this.drawWord();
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

}
