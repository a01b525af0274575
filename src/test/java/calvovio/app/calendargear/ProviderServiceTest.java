package calvovio.app.calendargear;

import static calvovio.app.calendargear.WatchRun.CHANNEL;
import static calvovio.app.calendargear.WatchRun.PRIMARY_CALENDAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;

import com.android.calendar.AllInOneActivity;
import com.android.providers.calendar.CalendarProvider;
import com.samsung.android.sdk.accessory.SAPeerAgent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/** What the watch asks of the phone, run in Europe/Berlin (set for the test JVM by the build). */
@RunWith(RobolectricTestRunner.class)
public class ProviderServiceTest {
    /**
     * Both formats use the JVM's default zone, so they read and write local time to the minute.
     * The watch's form separates fields with underscores, and the answer's form uses semicolons.
     */
    private static final SimpleDateFormat WATCH_TIME = new SimpleDateFormat("yyyy_MM_dd_HH_mm");
    private static final SimpleDateFormat ANSWER_TIME = new SimpleDateFormat("yyyy;MM;dd;HH;mm");

    /**
     * The true/false flag is the sixth semicolon field and asks for the full list. The changes
     * follow "JSON:". For example, request(false, {}) gives "LIST;0;0;0;0;false;0;0;JSON:{}".
     */
    private static String request(boolean full, JSONObject changes) {
        return "LIST;0;0;0;0;" + full + ";0;0;JSON:" + changes;
    }

    /**
     * Waits up to ten seconds and fails the test if nothing arrives. Replies that are expected to
     * be "[NO_CHANGE]" are read raw with nextReceived instead of through here.
     */
    private static JSONArray answer(SAPeerAgent watch, String request) throws Exception {
        watch.send(CHANNEL, request);
        String answer = watch.nextReceived(10000);
        assertNotNull("no answer to " + request, answer);
        return new JSONArray(answer);
    }

    /** The watch's entry for one event change; times in local time, an all-day end as its last day. */
    private static JSONObject change(String update, long eventId, long start, long end, int allDay, String title,
                                     String location, int recurring) throws Exception {
        // Every field goes as a string, with id fixed at "0". The description is built from the
        // title, so an insert test can check that "desc of Dentist" arrived. For example,
        // change("DEL", weekly, local(8, 18), local(8, 19), 0, "Yoga", "", 1) names the day-8
        // occurrence of the recurring event weekly.
        return new JSONObject().put("id", "0").put("eventId", String.valueOf(eventId))
                .put("dateTimeStart", WATCH_TIME.format(new Date(start))).put("dateTimeEnd", WATCH_TIME.format(new Date(end)))
                .put("allDay", String.valueOf(allDay)).put("title", title).put("description", "desc of " + title)
                .put("location", location).put("update", update).put("recurring", String.valueOf(recurring));
    }

