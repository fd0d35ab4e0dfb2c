/*
 * Drives the main menu and its two book screens by key presses, reading menuRow and bonusPoints
 * from the canvas to check that the menu wraps and that the pages stop at both ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BookTest {
    @Test
    public void menuWrapsAndTheBooksTurnPagesWithinTheirEnds() throws Exception {
        Game game = Menu.toMenu();
        // UP on the top row lands on row 5, and DOWN from there lands back on 0, so the menu wraps
        // over six rows.
        game.press(Game.UP);
        assertEquals(5, game.getInt("menuRow"));
        game.press(Game.DOWN);
        assertEquals(0, game.getInt("menuRow"));

        Menu.choose(game, 3);
        game.waitPhase(5, 5);
        Book book = (Book) Game.get(null, "book");
        assertTrue(book.pageCount > 1);
        game.press(Game.UP);
        assertEquals(1, game.getInt("bonusPoints"));
        // This loop presses DOWN pageCount + 1 times, one more than needed, to show that the last
        // page holds.
        for (int i = 0; i <= book.pageCount; i++) {
            game.press(Game.DOWN);
        }
        assertEquals(book.pageCount, game.getInt("bonusPoints"));
        game.press(Game.RIGHT_SOFT);
        game.waitPhase(0, 5);
        assertEquals(0, game.getInt("menuRow"));

        game.frames(10);
        Menu.choose(game, 4);
        game.waitPhase(6, 5);
        assertTrue(((Book) Game.get(null, "book")).pageCount > 1);
        game.press(Game.DOWN);
        assertEquals(2, game.getInt("bonusPoints"));
    }
}
