/*
 * Drives the title screen, pause menu and options menu. setupMenu selects one of three item lists
 * by mode, loads banner and strip images, starts title music in mode 0 and resets the cursor.
 * handleKey moves the cursor and acts on FIRE, often by calling setupMenu again to switch mode or
 * by handing control back to the HellsBellsCanvas listener. paint first shows a splash image for
 * 3.5 seconds, then draws the background, animated strip, banners and either the open TextScroller
 * panel or the item list. The finished flag stops painting once the menu is left.
 */
package unnamed;

import CyreNo.JAmain;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TitleMenu {
    public static final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL );
    public static final Font menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    /**
     * Half of the bold menu font's height, computed once when the class loads.
     */
    public static final int halfLineHeight = menuFont.getHeight() / 2;
    /**
     * Refreshed on every paint call; handleKey reads these values to size the credits and help
     * panels.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Order matters: in mode 0, handleKey maps selectedIndex 0 to 5 to these entries in turn.
     */
    private static final String[] mainItems = { "Inizia", "Continua", "Opzioni", "Esci", "Crediti", "Aiuto" };
    private static final String[] gameItems = { "Continua", "Opzioni", "Esci" };
    /**
     * Entry 1 is rewritten in place whenever the options menu opens or the sound setting changes,
     * so its text reflects the current state.
     */
    private static final String[] optionItems = { "Indietro", "Suono ON" };
    private static String soundLabel = "Suono";
    /**
     * Each page is one string passed whole to TextScroller, which handles the markup inside.
     */
    private static final String[] helpPages = {
        "|^:^a:[LA ^a:STORIA]"+
         "|La scomparsa di tre esperti di occulto sembra essere legata alla loro strabiliante scoperta di un antico metodo per attraversare le porte dell'inferno al rintocco di una misteriosa campana."+
         "|Una squadra speciale si appresta a recuperarli, anche se non sara' facile seguire le tracce dei tre scomparsi dato che il loro esperimento ha scatenato i piu' feroci demoni infernali."+
         "|I tre membri del team dovranno infatti affrontare notevoli difficolta', ognuno con le sue personali risorse, per attraversare inferni di ghiaccio o fiumi di lava incandescente nella ricerca delle occulte campane con le quali aprire le porte nel cuore degli inferi. L'esperienza e la possibilita' di armi piu' efficaci li aiutera' a trovare uno alla volta gli scienziati scomparsi e, dopo averli sconfitti, ricacciare nelle profondita' della terra Lucifero e  i suoi sudditi."+
         "|Ti saranno d'aiuto i punti di scambio dove, dando le monete raccolte lungo i percorso, potrai potenziare le tue armi o acquistare delle pozioni rigeneranti o rafforzare le tue difese. Per fare questo pero' sara' necessario raccogliere anche le chiavi che aprono le porte di questi speciali shop in cui ti sara' possibile avere anche dei preziosi suggerimenti. Attento alle numerose trappole ed ostacoli che i tuoi demoniaci nemici hanno disseminato lungo il percorso? L'inferno ti attende!"+
         "||^:^a:[ISTRUZIONI]"+
        "|destra/sinistra muove"+
        "|alto salta"+
        "|basso china"+
        "|3 salta a destra"+
        "|1 salta a sinistra"+
        "|Fuoco pugno/calcio"+
        "|SoftSX spara"+
        "|SoftDX/Cancelletto menu opzioni"+
        "|"
    };
    private static final String[] creditsPages = {
        "^:^b:[HELLS ^b:BELL]"+
        "|^:@2006 Ludostudio"+
        "|^:Version 1.01"+
        "||^:^c:[Supervision]"+
        "|^:Marco Rossi"+
        "||^:^c:[Code]"+
        "|^:Luca Bianchi"+
        "|^:Marco Rossi"+
        "||^:^c:[Art ^c:Director]"+
        "|^:Anna Verdi"+
        "||^:^c:[Graphics]"+
        "|^:Anna Verdi"+
        "|^:Paolo Neri"+
        "||^:^c:[Original ^c:Music]"+
        "|^:^b:DAEMON ^b:IRREPIT ^b:CALLIDUS|^:composed by|^:Ivan Kovacs" +
        "||^:^a:info@ludostudio.example"+
        "|^:^a:http://www.ludostudio.example"
    };
    /**
     * Mode to return to when leaving the options menu; handleKey passes the current mode here when
     * opening options.
     */
    private int optionValue;
    private String[] menuItems;
    private int selectedIndex;
    /**
     * animFrames is a strip of 7 equal-width tiles drawn along the bottom edge; the banners are
     * stacked at the top.
     */
    private Image topBanner = null,  bottomBanner = null,  animFrames = null;
    /**
     * 0 for the main menu, 1 for the pause menu, 2 for options, as matched in setupMenu and
     * handleKey.
     */
    private int menuMode;
    private static String resourcePath = "", dataPath = "";
    private static Random random;
    private EnemyListener soundPlayer;
    public HellsBellsCanvas listener = null;
    /**
     * Time the splash began; -1 once the splash is over, after which paint and handleKey behave
     * normally.
     */
    public long splashStart;
    public boolean animToggle = false;
    public boolean finished = false;
    public Image splashImage = null;
    public TextScroller textPanel = null;

    /**
     * Starts the splash clock after the menu is built, so the 3.5 second display begins from here.
     */
    private TitleMenu(String resourcePath, String dataPath,
            String topBanner, String bottomBanner,
            int menuMode, int optionValue) {
        setupMenu(resourcePath, dataPath, topBanner, bottomBanner, menuMode, optionValue);
        splashStart = System.currentTimeMillis();
    }

    /**
     * The listener receives the game-start, pause and release calls made from handleKey.
     */
    public TitleMenu(HellsBellsCanvas caller,
            String resourcePath, String dataPath,
            String topBanner, String bottomBanner) {
        this(resourcePath, dataPath, topBanner, bottomBanner, 0, -1);
        this.listener = caller;
    }

    /**
     * Passing null banners leaves any banner images already loaded in place.
     */
    public final void showPauseMenu() {
        setupMenu(resourcePath, dataPath, null, null, 1, -1);
    }

    /**
     * Banner arguments that are null or empty skip loading and keep the current fields. The strip
     * image is loaded only once and survives mode changes until a selection clears it. Every call
     * resets the cursor to the first item and clears finished.
     */
    private void setupMenu(String resourcePath, String dataPath,
            String topBanner, String bottomBanner,
            int menuMode, int optionValue) {
        boolean needsMusic = false;
        this.menuMode = menuMode;
        this.resourcePath = resourcePath;
        this.dataPath = dataPath;
        this.optionValue = optionValue;
        if ((topBanner != "") && (topBanner != null)) {
            this.topBanner = ImageLoader.loadImage(resourcePath + topBanner, JAmain.cacheit);
        }
        if ((bottomBanner != "") && (bottomBanner != null)) {
            this.bottomBanner = ImageLoader.loadImage(resourcePath + bottomBanner, JAmain.cacheit);
        }
        if (animFrames == null) {
            animFrames = ImageLoader.loadImage(resourcePath + "d1.png", JAmain.cacheit);
        }
        switch (menuMode) {
            /* Main menu. */
            case 0:
                menuItems = mainItems;
                needsMusic = true;
                break;
            /* Pause menu. */
            case 1:
                menuItems = gameItems;
                break;
            /* Options menu. */
            case 2:
                menuItems = optionItems;
                // Shows ON only when both music and effects are enabled.
                if (EnemyListener.musicEnabled && EnemyListener.effectsEnabled) {
                    optionItems[1] = "Sound ON";
                } else {
                    optionItems[1] = "Sound OFF";
                }
        }
        selectedIndex = 0;
        // Music plays only for the main menu and only when JAmain.mmapienabled is set; the player
        // is created once and reused on later returns to the main menu.
        if (needsMusic && JAmain.mmapienabled) {
            if (soundPlayer == null) {
                soundPlayer = new EnemyListener(dataPath + "sounds/");
            }
            soundPlayer.play(true);
        }
        // Seeded lazily from the clock; paint depends on it, so setupMenu must have run before the
        // first paint.
        if (random == null) {
            random = new Random();
            random.setSeed(System.currentTimeMillis());
        }
        finished = false;
        JAmain.Systemgc();
    }

    public final void paint(Graphics g, int width, int height) {
        if (finished == true) {
            return;
        }
        screenWidth = width;
        screenHeight = height;
        // abs(nextInt() % 3) is 0, 1 or 2, giving red levels 32, 48 or 64 shifted into the red
        // byte, so the background flickers among three dark reds from frame to frame.
        int screenColor = (Math.abs(random.nextInt() % 3) * 16 + 32) << 16;
        g.setColor(screenColor);
        if (splashStart != -1) {
            g.setColor(0xFFFFFF);
        }
        g.fillRect(0, 0, width, height);
        if (splashStart != -1) {
            // The first splash call only loads the image and returns with a white screen; later
            // calls centre the image until 3500 ms have passed, then clear splashStart so the next
            // call draws the menu. If loading throws, splashImage stays null and the load is
            // retried on the next call.
            if (splashImage == null) {
                try {
                    splashImage = Image.createImage(resourcePath + "javart.png");
                } catch (Exception e) {
                }
                return;
            }
            if (System.currentTimeMillis() - splashStart < 3500) {
                g.drawImage(splashImage, (width - splashImage.getWidth()) >> 1,
                        (height - splashImage.getHeight()) >> 1,
                        Graphics.LEFT | Graphics.TOP);
            } else {
                splashStart = -1;
            }
            return;
        } else {
            // Drops the splash image once it is no longer shown.
            splashImage = null;
        }
        // The strip is placed 8 pixels below its bottom-aligned spot, cutting off its lowest 8
        // rows. Each clip shows the same column, frame, e.g. tileWidth 20 and frame 5 show image
        // columns 100 to 119 at x 0, 20 and 40; the last clip runs to the right edge, so wider
        // screens also show the following columns.
        if (animFrames != null) {
            /* Three tiles of a 7-column strip drawn along the bottom edge. */
            int stripY = height - animFrames.getHeight() + 8;
            int tileWidth = animFrames.getWidth() / 7;
            // Alternates between tiles 5 and 6 on successive paints via animToggle.
            int frame = (animToggle) ? 5 : 6;
            int stripHeight = height - stripY;
            g.setClip(0, stripY, tileWidth, stripHeight);
            g.drawImage(animFrames, -(frame * tileWidth), stripY, Graphics.LEFT | Graphics.TOP);
            g.setClip(tileWidth, stripY, tileWidth, stripHeight);
            g.drawImage(animFrames, -(frame * tileWidth) + tileWidth, stripY, Graphics.LEFT | Graphics.TOP);
            g.setClip(tileWidth * 2, stripY, width - (tileWidth * 2), stripHeight);
            g.drawImage(animFrames, -(frame * tileWidth) + tileWidth * 2, stripY, Graphics.LEFT | Graphics.TOP);
            animToggle = !animToggle;
        }
        // Restores the full-screen clip after the strip's narrower clips.
        g.setClip(0, 0, width, height);
        // Banners draw only when a top banner is loaded; the bottom one sits directly under it.
        if (topBanner != null) {
            g.drawImage(topBanner, 0, 0, Graphics.LEFT | Graphics.TOP);
            g.drawImage(bottomBanner, 0, topBanner.getHeight(),
                    Graphics.LEFT | Graphics.TOP);
        }
        // An open text panel replaces the item list; when render returns true the panel has
        // finished and is dropped, so the list returns on the next paint.
        if (textPanel != null) {
            boolean gone = textPanel.render(g);
            if (gone) {
                textPanel = null;
            }
            return;
        }
        g.setFont(smallFont);
        // Items are drawn in the small font but spaced by the menu font's baseline, right-aligned
        // near five sixths of the width, e.g. width 176 gives x 146 and rows at y 20, 20 + b, 20 +
        // 2b. Each item gets a black copy one pixel down and right as a shadow.
        for (int i = 0; i < menuItems.length; i++) {
            int x = width / 2 + width / 3;
            int y = 20 +
                    i * menuFont.getBaselinePosition();
            if (i == selectedIndex) {
                g.setColor(0x000000);
                g.drawString(menuItems[i], x + 1, y + 1,
                        Graphics.TOP | Graphics.RIGHT);
                // In the options menu the sound item is greyed when JAmain.mmapienabled is false,
                // matching handleKey, which ignores that item then.
                if ((menuMode == 2) && (i == 1) && !JAmain.mmapienabled) {
                    g.setColor(0xAAAAAA);
                } else {
                    g.setColor(0xFFFFCC);
                }
                g.drawString(menuItems[i], x, y,
                        Graphics.TOP | Graphics.RIGHT);
            } else {
                g.setColor(0x000000);
                g.drawString(menuItems[i], x + 1, y + 1,
                        Graphics.TOP | Graphics.RIGHT);
                if ((menuMode == 2) && (i == 1) && !JAmain.mmapienabled) {
                    g.setColor(0x888888);
                } else {
                    g.setColor(0xFF3300);
                }
                g.drawString(menuItems[i], x, y,
                        Graphics.TOP | Graphics.RIGHT);
            }
        }
    }

    /**
     * Keys are ignored during the splash and go to the text panel while one is open. FIRE acts on
     * the current item; UP and DOWN move the cursor without wrapping past the first or last item.
     */
    public final void handleKey(int key) {
        if (splashStart != -1) {
            return;
        }
        if (textPanel != null) {
            textPanel.handleKey(key);
            return;
        }
        if (key == Canvas.FIRE) {
            switch (menuMode) {
                case 0:
                    // Indices 0 and 1 both leave the menu: they mark it finished, drop the images
                    // and stop music, then call listener.showMenu with false for index 0 and true
                    // for index 1.
                    if (selectedIndex == 0) {
                        finished = true;
                        topBanner = null;
                        bottomBanner = null;
                        animFrames = null;
                        if (soundPlayer != null) {
                            soundPlayer.stop();
                            soundPlayer = null;
                        }
                        JAmain.Systemgc();
                        listener.showMenu(false);
                    }
                    if (selectedIndex == 1) {
                        finished = true;
                        topBanner = null;
                        bottomBanner = null;
                        animFrames = null;
                        if (soundPlayer != null) {
                            soundPlayer.stop();
                            soundPlayer = null;
                        }
                        listener.showMenu(true);
                    }
                    if (selectedIndex == 2) {
                        // Opens options with the current mode, 0, saved as the return target.
                        setupMenu(resourcePath, dataPath, null, null, 2, menuMode);
                    }
                    if (selectedIndex == 3) {
                        HellsBellsCanvas.resetFlags();
                    }
                    // Credits and help open a TextScroller sized from the screenWidth and
                    // screenHeight saved by the last paint.
                    if ((selectedIndex == 4) && (textPanel == null)) {
                        int ofs = screenHeight / 2;
                        Font font = Font.
                                getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                        textPanel = new TextScroller(creditsPages[0], 0,
                                font.getHeight() * 2,
                                screenWidth - 4, ofs, 4, 6,
                                font, 12544);
                        textPanel.setColors(0x000000, 0xFFFF00, 0xD75600, 0x444444,
                                -1, 0);
                    }
                    if ((selectedIndex == 5) && (textPanel == null)) {
                        int ofs = screenHeight / 2;
                        Font font = Font.
                                getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                        textPanel = new TextScroller(helpPages[0], 0,
                                font.getHeight() * 2,
                                screenWidth - 4, ofs, 4, 6,
                                font, 12544);
                        textPanel.setColors(0x000000, 0xFFFF00, 0xD75600, 0x444444,
                                -1, 0);
                    }
                    break;
                case 1:
                    // Resuming drops only the strip image and hands control back through
                    // listener.setPaused(false).
                    if (selectedIndex == 0) {
                        finished = true;
                        animFrames = null;
                        JAmain.Systemgc();
                        listener.setPaused(false);
                    }
                    if (selectedIndex == 1) {
                        // Opening options from the pause menu stores mode 1, so the back item
                        // returns here.
                        setupMenu(resourcePath, dataPath, null, null, 2, menuMode);
                    }
                    if (selectedIndex == 2) {
                        listener.releaseResources();
                    }
                    break;
                case 2:
                    if (selectedIndex == 0) {
                        // Returns to the mode saved in optionValue, e.g. 0 when options were
                        // opened from the main menu, which restarts the title music, or 1 from the
                        // pause menu.
                        setupMenu(resourcePath, dataPath, null, null, optionValue, -1);
                    }
                    if ((selectedIndex == 1) && JAmain.mmapienabled) {
                        // Toggles music and effects together by negating each flag, then rebuilds
                        // the label from soundLabel.
                        EnemyListener.setEnabled(!EnemyListener.musicEnabled, !EnemyListener.effectsEnabled);
                        if (EnemyListener.musicEnabled && EnemyListener.effectsEnabled) {
                            optionItems[1] = soundLabel + " ON";
                        } else {
                            optionItems[1] = soundLabel + " OFF";
                        }
                    }
                    break;
            }
        }
        if ((key == Canvas.UP) &&
                ((selectedIndex - 1) >= 0)) {
            selectedIndex--;
            return;
        }
        if ((key == Canvas.DOWN) &&
                ((selectedIndex + 1) < menuItems.length)) {
            selectedIndex++;
            return;
        }
    }
}
