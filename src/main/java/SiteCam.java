/*
 * Fetches an image repeatedly from one URL and draws each frame in the applet, like a webcam
 * viewer. init reads parameters, builds the image URL from DOC or FILE, works out the delay
 * between frames, and creates the worker thread. start and stop resume and suspend that thread.
 * run calls GetStreamingImages, which loops through GetNextImage (a blocking fetch) and TakeImage
 * (which paints the frame). The fields fAbort, fDone and fImagesSent connect the loop to hide,
 * abort and the frame limit.
 */
import java.applet.Applet;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.net.URL;

public class SiteCam extends Applet implements Runnable
{
	// Applet Parameters

	/* EXAMPLE <APPLET CODE=SiteCam WIDTH=640 HEIGHT=480> 

	 <PARAM NAME=DOC VALUE="mydoc_.html">
	 <PARAM NAME=IMAGES VALUE="2000">
	 <PARAM NAME=DELAY VALUE="0">
	 <PARAM NAME="SITEPROXY" VALUE="0">
	 <PARAM NAME="LOADSTRING" VALUE="Loading...">
	 </APPLET>
	 */

	public static void main(String[] args)
	{
		System.out.println("SiteCam.main");
	}

	Image fBrokenImage;

	Thread fThread;
	int fSleep;
	int fImagesToSend;
	int fImagesSent;
	String fErrString;
	boolean fIsSiteCamDoc, fDebug, fInFatalError;
	boolean fGettingFirst = true;

	boolean fSiteProxy = false;
	String fLoadingString;

	public void destroy()
	{
		if (fThread != null)
			fThread.stop();
	}

	public void start()
	{
		if (fThread != null)
			fThread.resume();
	}

	public void hide()
	{
		System.out.println("sitecam: hide()");
		// The abort flag is set only after at least one frame has been drawn, so hiding before the
		// first image leaves the loop running.
		if (fImagesSent > 0)
			fAbort = true;
		System.out.println("sitecam: hide() done");
	}

	public void stop()
	{
		if (fThread != null)
			fThread.suspend();
	}

	public void run()
	{
		try
		{
			GetStreamingImages();
		}

		catch (Exception e)
		{
			System.out.println("SiteCam: " + e.toString());
		}
	}

	public void fatalError(String errString)
	{
		// Guards against re-entry. Each message is appended to fErrString with a trailing " \n",
		// so repeated errors build up one string for paint to show.
		if (fInFatalError)
			return;
		fInFatalError = true;

		try
		{
			if (fErrString == null)
			{
				fErrString = errString;
			}
			else
			{
				fErrString += errString;
			}

			fErrString += " \n";

		}
		catch (Exception e)
		{
		}

		fInFatalError = false;

	}

	public void init()
	{
		fErrString = null;
		fIsSiteCamDoc = false;
		fDebug = false;
		fInFatalError = false;
		fImagesToSend = -1;
		fImagesSent = 0;

		String param = getParameter("DEBUG");
		if (param != null)
			if (Integer.parseInt(param) != 0)
				fDebug = true;

		param = getParameter("SITEPROXY");
		if (param != null)
			if (Integer.parseInt(param) != 0)
				fSiteProxy = true;

		String base = null;
		if (getDocumentBase() != null)
			base = getDocumentBase().toString();

		// strip the document name, keeping the directory part of the base
		String newBase = base;
		if (base.indexOf(".") != -1)
		{
			int slash = base.lastIndexOf("/");
			if (slash != -1)
			{
				newBase = base.substring(0, slash + 1);
			}
		}
		System.out.println("new base " + newBase);

		// FILE parameter
		String fileString = getParameter("FILE");
		if (fileString == null)
		{
			String docString = getParameter("DOC"); // SiteCam doc
			if (docString != null)
			{
				fIsSiteCamDoc = true;
				fileString = newBase + docString	// siteCam
						+ (fSiteProxy ? ".sp" : ".mwc")	// server graph name
						+ "?images=1"; // one frame
			}
		}

		// load string
		fLoadingString = getParameter("LOADSTRING");
		if (fLoadingString == null)
			fLoadingString = "Initializing SiteCam...";

		// neither FILE nor DOC given
		if (fileString == null)
		{
			fErrString = "no DOC or FILE specified.";
			return;
		}

		System.out.println("fileString " + fileString);

		try
		{
			fURL = new URL(fileString);

			System.out.println("SiteCamGrab fURL " + fURL.toString());

		}
		// Probably a bad URL
		catch (Exception e)
		{
			System.out.println(fErrString);
			fErrString = "SiteCam: Bad URL " + fileString;
			return;
		}

		// IMAGES param
		if (getParameter("images") != null)
		{
			// -1, set at the top of init, means no limit on frames. A value that is not a number
			// throws out of init here.
			fImagesToSend = Integer.parseInt(getParameter("images"));
		}

		// interframe delay parameters
		try
		{
			if (getParameter("delay") != null)
			{
				fSleep = Integer.parseInt(getParameter("delay"));
			}
			if (getParameter("minutes") != null)
			{
				int minutes = Integer.parseInt(getParameter("minutes"));
				fSleep += minutes * 60 * 1000;
			}
			if (getParameter("seconds") != null)
			{
				int seconds = Integer.parseInt(getParameter("seconds"));
				fSleep += seconds * 1000;
			}
		}
		catch (Exception e)
		{
		};

		if (fDebug)
		{
			System.out.println("getFile " + fURL.getFile());
			if (fURL.getRef() != null)
				System.out.println("getRef " + fURL.getRef());
		}

		if (fileString == null)
		{
			fatalError("no DOC or FILE specified.");
			return;
		}
		// -1 marks "no delay given", and this second pass replaces the value built above. For
		// example, with only seconds=5 the delay becomes 0 + 5000 = 5000 ms. Parse errors are
		// swallowed, keeping whatever was summed so far.
		fSleep = -1;
		try
		{
			// delay parameter
			if (getParameter("delay") != null) fSleep = Integer.parseInt(getParameter("delay"));

			// minutes param
			if (getParameter("minutes") != null)
			{
				int minutes = Integer.parseInt(getParameter("minutes"));
				if (fSleep == -1) fSleep = 0;
				fSleep += minutes * 60 * 1000;
			}

			// seconds parameter
			if (getParameter("seconds") != null)
			{
				int seconds = Integer.parseInt(getParameter("seconds"));
				if (fSleep == -1) fSleep = 0;
				fSleep += seconds * 1000;
			}
		}
		catch (Exception e)
		{
		};

		// default delay
		if (fSleep == -1)
		{
			// Used only when none of delay, minutes or seconds was given.
			fSleep = fIsSiteCamDoc ? 100 : 60000; // 100 millis or one min
		}

		if (fDebug)
			System.out.println("Starting webcam... Interframe delay " + fSleep / 1000.0 + " seconds");

		fThread = new Thread(this);
		// The thread is resumed by start(), so frames are fetched only while the applet is
		// started.
		fThread.suspend();
		fThread.start();
	}

