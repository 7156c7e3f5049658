/*
 * Extracts resultStatus from a raw payment result string; it stays null for null input or when no
 * part carries it.
 */
package com.welroren.alipay;

/**
 * The Alipay SDK's result string: resultStatus={9000};memo={...};result={...}
 */
public class PayResult {

	private String resultStatus;

	public PayResult(String rawResult) {
		if (rawResult == null) {
			return;
		}
		for (String part : rawResult.split(";")) {
			if (part.startsWith("resultStatus=")) {
				// Keeps what lies between the brace and the last closing brace: {9000} gives 9000.
				resultStatus = part.substring("resultStatus={".length(), part.lastIndexOf("}"));
			}
		}
	}

	public String getResultStatus() {
		return resultStatus;
	}
}
