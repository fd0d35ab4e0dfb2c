/*
 * Leaves a kind-35 enemy as the only active one and strikes it down in mission index 3 with two
 * minutes on the clock, expecting result text 4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Mission4Test {
    /** After eight kills and with the clock running, striking down the last active enemy clears mission 4. */
    @Test
    public void clearingTheLastActiveEnemyClearsTheMission() throws Exception {
        Game game = Menu.toMission(3, new int[] {Game.RIGHT, Game.RIGHT});
        Menu.skipScenes(game, 40);
        Unit last = Menu.find("enemyList", 35);
        SpriteList active = Menu.leaveOnlyActive(last);
        Menu.flags(105);
        GameCanvas.achieved[0] = true;
        GameCanvas.achieved[1] = true;
        Game.set(null, "slideSpeed2", Integer.valueOf(8));
        GameCanvas.timerMinutes = 2;
        // Health 5 lets the strikes, at most 10 of them, empty the active list.
        last.health = 5;
        Menu.strikeDown(game, last, active, 0);
        Menu.playTo(game, 20, 3000);
        assertEquals(4, GameCanvas.resultTextId);
        assertTrue(GameCanvas.finalStage);
    }
}
