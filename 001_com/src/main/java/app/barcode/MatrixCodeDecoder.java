/*
 * Turns a BitMatrix read from an image into a DecoderResult. It reads codewords with
 * BitMatrixParser, corrects them with Reed-Solomon over ZXing's 64-element MaxiCode field, and
 * passes the data codewords to DecodedBitStreamParser. The first 20 codewords form one block that
 * is corrected first, because the mode in codeword 0 decides the layout of the rest. The remaining
 * codewords are corrected as two interleaved halves, one at even positions and one at odd
 * positions. An unknown mode ends with FormatException, and an uncorrectable block ends with
 * ChecksumException.
 */
package app.barcode;

import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.common.reedsolomon.GenericGF;
import com.google.zxing.common.reedsolomon.ReedSolomonDecoder;
import com.google.zxing.common.reedsolomon.ReedSolomonException;

import java.util.Map;

public final class MatrixCodeDecoder {

    /**
     * Built once in the constructor and reused for every block of every call.
     */
    public final ReedSolomonDecoder rsDecoder;

    /**
     * correctInterleaved tests i % 2 == parity - 1, so PARITY_EVEN takes offsets 0, 2, 4… from
     * start, PARITY_ODD takes 1, 3, 5…, and PARITY_ALL takes every codeword.
     */
    public static final int PARITY_ALL = 0;
    public static final int PARITY_EVEN = 1;
    public static final int PARITY_ODD = 2;

    public MatrixCodeDecoder() {
        rsDecoder = new ReedSolomonDecoder(GenericGF.MAXICODE_FIELD_64);
    }

    /**
     * <p>将给定的 {@link BitMatrix} 转换为文字消息，忽略应用程序中可能需要的任何提示。
     *
     * @param bits 从图像中提取的点矩阵; 不能为空
     * @return 编码为字节、解码为字符和附加文字元数据的文本
     * @throws ChecksumException 如果 Reed-Solomon 里德-所罗门代码校验错误，则引发
     * @throws FormatException   如果二维码根本没有被解码
     */
    public DecoderResult decode(BitMatrix bits) throws ChecksumException, FormatException {
        // decodeWithHints does not read the hints, so passing null changes nothing.
        return decodeWithHints(bits, null);
    }

    /**
     * <p>类似于 {@link #decode(BitMatrix)}，但包含解码提示。
     *
     * @param bits 从图像中提取的点矩阵; 不能为空
     * @param hints 解码选项，可能是空的
     * @return 编码为字节、解码为字符和附加文字元数据的文本
     * @throws ChecksumException 如果 Reed-Solomon 里德-所罗门代码校验错误，则引发
     * @throws FormatException   如果二维码根本没有被解码
     */
    public DecoderResult decodeWithHints(BitMatrix bits, Map<DecodeHintType,?> hints) throws FormatException, ChecksumException {

        BitMatrixParser parser = new BitMatrixParser(bits);

        byte[] codewords = parser.readCodewords();

        // 前 10 个数据码字和 10 个纠错码字先做纠错，再从第一个字节读取模式
        correctInterleaved(codewords, 0, 10, 10, PARITY_ALL);

        int typeInfo = codewords[0] & 0x0F;

        byte[] resultBytes;

        int numECCodewords;

        // Modes 2 to 4 put 84 data and 40 error-correction codewords after the primary block,
        // while mode 5 puts 68 and 56. Both total 124, so each parity half holds 62 codewords.
        switch (typeInfo) {
            case 0x02:
            case 0x03:
            case 0x04:
                numECCodewords = 40;
                // 纠正交错传送的数据块的奇偶校验字节集
                correctInterleaved(codewords, 20, 84, numECCodewords, PARITY_EVEN);
                correctInterleaved(codewords, 20, 84, numECCodewords, PARITY_ODD);
                resultBytes = new byte[94];
                break;
            case 0x05:
                numECCodewords = 56;
                correctInterleaved(codewords, 20, 68, numECCodewords, PARITY_EVEN);
                correctInterleaved(codewords, 20, 68, numECCodewords, PARITY_ODD);
                resultBytes = new byte[78];
                break;
            default:
                throw FormatException.getFormatInstance();
        }

        System.arraycopy(codewords, 0, resultBytes, 0, 10);
        // Codewords 10 to 19 are primary error correction and are skipped. For mode 5 this copies
        // codewords 20 to 87 into result bytes 10 to 77.
        System.arraycopy(codewords, 20, resultBytes, 10, resultBytes.length - 10);

        return DecodedBitStreamParser.decode(resultBytes, typeInfo);
    }

    /**
     * Gathers the selected codewords, corrects them in place, then writes back only the data
     * positions. The error-correction bytes in bytes keep their read values.
     */
    private void correctInterleaved(byte[] bytes,
                                            int start,
                                            int dataCodewords,
                                            int numECCodewords,
                                            int parity) throws ChecksumException {
        int totalCodewords = dataCodewords + numECCodewords;
        int totalCodewordsInParts = parity == PARITY_ALL ? totalCodewords : (totalCodewords / 2);
        int[] codewordBytes = new int[totalCodewordsInParts];
        for (int i = 0; i < totalCodewords; i++) {
            if (parity == PARITY_ALL || i % 2 == parity - 1) {
                // Example, even pass of mode 5: 124 codewords, offsets 0, 2 … 122 land in slots 0
                // … 61 of a 62-entry array.
                codewordBytes[i / (parity == PARITY_ALL ? 1 : 2)] = bytes[i + start] & 0xFF;
            }
        }
        try {
            // The error-correction count is halved for a parity pass, matching the split of the
            // codewords.
            rsDecoder.decode(codewordBytes, numECCodewords / (parity == PARITY_ALL ? 1 : 2));
        } catch (ReedSolomonException ignored) {
            throw ChecksumException.getChecksumInstance();
        }
        for (int i = 0; i < dataCodewords; i++) {
            if (parity == PARITY_ALL || i % 2 == parity - 1) {
                bytes[i + start] = (byte) codewordBytes[i / (parity == PARITY_ALL ? 1 : 2)];
            }
        }
    }

}
