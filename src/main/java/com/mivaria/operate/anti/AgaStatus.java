package com.mivaria.operate.anti;

import com.mivaria.operate.anti.entity.AntiEntity;
import com.mivaria.operate.support.AlResult;

/**
 * Reads a heartbeat answer code: 100 play freely (timer stops), 200 play on under the rules,
 * 201/202/203 popups to show, 401 bad request (warning and quit), 402 token dropped. Any other code
 * (a network code, or 3 for a broken answer) is an error.
 */
public class AgaStatus {

    /**
     * Only the seven listed codes are answers; every other code, including 0, counts as an error.
     */
    public static boolean isError(AlResult<AntiEntity> result) {
        switch (result.code()) {
            case 100:
            case 200:
            case 201:
            case 202:
            case 203:
            case 401:
            case 402:
                return false;
            default:
                return true;
        }
    }

    /** May play now: no check left to pass. */
    public static boolean isPassed(AlResult<AntiEntity> result) {
        return result.code() == 100 || result.code() == 200;
    }

    /** Plays under the anti-addiction rules (time limits, popups), the timer keeps running. */
    public static boolean isRestricted(AlResult<AntiEntity> result) {
        int code = result.code();
        // 200 counts as both passed and restricted.
        return code == 200 || code == 201 || code == 202 || code == 203;
    }

    /** May not play: the check failed or the request was refused. */
    public static boolean isForbidden(AlResult<AntiEntity> result) {
        // 401 is forbidden though not an error. 402 is none of passed, restricted or forbidden, so
        // callers handle it on its own.
        return isError(result) || result.code() == 401;
    }
}
