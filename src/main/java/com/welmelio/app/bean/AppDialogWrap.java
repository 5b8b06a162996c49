/*
 * A dialog's title, message and button labels with default texts, plus a flag; subclasses supply
 * what confirm and cancel do.
 */
package com.welmelio.app.bean;

/**
 * Texts and actions of one AppDialog. Without the confirm-dialog flag only the confirm button
 * shows.
 */
public abstract class AppDialogWrap {
    String title = "提示";
    String message;
    String confirmBtn = "确定";
    String cancelBtn = "取消";
    boolean confirmDialog;

    public abstract void confirm();

    public abstract void cancel();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getConfirmBtn() {
        return confirmBtn;
    }

    /**
     * The button labels have getters but no setters; only code in this package can change them
     * from their defaults.
     */
    public String getCancelBtn() {
        return cancelBtn;
    }

    public boolean isConfirmDialog() {
        return confirmDialog;
    }

    public void setConfirmDialog(boolean confirmDialog) {
        this.confirmDialog = confirmDialog;
    }
}
