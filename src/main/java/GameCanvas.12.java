import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static Font font;
    private Graphics graphics;

    public static final byte[][] levelData;
    public static int animTick2;
    public static int coinCount;
    public static int elapsedTicks;
    public static Random random;
    private static SpriteList barrageList;
    private static SpriteList enemyList;
    private static SpriteList blockList;
    private static SpriteList hazardList;
    private static SpriteList activeSprites;
    public static int cameraX2;
    public static int cameraY2;
    public static byte phase;
    public static int frameCount3;
    public static boolean paused;
    public static boolean paused2;
    public static boolean[] enemyKilled;
    public static int timer;
    public static boolean finalStage;
    public static boolean demoMode;
    public static int enemyCount;
    public static int level;
    public static int evadeTimer;
    public static int barStep;
    public static int bonusPoints;
    public static int hitCount;
    public static int comboCount;
    public static int defenseStat;
    public static int bannerY;
    private static int comboCount3;
    private static int slideSpeed2;
    private static int comboBonus;
    private static boolean actionLock;
    public static boolean[] achieved;
    private static boolean blockUp;
    private static boolean blockDown;
    private static boolean actionEnabled;
    private static boolean blockRight;
    private int barSpeed2;
    private static int[] angleIndex2;
    public static int[] ammoCounts;
    private static int levelBarIndex;
    private static boolean bossDefeated;
    private static int barHeightProgress;
    public static boolean aimVisible;
    public static boolean exitReached;
    private static int targetX;
    private static int targetY;
    private static boolean fxReady;
    private static int fxScoreA;
    private static int fxScoreB;
    private static int fxLevelD;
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
    public static int comboCount2;
    public static boolean facingLeft;
    public static boolean facingRight;
    public static int aimPower;
    public static boolean attacking;
    public static int imageCountC;
    public static int imageCountD;
    public static boolean aiming;
    public static int aimTicks;
    public static int mapWidth;
    public static int viewWidth;
    public static int viewHeight;
    public static byte[] bandDataB;
    public static Image[] spriteImages;
    public static Image[] smapImages;
    public static boolean cameraFollow;
    public static Unit player;
    static final short[] sinTable;
    static final short[] cosTable;

    private void updateSlotMachine() {
        if (!bonusMode) {
            return;
        }
        if (fxVoiceIndex == 0) {
            animCounter = 0;
            animating = false;
            fxLimitB = 39;
            fxLimitC = 323;
            slideSpeed2 = 4;
            barHeightProgress = 0;
            dropStep = 18;
            fxHoldA = 0;
            fxVoiceOn = false;
            fxDirty = false;
        }
        fxVoiceIndex++;
        // The tray drops from y 323 by a shrinking step, 18, then 17, and so on. After twelve
        // frames it reaches 173, so on the thirteenth frame it is pinned at 174 and the reels
        // start.
        if (fxLimitC <= 174) {
            fxLimitC = 174;
            fxVoiceOn = true;
        } else {
            int step = dropStep--;
            fxLimitC -= step;
        }

        fxPosA = fxLimitB + 23;
        fxPosB = fxLimitC + 32;
        fxVoiceA = fxLimitB + 23 + 38;
        fxVoiceB = fxLimitC + 32;
        fxVoiceC = fxLimitB + 23 + 38 + 38;
        fxVoiceD = fxLimitC + 32;
        // Each reel shows two symbols 25 px apart, shifted up by its offset within one 24 px
        // pitch. Columns are 38 px apart.
        int offsetA = fxRateB % 24;
        int offsetB = fxRateC % 24;
        int offsetC = fxRateD % 24;
        drawImageAligned(smapImages[fxNotes[0]], fxPosA, fxPosB - offsetA, 5, graphics);
        drawImageAligned(smapImages[fxNotes[1]], fxPosA, fxPosB + 25 - offsetA, 5, graphics);
        drawImageAligned(smapImages[fxNotes[2]], fxVoiceA, fxVoiceB - offsetB, 5, graphics);
        drawImageAligned(smapImages[fxNotes[3]], fxVoiceA, fxVoiceB + 25 - offsetB, 5, graphics);
        drawImageAligned(smapImages[fxNotes[4]], fxVoiceC, fxVoiceD - offsetC, 5, graphics);
        drawImageAligned(smapImages[fxNotes[5]], fxVoiceC, fxVoiceD + 25 - offsetC, 5, graphics);
        if (!fxDirty && fxVoiceOn) {
            // Every 8 frames, unless braking is muted, the reels slow one step toward speed index
            // 1. The second reel only slows once the first is at 3 or below, and the third waits
            // on the second, so they stop from left to right.
            if (!fxMuted && frameCount3 % 8 == 0) {
                --fxModeA;
                if (fxModeA <= 1) {
                    fxModeA = 1;
                }

                if (fxModeA <= 3) {
                    --fxModeB;
                    if (fxModeB <= 1) {
                        fxModeB = 1;
                    }
                }

                if (fxModeB <= 3) {
                    --fxModeC;
                    if (fxModeC <= 1) {
                        fxModeC = 1;
                    }
                }
            }

            if (!fxOn) {
                // A reel moves by its current rate. Each time its offset reaches a multiple of 24
                // (one symbol pitch), the lower symbol moves up and a new one is drawn. The reel
                // only stops on such a boundary, and only at speed index 1, so it always halts
                // with its symbols aligned.
                fxRateB += fxRates[fxModeA];
                if (fxRateB % 24 == 0) {
                    if (fxModeA == 1) {
                        fxOn = true;
                    }

                    fxNotes[0] = fxNotes[1];
                    fxNotes[1] = (byte)randomRange(7, 3);
                }
            }

            if (!fxRepeat) {
                fxRateC += fxRates[fxModeB];
                if (fxRateC % 24 == 0) {
                    if (fxModeB == 1) {
                        fxRepeat = true;
                    }

                    fxNotes[2] = fxNotes[3];
                    fxNotes[3] = (byte)randomRange(7, 3);
                }
            }

            if (!fxChained) {
                fxRateD += fxRates[fxModeC];
                // The third reel changes symbols and settles the outcome only on the frame it
                // stops. After that, fxDirty closes this whole block.
                if (fxRateD % 24 == 0 && fxModeC == 1) {
                    fxChained = true;
                    fxNotes[4] = fxNotes[5];
                    fxNotes[5] = (byte)randomRange(7, 3);
                    // Result: 0-2 for three equal symbols, 3-6 for partial or no match
                    if (fxNotes[0] == fxNotes[2] && fxNotes[2] == fxNotes[4]) {
                        // A triple of symbol 7 gives result 0, a triple of 8 gives 1, and any
                        // other triple gives 2. Pairs give 3 for left-middle, 4 for middle-right
                        // and 5 for the outer reels.
                        if (fxNotes[4] == 7) {
                            fxHoldA = 0;
                        } else if (fxNotes[4] == 8) {
                            fxHoldA = 1;
                        } else {
                            fxHoldA = 2;
                        }
                    } else if (fxNotes[0] == fxNotes[2] && fxNotes[2] != fxNotes[4]) {
                        fxHoldA = 3;
                    } else if (fxNotes[0] != fxNotes[2] && fxNotes[2] == fxNotes[4]) {
                        fxHoldA = 4;
                    } else if (fxNotes[0] == fxNotes[4] && fxNotes[2] != fxNotes[4]) {
                        fxHoldA = 5;
                    } else if (fxNotes[0] != fxNotes[2] && fxNotes[2] != fxNotes[4]) {
                        fxHoldA = 6;
                    }

                    fxDirty = true;
                    comboBonus++;
                }
            }

            if (fxOn && fxRepeat && fxChained) {
                fxHeld = false;
            } else {
                fxHeld = true;
            }

            // If all three reels are stopped, a press restarts them at the fastest rate and mutes
            // braking. A press while they spin unmutes braking so they begin to slow. Either press
            // plays the lever animation.
            if (this.isKeyPressed(32)) {
                if (!fxHeld) {
                    fxOn = false;
                    fxRepeat = false;
                    fxChained = false;
                    fxModeA = (byte)(fxRates.length - 1);
                    fxModeB = (byte)(fxRates.length - 1);
                    fxModeC = (byte)(fxRates.length - 1);
                    fxMuted = true;
                } else {
                    fxMuted = false;
                }

                animating = true;
                animFrame2 = 10;
                animCounter = 0;
            }
        }

        drawImageAligned(smapImages[6], fxLimitB, fxLimitC, 5, graphics);
        // The lever runs frames 10, 11, 12, 13, 13, 12, 11, 10 over eight ticks. bobOffsets is
        // indexed from frame 10, so it needs at least four entries.
        if (fxVoiceOn && animating) {
            ++animCounter;
            if (animCounter <= 0) {
                animFrame2 = 10;
            } else if (animCounter <= 1) {
                animFrame2 = 11;
            } else if (animCounter <= 2) {
                animFrame2 = 12;
            } else if (animCounter <= 3) {
                animFrame2 = 13;
            } else if (animCounter <= 4) {
                animFrame2 = 13;
            } else if (animCounter <= 5) {
                animFrame2 = 12;
            } else if (animCounter <= 6) {
                animFrame2 = 11;
            } else if (animCounter <= 7) {
                animFrame2 = 10;
            }

            if (animCounter >= 8) {
                animating = false;
                animFrame2 = 10;
                animCounter = 0;
            }
        }

        drawImageAligned(smapImages[animFrame2], fxLimitB + 147, fxLimitC - 20 + bobOffsets[animFrame2 - 10], 5, graphics);
        if (fxDirty) {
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
            // Once the banner is full, fxHoldB counts frames. Phase 0 shows the result for 14
            // frames, then the banner shrinks to zero and grows again for phase 1. Phase 1 shows
            // the reward for 14 frames, then applies it and leaves bonus mode.
            if (barHeightProgress == font.getHeight() + 6) {
                ++fxHoldB;
                graphics.setColor(16777215);
                comboBonus++;
                // The consolation stat is picked once, on the first full frame of phase 1, so the
                // text and the award agree.
                if (barSpeed2 == 1 && fxHoldB == 1) {
                    bonusType = randomRange(0, 3);
                }

                // Names 0 to 2 are result titles and names from 3 on are stat labels. fxNames
                // therefore needs 3 + fxHoldA and 3 + bonusType to be valid.
                if (fxHoldA < 3) {
                    graphics.drawString(barSpeed2 == 0 ? fxNames[fxHoldA] : new StringBuffer().append(fxNames[3 + fxHoldA]).append(" + 100").toString(), (240 - font.stringWidth(barSpeed2 == 0 ? fxNames[fxHoldA] : new StringBuffer().append(fxNames[3 + fxHoldA]).append(" + 100").toString())) / 2, (320 - font.getHeight()) / 2, 0);
                } else {
                    graphics.drawString(barSpeed2 == 0 ? "\u574F\u8FD0\u6C14!" : new StringBuffer().append(fxNames[3 + bonusType]).append(" +  10").toString(), (240 - font.stringWidth(barSpeed2 == 0 ? "\u574F\u8FD0\u6C14!" : new StringBuffer().append(fxNames[3 + bonusType]).append(" +  10").toString())) / 2, (320 - font.getHeight()) / 2, 0);
                }

                if (barSpeed2 == 0 && fxHoldB >= 14) {
                    fxHoldB = 0;
                    slideSpeed2 = 4;
                    barHeightProgress = 0;
                    barSpeed2 = 1;
                }

                if (barSpeed2 == 1 && fxHoldB >= 14) {
                    fxHoldB = 0;
                    // A triple adds 100 to its stat. Any other result adds 10 to the randomly
                    // chosen stat. The caps are 359, 114 and 260.
                    if (fxHoldA == 0) {
                        hitCount += 100;
                        if (hitCount >= 359) {
                            hitCount = 359;
                        }
                    } else if (fxHoldA == 1) {
                        comboCount += 100;
                        if (comboCount >= 114) {
                            comboCount = 114;
                        }
                    } else if (fxHoldA == 2) {
                        defenseStat += 100;
                        if (defenseStat >= 260) {
                            defenseStat = 260;
                        }
                    } else if (bonusType == 0) {
                        hitCount += 10;
                        if (hitCount >= 359) {
                            hitCount = 359;
                        }
                    } else if (bonusType == 1) {
                        comboCount += 10;
                        if (comboCount >= 114) {
                            comboCount = 114;
                        }
                    } else if (bonusType == 2) {
                        defenseStat += 10;
                        if (defenseStat >= 260) {
                            defenseStat = 260;
                        }
                    }

                    bonusType = 0;
                    fxVoiceIndex = 0;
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
                            // Stages 1 to 8 start or keep the drain. From level 4 on, ammo slot 3
                            // is used instead of the bar index.
                            unit.range -= ammoCounts[level >= 4 ? 3 : levelBarIndex];
                        }

                        if (attackStage >= 1 && attackStage <= 8) {
                            unit.spawning = true;
                            unit.hidden = true;
                        }
                    }

                    if (unit.spawning) {
                        // From level 4 on, a draining unit loses range only every fourth frame.
                        // Below that it loses range every frame.
                        if (level >= 4) {
                            if (frameCount3 % 4 == 0) {
                                --unit.range;
                            }
                        } else {
                            --unit.range;
                        }

                        // State 11 marks a unit as destroyed. The state check stops the points and
                        // glow from being given twice.
                        if (unit.range <= 0 && unit.state != 11) {
                            unit.spawning = false;
                            unit.state = 11;
                            spawnGlow(unit.posX, unit.posY - 6, 0);
                            comboCount3 += 750;
                            bannerY += 2;
                        }

                        if (unit.state == 11) {
                            unit.spawning = false;
                            unit.hidden = false;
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
                if ((unit.kind != 46 || level != 1) && unit.state != 1 && isOnScreen(unit.posX, unit.posY, unit.height, unit.width) && attacking && (unit.kind < 40 && isSameTile(unit.posX, unit.posY, hitX, hitY) || unit.kind >= 40 && overlapsSprite(unit, hitX, hitY))) {
                    if (unit.state == 0 && attackStage == 1) {
                        // On level 1, kind 37 takes damage and starts draining only while active.
                        // It is switched on when a kind 40 dies.
                        if (level == 1 && unit.kind == 37) {
                            if (unit.active) {
                                unit.range -= ammoCounts[level == 3 ? 1 : levelBarIndex] / 2;
                            }
                        } else {
                            unit.range -= ammoCounts[level == 3 ? 1 : levelBarIndex] / 2;
                        }
                    }

                    if (attackStage == 3) {
                        if (level == 1 && unit.kind == 37) {
                            if (unit.active) {
                                unit.spawning = true;
                            }
                        } else {
                            unit.spawning = true;
                        }

                        // Hitting kind 29 also starts the drain on kind-51 blocks on the same
                        // tile.
                        if (unit.kind == 29 && blockList.size() != 0) {
                            for (inner = 0; inner < blockList.size(); ++inner) {
                                Unit block;
                                if ((block = blockList.get(inner)).kind == 51 && isSameTile(block.posX, block.posY, unit.posX, unit.posY)) {
                                    block.spawning = true;
                                }
                            }
                        }
                    }
                }

                // In this method enemy range falls only from hits. Once it is at 8 or below, rings
                // are spawned on pathStep 1, 11, 21 and so on, one burst every 10 frames.
                if (unit.state != 1 && unit.spawning) {
                    if (unit.range <= 8) {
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
                                    bandDataB[tileRow * mapWidth + tileCol] = 0;
                                }
                            }
                        }
                    }

                    if (unit.range <= 0) {
                        if (unit.active) {
                            unit.active = false;
                        }

                        unit.spawning = false;
                        unit.state = 1;
                        if (unit.kind >= 40) {
                            spawnGlow(unit.posX, unit.posY - 6, 0);
                            spawnGlow(unit.posX - 24, unit.posY, 0);
                            spawnGlow(unit.posX + 46, unit.posY + 8, 0);
                            // When a kind 40 dies on level 1, every kind-37 enemy with extra 0 is
                            // switched on and added to activeSprites.
                            if (unit.kind != 46 && unit.kind == 40 && level == 1 && enemyList.size() != 0) {
                                for (inner = 0; inner < enemyList.size(); ++inner) {
                                    Unit other;
                                    if ((other = enemyList.get(inner)).extra == 0 && other.kind == 37) {
                                        other.active = true;
                                        activeSprites.add(other);
                                    }
                                }
                            }
                        }

                        if (unit.kind == 29) {
                            bossDefeated = true;
                            phase = 18;
                            resetAmmoTracking();
                            setAmmo(0, 25);
                        }

                        if (unit.kind == 30) {
                            // fxReady ensures that only the first kind-30 death records its
                            // position.
                            if (!fxReady) {
                                fxReady = true;
                                fxScoreA = unit.posX;
                                fxScoreB = unit.posY;
                                Object placeholder = null;
                                fxLevelD = 0;
                            }
                        } else {
                            Object placeholder = null;
                        }

                        spawnGlow(unit.posX, unit.posY - 6, 0);
                        comboCount3 += 1000;
                        if (unit.kind == 36) {
                            spawnBurst(unit.posX, unit.posY, 4, 4, 1, 1);
                        }
                    }

                    if (unit.state == 1) {
                        unit.hidden = false;
                    }
                }
            }
        }

        if (blockList.size() != 0) {
            for (index = 0; index < blockList.size(); ++index) {
                unit = blockList.get(index);
                // On level 2, kinds 61 and 62 cannot be hit once achieved[2] is set.
                if (isOnScreen(unit.posX, unit.posY, unit.height, unit.width) && (level != 2 || unit.kind != 61 && unit.kind != 62 || !achieved[2]) && attacking && isWithin(unit.posX, unit.posY, hitX, hitY, unit.width >> 1, unit.height >> 1)) {
                    if (unit.state != 11 && attackStage == 1) {
                        unit.range -= ammoCounts[level >= 3 ? 3 : levelBarIndex];
                    }

                    if (attackStage >= 1 && attackStage <= 8) {
                        unit.spawning = true;
                        unit.hidden = true;
                    }
                }

                if (unit.spawning) {
                    if (level >= 4) {
                        if (frameCount3 % 4 == 0) {
                            --unit.range;
                        }
                    } else {
                        --unit.range;
                    }

                    // Kind 52 drains one extra point per frame, on top of the normal rate.
                    if (unit.kind == 52) {
                        --unit.range;
                    }

                    if (unit.range <= 0 && unit.state != 11) {
                        unit.spawning = false;
                        unit.state = 11;
                        // The listed kinds get a glow on destruction, and all other kinds get a
                        // pulse.
                        if (unit.kind != 55 && unit.kind != 56 && unit.kind != 61 && unit.kind != 62 && unit.kind != 66 && unit.kind != 63 && unit.kind != 67 && unit.kind != 68) {
                            spawnPulse(unit.posX, unit.posY);
                        } else {
                            if (level == 3 && unit.kind == 62 && unit.inCombat) {
                                ++slideSpeed2;
                            }

                            spawnGlow(unit.posX, unit.posY - 6, 0);
                        }
                    }

                    if (unit.state == 11) {
                        unit.spawning = false;
                        unit.hidden = false;
                        if (aimVisible && unit.kind == 66 || unit.kind == 67) {
                            aimVisible = false;
                            comboCount2 = 0;
                        }

                        // Kinds 63, 66, 67 and 68 also send out a wave when destroyed.
                        if (unit.kind == 67 || unit.kind == 63 || unit.kind == 66 || unit.kind == 68) {
                            spawnWave(unit.posX, unit.posY);
                        }

                        blockList.remove(index);
                        comboCount3 += 500;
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
                        unit.range -= ammoCounts[level == 3 ? 1 : levelBarIndex];
                    }

                    unit.spawning = true;
                }

                if (unit.spawning) {
                    --unit.range;
                    if (unit.range <= 8) {
                        ++unit.pathStep;
                        if (unit.pathStep % 10 == 1) {
                            spawnRing(unit.posX - 12, unit.posY - 6, 1);
                            spawnRing(unit.posX + 12, unit.posY - 6, 1);
                            spawnRing(unit.posX, unit.posY, 1);
                            spawnRing(unit.posX, unit.posY - 12, 1);
                        }
                    }

                    if (unit.range <= 0) {
                        unit.spawning = false;
                        if (unit.kind == 3) {
                            spawnGlow(unit.posX, unit.posY - 6, 0);
                            unit.state = 1;
                            spawnBurst(unit.posX, unit.posY, 4, 4, 1, 0);
                        } else {
                            // When drained, kind 4 becomes 1 and kind 5 becomes 2 instead of
                            // dying. The check below then stops their drain and resets pathStep.
                            unit.kind = unit.kind == 4 ? 1 : 2;
                        }

                        comboCount3 += 300;
                    }

                    if (unit.kind == 1 || unit.kind == 2) {
                        unit.spawning = false;
                        unit.hidden = false;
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
        int offset = 0;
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
            drawPath(originX - cameraX2, originY - cameraY2, aimX - cameraX2, aimY - cameraY2, unit.pathGrid, 0, 9035775, 16514047);
            drawPath(unit.pathGrid[3][0], unit.pathGrid[3][1], aimX - cameraX2 + (originX > aimX ? thirdX : -thirdX), aimY - cameraY2 + (originY > aimY ? thirdY : -thirdY), unit.slotGrid, 0, 9035775, 16514047);
            drawPath(aimX - cameraX2 + (originX > aimX ? thirdX : -thirdX), aimY - cameraY2 + (originY > aimY ? thirdY : -thirdY), aimX - cameraX2, aimY - cameraY2, unit.altGrid, 0, 9035775, 16514047);
            drawImageAligned(spriteImages[imageIndex], aimX - cameraX2, aimY - cameraY2, 48, graphics);
        }
    }

    private void handleInput() {
        // While grabbed, the player loses 2 range each frame. Alternating the two keys adds 2 per
        // switch, so ten switches reach 20 and break free. Holding one key does nothing.
        if (aimVisible) {
            actionLock = true;
            player.range -= 2;
            if (facingLeft && isKeyHeld(16)) {
                facingLeft = false;
                facingRight = true;
                comboCount2 += 2;
                if (comboCount2 >= 20) {
                    aimVisible = false;
                    bossSpawned = true;
                    comboCount2 = 0;
                }
            } else if (facingRight && isKeyHeld(64)) {
                facingLeft = true;
                facingRight = false;
                comboCount2 += 2;
                if (comboCount2 >= 20) {
                    aimVisible = false;
                    bossSpawned = true;
                    comboCount2 = 0;
                }
            }
        } else if (!isKeyHeld(32)) {
            if (isKeyHeld(16)) {
                if (blockUp && !exitReached) {
                    aiming = true;
                    // sinTable and cosTable have 37 entries scaled by 1024. For example, an
                    // aimPower of 40 and a table value of 512 move the aim 20 px.
                    imageCountC = player.posX + aimPower * sinTable[(angleIndex2[0] + 2) % 37] / 1024 - 3;
                    imageCountD = player.posY + aimPower * cosTable[(angleIndex2[0] + 2) % 37] / 1024 + 24;
                }
            } else if (isKeyHeld(64)) {
                if (blockRight && !exitReached) {
                    aiming = true;
                    imageCountC = player.posX + aimPower * sinTable[(angleIndex2[0] + 2) % 37] / 1024 - 3;
                    imageCountD = player.posY + aimPower * cosTable[(angleIndex2[0] + 2) % 37] / 1024 + 24;
                }
            } else if (isKeyHeld(4)) {
                if (blockDown && !exitReached) {
                    aiming = true;
                    imageCountC = player.posX + aimPower * sinTable[(angleIndex2[0] + 2) % 37] / 1024 - 3;
                    // The downward aim sits 16 px lower than the other two directions.
                    imageCountD = player.posY + aimPower * cosTable[(angleIndex2[0] + 2) % 37] / 1024 + 40;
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
        int padX = 0;
        int padY = 0;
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
            } else if (x + dx + 5 >= cameraX2 && x + dx <= cameraX2 + 240 + 5 && y + dy - 28 >= cameraY2 && y + dy <= 320 + cameraY2 - 45) {
                return true;
            } else {
                return false;
            }
        }
    }
}
