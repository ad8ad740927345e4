package com.milerio.android.activity.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.milerio.android.terms.AssetUtils;
import com.milerio.commons.logger.Logger2;
import com.milerio.commons.logger.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Show the contents of an HTML page stored in the assets.
 * 
 * <p>Buttons located with {@link #findButton(int)} forward their clicks to {@link #onClick(View)}.</p> 
 */
public abstract class AbstractHtmlView extends Activity implements View.OnClickListener {
    
    /** Install the logger */
    protected static Logger2 logger = LoggerFactory.getLogger("HTML Viewer");
    
    /** Id of the layout resource */
    private int layoutId;
    
    /** Id of the web view used to show the document */
    private int webViewId;
    
    /** Web view used to show the document */
    private WebView webView;
    
    /** Base URL to resolve the content of the HTML file */
    private String baseUrl;
    
    /** Assets base for the page */
    private String assetPath;
    
    /** Page name */
    private String pageName;
    
    /** Default document encoding */
    private String encoding;
    
    /**
     * Create a new HTML view
     * 
     * @param layoutId
     *            resource identifier for the document layout.
     * @param viewId
     *            resource identifier of the web view.
     * @param defaultPage
     *            page to show, "index.html" if null.
     * @param docEncoding
     *            encoding of the page, "UTF-8" if null.
     */
    protected AbstractHtmlView(int layoutId, int viewId, String defaultPage, String docEncoding) {

        // Only stored here; the layout and web view are looked up in onCreate, since the
        // constructor runs before the activity has a content view.
        this.layoutId = layoutId;
        webViewId = viewId;

        // An empty string is kept as given; only null falls back to "index.html".
        pageName = defaultPage == null ? "index.html" : defaultPage;
        encoding = docEncoding == null ? "UTF-8" : docEncoding;
    }

    /** Locate the paths to the assets once they have been installed. */
    protected void resolvePaths() {
        
        // A non-null baseUrl marks the paths as resolved, so later calls keep the folder found for
        // the first page name even if pageName changes afterwards.
        if (baseUrl != null) {
            return;
        }

        // Resolved before readIntent in onCreate, so the folder comes from the default page, not
        // from a page requested by the intent.
        assetPath = AssetUtils.getHtmlFolder(getBaseContext(), pageName);
        baseUrl = AssetUtils.getAssetsUrl() + assetPath;
    }

    /**
     * Set the web client to used by the view
     * @param webClient
     */
    private void setWebClient(ExternalLinkClient webClient) {
        webView.setWebViewClient(webClient);        
    }

    /**
     * Read the page requested by the intent, if any.
     */
    protected final void readIntent() {

        // Empty or absent extras leave the default page in place.
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }

        // Read the intent.
        readPageExtra(intent);
    }

    /**
     * Locate a button and register this activity as its click listener.
     * 
     * @param id
     *            identifier of the button.
     * @return the button
     */
    protected Button findButton(int id) {
        // A missing id fails right away with the id in the message instead of failing later when
        // the button is used.
        Button button = (Button) findViewById(id);
        if (button == null) {
            throw new NullPointerException(String.format("Internal Error: Cannot find button with id %d",
                    Integer.valueOf(id)));
        }
        button.setOnClickListener(this);
        return button;
    }
    
    /**
     * Read the asset file
     * @param path file path within assets
     * @return content with the given encoding
     */
    protected String readAsset(String path, String docEncoding) {

        // Stays null when opening or reading fails, so callers and processHtml can receive null.
        String document = null;
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        InputStream is = null;

        try {

            // Open the document
            is = getAssets().open(path);

            // Read all the content
            byte[] buffer = new byte[1024];
            // read() returns -1 only at end of stream; a zero-length read keeps the loop going
            // without writing.
            int read = 0;
            do {
                read = is.read(buffer);
                if (read > 0) {
                    baos.write(buffer, 0, read);
                }
            } while (read >= 0);

            // Convert to string
            document = baos.toString(docEncoding);

        } catch (IOException e) {
            logger.debug("Internal Error: Cannot read HTML file '%s' from the assets.", e, path);
        } finally {
            // Closing problems are only logged; any content already decoded is still returned.
            try {
                if (is != null) {
                    is.close();
                }
                baos.close();
            } catch (IOException e) {
                logger.debug("Internal Error: Cannot close HTML file '%s'.", e, path);
            }
        }
        
        return document;    
    }

    /**
     * Load the HTML content towards the web page
     */
    protected void loadPage() {

        // Read the document to load
        String content = processHtml(readAsset(assetPath + pageName, encoding));
        
        // Load the document in the web view
        webView.loadDataWithBaseURL(baseUrl, content, "text/html", encoding, null);
    }

    /**
     * Read the page to load from the flag in the extras of the intent.
     * @param intent
     */
    protected void readPageExtra(Intent intent) {
        
        // Only a non-empty extra replaces the page; the page is still looked up under assetPath,
        // which was resolved from the default page.
        String asset = intent.getStringExtra("requested_page_key");
        if (asset != null && asset.length() > 0) {
            pageName = asset;
        }
    }

    /**
     * Create the web client used to attend the view
     * @return the client or a default client that start an external URI handler
     */
    protected ExternalLinkClient createWebClient() {
        
        return new ExternalLinkClient();
    }

    /**
     * Default client that allow to launch external URI handlers to deal with the URL.
     */
    protected class ExternalLinkClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Every URL starting with "file", local asset pages included, stays inside the web
            // view.
            if (url.startsWith("file")) {
                return false;
            }
            // Other schemes go to an external app; true is returned even when no app can take the
            // intent, so such links are dropped rather than loaded here.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // check if there's any app to handle the url
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            }
            return true;
        }
        
    }
    
    // ------------------------------------------------------------------------
    // Implementation of the activity logic
    // ------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The order matters: the page must be chosen before loading, and the layout must be set
        // before findViewById can locate the web view or buttons.
        super.onCreate(savedInstanceState);

        resolvePaths();

        // Read the intent.
        readIntent();

        // Set the content view.
        setContentView(layoutId);

        // Locate the web view.
        webView = (WebView) findViewById(webViewId);

        // Configure the web view.
        setWebClient(createWebClient());

        // Load the HTML document.
        loadPage();

        // Config the HTML document.
        onPageReady();

        // After configuring the document.
        onPageLoaded();
    }

    /**
     * The web view state is saved only when it has a URL, and super is not called.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        String url = webView.getUrl();
        if (url != null && url.length() > 0) {
            webView.saveState(outState);
            outState.putBoolean(SAVED_STATE_WEBVIEW_OPEN, true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back first walks the web view history and closes the activity only when no earlier page
        // is left.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Get the view where the WebView is shown
     * 
     * @return the web view
     */
    protected WebView getWebView() {

        return webView;
    }

    // ------------------------------------------------------------------------
    // Content Processing
    // ------------------------------------------------------------------------

    /**
     * Process the content of the HTML document. The default implementation does not perform any functionality.
     * 
     * @return the string.
     */
    protected String processHtml(String content) {

        return content;
    }

    // ------------------------------------------------------------------------
    // Implementations for the various states.
    // ------------------------------------------------------------------------

    /**
     * Configure the activity layout. Called once the web client has been set and the page has been handed to the
     * web view.
     */
    protected abstract void onPageReady();

    /**
     * Called after {@link #onPageReady()}. The default implementation does not perform any functionality.
     */
    protected void onPageLoaded() {
        // Default implementation does not perform any functionality.
    }

    /**
     * Called when a button has been clicked.
     * 
     * @param clicked
     *            view that has been clicked.
     */
    @Override
    public abstract void onClick(View clicked);

    // ------------------------------------------------------------------------
    // State constants
    // ------------------------------------------------------------------------

    /** Saved state key marking that the web view had a page open */
    private static final String SAVED_STATE_WEBVIEW_OPEN = "state_webview_open";
}
