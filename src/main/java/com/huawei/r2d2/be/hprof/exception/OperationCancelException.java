/*
 * Unchecked exception thrown when a parse is cancelled through HprofParserListener's stop flag.
 */
package com.huawei.r2d2.be.hprof.exception;

/**
 * 解析被取消时抛出的异常.
 *
 */
public class OperationCancelException extends RuntimeException {

    private static final long serialVersionUID = -1991375622087108801L;

}
