/*
 * Hosts a web-based game home page in a WebView and links it to native features: downloading and
 * installing APKs, launching installed apps, opening deep links, copying to the clipboard, plus a
 * separate WebView for game play and one for payment pages. onCreate reads the firstRun preference
 * and either shows AgreementDialog or calls startPageInit right away. startPageInit builds the
 * home URL, sets up the WebViews, registers the progress receiver and asks for permissions, so it
 * must run before anything touches webview or mWebviewPay. The page asks getAppInstallInfo for a
 * package's status, which stores currPackageName and appStatus; startDownload then acts on that
 * stored status, so the two calls must come in that order. Download progress arrives as
 * ACTION_UPDATE broadcasts, is cached in downloadProcessMap and is passed back to the page through
 * its refreshProcess JavaScript function.
 */
package com.ellafen.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.bytedance.hume.readapk.HumeSDK;
import com.kwai.monitor.payload.TurboHelper;
import com.ellafen.app.client.AgreementDialog;
import com.ellafen.app.client.GameWebViewClient;
import com.ellafen.app.client.JsInterface;
import com.ellafen.app.client.PayWebViewClient;
import com.ellafen.app.client.PlayGameWebViewClient;
import com.ellafen.app.client.WVChromeClient;
import com.ellafen.app.config.AppConstants;
import com.ellafen.app.config.CommParams;
import com.ellafen.app.config.CommParamsBuild;
import com.ellafen.app.download.DownloadService;
import com.ellafen.app.download.dao.ThreadDao;
import com.ellafen.app.download.dao.ThreadDaoImpl;
import com.ellafen.app.download.info.FileInfo;
import com.ellafen.app.download.info.ThreadInfo;
import com.ellafen.app.fragment.EGameFragmentManager;
import com.ellafen.app.fragment.EGameOKCallBack;
import com.ellafen.app.sdk.KuaiShouSdk;
import com.ellafen.app.util.ApkUtils;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MainActivity extends AppCompatActivity {
    String TAG = MainActivity.class.getSimpleName(); // 日志tag

    /**
     * onRequestPermissionsResult sends every request code other than REQUEST_PHONE_STATE, this one
     * included, to its else branch, and that branch only reacts to QUERY_ALL_PACKAGES results.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 100;// 存储权限申请
    private static final int REQUEST_PHONE_STATE = 101; // 读取手机数据权限申请
    private LinearLayout waitImage; // 等待加载界面
    public Handler handler = new Handler();
    /**
     * Created anew in every onCreate and read by getAppInstallInfo for saved download records.
     * Because it is static, each newer activity instance replaces the one held here.
     */
    public static ThreadDao threadDao; // 多线程断点下载
    private String gameUrl; // 游戏
    private String currPackageName; // 当前点击应用包名
    private String currUrl;     // 当前app下载链接
    /**
     * Only getAppInstallInfo writes this value. startDownload acts on status 1 (launch) and 2
     * (install), and treats every other value, including 0, 3 and 4, as a start or pause toggle.
     */
    private int appStatus = 0; // 当前app状态，1：已安装 2：已下载 3：下载中 4：暂停
    private String apkSavePath; // 安装包本地路径
    private boolean isPlayGame; // 是否正在玩游戏
    private boolean firstRun; // 首次运行
    private boolean receiverRegistered; // 下载进度广播已注册
    private WebView webview;
    private WebView mWebviewPay;
    private WebView webviewGame;
    WVChromeClient wvChromeClient; // Chromeclient监视器
    private EGameFragmentManager fragmentManager; // fragmanet管理
    /**
     * Maps a download URL to its last reported percent. A key being present means the download
     * counts as running. The receiver adds or updates keys, startDownload removes a key to pause,
     * and a report of 100 removes the key.
     */
    private Map<String, Integer> downloadProcessMap = new ConcurrentHashMap<>();
    // 广播接受者
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Other actions are ignored, and a missing "finished" extra reads as 0. For example,
            // finished=42 for URL U stores U→42 and calls the page's refreshProcess(42);
            // finished=100 still passes 100 to the page, then drops U, so getAppInstallInfo stops
            // reporting status 3 for it.
            if ("ACTION_UPDATE".equals(intent.getAction())) {
                // 更新进度条
                int finished = intent.getIntExtra("finished", 0);
                String url = intent.getStringExtra("url");
                downloadProcessMap.put(url, finished);
                Log.i(TAG, "下载进度：" + finished);
                refreshProcess(finished);
                // 下载完成
                if (finished == 100) {
                    // 删除下载任务
                    downloadProcessMap.remove(url);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on for as long as this window is visible, so long downloads and game
        // sessions do not let the device sleep.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.layout_main);

        // 加载界面
        waitImage = findViewById(R.id.webview_wait_img);

        // 获取app安装包保存地址
        apkSavePath = getExternalFilesDir(null).getAbsolutePath() + "/ellafen/downloads/";

        // 初始化ChromeClient
        wvChromeClient = new WVChromeClient(this, this);

        // 初始化fragment
        fragmentManager = new EGameFragmentManager(this);

        // 初始化多线程db
        threadDao = new ThreadDaoImpl(this);

        // 判断首次运行
        isFirstRun();

        // Colouring the status bar through the window needs API 21, so older devices keep the
        // default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            int option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            decorView.setSystemUiVisibility(option);
            getWindow().setStatusBarColor(getResources().getColor(R.color.status_bar_color));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    // 判断是否首次运行
    private void isFirstRun() {
        SharedPreferences sharedPreferences = getSharedPreferences("share", MODE_PRIVATE);
        // A missing key counts as true, so a fresh install is a first run. This class never writes
        // the flag back.
        firstRun = sharedPreferences.getBoolean("firstRun", true);
        if (firstRun) {
            /**
             * 判断用户是否是第一次开启应用
             * 是，则显示协议政策弹窗；
             * 否，直接进入主页面
             */
            AgreementDialog agreementDialog = new AgreementDialog(this);
            agreementDialog.show();
        } else {
            // 初始化主页面
            startPageInit();
        }
    }

    // 首次运行申请权限
    public void firstRequestPermission() {
        // Limits the phone-state request, and the storage request chained from its result, to the
        // first run.
        if (!firstRun) return;
        // 申请电话权限
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_PHONE_STATE);

    }

    // 主页面初始化
    public void startPageInit() {
        //初始化快手sdk
        KuaiShouSdk.initKSSdk(this);
        // 初始化首页URL
        initUrl();
        // 初始化首页webview
        initWebview();
        // 初始化支付页面
        initPayWebview();
        // 初始化服务
        initService();
        // 申请权限
        firstRequestPermission();
    }

    // 初始化服务
    private void initService() {
        // 注册下载进度广播
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_UPDATE");
        // The receiver is registered on this activity, so it runs on the main thread and delivers
        // only while the activity is alive.
        registerReceiver(broadcastReceiver, filter);
        // onDestroy unregisters only when this flag is set, because unregistering a receiver that
        // was never registered throws IllegalArgumentException.
        receiverRegistered = true;
    }

    // 初始化首页URL
    private void initUrl() {
        CommParams commParams = CommParamsBuild.build(this);
        String ksChannel = TurboHelper.getChannel(this);// 快手渠道号
        String dyChannel = HumeSDK.getChannel(this); // 抖音渠道号
        Log.i(TAG, "本地渠道：" + commParams.getChannelId() + " ks渠道：" + ksChannel + " dy渠道： " + dyChannel);
        // HumeSDK's channel wins whenever it is non-empty. For example, TurboHelper "a" with
        // HumeSDK "b" gives thirdChannel=b, while HumeSDK "" gives a. The local channelId is
        // always sent in its own parameter.
        if (!TextUtils.isEmpty(dyChannel)) {
            ksChannel = dyChannel;
        }
        // Values are appended as they are; only spaces in systemVersion become underscores, so "x
        // y" is sent as "x_y".
        gameUrl = "https://games.example/home?device=" + commParams.getDevice()
                + "&systemVersion=" + commParams.getSystemVersion().replace(" ", "_")
                + "&udid=" + commParams.getUdid() + "&sdkVersion=" + commParams.getSdkVersion()
                + "&from=android_box&channelId=" + commParams.getChannelId() + "&thirdChannel=" + ksChannel
                + "&showConsole=2";
        Log.i(TAG, "游戏页面URL：" + gameUrl);
    }

    // 初始化webivew
    @SuppressLint("JavascriptInterface")
    private void initWebview() {
        webview = findViewById(R.id.webview);//声明WebView变量
        WebSettings webSettings = webview.getSettings();
        webSettings.setUseWideViewPort(true);//将图片调整到适合WebView的大小
        webSettings.setJavaScriptEnabled(true);//支持js
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);////设置可以访问文件
        webSettings.setAppCacheEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);//支持通过JS打开新窗口
        webSettings.setLoadWithOverviewMode(true); //缩放至屏幕的大小
        webSettings.setBuiltInZoomControls(true); //设置支持缩放
        // Keeps pages loaded from file URLs from reading other files or cross-origin content.
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webview.loadUrl(gameUrl);
        //允许js调用安卓的原生代码
        JsInterface jsInterface = new JsInterface(this);
        // Page scripts reach JsInterface as the global androidJs. The game WebView registers the
        // same name, so both pages call one bridge API.
        webview.addJavascriptInterface(jsInterface, "androidJs");
        webview.setDrawingCacheEnabled(true);
        // GameWebViewClient handles the home page's navigation. wvChromeClient is shared with the
        // game WebView.
        webview.setWebViewClient(new GameWebViewClient(this));
        webview.setWebChromeClient(wvChromeClient);
        // 去除阴影
        webview.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // setWebContentsDebuggingEnabled is static and affects every WebView in the process;
            // it is switched on only for builds marked debuggable.
            if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }
    }

    // 支付绑定新浏览器
    private void initPayWebview() {
        // The payment view gets no JavaScript bridge and no file access. It only loads what
        // openUrl passes in.
        mWebviewPay = findViewById(R.id.webview_pay);
        WebSettings webSettings = mWebviewPay.getSettings();
        webSettings.setJavaScriptEnabled(true);//支持js
        webSettings.setDomStorageEnabled(true); // 开启本地存储
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);//支持通过JS打开新窗口
        mWebviewPay.setDrawingCacheEnabled(true);
        mWebviewPay.setWebViewClient(new PayWebViewClient(this));
    }

    // 初始化 游戏页面webview
    private void initGameWebview() {
        // Created lazily by playGame. No WebViewClient is set here because playGame attaches a new
        // PlayGameWebViewClient with the current hookUrl before every load.
        webviewGame = findViewById(R.id.webview_game);
        WebSettings webSettings = webviewGame.getSettings();
        webSettings.setUseWideViewPort(true);//将图片调整到适合WebView的大小
        webSettings.setJavaScriptEnabled(true);//支持js
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);////设置可以访问文件
        webSettings.setAppCacheEnabled(true);
        webSettings.setAllowContentAccess(true);
        // Unlike the home page, game pages may not open windows from script without a user action.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);//不允许JS自动打开新窗口
        webSettings.setLoadWithOverviewMode(true); //缩放至屏幕的大小
        webSettings.setBuiltInZoomControls(true); //设置支持缩放
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        //允许js调用安卓的原生代码
        JsInterface jsInterface = new JsInterface(this);
        webviewGame.addJavascriptInterface(jsInterface, "androidJs");
        webviewGame.setDrawingCacheEnabled(true);
        webviewGame.setWebChromeClient(wvChromeClient);
        // 去除阴影
        webviewGame.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }
    }

    /**
     * @param url 游戏链接
     */
    public void playGame(String url, String hookUrl) {
        // The first call builds the game view; later calls reuse it.
        if (webviewGame == null) {
            // 初始化游戏页面webview
            initGameWebview();
        }
        // 展示游戏webview
        webviewGame.setVisibility(View.VISIBLE);
        // 绑定注入JS的webclient
        webviewGame.setWebViewClient(new PlayGameWebViewClient(this, hookUrl));
        // The timestamp makes each load URL unique. It is joined with "&", so url must already
        // carry a query string, as in ".../g?id=5" becoming ".../g?id=5&_t=123".
        webviewGame.loadUrl(url + "&_t=" + System.currentTimeMillis());
        // While this is true, onBackPressed sends the back key to the game page instead of the
        // home page.
        isPlayGame = true;
    }

    /**
     * 退出游戏页面
     */
    public void exitGame() {
        // Only hides the view. Its page stays loaded until the next playGame replaces the client
        // and URL, or until onDestroy.
        if (webviewGame != null) {
            //隐藏游戏页面
            webviewGame.setVisibility(View.GONE);
            isPlayGame = false;
        }
    }

    public void openUrl(String url) {
        // Requires startPageInit to have run, since mWebviewPay is only found there.
        mWebviewPay.loadUrl(url);
    }

    /**
     * 按照链接开启第三方应用
     */
    public void startIntent(String deepLink) {
        // If no app handles the deep link, startActivity throws ActivityNotFoundException; it is
        // caught, logged and shown as a toast instead of closing the activity.
        try {
            this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink)));
        } catch (Exception e) {
            Log.e(TAG, "startActivity异常:" + e.getMessage());
            Toast.makeText(this, "无法打开目标app，请确认app是否已经安装", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 复制字符串到剪贴板
     *
     * @param clipTxt 需要复制到剪贴板的文字内容
     */
    public void copyString(String clipTxt) {
        //获取剪贴板管理器：
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // 创建普通字符型ClipData
        ClipData mClipData = ClipData.newPlainText("Label", clipTxt);
        // 将ClipData内容放到系统剪贴板里。
        cm.setPrimaryClip(mClipData);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The storage request is chained whatever the phone-state answer was; only whether
        // READ_PHONE_STATE appears in the response matters. Example: the first run asks 101, any
        // answer then asks 100, and that result finds no QUERY_ALL_PACKAGES entry and does
        // nothing.
        if (requestCode == REQUEST_PHONE_STATE) {
            for (int i = 0; i < permissions.length; i++) {
                if (permissions[i].equals(Manifest.permission.READ_PHONE_STATE)) {
                    if (firstRun) {
                        // 申请读写权限
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_EXTERNAL_STORAGE);
                    }
                }
            }
        } else {
            for (int i = 0; i < permissions.length; i++) {
                if (permissions[i].equals(Manifest.permission.QUERY_ALL_PACKAGES)) {
                    int result = grantResults[i];
                    // Reloading lets the home page query install states again now that installed
                    // apps can be listed.
                    if (result == PackageManager.PERMISSION_GRANTED) {
                        // 拿到查询安装应用的权限
                        webview.reload();
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each WebView may still be null: the home and payment views if startPageInit never ran,
        // the game view if playGame never ran.
        if (webview != null) {
            webview.destroy();
        }
        if (mWebviewPay != null) {
            mWebviewPay.destroy();
        }
        if (webviewGame != null) {
            webviewGame.destroy();
        }
        if (receiverRegistered) {
            unregisterReceiver(broadcastReceiver);
        }
    }

    /**
     * 隐藏等待动画
     */
    public void hideWaitImage() {
        // waitImage is set in onCreate, so this works even before startPageInit.
        waitImage.setVisibility(View.GONE);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume执行了");
        // Runs only on a game details page and asks the page's refreshAppInfo to run again, so the
        // status shown matches changes made while the app was in the background.
        if (webview != null && webview.getUrl().contains("/game/details/") && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)) {
            // 游戏结束返回后更新安装状态。
            webview.evaluateJavascript("javascript:refreshAppInfo()", null);
        }

    }

    /**
     * 开始下载
     *
     * @param fileUrl 文件url
     */
    public void startDownload(String fileUrl) {
        // 地址判空
        if (isEmpty(fileUrl)) {
            Toast.makeText(this, "下载链接不能为空，请联系客服", Toast.LENGTH_SHORT).show();
            return;
        }
        // appStatus is not worked out again here; it comes from the last getAppInstallInfo call,
        // and fileUrl is not checked against currUrl, so the page must query the same app first.
        if (appStatus == 1) {
                try {
                    // If the package has no launch intent or cannot be started, the catch shows a
                    // toast and asks the page to refresh its app info.
                    startActivity(getPackageManager().getLaunchIntentForPackage(currPackageName));
                } catch (Exception e) {
                    Toast.makeText(this, "app未安装，请下载后重新安装", Toast.LENGTH_SHORT).show();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        webview.evaluateJavascript("javascript:refreshAppInfo()", null);
                    }
                }
            } else if (appStatus == 2) {
                // 已下载，点击安装
                String[] split = fileUrl.split("/");
                // The file name is the last URL segment, for example ".../files/game.apk" gives
                // apkSavePath + "game.apk". getAppInstallInfo and the FileInfo below use the same
                // rule, so all three paths agree.
                String fileName = split[split.length - 1];
                ApkUtils.openFile(this, new File(apkSavePath+fileName));
            } else {
                // 判断是否需要暂停下载
                Integer process = downloadProcessMap.get(fileUrl);
                // A tracked entry means the download is running, so this click pauses it. The
                // entry is dropped first, and the stop intent carries no URL or file info.
                if (process != null) {
                    // 已经在下载，点击暂停
                    downloadProcessMap.remove(fileUrl);
                    Intent intent = new Intent(this, DownloadService.class);
                    intent.setAction("ACTION_STOP");
                    startService(intent);
                } else {
                    // 未下载，开始下载
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // 当前没有文件读写权限，提示跳转设置权限
                        fragmentManager.showStorageJumpFragment(new EGameOKCallBack() {
                            // Confirming only opens the settings page. Nothing is downloaded, so
                            // the user must click again once access is granted.
                            @Override
                            public void confirm() {
                                // 跳转授予文件读写权限
                                startStoragePermissionSettingActivity();
                            }
                        });
                        return;
                    }
                    Intent intent = new Intent(this, DownloadService.class);
                    intent.setAction("ACTION_START");
                    String[] split = fileUrl.split("/");
                    String fileName = split[split.length - 1];
                    // fileInfo carries the URL, the file name derived above and the save
                    // directory; its other numeric fields start at zero.
                    FileInfo fileInfo = new FileInfo(0, fileUrl, fileName, 0L, 0, apkSavePath);
                    intent.putExtra("fileInfo", fileInfo);
                    startService(intent);
                }
            }

    }
    /**
     * 获取下载相关权限
     */
    private void startStoragePermissionSettingActivity() {
        // Opens the system details page for AppConstants.APP_PACKAGE_NAME rather than
        // getPackageName(), so that constant must match the installed package for the right page
        // to appear.
        Intent storageIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        storageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.parse("package:" + AppConstants.APP_PACKAGE_NAME);
        storageIntent.setData(uri);
        startActivity(storageIntent);
    }
    private void refreshProcess(int finished) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Needs the home webview to exist; the JavaScript result is ignored.
            webview.evaluateJavascript("javascript:refreshProcess("+finished+")", value -> { });
        }
    }

    /**
     * 获取当前App 安装状态
     *
     * @param packageName 当前 app 包名
     * @param url         当前 app 下载链接
     * @return 当前状态。
     */
    public String getAppInstallInfo(String packageName, String url) {
        // With no URL, the previous appStatus is returned unchanged and nothing is reset. For
        // example, after a status-1 query, an empty URL still reports 1.
        if (isEmpty(url)) {
            return "{\"status\": " + appStatus + ", \"data\": \"\"}";
        }
        String[] split = url.split("/");
        String fileName = split[split.length - 1];
        String filePath = apkSavePath+fileName;
        File file = new File(filePath);
        // Records the app that startDownload will act on, then clears the status before the checks
        // below.
        currPackageName = packageName;
        currUrl = url;
        appStatus = 0;
        // 判断app是否安装 1：已安装 2：已下载 3：下载中 4：暂停(下载进度缓存)！
        if (!isEmpty(packageName)) {
            PackageManager pManager = getPackageManager();
            // Checks run in this order: installed (1), saved download record (4), file on disk
            // (2), running in memory (3), otherwise 0. The first match returns.
            List<ApplicationInfo> paklist = pManager.getInstalledApplications(0);
            for (int j = 0; j < paklist.size(); j++) {
                ApplicationInfo pak = paklist.get(j);
                if (pak.packageName.equals(packageName)) {
                    appStatus = 1;
                    // Once the app is installed, the cached package at the derived path is
                    // deleted.
                    ApkUtils.deleteApk(filePath); // 删除缓存的下载包
                    return "{\"status\": " + appStatus + ", \"data\": \"\"}";
                }
            }
        }
        // 判断是否缓存下载记录
        List<ThreadInfo> threads = threadDao.getThreads(url);
        // A saved record outranks both the file check and the in-memory map, so a download that
        // has saved records reports 4 even while running.
        if (threads.size() > 0) {
            ThreadInfo threadInfo = threads.get(0);
            // Only the first record is used. Float division keeps fractions, and the cast
            // truncates: finished 2,500,000 of end 10,000,000 gives 25, and 999 of 1,000 gives 99.
            int percent = (int) (((float) threadInfo.getFinished()) / threadInfo.getEnd() * 100);
            appStatus = 4;
            return "{\"status\": " + appStatus + ", \"data\": \"" + percent + "\"}";
        }

        // 判断是否已下载
        if (file.exists()) {
            Log.i(TAG, "已下载文件： " + fileName);
            appStatus = 2;
            return "{\"status\": " + appStatus + ", \"data\": \"\"}";
        }

        // 判断是否在下载中
        if (downloadProcessMap.containsKey(url)) {
            Integer process = downloadProcessMap.get(url);
            appStatus = 3;
            return "{\"status\": " + appStatus + ", \"data\": \"" + process + "\"}";
        }

        // Every result is hand-built JSON, and data is always a quoted string, even for
        // percentages.
        return "{\"status\": " + appStatus + ", \"data\": \"\"}";
    }


    /**
     * 判断字符串是否为无效字符串
     *
     * @param str 字符串
     */
    private boolean isEmpty(String str) {
        // Besides null and "", the literal texts "null" and "undefined" count as empty. For
        // example, isEmpty("undefined") is true, while isEmpty(" ") is false.
        return str == null || "".equals(str) || "null".equals(str) || "undefined".equals(str);
    }

    @Override
    public void onBackPressed() {
        // The back key goes first to a running game, then to the home page's own history when it
        // is not on a top page, and only then to the press-twice exit.
        if (isPlayGame) {
            // 退出游戏
            webviewGame.evaluateJavascript("javascript:confirmLogout()", value -> { });
        } else if (webview != null && !isTopPage(webview.getUrl()) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)) {
            //判断是否在菜分页面
            webview.evaluateJavascript("javascript:history.back()", value -> { });
        } else {
            // 再按一次退出应用
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                // exitTime starts at 0, so the first press always shows the toast. A second press
                // 1500 ms later exits; one 2500 ms later shows the toast again.
                Toast.makeText(this, "再按一次退出应用", Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Holds the time of the last press that showed the exit toast.
     */
    private long exitTime = 0;


    /**
     * 是否在游戏菜单页。
     */
    private boolean isTopPage(String url) {
        // A null URL never counts as a top page, so the back key then falls to the exit branch.
        if (url == null) {
            return false;
        }
        // The query is dropped before matching, so ".../home?x=1" is a top page, while
        // ".../game/details/7" and ".../army" are not.
        url = url.split("\\?")[0];
        if (url.endsWith("/my") || url.endsWith("/top") || url.endsWith("/home")) {
            return true;
        }
        return false;
    }
}
