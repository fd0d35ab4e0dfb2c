/*
 * Raises aimVisible to catch the player in mission index 2, then checks that only switching
 * between LEFT and RIGHT builds escapeProgress.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GrabTest {
    /** Caught by a beam, holding one key does not count; alternating LEFT and RIGHT frees the player. */
    @Test
    public void alternatingKeysFreeAGrab() throws Exception {
        Game game = Menu.toMission(2, new int[] {Game.DOWN});
        Menu.skipScenes(game, 40);
        GameCanvas.aimVisible = true;
        int health = GameCanvas.player.health;
        // The first press counts 2 and costs health; the rest of the 6-frame hold adds nothing.
        game.hold(Game.LEFT, 6);
        assertEquals(2, GameCanvas.escapeProgress);
        assertTrue(GameCanvas.player.health < health);
        // Eight switches of 2 each take the count from 2 to 18; one more switch frees the player
        // and sets the count back to 0.
        for (int i = 0; i < 4; i++) {
            game.hold(Game.RIGHT, 2);
            game.hold(Game.LEFT, 2);
        }
        assertEquals(18, GameCanvas.escapeProgress);
        assertTrue(GameCanvas.aimVisible);
        game.hold(Game.RIGHT, 2);
        assertFalse(GameCanvas.aimVisible);
        assertEquals(0, GameCanvas.escapeProgress);
    }
}
