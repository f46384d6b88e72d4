/*
 * Enumerates five guardian running states, from CREATED through DESTROYED.
 */
package com.huawei.r2d2.be.server.entity;

public enum GuardianRunningState {

    CREATED, DEPLOYED, CONNECTED, DISCONNECTED, DESTROYED


}
