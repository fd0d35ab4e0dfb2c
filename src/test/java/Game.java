import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Test driver: puts the game canvas on the screen the way MainJlet does after the boot, and
 * plays it through its own key handling while its game thread runs.
 */
public final class Game {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7,
            STAR = 42, POUND = 35;

    public final MainJlet midlet;
    public final GameCanvas canvas;

    private Game(MainJlet midlet, GameCanvas canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
    }

    /**
     * The boot canvas is not run: the tests begin behind the licence check, with dataKey as the
     * boot leaves it (markShown raised it to 1) and the game canvas made by prepareGame and
     * startGame. The fastest speed setting keeps the frames short.
     */
    public static Game start() throws Exception {
        MicroEmuSupport.init();
        MainJlet midlet = MicroEmuSupport.newMIDlet(MainJlet.class);
        set(null, "dataKey", 1);
        set(null, "difficultyIndex", 5);
        midlet.prepareGame();
        midlet.startGame();
        MicroEmuSupport.flushEvents();
        return new Game(midlet, (GameCanvas) MicroEmuSupport.displayAccess().getCurrent());
    }

    /** Waits for the game thread to run n more frames. */
    public void frames(int n) throws Exception {
        long end = ((Long) get(canvas, "loopFrames")).longValue() + n;
        long deadline = System.currentTimeMillis() + 20000 + n * 200L;
        while (((Long) get(canvas, "loopFrames")).longValue() < end) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("game thread stuck");
            }
            Thread.sleep(2);
        }
    }

    /** Holds a key for two frames, so that the game's poll sees it go down, then lets it go. */
    public void press(int keyCode) throws Exception {
        MicroEmuSupport.keyPressed(keyCode);
        frames(2);
        MicroEmuSupport.keyReleased(keyCode);
        frames(1);
    }

    public void hold(int keyCode, int n) throws Exception {
        MicroEmuSupport.keyPressed(keyCode);
        frames(n);
        MicroEmuSupport.keyReleased(keyCode);
        frames(1);
    }

    /** Runs frames until phase is reached, and the frame that reached it is over. */
    public void waitPhase(int phase, int maxFrames) throws Exception {
        for (int i = 0; i < maxFrames && GameCanvas.phase != phase; i++) {
            frames(1);
        }
        if (GameCanvas.phase != phase) {
            throw new AssertionError("phase " + GameCanvas.phase + ", expected " + phase);
        }
        // lets the paint that changed the phase finish its frame
        frames(1);
    }

    public Object get(String name) throws Exception {
        return get(canvas, name);
    }

    public int getInt(String name) throws Exception {
        return ((Number) get(canvas, name)).intValue();
    }

    public boolean getBoolean(String name) throws Exception {
        return ((Boolean) get(canvas, name)).booleanValue();
    }

    public void set(String name, Object value) throws Exception {
        set(canvas, name, value);
    }

    public Object call(String name, Class[] types, Object[] args) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(canvas, args);
    }

    static Object get(Object target, String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }
}
