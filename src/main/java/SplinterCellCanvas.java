/*
 * Runs the whole game on one full-screen canvas. A thread started by the constructor repaints
 * about every 75 ms, and paint turns raw key events into pressed and released bit masks before
 * drawScreen advances a state machine kept in the static field state. Each state draws its screen
 * and reads keysPressed in the same call, so drawing and input handling are one step per frame,
 * and phase counts frames within a state. Assets come from packed files whose offset table
 * loadIndex reads: loadAssets takes sounds and sprite sheets from "/d" and then switches the index
 * to "/l", from which mission levels and text scripts are read. runScript parses a script to place
 * the player, triggers, enemies and monsters, while loadGame and saveGame keep mission,
 * difficulty, unlock and sound settings in one record-store record. Most fields are static and
 * shared; hint and pendingMission are only cleared or consumed in this file.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class SplinterCellCanvas extends FullCanvas implements Runnable
{
    /**
     * Path of the packed file whose index is loaded. readResource reopens this same file on every
     * call, so the file it reads depends on the last loadIndex call.
     */
    static String resourcePath;
    static int resourceCount;
    /**
     * Offsets of each entry, counted from the end of the index table rather than from the start of
     * the file; readResource adds resourceDataStart to reach the bytes.
     */
    static int[] resourceOffsets;
    /**
     * Byte position where entry data begins: the two count bytes plus four bytes per offset, so 26
     * entries give 2 + 104 = 106.
     */
    static int resourceDataStart;
    /**
     * Each size is the gap to the next offset. The final entry has no next offset and keeps size
     * 0, so reading it gives an empty array.
     */
    static int[] resourceSizes;
    static Graphics graphics;
    static String hint;
    int frameCount;
    static final byte RECORD_SIZE = 36;
    /**
     * Save record buffer. Bytes 0 to 6 hold mission, difficulty, maxDifficulty, the three unlocked
     * counts and the sound flag; the remaining bytes are written but never filled here.
     */
    static byte[] saveData = new byte[RECORD_SIZE];
    Image screenImage;
    Image logoImage;
    Image menuImage;
    Image arrowLeft;
    Image arrowRight;
    /**
     * Highlighted item of whichever menu is shown. It is a byte that may go below zero on
     * decrement, and each menu checks for that to wrap around.
     */
    static byte selection;
    byte subMode;
    /**
     * Frame counter within the current state, reset to 0 on most state changes. States do their
     * one-time setup on phase 0, and the splash and debrief screens also use it for timing.
     */
    static int phase;
    /**
     * Current mission, 1 to 9 while playing. Completing mission 9 raises it to 10, which the
     * debrief and completion screens read as the end of the campaign.
     */
    static int mission = 1;
    /**
     * Holds -1 when no mission change is waiting. Any other value is copied into mission at the
     * end of a play frame, which then opens the mission intro.
     */
    static int pendingMission = -1;
    /**
     * Highest reachable mission for each difficulty, indexed by difficulty. Each entry starts at 1
     * and grows up to 9 as missions are completed.
     */
    static int[] unlocked = { 1, 1, 1 };
    /**
     * Debrief counters by index: 0 bullets fired, 1 guards killed, 2 guards stunned, 3 alarms, 4
     * agents lost and 5 elapsed time, which is formatted as milliseconds.
     */
    static int[] stats;
    static int[] extraStats;
    byte creditsPage;
    byte helpPage;
    byte debriefTab;
    static int difficulty = 0;
    static int maxDifficulty = 0;
    static boolean veteranUnlocked = false;
    /**
     * 0 selects the regular keypad layout and 1 the game layout that keyMask applies. The options
     * menu toggles it, but it is not part of the save record.
     */
    int gameFacade;
    String[] mainMenu = { "Continue", "New Game", "Options", "Credits", "Exit" };
    String[] optionsMenu = { "Sound Off", "Regular facade", "Help", "Back", "Sound On", "Game facade" };
    String[] difficultyNames = { "Normal", "Veteran" };
    String[] titleMenu = { "Resume", "Options", "Menu", "Exit" };
    static Font smallFont = Font.getFont(0, 0, 8);
    static Font largeFont = Font.getFont(0, 1, 0);
    static int smallFontHeight = smallFont.getHeight();
    static int largeFontHeight = largeFont.getHeight();
    static Level level;
    static Collider player;
    static Sprite alertSprite;
    static Sprite scanSprite;
    static int cameraOffset;
    int loadProgress = 0;
    /**
     * soundData[k] holds resource firstSound + k, so playSound ids are one below resource indices;
     * for example, id 7 plays resource 8.
     */
    static int firstSound;
    static int soundCount;
    static byte[][] soundData;
    static Sound currentSound;
    static int currentSoundId = -1;
    static int soundEnabled = 1;
    /**
     * While true, playSound returns at once. runScript and resetProgress clear it.
     */
    static boolean soundBlocked;
    /**
     * script is the text being parsed and scriptPos the read position in it; scriptLine is the
     * current line and linePos the read position in that line. runScript, nextScriptLine and
     * nextScriptNumber share them, and they are cleared when a script ends.
     */
    static String script;
    static int scriptPos;
    static String scriptLine;
    static int linePos;
    static long frameStart;
    /**
     * Frames left during which keyPressed and keyRepeated ignore input. run decrements it once per
     * frame, so the usual value 6 blocks keys for about 450 ms at 75 ms per frame.
     */
    static int transitionTimer;
    /**
     * Key bit masks built from keyMask values. keysDown is what the key callbacks report and
     * keysLastFrame is its copy from the previous paint. keysPressed and keysReleased are the
     * edges paint derives, and keysPending holds keys released before any frame saw them.
     */
    static int keysLastFrame;
    static int keysPressed;
    static int keysReleased;
    private static int keysDown;
    private static int keysPending;
    /**
     * Screen state read by drawScreen: 0 play, 1 loading, 3 mission intro, 4 menus, 5 credits, 7
     * pause menu, 8 splash, 10 debrief, 13 help, 16 mission complete and 17 reward. The value -1
     * ends the run loop.
     */
    static int state = -1;
    /**
     * Menu page inside state 4: 0 main, 1 options, 2 difficulty choice, 4 mission choice.
     */
    static int submenu;
    /**
     * Set by pause and cleared by resume. While it is true, run skips repainting and paint returns
     * before drawing.
     */
    static boolean paused;
    
    // Reads the offset table at the start of a packed resource file.
    private static final boolean loadIndex(final String name) {
        resourcePath = name;
        try {
            // The path starts with '/', so it resolves from the root of the application archive
            // whichever class's getResourceAsStream is used.
            final InputStream input = name.getClass().getResourceAsStream(name);
            System.gc();
            // The count is two bytes little-endian, and each offset after it is four bytes
            // little-endian; for example, bytes 0x1A 0x00 give 26 entries.
            resourceCount = (input.read() & 0xFF);
            resourceCount += (input.read() & 0xFF) << 8;
            resourceDataStart = 2 + 4 * resourceCount;
            resourceOffsets = new int[resourceCount];
            resourceSizes = new int[resourceCount];
            for (int i = 0; i < resourceCount; ++i) {
                resourceOffsets[i] = (input.read() & 0xFF);
                resourceOffsets[i] += (input.read() & 0xFF) << 8;
                resourceOffsets[i] += (input.read() & 0xFF) << 16;
                resourceOffsets[i] += (input.read() & 0xFF) << 24;
                if (i != 0) {
                    resourceSizes[i - 1] = resourceOffsets[i] - resourceOffsets[i - 1];
                }
            }
            input.close();
            System.gc();
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Returns one entry's bytes by reopening resourcePath, skipping to the entry's offset plus
     * resourceDataStart and reading exactly its size. An index outside 0 to resourceCount-1 gives
     * null, and a failed read is swallowed, returning whatever array existed at that point.
     */
    static final byte[] readResource(final int idx) {
        if (idx < 0 || idx >= resourceCount) {
            return null;
        }
        byte[] res = null;
        try {
            final InputStream input = resourcePath.getClass().getResourceAsStream(resourcePath);
            input.skip(resourceOffsets[idx] + resourceDataStart);
            res = new byte[resourceSizes[idx]];
            new DataInputStream(input).readFully(res);
            input.close();
        }
        catch (Exception e) {}
        return res;
    }
    
    /**
     * Busy-waits, yielding each loop, until ms milliseconds have passed since frameStart. Because
     * run sets frameStart before painting, drawing time counts toward the wait and frames keep a
     * steady period; callers that want a plain pause reset frameStart first.
     */
    private final void waitMillis(final long ms) {
        while (System.currentTimeMillis() - frameStart < ms) {
            Thread.yield();
        }
    }
    
    /**
     * Loads everything the game needs while state 1 shows a progress bar, raising loadProgress and
     * forcing a repaint after each step, then moves to the main menu.
     */
    private final void loadAssets() {
        loadIndex("/d");
        this.loadProgress = 15;
        this.repaint();
        this.serviceRepaints();
        // Entries 1 to 13 of "/d" are sounds. The first two bytes of each are dropped, so each
        // soundData array is two bytes longer than the data copied into it and ends in two zero
        // bytes.
        firstSound = 1;
        soundCount = 13 - firstSound + 1;
        try {
            SplinterCellCanvas.soundData = new byte[SplinterCellCanvas.soundCount][];
            for (int i = SplinterCellCanvas.firstSound; i <= 13; ++i) {
                SplinterCellCanvas.soundData[i - SplinterCellCanvas.firstSound] = new byte[SplinterCellCanvas.resourceSizes[i]];
                final byte[] src = readResource(i);
                System.arraycopy(src, 2, SplinterCellCanvas.soundData[i - SplinterCellCanvas.firstSound], 0, SplinterCellCanvas.resourceSizes[i] - 2);
            }
        }
        catch (Exception e) {}
        this.loadProgress = 30;
        this.repaint();
        this.serviceRepaints();
        // Entries 14 to 25 are twelve sprite sheets stored back to back, so one skip and one
        // readFully fetch them all, and the loop below hands each sheet its slice by a running
        // offset.
        SpriteSheet.sheetBase = 14;
        SpriteSheet.sheetCount = 12;
        SpriteSheet.sheets = new SpriteSheet[SpriteSheet.sheetCount];
        for (int i = 0; i < SpriteSheet.sheetCount; ++i) {
            SpriteSheet.sheets[i] = new SpriteSheet();
        }
        this.loadProgress = 40;
        this.repaint();
        this.serviceRepaints();
        int totalSize = 0;
        for (int i = 14; i < 26; ++i) {
            totalSize += SplinterCellCanvas.resourceSizes[i];
        }
        byte[] sheetData = null;
        try {
            final InputStream input = SplinterCellCanvas.resourcePath.getClass().getResourceAsStream(SplinterCellCanvas.resourcePath);
            input.skip(SplinterCellCanvas.resourceOffsets[14] + SplinterCellCanvas.resourceDataStart);
            sheetData = new byte[totalSize];
            new DataInputStream(input).readFully(sheetData);
            input.close();
            System.gc();
        }
        catch (Exception e2) {}
        this.loadProgress = 60;
        this.repaint();
        this.serviceRepaints();
        // If the first two sheets are 300 and 500 bytes, sheet 0 starts at 0, sheet 1 at 300 and
        // sheet 2 at 800.
        int off = 0;
        int i = 14;
        while (i < 26) {
            SpriteSheet.sheets[i - 14].load(sheetData, off);
            off += SplinterCellCanvas.resourceSizes[i];
            ++i;
        }
        sheetData = null;
        System.gc();
        this.loadProgress = 80;
        this.repaint();
        this.serviceRepaints();
        System.gc();
        SplinterCellCanvas.level = new Level();
        this.loadProgress = 90;
        this.repaint();
        this.serviceRepaints();
        SplinterCellCanvas.player = new Collider();
        // From here on, readResource reads "/l": mission n uses entry n-1 for level data and entry
        // 8+n for its script. The sheets must be read before this switch.
        loadIndex("/l");
        SplinterCellCanvas.alertSprite = new Sprite();
        SplinterCellCanvas.alertSprite.sheet = SpriteSheet.findSheet(23);
        // Positions are in 1/256 pixel units, as runScript's << 8 and tileAtPixel's >> 8 show:
        // 17152 is pixel 67 and 256 is pixel 1.
        SplinterCellCanvas.alertSprite.posX = 17152;
        SplinterCellCanvas.alertSprite.posY = 256;
        SplinterCellCanvas.scanSprite = new Sprite();
        SplinterCellCanvas.scanSprite.sheet = SpriteSheet.findSheet(25);
        SplinterCellCanvas.scanSprite.posX = 256;
        SplinterCellCanvas.scanSprite.posY = 256;
        // A stored mission of 0 comes from a record that loadGame created and nothing has saved
        // over since, so progress is reset and New Game is preselected.
        loadGame();
        if (SplinterCellCanvas.mission == 0) {
            SplinterCellCanvas.selection = 1;
            this.resetProgress();
        }
        SplinterCellCanvas.stats = new int[6];
        SplinterCellCanvas.extraStats = new int[6];
        this.loadProgress = 100;
        this.repaint();
        this.serviceRepaints();
        this.logoImage = null;
        playSound(7);
        this.repaint();
        this.serviceRepaints();
        // frameStart is reset so that the one-second wait counts from now rather than from the
        // start of the frame.
        SplinterCellCanvas.frameStart = System.currentTimeMillis();
        this.waitMillis(1000L);
        SplinterCellCanvas.state = 4;
        // The main menu opens on New Game (1) when there is no progress yet, meaning difficulty 0
        // and nothing past mission 1 unlocked; otherwise it opens on Continue (0). The same rule
        // recurs wherever the main menu is reopened.
        selection = (byte)((submenu == 0 && difficulty == 0 && unlocked[0] <= 1) ? 1 : 0);
        SplinterCellCanvas.phase = 0;
        SplinterCellCanvas.keysPressed = 0;
        SplinterCellCanvas.transitionTimer = 6;
    }
    
    /**
     * Runs one frame of the current state. Each case draws its screen and then reacts to
     * keysPressed, usually by changing state, submenu, selection or phase for the next frame; all
     * coordinates assume a 96 by 65 pixel screen.
     */
    private final void drawScreen(final Graphics g) {
        graphics = g;
        DeviceControl.stopVibra();
        switch (SplinterCellCanvas.state) {
            case 0: {
                g.setClip(0, 0, 96, 65);
                // Either soft key bit (16 or 32 from keyMask) opens the pause menu before any
                // update, so that frame neither updates nor draws the level.
                if ((SplinterCellCanvas.keysPressed & 0x30) != 0x0) {
                    SplinterCellCanvas.state = 7;
                    break;
                }
                // hint is cleared before the update, so a hint stays visible only while something
                // sets it again every frame.
                hint = null;
                SplinterCellCanvas.level.update();
                final int[] bounds = SplinterCellCanvas.player.getBounds();
                // The horizontal camera keeps the player 32 pixels (8192/256) from the left edge,
                // or 64 pixels when flag bit 0 is set. The vertical camera places the bottom of
                // the player's bounds at 40 pixels (10240/256), shifted by cameraOffset.
                SplinterCellCanvas.level.scrollX = -SplinterCellCanvas.player.posX + (((SplinterCellCanvas.player.flags & 0x1) == 0x0) ? 8192 : 16384);
                SplinterCellCanvas.level.scrollY = -bounds[3] + 10240 - SplinterCellCanvas.cameraOffset;
                // Player state 28 fills the screen with the failure text and skips the rest of the
                // frame, including the pending-mission check.
                if (SplinterCellCanvas.player.state == 28) {
                    g.fillRect(0, 0, 96, 65);
                    g.setColor(-1);
                    g.drawString("Mission failed", 9, 20, 0);
                    g.drawString("Try again", 22, 36, 0);
                    g.setColor(0);
                    return;
                }
                SplinterCellCanvas.level.paint(g);
                if (SplinterCellCanvas.player.alertLevel > 0) {
                    SplinterCellCanvas.scanSprite.setAnimation(SplinterCellCanvas.player.alertLevel);
                    SplinterCellCanvas.scanSprite.paint(g);
                }
                // Enemy.cooldown counts the alarm display down by one per frame. On Veteran
                // (difficulty above 0), the DETECTED banner is drawn black and then red one pixel
                // lower right while the count is above 140; reaching 140 reloads the mission
                // script, counts an agent lost and stops the player.
                if (Enemy.cooldown > 0) {
                    SplinterCellCanvas.alertSprite.paint(g);
                    if (SplinterCellCanvas.difficulty > 0 && Enemy.cooldown > 140) {
                        g.setFont(SplinterCellCanvas.largeFont);
                        g.setColor(0);
                        g.drawString("DETECTED!", 48, 30, 17);
                        g.setColor(16711680);
                        g.drawString("DETECTED!", 49, 31, 17);
                    }
                    Enemy.cooldown--;
                    if (Enemy.cooldown <= 140 && SplinterCellCanvas.difficulty > 0) {
                        // The restart ends the alarm, so it happens once.
                        Enemy.cooldown = 0;
                        SplinterCellCanvas.stats[4]++;
                        runScript(9 + SplinterCellCanvas.mission - 1);
                        SplinterCellCanvas.player.velocityX = 0;
                        SplinterCellCanvas.player.velocityY = 0;
                    }
                }
                // frameCount / 5 & 1 makes the hint blink: shown for five frames, hidden for the
                // next five.
                if (SplinterCellCanvas.hint != null && (this.frameCount / 5 & 0x1) != 0x0) {
                    g.setColor(-65536);
                    g.drawString(SplinterCellCanvas.hint, 49, 54, 16 | 0x1);
                    g.setColor(-256);
                    g.drawString(SplinterCellCanvas.hint, 48, 53, 16 | 0x1);
                }
                // The switch happens after drawing, so the last play frame stays on screen while
                // the mission intro takes over.
                if (SplinterCellCanvas.pendingMission != -1) {
                    SplinterCellCanvas.mission = SplinterCellCanvas.pendingMission;
                    SplinterCellCanvas.pendingMission = -1;
                    SplinterCellCanvas.state = 3;
                    SplinterCellCanvas.phase = 0;
                }
                break;
            }
            // Loading screen: phase 0 loads the menu and title images, and phase 1 runs
            // loadAssets.
            case 1: {
                if (SplinterCellCanvas.phase == 0) {
                    this.screenImage = null;
                    System.gc();
                    try {
                        this.menuImage = Image.createImage("/mn");
                        this.screenImage = Image.createImage("/in");
                        this.logoImage = Image.createImage("/li");
                        this.arrowLeft = Image.createImage("/ar");
                        this.arrowRight = Image.createImage("/ar2");
                    }
                    catch (Exception ex) {}
                    ++SplinterCellCanvas.phase;
                }
                else if (SplinterCellCanvas.phase == 1) {
                    // phase moves past 1 before loadAssets runs, so any paint that loadAssets
                    // forces only redraws the progress bar instead of starting the load again.
                    ++SplinterCellCanvas.phase;
                    this.loadAssets();
                }
                if (this.screenImage != null) {
                    g.drawImage(this.screenImage, 0, 0, 16 | 0x4);
                }
                if (this.logoImage != null) {
                    g.drawImage(this.logoImage, 72, 56, 16 | 0x4);
                    g.setColor(16777215);
                    // The bar is 19 pixels wide at 100 percent; for example, loadProgress 60 gives
                    // 60*19/100 = 11 pixels.
                    g.fillRect(72, 62, this.loadProgress * 19 / 100, 1);
                }
                System.gc();
                break;
            }
            // Mission intro: phase 0 draws the briefing card once, and the next frame holds it for
            // 1.5 s and then loads the mission.
            case 3: {
                if (SplinterCellCanvas.phase == 0) {
                    this.screenImage = null;
                    try {
                        this.screenImage = Image.createImage("/ld");
                        System.gc();
                    }
                    catch (Exception ex2) {}
                    g.setColor(0);
                    g.fillRect(0, 0, 96, 65);
                    g.drawImage(this.screenImage, 48, 10, 16 | 0x1);
                    g.setColor(16777215);
                    g.drawString("Mission " + mission, 49, 25, 16 | 0x1);
                    // A checkpoint keeps its own difficulty; the menus set -1 so the chosen difficulty
                    // is used.
                    if (level.checkpointDifficulty != -1) {
                        difficulty = level.checkpointDifficulty;
                    }
                    // Missions 6 and 9 always warn that no weapon is available; the other missions
                    // warn about alarms only on Veteran.
                    if (mission != 6 && mission != 9) {
                        if (difficulty > 0) {
                            g.setFont(smallFont);
                            g.drawString("Do not trigger", 48, 40, 0x10 | 0x1);
                            g.drawString("any alarm!", 48, 50, 0x10 | 0x1);
                        }
                    }
                    else {
                        g.setFont(smallFont);
                        g.drawString("No weapon", 48, 40, 0x10 | 0x1);
                        g.drawString("available!", 48, 50, 0x10 | 0x1);
                    }
                    ++SplinterCellCanvas.phase;
                    this.screenImage = null;
                    System.gc();
                    break;
                }
                // frameStart is reset so the full 1.5 s counts from here.
                frameStart = System.currentTimeMillis();
                waitMillis(1500L);
                DeviceControl.stopVibra();
                // Mission n loads level entry n-1 and script entry 8+n, so mission 2 uses entries
                // 1 and 10. Saving here records the mission being started, so Continue resumes it.
                level.loadLevel(readResource(0 + mission - 1));
                runScript(9 + mission - 1);
                SplinterCellCanvas.state = 0;
                saveGame();
                SplinterCellCanvas.transitionTimer = 6;
                playSound(11);
                break;
            }
            // Menu pages share the title picture and the bottom bar image; here phase only counts
            // frames, and on phase 0 the title picture is reloaded.
            case 4: {
                if (SplinterCellCanvas.phase == 0) {
                    this.screenImage = null;
                    this.logoImage = null;
                    try {
                        this.screenImage = Image.createImage("/in");
                        System.gc();
                    }
                    catch (Exception ex3) {}
                }
                g.drawImage(this.screenImage, 0, 0, 16 | 0x4);
                g.drawImage(this.menuImage, 0, 54, 16 | 0x4);
                g.setColor(16777215);
                g.setFont(SplinterCellCanvas.smallFont);
                ++SplinterCellCanvas.phase;
                switch (SplinterCellCanvas.submenu) {
                    case 0: {
                        g.drawString(mainMenu[SplinterCellCanvas.selection], 49, 54, 0x10 | 0x1);
                        // Mask 0x110 ('4' as 256, or code -6 as 16) steps back, and 0x420 ('6' as
                        // 1024, or code -7 as 32) steps forward. 0x1041 (the fire bit 4096, code
                        // -10 as 64, or code -1 as 1) confirms. The other menu pages use the same
                        // masks.
                        if ((SplinterCellCanvas.keysPressed & 0x110) != 0x0) {
                            --SplinterCellCanvas.selection;
                            if (SplinterCellCanvas.selection < 0) {
                                SplinterCellCanvas.selection = 4;
                            }
                            break;
                        }
                        if ((SplinterCellCanvas.keysPressed & 0x420) != 0x0) {
                            ++SplinterCellCanvas.selection;
                            if (SplinterCellCanvas.selection > 4) {
                                SplinterCellCanvas.selection = 0;
                            }
                            break;
                        }
                        // Continue jumps to the intro for the saved mission and keeps the
                        // checkpoint difficulty. New Game clears progress and asks for a
                        // difficulty. The last item sets state -1, which ends run's loop, saves
                        // and destroys the application.
                        if ((SplinterCellCanvas.keysPressed & 0x1041) != 0x0) {
                            if (SplinterCellCanvas.selection == 0) {
                                SplinterCellCanvas.state = 3;
                            }
                            else if (SplinterCellCanvas.selection == 1) {
                                this.resetProgress();
                                SplinterCellCanvas.submenu = 2;
                            }
                            else if (SplinterCellCanvas.selection == 2) {
                                SplinterCellCanvas.submenu = 1;
                                this.subMode = 0;
                            }
                            else if (SplinterCellCanvas.selection == 3) {
                                SplinterCellCanvas.state = 5;
                            }
                            else {
                                SplinterCellCanvas.state = -1;
                            }
                            SplinterCellCanvas.selection = 0;
                            SplinterCellCanvas.phase = 0;
                            this.creditsPage = 0;
                            break;
                        }
                        break;
                    }
                    case 1: {
                        // Items 0 and 1 show the label for the current setting: optionsMenu[4]
                        // replaces item 0 when sound is on, and the game layout name replaces item
                        // 1 when that layout is active.
                        if (SplinterCellCanvas.selection == 0 && SplinterCellCanvas.soundEnabled == 1) {
                            g.drawString(optionsMenu[4], 49, 54, 0x10 | 0x1);
                        }
                        else if (SplinterCellCanvas.selection == 1 && this.gameFacade == 1) {
                            g.drawString("Game facade", 49, 54, 0x10 | 0x1);
                        }
                        else {
                            g.drawString(optionsMenu[SplinterCellCanvas.selection], 49, 54, 0x10 | 0x1);
                        }
                        if ((SplinterCellCanvas.keysPressed & 0x110) != 0x0) {
                            --SplinterCellCanvas.selection;
                            if (SplinterCellCanvas.selection < 0) {
                                SplinterCellCanvas.selection = 3;
                            }
                            break;
                        }
                        if ((SplinterCellCanvas.keysPressed & 0x420) != 0x0) {
                            ++SplinterCellCanvas.selection;
                            if (SplinterCellCanvas.selection > 3) {
                                SplinterCellCanvas.selection = 0;
                            }
                            break;
                        }
                        if ((SplinterCellCanvas.keysPressed & 0x1041) != 0x0) {
                            // Back (item 3) returns to wherever options was opened from: subMode 0
                            // means the main menu and subMode 1 the pause menu.
                            switch (SplinterCellCanvas.selection) {
                                case 0: {
                                    SplinterCellCanvas.soundEnabled = 1 - SplinterCellCanvas.soundEnabled;
                                    break;
                                }
                                case 1: {
                                    this.gameFacade = 1 - this.gameFacade;
                                    break;
                                }
                                case 2: {
                                    SplinterCellCanvas.state = 13;
                                    this.helpPage = 0;
                                    break;
                                }
                                default: {
                                    if (this.subMode == 0) {
                                        SplinterCellCanvas.submenu = 0;
                                        break;
                                    }
                                    if (this.subMode == 1) {
                                        SplinterCellCanvas.selection = 0;
                                        SplinterCellCanvas.state = 7;
                                        break;
                                    }
                                    break;
                                }
                            }
                            // Every confirm saves, which is how the sound setting reaches the
                            // record.
                            saveGame();
                            // selection is reset only when the page changed, so toggling a setting
                            // leaves the cursor on it.
                            if (SplinterCellCanvas.submenu != 1) {
                                SplinterCellCanvas.selection = (byte)((SplinterCellCanvas.submenu == 0 && SplinterCellCanvas.difficulty == 0 && SplinterCellCanvas.unlocked[0] <= 1) ? 1 : 0);
                                SplinterCellCanvas.phase = 0;
                                this.helpPage = 0;
                            }
                            break;
                        }
                        // Bit 2 (code -2) also backs out, picking the return target by subMode
                        // just as item 3 does.
                        if ((SplinterCellCanvas.keysPressed & 0x2) != 0x0) {
                            if (this.subMode == 1) {
                                SplinterCellCanvas.selection = 0;
                                SplinterCellCanvas.state = 7;
                                break;
                            }
                            SplinterCellCanvas.selection = (byte)((SplinterCellCanvas.maxDifficulty == 0 && SplinterCellCanvas.unlocked[0] <= 1) ? 1 : 0);
                            SplinterCellCanvas.submenu = 0;
                            break;
                        }
                        break;
                    }
                    case 2: {
                        if (SplinterCellCanvas.maxDifficulty != 0) {
                            g.setColor(0);
                            g.fillRect(0, 0, 96, 65);
                            g.drawImage(this.menuImage, 0, 54, 16 | 0x4);
                            g.fillRect(20, 54, 66, 11);
                            g.setColor(9423372);
                            g.drawString("Choose", 48, 10, 16 | 0x1);
                            g.drawString("the difficulty", 48, 20, 16 | 0x1);
                            g.drawString("level:", 48, 30, 16 | 0x1);
                            g.setColor(16777215);
                            g.drawString(this.difficultyNames[SplinterCellCanvas.difficulty], 49, 54, 0x10 | 0x1);
                            // difficulty wraps within 0 to maxDifficulty, so with maxDifficulty 1
                            // it toggles between Normal and Veteran.
                            if ((SplinterCellCanvas.keysPressed & 0x110) != 0x0) {
                                --SplinterCellCanvas.difficulty;
                                if (SplinterCellCanvas.difficulty < 0) {
                                    SplinterCellCanvas.difficulty = SplinterCellCanvas.maxDifficulty;
                                }
                                break;
                            }
                            if ((SplinterCellCanvas.keysPressed & 0x420) != 0x0) {
                                ++SplinterCellCanvas.difficulty;
                                if (SplinterCellCanvas.difficulty > SplinterCellCanvas.maxDifficulty) {
                                    SplinterCellCanvas.difficulty = 0;
                                }
                                break;
                            }
                            if ((SplinterCellCanvas.keysPressed & 0x1041) != 0x0) {
                                SplinterCellCanvas.submenu = 4;
                                SplinterCellCanvas.selection = 0;
                                break;
                            }
                            if ((SplinterCellCanvas.keysPressed & 0x2) != 0x0) {
                                SplinterCellCanvas.selection = 0;
                                SplinterCellCanvas.submenu = 0;
                                break;
                            }
                            break;
                        }
                        SplinterCellCanvas.submenu = 4;
                        SplinterCellCanvas.selection = 0;
                        // only one difficulty: go straight on to the mission choice
                    }
                    case 4: {
                        // With only mission 1 open there is nothing to choose, so it starts at
                        // once; checkpointDifficulty -1 drops any checkpoint difficulty.
                        if (SplinterCellCanvas.unlocked[SplinterCellCanvas.difficulty] <= 1) {
                            SplinterCellCanvas.state = 3;
                            level.checkpointDifficulty = -1;
                            SplinterCellCanvas.phase = 0;
                            g.setColor(0);
                            g.fillRect(0, 0, 96, 65);
                            break;
                        }
                        g.drawString("Mission " + mission, 49, 54, 0x10 | 0x1);
                        // Stepping back past mission 1 wraps to 9 and is then clamped to the
                        // highest unlocked mission, while stepping forward past that mission wraps
                        // to 1. With unlocked 4, back from 1 gives 9 and then 4, and forward from
                        // 4 gives 5 and then 1.
                        if ((SplinterCellCanvas.keysPressed & 0x110) != 0x0) {
                            --SplinterCellCanvas.mission;
                            if (SplinterCellCanvas.mission < 1) {
                                SplinterCellCanvas.mission = 9;
                            }
                            if (SplinterCellCanvas.mission > SplinterCellCanvas.unlocked[SplinterCellCanvas.difficulty]) {
                                SplinterCellCanvas.mission = SplinterCellCanvas.unlocked[SplinterCellCanvas.difficulty];
                            }
                            break;
                        }
                        if ((SplinterCellCanvas.keysPressed & 0x420) != 0x0) {
                            ++SplinterCellCanvas.mission;
                            if (SplinterCellCanvas.mission > 9) {
                                SplinterCellCanvas.mission = 1;
                            }
                            if (SplinterCellCanvas.mission > SplinterCellCanvas.unlocked[SplinterCellCanvas.difficulty]) {
                                SplinterCellCanvas.mission = 1;
                            }
                            break;
                        }
                        if ((SplinterCellCanvas.keysPressed & 0x1041) != 0x0) {
                            SplinterCellCanvas.state = 3;
                            SplinterCellCanvas.phase = 0;
                            level.checkpointDifficulty = -1;
                            break;
                        }
                        // Back returns to the difficulty page, or to the main menu when the
                        // difficulty page is skipped because only Normal exists.
                        if ((SplinterCellCanvas.keysPressed & 0x2) != 0x0) {
                            SplinterCellCanvas.selection = 0;
                            if (SplinterCellCanvas.maxDifficulty == 0) {
                                SplinterCellCanvas.submenu = 0;
                                break;
                            }
                            SplinterCellCanvas.submenu = 2;
                        }
                        break;
                    }
                }
                break;
            }
            case 5: {
                g.setFont(SplinterCellCanvas.smallFont);
                g.setColor(0);
                g.fillRect(0, 0, 96, 65);
                g.setColor(16777215);
                // Mask 0x1043 (fire, code -10, code -2 or code -1) leaves the credits for the main
                // menu. 0x530 ('4', '6' or either soft key) turns the page, wrapping after page 4.
                if ((SplinterCellCanvas.keysPressed & 0x1043) != 0x0) {
                    SplinterCellCanvas.state = 4;
                    SplinterCellCanvas.submenu = 0;
                }
                else if ((SplinterCellCanvas.keysPressed & 0x530) != 0x0) {
                    ++this.creditsPage;
                    if (this.creditsPage > 4) {
                        this.creditsPage = 0;
                    }
                }
                switch (this.creditsPage) {
                    case 0: {
                        g.setFont(SplinterCellCanvas.largeFont);
                        g.drawString("Credits", 48, 2, 16 | 0x1);
                        g.setFont(SplinterCellCanvas.smallFont);
                        g.drawString("Game Design", 3, 18, 16 | 0x4);
                        g.drawString("Alain", 10, 30, 16 | 0x4);
                        g.drawString("Berthier", 20, 40, 16 | 0x4);
                        g.drawString("Marc Tessier", 10, 52, 16 | 0x4);
                        break;
                    }
                    case 1: {
                        g.drawString("Code", 3, 5, 16 | 0x4);
                        g.drawString("Paul Girard", 10, 20, 16 | 0x4);
                        g.drawString("Louis Marin", 10, 30, 16 | 0x4);
                        g.drawString("Hugo Lambert", 10, 40, 16 | 0x4);
                        g.drawString("Remy Duval", 10, 50, 16 | 0x4);
                        break;
                    }
                    case 2: {
                        g.drawString("2D Artist", 3, 5, 16 | 0x4);
                        g.drawString("Yves Perrin", 10, 20, 16 | 0x4);
                        g.drawString("Julien", 10, 30, 16 | 0x4);
                        g.drawString("Morvan", 20, 40, 16 | 0x4);
                        break;
                    }
                    case 3: {
                        g.drawString("SplinterCell Tm", 48, 5, 16 | 0x1);
                        g.drawString("is licensed to", 48, 15, 16 | 0x1);
                        g.drawString("Publisher", 48, 25, 16 | 0x1);
                        g.drawString("Holdings Ltd", 48, 35, 16 | 0x1);
                        g.drawString("All rights reserved", 48, 45, 16 | 0x1);
                        break;
                    }
                    case 4: {
                        g.drawString("Enjoy other", 48, 20, 16 | 0x1);
                        g.drawString("games on", 48, 30, 16 | 0x1);
                        g.drawString("www.games.example", 48, 40, 16 | 0x1);
                        break;
                    }
                }
                break;
            }
            // Pause menu drawn over the play screen: four items, with a triangle cursor at y 24
            // plus 10 pixels per item.
            case 7: {
                g.setClip(0, 0, 96, 65);
                g.setColor(16777215);
                g.fillRect(0, 0, 96, 10);
                g.fillRect(6, 10, 84, 54);
                g.setColor(0);
                g.fillRect(0, 10, 96, 1);
                g.setFont(SplinterCellCanvas.smallFont);
                g.drawString("Splinter Cell", 0, 0, 16 | 0x4);
                // The version text comes from the MIDlet-Version property of the application
                // descriptor.
                g.drawString("v" + cMIDlet.instance.getAppProperty("MIDlet-Version"), 96, 0, 16 | 0x8);
                g.drawRect(6, 10, 84, 54);
                g.drawString("Diff: " + difficultyNames[difficulty], 20, 14, 16 | 0x4);
                DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                dg.fillTriangle(10, 24 + SplinterCellCanvas.selection * 10, 10, 30 + SplinterCellCanvas.selection * 10, 15, 27 + SplinterCellCanvas.selection * 10, -16777216);
                for (int i = 0; i < 4; ++i) {
                    g.drawString(this.titleMenu[i], 20, 24 + i * 10, 16 | 0x4);
                }
                // Here 0x201 ('2' or code -1) moves up and 0x8002 ('8' or code -2) moves down, and
                // fire or either soft key (0x1030) confirms.
                if ((SplinterCellCanvas.keysPressed & 0x201) != 0x0) {
                    --SplinterCellCanvas.selection;
                    if (SplinterCellCanvas.selection < 0) {
                        SplinterCellCanvas.selection = 3;
                    }
                    break;
                }
                if ((SplinterCellCanvas.keysPressed & 0x8002) != 0x0) {
                    ++SplinterCellCanvas.selection;
                    if (SplinterCellCanvas.selection > 3) {
                        SplinterCellCanvas.selection = 0;
                    }
                    break;
                }
                if ((SplinterCellCanvas.keysPressed & 0x1030) != 0x0) {
                    // Resume returns to play without reloading. Options opens the options page
                    // with subMode 1 so that Back comes here again. Menu goes to the main menu,
                    // and Exit ends the run loop.
                    if (SplinterCellCanvas.selection == 0) {
                        SplinterCellCanvas.state = 0;
                    }
                    else if (SplinterCellCanvas.selection == 1) {
                        SplinterCellCanvas.state = 4;
                        this.subMode = 1;
                        SplinterCellCanvas.submenu = 1;
                    }
                    else if (SplinterCellCanvas.selection == 2) {
                        SplinterCellCanvas.state = 4;
                        SplinterCellCanvas.submenu = 0;
                    }
                    else if (SplinterCellCanvas.selection == 3) {
                        SplinterCellCanvas.state = -1;
                    }
                    SplinterCellCanvas.selection = (byte)((SplinterCellCanvas.submenu == 0 && SplinterCellCanvas.maxDifficulty == 0 && SplinterCellCanvas.unlocked[0] <= 1) ? 1 : 0);
                    SplinterCellCanvas.phase = 0;
                    break;
                }
                break;
            }
            // Splash sequence paced at 150 ms per frame by run. Phase 0 draws one picture, and
            // phases 16, 31 and 46 draw 65-pixel bands of a taller strip at offsets 0, -65 and
            // -130. Other phases draw nothing, and phase 60 (about 9 s) starts loading.
            case 8: {
                try {
                    switch (SplinterCellCanvas.phase) {
                        case 0: {
                            this.screenImage = null;
                            System.gc();
                            this.screenImage = Image.createImage("/gam");
                            g.setColor(255, 255, 255);
                            g.fillRect(0, 0, 96, 65);
                            g.setColor(0);
                            g.drawImage(this.screenImage, 8, 23, 0);
                            break;
                        }
                        case 16:
                        case 31:
                        case 46: {
                            this.screenImage = null;
                            System.gc();
                            this.screenImage = Image.createImage("/s");
                            g.drawImage(this.screenImage, 0, (SplinterCellCanvas.phase <= 30) ? 0 : ((SplinterCellCanvas.phase <= 45) ? -65 : -130), 16 | 0x4);
                            break;
                        }
                    }
                }
                catch (Exception ex4) {}
                ++SplinterCellCanvas.phase;
                if (SplinterCellCanvas.phase == 60) {
                    SplinterCellCanvas.state = 1;
                    SplinterCellCanvas.phase = 0;
                    break;
                }
                break;
            }
            // Debriefing with two tabs of stats. Any key in 0x8703 switches tab, while 0x1070
            // (fire, code -10 or a soft key) continues and zeroes all six counters.
            case 10: {
                g.setColor(0);
                g.fillRect(0, 0, 96, 65);
                g.setColor(9423372);
                g.setFont(SplinterCellCanvas.largeFont);
                g.fillRect(0, 2, 96, 1);
                g.drawString("Debriefing", 48, 4, 0x1 | 0x10);
                g.fillRect(0, 5 + SplinterCellCanvas.largeFontHeight, 96, 1);
                g.setFont(SplinterCellCanvas.smallFont);
                int py = 3 + SplinterCellCanvas.largeFontHeight + 7;
                g.drawImage(this.arrowLeft, 88, 55, 16 | 0x4);
                g.drawImage(this.arrowRight, 3, 55, 16 | 0x4);
                switch (this.debriefTab) {
                    case 0: {
                        g.drawString("Guards Stunted:", 2, py, 16 | 0x4);
                        g.drawString(new StringBuffer().append(SplinterCellCanvas.stats[2]).toString(), 94, py, 16 | 0x8);
                        py += SplinterCellCanvas.smallFontHeight + 2;
                        g.drawString("Bullets fired:", 2, py, 16 | 0x4);
                        g.drawString(new StringBuffer().append(SplinterCellCanvas.stats[0]).toString(), 94, py, 16 | 0x8);
                        py += SplinterCellCanvas.smallFontHeight + 2;
                        g.drawString("Guards Killed:", 2, py, 16 | 0x4);
                        g.drawString(new StringBuffer().append(SplinterCellCanvas.stats[1]).toString(), 94, py, 16 | 0x8);
                        break;
                    }
                    case 1: {
                        g.drawString("Alarms:", 2, py, 16 | 0x4);
                        g.drawString(new StringBuffer().append(SplinterCellCanvas.stats[3]).toString(), 94, py, 16 | 0x8);
                        py += SplinterCellCanvas.smallFontHeight + 2;
                        g.drawString("Agents Lost:", 2, py, 16 | 0x4);
                        g.drawString(new StringBuffer().append(SplinterCellCanvas.stats[4]).toString(), 94, py, 16 | 0x8);
                        py += SplinterCellCanvas.smallFontHeight + 2;
                        g.drawString("Time:", 2, py, 16 | 0x4);
                        // phase++ & 1 draws the time on every other frame, so it blinks. For
                        // example, stats[5] = 125000 is 125 s, shown as 02:05.
                        if ((SplinterCellCanvas.phase++ & 0x1) != 0x0) {
                            break;
                        }
                        final int mins = SplinterCellCanvas.stats[5] / 1000 / 60;
                        final int secs = SplinterCellCanvas.stats[5] / 1000 % 60;
                        g.drawString(" " + mins / 10 % 10 + mins % 10 + ":" + secs / 10 % 10 + secs % 10, 94, py, 16 | 0x8);
                        break;
                    }
                }
                if ((SplinterCellCanvas.keysPressed & 0x1070) != 0x0) {
                    this.debriefTab = 0;
                    for (int i = 0; i < 6; ++i) {
                        SplinterCellCanvas.stats[i] = 0;
                    }
                    // mission is 10 only after the last mission's completion has raised it.
                    // Continuing then opens the reward screen if Veteran was just unlocked, or
                    // returns to the completion state otherwise; any other mission goes to its
                    // intro.
                    if (SplinterCellCanvas.mission == 10) {
                        SplinterCellCanvas.phase = 0;
                        if (SplinterCellCanvas.veteranUnlocked) {
                            SplinterCellCanvas.state = 17;
                            SplinterCellCanvas.transitionTimer = 6;
                            break;
                        }
                        SplinterCellCanvas.state = 16;
                        break;
                    }
                    else {
                        SplinterCellCanvas.state = 3;
                        Collider.respawnTime = -1L;
                        SplinterCellCanvas.phase = 0;
                        break;
                    }
                }
                else {
                    if ((SplinterCellCanvas.keysPressed & 0x8703) != 0x0) {
                        this.debriefTab ^= 0x1;
                        break;
                    }
                    break;
                }
            }
            // Help pages turn and close with the same keys as the credits, but leaving returns to
            // the options page (submenu 1).
            case 13: {
                g.setFont(SplinterCellCanvas.smallFont);
                g.setColor(0);
                g.fillRect(0, 0, 96, 65);
                g.setColor(16777215);
                if ((SplinterCellCanvas.keysPressed & 0x1043) != 0x0) {
                    SplinterCellCanvas.state = 4;
                    SplinterCellCanvas.submenu = 1;
                }
                else if ((SplinterCellCanvas.keysPressed & 0x530) != 0x0) {
                    ++this.helpPage;
                    if (this.helpPage > 6) {
                        this.helpPage = 0;
                    }
                }
                switch (this.helpPage) {
                    case 0: {
                        g.drawString("Normal facade", 48, 30, 16 | 0x1);
                        break;
                    }
                    case 1: {
                        g.drawString("Acrobatics", 48, 2, 16 | 0x1);
                        g.drawString("4/6 to move", 2, 17, 16 | 0x4);
                        g.drawString("2 to Jump", 2, 27, 16 | 0x4);
                        g.drawString("8 to crouch", 2, 37, 16 | 0x4);
                        g.drawString("8 again to suspend", 2, 47, 16 | 0x4);
                        break;
                    }
                    case 2: {
                        g.drawString("Stealth", 48, 2, 16 | 0x1);
                        g.drawString("Press 2 on dark", 2, 25, 16 | 0x4);
                        g.drawString("niche to hide.", 2, 35, 16 | 0x4);
                        break;
                    }
                    case 3: {
                        g.drawString("Action", 48, 2, 16 | 0x1);
                        g.drawString("1, 3, 5 to shoot", 2, 20, 16 | 0x4);
                        g.drawString("or to activate", 2, 30, 16 | 0x4);
                        g.drawString("computer", 2, 40, 16 | 0x4);
                        break;
                    }
                    case 4: {
                        g.drawString("Menu", 48, 2, 16 | 0x1);
                        g.drawString("Left menu key to", 2, 20, 16 | 0x4);
                        g.drawString("open the pause", 2, 30, 16 | 0x4);
                        g.drawString("menu.", 2, 40, 16 | 0x4);
                        break;
                    }
                    case 5: {
                        g.drawString("Game facade", 48, 30, 16 | 0x1);
                        break;
                    }
                    case 6: {
                        g.drawString("Changes", 48, 2, 16 | 0x1);
                        g.drawString("4,6,7,9 to shoot", 2, 20, 16 | 0x4);
                        g.drawString("or to activate", 2, 30, 16 | 0x4);
                        g.drawString("computer", 2, 40, 16 | 0x4);
                        g.drawString("5 to crouch", 2, 51, 16 | 0x4);
                        break;
                    }
                }
                break;
            }
            // Mission complete: phase 0 draws the result picture, /cong when mission is 10 and
            // /levd otherwise. The next frame waits 2 s if a picture was drawn and then records
            // progress.
            case 16: {
                if (SplinterCellCanvas.phase == 0) {
                    try {
                        if (SplinterCellCanvas.mission != 11 || SplinterCellCanvas.difficulty >= 2) {
                            this.screenImage = Image.createImage("/lc");
                            g.drawImage(this.screenImage, 0, 0, 16 | 0x4);
                            if (SplinterCellCanvas.mission == 10) {
                                g.drawImage(Image.createImage("/cong"), 0, 47, 16 | 0x4);
                            }
                            else {
                                g.drawImage(Image.createImage("/levd"), 4, 47, 16 | 0x4);
                            }
                        }
                        else {
                            this.screenImage = null;
                        }
                        ++SplinterCellCanvas.phase;
                    }
                    catch (Exception ex5) {}
                    break;
                }
                if (this.screenImage != null) {
                    this.screenImage = null;
                    System.gc();
                    this.waitMillis(2000L);
                }
                // The unlock count for this difficulty rises by one only when this mission was the
                // furthest one open, and never past 9. Finishing mission 3 with unlocked 3 gives
                // 4, while replaying mission 2 changes nothing.
                if (SplinterCellCanvas.unlocked[SplinterCellCanvas.difficulty] <= SplinterCellCanvas.mission && SplinterCellCanvas.unlocked[SplinterCellCanvas.difficulty] < 9) {
                    SplinterCellCanvas.unlocked[SplinterCellCanvas.difficulty]++;
                }
                // Clearing the checkpoint position and slots makes runScript take the next
                // mission's start point from its script.
                level.checkpointX = -1;
                level.checkpointY = -1;
                for (int i2 = 0; i2 < 12; ++i2) {
                    level.slots[i2] = -1;
                }
                // Mission 10 here means the second visit, after the final debrief. It returns to
                // the main menu with mission 1 and, when Veteran was just unlocked, opens the
                // difficulty choice set to Veteran.
                if (SplinterCellCanvas.mission == 10) {
                    SplinterCellCanvas.phase = 0;
                    SplinterCellCanvas.state = 4;
                    SplinterCellCanvas.phase = 0;
                    SplinterCellCanvas.selection = 1;
                    SplinterCellCanvas.keysPressed = 0;
                    this.creditsPage = 0;
                    SplinterCellCanvas.mission = 1;
                    if (SplinterCellCanvas.veteranUnlocked && SplinterCellCanvas.difficulty < 2) {
                        SplinterCellCanvas.submenu = 2;
                        SplinterCellCanvas.difficulty = SplinterCellCanvas.maxDifficulty;
                    }
                    else {
                        SplinterCellCanvas.submenu = 0;
                    }
                    this.screenImage = null;
                    System.gc();
                    break;
                }
                // Otherwise the next mission becomes current and the debrief is shown. Finishing
                // mission 9 on the highest difficulty while maxDifficulty is 0 unlocks Veteran,
                // and the debrief then leads to the reward screen.
                ++SplinterCellCanvas.mission;
                SplinterCellCanvas.pendingMission = -1;
                SplinterCellCanvas.phase = 0;
                SplinterCellCanvas.state = 10;
                SplinterCellCanvas.transitionTimer = 6;
                SplinterCellCanvas.veteranUnlocked = false;
                if (SplinterCellCanvas.mission == 10 && SplinterCellCanvas.difficulty == SplinterCellCanvas.maxDifficulty && SplinterCellCanvas.maxDifficulty < 1) {
                    SplinterCellCanvas.veteranUnlocked = true;
                    ++SplinterCellCanvas.maxDifficulty;
                    if (SplinterCellCanvas.maxDifficulty > 1) {
                        SplinterCellCanvas.maxDifficulty = 1;
                    }
                }
                break;
            }
            // Reward screen for the new difficulty. Confirming returns to the completion state at
            // phase 0, which goes back to the main menu because mission is 10.
            case 17: {
                g.setColor(0);
                g.fillRect(0, 0, 96, 65);
                g.setColor(9423372);
                g.setFont(SplinterCellCanvas.largeFont);
                g.fillRect(0, 2, 96, 1);
                g.drawString("Reward", 48, 4, 0x1 | 0x10);
                g.fillRect(0, 5 + SplinterCellCanvas.largeFontHeight, 96, 1);
                g.setFont(SplinterCellCanvas.smallFont);
                int py2 = 3 + SplinterCellCanvas.largeFontHeight + 10;
                g.drawString("New level", 48, py2, 0x1 | 0x10);
                py2 += SplinterCellCanvas.smallFontHeight + 2;
                g.drawString("of difficulty", 48, py2, 0x1 | 0x10);
                py2 += SplinterCellCanvas.smallFontHeight + 2;
                g.drawString("available!", 48, py2, 0x1 | 0x10);
                if ((SplinterCellCanvas.keysPressed & 0x1043) != 0x0) {
                    SplinterCellCanvas.phase = 0;
                    SplinterCellCanvas.state = 16;
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * True for exactly 8, 10 and 12; every other value, including negatives, gives false.
     */
    static final boolean isSpecialCode(final int chr) {
        if (chr == 8) {
            return true;
        }
        if (chr == 10) {
            return true;
        }
        if (chr == 12) {
            return true;
        }
        return false;
    }
    
    /**
     * Starts a new game at mission 1 and clears the checkpoint position, flags and slots.
     */
    private final void resetProgress() {
        // Clearing soundBlocked lets sounds play again after a new game starts.
        SplinterCellCanvas.soundBlocked = false;
        SplinterCellCanvas.mission = 1;
        level.checkpointFlags = 0;
        level.checkpointX = -1;
        level.checkpointY = -1;
        for (int i = 0; i < 12; ++i) {
            level.slots[i] = -1;
        }
    }
    
    /**
     * Opens or creates the record store. When a record exists, its first seven bytes are copied
     * into mission, difficulty, maxDifficulty, unlocked and soundEnabled; otherwise a record of
     * defaults is added as record 1.
     */
    private static final void loadGame() {
        // Sound defaults to on, so a newly created record stores soundEnabled 1 while its mission
        // byte stays 0.
        SplinterCellCanvas.saveData[6] = 1;
        try {
            final RecordStore store = RecordStore.openRecordStore("SplinterCell", true);
            if (store.getNumRecords() > 0) {
                store.getRecord(1, SplinterCellCanvas.saveData, 0);
                SplinterCellCanvas.mission = SplinterCellCanvas.saveData[0];
                SplinterCellCanvas.difficulty = SplinterCellCanvas.saveData[1];
                SplinterCellCanvas.maxDifficulty = SplinterCellCanvas.saveData[2];
                SplinterCellCanvas.unlocked[0] = SplinterCellCanvas.saveData[3];
                SplinterCellCanvas.unlocked[1] = SplinterCellCanvas.saveData[4];
                SplinterCellCanvas.unlocked[2] = SplinterCellCanvas.saveData[5];
                SplinterCellCanvas.soundEnabled = SplinterCellCanvas.saveData[6];
            }
            else {
                SplinterCellCanvas.selection = 1;
                store.addRecord(SplinterCellCanvas.saveData, 0, RECORD_SIZE);
            }
            store.closeRecordStore();
        }
        catch (Exception ex) {}
        System.gc();
    }
    
    /**
     * Writes the seven setting bytes back into record 1. It opens the store without creating it,
     * so it changes nothing unless loadGame has created the record, and any failure is ignored.
     */
    private static final void saveGame() {
        try {
            final RecordStore store = RecordStore.openRecordStore("SplinterCell", false);
            if (store.getNumRecords() > 0) {
                SplinterCellCanvas.saveData[0] = (byte)SplinterCellCanvas.mission;
                SplinterCellCanvas.saveData[1] = (byte)SplinterCellCanvas.difficulty;
                SplinterCellCanvas.saveData[2] = (byte)SplinterCellCanvas.maxDifficulty;
                SplinterCellCanvas.saveData[3] = (byte)SplinterCellCanvas.unlocked[0];
                SplinterCellCanvas.saveData[4] = (byte)SplinterCellCanvas.unlocked[1];
                SplinterCellCanvas.saveData[5] = (byte)SplinterCellCanvas.unlocked[2];
                SplinterCellCanvas.saveData[6] = (byte)SplinterCellCanvas.soundEnabled;
                store.setRecord(1, SplinterCellCanvas.saveData, 0, RECORD_SIZE);
            }
            store.closeRecordStore();
        }
        catch (Exception ex) {}
        System.gc();
    }
    
    /**
     * Rebuilds the level's objects from script entry idx: the level is disposed, and then each
     * line creates the player start, a trigger, an enemy or a monster. A line holds type, x, y,
     * width, height and flags, then a delay and one number that is read and dropped; the exception
     * is type 10 with flags 800, whose remainder is free text. Missing or non-numeric fields read
     * as 0.
     */
    static final void runScript(final int idx) {
        SplinterCellCanvas.transitionTimer = 6;
        SplinterCellCanvas.script = new String(readResource(idx));
        SplinterCellCanvas.scriptPos = 0;
        SplinterCellCanvas.soundBlocked = false;
        SplinterCellCanvas.level.dispose();
        while (nextScriptLine()) {
            final int scriptValue = nextScriptNumber();
            final int scriptX = nextScriptNumber();
            final int scriptY = nextScriptNumber();
            final int scriptWidth = nextScriptNumber();
            final int scriptHeight = nextScriptNumber();
            final int scriptFlags = nextScriptNumber();
            String hintText = null;
            int scriptDelay = 0;
            if (scriptValue == 10 && scriptFlags == 800) {
                // the rest of the line is the trigger's text
                while (linePos < SplinterCellCanvas.scriptLine.length() && (SplinterCellCanvas.scriptLine.charAt(SplinterCellCanvas.linePos) == ' ' || SplinterCellCanvas.scriptLine.charAt(SplinterCellCanvas.linePos) == '\t')) {
                    ++linePos;
                }
                hintText = "";
                while (linePos < SplinterCellCanvas.scriptLine.length()) {
                    hintText += SplinterCellCanvas.scriptLine.charAt(SplinterCellCanvas.linePos);
                    ++linePos;
                }
                scriptDelay = 1;
            }
            else {
                scriptDelay = nextScriptNumber();
                nextScriptNumber();
            }
            switch (scriptValue) {
                // Type 0 is the player start, and a line at (0, 0) is skipped. Script coordinates
                // are pixels shifted left by 8, so x 12 becomes 3072.
                case 0: {
                    if (scriptX == 0 && scriptY == 0) {
                        continue;
                    }
                    // The script start is used only when no checkpoint is stored. When one is, the
                    // killed and stunned counters are zeroed instead.
                    if (SplinterCellCanvas.level.checkpointX == -1 && SplinterCellCanvas.level.checkpointY == -1) {
                        SplinterCellCanvas.level.checkpointX = scriptX << 8;
                        SplinterCellCanvas.level.checkpointY = scriptY << 8;
                    }
                    else {
                        SplinterCellCanvas.stats[2] = (SplinterCellCanvas.stats[1] = 0);
                    }
                    // A checkpoint keeps the difficulty it was made on; a fresh start records the
                    // current one.
                    if (SplinterCellCanvas.level.checkpointDifficulty != -1) {
                        SplinterCellCanvas.difficulty = SplinterCellCanvas.level.checkpointDifficulty;
                    }
                    else {
                        SplinterCellCanvas.level.checkpointDifficulty = SplinterCellCanvas.difficulty;
                    }
                    SplinterCellCanvas.player.posX = SplinterCellCanvas.level.checkpointX;
                    SplinterCellCanvas.player.posY = SplinterCellCanvas.level.checkpointY;
                    SplinterCellCanvas.player.cameraY = SplinterCellCanvas.level.scrollY;
                    // A non-zero width sets flag bit 0, which moves the camera's horizontal anchor
                    // from 32 to 64 pixels.
                    if (scriptWidth != 0) {
                        SplinterCellCanvas.player.flags |= 0x1;
                    }
                    SplinterCellCanvas.player.level = SplinterCellCanvas.level;
                    SplinterCellCanvas.level.addSprite(SplinterCellCanvas.player, false);
                    SplinterCellCanvas.level.scrollX = -SplinterCellCanvas.player.posX + (((SplinterCellCanvas.player.flags & 0x1) == 0x0) ? 8192 : 16384);
                    SplinterCellCanvas.level.scrollY = -SplinterCellCanvas.player.posY + 10240;
                    // flags is replaced by level.checkpointFlags after scrollX has already used the
                    // facing bit.
                    if (SplinterCellCanvas.level.checkpointX != -1 || SplinterCellCanvas.level.checkpointY != -1) {
                        SplinterCellCanvas.player.flags = SplinterCellCanvas.level.checkpointFlags;
                    }
                    // drop the player until there is ground below
                    int tile1 = SplinterCellCanvas.level.tileAtPixel((SplinterCellCanvas.player.posX >> 8) - 1, SplinterCellCanvas.player.posY >> 8);
                    int tile2 = SplinterCellCanvas.level.tileAtPixel(SplinterCellCanvas.player.posX >> 8, SplinterCellCanvas.player.posY >> 8);
                    // The pixels one left of posX and at posX are tested on the row of posY, and
                    // posY moves down one pixel (256) per step until either tile blocks.
                    while (!Collider.isBlocking(tile1) && !Collider.isBlocking(tile2)) {
                        SplinterCellCanvas.player.posY += 256;
                        tile1 = SplinterCellCanvas.level.tileAtPixel((SplinterCellCanvas.player.posX >> 8) - 1, SplinterCellCanvas.player.posY >> 8);
                        tile2 = SplinterCellCanvas.level.tileAtPixel(SplinterCellCanvas.player.posX >> 8, SplinterCellCanvas.player.posY >> 8);
                    }
                    continue;
                }
                // Types 10 and 13 build triggers, types 1 and 2 build enemies, and types 3, 4 and
                // 6 build monsters; any other type is read and skipped.
                case 10: {
                    new Trigger(SplinterCellCanvas.level, SplinterCellCanvas.player, scriptX, scriptY, scriptWidth, scriptHeight, scriptFlags, true, hintText);
                    continue;
                }
                case 13: {
                    new Trigger(SplinterCellCanvas.level, SplinterCellCanvas.player, scriptX, scriptY, scriptWidth, scriptHeight, scriptFlags, scriptDelay);
                    continue;
                }
                case 1: {
                    new Enemy(1, 15, SplinterCellCanvas.level, scriptX, scriptY, scriptWidth, scriptHeight, scriptFlags, scriptDelay != 0);
                    continue;
                }
                case 2: {
                    new Enemy(2, 19, SplinterCellCanvas.level, scriptX, scriptY, scriptWidth, scriptHeight);
                    continue;
                }
                case 3: {
                    new Monster(2, 17, SplinterCellCanvas.level, scriptX, scriptY, scriptWidth, scriptHeight, scriptFlags);
                    continue;
                }
                case 6: {
                    new Monster(1, SplinterCellCanvas.level, scriptX, scriptY);
                    continue;
                }
                case 4: {
                    new Monster(3, 16, SplinterCellCanvas.level, scriptX, scriptY, scriptWidth);
                    continue;
                }
            }
        }
        // The script text and current line are dropped after parsing, and scriptPos and linePos
        // are reset so the next parse starts at the beginning.
        SplinterCellCanvas.script = null;
        SplinterCellCanvas.scriptLine = null;
        SplinterCellCanvas.scriptPos = 0;
        SplinterCellCanvas.linePos = 0;
    }
    
    /**
     * Plays soundData[soundId] once at full gain (255) when sound is on and not blocked. The first
     * call creates the Sound object; later calls stop it if it is still playing and load the new
     * data into the same object.
     */
    static final void playSound(final int soundId) {
        if (SplinterCellCanvas.soundBlocked) {
            return;
        }
        if (SplinterCellCanvas.soundEnabled == 1) {
            if (SplinterCellCanvas.currentSoundId == -1) {
                SplinterCellCanvas.currentSound = new Sound(SplinterCellCanvas.soundData[soundId], 1);
                SplinterCellCanvas.currentSound.setGain(255);
                SplinterCellCanvas.currentSound.play(1);
                SplinterCellCanvas.currentSoundId = soundId;
            }
            else {
                if (SplinterCellCanvas.currentSound.getState() == Sound.SOUND_PLAYING) {
                    SplinterCellCanvas.currentSound.stop();
                }
                SplinterCellCanvas.currentSound.init(SplinterCellCanvas.soundData[soundId], 1);
                SplinterCellCanvas.currentSound.setGain(255);
                SplinterCellCanvas.currentSound.play(1);
            }
        }
        DeviceControl.stopVibra();
    }
    
    /**
     * Skips spaces, tabs and line breaks, then copies characters up to the next CR or LF into
     * scriptLine and resets linePos. It returns false when the script is null or fully read, and
     * because leading line breaks are skipped, blank lines never become a line.
     */
    private static final boolean nextScriptLine() {
        if (SplinterCellCanvas.script == null || SplinterCellCanvas.scriptPos >= SplinterCellCanvas.script.length()) {
            return false;
        }
        while (SplinterCellCanvas.scriptPos < SplinterCellCanvas.script.length() && (SplinterCellCanvas.script.charAt(SplinterCellCanvas.scriptPos) == ' ' || SplinterCellCanvas.script.charAt(SplinterCellCanvas.scriptPos) == '\n' || SplinterCellCanvas.script.charAt(SplinterCellCanvas.scriptPos) == '\r' || SplinterCellCanvas.script.charAt(SplinterCellCanvas.scriptPos) == '\t')) {
            ++scriptPos;
        }
        SplinterCellCanvas.scriptLine = "";
        while (SplinterCellCanvas.scriptPos < SplinterCellCanvas.script.length() && SplinterCellCanvas.script.charAt(SplinterCellCanvas.scriptPos) != '\n' && SplinterCellCanvas.script.charAt(SplinterCellCanvas.scriptPos) != '\r') {
            SplinterCellCanvas.scriptLine += SplinterCellCanvas.script.charAt(SplinterCellCanvas.scriptPos);
            ++scriptPos;
        }
        SplinterCellCanvas.linePos = 0;
        return SplinterCellCanvas.scriptLine != "";
    }
    
    /**
     * Reads the next space- or tab-separated token of scriptLine as an int. An exhausted line, or
     * a token that Integer.parseInt rejects, gives 0, so "-1" reads as -1 and "ab" as 0.
     */
    private static final int nextScriptNumber() {
        if (SplinterCellCanvas.scriptLine == null || SplinterCellCanvas.linePos >= SplinterCellCanvas.scriptLine.length()) {
            return 0;
        }
        String token = "";
        int value = 0;
        while (SplinterCellCanvas.linePos < SplinterCellCanvas.scriptLine.length() && (SplinterCellCanvas.scriptLine.charAt(SplinterCellCanvas.linePos) == ' ' || SplinterCellCanvas.scriptLine.charAt(SplinterCellCanvas.linePos) == '\t')) {
            ++linePos;
        }
        while (SplinterCellCanvas.linePos < SplinterCellCanvas.scriptLine.length() && SplinterCellCanvas.scriptLine.charAt(SplinterCellCanvas.linePos) != ' ' && SplinterCellCanvas.scriptLine.charAt(SplinterCellCanvas.linePos) != '\t') {
            token += SplinterCellCanvas.scriptLine.charAt(SplinterCellCanvas.linePos);
            ++SplinterCellCanvas.linePos;
        }
        try {
            value = Integer.parseInt(token);
        }
        catch (Exception e) {
            value = 0;
        }
        return value;
    }
    
    /**
     * Makes this canvas current and starts the game thread, whose run method begins at the splash
     * state.
     */
    SplinterCellCanvas() {
        Display.getDisplay(cMIDlet.instance).setCurrent(this);
        new Thread(this).start();
    }
    
    /**
     * Replaces keysDown with the new key's bit rather than adding to it, so only the latest key
     * counts; presses are dropped while transitionTimer is above 0.
     */
    protected final void keyPressed(final int keyCode) {
        if (SplinterCellCanvas.transitionTimer > 0) {
            return;
        }
        SplinterCellCanvas.keysDown = this.keyMask(keyCode);
    }
    
    /**
     * Holding a key reasserts its bit, so it counts as down again after any frame that cleared it.
     */
    protected final void keyRepeated(final int keyCode) {
        if (SplinterCellCanvas.transitionTimer > 0) {
            return;
        }
        SplinterCellCanvas.keysDown = this.keyMask(keyCode);
    }
    
    /**
     * If a frame has already seen the key, its bit is cleared now; otherwise it goes into
     * keysPending so a tap shorter than one frame still reaches drawScreen once. For example, if
     * '2' is pressed and released between frames, keysDown keeps 512 and keysPending gets 512; the
     * next paint reports it pressed and then clears keysDown.
     */
    protected final void keyReleased(final int keyCode) {
        if ((SplinterCellCanvas.keysLastFrame & this.keyMask(keyCode)) != 0x0) {
            SplinterCellCanvas.keysDown &= ~this.keyMask(keyCode);
        }
        else {
            SplinterCellCanvas.keysPending |= this.keyMask(keyCode);
        }
    }
    
    // Maps a key code to an action bit; the game facade remaps the keypad while playing.
    private int keyMask(final int key) {
        // Codes 48 to 57 are the MIDP keys '0' to '9', and 35 is '#'. Bit 4096 is fire or confirm,
        // 256 and 1024 step back and forward in menus, and 512 and 32768 are the up and down bits.
        // Codes -6 and -7 give 16 and 32, the bits that open the pause menu during play.
        switch (key) {
            case -1: {
                return 1;
            }
            case -2: {
                return 2;
            }
            case 50: {
                return 512;
            }
            case 56: {
                // In the game layout during play, '8' gives no bit, because '5' takes over its
                // 32768 bit.
                if (this.gameFacade != 0 && SplinterCellCanvas.state == 0) {
                    return 0;
                }
                return 32768;
            }
            case -7: {
                return 32;
            }
            case -6: {
                return 16;
            }
            case -10: {
                return 64;
            }
            case 49: {
                // '1' and '3' give the fire bit in the regular layout and the 256 and 1024 bits in
                // the game layout, in every state.
                if (this.gameFacade == 0) {
                    return 4096;
                }
                return 256;
            }
            case 51: {
                if (this.gameFacade == 0) {
                    return 4096;
                }
                return 1024;
            }
            case 52: {
                if (this.gameFacade != 0 && SplinterCellCanvas.state == 0) {
                    return 4096;
                }
                return 256;
            }
            case 54: {
                if (this.gameFacade != 0 && SplinterCellCanvas.state == 0) {
                    return 4096;
                }
                return 1024;
            }
            // '7' and '9' give a bit only in the game layout during play.
            case 55:
            case 57: {
                if (this.gameFacade != 0 && SplinterCellCanvas.state == 0) {
                    return 4096;
                }
                return 0;
            }
            case 53: {
                if (this.gameFacade != 0 && SplinterCellCanvas.state == 0) {
                    return 32768;
                }
                return 4096;
            }
            case 35: {
                return 262144;
            }
            case 48: {
                return 131072;
            }
            default: {
                return 0;
            }
        }
    }
    
    /**
     * Clears paused and makes this canvas current again, so frames are drawn once more.
     */
    public final void resume() {
        SplinterCellCanvas.paused = false;
        Display.getDisplay(cMIDlet.instance).setCurrent(this);
    }
    
    /**
     * Only sets the flag: the run loop keeps timing frames but stops repainting.
     */
    public final void pause() {
        SplinterCellCanvas.paused = true;
    }
    
    /**
     * Game loop: each pass yields, counts down transitionTimer, stamps frameStart, paints
     * synchronously unless paused, and pads the frame to 150 ms on the splash or 75 ms elsewhere.
     * When state becomes -1, the loop ends, progress is saved and the application is destroyed.
     */
    public final void run() {
        SplinterCellCanvas.state = 8;
        this.frameCount = 0;
        while (SplinterCellCanvas.state != -1) {
            Thread.yield();
            if (SplinterCellCanvas.transitionTimer > 0) {
                --SplinterCellCanvas.transitionTimer;
            }
            SplinterCellCanvas.frameStart = System.currentTimeMillis();
            if (!SplinterCellCanvas.paused) {
                this.repaint();
                this.serviceRepaints();
            }
            if (SplinterCellCanvas.state == 8) {
                this.waitMillis(150L);
            }
            else {
                this.waitMillis(75L);
            }
            ++this.frameCount;
        }
        saveGame();
        cMIDlet.instance.destroyApp(true);
    }
    
    protected final void paint(final Graphics g) {
        // keysPressed holds bits that are down now but were not last frame, and keysReleased holds
        // the reverse. This runs before the pause check, so edges are still used up while paused.
        SplinterCellCanvas.keysPressed = (SplinterCellCanvas.keysDown & ~SplinterCellCanvas.keysLastFrame);
        SplinterCellCanvas.keysReleased = (~SplinterCellCanvas.keysDown & SplinterCellCanvas.keysLastFrame);
        SplinterCellCanvas.keysLastFrame = SplinterCellCanvas.keysDown;
        if (SplinterCellCanvas.paused) {
            return;
        }
        this.drawScreen(g);
        // Keys released before a frame saw them were held down just for this frame. Once
        // drawScreen has used them, all of keysDown is cleared.
        if (SplinterCellCanvas.keysPending != 0) {
            SplinterCellCanvas.keysDown = 0;
        }
        SplinterCellCanvas.keysPending = 0;
    }
}
