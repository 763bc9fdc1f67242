/*
 * Inflates a banner view, fills it with the entity's text plus an optional html link label, and
 * shows it at the top centre of the activity for DURATION. Label taps open through ALabelSupport,
 * while taps elsewhere on the banner go to the caller's listener. The shown banner is returned so
 * the caller can keep it.
 */
package com.mivaria.operate.anti.view;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;

import com.mivaria.operate.anti.entity.BubbleEntity;
import com.mivaria.operate.anti.entity.LinkEntity;
import com.mivaria.operate.component.ALabelSupport;
import com.mivaria.operate.component.AlignTextView;
import com.mivaria.operate.component.BannerNotification;
import com.mivaria.operate.support.AlText;
import com.mivaria.operate.support.Res;

/**
 * Anti-addiction bubble: a banner at the top of the game with the answer's text and its link
 * (a "customonclick:" label); it closes by itself after a few seconds.
 */
public class Bubble {
    /**
     * Display time in milliseconds, handed to setDuration.
     */
    public static final long DURATION = 5000L;

    public static BannerNotification show(Activity activity, BubbleEntity entity, View.OnClickListener listener) {
        View view = LayoutInflater.from(activity).inflate(Res.layout("thee_ope_anti_banner_bubble"), null);
        AlignTextView content = view.findViewById(Res.id("thee_ope_anti_banner_id_atv_content"));
        LinkEntity link = entity.getLink();
        String text = entity.getContent();
        // The link is appended only when AlText.nonEmpty accepts both its url and text; otherwise
        // the content shows alone.
        if (AlText.nonEmpty(link.getUrl(), link.getText())) {
            // Example: content "Rest now", url "u", text "More" gives "Rest now  <a
            // href='customonclick:u'>More</a>". ALabelSupport strips the prefix again when the
            // label is tapped.
            text = text + "  <a href='customonclick:" + link.getUrl() + "'>" + link.getText() + "</a>";
        }
        content.setAlignText(text, Res.color("thee_ope_color_333333"), 3f, 13);
        content.setOnALabelClick(result -> ALabelSupport.handleClick(activity, result.data()));
        view.setOnClickListener(listener);
        BannerNotification banner = BannerNotification.builder()
                .setContentView(view)
                .setWidth(Res.getDimen(Res.dimen("thee_ope_banner_width")))
                .setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP)
                .setAnimation(android.R.style.Animation_Toast)
                .setDuration(DURATION);
        banner.show(activity);
        return banner;
    }
}
