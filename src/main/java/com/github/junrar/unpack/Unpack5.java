package com.github.junrar.unpack;

import com.github.junrar.exception.RarException;
import com.github.junrar.exception.UnsupportedDictionarySizeException;
import com.github.junrar.unpack.decode.Compress;
import com.github.junrar.unpack.decode.Decode5;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Decodes data using compression algorithms of RAR 5.0 archives.
 */
public class Unpack5 {
	
    private static final int MAX_SIZE = 0x8000;

    /**
     * Reject RAR5 dictionaries above the engine's capability.
     *
     * <p>The runtime window is allocated by {@link #init(long, boolean)}.
     */
    public static final long CAPABILITY_MAX_WIN_SIZE = 0x1000000000L;

    private final ComprDataIO unpIO;
    private Unpack5Window window;
    // how many bytes we can read from our input
    private int readTop;

    // position in the input buffer beyond which more input has to be read
    // or the next block header has to be processed
    private int readBorder;

    private int inAddr; // current address in our input buffer
    private int inBit;

    private boolean extraDist;

    private int blockBitSize;
    private int headerSize;
    private boolean lastBlockInFile;
    private boolean tablePresent;

    private byte[] inBuf = new byte[0];

    private int blockStart; // start position of current block being processed
    private int blockSize; // size of current block being processed

    private final Decode5 ld = new Decode5(Compress.NC5);
    private final  Decode5 dd = new Decode5(Compress.DCX5);
    private final Decode5 ldd = new Decode5(Compress.LDC5);
    private final Decode5 rd = new Decode5(Compress.RC5);
    private final Decode5 bd = new Decode5(Compress.BC5);

    private long unpPtr;
    private long wrPtr;

    private boolean tablesRead5;
    private int lastLength;

    private long prevPtr;



    /**
     * Logical uncompressed size. Output beyond this size is not written.
     */
    private long destUnpSize;

    private long maxWinSize;

    // the last four match distances
    private final long[] oldDist;

    private long writeBorder;
    private long writtenFileSize;
    private int filtersApplied;

    private boolean firstWinDone;

    private final List<Unpack5Filter> filters;
    private byte[] filterSrcMemory;
    private byte[] filterDstMemory;

    
    public Unpack5(ComprDataIO unpIO, boolean extraDist) {
        this.unpIO = unpIO;
        this.extraDist = extraDist;
        this.oldDist = new long[4];
        this.filters = new ArrayList<Unpack5Filter>();
    }

    /**
     * Creates an instance without an input/output source.
     */
    Unpack5(boolean extraDist) {
        this(null, extraDist);
    }

    public boolean isExtraDist() {
        return extraDist;
    }

    public void setExtraDist(boolean extraDist) {
        this.extraDist = extraDist;
    }

    /**
     * Allocates the RAR5 sliding window and enforces the dictionary size limits.
     */
    public void init(long winSize, boolean solid) throws RarException {
        init(winSize, solid, unpIO.getMaxDictionarySize());
    }

    void init(long winSize, boolean solid, long maxDictionarySize) throws RarException {
        // Windows smaller than 256 KB (0x40000) are raised to that size.
        if (winSize < Unpack5Window.MIN_ALLOC) {
            winSize = Unpack5Window.MIN_ALLOC;
        }
        if (winSize > maxDictionarySize) {
            throw new UnsupportedDictionarySizeException(
                    "RAR5 dictionary " + winSize + " exceeds the configured maxDictionarySize " + maxDictionarySize);
        }
        if (winSize > CAPABILITY_MAX_WIN_SIZE) {
            throw new UnsupportedDictionarySizeException(
                    "RAR5 dictionary " + winSize + " exceeds the engine capability " + CAPABILITY_MAX_WIN_SIZE);
        }
        // An existing window is reused when it is large enough. A new window resets the tables.
        if (window == null || winSize > window.size()) {
            if (window != null && solid) {
                // Solid files share window contents, so the window cannot be reallocated inside a
                // solid set.
                throw new UnsupportedDictionarySizeException("solid RAR5 window must not grow mid-set");
            }
            window = new Unpack5Window(winSize);
            tablesRead5 = false;
        }
    }

    public Unpack5Window window() {
        return window;
    }

    void feed(byte[] src) {
        feed(src, src.length);
    }

    void feed(byte[] src, int readTop) {
        // The copy keeps 64 spare bytes past the data. getbits64 reads up to inAddr+8, so the bit
        // readers can look a few bytes beyond readTop without an index error.
        inBuf = Arrays.copyOf(src, Math.max(src.length, readTop) + 64);
        this.readTop = readTop;
        // Keeping the border 30 bytes short of readTop means the main loop refills before a single
        // symbol could run past the buffered data.
        readBorder = readTop - 30;
        inAddr = 0;
        inBit = 0;
    }

