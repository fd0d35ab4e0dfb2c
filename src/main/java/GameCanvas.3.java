import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private Graphics graphics;
    public static final byte[][] levelData;
    public static int stateValue;
    public static int stateParam;
    public static Random random;
    public static int cameraX;
    public static int cameraY;
    public static byte phase;
    public static int globalCounter;
    public static boolean globalFlag;
    private int phaseStep;
    private int rowSpacing;
    private Image[] carImages;
    private Image[] hudImages;
    /**
     * Per row: [0] is x and [1] is y, as moved by slideRow.
     */
    private int[][] positions;
    private static int logoPhase;
    private Image[] backgroundImages2;
    private Image logoBottom;
    private Image logoTop;
    private static int logoTimer;
    private boolean inputLocked;
    private static final short[] cosTable2;
    private static final short[] cosTable3;
    // Per particle: x offset, y offset, speed, remaining life.
    private byte[][] levelData2;
    /**
     * Row 0 is used while a particle is fresh and row 1 once its life falls to 8 or less. Each row
     * supplies four drawAligned arguments.
     */
    private static final int[][] particleFrames;
    int genericTimer;
    private static int bannerX;
    private static int bannerHoldTimer;
    private static int bannerSpeed;
    private static int animTick2;
    private int fadeLevel;
    public static int titleX;
    public static int titleY;
    public static boolean paused2;
    public static boolean[] enemyKilled;
    private static short[][] markerPoints;
    private static short[][] burstOffsets;
    public static int sceneTimer;
    public static int sceneStep;
    public static boolean cleared;
    public static boolean sceneFlag;
    private static short[][] iconOffsets;
    private static short[][] cursorOffsets;
    private static short[][] labelOffsets;
    private static final byte[] iconlist;
    public static int rotY;
    private static int blinkTimer;
    private static boolean[] selectedFlags;
    private static int cursorStep;
    private static int cursorX;
    private static int cursorY;
    private static int targetX;
    private static int targetY;
    private static int stepX;
    private static int stepY;
    private static int labelX;
    private static int labelY;
    private static int damageFlashTimer;
    private static boolean damageFlash;
    public static boolean actionPressed;
    public static int sceneValue;
    public int touchX;
    public int touchY;
    public int heroMoveX;
    public int heroMoveY;
    public static boolean optionFlag;
    public static boolean extraFlag;
    public static boolean[] achievedFlags;
    public static int triangleSize;
    public static int attackTariget;
    public static Image[] spriteImages;
    public static Image[] bandImagesI;
    public static Image[] smapImages;
    public static Image circleImage;
    public static Unit player;

    // Eases one row towards its final place over eight steps, then snaps it there.
    private void slideRow(boolean forward, int row, boolean vertical, int[] steps) {
        // The eight offsets for cases 0..7 sum to +3 forwards or -3 backwards, a small bounce. The
        // snap then sets the exact rest position whatever the start.
        if (steps[row] >= 8) {
            if (!vertical) {
                // Shift binds looser than minus, so this is (240 - width) >> 1, centred on the
                // 240-wide screen; a 100-pixel image lands at x 70.
                this.positions[row][0] = 240 - this.carImages[0].getWidth() >> 1;
            } else {
                // Rows stack below row 0, rowSpacing apart; row 0 keeps its own y.
                this.positions[row][1] = this.positions[0][1] + row * this.rowSpacing;
            }

        } else {
            switch(steps[row]) {
            case 0:
                this.positions[row][vertical?1:0] += forward?4:-4;
                break;
            case 1:
                this.positions[row][vertical?1:0] += forward?-8:8;
                break;
            case 2:
                this.positions[row][vertical?1:0] += forward?4:-4;
                break;
            case 3:
                this.positions[row][vertical?1:0] += forward?-2:2;
                break;
            case 4:
                this.positions[row][vertical?1:0] += forward?4:-4;
                break;
            case 5:
                this.positions[row][vertical?1:0] += forward?-2:2;
                break;
            case 6:
                this.positions[row][vertical?1:0] += forward?1:-1;
                break;
            case 7:
                this.positions[row][vertical?1:0] += forward?2:-2;
                break;
            case 8:
                this.positions[row][vertical?1:0] += forward?1:-1;
            }

            // Counting after the move lets the eighth call snap in the same frame.
            ++steps[row];
            if (steps[row] >= 8) {
                if (!vertical) {
                    this.positions[row][0] = 240 - this.carImages[0].getWidth() >> 1;
                } else {
                    this.positions[row][1] = this.positions[0][1] + row * this.rowSpacing;
                }

            }
        }
    }

    /**
     * Loads six images from m0..m5 and four from j0..j3; drawIcon reads hudImages[0..3].
     */
    private void loadIcons() {
        this.carImages = new Image[6];
        for(int index = 0; index < this.carImages.length; ++index) {
            this.carImages[index] = loadImage("/smap/m" + Integer.toString(index) + ".png");
        }
        this.hudImages = new Image[4];
        for(int index = 0; index < this.hudImages.length; ++index) {
            this.hudImages[index] = loadImage("/smap/j" + Integer.toString(index) + ".png");
        }
    }

    /**
     * Types 0..3 cut 8x8 cells from the first two HUD sheets; 4 and 5 pin a whole sheet to a
     * bottom corner.
     */
    private void drawIcon(int x, int y, int type) {
        switch(type) {
        case 0:
            drawAligned(this.hudImages[0], x, y, 0, 0, 8, 8, 48, this.graphics);
            break;
        case 1:
            drawAligned(this.hudImages[0], x, y, 9, 0, 8, 8, 48, this.graphics);
            break;
        case 2:
            drawAligned(this.hudImages[1], x, y, 8, 0, 8, 8, 48, this.graphics);
            break;
        case 3:
            drawAligned(this.hudImages[1], x, y, 0, 0, 8, 8, 48, this.graphics);
            break;
        case 4:
            if (phase == 3){
                // In phase 3 the bottom-left sheet is used; otherwise hudImages[2] goes
                // bottom-right.
                drawImageAligned(this.hudImages[3], 0, 320 - this.hudImages[3].getHeight(), 5, this.graphics);
            }else{
                drawImageAligned(this.hudImages[2], 240 - this.hudImages[2].getWidth(), 320 - this.hudImages[2].getHeight(), 5, this.graphics);
            }
            break;
        case 5:
        drawImageAligned(this.hudImages[3], 0, 320 - this.hudImages[3].getHeight(), 5, this.graphics);
        }

    }

    private void updateLogo2() {
        this.fillBackground(16777215);
        // Images load only on the first frame, and logoTimer is back to 0 after 60 frames.
        if(logoTimer == 0) {
            this.logoTop = loadImage("/logo/logoa.png");
            this.logoBottom = loadImage("/logo/logob.png");

            for(int index = 0; index < 2; ++index) {
                this.backgroundImages2[index] = loadImage("/logo/" + Integer.toString(index) + ".png");
            }
        }

        switch(logoPhase) {
        case 0:
            // Anchor 3 centres the image on (120, 160), the middle of the 240x320 screen; anchor
            // 20 is top-left.
            this.graphics.drawImage(this.logoTop, 120, 160, 3);
            break;
        case 1:
            this.graphics.drawImage(this.backgroundImages2[0], 120, 160, 3);
            this.graphics.drawImage(this.logoBottom, 0, 0, 20);
        }

        // 30 frames of the first logo, then 30 of the second. After that the icons load, phase
        // becomes 3 and input unlocks.
        ++logoTimer;
        if(logoTimer == 30) {
            logoPhase = 1;
        } else if(logoTimer == 60) {
            this.backgroundImages2[0] = null;
            logoTimer = 0;
            this.logoBottom = null;
            this.logoTop = null;
            this.loadIcons();
            phase = 3;
            this.inputLocked = false;
        }
    }

    private static void initParticle(byte[] particle, int index) {
        int radius = randomRange(20, 30);

        // The >> 10 treats table entries as scaled by 1024. Only even indices are read, so each
        // table needs two entries per particle. Example: radius 25 and entry 512 give an offset of
        // 25 * 512 >> 10 = 12.
        particle[0] = (byte)(radius * cosTable2[index << 1] >> 10);
        particle[1] = (byte)(radius * cosTable3[index << 1] >> 10);
        particle[2] = (byte)randomRange(4, 10);
        // Life in frames; updateParticles counts it down once per draw.
        particle[3] = 15;
    }

    private void initParticles() {
        for(int index = 0; index < this.levelData2.length; ++index) {
            initParticle(this.levelData2[index], index);
        }

    }

    private void updateParticles(int x, int y) {
        this.graphics.setClip(0, 0, 240, 320);
        this.graphics.setColor(16777215);
        int frame = 0;

        for(int index = 0; index < this.levelData2.length; ++index) {
            this.levelData2[index][3]--;
            // frame is not reset inside the loop. From the first particle with life 8 or less
            // onward, every later particle in this pass also uses frame 1.
            if(this.levelData2[index][3] <= 8) {
                frame = 1;
            }

            drawAligned(circleImage, x + this.levelData2[index][0], y + this.levelData2[index][1], particleFrames[frame][0], particleFrames[frame][1], particleFrames[frame][2], particleFrames[frame][3], 48, this.graphics);
            // An arrived particle respawns at a fresh radius around the same point.
            if(moveParticle(this.levelData2[index])) {
                initParticle(this.levelData2[index], index);
            }
        }

    }

    // Share of the distance along y (mode 1) or x (mode 2), scaled by 1024; -1 when the points coincide.
    private int directionRatio(int x1, int y1, int x2, int y2, int mode) {
        int dist = distance(x1, y1, x2, y2);
        int dx = Math.abs(x2 - x1);
        int dy = Math.abs(y2 - y1);
        if(dist == 0) {
            return -1;
        } else {
            switch(mode) {
            case 1:
                // Example from (3, 4) with a distance of 5: mode 1 gives 4096 / 5 = 819 and mode 2
                // gives 3072 / 5 = 614. Axis-aligned cases return 0 or 1024 without dividing.
                return dx == 0? 1024:(dy == 0? 0:(dy << 10) / dist);
            case 2:
                return dx == 0? 0:(dy == 0? 1024:(dx << 10) / dist);
            default:
                return -1;
            }
        }
    }

    // Direction code (20..23) of the second point seen from the first.
    private static byte quadrant(int x1, int y1, int x2, int y2) {
        // Screen y grows downwards. 20 is right of or level with and above, 21 left and above or
        // level, 22 below and left or same column, 23 right and below or level. Only coinciding
        // points give -1.
        if(x2 >= x1 && y2 < y1) {
            return 20;
        }
        if(x2 < x1 && y2 <= y1) {
            return 21;
        }
        if(x2 <= x1 && y2 > y1) {
            return 22;
        }
        if(x2 > x1 && y2 >= y1) {
            return 23;
        }
        return -1;
    }

    // Moves a particle towards the origin; true once it has arrived.
    private boolean moveParticle(byte[] particle) {
        int ratioY = this.directionRatio(particle[0], particle[1], 0, 0, 1);
        int ratioX = this.directionRatio(particle[0], particle[1], 0, 0, 2);
        byte direction = quadrant(particle[0], particle[1], 0, 0);
        int moveX = particle[2] * ratioX;
        int moveY = particle[2] * ratioY;
        // Any non-zero share below one whole pixel becomes 1, so a slow particle still creeps
        // forward instead of stalling. Example: speed 5 at (12, -16), distance 20. The ratios 614
        // and 819 give moves of 2 and 3, and the particle goes to (10, -13).
        if(moveX != 0 && moveX < 1024) {
            moveX = 1;
        } else {
            moveX >>= 10;
        }

        if(moveY != 0 && moveY < 1024) {
            moveY = 1;
        } else {
            moveY >>= 10;
        }

        // A step past the origin on x is clamped to 0; y is only clamped when x was not.
        switch(direction) {
        case 20:
            particle[0] = (byte)(particle[0] + moveX);
            particle[1] = (byte)(particle[1] - moveY);
            if(particle[0] > 0) {
                particle[0] = 0;
            } else if(particle[1] < 0) {
                particle[1] = 0;
            }
            break;
        case 21:
            particle[0] = (byte)(particle[0] - moveX);
            particle[1] = (byte)(particle[1] - moveY);
            if(particle[0] < 0) {
                particle[0] = 0;
            } else if(particle[1] < 0) {
                particle[1] = 0;
            }
            break;
        case 22:
            particle[0] = (byte)(particle[0] - moveX);
            particle[1] = (byte)(particle[1] + moveY);
            if(particle[0] < 0) {
                particle[0] = 0;
            } else if(particle[1] > 0) {
                particle[1] = 0;
            }
            break;
        case 23:
            particle[0] = (byte)(particle[0] + moveX);
            particle[1] = (byte)(particle[1] + moveY);
            if(particle[0] > 0) {
                particle[0] = 0;
            } else if(particle[1] > 0) {
                particle[1] = 0;
            }
        }

        // A particle already at the origin gets direction -1, is not moved, and counts as arrived.
        return particle[0] == 0 && particle[1] == 0;
    }

    private void paintScene() {
        this.fillBackground(0);
        this.graphics.setColor(16777215);

        this.genericTimer++;
        paintHud(3201, (byte)3, 181);
        paintHud(3202, (byte)2, 182);
        paintHud(3203, (byte)3, 183);
        if(!achievedFlags[183]) {
            drawImageAligned(bandImagesI[0], 240 - bandImagesI[0].getWidth() >> 1, (320 - bandImagesI[0].getHeight() >> 1) - 15, 5, this.graphics);
        } else {
            if(!cleared) {
                drawImageAligned(smapImages[4], (240 - smapImages[4].getWidth()) / 2, (320 - smapImages[4].getHeight()) / 2 - 26, 5, this.graphics);
            }

            if(actionPressed && !cleared) {
                ++blinkTimer;
                drawImageAligned(bandImagesI[2], 240 - bandImagesI[2].getWidth() >> 1, 320 - bandImagesI[2].getHeight() - 4, 5, this.graphics);

                this.graphics.setClip(0, 0, 240, 320);
                this.graphics.setColor(254, 10, 10);
                // The bar grows 3 pixels a frame and stops at 100, so it is full after 34 frames.
                // From then it blinks, and after 13 more frames key 32 confirms.
                sceneStep += 3;
                if(sceneStep >= 100) {
                    sceneStep = 100;
                }

                if(sceneStep < 100) {
                    this.graphics.fillRect((240 - bandImagesI[2].getWidth() >> 1) + 39, 320 - bandImagesI[2].getHeight() - 4 + 6, sceneStep, 23);
                } else {
                    if(blinkTimer % 2 == 0) {
                        this.graphics.setColor(254, 10, 10);
                    } else {
                        this.graphics.setColor(254, 254, 254);
                    }

                    this.graphics.fillRect((240 - bandImagesI[2].getWidth() >> 1) + 39, 320 - bandImagesI[2].getHeight() - 4 + 6, sceneStep, 23);
                    ++sceneTimer;
                    if(sceneTimer >= 13 && isKeyPressed(32)) {
                        cleared = true;
                        // The cleared sequence reuses both counters, so they restart at 0 here.
                        sceneTimer = 0;
                        sceneStep = 0;
                    }
                }

                // Exactly one entry, the one at rotY, is selected.
                for(int index = 0; index < selectedFlags.length; ++index) {
                    if(index == rotY) {
                        selectedFlags[index] = true;
                    } else {
                        selectedFlags[index] = false;
                    }
                }

                // Seven map slots, so selectedFlags, iconlist, iconOffsets, cursorOffsets and
                // labelOffsets need at least seven entries. The selected icon shows in 4 frames
                // out of every 6.
                for(int index = 0; index < 7; ++index) {
                    if (selectedFlags[index] && blinkTimer % 6 < 4) {
                        drawImageAligned(smapImages[iconlist[index]],
                                (240 - smapImages[4].getWidth()) / 2 + iconOffsets[index][0],
                                (320 - smapImages[4].getHeight()) / 2 + iconOffsets[index][1] - 26, 5, this.graphics);
                    }
                }
                if(blinkTimer > 3) {
                    // Step 0 fixes the target and a quarter of the distance. Steps 1..4 add that
                    // quarter, and step 5 on snaps to the target, absorbing the division
                    // remainder. Example: 0 to 50 moves 12 a step, reaching 48, then snaps to 50.
                    if(cursorStep == 0) {
                        targetX = (240 - smapImages[4].getWidth()) / 2 + cursorOffsets[rotY][0];
                        targetY = (320 - smapImages[4].getHeight()) / 2 + cursorOffsets[rotY][1] - 26;
                        stepX = (targetX - cursorX) / 4;
                        stepY = (targetY - cursorY) / 4;
                        labelX = (240 - smapImages[4].getWidth()) / 2 + labelOffsets[rotY][0];
                        labelY = (320 - smapImages[4].getHeight()) / 2 + labelOffsets[rotY][1] - 26;
                    } else {
                        if(cursorStep < 5) {
                            cursorX += stepX;
                            cursorY += stepY;
                        } else {
                            cursorX = targetX;
                            cursorY = targetY;
                        }

                        if(cursorStep == 5) {
                            damageFlash = false;
                            damageFlashTimer = 0;
                        }
                    }
                    this.graphics.setClip(0, 0, 240, 320);
                    this.graphics.setColor(0, 243, 0);
                    this.graphics.drawLine((240 - smapImages[4].getWidth()) / 2, cursorY, (240 - smapImages[4].getWidth()) / 2 + smapImages[4].getWidth(), cursorY);
                    this.graphics.drawLine(cursorX, (320 - smapImages[4].getHeight()) / 2 - 26, cursorX, (320 - smapImages[4].getHeight()) / 2 + smapImages[4].getHeight() - 26);
                    if(cursorStep > 5) {
                        // cursorStep % 4 runs 0, 1, 2, 3 and folds to 0, 1, 0, -1, so the box
                        // cycles through sizes 6, 10, 6, 2.
                        int pulse = cursorStep % 4;
                        if(pulse > 1) {
                            pulse = 2 - pulse;
                        }

                        int size = 6 + pulse * 4;
                        this.graphics.drawRect(cursorX - size / 2, cursorY - size / 2, size, size);
                        // The leader line and label appear only after the box has shown for two
                        // frames.
                        if(cursorStep > 7) {
                            this.graphics.drawLine(cursorX, cursorY, labelX, labelY);
                            this.graphics.setColor(0, 79, 0);
                            this.graphics.fillRect(labelX, labelY, 10, 7);

                            for(int line = 0; line < 3; ++line) {
                                this.graphics.setColor(randomRange(0, 254), randomRange(0, 254), 254);
                                this.graphics.fillRect(labelX, labelY + line * 2 + 1, randomRange(5, 5), 1);
                            }
                        }
                    }

                    ++cursorStep;
                }

                // Each slot maps keys to a neighbour, and any move resets cursorStep so the cursor
                // glides again. Keys with empty branches leave the slot unchanged.
                switch(rotY) {
                case 0:
                    if(isKeyPressed(64)) {
                        rotY = 1;
                        cursorStep = 0;
                    } else if(isKeyPressed(16)) {
                        rotY = 5;
                        cursorStep = 0;
                    } else if(isKeyPressed(4)) {
                    } else if(isKeyPressed(256)) {
                        rotY = 2;
                        cursorStep = 0;
                    }
                    break;
                case 1:
                    if(isKeyPressed(64)) {
                        rotY = 3;
                        cursorStep = 0;
                    } else if(isKeyPressed(16)) {
                        rotY = 0;
                        cursorStep = 0;
                    } else if(isKeyPressed(4)) {
                    } else if(isKeyPressed(256)) {
                        rotY = 2;
                        cursorStep = 0;
                    }
                    break;
                case 2:
                    if(isKeyPressed(64)) {
                        rotY = 4;
                        cursorStep = 0;
                    } else if(isKeyPressed(16)) {
                        rotY = 0;
                        cursorStep = 0;
                    } else if(isKeyPressed(4)) {
                        rotY = 1;
                        cursorStep = 0;
                    } else if(isKeyPressed(256)) {
                    }
                    break;
                case 3:
                    if(isKeyPressed(64)) {
                        rotY = 5;
                        cursorStep = 0;
                    } else if(isKeyPressed(16)) {
                        rotY = 1;
                        cursorStep = 0;
                    } else if(isKeyPressed(4)) {
                    } else if(isKeyPressed(256)) {
                        rotY = 4;
                        cursorStep = 0;
                    }
                    break;
                case 4:
                    if(isKeyPressed(64)) {
                        rotY = 6;
                        cursorStep = 0;
                    } else if(isKeyPressed(16)) {
                        rotY = 2;
                        cursorStep = 0;
                    } else if(isKeyPressed(4)) {
                        rotY = 3;
                        cursorStep = 0;
                    } else if(isKeyPressed(256)) {
                    }
                    break;
                case 5:
                    if(isKeyPressed(64)) {
                        rotY = 6;
                        cursorStep = 0;
                    } else if(isKeyPressed(16)) {
                        rotY = 3;
                        cursorStep = 0;
                    } else if(isKeyPressed(4)) {
                    } else if(isKeyPressed(256)) {
                        rotY = 6;
                        cursorStep = 0;
                    }
                    break;
                case 6:
                    if(isKeyPressed(64)) {
                        rotY = 0;
                        cursorStep = 0;
                    } else if(isKeyPressed(16)) {
                        rotY = 4;
                        cursorStep = 0;
                    } else if(isKeyPressed(4)) {
                        rotY = 5;
                        cursorStep = 0;
                    }
                }
            }
        }
        // Runs each frame until paused2 is set; achievedFlags[184] is held false until then.
        if(cleared && !paused2) {
            this.paintHud(3201, (byte)4, 184);
            this.touchX = 65;
            this.touchY = 65;
            this.heroMoveX = 0;
            this.heroMoveY = 0;
            achievedFlags[184] = false;
            ++sceneTimer;
            // The first frame clears every mark and starts with marker 0 already marked.
            if(sceneTimer == 1) {
                cursorX = 0;
                cursorY = 0;

                for(int index = 0; index < enemyKilled.length; ++index) {
                    enemyKilled[index] = false;
                }

                enemyKilled[0] = true;
                targetX = markerPoints[0][0];
                targetY = markerPoints[0][1];
            }

            // Same glide as the map cursor, but in halves, snapping from step 3.
            if(sceneTimer > 3) {
                if(cursorStep == 0) {
                    targetX = markerPoints[sceneStep][0];
                    targetY = markerPoints[sceneStep][1];
                    stepX = (targetX - cursorX) / 2;
                    stepY = (targetY - cursorY) / 2;
                    labelX = targetX;
                    labelY = targetY;
                } else {
                    if(cursorStep < 3) {
                        cursorX += stepX;
                        cursorY += stepY;
                    } else {
                        cursorX = targetX;
                        cursorY = targetY;
                    }

                    if(cursorStep == 3) {
                        damageFlash = false;
                        damageFlashTimer = 0;
                    }
                }
                this.graphics.setClip(0, 0, 240, 320);
                this.graphics.setColor(0, 243, 0);
                this.graphics.drawLine((240 - smapImages[4].getWidth()) / 2, cursorY, (240 - smapImages[4].getWidth()) / 2 + smapImages[4].getWidth(), cursorY);
                this.graphics.drawLine(cursorX, 6, cursorX, (320 - smapImages[4].getHeight()) / 2 + smapImages[4].getHeight() - 26);
                if(cursorStep > 2) {
                    int pulse = cursorStep % 4 * 2;
                    if(pulse > 1) {
                        pulse = 2 - pulse;
                    }

                    this.graphics.setColor(254, 0, 0);
                    int size = 6 + pulse * 4;
                    this.graphics.drawRect(cursorX - size / 2, cursorY - size / 2, size, size);
                    if(cursorStep > 2) {
                        enemyKilled[sceneStep] = true;
                    }
                }

                ++cursorStep;

                for(int index = 0; index < enemyKilled.length; ++index) {
                    this.graphics.setColor(254, 0, 0);
                    this.graphics.fillRect(markerPoints[index][0], markerPoints[index][1], 2, 2);
                    if(enemyKilled[index]) {
                        int pulse = sceneTimer % 4;
                        if(pulse > 1) {
                            pulse = 2 - pulse;
                        }

                        this.graphics.setColor(254, 0, 0);
                        int size = 6 + pulse * 4;
                        this.graphics.drawRect(markerPoints[index][0] - size / 2, markerPoints[index][1] - size / 2, size, size);
                    }
                }
            }

            // Every fourth frame moves on to the next marker, capped at 6. markerPoints therefore
            // needs at least seven entries and at least as many as enemyKilled.
            if(sceneTimer % 4 == 3) {
                ++sceneStep;
                if(sceneStep >= 6) {
                    sceneStep = 6;
                }

                cursorStep = 0;
            }

            drawImageAligned(bandImagesI[1], 240 - bandImagesI[1].getWidth() >> 1, -14, 5, this.graphics);
            // After 42 frames paused2 is set while cleared stays true, so the next frame takes the
            // finale branch below.
            if(sceneTimer >= 42) {
                paused2 = true;
                sceneTimer = 0;
                sceneStep = 0;
                achievedFlags[184] = true;
                actionPressed = true;
            }
        } else {
            if(paused2) {
                ++sceneTimer;
                // On the first finale frame the player is placed off-screen top-left, the camera
                // and banner are reset, and the particles are reseeded.
                if(sceneTimer == 1) {
                    player.x = -24;
                    player.y = -60;
                    cameraX = 0;
                    cameraY = 0;
                    titleX = 140;
                    titleY = 104;
                    player.frame = 0;
                    player.active = false;
                    this.initParticles();
                    sceneStep = 0;
                    bannerX = 240;
                    bannerSpeed = 28;
                }
                if(titleX > 108) {
                    --titleX;
                }
                // While x is 50 or less both blocks run, for a net (+2, +3) per frame. After that
                // only the second runs, (+1, -1), until x reaches 61.
                if(player.x <= 50) {
                    ++player.x;
                    player.y += 4;
                }
                if(player.x <= 60) {
                    ++player.x;
                    --player.y;
                }
                // sceneStep counts frames since the player stopped; particles run for the first
                // 30.
                if(player.x >= 60) {
                    ++sceneStep;
                    if(sceneStep <= 30) {
                        this.updateParticles(player.x, player.y);
                    }
                }
                drawImageAligned(bandImagesI[0], titleX + cameraX, titleY + cameraY, 5, this.graphics);
                if(sceneStep >= 15) {
                    for(int index = 0; index < animTick2; ++index) {
                        this.drawFlash(player.x, player.y, titleX + (bandImagesI[0].getWidth() >> 1), titleY + (bandImagesI[0].getHeight() >> 1), index);
                    }
                }
                player.draw(this.graphics);
                updateEffects();
                this.drawSpritesOfType(1);
                if(sceneStep >= 20) {
                    // While fadeLevel is 255 or less, the whole screen is filled white after
                    // everything above has been drawn.
                    if(this.fadeLevel <= 255) {
                        if(this.fadeLevel == 255) {
                            spawnGlow(titleX + (bandImagesI[0].getWidth() >> 1), titleY + (bandImagesI[0].getHeight() >> 1), 1);
                        }
                        this.fadeLevel += 25;
                        clearScreen(16777215);
                    } else {
                        // Every sixth frame uses up one flash and adds a glow, and every third
                        // frame adds another. Once animTick2 reaches 0 the player flies off and
                        // the camera pans.
                        if(sceneTimer % 6 == 0) {
                            --animTick2;
                            int burst = randomRange(0, 14);
                            spawnGlow(titleX + (bandImagesI[0].getWidth() >> 1) + burstOffsets[burst][0] + cameraX + cameraX, titleY + (bandImagesI[0].getHeight() >> 1) + burstOffsets[burst][1] + cameraY + cameraY - 20, 1);
                        }

                        if(sceneTimer % 3 == 0) {
                            // burstOffsets must cover every value randomRange(0, 14) can return.
                            int burst = randomRange(0, 14);
                            spawnGlow(titleX + (bandImagesI[0].getWidth() >> 1) + burstOffsets[burst][0] + cameraX + cameraX, titleY + (bandImagesI[0].getHeight() >> 1) + burstOffsets[burst][1] + cameraY + cameraY - 20, 1);
                        }

                        if(animTick2 <= 0) {
                            player.x += 3;
                            --player.y;
                            --cameraX;
                            --cameraY;
                            // The pan stops at (-70, -20), and only then does the banner enter.
                            if(cameraX <= -70) {
                                cameraX = -70;
                            }

                            if(cameraY <= -20) {
                                cameraY = -20;
                            }
                        }

                        if(cameraX == -70 && cameraY == -20) {
                            // The banner decelerates: 27 pixels on its first frame, one less each
                            // frame down to 1. It is clamped at the centred x, (240 - width) >> 1.
                            --bannerSpeed;
                            if(bannerSpeed <= 1) {
                                bannerSpeed = 1;
                            }

                            bannerX -= bannerSpeed;
                            if(bannerX <= 240 - bandImagesI[3].getWidth() >> 1) {
                                bannerX = 240 - bandImagesI[3].getWidth() >> 1;
                            }
                            drawImageAligned(bandImagesI[3], bannerX, 320 - bandImagesI[3].getHeight() >> 1, 5, this.graphics);
                        }
                    }
                }
            }
            // The banner must sit exactly at its centred x for 25 frames before the finale ends.
            if(bannerX == 240 - bandImagesI[3].getWidth() >> 1) {
                ++bannerHoldTimer;
                if(bannerHoldTimer >= 25) {
                    bannerX = 0;
                    bannerHoldTimer = 0;
                    phase = 0;
                    this.phaseStep = 0;
                    blinkTimer = 0;
                    rotY = 0;
                    cursorStep = 0;
                    bannerHoldTimer = 0;
                    animTick2 = 7;
                    rotY = 0;
                    cursorX = 0;
                    cursorY = 0;
                    // Returning here skips finishFrame for this frame. State is reset for phase 0
                    // and animTick2 is refilled to 7.
                    return;
                }
            }
        }

        this.finishFrame();
    }

   private void drawFlash(int fromX, int fromY, int toX, int toY, int flashIndex) {
       // Shared counter that rises once per call. The finale calls this animTick2 times a frame,
       // so it climbs that many steps per frame.
       triangleSize++;
       attackTariget++;
       int step = 0;

       // && binds tighter than ||, so this fires for triangleSize 1, 3, 4, 7 and every value above
       // 9; 2, 5, 6, 8 and 9 are skipped.
       if(triangleSize > 9 || triangleSize < 4
               && triangleSize % 2 == 1 || triangleSize >= 4
               && triangleSize <= 9 && triangleSize % 3 == 1) {
           int spriteIndex;
           if(triangleSize < 4) {
               spriteIndex = 9;
           } else {
               spriteIndex = 10 + triangleSize % 2;
           }

           this.pointInTriangle(fromX, fromY, toX, toY, player.pathGrid,
                   0, 16777215, 16514047);
           // Only the first flash of a frame draws the sprite; pointInTriangle still runs for
           // every index.
           if(flashIndex == 0) {
               drawImageAligned(spriteImages[spriteIndex], toX, toY, 48,
                       this.graphics);
           }

       }
   }

     private void clearScreen(int color) {
         this.fillBackground(color);
     }

}
