import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

/**
 * Brings the game to its main menu. Each test class that plays the game runs in a JVM of its own,
 * since a game canvas's thread runs on after its test.
 */
public final class Menu {
    public static Game toMenu() throws Exception {
        Game game = Game.start();
        game.waitPhase(3, 100);
        game.press(Game.LEFT_SOFT);
        game.waitPhase(0, 5);
        game.press(Game.FIRE);
        assertTrue(game.getBoolean("falling"));
        game.frames(10);
        return game;
    }

    /**
     * Enters mission (0-based) from the mission map, pages through its briefing and returns at
     * the start of play.
     */
    public static Game toMission(int mission, int[] mapKeys) throws Exception {
        Game game = toMenu();
        choose(game, 1);
        game.waitPhase(8, 5);
        game.frames(40);
        for (int i = 0; i < mapKeys.length; i++) {
            game.press(mapKeys[i]);
        }
        assertEquals(mission, GameCanvas.selectedMission);
        game.press(Game.FIRE);
        readBriefing(game);
        return game;
    }

    /** Waits for the briefing after loading and pages through it to play. */
    public static void readBriefing(Game game) throws Exception {
        game.waitPhase(22, 80);
        game.frames(2);
        for (int i = 0; i < 20 && GameCanvas.phase == 22; i++) {
            game.press(Game.DOWN);
        }
        assertEquals(2, GameCanvas.phase);
    }

    /** Plays until no dialogue has shown for quiet frames, skipping each with the left soft key. */
    public static void skipScenes(Game game, int quiet) throws Exception {
        for (int calm = 0, i = 0; calm < quiet && i < 3000; i++) {
            if (!GameCanvas.actionPressed) {
                game.press(Game.LEFT_SOFT);
                calm = 0;
            } else {
                game.frames(1);
                calm++;
            }
        }
    }

    public static void choose(Game game, int row) throws Exception {
        for (int i = 0; i < row; i++) {
            game.press(Game.DOWN);
        }
        assertEquals(row, game.getInt("menuRow"));
        game.press(Game.FIRE);
        game.frames(5);
    }

    /** Sets the script flags 0..n-1, as the dialogues shown up to then leave them. */
    public static void flags(int n) {
        for (int i = 0; i < n; i++) {
            GameCanvas.achievedFlags[i] = true;
        }
    }

    /** Plays until the phase is reached, turning each dialogue with FIRE. */
    public static void playTo(Game game, final int phase, int maxFrames) throws Exception {
        playUntil(game, new BooleanSupplier() {
            public boolean getAsBoolean() {
                return GameCanvas.phase == phase;
            }
        }, maxFrames);
        game.waitPhase(phase, 0);
    }

    /** Plays until done holds, turning each dialogue with FIRE. */
    public static void playUntil(Game game, BooleanSupplier done, int maxFrames) throws Exception {
        for (int i = 0; i < maxFrames && !done.getAsBoolean(); i++) {
            if (GameCanvas.phase == 2 && !GameCanvas.actionPressed) {
                game.press(Game.FIRE);
            } else {
                game.frames(1);
            }
        }
        game.frames(1);
    }

    /** Plays until flag is set and its dialogue is over. */
    public static void playPastFlag(Game game, final int flag) throws Exception {
        playUntil(game, new BooleanSupplier() {
            public boolean getAsBoolean() {
                return GameCanvas.achievedFlags[flag] && GameCanvas.actionPressed;
            }
        }, 2000);
    }

    /** Strikes a unit: it is moved into the middle of the sight cone and FIRE is pressed. */
    public static void strike(Game game, Unit unit) throws Exception {
        unit.posX = (GameCanvas.player.posX + game.getInt("coneX1") + game.getInt("coneX2")) / 3;
        unit.posY = (GameCanvas.player.posY + game.getInt("coneY1") + game.getInt("coneY2")) / 3;
        game.frames(2);
        game.press(Game.FIRE);
    }

    public static Unit find(String list, int kind) throws Exception {
        SpriteList units = (SpriteList) Game.get(null, list);
        for (int i = 0; i < units.size(); i++) {
            if (units.get(i).kind == kind) {
                return units.get(i);
            }
        }
        return null;
    }

    /** Leaves only the given units, in their order, among the active enemies, as the kills before them leave them. */
    public static SpriteList leaveOnlyActive(Unit... kept) throws Exception {
        SpriteList active = (SpriteList) Game.get(null, "activeSprites");
        for (int i = active.size() - 1; i >= 0; i--) {
            if (!Arrays.asList(kept).contains(active.get(i))) {
                active.remove(i);
            }
        }
        return active;
    }

    /** Strikes an active enemy until the active list is down to left entries. */
    public static void strikeDown(Game game, Unit last, SpriteList active, int left) throws Exception {
        for (int i = 0; i < 10 && active.size() > left; i++) {
            strike(game, last);
            game.frames(20);
        }
        assertEquals(left, active.size());
    }

    /**
     * Plays, turning each dialogue with FIRE, until a paint after which done holds, and returns
     * what read gives right after that paint.
     */
    public static int readWhen(Game game, final BooleanSupplier done, final IntSupplier read) throws Exception {
        final int[] value = new int[1];
        final CountDownLatch got = new CountDownLatch(1);
        MicroEmuSupport.afterPaint = new Runnable() {
            public void run() {
                if (got.getCount() > 0 && done.getAsBoolean()) {
                    value[0] = read.getAsInt();
                    got.countDown();
                }
            }
        };
        try {
            playUntil(game, new BooleanSupplier() {
                public boolean getAsBoolean() {
                    return got.getCount() == 0;
                }
            }, 2000);
            assertEquals(0, got.getCount());
        } finally {
            MicroEmuSupport.afterPaint = null;
        }
        return value[0];
    }
}
