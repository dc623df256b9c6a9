/*
 * Keeps up to five MIDI tracks taken from the open pack and plays one through a single MMAPI
 * Player. play closes any current player before it builds a new one. The volume is shared, so
 * setVolume changes the player that is running now and each one started later.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The music: the MIDI tracks of /sound.pak, one playing at a time.
 */
public final class SoundPlayer
{
    /**
     * Five slots, indexed by track number, each with its own loop count.
     */
    private static byte[][] tracks = new byte[5][];
    private static int[] loops = new int[5];
    private static Player player;
    private static int volume = 100;

    // Keeps track i of the pack that is open now; a loop count of -1 repeats it forever.
    public static void setTrack(int i, int loop)
    {
        tracks[i] = GameUtils.getResourceBytes(i);
        loops[i] = loop;
    }

    // 0..100; at 0 nothing plays.
    public static void setVolume(int level)
    {
        volume = level;
        // With no player running, the level is only stored; the next play applies it.
        if (player == null)
            return;
        if (volume == 0)
            stop();
        else
            applyVolume();
    }

    public static void play(int i)
    {
        // Closing first means at most one player exists at any time.
        stop();
        if (volume == 0 || tracks[i] == null)
            return;
        try
        {
            player = Manager.createPlayer(new ByteArrayInputStream(tracks[i]), "audio/midi");
            player.setLoopCount(loops[i]);
            player.realize();
            // Set after realize and before start, so the track starts at the stored level.
            applyVolume();
            player.start();
        } catch (Exception e)
        {
            // After any failure no player is held, so stop, pause and resume do nothing.
            player = null;
        }
    }

    public static void stop()
    {
        if (player != null)
        {
            player.close();
            player = null;
        }
    }

    /**
     * stop leaves the player open, so resume carries on from where it stopped.
     */
    public static void pause()
    {
        try
        {
            if (player != null)
                player.stop();
        } catch (MediaException e)
        {
        }
    }

    public static void resume()
    {
        try
        {
            if (player != null)
                player.start();
        } catch (MediaException e)
        {
        }
    }

    // Stops the music and drops the tracks.
    public static void release()
    {
        stop();
        // A fresh array, so play is silent for every track until setTrack loads it again; the loop
        // counts stay.
        tracks = new byte[5][];
    }

    private static void applyVolume()
    {
        VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
        // A player that offers no volume control plays at its own level.
        if (control != null)
            control.setLevel(volume);
    }
}
