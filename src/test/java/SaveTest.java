/*
 * Checks that saved progress outlives a restart by running the game twice in child JVMs that share
 * one temporary user.home and a file record store. The first run starts mission 3 and quits
 * through the pause menu; the second continues from the main menu and prints what it finds. The
 * test asserts on those printed lines in the second run's log.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Closes the program and starts it again: each run is a JVM of its own with a file record store. */
public class SaveTest {
    public static void main(String[] args) {
        Phone.rms = "file";
        Phone.start();
        if (args[0].equals("first")) {
            Phone.mission(3);
            Phone.press(Phone.SOFT_LEFT);
            // Pause entry 3 quits, and the game reaches state -1.
            while (SplinterCellCanvas.selection != 3) {
                Phone.press(Phone.DOWN);
            }
            // Only keyPressed is sent, because press would wait for frames after the key; here
            // only state -1 is awaited.
            Phone.game.keyPressed(Phone.K5);
            Phone.waitFor(() -> SplinterCellCanvas.state == -1, 5000);
            Phone.sleep(500);
        } else {
            System.out.println("menu " + Phone.game.mainMenu[SplinterCellCanvas.selection]);
            Phone.press(Phone.K5);
            Phone.waitFor(() -> SplinterCellCanvas.state == 0, 5000);
            // Expected "3 9": mission 3 came from the first run, and 9 is the unlock Phone.mission
            // wrote there and the save kept.
            System.out.println("continued " + SplinterCellCanvas.mission + " " + SplinterCellCanvas.unlocked[0]);
        }
        // Exit code 0 is what run asserts for each step.
        System.exit(0);
    }

    static String run(File home, String step) throws Exception {
        File log = new File(home, step + ".log");
        // Uses the same Java installation and classpath as the test, a headless AWT, and user.home
        // set to the shared directory where the file record store lives.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Djava.awt.headless=true", "-Duser.home=" + home,
                "--patch-module", "java.base=" + new File("src/main/resources").getAbsolutePath(),
                "-cp", System.getProperty("java.class.path"), "SaveTest", step)
                .redirectErrorStream(true).redirectOutput(log).start();
        assertEquals(0, process.waitFor());
        return new String(Files.readAllBytes(log.toPath()));
    }

    @Test
    public void continueAfterARestartPlaysTheSavedMission() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        run(home, "first");
        // The first run only has to exit cleanly; the second run's log is printed and checked.
        String second = run(home, "second");
        System.out.println(second);
        assertEquals(true, second.contains("menu Continue"));
        assertEquals(true, second.contains("continued 3 9"));
    }
}
