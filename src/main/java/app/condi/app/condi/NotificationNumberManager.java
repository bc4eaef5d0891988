/*
 * Stores badge counters and message-list flags in one private SharedPreferences file named after
 * this class, with a typed getter and setter for each key. Each setter starts a new editor and
 * writes with apply, which updates memory at once and saves to disk in the background. logoutUser
 * instead clears every key with commit, which writes synchronously. Getters fall back to 0 or
 * false when a key was never set, and every instance created from the same application opens the
 * same file, so a value written through one instance is read through another.
 */
package app.condi.app.condi;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

public class NotificationNumberManager {
    private static final String PREF_NAME = NotificationNumberManager.class.getCanonicalName();

    public static final String KEY_NOTIFICACIONES_NUMERO = "notificaciones_numero";

    public static final String KEY_MENSAJES_NUMERO = "mensajes_numero";
    public static final String KEY_MENSAJES_ULTIMO_CHAT = "mensajes_ultimo_chat";
    public static final String KEY_MENSAJES_AGRUPADOS = "mensajes_agrupados";
    public static final String KEY_MENSAJES_PENDIENTES = "mensajes_pendientes";
    public static final String KEY_MENSAJES_PENDIENTES_GENERAL = "mensajes_pendientes_general";

    // Context
    Context _context;

    // Shared preferences
    SharedPreferences pref;
    /**
     * Reassigned by every setter, so no editor stays open between calls.
     */
    SharedPreferences.Editor editor;

    public NotificationNumberManager(Context context) {
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    // Metodos para número de Notificaciones

    public void setNotificacionesNumero(int numero) {
        editor = pref.edit();

        editor.putInt(KEY_NOTIFICACIONES_NUMERO, numero);

        editor.apply();
    }

    public int getNotificacionesNumero() {
        return pref.getInt(KEY_NOTIFICACIONES_NUMERO, 0);
    }

    // Metodos para número de Mensajes

    public void setMensajesNumero(int numero) {
        editor = pref.edit();

        editor.putInt(KEY_MENSAJES_NUMERO, numero);

        editor.apply();
    }

    public int getMensajesNumero() {
        return pref.getInt(KEY_MENSAJES_NUMERO, 0);
    }

    // Metodos para guardar último chat de mensajes

    public void setMensajesUltimoChat(Chat chat) {
        // The chat is saved as a Gson JSON string, and getMensajesUltimoChat parses it back into a
        // Chat.
        editor = pref.edit();

        Gson gson = new Gson();
        String json = gson.toJson(chat);

        editor.putString(KEY_MENSAJES_ULTIMO_CHAT, json);

        editor.apply();
    }

    public Chat getMensajesUltimoChat() {
        Gson gson = new Gson();
        String json = pref.getString(KEY_MENSAJES_ULTIMO_CHAT, "");
        Chat chat = gson.fromJson(json, Chat.class);

        return chat;
    }

    // Metodos para agrupar mensajes

    public void setMensajesAgrupados(boolean agrupado) {
        editor = pref.edit();

        editor.putBoolean(KEY_MENSAJES_AGRUPADOS, agrupado);

        editor.apply();
    }

    public boolean getMensajesAgrupados() {
        return pref.getBoolean(KEY_MENSAJES_AGRUPADOS, false);
    }

    // Métodos para mensajes pendientes de cada chat

    public void setMensajesPendientes(boolean pendientes) {

        editor = pref.edit();

        editor.putBoolean(KEY_MENSAJES_PENDIENTES, pendientes);

        editor.apply();
    }

    public boolean getMensajesPendientes() {
        return pref.getBoolean(KEY_MENSAJES_PENDIENTES, false);
    }

    // Métodos para mensajes pendientes de la lista de chats

    public void setMensajesPendientesGeneral(boolean pendientes) {

        editor = pref.edit();

        editor.putBoolean(KEY_MENSAJES_PENDIENTES_GENERAL, pendientes);

        editor.apply();
    }

    public boolean getMensajesPendientesGeneral() {
        return pref.getBoolean(KEY_MENSAJES_PENDIENTES_GENERAL, false);
    }

    public void logoutUser() {
        editor = pref.edit();
        editor.clear();
        // Unlike the apply calls above, commit returns only after the clear is written, so the
        // values are gone before logout continues.
        editor.commit();
    }
}
