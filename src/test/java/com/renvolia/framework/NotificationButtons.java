package com.renvolia.framework;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;

/** The buttons of a player notification, and the system starting a service with a button's intent. */
public final class NotificationButtons {

    private NotificationButtons() {
    }

    /** Each button's action, from ".action." on. */
    public static String[] actionsOf(Notification notification) {
        String[] actions = new String[notification.actions.length];
        for (int i = 0; i < actions.length; i++) {
            String action = shadowOf(notification.actions[i].actionIntent).getSavedIntent().getAction();
            // Cuts the text before ".action.", so the result does not depend on the package
            // prefix. An action without ".action." makes indexOf return -1, and substring then
            // throws.
            actions[i] = action.substring(action.indexOf(".action."));
        }
        return actions;
    }

    /** The system starting the service with the intent of the button whose action ends with action. */
    public static void press(Service service, Notification notification, String action) {
        for (Notification.Action a : notification.actions) {
            Intent intent = shadowOf(a.actionIntent).getSavedIntent();
            // Matches on the ending only, and the first matching button wins.
            if (intent.getAction().endsWith(action)) {
                service.onStartCommand(intent, 0, 2);
                Wait.idle(0);
                return;
            }
        }
        // No button ends with the action, so the test fails here.
        throw new AssertionError("no " + action + " button");
    }
}
