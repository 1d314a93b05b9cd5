package com.syvoria.unica;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.eclipse.paho.android.service.MqttService;
import org.robolectric.Robolectric;

/**
 * The host's part for Paho's MqttService (declared in the manifest): Android creates the service
 * and hands its binder to each binding; under Robolectric the host does, for StartApp and the tests.
 */
final class MqttServiceHost {
    static void bind(Application app) {
        Intent intent = new Intent().setClassName(app, MqttService.class.getName());
        // Created once and never destroyed, so every binding gets this same binder.
        MqttService service = Robolectric.buildService(MqttService.class, intent).create().get();
        // bindService calls with a matching intent are answered with this component and binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, MqttService.class), service.onBind(intent));
    }
}
