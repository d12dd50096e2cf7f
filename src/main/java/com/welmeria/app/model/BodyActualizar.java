package com.welmeria.app.model;

/**
 * Changes the caller's profile. Fields left null stay as they are; image is an uploaded image id.
 */
public class BodyActualizar {
    private String userName;
    private String birthday;
    private String gender;
    private String image;
    private String password;

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
