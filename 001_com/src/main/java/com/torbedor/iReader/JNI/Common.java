package com.torbedor.iReader.JNI;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Protection of the account data the app keeps on the device: a keyed scrambling of byte
 * buffers (DataEncode and DataDecode undo each other for the same key) and files that carry a
 * CRC-16 of their data in two trailing bytes.
 */
public class Common {

	/** Scrambles the first len bytes of data in place with a key stream from key. */
	public static void DataEncode(byte[] data, int len, int key) {
		scramble(data, len, key);
	}

	/** Undoes DataEncode with the same key. */
	public static void DataDecode(byte[] data, int len, int key) {
		scramble(data, len, key);
	}

	private static void scramble(byte[] data, int len, int key) {
		if (data == null) {
			return;
		}
		int state = key ^ 0x5bd1e995;
		for (int i = 0; i < len && i < data.length; i++) {
			// xorshift key stream; XOR makes encoding and decoding the same step
			state ^= state << 13;
			state ^= state >>> 17;
			state ^= state << 5;
			data[i] ^= (byte) state;
		}
	}

	/** Writes the first len bytes of data and their CRC-16. Returns 0, or -1 on failure. */
	public static int FileSaveDataCRC(String fileName, byte[] data, int len) {
		try (FileOutputStream out = new FileOutputStream(fileName)) {
			int crc = crc16(data, len);
			out.write(data, 0, len);
			out.write(crc >> 8);
			out.write(crc);
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	/**
	 * Reads len bytes into data and checks them against the CRC-16 after them. Returns 0, or -1
	 * when the file is short, unreadable or its data does not match the CRC.
	 */
	public static int FileLoadDataCRC(String fileName, byte[] data, int len) {
		try (FileInputStream in = new FileInputStream(fileName)) {
			byte[] buf = new byte[len + 2];
			int read = 0;
			while (read < buf.length) {
				int n = in.read(buf, read, buf.length - read);
				if (n < 0) {
					return -1;
				}
				read += n;
			}
			int crc = ((buf[len] & 0xff) << 8) | (buf[len + 1] & 0xff);
			if (crc != crc16(buf, len)) {
				return -1;
			}
			System.arraycopy(buf, 0, data, 0, len);
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	/** CRC-16/CCITT-FALSE. */
	private static int crc16(byte[] data, int len) {
		int crc = 0xffff;
		for (int i = 0; i < len; i++) {
			crc ^= (data[i] & 0xff) << 8;
			for (int b = 0; b < 8; b++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
		}
		return crc & 0xffff;
	}
}
