/*
 * Jackson binding model for vendor JDBC settings: each vendor maps to a VendorConfig, which maps
 * each JDBC interface to an InterfaceConfig holding an implementation name and an SQL string. Map
 * keys are read as SupportedVendor and SupportedJdbcInterface enum constants.
 */
package com.huawei.thor.profiler.profiling.strategy.helper;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.thor.profiler.message.SupportedVendor;
import com.huawei.thor.profiler.profiling.jdbc.SupportedJdbcInterface;

import java.util.Map;

/**
 * This class mirrors the structure of the vendors.json file,
 */
public class JdbcConfig {
    /**
     * There is no setter; Jackson fills this private field through the annotation, and it stays
     * null when the "vendors" key is absent.
     */
    @JsonProperty("vendors")
    private Map<SupportedVendor, VendorConfig> vendorConfigs;

    public Map<SupportedVendor, VendorConfig> getVendorConfigs() {
        return vendorConfigs;
    }

    public static class VendorConfig {
        @JsonProperty("interfaces")
        private Map<SupportedJdbcInterface, InterfaceConfig> interfaceConfigs;

        public Map<SupportedJdbcInterface, InterfaceConfig> getInterfaceConfigs() {
            return interfaceConfigs;
        }
    }

    /**
     * Either value stays null when its key is missing from an interface entry.
     */
    public static class InterfaceConfig {
        @JsonProperty("implementation")
        private String implementation;
        @JsonProperty("sql")
        private String sql;

        public String getImplementation() {
            return implementation;
        }

        public void setImplementation(String implementation) {
            this.implementation = implementation;
        }

        public String getSql() {
            return sql;
        }

        public void setSql(String sql) {
            this.sql = sql;
        }
    }
}
