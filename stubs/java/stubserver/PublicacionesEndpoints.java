// Replacement of the app's server, written for running the app here (not part of the app).
package stubserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Home feed and posts (endpoints.md §2.2, §3).
 * Feed = the viewer's own posts and those of accepted connections, newest first, not deleted, not archived.
 * Archived = older than ARCHIVO_MS: then shown only in the author's verPublicacionesArchivadas (and verPublicacion).
 */
final class PublicacionesEndpoints {
    private PublicacionesEndpoints() {
    }

    static final long ARCHIVO_MS = 7L * 24 * 60 * 60 * 1000;
    static final int PAGINA = 10;
    private static final Pattern MENCION = Pattern.compile("@([a-zA-Z\\d_]{4,37})");

    static void register() {
        reg("verPublicacionesFeed", c -> {
            JsonObject o = pagina(c, p -> !archivada(p) && (p.autor == c.user || Db.conectados(p.autor, c.user)));
            boolean primera = c.p("ultimo").equals("false");
            o.add("ver_sugerencias", Json.el(primera));
            if (primera) o.add("sugerencias", Json.obj("error", false, "usuarios", UsuariosEndpoints.sugerencias(c.user, PAGINA,
                    u -> Json.obj("id_usuario", u.id, "nombre_usuario", u.nombreCompleto(), "foto_usuario", u.foto,
                            "username", u.username, "descripcion_usuario", u.descripcion,
                            "estado_relacion", Db.estadoRelacion(c.user, u)))));
            return o;
        });
        reg("usuPublicar", c -> {
            String texto = c.p("texto").trim();
            if (texto.isEmpty()) return Json.err("datos_vacios");
            Db.Publicacion p = new Db.Publicacion();
            p.id = Db.nextId();
            p.autor = c.user;
            p.contenido = texto;
            Db.PUBLICACIONES.add(p);
            Matcher m = MENCION.matcher(texto);
            List<Db.User> etiquetados = new ArrayList<>();
            while (m.find()) {
                Db.User u = Db.userByUsername(m.group(1));
                if (u != null && !etiquetados.contains(u) && !Db.bloqueado(u, c.user)) {
                    etiquetados.add(u);
                    Db.notificar(u, c.user, "ETIQUETADO", p.id);
                }
            }
            return Json.obj("error", false, "publicacion", json(p, c.user));
        });
        reg("verPublicacion", c -> {
            Db.Publicacion p = publicacion(c.p("id_publicacion"));
            if (p == null) return Json.err("eliminado");
            if (!puedeVer(c.user, p.autor)) return Json.err("privado");
            return Json.obj("error", false, "publicacion", json(p, c.user));
        });
        reg("apoyar", c -> apoyo(c, true));
        reg("noapoyar", c -> apoyo(c, false));
        reg("eliminarPublicacion", c -> {
            Db.Publicacion p = publicacion(c.p("id_publicacion"));
            if (p == null) return Json.err("eliminado");
            if (p.autor != c.user) return Json.err("autor");
            p.eliminada = true;
            return Json.ok();
        });
        reg("verUsuarioPublicaciones", c -> {
            Db.User u = Db.user(c.p("id_usuario"));
            if (u == null) return Json.err("inexistente");
            boolean privado = !puedeVer(c.user, u);
            JsonObject o = pagina(c, p -> !privado && p.autor == u && !archivada(p));
            o.add("privado", Json.el(privado));
            return o;
        });
        reg("verPublicacionesArchivadas", c -> pagina(c, p -> p.autor == c.user && archivada(p)));
        reg("verBusquedasConexiones", c -> {
            String q = c.p("buscar").trim().toLowerCase();
            List<JsonObject> l = new ArrayList<>();
            for (Db.Relacion r : Db.conexiones(c.user)) {
                Db.User u = Db.otro(r, c.user);
                if (l.size() < 20 && !Db.bloqueado(u, c.user) && UsuariosEndpoints.coincide(u, q)) {
                    l.add(UsuariosEndpoints.corto(u));
                }
            }
            return Json.obj("error", false, "usuarios", l);
        });
    }

    private static void reg(String name, Endpoint e) {
        StubServer.register(name, true, Db.sync(e));
    }

    static boolean archivada(Db.Publicacion p) {
        return System.currentTimeMillis() - p.fecha > ARCHIVO_MS;
    }

    /** The viewer may see u's posts and connections: own, public, or connected; never across a block. */
    static boolean puedeVer(Db.User viewer, Db.User u) {
        if (viewer == u) return true;
        return !Db.bloqueado(viewer, u) && (!u.privado || Db.conectados(viewer, u));
    }

    /** A post that exists and is not deleted, or null. */
    private static Db.Publicacion publicacion(String id) {
        for (Db.Publicacion p : Db.PUBLICACIONES) if (p.id.equals(id) && !p.eliminada) return p;
        return null;
    }

    /** One page of the non-deleted posts that pass the filter, newest first. */
    private static JsonObject pagina(Call c, Predicate<Db.Publicacion> filtro) {
        List<Db.Publicacion> l = new ArrayList<>();
        for (int i = Db.PUBLICACIONES.size() - 1; i >= 0; i--) {
            Db.Publicacion p = Db.PUBLICACIONES.get(i);
            if (!p.eliminada && filtro.test(p)) l.add(p);
        }
        return Json.pagina(l, p -> p.id, c.p("ultimo"), PAGINA, "publicaciones", p -> json(p, c.user));
    }

    /** apoyar / noapoyar: "usuario" is the post's author, "publicacion" the post; a repeat answers "click". */
    private static JsonObject apoyo(Call c, boolean apoyar) {
        Db.Publicacion p = publicacion(c.p("publicacion"));
        if (p == null || !p.autor.id.equals(c.p("usuario"))) return Json.err("eliminado");
        if (!puedeVer(c.user, p.autor)) return Json.err("privado");
        if (apoyar ? !p.apoyos.add(c.user) : !p.apoyos.remove(c.user)) return Json.err("click");
        if (apoyar) Db.notificar(p.autor, c.user, "APOYO", p.id);
        return Json.ok();
    }

    static JsonObject json(Db.Publicacion p, Db.User viewer) {
        return Json.obj("id_usuario", p.autor.id, "id_publicacion", p.id, "tipo_publicacion", "normal",
                "nombre_usuario", p.autor.nombreCompleto(), "foto_usuario", p.autor.foto,
                "fecha_relativa", Json.relativa(p.fecha), "contenido", p.contenido,
                "apoyado", p.apoyos.contains(viewer), "apoyos", p.apoyos.size(), "comentarios", 0);
    }
}
