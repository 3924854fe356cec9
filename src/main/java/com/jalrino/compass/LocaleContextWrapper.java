package com.jalrino.compass;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

/**
 * Wrapper to apply a locale to a context
 */

public class LocaleContextWrapper extends ContextWrapper {

    /**
     * Read once when the class loads.
     */
    static int sdkVersion = Build.VERSION.SDK_INT;

    /**
     * Contructor with the android system context
     *
     * @param base system context
     */
    public LocaleContextWrapper(Context base) {
        super(base);
    }

    /**
     * Apply the given locale to the context
     *
     * @param baseContext context to wrap
     * @param locale locale to apply
     * @return Context
     */
    public static LocaleContextWrapper wrapWithLocale(Context baseContext, Locale locale) {
        Resources resources = baseContext.getResources();
        Configuration configuration = resources.getConfiguration();

        if (LocaleContextWrapper.sdkVersion >= 24) {
            configuration.setLocale(locale);
            LocaleList localeList = new LocaleList(locale);
            // On 24 and above this also changes the process-wide default locale list, not just
            // this context.
            LocaleList.setDefault(localeList);
            configuration.setLocales(localeList);
            baseContext = baseContext.createConfigurationContext(configuration);
        } else if (LocaleContextWrapper.sdkVersion < 17) {
            // Below 17 createConfigurationContext is unavailable. The shared resources are updated
            // in place and the original context is kept.
            configuration.locale = locale;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        } else {
            configuration.setLocale(locale);
            baseContext = baseContext.createConfigurationContext(configuration);
        }

        return new LocaleContextWrapper(baseContext);
    }
}
