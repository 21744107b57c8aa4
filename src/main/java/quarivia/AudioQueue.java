/*
 * Runs one stage of an audio pipeline on its own thread. Producers call addPacket, which appends
 * to a locked list and wakes the thread. run loops on takePacket and processPacket, handing each
 * packet to the player's decode or play call or to the recorder's preprocess, encode or send call,
 * according to stage. takePacket moves a whole batch from the shared list into a second list read
 * by the queue thread, and dequeueOffset tracks its next unread entry. Other threads request a
 * reset or a trim through scheduleReset and scheduleDrop, which only set volatile flags that the
 * queue thread serves at the start of its next takePacket. checkOverflow compares the effective
 * count with the context's maxQueueTicks on each cycle and drops the oldest packets when the queue
 * grows too long.
 */
package quarivia;

import java.util.ArrayList;

/**
  * Represents a queue of playback or record audio data packets
  */
public class AudioQueue extends Thread {
  // AudioQueue.stage
  public static final int PLAY_DECODE = 0;
  /**
   * Stage values 0 to 4 also index context.queueProcessTimes in logStats, which has five slots.
   */
  public static final int PLAY_IO = 1;
  public static final int REC_PREPROCESS = 2;
  public static final int REC_ENCODE = 3;
  public static final int REC_SEND = 4;
  /**
   * Matches no case in stageNameOf, so it gets the default name, like any other value outside 0 to
   * 4.
   */
  public static final int STAGE_UNKNOWN = 5;

  /**
   * Shared list that addPacket appends to from producer threads. Every structural change to it
   * happens inside its own monitor, and that monitor also carries the wait and notify between the
   * producer and the queue thread.
   */
  private ArrayList packets = null;
  /**
   * Batch moved out of packets by takePacket. Only the entries at index dequeueOffset and above
   * are still unread, which is why totalPackets counts size minus dequeueOffset. takePacket,
   * dropPackets and resetQueue change it without any lock.
   */
  private ArrayList pendingPackets = null;
  /**
   * Set by shutdown. It ends the run loop, and it makes takePacket, processPacket and isDrained
   * give up.
   */
  volatile boolean stopped = false;
  PhoneCore context = null;
  /**
   * True while run is inside its loop, and false again once run returns.
   */
  boolean running = false;
  AudioPlayer player = null; // only for play stages
  AudioRecorder recorder = null; // only for rec stages
  /**
   * Shared across all queues. Each constructor increments it and copies the result into queueId,
   * so ids start at 1.
   */
  static int created = 0;
  int queueId = 0;
  int stage = 0;
  public int audioReportState = 0; // 3 or 4 once an audio report was issued
  int counter = 0;
  int spareCounter = 0;
  Thread workerThread = null;
  volatile boolean resetPending = false; // workaround to reset the queue from another thread
  long lastActiveMs = 0; // time of the last reset or drop
  volatile boolean dropPending = false; // workaround for scheduleDrop
  /**
   * -1 means no keep target is set. scheduleDrop only ever lowers a positive target. dropPackets
   * uses it when called without a target of its own, then sets it back to -1.
   */
  volatile int keepCount = -1; // scheduleDrop support
  /**
   * Running sums for logStats. processPacket adds to them only at logLevel 5 or more and only for
   * packets of at least 10 bytes. logStats clears them after reporting.
   */
  long statSamples = 0;
  long statLengthSum = 0;
  long statTimeSum = 0;
  long processStart = 0;
  long lastProcessMs = 0;
  /**
   * 0 before the first packet, 1 once it is logged on entry, 2 once its timing is logged. This
   * limits per-packet logging to the first packet unless logLevel is 11 or more.
   */
  int statState = 0;
  /**
   * Lets addPacket log the first packet at level 5 without logging every later one.
   */
  boolean firstAdd = true;
  boolean byteSizeInit = false;
  /**
   * Smoothed byte length of added packets. It stays 64 until the first non-empty packet replaces
   * it.
   */
  int avgPacketSize = 64;
  /**
   * Count of recent hard overflows. checkOverflow eases it down according to how long ago the
   * queue was last seen empty.
   */
  int overflowCount = 0;
  /**
   * Grows while the queue stays above a third of maxQueueTicks and decays when it falls below. A
   * value over 200 triggers the soft overflow signal.
   */
  int overflowScore = 0;
  /**
   * Time the queue thread last found packets empty while waiting. It stays 0 until that first
   * happens.
   */
  long lastEmptyMs = 0;
  long lastDropMs = 0;
  /**
   * Rate-limits the hard-cap warning in addPacket to one every 2000 ms.
   */
  long lastWarnMs = 0;
  /**
   * Index of the next unread entry in pendingPackets.
   */
  int dequeueOffset = 0;

  /**
    * Creates a new AudioQueue instance.
    * Either inPlayer OR inRecorder should be specified!
    *
    * @param inPlayer AudioPlayer instance (play stages)
    * @param inRecorder AudioRecorder instance (record stages)
    * @param inStage send/receive stage (one of the following):
    *                [PLAY_DECODE, PLAY_IO, REC_PREPROCESS, REC_ENCODE, REC_SEND]
    * Important: has to get a valid player (for play stages) or a
    * recorder instance for record stages.
    */
  public AudioQueue(AudioPlayer inPlayer, AudioRecorder inRecorder, int inStage) {
    // Any Throwable during setup goes to the fatal log, and the lists may then stay null.
    // addPacket and takePacket check both lists for null before using them.
    try {
      stage = inStage;
      // If both are given, the player wins and recorder stays null.
      if (inPlayer != null) {
        player = inPlayer;
        context = player.core;
      }
      else if (inRecorder != null) {
        recorder = inRecorder;
        context = recorder.core;
      }
      else {
        // invalid constructor call!
        if (context.logLevel >= 5) {
          log(5, "WARNING, invalid AudioQueue ctor call");
        }
      }
      packets = new ArrayList();
      pendingPackets = new ArrayList();
      created++;
      // The first queue gets id 1.
      queueId = created;
      if (context.logLevel >= 5) {
        log(5, "EVENT, create new audio queue " + PhoneCore.intToString(queueId));
      }
    }
    catch (Throwable t) {
      PhoneCore.logFatal("" // "FATALCATCH: gh45ftttwff"
+ "F" 
+ "A" 
+ "T" 
+ "A" 
+ "L" 
+ "C" 
+ "A" 
+ "T" 
+ "C" 
+ "H" 
+ ":"
+ " " 
+ "g" 
+ "h"
+ "4" 
+ "5" 
+ "f" 
+ "t" 
+ "t" 
+ "t" 
+ "w" 
+ "f" 
+ "f"
);
    }
  }

  /**
   * Builds a queue with neither player nor recorder. processPacket then returns false for every
   * known stage, and log writes its suffixed lines straight to the context.
   */
  public AudioQueue(PhoneCore inContext, int inStage) {
    try {
      stage = inStage;
      context = inContext;
      packets = new ArrayList();
      pendingPackets = new ArrayList();
      created++;
      queueId = created;
      if (context.logLevel >= 5) {
        log(5, "EVENT, create new audio queue " + PhoneCore.intToString(queueId));
      }
    }
    catch (Throwable t) {
      PhoneCore.logFatal("" // "FATALCATCH: gh45ftttwff"
+ "F" 
+ "A" 
+ "T" 
+ "A" 
+ "L" 
+ "C" 
+ "A" 
+ "T" 
+ "C" 
+ "H" 
+ ":"
+ " " 
+ "g" 
+ "h"
+ "4" 
+ "5" 
+ "f" 
+ "t" 
+ "t" 
+ "t" 
+ "w" 
+ "f" 
+ "f"
);
    }
  }
 
