import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * Music and sound. Ids are given to files in the order they are registered (0 menu music, 1 game
 * music); ids without a file play nothing. Channel 0 is the music, channel 1 the sound effects,
 * each with a volume from 0 to 100 in steps of 20. A player that cannot be made (no audio device)
 * is ignored.
 */
public final class Sound
{
    private static MIDlet midlet;
    private static String[] files = new String[0];
    private static int registered;
    private static int[] volume = new int[2];
    private static Player player;
    private static boolean paused;
    private static long alarmEnd;

    /**
     * count is the number of ids. Registering more files than that throws. Calling init again
     * drops all registered files.
     */
    public static void init(MIDlet m, int count)
    {
        midlet = m;
        files = new String[count];
        registered = 0;
    }

    /** Registers a file under the next id; type 0 is MIDI, the only type used. */
    public static void register(String file, int type)
    {
        files[registered++] = file;
    }

    /** Starts the music of id in place of the current one, looped or once. */
    public static void play(int id, boolean loop)
    {
        // An unknown id, or an id without a file, returns before reset, so the current music keeps
        // playing.
        if(id < 0 || id >= files.length || files[id] == null)
            return;
        // The old music stops even when volume 0 then prevents new music.
        reset(false, true);
        // At volume 0 no player is made, and raising the volume later does not start music until
        // the next play.
        if(volume[0] <= 0)
            return;
        try
        {
            player = Manager.createPlayer(midlet.getClass().getResourceAsStream(files[id]), "audio/midi");
            player.realize();
            // A loop count of -1 repeats without end.
            player.setLoopCount(loop ? -1 : 1);
            // The volume is set before start, so the music never starts at the device's own level.
            applyVolume();
            player.start();
        }
        catch(Throwable throwable)
        {
            // With no player, pause, resume and volume changes do nothing until the next
            // successful play.
            player = null;
        }
        paused = false;
    }

    private static void applyVolume()
    {
        if(player == null)
            return;
        try
        {
            // A player without a VolumeControl keeps its own level.
            VolumeControl control = (VolumeControl)player.getControl("VolumeControl");
            if(control != null)
                control.setLevel(volume[0]);
        }
        catch(Throwable throwable) { }
    }

    public static int getVolume(int channel)
    {
        return volume[channel];
    }

    public static void setVolume(int value, int channel)
    {
        volume[channel] = value;
        // Only the music has a player to adjust. The effects volume is read at each tone.
        if(channel == 0)
            applyVolume();
    }

    /** One step (20) louder on the channel. */
    public static void raiseVolume(int channel)
    {
        setVolume(volume[channel] + 20 > 100 ? 100 : volume[channel] + 20, channel);
    }

    /** One step (20) quieter on the channel. */
    public static void lowerVolume(int channel)
    {
        setVolume(volume[channel] - 20 < 0 ? 0 : volume[channel] - 20, channel);
    }

    /** Stops the music when music is set; effects are single tones that end by themselves. */
    public static void reset(boolean effects, boolean music)
    {
        if(music && player != null)
        {
            try
            {
                player.close();
            }
            catch(Throwable throwable) { }
            player = null;
        }
    }

    public static void pause()
    {
        // The paused flag keeps resume from restarting a player it did not stop.
        if(player != null && !paused)
        {
            try
            {
                player.stop();
            }
            catch(Throwable throwable) { }
            paused = true;
        }
    }

    public static void resume()
    {
        if(player != null && paused)
        {
            try
            {
                player.start();
            }
            catch(Throwable throwable) { }
        }
        paused = false;
    }

    public static void stopAll()
    {
        reset(true, true);
    }

    /** A warning beep on the effects channel, at most one a second however often it is called. */
    public static void playAlarm()
    {
        long now = System.currentTimeMillis();
        // A muted effects channel does not open the one-second window.
        if(now < alarmEnd || volume[1] <= 0)
            return;
        // The window is set before the tone, so a tone that fails still blocks beeps for a second.
        alarmEnd = now + 1000;
        try
        {
            // Plays MIDI note 84 for 200 ms at the effects volume.
            Manager.playTone(84, 200, volume[1]);
        }
        catch(Throwable throwable) { }
    }
}
