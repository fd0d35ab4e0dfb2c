import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the mission map and text scenes for a fixed 240 by 320 screen. Nearly all state is static
 * and shared by every instance.
 */
public final class GameCanvas extends Canvas implements Runnable
{

    private static Font font;
    public static final byte[][] levelData;
    private Graphics graphics;
    public static int animTick2 = 0;

    public static int coinCount = 0;

    public static int elapsedTicks;
    private static SpriteList barrelSprite;
    public static int cameraX2;
    public static int cameraY2;

    public static byte phase = 0;

    /**
     * Indexed by bonusLevel; only an unlocked mission can be entered.
     */
    private static boolean[] levelUnlocked;

    public static boolean paused;
    private int jumpHeight;
    private static int obstacleCount = 0;
    public static int carWidth;
    public static boolean finalStage;
    public static int viewRangeIndex;
    public static boolean demoMode;

    public static boolean enteringMission;
    /**
     * menuOffsets, menuTargets and endPositions are indexed by mission 0 to 6 and hold offsets
     * from the map image's top-left corner.
     */
    private static short[][] menuOffsets;
    private static short[][] menuTargets;
    private static short[][] endPositions;
    private final static byte[] menuIcons;

    public static int currentMission;
    public static int unlockedMissions;

    public static int bonusLevel;
    private static int panelTopY;
    private static int panelBottomY;
    private static int animTicks;
    private static int slideSpeed;
    private static int bounceCount;
    private static boolean[] activeFlags;
    private static boolean flagReady;
    private static int cursorStep;
    private static int cursorX2;
    private static int cursorY2;
    private static int targetPointerX;
    private static int targetPointerY;
    private static int stepDx;
    private static int counterA;
    private static int counterB;
    private static int counterC;
    private static int counterD;
    private static int counterE;
    private static int counterF;
    private static boolean introDone;
    private static int blinkTicks;
    private static boolean blinkOn;
    public static boolean actionPressed;
    public static int bonusCounter;
    public static Book book;
    public boolean awaitingConfirm;
    public int touchX;
    public int ballY;
    public int ballVelX;
    public int ballVelY;
    public static int barStep;
    public static int bonusPoints;
    public static int extraLives;
    public static int maxDifficulty;
    public static boolean boosting;
    public static String message;
    public static byte facing;
    public static boolean inputLocked;
    public static int coins;
    public static int counter;
    public static int pathX;
    public static int animTick;
    public static int animPhase;
    public static int animFrames;
    public static int menuCount;
    public static int menuPage;
    public static boolean returning;
    public static boolean pendingSlide;
    public static int holdTicks;
    public static boolean blinkPhase;
    private static boolean bannerVisible;
    private static boolean introFinished;
    public static boolean[] achievedFlags;
    private static int bannerTick;
    private static boolean bossDefeated2;
    public static int mapWidth;
    public static int viewWidth;
    public static int viewHeight;
    public static byte[] bandDataA;
    public static int tileOffsetX;
    public static int tileOffsetY;
    public static Image[] uiImages;
    public static Image[] smapImages;
    public static Image[] animFrames2;

