/*
 * Builds a javap-style listing of one method's bytecode as rows of offset, mnemonic, operand and
 * comment. Each ASM instruction callback reserves that instruction's encoded size through
 * getInsOffset, so currentInsOffset tracks each instruction's byte offset within code[]. Jump
 * targets, switch tables and the ldc width are read directly from the class file at
 * methodCodeStart plus that offset. Those reads land correctly only while the sizes assumed here
 * match the class file's bytes and every instruction passes through one of these callbacks.
 */
package com.huawei.r2d2.be.profiling.asm.visitor;

import com.huawei.r2d2.be.profiling.enums.ByteCodeInstructionsEnum;
import com.huawei.r2d2.be.server.dto.hotspot.JavaByteCodes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

@Slf4j
public class ByteCodeMethodVisitor extends MethodVisitor {

    /**
     * Scratch builder shared by the switch case rows; it is cleared before each row.
     */
    private final StringBuffer buffer;

    private List<JavaByteCodes> javaByteCodesList = new ArrayList<>();

    private String methodId;

    /**
     * Offset within code[] of the next instruction; it starts at 0 and only grows.
     */
    private int currentInsOffset = 0;

    private ClassReader classReader;

    /**
     * Absolute class-file offset of this method's first code byte; it stays 0 if the lookup in the
     * constructor fails.
     */
    private int methodCodeStart;

    ByteCodeMethodVisitor(MethodVisitor methodVisitor, String methodId, int methodVisitIndex, ByteCodeClassVisitor classVisitor) {
        super(Opcodes.ASM9, methodVisitor);
        this.methodId = methodId;
        buffer = new StringBuffer();
        classReader = classVisitor.getClassReader();

        try {
            this.methodCodeStart = classVisitor.getTargetMethodStartOffset(methodVisitIndex);
        } catch (IndexOutOfBoundsException ex) {
            log.error("getTargetMethodStartOffset fail", ex);
        }

    }

    public List<JavaByteCodes> getJavaByteCodesList() {
        return javaByteCodesList;
    }

    public String getMethodId() {
        return methodId;
    }

    /**
     * operationCode.
     *
     * @param opcode 操作码
     * @return java.lang.String
     */
    private String getOperationCode(int opcode) {
        // An opcode unknown to the enum gives an empty mnemonic.
        Optional<ByteCodeInstructionsEnum> optional = ByteCodeInstructionsEnum.find(opcode);
        return optional.map(ByteCodeInstructionsEnum::getOperationCode).orElse("");
    }

