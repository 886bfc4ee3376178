/*
 * Checks that MyWebView reports the context it was given at the default SDK, but a different
 * context when Build.VERSION.SDK_INT reads 22.
 */
package wwb.xuanqu.yinjie.views;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MyWebViewTest {
    @Test
    public void onlyApi21And22GetAFreshConfigurationContext() {
        Context context = RuntimeEnvironment.getApplication();
        assertSame(context, new MyWebView(context).getContext());

        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is overwritten by reflection to pose as API 22; the finally block restores it so
        // later tests in the process see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            assertNotSame(context, new MyWebView(context).getContext());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
