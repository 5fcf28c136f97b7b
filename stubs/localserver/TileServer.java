package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the map tile server (defaultTileServerUrl, and the tile URLs of the maps that point here):
 * GET /tiles/{z}/{x}/{y}.png answers a plain 256-pixel placeholder tile (a light square with a grey outline) for any
 * tile that exists at that zoom (x and y below 2^z); any other path is answered 404.
 */
public class TileServer implements HttpHandler {

    private static final Pattern TILE = Pattern.compile("/tiles/(\\d{1,2})/(\\d{1,8})/(\\d{1,8})\\.png");

    private final List<String> tiles = new CopyOnWriteArrayList<>();
    private byte[] placeholder;

    public TileServer(File root) {
    }

    /** The paths of the tiles asked so far ("/tiles/z/x/y.png"), in order. */
    public List<String> tiles() {
        return tiles;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher tile = TILE.matcher(path);
        if (!tile.matches() || Integer.parseInt(tile.group(1)) > 24
                || Long.parseLong(tile.group(2)) >= 1L << Integer.parseInt(tile.group(1))
                || Long.parseLong(tile.group(3)) >= 1L << Integer.parseInt(tile.group(1))) {
            LocalServers.send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        tiles.add(path);
        LocalServers.send(exchange, 200, "image/png", placeholder());
    }

    private synchronized byte[] placeholder() throws IOException {
        if (placeholder == null) {
            BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = image.createGraphics();
            graphics.setColor(new Color(0xE8EFDC));
            graphics.fillRect(0, 0, 256, 256);
            graphics.setColor(new Color(0xB0B0B0));
            graphics.drawRect(0, 0, 255, 255);
            graphics.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            placeholder = out.toByteArray();
        }
        return placeholder;
    }
}
