/*
 * Pairs a server log file name with its size, which is held as a string, not a number.
 */
package com.huawei.r2d2.be.server.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ServerLog {
    private String fileName;
    private String fileSize;
}
