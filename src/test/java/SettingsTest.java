/*
 * Works the settings screen (phase 3). It checks that RIGHT and LEFT change the speed index and
 * its delay, and that the music level stops at 0 and 5. It then checks that music queued at level
 * 0 starts only after the level is raised.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class SettingsTest {
    @Test
    public void speedAndMusicChangeWithinZeroToFive() throws Exception {
        Game game = Game.start();
        game.waitPhase(3, 100);
        game.press(Game.RIGHT);
        // One RIGHT from the start lands on 5, the top of the range.
        assertEquals(5, game.getInt("difficultyIndex"));
        game.press(Game.LEFT);
        assertEquals(4, game.getInt("difficultyIndex"));
        // Speed index 4 gives a delay of 30.
        assertEquals(30, ((Integer) game.call("getSpeedDelay", new Class[0], new Object[0])).intValue());

        // DOWN moves to the music row, so the later presses leave difficultyIndex at 4.
        game.press(Game.DOWN);
        for (int i = 0; i < 4; i++) {
            game.press(Game.LEFT);
        }
        assertEquals(0, game.getInt("musicTrack"));
        assertEquals(4, game.getInt("difficultyIndex"));
        assertFalse(game.getBoolean("gameOver"));

        // Music level 0: the title key queues the music, but it does not start.
        game.press(Game.LEFT_SOFT);
        game.waitPhase(0, 5);
        game.press(Game.FIRE);
        game.frames(10);
        // At level 0 no player object exists yet.
        assertNull(game.get("musicPlayer"));

        // Option 2 on the menu returns to the settings screen.
        Menu.choose(game, 2);
        game.waitPhase(3, 5);
        game.press(Game.DOWN);
        // Six presses from 0 end at 5, so the sixth is held at the top of the range.
        for (int i = 0; i < 6; i++) {
            game.press(Game.RIGHT);
        }
        assertEquals(5, game.getInt("musicTrack"));
        assertTrue(game.getBoolean("gameOver"));
        // The queued music starts once the level is above 0 (the emulator's player plays nothing).
        game.frames(3);
        // Three frames after the level rises, the queued player reports STARTED.
        assertEquals(Player.STARTED, ((Player) game.get("musicPlayer")).getState());
    }
}
