/*
 * Result of a UPnP forwarding set-up, Works or Failed; the constants keep these exact mixed-case
 * names.
 */
package com.weldenor.gdserver.rest.model;

public enum UpnpForwardingState {
	Works, Failed
}
