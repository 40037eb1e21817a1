package com.velrorio.yicfjmmy.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.velrorio.yicfjmmy.utils.DateUtil;

import org.junit.Test;

import java.util.Calendar;

/**
 * The date rules the birthday row and the age on the profiles rest on: the edit screen shows the
 * birthday in DEFAULT_PATTERN and the picker reads it back from that text; the profiles show
 * getAge of the birthday.
 */
public class DateUtilTest {

    @Test
    public void patternsRoundTripAndMalformedTextGivesNull() {
        String[][] cases = {
                {DateUtil.DEFAULT_PATTERN, "1996-05-20"},
                {DateUtil.TIMESTAMP_MINUTE, "2024-02-29 23:59"},
                {DateUtil.TIMESTAMP_HOUR_MINUTE, "07:05"},
                {DateUtil.CHINA_PATTERN, "2001年01月31日"},
                {DateUtil.CHINA_MONTH_DAY_HOUR_MINUTE, "12月01日 18:30"}};
        for (String[] c : cases) {
            assertEquals(c[1], DateUtil.formatDateByFormat(DateUtil.parseDate(c[1], c[0]), c[0]));
        }
        assertNull(DateUtil.parseDate("20/05/1996", DateUtil.DEFAULT_PATTERN));
    }

    @Test
    public void theAgeCountsFullYearsUpToTheBirthday() {
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -30);
        assertEquals(30, DateUtil.getAge(birthday.getTime()));
        birthday.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(29, DateUtil.getAge(birthday.getTime()));
        birthday.add(Calendar.MONTH, -2);
        assertEquals(30, DateUtil.getAge(birthday.getTime()));
        Calendar future = Calendar.getInstance();
        future.add(Calendar.YEAR, 1);
        assertEquals(0, DateUtil.getAge(future.getTime()));
    }
}
