/*
 * Sets the game up once per launch. On the first startApp it stores the display and this instance
 * in static fields and points the image and collision loaders at this class for resources. It then
 * checks for the media API, loads two graphics packs and shows the game canvas. destroyApp clears
 * the static references and ends the MIDlet.
 */
package CyreNo;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Collision;
import unnamed.HellsBellsCanvas;
import unnamed.ImageLoader;

public class JAmain extends MIDlet {

    public static Display display;
    public static JAmain me;
    public boolean started = false;
    public static boolean mmapienabled;
    public static boolean nohide = true;

    public static final String RES = "/JAgame2/res/";
    public static final String GFX = RES+"gfx/176/";
    public static boolean cacheit= true;

    public JAmain() {
    }

    public void startApp() {
        // The MIDP lifecycle calls startApp again after a pause, so this flag keeps setup to a
        // single run.
        if (started==true) return;
        started = true;
        me = this;
        
        // Display
        display = Display.getDisplay(this);
        
        // Inizializza ImageLoader statico
        ImageLoader.setResourceClass(this.getClass());

        // Inizializza Collision statico
        Collision.setResourceClass(this.getClass());

        // Check if Mobile Media API is supported
        try {
            // Class.forName throws when the Player class is absent, so mmapienabled ends up false
            // on devices without the media API.
            Class.forName("javax.microedition.media.Player");
            mmapienabled=true;
        } catch (Exception ex) {
            mmapienabled=false;
        }
		Systemgc();

		// Both resource classes were set above because the pack loaders read resources through
		// them. The canvas is built only after both packs are loaded.
		ImageLoader.loadPak(GFX+"OUT.PAK");
		Collision.loadPak(GFX+"LEV.PAK");
        HellsBellsCanvas hbc = new HellsBellsCanvas(this, GFX, RES);

        display.setCurrent(hbc);
    }
    
    /**
     * Requests a collection, then sleeps 50 ms to give it time to run. An interruption of the
     * sleep is ignored.
     */
    public static void Systemgc() {
        System.gc();
        try {
            Thread.sleep(50L);
        } catch (Exception _ex) {
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        started=false;
        display.setCurrent(null);
        display = null;
        me = null;
        notifyDestroyed();
    }
    

}
