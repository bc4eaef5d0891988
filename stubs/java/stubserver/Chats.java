// Replacement of the app's server, written for running the app here (not part of the app).
package stubserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * State of topics (publicaciones chat), group joins, chats and messages. Guarded by the Db.class lock,
 * like Db (the endpoints run inside Db.sync).
 */
public final class Chats {
    private Chats() {
    }

    /** A topic is listed and joinable for this long after it is made (the app's alarms stop at 22 h). */
    public static final long DURACION_TEMA_MS = 24L * 60 * 60 * 1000;
    /** Most members of a group chat, the administrator included; more answers error_tipo "grupo_lleno". */
    public static int maxGrupo = 12;

    public static final class Tema {
        public String id, tipo /* NORMAL | PERFIL_OCULTO | GRUPO_NORMAL */, descripcion, interes;
        public Db.User autor;
        public long creado = System.currentTimeMillis();
        public boolean oculto /* by an admin */, eliminado;
        /** The GRUPO_NORMAL chat, made at the first match. */
        public Chat grupo;
        /** Group joins, per user (never the author). */
        public final Map<Db.User, Ingreso> ingresos = new LinkedHashMap<>();

        public boolean activo() {
            return !oculto && !eliminado && System.currentTimeMillis() - creado < DURACION_TEMA_MS;
        }

        public Ingreso ingreso(Db.User u) {
            return ingresos.computeIfAbsent(u, k -> new Ingreso());
        }

        /** NO_ENVIADO | ENVIADO | MATCH_CREADO for one side of u's join (the author's side or u's own). */
        public String estado(Db.User u, boolean ladoAutor) {
            Ingreso i = ingresos.get(u);
            if (i == null) return "NO_ENVIADO";
            if (i.match) return "MATCH_CREADO";
            return (ladoAutor ? i.porAutor : i.porUsuario) ? "ENVIADO" : "NO_ENVIADO";
        }
    }

    /** One user's join to a group topic: who sent it (the author's invite, the user's request) and the match. */
    public static final class Ingreso {
        public boolean porAutor, porUsuario, match;
    }

    public static final class Chat {
        public String id, tipo /* NORMAL | PERFIL_OCULTO | GRUPO_NORMAL */;
        /** PERFIL_OCULTO and GRUPO_NORMAL: the topic. */
        public Tema tema;
        public final Map<Db.User, Miembro> miembros = new LinkedHashMap<>();
        /** Oldest first. */
        public final List<Mensaje> mensajes = new ArrayList<>();

        /** PERFIL_OCULTO: the topic's author, whose name is hidden from the other member. */
        public Db.User oculto() {
            return "PERFIL_OCULTO".equals(tipo) ? tema.autor : null;
        }

        public Db.User otro(Db.User u) {
            for (Db.User m : miembros.keySet()) if (m != u) return m;
            return null;
        }

        /** Messages u has not read (deleted ones and u's own do not count). */
        public int noLeidos(Db.User u) {
            Miembro mi = miembros.get(u);
            int n = 0;
            if (mi != null) for (Mensaje m : mensajes) if (m.num() > mi.leido && m.autor != u && m.visible(u)) n++;
            return n;
        }

        public void leer(Db.User u) {
            Miembro mi = miembros.get(u);
            if (mi != null && !mensajes.isEmpty()) mi.leido = mensajes.get(mensajes.size() - 1).num();
        }
    }

    public static final class Miembro {
        public String rol /* ADMINISTRADOR | INTEGRANTE (groups) | "" */;
        /** Id of the last message read. */
        public long leido;

        Miembro(String rol) {
            this.rol = rol;
        }
    }

    public static final class Mensaje {
        public String id, tipo, contenido;
        public Db.User autor;
        public long fecha = System.currentTimeMillis();
        /** Reply target: a post (RESPUESTA_PUBLICACION*) or a topic (RESPUESTA_PUBLICACION_CHAT). */
        public Db.Publicacion publicacion;
        public Tema temaRespuesta;
        /** Users who deleted it for themselves (borrarMensajePrivado). */
        public final Set<Db.User> borradoPara = new HashSet<>();

        long num() {
            return Long.parseLong(id);
        }

        boolean visible(Db.User u) {
            return !borradoPara.contains(u);
        }
    }

    /** Topics, oldest first. */
    public static final List<Tema> TEMAS = new ArrayList<>();
    public static final List<Chat> CHATS = new ArrayList<>();
    /** Per user: the newest topic id already reported by consultarTemasNuevos. */
    public static final Map<Db.User, Long> TEMAS_VISTOS = new HashMap<>();

    public static void reset() {
        synchronized (Db.class) {
            TEMAS.clear();
            CHATS.clear();
            TEMAS_VISTOS.clear();
        }
        ChatSocket.cerrarTodas();
    }

    /** The user has unread messages in some chat (verNumeroPendientes). */
    public static boolean mensajesPendientes(Db.User u) {
        synchronized (Db.class) {
            for (Chat c : CHATS) if (c.noLeidos(u) > 0) return true;
            return false;
        }
    }

    /** A topic that is not deleted, or null. */
    public static Tema tema(String id) {
        for (Tema t : TEMAS) if (t.id.equals(id) && !t.eliminado) return t;
        return null;
    }

    public static Chat chat(String id) {
        for (Chat c : CHATS) if (c.id.equals(id)) return c;
        return null;
    }

