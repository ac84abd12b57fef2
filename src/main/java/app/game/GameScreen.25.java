package app.game;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCore implements SellaNia.TextRenderer, Updatable {

   private static long frameTime2;
   static long frameTime;
   private static boolean running2 = true;
   private static boolean paused2 = false;
   private static boolean dirty3 = false;
   static int screenState;
   static int subState;
   static int mode;
   private static boolean loaded;

   private static int bossPhase = 0;
   private static int phase = 0;
   private static boolean waiting = false;
   private static boolean inputLocked = false;
   private static boolean active2 = false;
   private static int costTotal;
   private static int frameCounter;
   private static int cursorX;
   private static int backupCount = 0;
   private static boolean soundEnabled = true;
   private static int accumulator = 0;
   private static int[] channelStates = new int[4];
   private static int lastEffectId = -1;
   private static int activeSlot = -1;
   private static int difficulty;
   private static int screenShake;
   private static int memoryFloor;

   private static byte[] scriptBytes;
   static Entity[] enemies2;
   static Entity[] armorList;
   static Entity[] accessoryList;
   private static short[][][] mapLayers;
   private static byte[] chunkHeader;
   private static byte[] chunkData;
   static byte[] flagBytes;
   private static byte[] bestScores;
   private static int listState;
   private static boolean cameraLocked;
   private static boolean failed;
   private static int[][] buttonRects;
   private static byte[] nameBuffer;
   private static byte[] dataBuffer;
   private static byte[] backupBuf;
   private static byte[] mapBytes;
   private static int cursorMode;
   static int flagI;
   private static boolean[] entryLoaded;
   private static int[] actionLevels;
   private static int[][] commandTable;
   private static int commandCount;
   private static int commandIndex;
   private static int commandArg;
   private static int commandWait;
   private static byte[] commandBuffer;
   private static int commandFlags;
   private static int[] commandLabels;
   private static int colIndex;
   private static int itemIndex;

   private static int[] chunkOffsets;
   private static int chunkCount;
   private static int chunkCursor;
   private static InputStream dataStream;
   private static boolean compressed;
   private static boolean resourceEof;
   private static boolean musicFlag;
   private static byte[] colorTable;
   private static byte[] alphaTable;
   private static long[] channelTimes;
   private static long lastMemCheck;
   private static boolean[][] cellMask;
   private static boolean[][] fadeOutFlags;
   private static byte[][] resourceNames;
   private static int fadeState;
   private static boolean fadeActive;
   private static int netState;
   private static int fadeTimer;
   private static boolean netReady;
   private static long lastVibrateTime;
   private static byte[][] frameData2;
   private static short[][] frameOffsets;
   private static int drawFlags;
   private static int cacheX;
   private static int cacheY;
   private static byte cacheCol;
   private static byte cacheRow;
   private static byte argIndex;
   private static int cacheWidth;
   private static int[] rowEnds;
   private static int[] lineWidths;
   private static byte[] cellKinds;
   private static int cacheStart;
   private static int[] colEnds;
   private static int[] blockStarts;
   private static int[] blockWidths;
   private static int[] measuredWidths;
   private static byte[] blockIds;
   private static byte[] blockAlign;
   private static byte blockIndex;
   private static int[] intArgs;
   private static int lineCount;

   private static void handleOptionsAction(int action) {
      switch(action) {
      case 0:
         // stopChannels(1) stops channel 0, the music channel.
         if(commandCount == 15) {
            try {
               if(SoundPlayer.isPlaying(0)) {
                  stopChannels(1);
               }
            } catch (Exception e) {
            }
         }

         popKeyHistory();
         setInputLock(0);
         // Take the stored entry and step back through the ten-slot history.
         int previous = commandBuffer[commandWait] & 255;
         // Wraps from 0 back to 9, keeping the index in 0 to 9.
         if(commandWait > 0) {
            --commandWait;
         } else {
            commandWait = 9;
         }

         switch(screenState) {
         case 4:
            if(subState == 0) {
               loadScreen(0, true, previous);
            } else {
               loadScreen(subState, false, previous);
            }

            commandFlags = 0;
            colIndex = 0;
            itemIndex = 0;
            // Return the cursor to the first group's label.
            commandIndex = commandLabels[commandFlags];
            loaded = true;
            return;
         case 7:
            updateMusicState();
            closeMenu();
            break;
         default:
            break;
         }

         return;
      case 1:
         // Sound toggles are tried first, then the exit item. Any other item sets commandArg to 2.
         if(!toggleSoundMenu()) {
            if(isExitSelected()) {
               toggleVibration();
               return;
            }

            commandArg = 2;
         }
         break;
      default:
         break;
      }
   }

   private static void resetState() {
      // bestScores must hold at least 20 entries. Every cleared buffer is written back to its
      // record.
      for(int i = 0; i < 20; ++i) {
         bestScores[i] = 0;
      }

      mode = 0;
      nameBuffer = null;
      mapBytes = null;
      saveNameRecord();
      saveMapRecord();
      saveFlags(true);
      cursorMode = 0;
      dataBuffer = null;
      saveHeader();
      backupBuf = null;
      saveBackupRecord();
   }

   private static boolean toggleSoundMenu() {
      if(commandCount != 7 || commandIndex != 4) {
         if(commandCount == 15 && commandIndex == 4) {
            resourceEof = !resourceEof;
            // Label 75 when on, 76 when off.
            commandTable[commandCount][4] = (resourceEof?0:1) + 75;
            if(resourceEof) {
               triggerEffect(11);
            } else {
               stopChannels(0);
            }

            loaded = true;
            return true;
         } else {
            if(commandCount == 7 && commandIndex == 3 || commandCount == 15 && commandIndex == 3) {
               musicFlag = !musicFlag;
               // Label 77 when on, 78 when off.
               commandTable[commandCount][3] = (musicFlag?0:1) + 77;
               if(musicFlag) {
                  if(commandCount == 15) {
                     playClip(9, 1);
                  } else {
                     playClip(5, 1);
                  }
               } else {
                  SoundPlayer.stopAll();
               }

               try {
                  // Blocks the calling thread for half a second after switching music.
                  Thread.sleep(500L);
               } catch (Exception e) {
                  ;
               }

               loaded = true;
               return true;
            }

            return false;
         }
      } else {
         resourceEof = !resourceEof;
         commandTable[commandCount][4] = (resourceEof?0:1) + 75;
         if(resourceEof) {
            triggerEffect(11);
         } else {
            stopChannels(0);
         }

         loaded = true;
         return true;
      }
   }

   private static boolean isExitSelected() {
      if(commandCount == 7 && commandIndex == 5 || commandCount == 15 && commandIndex == 5) {
         return true;
      } else {
         return false;
      }
   }

   private static void toggleVibration() {
      netReady = !netReady;
      // Label 18 when on, 19 when off. saveHeader below stores the new setting.
      commandTable[commandCount][commandIndex] = (netReady?0:1) + 18;
      if(netReady) {
         vibrateBriefly();
      } else if(netReady) {
         Display.getDisplay(AppHost.instance).vibrate(0);
      }

      saveHeader();
      loaded = true;
   }

   private static boolean isInSpecialScreen() {
      for(int i = 0; i < actionLevels.length; ++i) {
         if(commandCount == actionLevels[i]) {
            return true;
         }
      }

      return false;
   }

   static void loadSpawPack(String name) {
      closeSoundPack();

      try {
         Class owner = name.getClass();
         // A name starting with "/" is joined to "/SPAW" and any other name to "/SPAW/", so "/a"
         // and "a" both open "/SPAW/a".
         dataStream = owner.getResourceAsStream(name.indexOf("/") == 0
               ? new StringBuffer().append("/SPAW").append(name).toString()
               : new StringBuffer().append("/SPAW/").append(name).toString());
         // Header: compression flag, chunk count, then little-endian chunk offsets.
         compressed = dataStream.read() == 1;
         // One byte, so at most 255 offsets. On an empty stream read() returns -1, the array
         // allocation throws, and readChunk then rejects every index.
         chunkCount = dataStream.read();
         chunkOffsets = new int[chunkCount];

         for(int i = 0; i < chunkCount; ++i) {
            // Little-endian: bytes 0x10 0x27 0x00 0x00 give 10000.
            chunkOffsets[i] = dataStream.read() & 255;
            chunkOffsets[i] |= (dataStream.read() & 255) << 8;
            chunkOffsets[i] |= (dataStream.read() & 255) << 16;
            chunkOffsets[i] |= (dataStream.read() & 255) << 24;
         }

         chunkCursor = 0;
      } catch (Exception e) {
      }

      System.gc();
   }

   static byte[] readChunk(int index) {
      byte[] data = null;
      // The last offset marks the end of the data, so chunkCount offsets describe chunkCount - 1
      // chunks.
      if(index >= 0 && index < chunkCount - 1) {
         int size = chunkOffsets[index + 1] - chunkOffsets[index];
         if(size == 0) {
            return null;
         }

         try {
            // The stream only moves forward, so earlier chunks can no longer be read.
            if(index < chunkCursor) {
               return null;
            }

            // Offsets count from the stream position just after the header: the first read skips
            // chunkOffsets[index] - chunkOffsets[0] bytes.
            int gap = chunkOffsets[index] - chunkOffsets[chunkCursor];
            if(gap > 0) {
               dataStream.skip((long)gap);
            }

            data = new byte[size];
            dataStream.read(data);
            chunkCursor = index + 1;
            // Take the decompressed bytes from the shared GameCore output and clear the field so
            // it stops holding them.
            if(compressed) {
               GameCore.decompress(data);
               data = GameCore.output;
               GameCore.output = null;
            }
         } catch (Exception e) {
         }

         System.gc();
         return data;
      }

      return null;
   }

   static void closeSoundPack() {
      if(dataStream != null) {
         try {
            dataStream.close();
            dataStream = null;
         } catch (Exception e) {
            ;
         }
      }

      chunkOffsets = null;
      chunkCount = 0;
   }

   private static byte[] loadRecord(int recordId) {
      RecordStore store = null;
      byte[] data = null;

      try {
         // Creates store "a" if missing. A missing record id throws, and null is returned. The
         // store is closed either way.
         store = RecordStore.openRecordStore("a", true);
         data = store.getRecord(recordId);
      } catch (Exception e) {
      } finally {
         if(store != null) {
            try {
               store.closeRecordStore();
            } catch (Exception e) {
               ;
            }
         }
      }

      return data;
   }

   private static void initSoundTables() {
      try {
         SoundPlayer.init(37);
         SoundPlayer.setMasterVolume(100);
         GameCore.pages = new byte[3][];
         GameCore.pages[0] = "audio/x-wav".getBytes();
         GameCore.pages[1] = "audio/midi".getBytes();
         GameCore.pages[2] = "audio/mpeg".getBytes();
      } catch (Exception e) {
         ;
      }

      // Allocates 37 entries to match SoundPlayer.init(37). Ids index these tables directly.
      alphaTable = new byte[37];

      for(int i = 0; i < 37; ++i) {
         alphaTable[i] = -1;
      }

      channelTimes = new long[3];

      for(int i = 0; i < 3; ++i) {
         channelTimes[i] = -1L;
      }

      colorTable = new byte[37];
   }

   /**
    * 1 or 2 stops the music channel 0. Any other value stops both effect channels.
    */
   private static void stopChannels(int channel) {
      if(channel == 1 || channel == 2) {
         SoundPlayer.stop(0);
      } else {
         SoundPlayer.stop(1);
         SoundPlayer.stop(2);
      }
   }

   private static void updateMusicState() {
      if(musicFlag) {
         SoundPlayer.resume(0);
      }

      // States 1, 2 and 3 become the pending states 5 and 6. The second switch in updateAudio
      // applies them once channel 0 reports playing again.
      if(fadeState >= 0) {
         if(fadeState == 1) {
            fadeState = 5;
         } else if(fadeState == 2 || fadeState == 3) {
            fadeState = 6;
         }
      }

   }

   static void triggerEffect(int effectId) {
      // Effects play only while resourceEof is set and the id's alphaTable entry is 0.
      // initSoundTables sets every entry to -1.
      if(resourceEof && alphaTable[effectId] == 0) {
         boolean musicPlaying = false;
         if(hasPlatformFlag(0)) {
            try {
               musicPlaying = SoundPlayer.isPlaying(0);
            } catch (Exception e) {
               ;
            }
         }

         if(!musicPlaying) {
            int priority = colorTable[effectId] & 255;
            int channel = -1;

            try {
               // A channel time of -1 means free. Platform flag 127 restricts effects to channel
               // 1.
               if(channelTimes[1] == -1L) {
                  channel = 1;
               } else if(!hasPlatformFlag(127) && channelTimes[2] == -1L) {
                  channel = 2;
               } else {
                  // Both channels are busy: take one over only for an effect of at least equal priority.
                  int firstId = SoundPlayer.getSoundId(1);
                  int firstPriority = colorTable[firstId] & 255;
                  int secondId = SoundPlayer.getSoundId(2);
                  int secondPriority = colorTable[secondId] & 255;
                  // Example: with priority 5 on channel 1 and 3 on channel 2, a new effect of
                  // priority 5 takes channel 1 and one of priority 4 takes channel 2.
                  if(priority >= firstPriority && firstPriority >= secondPriority) {
                     channel = 1;
                  } else if(!hasPlatformFlag(127) && priority >= secondPriority) {
                     channel = 2;
                  }
               }
            } catch (Exception e) {
               ;
            }

            if(hasPlatformFlag(2)) {
               int freeMemory = (int)Runtime.getRuntime().freeMemory();
               // Skips the effect when under 150000 bytes are free on platforms with flag 2.
               if(freeMemory < 150000) {
                  channel = -1;
               }
            }

            if(channel >= 0) {
               // -2 marks the channel busy until updateAudio sees playback end.
               channelTimes[channel] = -2L;
               SoundPlayer.play(channel, effectId, 1, 100, priority);
            }
         }
      }

   }

   static void playClip(int clipId, int loops) {
      if(musicFlag) {
         boolean canPlay = true;
         if(hasPlatformFlag(2)) {
            int freeMemory = (int)Runtime.getRuntime().freeMemory();
            if(freeMemory < 150000) {
               canPlay = false;
            }
         }

         if(canPlay) {
            SoundPlayer.play(0, clipId, loops, 100, colorTable[clipId] & 255);
         }
      }

   }

   private static void updateAudio() {
      // Checks free memory at most every 2000 ms, and at once while frameTime2 is negative.
      // lastMemCheck moves only when memory was actually freed.
      if(hasPlatformFlag(107) && (musicFlag || resourceEof) && (frameTime2 < 0L || frameTime2 - lastMemCheck > 2000L)) {
         int freeMemory = (int)Runtime.getRuntime().freeMemory();
         if(freeMemory < 150000) {
            freeSoundMemory();
            lastMemCheck = frameTime2;
         }
      }

      if(screenState == 7 && musicFlag && chunkHeader != null && (!hasPlatformFlag(2) || !fadeActive)) {
         int musicId = chunkHeader[4] & 255;
         if(musicId >= 0) {
            try {
               int currentId = SoundPlayer.getSoundId(0);
               boolean playing = SoundPlayer.isPlaying(0);
               int listValue = listState;
               // Playback has stopped, so go back to state 0. The exception is state 1 with this
               // track loaded, which case 1 must still see to run its timer and rand step.
               if(!playing && fadeState != 0 && (fadeState != 1 || currentId != musicId)) {
                  fadeState = 0;
               }

               switch(fadeState) {
               case 0:
                  if(fadeActive && !canReuseCacheSlot(netState, 45000)) {
                     if(playing && currentId == musicId) {
                        fadeState = 1;
                     }
                     break;
                  }

                  boolean canPlay = true;
                  if(hasPlatformFlag(107)) {
                     int freeMemory = (int)Runtime.getRuntime().freeMemory();
                     if(freeMemory < 150000) {
                        canPlay = false;
                     }
                  }

                  if(!playing && canPlay && !fadeActive) {
                     fadeState = 5;
                     SoundPlayer.play(0, musicId, 1, 100, colorTable[musicId] & 255);
                     fadeActive = true;
                  }

                  if(listValue > 0) {
                     canPlay = true;
                     if(hasPlatformFlag(107)) {
                        int freeMemory = (int)Runtime.getRuntime().freeMemory();
                        if(freeMemory < 150000) {
                           canPlay = false;
                        }
                     }

                     if(!playing && canPlay && !fadeActive) {
                        fadeState = 6;
                        SoundPlayer.play(0, musicId, 1, 100, colorTable[musicId] & 255);
                        fadeActive = true;
                     }
                  }
                  break;
               case 1:
                  if(fadeState == 1 && !playing) {
                     touchTimer(netState);
                     fadeState = 0;
                     rand();
                  }
                  break;
               case 2:
                  if(listValue == 0) {
                     fadeState = 3;
                     touchTimer(netState);
                  }
                  break;
               case 3:
                  if(listValue == 0) {
                     if(canReuseCacheSlot(netState, 5000)) {
                        fadeState = 4;
                        // Fade level in 14-bit fixed point: 1146880 is 70 << 14, so the fade
                        // starts from 70 percent and reaches 0 after 1.4 seconds.
                        fadeTimer = 1146880;
                     }
                     break;
                  }

                  fadeState = 2;
                  break;
               case 4:
                  int elapsed = (int)frameTime;
                  // Fixed-point step of 819200 per second, which is 50 << 14, so the fade loses 50
                  // percent per second: a 100 ms frame removes 81920, or 5 percent. The int
                  // product overflows once elapsed exceeds about 2621 ms.
                  fadeTimer -= elapsed * 819200 / 1000;
                  // Drop the 14 fraction bits to get a whole percent for applyFade.
                  int volume = fadeTimer >> 14;
                  if(volume > 0) {
                     applyFade(musicId, 0, volume);
                     break;
                  }

                  applyFade(musicId, 0, 0);
                  fadeState = 1;
                  break;
               default:
                  break;
               }
            } catch (Exception e) {
               ;
            }
         }
      }

      SoundPlayer.update();
      int channel = 0;

      try {
         // Channel times: -2 means playing. With platform flag 127 a stopped channel keeps its
         // stop time and stays unusable for 500 ms. Otherwise it is freed at once.
         for(; channel < 3; ++channel) {
            if(channelTimes[channel] == -2L) {
               if(!SoundPlayer.isPlaying(channel)) {
                  if(hasPlatformFlag(127)) {
                     channelTimes[channel] = frameTime2;
                  } else {
                     channelTimes[channel] = -1L;
                  }
               }
            } else if(channelTimes[channel] >= 0L && frameTime2 - channelTimes[channel] > 500L) {
               channelTimes[channel] = -1L;
            }
         }
      } catch (Exception e) {
      }

      // Pending states are resolved only after playback has started, because applyFade does
      // nothing unless channel 0 is playing this id.
      if(screenState == 7 && musicFlag && chunkHeader != null && !hasPlatformFlag(0)) {
         int musicId = chunkHeader[4] & 255;
         switch(fadeState) {
         case 5:
            try {
               if(SoundPlayer.isPlaying(0)) {
                  applyFade(musicId, 0, 0);
                  fadeState = 1;
               }
            } catch (Exception e) {
               ;
            }
            break;
         case 6:
            try {
               if(SoundPlayer.isPlaying(0)) {
                  applyFade(musicId, 1, 0);
                  fadeState = 2;
               }
            } catch (Exception e) {
               ;
            }
            break;
         default:
            break;
         }
      }

   }

   private static void loadVolumeTable(byte[] data) {
      cellMask = new boolean[4][16];
      fadeOutFlags = new boolean[4][16];
      resourceNames = new byte[4][16];
      int pos = 0;

      // Entries: channel, kind, then sixteen values for that kind.
      while(pos < data.length) {
         int channel = data[pos++] & 255;
         int kind = data[pos++] & 255;
         if(kind == 0) {
            for(int i = 0; i < 16; ++i) {
               cellMask[channel][i] = (data[pos++] & 255) == 1;
            }
         } else if(kind == 1) {
            for(int i = 0; i < 16; ++i) {
               fadeOutFlags[channel][i] = (data[pos++] & 255) == 1;
            }
         } else if(kind == 2) {
            for(int i = 0; i < 16; ++i) {
               resourceNames[channel][i] = data[pos++];
            }
         }
      }

      fadeState = 0;
      fadeActive = false;
      netState = allocCacheSlot();
   }

   private static int scaleVolume(int channel, int track, int percent) {
      // The base is 0 to 255. A base of 200 at 70 percent gives 140.
      int base = resourceNames[channel][track] & 255;
      return base * percent / 100;
   }

   private static void applyFade(int musicId, int mode, int percent) {
      int currentId = SoundPlayer.getSoundId(0);
      boolean playing = SoundPlayer.isPlaying(0);
      // Only ids 0 to 2 pass the 7 mask, which keeps musicId inside the four-row volume tables.
      if(playing && currentId == musicId && (7 & 1 << musicId) != 0) {
         // Mode 0 pins tracks flagged in cellMask at 70 percent, and mode 1 does the same for
         // tracks flagged in fadeOutFlags. All other tracks follow percent.
         if(mode == 0) {
            for(int track = 0; track < 16; ++track) {
               int volume = scaleVolume(musicId, track, percent);
               if(cellMask[musicId][track]) {
                  volume = scaleVolume(musicId, track, 70);
               }

               SoundPlayer.setTrackVolume(0, track, volume);
            }
         } else {
            for(int track = 0; track < 16; ++track) {
               int volume = scaleVolume(musicId, track, percent);
               if(fadeOutFlags[musicId][track]) {
                  volume = scaleVolume(musicId, track, 70);
               }

               SoundPlayer.setTrackVolume(0, track, volume);
            }
         }
      }

   }

   static void vibrateBriefly() {
      long elapsed = System.currentTimeMillis() - lastVibrateTime;
      // At most one 800 ms vibration per second, and only while netReady is set.
      if(netReady && elapsed > 1000L) {
         Display.getDisplay(AppHost.instance).vibrate(800);
         lastVibrateTime = System.currentTimeMillis();
      }

   }

   private static void loadFrameTable(int slot, byte[] data) {
      int pos = 0;
      // Layout: a count, count ints holding each entry's end offset, then the text bytes. The byte
      // total is the last end offset.
      int count = readInt(data, 0);
      pos += 4;
      frameOffsets[slot] = new short[count];

      for(int i = 0; i < count; ++i) {
         // Stored as short and read back with & 0xffff, so offsets up to 65535 survive. A count of
         // 0 makes the allocation below throw.
         frameOffsets[slot][i] = (short)readInt(data, pos);
         pos += 4;
      }

      frameData2[slot] = new byte[frameOffsets[slot][count - 1]];

      for(int i = 0; i < frameData2[slot].length; ++i) {
         frameData2[slot][i] = data[pos++];
      }

   }

   private static void unloadFrameTable(int slot) {
      frameOffsets[slot] = null;
      frameData2[slot] = null;
      System.gc();
   }

   private static int getFrameValue2(int slot, int entry) {
      // An entry starts where the previous one ends, and entry 0 starts at 0. Returns -1 for a bad
      // slot or entry.
      return slot >= 0 && slot < 30 && frameData2[slot] != null && frameOffsets[slot] != null && entry >= 0 && entry < frameOffsets[slot].length?(entry == 0?0:frameOffsets[slot][entry - 1] & '\uffff'):-1;
   }

   private static int getFrameDelta(int slot, int entry, int start) {
      return slot >= 0 && slot < 30 && frameData2[slot] != null && frameOffsets[slot] != null && entry >= 0 && entry < frameOffsets[slot].length && start >= 0?(frameOffsets[slot][entry] & '\uffff') - start:-1;
   }

   private static void setTimeSlot(int index, int value) {
      // Only the first ten slots are stored. Larger indexes are ignored and negative ones throw.
      if(index < 10) {
         intArgs[index] = value;
      }

   }

   private static boolean drawTextBlock(Graphics graphics, Sprite[] fonts, Sprite icons, int textId, int entryId, int fontIndex, int x, int y, int width, int height, int block, int flags) {
      // Layout state is cached per text and entry pair and reset only when either changes.
      if(textId != cacheX || entryId != cacheY) {
         blockIndex = 0;
         cacheStart = 0;
         cacheX = textId;
         cacheY = entryId;
         cacheCol = (byte)fontIndex;
         cacheWidth = fonts[fontIndex].getHeight();
         cacheRow = 0;
         argIndex = 0;
      }

      int start = getFrameValue2(textId, entryId);
      int length = getFrameDelta(textId, entryId, start);
      byte[] text = frameData2[textId];
      int left = x;
      Sprite.setGraphics(graphics);
      // Lines are laid out lazily up to the requested block. Earlier blocks come from the cache.
      if(block >= blockIndex) {
         int from = blockIndex == 0 ? start : rowEnds[blockStarts[blockIndex]] + 1;
         layoutLines(fonts, icons, text, from, blockIndex == 0 ? length : start + length - from, width, height, block);
      }

      // Vertical alignment unless flag 16 is set: bottom with flag 32, otherwise centred.
      if((flags & 16) == 0) {
         if((flags & 32) != 0) {
            y += height - blockWidths[block];
         } else {
            // The shift binds after the subtraction: height 100 and block height 60 move y down by
            // 20.
            y += height - blockWidths[block] >> 1;
         }
      }

      // The block's own saved state replaces the running state while it draws and is restored
      // afterwards, so later layout continues from where it stopped.
      byte savedArg = argIndex;
      argIndex = blockIds[block];
      byte savedFont = cacheCol;
      cacheCol = blockAlign[block];
      int end = blockStarts[block + 1];
      lineCount = 0;

      for(int line = blockStarts[block]; line < end; ++line) {
         ++lineCount;
         if((flags & 8) != 0) {
            x = left + width - lineWidths[line];
         } else if((flags & 1) != 0) {
            // Centres the line: the spare width is halved.
            x = left + (width - lineWidths[line] >> 1);
         }

         // Later lines start one byte past the previous row end, skipping the break byte.
         int lineStart = line == 0 ? start : rowEnds[line - 1] + 1;
         int offset = lineHeight(fonts[cellKinds[line]]);
         computeBounds(fonts, icons, text, lineStart, rowEnds[line] - lineStart, x, y + (offset - lineHeight(fonts[cacheCol])));
         if((drawFlags & 1) != 0) {
            graphics.setColor(6934259);
            graphics.drawLine(left, y + offset + (cacheWidth >> 1), left + width, y + offset + (cacheWidth >> 1));
         }

         // y advances only between lines, so after the loop it marks the top of the last line.
         if(line < end - 1) {
            y += cacheWidth + offset;
         }
      }

      argIndex = savedArg;
      cacheCol = savedFont;
      // True when this block reaches the end of the entry, meaning no further block follows.
      return colEnds[block + 1] == start + length;
   }

   private static int measureBlock(Sprite[] fonts, Sprite icons, int textId, int entryId, int fontIndex, int width, int height, int block) {
      if(textId != cacheX || entryId != cacheY) {
         blockIndex = 0;
         cacheStart = 0;
         cacheX = textId;
         cacheY = entryId;
         cacheCol = (byte)fontIndex;
         cacheWidth = fonts[fontIndex].getHeight();
         cacheRow = 0;
         argIndex = 0;
      }

      if(blockIndex <= 0) {
         int start = getFrameValue2(textId, entryId);
         int length = getFrameDelta(textId, entryId, start);
         int from = blockIndex == 0 ? start : rowEnds[blockStarts[blockIndex]] + 1;
         int count = blockIndex == 0 ? length : start + length - from;
         // Measures with a fixed height of 432 and block 0, and lays out only when nothing is
         // cached yet.
         layoutLines(fonts, icons, frameData2[textId], from, count, width, 432, 0);
      }

      return measuredWidths[0];
   }

   private static int measureLine(Sprite[] fonts, Sprite icons, int textId, int entryId, int fontIndex, int width, int height, int block) {
      if(textId != cacheX || entryId != cacheY) {
         blockIndex = 0;
         cacheStart = 0;
         cacheX = textId;
         cacheY = entryId;
         cacheCol = (byte)fontIndex;
         cacheWidth = fonts[fontIndex].getHeight();
         cacheRow = 0;
         argIndex = 0;
      }

      if(block >= blockIndex) {
         int start = getFrameValue2(textId, entryId);
         int length = getFrameDelta(textId, entryId, start);
         int from = blockIndex == 0 ? start : rowEnds[blockStarts[blockIndex]] + 1;
         int count = blockIndex == 0 ? length : start + length - from;
         layoutLines(fonts, icons, frameData2[textId], from, count, width, height, block);
      }

      return blockWidths[block];
   }

}