    private boolean unpReadBuf() throws IOException, RarException {
        if (unpIO == null) return false;
        int dataSize = readTop - inAddr; // data left to process
        if (dataSize < 0) return false;

        blockSize -= inAddr - blockStart;

        // If we left not processed data at the end of buffer, we move it
        // to buffer beginning and read more data starting from that point.
        if (inAddr > MAX_SIZE / 2) {
            if (dataSize > 0) {
                System.arraycopy(inBuf, inAddr, inBuf, 0, dataSize);
            }

            inAddr = 0;
            readTop = dataSize;
        } else {
            dataSize = readTop;
        }

        int readCode = 0;
        // If the buffer is already full, no read is issued and readCode stays 0.
        if (MAX_SIZE != dataSize) {
            readCode = unpIO.unpRead(inBuf, dataSize, MAX_SIZE - dataSize);
        }
        if (readCode > 0) {
            readTop += readCode;
        }
        readBorder = readTop - 30;
        blockStart = inAddr;
        if (blockSize != -1) {
            // The border never passes the last byte of the current block, so the block-end check
            // in unpack5 runs in time.
            readBorder = Math.min(readBorder, blockStart + blockSize - 1);
        }
        // Only an end-of-input result (-1) counts as failure. A read of zero bytes still returns
        // true.
        return (readCode != -1);
    }

    private boolean ensure(int n) throws IOException, RarException {
        // This is true when n bytes are buffered at inAddr. Otherwise the buffer is refilled, and
        // the result is true unless input has ended. It does not recheck that n bytes actually
        // arrived.
        return inAddr <= readTop - n || unpReadBuf();
    }

    int getbits() {
        // The code reads 24 bits and returns the 16 that start at inBit. For example, with inBit 3
        // it shifts right by 5 and masks to 16 bits.
        int bitField = (inBuf[inAddr] & 0xff) << 16 | (inBuf[inAddr + 1] & 0xff) << 8 | (inBuf[inAddr + 2] & 0xff);
        return ((bitField >>> (8 - inBit)) & 0xffFF);
    }

    int getbits32() {
        int bitField = (inBuf[inAddr] & 0xff) << 24 | (inBuf[inAddr + 1] & 0xff) << 16
                | (inBuf[inAddr + 2] & 0xff) << 8 | (inBuf[inAddr + 3] & 0xff);
        // This returns the 32 bits starting at inBit, taking the low bits from the fifth byte.
        return (bitField << inBit) | (inBuf[inAddr + 4] & 0xff) >>> (8 - inBit);
    }

    long getbits64() {
        long bitField = 0;
        for (int i = 0; i < 8; i++) {
            bitField = (bitField << 8) | (inBuf[inAddr + i] & 0xffL);
        }
        return (bitField << inBit) | (inBuf[inAddr + 8] & 0xff) >>> (8 - inBit);
    }

    void addbits(int bits) {
        // Worked example: inBit 5 plus 6 bits gives 11, so inAddr advances 1 byte and inBit
        // becomes 3.
        bits += inBit;
        inAddr += bits >>> 3;
        inBit = bits & 7;
    }

    private int fgetbits() {
        return getbits();
    }

    private void faddbits(int bits) {
        addbits(bits);
    }
    
	boolean readBlockHeader() throws IOException, RarException {
		headerSize = 0;
		if (!ensure(7)) {
			return false;
		}

		// Align the bit pointer to the next byte boundary.
		faddbits((8 - inBit) & 7);
		int bitField = fgetbits();
		int blockFlags = bitField >>> 8;
		faddbits(8);
		// The two size bits give 1 to 3 bytes for the block size. The value 4 is rejected as
		// malformed.
		int byteCount = ((blockFlags >>> 3) & 3) + 1;

		if (byteCount == 4)
		{
			return false;
		}

		// The header is one flags byte, one checksum byte and the block size bytes.
		headerSize = byteCount + 2;
		// This is the number of valid bits, 1 to 8, in the block's final byte. The end-of-block
		// test uses it.
		blockBitSize = (blockFlags & 7) + 1;

		int savedCheckSum = fgetbits() >>> 8;
		faddbits(8);
		int blockSize = 0;
		for (int i = 0; i < byteCount; i++) {
			blockSize += (fgetbits() >>> 8) << (i * 8);
			addbits(8);
		}
		this.blockSize = blockSize;


		// Calculate the checksum of the block header
		// and compare it to saved checksum. If it is correct, then block header is not corrupt.

		int blockCheckSum = 0x5a ^ blockFlags ^ blockSize ^ (blockSize >>> 8) ^ (blockSize >>> 16);

		if (((blockCheckSum) & 0xff) != savedCheckSum) {
			return false;
		}

		blockStart = inAddr;
		// From here, refills and the main loop treat blockStart + blockSize - 1 as the last byte
		// of this block.
		readBorder = Math.min(readBorder, blockStart + blockSize - 1);
		lastBlockInFile = (blockFlags & 0x40) != 0;
		tablePresent = (blockFlags & 0x80) != 0;
		return true;
	}

