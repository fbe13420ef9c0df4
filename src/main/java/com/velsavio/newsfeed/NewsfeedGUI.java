/*
 * Keeps decoded message images in memory, keyed by message id, and shows them one at a time in a
 * centred popup board over the current activity, with a transparent full-screen popup behind it.
 * Static entry points forward to the GUI object held by Newsfeed.instance(); showBoard, showNext
 * and showPrevious post their work to the main looper. showBoardInternal picks which of the
 * requested ids have a bitmap for the current orientation, sizes the board from the first such
 * image, and wires its buttons. The Newsfeed callbacks report loads, appearance, display, button
 * presses and disappearance. The shared state is showingNews, messageIndex and the sortedMessages
 * list, which paging moves through with wrap-around.
 */
package com.velsavio.newsfeed;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsavio.framework.AbstractActivityListener;
import com.velsavio.framework.Velsavio;
import com.velsavio.framework.ThreadingContext;
import com.velsavio.mcservices.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Registered as a framework listener on construction so that onStop can close the board when the
 * activity stops.
 */
public class NewsfeedGUI extends AbstractActivityListener
{
	private static int closeButtonHighlightColor = Color.argb(0xdc, 0xe6, 0xc8, 0xa0);
	private static int bottomButtonHighlightColor = Color.argb(0xbe, 0xd7, 0xbe, 0x64);
	
	protected Activity activity;
	
	PopupWindow popup;
	
	private Point popupDimensions;
	private View boardLayout;
	private boolean showingNews = false;
	
	/**
	 * Holds every preloaded message by id, whatever its orientation; an entry may have only one of
	 * its two bitmaps.
	 */
	protected HashMap<Integer, NewsfeedMessageView> loadedMessages = new HashMap<Integer, NewsfeedMessageView>();
	/**
	 * Ids chosen for the board currently shown, in request order; messageIndex points into this
	 * list, and it is filled only by showBoardInternal.
	 */
	protected List<Integer> sortedMessages = new ArrayList<Integer>();
	
	private int messageIndex = 0;

	private float displayDensity;
	
	/**
	 * Screen size in pixels, read each time showBoardInternal runs; the value 1 only guards the
	 * divisions made before the first read.
	 */
	private int displayWidth = 1;
	private int displayHeight = 1;
	PopupWindow touchesBlockerPopup;
	
