/*
 * Writes a ProfileEvent as one JSON object for Jackson, with every property name ending in an
 * underscore. Scalar fields and the attributes map come first, then one extra property per
 * parameter entry, then two arrays built by hand from the stack-trace and JDBC-connection lists.
 * The serializer keeps no state of its own between calls.
 */
package com.huawei.r2d2.be.server.websocket.event;

import com.huawei.thor.profiler.message.JdbcConnection;
import com.huawei.thor.profiler.message.MapVal;
import com.huawei.thor.profiler.message.ProfileEvent;
import com.huawei.thor.profiler.message.StackTraceMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonGenerator;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.ValueSerializer;

/**
 * ProfileEventSerializer serialization tool
 *
 */
public class ProfileEventSerializer extends ValueSerializer<ProfileEvent> {
    @Override
    public void serialize(final ProfileEvent value, final JsonGenerator gen,
            final SerializationContext ctxt) throws JacksonException {
        gen.writeStartObject();
        gen.writeStringProperty("className_", value.getClassName());
        gen.writeStringProperty("methodName_", value.getMethodName());
        gen.writeNumberProperty("duration_", value.getDuration());
        gen.writeNumberProperty("start_", value.getStart());
        // The attributes map is handed to Jackson as a plain value, so Jackson's own serializers
        // decide its nested form.
        gen.writePOJOProperty("attributes_", value.getAttributesMap());
        // Each parameter entry becomes its own top-level property named after its key plus an
        // underscore, so key "sql" gives "sql_", holding a HashMap copy of that entry's string
        // map; an empty parameter map adds no properties.
        if (!value.getParameterMap().isEmpty()) {
            final Map<String, MapVal> parameterMap = value.getParameterMap();
            for (Map.Entry<String, MapVal> entry : parameterMap.entrySet()) {
                final Map<String, String> valMap = entry.getValue().getValMap();
                final Map<String, String> map = new HashMap<>();
                for (Map.Entry<String, String> val : valMap.entrySet()) {
                    map.put(val.getKey(), val.getValue());
                }
                gen.writePOJOProperty(entry.getKey() + "_", map);
            }
        }
        // Both arrays are always written, even when the list is empty, so allStackTraces_ and
        // allConnections_ are present in every output; each element is an object with three
        // fields.
        gen.writeArrayPropertyStart("allStackTraces_");
        if (!value.getStackTracesList().isEmpty()) {
            final List<StackTraceMessage> stackTracesList = value.getStackTracesList();
            for (StackTraceMessage stackTraceMessage : stackTracesList) {
                gen.writeStartObject();
                gen.writePOJOProperty("className_", stackTraceMessage.getClassName());
                gen.writePOJOProperty("methodName_", stackTraceMessage.getMethodName());
                gen.writePOJOProperty("lineNum_", stackTraceMessage.getLineNum());
                gen.writeEndObject();
            }
        }
        gen.writeEndArray();
        gen.writeArrayPropertyStart("allConnections_");
        if (!value.getJdbcConnectionList().isEmpty()) {
            final List<JdbcConnection> jdbcConnectionMessage = value.getJdbcConnectionList();
            for (JdbcConnection jdbcConnection : jdbcConnectionMessage) {
                gen.writeStartObject();
                gen.writePOJOProperty("createTime_", jdbcConnection.getCreateTime());
                gen.writePOJOProperty("physicalId_", jdbcConnection.getPhysicalId());
                gen.writePOJOProperty("state_", jdbcConnection.getState());
                gen.writeEndObject();
            }
        }
        gen.writeEndArray();
        gen.writeEndObject();
    }
}
