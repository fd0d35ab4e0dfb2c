/*
 * Places the player at a set position, sets flags up to 10 and waits up to 50 frames for aiming to
 * turn on. It then samples the player's state on the frame aiming turns off and expects state 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import org.junit.Test;

public class ScriptedWalkTest {
    /** From tile (9,2) the script walks the player to tile (2,3); where the walk stops, he stands. */
    @Test
    public void theScriptedWalkEndsStanding() throws Exception {
        Game game = Menu.toMission(0, new int[0]);
        Menu.skipScenes(game, 20);
        Menu.flags(10);
        int tile = GameCanvas.tileSize;
        // With a tile size t, the player sits 7 tiles left of tileOffsetX and 12 tiles down.
        GameCanvas.player.posX = GameCanvas.tileOffsetX - 7 * tile;
        GameCanvas.player.posY = 12 * tile;
        Menu.playUntil(game, new BooleanSupplier() {
            public boolean getAsBoolean() {
                return GameCanvas.aiming;
            }
        }, 50);
        assertTrue(GameCanvas.aiming);
        // readWhen plays frames until the first condition holds and returns the second supplier's
        // value from that frame.
        int state = Menu.readWhen(game, new BooleanSupplier() {
            public boolean getAsBoolean() {
                return !GameCanvas.aiming;
            }
        }, new IntSupplier() {
            public int getAsInt() {
                return GameCanvas.player.state;
            }
        });
        assertEquals(0, state);
    }
}
