/*
 * Wraps one file for reading and writing bytes or text through NIO channels, and offers static
 * helpers that create, copy, move, rename and delete files and split paths. An instance opens a
 * read channel and a write channel lazily on first use. position() closes both and makes them
 * share one RandomAccessFile channel, so reads and writes move one cursor; close() drops all of
 * them. Text reading detects and keeps a charset when none is set, and text writing defaults to
 * UTF-8 with a BOM at offset zero. Helpers that meet an existing target follow a
 * CreateFileExistsHowTo strategy.
 */
package ae.melvovel.app.tool;

import android.annotation.SuppressLint;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.Charset;

/**
 * The exists field caches a check as 0 for not yet checked, 1 for a regular file and -1 for absent
 * or not a file. A non-null randomFile marks random-access mode, in which readChannel and
 * writeChannel hold the same channel.
 */
public class Filer {
	/** 文件存在情况 */
	private int exists = 0;
	/** 文件对象 */
	private File file;
	/** 字符编码 */
	private Charset charset;
	/** 写入UTF-8文本时自动添加BOM头 */
	private boolean autoAddBOM = true;
	/** BOM头 */
	public static final byte[] BOM = new byte[] {(byte)0xEF, (byte)0xBB, (byte)0xBF};
	/** 读取文件引用 */
	private FileChannel readChannel;
	/** 写入文件引用 */
	private FileChannel writeChannel;
	/** 尝试以随机写的单一方式打开文件 */
	private RandomAccessFile randomFile;
	
	/**
	 * Without a charset, read() detects one and write(String) falls back to UTF-8.
	 */
	public Filer(File file) {
		this.file = file;
	}
	
	public Filer(File file, Charset charset) {
		this.file = file;
		this.charset = charset;
	}
	
	public Filer(String path) {
		this(new File(path));
	}
	
	public Filer(String path, Charset charset) {
		this(new File(path), charset);
	}
	
	/** 获取默认字符编码 */
	public Charset getCharset() {
		return charset;
	}

	/**
	 * 设置默认字符编码
	 * 写入操作前设置
	 */
	public Filer setCharset(Charset charset) {
		this.charset = charset;
		return this;
	}
	
	/** 关闭自动添加BOM头 */
	public Filer disableAutoAddBOM() {
		autoAddBOM = false;
		return this;
	}
	
	/** 获取文件对象 */
	public File getFile() {
		return file;
	}
	
	/** 获取文件尺寸(字节) */
	public long size() {
		return file.length();
	}
	
	/** 判断文件是否存在 */
	public boolean exists() {
		// Once a check was made, the answer comes from the cache, so a later outside change is
		// seen only through existsNow(); delete() sets the cache to -1.
		return exists == 0 ? existsNow() : exists == 1;
	}
	
	/** 判断文件是否存在(实时) */
	public boolean existsNow() {
		// A directory at the path counts as missing, since exists() and isFile() must both hold.
		return (exists = (file.exists() && file.isFile()) ? 1 : -1) == 1; 
	}
	
	/**
	 * 移动随机读写位置，同时仅仅开放一个文件(随机写)
	 * @param pos 坐标
	 */
	public Filer position(long pos) throws Throw {
		try {
			// The RandomAccessFile is opened once and later calls only seek; any stream channels
			// are closed first because the channel fields are about to be replaced.
			if (randomFile == null) {
				readClose();
				writeClose();
				// Mode "rw" creates the file when it is absent.
				randomFile = new RandomAccessFile(file, "rw");
			}
			randomFile.seek(pos);
		} catch (Exception e) {
			throw new Throw("读取文件失败：" + e.getMessage());
		}
		// From here on, reads and writes share one file position, starting at pos.
		readChannel = writeChannel = randomFile.getChannel();
		return this;
	}
	
	/** 创建读取引用 */
	private void getReadChannel() throws Throw {
		if (readChannel == null) {
			/* 此处定义为异常抛出，而非自动创建 */
			if (!file.exists()) {
				throw new Throw("文件不存在");
			}
			try {
				readChannel = new FileInputStream(file).getChannel();
			} catch (Exception e) {
				throw new Throw("读取文件失败：" + e.getMessage());
			}
		}
	}
	
