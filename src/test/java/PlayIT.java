/*
 * Drives the first level of challenge mode, with no purchase made, through moves, pushes, the
 * restart key, the clock and the pause menu. Each test starts a fresh phone through
 * challengeFirstLevel. It then reads the canvas fields px and py, the grid cells and the clock sn
 * to check what the keys did.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The first level, played unpaid from challenge mode. */
public class PlayIT
{
    /** Menu item 2: the notice, the level choice, then the boat to the first level. */
    static void challengeFirstLevel() throws Exception
    {
        challengeFirstLevel(Phone.SOFT2);
    }

    /**
     * soundKey is the key pressed at the sound choice: SOFT1 for music on, SOFT2 for off. The
     * asserts follow the screens from the notice (14) through the level selection (11) and the
     * boat (9) to the level (3).
     */
    static void challengeFirstLevel(int soundKey) throws Exception
    {
        Phone.startToMenu(soundKey);
        Phone.menu(2);
        assertEquals(14, Phone.screen());
        Phone.key(Phone.SOFT2);
        assertEquals(11, Phone.screen());
        assertEquals(true, Phone.get("inLevelSelection"));
        Phone.key(Phone.DOWN);
        // In the level selection one DOWN gives itemIndex 0, so FIRE picks the first level.
        assertEquals(0, Phone.getInt("itemIndex"));
        Phone.key(Phone.FIRE);
        assertEquals(9, Phone.screen());
        Phone.waitScreen(3);
    }

    static int[] cell(int x, int y) throws Exception
    {
        // The grid is indexed row first, as cells[y][x], and each cell is a triple of ints.
        return ((int[][][]) Phone.get(Phone.get("dg"), "cells"))[y][x];
    }

    static int[] at() throws Exception
    {
        return new int[] {Phone.getInt("px"), Phone.getInt("py")};
    }

    @Test
    public void movesPushesRestartsAndWins() throws Exception
    {
        challengeFirstLevel();
        assertArrayEquals(new int[] {1, 0}, at());
        Phone.moves("U");
        // Up from row 0 leaves the pirate where it was.
        assertArrayEquals(new int[] {1, 0}, at());
        // the big box opens to the left: it cannot be entered from above
        Phone.moves("RD");
        assertArrayEquals(new int[] {2, 0}, at());
        Phone.moves("LLD");
        assertArrayEquals(new int[] {-1, 1, 0}, cell(0, 1));
        // the pirate inside the small box pushes it
        Phone.moves("R");
        assertArrayEquals(new int[] {-1, -1, -1}, cell(0, 1));
        assertArrayEquals(new int[] {-1, 1, 0}, cell(1, 1));
        Phone.waitFor("the clock", () -> Phone.getInt("sn") < 50);
        Phone.key(Phone.SOFT1);
        assertArrayEquals(new int[] {1, 0}, at());
        // The box is back in cell (0,1), with its last entry -1 now that the pirate stands at
        // (1,0) again, so SOFT1 restored the level's start and set the clock to 50 seconds.
        assertArrayEquals(new int[] {-1, 1, -1}, cell(0, 1));
        assertEquals(50, Phone.getInt("sn"));
        // the small box inside the big box wins the level
        Phone.moves("LDRR");
        assertArrayEquals(new int[] {3, 1, 0}, cell(2, 1));
        Phone.waitFor("the win", () -> (Boolean) Phone.get("levelComplete"));
        // Two more frames let the game store the win in stats before the best time is read; a
        // first win makes bestSeconds equal the elapsed time.
        Phone.frames(2);
        Object best = ((Object[]) Phone.get("stats"))[0];
        assertEquals(Phone.getInt("elapsedSeconds"), Phone.get(best, "bestSeconds"));
        Phone.key(Phone.SOFT2);
        assertEquals(10, Phone.screen());
        Phone.waitFor("the result", () -> Phone.getInt("len3") == 283);
        Phone.key(Phone.SOFT2);
        Phone.waitScreen(11);
    }

    @Test
    public void theClockRunsOut() throws Exception
    {
        challengeFirstLevel();
        // The clock counts down from 0:50, so this wait stays within waitFor's 60-second limit.
        Phone.waitFor("0:00", () -> (Boolean) Phone.get("levelOver"));
        assertEquals(0, Phone.getInt("mn"));
        assertEquals(0, Phone.getInt("sn"));
        // Once the level is over, moves are ignored until SOFT1 restarts it.
        Phone.moves("L");
        assertArrayEquals(new int[] {1, 0}, at());
        Phone.key(Phone.SOFT1);
        assertEquals(false, Phone.get("levelOver"));
        assertEquals(50, Phone.getInt("sn"));
        Phone.moves("L");
        assertArrayEquals(new int[] {0, 0}, at());
    }

    @Test
    public void pauseMenuResumesOpensOptionsAndHelpAndLeaves() throws Exception
    {
        challengeFirstLevel();
        Phone.key(Phone.SOFT2);
        assertEquals(15, Phone.screen());
        int seconds = Phone.getInt("sn");
        Phone.frames(15);
        assertEquals(seconds, Phone.getInt("sn"));
        Phone.key(Phone.FIRE);
        assertEquals(3, Phone.screen());
        Phone.key(Phone.SOFT2);
        // Each return to the pause menu keeps its highlighted item, so one DOWN moves on from
        // Options to Help and then to the last item, which in challenge mode leads to the level
        // selection.
        Phone.keys(Phone.DOWN, Phone.FIRE);
        assertEquals(6, Phone.screen());
        Phone.key(Phone.SOFT2);
        assertEquals(15, Phone.screen());
        Phone.keys(Phone.DOWN, Phone.FIRE);
        assertEquals(5, Phone.screen());
        Phone.key(Phone.SOFT2);
        assertEquals(15, Phone.screen());
        Phone.keys(Phone.DOWN, Phone.FIRE);
        assertEquals(11, Phone.screen());
        assertTrue((Boolean) Phone.get("inLevelSelection"));
    }
}
