/*
 * Entry point: builds the game canvas and displays it. startApp runs the game loop on a new thread
 * and exits when runGameLoop returns true; pauseApp stops the loop and destroyApp saves the game.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class _AMidlet extends MIDlet implements Runnable
{
	private static SokobanCanvas canvas;
	
	public _AMidlet()
	{
        canvas = new SokobanCanvas(this);
        Display.getDisplay(this).setCurrent(canvas);
	}
	public void run()
	{
	    if (canvas.runGameLoop())
	        notifyDestroyed();
	}
    public void startApp()
    {
        (new Thread(this)).start();
    }
    public void pauseApp()
	{
		SokobanCanvas.stopLoop();
	}
	public void destroyApp(boolean unconditional)
	{
		canvas.saveGame();
	}
}
