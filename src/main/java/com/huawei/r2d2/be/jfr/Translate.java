package com.huawei.r2d2.be.jfr;

import com.huawei.r2d2.be.jfr.dto.BasicDto;
import com.huawei.r2d2.be.server.websocket.event.JvmRecordEventType;

import java.util.function.Predicate;

import jdk.jfr.consumer.RecordedEvent;

/**
 * JFR information translation
 *
 **/
public interface Translate extends Predicate<RecordedEvent> {

    /**
     * jfr event to bean
     *
     * @param event RecordedEvent
     * @return BasicDto type
     */
    BasicDto transform(RecordedEvent event);

    /**
     * get event type
     *
     * @return Event type
     */
    JvmRecordEventType type(RecordedEvent event);

    /**
     * jfr parses to the front end
     */
    void send(JvmRecordEventType type, BasicDto obj);

    /**
     * flush the data
     */
    void flush();

    /**
     * Returns true when stored results were loaded. RecordParser skips parsing only if every
     * translate and aggregate returns true.
     */
    boolean readDataFromFile();

    /**
     * save data to file
     */
    void saveToFile();
}
