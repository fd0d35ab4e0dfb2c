import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game screen and loop. Almost all game state is static and shared by every instance of this
 * canvas.
 */
public final class GameCanvas extends Canvas implements Runnable
{
	
	private Graphics	graphics;

	public static final byte[][]	levelData;

	public static int				animTick2;

	public static int				coinCount;
	public static int				elapsedTicks	= 0;
	public static Random		random;

	private static SpriteList	barrageList;
	private static SpriteList	enemyList;
	private static SpriteList	blockList;
	private static SpriteList	hazardList;
	private static SpriteList	blockList2;
	private static SpriteList	activeSprites;
	private static SpriteList	dropList;
	public static int				cameraX2;
	public static int				cameraY2;

	public static int				frameCount3;

	public static int				lives;

	public static int				ammoCount;

	public static int				lapCount;

	public static boolean		cleared;

	public static int				timer;

	public static int				level;

	public int						ballVelX;

	public int						ballVelY;

	public static int				maxDifficulty;


	public static boolean		boosting;

	public static String			message;

	public static byte			facing;

	public static boolean		inputLocked;

	public static int				coins;

	public static int				counter;

	public static int				hitCount;

	public static int				comboCount;

	public static int				defenseStat;

	public static int				bannerY;

	private static boolean		isBossFightOn;

	private static boolean		hasSpecialAction;

	private boolean				heroHitFlag;

	public static boolean		aimVisible;

	public static boolean		exitReached;

	public static int				camTargetX;

	public static int				camTargetY;

	private static int			targetX;

	private static int			targetY;

	private boolean				bossSpawned;

	public static boolean		bonusUnlocked;

	public static int				combo;
	public static boolean		attacking;

	public static final byte[]	fxHeader;
	public static final byte[]	fxTrailer;
	

	public static int				aimX;

	public static int				aimY;

	public static boolean		aiming;

	public static int				deltaX;

	public static int				aimTicks;

	public static boolean		dialogClosed;

	public static int				bossFallTicks;

	private static int			bossIntroTick;

	private static int			bossBarX;

	public static Unit			boss;

	private static boolean		bossDefeated2;

	private static boolean		bossHitFlash;

	private static int			bossBarY;

	private static int			bossFlashTick;

	private static int			bossBaseY;

	public static byte			tileSize;

	public static int				mapWidth;

	public static int				bandPosB;

	public static int				viewWidth;

	public static int				viewHeight;

	public static byte[]			bandDataA;

	public static byte[]			bandDataB;

	public static byte[]			bandDataC;

	public static byte[]			bandDataD;

	public static int				tileOffsetX;

	public static int				tileOffsetY;

	public static Image[]		bandImagesA;

	public static Image[]		bandImagesB;

	public static Image[]		tileImages;

	public static Image[]		spriteImages;

	public static Image[]		backgroundImages;

	public static Image[]		bandImagesF;

	public static Image[]		bandImagesG;

	public static Image[]		uiImages;

	public static Image[]		bandImagesI;

	public static byte			bandCountA;

	public static boolean[]		bandFlagsA;

	public static byte			bandCountB;

	public static boolean[]		bandFlagsB;

	public static byte			bandCountC;

	public static boolean[]		bandFlagsC;

	public static Image[]		bossImages;

	public static Image[]		debrisImages;

	public static Image[]		buttonImages;

	public static Image[]		shieldImages;

	public static Image[]		bombImages;

	public static Image[]		otherImages26;

	public static Image[]		barrelFrames;

	public static Image			image10;

	public static Image[]		smapImages;

	public static Image[]		decorImages;

	public static Image[]		fenceFrames;

	public static Image[]		extraTileImages;

	public static byte			doorCount;

	public static byte			blockCount;

	public static Image[]		pickupImages;

	public static Image[]		arrowImages;

	public static Image[]		coinFrames;

	public static Image[]		gemFrames;

	public static Image[]		crateFrames;

	public static Image[]		iconFrames;

