/*
 * Holds one phone number with its type label for one list row.
 */
package com.selrefen.autoredial;

public class PhoneNumberWithLabel {
	public String number;
	public String label;
	
	public PhoneNumberWithLabel(String number, String label) {
		this.number = number;
		this.label = label;
	}
}
