/*
 * Each case builds a single ChartRecord from JSON shaped like a chart track and binds it in a new
 * SanremoTrendAdapter through a holder made on Host's parent. It then reads the bound row's
 * position and score texts, its cover image and how many trend arrows are visible. The two row
 * overloads differ only in the track object: one supplies an artist photo, the other lets a case
 * leave photo and artwork out.
 */
package com.android.clacam.earoneclient.adapter;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.clacam.earoneclient.model.ChartRecord;
import com.xdevel.earoneclient.R;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SanremoTrendAdapterTest {

    /** The row the adapter shows for one track. */
    private static View row(String score, String position, String exhibitionDay, int trend) throws Exception {
        // The artwork object is present but empty, so only the 400 artist photo can supply an
        // image.
        return row(score, position, exhibitionDay, trend, new JSONObject().put("artist", "A").put("title", "T")
                .put("artistPhotoUrl", new JSONObject().put("400", "http://127.0.0.1:9/p.png")).put("artworkUrl", new JSONObject()));
    }

    private static View row(String score, String position, String exhibitionDay, int trend, JSONObject track) throws Exception {
        JSONObject json = new JSONObject().put("songId", "1").put("position", position).put("exhibitionDay", exhibitionDay)
                .put("trend", trend).put("track", track);
        // With a null score the key is left out entirely, which is the unscored case the last test
        // relies on.
        if (score != null) {
            json.put("scoreNow", score);
        }
        ArrayList<ChartRecord> records = new ArrayList<>();
        records.add(ChartRecord.Builder.fromJson(json).build());
        SanremoTrendAdapter adapter = new SanremoTrendAdapter(records, null);
        SanremoTrendAdapter.SanremoTrendViewHolder holder = adapter.onCreateViewHolder(Host.parent(), 0);
        adapter.onBindViewHolder(holder, 0);
        return holder.itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * The count covers the visible children of the trend strip; whether the strip itself is
     * visible is asserted separately.
     */
    private static int arrows(View row) {
        ViewGroup strip = row.findViewById(R.id.sanremo_trend_layout);
        int shown = 0;
        for (int i = 0; i < strip.getChildCount(); i++) {
            shown += strip.getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        return shown;
    }

    @Test
    public void aScoredTrackShowsItsPositionOneDecimalAndOneArrowMoreThanItsTrend() throws Exception {
        // A trend of 2 must show 3 arrows, and "12.345" is cut to "12.3".
        View row = row("12.345", "3", "2", 2);
        assertEquals("3", text(row, R.id.realtime_item_pos_textview));
        assertEquals("12.3", text(row, R.id.realtime_item_score_textview));
        assertEquals(3, arrows(row));
        assertEquals(View.VISIBLE, row.findViewById(R.id.sanremo_trend_layout).getVisibility());

        // Here the position shows a star, which the first case with exhibitionDay 2 did not. The
        // score "12." loses its dot, and a trend of 4 gives 5 arrows.
        row = row("12.", "1", "5", 4);
        assertEquals("1*", text(row, R.id.realtime_item_pos_textview));
        assertEquals("12", text(row, R.id.realtime_item_score_textview));
        assertEquals(5, arrows(row));

        // A whole score such as "150" is shown without any decimal.
        assertEquals("150", text(row("150", "2", "2", 0), R.id.realtime_item_score_textview));
    }

    @Test
    public void aTrackWithoutPhotoOrArtworkShowsThePlaceholder() throws Exception {
        View row = row("12.3", "4", "2", 0, new JSONObject().put("artist", "A").put("title", "T"));
        assertEquals("T", text(row, R.id.realtime_item_title_textview));
        // The Robolectric shadow reports the resource the cover drawable was created from, which
        // must be the image_error placeholder.
        assertEquals(R.drawable.image_error, org.robolectric.Shadows.shadowOf(
                ((android.widget.ImageView) row.findViewById(R.id.realtime_item_cover_imageview)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aTrackWithoutScoreShowsDashesAndNoArrows() throws Exception {
        // With no score and an empty position both texts become "-". The strip is INVISIBLE rather
        // than GONE, so it still takes its space in the layout.
        View row = row(null, "", "5", 0);
        assertEquals("-", text(row, R.id.realtime_item_pos_textview));
        assertEquals("-", text(row, R.id.realtime_item_score_textview));
        assertEquals(View.INVISIBLE, row.findViewById(R.id.sanremo_trend_layout).getVisibility());
    }
}
