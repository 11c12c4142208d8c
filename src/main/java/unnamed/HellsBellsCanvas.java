/*
 * Runs the whole game on one canvas: a background thread calls flushGraphics at frameRate, and
 * each paint both advances the game and draws it, so paint acts as the frame loop. Paint handles
 * one mode per frame, checked in a fixed order: crash screen, title or pause menu, loading circle,
 * character select, shop overlay, or play. In play it scans the tiles around the camera to spawn
 * pooled Enemy sprites and fire triggers, then updates those sprites and the player. It then moves
 * the camera onto the player and draws the layers, HUD and dialogs. Level changes are only
 * requested through pendingLevelDelta and are applied by the thread between frames, where
 * loadLevel rebuilds the tile layers from three map layers and recreates or restores the player.
 */
package unnamed;

import CyreNo.JAmain;

import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.TiledLayer;

public final class HellsBellsCanvas extends GameCanvas implements Runnable{

    /**
     * The MIDlet that run() notifies with notifyDestroyed once the frame loop ends.
     */
    public JAmain mainApp = null;

    /**
     * Loop condition of run(). resetFlags clears it, and so does handleInput when fire is held
     * while the player is dying or in state 5; run then drops its references and ends the
     * application. hideNotify pauses only while it is set.
     */
    private static boolean running;

    private Thread gameThread;

    /**
     * Off-screen buffer of this GameCanvas, taken once in the constructor; layers and the player
     * are drawn into it, and super.paint(g) puts it on screen.
     */
    private Graphics backBuffer;

    private long frameStartTime;

    /**
     * Target frames per second for run(): each frame lasts at least 1000 / frameRate ms. That is
     * 50 ms at the normal 20 and 100 ms at the 10 that paint sets while the screen shakes.
     */
    public static int frameRate = 20;

    /**
     * assetPath prefixes every image name. baseUrl is handed to the title menu and, with "sounds/"
     * appended, to the sound player.
     */
    private static String assetPath, baseUrl;

    /**
     * World prefixes "l1", "l2" or "l3" for the level being loaded and the level left. loadLevel
     * compares them with ==, which matches because this class only assigns these interned
     * literals.
     */
    public String currentMapPrefix = "", previousMapPrefix = "";

    /**
     * One-based level number. levelIntros and levelHints are indexed with currentLevel - 1, and
     * the map resource is named "Map" + (currentLevel - 1), so level 1 reads Map0.
     */
    public static int currentLevel;

    /**
     * While set, paint draws nothing and run skips its frame work; the constructor and resetFlags
     * clear it.
     */
    private static boolean shutdown;

    private static int screenWidth, screenHeight;

    /**
     * Play-area size in pixels: the screen rounded up to whole 20-pixel tiles, with 60 pixels of
     * height left for the HUD. A 176x208 screen gives 180 and 220 - 60 = 160, the defaults.
     */
    private static int viewWidth = 180, viewHeight = 160;

    /**
     * backgroundLayer is built from map layer 0 with a compacted tileset and is what the player
     * sees. mapLayer, built from layer 1, is given to the player and to each Enemy as their map,
     * and it is hidden while drawLayers paints.
     */
    private TiledLayer backgroundLayer, mapLayer;

    /**
     * Holds every drawable layer, with index 0 in front. The two tile layers are appended first
     * and everything else is inserted before them, so they stay at the two highest indexes.
     */
    private LayerManager layerManager;

    private NumberDisplay statusBar;

    /**
     * Weapon indicator showing one frame of ab.png (9 frames), chosen from weaponSprites by
     * character and weapon tier.
     */
    private FrameStrip itemPanel;

    private Player player;

    private int cameraX, cameraY;

    /**
     * Shift that centres the 176x208 logical screen on the device; a 240x320 screen gives (240 -
     * 176) / 2 = 32 and (320 - 208) / 2 = 56.
     */
    public static int offsetX, offsetY;

    /**
     * Scratch image slot reused for several sheets in turn. It holds the world tileset while the
     * tile layers are built, the character sheet while the player is created, and pls.png on the
     * character select screen.
     */
    private Image levelImage;


    /**
     * Frame counts and image names for sprite codes below 20, both indexed by code - 1; code 3
     * loads e3.png with 6 frames.
     */
    private int[] spriteCounts = {5, 3, 6, 4, 7, 3, 6, 8};
    private String[] spriteNames = {"e1", "e2", "e3", "e4", "e5", "e6", "b1", "b2"};

    /**
     * Chosen character, 0 to 2. It indexes playerStats, characterIds, weaponSlots, weaponSprites,
     * spriteOffsets and shopCosts.
     */
    private int selectedPlayer;

    /**
     * Starting values per character, in the order setupPlayer applies them: gems, health, points,
     * coins and attack power. The select screen shows the first three as strength, hitpoints and
     * experience.
     */
    private static final int[][] playerStats = {{25, 99, 1, 13, 3}, {15, 99, 1, 5, 5}, {5, 99, 1, 5, 1}};

    private static final String[] characterIds = {"1", "2", "3"};

    /**
     * Positions handed to NumberDisplay for its eight text slots. drawHud fills them with score,
     * health, points, gems, coins, keys, tokens and bells.
     */
    private static final int[][] hudPositions = {{148, 19}, {148, 27}, {148, 36}, {148, 45}, {65, 57}, {100, 57}, {131, 57}, {163, 57}};

    /**
     * True while the character select screen takes keys and paint; setupPlayer clears it once a
     * level has been built.
     */
    private static boolean inMenu;


    private Runtime runtime;

    /**
     * Frame sequences for sprite codes 70 to 73, indexed by code - 70. Codes 70 and 71 use d1.png,
     * and 72 and 73 use d2.png.
     */
    private static final int[][] dropFrames = {{0,1,2,0,1,2,0,1,2,3,3,3,4},{5,6},{0,1},{2,3,4}};

    /**
     * Level size in tiles. Every map grid is indexed [x][y], so levelWidth is the length of the
     * outer array.
     */
    private static int levelWidth, levelHeight;

    /**
     * Map layer 2, read as codes: -2 marks the start, 74 and 75 set the facing, 100 and up are
     * triggers, and other positive codes spawn sprites. Sprites that leave clear their cell and
     * may write a code elsewhere.
     */
    private byte[][] tileMap;

    /**
     * Text for the message dialog. The empty literal means no message, and the code tests against
     * it with ==.
     */
    private String message = "";

    private TextScroller dialog = null;

    public int[] playerPosition = {0, 0};

    /**
     * Level left most recently. Starting at 9 puts it in a different world from level 1, so the
     * first load empties every sprite slot instead of keeping hidden ones.
     */
    public int previousLevel = 9;

    /**
     * Fade state stepped by updateFade on each shop frame: fadeAlpha moves by 25 between 0 and
     * 255, and fadeIn gives the direction.
     */
    public boolean fadeIn = false;

    public int fadeAlpha = 0;

    public int lastKey;

    /**
     * Set around each level load. While set, keyPressed drops keys, paint draws the loading
     * circle, and updateWorld and updateSprites do nothing.
     */
    private boolean transitioning = false;

    /**
     * Fixed pool of 15 sprite slots. findSpriteSlot hands out hidden or empty entries and nothing
     * spawns when none is left, so at most 15 sprites exist at once.
     */
    private Enemy[] sprites;

    /**
     * Per character, the weapon levels for the starting, 40-coin and 80-coin tiers. weaponSprites
     * gives the matching ab.png frame for itemPanel, found by looking up the weapon level in the
     * character's row.
     */
    private static final int[][] weaponSlots = { {0, 1, 2}, {1, 2, 3}, {4, 5, 6} };

    private static final int[][] weaponSprites = {{3, 4, 5}, {6, 7, 8}, {0, 1, 2}};


    /**
     * Animation frames for the player's shots, set when the player is created.
     */
    private static final int[] shotHitFrames = {7, 8};

    /**
     * Per-character value copied into Player.shotOffset.
     */
    private static final int[] spriteOffsets = {2, 12, 8};

    /**
     * Requested level change, +1 or -1, set by exits, the toll shop and finished level messages;
     * run applies it after the current frame. While it is nonzero, updateWorld does not scan, so
     * no new triggers fire.
     */
    public int pendingLevelDelta = 0;

    /**
     * Must be set before either exit tile works; advanceLevel clears it for every new level.
     */
    public static boolean bellRung = false;



    /**
     * Frame sequences in obj.png for object codes 30 to 45, indexed by code - 30. Trigger codes
     * 100 to 126 that spawn a sprite all use entry 15.
     */
    private static final int[][] objectTypes = { {0}, {1}, {2,3}, {0}, {5}, {6}, {7}, {8,8,8,4,4,4}, {9,10,11,12},
            {13,14}, {15,15,15,16,16,16,16}, {0}, {17}, {18, 19}, {18,19}, {20, 21, 22, 23}};

    /**
     * Trigger code recorded by getTileAt when a live sprite sits on a trigger tile. This lets
     * updateWorld still call handleTouch even though the tile reads as -1.
     */
    private static int hoveredType;

    /**
     * Counts updateWorld calls between steps of the tile animation. Starting from 3 it counts 3,
     * 2, 1, 0, so the cells advance on every fourth call in the second world.
     */
    public int switchTimer = 3;

    private Random random;

    /**
     * Number of the last level-ending enemy defeated, 0 to 3. Paint shows that many thirds of the
     * scientist image, and a value of 3 returns to the title screen after the message.
     */
    private int levelCleared = 0;

    /**
     * Level-end or death message. Paint opens it in a dialog and, once it has been read, either
     * requests the next level or releases the game.
     */
    public static String levelMessage = "";

    public static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public static String errorMessage = "";

    /**
     * Progress marker set throughout loading and each frame. It is appended to the crash screen
     * text to show where the failure happened.
     */
    public static int debugStep = -1;

    public static boolean crashed = false;

    /**
     * Shop code returned by player.updateAndDraw; above 0, paint shows the shop instead of
     * playing. Codes 20/24 sell health, 21/25 gems and 23/27 weapons, 22/26 show a hint, and 29
     * demands a toll.
     */
    private int menuState = 0;

    /**
     * Shop backdrop, loaded on the first shop frame and dropped when the player leaves through the
     * middle choice.
     */
    private static Image shopBackground = null;

    /**
     * Shop cursor: 0 is the left offer, 1 the middle exit and 2 the right offer. It is reset to 1
     * after each fire press.
     */
    private int menuSelection = 1;

    /**
     * Centres of the three shop choices in logical screen pixels, used for the item icons and the
     * selector ring.
     */
    private int[][] menuPositions = {{25, 15}, {88, 25}, {152, 15}};

    public TextScroller activeDialog = null;

    /**
     * Per-character ab.png frame indexes that drawMenu shows for the two weapon offers.
     */
    private static  int[][] shopCosts = {{4, 5}, {7, 8},  {1, 2} };

    public Image scientistImage = null;

    /**
     * The player's index in layerManager, refreshed before each sprite insert.
     */
    public static int playerLayerIndex = -1;

    /**
     * Intro text per level, indexed by level - 1; empty entries mean no intro.
     */
    private String[] levelIntros = {
        "^a:Benvenuto nel girone dei ghiacciai, dominio di ^a:Cerbero il mostro a tre teste.|Inizia qui la ricerca dei ^a:tre ^a:studiosi scomparsi in questi luoghi infernali!|Segui le loro tracce e preparati ad affrontare i piu' feroci demoni infernali.|L'esperienza e la possibilita' di avere armi piu' efficaci ti aiutera' a liberare gli scienziati imprigionati in questa dimensione e ricacciare nelle profondita' della terra ^b:Lucifero e  i suoi sudditi.|Raccogli le ^a:monete che trovi nel tuo percorso ti serviranno a ^a:scambiarli con ^c:nuove ^c:armi e potenti pozioni ^a:rigeneratrici o ^a:protezioni dagli attacchi demoniaci.|Non dimenticare che per accedere a ciascun punto di scambio devi possedere almeno una ^a:chiave! Segui i ^b:suggerimenti che in alcuni punti di scambio sono disponibili!|^:^b:Buona ^b:Fortuna!",
        "", "", "", "", "", "",
        "Sei nella tana di ^a:Cerbero il signore dei ghiacci",
        "Attraverso lo Stige sei giunto nel regno del fuoco difeso dal ^a:Demone ^a:alato",
        "", "", "", "", "", "", "Il Demone alato ti attende qui nel  suo covo",
        "Benvenuto nella dimora di ^c:Lucifero, signore degli inferi",
        "La tua abilita' ti ha portato tra le fauci di ^c:Lucifero! Ora combatti!"
    };

    private static final String[] characterDescriptions = {
        "^:^b:Michael|Archeologo ed avventuriero sa destreggiarsi nel mondo dei vivi e dei morti con la stessa efficacia.",
        "^:^b:Joe|Ex militare esperto, nell'affrontare ogni genere di nemico, mantiene sempre una notevole capacita' di fuoco.",
        "^:^b:Celina|Occultista e conoscitrice di antichi riti, fa della magia e della sua agilita' le sue armi migliori."
    };

