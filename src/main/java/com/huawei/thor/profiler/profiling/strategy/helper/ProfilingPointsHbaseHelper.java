/*
 * Builds a single profiling point on HTable holding its get, put, delete and getScanner methods.
 * Every method reports its operation argument through $1.toJSON() in "htabe" and the table name in
 * "table". The table name comes from the TABLE description's expression,
 * String.valueOf(this.getName()). The result is an immutable list with one element.
 */
package com.huawei.thor.profiler.profiling.strategy.helper;

import com.huawei.thor.profiler.message.ProfileCommand;
import com.huawei.thor.profiler.message.ProfilingPoint;
import com.huawei.thor.profiler.profiling.ProfiledMethodInfo;
import com.huawei.thor.profiler.profiling.nosql.hbase.HbaseProfilingPoint;
import com.huawei.thor.profiler.profiling.nosql.hbase.ProfiledHbaseInfo;
import com.huawei.thor.profiler.profiling.strategy.ProfilingPointsStrategy;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * HBase profiling points: the single-operation methods of HTable. The operation is reported as
 * its JSON form in the "htabe" attribute, which the server turns into a pattern.
 */
public class ProfilingPointsHbaseHelper extends ProfilingPointsStrategy {
    /**
     * Descriptor prefix of the HBase client package, used to spell the descriptors below. For
     * example, get(Get) becomes
     * (Lorg/apache/hadoop/hbase/client/Get;)Lorg/apache/hadoop/hbase/client/Result;.
     */
    private static final String CLIENT = "Lorg/apache/hadoop/hbase/client/";

    private static final HbaseProfilingPoint TABLE =
        new HbaseProfilingPoint("org.apache.hadoop.hbase.client.HTable", "String.valueOf(this.getName())");

    /**
     * Each entry pairs one exact JVM descriptor with the expression for its single operation
     * argument; only these four descriptors are listed.
     */
    private static final List<ProfiledHbaseInfo> METHODS = Arrays.asList(
        new ProfiledHbaseInfo(new ProfiledMethodInfo("get", "(" + CLIENT + "Get;)" + CLIENT + "Result;"),
            "$1.toJSON()"),
        new ProfiledHbaseInfo(new ProfiledMethodInfo("put", "(" + CLIENT + "Put;)V"), "$1.toJSON()"),
        new ProfiledHbaseInfo(new ProfiledMethodInfo("delete", "(" + CLIENT + "Delete;)V"), "$1.toJSON()"),
        new ProfiledHbaseInfo(new ProfiledMethodInfo("getScanner", "(" + CLIENT + "Scan;)" + CLIENT
            + "ResultScanner;"), "$1.toJSON()"));

    @Override
    public List<ProfilingPoint> getProfilingPointsList(ProfileCommand profileCommand) {
        ProfilingPoint.Builder point = newClassPoint(TABLE.getImplementation(), profileCommand);
        // Every method gets the same "table" expression, taken from the one TABLE description.
        METHODS.forEach(info -> point.addProfiledMethods(newMethod(info.getProfiledMethodInfo())
            .addAttributes(attribute("htabe", info.getCore()))
            .addAttributes(attribute("table", TABLE.getMethod()))));
        return Collections.singletonList(point.build());
    }
}
