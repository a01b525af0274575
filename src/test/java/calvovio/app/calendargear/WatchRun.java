package calvovio.app.calendargear;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentUris;
import android.content.ContentValues;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

import com.android.providers.calendar.CalendarProvider;
import com.samsung.android.sdk.accessory.SAPeerAgent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.TimeZone;

/**
 * The app's start: Robolectric plays a Samsung phone with a Google calendar whose user allowed the permissions,
 * the accessory framework creates the agent and a watch connects and sends each line of -Drequests=FILE;
 * each answer is printed. A line "PHONE:{columns}" is instead an event that the phone's own calendar app adds.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchRun {
    static final int CHANNEL = 104;
    static final String PRIMARY_CALENDAR = "phone.owner@gmail.com";

    /** A Samsung phone with its calendar provider. */
    static void phone() {
        ShadowBuild.setManufacturer("samsung");
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
    }

    static long calendar(String displayName, int visible) {
        ContentValues calendar = new ContentValues();
        calendar.put(Calendars.CALENDAR_DISPLAY_NAME, displayName);
        calendar.put(Calendars.IS_PRIMARY, 1);
        calendar.put(Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
        calendar.put(Calendars.VISIBLE, visible);
        return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(Calendars.CONTENT_URI, calendar));
    }

    static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR,
                Manifest.permission.WRITE_CALENDAR, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The framework creates the agent and a watch connects to it. */
    static SAPeerAgent connectWatch() {
        SAPeerAgent watch = new SAPeerAgent("SM-R800");
        watch.requestServiceConnection(new ProviderService(RuntimeEnvironment.getApplication()));
        return watch;
    }

    @Test
    public void run() throws Exception {
        phone();
        calendar(PRIMARY_CALENDAR, 1);
        grantPermissions();
        SAPeerAgent watch = connectWatch();
        for (String request : Files.readAllLines(Paths.get(System.getProperty("requests")))) {
            if (request.startsWith("PHONE:")) {
                JSONObject columns = new JSONObject(request.substring("PHONE:".length()));
                ContentValues event = new ContentValues();
                for (Iterator<String> keys = columns.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    event.put(key, columns.getString(key));
                }
                System.out.println(RuntimeEnvironment.getApplication().getContentResolver().insert(Events.CONTENT_URI, event));
                continue;
            }
            watch.send(CHANNEL, request);
            System.out.println(watch.nextReceived(10000));
        }
    }
}
