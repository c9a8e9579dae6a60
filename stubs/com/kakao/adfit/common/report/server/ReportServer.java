package com.kakao.adfit.common.report.server;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Replacement for the ad SDK's crash-report server, which cannot be had here. It listens on this
 * machine only, takes each report that ReportManager posts to /report and keeps it as one JSON
 * file in a folder. Start it with
 * java stubs/com/kakao/adfit/common/report/server/ReportServer.java [port] [folder]
 */
public class ReportServer {

    public static HttpServer start(int port, final File folder) throws IOException {
        folder.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/report", exchange -> {
            int status = 405;
            if ("POST".equals(exchange.getRequestMethod())) {
                try (InputStream in = exchange.getRequestBody()) {
                    Files.write(File.createTempFile("report", ".json", folder).toPath(), in.readAllBytes());
                }
                status = 200;
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File folder = new File(args.length > 1 ? args[1] : "target/reports");
        start(port, folder);
        System.out.println("Reports posted to http://localhost:" + port + "/report are kept in " + folder);
    }
}