	public static Image			circleImage;

	public static Image[]		cheImages;

	public static boolean		cameraFollow;

	public static Image[]		animFrames2;

	public static Image[]		optionImages;

	public static Unit			player;

	private int					auxValue;

	private void updateShot()
	{
		// Each unlock spends at most one combo point on one burst. The flag is cleared whether or
		// not a burst happened.
		if(!bonusUnlocked)
		{
			return;
		}
		if(combo<=0)
		{
			combo = 0;
			bonusUnlocked=false;
			return;
		}
		spawnBurst(player.posX, player.posY, 12, 0, 0, 0);
		--combo;
		bonusUnlocked = false;
	}

	private void moveHero(int destX, int destY)
	{
		if(aimVisible)
		{
			// The 8-frame shake pattern is -1, -1, +1, +1, -2, -2, +2, +2, which adds up to zero,
			// so the player returns to the same x every 8 frames.
			switch(frameCount3 % 8)
			{
			    case 0:
                    player.posX--;
                    break;
			    case 1:
                    player.posX--;
                    break;
			    case 2:
                    player.posX++;
                    break;
			    case 3:
                    player.posX++;
                    break;
			    case 4:
                    player.posX -= 2;
                    break;
			    case 5:
                    player.posX -= 2;
                    break;
			    case 6:
                    player.posX += 2;
                    break;
			    case 7:
                    player.posX += 2;
                    break;
			}
			
		}
		if(dialogClosed)
		{
			return;
		}
		if(aiming && player!=null)
		{
			if(hasSpecialAction)
			{
				heroHitFlag = true;
			}
			if(exitReached)
			{
				aimX = player.posX;
				aimY = player.posY + 24;
			}
			// The player counts as arrived when within 2 px of the target on both axes, or at any
			// time while aimVisible is set. Y is compared with a 24 px offset, matching the +24
			// used for aimY above. Arrival only takes effect when bodyFrame is 0.
			if((abs(player.posX - destX) <= 2 && abs(destY - player.posY - 24) <= 2 || aimVisible)
					&& player.bodyFrame == 0)
			{
				aimTicks = 0;
				if(player.state!=10)
				{
					player.state = 0;
				}
				aiming = false;
				if(exitReached)
				{
					dialogClosed = true;
				}
			}
			// X and Y are stepped and collision-checked separately, so a blocked axis still lets
			// the player slide along the other. aimTicks is reused here as the Y step.
			deltaX = getMoveStep(player.posX, destX, 0,cameraFollow? fxTrailer:fxHeader);
			aimTicks = getMoveStep(player.posY, destY, 24,cameraFollow? fxTrailer:fxHeader);
			if(canMove(player.posX, player.posY, deltaX, 0))
			{
				player.posX += deltaX;
			} else if(player.bodyFrame == 0)
			{
				aimTicks = 0;
				if(player.state!=10)
				{
					player.state = 0;
				}
				aiming = false;
				if(exitReached)
				{
					dialogClosed = true;
				}
			}
			if(canMove(player.posX, player.posY, 0, aimTicks))
			{
				player.posY += aimTicks;
			} else if(player.bodyFrame == 0)
			{
				aimTicks = 0;
				player.state = 0;
				aiming = false;
				if(exitReached)
				{
					dialogClosed = true;
				}
			}
			// State ends as 1 whenever aiming was set on entry, replacing any state written by the
			// arrival branches above.
			player.state = 1;
		} else
		{
			if(player.state!=10)
			{
				player.state = 0;
			}
			player.bodyTick = 0;
		}
	}

