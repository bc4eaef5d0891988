// Replacement of the app's server, written for running the app here (not part of the app).
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Account & session, own profile & settings, badges and notifications (endpoints.md §1, §2.1, §5, §6). */
final class CuentaEndpoints {
    private CuentaEndpoints() {
    }

    static final String NOMBRE = "^[a-zA-ZñÑáéíóúÁÉÍÓÚäëïöüÄËÏÖÜ'\\s]+$";
    static final String USERNAME = "^[a-zA-Z\\d_]{4,}$";
    static final String EMAIL = "^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$";

    static void register() {
        StubServer.register("iniciar", false, Db.sync(CuentaEndpoints::iniciar));
        StubServer.register("registrarse", false, Db.sync(CuentaEndpoints::registrarse));
        StubServer.register("verificarEmailDisponible", false,
                c -> Json.obj("error", false, "email_disponible", Db.userByEmail(c.p("email")) == null));
        StubServer.register("verificarUsernameDisponible", false,
                c -> Json.obj("error", false, "username_disponible", Db.userByUsername(c.p("username")) == null));
        StubServer.register("restablecerContrasenaPeticion", false, Db.sync(c -> {
            Db.User u = Db.userByEmail(c.p("email"));
            if (u == null) return Json.err("email_inexistente");
            return Db.RESTABLECER.add(u.id) ? Json.ok() : Json.err("email_repetido");
        }));
        reg("obtenerUniversidad", c -> Json.obj("error", false, "universidad_id", c.user.universidadId));
        // Called by ElegirUniversidadActivity after signup or a login without a university; "descripcion" is the
        // user's profile description, which the app stores through SessionManager.actualizarUniversidad.
        reg("elegirUniversidad", c -> {
            if (!c.p("universidad").matches("[1-5]")) return Json.err("universidad_invalida");
            c.user.universidadId = c.p("universidad");
            return Json.obj("error", false, "universidad_id", c.user.universidadId, "descripcion", c.user.descripcion);
        });
        reg("actualizarTokenNotificacionPush", c -> {
            c.user.fcmToken = c.p("token_notificacion_push");
            return Json.ok();
        });
        StubServer.register("verNumeroPendientes", true, c -> {
            boolean nuevas;
            String aviso;
            synchronized (Db.class) {
                nuevas = Db.NOTIFICACIONES.stream().anyMatch(n -> n.receptor == c.user && n.nuevo && visible(n));
                // The app never acknowledges a notice, so it is delivered once.
                aviso = c.user.aviso;
                c.user.aviso = null;
            }
            return Json.obj("error", false, "notificaciones_pendientes", nuevas,
                    "mensajes_pendientes", Chats.mensajesPendientes(c.user),
                    "avisos", Json.obj("pendientes", aviso != null, "contenido", aviso == null ? "" : aviso));
        });
        reg("verMasNotificaciones", c -> {
            List<Db.Notificacion> l = new ArrayList<>();
            for (int i = Db.NOTIFICACIONES.size() - 1; i >= 0; i--) {
                Db.Notificacion n = Db.NOTIFICACIONES.get(i);
                if (n.receptor == c.user && visible(n)) l.add(n);
            }
            return Json.pagina(l, n -> n.id, c.p("ultimo"), 10, "notificaciones", n -> {
                JsonObject o = Json.obj("nuevo", n.nuevo, "id_usuario_autor", n.autor.id,
                        "nombre_usuario_autor", n.autor.nombreCompleto(), "foto_usuario_autor", n.autor.foto,
                        "tipo", n.tipo, "fecha", Json.relativa(n.fecha), "id_publicacion", n.idPublicacion);
                n.nuevo = false;
                return o;
            });
        });
        // own profile & settings
        reg("verPerfilActualizado", c -> Json.obj("error", false, "usuario", Json.obj(
                "nombre", c.user.nombre, "apellido", c.user.apellido, "username", c.user.username,
                "email", c.user.email, "privado", c.user.privado, "foto", c.user.foto,
                "descripcion", c.user.descripcion, "nacimiento", c.user.nacimiento, "intereses", c.user.intereses)));
        reg("cambiarDescripcion", c -> {
            c.user.descripcion = c.p("descripcion").trim();
            return Json.ok();
        });
        reg("guardarfotoPerfil", c -> {
            byte[] jpg;
            try {
                jpg = Base64.getMimeDecoder().decode(c.p("foto_base64"));
            } catch (IllegalArgumentException e) {
                return Json.err("foto");
            }
            if (jpg.length < 4 || (jpg[0] & 0xff) != 0xFF || (jpg[1] & 0xff) != 0xD8) return Json.err("foto");
            c.user.foto = "/fotos/u" + c.user.id + "_" + Db.nextId() + ".jpg";
            Db.putPhoto(c.user.foto, jpg);
            return Json.obj("error", false, "foto_usuario", c.user.foto);
        });
        reg("cambiarPrivacidad", c -> {
            if (!c.p("privado").equals("si") && !c.p("privado").equals("no")) return Json.err("privado");
            c.user.privado = c.p("privado").equals("si");
            return Json.ok();
        });
        reg("enviarReporteUsuario", c -> {
            if (c.p("reporte_contenido").trim().isEmpty()) return Json.err("datos_vacios");
            Db.REPORTES.add(c.user.id + ": " + c.p("reporte_contenido").trim());
            return Json.ok();
        });
        reg("cambiarIntereses", c -> {
            Set<String> nuevos = new LinkedHashSet<>();
            try {
                for (JsonElement e : JsonParser.parseString(c.p("intereses")).getAsJsonArray()) nuevos.add(e.getAsString());
            } catch (RuntimeException e) {
                return Json.err("intereses");
            }
            if (nuevos.size() < 2 || nuevos.size() > 8) return Json.err("intereses");
            for (String id : nuevos) if (!id.matches("[1-9]|1[0-5]")) return Json.err("intereses");
            c.user.intereses = nuevos;
            return Json.ok();
        });
        // changes that ask for the current password ("contrasena"; a wrong one answers error_tipo "contrasena")
        conContrasena("cambiarNombreCompleto", c -> {
            String n = c.p("nombre").trim(), a = c.p("apellido").trim();
            if (!n.matches(NOMBRE) || !a.matches(NOMBRE)) return Json.err("nombre");
            c.user.nombre = n;
            c.user.apellido = a;
            return Json.ok();
        });
        conContrasena("cambiarNacimiento", c -> {
            if (!nacimientoValido(c.p("nacimiento"))) return Json.err("nacimiento");
            c.user.nacimiento = c.p("nacimiento");
            return Json.ok();
        });
        conContrasena("cambiarUsername", c -> {
            String u = c.p("username").trim();
            if (!u.matches(USERNAME)) return Json.err("username");
            Db.User otro = Db.userByUsername(u);
            if (otro != null && otro != c.user) return Json.err("username_repetido");
            c.user.username = u;
            return Json.ok();
        });
        conContrasena("cambiarEmail", c -> {
            String e = c.p("email").trim();
            if (!e.matches(EMAIL)) return Json.err("email");
            Db.User otro = Db.userByEmail(e);
            if (otro != null && otro != c.user) return Json.err("email_repetido");
            c.user.email = e;
            return Json.ok();
        });
        conContrasena("cambiarContrasena", c -> {
            if (!contrasenaValida(c.p("contrasena_nueva"))) return Json.err("contrasena_nueva");
            c.user.password = c.p("contrasena_nueva");
            return Json.ok();
        });
    }

