package com.nornezo.tool.pcap;

import com.google.common.collect.Maps;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

@Data
public class RadiusInfo {
	// 状态(on, off, unknow)
	String status;
	// 账号
	String username;
	// 计费id ( 00002D18 )
	String sessionId;
	// mac
	String mac = "";
	// ip ( 10.2.96.53 )
	String ip = "";
	// bras
	String nasid = "";
	// 外层 ( vlan:0-1542 )
	String outVlan = "0";
	// 内层 ( vlan:0-1542 )
	String inVlan = "0";
	// 套餐 ( Down16K:Up16K )
	String policy = "";
	// 设备ip ( 10.3.14.43 )
	String nasip = "";
	// 上线时间
	Date accesstime = new Date();

	/**
	 * Status code 1 maps to "on" and 2 to "off"; anything else maps to "unknow". mac and policy
	 * keep their "" defaults.
	 */
	public RadiusInfo(String username, int status, String sessionId, String ip, String nasId,
			String outVlan, String inVlan, String nasIp) {
		super();
		this.username = username;
		this.sessionId = sessionId;
		this.ip = ip;
		this.nasid = nasId;
		this.outVlan = outVlan;
		this.inVlan = inVlan;
		this.nasip = nasIp;
		this.accesstime = new Date();
		switch (status) {
		case 1:
			this.status = "on";
			break;
		case 2:
			this.status = "off";
			break;
		default:
			this.status = "unknow";
			break;
		}
	}

	/**
	 * Expects exactly 11 fields in this order: time, status, username, sessionId, mac, ip, nasid,
	 * outVlan, inVlan, policy, nasip. Any other length keeps the defaults and leaves status,
	 * username and sessionId null. An unparsable time keeps the construction time.
	 */
	public RadiusInfo(String[] radius) {
		if (radius == null || radius.length != 11) {
			return;
		}
		this.status = radius[1];
		this.username = radius[2];
		this.sessionId = radius[3];
		this.mac = radius[4];
		this.ip = radius[5];
		this.nasid = radius[6];
		this.outVlan = radius[7];
		this.inVlan = radius[8];
		this.policy = radius[9];
		this.nasip = radius[10];
		try {
			this.accesstime = DateUtils.parseDate(radius[0], "yyyy-MM-dd HH:mm:ss");
		} catch (ParseException e) {
		}
	}

	/**
	 * For example, "vlan:0-1542" sets outVlan "0" and inVlan "1542". Without '-', only outVlan is
	 * set: "vlan:7" gives "7".
	 */
	public void setVlan(String vlan) {
		if (StringUtils.isEmpty(vlan)) {
			return;
		}
		int vlanLen = vlan.length();
		int vlanIndex1 = vlan.indexOf(":");
		int vlanIndex2 = vlan.indexOf("-", vlanIndex1);
		if (vlanIndex2 != -1) {
			this.outVlan = vlan.substring(vlanIndex1 + 1, vlanIndex2);
			this.inVlan = vlan.substring(vlanIndex2 + 1, vlanLen);
		} else {
			this.outVlan = vlan.substring(vlanIndex1 + 1, vlanLen);
		}
	}

	/**
	 * Produces a pipe-separated line with 10 cells. "off" rows keep the same cell count by leaving
	 * the last 8 cells empty.
	 */
	public String fortmat() {
		// status must be non-null here.
		StringBuilder sb = new StringBuilder(status);
		sb = sb.append(" | ").append(username);
		if (StringUtils.equals(status, "off")) {
			sb = sb.append(" |  |  |  |  |  |  |  | ");
		} else {
			sb = sb.append(" | ").append(sessionId).append(" | ").append(mac).append(" | ")
					.append(ip).append(" | ").append(nasid).append(" | ").append(outVlan)
					.append(" | ").append(inVlan).append(" | ").append(policy).append(" | ")
					.append(nasip);
		}
		return sb.toString();
	}

	/**
	 * Empty fields are left out of the map. Network fields, including longIp and longNasip, are
	 * added only when status is "on".
	 */
	public Map<String, Object> toMap() {
		Map<String, Object> map = Maps.newHashMap();
		if (!StringUtils.isEmpty(username)) {
			map.put("username", username);
		}
		if (!StringUtils.isEmpty(status)) {
			map.put("status", status);
		}
		if (!StringUtils.isEmpty(sessionId)) {
			map.put("sessionid", sessionId);
		}
		if (accesstime != null) {
			map.put("accesstime", accesstime);
		}

		if (StringUtils.equals(status, "on")) {
			if (!StringUtils.isEmpty(mac)) {
				map.put("mac", mac);
			}
			if (!StringUtils.isEmpty(ip)) {
				map.put("ip", ip);
			}
			if (!StringUtils.isEmpty(ip)) {
				map.put("longIp", IPUtil.getIpFromString(ip));
			}
			if (!StringUtils.isEmpty(nasid)) {
				map.put("nasid", nasid);
			}
			if (!StringUtils.isEmpty(outVlan)) {
				map.put("outvlan", outVlan);
			}
			if (!StringUtils.isEmpty(inVlan)) {
				map.put("invlan", inVlan);
			}
			if (!StringUtils.isEmpty(policy)) {
				map.put("policy", policy);
			}
			if (!StringUtils.isEmpty(nasip)) {
				map.put("nasip", nasip);
			}
			if (!StringUtils.isEmpty(nasip)) {
				map.put("longNasip", IPUtil.getIpFromString(nasip));
			}
		}

		return map;
	}

	public boolean hasIpAndName() {
		return StringUtils.isNotEmpty(ip) && StringUtils.isNotEmpty(username);
	}

	public boolean hasUserName() {
		return StringUtils.isNotEmpty(username);
	}
}
