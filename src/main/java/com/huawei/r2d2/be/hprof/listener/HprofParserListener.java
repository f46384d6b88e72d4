/*
 * Carries a cancel flag shared between the thread running a parse and whoever may stop it. stop
 * sets the volatile flag, and the parser polls it through isCanceled at checkpoints, which turns a
 * set flag into an OperationCancelException.
 */
package com.huawei.r2d2.be.hprof.listener;

import com.huawei.r2d2.be.hprof.exception.OperationCancelException;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * HprofParser内部相关的流程监控类.
 *
 */
@AllArgsConstructor
@Getter
public class HprofParserListener {

    /**
     * 是否中断.
     * volatile为了保证多线程访问时变量的一致性
     */
    private volatile boolean isStopping;

    /**
     * A new listener starts in the not-stopped state.
     */
    public static HprofParserListener getInstance() {
        return new HprofParserListener(false);
    }

    /**
     * Throws rather than returning a value, so a cancel unwinds the parse from whatever depth it
     * is polled at.
     */
    public static void isCanceled(HprofParserListener listener) {
        if (listener.isStopping()) {
            throw new OperationCancelException();
        }
    }

    /**
     * 调用此方法，中断流程.
     */
    public void stop() {
        this.isStopping = true;
    }
}
