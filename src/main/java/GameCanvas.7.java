import java.util.Random;

import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
    public static final byte[][] mapData2;
    public static int lives;
    public static int coinCount;
    public static int lapCount;
    public static Random random;
    private static SpriteList enemyList;
    private static SpriteList blockList;
    private static SpriteList hazardList;
    private static SpriteList blockList2;
    private static SpriteList activeSprites;
    private static SpriteList gemSprite;
    public static int elapsedTicks;
    public static byte phase;
    public static int frameCount3;
    public static int animTick2;
    public static int cameraY;
    public static boolean finalStage;
    public static int cameraZoom;
    public static int cameraX2;
    public static int stage;
    public static boolean actionPressed;
    public static final byte[][] mapData;
    public static int heroX;
    public static int heroY;
    public static int shieldTimer;
    public static int ammoReserve;
    public static int hitCount;
    public static int comboCount;
    public static int defenseStat;
    public static int bannerY;
    public static int energy;
    private static int bonusCount;
    private static int slideSpeed2;
    private static int comboBonus;
    private static boolean actionLock;
    /**
     * Indexed by the flag number given to showMessageOnce/showMessage, up to 180 in this method.
     * Code often re-reads flag n right after the call that takes n, to act in the same frame.
     */
    public static boolean[] achievedFlags;
    /**
     * Per-stage milestones. Each stage case gives indices 0 to 8 its own meaning, so the same
     * index tracks different progress in different stages.
     */
    public static boolean[] achieved;
    public static int bonusX;
    public static int bonusY;
    private static boolean blockUp;
    private static boolean blockDown;
    private static boolean actionEnabled;
    private static boolean blockRight;
    /**
     * Counts frames of the fail sequence. It resets to 0 when that sequence hands off.
     */
    private int menuLoopIndex;
    public static boolean gameStarted;
    public static int lapTimeB;
    private static byte facing2;
    public static boolean aimVisible;
    public static boolean exitReached;
    public static int attackStage;
    private boolean bossSpawned;
    public static int comboCount2;
    public static boolean bonusUnlocked;
    public static boolean attacking;
    public static int imageCountC;
    public static int imageCountD;
    public static boolean aiming;
    public static boolean dialogClosed;
    private static int bossIntroTick;
    public static int tileOffsetX;
    public static int tileOffsetY;
    public static boolean cameraFollow;
    public static Unit player;
    public Unit activeEnemy;
    public static boolean hudVisible;

    /**
     * Runs one frame of the current stage's script. While the player is out, only the fail
     * sequence runs. Otherwise the stage case runs, then stage 1 recomputes actionLock, and a held
     * actionLock cancels any attack. A case that returns skips both of those trailing steps for
     * that frame.
     */
    private void updateStage() {
        // player is out: run the fail sequence
        if (player.range <= 0) {
            // Clamps a negative range to 0 so any later reader sees exactly 0 rather than an
            // overshoot.
            player.range = 0;
            bossSpawned = true;
            aimVisible = false;
            comboCount2 = 0;
            actionLock = true;
            cameraFollow = true;
            // The glow spawns only while the action is held, and at most once every 18 frames (on
            // frames where frameCount3 % 18 == 3).
            if (frameCount3 % 18 == 3 && actionPressed) {
                spawnGlow(player.posX, player.posY, 1);
            }
            blockUp = false;
            blockDown = false;
            actionEnabled = false;
            blockRight = false;
            aiming = true;
            // While the player is out, the aim point follows the player at a fixed offset of +38
            // in x and +88 in y.
            imageCountC = player.posX + 38;
            imageCountD = player.posY + 88;
            // menuLoopIndex counts calls made while the player is out. From 35 on, the aim and
            // camera are released and the player deploys. At 40 the counter goes back to 0 and the
            // phase changes, so deploying runs for 5 frames before the switch.
            if (menuLoopIndex >= 35) {
                aiming = false;
                cameraFollow = false;
                player.deploying = true;
            }
            menuLoopIndex++;
            if (menuLoopIndex >= 40) {
                menuLoopIndex = 0;
                bonusX = 0;
                bonusY = 0;
                // Every exit from a stage sets these four together. finalStage is false on the
                // failure exits (out of range here, and the exits in stages 3 and 5) and true on
                // the completion exits. lapTimeB differs per exit.
                phase = 20;
                finalStage = false;
                comboBonus = 0;
                lapTimeB = 10;
            }
            return;
        }
        // scripted events of the current stage
        switch (stage) {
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
                    imageCountC = Unit.pixelDeltaX(2, 3) + tileOffsetX;
                    imageCountD = Unit.pixelDeltaY(2, 3) + tileOffsetY;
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
                            setAmmo(2, 0);
                            facing2 = 0;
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
                    if (abs(imageCountC - player.posX) < 35) {
                        achieved[4] = true;
                    }
                }
                // This is not a one-shot: while achieved[4] holds, the transition values are
                // rewritten on every call.
                if (achieved[4]) {
                    phase = 20;
                    finalStage = true;
                    comboBonus = 0;
                    lapTimeB = 1;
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
                // of them drops, for example comboCount falls below 114, the messages and counters
                // inside stop advancing.
                if (!exitReached && bossIntroTick == 0 && !dialogClosed
                        && comboCount >= 114 && defenseStat >= 260 && hitCount >= 359) {
                    showMessageOnce(900, (byte) 2, 37);
                    if (actionPressed && !achieved[0]) {
                        achieved[0] = true;
                        blockUp = false;
                        blockDown = false;
                        actionEnabled = false;
                        blockRight = false;
                        aiming = true;
                        imageCountC = Unit.pixelDeltaX(7, 7) + tileOffsetX - 24;
                        imageCountD = Unit.pixelDeltaY(7, 7) + tileOffsetY + 12;
                    }
                    if (!aiming && achievedFlags[37]) {
                        showMessageOnce(901, (byte) 4, 38);
                        if (!achievedFlags[39]) {
                            showMessageOnce(902, (byte) 3, 39);
                            if (achievedFlags[39]) {
                                setAmmo(2, 0);
                            }
                        }
                    }
                    // bonusX counts held-action frames after flag 39. The next message pair is
                    // allowed at 20 frames, and the following three at 40.
                    if (actionPressed && achievedFlags[39]) {
                        bonusX++;
                        if (bonusX >= 20) {
                            showMessageOnce(903, (byte) 0, 40);
                            showMessageOnce(904, (byte) 0, 41);
                        }
                        if (bonusX >= 40) {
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
                                    imageCountC = Unit.pixelDeltaX(8, 19) + tileOffsetX;
                                    imageCountD = Unit.pixelDeltaY(8, 19) + tileOffsetY;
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
                // Exit countdown shared by several stages. bonusY counts held-action frames: at 4
                // the player deploys, and at 18 both counters reset and the phase changes. The
                // return skips the trailing actionLock logic for that frame.
                if (actionPressed && achievedFlags[53]) {
                    bonusY++;
                    if (bonusY == 4) {
                        player.deploying = true;
                    }
                    if (bonusY == 18) {
                        bonusX = 0;
                        bonusY = 0;
                        phase = 20;
                        finalStage = true;
                        comboBonus = 0;
                        lapTimeB = 2;
                        return;
                    }
                }
                break;
            case 2:
                // Intro: while frameCount3 is 17 or less, input stays off and the player deploys.
                // Progress checks only run after that.
                if (frameCount3 <= 17) {
                    blockUp = false;
                    blockDown = false;
                    actionEnabled = false;
                    blockRight = false;
                    player.deploying = true;
                    hudVisible = true;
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
                // The second part of the stage starts once bannerY reaches 100.
                if (bannerY >= 100) {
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
                        imageCountC = Unit.pixelDeltaX(9, 9) + tileOffsetX;
                        imageCountD = Unit.pixelDeltaY(9, 9) + tileOffsetY;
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
                        spawnSprite(2, 2, true, 0, 1);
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
                            bonusY++;
                            if (bonusY == 4) {
                                player.deploying = true;
                            }
                            if (bonusY == 18) {
                                bonusX = 0;
                                bonusY = 0;
                                phase = 20;
                                finalStage = true;
                                comboBonus = 0;
                                lapTimeB = 3;
                                return;
                            }
                        }
                    }
                }
                break;
            case 3:
                if (frameCount3 <= 17) {
                    blockUp = false;
                    blockDown = false;
                    actionEnabled = false;
                    blockRight = false;
                    player.deploying = true;
                    actionLock = true;
                    hudVisible = true;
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
                        if (achievedFlags[95] && blockList2.size() != 0) {
                            for (int i = 0; i < blockList2.size(); i++) {
                                Unit block = blockList2.get(i);
                                spawnSprite(62, block.idleCount, block.lastTick, true);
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
                    bonusX++;
                    // bonusX counts frames in which the action is held. A new wave from blockList2
                    // spawns each time bonusX hits 77, 227 or 377, one every 150 held frames.
                    // bonusY caps this at 3 waves.
                    if (bonusY < 3 && bonusX % 150 == 77) {
                        bonusY++;
                        if (blockList2.size() != 0) {
                            for (int i = 0; i < blockList2.size(); i++) {
                                Unit block = blockList2.get(i);
                                spawnSprite(62, block.idleCount, block.lastTick, true);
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
                            setAmmo(2, 0);
                            bonusX = 0;
                            bonusY = 0;
                        }
                    }
                    // Failure exit: shield and ammo are both used up while sprites are still
                    // active. It is checked before the cleared-field branch below, so it wins when
                    // both could apply.
                    if (achieved[1] && shieldTimer <= 0 && ammoReserve <= 0 && activeSprites.size() != 0) {
                        phase = 20;
                        finalStage = false;
                        comboBonus = 0;
                        lapTimeB = 8;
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
                            bonusY++;
                            if (bonusY == 4) {
                                player.deploying = true;
                            }
                            // No return here, unlike stages 1 and 2. Control falls through to the
                            // break, so the trailing actionLock check still runs in the exit
                            // frame.
                            if (bonusY == 18) {
                                bonusX = 0;
                                bonusY = 0;
                                phase = 20;
                                finalStage = true;
                                comboBonus = 0;
                                lapTimeB = 4;
                            }
                        }
                    }
                }
                break;
            case 4:
                if (frameCount3 <= 17) {
                    blockUp = false;
                    blockDown = false;
                    actionEnabled = false;
                    blockRight = false;
                    player.deploying = true;
                    actionLock = true;
                    energy = 100;
                    hudVisible = true;
                    // activeSprites is emptied during every intro frame, so the kind-43 enemies
                    // added at frame 18 start from an empty list.
                    activeSprites.clear();
                    break;
                }
                // Runs only in the single frame where frameCount3 equals 18, the first frame after
                // the intro. It activates the kind-43 enemies that the intro cleared from
                // activeSprites.
                if (frameCount3 == 18) {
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
                    spawnSprite(19, 0, true, 0, 1);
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
                    bonusY++;
                    if (bonusY == 4) {
                        player.deploying = true;
                    }
                    if (bonusY == 18) {
                        bonusX = 0;
                        bonusY = 0;
                        phase = 20;
                        finalStage = true;
                        comboBonus = 0;
                        lapTimeB = 5;
                    }
                }
                // Runs only after the intro, because intro frames break out of the switch first.
                updateHeroShield();
                break;
            case 5:
                if (frameCount3 <= 17) {
                    blockUp = false;
                    blockDown = false;
                    actionEnabled = false;
                    blockRight = false;
                    player.deploying = true;
                    actionLock = true;
                    hudVisible = true;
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
                // bonusUnlocked is one-way: once set, nothing in this method clears it.
                if (isKeyPressed(2048) && !bonusUnlocked) {
                    bonusUnlocked = true;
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
                        initHover(mapData[0][0], mapData[0][1]);
                        activeEnemy.active = true;
                        activeSprites.add(activeEnemy);
                    }
                    showMessage(117, (byte) 5, 139, mapData[0][1], mapData[0][0]);
                }
                if (achieved[1]) {
                    phase = 20;
                    finalStage = false;
                    comboBonus = 0;
                    lapTimeB = 8;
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
                        bonusY++;
                        if (bonusY == 4) {
                            player.deploying = true;
                        }
                        if (bonusY == 18) {
                            bonusX = 0;
                            bonusY = 0;
                            phase = 20;
                            finalStage = true;
                            comboBonus = 0;
                            lapTimeB = 5;
                        }
                    }
                }
                break;
            case 6:
                if (frameCount3 <= 17) {
                    blockUp = false;
                    blockDown = false;
                    actionEnabled = false;
                    blockRight = false;
                    player.deploying = true;
                    actionLock = true;
                    hudVisible = true;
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
                if (frameCount3 <= 57) {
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
                    bonusY++;
                    if (bonusY == 4) {
                        player.deploying = true;
                    }
                    // Unlike the other stages, this uses >= so achieved[2] stays set on every
                    // later frame. The phase change also needs bonusY >= 22 and flag 180, which
                    // takes at least 4 more held frames after the message starts.
                    if (bonusY >= 18) {
                        achieved[2] = true;
                        showMessageOnce(3200, (byte) 0, 180);
                        if (bonusY >= 22 && actionPressed && achievedFlags[180]) {
                            bonusX = 0;
                            bonusY = 0;
                            phase = 20;
                            finalStage = true;
                            comboBonus = 0;
                            lapTimeB = 5;
                        }
                    }
                }
                updateHeroShield();
                if (isKeyPressed(2048) && !bonusUnlocked) {
                    bonusUnlocked = true;
                }
                break;
            default:
                break;
        }
        // In stage 1, actionLock is recomputed every frame and overrides whatever the case set. It
        // is false only while the action is held after flag 44 and before flag 47. In every other
        // frame it is forced on and the attack is reset.
        if (stage == 1) {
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
}
