package com.zalvanix.app.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.zalvanix.app.Dashboard;
import com.zalvanix.app.ui.dashboard.DashboardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContactBridgeTest {

    /** The phone's contacts: one picked phone row, with the number a test sets. */
    public static class PickedPhone extends ContentProvider {
        static String number;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor row = new MatrixCursor(projection);
            row.addRow(new Object[] {"Budi", number});
            return row;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void withoutPermissionItIsAskedForAndNoPickerOpens() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        DashboardActivity activity = Dashboard.start();
        ContactBridge bridge = (ContactBridge) Dashboard.bridge(activity, "AndroidContact");

        bridge.openContactPicker();

        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(103, asked.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.READ_CONTACTS}, asked.requestedPermissions);
        for (ShadowActivity.IntentForResult started;
                (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            assertNotEquals(Intent.ACTION_PICK, started.intent.getAction());
        }
        Dashboard.idle(0);
        assertEquals("Izin kontak diperlukan. Setelah izinkan, coba lagi.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePickedNameAndCleanedNumberReachThePage() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(PickedPhone.class, ContactsContract.AUTHORITY);
        PickedPhone.number = "(021) 555-01.23";
        DashboardActivity activity = Dashboard.start();
        ContactBridge bridge = (ContactBridge) Dashboard.bridge(activity, "AndroidContact");

        bridge.openContactPicker();

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, started.intent.getAction());
        assertEquals(Phone.CONTENT_TYPE, started.intent.getType());
        assertEquals(500, started.requestCode);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
            new Intent().setData(Uri.withAppendedPath(Phone.CONTENT_URI, "7")));

        String js = Dashboard.awaitScript(activity, "onContactPicked('");
        assertTrue(js.contains("window.onContactPicked('Budi','0215550123');"));

        PickedPhone.number = "0812 555\\";
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
            new Intent().setData(Uri.withAppendedPath(Phone.CONTENT_URI, "8")));
        js = Dashboard.awaitScript(activity, "0812555");
        assertTrue(js.contains("window.onContactPicked('Budi','0812555\\\\');"));
    }

    @Test
    public void thePagesContactButtonsOpenThePicker() throws Exception {
        DashboardActivity activity = Dashboard.start();

        String out = Dashboard.page(activity, "<button onclick=\"pickContact(this)\">Kontak</button>",
            "document.querySelector('button').click();");

        assertTrue(out.contains("AndroidContact.openContactPicker()\n"));
        assertFalse(out.contains("prompt("));
    }
}
