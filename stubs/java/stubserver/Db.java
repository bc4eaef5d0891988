// Replacement of the app's server, written for running the app here (not part of the app).
package stubserver;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** In-memory state of the replacement server: users, sessions, relations, blocks, posts, notifications, photos. */
public final class Db {
    private Db() {
    }

    public static final String FOTO_DEFAULT = "/fotos/default.png";

    public static final class User {
        public String id, nombre, apellido, username, email, password, nacimiento, descripcion = "",
                foto = FOTO_DEFAULT, universidadId /* null until chosen */, fcmToken = "",
                aviso /* an operator's notice for this user, null when there is none */;
        public boolean privado, admin;
        public Set<String> intereses = new LinkedHashSet<>();
        public long activo = System.currentTimeMillis();

        public String nombreCompleto() {
            return nombre + " " + apellido;
        }
    }

    public static final class Session {
        public String token, tokenName, tokenValue;
        public User user;
    }

    /** A connection request (aceptada=false, de → para) or a connection (aceptada=true). */
    public static final class Relacion {
        public String id;
        public User de, para;
        public boolean aceptada;
    }

    public static final class Bloqueo {
        public String id;
        public User autor, bloqueado;
    }

    public static final class Publicacion {
        public String id;
        public User autor;
        public String contenido;
        public long fecha = System.currentTimeMillis();
        public final Set<User> apoyos = new LinkedHashSet<>();
        public boolean eliminada;
    }

    public static final class Notificacion {
        public String id, tipo, idPublicacion;
        public User receptor, autor;
        public long fecha = System.currentTimeMillis();
        public boolean nuevo = true;
    }

    private static final SecureRandom RND = new SecureRandom();
    private static final byte[] PNG_DEFAULT = png(new Color(0x9E, 0x9E, 0x9E));
    private static long contador;
    private static final Map<String, User> USERS = new LinkedHashMap<>();
    private static final Map<String, Session> SESSIONS = new HashMap<>();
    private static final Map<String, byte[]> PHOTOS = new HashMap<>();
    public static final List<Relacion> RELACIONES = new ArrayList<>();
    public static final List<Bloqueo> BLOQUEOS = new ArrayList<>();
    /** Posts, oldest first. */
    public static final List<Publicacion> PUBLICACIONES = new ArrayList<>();
    /** Notifications, oldest first. */
    public static final List<Notificacion> NOTIFICACIONES = new ArrayList<>();
    public static final List<String> REPORTES = new ArrayList<>();
    public static final Set<String> RESTABLECER = new LinkedHashSet<>();

    static {
        reset();
    }

    public static synchronized void reset() {
        contador = 0;
        USERS.clear();
        SESSIONS.clear();
        PHOTOS.clear();
        RELACIONES.clear();
        BLOQUEOS.clear();
        PUBLICACIONES.clear();
        NOTIFICACIONES.clear();
        REPORTES.clear();
        RESTABLECER.clear();
        PHOTOS.put(FOTO_DEFAULT, PNG_DEFAULT);
    }

    /** Global counter for every entity id: "1", "2", ... (increasing, so it also works as a paging cursor). */
    public static synchronized String nextId() {
        return Long.toString(++contador);
    }

