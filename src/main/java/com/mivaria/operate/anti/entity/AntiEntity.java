/*
 * Parses the anti-addiction status reply into verification fields and popup entities. parse reads
 * the statuses, token and timers, and builds one entity per recognised pop_config type. It also
 * builds an optional offline dialog and a keyed map from other_popups. Last, it adds the top-level
 * aga, auth, bubble and sync entities to that map under their own popup keys. Callers look popups
 * up either through the typed getters or by key through getOtherPopups.
 */
package com.mivaria.operate.anti.entity;

import android.text.TextUtils;

import com.mivaria.operate.support.network.ResponseModel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AntiEntity implements ResponseModel {

    /**
     * Both statuses stay -1 when their key is missing from the reply, which tells an absent value
     * apart from a real 0.
     */
    public int idcardStatus = -1;

    public int verifyStatus = -1;

    public String token;

    public int interval;

    public int timeRemaining;

    /**
     * True only when verify_status and idcard_status are both 1. A missing key counts as 0 here,
     * so it gives false.
     */
    public boolean verified;

    public AgaDialogEntity agaDialog;

    public AgaDialogEntity getAgaDialog() {
        return agaDialog;
    }

    public AgaDialogEntity offlineDialog;
    public BubbleEntity bubble;
    public AuthDialogEntity authDialog;

    public AuthDialogEntity getAuthDialog() {
        return authDialog;
    }

    public ManualCheckEntity manualCheck;

    public LoadingEntity loading;

    public BubbleEntity getBubble() {
        return bubble;
    }

    public int getIdcardStatus() {
        return idcardStatus;
    }

    public int getInterval() {
        return interval;
    }

    public LoadingEntity getLoading() {
        return loading;
    }

    public ManualCheckEntity getManualCheck() {
        return manualCheck;
    }

    public Map<String, Object> getOtherPopups() {
        return otherPopups;
    }

    public SyncEntity getSync() {
        return sync;
    }

    public SyncEntity sync;

    public String getToken() {
        return token;
    }

    public int getVerifyStatus() {
        return verifyStatus;
    }

    // key为弹窗标识，value为对应的弹窗实体
    public Map<String, Object> otherPopups;

    @Override
    public void parse(JSONObject json) {
        if (json == null) {
            return;
        }
        idcardStatus = json.optInt("idcard_status", -1);
        verifyStatus = json.optInt("verify_status", -1);
        token = json.optString("token");
        interval = json.optInt("interval");
        timeRemaining = json.optInt("time_remaining");
        verified = json.optInt("verify_status", 0) == 1 && json.optInt("idcard_status", 0) == 1;
        JSONArray array = json.optJSONArray("pop_config");
        // Each entry is dispatched by its type: 1 aga dialog, 2 bubble, 3 auth dialog, 4 manual
        // check, 5 loading, 7 sync. Other types are ignored, and a later entry of the same type
        // replaces an earlier one. For example, [{type:1},{type:3}] sets agaDialog and authDialog
        // and leaves the rest null.
        if (array != null && array.length() > 0) {
            for (int i = 0, length = array.length(); i < length; i++) {
                JSONObject object = array.optJSONObject(i);
                if (object != null) {
                    int type = object.optInt("type");
                    if (type == 1) {
                        agaDialog = new AgaDialogEntity();
                        agaDialog.parseJson(object);
                    } else if (type == 2) {
                        bubble = new BubbleEntity();
                        bubble.parseJson(object);
                    } else if (type == 3) {
                        authDialog = new AuthDialogEntity();
                        authDialog.parse(object);
                    } else if (type == 4) {
                        manualCheck = new ManualCheckEntity();
                        manualCheck.parse(object);
                    } else if (type == 5) {
                        loading = new LoadingEntity();
                        loading.parse(object);
                    } else if (type == 7) {
                        sync = new SyncEntity();
                        sync.parse(object);
                    }
                }
            }
        }
        JSONObject offline = json.optJSONObject("offline");
        if (offline != null) {
            // Only type 1 builds offlineDialog; any other type leaves it null.
            int type = offline.optInt("type");
            if (type == 1) {
                offlineDialog = new AgaDialogEntity();
                offlineDialog.parseJson(offline);
            }
        }
        JSONObject others = json.optJSONObject("other_popups");
        // The map is created before the other_popups check, so after parse with a non-null reply
        // getOtherPopups returns an empty map rather than null.
        otherPopups = new HashMap<>();
        if (others != null) {
            Iterator<String> it = others.keys();
            while (it.hasNext()) {
                String key = it.next();
                JSONObject object = others.optJSONObject(key);
                if (object == null) {
                    return;
                }
                // The types here differ from pop_config: 1 builds a SupplementaryDialogEntity and
                // 5 an AgaDialogEntity, while 2, 3, 4 and 7 match. Unknown types add no entry.
                int type = object.optInt("type");
                if (type == 1) {
                    SupplementaryDialogEntity supplementaryDialogEntity = new SupplementaryDialogEntity();
                    supplementaryDialogEntity.parseJson(object);
                    otherPopups.put(key, supplementaryDialogEntity);
                } else if (type == 2) {
                    BubbleEntity bubbleEntity = new BubbleEntity();
                    bubbleEntity.parseJson(object);
                    otherPopups.put(key, bubbleEntity);
                } else if (type == 3) {
                    AuthDialogEntity authDialogEntity = new AuthDialogEntity();
                    authDialogEntity.parse(object);
                    otherPopups.put(key, authDialogEntity);
                } else if (type == 4) {
                    ManualCheckEntity manualCheckEntity = new ManualCheckEntity();
                    manualCheckEntity.parse(object);
                    otherPopups.put(key, manualCheckEntity);
                } else if (type == 5) {
                    AgaDialogEntity agaDialogEntity = new AgaDialogEntity();
                    agaDialogEntity.parseJson(object);
                    otherPopups.put(key, agaDialogEntity);
                } else if (type == 7) {
                    SyncEntity syncEntity = new SyncEntity();
                    syncEntity.parse(object);
                    otherPopups.put(key, syncEntity);
                }
            }
        }
        // A top-level entity is added only under a non-empty popup key that other_popups has not
        // already claimed, so an entry from other_popups wins a key clash. manualCheck, loading
        // and offlineDialog are never added to the map.
        if (agaDialog != null && !TextUtils.isEmpty(agaDialog.getPopupKey())) {
            if (!otherPopups.containsKey(agaDialog.getPopupKey())) {
                otherPopups.put(agaDialog.getPopupKey(), agaDialog);
            }
        }
        if (authDialog != null && !TextUtils.isEmpty(authDialog.getPopupKey())) {
            if (!otherPopups.containsKey(authDialog.getPopupKey())) {
                otherPopups.put(authDialog.getPopupKey(), authDialog);
            }
        }
        if (bubble != null && !TextUtils.isEmpty(bubble.getPopupKey())) {
            if (!otherPopups.containsKey(bubble.getPopupKey())) {
                otherPopups.put(bubble.getPopupKey(), bubble);
            }
        }
        if (sync != null && !TextUtils.isEmpty(sync.getPopupKey())) {
            if (!otherPopups.containsKey(sync.getPopupKey())) {
                otherPopups.put(sync.getPopupKey(), sync);
            }
        }
    }


    /**
     * Success depends only on the status code being 200; the reply body is not inspected.
     */
    @Override
    public boolean isSuccess(int code, JSONObject reply) {
        return code == 200;
    }
}
