/*
 * Manages one banner ad. initialize stores the ad unit and layout choices and creates a
 * ConstraintLayout container; the banner view itself is built lazily by createBanner on the first
 * load or show. Loading, showing and hiding all run on the UI thread. load requests an ad with
 * autorefresh off, while show makes the container visible, turns autorefresh on and loads if no ad
 * is ready yet. SDK listener callbacks update _isAvailable, report load results and retry a failed
 * load after five seconds, and shown or hidden states go through invokeVisibilityCallback, which
 * drops repeats of the last reported state.
 */
package com.beldavel.LLMoPubManager;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

import java.util.Map;

class MoPubBannerProvider extends MoPubAdsProvider implements MoPubView.BannerAdListener
{
    private static final String TAG = MoPubBannerProvider.class.getSimpleName();

    private static final int BANNER_SIZE_DEFAULT = 0;
    private static final int BANNER_POSITION_DEFAULT = 1;
    private static final int DEFAULT_DELAY_AFTER_SHOW_COMPLETE = 1000; //ms
    /**
     * Wait before retrying after onBannerFailed; load(int) schedules it on a Handler.
     */
    private static final int DEFAULT_DELAY_AFTER_LOADING_FAILED = 5000; //ms

    /**
     * Preset size codes. Each of the first four maps to a dp size in getBannerSizeInPixels and to
     * a MoPub ad size in setBannerSize, while BANNER_SIZE_CUSTOM uses the custom width and height
     * instead.
     */
    private static final int BANNER_SIZE_320x50 = 0;
    private static final int BANNER_SIZE_300x250 = 1;
    private static final int BANNER_SIZE_728x90 = 2;
    private static final int BANNER_SIZE_160x600 = 3;
    private static final int BANNER_SIZE_CUSTOM = 4;

    /**
     * Position codes mapped to layout gravity in setBannerPosition; any other value falls back to
     * bottom center.
     */
    private static final int BANNER_POSITION_TOP_CENTER = 0;
    private static final int BANNER_POSITION_BOTTOM_CENTER = 1;
    private static final int BANNER_POSITION_TOP_LEFT = 2;
    private static final int BANNER_POSITION_TOP_RIGHT = 3;
    private static final int BANNER_POSITION_BOTTOM_LEFT = 4;
    private static final int BANNER_POSITION_BOTTOM_RIGHT = 5;

    /**
     * Values of _visibilityCallbackState. It starts at hidden, so the first change that can be
     * reported is a show.
     */
    private static final int SHOWN_CALLBACK_STATE = 1;
    private static final int HIDDEN_CALLBACK_STATE = 0;

    private MoPubView _bannerView;
    /**
     * Set only when initialize gets a non-empty ad unit id; load, show and hide return early while
     * it is false.
     */
    private boolean _isProviderAvailable = false;
    private String _adUnitId;
    private int _bannerSize;
    private int _bannerPosition;
    /**
     * True while a delayed load is pending, so repeated load(int) calls, such as failures in a
     * row, schedule only one retry.
     */
    private boolean _isLoadingDelayed = false;
    /**
     * Custom size in dp, used only with BANNER_SIZE_CUSTOM; any value not above zero, like this -1
     * default, makes that dimension WRAP_CONTENT.
     */
    private float _customBannerWidth = -1;
    private float _customBannerHeight = -1;
    private ViewGroup _layout;
    /**
     * True from onBannerLoaded until onBannerFailed; while it is true, load does not request
     * another ad.
     */
    private boolean _isAvailable = false;
    private Map<String, Object> _localExtras;
    /**
     * Last visibility sent to callbacks, kept apart from _isShouldBeVisible so that a show
     * requested before an ad arrives is reported only once the ad loads.
     */
    private int _visibilityCallbackState = HIDDEN_CALLBACK_STATE;
    /**
     * Visibility the caller asked for through show and hide; each of them returns early when it
     * already matches.
     */
    private boolean _isShouldBeVisible = false;

    public MoPubBannerProvider()
    {
        super(BANNER_AD_TYPE);
    }

