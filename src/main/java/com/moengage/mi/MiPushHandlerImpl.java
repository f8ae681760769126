/*
 * Connects the core MiPushHandler contract to this module's singleton controller, which does the
 * MiPush setup.
 */
package com.moengage.mi;

import android.app.Application;

import com.moengage.core.mipush.MiPushHandler;
import com.moengage.mi.internal.MiPushController;

/**
 * Initialises MiPush services through {@link MiPushController} when requested.
 */
public class MiPushHandlerImpl implements MiPushHandler {

    @Override
    public void initMiPushIfRequired(Application application) {
        // Delegates to the shared controller instance and passes the application through
        // unchanged.
        MiPushController.getInstance().initialiseMiPush(application);
    }
}
