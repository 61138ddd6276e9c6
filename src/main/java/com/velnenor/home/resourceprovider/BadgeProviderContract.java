package com.velnenor.home.resourceprovider;

import android.net.Uri;

/**
 * Content provider contract for the HOME application badges.
 */
public final class BadgeProviderContract {

    /**
     * Content provider authority.
     */
    public static final String AUTHORITY = "com.velnenor.home.resourceprovider";

    /**
     * Content provider permission to insert badges.
     */
    public static final String PERMISSION_INSERT_BADGES =
            "com.velnenor.home.permission.PROVIDER_INSERT_BADGE";

    /**
     * Content provider MIME types base.
     */
    public static final String MIME_TYPE = "vnd.android.cursor.dir/vnd.com.sonymobile.home"
            + ".resourceprovider.badge";

    /**
     * Content provider URI path for badges.
     */
    public static final String BADGE_PATH = "badge";

    /**
     * Content provider URI for badges.
     */
    public static final Uri CONTENT_URI;
    /**
     * Kept private; clients address badges through CONTENT_URI only.
     */
    private static final Uri BASE_URI;

    static {
        BASE_URI = Uri.parse("content://" + AUTHORITY);
        CONTENT_URI = Uri.withAppendedPath(BASE_URI, BADGE_PATH);
    }

    /**
     * Constants holder only; the private constructor blocks instantiation.
     */
    private BadgeProviderContract() {
    }

    /**
     * Columns of the badge content provider.
     */
    public interface Columns {
        /**
         * The fully-qualified name of the activity to show a badge for.
         * <P>
         * Type: TEXT
         * </P>
         */
        String ACTIVITY_NAME = "activity_name";

        /**
         * The package name as defined in the app manifest.
         * <P>
         * Type: TEXT
         * </P>
         */
        String PACKAGE_NAME = "package_name";

        /**
         * The number that is used to be shown in the badge.
         * <P>
         * Type: INTEGER
         * </P>
         */
        String BADGE_COUNT = "badge_count";
    }
}
