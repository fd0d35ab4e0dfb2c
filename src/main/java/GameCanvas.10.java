import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    private Graphics graphics;
    public static final byte[][] levelData;
    public static int animTick2;
    public static int coinCount;
    public static int elapsedTicks;
    public static Random random;
    private static SpriteList blockList;
    private static SpriteList hazardList;
    private static SpriteList burstList;
    private static SpriteList bridgeSprite;
    public static int cameraX2;
    public static int cameraY2;
    public static byte phase;
    public static int frameCount3;
    public static boolean paused;
    int tickCounter;
    public static int cameraZoom;
    public static int score;
    public static boolean gameOver;
    public static boolean[] enemyKilled;
    public static int timer;
    public static int menuTick;
    public static int selectedIndex;
    public static int menuIndex;
    public static int menuCount;
    public static int lives;
    public static int stage;
    public static int bonusTimer;
    public static boolean levelCleared;
    public static GameMidlet midlet;
    private static int[] ammoLimits;
    private static int levelBarIndex;
    private static int fxTimerC;
    private static byte[] fxData;
    private static int fxOffsetA;
    private static int fxOffsetB;
    private static Unit fxTrack;
    private static byte[] fxBuffer;
    private static final short[][] fxCoords;
    private static byte[] fxWeights;
    public static boolean aimVisible;
    private boolean bossSpawned;
    public static int combo;
    public static int aimX;
    public static int aimY;
    public static int mapWidth;
    public static int viewWidth;
    public static int viewHeight;
    public static byte[] bandDataB;
    public static byte[] bandDataD;
    public static int tileOffsetX;
    public static int tileOffsetY;
    public static Image[] spriteImages;
    public static Unit player;
    // Fixed-point (x1024) trig tables with 37 entries
    static final short[] sinTable;
    static final short[] cosTable;

    /**
     * Runs the per-frame step for a pickup in burstList, chosen by mode. Mode 3 steps toward
     * fxOffsetA/fxOffsetB and drops back to mode 0 on arrival.
     */
    private void moveSprite(Unit unit) {
        switch (unit.mode) {
            case 0:
                hoverItem(unit);
                return;
            case 1:
                settleItem(unit);
                return;
            case 2:
                attackPlayer(unit, fxTrack);
                return;
            case 3:
                stepTowards(unit, fxOffsetA, fxOffsetB, 0, fxBuffer);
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
            source.posX += Unit.DIRECTIONS[frameCount3 % 8][0];
            source.posY += Unit.DIRECTIONS[frameCount3 % 8][1];

            if (abs(source.posX - targetX) <= 9 && abs(source.posY - targetY) <= 9) {
                source.mode = afterMode;
            }
        }
    }


    /**
     * The extra 3 px per axis biases the approach toward +x/+y. On contact (a 12 px box), the unit
     * sits on the target and switches to mode 3. The target is marked spawning, loses 12 range,
     * and spawnGlow is called with 9.
     */
    private void attackPlayer(Unit unit, Unit player) {
        int deltaX = computeStep(unit.posX, player.posX, 0, fxData);
        int deltaY = computeStep(unit.posY, player.posY, 0, fxData);
        unit.posX += deltaX + 3;
        unit.posY += deltaY + 3;
        if (abs(unit.posX - player.posX) <= 12 && abs(unit.posY - player.posY) <= 12) {
            unit.posX = player.posX;
            unit.posY = player.posY;
            unit.mode = 3;
            player.spawning = true;
            player.range -= 12;
            spawnGlow(unit.posX, unit.posY, 9);
        }

    }

    private void collectPickups() {
        if (burstList.size() != 0) {
            for (int i = 0; i < burstList.size(); ++i) {
                Unit item = burstList.get(i);
                moveSprite(item);
                // Mode 99 means the item was collected. Variant 0 adds one combo, capped at 4. Any
                // other variant adds 80 to the player's range, up to ammoLimits[levelBarIndex];
                // for example, 950 with a limit of 1000 ends at 1000.
                if (item.mode == 99) {
                    if (item.variant == 0) {
                        ++combo;
                        if (combo > 4) {
                            combo = 4;
                        }
                    } else {
                        player.range += 80;
                        if (player.range >= ammoLimits[levelBarIndex]) {
                            player.range = ammoLimits[levelBarIndex];
                        }
                    }

                    burstList.remove(i);
                }

                // When pendingCount is 113, the item is dropped and the scan ends for this frame.
                if (item.pendingCount == 113) {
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
                }
                drawHealthBar(m, 11);
            }
        }

    }

    /**
     * A bar is drawn above hit only when all of these hold: it is not the stage-5 case of an
     * inactive unit with drawOffsetY 5; kind is at least 25 and outside 50..60, except 53; state
     * is not deadState; and the unit is spawning, hidden, or has the aim point within half its
     * width and height. Nothing is drawn while aimVisible is set.
     */
    private void drawHealthBar(Unit hit, int deadState) {
        if (stage != 5 || hit.drawOffsetY != 5 || hit.active) {
            if (hit.kind >= 25) {
                if (hit.kind < 50 || hit.kind > 60 || hit.kind == 53) {
                    if (hit.state != deadState
                            && (hit.spawning || hit.hidden || isWithin(hit.posX, hit.posY, aimX, aimY, hit.width >> 1, hit.height >> 1))) {
                        if (!aimVisible) {
                            // The clip is reset to the full 240x320 screen so an earlier clip
                            // cannot cut the bar.
                            graphics.setClip(0, 0, 240, 320);
                            graphics.setColor(4028618);
                            // The outline width is costTable[kind], centred on the unit. The fill
                            // width is range, so range is measured in pixels against that width.
                            // The bar sits height/3 above posY, in world coordinates minus the
                            // camera.
                            graphics.drawRect(hit.posX - cameraX2 - Unit.costTable[hit.kind] / 2, hit.posY - cameraY2 - hit.height / 3, Unit.costTable[hit.kind], 3);
                            graphics.setColor(30, 176, 244);
                            graphics.fillRect(hit.posX - cameraX2 - Unit.costTable[hit.kind] / 2, hit.posY - cameraY2 - hit.height / 3, hit.range, 3);
                            return;
                        }
                    } else {
                        // If the visibility test fails, hidden is cleared, so the bar stays off
                        // until something sets it again.
                        hit.hidden = false;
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
     * tier must be a valid index into fxCoords. The unit heads for the player's position plus that
     * offset and becomes a shooter (mode 2) when it arrives.
     */
    private void orbitPlayer(Unit unit) {
        int baseX = 0;
        int baseY = 0;
        short[] entry = fxCoords[unit.tier];
        short offsetX = entry[0];
        short offsetY = entry[1];
        int targetX = player.posX + offsetX;
        int targetY = player.posY + offsetY;
        stepTowards(unit, targetX, targetY, 2, fxWeights);
    }

    /**
     * Kinds other than 64 trace an ellipse 20 px wide and 10 px tall around the player plus their
     * fxCoords offset. They advance one table step per call, so the path repeats every 37 calls.
     */
    private void updateShooter(Unit unit) {
        int centerY = 0;
        int centerX = 0;
        if (unit.kind != 64) {
            unit.baseSpeed = 20;
            unit.speedLimit = 10;
            short[] entry = fxCoords[unit.tier];
            short offsetX = entry[0];
            short offsetY = entry[1];
            ++unit.waitCount;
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


            unit.posX = player.posX + offsetX + 1 * unit.baseSpeed * cosTable[unit.waitCount % 37] / 1024;
            unit.posY = player.posY + offsetY + 1 * unit.speedLimit * sinTable[unit.waitCount % 37] / 1024;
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
                if (stage == 2) {
                    attackType = 2;
                }

                int unusedSlot = 0;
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
                    // A block is placed only on an in-map tile whose bandDataD entry is 0.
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
                return bandDataD[tileX * mapWidth + tileY] == 0;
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
        source.baseSpeed = 30;
        source.speedLimit = 30;
        ++source.pathStep;
        source.posX = rx + 3 * source.baseSpeed * cosTable[(source.pathStep + 0) % 37] / 1024;
        source.posY = ry + 3 * source.speedLimit * sinTable[(source.pathStep + 0) % 37] / 1024;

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
            unit.baseSpeed = 4;
            unit.speedLimit = 2;
        } else {
            unit.baseSpeed = 5;
            unit.speedLimit = 5;
        }

        // The angle advances only every fourth frame.
        if (frameCount3 % 4 == 0) {
            ++unit.pathStep;
        }

        unit.posX = px + 1 * unit.baseSpeed * cosTable[unit.pathStep % 37] / 1024;
        unit.posY = py + 1 * unit.speedLimit * sinTable[unit.pathStep % 37] / 1024;
        if (unit.kind == 64) {
            if (unit.pathStep >= 36) {
                unit.pathStep = 0;
            }

            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(16711680);
            if (unit.pathStep >= 0 && unit.pathStep < 2) {
                unit.state = 4;
            } else if (unit.pathStep >= 3 && unit.pathStep < 6) {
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
                if (stage == 3) {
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
                if (bandDataB[nextTileY * mapWidth + nextTileX] > 8 && bandDataB[nextTileY * mapWidth + nextTileX] < 21 || bandDataB[nextTileY * mapWidth + nextTileX] == 38 || bandDataB[aheadY * mapWidth + aheadX] == 38) {
                    moveInDirection(unit, unit.state, unit.moveSpeed);
                }

                // Each slope block reads the current tile again, because an earlier block may
                // already have moved the unit. Codes come in pairs (11/17, 9/15, 18/12, 16/10).
                // States 4 to 7 are turning states, and idleAnim counts their ticks.
                if (bandDataB[Unit.screenXFromTile(unit.posX, unit.posY) * mapWidth + Unit.screenYFromTile(unit.posX, unit.posY)] == 11 || bandDataB[Unit.screenXFromTile(unit.posX, unit.posY) * mapWidth + Unit.screenYFromTile(unit.posX, unit.posY)] == 17) {
                    switch (unit.state) {
                        case 2:
                        case 4:
                            // This turn takes 8 ticks: seven ticks in state 4 at +3 px, then a
                            // final +8 px. The unit ends 29 px further right, in state 1.
                            if (unit.posX < tileCenterX(unit.posX, unit.posY) - 15) {
                                moveInDirection(unit, unit.state, 2);
                            } else {
                                ++unit.idleAnim;
                                if (unit.idleAnim <= 7) {
                                    unit.state = 4;
                                    unit.posX += 3;
                                } else {
                                    unit.posX += 8;
                                    unit.state = 1;
                                    unit.idleAnim = 0;
                                }
                            }
                            break;
                        case 3:
                        case 5:
                            // Four ticks in state 5 at -2 px each, then state 0 on the fifth tick,
                            // 8 px left in total.
                            ++unit.idleAnim;
                            if (unit.idleAnim <= 4) {
                                unit.state = 5;
                                unit.posX -= 2;
                            } else {
                                unit.state = 0;
                                unit.idleAnim = 0;
                            }
                    }
                }

                if (bandDataB[Unit.screenXFromTile(unit.posX, unit.posY) * mapWidth + Unit.screenYFromTile(unit.posX, unit.posY)] == 9 || bandDataB[Unit.screenXFromTile(unit.posX, unit.posY) * mapWidth + Unit.screenYFromTile(unit.posX, unit.posY)] == 15) {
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
                                ++unit.idleAnim;
                                if (unit.idleAnim <= 1) {
                                    unit.state = 4;
                                } else {
                                    unit.state = 2;
                                    unit.idleAnim = 0;
                                }
                            }
                    }
                }

                if (bandDataB[Unit.screenXFromTile(unit.posX, unit.posY) * mapWidth + Unit.screenYFromTile(unit.posX, unit.posY)] == 18 || bandDataB[Unit.screenXFromTile(unit.posX, unit.posY) * mapWidth + Unit.screenYFromTile(unit.posX, unit.posY)] == 12) {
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
                                ++unit.idleAnim;
                                if (unit.idleAnim <= 4) {
                                    unit.posY += 2;
                                } else {
                                    unit.state = 2;
                                    unit.idleAnim = 0;
                                }
                            }
                    }
                }

                if (bandDataB[Unit.screenXFromTile(unit.posX, unit.posY) * mapWidth + Unit.screenYFromTile(unit.posX, unit.posY)] == 16 || bandDataB[Unit.screenXFromTile(unit.posX, unit.posY) * mapWidth + Unit.screenYFromTile(unit.posX, unit.posY)] == 10) {
                    switch (unit.state) {
                        case 1:
                        case 7:
                            if (unit.posY > tileCenterY(unit.posX, unit.posY) - 8) {
                                unit.state = 7;
                                unit.posY -= 2;
                            } else {
                                ++unit.idleAnim;
                                if (unit.idleAnim <= 3) {
                                    unit.posY -= 2;
                                } else {
                                    unit.state = 0;
                                    unit.idleAnim = 0;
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
            unit.carrying = false;
            return;
        }
        if (!bossSpawned && abs(unit.posX - player.posX) <= 80 && abs(unit.posY - player.posY) <= 70) {
            unit.carrying = true;
            ++unit.spriteFrame;
            if (unit.spriteFrame >= 24) {
                unit.spriteFrame = 0;
                unit.carrying = false;
                unit.mode = 1;
            }
        } else {
            unit.spriteFrame = 0;
            unit.carrying = false;
        }

    }

    /**
     * The path's start is raised 28 px for every kind except 66. The path is drawn in three parts:
     * unit to player; pathGrid[3] to a point one third of the gap back from the player toward the
     * unit; and that point to the player. For example, a unit at world x 300 and a player at 120
     * put the bend at 180, before the camera offset. Setting aimVisible hides the health bars.
     */
    private void drawAimMarker(Unit unit) {
        if (bossSpawned) {
            unit.mode = 0;
            unit.carrying = false;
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
        drawPath(fromX - cameraX2, fromY - cameraY2, toX - cameraX2, toY - cameraY2, unit.pathGrid, 0, 13160317, 16777215);
        drawPath(unit.pathGrid[3][0], unit.pathGrid[3][1], toX - cameraX2 + (fromX > toX ? thirdX : -thirdX), toY - cameraY2 + (fromY > toY ? thirdY : -thirdY), unit.slotGrid, 0, 13160317, 16777215);
        drawPath(toX - cameraX2 + (fromX > toX ? thirdX : -thirdX), toY - cameraY2 + (fromY > toY ? thirdY : -thirdY), toX - cameraX2, toY - cameraY2, unit.altGrid, 0, 13160317, 16777215);
        drawImageAligned(spriteImages[fxTimerC], toX - cameraX2, toY - cameraY2, 48, graphics);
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

}
