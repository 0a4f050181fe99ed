/*
 * Provides date and time helpers built on Calendar and SimpleDateFormat in the device's default
 * time zone. The formatters create a new SimpleDateFormat on each call from the pattern constants
 * below. Parsing helpers fall back to 0, or to null dates that compare as -2, instead of throwing.
 * The day, hour and minute offsets build on each other: minutes use hours, and hours use days. The
 * "fixed" methods take their time from core.getTimeStamp() and use the device clock when that
 * returns 0.
 */
package com.torbedor.iReader.tools;

import android.text.TextUtils;
import android.text.format.DateFormat;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.reject.VersionCode;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DATE {
    public static final String dateFormatH = "HH";
    public static final String dateFormatHM = "HH:mm";
    public static final String dateFormatHMS = "HH:mm:ss";
    public static final String dateFormatMD = "MM/dd";
    public static final String dateFormatYM = "yyyy-MM";
    public static final String dateFormatYMD = "yyyy-MM-dd";
    public static final String dateFormatYMDHM = "yyyy-MM-dd HH:mm";
    public static final String dateFormatYMDHMS = "yyyy-MM-dd HH:mm:ss";
    public static final int SECONDS_PER_DAY = 86400;
    public static final int SECONDS_PER_HOUR = 3600;
    public static final int SECONDS_PER_MINUTE = 60;
    @VersionCode(670)
    public static final int MILLISECODE_PER_MINUTE = 60000;
    public static final int MILLISECOND_PER_HOUR = 3600000;
    public static final long MILLIS_PER_DAY = 86400000;

    /**
     * Counts calendar days from s to e. For an earlier start year it adds 365 or 366 for each year
     * before the end year, then the day-of-year difference. Example: from the last day (365) of a
     * non-leap year to day 1 of the next year gives 365 + (1 - 365) = 1.
     */
    public static int betweenDay(Date s, Date e) {
        Calendar startDate = Calendar.getInstance();
        startDate.setTime(s);
        Calendar endDate = Calendar.getInstance();
        endDate.setTime(e);
        int startDayOfYear = startDate.get(Calendar.DAY_OF_YEAR);
        int endDayOfYear = endDate.get(Calendar.DAY_OF_YEAR);
        int startYear = startDate.get(Calendar.YEAR);
        int endYear = endDate.get(Calendar.YEAR);
        if (startYear != endYear) {
            int i = 0;
            for (; startYear < endYear; startYear++) {
                if ((startYear % 4 == 0 && startYear % 100 != 0) || startYear % 400 == 0) {
                    i += 366;
                } else {
                    i += 365;
                }
            }
            return i + (endDayOfYear - startDayOfYear);
        }
        return endDayOfYear - startDayOfYear;
    }

    /**
     * A null argument throws inside getTime and is caught, so -2 marks an input that could not be
     * compared.
     */
    public static final int compare(Date a, Date b) {
        try {
            return compare(a.getTime(), b.getTime());
        } catch (Exception e) {
            return -2;
        }
    }

    /**
     * Both strings must match "yyyy-MM-dd HH:mm:ss". If either fails to parse it stays null and
     * the result is -2. For example, "...12:12:12" against "...12:12:11" gives 1.
     */
    public static final int compare(String a, String b) {
        Date d1 = null;
        Date d2 = null;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            d1 = format.parse(a);
            d2 = format2.parse(b);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return compare(d1, d2);
    }

    /**
     * Same as the method above, but only the day part matters, so times of day are not compared.
     */
    public static final int compareYMD(String a, String b) {
        Date d1 = null;
        Date d2 = null;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd");
            d1 = format.parse(a);
            d2 = format2.parse(b);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return compare(d1, d2);
    }

    public static int currDate() {
        // The "yyyyMMdd" digits are read as one int, so a later day always gives a larger number.
        return Integer.parseInt(DateFormat.format("yyyyMMdd", new Date()).toString());
    }

    public static final long currDateLong() {
        return System.currentTimeMillis();
    }

    /**
     * Returns 1, -1 or 0 as a is after, before or equal to b.
     */
    public static final int compare(long a, long b) {
        if (a > b) {
            return 1;
        }
        if (a < b) {
            return -1;
        }
        return 0;
    }

    public static final String getDateH() {
        return new SimpleDateFormat(dateFormatH).format(new Date());
    }

    public static final String getDateHM() {
        return new SimpleDateFormat(dateFormatHM).format(new Date());
    }

    public static final String getDateHMS() {
        return new SimpleDateFormat(dateFormatHMS).format(new Date());
    }

    public static final String getDateHMS(long date) {
        return new SimpleDateFormat(dateFormatHMS).format(new Date(date));
    }

    public static final long getDateLong(Date d) {
        return d.getTime();
    }

    /**
     * Expects "yyyy-MM-dd HH:mm:ss". A parse failure returns 0, which cannot be told apart from
     * the epoch.
     */
    public static final long getDateLong(String str) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormatYMDHMS);
        try {
            return getDateLong(simpleDateFormat.parse(str));
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static Date getDateOffsetDay(Date date, int off) {
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(date);
            // Adding to DAY_OF_MONTH rolls over into the next months and years.
            calendar.add(Calendar.DAY_OF_MONTH, off);
        } catch (Exception e) {
            // If setTime throws, the calendar still holds the current time, and that time is
            // returned unshifted.
            e.printStackTrace();
        }
        return calendar.getTime();
    }

    public static Date getDateOffsetHOUR(Date date, int off) {
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(date);
            // add() moves the time by whole hours in either direction.
            calendar.add(Calendar.HOUR, off);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return calendar.getTime();
    }

    public static Date getDateOffsetWeek(Date date) {
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(date);
            // Moves the date seven days forward, rolling over month and year ends the same way as
            // getDateOffsetDay.
            calendar.add(Calendar.DAY_OF_MONTH, 7);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return calendar.getTime();
    }

    public static final String getDateYMD() {
        return new SimpleDateFormat(dateFormatYMD).format(new Date());
    }

    public static final String getDateYMD(long date) {
        return new SimpleDateFormat(dateFormatYMD).format(new Date(date));
    }

    public static final String getDateYMD(Date date) {
        return new SimpleDateFormat(dateFormatYMD).format(date);
    }

    public static final String getDateYMDHM() {
        return new SimpleDateFormat(dateFormatYMDHM).format(new Date());
    }

    public static final String getDateYMDHM(long date) {
        return new SimpleDateFormat(dateFormatYMDHM).format(new Date(date));
    }

    public static final String getDateYMDHM(Date date) {
        return new SimpleDateFormat(dateFormatYMDHM).format(date);
    }

    public static final String getDateYMDHMS() {
        return new SimpleDateFormat(dateFormatYMDHMS).format(new Date());
    }

    public static final String getDateYMDHMS(long date) {
        return new SimpleDateFormat(dateFormatYMDHMS).format(new Date(date));
    }

    public static final String getDateYMDHMS(Date date) {
        return new SimpleDateFormat(dateFormatYMDHMS).format(date);
    }

    public static long getDayBegin() {
        Calendar cal = Calendar.getInstance();
        // The millisecond is set to 1, so the result is one millisecond after local midnight.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.MILLISECOND, 1);
        return cal.getTimeInMillis();
    }

    /**
     * Same as getDayBegin() but for the local day that holds timestamp.
     */
    public static long getDayBegin(long timestamp) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.MILLISECOND, 1);
        return cal.getTimeInMillis();
    }

    public static final String getFixedDateYMD() {
        return Util.getTimeFormatStr(new Date(getFixedTimeStamp()), dateFormatYMD);
    }

    /**
     * Uses getFixedTimeStamp(), not the device clock, so the day follows the fixed time.
     */
    public static long getFixedDayBegin() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(getFixedTimeStamp());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.MILLISECOND, 1);
        return cal.getTimeInMillis();
    }

    public static final long getFixedTimeStamp() {
        // A return of 0 from core.getTimeStamp() is taken to mean no time is available, so the
        // device clock is used.
        long time = core.getTimeStamp();
        if (time == 0) {
            return System.currentTimeMillis();
        }
        return time;
    }

    /**
     * Returns from minus to in local calendar days. When the years differ, the length of the
     * earlier date's year is added or subtracted once.
     */
    public static int getOffsetDay(long from, long to) {
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTimeInMillis(from);
        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTimeInMillis(to);
        int year1 = calendar1.get(Calendar.YEAR);
        int year2 = calendar2.get(Calendar.YEAR);
        int day1 = calendar1.get(Calendar.DAY_OF_YEAR);
        int day2 = calendar2.get(Calendar.DAY_OF_YEAR);
        if (year1 - year2 > 0) {
            // Example: from is day 2 of a year and to is day 365 of a 365-day year before it, so
            // (2 - 365) + 365 = 2.
            return (day1 - day2) + calendar2.getActualMaximum(Calendar.DAY_OF_YEAR);
        }
        if (year1 - year2 < 0) {
            return (day1 - day2) - calendar1.getActualMaximum(Calendar.DAY_OF_YEAR);
        }
        return day1 - day2;
    }

    public static int getOffsetHour(long from, long to) {
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTimeInMillis(from);
        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTimeInMillis(to);
        // Hour-of-day difference plus 24 per day. Example: 01:00 on the next day against 23:00
        // gives (1 - 23) + 24 = 2.
        return (calendar1.get(Calendar.HOUR_OF_DAY) - calendar2.get(Calendar.HOUR_OF_DAY)) + (getOffsetDay(from, to) * 24);
    }

    public static int getOffsetMinutes(long time1, long time2) {
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTimeInMillis(time1);
        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTimeInMillis(time2);
        // Example: 10:05 against 09:55 on the same day gives (5 - 55) + 1 * 60 = 10.
        return (calendar1.get(Calendar.MINUTE) - calendar2.get(Calendar.MINUTE)) + (getOffsetHour(time1, time2) * 60);
    }

    /**
     * The string holds ranges separated by ';', each written as start and end separated by '-',
     * with each end in the "y/M/d H:m" form that parseDate reads. Returns true if the current
     * server-or-phone time lies inside any range, ends included.
     */
    public static boolean inThirdAdTime(String s) {
        if (TextUtils.isEmpty(s)) {
            return false;
        }
        String[] times = s.split(";");
        long currTime = Util.getServerTimeOrPhoneTime();
        for (int i = 0; i < times.length; i++) {
            String[] temp = times[i].split("-");
            // An entry with no '-' is skipped. An end that parseDate rejects comes back as 0 and
            // fails the check below.
            if (temp.length >= 2) {
                try {
                    long start = parseDate(temp[0]);
                    long end = parseDate(temp[1]);
                    if (start > 0 && end > 0 && currTime >= start && currTime <= end) {
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    public static boolean isLeapYear(int y) {
        return (y % 4 == 0 && y % 100 != 0) || y % 400 == 0;
    }

    public static boolean isSameDayOfMillis(long ms1, long ms2) {
        long interval = ms1 - ms2;
        // Pairs a full day or more apart are rejected before the local-day numbers from toDay are
        // compared.
        if (interval >= 86400000 || interval <= -86400000 || toDay(ms1) != toDay(ms2)) {
            return false;
        }
        return true;
    }

    public static String trimFirstZero(String minute) {
        // Removes only one leading '0': "05" becomes "5" and "00" becomes "0". A null argument
        // throws.
        if (minute.startsWith("0")) {
            return minute.substring(1);
        }
        return minute;
    }

    public static void main(String[] args) {
        System.out.println(compare("2012-12-01 12:12:12", "2012-12-01 12:12:11"));
        System.out.println(getDateYMD(currDateLong()));
        System.out.println(getDateYMDHMS(currDateLong()));
        System.out.println(getDateYMDHM(currDateLong()));
        System.out.println(getDateLong(new Date()));
        System.out.println(getDateLong("2012-12-01 12:12:12"));
    }

    /**
     * Parses "year/month/day hour:minute", with the date and time separated by one space; any
     * seconds part is ignored. Returns 0 when a value is out of range, the year is before 2000, or
     * any part is missing or not a number.
     */
    public static long parseDate(String date) {
        long result = 0L;
        String[] dateAndTime = date.split(" ");
        try {
            String[] s_dates = dateAndTime[0].split("/");
            String[] s_times = dateAndTime[1].split(":");
            int year = Integer.parseInt(s_dates[0]);
            int month = Integer.parseInt(trimFirstZero(s_dates[1]));
            int day = Integer.parseInt(trimFirstZero(s_dates[2]));
            int hour = Integer.parseInt(trimFirstZero(s_times[0]));
            int minute = Integer.parseInt(trimFirstZero(s_times[1]));
            if (year >= 2000 && month >= 0 && month <= 12 && day >= 0 && day <= 31 && hour >= 0 && hour < 24 && minute >= 0 && minute < 60) {
                Calendar cl = Calendar.getInstance();
                // clear() zeroes the seconds and milliseconds, so the result falls exactly on the
                // given local minute.
                cl.clear();
                cl.set(year, month - 1, day, hour, minute);
                result = cl.getTimeInMillis();
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static long toDay(long ms) {
        // Adding the zone offset at that instant before dividing by the length of a day numbers
        // local calendar days rather than UTC days.
        ms += (long) TimeZone.getDefault().getOffset(ms);
        return ms / 86400000;
    }
}
