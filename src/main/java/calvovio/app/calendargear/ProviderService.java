/*
 * Bridges a Samsung Accessory peer and the device calendar: the agent accepts every non-null peer
 * that asks to connect and keeps the socket from a successful connection in mConnectionHandler.
 * Each request arriving on that socket is handled by ServiceConnection.onReceive. It first applies
 * any event inserts, updates or deletes carried as JSON in the request. It then reads every
 * visible calendar instance from one year back to three years ahead and returns them as a JSON
 * array on channel 104. A static copy of the last list sent lets an unchanged list be answered
 * with NO_CHANGE, and a lost connection clears the socket so later requests are dropped until a
 * new connection succeeds.
 */
package calvovio.app.calendargear;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.support.v4.content.ContextCompat;
import android.text.format.DateUtils;
import android.util.Log;

import com.android.calendar.AllInOneActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.accessory.SA;
import com.samsung.android.sdk.accessory.SAAgentV2;
import com.samsung.android.sdk.accessory.SAAuthenticationToken;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

public class ProviderService extends SAAgentV2 {
    private static final String TAG = "HelloAccessory(P)";

    /**
     * Handed to the SAAgentV2 constructor as the socket class, which is why
     * onServiceConnectionResponse can cast the socket it receives to ServiceConnection.
     */
    private static final Class<ServiceConnection> SASOCKET_CLASS = ServiceConnection.class;
    private final IBinder mBinder = new LocalBinder();
    /**
     * The one live connection. A successful connection response replaces it,
     * onServiceConnectionLost sets it to null, onReceive returns at once while it is null, and the
     * send thread checks it again just before sending.
     */
    private ServiceConnection mConnectionHandler = null;
    /**
     * Channel used for every reply sent from onReceive.
     */
    private static final int HELLOACCESSORY_CHANNEL_ID = 104;
    /**
     * Created by the no-argument constructor, so it binds to the looper of the thread that builds
     * the agent; it is only used to post from onServiceConnectionLost.
     */
    Handler mHandler = new Handler();
    /**
     * Static and assigned only when SA.initialize returns without throwing;
     * onServiceConnectionResponse fetches its own instance instead of reading this field.
     */
    public static FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Parses the incoming dateTimeStart and dateTimeEnd strings (four-digit year, month, day, hour
     * and minute joined by underscores). No zone is set on it, so parsed values are read as wall
     * time in the device default zone; the one instance is shared by every call.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm");
    private static final String DATEFORMATSTRING = "yyyy_MM_dd_HH_mm";
    private Context context;

    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
    // Generate 20 random bytes, and put them here.
    private static final byte[] SALT = new byte[]{
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    /**
     * Last event list sent, before it is wrapped in brackets. A built list is either empty or
     * begins with a brace, so this initial value never matches it and the first request after
     * process start always gets the full list. Being static, it is shared by every agent and
     * connection in the process.
     */
    private static String lastJson = "XXXXX";

    boolean didCheck;
    private Handler licenseHandler;
    boolean checkingLicense;
    boolean licensed;


    /**
     * Passes the tag, context and socket class to the SDK base, then initializes the accessory
     * SDK. SDK and other exceptions are caught here, so construction never fails because of them.
     */
    public ProviderService(Context context) {
        super(TAG, context, SASOCKET_CLASS);
        this.context = context;
        try {
            SA mAccessory = new SA();
            try {
                mAccessory.initialize(context);
                // Reached only if initialize did not throw.
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
            } catch (SsdkUnsupportedException e) {
                // try to handle SsdkUnsupportedException
                if (processUnsupportedException(e)) {
                    return;
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }

        } catch (Exception e) {

        }
    }

    @Override
    protected void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result) {
        // Peer discovery results are only logged; no connection is started from here.
        Log.d(TAG, "onFindPeerAgentResponse : result =" + result);
    }


    @Override
    protected void onServiceConnectionRequested(SAPeerAgent peerAgent) {
        // Any non-null peer is accepted without further checks; a null peer gets neither an accept
        // nor a reject.
        if (peerAgent != null) {
            acceptServiceConnectionRequest(peerAgent);
        }
    }

    @Override
    protected void onError(SAPeerAgent peerAgent, String errorMessage, int errorCode) {
        super.onError(peerAgent, errorMessage, errorCode);
    }

    @Override
    protected void onServiceConnectionResponse(final SAPeerAgent peerAgent, final SASocket socket, int result) {

        try {
            Log.i("NEW:", "onServiceConnectionResponse RESPONDING TO NEW SESSION:" + result + ":" + socket);
            // Only a success result with a non-null socket changes state; every other code below
            // is matched by value and only logged.
            if (result == CONNECTION_SUCCESS) {
                Log.i(TAG, "onServiceConnectionResponse, CONNECTION_SUCCESS");
                if (socket != null) {
                    this.mConnectionHandler = (ServiceConnection) socket;
                }
            } else if (result == 1029) {
                Log.i(TAG, "onServiceConnectionResponse, CONNECTION_ALREADY_EXIST");
            } else if (result == 1033) {
                Log.i(TAG, "onServiceConnectionResponse: CONNECTION_FAILURE_INVALID_PEERAGENT");
            } else if (result == 1028) {
                Log.i(TAG, "onServiceConnectionResponse: CONNECTION_FAILURE_DEVICE_UNREACHABLE");
            } else if (result == 1280) {
                Log.i(TAG, "onServiceConnectionResponse: CONNECTION_FAILURE_NETWORK");
            } else if (result == 1030) {
                Log.i(TAG, "onServiceConnectionResponse: CONNECTION_FAILURE_PEERAGENT_NO_RESPONSE");
            } else if (result == 1031) {
                Log.i(TAG, "onServiceConnectionResponse: CONNECTION_FAILURE_PEERAGENT_REJECTED");
            } else {
                Log.i(TAG, "onServiceConnectionResponse: unknown result (%d)" + result);
            }
        } catch (Exception e) {
            Log.i(" onServiceConnection", e.toString());
        }


        // Runs for every result, failures included, logging the peer's product id as a watchModel
        // analytics event; a null peer or accessory makes this throw, and the catch just prints
        // the trace.
        try {
            Bundle bundle = new Bundle();
            bundle.putString("watchModel", peerAgent.getAccessory().getProductId());
            FirebaseAnalytics.getInstance(context)
                    .logEvent("watchModel", bundle);
        } catch (Exception e3) {
            e3.printStackTrace();
        }

        Log.i("Finished:", "RESPONDING TO NEW SESSION");
    }


    // error types as reported by the Samsung SDK
    private boolean processUnsupportedException(SsdkUnsupportedException e) {
        e.printStackTrace();
        int errType = e.getType();
        if (errType == 0
                || errType == 1) {
            return true;
        } else if (errType == 2) {
            Log.e(TAG, "You need to install Samsung Accessory SDK to use this application.");
            return true;
        } else if (errType == 3) {
            Log.e(TAG, "You need to update Samsung Accessory SDK to use this application.");
            return true;
        } else if (errType == 4) {
            Log.e(TAG, "We recommend that you update your Samsung Accessory SDK before using this application.");
            return false;
        }
        return true;
    }


    @Override
    protected void onAuthenticationResponse(SAPeerAgent peerAgent,
                                            SAAuthenticationToken authToken, int errorCode) {
    }

    /**
     * Gives in-process binder clients direct access to this agent instance.
     */
    public class LocalBinder extends Binder {
        public ProviderService getService() {
            return ProviderService.this;
        }
    }

    /**
     * Socket for one peer connection, created by the SDK for the class passed to the agent
     * constructor; onReceive handles every request and replies through the agent's
     * mConnectionHandler.
     */
    public class ServiceConnection extends SASocket {
        public ServiceConnection() {
            super(ServiceConnection.class.getName());

        }

        /**
         * Socket errors are ignored here; the connection stays as it is until
         * onServiceConnectionLost clears it.
         */
        @Override
        public void onError(int channelId, String errorString, int error) {
        }

        /**
         * Steps in order: permission check, calendar list, apply changes from field 8, read
         * instances, build the JSON list, compare with lastJson, then send on a background thread.
         * The calendar ids found in the second step decide where inserted events go, so that step
         * must run before the changes are applied.
         */
        @Override
        public void onReceive(int channelId, byte[] data) {
            if (mConnectionHandler == null)
                return;
            Log.i("onReceive1:", "" + channelId);
            // From API 23 both calendar write and external storage write must be granted. If
            // either is missing, the app activity is opened with extra key "0" and the method
            // returns, so the peer gets no reply to this request.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR)
                        != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    Log.i("ERROR:", "CAL PERMISSION MISSING");
                    // open the activity so the missing permissions can be granted
                    try {
                        Intent intent = new Intent(context, AllInOneActivity.class);
                        intent.putExtra("key", "0");
                        // Launched from a non-activity context, which can throw; the exception is
                        // printed and the early return still happens.
                        context.startActivity(intent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return;
                }
            }
            Log.i("STATUS:", "CAL PERMISSION IS SET");

            // Maps calendar id to display name; the reply uses it to fill the "c" field. If the
            // calendar query fails it stays empty and no lookup finds a name.
            Map<Integer, String> calNames = new HashMap<Integer, String>();
            // Both ids use -1 for "none found"; if no calendar counts as primary, new events are
            // inserted with calendar id -1.
            int insertCalendarId = -1;
            int firstPrimaryId = -1;
            Cursor managedCursor = null;
            try {
                String projection[] = {"_id", "calendar_displayName", "isPrimary", "calendar_timezone"};
                Uri calendarsUri = Uri.parse("content://com.android.calendar/calendars");

                managedCursor = context.getContentResolver().query(calendarsUri, projection, null, null, null);
                if (managedCursor.moveToFirst()) {
                    String calName;
                    String calID;
                    String timeZone;
                    String isPrimary;
                    int idCol = managedCursor.getColumnIndex(projection[0]);
                    int displayNameCol = managedCursor.getColumnIndex(projection[1]);
                    int isPrimaryCol = managedCursor.getColumnIndex(projection[2]);
                    int timezoneCol = managedCursor.getColumnIndex(projection[3]);

                    do {
                        calName = managedCursor.getString(displayNameCol);
                        calID = managedCursor.getString(idCol);
                        isPrimary = managedCursor.getString(isPrimaryCol);
                        timeZone = managedCursor.getString(timezoneCol);
                        // A missing isPrimary value counts as primary, so in that case the first
                        // calendar row becomes firstPrimaryId.
                        if (isPrimary == null) {
                            isPrimary = "1";
                        }
                        Log.i("calName:", calName + " " + calID + " " + isPrimary + " " + timeZone);
                        if (firstPrimaryId == -1 && isPrimary.equals("1")) {
                            firstPrimaryId = Integer.parseInt(calID);
                        }
                        // the first primary Google calendar receives new events, else the first primary calendar
                        if (insertCalendarId == -1) {
                            if (isPrimary.equals("1") &&
                                    (calName.contains("@googlemail.") || calName.contains("@gmail."))) {
                                Log.i("PRIMARY CAL::", calName + " " + calID + " " + isPrimary + " " + timeZone);
                                insertCalendarId = Integer.parseInt(calID);
                            }
                        }

                        calNames.put(Integer.parseInt(calID), calName);
                    } while (managedCursor.moveToNext());
                    if (insertCalendarId == -1) {
                        insertCalendarId = firstPrimaryId;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (managedCursor != null)
                    managedCursor.close();
            }
            // Decoded with the platform default charset. The request is split on semicolons; split
            // drops trailing empty fields. Changes are applied only when there are at least 9
            // fields, and the reply step later reads field 5, so a request must carry at least six
            // fields to be answered.
            String dataString = new String(data);
            String fields[] = dataString.split(";");
            if (fields.length >= 9) {
                try {
                    String jsonString = fields[8];
                    // Removes every "JSON:" in the field, not only a leading one, before parsing
                    // the rest as an object whose values are single events.
                    jsonString = jsonString.replace("JSON:", "");
                    JSONObject changes = new JSONObject(jsonString);
                    Iterator<String> iter = changes.keys();

                    //Each event is a single JSON object that can be updated by part or fully
                    while (iter.hasNext()) try {
                        JSONObject eobj = changes.getJSONObject(iter.next());
                        // getString throws when a key is absent, so each of these keys must be
                        // present or the whole event is skipped.
                        String sId = eobj.getString("id");
                        String sEid = eobj.getString("eventId");

                        String dateTimeStart = eobj.getString("dateTimeStart");
                        String dateTimeEnd = eobj.getString("dateTimeEnd");
                        String allDay = eobj.getString("allDay"); // 0 for false , 1 for true
                        String title = eobj.getString("title");
                        String description = eobj.getString("description");
                        String location = eobj.getString("location");
                        String update = eobj.getString("update");
                        String recurring = eobj.getString("recurring"); // 1/0
                        if (title == null) {
                            title = "";
                        }
                        if (description == null) {
                            description = "";
                        }
                        if (location == null) {
                            location = "";
                        }

                        // Both instants come from wall times in the default zone. The zone
                        // switches below change only the zone, never the instant, so
                        // getTimeInMillis ends up equal to startDate.getTime(), and startOffset is
                        // the default zone's UTC offset at that instant.
                        Date startDate = dateFormat.parse(dateTimeStart);
                        Date endDate = dateFormat.parse(dateTimeEnd);
                        Calendar cal = Calendar.getInstance();
                        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
                        cal.setTime(startDate);
                        cal.setTimeZone(TimeZone.getDefault());
                        TimeZone locTime = cal.getTimeZone();
                        long startOffset = locTime.getOffset(startDate.getTime());

                        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
                        cal.setTime(endDate);
                        cal.setTimeZone(TimeZone.getDefault());
                        locTime = cal.getTimeZone();
                        long endOffset = locTime.getOffset(endDate.getTime());

                        Log.i("received event:", title + " " + update + " " + startDate + " " + endDate);
                        int eid = Integer.parseInt(sEid);
                        int sid = Integer.parseInt(sId);
                        // update is a set of tokens tested with contains, such as a mix of UPD,
                        // TITLE, DESC, LOC, ALLDAY and TIME. A value holding both INS and DEL
                        // makes no change.
                        if (update.contains("INS") && update.contains("DEL")) {
                            Log.i("IGNORING EVENT", "");
                        } else if (update.contains("INS")) {
                            Log.i("INSERT event:", title + " " + update + " " + startDate + " " + endDate);
                            ContentValues values = new ContentValues();
                            values.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
                            // primary calendar found above
                            values.put(Events.CALENDAR_ID, insertCalendarId);
                            values.put(Events.TITLE, title);
                            if (location.length() > 0)
                                values.put(Events.EVENT_LOCATION, location);
                            if (description.length() > 0)
                                values.put(Events.DESCRIPTION, description);
                            cal.setTimeZone(TimeZone.getTimeZone("UTC"));
                            cal.setTime(startDate);
                            cal.setTimeZone(TimeZone.getDefault());
                            // Timed events keep the parsed instant. All-day events add the zone
                            // offset to move local midnight to midnight UTC: in a zone two hours
                            // ahead, local midnight parses to 22:00 UTC the day before, and adding
                            // 7200000 ms gives 00:00 UTC on the intended day.
                            if (allDay.equals("0")) {
                                values.put(Events.DTSTART, cal.getTimeInMillis());
                            } else {
                                values.put(Events.DTSTART, cal.getTimeInMillis() + startOffset);
                            }
                            cal.setTimeZone(TimeZone.getTimeZone("UTC"));
                            cal.setTime(endDate);
                            cal.setTimeZone(TimeZone.getDefault());
                            if (allDay.equals("0")) {
                                values.put(Events.DTEND, cal.getTimeInMillis());
                            } else {
                                // The all-day end gets one extra day because the provider treats
                                // an all-day end as exclusive while the peer sends the last day
                                // itself; the reply subtracts that day again.
                                values.put(Events.DTEND, cal.getTimeInMillis() + endOffset + DateUtils.DAY_IN_MILLIS);
                            }
                            // Stored as the string "0" or "1" received from the peer.
                            values.put(Events.ALL_DAY, allDay);
                            values.put(Events.HAS_ALARM, 1); // 0 for false, 1 for true

                            Uri uri = Uri.parse("content://com.android.calendar/events");
                            uri = context.getContentResolver().insert(uri, values);
                        } else if (update.contains("UPD")) { // update
                            Log.i("UPDATE event:", title + " " + update + " " + startDate + " " + endDate);
                            ContentResolver cr = context.getContentResolver();
                            ContentValues values = new ContentValues();
                            // eventId from the request is used as the provider's event _id.
                            Uri updateUri = ContentUris.withAppendedId(Events.CONTENT_URI, eid);

                            // Only fields whose token appears in update are written, so a partial
                            // update leaves the other columns untouched.
                            if (update.contains("TITLE")) {
                                values.put(Events.TITLE, title);
                            }

                            if (update.contains("DESC")) {
                                values.put(Events.DESCRIPTION, description);
                            }

                            if (update.contains("LOC"))
                                values.put(Events.EVENT_LOCATION, location);

                            if (update.contains("ALLDAY")) {
                                values.put(Events.ALL_DAY, allDay);
                            }

                            // the time of recurring events is not changed
                            if (update.contains("TIME")) {
                                // Times change only when recurring is "0"; a TIME token on a
                                // recurring event is ignored and the other listed fields still
                                // update.
                                if (recurring.equals("0")) {
                                    cal.setTimeZone(TimeZone.getTimeZone("UTC"));
                                    cal.setTime(startDate);
                                    cal.setTimeZone(TimeZone.getDefault());
                                    if (allDay.equals("0")) {
                                        values.put(Events.DTSTART, cal.getTimeInMillis());
                                    } else {
                                        values.put(Events.DTSTART, cal.getTimeInMillis() + startOffset);
                                    }
                                    cal.setTimeZone(TimeZone.getTimeZone("UTC"));
                                    cal.setTime(endDate);
                                    cal.setTimeZone(TimeZone.getDefault());
                                    if (allDay.equals("0")) {
                                        values.put(Events.DTEND, cal.getTimeInMillis());
                                    } else {
                                        values.put(Events.DTEND, cal.getTimeInMillis() + endOffset + DateUtils.DAY_IN_MILLIS);
                                    }
                                }
                            }

                            cr.update(updateUri, values, null, null);
                        }
                        // Requires update to equal "DEL" exactly, so DEL combined with any other
                        // token deletes nothing. recurring values other than "0" or "1" also
                        // delete nothing.
                        if (update.equals("DEL")) {

                            // A non-recurring event is deleted outright by its _id, which removes
                            // the whole event row.
                            if (recurring.equals("0")) {
                                Log.i("delete event:", "NON RECURRING " + title + " " + update + " " + startDate + " " + endDate);
                                ContentResolver cr = context.getContentResolver();
                                Uri deleteUri = ContentUris.withAppendedId(Events.CONTENT_URI, eid);
                                cr.delete(deleteUri, null, null);
                            }
                            if (recurring.equals("1")) {
                                Log.i("delete event:", "    RECURRING " + title + " " + update + " " + startDate + " " + endDate);
                                // a single instance is removed by adding a canceled exception at its start time
                                cal.setTimeZone(TimeZone.getTimeZone("UTC"));
                                cal.setTime(startDate);
                                cal.setTimeZone(TimeZone.getDefault());
                                // Same instant and offset rule as on insert: the instance start
                                // must match the provider's stored begin, which for all-day events
                                // is midnight UTC, or the exception below would not line up with
                                // any occurrence.
                                long newStartMillis = cal.getTimeInMillis();

                                // all-day instances start at midnight UTC, timed ones at the local time
                                long newStartTime = allDay.equals("0") ? newStartMillis : newStartMillis + startOffset;

                                Context appContext = ProviderService.this.getApplicationContext();

                                Uri eventsUri = Uri.parse("content://com.android.calendar/events");

                                // Looks up the parent event by _id to copy its zone, all-day flag,
                                // sync id and account into the exception; the _id filter makes at
                                // most one row match.
                                Cursor eventCursor = appContext.getContentResolver().query(
                                        eventsUri,
                                        new String[]{"calendar_timezone", "allDay", "calendar_id", CalendarContract.Events._SYNC_ID, CalendarContract.Events.ACCOUNT_NAME, CalendarContract.Events.DTSTART, CalendarContract.Events.ACCOUNT_TYPE},
                                        "_id=" + eid,
                                        null, null);
                                int exceptionId = -1;
                                while (eventCursor.moveToNext()) {
                                    String cTimezone = eventCursor.getString(0);
                                    String cAllDay = eventCursor.getString(1);
                                    String cSyncId = eventCursor.getString(3);
                                    String accountName = eventCursor.getString(4);
                                    String accountType = eventCursor.getString(6);
                                    ContentValues exceptionValues = new ContentValues();
                                    exceptionValues.put(CalendarContract.Events.TITLE, title);
                                    exceptionValues.put(Events.EVENT_TIMEZONE, cTimezone);
                                    exceptionValues.put(Events.ORIGINAL_SYNC_ID, cSyncId);
                                    exceptionValues.put(Events.HAS_ALARM, "0");
                                    exceptionValues.put(Events.HAS_ATTENDEE_DATA, "0");
                                    exceptionValues.put(Events.ALL_DAY, cAllDay);
                                    exceptionValues.put(CalendarContract.Events.DTSTART, newStartTime);
                                    exceptionValues.put(CalendarContract.Events.ORIGINAL_INSTANCE_TIME, newStartTime);
                                    // A canceled exception at the instance's original time hides
                                    // that single occurrence while the series stays.
                                    exceptionValues.put(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CANCELED);

                                    Uri exceptionUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_EXCEPTION_URI, eid);

                                    Uri.Builder exceptionUriBuilder = exceptionUri.buildUpon();
                                    // The exception insert is made as a sync adapter for the
                                    // parent's account, so the account name and type from the
                                    // parent row go into the URI.
                                    exceptionUriBuilder.appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true");
                                    exceptionUriBuilder.appendQueryParameter(CalendarContract.Events.ACCOUNT_NAME, accountName);
                                    exceptionUriBuilder.appendQueryParameter(CalendarContract.Events.ACCOUNT_TYPE, accountType);
                                    exceptionUri = exceptionUriBuilder.build();

                                    Uri exceptionInsertUri = appContext.getContentResolver().insert(exceptionUri, exceptionValues);

                                    try {
                                        // The new exception's id is the last path segment of the
                                        // returned URI; a null URI or a non-numeric segment is
                                        // logged and ignored.
                                        exceptionId = Integer.parseInt(exceptionInsertUri.getLastPathSegment());
                                    } catch (Exception ex) {
                                        Log.i("ex:", ex.toString());
                                    }
                                }
                                eventCursor.close();
                            }
                        }
                    } catch (Exception ex) {
                        Log.i("ExceptionParsingUpdate:", ex.toString());
                    }
                } catch (Exception ex) {
                    Log.i("ExceptionParsingUpdate:", ex.toString());
                }
            }

            Log.i("onReceive2:", "#" + fields.length + " " + dataString);

            // Reads below use these positions by number (0 to 3, 7 to 9 and 17 to 21), so
            // reordering or inserting entries changes which column each read returns.
            String INSTANCE_PROJECTION[] = new String[]{
                    CalendarContract.Instances._ID,                           // 0
                    CalendarContract.Instances.TITLE,                         // 1
                    CalendarContract.Instances.EVENT_LOCATION,                // 2
                    CalendarContract.Instances.ALL_DAY,                       // 3
                    CalendarContract.Instances.HAS_ALARM,                     // 4
                    CalendarContract.Instances.DISPLAY_COLOR,                 // 5
                    CalendarContract.Instances.RRULE,                         // 6
                    CalendarContract.Instances.BEGIN,                         // 7
                    CalendarContract.Instances.END,                           // 8
                    CalendarContract.Instances.EVENT_ID,                      // 9
                    CalendarContract.Instances.START_DAY,                     // 10
                    CalendarContract.Instances.END_DAY,                       // 11
                    CalendarContract.Instances.SELF_ATTENDEE_STATUS,          // 12
                    CalendarContract.Events.ORGANIZER,                        // 13
                    CalendarContract.Events.OWNER_ACCOUNT,                    // 14
                    CalendarContract.Events.CAN_ORGANIZER_RESPOND,            // 15
                    CalendarContract.Instances.EVENT_TIMEZONE,                // 16
                    CalendarContract.Instances.DESCRIPTION,                   // 17
                    CalendarContract.Instances.CALENDAR_ID,                   // 18
                    CalendarContract.Instances.DURATION,                      // 19
                    CalendarContract.Instances.STATUS,                        // 20
                    CalendarContract.Instances.VISIBLE,                       // 21
            };
            // Run query
            Cursor cursor = null;

            Date beginTime = new Date();
            // Window of 365 days back and three 365-day spans ahead of now. The Instances URI
            // takes begin and end millis as path segments, and recurring events are expanded into
            // one row per occurrence inside that range.
            long startMillis = beginTime.getTime() - (DateUtils.DAY_IN_MILLIS * 365); // substract one year
            long endMillis = beginTime.getTime() + (DateUtils.DAY_IN_MILLIS * 365 * 3); // add three years

            Log.e(TAG, "querying: " + new Date(startMillis) + "-" + new Date(endMillis));
            ContentResolver cr = context.getContentResolver();
            Uri.Builder uri = CalendarContract.Instances.CONTENT_URI.buildUpon();
            ContentUris.appendId(uri, startMillis);
            ContentUris.appendId(uri, endMillis);

            cursor = cr.query(uri.build(), INSTANCE_PROJECTION, null, null, null);

            Log.e(TAG, "number Events: " + cursor.getCount());

            StringBuilder eventsString = new StringBuilder();
            while (cursor.moveToNext()) {
                String visible = cursor.getString(21);
                // Only instances whose visible column is "1" are sent.
                if (visible.equals("1")) {
                    String calendarName = calNames.get(cursor.getInt(18));
                    long instanceId = cursor.getLong(0);
                    String title = cursor.getString(1);

                    long eventId = cursor.getLong(9);

                    long begin = cursor.getLong(7);

                    long end = cursor.getLong(8);

                    int allday = cursor.getInt(3);
                    String os_desc = cursor.getString(17);
                    String os_location = cursor.getString(2);
                    String os_duration = cursor.getString(19);
                    String os_status = cursor.getString(20);
                    if (os_desc == null)
                        os_desc = "";
                    if (os_location == null)
                        os_location = "";

                    // instances of recurring events carry a duration
                    boolean isRecurring = os_duration != null;

                    // Formats in UTC and shifts by hand. A timed begin of 09:00 UTC in a zone two
                    // hours ahead becomes begin plus 7200000 ms and prints hour 11, the local wall
                    // time. All-day begins are already at midnight UTC and print unchanged.
                    SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy;MM;dd;HH;mm");
                    dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                    long offset_olson = TimeZone.getDefault().getOffset(begin);
                    // Only used in the log line below.
                    long offset_minutes = offset_olson / DateUtils.MINUTE_IN_MILLIS;

                    Date localStart = allday == 0 ? new Date(begin + TimeZone.getDefault().getOffset(begin))
                            : new Date(begin);
                    String startText = dateFormatter.format(localStart);

                    // All-day ends are exclusive midnights, so one day is subtracted to send the
                    // last day itself: an event stored from midnight of day D to midnight of D+1
                    // is sent as ending on day D.
                    Date localEnd = allday == 0 ? new Date(end + TimeZone.getDefault().getOffset(end))
                            : new Date(end - DateUtils.DAY_IN_MILLIS);
                    String endText = dateFormatter.format(localEnd);

                    // Short keys: instance id, event id, calendar name, start, end, all-day flag,
                    // title, description, location and a 1/0 recurring flag; start and end use
                    // semicolons between fields.
                    JSONObject eventJson = new JSONObject();
                    try {
                        eventJson.put("ii", instanceId);
                        eventJson.put("ei", eventId);
                        eventJson.put("c", calendarName);
                        eventJson.put("s", startText);
                        eventJson.put("e", endText);
                        eventJson.put("a", allday);
                        eventJson.put("t", title);
                        eventJson.put("d", os_desc);
                        eventJson.put("l", os_location);
                        eventJson.put("r", isRecurring ? 1 : 0);
                    } catch (Exception exx) {
                        exx.printStackTrace();
                    }

                    // Objects are joined with commas; the trailing comma is removed afterwards and
                    // the whole list is wrapped in brackets, so an empty result is sent as "[]".
                    eventsString.append(eventJson.toString() + ",");
                    Log.e(TAG, "EVENT: " + offset_minutes + " " + eventJson.toString() + os_status + visible);
                }
            }
            cursor.close();

            if (eventsString.length() > 0)
                eventsString.setLength(eventsString.length() - 1);
            String eventList = eventsString.toString();

            // field 5 "false" lets an unchanged list be answered with NO_CHANGE
            String reply = eventList;
            // The NO_CHANGE shortcut applies only when field 5 is exactly "false" and the list
            // equals the last one sent; otherwise lastJson is replaced, even when field 5 asks for
            // the full list.
            if (fields[5].equals("false") && reply.equals(lastJson)) {
                reply = "NO_CHANGE";
                Log.e(TAG, "NO_CHANGE");

            } else {
                lastJson = eventList;
                Log.e(TAG, "CHANGES");
            }

            // Either the list or NO_CHANGE is wrapped, so the peer receives "[NO_CHANGE]" in the
            // unchanged case.
            final String message = "[" + reply + "]";
            try {
                // Sending happens on a new thread for each request. The handler is read again when
                // the thread runs, so a connection lost in between means nothing is sent, and send
                // failures are only printed.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (mConnectionHandler != null) {
                                mConnectionHandler.send(HELLOACCESSORY_CHANNEL_ID, message.getBytes());
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }).start();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Clears the shared connection so later onReceive calls return at once until a new
         * connection succeeds; the posted runnable does nothing.
         */
        @Override
        protected void onServiceConnectionLost(int reason) {
            try {
                mConnectionHandler = null;
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                    }
                });
            } catch (Exception e) {
                Log.i("onServiceConnectionLost", "Exception!" + reason);
                Log.i("error", e.toString());
            }
        }
    }


}
