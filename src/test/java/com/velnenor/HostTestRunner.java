package com.velnenor;

import com.velnenor.home.resourceprovider.BadgeProvider;
import com.velnenor.home.resourceprovider.BadgeProviderContract;
import com.velnenor.sleeprec.TestUtil;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.shadows.ShadowContentResolver;

import java.lang.reflect.Method;

/**
 * Robolectric as the device the app is installed on: before the app starts, its process-wide
 * singletons from an earlier test are cleared, and the launcher's badge provider is installed.
 */
public class HostTestRunner extends RobolectricTestRunner {

    public HostTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod)
            throws Throwable {
        sandbox.bootstrappedClass(Device.class).getMethod("prepare").invoke(null);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    public static class Device {

        public static void prepare() {
            TestUtil.resetSingletons();
            ShadowContentResolver.registerProviderInternal(BadgeProviderContract.AUTHORITY,
                    new BadgeProvider());
        }
    }
}
