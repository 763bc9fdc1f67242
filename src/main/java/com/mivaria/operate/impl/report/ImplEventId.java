/*
 * Holds the event-name strings passed to the reporting calls. The nested class holds mutable
 * static strings that callers set before a report is sent; ImplEventReport reads them when it
 * builds its payloads.
 */
package com.mivaria.operate.impl.report;

public class ImplEventId {

    public static final String ACCELERATOR_EXECUTE = "accelerator_execute";//加速
    public static final String ACCELERATOR_MINIMALISM_CLICK = "accelerator_minimalism_click";//极简模式点击

    public static final String FLOAT_WINDOW_EXECUTE = "float_window_execute";//悬浮窗执行
    public static final String FLOAT_WINDOW_MODE_CLICK = "float_window_mode_click";//悬浮窗模式点击

    public static final String INSTALL_APP_SUCCESS = "install_app_success";//安装完成
    public static final String DOWNLOAD_APP_POPUP_CLICK = "download_app_popup_click";//下载弹窗点击
    public static final String DOWNLOAD_APP_POPUP_EXPOSURE = "download_app_popup_exposure";//下载弹窗曝光

    public static final String DYNAMIC_LOADING_SUCCESS = "dynamic_loading_success";

    /**
     * These fields are non-final and shared by the whole process. Each starts empty and keeps the
     * value last assigned, so a report sends whatever the most recent caller set, not a value tied
     * to that one event.
     */
    public static class EventAttribute
    {
        public static String speedupReferrer = "";//加速来源
        public static String minimalismElementName = "";//按钮名称
        public static String referrer = "";//弹窗类型
        public static String popupElementName = "";//弹窗按钮
        public static String installReferrer = "";
        public static String floatWindowReferrer = "";
    }
}
