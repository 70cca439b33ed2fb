/*
 * Sniffs captured frames for RADIUS accounting traffic and turns each Start or Stop request into a
 * RadiusInfo record. processPacket counts every frame, then match accepts only Ethernet frames
 * carrying IPv4 UDP to port 1813. The UDP payload is decoded by decodePacket into a tinyradius
 * RadiusPacket, and its attributes are copied into a RadiusInfo. Start and Stop records are
 * written to dumpLog and, when saving is enabled, queued on esManager keyed by user name. The
 * atomic counters are shared across calls and feed the progress log; destory stops capture and
 * then shuts down esManager if one was built.
 */
package com.nornezo.tool.pcap;

import com.google.common.collect.Maps;
import com.nornezo.tool.es.EsOpType;
import com.nornezo.tool.es.EsTaskManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.pcap4j.packet.EthernetPacket;
import org.pcap4j.packet.IpV4Packet;
import org.pcap4j.packet.Packet;
import org.pcap4j.packet.UdpPacket;
import org.tinyradius.dictionary.DefaultDictionary;
import org.tinyradius.dictionary.Dictionary;
import org.tinyradius.packet.RadiusPacket;
import org.tinyradius.util.RadiusException;

public class UdpPcapDumper extends BasePcapDumper {
    /**
     * Built only when saving is enabled and otherwise left null; destory checks for null, and
     * processPacket tests isSave2es before each use.
     */
    EsTaskManager esManager;
    /**
     * Counts every frame handed to processPacket, whether it matches or not; every 1000th value
     * triggers the progress log line.
     */
    AtomicLong receiveCount = new AtomicLong();
    /**
     * Counts Start records written to dumpLog; dumpStopCount does the same for Stop records, and
     * both appear in the progress log.
     */
    AtomicLong dumpStartCount = new AtomicLong();
    AtomicLong dumpStopCount = new AtomicLong();
    Map<Integer, Long> undotab3 = Maps.newConcurrentMap();
    Map<Integer, Long> undotab6 = Maps.newConcurrentMap();

    /**
     * Reads the save flag from the existing config; the task manager flushes on a 5000 ms
     * frequency with the configured thread count and batch-updates the index.
     */
    public UdpPcapDumper() {
        if (getPcapConfig().isSave2es()) {
            esManager = EsTaskManager.build("wasu-user", "user")
                    .setFrequency(5000L)
                    .setEsThreads(getPcapConfig().getEsThreads())
                    .setOpType(EsOpType.BATCH_UPDATE_INDEX)
                    .start();
        }
    }

    /**
     * Writes save2es into the config before testing it, so the isSave2es checks in processPacket
     * agree with whether esManager was built.
     */
    public UdpPcapDumper(boolean save2es) {
        getPcapConfig().setSave2es(save2es);
        if (save2es) {
            esManager = EsTaskManager.build("wasu-user", "user")
                    .setFrequency(5000L)
                    .setEsThreads(getPcapConfig().getEsThreads())
                    .setOpType(EsOpType.BATCH_UPDATE_INDEX)
                    .start();
        }
    }

    @Override
    public String buildFilter() {
        // The capture filter is passed through unchanged from the config.
        return getPcapConfig().getFilter();
    }

