/*
 * Builds the JSON mapper builder for the application's Jackson setup. It uses a factory that
 * allows output nesting up to 1000 levels, registers ProfileEventSerializer for ProfileEvent, and
 * then applies every registered JsonMapperBuilderCustomizer in list order. Prototype scope gives
 * each injection point its own builder, so changes one user makes do not reach another.
 */
package com.huawei.r2d2.be.server.config;

import com.huawei.r2d2.be.server.websocket.event.ProfileEventSerializer;
import com.huawei.thor.profiler.message.ProfileEvent;

import java.util.List;

import org.springframework.boot.jackson.autoconfigure.JsonMapperBuilderCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

import tools.jackson.core.StreamWriteConstraints;
import tools.jackson.core.json.JsonFactory;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.module.SimpleModule;

@Configuration
public class JacksonConfig {
    @Bean
    @Scope("prototype")
    public JsonMapper.Builder jsonMapperBuilder(
            List<JsonMapperBuilderCustomizer> customizers) {
        JsonFactory jsonFactory = JsonFactory.builder()
                .streamWriteConstraints(StreamWriteConstraints.builder().maxNestingDepth(1000).build())
                .build();
        JsonMapper.Builder builder = JsonMapper.builder(jsonFactory);
        var module = new SimpleModule("ProfileEventSerializeModule");
        module.addSerializer(ProfileEvent.class, new ProfileEventSerializer());
        builder.addModules(module);
        // Customizers run after the module is added, so each one sees a builder that already has
        // the ProfileEvent serializer.
        customizers.forEach((customizer) -> customizer.customize(builder));
        return builder;
    }
}
