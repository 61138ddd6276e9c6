/*
 * Binds the generic handler to the use_histories table and its content URI, so collection requests
 * cover every matching history row.
 */
package com.velnenor.sleeprec.provider.handler;

import com.velnenor.sleeprec.provider.SleeprecContract;
import com.velnenor.sleeprec.provider.SleeprecProvider.Tables;

public class UseHistoriesHandler extends AbstractUriHandler {

    /**
     * Mirrors createUseHistoriesTable; time_stamp and type are required by the table, while
     * record_id and value may be null.
     */
    private static final ProjectionMap sProjectionMap =
            ProjectionMap.builder()
                    .add("_id")
                    .add("record_id")
                    .add("time_stamp")
                    .add("type")
                    .add("value")
                    .build();

    /**
     * UseHistories.CONTENT_URI is the base for the row URIs collected by update and delete.
     */
    public UseHistoriesHandler() {
        super(SleeprecContract.UseHistories.CONTENT_URI, Tables.USE_HISTORIES, sProjectionMap);
    }
}
