package host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.condi.app.condi.MainActivity;
import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for Android's launcher, written for running the app here (the README's start command):
 * with the replacement server up, it starts the app's launcher activity as a launcher would, follows
 * the screen it opens, and prints that activity and the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Lanzador {

    @Test
    public void lanzar() throws Exception {
        StubServer.start();
        // Android starts the manifest's content providers with the process; Robolectric leaves that to its host.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "app.condi.app.condi.firebaseinitprovider");
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        Intent siguiente = shadowOf(main).getNextStartedActivity();
        Class<? extends Activity> clase = Class.forName(siguiente.getComponent().getClassName()).asSubclass(Activity.class);
        Activity pantalla = Robolectric.buildActivity(clase, siguiente).setup().get();
        StringBuilder textos = new StringBuilder();
        listarTextos(pantalla.getWindow().getDecorView(), textos);
        System.out.println("App started: " + launcher.getComponent().getShortClassName()
                + " -> " + clase.getSimpleName() + textos);
    }

    private static void listarTextos(View view, StringBuilder textos) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            CharSequence texto = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
            if (texto != null && texto.length() > 0) textos.append("\n  [").append(texto).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) listarTextos(((ViewGroup) view).getChildAt(i), textos);
        }
    }
}
