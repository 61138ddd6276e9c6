package com.velnenor.sleeprec.content;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.velnenor.sleeprec.util.TimeUtils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * One recorded device event: a type code and a time stamp, stored under the use-history column
 * names.
 */
public class UseHistory {

    /**
     * Represents an invalid ID of use-broadcast
     */
    public static final long INVALID_ID = -1;
    private ContentValues mValues;

    public UseHistory() {
        mValues = new ContentValues();
    }

    /**
     * Creates a new instance with initial values.
     * @param values the initial ContentValues
     */
    public UseHistory(ContentValues values) {
        mValues = new ContentValues();
        // Copies the entries, so later puts on the caller's map do not reach this entry.
        mValues.putAll(values);
    }

    /**
     * Creates a UseHistory object from a cursor object.
     * @param c the cursor
     * @return a new UseHistory object
     */
    public static UseHistory fromCursor(Cursor c) {
        ContentValues cv = new ContentValues();

        String[] names = c.getColumnNames();
        final int nameCount = names.length;
        // NULL columns are skipped, so their getters fall back to defaults.
        for (int i = 0; i < nameCount; i++) {
            if (!c.isNull(i)) {
                int type = c.getType(i);
                switch (type) {
                    case Cursor.FIELD_TYPE_INTEGER:
                        cv.put(names[i], c.getInt(i));
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        cv.put(names[i], c.getFloat(i));
                        break;
                    case Cursor.FIELD_TYPE_STRING:
                        cv.put(names[i], c.getString(i));
                        break;
                    case Cursor.FIELD_TYPE_BLOB:
                        cv.put(names[i], c.getBlob(i));
                        break;
                    default:
                        // Ignore Cursor.FIELD_TYPE_NULL and unknown types
                }
            }
        }

        return new UseHistory(cv);
    }

    /**
     * Returns the ID of the entry.
     *
     * @return the ID
     */
    public long getId() {
        return mValues.containsKey("_id") ? mValues.getAsLong("_id") : INVALID_ID;
    }

    /**
     * Sets the time stamp of the record.
     *
     * @param timeStamp the time stamp
     */
    public void setTimeStamp(DateTime timeStamp) {
        String dateString = TimeUtils.getUtcInIso8601(timeStamp);
        // ClassifySleep filters and orders on this column using strings from the same formatter.
        mValues.put("time_stamp", dateString);
    }

    /**
     * Returns the time stamp of the record.
     *
     * @return the time stamp
     */
    public DateTime getTimeStamp() {
        String dateString = mValues.getAsString("time_stamp");
        // The wall-clock fields of the stored text are read as UTC, whatever offset it carries;
        // absent or empty text gives null.
        return TextUtils.isEmpty(dateString)
                ? null : DateTime.parse(dateString).withZoneRetainFields(DateTimeZone.UTC);
    }

    /**
     * Sets the use-history type of the record.
     *
     * @param type the use-history type
     */
    public void setType(int type) {
        mValues.put("type", type);
    }

    /**
     * Returns the use-history type of the record.
     *
     * @return the use-history type
     */
    public int getType() {
        Integer val = mValues.getAsInteger("type");
        // An absent type reads as Type.NONE, which matches no action the classifier checks.
        return val != null ? val : Type.NONE;
    }

    /**
     * Converts this object to a ContentValues object.
     *
     * @return a ContentValues object
     */
    public ContentValues toContentValues() {
        return mValues;
    }

 /**
  * These codes are stored in the type column, so renumbering them changes how existing rows are
  * read.
  */
 public static class Type {
     public static final int NONE = 0;

     public static final int ACTION_USER_PRESENT = 1;
     public static final int ACTION_POWER_CONNECTED = 2;
     public static final int ACTION_POWER_DISCONNECTED = 3;
     /**
      * InactiveBasedClassifier treats this and ACTION_CANCEL_SNOOZE as wake-ups;
      * ACTION_SNOOZE_ALARM is not one.
      */
     public static final int ACTION_DISMISS_ALRAM = 4;
     public static final int ACTION_SNOOZE_ALARM = 5;
     public static final int ACTION_CANCEL_SNOOZE = 6;

     public static final int ACTION_SCREEN_ON = 7;
     /**
      * The classifier uses screen-off to move a sleep start later, and screen-on to stop that
      * search.
      */
     public static final int ACTION_SCREEN_OFF = 8;
    }
}
