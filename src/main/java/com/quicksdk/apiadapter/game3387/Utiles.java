/*
 * Static helpers that parse strings, scale and format amounts, convert timestamps and fill gaps in
 * a GameRoleInfo. The parsers swallow parse errors and return the caller's default. The amount
 * helpers multiply by 100 through BigDecimal and then either format the result, truncate it to int
 * or long, or convert it to float. checkRoleInfo edits the role it is given. The class has no
 * fields apart from the log tag, so no call depends on another.
 */
package com.quicksdk.apiadapter.game3387;

import android.text.TextUtils;
import android.util.Log;

import com.quicksdk.entity.GameRoleInfo;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressWarnings("unused")
public class Utiles {

    private static final String TAG = ActivityAdapter.TAG;

    // 解析失败时返回默认值
    public static long stringToLong(String content, long defaultValue){
        // Starts at the default, so any failure leaves it in place. "42" gives 42, while null,
        // "4.2" or "9223372036854775808" make Long.valueOf throw, and the default comes back.
        long checkValue = defaultValue;
        try {
            checkValue = Long.valueOf(content);
        }catch (Exception e){
            Log.d(TAG, "stringToLong: " + e.toString());
        }

        return  checkValue;
    }


    public static int stringToInt(String content, int defaultValue){
        int checkValue = defaultValue;
        try {
            // Integer.valueOf rejects values outside the int range, so "3000000000" returns the
            // default instead of a wrapped number.
            checkValue = Integer.valueOf(content);
        }catch (Exception e){
            Log.d(TAG, "stringToLong: " + e.toString());
        }

        return  checkValue;
    }

    public static float stringToFloat(String content, int defaultValue){
        // The default arrives as an int and is widened to float, while "1.5" parses to 1.5f.
        float checkValue = defaultValue;
        try {
            checkValue = Float.valueOf(content);
        }catch (Exception e){
            Log.d(TAG, "stringToLong: " + e.toString());
        }

        return  checkValue;
    }

    public static String dealMoneyToFen(double money){
        // BigDecimal.valueOf works from the double's shortest decimal string, so 0.1 becomes
        // exactly 0.1, and 0.1 × 100 gives 10.0 with no binary error.
        BigDecimal amountDecimal1 = BigDecimal.valueOf(money);
        BigDecimal amountDecimal2 = new BigDecimal(100);
        BigDecimal multiply = amountDecimal1.multiply(amountDecimal2);
        DecimalFormat fnum = new DecimalFormat("0.00");
        // DecimalFormat rounds half-even and uses the default locale's decimal separator. 12.5
        // gives "1250.00", and 0.00505 scales to 0.505, which rounds to "0.50".
        String fen = fnum.format(multiply);

        Log.d(TAG, "pay: orderInfo.getAmount() == " + money);
        Log.d(TAG, "pay: money == " + fen);
        return  fen;
    }

    public static int dealMoneyToFenWithInteger(double money){
        BigDecimal amountDecimal1 = BigDecimal.valueOf(money);
        BigDecimal amountDecimal2 = new BigDecimal(100);
        BigDecimal multiply = amountDecimal1.multiply(amountDecimal2);
        // intValue drops any fraction instead of rounding: 12.345 becomes 1234.5, then 1234. A
        // result outside the int range keeps only its low 32 bits.
        int fen = multiply.intValue();

        Log.d(TAG, "pay: orderInfo.getAmount() == " + money);
        Log.d(TAG, "pay: money == " + fen);
        return  fen;
    }

    public static long dealMoneyToFenWithLong(double money){
        BigDecimal amountDecimal1 = BigDecimal.valueOf(money);
        BigDecimal amountDecimal2 = new BigDecimal(100);
        BigDecimal multiply = amountDecimal1.multiply(amountDecimal2);
        // Truncates the same way as the int version, but with 64 bits, so larger amounts keep
        // their value.
        long fen = multiply.longValue();

        Log.d(TAG, "pay: orderInfo.getAmount() == " + money);
        Log.d(TAG, "pay: money == " + fen);
        return  fen;
    }

    public static float dealMoneyWithFloat(double price){
        // new BigDecimal(double) keeps the double's exact binary value, unlike the valueOf calls
        // above. floatValue then narrows it to float precision.
        BigDecimal bigDecimal = new BigDecimal(price);
        float data  = bigDecimal.floatValue();

        Log.d(TAG, "pay: orderInfo.getAmount() == " + price);
        Log.d(TAG, "pay: money == " + data);
        return  data;
    }

    public static String dealMoney(double money){
        BigDecimal amountDecimal1 = BigDecimal.valueOf(money);
        DecimalFormat fnum = new DecimalFormat("0.00");
        // No scaling here: 3 becomes "3.00", and 1.005 becomes "1.00" under half-even rounding.
        String fen = fnum.format(amountDecimal1);
        Log.d(TAG, "pay: orderInfo.getAmount() == " + money);
        Log.d(TAG, "pay: money == " + fen);
        return  fen;
    }


    public static String dateUtils(String time) {
        String returnTime = "";
        try {
            long times = Long.parseLong(time);
            // The input is in seconds and Date takes milliseconds, hence the factor of 1000. The
            // text is formatted in the device's default time zone.
            Date date = new Date(times * 1000); // 秒转换为毫秒
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            returnTime = sdf.format(date);
            Log.d(TAG, "dateUtils: time == " + returnTime);
        } catch (Exception e) {
            // Null or non-numeric input makes parseLong throw, and the method then returns its
            // initial empty result.
            Log.e(TAG, "dateUtils: " + e.toString());
        }
        return returnTime;
    }

