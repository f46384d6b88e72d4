/*
 * Reads one method's disassembly from an index file and a body file, and fills response builders
 * with it, either whole or one page at a time. A subclass sets indexName and bodyName first.
 * filledDisassemble then deserializes the index map and looks up methodId to get a [position,
 * length] pair in posAndLength. It opens the body file read-only and calls fillDisassemble when
 * param is null, or fillDisassembleByPage otherwise. The paging helpers all read and mutate the
 * shared HotPageParam: page and size pick the slice, addressMap holds hot counts keyed by hex
 * address strings, and currentInsn and sort drive the jump to the previous or next hot
 * instruction. Every address comparison uses the "0x"-prefixed lowercase hex strings produced by
 * toAddress.
 */
package com.huawei.r2d2.be.profiling.parser;

import com.huawei.r2d2.be.hprof.io.BufferedRandomAccessFile;
import com.huawei.r2d2.be.hprof.io.SecureObjectInputStream;
import com.huawei.r2d2.be.server.dto.ResourceCollection;
import com.huawei.r2d2.be.server.dto.ResourceType;
import com.huawei.r2d2.be.server.dto.hotspot.DisassembleInfo;
import com.huawei.r2d2.be.server.dto.hotspot.HotPageParam;
import com.huawei.r2d2.be.server.dto.hotspot.Instruction;
import com.huawei.r2d2.be.server.exception.ErrorCode;
import com.huawei.r2d2.be.server.exception.ResourceNotFoundException;
import com.huawei.r2d2.be.server.exception.ThorException;
import com.huawei.thor.profiler.message.DisMethodInfo;
import com.huawei.thor.profiler.message.InstructionInfo;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.util.CollectionUtils;

/**
 * 方法反汇编result 结果解析基类
 */
@Slf4j
public abstract class AbstractDisassembleParser<T> {
    /**
     * 只读
     */
    protected static final String READ_ONLY = "r";

    /**
     * 分页参数
     */
    protected HotPageParam param;
    /**
     * 文件主目录
     */
    protected String filePath;
    /**
     * 方法ID
     */
    protected String methodId;
    /**
     * 版本号
     */
    protected int version;
    /**
     * 对应的index name
     */
    protected String indexName;
    /**
     * 对应的body name
     */
    protected String bodyName;
    /**
     * 对应的body文件起始位置+长度<br/>
     * 0 是position<br/>
     * 1 是length
     */
    protected long[] posAndLength;
    /**
     * Formats hot percentages with at most two decimals, so 12.3456 becomes "12.35" and 25.0
     * becomes "25".
     */
    private DecimalFormat df = new DecimalFormat("#.##");

    /**
     * indexName and bodyName stay null here; a subclass must assign them before filledDisassemble
     * runs.
     */
    protected AbstractDisassembleParser(String filePath, String methodId, int version, HotPageParam param) {
        this.filePath = filePath;
        this.methodId = methodId;
        this.version = version;
        this.param = param;
    }

    /**
     * 创建不同的解析类
     *
     * @param filePath   根目录文件结构 <br/>
     *                   kernel.index<br/>
     *                   kernel.body<br/>
     * @param methodId   方法ID key
     * @param methodType 方法类型
     * @param version    版本号
     * @param param      分页参数
     * @return 解析类基类
     */
    public static AbstractDisassembleParser<DisassembleInfo> createParser(String filePath, String methodId,
                                                                          int methodType, int version,
                                                                          HotPageParam param) {
        // Types 1 and 2 go to JavaMethodDisassembleParser. Every other value goes to
        // DefaultDisassembleParser, which uses the kernel files for type 3 and the compile files
        // for anything else.
        if (methodType == 1 || methodType == 2) {
            return new JavaMethodDisassembleParser(filePath, methodId, version, param);
        } else {
            return new DefaultDisassembleParser(filePath, methodId, methodType, version, param);
        }
    }

    /**
     * 解析反汇编，kernel/compile，java method/ native method，interpreter 统一接口
     *
     * @return 解析结果，不同类型具体实体类有差别
     */
    public abstract T parse();

