/*
 * Reads the interpreter disassembly for one bytecode name into a paged Interpreter result. parse
 * maps the name to its opcode through ByteCodeInstructionsEnum, looks the opcode up in the
 * interpreter index, reads that slice of the body file and decodes it as an InterpreterCodeDis. It
 * then pages the instructions, or jumps to the page holding the previous or next hot instruction,
 * using the shared base helpers. A missing index file or index entry yields an empty page with
 * isFinished false.
 */
package com.huawei.r2d2.be.profiling.parser;

import com.huawei.r2d2.be.hprof.io.BufferedRandomAccessFile;
import com.huawei.r2d2.be.profiling.enums.ByteCodeInstructionsEnum;
import com.huawei.r2d2.be.server.dto.ResourceType;
import com.huawei.r2d2.be.server.dto.hotspot.HotPageParam;
import com.huawei.r2d2.be.server.dto.hotspot.Interpreter;
import com.huawei.r2d2.be.server.exception.ErrorCode;
import com.huawei.r2d2.be.server.exception.ResourceNotFoundException;
import com.huawei.r2d2.be.server.exception.ThorException;
import com.huawei.thor.profiler.message.InterpreterCodeDis;
import com.huawei.thor.profiler.util.FileUtils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;

/**
 * 解析字节码反汇编的实体类
 */
@Slf4j
public class InterpreterInsnParser extends AbstractDisassembleParser<Interpreter> {

    private String byteCode;
    private Interpreter.InterpreterBuilder<?, ?> builder;

    public InterpreterInsnParser(String filePath, String byteCode, HotPageParam param) {
        // No method ID or version applies here; parse does its own lookup by opcode instead of
        // calling filledDisassemble.
        super(filePath, null, 0, param);
        this.indexName = filePath + "interpreter.index";
        this.bodyName = filePath + "interpreter.body";
        this.byteCode = byteCode;
        builder = Interpreter.builder();
    }

    @Override
    public Interpreter parse() {
        FileUtils.validatePath(filePath);
        if (!FileUtils.exists(indexName)) {
            // A missing index file is not an error and returns the empty page.
            return emptyPage();
        }
        Map<String, long[]> posMap = getMapFromFile(indexName);
        // 当前字节码名称使用的是枚举
        Optional<ByteCodeInstructionsEnum> anEnum = ByteCodeInstructionsEnum.find(byteCode);
        if (anEnum.isEmpty()) {
            throw new ResourceNotFoundException(ResourceType.BYTE_CODES, byteCode);
        }
        // The index key is the opcode in decimal text. An unknown bytecode name is reported as not
        // found; a known one whose code the target did not give, or a failed index read (an empty
        // map), gets the empty page.
        posAndLength = posMap.get(Integer.toString(anEnum.get().getOpcode()));
        if (posAndLength == null) {
            return emptyPage();
        }
        builder.byteCode(byteCode);
        builder.code(anEnum.get().getOpcode());
        try (BufferedRandomAccessFile raf = new BufferedRandomAccessFile(new RandomAccessFile(bodyName, READ_ONLY))) {
            fillDisassembleByPage(raf);
        } catch (IOException e) {
            log.error("not found body file", e);
        }
        return builder.build();
    }

    /**
     * The builder is shared, so an empty page carries whatever byteCode and code had been set,
     * which is none on the paths that reach here.
     */
    private Interpreter emptyPage() {
        return builder.size(0)
                .page(0)
                .totalElements(0L)
                .totalPages(0)
                .isFinished(false).build();
    }

    @Override
    protected void fillDisassembleByPage(BufferedRandomAccessFile raf) throws IOException {
        byte[] buff = new byte[(int) posAndLength[1]];
        raf.seek(posAndLength[0]);
        int result = raf.read(buff, 0, buff.length);
        if (result != buff.length) {
            // A short read returns quietly, so the result has byteCode and code but no page data.
            return;
        }
        InterpreterCodeDis codeDis = InterpreterCodeDis.parseFrom(buff);
        if (param.isNext()) {
            validateAddressMap();
            filledByNextInstruction(codeDis);
        } else {
            // An empty location map leaves javaByteCodesIndex null for every instruction.
            fillBaseByPage(codeDis.getInsnListList(), Collections.emptyMap(), null, builder);
        }
    }

    private void filledByNextInstruction(InterpreterCodeDis code) {
        // Ascending sort walks back to the previous hot instruction; any other sort walks forward
        // to the next one.
        boolean isAsc = Objects.equals(param.getSort(), "asc");
        initCurrentInsn(code.getInsnListList(), isAsc);
        String next;
        if (isAsc) {
            next = getPrevInsn(getMinAddr(code.getInsnListList()), getMaxAddr(code.getInsnListList()));
        } else {
            next = getNextInsn(getMinAddr(code.getInsnListList()), getMaxAddr(code.getInsnListList()));
        }
        if (next != null) {
            // Moves the shared param to the page holding the found instruction, so fillBaseByPage
            // renders that page with it highlighted.
            int index = searchIndex(code.getInsnListList(), next);
            int page = getPage(index + 1);
            param.setPage(page);
            fillBaseByPage(code.getInsnListList(), Collections.emptyMap(), next, builder);
        } else {
            // No hot instruction remains in that direction, so this responds 404 with the matching
            // PREV or NEXT code.
            if (Objects.equals(param.getSort(), "asc")) {
                throw new ThorException(HttpStatus.NOT_FOUND, ErrorCode.HOTSPOT_DISASSEMBLE_QUERY_PREV);
            } else {
                throw new ThorException(HttpStatus.NOT_FOUND, ErrorCode.HOTSPOT_DISASSEMBLE_QUERY_NEXT);
            }
        }
    }
}
