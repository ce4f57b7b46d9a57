/*
 * Models a detected beacon. When the beacon's stored record belongs to an area, it prepares an
 * area push and a time push for the venue, and it sorts signal strength into immediate, near and
 * far bands. Each push carries a content URL with the access token and the content's small icon,
 * or the venue's icon when the content has none.
 */
package com.zaldetor.sdk.components;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.zaldetor.sdk.IfinitySDK;
import com.zaldetor.sdk.generated.IFArea;
import com.zaldetor.sdk.generated.IFBeacon;
import com.zaldetor.sdk.generated.IFPush;
import com.zaldetor.sdk.generated.IFTimePush;
import com.zaldetor.sdk.generated.IFVenue;
import com.zaldetor.sdk.managers.DataManager;

import java.util.Calendar;

public class IBeacon extends Transmitter {

	/**
	 * RSSI band edges. Immediate runs from -30 up to 0, near from -70 up to -30, and far from -100
	 * up to -70, and each lower edge is inclusive.
	 */
	private static final int IMMEDIATE = -30;
	private static final int NEAR = -70;
	private static final int FAR = -100;

	private boolean mShown = false;
	private IFPush mPush;
	private IFPush mAreaPush;

	private int mVenueId = 0;

	private IFVenue mVenue;

	public IBeacon(int rssi, Context context, BluetoothDevice device) {
		super(rssi, context, device);

		IFBeacon beacon = super.getBeacon();

		// A null beacon record leaves both pushes null and the venue id at 0.
		if (beacon != null) {
			if (beacon.getAreaId() != 0) {
				IFArea area = DataManager.getInstance().getAreaForId(
						beacon.getAreaId(), context);
				IFVenue venue = DataManager.getInstance().getVenueForBeacon(
						beacon.getVenueId(), context);
				if (area.content != null) {
					mAreaPush = preparePush(area, venue);
				}

				// The venue id must be set before checkTimepush runs, because that method skips
				// the lookup while the id is 0.
				mVenueId = venue.getVenueId();
				mVenue = venue;

				checkTimepush(context);

			} else {
				IFVenue venue = DataManager.getInstance().getVenueForBeacon(
						beacon.getVenueId(), context);
				mVenueId = venue.getVenueId();
				mVenue = venue;
			}
		}
	}

	public IFPush getAreaPush() {
		return mAreaPush;
	}

	public IFPush getPush() {
		return mPush;
	}

	@Override
	public boolean isNear() {
		// For example, -50 lies in [-70, -30) and counts as near, while -30 counts as immediate.
		int rssi = (int) getRssi();
		if (rssi >= NEAR && rssi < IMMEDIATE) {
			return true;
		} else {
			return false;
		}
	}

	public void checkTimepush(Context context) {

		if (mVenueId != 0) {
			// check timepush for time
			long now = Calendar.getInstance().getTimeInMillis() / 1000;

			IFTimePush tp = DataManager.getInstance().getContentForTime(now,
					mVenueId, context);
			// A content id of 0 means no time push is due, so mPush keeps its previous value.
			if (tp.getContentId() != 0) {
				// show timepush
				mPush = preparePush(tp, mVenue);
			}
		}
	}

	private IFPush preparePush(IFTimePush timePush, IFVenue venue) {

		IFPush push = new IFPush();

		push.setPushId(timePush.getPushId());
		push.setVenueId(timePush.getVenueId());
		push.setName(timePush.content.getName());
		push.setContentId(timePush.getContentId());

		// The content page URL is the domain, a fixed path, the access token and then the content
		// id.
		push.setUrl(IfinitySDK.getDomain() + "api/content/html"
				+ "?access_token="
				+ DataManager.getInstance().getAccessToken() + "&id="
				+ timePush.content.getContentId());
		// Type 3 marks time pushes and area pushes use type 1.
		push.setType(3); // Time-Push
		String picUrl = timePush.content.getIconSmall();
		// When the content has no small icon, the venue's small icon is used instead.
		if (picUrl == null && venue != null) {
			picUrl = venue.content.getIconSmall();
		}
		push.setIcon(picUrl);

		return push;
	}

	private IFPush preparePush(IFArea area, IFVenue venue) {
		IFPush push = new IFPush();

		push.setAreaId(area.getAreaId());
		// The area id also serves as the push id.
		push.setPushId(area.getAreaId());
		push.setName(area.getName());

		push.setUrl(IfinitySDK.getDomain() + "api/content/html"
				+ "?access_token="
				+ DataManager.getInstance().getAccessToken() + "&id="
				+ area.content.getContentId());

		String picUrl = area.content.getIconSmall();
		if (picUrl == null && venue != null) {
			picUrl = venue.content.getIconSmall();
		}
		push.setIcon(picUrl);

		push.setFloorId(area.getFloorId());

		push.setContentId(area.content.getContentId());
		push.setType(1); // Area-Push

		return push;
	}

	// current 3 zones near, far and immediate

	public boolean isImmediate() {
		int rssi = (int) getRssi();
		// Values at or above 0, or below -100, fall in none of the three bands.
		if (rssi >= IMMEDIATE && rssi < 0) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isFar() {
		int rssi = (int) getRssi();
		if (rssi >= FAR && rssi < NEAR) {
			return true;
		} else {
			return false;
		}
	}

	public boolean hasBeenShown() {
		return mShown;
	}

}
