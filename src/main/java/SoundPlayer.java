/*
 * Plays sound effects and music through one shared array of MMAPI Players. Effects take slots 0 to
 * effectCount-1 and music follows, so playMusic offsets its track by effectCount. loadSounds
 * creates and prefetches the players. After that only the sound in currentTrack is tracked, and a
 * new request is ignored while it is still playing. setEnabled gates starting, stopCurrent frees
 * the slot for the next sound, and releaseAll stops and closes the players on exit.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class SoundPlayer
{
    private static MIDlet midlet;
    private static boolean enabled;
    private static int effectCount;
    private static int musicCount;
    private static int currentTrack;
    private static Player[] players;

    public SoundPlayer(final MIDlet midlet)
    {
        SoundPlayer.midlet = midlet;
        SoundPlayer.currentTrack = -1;
        SoundPlayer.effectCount = 0;
        SoundPlayer.musicCount = 0;
        SoundPlayer.enabled = true;
    }

    public static void setEnabled(final boolean enabled)
    {
        SoundPlayer.enabled = enabled;
    }

    /**
     * Effects load from /name.wav and music from /name.mid. A failed effect leaves a null slot
     * that prefetch skips and startPlayer ignores. A failure on any music track sets musicCount to
     * 0, so no music plays and those slots are neither prefetched nor released. The counts are
     * stored only at the end, so playEffect and playMusic use the previous counts until loading
     * finishes.
     */
    public static void loadSounds(final String[] effects, final int effectCount, final String[] music, int musicCount)
    {
        try
        {
            players = new Player[effectCount + musicCount];
            for (int i = 0; i < effectCount; ++i)
            {
                try
                {
                    players[i] = Manager.createPlayer(midlet.getClass().getResourceAsStream("/" + effects[i] + ".wav"), "audio/x-wav");
                }
                catch (final Exception ex)
                {
                    players[i] = null;
                }
            }
            try
            {
                for (int j = 0; j < musicCount; ++j)
                {
                    players[effectCount + j] = Manager.createPlayer(midlet.getClass().getResourceAsStream("/" + music[j] + ".mid"), "audio/midi");
                }
            }
            catch (final Exception ex)
            {
                musicCount = 0;
            }
            for (int k = 0; k < effectCount + musicCount; ++k)
            {
                try
                {
                    // A null slot throws here and the catch skips it.
                    players[k].prefetch();
                }
                catch (final Exception ex)
                {
                }
            }
            SoundPlayer.effectCount = effectCount;
            SoundPlayer.musicCount = musicCount;
        }
        catch (final Exception ex)
        {
        }
    }

    public static void playEffect(final int effect, final boolean loop)
    {
        if (effect < 0 || effect >= SoundPlayer.effectCount)
        {
            return;
        }
        startPlayer(effect, loop);
    }

    public static void playMusic(final int track, final boolean loop)
    {
        if (track < 0 || track >= SoundPlayer.musicCount)
        {
            return;
        }
        startPlayer(track + SoundPlayer.effectCount, loop);
    }

    public static void stopCurrent()
    {
        try
        {
            if (SoundPlayer.currentTrack >= 0)
            {
                players[SoundPlayer.currentTrack].stop();
            }
            // Back at -1, startPlayer starts the next sound without checking the old player's
            // state.
            SoundPlayer.currentTrack = -1;
        }
        catch (final Exception ex)
        {
        }
    }

    /**
     * Null players, whose resource failed to load, are skipped.
     */
    public static void releaseAll()
    {
        try
        {
            for (int i = 0; i < SoundPlayer.effectCount + SoundPlayer.musicCount; ++i)
            {
                if (SoundPlayer.players[i] == null)
                {
                    continue;
                }
                SoundPlayer.players[i].stop();
                SoundPlayer.players[i].close();
            }
        }
        catch (final Exception ex)
        {
        }
    }

    private static void startPlayer(final int slot, final boolean loop)
    {
        if (!SoundPlayer.enabled)
        {
            return;
        }
        if (players[slot] != null)
        {
            try
            {
                // While the current track is still playing, a new sound is not started, and
                // currentTrack stays on the playing track.
                if (SoundPlayer.currentTrack < 0 || players[currentTrack].getState() != Player.STARTED)
                {
                    if (loop)
                    {
                        // A loop count of -1 repeats until stopped; 1 plays once.
                        players[slot].setLoopCount(-1);
                    }
                    else
                    {
                        players[slot].setLoopCount(1);
                    }
                    players[slot].start();
                    SoundPlayer.currentTrack = slot;
                }
            }
            catch (final Exception ex)
            {
            }
        }
    }
}