	// Picks a signed step from the speed table: the farther from the target, the larger the step.
	private static int getMoveStep(int current, int target,int offset, byte[] steps)
	{
		int result=0;
		if(abs(current - target+offset) > 95)
		{
			result= current - target+offset > 0 ? -steps[0] : steps[0];
		}else if(abs(current - target+offset) > 45)
		{
			result= current - target+offset > 0 ? -steps[1] : steps[1];
		}else if(abs(current - target+offset) > 24)
		{
			result= current - target+offset > 0 ? -steps[2] : steps[2];
		}else if(abs(current - target+offset) > 8)
		{
			result= current - target+offset > 0 ? -steps[3] : steps[3];
		}
		else if(abs(current - target+offset) == 0)
		{
			result= current - target+offset > 0 ? -steps[5] : steps[5];
		}
		else
		{
			result= current - target+offset > 0 ? -steps[4] : steps[4];
		}
		return result;
	}

	private boolean hasItem(int item)
	{
		boolean pressed=false;
		// Item types 4 to 7 each map to one key bit mask. Any other type never counts as pressed.
		if(item==7&&isKeyPressed(32))
		{
			pressed=true;
		}else if(item==6&&isKeyPressed(1024))
		{
			pressed=true;
		}else if(item==5&&isKeyPressed(1))
		{
			pressed=true;
		}else if(item==4&&isKeyPressed(2048))
		{
			pressed=true;
		}
		
		return pressed;

	}

	/**
	 * The item starts at x 250, just off the right edge of the 240 px screen. Its state is both
	 * its type and its leftward speed in updateBattle.
	 */
	private static void spawnItem(int type)
	{
		Unit u=new Unit();
		u.place(105, 0, 0);
		u.posX=250;
		u.posY=21;
		u.state=type;
		dropList.add(u);
	}
	
