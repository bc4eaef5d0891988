/*
 * Checks that FacultadesManager, built from the application context, returns the app's string
 * resources as the name of faculty "2" and of each of its careers.
 */
package app.condi.app.condi;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** The faculty catalogue reads its names from the strings. */
@RunWith(RobolectricTestRunner.class)
public class FacultadesManagerTest {

    @Test
    public void nombresDeFacultadYCarrerasVienenDeLosStrings() {
        Context context = RuntimeEnvironment.getApplication();
        FacultadesManager manager = new FacultadesManager(context);
        assertEquals(context.getString(R.string.facultades_unc_derecho), manager.getNombreFacultad("2"));
        String[] carreras = manager.getIdCarreras("2");
        String[] nombres = new String[carreras.length];
        // Each id from getIdCarreras is turned into its name, and the array must match the three
        // strings in this exact order.
        for (int i = 0; i < carreras.length; i++) nombres[i] = manager.getNombreCarrera(carreras[i]);
        assertArrayEquals(new String[]{context.getString(R.string.facultades_derecho_abogacia),
                context.getString(R.string.facultades_derecho_notariado),
                context.getString(R.string.facultades_derecho_profesorado)}, nombres);
    }
}
