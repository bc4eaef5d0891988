// Replacement of the app's server, written for running the app here (not part of the app).
package stubserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** Users, relations and blocks (endpoints.md §4). */
final class UsuariosEndpoints {
    private UsuariosEndpoints() {
    }

    static void register() {
        reg("verRelacion", c -> {
            Db.User u = c.p("id_usuario").equals("false") ? Db.userByUsername(c.p("username")) : Db.user(c.p("id_usuario"));
            if (u == null) return Json.err("inexistente");
            return Json.obj("error", false, "usuario", Json.obj("id_usuario", u.id, "nombre_usuario", u.nombreCompleto(),
                    "username", u.username, "foto_usuario", u.foto, "descripcion", u.descripcion,
                    "activo_fecha_relativa", "activo " + Json.relativa(u.activo),
                    "estado_relacion", Db.estadoRelacion(c.user, u), "autor_relacion", Db.bloqueo(c.user, u) != null));
        });
        reg("enviarRelacion", c -> {
            Db.User u = otro(c);
            if (u == null) return Json.err("inexistente");
            if (Db.bloqueado(c.user, u)) return Json.err("bloqueado");
            Db.Relacion r = Db.relacion(c.user, u);
            if (r != null && !r.aceptada && r.para == c.user) return aceptar(r);
            if (r != null) return Json.err("repetido");
            r = new Db.Relacion();
            r.id = Db.nextId();
            r.de = c.user;
            r.para = u;
            Db.RELACIONES.add(r);
            Db.notificar(u, c.user, "RELACION_SOLICITUD", "");
            return Json.ok();
        });
        reg("cancelarRelacion", c -> quitar(c, "PENDIENTE_ENVIADO"));
        reg("aceptarRelacion", c -> {
            Db.User u = otro(c);
            if (u == null || !Db.estadoRelacion(c.user, u).equals("PENDIENTE_RECIBIDO")) return Json.err("inexistente");
            return aceptar(Db.relacion(c.user, u));
        });
        reg("eliminarRelacion", c -> quitar(c, "ACEPTADO"));
        reg("bloquearRelacion", c -> {
            Db.User u = otro(c);
            if (u == null) return Json.err("inexistente");
            if (Db.bloqueo(c.user, u) != null) return Json.err("repetido");
            Db.RELACIONES.remove(Db.relacion(c.user, u));
            Db.Bloqueo b = new Db.Bloqueo();
            b.id = Db.nextId();
            b.autor = c.user;
            b.bloqueado = u;
            Db.BLOQUEOS.add(b);
            return Json.ok();
        });
        reg("desbloquearRelacion", c -> {
            Db.User u = otro(c);
            Db.Bloqueo b = u == null ? null : Db.bloqueo(c.user, u);
            if (b == null) return Json.err("inexistente");
            Db.BLOQUEOS.remove(b);
            return Json.ok();
        });
        reg("verUsuarioRelaciones", c -> {
            Db.User u = Db.user(c.p("id_usuario"));
            if (u == null) return Json.err("inexistente");
            boolean privado = !PublicacionesEndpoints.puedeVer(c.user, u);
            List<Db.Relacion> l = privado ? new ArrayList<>() : Db.conexiones(u);
            JsonObject o = Json.pagina(l, r -> r.id, c.p("ultimo"), PublicacionesEndpoints.PAGINA, "usuarios", r -> {
                Db.User x = Db.otro(r, u);
                return Json.obj("id_usuario", x.id, "username", x.username, "nombre", x.nombre,
                        "apellido", x.apellido, "foto", x.foto);
            });
            o.add("privado", Json.el(privado));
            return o;
        });
        reg("verSolicitudesRelaciones", c -> {
            List<Db.Relacion> l = new ArrayList<>();
            for (int i = Db.RELACIONES.size() - 1; i >= 0; i--) {
                Db.Relacion r = Db.RELACIONES.get(i);
                if (!r.aceptada && r.para == c.user) l.add(r);
            }
            return Json.pagina(l, r -> r.id, c.p("ultimo"), PublicacionesEndpoints.PAGINA, "usuarios", r -> corto(r.de));
        });
        reg("verUsuariosBloqueados", c -> {
            List<Db.Bloqueo> l = new ArrayList<>();
            for (int i = Db.BLOQUEOS.size() - 1; i >= 0; i--) {
                if (Db.BLOQUEOS.get(i).autor == c.user) l.add(Db.BLOQUEOS.get(i));
            }
            return Json.pagina(l, b -> b.id, c.p("ultimo"), PublicacionesEndpoints.PAGINA, "usuarios", b -> corto(b.bloqueado));
        });
        reg("verSugerencias", c -> Json.obj("error", false, "usuarios", sugerencias(c.user, 20, UsuariosEndpoints::corto)));
        reg("verMasBusquedas", c -> {
            String q = c.p("buscar").trim().toLowerCase();
            boolean carrera = c.p("tipo_busqueda").equals("CARRERA");
            List<JsonObject> l = new ArrayList<>();
            for (Db.User u : Db.users()) {
                if (l.size() < 20 && !q.isEmpty() && !Db.bloqueado(c.user, u)
                        && (carrera ? u.descripcion.toLowerCase().contains(q) : coincide(u, q))) {
                    l.add(corto(u));
                }
            }
            return Json.obj("error", false, "usuarios", l);
        });
    }

    private static void reg(String name, Endpoint e) {
        StubServer.register(name, true, Db.sync(e));
    }

    /** The "id_usuario" param's user, never the viewer. */
    private static Db.User otro(Call c) {
        Db.User u = Db.user(c.p("id_usuario"));
        return u == c.user ? null : u;
    }

    private static JsonObject aceptar(Db.Relacion r) {
        Db.RELACIONES.remove(r);
        r.aceptada = true;
        r.id = Db.nextId();
        Db.RELACIONES.add(r);
        Db.notificar(r.de, r.para, "RELACION_NUEVA", "");
        return Json.ok();
    }

    /** cancelarRelacion / eliminarRelacion: removes the relation when the viewer sees it in the given state. */
    private static JsonObject quitar(Call c, String estado) {
        Db.User u = otro(c);
        if (u == null || !Db.estadoRelacion(c.user, u).equals(estado)) return Json.err("inexistente");
        Db.RELACIONES.remove(Db.relacion(c.user, u));
        return Json.ok();
    }

    /** Users to add: not the viewer, no relation, no block; newest users first. */
    static List<JsonObject> sugerencias(Db.User viewer, int max, Function<Db.User, JsonObject> json) {
        List<Db.User> todos = new ArrayList<>(Db.users());
        List<JsonObject> l = new ArrayList<>();
        for (int i = todos.size() - 1; i >= 0 && l.size() < max; i--) {
            Db.User u = todos.get(i);
            if (u != viewer && Db.estadoRelacion(viewer, u).equals("ELIMINADO")) l.add(json.apply(u));
        }
        return l;
    }

    /** Name or username contains q (lower case); an empty q matches everyone. */
    static boolean coincide(Db.User u, String q) {
        return u.nombreCompleto().toLowerCase().contains(q) || u.username.toLowerCase().contains(q);
    }

    static JsonObject corto(Db.User u) {
        return Json.obj("id_usuario", u.id, "nombre_usuario", u.nombreCompleto(), "foto_usuario", u.foto,
                "username", u.username);
    }
}