	private void updateBattle()
	{
		if(!dialogClosed)
		{
			isBossFightOn = false;
			return;
		}
		bossSpawned = true;
		// The first tick of a fight resets the bar, the item queue and the player's lift, so a new
		// fight never carries items over from an earlier one.
		if(bossIntroTick == 0)
		{
			bossBaseY = 280;
			bossBarY = 260;
			bossBarX = -177;
			dropList.clear();
			bossFallTicks = 0;
			player.lift = 0;
		}
		++bossIntroTick;
		// Key 4096 ends the fight the same way a defeated boss does.
		if(isKeyPressed(4096))
        {
            bossDefeated2 = true;
            dialogClosed = false;
            bossIntroTick = 0;
            exitReached = false;
            aiming = true;
            bannerY += 5;
        }

		if(boss.range > 0)
		{
			if(bossIntroTick % 20 == 0)
			{
				spawnItem(randomRange(4, 3));
			}
		} else
		{
			bossDefeated2 = true;
			dialogClosed = false;
			bossIntroTick = 0;
			exitReached = false;
			aiming = true;
			bannerY += 5;
		}
		if(boss.state != -1 && boss.range > 0)
		{
			// The bar starts at -177 and slides in 29 px per frame. After 7 frames it reaches 26,
			// which is clamped to 0.
			bossBarX += 29;
			if(bossBarX >= 0)
			{
				bossBarX = 0;
			}
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(0);
			graphics.fillRect(bossBarX + 10, 16, uiImages[1].getWidth() - 10, uiImages[1].getHeight());
			if(bossBarX >= 0)
			{
				bossBarX = 0;
				if(dropList.size() != 0)
				{
					for(int k2 = 0; k2 < dropList.size(); ++k2)
					{
						Unit u = dropList.get(k2);
						if(u.posX > -10)
						{
							// Type 7 items move 8 px per frame. Other types move their type value
							// in px.
							u.posX -= u.state == 7 ? 8 : u.state;
						} else
						{
							dropList.remove(k2);
						}
						if(frameCount3 % 6 > 2)
						{
							drawImageAligned(uiImages[u.state], u.posX, u.posY, 5, graphics);
						} else
						{
							drawImageAligned(crateFrames[level == 2 ? 7 : u.state - 4], u.posX, u.posY, 5, graphics);
						}
						// An item can only be collected while it lies in the 0 to 24 px window at
						// the left edge.
						if(u.posX >= 0 && u.posX <= 24 && hasItem(u.state))
						{
							bossHitFlash = true;
							if(u.state == 4)
							{
								hitCount += 10;
								// Each collected item adds 10 to its stat, capped at 359, 114 or
								// 260 depending on type. Every hit also takes 10 from boss.range.
								if(hitCount >= 359)
								{
									hitCount = 359;
								}
								bannerY += 2;
								boss.range -= 10;
							} else if(u.state == 5)
							{
								comboCount += 10;
								if(comboCount >= 114)
								{
									comboCount = 114;
								}
								bannerY += 2;
								boss.range -= 10;
							} else
							{
								defenseStat += 10;
								if(defenseStat >= 260)
								{
									defenseStat = 260;
								}
								bannerY += 2;
								boss.range -= 10;
							}
							if(boss.range <= 0)
							{
								boss.state = 1;
								boss.spawning = false;
								spawnGlow(boss.posX, boss.posY - 6, 0);
							} else if(boss.range <= 20)
							{
								boss.spawning = true;
							}
							// A type 7 item also starts an attack on a target within 90 px on both
							// axes. Every match overwrites the target, so the last match wins, and
							// blocks are checked after hazards.
							if(u.state == 7)
							{
								if(hazardList.size() != 0)
								{
									for(int i3 = 0; i3 < hazardList.size(); ++i3)
									{
										Unit a = hazardList.get(i3);
										if(!a.spawning && abs(a.posX - player.posX) < 90
												&& abs(a.posY - player.posY) < 90)
										{
											attacking = true;
											camTargetX = player.posX;
											camTargetY = player.posY;
											targetX = a.posX;
											targetY = a.posY;
										}
									}
								}
								if(blockList.size() != 0)
								{
									for(int i3 = 0; i3 < blockList.size(); ++i3)
									{
										Unit a = blockList.get(i3);
										if(a.kind == 68 && !a.spawning
												&& abs(a.posX - player.posX) < 90
												&& abs(a.posY - player.posY) < 90)
										{
											attacking = true;
											camTargetX = player.posX;
											camTargetY = player.posY;
											targetX = a.posX;
											targetY = a.posY;
										}
									}
								}
							}
							dropList.remove(k2);
						}
					}
				}
			}
			drawImageAligned(uiImages[1], bossBarX, 16, 5, graphics);
			if(bossHitFlash)
			{
				bossFlashTick++;
				if(bossFlashTick >= 17)
				{
					bossFlashTick = 0;
					bossHitFlash = false;
				}
			}
			// Three copies of uiImages[3] are drawn 17 px apart and shifted up by the flash tick,
			// which wraps at 17.
			int flash = bossFlashTick % 17;
			drawImageAligned(uiImages[3],240 - uiImages[3].getWidth() - 3, bossBaseY - flash, 5, graphics);
			

			drawImageAligned(uiImages[3], 240 - uiImages[3].getWidth() - 3, bossBaseY - flash+17, 5, graphics);
			drawImageAligned(uiImages[3], 240 - uiImages[3].getWidth() - 3, bossBaseY - flash+17+17, 5, graphics);

			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(32, 50, 9);
			graphics.fillRect(240 - uiImages[3].getWidth() - 3, bossBaseY - 17, uiImages[3].getWidth(), uiImages[3].getHeight());
			
		
			drawImageAligned(uiImages[2], 240 - uiImages[2].getWidth(), 320 - uiImages[2].getHeight(), 5, graphics);

			drawImageAligned(uiImages[bossIntroTick % 2 == 0 ? 16 : 17], 202,
					bossBarY, 5, graphics);
			return;
		}
		// Only reached when the boss is finished. While the fight continues, the method returns
		// above and leaves isBossFightOn unchanged.
		isBossFightOn = false;
	}

