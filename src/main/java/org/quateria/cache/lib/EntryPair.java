/*
 * Holds a byte-array key and a KMsg value as one serializable pair. Two pairs are equal when their
 * key bytes match by content and their values match through areAquals, and hashCode is built from
 * the same two parts.
 */
package org.quateria.cache.lib;

import java.io.Serializable;
import java.util.Arrays;

public class EntryPair implements Serializable {
	private static final long serialVersionUID = -5710860683310190548L;
	private byte[] key;
	private KMsg value;

	public EntryPair(byte[] key, KMsg value) {
		this.key = key;
		this.value = value;
	}

	public byte[] getKey() {
		return key;
	}

	public KMsg getValue() {
		return value;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Arrays.hashCode hashes the key's contents rather than the array's identity, which
		// matches the Arrays.equals test in equals; a null key adds 0.
		result = prime * result + Arrays.hashCode(key);
		result = prime * result + ((value == null) ? 0 : value.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o instanceof EntryPair) {
			EntryPair pair = (EntryPair) o;
			if (this.key != null ? !Arrays.equals(this.key, pair.key) : pair.key != null)
				return false;
			if (this.value != null ? !this.value.areAquals(pair.value) : pair.value != null)
				return false;
			return true;
		}

		return false;
	}
}
