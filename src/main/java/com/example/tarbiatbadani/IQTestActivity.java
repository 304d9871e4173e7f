/*
 * Hosts an online test page full-screen in a WebView, framed by an animated header, a back button
 * and a button that leads on to the score screen. onCreate runs the setup steps in a fixed order
 * because each later step uses the views that initializeViews looks up. While a page loads, a
 * loading container covers the WebView. It is removed when the page finishes, when progress
 * reaches 100, when progress stalls, or when one of two timeouts fires; all of these share the
 * pageLoaded flag and one pending timeout runnable. Back steps through the WebView history first
 * and closes the screen only when no history is left.
 */
package com.example.tarbiatbadani;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.google.android.material.button.MaterialButton;

public class IQTestActivity extends AppCompatActivity {
    
    private WebView webView;
    private ProgressBar progressBar;
    private MaterialButton backButton;
    private MaterialButton submitScoreButton;
    private CardView headerCard;
    private TextView titleTextView;
    private View loadingContainer;
    private TextView loadingTextView;
    /**
     * One shared handler posts every timeout runnable, so hideLoadingContainer and onDestroy can
     * cancel the pending one with removeCallbacks.
     */
    private android.os.Handler loadingTimeoutHandler = new android.os.Handler();
    /**
     * Holds only the most recently scheduled timeout. Each new schedule first removes the previous
     * one, so at most one timeout stored here is pending at a time.
     */
    private Runnable loadingTimeoutRunnable;
    /**
     * Cleared on every page start and set when the page finishes or progress hits 100. Both
     * timeout runnables read it so they do nothing once the page is loaded.
     */
    private boolean pageLoaded = false;
    
    private static final String IQ_TEST_URL = "https://ucheck.ir/survey-templates/wechsler-intelligence-scale/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before initializeViews, because findViewById returns null
        // for views that are not in it.
        setContentView(R.layout.activity_iq_test);
        
