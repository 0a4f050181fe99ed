/*
 * Decodes bits from a given offset into text by switching between three encodings: a numeric mode
 * that packs two values into 7 bits, an alphanumeric mode with 5- and 6-bit codes, and an ISO mode
 * with 5-, 7- and 8-bit codes. BitCursor holds the shared position and current mode. Each segment
 * decoder reads while its run test matches, appends characters to the shared result builder, and
 * then switches mode on a marker pattern or stops. decode calls decodeChunk repeatedly, passes
 * each chunk's text through TextConverter.parseFields and carries a leftover numeric value into
 * the next chunk, ending once a chunk consumes no bits.
 */
package barcode.parser;

import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;

import com.google.zxing.common.BitArray;

public final class BitStreamDecoder {
    /**
     * Shared by all segment decoders: its position is the next unread bit and its mode picks the
     * decoder decodeSegments uses.
     */
    public final BitCursor cursor = new BitCursor();
    /**
     * Reused per chunk: decodeChunk clears it and seeds it with the carried prefix, so chunk texts
     * do not accumulate here.
     */
    public final StringBuilder result = new StringBuilder();
    public final BitArray bits;

    public BitStreamDecoder(BitArray bits) {
        this.bits = bits;
    }

    /**
     * Appends to the caller's stringBuilder and returns its contents. The local int cursor is a
     * bit offset, not the BitCursor field. When a chunk ends where it started, the text is
     * returned; otherwise the next chunk starts at the new position.
     */
    public String decode(StringBuilder stringBuilder, int bitOffset) throws NotFoundException, FormatException {
        String prefix = null;
        int cursor = bitOffset;

        while (true) {
            DecodeResult result = this.decodeChunk(cursor, prefix);
            String text = TextConverter.parseFields(result.getText());
            if (text != null){
                stringBuilder.append(text);
            }

            // A remainder is set by the numeric decoder when the first value of a pair reports an
            // end but the second does not; its text is prepended to the next chunk.
            if (result.hasRemainder()){
                prefix = String.valueOf(result.getRemainder());
            }
            else{
                prefix = null;
            }

            if (cursor == result.getNewPosition()) {
                return stringBuilder.toString();
            }

            cursor = result.getNewPosition();
        }
    }

    /**
     * The null check covers decodeSegments ending without a result; then only the position and the
     * text gathered so far are returned.
     */
    public DecodeResult decodeChunk(int startOffset, String prefix) throws FormatException {
        this.result.setLength(0);
        if (prefix != null) {
            this.result.append(prefix);
        }

        this.cursor.setPosition(startOffset);
        DecodeResult decodeResult = this.decodeSegments();
        if (decodeResult != null && decodeResult.hasRemainder()) {
            return new DecodeResult(this.cursor.getPosition(), this.result.toString(), decodeResult.getRemainder());
        } else {
            return new DecodeResult(this.cursor.getPosition(), this.result.toString());
        }
    }

    private DecodeResult decodeSegments() throws FormatException {
        boolean done;
        SegmentResult result;
        int initialCursor;
        // Keeps going while segments consume bits and none has finished the data
        do {
            initialCursor = this.cursor.getPosition();
            // The mode is read afresh on each pass, so a switch made by one segment decoder
            // selects the next decoder.
            if (this.cursor.isAlphaMode()) {
                result = this.decodeAlphaSegment();
                done = result.isFinished();
            } else if (this.cursor.isIsoMode()) {
                result = this.decodeIsoSegment();
                done = result.isFinished();
            } else {
                result = this.decodeMixedSegment();
                done = result.isFinished();
            }
        } while(initialCursor != this.cursor.getPosition() && !done);

        // Returns the last segment's result; a segment that only switched modes or made no
        // progress is unfinished.
        return result.getResult();
    }

