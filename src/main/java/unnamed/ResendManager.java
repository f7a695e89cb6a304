package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Message;

/**
 * Class used to add messages that are about to be sent to the XMPP server so that 
 * they can be resent in case an acknowledgement does not arrive. 
 *
 */
public class ResendManager {

	/**
	 * Messages are split into two lists by whether they carry the "outgoing" extension. Each list
	 * has its own id-to-timer map, so ids are only compared within one kind.
	 */
	private ArrayList<Message> messages;
	private ArrayList<Message> extensionMessages;
	private Context context;
	private Map<String, ScheduledFuture> scheduledTasks;
	private Map<String, ScheduledFuture> extensionScheduledTasks;
	private ScheduledExecutorService executor;
	
	@SuppressWarnings("unchecked")
	public ResendManager(Context context)
	{
		this.messages = new ArrayList<Message>();
		this.extensionMessages = new ArrayList<Message>();
		this.context = context;
		this.scheduledTasks = new HashMap<String, ScheduledFuture>();
		this.extensionScheduledTasks = new HashMap<String, ScheduledFuture>();


		// Create scheduled executor with one thread which will run the tasks scheduled by this app
		this.executor = Executors.newSingleThreadScheduledExecutor();
	}
	
	/**
	 * Add a message to be resent in case it gets lost
	 * @param message Message to keep track of.
	 */
	public synchronized void addMessage(Message message)
	{
		//Check if message does not exist
		boolean isExtension = (OutgoingExtension) message.getExtension("outgoing",
				"http://www.welsanor.com/im") != null;
		
		ArrayList<Message> list = null;
		Map<String, ScheduledFuture> scheduledTaskList = null;
		
		if (!isExtension)
		{
			list = messages;
		}else
		{
			list = extensionMessages;
		}

		// A message already tracked under the same id is ignored, so it never gets a second timer.
		if (containsMessage(message.getStanzaId(), (isExtension)))
		{
			Logger2.b("duplicate message found, don't add again.");
			return;
		}
		
		Logger2.b("successfully added " + message.getStanzaId() + " in the resend manager.");
		list.add(message);
		
		if (!isExtension)
		{
			scheduledTaskList = scheduledTasks;
		}else
		{
			scheduledTaskList = extensionScheduledTasks;
		}

		// Schedule a timer to trigger a resend of the message
		ScheduledFuture future = executor.scheduleAtFixedRate(
				new ResendTask(context, (Message) message), 10, 10, TimeUnit.SECONDS);

		scheduledTaskList.put(message.getPacketID(), future);
	}
	
	/**
	 * Remove message from the resend list.
	 * @param message to remove from list
	 */
	private synchronized void removeMessage(Message message)
	{
        Map<String, ScheduledFuture> scheduledTaskMap;

		String key = message.getPacketID();

		if ((OutgoingExtension) message.getExtension("outgoing",
				"http://www.welsanor.com/im") == null)
		{
			messages.remove(message);
			scheduledTaskMap = scheduledTasks;
		}else
		{
			extensionMessages.remove(message);
			scheduledTaskMap = extensionScheduledTasks;
		}

		// Remove and cancel timer task
		if (scheduledTaskMap.containsKey(key))
		{
			// cancel(true) may interrupt a resend that is running at that moment.
			scheduledTaskMap.get(key).cancel(true);
			scheduledTaskMap.remove(key);

		}
	}

	/**
	 * Remove the message with a specific id from the resend list
	 * @param stanzaId message id to remove
	 */
	synchronized void cancelByPacketId(String stanzaId)
	{
		// Extension messages are searched first, and only the first match is removed.
		for (int i=0; i < extensionMessages.size(); i++)
		{
			Message message = extensionMessages.get(i);
			if (message.getPacketID().equals(stanzaId))
			{
				//Message found - remove it and return.
				removeMessage(message);
				return;
			}
		}
		
		for (int i=0; i < messages.size(); i++)
		{
			Message message = messages.get(i);
			if (message.getPacketID().equals(stanzaId))
			{
				//Message found - remove it and return.
				removeMessage(message);
				return;
			}
		}
	}

