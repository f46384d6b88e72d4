/*
 * Validates file names against a regular expression and pre-checks uploads. uploadFileCheck
 * applies three checks in order, throwing ThorException with BAD_REQUEST on the first failure. The
 * checks are the name pattern, the remaining workspace quota from DiscUsageReader, and free space
 * on the destination partition.
 */
package com.huawei.r2d2.be.server.service;

import com.huawei.r2d2.be.server.entity.DiscUsage;
import com.huawei.r2d2.be.server.exception.ErrorCode;
import com.huawei.r2d2.be.server.exception.ThorException;
import com.huawei.r2d2.be.server.monitor.DiscUsageReader;
import com.huawei.thor.profiler.util.Strings;

import java.io.File;
import java.util.Locale;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Slf4j
@Service
public class FileServiceImpl implements FileService {
    @Autowired
    private DiscUsageReader discUsageReader;

    /**
     * 文件名校验
     *
     * @param fileName 文件名称
     * @param regex 正则表达式，如果为空，则使用默认的校验条件
     * @return 是否通过校验
     */
    @Override
    public boolean isValidFileName(String fileName, String regex) {
        String reg = regex;
        // A null or empty regex falls back to REGEX_VALID_LOG.
        if (Strings.isEmpty(regex)) {
            reg = REGEX_VALID_LOG;
        }

        // Null names and names over 255 characters are rejected before matching. String.matches
        // requires the whole name to fit the pattern.
        if (fileName == null || fileName.length() > 255) {
            return false;
        }
        return fileName.matches(reg);
    }

    /**
     * 上传文件校验
     *
     * @param file     要上传的文件
     * @param destPath 目标路径
     */
    @Override
    public void uploadFileCheck(MultipartFile file, String destPath) {
        // 检查文件名是否合法
        log.info("start pre check when upload recording.");
        // Requires a letter or digit first, then 5 to 127 characters from word characters, dot,
        // plus, minus, parentheses and whitespace. The total length is 6 to 128: "a.jfr" (5
        // characters) fails, while "rec01.jfr" passes.
        String regex = "^[a-zA-Z0-9][\\w\\.\\+\\-\\(\\)\\s]{5,127}$";
        if (!isValidFileName(file.getOriginalFilename(), regex)) {
            log.error("recording name invalid.");
            throw new ThorException(HttpStatus.BAD_REQUEST, ErrorCode.NAME_INVALID);
        }

        // 检查大小是否超过工作空间配额
        DiscUsage discUsage = discUsageReader.read();
        // Remaining quota in megabytes, converted to bytes. With 1024 needed and 1000 used, 24 MiB
        // remains (25165824 bytes), and any larger file is refused. The L suffix keeps the
        // conversion in long arithmetic.
        if (file.getSize() > (discUsage.getSoftNeededInMegabyte() - discUsage.getSoftUsedInMegabyte()) * 1024L * 1024L) {
            log
                    .error("file service upload storage space not enough when upload the recording.");
            // Converts the megabytes used to gigabytes with one decimal, for example 1536 becomes
            // "1.5". Locale.ROOT keeps the decimal point regardless of server locale.
            String used = String.format(Locale.ROOT, "%.1f", discUsage.getSoftUsedInMegabyte() / 1024.0);
            throw new ThorException(HttpStatus.BAD_REQUEST, ErrorCode.WORKING_SPACE_INSUFFICIENT_ERROR, used);
        }

        // 检查文件所在分区空间是否足够
        File path = new File(destPath);
        // Compares the file size with the usable bytes of the partition that holds destPath.
        if (path.getUsableSpace() < file.getSize()) {
            log.error("disk space not enough when upload recording.");
            throw new ThorException(HttpStatus.BAD_REQUEST, ErrorCode.DISK_SPACE_NOT_ENOUGH);
        }
    }
}
