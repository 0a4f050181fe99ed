/*
 * Reads a dictionary packed in a zip archive. The constructor derives the extraction folder from
 * the archive path and runs init. init opens the zip and fills inherited fields from the header,
 * word list and offset index, plus an optional secondary list and index. loadPrimaryIndex and
 * loadSecondaryIndex read code, character and name tables from the same archive into the same
 * fields, so whichever runs last wins. run extracts everything to disk and, on failure, deletes
 * the archive and the voice data beside it.
 */
package app.dictionary;

import bytes.ByteUtil;
import com.torbedor.iReader.tools.FILE;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public final class ZipDictionary extends DictionaryBase implements Runnable {
	public ZipFile zipFile;
	public File file;
	public String zipPath;

	/**
	 * The last four characters of the path are dropped and a separator is added, so /x/dict.zip
	 * gives the folder /x/dict/. The path needs at least four characters, or substring throws.
	 */
	public ZipDictionary(String str) {
		super(str.substring(0, str.length() - 4) + File.separator);
		this.zipPath = str;
		this.file = new File(this.zipPath);
		init();
	}

	/**
	 * Returns false if the archive is absent or any entry fails. On failure both streams are
	 * closed and the archive is deleted.
	 */
	public static boolean unZip(String filePath, String location) {
		File file;
		File archiveFile = new File(filePath);
		if (!archiveFile.exists()) {
			return false;
		}
		ZipInputStream zipInStream = null;
		BufferedOutputStream bufOutStream = null;
		try {
			FileInputStream in = new FileInputStream(filePath);
			zipInStream = new ZipInputStream(new BufferedInputStream(in));
			String startMessage = "start:UnZipFile=" + filePath;
			while (true) {
				ZipEntry ze = zipInStream.getNextEntry();
				if (ze == null) {
					break;
				}
				byte[] buffer = new byte[4096];
				String fileName = ze.getName();
				file = new File(new StringBuilder(String.valueOf(location)).append(fileName).toString());
				// entries that would land outside the target folder are skipped
				if (!file.getCanonicalPath().startsWith(new File(location).getCanonicalPath() + File.separator)) {
					continue;
				}
				if (ze.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// An entry whose file already exists is skipped, not overwritten, and its data is
				// left unread in the stream.
				if (!file.exists()) {
					// The folders holding the entry are created before the write.
					File folder = file.getParentFile();
					if (!folder.exists()) {
						folder.mkdirs();
					}
					FileOutputStream out = new FileOutputStream(file);
					bufOutStream = new BufferedOutputStream(out, 4096);
					while (true) {
						int readBytes = zipInStream.read(buffer, 0, 4096);
						if (readBytes == -1) {
							break;
						}
						bufOutStream.write(buffer, 0, readBytes);
					}
					bufOutStream.flush();
					bufOutStream.close();
				}
			}
			zipInStream.close();
			String endMessage = "end:UnZipFile=" + filePath;
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			FILE.close(bufOutStream);
			FILE.close(zipInStream);
			archiveFile.delete();
			return false;
		}
	}

	private byte[] readBytes(String str) {
		InputStream is = null;
		try {
			if (!(this.file == null || this.file.exists() == false)) {
				// The directory prefix is cut from the full path to get the entry name inside the
				// archive.
				ZipEntry zipEntry = this.zipFile.getEntry(str.substring(getDirectory().length()));
				is = this.zipFile.getInputStream(zipEntry);
				// A size of zero, or -1 when the size is unknown, yields null.
				int fileSize = (int) zipEntry.getSize();
				if (fileSize > 0) {
					String readMessage = " 1 path=" + str;
					byte[] bytes = new byte[fileSize];
					// a single read may return fewer bytes than the entry holds
					int offset = 0;
					while (offset < fileSize) {
						int count = is.read(bytes, offset, fileSize - offset);
						if (count == -1) {
							break;
						}
						offset += count;
					}
					is.close();
					return bytes;
				}
			}
			return null;
		} catch (Exception e) {
			return null;
		} finally {
			FILE.close(is);
		}
	}

	private String readString(String str) {
		InputStream is = null;
		try {
			String pathMessage = "path=" + str;
			if (!(this.file == null || this.file.exists() == false)) {
				ZipEntry zipEntry = this.zipFile.getEntry(str.substring(getDirectory().length()));
				is = this.zipFile.getInputStream(zipEntry);
				int fileSize = (int) zipEntry.getSize();
				if (fileSize > 0) {
					String readMessage = " 1 path=" + str;
					byte[] bytes = new byte[fileSize];
					// a single read may return fewer bytes than the entry holds
					int offset = 0;
					while (offset < fileSize) {
						int count = is.read(bytes, offset, fileSize - offset);
						if (count == -1) {
							break;
						}
						offset += count;
					}
					is.close();
					String endMessage = " end path=" + str;
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					BufferedOutputStream buffered = new BufferedOutputStream(bos);
					buffered.write(bytes);
					buffered.flush();
					// The bytes are decoded with the charset named "unicode"; readChars decodes
					// the same way and returns the characters.
					return bos.toString("unicode");
				}
			}
			return null;
		} catch (Exception e) {
			return null;
		} finally {
			FILE.close(is);
		}
	}

	private char[] readChars(String str) {
		InputStream is = null;
		try {
			if (!(this.file == null || this.file.exists() == false)) {
				String pathMessage = "path=" + str;
				ZipEntry zipEntry = this.zipFile.getEntry(str.substring(getDirectory().length()));
				is = this.zipFile.getInputStream(zipEntry);
				int fileSize = (int) zipEntry.getSize();
				if (fileSize > 0) {
					String readMessage = " 1 path=" + str;
					byte[] bytes = new byte[fileSize];
					// a single read may return fewer bytes than the entry holds
					int offset = 0;
					while (offset < fileSize) {
						int count = is.read(bytes, offset, fileSize - offset);
						if (count == -1) {
							break;
						}
						offset += count;
					}
					is.close();
					String endMessage = " end path=" + str;
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					BufferedOutputStream buffered = new BufferedOutputStream(bos);
					buffered.write(bytes);
					buffered.flush();
					return bos.toString("unicode").toCharArray();
				}
			}
			return null;
		} catch (Exception e) {
			return null;
		} finally {
			FILE.close(is);
		}
	}

	private int init() {
		try {
			if (this.file.exists()) {
				try {
					this.zipFile = new ZipFile(this.file);
				} catch (ZipException ex) {
					// A file that is not a valid zip is deleted, and init returns 0, the same code
					// as an unexpected exception.
					this.file.delete();
					setInitialized(false);
					return 0;
				}
				byte[] header = readBytes(getHeaderPath());
				String wordList = readString(getWordListPath());
				byte[] mByteLongIndex = readBytes(getIndexPath());
				String initMessage = "ZipDicInfo:Init zipFilePath=" + zipPath;
				// Return codes: 1 when the three required parts load; -2 when any is missing,
				// after which the archive is closed and deleted; -1 when the file does not exist;
				// 0 on a bad zip or an exception.
				if (header != null && wordList != null && mByteLongIndex != null) {
					setHeader(ByteUtil.decode(header, header.length, 0, 2));
					// Each offset is a 4-byte integer at position i*4, so a 12-byte index gives
					// three offsets read at 0, 4 and 8. Trailing bytes short of four are ignored.
					indexOffsets = new int[(mByteLongIndex.length / 4)];
					for (int i = 0; i < mByteLongIndex.length / 4; i++) {
						indexOffsets[i] = ByteUtil.readInt(mByteLongIndex, i << 2, 4);
					}
					words = wordList.split(",");
					setInitialized(true);
					String secondaryWordList = readString(getSecondaryWordListPath());
					if (secondaryWordList != null) {
						// Secondary data counts as available only when both the list and its index
						// load. If the index is missing, the flag falls through to false below.
						setSecondaryAvailable(true);
						secondaryWords = secondaryWordList.split(",");
						byte[] temp = readBytes(getSecondaryIndexPath());
						if (temp != null) {
							setSecondaryAvailable(true);
							secondaryIndexOffsets = new int[(temp.length / 4)];
							for (int i = 0; i < temp.length / 4; i++) {
								secondaryIndexOffsets[i] = ByteUtil.readInt(temp, i << 2, 4);
							}
							return 1;
						}
					}
					setSecondaryAvailable(false);
					return 1;
				}
				setInitialized(false);
				FILE.close(this.zipFile);
				if (this.file.exists()) {
					this.file.delete();
				}
				return -2;
			}
			setInitialized(false);
			return -1;
		} catch (Exception e) {
			e.printStackTrace();
			setInitialized(false);
			FILE.close(this.zipFile);
			return 0;
		}
	}

	@Override
	public final int loadPrimaryIndex(int param) {
		// A negative argument or any missing table returns -6 with the index marked unloaded.
		// Tables read before the failure stay replaced.
		if (param < 0) {
			setIndexLoaded(false);
			return -6;
		}
		byte[] changeEndian = readBytes(getPrimaryCodePath());
		if (changeEndian == null) {
			setIndexLoaded(false);
			return -6;
		}
		// Codes are 2-byte words at position i*2, so 6 bytes give three codes.
		codes = new Integer[(changeEndian.length / 2)];
		for (int i = 0; i < codes.length; i++) {
			codes[i] = ByteUtil.readWord(changeEndian, i << 1, 2);
		}
		indexChars = readChars(getPrimaryCharsPath());
		if (indexChars == null) {
			setIndexLoaded(false);
			return -6;
		}
		String readString = readString(getPrimaryNamesPath());
		if (readString == null) {
			setIndexLoaded(false);
			return -6;
		}
		entryNames = readString.split(",");
		setIndexLoaded(true);
		return 0;
	}

	/**
	 * Same steps as loadPrimaryIndex, but over the secondary paths, overwriting codes, indexChars
	 * and entryNames.
	 */
	@Override
	public final int loadSecondaryIndex(int param) {
		if (param < 0) {
			setIndexLoaded(false);
			return -6;
		}
		byte[] changeEndian = readBytes(getSecondaryCodePath());
		if (changeEndian == null) {
			setIndexLoaded(false);
			return -6;
		}
		codes = new Integer[(changeEndian.length / 2)];
		for (int i = 0; i < codes.length; i++) {
			codes[i] = ByteUtil.readWord(changeEndian, i << 1, 2);
		}
		indexChars = readChars(getSecondaryCharsPath());
		if (indexChars == null) {
			setIndexLoaded(false);
			return -6;
		}
		String readString = readString(getSecondaryNamesPath());
		if (readString == null) {
			setIndexLoaded(false);
			return -6;
		}
		entryNames = readString.split(",");
		setIndexLoaded(true);
		return 0;
	}

	@Override
	public final void run() {
		try {
			// Extraction goes into the folder the constructor derived. On failure the archive is
			// deleted, and a VoiceManager built on the path without its last four characters is
			// asked to delete as well.
			if (!unZip(this.zipPath, getDirectory())) {
				this.file.delete();
				String absolutePath = this.file.getAbsolutePath();
				new VoiceManager(new File(absolutePath.substring(0, absolutePath.length() - 4))).delete();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
