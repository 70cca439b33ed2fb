/*
 * Builds raw Ethernet/IPv4/UDP frames that carry RADIUS packets and feeds them to UdpPcapDumper,
 * then reads the user documents it wrote. Each dumper is ended with destory before the index is
 * read, so its writes have finished. Accounting Start and Stop packets to port 1813 must upsert
 * the user with its status, IP, NAS fields and VLANs. Another port, another packet code or an
 * interim status must write nothing.
 */
package com.nornezo.tool.pcap;

import static org.junit.Assert.assertEquals;

import com.nornezo.tool.es.EsTestBase;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.pcap4j.packet.EthernetPacket;

public class UdpPcapDumperTest extends EsTestBase {

	/**
	 * A RADIUS attribute: a type byte, then a length byte that counts these two header bytes, then
	 * the value, so a value can be at most 253 bytes.
	 */
	static void attr(ByteArrayOutputStream out, int type, byte[] value) {
		out.write(type);
		out.write(value.length + 2);
		out.writeBytes(value);
	}

	/** An Ethernet/IPv4/UDP frame to the given port carrying a RADIUS packet of that code. */
	static EthernetPacket frame(int port, int code, int status, String user) throws Exception {
		return frame(port, code, status, user, "slot:100-200");
	}

	static EthernetPacket frame(int port, int code, int status, String user, String nasPortId) throws Exception {
		ByteArrayOutputStream attrs = new ByteArrayOutputStream();
		// Attribute types used here: 1 User-Name, 40 Acct-Status-Type (1 Start, 2 Stop, 3
		// Interim-Update), 44 Acct-Session-Id, 8 Framed-IP-Address, 32 NAS-Identifier, 87
		// NAS-Port-Id and 4 NAS-IP-Address.
		attr(attrs, 1, user.getBytes());
		attr(attrs, 40, ByteBuffer.allocate(4).putInt(status).array());
		attr(attrs, 44, "S1".getBytes());
		attr(attrs, 8, new byte[] { 10, 1, 2, 3 });
		attr(attrs, 32, "bras-01".getBytes());
		attr(attrs, 87, nasPortId.getBytes());
		attr(attrs, 4, new byte[] { 127, 0, 0, 9 });
		// The 20 bytes are the RADIUS header: code, identifier, a two-byte length and a 16-byte
		// authenticator.
		int radiusLength = 20 + attrs.size();
		// The frame adds a 14-byte Ethernet header, a 20-byte IPv4 header and an 8-byte UDP
		// header.
		ByteBuffer buf = ByteBuffer.allocate(14 + 20 + 8 + radiusLength);
		// Both MAC addresses are zero, and EtherType 0x0800 marks IPv4.
		buf.put(new byte[12]).putShort((short) 0x0800);
		// 0x45 is version 4 with a 20-byte header. The identification and fragment fields are
		// zero, TTL is 64, protocol 17 is UDP, the checksum is left at 0, and source and
		// destination are both 127.0.0.1.
		buf.put((byte) 0x45).put((byte) 0).putShort((short) (20 + 8 + radiusLength)).putInt(0)
				.put((byte) 64).put((byte) 17).putShort((short) 0).put(new byte[] { 127, 0, 0, 1, 127, 0, 0, 1 });
		// Source port 40000, then the given destination port, the UDP length and a zero checksum,
		// which IPv4 allows for UDP.
		buf.putShort((short) 40000).putShort((short) port).putShort((short) (8 + radiusLength)).putShort((short) 0);
		// Code 4 is Accounting-Request and code 1 is Access-Request; the identifier is 1 and the
		// authenticator is all zeros.
		buf.put((byte) code).put((byte) 1).putShort((short) radiusLength).put(new byte[16]).put(attrs.toByteArray());
		return EthernetPacket.newPacket(buf.array(), 0, buf.capacity());
	}

	@Before
	public void setUp() throws Exception {
		newUserIndex();
	}

	@Test
	public void startAndStopUpsertTheUser() throws Exception {
		UdpPcapDumper dumper = new UdpPcapDumper(true);
		// "alice!suffix" must be stored under the id alice, the part before '!'.
		dumper.processPacket(frame(1813, 4, 1, "alice!suffix"));
		dumper.destory();
		Map<String, Object> alice = esClient.get("wasu-user", "user", "alice").getSource();
		assertEquals("on", alice.get("status"));
		assertEquals("10.1.2.3", alice.get("ip"));
		assertEquals(167838211L, ((Number) alice.get("longIp")).longValue());
		assertEquals("bras-01", alice.get("nasid"));
		// "slot:100-200" splits after the colon into outvlan 100 and invlan 200.
		assertEquals("100", alice.get("outvlan"));
		assertEquals("200", alice.get("invlan"));
		assertEquals("127.0.0.9", alice.get("nasip"));

		dumper = new UdpPcapDumper(true);
		// A Stop packet with the plain username updates the same document to off.
		dumper.processPacket(frame(1813, 4, 2, "alice"));
		dumper.destory();
		assertEquals("off", esClient.get("wasu-user", "user", "alice").getSource().get("status"));
	}

	@Test
	public void aPortIdWithoutColonKeepsTheVlansAtZero() throws Exception {
		UdpPcapDumper dumper = new UdpPcapDumper(true);
		dumper.processPacket(frame(1813, 4, 1, "bob", "eth0/1/2"));
		dumper.destory();
		Map<String, Object> bob = esClient.get("wasu-user", "user", "bob").getSource();
		assertEquals("on", bob.get("status"));
		assertEquals("0", bob.get("outvlan"));
		assertEquals("0", bob.get("invlan"));
	}

	@Test
	public void otherPortsCodesAndStatusesAreSkipped() throws Exception {
		UdpPcapDumper dumper = new UdpPcapDumper(true);
		// The three packets are skipped for three different reasons: port 1812, code 1, and status
		// 3.
		dumper.processPacket(frame(1812, 4, 1, "p1812"));
		dumper.processPacket(frame(1813, 1, 1, "request"));
		dumper.processPacket(frame(1813, 4, 3, "interim"));
		dumper.destory();
		assertEquals(0, count("wasu-user", "user"));
	}
}
