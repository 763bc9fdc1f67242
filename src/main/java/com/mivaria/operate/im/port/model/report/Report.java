package com.mivaria.operate.im.port.model.report;

import com.mivaria.operate.im.port.bean.Config;

/**
 * Entry of the report settings the server hands out.
 */
public class Report {

    /**
     * Replaces the settings and restarts the upload timer to match them.
     */
    public static void updateConfig(Config config) {
        ReportInstance.getInstance().setConfig(config);
    }
}