    /**
     * 读取反汇编数据并存入Map内存，key：methodId String，value：开始位置，长度
     *
     * @param filePath 反汇编数据的索引数据文件路径
     * @return 返回反汇编数据的Map
     */
    protected <K, V> Map<K, V> getMapFromFile(String filePath) {
        // On an IOException, a ClassNotFoundException or a non-Map object, an immutable empty map
        // is returned, so a caller's get yields null rather than failing.
        Map<K, V> posMap = Collections.emptyMap();
        try (ObjectInputStream ois = SecureObjectInputStream.getInstance(filePath)) {
            Object object = ois.readObject();
            if (object instanceof Map<?, ?>) {
                // The cast is unchecked, so key and value types are not verified here; a mismatch
                // only surfaces as a ClassCastException when an entry is used.
                posMap = (Map<K, V>) object;
            }
        } catch (IOException | ClassNotFoundException e) {
            log.error("fail to read index posMap", e);
        }
        return posMap;
    }

    /**
     * 基础信息抽取
     *
     * @param methodInfo 反汇编静态信息
     * @param version    当前版本
     * @param maxVersion 最新版本
     * @param builder    反汇编基类
     */
    protected void fillBase(DisMethodInfo methodInfo, int version, int maxVersion,
                            DisassembleInfo.DisassembleInfoBuilder<?, ?> builder) {
        // Maps machine instruction addresses to bytecode indexes; an address with no entry gets a
        // null javaByteCodesIndex.
        Map<Long, Long> locationMap = methodInfo.getLocationMapMap();

        List<Instruction> instructionList = new ArrayList<>(methodInfo.getInsnListCount());
        for (int i = 0; i < methodInfo.getInsnListCount(); i++) {
            InstructionInfo info = methodInfo.getInsnList(i);
            // A null addressMap and a null select mean the instruction gets no hot text and no
            // highlight in the full, unpaged list.
            Instruction build = transferInsn(info, null, 0, null)
                    .javaByteCodesIndex(locationMap.get(info.getAddress()))
                    .build();
            instructionList.add(build);
        }

        // Builds the selectable versions 1..maxVersion, so maxVersion 3 gives [1, 2, 3] and
        // maxVersion 0 gives an empty list.
        List<Integer> versionList = new ArrayList<>(maxVersion);
        for (int i = 1; i <= maxVersion; i++) {
            versionList.add(i);
        }
        builder.className(methodInfo.getClassName())
                .methodId(methodInfo.getMethodId())
                .methodName(methodInfo.getMethodName())
                .methodSignature(methodInfo.getMethodSignature())
                .source(methodInfo.getSourceValue())
                .instructionList(instructionList)
                .currentVersion(version)
                .versionList(versionList);
    }

    /**
     * 基础信息抽取，不含指令列表
     *
     * @param methodInfo 反汇编静态信息
     * @param version    当前版本
     * @param maxVersion 最新版本
     * @param builder    反汇编基类
     */
    protected void fillBaseInfo(DisMethodInfo methodInfo, int version, int maxVersion,
                                DisassembleInfo.DisassembleInfoBuilder<?, ?> builder) {
        // Same header fields as fillBase, but instructionList is left unset; the paged callers
        // supply instructions as page members through fillBaseByPage instead.
        List<Integer> versionList = new ArrayList<>(maxVersion);
        for (int i = 1; i <= maxVersion; i++) {
            versionList.add(i);
        }
        builder.className(methodInfo.getClassName())
                .methodId(methodInfo.getMethodId())
                .methodName(methodInfo.getMethodName())
                .methodSignature(methodInfo.getMethodSignature())
                .source(methodInfo.getSourceValue())
                .currentVersion(version)
                .versionList(versionList);
    }

    /**
     * 基础信息抽取，高亮，Hot % 分页
     *
     * @param instructionInfos 所有反汇编明细
     * @param locationMap      byte code索引
     * @param select           选中高亮
     * @param builder          分页输出
     */
    protected void fillBaseByPage(List<InstructionInfo> instructionInfos, Map<Long, Long> locationMap, String select,
                                  ResourceCollection.ResourceCollectionBuilder<Instruction, ?, ?> builder) {
        // 从第几个开始
        int start = (param.getPage() - 1) * param.getSize();
        // 从第几个结束
        int max = start + param.getSize();
        // Example: page 3 with size 20 gives start 40 and max 60. With 45 instructions, max is
        // clipped to 45 and the page holds 5 entries.
        int totalInsn = instructionInfos.size();
        if (totalInsn > start) {
            max = Math.min(totalInsn, max);
            // 用来判断HOT在不在范围内
            String minAddr = getMinAddr(instructionInfos);
            String maxAddr = getMaxAddr(instructionInfos);
            // 计算所有总和，用于计算HOT%
            int totalSum = calcTotal(minAddr, maxAddr);
            // 计算所有指令的关联指令
            Map<Long, Map<String, Integer>> obtainOperand = obtainOperand(instructionInfos);
            // 构建返回结果
            List<Instruction> instructionList = new ArrayList<>(param.getSize());
            for (int i = start; i < max; i++) {
                InstructionInfo info = instructionInfos.get(i);
                // Each entry gets hot text from the request's addressMap, is highlighted when its
                // address equals select, and carries the operand targets found for its address
                // (null when there are none).
                Instruction build = transferInsn(info, param.getAddressMap(), totalSum, select)
                        .javaByteCodesIndex(locationMap.get(info.getAddress()))
                        .relation(obtainOperand.get(info.getAddress()))
                        .build();
                instructionList.add(build);
            }
            int totalPage = getPage(totalInsn);
            builder.page(param.getPage())
                    .size(param.getSize())
                    .totalElements(totalInsn)
                    .totalPages(totalPage)
                    .members(instructionList);
        } else {
            // 超出范围时回到第一页
            param.setPage(1);
            // A page past the end resets the shared param to page 1 with size 20 and rebuilds, so
            // the caller sees the corrected page and size.
            param.setSize(20);
            fillBaseByPage(instructionInfos, locationMap, select, builder);
        }
    }

