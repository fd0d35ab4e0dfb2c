import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import org.junit.Test;

public class GemHuntTest {
    /** Message 105 (flag 23) starts mission 1's gem hunt: each shadowed gem stepped on brings the next. */
    @Test
    public void message105StartsTheGemHunt() throws Exception {
        Game game = Menu.toMission(0, new int[0]);
        Menu.skipScenes(game, 20);
        SpriteList gems = (SpriteList) Game.get(null, "gemSprite");
        for (int i = 0; i < gems.size(); i++) {
            gems.get(i).showShadow = false;
        }
        Menu.flags(16);
        GameCanvas.achieved[0] = true;
        Menu.playPastFlag(game, 23);
        Unit gem = null;
        for (int i = 0; i < gems.size(); i++) {
            if (gems.get(i).state == 0 && gems.get(i).showShadow) {
                gem = gems.get(i);
            }
        }
        assertNotNull(gem);
        int found = ((Byte) Game.get(null, "enemiesSpawned")).intValue();
        int count = gems.size();
        final Unit target = gem;
        // The step lands between two paints, with the hero's tile moved along as a frame's end
        // moves it, so the next gem comes 2-4 tiles from where the player stands.
        Menu.readWhen(game, new BooleanSupplier() {
            public boolean getAsBoolean() {
                return true;
            }
        }, new IntSupplier() {
            public int getAsInt() {
                GameCanvas.player.posX = target.posX;
                GameCanvas.player.posY = target.posY + 15;
                GameCanvas.heroX = Unit.screenXFromTile(target.posX, target.posY + 15);
                GameCanvas.heroY = Unit.screenYFromTile(target.posX, target.posY + 15);
                return 0;
            }
        });
        game.frames(3);
        assertFalse(gem.showShadow);
        assertEquals(found + 1, ((Byte) Game.get(null, "enemiesSpawned")).intValue());
        assertEquals(count + 1, gems.size());
        assertTrue(gems.get(count).showShadow);
    }
}
