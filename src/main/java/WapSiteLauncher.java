/**
 * Thread that asks the MIDlet platform to open a fixed WAP address, ignoring any exception the
 * request throws.
 */
final class WapSiteLauncher extends Thread
{
    private SokobanCanvas canvas;
    WapSiteLauncher(SokobanCanvas game)
    {
        canvas = game;
    }
    public final void run()
    {
        try
        {
            canvas.midlet.platformRequest("http://wap.gamesite.example/");
        }
        catch (Exception ex)
        {
            
        }
    }
}
