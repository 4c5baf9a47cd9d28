import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/** Starts the built game JAR in headless MicroEmulator, as the host does, and drives it through its keys. */
final class Phone
{
    static final int SOFT1 = -6, SOFT2 = -7, UP = Canvas.KEY_NUM2, LEFT = Canvas.KEY_NUM4, FIRE = Canvas.KEY_NUM5,
            RIGHT = Canvas.KEY_NUM6, DOWN = Canvas.KEY_NUM8;
    private static Common emulator;

    /** A new phone (empty record stores) running the game. */
    static void start() throws Exception
    {
        // Headless keeps its Common private, so reflection takes it and the test can start and
        // restart the MIDlet.
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        emulator = (Common) field.get(new Headless());
        // In-memory record stores make each start a new, empty phone; 320x240 matches paint.
        emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--resizableDevice", "320", "240",
                "--appclasspath", System.getProperty("game.jar"), "_AMidlet")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
        // Polls until the canvas is current, since initMIDlet is not relied on to have shown it.
        waitFor("the game canvas", () -> game() != null);
    }

    /** A new phone, through the splash and the sound choice (off) to the main menu. */
    static void startToMenu() throws Exception
    {
        startToMenu(SOFT2);
    }

    /** A new phone, through the splash and the sound choice (SOFT1 on, SOFT2 off) to the main menu. */
    static void startToMenu(int soundKey) throws Exception
    {
        start();
        waitScreen(1);
        key(soundKey);
        waitScreen(2);
    }

    /** Picks a main menu item with the keys. */
    static void menu(int item) throws Exception
    {
        // item must be an index DOWN reaches, or this loop never ends.
        while (getInt("index") != item)
            key(DOWN);
        key(FIRE);
    }

    /** Through the five story dialogs after New game: soft2 shows the whole text, then the next. */
    static void story() throws Exception
    {
        waitScreen(8);
        String[] dialogs = (String[]) get("dialogs");
        for (int i = 0; i < dialogs.length; i++)
        {
            // The first SOFT2 completes the text; the next is pressed only once dialogText equals
            // the whole dialog.
            key(SOFT2);
            final String dialog = dialogs[i];
            waitFor("the whole dialog", () -> get("dialogText").toString().equals(dialog));
            key(SOFT2);
        }
    }

    /** Record 1 of a record store, or null where there is no such store. */
    static byte[] record(String store) throws Exception
    {
        try
        {
            // With false, a missing store throws RecordStoreNotFoundException; a missing record 1
            // throws too.
            RecordStore rs = RecordStore.openRecordStore(store, false);
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            return data;
        }
        catch (RecordStoreNotFoundException e)
        {
            return null;
        }
    }

    /** Starts the game again on the same phone, whose record stores are kept. */
    static void restart() throws Exception
    {
        emulator.initMIDlet(true);
        waitFor("the game canvas", () -> game() != null && screen() == 0);
    }

    static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Object game()
    {
        // No MIDlet or display gives null, not an exception.
        Object current = MIDletBridge.getMIDletAccess() == null || display() == null ? null : display().getCurrent();
        // Matched by name because the class comes from the game JAR.
        return current != null && current.getClass().getName().equals("SokobanCanvas") ? current : null;
    }

    /** A field of the game canvas (or of the object given), read by reflection. */
    static Object get(Object owner, String name) throws Exception
    {
        // getDeclaredField sees one class, so superclasses are tried in turn; at the top the
        // NoSuchFieldException is rethrown.
        for (Class<?> c = owner.getClass(); ; c = c.getSuperclass())
            try
            {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            }
            catch (NoSuchFieldException e)
            {
                if (c.getSuperclass() == null)
                    throw e;
            }
    }

    static Object get(String name) throws Exception
    {
        // With no game canvas current, game() is null and this throws NullPointerException.
        return get(game(), name);
    }

    static int getInt(String name) throws Exception
    {
        return (Integer) get(name);
    }

    static int screen() throws Exception
    {
        return getInt("screen");
    }

    /** Presses and releases a key, and waits until the game has handled it. */
    static void key(int code) throws Exception
    {
        display().keyPressed(code);
        display().keyReleased(code);
        settle();
    }

    static void keys(int... codes) throws Exception
    {
        for (int code : codes)
            key(code);
    }

    /** Plays moves written as U, D, L and R. */
    static void moves(String moves) throws Exception
    {
        for (char move : moves.toCharArray())
            key(move == 'U' ? UP : move == 'D' ? DOWN : move == 'L' ? LEFT : RIGHT);
    }

    /** Waits until the events queued so far are handled. */
    static void settle() throws Exception
    {
        // callSerially runs after events already queued, so an empty task marks them handled.
        onEventThread(() -> {
        });
    }

    /** Runs a task on the display's event thread, after the events queued so far, and waits for it. */
    static void onEventThread(final Runnable task) throws Exception
    {
        final boolean[] ran = new boolean[1];
        display().getDisplay().callSerially(() -> {
            task.run();
            synchronized (ran)
            {
                ran[0] = true;
                ran.notifyAll();
            }
        });
        synchronized (ran)
        {
            // After five seconds this returns without error even if the task has not run.
            long end = System.currentTimeMillis() + 5000;
            while (!ran[0] && System.currentTimeMillis() < end)
                ran.wait(100);
        }
    }

    interface Condition
    {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) throws Exception
    {
        // Polls every 20 ms for a minute; a condition that throws ends the wait at once.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.holds())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    static void waitScreen(int screen) throws Exception
    {
        waitFor("screen " + screen, () -> screen() == screen);
    }

    /** Waits until the game loop has run some frames more. */
    static void frames(int count) throws Exception
    {
        int start = getInt("frameCount");
        // The +10000 and % 10000 keep the count right if frameCount wraps at 10000: from 9998 to 3
        // gives (3 - 9998 + 10000) % 10000 = 5.
        waitFor(count + " frames", () -> (getInt("frameCount") - start + 10000) % 10000 >= count);
    }

    /** What the game paints now: 320x240 pixels, 0xRRGGBB. */
    static int[] paint() throws Exception
    {
        final Image image = Image.createImage(320, 240);
        final int[] rgb = new int[320 * 240];
        onEventThread(() -> {
            display().paint(image.getGraphics());
            image.getRGB(rgb, 0, 320, 0, 0, 320, 240);
        });
        for (int i = 0; i < rgb.length; i++)
            rgb[i] &= 0xffffff;
        return rgb;
    }

    static int pixel(int[] rgb, int x, int y)
    {
        return rgb[y * 320 + x];
    }

    /** The flat colour of one of the game's placeholder images. */
    static int colour(String image) throws Exception
    {
        java.awt.image.BufferedImage png = javax.imageio.ImageIO.read(Phone.class.getResourceAsStream(image));
        // The centre pixel stands for the whole image, which is taken to be one flat colour.
        return png.getRGB(png.getWidth() / 2, png.getHeight() / 2) & 0xffffff;
    }
}
