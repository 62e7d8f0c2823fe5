// Stand-in for the Unicode BOM-aware reader, which no registry serves: only the members this project calls.
// Skips a byte-order mark (UTF-8, UTF-16 BE/LE, UTF-32 BE/LE) and decodes as it says, UTF-8 without one;
// hands on to an InputStreamReader over a PushbackInputStream, set up lazily on first read.
package de.albelio.otherlicence.unicode;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;
import java.util.Arrays;

public class UnicodeSupportingInputStreamReader extends Reader {

	// longest first, so UTF-32LE (FF FE 00 00) wins over UTF-16LE (FF FE)
	private static final byte[][] BOMS = {
			{ 0, 0, (byte) 0xFE, (byte) 0xFF }, { (byte) 0xFF, (byte) 0xFE, 0, 0 },
			{ (byte) 0xEF, (byte) 0xBB, (byte) 0xBF }, { (byte) 0xFE, (byte) 0xFF }, { (byte) 0xFF, (byte) 0xFE } };
	private static final String[] CHARSETS = { "UTF-32BE", "UTF-32LE", "UTF-8", "UTF-16BE", "UTF-16LE" };

	private final PushbackInputStream in;
	private InputStreamReader delegate;

	public UnicodeSupportingInputStreamReader(InputStream in) {
		this.in = new PushbackInputStream(in, 4);
	}

	/** Reads only as many bytes as could still be part of a BOM, so a line is never held back waiting for more. */
	private InputStreamReader delegate() throws IOException {
		synchronized (lock) {
			if (delegate == null) {
				byte[] buf = new byte[4];
				int n = 0;
				while (n < 4 && couldGrowInto(buf, n)) {
					int b = in.read();
					if (b < 0) {
						break;
					}
					buf[n++] = (byte) b;
				}
				String charset = "UTF-8";
				int skip = 0;
				for (int i = 0; i < BOMS.length; i++) {
					if (BOMS[i].length <= n && Arrays.equals(BOMS[i], 0, BOMS[i].length, buf, 0, BOMS[i].length)) {
						charset = CHARSETS[i];
						skip = BOMS[i].length;
						break;
					}
				}
				if (n > skip) {
					in.unread(buf, skip, n - skip);
				}
				delegate = new InputStreamReader(in, charset);
			}
			return delegate;
		}
	}

	private static boolean couldGrowInto(byte[] buf, int n) {
		for (byte[] bom : BOMS) {
			if (bom.length > n && Arrays.equals(bom, 0, n, buf, 0, n)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		return delegate().read(cbuf, off, len);
	}

	@Override
	public void close() throws IOException {
		synchronized (lock) {
			if (delegate != null) {
				delegate.close();
			} else {
				in.close();
			}
		}
	}
}
