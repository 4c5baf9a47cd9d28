import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class InterruptIT
{
    @Test
    public void hiddenPausesShownRunsOnAndSoft2ReturnsToTheLevel() throws Exception
    {
        PlayIT.challengeFirstLevel();
        Displayable game = (Displayable) Phone.game();
        Phone.display().setCurrent(new Form("call"));
        Phone.waitFor("the pause screen", () -> Phone.get(game, "screen").equals(18));
        int frame = (Integer) Phone.get(game, "flag");
        int seconds = (Integer) Phone.get(game, "sn");
        Thread.sleep(1000);
        assertEquals(frame, Phone.get(game, "flag"));

        Phone.display().setCurrent(game);
        Phone.waitFor("the game", () -> Phone.game() != null);
        Phone.frames(5);
        assertEquals(18, Phone.screen());
        assertEquals(seconds, Phone.getInt("sn"));
        Phone.key(Phone.SOFT2);
        assertEquals(3, Phone.screen());
        Phone.waitFor("the clock", () -> Phone.getInt("sn") < seconds);
    }
}