	/**
	 * Works out the board's pixel size from the first message in sortedMessages that has a bitmap
	 * for the current orientation. The caller must have filled sortedMessages with at least one
	 * such id, because the search loops only while the width is still 1. The image is scaled so
	 * that its long side fills the matching screen side, and the fixed frame sizes are added to
	 * that. The result is then clamped to 94% of the screen without changing its aspect ratio.
	 */
	private Point calculatePopupDimensions()
	{
		int messageWidth = 1;
		int messageHeight = 1;
		float xAdjustment = 0;
		float yAdjustment = 0;
		
		// Horizontal frame space is two corner components, two borders and both side margins, all
		// read from dimension resources in pixels.
		xAdjustment  = activity.getResources().getDimension(R.dimen.nf_bg_component_size)*2;
		xAdjustment += activity.getResources().getDimension(R.dimen.nf_bg_border_component_size)*2;
		xAdjustment += activity.getResources().getDimension(R.dimen.nf_bg_margin_left);
		xAdjustment += activity.getResources().getDimension(R.dimen.nf_bg_margin_right);
		
		yAdjustment  = activity.getResources().getDimension(R.dimen.nf_bg_margin_top);
		yAdjustment += activity.getResources().getDimension(R.dimen.nf_bg_border_component_size)*2;
		yAdjustment += activity.getResources().getDimension(R.dimen.nf_bg_component_size);
		yAdjustment += activity.getResources().getDimension(R.dimen.nf_bg_border_bottom_component_height);
		yAdjustment += activity.getResources().getDimension(R.dimen.nf_height_adjustment);
        yAdjustment -= activity.getResources().getDimension(R.dimen.nf_bottom_buttons_margin_bottom);
		yAdjustment += activity.getResources().getDimension(R.dimen.nf_bg_margin_bottom);
		
		if(activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			for(int i = 0; messageWidth == 1; )
			{
				NewsfeedMessageView m = loadedMessages.get(sortedMessages.get(i));
				if(m.messageBitmapPortrait == null)
				{
					i++;
				}
				else
				{
					messageWidth = m.messageBitmapPortrait.getWidth();
					messageHeight = m.messageBitmapPortrait.getHeight();
				}
			}
		}
		else
		{
			for(int i = 0; messageWidth == 1; )
			{
				NewsfeedMessageView m = loadedMessages.get(sortedMessages.get(i));
				if(m.messageBitmapLandscape == null)
				{
					i++;
				}
				else
				{
					messageWidth = m.messageBitmapLandscape.getWidth();
					messageHeight = m.messageBitmapLandscape.getHeight();
				}
			}
		}
		// Example: an 800x400 image on a 1280x720 display has ratio 2, so scale = 1280/800 = 1.6
		// and the image becomes 1280x640.
		float messageRatio = (float)messageWidth/messageHeight;
		
		float scale = 1;
		
		if(messageRatio > 1 )     // Wide message
		{
			scale = (float)displayWidth/messageWidth;
		}
		else                      // Square or Tall message
		{
			scale = (float)displayHeight/messageHeight;
		}
		
		// The clamps below scale from the unclamped size, so if both limits apply, the second one
		// wins and the aspect ratio stays correct.
		int maxWidth = Math.round(displayWidth*0.94f);
		int maxHeight = Math.round(displayHeight*0.94f);
		
		float finalWidth = messageWidth*scale+xAdjustment;
		float finalHeight = messageHeight*scale+yAdjustment;
		float ratio = finalWidth/finalHeight;
		float unclampedWidth = finalWidth;
		float unclampedHeight = finalHeight;
		
		// Continuing the example with xAdjustment 100 and yAdjustment 80 gives 1380x720, with
		// limits 1203x677. The popup is wide, so width clamps to 1203 and height becomes
		// 720*1203/1380 = 627.6, which is under 677. The result is (1203, 627) after truncation.
		if(ratio > 1) // Wide popup
		{
			if(finalWidth > maxWidth)
			{
				finalWidth = maxWidth;
				finalHeight = unclampedHeight*(finalWidth/unclampedWidth);
			}
			if(finalHeight > maxHeight)
			{
				finalHeight = maxHeight;
				finalWidth = unclampedWidth*(finalHeight/unclampedHeight);
			}
		}
		else // Tall or Square popup
		{
			if(finalHeight > maxHeight)
			{
				finalHeight = maxHeight;
				finalWidth = unclampedWidth*(finalHeight/unclampedHeight);
			}
			if(finalWidth > maxWidth)
			{
				finalWidth = maxWidth;
				finalHeight = unclampedHeight*(finalWidth/unclampedWidth);
			}
		}
		
		return new Point((int) finalWidth, (int) finalHeight);
	}
	
	/**
	 * These static helpers do no work of their own; each forwards to the instance held by
	 * Newsfeed.instance() and runs on the caller's thread.
	 */
	private static void clearNewsfeedMessages()
	{
		Newsfeed.instance().gui.clearAllMessages();
	}
	
	private static void dismissNewsfeedBoard()
	{
		Newsfeed.instance().gui.dismissBoard();
	}
	
	private static int[] getLoadedMessages()
	{
		return Newsfeed.instance().gui.loadedMessages();
	}
	
	private static boolean hasReadyMessages()
	{
		return Newsfeed.instance().gui.hasAnyMessageReady();
	}

	private static boolean isShowingNews() {
		return Newsfeed.instance().gui.showingNews;
	}
	
	private static int loadedMessagesCount()
	{
		return Newsfeed.instance().gui.numberLoadedMessages();
	}
	
	private static void preloadMessage(int ID, byte[] imagebytes, boolean landscape, boolean hasUpsellLink, String actionButtonText)
	{
		Newsfeed.instance().gui.addMessage(ID, imagebytes, landscape, hasUpsellLink, actionButtonText);
	}
	
	private static void removeNewsfeedMessage(int messageID)
	{
		Newsfeed.instance().gui.removeMessage(messageID);
	}
	
