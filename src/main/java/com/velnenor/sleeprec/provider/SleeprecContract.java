package com.velnenor.sleeprec.provider;

import android.net.Uri;

/**
 * The contract between the Sleeprec provider and applications. Contains definitions for the
 * supported URIs and columns.
 */
public class SleeprecContract {

    /** The authority for the Sleeprec provider */
    public static final String AUTHORITY = "com.velnenor.sleeprec";

    /** A content:// style uri to the authority for the sleeprec provider */
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * Column definitions for State table.
     */
    interface StatesColumns {
        /**
         * These interfaces are package-private. The public classes below implement them, so
         * callers reach the column names through Records, Motions, States and UseHistories.
         */
        String _ID = "_id";
        String RECORD_ID = "record_id";
        String START_TIME = "start_time";
        String END_TIME = "end_time";
        String VALUE = "value";
    }

    /**
     * Column definitions for Motion table.
     */
    interface MotionsColumns {
        /**
         * Shares _id, record_id, start_time, end_time and value with StatesColumns, and adds
         * average and variance.
         */
        String _ID = "_id";
        String RECORD_ID = "record_id";
        String START_TIME = "start_time";
        String END_TIME = "end_time";
        String AVERAGE = "average";
        String VARIANCE = "variance";
        String VALUE = "value";
    }

    /**
     * Column definitions for Record table.
     */
    interface RecordsColumns {
        /**
         * Unlike the other tables, this one has no record_id column.
         */
        String _ID = "_id";
        String START_TIME = "start_time";
        String END_TIME = "end_time";
        String TARGET_BED_IN_TIME = "target_bed_in_time";
        String TARGET_WAKE_UP_TIME = "target_wake_up_time";
        String ALARM_TIME = "alarm_time";
        String SNOOZE_COUNT = "snooze_count";
    }

    /**
     * Column definitions for UseHistory table.
     */
    interface UseHistoriesColumns {
        /**
         * Uses a single time_stamp column instead of a start_time and end_time pair.
         */
        String _ID = "_id";
        String RECORD_ID = "record_id";
        String TYPE = "type";
        String VALUE = "value";
        String TIME_STAMP = "time_stamp";
    }

    /**
     * Every MIME type is "<base type>/vnd.sonymobile.sleeprec.<name>". For example,
     * Records.CONTENT_ITEM_TYPE is "vnd.android.cursor.item/vnd.sonymobile.sleeprec.record".
     * UseHistories uses the name "use_histories", while the others use singular names.
     */
    private static final String BASE_SUBTYPE = "vnd.sonymobile.sleeprec";

    /**
     * This prefix is for URIs that address a single row.
     */
    private static final String BASE_ITEM_TYPE = "vnd.android.cursor.item";

    /**
     * This prefix is for URIs that address a set of rows.
     */
    private static final String BASE_DIR_TYPE = "vnd.android.cursor.dir";

    /**
     * Constants for Record table.
     * This helps to get a Uri.
     */
    public static final class Records implements RecordsColumns {

        /** not used */
        private Records() {
        }

        /** CONTENT_URI points return all records */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "records");

        /** MIME types for the various types of URIs */
        public static final String CONTENT_TYPE = BASE_DIR_TYPE + "/" + BASE_SUBTYPE + ".record";

        /** MIME types for the various types of URIs */
        public static final String CONTENT_ITEM_TYPE =
                BASE_ITEM_TYPE + "/" + BASE_SUBTYPE + ".record";
    }

    /**
     * Constants for Motion table.
     * This helps to get from Uri.
     */
    public static final class Motions implements MotionsColumns {

        /** not used */
        private Motions() {
        }

        /** CONTENT_URI points return all motions */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "motions");

        /** MIME types for the various types of URIs */
        public static final String CONTENT_TYPE = BASE_DIR_TYPE + "/" + BASE_SUBTYPE + ".motion";

        /** MIME types for the various types of URIs */
        public static final String CONTENT_ITEM_TYPE =
                BASE_ITEM_TYPE + "/" + BASE_SUBTYPE + ".motion";
    }

    /**
     * Constants for State table.
     * This helps to get a Uri.
     */
    public static final class States implements StatesColumns {

        /** not used */
        private States() {
        }

        /** CONTENT_URI points return all states */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "states");

        /** MIME types for the various types of States URIs */
        public static final String CONTENT_TYPE = BASE_DIR_TYPE + "/" + BASE_SUBTYPE + ".state";

        /** MIME types for the various types of States items URIs */
        public static final String CONTENT_ITEM_TYPE =
                BASE_ITEM_TYPE + "/" + BASE_SUBTYPE + ".state";

    }

    /**
     * Constants for UseHistory table.
     * This helps to get a Uri.
     */
    public static final class UseHistories implements UseHistoriesColumns {

        /** not used */
        private UseHistories() {
        }

        /** CONTENT_URI points return all use histories */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "use_histories");

        /** MIME types for the various types of UseHistories URIs */
        public static final String CONTENT_TYPE =
                BASE_DIR_TYPE + "/" + BASE_SUBTYPE + ".use_histories";

        /** MIME types for the various types of items URIs */
        public static final String CONTENT_ITEM_TYPE =
                BASE_ITEM_TYPE + "/" + BASE_SUBTYPE + ".use_histories";

    }
}
