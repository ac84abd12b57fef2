package app.game;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Sound manager of the platformer: sounds are loaded by id with a type, an index into the MIME
 * table GameCanvas.pages, and played on three channels (0 music, 1 and 2 effects) through one
 * MMAPI player a channel.
 */
final class SoundPlayer
{
	private static final int CHANNELS = 3;
	private static byte[][] sounds;
	private static int[] types;
	private static int masterVolume = 100;
	private static Player[] players;
	private static int[] soundIds;
	private static int[] priorities;
	// Set by stop: the channel was stopped, not played to its end, so resume may start it again.
	private static boolean[] stopped;

	static void init(int count)
	{
		sounds = new byte[count][];
		types = new int[count];
		players = new Player[CHANNELS];
		soundIds = new int[CHANNELS];
		priorities = new int[CHANNELS];
		stopped = new boolean[CHANNELS];
		for (int channel = 0; channel < CHANNELS; ++channel) {
			soundIds[channel] = -1;
		}
	}

	/**
	 * Percent applied to every volume given to play.
	 */
	static void setMasterVolume(int volume)
	{
		masterVolume = volume;
	}

	/**
	 * Loads sound id: its bytes and its type, 0 wav, 1 midi or 2 mpeg.
	 */
	static void play(byte[] data, int type, int id)
	{
		sounds[id] = data;
		types[id] = type;
	}

	/**
	 * Plays sound id on the channel, loops times (0 loops for ever), at volume percent of the
	 * master volume. A sound of higher priority still playing on the channel is not cut off.
	 */
	static void play(int channel, int id, int loops, int volume, int priority)
	{
		if (players == null || sounds[id] == null) {
			return;
		}
		if (isPlaying(channel) && priorities[channel] > priority) {
			return;
		}
		close(channel);
		try {
			Player player = Manager.createPlayer(new ByteArrayInputStream(sounds[id]), new String(GameCanvas.pages[types[id]]));
			players[channel] = player;
			soundIds[channel] = id;
			priorities[channel] = priority;
			player.realize();
			player.prefetch();
			player.setLoopCount(loops == 0 ? -1 : loops);
			VolumeControl control = (VolumeControl)player.getControl("VolumeControl");
			if (control != null) {
				control.setLevel(volume * masterVolume / 100);
			}
			player.start();
		}
		catch (Exception exception) {}
	}

	static void stop(int channel)
	{
		if (isPlaying(channel)) {
			try {
				players[channel].stop();
				stopped[channel] = true;
			}
			catch (Exception exception) {}
		}
	}

	static void stopAll()
	{
		stopAll(0);
	}

	/**
	 * Stops the channels from first on.
	 */
	static void stopAll(int first)
	{
		if (players == null) {
			return;
		}
		for (int channel = first; channel < CHANNELS; ++channel) {
			stop(channel);
		}
	}

	/**
	 * Starts a stopped channel again where it stopped.
	 */
	static void resume(int channel)
	{
		if (players == null || !stopped[channel] || players[channel] == null) {
			return;
		}
		try {
			players[channel].start();
			stopped[channel] = false;
		}
		catch (Exception exception) {}
	}

	static boolean isPlaying(int channel)
	{
		return players != null && players[channel] != null && players[channel].getState() == Player.STARTED;
	}

	/**
	 * The id last played on the channel, kept after it ends; -1 before any.
	 */
	static int getSoundId(int channel)
	{
		if (soundIds == null) {
			return -1;
		}
		return soundIds[channel];
	}

	/**
	 * MIDI track volume, 0 to 127, of the sound playing on the channel. MIDP 2.0 players have no
	 * per-track control here (no MIDIControl), so the channel's volume follows the track set.
	 */
	static void setTrackVolume(int channel, int track, int volume)
	{
		if (players == null || players[channel] == null) {
			return;
		}
		VolumeControl control = (VolumeControl)players[channel].getControl("VolumeControl");
		if (control != null) {
			control.setLevel(volume * masterVolume / 127);
		}
	}

	/**
	 * Once a frame: closes the players of sounds played to their end, keeping their ids.
	 */
	static void update()
	{
		if (players == null) {
			return;
		}
		for (int channel = 0; channel < CHANNELS; ++channel) {
			if (players[channel] != null && !stopped[channel] && players[channel].getState() != Player.STARTED) {
				close(channel);
			}
		}
	}

	/**
	 * Stops every channel and forgets what was played; loaded sounds stay.
	 */
	static void reset()
	{
		stopAll();
		release();
		if (soundIds != null) {
			for (int channel = 0; channel < CHANNELS; ++channel) {
				soundIds[channel] = -1;
			}
		}
	}

	/**
	 * Closes every channel's player; the next play builds a new one.
	 */
	static void release()
	{
		if (players == null) {
			return;
		}
		for (int channel = 0; channel < CHANNELS; ++channel) {
			close(channel);
		}
	}

	private static void close(int channel)
	{
		if (players[channel] != null) {
			players[channel].close();
			players[channel] = null;
		}
		stopped[channel] = false;
	}
}
