package app.condi.app.condi;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

//Se verifica si hay o no una sesion iniciada.
//Si hay una sesion iniciada, se abre el PrincipalActivity
//(o el ElegirUniversidadActivity si aun no se eligio universidad)
//De lo contrario, se abre el LoginActivity donde el usuario puede iniciar sesion

public class MainActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		SessionManager sessionManager = new SessionManager(this);
		// Only decides where to go. This activity never shows anything of its own.
		if (sessionManager.isLoggedIn()) {
			Intent intent;
			if (sessionManager.checkUniversidad()) {
				intent = new Intent(this, PrincipalActivity.class);
				// CLEAR_TASK with NEW_TASK removes this router from the back stack, so Back does
				// not land on it.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
			} else {
				intent = new Intent(this, ElegirUniversidadActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
			}
		} else {
			Intent intent = new Intent(this, LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
		}
	}

}
