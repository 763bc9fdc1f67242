/*
 * Install listener that reports a successful install to the event report when the base receiver
 * sees a package added. The target fields are set at construction and can be replaced through
 * setInstallTarget, so one receiver can serve another download.
 */
package com.mivaria.operate.impl.message.review;

import com.mivaria.operate.impl.report.ImplEventReport;
import com.mivaria.operate.impl.support.download.AbsInstallReceiver;
import com.mivaria.operate.support.AlLog;

/**
 * <p>
 * Reports the install of the apk the review popups downloaded (a game or the bottom app)
 */
public class InstallReceiver extends AbsInstallReceiver {
    public boolean isGame;
    public String gameId;
    public String gameName;

    public InstallReceiver(boolean isGame, String gameId, String gameName) {
        setInstallTarget(isGame, gameId, gameName);
    }

    public void setInstallTarget(boolean isGame, String gameId, String gameName) {
        this.isGame = isGame;
        this.gameId = gameId;
        this.gameName = gameName;
    }

    @Override
    public void onPackageAdded(String packageName) {
        AlLog.v("[INSTALL] package added: %s (game? %s %s)", packageName, isGame, gameId);
        // The reported target comes from the stored fields; packageName is only logged.
        ImplEventReport.reportInstallSuccess(isGame, gameId, gameName);
    }
}
