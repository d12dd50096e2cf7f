package com.welmeria.app.util;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.welmeria.app.R;
import com.welmeria.app.model.GroupMenu;
import com.welmeria.app.model.Poi;
import com.welmeria.app.model.User;
import com.framework.library.util.Functions;
import com.welmelio.connection.manager.ConnectionManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * App-wide helpers: the storage, the stored groups and their colours, dates, images and the
 * device's state. init runs once, from WelmeriaApplication, before any screen or service.
 */
public final class Common {

    /**
     * Colour of each group colour index, 1 to 24 (index 0 is not used).
     */
    private static final int[] GROUP_COLORS = {R.color.primaryColor,
            R.color.group_1, R.color.group_2, R.color.group_3, R.color.group_4, R.color.group_5, R.color.group_6,
            R.color.group_7, R.color.group_8, R.color.group_9, R.color.group_10, R.color.group_11, R.color.group_12,
            R.color.group_13, R.color.group_14, R.color.group_15, R.color.group_16, R.color.group_17, R.color.group_18,
            R.color.group_19, R.color.group_20, R.color.group_21, R.color.group_22, R.color.group_23, R.color.group_24};

    /**
     * The POI pin of each group colour index; pin 0 is for a POI without a group.
     */
    private static final int[] POI_PINS = {
            R.mipmap.poi_0, R.mipmap.poi_1, R.mipmap.poi_2, R.mipmap.poi_3, R.mipmap.poi_4, R.mipmap.poi_5,
            R.mipmap.poi_6, R.mipmap.poi_7, R.mipmap.poi_8, R.mipmap.poi_9, R.mipmap.poi_10, R.mipmap.poi_11,
            R.mipmap.poi_12, R.mipmap.poi_13, R.mipmap.poi_14, R.mipmap.poi_15, R.mipmap.poi_16, R.mipmap.poi_17,
            R.mipmap.poi_18, R.mipmap.poi_19, R.mipmap.poi_20, R.mipmap.poi_21, R.mipmap.poi_22, R.mipmap.poi_23,
            R.mipmap.poi_24};

    /**
     * Positions older than this are shown dimmed on the map.
     */
    private static final long OLD_POSITION_MILLIS = 30 * 60 * 1000;

    private static final Pattern EMAIL = Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");

    private static final Random RANDOM = new Random();

    private static Storage sStorage;

    private Common() {
    }

    public static void init(Context context) {
        sStorage = new Storage(context.getApplicationContext());
    }

    public static Storage getStorage() {
        return sStorage;
    }

