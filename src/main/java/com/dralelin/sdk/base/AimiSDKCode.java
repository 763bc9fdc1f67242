/*
 * Defines the integer callback codes for init, login, logout, pay, exit, data submission, account
 * switching and role signature events. Positive codes run from 0x00 to 0x20, with 0x06 and 0x07
 * unassigned. Four negative codes, from -10001 to -10004, cover HTTP failures and login token
 * checks.
 */
package com.dralelin.sdk.base;

public class AimiSDKCode {
    public AimiSDKCode() {
    }

    //====================回调码
    public static final int CODE_NO_NETWORK = 0X00;//没有网络
    public static final int CODE_INIT_SUCCESS = 0X01;// 初始化成功

    public static final int CODE_INIT_FAIL = 0X02;// 初始化失败

    public static final int CODE_UNINIT = 0X03;// 未初始化

    public static final int CODE_LOGIN_SUCCESS = 0X04; // 登录成功

    public static final int CODE_LOGIN_FAIL = 0X05;// 登录失败

    public  static final  int CODE_LOGOUT_SUCCESS = 0X08;// 登出成功

    public static final int CODE_LOGOUT_FAIL = 0X09; // 登出失败

    public static final int CODE_PAY_SUCCESS = 0X0a;// 支付成功

    public static final int CODE_PAY_FAIL = 0X0b;// 支付失败

    public static final int CODE_REAL_NAME_REGIST = 0X0c;//实名制返回

    public static final int CODE_ANTI_ADDICTION_QUERY= 0X0d;//防沉迷返回

    public static final int CODE_DESTORY =0X0e;//销毁

    public static final int CODE_NO_3RD_EXIT_PROVIDER =0X0f;//无退出服务提供者

    public static final int CODE_EXIT =0X10;//退出

    public static final int CODE_SUBMIT_DATA_SUCCESS = 0X11;//数据提交成功

    public static final int CODE_EXIT_CANCEL = 0X12;//退出取消

    public static final int CODE_ACCESS_SUCCESS = 0X13;//访问成功

    public static final int CODE_BIND_SUCCESS = 0X15;//绑定成功

    /**
     * Declared after 0x15 but valued 0x14. Declaration order carries no meaning; only each value
     * must stay distinct from every other so that callers can tell the codes apart.
     */
    public static final int CODE_PAY_CANCEL = 0X14;//取消支付


    /**
     * The negative values keep HTTP and login verification errors apart from the positive event
     * codes.
     */
    public static final int CODE_HTTP_FAIL = -10001;//http请求 失败

    public static final int CODE_HTTP_ERROR = -10002;//http请求返回错误

    public static final int CODE_LOGIN_ERROR = -10003;//用户名与token 不匹配

    public static final int CODE_LOGIN_VERIFY_ERROR = -10004;//用户名与token验证失败


    /**
     * Codes 0x16 to 0x19 are declared out of order here, with 0x16 on CODE_PAY_EXIT below.
     */
    public static final int  CODE_ADULT = 0X17;//防沉迷未开启或者是成年
    public static final int  CODE_PROTOCOL_SUCCESS = 0X18;//协议已同意
    public static final int  CODE_PROTOCOL_FAIL = 0X19;//协议不同意
    public static final int  CODE_PAY_EXIT = 0X16;//支付关闭
    public static final int CODE_EXIT_FAIL = 0X1A;   //退出失败
    public static final int CODE_SWITCH_ACCOUNT_LOGIN_SUCCESS = 0X1B;   //切换登录并且登录成功

    public static final int CODE_SWITCH_ACCOUNT_NOLOGIN_SUCCESS = 0X1C;  //切换登录没有登录

    public static final int CODE_SWITCH_ACCOUNT_FAIL = 0X1D;   //切换登录失败

    public static final int CODE_SUBMIT_DATA_FAIL = 0X1E;//上报失败

    public static final int CODE_GET_ROLE_SIGN_SUCCESS = 0X1F;//获取角色签名

    public static final int CODE_GET_ROLE_SIGN_FAIL = 0X20;//获取角色签名失败
}
