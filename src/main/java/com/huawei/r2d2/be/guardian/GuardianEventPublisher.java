/*
 * Forwards each GuardianSessionEvent to the Spring application context so its registered listeners
 * receive it.
 */
package com.huawei.r2d2.be.guardian;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class GuardianEventPublisher {
    @Autowired
    private ApplicationContext applicationContext;

    public void publish(GuardianSessionEvent event) {
        applicationContext.publishEvent(event);
    }
}
