/*
 * Runs the Shisen MIDlet in MicroEmulator's headless host and checks the canvas's board,
 * selection, flags, clock, drawn pixels and alert texts. Each test boots the MIDlet, waits for the
 * canvas, and uses reflection to read its private board, offscreen image and timer task. Tests lay
 * out boards by writing into that array, move the cursor, then press keys or call commandAction.
 * Alerts are read by draining the display's event queue with callSerially and then putting the
 * canvas back on screen.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts ShisenMIDP in MicroEmulator's headless host, as the phone does, and drives the SCanvas it
 * shows through its commands and keys.
 */
public class ShisenMIDPTest {

    private Display display;
    private SCanvas canvas;
    /**
     * The canvas's own array, indexed [x][y] over 17 columns and 8 rows, so writes made by lay
     * change the live game.
     */
    private int[][] board;

    @Before
    public void launch() throws Exception {
        // The system class loader makes the MIDlet use the same SCanvas and ShisenMIDP classes as
        // the test, which the cast and the static ShisenMIDP.top rely on.
        Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml", "--rms", "file",
                "--appclassloader", "system", "ShisenMIDP"});
        display = Display.getDisplay(ShisenMIDP.top);
        // Polls at most 100 times, 50 ms apart, so about five seconds; if the canvas never
        // appears, the cast below fails or leaves canvas null.
        for (int i = 0; i < 100 && !(display.getCurrent() instanceof SCanvas); i++) {
            Thread.sleep(50);
        }
        canvas = (SCanvas) display.getCurrent();
        // Paints once so the offscreen image holds a frame before any pixel is probed.
        canvas.repaint();
        canvas.serviceRepaints();
        board = (int[][]) field("board");
    }

    private Object field(String name) throws Exception {
        Field f = SCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(canvas);
    }

    /**
     * Reads the commands attached to the canvas through Displayable's getCommands, reached by
     * reflection.
     */
    private Vector commands() throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return (Vector) m.invoke(canvas);
    }

    /** Lets the host's event queue run, then gives the text of the alert it shows (null for none) and shows the canvas again. */
    private String alert() throws Exception {
        // The first settle lets a pending alert become current; the canvas is then restored so the
        // next step starts from it again.
        Displayable shown = settle();
        display.setCurrent(canvas);
        settle();
        return shown instanceof Alert ? ((Alert) shown).getString() : null;
    }

    private Displayable settle() throws InterruptedException {
        // callSerially queues after events already pending, so when the latch opens, every earlier
        // event, such as an alert's setCurrent, has run.
        CountDownLatch done = new CountDownLatch(1);
        display.callSerially(done::countDown);
        done.await();
        return display.getCurrent();
    }

    private void key(int gameAction) {
        // getKeyCode turns the game action into this device's key code, so the test does not
        // depend on the key layout.
        canvas.keyPressed(canvas.getKeyCode(gameAction));
    }

    private void fire(int x, int y) {
        // Setting the cursor directly reaches any cell in one step, without walking it there by
        // keys.
        canvas.curX = x;
        canvas.curY = y;
        key(Canvas.FIRE);
    }

    /** Fills the board with fill, then puts each x, y, kind triple; Zan counts the tiles. */
    private void lay(int fill, int... cells) {
        // Zan is recounted from every nonzero cell, walls included; lay(0, 3,3,5, 6,3,5, 0,0,7,
        // 16,7,7) gives Zan 4.
        canvas.Zan = 0;
        for (int x = 0; x < 17; x++) {
            for (int y = 0; y < 8; y++) {
                board[x][y] = fill;
            }
        }
        for (int i = 0; i < cells.length; i += 3) {
            board[cells[i]][cells[i + 1]] = cells[i + 2];
        }
        for (int[] column : board) {
            for (int tile : column) {
                canvas.Zan += tile == 0 ? 0 : 1;
            }
        }
    }

    private int pixel(int x, int y) throws Exception {
        int[] rgb = new int[1];
        ((Image) field("imgOff")).getRGB(rgb, 0, 1, x, y, 1, 1);
        // getRGB yields ARGB; the mask drops alpha so colours compare as plain RGB.
        return rgb[0] & 0xFFFFFF;
    }

    private int[] tiles() {
        // Reads all 136 = 17 × 8 cells row by row (i % 17 is x, i / 17 is y) and sorts them, so
        // two boards compare as collections of kinds whatever their positions.
        int[] all = new int[136];
        for (int i = 0; i < 136; i++) {
            all[i] = board[i % 17][i / 17];
        }
        Arrays.sort(all);
        return all;
    }

    @Test
    public void launchShowsUnshuffledBoardCursorFrameAndStartExit() throws Exception {
        assertEquals(2, commands().size());
        assertTrue(commands().contains(canvas.cmdStart) && commands().contains(canvas.cmdEnd));
        // four of each kind, row by row
        assertEquals(1, board[3][0]);
        assertEquals(2, board[4][0]);
        assertEquals(34, board[16][7]);
        assertEquals(8, canvas.curX);
        assertEquals(7, canvas.curY);
        assertEquals(0x00FF00, pixel(0, 29));
        assertEquals(0x000000, pixel(1 + 8 * 14, 30 + 7 * 21));
    }

    @Test
    public void startShufflesTheSameTilesAndOffersNewGameAndSearch() throws Exception {
        int[] before = tiles();
        // Columns are cloned because the game shuffles these same arrays in place; without the
        // copy the board would be compared with itself.
        int[][] unshuffled = new int[17][];
        for (int x = 0; x < 17; x++) {
            unshuffled[x] = board[x].clone();
        }
        canvas.commandAction(canvas.cmdStart, canvas);
        assertArrayEquals(before, tiles());
        assertFalse(Arrays.deepEquals(unshuffled, board));
        assertFalse(commands().contains(canvas.cmdStart));
        assertTrue(commands().contains(canvas.cmdReStart) && commands().contains(canvas.cmdSearch));
        assertTrue(canvas.StartFg);
        assertTrue(field("task") instanceof TCount);
    }

    @Test
    public void cursorMovesOneCellPressedOrHeldAndStopsAtTheEdges() {
        // From the start cell (8,7), RIGHT then UP gives (9,6).
        key(Canvas.RIGHT);
        key(Canvas.UP);
        assertEquals(9, canvas.curX);
        assertEquals(6, canvas.curY);
        int[][] walks = {{Canvas.LEFT, 0, 6}, {Canvas.UP, 0, 0}, {Canvas.RIGHT, 16, 0}, {Canvas.DOWN, 16, 7}};
        for (int[] walk : walks) {
            // Twenty steps, alternating pressed and repeated keys, exceed the 16 needed to cross
            // the board, so each walk ends pinned at an edge.
            for (int i = 0; i < 20; i++) {
                if (i % 2 == 0) {
                    key(walk[0]);
                } else {
                    canvas.keyRepeated(canvas.getKeyCode(walk[0]));
                }
            }
            assertEquals(walk[1], canvas.curX);
            assertEquals(walk[2], canvas.curY);
        }
    }

    @Test
    public void fireSelectsInRedAndRemovesAJoinedPair() throws Exception {
        canvas.commandAction(canvas.cmdStart, canvas);
        // A kind-7 pair in two corners stays on the board, so removing the kind-5 pair leaves Zan
        // 2 and raises no clear alert.
        lay(0, 3, 3, 5, 6, 3, 5, 0, 0, 7, 16, 7, 7);
        fire(3, 3);
        assertEquals(0xFF0000, pixel(1 + 3 * 14, 30 + 3 * 21));
        fire(6, 3);
        assertEquals(0, board[3][3]);
        assertEquals(0, board[6][3]);
        assertEquals(2, canvas.Zan);
        // SelectedX 99 means no tile is selected.
        assertEquals(99, canvas.SelectedX);
        assertNull(alert());
    }

    @Test
    public void pathsOfAtMostTwoTurnsOverEmptyCellsOrJustOutsideTheBoard() throws Exception {
        canvas.commandAction(canvas.cmdStart, canvas);
        // walls of kind 9; the pair is kind 1, the first of them is selected first, kind 0 is an empty cell
        int[][] joined = {
            {5, 4, 1, 6, 4, 1},                                   // side by side
            {2, 4, 1, 3, 4, 0, 4, 4, 0, 5, 4, 1},                 // straight line
            {2, 2, 1, 3, 2, 0, 3, 3, 0, 3, 4, 1},                 // one turn
            {2, 2, 1, 2, 3, 0, 3, 3, 0, 4, 3, 0, 4, 2, 1},        // two turns
            {3, 1, 1, 3, 0, 0, 7, 0, 1},                          // over the row above the board
            {4, 6, 1, 4, 7, 0, 10, 7, 0, 10, 6, 1},               // over the row below
            {1, 3, 1, 0, 3, 0, 0, 6, 1},                          // over the column left of it
            {16, 2, 1, 16, 6, 1},                                 // over the column right of it
        };
        for (int[] cells : joined) {
            // Walls of kind 9 leave only the listed empty cells open; the path beside column 16
            // goes out to x 17 and back, two turns.
            lay(9, cells);
            fire(cells[0], cells[1]);
            fire(cells[cells.length - 3], cells[cells.length - 2]);
            // The message names the layout that failed.
            assertEquals(Arrays.toString(cells), 0, board[cells[0]][cells[1]]);
            assertEquals(0, board[cells[cells.length - 3]][cells[cells.length - 2]]);
        }
        // three turns
        lay(9, 2, 2, 1, 2, 3, 0, 3, 3, 0, 3, 4, 0, 4, 4, 1);
        fire(2, 2);
        fire(4, 4);
        assertEquals("その牌は取れません", alert());
        assertEquals(1, board[2][2]);
        assertEquals(1, board[4][4]);
        assertEquals(99, canvas.SelectedX);
    }

    @Test
    public void selectionIgnoresEmptyCellsCancelsOnTheSameTileAndMovesToAnotherKind() throws Exception {
        canvas.commandAction(canvas.cmdStart, canvas);
        // Kind 1 at (2,2) and (5,5), kind 2 at (9,1); an empty cell selects nothing, firing the
        // selected tile again cancels, and a tile of another kind takes over the selection with
        // nothing removed.
        lay(0, 2, 2, 1, 5, 5, 1, 9, 1, 2);
        fire(0, 0);
        assertEquals(99, canvas.SelectedX);
        fire(2, 2);
        fire(2, 2);
        assertEquals(99, canvas.SelectedX);
        fire(2, 2);
        fire(9, 1);
        assertEquals(9, canvas.SelectedX);
        assertEquals(1, canvas.SelectedY);
        assertEquals(3, canvas.Zan);
        assertNull(alert());
    }

    @Test
    public void fireAlertsBeforeStartAndAfterTheEndAndIsDroppedDuringASearch() throws Exception {
        fire(0, 0);
        assertEquals("ゲームを開始して下さい", alert());
        canvas.commandAction(canvas.cmdStart, canvas);
        // While SearchFg is set, fire shows no alert and selects nothing.
        canvas.SearchFg = true;
        fire(0, 0);
        assertNull(alert());
        assertEquals(99, canvas.SelectedX);
        canvas.SearchFg = false;
        canvas.EndFg = true;
        fire(0, 0);
        assertEquals("新しいゲームを開始して下さい", alert());
        assertEquals(99, canvas.SelectedX);
    }

    @Test
    public void searchFramesRemovablePairsInBlueOrEndsAStuckGame() throws Exception {
        canvas.commandAction(canvas.cmdStart, canvas);
        // The two kind-1 tiles on an empty board join with one turn, at (9,2) or (2,5), so the
        // search frames both in blue.
        lay(0, 2, 2, 1, 9, 5, 1);
        canvas.commandAction(canvas.cmdSearch, canvas);
        assertEquals("青枠で囲まれていのが取れる牌です", alert());
        assertEquals(0x0000FF, pixel(1 + 2 * 14, 30 + 2 * 21));
        assertEquals(0x0000FF, pixel(1 + 9 * 14, 30 + 5 * 21));
        assertFalse(canvas.EndFg);
        assertTrue(canvas.SearchedFg);
        // crossed pairs that no path of two turns joins
        lay(0, 5, 3, 1, 6, 3, 2, 5, 4, 2, 6, 4, 1);
        canvas.commandAction(canvas.cmdSearch, canvas);
        assertEquals("手詰まりです", alert());
        // A stuck board ends the game and sets Etime, which is no earlier than Stime.
        assertTrue(canvas.EndFg);
        assertTrue(canvas.Etime >= canvas.Stime);
    }

    @Test
    public void newGameCancelsTheClockAndDealsAFreshBoard() throws Exception {
        canvas.commandAction(canvas.cmdStart, canvas);
        TimerTask first = (TimerTask) field("task");
        lay(0, 2, 2, 1);
        fire(2, 2);
        canvas.EndFg = true;
        canvas.SearchedFg = true;
        canvas.commandAction(canvas.cmdReStart, canvas);
        // cancel returns false here because the new game has already cancelled the first task.
        assertFalse(first.cancel());
        assertNotSame(first, field("task"));
        // The smallest kind being 1 shows that no empty cell remains after the deal.
        assertEquals(1, tiles()[0]);
        assertEquals(136, canvas.Zan);
        assertEquals(99, canvas.SelectedX);
        assertTrue(canvas.StartFg && !canvas.EndFg && !canvas.SearchedFg);
    }

    @Test
    public void clockTicksEverySecondInMinutesOrHoursAndFreezesAtTheEnd() throws Exception {
        canvas.commandAction(canvas.cmdStart, canvas);
        TCount task = (TCount) field("task");
        Thread.sleep(1500);
        // scheduledExecutionTime gives the most recent run, so after 1.5 s it is about a second
        // past Stime; 900 leaves slack for timing.
        assertTrue(task.scheduledExecutionTime() >= canvas.Stime + 900);
        Method clock = TCount.class.getDeclaredMethod("ctimeString", long.class);
        clock.setAccessible(true);
        // 125000 ms is 2 min 5 s, shown as "02:05"; 3725000 ms is 1 h 2 min 5 s, so hours appear
        // as "01:02:05".
        assertEquals("02:05", clock.invoke(task, canvas.Stime + 125000));
        assertEquals("01:02:05", clock.invoke(task, canvas.Stime + 3725000));
        assertEquals("02:05", canvas.LongToTimeString(125000));
        assertEquals("01:02:05", canvas.LongToTimeString(3725000));
        canvas.EndFg = true;
        // With EndFg set, one run stops the task, so cancel finds nothing left to stop.
        task.run();
        assertFalse(task.cancel());
    }

    @Test
    public void clearingKeepsOnlyAStrictlyShorterTimeWithoutSearchForTheNextLaunch() throws Exception {
        try {
            // Starting with no store makes the relaunch read the default best time; an absent
            // store throws, which is ignored.
            RecordStore.deleteRecordStore("BestTime");
        } catch (RecordStoreException none) {
        }
        canvas.commandAction(canvas.cmdEnd, canvas);
        launch();
        // 600000 ms is the default best time of 10 minutes.
        assertEquals(600000, canvas.Btime);
        assertEquals("10:00", field("BtimeDP"));

        canvas.commandAction(canvas.cmdStart, canvas);
        // Moving Stime back 5 minutes makes the clear take at least 300000 ms but less than
        // 600000, so it becomes the new best.
        canvas.Stime -= 300000;
        lay(0, 2, 2, 1, 3, 2, 1);
        fire(2, 2);
        fire(3, 2);
        assertEquals("ゲームクリアー!!\n ベストタイム更新!!!", alert());
        assertTrue(canvas.EndFg);
        long best = canvas.Btime;
        assertTrue(best >= 300000 && best < 600000);

        canvas.commandAction(canvas.cmdReStart, canvas);
        // An elapsed time equal to the best is not strictly shorter, so the record stays.
        canvas.Stime = System.currentTimeMillis() - best;
        lay(0, 2, 2, 1, 3, 2, 1);
        fire(2, 2);
        fire(3, 2);
        assertEquals("ゲームクリアー!!", alert());

        canvas.commandAction(canvas.cmdReStart, canvas);
        lay(0, 2, 2, 1, 3, 2, 1);
        // Using search marks the game, and its clear does not update the best time.
        canvas.commandAction(canvas.cmdSearch, canvas);
        alert();
        fire(2, 2);
        fire(3, 2);
        assertEquals("ゲームクリアー!!\n サーチを使用したのでベストタイムは更新されません", alert());
        assertEquals(best, canvas.Btime);

        canvas.commandAction(canvas.cmdEnd, canvas);
        // Relaunching reads the best time back from the record store, showing it was saved.
        launch();
        assertEquals(best, canvas.Btime);
    }

    @Test
    public void exitDestroysTheMIDlet() throws Exception {
        canvas.commandAction(canvas.cmdEnd, canvas);
        // With the MIDlet destroyed, the bridge no longer holds a context for it.
        assertNull(MIDletBridge.getMIDletContext(ShisenMIDP.top));
    }
}