	/**
	 * Cancel the scheduled resend task of all messages so that they will not be
	 * resent.
	 */
	public synchronized void cancelAll()
	{
		for (int i=0; i < messages.size(); i++)
		{
			// Remove scheduled tasks of the message
			String id = messages.get(i).getPacketID();
			scheduledTasks.get(id).cancel(true);
			scheduledTasks.remove(id);
		}
		
		for (int i=0; i < extensionMessages.size(); i++)
		{
			// Remove scheduled tasks of the message
			String id = extensionMessages.get(i).getPacketID();
			extensionScheduledTasks.get(id).cancel(true);
			extensionScheduledTasks.remove(id);
		}
	}
	
	/**
	 * Check if message with id {@code stanzaId} is in the list.
	 * @param stanzaId of the message to look for.
	 * @return true if found, false otherwise.
	 */
	public boolean containsMessage(String stanzaId, boolean extension)
	{
		ArrayList<Message> c = null;
		
		if (!extension)
		{
			c = messages;
		}else
		{
			c = extensionMessages;
		}
		
		for (Message m : c)
		{
			if (m.getPacketID().equals(stanzaId))
			{
				return true;
			}
		}
		
		return false;
	}
	
	
	/**
	 * Resends all messages on the outgoing messages queue and schedules
	 * new resend tasks for them.
	 */
	public synchronized void resendAll()
	{
		Logger2.b( "Resending all messages");

		ArrayList<Message> c = null;
		Map<String, ScheduledFuture> scheduledTaskMap;

		Logger2.b( "Canceling old ScheduledFuture");
		// Pass 0 handles plain messages and pass 1 handles extension messages. Old timers are
		// cancelled before new ones are created, so each message ends up with exactly one periodic
		// task.
		for (int listCount = 0; listCount < 2; listCount++)
		{
			if (listCount == 0)
			{
				c = messages;
				scheduledTaskMap = scheduledTasks;
			}
			else
			{
				c = extensionMessages;
				scheduledTaskMap = extensionScheduledTasks;
			}
			for (int i = 0; i < c.size(); i++)
			{
				Message message = c.get(i);
				ScheduledFuture future = scheduledTaskMap.get(message.getPacketID());
				if (future != null)
				{
					future.cancel(true);
				}
				scheduledTaskMap.remove(message.getPacketID());
			}

			Logger2.b("Execute ResendTask now and schedule a new one in the future");
			for (int i = 0; i < c.size(); i++)
			{
				Message message = c.get(i);
				// The message is sent once right away; the new timer then repeats it every 10 s.
				executor.execute(new ResendTask(context, message));

				// Schedule a timer to trigger a resend of the message
				ScheduledFuture future = executor.scheduleAtFixedRate(
						new ResendTask(context, message), 10, 10, TimeUnit.SECONDS);
				scheduledTaskMap.put(message.getPacketID(), future);
			}
		}
	}
	
	/**
	 * Class used to resend XMPP messages to the XMPP server.
	 *
	 */
	static class ResendTask implements Runnable
	{
		private Message message = null;
		private Context context = null;
		ResendTask(Context context, Message message)
		{
			this.message = message;  
			this.context = context;
		}
		
		@Override
		public void run() 
		{
			XmppConnectionManager xmppConnectionManager = XmppConnectionManager.getInstance(context);
			// The resend is skipped silently while disconnected; the periodic task keeps firing.
			if (xmppConnectionManager.isConnected() && xmppConnectionManager.getConnection() != null)
			{
				try
				{
					Logger2.b("Trying to resend message: \"" + message.toXML() + "\"");
					xmppConnectionManager.getConnection().sendPacket(message);

				} catch (SmackException.NotConnectedException e) {
					Logger2.e("Failed to resend message " + message.getPacketID());
				}
			}

		}
	}	
	
}
