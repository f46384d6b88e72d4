/*
 * Mutable holder for the sys, user and real times, a linearity value, an uptime and a pause phase
 * label of one pause, serializable through BaseEntity; the explicit setters take the place of the
 * ones Lombok's @Data would generate.
 */
package com.huawei.r2d2.be.gc.entity;

import com.huawei.r2d2.be.gc.entity.base.BaseEntity;

import java.io.Serial;

import lombok.Data;
import lombok.Getter;

/**
 * Linearity Detail
 */
@Data
public class LinearityInfo implements BaseEntity {
    @Serial
    private static final long serialVersionUID = 1789353042316323679L;

    @Getter
    private double sys;

    @Getter
    private double user;

    @Getter
    private double real;

    /**
     * Stored exactly as given; nothing in this class derives it from sys, user or real.
     */
    @Getter
    private double linearity;

    @Getter
    private double uptime;

    @Getter
    private String pausePhase;

    public void setSys(double sys) {
        this.sys = sys;
    }

    public void setUser(double user) {
        this.user = user;
    }

    public void setReal(double real) {
        this.real = real;
    }

    public void setLinearity(double linearity) {
        this.linearity = linearity;
    }

    public void setUptime(double uptime) {
        this.uptime = uptime;
    }

    public void setPausePhase(String pausePhase) {
        this.pausePhase = pausePhase;
    }
}
