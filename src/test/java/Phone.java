/*
 * Runs the MIDlet headless in MicroEmulator and keeps one SplinterCellCanvas in a static field for
 * every test in the JVM. Keys go straight to keyPressed and keyReleased, and timing is counted in
 * drawn frames through frameCount; every wait polls every 10 ms and throws AssertionError on
 * timeout. between holds the game thread while a test writes game fields, so no tick sees a
 * half-made change.
 */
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
    /** Where the record store lives: "memory", or "file" under user.home to outlast the JVM. */
    static String rms = "memory";

    /** Launches once a JVM and waits for the main menu. */
    static SplinterCellCanvas start() {
        if (game == null) {
            // Loads cMIDlet through the system class loader, the same loader the tests use, so
            // both share the static fields of SplinterCellCanvas.
            Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "cMIDlet"});
            waitFor(() -> cMIDlet.game != null && SplinterCellCanvas.state == 4, 40000);
            game = cMIDlet.game;
        }
        return game;
    }

    /** Opens every mission on the profile and starts mission n from the main menu's New Game. */
    static void mission(int n) {
        toMenu();
        // Set between frames to 9 on the current difficulty's profile, so every mission can be
        // chosen.
        between(() -> SplinterCellCanvas.unlocked[SplinterCellCanvas.difficulty] = 9);
        // From the main menu, entry 1 leads on toward the mission list; submenu 2, reached on
        // veteran, is passed with K5.
        if (SplinterCellCanvas.submenu == 0) {
            while (SplinterCellCanvas.selection != 1) {
                press(K6);
            }
            press(K5);
        }
        if (SplinterCellCanvas.submenu == 2) {
            press(K5);
        }
        waitFor(() -> SplinterCellCanvas.submenu == 4, 5000);
        while (SplinterCellCanvas.mission != n) {
            press(K6);
        }
        press(K5);
        waitFor(() -> SplinterCellCanvas.state == 0, 10000);
        frames(2);
    }

    /** Leaves play through the pause menu's Menu entry. */
    static void toMenu() {
        if (SplinterCellCanvas.state == 0) {
            press(SOFT_LEFT);
            // Gives up after four DOWN presses and chooses whatever is selected then; from any
            // state other than play it only waits for the menu.
            for (int i = 0; i < 4 && SplinterCellCanvas.selection != 2; i++) {
                press(DOWN);
            }
            press(K5);
        }
        waitFor(() -> SplinterCellCanvas.state == 4, 5000);
    }

    static Collider player() {
        return SplinterCellCanvas.player;
    }

    /** Puts the player's feet at pixel x, y. */
    static void place(int x, int y, boolean facingLeft) {
        between(() -> {
            player().posX = x << 8;
            player().posY = y << 8;
            // Bit 1 of flags is the facing-left flag.
            player().flags = facingLeft ? player().flags | 1 : player().flags & ~1;
        });
        frames(2);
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
        // The timeout grows with the count: frames(10) may take up to 8 s.
        waitFor(() -> game.frameCount >= target, 5000 + n * 300L);
    }

    /** Holds a key for the given frames once the game takes keys again. */
    static void hold(int key, int n) {
        waitFor(() -> SplinterCellCanvas.transitionTimer == 0, 5000);
        game.keyPressed(key);
        // The key stays down for n + 1 frames so the game sees it for at least n ticks; the two
        // frames after release let it see the key go up, so one press costs four frames.
        frames(n + 1);
        game.keyReleased(key);
        frames(2);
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
            // Rethrown unchecked so the helpers need no throws clause.
            throw new RuntimeException(e);
        }
    }
}
