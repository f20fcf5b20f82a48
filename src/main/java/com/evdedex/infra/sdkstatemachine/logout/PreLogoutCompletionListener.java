/*
 * Hears that a LogoutProcess's preLogout step has finished.
 */
package com.evdedex.infra.sdkstatemachine.logout;

public interface PreLogoutCompletionListener {
    void preLogoutCompleted();
}
