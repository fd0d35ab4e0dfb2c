/*
 * A first hideNotify call leaves the game running and a second one pauses it. While paused, the
 * screen is dark at pixel (5,5), DOWN is ignored, and '5' resumes at phase 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class PauseTest {
    @Test
    public void pauseHoldsThePhaseUntilFive() throws Exception {
        Game game = Menu.toMenu();
        game.canvas.hideNotify();
        assertFalse(GameCanvas.paused);
        game.canvas.hideNotify();
        assertTrue(GameCanvas.paused);
        BufferedImage shot = MicroEmuSupport.render(game.canvas);
        assertEquals(0xFF0F0F0F, shot.getRGB(5, 5));
        game.press(Game.DOWN);
        assertTrue(GameCanvas.paused);
        // menuRow staying 0 shows that DOWN never reached the menu.
        assertEquals(0, game.getInt("menuRow"));
        game.press('5');
        assertFalse(GameCanvas.paused);
        assertEquals(0, GameCanvas.phase);
    }
}
