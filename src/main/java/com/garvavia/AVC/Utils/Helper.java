/*
 * Static helpers for network checks, toasts, input validation, price formatting and date
 * conversion, with relative times worded in Spanish.
 */
package com.garvavia.AVC.Utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Patterns;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Helper {

    public static boolean isConnectingToInternet(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and no active network both count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showToastMsg(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static boolean isValidFullName(String name) {
        // Allows letters of any script and spaces after trimming: "José Pérez" passes and "Jo3"
        // fails.
        return name != null && name.trim().matches("[\\p{L} ]+");
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isValidMobile(String phone) {
        // Allows an optional leading + and then 10 to 13 digits with no spaces, so
        // "+1234567890123" passes with 13 digits.
        return phone != null && phone.matches("\\+?[0-9]{10,13}");
    }

    // Whole amounts without decimals, others with two: 1,000,000 and 9.99
    public static String formatPrice(double price) {
        // Rounds to cents before choosing the pattern: 9.999 rounds to 1000 cents, the remainder
        // is 0, and it prints as "10".
        String pattern = Math.round(price * 100) % 100 == 0 ? "#,##0" : "#,##0.00";
        // US symbols fix the comma as the grouping mark and the dot as the decimal point on every
        // device locale.
        return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US)).format(price);
    }

    // Parses in the device zone, 'Z' being a literal; callers add the zone offset themselves. Null if unparsable.
    public static Date convertStringToDate(String date, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(date);
        } catch (Exception e) {
            return null;
        }
    }

    public static String convertDateToString(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    public static String convertStringDateToStringDateNew(String date, String inPattern, String outPattern) {
        Date value = convertStringToDate(date, inPattern);
        return value == null ? "" : convertDateToString(value, outPattern);
    }

    // Takes a date as convertStringToDate parses a UTC text, and corrects it by the zone offset
    public static String calculatorTimeAgo(Date date) {
        if (date == null) return "";
        // Subtracting the zone offset undoes the local-zone parse: in a UTC-3 zone the offset is
        // negative, so three hours are added back.
        long minutes = (System.currentTimeMillis() - date.getTime() - TimeZone.getDefault().getOffset(date.getTime())) / 60000;
        long hours = minutes / 60, days = hours / 24;
        // Thresholds are checked in order: 90 minutes gives "Hace 1 hora", and 45 days gives 45 /
        // 30 = 1 month.
        if (minutes < 1) return "Hace un momento";
        if (hours < 1) return "Hace " + count(minutes, "minuto", "minutos");
        if (days < 1) return "Hace " + count(hours, "hora", "horas");
        if (days < 30) return "Hace " + count(days, "día", "días");
        if (days < 365) return "Hace " + count(days / 30, "mes", "meses");
        return "Hace " + count(days / 365, "año", "años");
    }

    private static String count(long n, String one, String many) {
        // Only exactly 1 takes the singular; 0 and 2 take the plural.
        return n + " " + (n == 1 ? one : many);
    }
}
