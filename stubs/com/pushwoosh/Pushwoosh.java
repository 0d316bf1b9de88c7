// Stand-in for the Pushwoosh push service's client, whose service can't be reached here:
// it only records that registration for push notifications was asked for.
package com.pushwoosh;

public final class Pushwoosh {
  private static final Pushwoosh INSTANCE = new Pushwoosh();

  /**
   * Only the stub has this field; it stays set across tests until reset.
   */
  public boolean registrationRequested;

  public static Pushwoosh getInstance() {
    return INSTANCE;
  }

  public void registerForPushNotifications() {
    registrationRequested = true;
  }
}