  /**
    * log an event message
    */
  void log(int loglevel, String s) {
    // Levels 0 and 1 always pass the first filter; higher levels pass only up to context.logLevel.
    // Example: at logLevel 3, a level-5 message is dropped, while a level-1 message goes on.
    if (context == null) {
      return;
    }
    if ((loglevel > 1) && (loglevel > context.logLevel)) {
      return;
    }
    // Levels below 2 go out bare while logLevel is at most 5. Every other message gets a suffix
    // naming the stage, the packet count and the packet size.
    if ((loglevel < 2) && (context.logLevel <= 5)) {
      context.writeLog(loglevel, s);
    }
    else {
      // From logLevel 5 up, the suffixed line is routed through the player, else the recorder,
      // else the context. Example: at logLevel 8, a level-1 message goes through the player with
      // the suffix.
      if (context.logLevel >= 5) {
        if (player != null) {
          player.log(loglevel, s + " [" + "" // "audioqueue "
+ "a" 
+ "u" 
+ "d" 
+ "i" 
+ "o" 
+ "q" 
+ "u" 
+ "e" 
+ "u" 
+ "e"
+ " " 
+ currentStageName() + " " 
+ "" // "packetcount"
+ "p" 
+ "a" 
+ "c" 
+ "k" 
+ "e" 
+ "t" 
+ "c" 
+ "o" 
+ "u" 
+ "n" 
+ "t"
+ ": " 
+ PhoneCore.intToString(totalPackets()) + " " + "" // "packetsize"
+ "p" 
+ "a" 
+ "c" 
+ "k" 
+ "e" 
+ "t" 
+ "s" 
+ "i" 
+ "z" 
+ "e"
+ ": " 
+ PhoneCore.intToString(packetSize()) + "]");
        }
        else if (recorder != null) {
          recorder.log(loglevel, s + " [" + "" // "audioqueue "
+ "a" 
+ "u" 
+ "d" 
+ "i" 
+ "o" 
+ "q" 
+ "u" 
+ "e" 
+ "u" 
+ "e"
+ " " 
+ currentStageName() + " " 
+ "" // "packetcount"
+ "p" 
+ "a" 
+ "c" 
+ "k" 
+ "e" 
+ "t" 
+ "c" 
+ "o" 
+ "u" 
+ "n" 
+ "t"
+ ": " 
+ PhoneCore.intToString(totalPackets()) + " " + "" // "packetsize"
+ "p" 
+ "a" 
+ "c" 
+ "k" 
+ "e" 
+ "t" 
+ "s" 
+ "i" 
+ "z" 
+ "e"
+ ": " 
+ PhoneCore.intToString(packetSize()) + "]");
        }
        else { // other (generic) object
          context.writeLog(loglevel, s + " [" + "" // "audioqueue "
+ "a" 
+ "u" 
+ "d" 
+ "i" 
+ "o" 
+ "q" 
+ "u" 
+ "e" 
+ "u" 
+ "e"
+ " " 
+ currentStageName() + " " 
+ "" // "packetcount"
+ "p" 
+ "a" 
+ "c" 
+ "k" 
+ "e" 
+ "t" 
+ "c" 
+ "o" 
+ "u" 
+ "n" 
+ "t"
+ ": " 
+ PhoneCore.intToString(totalPackets()) + " " + "" // "packetsize"
+ "p" 
+ "a" 
+ "c" 
+ "k" 
+ "e" 
+ "t" 
+ "s" 
+ "i" 
+ "z" 
+ "e"
+ ": " 
+ PhoneCore.intToString(packetSize()) + "]");
        }
      }
      else {
        context.writeLog(loglevel, s + " [" + "" // "audioqueue "
+ "a" 
+ "u" 
+ "d" 
+ "i" 
+ "o" 
+ "q" 
+ "u" 
+ "e" 
+ "u" 
+ "e"
+ " " 
+ currentStageName() + " " 
+ "" // "packetcount"
+ "p" 
+ "a" 
+ "c" 
+ "k" 
+ "e" 
+ "t" 
+ "c" 
+ "o" 
+ "u" 
+ "n" 
+ "t"
+ ": " 
+ PhoneCore.intToString(totalPackets()) + " " + "" // "packetsize"
+ "p" 
+ "a" 
+ "c" 
+ "k" 
+ "e" 
+ "t" 
+ "s" 
+ "i" 
+ "z" 
+ "e"
+ ": " 
+ PhoneCore.intToString(packetSize()) + "]");
      }
    }
  }

  /**
   * Any value outside the five stage constants gets the default name.
   */
  public static String stageNameOf(int inStage) {
    switch (inStage) {
      case PLAY_DECODE:
        return "" // "PlayDecode"
+ "P" 
+ "l" 
+ "a" 
+ "y" 
+ "D" 
+ "e" 
+ "c" 
+ "o" 
+ "d" 
+ "e";
      case PLAY_IO:
        return "" // "PlayIO"
+ "P" 
+ "l" 
+ "a" 
+ "y" 
+ "I" 
+ "O";
      case REC_PREPROCESS:
        return "" // "RecPreprocess"
+ "R" 
+ "e" 
+ "c" 
+ "P" 
+ "r" 
+ "e" 
+ "p" 
+ "r" 
+ "o" 
+ "c" 
+ "e" 
+ "s" 
+ "s";
      case REC_ENCODE:
        return "" // "RecEncode"
+ "R" 
+ "e" 
+ "c" 
+ "E" 
+ "n" 
+ "c" 
+ "o" 
+ "d" 
+ "e";
      case REC_SEND:
        return "" // "RecSend"
+ "R" 
+ "e" 
+ "c" 
+ "S" 
+ "e" 
+ "n" 
+ "d";
    }
    return "" // "Unknown"
+ "U" 
+ "n" 
+ "k" 
+ "n" 
+ "o" 
+ "w" 
+ "n";
  }

  String currentStageName() {
    return stageNameOf(stage);
  }

  /**
   * Stores this stage's average processing time into the context's shared five-slot array and logs
   * the averages. It then clears the sums, so the next call covers only later packets. It does
   * nothing below logLevel 5 or with no samples.
   */
  public void logStats() {
    try {
      if ((context.logLevel >= 5) && (statSamples > 0)) {
        // -----  Begin Logging der AudioQueue-Statistik
        if (context.queueProcessTimes == null) { // lazy init
          // -1 marks stages that have never reported a time.
          context.queueProcessTimes = new int[5];
          for (int i = 0; i < 5; i++) {
            context.queueProcessTimes[i] = -1;
          }
        }
        // stage indexes the array directly, so only stages 0 to 4 fit. Example: 3 samples
        // totalling 12 ms store 4.
        context.queueProcessTimes[stage] = (int)(statTimeSum / statSamples); // save avg process time to context
        if (context.logLevel >= 5) {
          log(5, "" // "EVENT, audio queue stats avglength"
+ "E" 
+ "V" 
+ "E" 
+ "N" 
+ "T" 
+ ","
+ " " 
+ "a" 
+ "u" 
+ "d" 
+ "i" 
+ "o" 
+ " " 
+ "q" 
+ "u" 
+ "e" 
+ "u" 
+ "e"
+ " " 
+ "s" 
+ "t" 
+ "a" 
+ "t" 
+ "s" 
+ " " 
+ "a" 
+ "v" 
+ "g" 
+ "l" 
+ "e" 
+ "n" 
+ "g"
+ "t"
+ "h"
+ ":" 
+ " " + PhoneCore.longToString(statLengthSum / statSamples) + " " + "" // "avgtime"
+ "a" 
+ "v" 
+ "g" 
+ "t" 
+ "i" 
+ "m" 
+ "e"
+ ":" 
+ " " + PhoneCore.longToString(statTimeSum / statSamples) + " " + "" // "allpackets"
+ "a" 
+ "l" 
+ "l" 
+ "p" 
+ "a" 
+ "c" 
+ "k" 
+ "e" 
+ "t" 
+ "s"
+ ":" 
+ " " + PhoneCore.longToString(statSamples));
        }
        statSamples = 0;
        statLengthSum = 0;
        statTimeSum = 0;
        // -----  End Logging der AudioQueue-Statistik
      }
    }
    catch (Throwable t) {
    }
  }

