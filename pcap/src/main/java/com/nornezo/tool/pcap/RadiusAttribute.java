package com.nornezo.tool.pcap;

import com.google.common.base.Strings;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One node of a singly linked attribute list. level is its 1-based position in the list.
 */
public class RadiusAttribute {
	// 层级,从1开始
	public int level = 1;
	// 数据类型
	public int tab;
	// 数据长度
	public int len;
	// data
	public byte[] data;
	// next
	public RadiusAttribute next;

	public RadiusAttribute(int level, int tab, byte[] data) {
		this.level = level;
		this.tab = tab;
		this.data = data;
		// len counts only the value bytes; the 2-byte header is excluded.
		this.len = data.length;
	}

	public String getData() {
		return switchTab(tab, 0);
	}

	private String switchTab(int tab, int start) {
		StringBuilder sb = new StringBuilder(len);
		Object s = null;
		boolean isNumber = false;
		int num = 0;
		for (int i = start; i < len; i++) {
			isNumber = false;
			num = data[i] & 0xFF;
			switch (tab) {
			case 55:
				s = Strings.padStart(Integer.toHexString(num), 2, '0');
				break;
			case 3:
			case 60:
				s = Strings.padStart(Integer.toHexString(num), 2, '0');
				break;
			// point
			case 4:
			case 8:
			case 9:
				// No dot is added after the last byte.
				s = num + (i == len - 1 ? "" : ".");
				break;
			// number
			case 5:
			case 6:
			case 7:
			case 13:
			case 40:
			case 41:
			case 42:
			case 43:
			case 45:
			case 46:
			case 47:
			case 48:
			case 49:
			case 52:
			case 53:
			case 61:
			case 64:
			case 65:
			case 151:
			case 152:
			case 153:
			case 154:
			case 155:
			case 156:
				isNumber = true;
				s = Strings.padStart(Integer.toHexString(num), 2, '0');
				break;
			// char
			case 1:
			case 10:
			case 11:
			case 24:
			case 31:
			case 32:
			case 44:
			case 56:
			case 68:
			case 82:
			case 87:
			case 89:
			case 90:
			case 91:
			case 100:
				s = (char) (num);
				break;
			case 66:
			case 67:
				s = (char) (num);
				break;
			case 97:
			case 177:
				s = Strings.padStart(Integer.toHexString(num), 2, '0');
				break;
			// vendor specific, parse the sub attribute
			case 26:
				// too short for a sub-attribute: its bytes are shown as under default
				if (len - start < 6) {
					s = Strings.padStart(Integer.toHexString(num), 2, '0') + " ";
					break;
				}
				// Offset 4 holds the sub-attribute type and its value starts at offset 6. The
				// recursion dispatches on that sub-type.
				int nextTab = data[start + 4] & 0xFF;
				return switchTab(nextTab, start + 6);
			default:
				// Bytes are separated by spaces; the trailing space is trimmed at return.
				s = Strings.padStart(Integer.toHexString(num), 2, '0') + " ";
				break;
			}
			sb.append(s);
		}
		if (isNumber) {
			return (Long.parseLong(sb.toString(), 16)) + "";
		}
		if (tab == 55) {
			// Tab 55 is read as seconds since the epoch. It is formatted in the JVM default time
			// zone. Empty data makes parseLong throw.
			long time = Long.parseLong(sb.toString(), 16);
			return dateFormat(new Date(time * 1000L));
		}
		return sb.toString().trim();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(len);
		sb.append("[level=").append(level).append(",tab=").append(tab).append(",len=").append(len)
				.append(",data=").append(getData()).append("]");
		return sb.toString();
	}

	private String dateFormat(Date d) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return formatter.format(d);
	}
}
