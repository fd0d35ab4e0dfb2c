/*
 * Drives mission 7 to its end. One unit is left active, flag 177 and the first two achievements
 * are set, and the unit is struck down until the result screen shows. FIRE is then pressed through
 * phase 24 while three conditions are watched, and the test expects the game to return to phase 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;
import org.junit.Test;

public class Mission7Test {
    /** With only the kind-43 unit left and nearly drained, its fall clears mission 7; the ending follows. */
    @Test
    public void lastStrikeClearsTheMissionAndTheEndingReturnsToTheMenu() throws Exception {
        Game game = Menu.toMission(6, new int[] {Game.LEFT, Game.RIGHT});
        Menu.skipScenes(game, 40);
        Unit last = Menu.find("enemyList", 43);
        SpriteList active = Menu.leaveOnlyActive(last);
        Menu.flags(177);
        GameCanvas.achieved[0] = true;
        GameCanvas.achieved[1] = true;
        // At 2 health the strike needs only a few frames to finish the unit.
        last.health = 2;
        Menu.strikeDown(game, last, active, 0);
        // The result screen of the last mission moves phase 20 on to 24 in its first frame.
        Menu.playUntil(game, new BooleanSupplier() {
            public boolean getAsBoolean() {
                return GameCanvas.phase == 20 || GameCanvas.phase == 24;
            }
        }, 2000);
        assertEquals(5, GameCanvas.resultTextId);
        assertTrue(GameCanvas.finalStage);

        game.waitPhase(24, 5);
        boolean dialogues = false, fired = false, finale = false;
        for (int i = 0; i < 3000 && GameCanvas.phase == 24; i++) {
            // The |= latches each condition, since a flag may hold for only some frames of the
            // ending.
            dialogues |= GameCanvas.achievedFlags[183];
            fired |= GameCanvas.cleared;
            finale |= GameCanvas.inFinale;
            // While an action is still registered and flag 183 is unset, a plain frame passes
            // instead of a fresh press. Once flag 183 is set, FIRE is pressed on every pass.
            if (!GameCanvas.actionPressed || GameCanvas.achievedFlags[183]) {
                game.press(Game.FIRE);
            } else {
                game.frames(1);
            }
        }
        assertTrue(dialogues && fired && finale);
        assertEquals(0, GameCanvas.phase);
    }
}
