// Replacement of the app's server, written for running the app here (not part of the app).
package stubserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Topics ("publicaciones chat") and group joins (endpoints.md §7) and the alarm checks (§9).
 * Feed = active topics (not deleted, not hidden by an admin, younger than Chats.DURACION_TEMA_MS) of the
 * viewer's interests plus the viewer's own, newest first, none across a block.
 */
final class TemasEndpoints {
    private TemasEndpoints() {
    }

    static final int PAGINA = 10;

    static void register() {
        reg("verTemasExplorar", c -> {
            List<Chats.Tema> l = new ArrayList<>();
            for (int i = Chats.TEMAS.size() - 1; i >= 0; i--) {
                Chats.Tema t = Chats.TEMAS.get(i);
                if (t.activo() && (t.autor == c.user || c.user.intereses.contains(t.interes) && !Db.bloqueado(t.autor, c.user))) l.add(t);
            }
            return Json.pagina(l, t -> t.id, c.p("ultimo"), PAGINA, "publicaciones_chats", t -> json(t, c.user));
        });
        reg("publicarChatFeed", c -> {
            String tipo = c.p("tipo_chat"), descripcion = c.p("descripcion_chat").trim();
            if (descripcion.isEmpty()) return Json.err("datos_vacios");
            if (!tipo.matches("NORMAL|PERFIL_OCULTO|GRUPO_NORMAL")) return Json.err("tipo_chat");
            if (!c.p("interes").matches("[1-9]|1[0-5]")) return Json.err("interes");
            Chats.Tema t = new Chats.Tema();
            t.id = Db.nextId();
            t.tipo = tipo;
            t.descripcion = descripcion;
            t.interes = c.p("interes");
            t.autor = c.user;
            Chats.TEMAS.add(t);
            return Json.obj("error", false, "publicacion_chat", json(t, c.user));
        });
        reg("verPublicacionChat", c -> {
            Chats.Tema t = Chats.tema(c.p("id_publicacion_chat"));
            if (t == null || t.oculto && t.autor != c.user && !c.user.admin) return Json.err("eliminado");
            return Json.obj("error", false, "publicacion_chat", json(t, c.user));
        });
        reg("eliminarPublicacionChat", c -> {
            Chats.Tema t = Chats.tema(c.p("id_publicacion_chat"));
            if (t == null) return Json.err("eliminado");
            if (t.autor != c.user) return Json.err("permiso");
            t.eliminado = true;
            return Json.ok();
        });
        reg("ocultarChatFeed", c -> {
            Chats.Tema t = Chats.tema(c.p("id_publicacion_chat"));
            if (t == null) return Json.err("eliminado");
            if (!c.user.admin) return Json.err("permiso");
            t.oculto = true;
            return Json.ok();
        });
        reg("enviarMatchGrupo", TemasEndpoints::enviarMatchGrupo);
        reg("verSugerenciasGrupoIngresantes", c -> {
            Chats.Tema t = Chats.tema(c.p("publicacion_chat_id"));
            if (t == null) return Json.err("eliminado");
            if (t.autor != c.user) return Json.err("permiso");
            // users who asked to join first, then those sharing the topic's interest
            List<Db.User> l = new ArrayList<>();
            for (Db.User u : Db.users()) if (t.ingresos.containsKey(u) && t.ingresos.get(u).porUsuario) l.add(u);
            for (Db.User u : Db.users()) if (!l.contains(u) && (t.ingresos.containsKey(u) || u.intereses.contains(t.interes))) l.add(u);
            l.removeIf(u -> u == t.autor || Db.bloqueado(u, t.autor));
            // the cursor counts down the list positions, as Json.pagina wants ids sorted newest first
            int n = l.size();
            List<Integer> pos = IntStream.range(0, n).boxed().collect(Collectors.toList());
            return Json.pagina(pos, i -> Integer.toString(n - i), c.p("ultimo"), 20, "usuarios", i -> {
                Db.User u = l.get(i);
                return Json.obj("id_usuario", u.id, "nombre_usuario", u.nombreCompleto(), "foto_usuario", u.foto,
                        "username", u.username, "ingreso_estado", t.estado(u, true));
            });
        });
        reg("verInformacionPublicacionChat", c -> {
            Chats.Tema t = Chats.tema(c.p("id_publicacion"));
            if (t == null) return Json.err("eliminado");
            JsonObject autor = json(t, c.user).getAsJsonObject("autor_chat");
            JsonObject o = Json.obj("error", false, "publicacion_chat", Json.obj("autor_chat", autor,
                    "descripcion_chat", t.descripcion, "fecha_chat", Json.relativa(t.creado), "id_interes", t.interes));
            Db.User u = Db.user(c.p("id_usuario_chat"));
            if (u != null) {
                o.add("usuario_chat", Json.obj("id_usuario", u.id, "nombre_usuario", u.nombreCompleto(),
                        "username", u.username, "foto_usuario", u.foto));
            }
            if (!c.p("chat_id").isEmpty()) {
                Chats.Chat chat = Chats.chat(c.p("chat_id"));
                if (chat == null || !chat.miembros.containsKey(c.user)) return Json.err("no_integrante");
                List<JsonObject> l = new ArrayList<>();
                chat.miembros.forEach((m, mi) -> l.add(Json.obj("id", m.id, "nombre", m.nombreCompleto(),
                        "username", m.username, "foto", m.foto, "rol_grupo", mi.rol)));
                o.add("usuarios_integrantes", Json.el(l));
            }
            return o;
        });
        reg("chatGrupoSalir", c -> {
            Chats.Chat chat = Chats.chat(c.p("chat_id"));
            if (chat == null || !chat.tipo.equals("GRUPO_NORMAL") || !chat.miembros.containsKey(c.user)) {
                return Json.err("no_integrante");
            }
            if (chat.tema.autor == c.user) return Json.err("administrador");
            Chats.agregar(chat, c.user, "INTEGRANTE_SALIR", c.user.nombreCompleto() + " salió del grupo", null, null);
            chat.miembros.remove(c.user);
            chat.tema.ingresos.remove(c.user);
            return Json.ok();
        });
        // §9 alarm checks
        reg("consultarTemasNuevos", c -> {
            long visto = Chats.TEMAS_VISTOS.getOrDefault(c.user, 0L), max = visto;
            for (Chats.Tema t : Chats.TEMAS) {
                if (t.activo() && t.autor != c.user && c.user.intereses.contains(t.interes) && !Db.bloqueado(t.autor, c.user)) {
                    max = Math.max(max, Long.parseLong(t.id));
                }
            }
            Chats.TEMAS_VISTOS.put(c.user, max);
            return Json.obj("error", false, "temas_nuevos", max > visto);
        });
        reg("consultarEnviosMatchGrupo", c -> {
            Chats.Tema t = Chats.tema(c.p("publicacion_chat_id"));
            if (t == null || t.autor != c.user) return Json.err("eliminado");
            long enviados = t.ingresos.values().stream().filter(i -> i.porAutor || i.match).count();
            return Json.obj("error", false, "ingresos_suficientes", enviados >= 2);
        });
        reg("consultarTemaTiempoDisponible", c -> {
            for (int i = Chats.TEMAS.size() - 1; i >= 0; i--) {
                Chats.Tema t = Chats.TEMAS.get(i);
                if (t.autor == c.user && t.tipo.equals("GRUPO_NORMAL") && t.activo()) {
                    return Json.obj("error", false, "tema_disponible", true, "publicacion_chat_id", t.id,
                            "tiempo_disponible_segundos", (System.currentTimeMillis() - t.creado) / 1000);
                }
            }
            return Json.obj("error", false, "tema_disponible", false, "publicacion_chat_id", "", "tiempo_disponible_segundos", 0);
        });
    }