    boolean readTables() throws IOException, RarException {
        if (!tablePresent) return true;

        if (!ensure(25)) {
            return false;
        }

        final int[] bitLength = new int[Compress.BC5];

        for (int i = 0; i < bitLength.length; i++) {
            int length = (fgetbits() >>> 12) & 0xf;
            addbits(4);
            // A length of 15 is an escape. The next 4 bits give a zero-run count. A count of 0
            // means a real length of 15; otherwise count+2 zeros follow, so 3 gives 5 zeros.
            if (length == 15) {
                int zeroCount = (fgetbits() >>> 12) & 0xf;

                addbits(4);

                if (zeroCount != 0) {
                    zeroCount += 2;
                    while (zeroCount-- > 0 && i < bitLength.length) {
                        bitLength[i++] = 0;
                    }

                    // This undoes the loop's i++, since the zero run already advanced i.
                    i--;
                    continue;
                }
            }
            bitLength[i] = length;
        }

        makeDecodeTables(bitLength, 0, bd, Compress.BC5);

        final int distTableSize = extraDist ? Compress.DCX5 : Compress.DC5;
        final int tableSize = extraDist ? Compress.HUFF_TABLE_SIZE5X : Compress.HUFF_TABLE_SIZE5;
        final int[] table = new int[tableSize];

        for (int i = 0; i < tableSize; ) {
            if (!ensure(5)) {
                return false;
            }

            int number = decodeNumber(bd);

            // Codes 0 to 15 are literal lengths. Codes 16 and 17 repeat the previous length 3 to
            // 10 or 11 to 138 times. Codes 18 and 19 write that many zeros.
            if (number < 16) {
                table[i++] = number;
            } else if (number < 18) {
                int n;
                if (number == 16) {
                    n = (fgetbits() >>> 13) + 3;
                    addbits(3);
                } else {
                    n = (fgetbits() >>> 9) + 11;
                    addbits(7);
                }

                // A repeat needs a previous entry, so a repeat code at the start is rejected.
                if (i == 0) {
                    return false;
                }
                while (n-- > 0 && i < tableSize) {
                    table[i] = table[i - 1];
                    i++;
                }
            } else {
                int n;
                if (number == 18) {
                    n = (fgetbits() >>> 13) + 3;
                    addbits(3);
                } else {
                    n = (fgetbits() >>> 9) + 11;
                    addbits(7);
                }

                while (n-- > 0 && i < tableSize) {
                    table[i++] = 0;
                }
            }
        }
        tablesRead5 = true;

        // If decoding has consumed bits beyond the buffered data, the table is rejected.
        if (inAddr > readTop) {
            return false;
        }

        // The combined table holds, in order, 306 literal/length codes, distTableSize distance
        // codes, 16 low-distance codes and 44 repeat-length codes. That is why the offsets are
        // 306, 306+dist and 322+dist.
        makeDecodeTables(table, 0, ld, Compress.NC5);
        makeDecodeTables(table, Compress.NC5, dd, distTableSize);
        makeDecodeTables(table, Compress.NC5 + distTableSize, ldd, Compress.LDC5);
        makeDecodeTables(table, 322 + distTableSize, rd, Compress.RC5);

        return true;
    }

