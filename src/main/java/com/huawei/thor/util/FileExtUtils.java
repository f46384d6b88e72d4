/*
 * Provides static helpers for a file-backed server: storing uploaded files, creating directories
 * or files with restricted access, deleting and copying directory trees, and streaming one file or
 * a numbered set of files into an HTTP response. Methods that build paths check them with
 * FileUtils.validatePath before touching disk, and newly created entries are handed to
 * RestrictedFileUtils. createDirOrFile depends on findFirstNoExistPath, and deleteFiles depends on
 * deleteFile. Most I/O failures are logged rather than thrown; the exceptions are uploadFile and
 * the not-found checks in the download methods.
 */
package com.huawei.thor.util;

import com.huawei.r2d2.be.jfr.util.SystemUtil;
import com.huawei.r2d2.be.server.dto.ResourceType;
import com.huawei.r2d2.be.server.exception.BadRequestException;
import com.huawei.r2d2.be.server.exception.ErrorCode;
import com.huawei.r2d2.be.server.exception.ThorException;
import com.huawei.r2d2.be.server.util.Translator;
import com.huawei.thor.profiler.util.FileUtils;
import com.huawei.thor.profiler.util.Strings;

import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.web.multipart.MultipartFile;

/**
 * 文件处理
 */
@Slf4j
public class FileExtUtils {
    /**
     * 上传文件
     */
    public static String uploadFile(MultipartFile multipartFile, String fileName, String path) {
        // The directory and the joined file path are each validated, because fileName could add
        // segments that the directory check alone would not cover.
        FileUtils.validatePath(path);
        File thorRecordSaveDir = new File(path);
        if (!thorRecordSaveDir.exists()) {
            // The return value is ignored; if creation failed, transferTo below raises an
            // IOException, which becomes a BadRequestException.
            createDirOrFile(path, true);
        }
        try {
            String filePath = path + File.separator + fileName;
            FileUtils.validatePath(filePath);
            File file = new File(filePath);
            multipartFile.transferTo(file);
            // Access is restricted only after the content is written.
            RestrictedFileUtils.restrictReadWriteFileAccess(filePath);
            return filePath;
        } catch (IOException e) {
            log.error("failed to upload recording. stack trace : ", e);
            throw new BadRequestException(Translator.toLocale("save.file.error"));
        }
    }

    /**
     * Walks up from path until an existing ancestor is found and returns the topmost missing one.
     * For example, if only /a exists, "/a/b/c" gives "/a/b". Returns null when path itself exists.
     */
    public static String findFirstNoExistPath(String path) {
        File file = new File(path);
        String tempPath = null;
        while (!file.exists()) {
            tempPath = file.getPath();
            file = file.getParentFile();
        }
        return tempPath;
    }

    /**
     * 创建文件夹或文件, 递归创建父目录
     *
     * @param fileOrDirName 绝对路径，文件夹或文件路径
     * @param isDir         是文件夹或文件
     */
    public static boolean createDirOrFile(String fileOrDirName, boolean isDir) {
        FileUtils.validatePath(fileOrDirName);
        // This must be computed before anything is created, because afterwards every level exists
        // and the topmost newly created directory could no longer be identified.
        String firstNoExistParentPath = findFirstNoExistPath(fileOrDirName);
        File file = new File(fileOrDirName);
        if (file.exists()) {
            return true;
        }

        if (isDir) {
            boolean isMkdirs = file.mkdirs();
            // When intermediate directories were created, restriction starts at the highest new
            // one so that they are covered too. Otherwise only the target itself is restricted.
            if (Strings.isNotEmpty(firstNoExistParentPath)) {
                RestrictedFileUtils.restrictReadWriteFileIncludeSelf(firstNoExistParentPath);
            } else {
                RestrictedFileUtils.restrictReadWriteFileAccess(fileOrDirName);
            }
            // This reports the mkdirs result even though permissions were applied regardless.
            return isMkdirs;
        }

        try {
            // 如果是文件，先创建父文件路径，再创建文件
            File parentFile = file.getParentFile();
            if (!parentFile.exists()) {
                // A failed mkdirs is only logged; createNewFile below then throws, and the method
                // returns false.
                if (!parentFile.mkdirs()) {
                    log.warn("create file {} failed!", fileOrDirName);
                }
            }
            // The boolean result is ignored, so an existing file at this point still counts as
            // success.
            file.createNewFile();
            if (Strings.isNotEmpty(firstNoExistParentPath)) {
                RestrictedFileUtils.restrictReadWriteFileIncludeSelf(firstNoExistParentPath);
            } else {
                RestrictedFileUtils.restrictReadWriteFileAccess(fileOrDirName);
            }
            return true;
        } catch (IOException e) {
            log.error("create file in disk occur a error", e);
        }
        return false;
    }

