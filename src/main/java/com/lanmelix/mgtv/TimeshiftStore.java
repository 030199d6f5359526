package com.lanmelix.mgtv;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps recent stream bytes for pause and rewind, in files or, when storage is short, in memory.
 *
 * <p>Bytes are queued by the caller and written by a single writer thread. The places where a
 * continuous run ends are remembered separately as boundaries.
 */
final class TimeshiftStore {
  interface Space {
    long freeBytes();
  }

  static final String FOLDER = "pause-rewind";
  /** Size of one piece file. */
  static final int FILE_CHUNK = 4 * 1024 * 1024;

  static final int MEMORY_CHUNK = 1024 * 1024;
  /** How often the free storage is checked again. */
  static final long SPACE_CHECK_MS = 30_000;

  private static final long BUFFER_SECONDS = 30 * 60;
  static final long QUEUE_LIMIT = 16L * 1024 * 1024;

  private final Object lock = new Object();
  private final File dir;
  private final Space space;
  private final ArrayList<Chunk> chunks = new ArrayList<>();
  /** Media clock read from the stream; it reports the points that map byte positions to media time. */
  private TsClock clock = new TsClock();
  /** The stream's latest PAT and PMT, which a reader starting in the middle needs first; the packet being read. */
  private final TransportInitialization transport = new TransportInitialization();
  private final byte[] packet = new byte[TsClock.PACKET];
  private int packetFilled;

  private long end;
  private long cap = -1;
  private long capCheckedAt = -SPACE_CHECK_MS;
  private boolean memory;
  /** Set by {@link #forceMemory}; keeps the store out of files. */
  private boolean forcedMemory;
  private boolean closed;

  // Published by the writer so that these getters need not take the lock.
  private volatile boolean readyNow;
  private volatile boolean memoryNow;
  private volatile long savedNow;
  private volatile long bytesNow;
  private volatile long capNow;

  // File chunks that rolled off; deleted by the writer after it leaves the lock.
  private final ArrayList<Chunk> dropped = new ArrayList<>();
  private long start;
  private long fileSeq;
  /** The chunk whose reader file is open, if any. */
  private Chunk reading;

  /** Fixed zero-length chunk: never handed to read(), only used as an identity. */
  private static final byte[] GAP = new byte[0];

  TimeshiftStore(File dir, Space space) {
    this.dir = dir;
    this.space = space;
  }

  /** Clears a rewind folder's piece files - and the folder, once empty. */
  static void deleteLeftovers(File from) {
    File[] children = from.listFiles();
    if (children != null) {
      for (File child : children) {
        // Only names that newChunk produces are removed. Deleting the folder succeeds only once it
        // is empty.
        if (child.isFile() && child.getName().matches("piece-[0-9]+\\.ts")) {
          child.delete();
        }
      }
    }
    from.delete();
  }

  private final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();

  private final AtomicLong queued = new AtomicLong();
  private volatile boolean dropping;
  private Thread writer;

  /** Copies, enqueues and returns; the caller never waits for storage. */
  void offer(byte[] data, int offset, int length) {
    if (closed || length <= 0) {
      return;
    }
    // queued counts bytes accepted but not yet written. Once more than 16 MiB would be pending,
    // bytes are dropped until a piece fits again.
    if (queued.get() + length > QUEUE_LIMIT) {
      // A writer that cannot keep up costs dropped bytes and a gap.
      dropping = true;
      return;
    }
    if (dropping) {
      dropping = false;
      // The boundary lands between the last applied piece and the first good one after a burst.
      queue.add(GAP);
    }
    // Copied because callers reuse their read buffer for the next read.
    byte[] piece = new byte[length];
    System.arraycopy(data, offset, piece, 0, length);
    queued.addAndGet(length);
    queue.add(piece);
    startWriter();
  }

  /** Queues a gap marker behind everything already queued. */
  void gap() {
    if (closed) {
      return;
    }
    queue.add(GAP);
    startWriter();
  }

