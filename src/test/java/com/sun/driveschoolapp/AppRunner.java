/*
 * Robolectric's runner with its class-loading configuration wrapped. createClassLoaderConfig
 * copies every setting of the default configuration into AppConfiguration, which only widens
 * shouldAcquire. The settings are read reflectively from private fields of
 * InstrumentationConfiguration, so the names must match the Robolectric in use; a mismatch ends
 * the run with IllegalStateException.
 */
package com.sun.driveschoolapp;

import java.lang.reflect.Field;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner for this app. Robolectric takes every "com.sun." class for the JDK's and never loads
 * it in its Android sandbox, so the app's own package (com.sun.driveschoolapp) is let in here.
 */
public class AppRunner extends RobolectricTestRunner {

    public AppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new AppConfiguration(super.createClassLoaderConfig(method));
    }

    static class AppConfiguration extends InstrumentationConfiguration {

        @SuppressWarnings("unchecked")
        AppConfiguration(InstrumentationConfiguration config) {
            // The nine copied settings are passed in the constructor's order, so everything apart
            // from shouldAcquire behaves like the default configuration.
            super(field(config, "classNameTranslations"), field(config, "interceptedMethods"), field(config, "instrumentedPackages"),
                    field(config, "instrumentedClasses"), field(config, "classesToNotAcquire"), field(config, "packagesToNotAcquire"),
                    field(config, "classesToNotInstrument"), field(config, "packagesToNotInstrument"), field(config, "classesToNotInstrumentRegex"));
        }

        @Override
        public boolean shouldAcquire(String name) {
            // The app's package is accepted before the default rule is consulted; every other name
            // still follows the default answer.
            return name.startsWith("com.sun.driveschoolapp.") || super.shouldAcquire(name);
        }

        @SuppressWarnings("unchecked")
        private static <T> T field(InstrumentationConfiguration config, String name) {
            try {
                // Looked up on InstrumentationConfiguration itself, since the fields are declared
                // there and not on the subclass.
                Field field = InstrumentationConfiguration.class.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(config);
            } catch (ReflectiveOperationException e) {
                // A renamed or missing field stops the run while the configuration is being built,
                // before any test class loads.
                throw new IllegalStateException(e);
            }
        }
    }
}
