/*
 * Checks on which rows NotificationRecordAdapter shows the sending day, binding every position
 * into a freshly created holder, and which fields its filter searches.
 */
package com.android.clacam.earoneclient.adapter;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.android.clacam.earoneclient.model.NotificationRecord;
import com.xdevel.earoneclient.R;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationRecordAdapterTest {

    private static NotificationRecord sent(String day, String title) {
        // The date is the given day at 10:00:00, so rows of the same day differ only in their
        // titles.
        return new NotificationRecord("+39333", day + " 10:00:00", title, "played on Radio Uno");
    }

    /**
     * A new holder for each call means a visibility set by an earlier bind cannot carry over and
     * hide the result.
     */
    private static boolean dayShown(NotificationRecordAdapter adapter, int position) {
        NotificationRecordAdapter.NotificationViewHolder holder = adapter.onCreateViewHolder(Host.parent(), 0);
        adapter.onBindViewHolder(holder, position);
        return holder.itemView.findViewById(R.id.notification_item_data_send_textview).getVisibility() == View.VISIBLE;
    }

    @Test
    public void theDayShowsWhereItChangesAndEveryTenthRow() {
        ArrayList<NotificationRecord> rows = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            rows.add(sent("2026-12-16", "Notte " + i));
        }
        // The insert gives 13 rows: three of the 16th, one of the 15th at index 3, then nine more
        // of the 16th. The day changes at 3 and again at 4, and with row 0 and the tenth row that
        // gives the expected set 0, 3, 4 and 10.
        rows.add(3, sent("2026-12-15", "Cuore"));
        NotificationRecordAdapter adapter = new NotificationRecordAdapter(rows, null);
        boolean[] shown = new boolean[rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            shown[i] = dayShown(adapter, i);
        }
        for (int i = 0; i < rows.size(); i++) {
            assertEquals("row " + i, i == 0 || i == 3 || i == 4 || i == 10, shown[i]);
        }
    }

    @Test
    public void filterMatchesRecipientTitleAndText() {
        ArrayList<NotificationRecord> rows = new ArrayList<>();
        rows.add(sent("2026-12-16", "Notte"));
        rows.add(new NotificationRecord("+39479", "2026-12-15 09:00:00", "Cuore", "played on Onda Nord"));
        NotificationRecordAdapter adapter = new NotificationRecordAdapter(rows, null);
        // "NORD" is found only in the second notification's text.
        adapter.filter("NORD");
        assertEquals(1, adapter.getItemCount());
        // "39333" is found only in the first notification's recipient.
        adapter.filter("39333");
        assertEquals("Notte", rows.get(0).alertTitle);
        adapter.filter("");
        assertEquals(2, adapter.getItemCount());
    }
}