    @Override
    public void processPacket(Packet packet) {
        //1、过滤非radius包
        long rcount = receiveCount.incrementAndGet();
        // For example, the 3000th frame logs "process packet: 3000,dump:12|9" with the Start and
        // Stop totals at that moment.
        if (rcount % 1000 == 0) {
            log.info("process packet: " + rcount + ",dump:" + dumpStartCount.get() + "|" + dumpStopCount.get());
        }
        if (!match(packet)) {
            return;
        }

        //2、解析radius包
        InputStream is = new ByteArrayInputStream(packet.getPayload().getPayload().getPayload().getRawData());
        RadiusPacket radiusPacket = null;
        try {
            // An IOException is logged and leaves radiusPacket null, so the type check below drops
            // the packet; a malformed RADIUS packet (RadiusException) is dropped without logging.
            radiusPacket = decodePacket(is);
        } catch (IOException e) {
            log.error("UdpPcapDumper>>>processPacket", e);
        } catch (RadiusException e) {
            return;
        }

        //3、只处理accounting报文
        if (radiusPacket == null || radiusPacket.getPacketType() != RadiusPacket.ACCOUNTING_REQUEST) {
            return;
        }

        //4、radiusPacket-->RadiusInfo
        String userName = null;
        String start = null;
        String sessionId = null;
        String ip = null;
        String nasId = null;
        String outVlan = "0";
        String inVlan = "0";
        String nasIp = null;
        if (radiusPacket.getAttribute("User-Name") != null) {
            userName = radiusPacket.getAttribute("User-Name").getAttributeValue();
            // The text before the first "!" is kept and trimmed, so "alice!isp" becomes "alice".
            if (userName.contains("!")) {
                userName = userName.split("!")[0].trim();
            }
        }
        if (radiusPacket.getAttribute("Acct-Status-Type") != null) {
            start = radiusPacket.getAttribute("Acct-Status-Type").getAttributeValue();
        }
        // Status 3 covers a missing Acct-Status-Type and any value other than Start or Stop, such
        // as Interim-Update; those packets are dropped once RadiusInfo is built.
        int status = 3;
        if ("Start".equals(start)) {
            status = 1;
        } else if ("Stop".equals(start)) {
            status = 2;
        }

        if (radiusPacket.getAttribute("Acct-Session-Id") != null) {
            sessionId = radiusPacket.getAttribute("Acct-Session-Id").getAttributeValue();
        }
        if (radiusPacket.getAttribute("Framed-IP-Address") != null) {
            ip = radiusPacket.getAttribute("Framed-IP-Address").getAttributeValue();
        }
        if (radiusPacket.getAttribute("NAS-Identifier") != null) {
            nasId = radiusPacket.getAttribute("NAS-Identifier").getAttributeValue();
        }
        if (radiusPacket.getAttribute("NAS-Port-Id") != null) {
            // Takes the text after the first ":" and splits it on "-"; "p:100-200" gives outer 100
            // and inner 200. Any other shape, one without a ":" too, keeps both at "0".
            String[] port = radiusPacket.getAttribute("NAS-Port-Id").getAttributeValue().split(":");
            String[] vlan = (port.length > 1) ? port[1].split("-") : port;
            if (vlan.length == 2) {
                outVlan = vlan[0];
                inVlan = vlan[1];
            }
        }
        if (radiusPacket.getAttribute("NAS-IP-Address") != null) {
            nasIp = radiusPacket.getAttribute("NAS-IP-Address").getAttributeValue();
        }
        // Both VLANs stay "0" when NAS-Port-Id is absent or malformed; the other fields stay null
        // when their attribute is absent.
        RadiusInfo info = new RadiusInfo(userName, status, sessionId, ip, nasId, outVlan, inVlan, nasIp);

        //5、记录日志
        if (status == 3) {
            return;
        } else if (status == 2) {
            // A Stop without a user name is logged with its IP only, and is neither counted nor
            // stored.
            if (!info.hasUserName()) {
                log.info("noName:{}",info.getIp());
                return;
            }
            dumpStopCount.incrementAndGet();
            dumpLog.info(info.fortmat());
            if (getPcapConfig().isSave2es()) {
                // The task is keyed by the user name after the "!" suffix is stripped, so records
                // for the same name use the same key.
                esManager.addTask(userName, info.toMap(), null);
            }
        } else if (status == 1) {
            // A Start is kept only when the info's hasIpAndName check passes; otherwise it is
            // silently dropped and not counted.
            if (!info.hasIpAndName()) {
                return;
            }
            dumpStartCount.incrementAndGet();
            dumpLog.info(info.fortmat());
            if (getPcapConfig().isSave2es()) {
                esManager.addTask(userName, info.toMap(), null);
            }
        }
    }

    /**
     * Searches downward from the packet's payload, not the packet itself, and returns the first
     * UdpPacket layer, or null when the chain ends without one.
     */
    public UdpPacket getUdpPacket(Packet packet) {
        UdpPacket udp = null;
        Packet payload = packet.getPayload();
        while (payload != null) {
            if (payload instanceof UdpPacket) {
                udp = (UdpPacket) payload;
                break;
            }
            payload = payload.getPayload();
        }
        return udp;
    }

