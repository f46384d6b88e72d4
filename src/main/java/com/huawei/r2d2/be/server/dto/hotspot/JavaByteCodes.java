/*
 * Created with the four listing columns through the constructor, or empty and filled by setters;
 * the two relation lists are set separately and stay null until then.
 */
package com.huawei.r2d2.be.server.dto.hotspot;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One line of a method's Java byte code listing, with the machine instruction addresses and pages
 * it was compiled to.
 */
@Data
@NoArgsConstructor
public class JavaByteCodes {
    private String lineNumber;

    private String mnemonic;

    private String opStr;

    private String comment;

    private List<String> relationAddr;

    private List<Integer> relationPage;

    public JavaByteCodes(String lineNumber, String mnemonic, String opStr, String comment) {
        this.lineNumber = lineNumber;
        this.mnemonic = mnemonic;
        this.opStr = opStr;
        this.comment = comment;
    }
}
