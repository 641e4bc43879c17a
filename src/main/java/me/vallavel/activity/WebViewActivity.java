package me.vallavel.activity;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.IOException;
import java.net.HttpURLConnection;

import me.vallavel.R;
import me.vallavel.api.RequestBuilder;
import me.vallavel.api.Requester;
import me.vallavel.api.Response;

/**
 * Fetches the "url" extra and shows the response body as HTML, with the "title" extra as the
 * centered title.
 */
public class WebViewActivity extends ToolbarActivity implements
        LoaderManager.LoaderCallbacks<Response> {

    private WebView mWebView;

    public static void start(Activity fromActivity, String title, String url) {
        Intent in = new Intent(fromActivity, WebViewActivity.class);
        in.putExtra("title", title);
        in.putExtra("url", url);
        fromActivity.startActivity(in);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle data = getIntent().getExtras();
        String title = data.getString("title"), url = data.getString("url");
        setContentView(R.layout.activity_web_view);
        setDisplayHomeAsUpEnabled(true);
        setCenterTitle(title);

        mWebView = (WebView) findViewById(R.id.web_view);

        LoaderManager manager = getLoaderManager();
        // A loader is created only when none exists; one kept over a configuration change is
        // handed to this activity. The url goes into args because the loader reads it from there.
        Bundle args = new Bundle();
        args.putString("url", url);
        manager.initLoader(0, args, this);
    }

    @Override
    public Loader<Response> onCreateLoader(int i, final Bundle args) {
        Loader<Response> loader = new AsyncTaskLoader<Response>(this) {
            @Override
            public Response loadInBackground() {
                Response response;
                try {
                    RequestBuilder requestBuilder = new RequestBuilder(
                            args.getString("url"), "GET");
                    response = Requester.request(requestBuilder);
                } catch (IOException e) {
                    response = null;
                }
                return response;
            }
        };
        // An AsyncTaskLoader does not start by itself, so every newly created loader fetches at
        // once.
        loader.forceLoad();

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Response> loader, Response response) {
        // A null response and any code other than OK both hide the WebView and show the toast.
        // With a null base URL, relative links in the page do not resolve against the fetched url.
        if (response != null && response.getResponseCode() == HttpURLConnection.HTTP_OK) {
            mWebView.setVisibility(View.VISIBLE);
            mWebView.loadDataWithBaseURL(null, response.getResponseMessage(),
                    "text/html", "UTF-8", null);
        } else {
            mWebView.setVisibility(View.GONE);
            Toast.makeText(this, R.string.error_check_connection,
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onLoaderReset(Loader<Response> loader) {

    }

}