    /**
     * Builds canonical Huffman decode data from size bit lengths starting at offset. Lengths use
     * only their low 4 bits, and zero means the symbol is absent.
     */
    void makeDecodeTables(final int[] lenTab, final int offset, final Decode5 dec, final int size) {

        dec.setMaxNum(size);

        // Calculate how many entries for every bit length in lenTab we have.
        final int[] lenCount = new int[16];
        for (int i = 0; i < size; i++) {
            lenCount[lenTab[offset + i] & 0xF]++;
        }
        // We must not calculate the number of zero length codes.
        lenCount[0] = 0;

        final int[] decodeNum = dec.getDecodeNum();
        Arrays.fill(decodeNum, 0, size, 0);

        // Set the initial values for first (smallest) bit length.
        final int[] decodePos = dec.getDecodePos();
        final int[] decodeLen = dec.getDecodeLen();
        decodePos[0] = 0;
        decodeLen[0] = 0;
        int upperLimit = 0;
        for (int i = 1; i < 16; i++) {
            // Adjust the upper limit code.
            upperLimit += lenCount[i];
            // Left align the upper limit code.
            int leftAligendLimit = (upperLimit << (16 - i));
            // Prepare the upper limit code for next bit length.
            upperLimit *= 2;
            // Store the left aligned upper limit code.
            decodeLen[i] = leftAligendLimit;
            // Every item of this array contains the sum of all preceding items.
            // So it contains the start position in code list for every bit length.
            decodePos[i] = decodePos[i - 1] + lenCount[i - 1];
        }

        // A copy is advanced so that decodePos still holds each length's start index for
        // decodeNumber.
        int[] copyDecodePos = Arrays.copyOf(decodePos, decodePos.length);
        for (int i = 0; i < size; i++) {
            int curBitLength = lenTab[offset + i] & 0xF;
            if (curBitLength != 0) {
                int lastPosInDecodeNum = copyDecodePos[curBitLength];
                decodeNum[lastPosInDecodeNum] = i;
                copyDecodePos[curBitLength]++;
            }
        }

        int quickDataSize;
        // The literal/length table gets a 10-bit quick lookup. Smaller tables use 7 bits.
        if (size == Compress.NC5) {
            quickDataSize = Compress.MAX_QUICK_DECODE_BITS;
        } else {
            quickDataSize = 7;
        }
        dec.setQuickBits(quickDataSize);
        int quickDataLen = (1 << quickDataSize);
        int curBitLength = 1;
        int[] quickLen = dec.getQuickLen();
        int[] quickNum = dec.getQuickNum();
        for (int code = 0; code < quickDataLen; code++) {
            int bitField = code << (16 - quickDataSize);

            // Proceed to next bit length while bitField >= decodeLen[curBitLength].
            while (curBitLength < decodeLen.length && bitField >= decodeLen[curBitLength]) {
                curBitLength++;
            }
            quickLen[code] = curBitLength;
            int dist = bitField - decodeLen[curBitLength - 1];
            dist >>>= (16 - curBitLength);
            int pos;
            // For codes not covered by any valid length, the quick entry falls back to symbol 0.
            if (curBitLength < decodePos.length
                    && (pos = decodePos[curBitLength] + dist) < size) {
                quickNum[code] = decodeNum[pos];
            } else {
                quickNum[code] = 0;
            }
        }
    }

    int decodeNumber(Decode5 dec) {

        // Left aligned 15 bits long bit field.
        int bitField = getbits() & 0xfffe;
        int[] decodeLen = dec.getDecodeLen();
        int quickDataSize = dec.getQuickBits();

        // Codes shorter than the quick width are resolved with one table lookup.
        if (bitField < decodeLen[quickDataSize]) {
            int code = bitField >>> (16 - quickDataSize);
            addbits(dec.getQuickLen()[code]);
            return dec.getQuickNum()[code];
        }

        // Detect the real bit length for current code.
        int bits = 15;
        // Lengths quickDataSize+1 to 14 are searched. Anything else is treated as 15 bits.
        for (int i = quickDataSize + 1; i < 15; i++) {
            if (bitField < decodeLen[i]) {
                bits = i;
                break;
            }
        }

        addbits(bits);

        // Calculate the distance from the start code for current bit length.
        int dist = bitField - decodeLen[bits - 1];
        // Start codes are left aligned, but we need the normal right aligend
        // number. So we shift the distance to the right.
        dist >>>= (16 - bits);

        // Now we can calculate the position in the code list. It is the sum
        // of first position for current bit length and right aligned distance
        // between our bit field and start code for current bit length.
        int pos = dec.getDecodePos()[bits] + dist;

        // Out of bounds safety check required for damaged archives.
        if (pos >= dec.getMaxNum()) {
            pos = 0;
        }

        // Convert the position in the code list to position in alphabet
        // and return it.
        return dec.getDecodeNum()[pos];
    }

	public void setDestSize(long destSize)
	{
		destUnpSize = destSize;
	}

	private void unpInitData(boolean solid) {
		// Window positions wrap at the size of the allocated window, which may exceed the
		// archive's dictionary.
		maxWinSize = window.size();

		// In solid mode, distances, window position and tables carry over from the previous file.
		// Only input and filter state are reset.
		if (!solid) {
			Arrays.fill(oldDist, 0);
			lastLength = 0x0;
			unpPtr = 0;
			wrPtr = 0;
			prevPtr = 0;
			firstWinDone = false;
			tablesRead5 = false;

			// Initial write border: at most 4 MB ahead of the window start.
			writeBorder = wrapUp(Math.min(maxWinSize, Compress.UNPACK_MAX_WRITE));
		}
		initFilters();
		filtersApplied = 0;
		writtenFileSize = 0;
		readTop = 0;
		readBorder = 0;
		inAddr = 0;
		inBit = 0;
		blockStart = 0;
		blockSize = -1;
		
		// The buffer must hold MAX_SIZE bytes of input plus the 64-byte overread margin.
		if (inBuf.length < MAX_SIZE + 64) {
		    inBuf = new byte[MAX_SIZE + 64];
		}
	}

	private long wrapUp(long pos) {
		// A single subtraction is enough only while pos is below twice maxWinSize.
		return (pos >= maxWinSize) ? pos - maxWinSize : pos;
	}

	private long wrapDown(long pos) {
		return (pos < 0) ? pos + maxWinSize : pos;
	}

