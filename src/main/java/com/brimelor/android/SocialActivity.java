/*
 * Shows the social feed's posts in a list. onCreate links the list to an adapter over the feed's
 * item list, then sets the feed's url and cache, subscribes this screen and starts the feed. The
 * feed reports through update, and the view work is posted with runOnUiThread so it runs on the UI
 * thread whatever thread notifies. The observer is removed again in onDestroy.
 */
package com.brimelor.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brimelor.android.data.ATSocialFeed;
import com.brimelor.android.data.ATSocialItem;
import com.renvolia.framework.utils.Log;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Observable;

/**
 * The conference's social media posts from the social feed (config "urls"/"socialUrl"); a tapped
 * post opens its link in the web view screen.
 */
public class SocialActivity extends ConferenceActivity {

    private ATSocialFeed socialFeed;
    private SocialAdapter socialAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.social_page);

        // Checked before app.config is read below; the screen closes instead of running on an
        // uninitialised framework.
        if (app == null || !app.frameworkInitialised) {
            Log.e("Tried to restart crashed app. Exiting.");
            finish();
            return;
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.social_page_title);
            actionBar.setDisplayUseLogoEnabled(false);
            // The up arrow goes through ConferenceActivity's onOptionsItemSelected to
            // onHeaderBackButtonListener and then onBackPressed, which here just finishes.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        socialFeed = new ATSocialFeed();
        // The adapter keeps the list object that getItems returns now, so later redraws show new
        // posts only if that same list object is changed.
        socialAdapter = new SocialAdapter(this, socialFeed.getItems());
        ListView lstSocial = (ListView) findViewById(R.id.lstSocial);
        lstSocial.setAdapter(socialAdapter);
        lstSocial.setOnItemClickListener(onSocialItemClickListener);

        // Url, cache and observer are all set before startFeed, so the first result reaches
        // update.
        socialFeed.setUrl(app.config.getValue("urls", "socialUrl"));
        socialFeed.setCache(this);
        socialFeed.addObserver(this);
        socialFeed.startFeed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // socialFeed is still null when onCreate returned early for an uninitialised app, and
        // onDestroy runs then too.
        if (socialFeed != null) {
            socialFeed.deleteObserver(this);
        }
    }

    /**
     * The feed reports the list of posts, or the Exception that stopped it.
     */
    @Override
    public void update(Observable observable, final Object data) {
        super.update(observable, data);
        // Only this screen's feed is handled; the base update is empty.
        if (observable == socialFeed) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.prgLoading).setVisibility(View.GONE);
                    // Either way the spinner is hidden; an Exception means the load failed, and
                    // then only the empty-list text is shown.
                    if (data instanceof Exception) {
                        Log.e("Social feed failed: " + ((Exception) data).getMessage());
                        findViewById(R.id.txtNoSocial).setVisibility(View.VISIBLE);
                    } else {
                        // updateItems runs on the UI thread right before notifyDataSetChanged, so
                        // the list changes and the redraw happen in one step; an empty result
                        // shows the empty-list text.
                        socialFeed.updateItems();
                        socialAdapter.notifyDataSetChanged();
                        findViewById(R.id.txtNoSocial).setVisibility(socialFeed.getItems().isEmpty() ? View.VISIBLE : View.GONE);
                    }
                }
            });
        }
    }

    private AdapterView.OnItemClickListener onSocialItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A list position is also an index into getItems, because the list has no header rows
            // and shows that same item list.
            ATSocialItem item = socialFeed.getItems().get(position);
            // Tapping a post without a link does nothing.
            if (item.linkUrl != null) {
                Intent intent = new Intent(SocialActivity.this, RadiodaysWebViewActivity.class);
                intent.putExtra("url", item.linkUrl);
                startActivity(intent);
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Back always just finishes this screen.
        finish();
    }

    /**
     * One row per post: who posted it, when, its text and its thumbnail.
     */
    private static class SocialAdapter extends ArrayAdapter<ATSocialItem> {

        SocialAdapter(Context context, List<ATSocialItem> items) {
            super(context, R.layout.social_row, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so each field, and the thumbnail's visibility too, is set again
            // on every call.
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.social_row, null);
            }
            ATSocialItem item = getItem(position);
            ((TextView) v.findViewById(R.id.txtSocialName)).setText(item.fromName != null ? item.fromName : item.fromAccount);
            ((TextView) v.findViewById(R.id.txtSocialTime)).setText(item.publishTime);
            ((TextView) v.findViewById(R.id.txtSocialText)).setText(item.text);
            ImageView imgSocialImage = (ImageView) v.findViewById(R.id.imgSocialImage);
            if (item.thumbnailUrl != null) {
                Picasso.with(getContext()).load(item.thumbnailUrl).into(imgSocialImage);
                imgSocialImage.setVisibility(View.VISIBLE);
            } else {
                imgSocialImage.setVisibility(View.GONE);
            }
            return v;
        }
    }
}
