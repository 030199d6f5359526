package com.lanmelix.mgtv;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Serves rewind data from the timeshift store through mgtimeshift:// addresses. */
final class TimeshiftDataSource implements DataSource {
  static final String SCHEME = "mgtimeshift";

  static Uri address(long start) {
    return Uri.parse(SCHEME + "://local/" + start);
  }

  static boolean isAddress(Uri uri) {
    return uri != null && SCHEME.equals(uri.getScheme());
  }

  /**
   * A missing or non-numeric last path segment makes parsing throw, which yields 0.
   */
  static long position(Uri uri) {
    try {
      return Long.parseLong(uri.getLastPathSegment());
    } catch (RuntimeException problem) {
      return 0;
    }
  }

  /**
   * Asked for a store on every open(); a null store makes open() fail.
   */
  interface StoreSupplier {
    TimeshiftStore get();
  }

  private final StoreSupplier stores;
  private TimeshiftStore store;
  private Uri uri;
  private long position;
  private long openedAt;
  private boolean open;
  /** The stream's PAT and PMT, read before the store's bytes by a reader that opens at its start. */
  private byte[] initialization = new byte[0];
  /**
   * How many table bytes have already been delivered or skipped.
   */
  private int initialized;

  TimeshiftDataSource(StoreSupplier stores) {
    this.stores = stores;
  }

  @Override public long open(DataSpec dataSpec) throws IOException {
    store = stores.get();
    if (store == null) throw new IOException("Pause and rewind is not available");
    uri = dataSpec.uri;
    byte[] tables = store.initialization();
    // The spec's offset counts the prepended tables first, then store bytes from the address offset.
    long skipped = Math.min(dataSpec.position, tables.length);
    position = position(dataSpec.uri) + dataSpec.position - skipped;
    openedAt = position;
    // A read from the middle of the stream gets the tables it needs first.
    initialization = tables;
    // The cast cannot overflow because skipped never exceeds tables.length.
    initialized = (int) skipped;
    open = true;
    return C.LENGTH_UNSET;
  }

  @Override public int read(byte[] buffer, int offset, int length) throws IOException {
    if (length == 0) return 0;
    // A call returns only table bytes while any remain, even if length is larger.
    if (open && initialized < initialization.length) {
      int count = Math.min(length, initialization.length - initialized);
      System.arraycopy(initialization, initialized, buffer, offset, count);
      initialized += count;
      return count;
    }
    while (open) {
      // The bound is taken relative to where this open started; Long.MAX_VALUE means no bound.
      long end = store.boundaryAfter(openedAt);
      if (position >= end) return C.RESULT_END_OF_INPUT;
      // The clip is computed in long, so a large remaining span cannot overflow the int.
      int allowed = end == Long.MAX_VALUE ? length
          : (int) Math.min(length, end - position);
      // A zero count after the 250 wait loops again, checking for interruption so a blocked loader
      // can stop.
      int count = store.read(position, buffer, offset, allowed, 250);
      if (count < 0) return C.RESULT_END_OF_INPUT;
      if (count > 0) {
        position += count;
        return count;
      }
      if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
    }
    return C.RESULT_END_OF_INPUT;
  }

  @Override public Uri getUri() {
    return uri;
  }

  @Override public Map<String, List<String>> getResponseHeaders() {
    return Collections.emptyMap();
  }

  @Override public void addTransferListener(TransferListener transferListener) {}

  @Override public void close() {
    open = false;
    store = null;
  }

  /** Routes timeshift addresses to the store and everything else to [upstream]. */
  static DataSource.Factory route(DataSource.Factory upstream, StoreSupplier suppliedStores) {
    // Each created source chooses its delegate afresh on every open().
    return () -> new DataSource() {
      private final List<TransferListener> listeners = new ArrayList<>();
      private DataSource active;

      @Override public long open(DataSpec spec) throws IOException {
        active = isAddress(spec.uri) ? new TimeshiftDataSource(suppliedStores)
            : upstream.createDataSource();
        // Transfer listeners are attached only to upstream sources, so bytes replayed from the
        // store are not reported as network transfers.
        if (!isAddress(spec.uri)) for (TransferListener listener : listeners) {
          active.addTransferListener(listener);
        }
        return active.open(spec);
      }

      @Override public int read(byte[] buffer, int offset, int length) throws IOException {
        return active.read(buffer, offset, length);
      }

      @Override public Uri getUri() {
        return active == null ? null : active.getUri();
      }

      @Override public Map<String, List<String>> getResponseHeaders() {
        return active == null ? Collections.<String, List<String>>emptyMap()
            : active.getResponseHeaders();
      }

      // Kept for later opens, and also attached to an upstream source that is already open.
      @Override public void addTransferListener(TransferListener transferListener) {
        listeners.add(transferListener);
        if (active != null && !(active instanceof TimeshiftDataSource)) {
          active.addTransferListener(transferListener);
        }
      }

      @Override public void close() throws IOException {
        // active is cleared before closing, so getUri() returns null even if close() throws.
        DataSource current = active;
        active = null;
        if (current != null) current.close();
      }
    };
  }
}
