/*
 * Stand-in for the app's API server, which is not served here. It speaks what
 * ru.pellario.android.api.VAPIServer speaks: a client connects over TCP, writes one JSON object
 * (Request, IdAuth, Platform, ApplicationType and Parameters as "key:value" strings), and reads one
 * JSON object with Status (0 ok, 1-22 as AsyncConnectCallback lists them) until the server closes
 * the socket. The answers are computed by ApiData from stubs/api-data.json and from what the app
 * sent before (kept in memory only).
 *
 * In-process (tests):  ApiServer server = new ApiServer(); server.start(80); ... server.stop();
 * As its own process:  java -cp <class path> ru.pellario.stub.ApiServer [port] [data file]
 * The data file defaults to the system property api.data, else stubs/api-data.json under the
 * working directory.
 */
package ru.pellario.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

public class ApiServer {

    public static final int DEFAULT_PORT = 80;

    private final ApiData data;
    private ServerSocket serverSocket;
    private ExecutorService workers;
    private Future<?> acceptTask;

    public ApiServer() throws IOException {
        this(defaultDataFile());
    }

    public ApiServer(File dataFile) throws IOException {
        data = new ApiData(dataFile);
    }

    public static File defaultDataFile() {
        return new File(System.getProperty("api.data", "stubs/api-data.json"));
    }

    /** What the app sent with the request last (ApiData.sent). */
    public String sent(String request, String key) {
        return data.sent(request, key);
    }

    /**
     * Listens on every address of this machine on the given port; returns once it listens.
     */
    public synchronized void start(int port) throws IOException {
        if (serverSocket != null) {
            return;
        }
        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        try {
            socket.bind(new InetSocketAddress(port));
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        serverSocket = socket;
        workers = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "api-stub");
                t.setDaemon(true);
                return t;
            }
        });
        acceptTask = workers.submit(new Runnable() {
            @Override
            public void run() {
                acceptLoop(serverSocket);
            }
        });
    }

    public synchronized void stop() {
        if (serverSocket == null) {
            return;
        }
        try {
            serverSocket.close();
            // A socket closed while accept() blocks frees its port only once accept() has returned.
            acceptTask.get();
        } catch (Exception ignored) {
        }
        workers.shutdownNow();
        serverSocket = null;
        workers = null;
    }

    private void acceptLoop(ServerSocket socket) {
        while (!socket.isClosed()) {
            try {
                final Socket client = socket.accept();
                workers.execute(new Runnable() {
                    @Override
                    public void run() {
                        serve(client);
                    }
                });
            } catch (Exception e) {
                if (!socket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void serve(Socket client) {
        try {
            client.setSoTimeout(20000);
            byte[] request = readObject(client.getInputStream());
            byte[] answer = answer(new String(request, StandardCharsets.UTF_8)).toString()
                    .getBytes(StandardCharsets.UTF_8);
            OutputStream out = client.getOutputStream();
            out.write(answer);
            out.flush();
        } catch (IOException e) {
            System.err.println("api-stub: " + e);
        } finally {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Reads until one whole JSON object has arrived (braces counted outside strings) or the client
     * stops sending: the client sends no length and does not half-close.
     */
    static byte[] readObject(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int depth = 0;
        boolean started = false, inString = false, escaped = false;
        int n;
        while ((n = in.read(chunk)) > 0) {
            buffer.write(chunk, 0, n);
            for (int i = 0; i < n; i++) {
                byte b = chunk[i];
                if (inString) {
                    if (escaped) {
                        escaped = false;
                    } else if (b == '\\') {
                        escaped = true;
                    } else if (b == '"') {
                        inString = false;
                    }
                } else if (b == '"') {
                    inString = true;
                } else if (b == '{') {
                    depth++;
                    started = true;
                } else if (b == '}') {
                    depth--;
                    if (started && depth == 0) {
                        byte[] all = buffer.toByteArray();
                        return Arrays.copyOf(all, all.length - n + i + 1);
                    }
                }
            }
        }
        return buffer.toByteArray();
    }

    /**
     * One request in, one answer out: Status first, then the data ApiData computed.
     */
    JsonObject answer(String text) {
        JsonObject answer = new JsonObject();
        String name = null;
        try {
            JsonElement parsed = new JsonParser().parse(text);
            if (!parsed.isJsonObject()) {
                throw new ApiData.ApiError(1);
            }
            JsonObject request = parsed.getAsJsonObject();
            JsonElement r = request.get("Request");
            if (r == null || !r.isJsonPrimitive()) {
                throw new ApiData.ApiError(3);
            }
            name = r.getAsString();
            JsonElement auth = request.get("IdAuth");
            String idAuth = auth != null && auth.isJsonPrimitive() ? auth.getAsString() : "";
            JsonObject result = data.answer(name, ApiData.Params.of(request.get("Parameters")), idAuth);
            answer.addProperty("Status", 0);
            for (String key : result.keySet()) {
                answer.add(key, result.get(key));
            }
        } catch (ApiData.ApiError e) {
            answer.addProperty("Status", e.status);
        } catch (NumberFormatException e) {
            answer.addProperty("Status", 4);
        } catch (JsonParseException e) {
            answer.addProperty("Status", 1);
        } catch (RuntimeException e) {
            e.printStackTrace();
            answer.addProperty("Status", 1);
        }
        if (name != null) {
            answer.addProperty("Request", name);
        }
        return answer;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File file = args.length > 1 ? new File(args[1]) : defaultDataFile();
        ApiServer server = new ApiServer(file);
        server.start(port);
        System.out.println("API stand-in listening on port " + port + ", data " + file.getAbsolutePath());
        Thread.currentThread().join();
    }
}