  /**
    * Stops the queue and clears the waiting packets.
    */
  public void shutdown() {
    try {
      // Stats are logged only on the first call, since stopped is set right after.
      if (!stopped) {
        logStats();
      }
      stopped = true;
      if (packets != null) {
        synchronized(packets) {
          packets.clear();
          // notify wakes the queue thread out of its wait in takePacket, so it sees stopped at
          // once rather than after the 100 ms timeout.
          packets.notify();
        }
      }
    }
    catch (Throwable t) {
    }
  }

  /**
    * schedule the audio queue to be reset (done by the queue thread)
    */
  public void scheduleReset(int inFrom) {
    try {
      if (context.logLevel >= 9) {
        log(9, "" // "EVENT, audio queue reset scheduled from"
+ "E" 
+ "V" 
+ "E" 
+ "N" 
+ "T" 
+ ","
+ " " 
+ "a" 
+ "u" 
+ "d" 
+ "i" 
+ "o" 
+ " " 
+ "q" 
+ "u" 
+ "e" 
+ "u" 
+ "e"
+ " " 
+ "r" 
+ "e" 
+ "s" 
+ "e" 
+ "t" 
+ " " 
+ "s" 
+ "c" 
+ "h" 
+ "e" 
+ "d" 
+ "u" 
+ "l" 
+ "e" 
+ "d" 
+ " " 
+ "f" 
+ "r" 
+ "o" 
+ "m"
+ ":" 
+ " " + PhoneCore.intToString(inFrom));
      }
      // Only the flag is set, and no notify is sent. The wait loop in takePacket notices it at its
      // next timeout, and the reset itself runs on the queue thread.
      resetPending = true;
    }
    catch (Throwable t) {
    }
  }

  /**
   * Clears both lists and every pending request. It runs on the queue thread, which owns
   * pendingPackets, and takePacket calls it with from 1 for a scheduled reset. checkOverflow calls
   * it with 2 when a trim leaves too many packets and with 5 when the trim throws.
   */
  void resetQueue(int inFrom) {
    try {
      if (context.logLevel >= 9) {
        log(9, "" // "EVENT, audio queue reset"
+ "E" 
+ "V" 
+ "E" 
+ "N" 
+ "T" 
+ ","
+ " " 
+ "a" 
+ "u" 
+ "d" 
+ "i" 
+ "o" 
+ " " 
+ "q" 
+ "u" 
+ "e" 
+ "u" 
+ "e"
+ " " 
+ "r" 
+ "e" 
+ "s" 
+ "e" 
+ "t" 
+ " " + "" // "from"
+ "f" 
+ "r" 
+ "o" 
+ "m"
+ ":" 
+ " " + PhoneCore.intToString(inFrom) + " " + "" // "count"
+ "c" 
+ "o" 
+ "u" 
+ "n" 
+ "t"
+ ":" 
+ " " + PhoneCore.intToString(totalPackets()) + "/" + PhoneCore.intToString(packets == null ? -1 : packets.size()) +
          "/" + PhoneCore.intToString(pendingPackets == null ? -1 : pendingPackets.size()) +
          "/" + PhoneCore.intToString(dequeueOffset));
      }
      resetPending = false;
      dropPending = false;
      lastActiveMs = PhoneCore.currentTimeMs();
      keepCount = -1;
      dequeueOffset += 9000;
      if (!pendingPackets.isEmpty()) {
        pendingPackets.clear();
      }
      if (!packets.isEmpty()) {
        synchronized(packets) {
          packets.clear();
        }
      }
      if (!pendingPackets.isEmpty()) {
        pendingPackets.clear();
      }
      // With pendingPackets empty the offset goes back to 0, so totalPackets counts only packets
      // added after this.
      dequeueOffset = 0;
      keepCount = -1;
      lastActiveMs = PhoneCore.currentTimeMs();
      resetPending = false;
      dropPending = false;
    }
    catch (Throwable t) {
      context.logError(3, "" // "AudioQueueReset"
+ "A" 
+ "u" 
+ "d" 
+ "i" 
+ "o" 
+ "Q" 
+ "u" 
+ "e" 
+ "u" 
+ "e" 
+ "R" 
+ "e" 
+ "s" 
+ "e" 
+ "t", t);
    }
  }

  /**
    * schedule the audio queue to be dropped (done by the queue thread)
    * keep more then inKeepCount packets (if more)
    */
  public void scheduleDrop(int inKeepCount, int inFrom) {
    if (context.logLevel >= 9) {
      log(9, "" // "EVENT, audio queue dropp scheduled from"
+ "E" 
+ "V" 
+ "E" 
+ "N" 
+ "T" 
+ ","
+ " " 
+ "a" 
+ "u" 
+ "d" 
+ "i" 
+ "o" 
+ " " 
+ "q" 
+ "u" 
+ "e" 
+ "u" 
+ "e"
+ " " 
+ "d" 
+ "r" 
+ "o" 
+ "p" 
+ "p" 
+ " " 
+ "s" 
+ "c" 
+ "h" 
+ "e" 
+ "d" 
+ "u" 
+ "l" 
+ "e" 
+ "d" 
+ " " 
+ "f" 
+ "r" 
+ "o" 
+ "m"
+ ":" 
+ " " + PhoneCore.intToString(inFrom) + " " + "" // "keep"
+ "k" 
+ "e" 
+ "e" 
+ "p"
+ ":" 
+ " " + PhoneCore.intToString(inKeepCount));
    }
    // A new target is taken only when it is positive and lower than any positive one already
    // pending, so repeated requests keep the strictest. Example: pending 10 and new 6 gives 6;
    // pending 10 and new 12 stays 10; pending -1 and new 8 gives 8.
    if ((inKeepCount > 0) && ((keepCount < 1) || (inKeepCount < keepCount))) {
      keepCount = inKeepCount;
    }
    // The queue thread acts on this in its next takePacket, either through checkOverflow's
    // effective count or the drop branch.
    dropPending = true;
  }

