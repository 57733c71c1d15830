/*
 * Plays MIDI resources through one MMAPI Player at a time. When enabled and given an index other
 * than -1, play closes any player still marked as playing. startPlayer then reads the resource
 * bytes from PackedResources, builds and prefetches a player, sets its volume level to 70,
 * registers this object as its listener and starts it. playerUpdate handles END_OF_MEDIA and
 * either restarts the same player or closes it, depending on loopCount. The player field is shared
 * between the caller's thread and the listener callbacks, and stop closes it whether or not it is
 * playing.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class MidiPlayer implements PlayerListener, Playable
{
    private Player player = null;
    /**
     * Plays still to come after the current one, where -1 means repeat with no end. Example:
     * play(i, 3) leaves 2 after the first start, so playerUpdate restarts twice and closes on the
     * third END_OF_MEDIA.
     */
    private int loopCount = 0;
    private boolean enabled = true;

    private boolean playing = false;

    public void load(int midi)
    {
    }

    public void setEnabled(boolean enable)
    {
        enabled = enable;
        if (!enabled)
        {
            stop();
        }
    }

    public void play(int index, int count)
    {
        if (enabled)
        {
            if (index != -1)
            {
                closeIfPlaying();
                playing = true;
                startPlayer(index, count);
            }
        }
    }

    /**
     * Closes a player that is still held while not playing. stop relies on this after closeIfPlaying, so
     * the player ends up null.
     */
    public void closeIfIdle()
    {
        if (player != null)
        {
            if (!playing)
            {
                closePlayer();
            }
        }
    }

    public void closeIfPlaying()
    {
        if (player != null)
        {
            if (playing)
            {
                closePlayer();
            }
        }
        playing = false;
    }

    public void stop()
    {
        closeIfPlaying();
        closeIfIdle();
    }

    public void playerUpdate(Player source, String event,
        Object eventData)
    {
        // Events from a player that has already been replaced fail the source == player check and
        // are ignored.
        if (event == PlayerListener.END_OF_MEDIA)
        {
            if (source == player)
            {
                if (loopCount == 0)
                {
                    closePlayer();
                }
                else
                {
                    if (loopCount != -1)
                    {
                        loopCount--;
                    }
                    try
                    {
                        player.start();
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        }
    }

    private void startPlayer(int index, int count)
    {
        // Create a new player for the selected resource.
        try
        {
            byte[] data = PackedResources.readBytes(index);
            player = Manager.createPlayer(new ByteArrayInputStream(
                data), "audio/midi");
            player.addPlayerListener(this);
            player.prefetch();
            VolumeControl vc = (VolumeControl) player
                .getControl("VolumeControl");
            if (vc != null)
            {
                vc.setLevel(70);
            }
            player.start();
            // Set only after start succeeds. If any step above throws, the exception is swallowed
            // and loopCount keeps its earlier value.
            loopCount = count;
            if (loopCount != -1)
            {
                loopCount--;
            }
        }
        catch (Exception e)
        {
        }
    }

    private void closePlayer()
    {
        // Taken before it is closed, so END_OF_MEDIA on the player's thread and a closeIfPlaying on this
        // one never both reach a null player.
        Player old = player;
        player = null;
        if (old != null)
        {
            old.close();
        }
    }
}
