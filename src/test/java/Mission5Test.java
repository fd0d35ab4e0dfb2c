/*
 * Empties the active enemies of mission index 4, sets flags 0..127 and goals 0, 1 and 8, and waits
 * past flag 128 for the gem. It then steps onto the gem, expecting result text 5.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Mission5Test {
    /** Once the three waves are cleared the gem appears at (19,0); stepping on it clears mission 5. */
    @Test
    public void theGemAfterTheWavesClearsTheMission() throws Exception {
        Game game = Menu.toMission(4, new int[] {Game.DOWN, Game.RIGHT});
        Menu.skipScenes(game, 40);
        ((SpriteList) Game.get(null, "activeSprites")).clear();
        Menu.flags(128);
        GameCanvas.achieved[0] = true;
        GameCanvas.achieved[1] = true;
        GameCanvas.achieved[8] = true;
        SpriteList gems = (SpriteList) Game.get(null, "gemSprite");
        Menu.playPastFlag(game, 128);
        Unit gem = gems.get(0);
        assertEquals(Unit.pixelDeltaX(0, 19) + GameCanvas.tileOffsetX, gem.posX);
        // The player stands 8 right of and 8 below the gem's position to step on it.
        GameCanvas.player.posX = gem.posX + 8;
        GameCanvas.player.posY = gem.posY + 8;
        Menu.playTo(game, 20, 3000);
        assertEquals(5, GameCanvas.resultTextId);
        assertTrue(GameCanvas.finalStage);
    }
}
