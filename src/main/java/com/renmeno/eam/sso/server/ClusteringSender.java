package com.renmeno.eam.sso.server;

import com.renmeno.eam.Common;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

/**
 * Sends the sync message lists of SessionContextManager to the partner server's ClusteringReceiver over one
 * connection: each list as its length (4 bytes) and its bytes, which the partner answers with the byte 1 once it
 * has read them. A thread of its own keeps the connection: while it is down it wakes the partner's server,
 * connects and asks the partner for all it holds (allSync); while it is idle it sends a keep-alive (addDummy).
 */
class ClusteringSender implements Runnable{

	static final int TIMEOUT = 2000;	// connect and read timeout (ms): a partner that is down holds no request long
	static final long CHECK = 1000;		// how often the thread looks at the connection (ms)
	static final long IDLE = 10000;		// an idle connection gets a keep-alive after this (ms)

	private final String host;
	private final int port;
	private final URL partnerBase;
	private Socket socket;
	private DataOutputStream out;
	private InputStream in;
	private long lastSent;
	private volatile Thread thread;

	ClusteringSender(String host, int port, URL partnerBase){
		this.host = host;
		this.port = port;
		this.partnerBase = partnerBase;
	}

	synchronized void start(){
		thread = new Thread(this, "clustering sender");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * @return whether the partner got the list
	 */
	synchronized boolean send(byte[] data){
		// Taken before writing, because a failed write closes the socket. Only a list that failed
		// on an existing connection gets a second try, so a partner that cannot be reached costs
		// one connect timeout.
		boolean open = socket != null;
		if(write(data)) return true;
		// an open connection may be stale (the partner restarted): once more on a new one
		return open && write(data);
	}

	private boolean write(byte[] data){
		try{
			if(socket == null) connect();
			out.writeInt(data.length);
			out.write(data);
			out.flush();
			// read returns -1 when the partner has closed and throws after TIMEOUT ms without an
			// answer; both count as failure.
			if(in.read() != 1) throw new IOException("no acknowledgement from " + host + ":" + port);
			lastSent = System.currentTimeMillis();
			return true;
		}catch(IOException ex){
			ServerCommon.debug(Common.format(1000000, new Object[]{Common.toString(ex)}));
			// Dropping the connection on any failure makes the next send, or the thread, connect
			// afresh.
			close();
			return false;
		}
	}

	private void connect() throws IOException{
		Socket s = new Socket();
		try{
			s.connect(new InetSocketAddress(host, port), TIMEOUT);
			// Bounds the wait for the acknowledgement in write.
			s.setSoTimeout(TIMEOUT);
			out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
			in = s.getInputStream();
		}catch(IOException ex){
			s.close();
			throw ex;
		}
		// socket is set only once both streams exist, so socket != null means out and in are
		// usable.
		socket = s;
		ServerCommon.info("(clustering) connected to the partner " + host + ":" + port);
	}

	private void close(){
		if(socket == null) return;
		try{
			socket.close();
		}catch(IOException ex){
		}
		socket = null;
	}

	synchronized void destroy(){
		// run sees this at its next check and ends within about CHECK ms, with no interrupt.
		thread = null;
		close();
	}

	/** as ServerCommon.wakeupSSOServer does, with the partner's server, so that it is up to receive */
	private void wakeup(){
		try{
			HttpURLConnection con = (HttpURLConnection)partnerBase.openConnection();
			con.setConnectTimeout(TIMEOUT);
			con.setReadTimeout(TIMEOUT);
			ServerCommon.debug("(wakeupSSOServer url) : " + partnerBase);
			// Only the request matters: the code is ignored and a failure is just logged.
			con.getResponseCode();
			con.disconnect();
		}catch(IOException ex){
			ServerCommon.debug(Common.format(1000000, new Object[]{Common.toString(ex)}));
		}
	}

	public void run(){
		while(thread == Thread.currentThread()){
			boolean open;
			synchronized(this){
				open = socket != null;
			}
			if(!open){
				// Outside the lock, so send is not held up by a partner that does not answer.
				wakeup();
				synchronized(this){
					// Under the lock, since connect sets socket, out and in, which send uses.
					try{
						connect();
						open = true;
					}catch(IOException ex){
					}
				}
				// allSync is called only after a new connection, and outside the lock.
				if(open) SSOServer.sessionContextManager.allSync();
			}else if(System.currentTimeMillis() - lastSent > IDLE){
				SSOServer.sessionContextManager.addDummy();
			}
			try{
				Thread.sleep(CHECK);
			}catch(InterruptedException ex){
				return;
			}
		}
	}
}