	private static void updateFall()
	{
		if(!dialogClosed)
		{
			return;
		}
		++bossFallTicks;
		if(player.state!=10)
		{
			player.state = 3;
		}
		// The player sinks 1 px per tick for the first 6 ticks. From tick 11 lift grows by 2 per
		// tick and hits the cap of 18 at tick 19.
		if(bossFallTicks <= 6)
		{
			++player.posY;
		}
		if(bossFallTicks > 10)
		{
			player.lift += 2;
		}
		if(player.lift >= 18)
		{
			player.lift = 18;
		}
	}

	private static boolean isOnScreen(int x, int y, int width, int height)
    {
        boolean visible = true;

        // The visible area is 240 by 300 px from the camera. An object still counts as visible
        // while any part of its size overlaps either edge.
        if(x + width < cameraX2 || x > cameraX2 + 240 + width || y + height < cameraY2 || y > 300 + cameraY2 + height)
        {
            visible = false;
        }

        return visible;
    }
	

	private void loadMapData(String name)
	{
		try
		{
			// The file layout is two header bytes (row length, then row count) followed by four
			// layers A, B, C and D. Each layer holds width times height bytes, one per cell.
			DataInputStream in = new DataInputStream(openResource(getClass(), name));
			mapWidth = in.readByte();
			bandPosB = in.readByte();
			bandDataA = new byte[mapWidth * bandPosB];
			bandDataB = new byte[mapWidth * bandPosB];
			bandDataC = new byte[mapWidth * bandPosB];
			bandDataD = new byte[mapWidth * bandPosB];
			for(int k = 0; k < bandDataA.length; ++k)
			{
				bandDataA[k] = in.readByte();
			}
			for(int j1 = 0; j1 < bandDataB.length; ++j1)
			{
				bandDataB[j1] = in.readByte();
			}
			for(int i1 = 0; i1 < bandDataC.length; ++i1)
			{
				bandDataC[i1] = in.readByte();
			}
			for(int j1 = 0; j1 < bandDataD.length; ++j1)
			{
				bandDataD[j1] = in.readByte();
			}
		} catch(Exception e)
		{
			e.printStackTrace();
		}
		// Example: with tileSize 16, mapWidth 10 and bandPosB 8, tileOffsetX is 128 and both view
		// sizes are 128 + 160 = 288.
		tileOffsetX = tileSize * bandPosB;
		tileOffsetY = tileSize;
		viewWidth = tileSize * bandPosB + tileSize * mapWidth;
		viewHeight = tileSize * bandPosB + tileSize * mapWidth;
	}

