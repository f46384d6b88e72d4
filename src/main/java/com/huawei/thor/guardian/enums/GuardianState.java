/*
 * Plain enumeration of session states; it carries no data or behavior.
 */
package com.huawei.thor.guardian.enums;

/**
 * State of a guardian session as seen by the server.
 */
public enum GuardianState {
    CONNECTED,
    DISCONNECTED,
    TERMINATED,
    UNDEPLOYED,
    ERROR
}
