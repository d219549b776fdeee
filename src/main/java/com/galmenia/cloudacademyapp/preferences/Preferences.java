/*
 * Static helpers that read and write one private SharedPreferences file, always opened through the
 * application context. The file holds a Wi-Fi-only flag, the widget mode stored as an enum
 * ordinal, and a set of pinned widget IDs. The widget counts as pinned while that set has at least
 * one ID. Every write goes through apply, so it is saved asynchronously.
 */
package com.galmenia.cloudacademyapp.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.galmenia.cloudacademyapp.widget.WidgetMode;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Preferences {

    private static final String WIDGET_MODE = "widget.mode";
    private static final String WIDGET_PINNED = "is.widget.pinned";

    private final static String USER_FILE = "user.preferences";

    private final static String IS_WIFI_ONLY = "is.wifi.only";

    public static void addWidgetInstance(Context context, List<String> widgetIDList) {
        SharedPreferences settings = getUserPreferences(context);
        SharedPreferences.Editor editor = getUserEditor(context);
        // The set returned by getStringSet must not be changed in place, so a copy is edited and
        // written back as a new set.
        Set<String> pinnedWidgets = new HashSet<>(settings.getStringSet(Preferences.WIDGET_PINNED, new HashSet<String>()));
        // Because it is a set, adding an ID that is already pinned changes nothing.
        pinnedWidgets.addAll(widgetIDList);
        editor.putStringSet(Preferences.WIDGET_PINNED, pinnedWidgets);
        editor.apply();
    }

    private static SharedPreferences.Editor getUserEditor(Context context) {
        return getUserPreferences(context).edit();
    }

    private static SharedPreferences getUserPreferences(Context context) {
        // The application context keeps the helper from holding on to an activity.
        return context.getApplicationContext().getSharedPreferences(USER_FILE, Context.MODE_PRIVATE);
    }

    public static WidgetMode getWidgetMode(Context context) {
        SharedPreferences settings = getUserPreferences(context);
        // The stored int is an index into WidgetMode.values(), so reordering the enum constants
        // changes what saved values mean; with no value stored, CONTINUE_STUDYING is returned.
        return WidgetMode.values()[settings.getInt(Preferences.WIDGET_MODE, WidgetMode.CONTINUE_STUDYING.ordinal())];
    }

    public static boolean isWidgetPinned(Context context) {
        // Only reads the set, so no copy is needed here.
        return !getUserPreferences(context).getStringSet(Preferences.WIDGET_PINNED, new HashSet<String>()).isEmpty();
    }

    public static boolean isWifiOnly(Context context) {
        return getUserPreferences(context).getBoolean(IS_WIFI_ONLY, false);
    }

    public static void setWifiOnly(Context context, boolean wifiOnly) {
        getUserEditor(context).putBoolean(IS_WIFI_ONLY, wifiOnly).apply();
    }

    public static void removeWidgetInstance(Context context, List<String> widgetIDList) {
        SharedPreferences settings = getUserPreferences(context);
        SharedPreferences.Editor editor = getUserEditor(context);
        Set<String> pinnedWidgets = new HashSet<>(settings.getStringSet(Preferences.WIDGET_PINNED, new HashSet<String>()));
        // IDs that were never pinned are ignored; removing the last ID makes isWidgetPinned return
        // false.
        pinnedWidgets.removeAll(widgetIDList);
        editor.putStringSet(Preferences.WIDGET_PINNED, pinnedWidgets);
        editor.apply();
    }

    public static void setWidgetMode(Context context, WidgetMode widgetMode) {
        SharedPreferences.Editor editor = getUserEditor(context);
        // Stored as the ordinal that getWidgetMode uses as an index.
        editor.putInt(Preferences.WIDGET_MODE, widgetMode.ordinal());
        editor.apply();
    }
}