    public static void logDebug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void logError(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static boolean isConnected(Context context) {
        return ConnectionManager.checkInternetConnection(context);
    }

    public static boolean checkConnection(Context context) {
        return isConnected(context);
    }

    /**
     * Whether the app is in the foreground, where its open screens receive broadcasts.
     */
    public static boolean isAppRunning(Context context) {
        if (context == null) {
            return false;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo p : processes) {
                if (p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && context.getPackageName().equals(p.processName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isEmailValid(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }

    public static String getUDID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * A random number from min to max, both included.
     */
    public static int getRandomInteger(int max, int min) {
        return min + RANDOM.nextInt(max - min + 1);
    }

    /**
     * Writes the image at uriString as a JPEG whose longer side is at most 1024 pixels, and
     * returns the new file's URI; the given URI when the image cannot be read.
     */
    public static String compressImage(Context context, String uriString) {
        Bitmap bitmap = BitmapFactory.decodeFile(Uri.parse(uriString).getPath());
        if (bitmap == null) {
            return uriString;
        }
        float scale = Math.min(1f, 1024f / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        File file = new File(context.getCacheDir(), "compressed_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            scaled.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (IOException e) {
            return uriString;
        }
        return Uri.fromFile(file).toString();
    }

    /**
     * A server date (UTC, "2018-03-01T10:20:30.000Z") or a local one ("2018-3-1T 10:20:30") as
     * the user reads it; the text itself when it is no date.
     */
    public static String formatServerTime(String serverDate, boolean withSeconds) {
        Date date = parseServerTime(serverDate);
        if (date == null) {
            return serverDate;
        }
        return new SimpleDateFormat(withSeconds ? "dd/MM/yyyy HH:mm:ss" : "dd/MM/yyyy HH:mm", Locale.getDefault()).format(date);
    }

    static Date parseServerTime(String serverDate) {
        if (serverDate == null) {
            return null;
        }
        String value = serverDate.replace("T ", "T");
        boolean utc = value.endsWith("Z");
        SimpleDateFormat format = new SimpleDateFormat(utc ? "yyyy-M-d'T'H:m:s.SSS'Z'" : "yyyy-M-d'T'H:m:s", Locale.US);
        if (utc) {
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        try {
            return format.parse(value);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * True when the user's last position is missing, undated or older than half an hour.
     */
    public static boolean oldPosition(User user) {
        Date date = parseServerTime(user.extra1());
        return date == null || System.currentTimeMillis() - date.getTime() > OLD_POSITION_MILLIS;
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<GroupMenu> groups() {
        return (ArrayList<GroupMenu>) getStorage().getSerializable("groups", null);
    }

    /**
     * The stored group with this hash, or null.
     */
    public static GroupMenu findGroup(String groupHash) {
        ArrayList<GroupMenu> groups = groups();
        int pos = indexOf(groups, groupHash);
        return pos < 0 ? null : groups.get(pos);
    }

    /**
     * The stored group of the POI, which carries its colour; null for a POI without a group.
     */
    public static GroupMenu findGroup(Poi poi) {
        return poi.getGroup() == null ? null : findGroup(poi.getGroup().getHash());
    }

    public static String findGroupName(String groupHash) {
        GroupMenu g = findGroup(groupHash);
        return g == null ? "" : g.getName();
    }

    /**
     * Position of the group in the stored list, or -1.
     */
    public static int findGroupPos(String groupHash) {
        return indexOf(groups(), groupHash);
    }

    private static int indexOf(ArrayList<GroupMenu> groups, String groupHash) {
        if (groups != null && groupHash != null) {
            for (int i = 0; i < groups.size(); i++) {
                if (groupHash.equals(groups.get(i).getHash())) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Of the given group hashes, the first one the user's stored groups know; otherwise the first.
     */
    public static String getFirstValidGroup(List<String> groupHashes) {
        for (String hash : groupHashes) {
            if (findGroup(hash) != null) {
                return hash;
            }
        }
        return groupHashes.isEmpty() ? null : groupHashes.get(0);
    }

    /**
     * Counts one more unread message in the stored group, or, with increment false, none.
     */
    public static void updateNumNotif(String groupHash, boolean increment) {
        ArrayList<GroupMenu> groups = groups();
        int pos = indexOf(groups, groupHash);
        if (pos >= 0) {
            GroupMenu g = groups.get(pos);
            g.setNumNotif(increment ? g.getNumNotif() + 1 : 0);
            getStorage().putSerializable("groups", groups);
        }
    }

    /**
     * The colour resource of a group colour index; the app colour for an index not given yet.
     */
    public static int getColor(int colorIndex) {
        return colorIndex >= 1 && colorIndex < GROUP_COLORS.length ? GROUP_COLORS[colorIndex] : GROUP_COLORS[0];
    }

    public static int getPoiColor(GroupMenu group) {
        return group != null && group.getColor() >= 1 && group.getColor() < POI_PINS.length ? POI_PINS[group.getColor()] : POI_PINS[0];
    }

    private static int groupColor(Context context, String groupHash) {
        GroupMenu g = groupHash == null ? null : findGroup(groupHash);
        return ContextCompat.getColor(context, getColor(g == null ? 0 : g.getColor()));
    }

    /**
     * A new background in the group's colour, for a member's marker.
     */
    public static Drawable getColor(Context context, String groupHash) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(groupColor(context, groupHash));
        d.setCornerRadius(Functions.dipToPixels(context, 8));
        return d;
    }

    /**
     * A new dot in the group's colour, which stands for an anonymous member.
     */
    public static Drawable getColorAnon(Context context, String groupHash) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(groupColor(context, groupHash));
        int size = Functions.dipToPixels(context, 24);
        d.setSize(size, size);
        return d;
    }

    /**
     * Position 0 is Spanish, 1 English.
     */
    public static void updateLocale(Context context, int position) {
        LocalHelper.setLocale(context, position == 1 ? "en" : "es");
    }
}