    /**
     * 判断文件是否存在
     *
     * @param filePath 文件路径
     * @return 文件是否存在的标志
     **/
    public static boolean exists(String filePath) {
        File file = new File(filePath);
        return file.exists();
    }

    /**
     * 查询给定路径下的所有文件夹路径
     *
     * @param pathname 路径
     * @return 文件夹集合
     */
    public static List<File> findSubDir(String pathname) {
        File file = new File(pathname);
        if (!file.exists() || file.isFile()) {
            return Collections.emptyList();
        }
        // listFiles returns null on I/O error; that case and an empty directory both give an
        // immutable empty list.
        File[] files = file.listFiles();
        if (files == null || files.length == 0) {
            return Collections.emptyList();
        }
        List<File> result = new ArrayList<>();
        for (File subFile : files) {
            if (subFile.isDirectory()) {
                result.add(subFile);
            }
        }
        return result;
    }

    /**
     * 删除文件
     *
     * @param path       要删除的文件路径，可包含目录
     * @param canonicalPath 路径前缀，只能删除该路径下的文件
     * @return true删除成功，false删除失败
     */
    public static boolean deleteFiles(String path, String canonicalPath) {
        if (path == null || canonicalPath == null) {
            return false;
        }
        try {
            // Comparing canonical paths resolves ".." and symbolic links, so "/base/../etc" is
            // rejected for prefix "/base". Path.startsWith matches whole name elements, so
            // "/base2" is not under "/base".
            if (!new File(path).getCanonicalFile().toPath().startsWith(new File(canonicalPath).getCanonicalFile().toPath())) {
                return false;
            }
            File file = new File(path);
            if (file.exists()) {
                if (deleteFile(file)) {
                    return true;
                }
                log.warn("Failed to delete files. path : {}", file.getPath());
                return false;
            }
        } catch (IOException e) {
            log.error("Delete file in disk occur a error.", e);
            return false;
        }
        // A path that is inside the prefix but does not exist counts as already deleted.
        return true;
    }

