/*
 * Declares one call that handles an Intent together with the Context it arrived in.
 */
package service;

import android.content.Context;
import android.content.Intent;

public interface IntentHandler {
    void handleIntent(Context context, Intent intent);
}
