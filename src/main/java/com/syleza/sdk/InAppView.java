/*
 * Builds, in code, an overlay that shows one in-app campaign as a white vertical card: a header
 * row with the campaign icon and a close button, then text sections taken from
 * fbCreative.fb_push_card. Images are read only from the "qginapp" cache folder, so they appear
 * only if ImageDownloader saved them there first. A tap on the card logs a click and opens the
 * deep link. The close button logs a close, hides the view and marks the campaign closePermanent
 * for the manager to save. init must run before the view is shown.
 */
package com.syleza.sdk;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syleza.qg.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Full-screen overlay holding one in-app campaign's card: the icon and the close control, then the
 * hero section, and the body and actions sections when the campaign is expanded.
 */
public class InAppView extends FrameLayout {
    /**
     * The campaign JSON given to init; close writes closePermanent into this same object.
     */
    JSONObject campaign;
    /**
     * The card built by init; null until init runs.
     */
    View contentView;
    private InAppManager manager;

    public InAppView(Context context) {
        super(context);
    }

    void init(JSONObject campaign, InAppManager manager) {
        this.campaign = campaign;
        this.manager = manager;
        Context context = getContext();
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundColor(Color.WHITE);

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        ImageView icon = new ImageView(context);
        icon.setImageBitmap(ImageDownloader.getCachedBitmap(context, campaign.optString("icon"), "qginapp"));
        // Weight 1 lets the 40dp icon take the spare width, which pushes the close button to the
        // right edge.
        header.addView(icon, new LinearLayout.LayoutParams(SdkUtils.dpToPx(context, 40), SdkUtils.dpToPx(context, 40), 1));
        ImageView close = new ImageView(context);
        close.setImageResource(R.drawable.qg_close_button);
        close.setContentDescription("close");
        close.setOnClickListener(v -> close());
        header.addView(close, new LinearLayout.LayoutParams(SdkUtils.dpToPx(context, 36), SdkUtils.dpToPx(context, 36)));
        card.addView(header);

        JSONObject fbCreative = campaign.optJSONObject("fbCreative");
        JSONObject pushCard = fbCreative == null ? null : fbCreative.optJSONObject("fb_push_card");
        if (pushCard != null) {
            // A collapsed campaign shows only the hero; an expanded one adds body and actions, in
            // that order, and any section missing from the card is skipped.
            String[] sections = campaign.optBoolean("expanded") ? new String[]{"hero", "body", "actions"} : new String[]{"hero"};
            for (String name : sections) {
                JSONObject section = pushCard.optJSONObject(name);
                if (section != null) {
                    card.addView(sectionView(context, name, section));
                }
            }
        }
        card.setOnClickListener(v -> click());

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // margin is in dp: 24 on a density-2 screen gives a 48px top margin, and a missing margin
        // gives 0.
        params.topMargin = SdkUtils.dpToPx(context, campaign.optInt("margin", 0));
        addView(card, params);
        contentView = card;
    }

    private View sectionView(Context context, String name, JSONObject section) {
        TextView view = new TextView(context);
        // The section name is set as the tag, so the view can be found with
        // findViewWithTag("hero") and so on.
        view.setTag(name);
        view.setText(section.optString("text"));
        view.setTextColor(Color.BLACK);
        int padding = SdkUtils.dpToPx(context, 12);
        view.setPadding(padding, padding, padding, padding);
        JSONObject background = section.optJSONObject("background");
        // An Image background wins over a color, and "_type" is matched ignoring case;
        // Color.parseColor takes forms such as #RRGGBB or #AARRGGBB.
        if (background != null && "Image".equalsIgnoreCase(background.optString("_type"))) {
            view.setBackground(new BitmapDrawable(context.getResources(),
                    ImageDownloader.getCachedBitmap(context, background.optString("url"), "qginapp")));
        } else if (background != null && background.has("color")) {
            view.setBackgroundColor(Color.parseColor(background.optString("color")));
        }
        return view;
    }

    private void click() {
        // The click is logged before the deep link is checked, so taps on a campaign without a
        // link still count.
        sendEvent("qg_inapp_clicked");
        String deepLink = campaign.optString("deepLink");
        if (deepLink.isEmpty()) {
            return;
        }
        try {
            // When no installed app handles the link, the ActivityNotFoundException is caught and
            // only logged.
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink)));
        } catch (ActivityNotFoundException e) {
            SdkUtils.log(LogLevel.DEBUG, "InApp", "no activity for %s", deepLink);
        }
    }

    /**
     * Hides the in-app and keeps its campaign from showing again.
     */
    private void close() {
        sendEvent("qg_inapp_closed");
        // GONE hides the overlay without removing it from its parent.
        setVisibility(GONE);
        try {
            campaign.put("closePermanent", true);
        } catch (JSONException e) {
            SdkUtils.log(LogLevel.DEBUG, "InApp", "JSONException in closing campaign");
        }
        manager.saveCampaigns();
    }

    void sendEvent(String eventName) {
        try {
            // A campaign without notificationId reports 0.
            QG.getInstance(getContext()).logEvent(eventName,
                    new JSONObject().put("notificationId", campaign.optLong("notificationId")));
        } catch (JSONException e) {
            SdkUtils.log(LogLevel.DEBUG, "InApp", "JSONException in sending %s", eventName);
        }
    }
}
