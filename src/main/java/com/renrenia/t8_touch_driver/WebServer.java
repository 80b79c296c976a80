/*
 * Serves a local web UI on port 8080 from a copy of bundled assets kept on external storage, fills
 * placeholders in HTML pages and redirects /api/kolibri requests to a port found at runtime. serve
 * remaps a few paths, checks that the file stays inside webRoot, reads it, and passes HTML through
 * renderPage. A remote-control handshake is shared through validating, pendingToken and
 * validatedKey, and listener is told when /remote starts one. detectPort scans the kernel TCP
 * table as root for sockets of the given uid. It stores the result in kolibriPort, which both
 * renderPage and the redirect read.
 */
package com.renrenia.t8_touch_driver;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import fi.iki.elonen.NanoHTTPD;

//SimpleWebServer

public final class WebServer extends NanoHTTPD {

    public final String tag;
    public final Context context;
    public final File webRoot;

    public final int uid;

    /**
     * Key that /validate and the vnc index page compare against the raw query string.
     */
    public String validatedKey = "";
    /**
     * While true, /validate answers "Validating" and /remote refuses to start a second handshake;
     * serve only ever sets it to true.
     */
    public boolean validating;
    /**
     * Time in milliseconds at which the current /remote handshake began, along with the query
     * string saved in pendingToken.
     */
    public long validationStartTime;
    public String pendingToken;

    public final Boolean showRemoteButton = true;

    /**
     * Must be set before any /remote request, because serve calls it without a null check.
     */
    public ServerEventListener listener;

    /**
     * Substituted into the vnc page when the key matches; it must be non-null then, because
     * String.replace throws on null.
     */
    public String password;
    /**
     * Port found by detectPort; 0 means none was detected, and renderPage then disables the link.
     */
    public int kolibriPort;

    /**
     * Assets are copied only when index.html is missing, so edited files on storage survive
     * restarts. A partial copy that already holds index.html is never refreshed.
     */
    public WebServer(Context contextReference, int uid) {
        super(8080);
        this.tag = "SimpleWebServer";
        this.uid = uid;

        context = contextReference;
        webRoot = new File("/sdcard/web_server");
        File index = new File("/sdcard/web_server/index.html");

        if (!index.exists()) {
            webRoot.mkdirs();
            copyAssetsDir(contextReference, "web_server", webRoot);
        }
    }

