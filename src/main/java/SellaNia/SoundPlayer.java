/*
 * Plays one of six MIDI tracks packaged as resources, one at a time, through a single Player.
 * playTrack stops any current player, reopens the track's resource stream through setLanguageIdx,
 * then builds and starts a new player. The listener callback releases a player when it ends, fails
 * or stops, and clears the field if that player is still current. Playback is refused until
 * GloftGLMH.started is true.
 */
package SellaNia;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements javax.microedition.media.PlayerListener {

    private Player player;
    /**
     * Streams indexed by track number 0 to 5, created lazily.
     */
    private InputStream[] streams;

    public final void setLanguageIdx(int langIdx) {
        if (streams == null) {
            streams = new InputStream[6];
        }
        // Indices 4 and 5 have their own resource names; any other index n opens "/mts" followed
        // by n+1, so 2 opens "/mts3".
        switch (langIdx) {
            case 4:
                try {
                    streams[4] = this.getClass().getResourceAsStream("/mtmg");
                } catch (Throwable throwable) {
                    GloftGLMH.showError("PlaySound", throwable, "Error when making loading sounds");
                }
                break;
                
            default:
                try {
                    streams[langIdx] = this.getClass().getResourceAsStream("/mts" + (langIdx + 1));
                } catch (Throwable throwable) {
                    GloftGLMH.showError("PlaySound", throwable, "Error when making loading sounds");
                }
                break;

            case 5:
                try {
                    streams[5] = this.getClass().getResourceAsStream("/mtcg");
                } catch (Throwable throwable) {
                    GloftGLMH.showError("PlaySound", throwable, "Error when making loading sounds");
                }
                break;

        }
    }

    public final void playTrack(int trackIdx) {
        if (trackIdx < 0) {
            return;
        }
        if (trackIdx > 5) {
            return;
        }
        if (!GloftGLMH.started) {
            return;
        }
        try {
            if (this.player != null) {
                try {
                    this.player.stop();
                } catch (Exception exception) {
                }
            }
			
            try {
                // The stream is opened again so each new player reads the track from its start.
                this.setLanguageIdx(trackIdx);
            } catch (Throwable throwable) {
            }
            // A failure here or in adding the listener ends the call through the outer catch;
            // later steps are wrapped so that one failing does not stop the rest.
            this.player = Manager.createPlayer(this.streams[trackIdx], "audio/midi");
            this.player.addPlayerListener(this);
			
            try {
                this.player.realize();
            } catch (Exception exception) {
            }
            try {
                this.player.prefetch();
            } catch (Exception exception) {
            }
            // Rewinds to the beginning before starting.
            this.player.setMediaTime(0L);
            try {
                this.player.start();
            } catch (Exception exception) {
            }
        } catch (Throwable throwable) {
        }
    }

    public final void stopPlayback() {
        if (this.player == null) {
            return;
        }
        try {
            // Stopping makes the player post a stopped event, which playerUpdate handles by
            // releasing it.
            this.player.stop();
        } catch (Exception exception) {
        }
    }

    public final void playerUpdate(Player p, String eventType, Object eventData) {
        // Only ending events release the player. The field is cleared only if p is still current,
        // so a newer player started in the meantime is kept.
        if (eventType == "endOfMedia" || eventType == "error" || eventType == "stopped") {
            try {
                p.deallocate();
                p.close();
                if (p == this.player) {
                    this.player = null;
                }
            } catch (Exception exception) {
            }
        }
    }

}