	public void unpack5(boolean solid) throws IOException, RarException {

		unpInitData(solid);
		// Decoding cannot start without a valid first block header and Huffman tables.
		if (!unpReadBuf() || !readBlockHeader() || !readTables() || !tablesRead5)
         {
             return;
         }

		while (true) {
			unpPtr = wrapUp(unpPtr);

			// The window has wrapped once unpPtr falls behind its previous value.
			if (prevPtr > unpPtr) {
				firstWinDone = true;
			}

			prevPtr = unpPtr;

			// Past the read border, either the block has ended and the next header is read, or
			// more input is fetched.
			if (inAddr >= readBorder) {
				while (true) {
					// The block ends when inAddr passes its last byte, or sits on it with at least
					// blockBitSize bits used.
					if (inAddr > blockStart + blockSize - 1 || inAddr == blockStart + blockSize - 1 && inBit >= blockBitSize) {
						if (lastBlockInFile) {
							unpWriteBuf();
							return;
						}
						if (!readBlockHeader() || !readTables()) {
							return;
						}
					} else {
						if (!unpReadBuf()) {
							unpWriteBuf();
							return;
						}
						break;
					}
				}
			}

			// Flush output before the decoder reaches the write border.
			if (wrapDown(writeBorder - unpPtr) <= Compress.MAX_INC_LZ_MATCH && writeBorder != unpPtr) {
				unpWriteBuf();
				if (writtenFileSize > destUnpSize) {
					return;
				}
			}

			int number = decodeNumber(ld);
			if (number < 256) {
				window.put(unpPtr++, (byte) number);
				continue;
			}

			// Symbols from 262 up are new matches. The length slot is number-262, and the distance
			// slot comes from dd.
			if (number >= 262) {
				int Length = slotToLength(number - 262);
				int distNumber = decodeNumber(dd);
				long distance;
				int bits = 0;

				// Slots 0 to 3 give distances 1 to 4. Otherwise bits = slot/2-1 and the base is
				// (2|low bit) << bits. For example, slot 9 gives bits 3 and base 24, so distances
				// run from 25 to 32.
				if (distNumber < 4) {
					distance = distNumber;
				}
				else {
					bits = distNumber / 2 - 1;
					distance = ((long) (2 | (distNumber & 1))) << bits;
				}

				++distance;

				if (bits > 0) {
					// For 4 or more extra bits, the top bits-4 are read raw and the low 4 come
					// from the ldd table.
					if (bits >= 4) {
						if (bits > 4) {
							long v;
							int shift;
							// More than 32 raw bits do not fit getbits32, so the 64-bit reader is
							// used.
							if (bits > 36) {
								v = getbits64();
								shift = 68 - bits;
							}
							else {
								v = (getbits32() & 0xffFFffFFL);
								// The shift keeps the top bits-4 of the 32 bits read. For example,
								// bits 10 gives a shift of 26 and keeps 6 bits.
								shift = 36 - bits;
							}
							distance += (v >>> shift) << 4;
							bits -= 4;
							addbits(bits);
						}
						distance += decodeNumber(ldd);
					}
					else {
						distance += (getbits() >>> (16 - bits));
						addbits(bits);
					}
				}

				// Long distances lengthen the match: +1 above 256, +2 above 8192, +3 above 262144.
				if (distance > 0x100) {
					Length++;
					if (distance > 0x2000) {
						Length++;
						if (distance > 0x40000) {
							Length++;
						}
					}
				}

				insertOldDist(distance);
				lastLength = Length;
				copyString(Length, distance);
				continue;
			}

			// 256 starts a filter, 257 repeats the last match, and 258 to 261 reuse one of the
			// four old distances.
			if (number == 256) {
				Unpack5Filter filter = new Unpack5Filter();
				if (!readFilter(filter) || !addFilter(filter)) {
					break;
				}
				continue;
			}
			if (number == 257) {
				// Before any match has been seen, lastLength is 0 and this symbol copies nothing.
				if (lastLength != 0) {
					copyString(lastLength, oldDist[0]);
				}
				continue;
			}

			int distNum = number - 258;
			long distance = oldDist[distNum];

			// Move the reused distance to the front of the list.
			{
				int i;
				for (i = distNum; i > 0; i--) {
					oldDist[i] = oldDist[i - 1];
				}
				oldDist[0] = distance;
			}

			// The reused distance gets a fresh length from rd, which uses the same slot scheme as
			// new matches.
			int Length = slotToLength(decodeNumber(rd));

			lastLength = Length;
			copyString(Length, distance);
		}

		unpWriteBuf();

	}

    /**
     * Copies stored (uncompressed) data to the output.
     */
    public void unstore() throws IOException, RarException {
        final byte[] buffer = new byte[0x10000];
        // This copies exactly destUnpSize bytes, or fewer if input ends early.
        for (long i = destUnpSize; i > 0;) {
            int len = unpIO.unpRead(buffer, 0, (int) Math.min(buffer.length, i));
            if (len <= 0) {
                break;
            }
            unpIO.unpWrite(buffer, 0, len);
            i -= len;
        }

    }