    /**
     * One frame of the mission map: the panels slide in, open, take the selection, then close
     * toward phase 16 or phase 0.
     */
    private void updateLevelSelect() {
        if (!introDone) {
            counterD++;
            if (counterD == 1) {
                // counterE is the panel's x, starting at the right edge 240, and counterF is its
                // per-frame step.
                counterE = ((int) 240);
                counterF = ((int) 58);
                panelTopY = (320 - smapImages[4].getHeight()) / 2 - 4;
                panelBottomY = (320 - smapImages[4].getHeight()) / 2 + (smapImages[4].getHeight() - smapImages[15].getHeight() + 6);
            }
            // Each frame the step shrinks by 8 before it is applied, so the panel moves 50, 42,
            // 34, 26, 18, 10 and 2 pixels. These sum to 182 and bring counterE from 240 to exactly
            // 58 on the seventh frame.
            counterF -= 8;
            counterE -= counterF;
            // 面板滑到居中位置后停住
            if (counterE <= (240 - smapImages[4].getWidth()) >> 1) {
                counterE = (240 - smapImages[4].getWidth()) >> 1;
            }
            drawImageAligned(smapImages[14], counterE, panelTopY, 5, graphics);
            drawImageAligned(smapImages[15], counterE, panelBottomY, 5, graphics);

            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(98, 97, 75);
            graphics.drawRect(counterE - 2, panelTopY - 2, smapImages[4].getWidth() + 2,
                    smapImages[4].getHeight() + 5);
            // The slide-in ends only on the frame counterE equals 58. One frame more would make
            // the step negative and push the panel back to the right.
            if (counterE == 58) {
                introDone = true;
                counterD = 0;
            }
            return;
        }
        if (animTicks == 0) {
            panelTopY = (320 - smapImages[4].getHeight()) / 2 - 4;
            panelBottomY = (320 - smapImages[4].getHeight()) / 2 + (smapImages[4].getHeight() - smapImages[15].getHeight() + 6);
        }
        animTicks++;
        // While closing, keys are cleared every frame so the selection cannot change
        // mid-animation.
        if (flagReady) {
            clearKeys();
        }
        if (!flagReady) {
            // For the first two ticks both panels move 1 pixel inward before they accelerate
            // apart.
            if (animTicks < 3) {
                panelTopY += 1;
                panelBottomY -= 1;
                slideSpeed = 2;
            } else {
                slideSpeed++;
                panelTopY -= slideSpeed;
                // Resetting slideSpeed here also slows the bottom panel. Once the top panel sits
                // at 70, every frame raises the speed from 2 to 3 and clamps again, so the bottom
                // panel moves 2 pixels per frame until it reaches its own limit.
                if (panelTopY <= 70) {
                    panelTopY = 70;
                    slideSpeed = 2;
                }
                panelBottomY += slideSpeed;
                if (panelBottomY >= 320 - smapImages[15].getHeight() - 13 - 60) {
                    panelBottomY = 320 - smapImages[15].getHeight() - 13 - 60;
                }
            }
        } else {
            slideSpeed++;
            panelTopY += slideSpeed;
            if (panelTopY >= (320 - smapImages[4].getHeight()) / 2 - 4) {
                panelTopY = (320 - smapImages[4].getHeight()) / 2 - 4;
            }
            panelBottomY -= slideSpeed;
            // The bottom panel reaching its closed position drives the exit. bounceCount counts 8
            // frames held there before the screen is left.
            if (panelBottomY <= (320 - smapImages[4].getHeight()) / 2 + (smapImages[4].getHeight() - smapImages[15].getHeight() + 6)) {
                panelBottomY = (320 - smapImages[4].getHeight()) / 2 + (smapImages[4].getHeight() - smapImages[15].getHeight() + 6);
                bounceCount++;
                if (bounceCount >= 8) {
                    bounceCount = 0;
                    animTicks = 0;
                    flagReady = false;
                    // Without pendingSlide, the chosen mission becomes currentMission and phase 16
                    // starts; with it, phase 0 resumes.
                    if (!pendingSlide) {
                        phase = 16;
                        enteringMission = true;
                        currentMission = bonusLevel;
                        freeMenuImages();
                    } else {
                        pendingSlide = false;
                        phase = 0;
                        jumpHeight = 0;
                        obstacleCount = 0;
                    }
                    // Clearing these makes the next visit replay the slide-in and aim the cursor
                    // afresh.
                    introDone = false;
                    counterD = 0;
                    cursorStep = 0;
                    cursorX2 = 0;
                    cursorY2 = 0;
                    returning = false;
                    pendingSlide = false;
                    return;
                }
            }
        }

        drawImageAligned(smapImages[4], (240 - smapImages[4].getWidth()) / 2, (320 - smapImages[4].getHeight()) / 2,
                5, graphics);
        // Icons, cursor and input wait until the panels are fully open, with the top at 70, and
        // more than 10 ticks have passed.
        if (panelTopY == 70 && animTicks > 10) {
            for (int idx = 0; idx < 7; idx++) {
                if (!activeFlags[idx]) {
                    continue;
                }
                // Only the selected mission's icon is drawn, and only on 4 of every 6 ticks, which
                // makes it blink.
                if ((animTicks % 6) >= 4) {
                    continue;
                }
                drawImageAligned(smapImages[menuIcons[idx]],
                        (240 - smapImages[4].getWidth()) / 2 + menuOffsets[idx][0],
                        (320 - smapImages[4].getHeight()) / 2 + menuOffsets[idx][1], 5, graphics);
            }
        }
        if (panelTopY == 70 && animTicks > 10) {
            // Step 0 only aims, and the crosshair is drawn at its old position. Any change of
            // bonusLevel resets cursorStep to 0, so the cursor re-aims from wherever it stands.
            // After the screen is left, it starts again from 0, 0.
            if (cursorStep == 0) {
                targetPointerX = ((240 - smapImages[4].getWidth()) / 2 + menuTargets[bonusLevel][0]);
                targetPointerY = ((320 - smapImages[4].getHeight()) / 2 + menuTargets[bonusLevel][1]);
                // The move is split into four equal integer steps taken on cursorStep 1 to 4. Step
                // 5 snaps to the exact target and absorbs the remainder; from 0 to 103 each step
                // is 25, reaching 100, then 103.
                stepDx = (targetPointerX - cursorX2) / 4;
                counterA = (targetPointerY - cursorY2) / 4;
                counterB = ((240 - smapImages[4].getWidth()) / 2 + endPositions[bonusLevel][0]);
                counterC = ((320 - smapImages[4].getHeight()) / 2 + endPositions[bonusLevel][1]);
            } else {
                if (cursorStep < 5) {
                    cursorX2 += stepDx;
                    cursorY2 += counterA;
                } else {
                    cursorX2 = targetPointerX;
                    cursorY2 = targetPointerY;
                }
                // When the cursor arrives, the prompt's fast blink restarts.
                if (cursorStep == 5) {
                    blinkOn = false;
                    blinkTicks = 0;
                }
            }
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0, 243, 0);
            graphics.drawLine((240 - smapImages[4].getWidth()) / 2, cursorY2,
                    ((240 - smapImages[4].getWidth()) / 2) + smapImages[4].getWidth(), cursorY2);
            graphics.drawLine(cursorX2, (320 - smapImages[4].getHeight()) / 2, cursorX2,
                    ((320 - smapImages[4].getHeight()) / 2) + smapImages[4].getHeight());
            int pulseStep;
            if (cursorStep > 5) {
                // cursorStep % 4 gives 0, 1, 2, 3, which fold to 0, 1, 0, -1, so the square's side
                // cycles through 6, 10, 6 and 2 pixels.
                if ((pulseStep = cursorStep % 4) > 1) {
                    pulseStep = 2 - pulseStep;
                }
                graphics.drawRect(cursorX2 - ((6 + pulseStep * 4) / 2),
                        cursorY2 - ((6
                                + pulseStep * 4)
                                / 2),
                        6 + pulseStep * 4, 6 + pulseStep * 4);
                // From step 8 on, a line joins the cursor to the mission's end position from
                // endPositions.
                if (cursorStep > 7) {
                    graphics.drawLine(cursorX2, cursorY2, counterB, counterC);
                    graphics.setColor(0, 79, 0);
                    graphics.fillRect(counterB, counterC, 10, 7);
                    for (int stripe = 0; stripe < 3; stripe++) {
                        graphics.setColor(randomRange(0, 254), randomRange(0, 254), 254);
                        graphics.fillRect(counterB, counterC + stripe * 2 + 1, randomRange(5, 5), 1);
                    }
                }
            }
            cursorStep++;
        }
        // The panels and black bands are drawn after the map and cursor so they cover everything
        // outside the opening.
        drawImageAligned(smapImages[14], (240 - smapImages[4].getWidth()) / 2, panelTopY, 5, graphics);
        drawImageAligned(smapImages[15], (240 - smapImages[4].getWidth()) / 2, panelBottomY, 5, graphics);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, smapImages[15].getHeight() + 50);
        graphics.fillRect(0, 320 - smapImages[15].getHeight() - 50, 240, smapImages[15].getHeight() + 50);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(98, 97, 75);
        graphics.drawRect((240 - smapImages[4].getWidth()) / 2 - 2,
                (320 - smapImages[4].getHeight()) / 2 - 3, smapImages[4].getWidth() + 2,
                smapImages[4].getHeight() + 5);
        if (panelTopY == 70 && animTicks > 10) {
            if (!bannerVisible) {
                // Each case maps the direction masks 64, 16, 4 and 256 to a neighbouring mission,
                // and an empty branch leaves the selection where it is. Masks are tested in that
                // order, so only the first pressed one counts.
                switch (bonusLevel) {
                    case 4:
                        if (isKeyPressed(64)) {
                            bonusLevel = 6;
                            cursorStep = 0;
                        } else if (isKeyPressed(16)) {
                            bonusLevel = 2;
                            cursorStep = 0;
                        } else if (isKeyPressed(4)) {
                            bonusLevel = 3;
                            cursorStep = 0;
                        } else if (isKeyPressed(256)) {
                        }
                        break;
                    case 3:
                        if (isKeyPressed(64)) {
                            bonusLevel = 5;
                            cursorStep = 0;
                        } else if (isKeyPressed(16)) {
                            bonusLevel = 1;
                            cursorStep = 0;
                        } else if (isKeyPressed(4)) {
                        } else if (isKeyPressed(256)) {
                            bonusLevel = 4;
                            cursorStep = 0;
                        }
                        break;
                    case 2:
                        if (isKeyPressed(64)) {
                            bonusLevel = 4;
                            cursorStep = 0;
                        } else if (isKeyPressed(16)) {
                            bonusLevel = 0;
                            cursorStep = 0;
                        } else if (isKeyPressed(4)) {
                            bonusLevel = 1;
                            cursorStep = 0;
                        } else if (isKeyPressed(256)) {
                        }
                        break;
                    case 1:
                        if (isKeyPressed(64)) {
                            bonusLevel = 3;
                            cursorStep = 0;
                        } else if (isKeyPressed(16)) {
                            bonusLevel = 0;
                            cursorStep = 0;
                        } else if (isKeyPressed(4)) {
                        } else if (isKeyPressed(256)) {
                            bonusLevel = 2;
                            cursorStep = 0;
                        }
                        break;
                    case 0:
                        if (isKeyPressed(64)) {
                            bonusLevel = 1;
                            cursorStep = 0;
                        } else if (isKeyPressed(16)) {
                            bonusLevel = 5;
                            cursorStep = 0;
                        } else if (isKeyPressed(4)) {
                        } else if (isKeyPressed(256)) {
                            bonusLevel = 2;
                            cursorStep = 0;
                        }
                        break;
                    case 5:
                        if (isKeyPressed(64)) {
                            bonusLevel = 6;
                            cursorStep = 0;
                        } else if (isKeyPressed(16)) {
                            bonusLevel = 3;
                            cursorStep = 0;
                        } else if (isKeyPressed(4)) {
                        } else if (isKeyPressed(256)) {
                            bonusLevel = 6;
                            cursorStep = 0;
                        }
                        break;
                    case 6:
                        if (isKeyPressed(64)) {
                            bonusLevel = 0;
                            cursorStep = 0;
                        } else if (isKeyPressed(16)) {
                            bonusLevel = 4;
                            cursorStep = 0;
                        } else if (isKeyPressed(4)) {
                            bonusLevel = 5;
                            cursorStep = 0;
                        }
                        break;
                }
                // This press starts the closing slide only for an unlocked mission. pendingSlide
                // false makes the close enter that mission.
                if (isKeyPressed(32) || isKeyPressed(262144) || isKeyPressed(4096)) {
                    blinkOn = false;
                    blinkTicks = 0;
                    if (!flagReady && levelUnlocked[bonusLevel]) {
                        flagReady = true;
                    }
                    pendingSlide = false;
                } else if (isKeyPressed(8192)) {
                    bonusLevel = currentMission;
                    blinkOn = false;
                    blinkTicks = 0;
                    if (!flagReady && levelUnlocked[bonusLevel]) {
                        flagReady = true;
                    }
                    pendingSlide = true;
                }
                graphics.setClip(0, 0, 240, 320);
                if (levelUnlocked[bonusLevel]) {
                    graphics.setColor(255, 255, 255);
                    if (blinkOn || animTicks % 3 < 1) {
                        graphics.drawString("按5或左软键进入!", (240 - font.stringWidth("按5或左软键进入!")) / 2, 270, 0);
                    }
                } else {
                    graphics.setColor(255, 0, 0);
                    if (blinkOn || animTicks % 3 < 1) {
                        graphics.drawString("锁住!", (240 - font.stringWidth("锁住!")) / 2, 280, 0);
                    }
                }
                // Until blinkOn is set, the prompt shows on one frame in three; after 6 ticks it
                // stays lit.
                if (!blinkOn) {
                    blinkTicks++;
                    if (blinkTicks >= 6) {
                        blinkTicks = 0;
                        blinkOn = true;
                    }
                }
            } else if (animTicks == 18) {
                // While the banner shows, input is ignored. At tick 18 the selection steps one
                // mission forward; once bonusLevel reaches unlockedMissions - 1 it jumps to 6 and
                // the banner is hidden. From tick 34 the close starts on its own.
                if (bonusLevel >= unlockedMissions - 1) {
                    bonusLevel = 6;
                    bannerVisible = false;
                } else {
                    System.out.println("1");
                    bonusLevel++;
                    cursorStep = 0;
                }
            } else if (animTicks >= 34) {
                cursorStep = 0;
                if (!flagReady) {
                    flagReady = true;
                }
            }
        }

        // activeFlags is rebuilt after drawing, so the icons drawn above follow the previous
        // frame's selection.
        for (int idx = 0; idx < activeFlags.length; idx++) {
            if (idx == bonusLevel) {
                activeFlags[idx] = true;
            } else {
                activeFlags[idx] = false;
            }
        }
        for (int idx = 0; idx < levelUnlocked.length; idx++) {
            levelUnlocked[idx] = true;
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(16777215);
        // Missions are shown 1-based, so bonusLevel 0 reads as mission 1.
        String label = new StringBuffer().append(" 任务 ").append(String.valueOf(bonusLevel + 1)).toString();
        graphics.drawString(label, (240 - font.stringWidth(label)) >> 1, 10, 0);
        if (!bannerVisible) {
            drawIcon(0, 0, 4);
            drawIcon(0, 0, 5);
        }
    }


    /**
     * Draws, in list order, only the units whose aiState equals type, with no screen test.
     */
    private void drawSpritesOfType(int type) {
        int i;
        if (barrelSprite.size() == 0) {
            return;
        }
        for (i = 0; i < barrelSprite.size(); i++) {
            Unit unit;
            if ((unit = barrelSprite.get(i)).aiState == type) {
                unit.draw(graphics);
            }
        }
    }

    /**
     * Mode 0 draws every unit; any other mode skips units that isOnScreen rejects.
     */
    private void drawSpriteList(SpriteList spriteList, int mode) {
        int i;
        if (spriteList.size() == 0) {
            return;
        }
        for (i = 0; i < spriteList.size(); i++) {
            Unit unit = spriteList.get(i);
            if (mode == 0) //全部绘制
            {
                unit.draw(graphics);
            } else if (isOnScreen(unit.posX, unit.posY, unit.height, unit.width)) {
                unit.draw(graphics);
            }
        }
    }

    /**
     * Returns a start and end index into bandDataA spanning 16 map rows, 8 either side of the
     * camera's index tileRow * mapWidth + tileCol. For mapWidth 20 at row 10, column 3 the index
     * is 203 and the range is 43 to 363.
     */
    private static int[] getViewRange() {
        int[] result = new int[2];
        int cx = cameraX2;
        int cy = cameraY2;
        int tileRow = Unit.screenXFromTile(cx, cy);
        int tileCol = Unit.screenYFromTile(cx, cy);

        // Near either end the window is shifted rather than cut, so it keeps 16 * mapWidth
        // entries; at row 2 the range becomes 0 to 320. This relies on bandDataA holding at least
        // 16 rows.
        if (tileRow * mapWidth + tileCol - 8 * mapWidth <= 0) {
            result[0] = 0;
            result[1] = 16 * mapWidth;
            return result;
        }
        if (tileRow * mapWidth + tileCol + 8 * mapWidth >= bandDataA.length) {
            result[0] = bandDataA.length - 16 * mapWidth;
            result[1] = bandDataA.length;
            return result;
        }
        result[0] = tileRow * mapWidth + tileCol - 8 * mapWidth;
        result[1] = tileRow * mapWidth + tileCol + 8 * mapWidth;
        return result;
    }

    /**
     * Runs one frame of a text scene. Setting actionPressed ends it, and each call returns at once
     * while the flag stays set.
     */
    private void updateScene() {
        if (actionPressed) {
            return;
        }
        bossDefeated2 = true;
        // bonusCounter 0 marks the first frame: the text is loaded, page 1 is selected and the
        // reveal bars are reset.
        if (bonusCounter == 0) {
            System.out.println("1");
            // The last argument reduces to uiImages[9].getHeight() - 24, the height left below a
            // text top placed 24 pixels into the panel.
            book.load("/word/word_tornado.txt", 5, message, font, 1, 175, 320 - (320 - uiImages[9].getHeight() + 24));
            bonusPoints = 1;
            touchX = 65;
            ballY = 65;
            ballVelX = 171;
            ballVelY = 171;
            extraLives = 0;
            maxDifficulty = 0;
            if (facing == 0) {
                initSnow();
            }
            bannerTick = 0;
            awaitingConfirm = false;
            maxDifficulty = 7;
            boosting = false;
            // Facing 5 uses a centred box instead of the bottom panel. It reloads the text for a
            // 230-pixel width, saves the camera in coins and counter, and computes the pan target
            // in pathX and animTick.
            if (facing == 5) {
                touchX = 0;
                ballY = 160;
                ballVelX = 240;
                ballVelY = 0;
                maxDifficulty = 0;
                book.load("/word/word_tornado.txt", 5, message, font, 1, 230, font.getHeight() * 2 + 6);
                coins = cameraX2;
                counter = cameraY2;
                pathX = remainingSpace(120, viewWidth, Unit.pixelDeltaX(animPhase, animFrames) + tileOffsetX - 48);
                animTick = remainingSpace(160, viewHeight, Unit.pixelDeltaY(animPhase, animFrames) + tileOffsetY - 36);
                holdTicks = 0;
                menuCount = 0;
                menuPage = 0;
                returning = false;
                inputLocked = false;
            }
        }
        bonusCounter++;
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        if (boosting) {
            actionPressed = true;
        }
        if (facing == 5) {
            if (isKeyPressed(4096)) {
                actionPressed = true;
                return;
            }
            if (!inputLocked) {
                graphics.setClip(0, 0, 240, 320);
                // The box height grows by 0, 2, 4, 6 and so on each frame until it reaches two
                // font lines plus 8.
                ballY += maxDifficulty;
                maxDifficulty += 2;
                if (ballY >= font.getHeight() * 2 + 8) {
                    ballY = font.getHeight() * 2 + 8;
                }
                graphics.setColor(32, 55, 9);
                // The shift binds after the subtraction, so the box top is (320 - ballY) / 2 and
                // the box stays vertically centred.
                graphics.fillRect(touchX, 320 - ballY >> 1, ballVelX - 2, ballY);
                graphics.setColor(16777215);
                graphics.drawRect(touchX, 320 - ballY >> 1, ballVelX - 1, ballY);
                if (ballY >= font.getHeight() * 2 + 8) {
                    graphics.setColor(16777215);
                    if (message.equals("105")) {
                        book.drawPage(graphics, bonusPoints, 78, (320 - font.getHeight()) / 2);
                    } else {
                        book.drawPage(graphics, bonusPoints, 5, (320 - (font.getHeight() * 2 + 5) >> 1) + 2);
                    }
                    if (isKeyPressed(32)) {
                        bonusPoints++;
                        // Past the last page, input locks and the box collapses. Without
                        // introFinished the scene ends here, with no camera pan.
                        if (bonusPoints > book.pageCount) {
                            bonusPoints = book.pageCount;
                            inputLocked = true;
                            ballY = 0;

                            if (!introFinished) {
                                actionPressed = true;
                                return;
                            }
                        }
                    }
                }
            }
            if (inputLocked) {

                if (!returning) {
                    if (cameraX2 < pathX) {
                        // Pan speed grows by a quarter plus 1 each frame: 1, 2, 3, 4, 6, 8, 11,
                        // 14, covering 1, 3, 6, 10, 16, 24, 35 and 49 pixels. The clamp stops it
                        // on the target.
                        menuCount += menuCount / 4 + 1;
                        cameraX2 += menuCount;
                        if (cameraX2 >= pathX) {
                            cameraX2 = pathX;
                        }
                    }

                    if (cameraX2 > pathX) {
                        menuCount += menuCount / 4 + 1;
                        cameraX2 -= menuCount;
                        if (cameraX2 <= pathX) {
                            cameraX2 = pathX;
                        }
                    }
                    if (cameraY2 < animTick) {
                        menuPage += menuPage / 4 + 1;
                        cameraY2 += menuPage;
                        if (cameraY2 >= animTick) {
                            cameraY2 = animTick;
                        }
                    }
                    if (cameraY2 > animTick) {
                        menuPage += menuPage / 4 + 1;
                        cameraY2 -= menuPage;
                        if (cameraY2 <= animTick) {
                            cameraY2 = animTick;
                        }
                    }
                    // Speeds reset when both axes arrive. After 12 held frames, the camera pans
                    // back to the position saved in coins and counter.
                    if (cameraX2 == pathX && cameraY2 == animTick) {
                        menuCount = 0;
                        menuPage = 0;
                        holdTicks++;
                        if (holdTicks >= 12) {
                            returning = true;
                            holdTicks = 0;
                            // In mission 3, with flag 83 set and flag 84 not, the scene ends at
                            // the target and the camera is not panned back.
                            if (currentMission == 3 && achievedFlags[83] && !achievedFlags[84]) {
                                returning = false;
                                actionPressed = true;
                                introFinished = false;
                                return;
                            }
                        }
                    }
                } else {
                    if (cameraX2 < coins) {
                        menuCount += menuCount / 4 + 1;
                        cameraX2 += menuCount;
                        if (cameraX2 >= coins) {
                            cameraX2 = coins;
                        }
                    }
                    if (cameraX2 > coins) {
                        menuCount += menuCount / 4 + 1;
                        cameraX2 -= menuCount;
                        if (cameraX2 <= coins) {
                            cameraX2 = coins;
                        }
                    }
                    if (cameraY2 < counter) {
                        menuPage += menuPage / 4 + 1;
                        cameraY2 += menuPage;
                        if (cameraY2 >= counter) {
                            cameraY2 = counter;
                        }
                    }
                    if (cameraY2 > counter) {
                        menuPage += menuPage / 4 + 1;
                        cameraY2 -= menuPage;
                        if (cameraY2 <= counter) {
                            cameraY2 = counter;
                        }
                    }
                    // The scene ends once the camera is back where it was on entry.
                    if (cameraX2 == coins && cameraY2 == counter) {
                        actionPressed = true;
                        introFinished = false;
                    }
                }
            }
            return;
        }
        // extraLives shifts the panel, text and portrait down together.
        drawImageAligned(uiImages[9], 0, 320 - uiImages[9].getHeight() + extraLives, 5, graphics);
        // Masks 4096 and 262144 skip the text and end the scene.
        if (!isKeyPressed(4096) && !isKeyPressed(262144)) {
            if (extraLives == 0) {
                int firstLineInset;
                if (bonusCounter > 0) {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(16777215);

                    // An exception while drawing the page is dropped so the reveal timing and
                    // portrait still run this frame.
                    try {
                        book.drawPage(graphics, bonusPoints, 65, 320 - uiImages[9].getHeight() + 24 + extraLives);
                    } catch (Exception ignored) {
                    }
                }
                // The reveal bar starts at x 65 and is 171 wide, losing 8 pixels a frame from the
                // left. After 21 frames 3 pixels remain, and the 22nd frame makes the width
                // negative. Then ballVelY counts down the same way.
                if (!awaitingConfirm) {
                    if (ballVelX > 0) {
                        touchX += 8;
                        ballVelX -= 8;
                    } else if (ballVelY > 0) {
                        ballY += 8;
                        ballVelY -= 8;
                    }

                    // Once both counts are spent, the page holds for 5 frames and then advances on
                    // its own. Past the last page boosting is set, which sets actionPressed on the
                    // following frame and so ends the scene.
                    if (ballVelY <= 0) {
                        ++barStep;
                        if (barStep >= 5) {
                            barStep = 0;
                            ++bonusPoints;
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
                    // While awaitingConfirm is set, the bars stay at zero width so the page
                    // remains fully shown.
                    touchX = 65;
                    ballY = 65;
                    ballVelX = 0;
                    ballVelY = 0;
                }

                firstLineInset = 0;
                int lineHeight = font.getHeight();
                graphics.setColor(32, 55, 9);
                graphics.fillRect(touchX, 320 - uiImages[9].getHeight() + 24 + extraLives, ballVelX, font.getHeight() - firstLineInset);
                graphics.fillRect(ballY, 320 - uiImages[9].getHeight() + 24 + font.getHeight() + extraLives, ballVelY, font.getHeight() - lineHeight);
                // The first press of mask 32 shows the whole page and stops the auto-advance; the
                // second press turns the page.
                if (isKeyPressed(32)) {
                    if (!awaitingConfirm) {
                        awaitingConfirm = true;
                    } else {
                        barStep = 0;
                        ++bonusPoints;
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

                // Facing picks the portrait frames: 0 cycles 4 to 6 with snow, 1 uses 7 and 8, 2
                // uses 0 and 1, 3 uses 2 and 3, and any other value uses 9 to 11.
                if (facing == 0) {
                    // For facing 0, the portrait shows while blinkPhase is set or in the last 6
                    // frames of each 20. Snow fills the first 13 frames, and blinkPhase flips
                    // every 30 frames.
                    if (blinkPhase || bonusCounter % 20 > 13) {
                        drawImageAligned(animFrames2[bonusCounter % 3 + 4], 2,
                                320 - animFrames2[4].getHeight() - 2 + extraLives, 5, graphics);
                    }
                    if (bonusCounter % 20 < 13) {
                        drawSnow(graphics, 0, 258, 60, 60);
                    }
                    if (bonusCounter % 30 == 0) {
                        blinkPhase = !blinkPhase;
                        return;
                    }
                } else {
                    if (facing == 1) {
                        drawImageAligned(animFrames2[bonusCounter % 2 + 7], 2,
                                320 - animFrames2[7].getHeight() - 2 + extraLives, 5, graphics);
                        return;
                    }

                    if (facing == 2 || facing == 3) {
                        drawImageAligned(animFrames2[(bonusCounter % 2
                                        + (facing == 2 ? 0 : 2))], 2,
                                320 - (animFrames2[(bonusCounter % 2
                                        + (facing == 2 ? 0 : 2))]).getHeight() - 4 + extraLives, 5, graphics);
                        return;
                    }

                    drawImageAligned(animFrames2[bonusCounter % 3 + 9], 2,
                            320 - animFrames2[9].getHeight() - 4 + extraLives, 5, graphics);
                }

            }
        } else {
            actionPressed = true;
        }
    }
}
