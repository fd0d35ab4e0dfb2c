/*
 * Opens the exit confirmation from menu row 5, cancels it with RIGHT_SOFT and checks that the game
 * runs on. It then confirms with LEFT_SOFT and waits for the game to stop running and for the
 * MIDlet to stop being current.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Its own class: ending the MIDlet tears the emulator's display down for the rest of the JVM. */
public class ExitTest {
    @Test
    public void exitAsksFirstThenEndsTheMidlet() throws Exception {
        Game game = Menu.toMenu();
        Menu.choose(game, 5);
        game.waitPhase(7, 5);
        game.press(Game.RIGHT_SOFT);
        game.waitPhase(0, 5);
        assertFalse(game.getBoolean("crashed"));
        assertTrue(game.getBoolean("running"));
        assertSame(game.midlet, MIDletBridge.getCurrentMIDlet());

        game.press(Game.FIRE);
        game.waitPhase(7, 5);
        game.press(Game.LEFT_SOFT);
        // Polls with sleeps instead of frames: up to 1 s for running to fall, and then up to 2 s
        // for the MIDlet to leave.
        for (int i = 0; i < 50 && game.getBoolean("running"); i++) {
            Thread.sleep(20);
        }
        assertFalse(game.getBoolean("running"));
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == game.midlet; i++) {
            Thread.sleep(20);
        }
        assertNotSame(game.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
