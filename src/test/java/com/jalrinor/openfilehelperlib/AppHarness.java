package com.jalrinor.openfilehelperlib;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Starts the app as Android does and reads what Unity was told through UnitySendMessage. */
public final class AppHarness {
    private AppHarness() {
    }

    public static Intent launchIntent() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    public static ActivityController<ARMMNativeActivity> launch(Intent intent) {
        return Robolectric.buildActivity(ARMMNativeActivity.class, intent).setup();
    }

    public static ARMMNativeActivity start() {
        return launch(launchIntent()).get();
    }

    /** Every message to this game object and method, in order. */
    public static List<String> told(String gameObject, String method) {
        String prefix = "UnitySendMessage(" + gameObject + ", " + method + ", ";
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.msg.startsWith(prefix)) {
                messages.add(item.msg.substring(prefix.length(), item.msg.length() - 1));
            }
        }
        return messages;
    }

    /** The last message to this game object and method, or null. */
    public static String last(String gameObject, String method) {
        List<String> messages = told(gameObject, method);
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls a method by name and argument count, as Unity does through JNI, private ones too. */
    public static Object call(Object target, String name, Object... args) throws Exception {
        for (java.lang.reflect.Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Sets a static field, for singletons that outlive a test. */
    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        staticField(type, name).set(null, value);
    }

    public static Object getStatic(Class<?> type, String name) throws Exception {
        return staticField(type, name).get(null);
    }

    private static Field staticField(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
