/*
 * Gives CommonSDKUtils and FileUtils this activity after the base class is created, and hands each
 * activity result to CommonSDKUtils's static handler with its request code unchanged.
 */
package org.cocos2dx.javascript;

import android.content.Intent;
import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.sdk.CommonSDKUtils;
import org.cocos2dx.sdk.FileUtils;

/**
 * The game's activity: it starts the album bridge and forwards activity results to it.
 */
public class AppActivity extends Cocos2dxActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonSDKUtils.getInstance().init(this);
        // A static field, so it points at the most recently created activity.
        FileUtils.activity = this;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        CommonSDKUtils.onActivityResult(requestCode, resultCode, data);
    }
}
