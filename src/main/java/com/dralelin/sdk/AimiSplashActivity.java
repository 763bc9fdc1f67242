/*
 * Base splash screen that shows a layout looked up by name at runtime, fades its image in over
 * three seconds, then calls the subclass hook onSplashStop and closes. If the layout cannot be
 * set, the hook and finish run at once, so onSplashStop is reached on both paths.
 */
package com.dralelin.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public abstract class AimiSplashActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Looking the layout up by name lets the host app supply its own aimi_splash resource.
            // A missing one yields id 0, which makes setContentView throw into the catch below.
            int layoutId = this.getResources().getIdentifier("aimi_splash", "layout", getPackageName());
            this.setContentView(layoutId);
            appendAnimation();
        } catch (Exception exception) {
            exception.printStackTrace();
            Log.e("MTZXSDK","没有找到闪屏图资源："+exception.getLocalizedMessage());
            onSplashStop();
            finish();
        }
    }

    public abstract void onSplashStop();

    private void appendAnimation() {
        Animation animation = new AlphaAnimation(0.0F, 1.0F);
        animation.setRepeatMode(Animation.REVERSE);
        // A repeat count of 0 means the fade plays once, so the REVERSE mode has no effect.
        animation.setRepeatCount(0);
        animation.setDuration(3000L);
        /**
         * 不用解析xml了，直接调用findViewById方法，通过R.id的id值来获取控件对象
         */
        int imageId = this.getResources().getIdentifier("aimi_splash_img", "id", getPackageName());
        ImageView imageView = this.findViewById(imageId);
        // Fallback when the content view has no such image: it takes the first child of a freshly
        // inflated layout, which is not attached to this window.
        if (imageView == null) {
            int layoutId = this.getResources().getIdentifier("aimi_splash_layout", "id", getPackageName());
            RelativeLayout customSplashRl = (RelativeLayout) LayoutInflater.
                    from(this).inflate(layoutId, null);
            imageView = (ImageView) customSplashRl.getChildAt(0);
        }
        imageView.setAnimation(animation);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }
            @Override
            public void onAnimationEnd(Animation animation) {
                onSplashStop();
                finish();
            }
            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }
}
