/*
 * Drives one map object per instance: walking and flying enemies, bosses that shoot, moving
 * platforms, falling or looping hazards, and pickups, with the mode chosen by the `type` and
 * `moveType` fields. Each game tick calls update, which culls the object when it is far from the
 * view and then takes exactly one behaviour path for its `moveType` and `type`. That path changes
 * the player directly and picks animations through requestState. Requests only take effect once
 * the current frame sequence has finished, which the shared frame counter at the end of update
 * marks by setting animState to -1. A static Random and a static death-effect sprite are shared by
 * every instance.
 */
package unnamed;

import CyreNo.JAmain;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

public final class Enemy extends Sprite
{
  public boolean hidden;
  /**
   * One generator shared by all enemies; it is created on first init and reseeded from the clock
   * on every init.
   */
  private static Random random;
  /**
   * Three-frame effect sprite, loaded once and shared by all enemies. It is shown at random spots
   * over whichever enemy is playing its death sequence.
   */
  private static Sprite deathEffect;
  private LayerManager layers;
  /**
   * Index of the playing sequence in ANIMATIONS[type - 1]. A value of -1 means the last sequence
   * reached its final frame, and only then does requestState switch.
   */
  public int animState;
  /**
   * The state that was playing when a request was last refused; setState resets it to -1. The
   * landing shake check reads it to tell whether the enemy came down from a jump or a fall.
   */
  public int lastState;
  public boolean dead;
  /**
   * 0 selects the enemy AI and hit handling. 1 and 2 bounce vertically or horizontally, 3 is a
   * hazard, 4 sinks under the player, 5 is a triggerable object and 7 is a pickup.
   */
  public int moveType;
  private boolean drop;
  private int animSpeed;
  /**
   * Number of update calls per animation frame, 8 / animSpeed; at the default speed of 1 a frame
   * lasts 8 updates.
   */
  private int frameDelay;
  private int frameCounter;
  private TiledLayer map;
  private int posX;
  private int posY;
  public int hp;
  /**
   * Pixels moved down per update while falling; it grows by one each update up to a cap.
   */
  private int fallSpeed = 0;
  /**
   * Negative means left and positive means right. face mirrors the sprite for positive values, so
   * unmirrored art is used for the leftward direction.
   */
  private int direction = 0;
  public int speedX = 0;
  /**
   * A platform with `moveType` 1 starts moving 2 px upward per update until a tile or the map top
   * flips the sign.
   */
  public int speedY = -2;
  /**
   * Types 1 to 8 index the per-type tables below at type - 1. Pickups use type - 30 as their
   * effect number, and hazards use 70 to 73.
   */
  public int type = -1;
  private int blinkCount;
  private boolean blinking;
  /**
   * Attack origin recorded when a charge or shot starts. For `moveType` 4 it holds the resting
   * height the platform climbs back to.
   */
  public int startX;
  public int startY;
  private int targetX;
  private int targetY;
  private int mapRows;
  private int mapCols;
  public boolean staysHidden;
  public boolean frozen;
  public int targetIndex;
  public int spawnIndex;
  public int segment;
  public boolean pickedUp;
  /**
   * Later levels shave damage taken: each level past the first removes 1/27 of the hit, rounded
   * down.
   */
  private static int levelDivisor = 27;
  public SpriteGroup shots;
  private int shotHeight;
  /**
   * Vertical steps indexed by the current frame of the 10-frame jump sequences of types 7 and 8.
   * They sum to zero, so a full jump lands at its starting height.
   */
  private int[] jumpCurve = {-13, -8, -5, -2, 0, 0, 2, 5, 8, 13};
  private int viewWidth;
  private int viewHeight;
  private Player player;
  private int shakeStep = -2;
  private boolean triggered = false;
  /**
   * Vertical steps for the 7-frame hop of type 3, indexed by frame; they sum to +2, so each hop
   * ends 2 px lower before gravity and tile checks correct it.
   */
  private int[] hopCurve = {-4, -2, -1, 0, 1, 2, 6};
  /**
   * Idle drift of type 6, one entry per frame of its 14-frame idle sequence. The entries sum to
   * zero, so the boss returns to its height after each loop.
   */
  private int[] floatCurve = {-1, -3, -5, -10, -3, -1, 0, 0, 1, 3, 5, 10, 3, 1};
  /**
   * Idle wobble of type 2; both tables match its 12-frame idle sequence and each sums to zero,
   * tracing a closed loop.
   */
  private int[] bobY = {-1, -2, -4, -2, -1, 0, 1, 2, 4, 2, 1, 0};
  private int[] bobX = {-4, -2, -1, 0, 1, 2, 4, 2, 1, 0, -1, -2};
  private static final int[] SHOT_SEQUENCE = { 7, 8 };
  /**
   * Starting and maximum hp for types 1 to 8, indexed by type - 1.
   */
  private int[] baseHealth = { 15, 10, 25, 1, 15, 75, 100, 150 };
  /**
   * Only column 0 is read. It is the contact damage before the gem reduction in update.
   */
  private int[][] damageTable = { { 2, 0 }, { 4, 0 }, { 6, 0 }, {10, 0}, { 2, 0 }, { 10, 0}, { 12, 0 }, { 16, 0 } };
  /**
   * Shot frame sequences for types 6 to 8. Entries for types 1 to 5 are placeholders that init
   * never reads, because only types 6 to 8 create shots.
   */
  private int[][] shotSequences = { { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 9, 10, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11 }, { 9, 10, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11 }, { 12, 13, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14 } };
  private int[] shotHeights = { 0, 0, 0, 0, 0, 0, 30, 30 };
  /**
   * Score added to the player when an enemy of type 1 to 8 is killed.
   */
  private int[] scoreValues = { 100, 120, 200, 10, 150, 11000, 12500, 15000 };
  // frame sequences per enemy type and animation state
  private static final int[][][] ANIMATIONS = {
    { { 0 }, { 1, 0, 2, 0 }, { 0 }, { 0 }, { 0 }, { 4, 4, 4, 4, 4, 4, 4, 4, 4 }, { 0 }, { 2, 3 }, { 2, 3 }, { 4, 4 } },
    { { 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1 }, { 0, 1 }, { 0, 1 }, { 2 }, { 0, 1 }, { 2, 2, 2, 2, 2, 2 }, { 2 }, { 1, 1, 1, 1, 1, 1, 1, 1 }, { 1, 1, 1, 1, 1, 1, 1, 1 }, { 2 } },
    { { 1, 1, 1, 1, 1 }, { 0, 1 }, { 5, 2, 3, 4, 2, 3, 4 }, { 0 }, { 0 }, { 5, 5, 5, 5, 5, 5, 5, 5, 5 }, { 0 }, { 2, 3, 4 }, { 2, 3, 4 }, { 5 } },
    { { 0, 1, 2, 3 }, { 0, 1, 2, 3 }, { 0, 1, 2, 3 }, { 0, 1, 2, 3 }, { 0, 1, 2, 3 }, { 0, 1, 2, 3 }, { 0, 1, 2, 3 }, { 0, 1, 2, 3 }, { 0, 1, 2, 3 }, { 0, 1, 2, 3 } },
    { { 1 }, { 1, 0, 1, 2 }, { 0 }, { 0 }, { 0 }, { 6, 6, 6, 6, 6, 6, 6, 6, 6 }, { 0 }, { 3, 4, 5 }, { 3, 4, 5 }, { 6, 6 } },
    { { 0, 0, 1, 1, 0, 0, 1, 1, 0, 0, 1, 1, 0, 1}, {0, 0, 1, 1}, { 0 }, {0}, {0}, {2, 2, 2, 2, 2, 2, 2, 2, 2}, {0}, {2, 2, 2, 2, 2, 2, 2, 2, 2, 2}, {2, 2}, {2}},
    { { 0 }, { 1, 1, 2, 2 }, { 3, 4, 4, 4, 4, 4, 4, 4, 4, 4 }, {3}, {2, 2, 1, 1}, {5, 5, 5, 5, 5, 5, 5, 5}, {0}, {1}, {2}, {5}},
    { { 1 }, {0, 1, 2, 1}, { 4, 4, 4, 4, 4, 4, 4, 4, 4, 4 }, {0}, {1, 2, 1, 0, 1, 2, 1, 0}, {7, 7, 7, 7, 7, 7, 7, 7}, {0}, {4, 4, 3}, {5, 6}, {7}} };
  public int nameHash = -1;
  public EnemyListener listener;
  public int maxHp = 0;
  /**
   * Inset passed to the collision helpers for tile checks. The player test uses the negated value.
   */
  public int collisionOffset = 10;

