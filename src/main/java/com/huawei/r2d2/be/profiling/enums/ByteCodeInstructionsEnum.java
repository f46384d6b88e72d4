/*
 * Maps JVM bytecode mnemonics to their one-byte opcodes and looks them up in both directions.
 * find(int) turns a raw opcode into a constant, find(String) turns a lower-case mnemonic back into
 * one, and getOperationCode produces that lower-case mnemonic. Both lookups scan values() linearly
 * and return Optional.empty() on a miss, never null. Constants are grouped by instruction family,
 * not by opcode value, so declaration order says nothing about numeric order.
 */
package com.huawei.r2d2.be.profiling.enums;

import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

/**
 * Supplies the log field that find(int) uses to warn about unknown opcodes; the string lookup logs
 * nothing.
 */
@Slf4j
public enum ByteCodeInstructionsEnum {
    // const
    ACONST_NULL("ACONST_NULL", 0x01), ICONST_M1("ICONST_M1", 0x02), ICONST_0("ICONST_0", 0x03), ICONST_1("ICONST_1",
            0x04), ICONST_2(
            "ICONST_2", 0x05), ICONST_3("ICONST_3", 0x06), ICONST_4("ICONST_4", 0x07), ICONST_5("ICONST_5", 0x08),
    LCONST_0("LCONST_0", 0x09), LCONST_1("LCONST_1", 0x0A),

    FCONST_0("FCONST_0", 0x0B), FCONST_1("FCONST_1", 0x0C), FCONST_2("FCONST_2", 0x0D),

    DCONST_0("DCONST_0", 0x0E), DCONST_1("DCONST_1", 0x0F),

    BIPUSH("BIPUSH", 0x10), SIPUSH("SIPUSH", 0x11),

    LDC("LDC", 0x12),

    LDC_W("LDC_W", 0x13), LDC2_W("LDC2_W", 0x14),

    // load local to stack

    ILOAD("ILOAD", 0x15), ILOAD_0("ILOAD_0", 0x1A), ILOAD_1("ILOAD_1", 0x1B), ILOAD_2("ILOAD_2", 0x1C), ILOAD_3(
            "ILOAD_3", 0x1D),

    /**
     * In each typed load and store group, the plain form takes the local-variable index as an
     * operand. The _0 to _3 forms encode the index in the opcode itself, which is why their values
     * sit in a separate run.
     */
    LLOAD("LLOAD", 0x16), LLOAD_0("LLOAD_0", 0x1E), LLOAD_1("LLOAD_1", 0x1F), LLOAD_2("LLOAD_2", 0x20), LLOAD_3(
            "LLOAD_3", 0x21),

    FLOAD("FLOAD", 0x17), FLOAD_0("FLOAD_0", 0x22), FLOAD_1("FLOAD_1", 0x23), FLOAD_2("FLOAD_2", 0x24), FLOAD_3(
            "FLOAD_3", 0x25),

    DLOAD("DLOAD", 0x18), DLOAD_0("DLOAD_0", 0x26), DLOAD_1("DLOAD_1", 0x27), DLOAD_2("DLOAD_2", 0x28), DLOAD_3(
            "DLOAD_3", 0x29),

    ALOAD("ALOAD", 0x19), ALOAD_0("ALOAD_0", 0x2A), ALOAD_1("ALOAD_1", 0x2B), ALOAD_2("ALOAD_2", 0x2C), ALOAD_3(
            "ALOAD_3", 0x2D),

    //array load
    IALOAD("IALOAD", 0x2E),

    LALOAD("LALOAD", 0x2F),

    FALOAD("FALOAD", 0x30),

    DALOAD("DALOAD", 0x31),

    AALOAD("AALOAD", 0x32),

    BALOAD("BALOAD", 0x33),

    CALOAD("CALOAD", 0x34),

    SALOAD("SALOAD", 0x35),

    // store
    ISTORE("ISTORE", 0x36), ISTORE_0("ISTORE_0", 0x3B), ISTORE_1("ISTORE_1", 0x3C), ISTORE_2("ISTORE_2", 0x3D), ISTORE_3(
            "ISTORE_3", 0x3E),

    LSTORE("LSTORE", 0x37), LSTORE_0("LSTORE_0", 0x3F), LSTORE_1("LSTORE_1", 0x40), LSTORE_2("LSTORE_2", 0x41), LSTORE_3(
            "LSTORE_3", 0x42),

    FSTORE("FSTORE", 0x38), FSTORE_0("FSTORE_0", 0x43), FSTORE_1("FSTORE_1", 0x44), FSTORE_2("FSTORE_2", 0x45), FSTORE_3(
            "FSTORE_3", 0x46),

    DSTORE("DSTORE", 0x39), DSTORE_0("DSTORE_0", 0x47), DSTORE_1("DSTORE_1", 0x48), DSTORE_2("DSTORE_2", 0x49), DSTORE_3(
            "DSTORE_3", 0x4A),

