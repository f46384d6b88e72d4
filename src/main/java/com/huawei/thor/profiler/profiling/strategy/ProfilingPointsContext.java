/*
 * Chooses the ProfilingPointsStrategy for the command's type once, at construction, and later asks
 * it for the command's points. Each supported type gets a new helper instance. Any other type
 * leaves the strategy null, and getProfilingPointsList then returns an empty list instead of
 * failing. The command is kept so that the strategy always receives the command it was chosen for.
 */
package com.huawei.thor.profiler.profiling.strategy;

import com.huawei.thor.profiler.message.ProfileCommand;
import com.huawei.thor.profiler.message.ProfilingPoint;
import com.huawei.thor.profiler.profiling.strategy.helper.ProfilingPointsCassandraHelper;
import com.huawei.thor.profiler.profiling.strategy.helper.ProfilingPointsFileHelper;
import com.huawei.thor.profiler.profiling.strategy.helper.ProfilingPointsHbaseHelper;
import com.huawei.thor.profiler.profiling.strategy.helper.ProfilingPointsJdbcHelper;
import com.huawei.thor.profiler.profiling.strategy.helper.ProfilingPointsMongodbHelper;
import com.huawei.thor.profiler.profiling.strategy.helper.ProfilingPointsPoolHelper;
import com.huawei.thor.profiler.profiling.strategy.helper.ProfilingPointsServletHelper;
import com.huawei.thor.profiler.profiling.strategy.helper.ProfilingPointsSocketHelper;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Picks the profiling points strategy for a command's type and derives the command's points from
 * it. Types without a strategy give no points.
 */
public class ProfilingPointsContext {
    private final ProfileCommand command;

    private final ProfilingPointsStrategy strategy;

    public ProfilingPointsContext(ProfileCommand command) {
        this.command = command;
        this.strategy = createStrategy(command);
    }

    private static ProfilingPointsStrategy createStrategy(ProfileCommand command) {
        // A command whose type is null makes this switch throw NullPointerException, so the
        // constructor needs a command that has a type.
        switch (command.getType()) {
            case CPU_JDBC_METHOD:
                return new ProfilingPointsJdbcHelper();
            case CPU_CONNECT_POOL_METHOD:
                return new ProfilingPointsPoolHelper();
            case CPU_FILE_METHOD:
                return new ProfilingPointsFileHelper();
            case CPU_SOCKET_METHOD:
                return new ProfilingPointsSocketHelper();
            case CPU_SERVLET_METHOD:
                return new ProfilingPointsServletHelper();
            case CPU_NOSQL_METHOD_HBASE:
                return new ProfilingPointsHbaseHelper();
            case CPU_NOSQL_METHOD_MONGODB:
                return new ProfilingPointsMongodbHelper();
            case CPU_NOSQL_METHOD_CASSANDRA:
                return new ProfilingPointsCassandraHelper();
            default:
                return null;
        }
    }

    public List<ProfilingPoint> getProfilingPointsList() {
        // Each call runs the strategy again and builds a new list. In the empty case the result is
        // the immutable Collections.emptyList, so callers must not add to the result.
        return Optional.ofNullable(strategy)
            .map(item -> item.getProfilingPointsList(command))
            .orElse(Collections.emptyList());
    }
}
