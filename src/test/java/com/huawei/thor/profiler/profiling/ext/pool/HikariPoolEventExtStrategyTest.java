/*
 * Passes EventExtContext.handleExt an event with ext key "hikari" whose poolConnections attribute
 * lists one local PoolEntry, then checks the single JDBC connection written into the ProfileEvent
 * builder. The expected values show the mapping: the entry's state 1 becomes "1", the text after
 * "@" in the driver connection's toString becomes the physical id, and
 * connectionCreationTimeMillis becomes the create time.
 */
package com.huawei.thor.profiler.profiling.ext.pool;

import static org.assertj.core.api.Assertions.assertThat;

import com.huawei.thor.profiler.agent.MethodTraceEvent;
import com.huawei.thor.profiler.message.ProfileEvent;
import com.huawei.thor.profiler.profiling.ext.EventExtContext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/**
 * The pool entries of a traced Hikari pool become the event's JDBC connections.
 */
class HikariPoolEventExtStrategyTest {
    /**
     * The creation time is read off the pooled connection object itself.
     */
    @Test
    void createTimeComesFromThePooledConnection() {
        MethodTraceEvent event = new MethodTraceEvent();
        event.setExtKey("hikari");
        // One entry in the list, which is why the assertion below expects a single connection.
        event.addExtAttribute("poolConnections", new CopyOnWriteArrayList<>(List.of(new PoolEntry())));
        ProfileEvent.Builder profileEvent = ProfileEvent.newBuilder();

        EventExtContext.handleExt(event, profileEvent);

        assertThat(profileEvent.getJdbcConnectionList()).singleElement().satisfies(connection -> {
            assertThat(connection.getState()).isEqualTo("1");
            assertThat(connection.getPhysicalId()).isEqualTo("10.0.0.7:5432");
            assertThat(connection.getCreateTime()).isEqualTo("1700000000000");
        });
    }

    /**
     * Stands for a pool's entry: its state and the driver connection it holds.
     */
    static final class PoolEntry {
        /**
         * Expected back as the state string "1".
         */
        private final int state = 1;

        private final DriverConnection connection = new DriverConnection();
    }

    /**
     * Stands for a driver connection that records when it was made.
     */
    static final class DriverConnection {
        /**
         * Expected back unchanged, as its decimal string, in the create time.
         */
        private final long connectionCreationTimeMillis = 1700000000000L;

        @Override
        public String toString() {
            // The part after "@" is what the test expects as the physical id.
            return "conn@10.0.0.7:5432";
        }
    }
}
