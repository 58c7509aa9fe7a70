/*
 * Per-screen helper bound to one Context. It posts bodies through HttpPostClient, reads answers
 * back through ResponseChecker, and runs work off the main thread with startTask, which delivers
 * results on the main looper. The rest are UI helpers on the same Context. The progress and
 * password dialogs are kept in fields so they can be dismissed later. Small preference-backed
 * settings round it out: login state, menu codes and sync flags.
 */
package com.lanmenix.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmenix.callback.InputCallback;
import com.lanmenix.callback.RetryCallback;
import com.lanmenix.callback.TaskCallback;
import com.lanmenix.prefs.SessionPrefs;
import com.lanmenix.prefs.SharedPrefs;
import com.lanmenix.success.RechargeSuccess;
import com.lanmenix.zytk40.jiugang.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Requests to the card server, the answers stored per endpoint, and the small screen helpers every
 * page shares (progress, toasts, title bar, password dialog).
 */
public class ApiService {
    // 服务器地址，"Flag" 设置会替换它
    public static String serverUrl = "http://127.0.0.1:8080";

    private Context context;
    private SharedPrefs prefs;
    /**
     * Bound to the main looper, so startTask's result callbacks run on the UI thread whichever
     * thread built this object.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Created on the first showProgress and then reused, so one instance never stacks more than
     * one progress dialog.
     */
    private ProgressDialog progressDialog;
    /**
     * Holds only the latest dialog: a second showPasswordDialog replaces it, and
     * dismissPasswordDialog then closes only the newer one.
     */
    private AlertDialog passwordDialog;

    public ApiService(Context context) {
        this.context = context;
        prefs = new SharedPrefs(context);
    }

    public static void log(String msg) {
        Log.d("ApiService", msg);
    }

    public static int dip2px(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Rounds half up: 3 dp at density 1.5 gives 4.5 + 0.5 = 5.0, which is cast to 5.
        return (int) (dp * scale + 0.5f);
    }

    // 阻塞式请求，只能在 performRequest 中调用
    public boolean request(String type, String body) {
        // This call blocks, so it must not run on the main thread. The answer is read later, by
        // type, through getField or getList.
        return new HttpPostClient(context, type).send(body);
    }

    public String getField(String type, String name) {
        // Passing false means reading a field never touches lastError.
        return new ResponseChecker(context, type, false).getField(name);
    }

    public void getList(String type, ArrayList<HashMap<String, String>> rows) {
        // Appends to rows, so pass an empty list unless mixing with earlier rows is wanted.
        new ResponseChecker(context, type, false).getRows(rows);
    }

    // 按 key 分组，按出现顺序：parents 每组一行（该组首行），children 每组全部行
    public void groupRows(String type, String key, ArrayList<HashMap<String, String>> parents,
                          ArrayList<ArrayList<HashMap<String, String>>> children) {
        // keys, parents and children stay index-aligned. For example, rows with AccNum A, B, A
        // give keys [A, B], parents [row1, row2] and children [[row1, row3], [row2]]. Rows that
        // lack the key share a single null group.
        ArrayList<String> keys = new ArrayList<>();
        ArrayList<HashMap<String, String>> all = new ArrayList<>();
        getList(type, all);
        for (HashMap<String, String> row : all) {
            int index = keys.indexOf(row.get(key));
            if (index == -1) {
                keys.add(row.get(key));
                // The first row of a group is both the parent and the first child, as the same map
                // object, so editing one edits the other.
                parents.add(row);
                children.add(new ArrayList<HashMap<String, String>>());
                index = keys.size() - 1;
            }
            children.get(index).add(row);
        }
    }

    // 每个 AccNum 一行
    public void getParentList(String type, ArrayList<HashMap<String, String>> rows) {
        // getParentList and getChildList each parse the stored answer again. The children built
        // here are thrown away.
        groupRows(type, "AccNum", rows, new ArrayList<ArrayList<HashMap<String, String>>>());
    }

    // 每个 AccNum 的全部行，顺序与 getParentList 相同
    public void getChildList(String type, ArrayList<ArrayList<HashMap<String, String>>> lists) {
        groupRows(type, "AccNum", new ArrayList<HashMap<String, String>>(), lists);
    }

    public String getAccNum() {
        // Returns "" while no stored LogIn.aspx answer holds AccNum.
        return getField("LogIn.aspx", "AccNum");
    }

