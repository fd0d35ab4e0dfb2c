import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        assertEquals(mission, GameCanvas.bonusLevel);
        game.press(Game.FIRE);
        game.waitPhase(22, 80);
        game.frames(2);
        for (int i = 0; i < 20 && GameCanvas.phase == 22; i++) {
            game.press(Game.DOWN);
        }
        assertEquals(2, GameCanvas.phase);
        return game;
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
        assertEquals(row, game.getInt("obstacleCount"));
        game.press(Game.FIRE);
        game.frames(5);
    }
}
