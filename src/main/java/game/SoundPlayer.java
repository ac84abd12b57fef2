/*
 * Animates one instance through an Animation and, in static members, runs a per-slot sound engine.
 * setSequence and play pick an animation, update or advance moves its frame by elapsed
 * milliseconds, and paint draws it. On the sound side init must run first. playSound and stopSound
 * only enqueue into a fixed ring per slot. processCommands, reached directly, through pumpSounds
 * or from the worker's run loop, drains each ring and drives that slot's Player, with queueing and
 * draining both synchronized on the class.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

final class SoundPlayer
implements Runnable
{
  /**
   * Animation id inside sequence; -1 means nothing is set, and most methods then return early or
   * report -1.
   */
  private int currentFrame;
  private int frame;
  private Animation sequence;
  private int repeatCount;
  private int elapsed;
  /**
   * Repeats still allowed after the current pass; a negative value repeats forever and is never
   * decremented.
   */
  private int loopsLeft;
  private boolean finished;
  private int soundId;
  int offsetX;
  int offsetY;
  /** Queued commands per slot. */
  private static final int N_COMMANDS = 7;
  /** Ints per queued command. */
  private static final int CMD_STRIDE = 5;
  /**
   * Milliseconds per tick; with tickRate 20 this is 50, so a frame lasting 3 ticks takes 150 ms.
   */
  private static int frameTime = 1000 / LevelLoader.tickRate;
  private static final int SLOT_COUNT = LevelLoader.spriteCount;
  private static int volume;
  private static int sampleCount;
  private static boolean initialized;
  private static byte[][] soundData;
  private static int[] soundRates;
  /**
   * commands is one flat array holding every slot's ring: slot s, position p, field f sits at s*35
   * + p*5 + f.
   */
  private static boolean muted = false; private static int[] commands;
  private static int[] commandHead;
  private static int[] commandCount;
  private static Thread worker;
  private static SoundPlayer instance;
  private static Player[] players;
  /**
   * Players built at load time, indexed by sound number and shared with players when preloadSounds
   * is set.
   */
  private static Player[] preloaded;
  private static int[] playingIds;
  private static int[] repeats;
  /**
   * Slot state: 0 no player, 1 prepared or stopped, 2 started, 3 paused by command 5.
   */
  private static int[] states;
  private static int[] delays;
  private static int[] loops;
  
  SoundPlayer()
  {
    reset();
  }
  
  SoundPlayer(Animation sequence, int x, int y)
  {
    reset();
    offsetX = x;
    offsetY = y;
    setSequence(sequence);
  }
  
  final void reset()
  {
    offsetX = 0;
    offsetY = 0;
    currentFrame = -1;
    frame = 0;
    sequence = null;
    repeatCount = 0;
    elapsed = 0;
    loopsLeft = 1;
    finished = true;
    if (LevelLoader.debugEnabled) {
      soundId = -1;
    }
  }
  
  final void setOffset(int x, int y)
  {
    offsetX = x;
    offsetY = y;
  }
  
  final Animation getSequence()
  {
    return sequence;
  }
  
  final void setSequence(Animation sequence)
  {
    this.sequence = sequence;
    // Id -1 clears the current animation, so a new sequence shows nothing until play picks an id;
    // seek then returns -1 without touching frame.
    play(-1, -1);
  }
  
  final void play(int frameId, int loopCount)
  {
    if ((finished) || (frameId != currentFrame))
    {
      currentFrame = frameId;
      seek(0);
      // loopCount 3 gives loopsLeft 2, so three passes in all; loopCount 0 gives -1, which repeats
      // forever.
      loopsLeft = (loopCount - 1);
      finished = false;
    }
  }
  
  final int getCurrentFrame()
  {
    return currentFrame;
  }
  
  final int seek(int target)
  {
    if (currentFrame < 0) {
      return -1;
    }
    // Wraps by subtracting the frame count while target is larger: with 4 frames, 9 becomes 5 and
    // then 1.
    for (int i = getFrameCount(); target > i; target -= i) {}
    frame = target;
    elapsed = 0;
    return target;
  }
  
  final int getFrame()
  {
    return frame;
  }
  
  final int getFrameCount()
  {
    if (currentFrame >= 0) {
      return sequence.frameCount(currentFrame);
    }
    return -1;
  }
  
  private int frameDuration()
  {
    if (currentFrame >= 0) {
      return sequence.frameDuration(currentFrame, frame) * frameTime;
    }
    return 0;
  }
  
  final boolean isFinished()
  {
    if (currentFrame < 0) {
      return true;
    }
    if (loopsLeft < 0) {
      return false;
    }
    return finished;
  }
  
  final void paint()
  {
    if (currentFrame < 0) {
      return;
    }
    if ((LevelLoader.debugEnabled) && (LevelLoader.debugEnabled) && (soundId != -1))
    {
      GameScreen.selectChannel(11);
      GameScreen.sendCommand(11, 1, soundId);
    }
    sequence.drawAnimFrame(GameScreen.mixBuffer, currentFrame, frame, offsetX, offsetY, 0);
    if (LevelLoader.debugEnabled) {
      GameScreen.endCommand();
    }
  }
  
  final void update()
  {
    // At 1000 ticks per second one call advances one millisecond; otherwise it advances by the
    // screen's frameDelta.
    if (LevelLoader.tickRate == 1000)
    {
      advance(1);
      return;
    }
    advance(GameScreen.frameDelta);
  }
  
  final void advance(int delta)
  {
    if ((finished) || (currentFrame < 0)) {
      return;
    }
    elapsed += delta;
    int i = frameDuration();
    // singleStep moves at most one frame per call and keeps any leftover time for the next call.
    if (LevelLoader.singleStep)
    {
      if (elapsed >= i)
      {
        elapsed -= i;
        if (frame < sequence.frameCount(currentFrame) - 1)
        {
          frame += 1;
        }
        else if (loopsLeft != 0)
        {
          if (loopsLeft > 0) {
            loopsLeft -= 1;
          }
          frame = 0;
        }
        else
        {
          finished = true;
        }
      }
    }
    else
    {
      // Consumes all elapsed time: with 50 ms frames and elapsed 120, two frames pass and 20 ms
      // remain.
      while (elapsed >= i)
      {
        elapsed -= i;
        if (frame < sequence.frameCount(currentFrame) - 1)
        {
          frame += 1;
        }
        else
        {
          if (loopsLeft == 0)
          {
            finished = true;
            // The last frame stays shown; later advance calls return at once because finished is
            // set.
            return;
          }
          if (loopsLeft > 0) {
            loopsLeft -= 1;
          }
          frame = 0;
        }
        i = frameDuration();
      }
    }
  }
  
  /**
   * Reduces an index into 0..6 by repeated steps: 9 becomes 2 and -1 becomes 6.
   */
  private static int wrapIndex(int index)
  {
    for (; index >= N_COMMANDS; index -= N_COMMANDS) {}
    for (; index < 0; index += N_COMMANDS) {}
    return index;
  }
  
  /**
   * Slot 2, position 3 maps to 2*35 + 3*5 = 85, the command code; fields 1 to 4 follow it.
   */
  private static final int commandIndex(int slot, int position)
  {
    return slot * N_COMMANDS * CMD_STRIDE + position * CMD_STRIDE;
  }
  
  private static final int readCommand(int slot, int field)
  {
    return commands[(commandIndex(slot, commandHead[slot]) + field)];
  }
  
  private static synchronized void queueCommand(int slot, int command, int arg1, int arg2, int arg3, int arg4)
  {
    if (!initialized) {
      return;
    }
    // A full queue drops its oldest command to make room for the new one.
    if (commandCount[slot] >= N_COMMANDS)
    {
      commandHead[slot] = wrapIndex(commandHead[slot] + 1);
      commandCount[slot] -= 1;
    }
    int i = commandHead[slot];
    int j = commandCount[slot];
    int k = wrapIndex(i + j);
    for (int m = 0; m < j; m++)
    {
      int n = commandIndex(slot, wrapIndex(k - m - 1));
      // An older entry with the same code is blanked to 0, which processCommands skips; for codes
      // 3 and 1 only when its priority is at least the new one. Blanked entries still take up
      // queue room.
      if ((commands[n] == command) && (((command != 3) && (command != 1)) || (commands[(n + 2)] >= arg2))) {
        commands[n] = 0;
      }
    }
    int m = commandIndex(slot, k);
    commands[m] = command;
    commands[(m + 1)] = arg1;
    commands[(m + 2)] = arg2;
    commands[(m + 3)] = arg3;
    commands[(m + 4)] = arg4;
    commandCount[slot] += 1;
  }
  
  static void init(int option)
  {
    // With sound off nothing is allocated and initialized stays false, so the guarded methods do
    // nothing.
    if (!LevelLoader.soundEnabled) {
      return;
    }
    players = new Player[SLOT_COUNT];
    if (LevelLoader.preloadSounds) {
      preloaded = new Player[38];
    }
    playingIds = new int[SLOT_COUNT];
    repeats = new int[SLOT_COUNT];
    states = new int[SLOT_COUNT];
    delays = new int[SLOT_COUNT];
    loops = new int[SLOT_COUNT];
    commands = new int[SLOT_COUNT * N_COMMANDS * CMD_STRIDE];
    commandHead = new int[SLOT_COUNT];
    commandCount = new int[SLOT_COUNT];
    for (int i = 0; i < SLOT_COUNT; i++)
    {
      playingIds[i] = -1;
      commandHead[i] = 0;
      commandCount[i] = 0;
    }
    sampleCount = 38;
    soundData = new byte[sampleCount][];
    soundRates = new int[sampleCount];
    volume = 100;
    initialized = true;
    // In threaded mode a separate instance runs run() on its own thread; otherwise pumpSounds
    // processes the queues on the caller's thread.
    if (LevelLoader.threadedSound)
    {
      instance = new SoundPlayer();
      worker = new Thread(instance);
      worker.start();
    }
  }
  
  static void loadSound(byte[] data, int type, int index, boolean flag) throws IOException, MediaException
  {
	  if(!LevelLoader.soundEnabled || !initialized)
		  return;
    soundData[index] = data;
    soundRates[index] = type;
    // With preloading the Player is built now and the bytes dropped, so the sound then lives only
    // in preloaded.
    if (LevelLoader.preloadSounds)
    {
      preloaded[index] = Manager.createPlayer(new ByteArrayInputStream(soundData[index]), GameScreen.contentType(soundRates[index]));
      soundData[index] = null;
    }
  }
  
  static boolean hasSound(int index)
  {
    if ((soundData != null) && (index < soundData.length) && (soundData[index] != null)) {
      return true;
    }
    if ((preloaded != null) && (index < preloaded.length) && (preloaded[index] != null)) {
      return true;
    }
    return false;
  }
  
  static void releaseSound(int index)
  {
	  if(!LevelLoader.soundEnabled || !initialized)
		  return;
    if (index < 0) {
      return;
    }
    soundData[index] = null;
    if (LevelLoader.preloadSounds)
    {
      if ((preloaded != null) && (preloaded[index] != null)) {
        preloaded[index].close();
      }
      preloaded[index] = null;
      // Slots whose recorded id is this sound lose their player reference and drop to state 0; the
      // shared Player was closed just above.
      for (int i = 0; i < SLOT_COUNT; i++)
        if (index == getSoundIdForSlot(i))
        {
          states[i] = 0;
          players[i] = null;
        }
    }
    GameScreen.notifySoundChanged();
  }
  
  static void playSound(int slot, int soundIndex, int loopCount, int reserved, int priority)
  {
	  if(!LevelLoader.soundEnabled)
		  return;
    if (soundIndex < 0) {
      return;
    }
    // Queued as code 3 with sound index, priority, 100 and loop count; nothing plays until the
    // queue is processed.
    queueCommand(slot, 3, soundIndex, priority, 100, loopCount);
  }
  
  static final void stopSound(int slot)
  {
	  if(!LevelLoader.soundEnabled)
		  return;
    queueCommand(slot, 4, -1, -1, -1, -1);
  }
  
  private static void prepareSound(int slot) throws IOException, MediaException
  {
	  if(!LevelLoader.soundEnabled)
		  return;
    int i = readCommand(slot, 1);
    int j = readCommand(slot, 2);
    // While the slot plays, a request whose priority value is above the stored one is ignored,
    // keeping the current sound.
    if ((states[slot] == 2) && (repeats[slot] < j)) {
      return;
    }
    if ((playingIds[slot] == i) && (states[slot] != 0)) {
      return;
    }
    releaseSlot(slot);
    if (LevelLoader.preloadSounds) {
      // Shares the cached Player; if none exists, a new one is built from the stored bytes below.
      players[slot] = preloaded[i];
    }
    if (players[slot] == null)
    {
      if (soundData[i] == null) {
        return;
      }
      players[slot] = Manager.createPlayer(new ByteArrayInputStream(soundData[i]), GameScreen.contentType(soundRates[i]));
    }
    if (players[slot] == null) {
      return;
    }
    players[slot].realize();
    players[slot].prefetch();
    states[slot] = 1;
    playingIds[slot] = i;
  }
  
  static void resetVolume(int level)
  {
	  if(!LevelLoader.soundEnabled || !initialized)
		  return;
    volume = 100;
  }
  
  /**
   * In threaded mode this only starts the worker when it isn't alive; otherwise it drains the
   * queues on the calling thread.
   */
  static void pumpSounds()
  {
    if (LevelLoader.threadedSound)
    {
      if ((worker != null) && (!worker.isAlive())) {
        worker.start();
      }
    }
    else {
      processCommands();
    }
  }
  
  private static synchronized void processCommands()
  {
	  if(!LevelLoader.soundEnabled || !initialized)
		  return;
    for (int slot = 0; slot < SLOT_COUNT; slot++)
    {
      // A slot marked playing whose Player is no longer in the MMAPI STARTED state (400) goes back
      // to 1, so prepareSound can replace it regardless of priority.
      if ((commandCount[slot] > 0) && (states[slot] == 2))
      {
        boolean isReadyResult;
        try
        {
          isReadyResult = isReady(slot);
        }
        catch (Exception e)
        {
          isReadyResult = false;
        }
        if (!isReadyResult) {
          states[slot] = 1;
        }
      }
      while (commandCount[slot] > 0)
      {
        try
        {
          // Each command is handled in its own try, so a failing one is still removed from the
          // ring below.
          int command = readCommand(slot, 0);
          switch (command)
          {
          case 1: 
            prepareSound(slot);
            break;
          case 2: 
            releaseSlot(slot);
            break;
          case 3: 
            if (LevelLoader.soundEnabled)
            {
              prepareSound(slot);
              if ((states[slot] == 1) && (players[slot] != null))
              {
                int id = readCommand(slot, 1);
                int priority = readCommand(slot, 2);
                int loopCount = readCommand(slot, 4);
                int delay = readCommand(slot, 3);
                // Loop count 0 becomes -1, which the MMAPI Player treats as endless looping.
                if (loopCount == 0) {
                  players[slot].setLoopCount(-1);
                } else {
                  players[slot].setLoopCount(loopCount);
                }
                players[slot].start();
                states[slot] = 2;
                delays[slot] = delay;
                loops[slot] = loopCount;
                repeats[slot] = priority;
                playingIds[slot] = id;
              }
            }
            break;
          case 4: 
            if (players[slot] != null)
            {
              players[slot].stop();
              states[slot] = 1;
              if (LevelLoader.releaseOnStop) {
                releaseSlot(slot);
              }
            }
            break;
          // Codes 5 and 6 pause and resume: 5 only acts on a started slot, 6 only on a paused one.
          case 5: 
            if ((states[slot] == 2) && (players[slot] != null))
            {
              players[slot].stop();
              states[slot] = 3;
            }
            break;
          case 6: 
            if ((states[slot] == 3) && (players[slot] != null))
            {
              players[slot].start();
              states[slot] = 2;
            }
            break;
          default: 
            break;
          }
        }
        catch (Exception e) {}
        commandHead[slot] = wrapIndex(commandHead[slot] + 1);
        commandCount[slot] -= 1;
      }
    }
  }
  
  public final void run()
  {
    while (worker != null)
    {
      processCommands();
      try
      {
        // Sleeps 1000 / threadSleepDivisor ms between passes; a divisor of 20 gives 50 ms. The
        // loop ends only when worker becomes null.
        Thread.sleep(1000 / LevelLoader.threadSleepDivisor);
      }
      catch (Exception e) {}
    }
  }
  
  protected static boolean isReady(int slot)
  {
    if (!LevelLoader.soundEnabled || !initialized) {
      return false;
    }
    if (players[slot] == null) {
      return false;
    }
    if (players[slot].getState() != 400) {
      return false;
    }
    return true;
  }
  
  private static void releaseSlot(int slot) throws MediaException
  {
    if (!LevelLoader.soundEnabled || !initialized) {
      return;
    }
    if (players[slot] != null)
    {
      players[slot].stop();
      players[slot].deallocate();
      int id;
      // Shared preloaded Players are not closed, so they can be used again; others are.
      if ((!LevelLoader.preloadSounds) || ((id = playingIds[slot]) < 0) || (preloaded[id] == null)) {
        players[slot].close();
      }
      players[slot] = null;
      GameScreen.notifySoundChanged();
    }
    states[slot] = 0;
  }
  
  static void updateAll()
  {
    for (int i = 0; i < SLOT_COUNT; i++) {
      stopSound(i);
    }
    if (!LevelLoader.threadedSound)
    {
      pumpSounds();
      return;
    }
    // In threaded mode the queue is drained here only when soundDirty is set; otherwise the worker
    // handles it.
    if (GameScreen.soundDirty) {
      processCommands();
    }
  }
  
  static int getSoundIdForSlot(int slot)
  {
    if (!initialized) {
      return -1;
    }
    if (playingIds != null) {
      return playingIds[slot];
    }
    return -1;
  }
  
  static void tick()
  {
    // Does nothing unless catchErrors is set; exceptions from the stop-and-process pass are
    // swallowed.
    if (LevelLoader.catchErrors) {
      try
      {
        updateAll();
        if ((LevelLoader.threadedSound) && (GameScreen.soundDirty)) {
          processCommands();
        }
      }
      catch (Exception e) {}
    }
  }
}