    // performRequest 在新线程运行，结果回到主线程
    public void startTask(final TaskCallback callback, final int id) {
        // performRequest runs on this new thread and may call request. The id passes through
        // unchanged, so one callback can tell several tasks apart.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // An exception here is not caught: it ends the thread, and neither result callback
                // runs.
                final boolean result = callback.performRequest(id);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result) {
                            callback.onTaskSuccess(id);
                        } else {
                            callback.onTaskFailure(id);
                        }
                    }
                });
            }
        }).start();
    }

    public void showProgress() {
        if (progressDialog == null) {
            // The dialog is indeterminate and cancelable, so the back key can close it while the
            // task keeps running.
            progressDialog = ProgressDialog.show(context, "", "正在加载，请稍候...", true, true);
        } else if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void showPasswordDialog(final InputCallback callback) {
        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setHint("请输入密码");
        // The buttons are given null listeners only so the builder creates them. The positive
        // button's listener is replaced after show(), which keeps the default auto-dismiss from
        // closing the dialog.
        passwordDialog = new AlertDialog.Builder(context)
                .setTitle("输入密码")
                .setView(input)
                .setPositiveButton("确定", null)
                .setNegativeButton("取消", null)
                .create();
        // Must come before getButton, which returns null until the dialog has been shown.
        passwordDialog.show();
        // 对话框保持打开，由调用者在请求结束后关闭
        passwordDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fires on every tap, so tapping again before the caller dismisses sends the text
                // again. An empty field sends "".
                callback.onPasswordEntered(input.getText().toString());
            }
        });
    }

    public void dismissPasswordDialog() {
        if (passwordDialog != null) {
            passwordDialog.dismiss();
        }
    }

    public void showError() {
        // lastError is static and shared by every endpoint, so this shows the most recent error
        // from any of them. Nothing here clears it, so the same message can appear again.
        String error = ResponseChecker.getLastError();
        if (error != null) {
            showToast(error);
        }
    }

    public void showToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public void showSuccess(String op) {
        Intent intent = new Intent(context, RechargeSuccess.class);
        // The result page shows this extra as its message, so op 充值 displays 充值成功.
        intent.putExtra("Flag", op + "成功");
        context.startActivity(intent);
    }

    // 设置标题，返回箭头关闭当前页面
    public void setTitleText(String title) {
        // A non-Activity context has no title bar to set. The lookups below assume the current
        // layout includes title_text and title_back.
        if (!(context instanceof Activity)) {
            return;
        }
        final Activity activity = (Activity) context;
        TextView titleText = (TextView) activity.findViewById(R.id.title_text);
        titleText.setText(title);
        View back = activity.findViewById(R.id.title_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only this activity finishes; no close event is broadcast.
                activity.finish();
            }
        });
    }

    // icon 为 0 时不显示右侧图标
    public void initTitle(String title, int icon, final RetryCallback callback) {
        setTitleText(title);
        // The title is set even when there is no icon. Icon 0 leaves title_icon as the layout
        // defines it. callback must be non-null whenever icon is non-zero.
        if (icon == 0 || !(context instanceof Activity)) {
            return;
        }
        ImageView iconView = (ImageView) ((Activity) context).findViewById(R.id.title_icon);
        iconView.setImageResource(icon);
        iconView.setVisibility(View.VISIBLE);
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onRetry();
            }
        });
    }

    public void showPhoto(ImageView imageView) {
        // This only reads the stored QueryAccPhoto.aspx answer and makes no request, so that
        // request must already have run.
        String photo = getField("QueryAccPhoto.aspx", "Photo");
        if (photo.equals("")) {
            return;
        }
        // Invalid Base64 throws IllegalArgumentException, which is not caught here. Bytes that are
        // not an image give a null bitmap, and the view keeps its old image.
        byte[] bytes = Base64.decode(photo, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

    public String getDeviceId() {
        String id = null;
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Without phone permission this throws SecurityException, which is logged before
            // falling back to ANDROID_ID.
            id = manager.getDeviceId();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        if (id == null) {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        // The result is never null: it is "" when neither source gives an id.
        return id == null ? "" : id;
    }

    public String getUserName() {
        return new SessionPrefs(context).getUserName();
    }

    public void saveUserName(String name) {
        new SessionPrefs(context).setUserName(name);
    }

    public void saveString(String key, String value) {
        prefs.putString(key, value);
    }

    public boolean isLogin() {
        // The flag is stored as "1" or "0"; an unset key counts as logged out.
        return "1".equals(prefs.getString("IsLogin"));
    }

    public void setLogin(boolean login) {
        prefs.putString("IsLogin", login ? "1" : "0");
    }

    public void hideKeyboard() {
        if (!(context instanceof Activity)) {
            return;
        }
        View focus = ((Activity) context).getCurrentFocus();
        if (focus != null) {
            InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    // 全部服务功能，编码即数组下标
    public ArrayList<MenuEntity> getDefaultMenu() {
        // The order of function_names defines the codes: entry i gets code "i". Reordering the
        // array therefore changes what saved codes mean.
        String[] names = context.getResources().getStringArray(R.array.function_names);
        ArrayList<MenuEntity> list = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            MenuEntity menu = new MenuEntity();
            menu.setCode(String.valueOf(i));
            menu.setName(names[i]);
            list.add(menu);
        }
        return list;
    }

    // 未保存时返回 null
    public ArrayList<MenuEntity> getMenuList(String key) {
        String codes = prefs.getString(key);
        if (codes == null || codes.equals("")) {
            return null;
        }
        ArrayList<MenuEntity> all = getDefaultMenu();
        ArrayList<MenuEntity> list = new ArrayList<>();
        // codes is a comma list of indices, as written by saveMenuList. For example, "3, 0,x,9"
        // with 5 names gives entries 3 and 0: x is not a number and 9 is out of range.
        for (String code : codes.split(",")) {
            try {
                int index = Integer.parseInt(code.trim());
                if (index >= 0 && index < all.size()) {
                    // These are fresh getDefaultMenu objects, so select is false on every one. A
                    // code saved twice appears twice.
                    list.add(all.get(index));
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    public void saveMenuList(String key, List<MenuEntity> list) {
        StringBuilder codes = new StringBuilder();
        for (MenuEntity menu : list) {
            if (codes.length() > 0) {
                codes.append(',');
            }
            codes.append(menu.getCode());
        }
        // Codes are written in list order without spaces, so codes 2 and 0 become "2,0". An empty
        // list stores "", which getMenuList reads back as null.
        prefs.putString(key, codes.toString());
    }

    public String getMenuCodes(String key) {
        String codes = prefs.getString(key);
        return codes == null ? "" : codes;
    }

    public boolean isCommonFunctionSynced() {
        // Uses the same "1"/"0" string form as the login flag; unset reads as false.
        return "1".equals(prefs.getString("CommonFunctionSynced"));
    }

    public void setCommonFunctionSynced(boolean synced) {
        prefs.putString("CommonFunctionSynced", synced ? "1" : "0");
    }
}
