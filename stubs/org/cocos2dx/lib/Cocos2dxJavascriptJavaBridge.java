// Stand-in for the Cocos2d-x engine's script bridge, which is not rebuilt here. No script engine
// runs, so evalString writes the script to the log under the tag "Cocos2dxJS".
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {
    public static void evalString(String script) {
        // The engine evaluates the script in its JavaScript VM.
        Log.i("Cocos2dxJS", script);
    }
}
