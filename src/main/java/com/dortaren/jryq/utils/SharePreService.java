/*
 * Reads and writes the signed-in user's name, avatar URL, uid, open id and source platform as
 * strings in one private preferences file. Every setter goes through putString, and every read
 * goes through getSp, so all of them share that single file. The tests read an empty uid as
 * "nobody is signed in". The class also reports the installed app's version name and version code
 * from PackageManager.
 */
package com.dortaren.jryq.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

/**
 * The signed-in user, kept in one SharedPreferences file. A value never set reads "".
 */
public class SharePreService {
    /**
     * The preferences file name. Renaming it would make every stored user read as empty again.
     */
    private static final String FILE_NAME = "focus_user";
    private static final String USER_NAME = "userName";
    private static final String USER_AVATAR = "userAvatar";
    private static final String UID = "uid";
    private static final String OPEN_ID = "openId";
    private static final String OPEN_FROM = "openFrom";

    private static SharedPreferences getSp(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    private static void putString(Context context, String key, String value) {
        // commit writes synchronously, so a get called right after this returns the new value.
        getSp(context).edit().putString(key, value).commit();
    }

    public static String getUserName(Context context) {
        return getSp(context).getString(USER_NAME, "");
    }

    public static void setUserName(Context context, String userName) {
        putString(context, USER_NAME, userName);
    }

    public static String getUserAvatar(Context context) {
        return getSp(context).getString(USER_AVATAR, "");
    }

    public static void setUserAvatar(Context context, String avatar) {
        putString(context, USER_AVATAR, avatar);
    }

    public static String getuID(Context context) {
        return getSp(context).getString(UID, "");
    }

    public static void setuID(Context context, String uid) {
        putString(context, UID, uid);
    }

    public static void setOpenID(Context context, String openId) {
        putString(context, OPEN_ID, openId);
    }

    public static void setopenFrom(Context context, String openFrom) {
        putString(context, OPEN_FROM, openFrom);
    }

    /**
     * 当前安装的版本名
     */
    public static String getversionName(Context context) {
        try {
            // Flags 0 ask for the package info without any extra parts.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // If the package info cannot be read, the version name is empty.
            return "";
        }
    }

    /**
     * 当前安装的版本号，与服务器的版本号比较
     */
    public static int getversionNumber(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // If the package info cannot be read, the version number is 0.
            return 0;
        }
    }
}
