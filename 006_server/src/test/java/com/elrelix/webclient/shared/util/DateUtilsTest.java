package com.elrelix.webclient.shared.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Times of day, first days of weeks and ISO week numbers of the shared date helpers. */
class DateUtilsTest {

    private final int firstDayOfWeek = DateUtils.getFirstDayOfWeek();
    private final double dayStartsAt = DateUtils.getDayStartsAt();

    @AfterEach
    void restoreSettings() {
        DateUtils.setFirstDayOfWeek(firstDayOfWeek);
        DateUtils.setDayStartsAt(dayStartsAt);
    }

    @Test
    void doubleTimeTwentyPastGivesTwentyMinutes() {
        DateUtils.setDayStartsAt(6);
        Date date = new Date(121, 0, 5);
        DateUtils.setDateTime(date, 2 + 20 / 60.0);
        assertEquals(8, date.getHours());
        assertEquals(20, date.getMinutes());
    }

    @Test
    void aSundayStartsItsOwnWeekOnlyWithTheSundaySetting() {
        Date sunday = new Date(124, 2, 10, 12, 0);
        DateUtils.setFirstDayOfWeek(0);
        assertEquals(new Date(124, 2, 10), DateUtils.firstOfTheWeek(sunday));
        DateUtils.setFirstDayOfWeek(1);
        assertEquals(new Date(124, 2, 4), DateUtils.firstOfTheWeek(sunday));
    }

    @Test
    void isoWeekWithTheMondaySettingFollowsThursday() {
        DateUtils.setFirstDayOfWeek(1);
        assertEquals(53, DateUtils.calendarWeekIso(new Date(121, 0, 1)), "Friday 1 January 2021");
        assertEquals(1, DateUtils.calendarWeekIso(new Date(121, 0, 4)), "Monday 4 January 2021");
    }
}
