/*
 * Draws a panel made of an optional background, one digit cut from a digit strip, and several text
 * lines at fixed offsets. The background and digit images are static, so every instance shares
 * them and the last load wins. loadBackground must run before loadDigits, because the digit
 * position is computed from the background height.
 */
package unnamed;

import CyreNo.JAmain;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class NumberDisplay
{

    public int digitOffset;
    private int[][] positions;
    private String[] texts;
    private int x, y;
    private static Image digits;
    public int yOffset=0;
    private static Image background;
    private boolean hasBackground;
    private static int clipX=0,clipY=0;
    private static int digitWidth, digitHeight;

    static {
        Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    }
    
    
    public final static void releaseImages() {
        background = digits = null;
        System.gc();
    }

    /**
     * positions holds one x,y pair per text line and sets how many indexes setText accepts.
     * Creating any instance resets the shared digit clip origin.
     */
    public NumberDisplay(int x, int y, int[][] positions){  
        clipY = clipX = 0;
        hasBackground=false;
        this.x = x;
        this.y = y;
        this.positions = positions;
        this.texts = new String[positions.length];
        Collision.loadFont(JAmain.RES+"gfx/176/numeri.png");
    }

   

    public final void setText(int index, String s) {
        texts[index] = s;
    }



    public final void loadDigits(String imgsrc, int frameCount) {
        
        digits = ImageLoader.loadImage(imgsrc,JAmain.cacheit);
		clipX=0;
		// Aligns the digit strip with the bottom of the background. A 40-pixel background and
		// 12-pixel digits give clipY 28.
		clipY = background.getHeight()-digits.getHeight();
		digitWidth  = digits.getWidth()/frameCount;
        digitHeight = digits.getHeight();
    }
    
    public final void loadBackground(String b,int xD,int yD)
    {
    	if(b!="")
    	{
    	// The image loads only while no instance holds a background. The first time this instance
    	// gets one, it centres itself in an area of width x and moves y up so y marks the bottom
    	// edge.
    	if(background==null)
    	background = ImageLoader.loadImage(b,JAmain.cacheit);
    	if(!hasBackground && background!=null)
    	{
    	x = x/2-background.getWidth()/2;
        y-=background.getHeight();
    	}
    	hasBackground=true;
    	if(background==null)
    		hasBackground=false;
    	}
    }

    public final void draw(Graphics g) {

        g.translate(x, y);
        if(hasBackground)
        g.drawImage(background, 0, yOffset, Graphics.TOP | Graphics.LEFT);
        if(digits!=null){
            int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
            g.setClip(clipX, clipY, digitWidth, digitHeight);
            // Shifting the strip by digitWidth times digitOffset puts the chosen digit under the
            // clip. Width 8 and offset 3 draw the strip 24 pixels to the left.
            g.drawImage(digits, clipX - digitWidth * digitOffset, clipY, Graphics.TOP | Graphics.LEFT);
            // Restores the caller's clip so the text lines that follow are not confined to the
            // digit cell.
            g.setClip(cx, cy, cw, ch);
        }
            for (int l = 0; l < texts.length ; l++) 
                Collision.drawText(g, texts[l], positions[l][0], positions[l][1]+yOffset);

        g.translate(-x, -y);
    }
    
}