    /**
     * Rejects a null or empty ad unit id and leaves the provider unavailable. Otherwise it stores
     * every setting for createBanner and builds the empty container that setBannerPosition later
     * attaches to the activity; the banner view is not created here.
     */
    void initialize(@Nullable String adUnitId, @Nullable Map<String, Object> localExtras, int bannerSize, int bannerPosition, float customBannerWidth, float customBannerHeight)
    {
        if (adUnitId == null || adUnitId.isEmpty())
        {
            Log.e(TAG, "adUnitId is null or empty.");
            return;
        }

        _isProviderAvailable = true;
        _adUnitId = adUnitId;
        _bannerSize = bannerSize;
        _bannerPosition = bannerPosition;
        _customBannerWidth = customBannerWidth;
        _customBannerHeight = customBannerHeight;
        _localExtras = localExtras;

        Activity mainActivity = MoPubUtils.getMainActivity();
        _layout = new ConstraintLayout(mainActivity);
    }

    /**
     * Guard for the public methods; it logs and returns false until initialize has succeeded.
     */
    private boolean assertProviderAvailable()
    {
        if (!_isProviderAvailable)
        {
            Log.d(TAG, "ads provider is not available for use.");
            return false;
        }

        return true;
    }

    @Override
    public boolean isAvailable()
    {
        return _isAvailable;
    }

