/*
 * Builds one profiling point for each of the two MongoDB collection classes, and each point
 * carries the same thirteen methods. Every method gets a "document" attribute from the class
 * description and a "collection" attribute holding the namespace expression from the method
 * description. A new list is built on each call.
 */
package com.huawei.thor.profiler.profiling.strategy.helper;

import com.huawei.thor.profiler.message.ProfileCommand;
import com.huawei.thor.profiler.message.ProfilingPoint;
import com.huawei.thor.profiler.profiling.AdvancedProfiledMethodInfo;
import com.huawei.thor.profiler.profiling.ProfiledMethodInfo;
import com.huawei.thor.profiler.profiling.nosql.mongodb.MongodbProfilingPoint;
import com.huawei.thor.profiler.profiling.strategy.ProfilingPointsStrategy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * MongoDB profiling points: the write, count and find-and-modify methods of the driver's
 * collection, for every overload (empty signature). The arguments are reported in the "document"
 * attribute.
 */
public class ProfilingPointsMongodbHelper extends ProfilingPointsStrategy {
    /**
     * Arrays.toString($args) renders all arguments at once, so one expression serves overloads of
     * any arity. For example, insertOne(doc) gives "[" followed by doc's string form and "]".
     */
    private static final String ARGUMENTS = "java.util.Arrays.toString($args)";

    /**
     * Two implementation classes in different packages; both always get a point.
     */
    private static final List<MongodbProfilingPoint> COLLECTIONS = Arrays.asList(
        new MongodbProfilingPoint("com.mongodb.client.internal.MongoCollectionImpl", ARGUMENTS),
        new MongodbProfilingPoint("com.mongodb.MongoCollectionImpl", ARGUMENTS));

    /**
     * Each name becomes a method with an empty signature, and its core parameter,
     * String.valueOf(this.getNamespace()), later becomes the "collection" attribute. The list is
     * shared by both points.
     */
    private static final List<AdvancedProfiledMethodInfo> METHODS = Arrays.asList(
        "insertOne", "insertMany", "deleteOne", "deleteMany", "updateOne", "updateMany", "replaceOne",
        "findOneAndDelete", "findOneAndReplace", "findOneAndUpdate", "countDocuments", "count", "bulkWrite")
        .stream()
        .map(name -> new AdvancedProfiledMethodInfo(new ProfiledMethodInfo(name, ""),
            "String.valueOf(this.getNamespace())"))
        .collect(Collectors.toList());

    @Override
    public List<ProfilingPoint> getProfilingPointsList(ProfileCommand profileCommand) {
        List<ProfilingPoint> points = new ArrayList<>();
        for (MongodbProfilingPoint collection : COLLECTIONS) {
            ProfilingPoint.Builder point = newClassPoint(collection.getImplementation(), profileCommand);
            METHODS.forEach(info -> point.addProfiledMethods(newMethod(info.getMethodInfo())
                .addAttributes(attribute("document", collection.getSql()))
                .addAttributes(attribute("collection", info.getCoreParam()))));
            points.add(point.build());
        }
        return points;
    }
}
