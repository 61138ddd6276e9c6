/*
 * Binds the generic handler to the motions table and its content URI for the collection path, so
 * query, insert, update and delete act on every matching motion row.
 */
package com.velnenor.sleeprec.provider.handler;

import com.velnenor.sleeprec.provider.SleeprecContract;
import com.velnenor.sleeprec.provider.SleeprecProvider.Tables;

public class MotionsHandler extends AbstractUriHandler {

    /**
     * Lists exactly the columns created by createMotionsTable; a column added to the table must
     * also be added here before it can be queried.
     */
    private static final ProjectionMap sProjectionMap =
            ProjectionMap.builder()
                         .add("_id")
                         .add("record_id")
                         .add("start_time")
                         .add("end_time")
                         .add("value")
                         .add("average")
                         .add("variance")
                         .build();

    /**
     * The table name comes from SleeprecProvider.Tables, so it matches the CREATE statement.
     */
    public MotionsHandler() {
        super(SleeprecContract.Motions.CONTENT_URI, Tables.MOTIONS, sProjectionMap);
    }
}