    /**
     * 分析指令中可能存在的地址，以及该地址出现的位置（页码）
     *
     * @param instructionInfos 指令集
     * @return 地址列表
     */
    private Map<Long, Map<String, Integer>> obtainOperand(List<InstructionInfo> instructionInfos) {
        if (CollectionUtils.isEmpty(instructionInfos)) {
            return Collections.emptyMap();
        }
        Map<Long, Map<String, Integer>> ret = new HashMap<>();
        Map<String, Integer> addressPage = new HashMap<>(instructionInfos.size());
        // Assigns each address its page using the current size: with size 20, indexes 0 to 19 are
        // page 1 and 20 to 39 are page 2.
        int page = 1;
        for (int i = 0; i < instructionInfos.size(); i++) {
            if (i != 0 && i % param.getSize() == 0) {
                ++page;
            }
            addressPage.put(toAddress(instructionInfos.get(i).getAddress()), page);
        }
        // Operand literals are cut to the length of the first instruction's address string, e.g.
        // 10 characters for "0xffff8000".
        int addressLength = toAddress(instructionInfos.get(0).getAddress()).length();
        for (InstructionInfo info : instructionInfos) {
            Set<String> addrs = obtainPossiblyAddr(info.getOpStr(), addressLength);
            // Keeps only candidates that equal a real instruction address. The result maps an
            // instruction address to {target address: page}; instructions with no match are left
            // out.
            Map<String, Integer> currentMap = addrs.stream()
                    .filter(addr -> addressPage.get(addr) != null)
                    .collect(Collectors.toMap(Function.identity(), addressPage::get));
            if (currentMap.isEmpty()) {
                continue;
            }
            ret.put(info.getAddress(), currentMap);
        }
        return ret;
    }

    /**
     * 关联指令中可能存在的地址<p>
     * 以0x开头，长度取第一条指令地址的长度
     *
     * @param operand 指令
     * @param length  指令中存在地址的长度
     * @return 地址集合
     */
    private Set<String> obtainPossiblyAddr(String operand, int length) {
        // Scans for each "0x" and takes a fixed-length substring, clipped at the end of the
        // operand. For "x0, 0x4010" with length 6 this yields "0x4010". Literals of a different
        // length produce substrings that fail the later lookup.
        Set<String> result = new HashSet<>(2);
        int start = 0;
        int end = operand.length();
        while (start < end) {
            int index = operand.indexOf("0x", start);
            if (index < 0) {
                break;
            }
            int endIndex = Math.min(index + length, end);
            result.add(operand.substring(index, endIndex));
            // Scanning resumes after the extracted text, so one literal is never read twice.
            start = endIndex;
        }
        return result;
    }

    /**
     * 根据指令位置，算出当前指令位置所在的页面
     *
     * @param records 指令数量
     * @return 页码
     */
    protected int getPage(int records) {
        // Ceiling division: with size 20, 45 records give 3 pages, 40 give 2 and 0 give 0. Callers
        // pass index + 1 to get the page that holds a given index.
        return records % param.getSize() == 0 ? records / param.getSize() : records / param.getSize() + 1;
    }

