/*
 * Passes bytes to the wrapped stream but XORs each of the first 3072 with 0xff, so a second pass
 * restores them. The count lives in mWriteLength across all write methods. Setting it to N treats
 * N bytes as already written.
 */
package jp.co.selrolix.moraroid.activity.download.utils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 *  先頭の一定バイト数を0xffでXORして書き込むストリーム
 */
public class MoraFilterOutputStream extends FilterOutputStream {

	/**
	 * A byte is flipped while the running count, including that byte, is at most 3072. The count
	 * carries across calls.
	 */
	private static final int MORAFILTER_REPLACE_BYTE = 3072;
    private int mWriteLength = 0;

    public MoraFilterOutputStream(OutputStream out) {
    	super(out);
    }

    @Override
    public void write(int b) throws IOException {
        mWriteLength++;
        if (MORAFILTER_REPLACE_BYTE >= mWriteLength) {
            b ^= 0xff;
        }
        out.write(b);
    }

    /**
     * The flip is done in the caller's own array before it is forwarded.
     */
    @Override
    public void write(byte[] b) throws IOException {

        // replace bytes only
        if (MORAFILTER_REPLACE_BYTE > mWriteLength) {
            for (int i = 0; i < b.length; ++i) {
                mWriteLength++;
                if (MORAFILTER_REPLACE_BYTE < mWriteLength) {
                    break;
                } else {
                    b[i] ^= 0xff;
                }
            }
        }

        out.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
    	// The OR is negative when off, len or off+len is negative (the last catches int overflow)
    	// or when the range runs past the array.
    	if ((off | len | (b.length - (len + off)) | (off + len)) < 0) {
    		throw new IndexOutOfBoundsException();
    	}
    	// Bytes go to the wrapped stream one at a time, and the caller's array is left unchanged.
    	for (int i = 0; i < len ; ++i) {
    		mWriteLength++;
    		if (MORAFILTER_REPLACE_BYTE >= mWriteLength) {
    			out.write(b[off + i] ^ 0xff);
    		} else {
    			out.write(b[off + i]);
    		}
    	}
    }

	public int getmWriteLength() {
		return mWriteLength;
	}

	public void setmWriteLength(int mWriteLength) {
		this.mWriteLength = mWriteLength;
	}

}