	/** 创建写入引用 */
	private void getWriteChannel() throws Throw {
		if (writeChannel == null) {
			try {
				// Creating first also makes missing parent folders, and Continue leaves an
				// existing file in place.
				create(file, CreateFileExistsHowTo.Continue);
				// A FileOutputStream opened without append truncates an existing file, so the
				// first write through a fresh instance replaces the old content. In random-access
				// mode writeChannel is already set, so this branch is skipped.
				writeChannel = new FileOutputStream(file).getChannel();
			} catch (Exception e) {
				throw new Throw("打开文件失败：" + e.getMessage());
			}
		}
	}
	
	/** 关闭读取引用 */
	private Filer readClose() throws Throw {
		if (readChannel != null) {
			try {
				readChannel.close();
			} catch (Exception e) {
				throw new Throw("读取文件后引用资源无法关闭：" + e.getMessage());
			} finally {
				// The field is cleared even when closing fails, so the next use opens a fresh
				// channel.
				readChannel = null;
			}
		}
		return this;
	}
	
	/** 关闭写入引用 */
	private Filer writeClose() throws Throw {
		if (writeChannel != null) {
			try {
				writeChannel.close();
			} catch (Exception e) {
				throw new Throw("写入文件后引用资源无法关闭：" + e.getMessage());
			} finally {
				writeChannel = null;
			}
		}
		return this;
	}
	
	/**
	 * 读取文件至缓存区
	 * 初始化ByteBuffer：readBuffer = ByteBuffer.allocate(可设置BUFFER大小);
	 * 返回较大的数值不代表一定读取到bufer多个容量的数量(强制长度除外，如：FileInputStream)
	 * @param readBuffer 缓存区
	 * @return 结束返回-1，其他返回读取到的数据量
	 */
	public int read(ByteBuffer readBuffer) throws Throw {
		getReadChannel();
		try {
			int num;
			((Buffer) readBuffer).clear();
			// The buffer is cleared before and flipped after the read, so the caller gets it ready
			// to drain without flipping it.
			num = readChannel.read(readBuffer);
			((Buffer) readBuffer).flip();
			// Thread.interrupted() also clears the thread's interrupt flag when it reports it.
			if (Thread.interrupted()) {
				throw new Throw("读取文件被中断");
			}
			// A zero-byte read counts as the end, like -1. With a zero-capacity buffer, as for an
			// empty file, the first call already returns -1.
			return num == 0 ? -1 : num;
		} catch (Exception e) {
			throw new Throw("读取文件失败：" + e.getMessage());
		}
	}
	
	/**
	 * 读取文件
	 * @param offset 开始位置
	 * @param len 长度
	 */
	public byte[] read(int offset, int len) throws Throw {
		/* 文件不存在 */
		if (!file.exists()) {
			throw new Throw("文件不存在");
		}
		/* 超过5M不让使用这方法 */
		else if (len > 1024 * 1024 * 5) {
			// The limit is 5 × 1024 × 1024 = 5,242,880 bytes, checked before any channel opens.
			throw new Throw("读取数据过大，本方法不支持读取");
		}
		/* 定位开始坐标 */
		position(offset);
		try {
			// position() has switched this instance to random-access mode, so the channel stays
			// open after this call, just past the bytes read.
			ByteBuffer buffer = ByteBuffer.allocate(len);
			ByteArrayOutputStream out = new ByteArrayOutputStream(len);
			WritableByteChannel writer = Channels.newChannel(out);
			int num, read = 0;
			while (read < len && (num = read(buffer)) != -1) {
				// Each read may fill the whole len-byte buffer again, so the total can pass len,
				// and the limit then drops the surplus. Example: len 10, first read 6, second read
				// 10: read becomes 16, the limit becomes 10 − (16 − 10) = 4, and 6 + 4 = 10 bytes
				// are kept. If the file ends first, the array is shorter than len.
				if ((read += num) - len > 0) {
					((Buffer) buffer).limit(num - (read - len));
				}
				writer.write(buffer);
			}
			return out.toByteArray();
		} catch (Throw e) {
			throw e;
		} catch (Exception e) {
			throw new Throw("读取文件失败：" + e.getMessage());
		}
	}
	
