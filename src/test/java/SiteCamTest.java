/*
 * Tests drive a SiteCam applet the way a browser would, through one dynamic proxy that answers as
 * both AppletStub and AppletContext, serving parameters from fParams and logging each getImage URL
 * and its time. host() must run before anything else in a test. Tests then either poll the
 * applet's fields with waitFor or compare paint() output pixel by pixel with assertPaints. A
 * semaphore gates every fetch, so a test can hold the streaming thread before its first frame and
 * release it one frame at a time.
 */
import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// SiteCam's jobs (../shared/JOBS.md). Each test does the host's part: the AppletStub and
// AppletContext, the applet in a Frame, then init() and start(). Frames are PNG files reached
// through file: URLs, which ignore the "?images=1" query.
public class SiteCamTest
{
	@Rule
	public TemporaryFolder fFolder = new TemporaryFolder();

	SiteCam fCam = new SiteCam();
	Frame fFrame = new Frame();
	Map<String, String> fParams = new HashMap<>();
	/**
	 * Copy-on-write lists because the applet's thread appends here while the test thread reads.
	 */
	List<URL> fFetched = new CopyOnWriteArrayList<>();
	List<Long> fFetchTimes = new CopyOnWriteArrayList<>();
	/**
	 * Draining the permits makes getImage block in acquire, so the thread stalls before logging
	 * any fetch until a test releases permits; 1000 lets the other tests run unblocked.
	 */
	Semaphore fFetchPermits = new Semaphore(1000);	// each getImage takes one

	URL frame(String name) throws Exception
	{
		// Writes an all-black 20x20 PNG into the temporary folder; the name matters, since DOC
		// "cam.html" is looked up as "cam.html.mwc".
		File file = new File(fFolder.getRoot(), name);
		ImageIO.write(new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "png", file);
		return file.toURI().toURL();
	}

	void host(String... params) throws Exception
	{
		// Arguments alternate name and value; an odd count throws at params[i + 1].
		for (int i = 0; i < params.length; i += 2)
			fParams.put(params[i], params[i + 1]);
		URL page = new File(fFolder.getRoot(), "page.html").toURI().toURL();
		// Because the proxy implements both interfaces, getAppletContext returns the proxy itself,
		// so getImage reaches this same handler; any other method answers null.
		fCam.setStub((AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { AppletStub.class, AppletContext.class }, (proxy, method, args) -> {
				switch (method.getName())
				{
					case "getParameter": return fParams.get(args[0]);
					case "getDocumentBase": return page;
					case "getAppletContext": return proxy;
					case "getImage":
						// Blocks while no permit is left; interrupting the waiting thread ends the
						// wait with an exception, which is how tearDown frees a stalled stream.
						fFetchPermits.acquire();
						fFetched.add((URL) args[0]);
						fFetchTimes.add(System.currentTimeMillis());
						return Toolkit.getDefaultToolkit().createImage((URL) args[0]);
					default: return null;
				}
			}));
		fFrame.add(fCam);
		fFrame.pack();	// a peer, so getGraphics() works once the thread runs
		fCam.init();
		fFrame.setVisible(true);
		fCam.start();
	}

	void waitFor(BooleanSupplier condition) throws Exception
	{
		// At most 200 tries of 25 ms, about five seconds, before the final assert fails.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
			Thread.sleep(25);
		assertTrue(condition.getAsBoolean());
	}

	// paint() must draw the applet's info and then the given line, at its places
	void assertPaints(String line)
	{
		// Both images share size and type, so their pixel arrays line up element for element.
		BufferedImage painted = new BufferedImage(300, 40, BufferedImage.TYPE_INT_RGB);
		BufferedImage expected = new BufferedImage(300, 40, BufferedImage.TYPE_INT_RGB);
		fCam.paint(painted.getGraphics());
		Graphics g = expected.getGraphics();
		g.drawString(fCam.getAppletInfo(), 10, 10);
		g.drawString(line, 10, 30);
		assertArrayEquals(((DataBufferInt) expected.getRaster().getDataBuffer()).getData(),
			((DataBufferInt) painted.getRaster().getDataBuffer()).getData());
	}

	// ends the stream by an interrupt: destroy()'s Thread.stop can leave an AWT lock held
	@After
	public void tearDown() throws Exception
	{
		// fThread stays null when init found no usable URL.
		if (fCam.fThread != null)
		{
			fCam.fThread.interrupt();
			fCam.fThread.join(2000);
		}
		fFrame.dispose();
	}

