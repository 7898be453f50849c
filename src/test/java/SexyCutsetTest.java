/*
 * Plays the SexyCutset MIDlet end to end on MicroEmulator's headless device and checks its fields,
 * record stores and drawn pixels. Before each test, freshStart quits any earlier instance, deletes
 * both record stores and calls launch, which waits until the new instance has loaded and ticked
 * once. The static g, v and key codes are shared by every helper and are set again on each launch.
 * Input goes through press or keys, which wait until the key buffer is empty and then for one more
 * game-thread pass. This makes the state read after a key settled.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.*;

/**
 * Plays the game on MicroEmulator's headless device in this JVM: keys go in through
 * GameCanvas.keyPressed with the emulator's codes, and the checks read SexyCutset's state.
 */
public class SexyCutsetTest {
    /**
     * Raw codes for the two soft keys; mainMenuOpensWrapsAndGoesBack checks that the canvas names
     * them "SOFT1" and "SOFT2".
     */
    static final int SOFT1 = -6, SOFT2 = -7;
    /**
     * Holds all System.out text since captureOutput ran; tests note its length before an action
     * and search only what came after it.
     */
    static final StringBuffer out = new StringBuffer();
    static SexyCutset g;
    static GameCanvas v;
    static int up, down, left, right, fire;

    /**
     * Runs once per class, so the one buffer collects output across all launches.
     */
    @BeforeClass
    public static void captureOutput() {
        final PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            // Each byte becomes one char, and the byte is also passed on so the console still
            // shows the output.
            public void write(int b) { out.append((char) b); console.write(b); }
        }, true));
    }

    /** Each test starts on the title of a new start, with no records stored. */
    @Before
    public void freshStart() throws Exception {
        // g is null only before the first launch, when there is no instance yet to quit.
        if (g != null)
            quit();
        // Clearing the stores before launch makes the new start read no saved settings and no
        // saved game.
        forget();
        launch();
    }

    static void forget() {
        // Deleting a store that does not exist throws, so the exception is ignored.
        for (String name : new String[] {"Xonix", "XonixSave"})
            try { RecordStore.deleteRecordStore(name); } catch (Exception e) { }
    }

    static void launch() throws Exception {
        // The instance seen before starting, so the wait below can tell when a new one has taken
        // its place.
        final MIDlet before = SexyCutset.midlet;
        if (before == null) {
            // The first start runs the emulator on a daemon thread, so the test thread goes on and
            // the JVM need not wait for it to end.
            Thread host = new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "SexyCutset"}));
            host.setDaemon(true);
            host.start();
        } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        until(() -> SexyCutset.midlet != before);
        g = (SexyCutset) SexyCutset.midlet;
        v = g.view;
        // The game is ready once loading has ended, the grid exists and the game thread has
        // stamped at least one pass.
        until(() -> !g.loading && g.grid != null && g.lastTick != 0);
        // The codes for these game actions are asked of the canvas rather than fixed, since they
        // depend on the device.
        up = v.getKeyCode(Canvas.UP);
        down = v.getKeyCode(Canvas.DOWN);
        left = v.getKeyCode(Canvas.LEFT);
        right = v.getKeyCode(Canvas.RIGHT);
        fire = v.getKeyCode(Canvas.FIRE);
    }

    /** Quit game from the main menu, then any key ends the closing picture. */
    static void quit() throws Exception {
        // If the instance has already exited, for example after a quit test, there is nothing to
        // close.
        if (MIDletBridge.getCurrentMIDlet() != g)
            return;
        // Setting the screen and selection directly puts the main menu on its fifth item from any
        // screen, without needing key presses.
        g.selection = 4;
        g.screen = 2;
        press(SOFT2);
        until(() -> g.screen == 13);
        // This uses keyPressed rather than press, because the MIDlet exits and the key buffer and
        // tick may never be seen again; the wait is for the current MIDlet to change instead.
        v.keyPressed(SOFT2);
        until(() -> MIDletBridge.getCurrentMIDlet() != g);
    }

    /** Presses a key and waits until the game thread has taken it and finished that pass. */
    static void press(int code) throws Exception {
        v.keyPressed(code);
        // keyBuffer[0] is 0 once the queue is empty, as keysQueueTenAndDropTheEleventh shows.
        await(() -> g.keyBuffer[0] == 0);
    }

    static void keys(int... codes) throws Exception {
        for (int code : codes)
            press(code);
    }

    /** Waits for a state of the game, then for the end of the game thread's pass. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        until(condition);
        // The tick is read only after the condition holds, so a change proves that a whole pass
        // ran after the state was seen.
        final long tick = g.lastTick;
        until(() -> g.lastTick != tick);
    }

    static void until(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 10 seconds by failing the assertion; otherwise it polls every 2 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for the game", System.currentTimeMillis() < end);
            Thread.sleep(2);
        }
    }

    static int rgb(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        // Masking drops the alpha byte, so only RGB is compared.
        return pixel[0] & 0xffffff;
    }

    /**
     * Gives the top-left pixel of a resource image, which tests compare with a drawn area.
     */
    static int rgb(String resource) throws Exception {
        return rgb(Image.createImage(resource), 0, 0);
    }

    /** Waits until the screen's centre shows the resource's colour. */
    static void centreShows(String resource) throws Exception {
        final int colour = rgb(resource);
        // Polls because the picture may be drawn some passes after the screen changes.
        until(() -> rgb(g.backImage, g.screenWidth / 2, g.screenHeight / 2) == colour);
    }

    static byte[] record(String store) throws Exception {
        // The store is opened without creating it, so a missing store makes the test fail with an
        // exception.
        RecordStore rs = RecordStore.openRecordStore(store, false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return data;
    }

    static void store(String store, byte[] data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        // freshStart deleted the store, so this record is the first one added to it.
        rs.addRecord(data, 0, data.length);
        rs.closeRecordStore();
    }

    /**
     * Builds two big-endian ints, 8 bytes: the level-then-lives layout that
     * saveGameWritesLevelThenLives reads back.
     */
    static byte[] ints(int a, int b) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeInt(a);
        data.writeInt(b);
        return bytes.toByteArray();
    }

    /** New game from the main menu; with the enemies held still unless they are to move. */
    static void newGame(boolean enemiesMove) throws Exception {
        // enemyDelay 0 keeps the enemies still, so tests can place them by hand; 1 lets them move.
        v.enemyDelay = enemiesMove ? 1 : 0;
        press(SOFT2);
        // The menu wraps, so stepping up always reaches item 0, New game.
        while (g.selection != 0)
            press(up);
        press(SOFT2);
        await(() -> g.screen == 8);
    }

    /** Load game from the title's main menu, with the enemies held still. */
    static void loadSavedGame() throws Exception {
        v.enemyDelay = 0;
        // SOFT2 opens the main menu, down goes to item 1 and SOFT2 picks it.
        keys(SOFT2, down, SOFT2);
        await(() -> g.screen == 8);
    }

    /** Puts an enemy of the level's table at a cell with a direction. */
    static Ball enemy(int n, int x, int y, int dx, int dy) {
        // Fields are set on the table's own Ball, so checks after move() read the same object.
        Ball e = v.enemies[n];
        e.x = x;
        e.y = y;
        e.dx = dx;
        e.dy = dy;
        return e;
    }

    /**
     * Counts cells of a value over the whole grid; 1 is filled and 2 is trail, the value
     * runIntoOwnTrail lays.
     */
    static int count(int value) {
        int n = 0;
        for (int x = 0; x < g.gridWidth; x++)
            for (int y = 0; y < g.gridHeight; y++)
                if (g.grid[x][y] == value)
                    n++;
        return n;
    }

    /**
     * Claims all of the field left of column 71 by hand, then cuts down column 75 from the top
     * border with the free enemy right of it: 72 of 80 columns, 90%, past the target.
     */
    static void completeLevel() throws Exception {
        // Rows 4 to gridHeight - 5 are filled, leaving the border band as it is.
        for (int x = 4; x <= 70; x++)
            for (int y = 4; y < g.gridHeight - 4; y++)
                g.grid[x][y] = 1;
        // Enemy 1 is placed right of the cut at column 75, so the side without it is the one
        // claimed.
        enemy(1, 80, 50, 1, 1);
        g.playerX = 75;
        press(down);
        await(() -> g.screen == 9);
    }

    /** Sends the cutter down from the border and lays a trail cell in its way. */
    static void runIntoOwnTrail() throws Exception {
        press(down);
        // Waits until the cutter is at least 6 rows inside the field before laying the trail cell.
        await(() -> g.playerY >= 10);
        // Four cells below the cutter in its own column, so moving down it runs into the trail.
        g.grid[g.playerX][g.playerY + 4] = 2;
    }

    @Test
    public void startReadsSettingsLoadsTunesAndShowsTitle() throws Exception {
        quit();
        forget();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Same layout that quit writes: sound, vibra, then delay as an int.
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeBoolean(true);
        data.writeBoolean(false);
        data.writeInt(70);
        store("Xonix", bytes.toByteArray());
        int from = out.length();
        launch();
        assertTrue(out.substring(from).contains("SexyCutset v1.1.0  MIDP2 version"));
        assertFalse(g.vibraOn);
        assertEquals(70, g.delay);
        assertEquals("Vibra: OFF", g.optionItems[1]);
        // The item shows delay / 10: 70 gives 7.
        assertEquals("Delay: 7", g.optionItems[2]);
        assertTrue(g.musicReady);
        await(() -> g.introPlayer.getState() == Player.STARTED);
        assertEquals(1, g.screen);
        Image shot = Image.createImage(v.getWidth(), v.getHeight());
        v.paint(shot.getGraphics());
        assertEquals(rgb("/t.res"), rgb(shot, 20, 60));
        // Reads near the bottom-right corner, six rows down plus the screen height.
        assertEquals(rgb("/mt.res"), rgb(shot, v.getWidth() - 4, 6 + g.screenHeight - 2));

        // the emulator's window restored: startApp again keeps the players and the new Delay
        Player intro = g.introPlayer;
        // Opens Options, moves to Delay and steps it up: 70 becomes 80.
        keys(SOFT2, down, down, SOFT2, up, right);
        // Calls startApp directly on the running instance, as the emulator does when its window is
        // restored.
        MIDletBridge.getMIDletAccess(g).startApp();
        assertSame(intro, g.introPlayer);
        assertEquals(80, g.delay);
    }

    @Test
    public void mainMenuOpensWrapsAndGoesBack() throws Exception {
        assertEquals("SOFT2", v.getKeyName(SOFT2));
        press(SOFT2);
        assertEquals(2, g.screen);
        assertArrayEquals(g.mainMenuItems, g.menuItems);
        press(down);
        assertEquals(1, g.selection);
        // Two ups from item 1 go 1 → 0 → 4, so the main menu has five items.
        keys(up, up);
        assertEquals(4, g.selection);
        press(down);
        assertEquals(0, g.selection);
        assertEquals("SOFT1", v.getKeyName(SOFT1));
        press(SOFT1);
        assertEquals(1, g.screen);
    }

    @Test
    public void newGameSetsUpLevelOneAndEnemiesMove() throws Exception {
        newGame(true);
        assertEquals(1, g.level);
        assertEquals(3, g.lives);
        // Cells from the grid corner through column 3 start filled as the border.
        assertEquals(1, g.grid[0][0]);
        assertEquals(1, g.grid[3][50]);
        assertEquals(1, g.grid[g.gridWidth - 1][g.gridHeight - 1]);
        assertEquals(g.gridWidth / 2, g.playerX);
        assertEquals(3, g.playerY);
        assertEquals(2, g.enemyCount);
        assertEquals(2, v.enemies[0].type);
        assertEquals(1, v.enemies[1].type);
        assertTrue(g.bannerTimer > 0);
        assertEquals(rgb("/l.res"), rgb(g.boardImage, 1, g.boardImage.getHeight() - 7));
        for (int n = 0; n < 2; n++) {
            final Ball e = v.enemies[n];
            final int x = e.x, y = e.y, dx = e.dx, dy = e.dy;
            // Enemies move diagonally, so both x and y change.
            until(() -> e.x != x && e.y != y);
            // A change of direction shows that the enemy has bounced.
            until(() -> e.dx != dx || e.dy != dy);
        }
    }

    @Test
    public void cuttingClaimsTheSideWithoutAnEnemy() throws Exception {
        newGame(false);
        // Enemy 1 is placed right of the cut, so the left side is claimed.
        enemy(1, 70, 50, 1, 1);
        int open = rgb(g.boardImage, 140, 100);
        press(down);
        await(() -> g.filledPercent > 0);
        assertEquals(1, g.grid[10][50]);
        assertEquals(1, g.grid[44][50]);
        assertEquals(0, g.grid[70][50]);
        assertEquals(0, count(2));
        // Columns 4 to 44, the cut included, are 41 of 80 field columns: 4100 / 80 = 51 with
        // integer division.
        assertEquals(41 * 100 / 80, g.filledPercent);
        assertEquals(8, g.screen);
        assertEquals(open, rgb(g.boardImage, 140, 100));
        assertNotEquals(open, rgb(g.boardImage, 20, 100));
        // Reads the bottom strip of the board.
        assertEquals(0xffffff, rgb(g.boardImage, 40, g.boardImage.getHeight() - 2));
    }

    @Test
    public void losingLivesThenGameOverAndBack() throws Exception {
        newGame(false);
        // Cuts down to row 20, then right 5 columns, leaving an open trail.
        press(down);
        await(() -> g.playerY >= 20);
        press(right);
        await(() -> g.playerX >= g.gridWidth / 2 + 5);
        // The enemy starts next to the downward trail at row 12 and heads down-left into it.
        enemy(1, g.gridWidth / 2 + 1, 12, -1, 1);
        v.enemyDelay = 1;
        until(() -> g.lives == 2);
        v.enemyDelay = 0;
        // After the loss the cutter stops; the trail is cleared and the cutter returns to its
        // start cell.
        await(() -> g.direction == 0);
        assertEquals(0, count(2));
        assertEquals(g.gridWidth / 2, g.playerX);
        assertEquals(3, g.playerY);
        assertEquals(0, g.direction);

        // With no lives left, one more loss takes lives to -1 and shows Game over, screen 10.
        g.lives = 0;
        runIntoOwnTrail();
        await(() -> g.screen == 10);
        assertEquals(-1, g.lives);
        // SOFT2 does nothing on Game over; only SOFT1 returns to the title.
        press(SOFT2);
        assertEquals(10, g.screen);
        press(SOFT1);
        assertEquals(1, g.screen);
    }

    @Test
    public void levelCompleteShowsPictureAddsLifeAndGoesOn() throws Exception {
        newGame(false);
        completeLevel();
        assertEquals(2, g.level);
        // Finishing a level adds a life: 3 becomes 4.
        assertEquals(4, g.lives);
        centreShows("/1.res");
        press(SOFT2);
        await(() -> g.screen == 8);
        assertEquals(2, g.level);
        assertEquals(3, g.enemyCount);
        assertEquals(0, g.filledPercent);
        // Level 2 starts on a cleared field.
        assertEquals(0, g.grid[10][50]);
    }

    @Test
    public void gameCompletePagesPicturesAndGoesBack() throws Exception {
        newGame(false);
        // Level 10 is the last level, so finishing it leads to the picture pager, screen 12,
        // instead of level 11.
        g.level = 10;
        completeLevel();
        press(SOFT2);
        await(() -> g.screen == 12);
        assertEquals(0, g.levelIndex);
        press(right);
        assertEquals(1, g.levelIndex);
        centreShows("/1.res");
        // Left from index 1 goes 1 → 0 → 10, so the pager wraps over indices 0 to 10.
        keys(left, left);
        assertEquals(10, g.levelIndex);
        centreShows("/10.res");
        press(SOFT1);
        assertEquals(1, g.screen);
    }

    @Test
    public void inGameMenuOpensOverThePlay() throws Exception {
        newGame(false);
        press(SOFT2);
        assertEquals(3, g.screen);
        assertArrayEquals(g.pauseMenuItems, g.menuItems);
        press(SOFT1);
        assertEquals(8, g.screen);
        // Fire picks the in-game menu's first item and play resumes.
        keys(SOFT2, fire);
        assertEquals(8, g.screen);
    }

    @Test
    public void saveGameWritesLevelThenLives() throws Exception {
        newGame(false);
        g.level = 6;
        g.lives = 5;
        // The in-game menu's second item saves; play goes on at once.
        keys(SOFT2, down, SOFT2);
        assertEquals(8, g.screen);
        DataInputStream data = new DataInputStream(new ByteArrayInputStream(record("XonixSave")));
        assertEquals(6, data.readInt());
        assertEquals(5, data.readInt());
        // The record holds exactly two ints.
        assertEquals(0, data.available());
    }

    @Test
    public void loadGameFromBothMenus() throws Exception {
        store("XonixSave", ints(4, 7));
        loadSavedGame();
        assertEquals(4, g.level);
        assertEquals(7, g.lives);
        // Level 4 has 5 enemies, which fits level + 1 as seen for levels 1 and 2.
        assertEquals(5, g.enemyCount);

        g.level = 9;
        // The in-game menu's third item loads and puts back level 4 over the changed level 9.
        keys(SOFT2, down, down, SOFT2);
        await(() -> g.screen == 8 && g.level == 4);
        assertEquals(7, g.lives);
    }

    @Test
    public void optionsChangeAndShowAtOnce() throws Exception {
        keys(SOFT2, down, down, SOFT2);
        assertEquals(4, g.screen);
        // Options opens on item 3, which leads back.
        assertEquals(3, g.selection);
        // Up goes to Delay; right adds 10 to the starting 40.
        keys(up, right);
        assertEquals(50, g.delay);
        assertEquals("Delay: 5", g.menuItems[2]);
        // Fire steps Delay up like right: 50 → 60, then two lefts give 40.
        keys(fire, left, left);
        assertEquals(40, g.delay);
        // Up goes to Vibra; SOFT2 turns it off.
        keys(up, SOFT2);
        assertFalse(g.vibraOn);
        assertEquals("Vibra: OFF", g.menuItems[1]);
        // Turning Sound off stops the intro tune; turning it back on starts it again.
        keys(up, SOFT2);
        assertFalse(g.soundOn);
        assertEquals("Sound: OFF", g.menuItems[0]);
        assertNotEquals(Player.STARTED, g.introPlayer.getState());
        press(SOFT2);
        assertTrue(g.soundOn);
        await(() -> g.introPlayer.getState() == Player.STARTED);
        // Up from Sound wraps to item 3, which returns to the main menu with Options selected.
        keys(up, SOFT2);
        assertEquals(2, g.screen);
        assertEquals(2, g.selection);
        press(SOFT1);

        newGame(false);
        // Two ups from item 0 wrap to item 3 of the in-game menu, which opens the in-game Options,
        // screen 5.
        keys(SOFT2, up, up, SOFT2);
        assertEquals(5, g.screen);
        press(SOFT1);
        assertEquals(3, g.screen);
        assertEquals(3, g.selection);
    }

    @Test
    public void creditsShowAndReturnToTheMenu() throws Exception {
        // Two ups from item 0 wrap to item 3, Credits.
        keys(SOFT2, up, up, SOFT2);
        assertEquals(11, g.screen);
        centreShows("/c.res");
        press(SOFT2);
        assertEquals(2, g.screen);
        // On the credits, SOFT2 and SOFT1 both return to the menu.
        press(SOFT2);
        assertEquals(11, g.screen);
        press(SOFT1);
        assertEquals(2, g.screen);
    }

    @Test
    public void quitWritesSettingsFreesPlayersAndExits() throws Exception {
        // Up from item 0 wraps to item 4, Quit.
        keys(SOFT2, up);
        long start = System.currentTimeMillis();
        press(SOFT2);
        assertEquals(13, g.screen);
        DataInputStream data = new DataInputStream(new ByteArrayInputStream(record("Xonix")));
        assertTrue(data.readBoolean());
        assertTrue(data.readBoolean());
        // The defaults with nothing changed: sound on, vibra on, delay 40.
        assertEquals(40, data.readInt());
        assertEquals(0, data.available());
        assertEquals(Player.CLOSED, g.introPlayer.getState());
        assertEquals(Player.CLOSED, g.nextLevelPlayer.getState());
        centreShows("/rec.png");
        until(() -> MIDletBridge.getCurrentMIDlet() != g);
        long shown = System.currentTimeMillis() - start;
        // With no key pressed, the closing picture stays for 3 to 8 seconds before the MIDlet
        // exits.
        assertTrue("closing picture shown " + shown + " ms", shown > 3000 && shown < 8000);
    }

    @Test
    public void settingsKeptForTheNextStart() throws Exception {
        // Steps Delay down from 40 to 30 and turns Vibra off; quit stores both, and the next
        // launch reads them, since forget is not called in between.
        keys(SOFT2, down, down, SOFT2, up, left, up, SOFT2);
        quit();
        launch();
        assertTrue(g.soundOn);
        assertFalse(g.vibraOn);
        assertEquals(30, g.delay);
        assertEquals("Sound: ON", g.optionItems[0]);
        assertEquals("Vibra: OFF", g.optionItems[1]);
        assertEquals("Delay: 3", g.optionItems[2]);
    }

    @Test
    public void tunesFollowTheScreens() throws Exception {
        await(() -> g.introPlayer.getState() == Player.STARTED);
        newGame(false);
        // Starting play stops the intro tune.
        assertNotEquals(Player.STARTED, g.introPlayer.getState());
        completeLevel();
        await(() -> g.nextLevelPlayer.getState() == Player.STARTED);
        press(SOFT2);
        await(() -> g.screen == 8);
        g.lives = 0;
        runIntoOwnTrail();
        await(() -> g.screen == 10);
        // Losing the last life plays the game-over tune; going back to the title plays the intro
        // again.
        await(() -> g.gameOverPlayer.getState() == Player.STARTED);
        press(SOFT1);
        await(() -> g.introPlayer.getState() == Player.STARTED);
        assertNotEquals(Player.STARTED, g.gameOverPlayer.getState());
    }

    /** Runs keys on the event thread, where the emulator delivers them, while the game thread waits. */
    static void onEventThread(final Runnable keys) throws Exception {
        final Thread game = v.gameThread;
        final boolean[] done = new boolean[1];
        // callSerially runs the block on the emulator's event thread, where real keys arrive.
        Display.getDisplay(g).callSerially(() -> {
            long end = System.currentTimeMillis() + 5000;
            // Spins for up to 5 seconds until the game thread is waiting, so every key goes in
            // before the game thread takes any.
            while (game.getState() != Thread.State.WAITING && System.currentTimeMillis() < end)
                Thread.yield();
            keys.run();
            done[0] = true;
        });
        until(() -> done[0]);
    }

    @Test
    public void keysQueueTenAndDropTheEleventh() throws Exception {
        onEventThread(() -> {
            // Nine keys fit the ten-slot buffer.
            for (int n = 0; n < 9; n++)
                v.keyPressed(left);
        });
        await(() -> g.keyBuffer[0] == 0);
        press(SOFT2);
        onEventThread(() -> {
            // Ten downs fill the buffer; on the five-item menu they wrap twice back to item 0.
            for (int n = 0; n < 10; n++)
                v.keyPressed(down);
        });
        await(() -> g.keyBuffer[0] == 0);
        press(SOFT1);

        final int[] queued = new int[10], after = new int[10];
        final int from = out.length();
        onEventThread(() -> {
            // Ten keys fill the buffer exactly; the SOFT1 after them is the eleventh.
            for (int key : new int[] {left, right, up, down, fire, SOFT1, Canvas.KEY_STAR, Canvas.KEY_POUND, SOFT1, SOFT2})
                v.keyPressed(key);
            System.arraycopy(g.keyBuffer, 0, queued, 0, 10);
            v.keyPressed(SOFT1);
            System.arraycopy(g.keyBuffer, 0, after, 0, 10);
        });
        // Keys are stored as action codes: left to fire give 1003 to 1007, SOFT1 and '*' give
        // 1002, and SOFT2 and '#' give 1001.
        assertArrayEquals(new int[] {1003, 1004, 1005, 1006, 1007, 1002, 1002, 1001, 1002, 1001}, queued);
        // The eleventh key leaves the buffer unchanged and prints the overflow message.
        assertArrayEquals(queued, after);
        assertTrue(out.indexOf("Keybuffer overflow!", from) >= 0);
        // Waits until the queued keys have been worked off, which leaves the game in play.
        await(() -> g.screen == 8 && g.keyBuffer[0] == 0);
    }

    @Test
    public void claimLeavesAreasWithAFreeEnemyOpenAndCountsTheShare() throws Exception {
        store("XonixSave", ints(2, 3));
        loadSavedGame();
        // Both free enemies lie on different sides of the cut at column 44, so only the trail
        // column is claimed: 100 / 80 = 1.
        enemy(1, 20, 50, 1, 1);
        enemy(2, 70, 50, 1, 1);
        press(down);
        await(() -> g.filledPercent > 0);
        assertEquals(0, g.grid[20][50]);
        assertEquals(0, g.grid[70][50]);
        assertEquals(1, g.grid[44][50]);
        assertEquals(100 / 80, g.filledPercent);

        // an enemy of the border kind holds no area open
        enemy(0, 50, 50, 1, 1);
        enemy(2, 80, 50, 1, 1);
        g.playerX = 60;
        // From the bottom, the cutter runs up column 60; columns 45 to 60 are claimed, giving 16 +
        // 1 = 17 columns, and 1700 / 80 = 21.
        press(up);
        await(() -> g.filledPercent > 1);
        assertEquals(1, g.grid[50][50]);
        assertEquals(0, g.grid[80][50]);
        assertEquals(17 * 100 / 80, g.filledPercent);
    }

    @Test
    public void enemiesBounceOffCornersBordersFilledCellsAndTheEdge() throws Exception {
        newGame(false);
        Ball free = enemy(1, 5, 5, -1, -1);
        // At 5,5 moving up-left, it steps to 4,4 next to the corner and both directions flip.
        free.move();
        assertArrayEquals(new int[] {4, 4, 1, 1}, new int[] {free.x, free.y, free.dx, free.dy});
        // Against the top row only, dy flips and dx is kept: 20,5 → 19,4.
        enemy(1, 20, 5, -1, -1).move();
        assertArrayEquals(new int[] {19, 4, -1, 1}, new int[] {free.x, free.y, free.dx, free.dy});
        for (int y = 20; y < 40; y++)
            g.grid[31][y] = 1;
        // The filled column 31 lies ahead, so after the step to 30,30 dx flips.
        enemy(1, 29, 29, 1, 1).move();
        assertArrayEquals(new int[] {30, 30, -1, 1}, new int[] {free.x, free.y, free.dx, free.dy});
        // Already on row 4 moving up, it does not move and only dy flips.
        enemy(1, 10, 4, -1, -1).move();
        assertArrayEquals(new int[] {10, 4, -1, 1}, new int[] {free.x, free.y, free.dx, free.dy});
        // The border-kind enemy runs over filled cells and turns only at the grid edge: 1,50 →
        // 0,51, and dx flips.
        Ball border = enemy(0, 1, 50, -1, 1);
        border.move();
        assertArrayEquals(new int[] {0, 51, 1, 1}, new int[] {border.x, border.y, border.dx, border.dy});
    }

    @Test
    public void cutterStopsAtTheFieldEdgeAndDoesNotTurnBackOnItsTrail() throws Exception {
        newGame(false);
        press(right);
        await(() -> g.playerX >= g.gridWidth / 2 + 3);
        // On this down press, the cutter ends up stopped on row 3.
        press(down);
        await(() -> g.direction == 0);
        assertEquals(3, g.playerY);
        press(down);
        await(() -> g.playerY >= 10);
        // Up would reverse onto the trail, so direction stays 2, down; left is taken, giving 3.
        press(up);
        assertEquals(2, g.direction);
        press(left);
        assertEquals(3, g.direction);
    }

    @Test
    public void enemyOnTheCutterTakesALife() throws Exception {
        newGame(false);
        // The border-kind enemy starts beside the cutter's start cell, heading into it; enemy 1 is
        // moved out of the way.
        enemy(0, g.gridWidth / 2 + 1, 2, -1, 1);
        enemy(1, 70, 50, 1, 1);
        v.enemyDelay = 1;
        until(() -> g.lives == 2);
        v.enemyDelay = 0;
        // The level banner shows again after the loss, and play goes on.
        await(() -> g.bannerTimer > 0);
        assertEquals(8, g.screen);
    }

    @Test
    public void livesStayAtTenOnALevelGain() throws Exception {
        newGame(false);
        g.lives = 10;
        completeLevel();
        // A level gain does not raise lives above 10.
        assertEquals(10, g.lives);
    }

    @Test
    public void delayWrapsBetweenNoughtAndNine() throws Exception {
        keys(SOFT2, down, down, SOFT2, up);
        // Five lefts from 40 give 30, 20, 10, 0 and then wrap to 90.
        for (int n = 0; n < 5; n++)
            press(left);
        assertEquals(90, g.delay);
        assertEquals("Delay: 9", g.menuItems[2]);
        press(right);
        assertEquals(0, g.delay);
        // Left gives 90 again, and SOFT2 on Delay steps it up, wrapping to 0.
        keys(left, SOFT2);
        assertEquals(0, g.delay);
    }

    @Test
    public void brokenSaveRecordLoadsLevelOneWithThreeLives() throws Exception {
        // Four bytes hold only one int, so reading lives fails and the load falls back to level 1
        // with 3 lives.
        store("XonixSave", new byte[] {0, 0, 0, 5});
        loadSavedGame();
        assertEquals(1, g.level);
        assertEquals(3, g.lives);
    }

    @Test
    public void soundStaysOffWhenTheTunesFailedToLoad() throws Exception {
        g.loadError = true;
        g.soundOn = false;
        // Opens Options, wraps down to Sound and tries to turn it on.
        keys(SOFT2, down, down, SOFT2, down, SOFT2);
        assertFalse(g.soundOn);
    }

    @Test
    public void anyKeyEndsTheClosingPictureAtOnce() throws Exception {
        keys(SOFT2, up, SOFT2);
        long start = System.currentTimeMillis();
        // This uses keyPressed rather than press, because the MIDlet exits at once and no later
        // pass may come.
        v.keyPressed(left);
        until(() -> MIDletBridge.getCurrentMIDlet() != g);
        assertTrue(System.currentTimeMillis() - start < 1000);
    }
}
