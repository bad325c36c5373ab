/*
 * start binds the port and runs one accept thread. Each accepted socket gets its own link thread
 * running receive, and is recorded in links so that destroy can close it. All link threads hand
 * their data to one single-thread executor, so syncs run one at a time, in the order they were
 * handed over. destroy closes the server socket, which makes accept throw and ends the accept
 * loop, then closes the links and shuts the executor down.
 */
package com.renmeno.eam.sso.server;

import com.renmeno.eam.Common;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Listens for the partner server's ClusteringSender: reads each sync message list (its length in 4 bytes, then
 * its bytes), acknowledges it with the byte 1 and hands it to SessionContextManager.sync in a thread of its own,
 * so that reading never waits for a sync that itself sends to the partner (allSync).
 */
class ClusteringReceiver implements Runnable{

	private final int port;
	private ServerSocket server;
	/**
	 * Open partner sockets, guarded by this; each receive removes its own socket when it ends.
	 */
	private final List links = new ArrayList();
	/**
	 * A single thread, so syncs from different links never run at the same time.
	 */
	private final ExecutorService syncs = Executors.newSingleThreadExecutor();

	ClusteringReceiver(int port, ClusteringSender sender){
		this.port = port;
	}

	synchronized void start(){
		try{
			server = new ServerSocket(port);
		}catch(IOException ex){
			// If the port cannot be bound, the error goes to ServerCommon.fatal and no accept
			// thread starts.
			ServerCommon.fatal(Common.format(1000000, new Object[]{Common.toString(ex)}));
			return;
		}
		Thread t = new Thread(this, "clustering receiver");
		t.setDaemon(true);
		t.start();
	}

	synchronized void destroy(){
		try{
			if(server != null) server.close();
			for(Iterator itr = links.iterator(); itr.hasNext();)
				((Socket)itr.next()).close();
		}catch(IOException ex){
		}
		links.clear();
		syncs.shutdown();
	}

	public void run(){
		ServerSocket ss;
		// server is read under the lock because start assigns it while holding the lock.
		synchronized(this){
			ss = server;
		}
		while(!ss.isClosed()){
			final Socket s;
			try{
				s = ss.accept();
			}catch(IOException ex){
				return;
			}
			synchronized(this){
				links.add(s);
			}
			ServerCommon.info("(clustering) the partner connected from " + s.getRemoteSocketAddress());
			Thread t = new Thread("clustering link"){
				public void run(){
					receive(s);
				}
			};
			t.setDaemon(true);
			t.start();
		}
	}

	private void receive(Socket s){
		try{
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			OutputStream out = s.getOutputStream();
			while(true){
				// A big-endian length prefix, as DataOutputStream.writeInt writes it. readInt
				// throws EOFException when the partner closes between messages, which ends the
				// link quietly.
				final byte[] data = new byte[in.readInt()];
				in.readFully(data);
				// The acknowledgement goes out before the sync runs, so the sender stops waiting
				// as soon as the bytes are read, even if the sync later fails.
				out.write(1);
				out.flush();
				syncs.execute(new Runnable(){
					public void run(){
						try{
							SSOServer.sessionContextManager.sync(data);
						}catch(Exception ex){
							ServerCommon.debug(Common.format(1000000, new Object[]{Common.toString(ex)}));
						}
					}
				});
			}
		}catch(EOFException ex){
		}catch(Exception ex){
			ServerCommon.debug(Common.format(1000000, new Object[]{Common.toString(ex)}));
		}finally{
			// The socket is removed under the same lock that destroy holds while it closes and
			// clears the list.
			synchronized(this){
				links.remove(s);
			}
			try{
				s.close();
			}catch(IOException ex){
			}
		}
	}
}
