package com.ralrilor.app.filemanager.common.codec;

import java.util.Arrays;

/**
 * Base for block codecs: unitSize raw bytes map to encodedBlockSize encoded bytes, with output
 * buffered in a CodecState.
 */
public abstract class BaseCodec {
    /**
     * Holds the state of a single encoding or decoding run.
     */
    public static class CodecState {
        /**
         * Place holder for the bytes we're dealing with for our based logic. Bitwise operations store and extract the
         * encoding or decoding from this variable.
         */
        int ibitWorkArea;

        /**
         * Place holder for the bytes we're dealing with for our based logic. Bitwise operations store and extract the
         * encoding or decoding from this variable.
         */
        long lbitWorkArea;

        /**
         * Buffer for streaming.
         */
        byte[] buffer;

        /**
         * Position where next character should be written in the buffer.
         */
        int pos;

        /**
         * Position where next character should be read from the buffer.
         */
        int readPos;

        /**
         * Boolean flag to indicate the EOF has been reached. Once EOF has been reached, this object becomes useless,
         * and must be thrown away.
         */
        boolean eof;

        /**
         * Variable tracks how many characters have been written to the current line. Only used when encoding. We use it
         * to make sure each encoded line never goes beyond lineLength (if lineLength &gt; 0).
         */
        int currentLinePos;

        /**
         * Writes to the buffer only occur after every 3/5 reads when encoding, and every 4/8 reads when decoding. This
         * variable helps track that.
         */
        int modulus;

        CodecState() {
        }

        /**
         * Debug method.
         *
         * @return A string suitable for debugging.
         */
        @Override
        public String toString() {
            return String.format("%s[buffer=%s, currentLinePos=%s, eof=%s, ibitWorkArea=%s, lbitWorkArea=%s, "
                            + "modulus=%s, pos=%s, readPos=%s]", this.getClass().getSimpleName(), Arrays.toString(buffer),
                    currentLinePos, eof, ibitWorkArea, lbitWorkArea, modulus, pos, readPos);
        }
    }

    /**
     * Number of bytes in an unencoded block.
     */
    private final int unitSize;

    /**
     * Number of bytes in an encoded block.
     */
    private final int encodedBlockSize;

    /**
     * Line length used for chunking; if set to zero there is no limit.
     */
    protected final int lineLength;
    private final int lineSeparatorLength;


    /**
     * Byte used for padding.
     */
    protected final byte padByte;

    @Deprecated
    protected final byte padding;

    protected BaseCodec(int unitSize, int encodedBlockSize, int lineLength, int lineSeparatorLength) {
        // Default pad byte 61 is '='.
        this(unitSize, encodedBlockSize, lineLength, lineSeparatorLength, (byte) 61); // '='
    }


    protected BaseCodec(int unitSize, int encodedBlockSize, int lineLength, int lineSeparatorLength, byte padByte) {
        // padding is always '=' whatever padByte is given.
        this.padding = 61; // '='
        this.unitSize = unitSize;
        this.encodedBlockSize = encodedBlockSize;
        boolean useChunking = lineLength > 0 && lineSeparatorLength > 0;
        // Rounded down to whole encoded blocks, e.g. 70 with block size 4 gives 68. It is 0,
        // meaning no chunking, unless both lengths are positive.
        this.lineLength = useChunking ? (lineLength / encodedBlockSize) * encodedBlockSize : 0;
        this.lineSeparatorLength = lineSeparatorLength;
        this.padByte = padByte;
    }

    /**
     * The first call allocates the default size and resets both positions. Later calls double the
     * size once and copy, keeping pos and readPos.
     */
    private byte[] ensureBuffer(CodecState context) {
        if (context.buffer == null) {
            context.buffer = new byte[getDefaultBufferSize()];
            context.pos = 0;
            context.readPos = 0;
        } else {
            byte[] b = new byte[context.buffer.length * 2];
            System.arraycopy(context.buffer, 0, b, 0, context.buffer.length);
            context.buffer = b;
        }
        return context.buffer;
    }