    ASTORE("ASTORE", 0x3A), ASTORE_0("ASTORE_0", 0x4B), ASTORE_1("ASTORE_1", 0x4C), ASTORE_2("ASTORE_2", 0x4D), ASTORE_3(
            "ASTORE_3", 0x4E),

    //array store
    IASTORE("IASTORE", 0x4F),

    LASTORE("LASTORE", 0x50),

    FASTORE("FASTORE", 0x51),

    DASTORE("DASTORE", 0x52),

    AASTORE("AASTORE", 0x53),

    BASTORE("BASTORE", 0x54),

    CASTORE("CASTORE", 0x55),

    SASTORE("SASTORE", 0x56),

    /**
     * WIDE is a prefix that widens the operand of the following load, store, IINC or RET
     * instruction. A lookup on its opcode returns only the prefix, not the instruction it
     * modifies.
     */
    WIDE("WIDE", 0xC4),

    //general
    /**
     * do nothing
     */
    NOP("NOP", 0x00),

    POP("POP", 0x57),

    POP2("POP2", 0x58),

    DUP("DUP", 0x59),

    DUP_X1("DUP_X1", 0x5A),

    DUP_X2("DUP_X2", 0x5B),

    DUP2("DUP2", 0x5C),

    DUP2_X1("DUP2_X1", 0x5D),

    DUP2_X2("DUP2_X2", 0x5E),

    SWAP("SWAP", 0x5F),

    //transform
    I2L("I2L", 0x85),

    I2F("I2F", 0x86),

    I2D("I2D", 0x87),

    L2I("L2I", 0x88),

    L2F("L2F", 0x89),

    L2D("L2D", 0x8A),

    F2I("F2I", 0x8B),

    F2L("F2L", 0x8C),

    F2D("F2D", 0x8D),

    D2I("D2I", 0x8E),

    D2L("D2L", 0x8F),

    D2F("D2F", 0x90),

    I2B("I2B", 0x91),

    I2C("I2C", 0x92),

    I2S("I2S", 0x93),

    //math
    IADD("IADD", 0x60),

    ISUB("ISUB", 0x64),

    IMUL("IMUL", 0x68),

    IDIV("IDIV", 0x6C),

    IREM("IREM", 0x70),

    INEG("INEG", 0x74),

    LADD("LADD", 0x61),

    LSUB("LSUB", 0x65),

    LMUL("LMUL", 0x69),

    LDIV("LDIV", 0x6D),

    LREM("LREM", 0x71),

    LNEG("LNEG", 0x75),

    IINC("IINC", 0x84),

    FADD("FADD", 0x62),

    FSUB("FSUB", 0x66),

    FMUL("FMUL", 0x6A),

    FDIV("FDIV", 0x6E),

    FREM("FREM", 0x72),

    FNEG("FNEG", 0x76),

    DADD("DADD", 0x63),

    DSUB("DSUB", 0x67),

    DMUL("DMUL", 0x6B),

    DDIV("DDIV", 0x6F),

    DREM("DREM", 0x73),

    DNEG("DNEG", 0x77),
    //bit
    //shift left
    ISHL("ISHL", 0x78),

    LSHL("LSHL", 0x79),
    //shift right
    ISHR("ISHR", 0x7A),

    LSHR("LSHR", 0x7B),
    //unsigned shift right
    IUSHR("IUSHR", 0x7C),

    LUSHR("LUSHR", 0x7D),
    // &
    IAND("IAND", 0x7E),

    LAND("LAND", 0x7F),
    // |
    IOR("IOR", 0x80),

    LOR("LOR", 0x81),
    //异或
    IXOR("IXOR", 0x82),

    LXOR("LXOR", 0x83),

    //control
    //goto if
    IFEQ("IFEQ", 0x99),

    IFNE("IFNE", 0x9A),

    IFLT("IFLT", 0x9B),

    IFGE("IFGE", 0x9C),

    IFGT("IFGT", 0x9D),

    IFLE("IFLE", 0x9E),

    IF_ICMPEQ("IF_ICMPEQ", 0x9F),

    IF_ICMPNE("IF_ICMPNE", 0xA0),

    IF_ICMPLT("IF_ICMPLT", 0xA1),

    IF_ICMPGE("IF_ICMPGE", 0xA2),

    IF_ICMPGT("IF_ICMPGT", 0xA3),

    IF_ICMPLE("IF_ICMPLE", 0xA4),

    IF_ACMPEQ("IF_ACMPEQ", 0xA5),

    IF_ACMPNE("IF_ACMPNE", 0xA6),

    IFNULL("IFNULL", 0xC6),