    private boolean match(Packet packet) {
        if (packet == null)
            return false;

        Short type = 0;
        Byte protocol = 0;
        Short dstPort = 0;

        // Each cast assumes Ethernet, then IPv4, then UDP. Any other layering throws
        // ClassCastException or NullPointerException, and the catch turns that into a non-match.
        try {
            type = ((EthernetPacket.EthernetHeader) packet.getHeader()).getType().value();
            protocol = ((IpV4Packet.IpV4Header) packet.getPayload().getHeader()).getProtocol().value();
            dstPort = ((UdpPacket.UdpHeader) packet.getPayload().getPayload().getHeader()).getDstPort().value();
        } catch (Exception e) {
            return false;
        }

        log.debug("type:{},protocol:{},dstPort:{},code:{}", type, protocol, dstPort);
        // 2048 is EtherType 0x0800 (IPv4), 17 is the UDP protocol number and 1813 is the RADIUS
        // accounting port, so authentication traffic on 1812 does not match.
        if (((short) 2048) == type.shortValue() &&
                ((byte) 17) == protocol.byteValue() &&
                ((short) 1813) == dstPort.shortValue()) {
            return true;
        }

        return false;
    }

    private void doTab45(RadiusAttribute attr, RadiusInfo info) {
        attr = attr.next.next;
        info.setMac(attr.getData());
        attr = attr.next;
        if (attr.tab == 55) {
            attr = attr.next;
            info.setIp(attr.getData());
            attr = attr.next.next;
            info.setNasid(attr.getData());
        } else {
            info.setPolicy(attr.getData());
            attr = attr.next.next;
            info.setIp(attr.getData());
            attr = attr.next.next.next;
            info.setNasid(attr.getData());
        }
        attr = attr.next.next;
        info.setVlan(attr.getData());
        attr = attr.next.next;
        info.setNasip(attr.getData());
    }

    private void doTab11(RadiusAttribute attr, RadiusInfo info) {
        attr = attr.next.next.next;
        if (attr.tab == 11)
            attr = attr.next.next;
        if (attr.tab == 97)
            attr = attr.next.next;
        if (attr.tab != 45)
            return;
        attr = attr.next.next;
        info.setMac(attr.getData());
        attr = attr.next;
        if (attr.tab == 55) {
            attr = attr.next;
            info.setIp(attr.getData());
            attr = attr.next.next;
            info.setNasid(attr.getData());
        } else {
            info.setPolicy(attr.getData());
            attr = attr.next.next;
            info.setIp(attr.getData());
            attr = attr.next.next.next;
            info.setNasid(attr.getData());
        }
        attr = attr.next.next;
        info.setVlan(attr.getData());
        attr = attr.next.next;
        while (attr.tab == 26) {
            attr = attr.next;
        }
        info.setNasip(attr.getData());
    }

    private void doTab6(RadiusAttribute attr, RadiusInfo info) {
        attr = attr.next.next.next.next.next;
        if (attr.tab == 11)
            attr = attr.next.next;
        if (attr.tab == 97)
            attr = attr.next.next;
        if (attr.tab != 45)
            return;
        attr = attr.next;
        info.setMac(attr.getData());
        attr = attr.next;
        info.setPolicy(attr.getData());
        attr = attr.next;
        info.setIp(attr.getData());
        attr = attr.next.next.next;
        info.setNasid(attr.getData());
        attr = attr.next.next;
        info.setVlan(attr.getData());
        attr = attr.next.next;
        while (attr.tab == 26) {
            attr = attr.next;
        }
        info.setNasip(attr.getData());
    }

    private void doTab26(RadiusAttribute attr, RadiusInfo info) {
        attr = attr.next.next.next;
        info.setMac(attr.getData());
        attr = attr.next;
        info.setPolicy(attr.getData());
        attr = attr.next.next;
        info.setIp(attr.getData());
        attr = attr.next.next.next;
        info.setNasid(attr.getData());
        attr = attr.next.next;
        info.setVlan(attr.getData());
        attr = attr.next.next;
        info.setNasip(attr.getData());
    }

    @Override
    public void destory() {
        // Capture is stopped first, then the task manager is destroyed only if a constructor built
        // it.
        stop();
        if (esManager != null)
            esManager.destory();
    }

