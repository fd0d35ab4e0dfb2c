import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most state is held in static fields, so every instance shares the same level, counters and
 * sprite lists.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private Graphics graphics;
    public static final byte[][] levelData;
    static public int animTick2;
    static public int coinCount;
    static public int elapsedTicks;
    static public Random random;
    private static SpriteList barrageList;
    private static SpriteList enemyList;
    private static SpriteList blockList;
    private static SpriteList hazardList;
    private static SpriteList effectList;
    private static SpriteList barrelSprite;
    private static SpriteList bridgeSprite;
    private static SpriteList activeSprites;
    static public int cameraX2;
    static public int cameraY2;
    static public int frameCount3;
    static public int lives;
    static public boolean paused2;
    static public boolean[] enemyKilled;
    static public int ammoCount;
    static public int lapCount;
    static public boolean cleared;
    static public int timer;
    static public int bonusCount2;
    static public int lifeCount;
    static public int carWidth;
    static public int clearBarH;
    static public int bonus;
    static public int gameMode;
    static public boolean actionPressed;
    static public int bonusCounter;
    static public Book book;
    public boolean awaitingConfirm;
    public int pointerPressX;
    public int pointerPressY;
    public int pointerDragX;
    public int pointerDragY;
    static public int stageIndex;
    static public int stageScore;
    static public String messageText;
    private static int bonusCount;
    public static boolean aimVisible;
    private static int fxLimit;
    static public int camTargetX;
    static public int camTargetY;
    private static int targetX;
    private static int targetY;
    private static boolean fxReady;
    private static int fxScoreA;
    private static int fxScoreB;
    private static  int fxScoreC;
    private static int fxScoreD;
    private static int fxLevelA;
    private static int fxLevelB;
    private static int fxLevelC;
    private static int fxLevelD;
    private static boolean fxEnd;
    private static boolean fxLoaded;
    private static boolean fxSkip;

    /**
     * While true, NPCs and items ignore the player. drawHud clears it after 49 frames.
     */
    private boolean bossSpawned;
    static private int fxCueIndex;
    static public int comboCount2;

    static public int mapWidth;
    static public byte[] bandDataD;
    static public int tileOffsetX;
    static public int tileOffsetY;

    static public Image[] bandImagesB;
    static public Image[] smapImages;

    static public Image[] gemFrames;

    static public Unit player;

    private void chasePlayer(Unit aiNpcUnit) {
        if (!bossSpawned && abs(aiNpcUnit.posX - player.posX) <= 80 && (abs(aiNpcUnit.posY - player.posY) <= 70)) {
            aiNpcUnit.carrying = true;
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
                aiNpcUnit.carrying = false;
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
            aiNpcUnit.carrying = false;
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
     * Probes fxLimit pixels ahead along the current diagonal. A state outside 0 to 3 probes the
     * unit's own position.
     */
    private static boolean canMove(Unit aiNpcUnit) {
        int dx = 0;
        int dy = 0;
        if (aiNpcUnit.state == 0) {
            dx = -fxLimit;
            dy = -fxLimit;
        } else if (aiNpcUnit.state == 1) {
            dx = fxLimit;
            dy = -fxLimit;
        } else if (aiNpcUnit.state == 2) {
            dx = fxLimit;
            dy = fxLimit;
        } else if (aiNpcUnit.state == 3) {
            dx = -fxLimit;
            dy = fxLimit;
        }
        int l_botX = neighbourX(aiNpcUnit.state, aiNpcUnit.posX + dx, aiNpcUnit.posY + dy);
        int l_botY = neighbourY(aiNpcUnit.state, aiNpcUnit.posX + dx, aiNpcUnit.posY + dy);
        // mapWidth bounds both axes, so the map is treated as square.
        if (l_botX <= -1 || l_botX >= mapWidth || l_botY <= -1 || l_botY >= mapWidth) {
            return false;
        }
        // The next tile is walkable only when the map holds 0 there
        return bandDataD[Unit.screenXFromTile(aiNpcUnit.posX + dx, aiNpcUnit.posY + dy) * mapWidth + Unit.screenYFromTile(aiNpcUnit.posX + dx, aiNpcUnit.posY + dy)] == 0;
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
                    Unit temp = left;
                    sprites.items[item] = sprites.items[item + 1];
                    sprites.items[item + 1] = temp;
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
                    if (ww.spawning) {
                        ww.range = 0;
                    }
                    ww.tickCounter++;
                    // Kinds 61 and 62 are removed on the sixth tick after reaching state 10. In
                    // mode 3, a removal while inCombat adds to bonusCount.
                    if (ww.tickCounter == 5) {
                    } else if (ww.tickCounter == 6) {
                        if (gameMode == 3 && ww.inCombat) {
                            bonusCount++;
                        }
                       blockList.remove(idx);
                    }
                }
            }
            if (ww.kind != 9 || ww.kind != 10 || ww.kind != 14 || ww.kind != 15 || ww.kind < 19) {
                drawHealthBar(ww, 11);
            }
            // While spawning, kind 51 loses range every frame and jitters 2 pixels sideways.
            if (ww.kind == 51 && ww.spawning) {
                ww.range--;
                ww.posX += randomRange(0, 3) % 2 == 0 ? -2 : 2;
            }
        }
    }

    private static void removeDebris() {
        if (barrelSprite.size() == 0) 
            return;
        for (int idx = 0; idx < barrelSprite.size(); idx++) {
            Unit barrel;
            if ((barrel = barrelSprite.get(idx)).state == 1) 
                barrelSprite.remove(idx);
        }
    }

    private static void updateParticles() {
        if (effectList.size() == 0) 
            return;
        for (int idx = 0; idx < effectList.size(); idx++) {
            Unit effect;
            // Icon-1 effects expire after 8 ticks and are removed on that same tick.
            if ((effect = effectList.get(idx)).iconIndex == 1) { 
                effect.idleAnim++;
                if (effect.idleAnim >= 8) {
                    effect.state = 1;
                    effect.idleAnim = 0; // Reset it back to 0
                }
            }
            if(effect.state == 1) {
                effectList.remove(idx);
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

    private void updateEffects() {
        drawSpriteList(hazardList, 1);
    }

    /**
     * Returns 0 when from is right of and below to, 1 when left or level and below, 3 when right
     * and above or level, otherwise 2. Ties go to the higher-x or higher-y side.
     */
    private static int directionBetween(Unit from, Unit to) {
        int ay = from.posX;
        int by = from.posY;
        int bx = to.posX;
        int az = to.posY;
        int result;
        if (by > az) {
            if (ay > bx) {
                result = 0;
            } else {
                result = 1;
            }
        } else {
            if (ay > bx) {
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
        gate.scratch += 1;
        if (countDirectionHits(gate) == 0) {
            if (gate.scratch >= 6) {
                gate.scratch = 0;
                gate.slotUsed[dir] = true;
                gate.reserved = dir;
            }
        } else {
            if (!gate.ascending) {
                // Turning one way: staying in the same quarter keeps the marks, and moving to a
                // lower quarter up to two away adds one. Any other move clears them all.
                if (abs(dir - gate.reserved) <= 2 && (dir <= gate.reserved || (dir == 4 && gate.reserved == 0))) {
                    gate.slotUsed[dir] = true;
                    gate.reserved = dir;
                } else {
                    for (int idx = 0; idx < 4; idx++) {
                        gate.slotUsed[idx] = false;
                    }
                }
            } else {
                // Turning the other way: the same rule, but the player must move to a higher
                // quarter.
                if (abs(dir - gate.reserved) <= 2 && (dir >= gate.reserved || (dir == 0 && gate.reserved == 3))) {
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
        if (un.cooldown > 0) {
            drawImageAligned(gemFrames[pairIndex], un.posX - cameraX2 + (pairIndex == 2 ? -13 : -15), un.posY - cameraY2 - (un.height >> 1) - 4, 5, graphics);
        }
    }

    private void drawEntity(Unit creature) {
        // The icon shows the gate's turning order: frame 1 when ascending, frame 2 otherwise.
        if(creature.ascending) {
            drawIcon(creature, 1);
        } else {
            drawIcon(creature, 2);
        }
        if (creature.cooldown > 0) {
            // The bob is 1 pixel every 3 frames. drawNumber uses the same bob so the count stays
            // on the band.
            drawImageAligned(bandImagesB[frameCount3 % 5], creature.posX - cameraX2, creature.posY - cameraY2 - (creature.height >> 1) + (frameCount3 % 6 > 2 ? 0 : -1) - 3, 48, graphics);
        }
    }

    private void updateCreature(Unit creature) {
        if (creature.cooldown > 0 && isWithin(creature.posX, creature.posY, player.posX, player.posY, 55, 55)) {
            // Quarters run clockwise around the creature: 0 player up-left, 1 up-right, 2
            // down-right, 3 down-left. So one lap around it marks all four.
            int dirReady = directionBetween(creature, player);
            creature.locked = true;
            // Each full lap inside the 55 by 55 box takes one off cooldown and starts the next lap
            // with no marks.
            if (trackDirection(creature, dirReady)) {
                creature.cooldown--;
                for (int idx = 0; idx < 4; idx++) {
                    creature.slotUsed[idx] = false;
                    creature.scratch = 0;
                }
            }
        } else {
            for (int idx = 0; idx < 4; idx++) {
                creature.slotUsed[idx] = false;
                creature.scratch = 0;
            }
            creature.locked = false;
        }
        drawEntity(creature);
        if (creature.cooldown > 0) {
            drawNumber(creature.cooldown, creature.posX - cameraX2 - 2, creature.posY - cameraY2 - (creature.height >> 1) + (frameCount3 % 6 > 2 ? 0 : -1) - 8, 3, 1);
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
                        }
                    }
                }
                if (monster.state != 1) {
                    if (monster.kind == 47 || monster.kind == 43) {
                        if (monster.range > 0 && monster.range >= 10 && monster.range <= 90) {
                            // unitWidth holds the range seen on the previous frame, so deployTick
                            // advances only on frames where range changed.
                            if (monster.unitWidth != monster.range) {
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
                            monster.unitWidth = monster.range;
                        }
                        // An emptied range lights glows on all nine ring spots at once.
                        if (monster.range <= 0) {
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
                if (gameMode == 1 && monster.kind == 37) {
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
            fxCueIndex++;
            if (fxCueIndex > 48) {
                bossSpawned = false;
                fxCueIndex = 0;
            }
        }
        if (aimVisible) {
            // The clip is reset to the whole 240 by 320 screen before drawing.
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(4028618);
            graphics.drawRect(player.posX - cameraX2 - 21, player.posY + 30 - cameraY2 - 1, 41, 7);
            graphics.setColor(176, 30, 244);
            // The fill is 2 pixels per combo inside the 41-pixel frame. A combo of 20 fills 40
            // pixels.
            graphics.fillRect(player.posX - cameraX2 - 20, player.posY + 30 - cameraY2, comboCount2 * 2, 6);
        }
        updateFall();
        drawTargeting(camTargetX, camTargetY, targetX, targetY, player);
        updateShot();
        updateSprites();
    }

    private void updateSplash() {
        if (!fxReady) {
            return;
        }
        fxLevelD++;
        // Frame 1 copies the launch point and picks at random whether this shot heals or hurts.
        if (fxLevelD == 1) {
            fxScoreC = fxScoreA;
            fxScoreD = fxScoreB;
            fxEnd = false;
            fxSkip = false;
            fxLevelB = 93;
            fxLevelA = 0;
            fxLoaded = randomRange(0, 2) == 0;
        }
        if (fxSkip) {
            // Sliding phase: speed starts at 8 and grows by 1 each frame. The image leaves the
            // 240-pixel screen right to 268 or left to -54, and that ends the effect.
            if (fxEnd) {
                if (fxLoaded) {
                    fxLevelB += fxLevelC++;
                    if (fxLevelB >= 268) {
                        fxLevelB = 268;
                        fxReady = false;
                    }
                } else {
                    fxLevelB -= fxLevelC++;
                    if (fxLevelB <= -54) {
                        fxLevelB = -54;
                        fxReady = false;
                    }
                }
                // The hit lands on every frame of the slide, centred on the launch point captured
                // on frame 1.
                applyHit(fxScoreC, fxScoreD, fxLoaded);
            } else {
                // Falling phase: speed goes 1, 2, 3, 4, 5, then stays at 6 until y reaches 133.
                if (fxLevelC >= 6) {
                    fxLevelC = 6;
                } else {
                    fxLevelC++;
                }
                fxLevelA += fxLevelC;
                if (fxLevelA >= 133) {
                    fxLevelA = 133;
                    fxEnd = true;
                    fxLevelC = 8;
                }
            }
            drawImageAligned(smapImages[fxLoaded ? 3 : 2], fxLevelB, fxLevelA, 5, graphics);
            return;
        }
        // Rising phase: fxLevelC grows by 2 each frame and the ball rises by the new value.
        // Starting from 0, it climbs 2, 6, then 12 pixels in total.
        fxScoreB -= fxLevelC += 2;
        // Once the ball is 50 pixels above the top of the view, it is pinned there and the falling
        // phase starts from speed 0.
        if (fxScoreB - cameraY2 <= -50) {
            fxScoreB = -50 + cameraY2;
            fxLevelC = 0;
            fxSkip =true;
            return;
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(13160317);
        graphics.fillArc(fxScoreA - cameraX2 - 5, fxScoreB - cameraY2 - 5, 10, 10, 0, 360);
        graphics.setColor(79, 69, 0);
        graphics.drawArc(fxScoreA - cameraX2 - 5, fxScoreB - cameraY2 - 5, 10, 10, 0, 360);
    }

    private static void applyHit(int x, int y, boolean heal) {
        if (enemyList.size() == 0) {
            return;
        }
        for (int idx = 0; idx < enemyList.size(); idx++) {
            Unit unit = enemyList.get(idx);
            if (unit.kind < 40 && isOnScreen(unit.posX, unit.posY, unit.height, unit.width) && unit.kind != 30) {
                // Hurting: each call takes 3 range from every live unit near the point.
                if (!heal) {
                    if (unit.state != 1 && isNear(unit, x, y)) {
                        unit.spawning = true;
                        unit.range -= 3;
                    }
                } else {
                    // Healing clears spawning on every unit that passes the checks, even units far
                    // from the point.
                    unit.spawning = false;
                    if (unit.state == 0 && isNear(unit, x, y)) {
                        unit.range = unit.kind != 99 ? (int) Unit.costTable[unit.kind] : 100;
                    }
                    // A downed unit near the point revives with full range. In mode 3 it is also
                    // re-added as active.
                    if (unit.state == 1 && isNear(unit, x, y)) {
                        unit.state = 0;
                        unit.range = unit.kind != 99 ? (int) Unit.costTable[unit.kind] : 100;
                        if (gameMode == 3) {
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
    
}
