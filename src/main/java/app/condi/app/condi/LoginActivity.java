/*
 * Presents a login form and signs the user in against a remote endpoint. On creation it discards
 * stored cookies and installs a fresh cookie manager as the process default, so the request that
 * follows starts without an older session. A submit click checks the fields, disables the button
 * and fetches the Firebase instance-id token; that fetch calls iniciarSesion whether it succeeds
 * or not. A successful reply is saved through SessionManager and InteresesManager and opens either
 * the main screen or the university chooser in a new task. The server-error, parse-error and
 * network-error paths enable the button again; two links open sign-up and password recovery.
 */
package app.condi.app.condi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

	private EditText       et_username,
		et_password;
	/**
	 * Doubles as the in-flight flag: it is disabled while a login is pending, and the click
	 * handler sends a request only while it is enabled.
	 */
	private Button         btn;
	/**
	 * These wrappers show per-field server errors, and each submit clears them first.
	 */
	private TextInputLayout layout_username, layout_password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		//inicializar las cookies, descartando las guardadas
		PersistentCookieStore cookieStore = new PersistentCookieStore(getApplicationContext());
		// Emptying the store before the manager wraps it means cookies from a previous session are
		// never sent with this login.
		cookieStore.removeAll();
		// ACCEPT_ORIGINAL_SERVER keeps only cookies whose domain matches the server that set them,
		// and setDefault makes this manager the handler for java.net connections across the
		// process.
		CookieManager cookieManager = new CookieManager(cookieStore, CookiePolicy.ACCEPT_ORIGINAL_SERVER);
		CookieHandler.setDefault(cookieManager);

		et_username = findViewById(R.id.login_username);
		et_password = findViewById(R.id.login_password);
		btn = findViewById(R.id.login_button);
		layout_username = findViewById(R.id.login_username_layout);
		layout_password = findViewById(R.id.login_password_layout);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final Context context = view.getContext();
				layout_username.setError(null);
				layout_password.setError(null);
				// Only the username is trimmed, so spaces inside a password are kept, and a
				// password made only of spaces passes the empty check.
				final String username = et_username.getText().toString().trim();
				final String password = et_password.getText().toString();
				if (username.isEmpty() || password.isEmpty()){
					Toast.makeText(context, getString(R.string.login_error_et_vacio), Toast.LENGTH_SHORT).show();
				}else if (btn.isEnabled()) {
					// Disabling comes before the token fetch because the fetch completes later; a
					// second tap in that gap fails the isEnabled check and starts no request.
					btn.setEnabled(false);
					FirebaseInstanceId.getInstance().getInstanceId()
						.addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
							@Override
							public void onComplete(@NonNull Task<InstanceIdResult> task) {
								// An empty token is the fallback, so a failed token fetch still
								// lets the login go ahead, just without a push token.
								String token = "";
								if (task.isSuccessful()) {
									token = task.getResult().getToken();
								}
								iniciarSesion(context, username, password, token);
							}
						});
				}
			}
		});
		findViewById(R.id.login_signup).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(view.getContext(), SignupActivity.class);
				startActivity(intent);
			}
		});
		findViewById(R.id.login_recuperar_contrasena).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(view.getContext(), RecuperarContrasenaActivity.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * Sends the credentials and push token as POST form parameters through getParams, then either
	 * stores the session and navigates or shows an error and re-enables the button.
	 */
	private void iniciarSesion(final Context context, final String username, final String password, final String tokenNotificacion) {
		StringRequest iniciarSesionRequest = new StringRequest(Request.Method.POST, "https://api.example/acts/iniciar.php", new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					JSONObject jsonObject = new JSONObject(response);
					// A missing error key makes getBoolean throw, which lands in the catch and
					// re-enables the button.
					if (!jsonObject.getBoolean("error")) {
						JSONObject user = jsonObject.getJSONObject("user");
						String id = user.getString("id_usuario");
						String nombres = user.getString("nombre");
						String apellidos = user.getString("apellido");
						String email = user.getString("email");
						String username = user.getString("username");
						String descripcion = user.getString("descripcion");
						String fotoPerfil = user.getString("foto");
						String nacimiento = user.getString("nacimiento");
						boolean privado = user.getBoolean("privado");
						String sessionTokenName = user.getString("token_name");
						String sessionTokenValue = user.getString("token_value");
						String sessionLoginToken = user.getString("session_token");
						boolean administrador = user.getBoolean("admin");
						// A JSON null is kept as a Java null instead of being read through
						// getString, so SessionManager receives null when no university is set.
						String universidad_id = user.isNull("universidad_id") ? null : user.getString("universidad_id");

						SessionManager sessionManager = new SessionManager(context);
						sessionManager.createLoginSession(id, nombres, apellidos, email, username, descripcion, fotoPerfil, nacimiento, privado, sessionTokenName, sessionTokenValue, sessionLoginToken, administrador, universidad_id);

						//guardar solo los intereses del servidor que existen localmente
						ArrayList<String> interesesList = new ArrayList<>();
						// Keeps only the server interest ids that also exist locally, in local
						// order; for example, server ["3","9"] with local ["1","3"] stores ["3"].
						// The break adds each local id at most once, even if the server repeats
						// it.
						JSONArray interesesArray = user.getJSONArray("intereses");
						InteresesManager interesesManager = new InteresesManager(context);
						ArrayList<String> interesesIdLocal = interesesManager.getIdIntereses();
						for (String interesIdLocal : interesesIdLocal) {
							for (int i = 0; i < interesesArray.length(); i++) {
								if (interesesArray.getString(i).equals(interesIdLocal)){
									interesesList.add(interesesArray.getString(i));
									break;
								}
							}
						}
						sessionManager.actualizarIntereses(interesesList);

						Intent intent;
						// The university check chooses the target, and NEW_TASK with CLEAR_TASK
						// removes the login screen from the back stack, so Back does not return to
						// it.
						if (sessionManager.checkUniversidad()) {
							intent = new Intent(context, PrincipalActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);
						} else {
							intent = new Intent(context, ElegirUniversidadActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);
						}
					} else {
						String textoError;
						// A missing error_tipo throws and falls into the catch below, which enables the
						// button again like the error listener. Known types
						// mark a field: contrasena marks the password field and the rest mark the
						// username field. Unknown types only show a toast.
						switch (jsonObject.getString("error_tipo")) {
							case "ip":
								textoError = getString(R.string.login_error_ip);
								layout_username.setError(textoError);
								break;
							case "contrasena":
								textoError = getString(R.string.login_error_contrasena);
								layout_password.setError(textoError);
								break;
							case "email":
								textoError = getString(R.string.login_error_email);
								layout_username.setError(textoError);
								break;
							case "inactivo":
								textoError = getString(R.string.login_error_inactivo);
								layout_username.setError(textoError);
								break;
							case "activar_cuenta":
								textoError = getString(R.string.login_error_activar_cuenta);
								layout_username.setError(textoError);
								break;
							case "segundos":
								textoError = getString(R.string.login_error_segundos);
								layout_username.setError(textoError);
								break;
							default:
								textoError = getString(R.string.login_error_default);
								Toast.makeText(context, textoError, Toast.LENGTH_SHORT).show();
								break;
						}
						// The button is re-enabled only after a field error or toast has been
						// shown, so the user can retry.
						btn.setEnabled(true);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					btn.setEnabled(true);
					// When the body is not the expected JSON, the raw response text is shown as
					// the toast.
					Toast.makeText(context, response, Toast.LENGTH_SHORT).show();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				btn.setEnabled(true);
				String mensaje;
				// Timeouts and missing connectivity get the connection message; every other
				// VolleyError gets the generic one.
				if (error instanceof TimeoutError || error instanceof NoConnectionError) {
					mensaje = getString(R.string.all_error_internet_connection);
				} else {
					mensaje = getString(R.string.all_error_default);
				}
				Toast.makeText(context, mensaje, Toast.LENGTH_SHORT).show();
			}
		}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<>();
				map.put("get_json", "true");
				// The trimmed text from the username field is sent under the email key.
				map.put("email", username);
				map.put("contra", password);
				map.put("token_notificacion_push", tokenNotificacion);
				return map;
			}
		};

		// A 0 ms initial timeout is set, with Volley's default retry count and backoff multiplier.
		iniciarSesionRequest.setRetryPolicy(new DefaultRetryPolicy(
			0,
			DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
			DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
		));
		// The request goes through the app's shared Volley singleton queue rather than a queue
		// owned by this activity.
		MySingletonVolley.getInstance(context).addToRequestQueue(iniciarSesionRequest);
	}

}
