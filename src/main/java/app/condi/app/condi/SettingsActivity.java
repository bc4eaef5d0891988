/*
 * Builds a fixed list of ten Setting rows, each a string-resource title paired with a tipo string,
 * and shows them in a vertical RecyclerView through SettingAdapter. The up arrow in the toolbar
 * acts as Back. The order of the rows is fixed here, and AjustesTest checks it by position.
 */
package app.condi.app.condi;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Lists the settings; each row opens SettingContenidoActivity for its tipo, and the last one
 * logs out.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.settings_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.settings_titulo);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); //activar el boton home

        // Un Setting por cada tipo que SettingContenidoActivity muestra
        ArrayList<Setting> itemsSetting = new ArrayList<>();
        // Each tipo string must equal a value that SettingContenidoActivity switches on; a
        // misspelled value would open that screen without a matching case.
        itemsSetting.add(new Setting(getString(R.string.settings_nombre), "NOMBRE"));
        itemsSetting.add(new Setting(getString(R.string.settings_nacimiento), "NACIMIENTO"));
        itemsSetting.add(new Setting(getString(R.string.settings_usuario), "USUARIO"));
        itemsSetting.add(new Setting(getString(R.string.settings_email), "EMAIL"));
        itemsSetting.add(new Setting(getString(R.string.settings_descripcion), "DESCRIPCION"));
        itemsSetting.add(new Setting(getString(R.string.settings_contrasena), "CONTRASENA"));
        itemsSetting.add(new Setting(getString(R.string.settings_privacidad), "PRIVACIDAD"));
        itemsSetting.add(new Setting(getString(R.string.settings_universidad), "UNIVERSIDAD"));
        itemsSetting.add(new Setting(getString(R.string.settings_sugerencia), "ENVIAR_SUGERENCIA"));
        // Uses the adapter's constant rather than a literal, so the adapter's logout check matches
        // this row exactly.
        itemsSetting.add(new Setting(getString(R.string.settings_cerrar_sesion), SettingAdapter.TIPO_CERRAR_SESION));

        RecyclerView recycler = findViewById(R.id.settings_recyclerView);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        // The adapter keeps this list as is; no other code here changes it.
        recycler.setAdapter(new SettingAdapter(itemsSetting));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the id the toolbar's up arrow reports once
        // setDisplayHomeAsUpEnabled is on.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed(); //Activa el boton de regreso en el actionbar
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
