/*
 * Binds the generic handler to the states table and its content URI, so collection requests read
 * and write every matching state row.
 */
package com.velnenor.sleeprec.provider.handler;

import com.velnenor.sleeprec.provider.SleeprecContract;
import com.velnenor.sleeprec.provider.SleeprecProvider.Tables;

public class StatesHandler extends AbstractUriHandler {

    /**
     * Same columns as createStatesTable; no other name passes the projection map.
     */
    private static final ProjectionMap sProjectionMap =
        ProjectionMap.builder()
                     .add("_id")
                     .add("record_id")
                     .add("start_time")
                     .add("end_time")
                     .add("value")
                     .build();

    /**
     * States.CONTENT_URI becomes the prefix of the row URIs returned by update and delete.
     */
    public StatesHandler() {
        super(SleeprecContract.States.CONTENT_URI, Tables.STATES, sProjectionMap);
    }
}
