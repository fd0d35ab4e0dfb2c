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

    public static void choose(Game game, int row) throws Exception {
        for (int i = 0; i < row; i++) {
            game.press(Game.DOWN);
        }
        assertEquals(row, game.getInt("obstacleCount"));
        game.press(Game.FIRE);
        game.frames(5);
    }
}
