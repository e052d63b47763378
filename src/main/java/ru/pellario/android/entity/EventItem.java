/*
 * Holds one event record as a mutable bean with no validation, defaults or parsing of its own:
 * every private field is filled through its setter after the no-argument constructor and read back
 * through the matching getter. It also acts as a SliderItem, and toString returns the name.
 * Besides the private fields, the two id counters and the seance list are public and can be
 * changed directly, without any setter.
 */
package ru.pellario.android.entity;

import java.util.ArrayList;

public class EventItem implements SliderItem {
    private int mID;
    private String mDate; // dates
    private int mImageID;
    private String mName; // name
    private String mPlaceName; // location
    private String mShortText; // short description
    private String mShowTime; // time of show
    private String mDuration; // duration
    /**
     * Numeric category code, set separately from mCategoryName; nothing here keeps the two in
     * step.
     */
    private int mCategory; // category
    private int mCompanyID;
    private String mGenre; // Жанр
    private int mYear;
    private String mStatus; // statys
    private String mProduction; // Страна-производитель
    private String mTitle, mTitleEng; // Name on 2 languages
    private String mScenario; // Сценарий
    private String mRequests;
    private String mProducers; // Продюсер
    private String mDirectior; // Режиссер
    private String mCast; // В ролях
    /**
     * Stays 0 until setAgeRestriction is called.
     */
    private int mAgeRestriction;
    private String mEmbeddedCode; // embedded video code
    /**
     * Both lists are held by reference: setPhotos and setComments store the given list and the
     * getters return that same list, so a change made through either side is seen by both. Both
     * stay null until set.
     */
    private ArrayList<Integer> mPhotos, mComments; // comments and photos id
    private String mText; // text of post
    /**
     * Public ids that start at 0 when unset. kinohodId has a getter and a setter, while
     * cinemaKinohodId has only a setter, setCinemaKinohod, so it is read through the field itself.
     */
    public int kinohodId = 0;
    public int cinemaKinohodId = 0;
    /**
     * Created empty along with the object, so callers can add seances without a null check; no
     * setter replaces the list.
     */
    public ArrayList<SeanceItem> seancesList = new ArrayList<SeanceItem>();
    /**
     * Free text kept apart from seancesList; nothing here keeps the text and the list in step.
     */
    private String mSeanceString;
    /**
     * False until setBest(true) is called.
     */
    private boolean isBest;
    /**
     * Text name of the category, set independently of the numeric mCategory.
     */
    private String mCategoryName;
    /**
     * Starts at 0, so an event with no rating set reads the same as one rated exactly 0.
     */
    private double rating = 0;

    /**
     * Leaves every String and list field null and every number 0; callers fill the object through
     * the setters.
     */
    public EventItem() {
    }

    public String getCategoryName() {
        return mCategoryName;
    }

    public void setCategoryName(String mCategoryName) {
        this.mCategoryName = mCategoryName;
    }

    public boolean isBest() {
        return this.isBest;
    }

    public void setBest(boolean best) {
        this.isBest = best;
    }

    public int getID() {
        return mID;
    }

    public String getDate() {
        return mDate;
    }

    public int getImageID() {
        return mImageID;
    }

    public String getName() {
        return mName;
    }

    public String getPlaceName() {
        return mPlaceName;
    }

    public String getShortText() {
        return mShortText;
    }

    public String getShowTime() {
        return mShowTime;
    }

    public int getAgeRestriction() {
        return mAgeRestriction;
    }

    public String getCast() {
        return mCast;
    }

    public int getCategory() {
        return mCategory;
    }

    public ArrayList<Integer> getComments() {
        return mComments;
    }

    public int getCompanyID() {
        return mCompanyID;
    }

    public String getDirectior() {
        return mDirectior;
    }

    public String getDuration() {
        return mDuration;
    }

    public String getEmbeddedCode() {
        return mEmbeddedCode;
    }

    public String getGenre() {
        return mGenre;
    }

    public ArrayList<Integer> getPhotos() {
        return mPhotos;
    }

    public String getProducers() {
        return mProducers;
    }

    public String getProduction() {
        return mProduction;
    }

    public String getRequests() {
        return mRequests;
    }

    public String getScenario() {
        return mScenario;
    }

    public String getSeanceString() {
        return mSeanceString;
    }

    public String getStatus() {
        return mStatus;
    }

    public String getText() {
        return mText;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getTitleEng() {
        return mTitleEng;
    }

    public int getYear() {
        return mYear;
    }

    public int getKinohodId() {
        return kinohodId;
    }

    public double getRating() {
        return rating;
    }

    public void setID(int iD) {
        mID = iD;
    }

    public void setDate(String date) {
        mDate = date;
    }

    public void setImageID(int imageID) {
        mImageID = imageID;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setPlaceName(String placeName) {
        mPlaceName = placeName;
    }

    public void setShortText(String shortText) {
        mShortText = shortText;
    }

    /**
     * Stores into mShowTime, which is a separate field from mDate set by setDate.
     */
    public void setShowTime(String date) {
        mShowTime = date;
    }

    public void setAgeRestriction(int ageRestriction) {
        this.mAgeRestriction = ageRestriction;
    }

    public void setCast(String cast) {
        this.mCast = cast;
    }

    public void setCategory(int category) {
        this.mCategory = category;
    }

    public void setComments(ArrayList<Integer> comments) {
        this.mComments = comments;
    }

    public void setCompanyID(int companyID) {
        this.mCompanyID = companyID;
    }

    public void setDirectior(String directior) {
        this.mDirectior = directior;
    }

    public void setDuration(String duration) {
        this.mDuration = duration;
    }

    public void setEmbeddedCode(String embeddedCode) {
        this.mEmbeddedCode = embeddedCode;
    }

    public void setGenre(String genre) {
        this.mGenre = genre;
    }

    public void setPhotos(ArrayList<Integer> photos) {
        this.mPhotos = photos;
    }

    public void setProducers(String producers) {
        this.mProducers = producers;
    }

    public void setProduction(String production) {
        this.mProduction = production;
    }

    public void setRequests(String requests) {
        this.mRequests = requests;
    }

    public void setScenario(String scenario) {
        this.mScenario = scenario;
    }

    public void setSeanceString(String mSeanceString) {
        this.mSeanceString = mSeanceString;
    }

    public void setStatus(String status) {
        this.mStatus = status;
    }

    public void setText(String text) {
        this.mText = text;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public void setTitleEng(String titleEng) {
        this.mTitleEng = titleEng;
    }

    public void setYear(int year) {
        this.mYear = year;
    }

    public void setKinohodId(int kinohodId) {
        this.kinohodId = kinohodId;
    }

    /**
     * Only write path for cinemaKinohodId; there is no matching getter.
     */
    public void setCinemaKinohod(int cinemaKinohodId) {
        this.cinemaKinohodId = cinemaKinohodId;
    }

    public void setRating(double rating) {
        this.rating = rating;
    }

    @Override
    public String toString() {
        // Returns getName(), so this is null until setName has been called.
        return getName();
    }
}
