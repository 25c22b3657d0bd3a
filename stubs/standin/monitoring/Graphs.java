/*
 * Part of the stand-in monitoring server: a PnP4Nagios graph image, drawn from the Model (a bar
 * as long as the check's attempts, in the colour of its state).
 */
package standin.monitoring;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

class Graphs {
	private static final Color[] COLOURS = { new Color(0x2E7D32), new Color(0xF9A825), new Color(0xC62828), new Color(0x6A1B9A) };

	static byte[] png(Model model, String host, String service) throws IOException {
		// Time range and view options that PnP4Nagios takes are not read here.
		Model.Checked c = model.find(host, service == null || service.equals("_HOST_") ? null : service);
		BufferedImage image = new BufferedImage(300, 100, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 300, 100);
		if (c != null) {
			int state = c instanceof Model.Host ? new int[] { 0, 2, 3 }[c.state] : c.state;
			g.setColor(COLOURS[state]);
			g.fillRect(10, 30, 280 * c.attempt / Math.max(1, c.maxAttempts), 40);
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