	/** 转换为byte[]，内容超过5M，则抛出Throw异常 */
	public byte[] readToBytes() throws Throw {
		// size() is 0 for an absent file; read() below then throws because the file is missing.
		long size = size();
		/* 超过5M不让使用这方法 */
		if (size > 1024 * 1024 * 5) {
			throw new Throw("文件过大，本方法不支持读取");
		}
		try {
			// The cast cannot overflow because size is at most 5,242,880 here.
			ByteBuffer buffer = ByteBuffer.allocate((int)size);
			ByteArrayOutputStream out = new ByteArrayOutputStream((int)size);
			WritableByteChannel writer = Channels.newChannel(out);
			// In random-access mode, reading starts at the current position rather than at 0.
			while (read(buffer) != -1) {
				writer.write(buffer);
			}
			// The stream channel is at its end: a later read opens it again from the start.
			if (randomFile == null) {
				readClose();
			}
			return out.toByteArray();
		} catch (Throw e) {
			throw e;
		} catch (Exception e) {
			throw new Throw("读取文件失败：" + e.getMessage());
		}
	}
	
	/** 读取文件 */
	public String read() throws Throw {
		byte[] byts = readToBytes();
		if (charset == null) {
			// A detected charset stays in the field, so later text writes through this instance
			// use it instead of UTF-8.
			charset = getBytesCharset(byts);
		}
		int startIndex = 0;
		// This is a reference comparison, so only the Code.UTF8 instance leads to BOM stripping.
		// Example: four bytes starting with the BOM give startIndex 3, and only the fourth byte is
		// decoded.
		if (charset == Code.UTF8) {
			if (byts.length >= 3 && byts[0] == BOM[0] && byts[1] == BOM[1] && byts[2] == BOM[2]) {
				startIndex = BOM.length;
			}
		}
		try {
			return new String(byts, startIndex, byts.length - startIndex, charset.name());
		} catch (UnsupportedEncodingException e) {
			throw new Throw("", e);
		}
	}
	
	/** 写入数据至文件 */
	public Filer write(ByteBuffer writeBuffer) throws Throw {
		getWriteChannel();
		try {
			((Buffer) writeBuffer).flip();
			// The caller fills the buffer with put and does not flip it. It is flipped before the
			// write and cleared after, so it can be refilled at once.
			writeChannel.write(writeBuffer);
			((Buffer) writeBuffer).clear();
			if (Thread.interrupted()) {
				throw new Throw("写入文件被中断");
			}
		} catch (Exception e) {
			throw new Throw("写入文件失败：" + e.getMessage());
		}
		return this;
	}
	
	/** 写入数据至文件 开始位置到结束位置(不含结束位置) */
	public Filer write(byte[] byts, int idx, int len) throws Throw {
		// len is an exclusive end index, not a count: idx 2 and len 5 write bytes 2, 3 and 4.
		ByteBuffer buffer = ByteBuffer.allocate(len - idx);
		buffer.put(byts, idx, len - idx);
		write(buffer);
		return this;
	}
	
	/** 写入数据至文件 */
	public Filer write(byte[] byts) throws Throw {
		write(byts, 0, byts.length);
		return this;
	}

	/** 写入文本字符信息 */
	public Filer write(String str) throws Throw {
		if (charset == null) {
			// Like a detected charset in read(), this default stays in the field.
			charset = Code.UTF8;
		}
		if (autoAddBOM && charset == Code.UTF8) {
			long position;
			getWriteChannel();
			try {
				position = writeChannel.position();
			} catch (IOException e) {
				throw new Throw("读取当前写入位置失败：" + e.getMessage());
			}
			// The BOM is written only at position 0, so text appended past the start gets none.
			// Because a fresh write channel truncates the file, the first text write gets the BOM.
			if (position == 0) {
				write(BOM);
			}
		}
		try {
			return write(str.getBytes(charset.name()));
		} catch (UnsupportedEncodingException e) {
			throw new Throw("", e);
		}
	}
	
	/** 重命名 */
	public Filer rename(String newName, CreateFileExistsHowTo howto) throws Throw {
		// Open channels are closed first. Afterwards this instance refers to the moved file, whose
		// name can differ from newName when Rename picked a numbered one.
		close();
		file = rename(file.getPath(), newName, howto);
		return this;
	}
	
	/** 删除文件 */
	public Filer delete() throws Throw {
		close();
		delete(file);
		exists = -1;
		return this;
	}
	
	/** 关闭资源 */
	public void close() {
		try {
			readClose();
		} catch (Throw e) {
			/* 无需处理 */
		}
		try {
			writeClose();
		} catch (Throw e) {
			/* 无需处理 */
		}
		readChannel = null;
		writeChannel = null;
		// Dropping randomFile ends random-access mode, so the next read or write opens stream
		// channels again.
		randomFile = null;
	}

