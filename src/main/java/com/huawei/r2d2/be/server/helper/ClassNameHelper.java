/*
 * Converts class names between JVM descriptor form and readable Java form, e.g.
 * "[[Ljava/lang/String;" to "java.lang.String[][]" and "[I" to "int[]", and back. A single two-way
 * map links primitive descriptor letters with primitive keywords, so one lookup serves both
 * directions. transferClassName tries the object-array pattern first and the primitive-array
 * pattern only when the first left the name unchanged. resolveClassName counts the removed "[]"
 * pairs to rebuild the leading brackets. The one instance is created lazily through a holder
 * class.
 */
package com.huawei.r2d2.be.server.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ClassNameHelper {
    private static final String LONG_CLASS = "J";
    private static final String INT_CLASS = "I";
    private static final String DOUBLE_CLASS = "D";
    private static final String FLOAT_CLASS = "F";
    private static final String SHORT_CLASS = "S";
    private static final String BYTE_CLASS = "B";
    private static final String CHAR_CLASS = "C";
    private static final String BOOLEAN_CLASS = "Z";
    private static final String LONG_CLASS_DESCRIPTOR = "long";
    private static final String INT_CLASS_DESCRIPTOR = "int";
    private static final String DOUBLE_CLASS_DESCRIPTOR = "double";
    private static final String FLOAT_CLASS_DESCRIPTOR = "float";
    private static final String SHORT_CLASS_DESCRIPTOR = "short";
    private static final String BYTE_CLASS_DESCRIPTOR = "byte";
    private static final String CHAR_CLASS_DESCRIPTOR = "char";
    private static final String BOOLEAN_CLASS_DESCRIPTOR = "boolean";
    private static final String HEAP_SEPARATOR = "/";
    private static final String PACKAGE_SEPARATOR = ".";

    private static final Pattern PATTERN_OBJ_ARRAY = Pattern.compile("^(\\[+)L(.*);$");
    private static final Pattern PATTERN_PRIMITIVE_ARRAY = Pattern.compile("^(\\[+)(.)$");

    /**
     * Holds letter-to-keyword and keyword-to-letter entries together; the upper-case letters and
     * lower-case keywords never collide, so one map serves both directions.
     */
    private static Map<String, String> primClassNameMap = new HashMap<>();

    static {
        primClassNameMap.put(LONG_CLASS, LONG_CLASS_DESCRIPTOR);
        primClassNameMap.put(INT_CLASS, INT_CLASS_DESCRIPTOR);
        primClassNameMap.put(DOUBLE_CLASS, DOUBLE_CLASS_DESCRIPTOR);
        primClassNameMap.put(FLOAT_CLASS, FLOAT_CLASS_DESCRIPTOR);
        primClassNameMap.put(SHORT_CLASS, SHORT_CLASS_DESCRIPTOR);
        primClassNameMap.put(BYTE_CLASS, BYTE_CLASS_DESCRIPTOR);
        primClassNameMap.put(CHAR_CLASS, CHAR_CLASS_DESCRIPTOR);
        primClassNameMap.put(BOOLEAN_CLASS, BOOLEAN_CLASS_DESCRIPTOR);
        primClassNameMap.put(LONG_CLASS_DESCRIPTOR, LONG_CLASS);
        primClassNameMap.put(INT_CLASS_DESCRIPTOR, INT_CLASS);
        primClassNameMap.put(DOUBLE_CLASS_DESCRIPTOR, DOUBLE_CLASS);
        primClassNameMap.put(FLOAT_CLASS_DESCRIPTOR, FLOAT_CLASS);
        primClassNameMap.put(SHORT_CLASS_DESCRIPTOR, SHORT_CLASS);
        primClassNameMap.put(BYTE_CLASS_DESCRIPTOR, BYTE_CLASS);
        primClassNameMap.put(CHAR_CLASS_DESCRIPTOR, CHAR_CLASS);
        primClassNameMap.put(BOOLEAN_CLASS_DESCRIPTOR, BOOLEAN_CLASS);
    }

    public static ClassNameHelper getInstance() {
        return Holder.INSTANCE;
    }

    public String transferClassName(String className) {
        // Slashes become dots first, so both patterns see dotted names, e.g.
        // "[[Ljava/lang/String;" becomes "[[Ljava.lang.String;".
        String firstTransfer = className.replace(HEAP_SEPARATOR, PACKAGE_SEPARATOR);
        String display = transferClassName(PATTERN_OBJ_ARRAY.matcher(firstTransfer), firstTransfer);
        // A changed result means the object-array pattern matched; a plain name such as
        // "java.lang.Object" passes through both patterns unchanged.
        if (!Objects.equals(display, firstTransfer)) {
            return display;
        }
        // "[I" matches here with group 2 "I" and becomes "int[]".
        return transferClassName(PATTERN_PRIMITIVE_ARRAY.matcher(firstTransfer), firstTransfer);
    }

    public String resolveClassName(String className) {
        // Every "[]" is removed, and the length difference is twice the dimension count, e.g.
        // "int[][]" loses 4 characters, which gives 2 dimensions.
        String firstTransfer = className.replaceAll("\\[]", "");
        int arrLength = className.length() - firstTransfer.length();
        // Non-array names map a primitive keyword to its letter ("int" gives "I"), and any other
        // name only has its dots replaced by slashes.
        if (arrLength == 0) {
            String primClass = primClassNameMap.get(firstTransfer);
            if (null != primClass) {
                return primClass;
            }
            return firstTransfer.replace(PACKAGE_SEPARATOR, HEAP_SEPARATOR);
        }
        String base = firstTransfer.replace(PACKAGE_SEPARATOR, HEAP_SEPARATOR);
        // The lookup after the slash conversion still finds primitives because keywords contain no
        // dots; "java.lang.String[]" gives "[Ljava/lang/String;" and "int[][]" gives "[[I".
        String primClass = primClassNameMap.get(base);
        StringBuilder sb = new StringBuilder();
        // each removed "[]" accounts for two characters
        sb.append("[".repeat(arrLength / 2));
        if (null == primClass) {
            sb.append("L");
            sb.append(base);
            sb.append(";");
        } else {
            sb.append(primClass);
        }
        return sb.toString();
    }

    public String resolveSimpleClass(String className) {
        // Strips both separators, e.g. "java.lang.String" becomes "javalangString".
        return className.replace(PACKAGE_SEPARATOR, "").replace(HEAP_SEPARATOR, "");
    }

    private String transferClassName(Matcher matcher, String className) {
        if (matcher.matches()) {
            // Both patterns define two groups, so a successful match always gets past this guard.
            if (matcher.groupCount() < 2) {
                return className;
            }
            int count = matcher.group(1).length();
            String base = matcher.group(2);
            // Primitive letters become keywords and object names stay as they are; "[[I" gives
            // count 2, base "I" and result "int[][]".
            String transfer = primClassNameMap.get(base) == null ? base : primClassNameMap.get(base);
            StringBuilder sb = new StringBuilder(transfer);
            for (int i = 0; i < count; i++) {
                sb.append("[]");
            }
            return sb.toString();
        }
        return className;
    }

    /**
     * The JVM initializes this holder on the first getInstance call, which gives a lazy single
     * instance without locking.
     */
    private static class Holder {
        private static final ClassNameHelper INSTANCE = new ClassNameHelper();
    }
}
