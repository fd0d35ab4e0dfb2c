/*
 * Plays mission index 0 twice. A knock-out gives result text 10 and unlocks nothing. A later run
 * with achievement 4 set gives result text 1, a score of at least 20000, the boss flag, the unlock
 * of index 1 and the banner. Each run passes the result screen through readResult back to the map.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ResultTest {
    /**
     * Reads the static unlock array through Game.get, so each call sees the current value.
     */
    static boolean unlocked(int mission) throws Exception {
        return ((boolean[]) Game.get(null, "levelUnlocked"))[mission];
    }

    /** Reads the result text with FIRE until the screen moves on to the mission map. */
    static void readResult(Game game) throws Exception {
        // The 400-press cap stops a result screen that never advances from hanging the test. The
        // assertion below then fails instead.
        for (int i = 0; i < 400 && GameCanvas.phase == 20; i++) {
            game.press(Game.FIRE);
        }
        assertEquals(8, GameCanvas.phase);
    }

    /** A knock-out fails mission 1 and unlocks nothing; a clear past the target unlocks mission 2. */
    @Test
    public void onlyAClearPastTheTargetUnlocksTheNextMission() throws Exception {
        Game game = Menu.toMenu();
        Menu.choose(game, 0);
        Menu.readBriefing(game);
        Menu.skipScenes(game, 20);
        // Zero health is the knock-out that ends the first run in failure.
        GameCanvas.player.health = 0;
        game.waitPhase(20, 60);
        assertEquals(10, GameCanvas.resultTextId);
        assertFalse(GameCanvas.finalStage);
        readResult(game);
        assertFalse(unlocked(1));
        assertFalse(GameCanvas.isBossFight);

        game.frames(40);
        ((boolean[]) Game.get(null, "levelUnlocked"))[1] = false;
        // The unlock was reset just above, so the later check passes only if this second run sets
        // it. FIRE on the map starts the mission again.
        game.press(Game.FIRE);
        Menu.readBriefing(game);
        Menu.skipScenes(game, 20);
        // Setting achievement 4 directly makes the run end as a clear without playing to it.
        GameCanvas.achieved[4] = true;
        game.waitPhase(20, 5);
        assertEquals(1, GameCanvas.resultTextId);
        assertTrue(GameCanvas.finalStage);
        readResult(game);
        assertTrue(GameCanvas.totalScore >= 20000);
        assertTrue(GameCanvas.isBossFight);
        assertTrue(unlocked(1));
        assertTrue(Game.get(null, "bannerVisible").equals(Boolean.TRUE));
    }
}