    /** The NORMAL chat between a and b, or null. */
    public static Chat chatNormal(Db.User a, Db.User b) {
        for (Chat c : CHATS) {
            if (c.tipo.equals("NORMAL") && c.miembros.containsKey(a) && c.miembros.containsKey(b)) return c;
        }
        return null;
    }

    /** The PERFIL_OCULTO chat of topic t with the user who wrote to its hidden author, or null. */
    public static Chat chatOculto(Tema t, Db.User conocido) {
        for (Chat c : CHATS) if (c.tipo.equals("PERFIL_OCULTO") && c.tema == t && c.miembros.containsKey(conocido)) return c;
        return null;
    }

    public static Chat nuevoChat(String tipo, Tema tema, Db.User... miembros) {
        Chat c = new Chat();
        c.id = Db.nextId();
        c.tipo = tipo;
        c.tema = tema;
        for (Db.User u : miembros) c.miembros.put(u, new Miembro(""));
        CHATS.add(c);
        return c;
    }

    public static void agregarMiembro(Chat c, Db.User u, String rol) {
        c.miembros.put(u, new Miembro(rol));
    }

    /**
     * Stores a message (the author has read it), and sends every other member's sockets the frame
     * {"type":"mensaje","data":{...}} (see frame).
     */
    public static Mensaje agregar(Chat c, Db.User autor, String tipo, String contenido, Db.Publicacion p, Tema t) {
        Mensaje m = new Mensaje();
        m.id = Db.nextId();
        m.autor = autor;
        m.tipo = tipo;
        m.contenido = contenido;
        m.publicacion = p;
        m.temaRespuesta = t;
        c.mensajes.add(m);
        c.leer(autor);
        for (Db.User r : c.miembros.keySet()) if (r != autor) ChatSocket.enviar(r, frame(c, m, r));
        return m;
    }

    /** Whether viewer must not learn m's author (the hidden author of a PERFIL_OCULTO chat). */
    private static boolean autorOculto(Chat c, Mensaje m, Db.User viewer) {
        return m.autor == c.oculto() && viewer != m.autor;
    }

    /**
     * A message as viewer sees it; the keys are Mensaje.java's fields, fecha in epoch milliseconds,
     * plus id_chat and visto (every other member has read it).
     */
    public static JsonObject json(Chat c, Mensaje m, Db.User viewer) {
        boolean oculto = autorOculto(c, m, viewer);
        boolean visto = true;
        for (Map.Entry<Db.User, Miembro> e : c.miembros.entrySet()) {
            if (e.getKey() != m.autor && e.getValue().leido < m.num()) visto = false;
        }
        String tipo = m.tipo;
        String rAutor = "", rFoto = "", rNombre = "", rId = "", rFecha = "", rContenido = "";
        if (m.publicacion != null) {
            Db.Publicacion p = m.publicacion;
            if (p.eliminada || PublicacionesEndpoints.archivada(p)) tipo = "RESPUESTA_PUBLICACION_ARCHIVADA";
            rAutor = p.autor.id;
            rFoto = p.autor.foto;
            rNombre = p.autor.nombreCompleto();
            rId = p.id;
            rFecha = Json.relativa(p.fecha);
            rContenido = p.contenido;
        } else if (m.temaRespuesta != null) {
            Tema t = m.temaRespuesta;
            boolean tOculto = t.tipo.equals("PERFIL_OCULTO") && viewer != t.autor;
            rAutor = tOculto ? "" : t.autor.id;
            rFoto = tOculto ? Db.FOTO_DEFAULT : t.autor.foto;
            rNombre = tOculto ? "" : t.autor.nombreCompleto();
            rId = t.id;
            rFecha = Json.relativa(t.creado);
            rContenido = t.descripcion;
        }
        return Json.obj("id_mensaje", m.id, "id_chat", c.id, "tipo_chat", c.tipo,
                "autor_id", oculto ? "" : m.autor.id, "autor_nombre", oculto ? "" : m.autor.nombreCompleto(),
                "autor_foto", oculto ? "" : m.autor.foto, "entrante", m.autor != viewer, "tipo_mensaje", tipo,
                "contenido", m.contenido, "fecha", Long.toString(m.fecha), "visto", visto,
                "respuesta_id_autor", rAutor, "respuesta_foto_autor", rFoto, "respuesta_nombre_autor", rNombre,
                "respuesta_id_contenido", rId, "respuesta_fecha_contenido", rFecha, "respuesta_contenido", rContenido);
    }

    /** The socket frame the inbox reads (BandejaPerfilFragment.chatMensajeNuevo), for recipient r. */
    public static JsonObject frame(Chat c, Mensaje m, Db.User r) {
        boolean oculto = autorOculto(c, m, r);
        JsonObject data = Json.obj("tipo_chat", c.tipo, "id_chat", c.id, "id_mensaje", m.id, "tipo_mensaje", m.tipo,
                "id_usuario_autor", oculto ? "" : m.autor.id, "id_usuario_receptor", r.id,
                "foto_usuario_autor", oculto ? "" : m.autor.foto,
                "nombre_usuario_autor", oculto ? "" : m.autor.nombreCompleto(),
                "contenido", m.contenido, "fecha", Long.toString(m.fecha),
                "id_publicacion_chat", c.tema == null ? "" : c.tema.id,
                "descripcion_publicacion_chat", c.tema == null ? "" : c.tema.descripcion,
                "mensaje", json(c, m, r));
        return Json.obj("type", "mensaje", "data", data);
    }
}
