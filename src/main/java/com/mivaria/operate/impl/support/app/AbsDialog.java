package com.mivaria.operate.impl.support.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.support.DLLRes;

/**
 * <p>
 * Dialog of the implementation: its layout is inflated with the implementation apk's resources
 * and theme; subclasses fill it in their hooks, called in this order after the content is set
 */
public abstract class AbsDialog
    extends Dialog
{
    public final Builder builder;

    public AbsDialog(Context context, Builder builder) {
        super(context, DLLImplApk.singleton().getDialogTheme());
        this.builder = builder;
        if (context instanceof Activity) {
            setOwnerActivity((Activity) context);
        }
        setCancelable(builder.cancelable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Activity owner = getOwnerActivity();
        View content = owner != null
                ? DLLImplApk.singleton().getLayoutInflator(owner).inflate(builder.layout, null)
                : View.inflate(getContext(), builder.layout, null);
        setContentView(content);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0));
            int width = builder.width;
            if (width == 0 && builder.widthRes != 0) {
                width = DLLRes.resource().getDimensionPixelSize(builder.widthRes);
            }
            if (width != 0) {
                window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
        if (builder.animation != 0) {
            content.startAnimation(AnimationUtils.loadAnimation(getContext(), builder.animation));
        }
        configure();
        configureWindow();
        initDialog();
        initData();
        initViews();
        initView();
        bindListeners();
        onDialogReady();
    }

    public void configure() { }

    public void configureWindow() { }

    public void initDialog() { }

    public void initData() { }

    public void initViews() { }

    public void initView() { }

    public void bindListeners() { }

    public void onDialogReady() { }

    public void setViewText(int id, String text) {
        View view = findViewById(id);
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
        }
    }

    public void setViewVisible(int id, boolean visible) {
        View view = findViewById(id);
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setClickListener(int id, View.OnClickListener listener) {
        View view = findViewById(id);
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }

    public static class Builder {
        public int layout;
        public int width;
        public int widthRes;
        public int animation;
        public boolean cancelable = true;
        public String title;
        public String negativeText;
        public String positiveText;
        public DialogInterface.OnClickListener negativeListener;
        public DialogInterface.OnClickListener positiveListener;

        public Builder layout(int layout) {
            this.layout = layout;
            return this;
        }

        /** Width from a dimension resource. */
        public Builder width(int dimenRes) {
            this.widthRes = dimenRes;
            return this;
        }

        /** Width in pixels (-1 = match parent). */
        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setAnimation(int anim) {
            this.animation = anim;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder negativeButton(String text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        public Builder positiveButton(String text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }
    }
}
