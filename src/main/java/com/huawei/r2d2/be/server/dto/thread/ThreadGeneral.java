/*
 * Holds four thread-state counts; as primitive ints they default to zero when left unset, never
 * null.
 */
package com.huawei.r2d2.be.server.dto.thread;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ThreadGeneral {

    private int runnable;

    private int waiting;

    private int timedWaiting;

    private int blocked;
}