    /**
     * Slots below 8 give lengths 2 to 9. Otherwise lbits = slot/4-1. For example, slot 12 gives
     * lbits 2 and base 2+(4<<2)=18, so lengths run from 18 to 21.
     */
    private int slotToLength(int slot) {
        int length, lbits;
        if (slot < 8) {
            lbits = 0;
            length = slot + 2;
        }
        else {
            lbits = slot / 4 - 1;
            length = 2 + ((4 | (slot & 3)) << lbits);
        }

        if (lbits > 0) {
            length += (getbits()) >>> (16 - lbits);
            addbits(lbits);
        }
        return length;
    }

    private void insertOldDist(long distance) {
        oldDist[3] = oldDist[2];
        oldDist[2] = oldDist[1];
        oldDist[1] = oldDist[0];
        oldDist[0] = distance;
    }

    /**
     * Bytes are copied one at a time, so a distance shorter than the length repeats the recent
     * pattern.
     */
    private void copyString(int length, long distance) {

        // A distance reaching before the start of the decoded data
        // produces zero bytes.
        boolean crossPrevWindow = distance > unpPtr && (!firstWinDone || distance > maxWinSize);
        if (crossPrevWindow) {
            while (length-- > 0) {
                window.put(unpPtr, (byte) 0);
                unpPtr = wrapUp(unpPtr + 1);
            }
        } else {
            long destPtr = wrapDown(unpPtr - distance);
            while (length-- > 0) {
                window.put(unpPtr, window.get(destPtr));
                destPtr = wrapUp(destPtr + 1);
                unpPtr = wrapUp(unpPtr + 1);
            }
        }
    }

    private int readFilterData() {
        int bits = (fgetbits() >>> 14) + 1; // number of bytes, 1 to 4
        addbits(2);

        int byteCount = 0;
        for (int i = 0; i < bits; i++, addbits(8)) {
            // Filter numbers are stored little-endian, with one to four bytes.
            byteCount += (fgetbits() >>> 8) << (i * 8);
        }
        return byteCount;
    }

    boolean readFilter(Unpack5Filter filter) throws IOException, RarException {
        if (!ensure(16)) {
            return false;
        }

        // Target file offset of filtered block start.
        filter.setBlockStart(readFilterData() & 0xffffffffL);

        // Size of filtered block; blocks over 4 MB are ignored.
        filter.setBlockLength(readFilterData());
        // The unsigned compare treats a value with the top bit set as huge, so it too is zeroed.
        if (Integer.compareUnsigned(filter.getBlockLength(), Compress.MAX_FILTER_BLOCK_SIZE) > 0) {
            filter.setBlockLength(0);
        }
        // Filter type.
        filter.setType(fgetbits() >>> 13); // 3 bits
        faddbits(3);

        // Number of channels for delta filter.
        if (filter.getType() == Compress.FILTER_DELTA) {
            filter.setChannels((fgetbits() >>> 11) + 1); // 5 bits
            faddbits(5);
        }
        return true;
    }

    private boolean addFilter(Unpack5Filter filter) throws IOException {
        // At most 8192 filters are queued. A flush is tried first, and if that leaves the queue
        // full, all pending filters are dropped.
        if (filters.size() >= Compress.MAX_UNPACK_FILTERS) {
            unpWriteBuf(); // Write data, apply and flush filters.
            if (filters.size() >= Compress.MAX_UNPACK_FILTERS) {
                initFilters(); // Still too many filters, prevent excessive
                // memory use.
            }
        }
        // Defer filters that start beyond the data not yet written.
        filter.setNextWindow(wrPtr != unpPtr && wrapDown(wrPtr - unpPtr) <= filter.getBlockStart());

        // Convert the block start to a position in the window.
        filter.setBlockStart((filter.getBlockStart() + unpPtr) % maxWinSize);
        filters.add(filter);
        return true;
    }

    private void initFilters() {
        filters.clear();
    }