    @Override
    public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
        // invokeinterface carries a count byte and a zero byte beyond the 3-byte form of the other
        // invoke instructions.
        String methodDesc = opcode == Opcodes.INVOKEINTERFACE ? "InterfaceMethod" : "Method";
        String comment = String.format(Locale.ENGLISH, "// %s %s.%s:%s", methodDesc, owner, name, descriptor);
        // INVOKEINTERFACE: 5 bytes
        addByteCode(getInsOffset(opcode == Opcodes.INVOKEINTERFACE ? 5 : 3), opcode, "", comment);
    }

    @Override
    public void visitFieldInsn(int opcode, String owner, String name, String descriptor) {
        // getfield, putfield, getstatic and putstatic all take a 2-byte field index, 3 bytes in
        // all; the owner is left out of the comment.
        String comment = String.format(Locale.ENGLISH, "// %s %s:%s", "Field", name, descriptor);
        addByteCode(getInsOffset(3), opcode, "", comment);
    }

    @Override
    public void visitVarInsn(int opcode, int var) {
        String mnemonic = getOperationCode(opcode);
        String newMnemonic = transformMnemonic(mnemonic, var);
        // A short form takes 1 byte and shows no operand; otherwise the index is shown and the
        // instruction takes 2 bytes. Example: iload with var 2 becomes iload_2 with size 1, while
        // var 5 stays iload 5 with size 2.
        String opStr = mnemonic.equals(newMnemonic) ? String.valueOf(var) : "";
        addByteCode(getInsOffset(mnemonic.equals(newMnemonic) ? 2 : 1), newMnemonic, opStr, "");
    }

    /**
     * 局部变量下标为0~3的load/store指令转换为xload_n/xstore_n形式
     *
     * @param mnemonic 助记符
     * @param var 局部变量下标
     * @return 转换后的助记符
     */
    private String transformMnemonic(String mnemonic, int var) {
        // Only indexes 0 to 3 have short forms, and only for the typed load and store mnemonics
        // listed; any other mnemonic, such as ret, is returned unchanged.
        if (var > 3) {
            return mnemonic;
        } else {
            Set<String> insSet = new HashSet<>();
            insSet.add("aload");
            insSet.add("iload");
            insSet.add("lload");
            insSet.add("fload");
            insSet.add("dload");

            insSet.add("astore");
            insSet.add("istore");
            insSet.add("lstore");
            insSet.add("fstore");
            insSet.add("dstore");

            if (insSet.contains(mnemonic)) {
                return mnemonic + "_" + var;
            } else {
                return mnemonic;
            }
        }
    }

    /**
     * The first overload looks up the mnemonic from the opcode. The second takes the mnemonic
     * ready-made. The third adds a comment-only row for switch case lines.
     */
    private void addByteCode(int lineNumber, int opcode, String opStr, String comment) {
        javaByteCodesList.add(new JavaByteCodes(String.valueOf(lineNumber), getOperationCode(opcode), opStr, comment));
    }

    private void addByteCode(int lineNumber, String mnemonic, String opStr, String comment) {
        javaByteCodesList.add(new JavaByteCodes(String.valueOf(lineNumber), mnemonic, opStr, comment));
    }

    private void addByteCode(String comment) {
        javaByteCodesList.add(new JavaByteCodes("", "", "", comment));
    }

    @Override
    public void visitJumpInsn(int opcode, Label label) {
        // goto_w and jsr_w have 4-byte branch offsets, 5 bytes in all; the other jumps have 2-byte
        // offsets.
        int offset = getInsOffset(
                ByteCodeInstructionsEnum.GOTO_W.getOpcode() != opcode && ByteCodeInstructionsEnum.JSR_W.getOpcode() != opcode ? 3 : 5);
        String targetOffset = getJumpInsOffset(offset);
        addByteCode(offset, opcode, targetOffset, "");
    }

    private String getJumpInsOffset(int offset) {
        try {
            // Reads the signed 16-bit branch value after the opcode and adds it to the
            // instruction's own offset. Example: a branch at offset 10 storing -6 yields target 4.
            return "" + (offset + classReader.readShort(offset + methodCodeStart + 1));
        } catch (IndexOutOfBoundsException ex) {
            log.error("getJumpInsOffset fail", ex);
            // An unreadable offset leaves the operand empty instead of stopping the listing.
            return "";
        }
    }

    @Override
    public void visitInsn(int opcode) {
        // Instructions without operands occupy one byte.
        addByteCode(getInsOffset(1), opcode, "", "");
    }

    @Override
    public void visitTypeInsn(int opcode, String type) {
        String comment = String.format(Locale.ENGLISH, "// %s %s", "class", type);
        // new, anewarray, checkcast and instanceof take a 2-byte class index, 3 bytes in all.
        addByteCode(getInsOffset(3), opcode, "", comment);
    }

    @Override
    public void visitIntInsn(int opcode, int operand) {
        String opStr = String.format(Locale.ENGLISH, "%s", this.transformOperand(opcode, operand));
        // sipush has a 2-byte operand; bipush and newarray have a 1-byte operand.
        addByteCode(getInsOffset(ByteCodeInstructionsEnum.SIPUSH.getOpcode() == opcode ? 3 : 2), opcode, opStr, "");
    }

    private String transformOperand(int opcode, int operand) {
        // For newarray, the operand is a primitive array type code from 4 to 11 and is shown by
        // name; any other value prints as a number.
        if (opcode == Opcodes.NEWARRAY) {
            switch (operand) {
                case 4:
                    return "boolean";
                case 5:
                    return "char";
                case 6:
                    return "float";
                case 7:
                    return "double";
                case 8:
                    return "byte";
                case 9:
                    return "short";
                case 10:
                    return "int";
                case 11:
                    return "long";
                default:
                    break;
            }
        }
        return operand + "";
    }

    @Override
    public void visitLdcInsn(Object value) {
        String mnemonic = getLdcMnemonics(value);
        String comment = getLdcComments(value);
        // Long and double constants use the 3-byte ldc2_w. Others take 2 bytes as ldc, or 3 bytes
        // as ldc_w, read from the opcode byte in code[].
        boolean isWide = value instanceof Long || value instanceof Double
                || classReader.readByte(currentInsOffset + methodCodeStart) != Opcodes.LDC;
        int offset = getInsOffset(isWide ? 3 : 2);
        addByteCode(offset, mnemonic, "", comment);
    }

    /**
     * Returns ldc2_w for long and double, and ldc for every other constant, including ones encoded
     * as ldc_w.
     */
    private <T> String getLdcMnemonics(T value) {
        return value instanceof Long || value instanceof Double
                ? ByteCodeInstructionsEnum.LDC2_W.getOperationCode()
                : ByteCodeInstructionsEnum.LDC.getOperationCode();
    }

    private <T> String getLdcComments(T value) {
        String type = "";
        if (value instanceof Integer) {
            type = "int";
        } else if (value instanceof Float) {
            type = "float";
        } else if (value instanceof Long) {
            type = "long";
        } else if (value instanceof Double) {
            type = "double";
        } else if (value instanceof String) {
            type = "String";
        } else {
            // Type, Handle and constant-dynamic values from ASM fall into this branch.
            type = "object reference";
        }
        return String.format(Locale.ENGLISH, "// %s %s", type, value.toString());
    }

    /**
     * Returns the offset of the instruction being added and advances past its size. Example:
     * aload_0 (1 byte) then invokespecial (3 bytes) get offsets 0 and 1, leaving 4 for the next
     * instruction.
     */
    private int getInsOffset(int offset) {
        int insOffset = currentInsOffset;
        currentInsOffset += offset;
        return insOffset;
    }

    @Override
    public void visitIincInsn(int var, int increment) {
        // Non-wide iinc uses an opcode, an index byte and a constant byte, 3 bytes in all.
        String opStr = String.format(Locale.ENGLISH, "%s, %s", var, increment);
        addByteCode(getInsOffset(3), ByteCodeInstructionsEnum.IINC.getOperationCode(), opStr, "");
    }

    @Override
    public void visitInvokeDynamicInsn(String name, String descriptor, Handle bootstrapMethodHandle, Object... bootstrapMethodArguments) {
        String comment = String.format(Locale.ENGLISH, "// InvokeDynamic :%s:%s", name, descriptor);
        // invokedynamic uses an opcode, a 2-byte index and two zero bytes.
        addByteCode(getInsOffset(5), ByteCodeInstructionsEnum.INVOKEDYNAMIC.getOperationCode(), "", comment);
    }

    @Override
    public void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
        String comment = String.format(Locale.ENGLISH, "{ // %s to %s", min, max);
        // The header row uses the opcode's offset without advancing it. expandTableSwitch still
        // needs that offset to find the table, and it advances past the whole instruction
        // afterwards.
        addByteCode(currentInsOffset, ByteCodeInstructionsEnum.TABLESWITCH.getOperationCode(), "", comment);
        expandTableSwitch(min, labels.length);
    }

    private void expandTableSwitch(int min, int length) {
        int offset = getSwitchOffset();
        for (int index = 0; index < length; index++) {
            // Jump entries begin 12 bytes after the aligned start, past default, low and high.
            // Each target is relative to the opcode's offset.
            String targetOffset = getTableSwitchJumpOffset(currentInsOffset, offset, index, false);
            buffer.setLength(0);
            buffer.append(min + index).append(": ").append(targetOffset);
            addByteCode(buffer.toString());
        }

        // The default jump is the first aligned word.
        String targetOffset = getTableSwitchJumpOffset(currentInsOffset, offset, 0, true);
        buffer.setLength(0);
        buffer.append("default: ").append(targetOffset).append(" }");
        addByteCode(buffer.toString());

        // The size is 1 opcode byte, 3 - (offset & 3) padding bytes, 12 bytes of default, low and
        // high, and 4 bytes per entry. Example: at offset 5 with 3 entries, 16 - 1 + 12 = 27, so
        // the next instruction is at 32.
        currentInsOffset += 16 - (currentInsOffset & 0x03) + 4 * length;
    }

    /**
     * Finds the absolute position of the first 4-byte aligned word after the switch opcode, with
     * alignment counted from the start of code[]. Example: an opcode at 5 has padding at 6 and 7,
     * giving methodCodeStart + 8; an opcode at 4 also gives methodCodeStart + 8.
     */
    private int getSwitchOffset() {
        int offset = currentInsOffset + methodCodeStart;
        return (offset + 4 - (currentInsOffset & 3));
    }

    @Override
    public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
        String comment = String.format(Locale.ENGLISH, "{ // %s", keys.length);
        addByteCode(currentInsOffset, ByteCodeInstructionsEnum.LOOKUPSWITCH.getOperationCode(), "", comment);
        expandLookUpSwitch(keys);
    }

    private void expandLookUpSwitch(int[] keys) {
        int offset = getSwitchOffset();
        // The key labels come from ASM's keys array; only the jump targets are read from the
        // bytes.
        for (int index = 0; index < keys.length; index++) {
            String targetOffset = getLookUpSwitchJumpOffset(currentInsOffset, offset, index, false);
            buffer.setLength(0);
            buffer.append(keys[index]).append(": ").append(targetOffset);
            addByteCode(buffer.toString());
        }

        String targetOffset = getLookUpSwitchJumpOffset(currentInsOffset, offset, 0, true);
        buffer.setLength(0);
        buffer.append("default: ").append(targetOffset).append(" }");
        addByteCode(buffer.toString());

        // The size is 1 opcode byte, the padding, 8 bytes of default and npairs, and 8 bytes per
        // pair. Example: at offset 2 with 2 keys, 12 - 2 + 16 = 26, so the next instruction is at
        // 28.
        currentInsOffset += 12 - (currentInsOffset & 0x03) + 8 * keys.length;
    }

    /**
     * The first argument is the opcode's offset within code[], and the second is the absolute
     * aligned table start. The value read is added to the first argument, and isDefault selects
     * the default word over the entry at index.
     */
    private String getTableSwitchJumpOffset(int offset, int currentOffset, int index, boolean isDefault) {
        try {
            int newOffset = currentOffset;
            if (isDefault) {
                newOffset = currentOffset;
            } else {
                newOffset = currentOffset + 12 + 4 * index;
            }
            return "" + (offset + classReader.readInt(newOffset));
        } catch (IndexOutOfBoundsException ex) {
            log.error("getTableSwitchJumpOffset fail", ex);
            return "";
        }
    }

    /**
     * Pairs start 8 bytes past the aligned start, after default and npairs. Each pair is a 4-byte
     * key then a 4-byte offset, so the target sits 4 bytes into the pair.
     */
    private String getLookUpSwitchJumpOffset(int offset, int currentOffset, int index, boolean isDefault) {
        try {
            if (isDefault) {
                return "" + (offset + classReader.readInt(currentOffset));
            }
            int newOffset = currentOffset + 8 + 8 * index;
            return "" + (offset + classReader.readInt(newOffset + 4));
        } catch (IndexOutOfBoundsException ex) {
            log.error("getLookUpSwitchJumpOffset fail", ex);
            return "";
        }
    }

    @Override
    public void visitMultiANewArrayInsn(String descriptor, int numDimensions) {
        String comment = String.format(Locale.ENGLISH, "// class \"%s\"", descriptor);
        // 操作码(1)+常量池索引(2)+维度(1)
        addByteCode(getInsOffset(4), ByteCodeInstructionsEnum.MULTIANEWARRAY.getOperationCode(), numDimensions + "", comment);
    }

}
