/*
 * Manages an activity's status bar: it puts the window into an edge-to-edge layout, shows or hides
 * the bar, switches its icon appearance and tracks the bar's height in pixels. Each public setter
 * keeps a field that mirrors the requested state and returns early when the value is unchanged. It
 * then posts the window changes to the UI thread, using WindowInsetsController on API 30+, system
 * UI visibility flags or window flags on older levels. initWindowFlag is meant to run first: it
 * records the cutout, icon appearance and cutout mode that setVisible later uses to measure the
 * height after layout. A listener, if set, hears the new visibility once each change has been laid
 * out.
 */
package jp.valdefen.statusbar;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class StatusBarUtility {
    /**
     * Called once per effective setVisible change, after the next global layout, with the stored
     * visibility.
     */
    public interface OnStatusBarChangeListener {
        // true: 表示, false: 非表示
        void onChanged(boolean visibility);
    }

    /**
     * Height in pixels last measured, and 0 while the bar is hidden. On API 30+ it is written by
     * the insets listener from init30; below that, by the layout listener in setVisible.
     */
    public int statusBarHeight = 0;
    /**
     * Starts false, so a first call to setVisible(activity, false) returns early and never touches
     * the window.
     */
    public boolean isVisible = false;
    public boolean isShowDummyBackground = false;
    public boolean isLightColor = false;
    /**
     * Created lazily and only on API 21–22; elsewhere it stays null, which the layout listener
     * checks before resizing it.
     */
    public FrameLayout dummyBackground;
    public OnStatusBarChangeListener listener = null;

    /**
     * Set only on API 28+ by checkDisplayCutout and never reset to false.
     */
    public boolean hasDisplayCutout = false;
    /**
     * Copied from the window attributes by init28 or init30; below API 28 it stays DEFAULT.
     */
    public int currentCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;

    public int getStatusBarHeight() {
        return statusBarHeight;
    }

    public void initWindowFlag(final Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Window window = activity.getWindow();
                // Both probes run before any init method, so they read the window as the activity
                // left it. Exactly one init branch then runs, chosen by the highest level the
                // device meets.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    checkDisplayCutout(window);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    checkLightStatusBar(window);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    init30(window);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    init28(window);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    init21(window);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    init19(window);
                } else {
                    initOther(window);
                }
            }
        });
    }

    public boolean isLightColor() {
        return isLightColor;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public void setDummyBackground(final Activity activity, final boolean show) {
        // Only API 21 and 22 get past these two guards; other levels ignore the call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return;
        }

        // A repeat call with the same value is ignored, so the view is never added twice.
        if (isShowDummyBackground == show) {
            return;
        }
        isShowDummyBackground = show;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (show) {
                    createDummyBackground(activity);
                    // The view is added with height 0. Its real height comes later, when the
                    // layout listener in setVisible resizes it to statusBarHeight, so it takes up
                    // no space until setVisible has run.
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            0);
                    activity.addContentView(dummyBackground, lp);
                } else {
                    // The instance is kept after removal, so a later show reattaches the same
                    // view; createDummyBackground returns early once it exists.
                    if (dummyBackground != null) {
                        ((ViewGroup) dummyBackground.getParent()).removeView(dummyBackground);
                    }
                }
            }
        });
    }

    public void setLightColor(final Activity activity, final boolean light) {
        // Only API 23+ acts. The flag is stored before the runnable is posted, so a second call
        // with the same value made before it runs is also dropped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        if (isLightColor == light) {
            return;
        }
        isLightColor = light;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Window window = activity.getWindow();
                View decor = window.getDecorView();
                View target = decor.getRootView();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    WindowInsetsController wic = target.getWindowInsetsController();
                    // true clears APPEARANCE_LIGHT_STATUS_BARS and false sets it; the mask
                    // argument limits the change to that bit. The flag branch below uses the same
                    // mapping, and checkLightStatusBar likewise treats an absent flag as
                    // isLightColor.
                    if (light) {
                        wic.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
                    } else {
                        wic.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
                    }
                } else {
                    int visibility = target.getSystemUiVisibility();
                    if (light) {
                        visibility &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                    } else {
                        visibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                    }
                    target.setSystemUiVisibility(visibility);
                }
            }
        });
    }

    public void setOnStatusBarChangeListener(OnStatusBarChangeListener listener) {
        this.listener = listener;
    }

    /**
     * The new state is stored first; the window is then changed on the UI thread, and the height
     * is measured after one layout pass.
     */
    public void setVisible(final Activity activity, final boolean visible) {
        if (isVisible == visible) {
            return;
        }
        isVisible = visible;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Window window = activity.getWindow();

                // API 30+ goes through the controller, 28–29 toggles SYSTEM_UI_FLAG_FULLSCREEN on
                // the root view, and lower levels toggle the window's FLAG_FULLSCREEN.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    View decor = window.getDecorView();
                    View target = decor.getRootView();
                    WindowInsetsController wic = target.getWindowInsetsController();
                    if (visible) {
                        wic.show(WindowInsets.Type.statusBars());
                    } else {
                        wic.hide(WindowInsets.Type.statusBars());
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    View decor = window.getDecorView();
                    View target = decor.getRootView();
                    int visibility = target.getSystemUiVisibility();
                    if (visible) {
                        visibility &= ~View.SYSTEM_UI_FLAG_FULLSCREEN;
                    } else {
                        visibility |= View.SYSTEM_UI_FLAG_FULLSCREEN;
                    }
                    target.setSystemUiVisibility(visibility);
                } else {
                    if (visible) {
                        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    } else {
                        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    }
                }
                // Below API 30, FORCE_NOT_FULLSCREEN is added while the bar is visible, which
                // overrides the FLAG_FULLSCREEN that init28 sets.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    if (visible) {
                        window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                    } else {
                        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                    }
                }

                // Android OSバージョン間での差異を吸収するため、レイアウト完了後にステータスバーの高さを更新する
                View decor = window.getDecorView().getRootView();
                // The listener removes itself after its first call, so each change measures and
                // notifies only once.
                decor.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // 表示領域の上端をステータスバーの高さとして扱う
                        Rect displayFrame = new Rect();
                        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(displayFrame);
                        // On API 30+ the height is left to the insets listener installed by
                        // init30.
                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                            // With a cutout and mode NEVER, the window is laid out below the
                            // cutout, so the code records 0. Otherwise the top of the visible
                            // frame is used: a frame top of 63 while visible gives 63, and a
                            // hidden bar gives 0.
                            if (hasDisplayCutout && currentCutoutMode == WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER) {
                                statusBarHeight = 0;
                            } else {
                                if(isVisible){
                                    statusBarHeight = displayFrame.top;
                                }else{
                                    statusBarHeight = 0;
                                }
                            }
                        }
                        if (dummyBackground != null) {
                            // Only this resize gives the dummy view a nonzero height.
                            dummyBackground.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeight));
                        }
                        if (listener != null) {
                            listener.onChanged(isVisible);
                        }
                        decor.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });

            }
        });
    }

    @TargetApi(Build.VERSION_CODES.P)
    private void checkDisplayCutout(Window window) {
        // API 30+ asks the current window metrics for the cutout's top inset, whether or not the
        // bar is visible. API 28–29 relies on two signals instead: leftover screen height and the
        // cutout's safe top inset.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            final WindowInsets windowInsets = window.getWindowManager().getCurrentWindowMetrics().getWindowInsets();
            if(windowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.displayCutout()).top > 0){
                hasDisplayCutout = true;
            }
        }else {
            // 画面サイズ差分から判断
            DisplayMetrics dm = new DisplayMetrics();
            Display defaultDisplay = window.getWindowManager().getDefaultDisplay();
            defaultDisplay.getMetrics(dm);
            // getMetrics=(NavigationBar・ステータスバーを除いた)利用アプリ表示領域となる
            int heightPixels = dm.heightPixels;
            defaultDisplay.getRealMetrics(dm);
            // getRealMetrics=(NavigationBar・ステータスバーを除かない)デバイス描画端までのディスプレイの使用可能範囲
            int realHeightPixels = dm.heightPixels;

            // 下部の安定インセットを除いた高さ差分を取得
            final WindowInsets windowInsets = window.getDecorView().getRootWindowInsets();
            // Before the decor view is attached, as in onCreate, there are no insets to check.
            if (windowInsets == null) {
                return;
            }
            // For example, a real height of 2280, an app height of 2116 and a stable bottom inset
            // of 126 leave 38 pixels that neither the app area nor the bottom bar covers, so a
            // cutout is assumed.
            final int unaccountedHeight = realHeightPixels - heightPixels - windowInsets.getStableInsetBottom();
            if (unaccountedHeight > 0) {
                hasDisplayCutout = true;
            }

            DisplayCutout cutout = windowInsets.getDisplayCutout();
            if (cutout != null && cutout.getSafeInsetTop() > 0) {
                hasDisplayCutout = true;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void checkLightStatusBar(Window window) {
        View decor = window.getDecorView();
        View target = decor.getRootView();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController wic = target.getWindowInsetsController();
            isLightColor = (wic.getSystemBarsAppearance() & WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS) == 0;
        } else {
            isLightColor = (target.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) == 0;
        }
    }

    private void createDummyBackground(Activity activity) {
        // Guarded again to API 21–22 and to a single instance. The gradient runs from the first
        // color at the top to fully transparent at the bottom.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return;
        }

        if (dummyBackground != null) {
            return;
        }
        dummyBackground = new FrameLayout(activity);

        GradientDrawable gradient = new GradientDrawable();
        gradient.setColors(new int[]{Color.parseColor("#7F000000"), Color.parseColor("#00000000")});
        gradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        gradient.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
        dummyBackground.setBackground(gradient);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void init19(Window window) {
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void init21(Window window) {
        window.setFlags(
                WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        View decor = window.getDecorView();
        View target = decor.getRootView();

        int visibility = target.getSystemUiVisibility();
        visibility |=
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        target.setSystemUiVisibility(visibility);

        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    @TargetApi(Build.VERSION_CODES.P)
    private void init28(Window window) {
        int windowFlags =
                WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
                        | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                        | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        window.setFlags(windowFlags, windowFlags);

        View decor = window.getDecorView();
        View target = decor.getRootView();

        int visibility = target.getSystemUiVisibility();
        visibility |=
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        target.setSystemUiVisibility(visibility);

        window.setStatusBarColor(Color.TRANSPARENT);

        WindowManager.LayoutParams layoutParams = window.getAttributes();
        currentCutoutMode = layoutParams.layoutInDisplayCutoutMode;
    }

    @TargetApi(Build.VERSION_CODES.R)
    private void init30(Window window) {
        int windowFlags =
                WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
                        | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        window.setFlags(windowFlags, windowFlags);

        View decor = window.getDecorView();
        View target = decor.getRootView();

        int visibility = target.getSystemUiVisibility();
        visibility |=
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        target.setSystemUiVisibility(visibility);

        target.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets windowInsets) {
                if (windowInsets.isVisible(WindowInsets.Type.statusBars())) {
                    Insets insets = windowInsets.getInsets(WindowInsets.Type.statusBars());
                    statusBarHeight = insets.top;
                } else {
                    statusBarHeight = 0;
                }
                // Passing the insets on to the view's own handler keeps its normal inset
                // behaviour, which setting a listener would otherwise replace.
                return v.onApplyWindowInsets(windowInsets);
            }
        });

        window.setStatusBarColor(Color.TRANSPARENT);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        currentCutoutMode = layoutParams.layoutInDisplayCutoutMode;
    }

    /**
     * Below API 19 only a warning is logged and the window is left unchanged.
     */
    private void initOther(Window window) {
        Log.w("StatusBar", "Not supported under api 19");
    }

}