    /**
     * Types 1 to 3 change srcMemory in place. Delta writes to a shared buffer. Unknown types
     * return null, and the caller then writes nothing for that block.
     */
    byte[] applyFilter(byte[] srcMemory, final int block_length, final Unpack5Filter filter) {
        switch (filter.getType()) {
            case Compress.FILTER_E8:
            case Compress.FILTER_E8E9: {
                int file_offset, cur_pos = 0;
                int file_size = 0x1000000;

                final int cmp_byte2 = filter.getType() == Compress.FILTER_E8E9 ? 0xe9 : 0xe8;
                // Address conversion uses the file offset of the block, which is the number of
                // bytes written so far.
                file_offset = (int) writtenFileSize;

                // Each opcode needs 4 operand bytes after it inside the block.
                while (cur_pos + 4 < block_length) {
                    int cur_byte = (srcMemory[cur_pos++] & 0xff);
                    if (cur_byte == 0xe8 || cur_byte == cmp_byte2) {
                        // Positions are taken modulo 16 MB (0x1000000), the same size used for the
                        // address range checks below.
                        int offset = Integer.remainderUnsigned(cur_pos + file_offset, file_size);
                        int addr = rawGet4(srcMemory, cur_pos);

                        if ((addr & 0x80000000) != 0) { // addr < 0
                            if (((addr + offset) & 0x80000000) == 0) { // addr + offset >= 0
                                rawPut4(addr + file_size, srcMemory, cur_pos);
                            }
                        } else if (((addr - file_size) & 0x80000000) != 0) { // addr < file_size
                            rawPut4(addr - offset, srcMemory, cur_pos);
                        }
                        cur_pos += 4;
                    }
                }
                return srcMemory;
            }
            case Compress.FILTER_ARM: {
                int file_offset = (int) writtenFileSize;

                for (int i = 0; i < block_length - 3; i += 4) {
                    // Words whose top byte is 0xEB have their 24-bit little-endian operand reduced
                    // by the word's file position divided by 4.
                    if ((srcMemory[i + 3] & 0xff) == 0xeb) {
                        int offset = ((srcMemory[i + 0] & 0xff)
                                | (srcMemory[i + 1] & 0xff) << 8
                                | (srcMemory[i + 2] & 0xff) << 16) - ((file_offset + i) >>> 2);
                        srcMemory[i] = (byte) offset;
                        srcMemory[i + 1] = (byte) (offset >>> 8);
                        srcMemory[i + 2] = (byte) (offset >>> 16);
                    }
                }
                return srcMemory;
            }
            case Compress.FILTER_DELTA: {
                int channels = filter.getChannels();
                byte prevByte = 0;

                // Bytes from same channels are grouped to continual data blocks,
                // so we need to place them back to their interleaving positions.
                if (filterDstMemory == null || filterDstMemory.length < block_length) {
                    filterDstMemory = new byte[block_length];
                }
                byte[] dstMemory = filterDstMemory;

                for (int curChannel = 0, srcPos = 0; curChannel < channels; curChannel++) {
                    prevByte = 0;

                    for (int destPos = curChannel; destPos < block_length; destPos += channels) {
                        // Each channel is stored as a contiguous run of negated differences. A
                        // running subtraction restores the bytes at stride channels.
                        dstMemory[destPos] = (prevByte -= srcMemory[srcPos++]);
                    }
                }
                return dstMemory;
            }
            default:
                return null;
        }
    }

    /**
     * These are 32-bit little-endian reads and writes.
     */
    private static int rawGet4(byte[] data, int pos) {
        return (data[pos] & 0xff) | (data[pos + 1] & 0xff) << 8 | (data[pos + 2] & 0xff) << 16
                | (data[pos + 3] & 0xff) << 24;
    }

    private static void rawPut4(int value, byte[] data, int pos) {
        data[pos] = (byte) value;
        data[pos + 1] = (byte) (value >>> 8);
        data[pos + 2] = (byte) (value >>> 16);
        data[pos + 3] = (byte) (value >>> 24);
    }

