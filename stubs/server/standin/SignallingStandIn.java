// Stand-in for the call signalling server (socket.io rooms of two relaying WebRTC offer/answer/ICE, close_room); tests only.
package standin;

import io.socket.engineio.server.EngineIoServer;
import io.socket.engineio.server.EngineIoServerOptions;
import io.socket.socketio.server.SocketIoNamespace;
import io.socket.socketio.server.SocketIoServer;
import io.socket.socketio.server.SocketIoSocket;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.json.JSONObject;

/**
 * socket.io (long-polling only: websocket upgrade probes get HTTP 400) at /socket.io/ on 127.0.0.1:free port.
 * Relays run one at a time on their own thread, never on the sender's request thread, so two peers
 * sending at once can't deadlock on each other's transport.
 */
public final class SignallingStandIn {
    private final Server server = new Server();
    private final ServerConnector connector = new ServerConnector(server);
    private final EngineIoServer eio = new EngineIoServer(EngineIoServerOptions.newFromDefault());
    private final SocketIoNamespace ns = new SocketIoServer(eio).namespace("/");
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final ExecutorService relay = Executors.newSingleThreadExecutor();

    public static SignallingStandIn start() throws Exception {
        SignallingStandIn s = new SignallingStandIn();
        s.ns.on("connection", a -> s.onConnect((SocketIoSocket) a[0]));
        s.connector.setHost("127.0.0.1");
        s.connector.setPort(0);
        s.server.addConnector(s.connector);
        ServletContextHandler ctx = new ServletContextHandler();
        ctx.setContextPath("/");
        ServletHolder h = new ServletHolder(new HttpServlet() {
            @Override protected void service(HttpServletRequest q, HttpServletResponse r) throws IOException { s.eio.handleRequest(q, r); }
        });
        h.setAsyncSupported(true);
        ctx.addServlet(h, "/socket.io/*");
        s.server.setHandler(ctx);
        s.server.start();
        return s;
    }

    public String url() { return "http://127.0.0.1:" + connector.getLocalPort(); }
    public List<String> events() { return events; }
    public void stop() { try { relay.shutdown(); server.stop(); eio.shutdown(); } catch (Exception e) { throw new IllegalStateException(e); } }
    /** Relays close_room to the room, then empties it, so the next call in that room starts with none. */
    public void closeRoom(String roomId) {
        relay.execute(() -> {
            ns.broadcast(roomId, "close_room", roomId);
            for (SocketIoSocket s : ns.getAdapter().listClients(roomId)) s.leaveRoom(roomId);
        });
    }
    public void sendToRoom(String roomId, String event, Object payload) { relay.execute(() -> ns.broadcast(roomId, event, payload)); }

    private void onConnect(SocketIoSocket s) {
        s.registerAllEventListener((event, args) ->
                events.add(event + ":" + (args.length == 1 ? String.valueOf(args[0]) : Arrays.toString(args))));
        s.on("ecallSocketJoin", a -> relay.execute(() -> {
            String room = roomOf(a[0]);
            if (Arrays.stream(ns.getAdapter().listClients(room)).filter(o -> o != s).count() >= 2) {
                s.send("error_message", "room " + room + " is full");
            } else {
                s.joinRoom(room);
                s.broadcast(room, "ecallSocketJoin", room);
            }
        }));
        for (String e : new String[] {"webrtc_offer", "webrtc_answer", "webrtc_ice_candidate"})
            s.on(e, a -> relay.execute(() -> s.broadcast(roomOf(a[0]), e, a)));
        s.on("close_room", a -> closeRoom(roomOf(a[0])));
    }

    private static String roomOf(Object o) { return o instanceof JSONObject j ? j.optString("roomId") : String.valueOf(o); }
}
