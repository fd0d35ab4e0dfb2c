import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Mission6Test {
    /** With the actives cleared the patrol sets out; once it sees and reaches the player, mission 6 is clear. */
    @Test
    public void caughtByThePatrolClearsTheMission() throws Exception {
        Game game = Menu.toMission(5, new int[] {Game.LEFT});
        Menu.skipScenes(game, 40);
        ((SpriteList) Game.get(null, "activeSprites")).clear();
        Menu.playTo(game, 2, 10);
        Menu.playPastFlag(game, 139);
        Unit patrol = (Unit) game.get("activeEnemy");
        assertNotNull(patrol);
        int[] cone = (int[]) Game.get(null, "coneAngles");
        for (int i = 0; i < 600 && !GameCanvas.achieved[2]; i++) {
            if (patrol.mode != 2) {
                // stand in front of the patrol with the sight cone on it
                GameCanvas.player.posX = patrol.posX - 45;
                GameCanvas.player.posY = patrol.posY + 45;
                cone[0] = 28;
                cone[1] = 34;
            }
            game.frames(1);
        }
        assertTrue(GameCanvas.achieved[2]);
        Menu.playTo(game, 20, 3000);
        assertEquals(5, GameCanvas.resultTextId);
        assertTrue(GameCanvas.finalStage);
    }
}
