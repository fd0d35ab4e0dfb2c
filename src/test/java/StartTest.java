import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StartTest {
    /** Behind the licence check the game canvas shows the logo, then the speed and music screen. */
    @Test
    public void logoLeadsToTheSettingsScreen() throws Exception {
        Game game = Game.start();
        assertEquals(1, GameCanvas.phase);
        game.frames(20);
        assertEquals(1, GameCanvas.phase);
        game.waitPhase(3, 100);
    }

    /** Started as a user starts it, without the protected payload, the boot ends the MIDlet. */
    @Test
    public void bootStopsAtTheLicenceCheck() throws Exception {
        MicroEmuSupport.init();
        MainJlet midlet = MicroEmuSupport.newMIDlet(MainJlet.class);
        try {
            midlet.startApp();
        } catch (RuntimeException destroyed) {
            // the emulator has already torn the MIDlet's display down
        }
        Thread.sleep(3000);
        assertNull(((String[]) Game.get(null, "labels"))[0]);
        assertEquals(0, ((Integer) Game.get(null, "dataKey")).intValue());
        assertFalse(MicroEmuSupport.displayAccess().getCurrent() instanceof GameCanvas);
    }
}
