/*
 * Loads frame regions and per-action frame lists from a text resource, then draws single frames
 * from one shared image. Several sequences are tracked side by side by index. Each sequence has an
 * action, a position within that action's frame list, and loop, pause and visibility flags. init
 * must run before update, getFrameCount or paint, because those methods read the arrays that init
 * fills.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Plays the frames of one image in sequences. The resource holds whitespace-separated numbers:
// the frame count, then each frame's region (x y w h) and where to draw it (dx dy);
// the action count, then each action's frame count and its frame indices.
public final class AnimatedSprite
{
    /**
     * Public so callers can read it; update does not consult it.
     */
    public boolean paused[];
    private String resource;
    private Image image;
    /**
     * Each row holds x, y, w, h of the source region, then a dx, dy offset added to the draw
     * point.
     */
    private int frames[][];
    private int actions[][];
    private int action[];
    private int frame[];
    private boolean repeat[];
    private boolean visible[];

    public AnimatedSprite(String res, Image img, int sequenceCount)
    {
        resource = res;
        image = img;
        paused = new boolean[sequenceCount];
        action = new int[sequenceCount];
        frame = new int[sequenceCount];
        repeat = new boolean[sequenceCount];
        visible = new boolean[sequenceCount];
    }

    public final void init()
    {
        try
        {
            InputStream in = getClass().getResourceAsStream(resource);
            frames = new int[readNumber(in)][6];
            for (int i = 0; i < frames.length; i++)
                for (int j = 0; j < 6; j++)
                    frames[i][j] = readNumber(in);
            actions = new int[readNumber(in)][];
            for (int i = 0; i < actions.length; i++)
            {
                actions[i] = new int[readNumber(in)];
                for (int j = 0; j < actions[i].length; j++)
                    actions[i][j] = readNumber(in);
            }
            in.close();
        }
        catch (IOException ex)
        {
            // After a read error, only the stack trace is printed, so frames or actions may be
            // null or only partly filled.
            ex.printStackTrace();
        }
    }

    /**
     * Skips spaces, tabs, CR and LF, takes an optional minus and then digits, and consumes the
     * first non-digit. For example, "  -12 " yields -12. At end of stream, read returns -1, so the
     * result is 0.
     */
    private static int readNumber(InputStream in) throws IOException
    {
        int c = in.read();
        while (c == ' ' || c == '\t' || c == '\r' || c == '\n')
            c = in.read();
        boolean negative = c == '-';
        if (negative)
            c = in.read();
        int value = 0;
        while (c >= '0' && c <= '9')
        {
            value = value * 10 + c - '0';
            c = in.read();
        }
        return negative ? -value : value;
    }

    public final void addSequence(int act, boolean loop, int seq)
    {
        action[seq] = act;
        repeat[seq] = loop;
        frame[seq] = 0;
        paused[seq] = false;
        visible[seq] = true;
    }

    public final void update(int seq)
    {
        // With 4 frames at position 3, the position becomes 4, then wraps to 0 when looping or
        // stays at 3 otherwise.
        if (++frame[seq] >= actions[action[seq]].length)
            frame[seq] = repeat[seq] ? 0 : actions[action[seq]].length - 1;
    }

    public final int getFrame(int seq)
    {
        return frame[seq];
    }

    public final int getFrameCount(int seq)
    {
        return actions[action[seq]].length;
    }

    public final void setFrame(int f, int seq)
    {
        frame[seq] = f;
    }

    public final void setAction(int act, int seq)
    {
        action[seq] = act;
        frame[seq] = 0;
    }

    public final void setPlaying(boolean playing, int seq)
    {
        paused[seq] = !playing;
    }

    public final void setVisible(boolean show, int seq)
    {
        visible[seq] = show;
    }

    public final void paint(Graphics g, int x, int y, int seq)
    {
        if (visible[seq])
            paintFrame(g, actions[action[seq]][frame[seq]], x, y, 0, 0);
    }

    public final void paintFrame(Graphics g, int f, int x, int y, int transform, int anchor)
    {
        int[] r = frames[f];
        // Frame {16,0,8,8,-2,3} drawn at (100,50) copies the 8x8 region at (16,0) to (98,53).
        g.drawRegion(image, r[0], r[1], r[2], r[3], transform, x + r[4], y + r[5], anchor);
    }

    public final Image getImage()
    {
        return image;
    }

    public final void setImage(Image img)
    {
        image = img;
    }
}