  /**
    * drop pending packets (must be called from this thread only)
    * keep more then inKeepCount packets (if more)
    */
  private void dropPackets(int inKeepCount, int inFrom) {
    // Trims the backlog from the oldest end. It first skips unread pendingPackets entries by
    // advancing dequeueOffset, then, if enough remains, clears the oldest entries of packets.
    try {
      dropPending = false;
      int countDropped = 0;
      int countStill = totalPackets();

      if (context.logLevel >= 9) {
        log(9, "" // "EVENT, audio queue dropp"
+ "E" 
+ "V" 
+ "E" 
+ "N" 
+ "T" 
+ ","
+ " " 
+ "a" 
+ "u" 
+ "d" 
+ "i" 
+ "o" 
+ " " 
+ "q" 
+ "u" 
+ "e" 
+ "u" 
+ "e"
+ " " 
+ "d" 
+ "r" 
+ "o" 
+ "p" 
+ "p" 
+ " " + "" // "from"
+ "f" 
+ "r" 
+ "o" 
+ "m"
+ ":" 
+ " " + PhoneCore.intToString(inFrom) + " " + "" // "keep"
+ "k" 
+ "e" 
+ "e" 
+ "p"
+ ":" 
+ " " + PhoneCore.intToString(inKeepCount) + "/" + PhoneCore.intToString(keepCount) + " " + "" // "count"
+ "c" 
+ "o" 
+ "u" 
+ "n" 
+ "t"
+ ":" 
+ " " + PhoneCore.intToString(countStill) + "/" + PhoneCore.intToString(packets == null ? -1 : packets.size()) +
          "/" + PhoneCore.intToString(pendingPackets == null ? -1 : pendingPackets.size()) +
          "/" + PhoneCore.intToString(dequeueOffset));
      }
      if (countStill > 0) {
        lastActiveMs = PhoneCore.currentTimeMs();

        // The drop size comes from the argument, else the scheduled keepCount, else half of a
        // backlog above 4, else a single packet. Example: 10 waiting and no target drops 5; 10
        // waiting with keep 3 drops 7.
        int dropCount = 1;
        if (inKeepCount > 0) {
          dropCount = countStill - inKeepCount;
        }
        else if (keepCount > 0) {
          dropCount = countStill - keepCount;
        }
        else if (countStill > 4) {
          dropCount = countStill / 2;
        }
        // The scheduled target is used up by this one drop.
        keepCount = -1;

        // Pending entries are older than anything in packets, so they go first. Example: 6 unread
        // pending and dropCount 7 skips 6, leaving 1.
        int skipCount = dropCount;
        if (skipCount > (pendingPackets.size() - dequeueOffset)) {
          skipCount = pendingPackets.size() - dequeueOffset;
        }
        dequeueOffset += skipCount;
        countDropped += skipCount;

        // The rest comes out of packets only for larger remainders: 2 only if nothing was skipped,
        // 3 only if at most 2 were skipped, 4 or more always. Example: 6 skipped with 3 left
        // removes nothing; 1 skipped with 3 left removes 3.
        int removeCount = dropCount - skipCount;
        if ((removeCount >= 2) &&
            ((removeCount >= 3) || (skipCount <= 0)) &&
            ((removeCount >= 4) || (skipCount <= 2))) {
          if (!packets.isEmpty()) {
            synchronized(packets) {
              int packetCount = packets.size();
              // The oldest removeCount packets go. Capping it at half the size keeps the newer half of
              // the list: 7 with 5 packets becomes 2.
              if (removeCount >= packetCount) {
                removeCount = packetCount / 2;
              }
              // subList(0, n).clear() removes the first n entries in one shift of the backing
              // array.
              packets.subList(0, removeCount).clear();
              countDropped += removeCount;
            }
          }
        }

        lastActiveMs = PhoneCore.currentTimeMs();
      }
      // Cleared again, so a scheduleDrop that arrives while this runs counts as served.
      dropPending = false;
      if (context.logLevel >= 9) {
        log(9, "" // "EVENT, audio queue dropped"
+ "E" 
+ "V" 
+ "E" 
+ "N" 
+ "T" 
+ ","
+ " " 
+ "a" 
+ "u" 
+ "d" 
+ "i" 
+ "o" 
+ " " 
+ "q" 
+ "u" 
+ "e" 
+ "u" 
+ "e"
+ " " 
+ "d" 
+ "r" 
+ "o" 
+ "p" 
+ "p" 
+ "e" 
+ "d" 
+ ":" 
+ " " + PhoneCore.intToString(countDropped) + " " + "" // "from"
+ "f" 
+ "r" 
+ "o" 
+ "m"
+ ":" 
+ " " + PhoneCore.intToString(inFrom) + " " + "" // "keep"
+ "k" 
+ "e" 
+ "e" 
+ "p"
+ ":" 
+ " " + PhoneCore.intToString(inKeepCount) + " " + "" // "count"
+ "c" 
+ "o" 
+ "u" 
+ "n" 
+ "t"
+ ":" 
+ " " + PhoneCore.intToString(totalPackets()) + "/" + PhoneCore.intToString(packets == null ? -1 : packets.size()) +
          "/" + PhoneCore.intToString(pendingPackets == null ? -1 : pendingPackets.size()) +
          "/" + PhoneCore.intToString(dequeueOffset));
      }
    }
    catch (Throwable t) {
      context.logError(3, "" // "AudioQueueDroppIntern"
+ "A" 
+ "u" 
+ "d" 
+ "i" 
+ "o" 
+ "Q" 
+ "u" 
+ "e" 
+ "u" 
+ "e" 
+ "D" 
+ "r" 
+ "o" 
+ "p" 
+ "p"
+ "I"
+ "n"
+ "t"
+ "e"
+ "r"
+ "n", t);
    }
  }

  /**
    * checks if the queue was reset or trimmed within the last 100 msec
    */
  public boolean isRecentlyActive() {
    // 0 means no reset or drop has happened yet.
    if (lastActiveMs == 0) {
      return false;
    }
    // A negative difference, such as after the clock steps back, counts as not recent.
    if ((PhoneCore.currentTimeMs() - lastActiveMs) < 100
        && (PhoneCore.currentTimeMs() - lastActiveMs) >= 0) {
      return true;
      }
      return false;
    }

  /**
    * checks if there are any packets left to process
    */
  boolean isDrained() {
    // A stopped queue always counts as drained. Pending entries below dequeueOffset are already
    // handed out and are ignored.
    if (stopped) {
      return true;
    }
    if ((packets != null) && (!packets.isEmpty())) {
      return false;
    }
    if ((pendingPackets != null) && (pendingPackets.size() > dequeueOffset)) {
      return false;
    }
    return true;
  }

  /**
   * Reads both lists without the packets lock, so the count is a snapshot that can lag behind
   * concurrent adds. Example: packets holds 3 and pendingPackets holds 5 with offset 2, giving 3 +
   * 3 = 6.
   */
  public int totalPackets() {
    try {
      int result = 0;
      if ((packets != null) && (!packets.isEmpty())) {
        result += packets.size();
      }
      if ((pendingPackets != null) && (pendingPackets.size() > dequeueOffset)) {
        result += pendingPackets.size() - dequeueOffset;
      }
      return result;
    }
    catch (Throwable t) {
    }
    // On any Throwable it reports 1, so callers see a non-empty queue.
    return 1;
  }

  /**
   * Estimates what will remain once the pending request is served. A pending reset counts as 0.
   * With a drop pending, it takes one off, then halves the result above 4 or takes one more off
   * otherwise. Example: 11 becomes 10 then 5; 4 becomes 3 then 2; 1 becomes 0 then -1.
   */
  public int effectiveCount() {
    if (resetPending) {
      return 0;
    }
    int result = totalPackets();
    if (dropPending) {
      if (result > 0) {
        result--;
        if (result > 4) {
          result = result / 2;
        }
        else {
          result--;
        }
      }
    }
    return result;
  }

  /**
   * Example: 5 packets at a packetSize of 160 give 800.
   */
  public int estimatedBytes() {
    return effectiveCount() * packetSize();
  }

  public int packetSize() {
    try {
      int result = 0;
      if (this.statSamples > 0) {
        // Blends the mean length of timed packets with the running average. Example: mean 200 and
        // avgPacketSize 100 give (200 + 100) / 2 = 150. Without samples it falls back to
        // avgPacketSize, then to 64 if that is below 1.
        result = (int)((statLengthSum / statSamples) + avgPacketSize) / 2;
      }
      if (result < 1) {
        result = avgPacketSize;
        if (result < 1) {
          result = 64;
        }
      }
      return result;
    }
    catch (Throwable t) {
    }
    return avgPacketSize;
  }

  /**
    * true = record stage
    */
  boolean isRecordStage() {
    // STAGE_UNKNOWN and any other value count as play stages.
    switch(stage) {
      case REC_PREPROCESS:
      case REC_ENCODE:
      case REC_SEND:
        return true;
      default: // PLAY_DECODE / PLAY_IO
        return false;
    }
  }