    @Override
    public void load()
    {
        // View creation and the SDK load call happen on the UI thread through
        // MoPubUtils.runOnUiThread.
        MoPubUtils.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (!assertProviderAvailable())
                {
                    return;
                }

                // An ad that is already loaded is kept; no new request is made until
                // onBannerFailed clears _isAvailable.
                if (_isAvailable)
                {
                    return;
                }

                if (_bannerView == null)
                {
                    createBanner();
                    // A banner built by load starts with autorefresh off, so it fetches only on
                    // explicit loads until show turns autorefresh on.
                    _bannerView.setAutorefreshEnabled(false);
                }

                // The requested callback fires before the SDK call, so listeners see the request
                // before any load result.
                invokeAdRequestedCallback();
                _bannerView.loadAd();
            }
        });
    }

    @Override
    public void load(int delay)
    {
        // These checks run on the caller's thread before any scheduling, so an unavailable or
        // already loaded provider schedules nothing.
        if (!assertProviderAvailable())
        {
            return;
        }

        if (_isAvailable)
        {
            return;
        }

        // A zero or negative delay loads at once; the 5000 ms retry from onBannerFailed takes the
        // delayed branch.
        if (delay <= 0)
        {
            load();
        }
        else
        {
            if (_isLoadingDelayed)
            {
                return;
            }

            _isLoadingDelayed = true;

            // new Handler() binds to the calling thread's Looper, so the delayed load is posted
            // back to that thread; load then switches to the UI thread itself.
            new Handler().postDelayed(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The flag is cleared before load so that a failure of this load can
                            // schedule the next retry.
                            _isLoadingDelayed = false;
                            load();
                        }
                    },
                    delay);


        }
    }

    @Override
    public void show()
    {
        MoPubUtils.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (!assertProviderAvailable())
                {
                    return;
                }

                if (_isShouldBeVisible)
                {
                    return;
                }

                _isShouldBeVisible = true;
                // show() before any load() builds the banner here; createBanner() hides the
                // layout, so it runs before the layout is made visible.
                createBanner();
                _layout.setVisibility(View.VISIBLE);
                // Autorefresh is on only while the banner is shown; hide turns it off again.
                _bannerView.setAutorefreshEnabled(true);

                // With an ad already loaded, shown is reported at once; otherwise onBannerLoaded
                // reports it once the load started here succeeds.
                if (_isAvailable)
                {
                    invokeVisibilityCallback(SHOWN_CALLBACK_STATE, RESULT_SUCCEEDED);
                }
                else
                {
                    load();
                }
            }
        });
    }

    @Override
    public void hide()
    {
        MoPubUtils.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (!assertProviderAvailable())
                {
                    return;
                }

                if (!_isShouldBeVisible)
                {
                    return;
                }

                _isShouldBeVisible = false;
                // GONE takes the container out of layout as well as out of sight.
                _layout.setVisibility(View.GONE);
                _bannerView.setAutorefreshEnabled(false);
                // If shown was never reported, for example after show then hide before the ad
                // loaded, the state is still hidden and no hide callback fires.
                invokeVisibilityCallback(HIDDEN_CALLBACK_STATE, RESULT_SUCCEEDED);
            }
        });
    }

    /**
     * Reports a visibility change only when it differs from _visibilityCallbackState, so callers
     * may call it repeatedly. For example, show on a loaded ad reports shown once, and a later
     * onBannerLoaded while still visible reports nothing.
     */
    private void invokeVisibilityCallback(int callbackState, @SuppressWarnings("SameParameterValue") int result)
    {
        if (_visibilityCallbackState == callbackState)
        {
            return;
        }

        _visibilityCallbackState = callbackState;

        switch (_visibilityCallbackState)
        {
            case SHOWN_CALLBACK_STATE:
                invokeAdShowCallback(result);
                break;
            case HIDDEN_CALLBACK_STATE:
                invokeAdHideCallback(result);
                break;
        }
    }

    /**
     * Builds the banner view at most once; later calls stop at the null check. Size and position
     * are applied, which also attaches the container to the activity, and then the banner is added
     * to the container, which stays hidden until show makes it visible.
     */
    private void createBanner()
    {
        if (_bannerView != null)
        {
            return;
        }

        _bannerView = new MoPubView(MoPubUtils.getMainActivity());
        _bannerView.setAdUnitId(_adUnitId);
        _bannerView.setBannerAdListener(this);
        _bannerView.setLocalExtras(_localExtras);

        if (_bannerSize == BANNER_SIZE_CUSTOM)
        {
            setBannerSize(_customBannerWidth, _customBannerHeight);
        }
        else
        {
            setBannerSize(_bannerSize);
        }

        setBannerPosition(_bannerPosition);
        _layout.addView(_bannerView);
        _layout.setVisibility(View.GONE);
    }

    /**
     * Reverses createBanner: it empties and hides the container, destroys the view and clears the
     * field so the next createBanner builds a new banner. The container stays attached to the
     * activity.
     */
    private void destroyBanner()
    {
        if (_bannerView == null)
        {
            return;
        }

        _layout.removeAllViews();
        _layout.setVisibility(View.GONE);
        _bannerView.destroy();
        _bannerView = null;
    }

    /**
     * Detaches the layout from any current parent before adding it again, because a View with a
     * parent cannot be added a second time. A preset size gives the layout its pixel size; a custom
     * size lets the layout wrap the banner.
     */
    private void setBannerPosition(int bannerPosition)
    {
        Activity mainActivity = MoPubUtils.getMainActivity();
        ViewGroup parent = ((ViewGroup) _layout.getParent());
        if (parent != null)
        {
            parent.removeView(_layout);
        }

        FrameLayout.LayoutParams layoutParams;

        // Size needs API 21, so older devices and custom sizes let the container wrap the banner.
        if (_bannerSize != BANNER_SIZE_CUSTOM && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Size sizeInPx = getBannerSizeInPixels(_bannerSize);
            layoutParams = new FrameLayout.LayoutParams(sizeInPx.getWidth(), sizeInPx.getHeight());
        }
        else
        {
            layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        }

        switch (bannerPosition)
        {
            case BANNER_POSITION_TOP_CENTER:
                layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                break;
            case BANNER_POSITION_BOTTOM_CENTER:
                layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                break;
            case BANNER_POSITION_TOP_LEFT:
                layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
                break;
            case BANNER_POSITION_TOP_RIGHT:
                layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
                break;
            case BANNER_POSITION_BOTTOM_LEFT:
                layoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
                break;
            case BANNER_POSITION_BOTTOM_RIGHT:
                layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                break;
            // Unknown codes get the same gravity as BANNER_POSITION_BOTTOM_CENTER.
            default:
                Log.w(TAG, "getLayout: Unsupported position specified. Use default instead.");
                layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                break;
        }

        // addContentView places the container as an extra view over the activity's existing
        // content.
        mainActivity.addContentView(_layout, layoutParams);
    }

    /**
     * Converts a preset code to pixels with MoPubUtils.convertDpToPx. For example,
     * BANNER_SIZE_728x90 becomes the pixels for 728 by 90 dp, and any unknown code gets 320 by 50
     * dp with a warning. The initial zero size is replaced in every branch.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private Size getBannerSizeInPixels(int bannerSize)
    {
        Size result = new Size(0, 0);

        switch (bannerSize)
        {
            case BANNER_SIZE_320x50:
                result = new Size(MoPubUtils.convertDpToPx(320), MoPubUtils.convertDpToPx(50));
                break;
            case BANNER_SIZE_300x250:
                result = new Size(MoPubUtils.convertDpToPx(300), MoPubUtils.convertDpToPx(250));
                break;
            case BANNER_SIZE_728x90:
                result = new Size(MoPubUtils.convertDpToPx(728), MoPubUtils.convertDpToPx(90));
                break;
            case BANNER_SIZE_160x600:
                result = new Size(MoPubUtils.convertDpToPx(160), MoPubUtils.convertDpToPx(600));
                break;
            default:
                Log.w(TAG, "getBannerSize: Unsupported banner size specified. Use default size instead");
                result = new Size(MoPubUtils.convertDpToPx(320), MoPubUtils.convertDpToPx(50));
                break;
        }

        return result;
    }

    /**
     * The MoPub ad size is chosen by height. An unknown preset gets the default 320x50 size, as in
     * getBannerSizeInPixels.
     */
    private void setBannerSize(int bannerSize)
    {
        MoPubView.MoPubAdSize mopubBannerSize;

        switch (bannerSize)
        {
            case BANNER_SIZE_320x50:
                mopubBannerSize = MoPubView.MoPubAdSize.HEIGHT_50;
                break;
            case BANNER_SIZE_300x250:
                mopubBannerSize = MoPubView.MoPubAdSize.HEIGHT_250;
                break;
            case BANNER_SIZE_728x90:
                mopubBannerSize = MoPubView.MoPubAdSize.HEIGHT_90;
                break;
            case BANNER_SIZE_160x600:
                mopubBannerSize = MoPubView.MoPubAdSize.valueOf(600);
                break;
            default:
                Log.w(TAG, "getBannerSize: Unsupported banner size specified. Use default size instead");
                mopubBannerSize = MoPubView.MoPubAdSize.HEIGHT_50;
                break;
        }

        // The banner view gets the preset's pixel size on API 21 and up, and WRAP_CONTENT below
        // that, where Size is unavailable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Size sizesInPx = getBannerSizeInPixels(_bannerSize);
            setBannerLayoutSize(sizesInPx.getWidth(), sizesInPx.getHeight());
        }
        else
        {
            setBannerLayoutSize(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        }

        _bannerView.setAdSize(mopubBannerSize);
    }

    /**
     * Each dimension above zero is converted from dp and any other becomes WRAP_CONTENT. For
     * example, 320 by -1 gives the pixels for 320 dp wide with a wrapped height. MATCH_VIEW asks
     * the SDK to fit the ad to that view size.
     */
    private void setBannerSize(float width, float height)
    {
        int realWidth = width > 0 ? MoPubUtils.convertDpToPx(width) : ViewGroup.LayoutParams.WRAP_CONTENT;
        int realHeight = height > 0 ? MoPubUtils.convertDpToPx(height) : ViewGroup.LayoutParams.WRAP_CONTENT;
        setBannerLayoutSize(realWidth, realHeight);
        _bannerView.setAdSize(MoPubView.MoPubAdSize.MATCH_VIEW);
    }

    /**
     * Reuses the banner's layout params when it has some and otherwise creates plain ViewGroup
     * params, then sets them again so the new size takes effect.
     */
    private void setBannerLayoutSize(int width, int height)
    {
        ViewGroup.LayoutParams layoutParams = _bannerView.getLayoutParams();

        if (layoutParams == null)
        {
            layoutParams = new ViewGroup.LayoutParams(width, height);
        }
        else
        {
            layoutParams.width = width;
            layoutParams.height = height;
        }

        _bannerView.setLayoutParams(layoutParams);
    }

    /**
     * Marks the ad available and reports the load. It then reports shown only if show was
     * requested meanwhile, which completes a show called before any ad was loaded.
     */
    @Override
    public void onBannerLoaded(MoPubView banner)
    {
        Log.d(TAG, "onBannerLoaded: ");
        _isAvailable = true;
        invokeAdLoadCallback(RESULT_SUCCEEDED);

        if (_isShouldBeVisible)
        {
            invokeVisibilityCallback(SHOWN_CALLBACK_STATE, RESULT_SUCCEEDED);
        }
    }

    @Override
    public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode)
    {
        Log.e(TAG, "onBannerFailed: Failed to load banner. Error code = " + errorCode.toString());
        // Clearing the flag lets the retry get past load's early return.
        _isAvailable = false;
        invokeAdLoadCallback(RESULT_FAILED, errorCode.toString());
        // Schedules a retry in five seconds; _isLoadingDelayed keeps repeated failures from
        // stacking retries.
        load(DEFAULT_DELAY_AFTER_LOADING_FAILED);
    }

    @Override
    public void onBannerClicked(MoPubView banner)
    {
        Log.d(TAG, "onBannerClicked: ");
        invokeAdClickedCallback();
    }

    /**
     * Expand and collapse are only logged.
     */
    @Override
    public void onBannerExpanded(MoPubView banner)
    {
        Log.d(TAG, "onBannerExpanded: ");
    }

    @Override
    public void onBannerCollapsed(MoPubView banner)
    {
        Log.d(TAG, "onBannerCollapsed: ");
    }

}
