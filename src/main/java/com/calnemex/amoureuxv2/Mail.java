/*
 * Holds one message with its sender, recipient, read flag, time and reply id, plus a sender
 * picture. loadBitmap fills that picture either from a bundled drawable or from photo_url through
 * LoadBitmapTask. setURL must run before loadBitmap for a download to start. getBitmap returns
 * null until one of those paths has set photo, and a download sets it only once it completes.
 */
package com.calnemex.amoureuxv2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.calnemex.amoureuxv2.utils.LoadBitmapTask;

import java.net.MalformedURLException;
import java.net.URL;

public class Mail {
	String message;
	String from;
	String to;
	String id;
	boolean isBitmapLoaded = false;
	Bitmap photo;
	String from_name;
	public URL photo_url;
	int read;
	String time;
	String response_id;
	
	public Mail() {
		super();
	}
	
	/**
	 * Uses id as both the sender and the message id. to, from_name and time start empty and
	 * photo_url null, so loadBitmap uses the drawable until setURL succeeds.
	 */
	public Mail(String id, String message, int read) {
		this.message = message;
		this.from = id;
		this.to = "";
		this.id = id;
		from_name = "";
		photo_url = null;
		this.read = read;
		time = "";
	}
	
	/**
	 * With no URL, the bundled drawable is decoded and isBitmapLoaded stays false, so each call
	 * decodes again and a later setURL can still start a download. With a URL, the task starts
	 * once, again only after a failed download. The flag is set when the task starts; the task
	 * puts its bitmap into photo, or clears the flag when the download fails.
	 */
	public void loadBitmap(Context c){
		if(!isBitmapLoaded){
			if(photo_url==null){
				photo = BitmapFactory.decodeResource(c.getResources(),
	        			R.drawable.male, new BitmapFactory.Options());
			}
			else {
				LoadBitmapTask dl = new LoadBitmapTask() {
					@Override
					protected void onPostExecute(Bitmap img) {
						if(img != null) {
							photo = img;
						}
						else {
							isBitmapLoaded = false;
						}
					}
				};
				// The task takes its URL from this field. execute receives the current photo,
				// which is null or the drawable from an earlier call.
				dl.url = photo_url;
				dl.execute(photo);
				isBitmapLoaded = true;
			}
		}
	}
	
	public void debug() {
		Log.w("DebugMail", message + from_name);
	}

	public String getTime() {
		return time;
	}
	
	public Bitmap getBitmap(){
		return photo;
	}

	public URL getURL(){
		return photo_url;
	}

	public int getRead() {
        return read;
    }

	public String getMessage() {
		return message;
	}

	public String getFrom() {
		return from;
	}
	
	public String getTo() {
		return to;
	}

	public String getId() {
		return id;
	}
	
	/**
	 * String form of photo_url, or null when no URL has been parsed.
	 */
	public String getUrl() {
		return photo_url!=null?photo_url.toString():null;
	}

	public String getFrom_name() {
		return from_name;
	}
	
	public void setTime(String time) {
		this.time = time;
	}

	/**
	 * Null or empty input leaves photo_url unchanged. A malformed URL is printed and also keeps
	 * the previous value.
	 */
	public void setURL(String url){
		if(url == null || url.equals("")){
			return;
		}
		else {
			try {
				photo_url = new URL(url);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
	}

	public void setRead(int r) {
        read = r;
    }
	
	public void setMessage(String message) {
		this.message = message;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public void setResponseId(String rid) {
		response_id = rid;
	}

	public void setFrom_name(String from_name) {
		this.from_name = from_name;
	}

	/**
	 * Builds a brace-wrapped list of key : value pairs. id and the bitmap fields are left out, and
	 * null fields print as null.
	 */
	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("{");
		buffer.append("response_id");
		buffer.append(" : ");
		buffer.append(response_id);
		buffer.append(", ");
		buffer.append("from");
		buffer.append(" : ");
		buffer.append(from);
		buffer.append(", ");
		buffer.append("to");
		buffer.append(" : ");
		buffer.append(to);
		buffer.append(", ");
		buffer.append("from_name");
		buffer.append(" : ");
		buffer.append(from_name);
		buffer.append(", ");
		buffer.append("photo_url");
		buffer.append(" : ");
		buffer.append(photo_url);
		buffer.append(", ");
		buffer.append("read");
		buffer.append(" : ");
		buffer.append(read);
		buffer.append(", ");
		buffer.append("time");
		buffer.append(" : ");
		buffer.append(time);
		buffer.append(", ");
		buffer.append("message");
		buffer.append(" : ");
		buffer.append(message);
		buffer.append("}");
		return buffer.toString();
	}
}
