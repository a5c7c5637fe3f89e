/*
 * The activity opens with a slide-in animation and loads a fixed page into its WebView. Its only
 * click handler, for the toolbar back button, finishes the activity with the reverse slide.
 */
package kd.lanoosphere.wallofselfies;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import kd.lanoosphere.wallofselfies.data.WoSDatas;
import kd.lanoosphere.wallofselfies.helper.WoShHelper;

/**
 * Shows the legals page (WoSDatas.urlLegals) in a WebView; the toolbar's back button closes it.
 */
public class Legals extends ActionBarActivity implements View.OnClickListener {

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_legals);

        toolbar = (Toolbar) findViewById(R.id.actionBar);
        toolbar.findViewById(R.id.ib_tb_back).setOnClickListener(this);
        // INVISIBLE rather than GONE keeps the right button's space, so the title stays where the
        // layout puts it.
        toolbar.findViewById(R.id.ib_tb_right).setVisibility(View.INVISIBLE);
        ((TextView) toolbar.findViewById(R.id.tv_tb_title)).setText(Html.fromHtml(WoShHelper.formatTitle(getResources().getString(R.string.legals_title))));
        // The toolbar is set up before it becomes the support action bar.
        setSupportActionBar(toolbar);

        WebView wv = (WebView) findViewById(R.id.wv_legals);
        // Links stay in this WebView instead of opening a browser.
        wv.setWebViewClient(new WebViewClient());
        wv.loadUrl(WoSDatas.urlLegals);

        // This is called while the activity starts, so it replaces the default enter animation
        // with the slide.
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_tb_back:
                onBackPressed();
                // This runs after onBackPressed has begun finishing the activity, so the activity
                // leaves with the opposite slide to the one it entered with.
                overridePendingTransition(R.anim.left_in, R.anim.right_out);
                break;
        }
    }
}
