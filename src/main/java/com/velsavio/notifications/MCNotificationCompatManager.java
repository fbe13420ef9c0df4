/*
 * Keeps an in-memory record of posted notifications by group ID and uses it to build notifications
 * that stack. mNotificationTable maps each group to its entries in insertion order, and
 * mUnstackableNotifications lists groups that are never shown as an inbox. createNotification
 * reads a group's entries and records the new one. When the group is stackable and already had
 * entries, it builds an InboxStyle notification that lists them all. On request it attaches a
 * delete intent aimed back at this receiver, whose onReceive forgets the whole group, so the next
 * notification starts a fresh stack.
 */
package com.velsavio.notifications;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class MCNotificationCompatManager extends BroadcastReceiver
{
    private static final String TAG                                 = MCNotificationCompatManager.class.getSimpleName();
    /**
     * Maps each group ID to its entries, oldest first; removeNotification drops a group once its
     * list is empty.
     */
    static Hashtable<String, ArrayList<NotificationEntry>> mNotificationTable = new Hashtable<>();
    /**
     * Used as a set, since addUnstackableGroup skips duplicates.
     */
    static ArrayList<String>                               mUnstackableNotifications = new ArrayList<>();

    private static final String GROUP_ID                            = "GroupId";
    private static final String DELETE_NOTIFICATION_ACTION          = "velsavio.intent.action.DELETE_NOTIFICATION";

    /**
     * Record of one posted notification: removeNotification matches on id, and inbox lines use
     * only message.
     */
    public static class NotificationEntry
    {
        String title;
        int id;
        String message;

        public NotificationEntry(int id, String title, String message)
        {
            this.id = id;
            this.title = title;
            this.message = message;
        }

        public int getId() {
            return id;
        }
        public void setId(int id) {
            this.id = id;
        }

        public String getTitle() {
            return title;
        }
        public void setTitle(String title) {
            this.title = title;
        }

        public String getMessage() {
            return message;
        }
        public void setMessage(String message) {
            this.message = message;
        }
    }

	/**
	 * Forgets all stacks and unstackable markings; MCNotification.cancelAllCustomNotifications
	 * calls this.
	 */
	public static void reset()
	{
        clearUnstackableGroup();
		removeAllGroups();
	}

    /**
     * Appends to the group's list, creating and storing a new list the first time a group is seen.
     * IDs are not checked for duplicates, so the same ID can appear more than once.
     */
    public static void addNotification(int id, String groupID, String title, String message)
	{
        ArrayList<NotificationEntry> groupNotifications;
        if (!mNotificationTable.containsKey(groupID))
		{
            groupNotifications = new ArrayList<>();
        }
		else
		{
            groupNotifications = mNotificationTable.get(groupID);
        }

        groupNotifications.add(new NotificationEntry(id, title, message));

		mNotificationTable.put(groupID, groupNotifications);
    }

    public static void removeNotification(int id)
	{
        if (mNotificationTable.isEmpty()) return;
        // Walks a copy of the keys because removeGroup changes the table during the loop. The
        // inner loop runs backwards so that removing index i does not shift entries still to
        // visit. Every entry with the ID is removed from every group, and groups left empty are
        // dropped.
        for (String groupID : new ArrayList<>(mNotificationTable.keySet()))
		{
            ArrayList<NotificationEntry> groupNotifications = mNotificationTable.get(groupID);
            for (int i = groupNotifications.size() - 1; i >= 0; --i)
			{
                if (groupNotifications.get(i).getId() == id)
				{
                    groupNotifications.remove(i);
                }
            }
            if (groupNotifications.isEmpty())
			{
                removeGroup(groupID);
            }
        }
    }

    public static void removeAllGroups()
	{
        mNotificationTable.clear();
    }

	public static void removeGroup(String groupID)
	{
		if (mNotificationTable.containsKey(groupID))
		{
			mNotificationTable.remove(groupID);
		}
	}

    public static void addUnstackableGroup(String gID)
	{
		if (!mUnstackableNotifications.contains(gID))
		{
			mUnstackableNotifications.add(gID);
		}
    }

    public static void removeUnstackableGroup(String gID)
	{
		if (mUnstackableNotifications.contains(gID))
		{
			mUnstackableNotifications.remove(gID);
		}
    }

    public static void clearUnstackableGroup()
	{
        mUnstackableNotifications.clear();
    }

    /**
     * For an unknown group this returns a new, unstored list; for a known group it returns the
     * stored list itself, so later addNotification calls on that group show up in it.
     */
    public static ArrayList<NotificationEntry> getNotificationsOfGroup(String groupID)
	{
        if (!mNotificationTable.containsKey(groupID))
		{
            return new ArrayList<>();
        }
        return mNotificationTable.get(groupID);
    }

    public static boolean isNotificationStackable(String groupId)
	{
        return !mUnstackableNotifications.contains(groupId);
    }

	public static Notification createNotification(
			Context context,
			int notificationId,
			String groupID,
            String channelID,
			String title,
			String text,
			int smallIcon,
			String bigText,
			String summaryText,
			long when,
			PendingIntent contentIntent,
			boolean autoCancel,
			int priority,
			List<NotificationCompat.Action> actions)
	{
		return createNotification(
				context,
				notificationId,
				groupID,
				channelID,
				title,
				text,
				smallIcon,
				bigText,
				summaryText,
				when,
				contentIntent,
				autoCancel,
				priority,
				actions,
				false
		);
	}

	@SuppressLint("NewApi")
	public static Notification createNotification(
			Context context,
			int notificationId,
            String groupID,
            String channelID,
			String title,
			String text,
			int smallIcon,
			String bigText,
			String summaryText,
			long when,
			PendingIntent contentIntent,
			boolean autoCancel,
			int priority,
			List<NotificationCompat.Action> actions,
			boolean hasDeleteIntent)
	{
        NotificationCompat.Builder notificationBuilder;
		// From Android O the builder takes the channel ID; older builders take none, and channelID
		// goes unused there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notificationBuilder = new NotificationCompat.Builder(context, channelID);
		} else {
			notificationBuilder = new NotificationCompat.Builder(context);
		}
        ArrayList<NotificationEntry> notificationEntries = getNotificationsOfGroup(groupID);

		// Turns doubled percent signs into single ones. text and bigText must be non-null, and
		// summaryText must be too when the stacked branch runs.
		text = text.replace("%%", "%");
		bigText = bigText.replace("%%", "%");

		// Stacks only when the group is stackable and already has entries. Example: the first
		// notification of group "g" takes the else branch and is recorded. The second finds one
		// entry, is added to the same stored list, and shows as an inbox of two lines with number
		// 2.
		if (!mUnstackableNotifications.contains(groupID) && !notificationEntries.isEmpty())
		{
            addNotification(notificationId, groupID, title, text);

            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            // notificationEntries is the stored list, so it already holds the entry just added;
            // looping from the end lists the newest first.
            for (int i = notificationEntries.size() - 1; i >= 0; --i)
			{
                inboxStyle.addLine(notificationEntries.get(i).getMessage());
            }
			
			// The notification is marked as the group summary only when summaryText is not empty.
			boolean groupSummary = !summaryText.isEmpty();
            inboxStyle.setBigContentTitle(bigText).setSummaryText(summaryText);

            notificationBuilder.setContentTitle(title)
                               .setContentText(text)
                               .setSmallIcon(smallIcon)
                               .setGroup(groupID)
                               .setWhen(when)
                               .setContentIntent(contentIntent)
                               .setAutoCancel(autoCancel)
                               .setPriority(priority)
                               .setStyle(inboxStyle)
                               .setGroupSummary(groupSummary)
                               .setNumber(notificationEntries.size());

            if (actions != null)
			{
				for (int i = 0; i < actions.size(); i++)
				{
					notificationBuilder.addAction(actions.get(i));
				}
            }
        }
        else
		{
            notificationBuilder.setContentTitle(title)
									.setContentText(text)
									.setSmallIcon(smallIcon)
									.setGroup(groupID)
									.setWhen(when)
									.setContentIntent(contentIntent)
									.setAutoCancel(autoCancel)
									.setPriority(priority);

            if (actions != null)
			{
				for (int i = 0; i < actions.size(); i++)
				{
					notificationBuilder.addAction(actions.get(i));
				}
            }

            // An unstackable group records only its first notification, since later ones find
            // entries already present.
            if (notificationEntries.isEmpty()) {
                addNotification(notificationId, groupID, title, text);
            }
        }

		if (hasDeleteIntent)
		{
			Intent deleteIntent = new Intent(context, MCNotificationCompatManager.class);
			deleteIntent.setAction(DELETE_NOTIFICATION_ACTION);
			deleteIntent.putExtra(GROUP_ID, groupID);

			// Extras do not make PendingIntents distinct, so the notification's ID as request code
			// keeps each delete intent, and the group ID it carries, its own.
			notificationBuilder.setDeleteIntent(PendingIntent.getBroadcast(
					context,
					notificationId,
					deleteIntent,
					PendingIntent.FLAG_UPDATE_CURRENT));
		}
		
		return notificationBuilder.build();
    }

	/**
	 * Only the delete action is handled. Dismissing any notification of a group drops the record
	 * for the whole group, not just that one entry.
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (intent.getAction().equals(DELETE_NOTIFICATION_ACTION))
		{

			if (!intent.hasExtra(GROUP_ID)) return;

			Bundle extras = intent.getExtras();
			removeGroup(extras.getString(GROUP_ID));
		}
	}
}//class