    /**
     * Inserts as the phone's own calendar app would and returns the new row id parsed from the
     * returned URI. All-day events are stored in UTC and timed events in the default zone.
     */
    private static long event(long calendarId, String title, long start, long end, int allDay, String rrule) {
        ContentValues event = new ContentValues();
        event.put(Events.CALENDAR_ID, calendarId);
        event.put(Events.TITLE, title);
        event.put(Events.EVENT_LOCATION, "Room 1");
        event.put(Events.DTSTART, start);
        event.put(Events.ALL_DAY, allDay);
        event.put(Events.EVENT_TIMEZONE, allDay == 1 ? "UTC" : TimeZone.getDefault().getID());
        if (rrule == null) {
            event.put(Events.DTEND, end);
        } else {
            event.put(Events.RRULE, rrule);
            // A recurring event stores a duration instead of DTEND, and the provider expands each
            // occurrence with it. A one-hour event gives (3,600,000 ms) / 1000 = "PT3600S".
            event.put(Events.DURATION, "PT" + (end - start) / 1000 + "S");
        }
        return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver().insert(Events.CONTENT_URI, event));
    }

    /** Local time, days from today at the given hour. */
    private static long local(int days, int hour) {
        // Days are added before the hour is set, so local(1, 10) is 10:00 tomorrow on the local
        // clock, even if a clock change falls in between.
        Calendar time = Calendar.getInstance();
        time.add(Calendar.DAY_OF_MONTH, days);
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, 0);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        return time.getTimeInMillis();
    }

    /** The answer's form of a local time, days from today at the given hour. */
    private static String at(int days, int hour) {
        return ANSWER_TIME.format(new Date(local(days, hour)));
    }

    /** Midnight UTC of the local day, days from today: how the calendar keeps all-day events. */
    private static long utcDay(int days) {
        // Adds the zone offset in force at local midnight. In Berlin in winter the offset is +1 h,
        // so local midnight (23:00 UTC the day before) plus 3,600,000 ms gives 00:00 UTC of that
        // day.
        return local(days, 0) + TimeZone.getDefault().getOffset(local(days, 0));
    }

    private static JSONObject find(JSONArray list, String title, int nth) throws Exception {
        for (int i = 0; i < list.length(); i++) {
            // Because && short-circuits, nth is only decremented on a title match, and the
            // comparison uses its value before decrementing. So nth = 1 skips the first match and
            // returns the second.
            if (list.getJSONObject(i).getString("t").equals(title) && nth-- == 0) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    private static int count(JSONArray list, String title) throws Exception {
        int count = 0;
        // Asks for the 0th, 1st and later matches until one is missing. With two "Yoga" entries,
        // find(list, "Yoga", 2) gives null and the count is 2.
        while (find(list, title, count) != null) {
            count++;
        }
        return count;
    }

    /** The phone's calendar provider, keeping each cursor that it hands out. */
    public static class KeepingProvider extends CalendarProvider {
        /**
         * Holds cursors from every URI queried, so a test can check after an answer that the
         * service closed all of them.
         */
        final List<Cursor> handedOut = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
            handedOut.add(cursor);
            return cursor;
        }
    }

    /**
     * The primary calendar's id. It is only set once servedWatch() has run in the current test.
     */
    private long primary;

    /** A watch connected to a phone with a primary Google calendar whose user granted the permissions. */
    private SAPeerAgent servedWatch() {
        // phone() must come first because it registers the provider that calendar() writes into.
        WatchRun.phone();
        primary = WatchRun.calendar(PRIMARY_CALENDAR, 1);
        WatchRun.grantPermissions();
        return WatchRun.connectWatch();
    }

    @Test
    public void startAcceptsWatchAndLogsItsModel() throws Exception {
        // Cleared first so that the assertion below shows the service's start set the field again.
        ProviderService.mFirebaseAnalytics = null;
        SAPeerAgent watch = servedWatch();

        assertNotNull(ProviderService.mFirebaseAnalytics);
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .anyMatch(log -> log.msg.equals("watchModel watchModel=SM-R800")));
        assertEquals(0, answer(watch, "LIST;0;0;0;0;true").length());
    }

    @Test
    public void eventListHoldsVisibleInstancesInLocalTimeAndThenNoChange() throws Exception {
        SAPeerAgent watch = servedWatch();
        // A second visible calendar and a hidden one (visible 0). The primary calendar from
        // servedWatch() stays empty.
        long holidays = WatchRun.calendar("holidays", 1);
        long hidden = WatchRun.calendar("hidden", 0);
        long timed = event(holidays, "Meeting", local(1, 10), local(1, 11), 0, null);
        event(holidays, "Trip", utcDay(2), utcDay(4), 1, null);
        event(hidden, "Secret", local(1, 12), local(1, 13), 0, null);

        JSONArray list = answer(watch, "LIST;0;0;0;0;true");

        // Only Meeting and Trip are listed, because Secret's calendar is hidden.
        assertEquals(2, list.length());
        JSONObject meeting = find(list, "Meeting", 0);
        assertEquals(timed, meeting.getLong("ei"));
        assertEquals("holidays", meeting.getString("c"));
        assertEquals(at(1, 10), meeting.getString("s"));
        assertEquals(at(1, 11), meeting.getString("e"));
        assertEquals(0, meeting.getInt("a"));
        assertEquals("Room 1", meeting.getString("l"));
        // Meeting was inserted without a description, and it is answered as an empty string.
        assertEquals("", meeting.getString("d"));
        assertEquals(0, meeting.getInt("r"));
        JSONObject trip = find(list, "Trip", 0);
        assertEquals(1, trip.getInt("a"));
        // Trip is stored from utcDay(2) to utcDay(4) but answered from at(2, 0) to at(3, 0): local
        // midnights, with the end shown as the last day rather than the exclusive end.
        assertEquals(at(2, 0), trip.getString("s"));
        assertEquals(at(3, 0), trip.getString("e"));

        // A non-full request right after a full one, with nothing changed in between, gets the raw
        // text "[NO_CHANGE]".
        watch.send(CHANNEL, "LIST;0;0;0;0;false");
        assertEquals("[NO_CHANGE]", watch.nextReceived(10000));
    }

    @Test
    public void eventListClosesTheCursorsItReads() throws Exception {
        WatchRun.phone();
        // Registered after phone() under the same authority, so the service's queries reach this
        // subclass and are recorded.
        KeepingProvider provider = Robolectric.setupContentProvider(KeepingProvider.class, CalendarContract.AUTHORITY);
        event(WatchRun.calendar(PRIMARY_CALENDAR, 1), "Lunch", local(1, 12), local(1, 13), 0, null);
        WatchRun.grantPermissions();

        assertEquals(1, answer(WatchRun.connectWatch(), "LIST;0;0;0;0;true").length());

        // One list answer in this setup makes two queries, and both cursors must be closed once it
        // is sent.
        assertEquals(2, provider.handedOut.size());
        assertTrue(provider.handedOut.stream().allMatch(Cursor::isClosed));
    }

    @Test
    public void lostWatchIsNotAnswered() throws Exception {
        SAPeerAgent watch = servedWatch();

        watch.dropConnection(0);
        // The 1-second wait is only the bound for the silence the test expects.
        watch.send(CHANNEL, "LIST;0;0;0;0;true");

        assertNull(watch.nextReceived(1000));
    }

    @Test
    public void missingPermissionOpensAllInOneActivityAndAnswersNothing() throws Exception {
        WatchRun.phone();
        // Neither a calendar nor the permissions are set up before the request.
        SAPeerAgent watch = WatchRun.connectWatch();

        watch.send(CHANNEL, "LIST;0;0;0;0;true");

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AllInOneActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("0", started.getStringExtra("key"));
        // Besides starting the activity, the service sends nothing back to the watch.
        assertNull(watch.nextReceived(1000));
    }

    @Test
    public void allInOneActivityAsksForPermissionsAndOnceGrantedTheWatchIsServed() throws Exception {
        WatchRun.phone();
        SAPeerAgent watch = WatchRun.connectWatch();
        // setup() runs onCreate, which is where the permission request is made and recorded by
        // Robolectric.
        AllInOneActivity activity = Robolectric.buildActivity(AllInOneActivity.class).setup().get();

        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).containsAll(List.of(Manifest.permission.WRITE_CALENDAR,
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_EXTERNAL_STORAGE)));
        // The activity never grants anything itself, so the grant is simulated. The same
        // connection is then served without reconnecting.
        WatchRun.grantPermissions();
        assertEquals(0, answer(watch, "LIST;0;0;0;0;true").length());
    }

    @Test
    public void insertGoesToPrimaryGoogleCalendarTimedAndAllDay() throws Exception {
        WatchRun.phone();
        // calendar() marks every calendar as primary and visible, and two have Gmail-like names.
        // So neither the flag nor the name pattern alone singles out PRIMARY_CALENDAR, which the
        // test expects as the target.
        WatchRun.calendar("holidays", 1);
        WatchRun.calendar(PRIMARY_CALENDAR, 1);
        WatchRun.calendar("second@gmail.com", 1);
        WatchRun.grantPermissions();
        SAPeerAgent watch = WatchRun.connectWatch();
        JSONObject changes = new JSONObject()
                .put("0", change("INS", 0, local(1, 10), local(1, 11), 0, "Dentist", "Main Street", 0))
                .put("1", change("INS", 0, local(3, 0), local(4, 0), 1, "Holiday", "", 0));

        JSONArray list = answer(watch, request(true, changes));

        assertEquals(2, list.length());
        JSONObject dentist = find(list, "Dentist", 0);
        assertEquals(PRIMARY_CALENDAR, dentist.getString("c"));
        assertEquals(at(1, 10), dentist.getString("s"));
        assertEquals(at(1, 11), dentist.getString("e"));
        assertEquals("Main Street", dentist.getString("l"));
        assertEquals("desc of Dentist", dentist.getString("d"));
        JSONObject holiday = find(list, "Holiday", 0);
        assertEquals(PRIMARY_CALENDAR, holiday.getString("c"));
        assertEquals(1, holiday.getInt("a"));
        // The all-day Holiday sent from local(3, 0) to local(4, 0) comes back with the same local
        // days.
        assertEquals(at(3, 0), holiday.getString("s"));
        assertEquals(at(4, 0), holiday.getString("e"));
    }

    @Test
    public void insertWithoutGoogleCalendarGoesToThePrimaryCalendar() throws Exception {
        WatchRun.phone();
        // The only calendar, and its name is not Gmail-like.
        WatchRun.calendar("My calendar", 1);
        WatchRun.grantPermissions();
        JSONObject changes = new JSONObject().put("0", change("INS", 0, local(1, 10), local(1, 11), 0, "Dentist", "", 0));

        JSONArray list = answer(WatchRun.connectWatch(), request(true, changes));

        assertEquals(1, list.length());
        assertEquals("My calendar", list.getJSONObject(0).getString("c"));
    }

    @Test
    public void updateChangesOnlyTheNamedPartsAndNotARecurringTime() throws Exception {
        SAPeerAgent watch = servedWatch();
        long once = event(primary, "Lunch", local(1, 12), local(1, 13), 0, null);
        long weekly = event(primary, "Yoga", local(2, 18), local(2, 19), 0, "FREQ=WEEKLY;COUNT=2");
        JSONObject changes = new JSONObject()
                .put("0", change("UPD_TITLE_TIME", once, local(1, 14), local(1, 15), 0, "Late lunch", "Elsewhere", 0))
                .put("1", change("UPD_TIME", weekly, local(2, 7), local(2, 8), 0, "Yoga", "", 1));

        // Lunch asks for a new title, time, location and description, while Yoga asks for a new
        // time on a recurring event.
        JSONArray list = answer(watch, request(true, changes));

        JSONObject lunch = find(list, "Late lunch", 0);
        assertEquals(at(1, 14), lunch.getString("s"));
        assertEquals(at(1, 15), lunch.getString("e"));
        // The location and description sent with UPD_TITLE_TIME are not applied; only the title
        // and times change.
        assertEquals("Room 1", lunch.getString("l"));
        assertEquals("", lunch.getString("d"));
        // The weekly event keeps its 18:00 start despite the UPD_TIME change to 07:00, and it is
        // still flagged as recurring.
        assertEquals(at(2, 18), find(list, "Yoga", 0).getString("s"));
        assertEquals(1, find(list, "Yoga", 0).getInt("r"));
    }

    @Test
    public void deleteRemovesAnEventOrCancelsOneInstanceOfARecurringOne() throws Exception {
        SAPeerAgent watch = servedWatch();
        long once = event(primary, "Lunch", local(1, 12), local(1, 13), 0, null);
        long weekly = event(primary, "Yoga", local(1, 18), local(1, 19), 0, "FREQ=WEEKLY;COUNT=3");
        long daily = event(primary, "Leave", utcDay(1), utcDay(2), 1, "FREQ=DAILY;COUNT=3");
        JSONObject changes = new JSONObject()
                .put("0", change("DEL", once, local(1, 12), local(1, 13), 0, "Lunch", "", 0))
                .put("1", change("DEL", weekly, local(8, 18), local(8, 19), 0, "Yoga", "", 1))
                .put("2", change("DEL", daily, local(2, 0), local(2, 0), 1, "Leave", "", 1));

        // Yoga (weekly, COUNT=3, from day 1) occurs on days 1, 8 and 15. Leave (daily, all-day,
        // COUNT=3) occurs on days 1, 2 and 3.
        JSONArray list = answer(watch, request(true, changes));

        assertEquals(0, count(list, "Lunch"));
        // Cancelling the day-8 occurrence leaves days 1 and 15.
        assertEquals(2, count(list, "Yoga"));
        assertEquals(at(1, 18), find(list, "Yoga", 0).getString("s"));
        assertEquals(at(15, 18), find(list, "Yoga", 1).getString("s"));
        // The all-day occurrence is named by local midnight of day 2 although it is stored at
        // utcDay(2). Only that day goes, leaving days 1 and 3.
        assertEquals(2, count(list, "Leave"));
        assertEquals(at(1, 0), find(list, "Leave", 0).getString("s"));
        assertEquals(at(3, 0), find(list, "Leave", 1).getString("s"));
    }

    @Test
    public void insertAndDeleteTogetherChangeNothing() throws Exception {
        SAPeerAgent watch = servedWatch();
        long once = event(primary, "Lunch", local(1, 12), local(1, 13), 0, null);
        // A full list first, so that the non-full request below is measured against it.
        answer(watch, "LIST;0;0;0;0;true");
        JSONObject changes = new JSONObject()
                .put("0", change("INS_DEL", once, local(1, 14), local(1, 15), 0, "Other", "", 0));

        watch.send(CHANNEL, request(false, changes));

        assertEquals("[NO_CHANGE]", watch.nextReceived(10000));
        try (Cursor events = RuntimeEnvironment.getApplication().getContentResolver()
                .query(Events.CONTENT_URI, new String[]{Events.TITLE}, null, null, null)) {
            // One row means nothing was inserted and no exception row was added for Lunch.
            assertEquals(1, events.getCount());
        }
    }
}
