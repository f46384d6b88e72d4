/*
 * Reads a kernel (type 3) or compile (any other type) disassembly for one method into a
 * DisassembleInfo. parse checks the path, then requires both the index file and a "finish" marker
 * under filePath before reading. It decodes the method's body slice as a DisMethodInfo and fills
 * either the whole instruction list, a plain page, or, when the next flag is set, the page holding
 * the previous or next hot instruction, which it highlights. The version is always reported as 1
 * of 1.
 */
package com.huawei.r2d2.be.profiling.parser;

import com.huawei.r2d2.be.hprof.io.BufferedRandomAccessFile;
import com.huawei.r2d2.be.server.dto.hotspot.DisassembleInfo;
import com.huawei.r2d2.be.server.dto.hotspot.HotPageParam;
import com.huawei.r2d2.be.server.exception.ErrorCode;
import com.huawei.r2d2.be.server.exception.ThorException;
import com.huawei.thor.profiler.message.DisMethodInfo;
import com.huawei.thor.profiler.message.InstructionInfo;
import com.huawei.thor.profiler.util.FileUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;

/**
 * 解析kernel和compiler这两类方法的反汇编
 */
@Slf4j
public class DefaultDisassembleParser extends AbstractDisassembleParser<DisassembleInfo> {
    private DisassembleInfo.DisassembleInfoBuilder<?, ?> builder;

    public DefaultDisassembleParser(String filePath, String methodId, int methodType, int version,
                                    HotPageParam param) {
        super(filePath, methodId, version, param);
        if (methodType == 3) {
            indexName = filePath + "kernel.index";
            bodyName = filePath + "kernel.body";
        } else {
            indexName = filePath + "compile.index";
            bodyName = filePath + "compile.body";
        }
        // Both flags start true. validate clears only the disassembly flag when the files are not
        // ready, and parse still returns a built result.
        builder = DisassembleInfo.builder().isByteCodeFinished(true).isDisassemblyFinished(true);
    }

    @Override
    public DisassembleInfo parse() {
        FileUtils.validatePath(filePath);
        // 文件未就绪时标记反汇编未完成
        if (validate()) {
            filledDisassemble();
        }
        return builder.build();
    }

    /**
     * 验证文件
     *
     * @return 是否可有效解析文件
     */
    private boolean validate() {
        // Both the index file and the "finish" marker must exist; the body file is checked only
        // when it is opened.
        if (FileUtils.exists(indexName) && FileUtils.exists(filePath + "finish")) {
            return true;
        }
        builder.isDisassemblyFinished(false);
        return false;
    }

    @Override
    protected void fillDisassemble(BufferedRandomAccessFile raf) throws IOException {
        DisMethodInfo methodInfo = getCurrentDisMethod(raf);
        if (methodInfo != null) {
            // This data has a single version, so current and max versions are both 1.
            fillBase(methodInfo, 1, 1, builder);
        }
    }

    /**
     * 分页读取方法反汇编
     *
     * @param raf body文件
     * @throws IOException 文件读取过程中，会有异常抛出
     */
    @Override
    protected void fillDisassembleByPage(BufferedRandomAccessFile raf) throws IOException {
        DisMethodInfo methodInfo = getCurrentDisMethod(raf);
        fillBaseInfo(methodInfo, 1, 1, builder);
        if (param.isNext()) {
            validateAddressMap();
            filledByNextInstruction(methodInfo.getInsnListList());
        } else {
            // An empty location map leaves javaByteCodesIndex null for every instruction.
            fillBaseByPage(methodInfo.getInsnListList(), Collections.emptyMap(), null, builder);
        }
    }

    private void filledByNextInstruction(List<InstructionInfo> insnList) {
        // 如果当前指令是空的情况，先按页初始化
        boolean isAsc = Objects.equals(param.getSort(), "asc");
        // Ascending sort walks back to the previous hot instruction; any other sort walks forward
        // to the next one.
        initCurrentInsn(insnList, isAsc);
        String next;
        if (isAsc) {
            next = getPrevInsn(getMinAddr(insnList), getMaxAddr(insnList));
        } else {
            next = getNextInsn(getMinAddr(insnList), getMaxAddr(insnList));
        }
        if (next != null) {
            // Moves the shared param to the page holding the found instruction; for example, index
            // 45 with size 20 gives getPage(46) = 3.
            int index = searchIndex(insnList, next);
            int page = getPage(index + 1);
            param.setPage(page);
            fillBaseByPage(insnList, Collections.emptyMap(), next, builder);
        } else {
            if (Objects.equals(param.getSort(), "asc")) {
                throw new ThorException(HttpStatus.NOT_FOUND, ErrorCode.HOTSPOT_DISASSEMBLE_QUERY_PREV);
            } else {
                throw new ThorException(HttpStatus.NOT_FOUND, ErrorCode.HOTSPOT_DISASSEMBLE_QUERY_NEXT);
            }
        }
    }

    private DisMethodInfo getCurrentDisMethod(BufferedRandomAccessFile raf) throws IOException {
        // The length is cast to int. The read must fill the buffer exactly, otherwise the
        // IOException is logged by filledDisassemble and the builder keeps only what was set
        // before.
        byte[] buff = new byte[(int) posAndLength[1]];
        raf.seek(posAndLength[0]);
        int result = raf.read(buff, 0, buff.length);
        if (result != buff.length) {
            throw new IOException("buffer size not equals to the num in the index file");
        }
        return DisMethodInfo.parseFrom(buff);
    }
}
