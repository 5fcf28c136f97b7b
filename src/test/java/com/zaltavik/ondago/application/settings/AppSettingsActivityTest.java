/*
 * Two tests drive the app settings screen, opened through its deep link. The first lays out the
 * settings list and picks Imperial in the first row and the 12-hour clock in the second through
 * their choice dialogs, checking the labels shown. It then builds a fresh SettingsManager over the
 * same file manager and environment to show that both choices were saved. The second taps the
 * manual sync row and checks the no-data alert. It then taps the export row and reads the shared
 * content URI back through the content resolver, comparing its bytes with the offline data
 * storage.
 */
package com.zaltavik.ondago.application.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.raldelio.ondagocommon.application.settings.AppSettingsResources;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.settings.MeasurementUnit;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.settings.TimeUnit;
import com.zaltavik.ondago.AppTest;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.application.JobSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;

/**
 * The `settings` link opens the app settings; a chosen unit and time format are saved; the manual
 * sync and local database export rows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsActivityTest extends AppTest {

    @Test
    public void chosenUnitAndTimeFormatAreStoredAndReadBack() {
        ResourceManager resources = engine().resourceManager();
        AppSettingsActivity activity = openLink("ondago://settings", AppSettingsActivity.class);
        assertEquals(resources.getString(AppSettingsResources.TITLE), activity.getTitle().toString());
        RecyclerView rows = activity.findViewById(R.id.vertical_scroll_layout);
        // Measuring and laying out the RecyclerView in a 1080 by 1920 frame creates its row views,
        // which getChildAt needs.
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 1920);

        View unitRow = rows.getChildAt(0);
        // Each row label is the resource text followed by a colon.
        assertEquals(resources.getString(AppSettingsResources.MEASUREMENT_UNIT) + ":", label(unitRow, R.id.name_label));
        choose(unitRow, 1); // Metric, Imperial
        assertEquals(resources.getString(AppSettingsResources.IMPERIAL), label(unitRow, R.id.selected_value_label));

        View timeRow = rows.getChildAt(1);
        assertEquals(resources.getString(AppSettingsResources.SYSTEM_TIME) + ":", label(timeRow, R.id.name_label));
        choose(timeRow, 0); // 12-hour, 24-hour
        assertEquals(resources.getString(AppSettingsResources.FORMAT_12_HOUR_CLOCK), label(timeRow, R.id.selected_value_label));

        // A settings manager reading the saved file sees both choices.
        SettingsManager reread = new SettingsManager(engine().fileManager(), engine().environment());
        // A new manager is used instead of the engine's, so the values must come from what was
        // saved and not from the manager that made the change.
        assertEquals(MeasurementUnit.IMPERIAL.intValue(), reread.getMeasurementUnit());
        // The time unit is compared in its int form, the same form getTimeUnit returns.
        assertEquals(TimeUnit.toInt(TimeUnit.FORMAT_12_HOUR_CLOCK).intValue(), reread.getTimeUnit());
    }

    /**
     * The manual sync row tells there is nothing to send yet; the export row hands the local database
     * to the share chooser as a file another app can read.
     */
    @Test
    public void manualSyncAndExportRowsSyncAndShareTheLocalData() throws Exception {
        ResourceManager resources = engine().resourceManager();
        AppSettingsActivity activity = openLink("ondago://settings", AppSettingsActivity.class);
        RecyclerView rows = JobSteps.layOut((RecyclerView) activity.findViewById(R.id.vertical_scroll_layout));

        JobSteps.clickText(rows, resources.getString(AppSettingsResources.MANUAL_SYNC));
        // The sync answers asynchronously, so the test waits up to 10000 ms for a showing latest
        // dialog before reading its title.
        waitUntil("the sync answer", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000);
        assertEquals(resources.getString(AppSettingsResources.MANUAL_SYNC_NO_DATA_TO_SYNC_TITLE),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // The sync alert is dismissed before the export row is clicked.
        ShadowDialog.getLatestDialog().dismiss();

        JobSteps.clickText(rows, resources.getString(AppSettingsResources.EXPORT_LOCAL_DATABASE));
        // The chooser wraps the intent that carries the exported file in EXTRA_STREAM.
        Intent chooser = nextStartedActivity(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The content scheme means the file is handed out through a content provider rather than
        // as a file path, which lets another app read it.
        assertEquals("content", stream.getScheme());
        try (InputStream in = activity.getContentResolver().openInputStream(stream)) {
            // Byte-for-byte equality shows the shared file holds exactly the offline data storage.
            assertArrayEquals(engine().fileManager().getOfflineDataStorage(), in.readAllBytes());
        }
    }

    private static String label(View row, int id) {
        // The row must contain the view and it must be a TextView, or the cast or call throws and
        // the test fails.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void choose(View row, int index) {
        row.findViewById(R.id.select_button).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The item is clicked by its position in the dialog's list view, so the index must match a
        // child the list has already created. The positive button then confirms the choice.
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(index), index, index);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the choice be applied before the caller reads the row's labels.
        idle();
    }
}
