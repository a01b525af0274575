// Stand-in for Android's calendar provider (authority com.android.calendar), which Robolectric lacks: calendars,
// events, cancelled instances and the instances of a time window, over SQLite, with recurring events expanded.
package com.android.providers.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;

import org.dmfs.rfc5545.Duration;
import org.dmfs.rfc5545.recur.InvalidRecurrenceRuleException;
import org.dmfs.rfc5545.recur.RecurrenceRule;
import org.dmfs.rfc5545.recur.RecurrenceRuleIterator;

import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

public class CalendarProvider extends ContentProvider {
    private static final int CALENDARS = 1;
    private static final int EVENTS = 2;
    private static final int EVENT_ID = 3;
    private static final int EXCEPTION_ID = 4;
    private static final int INSTANCES = 5;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(CalendarContract.AUTHORITY, "calendars", CALENDARS);
        MATCHER.addURI(CalendarContract.AUTHORITY, "events", EVENTS);
        MATCHER.addURI(CalendarContract.AUTHORITY, "events/#", EVENT_ID);
        MATCHER.addURI(CalendarContract.AUTHORITY, "exception/#", EXCEPTION_ID);
        MATCHER.addURI(CalendarContract.AUTHORITY, "instances/when/#/#", INSTANCES);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // The database is in memory and is lost with the provider, unlike Android's provider,
        // which keeps it on disk.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, calendar_displayName TEXT, isPrimary INTEGER,"
                + " calendar_timezone TEXT, account_name TEXT, account_type TEXT,"
                + " visible INTEGER NOT NULL DEFAULT 1)");
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, description TEXT,"
                + " eventLocation TEXT, eventTimezone TEXT, dtstart INTEGER, dtend INTEGER, duration TEXT, rrule TEXT,"
                + " allDay INTEGER NOT NULL DEFAULT 0, hasAlarm INTEGER, hasAttendeeData INTEGER, eventStatus INTEGER,"
                + " _sync_id TEXT, original_id INTEGER, original_sync_id TEXT, originalInstanceTime INTEGER)");
        db.execSQL("CREATE VIEW view_events AS SELECT events.*, calendar_timezone, account_name, account_type, visible"
                + " FROM events JOIN calendars ON calendar_id = calendars._id");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (MATCHER.match(uri)) {
            case CALENDARS:
                return db.query("calendars", projection, selection, selectionArgs, null, null, sortOrder);
            case EVENTS:
                return db.query("view_events", projection, selection, selectionArgs, null, null, sortOrder);
            case INSTANCES:
                // For instances, selection, selectionArgs and sortOrder are ignored here, while
                // Android's provider applies them.
                return instances(projection, Long.parseLong(uri.getPathSegments().get(2)),
                        Long.parseLong(uri.getPathSegments().get(3)));
            default:
                throw new IllegalArgumentException("unknown uri " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        switch (MATCHER.match(uri)) {
            case CALENDARS:
                return ContentUris.withAppendedId(uri, db.insertOrThrow("calendars", null, values));
            case EVENTS:
                // Rows are stored without checks, while Android's provider rejects an event
                // lacking DTSTART, a time zone, a calendar id, or both DTEND and DURATION.
                return ContentUris.withAppendedId(uri, db.insertOrThrow("events", null, values));
            case EXCEPTION_ID:
                // an exception is an event of the original's calendar that stands for one of its instances
                ContentValues exception = new ContentValues(values);
                String originalId = uri.getLastPathSegment();
                exception.put(Events.ORIGINAL_ID, originalId);
                exception.put(Events.CALENDAR_ID, DatabaseUtils.longForQuery(db,
                        "SELECT calendar_id FROM events WHERE _id = ?", new String[]{originalId}));
                return ContentUris.withAppendedId(Events.CONTENT_URI, db.insertOrThrow("events", null, exception));
            default:
                throw new IllegalArgumentException("unknown uri " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Only events/# is accepted and the selection is ignored. Android's provider also updates
        // calendars and events by selection.
        requireEventId(uri);
        // an update that changes nothing succeeds, as on a phone
        return values.isEmpty() ? 0 : db.update("events", values, "_id = ?", new String[]{uri.getLastPathSegment()});
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        requireEventId(uri);
        return db.delete("events", "_id = ?", new String[]{uri.getLastPathSegment()});
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, while Android's provider returns a MIME type for each of its URIs.
        return null;
    }

    private static void requireEventId(Uri uri) {
        if (MATCHER.match(uri) != EVENT_ID) {
            throw new IllegalArgumentException("unknown uri " + uri);
        }
    }

    /** Every occurrence of every event that overlaps begin to end, less the cancelled ones. */
    private Cursor instances(String[] projection, long begin, long end) {
        MatrixCursor instances = new MatrixCursor(projection);
        // Every exception row is skipped, and only cancelled ones remove an occurrence. On
        // Android, a modified exception appears in place of its occurrence, but here it is not
        // listed and the original occurrence stays.
        try (Cursor events = db.rawQuery("SELECT * FROM view_events WHERE original_id IS NULL", null)) {
            while (events.moveToNext()) {
                ContentValues event = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(events, event);
                long start = event.getAsLong(Events.DTSTART);
                String rrule = event.getAsString(Events.RRULE);
                if (rrule == null) {
                    long stop = event.getAsLong(Events.DTEND);
                    if (start < end && stop > begin) {
                        addInstance(instances, event, start, stop);
                    }
                    continue;
                }
                long length = Duration.parse(event.getAsString(Events.DURATION)).toMillis();
                Set<Long> cancelled = cancelledInstances(event.getAsString(Events._ID));
                TimeZone zone = TimeZone.getTimeZone(event.getAsInteger(Events.ALL_DAY) == 1
                        ? "UTC" : event.getAsString(Events.EVENT_TIMEZONE));
                RecurrenceRuleIterator occurrences = new RecurrenceRule(rrule).iterator(start, zone);
                while (occurrences.hasNext()) {
                    long occurrence = occurrences.nextMillis();
                    if (occurrence >= end) {
                        break;
                    }
                    if (occurrence + length > begin && !cancelled.contains(occurrence)) {
                        addInstance(instances, event, occurrence, occurrence + length);
                    }
                }
            }
        } catch (InvalidRecurrenceRuleException e) {
            throw new IllegalStateException(e);
        }
        return instances;
    }

    private Set<Long> cancelledInstances(String eventId) {
        Set<Long> cancelled = new HashSet<>();
        try (Cursor exceptions = db.rawQuery("SELECT originalInstanceTime FROM events WHERE original_id = ? AND eventStatus = ?",
                new String[]{eventId, String.valueOf(Events.STATUS_CANCELED)})) {
            while (exceptions.moveToNext()) {
                cancelled.add(exceptions.getLong(0));
            }
        }
        return cancelled;
    }

    private static void addInstance(MatrixCursor instances, ContentValues event, long begin, long end) {
        Object[] row = new Object[instances.getColumnCount()];
        for (int i = 0; i < row.length; i++) {
            switch (instances.getColumnName(i)) {
                case Instances._ID:
                    row[i] = instances.getCount() + 1;
                    break;
                case Instances.EVENT_ID:
                    row[i] = event.get(Events._ID);
                    break;
                case Instances.BEGIN:
                    row[i] = begin;
                    break;
                case Instances.END:
                    row[i] = end;
                    break;
                default:
                    row[i] = event.get(instances.getColumnName(i));
            }
        }
        instances.addRow(row);
    }
}
