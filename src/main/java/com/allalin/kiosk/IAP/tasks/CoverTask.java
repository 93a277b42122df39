/*
 * Downloads the detail cover image for one product in the background and stores it as
 * thumbnails/cover.png. mProduct and mContext must be set before execute. The task posts the app
 * key and device details to the server's cover endpoint. On success it removes the cached images
 * derived from the old cover, streams the body to disk and then writes or renames the thumbnail
 * version marker. Any exception is only printed, and the task returns null in every case.
 */
package com.allalin.kiosk.IAP.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ProgressBar;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.allalin.kiosk.IAP.model.Product;
import com.allalin.kiosk.IAP.util.KioskUtil;
import com.allalin.kiosk.IAP.util.TWXMap;
import com.allalin.kiosk.KioskLocation;
import com.allalin.singleissuelibrary.extra.PlistProperties;
import com.allalin.singleissuelibrary.extra.TMLog;
import com.allalin.singleissuelibrary.util.DeviceUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class CoverTask extends AsyncTask<Void, Integer, Void> {
	public ProgressBar progressBar;
	public Context mContext;
	public Product mProduct;
   
	public final String TAG = "com.allalin.kiosk.IAP.tasks.CoverTask"; 

	@Override
	protected Void doInBackground(Void... params) {

		String url;
		try {
			// The identifier is URL-encoded because it goes into the query string. The other
			// values travel in the POST body.
			url = PlistProperties.getServerUrl() + "cover?id=" + getEncodedString(mProduct.identifier) + "&image_type=detail";

			Map<String,String> parameters = new HashMap<String,String>();
			parameters.put("app_key", PlistProperties.getAppKey());
			parameters.put("uuid", DeviceUtil.getUUID(mContext));
			parameters.put("type", DeviceUtil.getDeviceType());
			parameters.put("device_model", DeviceUtil.getDeviceModel());

			parameters.put("supported_formats", "pdf,jpg");

			TMLog.i(getClass(), url+" "+TWXMap.encodeAsQueryString(parameters));

			OkHttpClient client = new OkHttpClient();
			Call call = client.newCall(KioskUtil.postRequest(url, parameters));

			Response response = call.execute();

			if (response.isSuccessful()) {

				// This makes sure the hidden product folder exists, or moves an older undotted one
				// into place, before any file is written into it.
				mProduct.createAllFolders();
				File thumbnails = new File(KioskLocation.getKioskRootFolder() + "/." + mProduct.identifier + "/thumbnails/");
				thumbnails.mkdirs();

				// remove cached images derived from an older cover
				File cacheGrid = new File(thumbnails.toString() + "/cache_grid.png");
				if (cacheGrid.exists()) {
					cacheGrid.delete();
				}

				File cacheThumbnail = new File(thumbnails.toString() + "/cache_thumbnail.png");
				if (cacheThumbnail.exists()) {
					cacheThumbnail.delete();
				}

				File pngFile = new File(thumbnails.toString() + "/thumbnail.PNG");
				if (pngFile.exists()) {
					pngFile.delete();
				}

				String coverImageFileName = thumbnails.toString() + "/cover.png";

				File coverFile = new File(coverImageFileName);

				// If the file already exists, Okio.sink below opens it for writing and truncates
				// it, so the old cover is overwritten.
				coverFile.createNewFile();

				ResponseBody responseBody = response.body();
				long downloadSize = responseBody.contentLength();
				BufferedSource source = responseBody.source();

				BufferedSink sink = Okio.buffer(Okio.sink(coverFile));
				Buffer sinkBuffer = sink.buffer();

				try {
					long totalRead = 0;
					long bufferSize = 8 * 1024;
					long bytesRead;
					// Each pass moves up to 8 KiB from the response straight into the sink's
					// buffer, and emit writes it out, so the whole image is never held in memory.
					while ((bytesRead = source.read(sinkBuffer, bufferSize)) != -1) {
						sink.emit();
						totalRead += bytesRead;
						long progress = (totalRead * 100) / downloadSize;
					}
					sink.flush();
				} finally {
					sink.close();
					source.close();
				}

				// This runs only after the full image has been written, so the marker never points
				// to a partial cover.
				handleVersionNumber();
			} else {
				// On a failed response the body is closed unread, which releases the connection.
				response.body().close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}    
    
   	private String getEncodedString(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

	/**
	 * With no marker yet, an empty file named version_metadata + ".version" is created, for
	 * example "3.version", which getDownloadedThumbnailsVersion then reads back as "3". An
	 * existing marker is renamed to the current metadata instead.
	 */
	private void handleVersionNumber() {
		if(mProduct.getDownloadedThumbnailsVersion().equals("")) {
			File versionFile = new File(mProduct.getThumbnailPath(), mProduct.getVersionMetadata() + ".version");

			try {
				versionFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
 			mProduct.updateThumbnailVersionNumber();
		}
	}
}
