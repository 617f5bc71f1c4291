/*
 * Entry point that builds one DressUpCanvas on first start and keeps static references to itself
 * and to the canvas, so other code can reach the display and quit.
 */
package MelsaTia;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CatMID extends MIDlet
{

    public CatMID()
    {
        instance = this;
    }

    public void destroyApp(boolean flag)
    {
    }

    static Display getDisplay()
    {
        return Display.getDisplay(instance);
    }

    public void pauseApp()
    {
    }

    public static void quit()
    {
        game.requestExit();
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    public void startApp()
    {
        // startApp can run again after a pause; this check reuses the existing canvas.
        if(game == null)
        {
            game = new DressUpCanvas(this);
            game.showScreen(game);
        }
    }

    static DressUpCanvas game = null;
    static CatMID instance;

}
