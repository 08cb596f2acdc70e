/*
 * Stand-in, not the real server: the game's online ranking (under BuildConfig.SERVIDOR) and the
 * download host of BuildConfig.UPDATE_URL and NUEVA_URL, which this project can't reach. It keeps
 * everything in memory and listens on loopback only; the downloads are the files of one folder.
 *
 *   java stubs/Servidor.java [PORT] [FOLDER]      (defaults: 8787, stubs/descargas)
 *
 * Ranking API, requests as forms, replies as JSON:
 *   POST .../palito/apodo   apodo, token           -> {"apodo","token"}  | 409 {"error"}
 *   GET  .../palito/mejores                        -> [{"apodo","puntaje","segundos"}], top 10
 *   POST .../palito/record  token, puntaje, segundos -> {"puesto"}        | 403 {"error"}
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

public class Servidor {
    static final String API = "/juegos/api/centinela/palito/";
    static final String DESCARGAS = "/juegos/apk/";

    /** A player: the nickname held by a token, and the best score sent with it. */
    static class Jugador {
        String apodo;
        int puntaje = -1;
        double segundos;
    }

    private final HttpServer http;
    private final Path carpeta;
    private final Map<String, Jugador> jugadores = new HashMap<>();   // by token

    public Servidor(int puerto, Path carpeta) throws IOException {
        this.carpeta = carpeta;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
        http.createContext(API, this::api);
        http.createContext(DESCARGAS, this::descarga);
        http.start();
    }

    public void parar() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int puerto = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        new Servidor(puerto, Path.of(args.length > 1 ? args[1] : "stubs/descargas"));
        System.out.println("Stand-in server on http://localhost:" + puerto);
    }

    private synchronized void api(HttpExchange ex) throws IOException {
        Map<String, String> f = formulario(ex);
        String token = f.getOrDefault("token", "");
        switch (ex.getRequestURI().getPath().substring(API.length())) {
            case "apodo": {
                String apodo = f.getOrDefault("apodo", "");
                String propio = jugadores.containsKey(token) ? token : UUID.randomUUID().toString();
                boolean ocupado = jugadores.entrySet().stream()
                        .anyMatch(e -> e.getValue().apodo.equalsIgnoreCase(apodo) && !e.getKey().equals(propio));
                if (ocupado) {
                    responder(ex, 409, "{\"error\":\"Ese apodo ya es de otro jugador\"}");
                    return;
                }
                jugadores.computeIfAbsent(propio, k -> new Jugador()).apodo = apodo;
                responder(ex, 200, "{\"apodo\":" + texto(apodo) + ",\"token\":" + texto(propio) + "}");
                return;
            }
            case "mejores":
                responder(ex, 200, jugadores.values().stream()
                        .filter(j -> j.puntaje >= 0)
                        .sorted(Comparator.comparingInt((Jugador j) -> -j.puntaje))
                        .limit(10)
                        .map(j -> "{\"apodo\":" + texto(j.apodo) + ",\"puntaje\":" + j.puntaje + ",\"segundos\":" + j.segundos + "}")
                        .collect(Collectors.joining(",", "[", "]")));
                return;
            case "record": {
                Jugador j = jugadores.get(token);
                if (j == null) {
                    responder(ex, 403, "{\"error\":\"Primero elige un apodo\"}");
                    return;
                }
                int puntaje = Integer.parseInt(f.get("puntaje"));
                if (puntaje > j.puntaje) {
                    j.puntaje = puntaje;
                    j.segundos = Double.parseDouble(f.get("segundos"));
                }
                long delante = jugadores.values().stream().filter(o -> o.puntaje > j.puntaje).count();
                responder(ex, 200, "{\"puesto\":" + (delante + 1) + "}");
                return;
            }
            default:
                responder(ex, 404, "{\"error\":\"No existe\"}");
        }
    }

    private void descarga(HttpExchange ex) throws IOException {
        Path archivo = carpeta.resolve(Path.of(ex.getRequestURI().getPath()).getFileName());
        if (Files.isRegularFile(archivo)) responder(ex, 200, Files.readString(archivo));
        else responder(ex, 404, "{\"error\":\"No existe\"}");
    }

    private static Map<String, String> formulario(HttpExchange ex) throws IOException {
        Map<String, String> f = new LinkedHashMap<>();
        String cuerpo = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String par : cuerpo.split("&")) {
            int igual = par.indexOf('=');
            if (igual > 0) f.put(par.substring(0, igual), URLDecoder.decode(par.substring(igual + 1), StandardCharsets.UTF_8));
        }
        return f;
    }

    private static String texto(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void responder(HttpExchange ex, int codigo, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(codigo, bytes.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(bytes);
        }
    }
}
