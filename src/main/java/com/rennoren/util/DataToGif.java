package com.rennoren.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

//	DataToGif
//
//	This class implements a GIF encoder that makes GIF's out of
//	binary data coming in from an input stream.  Each input byte
//	becomes one pixel of a greyscale image.  The data is written as
//	uncompressed 9-bit LZW codes, so the output GIF will be a little
//	larger than the source data you start with.  Any unused pixels at
//	the end of the image are filled with pseudo-random values.

public final class DataToGif {
	
	// Info about data.
	
	private InputStream is;
	private OutputStream os;
	private int datalen; // number of data octets (bytes) to use.
	private int wid; // image width.
	private int ht; // image height.
	private int cur_accum; // state used for compression.
	private int cur_bits; // state used for compression.
	private int accumCount;
	private int ClearCode;
	private int EOFCode;
	
	
	//	encode
	//
	//	Encodes datalen octets from the given input stream as a GIF image, writing the
	//	result onto os.
	
	public synchronized void encode(InputStream is, OutputStream os, int datalen) throws IOException
	{
		// Check for valid argument.
		
		if (datalen < 0) {
			throw new IOException(
				"FileToGif: invalid datalen parameter");
		}
		
		// Initialize instance.
		
		this.is = is;
		this.os = os;
		this.datalen = datalen;
		
		// Calculate image size based on data size.
		
		wid = calcBestWid();
		// Ceiling division. For datalen 0 this gives 0, so it is raised to one row.
		ht = (datalen + wid - 1)/wid;
		if (ht < 1) {
			ht = 1;
		}		
		
		// Header
		
		os.write("GIF89a".getBytes());
		putWord(wid);
		putWord(ht);
		
		// Global Color Table
		
		byte flags = (byte)(0x80); // Global Color Table follows.

		flags |= 0x70; // Color resolution.

		flags |= 0x07; // Value 7 yields 2^(7+1) colors in the table.

		putByte(flags);
		
		putByte((byte)0); // Background Color Index.
		
		putByte((byte)0); // Pixel Aspect Ratio (square)
		
		// Make a gray scale palette.
		
		for (int m=0; m<256; m++) {
			putByte((byte)m);
			putByte((byte)m);
			putByte((byte)m);
		}
		
		// Graphic Control Extension
		
		putByte((byte)(0x21));
		// Extension label and block size 4, then four zero bytes of fields and a zero block
		// terminator.
		putByte((byte)(0xF9));
		putByte((byte)(0x04));
		putByte((byte)(0x00));
		putByte((byte)(0x00));
		putByte((byte)(0x00));
		putByte((byte)(0x00));
		putByte((byte)(0x00));
		
		// Image Descriptor
		
		putByte((byte)(0x2C)); // Image Descriptor identifier.
		
		putWord(0); // Left position
		
		putWord(0); // Top position
		
		putWord(wid); // width of image.
		
		putWord(ht); // height of image.
		
		// Local Color Table
		
		putByte((byte)(0x00)); // No Local Color Table
		
		// LZW minimum code size; the codes written are one bit wider (9 bits).
		
		putByte((byte)(0x08));
		
		// Actual image data
		
		compress();
		putByte((byte)(0x00)); // Block terminator.
		
		// Trailer
		
		putByte((byte)(0x3B)); // Trailer character ';'
		
		// And clean up
		
		is.close();
		// Both streams are closed here, so the caller cannot write more to os afterwards.
		os.close();
		is = null;
		os = null;
	}
	
	//	putWord
	//
	//	Write int to output stream in Intel byte order.
	
	private void putWord(int w) throws IOException
	{
		// Low byte first: 300 is written as 0x2C, 0x01.
		putByte((byte)(w & 0xFF));
		putByte((byte)((w >> 8) & 0xFF));
	}
	
	//	putByte
	//
	//	Write byte to output stream.
	
	private void putByte(byte b) throws IOException
	{
		os.write(b);
	}
	
	//	compress
	//
	// 	Compresses and dumps the Image data.  Still needs to write
	//	a block terminator after dumping all data.
	
