/*
 * Loads symmetry tables and nested shells of chunk records from a binary stream into SymmInfo and
 * StellaChunk objects. Each reader opens either gzip-compressed bytes returned by
 * GifToBytes.getBytes or a plain classpath resource, hands the stream to a private parser, then
 * closes it. The parsers walk a fixed layout of little-endian shorts, single signed bytes and
 * little-endian doubles through the shared readShort, readHword and readDouble helpers, and both
 * layouts end with a double equal to Math.PI. Opening failures print a message and yield null,
 * while a short stream or a wrong terminator throws a RuntimeException.
 */
import com.rennoren.util.GifToBytes;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

final class DataLoader {
  /**
   * Scratch buffer reused by every read helper; each read overwrites it, so an instance parses one
   * stream at a time and each value is decoded before the next read.
   */
  private byte[] wrkBytes = new byte [8];

  /**
   * Returns the parsed SymmInfo, or null when the data cannot be fetched or opened; parse errors
   * are not caught here and reach the caller as RuntimeException.
   */
  SymmInfo readSymmInfo (final String filename, final boolean bZipped, final boolean bFromUrl) {
    InputStream is = null;
    SymmInfo si = null;
    if (bZipped) {
      try {
        GifToBytes gtb = new GifToBytes();
        // The fetched bytes are treated as gzip data; a null result leaves is null, so the method
        // returns null without parsing.
        byte[] b = gtb.getBytes(filename, bFromUrl);
        gtb = null;
        if (b != null) {
          is = new ByteArrayInputStream(b);
          if (is != null) {
            is = new GZIPInputStream (is);
          }
        }
      }
      catch (IOException e) {
        // A fetch error or a bad gzip header lands here, and the method falls through to return
        // null.
        System.out.println ("DataLoader.readSymmInfo IOException");
        System.out.println (e);
        is = null;
      }
    }
    else {
      is = this.getClass().getResourceAsStream(filename);
      // Resource lookup is relative to this class's package unless filename starts with a slash.
      if (is == null) {
        System.out.println("DataLoader.readSymmInfo getResourceAsStream failed");
        return null;
      }
      is = new BufferedInputStream(is);
    }
    if (is != null) {
      si = readSymmInfoFromStream (is);
      // Close errors are ignored because the result has already been parsed.
      try { is.close(); } catch (Exception e) { }
    }
    return si;
  }

  /**
   * Opens the data the same way as readSymmInfo, but returns an array of shells, each an array of
   * StellaChunk, or null if opening fails.
   */
  StellaChunk[][] readShells (final String filename, final boolean bZipped, final boolean bFromUrl) {
    InputStream is = null;
    StellaChunk[][] chunks = null;
    if (bZipped) {
      try {
        GifToBytes gtb = new GifToBytes();
        byte[] b = gtb.getBytes(filename, bFromUrl);
        gtb = null;
        if (b != null) {
          is = new ByteArrayInputStream(b);
          if (is != null) {
            is = new GZIPInputStream (is);
          }
        }
      }
      catch (IOException e) {
        System.out.println ("DataLoader.readShells IOException");
        System.out.println (e);
        is = null;
      }
    }
    else {
      is = this.getClass().getResourceAsStream(filename);
      if (is == null) {
        System.out.println("DataLoader.readShells getResourceAsStream failed");
        return null;
      }
      is = new BufferedInputStream(is);
    }
    if (is != null) {
      chunks = readShellsFromStream(is);
    }
    if (is != null) {
      try { is.close(); } catch (Exception e) { }
    }
    return chunks;
  }


