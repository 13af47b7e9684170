/*
 * Feeds each model parser hand-written JSON and checks three things: which keys are required,
 * shown by a JSONException when they are missing; which optional keys fall back to "" or to null;
 * and how a success flag with its message decides between records, an empty list and null. Each
 * test covers one model type, with the required keys and the missing-key defaults side by side.
 */
package com.android.clacam.earoneclient.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

/**
 * What each parser requires, and what it makes of missing optional keys.
 */
public class ParsersTest {

    private static JSONObject json(String text) throws JSONException {
        return new JSONObject(text);
    }

    @Test
    public void songNeedsArtistAndTitleAndKeepsTheLinkDateAndLabel() throws JSONException {
        // The song has no label key, so the assertion below expects the "" default.
        List<Song> songs = Song.parseList(json("{\"items\":[{\"artist\":\"A\",\"title\":\"T\",\"diffpos\":\"https://store/1\","
                + "\"showcasedate\":\"Friday 18 December 2026\",\"trendimagelabel\":\"3\",\"itunesurl\":\"u\"}]}"));
        Song song = songs.get(0);
        assertEquals("https://store/1", song.diffPos);
        assertEquals("Friday 18 December 2026", song.showcaseDate);
        assertEquals("3", song.trendImageLabel);
        assertEquals("", song.label);
        assertEquals("u", song.itunesUrl);
        // With both "itunes" and "itunesurl" present, itunesUrl takes the "itunes" value, "i" over
        // "u".
        assertEquals("i", Song.parseList(json("{\"items\":[{\"artist\":\"A\",\"title\":\"T\",\"itunes\":\"i\",\"itunesurl\":\"u\"}]}"))
                .get(0).itunesUrl);
        assertThrows(JSONException.class, () -> Song.parseList(json("{\"items\":[{\"artist\":\"A\"}]}")));
        // A list outside "items" is rejected, so each parser is tied to its own container key.
        assertThrows(JSONException.class, () -> Song.parseList(json("{\"result\":[]}")));
    }

    @Test
    public void artistNeedsAnIdAndDefaultsTheRest() throws JSONException {
        Artist artist = Artist.parseList(json("{\"items\":[{\"artistId\":\"7\",\"artist\":\"Nina\"}]}")).get(0);
        assertEquals("Nina", artist.artistName);
        assertEquals("", artist.photoUrl);
        assertEquals("", artist.coverUrl);
        assertThrows(JSONException.class, () -> Artist.parseList(json("{\"items\":[{\"artist\":\"Nina\"}]}")));
    }

    @Test
    public void newsNeedsAnIdAndDefaultsTheRest() throws JSONException {
        News news = News.parseList(json("{\"items\":[{\"id\":\"5\",\"title\":\"T\",\"imagesmall\":\"s\"}]}")).get(0);
        assertEquals("T", news.title);
        assertEquals("s", news.imageSmall);
        assertEquals("", news.link);
        assertThrows(JSONException.class, () -> News.parseList(json("{\"items\":[{\"title\":\"T\"}]}")));
    }

    @Test
    public void chartRecordNormalisesAMissingScoreAndReadsTheTrack() throws JSONException {
        String track = "\"track\":{\"artist\":\"A\",\"title\":\"T\",\"artistPhotoUrl\":{\"400\":\"p\"},\"artworkUrl\":{}}";
        // Of the four tracks, only the first has a track object. The others show that a scoreNow
        // of "null", of "" and a missing one all end as "-", with trend 0 and title null.
        List<ChartRecord> records = ChartRecord.parseList(json("{\"result\":{\"tracks\":["
                + "{\"songId\":\"1\",\"scoreNow\":\"12.5\",\"trend\":2," + track + "},"
                + "{\"songId\":\"2\",\"scoreNow\":\"null\"},{\"songId\":\"3\",\"scoreNow\":\"\"},{\"songId\":\"4\"}]}}"));
        assertEquals("12.5", records.get(0).scoreNow);
        assertEquals(2.0, records.get(0).trend, 0);
        assertEquals("p", records.get(0).artistPhotoUrl400);
        assertEquals("", records.get(0).artworkUrl100);
        for (int i = 1; i < 4; i++) {
            assertEquals("-", records.get(i).scoreNow);
            assertEquals(0.0, records.get(i).trend, 0);
            assertEquals(null, records.get(i).title);
        }
        // A missing extraInfo gives "", but a missing startDate gives null, as the next assertion
        // shows.
        JSONObject festival = json("{\"result\":{\"startDate\":\"2026-02-10\",\"tracks\":[]}}");
        assertEquals("2026-02-10", ChartRecord.getStartDate(festival));
        assertEquals("", ChartRecord.getExtraInfo(festival));
        assertEquals(null, ChartRecord.getStartDate(json("{\"result\":{}}")));
        assertThrows(JSONException.class, () -> ChartRecord.parseList(json("{\"tracks\":[]}")));
    }

    @Test
    public void aSearchAnswerIsRecordsNoneOrLoginRequired() throws JSONException {
        List<RealTimeRecord> found = RealTimeRecord.parseResponse(json("{\"success\":true,\"message\":\"\","
                + "\"result\":{\"records\":[{\"PlayonId\":\"9\",\"Title\":\"T\",\"DataPlay\":\"2026/12/15 14:05:09\"}]}}"));
        assertEquals("T", found.get(0).title);
        assertEquals("", found.get(0).artist);
        // A success with the "no records" message gives an empty list. A failure reading "login
        // required" gives null, and any other failure throws, so callers meet three distinct
        // outcomes.
        assertTrue(RealTimeRecord.parseResponse(json("{\"success\":true,\"message\":\"no records\"}")).isEmpty());
        assertEquals(null, RealTimeRecord.parseResponse(json("{\"success\":false,\"message\":\"login required\"}")));
        assertThrows(JSONException.class, () -> RealTimeRecord.parseResponse(json("{\"success\":false,\"message\":\"other\"}")));
    }