  /**
   * Frames are cut by dividing the image width by frameCount, so a 96x32 strip with frameCount 3
   * gives 32x32 frames. The reference pixel is the frame centre. The collision box is the middle
   * half of the frame, so a 32x32 frame collides only in the 16x16 square at (8,8). Construction
   * then runs init, so `type` must already suit the tables init reads.
   */
  public Enemy( String imagePath, Image img, int frameCount, int[] frames, TiledLayer tiles, int cols, int rows, LayerManager lm, int spriteType ) {
    super( img, img.getWidth() / frameCount, img.getHeight() );

    super.defineReferencePixel( getWidth() / 2, getHeight() / 2 );

    super.defineCollisionRectangle( super.getWidth() / 4, super.getHeight() / 4, super.getWidth() / 2, super.getHeight() / 2 );

    nameHash = imagePath.hashCode();

    map = tiles;

    mapCols = cols;

    mapRows = rows;

    layers = lm;

    type = spriteType;

    super.setFrameSequence( frames );

    init();
  }

  /**
   * Reuses an existing instance for a new object. A null image keeps the current image, frame
   * size, reference pixel and collision box; every other field is reset as in the constructor,
   * followed by init.
   */
  public final void reset( String imagePath, Image img, int frameCount, int[] frames, TiledLayer tiles, int cols, int rows, LayerManager lm, int spriteType ) {
    if( img != null ) {
      super.setImage( img, img.getWidth() / frameCount, img.getHeight() );

      super.defineReferencePixel( getWidth() / 2, getHeight() / 2 );

      super.defineCollisionRectangle( super.getWidth() / 4, super.getHeight() / 4, super.getWidth() / 2, super.getHeight() / 2 );
    }

    nameHash = imagePath.hashCode();

    map = tiles;

    layers = lm;

    mapCols = cols;

    mapRows = rows;

    type = spriteType;

    super.setFrameSequence( frames );

    init();
  }

  /**
   * Clears all runtime state so a reused instance starts fresh, then sets hp from the type. Types
   * below 20 read baseHealth and ANIMATIONS at type - 1, so only types 1 to 8 are valid there;
   * types from 20 up get 1 hp and keep the frame sequence passed in.
   */
  private void init() {
    setHidden( false );

    frozen = false;

    drop = false;

    animState = 0;

    lastState = 0;

    animSpeed = 1;

    frameDelay = 8 / animSpeed;

    frameCounter = 0;

    fallSpeed = 0;

    dead = false;

    if( random == null ) {
      random = new Random();
    }

    random.setSeed( System.currentTimeMillis() );

    moveType = 0;

    targetIndex = -1;

    spawnIndex = -1;

    segment = -1;

    startX = 0;

    startY = 0;

    targetX = 0;

    targetY = 0;

    triggered = false;

    direction = -1;

    // Starts every enemy facing left with unmirrored art.
    face( direction );

    if( deathEffect == null ) {
      Image effectImage = ImageLoader.loadImage( "/CyreNo/res/gfx/176/mn.png", JAmain.cacheit );

      deathEffect = new Sprite( effectImage, effectImage.getWidth() / 3, effectImage.getHeight() );

      deathEffect.setVisible( false );
    }

    staysHidden = false;

    direction = -1;

    // types 6 to 8 can shoot
    if( type > 5 && type <= 8 ) {
      createShots( "/CyreNo/res/gfx/176/a.png", 15 );

      // The shot group gets this type's sequence under index 9 and then plays SHOT_SEQUENCE.
      defineShotSequence( 9, shotSequences[ type - 1 ] );

      shots.setAnimation( SHOT_SEQUENCE, 1 );

      shotHeight = shotHeights[ type - 1 ];
    }

    if( type < 20 ) {
      setState( 0 );

      hp = baseHealth[ type - 1 ];

      maxHp = hp;

      return;
    }

    hp = 1;
  }

  /**
   * Builds the shot group from an image file and sequence length.
   */
  private void createShots( String filename, int sequencelength ) {
    shots = new SpriteGroup( filename, sequencelength );
  }

  private void defineShotSequence( int seqinds, int[] initialsequence ) {
    shots.setLevelFrames( seqinds, initialsequence );
  }

  /**
   * The shot starts at the enemy's top-left, moved half a width right when firing rightward and
   * `dist` pixels down. Nothing is launched while `drop` is set; otherwise the spawn result is
   * returned.
   */
  private boolean launchShot( int xdirection, int ydirection, LayerManager ml, int dist ) {
    int x = getX();
    int y = getY();

    if( xdirection > 0 ) {
      x += getWidth() / 2;
    }
    if( !drop ) {
      if( shots.spawn( x, y + dist, xdirection, ydirection, ml ) ) {
        return true;
      }
    }

    return false;
  }

  /**
   * Adds the shared effect sprite to this enemy's layer manager at index 1.
   */
  public final void insertEffect() {
    layers.insert( deathEffect, 1 );
  }

