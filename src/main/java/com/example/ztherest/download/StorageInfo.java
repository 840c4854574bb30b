/*
 * Reads the external storage's total size and free space with StatFs and caches them in static
 * fields as bytes, whole megabytes and gigabytes rounded to two decimals. The fields stay zero
 * until refresh is called.
 */
package com.example.ztherest.download;

import android.os.Environment;
import android.os.StatFs;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class StorageInfo {
   public static long totalBytes;
   public static int totalMb;
   public static double totalGb;
   public static long freeBytes;
   public static int freeMb;
   public static double freeGb;
   // Fixed symbols so the formatted value can be parsed back with Double.parseDouble
   private static DecimalFormat decimalFormat = new DecimalFormat("###.##", new DecimalFormatSymbols(Locale.US));

   public static void refresh() {
      StatFs stats = new StatFs(Environment.getExternalStorageDirectory().getPath());
      // The cast makes the multiplication use long, so large volumes don't overflow int.
      long total = (long)stats.getBlockSize() * stats.getBlockCount();
      long blockSize = stats.getBlockSize();
      long free = stats.getAvailableBlocks() * blockSize;
      int totalMegabytes = (int)(total / 1048576L);
      int freeMegabytes = (int)(free / 1048576L);
      totalBytes = total;
      totalMb = totalMegabytes;
      // Example: 15000 MB / 1024.0 = 14.6484375, formatted as "14.65" and parsed back to 14.65.
      totalGb = Double.parseDouble(decimalFormat.format(totalMegabytes / 1024.0D));
      freeBytes = free;
      freeMb = freeMegabytes;
      freeGb = Double.parseDouble(decimalFormat.format(freeMegabytes / 1024.0D));
   }
}
