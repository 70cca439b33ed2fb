package com.nornezo.tool.pcap;

import com.google.common.base.Preconditions;

import org.apache.commons.lang3.StringUtils;

public class RadiusProtocol {

	RadiusAttribute root;

	public RadiusProtocol(byte[] rawData, int start) {
		buildAttr(rawData, start);
	}

	/**
	 * Parses attributes from start to the end of the array. Each attribute is a type byte, then a
	 * length byte that includes the 2-byte header, then the value. A truncated header or a length
	 * below 2 or past the end throws IllegalArgumentException.
	 */
	public void buildAttr(byte[] rawData, int start) {
		// check
		Preconditions.checkNotNull(rawData);
		// start may equal the length, which leaves root null.
		Preconditions.checkPositionIndex(start, rawData.length);

		// parse
		int level = 0;
		RadiusAttribute attr = null;
		while (start < rawData.length) {
			level++;
			Preconditions.checkArgument(start + 1 < rawData.length,
					"truncated attribute header at %s", start);
			int tab = rawData[start] & 0xFF;
			int len = rawData[start + 1] & 0xFF;
			Preconditions.checkArgument(len >= 2 && len <= rawData.length - start,
					"invalid attribute length %s at %s", len, start);
			byte[] data = new byte[len - 2];
			System.arraycopy(rawData, start + 2, data, 0, len - 2);
			// The first attribute becomes root and later ones are appended, so levels run 1..n in
			// byte order.
			if (level == 1) {
				attr = new RadiusAttribute(level, tab, data);
				root = attr;
			} else {
				attr.next = new RadiusAttribute(level, tab, data);
				attr = attr.next;
			}
			start += len;
		}
	}

	/**
	 * search by level
	 */
	public RadiusAttribute getAttrByLevel(int level) {
		RadiusAttribute attr = root;
		while (attr != null) {
			if (attr.level == level) {
				return attr;
			}
			attr = attr.next;
			// Levels rise along the list, so the search stops once it passes the wanted level.
			if (attr != null && attr.level > level) {
				break;
			}
		}
		return null;
	}

	public RadiusAttribute getRoot() {
		return root;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		RadiusAttribute attr = root;
		while (true) {
			// Needs at least one attribute; a null root throws here.
			sb.append(attr.toString()).append(PcapContant.lineSeparator);
			attr = attr.next;
			if (attr == null) {
				break;
			}
		}
		return sb.toString().trim();
	}

	/**
	 * cut the username before '!' and remove its whitespace
	 */
	public String getUserName(RadiusAttribute attr) {
		// For example, " ab c!x" becomes "abc".
		String userName = attr.getData();
		userName = StringUtils.substringBefore(userName, "!");
		userName = StringUtils.deleteWhitespace(userName);
		return userName;
	}
}
