/*
 * Keeps a clock offset current: a task reads a date from License3.getDate and passes its
 * difference from the local clock to Common.initTime. start runs the task once, then repeats it on
 * a timer every interval hours.
 */
package com.renmeno.eam;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 
 * 주기적으로 NTP 시간을 가져와 공통 시간 오프셋을 갱신한다.
 */
public class NTPSync 
{
	private Timer timer;
	Logger logger;
	
	public void start(int interval, Logger logger)
	{
		reset();
		
		Task tt = new Task(logger);
		tt.run();
		
		timer = new Timer();
		// interval is in hours, so 2 gives 7,200,000 ms for both the delay and the period, and the
		// task has already run once above.
		timer.schedule(tt, interval * 60 * 60 * 1000L, interval * 60 * 60 * 1000L);
		this.logger = logger;
		logger.log(Logger.DEBUG, logger.getName() + "(ntp)", true, Logger.RUNTIME, Common.format(1000070, new Object[] { String.valueOf(interval) }));
	}
	
	public void reset()
	{
		if(timer != null)
		{
			timer.cancel();
			timer = null;
			logger.log(Logger.DEBUG, logger.getName() + "(ntp)", true, Logger.RUNTIME, Common.format(1000072, null));
		}
	}
		
	static class Task extends TimerTask
	{
		private Logger logger;
		
		Task(Logger logger)
		{
			this.logger = logger;	
		}
		public void run()
		{
			Date date = License3.getDate();				
			
			if(date != null)
			{				
				long curr = date.getTime();
				// The offset is the remote time minus the local time, so a date 1500 ms ahead
				// gives t = 1500.
				long t = curr - System.currentTimeMillis();
				Common.initTime(t);

				logger.log(Logger.DEBUG, logger.getName() + "(ntp)", true, Logger.RUNTIME, Common.format(1000071, new Object[] { Common.formatDate(curr), String.valueOf(curr), String.valueOf(t) }));
			}
			else
			{
				logger.log(Logger.DEBUG, logger.getName() + "(ntp)", false, Logger.RUNTIME, Common.format(1200054, null));				
			}				
		}
	}
}
