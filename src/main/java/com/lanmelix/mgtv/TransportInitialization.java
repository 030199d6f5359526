/*
 * Reassembles PAT and PMT sections from 188-byte MPEG-TS packets and keeps the packets of the
 * latest complete version of each table, so they can be replayed as a snapshot. Each call to
 * packet handles one packet. A PAT on PID 0 decides which PMT PIDs are followed. Each PMT's PCR
 * PID is recorded, and clockPid reports it when exactly one program defines one. The snapshot is
 * rebuilt, ordered by PID, only when a stored table's packets change.
 */
package com.lanmelix.mgtv;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class TransportInitialization {
    private final Map<Integer, byte[]> complete = new TreeMap<>();
    /**
     * pids holds PID 0 plus the PMT PIDs of the last PAT; packets on any other PID are ignored.
     */
    private final Set<Integer> pids = new HashSet<>(Collections.singleton(0));
    private final Map<Integer, Assembly> assembling = new HashMap<>();
    private final Map<Integer, Integer> clocks = new TreeMap<>();
    private byte[] snapshot = new byte[0];

    private static final class Assembly {
        ByteArrayOutputStream packets = new ByteArrayOutputStream();
        ByteArrayOutputStream section = new ByteArrayOutputStream();
        int expected = -1;
        int continuity = -1;
    }

    /**
     * Returns -1 when no PMT, or more than one, has supplied a PCR PID.
     */
    int clockPid() {
        return clocks.size() == 1 ? clocks.values().iterator().next() : -1;
    }

    void reset() {
        clocks.clear();
        complete.clear();
        pids.clear();
        pids.add(0);
        assembling.clear();
        snapshot = new byte[0];
    }

    byte[] snapshot() { return snapshot; }

    void packet(byte[] p) {
        int pid = ((p[1] & 0x1f) << 8) | (p[2] & 0xff);
        int adaptation = (p[3] >> 4) & 3;
        // Skips packets with an unfollowed PID, with no payload (adaptation control 0 or 2), or
        // with the transport error bit set.
        if (!pids.contains(pid) || adaptation == 0 || adaptation == 2 || (p[1] & 0x80) != 0) return;
        int o = 4;
        if (adaptation == 3) o += (p[4] & 0xff) + 1;
        if (o >= 188) return;
        boolean start = (p[1] & 0x40) != 0;
        Assembly s = assembling.get(pid);
        int continuity = p[3] & 0xf;
        // At a payload unit start the pointer field gives the bytes before the new section, and
        // assembly restarts, dropping any partial section on this PID.
        if (start) {
            int pointer = p[o] & 0xff;
            o += pointer + 1;
            if (o >= 188) return;
            s = new Assembly();
            assembling.put(pid, s);
        } else if (s == null || continuity != ((s.continuity + 1) & 0xf)) {
            assembling.remove(pid);
            return;
        }
        s.continuity = continuity;
        s.packets.write(p, 0, 188);
        // A section spanning more than 16 packets is abandoned.
        if (s.packets.size() > 16 * 188) {
            assembling.remove(pid);
            return;
        }
        while (o < 188) {
            s.section.write(p[o++]);
            byte[] prefix = s.section.toByteArray();
            // Once three header bytes are in, the expected total is the 12-bit section_length plus
            // 3; bytes 0x00 0xB0 0x0D give 13 + 3 = 16.
            if (prefix.length == 3) s.expected = (((prefix[1] & 0xf) << 8) | (prefix[2] & 0xff)) + 3;
            if (s.expected > 4096) {
                assembling.remove(pid);
                return;
            }
            if (s.expected <= 0 || prefix.length < s.expected) continue;
            assembling.remove(pid);
            byte[] section = prefix;
            // Only a PAT (table 0) on PID 0 or a PMT (table 2) elsewhere is kept, and a section
            // whose current_next_indicator is 0 is discarded.
            if ((pid == 0 && section[0] != 0) || (pid != 0 && section[0] != 2)) return;
            if (section.length > 5 && (section[5] & 1) == 0) return;
            if (pid == 0) {
                Set<Integer> next = new HashSet<>(Collections.singleton(0));
                // PAT entries are 4 bytes from offset 8 up to the CRC; program 0 is skipped, and
                // the set stops at PID 0 plus 16 PMT PIDs.
                for (int i = 8; i + 3 < section.length - 4 && next.size() < 17; i += 4) {
                    if (section[i] != 0 || section[i + 1] != 0) next.add(((section[i + 2] & 0x1f) << 8) | (section[i + 3] & 0xff));
                }
                // retainAll then addAll makes pids equal to next, and stored tables and clocks for
                // PIDs the PAT no longer lists are dropped.
                pids.retainAll(next);
                pids.addAll(next);
                complete.keySet().retainAll(next);
                clocks.keySet().retainAll(next);
            }
            if (pid != 0 && section.length >= 16) {
                // PCR_PID sits in bytes 8-9; 0x1fff means the program has none.
                int clock = ((section[8] & 0x1f) << 8) | (section[9] & 0xff);
                if (clock != 0x1fff) clocks.put(pid, clock); else clocks.remove(pid);
            }
            byte[] unit = s.packets.toByteArray();
            // Continuity counters are renumbered 0, 1, 2… so the stored packets form an unbroken
            // sequence when replayed, wherever they came from in the stream.
            for (int i = 0; i < unit.length; i += 188) unit[i + 3] = (byte) ((unit[i + 3] & 0xf0) | ((i / 188) & 0xf));
            // The TreeMap concatenates tables in PID order, so the PAT on PID 0 comes first in the
            // snapshot.
            if (!Arrays.equals(complete.get(pid), unit)) {
                complete.put(pid, unit);
                ByteArrayOutputStream joined = new ByteArrayOutputStream();
                for (byte[] value : complete.values()) joined.write(value, 0, value.length);
                snapshot = joined.toByteArray();
            }
            return;
        }
    }
}