	private static void loadTileImages()
	{
		tileImages = new Image[bandCountA];
		for(int k = 0; k < bandCountA; ++k)
		{
			// Tile 6 is always loaded whether or not the map uses it, so bandFlagsA needs at least
			// 7 entries.
			bandFlagsA[6] = true;
			// Only tiles flagged by markTileTypes are loaded, so that method must run first.
			// Unflagged slots stay null.
			if(bandFlagsA[k])
			{
				tileImages[k] = loadImage(new StringBuffer().append("/map/tile/").append(Integer.toString(k))
						.append(".png").toString());
			}
		}

		extraTileImages = new Image[5];
		for(int l = 0; l < 5; ++l)
		{
			extraTileImages[l] = loadImage(new StringBuffer().append("/map/tile/").append(Integer.toString(111 + l))
					.append(".png").toString());
		}
		backgroundImages = new Image[bandCountB];
		for(int i1 = 0; i1 < bandCountB; ++i1)
		{
			if(bandFlagsB[i1])
			{
				backgroundImages[i1] = loadImage(new StringBuffer().append("/map/room/").append(Integer.toString(i1))
						.append("_0.png").toString());
			}
		}
		bandImagesF = new Image[bandCountB];
		for(int j1 = 0; j1 < bandCountB; ++j1)
		{
			if(bandFlagsB[j1])
			{
				bandImagesF[j1] = loadImage(new StringBuffer().append("/map/room/").append(Integer.toString(j1))
						.append("_1.png").toString());
			}
		}
		bandImagesG = new Image[bandCountC];
		for(int k1 = 0; k1 < bandCountC; ++k1)
		{
			bandImagesG[k1] = loadImage(new StringBuffer().append("/map/other/").append(Integer.toString(k1))
					.append(".png").toString());
		}
		shieldImages = new Image[4];
		for(int l1 = 0; l1 < 4; ++l1)
		{
			shieldImages[l1] = loadImage(new StringBuffer().append("/map/other/12_").append(Integer.toString(l1))
					.append(".png").toString());
		}
		bombImages = new Image[4];
		for(int i2 = 0; i2 < 4; ++i2)
		{
			bombImages[i2] = loadImage(new StringBuffer().append("/map/other/11_").append(Integer.toString(i2))
					.append(".png").toString());
		}
		spriteImages = new Image[16];
		for(int j2 = 0; j2 < 16; ++j2)
		{
			spriteImages[j2] = loadImage(new StringBuffer().append("/tornado/").append(Integer.toString(j2))
					.append(".png").toString());
		}
		fenceFrames = new Image[9];
		for(int i3 = 0; i3 < 9; ++i3)
		{
			fenceFrames[i3] = loadImage(new StringBuffer().append("/tornado/l_").append(Integer.toString(i3))
					.append(".png").toString());
		}
		bossImages = new Image[4];
		for(int j3 = 0; j3 < 4; ++j3)
		{
			bossImages[j3] = loadImage(new StringBuffer().append("/map/other/").append(Integer.toString(j3 + 22))
					.append(".png").toString());
		}
		image10 = loadImage(new StringBuffer().append("/map/other/").append(Integer.toString(10)).append(".png")
				.toString());
		otherImages26 = new Image[8];
		for(int k3 = 0; k3 < 8; ++k3)
		{
			otherImages26[k3] = loadImage(new StringBuffer().append("/map/other/").append(Integer.toString(k3 + 26))
					.append(".png").toString());
		}
		debrisImages = new Image[5];
		for(int l3 = 0; l3 < 5; ++l3)
		{
			debrisImages[l3] = loadImage(new StringBuffer().append("/ui/f")
					.append(Integer.toString(l3 + 1)).append(".png").toString());
		}
		buttonImages = new Image[9];
		for(int i4 = 0; i4 < 9; ++i4)
		{
			buttonImages[i4] = loadImage(new StringBuffer().append("/ui/b").append(Integer.toString(i4 + 1))
					.append(".png").toString());
		}
		decorImages = new Image[8];
		for(int j4 = 0; j4 < 8; ++j4)
		{
			decorImages[j4] = loadImage(new StringBuffer().append("/map/other/d_").append(Integer.toString(j4))
					.append(".png").toString());
		}
		coinFrames = new Image[4];
		for(int k4 = 0; k4 < 4; ++k4)
		{
			coinFrames[k4] = loadImage(new StringBuffer().append("/tornado/s").append(Integer.toString(k4))
					.append(".png").toString());
		}
		// Level-specific frame sets are set to null on other levels. Code drawing them has to
		// check the level or test for null.
		if(level == 5)
		{
			barrelFrames = new Image[8];
			for(int l4 = 0; l4 < 8; ++l4)
			{
				barrelFrames[l4] = loadImage(new StringBuffer().append("/map/other/p_")
						.append(Integer.toString(l4 + 26)).append(".png").toString());
			}
		} else
		{
			barrelFrames = null;
		}
		if(level == 3)
		{
			cheImages = new Image[8];
			for(int i5 = 0; i5 < 8; ++i5)
			{
				cheImages[i5] = loadImage(new StringBuffer().append("/map/other/che")
						.append(Integer.toString(i5)).append(".png").toString());
			}
		} else
		{
			cheImages = null;
		}
		if(level >= 3)
		{
			bandImagesA = new Image[4];
			for(int j5 = 0; j5 < 4; ++j5)
			{
				bandImagesA[j5] = loadImage(new StringBuffer().append("/tornado/dz")
						.append(Integer.toString(j5)).append(".png").toString());
			}
		} else
		{
			bandImagesA = null;
		}
		if(level == 6)
		{
			pickupImages = new Image[4];
			for(int k5 = 0; k5 < 4; ++k5)
			{
				pickupImages[k5] = loadImage(new StringBuffer().append("/tornado/xz")
						.append(Integer.toString(k5)).append(".png").toString());
			}
		} else
		{
			pickupImages = null;
		}
		if(level == 0)
		{
			gemFrames = new Image[4];
			for(int l5 = 0; l5 < 4; ++l5)
			{
				gemFrames[l5] = loadImage(new StringBuffer().append("/tornado/j")
						.append(Integer.toString(l5)).append(".png").toString());
			}
		} else
		{
			gemFrames = null;
		}
	}