    /**
     * Hint text per level, shown by hint shops 22 and 26 and indexed by currentLevel - 1.
     */
    private String[] levelHints = {
        "La ^a:molla ti catapultera' verso preziosi ^a:bonus e luoghi altrimenti irraggiungibili",
        "Solo il suono della ^b:campana che trovi in ogni livello ti consente di varcare la soglia del successivo",
        "L'occhio a volte ti inganna, ^a:dietro le rocce ti aspettano grandi ^a:sorprese!|Guarda bene",
        "Con un ^c:balzo felino sulla testa dei tuoi nemici potrai distruggerli senza danno, aumentando la tua esperienza di una unita' dopo aver sconfitto ^b:5 nemici",
        "Attento al colore delle boccette alcune sono state diabolicamente avvelenate dai tuoi nemici",
        "cerca bene la ^a:campana i suoi rintocchi non sono cosi' ^c:lontani",
        "Raccogli le magiche ^a:gemme che trovi nel tuo cammino dieci di esse ritempreranno le tue forze",
        "", "", "", "Un ^a:portale potrebbe farti trovare la via d'uscita",
        "I rintocchi sembrano provenire da qui sotto... Forse questa non e' la ^a:sola via d'uscita!",
        "^c:Lasciarsi ^c:cadere e' necessario ma fai attenzione a ^a:destra potresti trovare dei luoghi interessanti",
        "","Le fiamme a volte non portano alla dannazione ma alla ^a:salvezza","",
        "La labirintica dimora di ^c:Lucifero e' ricca di tranelli. Segui le ^a:indicazioni che gli scienziati hanno lasciato, ma attento qualcuno potrebbe averle ^b:modificate",""
    };

    /**
     * One of these is picked at random when the player comes near a sprite of type 24 to 27.
     */
    private String[] wallHints = {
    "Uhmm...sento un rumore sinistro fra queste mura!",
    "C'e' uno strano spiffero nella parete!",
    "Uhm...che strane rocce!"
    };

    private String bellHint = "^:^c:ATTENZIONE!|Hai bisogno di almeno una campana per uscire! ^b:Cercala";

    /**
     * Sound player, created only when JAmain.mmapienabled is set, so it may be null.
     */
    public EnemyListener soundPlayer;

    /**
     * True while the title or pause menu owns the keys and the screen.
     */
    public static boolean paused = false;


    /**
     * Cells of backgroundLayer that hold animated tiles 1 to 12, stored as int[]{x, y}; filled
     * only in the second world.
     */
    private Vector animatedTiles;


    /**
     * Loading percentage that paint turns into the arc of the loading circle.
     */
    public int loadProgress = 0;

    public static InputStream resourceStream = null;

    public static String memoryInfo = "";

    /**
     * findSpriteSlot leaves this true only when it returns a hidden sprite that already uses the
     * same image. spawnSprite then resets that sprite without reloading the image.
     */
    public static boolean searchingSlot;

    /**
     * For each sprite moveType, the frontmost layer index of an Enemy with that type, or -1.
     * refreshTypeIndices rebuilds it before each insert.
     */
    public int[] typeLayerIndices = null;

    /**
     * Title and pause menu, created lazily by paint while paused and dropped by releaseResources.
     */
    public TitleMenu menu = null;

    public static boolean screenShake = false;

    public static long shakeStartTime;

    // Shake duration in seconds
    public static long shakeDuration;

    /**
     * Whether the whole screen and the back buffer have been cleared to black. It is reset while
     * the menu is shown, so returning to play clears them again.
     */
    public boolean screenCleared = false;

    /**
     * Asks for a collection, then sleeps 50 ms so the collector has time before the next large
     * allocation; called between the steps of level loading.
     */
    private static void collectGarbage() {
        System.gc();
        if (Thread.currentThread() !=null) {
            try {
                Thread.sleep(50);
            }
            catch ( Exception e ) { }    
        }
              
    }
    
    /**
     * Sizes the play area to the screen, centres the 176x208 logical screen and starts the frame
     * thread. It ends with paused set, so frames show the title menu.
     */
    public HellsBellsCanvas(JAmain mainApp, String assetRoot, String remoteBase ) {
        // Key events are not suppressed, so keyPressed and keyReleased receive every key.
        super(false);
        setFullScreenMode(true);
        this.mainApp = mainApp;
        runtime = Runtime.getRuntime();
        assetPath = assetRoot;
        baseUrl   = remoteBase;
        // Rounds up to whole tiles: 240 stays 240, while 176 becomes 160 here and then 180 below.
        viewWidth = getWidth() / 20 * 20;
        if (viewWidth < getWidth())
            viewWidth += 20;
        viewHeight = getHeight() / 20 * 20;
        if (viewHeight < getHeight())
            viewHeight += 20;
        viewHeight -= 60;
        screenWidth = getWidth();
        // The logical height is at least 208, so offsetY is never negative; the width is used as
        // it is.
        if (getHeight() > 208)
            screenHeight = getHeight();
        else
            screenHeight = 208;
        offsetX = (screenWidth - 176) / 2;
        offsetY = (screenHeight - 208) / 2;
        backBuffer = getGraphics();
        running = true;
        shutdown = false;
        sprites = new Enemy[15];
        layerManager = new LayerManager();
        for (int i = 0; i < sprites.length; i++)
            sprites[i] = null;
        gameThread = new Thread(this);
        gameThread.start();
        if ( JAmain.mmapienabled) {
            soundPlayer = new EnemyListener(baseUrl + "sounds/");
            EnemyListener.resetFlags();
        }
        paused = true;
        inMenu = false;
        collectGarbage();
    }
    
    /**
     * Returns the game to level 1 with the first character. When loadSaved is set, it reads the
     * stored record, which loads the saved level directly.
     */
    private void resetGame(boolean loadSaved) {
        previousLevel = 9;
        currentLevel = 1;
        selectedPlayer = 0;
        levelCleared = 0;
        transitioning = false;
        if (loadSaved) {
            Collision.open("HellsBell");
            loadSavedGame();
            Collision.close();
        }
        collectGarbage();
    }

    // The saved game is a ';'-separated list: level, character, player stats and weapon state.
    private boolean loadSavedGame() {
        String savedGame;
        // Fields are taken in order, each from position up to the next ';'. The level and
        // character come first, and the level is loaded right away. That load creates the player
        // and panels that the later fields are written into.
        if ((savedGame = Collision.read()) != null) {
            int position = 0;
            int semicolonIndex;
            if ((semicolonIndex = savedGame.indexOf(";")) != -1) {
                currentLevel = Integer.parseInt(savedGame.substring(0, semicolonIndex));
                position = semicolonIndex + 1;
                if ((semicolonIndex = savedGame.indexOf(";", position)) != -1) {
                    selectedPlayer = Integer.parseInt(savedGame.substring(position, semicolonIndex));
                    inMenu = false;
                    transitioning = true;
                    loadProgress = 0;
                    // Draws the loading circle at 0% before the load starts.
                    flushGraphics();
                    paused = false;
                    loadLevel(currentLevel, false);
                    transitioning = false;
                }
                position = semicolonIndex + 1;
                if ((semicolonIndex = savedGame.indexOf(";", position)) != -1)
                    player.setGems(Integer.parseInt(savedGame.substring(position, semicolonIndex)));
                position = semicolonIndex + 1;
                if ((semicolonIndex = savedGame.indexOf(";", position)) != -1)
                    player.setHealth(Integer.parseInt(savedGame.substring(position, semicolonIndex)));
                position = semicolonIndex + 1;
                if ((semicolonIndex = savedGame.indexOf(";", position)) != -1)
                    player.setPoints(Integer.parseInt(savedGame.substring(position, semicolonIndex)));
                position = semicolonIndex + 1;
                if ((semicolonIndex = savedGame.indexOf(";", position)) != -1)
                    player.setCoins(Integer.parseInt(savedGame.substring(position, semicolonIndex)));
                position = semicolonIndex + 1;
                if ((semicolonIndex = savedGame.indexOf(";", position)) != -1)
                    player.setAttackPower(Integer.parseInt(savedGame.substring(position, semicolonIndex)));
                position = semicolonIndex + 1;
                if ((semicolonIndex = savedGame.indexOf(";", position)) != -1)
                    player.setTokens(Integer.parseInt(savedGame.substring(position, semicolonIndex)));
                position = semicolonIndex + 1;
                if ((semicolonIndex = savedGame.indexOf(";", position)) != -1)
                    player.keys = Integer.parseInt(savedGame.substring(position, semicolonIndex));
                position = semicolonIndex + 1;
                if ((semicolonIndex = savedGame.indexOf(";", position)) != -1)
                    player.bells = Integer.parseInt(savedGame.substring(position, semicolonIndex));
                position = semicolonIndex + 1;
                if ((semicolonIndex = savedGame.indexOf(";", position)) != -1)
                    player.score = Integer.parseInt(savedGame.substring(position, semicolonIndex));
                // The weapon fields are gathered first. setWeapon is called before the saved
                // range, period and speed are written, so the saved values are the ones kept.
                int weaponLevel = 0;
                int shotRange = 0;
                int shotPeriod = 0;
                int shotSpeed = 0;
                position = semicolonIndex + 1;
                if ((semicolonIndex = savedGame.indexOf(";", position)) != -1)
                    weaponLevel = Integer.parseInt(savedGame.substring(position, semicolonIndex));
                position = semicolonIndex + 1;
                if ((semicolonIndex = savedGame.indexOf(";", position)) != -1)
                    shotRange = Integer.parseInt(savedGame.substring(position, semicolonIndex));
                position = semicolonIndex + 1;
                if ((semicolonIndex = savedGame.indexOf(";", position)) != -1)
                    shotPeriod = Integer.parseInt(savedGame.substring(position, semicolonIndex));
                position = semicolonIndex + 1;
                if ((semicolonIndex = savedGame.indexOf(";", position)) != -1)
                    shotSpeed = Integer.parseInt(savedGame.substring(position, semicolonIndex));
                position = semicolonIndex + 1;
                if ((semicolonIndex = savedGame.indexOf(";", position)) != -1)
                    Integer.parseInt(savedGame.substring(position, semicolonIndex));
                player.setWeapon(weaponLevel);
                player.shots.range = shotRange;
                player.shots.period = shotPeriod;
                player.shots.speed = shotSpeed;
                // The item panel frame follows the tier whose weapon level matches the saved one.
                if (weaponLevel == weaponSlots[selectedPlayer][0])
                    itemPanel.loadFrames(weaponSprites[selectedPlayer][0], assetPath + "ab" + ".png", 9);
                else if (weaponLevel == weaponSlots[selectedPlayer][1])
                    itemPanel.loadFrames(weaponSprites[selectedPlayer][1], assetPath + "ab" + ".png", 9);
                else if (weaponLevel == weaponSlots[selectedPlayer][2])
                    itemPanel.loadFrames(weaponSprites[selectedPlayer][2], assetPath + "ab" + ".png", 9);
                return true;
            } else
                return false;
        } 
        return false;
    }

    /**
     * Called when the canvas is hidden. While the frame loop is running it pauses, which brings up
     * the pause menu.
     */
    public final void hideNotify() {
        if (running)
            setPaused(true);
    }

    /**
     * Rewrites every cell equal to from into to, across the whole grid.
     */
    private static void replaceCellValue(byte from, byte to, byte[][] grid) {
        int maxX = grid.length;
        int maxY = grid[0].length;
        for (int i = 0; i < maxX; i++) {
            for (int j = 0; j < maxY; j++) {
                if (grid[i][j] == from)
                    grid[i][j] = to;
            }
        }
        
    }

