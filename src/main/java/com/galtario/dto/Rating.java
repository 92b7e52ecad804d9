package com.galtario.dto;

import java.io.Serializable;

/**
 * One member's rating of an image, or the web service's answer to a rating; travels inside the
 * serializable ImageInfo.
 */
public class Rating implements Serializable {

	private static final long serialVersionUID = 1L;
	private String member_id;
	private String rating;
	private String msg;
	private String status;
	private String avg_rating;

	public String getMember_id() {
		return member_id;
	}

	public void setMember_id(String member_id) {
		this.member_id = member_id;
	}

	public String getRating() {
		return rating;
	}

	public void setRating(String rating) {
		this.rating = rating;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setAvg_rating(String avg_rating) {
		this.avg_rating = avg_rating;
	}

}
