package com.mivaria.operate.support.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.mivaria.operate.support.Res;

/**
 * A dialog built from a {@link Builder}: its layout, width, theme, window animation, title and
 * buttons. On create it calls {@link #onInit()} (which sets up the content) and then the hooks
 * subclasses override: {@link #initButtons()} (so the others find the buttons), {@link #initViews()},
 * {@link #initView()} and {@link #bindData()}.
 */
public class AbsDialog extends Dialog {

    public final Builder builder;

    public AbsDialog(Context context, Builder builder) {
        // Without a theme the named base style is used. Res.style gives 0 if it is missing, which
        // leaves the platform's default dialog theme.
        super(context, builder.theme != 0 ? builder.theme : Res.style("thee.Theme.Dialog.Base"));
        this.builder = builder;
        setCancelable(builder.cancelable);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: the content comes first, then the buttons, so the later hooks can find
        // them.
        onInit();
        initButtons();
        initViews();
        initView();
        bindData();
    }

    /** Sets up the content; a subclass may replace the whole setup. */
    public void onInit() {
        setupContent();
    }

    public void setupContent() {
        setupLayout();
    }

    /** Sets the builder's layout as content, then the window and the title. */
    public void setupLayout() {
        // With layout 0 no content is set here; the subclass must set it.
        if (builder.layout != 0) {
            setContentView(builder.layout);
        }
        initLayout();
        // Runs after setContentView, so the layout's title view exists for setTitle.
        if (builder.title != null) {
            setTitle(builder.title);
        }
    }

    /** Applies the builder's width and window animation to the window. */
    public void initLayout() {
        Window window = getWindow();
        if (window == null) return;
        if (builder.width != 0) {
            WindowManager.LayoutParams lp = window.getAttributes();
            // Values above 0xffffff are taken as dimension resource ids (app ids look like
            // 0x7f050001). MATCH_PARENT (-1), WRAP_CONTENT (-2) and pixel values such as 600 are
            // used as they are.
            lp.width = builder.width > 0xffffff ? getContext().getResources().getDimensionPixelSize(builder.width) : builder.width;
            window.setAttributes(lp);
        }
        if (builder.transition != 0) {
            window.setWindowAnimations(builder.transition);
        }
    }

    public void initViews() {
    }

    public void initView() {
    }

    public void initButtons() {
    }

    public void bindData() {
    }

    /** Shows the title in the layout's title view (thee_id_tv_dialog_title) when there is one. */
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // Nothing changes in the layout when it has no such TextView. The view is made visible in
        // case it starts hidden.
        View view = findViewById(Res.id("thee_id_tv_dialog_title"));
        if (view instanceof TextView) {
            ((TextView) view).setText(title);
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setTitle(int titleId) {
        // Routed through the text overload so the layout's title view is updated too.
        setTitle(getContext().getText(titleId));
    }

    /** Inflates the view stub with that id, if it is still a stub; gives the view now in its place. */
    public View inflateStub(int id) {
        View view = findViewById(id);
        // Only a view that is still a stub is inflated, so a second call does not inflate again.
        if (view instanceof ViewStub) {
            return ((ViewStub) view).inflate();
        }
        return view;
    }

    public void bindClick(int id, View.OnClickListener listener) {
        // These helpers do nothing when the id is missing or the view has the wrong type.
        View view = findViewById(id);
        if (view != null) view.setOnClickListener(listener);
    }

    public void setViewText(int id, CharSequence text) {
        View view = findViewById(id);
        if (view instanceof TextView) ((TextView) view).setText(text);
    }

    public void setViewTextRes(int id, int textRes) {
        View view = findViewById(id);
        if (view instanceof TextView) ((TextView) view).setText(textRes);
    }

    public void setViewVisible(int id, boolean visible) {
        View view = findViewById(id);
        if (view != null) view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * An alias of the helpers above, with the same behaviour.
     */
    public void setViewText(int id, int textRes) {
        setViewTextRes(id, textRes);
    }

    public void setText(int id, CharSequence text) {
        setViewText(id, text);
    }

    public void setVisible(int id, boolean visible) {
        setViewVisible(id, visible);
    }

    public void setOnClick(int id, View.OnClickListener listener) {
        bindClick(id, listener);
    }

    public void setViewClickListener(int id, View.OnClickListener listener) {
        bindClick(id, listener);
    }

    /**
     * What a dialog is made of. Texts may be given as text or as string resource ids; width is a
     * dimension resource id or a pixel/layout value (e.g. MATCH_PARENT).
     */
    public static class Builder {
        public int layout;
        /**
         * 0 keeps the window's own width; see initLayout for how the value is read.
         */
        public int width;
        /**
         * 0 means the named base style.
         */
        public int theme;
        public int transition;
        public boolean cancelable = true;
        public CharSequence title;
        public CharSequence negativeText;
        public CharSequence positiveText;
        public DialogInterface.OnClickListener negativeListener;
        public DialogInterface.OnClickListener positiveListener;

        public Builder layout(int layout) {
            this.layout = layout;
            return this;
        }

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder theme(int theme) {
            this.theme = theme;
            return this;
        }

        public Builder transition(int transition) {
            this.transition = transition;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder title(int titleRes) {
            return title(text(titleRes));
        }

        public Builder negativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        public Builder negativeButton(int textRes, DialogInterface.OnClickListener listener) {
            return negativeButton(text(textRes), listener);
        }

        public Builder positiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public Builder positiveButton(int textRes, DialogInterface.OnClickListener listener) {
            return positiveButton(text(textRes), listener);
        }

        private static CharSequence text(int res) {
            // Resolved when the builder method is called, so it needs the app context. 0 gives
            // null, so title(0) sets no title.
            return res == 0 ? null : Res.resource().getText(res);
        }
    }
}