	/**
	 * 创建文件(relativePath相对路径)
	 * 文件存在根据类型返回
	 */
	public static File create(String relativePath, CreateFileExistsHowTo howto) throws Throw {
		return create(new File(relativePath), howto);
	}
	
	/**
	 * 创建文件(relativePath相对路径)
	 * 文件存在根据类型返回
	 */
	public static File create(File relativeFile, CreateFileExistsHowTo howto) throws Throw {
		try {
			String path;
			if (relativeFile.exists()) {
				// Continue returns an existing file as it is, and never reaches the strategy's
				// make, whose Continue version throws.
				if (howto == CreateFileExistsHowTo.Continue) {
					return relativeFile;
				}
				// Delete gives the same path with the old file removed, Rename gives a free
				// numbered path, and ThrowError throws. createNewFile below then makes an empty
				// file there.
				relativeFile = howto.make(relativeFile);
			} else {
				path = relativeFile.getParent();
				if (path != null) {
					// Parent folders are made only for a path that does not exist yet.
					Dir.create(path);
				}
			}
			relativeFile.createNewFile();
		} catch (Exception e) {
			throw new Throw("创建文件\"" + relativeFile.getPath() + "\"失败：" + e.getMessage());
		}
		return relativeFile;
	}

	/**
	 * 拷贝文件
	 * @param from 源文件(文件不存在则抛出异常Throw)
	 * @param to 目标文件(文件已存在则根据类型处理)
	 */
	public static File copy(String from, String to, CreateFileExistsHowTo howto) throws Throw {
		try {
			File orgFile = new File(from);
			File newFile = new File(to);
			if (!orgFile.exists() || orgFile.isDirectory()) {
				throw new Throw("文件不存在");
			}
			/* 源地址与目标地址一样，且不是自动重新命名，则不处理(防止拷贝进源文件本身) */
			if (howto != CreateFileExistsHowTo.Rename
			&& orgFile.getCanonicalPath().equals(newFile.getCanonicalPath())) {
				return orgFile;
			} else {
				// With Continue, an existing target is reused and then truncated by the
				// FileOutputStream below. With Rename, a copy onto its own path gets a numbered
				// name beside the source.
				newFile = create(newFile, howto);
			}
			FileChannel read = null, write = null;
			try {
				FileInputStream in = new FileInputStream(orgFile);
				read = in.getChannel();
				FileOutputStream out = new FileOutputStream(newFile);
				write = out.getChannel();
				// The whole source length is transferred into the target from offset 0.
				write.transferFrom(read, 0, orgFile.length());
			} finally {
				// Both channels are closed in finally, even when the transfer fails.
				if (write != null) {
					write.close();
				}
				if (read != null) {
					read.close();
				}
			}
			return newFile;
		} catch (Exception e) {
			throw new Throw("复制文件\"" + from + "\"到\"" + to + "\"失败：" + e.getMessage());
		}
	}
	
	/** 移动文件 */
	public static File move(String from, String to, CreateFileExistsHowTo howto) throws Throw {
		try {
			File orgFile = new File(from);
			File newFile = new File(to);
			if (!orgFile.exists() || orgFile.isDirectory()) {
				throw new Throw("文件不存在");
			}
			/* 源地址与目标地址一样，且不是自动重新命名，则不处理 */
			if (howto != CreateFileExistsHowTo.Rename
			&& orgFile.getCanonicalPath().equals(newFile.getCanonicalPath())) {
				return orgFile;
			}
			// Under Continue or Delete an existing target is removed first, Rename picks a free
			// numbered path, and ThrowError rejects it, so renameTo is given a free path.
			if (newFile.exists()) {
				/* 目标文件已存在时，Continue 按 Delete 处理 */
				newFile = (howto == CreateFileExistsHowTo.Continue ? CreateFileExistsHowTo.Delete : howto).make(newFile);
			} else {
				/* 新建目标文件路径 */
				String path = newFile.getParent();
				if (path != null) {
					Dir.create(path);
				}
			}
			// renameTo reports failure by returning false, which becomes a Throw here.
			if (!orgFile.renameTo(newFile)) {
				throw new Throw("无法移动");
			}
			return newFile;
		} catch (Exception e) {
			throw new Throw("移动文件\"" + from + "\"到\"" + to + "\"失败：" + e.getMessage());
		}
	}
	
