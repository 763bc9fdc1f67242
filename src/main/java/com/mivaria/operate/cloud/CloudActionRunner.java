package com.mivaria.operate.cloud;

import java.util.Map;

/**
 * Something the cloud container's client is asked to do through a route of the vending app.
 */
public interface CloudActionRunner {
    void dispatch(String pkg, String version, Map<String, String> extra);
}
