/*
 * Reads a method's compiled disassembly and its Java bytecode listing from index/body file pairs
 * and assembles them into a DisassembleInfo through one shared builder. parse loads the bytecode
 * JSON first, then calls the inherited filledDisassemble only when compile.index exists; the
 * overrides here read posAndLength as one position/length pair per compiled version. The paged
 * path can step across versions to find the previous or next instruction address, rewrite the
 * requested page, and then link each bytecode line to its native addresses and pages. Missing
 * files clear the finished flags instead of failing the call.
 */
package com.huawei.r2d2.be.profiling.parser;

import com.google.common.collect.Lists;
import com.google.gson.reflect.TypeToken;
import com.huawei.r2d2.be.hprof.io.BufferedRandomAccessFile;
import com.huawei.r2d2.be.server.dto.ResourceType;
import com.huawei.r2d2.be.server.dto.hotspot.DisassembleInfo;
import com.huawei.r2d2.be.server.dto.hotspot.HotPageParam;
import com.huawei.r2d2.be.server.dto.hotspot.JavaByteCodes;
import com.huawei.r2d2.be.server.exception.ErrorCode;
import com.huawei.r2d2.be.server.exception.ResourceNotFoundException;
import com.huawei.r2d2.be.server.exception.ThorException;
import com.huawei.r2d2.be.server.util.JsonUtil;
import com.huawei.thor.profiler.message.DisMethodInfo;
import com.huawei.thor.profiler.message.InstructionInfo;
import com.huawei.thor.profiler.util.FileUtils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BinaryOperator;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;

@Slf4j
public class JavaMethodDisassembleParser extends AbstractDisassembleParser<DisassembleInfo> {

    /**
     * Both finished flags start true; validate and filledJavaByteCodes clear them when their files
     * are missing, and parse returns whatever the builder holds at the end.
     */
    private DisassembleInfo.DisassembleInfoBuilder<?, ?> builder;
    /**
     * maxVersion is the number of recorded versions; currentVersion is 1-based and moves while
     * changeToNext searches.
     */
    private int maxVersion;
    private int currentVersion;
    //page of select address
    private String select;
    /**
     * Decoded record for the version shown in paged mode; filledJavaByteCodesRelation reads it, so
     * it must be set before that call.
     */
    private DisMethodInfo current;
    /**
     * Stays null when the bytecode files are absent, the method has no entry or the read is short,
     * which turns the relation step into a no-op.
     */
    private List<JavaByteCodes> byteCodes;

    public JavaMethodDisassembleParser(String filePath, String methodId, int version, HotPageParam param) {
        super(filePath, methodId, version, param);
        // Names are formed by plain concatenation, so filePath acts as a prefix for every file
        // read here.
        indexName = filePath + "compile.index";
        bodyName = filePath + "compile.body";
        builder = DisassembleInfo.builder().isByteCodeFinished(true).isDisassemblyFinished(true);
    }

    /**
     * return a data describe the disassemble code
     * parse the index file and body file
     */
    @Override
    public DisassembleInfo parse() {
        FileUtils.validatePath(filePath);
        // Bytecode is loaded before the disassembly so that byteCodes is already set when the
        // paged step links lines to addresses.
        filledJavaByteCodes();
        if (validate()) {
            filledDisassemble();
        }
        return builder.build();
    }

    /**
     * index file not existed, disassemble not finished
     * */
    private boolean validate() {
        if (!FileUtils.exists(indexName)) {
            builder.isDisassemblyFinished(false);
            return false;
        }
        return true;
    }

    @Override
    protected void fillDisassemble(BufferedRandomAccessFile raf) throws IOException {
        initVersionRelate();
        // Uses a local record, so the current field is untouched and no bytecode relations are
        // computed on this path.
        DisMethodInfo current = getCurrentDisMethod(raf);
        fillBase(current, currentVersion, maxVersion, builder);
    }

    @Override
    protected void fillDisassembleByPage(BufferedRandomAccessFile raf) throws IOException {
        initVersionRelate();
        // A next/previous query checks the address map and may move to another version and page;
        // otherwise the requested version is decoded as is.
        if (param.isNext()) {
            validateAddressMap();
            changeToNext(raf);
        } else {
            current = getCurrentDisMethod(raf);
        }
        fillBaseInfo(current, currentVersion, maxVersion, builder);
        // Runs after changeToNext, because that call may have replaced the page in param with the
        // page holding select.
        fillBaseByPage(current.getInsnListList(), current.getLocationMapMap(), select, builder);
        filledJavaByteCodesRelation();
    }

    private void changeToNext(BufferedRandomAccessFile raf) throws IOException {
        // asc searches backward through lower version numbers via getPrevInsn; any other sort
        // value searches forward via getNextInsn.
        boolean isAsc = Objects.equals(param.getSort(), "asc");
        //walk through the versions until the index record matching the condition is found
        while ((currentVersion <= maxVersion && currentVersion > 0)) {
            DisMethodInfo info = getCurrentDisMethod(raf);
            initCurrentInsn(info.getInsnListList(), isAsc);
            String next;
            if (isAsc) {
                //previous
                next = getPrevInsn(getMinAddr(info.getInsnListList()), getMaxAddr(info.getInsnListList()));
            } else {
                next = getNextInsn(getMinAddr(info.getInsnListList()), getMaxAddr(info.getInsnListList()));
            }
            if (next != null) {
                select = next;
                current = info;
                break;
            }
            currentVersion = isAsc ? (currentVersion - 1) : (currentVersion + 1);
        }

        // A non-null select means some version had a matching address, and current now holds that
        // version's record.
        if (select != null) {
            changeToSelectPage(current.getInsnListList());
            return;
        }

        // No version matched, so not-found is reported with the error code for the search
        // direction.
        if (Objects.equals(param.getSort(), "asc")) {
            throw new ThorException(HttpStatus.NOT_FOUND, ErrorCode.HOTSPOT_DISASSEMBLE_QUERY_PREV);
        } else {
            throw new ThorException(HttpStatus.NOT_FOUND, ErrorCode.HOTSPOT_DISASSEMBLE_QUERY_NEXT);
        }
    }

