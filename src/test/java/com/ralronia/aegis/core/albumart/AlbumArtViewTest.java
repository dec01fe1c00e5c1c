/*
 * Checks that AlbumArtView keeps the image from its latest setImage call when an earlier request
 * finishes later. A loopback HTTP server serves blank PNGs whose sizes tell the two responses
 * apart and delays the earlier one. The test then waits past that delay before reading the
 * drawable.
 */
package com.ralronia.aegis.core.albumart;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.ralronia.aegis.TestServer;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlbumArtViewTest {

    @Test
    public void anImageAskedLaterIsNotReplacedByAnEarlierOneThatLoadsLonger() throws Exception {
        // the earlier image, 40x20, comes half a second late; the later one, 20x40, at once
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A thread pool lets the server answer the later request while the earlier one is still
        // sleeping.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            boolean earlier = ex.getRequestURI().getPath().equals("/earlier.png");
            try {
                Thread.sleep(earlier ? 500 : 0);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            byte[] png = png(earlier ? 40 : 20, earlier ? 20 : 40);
            ex.sendResponseHeaders(200, png.length);
            ex.getResponseBody().write(png);
            ex.close();
        });
        server.start();
        // Port 0 let the system choose a free port, which is read back here.
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        AlbumArtView view = new AlbumArtView(RuntimeEnvironment.getApplication());

        view.setImage(base + "earlier.png", null, 100, 100);
        view.setImage(base + "later.png", null, 100, 100);
        TestServer.idleUntil(() -> view.getDrawable() != null);
        // The first drawable may come from the fast response, so the test waits two more seconds
        // for the delayed one to arrive before checking which image is kept.
        long end = System.currentTimeMillis() + 2000;
        TestServer.idleUntil(() -> System.currentTimeMillis() > end);
        server.stop(0);

        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // 20 wide and 40 high identifies the later image.
        assertEquals(20, shown.getWidth());
        assertEquals(40, shown.getHeight());
    }

    /**
     * Encodes an all-black RGB image of the given size; only its dimensions matter to the test.
     */
    private static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
