/*
 * Static checks on caller-supplied properties: whether the host OS release and architecture are in
 * a fixed table supported for the BiSheng JDK, whether a JVM's vendor properties name bisheng or
 * contain huawei, and which major Java version it reports as an int. The OS table is the only
 * state, filled once in the static block.
 */
package com.huawei.r2d2.be.profiling.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class JdkUtils {
    private static final String BISHENG_JDK_NAME = "bisheng";
    private static final String HUAWEI = "huawei";
    private static final String OS_ARCH = "aarch64";
    private static final int JDK_INDEX_START = 2;
    private static final int JDK_INDEX_END = 3;
    private static final int SUCCESS = 0;
    /**
     * Maps an os-release ID to its accepted VERSION_ID values; lookup is case-sensitive, so both
     * UOS and uos are listed.
     */
    private static final Map<String, List<String>> OS_MAP = new HashMap<>();

    static{
        OS_MAP.put("centos", Arrays.asList("7.6","7"));
        OS_MAP.put("ubuntu", Arrays.asList("18.04","20.04"));
        OS_MAP.put("openEuler", Arrays.asList("20.09","20.03"));
        OS_MAP.put("UOS", Arrays.asList("20","20 SP1"));
        OS_MAP.put("uos", Arrays.asList("20","20 SP1"));
        OS_MAP.put("Kylin", Collections.singletonList("V10"));
    }




    public static boolean checkSystemSupportBiShengJdk(Properties osRelease,
    	String osArch) {
        // Only aarch64 passes, and the architecture is checked before os-release is read.
        if(!OS_ARCH.equals(osArch)){
            return false;
        }
        // Quotes are stripped so a quoted value such as "7" matches 7; ID and VERSION_ID must both
        // be present.
        String id = osRelease.getProperty("ID").replace("\"","");
        String versionId = osRelease.getProperty("VERSION_ID").replace("\"","");
        return OS_MAP.get(id) != null && OS_MAP.get(id).contains(versionId);
    }

    /**
     * Uses java.vendor.version, or java.vendor when it is absent, and then java.vm.vendor if the
     * first value is not exactly bisheng, ignoring case.
     */
    public static boolean checkJdkIsBisheng(Properties vmSystems) {
        // 1 check java.vendor or java.vm.vendor is bisheng
        Object javaVendor = vmSystems.get("java.vendor.version");
        javaVendor = Objects.isNull(javaVendor) ? vmSystems.get("java.vendor") : javaVendor;
        boolean isBiSheng = false;
        if (Objects.nonNull(javaVendor)) {
            isBiSheng = BISHENG_JDK_NAME
                .equals(javaVendor.toString().toLowerCase(Locale.ENGLISH));
        }
        Object javaVmVendor = vmSystems.get("java.vm.vendor");

        if (!isBiSheng && Objects.nonNull(javaVmVendor)) {
            isBiSheng = BISHENG_JDK_NAME
                .equals(javaVmVendor.toString().toLowerCase(Locale.ENGLISH));
        }
        return isBiSheng;
    }

    /**
     * Reads java.vendor directly, not java.vendor.version, and also accepts any lowercased vendor
     * string containing huawei; java.vm.vendor is tried only when java.vendor does not match.
     */
    public static boolean checkJdkIsHuaWeiJDK(Properties vmSystems){
        boolean isHuaweiJDK = false;
        Object javaVendor = vmSystems.get("java.vendor");
        if (Objects.nonNull(javaVendor)) {
            isHuaweiJDK = BISHENG_JDK_NAME
                    .equals(javaVendor.toString().toLowerCase(Locale.ENGLISH)) || javaVendor.toString().toLowerCase(Locale.ENGLISH).contains(HUAWEI);
        }
        Object javaVmVendor = vmSystems.get("java.vm.vendor");
        if (!isHuaweiJDK && Objects.nonNull(javaVmVendor)) {
            isHuaweiJDK = BISHENG_JDK_NAME
                    .equals(javaVmVendor.toString().toLowerCase(Locale.ENGLISH)) || javaVmVendor.toString().toLowerCase(Locale.ENGLISH).contains(HUAWEI);
        }
        return isHuaweiJDK;
    }

    /**
     * if jdk version is 1.x ,then x is jdk version
     * @param properties system properties
     * @return jdk version
     */
    public static int getJDKVersion(Properties properties){
        Object javaVersion = properties.get("java.specification.version");
        if(Objects.nonNull(javaVersion)){
            String version = javaVersion.toString().toLowerCase(Locale.ENGLISH);
            if(version.startsWith("1.")){
                // Reads one digit at index 2, so 1.8 gives 8.
                return Integer.parseInt(version.substring(JDK_INDEX_START,JDK_INDEX_END));
            } else if (version.contains(".")) {
                // Takes the part before the first dot, so 17.0 gives 17, while a plain 11 is
                // parsed whole below.
                return Integer.parseInt(version.substring(0,version.indexOf(".")));
            }
            return Integer.parseInt(version);
        }
        // A missing property yields 0; a non-numeric value makes parseInt throw
        // NumberFormatException.
        return 0;
    }
}
