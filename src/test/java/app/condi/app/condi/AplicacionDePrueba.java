package app.condi.app.condi;

import android.app.Application;

import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Method;

/**
 * The application every test runs in (src/test/resources/robolectric.properties). The app's Volley
 * queue is a singleton that outlives a test in this JVM: what a finished test left in flight is
 * cancelled, so its answers reach no listener (activities, toasts, notifications) of a later test.
 */
public class AplicacionDePrueba extends Application implements TestLifecycleApplication {

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        MySingletonVolley.getInstance(this).getRequestQueue().cancelAll(request -> true);
    }
}
