/*
 * Pins what SeuUtil.isEmailAddress accepts. An address needs text on both sides of exactly one @
 * and a dot in the domain. Dots, underscores and plus signs may appear before the @. Null, empty
 * text, a space inside or a missing or doubled @ all give false.
 */
package com.minonix.iportal.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SeuUtilTest {

	/** The e-mail edit screen sends an address only when this check passes. */
	@Test
	public void emailAddressCheckTakesOnlyWholeAddresses() {
		assertTrue(SeuUtil.isEmailAddress("wang.laoshi@school-o.example"));
		assertTrue(SeuUtil.isEmailAddress("a_b+c@mail.dept.example.cn"));
		assertFalse(SeuUtil.isEmailAddress(null));
		assertFalse(SeuUtil.isEmailAddress(""));
		assertFalse(SeuUtil.isEmailAddress("wang.laoshi"));
		assertFalse(SeuUtil.isEmailAddress("@school-o.example"));
		assertFalse(SeuUtil.isEmailAddress("wang@school"));
		assertFalse(SeuUtil.isEmailAddress("wang@@school-o.example"));
		assertFalse(SeuUtil.isEmailAddress("wang laoshi@school-o.example"));
		// A trailing space fails, so the check does not trim its input before matching.
		assertFalse(SeuUtil.isEmailAddress("wang@school-o.example "));
	}
}