    private static void reg(String name, Endpoint e) {
        StubServer.register(name, true, Db.sync(e));
    }

    private static void conContrasena(String name, Endpoint e) {
        reg(name, c -> c.user.password.equals(c.p("contrasena")) ? e.handle(c) : Json.err("contrasena"));
    }

    /** Notifications from users now blocked (either way) are not shown. */
    private static boolean visible(Db.Notificacion n) {
        return !Db.bloqueado(n.receptor, n.autor);
    }

    static boolean contrasenaValida(String s) {
        return s.length() >= 8 && s.matches(".*[a-zA-Z].*") && s.matches(".*\\d.*");
    }

    /** yyyy-MM-dd and at least 15 years old. */
    static boolean nacimientoValido(String s) {
        try {
            return !LocalDate.parse(s).isAfter(LocalDate.now().minusYears(15));
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static JsonObject iniciar(Call c) {
        String login = c.p("email").trim();
        Db.User u = login.contains("@") ? Db.userByEmail(login) : Db.userByUsername(login);
        if (u == null) return Json.err("email");
        if (!u.password.equals(c.p("contra"))) return Json.err("contrasena");
        u.fcmToken = c.p("token_notificacion_push");
        u.activo = System.currentTimeMillis();
        JsonObject user = userJson(u, Db.newSession(u));
        user.add("admin", Json.el(u.admin));
        user.add("universidad_id", Json.el(u.universidadId));
        user.add("intereses", Json.el(u.intereses));
        return Json.obj("error", false, "user", user);
    }

    private static JsonObject registrarse(Call c) {
        String nombre = c.p("nombre").trim(), apellido = c.p("apellido").trim(), username = c.p("username").trim(),
                email = c.p("email").trim(), contrasena = c.p("contrasena"), fecha = c.p("fecha");
        if (!nombre.matches(NOMBRE) || !apellido.matches(NOMBRE)) return Json.err("nombre");
        if (!username.matches(USERNAME)) return Json.err("username");
        if (!email.matches(EMAIL)) return Json.err("email");
        if (!contrasenaValida(contrasena)) return Json.err("contrasena");
        if (!nacimientoValido(fecha)) return Json.err("fecha");
        if (Db.userByEmail(email) != null) return Json.err("email_repetido");
        if (Db.userByUsername(username) != null) return Json.err("username_repetido");
        Db.User u = Db.newUser(nombre, apellido, username, email, contrasena, fecha);
        u.fcmToken = c.p("token_notificacion_push");
        return Json.obj("error", false, "user", userJson(u, Db.newSession(u)));
    }

    private static JsonObject userJson(Db.User u, Db.Session s) {
        return Json.obj("id_usuario", u.id, "nombre", u.nombre, "apellido", u.apellido, "email", u.email,
                "username", u.username, "descripcion", u.descripcion, "foto", u.foto, "nacimiento", u.nacimiento,
                "privado", u.privado, "token_name", s.tokenName, "token_value", s.tokenValue,
                "session_token", s.token);
    }
}
