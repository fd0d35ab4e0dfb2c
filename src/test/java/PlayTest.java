import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {
    /** In mission 3 a direction key moves the player, and FIRE strikes a hazard in the sight. */
    @Test
    public void steerAndStrike() throws Exception {
        Game game = Menu.toMission(2, new int[] {Game.DOWN});
        assertEquals(2, Game.get(null, "levelIndex"));
        Unit player = GameCanvas.player;
        assertNotNull(player);
        Menu.skipScenes(game, 40);
        int x = player.posX, y = player.posY;
        game.hold(Game.LEFT, 20);
        assertTrue(player.posX != x || player.posY != y);

        // A hazard moved to the middle of the sight cone is inside it.
        SpriteList hazards = (SpriteList) Game.get(null, "hazardList");
        Unit target = hazards.get(0);
        int health = target.health;
        target.posX = (player.posX + game.getInt("coneX1") + game.getInt("coneX2")) / 3;
        target.posY = (player.posY + game.getInt("coneY1") + game.getInt("coneY2")) / 3;
        game.frames(2);
        assertTrue(target.inSight);
        game.press(Game.FIRE);
        assertTrue(target.draining);
        game.frames(10);
        assertTrue(target.health < health);
    }
}