    private void unDoTab3(int tab, Packet packet) {
        if (!undotab3.containsKey(tab)) {
            undotab3.put(tab, 1l);
            log.warn("undo tab-3:" + tab + ", count:1" + ", RawData:" + Arrays.toString(packet.getRawData()));
        } else {
            long count = undotab3.get(tab) + 1;
            undotab3.put(tab, count);
            if (count % 100 == 0)
                log.warn("undo tab-3:" + tab + ", count:" + count + ", RawData:" + Arrays.toString(packet.getRawData()));
        }
    }

    private void unDoTab6(int tab, Packet packet) {
        if (!undotab6.containsKey(tab)) {
            undotab6.put(tab, 1l);
            log.warn("undo tab-6:" + tab + ", count:1" + ", RawData:" + Arrays.toString(packet.getRawData()));
        } else {
            long count = undotab6.get(tab) + 1;
            undotab6.put(tab, count);
            if (count % 100 == 0)
                log.warn("undo tab-6:" + tab + ", count:" + count + ", RawData:" + Arrays.toString(packet.getRawData()));
        }
    }

    protected static RadiusPacket decodePacket(InputStream in)
            throws IOException, RadiusException {
        // The tinyradius default dictionary maps attribute types to names such as User-Name, which
        // processPacket looks up by name.
        return decodePacket(DefaultDictionary.getDefaultDictionary(), in);
    }

    protected static RadiusPacket decodePacket(Dictionary dictionary, InputStream in)
            throws IOException, RadiusException {
        // decode header (20 bytes)
        int type = in.read() & 255;
        int identifier = in.read() & 255;
        // The length is big-endian over the third and fourth bytes: 0x00 0x2C gives 44, which
        // leaves 44 - 20 = 24 bytes of attributes.
        int length = (in.read() & 255) << 8 | in.read() & 255;
        // The 20 to 4096 range follows RFC 2865; anything outside it is rejected before any buffer
        // is allocated from the length.
        if (length < 20)
            throw new RadiusException("bad packet: packet too short (" + length
                    + " bytes)");
        if (length > 4096)
            throw new RadiusException("bad packet: packet too long (" + length
                    + " bytes)");

        // The 16-byte authenticator follows the 4-byte header, and the rest of the declared length
        // is attribute data.
        byte[] authenticator = new byte[16];
        byte[] attributeData = new byte[length - 20];
        in.read(authenticator);
        in.read(attributeData);

        // validate packet
        int pos = 0;
        int attributeCount = 0;
        int rp;
        // This first pass checks framing only. Byte pos+1 is each attribute's total length and
        // must be at least 2 so that pos always advances. With lengths 6 and 18 the walk lands on
        // 24 exactly; a last length that overshoots the buffer fails the check after the loop.
        while (pos < attributeData.length) {
            // A lone trailing byte has no length byte after it, so it is rejected rather than read
            // past the end.
            if (pos + 1 >= attributeData.length)
                throw new RadiusException("bad packet: attribute length mismatch");
            rp = attributeData[pos + 1] & 0xff;
            if (rp < 2)
                throw new RadiusException("bad packet: invalid attribute length");
            pos += rp;
            attributeCount++;
        }

        if (pos != attributeData.length) {
            throw new RadiusException("bad packet: attribute length mismatch");
        }

        // create RadiusPacket
        RadiusPacket p = RadiusPacket.createRadiusPacket(type);
        p.setPacketType(type);
        p.setPacketIdentifier(identifier);
        p.setAuthenticator(authenticator);

        // decode attributes
        pos = 0;
        int attributeType, attributeLength;
        while (pos < attributeData.length) {

            // decode attribute header
            attributeType = attributeData[pos] & 0xff;
            attributeLength = attributeData[pos + 1] & 0xff;

            // create attribute
            org.tinyradius.attribute.RadiusAttribute a = org.tinyradius.attribute.RadiusAttribute
                    .createRadiusAttribute(dictionary, -1, attributeType);
            a.readAttribute(attributeData, pos, attributeLength);
            p.addAttribute(a);
            pos += attributeLength;
        }

        return p;
    }
}
