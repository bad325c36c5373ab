package com.renmeno.eam.sso.server;

import com.renmeno.eam.Common;
import com.renmeno.eam.HttpConnection;
import com.renmeno.eam.Logger;
import com.renmeno.eam.URLInfo;

import java.util.LinkedList;

/**
 * Calls the logout URLs that agents registered, in the background, so that a logout answer does not wait
 * for the services.
 */
class Logouter implements Runnable{

	private final LinkedList queue = new LinkedList();
	private Thread thread;

	synchronized void start(){
		// A second start leaves the running thread alone.
		if(thread != null) return;
		thread = new Thread(this, "logouter");
		thread.setDaemon(true);
		thread.start();
	}

	synchronized void logout(URLInfo info){
		queue.add(info);
		notify();
	}

	synchronized void destroy(){
		// Clearing drops calls not yet made. A call under way finishes, and the thread then
		// returns at the empty queue because it is no longer the current one.
		thread = null;
		queue.clear();
		notify();
	}

	public void run(){
		while(true){
			URLInfo info;
			synchronized(this){
				// A loop rather than a single wait, so a wakeup with nothing queued waits again.
				while(queue.isEmpty()){
					if(thread != Thread.currentThread()) return;
					try{
						wait();
					}catch(InterruptedException ex){
						return;
					}
				}
				info = (URLInfo)queue.removeFirst();
			}
			// the url carries the agent's HTTP session as ;jsessionid=, or the session id comes apart
			HttpConnection con = HttpConnection.getContent(info.url, info.sessionid, false, null, false, null);
			// A null body counts as failure and is logged at WARN, otherwise DEBUG, each with the
			// code and the url.
			ServerCommon.log(con.getBody() != null ? Logger.DEBUG : Logger.WARN, "(logouter)", con.getBody() != null, Logger.RUNTIME,
				Common.format(1000069, new Object[]{String.valueOf(con.getCode())}) + " " + info.url);
		}
	}
}