  /**
   * Hands the packet to the one player or recorder call that matches stage. It returns false when
   * stopped, when the needed player or recorder is null, or on a Throwable. Only the decode stage
   * passes on the callee's result; the other stages return true.
   */
  boolean processPacket(AudioPacket p) {
    try {
      if (stopped) {
        return false;
      }

      // The start time is taken before the entry log, so the measured time includes that logging.
      processStart = PhoneCore.currentTimeMs();
      boolean result = true;
      if (context.logLevel >= 5) {
        if (statState < 1 || context.logLevel >= 11) {
          log(5, "" // "EVENT, AudioQueue process"
+ "E" 
+ "V" 
+ "E" 
+ "N" 
+ "T" 
+ ","
+ " " 
+ "A" 
+ "u" 
+ "d" 
+ "i" 
+ "o" 
+ "Q" 
+ "u" 
+ "e" 
+ "u" 
+ "e"
+ " " 
+ "p" 
+ "r" 
+ "o" 
+ "c" 
+ "e" 
+ "s" 
+ "s"
+ " " + p.describe());
        }
      }
      if (statState < 1) {
        statState = 1;
      }
      switch (stage) {
        case PLAY_DECODE: {
          if (player == null) {
            return false;
          }
          // decode receives every packet field. The later stages get only the data and its length,
          // plus the channel when playing.
          result = player.decode(p.data, p.length, p.codec, p.valid, p.sequence,
              p.channel, p.silence, p.timestamp);
          break;
        }
        case PLAY_IO: {
          if (player == null) {
            return false;
          }
          player.play(p.data, p.length, p.channel);
          break;
        }
        case REC_PREPROCESS: {
           if (recorder == null) {
             return false;
           }
           recorder.preprocess(p.data, p.length);
           break;
        }
        case REC_ENCODE: {
          if (recorder == null) {
            return false;
          }
          recorder.encode(p.data, p.length);
          break;
        }
        case REC_SEND: {
          if (recorder == null) {
            return false;
          }
          recorder.send(p.data, p.length);
          break;
        }
        // An unknown stage only logs a warning and leaves result true, so the packet counts as
        // handled.
        default: {
          log(3, "" // "WARNING, invalid audioqueue type"
+ "W" 
+ "A" 
+ "R" 
+ "N" 
+ "I" 
+ "N" 
+ "G"
+ ","
+ " " 
+ "i" 
+ "n" 
+ "v" 
+ "a" 
+ "l" 
+ "i" 
+ "d"
+ " " 
+ "a" 
+ "u" 
+ "d" 
+ "i" 
+ "o" 
+ "q" 
+ "u" 
+ "e" 
+ "u" 
+ "e" 
+ " " 
+ "t" 
+ "y" 
+ "p" 
+ "e" 
+ " " + PhoneCore.intToString(stage));
        }
      }
      // measure processing time
      if (context.logLevel >= 5) {
        // Timing is measured only at logLevel 5 or more; otherwise lastProcessMs keeps its old
        // value.
        lastProcessMs = PhoneCore.currentTimeMs() - processStart;
        // Anything over 800 ms is warned. Otherwise the first timed packet is logged, and at
        // logLevel 11 so is any packet over 10 ms.
        if (context.logLevel >= 3 && lastProcessMs > 800) {
          log(3, "" // "WARNING, AudioQueue process took"
+ "W" 
+ "A" 
+ "R" 
+ "N" 
+ "I" 
+ "N" 
+ "G"
+ ","
+ " " 
+ "A" 
+ "u" 
+ "d" 
+ "i" 
+ "o" 
+ "Q" 
+ "u" 
+ "e" 
+ "u" 
+ "e"
+ " " 
+ "p" 
+ "r" 
+ "o" 
+ "c" 
+ "e" 
+ "s" 
+ "s"
+ " " 
+ "t" 
+ "o" 
+ "o" 
+ "k"
+ " " + PhoneCore.longToString(lastProcessMs)
 + " " + "" // "msec for"
+ "m" 
+ "s" 
+ "e" 
+ "c"
+ " " 
+ "f" 
+ "o" 
+ "r"
+ " " + p.describe());
        }
        else if (context.logLevel >= 5 && (statState < 2 || (lastProcessMs > 10 && context.logLevel >= 11))) {
          log(3, "" // "EVENT, AudioQueue process took"
+ "E" 
+ "V" 
+ "E" 
+ "N" 
+ "T" 
+ ","
+ " " 
+ "A" 
+ "u" 
+ "d" 
+ "i" 
+ "o" 
+ "Q" 
+ "u" 
+ "e" 
+ "u" 
+ "e"
+ " " 
+ "p" 
+ "r" 
+ "o" 
+ "c" 
+ "e" 
+ "s" 
+ "s"
+ " " 
+ "t" 
+ "o" 
+ "o" 
+ "k"
+ " " + PhoneCore.longToString(lastProcessMs)
 + " " + "" // "msec for"
+ "m" 
+ "s" 
+ "e" 
+ "c"
+ " " 
+ "f" 
+ "o" 
+ "r"
+ " " + p.describe());
        }
        if (statState < 2) {
          statState = 2;
        }
        // -----  Begin AudioQueue-Statistik-Addition
        if (p.length >= 10) {
          statLengthSum += p.length;
          statSamples += 1;
          statTimeSum += lastProcessMs;
        }
        // -----  End AudioQueue-Statistik-Addition
      }
      return result;
    }
    catch (Throwable t) {
      context.logError(3, "" // "AudioQueueProcess"
+ "A" 
+ "u" 
+ "d" 
+ "i" 
+ "o" 
+ "Q" 
+ "u" 
+ "e" 
+ "u" 
+ "e" 
+ "P" 
+ "r" 
+ "o" 
+ "c" 
+ "e" 
+ "s" 
+ "s", t);
    }
    return false;
  }

  /**
    * returns true if this packet includes audiodata
    */
  public boolean hasAudio(AudioPacket p) {
    // Empty, invalid or silence-marked packets never count as audio.
    if (p == null) {
      return false;
    }
    if (p.length < 1) {
      return false;
    }
    if (!p.valid) {
      return false;
    }
    if (p.silence) {
      return false;
    }
    // The context flags can declare audio present for record stages, play stages or both without
    // any scan. Otherwise any non-zero byte within the first length bytes counts: length 4 with
    // data 0,0,3,0 returns true at index 2.
    if (context.assumeRecordAudio && context.assumePlayAudio) {
      return true;
    }
    // record stages
    if (context.assumeRecordAudio && isRecordStage()) {
      return true;
    }
    // play stages
    if (context.assumePlayAudio && (!isRecordStage())) {
      return true;
    }
    // detect data != 0
    for (int i = 0; i < p.length; i++) {
      if (p.data[i] != 0) {
        return true;
      }
    }
    return false;
  }

