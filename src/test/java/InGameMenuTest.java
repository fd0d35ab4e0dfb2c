import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InGameMenuTest {
    /** Start runs mission 1; in play the menu resumes, and its quit, confirmed, leaves for the menu. */
    @Test
    public void resumeAndQuitFromTheInGameMenu() throws Exception {
        Game game = Menu.toMenu();
        Menu.choose(game, 0);
        Menu.readBriefing(game);
        assertEquals(0, Game.get(null, "levelIndex"));
        Menu.skipScenes(game, 20);
        assertEquals(2, GameCanvas.phase);

        game.press(Game.LEFT_SOFT);
        assertEquals(4, GameCanvas.phase);
        game.press(Game.FIRE);
        assertEquals(2, GameCanvas.phase);

        // An interruption in play resumes into the in-game menu.
        game.canvas.hideNotify();
        game.canvas.hideNotify();
        game.press(Game.FIRE);
        assertEquals(4, GameCanvas.phase);

        for (int i = 0; i < 3; i++) {
            game.press(Game.DOWN);
        }
        game.press(Game.FIRE);
        assertEquals(7, GameCanvas.phase);
        game.press(Game.RIGHT_SOFT);
        assertEquals(4, GameCanvas.phase);
        game.press(Game.FIRE);
        game.press(Game.LEFT_SOFT);
        game.waitPhase(0, 5);
    }
}
