package com.dralelin.sdk.platform;

import com.dralelin.sdk.base.AimiRoleData;

/**
 * Result of a role sign request: code 31 with the sign set on the role, or 32.
 */
public interface AimiGetSubmitRoleSignListener {
    /**
     * Check code before reading the sign from role.
     */
    void onResult(int code, AimiRoleData role);
}
