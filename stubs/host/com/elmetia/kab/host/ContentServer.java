/*
 * A plain stand-in for the content servers www.audiobooks.example and www.musicapp.example,
 * written for this project. It serves a folder of albums (one sub-folder each, chapters as .mp3)
 * and computes every answer from that folder at request time. The app reaches it as an HTTP
 * proxy (http.proxyHost/http.proxyPort), so request targets arrive in absolute form
 * ("GET http://www.audiobooks.example/android/subNum.action?cid=0 HTTP/1.1").
 *
 *   /android/subNum.action              the album count, as plain text
 *   /android/mlisten.action             <SubCategory><name/><url/></SubCategory> per album
 *   /android/contentNum.action?name=A   the chapter count of album A, as plain text (0 if unknown)
 *   /android/getList.action?name=A      <item><name/><id/><fileSize/></item> per chapter, or
 *                                       validerrorcode/validerrorinfo for an unknown album
 *   /android/mdownload.action?aid=N     the chapter's bytes; "RANGE: bytes=a-b" answers 206
 *
 * Albums and chapters are taken in name order; a chapter's id is album number * 100000 + chapter
 * number (both from 1). The download signature (sn, md5) is not checked.
 */
package com.elmetia.kab.host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class ContentServer {
    private static final List<String> HOSTS =
            Arrays.asList("www.audiobooks.example", "www.musicapp.example");
    private static final int ID_STEP = 100000;

    private final File mAlbumsDir;
    private final ServerSocket mServerSocket;
    private volatile long mCutAfter = -1;
    private final AtomicInteger mRequests = new AtomicInteger();

    public ContentServer(File albumsDir) throws IOException {
        mAlbumsDir = albumsDir;
        mServerSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, "ContentServer");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return mServerSocket.getLocalPort();
    }

    /**
     * From now on every download response is reset (as a dropped connection) after this many
     * body bytes; a negative value serves whole responses again.
     */
    public void cutAfter(long bytes) {
        mCutAfter = bytes;
    }

    /** How many requests have been answered so far. */
    public int getRequestCount() {
        return mRequests.get();
    }

    public void stop() {
        try {
            mServerSocket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private void acceptLoop() {
        while (!mServerSocket.isClosed()) {
            try {
                Socket socket = mServerSocket.accept();
                Thread worker = new Thread(() -> serve(socket), "ContentServer-conn");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            String[] lines = readHead(in).split("\r\n");
            String[] requestLine = lines[0].split(" ");
            if (requestLine.length < 2) {
                respond(out, 400, "text/plain", bytes("bad request"));
                return;
            }
            Map<String, String> headers = new HashMap<String, String>();
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                if (colon > 0) {
                    headers.put(lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT),
                            lines[i].substring(colon + 1).trim());
                }
            }
            String target = requestLine[1];
            String host = headers.get("host");
            if (target.startsWith("http://")) {
                int slash = target.indexOf('/', 7);
                host = target.substring(7, slash < 0 ? target.length() : slash);
                target = slash < 0 ? "/" : target.substring(slash);
            }
            if (host != null && host.indexOf(':') >= 0) {
                host = host.substring(0, host.indexOf(':'));
            }
            // A real HTTP proxy would forward a request for any other host on to that host. This
            // one answers 404 itself, so plain HTTP sent through the proxy settings reaches only
            // the two served hosts.
            if (!HOSTS.contains(host)) {
                respond(out, 404, "text/plain", bytes("unknown host " + host));
                return;
            }
            int q = target.indexOf('?');
            String path = q < 0 ? target : target.substring(0, q);
            Map<String, String> params = parseQuery(q < 0 ? "" : target.substring(q + 1));
            handle(s, out, path, params, headers.get("range"));
            mRequests.incrementAndGet();
        } catch (IOException | RuntimeException e) {
            // the client went away or sent something unreadable; this connection ends here
        }
    }

    private void handle(Socket s, OutputStream out, String path, Map<String, String> params,
            String range) throws IOException {
        List<File> albums = albums();
        if (path.endsWith("/subNum.action")) {
            respond(out, 200, "text/plain", bytes(String.valueOf(albums.size())));
        } else if (path.endsWith("/mlisten.action")) {
            StringBuilder xml = new StringBuilder();
            for (File album : albums) {
                xml.append("<SubCategory><name>").append(esc(album.getName()))
                        .append("</name><url>")
                        .append(esc("http://www.musicapp.example/android/getList.action?name="
                                + album.getName()))
                        .append("</url></SubCategory>");
            }
            respondXml(out, xml);
        } else if (path.endsWith("/contentNum.action")) {
            File album = findAlbum(albums, params.get("name"));
            int count = album == null ? 0 : chapters(album).size();
            respond(out, 200, "text/plain", bytes(String.valueOf(count)));
        } else if (path.endsWith("/getList.action")) {
            String name = params.get("name");
            File album = findAlbum(albums, name);
            StringBuilder xml = new StringBuilder();
            if (album == null) {
                xml.append("<validerrorcode>1</validerrorcode><validerrorinfo>")
                        .append(esc("Unknown album: " + name)).append("</validerrorinfo>");
            } else {
                int albumNo = albums.indexOf(album) + 1;
                List<File> chapters = chapters(album);
                for (int i = 0; i < chapters.size(); i++) {
                    File chapter = chapters.get(i);
                    String title = chapter.getName();
                    xml.append("<item><name>").append(esc(title.substring(0, title.length() - 4)))
                            .append("</name><id>").append(albumNo * ID_STEP + i + 1)
                            .append("</id><fileSize>").append(chapter.length())
                            .append("</fileSize></item>");
                }
            }
            respondXml(out, xml);
        } else if (path.endsWith("/mdownload.action")) {
            File chapter = findChapter(albums, params.get("aid"));
            if (chapter == null) {
                respond(out, 404, "text/plain", bytes("no such chapter"));
            } else {
                sendFile(s, out, chapter, range);
            }
        } else {
            respond(out, 404, "text/plain", bytes("not found: " + path));
        }
    }

    private void sendFile(Socket s, OutputStream out, File file, String range) throws IOException {
        long length = file.length();
        long start = 0;
        long end = length - 1;
        int status = 200;
        if (range != null && range.startsWith("bytes=")) {
            // Only the forms bytes=a-b and bytes=a- are read here. A suffix form such as
            // bytes=-500 leaves an empty first part, and a list such as bytes=0-1,5-6 leaves "1,5"
            // as the end. In both cases Long.parseLong throws, and serve's catch ends the
            // connection with no answer, where HTTP would send the last 500 bytes or the listed
            // parts.
            String[] ab = range.substring(6).split("-", -1);
            start = Long.parseLong(ab[0].trim());
            if (ab.length > 1 && !ab[1].trim().isEmpty()) {
                end = Math.min(end, Long.parseLong(ab[1].trim()));
            }
            if (start >= length || start > end) {
                out.write(bytes("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */"
                        + length + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"));
                out.flush();
                return;
            }
            status = 206;
        }
        long count = end - start + 1;
        StringBuilder head = new StringBuilder();
        head.append(status == 206 ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n")
                .append("Content-Type: audio/mpeg\r\nAccept-Ranges: bytes\r\n");
        if (status == 206) {
            head.append("Content-Range: bytes ").append(start).append('-').append(end)
                    .append('/').append(length).append("\r\n");
        }
        head.append("Content-Length: ").append(count).append("\r\nConnection: close\r\n\r\n");
        out.write(bytes(head.toString()));
        long cut = mCutAfter;
        long toSend = cut >= 0 ? Math.min(cut, count) : count;
        try (InputStream in = new FileInputStream(file)) {
            in.skip(start);
            byte[] buf = new byte[8192];
            while (toSend > 0) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, toSend));
                if (n < 0) {
                    break;
                }
                out.write(buf, 0, n);
                toSend -= n;
            }
        }
        out.flush();
        if (cut >= 0 && cut < count) {
            s.setSoLinger(true, 0); // close with a reset, as a dropped connection
        }
    }

    private List<File> albums() {
        List<File> result = new ArrayList<File>();
        File[] files = mAlbumsDir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory() && !f.getName().startsWith(".")) {
                    result.add(f);
                }
            }
        }
        result.sort((a, b) -> a.getName().compareTo(b.getName()));
        return result;
    }

    private static List<File> chapters(File album) {
        List<File> result = new ArrayList<File>();
        File[] files = album.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile() && f.getName().endsWith(".mp3")) {
                    result.add(f);
                }
            }
        }
        result.sort((a, b) -> a.getName().compareTo(b.getName()));
        return result;
    }

    private static File findAlbum(List<File> albums, String name) {
        for (File album : albums) {
            if (album.getName().equals(name)) {
                return album;
            }
        }
        return null;
    }

    private File findChapter(List<File> albums, String aid) {
        long id;
        try {
            id = Long.parseLong(aid);
        } catch (NumberFormatException e) {
            return null;
        }
        int albumNo = (int) (id / ID_STEP);
        int chapterNo = (int) (id % ID_STEP);
        if (albumNo < 1 || albumNo > albums.size()) {
            return null;
        }
        List<File> chapters = chapters(albums.get(albumNo - 1));
        return chapterNo < 1 || chapterNo > chapters.size() ? null : chapters.get(chapterNo - 1);
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        int last4 = 0;
        while ((b = in.read()) != -1) {
            head.write(b);
            last4 = (last4 << 8) | b;
            if (last4 == 0x0d0a0d0a) {
                break;
            }
        }
        return new String(head.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void respondXml(OutputStream out, StringBuilder body) throws IOException {
        respond(out, 200, "text/xml; charset=UTF-8",
                bytes("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>" + body + "</response>"));
    }

    private static void respond(OutputStream out, int status, String type, byte[] body)
            throws IOException {
        String reason = status == 200 ? "OK" : status == 400 ? "Bad Request" : "Not Found";
        out.write(bytes("HTTP/1.1 " + status + " " + reason + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n"));
        out.write(body);
        out.flush();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
