import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Mission1Test {
    /** After the gem hunt and the creatures, the third creature ends the hunt and the walk clears mission 1. */
    @Test
    public void thirdCreatureLeadsToTheExit() throws Exception {
        Game game = Menu.toMission(0, new int[0]);
        Menu.skipScenes(game, 20);
        Menu.flags(28);
        GameCanvas.achieved[0] = true;
        GameCanvas.achieved[1] = true;
        GameCanvas.achieved[2] = true;
        Game.set(null, "enemiesSpawned", Byte.valueOf((byte) 3));
        Menu.playTo(game, 20, 3000);
        assertTrue(GameCanvas.achieved[3]);
        assertEquals(1, GameCanvas.resultTextId);
        assertTrue(GameCanvas.finalStage);
    }
}