    /**
     * Builds a TiledLayer from an [x][y] grid of 20-pixel tile numbers, stored as backgroundLayer
     * for layerType 1 and as mapLayer otherwise. For layerType 1, the tileset in levelImage is
     * first cut down to the tiles the grid uses, and the grid is renumbered to match.
     */
    private void buildTileLayer(int layerType, byte[][] tileGrid, int tileWidth, int tileHeight, int levelType) {
        levelWidth = tileGrid.length;
        levelHeight = tileGrid[0].length;
        if(layerType==1){
            if(animatedTiles == null)
                animatedTiles = new Vector(100, 10);
            else
                animatedTiles.removeAllElements();
        }
        int flag = 0;
        // Compact the tileset to the tiles the map actually uses
        if (layerType == 1) {
            // Tiles are counted row by row in the source sheet, so 1-based tile n sits at column
            // (n-1) % cols and row (n-1) / cols.
            int rows = levelImage.getHeight() / 20;
            int cols = levelImage.getWidth() / 20;
            int total = rows * cols;
            int[] usage = new int[total];
            for (int usageIndex = 0; usageIndex < total; usageIndex++)
                usage[usageIndex] = 0;

            int actualTiles = 0;
            for (int row = 0; row < levelWidth; row++) {
                for (int col = 0; col < levelHeight; col++) {
                    int tileId;
                    // Empty cells count as tile 1, so tile 1 is always kept.
                    if ((tileId = tileGrid[row][col]) == 0)
                        tileId++;
                    usage[tileId - 1]++;
                    
                    // Any cell from 1 to 12, including the empty cells counted as 1 above, keeps
                    // the whole run of tiles 1 to 12. Kept tiles are renumbered in order, so these
                    // stay 1 to 12 and the animation in updateWorld still cycles the right images.
                    if (tileId > 0 && tileId < 13) {
                        flag = 1;
                        for (int tile = 0; tile < 12; tile++) {
                            usage[tile]++;
                        }
                    }
                }
            }

            for (int a = 0; a < total; a++) {
                if (usage[a] != 0)
                    actualTiles++;
            }

            // Finds the largest column count whose square does not exceed the number of kept
            // tiles: 30 tiles stop at 5, and 36 at 6.
            int colsSq = 0;
            while (true) {
                if (colsSq * colsSq > actualTiles) {
                    colsSq--;
                    break;
                }
                if (colsSq * colsSq >= actualTiles)
                    break;
                colsSq++;
            }

            // Adds rows until columns times rows hold every tile. The column count is then made
            // even and at most 250, with one row added per column removed, and rows are topped up
            // again. For 30 tiles this goes 5x6, then 4x7, then 4x8, giving an 80x160 image.
            int calc =  colsSq;
            while (colsSq * calc < actualTiles) {
                calc++;
            }
            while (colsSq > 250 || (colsSq & 1) > 0) {
                colsSq--;
                calc++;
            }
            while (colsSq * calc < actualTiles) {
                calc++;
            }
            Image changedTiles;
            // New tileset image that holds only the kept tiles, packed left to right and top to
            // bottom.
            Graphics graphics = (changedTiles = Image.createImage(20 * colsSq, calc * 20)).getGraphics();
            int placed = 0;
            for (int tileIdx = 0; tileIdx < total; tileIdx++) {
                if (usage[tileIdx] != 0) {
                    byte originalTile = (byte) (tileIdx + 1);
                    byte newTile = (byte) (placed + 1);
                    int dx = placed % colsSq;
                    int dy = placed / colsSq;
                    int sx = tileIdx % cols;
                    int sy = tileIdx / cols;
                    graphics.setClip(dx * 20, dy * 20, 20, 20);
                    // The clip limits drawing to the destination cell, while the whole sheet is
                    // offset so the source tile lands in it; anchor 20 is TOP | LEFT.
                    graphics.drawImage(levelImage, (dx - sx) * 20, (dy - sy) * 20, 20);
                    // Renumbering in increasing order never clashes: each new number is at most
                    // the old one, and cells already renumbered hold values no higher than the
                    // tile being processed.
                    replaceCellValue(originalTile, newTile, tileGrid);
                    placed++;
                }
            }
            // The full tileset is released here, leaving only the compacted one referenced.
            levelImage = changedTiles;
            collectGarbage();
        }
        int[] val = null;
        TiledLayer tiles = new TiledLayer(levelWidth, levelHeight, levelImage, tileWidth, tileHeight);
        int col = 0;
        for (int tileIdx = 0; tileIdx < tileGrid.length; tileIdx++) {
            for (; col < tileGrid[0].length; col++) {
                byte actualTile;
                // Negative cells become empty.
                if ((actualTile = tileGrid[tileIdx][col]) < 0 || actualTile > 127)
                    actualTile = 0;
                tiles.setCell(tileIdx, col, actualTile);
                // In the second world, each background cell showing tiles 1 to 12 is recorded for
                // animation.
                if (levelType == 1 && flag != 0 && layerType == 1) {                
                    if (actualTile > 0 && actualTile < 13) {
                        val = new int[2];
                        val[0] = tileIdx;
                        val[1] = col;
                        animatedTiles.addElement(val);
                    }
                }
            }
            // col is declared outside the loops, so it is reset here for the next column.
            col = 0;
        }
        if (layerType == 1) 
            backgroundLayer = tiles;
        else 
            mapLayer = tiles;
        
    }

    /**
     * Moves fadeAlpha by 25 toward 255 while fading in and toward 0 otherwise, reversing at each
     * end. From 250 fading in, it clamps to 255 and turns, and the next call gives 230. From 5
     * fading out, it clamps to 0 and turns.
     */
    private final void updateFade() {
        if (fadeIn) 
            fadeAlpha += 25;
        if (fadeAlpha > 255) {
            fadeAlpha = 255;
            fadeIn = false;
            return;
        }
        if (!fadeIn) 
            fadeAlpha -= 25;
        if (fadeAlpha < 0) {
            fadeAlpha = 0;
            fadeIn = true;
        }
    }

    /**
     * Moves the shop cursor between 0 and 2 and, on fire, carries out the chosen action for the
     * current menuState. A purchase happens only with enough coins; it costs coins and one key and
     * closes the shop by setting menuState to 0. Most purchases also damage the shop sprite at
     * Player.doorIndex.
     */
    private void handleMenuKey(int gameAction) {
        if (gameAction == LEFT)
            menuSelection--;
        if (gameAction == RIGHT)
            menuSelection++;
        if (menuSelection < 0)
            menuSelection = 0;
        if (menuSelection > 2)
            menuSelection = 2;
        if (gameAction == FIRE) {
            if (menuSelection == 1) {
                // Leaving a hint or toll shop is ignored once its dialog reports finished.
                // Otherwise the shop sprite takes 1000 damage and one key is spent.
                if ((menuState == 22) || (menuState == 26)) {
                    if (activeDialog.finished)
                        return;
                    sprites[Player.doorIndex].takeDamage(1000);
                    player.keys--;
                } else if ((menuState == 29)) {
                    if (activeDialog.finished)
                        return;
                    sprites[Player.doorIndex].takeDamage(1000);
                    player.keys--;
                    if (player.coins >= 100)
                        player.setCoins(player.coins - 100);
                    else {
                        int travelBack = Math.abs(random.nextInt() % 3) + 1;
                        currentLevel -= travelBack + 1;
                        pendingLevelDelta = 1;
                    }
                }
                // Any middle choice closes the shop and frees its backdrop, including in the
                // selling shops.
                menuState = 0;
                shopBackground = null;
                collectGarbage();
            } else if (menuSelection == 0) {
                if((menuState == 20) || (menuState == 24))
                    if (player.coins >= 5) {
                        // Cheap health: 5 coins buy 7 health.
                        player.setHealth(player.health + 7);
                        sprites[Player.doorIndex].takeDamage(0x32);
                        player.setCoins(player.coins - 5);
                        player.keys--;
                        menuState = 0;
                    }

                if ((menuState == 21) || (menuState == 25))
                    if (player.coins >= 25) {
                        player.setGems(player.gems + 5);
                        sprites[Player.doorIndex].takeDamage(0x32);
                        player.setCoins(player.coins - 25);
                        player.keys--;
                        menuState = 0;
                    }

                // 40 coins buy the middle weapon tier or, if it is already held, a shorter shot
                // period.
                if ((menuState == 23) || (menuState == 27))
                    if (player.coins >= 40) {
                        if (player.shots.level != weaponSlots[selectedPlayer][1]) {
                            player.setWeapon(weaponSlots[selectedPlayer][1]);
                            itemPanel.loadFrames(weaponSprites[selectedPlayer][1], assetPath + "ab" + ".png", 9);
                        } else
                            player.decreaseShotPeriod();

                        sprites[Player.doorIndex].takeDamage(0x64);
                        player.setCoins(player.coins - 40);
                        player.keys--;
                        menuState = 0;
                    }

            } else if (menuSelection == 2) {
                // Right-hand offers: 10 coins for 14 health, 50 for 10 gems, and 80 for the top
                // weapon tier.
                if ((menuState == 20) || (menuState == 24))
                    if (player.coins >= 10) {
                        player.setCoins(player.coins - 10);
                        player.setHealth(player.health + 14);
                        sprites[Player.doorIndex].takeDamage(0x64);
                        player.keys--;
                        menuState = 0;
                    }

                if ((menuState == 21) || (menuState == 25))
                    if (player.coins >= 50) {
                        player.setGems(player.gems + 10);
                        sprites[Player.doorIndex].takeDamage(0x64);
                        player.setCoins(player.coins - 50);
                        player.keys--;
                        menuState = 0;
                    }

                if ((menuState == 23) || (menuState == 27))
                    if (player.coins >= 80) {
                        if(player.shots.level!= weaponSlots[selectedPlayer][2]) {
                            player.setWeapon(weaponSlots[selectedPlayer][2]);
                            itemPanel.loadFrames(weaponSprites[selectedPlayer][2], assetPath + "ab" + ".png", 9);
                        } else
                            player.decreaseShotPeriod();

                        player.setCoins(player.coins - 80);
                        player.keys--;
                        menuState = 0;
                    }
            }
            // Each fire press resets the cursor to the middle and drops the dialog, whether or not
            // anything was bought.
            menuSelection = 1;
            activeDialog = null;
        }
    }

    /**
     * Routes key presses by mode; they are ignored while loading. Otherwise the key is stored for
     * handleInput and the open dialog sees it. Then the title menu, character select or shop takes
     * it, in that order, before GameCanvas does.
     */
    public final void keyPressed(int key) {
        if (transitioning) 
            return;
        
        lastKey = key;
        int gameAction = 0;
        if (lastKey != 0)
            gameAction = getGameAction(lastKey);

        // The dialog gets the key before any mode handles it, so the same press can both scroll
        // text and act.
        if (activeDialog != null)
            activeDialog.handleKey(gameAction);

        if (paused) {
            menu.handleKey(gameAction);
            lastKey = 0;
            return;
        }
        if (inMenu) {
            // Left and right change the character and drop the description dialog so that
            // drawCharacterSelect opens the new one. Fire loads the current level with that
            // character.
            if (gameAction == LEFT) {
                if (selectedPlayer > 0) {
                    selectedPlayer--;
                    activeDialog = null;
                }
            }
            if (gameAction == RIGHT) {
                if (selectedPlayer < 2) {
                    selectedPlayer++;
                    activeDialog = null;
                }
            }
            if (selectedPlayer < 0)
                selectedPlayer = 0;
            if (selectedPlayer > 2)
                selectedPlayer = 2;
            if (gameAction == FIRE) {
                // Drops the pls.png sheet held in levelImage, because loading reuses that slot.
                levelImage = null;
                activeDialog = null;
                transitioning = true;
                loadLevel(currentLevel, false);
                transitioning = false;
                return;
            }
        }
        if (menuState > 0) {
            handleMenuKey(gameAction);
            return;
        }
        super.keyPressed(key);
    }

    /**
     * Any release clears the held key, so movement stops even if another key is still down.
     */
    public final void keyReleased(int key) {
        lastKey = 0;
    }

    /**
     * Turns the held key into player actions once per frame. Nothing happens while loading, on the
     * select screen, in player states 7, 8 and 10, or while a dialog is open. In those cases the
     * held key is cleared so it is not acted on later.
     */
    private void handleInput() {
        if (transitioning || inMenu || player.state == 7 || player.state == 8 || player.state == 10 || activeDialog != null) {
            lastKey = 0;
            return;
        }
        int gameAction = 0;
        int actionMask = 0;
        if (lastKey != 0) {
            try {
                gameAction = getGameAction(lastKey);
                // Game action codes become bits in the same way as the GameCanvas *_PRESSED
                // constants, so FIRE_PRESSED matches fire. A key with no game action gives code 0,
                // which is bit 1.
                actionMask = 1 << gameAction;
            } catch (Exception e) {
            }
        }
        // The pound key and raw codes 22 and 7 (unless 7 maps to DOWN) open the pause menu. The
        // absolute value lets negative device codes match too.
        int keyAbs = Math.abs(lastKey);
        if (keyAbs == KEY_POUND || (keyAbs == 7 && gameAction != DOWN) || keyAbs == 22)
            setPaused(true);
        if (player.isHurt())
            return;
        // Keys 1 and 3 jump from the ground, and the chain below also turns left or right on them,
        // giving diagonal jumps.
        if ((lastKey == KEY_NUM1 || lastKey == KEY_NUM3) && !player.isJumping() && !player.isFalling() && !player.isJumping()) {
            player.state = -1;
            player.jump();
        }
        if (!player.dying && player.state != 5) {
            debugStep = 0x4e27;
            // One action per frame, in priority order: fire attacks and actions 0 or 3 shoot, both
            // only from state 0. After those come turning, jumping, crouching and finally idling
            // on the ground.
            if ((actionMask & FIRE_PRESSED) != 0 && player.state == 0) {
                if (player.state != 7)
                    player.state = -1;
                player.setAttacking();
                if (soundPlayer != null) {
                    soundPlayer.playAttack();
                }
            } else if (((actionMask & 9) != 0) && player.state == 0) {
                if (player.state != 8)
                    player.state = -1;
                player.setShooting();
            } else if ((actionMask & LEFT_PRESSED) != 0 || lastKey == KEY_NUM1) {
                player.turnLeft();
            } else if ((actionMask & RIGHT_PRESSED) != 0 || lastKey == KEY_NUM3) {
                player.turnRight();
            } else if ((actionMask & UP_PRESSED) != 0 && !player.isJumping() && !player.isFalling()) {
                player.state = -1;
                player.jump();
            } else if ((actionMask & DOWN_PRESSED) != 0 && !player.isJumping() && !player.isFalling()) {
                player.state = -1;
                player.setCrouching();
                // Crouching shrinks the hit box to the middle half; a 30x40 player gets (10, 10,
                // 15, 20).
                player.defineCollisionRectangle(player.getWidth() / 3, player.getHeight() / 4, player.getWidth() / 2, player.getHeight() / 2);
            } else if (!player.isJumping() && !player.isFalling() && !player.isCrouching()) {
                if (player.state != 0)
                    player.state = -1;
                player.setIdle();
            }
            // Otherwise the full-height box over the middle half of the width is restored: (7, 0,
            // 15, 40) for a 30x40 player.
            if(!player.isCrouching())
                player.defineCollisionRectangle(player.getWidth() / 4, 0, player.getWidth() / 2, player.getHeight());
            return;
        }
        // When the player is dying or in state 5, fire ends the run loop and with it the
        // application.
        if ((actionMask & FIRE_PRESSED) != 0) {
            running = false;
        }
    }

