/*
 * Fires and manages a stream of projectile sprites cut from one sprite sheet. spawn or spawnAimed
 * adds a projectile only while the cooldown flag is set, recording its start point, velocity, hit
 * flag and animation counter in parallel Vectors that share one index per projectile. paint,
 * called once per frame, draws and moves each projectile, plays an optional impact animation after
 * hitEnemy or hitPlayer flags a hit, removes projectiles that finish it or travel past range, and
 * then advances the cooldown. setLevel tunes speed, range, firing period and the collision box, so
 * it must run before spawning for new sprites to get that box.
 */
package unnamed;

import CyreNo.JAmain;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteGroup {

    /**
     * Shared countdown between frame advances for all projectiles; paint decrements it once per
     * projectile per call and resets it to 6, so with several projectiles frames advance faster.
     */
    public int animDelay = 6;
    public int level;
    /**
     * ready is the cooldown flag cleared by each spawn and set again by paint after the period;
     * paused stops movement in paint but not drawing.
     */
    private boolean animating,  ready,  paused,  visible;
    /**
     * The collision box (x, y, width, height) is copied onto each new sprite at spawn; timer
     * counts paint calls since the last spawn.
     */
    private int timer, collisionW, collisionH, collisionX, collisionY, baseLevel;
    /**
     * Frame index per direction; setLevel fills all four slots with the level, so the chosen frame
     * equals the level whatever the direction.
     */
    private int[] frameByDir = new int[4];
    /**
     * minPeriod is the floor for decreasePeriod; it stays 0 until applyLevel matches a listed
     * level.
     */
    private int direction, frameWidth, frameHeight, minPeriod;
    private int[] frameSequence;
    /**
     * Parallel lists, one entry per live projectile at the same index; every removal must drop the
     * same index from all six to keep them aligned.
     */
    private Vector sprites, origins, extras, counts, hitFlags, velocities;
    private int sequenceLength;
    private int[] animFrames;
    /**
     * Maximum distance in pixels, on either axis, a projectile may travel from its spawn point
     * before paint removes it.
     */
    public int range = 80;
    /**
     * Paint calls of cooldown between shots; the actual wait is period + 1 calls, as traced in
     * paint.
     */
    public int period = 6;
    private int targetX,  targetY;
    /**
     * Per-level value used both as the step size set by applyLevel and as the damage passed on a
     * hit.
     */
    public int speed;
    private LayerManager layers;
    private Image spriteSheet;

    /**
     * Frame width is the sheet width divided evenly by columns, and frame height is the full sheet
     * height, e.g. a 120x24 sheet with 4 columns gives 30x24 frames. The default collision box is
     * the centred half-size rectangle: for 30x24 it is 15x12 at (7, 6).
     */
    private SpriteGroup(Image spriteSheet, int columns) {
        this.visible = true;
        this.baseLevel = level = 0;
        this.timer = 0;
        this.animating = false;
        this.ready = true;
        this.paused = false;
        this.sequenceLength = 0;
        this.direction = 0;
        this.frameHeight = spriteSheet.getHeight();
        this.frameWidth = (spriteSheet.getWidth() / columns);
        this.speed = 1;
        this.targetX = targetY = 0;
        collisionH = frameHeight / 2;
        collisionW = frameWidth / 2;
        collisionX = frameWidth / 4;
        collisionY = frameHeight / 4;
        this.spriteSheet = spriteSheet;
        sprites = new Vector();
        origins = new Vector();
        extras = new Vector();
        counts = new Vector();
        hitFlags = new Vector();
        velocities = new Vector();
    }

    /**
     * Loads the sheet through ImageLoader with the JAmain.cacheit flag before delegating.
     */
    public SpriteGroup(String resName, int columns) {
        this(ImageLoader.loadImage(resName, JAmain.cacheit), columns);
    }

    /**
     * Only levels 0 to 6, 9 and 12 change speed, range and period; any other level keeps the
     * previous values. The collision box is always recomputed as a horizontally centred third of
     * the width by two thirds of the height, e.g. a 30x24 frame gives width 10, height 16 at (10,
     * 4).
     */
    private void applyLevel(int level) {
        if (level == 0) {
            speed = 2;
            range = 60;
            period = 10;
            minPeriod = 10;
        }
        if (level == 1) {
            speed = 5;
            range = 80;
            period = 8;
            minPeriod = 1;
        }
        if (level == 2) {
            speed = 7;
            range = 100;
            period = 6;
            minPeriod = 1;
        }
        if (level == 3) {
            speed = 10;
            range = 120;
            period = 8;
            minPeriod = 1;
        }
        if (level == 4) {
            speed = 2;
            range = 70;
            period = 8;
            minPeriod = 1;
        }
        if (level == 5) {
            speed = 5;
            range = 90;
            period = 6;
            minPeriod = 1;
        }
        if (level == 6) {
            speed = 10;
            range = 120;
            period = 4;
            minPeriod = 1;
        }
        if (level == 9) {
            speed = 10;
            range = 120;
            period = 5;
            minPeriod = 5;
        }
        if (level == 12) {
            speed = 20;
            range = 160;
            period = 5;
            minPeriod = 5;
        }
        collisionW = frameWidth / 3;
        collisionH = frameHeight / 3 * 2;
        collisionX = (frameWidth - collisionW) / 2;
        collisionY = (frameHeight - collisionH) / 2;
    }

    public final void setLevel(int level) {
        this.level = level;
        this.frameByDir[0] = level;
        this.frameByDir[1] = level;
        this.frameByDir[2] = level;
        this.frameByDir[3] = level;
        applyLevel(level);
    }

    /**
     * Same as setLevel, but also stores a frame sequence that new sprites receive in spawn; with a
     * sequence set, spawn skips the direction-based frame and paint cycles frames.
     */
    public final void setLevelFrames(int level, int[] seq) {
        this.level = level;
        this.frameByDir[0] = level;
        this.frameByDir[1] = level;
        this.frameByDir[2] = level;
        this.frameByDir[3] = level;
        applyLevel(level);
        this.frameSequence = seq;
    }

    /**
     * baseLevel is 0 from the constructor and is not changed in this class, so the resulting level
     * equals delta.
     */
    public final void adjustLevel(int delta) {
        this.setLevel(baseLevel + delta);
    }

    public final void setTarget(short x, short y) {
        this.targetX = x;
        this.targetY = y;
    }

    /**
     * Shortens the cooldown by one down to minPeriod, e.g. period 6 with minPeriod 5 becomes 5 and
     * then stays 5.
     */
    public final void decreasePeriod() {
        period--;
        if (period <= minPeriod) {
            period = minPeriod;
        }
    }

    /**
     * Returns false and adds nothing while the cooldown is running. The destination pair is stored
     * as the velocity itself, so destX and destY are per-frame steps rather than a point: (3, 0)
     * moves right 3 pixels per paint call.
     */
    public final boolean spawn(int x, int y, int destX, int destY, LayerManager lm) {
        layers = lm;
        this.targetX = destX;
        this.targetY = destY;
        paused = false;
        if (ready) {
            Sprite sprite = new Sprite(spriteSheet, frameWidth, frameHeight);
            if (frameSequence != null) {
                sprite.setFrameSequence(frameSequence);
            }
            // LayerManager draws lower indices on top, so this puts the projectile just beneath
            // the player layer.
            lm.insert(sprite, HellsBellsCanvas.playerLayerIndex + 1);
            sprite.defineReferencePixel(sprite.getWidth() / 2, sprite.getHeight() / 2);
            // Replaced by the later defineCollisionRectangle call, which installs the level-based
            // box.
            sprite.defineCollisionRectangle(sprite.getWidth() / 4, 0, sprite.getWidth() / 4, sprite.getHeight());
            if (frameSequence == null) {
                // The direction from the origin toward the step vector selects the frame from
                // frameByDir.
                direction = Collision.getDirection(0, 0, this.targetX, this.targetY);
                sprite.setFrame(frameByDir[direction]);
            }
            sprite.setVisible(visible);
            sprite.defineCollisionRectangle(collisionX, collisionY, collisionW, collisionH);
            sprites.addElement(sprite);
            short[] pos = {(short) x, (short) y};
            origins.addElement(pos);
            counts.addElement(new Integer(0));
            short[][] matrix = {{0, 0, 0}};
            extras.addElement(matrix);
            hitFlags.addElement(new Boolean(false));
            short[] vec = {(short) this.targetX, (short) this.targetY};
            velocities.addElement(vec);
            ((Sprite) sprites.lastElement()).setPosition(x, y);
            // Starts the cooldown; paint sets ready again after period + 1 calls.
            ready = false;
            return true;
        }
        return false;
    }

    /**
     * Like spawn, but derives the velocity from start and destination points, dividing each axis
     * distance by the previously stored targetX and targetY (from setTarget or an earlier spawn),
     * which act as step divisors here. The frame direction also uses those stored values.
     */
    public final boolean spawnAimed(int x, int y, int destX, int destY, LayerManager lm) {
        layers = lm;
        paused = false;
        if (ready) {
            Sprite sprite = new Sprite(spriteSheet, frameWidth, frameHeight);
            if (frameSequence != null) {
                sprite.setFrameSequence(frameSequence);
            }
            lm.insert(sprite, HellsBellsCanvas.playerLayerIndex + 1);
            sprite.defineReferencePixel(sprite.getWidth() / 2, sprite.getHeight() / 2);
            sprite.defineCollisionRectangle(sprite.getWidth() / 4, 0, sprite.getWidth() / 4, sprite.getHeight());
            if (frameSequence == null) {
                direction = Collision.getDirection(0, 0, this.targetX, targetY);
                sprite.setFrame(frameByDir[direction]);
            }
            sprite.setVisible(visible);
            sprite.defineCollisionRectangle(collisionX, collisionY, collisionW, collisionH);
            sprites.addElement(sprite);
            short[] pos = {(short) x, (short) y};
            origins.addElement(pos);
            counts.addElement(new Integer(0));
            short[][] matrix = {{0, 0, 0}};
            extras.addElement(matrix);
            hitFlags.addElement(new Boolean(false));
            short[] vec = {0, 0};
            // Integer division truncates toward zero; e.g. x 100, destX 40, targetX 20 gives
            // -(60/20) = -3, three pixels left per frame.
            vec[0] = (short) -((x - destX) / this.targetX);
            vec[1] = (short) -((y - destY) / targetY);
            velocities.addElement(vec);
            ((Sprite) sprites.lastElement()).setPosition(x, y);
            ready = false;
            return true;
        }
        return false;
    }

    /**
     * Only enemies with moveType 0 are tested. Returns 0 when a projectile not yet flagged touches
     * the enemy, marking it hit so paint starts its impact sequence; returns -1 when nothing
     * collides or the first colliding projectile was already flagged, so each projectile deals
     * damage at most once. Damage equals speed and is skipped when hp is 0 or less or animState is
     * 2 or 9.
     */
    public final int hitEnemy(Enemy e) {
        Sprite sprite;
        int size = sprites.size();
        for (int i = 0; i < size; i++) {
            sprite = (Sprite) sprites.elementAt(i);
            if (e.moveType == 0) {
                if (e.collidesWith(sprite, false)) {
					if(!((Boolean) hitFlags.elementAt(i)).booleanValue()) {
						hitFlags.setElementAt(new Boolean(true), i);
                        if (e.moveType == 0) {
							if(e.hp > 0 && e.animState != 2 && e.animState != 9){
								e.setState(9);
                                e.takeDamage(speed);
							}
                        }
						return 0;
					} else return -1;
                }
            }
        }
        return -1;
    }

    /**
     * Same contract as hitEnemy for the player: nothing is tested while invulnerable, and each
     * projectile counts once. Damage (equal to speed), state 9 and blinking apply only when
     * spareSlot is 0 and health is positive, yet the projectile is flagged even when no damage is
     * dealt.
     */
    public final int hitPlayer(Player p) {
        Sprite sprite;
        int size = sprites.size();
        for (int i = 0; i < size; i++) {
            sprite = (Sprite) sprites.elementAt(i);
            if (!p.invulnerable) {
                if (p.collidesWith(sprite, false)) {
					if(!((Boolean) hitFlags.elementAt(i)).booleanValue()) {
						hitFlags.setElementAt(new Boolean(true), i);
                        if (p.spareSlot == 0) {
							if(p.health > 0){
								p.changeState(9);
								p.damage(speed);
								p.startBlink();
							}
                        }
						return 0;
					} else return -1;
                }
            }
        }
        return -1;
    }

    /**
     * Removes the sprite from the layer manager first, while it can still be fetched by index,
     * then drops the same index from every parallel list; trimToSize releases the freed capacity.
     */
    private void removeSprite(int i) {
        layers.remove((Sprite) sprites.elementAt(i));
        sprites.removeElementAt(i);
        origins.removeElementAt(i);
        counts.removeElementAt(i);
        extras.removeElementAt(i);
        hitFlags.removeElementAt(i);
        velocities.removeElementAt(i);
        sprites.trimToSize();
        origins.trimToSize();
        counts.trimToSize();
        extras.trimToSize();
        hitFlags.trimToSize();
        velocities.trimToSize();
    }

    /**
     * The parameter animDelay is local here and leaves the field untouched. sequenceLength is the
     * number of paint calls the impact lasts, e.g. 4 frames at delay 3 gives 12.
     */
    public final void setAnimation(int[] animFrames, int animDelay) {
        this.animFrames = animFrames;
        sequenceLength = animFrames.length * animDelay;
        animating = true;
    }

    /**
     * Removals skip the index increment because later entries shift down into slot i.
     */
    public final void paint(Graphics g) {
        int i = 0;
        int size = sprites.size();
        while (i < sprites.size()) {
            Sprite sprite;
            if ((sprite = (Sprite) sprites.elementAt(i)) == null) {
                i++;
                continue;
            }
            if (velocities.size() > 0 && i < velocities.size()) {
                // A positive x step mirrors the sprite; a zero or negative x step draws it
                // unflipped.
                if (((short[]) velocities.elementAt(i))[0] > 0) {
                    ((Sprite) sprites.elementAt(i)).setTransform(Sprite.TRANS_MIRROR);
                } else {
                    ((Sprite) sprites.elementAt(i)).setTransform(Sprite.TRANS_NONE);
                }
            }
            ((Sprite) sprites.elementAt(i)).paint(g);
            if (animDelay <= 0) {
                if (frameSequence != null) {
                    ((Sprite) sprites.elementAt(i)).nextFrame();
                }
                animDelay = 6;
            } else {
                animDelay--;
            }
            int spriteW = ((Sprite) sprites.elementAt(i)).getWidth();
            int spriteH = ((Sprite) sprites.elementAt(i)).getHeight();
            if (((Boolean) hitFlags.elementAt(i)).booleanValue() == true) {
                if (animating == true) {
                    // count is read before the increment, so the first call after a hit swaps in
                    // the impact frames and later calls step one frame each. The sprite is removed
                    // on the call where count equals sequenceLength, e.g. the 13th call for length
                    // 12.
                    int count = ((Integer) counts.elementAt(i)).intValue();
                    counts.setElementAt(new Integer(count + 1), i);
                    if (count == 0) {
                        ((Sprite) sprites.elementAt(i)).setFrameSequence(animFrames);
                    } else if (count == sequenceLength) {
                        this.removeSprite(i);
                        continue;
                    } else {
                        ((Sprite) sprites.elementAt(i)).nextFrame();
                    }
                } else {
                    // Without an impact animation, a hit projectile is removed on the next paint.
                    layers.remove((Sprite) sprites.elementAt(i));
                    sprites.removeElementAt(i);
                    origins.removeElementAt(i);
                    counts.removeElementAt(i);
                    extras.removeElementAt(i);
                    hitFlags.removeElementAt(i);
                    velocities.removeElementAt(i);
                    sprites.trimToSize();
                    origins.trimToSize();
                    counts.trimToSize();
                    extras.trimToSize();
                    hitFlags.trimToSize();
                    velocities.trimToSize();
                    continue;
                }
            } else {
                // Distance is measured separately on each axis from the spawn point, so the
                // allowed area is a square of side 2 × range centred there.
                if (Math.abs(((Sprite) sprites.elementAt(i)).getY() - ((short[]) origins.elementAt(i))[1]) > range ||
                        Math.abs(((Sprite) sprites.elementAt(i)).getX() - ((short[]) origins.elementAt(i))[0]) > range) {
                    layers.remove((Sprite) sprites.elementAt(i));
                    sprites.removeElementAt(i);
                    origins.removeElementAt(i);
                    counts.removeElementAt(i);
                    extras.removeElementAt(i);
                    hitFlags.removeElementAt(i);
                    velocities.removeElementAt(i);
                    sprites.trimToSize();
                    origins.trimToSize();
                    counts.trimToSize();
                    extras.trimToSize();
                    hitFlags.trimToSize();
                    velocities.trimToSize();
                    continue;
                } else if (!paused) {
					((Sprite) sprites.elementAt(i)).move(((short[]) velocities.elementAt(i))[0], ((short[]) velocities.elementAt(i))[1]);
                }
            }
            i++;
        }
        // Cooldown: timer is 0 at each spawn and climbs by one per call until it reaches period,
        // then the next call resets it and sets ready, e.g. period 6 frees the next shot on the
        // 7th call.
        if (!ready) {
            if (timer < period) {
                timer++;
            } else {
                timer = 0;
                ready = true;
            }
        }
    }
}
