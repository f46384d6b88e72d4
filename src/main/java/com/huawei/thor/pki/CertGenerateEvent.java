/*
 * A Spring application event that carries nothing beyond its source object.
 */
package com.huawei.thor.pki;

import org.springframework.context.ApplicationEvent;

public class CertGenerateEvent extends ApplicationEvent
{
    public CertGenerateEvent(Object source)
    {
        super(source);
    }
}
