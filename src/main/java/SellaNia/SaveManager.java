/*
 * Plays MIDI music tracks stored as application resources, keeping at most one current player.
 * play stops any current player, reopens the resource stream for the requested index through
 * loadTrack, then creates a player and takes it through realize, prefetch and start. playerUpdate,
 * registered as listener on each player, frees a player once it ends, fails or stops, and clears
 * the field if it is still the current one.
 */
package SellaNia;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SaveManager implements PlayerListener {
    private InputStream[] trackStreams;
    private Player player;

    public final void loadTrack(final int n) {
        if (this.trackStreams == null) {
            // Created lazily with five slots, one per track index 0 to 4.
            this.trackStreams = new InputStream[5];
        }
        switch (n) {
            case 4: {
                try {
                    this.trackStreams[4] = this.getClass().getResourceAsStream("/mtmg");
                } catch (Throwable t) {
                    GloftGLMH.showError("PlaySound", t, "Error when making loading sounds");
                }
                break;
            }
            default: {
                final int n2 = n;
                try {
                    // Indices other than 4 map to "/mts" plus index+1, so index 0 opens "/mts1"
                    // and index 3 opens "/mts4".
                    this.trackStreams[n2] = this.getClass()
                            .getResourceAsStream(new StringBuffer().append("/mts").append(n2 + 1).toString());
                } catch (Throwable t2) {
                    GloftGLMH.showError("PlaySound", t2, "Error when making loading sounds");
                }
                break;
            }
        }
    }

    public final void play(final int n) {
        if (n < 0) {
            return;
        }
        if (n > 4) {
            return;
        }
        if (!GloftGLMH.started) {
            return;
        }
        try {
            if (this.player != null) {
                try {
                    this.player.stop();
                } catch (Exception ex) {}
            }
            try {
                // The stream is reopened on every call, so each new player reads its track from
                // the start.
                this.loadTrack(n);
            } catch (Throwable t) {}
            this.player = Manager.createPlayer(this.trackStreams[n], "audio/midi");
            this.player.addPlayerListener(this);
            try {
                // Each stage has its own catch, so a failure in one stage still lets the later
                // stages be tried.
                this.player.realize();
            } catch (Exception ex2) {}
            try {
                this.player.prefetch();
            } catch (Exception ex3) {}
            try {
                this.player.start();
            } catch (Exception ex4) {}
        } catch (Throwable t2) {}
    }

    public final void stop() {
        if (this.player == null) {
            return;
        }
        try {
            this.player.stop();
        } catch (Exception ex) {}
    }

    public final void playerUpdate(final Player player, final String s, final Object o) {
        if (s == "endOfMedia" || s == "error" || s == "stopped") {
            try {
                player.deallocate();
                player.close();
                // An older player can report late after play has replaced it, so the field is only
                // cleared when it still refers to the reporting player.
                if (player == this.player) {
                    this.player = null;
                }
            } catch (Exception ex) {}
        }
    }
}