    /**
     * Subclasses may override the initial size.
     */
    protected int getDefaultBufferSize() {
        return 8192;
    }

    /**
     * Returns the amount of buffered data available for reading.
     *
     * @param context the context to be used
     * @return The amount of buffered data available for reading.
     */
    int available(CodecState context) { // package protected for access from I/O streams
        // A null buffer means nothing is pending.
        return context.buffer != null ? context.pos - context.readPos : 0;
    }

    /**
     * Processes the given input into the buffer of the context. An inAvail below zero signals EOF.
     * 
     * @param in
     *            input array
     * @param inPos
     *            intput array offset
     * @param inAvail
     *            input array available
     * @param context
     *            the context to be used
     */
    abstract void encode(byte[] in, int inPos, int inAvail, CodecState context);

    /**
     * Returns true if the byte is accepted as a valid character by the codec.
     * 
     * @param arrayOctet
     *            the readin octet to be analyzed.
     * @return true if the byte is accepted as a valid character by the codec;otherwise, return false.
     */
    protected abstract boolean isInAlphabet(byte arrayOctet);

    protected byte[] ensureCapacity(int minCapacity, CodecState context) {
        // Reallocates only when the buffer is missing or cannot fit minCapacity bytes past pos.
        if (context.buffer == null || context.buffer.length < context.pos + minCapacity) {
            return ensureBuffer(context);
        }
        return context.buffer;
    }

    /**
     * Copies at most bAvail bytes and frees the buffer once drained. It returns -1 only after EOF
     * with nothing buffered, otherwise 0.
     */
    int readResults(byte[] b, int bPos, int bAvail, CodecState context) {
        if (context.buffer != null) {
            final int len = Math.min(available(context), bAvail);
            System.arraycopy(context.buffer, context.readPos, b, bPos, len);
            context.readPos += len;
            if (context.readPos >= context.pos) {
                context.buffer = null; // so hasData() will return false, and this method can return -1
            }
            return len;
        }
        return context.eof ? -1 : 0;
    }

    /**
     * One fresh state per call: a data pass, an EOF pass with inAvail -1, then a full drain. Null
     * or empty input is returned as the same reference.
     */
    public byte[] decode(byte[] pArray) {
        if (pArray == null || pArray.length == 0) {
            return pArray;
        }
        final CodecState context = new CodecState();
        this.encode(pArray, 0, pArray.length, context);
        this.encode(pArray, 0, -1, context); // Notify encoder of EOF.
        // Sized to exactly what is pending, so one readResults drains it.
        final byte[] buf = new byte[context.pos - context.readPos];
        this.readResults(buf, 0, buf.length, context);
        return buf;
    }

    /**
     * Stops at the first pad or alphabet byte; null gives false.
     */
    protected boolean containsAlphabetOrPad(final byte[] arrayOctet) {
        if (arrayOctet == null) {
            return false;
        }
        for (final byte element : arrayOctet) {
            if (padByte == element || isInAlphabet(element)) {
                return true;
            }
        }
        return false;
    }

    /**
     *
     * Returns the expected length of the encoded data.
     * 
     * @param pArray
     *            Data array to be modeled by string.
     *
     * @return expected length
     */
    public long getEncodedLength(byte[] pArray) {
        // Calculate non-chunked size - rounded up to allow for padding
        // cast to long is needed to avoid possibility of overflow
        long len = ((pArray.length + unitSize - 1) / unitSize) * (long) encodedBlockSize;
        if (lineLength > 0) { // We're using chunking
            // Round up to nearest multiple
            len += ((len + lineLength - 1) / lineLength) * lineSeparatorLength;
        }
        // Example: 10 bytes with unitSize 3 and block size 4 give 4 blocks, or 16. With lineLength
        // 76 and separator length 2, one separator is added, giving 18.
        return len;
    }

}
