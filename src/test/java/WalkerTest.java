import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

public class WalkerTest {
    /**
     * On mission 4, a walker (kind 62) of the first wave that is struck down as the last entry of
     * the active list leaves it, and the clock counts on in that frame.
     */
    @Test
    public void theLastActiveWalkerLeavesTheListAndTheClockCountsOn() throws Exception {
        Game game = Menu.toMission(3, new int[] {Game.RIGHT, Game.RIGHT});
        Unit walker = firstWaveWalker(game);
        SpriteList active = Menu.leaveOnlyActive(Menu.find("enemyList", 35), walker);
        int lag = clockLag();
        strikeDown(game, walker, active);
        assertEquals(lag, clockLag());
    }

    /** Waits for the first wave's walker (kind 62), then moves on to the clock stage. */
    static Unit firstWaveWalker(Game game) throws Exception {
        Menu.skipScenes(game, 40);
        Menu.flags(99);
        Unit walker = null;
        for (int i = 0; i < 300 && walker == null; i++) {
            game.frames(1);
            walker = Menu.find("activeSprites", 62);
        }
        assertNotNull(walker);
        Menu.flags(105);
        GameCanvas.achieved[1] = true;
        GameCanvas.timerMinutes = 2;
        return walker;
    }

    /** Strikes the walker, one of two active enemies, until one entry is left. */
    static void strikeDown(Game game, Unit walker, SpriteList active) throws Exception {
        assertEquals(2, active.size());
        walker.health = 5;
        Menu.strikeDown(game, walker, active, 1);
    }

    /**
     * Frames drawn less clock ticks (mod the clock's 120-tick cycle), read on the event thread
     * between two frames. It stays the same while every frame runs to its end.
     */
    static int clockLag() throws Exception {
        final int[] lag = new int[1];
        final CountDownLatch read = new CountDownLatch(1);
        MicroEmuSupport.displayAccess().getDisplay().callSerially(new Runnable() {
            public void run() {
                lag[0] = ((GameCanvas.stageFrames - GameCanvas.bossPhase) % 120 + 120) % 120;
                read.countDown();
            }
        });
        assertTrue(read.await(5, TimeUnit.SECONDS));
        return lag[0];
    }
}
