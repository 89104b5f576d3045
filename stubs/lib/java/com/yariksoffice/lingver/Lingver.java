// Stands for the Lingver library (com.yariksoffice:lingver), which no registry serves: it keeps the
// app language chosen in the app, stores it in SharedPreferences and applies it to the default
// Locale and to the Configuration of the application and of every activity.
package com.yariksoffice.lingver;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import java.util.Locale;

public class Lingver {
    private static final String PREFERENCES_NAME = "lingver_preferences";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_FOLLOW_SYSTEM = "follow_system_locale";

    private static Lingver instance;

    private final SharedPreferences preferences;
    private Locale systemLocale;

    private Lingver(SharedPreferences preferences, Locale systemLocale) {
        this.preferences = preferences;
        this.systemLocale = systemLocale;
    }

    /**
     * Reads the stored choice (following the system locale when nothing is stored), applies it to
     * the application and keeps it applied to every activity and after configuration changes.
     * A later call (a new Application in the same process, as in tests) replaces the instance.
     */
    public static synchronized Lingver init(Application application) {
        Lingver lingver = new Lingver(
                application.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE),
                firstLocale(Resources.getSystem().getConfiguration()));
        instance = lingver;
        lingver.applyLocale(application);

        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                lingver.applyLocale(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        application.registerComponentCallbacks(new ComponentCallbacks() {
            @Override
            public void onConfigurationChanged(Configuration newConfig) {
                // A system language change is remembered, then the chosen locale is put back.
                lingver.systemLocale = firstLocale(newConfig);
                lingver.applyLocale(application);
            }

            @Override
            public void onLowMemory() {
            }
        });
        return lingver;
    }

    public static synchronized Lingver getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Lingver should be initialized first");
        }
        return instance;
    }

    /** Pins the app to the given locale, stores the choice and applies it. */
    public void setLocale(Context context, Locale locale) {
        preferences.edit()
                .putString(KEY_LANGUAGE, locale.toLanguageTag())
                .putBoolean(KEY_FOLLOW_SYSTEM, false)
                .apply();
        applyLocale(context);
    }

    /** Drops the pinned locale: the app follows the system locale again. */
    public void setFollowSystemLocale(Context context) {
        preferences.edit()
                .remove(KEY_LANGUAGE)
                .putBoolean(KEY_FOLLOW_SYSTEM, true)
                .apply();
        applyLocale(context);
    }

    private Locale currentLocale() {
        String tag = preferences.getString(KEY_LANGUAGE, null);
        if (preferences.getBoolean(KEY_FOLLOW_SYSTEM, true) || tag == null) {
            return systemLocale;
        }
        return Locale.forLanguageTag(tag);
    }

    private void applyLocale(Context context) {
        Locale locale = currentLocale();
        Locale.setDefault(locale);
        updateResources(context.getResources(), locale);
        Context appContext = context.getApplicationContext();
        if (appContext != null && appContext != context) {
            updateResources(appContext.getResources(), locale);
        }
    }

    @SuppressWarnings("deprecation")
    private static void updateResources(Resources resources, Locale locale) {
        Configuration current = resources.getConfiguration();
        if (locale.equals(firstLocale(current))) {
            return;
        }
        Configuration config = new Configuration(current);
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    private static Locale firstLocale(Configuration configuration) {
        if (configuration.getLocales().isEmpty()) {
            return Locale.getDefault();
        }
        return configuration.getLocales().get(0);
    }
}