	private static void markTileTypes()
	{
		// Layer A values up to 8, and 21 to 23, are tile indices. Layer B values 9 to 24 are also
		// tiles, and 25 to 48 map to rooms 0 to 23. Layer C values 50 to 71 map to other images 0
		// to 21. The flag arrays must be large enough for these indices.
		for(int k = 0; k < bandDataA.length; ++k)
		{
			if(bandDataA[k] <= 8)
			{
				bandFlagsA[bandDataA[k]] = true;
			}
			if(bandDataA[k] == 21 || bandDataA[k] == 22 || bandDataA[k] == 23)
			{
				bandFlagsA[bandDataA[k]] = true;
			}
		}
		for(int l = 0; l < bandDataB.length; ++l)
		{
			if(bandDataB[l] > 8 && bandDataB[l] <= 24)
			{
				bandFlagsA[bandDataB[l]] = true;
			}
			if(bandDataB[l] >= 25 && bandDataB[l] <= 48)
			{
				bandFlagsB[bandDataB[l] - 25] = true;
			}
		}
		for(int i1 = 0; i1 < bandDataC.length; ++i1)
		{
			if(bandDataC[i1] >= 50 && bandDataC[i1] <= 71)
			{
				bandFlagsC[bandDataC[i1] - 50] = true;
			}
		}
	}

	private static void loadUiImages()
	{
		uiImages = new Image[20];
		for(int k = 0; k < 20; ++k)
		{
			uiImages[k] = loadImage(new StringBuffer().append("/ui/").append(Integer.toString(k)).append(".png")
					.toString());
		}
		circleImage = loadImage("/ui/cir.png");
		bandImagesI = new Image[4];
		for(int l = 0; l < 4; ++l)
		{
			bandImagesI[l] = loadImage(new StringBuffer().append("/ui/e").append(Integer.toString(l))
					.append(".png").toString());
		}
		crateFrames = new Image[9];
		for(int i1 = 0; i1 < 9; ++i1)
		{
			crateFrames[i1] = loadImage(new StringBuffer().append("/ui/t").append(Integer.toString(i1))
					.append(".png").toString());
		}
		bandImagesB = new Image[7];
		for(int j1 = 0; j1 < 7; ++j1)
		{
			bandImagesB[j1] = loadImage(new StringBuffer().append("/ui/l").append(Integer.toString(j1))
					.append(".png").toString());
		}
		arrowImages = new Image[3];
		for(int k1 = 0; k1 < 3; ++k1)
		{
			arrowImages[k1] = loadImage(new StringBuffer().append("/ui/a").append(Integer.toString(k1))
					.append(".png").toString());
		}
		iconFrames = new Image[6];
		for(int l1 = 0; l1 < 6; ++l1)
		{
			iconFrames[l1] = loadImage(new StringBuffer().append("/ui/y").append(Integer.toString(l1))
					.append(".png").toString());
		}
		smapImages = new Image[22];
		for(int i2 = 0; i2 < 22; ++i2)
		{
			smapImages[i2] = loadImage(new StringBuffer().append("/smap/").append(Integer.toString(i2))
					.append(".png").toString());
		}
		animFrames2 = new Image[12];
		for(int j2 = 0; j2 < 12; ++j2)
		{
			animFrames2[j2] = loadImage(new StringBuffer().append("/ui/r").append(Integer.toString(j2))
					.append(".png").toString());
		}
		optionImages = new Image[9];
		for(int k2 = 0; k2 < 9; ++k2)
		{
			optionImages[k2] = loadImage(new StringBuffer().append("/ui/ui").append(Integer.toString(k2))
					.append(".png").toString());
		}
	}

