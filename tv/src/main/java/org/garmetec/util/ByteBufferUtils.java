package org.garmetec.util;

import java.nio.ByteBuffer;

/**
 * ByteBuffer 的工具类
 *
 */
public class ByteBufferUtils {
	/** 构造方法 */
	private ByteBufferUtils() {}

	/**
	 * 复制ByteBuffer，根据src和dest的剩余空间进行传送，直到其中一方的剩余空间为0
	 * 
	 * @param src 源数据
	 * @param dest 目标
	 * @return int 复制的数据的长度
	 */
	public static int transferByteBuffer(ByteBuffer src, ByteBuffer dest) {
		if (null == src || null == dest) {
			throw new IllegalArgumentException();
		}
		int srcRemain = src.remaining();
		int destRemain = dest.remaining();
		// When src holds more than dest can take, src's limit is cut to position plus dest's free
		// space so put() cannot overflow dest, then put back, so the bytes left stay readable; e.g.
		// 10 bytes left in src and 4 in dest moves 4 and leaves 6.
		if (srcRemain > destRemain) {
			int length = Math.min(srcRemain, destRemain);
			int limit = src.limit();
			// limit 是绝对位置，需要从当前 position 开始计算
			src.limit(src.position() + length);
			dest.put(src);
			src.limit(limit);
			return length;
		} else {
			// Here all of src fits, so put() copies everything and src ends with nothing
			// remaining.
			dest.put(src);
			return srcRemain;
		}
	}

	/**
	 * 获取一个空的ByteBuffer
	 * 
	 * @return ByteBuffer
	 */
	public static ByteBuffer getEmptyByteBuffer() {
		return ByteBuffer.allocate(0);
	}

}
