// Replacement of the app's server, written for running the app here (not part of the app).
package stubserver;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/*
 * Chats and messages (endpoints.md §8), plus the two endpoints of the chat screen (ChatMensajesActivity).
 * Both are POST forms with session_token and the <token_name>=<token_value> pair; errors are
 * {"error":true,"error_tipo":...}.
 *
 * Chat identification (both endpoints):
 *   tipo_chat = NORMAL         + id_usuario = the other user
 *   tipo_chat = PERFIL_OCULTO  + id_publicacion_chat = the topic; the topic's (hidden) author also sends
 *                                id_usuario = the user who wrote to the topic
 *   tipo_chat = GRUPO_NORMAL   + id_publicacion_chat = the topic of the group
 *   id_chat (optional): when given and the caller is a member, it wins over the above.
 *
 * verMasMensajes.php  params: the chat identification, ultimo ("false" = newest page, else the answer's ultimo).
 *   -> {"error":false,"vermas":bool,"ultimo":"<id of the oldest message given>","id_chat":"<id, or "" while
 *      the chat does not exist yet>","mensajes":[message, ... newest first, 20 a page]}
 *   Marks the chat read for the caller. Errors: usuario (no such user), eliminado (no such topic),
 *   no_integrante (not a member of that chat / group), datos_vacios (no identification).
 *
 * enviarMensaje.php  params: the chat identification, contenido, tipo_mensaje (NORMAL, RESPUESTA_PUBLICACION
 *   with id_publicacion = the post, RESPUESTA_PUBLICACION_CHAT with id_publicacion_chat = the topic;
 *   missing = NORMAL).
 *   -> {"error":false,"mensaje":message,"id_chat":"<id>"}. Makes the chat when it does not exist yet
 *   (NORMAL, or PERFIL_OCULTO started by a non-author), raises the other members' unread counts and pushes
 *   them the socket frame {"type":"mensaje","data":{...}} (see Chats.frame).
 *   Errors: datos_vacios (empty contenido), bloqueado (either user blocked the other), tipo_mensaje,
 *   eliminado (reply target or topic gone), usuario, no_integrante.
 *
 * message = {"id_mensaje","id_chat","tipo_chat","autor_id","autor_nombre","autor_foto" ("" for the hidden
 *   author of a PERFIL_OCULTO chat),"entrante":bool (not written by the caller),"tipo_mensaje","contenido",
 *   "fecha":"<epoch millis>","visto":bool (every other member has read it),"respuesta_id_autor",
 *   "respuesta_foto_autor","respuesta_nombre_autor","respuesta_id_contenido","respuesta_fecha_contenido",
 *   "respuesta_contenido"} (respuesta_* are "" for non-replies). A reply to a post that is later deleted or
 *   archived comes back as RESPUESTA_PUBLICACION_ARCHIVADA. INTEGRANTE_NUEVO / INTEGRANTE_SALIR messages are
 *   written by the member who joined / left.
 */
final class ChatEndpoints {
    private ChatEndpoints() {
    }

    static final int PAGINA_CHATS = 10, PAGINA_MENSAJES = 20;

    static void register() {
        // mis_chats NORMAL: every chat of the caller; PERFIL_OCULTO: chats on the caller's hidden-author topics
        reg("verMasChats", c -> {
            boolean ocultos = c.p("mis_chats").equals("PERFIL_OCULTO");
            List<Chats.Chat> l = new ArrayList<>();
            for (Chats.Chat ch : Chats.CHATS) {
                // the second page holds the chats on the caller's own hidden topics, the first all others
                if (ch.miembros.containsKey(c.user) && !ch.mensajes.isEmpty() && ocultos == (ch.oculto() == c.user)) l.add(ch);
            }
            l.sort((a, b) -> Long.compare(ultimo(b).num(), ultimo(a).num()));
            return Json.pagina(l, ch -> ultimo(ch).id, c.p("ultimo"), PAGINA_CHATS, "chats", ch -> item(ch, c.user));
        });
        reg("borrarMensajePrivado", c -> {
            for (Chats.Chat ch : Chats.CHATS) {
                for (Chats.Mensaje m : ch.mensajes) {
                    if (m.id.equals(c.p("id_mensaje")) && ch.miembros.containsKey(c.user) && m.visible(c.user)) {
                        m.borradoPara.add(c.user);
                        return Json.ok();
                    }
                }
            }
            return Json.err("eliminado");
        });
        reg("verMasMensajes", c -> {
            Object r = resolver(c, false);
            if (r instanceof JsonObject) return (JsonObject) r;
            Chats.Chat ch = (Chats.Chat) r;
            if (ch == null) return Json.obj("error", false, "vermas", false, "ultimo", "false", "id_chat", "", "mensajes", new ArrayList<>());
            ch.leer(c.user);
            List<Chats.Mensaje> l = new ArrayList<>();
            for (int i = ch.mensajes.size() - 1; i >= 0; i--) if (ch.mensajes.get(i).visible(c.user)) l.add(ch.mensajes.get(i));
            JsonObject o = Json.pagina(l, m -> m.id, c.p("ultimo"), PAGINA_MENSAJES, "mensajes", m -> Chats.json(ch, m, c.user));
            o.addProperty("id_chat", ch.id);
            return o;
        });
        reg("enviarMensaje", c -> {
            String contenido = c.p("contenido").trim(), tipo = c.p("tipo_mensaje").isEmpty() ? "NORMAL" : c.p("tipo_mensaje");
            if (contenido.isEmpty()) return Json.err("datos_vacios");
            Db.Publicacion p = null;
            Chats.Tema t = null;
            if (tipo.startsWith("RESPUESTA_PUBLICACION") && !tipo.equals("RESPUESTA_PUBLICACION_CHAT")) {
                for (Db.Publicacion x : Db.PUBLICACIONES) if (x.id.equals(c.p("id_publicacion")) && !x.eliminada) p = x;
                if (p == null) return Json.err("eliminado");
            } else if (tipo.equals("RESPUESTA_PUBLICACION_CHAT")) {
                t = Chats.tema(c.p("id_publicacion_chat"));
                if (t == null) return Json.err("eliminado");
            } else if (!tipo.equals("NORMAL")) {
                return Json.err("tipo_mensaje");
            }
            Object r = resolver(c, true);
            if (r instanceof JsonObject) return (JsonObject) r;
            Chats.Chat ch = (Chats.Chat) r;
            Chats.Mensaje m = Chats.agregar(ch, c.user, tipo, contenido, p, t);
            return Json.obj("error", false, "mensaje", Chats.json(ch, m, c.user), "id_chat", ch.id);
        });
    }

