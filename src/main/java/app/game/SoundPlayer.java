package app.game;

import javax.microedition.media.Player;

/**
 * Sound manager of the platformer: one MMAPI player a channel.
 */
final class SoundPlayer
{
	private static Player[] players;

	static void stopAll()
	{
		if (players == null) {
			return;
		}
		for (int channel = 0; channel < players.length; ++channel) {
			try {
				if (players[channel] != null) {
					players[channel].stop();
				}
			}
			catch (Exception exception) {}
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
		for (int channel = 0; channel < players.length; ++channel) {
			if (players[channel] != null) {
				players[channel].close();
				players[channel] = null;
			}
		}
	}
}
