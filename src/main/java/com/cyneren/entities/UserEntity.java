/*
 * Plain mutable holder of one user's profile, social ids, relationship flags and counters, read
 * and written only through paired getters and setters that neither check nor convert values.
 * Utilities.saveUserInfo and getSavedUserInfo carry just the id, token, names, email, country,
 * region and the two social ids through preferences, so after a reload name, bio, the three flags
 * and the counts are back at their defaults (null, false, 0).
 */
package com.cyneren.entities;

import java.io.Serializable;

/**
 * A user as the server describes it. Serializable so it can travel as an intent extra.
 */
public class UserEntity implements Serializable {

    /**
     * Kept fixed so that copies serialized before a compatible field change still deserialize;
     * changing it makes older serialized copies fail to load.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String firstName;
    private String lastName;
    /**
     * Held apart from firstName and lastName; no member builds one from the others, so callers
     * must set whichever one they later read.
     */
    private String name;
    private String email;
    private String token;
    private String facebookId;
    private String twitterId;
    private String region;
    private String country;
    private String bio;
    /**
     * Its setter is setIsFav while its getter is isFav, so code that looks for a setFav bean
     * setter will not find one.
     */
    private boolean isFav;
    private boolean friend;
    private boolean selected;
    /**
     * The counts start at 0 and accept any int, negatives included.
     */
    private int followerNumber;
    private int followingNumber;
    private int friendCount;

    /**
     * Leaves every field at its default; getSavedUserInfo relies on this constructor and then
     * fills the fields one by one.
     */
    public UserEntity() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * Full display name, as a phone contact gives it.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public String getTwitterId() {
        return twitterId;
    }

    public void setTwitterId(String twitterId) {
        this.twitterId = twitterId;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getBio() {
        return bio;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public boolean isFav() {
        return isFav;
    }

    public void setIsFav(boolean isFav) {
        this.isFav = isFav;
    }

    public boolean isFriend() {
        return friend;
    }

    public void setFriend(boolean friend) {
        this.friend = friend;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getFollowerNumber() {
        return followerNumber;
    }

    public void setFollowerNumber(int followerNumber) {
        this.followerNumber = followerNumber;
    }

    public int getFollowingNumber() {
        return followingNumber;
    }

    public void setFollowingNumber(int followingNumber) {
        this.followingNumber = followingNumber;
    }

    public int getFriendCount() {
        return friendCount;
    }

    public void setFriendCount(int friendCount) {
        this.friendCount = friendCount;
    }
}
