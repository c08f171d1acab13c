package com.rennoren.util;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

// Decodes an image and returns the low byte of each pixel's RGB value,
// one byte per pixel, row by row.

public final class GifToBytes {

	private static final ColorModel rgbModel = ColorModel.getRGBdefault();
	private ImageConsumer myic;
	private byte[] buf;
	private int bufpos = 0;
	private boolean bHaveDimensions = false;
	private int width;
	private int height;
	private boolean bImageComplete = false;
	private int[] rgbPixels = new int[256];
	private String badmsg = null;
	
	/**
	 * One consumer is reused across calls. Its callbacks forward to the synchronized handlers.
	 */
	public GifToBytes() {
		myic = new ImageConsumer() {
			
			public void imageComplete(int status) {
				handleImageComplete(status);
			}
			
			public void setColorModel(ColorModel model) {
			}
			
			public void setDimensions(int width, int height) {
				handleSetDimensions(width, height);
			}
			
			public void setHints(int hintflags) {
			}
			
			public void setPixels(int x, int y, int w, int h, ColorModel model,
				int[] pixels,	int off, int scansize) {
				handleSetPixels(x, y, w, h, model, pixels, off, scansize);
			}
			
			public void setPixels(int x, int y, int w, int h, ColorModel model,
				byte[] pixels,	int off, int scansize) {
				handleSetPixels(x, y, w, h, model, pixels, off, scansize);
			}
			
			public void setProperties(Hashtable props) {
			}
		};
	}
	
	/**
	 * Blocks until the producer reports completion or the thread is interrupted. Returns null on
	 * any failure, after printing the reason to stdout. State is reset first because the instance
	 * is reused.
	 */
	public synchronized byte[] getBytes(String source, boolean bURL) {
		ImageProducer ip = null;
		buf = null;
		bufpos = 0;
		bHaveDimensions = false;
		bImageComplete = false;
		badmsg = null;
		
		// Make the image.
		
		Image img = null;
		if (bURL) {
			URL url = null;
			
			try {
				url = new URL(source);
			} catch (MalformedURLException e) {
				// Marking complete skips production, so the wait loop below exits at once.
				bImageComplete = true;
				badmsg = "MalformedURLException: " + source;
			}			
			
			if (!bImageComplete) {
				img = Toolkit.getDefaultToolkit().getImage(url);
			}
		}
		else {
			img = Toolkit.getDefaultToolkit().getImage(source);
		}
		
		if (!bImageComplete) {
			if (img == null) {
				bImageComplete = true;
				badmsg = "getImage returned null";
			}
			else {
				ip = img.getSource();
				ip.startProduction(myic);
			}
		}
		
		// wait() releases the monitor so the synchronized callbacks can run. Spurious wakeups are
		// ignored, and only bImageComplete ends the loop. An interrupt sets it as a failure and is
		// kept for the caller.
		while (!bImageComplete) {
			try {
				wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				bImageComplete = true;
				badmsg = "interrupted";
			}
		}
		
		if (badmsg != null) {
			System.out.println("GifToBytes error on source " + source);
			System.out.println("GifToBytes: " + badmsg);
			buf = null;
		}
		
		// Save it and clear the instance,
		// so we don't hang on to the image.
		
		byte[] mybuf = buf;
		buf = null;
		if (ip != null) {
			// Detaches the consumer so the producer no longer calls into this instance.
			ip.removeConsumer(myic);
		}
		
		return mybuf;
	}
	
	
	synchronized void handleImageComplete(int status) {
		if (bImageComplete) {
			return;
		}
		
		// Frame completion is ignored; only a final status ends decoding.
		if (status == ImageConsumer.SINGLEFRAMEDONE) {
			return;
		}
		
		bImageComplete = true;
		
		// Any status other than STATICIMAGEDONE makes getBytes return null.
		if (status != ImageConsumer.STATICIMAGEDONE) {
			if (status == ImageConsumer.IMAGEERROR) {
				badmsg = "ImageConsumer status: Image Error";
			}
			else if (status == ImageConsumer.IMAGEABORTED) {
				badmsg = "ImageConsumer status: Image Aborted";
			}
			else {
				badmsg = "Unknown ImageConsumer Status: " + status;
			}
		}
		notify();
	}
	