	/**
	 * Always returns true, because the real work and its success or failure happen later on the
	 * main thread.
	 */
	static boolean showBoard(final int[] IDS)
	{		
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				Newsfeed.instance().gui.showBoardInternal(IDS);
			}
		});
		
		return true;
	}
	
	/**
	 * showingNews is read on the calling thread, and the page change itself is posted to the main
	 * looper. If the board closes in between, the posted step still runs.
	 */
	static void showNext()
	{
		if(Newsfeed.instance().gui.isShowingNewsfeed())
		{
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					Newsfeed.instance().gui.onClickedNextButton();
				}
			});
		}
	}
	
	
	static void showPrevious()
	{
		if(Newsfeed.instance().gui.isShowingNewsfeed())
		{
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					Newsfeed.instance().gui.onClickedPreviousButton();
				}
			});
		}
	}
	
	public NewsfeedGUI() {
		Velsavio.addListener(this);
	}
	
	/**
	 * Creates the entry on the first load for an id and fills in one orientation per call. A later
	 * call for the same id keeps the upsell flag and button text from the first call, and loading
	 * an orientation that is already there is only logged.
	 */
	void addMessage(Integer messageID, byte[] image, boolean landscape, boolean hasUpsellLink, String actionButtonText)
	{
		NewsfeedMessageView messageView;
		if(loadedMessages.containsKey(messageID))
		{
			messageView = loadedMessages.get(messageID); 
		}
		else
		{
			messageView = new NewsfeedMessageView(messageID, hasUpsellLink, actionButtonText);
			loadedMessages.put(messageID, messageView);
		}
		
		if((landscape && messageView.messageBitmapLandscape != null) ||
		  (!landscape && messageView.messageBitmapPortrait != null))
		{
			Log.i("NewsfeedGUI" , " Repeated request for message ("+messageID+") to load ("+(landscape ? "landscape" : "portrait")+").");
		}
		else
		{
			messageView.preload(image, landscape);
		}
	}
	
	/**
	 * Sets both text views to the dimension's size converted for setTextSize(float), which takes
	 * scaled pixels, so the pixel value is divided by density. If the text is wider than
	 * buttonWidth, the size drops in 0.5 steps until the measured width is under buttonWidth plus
	 * one side section. Example: with buttonWidth 200 and a side section of 30, text measuring 260
	 * shrinks until it measures below 230. The shadow copy then gets the same final size.
	 */
	void adjustActionButtonTextSizeToFit(View layout, int buttonWidth)
	{
		final float textSizePixels = layout.getResources().getDimension(R.dimen.nf_action_button_text_size);
		
		float adjustedSize = textSizePixels/displayDensity;
		
		TextView text = layout.findViewById(R.id.newsfeed_action_button_text_shadow);
		text.setTextSize(adjustedSize);
		
		text = layout.findViewById(R.id.newsfeed_action_button_text);
		text.setTextSize(adjustedSize);
		
		Paint paint = text.getPaint();
		String str = text.getText().toString();
		final float maxSize = buttonWidth+layout.getResources().getDimension(R.dimen.nf_action_button_side_section_width);
		
		// The paint belongs to the main text view, so each setTextSize in the loop changes what
		// the next measureText returns.
		float textLength = paint.measureText(str, 0, str.length());
		if(textLength > buttonWidth)
		{
			boolean finished = false;
			
			do 
			{
				adjustedSize -= 0.5f;
				text.setTextSize(adjustedSize);
				if(paint.measureText(str) < maxSize)
				{
					finished = true;
				}
			} while(!finished);
			
			TextView shadowText = layout.findViewById(R.id.newsfeed_action_button_text_shadow);
			shadowText.setTextSize(adjustedSize);
		}
	}

	/**
	 * Sizes the action button once per board from the given text, which is the longest text among
	 * the shown messages, so the button keeps one width while paging. popup must already exist,
	 * since its width sets how much room the button has. The space left for the middle section is
	 * the popup width minus both side buttons, both borders, both action-button margins and the
	 * fixed margin below.
	 */
	void adjustActionButtonToText(View board, String text)
	{
		TextView shadowText = board.findViewById(R.id.newsfeed_action_button_text_shadow);
		shadowText.setText(text);
		
		TextView mainText = board.findViewById(R.id.newsfeed_action_button_text);
		mainText.setText(text);
		
		boolean isPortrait = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		int minimumExtraWidth = (int) board.getResources().getDimension(R.dimen.nf_action_button_middle_section_width);
		float sidesWidth = board.getResources().getDimension(R.dimen.nf_bottom_side_buttons_width) * 2;
		sidesWidth += board.getResources().getDimension(R.dimen.nf_bg_border_component_size) * 2;
		
		if(isPortrait)
		{
			sidesWidth += board.getResources().getDimension(R.dimen.nf_action_button_margin_sides_portrait)*2;
		}
		else
		{
			sidesWidth += board.getResources().getDimension(R.dimen.nf_action_button_margin_sides)*2;
		}
		
		// The constant is scaled by density, so the margin stays the same physical size on every
		// screen.
		float TOTAL_CONSTANT_Y_BUTTONS_MARGINS = 45*displayDensity;
		sidesWidth	+= TOTAL_CONSTANT_Y_BUTTONS_MARGINS;
		int extraWidth = popup.getWidth()-(int) sidesWidth;
		
		// On a narrow board the minimum width may not fit, so it is lowered to the available
		// width.
		if(minimumExtraWidth > extraWidth)
		{
			minimumExtraWidth = extraWidth;
		}
		
		Paint paint = mainText.getPaint();
		float textLength = paint.measureText(text, 0, text.length());
		
		if(textLength < minimumExtraWidth)
		{
			textLength = minimumExtraWidth;
		}
		
		float adjustedWidth = textLength;
		// Text wider than the free space caps the middle section at that space and shrinks the
		// font to fit. Shorter text leaves the button at its measured width, which is never below
		// the minimum.
		if(textLength > extraWidth)
		{
			adjustedWidth = extraWidth;
			final float maxSize = adjustedWidth+board.getResources().getDimension(R.dimen.nf_action_button_side_section_width);
			adjustActionButtonTextSizeToFit(board, (int) maxSize);
		}
		
		ImageView buttonMiddleImg = board.findViewById(R.id.newsfeed_button_get_it_now_img_m);
		buttonMiddleImg.getLayoutParams().width = (int) adjustedWidth;
		
		RelativeLayout getItNowButton = board.findViewById(R.id.newsfeed_button_get_it_now);
		RelativeLayout.LayoutParams getItNowButtonParams = (RelativeLayout.LayoutParams) getItNowButton.getLayoutParams();
		// The whole button is the middle image plus a side section on each side.
		getItNowButtonParams.width = buttonMiddleImg.getLayoutParams().width;
		getItNowButtonParams.width += (int) board.getResources().getDimension(R.dimen.nf_action_button_side_section_width)*2;
		
		float marginSides;
		if(isPortrait)
		{
			marginSides = board.getResources().getDimension(R.dimen.nf_action_button_margin_sides_portrait);
		}
		else
		{
			marginSides = board.getResources().getDimension(R.dimen.nf_action_button_margin_sides);
		}
		getItNowButtonParams.setMargins((int) marginSides, 0, (int) marginSides, 0);
	}
	
	/**
	 * Only the map is replaced; sortedMessages keeps its ids, so paging to one of them afterwards
	 * logs that it is missing and closes the board.
	 */
	void clearAllMessages()
	{
		loadedMessages = new HashMap<Integer, NewsfeedMessageView>();
	}
	
	/**
	 * showingNews is cleared at once, but the dismissal is queued on the UI thread. The captured
	 * reference keeps the right window even after the dismiss listener sets popup to null.
	 */
	public void dismissBoard()
	{
		if(showingNews)
		{
			showingNews = false;
			if(popup != null)
			{
				final PopupWindow finalPopup = popup;
				Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
					
					@Override
					public void run() {
						if(finalPopup != null)
						{
							finalPopup.dismiss();
						}
					}
				});
			}
		}
	}
	
	/**
	 * Shows the message at messageIndex, or closes the board if the layout is null, the list is
	 * empty or the id is no longer loaded. An index past the end, for example after a removal,
	 * resets to 0 instead.
	 */
	void displayMessage(View board)
	{
		if(board == null)
		{
			Log.e("NewsfeedGUI", "Can't display messages - Layout is null!");
			dismissBoard();
			return;
		}
		
		if(sortedMessages.isEmpty())
		{
			Log.e("NewsfeedGUI", "List of sorted messages is empty");
			dismissBoard();
			return;
		}
		else if(messageIndex >= sortedMessages.size())
		{
			Log.e("NewsfeedGUI", "Messages index out of bounds -- going back to 0");
			messageIndex = 0;
		}
		
		int currentMessageID = sortedMessages.get(messageIndex);
		if(!loadedMessages.containsKey(currentMessageID))
		{
			Log.e("NewsfeedGUI", "Message '"+currentMessageID+"' not found!");
			dismissBoard();
			return;
		}
		
		NewsfeedMessageView mv = loadedMessages.get(currentMessageID);
		// The landscape image is the default and is used in any non-portrait orientation; in
		// portrait the portrait image replaces it when it exists.
		Bitmap image = mv.messageBitmapLandscape;
		if(activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			Bitmap img = mv.messageBitmapPortrait;
			if(img != null)
				image = img;
		}
		
		ImageButton imageContent = board.findViewById(R.id.newsfeed_imageview_content);
		if(imageContent != null)
		{
			imageContent.setImageBitmap(image);
			// The displayed event is reported only when the image view exists, which means a
			// missing view shows nothing and reports nothing.
			Newsfeed.instance().newsfeedMessageDisplayed(currentMessageID);
		}
		else
		{
			Log.e("NewsfeedGUI", "image view for news_content was Null :((((");
		}
		
		String actionButtonText = mv.actionButtonText;
		setActionButtonText(board, actionButtonText);
		
		RelativeLayout getItNowButton = board.findViewById(R.id.newsfeed_button_get_it_now);
		// The button is made invisible, not gone, so the board's layout does not move between
		// messages with and without a link.
		if(mv.hasUpsellLink == false)
		{
			getItNowButton.setVisibility(View.INVISIBLE);
		}
		else
		{
			getItNowButton.setVisibility(View.VISIBLE);
		}
	}
	
	boolean hasAnyMessageReady()
	{
		activity = Velsavio.getActivity();
		if(activity != null)
		{
			// Any orientation other than landscape counts portrait bitmaps here. loadedMessages()
			// and numberLoadedMessages() count nothing for orientations that are neither
			// landscape nor portrait.
			boolean landscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
			for(NewsfeedMessageView m : loadedMessages.values())
			{
				if(landscape)
				{
					if(m.messageBitmapLandscape != null)
						return true;
				}
				else
				{
					if(m.messageBitmapPortrait != null)
						return true;
				}
			}
		}
		else
		{
			Log.e("NewsfeedGUI", "Can't check if there are any messages ready - Newsfeed can't find the Velsavio activity.");
		}
		return false;
	}
	
	boolean isShowingNewsfeed()
	{
		return showingNews;
	}
	
	/**
	 * Also refreshes the cached activity. Without an activity it returns an empty array, while
	 * numberLoadedMessages returns -1 in the same case.
	 */
	int[] loadedMessages()
	{
		int[] messages = null;
		
		activity = Velsavio.getActivity();
		if(activity == null)
		{
			messages = new int[0];
			Log.e("NewsfeedGUI", "Number of loaded messages requested but Newsfeed can't find the Velsavio activity.");
		}
		else
		{
			ArrayList<Integer> ids = new ArrayList<Integer>();
			for(NewsfeedMessageView m : loadedMessages.values())
			{
				int orientation = activity.getResources().getConfiguration().orientation;
				if(orientation == Configuration.ORIENTATION_LANDSCAPE)
				{
					if(m.messageBitmapLandscape != null)
						ids.add(m.messageID);
				}
				else if(orientation == Configuration.ORIENTATION_PORTRAIT)
				{
					if(m.messageBitmapPortrait != null)
						ids.add(m.messageID);
				}
			}
			
			messages = new int[ids.size()];
			for(int i = 0; i < ids.size(); i++)
				messages[i] = ids.get(i);
		}
		
		return messages;
	}
	
	/**
	 * Returns the text with the most characters among the given ids. On a tie the first id wins,
	 * ids that are not loaded are skipped, and an empty array or no match gives "".
	 */
	String longestActionButtonTextString(int[] messageIds)
	{
		String longestString = "";
		if(messageIds.length <= 0)
		{
			Log.e("NewsfeedGUI", "List of sorted messages is empty");
			return longestString;
		}
		else
		{
			int longestStringLength = 0;
			for(int i = 0; i < messageIds.length; i++)
			{
				int messageId = messageIds[i];
				
				if(!loadedMessages.containsKey(messageId))
				{
					Log.e("NewsfeedGUI", "Message '"+messageId+"' not found!");
					continue;
				}
				
				NewsfeedMessageView mv = loadedMessages.get(messageId);
				String actionButtonText = mv.actionButtonText;
				int stringLength = actionButtonText.length();
				if(stringLength > longestStringLength)
				{
					longestString = actionButtonText;
					longestStringLength = stringLength;
				}
			}
		}
		
		return longestString;
	}
	
	/**
	 * Counts the same messages that loadedMessages() would list, but returns -1 instead of 0 when
	 * no activity is available, so callers can tell the two cases apart.
	 */
	int numberLoadedMessages()
	{
		int numberMessages;

		activity = Velsavio.getActivity();
		if(activity == null)
		{
			numberMessages = -1;
			Log.e("NewsfeedGUI", "Number of loaded messages requested but Newsfeed can't find the Velsavio activity.");
		}
		else
		{
			numberMessages = 0;
			for(NewsfeedMessageView m : loadedMessages.values())
			{
				int orientation = activity.getResources().getConfiguration().orientation;
				if(orientation == Configuration.ORIENTATION_LANDSCAPE)
				{
					if(m.messageBitmapLandscape != null)
						numberMessages++;
				}
				else if(orientation == Configuration.ORIENTATION_PORTRAIT)
				{
					if(m.messageBitmapPortrait != null)
						numberMessages++;
				}
			}
		}
		
		return numberMessages;
	}
	
	/**
	 * Reports the id under messageIndex. This handler is shared by the action button and the image
	 * itself.
	 */
	void onClickedGetItNowButton()
	{
		Integer messageID = sortedMessages.get(messageIndex);
		Newsfeed.instance().newsfeedMessageGetItPressed(messageID);
	}
	
	/**
	 * Wraps around the list: with 3 messages, index 2 goes to 3, which resets to 0. The previous
	 * button wraps the other way, from 0 to 2.
	 */
	void onClickedNextButton()
	{
		if(++messageIndex >= sortedMessages.size())
		{
			messageIndex = 0;
		}
		
		displayMessage(boardLayout);
	}
	
	void onClickedPreviousButton()
	{
		if(--messageIndex < 0)
		{
			messageIndex = sortedMessages.size()-1;
		}
		
		displayMessage(boardLayout);
	}
	
	@Override
	public void onStop() {
		dismissBoard();
	}
	
	/**
	 * The id may still be in sortedMessages; displayMessage closes the board when it reaches a
	 * missing id.
	 */
	void removeMessage(Integer messageID)
	{
		loadedMessages.remove(messageID);
	}
	
	/**
	 * Unlike adjustActionButtonToText, this keeps the button's current width and only shrinks the
	 * font of the new text to fit it.
	 */
	void setActionButtonText(View board, String text)
	{
		TextView shadowText = board.findViewById(R.id.newsfeed_action_button_text_shadow);
		shadowText.setText(text);
		
		TextView mainText = board.findViewById(R.id.newsfeed_action_button_text);
		mainText.setText(text);
		
		int buttonWidth = board.findViewById(R.id.newsfeed_button_get_it_now_img_m).getLayoutParams().width;
		adjustActionButtonTextSizeToFit(board, buttonWidth);
	}
	
	/**
	 * The touch listeners return false so the click listener still receives the tap; they only
	 * tint on press and clear the tint on release.
	 */
	void setupCloseButton(View board)
	{
		final ImageButton closeButton = board.findViewById(R.id.newsfeed_button_close);
		
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				dismissBoard();
			}
		});
		
		closeButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					closeButton.setColorFilter(closeButtonHighlightColor);
					break;
				case MotionEvent.ACTION_UP:
					closeButton.clearColorFilter();
					break;
				}
				return false;
			}
		});
	}
	
	void setupGetItNowButton(View board)
	{
		RelativeLayout getItNowButton = board.findViewById(R.id.newsfeed_button_get_it_now);
		final ImageView buttonImageLeft = board.findViewById(R.id.newsfeed_button_get_it_now_img_l);
		final ImageView buttonImageMiddle = board.findViewById(R.id.newsfeed_button_get_it_now_img_m);
		final ImageView buttonImageRight = board.findViewById(R.id.newsfeed_button_get_it_now_img_r);
		
		getItNowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				onClickedGetItNowButton();
			}
		});
		
		getItNowButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					buttonImageLeft.setColorFilter(bottomButtonHighlightColor);
					buttonImageMiddle.setColorFilter(bottomButtonHighlightColor);
					buttonImageRight.setColorFilter(bottomButtonHighlightColor);
					break;
				case MotionEvent.ACTION_UP:
					buttonImageLeft.clearColorFilter();
					buttonImageMiddle.clearColorFilter();
					buttonImageRight.clearColorFilter();
					break;
				}
				return false;
			}
		});
	}
	
	void setupImageButton(View board)
	{
		final ImageButton button = board.findViewById(R.id.newsfeed_imageview_content);
		
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				onClickedGetItNowButton();
			}
		});
		
		button.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					button.setColorFilter(Color.argb(0x64, 0, 0, 0));
					break;
				case MotionEvent.ACTION_UP:
					button.clearColorFilter();
					break;
				}
				return false;
			}
		});
	}
	
	/**
	 * Paging buttons are hidden when fewer than two messages are shown. With a single message no
	 * listeners are attached.
	 */
	void setupNextButton(View board)
	{
		final ImageButton nextButton = board.findViewById(R.id.newsfeed_button_next);
		if(sortedMessages.size() < 2)
		{
			nextButton.setVisibility(View.INVISIBLE);
		}
		else
		{
			nextButton.setVisibility(View.VISIBLE);
			nextButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view)
				{
					onClickedNextButton();
				}
			});

			nextButton.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch(event.getAction())
					{
					case MotionEvent.ACTION_DOWN:
						nextButton.setColorFilter(bottomButtonHighlightColor);
						break;
					case MotionEvent.ACTION_UP:
						nextButton.clearColorFilter();
						break;
					}
					
					return false;
				}
			});			
		}
	}
	
	/**
	 * Builds a focusable popup holding the board at the given pixel size. Closing it, by any path,
	 * fires the Newsfeed disappear callbacks, clears showingNews and popup, and dismisses the
	 * touch-blocking popup. The layout keeps its button listeners, so a later board can reuse it.
	 */
	void setupPopupWindow(Context context, View newsView, int msgW, int msgH)
	{
		popup = new PopupWindow(context);
		popup.setContentView(newsView);
		popup.setWidth(msgW);
		popup.setHeight(msgH);
		popup.setFocusable(true);
		// The ColorDrawable has no colour set, so the window gets a transparent background.
		popup.setBackgroundDrawable(new ColorDrawable());
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss()
			{
				Newsfeed.instance().newsfeedBoardWillDisappear();
				showingNews = false;
				Newsfeed.instance().newsfeedBoardDidDisappear();
				popup = null;
				// touchesBlockerPopup must still be set here; its own dismiss listener is what
				// sets it back to null.
				touchesBlockerPopup.dismiss();
			}
		});

		// Touch-downs outside the board and ACTION_OUTSIDE events are consumed, so taps beside the
		// board do not close it. Every other event goes to the content view as normal.
		popup.setTouchInterceptor(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				int x = (int) event.getX();
				int y = (int) event.getY();
				boolean isActionDown = event.getAction() == MotionEvent.ACTION_DOWN;
				
				boolean outsideBounds = x < 0 || x >= v.getWidth() || y < 0 || y >= v.getHeight();
				if(isActionDown && outsideBounds)
				{
					return true;
				}
				else if(event.getAction() == MotionEvent.ACTION_OUTSIDE)
				{
					return true;
				} 
				else
				{
					return v.onTouchEvent(event);
				}
			}
		});
		
		// Flags are added by API level, because each one exists only from that version on, so the
		// board keeps the screen in full-screen immersive mode.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			int options = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			{
				options |= View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				{
					options |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
				}
			}
			popup.getContentView().setSystemUiVisibility(options);
		}
	}
	
	void setupPreviousButton(final View board)
	{
		final ImageButton prevButton = board.findViewById(R.id.newsfeed_button_prev);
		if(sortedMessages.size() < 2)
		{
			prevButton.setVisibility(View.INVISIBLE);
		}
		else
		{
			prevButton.setVisibility(View.VISIBLE);
			prevButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view)
				{
					onClickedPreviousButton();
				}
			});

			prevButton.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch(event.getAction())
					{
					case MotionEvent.ACTION_DOWN:
						prevButton.setColorFilter(bottomButtonHighlightColor);
						break;
					case MotionEvent.ACTION_UP:
						prevButton.clearColorFilter();
						break;
					}
					
					return false;
				}
			});
		}
	}
	
	/**
	 * Returns false, with nothing shown, if the list is empty, there is no activity, none of the
	 * ids has a bitmap for the current orientation, or the layout or popup fails. The order
	 * matters. The screen metrics must be read before calculatePopupDimensions and the blocker
	 * size, and the popup must be showing before adjustActionButtonToText reads its width.
	 * displayMessage runs last, so the first message appears on a correctly sized button.
	 */
	boolean showBoardInternal(int[] IDS)
	{
		if(IDS.length < 1)
		{
			Log.w("NewsfeedGUI", "Show Board called for empty list of messages.");
			return false;
		}
		
		activity = Velsavio.getActivity();
		if(activity == null)
		{
			Log.e("NewsfeedGUI", "Cannot show board: Newsfeed could not find the Velsavio Activity.");
			return false;
		}
		
		// Each call restarts at the first message and rebuilds the list, keeping the requested
		// order and dropping ids that are unknown or lack the current orientation's image.
		messageIndex = 0;
		sortedMessages.clear();
		
		for(int i = 0; i < IDS.length; i++)
		{
			int messageId = IDS[i];
			if(!loadedMessages.containsKey(messageId))
			{
				Log.e("NewsfeedGUI", "Message "+messageId+" requested for show board was not found!!!");
			}
			else
			{
				boolean portrait = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ;
				if(portrait? loadedMessages.get(messageId).messageBitmapPortrait != null : loadedMessages.get(messageId).messageBitmapLandscape != null) 
					sortedMessages.add(messageId);
			}
		}
		
		if(sortedMessages.isEmpty())
		{
			Log.e("NewsfeedGUI", "Messages requested for show board not found!!!");
			return false;
		}
		
		if(loadedMessages.get(sortedMessages.get(0)).messageBitmapLandscape == null && loadedMessages.get(sortedMessages.get(0)).messageBitmapPortrait == null)
		{
			Log.e("NewsfeedGUI", "Cannot show board: Images not loaded yet!");
			return false;
		}
		
		Display display = activity.getWindowManager().getDefaultDisplay();
		displayWidth = display.getWidth();
		displayHeight = display.getHeight();
		displayDensity = activity.getResources().getDisplayMetrics().density;
		
		LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// The blocker is sized to twice the screen so that, centred, it covers the whole display
		// behind the board; it is not focusable, so the board keeps input focus. It is created
		// only when none exists.
		if(touchesBlockerPopup == null)
		{
			View touchesBlockerLayout = layoutInflater.inflate(R.layout.nf_back, null);
			touchesBlockerPopup = new PopupWindow(activity);
			touchesBlockerPopup.setContentView(touchesBlockerLayout);
			touchesBlockerPopup.setWidth(displayWidth*2);
			touchesBlockerPopup.setHeight(displayHeight*2);
			touchesBlockerPopup.setFocusable(false);
			touchesBlockerPopup.setBackgroundDrawable(new ColorDrawable());
			touchesBlockerPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
				public void onDismiss()
				{
					touchesBlockerPopup = null;
				}
			});
		}
		Point dimensions = calculatePopupDimensions();
		
		// The board layout is inflated and wired only when there is no popup; otherwise the
		// existing layout, with its listeners, is shown again.
		if(popup == null)
		{
			boardLayout = layoutInflater.inflate(R.layout.newsfeed0, null);
			if(boardLayout == null)
			{
				Log.e("NewsfeedGUI", "Failed to inflate layout!");
				return false;
			}
			else
			{
				setupCloseButton(boardLayout);
				setupPreviousButton(boardLayout);
				setupGetItNowButton(boardLayout);
				setupNextButton(boardLayout);
				setupImageButton(boardLayout);
			}
		}
		
		// The popup window is rebuilt only when there is none or the board's size has changed, and
		// a shown one takes the new size instead, since the board is still its content. So a board
		// shown for a new list is the same window that dismissBoard closes.
		if(popup == null || !dimensions.equals(popupDimensions))
		{
			popupDimensions = dimensions;
			int boardWidth = popupDimensions.x;
			int boardHeight = popupDimensions.y;
			if(popup != null && popup.isShowing())
			{
				popup.update(boardWidth, boardHeight);
			}
			else
			{
				setupPopupWindow(activity, boardLayout, boardWidth, boardHeight);
			}
		}
		
		try
		{
			// The blocker is shown first, so the board's window sits above it.
			touchesBlockerPopup.showAtLocation(boardLayout, Gravity.CENTER, 0, 0);
			popup.showAtLocation(boardLayout, Gravity.CENTER, 0, 0);
		}
		catch(Exception e)
		{
			e.printStackTrace();				
			showingNews = false;
			return false;
		}
		
		Newsfeed.instance().newsfeedBoardWillAppear();
		Newsfeed.instance().newsfeedBoardDidAppear();
		
		adjustActionButtonToText(boardLayout, longestActionButtonTextString(IDS));
		displayMessage(boardLayout);
		showingNews = true;
		return true;
	}
	
	/**
	 * Holds one message's button text, upsell flag and its bitmaps for each orientation, either of
	 * which may be null until loaded.
	 */
	protected class NewsfeedMessageView
	{
		String actionButtonText;
		Bitmap messageBitmapLandscape;
		Bitmap messageBitmapPortrait;
		Integer messageID;
		boolean hasUpsellLink;
		
		public NewsfeedMessageView(Integer messageID_, boolean hasUpsellLink_, String actionButtonText_) 
		{
			actionButtonText = "GET IT NOW";
			messageID = messageID_;
			hasUpsellLink = hasUpsellLink_;
			// The argument replaces the default text assigned above.
			actionButtonText = actionButtonText_;
		}
		
		public void onPreloadComplete()
		{
			Newsfeed.instance().newsfeedMessageLoaded(messageID);
		}
		
		/**
		 * BitmapFactory returns null for data it cannot decode, which leaves that orientation
		 * unloaded, yet the loaded callback fires either way.
		 */
		public void preload(byte img[], boolean landscape)
		{
			Log.i("NewsfeedGUI", "Preloading message "+messageID+" - "+(landscape? "landscape" : "portrait")+".");
			Bitmap bitmap = BitmapFactory.decodeByteArray(img, 0, img.length);
			
			if(landscape)
			{
				messageBitmapLandscape = bitmap;
			}
			else
			{
				messageBitmapPortrait = bitmap;
			}
			
			onPreloadComplete();
		}
	}
	
	public enum NesfeedImageOrientation
	{
		PORTRAIT, LANDSCAPE;
	}

}