  /**
   * Reduces the hit by (currentLevel - 1) * damagevalue / 27. At level 4 a 10-point hit becomes 10
   * - 30 / 27 = 9. Death handling only applies when `moveType` is 0: the listener is told, the
   * death sequence starts, and the score is added if update has already stored a player. The dead
   * flag itself is set later, when the death sequence finishes.
   */
  public final void takeDamage( int damagevalue ) {
    int sublevelvalue = ( HellsBellsCanvas.currentLevel - 1 ) * damagevalue / levelDivisor;

    hp -= damagevalue - sublevelvalue;

    if( hp <= 0 && moveType == 0 ) {
      if( listener != null ) {
        listener.onKilled();
      }

      setState( 5 );

      if( player != null ) {
        player.tick();
        player.score = player.score + scoreValues[ type - 1 ];
      }
    }
  }

  /**
   * Zero is ignored to avoid dividing by it. Speeds above 8 make 8 / a zero, so the speed is
   * clamped to 8 with one update per frame; for example a = 16 gives animSpeed 8 and frameDelay 1.
   */
  public final void setAnimSpeed( int a ) {
    if( a == 0 ) {
      return;
    }

    animSpeed = a;

    frameDelay = 8 / animSpeed;
    if( frameDelay == 0 ) {
      animSpeed = 8;
      frameDelay = 1;
    }
  }

  /**
   * Moves relative to the current position and clamps the sprite inside the map, whose size is the
   * column or row count times the cell size. With 40 columns of 16 px and a 32 px wide sprite, x
   * is held between 0 and 608.
   */
  private void moveBy( int xvalue, int yvalue ) {
    posX = super.getX();

    posY = super.getY();

    posX += xvalue;

    posY += yvalue;

    if( posX < 0 ) {
      posX = 0;
    }

    if( ( posX + super.getWidth() ) >= ( mapCols * map.getCellWidth() ) ) {
      posX = ( mapCols * map.getCellWidth() ) - super.getWidth();
    }

    if( posY < 0 ) {
      posY = 0;
    }

    if( ( posY + super.getHeight() ) >= ( mapRows * map.getCellHeight() ) ) {
      posY = ( mapRows * map.getCellHeight() ) - super.getHeight();
    }

    super.setPosition( posX, posY );
  }

  // switches only when the current animation has finished, otherwise remembers the current state
  private void requestState( int animationtype ) {
    if( animState == -1 ) {
      animState = animationtype;

      // Entering the fall state from another state restarts gravity at 1 px; falling repeatedly
      // keeps the current speed.
      if( animationtype == 3 && lastState != 3 ) {
        fallSpeed = 1;
      }

      super.setFrameSequence( ANIMATIONS[ type - 1 ][ animationtype ] );

      frameCounter = 0;

      return;
    }

    // A refused request leaves the animation alone and only records what is playing.
    lastState = animState;
  }

  /**
   * Switches immediately, regardless of whether the current sequence has finished, and restarts
   * frame timing.
   */
  public final void setState( int seqtype ) {
    lastState = -1;

    frameCounter = 0;

    animState = seqtype;

    super.setFrameSequence( ANIMATIONS[ type - 1 ][ seqtype ] );
  }

  private boolean isJumping() {
    if( animState == 2 ) {
      return true;
    }

    return false;
  }

  private boolean isFalling() {
    if( animState == 3 ) {
      return true;
    }

    return false;
  }

  /**
   * Applies the pickup whose effect number is type - 30. The listener is notified before the
   * switch. Effect numbers without a case leave the item in place and return false. A collected
   * item is hidden, and the caller then marks it dead.
   */
  private boolean applyEffect( Player p ) {
    int effecttype = type - 30;

    if( listener != null ) {
      if( effecttype != 14 ) {
        listener.onPickup();

      }else {
        listener.onSpecialPickup();
      }
    }

    pickedUp = false;

    switch( effecttype ) {
      case 0:
        p.setPoints( p.points + 3 );
        pickedUp = true;
        break;
      case 4:
        p.keys++;
        pickedUp = true;
        break;
      case 5:
        p.setPoints( p.points + 5 );
        pickedUp = true;
        break;
      case 7:
        p.springJump = true;
        pickedUp = true;
        break;
      case 8:
        p.setPoints( p.points + 1 );
        pickedUp = true;
        break;
      case 9:
        p.setTokens( p.tokens + 1 );
        pickedUp = true;
        break;
      case 10:
        // The remainder lies in -5..5, so the heal is 1 to 6 points.
        int amount = Math.abs( random.nextInt() % 6 ) + 1;

        p.setHealth( p.health + amount );

        pickedUp = true;

        break;
      case 12:
        p.setHealth( p.health - 3 );
        pickedUp = true;
        break;
      case 14:
        p.bells++;
        pickedUp = true;
        HellsBellsCanvas.bellRung = true;
        break;
      default:
        break;
    }

    if( pickedUp ) {
      super.setVisible( false );

      return true;
    }

    return false;
  }

  /**
   * Positive directions mirror the art; zero and negative use it unmirrored.
   */
  private void face( int dir ) {
    if( dir > 0 ) {
      super.setTransform( Sprite.TRANS_MIRROR );

    }else {
      super.setTransform( Sprite.TRANS_NONE );
    }

    direction = dir;
  }

