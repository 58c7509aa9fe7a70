/*
 * Hosts the main screen as three fragment tabs and, after one version query, can download a new
 * APK and start installing it. onCreate builds the tabs and starts task 1; its success leads to
 * checkUpdate, which offers an update through ConfirmPopup. On confirmation, UpdateConfirmListener
 * prepares a file, opens a stream and a notification, and runs ApkDownloadTask. That task writes
 * through the shared fields apkOutput, apkSize, downloadedBytes and pendingBytes and reports
 * progress on one notification, id 2. Tab highlighting relies on tab tags being the index strings
 * "0" to "2", which onTabChanged parses back to indices.
 */
package com.lanmenix.account;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.lanmenix.callback.ConfirmCallback;
import com.lanmenix.callback.TaskCallback;
import com.lanmenix.fragment.BillFragment;
import com.lanmenix.fragment.MainFragment;
import com.lanmenix.fragment.MineFragment;
import com.lanmenix.popwindow.ConfirmPopup;
import com.lanmenix.utility.ApiService;
import com.lanmenix.utility.RequestBuilder;
import com.lanmenix.zytk40.jiugang.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;

public class AccountMain extends FragmentActivity implements TabHost.OnTabChangeListener, TaskCallback {
    /**
     * Index of the highlighted tab; it starts at 0 because createTabs colours the first tab as
     * selected.
     */
    private int currentTab = 0;
    private ApiService helper;
    private FragmentTabHost tabHost;
    private String[] tabTitles = {"首页", "账单", "我的"};
    private int[] selectedIcons;
    private int[] normalIcons;
    private long lastBackPressTime;


    /**
     * Opened in UpdateConfirmListener, written on the download's worker thread, and closed in
     * onPostExecute.
     */
    private FileOutputStream apkOutput;
    private File apkFile;
    private long apkSize;
    /**
     * downloadedBytes counts bytes already reported; pendingBytes counts bytes written since the
     * last report.
     */
    private int downloadedBytes = 0;
    private int pendingBytes = 0;
    private NotificationManager notificationManager;
    private Notification.Builder notificationBuilder;

    /**
     * Uses K below one mebibyte and M at or above it, with two decimals. For example, 512000 gives
     * 500.00 K and 2097152 gives 2.00 M; with the ".00" pattern, 512 bytes prints as ".50 K" with
     * no leading zero.
     */
    private String formatSize(long size) {
        DecimalFormat decimalFormat = new DecimalFormat(".00");
        if (size / (1024 * 1024) == 0) {
            return decimalFormat.format((float) size / 1024) + " K";
        }

        return decimalFormat.format((float) size / (1024 * 1024)) + " M";
    }


    /**
     * A press more than 2.5 s after the stored time records a new time and returns false. A press
     * within that window returns true and leaves the time unchanged, so two presses within 2.5 s
     * exit.
     */
    private boolean isRecentBackPress() {
        long currentTime = System.currentTimeMillis();
        long duration = currentTime - lastBackPressTime;
        if (duration > 2500L) {
            lastBackPressTime = System.currentTimeMillis();
            return false;
        }

        return true;
    }