    private static void reg(String name, Endpoint e) {
        StubServer.register(name, true, Db.sync(e));
    }

    /**
     * The chat the params name (see the top comment); null when it does not exist yet and crear is false;
     * made when crear is true; a JsonObject error answer when refused.
     */
    private static Object resolver(Call c, boolean crear) {
        Chats.Chat porId = Chats.chat(c.p("id_chat"));
        if (porId != null && porId.miembros.containsKey(c.user)) return chequear(porId, c.user, crear);
        String tipo = c.p("tipo_chat");
        if (tipo.equals("NORMAL")) {
            Db.User otro = Db.user(c.p("id_usuario"));
            if (otro == null || otro == c.user) return Json.err("usuario");
            Chats.Chat ch = Chats.chatNormal(c.user, otro);
            if (ch != null || !crear) return ch == null ? null : chequear(ch, c.user, crear);
            if (Db.bloqueado(c.user, otro)) return Json.err("bloqueado");
            return Chats.nuevoChat("NORMAL", null, c.user, otro);
        }
        Chats.Tema t = Chats.tema(c.p("id_publicacion_chat"));
        if (tipo.equals("GRUPO_NORMAL")) {
            if (t == null) return Json.err("eliminado");
            if (t.grupo == null || !t.grupo.miembros.containsKey(c.user)) return Json.err("no_integrante");
            return t.grupo;
        }
        if (!tipo.equals("PERFIL_OCULTO")) return Json.err("datos_vacios");
        if (t == null || !t.tipo.equals("PERFIL_OCULTO")) return Json.err("eliminado");
        Db.User conocido = t.autor == c.user ? Db.user(c.p("id_usuario")) : c.user;
        if (conocido == null || conocido == t.autor) return Json.err("usuario");
        Chats.Chat ch = Chats.chatOculto(t, conocido);
        if (ch != null) return chequear(ch, c.user, crear);
        if (!crear || t.autor == c.user) return crear ? Json.err("no_integrante") : null;
        if (Db.bloqueado(c.user, t.autor)) return Json.err("bloqueado");
        return Chats.nuevoChat("PERFIL_OCULTO", t, c.user, t.autor);
    }

    /** Sending in a two-person chat is refused while either blocked the other. */
    private static Object chequear(Chats.Chat ch, Db.User u, boolean enviar) {
        if (enviar && !ch.tipo.equals("GRUPO_NORMAL") && Db.bloqueado(u, ch.otro(u))) return Json.err("bloqueado");
        return ch;
    }

    private static Chats.Mensaje ultimo(Chats.Chat ch) {
        return ch.mensajes.get(ch.mensajes.size() - 1);
    }

    /** An inbox row (BandejaPerfilFragment / BandejaOcultoFragment read these keys). */
    private static JsonObject item(Chats.Chat ch, Db.User v) {
        Db.User otro = ch.tipo.equals("NORMAL") || ch.oculto() == v ? ch.otro(v) : null;
        Chats.Mensaje m = null;
        for (Chats.Mensaje x : ch.mensajes) if (x.visible(v)) m = x;
        boolean oculto = m != null && m.autor == ch.oculto() && v != m.autor;
        return Json.obj("id_chat", ch.id, "tipo_chat", ch.tipo,
                "id_usuario", otro == null ? "" : otro.id, "foto_usuario", otro == null ? "" : otro.foto,
                "nombre_usuario", otro == null ? "" : otro.nombreCompleto(),
                "ultimo_mensaje_autor", m == null || oculto ? "" : m.autor.id,
                "ultimo_mensaje_contenido", m == null ? "" : m.contenido,
                "ultimo_mensaje_fecha", m == null ? "" : fecha(m.fecha), "num_mensajes", ch.noLeidos(v),
                "id_publicacion_chat", ch.tema == null ? "" : ch.tema.id,
                "descripcion_publicacion_chat", ch.tema == null ? "" : ch.tema.descripcion);
    }

    /** As the inbox formats socket dates: HH:mm within a week, dd/M HH:mm within a year, else dd/MM/yyyy HH:mm. */
    static String fecha(long millis) {
        long s = (System.currentTimeMillis() - millis) / 1000;
        String f = s > 31556926 ? "dd/MM/yyyy HH:mm" : s > 604800 ? "dd/M HH:mm" : "HH:mm";
        return new SimpleDateFormat(f).format(new Date(millis));
    }
}
