/*
 * Puts the player on a boss in mission index 1, opens the fight with STAR, and then answers the
 * sliding items with their keys until one hit lands.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BossFightTest {
    /** Next to a boss '*' walks in; the key that matches an item in the window collects it. */
    @Test
    public void aHitRaisesTheStatAndDrainsTheBoss() throws Exception {
        Game game = Menu.toMission(1, new int[] {Game.RIGHT});
        Menu.skipScenes(game, 40);
        SpriteList enemies = (SpriteList) Game.get(null, "enemyList");
        Unit boss = null;
        for (int i = 0; i < enemies.size(); i++) {
            // The last enemy whose kind is 40 or more, other than 46, is taken as the boss.
            if (enemies.get(i).kind != 46 && enemies.get(i).kind >= 40) {
                boss = enemies.get(i);
            }
        }
        assertNotNull(boss);
        GameCanvas.player.posX = boss.posX;
        GameCanvas.player.posY = boss.posY;
        game.frames(3);
        game.press(Game.STAR);
        assertTrue(GameCanvas.exitReached);
        for (int i = 0; i < 300 && !GameCanvas.dialogClosed; i++) {
            game.frames(1);
        }
        assertTrue(GameCanvas.dialogClosed);

        SpriteList items = (SpriteList) Game.get(null, "dropList");
        int health = boss.health;
        int stats = GameCanvas.wood + GameCanvas.water + GameCanvas.metal;
        int[] keys = {Game.POUND, '0', Game.STAR};
        // Each pass either presses the key for the front item while it is inside the window or
        // waits one frame. State 4 takes POUND, 5 takes '0' and 6 takes STAR. The window's right
        // edge grows with state, so for state 5 it runs from 9 to 29.
        for (int i = 0; i < 400 && boss.health == health; i++) {
            Unit item = items.size() > 0 ? items.get(0) : null;
            if (item != null && item.posX <= 24 + item.state && item.posX > 8) {
                game.press(keys[item.state - 4]);
            } else {
                game.frames(1);
            }
        }
        // One hit takes 10 off the boss and adds 10 across wood, water and metal together.
        assertEquals(health - 10, boss.health);
        assertEquals(stats + 10, GameCanvas.wood + GameCanvas.water + GameCanvas.metal);
    }
}