	@Test
	public void docFramesAreFetchedAndShownUntilTheCount() throws Exception
	{
		URL cam = frame("cam.html.mwc");
		host("DOC", "cam.html", "images", "2");
		waitFor(() -> fCam.fDone);
		// For example, the PNG at file:/tmp/x/cam.html.mwc becomes
		// file:/tmp/x/cam.html.mwc?images=1.
		assertEquals(cam + "?images=1", fCam.fURL.toString());
		assertEquals(List.of(fCam.fURL, fCam.fURL), fFetched);
		assertEquals(2, fCam.fImagesSent);
		assertEquals(100, fCam.fSleep);
	}

	@Test
	public void siteProxyAsksForSp() throws Exception
	{
		host("DOC", "cam.html", "SITEPROXY", "1");
		assertTrue(fCam.fURL.toString().endsWith("/cam.html.sp?images=1"));
	}

	@Test
	public void fileIsFetchedAgainAfterTheDelay() throws Exception
	{
		URL still = frame("still.png");
		host("FILE", still.toString(), "images", "2", "delay", "300");
		waitFor(() -> fCam.fDone);
		assertEquals(List.of(still, still), fFetched);
		// The delay is in milliseconds between fetches.
		assertTrue(fFetchTimes.get(1) - fFetchTimes.get(0) >= 300);
	}

	@Test
	public void fileWaitsAMinuteAndDelayAddsMinutesAndSeconds() throws Exception
	{
		// With no permits the thread stalls in its first fetch, so init can be called again
		// without a frame arriving.
		fFetchPermits.drainPermits();
		host("FILE", frame("still.png").toString());
		assertEquals(60000, fCam.fSleep);
		fCam.fThread.interrupt();
		fParams.putAll(Map.of("delay", "5", "minutes", "1", "seconds", "2"));
		fCam.init();
		// 1 minute is 60000, 2 seconds add 2000 and delay adds 5, giving 62005.
		assertEquals(62005, fCam.fSleep);
	}

	@Test
	public void paintShowsTheLoadingTextUntilAFrameIsShown() throws Exception
	{
		fFetchPermits.drainPermits();
		host("DOC", "cam.html", "LOADSTRING", "Wait");
		assertPaints("Wait");
		fCam.fThread.interrupt();
		fParams.remove("LOADSTRING");
		fCam.init();
		assertPaints("Initializing SiteCam...");
	}

	@Test
	public void noDocOrFileIsAnErrorAndErrorsAppend() throws Exception
	{
		host();
		assertPaints("no DOC or FILE specified.");
		fCam.fatalError("lost");
		fCam.fatalError("found");
		// Each fatalError appends its message, a space and a newline after the earlier text.
		assertEquals("no DOC or FILE specified.lost \nfound \n", fCam.fErrString);
	}

	@Test
	public void badUrlIsShownAndNothingStreams() throws Exception
	{
		host("FILE", "not a url");
		assertPaints("SiteCam: Bad URL not a url");
		assertNull(fCam.fThread);
	}

	@Test
	public void hideEndsTheStreamOnlyOnceAFrameIsShown() throws Exception
	{
		frame("cam.html.mwc");
		fFetchPermits.drainPermits();
		host("DOC", "cam.html", "delay", "0");
		// Before any frame is shown hide leaves fAbort false; after one frame it ends the stream,
		// so at most one more frame is sent.
		fCam.hide();
		assertFalse(fCam.fAbort);
		fFetchPermits.release();
		waitFor(() -> fCam.fImagesSent == 1);
		fCam.hide();
		fFetchPermits.release(10);
		waitFor(() -> fCam.fDone);
		assertTrue(fCam.fImagesSent <= 2);
	}

	@Test(timeout = 10000)
	public void abortReturnsOnceTheLoopIsDone() throws Exception
	{
		frame("cam.html.mwc");
		host("DOC", "cam.html", "delay", "50");
		waitFor(() -> fCam.fImagesSent > 0);
		fCam.abort();
		assertTrue(fCam.fDone);
	}

	@Test
	public void stopSuspendsStartResumesAndDestroyEndsTheThread() throws Exception
	{
		frame("cam.html.mwc");
		host("DOC", "cam.html", "delay", "200");
		waitFor(() -> fCam.fImagesSent > 0);
		fCam.stop();
		int sent = fCam.fImagesSent;
		Thread.sleep(500);
		assertEquals(sent, fCam.fImagesSent);
		fCam.start();
		waitFor(() -> fCam.fImagesSent > sent);
		fCam.destroy();	// while the thread waits the delay
		fCam.fThread.join(2000);
		assertFalse(fCam.fThread.isAlive());
	}

	@Test
	public void aFrameThatFailsToLoadEndsTheStream() throws Exception
	{
		host("DOC", "cam.html", "delay", "0");
		waitFor(() -> fCam.fDone);
		// No cam.html.mwc is written here, so the single fetch fails and the loop stops.
		assertEquals(1, fFetched.size());
	}
}
