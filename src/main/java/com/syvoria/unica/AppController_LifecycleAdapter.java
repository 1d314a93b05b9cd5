/*
 * Routes process lifecycle events to the matching AppController methods: ON_CREATE to created,
 * ON_START to started, ON_RESUME to resumed, ON_PAUSE to paused and ON_STOP to stopped, while
 * ON_ANY dispatches and other events do nothing. When a MethodCallsLogger is passed, each call
 * runs only if approveCall accepts the method name. With no logger, every matching method runs for
 * its event.
 */
package com.syvoria.unica;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class AppController_LifecycleAdapter implements GeneratedAdapter {

    final AppController owner;

    AppController_LifecycleAdapter(AppController owner) {

        this.owner = owner;
    }

    @Override
    public void callMethods(LifecycleOwner source, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {

        boolean hasLogger = logger != null;

        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_CREATE) {
            if (!hasLogger || logger.approveCall("created", 1)) {

                owner.created();
            }
            return;
        }

        if (event == Lifecycle.Event.ON_START) {
            if (!hasLogger || logger.approveCall("started", 1)) {

                owner.started();
            }

            return;
        }

        if (event == Lifecycle.Event.ON_RESUME) {
            if (!hasLogger || logger.approveCall("resumed", 1)) {

                owner.resumed();
            }

            return;
        }

        if (event == Lifecycle.Event.ON_PAUSE) {
            if (!hasLogger || logger.approveCall("paused", 1)) {

                owner.paused();
            }

            return;
        }

        if (event == Lifecycle.Event.ON_STOP) {
            if (!hasLogger || logger.approveCall("stopped", 1)) {

                owner.stopped();
            }
        }
    }
}
