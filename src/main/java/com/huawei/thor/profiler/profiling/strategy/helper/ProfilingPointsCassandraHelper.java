/*
 * Builds the Cassandra profiling points: one on the 3.x AbstractSession and one on the 4.x
 * DefaultSession, each with a single execute method. Each execute method's "cql" attribute is an
 * expression that extracts the query text from the statement argument. Both points are returned on
 * every call, whichever driver is in use.
 */
package com.huawei.thor.profiler.profiling.strategy.helper;

import com.huawei.thor.profiler.message.ProfileCommand;
import com.huawei.thor.profiler.message.ProfilingPoint;
import com.huawei.thor.profiler.profiling.AdvancedProfiledMethodInfo;
import com.huawei.thor.profiler.profiling.ProfiledMethodInfo;
import com.huawei.thor.profiler.profiling.strategy.ProfilingPointsStrategy;

import java.util.ArrayList;
import java.util.List;

/**
 * Cassandra profiling points: statement execution of the 3.x driver (AbstractSession) and of the
 * 4.x driver (DefaultSession, whose asynchronous results are committed when they complete). The
 * query text goes into the "cql" attribute.
 */
public class ProfilingPointsCassandraHelper extends ProfilingPointsStrategy {
    /**
     * Package prefixes of the 3.x and 4.x statement classes, spliced into the instanceof tests and
     * casts below.
     */
    private static final String V3 = "com.datastax.driver.core.";

    private static final String V4 = "com.datastax.oss.driver.api.core.cql.";

    /**
     * For a BoundStatement, the query text comes from its prepared statement; any other Statement
     * is reported through String.valueOf($1).
     */
    private static final AdvancedProfiledMethodInfo V3_EXECUTE = new AdvancedProfiledMethodInfo(
        new ProfiledMethodInfo("execute", "(Lcom/datastax/driver/core/Statement;)Lcom/datastax/driver/core/ResultSet;"),
        "($1 instanceof " + V3 + "BoundStatement) ? ((" + V3 + "BoundStatement) $1).preparedStatement()"
            + ".getQueryString() : String.valueOf($1)");

    /**
     * The 4.x execute takes a general Request. The expression therefore tests SimpleStatement
     * first, then BoundStatement (reading its prepared statement's query), and otherwise falls
     * back to String.valueOf($1). Nesting the ternaries keeps everything a single expression.
     */
    private static final AdvancedProfiledMethodInfo V4_EXECUTE = new AdvancedProfiledMethodInfo(
        new ProfiledMethodInfo("execute", "(Lcom/datastax/oss/driver/api/core/session/Request;"
            + "Lcom/datastax/oss/driver/api/core/type/reflect/GenericType;)Ljava/lang/Object;"),
        "($1 instanceof " + V4 + "SimpleStatement) ? ((" + V4 + "SimpleStatement) $1).getQuery() : (($1 instanceof "
            + V4 + "BoundStatement) ? ((" + V4 + "BoundStatement) $1).getPreparedStatement().getQuery() "
            + ": String.valueOf($1))");

    @Override
    public List<ProfilingPoint> getProfilingPointsList(ProfileCommand profileCommand) {
        // A new list is built on each call.
        List<ProfilingPoint> points = new ArrayList<>();
        points.add(newClassPoint(V3 + "AbstractSession", profileCommand)
            .addProfiledMethods(newMethod(V3_EXECUTE.getMethodInfo())
                .addAttributes(attribute("cql", V3_EXECUTE.getCoreParam())))
            .build());
        points.add(newClassPoint("com.datastax.oss.driver.internal.core.session.DefaultSession", profileCommand)
            .addProfiledMethods(newMethod(V4_EXECUTE.getMethodInfo())
                .addAttributes(attribute("cql", V4_EXECUTE.getCoreParam())))
            .build());
        return points;
    }
}
