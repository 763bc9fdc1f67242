/*
 * Builds a sync prompt sized for the current orientation and fills it from a SyncEntity: texts,
 * two channel icons with names, an account row, a commit button and manual-input and
 * customer-service links. The account row, the manual-input text and a successful sync request
 * each hand this dialog, with AlResult.OK, to their own caller listener. A failed sync shows a
 * toast instead. show registers a receiver for closeAction and dismiss unregisters it, so
 * sendCloseBroadcast can close a shown instance.
 */
package com.mivaria.operate.anti.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.mivaria.operate.anti.AuthModel;
import com.mivaria.operate.anti.entity.SyncEntity;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.component.ALabelSupport;
import com.mivaria.operate.component.AlignTextView;
import com.mivaria.operate.extension.ics.CustomerProvider;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.OnPreventMultipleClickListener;
import com.mivaria.operate.support.app.ProgressDialog;
import com.mivaria.operate.support.compat.ReceiverCompat;
import com.mivaria.operate.support.network.NetworkImageLoader;
import com.mivaria.operate.support.network.NetworkImageView;

public class SyncDialog extends DelayedCloseDialog implements AlListener<String> {

    public final SyncEntity entity;
    public final AlListener<Dialog> confirmListener;
    public final AlListener<Dialog> accountListener;
    public final AlListener<Dialog> manualInputListener;
    /**
     * The action joins the game id and process id, so it differs per game and per process. Being a
     * static field, it is computed when the class loads, so TheeOperate options must already be
     * set by then.
     */
    public static final String closeAction = "close.sync.dialog" + TheeOperate.getOptions().getGameId() + android.os.Process.myPid();
    /**
     * Created anew in each show and cleared in dismiss.
     */
    public BroadcastReceiver receiver;

    public SyncDialog(Activity activity, SyncEntity entity,
                      AlListener<Dialog> confirmListener, AlListener<Dialog> accountListener, AlListener<Dialog> manualInputListener) {
        // The width dimension is picked once, at construction, from TheeOptions.isPortrait.
        super(activity, new AbsDialog.Builder().layout(Res.layout("thee_ope_anti_sync_dialog"))
                .width(Res.dimen(TheeOperate.getOptions().isPortrait() ? "thee_ope_aga_guest_auth_w_port" : "thee_ope_aga_guest_auth_w_land")));
        setOwnerActivity(activity);
        this.entity = entity;
        this.confirmListener = confirmListener;
        this.accountListener = accountListener;
        this.manualInputListener = manualInputListener;
    }

    @Override
    public void dismiss() {
        // Drops the receiver registered in show before DelayedCloseDialog's own dismiss runs.
        ReceiverCompat.unregisterReceiver(receiver);
        receiver = null;
        super.dismiss();
    }

