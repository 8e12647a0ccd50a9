/*
 * Stand-in for the Google Static Maps service, which can't be reached here; no map renderer is
 * rebuilt. An HTTP server on 127.0.0.1, on a free port, answers GET /maps/api/staticmap with a PNG
 * of the requested centre, zoom and size in Web Mercator (a 256-pixel world at zoom 0), painted
 * from the coarse outlines in land.txt: land pure green 0x00ff00, water pure blue 0x0000ff. Style,
 * scale and key are accepted and not read. Other paths get 404. It answers one request at a time.
 */
package staticmaps;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class StaticMapServer {

    private static final int LAND = 0x00ff00, WATER = 0x0000ff;
    private static final String PATH = "/maps/api/staticmap";

    /** Each outline as lat, lng, lat, lng, ... */
    private final List<double[]> outlines = new ArrayList<>();
    private final ServerSocket server;

    public StaticMapServer() throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                StaticMapServer.class.getResourceAsStream("land.txt"), StandardCharsets.UTF_8))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (!line.isBlank() && !line.startsWith("#")) {
                    String[] values = line.trim().split("[ ,]");
                    double[] outline = new double[values.length];
                    for (int i = 0; i < values.length; i++) {
                        outline[i] = Double.parseDouble(values[i]);
                    }
                    outlines.add(outline);
                }
            }
        }
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accepting = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket client = server.accept()) {
                    answer(client);
                } catch (IOException e) {
                    // closed by stop(), or the client went away
                }
            }
        }, "StaticMapServer");
        accepting.setDaemon(true);
        accepting.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
    }

    /**
     * Answers one request and closes the connection. The request line is read as it comes: the
     * app's URL holds '|' in its style values, which stricter HTTP servers refuse. A proxy's
     * request names the whole URL, a server's only the path.
     */
    private void answer(Socket client) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
        String target = in.readLine().split(" ")[1];
        for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
            // headers are not read
        }
        if (target.startsWith("http")) {
            target = target.substring(target.indexOf('/', target.indexOf("://") + 3));
        }
        String[] pathAndQuery = target.split("\\?", 2);
        OutputStream out = client.getOutputStream();
        if (!pathAndQuery[0].equals(PATH) || pathAndQuery.length < 2) {
            out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            return;
        }
        Map<String, String> query = new HashMap<>();
        for (String parameter : pathAndQuery[1].split("&")) {
            String[] pair = parameter.split("=", 2);
            query.put(pair[0], pair.length > 1 ? pair[1] : "");
        }
        String[] centre = query.get("center").split(",");
        String[] size = query.get("size").split("x");
        BufferedImage image = render(Double.parseDouble(centre[0]), Double.parseDouble(centre[1]),
                Integer.parseInt(query.get("zoom")), Integer.parseInt(size[0]), Integer.parseInt(size[1]));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: image/png\r\nContent-Length: " + png.size()
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        png.writeTo(out);
        out.flush();
    }

    private BufferedImage render(double latitude, double longitude, int zoom, int width, int height) {
        double world = 256 * Math.pow(2, zoom);
        double sin = Math.sin(Math.toRadians(latitude));
        double centreX = (longitude + 180) / 360 * world;
        double centreY = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            double worldY = centreY + y + 0.5 - height / 2.0;
            List<Double> crossings = crossings(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY / world)))));
            for (int x = 0; x < width; x++) {
                double lng = ((centreX + x + 0.5 - width / 2.0) / world * 360 % 360 + 360) % 360 - 180;
                int west = 0;
                for (double crossing : crossings) {
                    if (crossing < lng) {
                        west++;
                    }
                }
                boolean land = worldY >= 0 && worldY < world && west % 2 == 1;
                image.setRGB(x, y, land ? LAND : WATER);
            }
        }
        return image;
    }

    /** The longitudes where the outlines' edges cross the latitude. */
    private List<Double> crossings(double lat) {
        List<Double> crossings = new ArrayList<>();
        for (double[] outline : outlines) {
            for (int i = 0, j = outline.length - 2; i < outline.length; j = i, i += 2) {
                if ((outline[i] > lat) != (outline[j] > lat)) {
                    crossings.add(outline[i + 1] + (lat - outline[i]) / (outline[j] - outline[i]) * (outline[j + 1] - outline[i + 1]));
                }
            }
        }
        return crossings;
    }
}
