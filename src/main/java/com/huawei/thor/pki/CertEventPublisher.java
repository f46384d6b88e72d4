/*
 * A Spring component that hands each CertGenerateEvent to the application context. The context
 * then delivers the event to whatever listeners it has registered for that type.
 */
package com.huawei.thor.pki;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * the publisher of CertGenerateEvent
 */
@Component
public class CertEventPublisher
{
    @Autowired
    private ApplicationContext applicationContext;

    public void publish(CertGenerateEvent event)
    {
        applicationContext.publishEvent(event);
    }
}
