/*
 * Declares the view side of the anti-addiction presenter. Each show method takes one parsed popup
 * entity and a map of extra values. showAuthDialog and showSupplementary also take a Dialog named
 * last.
 */
package com.mivaria.operate.anti;

import android.app.Dialog;

import com.mivaria.operate.anti.entity.AgaDialogEntity;
import com.mivaria.operate.anti.entity.AuthDialogEntity;
import com.mivaria.operate.anti.entity.BubbleEntity;
import com.mivaria.operate.anti.entity.LoadingEntity;
import com.mivaria.operate.anti.entity.ManualCheckEntity;
import com.mivaria.operate.anti.entity.SupplementaryDialogEntity;
import com.mivaria.operate.anti.entity.SyncEntity;

import java.util.Map;

/**
 * What the anti-addiction model asks of its view: the popups of a heartbeat answer.
 */
public interface AntiView {
    /**
     * Takes no arguments, unlike the show methods, which each take an entity or a value.
     */
    void clearDialogs();

    void showErrorDialog(long duration);

    void dismissLoadingDialog();

    void showWarning();

    void showAgaDialog(AgaDialogEntity entity, Map<String, Object> others);

    void showAuthDialog(Dialog last, AuthDialogEntity entity, Map<String, Object> others);

    void showManualCheck(ManualCheckEntity entity, Map<String, Object> others);

    void showSync(SyncEntity entity, Map<String, Object> others);

    void showLoading(LoadingEntity entity, Map<String, Object> others);

    void showBubble(BubbleEntity entity, Map<String, Object> others);

    void showSupplementary(Dialog last, SupplementaryDialogEntity entity, Map<String, Object> others);

    /**
     * Takes only the map of extra values, with no popup entity.
     */
    void resume(Map<String, Object> others);
}
