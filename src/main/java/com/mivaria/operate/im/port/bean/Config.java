/*
 * A mutable holder of report settings with one getter and one setter per field; the setters store
 * values unchecked.
 */
package com.mivaria.operate.im.port.bean;

import java.util.HashSet;
import java.util.Set;

/**
 * Report settings (runtime log and message receipts). The defaults apply until the server's
 * settings arrive: nothing is recorded, and uploads take at most 50 events.
 */
public class Config {
    private long lastUpdateTime;
    private boolean logEnabled;
    /**
     * IMLogger drops events below this level; the default 2 equals its INFO, so DEBUG is dropped
     * while INFO and ERROR are kept once logging is enabled.
     */
    private int logLevel = 2;
    private int interval = 60;
    private int limit = 50;
    /**
     * IMLogger passes this to each log and receipt insert as the cap on stored rows.
     */
    private int localStorageMaxNum = 1000;
    private boolean compressEnabled;
    private int compressMinBytes = 1024;
    private boolean receiptEnabled;
    private boolean offlineEnabled;
    /**
     * IMLogger leaves a receipt's "from" or "to" out when that name is in this set; the empty
     * default keeps both.
     */
    private Set<String> excludeFields = new HashSet<>();

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public boolean isLogEnabled() {
        return logEnabled;
    }

    public void setLogEnabled(boolean logEnabled) {
        this.logEnabled = logEnabled;
    }

    public int getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getLocalStorageMaxNum() {
        return localStorageMaxNum;
    }

    public void setLocalStorageMaxNum(int localStorageMaxNum) {
        this.localStorageMaxNum = localStorageMaxNum;
    }

    public boolean isCompressEnabled() {
        return compressEnabled;
    }

    public void setCompressEnabled(boolean compressEnabled) {
        this.compressEnabled = compressEnabled;
    }

    public int getCompressMinBytes() {
        return compressMinBytes;
    }

    public void setCompressMinBytes(int compressMinBytes) {
        this.compressMinBytes = compressMinBytes;
    }

    public boolean isReceiptEnabled() {
        return receiptEnabled;
    }

    public void setReceiptEnabled(boolean receiptEnabled) {
        this.receiptEnabled = receiptEnabled;
    }

    public boolean isOfflineEnabled() {
        return offlineEnabled;
    }

    public void setOfflineEnabled(boolean offlineEnabled) {
        this.offlineEnabled = offlineEnabled;
    }

    public Set<String> getExcludeFields() {
        // Returns the live set, not a copy, so changes to it change this config.
        return excludeFields;
    }

    public void setExcludeFields(Set<String> excludeFields) {
        // Stored by reference; readers call contains on it, so it must not be null.
        this.excludeFields = excludeFields;
    }

    @Override
    public String toString() {
        return "Config{lastUpdateTime=" + lastUpdateTime + ", logEnabled=" + logEnabled + ", logLevel=" + logLevel
                + ", interval=" + interval + ", limit=" + limit + ", localStorageMaxNum=" + localStorageMaxNum
                + ", compressEnabled=" + compressEnabled + ", compressMinBytes=" + compressMinBytes
                + ", receiptEnabled=" + receiptEnabled + ", offlineEnabled=" + offlineEnabled
                + ", excludeFields=" + excludeFields + '}';
    }
}
