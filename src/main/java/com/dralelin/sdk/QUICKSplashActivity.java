/*
 * Shows a white splash. When it stops, reads an activity class name from the application meta-data
 * key "aimi_main", starts that activity and finishes itself.
 */
package com.dralelin.sdk;

import android.content.Intent;
import android.graphics.Color;
import android.util.Log;

import com.dralelin.sdk.utils.AimiMetaDataUtils;
import com.quicksdk.QuickSdkSplashActivity;

public class QUICKSplashActivity extends QuickSdkSplashActivity {
    @Override
    public int getBackgroundColor() {
        return Color.WHITE ;
    }

    @Override
    public void onSplashStop() {
        try {
            String classNametmp1 =
                    AimiMetaDataUtils.getApplicationMetaData(QUICKSplashActivity.this,
                            "aimi_main") ;
            Log.e("MTZXSDK", "className==" + classNametmp1) ;

            // A missing or wrong class name makes Class.forName fail, and the error is rethrown
            // unchecked.
            Class<?> mainClass = Class.forName(classNametmp1) ;
            Intent main = new Intent(QUICKSplashActivity.this, mainClass) ;


            startActivity(main);
            finish();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e) ;
        }

    }
}
