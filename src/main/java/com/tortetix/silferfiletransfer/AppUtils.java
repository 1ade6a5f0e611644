package com.tortetix.silferfiletransfer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public final class AppUtils {

    private static String suffixB = "";
    private static String suffixKB = "";
    private static String suffixMB = "";
    private static String suffixGB = "";
    private static String suffixTB = "";

    static void applyLanguage(Context ctx) {
        try {
            SharedPreferences sp = ctx.getSharedPreferences("user_preference", Context.MODE_PRIVATE);
            String new_lang = sp.getString("language", "-1");

            // "-1" means no language was chosen, and the system locale stays.
            if (!new_lang.equals("-1")) {

                // Note: We takes the locale code of "English" as being "eng" and not "en", then we fix it
                if (new_lang.equals("en")) new_lang = "eng";

                Locale locale = new Locale(new_lang);
                // setDefault changes the locale for the whole process, not only for ctx.
                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.locale = locale;
                ctx.getResources().updateConfiguration(config, ctx.getResources().getDisplayMetrics());
            }
        } catch (Exception e) {
            MyApplication.reportException(e, "f F_set_lang");
        }
    }

    /**
     * The address the transfer server and discovery listen on: every interface, unless the
     * "listen_address" setting names one.
     */
    static String listenAddress() {
        String address = getPreference("listen_address");
        return address != null ? address : "0.0.0.0";
    }

    /** Get app preference key */
    static String getPreference(String key) {
        String result = null;
        try {
            SharedPreferences sp = MyApplication.instance.getSharedPreferences("user_preference", Context.MODE_PRIVATE);
            result = sp.getString(key, null);
        } catch (Exception e) {
            MyApplication.reportException(e, "F_get_preference_string");
        }
        // Null when the key is missing or reading the preferences failed.
        return result;
    }

    /**
     * Apply sound notifications
     */
    public static void playSound(String soundName) {
        try {
            SharedPreferences sp = MyApplication.instance.getSharedPreferences("user_preference", Context.MODE_PRIVATE);
            // With no "sound" entry stored, sounds play by default.
            if (!sp.getBoolean("sound", true)) {
                // Do not play sound
                return;
            }
            // Assets sit inside the APK, so the shared descriptor is read only from startOffset
            // for length bytes.
            AssetFileDescriptor afd = MyApplication.instance.getAssets().openFd(soundName);
            long startOffset = afd.getStartOffset();
            long length = afd.getLength();

            MediaPlayer mp = new MediaPlayer();
            mp.setDataSource(afd.getFileDescriptor(), startOffset, length);
            afd.close();
            // The player is let go once the sound has played.
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer player) {
                    player.release();
                }
            });
            mp.prepare();
            mp.start();
        } catch (Exception e) {
            MyApplication.reportException(e, "f F_play_sound");
        }
    }

    public static String getUserName() {
        SharedPreferences sp = MyApplication.instance.getSharedPreferences("user_preference", Context.MODE_PRIVATE);
        // "TorteTix" is returned when no name has been stored.
        return sp.getString("name", "TorteTix");
    }

    /** Returns the specified resource text, and if the text for any reason does not exist, it returns an empty string */
    static String getResourceString(int stringId) {
        // A missing id gives "" instead of throwing.
        String result = "";
        try {
            result = MyApplication.instance.getResources().getString(stringId);
        } catch (Exception ignored) { // Error: String not found
        }
        return result;
    }

    /** Mix the value with a fixed formula chosen by its divisibility, so it is the same for all devices */
    static long mixValue(long dt) {
        // Branches are tested in this order so the first matching divisor wins: 18 takes the "% 9"
        // branch, not "% 6", "% 3" or "% 2", and 8 takes "% 8", not "% 4". Reordering them changes
        // the result for those values. Every branch but the last uses double arithmetic, and the
        // (long) cast truncates toward zero.
        if (dt % 9 == 0) {
            // Method: ((x + 21.43) * 26.49 - 15.19) / 13.39
            // Factor: 5.75
            return (long) (5.75 * (((((dt + 21.43) * 26.49 - 15.19) / 13.39) + 16.72)));
        } else if (dt % 8 == 0) {
            // Method: ((x - 42.38) * 13.93 - 10.7) / 29.94
            // Factor: 17.63
            return (long) (17.63 * (((((dt - 42.38) * 13.93 - 10.7) / 29.94) + 12.63)));
        } else if (dt % 7 == 0) {
            // Method: ((x - 5.31) * 3.93 - 68.17) / 9.39
            // Factor: 2.39
            return (long) (2.39 * (((((dt - 5.31) * 3.93 - 68.17) / 9.39) - 4.42)));
        } else if (dt % 6 == 0) {
            // Method: ((x + 89.96) * 1.71 - 79.15) / 64.3
            // Factor: 8.65
            return (long) (8.65 * (((((dt + 89.96) * 1.71 - 79.15) / 64.3) - 17.45)));
        } else if (dt % 5 == 0) {
            // Method: ((x + 91.23) * 43.56 - 11.22) / 13.36
            // Factor: 8.62
            return (long) (8.62 * (((((dt + 91.23) * 43.56 - 11.22) / 13.36) + 17.44)));
        } else if (dt % 4 == 0) {
            // Method: ((x + 89.87) * 1.72 + 79.16) / 64.34
            // Factor: 7.19
            return (long) (7.19 * (((((dt + 89.87) * 1.72 + 79.16) / 64.34) + 13.48)));
        } else if (dt % 3 == 0) {
            // Method: ((x - 37.43) * 35.29 + 11.85) / 14.71
            // Factor: 18.76
            return (long) (18.76 * (((((dt - 37.43) * 35.29 + 11.85) / 14.71) + 97.42)));
        } else if (dt % 2 == 0) {
            // Method: ((x + 42.95) * 34.63 - 204.45) / 17.84
            // Factor: 5
            return (long) (5 * (((((dt + 42.95) * 34.63 - 204.45) / 17.84) + 309.0)));
        } else {
            // Method: ((x - 187) * 25 - 113) / 3
            // Factor: 5
            return (long) (5 * (((((dt - 187) * 25 - 113) / 3) + 403)));
        }
    }

    /** Initialize the suffixes for the unit of bytes and their derivatives */
    public static void initUnitSuffixes() {
        suffixB = " " + AppUtils.getResourceString(R.string.B);
        // Each suffix is a space plus a unit letter before the localized byte string.
        suffixKB = " K" + AppUtils.getResourceString(R.string.B);
        suffixMB = " M" + AppUtils.getResourceString(R.string.B);
        suffixGB = " G" + AppUtils.getResourceString(R.string.B);
        suffixTB = " T" + AppUtils.getResourceString(R.string.B);
    }

    /** Show the larger file size unit */
    public static String formatFileSize(long value) {
        String result;
        // The suffixes stay empty strings until initUnitSuffixes has run, so earlier calls print
        // bare numbers.
        if (value < 1024) {
            result = value + suffixB;
        } else {
            // The long division drops the remainder before any decimals are kept. 1536 gives 1 and
            // prints "1.0" plus suffixKB, because roundTo returns a double. 5,000,000 gives 4882,
            // then 4882 / 1024 = 4.767, truncated to 4.7 MB.
            value /= 1024;
            double size = value;
            if (size < 1024) {
                result = roundTo(size, 0) + suffixKB;
            } else {
                size /= 1024;
                if (size < 1024) {
                    result = roundTo(size, 1) + suffixMB;
                } else {
                    size /= 1024;
                    if (size < 1024) {
                        result = roundTo(size, 2) + suffixGB;
                    } else {
                        size /= 1024;
                        result = roundTo(size, 3) + suffixTB;
                    }
                }
            }
        }
        return result;
    }

    /** Truncates a double to the given number of decimal places */
    private static double roundTo(double value, int decimalPlace) {
        // This truncates rather than rounds: 4.767 with one place gives (int) 47.67 = 47, and 47 /
        // 10 = 4.7.
        if (decimalPlace == 0) {
            return (int) value;
        } else {
            int factor = 1;
            for (int i = 0; i < decimalPlace; i++) factor *= 10;
            return (double) ((int) (factor * value)) / factor;
        }
    }

    /** Format the value to time from seconds (hh:mm:ss) */
    static String formatDuration(long seconds) {
        // For example, 3725 gives minute 62, hour 1, then seconds 5 and minute 2, so the output is
        // "01:02:05". Hours of 100 or more print with all their digits.
        long minute = seconds / 60;
        long hour = minute / 60;
        if (minute != 0) seconds -= minute * 60;
        if (hour != 0) minute -= hour * 60;

        String hour_string;
        String minute_string;
        String second_string;

        if (hour == 0) hour_string = "00";
        else {
            if (hour < 10) hour_string = "0" + hour;
            else hour_string = String.valueOf(hour);
        }

        if (minute == 0) minute_string = hour_string + ":00";
        else {
            if (minute < 10) minute_string = hour_string + ":0" + minute;
            else minute_string = hour_string + ":" + minute;
        }

        if (seconds == 0) second_string = minute_string + ":00";
        else {
            if (seconds < 10) second_string = minute_string + ":0" + seconds;
            else second_string = minute_string + ":" + seconds;
        }

        return second_string;
    }

    static String getExtension(String filename) {
        String result = "";
        try {
            // The result includes the dot: "archive.tar.gz" gives ".gz". Without a dot,
            // substring(-1) throws and "" is returned.
            result = filename.substring(filename.lastIndexOf("."));
        } catch (Exception ignored) { // Error: Filename Null or Without Extension
        }
        return result;
    }

    static String getFileExtension(File file) {
        String result = "";
        try {
            String filename = file.getName();
            // Only the name is examined, so dots in parent folders are ignored.
            result = filename.substring(filename.lastIndexOf("."));
        } catch (Exception ignored) { // Error: Filename Null or Without Extension
        }
        return result;
    }

    public static void collectFiles(String directory, AtomicReference<ArrayList<String>> files) {
        // The recursion appends to the one list inside the reference. Files come in listFiles
        // order and are not deduplicated.
        File[] listFile = new File(directory).listFiles();
        // A folder that cannot be listed is skipped, and the rest are still collected.
        if (listFile == null) return;
        for (File file : listFile) {
            if (file.isFile()) files.get().add(file.getAbsolutePath());
            else if (file.isDirectory()) collectFiles(file.getAbsolutePath(), files);
        }
    }

    public static void collectDirectories(String directory, AtomicReference<ArrayList<String>> files) {
        File[] listFile = new File(directory).listFiles();
        if (listFile == null) return;
        for (File file : listFile)
            if (file.isDirectory()) {
                // A directory is added before its own subdirectories, so parents always come
                // before their children.
                files.get().add(file.getAbsolutePath());
                collectDirectories(file.getAbsolutePath(), files);
            }
    }

    /** Generate QR Code. OBS: 'runOnUiThread' is added in case Threads use this Method */
    public static void generateQrCode(final String text, final ImageView imageViewQrCode) {
        // Views may only be touched on the main thread, so a call from any other thread re-posts
        // itself and returns.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnMainThread(new Runnable() {
                public void run() {
                    generateQrCode(text, imageViewQrCode);
                }
            });
        } else {
            try {
                // QR Code contents
                Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
                hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
                // Add hint for no margins
                hints.put(EncodeHintType.MARGIN, 0);

                MultiFormatWriter writer = new MultiFormatWriter();
                int dimension;
                // Before layout the ImageView width can be 0, so a width of 90 or less falls back
                // to 170 dp.
                if (imageViewQrCode.getWidth() > 90) dimension = imageViewQrCode.getWidth();
                else dimension = MainActivity.dpToPixel(170);

                BitMatrix bitMatrix;
                try {
                    bitMatrix = writer.encode(text, BarcodeFormat.QR_CODE, dimension, dimension, hints);
                } catch (IllegalArgumentException ignored) { // Error: Hidden Characters
                    // Text the encoder rejects leaves the ImageView as it was, with no report.
                    return;
                }
                int width = bitMatrix.getWidth();
                int height = bitMatrix.getHeight();
                int[] pixels = new int[width * height];
                int value;
                for (int y = 0; y < height; y++) {
                    // Pixels are stored row by row, so row y starts at y * width, matching
                    // setPixels with stride width.
                    int offset = y * width;
                    for (int x = 0; x < width; x++) {
                        value = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;

                        pixels[offset + x] = value;
                    }
                }
                Bitmap qrCode = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                qrCode.setPixels(pixels, 0, width, 0, 0, width, height);

                imageViewQrCode.setVisibility(View.VISIBLE);
                imageViewQrCode.setImageBitmap(qrCode);
            } catch (Exception e) {
                MyApplication.reportException(e, "f F_generate_gr_code");
            }
        }
    }

    static String sanitizeFileName(String fileName) {
        // Only ? * " > < | are removed. Slashes, backslashes and colons are kept.
        return fileName.replace("?", "")
                .replace("*", "").replace("\"", "").replace(">", "")
                .replace("<", "").replace("|", "");
    }

    static int showConfirmDialog(final String success, final String cancel, final String message, final Activity activity) {
        try {
            final TransferModels.PeerLatch peerLatch = new TransferModels.PeerLatch();
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        AlertDialog.Builder b = new AlertDialog.Builder(activity);
                        LayoutInflater inflater = activity.getLayoutInflater();
                        @SuppressLint("InflateParams") final View view = inflater.inflate(R.layout.alert_dialog_confirm, null);

                        TextView tvMsg = view.findViewById(R.id.tv_msg);
                        final Button btnCancel = view.findViewById(R.id.btt_no);
                        final Button btnSuccess = view.findViewById(R.id.btt_ok);

                        tvMsg.setText(message);
                        btnSuccess.setText(success);
                        btnCancel.setText(cancel);

                        b.setView(view);

                        final AlertDialog dialog = b.create();
                        // With the dialog not cancelable, only the two buttons can release the
                        // waiting caller.
                        dialog.setCancelable(false);

                        btnSuccess.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                dialog.dismiss();
                                peerLatch.result = 1;
                                peerLatch.countDown();
                            }
                        });

                        btnCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                dialog.dismiss();
                                peerLatch.result = 0;
                                peerLatch.countDown();
                            }
                        });

                        dialog.show();
                    } catch (Exception e) {
                        MyApplication.reportException(e, "f F_show_dialog_wait 0");
                        peerLatch.countDown();
                    }
                }
            });

            // The dialog is only posted to the main handler, so this wait ends when a button is
            // clicked, or as "No" when the dialog cannot be shown. Each listener sets result before
            // counting down, so the value read after await is the clicked one.
            peerLatch.await();

            // 1 = Success; 0 = No.
            return peerLatch.result;
        } catch (Exception e) {
            MyApplication.reportException(e, "f F_show_dialog_wait");
            // Any failure here counts as "No" (0).
            return 0;
        }
    }

    /** Return the contents of the asset file, returning an empty string when an error occurs */
    public static String readAssetText(Context context, String path) {
        String result = "";
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(path)));

            StringBuilder builder = new StringBuilder();
            String line = reader.readLine();
            while (line != null) {
                // Every line, including the last, gets "\n", so the line endings read back are
                // always "\n". An empty asset gives "".
                builder.append(line).append("\n");
                line = reader.readLine();
            }
            reader.close();

            result = builder.toString();
        } catch (Exception ignored) {
        }

        return result;
    }

    /** Open the app's page in the Play Store app, or in the browser when the Play Store app is not found */
    public static void visitPlayStore(String packageName, Context context) {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            boolean marketFound = false;

            final List<ResolveInfo> otherApps = context.getPackageManager().queryIntentActivities(browserIntent, 0);
            for (ResolveInfo otherApp : otherApps) {
                if (otherApp.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {

                    ActivityInfo otherAppActivity = otherApp.activityInfo;
                    ComponentName componentName = new ComponentName(otherAppActivity.applicationInfo.packageName, otherAppActivity.name);

                    // NEW_TASK is needed because context may not be an Activity.
                    browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    browserIntent.setComponent(componentName);
                    context.startActivity(browserIntent);

                    marketFound = true;
                    break;
                }
            }

            // Play Store app not found: open the web page
            if (!marketFound) {
                browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(browserIntent);
            }

        } catch (Exception e) {
            MyApplication.reportException(e, "F_visite_play_store");
        }
    }

    /** I get the total number of visible items on the screen */
    static int getVisibleItemCount() {
        int result = 0;
        try {
            result = FriendsFragment.contentLayout.get().getChildCount();

            // Free slots and pending ids are subtracted from the child count. Any failure gives 0.
            if (FileTransferServer.freeSlots != null) result -= FileTransferServer.freeSlots.size();
            if (ClientConnector.pendingIds != null) result -= ClientConnector.pendingIds.size();
        } catch (Exception ignored) {
            result = 0;
        }
        return result;
    }

    /** I get the size of the current screen */
    static Point getScreenSize(Context context) {
        Point screenSize;
        try {
            screenSize = new Point();
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
                display.getSize(screenSize);
            else screenSize.set(display.getWidth(), display.getHeight());
        } catch (Exception e) {
            MyApplication.reportException(e, "F_get_screen_size");
            // On failure a fixed 400 x 320 size is returned rather than null.
            screenSize = new Point(400, 320);
        }
        return screenSize;
    }

    /** Check at most once a day whether a newer version exists and offer to update */
    static void checkForUpdate() {
        try {
            // The network read runs on its own thread. The dialog is posted back to the main
            // thread.
            Thread runner = new Thread(new Runnable() {
                public void run() {
                    final SharedPreferences sp;
                    final long now;
                    try {
                        long last_check;

                        sp = MyApplication.instance.getSharedPreferences("user_preference", Context.MODE_PRIVATE);
                        now = new Date().getTime();
                        last_check = sp.getLong("last_check", 0);

                        // A stored value of 0 means no check was ever recorded.
                        if (last_check != 0 && (now - last_check) < 86400000) {
                            // Within 24 hours since the last check
                            return;
                        }
                    } catch (Exception e) {
                        MyApplication.reportException(e, "F_update_app");
                        return;
                    }

                    BufferedInputStream inputStream;
                    try {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                            // The setting "update_url" points the check elsewhere; by default it reads the maker's file.
                            String address = getPreference("update_url");
                            inputStream = new BufferedInputStream(new URL(address != null ? address : "https://raw.githubusercontent.com/example-dev/example-dev.github.io/master/download/android/version.txt").openStream());
                        } else {
                            inputStream = new BufferedInputStream(new URL("https://raw.githubusercontent.com/example-dev/example-dev.github.io/master/download/android/version_9.txt").openStream());
                        }

                        AtomicReference<Integer> timeout = new AtomicReference<>(1024);
                        AtomicReference<Boolean> success = new AtomicReference<>(true);

                        String result = SocketTransfer.readFromStream(inputStream, timeout, success);

                        if (success.get()) {
                            // Text that is not a number throws here, and the outer catch ignores
                            // it.
                            int newVersionId = Integer.parseInt(result);
                            final PackageInfo pInfo = MyApplication.instance.getPackageManager().getPackageInfo(MyApplication.instance.getPackageName(), 0);

                            if (pInfo.versionCode < newVersionId) {
                                // Trigger the dialog
                                if (MainActivity.isActivityAlive()) {

                                    runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                AlertDialog.Builder b = new AlertDialog.Builder(MainActivity.mainActivityRef.get());
                                                LayoutInflater inflater = MainActivity.mainActivityRef.get().getLayoutInflater();

                                                @SuppressLint("InflateParams") final View view = inflater.inflate(R.layout.alert_dialog_confirm, null);

                                                TextView tvMsg = view.findViewById(R.id.tv_msg);
                                                final Button btnCancel = view.findViewById(R.id.btt_no);
                                                final Button btnUpdate = view.findViewById(R.id.btt_ok);

                                                tvMsg.setText(R.string.m67);
                                                btnUpdate.setText(R.string.update);

                                                b.setView(view);

                                                final AlertDialog dialog = b.create();

                                                btnUpdate.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        try {
                                                            // last_check is written only when Update is tapped.
                                                            // Cancelling, or finding no newer version, leaves it
                                                            // unchanged, so the next call checks again.
                                                            sp.edit().putLong("last_check", now).apply();

                                                            dialog.dismiss();
                                                            visitPlayStore("com.tortetix.silferfiletransfer", MainActivity.mainActivityRef.get());

                                                            // Update
                                                            MyApplication.trackEvent("update", "" + pInfo.versionCode, "", -1);
                                                        } catch (Exception ignored) {
                                                        }
                                                    }
                                                });

                                                btnCancel.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        dialog.dismiss();
                                                    }
                                                });

                                                dialog.show();
                                            } catch (Exception ignored) {
                                            }
                                        }
                                    });
                                }
                            } else {
                                // My Version is Updated
                                int lastVersionId = pInfo.versionCode;
                            }
                        }
                    } catch (Exception ignored) {
                    }

                }
            });
            runner.start();
        } catch (Exception ignored) {
        }
    }

    /** Transform drawable to bitmap */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                // The drawable's own bitmap is returned, so changes to it also affect the
                // drawable.
                return bitmapDrawable.getBitmap();
            }
        }
        // A drawable with no intrinsic size, such as a plain color, is drawn into 1 x 1 pixel.
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            // Single color bitmap will be created of 1x1 pixel
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Open a file given its path
     * In API Level 24+ it is necessary to make arrangements to access the file using FileProvider
     */
    public static void openFile(Activity activity, String filepath) {
        try {
            Uri fileUri = Uri.fromFile(new File(filepath));
            String ext = getExtension(filepath);
            // MimeTypeMap expects the extension without its dot. An unknown extension gives a null
            // type.
            if (!ext.equals("")) ext = ext.substring(1);

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);

            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            intent.setDataAndType(fileUri, mimeType);

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try {

                activity.startActivity(intent);
            } catch (Exception e) {
                // Reached when no app can open the file.
                MainActivity.showMessage(AppUtils.getResourceString(R.string.mm3));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Run a code in the main thread when it is called by a Service or non-Main Thread
     */
    public static void runOnMainThread(Runnable run) {
        runOnMainThreadDelayed(run, 0);
    }

    /** Run a code in the main thread and insert a time delay */
    public static void runOnMainThreadDelayed(Runnable run, long delay) {
        try {
            // The runnable is always queued, never run inline, even when this is called on the
            // main thread.
            if (delay == 0) MyApplication.handler.post(run);
            else MyApplication.handler.postDelayed(run, delay);
        } catch (Exception e) {
            MyApplication.reportException(e, "Functions F_run_main_thread");
        }
    }

    /** If the folder does not exist, try to get the folder that is primary from the SD */
    static String resolveStoragePath(String path) {
        String resolvedPath = null;
        try {
            File folder = new File(path);
            boolean valid = folder.exists();

            android.support.v4.provider.DocumentFile safFile = SafUtils.fromUriString(path);

            // When the plain folder is missing but the text parses as a SAF uri, validity comes
            // from safFile.exists(), and the resolved SD path, if any, replaces the given path.
            if (!valid && safFile != null) {
                // Get the path of the mounted SD card from the last segment of the SAF uri
                String sdPath = SafUtils.resolveVolumePath(safFile.getUri().getLastPathSegment());

                // Check again if SD Mounted
                valid = safFile.exists();
                if (sdPath != null) resolvedPath = sdPath;
            }

            // Check again if SD Mounted
            if (valid) {
                if (resolvedPath == null) resolvedPath = path;
                return resolvedPath;
            }
        } catch (Exception ignored) {
        }

        // Null means neither the plain folder nor the SAF entry was valid, or something threw.
        return null;
    }

    /** Create the initial structure folders and return a valid folder if the previous folder to the update is invalid */
    static String prepareBeginnerStorage(String userPreferencePath) {

        String result = null;
        try {
            SharedPreferences sp = MyApplication.instance.getSharedPreferences("user_preference", Context.MODE_PRIVATE);
            String mPath;
            File folder;
            boolean mustSavePath = false;

            // A path given by the user is saved; the stored one is not saved again
            if (userPreferencePath != null) {
                mustSavePath = true;
                mPath = userPreferencePath;
            } else mPath = sp.getString("beginner_storage", null);

            android.support.v4.provider.DocumentFile documentPath = null;

            if (mPath != null) {
                folder = new File(mPath);
                documentPath = SafUtils.fromUriString(mPath); // SAF path

                // If the folder MPath does not exist and it is not a SAF path, I can change the path to /ExternalStorage
                if (!folder.exists() && documentPath == null) {
                    // The default folder must be saved
                    mustSavePath = true;

                    // Getting the first folder by default
                    folder = Environment.getExternalStorageDirectory();
                    mPath = folder.getAbsolutePath();
                }
            } else {
                // The default folder must be saved
                mustSavePath = true;

                // Getting the first folder by default
                folder = Environment.getExternalStorageDirectory();
                mPath = folder.getAbsolutePath();
            }

            // If there is either an absolute path or a valid SAF path
            if (documentPath != null || folder.exists()) {
                // If it is a SAF path
                if (documentPath != null) {
                    // Ensuring path exists
                    SafUtils.ensurePath(documentPath, new String[]{"TorteTix", "Apps"});
                    SafUtils.ensurePath(documentPath, new String[]{"TorteTix", "Audios"});
                    SafUtils.ensurePath(documentPath, new String[]{"TorteTix", "Files"});
                    SafUtils.ensurePath(documentPath, new String[]{"TorteTix", "Pictures"});
                    SafUtils.ensurePath(documentPath, new String[]{"TorteTix", "Videos"});
                } else {
                    File savePath = new File(folder.getAbsolutePath() + File.separator + "TorteTix");

                    //Creating Folder Structure and Working
                    if (!savePath.exists()) savePath.mkdir();
                    else if (savePath.isFile()) {
                        // Pode existir outro arquivo com o mesmo nome, e apagar pode causar problema

                        // If it is a file and is empty, it will erase and replace by a folder
                        if (savePath.length() == 0) {
                            savePath.delete();
                            savePath.mkdir();
                        } else
                            // A non-empty file with the same name is kept, and no folder is returned
                            return null;
                    }

                    File folderApps = new File(savePath.getAbsolutePath() + File.separator + "Apps");
                    if (!folderApps.exists()) folderApps.mkdir();

                    File folderAudios = new File(savePath.getAbsolutePath() + File.separator + "Audios");
                    if (!folderAudios.exists()) folderAudios.mkdir();

                    File folderFiles = new File(savePath.getAbsolutePath() + File.separator + "Files");
                    if (!folderFiles.exists()) folderFiles.mkdir();

                    File folderPictures = new File(savePath.getAbsolutePath() + File.separator + "Pictures");
                    if (!folderPictures.exists()) folderPictures.mkdir();

                    File folderVideos = new File(savePath.getAbsolutePath() + File.separator + "Videos");
                    if (!folderVideos.exists()) folderVideos.mkdir();
                }

                result = mPath;

                if (mustSavePath) {
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("beginner_storage", result);
                    editor.apply();
                }
            }
        } catch (Exception e) {
            MyApplication.reportException(e, "f F_prepare_beginner_storage");
        }
        return result;
    }

    /** Handle the result of the folder that has been set by the user */
    static void handleStoragePath(String newPath) {
        try {
            ServiceTorteTix.peerListManager.openWebLink(newPath, null);
        } catch (Exception ignored) {
        }
    }

    public static boolean isAdsFacebookEnabled() {
        boolean result = true;
        try {
            if (ServiceTorteTix.remoteConfig != null)
                result = ServiceTorteTix.remoteConfig.getBoolean("ads_facebook_enable", "configns:firebase");
            else result = MyApplication.instance.getResources().getBoolean(R.bool.ads_facebook_enable);
        } catch (Exception ignored) {
        }

        return result;
    }

    /** Clear audio cache files */
    static void clearRecordings() {
        // Delete the old audio cache
        File recFolder = new File(MyApplication.instance.getApplicationInfo().dataDir + File.separator + "recording");
        // Only entries directly inside the folder are deleted. The folder itself is kept, and
        // non-empty subfolders fail to delete.
        if (recFolder.exists()) {
            File[] oldRecs = recFolder.listFiles();
            for (File oldRec : oldRecs) {
                oldRec.delete();
            }
        }
    }

    static void setVectorImage(ImageView imageView, int imageId) {
        try {
            imageView.setImageDrawable(android.support.graphics.drawable.VectorDrawableCompat.create(MyApplication.instance.getResources(), imageId, MyApplication.instance.getTheme()));
        } catch (Exception ignored) {
        }
    }

    static void shareAppViaBluetooth(Context context) {
        try {
            PackageManager pm = context.getPackageManager();

            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("*/*");
            shareIntent.setPackage("com.android.bluetooth");
            // The installed APK file at sourceDir is what gets shared.
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(packageInfo.applicationInfo.sourceDir)));

            // The share stays restricted to the Bluetooth package only when that package can take
            // it. Otherwise any app that handles the share is offered.
            if (pm.queryIntentActivities(shareIntent, 0).size() > 0)
                context.startActivity(Intent.createChooser(shareIntent, "TorteTix"));
            else {
                shareIntent.setPackage(null);
                context.startActivity(Intent.createChooser(shareIntent, "TorteTix"));
            }
        } catch (Exception e) {
            MyApplication.reportException(e, "F_share_tortetix_bluetooth");
        }
    }

}
