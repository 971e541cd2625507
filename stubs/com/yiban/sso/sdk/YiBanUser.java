/*
 * Stand-in for the Yiban sign-in SDK's com.yiban.sso.sdk.YiBanUser, the signed-in user that
 * SSO.parserUserData returns (the stand-in SSO never returns one).
 */
package com.yiban.sso.sdk;

public class YiBanUser {
}
