/*
 * Holds the state of one map object and draws it each frame. place() sets the kind, looks up
 * starting health in maxHealth, takes width and height from the GameCanvas image arrays, and
 * converts a tile coordinate to a map pixel position with the static projection helpers. draw()
 * then sends each kind to at most one private helper, and afterwards layers the pickup icon, flash
 * and shake overlays on top. Positions are map pixels, and GameCanvas.cameraX/cameraY are
 * subtracted at draw time except for pinned units and a few helpers that always subtract them.
 * Drawing also changes state: helpers advance their own counters, set state, shift posX/posY, and
 * kind 53 moves, so each draw call is also one animation step.
 */
import javax.microedition.lcdui.Graphics;

public final class Unit {
    /**
     * Map-space pixel position set by place(). The draw helpers subtract the camera unless pinned,
     * and draw() overwrites it every frame for pinned units.
     */
    public int posX;//x坐标
    public int posY;//y坐标

    // === 单位属性 ===
    public int kind;

    public int reserved;
    public int dwellTicks;
    /**
     * Meaning depends on kind. drawExplosion and drawSoldier treat 10 as finished and return at
     * once. drawMarker and drawDying set 1 to hide the sprite. drawTurret maps 0–7 to frame
     * indices, drawFrame picks sheet cells with 0–3, and drawAlertBar indexes barrelFrames with it
     * directly.
     */
    public int state; // 当前状态，如 0,1,2,3
    /**
     * Filled by place() from the image the kind draws with. height is also read at draw time:
     * drawShadow and drawAlertBar place their overlays half a height above posY.
     */
    public int width;
    public int height;
    public boolean showBar;
    /**
     * Read only by drawFront for kind 37 on level 1, where an inactive unit in state 0 is not
     * drawn.
     */
    public boolean active;//是否激活
    /**
     * Set from maxHealth[kind] by place(), so placing again resets it.
     */
    public int health;
    /**
     * Adds the fenceFrames 3–5 overlay. The default drawBody branch puts it 13 px up plus
     * fallOffset, and kind 66 in drawFrame puts it at the centre.
     */
    public boolean charging;
    /**
     * For kind 65, mode 2 turns on the blinking green text in drawFrame.
     */
    public int mode = 0;
    public int homeX;
    public int homeY;
    // === 路径 / 运动 ===
    public int pathStep;
    public int orbitStep;
    /**
     * Index into decorImages for kind 100 (drawIcon).
     */
    public int iconIndex;//显示图标

    public boolean ascending;
    /**
     * For kind 62, selects cheImages instead of the shield or sheet frames in drawFrame.
     */
    public boolean inCombat;
    public boolean passive;
    public int lapsLeft = 5;
    // === 战斗 / 状态 ===
    public int unitWidth;
    public int moveTicks;
    /**
     * While set, most draw helpers add an animated debris overlay and advance tickCounter once per
     * overlay drawn.
     */
    public boolean draining;
    public int age;
    public int serial;

    /**
     * Pinned units are drawn at a fixed screen spot chosen in draw(). Most helpers then skip the
     * camera offset, but drawBase, drawShadow and drawExplosion subtract it regardless.
     */
    public boolean pinned;
    public boolean locked;

    public boolean[] slotUsed = new boolean[4];

    /**
     * Starting health per kind, read by place() with kind as the index. This class only reads it.
     */
    public static final byte[] maxHealth = {30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 30, 30, 50, 30, 30, 30, 30, 30, 30, 30, 120, 120, 120, 100, 120, 120, 120, 120, 120, 30, 20, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 50, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 124, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30};

    public boolean inSight;
    /**
     * Width in pixels of the yellow fill in drawAlertBar. 30 fills the outline exactly, and larger
     * values overrun it.
     */
    public int alertTicks;
    /**
     * Enables the bobbing bandImagesB overlay for kind 122.
     */
    public boolean showShadow;
    /**
     * Drives drawExplosion together with explosionTicks. It indexes iconFrames from 2 up to 5.
     */
    private int explosionFrame;
    private int explosionTicks;
    public byte tier;
    public int radiusX = 5;
    public int radiusY = 5;
    /**
     * Recomputed from zero on each kind-68 draw in drawFrame, so a value set elsewhere does not
     * carry into that draw.
     */
    int offsetX = 0; // 影响绘制
    int offsetY = 0; // 影响绘制

    /**
     * Selects the bossImages[3] cell for kind 68 and the image for kind 88.
     */
    int variant;
    /**
     * moveAlongPath reads 0–3 and re-rolls it with randomRange(0, 4). drawDying treats 9 as a
     * separate, shorter sequence.
     */
    int aiState = 0;  //AI状态，0-右 1-左 2-上 3-下
    /**
     * Number of steps in the current straight run of moveAlongPath, rolled with randomRange(6, 20)
     * when stepCount is 0.
     */
    int stepTarget;
    int stepCount;
    /**
     * Pixels moved per moveAlongPath call. The bounds probe looks step + 3 px ahead.
     */
    int step = 2;
    /**
     * draw() sets this to 4 on every shake tick.
     */
    public int moveSpeed = 2;
    /**
     * Screen anchor of the shake arrow, captured on the first shake tick so that later movement of
     * the unit does not move the arrow.
     */
    public int shakeStartX;
    public int shakeStartY;
    /**
     * Upward travel of the shake arrow in pixels. It grows by 2 per shake tick after being zeroed
     * on the first tick.
     */
    public int shakeOffset;
    public boolean shaking;
    public int shakeTicks;
    public boolean flashing;
    /**
     * Starts the longer hide sequence in draw(), which ends with showIcon false, unlike flashing,
     * which ends with showIcon true.
     */
    public boolean pendingFlash;
    public int flashTicks;
    /**
     * Per-draw counter for drawMarker and drawDying. Both hide the sprite once it passes a limit
     * but keep counting.
     */
    int spriteFrame;
    public int stateTicks = 0;

    /**
     * Debris animation counter shared by all debris overlays. It is taken modulo 5 to index
     * debrisImages.
     */
    public int tickCounter = 0;

    /**
     * Added only to the sheet sprite in drawFrame. place() resets both to 0 for every kind except
     * 52 and 57.
     */
    public int drawOffsetX;
    public int drawOffsetY;
    /**
     * Current soldier body frame, 0–5, used to index both spriteImages and frameOffsets.
     */
    public int bodyFrame;
    public int bodyTick;