    private SegmentResult decodeAlphaSegment() {
        // Reads characters while the next bits form one; a character reporting an end marker
        // returns the text so far as finished.
        while(this.isAlphanumericRun(this.cursor.getPosition())) {
            CharResult charResult = readAlphanumericChar(this.cursor.getPosition());
            this.cursor.setPosition(charResult.getNewPosition());
            if (charResult.isEndMarker()) {
                DecodeResult decoded = new DecodeResult(this.cursor.getPosition(), this.result.toString());
                return new SegmentResult(decoded, true);
            }

            this.result.append(charResult.getValue());
        }

        // After the run, three zero bits switch to numeric mode, the 00100 pattern switches to ISO
        // mode, and anything else leaves mode and position unchanged, which ends the
        // decodeSegments loop.
        if (isTerminator(this.cursor.getPosition())) {
            this.cursor.advance(3);
            this.cursor.setNumericMode();
        } else if (isAlphaPadding(this.cursor.getPosition())) {
            // Skips the five pattern bits, or jumps to the end when fewer remain, so the position
            // never passes getSize().
            if (this.cursor.getPosition() + 5 < this.bits.getSize()) {
                this.cursor.advance(5);
            } else {
                this.cursor.setPosition(this.bits.getSize());
            }

            this.cursor.setIsoMode();
        }

        return new SegmentResult(false);
    }

    private SegmentResult decodeIsoSegment() throws FormatException {
        while(isIsoRun(this.cursor.getPosition())) {
            CharResult charResult = readIsoChar(this.cursor.getPosition());
            this.cursor.setPosition(charResult.getNewPosition());
            if (charResult.isEndMarker()) {
                DecodeResult decoded = new DecodeResult(this.cursor.getPosition(), this.result.toString());
                return new SegmentResult(decoded, true);
            }

            this.result.append(charResult.getValue());
        }

        // Same marker patterns as the alphanumeric decoder, except that 00100 leads back to
        // alphanumeric mode.
        if (isTerminator(this.cursor.getPosition())) {
            this.cursor.advance(3);
            this.cursor.setNumericMode();
        } else if (isAlphaPadding(this.cursor.getPosition())) {
            if (this.cursor.getPosition() + 5 < this.bits.getSize()) {
                this.cursor.advance(5);
            } else {
                this.cursor.setPosition(this.bits.getSize());
            }

            this.cursor.setAlphaMode();
        }

        return new SegmentResult(false);
    }

    private SegmentResult decodeMixedSegment() throws FormatException {
        // Each 7-bit block yields two values. A first value reporting an end stops, keeping the
        // second as remainder unless it also ends; a second reporting an end stops after the first
        // is appended.
        while(isTextRun(this.cursor.getPosition())) {
            CountResult countResult = readCharCountBlock(this.cursor.getPosition());
            this.cursor.setPosition(countResult.getNewPosition());
            if (countResult.isFirstDigitEnd()) {
                DecodeResult decoded;
                if (countResult.isSecondDigitEnd()) {
                    decoded = new DecodeResult(this.cursor.getPosition(), this.result.toString());
                } else {
                    decoded = new DecodeResult(this.cursor.getPosition(), this.result.toString(), countResult.getSecondDigit());
                }

                return new SegmentResult(decoded, true);
            }

            this.result.append(countResult.getFirstDigit());
            if (countResult.isSecondDigitEnd()) {
                DecodeResult decoded = new DecodeResult(this.cursor.getPosition(), this.result.toString());
                return new SegmentResult(decoded, true);
            }

            this.result.append(countResult.getSecondDigit());
        }

        // Four zero bits switch to alphanumeric mode and are skipped; otherwise the position stays
        // put and decodeSegments stops.
        if (this.isBoundary(this.cursor.getPosition())) {
            this.cursor.setAlphaMode();
            this.cursor.advance(4);
        }

        return new SegmentResult(false);
    }

    // Reads length bits starting at start, most significant bit first
    public static int extractBits(BitArray bits, int start, int length) {
        // Example: bits 1,0,1 read with length 3 set 1<<2 and 1<<0, giving 5.
        int result = 0;
        for(int i = 0; i < length; ++i) {
            if (bits.get(start + i)) {
                result |= 1 << length - i - 1;
            }
        }

        return result;
    }

