/*
 * Hides the game canvas behind another screen during a challenge level, as an incoming call would.
 * It checks that the game goes to its pause screen (18), stops its loop and clock while hidden,
 * and resumes only when SOFT2 is pressed.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;

public class InterruptIT
{
    @Test
    public void hiddenPausesShownRunsOnAndSoft2ReturnsToTheLevel() throws Exception
    {
        PlayIT.challengeFirstLevel();
        // The canvas reference is kept because Phone.game() returns null while the Form is
        // current.
        Displayable game = (Displayable) Phone.game();
        Phone.display().setCurrent(new Form("call"));
        Phone.waitFor("the pause screen", () -> Phone.get(game, "screen").equals(18));
        int frame = (Integer) Phone.get(game, "frameCount");
        int seconds = (Integer) Phone.get(game, "sn");
        Thread.sleep(1000);
        // An unchanged frame count after a second shows that the game loop does not run while the
        // canvas is hidden.
        assertEquals(frame, Phone.get(game, "frameCount"));

        Phone.display().setCurrent(game);
        Phone.waitFor("the game", () -> Phone.game() != null);
        Phone.frames(5);
        assertEquals(18, Phone.screen());
        assertEquals(seconds, Phone.getInt("sn"));
        Phone.key(Phone.SOFT2);
        assertEquals(3, Phone.screen());
        Phone.waitFor("the clock", () -> Phone.getInt("sn") < seconds);
    }

    @Test
    public void withMusicOnTheLevelsMusicTakesThePlaceOfThePauseScreens() throws Exception
    {
        PlayIT.challengeFirstLevel(Phone.SOFT1);
        Displayable game = (Displayable) Phone.game();
        Phone.display().setCurrent(new Form("call"));
        Phone.waitFor("the pause screen", () -> Phone.get(game, "screen").equals(18));
        Phone.display().setCurrent(game);
        Phone.waitFor("the music of the pause screen", () -> Phone.get(game, "wasHidden").equals(false));
        // The player is read before SOFT2 because the field then holds the level's music, which is
        // checked to be another, started player.
        Player pauseMusic = (Player) Phone.get("player");
        assertEquals(Player.STARTED, pauseMusic.getState());
        Phone.key(Phone.SOFT2);
        assertEquals(3, Phone.screen());
        assertEquals(Player.CLOSED, pauseMusic.getState());
        assertEquals(Player.STARTED, ((Player) Phone.get("player")).getState());
    }
}