    public final void initCommitButton() {
        TextView btnCommit = (TextView) findViewById(Res.id("thee_ope_anti_sync_id_tv_commit"));
        btnCommit.setText(entity.getCommit().getText());
        btnCommit.setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {
                // The progress dialog is dismissed in the callback before either branch, so it
                // closes on success and failure alike.
                final Dialog progress = ProgressDialog.show(getOwnerActivity(), Res.string("thee_ope_progress"));
                progress.show();
                AuthModel.requestSync(result -> {
                    progress.dismiss();
                    // On success the confirm listener gets this dialog and the real-name sync
                    // event is reported. On failure only the result message is toasted and this
                    // dialog stays open.
                    if (result.success()) {
                        SyncDialog.this.confirmListener.onFinished(new AlResult<Dialog>(AlResult.OK, SyncDialog.this));
                        EventReport.report(Res.getString(Res.string("thee_ope_event_id_real_name_sync")));
                    } else {
                        ActivityExt.toast(result.message());
                    }
                });
            }
        });
    }

    public final void initTitle() {
        AlignTextView atvTitle = (AlignTextView) findViewById(Res.id("thee_ope_anti_sync_id_atv_title"));
        atvTitle.setAlignText(entity.getTitle(), Res.color("thee_ope_color_333333"), 3f, 15);
        atvTitle.setOnALabelClick(this);
        AlignTextView atvTip = (AlignTextView) findViewById(Res.id("thee_ope_anti_sync_id_atv_tip"));
        atvTip.setAlignText(entity.getTip(), Res.color("thee_ope_color_999999"), 3f, 12);
        atvTip.setOnALabelClick(this);
    }

    public final void initDestroy() {
        AlignTextView atvTip = (AlignTextView) findViewById(Res.id("thee_ope_anti_sync_id_atv_destroy"));
        // Unlike the commit and account texts, the destroy entry supplies its text through
        // getContent.
        atvTip.setAlignText(entity.getDestroy().getContent(), Res.color("thee_ope_color_bbbbbb"), 2f, 11);
        atvTip.setOnALabelClick(this);
    }

    public final void initChannel() {
        NetworkImageView niv = (NetworkImageView) findViewById(Res.id("thee_ope_anti_sync_id_niv_channel_internal"));
        // Both channel icons use the same default and error drawable, so a missing or failing URL
        // still shows the placeholder. Each request also carries an extra referer header.
        NetworkImageLoader.newInstance(3).url(entity.getInternalChannelIcon())
                .extraHeaders("referer", "https://sdk.vendor.example")
                .defaultImageResId(Res.drawable("thee_ope_net_ic_non_default"))
                .errorImageResId(Res.drawable("thee_ope_net_ic_non_default"))
                .into(niv);
        TextView tvChannelName = (TextView) findViewById(Res.id("thee_ope_anti_sync_id_tv_channel_internal"));
        tvChannelName.setText(entity.getInternalChannelName());

        TextView tvMine = (TextView) findViewById(Res.id("thee_ope_anti_sync_id_tv_channel_external"));
        tvMine.setText(entity.getExternalChannelName());
        NetworkImageView nivMine = (NetworkImageView) findViewById(Res.id("thee_ope_anti_sync_id_niv_channel_external"));
        NetworkImageLoader.newInstance(3).url(entity.getExternalChannelIcon())
                .extraHeaders("referer", "https://sdk.vendor.example")
                .defaultImageResId(Res.drawable("thee_ope_net_ic_non_default"))
                .errorImageResId(Res.drawable("thee_ope_net_ic_non_default"))
                .into(nivMine);
    }

    public final void initManualInput() {
        AlignTextView alignTextView = (AlignTextView) findViewById(Res.id("thee_ope_anti_sync_id_atv_manual_input"));
        alignTextView.setAlignText(entity.getManualInput().getText(), Res.color("thee_ope_color_primary"), 2f, 13);
        // A plain click goes to manualInputListener, while setOnALabelClick separately routes
        // clicks on embedded labels to onFinished.
        alignTextView.setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {
                SyncDialog.this.manualInputListener.onFinished(new AlResult<Dialog>(AlResult.OK, SyncDialog.this));
            }
        });
        alignTextView.setOnALabelClick(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The init methods look up views with findViewById, so they must run after super.onCreate.
        // Each touches its own view ids, so their order among themselves does not matter.
        super.onCreate(savedInstanceState);
        setCanceledOnTouchOutside(false);
        initAccount();
        initTitle();
        initChannel();
        initCommitButton();
        initManualInput();
        initLink();
        initDestroy();
    }

    @Override
    public void onFinished(AlResult<String> result) {
        // Handles label clicks from the title, tip, destroy, manual-input and link texts alike.
        ALabelSupport.handleClick(getOwnerActivity(), result.data());
    }

    public final void initAccount() {
        // Tapping anywhere in the account row reports to accountListener with this dialog.
        findViewById(Res.id("thee_ope_anti_sync_id_ll_account")).setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {
                SyncDialog.this.accountListener.onFinished(new AlResult<Dialog>(AlResult.OK, SyncDialog.this));
            }
        });
        ((TextView) findViewById(Res.id("thee_ope_anti_sync_id_tv_account")))
                .setText(entity.getAccount().getText());
    }

    public final void initLink() {
        AlignTextView alignTextView = (AlignTextView) findViewById(Res.id("thee_ope_anti_sync_id_atv_link"));
        alignTextView.setAlignText(entity.getLink().getContent(), Res.color("thee_ope_color_primary"), 2f, 13);
        // A plain click opens customer service for the owner activity, while label clicks still
        // reach onFinished.
        alignTextView.setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {
                CustomerProvider.getInstance().openCustomerService(getOwnerActivity());
            }
        });
        alignTextView.setOnALabelClick(this);
    }

    /**
     * These static getters return the listeners as raw AlListener, dropping the Dialog type
     * parameter.
     */
    public static AlListener getAccountListener(SyncDialog dialog) {
        return dialog.accountListener;
    }

    public static AlListener getConfirmListener(SyncDialog dialog) {
        return dialog.confirmListener;
    }

    public static AlListener getManualInputListener(SyncDialog dialog) {
        return dialog.manualInputListener;
    }

    @Override
    public void show() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(SyncDialog.closeAction);
        // Any Throwable raised while dismissing from the broadcast is swallowed, so a close signal
        // never propagates an error.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    SyncDialog.this.dismiss();
                } catch (Throwable ignore) {
                }
            }
        };
        // Registration happens before super.show, so a close broadcast sent right after show is
        // already handled.
        ReceiverCompat.registerReceiver(receiver, filter);
        super.show();
    }

    public static void sendCloseBroadcast(Activity activity) {
        // The intent carries only closeAction, and the activity is passed to ReceiverCompat for
        // delivery.
        Intent intent = new Intent(SyncDialog.closeAction);
        ReceiverCompat.notifyReceiver(activity, intent);
    }


}
