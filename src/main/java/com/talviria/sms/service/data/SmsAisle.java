/*
 * Carries only the aisle id that AisleExample hands to the adapter.
 */
package com.talviria.sms.service.data;

/**
 * 短信通道
 */
public class SmsAisle {
	private Long id;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}
}
