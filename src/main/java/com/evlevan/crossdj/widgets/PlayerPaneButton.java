/*
 * Button whose DemiCircleDrawable background shows, for each player, whether that player's part is
 * open, while two flags keep the same state for queries. Index 0 is player A, 1 is player B and 10
 * addresses both; any other index changes only the background.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.util.AttributeSet;

public class PlayerPaneButton extends CrossButton {
	DemiCircleDrawable mBackground;
	
	boolean mPlayerAPartOpened = false;
	boolean mPlayerBPartOpened = false;

	public PlayerPaneButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mBackground = new DemiCircleDrawable(context.getResources());
		setBackground(mBackground);
	}

	public PlayerPaneButton(Context context) {
		this(context, null);
	}

	public PlayerPaneButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}


	/**
	 * The background receives 1 for open and 0 for closed, whatever the index.
	 */
	public void setPartOpened(int playerIdx, boolean isOpened) {
		mBackground.setColorBorder(isOpened ? 1 : 0, playerIdx);
		
		switch (playerIdx) {
		case 0:
			mPlayerAPartOpened = isOpened;
			break;
		case 1:
			mPlayerBPartOpened = isOpened;
			break;
		case 10:
			// both players
			mPlayerAPartOpened = isOpened;
			mPlayerBPartOpened = isOpened;
			break;
		default:
			break;
		}
	}
	
	public boolean isPartOpened(int playerIdx) {
		boolean isOpen = false;
		
		switch (playerIdx) {
		case 0:
			isOpen = mPlayerAPartOpened;
			break;
		case 1:
			isOpen = mPlayerBPartOpened;
			break;
		case 10:
			// For both players, the part counts as open when either player's part is open.
			isOpen = mPlayerAPartOpened || mPlayerBPartOpened;
			break;
		default:
			break;
		}
		
		return isOpen;
	}
}
