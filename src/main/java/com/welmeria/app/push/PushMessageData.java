package com.welmeria.app.push;

import com.welmeria.app.model.GroupMenu;
import com.welmeria.app.model.Media;
import com.welmeria.app.model.Message;
import com.welmeria.app.model.User;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Message data model received in a push
 */
public class PushMessageData implements Serializable {
    /**
     * Field names follow the keys of a pushed message's JSON.
     */
    @SerializedName("hash") private String hash;
    @SerializedName("user") private User user;
    @SerializedName("group") private PushGroup group;
    @SerializedName("regDate") private String regDate;
    @SerializedName("text") private String text;
    @SerializedName("imageUrl") private String imageUrl;
    @SerializedName("media") private Media media;

    /**
     * Get the message text
     * @return text
     */
    public String getText() {
        return text;
    }

    /**
     * Get the message group
     * @return group
     */
    public PushGroup getGroup() {
        return group;
    }

    /**
     * Get the user who sent the message
     * @return user
     */
    public User getUser() {
        return user;
    }

    /**
     * Get the message image url
     * @return url
     */
    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Get the message media
     * @return media
     */
    public Media getMedia() {
        return media;
    }

    /**
     * Get the message hash
     * @return hash
     */
    public String getHash() {
        return hash;
    }

    /**
     * Get the message registration date
     * @return regDate
     */
    public String getRegDate() {
        return regDate;
    }

    /**
     * group must be non-null. Only its hash is copied into the GroupMenu, so name and other group
     * fields do not reach the Message.
     */
    public Message asMessage() {
      final Message message = new Message();
      message.setHash(hash);
      message.setUser(user);
      message.setImageUrl(imageUrl);
      message.setMedia(media);
      message.setRegDate(regDate);
      message.setText(text);
      final GroupMenu groupMenu = new GroupMenu();
      groupMenu.setHash(group.getHash());
      message.setGroup(groupMenu);
      return message;
    }
}
