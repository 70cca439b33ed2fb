package com.nornezo.tool.pcap;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.util.concurrent.MoreExecutors;
import com.nornezo.tool.common.util.PropUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.pcap4j.core.BpfProgram;
import org.pcap4j.core.PacketListener;
import org.pcap4j.core.PcapHandle;
import org.pcap4j.core.PcapNativeException;
import org.pcap4j.core.PcapNetworkInterface;
import org.pcap4j.core.Pcaps;
import org.pcap4j.packet.Packet;
import org.pcap4j.util.NifSelector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("deprecation")
public abstract class BasePcapDumper {
	protected static final Logger log = LoggerFactory.getLogger(BasePcapDumper.class);
	protected static final Logger dumpLog = LoggerFactory.getLogger("dump");
	ExecutorService executor = null;
	PcapHandle handle = null;
	protected PcapConfig pcapConfig = new PcapConfig();

	/**
	 * Loads pcap.properties and copies its pcap.-prefixed keys into pcapConfig. Any load failure
	 * ends the JVM with status 0 before the pool is created.
	 */
	public BasePcapDumper() {
		try {
			PropUtil.load("pcap.properties");
			PropUtil.populate(pcapConfig, "pcap.");
		} catch (Exception e) {
			log.warn("load pcap.properties error", e);
			System.exit(0);
		}
		// Pool size comes from udpThreads (default 1). loop hands each captured packet to this
		// pool.
		executor = Executors.newFixedThreadPool(pcapConfig.getUdpThreads());
	}

	/**
	 * build filter string use libpcap or wireshark filter
	 */
	public abstract String buildFilter();

	/**
	 * deal with each packet
	 */
	public abstract void processPacket(Packet packet);

	public abstract void destory();

	/**
	 * Blocks inside loop. However capture ends, finally calls stop, which releases the handle and
	 * shuts down the pool.
	 */
	public void start() {
		PcapNetworkInterface nif = null;
		try {
			// filter
			String filter = buildFilter();
			// An empty filter throws IllegalArgumentException. The catch below only logs it, so
			// start then just returns.
			Preconditions.checkArgument(!Strings.isNullOrEmpty(filter));

			// dev
			if (pcapConfig.getDevIndex() >= 0) {
				nif = getNetworkInterface(pcapConfig.getDevIndex());
			} else {
				nif = selectNetworkInterface();
			}
			log.warn("select NetworkInterface is [" + nif + "]");

			// set handle
			PcapHandle.Builder phb = new PcapHandle.Builder(nif.getName())
					.snaplen(pcapConfig.getSnaplen())
					.promiscuousMode(PcapNetworkInterface.PromiscuousMode.PROMISCUOUS)
					.timeoutMillis(pcapConfig.getReadTimeout())
					.bufferSize(pcapConfig.getBufferSize());
			handle = phb.build();
			// The filter is applied after build and before loop, so only matching packets reach
			// the listener.
			handle.setFilter(filter, BpfProgram.BpfCompileMode.OPTIMIZE);

			// dump
			handle.loop(pcapConfig.getPacketCount(), getPacketListener(), executor);
		} catch (Exception e) {
			log.error("start error", e);
		} finally {
			stop();
		}
	}

	public void stop() {
		if (handle != null) {
			handle.close();
			handle = null;
		}
		if (executor != null) {
			// packets already handed to the pool are processed before stop returns
			MoreExecutors.shutdownAndAwaitTermination(executor, 1, TimeUnit.MINUTES);
			executor = null;
		}
	}

	/**
	 * A native listing error is ignored. It ends in the same IllegalStateException as an
	 * out-of-range index.
	 */
	public PcapNetworkInterface getNetworkInterface(int devIndex) throws IllegalStateException {
		List<PcapNetworkInterface> alldev = null;
		try {
			alldev = Pcaps.findAllDevs();
		} catch (PcapNativeException e) {
			// ignore error
		}
		Preconditions.checkState(alldev != null && devIndex >= 0 && devIndex < alldev.size(),
				"not found any dev");
		return alldev.get(devIndex);
	}

	public PcapNetworkInterface selectNetworkInterface() throws IllegalStateException {
		PcapNetworkInterface nif = null;
		try {
			nif = new NifSelector().selectNetworkInterface();
		} catch (IOException e) {
			log.error("selectNetworkInterface error", e);
		}
		Preconditions.checkState(nif != null, "not select any dev");
		return nif;
	}

	/**
	 * Exceptions from processPacket are logged with the raw bytes, so one bad packet does not end
	 * the loop.
	 */
	private PacketListener getPacketListener() {
		return new PacketListener() {
			public void gotPacket(Packet packet) {
				try {
					processPacket(packet);
				} catch (Exception e) {
					log.error("processPacket error", e);
					log.error(Arrays.toString(packet.getRawData()));
					log.error(packet.toString());
				}
			}
		};
	}

	/**
	 * The hook closes the handle without nulling it and then calls destory. It leaves the pool
	 * running.
	 */
	@Deprecated
	public void stopGracefully() {
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				log.warn("stop-1");
				if (handle != null) {
					handle.close();
				}
				log.warn("stop-2");
				destory();
				log.warn("stop-3");
			}
		});
	}

	public PcapConfig getPcapConfig() {
		return pcapConfig;
	}
}
