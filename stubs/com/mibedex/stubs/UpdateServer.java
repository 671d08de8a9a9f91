package com.mibedex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the update server (an outside program), listening on 127.0.0.1:80; stubs/hosts maps
 * update.example, the address fixed in Downloader, to it. It serves a folder of packages laid out as
 * folder/flavor/package-versionCode.apk:
 * GET /checkupdate/package/versionCode/flavor answers 307 with a Location naming the newest package of
 * that name and flavor above versionCode, else 200 with no Location; GET on that Location serves the
 * file, or 404.
 */
public class UpdateServer {
    public static HttpServer start(File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", exchange -> answer(folder, exchange));
        server.start();
        return server;
    }

    private static void answer(File folder, HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] parts = path.split("/");
        if (parts.length == 5 && parts[1].equals("checkupdate")) {
            String newest = newest(new File(folder, parts[4]), parts[2], Integer.parseInt(parts[3]));
            if (newest != null) {
                exchange.getResponseHeaders().set("Location",
                        "http://update.example/" + parts[4] + "/" + newest);
            }
            exchange.sendResponseHeaders(newest != null ? 307 : 200, -1);
        } else {
            File file = new File(folder, path);
            if (file.isFile()) {
                exchange.sendResponseHeaders(200, file.length());
                Files.copy(file.toPath(), exchange.getResponseBody());
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        }
        exchange.close();
    }

    /**
     * The name of the newest package-N.apk in the flavor's folder with N above versionCode, or null.
     */
    private static String newest(File flavorFolder, String packageName, int versionCode) {
        String newest = null;
        String[] names = flavorFolder.list();
        for (String name : names == null ? new String[0] : names) {
            String prefix = packageName + "-";
            if (name.startsWith(prefix) && name.endsWith(".apk")) {
                try {
                    int found = Integer.parseInt(name.substring(prefix.length(), name.length() - 4));
                    if (found > versionCode) {
                        versionCode = found;
                        newest = name;
                    }
                } catch (NumberFormatException e) {
                    // Not a package of this name.
                }
            }
        }
        return newest;
    }
}