    @Test
    public void broadcastersNeedAnIdAndAFailureGivesNone() throws JSONException {
        BroadcasterRecord record = BroadcasterRecord.parseList(json("{\"success\":true,\"result\":{\"records\":"
                + "[{\"BroadcasterId\":\"4\",\"BroadcasterName\":\"Radio Laguna\",\"Priority\":\"2\"}]}}")).get(0);
        assertEquals("Radio Laguna", record.broadcasterName);
        assertEquals("2", record.priority);
        assertEquals("", record.spins);
        // A failed answer gives no broadcasters instead of an error. A record without
        // BroadcasterId, or an answer lacking both success and records, throws.
        assertTrue(BroadcasterRecord.parseList(json("{\"success\":false}")).isEmpty());
        assertThrows(JSONException.class, () -> BroadcasterRecord.parseList(json("{\"success\":true,\"result\":{\"records\":[{}]}}")));
        assertThrows(JSONException.class, () -> BroadcasterRecord.parseList(json("{\"result\":{}}")));
    }

    @Test
    public void versionsNeedASongIdAndTheAllVersionsEntryIsNoSong() throws JSONException {
        ArrayList<TrackRecord> versions = TrackRecord.parseList(json("{\"result\":{\"records\":[{\"SongId\":\"0\",\"Title\":\"All\"},"
                + "{\"SongId\":\"1011\",\"Title\":\"Radio Edit\"},{\"SongId\":\"1012\"}]}}"));
        assertEquals("", versions.get(2).title);
        // The "0" entry is dropped and the other ids keep their order, while an empty list gives
        // an empty result.
        assertEquals(Arrays.asList("1011", "1012"), TrackRecord.extractSongIds(versions));
        assertTrue(TrackRecord.extractSongIds(new ArrayList<>()).isEmpty());
        assertThrows(JSONException.class, () -> TrackRecord.parseList(json("{\"result\":{\"records\":[{\"Title\":\"T\"}]}}")));
    }

    @Test
    public void theRealtimeChartIsATopLevelListOfRecords() throws JSONException {
        // The records sit at the top level here, and an empty record still parses with "" fields.
        // The nested result form used by search answers is rejected.
        List<RealTimeRecord> chart = RealTimeRecord.parseList(json("{\"records\":[{\"Pos\":\"1\",\"Title\":\"T\"},{}]}"));
        assertEquals("1", chart.get(0).pos);
        assertEquals("", chart.get(1).title);
        assertThrows(JSONException.class, () -> RealTimeRecord.parseList(json("{\"result\":{\"records\":[]}}")));
    }

    @Test
    public void notificationsNeedRecipientAndDate() throws JSONException {
        // success is false, yet the record is still read, so this parser does not depend on the
        // flag. Recipient and datainvio are both needed.
        NotificationRecord sent = NotificationRecord.parseList(json("{\"success\":false,\"result\":{\"records\":"
                + "[{\"recipient\":\"+39333\",\"datainvio\":\"2026-12-16 11:02:00\"}]}}")).get(0);
        assertEquals("+39333", sent.recipientId);
        assertEquals("", sent.alertTitle);
        assertThrows(JSONException.class, () -> NotificationRecord.parseList(json("{\"success\":true,\"result\":{\"records\":"
                + "[{\"recipient\":\"+39333\"}]}}")));
        assertThrows(JSONException.class, () -> NotificationRecord.parseList(json("{\"result\":{\"records\":[]}}")));
    }

    @Test
    public void aRecipientLookupKeepsItsStatusAndDetailsWhenGiven() throws JSONException {
        OneSignalRecipient found = OneSignalRecipient.Builder.fromJson(json("{\"success\":true,\"message\":\"recipient exists\","
                + "\"result\":{\"nome\":\"Mario\",\"recipient\":\"+39333\",\"giorniconsentiti\":\"127\"}}")).build();
        assertEquals("Mario", found.firstName);
        assertEquals("+39333", found.recipientPhoneNumber);
        assertEquals("127", found.daysAllowed);
        assertEquals("", found.email);
        // Without a result the lookup still builds: success is false and the detail fields stay
        // null.
        OneSignalRecipient none = OneSignalRecipient.Builder.fromJson(json("{\"message\":\"login required\"}")).build();
        assertEquals(false, none.success);
        assertEquals(null, none.firstName);
    }

    @Test
    public void aLoginAnswerIsAFailureUnlessItSaysSoAndKeepsTheProfileGiven() throws JSONException {
        UserLogin user = UserLogin.parse(json("{\"success\":true,\"result\":{\"username\":\"mario\",\"company_name\":\"Radio Demo\","
                + "\"end_date\":\"2027-07-04 23:59:59\"}}"));
        assertTrue(user.success);
        assertEquals("Radio Demo", user.companyName);
        assertEquals("2027-07-04 23:59:59", user.endDate);
        assertEquals("", user.firstName);
        // success given as the string "yes" counts as false, the message is kept, and userName is
        // null because no result is present.
        UserLogin failed = UserLogin.parse(json("{\"success\":\"yes\",\"message\":\"login required\"}"));
        assertEquals(false, failed.success);
        assertEquals("login required", failed.message);
        assertEquals(null, failed.userName);
    }
}
