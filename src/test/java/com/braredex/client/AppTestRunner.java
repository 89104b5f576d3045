package com.braredex.client;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;

/**
 * Robolectric as the app's host: like a device, it creates the content providers the manifest declares (Firebase,
 * ML Kit and WorkManager start through them) before the application's onCreate, and each test runs as a new process
 * (the libraries' process-wide state starts empty; TestApp.endProcess ends it).
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        // Each test is a new process on a device: the libraries' process-wide state starts empty.
        ClassLoader loader = sandbox.getRobolectricClassLoader();
        Class.forName("com.google.firebase.FirebaseApp", true, loader).getMethod("clearInstancesForTest").invoke(null);
        for (String singleton : new String[]{"com.google.mlkit.common.sdkinternal.MlKitContext",
                "androidx.work.impl.WorkManagerImpl", "androidx.startup.AppInitializer"}) {
            Class<?> type = Class.forName(singleton, true, loader);
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        for (String[] cache : new String[][]{{"androidx.core.content.FileProvider", "sCache"},
                {"androidx.core.app.JobIntentService", "sClassWorkEnqueuer"}}) {
            Field field = Class.forName(cache[0], true, loader).getDeclaredField(cache[1]);
            field.setAccessible(true);
            ((Map<?, ?>) field.get(null)).clear();
        }
        Object environment = ((AndroidSandbox) sandbox).getTestEnvironment();
        environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, true);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
        try {
            Class.forName(TestApp.class.getName(), true, bootstrappedMethod.getDeclaringClass().getClassLoader())
                    .getMethod("endProcess").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e.getCause());
        }
        super.afterTest(method, bootstrappedMethod);
    }
}
