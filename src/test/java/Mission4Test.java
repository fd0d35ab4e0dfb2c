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
        SpriteList active = (SpriteList) Game.get(null, "activeSprites");
        for (int i = active.size() - 1; i >= 0; i--) {
            if (active.get(i) != last) {
                active.remove(i);
            }
        }
        Menu.flags(105);
        GameCanvas.achieved[0] = true;
        GameCanvas.achieved[1] = true;
        Game.set(null, "slideSpeed2", Integer.valueOf(8));
        GameCanvas.shieldTimer = 2;
        last.range = 5;
        for (int i = 0; i < 10 && active.size() > 0; i++) {
            Menu.strike(game, last);
            game.frames(20);
        }
        assertEquals(0, active.size());
        Menu.playTo(game, 20, 3000);
        assertEquals(4, GameCanvas.lapTimeB);
        assertTrue(GameCanvas.finalStage);
    }
}
