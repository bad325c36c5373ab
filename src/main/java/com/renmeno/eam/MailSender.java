/*
 * Queues HTML mails built by sendMail and sends them from a shared background timer. The timer
 * starts when the class loads and flushes the queue after 500 ms and then every three seconds. A
 * send failure is printed and that message is dropped, so sendMail reports only errors raised
 * while building the message.
 */
package com.renmeno.eam;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class MailSender 
{
	/**
	 * new Timer() runs on a non-daemon thread, and no code here cancels it.
	 */
	private static Timer timer = new Timer();
	private static ArrayList mails = new ArrayList();
	
	static
	{
		timer.schedule(new SendTask(), 500, 3000);
	}
	
	private static class SendTask extends TimerTask
	{
		public void run()
		{
			MailSender.flushBuffer();
		}
	}
	
	private static class PopupAuthenticator extends Authenticator
	{
		String u;
		String p;
		
		PopupAuthenticator(String u, String p)
		{
			this.u = u;
			this.p = p;
		}
		
		public PasswordAuthentication getPasswordAuthentication() 
		{
			return (new PasswordAuthentication(u, p));
		}
	}
	
	private static void flushBuffer()
	{
		List _mails = null;
		
		// The queue is copied and cleared under the lock, so sendMail is not blocked while
		// messages are sent.
		synchronized(mails)
		{
			_mails = (List)mails.clone();
			mails.clear();
		}
		
		Iterator itr = _mails.iterator();
		while(itr.hasNext())
		{
			try
			{
				Transport.send((MimeMessage)itr.next());	
			}
			catch(MessagingException ex)
			{
				System.out.println("[TMAXEAM]" + Common.format(1000000, new Object[] { Common.toString(ex) }));
			}
		}
	}
	
	public static void sendMail(String p_from, String p_to, String p_subject, String p_message, String p_smtpServer, String p_userid, String p_userpass) throws Exception
	{
		// A new Session for each mail, over the system properties (mail.smtp.port), with the SMTP
		// host and account that are set now.
		Properties l_props = new Properties(System.getProperties());
		
		l_props.put("mail.smtp.host", p_smtpServer);
		
		Authenticator auth = null;
		// Authentication is used only for a non-empty user id; otherwise the session has no
		// authenticator.
		if(p_userid != null && p_userid.length() > 0)
		{
			auth = new PopupAuthenticator(p_userid, p_userpass);
			l_props.put("mail.smtp.auth", "true");
		}
		
		Session l_session = Session.getInstance(l_props, auth);
		MimeMessage l_msg = new MimeMessage(l_session);
		l_msg.setFrom(new InternetAddress(p_from));
		// InternetAddress.parse with false accepts a comma-separated list of recipients.
		l_msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(p_to, false));
		
		l_msg.setSubject(p_subject, "utf-8");
		
		MimeBodyPart l_mbp = new MimeBodyPart();
		l_mbp.setContent(p_message, "text/html;charset=UTF-8");
		
		Multipart l_mp = new MimeMultipart();
		l_mp.addBodyPart(l_mbp);
		
		l_msg.setContent(l_mp);
		l_msg.setSentDate(new Date()); 
		
		// The message is only queued here and goes out on the next timer run.
		synchronized(mails)
		{			
			mails.add(l_msg);
		}
	}
}