    /**
     * 递归删除文件或文件夹
     *
     * @param file 文件（可以是目录）
     * @return true删除成功，false删除失败
     */
    public static boolean deleteFile(final File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            // anyMatch stops at the first child that fails to delete, so later siblings are left
            // in place and the directory itself is not deleted.
            if (files != null && Arrays.stream(files).anyMatch(item -> !deleteFile(item))) {
                return false;
            }
        }
        return file.delete();
    }

    /**
     * 下载文件
     *
     * @param path     文件所在目录
     * @param fileName 文件名
     * @param response 返回内容
     */
    public static void downloadFile(String path, String fileName, HttpServletResponse response) {
        FileUtils.validatePath(path + File.separator+fileName);
        File file = new File(path + File.separator + fileName);
        if (!file.exists()) {
            throw new ThorException(HttpStatus.NOT_FOUND, ErrorCode.RESOURCE_NOT_FOUND, ResourceType.FILE,
                    file.getName());
        }
        // The buffer is a fixed 1,024,000 bytes and is reused for every read.
        byte[] buffer = new byte[1024 * 1000];
        try (OutputStream os = response.getOutputStream();
                BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file))) {
            // read returns the number of bytes filled; only that many are written, so the last
            // partial chunk is not padded.
            int index = bis.read(buffer);
            while (index != -1) {
                os.write(buffer, 0, index);
                index = bis.read(buffer);
            }
        } catch (IOException e) {
            // Errors are only logged, so the client may receive a truncated body with no error
            // status.
            log.error("download file failed", e);
        }
    }

    /**
     * 下载某个目录下的所有文件
     *
     * @param path 文件所在目录
     * @param response 返回内容
     */
    public static void downloadFiles(String path, HttpServletResponse response) {
        File fileDir = new File(path);
        if (!fileDir.isDirectory()) {
            throw new ThorException(HttpStatus.NOT_FOUND, ErrorCode.RESOURCE_NOT_FOUND, ResourceType.FILE,
                    fileDir.getName());
        }
        //文件路径是序号-开头的，排序后合并
        File[] files = fileDir.listFiles();
        // Names must start with an integer followed by "-". The sort is numeric, so "2-x" comes
        // before "10-x", unlike string order. A name without such a prefix makes parseInt throw
        // NumberFormatException.
        Arrays.sort(files, Comparator.comparing(item -> Integer.parseInt(item.getName().split("-")[0])));
        try (OutputStream os = response.getOutputStream()) {
            // The chunks are concatenated into one stream in sorted order with no separators.
            writeDownloadFiles(os, files);
        } catch (IOException e) {
            log.error("download file failed", e);
        }
    }

    private static void writeDownloadFiles(OutputStream os, File[] files) {
        byte[] buffer = new byte[1024 * 1000];
        for (File file: files) {
            // Each file has its own try block, so a failure in one is logged and the loop
            // continues with the next; the output then lacks that file's remaining bytes.
            try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file))) {
                int index = bis.read(buffer);
                while (index != -1) {
                    os.write(buffer, 0, index);
                    index = bis.read(buffer);
                }
            } catch (IOException e) {
                log.error("download file failed", e);
            }
        }
    }

    /**
     * 将文件内容写入到文件
     *
     * @param content  文件内容
     * @param path     存放文件的文件绝对路径
     * @return 文件生成并设置权限是否成功（true/false)，Windows 下返回 false
     */
    public static boolean writeToFile(String content, String path) {
        File file = new File(path);
        // Parents are created only when missing; a failed mkdirs is just logged, and the
        // FileWriter below then fails and returns false.
        if (!file.exists() && !file.getParentFile().exists()) {
            if (!file.getParentFile().mkdirs()) {
                log.warn("create parent file of {} failed!", path);
            }
        }

        // 将文件内容写入到文件中
        try (FileWriter writer = new FileWriter(path, Charset.defaultCharset())) {
            writer.write(content);
            writer.flush();

            if (SystemUtil.isWindows()) {
                // On Windows, content is written but permissions are not set, so false here does
                // not mean the write failed.
                return false;
            }
            // The permission string gives the owner read, write and execute and gives nobody else
            // any access.
            RestrictedFileUtils.setFilePermissions(file, "rwx------");
        } catch (IOException ex) {
            log.error("write file in disk occur a error. ex :", ex);
            return false;
        }
        return true;
    }

    /**
     * 读取文件内容到字符串
     *
     * @param path 文件绝对路径
     * @return 文件内容的字符串
     */
    public static String readString(String path) {
        try {
            // Files.readString decodes as UTF-8 and throws on malformed input, which is caught
            // below.
            return Files.readString(Paths.get(path));
        } catch (IOException e) {
            log.error("failed to read file {}. e.getMessage : {}", path, e.getMessage());
        }
        // The empty string returned after a failure is indistinguishable from an empty file.
        return "";
    }

    /**
     * 将路径中最后一个 data 目录及其之前的部分替换为配置目录
     *
     * @param path          文件路径
     * @param realDataPath  配置的数据目录
     * @return 文件的路径
     */
    public static String replacePath(String path, String realDataPath) {
        // This matches the last occurrence of "data" anywhere, including inside a longer name.
        int index = path.lastIndexOf("data");
        if (index > 0) {
            // The +5 skips "data" and the one character after it. For example, "/opt/data/x.jfr"
            // with "/srv/" gives "/srv/x.jfr". A match at index 0 leaves the path unchanged.
            return realDataPath + path.substring(index + 5);
        }
        return path;
    }

    /**
     * 递归拷贝源目录下的所有文件到目标目录
     *
     * @param sourcePath 源目录
     * @param destPath 目标目录
     */
    public static void copyDirectory(String sourcePath, String destPath) {
        File sourceFile = new File(sourcePath);
        File targetFile = new File(destPath);
        if (!sourceFile.exists()) {
            log.error("the source path {} doesn't exist.", sourcePath);
            return;
        }
        if (!targetFile.exists()) {
            targetFile.mkdirs();
        }

        File[] files = sourceFile.listFiles();
        for (File file : files) {
            if (file.isFile()) {
                Path source = Paths.get(file.getPath());
                String targetPath = destPath + File.separator + file.getName();
                Path target = Paths.get(targetPath);
                // Symbolic links at either end are skipped, so a link is never followed or
                // overwritten.
                if (Files.isSymbolicLink(source) || Files.isSymbolicLink(target)) {
                    log.error("copy {} to {} failed. {} or {} is symbolic link.", source, targetPath,
                            source, targetPath);
                    continue;
                }
                try {
                    // No copy options are passed, so an existing target raises
                    // FileAlreadyExistsException; this is logged and the file is skipped.
                    Files.copy(source, target);
                } catch (IOException e) {
                    log.error("copy {} to {} failed. the stack trace is : {}", source, target, e);
                }
            } else {
                // 递归处理
                String subSourceDir = sourcePath + File.separator + file.getName();
                String subTargetDir = destPath + File.separator + file.getName();
                // Every entry that is not a regular file is treated as a subdirectory and copied
                // recursively.
                copyDirectory(subSourceDir, subTargetDir);
            }
        }
    }
}
