/*
 * Carries one video's information from the fetch to the VideoInfoListener.
 */
package app.player;

import android.graphics.Bitmap;

public class VideoInfo {
	public String title;
	public Bitmap thumbnail;
	public String streamUrl;
	public String author;
	public int quality;
	public String format;
	public String id;
}
