// Stand-in for the uni-app host SDK (not served by any registry): a page callback; the host turns the
// answer into JSON. invoke answers once, invokeAndKeepAlive keeps the callback for more answers.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
