/*
 * Sets mission index 2 to its late state, with flags 0..72, three goals, and stage progress and
 * energy at 100. It then steps the player onto the gem and plays to phase 20, expecting result
 * text 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Mission3Test {
    /** Energy at 100 brings the gem and its grabbers; stepping on the gem clears mission 3. */
    @Test
    public void fullEnergyBringsTheGemThatClearsTheMission() throws Exception {
        Game game = Menu.toMission(2, new int[] {Game.DOWN});
        Menu.skipScenes(game, 40);
        Menu.flags(73);
        GameCanvas.achieved[0] = true;
        GameCanvas.achieved[1] = true;
        GameCanvas.achieved[2] = true;
        GameCanvas.stageProgress = 100;
        GameCanvas.energy = 100;
        SpriteList gems = (SpriteList) Game.get(null, "gemSprite");
        Menu.playPastFlag(game, 76);
        // Once flag 76 is passed, a kind-66 unit is in the block list.
        assertNotNull(Menu.find("blockList", 66));
        Unit gem = gems.get(0);
        GameCanvas.player.posX = gem.posX;
        // Standing 15 below the gem's position counts as stepping on it.
        GameCanvas.player.posY = gem.posY + 15;
        Menu.playTo(game, 20, 3000);
        assertEquals(3, GameCanvas.resultTextId);
        assertTrue(GameCanvas.finalStage);
    }
}
