// A stand-in for an IPTV provider, for running and testing the app here; not part of the app.
// One MPEG-TS clip (made by stubs/make-media.sh) played as an endless stream: loop k is the clip
// with its clocks (PCR, PTS, DTS) moved on by k clip lengths and its continuity counters carried
// on, so loops join into one continuous stream that players accept as live.
package standin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class TsLoop {
    private static final int PACKET = 188;
    private static final long WRAP = 1L << 33;

    /** The clip as kept: packets whose frames start inside one clip length. */
    private final byte[] clip;
    /** Clip length in 90 kHz ticks: the video frames' span. */
    final long period;
    private final int[] stamps;     // offsets of 5-byte PTS/DTS fields
    private final int[] clocks;     // offsets of 6-byte PCR fields
    private final int[] counters;   // per packet: payload packets of its PID before it
    private final int[] cycles;     // per packet: payload packets of its PID in the clip

    TsLoop(Path file) throws IOException {
        byte[] raw = Files.readAllBytes(file);
        int packets = raw.length / PACKET;
        // First pass: the first PTS of every PID, and the video frame span.
        Map<Integer, Long> first = new HashMap<>();
        long videoFirst = -1, videoLast = -1, videoStep = -1;
        for (int p = 0; p < packets; p++) {
            int at = p * PACKET;
            long pts = pts(raw, at);
            if (pts < 0) continue;
            int pid = pid(raw, at);
            first.putIfAbsent(pid, pts);
            if ((raw[payload(raw, at) + 3] & 0xF0) == 0xE0) {
                if (videoFirst < 0) videoFirst = pts;
                else if (videoStep < 0) videoStep = pts - videoFirst;
                videoLast = pts;
            }
        }
        if (videoStep <= 0) throw new IOException("No video in " + file);
        period = videoLast - videoFirst + videoStep;
        // Second pass: drop frames past the clip length (the audio encoder's overhang), then note
        // where the clocks and counters are.
        List<Integer> kept = new ArrayList<>();
        Map<Integer, Boolean> dropping = new HashMap<>();
        for (int p = 0; p < packets; p++) {
            int at = p * PACKET;
            int pid = pid(raw, at);
            long pts = pts(raw, at);
            if (pts >= 0) dropping.put(pid, pts - first.get(pid) >= period);
            if (!dropping.getOrDefault(pid, false)) kept.add(at);
        }
        clip = new byte[kept.size() * PACKET];
        List<Integer> stampList = new ArrayList<>(), clockList = new ArrayList<>();
        Map<Integer, Integer> seen = new HashMap<>();
        counters = new int[kept.size()];
        cycles = new int[kept.size()];
        for (int i = 0; i < kept.size(); i++) {
            int at = i * PACKET;
            System.arraycopy(raw, kept.get(i), clip, at, PACKET);
            int pid = pid(clip, at);
            boolean carries = (clip[at + 3] & 0x10) != 0;
            int n = seen.getOrDefault(pid, 0);
            counters[i] = carries ? n : n - 1;
            seen.put(pid, carries ? n + 1 : n);
            if ((clip[at + 3] & 0x20) != 0 && (clip[at + 4] & 0xFF) > 0 && (clip[at + 5] & 0x10) != 0) clockList.add(at + 6);
            if (pts(clip, at) >= 0) {
                int pes = payload(clip, at);
                stampList.add(pes + 9);
                if ((clip[pes + 7] & 0xC0) == 0xC0) stampList.add(pes + 14);
            }
        }
        for (int i = 0; i < kept.size(); i++) cycles[i] = seen.get(pid(clip, i * PACKET));
        stamps = stampList.stream().mapToInt(Integer::intValue).toArray();
        clocks = clockList.stream().mapToInt(Integer::intValue).toArray();
    }

    int length() {
        return clip.length;
    }

    /** Loop k of the endless stream. */
    byte[] loop(long k) {
        byte[] out = clip.clone();
        long shift = k * period;
        for (int at : stamps) {
            long t = (stamp(out, at) + shift) % WRAP;
            out[at] = (byte) ((out[at] & 0xF1) | ((t >> 29) & 0x0E));
            out[at + 1] = (byte) (t >> 22);
            out[at + 2] = (byte) (((t >> 14) & 0xFE) | 1);
            out[at + 3] = (byte) (t >> 7);
            out[at + 4] = (byte) (((t << 1) & 0xFE) | 1);
        }
        for (int at : clocks) {
            long base = ((out[at] & 0xFFL) << 25) | ((out[at + 1] & 0xFFL) << 17) | ((out[at + 2] & 0xFFL) << 9)
                    | ((out[at + 3] & 0xFFL) << 1) | ((out[at + 4] & 0xFFL) >> 7);
            base = (base + shift) % WRAP;
            out[at] = (byte) (base >> 25);
            out[at + 1] = (byte) (base >> 17);
            out[at + 2] = (byte) (base >> 9);
            out[at + 3] = (byte) (base >> 1);
            out[at + 4] = (byte) ((out[at + 4] & 0x7F) | ((base & 1) << 7));
        }
        for (int i = 0; i < counters.length; i++) {
            int at = i * PACKET + 3;
            out[at] = (byte) ((out[at] & 0xF0) | ((counters[i] + k * cycles[i]) & 0x0F));
        }
        return out;
    }

    private static int pid(byte[] b, int at) {
        return ((b[at + 1] & 0x1F) << 8) | (b[at + 2] & 0xFF);
    }

    /** Where the packet's payload begins. */
    private static int payload(byte[] b, int at) {
        return (b[at + 3] & 0x20) != 0 ? at + 5 + (b[at + 4] & 0xFF) : at + 4;
    }

    /** The PTS of a packet that starts a PES with one, or -1. */
    private static long pts(byte[] b, int at) {
        if ((b[at + 1] & 0x40) == 0 || (b[at + 3] & 0x10) == 0) return -1;
        int p = payload(b, at);
        if (p + 14 > at + PACKET || b[p] != 0 || b[p + 1] != 0 || b[p + 2] != 1 || (b[p + 7] & 0x80) == 0) return -1;
        return stamp(b, p + 9);
    }

    /** The 33-bit time of the 5-byte PTS or DTS field at at. */
    private static long stamp(byte[] b, int at) {
        return (((long) b[at] & 0x0E) << 29) | ((b[at + 1] & 0xFFL) << 22) | ((b[at + 2] & 0xFEL) << 14)
                | ((b[at + 3] & 0xFFL) << 7) | ((b[at + 4] & 0xFFL) >> 1);
    }
}
