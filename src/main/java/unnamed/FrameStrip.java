/*
 * Draws one frame of a horizontal strip image. loadFrames loads the image, derives the frame width
 * from the frame count and records which frame to show. draw then clips to that single frame
 * before painting.
 */
package unnamed;

import CyreNo.JAmain;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameStrip {

    private int x, y;
    private Image image;
    private Vector frames;
    private int frameWidth, frameHeight, frameIndex, frameCount;
    public int yOffset=0;
    
    public FrameStrip() {
        this(0,0);
    }
    
    public FrameStrip(int x, int y) {
        this.x = x;
        this.y = y;
        image = null;
        frameWidth = frameHeight = 0;
        frameIndex = frameCount = 0;
        frames = new Vector();
    }
    
    public final void releaseImage() {
        image = null;
        System.gc();
    }
    
    /**
     * On the first load the given x is treated as an area width and the strip is centred in it,
     * and y is raised by the frame height so y marks the bottom edge. Later loads replace the
     * single stored frame number, so frames holds at most one entry. Example: x 176 with a
     * 200-pixel image of 5 frames gives frameWidth 40 and x = 88 - 20 = 68.
     */
    public final void loadFrames(int stage, String imgsrc, int frameCount) {
        
        image = ImageLoader.loadImage(imgsrc,JAmain.cacheit);
        
        this.frameCount= frameCount;
        
        frameWidth = image.getWidth() / frameCount;
        frameHeight = image.getHeight();
        
        if (frames.isEmpty()) {
        x = this.x/2 - frameWidth/2;// for center
        y-=frameHeight;
        }
        
        
        if (frames.size()>=1) {
            frames.removeElementAt(frames.lastIndexOf(frames.lastElement()));
        }
        
        frames.addElement(new Integer(stage));
    }
    
    public final void draw(Graphics g) {
	    
        if (frames.isEmpty()) return;
        
        g.translate(x, y);
        g.setClip(0, yOffset, image.getWidth()/frameCount, image.getHeight());
        // Shifting the image left by frameWidth times the stored frame number puts that frame
        // under the clip. Frame 2 of width 40 is drawn at -80.
        g.drawImage(image, -frameWidth * ((Integer) frames.elementAt(frameIndex)).intValue() 
                , yOffset, Graphics.TOP |Graphics.LEFT);
        g.translate(-x, -y);
    }
    
}
