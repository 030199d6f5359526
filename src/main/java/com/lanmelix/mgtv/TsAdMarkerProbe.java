/*
 * Watches an MPEG-TS byte stream for SCTE-35 cues and counts packets and cue sections. feed splits
 * arbitrary chunks into 188-byte packets, buffering a trailing partial packet for the next call.
 * The PAT lists PMT PIDs, each PMT marks stream-type 0x86 PIDs as cue streams, and table 0xFC
 * sections on those PIDs are counted. Only sections that begin in a payload-unit-start packet are
 * examined, and only the part within that packet. PIDs are added and never removed.
 */
package com.lanmelix.mgtv;

import java.util.HashSet;
import java.util.Set;

final class TsAdMarkerProbe {
    static final int PACKET = 188;

    private final byte[] carry = new byte[PACKET];
    private int carryLen;
    private final Set<Integer> pmtPids = new HashSet<>();
    private final Set<Integer> cuePids = new HashSet<>();
    private long packets;
    private long cues;

    /** Scans TS packets for SCTE-35 streams and cue sections, carrying partial packets across calls. */
    synchronized void feed(byte[] chunk, int offset, int length) {
        int position = offset;
        int end = offset + length;
        // A carried partial packet is completed first; if this chunk is still too short to finish
        // it, it stays buffered.
        if (carryLen > 0) {
            int copy = Math.min(PACKET - carryLen, length);
            System.arraycopy(chunk, position, carry, carryLen, copy);
            carryLen += copy;
            position += copy;
            if (carryLen < PACKET) return;
            packet(carry, 0);
            carryLen = 0;
        }
        while (end - position >= PACKET) {
            // Resynchronizes one byte at a time until a 0x47 sync byte is found.
            if (chunk[position] != 0x47) { position++; continue; }
            packet(chunk, position);
            position += PACKET;
        }
        // A tail is carried only if it starts with a sync byte; other trailing bytes are dropped.
        if (end > position && chunk[position] == 0x47) {
            System.arraycopy(chunk, position, carry, 0, end - position);
            carryLen = end - position;
        }
    }

    private void packet(byte[] p, int o) {
        if (p[o] != 0x47) return;
        packets++;
        // Only payload-unit-start packets are parsed, since the table id is read right after their
        // pointer field.
        if ((p[o + 1] & 0x40) == 0) return;
        int pid = ((p[o + 1] & 0x1f) << 8) | (p[o + 2] & 0xff);
        int adaptation = (p[o + 3] >> 4) & 3;
        if (pid == 0x1fff || adaptation == 0 || adaptation == 2) return;
        if (pid != 0 && !pmtPids.contains(pid) && !cuePids.contains(pid)) return;
        int q = o + 4;
        if (adaptation == 3) q += (p[q] & 0xff) + 1;
        int limit = o + PACKET;
        if (q >= limit) return;
        q += (p[q] & 0xff) + 1;
        if (q + 3 > limit) return;
        int table = p[q] & 0xff;
        // The section end is 3 header bytes plus section_length, clipped to the packet, so tables
        // spanning packets are read only partly.
        int sectionEnd = Math.min(limit, q + 3 + (((p[q + 1] & 0xf) << 8) | (p[q + 2] & 0xff)));

        if (pid == 0 && table == 0) {
            // PAT entries run from offset 8 up to the CRC; program 0 is skipped.
            for (int i = q + 8; i + 4 <= sectionEnd - 4; i += 4) {
                int program = ((p[i] & 0xff) << 8) | (p[i + 1] & 0xff);
                if (program != 0) pmtPids.add(((p[i + 2] & 0x1f) << 8) | (p[i + 3] & 0xff));
            }
            return;
        }
        if (table == 2 && pmtPids.contains(pid)) {
            if (q + 12 > sectionEnd) return;
            // program_info_length is skipped, then each 5-byte stream entry is followed by
            // es_info_length bytes of descriptors.
            int program = ((p[q + 10] & 0xf) << 8) | (p[q + 11] & 0xff);
            int i = q + 12 + program;
            while (i + 5 <= sectionEnd - 4) {
                int streamType = p[i] & 0xff;
                int elementary = ((p[i + 1] & 0x1f) << 8) | (p[i + 2] & 0xff);
                int es = ((p[i + 3] & 0xf) << 8) | (p[i + 4] & 0xff);
                if (streamType == 0x86) cuePids.add(elementary);
                i += 5 + es;
            }
            return;
        }
        if (table == 0xfc && cuePids.contains(pid)) cues++;
    }

    synchronized int cueStreams() { return cuePids.size(); }
    synchronized long cues() { return cues; }
    synchronized long packets() { return packets; }
    synchronized String summary() {
        return "scte35Streams=" + cuePids.size() + " scte35Cues=" + cues + " tsPackets=" + packets;
    }
}
