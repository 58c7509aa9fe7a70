/*
 * Home screen fragment: shows the user's name, number and card image from stored responses, a
 * short notice list, and a grid of common functions that ends in a "more" entry. Server work runs
 * as numbered ApiService tasks, with performRequest building the request for a number and
 * onTaskSuccess or onTaskFailure reacting to its outcome. onCreate starts the account-info query;
 * onResume reloads the notices every time and sends the common-function codes whenever they are
 * not marked as synced. The card icon chains tasks 2 and 7 before opening VirtualCard, and the
 * scan icon runs task 6 and a camera-permission check before opening Scan.
 */
package com.lanmenix.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lanmenix.account.Notice;
import com.lanmenix.account.NoticeDetail;
import com.lanmenix.account.Scan;
import com.lanmenix.account.VirtualCard;
import com.lanmenix.adapter.MenuGridAdapter;
import com.lanmenix.callback.TaskCallback;
import com.lanmenix.utility.ApiService;
import com.lanmenix.utility.MenuEntity;
import com.lanmenix.utility.RequestBuilder;
import com.lanmenix.utility.ServiceMenuHandler;
import com.lanmenix.widget.GridViewForScrollView;
import com.lanmenix.widget.RoundImageView;
import com.lanmenix.zytk40.jiugang.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainFragment extends Fragment
        implements ActivityCompat.OnRequestPermissionsResultCallback,
        View.OnClickListener,
        AdapterView.OnItemClickListener,
        TaskCallback {

    private ApiService requestManager; //网络请求
    /**
     * Backing list of noticeAdapter; it is cleared and refilled in place, so the adapter holding
     * this same list picks up the change on notifyDataSetChanged.
     */
    private ArrayList<HashMap<String, String>> noticeData; //公告信息(储存到LIST框)
    private ListView noticeList; //公告LIST
    private GridViewForScrollView functionGrid; //功能集合GriView
    /**
     * Inflated once and reused; later onCreateView calls detach it from its old parent before
     * returning it.
     */
    private View rootView;  // root
    private ServiceMenuHandler menuManager; //菜单集合集合管理
    private SimpleAdapter noticeAdapter; //适配器

    //权限控制所用变量
    private MenuGridAdapter functionAdapter; //服务功能集合映射
    /**
     * Default menu from getDefaultMenu, also saved as the user's FuncUser list when none is stored
     * yet.
     */
    private List<MenuEntity> mainMenu = new ArrayList<>();
    private List<MenuEntity> userFuncMenu = new ArrayList<>();//常用功能选择集合菜单
    private List<MenuEntity> extraMenu = new ArrayList<>();
    /**
     * Codes of the user's common functions, read in onResume just before task 1 sends them.
     */
    private String commonFunctionCodes; //常用功能编码

    /**
     * Set by the first performRequest and never reset. onTaskSuccess ignores callbacks until then.
     */
    private boolean dataReady = false;

    /**
     * Runs on task 4 success: replaces the list contents with the QueryNotice.aspx rows; clearing
     * first keeps notices from earlier resumes from piling up.
     */
    private void loadNotices() {
        noticeData.clear();
        requestManager.getList("QueryNotice.aspx", noticeData);
        noticeAdapter.notifyDataSetChanged();//改变数据集
    }

    /**
     * Task 2 sends two requests in sequence, GetRandomNum.aspx then GetOrderNum.aspx, and stops at
     * the first failure, so the task fails if either request fails.
     */
    private boolean fetchRandomAndOrderNum() {
        String pData = RequestBuilder.buildGetRandomNum(requestManager.getAccNum());

        //获取随机数
        boolean reu = requestManager.request("GetRandomNum.aspx", pData);
        if (!reu) {
            return false;
        }
        pData = RequestBuilder.buildGetOrderNum(requestManager.getAccNum());
        return requestManager.request("GetOrderNum.aspx", pData);
    }

    /**
     * Below Android 6.0 (API 23) camera permission is granted at install, so the scanner opens
     * directly; from 6.0 on, a missing grant triggers a runtime request with code 3 and the
     * scanner opens later from onRequestPermissionsResult.
     */
    private void checkCameraAndScan() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Context context = getContext();
            // The fragment can be detached by the time task 6 finishes; without a Context there is
            // nothing to check or open.
            if (context == null) {
                return;
            }
            if (context.checkSelfPermission(
                    Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                // 如果没有获得权限，申请权限
                requestPermissions(
                        new String[]{Manifest.permission.CAMERA},
                        3);
                return;
            }
        }

        openScanner();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Only the first result is read because only the camera was requested; an empty array,
        // which Android delivers when the request is interrupted, counts as denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            //申请成功，进行相应操作
            openScanner();
        } else {
            //申请失败
            AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
            alert.setTitle("相机权限");
            alert.setMessage("该应用的相机权限被禁用，请在开启权限后重试");
            alert.setPositiveButton("确定", null);
            alert.create().show();
        }
    }

    private void openScanner() { //扫码
        Intent intent = new Intent(getContext(), Scan.class);
        startActivity(intent);
    }

    @Override
    public boolean performRequest(int which) { //查询请求
        dataReady = true;

        String pData;
        String interFace = null;

        // Task numbers: 1 saves common functions, 2 fetches the random and order numbers, 4
        // notices, 5 account info, 6 account wallets, 7 card info; any other number, 3 included,
        // queries account authorization.
        switch (which) {
            case 1: //设置常用功能
                pData = RequestBuilder.buildSetCommonFunction(requestManager.getAccNum(), commonFunctionCodes);
                interFace = "SetCommonFunction.aspx";
                break;

            case 2:
                return fetchRandomAndOrderNum();

            case 4: //消息列表
                pData = RequestBuilder.buildQueryNotice("1", "5");
                interFace = "QueryNotice.aspx";
                break;

            case 5:// 查询账户信息
                pData = RequestBuilder.queryAccInfo(requestManager.getAccNum());
                interFace = "QueryAccInfo.aspx";
                break;

            case 6:
                pData = RequestBuilder.queryAccWallet(requestManager.getAccNum());
                interFace = "QueryAccWallet.aspx";
                break;

            case 7:
                pData = RequestBuilder.buildGetCarInfo(requestManager.getAccNum());
                interFace = "GetCarInfo.aspx";
                break;

            default:
                pData = RequestBuilder.queryAccAuth(requestManager.getAccNum());
                interFace = "QueryAccAuth.aspx";
                break;
        }

        return requestManager.request(interFace, pData);
    }

    @Override
    public void onTaskSuccess(int which) {
        // Progress is dismissed even for results that are then ignored; task 5 and unlisted
        // numbers need no follow-up here.
        requestManager.dismissProgress();
        if (!dataReady) {
            return;
        }
        switch (which) {
            case 1:
                // Marking the sync done stops onResume from sending the codes again; onTaskFailure
                // marks it not done, so the next resume retries.
                requestManager.setCommonFunctionSynced(true);
                break;

            case 2: //获取卡片信息
                // Card info is fetched only after the random and order numbers succeed, chaining
                // task 7 off task 2.
                requestManager.startTask(this, 7);
                break;

            case 4: //公告列表
                loadNotices();
                break;

            case 6: //扫码
                // Task 6 only has to succeed; the scanner then still waits on the camera
                // permission.
                checkCameraAndScan();
                break;

            case 7: //卡片信息查询
                Intent intent = new Intent(getContext(), VirtualCard.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onTaskFailure(int which) {
        requestManager.dismissProgress();
        switch (which) {
            case 1:
                requestManager.setCommonFunctionSynced(false);
                break;

            // VirtualCard opens whether card info loads or not.
            case 7:
                Intent intent = new Intent(getContext(), VirtualCard.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // Zero means no task: the notices row opens Notice directly, while scan and card show
        // progress and start task 6 or 2.
        int which = 0;
        switch (view.getId()) {
            case R.id.main_iv_scan: //扫一扫
                requestManager.showProgress();
                which = 6;
                break;

            case R.id.iv_card: //联网查询卡片信息
                requestManager.showProgress();
                which = 2;
                break;
            case R.id.main_fragment_more: //更多公告
                Intent intent = new Intent(getContext(), Notice.class);
                startActivity(intent);
                break;
        }
        if (which != 0) {
            requestManager.startTask(this, which);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so it exists before onCreateView, which reads stored fields through it, and
        // before task 5 starts a few lines below.
        requestManager = new ApiService(getActivity());
        noticeData = new ArrayList<>();
        menuManager = new ServiceMenuHandler(getContext(), requestManager);
        requestManager.startTask(this, 5);//用户号,姓名

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        RoundImageView cardImage = null;
        ImageView iv_scan = null;
        TextView nameText = null;
        TextView perCodeText = null;
        LinearLayout more = null;
        // Views and listeners are set up only on the first call; later calls reuse the inflated
        // tree, so the name, number and card image are not read again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.main_fragment, container, false);

            iv_scan = (ImageView) rootView.findViewById(R.id.main_iv_scan);//扫码
            cardImage = (RoundImageView) rootView.findViewById(R.id.iv_card); //卡片
            nameText = (TextView) rootView.findViewById(R.id.main_tv_name);//姓名文本
            nameText.setText(requestManager.getField("QueryAccInfo.aspx", "AccName"));
            perCodeText = (TextView) rootView.findViewById(R.id.main_tv_per_code);//号文本
            perCodeText.setText(requestManager.getField("QueryAccInfo.aspx", "PerCode"));
            more = (LinearLayout) rootView.findViewById(R.id.main_fragment_more);//更多公告
            //卡片图片
            String codeStr = requestManager.getField("LogIn.aspx", "CardTemplet");
            // CardTemplet is decoded from Base64 into a bitmap; a null or empty value leaves the
            // card view as the layout defines it.
            if (codeStr != null && !codeStr.equals("")) {
                byte[] bytes = Base64.decode(codeStr, Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                cardImage.setImageBitmap(bitmap);
            }
            cardImage.setOnClickListener(this);
            iv_scan.setOnClickListener(this);
            more.setOnClickListener(this);
        }
        // A reused rootView may still sit in an earlier container, and a View can have only one
        // parent, so it is removed there first.
        ViewGroup parent = (ViewGroup) rootView.getParent();

        if (parent != null) {
            parent.removeView(rootView);
        }
        //公告列表
        noticeList = (ListView) rootView.findViewById(R.id.main_list_notice);

        // A new adapter is built on each call but wraps the same noticeData list, so loadNotices
        // always notifies the adapter currently set.
        noticeAdapter = new SimpleAdapter(
                getContext(),
                noticeData,
                R.layout.item_main_notice,
                new String[]{"Title", "Time"},
                new int[]{R.id.main_notice_title, R.id.main_notice_time});
        noticeList.setAdapter(noticeAdapter);
        noticeList.setOnItemClickListener(this);
        //权限控制所用内容
        mainMenu.clear();
        userFuncMenu.clear();
        extraMenu.clear();
        functionGrid = (GridViewForScrollView) rootView.findViewById(R.id.main_fragment_grid);
        functionGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
        functionGrid.setFocusable(false);
        // The menus are cleared and mainMenu reloaded whenever the view is created, so onResume
        // works from a fresh default list.
        mainMenu = requestManager.getDefaultMenu(); //读取常用服务功能碎片
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) { //公告列表
        // The clicked row's Title, Content and Time go to NoticeDetail as extras; Content is not
        // shown in the list but travels in the same row map.
        Map<String, String> item = noticeData.get(pos);
        Intent intent = new Intent(getContext(), NoticeDetail.class);
        intent.putExtra("Title", item.get("Title"));
        intent.putExtra("Content", item.get("Content"));
        intent.putExtra("Time", item.get("Time"));
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Notices reload on every resume; the rows arrive through task 4 in onTaskSuccess.
        requestManager.startTask(this, 4);

        // A null FuncUser list means none is stored yet, so the default menu is saved and used in
        // its place.
        userFuncMenu = requestManager.getMenuList("FuncUser");

        if (userFuncMenu == null) {
            requestManager.saveMenuList("FuncUser", mainMenu);
            userFuncMenu = mainMenu;
        }

        // A "more" entry with code all is appended as the grid's last cell; clicks on any cell go
        // to menuManager.
        MenuEntity menu = new MenuEntity();
        menu.setCode("all");
        menu.setName("更多");
        userFuncMenu.add(menu);
        functionAdapter = new MenuGridAdapter(getContext(), userFuncMenu); //设置服务功能集合
        functionGrid.setAdapter(functionAdapter); //将服务功能集合数据集传入
        functionGrid.setOnItemClickListener(menuManager);//格子布局

        // When the common-function codes are not marked synced, they are read from FuncUser and
        // sent by task 1, whose outcome sets the flag.
        if (!requestManager.isCommonFunctionSynced()) { //常用功能网格布局
            commonFunctionCodes = requestManager.getMenuCodes("FuncUser");
            requestManager.startTask(this, 1);
        }
    }
}