  /**
    * checks the queue size against configuration
    */
  private boolean checkOverflow() {
    // Works in three bands of effectiveCount against maxQueueTicks. Above a third adds 1 to
    // overflowScore, above half adds 2 more, and above the limit trims at once. Example with limit
    // 30: 12 adds 1, 16 adds 3, 31 trims. A true result makes takePacket return null for this
    // cycle.
    try {
      int maxTicks = context.maxQueueTicks;
      int effectiveTicks = effectiveCount();
      // Nothing happens while stopped or while the context is closing.
      if ((effectiveTicks * 3) > maxTicks && !stopped && !context.closing) { // only when running
          overflowScore++;
          if ((effectiveTicks * 2) > maxTicks) {
            overflowScore += 2;
            if (effectiveTicks > maxTicks) {
              try {
                // adjust overflowCount by the time since lastEmptyMs
                if (overflowCount > 0 && lastEmptyMs != 0) {
                  if ((PhoneCore.currentTimeMs() - lastEmptyMs) < 10000) {
                    overflowCount = 0;
                  }
                  else if ((PhoneCore.currentTimeMs() - lastEmptyMs) < 30000) {
                    if (overflowCount > 3) {
                      overflowCount = 3;
                    }
                    overflowCount--;
                  }
                  else if ((PhoneCore.currentTimeMs() - lastEmptyMs) < 60000) {
                    overflowCount--;
                  }
                }
                overflowCount++;
                // After a hard overflow the score sits at 150, below the 200 needed for the soft
                // signal.
                overflowScore = 150;
                lastDropMs = PhoneCore.currentTimeMs();
                int removeCount;
                // Sessions below state 12, and record stages on a TCP connection, keep just 4
                // packets. Otherwise the share removed grows with repeated overflows and time
                // since empty: two thirds at 3 or more over 40 s, half at 2 or more over 20 s,
                // else a third. Example: 60 effective, count 3 and 50 s remove 40.
                if ((recorder != null && recorder.session != null && recorder.session.state < 12) ||
                    (player != null && player.session != null && player.session.state < 12)) {
                  removeCount = effectiveTicks - 4; // keep at least 4 packets
                }
                else if ((stage == REC_PREPROCESS || stage == REC_ENCODE || stage == REC_SEND) &&
                    recorder != null && recorder.session != null && recorder.session.connection != null &&
                    recorder.session.connection.tcp) {
                  removeCount = effectiveTicks - 4; // keep at least 4 packets
                }
                else if (overflowCount > 2 && (lastEmptyMs == 0 || ((PhoneCore.currentTimeMs() - lastEmptyMs) > 40000))) {
                  removeCount = (effectiveTicks * 2) / 3;
                }
                else if (overflowCount > 1 && (lastEmptyMs == 0 || ((PhoneCore.currentTimeMs() - lastEmptyMs) > 20000))) {
                  removeCount = effectiveTicks / 2;
                }
                else {
                  removeCount = effectiveTicks / 3;
                }

                // remove oldest packets
                if (removeCount < 3) {
                  if (context.logLevel >= 5) {
                    log(5, "" // "EVENT,"
+ "E" 
+ "V" 
+ "E" 
+ "N" 
+ "T" 
+ ","
 + currentStageName()
 + " " + "" // "queue size overflow"
+ "q" 
+ "u" 
+ "e" 
+ "u" 
+ "e" 
+ " " 
+ "s" 
+ "i" 
+ "z" 
+ "e" 
+ " " 
+ "o" 
+ "v" 
+ "e" 
+ "r" 
+ "f" 
+ "l" 
+ "o" 
+ "w"
+ " " + PhoneCore.intToString(effectiveTicks)
 + "/" + PhoneCore.intToString(packets == null ? -1 : packets.size()) + "/" + PhoneCore.intToString(pendingPackets == null ? -1 : pendingPackets.size()) + "/" + PhoneCore.intToString(dequeueOffset)
 + " " + "" // "("
+ "("
 + PhoneCore.intToString(packetSize()) + ")" + ". " + "" // "dropp"
+ "d" 
+ "r" 
+ "o" 
+ "p" 
+ "p"
+ " " + PhoneCore.intToString(removeCount)
 + " " + "" // "packets"
+ "p" 
+ "a" 
+ "c" 
+ "k" 
+ "e" 
+ "t" 
+ "s");
                  }
                  return true;
                }
                else {
                  if (context.logLevel >= 3) {
                    log(3, "" // "WARNING,"
+ "W" 
+ "A" 
+ "R" 
+ "N" 
+ "I" 
+ "N" 
+ "G"
+ ","
 + currentStageName()
 + " " + "" // "queue size overflow"
+ "q" 
+ "u" 
+ "e" 
+ "u" 
+ "e" 
+ " " 
+ "s" 
+ "i" 
+ "z" 
+ "e" 
+ " " 
+ "o" 
+ "v" 
+ "e" 
+ "r" 
+ "f" 
+ "l" 
+ "o" 
+ "w"
+ " " + PhoneCore.intToString(effectiveTicks)
 + "/" + PhoneCore.intToString(packets == null ? -1 : packets.size()) + "/" + PhoneCore.intToString(pendingPackets == null ? -1 : pendingPackets.size()) + "/" + PhoneCore.intToString(dequeueOffset)
 + " " + "" // "("
+ "("
 + PhoneCore.intToString(packetSize()) + ")" + ". " + "" // "dropp"
+ "d" 
+ "r" 
+ "o" 
+ "p" 
+ "p"
+ " " + PhoneCore.intToString(removeCount)
 + " " + "" // "packets"
+ "p" 
+ "a" 
+ "c" 
+ "k" 
+ "e" 
+ "t" 
+ "s");
                  }
                }
                // This goes to dropPackets as the explicit keep count.
                int targetCount = effectiveTicks - removeCount;
                // This target overrides any scheduled keepCount, which dropPackets clears as well.
                dropPackets(targetCount, 2);
                // If more than 4 above the target are still counted, the whole queue is cleared
                // through resetQueue.
                if (effectiveCount() > targetCount + 4) { // remove failed
                  if (context.logLevel >= 3) {
                      log(3, "" // "WARNING,"
+ "W" 
+ "A" 
+ "R" 
+ "N" 
+ "I" 
+ "N" 
+ "G"
+ ","
 + currentStageName()
 + " " + "" // "queue remove failed"
+ "q" 
+ "u" 
+ "e" 
+ "u" 
+ "e" 
+ " " 
+ "r" 
+ "e" 
+ "m" 
+ "o" 
+ "v" 
+ "e" 
+ " " 
+ "f" 
+ "a" 
+ "i" 
+ "l" 
+ "e" 
+ "d"
+ " " + "" // "("
+ "("
 + PhoneCore.intToString(packets.size()) + "/" + PhoneCore.intToString(targetCount) + ")");
                  }
                  resetQueue(2);
                }
                return true;
              }
              catch (Throwable t) {
                context.logError(3, "" // "AudioQueueAddDataOverflow"
+ "A" 
+ "u" 
+ "d" 
+ "i" 
+ "o" 
+ "Q" 
+ "u" 
+ "e" 
+ "u" 
+ "e" 
+ "A" 
+ "d" 
+ "d" 
+ "D" 
+ "a" 
+ "t" 
+ "a" 
+ "O" 
+ "v" 
+ "e" 
+ "r" 
+ "f" 
+ "l" 
+ "o" 
+ "w", t);
                // Any failure during the trim also ends in a full reset.
                resetQueue(5);
                return true;
              }
            }
          }
          // queue stayed high for a while
          if (overflowScore > 200) {
            if (!((lastEmptyMs == 0 || ((PhoneCore.currentTimeMs() - lastEmptyMs) > 20000)) &&
                (((lastDropMs == 0) || ((PhoneCore.currentTimeMs() - lastDropMs) > 100)) ))) {
              return false;
            }
            if (context.logLevel >= 5) {
              log(5, "" // "EVENT,"
+ "E" 
+ "V" 
+ "E" 
+ "N" 
+ "T" 
+ ","
 + currentStageName()
 + " " + "" // "dropp one packet on queue size"
+ "d" 
+ "r" 
+ "o" 
+ "p" 
+ "p" 
+ " " 
+ "o" 
+ "n" 
+ "e" 
+ " " 
+ "p" 
+ "a" 
+ "c" 
+ "k" 
+ "e" 
+ "t" 
+ " " 
+ "o" 
+ "n" 
+ " " 
+ "q" 
+ "u" 
+ "e" 
+ "u" 
+ "e" 
+ " " 
+ "s" 
+ "i" 
+ "z" 
+ "e"
+ " " + PhoneCore.intToString(effectiveCount())
 + "/" + PhoneCore.intToString(totalPackets())
 + "/" + PhoneCore.intToString(packets == null ? -1 : packets.size()) + "/" + PhoneCore.intToString(pendingPackets == null ? -1 : pendingPackets.size()) + "/" + PhoneCore.intToString(dequeueOffset)
 + " " + "" // "("
+ "("
 + PhoneCore.intToString(packetSize()) + ")" + ". " + "" // "dropp one packet on subshigh"
+ "d" 
+ "r" 
+ "o" 
+ "p" 
+ "p" 
+ " " 
+ "o" 
+ "n" 
+
 "e" 
+ " " 
+ "p" 
+ "a" 
+ "c" 
+ "k" 
+ "e" 
+ "t" 
+ " " 
+ "o" 
+ "n" 
+ " " 
+ "s" 
+ "u" 
+ "b" 
+ "s" 
+ "h" 
+ "i" 
+ "g" 
+ "h"
+ " " + PhoneCore.intToString(overflowScore));
            }
            // Resetting to 150 means another 17 calls above half before the next soft signal.
            overflowScore = 150;
            lastDropMs = PhoneCore.currentTimeMs();
            return true;
          }
      }
      else if (overflowScore > 0) {
          if (effectiveTicks < 1) {
            overflowScore = 0;
          }
          else if (effectiveTicks < 4) {
            if (overflowScore > 100) {
              overflowScore = 100;
            }
            overflowScore = overflowScore / 2;
          }
          else if (effectiveTicks < (context.maxQueueTicks / 5)) {
            if (overflowScore > 160) {
              overflowScore = 160;
            }
            overflowScore--;
          }
          // Refreshed here too, so the soft signal also waits 100 ms after the queue last sat
          // below a third with a score.
          lastDropMs = PhoneCore.currentTimeMs();
      }
      return false;
    }
    catch (Throwable t) {
      context.logError(3, "" // "AudioQueueCheckQueueMaxSize"
+ "A" 
+ "u" 
+ "d" 
+ "i" 
+ "o" 
+ "Q" 
+ "u" 
+ "e" 
+ "u" 
+ "e" 
+ "C" 
+ "h" 
+ "e" 
+ "c" 
+ "k" 
+ "Q" 
+ "u" 
+ "e" 
+ "u" 
+ "e" 
+ "M" 
+ "a" 
+ "x" 
+ "S" 
+ "i" 
+ "z" 
+ "e", t);
    }
    return false;
  }

