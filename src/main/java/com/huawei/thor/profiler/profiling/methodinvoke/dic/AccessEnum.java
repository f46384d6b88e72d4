/*
 * Pairs each ASM access flag with an index equal to the flag's bit position. For example,
 * ACC_PUBLIC 0x0001 is bit 0, ACC_SYNCHRONIZED 0x0020 is bit 5 and ACC_ABSTRACT 0x0400 is bit 10,
 * so value always equals 1 shifted left by index.
 */
package com.huawei.thor.profiler.profiling.methodinvoke.dic;

import lombok.Getter;

import org.objectweb.asm.Opcodes;

/**
 * AccessEnum
 * access枚举
 */
@Getter
public enum AccessEnum {
    PUBLIC(Opcodes.ACC_PUBLIC, 0),
    PRIVATE(Opcodes.ACC_PRIVATE, 1),
    PROTECTED(Opcodes.ACC_PROTECTED, 2),
    STATIC(Opcodes.ACC_STATIC, 3),
    FINAL(Opcodes.ACC_FINAL, 4),
    SYNCHRONIZED(Opcodes.ACC_SYNCHRONIZED, 5),
    NATIVE(Opcodes.ACC_NATIVE, 8),
    INTERFACE(Opcodes.ACC_INTERFACE, 9),
    ABSTRACT(Opcodes.ACC_ABSTRACT, 10),
    ;

    private int value;
    private int index;

    AccessEnum(int value, int index) {
        this.value = value;
        this.index = index;
    }

}