    /**
     * The switch on the lowercased path only remaps "/", "/remote" and "/validate". All other
     * paths keep their original case for the redirect check and the file lookup.
     */
    @Override
    public Response serve(IHTTPSession req) {
        String uri = req.getUri();
        // The whole raw query string is used as the key. For example, "/remote?abc" gives "abc",
        // not a named parameter.
        String validarClave = req.getQueryParameterString();

        switch (uri.toLowerCase()) {
            case "/validate":
                String msg;
                if (validating) {
                    msg = "Validating";
                } else {
                    if (validatedKey.equals(validarClave)) {
                        msg = "Validated";
                    } else {
                        msg = "Danied";
                    }
                }
                Log.d(tag, "Sending response: " + msg);
                return newFixedLengthResponse(Response.Status.OK, "text/plain", msg);

            // Refreshes kolibriPort on every root visit, so the rendered link reflects the current
            // state.
            case "/":
                detectPort();
                uri = "/index.html";
                break;

            // Only one handshake can run at a time. A second visitor is sent to another page, and
            // the first visitor's query string, start time and event are recorded.
            case "/remote":
                if (validating) {
                    uri = "/remote_not_avalibe";
                } else {
                    uri = "/vnc/validate_remote.html";
                    pendingToken = validarClave;
                    validating = true;
                    validationStartTime = System.currentTimeMillis();
                    listener.on_server_event("start_button_validation", "");
                }
                break;
        }

        // REDIRECCIÓN A KOLIBRI
        if (uri.startsWith("/api/kolibri")) {
            String kURL = uri.substring("/api/kolibri".length());
            if (kolibriPort == 0) detectPort();
            String url  = "http://t8:" + kolibriPort + kURL;

            System.out.println("Redirigiendo a: " + url);
            Response response = newFixedLengthResponse(Response.Status.REDIRECT, "text/html", "");
            response.addHeader("Location", url);
            return response;
        }

        // File(webRoot, uri) treats the leading slash as a child path, so "/index.html" resolves
        // to /sdcard/web_server/index.html. The canonical check that follows rejects paths using
        // ".." or symlinks that leave the root.
        File f = new File(webRoot, uri);
        // Verificar que el archivo esté dentro de webRoot, exista y no sea un directorio
        if (!isInsideWebRoot(f) || !f.exists() || f.isDirectory()) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "404 Not Found");
        }

        try {
            // The whole file is read into memory. For HTML, the bytes are decoded and re-encoded
            // with the same platform default charset.
            byte[] bytes = Files.readAllBytes(f.toPath());
            String mimeType = mimeTypeOf(f.getName());

            // Si es HTML, leer el contenido como texto y reemplazar los marcadores
            if (mimeType.equals("text/html")) {
                String html = new String(bytes); // Leer el contenido como String
                html = renderPage(uri, html, validarClave);
                bytes = html.getBytes(); // Convertir el String modificado de vuelta a bytes
            }

            // The length is taken after templating, because placeholder replacement changes the
            // byte count.
            return newFixedLengthResponse(Response.Status.OK, mimeType, new ByteArrayInputStream(bytes), bytes.length);
        } catch (IOException e) {
            Log.e(tag, "Error al servir archivo", e);
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "500 Internal Server Error");
        }
    }


    /**
     * Canonical paths resolve ".." and symlinks before comparing. If resolution fails, the method
     * returns false and the request gets a 404.
     */
    private boolean isInsideWebRoot(File f) {
        try {
            String rootPath = webRoot.getCanonicalPath();
            String filePath = f.getCanonicalPath();
            // Appending the separator stops a sibling such as /sdcard/web_server2 from matching by
            // prefix. The root itself passes, but serve then rejects it as a directory.
            return filePath.equals(rootPath) || filePath.startsWith(rootPath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Recursively mirrors an asset directory into outDir. An IOException while listing stops the
     * current level. Per-file errors are caught inside copyAsset, so the remaining files still
     * copy.
     */
    public void copyAssetsDir(Context context, String assetDir, File outDir) {
        AssetManager assetManager = context.getAssets();
        try {
            String[] files = assetManager.list(assetDir);

            for (String filename : files) {
                String fullAssetPath = assetDir + "/" + filename;

                // Si listar un path devuelve items, es una carpeta
                String[] subItems = assetManager.list(fullAssetPath);
                // Assets have no directory flag, so a path that lists children is treated as a
                // folder. An empty asset folder falls to the file branch, and its open fails
                // inside copyAsset.
                if (subItems.length > 0) {
                    File subDir = new File(outDir, filename);
                    if (!subDir.exists()) {
                        subDir.mkdirs();
                    }
                    copyAssetsDir(context, fullAssetPath, subDir);
                } else {
                    File outFile = new File(outDir, filename);
                    Log.d(tag, "Copiando archivo: " + outFile.getAbsolutePath());
                    copyAsset(context, fullAssetPath, outFile);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates missing parent folders, overwrites any existing file, and copies in 1 KB chunks
     * until read reports no more data. try-with-resources closes both streams even on failure.
     */
    public static void copyAsset(Context context, String assetPath, File outFile) {
        outFile.getParentFile().mkdirs();
        try (InputStream in = context.getAssets().open(assetPath);
             OutputStream out = new FileOutputStream(outFile)) {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Suffix matching is case-sensitive, so "PAGE.HTML" becomes application/octet-stream and is
     * not templated by serve. Unknown extensions fall back to octet-stream.
     */
    public static String mimeTypeOf(String filePath) {
        if (filePath.endsWith(".html") || filePath.endsWith(".htm")) {
            return "text/html";
        } else if (filePath.endsWith(".css")) {
            return "text/css";
        } else if (filePath.endsWith(".js")) {
            return "application/javascript";
        } else if (filePath.endsWith(".jpg") || filePath.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (filePath.endsWith(".png")) {
            return "image/png";
        } else if (filePath.endsWith(".gif")) {
            return "image/gif";
        } else if (filePath.endsWith(".svg")) {
            return "image/svg+xml";
        } else if (filePath.endsWith(".ico")) {
            return "image/x-icon";
        } else if (filePath.endsWith(".json")) {
            return "application/json";
        }
        return "application/octet-stream";
    }


    /**
     * Replaces literal {name} placeholders in pages matched by their exact path, using the
     * remapped, case-preserved path from serve. Other pages are returned unchanged. The whole HTML
     * is written to the debug log on every call.
     */
    public String renderPage(String uri, String htmlContent, String validarClave) {
        // Recolectar datos según la página
        Log.d(tag, "Content Local: " + uri + ": " + htmlContent);
        switch (uri) {
            // Grants control only when a key has been set and the query string equals it. For
            // example, validatedKey "abc" with "/vnc/index.html?abc" gives the green Control page;
            // any other query gives the blue View Only page without the password.
            case "/vnc/index.html":
                // Recolectar datos específicos para vnc/index.html
                if (!validatedKey.isEmpty() && validarClave.equals(validatedKey)) {
                    htmlContent = htmlContent.replace("{viewonlytxt}", "Control")
                            .replace("{viewonlyflag}", "false")
                            .replace("{bodycolor}", "rgb(0, 200, 0)")
                            .replace("{password}", password);
                } else {
                    htmlContent = htmlContent.replace("{viewonlytxt}", "View Only")
                            .replace("{bodycolor}", "rgb(0, 0, 200)")
                            .replace("{viewonlyflag}", "true");
                }
                break;


            case "/vnc/validate_remote.html":
                // Recolectar datos específicos para validate_remote.html
                htmlContent = htmlContent.replace("{press_to_control}", context.getString(R.string.press_to_control));
                break;

            case "/vnc/no_permitted.html":
                // Recolectar datos específicos para no_permitted.html
                htmlContent = htmlContent.replace("{no_access}", context.getString(R.string.no_access));
                break;
            case "/vnc/not_ready.html":
                // Recolectar datos específicos para not_ready.html
                htmlContent = htmlContent.replace("{HelpLink}", context.getString(R.string.help_link));
                break;
            // Depends on kolibriPort having been refreshed by the detectPort call that serve makes
            // for "/". A direct request for /index.html uses whatever value is already stored.
            case "/index.html":
                // Recolectar datos específicos para index.html
                // El valor de kolibriPort ya está establecido por detectPort()
                if (kolibriPort > 0) {
                    htmlContent = htmlContent.replace("{kolibri_link}", "http://t8:" + kolibriPort)
                            .replace("{kolibri_status}", "");
                } else {
                    htmlContent = htmlContent.replace("{kolibri_link}", "javascript:alert('" + context.getString(R.string.kolibri_not_started) + "')")
                            .replace("{kolibri_status}", "disabled");
                }
                
                // Reemplazar el botón remoto si está habilitado
                htmlContent = htmlContent.replace("{remote_bt}", showRemoteButton ?
                        "<a href=\"remote\"><img class=\"extra-image\" src=\"img/remote_control.png\" alt=\"\"/></a>" : "");
                break;
        }

        return htmlContent; // Devolver el HTML con los datos reemplazados
    }

    /**
     * Runs awk as root over /proc/net/tcp, keeping rows whose uid column equals uid and printing
     * local and remote address:port joined by ";". It then takes the hex port from
     * findMatchingPort. On an IOException, or when nothing matches, kolibriPort is reset to 0.
     */
    public void detectPort() {
        Process process;
        int detectedPort = 0;
        try {
            process = Runtime.getRuntime().exec(new String[]{"su", "0"});
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            ArrayList<String> lines = new ArrayList<String>();
            int local_port_int = 0;

            DataOutputStream command_line = new DataOutputStream(process.getOutputStream());
            // In /proc/net/tcp, column 2 is the local address, column 3 the remote address and
            // column 8 the uid; addresses are hex IP:port.
            String cmd = "cat /proc/net/tcp | awk '$8 == \"" + uid + "\" {print $2\";\"$3}'\n";
            command_line.writeBytes(cmd);
            command_line.writeBytes("exit\n");
            command_line.flush();
            String line;

            // Leer cada línea de la salida estándar del proceso
            while ((line = reader.readLine()) != null) {
                // The whole output is collected before the process is destroyed, so the port
                // search sees every row.
                lines.add(line);
            }
            process.destroy();

            String local_port_str = findMatchingPort(lines);

            // Convertir el puerto a entero (hexadecimal)
            if (!local_port_str.isEmpty()) {
                // The port is hex. For example, "1F40" parses to 8000.
                local_port_int = Integer.parseInt(local_port_str, 16);
            }

            detectedPort = local_port_int;

        } catch (IOException e) {
            Log.e(tag, "Failed devpfd ", e);
        }
        if(kolibriPort!=detectedPort){
            kolibriPort = detectedPort;
        }
    }

    /**
     * Returns the first port on which the uid listens on all interfaces and which one of its own
     * loopback sockets is connected to, or "" if there is none. For example,
     * "00000000:1F40;00000000:0000" and "0100007F:A1B2;0100007F:1F40" give local ports [1F40] and
     * loopback remote ports [1F40], so the result is "1F40". Each line must have the
     * "local;remote" form with ":" in both addresses, or indexing throws.
     */
    public static String findMatchingPort(ArrayList<String> connections) {

        List<String> localPorts = new ArrayList<>();
        List<String> remotePorts = new ArrayList<>();

        for (int i = 0; i < connections.size(); i++) {
            String[] splittedLine = connections.get(i).split(";");

            String[] localIP = splittedLine[0].split(":");
            String[] remoteIP = splittedLine[1].split(":");
            // An all-zero local address marks a socket bound to every interface, which is where a
            // listening server shows up.
            if (localIP[0].equals("00000000")) {
                localPorts.add(localIP[1]);
            }

            if (remoteIP[0].equals("0100007F")) {
                remotePorts.add(remoteIP[1]);
            }
        }

        // Local ports are searched in row order, so the earliest matching listener wins when there
        // are several.
        for (int i = 0; i < localPorts.size(); i++)
            for (int j = 0; j < remotePorts.size(); j++)
                if (localPorts.get(i).equals(remotePorts.get(j)))
                    return localPorts.get(i);

        return "";
    }

}
