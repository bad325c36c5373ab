/*
 * Keeps per-service access counts for each resource and success flag, bucketed by timestamp, and
 * converts them to and from bytes. AccessLog holds Resource objects, and each Resource holds Entry
 * records of time and count. add merges into an existing Resource or Entry with the same key and
 * moves it to the list end. getCount sums the Entries whose time falls inside a window. encode
 * writes the remote flag, service, from, to, the Resource count and each Resource, and getInstance
 * reads them back in that order.
 */
package com.renmeno.eam;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class AccessLog implements Serializable {

	public boolean remote;
	public String service;
	public int from,to;
	public ArrayList list = new ArrayList();

	/**
	 * Returns null when reading fails, and any positive first byte means remote.
	 */
	public static AccessLog getInstance(InputStream input) {
		try {
			boolean remote = input.read()>0;
			String service = Common.getString(input);
			int from = Common.getInt(input);
			int to = Common.getInt(input);
			int size = Common.getInt(input);
			ArrayList list = new ArrayList();
			for (int i=0; i<size; i++) {
				list.add(Resource.getInstance(input));
			}
			return new AccessLog(remote,service,from,to,list);
		} catch (IOException ex) {
			System.out.println("[TMAXEAM]" + Common.format(1000000,new Object[]{Common.toString(ex)}));
			return null;
		}
	}

	public byte[] encode() {
		try {
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			bao.write(remote?1:0);
			Common.toBytes(service,bao);
			Common.toBytes(from,bao);
			Common.toBytes(to,bao);
			int size = list.size();
			Common.toBytes(size,bao);
			Iterator itr = list.iterator();
			Resource res;
			while (itr.hasNext()) {
				res = (Resource) itr.next();
				bao.write(res.encode());
			}
			return bao.toByteArray();
		} catch (IOException ex) {
			System.out.println("[TMAXEAM]" + Common.format(1000000,new Object[]{Common.toString(ex)}));
			return null;
		}
	}

	private AccessLog(boolean remote,String service,int from,int to,ArrayList list) {
		this.remote = remote;
		this.service = service;
		this.from = from;
		this.to = to;
		this.list = list;
	}

	/**
	 * from and to are minutes of the day; negative values become 0 and 1440, the number of minutes
	 * in a day.
	 */
	public AccessLog(String service,boolean remote,int from,int to) {
		this.remote = remote;
		this.service = service;
		this.from = from;
		if (this.from<0) this.from = 0;
		this.to = to;
		if (this.to<0) this.to = 1440;
	}

	// resource name 의 경우 sort 되어있지 않아 log 사용시 resource 자체를 comparing 한다.
	public void add(long time,boolean suc,String resource,int count) {
		Resource r = new Resource(suc,resource);
		int idx = list.indexOf(r);
		if (idx >= 0) {
			r = (Resource)list.remove(idx);
		}
		r.add(time,count);
		list.add(r);
	}

	// UTC+9 기준 오늘 0시
	static long today() {
		// The time is shifted by 32400000 ms, floored to a multiple of 86400000 ms and shifted
		// back. For example, 20:00 UTC moves to 05:00 the next day, floors to that day's 00:00
		// UTC, and ends at 15:00 UTC, which is midnight at UTC+9.
		return (Common.getTime()+32400000L)/86400000L*86400000L-32400000L;
	}

	public int getCount(int from,int to,String resource) {
		long today = today();
		// Minute offsets are turned into milliseconds, so from=60 gives today+3600000; only
		// entries with suc=true are counted by this overload.
		long _from = today + from*60*1000;
		long _to = today + to*60*1000;
		return getCount(_from,_to,true,resource);
	}

	/**
	 * The Resource is found by success flag and ACFile equality, so a wildcard resource can match
	 * a file with parameters. The window is half-open, with from included and to excluded.
	 */
	public int getCount(long from,long to,boolean suc,String resource) {
		Resource r = new Resource(suc,resource);
		int idx = list.indexOf(r);
		if (idx >= 0) {
			ArrayList list;
			r = (Resource)this.list.get(idx);
			list = r.subList(from,to);
			int count = 0;
			if (!list.isEmpty()) {
				Iterator itr = list.iterator();
				while (itr.hasNext()) {
					count += ((AccessLog.Resource.Entry)itr.next()).count;
				}
			}
			return count;
		}
		return 0;
	}

	public static class Resource implements Serializable {
		public boolean suc;
		public ACFile resource;
		public ArrayList list = new ArrayList();

		/**
		 * Entries are equal by time alone, which lets Resource.add fold counts for the same
		 * timestamp into one record.
		 */
		static class Entry {
			long time;
			int count;
			Entry(long time,int count) {
				this.time = time;
				this.count = count;
			}
			public boolean equals(Object o) {
				if (o == null || !(o instanceof Entry)) {
					return false;
				}
				return this.time == ((Entry)o).time;
			}
			/**
			 * Uses a fixed 12-byte layout, 8 bytes of time then 4 of count, which getInstance
			 * reads back in the same order.
			 */
			public byte[] encode() {
				byte[] buf = new byte[12];
				Common.toBytes(time,buf,0);
				Common.toBytes(count,buf,8);
				return buf;
			}
			public static Entry getInstance(InputStream input) throws IOException {
				long time = Common.getLong(input);
				int count = Common.getInt(input);
				return new Entry(time,count);
			}
		}

		public ArrayList subList(long from,long to) {
			Entry e;
			Iterator itr = list.iterator();
			ArrayList sub = new ArrayList();
			while (itr.hasNext()) {
				e = (Entry) itr.next();
				if (e.time >= from && e.time < to) {
					sub.add(e);
				}
			}
			return sub;
		}

		public static Resource getInstance(InputStream input) throws IOException {
			boolean suc = (input.read()>0);
			String resource = Common.getString(input);
			int size = Common.getInt(input);
			ArrayList list = new ArrayList();
			for (int i=0; i<size; i++) {
				list.add(Entry.getInstance(input));
			}
			return new Resource(suc,resource,list);
		}
	
		public byte[] encode() {
			try {
				ByteArrayOutputStream bao = new ByteArrayOutputStream();
				bao.write(suc?1:0);
				Common.toBytes(resource.toString(),bao);
				int size = list.size();
				Common.toBytes(size,bao);
				Iterator itr = list.iterator();
				Entry entry;
				while (itr.hasNext()) {
					entry = (Entry) itr.next();
					bao.write(entry.encode());
				}
				return bao.toByteArray();
			} catch (IOException ex) {
				System.out.println("[TMAXEAM]" + Common.format(1000000,new Object[]{Common.toString(ex)}));
				return null;
			}
		}

		public Resource(boolean suc,String resource) {
			this.suc = suc;
			this.resource = new ACFile(resource);
		}

		private Resource(boolean suc,String resource,ArrayList list) {
			this.suc = suc;
			this.resource = new ACFile(resource);
			this.list = list;
		}

		/**
		 * A repeated time is removed, its count increased and re-added at the end, so the list
		 * order follows last update rather than time.
		 */
		public void add(long time,int count) {
			Entry t = new Entry(time,count);
			int idx = list.indexOf(t);
			if (idx >= 0) {
				t = (Entry) list.remove(idx);
				t.count += count;
			}
			list.add(t);
		}

		public boolean equals(Object o) {
			if (o == null || !(o instanceof Resource)) {
				return false;
			}
			Resource r = (Resource) o;
			return this.resource.equals(r.resource) && this.suc == r.suc;
		}
	}
}
