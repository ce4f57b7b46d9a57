/*
 * Collects analytics events (system info, venue and area actions, user location) as JSON objects
 * in one in-memory array and uploads the whole array as a JSON POST body to the SDK's stats
 * endpoint, authorised by the data manager's access token. Each add method stamps the event with a
 * UTC time, a type and the hashed user id, appends it under the instance lock, then calls
 * emptyBuffer to decide whether to start a background upload. The upload copies the array under
 * the same lock and, on a success status, removes only that many leading entries. Call setUserUUID
 * before adding events; otherwise mUserUUID is null and org.json leaves the uuid key out.
 */
package com.zaldetor.sdk.managers;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.zaldetor.sdk.IfinitySDK;
import com.zaldetor.sdk.utils.StreamUtils;
import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatsManager {
	
	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static StatsManager mSharedInstance;
	
	private static final String DATETIME = "datetime";
	private static final String TYPE = "type";
	private static final String UUID = "uuid";
	private static final String PARAMS = "params";
	
	private static final String TYPE_SYSTEM = "system";
	private static final String TYPE_VENUE = "venue";
	private static final String TYPE_AREA = "area";
	private static final String TYPE_BATTERY = "battery";
	private static final String TYPE_IBEACON = "ibeacon";
	private static final String TYPE_USERLOCATION = "userLocation";
	
	private static final String PARAM_OS = "os";
	private static final String PARAM_OS_ANDROID = "android";
	private static final String PARAM_SYSTEM_VERSION = "version";
	private static final String PARAM_DEVICE = "device";
	private static final String PARAM_ACTION = "action";
	private static final String PARAM_ID = "id";
	private static final String PARAM_ACTION_IN = "in";
	private static final String PARAM_ACTION_OUT = "out";
	private static final String PARAM_LAT = "lat";
	private static final String PARAM_LNG = "lng";
	private static final String PARAM_ACCURACY = "accuracy";
	private static final String PARAM_FLOOR = "floor";
	
	/**
	 * Static, so it is shared by every event; it holds the 32-character hex MD5 of the id given to
	 * setUserUUID.
	 */
	private static String mUserUUID;
	
	/**
	 * emptyBuffer subtracts 20 from this value, so it is not used as a hard cap on the array.
	 */
	private static final int BUFFER_SIZE_LIMIT = 50;
	
	/**
	 * Declared as an inner class, not static, so it can read mBuffer and lock on the enclosing
	 * StatsManager.
	 */
	class AsyncStats extends AsyncTask<Void, Void, Void> {

	    @Override
	    protected Void doInBackground(Void... pParams) {
	    	String webAddr = IfinitySDK.getWebAddress();
	    	// "stats" is appended directly, so the SDK web address must already end with a path
	    	// separator.
	    	final String targetURL = webAddr + "stats?access_token=" + DataManager.getInstance().getAccessToken();
		
			InputStream is = null;
			try {
				DefaultHttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(targetURL);
				httppost.addHeader("content-type", "application/json");
				
				String body;
				int sent;
				// Body and count are read under the lock the add methods hold, so both describe
				// the same entries even while events keep arriving.
				synchronized (StatsManager.this) {
					body = mBuffer.toString();
					sent = mBuffer.length();
				}
				StringEntity stringEntity = new StringEntity(body);
				httppost.setEntity(stringEntity);
				Log.e("TAG", body);

				HttpResponse httpResponse = httpclient.execute(httppost);

				HttpEntity httpEntity = httpResponse.getEntity();
				is = httpEntity.getContent();
				
				// the sent events leave the buffer once the server took them; those added meanwhile stay
				if (httpResponse.getStatusLine().getStatusCode() < 300) {
					synchronized (StatsManager.this) {
						// Removing index 0 `sent` times drops the oldest entries. For example, 31
						// were sent and 2 arrived during the request: the length is 33 and 2
						// remain after the loop.
						for (int i = 0; i < sent; i++) mBuffer.remove(0);
					}
				}
			} catch (UnsupportedEncodingException e) {
				Log.e("TAG", "error " + e.getLocalizedMessage());
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				Log.e("TAG", "error " + e.getLocalizedMessage());
				e.printStackTrace();
			} catch (IOException e) {
				Log.e("TAG", "error " + e.getLocalizedMessage());
				e.printStackTrace();
			}

			// A failed request leaves `is` as it was. Any exception while reading the response is
			// logged here and not rethrown, so callers never see upload errors.
			String result = null;

			try {
				ByteArrayOutputStream response = StreamUtils.inputStreamToByteArrayOutputStream(is);
				result = response.toString();
				Log.e("TAG", result);
			} catch (Exception e) {
				Log.e("TAG", "Error converting result " + e.toString());
			}

	        return null;
	    }
	}
	
	private JSONArray mBuffer = new JSONArray();
	
	/**
	 * Returns the single shared instance, building it with the private constructor on first use.
	 */
	public static StatsManager getInstance() {
		if (mSharedInstance == null) {
			mSharedInstance = new StatsManager();
		}
		return mSharedInstance;
	}
	
	/**
	 * BigInteger(1, ...) makes the digest a positive number. %032x pads it to 32 hex digits, so a
	 * digest starting with byte 0x0a gives "0a..." and not "a...". A null id skips the update, so
	 * the hash is taken over no input.
	 */
	public void setUserUUID(String pUuid) throws NoSuchAlgorithmException {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		if (pUuid != null) {
			md5.update(pUuid.getBytes());
		}
        mUserUUID = String.format("%032x", new BigInteger(1, md5.digest()));
		Log.e("TAG", "user uuid " + mUserUUID);
	}
	
	private StatsManager() {
		
	}

	/**
	 * A new formatter is built on each call because SimpleDateFormat is not thread-safe. The
	 * literal 'Z' is correct only because the zone is set to GMT just below.
	 */
	private String getDatetime() {
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		return sdf.format(date);
	}
	
	/**
	 * Synchronized so that appending and the size check in emptyBuffer cannot interleave with the
	 * upload task's copy of the buffer.
	 */
	protected synchronized void addSystemEvent(String pOSVersion, String pDeviceModel) throws JSONException {
		
		JSONObject event = new JSONObject();
		event.put(DATETIME, getDatetime());
		event.put(TYPE, TYPE_SYSTEM);
		event.put(UUID, mUserUUID);
		
		JSONObject params = new JSONObject();
		params.put(PARAM_OS, PARAM_OS_ANDROID);
		params.put(PARAM_SYSTEM_VERSION, pOSVersion);
		params.put(PARAM_DEVICE, pDeviceModel);
		
		event.put(PARAMS, params);
		mBuffer.put(event);
		
		Log.e("TAG", "system "+ pOSVersion + " " + pDeviceModel);
		emptyBuffer();
	}
	
	/**
	 * pAction is stored as given. The in/out constants are not checked here, so callers must pass
	 * the value the server expects.
	 */
	protected synchronized void addVenueEvent(int pVenueId, String pAction) throws JSONException {
		JSONObject event = new JSONObject();
		event.put(DATETIME, getDatetime());
		event.put(TYPE, TYPE_VENUE);
		event.put(UUID, mUserUUID);
		
		JSONObject params = new JSONObject();
		params.put(PARAM_ID, pVenueId);
		params.put(PARAM_ACTION, pAction);
		event.put(PARAMS, params);
		
		mBuffer.put(event);
		
		emptyBuffer();
	}
	
	/**
	 * Same shape as the venue event; only the type differs.
	 */
	protected synchronized void addAreaEvent(int pAreaId, String pAction) throws JSONException {
		JSONObject event = new JSONObject();
		event.put(DATETIME, getDatetime());
		event.put(TYPE, TYPE_AREA);
		event.put(UUID, mUserUUID);
		
		JSONObject params = new JSONObject();
		params.put(PARAM_ID, pAreaId);
		params.put(PARAM_ACTION, pAction);
		event.put(PARAMS, params);
		
		mBuffer.put(event);
		
		emptyBuffer();
	}
	
	protected void addBatteryEvent() {
	}
	
	/**
	 * pUserLocation must be non-null. JSONObject.put throws JSONException for a NaN or infinite
	 * latitude, longitude or accuracy, and the event is then not added.
	 */
	protected synchronized void addUserLocationEvent(LatLng pUserLocation, double pAccuracy, int pFloorId) throws JSONException {
		JSONObject event = new JSONObject();
		event.put(DATETIME, getDatetime());
		event.put(TYPE, TYPE_USERLOCATION);
		event.put(UUID, mUserUUID);

		JSONObject params = new JSONObject();
		params.put(PARAM_LAT, pUserLocation.latitude);
		params.put(PARAM_LNG, pUserLocation.longitude);
		params.put(PARAM_ACCURACY, pAccuracy);
		params.put(PARAM_FLOOR, pFloorId);
		event.put(PARAMS, params);

		mBuffer.put(event);
		
		emptyBuffer();
	}
	
	///Sends the buffer once it holds more than 30 events
	protected void emptyBuffer() {
		// While the buffer stays above the threshold, every add starts another task, until a
		// successful response trims the buffer.
		if (mBuffer.length() > BUFFER_SIZE_LIMIT - 20) {
			new AsyncStats().execute();
		}
	}
	
	///Sends the buffer regardless of its size
	protected void forceEmptyBuffer() {
		new AsyncStats().execute();
	}
	
	/**
	 * Returns null or empty input unchanged. Otherwise it writes the UTF-8 gzip of the text to the
	 * relative path json.gzip and returns the input string as it was.
	 */
	private String gzip(String buffer) throws FileNotFoundException, IOException {
		if (buffer == null || buffer.length() == 0) {
            return buffer;
        }
		
        BufferedWriter bw = null;
		try {
		      File filegzip = new File( "json.gzip" ); //create a file called json.gzip, stored at default directory
		      GZIPOutputStream gzip = new GZIPOutputStream( new FileOutputStream( filegzip ) ); // using Java GZIP output stream to write the contents of json.gzip
			  bw = new BufferedWriter(new OutputStreamWriter(gzip, "UTF-8")); // to write in UTF 8 format, standard format for JSON
		      bw.append(buffer);
		} finally {
		      // Closing the writer also closes the GZIPOutputStream, which writes the gzip
		      // trailer.
		      if (bw != null) bw.close();
		}
		Log.e("TAG", "buffer " + buffer);
		return buffer;
		
	}
	
	/**
	 * Keeps a random per-installation id in the app's files directory and caches it in sID after
	 * the first read.
	 */
	static class Installation {
	    private static String sID = null;
	    private static final String INSTALLATION = "INSTALLATION";

	    /**
	     * Synchronized static, so concurrent first calls create and read the file only once. Any
	     * I/O failure is rethrown as an unchecked RuntimeException.
	     */
	    public synchronized static String id(Context context) {
	        if (sID == null) {  
	            File installation = new File(context.getFilesDir(), INSTALLATION);
	            try {
	                if (!installation.exists()) {
	                    writeInstallationFile(installation);
	                }
	                sID = readInstallationFile(installation);
	            } catch (Exception e) {
	                throw new RuntimeException(e);
	            }
	        }
	        return sID;
	    }

	    private static String readInstallationFile(File installation) throws IOException {
	        RandomAccessFile f = new RandomAccessFile(installation, "r");
	        // Reads the whole file; its length is cast to int because the id file is small.
	        byte[] bytes = new byte[(int) f.length()];
	        f.readFully(bytes);
	        f.close();
	        // Decodes with the platform default charset, the same one getBytes uses when the file
	        // is written.
	        return new String(bytes);
	    }

	    private static void writeInstallationFile(File installation) throws IOException {
	        FileOutputStream out = new FileOutputStream(installation);
	        // Writes the 36-character UUID string; an existing file would be overwritten, but id
	        // only calls this when no file exists.
	        String id = java.util.UUID.randomUUID().toString();
	        out.write(id.getBytes());
	        out.close();
	    }
	}
}
