import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/** SoundPlayer's slots, loop flag, stop and release, with MIDI players. */
public class SoundPlayerTest
{
    @BeforeClass
    public static void start()
    {
        // The tests below check which players are in STARTED, so nothing may still be playing from
        // the MIDlet's own start.
        Emulator.start();
        SoundPlayer.stopCurrent();
    }

    /**
     * This reads the private static slot array by reflection. StartTest also uses it, so it is
     * package-visible.
     */
    static Player[] players() throws Exception
    {
        final Field players = SoundPlayer.class.getDeclaredField("players");
        players.setAccessible(true);
        return (Player[])players.get(null);
    }

    /** The loop count the emulator's MIDI player was given. */
    private static int loopCount(final Player player) throws Exception
    {
        // This reads a private field of the emulator's player class by name, so renaming that
        // field breaks this helper.
        final Field count = player.getClass().getDeclaredField("iLoopCount");
        count.setAccessible(true);
        return count.getInt(player);
    }

    @Test
    public void musicFollowsEffectsLoopsAndStops() throws Exception
    {
        // Slot 0 is the effect's; the two music tracks follow it.
        SoundPlayer.loadSounds(new String[] { "effect" }, 1, new String[] { "music", "music" }, 2);
        final Player[] players = players();
        // With one effect and two music tracks, music index 2 and -1 and effect index 1 are out of
        // range. None of these calls may start a slot.
        SoundPlayer.playMusic(2, true);
        SoundPlayer.playMusic(-1, true);
        SoundPlayer.playEffect(1, true);
        assertNotEquals(Player.STARTED, players[1].getState());
        assertNotEquals(Player.STARTED, players[2].getState());

        SoundPlayer.playMusic(1, true);
        assertEquals(Player.STARTED, players[2].getState());
        // Looping asks for an endless loop, which MIDP writes as -1.
        assertEquals(-1, loopCount(players[2]));
        // A sound asked for while the loop plays does not start, and the loop stays the one to stop.
        SoundPlayer.playMusic(0, false);
        assertNotEquals(Player.STARTED, players[1].getState());
        SoundPlayer.stopCurrent();
        assertNotEquals(Player.STARTED, players[2].getState());
        SoundPlayer.playMusic(0, false);
        assertEquals(Player.STARTED, players[1].getState());
        // A sound that does not loop is given a loop count of 1.
        assertEquals(1, loopCount(players[1]));
        SoundPlayer.stopCurrent();
    }

    @Test
    public void releaseAllClosesEveryPlayer() throws Exception
    {
        // With no effects, the music tracks take slots 0 and 1.
        SoundPlayer.loadSounds(null, 0, new String[] { "music", "music" }, 2);
        SoundPlayer.playMusic(1, true);
        SoundPlayer.releaseAll();
        assertEquals(Player.CLOSED, players()[0].getState());
        assertEquals(Player.CLOSED, players()[1].getState());
    }
}
