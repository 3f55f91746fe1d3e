/*
 * Plain holder for what one WeChat share carries: a title, a text, a target link, an image link,
 * normal and low-band music and video links, and the share type. It has only getters and setters
 * and checks nothing. Every field stays null until set, and the caller decides which fields a
 * share fills.
 */
package com.galvovex.apabi.reader.weixin;

/**
 * One share to WeChat: what is shared (a link, an image, music or a video) and with whom.
 * The "down" URLs are the low-band ones.
 */
public class WXShareModel {
	private String title;
	private String content;
	private String url;
	/**
	 * A link to an image, not the image data itself. Image bytes come separately, from
	 * Util.bmpToByteArray.
	 */
	private String imageUrl;
	private String musicUrl;
	private String musicDownUrl;
	private String videoUrl;
	private String videoDownUrl;
	private ShareType shareType;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getMusicUrl() {
		return musicUrl;
	}

	public void setMusicUrl(String musicUrl) {
		this.musicUrl = musicUrl;
	}

	public String getMusicDownUrl() {
		return musicDownUrl;
	}

	public void setMusicDownUrl(String musicDownUrl) {
		this.musicDownUrl = musicDownUrl;
	}

	public String getVideoUrl() {
		return videoUrl;
	}

	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}

	public String getVideoDownUrl() {
		return videoDownUrl;
	}

	public void setVideoDownUrl(String videoDownUrl) {
		this.videoDownUrl = videoDownUrl;
	}

	public ShareType getShareType() {
		return shareType;
	}

	public void setShareType(ShareType shareType) {
		this.shareType = shareType;
	}
}