  /**
    * add the specified audiopacket to this queue.
    *
    * @param p the packet to add
    */
  public boolean addPacket(AudioPacket p) {
    // Producer side. It appends under the packets lock and wakes the queue thread, and returns
    // true only once the packet is in the list.
    boolean result = false;
    try {
      if (packets == null) {
        return false;
      }
      if (p == null) {
        return false;
      }
      if (context.logLevel >= 5) {
        if (this.firstAdd || context.logLevel >= 11) {
          log(5, "" // "EVENT, AudioQueue add"
+ "E" 
+ "V" 
+ "E" 
+ "N" 
+ "T" 
+ ","
+ " " 
+ "A" 
+ "u" 
+ "d" 
+ "i" 
+ "o" 
+ "Q" 
+ "u" 
+ "e" 
+ "u" 
+ "e"
+ " " 
+ "a" 
+ "d" 
+ "d"
+ " " + p.describe());
        }
      }
      this.firstAdd = false;

      // Hard cap at twice maxQueueTicks: the packet is refused and a warning is logged at most
      // every 2 s. Example: with a limit of 50, a count of 101 is rejected.
      if (effectiveCount() > (context.maxQueueTicks * 2)) {
        if (context.logLevel >= 3 && (lastWarnMs == 0 || (PhoneCore.currentTimeMs() - lastWarnMs) > 2000)) {
          lastWarnMs = PhoneCore.currentTimeMs();
          log(3, "" // "WARNING,"
+ "W" 
+ "A" 
+ "R" 
+ "N" 
+ "I" 
+ "N" 
+ "G"
+ ","
 + currentStageName()
 + " " + "" // "queue size overflow"
+ "q" 
+ "u" 
+ "e" 
+ "u" 
+ "e" 
+ " " 
+ "s" 
+ "i" 
+ "z" 
+ "e" 
+ " " 
+ "o" 
+ "v" 
+ "e" 
+ "r" 
+ "f" 
+ "l" 
+ "o" 
+ "w"
+ " " + PhoneCore.intToString(context.maxQueueTicks)
 + " " + PhoneCore.intToString(effectiveCount())
 + "/" + PhoneCore.intToString(packets == null ? -1 : packets.size()) + "/" + PhoneCore.intToString(pendingPackets == null ? -1 : pendingPackets.size()) + "/" + PhoneCore.intToString(dequeueOffset)
 + ". " + "" // "ignore."
+ "i" 
+ "g" 
+ "n" 
+ "o" 
+ "r" 
+ "e" 
+ ".");
        }
        return false;
      }

      // Weights the old average 4 to 1: 100 followed by a 200-byte packet gives (400 + 200) / 5 =
      // 120. Zero-length packets leave it unchanged.
      if (p.length > 0) {
        if (!this.byteSizeInit) {
          avgPacketSize = p.length;
          byteSizeInit = true;
        }
        else {
          avgPacketSize = ((avgPacketSize * 4) + p.length) / 5;
        }
      }
      synchronized(packets) {
        packets.add(p);
        result = true;
        // Wakes the queue thread from its wait in takePacket, so it does not sit out the 100 ms
        // timeout.
        packets.notify();
      }

      // The first audible packet added while the session state is 11 to 14 is reported once per
      // run. audioReportState 3 still lets the queue thread make its own report at 4.
      if ((audioReportState < 3) && !stopped && !context.closing && hasAudio(p)) {
        // The player's session is tried first, then the recorder's.
        if (player != null && player.session != null &&
            player.session.state >= 11 && player.session.state < 15) {
          audioReportState = 3;
          context.reportQueueAudio(this, "" // "audioqueue02"
+ "a" 
+ "u" 
+ "d" 
+ "i" 
+ "o" 
+ "q" 
+ "u" 
+ "e" 
+ "u" 
+ "e" 
+ "0" 
+ "2" 
+ " " + currentStageName());
        }
        else if (recorder != null && recorder.session != null &&
            recorder.session.state >= 11 && recorder.session.state < 15) {
          audioReportState = 3;
          context.reportQueueAudio(this, "" // "audioqueue03"
+ "a" 
+ "u" 
+ "d" 
+ "i" 
+ "o" 
+ "q" 
+ "u" 
+ "e" 
+ "u" 
+ "e" 
+ "0" 
+ "3" 
+ " " + currentStageName());
        }
      }
    }
    catch (Throwable t) {
      context.logError(3, "" // "AudioQueueAddData"
+ "A" 
+ "u" 
+ "d" 
+ "i" 
+ "o" 
+ "Q" 
+ "u" 
+ "e" 
+ "u" 
+ "e" 
+ "A" 
+ "d" 
+ "d" 
+ "D" 
+ "a" 
+ "t" 
+ "a", t);
    }
    return result;
  }