  /**
   * Runs one tick for this object and returns -128 when it is culled, otherwise 0. Each `moveType`
   * branch returns early, so only `moveType` 0 reaches the shared frame timing, gravity, tile
   * checks and blinking at the end. The player is stored for takeDamage, which needs it to award
   * score.
   */
  public final byte update( Graphics g, int cameraX, int cameraY, int vw, int vh, Player p ) {
    int ux = super.getX();

    int uy = super.getY();

    player = p;

    viewWidth = vw;

    viewHeight = vh;

    // Objects more than three cells outside the view on either side are culled. With 16 px cells,
    // marginX is 48, and because the margin is added to both sides an object is dropped once it is
    // more than 96 px left of cameraX.
    int marginX = ( map.getCellWidth() * 3 );
    int marginY = ( map.getCellHeight() * 3 );

    // Objects that move horizontally or vertically get a wider margin on their axis, so they keep
    // moving while off screen.
    if( moveType == 2 ) {
      marginX = ( vw + vw );

    }else if( moveType == 1 ) {
      marginY = ( vh + vh );
    }

    // Types 6 to 8 are never culled, so they keep acting while out of view.
    if( type != 6 && type != 7 && type != 8 ) {
      if( !staysHidden ) {
        super.setVisible( true );
      }

      if( ( ux + marginX ) < ( cameraX - marginX ) || ( ux > ( cameraX + vw + marginX ) ) ) {
        super.setVisible( false );

        return -128;
      }

      if( ( uy + marginY ) < ( cameraY - marginY ) || ( uy > ( cameraY + vh + marginY ) ) ) {
        super.setVisible( false );

        return -128;
      }
    }

    // pickup item
    if( moveType == 7 ) {
      // Collection compares the item's centre with the player's bottom centre: within 8 px
      // horizontally and 10 px vertically.
      int plx = p.getX() + ( p.getWidth() >> 1 );
      int ply = p.getY() + p.getHeight();
      int ux_cur = ux + ( super.getWidth() >> 1 );
      int uy_cur = uy + ( super.getHeight() >> 1 );

      if( Math.abs( ux_cur - plx ) <= 8 && Math.abs( uy_cur - ply ) <= 10 && applyEffect( p ) ) {
        hp = 0;

        dead = true;

        return 0;
      }

      super.nextFrame();

      int effectType = type - 30;
      // Only these effect numbers fall under gravity; the other pickups stay where they are
      // placed.
      if( effectType == 0 || effectType == 4 || effectType == 5 || effectType == 8 || effectType == 10 ) {
        int tiles = Collision.checkTiles( map, this, collisionOffset, true );

        if( ( tiles & 4 ) == 0 ) {
          move( 0, fallSpeed );

          Collision.checkTiles( map, this, collisionOffset, true );

          fallSpeed++;

          // Capping the step below one cell height keeps each drop shorter than a tile. With 16 px
          // cells the cap is 14 px.
          if( fallSpeed > ( map.getCellHeight() - 2 ) ) {
            fallSpeed = map.getCellHeight() - 2;
          }
        }else {
          fallSpeed = 0;
        }
      }

      return 0;
    }

    if( moveType == 5 ) {
      int plx = p.getX() + ( p.getWidth() >> 1 );
      int ply = p.getY() + ( p.getHeight() >> 1 );
      int ux_cur = ux + ( super.getWidth() >> 1 );
      int uy_cur = uy + ( super.getHeight() >> 1 );

      // When the player's centre is within 8 px horizontally and 20 px vertically of a live
      // object, the player is told about it through pendingAction and Player.doorIndex. The object
      // shows frame 1 and stops hiding only while the player is in state 10 on its last two
      // frames; otherwise it shows frame 0.
      if( Math.abs( ux_cur - plx ) <= 8 && Math.abs( uy_cur - ply ) <= 20 && hp > 0 ) {
        p.pendingAction = type;

        Player.doorIndex = targetIndex;

        if( ( p.state == 10 ) && ( p.getFrame() >= p.getFrameSequenceLength() - 2 ) ) {
          staysHidden = false;

          super.setFrame( 1 );

        }else {
          super.setFrame( 0 );
        }

      }else if( hp <= 0 ) {
        super.setFrame( 2 );
      }

      if( staysHidden ) {
        super.setVisible( false );
      }

      return 0;
    }

    // While the player is in state 10, every object below this point stops for the tick.
    if( p.state == 10 ) {
      return 0;
    }

    boolean touching = false;

    if( moveType > 0 ) {
      // Platforms ignore a jumping player, so the player can leave them.
      if( moveType == 2 || moveType == 1 || moveType == 4 ) {
        if( !p.isJumping() ) {
          touching = Collision.collidesWithOffset( this, p, -collisionOffset );
        }

      }else if( moveType == 3 ) {
        touching = Collision.collides( this, p, true );
      }

      if( touching && moveType != 3 ) {
        p.blocked = true;
      }

      // Any `moveType` other than 3 and 4 moves by its speed and carries a touching player the
      // same distance, which keeps the player on board.
      if( moveType != 3 && moveType != 4 ) {
        moveBy( speedX, speedY );

        if( touching ) {
          p.move( speedX, speedY );
        }

        int tiles = Collision.checkTiles( map, this, 0, false );

        // Vertical movers reverse on tile bits 1 or 4 or at the map top. Horizontal movers reverse
        // on bits 2 or 8.
        if( ( ( ( tiles & 1 ) > 0 ) || ( ( tiles & 4 ) > 0 ) || ( super.getY() <= 0 ) ) && moveType == 1 ) {
          speedY = -speedY;
        }

        if( ( ( ( tiles & 2 ) > 0 ) || ( ( tiles & 8 ) > 0 ) ) && moveType == 2 ) {
          speedX = -speedX;
        }

      }else if( moveType == 4 ) {
        // Sinks 3 px per tick under the player and climbs back 1 px per tick until it reaches
        // startY.
        if( touching ) {
          moveBy( 0, 3 );

          p.move( 0, 3 );

        }else if( uy > startY ) {
          moveBy( 0, -1 );
        }

      }else if( moveType == 3 ) {
        int plx = p.getX() + ( p.getWidth() >> 1 );
        int ply = p.getY() + ( p.getHeight() >> 1 );
        int ux_cur = ux + ( super.getWidth() >> 1 );
        int uy_cur = uy + ( super.getHeight() >> 1 );

        if( type == 72 ) {
          if( !triggered ) {
            super.setFrame( 1 );
          }

          // While the player is within 50 px horizontally, the object shakes by alternating 2 px
          // steps before it drops.
          if( Math.abs( ux_cur - plx ) <= 50 && ( hp > 0 ) && !triggered ) {
            moveBy( shakeStep, 0 );

            shakeStep = -shakeStep;
          }

          if( Math.abs( ux_cur - plx ) <= ( super.getWidth() / 2 ) ) {
            triggered = true;
          }

          // Once triggered it falls 10 px per tick and is destroyed when the tile check reports
          // bit 4.
          if( triggered ) {
            super.setFrame( 0 );

            int tiles = Collision.checkTiles( map, this, collisionOffset, true );

            if( ( tiles & 4 ) > 0 ) {
              hp = 0;

              dead = true;

            }else {
              moveBy( 0, 10 );
            }
          }

          // Contact within a quarter of the width and half of the height hurts the player. Damage
          // is 10 - 20 * gems / 200: 35 gems give 10 - 3 = 7.
          if( Math.abs( ux_cur - plx ) <= ( super.getWidth() / 4 ) && Math.abs( uy_cur - ply ) <= ( super.getHeight() / 2 ) && !p.invulnerable ) {
            hp = 0;

            dead = true;

            int damage = 10 - ( ( 20 * p.gems ) / 200 );

            p.changeState( 9 );

            p.damage( damage );
          }
        }

        if( type == 73 ) {
          // Triggers when the player is within half a view width, and locks its facing toward the
          // player at that moment.
          if( ( Math.abs( ux_cur - plx ) <= ( vw / 2 ) ) && !triggered ) {
            if( ux_cur > plx ) {
              direction = -1;

              super.setTransform( Sprite.TRANS_NONE );

            }else {
              direction = 1;

              super.setTransform( Sprite.TRANS_MIRROR );
            }

            triggered = true;
          }

          if( triggered ) {
            int tiles = Collision.checkTiles( map, this, collisionOffset, true );

            if( ( tiles & 4 ) > 0 ) {
              if( super.getFrame() == ( super.getFrameSequenceLength() - 1 ) ) {
                hp = 0;

                dead = true;

              }else {
                super.nextFrame();
              }

            }else {
              // Moves 4 px in the locked direction and 8 px down per tick. On ground it plays its
              // sequence to the last frame and then dies.
              moveBy( -4 * -( direction ), 8 );
            }
          }

          if( Math.abs( ux_cur - plx ) <= ( super.getWidth() / 4 ) && Math.abs( uy_cur - ply ) <= ( super.getHeight() / 2 ) && !p.invulnerable ) {
            hp = 0;

            dead = true;

            int damage = 10 - ( ( 20 * p.gems ) / 200 );

            p.changeState( 9 );

            p.damage( damage );
          }
        }

        if( type == 70 || type == 71 ) {
          if( touching ) {
            // State 9 is the state the player is put in when hit, so a player already in it takes
            // no further damage from this hazard.
            if( p.state != 9 ) {
              if( !p.invulnerable ) {
                int damage = 10 - ( ( 20 * p.gems ) / 200 );

                p.changeState( 9 );

                p.damage( damage );
              }
            }
          }

          // These hazards loop their own animation, because this branch returns before the shared
          // frame step.
          if( frameCounter >= frameDelay ) {
            frameCounter = 0;

            if( super.getFrame() >= ( super.getFrameSequenceLength() - 1 ) ) {
              super.setFrame( 0 );
            }else {
              super.nextFrame();
            }

          }else {
            frameCounter++;
          }
        }
      }

      return 0;
    }

    if( !p.invulnerable ) {
      touching = Collision.collides( this, p, false );
    }

    if( touching ) {
      p.blocked = true;
    }

    // Falling speeds up by 1 px per tick, up to 18 px.
    if( animState == 3 ) {
      moveBy( 0, fallSpeed );

      fallSpeed++;

      if( fallSpeed > 18 ) {
        fallSpeed = 18;
      }
    }

    if( animState != 9 && animState != 5 && !p.dying ) {
      int plx = ( p.getX() + ( p.getWidth() >> 1 ) );
      int ply = ( p.getY() + ( p.getHeight() >> 1 ) );
      int ux_cur = ux + ( super.getWidth() >> 1 );
      int uy_cur = uy + ( super.getHeight() >> 1 );
      // One roll in 0..9 per tick, shared by every decision below.
      byte roll = (byte) Math.abs( random.nextInt() % 10 );

      // hit by the player's attack or touched by the player
      if( ( ( ( p.facing < 0 ) && ( plx > ux_cur ) ) || ( ( p.facing > 0 ) && ( plx < ux_cur ) ) ) && ( ( animState != 2 ) && ( animState != 7 ) && ( Math.abs( ux_cur - plx ) <= ( ( p.getWidth() >> 1 ) + ( super.getWidth() >> 1 ) + ( p.getWidth() >> 2 ) ) ) && ( p.state == 7 ) && ( p.getFrame() == p.getFrameSequenceLength() - 1 ) && ( Math.abs( uy_cur - ply ) <= ( super.getHeight() >> 1 ) ) || touching && animState != 2 ) && ( animState != 9 ) ) {
        // Registers a hit when the player faces the enemy from close range on the last frame of
        // player state 7, or when the player touches it. Reach is half the player width plus half
        // the enemy width plus a quarter of the player width, so a 24 px player and a 32 px enemy
        // give 34 px. Enemies that are jumping, attacking or already staggered are skipped. Eight
        // rolls in ten stagger the enemy.
        if( ( roll != 4 ) && ( roll != 6 ) ) {
          setState( 9 );
        }

        if( touching ) {
          takeDamage( 1 );

        }else if( !touching ) {
          // Strike damage grows with coins. With attackPower 5 and 50 coins it is 5 + 5 * 6 * 50 /
          // 150 = 15, before the level reduction in takeDamage.
          takeDamage( p.attackPower + p.attackPower * 6 * p.coins / 150 );
        }
      }

      if( type == 1 || type == 5 ) {
        // Setting animState to -1 first forces attack() to switch at once. This happens on roll 7
        // when the player is within both widths, level within 10 px, and in front.
        if( ( Math.abs( ux_cur - plx ) < ( p.getWidth() + super.getWidth() ) ) && ( Math.abs( uy_cur - ply ) < 10 ) && ( roll == 7 ) && ( animState != 7 ) && ( ( ( ux_cur > plx ) && ( direction < 0 ) ) || ( ( ux_cur < plx ) && ( direction > 0 ) ) ) ) {
          animState = -1;

          attack();
        }

        if( ( Math.abs( ux_cur - plx ) < ( p.getWidth() >> 1 ) + ( ( super.getWidth() >> 1 ) ) ) && ( Math.abs( uy_cur - ply ) < 10 ) && ( animState == 7 ) ) {
          if( p.state != 9 ) {
            if( !p.invulnerable ) {
              // Gems scale contact damage by (1 - gems / 100), rounded down. For a type 1 enemy
              // with base 2 and 50 gems the damage is 2 - 1 = 1.
              int damage = damageTable[ type - 1 ][ 0 ] - ( ( damageTable[ type - 1 ][ 0 ] * 2 * p.gems ) / 200 );

              p.changeState( 9 );

              p.damage( damage );
            }
          }

        }else if( roll == 4 ) {
          idle();

        }else if( ( roll == 1 ) && ( animState == -1 ) ) {
          direction = -direction;

        }else if( ( Math.abs( ux_cur - plx ) < ( p.getWidth() >> 1 ) + ( ( super.getWidth() >> 1 ) ) ) && ( Math.abs( uy_cur - ply ) < 10 ) && ( ( ( ux_cur > plx ) && ( direction < 0 ) ) || ( ( ux_cur < plx ) && ( direction > 0 ) ) ) ) {
          idle();

        }else if( direction > 0 ) {
          walkRight();

        }else {
          walkLeft();
        }

        if( animState == 7 ) {
          face( plx - ux_cur );

          // During an attack the enemy closes an eighth of the horizontal gap each tick: a 40 px
          // gap gives a 5 px step.
          moveBy( -( ( ux_cur - plx ) >> 3 ), 0 );
        }
      }

      if( type == 2 ) {
        if( animState != 7 ) {
          if( ux_cur > plx ) {
            direction = -1;

            super.setTransform( Sprite.TRANS_NONE );

          }else {
            direction = 1;

            super.setTransform( Sprite.TRANS_MIRROR );
          }
        }

        // Starts a dive on four rolls in ten when not touching the player, recording its own
        // centre and the player's centre as the endpoints.
        if( ( roll == 7 || roll == 4 || roll == 1 || roll == 9 ) && ( animState != 7 ) && !touching ) {
          attack();

          startX = ux_cur;

          startY = uy_cur;

          targetX = plx;

          targetY = ply;
        }

        if( animState == 7 && Math.abs( ux_cur - plx ) < ( p.getWidth() >> 1 ) + ( ( super.getWidth() >> 1 ) ) && ( ply > uy ) && ( ply < ( uy + super.getHeight() ) ) && !p.invulnerable ) {
          int damage = damageTable[ type - 1 ][ 0 ] - ( ( damageTable[ type - 1 ][ 0 ] * 2 * p.gems ) / 200 );

          p.changeState( 9 );

          p.damage( damage );
        }

        if( animState == 7 ) {
          face( plx - ux_cur );

          // A dive closes an eighth of the distance to the target each tick. Against an
          // invulnerable player it backs toward the start at a sixteenth instead.
          int dx = ( ux_cur - targetX ) >> 3;
          int dy = ( uy_cur - targetY ) >> 3;

          if( p.invulnerable || animState == 9 ) {
            dx = ( ux_cur - startX ) >> 4;

            dy = ( uy_cur - startY ) >> 4;
          }

          moveBy( -dx, -dy );

        }else if( animState != 9 ) {
          idle();
        }

        if( animState == 0 ) {
          // Indexing by frame works because the idle sequence and both wobble tables have 12
          // entries. Touching the player pushes the enemy down 3 px instead of wobbling.
          int dy = bobY[ super.getFrame() ];

          int dx = bobX[ super.getFrame() ];

          if( touching ) {
            dy = 3;
          }

          moveBy( dx, dy );
        }
      }

      if( type == 3 ) {
        if( ( animState != 2 ) && ( animState != 3 ) ) {
          // The ground check is skipped while jumping or falling, so mid-air hops are not
          // interrupted.
          if( ( Math.abs( ux_cur - plx ) < ( p.getWidth() + super.getWidth() ) ) && ( Math.abs( uy_cur - ply ) < 10 ) && ( roll == 7 ) && ( animState != 7 ) && ( ( ( ux_cur > plx ) && ( direction < 0 ) ) || ( ( ux_cur < plx ) && ( direction > 0 ) ) ) ) {
            animState = -1;

            attack();
          }

          if( ( Math.abs( ux_cur - plx ) < p.getWidth() / 4 + super.getWidth() / 2 ) && ( Math.abs( uy_cur - ply ) < 20 ) && ( ( ( ux_cur > plx ) && ( direction < 0 ) ) || ( ( ux_cur < plx ) && ( direction > 0 ) ) ) ) {
            if( p.state != 9 ) {
              if( !p.invulnerable ) {
                int damage = damageTable[ type - 1 ][ 0 ] - ( ( damageTable[ type - 1 ][ 0 ] * 2 * p.gems ) / 200 );

                p.changeState( 9 );

                p.damage( damage );
              }
            }

          }else if( roll == 9 ) {
            jump();

          }else if( roll == 4 ) {
            idle();

          }else if( ( roll == 1 ) && ( animState == -1 ) ) {
            direction = -direction;

          }else if( ( animState == -1 ) || ( animState == 1 ) ) {
            if( direction > 0 ) {
              walkRight();

            }else {
              walkLeft();
            }
          }
        }

        // Lunges 4 px per tick toward its direction while attacking.
        if( animState == 7 ) {
          int dx = -4;

          if( direction > 0 ) {
            dx = 4;
          }

          moveBy( dx, 0 );

          face( plx - ux_cur );
        }

        if( animState == 2 ) {
          int dx = -5;

          int dy = hopCurve[ super.getFrame() ];

          if( direction > 0 ) {
            dx = 5;
          }

          moveBy( dx, dy );
        }
      }

      if( type == 4 ) {
        // The direction toward the player is chosen once; after that the enemy walks without
        // turning except at walls.
        if( !triggered ) {
          triggered = true;

          if( ux_cur > plx ) {
            direction = -1;

            super.setTransform( Sprite.TRANS_NONE );

          }else {
            direction = 1;

            super.setTransform( Sprite.TRANS_MIRROR );
          }
        }

        // Contact from the front hurts the player and also destroys this enemy.
        if( ( Math.abs( ux_cur - plx ) < ( p.getWidth() >> 1 ) + ( ( super.getWidth() >> 1 ) ) ) && ( ply > uy ) && ( ply < ( uy + super.getHeight() ) ) && !p.invulnerable && ( ( ( ux_cur > plx ) && ( direction < 0 ) ) || ( ( ux_cur < plx ) && ( direction > 0 ) ) ) ) {
          int damage = damageTable[ type - 1 ][ 0 ] - ( ( damageTable[ type - 1 ][ 0 ] * 2 * p.gems ) / 200 );

          p.changeState( 9 );

          p.damage( damage );

          hp = 0;

          dead = true;
        }

        if( direction > 0 ) {
          walkRight();

        }else {
          walkLeft();
        }
      }

      if( type == 6 ) {
        // Boss decisions use a roll in 0..49: 27 charges anywhere, 44 charges only from distance,
        // and 37 or 22 fire an aimed shot.
        byte bossRoll = (byte) Math.abs( random.nextInt() % 50 );

        if( ux_cur > plx ) {
          super.setTransform( Sprite.TRANS_NONE );

        }else {
          super.setTransform( Sprite.TRANS_MIRROR );
        }

        if( ( ( bossRoll == 27 ) && ( animState != 7 ) && ( animState != 8 ) && ( animState != 9 ) ) || ( ( Math.abs( ux_cur - plx ) >= ( p.getWidth() + super.getWidth() ) ) && ( bossRoll == 44 ) && ( animState != 7 ) && ( animState != 8 ) && ( animState != 9 ) ) ) {
          startX = super.getX();

          startY = super.getY();

          targetX = p.getX();

          targetY = p.getY();

          animState = -1;

          // When charging leftward, the target moves to the player's right edge.
          if( startX > targetX ) {
            targetX += p.getWidth();
          }

          attack();

        }else if( ( animState != 7 ) && ( animState != 8 ) && ( Math.abs( ux_cur - plx ) >= p.getWidth() / 2 + super.getWidth() / 2 ) && ( ( bossRoll == 37 ) || ( bossRoll == 22 ) ) && ( ( ( ux_cur > plx ) && ( direction < 0 ) ) || ( ( ux_cur < plx ) && ( direction > 0 ) ) ) ) {
          startX = super.getX();

          startY = super.getY();

          targetX = p.getX();

          targetY = ply;

          animState = -1;

          fire();

        }else if( ( animState == -1 ) || ( animState == 0 ) ) {
          idle();
        }

        if( Math.abs( ux_cur - plx ) < ( p.getWidth() >> 1 ) + ( ( super.getWidth() >> 1 ) ) && ( ply > uy ) && ( ply < ( uy + super.getHeight() ) ) && !p.invulnerable ) {
          int damage = damageTable[ type - 1 ][ 0 ] - ( ( damageTable[ type - 1 ][ 0 ] * 2 * p.gems ) / 200 );

          p.changeState( 9 );

          p.damage( damage );
        }

        if( animState == 7 ) {
          face( plx - ux_cur );

          // Charges close a sixteenth of the gap per tick. Against an invulnerable player the
          // horizontal step is reversed, so the boss backs off.
          int dx = ( ux_cur - targetX ) >> 4;
          int dy = ( uy_cur - targetY ) >> 4;

          if( p.invulnerable ) {
            moveBy( dx, -dy );

          }else {
            moveBy( -dx, -dy );
          }
        }

        if( animState == 0 ) {
          int dy = floatCurve[ super.getFrame() ];

          moveBy( 0, dy );
        }
      }

      if( type == 7 ) {
        // Decisions use a roll in 0..29: 7 is melee or retreat, 6 or 3 is a shot from range, 9 is
        // a jump, and above 10 is idle.
        byte bossRoll = (byte) Math.abs( random.nextInt() % 30 );

        if( ( animState == 7 ) && ( Math.abs( ux_cur - plx ) < ( p.getWidth() >> 1 ) + ( ( super.getWidth() >> 1 ) ) ) && ( ply > uy ) && ( ply < ( uy + super.getHeight() ) ) && !p.invulnerable && ( ( ( ux_cur > plx ) && ( direction < 0 ) ) || ( ( ux_cur < plx ) && ( direction > 0 ) ) ) ) {
          int damage = damageTable[ type - 1 ][ 0 ] - ( ( damageTable[ type - 1 ][ 0 ] * 2 * p.gems ) / 200 );

          p.changeState( 9 );

          p.damage( damage );
        }

        if( ( animState == 2 ) && ( Math.abs( ux_cur - plx ) < ( p.getWidth() >> 1 ) + ( ( super.getWidth() >> 1 ) ) ) && ( ply > uy ) && ( ply < ( uy + super.getHeight() ) ) && !p.invulnerable ) {
          int damage = damageTable[ type - 1 ][ 0 ] - ( ( damageTable[ type - 1 ][ 0 ] * 2 * p.gems ) / 200 );

          p.changeState( 9 );

          p.damage( damage );
        }

        if( animState != 7 && animState != 2 ) {
          if( ux_cur > plx ) {
            direction = -1;

            super.setTransform( Sprite.TRANS_NONE );

          }else {
            direction = 1;

            super.setTransform( Sprite.TRANS_MIRROR );
          }
        }

        if( animState != 9 && animState != 2 && animState != 7 && animState != 8 && animState != 4 ) {
          if( ( Math.abs( ux_cur - plx ) < p.getWidth() / 2 + super.getWidth() / 2 ) && ( Math.abs( uy_cur - ply ) < 20 ) && ( bossRoll == 7 ) && ( ( ( ux_cur > plx ) && ( direction < 0 ) ) || ( ( ux_cur < plx ) && ( direction > 0 ) ) ) ) {
            animState = -1;

            attack();
          }

          if( ( Math.abs( ux_cur - plx ) >= p.getWidth() / 2 + super.getWidth() / 2 ) && ( ( bossRoll == 6 ) || ( bossRoll == 3 ) ) && ( ( ( ux_cur > plx ) && ( direction < 0 ) ) || ( ( ux_cur < plx ) && ( direction > 0 ) ) ) ) {
            animState = -1;

            shoot();

            // Shot height is randomised per shot: with a 60 px tall boss it lies in 0..29 px below
            // the top.
            shotHeight = Math.abs( random.nextInt() % 30 ) + super.getHeight() / 4 - 15;

          }else if( ( animState != 3 ) && ( bossRoll == 7 ) ) {
            retreat();

          }else if( ( animState != 3 ) && ( bossRoll == 9 ) ) {
            jump();

          }else if( ( animState != 3 ) && ( animState != 1 ) && ( bossRoll > 10 ) ) {
            idle();
          }
        }

        // Closes in 3 px per tick while walking or between animations, and stops once the two
        // sprites' half widths meet.
        if( ( ( animState == 1 ) || ( animState == -1 ) ) && ( Math.abs( ux_cur - plx ) > p.getWidth() / 2 + super.getWidth() / 2 ) ) {
          if( ux_cur < plx ) {
            stepRight();

          }else {
            stepLeft();
          }
        }

        // Retreat moves 2 px per tick away from the side it faces.
        if( animState == 4 ) {
          if( direction < 0 ) {
            moveBy( 2, 0 );
          }else {
            moveBy( -2, 0 );
          }
        }

        if( animState == 2 ) {
          // Jumps cover 10 px per tick horizontally, or 5 px when already near the player, with
          // height from jumpCurve.
          int dx = -10;

          if( Math.abs( ux_cur - plx ) <= p.getWidth() / 2 + super.getWidth() / 2 ) {
            dx = -5;
          }

          int dy = jumpCurve[ super.getFrame() ];

          if( direction > 0 ) {
            dx = -dx;
          }

          moveBy( dx, dy );
        }
      }

      if( type == 8 ) {
        // Works like type 7, except the decision block also runs while staggered, jumps are 8 or 4
        // px, jumping causes no contact damage, and the shot height comes only from init.
        byte bossRoll = (byte) Math.abs( random.nextInt() % 30 );

        if( ( animState == 7 ) && ( Math.abs( ux_cur - plx ) < ( p.getWidth() >> 1 ) + ( ( super.getWidth() >> 1 ) ) ) && ( ply > uy ) && ( ply < ( uy + super.getHeight() ) ) && !p.invulnerable && ( ( ( ux_cur > plx ) && ( direction < 0 ) ) || ( ( ux_cur < plx ) && ( direction > 0 ) ) ) ) {
          int damage = damageTable[ type - 1 ][ 0 ] - ( ( damageTable[ type - 1 ][ 0 ] * 2 * p.gems ) / 200 );

          p.changeState( 9 );

          p.damage( damage );
        }

        if( animState != 7 && animState != 2 ) {
          if( ux_cur > plx ) {
            direction = -1;

            super.setTransform( Sprite.TRANS_NONE );

          }else {
            direction = 1;

            super.setTransform( Sprite.TRANS_MIRROR );
          }
        }

        if( animState != 2 && animState != 7 && animState != 8 && animState != 4 ) {
          if( ( Math.abs( ux_cur - plx ) < p.getWidth() / 2 + super.getWidth() / 2 ) && ( Math.abs( uy_cur - ply ) < 20 ) && ( bossRoll == 7 ) && ( ( ( ux_cur > plx ) && ( direction < 0 ) ) || ( ( ux_cur < plx ) && ( direction > 0 ) ) ) ) {
            animState = -1;

            attack();
          }

          if( ( Math.abs( ux_cur - plx ) >= p.getWidth() / 2 + super.getWidth() / 2 ) && ( ( bossRoll == 6 ) || ( bossRoll == 3 ) ) && ( ( ( ux_cur > plx ) && ( direction < 0 ) ) || ( ( ux_cur < plx ) && ( direction > 0 ) ) ) ) {
            animState = -1;

            shoot();

          }else if( ( animState != 3 ) && ( bossRoll == 7 ) ) {
            retreat();

          }else if( ( animState != 3 ) && ( bossRoll == 9 ) ) {
            jump();

          }else if( ( animState != 3 ) && ( animState != 1 ) && ( bossRoll > 10 ) ) {
            idle();
          }
        }

        if( ( ( animState == 1 ) || ( animState == -1 ) ) && ( Math.abs( ux_cur - plx ) > p.getWidth() / 2 + super.getWidth() / 2 ) ) {
          if( ux_cur < plx ) {
            stepRight();

          }else {
            stepLeft();
          }
        }

        if( animState == 4 ) {
          if( direction < 0 ) {
            moveBy( 2, 0 );
          }else {
            moveBy( -2, 0 );
          }
        }

        if( animState == 2 ) {
          int dx = -8;

          if( Math.abs( ux_cur - plx ) <= p.getWidth() / 2 + super.getWidth() / 2 ) {
            dx = -4;
          }

          int dy = jumpCurve[ super.getFrame() ];

          if( direction > 0 ) {
            dx = -dx;
          }

          moveBy( dx, dy );
        }
      }
    }

    // Advances the frame every frameDelay ticks. On the last frame it does not wrap: animState
    // becomes -1 so the next request can switch. The death sequence ending there sets dead and
    // hides the effect.
    if( frameCounter >= frameDelay ) {
      frameCounter = 0;

      if( super.getFrame() >= ( super.getFrameSequenceLength() - 1 ) ) {
        if( animState == 5 ) {
          if( deathEffect != null ) {
            deathEffect.setVisible( false );
          }

          dead = true;
        }

        animState = -1;

      }else {
        if( ( animState == 5 ) && ( deathEffect != null ) ) {
          // The modulo happens before the halving, so with a 32 px wide sprite the offset is
          // 0..15, placing the effect in the top-left quarter.
          int offsetX = Math.abs( random.nextInt() % super.getWidth() / 2 );

          int offsetY = Math.abs( random.nextInt() % super.getHeight() / 2 );

          deathEffect.setPosition( super.getX() + offsetX, super.getY() + offsetY );

          deathEffect.setVisible( true );
        }

        super.nextFrame();
      }

    }else {
      frameCounter++;
    }

    if( deathEffect.isVisible() ) {
      deathEffect.nextFrame();
    }

    boolean snap = false;

    if( type == 4 ) {
      snap = true;
    }

    int tiles = 0;

    // The flying types 2 and 6 skip tile checks, so they never fall or turn at walls.
    if( type != 6 && type != 2 ) {
      tiles = Collision.checkTiles( map, this, collisionOffset, snap );
    }

    if( ( ( ( tiles & 2 ) > 0 ) && ( direction < 0 ) ) || ( super.getX() <= 0 ) ) {
      direction = 1;
    }

    if( ( ( ( tiles & 8 ) > 0 ) && ( direction > 0 ) ) || ( ( super.getX() + super.getWidth() ) >= ( mapCols * map.getCellWidth() ) ) ) {
      direction = -1;
    }

    // Keeps the enemy one cell above the map bottom. With 20 rows of 16 px and a 32 px tall sprite
    // it is held at y = 272 and treated as grounded.
    if( ( super.getY() + super.getHeight() + fallSpeed + map.getCellHeight() ) >= ( mapRows * map.getCellHeight() ) ) {
      fallSpeed = 0;

      super.setPosition( super.getX(), ( ( mapRows * map.getCellHeight() ) - super.getHeight() ) - map.getCellHeight() );

      tiles |= 4;
    }

    if( type != 6 && type != 2 ) {
      if( ( tiles & 4 ) == 0 ) {
        // Leaving the ground while walking or idle forces the fall to start immediately instead of
        // waiting for the sequence to end.
        if( !isFalling() && !isJumping() ) {
          animState = -1;
        }

        requestState( 3 );

      }else if( ( ( tiles & 4 ) > 0 ) && ( ( lastState == 2 ) || ( lastState == 3 ) && ( type == 4 ) ) && !HellsBellsCanvas.screenShake ) {
        if( listener != null ) {
          listener.onQuake();
        }

        HellsBellsCanvas.screenShake = true;

        HellsBellsCanvas.shakeStartTime = System.currentTimeMillis();

        HellsBellsCanvas.shakeDuration = 1L;
      }
    }

    // Toggles visibility every tick for blinkCount + 1 ticks, then leaves the enemy visible.
    if( blinking ) {
      if( blinkCount >= 0 ) {
        blinkCount--;

        super.setVisible( !super.isVisible() );

      }else {
        blinking = false;

        super.setVisible( true );
      }
    }

    if( shots != null ) {
      shots.paint( g );
    }

    return 0;
  }