    /**
     * Writes decoded data from wrPtr up to unpPtr, applying every filter whose block is fully
     * decoded. It stops at the first incomplete filter block so that its bytes are not written
     * unfiltered.
     */
    private void unpWriteBuf() throws IOException {

        long writtenBorder = wrPtr;
        final long fullWriteSize = wrapDown(unpPtr - writtenBorder);
        long writtenSize = fullWriteSize;
        int filtPos;
        boolean stopped = false;

        long fileStart;
        for (filtPos = 0; filtPos < filters.size(); filtPos++) {

            Unpack5Filter curFilter = filters.get(filtPos);

            // FILTER_NONE marks a filter that was already applied.
            if (curFilter.getType() == Compress.FILTER_NONE) {
                continue;
            }

            if (curFilter.isNextWindow()) {
                // The filter belongs to the next pass over the window; clear
                // the flag once its start lies within the data to write.
                if (wrapDown(curFilter.getBlockStart() - wrPtr) <= fullWriteSize) {
                    curFilter.setNextWindow(false);
                }
                continue;
            }

            fileStart = curFilter.getBlockStart();
            int blockLength = curFilter.getBlockLength();

            // Filters starting beyond the decoded data wait for a later flush.
            if (wrapDown(fileStart - writtenBorder) >= writtenSize) {
                continue;
            }

            // Unfiltered data in front of the filter start is written first.
            if (writtenBorder != fileStart) {
                unpWriteArea(writtenBorder, fileStart);
                writtenBorder = fileStart;
                writtenSize = wrapDown(unpPtr - writtenBorder);
            }

            if (blockLength > writtenSize) {
                // The filter block is not fully decoded yet; process it next time.
                stopped = true;
                wrPtr = writtenBorder;
                for (; filtPos < filters.size(); filtPos++) {
                    Unpack5Filter nextFilter = filters.get(filtPos);
                    if (nextFilter.getType() != Compress.FILTER_NONE) {
                        nextFilter.setNextWindow(false);
                    }
                }
                break;
            }

            // The filter block is fully decoded: apply the filter and write its output.
            if (blockLength > 0) {

                final long blockEnd = wrapUp(fileStart + blockLength);
                writtenBorder = blockEnd;

                if (filterSrcMemory == null || filterSrcMemory.length < blockLength) {
                    filterSrcMemory = new byte[blockLength];
                }
                byte[] srcMemory = filterSrcMemory;
                // The block is contiguous unless it wraps past the window end. blockEnd 0 means it
                // ends exactly at the end of the window.
                if (fileStart < blockEnd || blockEnd == 0) {
                    window.copyOut(fileStart, srcMemory, 0, blockLength);
                } else {
                    int firstPartLength = (int) (maxWinSize - fileStart);
                    window.copyOut(fileStart, srcMemory, 0, firstPartLength);
                    window.copyOut(0, srcMemory, firstPartLength, (int) blockEnd);
                }

                byte[] dstMemory = applyFilter(srcMemory, blockLength, curFilter);
                // The filter is marked as applied (FILTER_NONE), so the removal pass below drops it.
                curFilter.setType(Compress.FILTER_NONE);

                if (dstMemory != null) {
                    unpIO.unpWrite(dstMemory, 0, blockLength);
                    filtersApplied++;
                }
                // The file position advances even when the filter type was unknown and nothing was
                // written.
                writtenFileSize += blockLength;
                writtenSize = wrapDown(unpPtr - writtenBorder);
            }
        }

        // Remove filters processed above, if any.
        int removed = 0;
        // Unapplied filters are compacted in place, keeping their order, and the tail is then cut.
        for (filtPos = 0; filtPos < filters.size(); filtPos++) {
            Unpack5Filter filter = filters.get(filtPos);
            if (removed > 0) {
                filters.set(filtPos - removed, filter);
            }
            if (filter.getType() == Compress.FILTER_NONE) {
                removed++;
            }
        }
        if (removed > 0) {
            filters.subList(filters.size() - removed, filters.size()).clear();
        }

        if (!stopped) {
            unpWriteArea(writtenBorder, unpPtr);
            wrPtr = unpPtr;
        }
        // The next border lies up to 4 MB, or one window, ahead. It is pulled back to wrPtr when
        // unwritten data would otherwise be overwritten first.
        writeBorder = wrapUp(unpPtr + Math.min(maxWinSize, Compress.UNPACK_MAX_WRITE));
        if (writeBorder == unpPtr || wrPtr != unpPtr && wrapDown(wrPtr - unpPtr) < wrapDown(writeBorder - unpPtr)) {
            writeBorder = wrPtr;
        }

    }

    /**
     * Write a byte range over a linear or wrapped circular-window range.
     *
     * @param startPtr  Start position in window
     * @param endPtr    End position in window
     */
    private void unpWriteArea(long startPtr, long endPtr)
            throws IOException {
        // A range that wraps is written as two pieces: from start to the window end, then from 0
        // to end.
        if (endPtr < startPtr) {
            unpWriteData(startPtr, maxWinSize - startPtr);
            unpWriteData(0, endPtr);
        } else {
            unpWriteData(startPtr, endPtr - startPtr);
        }
    }

    private void unpWriteData(long data, long size) throws IOException {
        if (size <= 0) {
            return;
        }

        // Output is cut off at destUnpSize. Bytes decoded past the logical size are dropped, not
        // written.
        if (writtenFileSize >= destUnpSize) {
            return;
        }

        long remainingLength = Math.min(size, destUnpSize - writtenFileSize);
        // One range may need several writes, each with the chunk size returned by window.run.
        while (remainingLength > 0) {
            int chunkSize = window.run(data, remainingLength);
            unpIO.unpWrite(window.bufferAt(data), window.offsetAt(data), chunkSize);

            remainingLength -= chunkSize;
            data += chunkSize;
        }
        // This adds the full requested size, not the amount actually written. writtenFileSize can
        // therefore pass destUnpSize, and unpack5 checks for that after each flush to stop
        // decoding.
        writtenFileSize += size;
    }

    int getBlockSize() {
        return blockSize;
    }

    int getBlockBitSize() {
        return blockBitSize;
    }

    boolean isLastBlockInFile() {
        return lastBlockInFile;
    }

    boolean isTablePresent() {
        return tablePresent;
    }

    boolean isTablesRead() {
        return tablesRead5;
    }

    Decode5 ld() { return ld; }

    Decode5 dd() { return dd; }

    Decode5 ldd() { return ldd; }

    Decode5 rd() { return rd; }

    Decode5 bd() { return bd; }

    long[] oldDist() { return oldDist; }

    public int filtersApplied() { return filtersApplied; }

    int pendingFilterCount() { return filters.size(); }
}
