package profile.install;

/**
 * Callback for profile installation
 */
public interface InstallCallback {
  /**
   * Called once the profile has been installed.
   */
  void onSuccess();

  /**
   * Reports a failed install with a numeric code and its cause.
   */
  void onError(int code, Exception e);
}
