package unnamed;

/**
 * After a key in the image dialog's path field: "send image" can be chosen only for a URL.
 */
class ShowDialogTask implements Runnable {
    private final ImageDialog owner;

    ShowDialogTask(ImageDialog owner) {
        this.owner = owner;
    }

    public final void run() {
        // The whole path is rechecked on each run, so the checkbox follows the latest text.
        owner.chkSendImage.setEnabled(ImageDialog.isPathUrl(owner));
    }
}
