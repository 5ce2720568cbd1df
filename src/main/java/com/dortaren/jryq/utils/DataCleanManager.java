package com.dortaren.jryq.utils;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 缓存大小与清理
 */
public class DataCleanManager {

    /**
     * The two folders' sizes added up, as text such as "0KB", "12.5KB" or "3.2MB". A missing
     * folder counts 0.
     */
    public static String getAllCacheSize(File cacheDir, File otherDir) {
        return getFormatSize(getFolderSize(cacheDir) + getFolderSize(otherDir));
    }

    /**
     * Deletes everything inside dir, folders included, and keeps dir itself. A missing folder is
     * already clean.
     *
     * @return true when nothing in it failed to delete
     */
    public static boolean deleteDir(File dir) {
        boolean success = true;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    success &= deleteDir(file);
                }
                success &= file.delete();
            }
        }
        return success;
    }

    private static long getFolderSize(File file) {
        long size = 0;
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    size += getFolderSize(f);
                } else {
                    size += f.length();
                }
            }
        }
        return size;
    }

    private static String getFormatSize(long size) {
        double kb = size / 1024.0;
        if (kb < 1024) {
            return oneDecimal(kb) + "KB";
        }
        double mb = kb / 1024;
        if (mb < 1024) {
            return oneDecimal(mb) + "MB";
        }
        return oneDecimal(mb / 1024) + "GB";
    }

    private static String oneDecimal(double value) {
        BigDecimal result = new BigDecimal(value).setScale(1, RoundingMode.HALF_UP);
        if (result.signum() == 0) {
            return "0";
        }
        return result.stripTrailingZeros().toPlainString();
    }
}