    /**
     * Stops the frame loop and clears pause; run then drops its references and ends the
     * application.
     */
    public static  void resetFlags() {
        running = false;
        shutdown = false;
        paused = false;
    }

    /**
     * Empties the level, HUD and player and returns to the title menu, which paint recreates
     * because menu is null and paused is true. Used after the last level message or after a death.
     */
    public final void releaseResources() {
        for (int i = 0; i < sprites.length; i++)
            sprites[i] = null;
        if (layerManager != null)
            while (layerManager.getSize() > 0)
                layerManager.remove(layerManager.getLayerAt(0));
        backgroundLayer = null;
        mapLayer = null;
        tileMap = null;
        statusBar = null;
        itemPanel = null;
        player = null;
        activeDialog = null;
        dialog = null;
        levelMessage = "";
        Collision.clearAll();
        ImageLoader.clearCache();
        collectGarbage();
        menu = null;
        paused = true;
    }

    /**
     * The pause menu is shown only on the change from playing to paused, and not while shut down;
     * unpausing just clears the flag.
     */
    public final void setPaused(boolean pause) {
        if (pause && !shutdown) {
            if (running && !paused) {
                menu.showPauseMenu();
                paused = true;
            }
        }
        if (!pause) 
            paused = false;
        
    }

    /**
     * Runs on the frame thread. It clears the bell and loads the level levelDelta away, and only
     * then clears the request, so updateWorld stays idle during the load.
     */
    private void advanceLevel(int levelDelta) {
        bellRung = false;
        transitioning = true;
        previousLevel = currentLevel;
        currentLevel += levelDelta;
        loadLevel(currentLevel, false);
        transitioning = false;
        pendingLevelDelta = 0;
    }

    /**
     * Rebuilds everything for levelNumber while transitioning is set, pushing progress to the
     * loading circle. After a first OutOfMemoryError it collects and tries once more. A second
     * one, or any other exception, switches paint to the crash screen.
     */
    private void loadLevel(int levelNumber, boolean retryLoad) {
        try {
            collectGarbage();
            loadProgress = 5;
            flushGraphics();
            cameraX = 0;
            cameraY = 0;
            // Every layer is removed, the player included; setupPlayer inserts it again.
            if ((layerManager) != null)
                while (layerManager.getSize() > 0) {
                    layerManager.remove(layerManager.getLayerAt(0));
                }
            backgroundLayer = null;
            mapLayer = null;
            tileMap = null;
            // Levels 1-8 belong to world l1, levels 9-16 to l2, and the rest to l3.
            if (levelNumber < 9)
                currentMapPrefix = "l1";
            else if (levelNumber > 8 && levelNumber < 17)
                currentMapPrefix = "l2";
            else
                currentMapPrefix = "l3";
            if (previousLevel < 9)
                previousMapPrefix = "l1";
            else if (previousLevel > 8 && previousLevel < 17)
                previousMapPrefix = "l2";
            else
                previousMapPrefix = "l3";
            // Within one world, except at levels 8, 16 and 18, sprites are kept but hidden so
            // findSpriteSlot can reuse their images. Otherwise every slot is dropped.
            if (currentMapPrefix == previousMapPrefix && levelNumber != 8 && levelNumber != 16 && levelNumber != 18) {
                for (int i = 0; i < sprites.length; i++) {
                    if (sprites[i] != null)
                        sprites[i].setHidden(true);
                }

            } else {
                for (int i = 0; i < sprites.length; i++)
                    sprites[i] = null;
            }
            loadMap();
            activeDialog = null;
            dialog = null;
            // Levels with an intro start with it open; level 1's box is 104 pixels tall instead of
            // 52.
            if (levelIntros[(levelNumber - 1)] != "") {
                int yPosition = 52;
                Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                if (levelNumber == 1)
                    yPosition = 104;
                activeDialog = new TextScroller(levelIntros[(levelNumber - 1)], 0, font.getHeight() * 2, 172, yPosition, 4, 6, font, 13056);
                activeDialog.setColors(0, 0xffff00, 0xd75600, 0x444444, -1, 0);
            }
            collectGarbage();
            loadProgress = 100;
            flushGraphics();
        } catch (OutOfMemoryError e) {
            activeDialog = null;
            // A second out-of-memory failure stops retrying and records memory use for the crash
            // screen.
            if (retryLoad) {
                errorMessage = "OOM:" + e.toString();
                memoryInfo = String.valueOf(runtime.totalMemory() - runtime.freeMemory());
                crashed = true;
                return;
            } else {
                collectGarbage();
                loadLevel(levelNumber, true);
            }
        } catch (Exception e) {
            activeDialog = null;
            errorMessage = "GAE:" + e.toString();
            memoryInfo = String.valueOf(runtime.totalMemory() - runtime.freeMemory());
            crashed = true;
        }
    }

    /**
     * Prepares the player for the level just read. An existing player keeps its object; its stats
     * are written to the record store and applied again after it is re-inserted. Otherwise a new
     * player is built for the chosen character with its starting stats. mapLayer, tileMap,
     * statusBar and itemPanel must already exist.
     */
    private void setupPlayer() {
        int gems = 0;
        int health = 0;
        int points = 0;
        int coins = 0;
        int attackPower = 0;
        int tokens = 0;
        int keys = 0;
        int bells = 0;
        int score = 0;
        int weaponLevel = 0;
        int shotPeriod = 0;
        int shotSpeed = 0;
        int shotRange = 0;
        boolean restoreState = false;
        if (player != null) {
            gems = player.gems;
            health = player.health;
            points = player.points;
            coins = player.coins;
            attackPower = player.attackPower;
            tokens = player.tokens;
            keys = player.keys;
            bells = player.bells;
            score = player.score;
            weaponLevel = player.shots.level;
            shotRange = player.shots.range;
            shotPeriod = player.shots.period;
            shotSpeed = player.shots.speed;
            restoreState = true;
            // currentLevel is already the level being entered, so a resumed game starts at that
            // level. The 15 fields are read back in this order by loadSavedGame.
            String saved = String.valueOf(currentLevel) + ";" + String.valueOf(selectedPlayer) + ";" + String.valueOf(gems) + ";" + String.valueOf(health) + ";" + String.valueOf(points) + ";" + String.valueOf(coins) + ";" + String.valueOf(attackPower) + ";" + String.valueOf(tokens) + ";" + String.valueOf(keys) + ";" + String.valueOf(bells) + ";" + String.valueOf(score) + ";" + String.valueOf(weaponLevel) + ";" + String.valueOf(shotRange) + ";" + String.valueOf(shotPeriod) + ";" + String.valueOf(shotSpeed) + ";";
            Collision.open("HellsBell");
            Collision.write(saved);
            Collision.close();
        }
        if (player == null) {
            debugStep = 10;
            // The character sheet is 1.png, 2.png or 3.png, cut into 13 frames. levelImage is
            // cleared right after, so only the player holds the sheet.
            levelImage = ImageLoader.loadImage(assetPath + characterIds[selectedPlayer] + ".png", JAmain.cacheit);
            player = new Player(levelImage, 13);
            levelImage=null;
            debugStep = 11;
            player.soundPlayer = soundPlayer;
            player.loadShots(assetPath + "a" + ".png", 15);
            player.setWeapon(weaponSlots[selectedPlayer][0]);
            player.shots.setAnimation(shotHitFrames, 1);
            Player.shotOffset = spriteOffsets[selectedPlayer];
            debugStep = 12;
            // Starting values for the character; index 1 gets 15 gems, 99 health, 1 point, 5 coins
            // and attack power 5.
            player.setGems(playerStats[selectedPlayer][0]);
            player.setHealth(playerStats[selectedPlayer][1]);
            player.setPoints(playerStats[selectedPlayer][2]);
            player.setCoins(playerStats[selectedPlayer][3]);
            player.setAttackPower(playerStats[selectedPlayer][4]);
            itemPanel.loadFrames(weaponSprites[selectedPlayer][0], assetPath + "ab" + ".png", 9);
            debugStep = 13;
        }
        player.changeState(0);
        player.setState(0);
        player.defineReferencePixel(player.getWidth() / 2, player.getHeight() / 2);
        player.defineCollisionRectangle(player.getWidth() / 4, 0, player.getWidth() / 2, player.getHeight());
        statusBar.digitOffset = selectedPlayer;
        // Keeps the player horizontally inside the new level before placePlayer moves it to the
        // start marker.
        if (player.getX() + player.getWidth() >= levelWidth * 20)
            player.setPosition(player.getX() - player.getWidth(), player.getY());
        if (player.getX() < 0)
            player.setPosition(0, player.getY());
        // The map layer, map size and layer manager are shared with Player.
        player.map = mapLayer;
        Player.setMapSize(tileMap.length, tileMap[0].length);
        Player.setLayerManager(layerManager);
        player.curveSet = selectedPlayer;
        // Index 0 puts the player in front of every other layer.
        layerManager.insert(player, 0);
        if (restoreState) {
            player.setGems(gems);
            player.setHealth(health);
            player.setPoints(points);
            player.setCoins(coins);
            player.setAttackPower(attackPower);
            player.setTokens(tokens);
            player.keys = keys;
            player.bells = bells;
            player.score = score;
            player.setWeapon(weaponLevel);
            player.shots.range = shotRange;
            player.shots.period = shotPeriod;
            player.shots.speed = shotSpeed;
            if (weaponLevel == weaponSlots[selectedPlayer][0])
                itemPanel.loadFrames(weaponSprites[selectedPlayer][0], assetPath + "ab" + ".png", 9);
            else if (weaponLevel == weaponSlots[selectedPlayer][1])
                itemPanel.loadFrames(weaponSprites[selectedPlayer][1], assetPath + "ab" + ".png", 9);
            else if (weaponLevel == weaponSlots[selectedPlayer][2])
                itemPanel.loadFrames(weaponSprites[selectedPlayer][2], assetPath + "ab" + ".png", 9);
        }
        inMenu = false;
    }