	private void compress() throws IOException
	{
		int count = 0;
		int clearcount = 0;
		
		cur_bits = 0;
		accumCount = 0;
		
		// The field is initialized at its declaration below, which runs before any method.
		byte[] inbuf = this.inbuf;
		
		ClearCode = 256;
		EOFCode = ClearCode + 1;
		
		output(ClearCode);
		
		while (count < datalen) {
			
			int ntoread = datalen - count;
			if (ntoread > inbuf.length) {
				ntoread = inbuf.length;
			}
			
			int nread = is.read(inbuf, 0, ntoread);
			// An early end of stream leaves count short, which throws below.
			if (nread < 0) {
				break;
			} else {
				for (int m=0; m<nread; m++) {
					// Emit a clear code every 254 codes so the code size stays at 9 bits.
					
					if (clearcount == 255-1) {
						clearcount = 0;
						output(ClearCode);
					}
					
					clearcount++;
					
					// Java bytes are signed; this maps them to 0..255.
					int i = inbuf[m];
					if (i < 0) {
						i += 256;
					}
					output(i);
					count++;
				}
			}
		}
		
		if (count != datalen) {
			throw new IOException(
				"FileToGif: premature EOF on input stream");
		}
		
		// Fill out the rest of the image with pseudo-random pixels.
		
		int max = wid*ht;
		
		if (count < max) {
			// A fixed seed makes the same input always give identical padding.
			Random rand = new Random(1234567);


			while (count < max) {
				if (clearcount == 255-1) {
					clearcount = 0;
					output(ClearCode);
				}
				
				clearcount++;
				
				int b = rand.nextInt();
				// Negating MIN_VALUE overflows back to itself, so it is mapped to 0.
				if (b == Integer.MIN_VALUE) {
					b = 0;
				}
				else if (b < 0) {
					b = -b;
				}
				
				b %= 256;
				output(b);
				count++;
			}				
		}
		
		// The EOF code also flushes the partial byte and the last sub-block.
		output(EOFCode);
	}
	
	//	output
	//
	//	Output a colormap pixel.
	
	private byte[] inbuf = new byte[256];
	private byte[] accum = new byte[256];
	private int[] masks
		= { 0x0000, 0x0001, 0x0003, 0x0007, 0x000F,
		0x001F, 0x003F, 0x007F, 0x00FF,
		0x01FF, 0x03FF, 0x07FF, 0x0FFF,
		0x1FFF, 0x3FFF, 0x7FFF, 0xFFFF };
	
	private void output(int code)
		throws IOException
	{
		// Only the cur_bits pending low bits are kept, and the new code is packed above them,
		// least significant bit first. Starting from 0 bits, code 256 writes 0x00 and leaves 1
		// pending bit.
		if (cur_bits > 0) {
			cur_accum &= masks[cur_bits];
			cur_accum |= (code << cur_bits);
		}
		else {
			cur_accum = code;
		}
		
		cur_bits += 9;
		
		while (cur_bits >= 8) {
			char_out((byte)(cur_accum & 0xFF));
			cur_accum >>= 8;
			cur_bits -= 8;
		}
		
		if (code == EOFCode) {
			// Make sure all bits are flushed.
			
			while (cur_bits > 0) {
				char_out((byte)(cur_accum & 0xFF));
				cur_accum >>= 8;
				cur_bits -= 8;
			}
			
			flush_char();
		}
	}
	
	private void char_out(byte c)
		throws IOException
	{
		accum[accumCount++] = c;
		// A data sub-block holds at most 255 bytes; this flushes at 254.
		if (accumCount>=254) {
			flush_char();
		}
	}
	
	private void flush_char()
		throws IOException
	{
		if (accumCount > 0) {
			// Each sub-block is prefixed with its length byte.
			os.write(accumCount);
			os.write(accum, 0, accumCount);
			accumCount = 0;
		}
	}
	
	//	calcBestWid
	//
	//	Determine an optimum width to use based on the number of data bytes.
	
	private int calcBestWid() {
		// datalen 0 gives a 1x1 image holding one random pixel.
		if (datalen < 1) {
			return 1;
		}
		else if (datalen < 256) {
			return datalen;
		}
		else {
			int minwaste = 0;
			int bestwid = 1;
			boolean bFirst = true;
			
			// Picks the width with the least padding. Ties keep the narrowest. For datalen 1000,
			// widths 256..333 waste 24 or more, 334..499 waste at least 2, and 500 wastes 0.
			for (int wid=256; wid<=512; wid++) {
				int ht = (datalen + wid - 1)/wid;
				if (ht < 1) {
					ht = 1;
				}
				
				int waste = (wid*ht) - datalen;
				if (bFirst || waste < minwaste) {
					bFirst = false;
					bestwid = wid;
					minwaste = waste;
				}
			}
			
			return bestwid;
		}
	}
}
