package com.huawei.r2d2.be.server.util;

import com.huawei.r2d2.be.server.dto.LimitationParam;
import com.huawei.r2d2.be.server.dto.LimitationValidParam;
import com.huawei.r2d2.be.server.dto.annotation.LimitationValid;
import com.huawei.r2d2.be.server.dto.hprof.LimitationDto;
import com.huawei.r2d2.be.server.entity.Limitation;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.beans.BeanUtils;

/**
 * Limitation validation tool
 */

public class LimitationValidUtil {
    /**
     * Rules are read once from the declared fields of LimitationValidParam's class. A field may
     * carry several LimitationValid annotations.
     */
    private static final Field[] FIELDS = LimitationValidParam.getInstance().getClass().getDeclaredFields();

    /**
     * Verify if the incoming limit value is within the allowed range
     *
     * @param param param
     *
     * @return Whether the value is within the allowed range
     */
    public static boolean validLimitationValue(LimitationParam param) {
        // The first annotation whose type matches decides the result; an unknown type returns
        // false. A null limitation type throws.
        for (Field field : FIELDS) {
            LimitationValid[] annotations = field.getAnnotationsByType(LimitationValid.class);
            for (LimitationValid limitationValid : annotations) {
                String type = limitationValid.limitationType();
                // Continue if the type is inconsistent
                if (!param.getLimitationType().equals(type)) {
                    continue;
                }
                // -1 in either default means no default is configured.
                int defaultLimitationRecords = limitationValid.defaultLimitationRecords();
                int defaultLimitationTimes = limitationValid.defaultLimitationTimes();
                // If records exhibit limited traffic, inject defaults
                if (defaultLimitationRecords != -1 && param.getLimitationRecords() == null) {
                    param.setLimitationRecords(defaultLimitationRecords);
                }
                // If the current has limited calls, inject defaults
                if (defaultLimitationTimes != -1 && param.getLimitationTimes() == null) {
                    param.setLimitationTimes(defaultLimitationTimes);
                }
                return checkValue(param, limitationValid);
            }
        }
        return false;
    }

    /**
     * Verify input value and return pass/fail result
     *
     * @param param param
     * @param limitationValid rule
     *
     * @return Non-compliance with rules returns "false"; Compliance returns "true"
     */
    private static boolean checkValue(LimitationParam param, LimitationValid limitationValid) {
        // A null value always passes. A non-null value passes only when min > 0 and min <= value
        // <= max, e.g. min 1, max 100: 100 passes, 0 and 101 fail. A min of 0 or less rejects
        // every non-null value.
        boolean isTmpTimesValid = false;
        boolean isTmpRecordsValid = false;
        int limitationTimesMin = limitationValid.limitationTimesMin();
        int limitationTimesMax = limitationValid.limitationTimesMax();
        int limitationRecordsMin = limitationValid.limitationRecordsMin();
        int limitationRecordsMax = limitationValid.limitationRecordsMax();
        // Requests constrained to call frequency
        if (param.getLimitationTimes() == null || (limitationTimesMin > 0
            && param.getLimitationTimes() >= limitationTimesMin
            && param.getLimitationTimes() <= limitationTimesMax)) {
            isTmpTimesValid = true;
        }
        // Request Data Volume Constraints
        if (param.getLimitationRecords() == null || (limitationRecordsMin > 0
            && param.getLimitationRecords() >= limitationRecordsMin
            && param.getLimitationRecords() <= limitationRecordsMax)) {
            isTmpRecordsValid = true;
        }
        return isTmpTimesValid && isTmpRecordsValid;
    }

    /**
     * Validate that the restriction type is within range
     *
     * @param param param
     *
     * @return Is it within the allowed range
     */
    public static boolean validLimitationType(LimitationParam param) {
        // break leaves only the inner loop; any annotation declaring the type makes the result
        // true.
        boolean isTypeExits = false;
        for (Field field : FIELDS) {
            LimitationValid[] annotations = field.getAnnotationsByType(LimitationValid.class);
            for (LimitationValid limitationValid : annotations) {
                String type = limitationValid.limitationType();
                // If there is a restriction type, return true
                if (param.getLimitationType().equals(type)) {
                    isTypeExits = true;
                    break;
                }
            }
        }
        return isTypeExits;
    }

    /**
     * Set default value
     *
     * @param limitations limitations
     * @param limitationType limitationType
     */
    public static void processDefaultLimitationValue(List<LimitationDto> limitations, String limitationType) {
        // With a type given, only the first matching annotation's default is added, then the
        // method returns; an unknown type leaves the list unchanged. With null, missing types get
        // a default entry and existing ones get the default values attached.
        for (Field field : FIELDS) {
            LimitationValid[] annotations = field.getAnnotationsByType(LimitationValid.class);
            for (LimitationValid annotation : annotations) {
                String type = annotation.limitationType();
                int defaultLimitationRecords = annotation.defaultLimitationRecords();
                int defaultLimitationTimes = annotation.defaultLimitationTimes();

                // Set Default Limitation
                LimitationDto defaultLimitation = LimitationDto.builder()
                    .id(-1L)
                    .limitationType(type)
                    .build();

                if (defaultLimitationRecords != -1) {
                    // A default record limit is configured, use it as both value and default
                    defaultLimitation.setLimitationRecords(defaultLimitationRecords);
                    defaultLimitation.setDefaultLimitationRecords(defaultLimitationRecords);
                }
                if (defaultLimitationTimes != -1) {
                    // A default times limit is configured, use it as both value and default
                    defaultLimitation.setLimitationTimes(defaultLimitationTimes);
                    defaultLimitation.setDefaultLimitationTimes(defaultLimitationTimes);
                }
                if (Objects.equals(type, limitationType)) {
                    // Only the requested type is wanted, add its default Limitation
                    limitations.add(defaultLimitation);
                    return;
                }
                if (limitationType == null
                    && limitations.stream().noneMatch(limitation -> type.equals(limitation.getLimitationType()))) {
                    // No Limitation of this type exists yet, add the default
                    limitations.add(defaultLimitation);
                }
                // This also matches an entry added just above, which only re-sets the same
                // defaults. With several entries of one type, findAny updates just one.
                if (limitationType == null && limitations.stream()
                    .anyMatch(limitationDto -> type.equals(limitationDto.getLimitationType()))) {
                    // A Limitation of this type exists, attach the default values to it
                    LimitationDto dto = limitations.stream()
                        .filter(limitationDto -> type.equals(limitationDto.getLimitationType()))
                        .findAny().get();
                    // -1 in the annotation means no default is configured
                    dto.setDefaultLimitationRecords(defaultLimitationRecords == -1 ? null : defaultLimitationRecords);
                    dto.setDefaultLimitationTimes(defaultLimitationTimes == -1 ? null : defaultLimitationTimes);
                }
            }
        }
    }

    /**
     * Replicate entity attributes to DTO attributes
     *
     * @param limitations limitations
     * @return List<LimitationDto>
     */
    public static List<LimitationDto> limitationPropertyCopy(List<Limitation> limitations) {
        // copyProperties copies same-named properties from entity to DTO. A null list throws.
        List<LimitationDto> limitationDtos = new ArrayList<>();

        limitations.stream().forEach(limitation -> {
            LimitationDto limitationDto = new LimitationDto();
            // Attribute Copy
            BeanUtils.copyProperties(limitation, limitationDto);

            limitationDtos.add(limitationDto);
        });
        return limitationDtos;
    }
}