	synchronized void handleSetDimensions(int width, int height) {
		if (bImageComplete) {
			return;
		}
		
		// A repeat with the same size is ignored. A different size is an error.
		if (bHaveDimensions) {
			if (this.width == width && this.height == height) {
				return;
			}
			
			bImageComplete = true;
			badmsg = "setDimensions error";
			notify();
			return;
		}
		else {
			this.width = width;
			this.height = height;
			// One byte per pixel, allocated once per image.
			buf = new byte[width*height];
			bHaveDimensions = true;
		}
	}
	
	synchronized void handleSetPixels(int x, int y, int w, int h,
		ColorModel model, int[] pixels,	int off, int scansize) {
		if (bImageComplete) {
			return;
		}
		
		if (!bHaveDimensions) {
			bImageComplete = true;
			badmsg = "setPixels called but dimensions unknown";
			notify();
			return;
		}
		
		// Compared by identity. Pixels already in the default RGB model are stored directly;
		// others are converted one row at a time through rgbPixels.
		if (model == rgbModel) {
			try {
				encodePixelsWrapper(x, y, w, h, pixels, off, scansize);
			} catch (Exception e) {
				bImageComplete = true;
				e.printStackTrace(System.out);
				badmsg = e.toString();
				notify();
				return;
			}
		}
		else {
			// The scratch row grows with 256 spare and is kept across calls.
			if (w > rgbPixels.length) {
				rgbPixels = new int[w+256];
			}
			for (int row=0; row<h; row++) {
				int rowOff = off + row*scansize;
				for (int col=0; col<w; col++) {
					rgbPixels[col] = model.getRGB(pixels[rowOff+col]);
				}
				try {
					encodePixelsWrapper(x, y+row, w, 1, rgbPixels, 0, w);
				} catch (Exception e) {
					bImageComplete = true;
					e.printStackTrace(System.out);
					badmsg = e.toString();
					notify();
					return;
				}
			}
		}
	}
	
	synchronized void handleSetPixels(int x, int y, int w, int h,
		ColorModel model, byte[] pixels,	int off, int scansize) {
		if (bImageComplete) {
			return;
		}
		
		if (!bHaveDimensions) {
			bImageComplete = true;
			badmsg = "setPixels called but dimensions unknown";
			notify();
			return;
		}
		
		
		if (w > rgbPixels.length) {
			rgbPixels = new int[w+256];
		}
		for (int row=0; row<h; row++) {
			int rowOff = off + row*scansize;
			for (int col=0; col<w; col++) {
				// Masks to an unsigned color index 0..255.
				int i = pixels[rowOff+col];
				i &= 0xFF;
				rgbPixels[col] = model.getRGB(i);
			}
			try {
				encodePixelsWrapper(x, y+row, w, 1, rgbPixels, 0, w);
			} catch (Exception e) {
				bImageComplete = true;
				e.printStackTrace(System.out);
				badmsg = e.toString();
				notify();
				return;
			}
		}
	}
	
	
	// Stores the low byte of each RGB pixel into buf.
	
	private void encodePixelsWrapper(int x, int y, int w, int h,
		int[] rgbPixels, int off, int scansize) {
		
		for (int row=0; row<h; row++) {
			int srcpos = row*scansize + off;
			// Row-major with the image width. Pixels past the end of buf throw, and the caller
			// records that as the error.
			int destpos = ((y+row)*width) + x;
			
			for (int m=0; m<w; m++) {
				
				int i = rgbPixels[srcpos++];
				
				// The low byte of a default RGB pixel is the blue component. For a grey palette,
				// that equals the grey level.
				i &= 0xFF;
				
				// Map into the signed byte range.
				
				if (i > 127) {
					// For example, 200 becomes -56, which has the same bit pattern once stored as
					// a byte.
					i -= 256;
				}
				buf[destpos++] = (byte)i;
			}
		}
	}	
}
