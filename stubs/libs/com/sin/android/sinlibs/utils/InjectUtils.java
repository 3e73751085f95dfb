/*
 * Stand-in for com.sin.android.sinlibs (never published): view injection by field name.
 */
package com.sin.android.sinlibs.utils;

import android.app.Activity;
import android.view.View;

import java.lang.reflect.Field;

public class InjectUtils {
    /**
     * Sets each field of the activity whose name is the name of an id in idClass (R.id) to the
     * view with that id.
     */
    public static void injectViews(Activity activity, Class<?> idClass) {
        for (Field field : activity.getClass().getDeclaredFields()) {
            try {
                View view = activity.findViewById(idClass.getField(field.getName()).getInt(null));
                if (field.getType().isInstance(view)) {
                    field.setAccessible(true);
                    field.set(activity, view);
                }
            } catch (NoSuchFieldException | IllegalAccessException e) {
                // not a view of this activity
            }
        }
    }
}
