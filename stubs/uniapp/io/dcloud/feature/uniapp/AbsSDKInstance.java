// Stand-in for the uni-app host SDK (not served by any registry): the page instance a module runs in.
// An interface, so that a module may also test it against an Activity type.
package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.Map;

public interface AbsSDKInstance {
    Context getContext();

    void fireGlobalEventCallback(String eventName, Map<String, Object> params);
}
