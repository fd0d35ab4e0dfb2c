import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Mission2Test {
    /** With the stats at their caps and the defence wave over, the last dialogue and walk clear mission 2. */
    @Test
    public void afterTheWaveTheWalkClearsTheMission() throws Exception {
        Game game = Menu.toMission(1, new int[] {Game.RIGHT});
        Menu.skipScenes(game, 40);
        GameCanvas.wood = 359;
        GameCanvas.water = 114;
        GameCanvas.metal = 260;
        Menu.flags(47);
        GameCanvas.achieved[0] = true;
        GameCanvas.gameStarted = true;
        GameCanvas.heldFrames = 40;
        Menu.playTo(game, 20, 3000);
        assertEquals(2, GameCanvas.resultTextId);
        assertTrue(GameCanvas.finalStage);
    }
}
