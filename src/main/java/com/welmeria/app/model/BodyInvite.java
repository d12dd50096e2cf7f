package com.welmeria.app.model;

/**
 * Joins the caller, by e-mail, to a group it was invited to by QR code or link.
 */
public class BodyInvite {
    private String invite;
    private String mail;

    public void setInvite(String invite) {
        this.invite = invite;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }
}
