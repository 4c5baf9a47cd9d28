/*
 * Follows a fresh phone from the two splash screens through the sound choice to the main menu. It
 * then opens Options, Help and About and returns from each, checking screen numbers, canvas fields
 * and painted pixels. Each screen is recognised by comparing a pixel with the flat colour of the
 * image it draws.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartIT
{
    /** How many pixels in a region differ from its background: the text written on it. */
    static int text(int[] rgb, int background, int x0, int y0, int x1, int y1)
    {
        // The region is half-open, with x1 and y1 excluded. For example, 86..226 by 49..120 covers
        // 140 x 71 = 9940 pixels, and an empty region returns 0.
        int count = 0;
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++)
                if (Phone.pixel(rgb, x, y) != background)
                    count++;
        return count;
    }

    @Test
    public void splashSoundChoiceMenuHelpAboutAndOptions() throws Exception
    {
        Phone.start();
        assertEquals(Phone.colour("/dcn.png"), Phone.pixel(Phone.paint(), 160, 120));
        Phone.waitFor("the jinlin splash", () -> Phone.pixel(Phone.paint(), 160, 120) == Phone.colour("/jinlin.png"));
        Phone.waitScreen(1);
        assertEquals(Phone.colour("/music.png"), Phone.pixel(Phone.paint(), 160, 40));
        Phone.key(Phone.SOFT2);
        assertEquals(2, Phone.screen());
        assertEquals(false, Phone.get("soundEnabled"));
        assertEquals(Phone.colour("/mainmenu.png"), Phone.pixel(Phone.paint(), 50, 100));

        // Options (menu item 3): left/right turns the music on and off
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals(3, Phone.getInt("index"));
        Phone.key(Phone.FIRE);
        assertEquals(6, Phone.screen());
        assertEquals(Phone.colour("/option.png"), Phone.pixel(Phone.paint(), 160, 100));
        Phone.key(Phone.LEFT);
        assertEquals(true, Phone.get("soundEnabled"));
        Phone.key(Phone.RIGHT);
        assertEquals(false, Phone.get("soundEnabled"));
        Phone.key(Phone.SOFT2);
        assertEquals(2, Phone.screen());

        // Help (menu item 4): three pages
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertEquals(5, Phone.screen());
        int[] page = Phone.paint();
        assertEquals(Phone.colour("/helpback.png"), Phone.pixel(page, 45, 30));
        assertTrue(text(page, Phone.colour("/helpback.png"), 86, 49, 226, 120) > 200);
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN);
        // Three DOWNs from page 0 end on 2, so the page index stops at the last page instead of
        // wrapping.
        assertEquals(2, Phone.getInt("helpIndex"));
        Phone.key(Phone.UP);
        assertEquals(1, Phone.getInt("helpIndex"));
        Phone.key(Phone.SOFT2);
        assertEquals(2, Phone.screen());

        // About (menu item 5): the game's name, version and makers
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertEquals(4, Phone.screen());
        int[] about = Phone.paint();
        // The About background is checked at (45,200), below the text band counted next.
        assertEquals(Phone.colour("/load1.png"), Phone.pixel(about, 45, 200));
        assertTrue(text(about, Phone.colour("/load1.png"), 41, 60, 279, 150) > 200);
        Phone.key(Phone.SOFT2);
        assertEquals(2, Phone.screen());
        assertEquals(Phone.colour("/mainmenu.png"), Phone.pixel(Phone.paint(), 50, 100));
    }
}