    /**
     * Eight one-pixel neighbour offsets in clockwise order starting at up-left, then a {0, 0}
     * entry at index 8 that means no jitter.
     */
    public static final byte[][] DIRECTIONS = {{-1, -1}, {0, -1}, {1, -1}, {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {0, 0}};

    /**
     * drawSoldier indexes this with bodyTick % 6, so only the first six entries are reached, and
     * bodyFrame stays within the six rows of frameOffsets.
     */
    public byte[] frameOrder = {0, 1, 2, 3, 4, 5, 6, 0};
    public byte[][] frameOffsets = {{0, 0}, {-1, 0}, {-1, -1}, {-2, 0}, {-3, -1}, {-2, 0}};
    /**
     * Vertical offset added to the icon, flash, shake, fall and aim overlays, so those overlays
     * move without moving posY.
     */
    public int fallOffset;
    /**
     * While set, drawSoldier hides the orbiting sprites and body and plays the four-step
     * coinFrames sequence, which ends in state 10.
     */
    public boolean deploying;
    public int deployTick;
    /**
     * Toggled by the flash sequence in draw(). While true, a three-frame icon is drawn over the
     * unit each frame.
     */
    public boolean showIcon;
    /**
     * Allocated by place() for kinds 66, 67 and 99 only, and null for every other kind.
     */
    public int[][] boltPoints;
    public int[][] branchPoints;
    public int[][] tailPoints;

    //静态方法根据象限偏移量来确定屏幕上像素点位置
    public static int screenXFromTile(int x, int y) {
        // tileStepY cancels out, so the result depends only on y - x + tileOffsetX, halved and
        // divided by tileSize. The *1024 and /1024 cancel except for truncation toward zero.
        // Example: y - x + tileOffsetX = 40 and tileSize 10 gives 40960 / 2 / 10 / 1024 = 2.
        // Inputs beyond about two million overflow int at the *1024 step.
        return (((y + GameCanvas.tileStepY) - (x - GameCanvas.tileOffsetX + GameCanvas.tileStepY)) * 1024) / 2 / GameCanvas.tileSize / 1024;
    }

    /**
     * Uses the same fixed-point pattern as screenXFromTile, but on the sum x + y, and tileStepY
     * does not appear. Example: x + y - tileOffsetX = 40 with tileSize 10 gives 40960 / 2 / 10 /
     * 1024 = 2.
     */
    public static int screenYFromTile(int x, int y) {
        return ((((y + x) - GameCanvas.tileOffsetX) * 1024) / 2) / GameCanvas.tileSize / 1024;
    }



    /**
     * Each step in tileX moves right by tileSize and each step in tileY moves left by the same
     * amount. Example: tile (3, 1) gives 2 * tileSize, and tile (1, 3) gives -2 * tileSize.
     */
    public static int pixelDeltaX(int tileX, int tileY) {
        return (tileX - tileY) * GameCanvas.tileSize;
    }

    /**
     * Both tile axes move down by tileStepY per tile. Example: tile (3, 1) gives 4 * tileStepY.
     */
    public static int pixelDeltaY(int tileX, int tileY) {
        return (tileX + tileY) * GameCanvas.tileStepY;
    }
//以上是四个静态方法


    // 根据类型设置单位参数，包括位置、宽高
    public final void place(int unitKind, int tx, int ty) {
        // Point arrays are created only for these kinds. Placing another kind on the same Unit
        // leaves any earlier arrays in place.
        this.kind = unitKind;
        if (unitKind == 67 || unitKind == 66 || unitKind == 99) {
            boltPoints = new int[8][2];
            branchPoints = new int[3][2];
            tailPoints = new int[3][2];
        }
        // kind is used directly as an index into maxHealth, so place() throws for a kind past its
        // end.
        this.health = maxHealth[unitKind];
        // Kinds outside every branch below, such as 21–24, 49 or 80, keep their previous width and
        // height, which is 0 on a fresh Unit.
        if (unitKind <= 20) {
            this.width = GameCanvas.tileSize;
            this.height = GameCanvas.tileSize;
        } else if (unitKind >= 25 && unitKind <= 48) {
            // backgroundImages starts at index 0 for kind 25, the same offset drawFront uses, so
            // kind 48 reads index 23.
            this.width = GameCanvas.backgroundImages[unitKind - 25].getWidth();
            this.height = GameCanvas.backgroundImages[unitKind - 25].getHeight();
        } else if (unitKind >= 50 && unitKind <= 71) {
            if (unitKind == 64) {
                // Kind 64 is drawn by drawTurret, so its size comes from turretFrames rather than
                // objectImages.
                this.width = GameCanvas.turretFrames[0].getWidth();
                this.height = GameCanvas.turretFrames[0].getHeight();
            } else {
                // Kinds 50–71 other than 64 index objectImages by kind - 50.
                this.width = GameCanvas.objectImages[unitKind - 50].getWidth();
                this.height = GameCanvas.objectImages[unitKind - 50].getHeight();
            }
        } else if (unitKind == 99) {
            // Kind 99 is sized from the first soldier body sprite, the frame drawSoldier shows in
            // states 0 and 3.
            this.width = GameCanvas.spriteImages[0].getWidth();
            this.height = GameCanvas.spriteImages[0].getHeight();
        } else if (unitKind == 120) {
            this.width = GameCanvas.barrelFrames[0].getWidth();
            this.height = GameCanvas.barrelFrames[0].getWidth();
        } else if (unitKind == 121) {
            this.width = GameCanvas.iconFrames[0].getWidth();
            this.height = GameCanvas.iconFrames[0].getWidth();
        } else if (unitKind == 122) {
            this.width = GameCanvas.bandImagesB[0].getWidth();
            this.height = GameCanvas.bandImagesB[0].getWidth();
        } else if (unitKind == 119) {
            // Kind 119 takes one tile in each direction and is drawn by drawBase.
            this.width = GameCanvas.tileSize;
            this.height = GameCanvas.tileSize;
        }
        // Projected pixel position plus the map origin. Example: tile (2, 1) gives posX = tileSize
        // + tileOffsetX and posY = 3 * tileStepY + tileOffsetY.
        this.posX = pixelDeltaX(tx, ty) + GameCanvas.tileOffsetX;
        this.posY = pixelDeltaY(tx, ty) + GameCanvas.tileOffsetY;
        // Kinds 52 and 57 get a fixed pixel nudge and keep whatever drawOffsetX/Y they already
        // had. The default branch resets both offsets and returns.
        switch (unitKind) {
            case 52:
                this.posY -= 8;
                this.posX -= 9;
                break;
            case 57:
                this.posX -= 9;
                break;
            default:
                this.drawOffsetY = 0;
                this.drawOffsetX = 0;
                return;
        }
    }


    /*
     以下为不同类型单位的绘制方法
     */

    private void drawFront(Graphics g) {
        // Kinds 25–48 index backgroundImages and roomAltImages at kind - 25. State 0 picks the
        // background image, and any other state picks the alternate.
        int imgIdx = kind - 25;


        // On level 1, kind 37 draws nothing while it is inactive and in state 0.
        if (GameCanvas.levelIndex == 1 && kind == 37) {
            if (!active && state == 0) ;
            else
                GameCanvas.drawImageAligned(state == 0 ? GameCanvas.backgroundImages[imgIdx] : GameCanvas.roomAltImages[imgIdx], posX - (pinned ? 0 : GameCanvas.cameraX), posY - (pinned ? 0 : GameCanvas.cameraY), 48, g);
        } else if (imgIdx == 15 && GameCanvas.levelIndex == 1) {
            // imgIdx 15 is kind 40. On level 1 it is drawn 5 px right of posX and 7 px up, and
            // when pinned only the 7 px upward shift remains.
            GameCanvas.drawImageAligned(state == 0 ? GameCanvas.backgroundImages[imgIdx] : GameCanvas.roomAltImages[imgIdx], posX - (pinned ? 0 : (GameCanvas.cameraX - 5)), (posY - 7) - (pinned ? 0 : GameCanvas.cameraY), 48, g);
        } else {
            GameCanvas.drawImageAligned(state == 0 ? GameCanvas.backgroundImages[imgIdx] : GameCanvas.roomAltImages[imgIdx], posX - (pinned ? 0 : GameCanvas.cameraX), posY - (pinned ? 0 : GameCanvas.cameraY), 48, g);
        }
        // 绘制特效
        if (draining) {
            tickCounter++;
            if (kind == 46) {
                // Kind 46 scatters six extra debris sprites at offsets from the first six rows of
                // debrisOffsets.
                for (int n = 0; n < 6; n++) {
                    GameCanvas.drawImageAligned(GameCanvas.debrisImages[tickCounter % 5], posX - (pinned ? 0 : GameCanvas.cameraX) + GameCanvas.debrisOffsets[n][0], (posY - (pinned ? 0 : GameCanvas.cameraY)) + GameCanvas.debrisOffsets[n][1], 48, g);
                }
            }
            GameCanvas.drawImageAligned(GameCanvas.debrisImages[tickCounter % 5], posX - (pinned ? 0 : GameCanvas.cameraX), posY - (pinned ? 0 : GameCanvas.cameraY), 48, g);
            drawBlink(g, posX - (pinned ? 0 : GameCanvas.cameraX), (posY - (pinned ? 0 : GameCanvas.cameraY)) - 24, 1);
            GameCanvas.drawImageAligned(GameCanvas.debrisImages[tickCounter % 5], (posX - (pinned ? 0 : GameCanvas.cameraX)) - 8, (posY - (pinned ? 0 : GameCanvas.cameraY)) - 10, 48, g);
            drawBlink(g, (posX - (pinned ? 0 : GameCanvas.cameraX)) - 8, (posY - (pinned ? 0 : GameCanvas.cameraY)) - 20, 2);
            GameCanvas.drawImageAligned(GameCanvas.debrisImages[tickCounter % 5], (8 + posX) - (pinned ? 0 : GameCanvas.cameraX), (posY - (pinned ? 0 : GameCanvas.cameraY)) - 10, 48, g);
            drawBlink(g, (8 + posX) - (pinned ? 0 : GameCanvas.cameraX), (posY - (pinned ? 0 : GameCanvas.cameraY)) - 20, 2);
        }
    }

    private void drawBody(Graphics g) {

        // Kinds 50–73 index objectImages at kind - 50, so kind 53 reads index 3.
        int imgIdx = kind - 50;

        // 根据类型调整偏移和逻辑
        switch (kind) {
            case 53:
                // (stageFrames + 3) % 8 only reaches the eight moving entries of DIRECTIONS, never
                // the {0,0} entry at index 8, so kind 53 always jitters by one pixel.
                byte dirX = DIRECTIONS[(GameCanvas.stageFrames + 3) % 8][0];
                byte dirY = DIRECTIONS[(GameCanvas.stageFrames + 3) % 8][1];
                // Movement runs inside drawing, so a kind-53 unit only wanders on frames where it
                // is drawn. The jitter offsets are read before the move and applied to the new
                // position.
                moveAlongPath(); // 类型 53 需要移动逻辑
                GameCanvas.drawImageAligned(GameCanvas.objectImages[imgIdx], posX - (pinned ? 0 : GameCanvas.cameraX) + dirX, posY - (pinned ? 0 : GameCanvas.cameraY) + dirY, 48, g);
                break;
            case 64:
                drawTurret(g); // 类型 64 使用炮塔绘制
                break;
            case 61:
            case 62:
            case 65:
            case 66:
            case 68:
            case 70:
                // These kinds draw from four-cell sheets in drawFrame, and frameIndex is still
                // kind - 50.
                drawFrame(imgIdx, g);
                break;
            default:
                int drawX = 0;
                int drawY = kind == 51 ? 10 : 0; // 类型 51 偏移特殊
                if (kind == 52) {
                    drawX = -7; // 类型 52 X轴偏移
                }
                GameCanvas.drawImageAligned(GameCanvas.objectImages[imgIdx], posX - (pinned ? 0 : GameCanvas.cameraX) + drawX, posY - (pinned ? 0 : GameCanvas.cameraY) + drawY, 48, g);
                // The carried item is drawn 13 px above posY and follows fallOffset.
                if (charging) {
                    GameCanvas.drawImageAligned(GameCanvas.fenceFrames[(GameCanvas.stageFrames % 3) + 3], posX - (pinned ? 0 : GameCanvas.cameraX), posY - (pinned ? 0 : GameCanvas.cameraY) + fallOffset - 13, 48, g);
                }
        }
        // Kinds 59 and 60 never get this overlay. Kind 64 can get debris twice per draw, once in
        // drawTurret and once here, so tickCounter advances by two.
        if ((kind != 59 && kind != 60)) {
            if (draining) {
                tickCounter++;
                GameCanvas.drawImageAligned(GameCanvas.debrisImages[tickCounter % 5], posX - (pinned ? 0 : GameCanvas.cameraX), posY - (pinned ? 0 : GameCanvas.cameraY), 48, g);
            }
        }
    }

    private void drawBase(Graphics g) {
        // Always subtracts the camera, even for pinned units, and draws objectImages[6] whatever
        // the kind.
        GameCanvas.drawImageAligned(GameCanvas.objectImages[6], posX - GameCanvas.cameraX, posY - GameCanvas.cameraY, 48, g);
    }

    private void drawShadow(Graphics g) {
        if (showShadow) {

            // Drawn half the height plus 3 px above the centre. It rises 1 px more while
            // stageFrames % 6 is 0–2, and cycles five bandImagesB frames.
            GameCanvas.drawImageAligned(GameCanvas.bandImagesB[GameCanvas.stageFrames % 5], posX - GameCanvas.cameraX, (posY - GameCanvas.cameraY) - (this.height >> 1) + (GameCanvas.stageFrames % 6 > 2 ? 0 : -1) - 3, 48, g);
        }
    }

    private void drawExplosion(Graphics g) {
        if (state == 10) {
            return;
        }
        // explosionFrame advances every 5th draw, and the explosion ends when it reaches 3, which takes
        // 15 draws. The flicker overlay shows only on the first 4 draws. Neither counter is reset
        // in this class, so the sequence plays once per Unit.
        explosionTicks++;
        if (explosionTicks % 5 == 0) {
            explosionFrame++;
        }
        if (explosionFrame >= 3) {
            state = 10;
        }
        // On the draw where explosionFrame reaches 3, iconFrames[5] is still drawn before state 10
        // stops later draws, so indices 2 to 5 are each shown.
        GameCanvas.drawImageAligned(GameCanvas.iconFrames[explosionFrame + 2], posX - GameCanvas.cameraX, posY - GameCanvas.cameraY, 48, g);
        if (explosionFrame < 1) {
            GameCanvas.drawImageAligned(GameCanvas.iconFrames[GameCanvas.stageFrames % 2], posX - GameCanvas.cameraX, posY - GameCanvas.cameraY, 48, g);
        }
        // The sprite drifts left and up by at least 1 px per axis each draw. randomRange adds the
        // extra, so the path is uneven and posX/posY are changed for good.
        posX -= 1 + GameCanvas.randomRange(0, 2);
        posY -= 1 + GameCanvas.randomRange(0, 1);
    }

    private void drawAlertBar(Graphics g) {
        // barrelFrames is indexed by state, so for kind 120 state must be a valid frame index.
        GameCanvas.drawImageAligned(GameCanvas.barrelFrames[state], posX - (pinned ? 0 : GameCanvas.cameraX), posY - (pinned ? 0 : GameCanvas.cameraY), 48, g);
        // The fill width is alertTicks and the outline is fixed at 30 px, centred 15 px left
        // of posX. Example: alertTicks 15 draws a half-full bar.
        if (GameCanvas.alertBarShown) {
            // Resets the clip to the full 240 x 320 area first so earlier clipping cannot cut the
            // bar. The clip is not restored afterwards.
            g.setClip(0, 0, 240, 320);
            g.setColor(255, 255, 58);
            g.fillRect((posX - (pinned ? 0 : GameCanvas.cameraX)) - 15, (posY - (pinned ? 0 : GameCanvas.cameraY)) - (this.height >> 1) - 5, alertTicks, 5);
            g.setColor(184, 197, 207);
            g.drawRect((posX - (pinned ? 0 : GameCanvas.cameraX)) - 15, (posY - (pinned ? 0 : GameCanvas.cameraY)) - (this.height >> 1) - 5, 30, 5);
        }
    }

    private void drawTurret(Graphics g) {
        int x = 0;
        // Maps state to a turret frame, and states outside 0–7 use frame 0. Example: state 4 draws
        // frame 1, and state 6 draws frame 0.
        switch (state) {
            case 0:
                x = 3;
                break;
            case 1:
                x = 4;
                break;
            case 2:
                x = 5;
                break;
            case 3:
                x = 6;
                break;
            case 4:
                x = 1;
                break;
            case 5:
                x = 7;
                break;
            case 6:
                x = 0;
                break;
            case 7:
                x = 2;
                break;
        }
        GameCanvas.drawImageAligned(kind == 120 ? GameCanvas.barrelFrames[x] : GameCanvas.turretFrames[x], posX - (pinned ? 0 : GameCanvas.cameraX), posY - (pinned ? 0 : GameCanvas.cameraY), 48, g);
        if (draining) {
            tickCounter++;
            GameCanvas.drawImageAligned(GameCanvas.debrisImages[tickCounter % 5], posX - (pinned ? 0 : GameCanvas.cameraX), posY - (pinned ? 0 : GameCanvas.cameraY), 48, g);
        }
    }

    private void drawFrame(int frameIndex, Graphics g) {
        // Kind 62 in states 4–7 draws one whole image: cheImages[state] in combat, otherwise
        // shieldImages[state - 4]. In states 0–3 during combat it draws cheImages[state + 4]. Both
        // cases return before the sheet logic.
        if (kind == 62) {
            if (state > 3 && state < 8) {
                GameCanvas.drawImageAligned(inCombat ? GameCanvas.cheImages[state] : GameCanvas.shieldImages[state - 4], posX - (pinned ? 0 : GameCanvas.cameraX), posY - (pinned ? 0 : GameCanvas.cameraY), 48, g);
                return;
            } else if (state < 4 && inCombat) {
                GameCanvas.drawImageAligned(GameCanvas.cheImages[state + 4], posX - (pinned ? 0 : GameCanvas.cameraX), posY - (pinned ? 0 : GameCanvas.cameraY), 48, g);
                return;
            }
        }
        // Kind 61 in states 4–7 draws bombImages[state - 4] instead of a sheet cell.
        if (kind == 61 && state > 3 && state < 8) {
            GameCanvas.drawImageAligned(GameCanvas.bombImages[state - 4], posX - (pinned ? 0 : GameCanvas.cameraX), posY - (pinned ? 0 : GameCanvas.cameraY), 48, g);
            return;
        } else {
            // All other cases cut one quarter-width cell out of objectImages[frameIndex]. Example:
            // a sheet 80 px wide gives frameWidth 20, and state 3 then copies from srcX 62 with
            // width 20.
            int frameWidth = GameCanvas.objectImages[frameIndex].getWidth() / 4;
            int frameHeight = GameCanvas.objectImages[frameIndex].getHeight();
            int srcX = 0;
            int srcW = 0;
            int srcH = 0;
            // States outside 0–3 leave srcW and srcH at 0.
            switch (state) {
                case 0:
                    srcX = 0;
                    srcW = frameWidth;
                    srcH = frameHeight;
                    // Kinds 65, 66 and 70 order their cells differently. State 0 takes the third
                    // cell and state 1 the fourth.
                    if (kind == 65 || kind == 70 || kind == 66) {
                        srcX = frameWidth * 2;
                    }
                    break;
                case 1:
                    srcX = frameWidth;
                    srcW = frameWidth;
                    srcH = frameHeight;
                    if (kind == 65 || kind == 70 || kind == 66) {
                        srcX = frameWidth * 3;
                    }
                    break;
                case 2:
                    // Kind 68 shifts the third cell 4 px right and trims it 1 px. Example:
                    // frameWidth 20 gives srcX 44 and srcW 19.
                    srcX = (kind == 68) ? (frameWidth * 2 + 4) : (frameWidth * 2 + 2);
                    srcW = (kind == 68) ? (frameWidth - 1) : frameWidth;
                    srcH = frameHeight;
                    if (kind == 65 || kind == 70 || kind == 66) {
                        srcX = 0;
                        // For these kinds state 2 takes the first cell, and kinds 65 and 70 trim
                        // it by 5 px.
                        srcW = (kind == 66) ? frameWidth : (frameWidth - 5);
                        srcH = frameHeight;
                    }
                    break;
                case 3:
                    srcX = frameWidth * 3 + 2;
                    srcW = frameWidth;
                    srcH = frameHeight;
                    if (kind == 65 || kind == 70 || kind == 66) {
                        srcX = (kind == 66) ? frameWidth : (frameWidth - 5);
                        srcW = (kind == 66) ? frameWidth : (frameWidth - 5);
                    }
                    break;
            }
            // drawOffsetX/Y move only this sheet sprite, not the overlays drawn after it.
            GameCanvas.drawAligned(GameCanvas.objectImages[frameIndex], posX - (pinned ? 0 : GameCanvas.cameraX) + drawOffsetX, posY - (pinned ? 0 : GameCanvas.cameraY) + drawOffsetY, srcX, 0, srcW, srcH, 48, g);
            if (kind == 70 || kind == 65) {
                int effectX = 0;
                int effectY = 0;
                switch (GameCanvas.stageFrames % 3) {
                    case 0:
                        effectX = 0;
                        effectY = 0;
                        break;
                    case 1:
                        effectX = 0;
                        effectY = 0;
                        break;
                    case 2:
                        effectX = 0;
                        effectY = 0;
                        break;
                    default:
                        break;
                }
                // State picks where the animated bossImages effect sits, for example 8 px right
                // and 8 px down in state 2. Other states leave it at the unit's centre.
                if (state == 0) {
                    effectX = -8;
                    effectY = -4;
                } else if (state == 1) {
                    effectX = 6;
                    effectY = -6;
                } else if (state == 2) {
                    effectX = 8;
                    effectY = 8;
                } else if (state == 3) {
                    effectX = -8;
                    effectY = 8;
                }
                GameCanvas.drawImageAligned(GameCanvas.bossImages[GameCanvas.stageFrames % 3], posX - (pinned ? 0 : GameCanvas.cameraX) + effectX, posY - (pinned ? 0 : GameCanvas.cameraY) + effectY, 48, g);
                // For kind 65 in mode 2 the text blinks: it shows while stageFrames % 7 is 0–3,
                // four frames in every seven. The clip is reset first, and state picks the text
                // position.
                if (mode == 2 && kind == 65 && GameCanvas.stageFrames % 7 < 4) {
                    int textX = 0;
                    int textY = 0;
                    g.setClip(0, 0, 240, 320);
                    // 65280 is pure green in 0xRRGGBB form.
                    g.setColor(65280);
                    switch (state) {
                        case 0:
                            textX = -40;
                            textY = -25;
                            break;
                        case 1:
                            textX = -20;
                            textY = -25;
                            break;
                        case 2:
                            textX = -20;
                            textY = 25;
                            break;
                        case 3:
                            textX = -40;
                            textY = 25;
                            break;
                    }
                    g.drawString("命令出发!", posX - (pinned ? 0 : GameCanvas.cameraX) + textX, posY - (pinned ? 0 : GameCanvas.cameraY) + textY, 0);
                }
            }
            // Kind 68 adds a 25 x 25 cell from bossImages[3]. variant picks the column (srcX 78,
            // 0, 25 or 51 for variants 0–3), and state picks the offset. Other variants reuse the
            // sheet rectangle computed above.
            if (kind == 68) {
                offsetX = 0;
                offsetY = 0;
                switch (variant) {
                    case 0:
                        srcX = 78;
                        srcW = 25;
                        srcH = 25;
                        if (state == 0) {
                            offsetX -= 6;
                            offsetY -= 9;
                        } else if (state == 1) {
                            offsetX -= 4;
                            offsetY -= 4;
                        } else if (state == 2) {
                            offsetX += 4;
                            offsetY -= 1;
                        } else if (state == 3) {
                            offsetX -= 10;
                            offsetY -= 3;
                        }
                        break;
                    case 1:
                        srcX = 0;
                        srcW = 25;
                        srcH = 25;
                        if (state == 0) {
                            offsetX = 0;
                            offsetY -= 8;
                        } else if (state == 1) {
                            offsetX += 8;
                            offsetY -= 8;
                        } else if (state == 2) {
                            offsetX += 11;
                            offsetY -= 3;
                        } else if (state == 3) {
                            offsetX -= 4;
                        }
                        break;
                    case 2:
                        srcX = 25;
                        srcW = 25;
                        srcH = 25;
                        if (state == 0) {
                            offsetX = 0;
                            offsetY -= 4;
                        } else if (state == 1) {
                            offsetX += 8;
                            offsetY -= 2;
                        } else if (state == 2) {
                            offsetX += 8;
                            offsetY += 4;
                        } else if (state == 3) {
                            offsetX -= 4;
                            offsetY += 7;
                        }
                        break;
                    case 3:
                        srcX = 51;
                        srcW = 25;
                        srcH = 25;
                        if (state == 0) {
                            offsetX -= 8;
                            offsetY -= 2;
                        } else if (state == 1) {
                            offsetX -= 1;
                            offsetY -= 4;
                        } else if (state == 2) {
                            offsetX -= 1;
                            offsetY += 5;
                        } else if (state == 3) {
                            offsetX -= 12;
                            offsetY += 5;
                        }
                        break;
                }
                GameCanvas.drawAligned(GameCanvas.bossImages[3], posX - (pinned ? 0 : GameCanvas.cameraX) + offsetX, posY - (pinned ? 0 : GameCanvas.cameraY) + offsetY, srcX, 0, srcW, srcH, 48, g);
            }
            // Kind 66 draws its charging overlay at the centre, without the 13 px lift or
            // fallOffset used in drawBody's default branch.
            if (kind == 66 && charging) {
                GameCanvas.drawImageAligned(GameCanvas.fenceFrames[(GameCanvas.stageFrames % 3) + 3], posX - (pinned ? 0 : GameCanvas.cameraX), posY - (pinned ? 0 : GameCanvas.cameraY), 48, g);
            }
        }
    }

    private void moveAlongPath() {
        Object target = null;
        // Makes no move while GameCanvas.isKey12Invalid() returns true.
        if (GameCanvas.isKey12Invalid()) {
            return;
        } else {
            // Each aiState moves step px per call in one direction until stepTarget steps are
            // done, then picks a new direction. When the probe step + 3 px ahead is out of bounds,
            // the unit turns to the opposite direction and stepCount is cleared, so the next call
            // rolls a new target. Example: step 2 at posX 100 probes 105 and moves to 102.
            switch (aiState) {
                case 0:
                    if (stepCount == 0) {
                        stepTarget = GameCanvas.randomRange(6, 20);
                    }
                    if (GameCanvas.isInBounds(posX + step + 3, posY)) {
                        posX += step;
                        stepCount++;
                    } else {
                        stepCount = 0;
                        aiState = 1;
                    }
                    if (stepCount >= stepTarget) {
                        // Clearing both counters makes the next call roll a fresh run length for
                        // the new direction.
                        stepTarget = stepCount = 0;
                        aiState = GameCanvas.randomRange(0, 4);
                    }
                    return;
                case 1:
                    if (stepCount == 0) {
                        stepTarget = GameCanvas.randomRange(6, 20);
                    }
                    if (GameCanvas.isInBounds(posX - step - 3, posY)) {
                        posX -= step;
                        stepCount++;
                    } else {
                        stepCount = 0;
                        aiState = 0;
                    }
                    if (stepCount >= stepTarget) {
                        stepTarget = stepCount = 0;
                        aiState = GameCanvas.randomRange(0, 4);
                    }
                    return;
                case 2:
                    if (stepCount == 0) {
                        stepTarget = GameCanvas.randomRange(6, 20);
                    }
                    if (GameCanvas.isInBounds(posX, posY - step - 3)) {
                        posY -= step;
                        stepCount++;
                    } else {
                        stepCount = 0;
                        aiState = 3;
                    }
                    if (stepCount >= stepTarget) {
                        stepTarget = stepCount = 0;
                        aiState = GameCanvas.randomRange(0, 4);
                    }
                    return;
                case 3:
                    if (stepCount == 0) {
                        stepTarget = GameCanvas.randomRange(6, 20);
                    }
                    if (GameCanvas.isInBounds(posX, posY + step + 3)) {
                        posY += step;
                        stepCount++;
                    } else {
                        stepCount = 0;
                        aiState = 2;
                    }
                    if (stepCount >= stepTarget) {
                        stepCount = 0;
                        stepTarget = 0;
                        aiState = GameCanvas.randomRange(0, 4);
                    }
                    break;
            }
            return;
        }
    }

    private void drawSmallIcon(Graphics g) {
        int iconX = 0;
        int iconY = 0;
        // Kinds 9–12 and 15–18 get a fixed nudge of 7 to 10 px to one side, and other kinds draw
        // at the centre. Example: kind 12 draws 10 px right.
        switch (kind) {
            case 9:
                iconX = 0;
                iconY = 8;
                break;
            case 10:
                iconX = -8;
                iconY = 0;
                break;
            case 11:
                iconX = 0;
                iconY = -8;
                break;
            case 12:
                iconX = 10;
                iconY = 0;
                break;
            case 15:
                iconX = 0;
                iconY = 8;
                break;
            case 16:
                iconX = -7;
                iconY = 0;
                break;
            case 17:
                iconX = 0;
                iconY = -7;
                break;
            case 18:
                iconX = 8;
                iconY = 0;
                break;
        }
        // State 0 shows tileImages[kind], and any other state shows tileImages[6] instead.
        int iconIdx = 6;
        if (state == 0) {
            iconIdx = kind;
        }
        GameCanvas.drawImageAligned(GameCanvas.tileImages[iconIdx], posX - (pinned ? 0 : GameCanvas.cameraX) + iconX, posY - (pinned ? 0 : GameCanvas.cameraY) + iconY, 48, g);
        if (draining) {
            tickCounter++;
            GameCanvas.drawImageAligned(GameCanvas.debrisImages[tickCounter % 5], posX - (pinned ? 0 : GameCanvas.cameraX), posY - (pinned ? 0 : GameCanvas.cameraY), 48, g);
        }
    }

    public final void draw(Graphics g) {
        // Pinned units are moved to a fixed screen spot on every draw: x 210, and y 285 for kind
        // 37 or 290 for other kinds.
        if (pinned) {
            posX = 210;
            posY = 320 - (kind == 37 ? 35 : 30);
        }
        // The kind ranges below do not overlap, so a kind reaches at most one helper. Kinds
        // outside all of them draw only the overlays that follow.
        if (kind <= 20) {
            drawSmallIcon(g);
        }
        if (kind == 99) {
            drawSoldier(g);
        }
        if (kind >= 25 && kind <= 48) {
            drawFront(g);
        }
        if (kind >= 50 && kind <= 73) {
            drawBody(g);
        }
        if (kind == 80) {
            drawBurst(g);
        }
        if (kind == 81) {
            drawDying(g);
        }
        if (kind == 88) {
            drawCarried(g);
        }
        if (kind == 90) {
            drawMarker(g);
        }
        if (kind == 100) {
            drawIcon(g);
        }
        if (kind == 120) {
            drawStatus(g);
        }
        if (kind == 121) {
            drawExplosion(g);
        }
        if (kind == 122) {
            drawShadow(g);
        }
        if (kind == 119) {
            drawBase(g);
        }
        if (showIcon) {
            // Kinds 99 and 62 use bandImagesA; all others use pickupImages. fallOffset raises or lowers
            // the icon.
            GameCanvas.drawImageAligned(kind != 99 && kind != 62 ? GameCanvas.pickupImages[GameCanvas.stageFrames % 3] : GameCanvas.bandImagesA[GameCanvas.stageFrames % 3], posX - (pinned ? 0 : GameCanvas.cameraX), posY - (pinned ? 0 : GameCanvas.cameraY) + fallOffset, 48, g);
        }
        // A flash lasts 6 draws and then turns showIcon on. A pending flash hides the icon, shows
        // frame 3 on even ticks and frame 0 on odd ones, and after 12 draws leaves showIcon off.
        // Both flags and flashTicks are cleared when the sequence ends.
        if (flashing || pendingFlash) {
            flashTicks++;
            int flashImgIdx = 0;
            if (pendingFlash && flashTicks % 2 == 0) {
                flashImgIdx = 3;
            }
            if (flashTicks % 2 != 0 && flashTicks > 2) {
                flashImgIdx = 0;
            }
            if (pendingFlash) {
                showIcon = false;
            }
            if (flashTicks >= (pendingFlash ? 12 : 6)) {
                showIcon = !pendingFlash;
                pendingFlash = flashing = false;
                flashTicks = 0;
            }
            // Unlike the showIcon overlay above, kind 62 uses pickupImages here, and only kind 99
            // uses bandImagesA.
            GameCanvas.drawImageAligned(kind == 99 ? GameCanvas.bandImagesA[flashImgIdx] : GameCanvas.pickupImages[flashImgIdx], posX - (pinned ? 0 : GameCanvas.cameraX), posY - (pinned ? 0 : GameCanvas.cameraY) + fallOffset, 48, g);
        }
        // Advances only on draws where actionPressed is set. The first tick zeroes shakeOffset
        // after adding 2 to it, so the arrow rises 2 px per tick from the captured point and
        // reaches 18 px on tick 10. Frames run 0, then 1, 2, 1 on ticks 2–4, then 2, and shaking
        // stops after tick 10.
        if (shaking && GameCanvas.actionPressed) {
            shakeOffset += 2;
            moveSpeed = 4;
            shakeTicks++;
            if (shakeTicks == 1) {
                shakeStartX = posX;
                shakeStartY = posY;
                shakeOffset = 0;
            }
            int frameIdx = 0;
            if (shakeTicks < 2) {
                frameIdx = 0;
            } else if (shakeTicks < 5) {
                frameIdx = 1 + shakeTicks % 2;
            } else {
                frameIdx = 2;
            }
            if (shakeTicks >= 10) {
                shaking = false;
                shakeTicks = 0;
            }
            GameCanvas.drawImageAligned(GameCanvas.arrowImages[frameIdx], shakeStartX - (pinned ? 0 : GameCanvas.cameraX), shakeStartY - (pinned ? 0 : GameCanvas.cameraY) + fallOffset - shakeOffset, 48, g);
        }
    }

    private void drawStatus(Graphics g) {
        drawAlertBar(g);
    }

    /**
     * Kind 100 draws the decorImages entry chosen by iconIndex, with no animation.
     */
    private void drawIcon(Graphics g) {
        GameCanvas.drawImageAligned(GameCanvas.decorImages[iconIndex], posX - (pinned ? 0 : GameCanvas.cameraX), posY - (pinned ? 0 : GameCanvas.cameraY), 48, g);
    }

    private void drawMarker(Graphics g) {
        posY -= 2;
        // The marker rises 2 px every draw. It shows the left cell of blinkImage, then the right
        // cell, and then stays hidden while still rising.
        if (spriteFrame >= 2) {
            state = 1;
        }
        if (state == 0) {
            if (spriteFrame == 0) {
                GameCanvas.drawAligned(GameCanvas.blinkImage, posX - (pinned ? 0 : GameCanvas.cameraX), posY - (pinned ? 0 : GameCanvas.cameraY), 0, 0, 16, 30, 48, g);
            }
            if (spriteFrame == 1) {
                GameCanvas.drawAligned(GameCanvas.blinkImage, posX - (pinned ? 0 : GameCanvas.cameraX), (posY - (pinned ? 0 : GameCanvas.cameraY)), 16, 0, 16, 30, 48, g);
            }
        }
        spriteFrame++;
    }

    /**
     * Visible on 3 of every 12 frames, while phase % 12 is 9–11. Within those frames, phase % 4 >
     * 1 picks the left cell and otherwise the right. Example: phase 10 gives the left cell, and
     * phase 9 the right.
     */
    private static void drawBlink(Graphics g, int x, int y, int offset) {
        int phase = GameCanvas.stageFrames + offset;
        if (phase % 12 > 8) {
            if (phase % 4 > 1) {
                GameCanvas.drawAligned(GameCanvas.blinkImage, x, y, 0, 0, 16, 30, 48, g);
                return;
            }
            GameCanvas.drawAligned(GameCanvas.blinkImage, x, y, 16, 0, 16, 30, 48, g);
        }
    }

    private void drawCarried(Graphics g) {
        // variant 0 cycles spriteImages 12–15 with stageFrames % 4, and any other variant draws
        // smapImages[0].
        if (variant == 0) {
            GameCanvas.drawImageAligned(GameCanvas.spriteImages[12 + (GameCanvas.stageFrames % 4)], posX - (pinned ? 0 : GameCanvas.cameraX), posY - (pinned ? 0 : GameCanvas.cameraY), 48, g);
            return;
        }
        GameCanvas.drawImageAligned(GameCanvas.smapImages[0], posX - (pinned ? 0 : GameCanvas.cameraX), posY - (pinned ? 0 : GameCanvas.cameraY), 48, g);
    }

    private void drawDying(Graphics g) {
        // With aiState 9 it flickers spriteImages 10 and 11 for 3 draws. Otherwise it shows
        // buttonImages 0–8, one per draw. Then state 1 hides it while spriteFrame keeps counting.
        if (spriteFrame >= 3 && aiState == 9) {
            state = 1;
        }
        if (spriteFrame >= 9) {
            state = 1;
        }
        if (state == 0) {
            GameCanvas.drawImageAligned(aiState == 9 ? GameCanvas.spriteImages[10 + (GameCanvas.stageFrames % 2)] : GameCanvas.buttonImages[spriteFrame], posX - (pinned ? 0 : GameCanvas.cameraX), posY - (pinned ? 0 : GameCanvas.cameraY), 48, g);
        }
        spriteFrame++;
    }

    private void drawBurst(Graphics g) {
        // The debris frame advances every draw, and the blink phase offset is re-rolled with
        // randomRange(0, 2) each time, so blink timing varies between frames.
        tickCounter++;
        GameCanvas.drawImageAligned(GameCanvas.debrisImages[tickCounter % 5], posX - (pinned ? 0 : GameCanvas.cameraX), posY - (pinned ? 0 : GameCanvas.cameraY), 48, g);
        drawBlink(g, posX - (pinned ? 0 : GameCanvas.cameraX), (posY - (pinned ? 0 : GameCanvas.cameraY)) - 24, GameCanvas.randomRange(0, 2));
    }


    private void drawSoldier(Graphics g) {
        if (state == 10) {
            return;
        }
        if (!deploying) {
            // Unless deploying, three orbiting sprites are placed each draw by projectPoint from
            // orbitAngles[lane]. The returned angle is written back, so drawing advances orbit
            // state shared through GameCanvas.
            for (int lane = 0; lane < 3; lane++) {
                int dir = 8;
                int[] projected = GameCanvas.projectPoint(GameCanvas.orbitAngles[lane], posX, posY, 13, 13, !GameCanvas.dialogClosed);
                GameCanvas.orbitPoints[lane][0] = projected[0];
                GameCanvas.orbitPoints[lane][1] = projected[1];
                GameCanvas.orbitAngles[lane] = projected[2];
                // When neither aiming nor aimVisible is set, each orbit sprite jitters one pixel
                // following stageFrames % 8. Otherwise direction index 8 adds no offset.
                if (!GameCanvas.aiming && !GameCanvas.aimVisible) {
                    dir = GameCanvas.stageFrames % 8;
                }
                GameCanvas.drawImageAligned(GameCanvas.spriteImages[8], (GameCanvas.orbitPoints[lane][0] - (pinned ? 0 : GameCanvas.cameraX)) + DIRECTIONS[dir][0], (GameCanvas.orbitPoints[lane][1] - (pinned ? 0 : GameCanvas.cameraY)) + DIRECTIONS[dir][1], 48, g);
            }
        }
        // States 1 and 2 step bodyFrame through frameOrder entries 0–5, one per draw. States 0 and
        // 3 hold frame 0, and other states keep the previous bodyFrame.
        switch (state) {
            case 0:
                bodyFrame = 0;
                break;
            case 1:
            case 2:
                bodyTick++;
                bodyFrame = frameOrder[bodyTick % 6];
                break;
            case 3:
                bodyFrame = 0;
                break;
        }
        if (state != 3) {
            if (!deploying) {
                // The body uses the same jitter rule as the orbit sprites, plus the per-frame
                // offset from frameOffsets.
                GameCanvas.drawImageAligned(GameCanvas.spriteImages[bodyFrame], (posX - (pinned ? 0 : GameCanvas.cameraX)) + frameOffsets[bodyFrame][0] + DIRECTIONS[(!GameCanvas.aiming && !GameCanvas.aimVisible) ? GameCanvas.stageFrames % 8 : 8][0], (posY - (pinned ? 0 : GameCanvas.cameraY)) + frameOffsets[bodyFrame][1] + DIRECTIONS[(!GameCanvas.aiming && !GameCanvas.aimVisible) ? GameCanvas.stageFrames % 8 : 8][1], 48, g);
            } else if (!GameCanvas.waveActive) {

                // Deploy frames advance every third stageFrames. After four steps the unit goes to
                // state 10, which drawSoldier skips. While waveActive is set, the deploy neither
                // draws nor advances.
                GameCanvas.drawImageAligned(GameCanvas.coinFrames[deployTick % 4], posX - (pinned ? 0 : GameCanvas.cameraX) + frameOffsets[bodyFrame][0], posY - (pinned ? 0 : GameCanvas.cameraY) + frameOffsets[bodyFrame][1], 48, g);
                if (GameCanvas.stageFrames % 3 == 0) {
                    deployTick++;
                }
                if (deployTick >= 4) {
                    deploying = false;
                    deployTick = 0;
                    state = 10;
                }
            }
        } else if (state == 3) {
            // State 3 draws the two-frame spriteImages 6/7 effect shifted by fallOffset first, so
            // the still body frame is drawn over it.
            GameCanvas.drawImageAligned(GameCanvas.spriteImages[6 + (GameCanvas.stageFrames % 2)], posX - (pinned ? 0 : GameCanvas.cameraX), (posY - (pinned ? 0 : GameCanvas.cameraY)) + fallOffset, 48, g);
            GameCanvas.drawImageAligned(GameCanvas.spriteImages[bodyFrame], posX - (pinned ? 0 : GameCanvas.cameraX), posY - (pinned ? 0 : GameCanvas.cameraY), 48, g);
            // The extra sprite 25 px below appears only once fallOffset reaches 18.
            if (fallOffset >= 18) {
                GameCanvas.drawImageAligned(GameCanvas.spriteImages[10 + (GameCanvas.stageFrames % 2)], posX - (pinned ? 0 : GameCanvas.cameraX), posY - (pinned ? 0 : GameCanvas.cameraY) + 25, 48, g);
            }
        }
        // The aim overlay stacks three fenceFrames layers: a base, a second layer 10 px higher,
        // and a swaying frame 23 px below posY + fallOffset.
        if (GameCanvas.aimVisible) {
            int aimOffsetY = 0;
            // On level 1 with achievedFlags[44] set, the whole aim overlay is drawn 14 px
            // higher.
            if (GameCanvas.levelIndex == 1 && GameCanvas.achievedFlags[44]) {
                aimOffsetY = -14;
            }
            GameCanvas.drawImageAligned(GameCanvas.fenceFrames[GameCanvas.stageFrames % 3], posX - (pinned ? 0 : GameCanvas.cameraX), (posY - (pinned ? 0 : GameCanvas.cameraY)) + fallOffset + aimOffsetY, 48, g);
            GameCanvas.drawImageAligned(GameCanvas.fenceFrames[(GameCanvas.stageFrames % 3) + 3], posX - (pinned ? 0 : GameCanvas.cameraX), ((posY - (pinned ? 0 : GameCanvas.cameraY)) + fallOffset) - 10 + aimOffsetY, 48, g);
            int fenceIdx = 0;
            int fenceDx = 0;
            // Sway runs left, centre, right, centre (-7, 0, +7, 0) in four-frame steps, 23 px
            // below posY + fallOffset.
            switch (GameCanvas.stageFrames % 4) {
                case 0:
                    fenceIdx = 6;
                    fenceDx = -7;
                    break;
                case 1:
                    fenceIdx = 7;
                    fenceDx = 0;
                    break;
                case 2:
                    fenceIdx = 8;
                    fenceDx = 7;
                    break;
                case 3:
                    fenceIdx = 7;
                    fenceDx = 0;
                    break;
            }
            GameCanvas.drawImageAligned(GameCanvas.fenceFrames[fenceIdx], fenceDx + (posX - (pinned ? 0 : GameCanvas.cameraX)), ((posY - (pinned ? 0 : GameCanvas.cameraY)) + fallOffset) - 10 + aimOffsetY + 33, 48, g);
        }
    }
}