  /**
   * Layout: a shell count, then per shell a chunk count, then per chunk a length-prefixed list of
   * iplanes shorts, a length-prefixed list of oplanes shorts, subgrp as a byte, seq as a short,
   * nbits and a chiral flag as bytes, four center doubles, the bounding radius and the
   * circumradius.
   */
  private StellaChunk[][] readShellsFromStream (final InputStream is) {
    int s = readShort(is);
    StellaChunk[][] rawChunks = new StellaChunk[s][];
    for (int m=0; m<s; ++m) {
      final int t  = readShort (is);
      final StellaChunk[] sca = new StellaChunk[t];
      rawChunks[m] = sca;
      for (int j=0; j<t; ++j) {
        final StellaChunk sc = new StellaChunk();
        sca[j] = sc;
        int len = readShort (is);
        sc.iplanes = new int[len];
        for (int k=0; k<len; ++k) {
          sc.iplanes[k] = readShort (is);
        }
        len = readShort (is);
        sc.oplanes = new int[len];
        for (int k=0; k<len; ++k) {
          sc.oplanes[k] = readShort (is);
        }
        sc.subgrp = readHword (is);
        sc.seq = readShort (is);
        sc.nbits = readHword (is);
        // Any nonzero byte marks the chunk as chiral.
        sc.bChiral = (readHword (is) != 0);

        sc.bsCenter = new double[4];
        for (int k=0; k<4; ++k) sc.bsCenter[k] = readDouble(is);
        sc.bsRadius = readDouble (is);
        sc.circumradius = readDouble (is);
      }
    }
    // The trailing PI confirms the reader consumed exactly the fields that were written; a layout
    // drift would almost surely land on some other value.
    double dtest = readDouble (is);
    if (dtest != Math.PI) {
      throw new RuntimeException ("invalid terminator value: " + dtest);
    }
    return rawChunks;
  }

  /**
   * Reads, in order: a 4x4 simplex, two counted lists of 4x4 transforms, counted subgroups and
   * cosets lists of short arrays, cosets3, sgInfo, four 4x4 align transforms and the PI
   * terminator.
   */
  private SymmInfo readSymmInfoFromStream (final InputStream is) {
    SymmInfo si = new SymmInfo();
    si.simplex = new double[4][4];
    for (int m=0; m<4; ++m) {
      for (int j=0; j<4; ++j) {
        si.simplex[m][j] = readDouble(is);
      }
    }
    {
      int s = readShort (is);
      si.g1xform = new double[s][4][4];
      for (int m=0; m<s; ++m) {
        for (int j=0; j<4; ++j) {
          for (int k=0; k<4; ++k) {
            si.g1xform[m][j][k] = readDouble (is);
          }
        }
      }

      s = readShort (is);
      si.g2xform = new double[s][4][4];
      for (int m=0; m<s; ++m) {
        for (int j=0; j<4; ++j) {
          for (int k=0; k<4; ++k) {
            si.g2xform[m][j][k] = readDouble (is);
          }
        }
      }

      s = readShort (is);
      si.subgroups = new int[s][];
      for (int m=0; m<s; ++m) {
        final int t = readShort (is);
        final int[] sg = new int[t];
        for (int j=0; j<t; ++j) {
          sg[j] = readShort(is);
        }
        si.subgroups[m] = sg;
      }

      s = readShort (is);
      si.cosets = new int[s][];
      for (int m=0; m<s; ++m) {
        final int t = readShort (is);
        final int[] cs = new int[t];
        for (int j=0; j<t; ++j) {
          cs[j] = readShort(is);
        }
        si.cosets[m] = cs;
      }

      // Count widths are mixed: the outer count is a short while inner counts and entries are
      // single bytes, so an entry holding lists of one and three items is encoded as bytes 2, 1,
      // x, 3, a, b, c.
      s = readShort (is);
      si.cosets3 = new int[s][][];
      for (int m=0; m<s; ++m) {
        final int t = readHword (is);
        final int[][] c3 = new int[t][];
        for (int j=0; j<t; ++j) {
          final int u = readHword (is);
          final int[] c3a = new int[u];
          for (int k=0; k<u; ++k) c3a[k] = readHword (is);
          c3[j] = c3a;
        }
        si.cosets3[m] = c3;
      }

      s = readShort (is);
      si.sgInfo = new int[s][][][];
      for (int m=0; m<s; ++m) {
        final int t = readHword (is);
        final int[][][] sg3 = new int[t][][];
        for (int j=0; j<t; ++j) {
          final int u = readShort (is);
          final int[][] sg3a = new int[u][];
          for (int k=0; k<u; ++k) {
            // Each sgInfo leaf is a triple of one short followed by two bytes, while the middle
            // count is a byte and the inner list length a short.
            final int[] sg3b = new int[3];
            sg3b[0] = readShort (is);
            sg3b[1] = readHword (is);
            sg3b[2] = readHword (is);
            sg3a[k] = sg3b;
          }
          sg3[j] = sg3a;
        }
        si.sgInfo[m] = sg3;
      }

      si.alignXforms = new double[4][4][4];
      for (int m=0; m<4; ++m) {
        for (int j=0; j<4; ++j) {
          for (int k=0; k<4; ++k) {
            si.alignXforms[m][j][k] = readDouble (is);
          }
        }
      }

      final double dtest = readDouble (is);
      if (dtest != Math.PI) {
        throw new RuntimeException ("invalid terminator value: " + dtest);
      }
      return si;
    }
  }

