import static org.junit.Assert.assertSame;

import org.junit.Test;

public class WalkerAheadTest {
    /** A walker struck down ahead of another active enemy leaves the list alone; the other stays. */
    @Test
    public void aWalkerStruckDownTakesOnlyItselfOffTheList() throws Exception {
        Game game = Menu.toMission(3, new int[] {Game.RIGHT, Game.RIGHT});
        Unit walker = WalkerTest.firstWaveWalker(game);
        Unit other = Menu.find("enemyList", 35);
        SpriteList active = Menu.leaveOnlyActive(walker);
        active.add(other);
        WalkerTest.strikeDown(game, walker, active);
        assertSame(other, active.get(0));
    }
}
