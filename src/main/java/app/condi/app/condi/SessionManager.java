/*
 * Keeps the signed-in user's session in one private SharedPreferences file. createLoginSession
 * writes the full set of profile fields, tokens and flags, the actualizar methods overwrite
 * subsets, and getUserDetails and getIntereses read them back. Each write method takes a fresh
 * editor into the shared editor field and ends with apply. Booleans are stored as booleans but
 * read back as SI or NO, a missing university is stored as the text FALSE, and interests are kept
 * as a JSON string. logoutUser clears the whole file, calls the notification manager's logout and
 * sends the user to LoginActivity in a new task.
 */
package app.condi.app.condi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

public class SessionManager {
    // Shared Preferences
    private SharedPreferences pref;

    // Editor for Shared preferences
    private SharedPreferences.Editor editor;

    // Context
    private Context _context;

    // Nombre del archivo de shared pref
    private static final String PREF_NAME = SessionManager.class.getCanonicalName();

    // Keys (variables para almacenar en shared preferences)
    // Booleana que indica si se inicio.
    private static final String IS_LOGIN = "IsLoggedIn";

    /**
     * Keys are public so callers can read entries of the map from getUserDetails by the same
     * names.
     */
    public static final String KEY_ID_USUARIO = "id_usuario";
    public static final String KEY_NOMBRE = "nombre";
    public static final String KEY_APELLIDO = "apellido";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_USERNAME = "username";
    public static final String KEY_DESCRIPCION = "descripcion";
    public static final String KEY_FOTO = "foto";
    public static final String KEY_NACIMIENTO = "nacimiento";
    public static final String KEY_PRIVACIDAD = "privacidad";

    /**
     * Holds nombre and apellido joined by a space, rewritten by every method that changes either
     * part.
     */
    public static final String KEY_NAME = "name";
    public static final String KEY_TOKEN_NAME = "token_name";
    public static final String KEY_TOKEN_VALUE = "token_value";
    public static final String KEY_SESSION_TOKEN = "session_token";

    public static final String KEY_ADMIN = "admin";

    /**
     * Holds the university, or the text FALSE when none was given; checkUniversidad reads this
     * sentinel.
     */
    public static final String KEY_UNIVERSIDAD = "universidad";

    /**
     * Holds the interest list as a Gson JSON array string.
     */
    public static final String KEY_INTERESES = "intereses";

