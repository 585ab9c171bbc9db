/*
 * Moves focus inside a login dialog: to its cancel button while a login is in progress, otherwise
 * to the password field.
 */
package unnamed;

class FocusRequestTask implements Runnable {
  private final LoginDialog owner;

  FocusRequestTask(LoginDialog owner) {
    this.owner = owner;
  }

  public final void run() {
    if (LoginDialog.isLoggingIn(this.owner)) {
      this.owner.cancelButton.requestFocus();
    } else {
      this.owner.passwordField.requestFocus();
    }
  }
}
