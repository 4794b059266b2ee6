package com.facebook.login;

/**
 * Stand-in for the Facebook SDK's result of a successful sign-in. The user's profile follows it.
 */
public class LoginResult {
}
