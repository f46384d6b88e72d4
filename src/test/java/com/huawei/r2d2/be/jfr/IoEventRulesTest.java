/*
 * Feeds Mockito-mocked JFR events into BasicIOInfo and BasicIOSummary and checks the durations,
 * byte counts, speed and per-second buckets they derive. The helper ioEvent stubs only the event
 * type name, thread, start time and duration. Each test stubs the byte-count field it needs, and
 * any other getter returns Mockito's defaults.
 */
package com.huawei.r2d2.be.jfr;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.huawei.r2d2.be.jfr.dto.BasicIOInfo;
import com.huawei.r2d2.be.jfr.dto.BasicIOSummary;
import com.huawei.r2d2.be.jfr.util.IoType;

import java.time.Duration;
import java.time.Instant;

import jdk.jfr.EventType;
import jdk.jfr.consumer.RecordedEvent;
import jdk.jfr.consumer.RecordedThread;

import org.junit.jupiter.api.Test;

/**
 * The rules the file and socket I/O topics rest on, for events a short recording rarely has: an
 * I/O call longer than a second, and jdk.FileForce, which carries no byte count.
 */
class IoEventRulesTest {
    /**
     * The 250 ms fraction makes the start time in milliseconds differ from the start second times
     * 1000, so the two getters are told apart.
     */
    private static final Instant START = Instant.parse("2026-12-15T00:00:10.250Z");

    @Test
    void ioTimeIsTheWholeDurationAndFileForceCountsAsEmptyWrite() {
        // 3 MiB read in 1.5 s: 1,500,000,000 ns, not just the 500,000,000 ns past the second.
        RecordedEvent read = ioEvent("jdk.SocketRead", Duration.ofMillis(1500));
        // 3 << 20 is 3 145 728 bytes.
        when(read.getLong("bytesRead")).thenReturn(3L << 20);
        RecordedEvent force = ioEvent("jdk.FileForce", Duration.ofMillis(2));
        // As a real event without the field: asking for it throws.
        when(force.hasField("bytesWritten")).thenReturn(false);
        when(force.getLong("bytesWritten")).thenThrow(new IllegalArgumentException("unknown field bytesWritten"));

        BasicIOInfo readInfo = new BasicIOInfo(read);
        BasicIOInfo forceInfo = new BasicIOInfo(force);

        assertThat(readInfo.getType()).isEqualTo(IoType.READ);
        assertThat(readInfo.getDuration()).isEqualTo(1_500_000_000L);
        // 3 145 728 bytes over 1.5 s is 2 097 152 bytes per second, which is 2048 KiB per second.
        assertThat(readInfo.getSpeed()).isEqualTo(2048.0);
        assertThat(readInfo.getStartTime()).isEqualTo(START.toEpochMilli());
        assertThat(readInfo.getStartTimeInSecond()).isEqualTo(START.getEpochSecond());
        // FileForce has no byte field but is still classed as a write.
        assertThat(forceInfo.getType()).isEqualTo(IoType.WRITE);
        assertThat(forceInfo.getEventBytes()).isZero();
        assertThat(forceInfo.getSpeed()).isZero();

        // The constructor takes the thread from its argument, and the counts come only from the
        // updates that follow, since the total is 2 after two updates.
        BasicIOSummary summary = new BasicIOSummary(readInfo);
        summary.updateBasicIOSummary(readInfo);
        summary.updateBasicIOSummary(forceInfo);
        assertThat(summary.getThread()).isEqualTo("worker");
        assertThat(summary.getTotalCount()).isEqualTo(2);
        assertThat(summary.getReadCount()).isEqualTo(1);
        assertThat(summary.getWriteCount()).isEqualTo(1);
        assertThat(summary.getBytesRead()).isEqualTo(3L << 20);
        assertThat(summary.getBytesWritten()).isZero();
        assertThat(summary.getTotalReadTime()).isEqualTo(1_500_000_000L);
        // The 2 ms force event is counted as 2 000 000 ns of write time.
        assertThat(summary.getTotalWriteTime()).isEqualTo(2_000_000L);
        assertThat(summary.getTotalIOTime()).isEqualTo(1_502_000_000L);
        // Both events start in the same second, so each map has a single bucket keyed by the epoch
        // second.
        assertThat(summary.getReadEventMap()).containsOnlyKeys(START.getEpochSecond());
        assertThat(summary.getWriteEventMap()).containsOnlyKeys(START.getEpochSecond());
    }

    /**
     * Each call builds fresh mocks, so stubbing one event's fields does not affect the other.
     */
    private static RecordedEvent ioEvent(String name, Duration duration) {
        EventType type = mock(EventType.class);
        when(type.getName()).thenReturn(name);
        RecordedThread thread = mock(RecordedThread.class);
        when(thread.getJavaName()).thenReturn("worker");
        RecordedEvent event = mock(RecordedEvent.class);
        when(event.getEventType()).thenReturn(type);
        when(event.getThread()).thenReturn(thread);
        when(event.getStartTime()).thenReturn(START);
        when(event.getDuration()).thenReturn(duration);
        return event;
    }
}
