/*
 * Moves the player onto the kind-46 unit. STAR opens the bonus mode, one FIRE spins and a second
 * FIRE brakes. The test then waits for the mode to end and expects a payout of 10 or 100 across
 * three counters that does not grow later.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SlotMachineTest {
    /**
     * Summing the three counters shows a payout whichever of them receives it.
     */
    static int stats() {
        return GameCanvas.wood + GameCanvas.water + GameCanvas.metal;
    }

    /** On the kind-46 unit '*' drops the tray; FIRE spins, FIRE brakes, and the reward is paid once. */
    @Test
    public void aSpinPaysOnce() throws Exception {
        Game game = Menu.toMission(1, new int[] {Game.RIGHT});
        Menu.skipScenes(game, 40);
        Unit slot = Menu.find("enemyList", 46);
        assertNotNull(slot);
        GameCanvas.player.posX = slot.posX;
        GameCanvas.player.posY = slot.posY;
        game.frames(3);
        game.press(Game.STAR);
        assertTrue(GameCanvas.bonusMode);
        game.frames(30);
        game.press(Game.FIRE);
        game.frames(10);
        game.press(Game.FIRE);
        // The baseline is read after the brake and before the mode ends, so it excludes the
        // payout.
        int before = stats();
        for (int i = 0; i < 600 && GameCanvas.bonusMode; i++) {
            game.frames(1);
        }
        assertFalse(GameCanvas.bonusMode);
        int paid = stats() - before;
        assertTrue("paid " + paid, paid == 10 || paid == 100);
        // Thirty more frames with an unchanged total show the reward was paid only once.
        game.frames(30);
        assertEquals(before + paid, stats());
    }
}
