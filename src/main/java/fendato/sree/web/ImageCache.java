/*
 * Keeps images or other objects under string keys, each stamped with the time it was stored, and
 * drops entries older than the timeout when cleanExpiredImages is called. add makes a new key
 * under the configured HTML directory and this cache's prefix, stores the image under it and
 * returns the key for later get calls.
 */
package fendato.sree.web;

import fendato.sree.SreeEnv;

import java.awt.Image;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class is used to maintain a cache of images. It adds a prefix to the name
 * of the image so images in different cache objects do not overlap.
 */
public class ImageCache implements Serializable {
	public ImageCache() {
		// The timeout comes from html.image.timeout in milliseconds and defaults to 120000; a
		// value that is not a number makes parseLong throw NumberFormatException.
		this(Long.parseLong(SreeEnv.getProperty("html.image.timeout", "120000")), "");
	}

	public ImageCache(long timeout, String prefix) {
		super();

		this.timeout = timeout;
		this.prefix = prefix;
	}

	public synchronized void cleanExpiredImages() {
		Date date;
		Enumeration keys = imageMap.keys();
		// An entry stored before now minus timeout is removed; with a timeout of 120000, an entry
		// stored 150000 ms ago goes. A key that has no timestamp is removed from imageMap as well.
		long limit = System.currentTimeMillis() - timeout;

		while(keys.hasMoreElements()) {
			String key = (String) keys.nextElement();

			if((date = (Date) imageAge.get(key)) == null)
				imageMap.remove(key);
			else if(date.getTime() < limit) {
				imageMap.remove(key);
				imageAge.remove(key);
			}
		}
	}

	public synchronized Object get(String name) {
		return imageMap.get(name);
	}

	public synchronized void put(String name, Object obj) {
		imageMap.put(name, obj);
		imageAge.put(name, new Date());
	}

	public boolean contains(String url) {
		return imageMap.containsKey(url);
	}

	public synchronized String add(Image img) {
		String file, format = SreeEnv.getProperty("image.type", "png");

		// only jpeg is honored, any other type is written as png
		if(format == null ||!format.equalsIgnoreCase("jpeg")) {
			format = "png";
		}
		else {
			format = "jpg";
		}

		// imgIdx goes up on every try, and the loop repeats while the key is already taken, so add
		// never replaces an existing entry.
		do {
			file = SreeEnv.getProperty("html.directory", ".") + "/" +
				prefix + "/image_" + (imgIdx++) + "@" + System.currentTimeMillis() +
				"." + format;
		}
		while(imageMap.get(file) != null);

		imageMap.put(file, img);
		imageAge.put(file, new Date());

		return file;
	}

	private void readObject(ObjectInputStream stream) throws ClassNotFoundException, IOException {
		stream.defaultReadObject();

		// Both maps are transient, so they are rebuilt empty here; without this they would be null
		// after deserialization.
		imageMap = new Hashtable();
		imageAge = new Hashtable();
	}

	private long imgIdx = 1;
	private String prefix = "";
	private transient Hashtable imageMap = new Hashtable();
	private transient Hashtable imageAge = new Hashtable();
	private long timeout;
}
