/*
 * Plays the second level in challenge mode after the story has set its best time. It checks that a
 * finish past a whole minute loses, even though its seconds count is below the best one. The story
 * part buys the game, clears the tutorial and the first level, and waits twenty seconds before
 * winning the second, so that level's best time is 0:20 or more.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/** Challenge mode against a best time of the story. */
public class ChallengeIT
{
    @After
    public void unpaid()
    {
        // The carrier's delivering flag is static, so it is reset after buy() turned it on, or
        // later tests would start paid.
        Connection.setDelivering(false);
    }

    @Test
    public void aChallengeSlowerByAMinuteLosesThoughItsSecondsAreFewer() throws Exception
    {
        StoryIT.buy();
        StoryIT.tutorial();
        StoryIT.win(0);
        Phone.waitFor("level 2", () -> Phone.screen() == 3 && Phone.getInt("lvl") == 1);
        Phone.waitFor("0:20", () -> Phone.getInt("elapsedSeconds") >= 20);
        StoryIT.win(1);
        Object second = ((Object[]) Phone.get("stats"))[1];
        int bestSeconds = (Integer) Phone.get(second, "bestSeconds");
        assertEquals(0, Phone.get(second, "bestMinutes"));

        Phone.waitScreen(3);
        Phone.key(Phone.SOFT2);
        Phone.keys(Phone.UP, Phone.FIRE);
        Phone.menu(2);
        Phone.key(Phone.SOFT2);
        Phone.keys(Phone.DOWN, Phone.FIRE);
        Phone.waitScreen(3);
        String solution = StoryIT.SOLUTIONS[1];
        Phone.moves(solution.substring(0, solution.length() - 1));
        // Holding back the last move until the clock shows 1:00 makes the finish 1:0x, whose
        // seconds fall below the best's 20 or more: for example, 1:03 against 0:21 compares 3 with
        // 21.
        Phone.waitFor("1:00", () -> Phone.getInt("elapsedMinutes") == 1);
        Phone.moves(solution.substring(solution.length() - 1));
        Phone.waitFor("the end of the level", () -> (Boolean) Phone.get("levelOver") || (Boolean) Phone.get("levelComplete"));
        Phone.frames(2);
        assertTrue(Phone.getInt("elapsedSeconds") < bestSeconds);
        assertEquals(false, Phone.get("levelComplete"));
        assertEquals(0, Phone.get(second, "bestMinutes"));
        assertEquals(bestSeconds, Phone.get(second, "bestSeconds"));
    }
}