    // Tiles 126/127 are the exits; any other touched type is a portal leading to the tile of type-1.
    private void handleTouch(int touchedType, int tileX, int tileY) {
        int playerWidth;
        int playerHeight;
        int playerX;
        int playerY;
        int tileWidth;
        int tileHeight;
        int cellX;
        int cellY;
        // A portal touched with code n sends the player to the first map cell, scanning x then y,
        // whose code is n - 1. This happens only when the middle third of the player's width
        // overlaps the touched cell and the player's height overlaps it too.
        if(touchedType != 127 && touchedType != 126){
            for(int i=0; i<tileMap.length; i++)
                for(int j=0; j<tileMap[0].length; j++){
                    if(tileMap[i][j]==touchedType-1){
                        playerWidth = player.getWidth();
                        playerHeight = player.getHeight();
                        playerX = player.getX();
                        playerY = player.getY();
                        tileWidth = mapLayer.getCellWidth();
                        tileHeight = mapLayer.getCellHeight();
                        cellX = tileX * tileWidth;
                        cellY = tileY * tileHeight;
                        if(cellX + tileWidth >= playerX+playerWidth/3 && cellX<=playerX + playerWidth-playerWidth/3 && cellY+tileHeight >= playerY && cellY<=playerY + playerHeight){
                            // The player lands one cell to the right of the target, or further
                            // left when that would leave the level, standing on the target cell's
                            // top edge. With 20-pixel cells and a 30-pixel-wide player, target
                            // column 10 gives x 220, and column 49 of a 50-column level gives 980
                            // - 50 = 930.
                            int teleportOffset = mapLayer.getCellWidth();
                            if (i * mapLayer.getCellWidth() + player.getWidth() > levelWidth * mapLayer.getCellWidth())
                                teleportOffset = -(mapLayer.getCellWidth() + player.getWidth());
                            player.setPosition(i * mapLayer.getCellWidth() + teleportOffset, j * mapLayer.getCellHeight() - player.getHeight());
                            Player.stepIndex = 0;
                            return;
                        }
                    }
                }
            return;
        }
        playerWidth = player.getWidth();
        playerHeight = player.getHeight();
        playerX = player.getX();
        playerY = player.getY();
        tileWidth = mapLayer.getCellWidth();
        tileHeight = mapLayer.getCellHeight();
        cellX = tileX * tileWidth + tileWidth / 2;
        cellY = tileY * tileHeight + tileHeight / 2;
        // An exit needs the centre of its cell to lie strictly inside the player's box.
        if(((cellX > playerX && cellX < playerX + playerWidth) && (cellY > playerY && cellY < playerY + playerHeight))){
            // With the bell rung, 126 requests the previous level and 127 the next. Without it,
            // the bell hint is queued as the message when no message is pending.
            if(bellRung){
                if(touchedType == 126)
                    pendingLevelDelta = -1;
                if(touchedType == 127)
                    pendingLevelDelta = 1;
                return;
            }
            else{
                if(message == ""){
                    message = bellHint;
                    return;
                }
                else if (dialog != null && message != "")
                    TextScroller.advance(3);
            }
        }
    }

    /**
     * Loads a level's graphics and data in a fixed order: world tileset, background layer, map
     * layer, code grid, layer setup, HUD, player, then start position. Large steps are followed by
     * a collection and a progress redraw.
     */
    private void loadMap() {     
        if( statusBar != null)
            NumberDisplay.releaseImages();
        if ( itemPanel != null)
            itemPanel.releaseImage();
        debugStep = 10001;
        // Tileset of the current world: l1.png, l2.png or l3.png.
        levelImage = ImageLoader.loadImage(assetPath + currentMapPrefix + ".png", JAmain.cacheit);
        collectGarbage();
        loadProgress = 10;
        flushGraphics();
        // Map data is read by name and layer number (0 background, 1 map, 2 codes) together with
        // the world type: 0 for levels 1-8, 1 for 9-16 and 2 above.
        String mapData = "Map" + (currentLevel - 1);
        int levelType = 0;
        if (currentLevel > 8 && currentLevel <= 16)
            levelType = 1;
        else if (currentLevel > 16)
            levelType = 2;
        loadProgress = 18;
        flushGraphics();
        debugStep = 10002;
        loadProgress = 18;
        flushGraphics();
        buildTileLayer(1, Collision.readLayer (mapData, 0,  (byte) levelType), 20, 20, levelType);
        levelImage = null;
        collectGarbage();
        debugStep = 10012;
        collectGarbage();
        loadProgress = 20;
        flushGraphics();
        // The map layer is built over a blank 640x20 image, which has room for 32 tiles of 20
        // pixels; the layer is hidden while the layers are drawn.
        try{
            levelImage = Image.createImage(640,20);
        }
        catch ( Exception e ) { }   
        loadProgress = 25;
        flushGraphics();
        debugStep = 10013;
        buildTileLayer(2, Collision.readLayer (mapData, 1,  (byte) levelType),  20, 20, levelType);
        debugStep = 10022;
        levelImage = null;
        collectGarbage();
        loadProgress = 40;
        flushGraphics();
        // The code grid is kept only as bytes, with no layer.
        tileMap = Collision.readLayer (mapData, 2, (byte) levelType);
        debugStep = 10003;
        collectGarbage();
        loadProgress = 50;
        flushGraphics();
        backgroundLayer.setPosition(0, 0);
        mapLayer.setPosition(0, 0);
        // Both tile layers go to the end of the manager, behind anything inserted later.
        layerManager.append(backgroundLayer);
        layerManager.append(mapLayer);
        layerManager.setViewWindow(0, 0, viewWidth, viewHeight);
        debugStep = 10004;
        // HUD objects are created once and kept across levels. Their images, released at the top
        // of this method, are reloaded every time.
        if(statusBar == null){
            statusBar = new NumberDisplay(getWidth(), getHeight(), hudPositions);
            loadProgress = 60;
            flushGraphics();
            itemPanel = new FrameStrip(getWidth(), getHeight() - 21);
        }
        statusBar.loadBackground(assetPath + "bar" + ".png", 0, 0);
        statusBar.loadDigits(assetPath + "pls" + ".png", 3);
        debugStep = 10005;
        collectGarbage();
        loadProgress = 65;
        flushGraphics();
        // setupPlayer must run after the layers and code grid exist and before placePlayer, which
        // moves the player.
        setupPlayer();
        debugStep = 10006;
        collectGarbage();
        loadProgress = 75;
        flushGraphics();
        placePlayer();
        debugStep = 10007;
    }

    /**
     * Puts the player at the start marker (-2) in the code grid and clears the marker. It then
     * centres the camera on the player and turns the player toward a 74 (right) or 75 (left)
     * marker in view.
     */
    private void placePlayer() {
        for (int row = 0; row < tileMap.length; row++) {
            for (int col = 0; col < tileMap[0].length; col++) {
                if (tileMap[row][col] == -2) {
                    playerPosition[0] = row * 20;
                    playerPosition[1] = col * 20;
                    tileMap[row][col] = 0;
                    break;
                }
            }
        }
        collectGarbage();
        loadProgress = 95;
        flushGraphics();
        // The player's feet end 10 pixels above the top of the marker cell; a 40-pixel-tall player
        // at marker (5, 8) goes to (100, 110).
        player.setPosition(playerPosition[0], playerPosition[1] - player.getHeight() - 10);
        cameraX = player.getX() - (viewWidth / 2 - player.getWidth() / 2);
        cameraY = player.getY() - (viewHeight / 2 - player.getHeight() / 2);
        // The camera starts at least one cell from the left edge.
        if (cameraX < mapLayer.getCellWidth())
            cameraX = mapLayer.getCellWidth();
        if (cameraY < 0)
            cameraY = 0;
        // Only cells inside the starting view are searched for facing markers.
        int endX = cameraX / 20 + viewWidth / 20;
        int endY = cameraY / 20 + viewHeight / 20;
        if (endX > tileMap.length)
            endX = tileMap.length;
        if (endY > tileMap[0].length)
            endY = tileMap[0].length;
        for (int x = cameraX / 20; x < endX; x++) {
            for (int y = cameraY / 20; y < endY; y++) {
                if (tileMap[x][y] == 74) {
                    player.turnRight();
                    break;
                }
                if (tileMap[x][y] == 75) {
                    player.turnLeft();
                    break;
                }
            }
        }
    }

    // Prefers a hidden sprite with the same image, then any hidden sprite, then an empty slot.
    private static int findSpriteSlot(Enemy[] spriteArray, int targetType) {
        // Returns -1 when every slot holds a visible sprite. Among several candidates, the last
        // hidden or last empty slot wins.
        int hiddenSlot = -1;
        int emptySlot = -1;
        searchingSlot = true;
        for (int i = 0; i < spriteArray.length; i++) {
            if (spriteArray[i] != null) {
                // The early return leaves searchingSlot true, which tells spawnSprite the image is
                // already the right one.
                if (spriteArray[i].hidden && (targetType == spriteArray[i].nameHash))
                    return i;
                if (spriteArray[i].hidden)
                    hiddenSlot = i;
                
            } else
                emptySlot = i;
        }
        searchingSlot = false;
        if (hiddenSlot != -1)
            return hiddenSlot;
        return emptySlot;
    }

    /**
     * Index of the player in layerManager, or -1.
     */
    private int findPlayerLayerIndex() {
        for (int i = 0; i < layerManager.getSize(); i++) {
            if (layerManager.getLayerAt(i) == player)
                return i;
        }
        return -1;
    }

    /**
     * Clears typeLayerIndices, then walks the layers from back to front and records, for each
     * moveType, the index of each Enemy of the same class. The last write wins, so each entry ends
     * as the frontmost such layer.
     */
    private void refreshTypeIndices(int spriteIndex) {
        if(typeLayerIndices==null)
            typeLayerIndices = new int[8];
        for(int i=0; i<8; i++)
            typeLayerIndices[i] = -1;
        for(int i=layerManager.getSize()-1; i>=0; i--){
            if(layerManager.getLayerAt(i).getClass().equals(sprites[spriteIndex].getClass()))
                typeLayerIndices[((Enemy)layerManager.getLayerAt(i)).moveType]=i;
        }
    }

