// Stand-in for the maker's NTP client NtpConnection, written from this project's callers (License3.getDate):
// hands on to commons-net's NTPUDPClient. The server's UDP port is the NTP port 123 unless the system property
// com.renmeno.ntp.port names another (an NTP server of this machine on a port of its own).
package com.renmeno.ntp;

import java.net.InetAddress;
import java.util.Date;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

public class NtpConnection{

	private final InetAddress address;
	private final NTPUDPClient client = new NTPUDPClient();

	public NtpConnection(InetAddress address){
		this.address = address;
	}

	public void setTimeout(int timeout){
		client.setDefaultTimeout(timeout);
	}

	// the server's time, corrected by the round trip
	public Date getTime() throws Exception{
		TimeInfo info = client.getTime(address, Integer.getInteger("com.renmeno.ntp.port", 123));
		info.computeDetails();
		Long offset = info.getOffset();
		return new Date(System.currentTimeMillis()+(offset == null ? 0 : offset.longValue()));
	}

	public void close(){
		client.close();
	}
}