    /**
     * Splits a 7-bit value v into (v-8)/11 and (v-8)%11; e.g. v = 100 gives 92/11 = 8 and 92%11 =
     * 4. isTextRun admits only blocks whose first four bits are not all zero, so v is at least 8
     * and both results fall in 0..10.
     */
    private CountResult readCharCountBlock(int start) throws FormatException {
        int length = 10;
        int encoded7 = 7;
        // With fewer than seven bits left, which isTextRun allows only when at least four remain,
        // a 4-bit value n is read: 0 gives 10 for both values, any other n gives n-1 and 10, and
        // the position jumps to the end.
        if (start + encoded7 > this.bits.getSize()) {
            int last4 = this.readBitsAt(start, 4);
            if (last4 == 0) {
                return new CountResult(this.bits.getSize(), length, length);
            } else {
                return new CountResult(this.bits.getSize(), last4 - 1, length);
            }
        } else {
            int encoded = this.readBitsAt(start, encoded7);
            int count = (encoded - 8) / 11;
            int paddingItems = (encoded - 8) % 11;
            return new CountResult(start + encoded7, count, paddingItems);
        }
    }

    /**
     * True only when three bits exist at offset and all are zero.
     */
    private boolean isTerminator(int offset) {
        int end = offset + 3;
        if (end > this.bits.getSize()) {
            return false;
        } else {
            while(offset < end) {
                if (this.bits.get(offset)) {
                    return false;
                }

                ++offset;
            }

            return true;
        }
    }

