/*
 * Binds the generic handler to the records table and its content URI. Operations on the collection
 * path apply to every records row that matches the caller's selection.
 */
package com.velnenor.sleeprec.provider.handler;

import com.velnenor.sleeprec.provider.SleeprecContract;
import com.velnenor.sleeprec.provider.SleeprecProvider.Tables;

public class RecordsHandler extends AbstractUriHandler {

    /**
     * Lists exactly the columns from createRecordsTable. A name missing here cannot be selected
     * through this handler.
     */
    private static final ProjectionMap sProjectionMap =
            ProjectionMap.builder()
                         .add("_id")
                         .add("start_time")
                         .add("end_time")
                         .add("alarm_time")
                         .add("snooze_count")
                         .add("target_bed_in_time")
                         .add("target_wake_up_time")
                         .build();

    /**
     * Uses SleeprecContract.Records.CONTENT_URI as the base for the row URIs returned by update
     * and delete.
     */
    public RecordsHandler() {
        super(SleeprecContract.Records.CONTENT_URI, Tables.RECORDS, sProjectionMap);
    }
}