        setupFullscreen();
        // The views must be looked up before the animation, WebView and listener setup, since each
        // of those dereferences the fields without a null check.
        initializeViews();
        setupAnimations();
        setupWebView();
        setupClickListeners();
        setupBackPressedCallback();
    }
    
    /**
     * On API 30 and later the status and navigation bars are hidden, and a swipe brings them back
     * only briefly. Older versions just let the layout extend past the system bar limits, without
     * hiding the bars.
     */
    private void setupFullscreen() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            android.view.WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(android.view.WindowInsets.Type.statusBars() | android.view.WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            getWindow().setFlags(
                android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            );
        }
    }
    
    private void initializeViews() {
        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progressBar);
        backButton = findViewById(R.id.backButton);
        submitScoreButton = findViewById(R.id.submitScoreButton);
        headerCard = findViewById(R.id.headerCard);
        titleTextView = findViewById(R.id.titleTextView);
        loadingContainer = findViewById(R.id.loadingContainer);
        loadingTextView = findViewById(R.id.loadingTextView);
    }
    
    private void setupAnimations() {
        // The start state is the header shifted 50 px up, the WebView transparent and the button
        // 30 px down. The three delayed animations below then move everything to its rest state.
        headerCard.setAlpha(0f);
        headerCard.setTranslationY(-50f);
        webView.setAlpha(0f);
        submitScoreButton.setAlpha(0f);
        submitScoreButton.setTranslationY(30f);
        submitScoreButton.setVisibility(View.VISIBLE);
        
        // The animations are staggered at 100, 300 and 500 ms. With their durations, the header
        // settles at 700 ms, the WebView at 800 ms and the button at 1000 ms.
        new android.os.Handler().postDelayed(() -> {
            ObjectAnimator headerFadeIn = ObjectAnimator.ofFloat(headerCard, "alpha", 0f, 1f);
            ObjectAnimator headerSlideDown = ObjectAnimator.ofFloat(headerCard, "translationY", -50f, 0f);
            
            AnimatorSet headerAnimatorSet = new AnimatorSet();
            headerAnimatorSet.playTogether(headerFadeIn, headerSlideDown);
            headerAnimatorSet.setDuration(600);
            headerAnimatorSet.start();
        }, 100);
        
        new android.os.Handler().postDelayed(() -> {
            ObjectAnimator webViewFadeIn = ObjectAnimator.ofFloat(webView, "alpha", 0f, 1f);
            webViewFadeIn.setDuration(500);
            webViewFadeIn.start();
        }, 300);
        
        new android.os.Handler().postDelayed(() -> {
            if (submitScoreButton != null) {
                submitScoreButton.setVisibility(View.VISIBLE);
                ObjectAnimator buttonFadeIn = ObjectAnimator.ofFloat(submitScoreButton, "alpha", 0f, 1f);
                ObjectAnimator buttonSlideUp = ObjectAnimator.ofFloat(submitScoreButton, "translationY", 30f, 0f);
                
                AnimatorSet buttonAnimatorSet = new AnimatorSet();
                buttonAnimatorSet.playTogether(buttonFadeIn, buttonSlideUp);
                buttonAnimatorSet.setDuration(500);
                buttonAnimatorSet.start();
            }
        }, 500);
    }
    
    private void setupWebView() {
        android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies are enabled only for this WebView, so embedded content from other
        // hosts can keep its session.
        cookieManager.setAcceptThirdPartyCookies(webView, true);
        
        // Render the WebView on a hardware layer
        webView.setLayerType(android.view.View.LAYER_TYPE_HARDWARE, null);
        
        WebSettings webSettings = webView.getSettings();
        
        // JavaScript settings
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        
        // Storage settings
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        
        // Image and media settings
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setBlockNetworkImage(false);
        webSettings.setBlockNetworkLoads(false);
        // Compatibility mode lets some insecure subresources load on an HTTPS page instead of all
        // being blocked.
        webSettings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        
        // Viewport and zoom settings
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(true);
        
        // Text encoding and cache mode
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setCacheMode(android.webkit.WebSettings.LOAD_DEFAULT);
        
        // Use a desktop browser user agent
        String userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";
        webSettings.setUserAgentString(userAgent);
        
        // File and content access
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowContentAccess(false);
        
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                
                // Reset loading state
                pageLoaded = false;
                
                // Show loading container and hide WebView
                if (loadingContainer != null) {
                    loadingContainer.setVisibility(View.VISIBLE);
                }
                if (webView != null) {
                    webView.setVisibility(View.GONE);
                }
                
                // Set timeout to show page anyway after 15 seconds
                if (loadingTimeoutRunnable != null) {
                    loadingTimeoutHandler.removeCallbacks(loadingTimeoutRunnable);
                }
                // The runnable re-checks pageLoaded and the container's visibility when it fires,
                // so it is a no-op if the page has already finished or the container is gone.
                loadingTimeoutRunnable = () -> {
                    if (!pageLoaded && loadingContainer != null && loadingContainer.getVisibility() == View.VISIBLE) {
                        android.util.Log.w("IQTestActivity", "Page load timeout - showing page anyway");
                        hideLoadingContainer();
                    }
                };
                loadingTimeoutHandler.postDelayed(loadingTimeoutRunnable, 15000);
            }
            
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Log every resource request and let it load normally
                String url = request.getUrl().toString();
                android.util.Log.d("IQTestActivity", "Loading resource: " + url);
                return null; // null means load normally
            }
            
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Load main-frame navigations inside this WebView
                if (request.isForMainFrame()) {
                    String url = request.getUrl().toString();
                    view.loadUrl(url);
                    return true;
                }
                return false;
            }
            
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
            
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                
                // Strip crossorigin attributes from images
                String fixCrossOrigin = "javascript:(function() { var images = document.getElementsByTagName('img'); for(var i = 0; i < images.length; i++) {   var img = images[i];   img.removeAttribute('crossorigin');   img.crossOrigin = null; } })();";
                
                // A null callback discards the script's result.
                view.evaluateJavascript(fixCrossOrigin, null);
                
                // Fix lazy loading images by forcing them to load, repeated after delays
                String forceLoadImages = "javascript:(function() { function forceReloadImages() {   var images = document.getElementsByTagName('img');   for(var i = 0; i < images.length; i++) {     var img = images[i];     if(img.src) {       var originalSrc = img.src;       img.onerror = null;       img.onload = null;       img.src = '';       setTimeout(function(src, image) {         image.src = src;       }, 50, originalSrc, img);     }     var dataSrc = img.getAttribute('data-src') || img.getAttribute('data-lazy-src');     if(dataSrc && !img.src) {       img.src = dataSrc;     }   } } forceReloadImages(); setTimeout(forceReloadImages, 300); setTimeout(forceReloadImages, 800); setTimeout(forceReloadImages, 2000); })();";
                
                view.evaluateJavascript(forceLoadImages, null);
                
                // Copy data-src / data-lazy-src into src when IntersectionObserver is available
                String triggerLazyLoad = "javascript:(function() { if(typeof IntersectionObserver !== 'undefined') {   var images = document.querySelectorAll('img[data-src], img[data-lazy-src]');   images.forEach(function(img) {     var src = img.getAttribute('data-src') || img.getAttribute('data-lazy-src');     if(src) img.src = src;   }); } })();";
                // Only runs when the page's engine defines IntersectionObserver. It copies the
                // lazy source attribute into src for each matching image.
                view.evaluateJavascript(triggerLazyLoad, null);
                
                // Mark page as loaded and hide loading container
                pageLoaded = true;
                
                // Hide the loading view after a short delay
                new android.os.Handler().postDelayed(() -> {
                    hideLoadingContainer();
                }, 2000);
            }
            
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, android.webkit.WebResourceError error) {
                super.onReceivedError(view, request, error);
                android.util.Log.e("IQTestActivity", "WebView error: " + error.getDescription());
            }
            
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, android.webkit.WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                android.util.Log.w("IQTestActivity", "HTTP error for: " + request.getUrl());
            }
        });
        
        webView.setWebChromeClient(new WebChromeClient() {
            // These live in the client instance, so the stall tracking carries over from one page
            // to the next.
            private int lastProgress = 0;
            private long lastProgressTime = 0;
            
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Update loading text with percentage
                if (loadingTextView != null && newProgress < 100) {
                    loadingTextView.setText("در حال بارگذاری لطفا صبر کنید... (" + newProgress + "%)");
                } else if (loadingTextView != null && newProgress == 100) {
                    loadingTextView.setText("در حال بارگذاری لطفا صبر کنید...");
                    pageLoaded = true;
                    // Hide loading when progress reaches 100%
                    new android.os.Handler().postDelayed(() -> {
                        hideLoadingContainer();
                    }, 500);
                    return;
                }
                
                // Check if progress is stuck
                long currentTime = System.currentTimeMillis();
                if (newProgress == lastProgress) {
                    // Progress hasn't changed - check if it's been stuck for too long (5 seconds)
                    if (lastProgressTime > 0 && currentTime - lastProgressTime > 5000) {
                        android.util.Log.w("IQTestActivity", "Progress stuck at " + newProgress + "% for 5 seconds - showing page");
                        hideLoadingContainer();
                        return;
                    }
                } else {
                    lastProgress = newProgress;
                    lastProgressTime = currentTime;
                }
                
                // While progress is between 10% and 30%, set a shorter timeout to show the page anyway
                if (newProgress >= 10 && newProgress < 30) {
                    if (loadingTimeoutRunnable != null) {
                        loadingTimeoutHandler.removeCallbacks(loadingTimeoutRunnable);
                    }
                    loadingTimeoutRunnable = () -> {
                        // Check again before hiding
                        if (!pageLoaded && loadingContainer != null && loadingContainer.getVisibility() == View.VISIBLE) {
                            android.util.Log.w("IQTestActivity", "Progress stuck at low percentage - showing page anyway");
                            hideLoadingContainer();
                        }
                    };
                    loadingTimeoutHandler.postDelayed(loadingTimeoutRunnable, 8000);
                }
            }
        });
        
        // The load starts only after both clients are attached, so the first onPageStarted and
        // progress callbacks reach them.
        webView.loadUrl(IQ_TEST_URL);
    }
    
    private void setupClickListeners() {
        // The bounce starts but finish is called at once, so the slide transition runs alongside
        // it.
        backButton.setOnClickListener(v -> {
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(backButton, "scaleX", 1f, 0.95f, 1f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(backButton, "scaleY", 1f, 0.95f, 1f);
            
            AnimatorSet bounceSet = new AnimatorSet();
            bounceSet.playTogether(scaleX, scaleY);
            bounceSet.setDuration(200);
            bounceSet.start();
            
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        });
        
        submitScoreButton.setOnClickListener(v -> {
            // The scale keyframes 1, 0.95, 1.05, 1 over 300 ms, with an overshoot interpolator,
            // give a press-and-rebound effect.
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(submitScoreButton, "scaleX", 1f, 0.95f, 1.05f, 1f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(submitScoreButton, "scaleY", 1f, 0.95f, 1.05f, 1f);
            
            AnimatorSet bounceSet = new AnimatorSet();
            bounceSet.playTogether(scaleX, scaleY);
            bounceSet.setDuration(300);
            bounceSet.setInterpolator(new android.view.animation.OvershootInterpolator(1.5f));
            bounceSet.start();
            
            // The 200 ms delay there matches the window exit animation. The screen finishes
            // afterwards, so back from the score screen does not return here, and a second tap
            // in the meantime would open the score screen twice.
            submitScoreButton.setEnabled(false);
            navigateToSubmitScore();
        });
    }
    
    private void navigateToSubmitScore() {
        // The whole window fades to 0.8 alpha and shrinks to 95 percent. This screen is then
        // replaced by IQScoreActivity rather than kept on the back stack.
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(getWindow().getDecorView(), "alpha", 1f, 0.8f);
        ObjectAnimator scaleOut = ObjectAnimator.ofFloat(getWindow().getDecorView(), "scaleX", 1f, 0.95f);
        ObjectAnimator scaleOutY = ObjectAnimator.ofFloat(getWindow().getDecorView(), "scaleY", 1f, 0.95f);
        
        AnimatorSet exitAnimatorSet = new AnimatorSet();
        exitAnimatorSet.playTogether(fadeOut, scaleOut, scaleOutY);
        exitAnimatorSet.setDuration(200);
        exitAnimatorSet.start();
        
        new android.os.Handler().postDelayed(() -> {
            Intent intent = new Intent(IQTestActivity.this, IQScoreActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            finish();
        }, 200);
    }
    
    /**
     * Can be called repeatedly from any hide path. It uncovers the WebView and cancels whichever
     * timeout is pending, so a later timeout cannot fire for a page already shown.
     */
    private void hideLoadingContainer() {
        if (loadingContainer != null) {
            loadingContainer.setVisibility(View.GONE);
        }
        if (webView != null) {
            webView.setVisibility(View.VISIBLE);
        }
        if (loadingTimeoutRunnable != null) {
            loadingTimeoutHandler.removeCallbacks(loadingTimeoutRunnable);
        }
    }
    
    private void setupBackPressedCallback() {
        // The callback is registered with this activity as lifecycle owner, so it is active only
        // while this screen is started. Passing true makes it intercept back from the start.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                }
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }
    
    @Override
    protected void onDestroy() {
        // The timeout is cancelled before the WebView is destroyed, so a late runnable cannot
        // touch the destroyed view.
        if (loadingTimeoutRunnable != null) {
            loadingTimeoutHandler.removeCallbacks(loadingTimeoutRunnable);
        }
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}