  /**
    * returns the first audiopacket of this queue, and removes it.
    * blocks until the next packets was added.
    *
    * @return the next packet, or null
    */
  public AudioPacket takePacket() {
    // Consumer side, called by run on the queue thread. It serves pending requests in a fixed
    // order (reset, overflow trim, scheduled drop) and returns null after any of them, so run
    // simply calls again. Otherwise it returns the next unread pending entry, or waits on packets
    // and moves a whole batch over.
    try {
      if ((packets == null) || (pendingPackets == null)) {
        return null;
      }
      // check for reset on next AudioQueue cycle
      if (resetPending) {
        // A drop requested together with the reset is discarded along with it.
        resetPending = false;
        dropPending = false;
        resetQueue(1);
        lastActiveMs = PhoneCore.currentTimeMs();
        return null;
      }
      // check for queue size to high
      if (checkOverflow()) {
        lastActiveMs = PhoneCore.currentTimeMs();
        return null;
      }
      // drop scheduled?
      if (dropPending) {
        dropPending = false;
        // Backlogs of 4 or fewer are left alone unless a keep target was set.
        if (keepCount > 0 || totalPackets() > 4) {
          // -1 makes dropPackets use the scheduled keepCount or its own halving.
          dropPackets(-1, 1);
        }
        lastActiveMs = PhoneCore.currentTimeMs();
        return null;
      }
      // can pendingPackets be used?
      if (!pendingPackets.isEmpty()) {
        // Once every pending entry has been handed out, the list is cleared and the call falls
        // through to packets.
        if (pendingPackets.size() <= dequeueOffset) {
          pendingPackets.clear();
        }
        else {
          // Example: 3 pending with offset 1 returns index 1 and leaves the offset at 2.
          dequeueOffset++;
          return ((AudioPacket)pendingPackets.get(dequeueOffset - 1));
        }
      }
      // retrieve packets list
      synchronized(packets) {
        // Rechecks after each wakeup or timeout and exits on new packets, stop, reset or drop. A
        // flag set without notify is therefore seen within 100 ms, or within 10 ms while the
        // context is closing.
        while ((packets != null) && packets.isEmpty() && !stopped && !resetPending && !dropPending) {
          // This is refreshed on every empty wait, so lastEmptyMs holds the last time the queue
          // was found empty. checkOverflow uses it to measure how long the queue has stayed
          // non-empty.
          lastEmptyMs = PhoneCore.currentTimeMs(); // first notice of packets.isEmpty
          if (context.closing) {
            packets.wait(10);
          }
          else {
            packets.wait(100);
          }
        }
        // check for having something (received)
        if ((packets == null) || (packets.isEmpty()) || stopped || resetPending) {
          // A drop flagged while waiting is not checked here; the packet is returned and the drop
          // is served on the next call.
          return null;
        }
        // return first item (only one item in packets)
        if (packets.size() == 1) {
          // A single packet bypasses pendingPackets entirely.
          return ((AudioPacket)packets.remove(0));
        }
        // move packets to pendingPackets
        dequeueOffset = 1; // first item is returned now
        // Moving the batch under one lock lets the next calls read pendingPackets without locking
        // while producers keep adding to packets. Example: 4 waiting returns index 0 now and
        // indices 1 to 3 on the next three calls.
        pendingPackets.addAll(packets);
        packets.clear();
        // return first item
        if (stopped || resetPending) {
          return null;
        }
        return ((AudioPacket)pendingPackets.get(0));
      }
    }
    catch (Throwable t) {
      if (!context.closing) {
        context.logError(3, "" // "AudioQueueGetData"
+ "A" 
+ "u" 
+ "d" 
+ "i" 
+ "o" 
+ "Q" 
+ "u" 
+ "e" 
+ "u" 
+ "e" 
+ "G" 
+ "e" 
+ "t" 
+ "D" 
+ "a" 
+ "t" 
+ "a", t);
      }
    }
    // failed
    return null;
  }

  /**
    * Queue thread: takes and processes packets until stopped.
    */
  @Override
  public void run() {
    // Names the thread after the stage, then loops on takePacket and processPacket until stopped.
    // A null packet just starts the next cycle.
    try {
      context.setThreadName("" // "AudioQueue_"
+ "A" 
+ "u" 
+ "d" 
+ "i" 
+ "o" 
+ "Q" 
+ "u" 
+ "e" 
+ "u" 
+ "e"
+ "_"
 + currentStageName());
      if (context.logLevel >= 5) {
        log(5, "" // "EVENT, start audio queue"
+ "E" 
+ "V" 
+ "E" 
+ "N" 
+ "T" 
+ ","
+ " " 
+ "s" 
+ "t" 
+ "a" 
+ "r" 
+ "t"
+ " " 
+ "a" 
+ "u" 
+ "d" 
+ "i" 
+ "o" 
+ " " 
+ "q" 
+ "u" 
+ "e" 
+ "u" 
+ "e");
      }

      // reset
      audioReportState = 0;

      // progress records the last step reached and goes into the error log when a cycle throws.
      int progress = 1;
      running = true;
      AudioPacket p = null;
      while (!stopped) {
        try {
          progress = 2;
          // get audio-packet
          progress = 3;
          p = takePacket();
          // process audio-packet
          progress = 18;
          if (p != null) {
            // stopped may have been set while takePacket was waiting; the packet is then left
            // unprocessed.
            if (stopped) {
              break;
            }

            // The first audible packet processed while the session state is 11 to 14 is reported.
            // audioReportState 4 then blocks both this report and the add-side one until the next run
            // resets it.
            if ((audioReportState < 4) && hasAudio(p)) {
              if (player != null && player.session != null &&
                  player.session.state >= 11 && player.session.state < 15) {
                audioReportState = 4;
                progress = 104;
                context.reportAudio("" // "audioqueue2"
+ "a" 
+ "u" 
+ "d" 
+ "i" 
+ "o" 
+ "q" 
+ "u" 
+ "e" 
+ "u" 
+ "e" 
+ "2"
+ " " + currentStageName());
              }
              else if (recorder != null && recorder.session != null &&
                recorder.session.state >= 11 && recorder.session.state < 15) {
                audioReportState = 4;
                progress = 104;
                context.reportAudio("" // "audioqueue3"
+ "a" 
+ "u" 
+ "d" 
+ "i" 
+ "o" 
+ "q" 
+ "u" 
+ "e" 
+ "u" 
+ "e" 
+ "3"
+ " " + currentStageName());
              }
            }

            progress = 19;
            processPacket(p);
          }
          progress = 20;
        }
        catch (Throwable t) {
          context.logError(3, "" // "AudioQueuethread"
+ "A" 
+ "u" 
+ "d" 
+ "i" 
+ "o" 
+ "Q" 
+ "u" 
+ "e" 
+ "u" 
+ "e" 
+ "t" 
+ "h" 
+ "r" 
+ "e" 
+ "a" 
+ "d"
+ " " + PhoneCore.intToString(progress), t);
          // The 8 ms pause keeps a repeating failure from spinning the loop.
          if (!stopped && !context.closing) { // short pause before the next cycle
            PhoneCore.sleep(8);
              }
        }
      }
      if (!context.closing) {
        if (context.logLevel >= 5) {
          log(5, "" // "EVENT, stop audio queue"
+ "E" 
+ "V" 
+ "E" 
+ "N" 
+ "T" 
+ ","
+ " " 
+ "s" 
+ "t" 
+ "o" 
+ "p"
+ " " 
+ "a" 
+ "u" 
+ "d" 
+ "i" 
+ "o" 
+ " " 
+ "q" 
+ "u" 
+ "e" 
+ "u" 
+ "e"
+ " " + PhoneCore.intToString(queueId));
        }
      }
      // Clears any packets left, and logs the stats unless shutdown has already run.
      shutdown();
    }
    catch (Throwable t) {
      PhoneCore.logFatal("" // "FATALCATCH: gh45fff"
+ "F" 
+ "A" 
+ "T" 
+ "A" 
+ "L" 
+ "C" 
+ "A" 
+ "T" 
+ "C" 
+ "H" 
+ ":"
+ " " 
+ "g" 
+ "h"
+ "4" 
+ "5" 
+ "f" 
+ "f" 
+ "f");
    }
    // Sits outside the outer try, so running is cleared even after a fatal error.
    running = false;
  }

}
