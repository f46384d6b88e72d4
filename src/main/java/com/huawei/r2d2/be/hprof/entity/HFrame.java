package com.huawei.r2d2.be.hprof.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Each Id field points to a string whose text goes in the paired name field. The boxed fields stay
 * null until set, so unboxing them can throw.
 */
@Builder
@Setter
@Getter
@AllArgsConstructor
@NoArgsConstructor
public class HFrame {
    /**
     * ID
     */
    private Long id;

    /**
     * NAME
     */
    private String name;

    /**
     * METHOD NAME ID
     */
    private Long methodNameId;

    /**
     * METHOD NAME
     */
    private String methodName;

    /**
     * METHOD SIGN ID
     */
    private Long methodSignId;

    /**
     * METHOD SIGN
     */
    private String methodSign;

    /**
     * SOURCE FILE NAME ID
     */
    private Long sourceFileNameId;

    /**
     * SOURCE FILE NAME
     */
    private String sourceFileName;

    /**
     * CLASS SERIAL NUMBER
     */
    private Integer classSerialNumber;

    /**
     * LINE NUMBER
     */
    private Integer lineNumber;
}
