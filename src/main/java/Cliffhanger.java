/*
 * MIDlet entry point that builds the game canvas once, shows it on each start, and ends the
 * application through exitMIDlet, which runs destroyApp before notifying the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Cliffhanger extends MIDlet {
    
    private Display display;
    private MyCanvas canvas;

    public Cliffhanger() {
        
        display = Display.getDisplay(this);
        canvas = new MyCanvas(this);
    }

    protected void startApp() {
        display.setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
    
    public void exitMIDlet() {
        
        destroyApp(true);
        notifyDestroyed();
    }
}
