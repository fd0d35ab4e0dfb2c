/*
 * Strikes a kind-29 enemy in mission index 2 to start the keypad round, checks a right digit and a
 * wrong one, and then waits for play to resume.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class KeypadTest {
    /**
     * Gives the mission clock in whole seconds, so 1:30 gives 90.
     */
    static int clock() {
        return GameCanvas.timerMinutes * 60 + GameCanvas.timerSeconds;
    }

    static void waitLit(Game game) throws Exception {
        // Polls up to 200 frames for a lit cell; the assertion fails the test if none lights.
        for (int i = 0; i < 200 && !((Boolean) Game.get(null, "cellLit")).booleanValue(); i++) {
            game.frames(1);
        }
        assertTrue(((Boolean) Game.get(null, "cellLit")).booleanValue());
    }

    /** A kind-29 kill starts the round: the lit cell's digit counts, a wrong one costs 2 s. */
    @Test
    public void rightDigitCountsAndWrongDigitCostsTwoSeconds() throws Exception {
        Game game = Menu.toMission(2, new int[] {Game.DOWN});
        Menu.skipScenes(game, 40);
        Unit target = Menu.find("enemyList", 29);
        assertNotNull(target);
        int missionClock = clock();
        for (int i = 0; i < 30 && GameCanvas.phase == 2; i++) {
            // The target goes to the centroid of the player and the two cone corners, which is
            // inside the sight cone. Each of up to 30 tries moves it back there and waits 40
            // frames for the phase to change.
            target.posX = (GameCanvas.player.posX + game.getInt("coneX1") + game.getInt("coneX2")) / 3;
            target.posY = (GameCanvas.player.posY + game.getInt("coneY1") + game.getInt("coneY2")) / 3;
            game.frames(1);
            game.press(Game.FIRE);
            game.frames(40);
        }
        assertEquals(18, GameCanvas.phase);

        for (int i = 0; i < 10 && game.getInt("keypadTicks") < 25; i++) {
            game.press(Game.FIRE);
        }
        waitLit(game);
        int cell = game.getInt("litCell");
        // Cells 0..8 map to keys '1'..'9', so cell 4 takes '5'.
        game.press('1' + cell);
        assertEquals(1, game.getInt("keypadHits"));

        waitLit(game);
        int before = clock();
        // The next cell's key is always wrong; cell 8 wraps around to '1'.
        game.press('1' + (game.getInt("litCell") + 1) % 9);
        assertEquals(1, game.getInt("keypadHits"));
        assertTrue(clock() <= before - 2);

        for (int i = 0; i < 3000 && GameCanvas.phase == 18; i++) {
            game.frames(1);
        }
        assertEquals(2, GameCanvas.phase);
        assertFalse(((Boolean) Game.get(null, "keypadActive")).booleanValue());
        // The mission clock must end within 2 seconds of where it stood before the round began.
        assertTrue(Math.abs(clock() - missionClock) <= 2);
    }
}