    private void changeToSelectPage(List<InstructionInfo> infos) {
        int index = searchIndex(infos, select);
        //-1 for not found
        if (index != -1) {
            //find the select address's page and set the page in the param
            int page = getPage(index + 1);
            param.setPage(page);
        }
    }

    private void initVersionRelate() {
        // Each version occupies two longs, position then length, so 6 entries mean 3 versions.
        maxVersion = posAndLength.length / 2;
        currentVersion = version;
        // Version 0 requests the latest version.
        if (version == 0) {
            currentVersion = maxVersion;
        }
        if (currentVersion > maxVersion || currentVersion < 0) {
            throw new ResourceNotFoundException(ResourceType.METHOD_DISASSEMBLY_VERSIONS,
                    String.valueOf(currentVersion));
        }
    }

    private DisMethodInfo getCurrentDisMethod(BufferedRandomAccessFile raf) throws IOException {
        // Version n reads pair n-1: for version 3, the position is entry 4 and the length is entry
        // 5.
        long pos = posAndLength[2 * (currentVersion - 1)];
        int length = (int) posAndLength[2 * (currentVersion - 1) + 1];

        byte[] buff = new byte[length];
        raf.seek(pos);
        int result = raf.read(buff, 0, buff.length);
        // A short read means the index and body disagree, so a partial record is not decoded.
        if (result != buff.length) {
            throw new IOException("buffer size not equals to the num in the index file");
        }

        return DisMethodInfo.parseFrom(buff);
    }

    /**
     * out put the java byte code relevant pair of the body and index file
     */
    private void filledJavaByteCodes() {
        String indexPath = filePath + "bytecode.index";
        if (!FileUtils.exists(indexPath)) {
            //bytecode is not ready,just get the profile data
            this.builder.isByteCodeFinished(false);
            return;
        }

        Map<String, long[]> posMap = getMapFromFile(indexPath);
        long[] posAndLength = posMap.get(this.methodId);
        // With no entry for this method, an existing finish marker means bytecode generation is
        // done and this method simply has none; otherwise it is reported as still pending.
        if (posAndLength == null || posAndLength.length < 2) {
            if (!FileUtils.exists(filePath + "finish")) {
                //bytecode is not ready,just get the profile data
                this.builder.isByteCodeFinished(false);
            }
            return;
        }

        try (BufferedRandomAccessFile raf = new BufferedRandomAccessFile(
                new RandomAccessFile(filePath + "bytecode.body", "r"))) {
            byte[] buff = new byte[(int) posAndLength[1]];
            raf.seek(posAndLength[0]);
            int result = raf.read(buff, 0, buff.length);
            // A short read returns silently, leaving byteCodes null and isByteCodeFinished still
            // true.
            if (result != buff.length) {
                return;
            }
            String json = new String(buff, StandardCharsets.UTF_8);
            Type type = new TypeToken<List<JavaByteCodes>>() {}.getType();

            byteCodes = JsonUtil.fromJson(json, type);
            this.builder.javaByteCodes(byteCodes);
        } catch (IOException e) {
            log.error("read bytecode body file", e);
        }
    }

    private void filledJavaByteCodesRelation() {
        // Skips when no version record is loaded or no bytecode was read.
        if (current == null || byteCodes == null) {
            return;
        }
        //key is the java code line, value is the address list
        Map<String, List<Long>> listMap = current.getLocationMapMap().entrySet().stream()
                .collect(Collectors.toMap(entry -> Long.toString(entry.getValue()),
                        entry -> Lists.newArrayList(entry.getKey()), getMerge()));
        // The stream above inverts the location map (address to line) into line to addresses;
        // Lists.newArrayList yields a mutable list, so getMerge can append when several addresses
        // share a line.
        for (JavaByteCodes byteCode : byteCodes) {
            //init the relate address and relate page
            if (listMap.containsKey(byteCode.getLineNumber())) {
                //relate address sort
                List<Long> address = listMap.get(byteCode.getLineNumber());
                // Sorting keeps both the addresses and the pages computed from them in ascending
                // order.
                Collections.sort(address);
                List<Integer> pages = getPages(address);
                byteCode.setRelationAddr(address.stream().map(this::toAddress).collect(Collectors.toList()));
                byteCode.setRelationPage(pages);
            }
        }
    }
    private List<Integer> getPages(List<Long> address) {
        List<Integer> result = new ArrayList<>(address.size());
        // Relies on a non-empty instruction list ordered by address, whose first and last entries
        // bound the range.
        long min = current.getInsnList(0).getAddress();
        long max = current.getInsnList(current.getInsnListCount() - 1).getAddress();
        for (Long val : address) {
            // Addresses outside the instruction range are dropped, so the page list can be shorter
            // than the address list.
            if (val < min || val > max) {
                continue;
            }
            // Instructions are taken as 4 bytes apart: min 4096 and val 4112 give 16 / 4 + 1 = 5,
            // the fifth instruction's page.
            int page = getPage((int) (val - min) / 4 + 1);
            result.add(page);
        }
        return result;
    }
    private BinaryOperator<List<Long>> getMerge() {
        // Appends the second list into the first, which requires the first list to be mutable.
        return (v1, v2) -> {
            v1.addAll(v2);
            return v1;
        };
    }
}