    /**
     * Turns a tile code into a sprite at tile (spawnX, spawnY), with code ranges picking image and
     * behaviour. Codes 1-19 are enemies (moveType 0), 20-29 porta.png (5), 30-49 and 100-126
     * obj.png objects (7), 50-69 platforms (1, 2 or 4), 70-73 d1/d2 sprites (3) and 74-77 c.png
     * (6). The sprite takes a pooled slot and is inserted at a depth chosen by its moveType; with
     * no free slot, nothing spawns.
     */
    private void spawnSprite(byte spriteType, int spawnX, int spawnY) {
        int layerType = 0;
        int stepX = 0;
        int stepY = 0;
        boolean disabled = false;
        debugStep = 20005;
        byte savedType = spriteType;
        // Zero, and the -1 that getTileAt returns for an occupied cell, spawn nothing.
        if (spriteType <= 0)
            return;
        String spriteImagePath = null;
        int spriteFrameCount = 0;
        int[] spriteFrameList = null;
        if (spriteType < 20) {
            spriteType--;
            spriteImagePath = assetPath + spriteNames[spriteType] + ".png";
            spriteFrameCount = spriteCounts[spriteType];
            spriteFrameList = null;
        } else if (spriteType < 30) {
            spriteType -= 20;
            spriteImagePath = assetPath + "porta" + ".png";
            spriteFrameCount = 3;
            spriteFrameList = new int[]{0, 1, 2};
            layerType = 5;
            // Codes 24 to 28 are marked staysHidden; codes 20-23 and 29 are not.
            if (spriteType > 3 && (savedType != 29)) {
                disabled = true;
            }
        } else if (spriteType < 50 || (spriteType >= 100 && spriteType < 127)) {
            // Trigger codes 100-126 map to objectTypes entry 15.
            if(spriteType>=100)
                spriteType= 15;
            else
                spriteType-=30;
            spriteImagePath = assetPath +  "obj" + ".png";
            spriteFrameCount = 24;
            spriteFrameList = objectTypes[spriteType];
            layerType = 7;
        } else if (spriteType < 70) {
            // The platform frame is chosen by world; codes 50-52 use b_plat.png and 53 and up use
            // l_plat.png. Codes 50 and 53 get speeds (0, -3) and moveType 1, 51 and 54 get (-3, 0)
            // and moveType 2, and 52 and 55 get no speed and moveType 4.
            int[][] platformFrameSets = {{1}, {0}, {2}};
            if ((spriteType -= 50) < 3) 
                spriteImagePath = assetPath + "b_plat" + ".png";
            else 
                spriteImagePath = assetPath + "l_plat" + ".png";
            spriteFrameCount = 3;
            if (currentLevel < 9)
                spriteFrameList = platformFrameSets[0];
            else if (currentLevel > 8 && currentLevel < 17)
                spriteFrameList = platformFrameSets[1];
            else
                spriteFrameList = platformFrameSets[2];
            if (spriteType == 0 || spriteType == 3) {
                layerType = 1;
                stepX = 0;
                stepY = -3;
            } else if (spriteType == 1 || spriteType == 4) {
                layerType = 2;
                stepX = -3;
                stepY = 0;
            } else if (spriteType == 2 || spriteType == 5) {
                layerType = 4;
                stepX = 0;
                stepY = 0;
            }
        } else if (spriteType >= 70 && spriteType < 74) {
            if ((spriteType -= 70) < 2) {
                spriteFrameCount = 7;
                spriteImagePath = assetPath + "d1" + ".png";
            } else {
                spriteFrameCount = 5;
                spriteImagePath = assetPath + "d2" + ".png";
            }
            spriteFrameList = dropFrames[spriteType];
            layerType = 3;
        } else if (spriteType >= 74 && spriteType < 78) {
            spriteType -= 74;
            spriteImagePath = assetPath + "c" + ".png";
            spriteFrameCount = 4;
            spriteFrameList = new int[]{spriteType};
            layerType = 6;
        }
        // Sprites are matched for reuse by the hash of their image path.
        int spriteKeyHash = spriteImagePath.hashCode();
        int reuseHit;
        if ((reuseHit = findSpriteSlot(sprites, spriteKeyHash)) != -1) {
            // An empty slot gets a new Enemy. A hidden sprite with the same image is reset without
            // loading, and any other hidden one is reset with the new image.
            if (sprites[reuseHit] == null)
                sprites[reuseHit] = new Enemy(spriteImagePath, ImageLoader.loadImage(spriteImagePath, JAmain.cacheit), spriteFrameCount, spriteFrameList, mapLayer, levelWidth, levelHeight, layerManager, savedType);
            else if (searchingSlot)
                sprites[reuseHit].reset(spriteImagePath, null, spriteFrameCount, spriteFrameList, mapLayer, levelWidth, levelHeight, layerManager, savedType);
            else
                sprites[reuseHit].reset(spriteImagePath, ImageLoader.loadImage(spriteImagePath, JAmain.cacheit), spriteFrameCount, spriteFrameList, mapLayer, levelWidth, levelHeight, layerManager, savedType);
            sprites[reuseHit].listener = soundPlayer;
            sprites[reuseHit].targetIndex = reuseHit;
            // The sprite's x is the tile's left edge and its bottom sits on the tile's top. c.png
            // sprites sit 5 pixels higher, and objects straddle the edge. For tile (10, 6) and a
            // 24-pixel-tall sprite, y is 96, 91 for c.png and 108 for an object.
            int posX = spawnX * 20;
            int posY = spawnY * 20;
            if (layerType == 6)
                posY = posY - (sprites[reuseHit].getHeight() + 5);
            else if (layerType == 7)
                posY = posY - sprites[reuseHit].getHeight() / 2;
            else
                posY = posY - sprites[reuseHit].getHeight();
            sprites[reuseHit].setPosition(posX, posY);
            sprites[reuseHit].defineReferencePixel(sprites[reuseHit].getWidth() / 2, sprites[reuseHit].getHeight() / 2);
            sprites[reuseHit].setAnimSpeed(4);
            sprites[reuseHit].moveType = layerType;
            // spawnIndex and segment keep the source tile. hasSpriteAt checks it, and
            // updateSprites clears or moves it when the sprite goes.
            sprites[reuseHit].spawnIndex = spawnX;
            sprites[reuseHit].segment = spawnY;
            sprites[reuseHit].startX = posX;
            sprites[reuseHit].startY = posY;
            sprites[reuseHit].speedX = stepX;
            sprites[reuseHit].speedY = stepY;
            sprites[reuseHit].staysHidden = disabled;
            playerLayerIndex = findPlayerLayerIndex();
            refreshTypeIndices(reuseHit);
            // Depth by moveType. Enemies go right behind the player. Platforms and objects go
            // right behind the frontmost enemy, or behind the player if there is none. Code 70
            // goes at the frontmost porta sprite or just before the tile layers. Other d1/d2
            // sprites go in front of the player, or right behind the frontmost of their kind.
            // Porta sprites go just before the tile layers, and c.png sprites go in front of the
            // player.
            if (layerType == 0) {
                layerManager.insert(sprites[reuseHit], playerLayerIndex + 1);
                sprites[reuseHit].insertEffect();
                return;
            }
            if (layerType == 2 || layerType == 1 || layerType == 4) {
                if(typeLayerIndices[0]!=-1)
                    layerManager.insert(sprites[reuseHit], typeLayerIndices[0]+1 );
                else
                    layerManager.insert(sprites[reuseHit], playerLayerIndex + 1);
                return;
            }
            if( layerType == 7){
                if(typeLayerIndices[0]!=-1)
                    layerManager.insert(sprites[reuseHit], typeLayerIndices[0]+1 );
                    else
                    layerManager.insert(sprites[reuseHit], playerLayerIndex + 1);
                return;
            }
            if (layerType == 3 && spriteType == 0) {
                if(typeLayerIndices[5] == -1)
                    layerManager.insert(sprites[reuseHit], layerManager.getSize() - 2);
                else
                    layerManager.insert(sprites[reuseHit], typeLayerIndices[5] );
                return;
            }
            if (layerType == 3) {
                if(typeLayerIndices[3] == -1)
                    layerManager.insert(sprites[reuseHit], playerLayerIndex);
                else
                    layerManager.insert(sprites[reuseHit], typeLayerIndices[3] + 1);
                return;
            }
            if (layerType == 5) {
                layerManager.insert(sprites[reuseHit], layerManager.getSize() - 2);
                return;
            }
            if (layerType == 6) {
                layerManager.insert(sprites[reuseHit], playerLayerIndex);
                return;
            }
            layerManager.insert(sprites[reuseHit], playerLayerIndex + 1);
        }
    }