    /**
     * Each tab is one third of the screen width, taken from tabTitles.length. The tag "" + i is
     * the index that onTabChanged later parses; only tab 0 starts with the selected colour and
     * icon.
     */
    private void createTabs() {
        Class[] classes = {MainFragment.class,
                BillFragment.class,
                MineFragment.class};
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < classes.length; i++) {

            View tabView = inflater.inflate(R.layout.tab_item, tabHost, false);
            ViewGroup.LayoutParams params = tabView.getLayoutParams();
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            params.width = metrics.widthPixels / tabTitles.length;
            params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            tabView.setLayoutParams(params);
            TextView tabText = (TextView) tabView.findViewById(R.id.tab_item_text);
            ImageView tabIcon = (ImageView) tabView.findViewById(R.id.tab_item_image);
            tabText.setText(tabTitles[i]);

            int icon;

            if (i == 0) {

                int selectedColor = Color.rgb(0x03, 0xA9, 0xF4);
                tabText.setTextColor(selectedColor);
                icon = selectedIcons[i];
            } else {
                icon = normalIcons[i];
            }

            tabIcon.setImageResource(icon);

            TabHost.TabSpec tabSpec = tabHost.newTabSpec("" + i).setIndicator(tabView);
            tabHost.addTab(tabSpec, classes[i], null);
        }
    }

    /**
     * The server version is compared to the built-in string with String.compareTo, character by
     * character, and only a larger value shows the prompt.
     */
    private void checkUpdate() {
        String version = helper.getField("QueryVersion.aspx", "Version");

        if (version.compareTo("4.0.20.0715") > 0) {
            try {
                new ConfirmPopup(this, "版本更新", "APP有新版本：" + version + "，是否升级？", new UpdateConfirmListener());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing when the user declines. If no file can be prepared or FileSize is not a number,
     * no download starts.
     */
    private class UpdateConfirmListener implements ConfirmCallback {
        @Override
        public void onConfirm(boolean isConfirm) {
            String fileSize;
            if (isConfirm) {
                apkFile = prepareApkFile();

                if (apkFile == null) {
                    return;
                }

                try {
                    fileSize = helper.getField("QueryVersion.aspx", "FileSize");
                    apkSize = Long.parseLong(fileSize);
                    apkOutput = new FileOutputStream(apkFile);
                    initNotification();
                    ApkDownloadTask task = new ApkDownloadTask();
                    task.execute();
                } catch (FileNotFoundException | NumberFormatException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * The progress bar starts at 0 of 100. onProgressUpdate later resets its maximum to the APK
     * size in bytes.
     */
    private void initNotification() {
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationBuilder = new Notification.Builder(this);
        notificationBuilder.setContentTitle("ZYTK35.apk");
        notificationBuilder.setProgress(100, 0, false);
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setTicker("正在下载");
        notificationBuilder.setSmallIcon(R.mipmap.app_icon);
        notificationBuilder.setContentIntent(null);
    }

    /**
     * Returns null after a toast when external storage is not mounted, the external cache
     * directory is unavailable, or the directory cannot be created. Otherwise it returns
     * ZYTK35.apk inside that directory; the file itself is not created here.
     */
    private File prepareApkFile() {
        String storageState = Environment.getExternalStorageState();
        if (!storageState.equals(Environment.MEDIA_MOUNTED)) {
            helper.showToast("未安装SD卡，无法下载");
            return null;
        }

        File downloadPath = getExternalCacheDir();
        if (downloadPath == null) {
            helper.showToast("SD卡读写错误");
            return null;
        }

        String apkDirectory = downloadPath.getPath();
        File file = new File(apkDirectory);

        if (!file.exists()) {
            boolean result = file.mkdirs();
            if (!result) {

                helper.showToast("下载出错");
                return null;
            }
        }

        apkDirectory += "/ZYTK35.apk";
        return new File(apkDirectory);
    }

    private class ApkDownloadTask extends AsyncTask<Void, Integer, Boolean> {

        /**
         * Rethrows after logging, so a write error ends the read loop in doInBackground, which
         * then returns false.
         */
        private void writeApk(byte[] buffer, int size) throws IOException {
            try {
                apkOutput.write(buffer, 0, size);
                apkOutput.flush();
                pendingBytes += size;

                // Report progress in steps of about 1/20 of the file, and once at the end
                if (pendingBytes >= apkSize / 20 || pendingBytes + downloadedBytes == apkSize) {
                    downloadedBytes += pendingBytes;
                    pendingBytes = 0;
                    publishProgress(downloadedBytes);
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = true;
            // The FileID field is used directly as the download URL.
            String fileUrl = helper.getField("QueryVersion.aspx", "FileID");
            if (fileUrl != null) {
                try {
                    URL url = new URL(fileUrl);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    InputStream stream = connection.getInputStream();
                    byte[] buffer = new byte[1024];
                    int size;
                    while ((size = stream.read(buffer)) != -1) {
                        writeApk(buffer, size);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    result = false;
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (success) {
                notificationBuilder.setTicker("下载完成");
                notificationManager.notify(2, notificationBuilder.build());
                installApk();
            } else {
                notificationBuilder.setTicker("下载安装包出错");
                notificationManager.notify(2, notificationBuilder.build());
            }

            try {
                apkOutput.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            notificationBuilder.setContentText(formatSize(progress[0]) + "/"
                    + formatSize(apkSize));
            notificationBuilder.setProgress((int) apkSize,
                    progress[0], false);
            notificationManager.notify(2, notificationBuilder.build());
        }

    }

    private void installApk() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri apkUri;
        if (Build.VERSION.SDK_INT >= 24) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            apkUri = FileProvider.getUriForFile(this, "com.lanmenix.zytk40.jiugang.provider", apkFile);

        } else {
            apkUri = Uri.fromFile(apkFile);
        }

        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * The icon arrays must be filled before createTabs, which reads them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_main);
        tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        helper = new ApiService(this);
        tabHost.setup(this, getSupportFragmentManager(), R.id.main_tabcontent);

        selectedIcons = new int[]{R.drawable.tab_main_selected,
                R.drawable.tab_bill_selected,
                R.drawable.tab_mine_selected};

        normalIcons = new int[]{R.drawable.tab_main_normal,
                R.drawable.tab_bill_normal,
                R.drawable.tab_mine_normal};

        createTabs();
        tabHost.setOnTabChangedListener(this);

        helper.startTask(this, 1);


    }

    @Override
    public boolean performRequest(int taskID) {
        String xml;

        switch (taskID) {
            case 1:
                xml = RequestBuilder.queryVersion();
                return helper.request("QueryVersion.aspx", xml);
        }

        return false;
    }

    @Override
    public void onTaskSuccess(int taskID) {
        switch (taskID) {
            case 1:
                checkUpdate();
                break;

            default:
                break;
        }

    }

    @Override
    public void onTaskFailure(int taskID) {
        switch (taskID) {
            case 1:

                break;
        }
    }

    @Override
    public boolean onKeyUp(int key, KeyEvent keyEvent) {
        if (key == KeyEvent.KEYCODE_BACK) {
            if (!isRecentBackPress()) {
                helper.showToast("再按一次返回键退出" + getResources().getString(R.string.app_name));
            } else{
                this.finish();
            }

            return true;
        }
        return super.onKeyUp(key, keyEvent);
    }


    @Override
    public void onTabChanged(String tagId) {
        int newTabId = Integer.parseInt(tagId);
        LinearLayout newTab = (LinearLayout) tabHost.getTabWidget()
                .getChildAt(newTabId);
        TextView newTabText = (TextView) newTab.findViewById(R.id.tab_item_text);
        ImageView newTabImage = (ImageView) newTab.findViewById(R.id.tab_item_image);

        int selectedColor = Color.rgb(0x03, 0xA9, 0xF4);
        newTabText.setTextColor(selectedColor);

        newTabImage.setImageResource(selectedIcons[newTabId]);


        LinearLayout currentTabView = (LinearLayout) tabHost.getTabWidget()
                .getChildAt(currentTab);
        TextView text = (TextView) currentTabView.findViewById(R.id.tab_item_text);
        ImageView image = (ImageView) currentTabView.findViewById(R.id.tab_item_image);
        text.setTextColor(Color.rgb(0x33, 0x33, 0x33));
        image.setImageResource(normalIcons[currentTab]);

        currentTab = newTabId;
    }


}