	private void spawnMapObjects()
	{
		for(int k = 0; k < bandDataA.length; ++k)
		{
			// Cells are stored row by row, so the column is k % mapWidth and the row is k /
			// mapWidth.
			int mx = k % mapWidth;
			int mz = k / mapWidth;
			if(bandDataA[k] <= 8
					&& (bandDataA[k] == 3 || bandDataA[k] == 4 || bandDataA[k] == 5))
			{
				addCellSprite(bandDataA[k], mx, mz, barrageList);
			}
		}
		for(int l = 0; l < bandDataB.length; ++l)
		{
			int mx = l % mapWidth;
			int mz = l / mapWidth;
			if(bandDataB[l] >= 25 && bandDataB[l] <= 48)
			{
				if(bandDataB[l] == 37)
				{
					// Doors take consecutive ids starting from whatever doorCount holds on entry.
					spawnEffect(bandDataB[l], mx, mz, doorCount);
					++doorCount;
				}
				else
				{
					addCellSprite(bandDataB[l], mx, mz, enemyList);
				}
			}
		}
		for(int i1 = 0; i1 < bandDataC.length; ++i1)
		{
			int mx = i1 % mapWidth;
			int mz = i1 / mapWidth;
			if(bandDataC[i1] == 99)
			{
				initCursor(mx, mz);
			}
			// Layer C values outside 50 to 71 spawn nothing, apart from 99, which only places the
			// cursor.
			if(bandDataC[i1] < 50 || bandDataC[i1] > 71)
			{
				continue;
			}
			if(bandDataC[i1] == 50)
			{
				spawnTripleAlt(mx, mz);
			}
			else if(bandDataC[i1] == 51)
			{
				spawnTriple(mx, mz);
			}
			else
			{
				// Values 53, 64, 65 and 70 go to the hazard list, and 61 and 62 become numbered
				// blocks. Every other value from 52 to 71 goes to the block list.
				if(bandDataC[i1] != 53 && bandDataC[i1] != 64 && bandDataC[i1] != 65
						&& bandDataC[i1] != 70)
				{
					if(bandDataC[i1] == 61 || bandDataC[i1] == 62)
					{
						addBlock(mx, mz, blockCount);
						++blockCount;
					}
					else
					{
						addCellSprite(bandDataC[i1], mx, mz, blockList);
					}
				}
				else
				{
					addCellSprite(bandDataC[i1], mx, mz, hazardList);
				}
			}
		}
	}

	// Blocks on the map border face inward and are shifted by 10 pixels.
	private static void addBlock(int col, int row, int id)
	{
		Unit u = new Unit();
		u.place(89, col, row);
		// The checks run in order, so a corner cell ends up with the state of the last matching
		// check.
		if(col == 0)
		{
			u.state = 2;
			u.posX -= 10;
		}
		if(col % mapWidth == mapWidth - 1)
		{
			u.state = 0;
			u.posX += 10;
		}
		if(row == 0)
		{
			u.state = 3;
			u.posX -= 10;
		}
		if(row % mapWidth == mapWidth - 1)
		{
			u.state = 1;
			u.posX += 10;
		}
		// The cell and the id are kept on the unit so the block can be matched back to its map
		// position.
		u.idleCount = col;
		u.lastTick = row;
		u.extra = id;
		blockList2.add(u);
		// On level 4, blocks are also added to the active sprite list.
		if(level == 4)
		{
			activeSprites.add(u);
		}
	}
}