    /**
     * True when a visible sprite was spawned from this tile, which stops the world scan from
     * spawning it again.
     */
    private boolean hasSpriteAt(int tileX, int tileY) {
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] != null && !sprites[i].hidden && sprites[i].spawnIndex == tileX && sprites[i].segment == tileY)
                return true;
        }
        return false;
    }

    /**
     * Reads a code-grid cell for the world scan. 127 is returned as it is. A cell whose sprite is
     * alive reads -1, and trigger codes of 100 and up are kept in hoveredType. Any other cell is
     * returned as stored.
     */
    private byte getTileAt(int tileX, int tileY) {
        byte tile;
        if ((tile = tileMap[tileX][tileY]) > 126)
            return tile;
        if (hasSpriteAt(tileX, tileY)) {
            if (tile >= 100)
                hoveredType = tile;
            return -1;
        }
        return tile;
    }

    /**
     * Scans the tiles in view plus two on each side. Cells with codes spawn their sprites, trigger
     * codes of 100 and up go to handleTouch, and in the second world the background animation
     * steps. For a 180x160 view at camera (400, 40), the scan covers x 18-30 and y 0-11 before
     * clipping to the level.
     */
    private void updateWorld(int levelNumber) {
        int startX;
        int startY;
        int numTilesX;
        int numTilesY;
        int x;
        int y;
        byte spawnTile;
        int i;
        // Skipped while loading or while a level change is waiting, so the old grid is not
        // scanned.
        if (transitioning || pendingLevelDelta != 0) {
            return;
        }
        debugStep = 20004;
        startX = Math.abs(cameraX / 20) - 2;
        startY = Math.abs(cameraY / 20) - 2;
        numTilesX = viewWidth / 20 + 2 + 2;
        numTilesY = viewHeight / 20 + 2 + 2;
        if (startX < 0) {
            numTilesX += startX;
            startX = 0;
        }
        if (startY < 0) {
            numTilesY += startY;
            startY = 0;
        }
        if (startX + numTilesX > levelWidth) 
            numTilesX = levelWidth - startX;
        if (startY + numTilesY > levelHeight) 
            numTilesY = levelHeight - startY;
        for (x = startX; x < startX + numTilesX; x++) {
            for (y = startY; y < startY + numTilesY; y++) {
                hoveredType = -1;
                spawnTile = getTileAt(x, y);
                // hoveredType is the trigger under a live sprite when getTileAt set it, and the
                // cell code otherwise.
                if (hoveredType == -1) 
                    hoveredType = spawnTile;
                if (hoveredType > 0) {
                    if (hoveredType > 99) 
                        handleTouch(hoveredType, x, y);
                    // Codes below 99 spawn; zero and -1 are ignored inside spawnSprite. From 100
                    // to 126, only codes where (code - 100) % 3 is nonzero spawn, so 101 spawns
                    // while 103 is a bare trigger.
                    if (spawnTile < 99 || ((spawnTile > 99) && (((spawnTile - 100) % 3) != 0 && spawnTile < 127)))
                        spawnSprite(spawnTile, x, y);
                }
            }
        }
        // Animated tiles of the second world cycle every few frames
        if (levelNumber >= 9 && levelNumber <= 16) {
            if (switchTimer <= 0) {
                switchTimer = 3;
                i = animatedTiles.size();
                while (i > 0) {
                    int[] val = (int[]) animatedTiles.elementAt(i - 1);
                    int cellX = val[0];
                    int cellY = val[1];
                    int cellValue;
                    // Tiles step 1 to 6 and wrap to 1, and 7 to 12 and wrap to 7; a 6 becomes 1
                    // and a 12 becomes 7.
                    if ((cellValue = backgroundLayer.getCell(cellX, cellY)) >= 1 && cellValue <= 6) {
                        if (cellValue == 6) 
                            cellValue = 0;
                        backgroundLayer.setCell(cellX, cellY, cellValue + 1);
                    } else if (cellValue >= 7 && cellValue <= 12) {
                        if (cellValue == 12)
                            cellValue = 6;
                        backgroundLayer.setCell(cellX, cellY, cellValue + 1);
                    }
                    i--;
                }

            } else 
                switchTimer--;
        }
    }

    /**
     * Updates every visible sprite and settles collisions with the player's shots and the sprite's
     * own shots, then removes finished sprites. Codes below 20 free their slot; other kinds are
     * only hidden so later spawns can reuse them.
     */
    private void updateSprites(Graphics g) {
        if (transitioning)
            return;
        debugStep = 20006;
        // Random is created on the first update; until then, paint skips the screen shake.
        if (random == null) {
            random = new Random();
            random.setSeed(System.currentTimeMillis() * System.currentTimeMillis() / (System.currentTimeMillis() + System.currentTimeMillis()));
        }
 
        int count = sprites.length;
        for (int i = 0; i < count; i++) {
            if (sprites[i] != null && !sprites[i].hidden) {
                byte hitDirection = 0;
                int distance = 0;
                int spriteResult = 0;
                // While a dialog is open sprites are not updated, but the collision checks below
                // still run.
                if(activeDialog == null)
                    hitDirection = sprites[i].update(g, cameraX, cameraY, viewWidth, viewHeight, player);
                debugStep = 200161;
                // Near a sprite of type 24-27, within 58 pixels of the player's centre, a random
                // wall hint is shown once; frozen marks the sprite as used.
                if (sprites[i].type > 23 && (sprites[i].type < 28) && !sprites[i].frozen) {
                    distance = Math.abs(sprites[i].getX() - (player.getX() + player.getWidth() / 2));
                    if (distance < 58 && message == "") {
                        byte chosenHint = (byte) Math.abs(random.nextInt() % 3);
                        message = wallHints[chosenHint];
                        sprites[i].frozen = true;
                    }
                }
                player.shots.hitEnemy(sprites[i]);
                // Only enemies (moveType 0) shoot at the player, and not in a frame whose update
                // result has bit 0x80 set.
                if(sprites[i].shots != null && (hitDirection & 0x80) == 0 && sprites[i].moveType == 0)
                    sprites[i].shots.hitPlayer(player);
                // A sprite leaves when it is dead with no hp left, or when update returned bit
                // 0x80.
                if (sprites[i].hp <= 0 && sprites[i].dead || (hitDirection & 0x80) > 0) {
                    if (sprites[i].dead) {
                        tileMap[sprites[i].spawnIndex][sprites[i].segment] = 0;
                        distance = (sprites[i].getX() + sprites[i].getWidth() / 2) / 20;
                        spriteResult = (sprites[i].getY() + sprites[i].getHeight() / 2) / 20;
                        // Enemies (moveType 0) other than type 4 leave an object code on the tile
                        // at their centre, which the next scan spawns. The roll |nextInt % 25|
                        // picks: 0-5 gives code 38, 6-10 code 35, 11-14 code 30, 15-19 code 34 and
                        // 20-24 code 40.
                        if (sprites[i].type != 4 && sprites[i].moveType == 0) {
                            // Defeated enemies leave a random drop behind
                            byte dropType;
                            if ((dropType = (byte)Math.abs(random.nextInt() % 25)) < 15 && dropType > 10) {
                                tileMap[distance][spriteResult] = 30;
                            } else if (dropType <= 10 && dropType > 5)
                                tileMap[distance][spriteResult] = 35;
                            else if (dropType >= 15 && dropType < 20)
                                tileMap[distance][spriteResult] = 34;
                            else if (dropType >= 20)
                                tileMap[distance][spriteResult] = 40;
                            else {
                                tileMap[distance][spriteResult] = 38;
                            }
                            // Types 7, 6 and 8 end levels: they set levelCleared to 1, 2 and 3 and
                            // queue the level message.
                            if (sprites[i].type == 7) {
                                levelCleared = 1;
                                levelMessage = "^:Livello 1 Ripulito!|Complimenti hai liberato il primo scienziato dalle grinfie di Cerbero";
                            }
                            if (sprites[i].type == 6) {
                                levelCleared = 2;
                                levelMessage = "^:Livello 2 Ripulito!|^b:Grande!!! anche il secondo ricercatore ora e' libero dalla presenza del Demone alato";
                            }
                            if (sprites[i].type == 8) {
                                levelCleared = 3;
                                levelMessage = "^:Livello 3 Ripulito!|^c:Incredibile! Lucifero, re degli inferi, e' finalmente sconfitto ed il terzo scienziato ora ha ritrovato i suoi compagni... Missione compiuta... La nostra dimensione ci aspetta!";
                            }
                        }
                    } else if (sprites[i].type < 99 && sprites[i].moveType != 1 && sprites[i].moveType != 2) {
                        // Other sprites below type 99, apart from moveType 1 and 2, move their
                        // code to the tile under their feet, so they respawn where they stopped. A
                        // 24-pixel-tall sprite at (205, 100) writes to (10, 6). For c.png, the 5
                        // added pixels undo the lift from spawnSprite, so an unmoved sprite maps
                        // back to its own tile.
                        tileMap[sprites[i].spawnIndex][sprites[i].segment] = 0;
                        distance = sprites[i].getX() / 20;

                        if (sprites[i].type >= 74 && sprites[i].type <= 77){
                            spriteResult = (sprites[i].getY() + 5 + sprites[i].getHeight()) / 20;
                        }else{
                            spriteResult = (sprites[i].getY() + sprites[i].getHeight()) / 20;
                        }
                        tileMap[distance][spriteResult] = (byte) sprites[i].type;
                    }
                    layerManager.remove(sprites[i]);
                    // Codes below 20 free their slot; everything else stays hidden for reuse.
                    if(sprites[i].type < 20){
                        sprites[i] = null;
                    } else {
                        sprites[i].setHidden(true);
                    }
                }
            }
        }
        debugStep = 200261;
    }

    /**
     * Width of the text, summed from its character widths.
     */
    private static final int measureString(String text, Font currentFont) {
        int textWidth = 0;
        for (int c = 0; c < text.length(); c++)
            textWidth += currentFont.charWidth(text.charAt(c));
        return textWidth;
    }

    /**
     * Draws a shop in logical coordinates. Icons are single frames cut from obj.png (24 frames)
     * or, for weapons, ab.png (9 frames): the clip is set to one frame and the sheet is shifted
     * left by index times frameWidth. With a 480-pixel-wide obj.png, frame 15 is drawn with the
     * sheet 300 pixels left of the slot.
     */
    private void drawMenu(Graphics g) {
        int itemWidth = 0;
        int itemHeight = 0;
        int frameWidth = 0;
        int frameHeight = 0;
        Image spriteSheet = null;
        if (shopBackground == null )
            shopBackground = ImageLoader.loadImage(assetPath + "shop" + ".png", JAmain.cacheit);
        // Hint and toll shops load no sheet and show only their dialog.
        if ((menuState == 23) || (menuState == 27)) {
            itemWidth = 9;
            spriteSheet = ImageLoader.loadImage(assetPath + "ab" + ".png", JAmain.cacheit);
            frameWidth = spriteSheet.getWidth() / itemWidth;
            frameHeight = spriteSheet.getHeight();
        } else if ((menuState != 22) && (menuState != 26) && menuState != 29) {
            itemWidth = 24;
            spriteSheet = ImageLoader.loadImage(assetPath + "obj" + ".png", JAmain.cacheit);
            frameWidth = spriteSheet.getWidth() / itemWidth;
            frameHeight = spriteSheet.getHeight();
        }
        g.drawImage(shopBackground, 0, 0, 20);
        String itemCost1 = null;
        String itemCost2 = null;
        if ((menuState == 20) || (menuState == 24)) {
            itemCost1 = "05";
            itemCost2 = "010"; 
            itemWidth = 15;
                // The left slot shows one icon. The right slot shows two, placed 3 pixels left and
                // 1 up of centre and then 6 right and 2 down of that.
                int posX = menuPositions[0][0] - (frameWidth >> 1);
                int posY = menuPositions[0][1] - (frameHeight >> 1);
                g.setClip(posX, posY, frameWidth, spriteSheet.getHeight());
                g.drawImage(spriteSheet, posX - itemWidth * frameWidth, posY, 20);
                posX = menuPositions[2][0] - (frameWidth  >> 1);
                posY = menuPositions[2][1] - (frameHeight  >> 1);
                posX = posX - 3;
                posY--;
                g.setClip(posX, posY, frameWidth, spriteSheet.getHeight());
                g.drawImage(spriteSheet, posX - itemWidth * frameWidth, posY, 20);
                posX += 6;
                posY += 2;
                g.setClip(posX, posY, frameWidth, spriteSheet.getHeight());
                g.drawImage(spriteSheet, posX - itemWidth * frameWidth, posY, 20);

        }
        if ((menuState == 21) || (menuState == 25)) {
            itemCost1 = "25";
            itemCost2 = "050"; 
            itemWidth = 7;
                int posX = menuPositions[0][0] - (frameWidth  >> 1);
                int posY = menuPositions[0][1] - (frameHeight >> 1);
                g.setClip(posX, posY, frameWidth, spriteSheet.getHeight());
                g.drawImage(spriteSheet, posX - itemWidth * frameWidth, posY, 20);

                posX = menuPositions[2][0] - (frameWidth  >> 1);
                posY = menuPositions[2][1] - (frameHeight >> 1);
                posX = posX - 3;
                posY--;
                g.setClip(posX, posY, frameWidth, spriteSheet.getHeight());
                g.drawImage(spriteSheet, posX - itemWidth * frameWidth, posY, 20);

                posX += 6;
                posY += 2;
                g.setClip(posX, posY, frameWidth, spriteSheet.getHeight());
                g.drawImage(spriteSheet, posX - itemWidth * frameWidth, posY, 20);
        }
        if ((menuState == 23) || (menuState == 27)) {
            itemCost1 = "40";
            itemCost2 = "080"; 
             // The weapon icons come from the character's row of shopCosts, one for each offer.
             itemWidth = shopCosts[selectedPlayer][0];
                int posX = menuPositions[0][0] - (frameWidth  >> 1);
                int posY = menuPositions[0][1] - (frameHeight >> 1);
                g.setClip(posX, posY, frameWidth, spriteSheet.getHeight());
                g.drawImage(spriteSheet, posX - itemWidth * frameWidth, posY, 20);
                itemWidth = shopCosts[selectedPlayer][1];
                posX = menuPositions[2][0] - (frameWidth >> 1 );
                posY = menuPositions[2][1] - (frameHeight  >> 1);
                g.setClip(posX, posY, frameWidth, spriteSheet.getHeight());
                g.drawImage(spriteSheet, posX - itemWidth * frameWidth, posY, 20);

        }
        // Hint and toll shops fix the cursor on the exit and show their text instead of prices.
        if ((menuState == 22) || (menuState == 26)) {
            menuSelection = 1;
            if (activeDialog == null)
                activeDialog = new TextScroller(levelHints[(currentLevel - 1)], 0, 0, 176, 52, 4, 2, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 9728);
            activeDialog.render(g);

        }
        else if(menuState == 29){
            menuSelection = 1;
            if (activeDialog == null)
                activeDialog = new TextScroller("^:^c:AH ^c:AH ^c:AH!|Povero sventurato, pagami subito ^b:100 monete d'oro o tornerai indietri sui tuoi passi!|^:^c:AH ^c:AH ^c:AH", 0, 0, 176, 52, 4, 2, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 9728);
            activeDialog.render(g);
        }
        else{
            // Each price is drawn first in blue one pixel down and right, then in white, giving a
            // shadow.
            g.setClip(0, 0, 176, 208);
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.setColor(0xff);
            g.drawString(itemCost1, 42, 5, 20);
            g.drawString(itemCost2, 112, 5, 20);
            g.setColor(0xffffff);
            g.drawString(itemCost1, 41, 4, 20);
            g.drawString(itemCost2, 111, 4, 20);
            // The selector ring is a 22-pixel circle centred on the chosen slot. It switches
            // between orange-red and white as bit 7 of the clock flips, every 128 ms.
            itemWidth = menuPositions[menuSelection][0] - 11;
            itemHeight = menuPositions[menuSelection][1] - 11;
            int selectorColor = 0xff2c00;
            long now = System.currentTimeMillis();
            if ((now & 128) > 0)
                selectorColor = 0xffffff;
                g.setColor(0);
                g.drawArc(itemWidth + 1, itemHeight + 1, 22, 22, 0, 360);
                g.setColor(selectorColor);
                g.drawArc(itemWidth, itemHeight, 22, 22, 0, 360);
        }
g.setClip(0, 0, getWidth(), getHeight());
    }

    /**
     * Draws the character select screen: the selected frame of pls.png, which holds three frames
     * side by side, centred at (88, 52) inside a six-pixel gradient border. The title, help text,
     * three stats and the description dialog go around it.
     */
    private void drawCharacterSelect(Graphics g) {
        g.setColor(0x440044);
        g.fillRect(0, 0, 176, 208);
        g.setFont(font);
        if (levelImage == null)
            levelImage = ImageLoader.loadImage(assetPath + "pls" + ".png", JAmain.cacheit);
        int frameWidth = levelImage.getWidth() / 3;
        int frameHeight = levelImage.getHeight();
        // Centres one frame at x 88 by halving the sheet width and dividing it by 3.
        int spriteX = 88 - levelImage.getWidth() / 2 / 3;
        int spriteY = 52 - levelImage.getHeight() / 2;
        g.setClip(spriteX ,spriteY, frameWidth, frameHeight);
        g.drawImage(levelImage, -frameWidth * selectedPlayer + spriteX, spriteY, 20);
        g.setClip(0, 0, 176, 208);
        int lineHeight = font.getBaselinePosition();
        String header = "Choose A Player";
        String help =  "Left/Right to change player";
        int headerX = 88 - measureString(header, font) / 2;
        int headerY = 52 - lineHeight * 2 - levelImage.getHeight() / 2 - 2;
        int helpX = 88 - measureString(help, font) / 2;
        int helpY = 52 +  lineHeight + levelImage.getHeight() / 2;
        g.setColor(0xff);
        g.drawString(header, headerX + 1, headerY + 1, 20);
        g.drawString(help, helpX + 1, helpY + 1, 20);
        g.setColor(0xffffff);
        g.drawString(header, headerX, headerY, 20);
        g.drawString(help, helpX, helpY, 20);
        spriteX = spriteX - 1;
        spriteY = spriteY - 2;
	g.setColor(0xffcc00);
        g.drawRect(spriteX -1, spriteY-1, frameWidth+2, frameHeight+2);
        g.setColor(0xe18306);
        g.drawRect(spriteX -2, spriteY-2, frameWidth+4, frameHeight+4);
        g.setColor(0xae5f10);
        g.drawRect(spriteX -3, spriteY-3, frameWidth+6, frameHeight+6);
        g.setColor(0x7b3a1a);
        g.drawRect(spriteX -4, spriteY-4, frameWidth+8, frameHeight+8);
        g.setColor(0x491624);
        g.drawRect(spriteX -5, spriteY-5, frameWidth+10, frameHeight+10);
        g.setColor(0x221100);
        g.drawRect(spriteX -6, spriteY-6, frameWidth+12, frameHeight+12);
        String strength = "Strenght: " + String.valueOf(playerStats[selectedPlayer][0]);
        String hitpoints = "Hitpoints: " + String.valueOf(playerStats[selectedPlayer][1]);
        String experience = "Experience: " + String.valueOf(playerStats[selectedPlayer][2]);
        int yPosition = helpY + lineHeight * 1;
        g.setColor(0xaa0000);
        g.drawString(strength, helpX + 1, yPosition + 1, 20);
        g.setColor(0xffffff);
        g.drawString(strength, helpX, yPosition, 20);
        yPosition += lineHeight;
        g.setColor(0xaa0000);
        g.drawString(hitpoints, helpX + 1, yPosition + 1, 20);
        g.setColor(0xffffff);
        g.drawString(hitpoints, helpX, yPosition, 20);
        yPosition += lineHeight;
        g.setColor(0xaa0000);
        g.drawString(experience, helpX + 1, yPosition + 1, 20);
        g.setColor(0xffffff);
        g.drawString(experience, helpX, yPosition, 20);
        String description = characterDescriptions[selectedPlayer];
        // The description dialog is built on one frame and drawn from the next; keyPressed clears
        // it when the character changes.
        if (activeDialog == null) {
            activeDialog = new TextScroller(description, 0, 156, 174, 50, 4, 2, font, 0x6400);
            activeDialog.setColors(0xffcc00, 0xffcc00, 0xf48100, 0, -1, 0);
        } else{
            activeDialog.render(g);
        }
    }

    /**
     * Copies the player's counters into the HUD slots (0 score, 1 health, 2 points, 3 gems, 4
     * coins, 5 keys, 6 tokens, 7 bells) and draws it.
     */
    private void drawHud(Graphics g) {
        statusBar.setText(3, player.gems + "");
        statusBar.setText(1, player.health + "");
        statusBar.setText(2, player.points + "");
        statusBar.setText(0, "" + player.score);
        statusBar.setText(4, player.coins + "");
        statusBar.setText(5, player.keys + "");
        statusBar.setText(6, player.tokens + "");
        statusBar.setText(7, player.bells + "");
        statusBar.draw(g);
    }
    
    /**
     * Entry point from the title menu. It starts on the character select screen or, with loadSaved
     * and a saved record, loads the saved level directly.
     */
    public final void showMenu(boolean loadSaved) {
        inMenu = true;
        resetGame(loadSaved);
        paused = false;    
    }

    /**
     * Paints the layers back to front into g. Each layer is shifted by (dx, dy) only for the paint
     * and then put back, so layer coordinates stay in level pixels.
     */
    private void drawLayers(int dx, int dy, Graphics g) {
        int maxLayer = layerManager.getSize();
        for (int layerIndex = maxLayer - 1; layerIndex >= 0; layerIndex--) {
            Layer currentLayer = layerManager.getLayerAt(layerIndex);
            int origX = currentLayer.getX();
            int origY = currentLayer.getY();
            currentLayer.move(dx, dy);
            currentLayer.paint(g);
            currentLayer.setPosition(origX, origY);
        }

    }

    /**
     * One frame of the game, handling a single mode checked in this order: crash screen, title or
     * pause menu, loading circle, character select, shop, then play. Play updates the world,
     * sprites, input and player before it moves the camera and draws. An error caught here
     * switches to the crash screen from the next frame.
     */
    public final void paint(Graphics g) {
        if (shutdown) 
            return;
        if(crashed){
            g.translate(offsetX, offsetY);
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            g.setColor(0xffffff);
            g.drawString(memoryInfo, 2, 2, 20);
            // debugStep is appended on the frame the dialog is built. When that dialog finishes,
            // resetFlags stops the game.
            if(activeDialog == null)
            errorMessage += ": " + String.valueOf(debugStep) + "| Please restart and press ^a:Continue";
            if(errorMessage!="" && activeDialog == null){
                Font scrollFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                activeDialog = new TextScroller(errorMessage, 0, 0, 176, 208, 4, 2, scrollFont, 0x2200);
            }
            else
                if(activeDialog!=null && activeDialog.render(g)){
                    activeDialog = null;
                    resetFlags();
                }
            g.translate(-offsetX, -offsetY);
            return;
        }
        try {
            if (!shutdown) {
                // The whole screen and the back buffer are blanked once; later frames draw only
                // inside the 176x208 area.
                if (!screenCleared) {
                    g.setColor(0);
                    g.fillRect(0, 0, getWidth(), getHeight());
                    if (backBuffer != g) {
                        backBuffer.setColor(0);
                        backBuffer.fillRect(0, 0, getWidth(), getHeight());
                    }
                    screenCleared = true;
                }
                g.translate(offsetX, offsetY);
                g.setClip(0, 0, 176, 208);
                if (paused) {
                    debugStep = 20001;
                    screenCleared = false;
                    // The first paused frame only creates the menu, which is painted from the next
                    // frame.
                    if (menu == null)
                        menu = new TitleMenu( this, assetPath, baseUrl, "inb.png", "int.png");
                    else {
                        menu.paint (g, 176, 208);
                    }
                    g.translate(-offsetX, -offsetY);
                    debugStep = 20011;
                    return;
                }
                if (transitioning) {
                    // Loading progress circle
                    g.setColor(0);
                    g.fillRect(0, 0, getWidth(), getHeight());
                    // The arc angle is the percentage of a full turn: 75% gives 270 degrees.
                    int endAngle = loadProgress * 360 / 100;
                    g.setColor(0x880000);
                    g.fillArc(44, 60, 88, 88, 0, 360);
                    g.setColor(0xff0000);
                    g.drawArc(46, 62, 84, 84, 0, 360);
                    g.setColor(0x888800);
                    g.fillArc(47, 63, 82, 82, 0, endAngle);
                    g.setColor(0xaaaa00);
                    g.fillArc(49, 65, 78, 78, 0, endAngle);
                    g.setColor(0xcccc00);
                    g.fillArc(50, 66, 76, 76, 0, endAngle);
                    g.setColor(0xffff00);
                    g.fillArc(51, 67, 74, 74, 0, endAngle);
                    g.translate(-offsetX, -offsetY);
                    return;
                }
                if (inMenu) {
                    debugStep = 20002;
                    drawCharacterSelect(g);
                    g.translate(-offsetX, -offsetY);
                    return;
                }
                // Shop frames skip all game updates. The shop is drawn in logical coordinates, and
                // the HUD and item panel in device coordinates.
                if (menuState > 0) {
                    debugStep = 20003;                  
                    updateFade();
                    g.translate(-offsetX, -offsetY);
                    g.setClip(0, 0, getWidth(), getHeight());
                    g.setColor(0);
                    g.fillRect(0, 0, getWidth(), getHeight());
                    g.translate(offsetX, offsetY);
                    drawMenu(g);
                    g.translate(-offsetX, -offsetY);
                    drawHud( g );
                    itemPanel.draw( g);
                    g.translate(-offsetX, -offsetY);
                    return;
                }
                int shakeX = 0;
                int shakeY = 0;
                // Shaking halves the frame rate and shifts the view by -3 to 2 pixels on each axis
                // every frame, until shakeDuration seconds have passed since shakeStartTime.
                if ( random != null && screenShake) {
                    frameRate = 10;
                    long elapsed = System.currentTimeMillis() - shakeStartTime;
                    shakeX = Math.abs(random.nextInt() % 6) - 3;
                    shakeY = Math.abs(random.nextInt() % 6) - 3;
                    if (elapsed > shakeDuration * 1000L) 
                        screenShake = false;
                } else
                    frameRate = 20;
                // The order matters: the scan spawns and triggers, sprites move and collide, the
                // held key sets the player's action, and then the player moves and reports any
                // shop it entered. The camera follows after all of that movement.
                updateWorld(currentLevel);
                updateSprites(g);
                handleInput();
                // While a dialog is open the player is not updated, and menuState keeps its value.
                if (activeDialog == null)
                    menuState = player.updateAndDraw(backBuffer , cameraX, cameraY);
                // The camera centres the player and is clamped to the level. A 50-column level is
                // 1000 pixels wide, so with a 180-pixel view cameraX stays within 0 to 820.
                int centerX = (viewWidth >> 1) - (player.getWidth() >> 1);
                int centerY = (viewHeight >> 1) - (player.getHeight() >> 1);
                cameraX = player.getX() - centerX;
                cameraY = player.getY() - centerY;
                if (cameraX < 0) 
                    cameraX = 0;
                if (cameraY < 0) 
                    cameraY = 0;
                if ((cameraX + viewWidth) > (levelWidth * mapLayer.getCellWidth()))
                    cameraX = (levelWidth * mapLayer.getCellWidth()) - viewWidth;
                if ((cameraY + viewHeight) > (levelHeight * mapLayer.getCellHeight())) 
                    cameraY = (levelHeight * mapLayer.getCellHeight()) - viewHeight;
                debugStep = 20008;
                g.translate(-offsetX, -offsetY);
                g.setClip(0, 0, viewWidth, viewHeight);
                if (shakeX != 0 || shakeY != 0) 
                    g.translate(shakeX, shakeY);
                // mapLayer is hidden while the layers are drawn into the back buffer at the camera
                // offset, then shown again. super.paint then copies the back buffer to the screen.
                mapLayer.setVisible(false);
                layerManager.setViewWindow(0, 0, viewWidth, viewHeight);
                drawLayers(-cameraX, -cameraY, backBuffer );
                if (shakeX != 0 || shakeY != 0) 
                    g.translate(-shakeX, -shakeY);
                debugStep = 20009;
                mapLayer.setVisible(true);
                super.paint(g);
                g.setClip(0, 0, getWidth(), getHeight());
                int count = sprites.length;
                // Health bars above enemies
                for (int i = 0; i < count; i++) {
                    // A health bar over each visible enemy in animation state 9, half the sprite's
                    // width and filled by hp / maxHp. For a 32-pixel sprite with 3 of 6 hp, the
                    // bar is 16 pixels and the fill 8.
                    if (sprites[i] != null && sprites[i].isVisible() && sprites[i].moveType == 0 && sprites[i].animState == 9) {
                        g.setColor(0xff0000);
                        g.fillRect(sprites[i].getX() - cameraX + sprites[i].getWidth() / 4, sprites[i].getY() - 6 - cameraY, sprites[i].getWidth() / 2, 2);
                        g.setColor(0xffff00);
                        g.fillRect(sprites[i].getX() - cameraX + sprites[i].getWidth() / 4, sprites[i].getY() - 6 - cameraY, sprites[i].getWidth() / 2 * sprites[i].hp / sprites[i].maxHp, 2);
                        g.setColor(0xffffff);
                        g.drawRect(sprites[i].getX() - cameraX + sprites[i].getWidth() / 4 - 1, sprites[i].getY() - 6 - cameraY - 1, sprites[i].getWidth() / 2 + 1, 3);

                    }
                }
                debugStep = 20010;
                drawHud(g);
                debugStep = 20011;
                itemPanel.draw(g);
                g.setClip(0, 0, getWidth(), getHeight());
                // A level message opens in its own dialog, placed higher when the player has died,
                // and the scientist image is loaded once.
                if (levelMessage != "" && activeDialog == null) {
                    int yPosition = 52;
                    if (player.health <= 0)
                        yPosition = 26;
                    Font scrollFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    activeDialog = new TextScroller(levelMessage, 0, scrollFont.getHeight() * 2, 172, yPosition, 4, 4, scrollFont, 13056);
                    if (player.health <= 0)
                        TextScroller.advance(4);
                    if (scientistImage == null)
                        try {
                            scientistImage = ImageLoader.loadImage(assetPath + "studiosi" + ".png", JAmain.cacheit);
                        } catch (Exception e) {
                        }

                }
                if (activeDialog != null) {
                    boolean completed = activeDialog.render(g);               
                    // While the dialog shows, the first levelCleared thirds of the scientist image
                    // are drawn and the player is held idle.
                    if (scientistImage != null) {
                        g.setClip(5, 4, scientistImage.getWidth() / 3 * levelCleared, scientistImage.getHeight());
                        g.drawImage(scientistImage, 5, 4, 20);
                        Player.stepIndex = 0;
                        player.setIdle();
                    }
                    // Once the message has been read, the third level-ending win or a death
                    // returns to the title screen; any other message requests the next level.
                    if (completed) {
                        activeDialog = null;
                        if (levelMessage != "") {
                            if (levelCleared >= 3 || player.health<=0) {
                                releaseResources();
                                return;
                            }
                            pendingLevelDelta = 1;
                            levelMessage = "";
                            scientistImage = null;
                        }
                    }
                }
                // A queued message opens in its own dialog and is cleared when that dialog
                // finishes.
                if (message != "" && dialog == null) {
                    Font messageTextFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    dialog = new TextScroller(message, 0, messageTextFont.getHeight() * 2, 172, 52, 4, 2, messageTextFont, 13056);
                    TextScroller.advance(3);
                }
                if (dialog != null && dialog.render(g)) {
                    dialog = null;
                    message = "";
                }
                g.translate (-offsetX , -offsetY ) ; 
            }
        }
        catch (OutOfMemoryError e) {
            // Errors leave paint with the crash flag set, so the next frame shows the error along
            // with memory use.
            collectGarbage();
            memoryInfo = String.valueOf(runtime.totalMemory() - runtime.freeMemory());
            activeDialog = null;
            crashed = true;
           errorMessage = "OOM:" + e.toString() + "|" + memoryInfo;
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            
        } catch (Exception e) {
            collectGarbage();
            memoryInfo = String.valueOf(runtime.totalMemory() - runtime.freeMemory());
            activeDialog = null;
            crashed = true;
            errorMessage = "GAE::" + e.toString() + "|" + memoryInfo;
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            
        }
    }

    /**
     * Overrides GameCanvas.flushGraphics to request a repaint and wait for it, so paint runs and
     * finishes before the caller goes on. loadLevel relies on this to show progress.
     */
    public final void flushGraphics() {
        repaint();
        serviceRepaints();
    }

    /**
     * Frame loop: it repaints, yields until 1000 / frameRate ms have passed, then applies any
     * pending level change, so levels load on this thread between frames. When running is cleared,
     * it drops its references and ends the application.
     */
    public final void run() {
        while (running) {
            if (!shutdown) {
                frameStartTime = System.currentTimeMillis();
                Thread.yield();
                flushGraphics();
                while (System.currentTimeMillis() - frameStartTime < 1000 / frameRate)
                    Thread.yield();
                if (pendingLevelDelta != 0)
                    advanceLevel(pendingLevelDelta);
            }
        }
        sprites = null;
        backgroundLayer = null;
        mapLayer = null;
        layerManager = null;
        backBuffer = null;
        tileMap = null;
        statusBar = null;
        itemPanel = null;
        player = null;
        gameThread = null;
        collectGarbage();
        this.mainApp.notifyDestroyed();
    }
}
