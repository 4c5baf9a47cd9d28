import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

public class StoryIT
{
    /** A shortest solution of each level, by the grid's rules. */
    static final String[] SOLUTIONS = {
        "LDRR", "ULDRULDD", "DLLLURDRRLULL", "RDLURRDDLUULDRULDDRRUULD", "DLDRULULDRRDLURDLLUU", "LLDDRULURRDDLLUR",
        "DRUUDLLDRUULDRDLURRDLULURDDRUU", "ULLLRRDRULLDRULLDRURDLURRDLULDLURRRDULLLDRURDLL",
        "URDLULLDLURRRDRULLLLDRURRRDLULLDLURDRURLDLULDRURRRLDLURRDLULDRRULLLD",
        "LLDDRDRRUUULLLDDRLUURRRDLULLDDDRRRUUU", "LDRULDRDDUULURDDLDLLUUUDRURRDLLLDDRRUULRRULDDDLLUUU",
        "LDLURDDLURURDDDULDLURRUULDDLDRUULDRURDLLURRRULLL", "DDUURDLURDRLUURDLLDRURULDLDLURRRUDLU",
        "UURRURULDDLDLRULUURRRDLDLDLUUURRDRRDDLDRUUULULLLDDRRURRDDDL",
        "DRRUURRDDLLUURUULLDLURRRDULLDLDDURRDDRRUULLLLD",
        "UULDRDULURDLULLDLURRDRRULLLDLDDDRULUURRUDLLDDRDRULLUDRRDRULLLUURRRUDLLULDDDRRRR",
        "UUDLDRULDLLLURULUURRDDURURDLLULLDDRDLDRRRURUULULDRRDDD",
        "RDLLURDRLURRRDRULLLLDRURLDRRURDLLLLURLDRRRRULDLLLURDLURRRRLLLLDRULLDRRRRULDLLURRRD",
        "LLLULDRRRRULRDLLLLURDRRRULDLRULLLRRRDLURDLLULDRRRRULRDLLLLURDRRRULDRULLLLRRRRDLURRDLLLLURDRRULLLD",
        "LDRRULDLLURDLLULDRRRRULRDLLLLURDRRRULDLRULLLRRRDLURDLLULDRRRRULRDLLLLURDRRRULDRULLLLRRRRDLURRDLLLLURDRRULLLD"};

    @After
    public void unpaid()
    {
        Connection.setDelivering(false);
    }

    /** New game, the story and the purchase, paid by the test's own call to the carrier, to the boat. */
    static void buy() throws Exception
    {
        // Delivering from the start, four sends pay the whole offer; FIRE then leaves for the
        // boat.
        PurchaseIT.toOffer();
        Connection.setDelivering(true);
        for (int i = 0; i < 4; i++)
            PurchaseIT.send();
        Phone.key(Phone.FIRE);
    }

    /** The tutorial takes only each step's scripted move; a cannon shot may make the step down for the player. */
    static void tutorial() throws Exception
    {
        Phone.waitScreen(13);
        // RIGHT before the script leaves tutorialStep at 0, so only the scripted key moves it on.
        Phone.key(Phone.RIGHT);
        assertEquals(0, Phone.getInt("tutorialStep"));
        int[] script = {Phone.SOFT2, Phone.SOFT2, Phone.SOFT2, Phone.UP, Phone.LEFT, Phone.LEFT, Phone.DOWN, Phone.DOWN,
            Phone.RIGHT, Phone.RIGHT, Phone.UP, Phone.LEFT, Phone.SOFT2};
        // Each step's key is pressed every 50 ms until tutorialStep changes; 13 keys take steps 0
        // to 12 on to 13.
        for (int step = 0; step < script.length; step++)
            while (Phone.getInt("tutorialStep") == step)
            {
                Phone.key(script[step]);
                Thread.sleep(50);
            }
        assertEquals(13, Phone.getInt("tutorialStep"));
        Phone.waitScreen(3);
        assertEquals(false, Phone.get("challengeMode"));
    }

    /** Waits for a moment when no cannon shot will reach its line for a few frames. */
    static void quietCannons() throws Exception
    {
        Phone.waitFor("a quiet moment", () -> {
            int tick = Phone.getInt("tick");
            return tick <= 1 || tick == 19 || tick == 20;
        });
    }

    /** Wins the level being played, and goes through the result screen. */
    static void win(int level) throws Exception
    {
        Phone.waitFor("level " + level, () -> Phone.screen() == 3 && Phone.getInt("lvl") == level);
        // Only levels 3 to 5 wait for quiet cannons before the moves.
        if (level >= 3 && level <= 5)
            quietCannons();
        Phone.moves(SOLUTIONS[level]);
        Phone.waitFor("the win", () -> (Boolean) Phone.get("levelComplete"));
        Phone.frames(2);
        Phone.key(Phone.SOFT2);
        assertEquals(10, Phone.screen());
        // levelWin is read only once len2 and len3 both read 283.
        Phone.waitFor("the result", () -> Phone.getInt("len2") == 283 && Phone.getInt("len3") == 283);
        int best = ((Integer) Phone.get(((Object[]) Phone.get("stats"))[level], "bestScore"));
        assertTrue(best > 0);
        // The result shows the level's bestScore, which must be above 0.
        assertEquals(best, Phone.getInt("levelWin"));
        Phone.key(Phone.SOFT2);
        Phone.waitFor("the boat", () -> Phone.screen() != 10);
    }

    @Test
    public void throughEveryLevelToTheEnding() throws Exception
    {
        buy();
        tutorial();
        for (int level = 0; level < 3; level++)
            win(level);
        // level 4: a cannon shot ends the level when it reaches what stands in its line
        Phone.waitFor("level 3", () -> Phone.screen() == 3 && Phone.getInt("lvl") == 3);
        quietCannons();
        Phone.moves("RDR");
        Phone.waitFor("the shot", () -> (Boolean) Phone.get("levelOver"));
        assertEquals(false, Phone.get("levelComplete"));
        // SOFT1 restarts level 3, which the loop below then wins.
        Phone.key(Phone.SOFT1);
        assertEquals(false, Phone.get("levelOver"));
        for (int level = 3; level < 20; level++)
            win(level);
        // After level 19 comes screen 12; two SOFT2 presses return to the main menu with lvl back
        // at 0.
        Phone.waitScreen(12);
        Phone.keys(Phone.SOFT2, Phone.SOFT2);
        assertEquals(2, Phone.screen());
        assertEquals(0, Phone.getInt("lvl"));
    }
}
