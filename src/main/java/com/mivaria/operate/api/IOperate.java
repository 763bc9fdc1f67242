/*
 * The SDK calls the loaded implementation through one entry point, invoke, passing an Args built
 * fluently. Example: new Args("m").activity(a).args(json).callback(cb); each setter returns the
 * same Args.
 */
package com.mivaria.operate.api;

import android.app.Activity;

import org.json.JSONObject;

/**
 * Contract between the SDK and the dynamically loaded impl: one method call, named by
 * Args.method(), with its activity, JSON arguments and an optional callback.
 */
public interface IOperate {

    /**
     * Returns an Object; results that arrive later go through the Args callback instead.
     */
    Object invoke(Args args);

    interface Callback {
        void onResult(Object result);
    }

    class Args {
        public final String method;
        public Activity activity;
        /**
         * Starts empty, so args() is not null for calls that never set it.
         */
        public JSONObject args = new JSONObject();
        public Callback callback;

        /**
         * The method name is fixed at construction; everything else can be set afterwards.
         */
        public Args(String method) {
            this.method = method;
        }

        public Args activity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Args args(JSONObject args) {
            // A null argument is replaced with an empty object, keeping the non-null rule unless
            // the public field is assigned directly.
            this.args = args == null ? new JSONObject() : args;
            return this;
        }

        public Args callback(Callback callback) {
            this.callback = callback;
            return this;
        }

        public String method() {
            return method;
        }

        public Activity activity() {
            return activity;
        }

        public JSONObject args() {
            return args;
        }

        public Callback callback() {
            return callback;
        }
    }
}