    public static String random() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 16; i++) sb.append(Integer.toHexString(RND.nextInt(16)));
        return sb.toString();
    }

    /** The endpoint run while holding the Db lock (for endpoints that change or walk several Db lists). */
    public static Endpoint sync(Endpoint e) {
        return c -> {
            synchronized (Db.class) {
                return e.handle(c);
            }
        };
    }

    // ---- users & sessions

    public static synchronized User newUser(String nombre, String apellido, String username, String email,
                                            String password, String nacimiento) {
        User u = new User();
        u.id = nextId();
        u.nombre = nombre;
        u.apellido = apellido;
        u.username = username;
        u.email = email;
        u.password = password;
        u.nacimiento = nacimiento;
        USERS.put(u.id, u);
        return u;
    }

    public static synchronized User user(String id) {
        return USERS.get(id);
    }

    public static synchronized User userByUsername(String username) {
        for (User u : USERS.values()) if (u.username.equalsIgnoreCase(username.trim())) return u;
        return null;
    }

    public static synchronized User userByEmail(String email) {
        for (User u : USERS.values()) if (u.email.equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    public static synchronized Collection<User> users() {
        return new ArrayList<>(USERS.values());
    }

    public static synchronized Session sessionForToken(String token) {
        return token == null ? null : SESSIONS.get(token);
    }

    public static synchronized User userForSession(String token) {
        Session s = sessionForToken(token);
        return s == null ? null : s.user;
    }

    public static synchronized Session newSession(User u) {
        Session s = new Session();
        s.token = random() + random();
        s.tokenName = "csrf_" + random();
        s.tokenValue = random();
        s.user = u;
        SESSIONS.put(s.token, s);
        return s;
    }

    // ---- relations & blocks

    /** The pending request or connection between a and b (either direction), or null. */
    public static synchronized Relacion relacion(User a, User b) {
        for (Relacion r : RELACIONES) {
            if ((r.de == a && r.para == b) || (r.de == b && r.para == a)) return r;
        }
        return null;
    }

    public static synchronized Bloqueo bloqueo(User autor, User bloqueado) {
        for (Bloqueo b : BLOQUEOS) if (b.autor == autor && b.bloqueado == bloqueado) return b;
        return null;
    }

    /** ELIMINADO | PENDIENTE_ENVIADO | PENDIENTE_RECIBIDO | ACEPTADO | BLOQUEADO, from the viewer's side. */
    public static synchronized String estadoRelacion(User viewer, User other) {
        if (bloqueado(viewer, other)) return "BLOQUEADO";
        Relacion r = relacion(viewer, other);
        if (r == null) return "ELIMINADO";
        if (r.aceptada) return "ACEPTADO";
        return r.de == viewer ? "PENDIENTE_ENVIADO" : "PENDIENTE_RECIBIDO";
    }

    /** A block in either direction. */
    public static synchronized boolean bloqueado(User a, User b) {
        return bloqueo(a, b) != null || bloqueo(b, a) != null;
    }

    public static synchronized boolean conectados(User a, User b) {
        Relacion r = relacion(a, b);
        return r != null && r.aceptada && !bloqueado(a, b);
    }

    /** The accepted connections of u, newest connection first. */
    public static synchronized List<Relacion> conexiones(User u) {
        List<Relacion> l = new ArrayList<>();
        for (int i = RELACIONES.size() - 1; i >= 0; i--) {
            Relacion r = RELACIONES.get(i);
            if (r.aceptada && (r.de == u || r.para == u)) l.add(r);
        }
        return l;
    }

    public static User otro(Relacion r, User u) {
        return r.de == u ? r.para : r.de;
    }

    // ---- notifications

    public static synchronized void notificar(User receptor, User autor, String tipo, String idPublicacion) {
        if (receptor == null || receptor == autor) return;
        String pub = idPublicacion == null ? "" : idPublicacion;
        // a repeat (e.g. apoyar, noapoyar, apoyar) replaces the earlier one instead of adding a second
        NOTIFICACIONES.removeIf(x -> x.receptor == receptor && x.autor == autor && x.tipo.equals(tipo)
                && x.idPublicacion.equals(pub));
        Notificacion n = new Notificacion();
        n.id = nextId();
        n.receptor = receptor;
        n.autor = autor;
        n.tipo = tipo;
        n.idPublicacion = pub;
        NOTIFICACIONES.add(n);
    }

    // ---- photos

    public static synchronized void putPhoto(String path, byte[] data) {
        PHOTOS.put(path, data);
    }

    public static synchronized byte[] photo(String path) {
        return PHOTOS.get(path);
    }

    /** A small solid-colour PNG (the default avatar). */
    static byte[] png(Color c) {
        System.setProperty("java.awt.headless", "true");
        try {
            BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(c);
            g.fillRect(0, 0, 96, 96);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
