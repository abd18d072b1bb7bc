/*
 * Starts the app: the MIDlet keeps itself in the static top and shows a new SCanvas; its lifecycle
 * methods do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class ShisenMIDP extends MIDlet {
    
    /**
     * SCanvas uses this to reach the Display and to exit.
     */
    static ShisenMIDP top;
    
    //Constructure
    public ShisenMIDP(){
        top = this;
        Display.getDisplay(this).setCurrent(new SCanvas());
    }
    
    protected void startApp() throws MIDletStateChangeException {
    }
    
    protected void pauseApp() {
    }
    
    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }
    
}