    /**
     * Changes and returns the same object: every null or empty field checked below is set to the
     * given default. A role with server ID "7" and an empty name keeps "7" and takes the default
     * as its name. A null gameRoleInfo throws at the first getter.
     */
    public static GameRoleInfo checkRoleInfo(GameRoleInfo gameRoleInfo, String defalut) {
        Log.d(TAG, "checkRoleInfo: ");
        if (TextUtils.isEmpty(gameRoleInfo.getServerID())) {
            Log.e(TAG, "checkRoleInfo: getServerID is " + gameRoleInfo.getServerID());
            gameRoleInfo.setServerID(defalut);
        }

        if (TextUtils.isEmpty(gameRoleInfo.getServerName())) {
            Log.e(TAG, "checkRoleInfo: getServerName is " + gameRoleInfo.getServerName());
            gameRoleInfo.setServerName(defalut);
        }

        if (TextUtils.isEmpty(gameRoleInfo.getGameRoleName())) {
            Log.e(TAG, "checkRoleInfo: getGameRoleName is " + gameRoleInfo.getGameRoleName());
            gameRoleInfo.setGameRoleName(defalut);
        }

        if (TextUtils.isEmpty(gameRoleInfo.getGameRoleID())) {
            Log.e(TAG, "checkRoleInfo: getGameRoleID is " + gameRoleInfo.getGameRoleID());
            gameRoleInfo.setGameRoleID(defalut);
        }

        if (TextUtils.isEmpty(gameRoleInfo.getGameBalance())) {
            Log.e(TAG, "checkRoleInfo: getGameBalance is " + gameRoleInfo.getGameBalance());
            gameRoleInfo.setGameBalance(defalut);
        }

        if (TextUtils.isEmpty(gameRoleInfo.getVipLevel())) {
            Log.e(TAG, "checkRoleInfo: getVipLevel is " + gameRoleInfo.getVipLevel());
            gameRoleInfo.setVipLevel(defalut);
        }

        if (TextUtils.isEmpty(gameRoleInfo.getGameRoleLevel())) {
            Log.e(TAG, "checkRoleInfo: getGameRoleLevel is " + gameRoleInfo.getGameRoleLevel());
            gameRoleInfo.setGameUserLevel(defalut);
        }


        if (TextUtils.isEmpty(gameRoleInfo.getPartyName())) {
            Log.e(TAG, "checkRoleInfo: getPartyName is " + gameRoleInfo.getPartyName());
            gameRoleInfo.setPartyName(defalut);
        }

        if (TextUtils.isEmpty(gameRoleInfo.getRoleCreateTime())) {
            Log.e(TAG, "checkRoleInfo: getRoleCreateTime is " + gameRoleInfo.getRoleCreateTime());
            gameRoleInfo.setRoleCreateTime(defalut);
        }

        if (TextUtils.isEmpty(gameRoleInfo.getPartyId())) {
            Log.e(TAG, "checkRoleInfo: getPartyId is " + gameRoleInfo.getPartyId());
            gameRoleInfo.setPartyId(defalut);
        }

        if (TextUtils.isEmpty(gameRoleInfo.getGameRoleGender())) {
            Log.e(TAG, "checkRoleInfo: getGameRoleGender is " + gameRoleInfo.getGameRoleGender());
            gameRoleInfo.setGameRoleGender(defalut);
        }

        if (TextUtils.isEmpty(gameRoleInfo.getGameRolePower())) {
            Log.e(TAG, "checkRoleInfo: getGameRolePower is " + gameRoleInfo.getGameRolePower());
            gameRoleInfo.setGameRolePower(defalut);
        }

        if (TextUtils.isEmpty(gameRoleInfo.getPartyRoleId())) {
            Log.e(TAG, "checkRoleInfo: getPartyRoleId is " + gameRoleInfo.getPartyRoleId());
            gameRoleInfo.setPartyRoleId(defalut);
        }

        if (TextUtils.isEmpty(gameRoleInfo.getPartyRoleName())) {
            Log.e(TAG, "checkRoleInfo: RoleCreateTime is " + gameRoleInfo.getPartyRoleName());
            gameRoleInfo.setPartyRoleName(defalut);
        }

        if (TextUtils.isEmpty(gameRoleInfo.getProfession())) {
            Log.e(TAG, "checkRoleInfo: getProfession is " + gameRoleInfo.getProfession());
            gameRoleInfo.setProfession(defalut);
        }

        if (TextUtils.isEmpty(gameRoleInfo.getProfessionId())) {
            Log.e(TAG, "checkRoleInfo: getProfessionId is " + gameRoleInfo.getProfessionId());
            gameRoleInfo.setProfessionId(defalut);
        }

        if (TextUtils.isEmpty(gameRoleInfo.getFriendlist())) {
            Log.e(TAG, "checkRoleInfo: getFriendlist is " + gameRoleInfo.getFriendlist());
            // Unlike every other field, the friend list is filled with "{}" rather than the
            // caller's default.
            gameRoleInfo.setFriendlist("{}");
        }

        return gameRoleInfo;
    }
}
