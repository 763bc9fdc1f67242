package com.mivaria.operate.account.dialog;

import android.widget.EditText;
import android.widget.TextView;

/**
 * 该类为登录界面UI操作的接口
 */
interface LoginDialogView {

    /**
     * 设置选项卡式布局
     */
    void setupTabs();

    /**
     * 显示密码登录页
     */
    void showPasswordPage();

    /**
     * 显示手机号登录页
     */
    void showSmsPage();

    /**
     * 显示一键登录页
     */
    void showOneKeyPage();

    /**
     * 显示测试登录页
     */
    void showTestPage();

    /**
     * 初始化APP登录页
     */
    void initAppLayout();

    /**
     * 发送验证码点击事件
     *
     * @param phone    手机号
     * @param smsBt    发送验证码按钮
     */
    void onLoginClick(EditText phone, TextView smsBt);

    /**
     * 开始短信倒计时
     *
     * @param bt           发送验证码按钮
     * @param phone        手机号
     * @param countdownNum 倒计时
     */
    void startSmsCountdown(TextView bt, EditText phone, int countdownNum, String content);

    /**
     * 切换至手机号登录页面
     */
    void switchToPhoneLogin(String pageType);

    /**
     * 显示短信弹窗
     *
     * @param phone       手机号
     * @param body        短信内容
     * @param smsTips     短信提示
     */
    void showSmsConfirm(String phone, String body, String smsTips);

    /**
     * 显示集合布局
     */
    void showCollection(boolean flag);


    /**
     * 显示登录页面
     *
     * @param pageType     页面类型
     * @param tips         提示文案
     * @param buttonName   按钮名称
     * @param otherBtnName 其他按钮名称
     * @param help         帮助文案
     */
    void showLoginPage(String pageType, String tips, String buttonName, String otherBtnName, String help);

}