	/**
	 * 重命名
	 * File原方法renameTo(newFile)是移动文件的
	 * 此重命名只针对文件所在目录内部有效
	 */
	public static File rename(String path, String newName, CreateFileExistsHowTo howto) throws Throw {
		// With isPath true, the last segment always counts as the name. A bare "c.txt" has folder
		// ".", so renaming it to "d.txt" moves it to "./d.txt".
		return move(path, getFolder(path, true) + "/" + newName, howto);
	}
	
	/** 删除文件 */
	public static void delete(String path) throws Throw {
		delete(new File(path));
	}
	
	/** 删除文件 */
	public static void delete(File file) throws Throw {
		try {
			// A false return is an error only if the file is still there, so deleting an absent
			// file succeeds quietly.
			if (!file.delete() && file.exists()) {
				throw new Throw("无法删除");
			}
		} catch (Exception e) {
			throw new Throw("删除文件\"" + file.getPath() + "\"失败：" + e.getMessage());
		}
	}

	/**
	 * 获取"/"最后可文件夹相对路径
	 * {path}/{filename}.{ext}
	 */
	public static String getFolder(String path) {
		return getFolder(path, false);
	}

	/**
	 * 获取"/"最后可文件夹相对路径
	 * {path}/{filename}.{ext}
	 */
	public static String getFolder(String path, boolean isPath) {
		if (path == null) {
			return "";
		}
		int endIndex = path.length();
		// A dot seen before any separator marks the last segment as a file name. Then "a/b/c.txt"
		// gives "a/b", and a bare "c.txt" gives ".". Without a dot, "a/b" is returned whole as a
		// folder.
		boolean isInName = isPath;
		// With isPath true, the last segment counts as a name even without a dot, so the path is
		// cut at its final separator.
		for (int i = endIndex - 1; i >= 0; i--) {
			switch (path.charAt(i)) {
				case '/':
				case '\\': {
					if (!isInName) {
						// 末尾是分隔符时去掉该分隔符，否则整个路径即为文件夹
						if (i == endIndex - 1) {
							return Str.substr(path, 0, i);
						}
						return path;
					} else {
						// Once the last segment is a name, everything before this separator is the
						// folder.
						return Str.substr(path, 0, (endIndex = i));
					}
				}
				case '.':
					isInName = true;
					break;
			}
		}
		return isInName ? "." : Str.substr(path, 0, endIndex);
	}

	/** 获取文件名 getName("{path}/{filename}") = {filename} */
	public static String getName(String path) {
		StringBuilder str = new StringBuilder();
		if (path != null) {
			char chr;
			// Characters after the last separator are gathered in reverse and flipped back. A path
			// without a separator is returned whole, and one ending in a separator gives an empty
			// name.
			for (int i = path.length() - 1; i >= 0; i--) {
				switch (chr = path.charAt(i)) {
					case '/':
					case '\\': {
						return str.reverse().toString();
					}
					default: {
						str.append(chr);
					}
				}
			}
		}
		return str.reverse().toString();
	}

	/** 获取文件扩展名(形式1) getExtName("test.mp3") = mp3 */
	public static String getExtName(String path) {
		return getExt(path, 1);
	}

	/** 获取文件扩展名(形式2) getExtDot("test.mp3") = .mp3 */
	public static String getExtDot(String path) {
		return getExt(path, 0);
	}

	/** 返回小写的扩展名(不区分大小写) */
	@SuppressLint("DefaultLocale")
	private static String getExt(String path, int type) {
		StringBuilder str = new StringBuilder();
		if (path != null) {
			int i = path.length() - 1;
			char chr;
			for (; i > -1; i--) {
				// Scanning from the end stops at the first separator or dot. A separator first
				// means there is no extension, so "dir.x/file" gives an empty string, while
				// "archive.tar.gz" gives "gz".
				switch (chr = path.charAt(i)) {
					case '/':
					case '\\':
						break;
					case '.': {
						// Type 1 steps past the dot and type 0 keeps it, so "test.MP3" gives "mp3"
						// or ".mp3" after lowering case.
						for (
							i += type, i = i >= 0 ? i : 0;
							i < path.length();
							str.append(path.charAt(i++))
						);
						break;
					}
					default:
						// continue moves to the next character; the break below ends the loop
						// after a separator or a dot.
						continue;
				}
				break;
			}
		}
		// toLowerCase here uses the default locale.
		return str.toString().toLowerCase();
	}

