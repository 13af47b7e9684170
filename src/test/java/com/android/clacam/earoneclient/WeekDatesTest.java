/*
 * Checks the two date ranges MainActivity computes, reading them back from the dd/MM/yy strings at
 * indexes 1 and 2. Every check is made against today's date, so the results hold on any day the
 * test runs.
 */
package com.android.clacam.earoneclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeekDatesTest {

    private static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("dd/MM/yy");
    /**
     * The activity is built with new and never created, so only these date methods are used on it.
     */
    private final MainActivity activity = new MainActivity();

    @Test
    public void theChartWeekIsTheLastWholeFridayToThursday() {
        String[] week = activity.getChartWeekDates();
        LocalDate friday = LocalDate.parse(week[1], SHOWN);
        LocalDate thursday = LocalDate.parse(week[2], SHOWN);
        LocalDate today = LocalDate.now();
        assertEquals(DayOfWeek.FRIDAY, friday.getDayOfWeek());
        assertEquals(friday.plusDays(6), thursday);
        // whatever today is, the week ended before it and no whole week lies between
        long daysSince = ChronoUnit.DAYS.between(thursday, today);
        assertTrue(daysSince >= 1 && daysSince <= 7);
    }

    @Test
    public void thePreviousWeekRunsFromTheLatestFridayToToday() {
        String[] week = activity.getPreviousWeekDates();
        LocalDate friday = LocalDate.parse(week[1], SHOWN);
        assertEquals(DayOfWeek.FRIDAY, friday.getDayOfWeek());
        // On a Friday, the range starts today, giving 0 days; otherwise it starts at most six days
        // back and always ends today.
        assertTrue(ChronoUnit.DAYS.between(friday, LocalDate.now()) < 7);
        assertEquals(LocalDate.now(), LocalDate.parse(week[2], SHOWN));
    }
}