	Image fLastImage;

	public String getAppletInfo()
	{
		return "SiteCam camera viewer";
	}

	public void paint(Graphics g)
	{
		if (fLastImage != null)
		{
			// Once a frame exists it is always drawn. Until then the applet info is shown along
			// with either the loading text or the error text.
			fGettingFirst = false;
			g.drawImage(fLastImage, 0, 0, null);
		}
		else
		{
			g.drawString(getAppletInfo(), 10, 10);
			if (fErrString == null)
			{
				g.drawString(fLoadingString, 10, 30);
			}
			else
			{
				g.drawString(fErrString, 10, 30);
			}
		}
	}

	URL fURL;
	boolean fAbort = false;
	Image fImage1;
	Image fImage2;
	boolean fDone = false;

	public void abort() throws Exception
	{
		fAbort = true;

		// Polls every 100 ms until GetStreamingImages sets fDone on its way out.
		while (!fDone)
		{
			Thread.sleep(100);
		}
	}

	public synchronized Image GetNextImage()
	{
		try
		{
			Image theImage = getImage(fURL);

			MediaTracker tracker = new MediaTracker(this);  // Synch loading

			tracker.addImage(theImage, 1);  	  	  // Add to MediaTracker
			// Blocks for up to 120000 ms. On a load error fAbort is set so the loop stops after
			// this frame, but the image is still returned and drawn.
			tracker.waitForAll(120000);

			if (tracker.isErrorID(1))		  // Catch any problems
			{
				System.out.println("SiteCamGrab fMediaTracker failed " + fURL.toString());
				fAbort = true;

			}
			return theImage;
		}
		catch (Exception e)
		{
			System.out.println("SiteCamGrab GetNextImage" + e.toString() + " URL: " + fURL.toString());
			return null;
		}
	}

	protected synchronized void GetStreamingImages() throws Exception
	{
		System.out.println("GetStreamingImages");
		while (!fAbort)
		{
			Image img = GetNextImage();

			if (img == null)
			{
				// no image could be fetched: stop streaming
				fDone = true;
				fAbort = true;
				break;
			}

			// The two slots alternate. The new frame goes into the empty slot and is drawn, then
			// the other slot's image is flushed to free its data.
			if (fImage1 == null)
			{
				fImage1 = img;
				TakeImage(fImage1);

				if (fImage2 != null)
				{
					fImage2.flush();
					fImage2 = null;
				}

			}

			else if (fImage2 == null)
			{
				fImage2 = img;
				TakeImage(fImage2);
				if (fImage1 != null)
				{
					fImage1.flush();
					fImage1 = null;
				}
			}
			else
			{
				System.out.println("SiteCamGrab unexpected state 3.");
				fImage1.flush();
				fImage1 = img;
				TakeImage(fImage1);

				fImage2.flush();
				fImage2 = null;
			}
			// fImagesSent is increased by TakeImage, so with IMAGES=2000 the loop ends after 2000
			// drawn frames.
			if (fImagesToSend != -1 && fImagesSent >= fImagesToSend)
				break;
			// interframe delay
			Thread.sleep(fSleep);
		}
		fDone = true;
	}

	public synchronized void TakeImage(Image inImage)
	{
		try
		{
			fLastImage = inImage;
			// Paints straight away through getGraphics rather than waiting for a repaint. If
			// anything throws first, the frame is not counted.
			Graphics g = this.getGraphics();
			paint(g);
			g.dispose();
			fImagesSent++;
		}
		catch (Exception e)
		{};
	}

}
