import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator inside the test JVM and presses its keys. The game
 * thread runs on; helpers wait for the frames it draws.
 */
class Phone {
    static final int SOFT_LEFT = -6, UP = -1, DOWN = -2;
    static final int K1 = 49, K2 = 50, K4 = 52, K5 = 53, K6 = 54, K8 = 56;

    interface Check {
        boolean ok();
    }

    static SplinterCellCanvas game;

    /** Launches once a JVM and waits for the main menu. */
    static SplinterCellCanvas start() {
        if (game == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "cMIDlet"});
            waitFor(() -> cMIDlet.game != null && SplinterCellCanvas.state == 4, 40000);
            game = cMIDlet.game;
        }
        return game;
    }

    static void waitFor(Check check, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            sleep(10);
        }
    }

    static void frames(int n) {
        int target = game.frameCount + n;
        waitFor(() -> game.frameCount >= target, 5000 + n * 300L);
    }

    /** Holds a key for the given frames once the game takes keys again. */
    static void hold(int key, int n) {
        waitFor(() -> SplinterCellCanvas.transitionTimer == 0, 5000);
        game.keyPressed(key);
        frames(n);
        game.keyReleased(key);
        frames(1);
    }

    static void press(int key) {
        hold(key, 1);
    }

    /** Runs a change with the game thread held between frames, as pauseApp holds it. */
    static void between(Runnable change) {
        game.pause();
        sleep(250);
        change.run();
        game.resume();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