    private static void reg(String name, Endpoint e) {
        StubServer.register(name, true, Db.sync(e));
    }

    /**
     * autor_tipo USUARIO: the caller asks to join publicacion_chat_id; PUBLICACION_CHAT: its author invites
     * usuario_id. When both sides have sent, the user joins the group chat (made now if it is the first
     * match) with an INTEGRANTE_NUEVO message.
     */
    private static JsonObject enviarMatchGrupo(Call c) {
        Chats.Tema t = Chats.tema(c.p("publicacion_chat_id"));
        if (t == null || !t.activo() || !t.tipo.equals("GRUPO_NORMAL")) return Json.err("eliminado");
        boolean porAutor = c.p("autor_tipo").equals("PUBLICACION_CHAT");
        Db.User u = porAutor ? Db.user(c.p("usuario_id")) : c.user;
        if (porAutor ? t.autor != c.user : !c.p("autor_tipo").equals("USUARIO")) return Json.err("permiso");
        if (u == null || u == t.autor) return Json.err("usuario");
        if (Db.bloqueado(u, t.autor)) return Json.err("bloqueado");
        Chats.Ingreso i = t.ingreso(u);
        if (i.match) return Json.obj("error", false, "match_creado", true, "chat_id", t.grupo.id, "chat_creado", false);
        if ((porAutor ? i.porUsuario : i.porAutor) && t.grupo != null && t.grupo.miembros.size() >= Chats.maxGrupo) {
            return Json.err("grupo_lleno");
        }
        if (porAutor) i.porAutor = true;
        else i.porUsuario = true;
        if (!(i.porAutor && i.porUsuario)) return Json.obj("error", false, "match_creado", false);
        i.match = true;
        boolean creado = t.grupo == null;
        if (creado) {
            t.grupo = Chats.nuevoChat("GRUPO_NORMAL", t);
            Chats.agregarMiembro(t.grupo, t.autor, "ADMINISTRADOR");
        }
        Chats.agregarMiembro(t.grupo, u, "INTEGRANTE");
        Chats.agregar(t.grupo, u, "INTEGRANTE_NUEVO", u.nombreCompleto() + " se unió al grupo", null, null);
        return Json.obj("error", false, "match_creado", true, "chat_id", t.grupo.id, "chat_creado", creado);
    }

    /** A topic as the feed, publicarChatFeed and verPublicacionChat answer it. */
    static JsonObject json(Chats.Tema t, Db.User viewer) {
        boolean oculto = t.tipo.equals("PERFIL_OCULTO") && t.autor != viewer;
        JsonObject o = Json.obj("tipo_chat", t.tipo, "id_publicacion_chat", t.id, "descripcion_chat", t.descripcion,
                "fecha_chat", Json.relativa(t.creado), "id_interes", t.interes, "autor", t.autor == viewer,
                "autor_chat", Json.obj("id_usuario", oculto ? "" : t.autor.id,
                        "nombre_usuario", oculto ? "" : t.autor.nombreCompleto(),
                        "foto_usuario", oculto ? Db.FOTO_DEFAULT : t.autor.foto));
        if (t.tipo.equals("GRUPO_NORMAL")) {
            boolean miembro = t.grupo != null && t.grupo.miembros.containsKey(viewer);
            String estado = t.autor == viewer ? (t.grupo == null ? "NO_ENVIADO" : "MATCH_CREADO") : t.estado(viewer, false);
            o.add("grupo", Json.obj("estado", estado, "chat_id", miembro ? t.grupo.id : ""));
        }
        return o;
    }
}
