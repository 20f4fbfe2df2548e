// Stand-in for the Facebook SDK's GraphUser (a signed-in Facebook user). The game only receives
// it in a callback that nothing calls here, so it carries nothing.
package com.facebook.model;

/**
 * Empty here; Facebook's GraphUser offers getId, getName and more.
 */
public interface GraphUser {
}
