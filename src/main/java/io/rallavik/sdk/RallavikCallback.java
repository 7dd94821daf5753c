/*
 * Result delivery: either a data map or an exception.
 */
package io.rallavik.sdk;

import java.util.HashMap;

public interface RallavikCallback {
    void onData(HashMap<String, Object> data);
    void onError(Exception exception);
}
