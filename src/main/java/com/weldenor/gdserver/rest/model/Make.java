package com.weldenor.gdserver.rest.model;

/** Camera make whose devices the gateway device discovers in its LAN. */
public enum Make {
	VIVOTEK
}