  /**
   * Decodes eight bytes as a little-endian IEEE 754 double; a stream error becomes an unchecked
   * RuntimeException, so the parsers need no throws clauses.
   */
  private double readDouble (final InputStream is) {
    try {
      readBytes (is, wrkBytes, 8);
      return bytesToDouble (wrkBytes);
    }
    catch (IOException e) {
      throw new RuntimeException ("DataLoader.readDouble IOException: " + e);
    }
  }

  /**
   * Returns a signed 16-bit little-endian value, so counts above 32767 come back negative; bytes
   * 0x34, 0x12 give 0x1234, which is 4660.
   */
  private int readShort (final InputStream is) {
    try {
      readBytes (is, wrkBytes, 2);
      return bytesToShort (wrkBytes);
    }
    catch (IOException e) {
      throw new RuntimeException ("DataLoader.readShort IOException: " + e);
    }
  }

  /**
   * Returns one byte sign-extended, so raw values 128 to 255 read as -128 to -1.
   */
  private int readHword (final InputStream is) {
    try {
      readBytes (is, wrkBytes, 1);
      return wrkBytes[0];
    }
    catch (IOException e) {
      throw new RuntimeException ("DataLoader.readHword IOException: " + e);
    }
  }

  /**
   * Loops because read may deliver fewer bytes than requested; end of stream (a negative count)
   * throws instead of leaving a partly filled buffer.
   */
  private void readBytes (final InputStream is, final byte[] b, final int count)
    throws IOException {

    int pos = 0;
    while (pos < count) {
      int ntoread = count - pos;
      int nread = is.read (b, pos, ntoread);
      if ((nread < 0) || (nread > ntoread)){
        throw new RuntimeException ("readBytes is.read returned " + nread + " with ntoread " + ntoread);
      }
      pos += nread;
    }
  }
  private static short bytesToShort (final byte[] b) {
    short ret = 0;

    // Walks from b[1] down to b[0], shifting left before OR-ing each byte, which makes b[0] the
    // least significant byte.
    for (int m=1; m>=0; --m) {
      short v = b[m];
      // Maps the signed byte to 0-255 so sign extension cannot set the upper bits before the OR.
      if (v < 0) v = (short) (256 + v);
      ret <<= 8;
      ret |= v;
    }
    return ret;
  }

  private static long bytesToLong (final byte[] b) {
    long ret = 0;

    // Same little-endian assembly over all eight bytes, so b[7] ends up in the top byte.
    for (int m=7; m>=0; --m) {
      long v = b[m];
      if (v < 0) v = 256 + v;
      ret <<= 8;
      ret |= v;
    }
    return ret;
  }

  private static double bytesToDouble (final byte[] b) {
    return Double.longBitsToDouble (bytesToLong (b));
  }
}
