/*
 * Checks that leaving the game from the main menu saves the level reached and the first level's
 * best score in the txdata store. It then checks that Continue after a restart picks up at the
 * second level. Finally it checks that challenge mode plays the first level against its stored
 * best time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.After;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

public class SaveIT
{
    @After
    public void unpaid()
    {
        Connection.setDelivering(false);
    }

    @Test
    public void exitSavesAndContinueGoesOnFromTheLevelReached() throws Exception
    {
        StoryIT.buy();
        StoryIT.tutorial();
        StoryIT.win(0);
        Phone.waitFor("level 2", () -> Phone.screen() == 3 && Phone.getInt("lvl") == 1);
        // the pause menu's last item goes back to the main menu, on Continue
        Phone.key(Phone.SOFT2);
        Phone.keys(Phone.UP, Phone.FIRE);
        assertEquals(2, Phone.screen());
        assertEquals(1, Phone.getInt("index"));
        // bestScore is read before exiting so that it can be compared with the saved record once
        // the MIDlet has ended.
        int best = (Integer) Phone.get(((Object[]) Phone.get("stats"))[0], "bestScore");
        Phone.menu(7);
        Phone.waitFor("the end of the MIDlet", () -> Phone.game() == null);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(Phone.record("txdata")));
        // The reads follow the record's layout: first the level index 1, for level 2, then the
        // best score.
        assertEquals(1, saved.readInt());
        assertEquals(best, saved.readInt());

        Phone.restart();
        Phone.waitScreen(1);
        Phone.key(Phone.SOFT2);
        assertEquals(1, Phone.getInt("index"));
        Phone.key(Phone.FIRE);
        assertEquals(9, Phone.screen());
        Phone.waitFor("level 2", () -> Phone.screen() == 3 && Phone.getInt("lvl") == 1);

        // challenge mode offers the levels won, and plays them against the best time
        Phone.key(Phone.SOFT2);
        Phone.keys(Phone.UP, Phone.FIRE);
        Phone.menu(2);
        Phone.key(Phone.SOFT2);
        assertEquals(11, Phone.screen());
        assertEquals(0, Phone.getInt("maxLevel"));
        Phone.key(Phone.FIRE);
        Phone.waitScreen(3);
        Object first = ((Object[]) Phone.get("stats"))[0];
        int bestSeconds = (Integer) Phone.get(first, "bestSeconds");
        Phone.waitFor("a slower time", () -> Phone.getInt("elapsedSeconds") > bestSeconds);
        Phone.moves(StoryIT.SOLUTIONS[0]);
        // A finish slower than the best ends the level as over, not complete, and the best time is
        // kept.
        Phone.waitFor("the end of the level", () -> (Boolean) Phone.get("levelOver"));
        Phone.frames(2);
        assertEquals(false, Phone.get("levelComplete"));
        assertTrue(bestSeconds == (Integer) Phone.get(first, "bestSeconds"));
    }
}
