/*
 * Serializable record of one image: its id, thumbnail and large URLs, uploader nickname and id,
 * average rating text and a list of Rating entries, read and written only through getters and
 * setters.
 */
package com.galtario.dto;

import java.io.Serializable;
import java.util.ArrayList;

public class ImageInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	private String imageId;
	private String imageThumbUrl;
	private String imageLargeUrl;
	private String imageUploaderNickName;
	private String imageUploaderId;
	private String imageAvgRating;
	/**
	 * Serialized with the rest of the object, so each Rating in it must itself be serializable.
	 */
	private ArrayList<Rating> imageRatingList;

	/**
	 * Starts every string as "" and the list as empty, so the getters return non-null values until
	 * a setter is given null.
	 */
	public ImageInfo() {

		imageId = "";
		imageThumbUrl = "";
		imageLargeUrl = "";
		imageUploaderNickName = "";
		imageUploaderId = "";
		imageAvgRating = "";
		imageRatingList = new ArrayList<Rating>();
	}

	public String getImageId() {
		return imageId;
	}

	public void setImageId(String imageId) {
		this.imageId = imageId;
	}

	public String getImageThumbUrl() {
		return imageThumbUrl;
	}

	public void setImageThumbUrl(String imageThumbUrl) {
		this.imageThumbUrl = imageThumbUrl;
	}

	public String getImageLargeUrl() {
		return imageLargeUrl;
	}

	public void setImageLargeUrl(String imageLargeUrl) {
		this.imageLargeUrl = imageLargeUrl;
	}

	public String getImageUploaderNickName() {
		return imageUploaderNickName;
	}

	public void setImageUploaderNickName(String imageUploaderNickName) {
		this.imageUploaderNickName = imageUploaderNickName;
	}

	public String getImageUploaderId() {
		return imageUploaderId;
	}

	public void setImageUploaderId(String imageUploaderId) {
		this.imageUploaderId = imageUploaderId;
	}

	public String getImageAvgRating() {
		return imageAvgRating;
	}

	public void setImageAvgRating(String imageAvgRating) {
		this.imageAvgRating = imageAvgRating;
	}

	public ArrayList<Rating> getImageRatingList() {
		return imageRatingList;
	}

	/**
	 * Stores the caller's list itself, so later changes to that list show through
	 * getImageRatingList.
	 */
	public void setImageRatingList(ArrayList<Rating> imageRatingList) {
		this.imageRatingList = imageRatingList;
	}

}