    /**
     * Matches 00100; near the end only the bits that exist are checked, so a lone 0 or 00 at the
     * very end also matches.
     */
    private boolean isAlphaPadding(int offset) {
        if (offset + 1 > this.bits.getSize()) {
            return false;
        } else {
            for(int i = 0; i < 5 && i + offset < this.bits.getSize(); ++i) {
                if (i == 2) {
                    if (!this.bits.get(offset + 2)) {
                        return false;
                    }
                } else if (this.bits.get(offset + i)) {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Matches four zero bits, or all remaining bits zero when fewer than four are left.
     */
    private boolean isBoundary(int offset) {
        if (offset + 1 > this.bits.getSize()) {
            return false;
        } else {
            for(int i = 0; i < 4 && i + offset < this.bits.getSize(); ++i) {
                if (this.bits.get(offset + i)) {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Accepts a 5-bit value 5..15 or a 6-bit value 16..62. A 6-bit value 16..31 already starts
     * with a 5-bit value 8..15, so the second test in effect adds 32..62, the range
     * readAlphanumericChar maps.
     */
    private boolean isAlphanumericRun(int offset) {
        if (offset + 5 > this.bits.getSize()) {
            return false;
        } else {
            int encoded5 = this.readBitsAt(offset, 5);
            if (encoded5 >= 5 && encoded5 < 16) {
                return true;
            } else if (offset + 6 > this.bits.getSize()) {
                return false;
            } else {
                int encoded6 = this.readBitsAt(offset, 6);
                return encoded6 >= 16 && encoded6 < 63;
            }
        }
    }

    /**
     * Accepts a 5-bit value 5..15, a 7-bit value 64..115 or an 8-bit value 232..252, the same
     * ranges readIsoChar maps.
     */
    private boolean isIsoRun(int offset) {
        if (offset + 5 > this.bits.getSize()) {
            return false;
        } else {
            int encoded5 = this.readBitsAt(offset, 5);
            if (encoded5 >= 5 && encoded5 < 16) {
                return true;
            } else if (offset + 7 > this.bits.getSize()) {
                return false;
            } else {
                int encoded7 = this.readBitsAt(offset, 7);
                if (encoded7 >= 64 && encoded7 < 116) {
                    return true;
                } else if (offset + 8 > this.bits.getSize()) {
                    return false;
                } else {
                    int encoded8 = this.readBitsAt(offset, 8);
                    return encoded8 >= 232 && encoded8 < 253;
                }
            }
        }
    }

    /**
     * With seven or more bits left, a block exists when any of the first four bits is set; with
     * four to six bits left it always counts, and readCharCountBlock reads the short form.
     */
    private boolean isTextRun(int offset) {
        if (offset + 7 > this.bits.getSize()) {
            return offset + 4 <= this.bits.getSize();
        } else {
            for(int i = offset; i < offset + 3; ++i) {
                if (this.bits.get(i)) {
                    return true;
                }
            }

            return this.bits.get(offset + 3);
        }
    }

    /**
     * 5-bit values 5..14 give the digits, e.g. 7 gives 7+48-5 = 50, '2'; 6-bit values 32..57 add
     * 33, so 32 gives 'A' and 57 gives 'Z'.
     */
    private CharResult readAlphanumericChar(int offset) {
        int encoded5 = this.readBitsAt(offset, 5);
        if (encoded5 == 15) {
            return new CharResult(offset + 5, '$');
        } else {
            if (encoded5 >= 5 && encoded5 < 15) {
                return new CharResult(offset + 5, (char)(encoded5 + 48 - 5));
            } else {
                int encoded6 = this.readBitsAt(offset, 6);
                if (encoded6 >= 32 && encoded6 < 58) {
                    return new CharResult(offset + 6, (char)(encoded6 + 33));
                } else {
                    char c;
                    switch(encoded6) {
                        case 58:
                            c = '*';
                            break;
                        case 59:
                            c = ',';
                            break;
                        case 60:
                            c = '-';
                            break;
                        case 61:
                            c = '.';
                            break;
                        case 62:
                            c = '/';
                            break;
                        default:
                            throw new IllegalStateException("Decoding invalid alphanumeric value: " + encoded6);
                    }

                    return new CharResult(offset + 6, c);
                }
            }
        }
    }

    /**
     * Uses the same 5-bit digit codes; 7-bit values 64..89 add 1 (64 gives 'A'), 90..115 add 7 (90
     * gives 'a'), 8-bit values 232..252 come from the switch, and any other value throws
     * FormatException.
     */
    private CharResult readIsoChar(int offset) throws FormatException {
        int encoded5 = this.readBitsAt(offset, 5);
        if (encoded5 == 15) {
            return new CharResult(offset + 5, '$');
        } else {
            if (encoded5 >= 5 && encoded5 < 15) {
                return new CharResult(offset + 5, (char)(encoded5 + 48 - 5));
            } else {
                int encoded7 = this.readBitsAt(offset, 7);
                if (encoded7 >= 64 && encoded7 < 90) {
                    return new CharResult(offset + 7, (char)(encoded7 + 1));
                } else if (encoded7 >= 90 && encoded7 < 116) {
                    return new CharResult(offset + 7, (char)(encoded7 + 7));
                } else {
                    int encoded8 = this.readBitsAt(offset, 8);
                    char c;
                    switch(encoded8) {
                        case 232:
                            c = '!';
                            break;
                        case 233:
                            c = '"';
                            break;
                        case 234:
                            c = '%';
                            break;
                        case 235:
                            c = '&';
                            break;
                        case 236:
                            c = '\'';
                            break;
                        case 237:
                            c = '(';
                            break;
                        case 238:
                            c = ')';
                            break;
                        case 239:
                            c = '*';
                            break;
                        case 240:
                            c = '+';
                            break;
                        case 241:
                            c = ',';
                            break;
                        case 242:
                            c = '-';
                            break;
                        case 243:
                            c = '.';
                            break;
                        case 244:
                            c = '/';
                            break;
                        case 245:
                            c = ':';
                            break;
                        case 246:
                            c = ';';
                            break;
                        case 247:
                            c = '<';
                            break;
                        case 248:
                            c = '=';
                            break;
                        case 249:
                            c = '>';
                            break;
                        case 250:
                            c = '?';
                            break;
                        case 251:
                            c = '_';
                            break;
                        case 252:
                            c = ' ';
                            break;
                        default:
                            throw FormatException.getFormatInstance();
                    }

                    return new CharResult(offset + 8, c);
                }
            }
        }
    }

    public int readBitsAt(int offset, int length) {
        return extractBits(this.bits, offset, length);
    }
}