    /**
     * dto转换
     *
     * @param info       指令反汇编输出
     * @param addressMap hot%统计结果
     * @param totalSum   总和
     * @param selectAddr 高亮指令地址
     * @return 指令反汇编接口类
     */
    protected Instruction.InstructionBuilder transferInsn(InstructionInfo info, Map<String, Integer> addressMap,
                                                          int totalSum, String selectAddr) {
        Instruction.InstructionBuilder builder = Instruction.builder();
        String address = toAddress(info.getAddress());
        // Hot text is added only for addresses present in the hot map; the others keep a null hot.
        if (addressMap != null && addressMap.containsKey(address)) {
            Integer value = addressMap.get(address);
            // Example: count 30 with totalSum 120 gives 25.0, shown as "30 (25%)".
            double result = (double) value / totalSum * 100.0;
            String desc = value + " (" + df.format(result) + "%)";
            builder.hot(desc);
        }
        // A null selectAddr never matches, because the address string is never null.
        if (Objects.equals(address, selectAddr)) {
            builder.isSelect(true);
        }
        return builder.address(address)
                .mnemonic(info.getMnemonic())
                .opStr(info.getOpStr())
                .comments(info.getCommentsList());
    }

    /**
     * 计算Hot 的总数
     *
     * @param min 最小起始地址
     * @param max 最大结束地址
     * @return 地址范围内hot值之和
     */
    protected int calcTotal(String min, String max) {
        if (param.getAddressMap() == null) {
            return 0;
        }
        int result = 0;
        for (Map.Entry<String, Integer> entry : param.getAddressMap().entrySet()) {
            // Keys are compared as strings; those within [min, max], bounds included, are counted.
            if (entry.getKey().compareTo(min) >= 0 && entry.getKey().compareTo(max) <= 0) {
                result += entry.getValue();
            }
        }
        return result;
    }

    /**
     * 获取下一条有热度指令
     *
     * @param minAddr 最小起始地址
     * @param maxAddr 最大结束地址
     * @return 最近的有热度指令
     */
    protected String getNextInsn(String minAddr, String maxAddr) {
        // The caller must ensure addressMap is non-null, as validateAddressMap does. The method
        // returns the smallest hot address in [minAddr, maxAddr] that is strictly after current,
        // or the smallest in range when current is null or out of range, or null when none
        // qualifies.
        Map<String, Integer> addressMap = param.getAddressMap();
        String current = param.getCurrentInsn();
        boolean shouldCheckNext = needCheckNext(minAddr, maxAddr, current);
        String next = null;
        for (String insn : addressMap.keySet()) {
            if ((!shouldCheckNext || insn.compareTo(current) > 0) && insn.compareTo(minAddr) >= 0
                    && insn.compareTo(maxAddr) <= 0) {
                if (next == null) {
                    next = insn;
                } else if (next.compareTo(insn) > 0) {
                    next = insn;
                }
            }
        }
        return next;
    }

    /**
     * True only when current is non-null and lies within [minAddr, maxAddr] in string order; only
     * then is the search limited to one side of current.
     */
    private boolean needCheckNext(String minAddr, String maxAddr, String current) {
        boolean isCheckNext = true;
        if (current == null || current.compareTo(minAddr) < 0
                || current.compareTo(maxAddr) > 0) {
            isCheckNext = false;
        }
        return isCheckNext;
    }

    /**
     * 获取上一条有热度指令
     *
     * @param minAddr 最小起始地址
     * @param maxAddr 最大结束地址
     * @return 最近的有热度指令
     */
    protected String getPrevInsn(String minAddr, String maxAddr) {
        // Mirror of getNextInsn: returns the largest hot address in range that is strictly before
        // current, or the largest in range when current is unset or out of range, and null if
        // there is none.
        Map<String, Integer> addressMap = param.getAddressMap();
        String current = param.getCurrentInsn();
        boolean isCheckNext = needCheckNext(minAddr, maxAddr, current);
        String prev = null;
        for (String insn : addressMap.keySet()) {
            if ((!isCheckNext || insn.compareTo(current) < 0) && insn.compareTo(minAddr) >= 0
                    && insn.compareTo(maxAddr) <= 0) {
                if (prev == null) {
                    prev = insn;
                } else if (prev.compareTo(insn) < 0) {
                    prev = insn;
                }
            }
        }
        return prev;
    }

    /**
     * 获得最小的指令地址
     *
     * @param infos 明细
     * @return 最小地址
     */
    protected String getMinAddr(List<InstructionInfo> infos) {
        // Relies on the list being non-empty and ordered by address.
        return toAddress(infos.get(0).getAddress());
    }

    /**
     * 获得最大的指令地址
     *
     * @param infos 明细
     * @return 最大地址
     */
    protected String getMaxAddr(List<InstructionInfo> infos) {
        return toAddress(infos.get(infos.size() - 1).getAddress());
    }

