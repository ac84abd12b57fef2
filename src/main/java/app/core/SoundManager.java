/*
 * Combines two roles. Each instance steps through the elements of one entry in a SequenceTable,
 * advancing by elapsed time, counting loop passes and drawing the current element at a set
 * position. The static side runs two media channels fed by per-channel ring buffers of commands:
 * callers enqueue prepare, start-looping or stop commands, and a worker thread started by
 * initialize drains them under the class lock, sleeping 83 ms between passes, realizing, starting
 * and closing Players. initialize must run first; before it, enqueueing, loading, unloading and
 * draining do nothing.
 */
package app.core;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class SoundManager implements Runnable {
    /**
     * Where drawCurrent places the current element; set by the three-argument constructor or
     * setPosition.
     */
    private int posX;
    private int posY;
    private int spareCounter;
    private SequenceTable songTable;
    /**
     * Index of the sequence in songTable; -1 means none, which makes advance and drawCurrent do
     * nothing and isIdle return true.
     */
    private int currentTrack;
    private int elementIndex;
    /**
     * Time gathered since the current element began, in the units of the dt passed to advance.
     */
    private int timeAccumulator;
    /**
     * Passes left after the current one: 0 stops at the last element, a positive value counts
     * down, a negative value repeats forever.
     */
    private int loopsRemaining;
    private boolean finished;
    /**
     * Multiplier from a table duration to time units; a duration of 3 lasts 120.
     */
    private static int timeScale = 40;
    /**
     * Number of channels, set to 2 in the static initializer; sizes every per-channel array.
     */
    private static final int maxPlayers;
    private static int masterVolume;
    private static int trackCount;
    private static boolean initialized;
    /**
     * Raw bytes per track, indices 0 to 21; cleared once loadTrack has built the track's Player.
     */
    private static byte[][] trackData;
    /**
     * Per-track value passed to ResourceLoader.mimeType whenever a Player is built.
     */
    private static int[] trackTypes;
    private static boolean muted;
    private static Player[] channels;
    /**
     * One Player per loaded track, left open when a channel stops so it can be reused.
     */
    private static Player[] preloaded;
    /**
     * Last track set up on each channel; stopChannel and unloadTrack leave it unchanged, so it
     * keeps its value after the channel stops.
     */
    private static int[] channelTracks;
    /**
     * Priority of the command that started each channel; startChannel compares incoming priorities
     * with it.
     */
    private static int[] channelThreshold;
    /**
     * Channel state: 0 no prepared Player, 1 prepared or stopped, 2 started, 3 halted by type 5
     * and resumable by type 6.
     */
    private static int[] channelStates;
    /**
     * Volume from the last start-looping command, reapplied by applyMasterVolume.
     */
    private static int[] channelVolumes;
    private static int[] channelLoops;
    private static Thread worker;
    private static SoundManager workerTask;
    /**
     * Flat ring buffers of 7 commands of 5 ints per channel: type, track, priority, volume, loops;
     * see commandOffset.
     */
    private static int[] commandQueue;
    /**
     * Per-channel head index and pending count, read and written only inside methods holding the
     * class lock.
     */
    private static int[] queueHeads;
    private static int[] queueCounts;

    /**
     * Instance with no sequence; initialize uses one as the worker's Runnable.
     */
    SoundManager() {
        this.resetFields();
    }

    /**
     * startTrack(-1, -1) leaves no sequence selected, so the instance stays idle until startTrack
     * gets a valid id.
     */
    SoundManager(SequenceTable ts, int x, int y) {
        this.resetFields();
        this.posX = x;
        this.posY = y;
        this.songTable = ts;
        this.startTrack(-1, -1);
    }

    /**
     * finished set to true lets the next startTrack restart even when given the same id.
     */
    private void resetFields() {
        this.posX = 0;
        this.posY = 0;
        this.currentTrack = -1;
        this.elementIndex = 0;
        this.songTable = null;
        this.spareCounter = 0;
        this.timeAccumulator = 0;
        this.loopsRemaining = 1;
        this.finished = true;
    }

    final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    /**
     * Restarts only if the previous run ended or the id differs, so calling it each frame with the
     * same id does not rewind. loop counts total passes: loop 2 sets loopsRemaining to 1, giving
     * two passes; loop 0 or less leaves a negative count and repeats forever.
     */
    final void startTrack(int id, int loop) {
        if (this.finished || id != this.currentTrack) {
            this.currentTrack = id;
            if (this.currentTrack >= 0) {
                int count = this.songTable.elementCount(this.currentTrack);
                int index = 0;
                while (index > count) {
                    index -= count;
                }
                // Playback resumes from element 0 with no carried-over time.
                this.elementIndex = index;
                this.timeAccumulator = 0;
            }
            this.loopsRemaining = loop - 1;
            this.finished = false;
        }
    }

    final int getElementIndex() {
        return this.elementIndex;
    }

    /**
     * Length of the current element, table duration times timeScale, or 0 with no sequence.
     */
    private int getElementDuration() {
        if (this.currentTrack >= 0) {
            return this.songTable.durationOf(this.currentTrack, this.elementIndex) * timeScale;
        }
        return 0;
    }

    /**
     * True with no sequence, false while repeating forever, otherwise true once the last pass has
     * ended.
     */
    final boolean isIdle() {
        if (this.currentTrack < 0) {
            return true;
        }
        if (this.loopsRemaining < 0) {
            return false;
        }
        return this.finished;
    }

    final void drawCurrent() {
        if (this.currentTrack < 0) {
            return;
        }
        // Does nothing without a sequence; otherwise hands ResourceLoader.frameX, the current
        // element and position to the table's render.
        this.songTable.render(ResourceLoader.frameX, this.currentTrack, this.elementIndex, this.posX, this.posY, 0, 0, 0);
    }

    /**
     * Time added by a call is consumed only on the next call, since the loop runs before dt is
     * added. Example, two elements of 120, loopsRemaining 0, stored time 250: element 0 moves to 1
     * leaving 130, then 130 reaches 120 at the last element, leaving 10, and finished is set.
     */
    final void advance(int dt) {
        if (this.finished || this.currentTrack < 0) {
            return;
        }
        int duration = this.getElementDuration();
        // Catches up through as many elements as the stored time covers, possibly several in one
        // call.
        while (this.timeAccumulator >= duration) {
            this.timeAccumulator -= duration;
            if (this.elementIndex < this.songTable.elementCount(this.currentTrack) - 1) {
                ++this.elementIndex;
            } else {
                // Last element of the final pass: stop while still showing that element.
                if (this.loopsRemaining == 0) {
                    this.finished = true;
                    break;
                }
                // Negative counts are never decremented, so such sequences repeat indefinitely.
                if (this.loopsRemaining > 0) {
                    --this.loopsRemaining;
                }
                this.elementIndex = 0;
            }
            duration = this.getElementDuration();
        }
        this.timeAccumulator += dt;
    }

    /**
     * Folds a value into the ring range 0 to 6: 8 becomes 1 and -1 becomes 6.
     */
    private static int wrapIndex(int value) {
        while (value >= 7) {
            value -= 7;
        }
        while (value < 0) {
            value += 7;
        }
        return value;
    }

    /**
     * Start of a command's five ints: each channel owns 35 ints and each slot 5, so channel 1,
     * slot 2 starts at 45.
     */
    private static final int commandOffset(int channel, int slot) {
        return channel * 7 * 5 + slot * 5;
    }

    /**
     * Reads one field of the channel's oldest pending command; shown callers hold the class lock
     * and have checked the queue is not empty.
     */
    private static final int readCommandField(int channel, int field) {
        return commandQueue[SoundManager.commandOffset(channel, queueHeads[channel]) + field];
    }

    /**
     * Adds at the tail, first clearing matching pending commands by setting their type to 0.
     * A full ring drops its oldest command to make room for the new one.
     */
    private static synchronized void enqueueCommand(int channel, int type, int track, int priority, int volume, int loops) {
        if (!initialized) {
            return;
        }
        // Example of a full ring: head 3, count 7 becomes head 4, count 6, so the new tail wrap(4
        // + 6) = 3 overwrites the dropped command.
        if (queueCounts[channel] >= 7) {
            queueHeads[channel] = SoundManager.wrapIndex(queueHeads[channel] + 1);
            queueCounts[channel] = queueCounts[channel] - 1;
        }
        int head = queueHeads[channel];
        int count = queueCounts[channel];
        int tail = SoundManager.wrapIndex(head + count);
        int i = 0;
        // Walks pending commands newest first; a cleared entry keeps its slot and is popped
        // without effect when drained.
        while (i < count) {
            int slot = SoundManager.commandOffset(channel, SoundManager.wrapIndex(tail - i - 1));
            // cancel pending commands of the same type; play/loop ones only if their priority is not lower
            if (commandQueue[slot] == type && (type != 3 && type != 1 || commandQueue[slot + 2] >= priority)) {
                commandQueue[slot] = 0;
            }
            ++i;
        }
        int entry = SoundManager.commandOffset(channel, tail);
        commandQueue[entry] = type;
        commandQueue[entry + 1] = track;
        commandQueue[entry + 2] = priority;
        commandQueue[entry + 3] = volume;
        commandQueue[entry + 4] = loops;
        queueCounts[channel] = queueCounts[channel] + 1;
    }

    /**
     * Allocates the per-channel arrays and the 22-track tables, then starts the worker;
     * initialized is set before the thread starts, so its first pass already processes. The
     * argument is ignored.
     */
    static void initialize(int unused) {
        channels = new Player[maxPlayers];
        preloaded = new Player[22];
        channelTracks = new int[maxPlayers];
        channelThreshold = new int[maxPlayers];
        channelStates = new int[maxPlayers];
        channelVolumes = new int[maxPlayers];
        channelLoops = new int[maxPlayers];
        commandQueue = new int[maxPlayers * 7 * 5];
        queueHeads = new int[maxPlayers];
        queueCounts = new int[maxPlayers];
        int i = 0;
        // -1 marks a channel with no track yet, as getChannelTrack reports.
        while (i < maxPlayers) {
            SoundManager.channelTracks[i] = -1;
            SoundManager.queueHeads[i] = 0;
            SoundManager.queueCounts[i] = 0;
            ++i;
        }
        trackCount = 22;
        trackData = new byte[22][];
        trackTypes = new int[trackCount];
        masterVolume = 100;
        initialized = true;
        workerTask = new SoundManager();
        worker = new Thread(workerTask);
        SoundManager.worker.start();
    }

    /**
     * Takes a track's bytes and type from ResourceLoader after prepare(resource), builds its
     * Player at once and drops the bytes, so startChannel later uses the preloaded Player. track
     * must be below 22; negative tracks are ignored.
     */
    static final void loadTrack(String resource, int track) throws IOException, MediaException {
        if (!initialized || track < 0) {
            return;
        }
        ResourceLoader.prepare(resource);
        byte[] data = ResourceLoader.readTrackBytes(track);
        int type = ResourceLoader.sampleRate;
        boolean preload = true;
        if (initialized) {
            SoundManager.trackData[track] = data;
            SoundManager.trackTypes[track] = type;
            if (preload) {
                SoundManager.preloaded[track] = Manager.createPlayer(new ByteArrayInputStream(SoundManager.trackData[track]), ResourceLoader.mimeType(SoundManager.trackTypes[track]));
                SoundManager.trackData[track] = null;
            }
        }
    }

    /**
     * Closes and forgets the track's Player, then detaches every channel holding that track by
     * setting state 0 and a null Player, so stopChannel later skips it; channelTracks keeps the
     * old id.
     */
    static void unloadTrack(int track) {
        if (!initialized) {
            return;
        }
        if (track < 0) {
            return;
        }
        int channelTrack;
        SoundManager.trackData[track] = null;
        if (preloaded != null && preloaded[track] != null) {
            SoundManager.preloaded[track].close();
        }
        SoundManager.preloaded[track] = null;
        int channel = 0;
        while (channel < maxPlayers) {
            channelTrack = SoundManager.getChannelTrack(channel);
            if (track == channelTrack) {
                channelStates[channel] = 0;
                SoundManager.channels[channel] = null;
            }
            ++channel;
        }
        ResourceLoader.flush();
    }

    /**
     * Enqueues type 1 at priority 0, which on the worker prepares the track's Player without
     * starting it; the last argument is ignored.
     */
    static void queuePlay(int channel, int track, int unused) {
        if (track < 0) {
            return;
        }
        SoundManager.enqueueCommand(channel, 1, track, 0, -1, -1);
    }

    /**
     * Enqueues type 3 at priority 0 and volume 100, which prepares and starts the track; loops 0
     * becomes an endless loop when processed. The last two arguments are ignored.
     */
    static void queueLoop(int channel, int track, int loops, int unused1, int unused2) {
        if (track < 0) {
            return;
        }
        SoundManager.enqueueCommand(channel, 3, track, 0, 100, loops);
    }

    /**
     * Enqueues type 4, which stops the channel's Player but keeps it prepared; any earlier pending
     * stop is cleared by enqueueCommand.
     */
    static final void queueStop(int channel) {
        SoundManager.enqueueCommand(channel, 4, -1, -1, -1, -1);
    }

    /**
     * Prepares the head command's track, ending in state 1. It keeps the current Player when the
     * channel is started with a threshold below the new priority, or the same track is already set
     * up; threshold 0 and priority 0 do not block. Otherwise the old Player is released first, and
     * stopChannel must run before channelTracks is updated because it reads the old track.
     */
    private static void startChannel(int channel) throws IOException, MediaException {
        int track = SoundManager.readCommandField(channel, 1);
        int priority = SoundManager.readCommandField(channel, 2);
        if (channelStates[channel] == 2 && channelThreshold[channel] < priority) {
            return;
        }
        if (channelTracks[channel] == track && channelStates[channel] != 0) {
            return;
        }
        SoundManager.stopChannel(channel);
        SoundManager.channels[channel] = preloaded[track];
        // Falls back to a Player built from raw bytes; with neither, the channel stays empty in
        // state 0.
        if (channels[channel] == null) {
            if (trackData[track] == null) {
                return;
            }
            SoundManager.channels[channel] = Manager.createPlayer(new ByteArrayInputStream(SoundManager.trackData[track]), ResourceLoader.mimeType(trackTypes[track]));
        }
        if (channels[channel] == null) {
            return;
        }
        // Moves the Player through REALIZED to PREFETCHED; state 1 marks it ready for start in
        // processQueue.
        SoundManager.channels[channel].realize();
        SoundManager.channels[channel].prefetch();
        channelStates[channel] = 1;
        channelTracks[channel] = track;
    }

    /**
     * Forces masterVolume to 100 and reapplies each channel's stored volume as volume * master *
     * 100 / 10000, so volume 80 gives level 80. Any exception, such as a missing VolumeControl,
     * ends the loop and skips the remaining channels. The argument is ignored.
     */
    static void applyMasterVolume(int unused) {
        if (!initialized) {
            return;
        }
        masterVolume = 100;
        try {
            int channel = 0;
            while (channel < maxPlayers) {
                if (channels[channel] != null) {
                    if (SoundManager.channels[channel] != null) {
                        VolumeControl volumeControl = (VolumeControl) SoundManager.channels[channel].getControl("VolumeControl");
                        volumeControl.setLevel(SoundManager.channelVolumes[channel] * masterVolume * 100 / 10000);
                    }
                }
                ++channel;
            }
        }
        catch (Exception exception) {
            return;
        }
    }

    /**
     * Starts the worker only when the thread exists and is not alive.
     */
    static void ensureWorkerRunning() {
        if (worker != null && !SoundManager.worker.isAlive()) {
            worker.start();
        }
    }

    /**
     * Drains every pending command of each channel in queue order, under the same lock as
     * enqueueCommand, so enqueueing cannot interleave with a drain.
     */
    private static synchronized void processQueue() {
        if (!initialized) {
            return;
        }
        int channel = 0;
        while (channel < maxPlayers) {
            boolean ready = false;
            // A channel marked started whose Player is no longer STARTED, for example one that
            // reached its end, drops back to 1 so a following start-looping command can restart
            // it.
            if (queueCounts[channel] > 0 && channelStates[channel] == 2) {
                try {
                    ready = isChannelReady(channel);
                }
                catch (Exception exception) {
                    ready = false;
                }
                if (!ready) {
                    channelStates[channel] = 1;
                }
            }
            while (queueCounts[channel] > 0) {
                try {
                    int type = SoundManager.readCommandField(channel, 0);
                    switch (type) {
                        // Type 1: prepare only.
                        case 1: {
                            SoundManager.startChannel(channel);
                            break;
                        }
                        // Type 2: release the Player entirely, leaving state 0.
                        case 2: {
                            SoundManager.stopChannel(channel);
                            break;
                        }
                        // Type 3 is dropped while ResourceLoader.active; otherwise it prepares the
                        // track and starts it only if the channel ends in state 1 with a Player,
                        // so a track already playing is not restarted.
                        case 3: {
                            if (!ResourceLoader.active) {
                                SoundManager.startChannel(channel);
                                if (ResourceLoader.active) break;
                                if (channelStates[channel] != 1 || channels[channel] == null) break;
                                int track = SoundManager.readCommandField(channel, 1);
                                int priority = SoundManager.readCommandField(channel, 2);
                                int loops = SoundManager.readCommandField(channel, 4);
                                int volume = SoundManager.readCommandField(channel, 3);
                                // MMAPI rejects a loop count of 0, so 0 maps to -1, which loops
                                // indefinitely.
                                if (loops == 0) {
                                    SoundManager.channels[channel].setLoopCount(-1);
                                } else {
                                    SoundManager.channels[channel].setLoopCount(loops);
                                }
                                VolumeControl volumeControl = (VolumeControl) SoundManager.channels[channel].getControl("VolumeControl");
                                volumeControl.setLevel(volume * masterVolume * 100 / 10000);
                                SoundManager.channels[channel].start();
                                // Records what was started so startChannel and applyMasterVolume
                                // can consult it.
                                channelStates[channel] = 2;
                                channelVolumes[channel] = volume;
                                channelLoops[channel] = loops;
                                channelThreshold[channel] = priority;
                                channelTracks[channel] = track;
                                break;
                            }
                            break;
                        }
                        // Type 4: stop, keeping the Player prepared in state 1.
                        case 4: {
                            if (SoundManager.channels[channel] != null) {
                                SoundManager.channels[channel].stop();
                                channelStates[channel] = 1;
                            }
                            break;
                        }
                        // Types 5 and 6 halt a started channel into state 3 and resume it to state
                        // 2.
                        case 5: {
                            if (channelStates[channel] == 2 && channels[channel] != null) {
                                SoundManager.channels[channel].stop();
                                channelStates[channel] = 3;
                            }
                            break;
                        }
                        case 6: {
                            if (channelStates[channel] == 3 && channels[channel] != null) {
                                SoundManager.channels[channel].start();
                                channelStates[channel] = 2;
                            }
                        }
                    }
                }
                catch (Exception exception) {
                }
                // The head is popped whatever the outcome, including type 0 or an exception, so
                // one failing command cannot block the ring.
                queueHeads[channel] = SoundManager.wrapIndex(queueHeads[channel] + 1);
                queueCounts[channel] = queueCounts[channel] - 1;
            }
            ++channel;
        }
    }

    @Override
    public final void run() {
        // Loops while the worker field is set, pausing 83 ms between passes; interruptions are
        // ignored.
        while (worker != null) {
            SoundManager.processQueue();
            try {
                Thread.sleep(83);
            }
            catch (Exception exception) {
            }
        }
    }

    /**
     * True only for an initialized, existing channel whose Player is in the MMAPI STARTED state,
     * 400.
     */
    protected static boolean isChannelReady(int channel) {
        if (!initialized) {
            return false;
        }
        if (channel >= maxPlayers || channels[channel] == null) {
            return false;
        }
        if (SoundManager.channels[channel].getState() != 400) {
            return false;
        }
        return true;
    }

    /**
     * Reads the track from channelTracks, not the command at the head. A preloaded player is kept
     * open for reuse; any other player is closed.
     */
    private static void stopChannel(int channel) throws MediaException {
        if (!initialized) {
            return;
        }
        if (channels[channel] != null) {
            SoundManager.channels[channel].stop();
            SoundManager.channels[channel].deallocate();
            int track = channelTracks[channel];
            if (track < 0 || preloaded[track] == null) {
                SoundManager.channels[channel].close();
            }
            channels[channel] = null;
            ResourceLoader.flush();
        }
        // State 0 is set even without a Player, so the next startChannel builds a new one.
        channelStates[channel] = 0;
    }

    /**
     * Queues a stop on every channel; pending prepare or start commands stay ahead of it, so a
     * queued start-looping still starts and is then stopped in the same pass. When
     * ResourceLoader.active, the queue is drained now on the calling thread instead of by the
     * worker.
     */
    static void flushQueue() {
        int channel = 0;
        while (channel < maxPlayers) {
            SoundManager.queueStop(channel);
            ++channel;
        }
        if (ResourceLoader.active) {
            SoundManager.processQueue();
        }
    }

    /**
     * Returns -1 before initialize or before any track was set on the channel, otherwise the last
     * track set, even if the channel has since stopped.
     */
    static int getChannelTrack(int channel) {
        if (!initialized) {
            return -1;
        }
        if (channelTracks != null) {
            return channelTracks[channel];
        }
        return -1;
    }

    /**
     * Flushes, and drains when ResourceLoader.active, swallowing any exception so callers need not
     * handle one.
     */
    static void updateSafely() {
        try {
            SoundManager.flushQueue();
            if (ResourceLoader.active) {
                SoundManager.processQueue();
            }
        }
        catch (Exception exception) {
            return;
        }
    }

    static {
        // Two channels; every per-channel array and queue is sized from this.
        maxPlayers = 2;
        muted = false;
    }
}
