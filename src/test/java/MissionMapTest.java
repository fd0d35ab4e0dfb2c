/*
 * Opens the mission map from the menu and steps over its neighbour table with direction keys,
 * checking the selection after each step. It then enters mission index 2, waits through phase 16
 * into phase 22, turns every page and expects play in phase 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class MissionMapTest {
    /** The map moves over its neighbour table; the chosen mission loads, is briefed, then played. */
    @Test
    public void enteringAMissionLeadsThroughTheBriefingToPlay() throws Exception {
        Game game = Menu.toMenu();
        Menu.choose(game, 1);
        game.waitPhase(8, 5);
        game.frames(40);
        game.press(Game.LEFT);
        assertEquals(5, GameCanvas.selectedMission);
        // UP leaves the selection at 5, so no move happens in that direction from there.
        game.press(Game.UP);
        assertEquals(5, GameCanvas.selectedMission);
        game.press(Game.RIGHT);
        assertEquals(6, GameCanvas.selectedMission);
        game.press(Game.LEFT);
        game.press(Game.LEFT);
        assertEquals(2, GameCanvas.selectedMission);
        game.press(Game.FIRE);
        game.waitPhase(16, 40);
        game.waitPhase(22, 40);
        assertEquals(2, Game.get(null, "levelIndex"));
        assertNotNull(GameCanvas.player);
        game.frames(2);
        int pages = ((Book) Game.get(null, "book")).pageCount;
        // Counting from 1 means pages-1 presses, and each one must keep the briefing in phase 22.
        for (int i = 1; i < pages; i++) {
            game.press(Game.DOWN);
            assertEquals(22, GameCanvas.phase);
        }
        assertEquals(pages, game.getInt("bonusPoints"));
        // The press after the last page leaves the briefing for phase 2.
        game.press(Game.DOWN);
        assertEquals(2, GameCanvas.phase);
    }
}