    /**
     * 反汇编指令二分法查找
     *
     * @param infos  The Instruction List
     * @param select The address to be selected
     * @return The index of the selected instruction
     */
    protected int searchIndex(List<InstructionInfo> infos, String select) {
        // Binary search over the list by address string order, probing first at the middle.
        // Example with five addresses and the target at index 3: probe 2 is too small so min
        // becomes 3, probe 4 is too large so max becomes 4, then probe 3 matches.
        int min = 0;
        int max = infos.size();
        int found = infos.size() / 2;
        String address = toAddress(infos.get(found).getAddress());
        for (int ret = address.compareTo(select); ret != 0; ret = address.compareTo(select)) {
            if (ret > 0) {
                max = found;
            } else {
                min = found + 1;
            }
            if (max <= min) {
                // The range has collapsed without a match, so the target is reported as not found
                // along with the current instruction.
                throw new ResourceNotFoundException(ResourceType.CLOCK_PERIOD, param.getCurrentInsn());
            }
            found = (max + min) / 2;
            address = toAddress(infos.get(found).getAddress());
        }
        return found;
    }

    /**
     * 从指定路径读取指定热点方法的反汇编数据
     */
    protected void filledDisassemble() {
        // The index maps each methodId to its [position, length] slice of the body file.
        Map<String, long[]> posMap = getMapFromFile(indexName);
        posAndLength = posMap.get(methodId);
        // A missing or short entry returns without touching the builder, so the result holds only
        // what the subclass set beforehand.
        if (posAndLength == null || posAndLength.length < 2) {
            return;
        }
        // The body file is closed when the fill ends. An IOException is only logged, so the
        // builder keeps whatever it had reached.
        try (BufferedRandomAccessFile raf = new BufferedRandomAccessFile(new RandomAccessFile(bodyName, READ_ONLY))) {
            // 区分是否分页
            if (param == null) {
                // The base fillDisassemble does nothing, so without paging a subclass must
                // override it to produce any instructions.
                fillDisassemble(raf);
            } else {
                fillDisassembleByPage(raf);
            }
        } catch (IOException e) {
            log.error("not found body file", e);
        }
    }

    /**
     * 地址转换 long 2 HEX
     *
     * @param val long 的指令地址
     * @return 0x + address
     */
    protected String toAddress(long val) {
        // Lowercase hex without padding: 4096 becomes "0x1000". Negative values give 16 hex
        // digits, as with Long.toHexString.
        return "0x" + Long.toHexString(val);
    }

    /**
     * 分页读取方法反汇编
     *
     * @param raf body文件
     * @throws IOException 文件读取过程中，会有异常抛出
     */
    protected abstract void fillDisassembleByPage(BufferedRandomAccessFile raf) throws IOException;

    /**
     * 整体读取方法反汇编，默认不做处理
     *
     * @param raf body文件
     * @throws IOException 文件读取过程中，会有异常抛出
     */
    protected void fillDisassemble(BufferedRandomAccessFile raf) throws IOException {

    }

    /**
     * 验证是否有下一页/上一页
     */
    protected void validateAddressMap() {
        // Jumping to the previous or next hot instruction needs a non-empty hot map; otherwise
        // this responds 404 with the PREV code for "asc" and the NEXT code for any other sort.
        if (param.getAddressMap() != null && !param.getAddressMap().isEmpty()) {
            return;
        }
        if (Objects.equals(param.getSort(), "asc")) {
            throw new ThorException(HttpStatus.NOT_FOUND, ErrorCode.HOTSPOT_DISASSEMBLE_QUERY_PREV);
        } else {
            throw new ThorException(HttpStatus.NOT_FOUND, ErrorCode.HOTSPOT_DISASSEMBLE_QUERY_NEXT);
        }
    }

    /**
     * 当前指令为空时，取当前页的第一条（升序）或最后一条（降序）指令
     */
    protected void initCurrentInsn(List<InstructionInfo> infos, boolean isAsc) {
        // Example with page 2 and size 20: ascending picks index 20, the first entry on the page,
        // and descending picks index 39, the last. If that index is past the list end, currentInsn
        // stays null and the search covers the whole range.
        if (param.getCurrentInsn() == null) {
            int index = isAsc ? param.getSize() * (param.getPage() - 1)
                    : param.getSize() * param.getPage() - 1;
            if (index < infos.size()) {
                param.setCurrentInsn(toAddress(infos.get(index).getAddress()));
            }
        }
    }
}