    IFNONNULL("IFNONNULL", 0xC7),
    // compare
    /**
     * 比较栈顶的两个长整数，并把结果（-1，0，1）压入操作数栈
     */
    LCMP("LCMP", 0x94),
    /**
     * 将栈顶的两个单精度浮点数做比较，NaN时结果为-1
     */
    FCMPL("FCMPL", 0x95),

    /**
     * 将栈顶的两个单精度浮点数做比较，NaN时结果为1
     */
    FCMPG("FCMPG", 0x96),
    /**
     * 将栈顶的两个双精度浮点数做比较，NaN时结果为-1
     */
    DCMPL("DCMPL", 0x97),

    /**
     * 将栈顶的两个双精度浮点数做比较，NaN时结果为1
     */
    DCMPG("DCMPG", 0x98),

    /**
     * GOTO carries a 16-bit branch offset and GOTO_W a 32-bit one; JSR and JSR_W below differ the
     * same way.
     */
    GOTO("GOTO", 0xA7),

    GOTO_W("GOTO_W", 0xC8),

    JSR("JSR", 0xA8),

    JSR_W("JSR_W", 0xC9),

    RET("RET", 0xA9),
    //exception
    ATHROW("ATHROW", 0xBF),
    //switch
    TABLESWITCH("TABLESWITCH", 0xAA),

    LOOKUPSWITCH("LOOKUPSWITCH", 0xAB),

    //reference

    //fetch
    GETSTATIC("GETSTATIC", 0xB2),

    PUTSTATIC("PUTSTATIC", 0xB3),

    GETFIELD("GETFIELD", 0xB4),

    PUTFIELD("PUTFIELD", 0xB5),
    //init object
    NEW("NEW", 0xBB),

    CHECKCAST("CHECKCAST", 0xC0),

    INSTANCEOF("INSTANCEOF", 0xC1),
    //array
    NEWARRAY("NEWARRAY", 0xBC),

    ANEWARRAY("ANEWARRAY", 0xBD),

    ARRAYLENGTH("ARRAYLENGTH", 0xBE),

    MULTIANEWARRAY("MULTIANEWARRAY", 0xC5),
    //method
    INVOKEVIRTUAL("INVOKEVIRTUAL", 0xB6),

    INVOKESPECIAL("INVOKESPECIAL", 0xB7),

    INVOKESTATIC("INVOKESTATIC", 0xB8),

    INVOKEINTERFACE("INVOKEINTERFACE", 0xB9),

    INVOKEDYNAMIC("INVOKEDYNAMIC", 0xBA),

    IRETURN("IRETURN", 0xAC),

    LRETURN("LRETURN", 0xAD),

    FRETURN("FRETURN", 0xAE),

    DRETURN("DRETURN", 0xAF),

    ARETURN("ARETURN", 0xB0),

    RETURN("RETURN", 0xB1),

    MONITORENTER("MONITORENTER", 0xC2),

    MONITOREXIT("MONITOREXIT", 0xC3);

    /**
     * Holds the mnemonic spelled exactly like the constant, in upper case; getOperationCode
     * lower-cases it on every call.
     */
    private String name;

    /**
     * Declared values run from 0x00 to 0xC9 and find(int) compares them with ==, so callers must
     * pass the unsigned byte value, e.g. 0xB6, rather than the signed (byte) -74, which matches
     * nothing.
     */
    private int opcode;

    ByteCodeInstructionsEnum(String name, int opcode) {
        this.name = name;
        this.opcode = opcode;
    }

    /**
     * find enum by opcode.
     *
     * @param opcode opcode
     * @return Optional enum
     */
    public static Optional<ByteCodeInstructionsEnum> find(int opcode) {
        // Scans every constant on each call and returns the first whose opcode matches, e.g.
        // find(0x60) yields IADD.
        for (ByteCodeInstructionsEnum thisEnum : ByteCodeInstructionsEnum.values()) {
            if (thisEnum.opcode == opcode) {
                return Optional.of(thisEnum);
            }
        }
        // Reached only when no constant carries the opcode, e.g. 0xCA; the miss is logged at warn
        // level before returning empty.
        log.warn("fail to find opcode : {}", opcode);
        return Optional.empty();
    }

    /**
     * find enum by byteCode.
     *
     * @param byteCode byteCode
     * @return Optional enum
     */
    public static Optional<ByteCodeInstructionsEnum> find(String byteCode) {
        for (ByteCodeInstructionsEnum thisEnum : ByteCodeInstructionsEnum.values()) {
            if (Objects.equals(thisEnum.name().toLowerCase(Locale.ENGLISH), byteCode)) {
                return Optional.of(thisEnum);
            }
        }
        // Unlike find(int), a miss here is not logged.
        return Optional.empty();
    }

    public String getOperationCode() {
        // Produces the same lower-case form that find(String) accepts, so
        // find(x.getOperationCode()) returns x for every constant.
        return name.toLowerCase(Locale.ENGLISH);
    }

    public int getOpcode() {
        return opcode;
    }
}
