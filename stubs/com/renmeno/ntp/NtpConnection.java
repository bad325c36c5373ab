// Stand-in for the maker's NTP client NtpConnection, written from this project's callers (License3.getDate):
// hands on to commons-net's NTPUDPClient.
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
		TimeInfo info = client.getTime(address);
		info.computeDetails();
		Long offset = info.getOffset();
		return new Date(System.currentTimeMillis()+(offset == null ? 0 : offset.longValue()));
	}

	public void close(){
		client.close();
	}
}
