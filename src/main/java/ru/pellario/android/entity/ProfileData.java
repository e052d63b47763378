/*
 * A user profile snapshot: the constructor sets all eight values and they are read only through
 * getters, with no setters.
 */
package ru.pellario.android.entity;

public class ProfileData {

	private int mProfileID;
	private String mCity;
	private int mSex;
	private int mType;
	private int mAvatar;
	private String mImgURL;
	private String mFullName;
	private boolean mFollowed;

	public ProfileData(int profileID, String city, int sex, int type, int avatar, String imgURL, String fullName, boolean followed) {
		this.mProfileID = profileID;
		this.mCity = city;
		this.mSex = sex;
		this.mType = type;
		this.mAvatar = avatar;
		this.mImgURL = imgURL;
		this.mFullName = fullName;
		this.mFollowed = followed;
	}

	public int getProfileID() {
		return this.mProfileID;
	}

	public String getCity() {
		return this.mCity;
	}

	/**
	 * Sex code 2 gives "женский" (female); any other value, such as 0 or 1, gives "мужской"
	 * (male).
	 */
	public String getSexLabel() {
		String label;
		if(this.mSex == 2)
			label = "женский";
		else
			label = "мужской";
		return label;
	}
	
	public int getSex() {
		return this.mSex;
	}

	public int getType() {
		return this.mType;
	}

	public int getAvatar() {
		return this.mAvatar;
	}

	public String getImgUrl() {
		return this.mImgURL;
	}

	public String getFullName() {
		return this.mFullName;
	}

	public boolean isFollowed() {
		return this.mFollowed;
	}
}
