/*
 * Filters objects against a condition object of the same type by turning both into field-name maps
 * through reflection and comparing them entry by entry. validateParam rejects status, type and
 * prio condition values that fall outside fixed allowed sets. match then applies one of three
 * rules to each condition key: the idAndName list test, exact matching against comma-separated
 * alternatives for type, prio and status, or substring matching for every other field. The static
 * lists and allowed-value sets are filled once in the static block and are only read afterwards.
 */
package com.huawei.r2d2.be.server.util;

import com.huawei.r2d2.be.server.exception.ErrorCode;
import com.huawei.r2d2.be.server.exception.ThorException;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;

/**
 * ComposeUtil
 */
@Slf4j
@SuppressWarnings("AttributeName")
public class ComposeUtil {
    /**
     * Keys listed here are compared by screeningMatch, which requires exact equality with one of
     * the comma-separated alternatives.
     */
    private static final List<String> fuzzyMatchList = new ArrayList<>();

    /**
     * Allowed values per key for validateParam; the prio set also decides screeningMatch when the
     * object's prio is null.
     */
    private static final Map<String, Set<String>> checkMap = new HashMap<>();

    /**
     * Condition keys whose value is a list of id,name pairs, handled by combinationFilter instead
     * of a field comparison.
     */
    private static final List<String> combinationKey = new ArrayList<>();

    static {
        // Fuzzy matching condition
        fuzzyMatchList.add(Constant.TYPE);
        fuzzyMatchList.add(Constant.PRIO);
        fuzzyMatchList.add(Constant.STATUS);

        // Initialize check mapping collection
        checkMap.put(Constant.STATUS, new HashSet<>(
                Arrays.asList("RUNNABLE", "WAITING", "TIMED_WAITING", "BLOCKED", "LOCKED")));
        checkMap.put(Constant.TYPE, new HashSet<>(Arrays.asList("Task", "Daemon")));
        checkMap.put(Constant.PRIO, new HashSet<>(Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8", "9", "10")));

        // Combine queries
        combinationKey.add("idAndName");
    }

    /**
     * Check if the object conforms to the condition
     *
     * @param obj target object
     * @param conditions expected conditions
     * @param <T> object type
     *
     * @return whether it conforms to the condition
     */
    @SuppressWarnings("StandardVariableNames")
    public static <T> boolean match(T obj, T conditions) {
        // Parse the condition into key, and value combinations
        Map<String, Object> conditionMap = objectToMap(conditions);

        // Every condition field must pass, so a condition object with no declared fields matches
        // anything; objectToMap(obj) is rebuilt for each entry.
        return conditionMap.entrySet()
            .stream()
            .allMatch(entry -> {
                Map<String, Object> map = objectToMap(obj);
                Object value = map.get(entry.getKey());

                // Combine queries
                if (combinationKey.contains(entry.getKey())) {
                    return combinationFilter(map, entry.getValue());
                }

                // Here a null condition only matches a null field, so an object that has a type,
                // prio or status fails when the condition leaves that key null.
                if (fuzzyMatchList.contains(entry.getKey())) {
                    return screeningMatch(value, entry.getValue());
                } else {
                    // Any other field passes when either side is null; otherwise, for example,
                    // field "worker-3" against condition "main,worker" passes because "worker-3"
                    // contains "worker".
                    return value == null || entry.getValue() == null
                        || fuzzyMatch(value.toString(), entry.getValue().toString());
                }
            });
    }

    /**
     * validate parameters
     *
     * @param conditions parameters
     * @param <T> object type
     */
    public static <T> void validateParam(T conditions) {
        Map<String, Object> conditionMap = objectToMap(conditions);

        conditionMap.entrySet()
            .stream()
            .filter(item -> checkMap.containsKey(item.getKey()))
            .forEach(item -> {
                if (Objects.isNull(item.getValue())) {
                    return;
                }

                // Example: status "RUNNABLE,SLEEPING" passes its first part and throws on
                // "SLEEPING"; parts are not trimmed, so "Task, Daemon" fails on " Daemon".
                String[] params = item.getValue().toString().split(",");

                Set<String> checkSet = checkMap.get(item.getKey());

                for (String param : params) {
                    if (!checkSet.contains(param)) {
                        // Exception is thrown when a requested value is not among the allowed values
                        StringBuilder sb = new StringBuilder();
                        sb.append("argument check failed ").append(item.getKey()).append(":").append(param);
                        throw new ThorException(HttpStatus.BAD_REQUEST, ErrorCode.ARGUMENT_CHECK_FAILED, sb);
                    }
                }
            });
    }

    private static boolean fuzzyMatch(String param, String value) {
        return Arrays.stream(value.split(","))
            .anyMatch(param::contains);
    }

    private static boolean screeningMatch(Object param, Object value) {
        // Both null counts as a match
        if (Objects.isNull(param) && Objects.isNull(value)) {
            return true;
        }

        // If the field value is null, match only when all priorities are requested
        if (Objects.isNull(param)) {
            // With no prio on the object, it matches only when the condition lists every allowed
            // priority, joined by commas in the HashSet's iteration order; any other string, even
            // the same numbers reordered, fails.
            StringJoiner joiner = new StringJoiner(",");

            for (String s : checkMap.get(Constant.PRIO)) {
                joiner.add(s);
            }

            return joiner.toString().equals(value.toString());
        }

        // If the condition is null but the field value is not null, return is false
        if (Objects.isNull(value)) {
            return false;
        }

        // Example: prio 5 against "1,5" matches because "5" equals one part, while prio 15 would
        // not match.
        return Arrays.stream(value.toString().split(","))
            .anyMatch(v -> param.toString().equals(v));
    }

    private static boolean combinationFilter(Map<String, Object> map, Object param) {
        // The idAndName value is cast unchecked to a list of strings; each item must hold an id
        // and a name separated by a comma.
        List<String> idAndNames = (List<String>) param;

        return Objects.isNull(idAndNames) || idAndNames.isEmpty()
                || idAndNames.stream().anyMatch(item -> {
                    String monitorId = item.split(",")[0];
                    String monitorName = item.split(",")[1];

                    // Both parts are substring tests on the object's monitorId and monitorName
                    // fields, read through String.valueOf, so a null field is compared as the text
                    // "null".
                    return String.valueOf(map.get("monitorId")).contains(monitorId)
                        && String.valueOf(map.get("monitorName")).contains(monitorName);
                });
    }

    public static Map<String, Object> objectToMap(Object obj) {
        Map<String, Object> map = new HashMap<>();

        try {
            Class<?> clazz = obj.getClass();
            // Only fields declared on the runtime class are read, not inherited ones, so condition
            // keys must name fields of that class itself.
            for (Field field : clazz.getDeclaredFields()) {
                field.setAccessible(true);
                map.put(field.getName(), field.get(obj));
            }
        } catch (IllegalAccessException e) {
            // On access failure the partly filled map is returned instead of throwing.
            log.error("trans object to map failed {}", e.getMessage());
        }

        return map;
    }
}
