/*
 * Serializable record of the host operating system, physical memory, environment variables, system
 * properties and CPU. It is built through the Lombok builder or constructors. Cpu takes its four
 * values straight from an event's cpu, cores, hwThreads and sockets fields.
 */
package com.huawei.r2d2.be.jfr.dto;

import java.util.HashMap;
import java.util.Map;

import jdk.jfr.consumer.RecordedEvent;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class OperatingSystem extends BasicDto implements PersistentHelper {
    private static final long serialVersionUID = -3905533115417903969L;

    private String os;

    /**
     * 总物理内存大小
     */
    private long totalPhysicalMemorySize;

    /**
     * Builder.Default keeps this empty map when the builder does not set it; otherwise
     * builder-made instances would hold null.
     */
    @Builder.Default
    private Map<String, String> environmentVariables = new HashMap<>();

    @Builder.Default
    private Map<String, String> systemProperties = new HashMap<>();

    private Cpu cpu;

    @Data
    public static class Cpu implements PersistentHelper {
        private static final long serialVersionUID = -5892455169398937532L;

        private String type;

        private int cores;
        /**
         * 硬件线程数量
         */
        private int hardwareThreads;

        private int sockets;

        /**
         * Cpu has only this constructor, so it can be created only from an event.
         */
        public Cpu(RecordedEvent event) {
            this.type = event.getString("cpu");
            this.cores = event.getInt("cores");
            this.hardwareThreads = event.getInt("hwThreads");
            this.sockets = event.getInt("sockets");
        }
    }
}
