package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's sounds through MMAPI: the looping title music and one
 * short effect at a time. A sound the device cannot play is skipped.
 */
public final class EnemyListener {
    public static boolean musicEnabled = true, effectsEnabled = true;
    /* The music that is playing, so the static setEnabled can stop it. */
    private static Player music;
    private final String soundDir;
    /* The last effect; the next effect closes it. Stays null with effects off. */
    Player effect;

    public EnemyListener(String soundDir) {
        this.soundDir = soundDir;
    }

    public static void resetFlags() {
        musicEnabled = true;
        effectsEnabled = true;
    }

    public static void setEnabled(boolean music, boolean effects) {
        musicEnabled = music;
        effectsEnabled = effects;
        // Turning music on does not restart it; play must be called.
        if (!music) {
            stopMusic();
        }
    }

    /* Title music, looping when loop is true. */
    public void play(boolean loop) {
        // Stopped first, so only one music player exists and a call while music is off still ends
        // the old one.
        stopMusic();
        if (!musicEnabled) {
            return;
        }
        music = start("title.mid", "audio/midi", loop);
    }

    public void stop() {
        stopMusic();
    }

    public void playAttack()      { playEffect("attack.wav"); }
    public void onShot()          { playEffect("shot.wav"); }
    public void onAction()        { playEffect("door.wav"); }
    public void onHardLanding()   { playEffect("land.wav"); }
    public void onKilled()        { playEffect("kill.wav"); }
    public void onPickup()        { playEffect("pickup.wav"); }
    public void onSpecialPickup() { playEffect("bell.wav"); }
    public void onQuake()         { playEffect("quake.wav"); }

    private void playEffect(String name) {
        if (!effectsEnabled) {
            return;
        }
        // The new effect cuts the previous one short.
        close(effect);
        effect = start(name, "audio/x-wav", false);
    }

    private static void stopMusic() {
        Player p = music;
        // The field is cleared before the close, so music is already null when the player stops.
        music = null;
        close(p);
    }

    /* Creates and starts a player; returns null when the sound cannot play. */
    private Player start(String name, String type, boolean loop) {
        InputStream in = null;
        Player p = null;
        try {
            in = getClass().getResourceAsStream(soundDir + name);
            if (in == null) {
                return null;
            }
            p = Manager.createPlayer(in, type);
            if (p == null) {
                in.close();
                return null;
            }
            // Realized and prefetched here, inside the try, so a failure in either is caught as
            // well.
            p.realize();
            p.prefetch();
            if (loop) {
                // A loop count of -1 repeats without end.
                p.setLoopCount(-1);
            }
            p.start();
            return p;
        } catch (Throwable e) {
            // Once a player exists it is closed instead of the stream.
            if (p != null) {
                close(p);
            } else if (in != null) {
                try {
                    in.close();
                } catch (Throwable ignored) {
                }
            }
            return null;
        }
    }

    private static void close(Player p) {
        if (p == null) {
            return;
        }
        try {
            p.stop();
        } catch (Throwable e) {
        }
        // Separate try blocks, so a stop that throws still lets close run.
        try {
            p.close();
        } catch (Throwable e) {
        }
    }
}