    // Constructor
    public SessionManager(Context context){
        this._context = context;
        // The file name is the class's canonical name, app.condi.app.condi.SessionManager, so
        // every instance in the app reads and writes the same private file.
        pref = _context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Crea una sesión de login
     * */
    public void createLoginSession(String id_usuario, String nombre, String apellido, String email, String username,
                                   String descripcion, String foto, String nacimiento, boolean privacidad,
                                   String token_name, String token_value, String session_token, boolean admin, String universidad){
        // Storing login value as TRUE
        editor = pref.edit();

        // Only logoutUser removes this flag, through clear; nothing sets it back to false.
        editor.putBoolean(IS_LOGIN, true);

        // Storing name in pref
        String name = nombre + " " + apellido;
        editor.putString(KEY_NAME, name);

        editor.putString(KEY_ID_USUARIO, id_usuario);
        editor.putString(KEY_NOMBRE, nombre);
        editor.putString(KEY_APELLIDO, apellido);

        editor.putString(KEY_EMAIL, email);
        editor.putString(KEY_USERNAME, username);
        editor.putString(KEY_DESCRIPCION, descripcion);
        editor.putString(KEY_FOTO, foto);
        editor.putString(KEY_NACIMIENTO, nacimiento);
        editor.putBoolean(KEY_PRIVACIDAD, privacidad);

        // Storing tokens
        editor.putString(KEY_TOKEN_NAME, token_name);
        editor.putString(KEY_TOKEN_VALUE, token_value);
        editor.putString(KEY_SESSION_TOKEN, session_token);

        editor.putBoolean(KEY_ADMIN, admin);

        // A null universidad is stored as the sentinel FALSE, so checkUniversidad returns false; a
        // later non-null value overwrites it.
        if(universidad == null) {
            editor.putString(KEY_UNIVERSIDAD, "FALSE");
        } else {
            editor.putString(KEY_UNIVERSIDAD, universidad);
        }

        // apply updates the in-memory values at once and writes the file in the background, so a
        // following isLoggedIn or getUserDetails already sees the session; KEY_INTERESES is left
        // as it was.
        editor.apply();
    }

    /**
     * Rewrites the editable profile fields and the joined name; id, email, username, tokens, admin
     * flag and university stay as stored.
     */
    public void actualizarDatos(String nombre, String apellido, String descripcion, String foto, String nacimiento, boolean privacidad) {

        editor = pref.edit();

        // Storing name in pref
        String name = nombre + " " + apellido;
        editor.putString(KEY_NAME, name);

        editor.putString(KEY_NOMBRE, nombre);
        editor.putString(KEY_APELLIDO, apellido);

        editor.putString(KEY_DESCRIPCION, descripcion);
        editor.putString(KEY_FOTO, foto);
        editor.putString(KEY_NACIMIENTO, nacimiento);
        editor.putBoolean(KEY_PRIVACIDAD, privacidad);

        editor.apply();

    }

    /**
     * Same as actualizarDatos, but also replaces email and username.
     */
    public void actualizarDatosCompleto(String nombre, String apellido, String email, String username,
                                        String descripcion, String foto, String nacimiento, boolean privacidad) {

        editor = pref.edit();

        // Storing name in pref
        String name = nombre + " " + apellido;
        editor.putString(KEY_NAME, name);

        editor.putString(KEY_NOMBRE, nombre);
        editor.putString(KEY_APELLIDO, apellido);

        editor.putString(KEY_EMAIL,email);
        editor.putString(KEY_USERNAME,username);
        editor.putString(KEY_DESCRIPCION, descripcion);
        editor.putString(KEY_FOTO, foto);
        editor.putString(KEY_NACIMIENTO, nacimiento);
        editor.putBoolean(KEY_PRIVACIDAD, privacidad);

        editor.apply();

    }


    /**
     * Guarda los intereses como JSON
     * */
    public void actualizarIntereses(ArrayList<String> intereses) {
        editor = pref.edit();

        // Gson writes the list as a JSON array, for example ["a","b"]; a null list is written as
        // JSON null, which getIntereses then returns as null.
        String json = new Gson().toJson(intereses);

        editor.putString(KEY_INTERESES, json);

        editor.apply();
    }

    public ArrayList<String> getIntereses() {
        String json = pref.getString(KEY_INTERESES, null);
        ArrayList<String> intereses;

        if(json != null) {
            // The TypeToken keeps the element type that erasure would drop, so Gson builds an
            // ArrayList of String.
            Type interesesType = new TypeToken<ArrayList<String>>() { }.getType();
            intereses = new Gson().fromJson(json, interesesType);
        } else {
            // Nothing saved yet, including after logoutUser cleared the file, gives an empty list
            // rather than null.
            intereses = new ArrayList<>();

        }

        return intereses;

    }

    /**
     * Obtener información de usuario almacenada
     * */
    public HashMap<String, String> getUserDetails(){
        // Every key is put in the map, with null for strings never stored, so callers must check
        // values rather than keys; universidad comes back unchanged as FALSE, a university, or
        // null if never saved.
        HashMap<String, String> user = new HashMap<>();

        // Nombre de usuario
        user.put(KEY_NAME, pref.getString(KEY_NAME, null));

        user.put(KEY_ID_USUARIO, pref.getString(KEY_ID_USUARIO, null));

        user.put(KEY_NOMBRE, pref.getString(KEY_NOMBRE, null));
        user.put(KEY_APELLIDO, pref.getString(KEY_APELLIDO, null));

        user.put(KEY_EMAIL, pref.getString(KEY_EMAIL, null));

        user.put(KEY_USERNAME, pref.getString(KEY_USERNAME, null));

        user.put(KEY_DESCRIPCION, pref.getString(KEY_DESCRIPCION, null));
        user.put(KEY_FOTO, pref.getString(KEY_FOTO, null));
        user.put(KEY_NACIMIENTO, pref.getString(KEY_NACIMIENTO, null));

        // Booleans are returned as the strings SI or NO; a missing flag reads as false and so as
        // NO.
        if(pref.getBoolean(KEY_PRIVACIDAD, false)){
            user.put(KEY_PRIVACIDAD, "SI");
        } else {
            user.put(KEY_PRIVACIDAD, "NO");
        }

        // Tokens
        user.put(KEY_TOKEN_NAME, pref.getString(KEY_TOKEN_NAME, null));
        user.put(KEY_TOKEN_VALUE, pref.getString(KEY_TOKEN_VALUE, null));
        user.put(KEY_SESSION_TOKEN, pref.getString(KEY_SESSION_TOKEN, null));

        if(pref.getBoolean(KEY_ADMIN,false)){
            user.put(KEY_ADMIN,"SI");
        } else {
            user.put(KEY_ADMIN, "NO");
        }

        // Universidad
        user.put(KEY_UNIVERSIDAD, pref.getString(KEY_UNIVERSIDAD, null));

        // return user
        return user;
    }
    /**
     * Borra la información del shared pref y retoma a la pantalla de login.
     * */
    public void logoutUser(){
        editor = pref.edit();
        // clear removes every key in this file, including the login flag and the interests, before
        // apply writes it.
        editor.clear();
        editor.apply();

        NotificationNumberManager notificationNumberManager = new NotificationNumberManager(_context);
        notificationNumberManager.logoutUser();

        // Luego de eso el usuario es redirigido a la pantalla de login.
        Intent intent = new Intent(_context, LoginActivity.class);
        // CLEAR_TASK together with NEW_TASK finishes the activities of the existing task and
        // starts LoginActivity as its new root; NEW_TASK also lets a non-activity context start
        // it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        _context.startActivity(intent);
    }

    /**
     * Comprueba el login status...
     * */
    public boolean isLoggedIn(){
        // False when the flag was never written or was cleared by logoutUser.
        return pref.getBoolean(IS_LOGIN, false);
    }

    public void actualizarUniversidad(String universidad, String descripcion) {
        editor = pref.edit();

        // Solo se actualiza la descripcion si se recibe una
        if(descripcion != null) {
            editor.putString(KEY_DESCRIPCION, descripcion);
        }

        // Same sentinel rule as createLoginSession: null becomes FALSE.
        if(universidad == null) {
            editor.putString(KEY_UNIVERSIDAD, "FALSE");
        } else {
            editor.putString(KEY_UNIVERSIDAD, universidad);
        }

        editor.apply();
    }

    public boolean checkUniversidad() {
        String universidad = pref.getString(KEY_UNIVERSIDAD, null);

        // True unless the stored value is exactly FALSE: for example FALSE gives false, a
        // university name gives true, and a missing key, read as null, also gives true.
        return universidad == null || !universidad.equals("FALSE");

    }

}