  private void idle() {
    requestState( 0 );
  }

  private void attack() {
    requestState( 7 );
  }

  /**
   * Shoots horizontally at 5 px per tick in the facing direction, from the height held in
   * shotHeight.
   */
  private void shoot() {
    requestState( 8 );

    launchShot( direction * 5, 0, layers, shotHeight );
  }

  /**
   * An aimed shot at the recorded target. The start moves to the enemy's right edge when the
   * target is to the right.
   */
  private void fire() {
    requestState( 8 );

    shots.setTarget( (short) 20, (short) 20 );

    shots.range = 120;

    if( startX < targetX ) {
      startX += super.getWidth();
    }

    shots.spawnAimed( startX, startY, targetX, targetY, layers );
  }

  private void walkLeft() {
    direction = -1;

    super.setTransform( Sprite.TRANS_NONE );

    moveBy( -2, 0 );

    requestState( 1 );
  }

  private void walkRight() {
    direction = 1;

    super.setTransform( Sprite.TRANS_MIRROR );

    moveBy( 2, 0 );

    requestState( 1 );
  }

  private void retreat() {
    requestState( 4 );
  }

  /**
   * Steps move 3 px without changing the facing, which the caller sets separately.
   */
  private void stepLeft() {
    moveBy( -3, 0 );

    requestState( 1 );
  }

  private void stepRight() {
    moveBy( 3, 0 );

    requestState( 1 );
  }

  private void jump() {
    requestState( 2 );
  }

  /**
   * Keeps `hidden` and sprite visibility in step.
   */
  public final void setHidden( boolean hide ) {
    hidden = hide;
    setVisible( !hide );
  }
}