  /** Applies the queue in order; no two entries ever touch the store together. Started lazily -
      a store that never receives bytes raises no thread. */
  private synchronized void startWriter() {
    if (writer != null || closed) {
      return;
    }
    writer =
        new Thread(
                () -> {
                  try {
                    for (; ; ) {
                      byte[] piece = queue.take();
                      // Compared by identity. Since offer() never queues an empty piece, only GAP
                      // takes this branch.
                      if (piece == GAP) {
                        synchronized (lock) {
                          clock.gap();
                          packetFilled = 0;
                          // This adds at most one boundary per end position, and only while bytes
                          // are held, so boundaries stay strictly increasing as boundaryAfter
                          // expects.
                          if (end > start
                              && (boundaries.isEmpty() || boundaries.get(boundaries.size() - 1) < end)) {
                            boundaries.add(end);
                          }
                        }
                        continue;
                      }
                      // Lowered before writing, so offer() can accept new bytes meanwhile.
                      queued.addAndGet(-piece.length);
                      append(piece, System.currentTimeMillis());
                    }
                  } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                  }
                },
                "mgtv-pause-rewind");
    writer.setPriority(Thread.NORM_PRIORITY - 1);
    writer.setDaemon(true);
    writer.start();
  }

  /** Appends bytes recorded at this moment (only the writer calls this). */
  void append(byte[] data, long now) {
    synchronized (lock) {
      if (closed) {
        return;
      }
      // The storage cap is checked again every SPACE_CHECK_MS.
      refreshCap(now);
      // The clock learns the absolute position first, so the points it reports pair absolute byte
      // positions with media time.
      clock.position(end);
      clock.feed(data, 0, data.length, now, (position, media) -> points.add(new long[] {position, media}));
      for (byte b : data) {
        if (packetFilled == 0 && b != 0x47) continue;
        packet[packetFilled++] = b;
        if (packetFilled == TsClock.PACKET) {
          packetFilled = 0;
          transport.packet(packet);
        }
      }
      try {
        int written = 0;
        while (written < data.length) {
          Chunk current = chunks.isEmpty() ? null : chunks.get(chunks.size() - 1);
          // Each chunk starts where the previous one ends, which keeps chunks contiguous and
          // sorted for chunkAt.
          if (current == null || current.length >= current.capacity) {
            // A full chunk takes no more bytes, so its output file is closed.
            if (current != null && current.out != null) {
              FileOutputStream full = current.out;
              current.out = null;
              full.close();
            }
            current = newChunk(end + written);
          }
          // Example: 64 KiB arriving with 10 KiB free in the last chunk puts 10 KiB there and 54
          // KiB into a new chunk.
          int step = Math.min(data.length - written, current.capacity - current.length);
          if (current.data != null) {
            System.arraycopy(data, written, current.data, current.length, step);
          } else {
            current.out.write(data, written, step);
          }
          current.length += step;
          written += step;
        }
        // end moves only after all bytes are stored. If a write fails, toMemory() moves start to
        // this end and discards the partly written bytes.
        end += data.length;
      } catch (IOException ex) {
        // Writing to storage failed: drop what was stored and continue in memory.
        toMemory();
        publish();
        return;
      }
      trim();
      publish();
      // Wakes readers waiting in read() for new bytes.
      lock.notifyAll();
    }
    // Delete rolled-off files outside the lock.
    ArrayList<Chunk> gone;
    synchronized (lock) {
      if (dropped.isEmpty()) {
        return;
      }
      // Copied and cleared under the lock. Deleting outside it keeps readers from waiting on the
      // file system.
      gone = new ArrayList<>(dropped);
      dropped.clear();
    }
    for (Chunk old : gone) {
      old.delete();
    }
  }

  private void publish() {
    readyNow = points.size() >= 2;
    memoryNow = memory;
    savedNow = points.isEmpty() ? 0 : Math.max(0, clock.mediaMs() - points.get(0)[1]);
    bytesNow = end - start;
    capNow = limit();
  }

  private Chunk newChunk(long at) throws IOException {
    if (memory) {
      Chunk c = new Chunk(at, MEMORY_CHUNK);
      c.data = new byte[MEMORY_CHUNK];
      chunks.add(c);
      return c;
    }
    if (!dir.exists() && !dir.mkdirs()) {
      throw new IOException("No folder");
    }
    Chunk c = new Chunk(at, FILE_CHUNK);
    c.file = new File(dir, "piece-" + (fileSeq++) + ".ts");
    c.out = new FileOutputStream(c.file);
    chunks.add(c);
    return c;
  }

  private void refreshCap(long now) {
    // A negative cap means no check has run yet.
    if (cap >= 0 && now - capCheckedAt < SPACE_CHECK_MS) {
      return;
    }
    capCheckedAt = now;
    long used = memory ? 0 : end - start;
    long free = 0;
    try {
      free = space.freeBytes();
    } catch (RuntimeException ignored) {
    }
    cap = TimeshiftBudget.capBytes(free, used);
    // memory is never set back to false, so once in memory the store stays there.
    if (!memory && (forcedMemory || !TimeshiftBudget.storageUsable(cap))) {
      toMemory();
    }
  }

  /** Drops everything stored and continues in memory. Called with the lock held. */
  private void toMemory() {
    for (Chunk c : chunks) {
      c.delete();
    }
    chunks.clear();
    points.clear();
    boundaries.clear();
    for (Chunk c : dropped) {
      c.delete();
    }
    dropped.clear();
    memory = true;
    // Positions keep counting from here and are never reused, so readers behind the new start get
    // RolledOffException.
    start = end;
    clock = new TsClock();
    clock.position(end);
    // The epochs are gone; their files must disappear too.
    deleteLeftovers(dir);
    // Lets callers notice that the earlier history is gone.
    generation++;
    lock.notifyAll();
  }

  // Files keep at least 256 MiB, or 30 minutes at the measured bitrate (2 GiB while unknown),
  // never more than the storage cap.
  private long limit() {
    if (memory) {
      // Memory keeps at most 24 MiB.
      return 24 * 1024 * 1024;
    }
    long known = points.isEmpty() ? 0 : clock.mediaMs() - points.get(0)[1];
    // Needs 5 s of media. Example: 60 000 000 bytes over 60 000 ms give 8 000 000 bit/s, so bound
    // is 1 000 000 B/s times 1800 s, which is 1.8 GB.
    long rate = known >= 5000 ? (end - start) * 8000 / known : -1;
    long bound = rate > 0 ? rate / 8 * BUFFER_SECONDS : 2048L * 1024 * 1024;
    return Math.min(cap, Math.max(256 * 1024 * 1024, bound));
  }

  private final ArrayList<long[]> points = new ArrayList<>();
  private final ArrayList<Long> boundaries = new ArrayList<>();

  private void trim() {
    // Drop the oldest chunks while the rest still covers the limit.
    long limit = limit();
    // What stays exceeds the limit by less than one chunk, and at least one chunk always remains.
    while (chunks.size() > 1 && end - chunks.get(1).start >= limit) {
      Chunk dropped = chunks.remove(0);
      if (memory) {
        dropped.delete();
      } else {
        // Files are deleted by the writer once it has left the lock.
        this.dropped.add(dropped);
      }
    }
    long historyStart = chunks.isEmpty() ? end : chunks.get(0).start;
    start = historyStart;
    int old = 0;
    // Points before the new start refer to bytes that can no longer be read.
    while (old < points.size() && points.get(old)[0] < historyStart) {
      old++;
    }
    if (old > 0) {
      points.subList(0, old).clear();
    }
    // A boundary at or before the start no longer separates readable runs.
    while (!boundaries.isEmpty() && boundaries.get(0) <= historyStart) {
      boundaries.remove(0);
    }
  }

  /** The requested position was already removed from the store. */
  static final class RolledOffException extends IOException {
    RolledOffException() {
      super("That part was removed to make room");
    }
  }

  /** Reads at this absolute position, waiting up to timeoutMs for new bytes: 0 when none came,
      -1 once closed. Throws when the position was already removed. */
  int read(long position, byte[] target, int offset, int length, long timeoutMs)
      throws IOException {
    synchronized (lock) {
      if (closed) {
        return -1;
      }
      if (position < start) {
        throw new RolledOffException();
      }
      if (position >= end) {
        try {
          // The wait gives up the lock. append, reset, toMemory and close wake it, and a timeout
          // or spurious wakeup ends in 0.
          lock.wait(timeoutMs);
        } catch (InterruptedException ex) {
          Thread.currentThread().interrupt();
          throw new InterruptedIOException();
        }
        if (closed) {
          return -1;
        }
        // Checked again because the store may have been trimmed or reset during the wait.
        if (position < start) {
          throw new RolledOffException();
        }
        if (position >= end) {
          return 0;
        }
      }
      Chunk chunk = chunkAt(position);
      if (chunk == null) {
        throw new RolledOffException();
      }
      int inChunk = (int) (position - chunk.start);
      // A read never crosses a chunk end, so callers get short reads there.
      int step = Math.min(length, chunk.length - inChunk);
      if (chunk.data != null) {
        System.arraycopy(chunk.data, inChunk, target, offset, step);
        return step;
      }
      if (chunk.in == null) {
        // Opened on first read. FileOutputStream does not buffer, so every byte counted in length
        // is already in the file.
        // Only one chunk keeps a reader file open; another chunk reopens its file on its next read.
        // Read once: a rolled-off chunk is deleted outside the lock, which also clears its reader.
        RandomAccessFile open = reading == null || reading == chunk ? null : reading.in;
        if (open != null) {
          reading.in = null;
          try {
            open.close();
          } catch (IOException ignored) {
          }
        }
        chunk.in = new RandomAccessFile(chunk.file, "r");
        reading = chunk;
      }
      chunk.in.seek(inChunk);
      return chunk.in.read(target, offset, step);
    }
  }

  /** The piece holding this position - binary search over the living pieces. */
  private Chunk chunkAt(long position) {
    int low = 0;
    int high = chunks.size() - 1;
    while (low <= high) {
      int mid = (low + high) >>> 1;
      Chunk chunk = chunks.get(mid);
      if (position < chunk.start) {
        high = mid - 1;
      } else if (position >= chunk.end()) {
        low = mid + 1;
      } else {
        return chunk;
      }
    }
    return null;
  }

  long boundaryAfter(long position) {
    synchronized (lock) {
      for (long boundary : boundaries) {
        if (boundary > position) {
          return boundary;
        }
      }
      return Long.MAX_VALUE;
    }
  }

  void boundaryNow() {
    synchronized (lock) {
      clock.gap();
      if (end > start && (boundaries.isEmpty() || boundaries.get(boundaries.size() - 1) < end)) {
        boundaries.add(end);
      }
    }
  }

  boolean ready() {
    return readyNow;
  }

  /** The PAT and PMT packets last seen (TransportInitialization), for a reader to put first. */
  byte[] initialization() {
    synchronized (lock) {
      return transport.snapshot();
    }
  }

  long startMediaMs() {
    synchronized (lock) {
      return points.isEmpty() ? 0 : points.get(0)[1];
    }
  }

  long endMediaMs() {
    synchronized (lock) {
      return clock.started() ? clock.mediaMs() : 0;
    }
  }

  long savedMs() {
    return savedNow;
  }

  long positionAt(long mediaMs) {
    synchronized (lock) {
      if (points.isEmpty()) {
        return -1;
      }
      int low = 0;
      int high = points.size() - 1;
      int best = 0;
      while (low <= high) {
        int mid = (low + high) >>> 1;
        // Takes the last point at or before mediaMs. A time before the first point maps to the
        // oldest point's position.
        if (points.get(mid)[1] <= mediaMs) {
          best = mid;
          low = mid + 1;
        } else {
          high = mid - 1;
        }
      }
      return points.get(best)[0];
    }
  }

  long mediaAt(long position) {
    synchronized (lock) {
      if (points.isEmpty()) {
        return 0;
      }
      int low = 0;
      int high = points.size() - 1;
      int best = 0;
      while (low <= high) {
        int mid = (low + high) >>> 1;
        // A position before the first point maps to the first point's media time.
        if (points.get(mid)[0] <= position) {
          best = mid;
          low = mid + 1;
        } else {
          high = mid - 1;
        }
      }
      return points.get(best)[1];
    }
  }

  long mediaFrom(long position) {
    synchronized (lock) {
      // The first point at or after the position.
      for (long[] point : points) {
        if (point[0] >= position) {
          return point[1];
        }
      }
    }
    // With no point at or after the position, this falls back to the last point at or before it.
    return mediaAt(position);
  }

  long bytes() {
    return bytesNow;
  }

  long capBytes() {
    // capNow stays 0 until the first publish. Until then the limit is computed under the lock.
    if (capNow > 0) {
      return capNow;
    }
    synchronized (lock) {
      return limit();
    }
  }

  boolean inMemory() {
    return memoryNow;
  }

  int generation() {
    synchronized (lock) {
      return generation;
    }
  }

  private int generation;

  long bitsPerSecond() {
    synchronized (lock) {
      long known = points.isEmpty() ? 0 : clock.mediaMs() - points.get(0)[1];
      // Returns -1 until 5 s of media are known. With 5 s and 5 000 000 bytes this gives 8 000
      // 000.
      return known < 5000 ? -1 : (end - start) * 8000 / known;
    }
  }

  /** Moves the recording to memory and keeps it there. */
  void forceMemory() {
    synchronized (lock) {
      forcedMemory = true;
      if (!memory) {
        toMemory();
      }
    }
  }

  /** Drops everything stored; readers behind the new start get a RolledOffException. */
  void reset() {
    // Cleared before taking the lock. A piece the writer has already taken may still be appended
    // after the reset.
    queue.clear();
    queued.set(0);
    synchronized (lock) {
      for (Chunk c : chunks) {
        c.delete();
      }
      chunks.clear();
      points.clear();
      boundaries.clear();
      start = end;
      clock = new TsClock();
      clock.position(end);
      generation++;
      if (!memory) {
        deleteLeftovers(dir);
      }
      publish();
      lock.notifyAll();
    }
  }

  /** Ends the recording: stops the writer, deletes the pieces and wakes waiting readers. */
  void close() {
    // Same monitor as startWriter(), so no writer thread starts once closed is set here.
    synchronized (this) {
      closed = true;
      if (writer != null) {
        writer.interrupt();
      }
      writer = null;
    }
    queue.clear();
    queued.set(0);
    synchronized (lock) {
      closed = true;
      for (Chunk c : chunks) {
        c.delete();
      }
      chunks.clear();
      for (Chunk c : dropped) {
        c.delete();
      }
      dropped.clear();
      points.clear();
      start = end;
      deleteLeftovers(dir);
      publish();
      lock.notifyAll();
    }
  }

  private static final class Chunk {
    File file;
    final long start;
    final int capacity;
    FileOutputStream out;
    RandomAccessFile in;

    Chunk(long start, int capacity) {
      this.start = start;
      this.capacity = capacity;
    }

    long end() {
      return start + length;
    }

    int length;

    void delete() {
      try {
        if (out != null) {
          out.close();
        }
      } catch (IOException ignored) {
      }
      try {
        if (in != null) {
          in.close();
        }
      } catch (IOException ignored) {
      }
      out = null;
      in = null;
      if (file != null && !file.delete()) {
        // A file that cannot be deleted now is scheduled for deletion when the VM exits.
        file.deleteOnExit();
      }
      data = null;
    }

    byte[] data;
  }
}
