// A stand-in for the camera's web server, which can't be had here; it is not that server.
// It serves the files of a folder (the JNLP page, the jar, any image for FILE), and answers each
// request for a path ending in .mwc or .sp with a new frame that it draws: the path, a frame
// number that counts up, and the time. It prints one line for each request it answers.
// Run: java stubs/CamServer.java [port] [folder]	(8080 and "." by default, on 127.0.0.1)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import javax.imageio.ImageIO;

public class CamServer
{
	static Path fFolder;
	static int fFrames;

	public static void main(String[] args) throws IOException
	{
		System.setProperty("java.awt.headless", "true");
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		fFolder = Path.of(args.length > 1 ? args[1] : ".");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", CamServer::answer);
		server.start();
		System.out.println("CamServer: http://127.0.0.1:" + port + "/ serves " + fFolder.toAbsolutePath());
	}

	static void answer(HttpExchange ex) throws IOException
	{
		String method = ex.getRequestMethod();
		String path = ex.getRequestURI().getPath();
		System.out.println(method + " " + ex.getRequestURI());
		byte[] body;
		String type;
		if (path.endsWith(".mwc") || path.endsWith(".sp"))
		{
			body = method.equals("HEAD") ? new byte[0] : frame(path);
			type = "image/png";
		}
		else
		{
			Path file = fFolder.resolve(path.substring(1));
			if (!Files.isRegularFile(file))
			{
				ex.sendResponseHeaders(404, -1);
				ex.close();
				return;
			}
			body = Files.readAllBytes(file);
			type = path.endsWith(".jnlp") ? "application/x-java-jnlp-file" : URLConnection.guessContentTypeFromName(path);
		}
		if (type != null)
			ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, method.equals("HEAD") ? -1 : body.length);
		if (!method.equals("HEAD"))
			ex.getResponseBody().write(body);
		ex.close();
	}

	// a plain picture with the path, the frame's number and the time
	static byte[] frame(String path) throws IOException
	{
		BufferedImage img = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(30, 60, 90));
		g.fillRect(0, 0, 640, 480);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 32));
		g.drawString(path, 40, 100);
		g.drawString("frame " + ++fFrames, 40, 180);
		g.drawString(LocalTime.now().withNano(0).toString(), 40, 260);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