	/* 获取byte[]编码 */
	public static Charset getBytesCharset(byte[] bytes) {
		/* 默认 */
		Charset charset = Code.GBK;
		// Input shorter than two bytes stays GBK.
		if (bytes.length > 1) {
			int index1 = bytes[0] & 0xFF;
			int index2 = bytes[1] & 0xFF;
			// Only two bytes of the BOM are compared, so any content starting EF BB counts as
			// UTF-8.
			if (index1 == 0xEF && index2 == 0xBB) {
				return Code.UTF8;
			} else if (index1 == 0xFF && index2 == 0xFE || index2 == 0xFF && index1 == 0xFE) {
				return Code.UNICODE;
			} else {
				for (int i = 0, l = bytes.length; i < l; i++) {
					int code = bytes[i] & 0xFF;
					// A byte from 0x80 to 0xDF is taken as the lead of a pair, and the byte after
					// it is skipped unchecked. A byte above 0xDF decides UTF-8. Example: C4 E3
					// skips E3 and ends as GBK, while E4 BD A0 returns UTF-8 at the first byte;
					// pure ASCII stays GBK.
					if (code >= 0x80) {
						if (code > 0xDF) {
							return Code.UTF8;
						}
						i++;
					}
				}
			}
		}
		return charset;
	}

	/** 创建文件如果文件已经存在的处理方式 */
	public enum CreateFileExistsHowTo {
		/**
		 * Each constant hands make to its strategy object. Continue's strategy throws, so callers
		 * must settle Continue before calling make, as create and move do.
		 */
		Continue(new FileExistsReturn()),
		ThrowError(new FileExistsThrowError()),
		Delete(new FileExistsDelete()),
		Rename(new FileExistsRename());

		private final FileExistsHowToer howto;

		CreateFileExistsHowTo(FileExistsHowToer howto) {
			this.howto = howto;
		}
		
		File make(File file) throws Throw {
			return howto.make(file);
		}
	}
	
	/** 创建文件时，如果文件已经存在方法 */
	private interface FileExistsHowToer {
		File make(File file) throws Throw;
	}

	private static class FileExistsDelete implements FileExistsHowToer {
		@Override
		public File make(File file) throws Throw {
			// A directory at the target is never deleted and ends in a Throw.
			if (file.isDirectory()) {
				throw new Throw("目标文件\"" + file.getPath() + "\"为已存在文件夹");
			}
			try {
				// A false return from delete is turned into a Throw naming the path.
				if (!file.delete()) {
					throw new Throw("");
				}
			} catch (Exception e) {
				throw new Throw("删除已存在目标文件\"" + file.getPath() + "\"失败");
			}
			return file;
		}
	}
	
	/**
	 * <pre>
	 * 创建文件，如果目标位置已经有同名文件，自动重命名为 {path}({id})
	 * 初始id值为1
	 * 进入递增变动
	 * </pre>
	 */
	private static class FileExistsRename implements FileExistsHowToer {
		@Override
		public File make(File file) throws Throw {
			return make(file.getPath(), 1);
		}
		
		public File make(String path, int id) throws Throw {
			// A backslash wins as the separator; the forward slash is used only when the path has
			// no backslash.
			int pIdx = path.lastIndexOf('\\');
			int lIdx = path.lastIndexOf('.');
			if (pIdx == -1) {
				pIdx = path.lastIndexOf('/');
			}
			File file;
			String newPath;
			/* 有后缀名 */
			if (pIdx < lIdx) {
				// The number goes before the last dot only when that dot lies after the last
				// separator: "/d/a.txt" becomes "/d/a(1).txt", while "/d.x/a" becomes "/d.x/a(1)".
				newPath = path.substring(0, lIdx) + "(" + id + ")" + path.substring(lIdx);
			}
			/* 没有后缀名 */
			else {
				newPath = path + "(" + id + ")";
			}
			file = new File(newPath);
			if (file.exists()) {
				// Each retry builds on the original path with the next id, so a taken "a(1).txt"
				// leads to "a(2).txt", not "a(1)(1).txt". The recursion gets one level deeper for
				// each taken name.
				file = make(path, id + 1);
			}
			return file;
		}
	}
	
	private static class FileExistsThrowError implements FileExistsHowToer {
		@Override
		public File make(File file) throws Throw {
			throw new Throw("目标文件\"" + file.getPath() + "\"已存在");
		}
	}
	
	private static class FileExistsReturn implements FileExistsHowToer {
		@Override
		public File make(File file) throws Throw {
			// Reached only if Continue is passed to make, which create and move avoid.
			throw new Throw("代码编写错误，" + FileExistsReturn.class.getSimpleName() + "值不应该被调用");
		}
	}
}
