/*
 * Holds a class histogram: total instance and byte counts plus one ClassSummary per class. Lombok
 * generates the outer accessors. ClassSummary writes its own so that class names can be normalized
 * as they are set.
 */
package com.huawei.thor.guardian.cmd;

import com.huawei.thor.guardian.util.SamplingMethodSignatureParse;

import java.util.List;

import lombok.Data;

@Data
public class ClassHistogram {

    private long totalInstances;

    private long totalBytes;

    private List<ClassSummary> classes;

    public static class ClassSummary {
        private String className;
        private String moduleName;
        private long instances;
        private long bytes;

        public String getClassName() {
            return className;
        }

        public void setClassName(String className) {
            // The name is stored already parsed, so getClassName returns the parsed form, not the
            // raw input.
            this.className = SamplingMethodSignatureParse.parseClassName(className);
        }

        public String getModuleName() {
            return moduleName;
        }

        public void setModuleName(String moduleName) {
            this.moduleName = moduleName;
        }

        public long getInstances() {
            return instances;
        }

        public void setInstances(long instances) {
            this.instances = instances;
        }

        public long getBytes() {
            return bytes;
        }

        public void setBytes(long bytes) {
            this.bytes = bytes;
        }
    }
}
